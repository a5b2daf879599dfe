/*
 * Runs the game on its own thread. run() builds the shared sound, text, panel and score objects,
 * reads kept state and opens the main menu, then repeats a frame: drain queued keys, advance the
 * game when playing, apply key releases, repaint, sleep. keyPressed and keyReleased only queue
 * events, so game logic reacts only between frames. The screen field decides both where handleKey
 * sends a key and what paint draws, and act() turns the codes TileMatchGame returns into screen
 * changes. Settings and a game under way go to the "state" RecordStore through saveState and come
 * back through loadState at start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the game: the loading screen, the menus, the game, the help pages and the
 * score table. Keys are queued and handled by the loop, between the game's frames.
 */
public final class MainScreen extends Canvas implements Runnable, CommandListener {
    /**
     * The values of screen. LOADING has no branch in handleKey, and saveState does nothing while
     * it is set; it holds before the menu opens and again after exit.
     */
    private static final int LOADING = 0;
    private static final int MENU = 1;
    private static final int GAME = 2;
    private static final int ABOUT = 3;
    private static final int SCORES = 4;

    /**
     * Item ids of the current menu, indexed by selectedIndex. step skips negative entries, item 4
     * while hasSavedGame is 0, and item 12 while only one language exists.
     */
    public static byte[] menuItems;
    public static int selectedIndex;
    /**
     * Set to 1 when a game is paused from play or resumed, and to 0 by submitScore. While it is 0,
     * step hides item 4.
     */
    public static byte hasSavedGame;
    public static int gameMode;
    public static int scoreMode;
    public static int listMode;
    public static byte soundOff;
    public static byte soundPending;
    /**
     * On the MENU screen the loop repaints only while this is set. handleKey and showMenu set it.
     */
    public static boolean menuDirty;
    public static byte menuDirtyHold;
    public static int menuOffsetX;
    public static int menuOffsetY;
    public static int deviceModel;
    public static int selectionStyle;
    public static Font menuFont;
    public static int menuMusic;
    public static Image menuBackground;
    public static ScoreTable scoreTable;
    public static TextBank texts;
    public static TextPanel textBox;
    public static Sound sound;

    /**
     * The single canvas, set by the constructor. The static helpers navigateMenu, setProgress,
     * submitScore and resetMenuState reach its state through it.
     */
    private static MainScreen instance;
    private final MIDlet midlet;
    /**
     * Pairs {keyCode, 1 for press or 0 for release} appended on the UI thread and removed in order
     * by the loop thread. Vector's methods are synchronized, which lets the two threads share it.
     */
    private final Vector keys = new Vector();
    private int screen = LOADING;
    private int menuId;
    private int progress;
    /**
     * Makes the next GAME paint redraw everything. paint clears it after that redraw.
     */
    private boolean fullPaint;
    private boolean running = true;
    /**
     * Held while the name TextBox is open, then read by commandAction.
     */
    private int pendingScore;

