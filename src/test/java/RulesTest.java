/*
 * Checks the tile-matching game's rules by setting its static fields and calling its methods by
 * name through the GameTest helpers, without going through any screen. Before each test, level 0
 * is dealt from a Random seeded with 1. The tests cover which tiles are free, groups, dealing,
 * hint and shuffle costs, the cleared-level bonus, key flags, the save and load round trip, and
 * score table order. Game state is static and shared, so tests that change KeyMask or MainScreen
 * fields set them back at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called directly on the game's code. */
public class RulesTest {
    /**
     * Parameter-type lists passed with GameTest.call to select a method taking one or two ints.
     */
    static final Class<?>[] INT = { int.class }, INT2 = { int.class, int.class };

    @Before
    public void levelOne() throws Exception {
        // A fixed seed makes the deal repeatable, so the fixed coordinates below find the same
        // tiles on every run.
        GameTest.setGame("random", new Random(1));
        GameTest.setGame("restartMusic", (byte) 0);
        GameTest.setGame("freeHelp", (byte) 0);
        GameTest.call("initLevel", INT, 0);
    }

    /**
     * Gives the index of the tile at column x, row y, layer z, or -1 once that spot is empty, as
     * the removal test checks.
     */
    static int at(int x, int y, int z) throws Exception {
        return (Integer) GameTest.call("tileIndexAt", new Class<?>[] { int.class, int.class, int.class }, x, y, z);
    }

    /**
     * Reads the tile's tileFree flag, which is 1 when the tile can be picked and 0 when it is
     * blocked.
     */
    static int free(int tile) throws Exception {
        return ((byte[]) GameTest.gameValue("tileFree"))[tile];
    }

    static int group(int a, int b) throws Exception {
        return (Byte) GameTest.call("areSameGroup", INT2, a, b);
    }

    @Test
    public void aTileIsFreeWithOneSideOpenAndNothingOnTop() throws Exception {
        assertEquals("row end", 1, free(at(0, 0, 0)));
        assertEquals("both sides taken", 0, free(at(2, 0, 0)));
        assertEquals("covered", 0, free(at(2, 2, 0)));
        assertEquals("upper layer, left open", 1, free(at(2, 2, 1)));
        assertEquals("under the top layer", 0, free(at(4, 2, 1)));
        assertEquals("top layer", 1, free(at(4, 2, 2)));
    }

    @Test
    public void removingATileFreesItsNeighbours() throws Exception {
        int below = at(2, 2, 0);
        // Taking away the left neighbour alone is not enough, because the tile still has a tile on
        // top of it; it frees only once that covering tile is also gone.
        GameTest.call("removeTile", INT, at(0, 2, 0));
        assertEquals("still covered", 0, free(below));
        GameTest.call("removeTile", INT, at(2, 2, 1));
        assertEquals(1, free(below));
        // Two removals from the 36 tiles dealt on level 0 leave 34.
        assertEquals(34, GameTest.game("tilesLeft"));
        assertEquals(-1, at(0, 2, 0));
    }

    @Test
    public void groupsMatchBySameTypeOrSeasonAndFlowerSets() throws Exception {
        assertEquals(1, group(5, 5));
        assertEquals(0, group(5, 6));
        // Types 34 to 37 match among themselves, and so do 38 to 41, but no type matches across
        // the two sets or with 33.
        assertEquals(1, group(34, 37));
        assertEquals(1, group(38, 41));
        assertEquals(0, group(33, 34));
        assertEquals(0, group(37, 38));
    }

    @Test
    public void dealingGivesEveryGroupInPairsAndAFreePair() throws Exception {
        int[] type = (int[]) GameTest.gameValue("tileType");
        for (int a = 0; a < type.length; a++) {
            int same = 0;
            for (int b = 0; b < type.length; b++) {
                // Each tile also counts itself, so an even count for every tile means every group
                // was dealt in pairs.
                same += group(type[a], type[b]);
            }
            assertEquals(0, same % 2);
        }
        assertEquals((byte) 1, GameTest.call("hasMatchingPair", new Class<?>[0]));
    }

    @Test
    public void hintWithoutPairAndShuffleShortOfPointsCostNothing() throws Exception {
        int[] type = (int[]) GameTest.gameValue("tileType");
        for (int t = 0; t < type.length; t++) {
            // With 36 tiles, tiles 0 to 34 get distinct types and the last gets 38, which matches
            // only itself, so no pair exists.
            type[t] = t < 35 ? t : 38;
        }
        // A score of 749 is too low to pay for a shuffle, so the score is left unchanged and only
        // dialog events are queued.
        GameTest.setGame("scoreTotal", 749);
        GameTest.call("useHint", new Class<?>[0]);
        assertEquals(-1, GameTest.game("hintA"));
        GameTest.call("useShuffle", new Class<?>[0]);
        assertEquals(749, GameTest.game("scoreTotal"));
        assertEquals(2, GameTest.game("gameState"));
        String events = java.util.Arrays.toString((int[]) GameTest.gameValue("eventQueue"));
        assertTrue("no-pair and short-of-points dialogs", events.contains("6") && events.contains("5"));
    }

