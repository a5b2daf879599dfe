import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The best scores, one list per mode (0 a single level, 1 the whole game), ten entries each,
 * highest first, kept in a RecordStore with one record per mode. MainScreen.scoreMode chooses the
 * list that addEntry and save act on.
 */
public final class ScoreTable {
    public static final int SIZE = 10;
    public final String[][] names = new String[2][SIZE];
    public final int[][] scores = new int[2][SIZE];
    public final int[] counts = new int[2];

    /** Reads both lists; false when none is kept yet. */
    public boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            try {
                if (store.getNumRecords() < 2) {
                    return false;
                }
                for (int mode = 0; mode < 2; mode++) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(mode + 1)));
                    counts[mode] = in.readByte();
                    for (int i = 0; i < counts[mode]; i++) {
                        names[mode][i] = in.readUTF();
                        scores[mode][i] = in.readInt();
                    }
                }
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the score would enter the list of MainScreen.scoreMode. */
    public boolean makesList(int score) {
        int mode = MainScreen.scoreMode;
        return counts[mode] < SIZE || score > scores[mode][SIZE - 1];
    }

    public void addEntry(String name, int score) {
        int mode = MainScreen.scoreMode;
        if (!makesList(score)) {
            return;
        }
        if (counts[mode] < SIZE) {
            counts[mode]++;
        }
        int i = counts[mode] - 1;
        for (; i > 0 && scores[mode][i - 1] < score; i--) {
            names[mode][i] = names[mode][i - 1];
            scores[mode][i] = scores[mode][i - 1];
        }
        names[mode][i] = name;
        scores[mode][i] = score;
    }

    /** Keeps the list of MainScreen.scoreMode. */
    public void save() {
        int mode = MainScreen.scoreMode;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(counts[mode]);
            for (int i = 0; i < counts[mode]; i++) {
                out.writeUTF(names[mode][i]);
                out.writeInt(scores[mode][i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            while (store.getNumRecords() < 2) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(mode + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