    public MainScreen(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void run() {
        TileMatchGame.setScreenSize(getWidth(), getHeight());
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        sound = new Sound();
        texts = new TextBank();
        textBox = new TextPanel();
        scoreTable = new ScoreTable();
        menuMusic = sound.load("");
        TileMatchGame.startGame();
        // When no kept table loads, the game fills default lists for both modes. scoreMode steps
        // through 0 and 1 here because it is the field ScoreTable's addEntry and save use to pick
        // a list, and it is set back to 0 afterwards.
        if (!scoreTable.load()) {
            for (scoreMode = 0; scoreMode < 2; scoreMode++) {
                TileMatchGame.initScoreboard(scoreMode);
            }
            scoreMode = 0;
        }
        // Kept state is read only after startGame and the score setup, and before the main menu is
        // built.
        loadState();
        mainMenu();
        while (running) {
            // Presses are handled at once, in queue order. Releases are collected here and applied
            // only after this pass's frame.
            Vector released = new Vector();
            while (!keys.isEmpty()) {
                int[] key = (int[]) keys.firstElement();
                keys.removeElementAt(0);
                if (key[1] == 1) {
                    handleKey(key[0]);
                } else {
                    released.addElement(key);
                }
            }
            if (screen == GAME) {
                TileMatchGame.updateGame();
            }
            // a release counts after the frame, so that a short tap still moves the cursor once
            for (int i = 0; i < released.size(); i++) {
                KeyMask.removeKeyFlag(((int[]) released.elementAt(i))[0]);
            }
            // Menus repaint only when marked dirty. Every other screen repaints on every pass, and
            // serviceRepaints finishes the paint before the sleep.
            if (screen != MENU || menuDirty) {
                repaint();
                serviceRepaints();
            }
            try {
                // defaultGap sets the frame period. An interrupt only ends the sleep early.
                Thread.sleep(TileMatchGame.defaultGap);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs on the UI thread and only queues the key, so game state is touched by the loop thread
     * alone.
     */
    protected void keyPressed(int k) {
        keys.addElement(new int[] { k, 1 });
    }

    protected void keyReleased(int k) {
        keys.addElement(new int[] { k, 0 });
    }

    /**
     * Routes a queued press by screen. In GAME the key flag is set before anything else, so
     * updateGame sees the key held in this pass's frame.
     */
    private void handleKey(int k) {
        if (screen == GAME) {
            KeyMask.addKeyFlag(k);
            if (KeyMask.isSoftLeft(k) || KeyMask.isSoftRight(k)) {
                // A soft key pauses the game. hasSavedGame is set so step shows Continue,
                // pauseGame runs before saveState so the kept record holds the paused game, and
                // then menu 1 opens.
                hasSavedGame = 1;
                TileMatchGame.initMenu();
                TileMatchGame.pauseGame();
                saveState();
                showMenu(1);
            } else {
                TileMatchGame.onKeyPressed(k);
            }
        } else if (screen == MENU) {
            menuDirty = true;
            act(TileMatchGame.handleMenuInput(k, menuId));
        } else if (screen == ABOUT) {
            TileMatchGame.handleAboutKey(k);
        } else if (screen == SCORES) {
            mainMenu();
        }
    }

    /** Acts on a code that the game's menu handling returns. */
    private void act(int code) {
        // These codes are menu ids and open that menu. A code not tested here does nothing.
        if (code == 1 || code == 51 || code == 52 || code == 62 || code == 80) {
            showMenu(code);
        } else if (code == 2) {
            hasSavedGame = 1;
            TileMatchGame.resumeGame();
            showGame();
        } else if (code == 3) {
            screen = ABOUT;
        } else if (code == 4) {
            showGame();
            TileMatchGame.onShow();
        } else if (code == 5) {
            saveState();
            running = false;
            screen = LOADING;
            midlet.notifyDestroyed();
        }
    }

    private void showGame() {
        // The first game frame after a menu must redraw the whole screen.
        fullPaint = true;
        screen = GAME;
    }

    private void showMenu(int id) {
        menuId = id;
        menuDirty = true;
        screen = MENU;
    }

    private void mainMenu() {
        TileMatchGame.initMenu();
        selectedIndex = 0;
        // step moves before it tests an item, so the selection starts at the first visible item at
        // index 1 or later, wrapping around, never at index 0 directly.
        step(1);
        showMenu(1);
        playSound(menuMusic, 0);
    }

    /** Moves the selection to the next item shown, the way drawMenuList skips the others. */
    private static void step(int by) {
        do {
            // Adding the length before % keeps the index non-negative when by is -1. With 5 items,
            // from 0: (0 - 1 + 5) % 5 = 4.
            selectedIndex = (selectedIndex + by + menuItems.length) % menuItems.length;
        } while (menuItems[selectedIndex] < 0 || menuItems[selectedIndex] == 4 && hasSavedGame == 0
                || menuItems[selectedIndex] == 12 && TextBank.languageCount() <= 1);
    }

    /**
     * Up and down move through the visible items with wrap-around. Fire or the left soft key takes
     * the selected item: chooseMenuItem turns its id into a code for act.
     */
    public static void navigateMenu(int k, byte[] items, byte mode) {
        if (KeyMask.isUp(k)) {
            step(-1);
        } else if (KeyMask.isDown(k)) {
            step(1);
        } else if (KeyMask.isFire(k) || KeyMask.isSoftLeft(k)) {
            instance.act(TileMatchGame.chooseMenuItem(items[selectedIndex]));
        }
    }

    public static void resetMenuState() {
        instance.showMenu(80);
    }

    public static String itemLabel(int id) {
        return TileMatchGame.menuLabel(id);
    }

    /** The marks beside the selected label: left before it, right after it, offset px away. */
    public static void drawSelection(Graphics g, int marks, char left, char right, int y, int offset, String label,
            int style, boolean blink, byte side, int width, int x) {
        // The marks sit symmetrically about width / 2, each moved offset px toward the centre.
        // With width 240, a 100 px label and offset -10, half is 50, so the left mark is at 110
        // and the right at 140. Both are left-anchored, so the right mark starts at its x.
        int half = Gfx.stringWidth(Gfx.getFont(g), label) / 2;
        Gfx.drawString(g, String.valueOf(left), width / 2 - half + offset, y, Graphics.TOP | Graphics.LEFT);
        Gfx.drawString(g, String.valueOf(right), width / 2 + half - offset, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setProgress(int percent) {
        instance.progress = percent;
        // serviceRepaints finishes the paint before returning, so the bar updates without waiting
        // for the loop.
        instance.repaint();
        instance.serviceRepaints();
    }

    /** Plays the sound unless sound is off; one asked for while it is off stays pending. */
    public static void playSound(int index, int loops) {
        soundPending = soundOff;
        if (soundOff == 0) {
            sound.play(index);
        }
    }

    public static void stopSound() {
        sound.stop();
    }

    /** The game is over: the score goes into the table of scoreMode, then the table is shown. */
    public static void submitScore(boolean show, int score) {
        // The finished game is dropped and the state is kept before anything else, so Continue
        // stays hidden even if the app stops here.
        hasSavedGame = 0;
        instance.saveState();
        // The score screen is chosen first. If the score makes the list, a TextBox of up to 12
        // characters replaces the canvas and commandAction finishes. Otherwise show decides
        // between staying on the table and going back to the main menu.
        instance.screen = SCORES;
        if (scoreTable.makesList(score)) {
            instance.pendingScore = score;
            TextBox box = new TextBox(TextBank.text(""), "", 12, TextField.ANY);
            box.addCommand(new Command(TextBank.text(""), Command.OK, 1));
            box.setCommandListener(instance);
            Display.getDisplay(instance.midlet).setCurrent(box);
        } else if (!show) {
            instance.mainMenu();
        }
    }

    /** The name is entered: the score goes in under it. */
    public void commandAction(Command c, Displayable d) {
        // Any command counts. The entry goes into scoreMode's list, only that list is saved, and
        // screen stays SCORES, so the next key goes to the main menu.
        scoreTable.addEntry(((TextBox) d).getString(), pendingScore);
        scoreTable.save();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (screen == LOADING) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.drawRect(w / 8, h / 2, w * 3 / 4, 8);
            // The filled width is evaluated left to right as w * 3 / 4 * progress / 100. With w
            // 240 and progress 50: 180 * 50 / 100 = 90 px.
            g.fillRect(w / 8, h / 2, w * 3 / 4 * progress / 100, 8);
        } else if (screen == MENU) {
            TileMatchGame.paintMenu(g);
        } else if (screen == GAME) {
            // A full redraw follows a screen change or resize. A clip smaller than the canvas is
            // redrawn only in that region. Otherwise the normal frame is drawn.
            if (fullPaint) {
                fullPaint = false;
                TileMatchGame.paint(g, true);
            } else if (g.getClipWidth() < w || g.getClipHeight() < h) {
                TileMatchGame.paintClip(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            } else {
                TileMatchGame.paint(g, false);
            }
        } else if (screen == ABOUT) {
            TileMatchGame.drawAbout(g);
        } else if (screen == SCORES) {
            TileMatchGame.paintFrame(g);
            g.setFont(menuFont);
            g.setColor(0xFFFFFF);
            int lineHeight = menuFont.getHeight();
            // The table is centred as if full, even with fewer entries. With h 320 and 20 px
            // lines: (320 - 200) / 2 = 60. listMode, not scoreMode, picks the list shown.
            int top = (h - ScoreTable.SIZE * lineHeight) / 2;
            for (int i = 0; i < scoreTable.counts[listMode]; i++) {
                g.drawString(scoreTable.names[listMode][i], 8, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + scoreTable.scores[listMode][i], w - 8, top + i * lineHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        TileMatchGame.setScreenSize(w, h);
        // The game is given the new size, and the next paint redraws everything at it.
        fullPaint = true;
    }

    protected void showNotify() {
        // Returning to the canvas during play forces a full redraw and calls onShow. When
        // commandAction restores the canvas, screen is SCORES, so this does nothing.
        if (screen == GAME) {
            fullPaint = true;
            TileMatchGame.onShow();
        }
    }

    protected void hideNotify() {
        // Play is paused whenever another displayable or the system hides the canvas.
        if (screen == GAME) {
            TileMatchGame.pauseGame();
        }
    }

    /** Keeps settings, unlocked levels and the game under way. */
    void saveState() {
        // Skips startup, before loadState has run, and the time after exit.
        if (screen == LOADING) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TileMatchGame.saveState(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("state", true);
            // There is only one record. The first save adds it as id 1, and later saves overwrite
            // id 1. Any failure is ignored, which leaves the previous record in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadState() {
        try {
            // Opening with create set makes the store if it is absent. With no record, the game
            // keeps what startGame set, and read errors are ignored.
            RecordStore store = RecordStore.openRecordStore("state", true);
            if (store.getNumRecords() > 0) {
                TileMatchGame.loadState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