    @Test
    public void clearedLevelBonusAddsTimeAndMultipliesByLevel() throws Exception {
        GameTest.setGame("gameState", 3);
        GameTest.setGame("tilesLeft", 0);
        GameTest.setGame("scoreTotal", 1000);
        GameTest.setGame("levelIndex", 2);
        GameTest.setGame("elapsedMs", 600000L);
        TileMatchGame.updateGame();
        // Ten minutes earns a time bonus of 2400; with level index 2, (1000 + 2400) times 3 gives
        // 10200.
        assertEquals(2400, GameTest.game("timeBonus"));
        assertEquals(10200, GameTest.game("levelScore"));
        // At forty minutes the bonus is gone, so the level score is 1000 times 3.
        GameTest.setGame("elapsedMs", 2400000L);
        TileMatchGame.updateGame();
        assertEquals("no time bonus after 30 minutes", 3000, GameTest.game("levelScore"));
    }

    @Test
    public void keyFlagsAreSetAndClearedPerKey() {
        KeyMask.keyFlags = 0;
        KeyMask.addKeyFlag(52);
        KeyMask.addKeyFlag(54);
        // Key 52 sets bits 4 and 512, and key 54 sets bits 8 and 2048; removing a key clears only
        // its own bits, so after adding 42 and removing 54 only 32768 is left.
        assertEquals(4 | 512 | 8 | 2048, KeyMask.keyFlags);
        KeyMask.removeKeyFlag(52);
        assertEquals(8 | 2048, KeyMask.keyFlags);
        KeyMask.addKeyFlag(42);
        KeyMask.removeKeyFlag(54);
        assertEquals(32768, KeyMask.keyFlags);
        KeyMask.keyFlags = 0;
    }

    /**
     * The state is written to and read back from memory, so the test needs no storage.
     */
    static byte[] save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TileMatchGame.saveState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static void load(byte[] data) {
        TileMatchGame.loadState(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void savedStateComesBackAndAFinishedGameStaysGone() throws Exception {
        GameTest.call("removeTile", INT, at(0, 0, 0));
        GameTest.call("adjustScore", INT, 100);
        GameTest.setGame("shuffleSetting", (byte) 0);
        MainScreen.hasSavedGame = 1;
        byte[] kept = save();
        int[] type = ((int[]) GameTest.gameValue("tileType")).clone();
        byte[] free = ((byte[]) GameTest.gameValue("tileFree")).clone();
        // These changes must be overwritten by the load, proving the settings and board come from
        // the saved bytes.
        GameTest.setGame("shuffleSetting", (byte) 1);
        GameTest.call("initLevel", INT, 1);
        load(kept);
        assertEquals(0, GameTest.game("levelIndex"));
        assertEquals(35, GameTest.game("tilesLeft"));
        assertEquals(100, GameTest.game("scoreTotal"));
        assertEquals(0, GameTest.game("shuffleSetting"));
        assertArrayEquals(type, (int[]) GameTest.gameValue("tileType"));
        assertArrayEquals(free, (byte[]) GameTest.gameValue("tileFree"));
        MainScreen.hasSavedGame = 0;
        // When no game is marked as saved, a save and load cycle still reports none.
        kept = save();
        load(kept);
        assertEquals(0, MainScreen.hasSavedGame);
    }

    @Test
    public void scoreTableKeepsTheTenBestOfEachModeHighestFirst() {
        ScoreTable table = new ScoreTable();
        MainScreen.scoreMode = 0;
        for (int i = 1; i <= 10; i++) {
            // This adds 100 through 1000, which fills the ten slots of mode 0.
            table.addEntry("n" + i, i * 100 % 1100);
        }
        table.addEntry("low", 50);
        // The 50 falls below the tenth score and is dropped, while the second 500 goes after the
        // existing one and pushes out 100.
        table.addEntry("tie", 500);
        MainScreen.scoreMode = 1;
        table.addEntry("other", 5);
        assertEquals(10, table.counts[0]);
        assertArrayEquals(new int[] { 1000, 900, 800, 700, 600, 500, 500, 400, 300, 200 }, table.scores[0]);
        assertEquals("tie", table.names[0][6]);
        assertEquals(1, table.counts[1]);
        MainScreen.scoreMode = 0;
    }
}
