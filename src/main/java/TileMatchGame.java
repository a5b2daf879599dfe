import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMatchGame {
    private static ScoreTable scoreStore; // Scoreboard / highscore container
    private static TextBank texts;
    private static long lastSoundTime; // For throttled sound effects
    private static TextPanel textBox; // Help/info text box renderer
    private static Random random = new Random(); // Shared randomizer
    private static int screenWidth; // Current viewport width in px
    private static int screenHeight; // Current viewport height in px
    public static int defaultGap;
    private static final String[] defaultRecordNames = { "Anke", "Bodo", "Carla", "Dirk", "Elke", "Falk", "Gerda", "Hanno", "Ines", "Jost" };
    private static int gameMusic;
    private static byte restartMusic;
    private static int gameState;
    private static int gameMode;
    private static byte hintsEnabled; // Value Key: Inventar mit Hint y/n
    private static byte shuffleEnabled; // Value Key: Inventar mit Shuffle y/n
    private static int levelScore;
    private static int[] levelScores; // Value Keys: Scores der einzelnen Level(max. 6)
    private static int totalScore;
    private static int levelIndex; // Current level (0..5)
    private static int unlockedLevels; // Unlock state (0..5): 0..=Unlock 1; 1..=Unlock 2
    private static int boardCols;
    private static int boardRows;
    private static int boardLayers;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int[] layerFirstTile;
    private static int[] layerLastTile;
    private static int tileCount;
    private static int tilesLeft;
    private static int cursorIndex;
    private static int firstSelected;
    private static int hintA;
    private static int hintB;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] tileType;
    private static byte[] tileX;
    private static byte[] tileY;
    private static byte[] tileZ;
    private static byte[] tileFree; // Value: free(y)
    private static byte[] tileVisible;
    private static byte[] tileSelectable;
    private static int[][][] tileGrid;
    private static int pairPoints;
    private static int hintCosts;
    private static int shuffleCosts;
    private static int scoreTotal;
    private static int timeBonus;
    private static int displayedScore;
    private static int[][] popups;
    private static final int[] defaultScoresA = { 5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500 };
    private static final int[] defaultScoresB = { 50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000, 10000, 5000 };
    private static int[] eventQueue; // Value Keys: 4 freie/belegte Inventarplätze (max. 4 Inventarobjekte)
    private static int lastQueued;
    private static int activeEvent;
    private static int activeQueueSlot;
    private static byte[] eventShown;
    private static byte dialogFrame;
    private static byte dialogAge;
    private static final int[] dialogWidths = { 0, 5, 10, 25 };
    private static final int[] dialogHeights = { 0, 3, 7, 21 };
    private static long elapsedMs;
    private static long lastTickMs;
    private static byte hintsSetting;
    private static byte shuffleSetting;
    private static byte tipsSetting;
    private static final int[] offsetXTable = { 4, 3, 2, 0, -2, -3, -4 };
    private static final int[] offsetYTable = { -4, -3, -2, 0, 2, 3, 4 };
    private static final int[] spriteOffsetX;
    private static final int[] spriteOffsetY;
    private static byte animFlagX;
    private static byte animFlagY;
    private static byte animDirX;
    private static byte animDirY;
    private static int animFrameX;
    private static int animFrameY;
    private static int stateTimer;
    private static int pulse;
    private static int pendingA;
    private static int pendingB;
    private static int pendingFrames;
    private static byte[][][] shuffleFrames;
    private static byte shuffleMode;
    private static int scanStart;
    private static int hintBlink;
    private static int shuffleBlink;
    private static int directionRepeat;
    private static int lastDirection;
    private static byte aboutPage;
    private static byte aboutPending;
    private static byte aboutDrawn;
    private static int defaultFontId;
    private static int highlightFontId;
    private static int dialogFontId;
    private static boolean dialogScrolls;
    private static Image backgroundImage;
    private static SpriteSheet tileSprite;
    private static Image cellImage;
    private static SpriteSheet markSprite;
    private static SpriteSheet fadeSprite;
    private static SpriteSheet iconSprite;
    private static SpriteSheet dialogSprite;
    private static Image titleImage;
    public static Image bannerImage;
    private static Image footerImage;
    private static Image[] splashImages;
    private static SpriteSheet arrowSprite;
    private static int blinkFrame;
    private static short[] fontPalette;
    private static int dirtyFlags;
    private static int lastSecond;
    private static int prevCursor;
    private static int prevFirst;
    private static int prevHintA;
    private static int prevHintB;
    private static int prevPendingA;
    private static int prevPendingB;
    private static int[] prevPopupTile;
    private static int[] prevPopupAge;
    private static int[] keyHistory;
    private static final byte[][] keySequences; // Cheat key sequences
    private static byte freeHelp;
    public static int menuItemCount;

    public static void initMenu() {
        MainScreen.menuItems = new byte[] { -1, 4, 51, 62, 80, 17 };
        menuItemCount = 0;
        for (int i4 = 0; i4 < MainScreen.menuItems.length; i4++) {
            if (MainScreen.menuItems[i4] >= 0 && !(MainScreen.menuItems[i4] == 4 && MainScreen.hasSavedGame == 0)
                    && !(MainScreen.menuItems[i4] == 12 && TextBank.languageCount() <= 1)) {
                menuItemCount++;
            }
        }
    }

    private static void loadLevel(int n) {
        byte[] tmp = Gfx.loadBytes("/levels.bin");
        byte high = tmp[2 * n];
        int low;
        if ((low = tmp[2 * n + 1]) < 0) {
            low += 256;
        }
        int pos = low | high << 8;
        tileCount = tmp[pos + 0] + 128;
        boardCols = tmp[pos + 1];
        boardRows = tmp[pos + 2];
        boardLayers = tmp[pos + 3];
        tileX = new byte[tileCount];
        tileY = new byte[tileCount];
        tileZ = new byte[tileCount];
        tileGrid = new int[boardCols][boardRows][boardLayers];
        for (int i4 = 0; i4 < boardCols; i4++) {
            for (int i5 = 0; i5 < boardRows; i5++) {
                for (int i6 = 0; i6 < boardLayers; i6++) {
                    tileGrid[i4][i5][i6] = -1;
                }
            }
        }
        for (int i4 = 0; i4 < tileCount; i4++) {
            tileX[i4] = tmp[pos + 4 + i4 * 3 + 0];
            tileY[i4] = tmp[pos + 4 + i4 * 3 + 1];
            tileZ[i4] = tmp[pos + 4 + i4 * 3 + 2];
            tileGrid[tileX[i4]][tileY[i4]][tileZ[i4]] = i4;
        }
        layerFirstTile = new int[boardLayers];
        layerLastTile = new int[boardLayers];
        byte b8 = 0;
        for (int i4 = 0; i4 < tileCount; i4++) {
            if (tileZ[i4] != b8) {
                layerFirstTile[tileZ[i4]] = i4;
                layerLastTile[tileZ[i4] - 1] = i4 - 1;
                b8 = tileZ[i4];
            }
        }
        layerFirstTile[0] = 0;
        layerLastTile[boardLayers - 1] = tileCount - 1;
    }

    private static void updateTileFree(int arg0) {
        if (arg0 == -1) {
            return;
        }
        byte b2 = tileX[arg0];
        byte b3 = tileY[arg0];
        byte b4 = tileZ[arg0];
        // A tile is free when one long side is open and nothing lies on top of it
        if (tileIndexAt(b2 - 2, b3 - 1, b4) == -1 && tileIndexAt(b2 - 2, b3, b4) == -1 && tileIndexAt(b2 - 2, b3 + 1, b4) == -1
                || tileIndexAt(b2 + 2, b3 - 1, b4) == -1 && tileIndexAt(b2 + 2, b3, b4) == -1 && tileIndexAt(b2 + 2, b3 + 1, b4) == -1) {
            if (b4 != boardLayers - 1
                    && (tileIndexAt(b2 - 1, b3 - 1, b4 + 1) != -1 || tileIndexAt(b2 - 1, b3, b4 + 1) != -1
                            || tileIndexAt(b2 - 1, b3 + 1, b4 + 1) != -1 || tileIndexAt(b2 + 1, b3 - 1, b4 + 1) != -1
                            || tileIndexAt(b2 + 1, b3, b4 + 1) != -1 || tileIndexAt(b2 + 1, b3 + 1, b4 + 1) != -1)
                    || tileIndexAt(b2, b3, b4 + 1) != -1 || tileIndexAt(b2, b3 - 1, b4 + 1) != -1
                    || tileIndexAt(b2, b3 + 1, b4 + 1) != -1) {
                tileFree[arg0] = 0;
                return;
            }
            tileFree[arg0] = 1;
            return;
        }
        tileFree[arg0] = 0;
    }

    private static void updateAllTilesFree() {
        for (int i = 0; i < tileCount; ++i) {
            updateTileFree(i);
        }
    }

    private static void computeTileFlags(int arg0) {
        if (arg0 == -1) {
            return;
        }
        byte b2 = tileX[arg0];
        byte b3 = tileY[arg0];
        byte b4 = tileZ[arg0];
        if (b4 == boardLayers - 1) {
            tileVisible[arg0] = 1;
            tileSelectable[arg0] = 1;
            return;
        }
        byte[][] ba2 = new byte[6][6];
        for (int i5 = 0; i5 < 5; i5++) {
            for (int i6 = 0; i6 < 5; i6++) {
                if (tileIndexAt(b2 + i5 - 2, b3 + i6 - 2, b4) != -1 && (i5 != 2 || i6 != 2)) {
                    ba2[i5][i6] = 1;
                    ba2[i5 + 1][i6] = 1;
                    ba2[i5][i6 + 1] = 1;
                    ba2[i5 + 1][i6 + 1] = 1;
                }
                if (tileIndexAt(b2 + i5 - 2, b3 + i6 - 2, b4 + 1) != -1) {
                    ba2[i5][i6] = 1;
                    ba2[i5 + 1][i6] = 1;
                    ba2[i5][i6 + 1] = 1;
                    ba2[i5 + 1][i6 + 1] = 1;
                }
            }
        }
        tileVisible[arg0] = 0;
        tileSelectable[arg0] = 0;
        if (ba2[2][2] != 0 || ba2[3][2] != 0 || ba2[2][3] != 0 || ba2[3][3] != 0) {
            if (ba2[2][2] != 0 && ba2[3][2] != 0 && ba2[2][3] != 0 && ba2[3][3] != 0) {
                return;
            }
            tileVisible[arg0] = 1;
            tileSelectable[arg0] = 0;
            return;
        }
        tileVisible[arg0] = 1;
        tileSelectable[arg0] = 1;
    }

    private static void updateAllTileFlags() {
        for (int i = 0; i < tileCount; ++i) {
            computeTileFlags(i);
        }
    }

    private static void dealTiles() {
        int[] iArr2 = new int[144]; // Mehrfachbelegung da max 144 Tiles
        int slot = 0;
        for (int t = 0; t < tileCount; t++) {
            int steps = Math.abs(random.nextInt()) % 145;
            while (steps >= 0) {
                slot++;
                slot %= tileCount;
                if (iArr2[slot] == 0) {
                    steps--;
                }
            }
            iArr2[slot] = t;
        }
        tileType = new int[tileCount];
        for (int t = 0; t < tileCount; t++) {
            tileType[t] = iArr2[t] / 4; // /4 da normale "Tileverteilung" 4 gleiche Tiles (Ausnahme durch Differenzen)
        }
        if (tileCount < 144) {
            byte[] ba2 = new byte[36];
            for (int t = 0; t < tileCount / 4; t++) {
                int i5 = Math.abs(random.nextInt()) % (tileCount / 4);
                int i6 = tileCount / 4 + Math.abs(random.nextInt()) % ((144 - tileCount) / 4);
                if (ba2[i5] != 0 || ba2[i6] != 0) {
                    continue;
                }
                for (int i7 = 0; i7 < tileCount; i7++) {
                    if (tileType[i7] == i5) {
                        tileType[i7] = i6;
                    }
                }
                ba2[i5] = 1;
                ba2[i6] = 1;
            }
        }
        int i4 = 0;
        int i5 = 0;
        for (int i6 = 0; i6 < tileCount; i6++) {
            if (tileType[i6] == 35) {
                tileType[i6] = 38;
            }
        }
        for (int i6 = 0; i6 < tileCount; i6++) {
            if (tileType[i6] >= 34 && tileType[i6] < 37) {
                tileType[i6] += i4;
                i4++;
                continue;
            }
            if (tileType[i6] >= 38 && tileType[i6] < 41) {
                tileType[i6] += i5;
                i5++;
            }
        }
    }

    private static int tileIndexAt(int arg0, int arg1, int arg2) {
        if (arg0 < 0 || arg1 < 0 || arg2 < 0 || arg0 > boardCols - 1 || arg1 > boardRows - 1 || arg2 > boardLayers - 1) {
            return -1;
        }
        return tileGrid[arg0][arg1][arg2];
    }

    private static byte areSameGroup(int arg0, int arg1) {
        if (arg0 != arg1) {
            if (arg0 >= 34 && arg0 <= 37 && arg1 >= 34 && arg1 <= 37) {
                return 1;
            }
            if (arg0 >= 38 && arg0 <= 41 && arg1 >= 38 && arg1 <= 41) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    private static void removeTile(int arg0) {
        byte b2 = tileX[arg0];
        byte b3 = tileY[arg0];
        byte b4 = tileZ[arg0];
        tileFree[arg0] = 0;
        tileVisible[arg0] = 0;
        tileSelectable[arg0] = 0;
        tileType[arg0] = -1;
        tileGrid[b2][b3][b4] = -1;
        updateTileFree(tileIndexAt(b2 - 2, b3 - 1, b4));
        updateTileFree(tileIndexAt(b2 - 2, b3, b4));
        updateTileFree(tileIndexAt(b2 - 2, b3 + 1, b4));
        updateTileFree(tileIndexAt(b2 + 2, b3 - 1, b4));
        updateTileFree(tileIndexAt(b2 + 2, b3, b4));
        updateTileFree(tileIndexAt(b2 + 2, b3 + 1, b4));
        updateTileFree(tileIndexAt(b2, b3, b4 - 1));
        updateTileFree(tileIndexAt(b2 - 1, b3 - 1, b4 - 1));
        updateTileFree(tileIndexAt(b2 - 1, b3 + 1, b4 - 1));
        updateTileFree(tileIndexAt(b2 + 1, b3 - 1, b4 - 1));
        updateTileFree(tileIndexAt(b2 + 1, b3 + 1, b4 - 1));
        updateTileFree(tileIndexAt(b2, b3 - 1, b4 - 1));
        updateTileFree(tileIndexAt(b2, b3 + 1, b4 - 1));
        updateTileFree(tileIndexAt(b2 - 1, b3, b4 - 1));
        updateTileFree(tileIndexAt(b2 + 1, b3, b4 - 1));
        for (int i6 = 0; i6 < 5; i6++) {
            for (int i7 = 0; i7 < 5; i7++) {
                int i8 = tileIndexAt(b2 + i6 - 2, b3 + i7 - 2, b4);
                int i9 = tileIndexAt(b2 + i6 - 2, b3 + i7 - 2, b4 - 1);
                if (i8 != -1 && (tileVisible[i8] == 0 || tileSelectable[i8] == 0)) {
                    computeTileFlags(i8);
                }
                if (i9 != -1 && (tileVisible[i9] == 0 || tileSelectable[i9] == 0)) {
                    computeTileFlags(i9);
                }
            }
        }
        tilesLeft--;
        markDirty(128);
    }

    private static void selectTileLeft() {
        int i2 = cursorIndex;
        int i3 = cursorCol;
        int i4 = cursorRow + 1;
        int i5 = 1000000;
        int i6 = -1;
        int i7 = 1000000;
        byte b8 = 0;
        byte b9 = 0;
        for (int i10 = 0; i10 < tileCount; i10++) {
            if (tileType[i10] == -1 || tileSelectable[i10] != 1 || i10 == cursorIndex) {
                continue;
            }
            int i11 = (tileX[i10] + 1 - i3) * (tileX[i10] + 1 - i3) + (tileY[i10] + 1 - i4) * (tileY[i10] + 1 - i4);
            int i12 = tileX[i10] - cursorCol;
            int i13 = tileY[i10] - cursorRow;
            if (b8 == 0) {
                if (i12 < 0) {
                    i2 = i10;
                    i5 = i11;
                    i6 = i12;
                    i7 = i13;
                    b8 = 1;
                    if (Math.abs(i7) <= 1) {
                        b9 = 1;
                    }
                    continue;
                }
                if (Math.abs(i12) < Math.abs(i6) || Math.abs(i13) > Math.abs(i7)) {
                    if (i5 != 1000000) {
                        continue;
                    }
                }
                i2 = i10;
                i5 = i11;
                i6 = i12;
                i7 = i13;
                continue;
            }
            if (i12 >= 0) {
                continue;
            }
            if (Math.abs(i13) <= 1 && (Math.abs(i7) > 1 || i11 <= i5)) {
                b9 = 1;
            }
            else if (b9 == 0 && (i11 < i5 || i11 == i5 && Math.abs(i13) < Math.abs(i7))) {
            }
            else {
                continue;
            }
            i2 = i10;
            i5 = i11;
            i6 = i12;
            i7 = i13;
        }
        cursorIndex = i2;
        cursorCol = tileX[i2];
        cursorRow = tileY[i2];
    }

    private static void selectTileRight() {
        int i2 = cursorIndex;
        int i3 = cursorCol + 2;
        int i4 = cursorRow + 1;
        int i5 = 1000000;
        int i6 = -1;
        int i7 = 1000000;
        byte b8 = 0;
        byte b9 = 0;
        for (int i10 = 0; i10 < tileCount; i10++) {
            if (tileType[i10] == -1 || tileSelectable[i10] != 1 || i10 == cursorIndex) {
                continue;
            }
            int i11 = (tileX[i10] + 1 - i3) * (tileX[i10] + 1 - i3) + (tileY[i10] + 1 - i4) * (tileY[i10] + 1 - i4);
            int i12 = tileX[i10] - cursorCol;
            int i13 = tileY[i10] - cursorRow;
            if (b8 == 0) {
                if (i12 > 0) {
                    i2 = i10;
                    i5 = i11;
                    i6 = i12;
                    i7 = i13;
                    b8 = 1;
                    if (Math.abs(i7) <= 1) {
                        b9 = 1;
                    }
                    continue;
                }
                if (Math.abs(i12) < Math.abs(i6) || Math.abs(i13) > Math.abs(i7)) {
                    if (i5 != 1000000) {
                        continue;
                    }
                }
                i2 = i10;
                i5 = i11;
                i6 = i12;
                i7 = i13;
                continue;
            }
            if (i12 <= 0) {
                continue;
            }
            b8 = 1;
            if (Math.abs(i13) <= 1 && (Math.abs(i7) > 1 || i11 <= i5)) {
                b9 = 1;
            }
            else if (b9 == 0 && (i11 < i5 || i11 == i5 && Math.abs(i13) < Math.abs(i7))) {
            }
            else {
                continue;
            }
            i2 = i10;
            i5 = i11;
            i6 = i12;
            i7 = i13;
        }
        cursorIndex = i2;
        cursorCol = tileX[i2];
        cursorRow = tileY[i2];
    }

    private static void selectTileUp() {
        int i2 = cursorIndex;
        int i3 = cursorCol + 1;
        int i4 = cursorRow;
        int i5 = 1000000;
        int i6 = -1;
        int i7 = 1000000;
        byte b8 = 0;
        for (int i9 = 0; i9 < tileCount; i9++) {
            if (tileType[i9] == -1 || tileSelectable[i9] != 1 || i9 == cursorIndex) {
                continue;
            }
            int i10 = (tileX[i9] + 1 - i3) * (tileX[i9] + 1 - i3) + (tileY[i9] + 1 - i4) * (tileY[i9] + 1 - i4);
            int i11 = tileX[i9] - cursorCol;
            int i12 = tileY[i9] - cursorRow;
            if (b8 == 0) {
                if (i12 < 0) {
                    i2 = i9;
                    i5 = i10;
                    b8 = 1;
                    continue;
                }
                if (Math.abs(i12) < Math.abs(i7) || Math.abs(i11) > Math.abs(i6)) {
                    if (i5 != 1000000) {
                        continue;
                    }
                }
                i2 = i9;
                i5 = i10;
                i6 = i11;
                i7 = i12;
                continue;
            }
            if (i12 >= 0 || i10 >= i5 && (i10 != i5 || Math.abs(i11) >= Math.abs(i6))) {
                continue;
            }
            i2 = i9;
            i5 = i10;
            i6 = i11;
            i7 = i12;
        }
        cursorIndex = i2;
        cursorCol = tileX[i2];
        cursorRow = tileY[i2];
    }

    private static void selectTileDown() {
        int i2 = cursorIndex;
        int i3 = cursorCol + 1;
        int i4 = cursorRow + 2;
        int i5 = 1000000;
        int i6 = -1;
        int i7 = 1000000;
        byte b8 = 0;
        for (int i9 = 0; i9 < tileCount; i9++) {
            if (tileType[i9] == -1 || tileSelectable[i9] != 1 || i9 == cursorIndex) {
                continue;
            }
            int i10 = (tileX[i9] + 1 - i3) * (tileX[i9] + 1 - i3) + (tileY[i9] + 1 - i4) * (tileY[i9] + 1 - i4);
            int i11 = tileX[i9] - cursorCol;
            int i12 = tileY[i9] - cursorRow;
            if (b8 == 0) {
                if (i12 > 0) {
                    i2 = i9;
                    i5 = i10;
                    b8 = 1;
                    continue;
                }
                if (Math.abs(i12) < Math.abs(i7) || Math.abs(i11) > Math.abs(i6)) {
                    if (i5 != 1000000) {
                        continue;
                    }
                }
                i2 = i9;
                i5 = i10;
                i6 = i11;
                i7 = i12;
                continue;
            }
            if (i12 <= 0 || i10 >= i5 && (i10 != i5 || Math.abs(i11) >= Math.abs(i6))) {
                continue;
            }
            i2 = i9;
            i5 = i10;
            i6 = i11;
            i7 = i12;
        }
        cursorIndex = i2;
        cursorCol = tileX[i2];
        cursorRow = tileY[i2];
    }

    private static void scrollDialog(int arg0) {
        if (KeyMask.isUp(arg0)) {
            textBox.scroll(-1);
        }
        else if (KeyMask.isDown(arg0)) {
            textBox.scroll(1);
        }
        else if (KeyMask.isLeft(arg0)) {
            textBox.pageUp();
        }
        else {
            if (!KeyMask.isRight(arg0)) {
                return;
            }
            textBox.pageDown();
        }
        markDirty(4096);
    }

    private static void useHint() {
        hintA = -1;
        hintB = -1;
        markDirty(4);
        markDirty(8);
        if (scoreTotal < Math.abs(-400) && freeHelp != 1) {
            triggerEvent(4);
            return;
        }
        if (hasMatchingPair() == 1) {
            if (freeHelp == 0) {
                adjustScore(-400);
            }
            findMatchingPair();
            showScorePopup(hintA, -200);
            showScorePopup(hintB, -200);
        }
        else {
            triggerEvent(6);
        }
    }

    private static void useShuffle() {
        hintA = -1;
        hintB = -1;
        markDirty(4);
        markDirty(8);
        if (scoreTotal < Math.abs(-750) && freeHelp != 1) {
            triggerEvent(5);
            return;
        }
        if (freeHelp == 0) {
            adjustScore(-750);
        }
        shuffleMode = 0;
        shuffleFrames = new byte[boardCols][boardRows][boardLayers];
        for (int i11 = 0; i11 < boardCols; i11++) {
            for (int i12 = 0; i12 < boardRows; i12++) {
                for (int i13 = 0; i13 < boardLayers; i13++) {
                    shuffleFrames[i11][i12][i13] = 3;
                }
            }
        }
        gameState = 10;
    }

    private static void loadImages() {
        MainScreen.setProgress(74);
        highlightFontId = Gfx.createFont("/f0.png", Gfx.loadPalette("/f0.png", fontPalette));
        MainScreen.setProgress(78);
        tileSprite = new SpriteSheet(Gfx.loadImage(""), 22, 28);
        if (MainScreen.menuBackground == null) {
            MainScreen.menuBackground = Gfx.loadImage("");
        }
        backgroundImage = Gfx.loadImage("");
        MainScreen.setProgress(82);
        titleImage = Gfx.loadImage("");
        footerImage = Gfx.loadImage("");
        bannerImage = Gfx.loadImage("");
        arrowSprite = new SpriteSheet(Gfx.loadImage(""), 55, 53);
        markSprite = new SpriteSheet(Gfx.loadImage(""), 31, 38);
        MainScreen.setProgress(86);
        fadeSprite = new SpriteSheet(Gfx.loadImage(""), 22, 28);
        iconSprite = new SpriteSheet(Gfx.loadImage(""), 28, 25);
        dialogFontId = Gfx.loadFont("/f1.png");
        Gfx.loadImage("");
        Gfx.loadImage("");
        cellImage = Gfx.loadImage("");
        MainScreen.setProgress(90);
        dialogSprite = new SpriteSheet(Gfx.loadImage(""), 6, 6);
        MainScreen.setProgress(94);
        runGc();
        MainScreen.setProgress(98);
    }

    private static void releaseImages() {
        if (highlightFontId != -1) {
            Gfx.useFont(highlightFontId);
            Gfx.releaseFont();
            highlightFontId = -1;
        }
        if (dialogFontId != -1) {
            Gfx.useFont(dialogFontId);
            Gfx.releaseFont();
            dialogFontId = -1;
        }
        if (tileSprite != null) {
            tileSprite.release();
        }
        tileSprite = null;
        MainScreen.menuBackground = null;
        backgroundImage = null;
        if (splashImages != null) {
            for (int i4 = 0; i4 < 6; i4++) {
                splashImages[i4] = null;
            }
        }
        splashImages = null;
        titleImage = null;
        footerImage = null;
        bannerImage = null;
        if (arrowSprite != null) {
            arrowSprite.release();
        }
        arrowSprite = null;
        if (markSprite != null) {
            markSprite.release();
        }
        markSprite = null;
        if (fadeSprite != null) {
            fadeSprite.release();
        }
        fadeSprite = null;
        if (iconSprite != null) {
            iconSprite.release();
        }
        iconSprite = null;
        cellImage = null;
        if (dialogSprite != null) {
            dialogSprite.release();
        }
        dialogSprite = null;
        runGc();
    }

    private static void advanceDialog() {
        if (dialogFrame < 3 && pendingFrames == -1) {
            dialogFrame += 1;
            markDirty(4096);
        }
        if (dialogAge < 12 && pendingFrames == -1) {
            dialogAge += 1;
        }
    }

    private static void showScorePopup(int arg0, int arg1) {
        markDirty(64);
        for (int i4 = 0; i4 < 2; i4++) {
            if (popups[i4][0] != -1) {
                continue;
            }
            popups[i4][0] = arg0;
            popups[i4][1] = arg1;
            popups[i4][2] = 0;
            popups[i4][3] = random.nextInt() % 4;
            return;
        }
    }

    private static void animateScore() {
        if (displayedScore < scoreTotal) {
            if (displayedScore + 25 > scoreTotal) {
                displayedScore = scoreTotal;
            }
            else {
                displayedScore += 25;
            }
            markDirty(1024);
        }
        else if (displayedScore > scoreTotal) {
            if (displayedScore - 25 < scoreTotal) {
                displayedScore = scoreTotal;
            }
            else {
                displayedScore -= 25;
            }
            markDirty(1024);
        }
    }

    private static void adjustScore(int arg0) {
        if (arg0 == 100) {
            pairPoints += 100;
        }
        else if (arg0 == -400) {
            hintCosts -= 400;
        }
        else if (arg0 == -750) {
            shuffleCosts -= 750;
        }
        scoreTotal = pairPoints + hintCosts + shuffleCosts;
        markDirty(512);
    }

    private static byte hasMatchingPair() {
        for (int i5 = 0; i5 < tileCount; i5++) {
            if (tileFree[i5] != 1) {
                continue;
            }
            for (int i6 = 0; i6 < tileCount; i6++) {
                if (tileFree[i6] != 1 || areSameGroup(tileType[i5], tileType[i6]) != 1 || i5 == i6) {
                    continue;
                }
                return 1;
            }
        }
        return 0;
    }

    private static void findMatchingPair() {
        for (int i5 = 0; i5 < tileCount; i5++) {
            int i6 = (i5 + scanStart) % tileCount;
            if (tileFree[i6] != 1) {
                continue;
            }
            for (int i7 = 0; i7 < tileCount; i7++) {
                if (tileFree[i7] != 1 || areSameGroup(tileType[i6], tileType[i7]) != 1 || i6 == i7) {
                    continue;
                }
                hintA = i6;
                hintB = i7;
                scanStart = i6 + 1;
                return;
            }
        }
    }

    private static byte hasEnoughFreeTiles() {
        int i2 = 0;
        for (int i3 = 0; i3 < tileCount; i3++) {
            if (tileFree[i3] != 1) {
                continue;
            }
            i2++;
        }
        if (i2 < 2) {
            return 0;
        }
        return 1;
    }

    private static byte shuffleBoard() {
        for (int i2 = 0; i2 < tileCount; i2++) {
            if (tileType[i2] == -1) {
                continue;
            }
            int i5 = Math.abs(random.nextInt());
            for (int i3 = 0; i3 < tileCount; i3++) {
                int i4 = (i3 + i5) % tileCount;
                if (tileType[i4] == -1) {
                    continue;
                }
                int i6 = tileType[i2];
                tileType[i2] = tileType[i4];
                tileType[i4] = i6;
                break;
            }
        }
        byte[] ba2 = new byte[tileCount];
        for (int i3 = 0; i3 < tileCount; i3++) {
            if (tileFree[i3] != 1 || ba2[i3] != 0) {
                continue;
            }
            ba2[i3] = 1;
            int i6;
            for (i6 = 0; i6 < tileCount; i6++) {
                if (tileType[i6] == -1 || ba2[i6] != 0 || areSameGroup(tileType[i6], tileType[i3]) != 1) {
                    continue;
                }
                int i7 = Math.abs(random.nextInt());
                for (int i4 = 0; i4 < tileCount; i4++) {
                    int i5 = (i4 + i7) % tileCount;
                    if (tileFree[i5] != 1 || ba2[i5] != 0) {
                        continue;
                    }
                    ba2[i5] = 1;
                    int i8 = tileType[i6];
                    tileType[i6] = tileType[i5];
                    tileType[i5] = i8;
                    break;
                }
                break;
            }
        }
        if (hasMatchingPair() == 1) {
            return 1;
        }
        return 0;
    }

    private static void runGc() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception ignore) {
        }
    }

    public static void setScreenSize(int arg0, int arg1) {
        screenWidth = arg0;
        screenHeight = arg1;
    }

    public static void initScoreboard(int arg0) {
        scoreStore = MainScreen.scoreTable;
        if (arg0 == 0) {
            for (int i2 = 0; i2 < defaultRecordNames.length; i2++) {
                scoreStore.addEntry(defaultRecordNames[i2], defaultScoresA[i2] * 1 / 1);
            }
        }
        else if (arg0 == 1) {
            for (int i2 = 0; i2 < defaultRecordNames.length; i2++) {
                scoreStore.addEntry(defaultRecordNames[i2], defaultScoresB[i2] * 1 / 1);
            }
        }
        scoreStore.save();
    }

    private static short[] loadShortResource(String arg0) {
        byte[] ba3;
        if ((ba3 = Gfx.loadBytes(arg0)) != null && ba3.length >= 2) {
            short[] sa2 = new short[ba3.length / 2];
            for (int i4 = 0; i4 < sa2.length; i4++) {
                sa2[i4] |= (ba3[i4 * 2 + 1] & 0xFF);
                sa2[i4] |= (ba3[i4 * 2 + 0] & 0xFF) << 8;
            }
            return sa2;
        }
        return null;
    }

    public static void startGame() {
        scoreStore = MainScreen.scoreTable;
        texts = MainScreen.texts;
        textBox = MainScreen.textBox;
        MainScreen.setProgress(70);
        loadGameMusic();
        new StringBuffer();
        fontPalette = loadShortResource("");
        loadImages();
        defaultFontId = 0;
        Gfx.useFont(defaultFontId);
        runGc();
        MainScreen.setProgress(100);
    }

    public static void resumeGame() {
        freeHelp = 0;
        initLevel(levelIndex);
        restartMusic = 1;
        runGc();
        KeyMask.keyFlags = 0;
    }

    public static int pauseGame() {
        if (MainScreen.sound != null) {
            MainScreen.sound.stop();
        }
        MainScreen.stopSound();
        MainScreen.selectedIndex = 1;
        restartMusic = 0;
        return -1;
    }

    public static void onShow() {
        KeyMask.keyFlags = 0;
        if (activeEvent != -1) {
            showEventDialog(activeEvent);
            dialogFrame = 3;
            dialogAge = 0;
        }
        MainScreen.stopSound();
        restartMusic = 1;
        boardOffsetX = screenWidth - (boardCols + 1) * 11 >> 1;
        boardOffsetY = screenHeight - (boardRows + 1) * 14 >> 1;
        if (gameState == 2) {
            stateTimer = 30;
        }
        else if (gameState == 7) {
            showLevelInfo();
        }
    }

    private static void initLevel(int arg0) {
        loadLevel(arg0);
        tileFree = new byte[tileCount];
        tileVisible = new byte[tileCount];
        tileSelectable = new byte[tileCount];
        tilesLeft = tileCount;
        cursorIndex = 0;
        cursorCol = 0;
        cursorRow = 0;
        firstSelected = -1;
        hintA = -1;
        hintB = -1;
        levelScore = 0;
        pairPoints = 0;
        hintCosts = 0;
        shuffleCosts = 0;
        scoreTotal = 0;
        displayedScore = 0;
        timeBonus = 0;
        resetEventQueue();
        eventShown = new byte[15];
        animFlagX = 0;
        animFlagY = 0;
        animDirX = 1;
        animDirY = 1;
        animFrameX = 0;
        animFrameY = 0;
        popups = new int[2][4];
        for (int i4 = 0; i4 < 2; i4++) {
            popups[i4][0] = -1;
        }
        stateTimer = 30;
        pulse = 0;
        pendingA = -1;
        pendingB = -1;
        pendingFrames = -1;
        boardOffsetX = screenWidth - (boardCols + 1) * 11 >> 1;
        boardOffsetY = screenHeight - (boardRows + 1) * 14 >> 1;
        elapsedMs = 0L;
        lastTickMs = 0L;
        lastSecond = 0;
        scanStart = Math.abs(random.nextInt()) % tileCount;
        updateAllTileFlags();
        updateAllTilesFree();
        dealTiles();
        shuffleBoard();
        for (int i4 = 0; i4 < tileCount; i4++) {
            if (tileSelectable[i4] == 1) {
                cursorIndex = i4;
                cursorCol = tileX[i4];
                cursorRow = tileY[i4];
                break;
            }
        }
        directionRepeat = 0;
        lastDirection = 0;
        gameState = 2;
        triggerEvent(1);
        prevCursor = cursorIndex;
        prevFirst = firstSelected;
        prevHintA = hintA;
        prevHintB = hintB;
        prevPendingA = pendingA;
        prevPendingB = pendingB;
        prevPopupTile = new int[2];
        prevPopupAge = new int[2];
        for (int i4 = 0; i4 < 2; i4++) {
            prevPopupTile[i4] = -1;
            prevPopupAge[i4] = -1;
        }
    }

    private static byte checkKeySequence(int arg1) {
        int i2;
        for (i2 = 0; i2 < keyHistory.length - 1; i2++) {
            keyHistory[i2] = keyHistory[i2 + 1];
        }
        keyHistory[i2] = arg1;
        for (int i8 = 0; i8 < keySequences.length; i8++) {
            for (i2 = 0; i2 < keySequences[i8].length; i2++) {
                if (keySequences[i8][i2] != keyHistory[keyHistory.length - keySequences[i8].length + i2]) {
                    break;
                }
            }
            if (i2 != keySequences[i8].length) {
                continue;
            }
            switch (i8) {
                case 0: {
                    if (tilesLeft == 0) {
                        break;
                    }
                    cursorIndex = -1;
                    gameState = 12;
                    for (int i9 = 0; i9 < 2; i9++) {
                        popups[i9][0] = -1;
                    }
                    closeEvent();
                    resetEventQueue();
                    break;
                }
                case 1: {
                    freeHelp = 1;
                    break;
                }
                case 2: {
                    unlockedLevels = 5;
                    break;
                }
            }
            markDirty(8192);
            return 1;
        }
        return 0;
    }

    public static void onKeyPressed(int arg1) {
        System.out.println("KeyCode=" + arg1 + "::canvas" + 57);
        if (gameState == 2) {
            if (KeyMask.isFire(arg1)) {
                dialogFrame = 0;
                dialogAge = 0;
                return;
            }
        } else if (gameState == 3) {
            if (checkKeySequence(arg1) == 1) {
                return;
            }
            if (activeEvent != -1 && pendingFrames == -1) {
                if ((activeEvent != 6 && dialogAge >= 6) || (activeEvent == 6 && dialogAge >= 12)) {
                    if (KeyMask.isFire(arg1)) {
                        if (activeEvent == 2) {
                            triggerEvent(1);
                        } else if (activeEvent == 7) {
                            if (gameMode == 0) {
                                stateTimer = 0;
                                gameState = 5;
                            } else if (gameMode == 1) {
                                triggerEvent(13);
                            }
                        } else if (activeEvent == 11) {
                            stateTimer = 0;
                            if (gameMode == 0) {
                                gameState = 4;
                            } else if (gameMode == 1) {
                                levelScores[levelIndex] = levelScore;
                                totalScore += levelScore;
                                if (levelIndex == unlockedLevels) {
                                    unlockedLevels++;
                                    gameState = 7;
                                    showLevelInfo();
                                } else {
                                    gameState = 6;
                                }
                            }
                        } else if (activeEvent == 13) {
                            stateTimer = 0;
                            gameState = 8;
                        }
                        closeEvent();
                    } else if (dialogScrolls) {
                        scrollDialog(arg1);
                    }
                }
            } else if (pendingFrames == -1 && cursorIndex != -1) { // no cursor when auto-solve has cleared the board
                if (KeyMask.isFire(arg1)) {
                    hintA = -1;
                    hintB = -1;
                    markDirty(4);
                    markDirty(8);
                    if (firstSelected == -1) {
                        if (tileFree[cursorIndex] == 1) {
                            firstSelected = cursorIndex;
                            return;
                        }
                        triggerEvent(2);
                        return;
                    }
                    if (tileFree[cursorIndex] == 1 && firstSelected != cursorIndex) {
                        if (areSameGroup(tileType[firstSelected], tileType[cursorIndex]) == 1) {
                            adjustScore(100);
                            removeTile(firstSelected);
                            removeTile(cursorIndex);
                            pendingFrames = 3;
                            pendingA = firstSelected;
                            pendingB = cursorIndex;
                            showScorePopup(firstSelected, 50);
                            showScorePopup(cursorIndex, 50);
                            if (cursorCol < boardCols / 2) {
                                selectTileRight();
                            } else {
                                selectTileLeft();
                            }
                        } else {
                            triggerEvent(2);
                        }
                    } else if (firstSelected != cursorIndex) {
                        triggerEvent(2);
                    }
                    firstSelected = -1;
                    markDirty(2);
                    return;
                }
                if ((arg1 == 55 || arg1 == 122 || arg1 == 121)
                        && (hintsEnabled == 1 || freeHelp == 1)) {
                    useHint();
                    return;
                }
                if ((arg1 == 57 || arg1 == 99)
                        && (shuffleEnabled == 1 || freeHelp == 1)) {
                    useShuffle();
                    return;
                }
                if (arg1 == 42) {
                    animFlagX = 1;
                    return;
                }
                if (arg1 == 35) {
                    animFlagY = 1;
                    return;
                }
            }
        } else if (gameState == 7) {
            if (KeyMask.isFire(arg1)) {
                stateTimer = 30;
                return;
            }
        } else if (gameState == 5 || gameState == 4 || gameState == 6 || gameState == 8) {
            if (KeyMask.isFire(arg1)) {
                stateTimer = 30;
                return;
            }
        } else if (gameState == 10) {
            if (KeyMask.isFire(arg1)) {
                if (shuffleMode == 0 && shuffleBoard() == 0) {
                    if (scoreTotal < Math.abs(-750)) {
                        triggerEvent(7);
                    } else {
                        triggerEvent(6);
                    }
                }
                gameState = 3;
                markDirty(8192);
                return;
            }
        } else if (gameState == 11) {
            if (KeyMask.isFire(arg1)) {
                if (levelIndex < 5) {
                    levelIndex++;
                    initLevel(levelIndex);
                    return;
                } else {
                    gameState = 9;
                    closeEvent();
                    triggerEvent(14);
                    return;
                }
            } else if (dialogScrolls) {
                scrollDialog(arg1);
            }
        } else if (gameState == 9) {
            if (dialogAge >= 6) {
                if (KeyMask.isFire(arg1)) {
                    closeEvent();
                    MainScreen.submitScore(true, totalScore);
                    MainScreen.stopSound();
                } else if (dialogScrolls) {
                    scrollDialog(arg1);
                }
            }
        }
    }

    public static void updateGame() {
        if (restartMusic == 1) {
            restartMusic = 0;
            MainScreen.stopSound();
            MainScreen.sound.play(gameMusic);
            loadGameMusic();
            playSoundThrottled(gameMusic, 0);
        }
        if (gameState == 2) {
            dialogFrame = 0;
            dialogAge = 0;
            gameState = 3;
            markDirty(8192);
        } else if (gameState == 3) {
            if (activeEvent == -1) {
                if (tilesLeft == 0 && pendingFrames == -1) {
                    levelScore = scoreTotal;
                    timeBonus = (int) ((1800000L - elapsedMs) / 60000L * 120L);
                    if (timeBonus < 0) {
                        timeBonus = 0;
                    }
                    levelScore += timeBonus;
                    levelScore *= levelIndex + 1;
                    triggerEvent(11);
                } else {
                    boolean b2 = false;
                    if ((KeyMask.keyFlags & 0x1) == 1) {
                        if (lastDirection != 1 || directionRepeat > 3) {
                            selectTileUp();
                        }
                        if (lastDirection != 1) {
                            directionRepeat = 0;
                        }
                        lastDirection = 1;
                        b2 = true;
                    }
                    if ((KeyMask.keyFlags & 0x2) == 2) {
                        if (lastDirection != 2 || directionRepeat > 3) {
                            selectTileDown();
                        }
                        if (lastDirection != 2) {
                            directionRepeat = 0;
                        }
                        lastDirection = 2;
                        b2 = true;
                    }
                    if ((KeyMask.keyFlags & 0x8) == 8) {
                        if (lastDirection != 8 || directionRepeat > 3) {
                            selectTileRight();
                        }
                        if (lastDirection != 8) {
                            directionRepeat = 0;
                        }
                        lastDirection = 8;
                        b2 = true;
                    }
                    if ((KeyMask.keyFlags & 0x4) == 4) {
                        if (lastDirection != 4 || directionRepeat > 3) {
                            selectTileLeft();
                        }
                        if (lastDirection != 4) {
                            directionRepeat = 0;
                        }
                        lastDirection = 4;
                        b2 = true;
                    }
                    if (!b2) {
                        lastDirection = 0;
                    } else {
                        directionRepeat++;
                    }
                    if (hintBlink != 0) {
                        hintBlink = 0;
                        markDirty(512);
                    }
                    if (shuffleBlink != 0) {
                        shuffleBlink = 0;
                        markDirty(512);
                    }
                    long currentTimeMillis;
                    long n3 = (currentTimeMillis = System.currentTimeMillis()) - lastTickMs;
                    if (n3 < 500L && n3 > 0L) {
                        elapsedMs += n3;
                        if (lastSecond != (int) (elapsedMs / 1000L)) {
                            markDirty(256);
                            lastSecond = (int) (elapsedMs / 1000L);
                        }
                    }
                    lastTickMs = currentTimeMillis;
                    if ((animFrameX == 0 || animFrameX == 3 || animFrameX == 6) && animFlagX != 1) {
                    } else {
                        animFlagX = 0;
                        markDirty(8192);
                        if (animDirX == 1) {
                            animFrameX++;
                        } else {
                            animFrameX--;
                        }
                        if (animFrameX == 0) {
                            animDirX = 1;
                        } else if (animFrameX == 6) {
                            animDirX = 0;
                        }
                    }
                    if ((animFrameY == 0 || animFrameY == 3 || animFrameY == 6) && animFlagY != 1) {
                    } else {
                        animFlagY = 0;
                        markDirty(8192);
                        if (animDirY == 1) {
                            animFrameY++;
                        } else {
                            animFrameY--;
                        }
                        if (animFrameY == 0) {
                            animDirY = 1;
                        } else if (animFrameY == 6) {
                            animDirY = 0;
                        }
                    }
                    if (stateTimer > 0) {
                        stateTimer--;
                        markDirty(128);
                        markDirty(256);
                        markDirty(512);
                        markDirty(1024);
                    }
                    animateScore();
                    pulse = (pulse + 1) % 5;
                    if (firstSelected != -1) {
                        markDirty(2);
                    }
                    markDirty(1);
                    if (hintA != -1 && hintB != -1) {
                        markDirty(4);
                        markDirty(8);
                    }
                    if (pendingFrames > 0) {
                        pendingFrames--;
                        markDirty(16);
                        markDirty(32);
                    } else if (pendingFrames != -1) {
                        markDirty(16);
                        markDirty(32);
                        byte b3 = hasMatchingPair();
                        byte b4 = hasEnoughFreeTiles();
                        if (b3 == 0) {
                            if ((b4 != 0
                                    && ((scoreTotal >= Math.abs(-750) || freeHelp != 0) && shuffleEnabled != 0))
                                    || tilesLeft == 0) {
                                if ((scoreTotal >= Math.abs(-750) || freeHelp == 1) && tilesLeft != 0) {
                                    triggerEvent(6);
                                } else {
                                    triggerEvent(3);
                                }
                            } else {
                                triggerEvent(7);
                            }
                        } else {
                            triggerEvent(3);
                        }
                        pendingFrames = -1;
                        pendingA = -1;
                        pendingB = -1;
                        if (scoreTotal >= Math.abs(-750)) {
                            triggerEvent(9);
                        } else if (scoreTotal >= Math.abs(-400)) {
                            triggerEvent(8);
                        }
                    }
                }
            } else if (activeEvent == 8) {
                hintBlink++;
                markDirty(512);
            } else if (activeEvent == 9) {
                shuffleBlink++;
                markDirty(512);
            }
            for (int i4 = 0; i4 < 2; i4++) {
                if (popups[i4][0] != -1) {
                    popups[i4][2]++;
                    if (popups[i4][2] == 10) {
                        popups[i4][0] = -1;
                    }
                    markDirty(64);
                }
            }
        } else if (gameState == 12) {
            if (stateTimer > 0) {
                stateTimer--;
            }
            if (pendingFrames > 0) {
                pendingFrames--;
            } else {
                pendingFrames = -1;
                pendingA = -1;
                pendingB = -1;
                hintA = -1;
                hintB = -1;
                firstSelected = -1;
                if (hasMatchingPair() == 1) {
                    if (Math.abs(random.nextInt() % 30) == 10 && scoreTotal > Math.abs(hintCosts)) {
                        adjustScore(-400);
                    }
                    findMatchingPair();
                    adjustScore(100);
                    removeTile(hintA);
                    removeTile(hintB);
                    pendingFrames = 3;
                    pendingA = hintA;
                    pendingB = hintB;
                    hintA = -1;
                    hintB = -1;
                    markDirty(4);
                    markDirty(8);
                } else if (hasEnoughFreeTiles() != 1) {
                    for (int i4 = 0; i4 < tileCount; i4++) {
                        if (tileSelectable[i4] == 1) {
                            cursorIndex = i4;
                            cursorCol = tileX[i4];
                            cursorRow = tileY[i4];
                            break;
                        }
                    }
                    gameState = 3;
                    if (tilesLeft != 0) {
                        triggerEvent(7);
                    }
                } else {
                    if (scoreTotal > Math.abs(shuffleCosts)) {
                        adjustScore(-750);
                    }
                    shuffleBoard();
                }
                elapsedMs += (long) Math.abs(random.nextInt() % 18000);
            }
            if (scoreTotal < 0) {
                scoreTotal = 0;
            }
            animateScore();
            return;
        } else if (gameState == 4) {
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                MainScreen.submitScore(true, levelScore);
                MainScreen.stopSound();
            } else {
                stateTimer++;
            }
        } else if (gameState == 5) {
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                MainScreen.submitScore(true, 0);
                MainScreen.stopSound();
            } else {
                stateTimer++;
            }
        } else if (gameState == 6) {
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                gameState = 11;
            } else {
                stateTimer++;
            }
        } else if (gameState == 7) {
            if (stateTimer >= 30) {
                Gfx.useFont(defaultFontId);
                gameState = 11;
            } else {
                stateTimer++;
            }
        } else if (gameState == 8) {
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                MainScreen.submitScore(true, totalScore);
                MainScreen.stopSound();
            } else {
                stateTimer++;
            }
        } else if (gameState == 10) {
            boolean b2 = false;
            boolean b3 = true;
            for (int i4 = 0; i4 < boardCols; i4++) {
                for (int i5 = 0; i5 < boardRows; i5++) {
                    for (int i6 = 0; i6 < boardLayers; i6++) {
                        if (shuffleMode == 0) {
                            if (shuffleFrames[i4][i5][i6] == 3) {
                                b2 = true;
                            }
                            if (shuffleFrames[i4][i5][i6] < 0) {
                            } else {
                                shuffleFrames[i4][i5][i6]--;
                                b3 = false;
                            }
                        } else {
                            if (shuffleFrames[i4][i5][i6] == -1) {
                                b2 = true;
                            }
                            if (shuffleFrames[i4][i5][i6] >= 3) {
                            } else {
                                shuffleFrames[i4][i5][i6]++;
                                b3 = false;
                            }
                        }
                    }
                }
                if (b2) {
                    break;
                }
            }
            if (b3) {
                if (shuffleMode == 0) {
                    shuffleMode = 1;
                    if (shuffleBoard() == 0) {
                        if (scoreTotal < Math.abs(-750)) {
                            triggerEvent(7);
                        } else {
                            triggerEvent(6);
                        }
                    }
                } else {
                    gameState = 3;
                    markDirty(8192);
                }
            }
            if (stateTimer > 0) {
                stateTimer--;
            }
            animateScore();
            return;
        } else if (gameState == 11) {
            if (levelIndex < 5) {
                levelIndex++;
                initLevel(levelIndex);
            } else {
                gameState = 9;
                closeEvent();
                triggerEvent(14);
            }
        }
    }

    public static final void loadState(DataInputStream arg0) {
        try {
            if (arg0.readUTF().equals("1.3.6")) {
                unlockedLevels = arg0.readByte();
                hintsSetting = arg0.readByte();
                shuffleSetting = arg0.readByte();
                tipsSetting = arg0.readByte();
                if (arg0.readByte() == 1) {
                    eventQueue = new int[4];
                    eventShown = new byte[15];
                    levelScores = new int[6];
                    MainScreen.hasSavedGame = 1;
                    MainScreen.selectedIndex = 1;
                    gameMode = arg0.readByte();
                    levelIndex = arg0.readByte();
                    hintsEnabled = arg0.readByte();
                    shuffleEnabled = arg0.readByte();
                    gameState = arg0.readByte();
                    freeHelp = arg0.readByte();
                    activeEvent = arg0.readByte();
                    activeQueueSlot = arg0.readByte();
                    lastQueued = arg0.readByte();
                    for (int i2 = 0; i2 < 4; i2++) {
                        eventQueue[i2] = arg0.readByte();
                    }
                    for (int i2 = 0; i2 < 15; i2++) {
                        eventShown[i2] = arg0.readByte();
                    }
                    pairPoints = arg0.readInt();
                    hintCosts = arg0.readInt();
                    shuffleCosts = arg0.readInt();
                    scoreTotal = arg0.readInt();
                    timeBonus = arg0.readInt();
                    levelScore = arg0.readInt();
                    totalScore = arg0.readInt();
                    for (int i2 = 0; i2 < 6; i2++) {
                        levelScores[i2] = arg0.readInt();
                    }
                    elapsedMs = arg0.readLong();
                    tilesLeft = arg0.readShort();
                    cursorIndex = arg0.readShort();
                    cursorCol = arg0.readByte();
                    cursorRow = arg0.readByte();
                    firstSelected = arg0.readShort();
                    hintA = arg0.readShort();
                    hintB = arg0.readShort();
                    animDirX = arg0.readByte();
                    animDirY = arg0.readByte();
                    animFrameX = arg0.readByte();
                    animFrameY = arg0.readByte();
                    shuffleMode = arg0.readByte();
                    loadLevel(levelIndex);
                    tileType = new int[tileCount];
                    for (int i2 = 0; i2 < tileCount; i2++) {
                        tileType[i2] = arg0.readInt();
                    }
                    tileFree = new byte[tileCount];
                    tileVisible = new byte[tileCount];
                    tileSelectable = new byte[tileCount];
                    popups = new int[2][4];
                    shuffleFrames = new byte[boardCols][boardRows][boardLayers];
                    MainScreen.gameMode = gameMode;
                    MainScreen.scoreMode = gameMode;
                    MainScreen.listMode = gameMode;
                    for (int i2 = 0; i2 < tileCount; i2++) {
                        if (tileType[i2] == -1) {
                            tileGrid[tileX[i2]][tileY[i2]][tileZ[i2]] = -1;
                        }
                    }
                    for (int i2 = 0; i2 < tileCount; i2++) {
                        if (tileType[i2] == -1) {
                            continue;
                        }
                        computeTileFlags(i2);
                        updateTileFree(i2);
                    }
                    for (int i2 = 0; i2 < boardCols; i2++) {
                        for (int i3 = 0; i3 < boardRows; i3++) {
                            for (int i4 = 0; i4 < boardLayers; i4++) {
                                if (shuffleMode == 0) {
                                    shuffleFrames[i2][i3][i4] = -1;
                                }
                                else {
                                    shuffleFrames[i2][i3][i4] = 3;
                                }
                            }
                        }
                    }
                    scanStart = Math.abs(random.nextInt()) % tileCount;
                    pulse = 0;
                    pendingA = -1;
                    pendingB = -1;
                    pendingFrames = -1;
                    displayedScore = scoreTotal;
                    for (int i2 = 0; i2 < 2; i2++) {
                        popups[i2][0] = -1;
                    }
                    prevCursor = cursorIndex;
                    prevFirst = firstSelected;
                    prevHintA = hintA;
                    prevHintB = hintB;
                    prevPendingA = pendingA;
                    prevPendingB = pendingB;
                    prevPopupTile = new int[2];
                    prevPopupAge = new int[2];
                    for (int i2 = 0; i2 < 2; i2++) {
                        prevPopupTile[i2] = -1;
                        prevPopupAge[i2] = -1;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static final void saveState(DataOutputStream arg0) {
        try {
            arg0.writeUTF("1.3.6");
            arg0.writeByte(unlockedLevels);
            arg0.writeByte(hintsSetting);
            arg0.writeByte(shuffleSetting);
            arg0.writeByte(tipsSetting);
            arg0.writeByte(MainScreen.hasSavedGame);
            if (MainScreen.hasSavedGame == 1) {
                arg0.writeByte(gameMode);
                arg0.writeByte(levelIndex);
                arg0.writeByte(hintsEnabled);
                arg0.writeByte(shuffleEnabled);
                arg0.writeByte(gameState);
                arg0.writeByte(freeHelp);
                arg0.writeByte(activeEvent);
                arg0.writeByte(activeQueueSlot);
                arg0.writeByte(lastQueued);
                for (int i2 = 0; i2 < 4; i2++) {
                    arg0.writeByte(eventQueue[i2]);
                }
                for (int i2 = 0; i2 < 15; i2++) {
                    arg0.writeByte(eventShown[i2]);
                }
                arg0.writeInt(pairPoints);
                arg0.writeInt(hintCosts);
                arg0.writeInt(shuffleCosts);
                arg0.writeInt(scoreTotal);
                arg0.writeInt(timeBonus);
                arg0.writeInt(levelScore);
                arg0.writeInt(totalScore);
                for (int i2 = 0; i2 < 6; i2++) {
                    arg0.writeInt(levelScores[i2]);
                }
                arg0.writeLong(elapsedMs);
                arg0.writeShort(tilesLeft);
                arg0.writeShort(cursorIndex);
                arg0.writeByte(cursorCol);
                arg0.writeByte(cursorRow);
                arg0.writeShort(firstSelected);
                arg0.writeShort(hintA);
                arg0.writeShort(hintB);
                arg0.writeByte(animDirX);
                arg0.writeByte(animDirY);
                arg0.writeByte(animFrameX);
                arg0.writeByte(animFrameY);
                arg0.writeByte(shuffleMode);
                for (int i2 = 0; i2 < tileCount; i2++) {
                    arg0.writeInt(tileType[i2]);
                }
            }
        } catch (Exception ignore) {
        }
    }

    private static void triggerEvent(int event) {
        if (event == 1 && tipsSetting == 0)
            return;
        if ((event == 2 && (tipsSetting == 0 || eventShown[event] == 1)) ||
                (event == 3 && (tipsSetting == 0 || eventShown[event] == 1)) ||
                (event == 4 && hintsEnabled == 0) ||
                (event == 5 && shuffleEnabled == 0) ||
                (event == 6 && shuffleEnabled == 0) ||
                (event == 8 && (tipsSetting == 0 || eventShown[event] == 1 || hintsEnabled == 0)) ||
                (event == 9 && (tipsSetting == 0 || eventShown[event] == 1 || shuffleEnabled == 0)) ||
                event == -1)
            return;
        eventShown[event] = 1;
        enqueueEvent(event);
    }

    private static void resetEventQueue() {
        eventQueue = new int[4];
        lastQueued = 0;
        activeEvent = -1;
        activeQueueSlot = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            eventQueue[i2] = -1;
        }
    }

    private static void enqueueEvent(int eventId) {
        for (int i2 = 0, i3 = 0; i2 < 4; i2++) {
            if (eventQueue[i3 = (i2 + lastQueued) % 4] == -1) {
                eventQueue[i3] = eventId;
                lastQueued = i3;
                return;
            }
        }
    }

    private static void closeEvent() {
        eventQueue[activeQueueSlot] = -1;
        activeEvent = -1;
        markDirty(8192);
    }

    private static void showNextEvent() {
        if (activeEvent == -1) {
            for (int i2 = 0, i3 = 0; i2 < 4; i2++) {
                if (eventQueue[i3 = (i2 + activeQueueSlot) % 4] != -1) {
                    activeEvent = eventQueue[i3];
                    activeQueueSlot = i3;
                    showEventDialog(activeEvent);
                    return;
                }
            }
        }
    }

    private static void showEventDialog(int arg0) {
        dialogFrame = 0;
        dialogAge = 0;
        textBox.clear();
        if (arg0 == 1) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 2) {
            textBox.append(TextBank.text("gcm"));
        }
        else if (arg0 == 3) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 4) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 5) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 6) {
            textBox.append(TextBank.text("gps"));
        }
        else if (arg0 == 7) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 8) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 9) {
            textBox.append(TextBank.text(""));
        }
        else if (arg0 == 11) {
            textBox.append(TextBank.text("") + " " + pairPoints);
            if (hintsEnabled == 1) {
                textBox.append(TextBank.text("") + " " + hintCosts);
            }
            if (shuffleEnabled == 1) {
                textBox.append(TextBank.text("") + " " + shuffleCosts);
            }
            textBox.append(TextBank.text("") + " " + timeBonus);
            textBox.append(TextBank.text("") + " " + (levelIndex + 1) + "");
            textBox.append("\n");
            textBox.append(TextBank.text("") + " " + levelScore);
        }
        else if (arg0 == 13) {
            for (int i3 = 0; i3 < levelIndex; i3++) {
                String s4 = "";
                switch (i3) {
                    case 0: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 1: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 2: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 3: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 4: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 5: {
                        s4 = TextBank.text("");
                        break;
                    }
                }
                textBox.append(s4 + ": " + levelScores[i3]);
            }
            if (levelIndex != 0) {
                textBox.append("\n");
            }
            textBox.append(TextBank.text("") + " " + totalScore);
        }
        else if (arg0 == 14) {
            for (int i3 = 0; i3 <= levelIndex; i3++) {
                String s4 = "";
                switch (i3) {
                    case 0: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 1: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 2: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 3: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 4: {
                        s4 = TextBank.text("");
                        break;
                    }
                    case 5: {
                        s4 = TextBank.text("");
                        break;
                    }
                }
                textBox.append(s4 + ": " + levelScores[i3]);
            }
            if (levelIndex != 0) {
                textBox.append("\n");
            }
            textBox.append(TextBank.text("") + " " + totalScore);
        }
        Gfx.useFont(dialogFontId);
        int n3 = dialogWidths[3] * 6;
        int n4 = dialogHeights[3] * 6;
        int n5 = (screenWidth - n3 >> 1);
        int n6 = (screenHeight - n4 >> 1);
        textBox.setBounds(n5 + 5, n6 + 3, n5 + n3 - 10, n6 + n4 - 6, 8);
        if (textBox.contentHeight <= textBox.viewHeight) {
            dialogScrolls = false;
        }
        else {
            dialogScrolls = true;
        }
        textBox.layout();
        markDirty(4096);
    }

    private static void showLevelInfo() {
        textBox.clear();
        String s2 = "";
        if (levelIndex != 5) {
            String s3 = "";
            switch (levelIndex + 1) {
                case 0: {
                    s3 = TextBank.text("");
                    break;
                }
                case 1: {
                    s3 = TextBank.text("");
                    break;
                }
                case 2: {
                    s3 = TextBank.text("");
                    break;
                }
                case 3: {
                    s3 = TextBank.text("");
                    break;
                }
                case 4: {
                    s3 = TextBank.text("");
                    break;
                }
                case 5: {
                    s3 = TextBank.text("");
                    break;
                }
            }
            s2 = s3 + " " + TextBank.text("");
        }
        else {
            s2 = TextBank.text("");
        }
        textBox.append(s2);
        Gfx.useFont(defaultFontId);
        Gfx.prepareTextBox(textBox, screenWidth, screenHeight);
        textBox.setBounds(5, 3, screenWidth - 10, screenHeight - 6, 8);
        dialogScrolls = false;
    }

    private static void drawDialog(Graphics arg0) {
        if (dialogFrame == 0) {
            return;
        }
        Gfx.useFont(dialogFontId);
        int n2 = dialogWidths[dialogFrame];
        int n3 = dialogHeights[dialogFrame];
        int n4 = n2 * 6;
        int n5 = n3 * 6;
        int n6 = (screenWidth - n4 >> 1);
        int n7 = (screenHeight - n5 >> 1);
        Gfx.setColor(arg0, 16777215);
        Gfx.fillRect(arg0, n6 + 6, n7 + 6, n4 - 12, n5 - 12);
        for (int i8 = 1; i8 < n2 - 1; i8++) {
            dialogSprite.setFrame(4);
            dialogSprite.setPosition(n6 + i8 * 6, n7);
            dialogSprite.paint(arg0);
            dialogSprite.setFrame(5);
            dialogSprite.setPosition(n6 + i8 * 6, n7 + (n3 - 1) * 6);
            dialogSprite.paint(arg0);
        }
        for (int i8 = 1; i8 < n3 - 1; i8++) {
            dialogSprite.setFrame(6);
            dialogSprite.setPosition(n6, n7 + i8 * 6);
            dialogSprite.paint(arg0);
            dialogSprite.setFrame(7);
            dialogSprite.setPosition(n6 + (n2 - 1) * 6, n7 + i8 * 6);
            dialogSprite.paint(arg0);
        }
        dialogSprite.setFrame(0);
        dialogSprite.setPosition(n6, n7);
        dialogSprite.paint(arg0);
        dialogSprite.setFrame(1);
        dialogSprite.setPosition(n6 + (n2 - 1) * 6, n7);
        dialogSprite.paint(arg0);
        dialogSprite.setFrame(2);
        dialogSprite.setPosition(n6, n7 + (n3 - 1) * 6);
        dialogSprite.paint(arg0);
        dialogSprite.setFrame(3);
        dialogSprite.setPosition(n6 + (n2 - 1) * 6, n7 + (n3 - 1) * 6);
        dialogSprite.paint(arg0);
        if (dialogFrame == 3) {
            Gfx.setColor(arg0, 0);
            textBox.paint(arg0, true, dialogScrolls);
        }
    }

    private static void drawOverlay(Graphics arg0) {
        drawDialogIfAny(arg0);
    }

    private static void drawDialogIfAny(Graphics arg0) {
        if (activeEvent != -1) {
            Gfx.useFont(dialogFontId);
            drawDialog(arg0);
        }
    }

    private static void drawBackground(Graphics arg0) {
        Gfx.drawImage(arg0, backgroundImage, 0, 0, 20);
    }

    private static void drawTiles(Graphics arg0) {
        for (int i2 = 0; i2 < boardLayers; i2++) {
            for (int i3 = layerFirstTile[i2]; i3 <= layerLastTile[i2]; i3++) {
                if (tileType[i3] == -1) {
                    continue;
                }
                byte b4 = tileZ[i3];
                int n2 = tileX[i3] * 11 + boardOffsetX - 1 + (b4 + 1) * offsetXTable[animFrameX];
                int n3 = tileY[i3] * 14 + boardOffsetY - 1 + (b4 + 1) * offsetYTable[animFrameY];
                Gfx.drawImage(arg0, cellImage, n2, n3, 20);
            }
            for (int i3 = layerFirstTile[i2]; i3 <= layerLastTile[i2]; i3++) {
                if (tileType[i3] == -1 || tileVisible[i3] != 1) {
                    continue;
                }
                byte b4 = tileZ[i3];
                int n2 = tileX[i3] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[i3] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                tileSprite.setFrame(tileType[i3]);
                tileSprite.setPosition(n2, n3);
                tileSprite.paint(arg0);
            }
            byte b4;
            if (pendingA != -1 && (b4 = tileZ[pendingA]) == i2) {
                int n2 = tileX[pendingA] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[pendingA] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                fadeSprite.setFrame(pendingFrames);
                fadeSprite.setPosition(n2, n3);
                fadeSprite.paint(arg0);
            }
            if (pendingB != -1 && (b4 = tileZ[pendingB]) == i2) {
                int n2 = tileX[pendingB] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[pendingB] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                fadeSprite.setFrame(pendingFrames);
                fadeSprite.setPosition(n2, n3);
                fadeSprite.paint(arg0);
            }
            if (hintA != -1 && (b4 = tileZ[hintA]) == i2) {
                int n2 = tileX[hintA] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[hintA] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse + 10);
                markSprite.setPosition(n2, n3);
                markSprite.paint(arg0);
            }
            if (hintB != -1 && (b4 = tileZ[hintB]) == i2) {
                int n2 = tileX[hintB] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[hintB] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse + 10);
                markSprite.setPosition(n2, n3);
                markSprite.paint(arg0);
            }
            if (firstSelected != -1 && (b4 = tileZ[firstSelected]) == i2) {
                int n2 = tileX[firstSelected] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[firstSelected] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse + 5);
                markSprite.setPosition(n2, n3);
                markSprite.paint(arg0);
            }
            if (cursorIndex != -1 && tilesLeft != 0 && (b4 = tileZ[cursorIndex]) == i2) {
                int n2 = tileX[cursorIndex] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[cursorIndex] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse);
                markSprite.setPosition(n2, n3);
                markSprite.paint(arg0);
            }
        }
    }

    private static void drawTilesShuffling(Graphics arg0) {
        for (int i2 = 0; i2 < boardLayers; i2++) {
            for (int i3 = layerFirstTile[i2]; i3 <= layerLastTile[i2]; i3++) {
                if (tileType[i3] == -1 || shuffleFrames[tileX[i3]][tileY[i3]][tileZ[i3]] != 3) {
                    continue;
                }
                byte b4 = tileZ[i3];
                int n2 = tileX[i3] * 11 + boardOffsetX - 1 + (b4 + 1) * offsetXTable[animFrameX];
                int n3 = tileY[i3] * 14 + boardOffsetY - 1 + (b4 + 1) * offsetYTable[animFrameY];
                Gfx.drawImage(arg0, cellImage, n2, n3, 20);
            }
            for (int i3 = layerFirstTile[i2]; i3 <= layerLastTile[i2]; i3++) {
                if (tileType[i3] == -1 || tileVisible[i3] != 1) {
                    continue;
                }
                byte b4 = tileZ[i3];
                int n2 = tileX[i3] * 11 + boardOffsetX + (b4 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[i3] * 14 + boardOffsetY + (b4 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                if (shuffleFrames[tileX[i3]][tileY[i3]][tileZ[i3]] == 3) {
                    tileSprite.setFrame(tileType[i3]);
                    tileSprite.setPosition(n2, n3);
                    tileSprite.paint(arg0);
                }
                else {
                    if (shuffleFrames[tileX[i3]][tileY[i3]][tileZ[i3]] == -1) {
                        continue;
                    }
                    fadeSprite.setFrame(shuffleFrames[tileX[i3]][tileY[i3]][tileZ[i3]]);
                    fadeSprite.setPosition(n2, n3);
                    fadeSprite.paint(arg0);
                }
            }
        }
    }

    private static void drawTilesClipped(Graphics arg0, int arg1, int arg2, int arg3, int arg4) {
        for (int i5 = 0; i5 < boardLayers; i5++) {
            for (int i6 = layerFirstTile[i5]; i6 <= layerLastTile[i5]; i6++) {
                if (tileType[i6] == -1) {
                    continue;
                }
                byte b7 = tileZ[i6];
                int n2 = tileX[i6] * 11 + boardOffsetX - 1 + (b7 + 1) * offsetXTable[animFrameX];
                int n3 = tileY[i6] * 14 + boardOffsetY - 1 + (b7 + 1) * offsetYTable[animFrameY];
                int n4 = n2 + 24;
                int n5 = n3 + 30;
                if (n4 <= arg1 || n2 >= arg3 || n5 <= arg2 || n3 >= arg4) {
                    continue;
                }
                Gfx.drawImage(arg0, cellImage, n2, n3, 20);
            }
            for (int i6 = layerFirstTile[i5]; i6 <= layerLastTile[i5]; i6++) {
                if (tileType[i6] == -1 || tileVisible[i6] != 1) {
                    continue;
                }
                byte b7 = tileZ[i6];
                int n2 = tileX[i6] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[i6] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                int n4 = n2 + 22;
                int n5 = n3 + 28;
                if (n4 <= arg1 || n2 >= arg3 || n5 <= arg2 || n3 >= arg4) {
                    continue;
                }
                tileSprite.setFrame(tileType[i6]);
                tileSprite.setPosition(n2, n3);
                tileSprite.paint(arg0);
            }
            byte b7;
            if (pendingA != -1 && (b7 = tileZ[pendingA]) == i5) {
                int n2 = tileX[pendingA] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[pendingA] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                int n4 = n2 + 22;
                int n5 = n3 + 28;
                if (n4 > arg1 && n2 < arg3 && n5 > arg2 && n3 < arg4) {
                    fadeSprite.setFrame(pendingFrames);
                    fadeSprite.setPosition(n2, n3);
                    fadeSprite.paint(arg0);
                }
            }
            if (pendingB != -1 && (b7 = tileZ[pendingB]) == i5) {
                int n2 = tileX[pendingB] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int n3 = tileY[pendingB] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                int n4 = n2 + 22;
                int n5 = n3 + 28;
                if (n4 > arg1 && n2 < arg3 && n5 > arg2 && n3 < arg4) {
                    fadeSprite.setFrame(pendingFrames);
                    fadeSprite.setPosition(n2, n3);
                    fadeSprite.paint(arg0);
                }
            }
            if (hintA != -1 && (b7 = tileZ[hintA]) == i5) {
                int n2 = tileX[hintA] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[hintA] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int n4 = n2 + 31;
                int n5 = n3 + 38;
                if (n4 > arg1 && n2 < arg3 && n5 > arg2 && n3 < arg4) {
                    markSprite.setFrame(pulse + 10);
                    markSprite.setPosition(n2, n3);
                    markSprite.paint(arg0);
                }
            }
            if (hintB != -1 && (b7 = tileZ[hintB]) == i5) {
                int n2 = tileX[hintB] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[hintB] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int n4 = n2 + 31;
                int n5 = n3 + 38;
                if (n4 > arg1 && n2 < arg3 && n5 > arg2 && n3 < arg4) {
                    markSprite.setFrame(pulse + 10);
                    markSprite.setPosition(n2, n3);
                    markSprite.paint(arg0);
                }
            }
            if (firstSelected != -1 && (b7 = tileZ[firstSelected]) == i5) {
                int n2 = tileX[firstSelected] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[firstSelected] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int n4 = n2 + 31;
                int n5 = n3 + 38;
                if (n4 > arg1 && n2 < arg3 && n5 > arg2 && n3 < arg4) {
                    markSprite.setFrame(pulse + 5);
                    markSprite.setPosition(n2, n3);
                    markSprite.paint(arg0);
                }
            }
            if (cursorIndex != -1 && tilesLeft != 0 && (b7 = tileZ[cursorIndex]) == i5) {
                int n2 = tileX[cursorIndex] * 11 + boardOffsetX + (b7 + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int n3 = tileY[cursorIndex] * 14 + boardOffsetY + (b7 + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int n4 = n2 + 31;
                int n5 = n3 + 38;
                if (n4 > arg1 && n2 < arg3 && n5 > arg2 && n3 < arg4) {
                    markSprite.setFrame(pulse);
                    markSprite.setPosition(n2, n3);
                    markSprite.paint(arg0);
                }
            }
        }
    }

    private static String formatTime(long arg0) {
        String s2 = "";
        int i3 = (int) (arg0 / 1000L % 60L);
        int i4;
        if ((i4 = (int) (arg0 / 60000L)) < 10) {
            s2 += '0';
        }
        s2 += i4 + ":";
        if (i3 < 10) {
            s2 += '0';
        }
        return s2 += i3;
    }

    private static void drawHud(Graphics arg0) {
        drawTilesHud(arg0);
        drawTimeHud(arg0);
        drawHelpHud(arg0);
        drawScoreHud(arg0);
    }

    private static void drawTilesHud(Graphics arg0) {
        Gfx.useFont(defaultFontId);
        iconSprite.setFrame(0);
        iconSprite.setPosition(2, 1 - stateTimer);
        iconSprite.paint(arg0);
        Gfx.drawString(arg0, "" + tilesLeft, 32, 1 - stateTimer + 0, 20);
    }

    private static void drawTimeHud(Graphics arg0) {
        Gfx.useFont(defaultFontId);
        iconSprite.setFrame(4);
        iconSprite.setPosition(screenWidth - 110, 1 - stateTimer);
        iconSprite.paint(arg0);
        Gfx.drawString(arg0, formatTime(elapsedMs), screenWidth - 110 + 28 + 2, 1 - stateTimer + 0, 20);
    }

    private static void drawHelpHud(Graphics arg0) {
        Gfx.useFont(defaultFontId);
        int i3 = 0;
        if (hintsEnabled == 1 || freeHelp == 1) {
            if ((scoreTotal >= Math.abs(-400) && hintBlink % 10 <= 5) || freeHelp == 1) {
                i3 = 1;
            }
            else {
                i3 = 5;
            }
            iconSprite.setFrame(i3);
            iconSprite.setPosition(0, screenHeight - 27 + stateTimer);
            iconSprite.paint(arg0);
        }
        if (shuffleEnabled == 1 || freeHelp == 1) {
            if ((scoreTotal >= Math.abs(-750) && shuffleBlink % 10 <= 5) || freeHelp == 1) {
                i3 = 3;
            }
            else {
                i3 = 6;
            }
            iconSprite.setFrame(i3);
            iconSprite.setPosition(28, screenHeight - 27 + stateTimer);
            iconSprite.paint(arg0);
        }
    }

    private static void drawScoreHud(Graphics arg0) {
        Gfx.useFont(defaultFontId);
        iconSprite.setFrame(2);
        iconSprite.setPosition(screenWidth - 103, screenHeight - 27 + stateTimer);
        iconSprite.paint(arg0);
        Gfx.drawString(arg0, "" + displayedScore, screenWidth - 103 + 28 + 2, screenHeight - 27 + stateTimer + 0, 20);
    }

    private static void drawPopups(Graphics arg1) {
        for (int i2 = 0; i2 < 2; i2++) {
            drawPopup(arg1, i2);
        }
    }

    private static void drawPopup(Graphics arg1, int arg2) {
        Gfx.useFont(defaultFontId);
        int i5;
        if ((i5 = popups[arg2][0]) == -1) {
            return;
        }
        int n2 = tileX[i5] * 11 + boardOffsetX + (tileZ[i5] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
        int n3 = tileY[i5] * 14 + boardOffsetY + (tileZ[i5] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
        if (popups[arg2][1] >= 0) {
            Gfx.drawString(arg1, "+" + popups[arg2][1], n2 + popups[arg2][3] * popups[arg2][2], n3 - popups[arg2][2] * 3, 20);
        }
        else {
            Gfx.drawString(arg1, "" + popups[arg2][1], n2 + popups[arg2][3] * popups[arg2][2], n3 + popups[arg2][2] * 3, 20);
        }
    }

    // Marks screen regions for the next partial repaint
    private static void markDirty(int arg0) {
        dirtyFlags |= arg0;
    }

    public static void paintFrame(Graphics arg0) {
        drawBackdrop(arg0);
        drawBanner(arg0);
    }

    public static boolean paint(Graphics arg0, boolean arg1) {
        if (gameState == 9 || gameState == 12 || gameState == 4 || gameState == 5 || gameState == 6 || gameState == 8 || gameState == 7 || gameState == 11 || gameState == 3) {
            showNextEvent();
            advanceDialog();
        }
        if (gameState == 2) {
            drawBackground(arg0);
        } else if (gameState == 10) {
            drawBackground(arg0);
            drawTilesShuffling(arg0);
            drawHud(arg0);
        } else if (gameState == 12 || gameState == 4 || gameState == 5 || gameState == 6 || gameState == 8) {
            drawBackground(arg0);
            drawTiles(arg0);
            drawPopups(arg0);
            drawOverlay(arg0);
            drawHud(arg0);
        } else if (gameState == 7) {
            drawBackground(arg0);
            drawTiles(arg0);
            drawPopups(arg0);
            drawHud(arg0);
            if (blinkFrame != 3) {
                Gfx.useFont(defaultFontId);
                textBox.paint(arg0, true, false);
            }
            blinkFrame = (blinkFrame + 1) % 5;
        } else if (gameState == 9) {
            drawBackground(arg0);
            drawOverlay(arg0);
            Gfx.useFont(defaultFontId);
        } else if (gameState == 3) {
            if (arg1 || (dirtyFlags & 0x2000) == 8192) {
                drawBackground(arg0);
                drawTiles(arg0);
                drawPopups(arg0);
                drawOverlay(arg0);
                drawHud(arg0);
            } else {
                if ((dirtyFlags & 0x1) == 1) {
                    if (prevCursor != cursorIndex && prevCursor != -1) {
                        int n3 = tileX[prevCursor] * 11 + boardOffsetX + (tileZ[prevCursor] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[prevCursor] * 14 + boardOffsetY + (tileZ[prevCursor] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                    if (cursorIndex != -1) {
                        int n3 = tileX[cursorIndex] * 11 + boardOffsetX + (tileZ[cursorIndex] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[cursorIndex] * 14 + boardOffsetY + (tileZ[cursorIndex] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                }
                if ((dirtyFlags & 0x2) == 2) {
                    if (prevFirst != firstSelected && prevFirst != -1) {
                        int n3 = tileX[prevFirst] * 11 + boardOffsetX + (tileZ[prevFirst] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[prevFirst] * 14 + boardOffsetY + (tileZ[prevFirst] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                    if (firstSelected != -1) {
                        int n3 = tileX[firstSelected] * 11 + boardOffsetX + (tileZ[firstSelected] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[firstSelected] * 14 + boardOffsetY + (tileZ[firstSelected] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                }
                if ((dirtyFlags & 0x4) == 4) {
                    if (prevHintA != hintA && prevHintA != -1) {
                        int n3 = tileX[prevHintA] * 11 + boardOffsetX + (tileZ[prevHintA] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[prevHintA] * 14 + boardOffsetY + (tileZ[prevHintA] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                    if (hintA != -1) {
                        int n3 = tileX[hintA] * 11 + boardOffsetX + (tileZ[hintA] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[hintA] * 14 + boardOffsetY + (tileZ[hintA] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                }
                if ((dirtyFlags & 0x8) == 8) {
                    if (prevHintB != hintB && prevHintB != -1) {
                        int n3 = tileX[prevHintB] * 11 + boardOffsetX + (tileZ[prevHintB] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[prevHintB] * 14 + boardOffsetY + (tileZ[prevHintB] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                    if (hintB != -1) {
                        int n3 = tileX[hintB] * 11 + boardOffsetX + (tileZ[hintB] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int n4 = tileY[hintB] * 14 + boardOffsetY + (tileZ[hintB] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int n5 = n3 + 31;
                        int n6 = n4 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                }
                if ((dirtyFlags & 0x10) == 16) {
                    if (prevPendingA != pendingA && prevPendingA != -1) {
                        int n3 = tileX[prevPendingA] * 11 + boardOffsetX + (tileZ[prevPendingA] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int n5 = tileX[prevPendingA] * 11 + boardOffsetX + (tileZ[prevPendingA] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int n4 = tileY[prevPendingA] * 14 + boardOffsetY + (tileZ[prevPendingA] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int n6 = tileY[prevPendingA] * 14 + boardOffsetY + (tileZ[prevPendingA] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                    if (pendingA != -1) {
                        int n3 = tileX[pendingA] * 11 + boardOffsetX + (tileZ[pendingA] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int n5 = tileX[pendingA] * 11 + boardOffsetX + (tileZ[pendingA] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int n4 = tileY[pendingA] * 14 + boardOffsetY + (tileZ[pendingA] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int n6 = tileY[pendingA] * 14 + boardOffsetY + (tileZ[pendingA] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                }
                if ((dirtyFlags & 0x20) == 32) {
                    if (prevPendingB != pendingB && prevPendingB != -1) {
                        int n3 = tileX[prevPendingB] * 11 + boardOffsetX + (tileZ[prevPendingB] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int n5 = tileX[prevPendingB] * 11 + boardOffsetX + (tileZ[prevPendingB] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int n4 = tileY[prevPendingB] * 14 + boardOffsetY + (tileZ[prevPendingB] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int n6 = tileY[prevPendingB] * 14 + boardOffsetY + (tileZ[prevPendingB] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                    if (pendingB != -1) {
                        int n3 = tileX[pendingB] * 11 + boardOffsetX + (tileZ[pendingB] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int n5 = tileX[pendingB] * 11 + boardOffsetX + (tileZ[pendingB] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int n4 = tileY[pendingB] * 14 + boardOffsetY + (tileZ[pendingB] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int n6 = tileY[pendingB] * 14 + boardOffsetY + (tileZ[pendingB] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        arg0.setClip(n3, n4, n5 - n3, n6 - n4);
                        drawBackground(arg0);
                        drawTilesClipped(arg0, n3, n4, n5, n6);
                        drawHud(arg0);
                    }
                }
                if ((dirtyFlags & 0x40) == 64) {
                    Gfx.useFont(defaultFontId);
                    int n7 = Gfx.fontHeight(Gfx.getFont(arg0));
                    for (int i12 = 0; i12 < 2; i12++) {
                        if (prevPopupAge[i12] != popups[i12][2] && prevPopupTile[i12] != -1) {
                            int n3 = tileX[prevPopupTile[i12]] * 11 + boardOffsetX + (tileZ[prevPopupTile[i12]] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] + popups[i12][3] * prevPopupAge[i12] - 3;
                            int n4;
                            int n5;
                            if (popups[i12][1] >= 0) {
                                n4 = n3 + Gfx.stringWidth(Gfx.getFont(arg0), "+" + popups[i12][1]) + Math.abs(-3);
                                n5 = tileY[prevPopupTile[i12]] * 14 + boardOffsetY + (tileZ[prevPopupTile[i12]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - prevPopupAge[i12] * 3;
                            }
                            else {
                                n4 = n3 + Gfx.stringWidth(Gfx.getFont(arg0), "" + popups[i12][1]) + Math.abs(-3);
                                n5 = tileY[prevPopupTile[i12]] * 14 + boardOffsetY + (tileZ[prevPopupTile[i12]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] + prevPopupAge[i12] * 3;
                            }
                            int n6 = n5 + n7;
                            arg0.setClip(n3, n5, n4 - n3, n6 - n5);
                            drawBackground(arg0);
                            drawTilesClipped(arg0, n3, n5, n4, n6);
                            drawPopups(arg0);
                            drawOverlay(arg0);
                            drawHud(arg0);
                        }
                        if (popups[i12][0] != -1) {
                            int n3 = tileX[popups[i12][0]] * 11 + boardOffsetX + (tileZ[popups[i12][0]] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] + popups[i12][3] * popups[i12][2] - 3;
                            int n4;
                            int n5;
                            if (popups[i12][1] >= 0) {
                                n4 = n3 + Gfx.stringWidth(Gfx.getFont(arg0), "+" + popups[i12][1]) + Math.abs(-3);
                                n5 = tileY[popups[i12][0]] * 14 + boardOffsetY + (tileZ[popups[i12][0]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - popups[i12][2] * 3;
                            }
                            else {
                                n4 = n3 + Gfx.stringWidth(Gfx.getFont(arg0), "" + popups[i12][1]) + Math.abs(-3);
                                n5 = tileY[popups[i12][0]] * 14 + boardOffsetY + (tileZ[popups[i12][0]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] + popups[i12][2] * 3;
                            }
                            arg0.setClip(n3, n5, n4 - n3, n5 + n7 - n5);
                            drawPopups(arg0);
                            drawOverlay(arg0);
                            drawHud(arg0);
                        }
                    }
                }
                if ((dirtyFlags & 0x1000) == 4096) {
                    arg0.setClip(0, 0, screenWidth, screenHeight);
                    drawDialogIfAny(arg0);
                }
                if ((dirtyFlags & 0x80) == 128) {
                    int n6 = screenWidth >> 1;
                    int n4 = 1 + (Gfx.fontHeight(Gfx.getFont(arg0)) + 0 > 25 ? Gfx.fontHeight(Gfx.getFont(arg0)) + 0 : 25);
                    arg0.setClip(0, 0, n6 - 0, n4 - 0);
                    drawBackground(arg0);
                    drawTilesClipped(arg0, 0, 0, n6, n4);
                    drawTilesHud(arg0);
                }
                if ((dirtyFlags & 0x100) == 256) {
                    int n6 = screenWidth - 110;
                    int n5 = screenWidth;
                    int n4 = 1 + (Gfx.fontHeight(Gfx.getFont(arg0)) + 0 > 25 ? Gfx.fontHeight(Gfx.getFont(arg0)) + 0 : 25);
                    arg0.setClip(n6, 0, n5 - n6, n4 - 0);
                    drawBackground(arg0);
                    drawTilesClipped(arg0, n6, 0, n5, n4);
                    drawTimeHud(arg0);
                }
                if ((dirtyFlags & 0x200) == 512) {
                    int n6 = screenHeight - 27;
                    int n5 = screenHeight;
                    arg0.setClip(0, n6, 56, n5 - n6);
                    drawBackground(arg0);
                    drawTilesClipped(arg0, 0, n6, 56, n5);
                    drawHelpHud(arg0);
                }
                if ((dirtyFlags & 0x400) == 1024) {
                    int n6 = screenWidth - 103;
                    int n5 = screenWidth;
                    int n4 = screenHeight - 27 + 0;
                    int n7 = screenHeight;
                    arg0.setClip(n6, n4, n5 - n6, n7 - n4);
                    drawBackground(arg0);
                    drawTilesClipped(arg0, n6, n4, n5, n7);
                    drawScoreHud(arg0);
                }
            }
            prevCursor = cursorIndex;
            prevFirst = firstSelected;
            prevHintA = hintA;
            prevHintB = hintB;
            prevPendingA = pendingA;
            prevPendingB = pendingB;
            for (int i12 = 0; i12 < 2; i12++) {
                prevPopupTile[i12] = popups[i12][0];
                prevPopupAge[i12] = popups[i12][2];
            }
            dirtyFlags = 0;
        }
        return true;
    }

    public static void paintClip(Graphics arg0, int arg1, int arg2, int arg3, int arg4) {
        if (gameState != 3) {
            return;
        }
        arg0.setClip(arg1, arg2, arg3, arg4);
        drawBackground(arg0);
        drawTilesClipped(arg0, arg1, arg2, arg1 + arg3, arg2 + arg4);
        drawPopups(arg0);
        drawOverlay(arg0);
        drawScoreHud(arg0);
    }

    private static void setMenu(byte[] arg0, int arg1) {
        MainScreen.menuItems = arg0;
        menuItemCount = 0;
        for (int i2 = 0; i2 < MainScreen.menuItems.length; i2++) {
            if (MainScreen.menuItems[i2] >= 0 && !(MainScreen.menuItems[i2] == 4 && MainScreen.hasSavedGame == 0)
                    && !(MainScreen.menuItems[i2] == 12 && TextBank.languageCount() <= 1)) {
                menuItemCount++;
            }
        }
        MainScreen.selectedIndex = 1;
        if (arg1 != -1) {
            for (int i2 = 0; i2 < arg0.length; i2++) {
                if (arg0[i2] == arg1) {
                    MainScreen.selectedIndex = i2;
                    break;
                }
            }
        }
    }

    public static int chooseMenuItem(int arg0) {
        if (arg0 == 51) {
            setMenu(new byte[] { -1, 52, 60, 61 }, 52);
            return 51;
        }
        if (arg0 == 52) {
            setMenu(new byte[] { -1, 53, 54, 55, 56, 57, 58, 59 }, 53);
            return 52;
        }
        if (arg0 == 59) {
            setMenu(new byte[] { -1, 52, 60, 61 }, 52);
            return 51;
        }
        if (arg0 == 60) {
            gameMode = 1;
            MainScreen.gameMode = gameMode;
            MainScreen.scoreMode = gameMode;
            MainScreen.listMode = gameMode;
            levelScores = new int[6];
            totalScore = 0;
            levelIndex = 0;
            hintsEnabled = hintsSetting;
            shuffleEnabled = shuffleSetting;
            return 2;
        }
        if (arg0 == 61) {
            setMenu(new byte[] { -1, 4, 51, 62, 80, 17 }, 51);
            return 1;
        }
        if (arg0 == 62) {
            setMenu(new byte[] { -1, 10, 63, 64, 65, 12, 66 }, -1);
            return 62;
        }
        if (arg0 == 66) {
            setMenu(new byte[] { -1, 4, 51, 62, 80, 17 }, 62);
            return 1;
        }
        if (arg0 == 80) {
            setMenu(new byte[] { -1, 81, 82, 83, 84, 85 }, 81);
            return 80;
        }
        if (arg0 == 81) {
            aboutPage = 81;
            aboutPending = 1;
            return 3;
        }
        if (arg0 == 82) {
            aboutPage = 82;
            aboutPending = 1;
            return 3;
        }
        if (arg0 == 83) {
            aboutPage = 83;
            aboutPending = 1;
            return 3;
        }
        if (arg0 == 84) {
            aboutPage = 84;
            aboutPending = 1;
            return 3;
        }
        if (arg0 == 85) {
            setMenu(new byte[] { -1, 4, 51, 62, 80, 17 }, 80);
            return 1;
        }
        if (arg0 == 17) {
            releaseImages();
            Gfx.useFont(defaultFontId);
            Gfx.releaseFont();
            return 5;
        }
        return arg0;
    }

    public static int handleMenuInput(int arg0, int arg1) {
        if (MainScreen.menuItems[MainScreen.selectedIndex] == 10 && (KeyMask.isFire(arg0) || KeyMask.isSoftLeft(arg0))) {
            if (MainScreen.soundOff == 1) {
                MainScreen.soundOff = 0;
                MainScreen.sound.setMuted(false);
                MainScreen.soundPending = 1;
            }
            else {
                MainScreen.soundOff = 1;
                MainScreen.sound.setMuted(true);
                MainScreen.stopSound();
            }
            if (MainScreen.soundPending == 1 && MainScreen.soundOff == 0) {
                MainScreen.playSound(MainScreen.menuMusic, 0);
                MainScreen.menuDirty = true;
                return 62;
            }
        }
        else if (MainScreen.menuItems[MainScreen.selectedIndex] == 63 && (KeyMask.isFire(arg0) || KeyMask.isSoftLeft(arg0))) {
            if (hintsSetting == 0) {
                hintsSetting = 1;
            }
            else {
                hintsSetting = 0;
            }
            return 62;
        }
        else if (MainScreen.menuItems[MainScreen.selectedIndex] == 64 && (KeyMask.isFire(arg0) || KeyMask.isSoftLeft(arg0))) {
            if (shuffleSetting == 0) {
                shuffleSetting = 1;
            }
            else {
                shuffleSetting = 0;
            }
            return 62;
        }
        else if (MainScreen.menuItems[MainScreen.selectedIndex] == 65 && (KeyMask.isFire(arg0) || KeyMask.isSoftLeft(arg0))) {
            if (tipsSetting == 0) {
                tipsSetting = 1;
            }
            else {
                tipsSetting = 0;
            }
            return 62;
        }
        else if (arg1 == 52 && MainScreen.menuItems[MainScreen.selectedIndex] != 59 && (KeyMask.isFire(arg0) || KeyMask.isSoftLeft(arg0))) {
            if (MainScreen.selectedIndex - 1 <= unlockedLevels) {
                gameMode = 0;
                MainScreen.gameMode = gameMode;
                MainScreen.scoreMode = gameMode;
                MainScreen.listMode = gameMode;
                levelIndex = MainScreen.selectedIndex - 1;
                hintsEnabled = hintsSetting;
                shuffleEnabled = shuffleSetting;
                return 2;
            }
            return 52;
        }
        else if (arg1 == 52 && KeyMask.isSoftRight(arg0)) {
            return chooseMenuItem(59);
        }
        else if (arg1 == 51 && KeyMask.isSoftRight(arg0)) {
            return chooseMenuItem(61);
        }
        else if ((arg1 == 62 ||
                arg1 == 63 ||
                arg1 == 64 ||
                arg1 == 65
                || arg1 == 10) && KeyMask.isSoftRight(arg0)) {
            return chooseMenuItem(66);
        }
        else if (arg1 == 80 && KeyMask.isSoftRight(arg0)) {
            return chooseMenuItem(85);
        }
        else {
            MainScreen.navigateMenu(arg0, MainScreen.menuItems, (byte) 0);
        }
        return -1;
    }

    public static boolean paintMenu(Graphics graphics) {
        drawMenu(graphics);
        return false;
    }

    public static String menuLabel(int arg0) {
        if (arg0 == 51) {
            return TextBank.text("");
        }
        if (arg0 == 52) {
            return TextBank.text("");
        }
        if (arg0 == 53) {
            if (unlockedLevels >= 0) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (arg0 == 54) {
            if (unlockedLevels >= 1) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (arg0 == 55) {
            if (unlockedLevels >= 2) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (arg0 == 56) {
            if (unlockedLevels >= 3) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (arg0 == 57) {
            if (unlockedLevels >= 4) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (arg0 == 58) {
            if (unlockedLevels >= 5) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (arg0 == 60) {
            return TextBank.text("");
        }
        else if (arg0 == 62) {
            return TextBank.text("");
        }
        else if (arg0 == 12) {
            return TextBank.text("");
        }
        else if (arg0 == 10) {
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer(TextBank.text(""))).append(" ");
            return stringBuffer.append((MainScreen.soundOff == 1) ? TextBank.text("off") : TextBank.text("")).toString();
        }
        else if (arg0 == 63) {
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer(TextBank.text(""))).append(" ");
            return stringBuffer.append((hintsSetting == 1) ? TextBank.text("") : TextBank.text("off")).toString();
        }
        else if (arg0 == 64) {
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer(TextBank.text(""))).append(" ");
            return stringBuffer.append((shuffleSetting == 1) ? TextBank.text("") : TextBank.text("off")).toString();
        }
        else if (arg0 == 65) {
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer(TextBank.text(""))).append(" ");
            return stringBuffer.append((tipsSetting == 1) ? TextBank.text("") : TextBank.text("off")).toString();
        }
        else if (arg0 == 80) {
            return TextBank.text("");
        }
        else if (arg0 == 81) {
            return TextBank.text("");
        }
        else if (arg0 == 82) {
            return TextBank.text("");
        }
        else if (arg0 == 83) {
            return TextBank.text("");
        }
        else if (arg0 == 84) {
            return TextBank.text("");
        }
        else if (arg0 == 66 || arg0 == 85 || arg0 == 61 || arg0 == 59) {
            return TextBank.text("");
        }
        else if (arg0 == 17) {
            return TextBank.text("");
        }
        else {
            return "";
        }
    }

    public static void handleKey(int arg0, int arg1) {
        handleMenuInput(arg1, arg0);
    }

    private static void drawBackdrop(Graphics arg0) {
        if (screenWidth > MainScreen.menuBackground.getWidth() || screenHeight > MainScreen.menuBackground.getHeight()) {
            arg0.setColor(0);
            Gfx.fillRect(arg0, 0, 0, screenWidth, screenHeight);
        }
        Gfx.drawImage(arg0, MainScreen.menuBackground, screenWidth - MainScreen.menuBackground.getWidth() >> 1, screenHeight - MainScreen.menuBackground.getHeight() >> 1, 20);
    }

    private static void drawTitle(Graphics arg0) {
        Gfx.drawImage(arg0, titleImage, 0, screenHeight - titleImage.getHeight() / 3 - (footerImage.getHeight() + 2) + 0, 20);
        Gfx.drawImage(arg0, footerImage, (screenWidth - footerImage.getWidth()) / 2, screenHeight - footerImage.getHeight() + 0, 20);
    }

    private static void drawBanner(Graphics arg0) {
        Gfx.drawImage(arg0, bannerImage, screenWidth - bannerImage.getWidth() >> 1, 0, 20);
    }

    private static void drawMenuList(Graphics arg0, byte[] arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
        if (arg5 == 0) {
            arg5 = screenHeight - arg3;
        }
        int i12;
        int n3 = i12 = Gfx.fontHeight(Gfx.getFont(arg0));
        int n4 = arg8;
        while (n4 * n3 > arg5) {
            n4--;
        }
        int i13 = screenHeight / 8 / n4;
        int n5 = n4 * n3 + (n4 - 1) * i13;
        int n6;
        if (arg8 != 2) {
            n6 = (screenHeight - n5) / 2;
        }
        else {
            n6 = screenHeight - screenHeight / 4;
        }
        int i14 = 0;
        int j = 0;
        if (n4 == 1) {
            j = MainScreen.selectedIndex;
        }
        else if (n4 != arg8) {
            // Scroll the visible window so the selection stays centred
            for (int i15 = MainScreen.selectedIndex + 1; i15 < arg1.length; i15++) {
                if (arg1[i15] >= 0) {
                    if (arg1[i15] == 4 && MainScreen.hasSavedGame == 0) {
                        continue;
                    }
                    if (arg1[i15] == 12 && TextBank.languageCount() <= 1) {
                        continue;
                    }
                    i14++;
                }
            }
            int n7 = 0;
            if (i14 < n4 - n4 / 2) {
                n7 = n4 / 2 - i14;
            }
            int k = n7 + (n4 - n4 / 2 - 1);
            for (int i15 = MainScreen.selectedIndex; i15 >= 0; i15--) {
                if (arg1[i15] >= 0) {
                    if (arg1[i15] == 4 && MainScreen.hasSavedGame == 0) {
                        continue;
                    }
                    if (arg1[i15] == 12 && TextBank.languageCount() <= 1) {
                        continue;
                    }
                    if (k == 0) {
                        j = i15 - 1;
                        break;
                    }
                    k--;
                }
            }
        }
        for (int i15 = 0; i15 < n4; i15++) {
            do {
                j++;
            } while (arg1[j] < 0 || (arg1[j] == 4 && MainScreen.hasSavedGame == 0) || (arg1[j] == 12 && TextBank.languageCount() <= 1));
            int i16;
            if (j == MainScreen.selectedIndex) {
                i16 = arg7;
                Gfx.useFont(highlightFontId);
            }
            else {
                i16 = arg6;
                Gfx.useFont(defaultFontId);
            }
            Gfx.setFont(arg0, MainScreen.menuFont);
            Gfx.setColor(arg0, i16);
            Gfx.drawString(arg0, MainScreen.itemLabel(arg1[j]), screenWidth / 2, n6 + i15 * (i13 + i12), 133);
            int i17 = 0;
            if (MainScreen.deviceModel == 91) {
                i17 = 50;
            }
            if (j == MainScreen.selectedIndex) {
                MainScreen.drawSelection(arg0, 1, '|', ' ', n6 + i15 * (i13 + i12), -18 + i17, MainScreen.itemLabel(arg1[j]), MainScreen.selectionStyle, false, (byte) 1, arg4, arg2);
            }
        }
        if (MainScreen.menuDirtyHold == 1) {
            MainScreen.menuDirtyHold = 0;
        }
        else {
            MainScreen.menuDirty = false;
        }
        Gfx.useFont(defaultFontId);
    }

    public static void drawMenu(Graphics arg0) {
        Gfx.useFont(defaultFontId);
        drawBackdrop(arg0);
        drawTitle(arg0);
        drawBanner(arg0);
        drawMenuList(arg0, MainScreen.menuItems, -screenWidth / 5 + MainScreen.menuOffsetX, 0 + bannerImage.getHeight() + screenHeight / 30 + MainScreen.menuOffsetY, screenWidth, screenHeight - screenHeight / 20 - (0 + bannerImage.getHeight() + screenHeight / 30), 16777215, 16111424, menuItemCount);
        arg0.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void loadGameMusic() {
        gameMusic = MainScreen.sound.load("");
    }

    private static void playSoundThrottled(int arg0, int arg1) {
        if (System.currentTimeMillis() - lastSoundTime < 500L || arg0 < 0) {
            return;
        }
        MainScreen.playSound(arg0, arg1);
        lastSoundTime = System.currentTimeMillis();
    }

    public static void drawAbout(Graphics arg0) {
        Gfx.setColor(arg0, 16777215);
        if (aboutPending == 1) {
            aboutPending = 0;
            aboutDrawn = 0;
            return;
        }
        if (aboutDrawn == 0) {
            aboutDrawn = 1;
            MainScreen.textBox.clear();
            if (aboutPage == 81) {
                MainScreen.textBox.append(TextBank.text(""));
            }
            else if (aboutPage == 82) {
                MainScreen.textBox.append(TextBank.text(""));
            }
            else if (aboutPage == 83) {
                MainScreen.textBox.append(TextBank.text(""));
            }
            else if (aboutPage == 84) {
                MainScreen.textBox.append(TextBank.text("") + "\n\n\u00a92017 Example Studio. Developed and Published by Example Studio.\n\nAll rights reserved.\n\nWWW.STUDIO.EXAMPLE" + "");
            }
            Gfx.prepareTextBox(MainScreen.textBox, screenWidth, screenHeight);
        }
        drawBackdrop(arg0);
        Gfx.setColor(arg0, 16777215);
        MainScreen.textBox.paint(arg0, false, true);
    }

    public static void handleAboutKey(int arg0) {
        if (KeyMask.isUp(arg0)) { // Trigger: UP Key
            MainScreen.textBox.scroll(-1);
        }
        else if (KeyMask.isDown(arg0)) { // Trigger: DOWN Key
            MainScreen.textBox.scroll(1);
        }
        else if (KeyMask.isLeft(arg0)) { // Trigger: LEFT Key
            MainScreen.textBox.pageUp();
        }
        else if (KeyMask.isRight(arg0)) { // Trigger: RIGHT Key
            MainScreen.textBox.pageDown();
        }
        else {
            MainScreen.textBox.clear();
            MainScreen.resetMenuState();
            setMenu(new byte[] { -1, 81, 82, 83, 84, 85 }, aboutPage);
        }
    }

    static {
        defaultGap = 80;
        hintsEnabled = 1;
        shuffleEnabled = 1;
        levelScores = new int[6];
        levelIndex = 0;
        unlockedLevels = 0;
        boardCols = 0;
        boardRows = 0;
        boardLayers = 0;
        eventQueue = new int[4];
        lastQueued = 0;
        activeEvent = -1;
        activeQueueSlot = 0;
        hintsSetting = 1;
        shuffleSetting = 1;
        tipsSetting = 1;
        spriteOffsetX = new int[] { 3, 2, 1, 0, -1, -2, -3 };
        spriteOffsetY = new int[] { -3, -2, -1, 0, 1, 2, 3 };
        defaultFontId = -1;
        highlightFontId = -1;
        dialogFontId = -1;
        keyHistory = new int[11];
        keySequences = new byte[][] { { 49, 51, 49, 51, 48, 48, 48 }, { 51, 49, 51, 49, 48, 48, 48 }, { 48, 48, 48, 49, 51, 49, 51 } };
    }
}
