/*
 * Starts the MIDlet headless in MicroEmulator with an in-memory record store and a 240x320 screen,
 * then drives it like a user. Keys go into MainScreen's own queue, and each press waits until the
 * loop has drained it and had time for two frames. State is read and set by reflection on
 * MainScreen and on TileMatchGame's static fields, including a seeded Random so that a level deals
 * the same tiles on every run. All tests share one running MIDlet and its records and run in name
 * order, so later jobs build on earlier ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One test a job, from the MIDlet start in MicroEmulator, driven through MainScreen's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes given straight to keyPressed, named for the action the tests use each one for.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The same values as MainScreen's private screen constants, compared with its screen field
     * read by reflection.
     */
    static final int MENU = 1, GAME = 2, ABOUT = 3, SCORES = 4;
    /**
     * Key sequences the tests type during play. After SOLVE, job09 finds the game auto-solving,
     * FREE makes hints cost nothing, and UNLOCK opens all five levels.
     */
    static final int[] SOLVE = { 49, 51, 49, 51, 48, 48, 48 }, FREE = { 51, 49, 51, 49, 48, 48, 48 },
            UNLOCK = { 48, 48, 48, 49, 51, 49, 51 };
    static MainScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (screen != null) {
            return;
        }
        // The memory store means each JVM run starts with no kept scores or state. Loading the
        // MIDlet through the system class loader lets these tests see the same static fields the
        // running game uses.
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system",
                "TileMatchMIDlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainScreen);
        screen = (MainScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Waits until loading has finished and the main menu is shown.
        waitFor(() -> field(screen, "screen") == MENU);
    }

    // ---- helpers -------------------------------------------------------------------------

    static Field find(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes either an instance or a Class for a static field. Numbers come back as int and
     * booleans as 1 or 0, so running can be compared with 0.
     */
    static int field(Object owner, String name) {
        try {
            Object v = find(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name)
                    .get(owner instanceof Class ? null : owner);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int game(String name) {
        return field(TileMatchGame.class, name);
    }

    static Object gameValue(String name) throws Exception {
        return find(TileMatchGame.class, name).get(null);
    }

    static void setGame(String name, Object value) throws Exception {
        find(TileMatchGame.class, name).set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = TileMatchGame.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails the test after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases each key and waits until the loop has handled them and drawn a frame. */
    static void press(int... keys) throws Exception {
        // Press and release go in back to back, like a short tap. An empty queue shows the loop
        // has taken both events, and two frame gaps give time for the frame after them and its
        // repaint.
        Vector<?> queue = (Vector<?>) find(MainScreen.class, "keys").get(screen);
        for (int k : keys) {
            screen.keyPressed(k);
            screen.keyReleased(k);
            waitFor(queue::isEmpty);
            Thread.sleep(2 * TileMatchGame.defaultGap);
        }
    }

    static int selected() {
        return MainScreen.menuItems[MainScreen.selectedIndex];
    }

    /** Moves the menu's selection down to the item and takes it. */
    static void choose(int item) throws Exception {
        // Moves down only. The loop is bounded by the item count, so a missing item fails instead
        // of looping forever.
        for (int i = 0; selected() != item; i++) {
            assertTrue("item " + item + " not in the menu", i < MainScreen.menuItems.length);
            press(DOWN);
        }
        press(FIRE);
    }

    static void toMainMenu() throws Exception {
        // At most four steps: the left soft key pauses a game into a menu, the right soft key
        // backs out of a menu, and fire leaves any other screen. It stops at menu 1.
        for (int i = 0; i < 4 && !(field(screen, "screen") == MENU && field(screen, "menuId") == 1); i++) {
            int s = field(screen, "screen");
            press(s == GAME ? SOFT_LEFT : s == MENU ? SOFT_RIGHT : FIRE);
        }
        assertEquals(1, field(screen, "menuId"));
    }

    /** Waits for the dialog, gives it time to open, and closes it with fire. */
    static void closeDialog(int id) throws Exception {
        waitFor(() -> game("activeEvent") == id && game("dialogAge") >= 12);
        press(FIRE);
    }

    /** Starts a single level from the level select, with the game's randomness seeded. */
    static void startLevel(int level, long seed) throws Exception {
        toMainMenu();
        // The Random is replaced before the level is chosen, so the seed fixes the deal.
        setGame("random", new Random(seed));
        choose(51);
        choose(52);
        // Level items follow 53 in order, so level 0 is item 53.
        choose(53 + level);
        waitFor(() -> game("gameState") == 3);
        // With tips on, dialog 1 opens when the level starts and is closed before play.
        if (game("tipsSetting") == 1) {
            closeDialog(1);
        }
    }

    static void setTips(boolean on) throws Exception {
        // Changes the setting only when it differs. Item 65 flips tips, and the right soft key
        // backs out of the options menu.
        if ((game("tipsSetting") == 1) != on) {
            toMainMenu();
            choose(62);
            choose(65);
            press(SOFT_RIGHT);
        }
    }

    /** Picks two tiles with fire, the cursor set on each in turn. */
    static void pick(int a, int b) throws Exception {
        // Before each pick the test waits for pendingFrames to reach -1. Index, column and row are
        // set together from the tile arrays so the cursor's fields agree.
        for (int t : new int[] { a, b }) {
            waitFor(() -> game("pendingFrames") == -1);
            setGame("cursorIndex", t);
            setGame("cursorCol", (int) ((byte[]) gameValue("tileX"))[t]);
            setGame("cursorRow", (int) ((byte[]) gameValue("tileY"))[t]);
            press(FIRE);
        }
    }

    /** Two free tiles of one group, or null. */
    static int[] freePair() throws Exception {
        byte[] free = (byte[]) gameValue("tileFree");
        int[] type = (int[]) gameValue("tileType");
        for (int a = 0; a < free.length; a++) {
            for (int b = a + 1; b < free.length; b++) {
                // Tries every pair of tiles. areSameGroup returns a byte, and 1 means the types
                // match.
                if (free[a] == 1 && free[b] == 1 && (Byte) call("areSameGroup", new Class<?>[] { int.class, int.class },
                        type[a], type[b]) == 1) {
                    return new int[] { a, b };
                }
            }
        }
        return null;
    }

    // ---- one test a job -----------------------------------------------------------------

    @Test
    public void job01StartLoadsThenShowsTheMainMenu() throws Exception {
        assertEquals(100, field(screen, "progress"));
        assertEquals(MENU, field(screen, "screen"));
        // Item 51 is expected as the first visible item that mainMenu's step lands on.
        assertEquals(51, selected());
    }

    @Test
    public void job02MenusMoveOverTheVisibleItemsAndGoBack() throws Exception {
        toMainMenu();
        // Starting at index 2 and pressing up shows step skipping the hidden Continue item.
        MainScreen.selectedIndex = 2;
        press(UP);
        assertEquals("Continue is hidden without a saved game", 17, selected());
        press(DOWN, 56);
        assertEquals(62, selected());
        press(50, FIRE);
        assertEquals(51, field(screen, "menuId"));
        assertEquals(52, selected());
        press(SOFT_RIGHT);
        assertEquals(1, field(screen, "menuId"));
        assertEquals(51, selected());
        press(SOFT_LEFT);
        assertEquals(51, field(screen, "menuId"));
    }

    @Test
    public void job03LevelSelectStartsUnlockedLevelsOnly() throws Exception {
        toMainMenu();
        choose(51);
        choose(52);
        // The second level item is locked, so fire leaves the level menu open.
        press(DOWN, FIRE);
        assertEquals("level 2 is locked", MENU, field(screen, "screen"));
        assertEquals(52, field(screen, "menuId"));
        press(UP, FIRE);
        assertEquals(GAME, field(screen, "screen"));
        assertEquals(0, game("gameMode"));
        assertEquals(0, game("levelIndex"));
        assertEquals(36, game("tilesLeft"));
    }

    @Test
    public void job04WholeGameSumsTheLevelsAndUnlocksTheNext() throws Exception {
        setTips(false);
        toMainMenu();
        setGame("random", new Random(1));
        choose(51);
        choose(60);
        assertEquals(1, game("gameMode"));
        waitFor(() -> game("gameState") == 3);
        // SOLVE clears the first level of the whole game, and dialog 11 shows its score before the
        // second level, of 56 tiles, begins.
        press(SOLVE);
        waitFor(() -> game("activeEvent") == 11);
        int bonus = game("levelScore");
        closeDialog(11);
        waitFor(() -> game("levelIndex") == 1 && game("gameState") == 3);
        assertEquals(56, game("tilesLeft"));
        assertEquals(bonus, ((int[]) gameValue("levelScores"))[0]);
        assertEquals(bonus, game("totalScore"));
        assertEquals(1, game("unlockedLevels"));
    }

    @Test
    public void job05PlayMovesThePicksAndRemovesAPair() throws Exception {
        setTips(true);
        startLevel(0, 1);
        int cursor = game("cursorIndex");
        press(RIGHT);
        assertNotEquals(cursor, game("cursorIndex"));
        assertEquals(1, ((byte[]) gameValue("tileSelectable"))[game("cursorIndex")]);
        byte[] free = (byte[]) gameValue("tileFree");
        byte[] selectable = (byte[]) gameValue("tileSelectable");
        int blocked = 0;
        // Finds a tile the cursor can reach but that is not free. Picking it brings tip dialog 2,
        // followed by tip 1.
        while (!(selectable[blocked] == 1 && free[blocked] == 0)) {
            blocked++;
        }
        pick(blocked, blocked);
        assertEquals("a blocked tile brings the tip", 2, game("activeEvent"));
        assertEquals(-1, game("firstSelected"));
        closeDialog(2);
        closeDialog(1);
        int[] pair = freePair();
        pick(pair[0], pair[1]);
        // One pair takes 36 tiles to 34, scores 100 points, and marks each removed tile's type as
        // -1.
        assertEquals(34, game("tilesLeft"));
        assertEquals(100, game("scoreTotal"));
        assertEquals(-1, ((int[]) gameValue("tileType"))[pair[0]]);
    }

    @Test
    public void job06HintCostsAndMarksAPair() throws Exception {
        setTips(false);
        startLevel(0, 2);
        // With no points the hint only opens dialog 4. After four pairs at 100 points each, the
        // score of 0 checked below means the hint spent all 400.
        press(55);
        assertEquals(-1, game("hintA"));
        closeDialog(4);
        for (int i = 0; i < 4; i++) {
            int[] pair = freePair();
            pick(pair[0], pair[1]);
        }
        waitFor(() -> game("pendingFrames") == -1);
        press(122);
        assertEquals(0, game("scoreTotal"));
        int[] type = (int[]) gameValue("tileType");
        byte[] free = (byte[]) gameValue("tileFree");
        int a = game("hintA"), b = game("hintB");
        assertTrue(a != b && free[a] == 1 && free[b] == 1);
        assertEquals((byte) 1, call("areSameGroup", new Class<?>[] { int.class, int.class }, type[a], type[b]));
    }

    @Test
    public void job07ShuffleCostsAndDealsTheTilesAgain() throws Exception {
        startLevel(0, 3);
        // With too few points, shuffle opens dialog 5 and play goes on. After eight pairs, 800
        // points fall to 50.
        press(99);
        assertEquals("too few points", 3, game("gameState"));
        closeDialog(5);
        for (int i = 0; i < 8; i++) {
            int[] pair = freePair();
            pick(pair[0], pair[1]);
        }
        waitFor(() -> game("pendingFrames") == -1);
        int[] before = ((int[]) gameValue("tileType")).clone();
        press(57);
        assertEquals(50, game("scoreTotal"));
        waitFor(() -> game("gameState") == 3);
        int[] after = ((int[]) gameValue("tileType")).clone();
        // Sorting both arrays compares the tile types as multisets, removed -1 entries included,
        // so the check is that a shuffle only moves tiles.
        java.util.Arrays.sort(before);
        java.util.Arrays.sort(after);
        assertTrue(java.util.Arrays.equals(before, after));
        assertTrue(freePair() != null);
    }

    @Test
    public void job08TiltTurnsTheView() throws Exception {
        startLevel(0, 1);
        press(42);
        // Waits for the tilt animation to reach its frame counts, then paints a full frame
        // offscreen to show that the tilted view draws without throwing.
        waitFor(() -> game("animFrameX") == 3);
        press(35, 42);
        waitFor(() -> game("animFrameY") == 3 && game("animFrameX") == 6);
        TileMatchGame.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), true);
    }

    @Test
    public void job09ClearedLevelShowsItsBonusThenTheScoreTable() throws Exception {
        startLevel(0, 1);
        press(SOLVE);
        assertEquals("auto-solve", 12, game("gameState"));
        waitFor(() -> { // fire in every frame, the one after the last pair too
            if (game("activeEvent") == 11) {
                return true;
            }
            screen.keyPressed(FIRE);
            screen.keyReleased(FIRE);
            return false;
        });
        // Whole minutes left of 30, times 120. After 95000 ms: 1705000 / 60000 = 28, so the bonus
        // is 3360.
        int timeBonus = (int) ((1800000L - (Long) gameValue("elapsedMs")) / 60000L * 120L);
        assertEquals(timeBonus, game("timeBonus"));
        assertEquals(game("scoreTotal") + timeBonus, game("levelScore"));
        int bonus = game("levelScore");
        closeDialog(11);
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        box.setString("Tester");
        // The command is passed as null because commandAction reads only the TextBox.
        screen.commandAction(null, box);
        assertEquals(SCORES, field(screen, "screen"));
        int rank = 0;
        while (!"Tester".equals(MainScreen.scoreTable.names[0][rank])) {
            rank++;
        }
        assertEquals(bonus, MainScreen.scoreTable.scores[0][rank]);
        // The entry below the new one is not higher, so the list stays sorted.
        assertTrue(MainScreen.scoreTable.scores[0][rank + 1] <= bonus);
        press(FIRE);
        assertEquals(MENU, field(screen, "screen"));
        assertEquals(0, MainScreen.hasSavedGame);
    }

    @Test
    public void job10NoMovesLeftEndsTheGame() throws Exception {
        setTips(false);
        startLevel(0, 1);
        int[] type = (int[]) gameValue("tileType");
        byte[] free = (byte[]) gameValue("tileFree");
        int a = -1, b = -1, other = 0;
        for (int t = 0; t < type.length; t++) {
            if (free[t] == 1 && (a == -1 || b == -1)) {
                // The first two free tiles get types 34 and 35, and every other tile gets a
                // distinct number counting from 0. Picking the two then leads to dialog 7 and the
                // score table.
                type[t] = a == -1 ? 34 : 35;
                a = a == -1 ? t : a;
                b = type[t] == 35 ? t : b;
            } else {
                type[t] = other++;
            }
        }
        pick(a, b);
        closeDialog(7);
        waitFor(() -> field(screen, "screen") == SCORES);
        assertEquals(0, MainScreen.hasSavedGame);
    }

    static byte[] keptState() throws Exception {
        // Reads the record that MainScreen.saveState writes: record 1 of "state".
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("state", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void job11PauseKeepsTheGameAndContinueResumesIt() throws Exception {
        startLevel(0, 1);
        int[] pair = freePair();
        pick(pair[0], pair[1]);
        press(SOFT_RIGHT);
        assertEquals(MENU, field(screen, "screen"));
        assertEquals("Continue shows and is selected", 4, selected());
        java.io.DataInputStream kept = new java.io.DataInputStream(new java.io.ByteArrayInputStream(keptState()));
        // The test skips a UTF string and 4 bytes to reach the byte that shows a game under way.
        kept.readUTF();
        kept.skipBytes(4);
        assertEquals("the game under way is kept", 1, kept.readByte());
        press(FIRE);
        assertEquals(GAME, field(screen, "screen"));
        assertEquals(34, game("tilesLeft"));
        assertEquals(100, game("scoreTotal"));
    }

    @Test
    public void job12OptionsToggleShowOffAndAreKept() throws Exception {
        toMainMenu();
        choose(62);
        choose(10);
        assertEquals(1, MainScreen.soundOff);
        assertTrue(TileMatchGame.menuLabel(10).endsWith("off"));
        press(FIRE);
        assertEquals(0, MainScreen.soundOff);
        choose(64);
        assertEquals(0, game("shuffleSetting"));
        assertTrue(TileMatchGame.menuLabel(64).endsWith("off"));
        ((TileMatchMIDlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        // Byte 9 of the kept state holds the shuffle setting turned off above.
        assertEquals("kept", 0, keptState()[9]);
        press(FIRE);
        assertEquals(1, game("shuffleSetting"));
    }

    @Test
    public void job13HelpPagesScrollAndGoBack() throws Exception {
        toMainMenu();
        choose(80);
        choose(84);
        assertEquals(ABOUT, field(screen, "screen"));
        Vector<?> lines = (Vector<?>) find(TextPanel.class, "lines").get(MainScreen.textBox);
        // The help text is wrapped into the panel's lines, so the test waits until the expected
        // line is there.
        waitFor(() -> lines.contains("All rights reserved."));
        press(DOWN, FIRE);
        assertEquals(MENU, field(screen, "screen"));
        assertEquals(80, field(screen, "menuId"));
        assertEquals(84, selected());
    }

    @Test
    public void job14ScoreTablesStartWithTheDefaultsAndAreKept() throws Exception {
        ScoreTable kept = new ScoreTable();
        // The defaults from initScoreboard fill the whole-game list, and the name entered in job09
        // is still kept.
        assertTrue(kept.load());
        assertEquals("Anke", kept.names[1][0]);
        assertEquals(10, kept.counts[1]);
        assertTrue(java.util.Arrays.asList(kept.names[0]).contains("Tester"));
    }

    @Test
    public void job16KeySequencesGiveFreeHintsAndUnlockAllLevels() throws Exception {
        startLevel(0, 1);
        press(FREE);
        press(55);
        assertNotEquals(-1, game("hintA"));
        assertEquals(0, game("scoreTotal"));
        press(UNLOCK);
        // UNLOCK sets the unlocked level count to 5, which lastJob15 later finds in the kept
        // state.
        assertEquals(5, game("unlockedLevels"));
    }

    @Test
    public void lastJob15ExitReleasesTheImagesKeepsTheStateAndEnds() throws Exception {
        toMainMenu();
        press(UP, FIRE);
        waitFor(() -> field(screen, "running") == 0);
        assertEquals(null, TileMatchGame.bannerImage);
        assertEquals("unlocked levels kept", 5, keptState()[7]);
    }
}
