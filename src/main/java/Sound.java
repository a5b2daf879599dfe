import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds on the host's media players. A name the jar does not hold (no sound files
 * ship) still gets an index, and playing or stopping it does nothing.
 */
public final class Sound {
    private final Vector names = new Vector();
    private final Vector players = new Vector();
    private Player playing;
    private boolean muted;

    /** The sound's index; a name already loaded keeps its index. */
    public int load(String name) {
        int index = names.indexOf(name);
        if (index >= 0) {
            return index;
        }
        Player player = null;
        InputStream in = name.length() == 0 ? null : Sound.class.getResourceAsStream(name);
        if (in != null) {
            try {
                player = Manager.createPlayer(in, name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                player.realize();
            } catch (Exception e) {
                player = null;
            }
        }
        names.addElement(name);
        players.addElement(player);
        return names.size() - 1;
    }

    public void play(int index) {
        if (muted || index < 0 || index >= players.size() || players.elementAt(index) == null) {
            return;
        }
        stop();
        playing = (Player) players.elementAt(index);
        try {
            playing.start();
        } catch (Exception e) {
            playing = null;
        }
    }

    public void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            stop();
        }
    }
}
