/*
 * Runs a layered tile-matching puzzle on a MIDP canvas together with its menus, score entries and
 * saved state, all held in static fields. A level's tile positions come from levels.bin, dealTiles
 * and shuffleBoard give the tiles types in matching sets of four, and updateTileFree and
 * computeTileFlags keep per-tile free, visible and selectable flags current as removeTile takes
 * pairs away. onKeyPressed handles keys, updateGame advances one step and paint draws; gameState
 * selects what each of them does, queued events become growing dialogs, and during play paint
 * redraws only the regions flagged through markDirty. startGame has to load the images and fonts,
 * and setScreenSize has to set the viewport, before a level is initialised and drawn; saveState
 * and loadState write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so only one game exists at a time and all methods share the
 * board arrays, counters and dialog queue below.
 */
public final class TileMatchGame {
    private static ScoreTable scoreStore; // Scoreboard / highscore container
    private static TextBank texts;
    private static long lastSoundTime; // For throttled sound effects
    private static TextPanel textBox; // Help/info text box renderer
    private static Random random = new Random(); // Shared randomizer
    private static int screenWidth; // Current viewport width in px
    private static int screenHeight; // Current viewport height in px
    public static int defaultGap;
    /**
     * Ten default record names, paired index by index with defaultScoresA or defaultScoresB when
     * initScoreboard seeds the score table.
     */
    private static final String[] defaultRecordNames = { "Anke", "Bodo", "Carla", "Dirk", "Elke", "Falk", "Gerda", "Hanno", "Ines", "Jost" };
    /**
     * Sound handle returned by the loader; replayed whenever restartMusic asks for it.
     */
    private static int gameMusic;
    /**
     * Set to 1 by resumeGame and onShow; the next updateGame clears it and restarts the game
     * music.
     */
    private static byte restartMusic;
    /**
     * Selects behaviour in onKeyPressed, updateGame and paint: 2 level entry, 3 play, 4, 5 and 8
     * countdowns that submit a score, 6 and 7 countdowns that lead to 11, which loads the next
     * level, 9 final summary, 10 shuffle animation, 12 automatic solving.
     */
    private static int gameState;
    /**
     * 0 plays one level picked from the list and submits its score; 1 plays levels in order from
     * the first, recording each level score and adding it to totalScore.
     */
    private static int gameMode;
    private static byte hintsEnabled; // Value Key: Inventar mit Hint y/n
    private static byte shuffleEnabled; // Value Key: Inventar mit Shuffle y/n
    /**
     * Final score of the cleared level: scoreTotal plus time bonus, multiplied by the level
     * number.
     */
    private static int levelScore;
    private static int[] levelScores; // Value Keys: Scores der einzelnen Level(max. 6)
    private static int totalScore;
    private static int levelIndex; // Current level (0..5)
    private static int unlockedLevels; // Unlock state (0..5): 0..=Unlock 1; 1..=Unlock 2
    /**
     * Board size in grid units; a tile covers two columns and two rows, so neighbouring tiles sit
     * two units apart.
     */
    private static int boardCols;
    private static int boardRows;
    private static int boardLayers;
    /**
     * Pixel origin of the board, chosen so the board is centred on the screen.
     */
    private static int boardOffsetX;
    private static int boardOffsetY;
    /**
     * First and last tile index of each layer; valid because levels list tiles in ascending layer
     * order, and the draw loops use them to paint layers bottom to top.
     */
    private static int[] layerFirstTile;
    private static int[] layerLastTile;
    private static int tileCount;
    /**
     * Counts down once per removed tile; 0 means the board is cleared.
     */
    private static int tilesLeft;
    /**
     * Tile under the cursor; -1 while automatic solving runs, which hides the cursor marker.
     */
    private static int cursorIndex;
    /**
     * First tile of a pair the player is building, -1 when none is chosen.
     */
    private static int firstSelected;
    /**
     * Pair found by findMatchingPair, shown as hint markers; automatic solving reuses them for the
     * pair it removes; -1 when empty.
     */
    private static int hintA;
    private static int hintB;
    /**
     * Grid position of the cursor tile, the reference point for the directional searches.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Sprite frame of each tile and the basis for matching; -1 once the tile is removed.
     */
    private static int[] tileType;
    /**
     * Grid position of each tile: column, row and layer.
     */
    private static byte[] tileX;
    private static byte[] tileY;
    private static byte[] tileZ;
    /**
     * 1 when the tile may be matched: one long side open and nothing resting on it; kept current
     * by updateTileFree.
     */
    private static byte[] tileFree; // Value: free(y)
    /**
     * 1 when any part of the tile's face shows; tileSelectable is 1 only when the face is fully
     * uncovered, and the cursor moves only between selectable tiles.
     */
    private static byte[] tileVisible;
    private static byte[] tileSelectable;
    /**
     * Tile index at each column, row and layer, -1 where no tile is present.
     */
    private static int[][][] tileGrid;
    /**
     * Parts of the level score: pairPoints grows by 100 per pair, hintCosts and shuffleCosts hold
     * negative sums; adjustScore rebuilds scoreTotal from them.
     */
    private static int pairPoints;
    private static int hintCosts;
    private static int shuffleCosts;
    private static int scoreTotal;
    /**
     * Time bonus of the last cleared level, kept for the breakdown dialog.
     */
    private static int timeBonus;
    /**
     * Score shown in the HUD, moved towards scoreTotal by animateScore.
     */
    private static int displayedScore;
    /**
     * Two popup slots, each {tile index, points, age, sideways drift}; a tile of -1 marks a free
     * slot.
     */
    private static int[][] popups;
    /**
     * Default record scores; the second table is ten times the first.
     */
    private static final int[] defaultScoresA = { 5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500 };
    private static final int[] defaultScoresB = { 50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000, 10000, 5000 };
    /**
     * Ring of four queued event ids with -1 for an empty slot; lastQueued and activeQueueSlot are
     * where the enqueue and display searches start.
     */
    private static int[] eventQueue; // Value Keys: 4 freie/belegte Inventarplätze (max. 4 Inventarobjekte)
    private static int lastQueued;
    /**
     * Event whose dialog is open, -1 when none.
     */
    private static int activeEvent;
    private static int activeQueueSlot;
    /**
     * One flag per event id 0 to 14, set when the event is queued; keeps tips from repeating
     * within a level.
     */
    private static byte[] eventShown;
    /**
     * Growth step of the dialog, 0 to 3, indexing dialogWidths and dialogHeights; 0 draws nothing.
     */
    private static byte dialogFrame;
    /**
     * Number of paints the open dialog has been shown, capped at 12; dismissal waits until it
     * reaches 6, or 12 for event 6.
     */
    private static byte dialogAge;
    /**
     * Dialog size per growth step in 6-pixel cells.
     */
    private static final int[] dialogWidths = { 0, 5, 10, 25 };
    private static final int[] dialogHeights = { 0, 3, 7, 21 };
    /**
     * Play time of the current level in milliseconds; lastTickMs is the clock reading of the
     * previous update.
     */
    private static long elapsedMs;
    private static long lastTickMs;
    /**
     * Menu settings; copied into hintsEnabled and shuffleEnabled when a game starts, so changing
     * them does not affect a game already running.
     */
    private static byte hintsSetting;
    private static byte shuffleSetting;
    private static byte tipsSetting;
    /**
     * Pixel shift per layer for each of the seven tilt frames; multiplied by layer + 1, so higher
     * layers move further and the board appears to tilt.
     */
    private static final int[] offsetXTable = { 4, 3, 2, 0, -2, -3, -4 };
    private static final int[] offsetYTable = { -4, -3, -2, 0, 2, 3, 4 };
    /**
     * Further shift of tile faces per tilt frame, set in the static initialiser.
     */
    private static final int[] spriteOffsetX;
    private static final int[] spriteOffsetY;
    /**
     * One-shot request for a tilt step on that axis, set by the star or pound key.
     */
    private static byte animFlagX;
    private static byte animFlagY;
    /**
     * Tilt direction per axis: 1 counts frames up, 0 down.
     */
    private static byte animDirX;
    private static byte animDirY;
    /**
     * Tilt frame 0 to 6 per axis; it rests only at 0, 3 and 6.
     */
    private static int animFrameX;
    private static int animFrameY;
    /**
     * Pixel offset by which the HUD is pushed off screen; also the countdown or count-up of the
     * transition states.
     */
    private static int stateTimer;
    /**
     * Marker animation frame 0 to 4, added to each marker's base frame.
     */
    private static int pulse;
    /**
     * Tiles of the pair just removed, drawn fading out; pendingFrames counts the fade from 3 to 0
     * and is -1 when idle.
     */
    private static int pendingA;
    private static int pendingB;
    private static int pendingFrames;
    /**
     * Fade value per grid cell during the shuffle animation: 3 fully shown, -1 hidden, 0 to 2 fade
     * sprite frames.
     */
    private static byte[][][] shuffleFrames;
    /**
     * 0 while the shuffle animation fades tiles out, 1 while it fades them back in.
     */
    private static byte shuffleMode;
    /**
     * Tile index where findMatchingPair starts its scan.
     */
    private static int scanStart;
    /**
     * Blink counters for the hint and shuffle icons while their tip dialog is open.
     */
    private static int hintBlink;
    private static int shuffleBlink;
    /**
     * Auto-repeat of held arrow keys: updates since the direction changed, and the last direction
     * bit.
     */
    private static int directionRepeat;
    private static int lastDirection;
    /**
     * About page to show, a pending flag for the first paint, and whether its text is already
     * built.
     */
    private static byte aboutPage;
    private static byte aboutPending;
    private static byte aboutDrawn;
    private static int defaultFontId;
    private static int highlightFontId;
    private static int dialogFontId;
    /**
     * True when the dialog text is taller than its box, so arrow keys scroll it.
     */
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
    /**
     * Counter 0 to 4 that hides the level info text on one paint in five.
     */
    private static int blinkFrame;
    private static short[] fontPalette;
    /**
     * Bitmask of regions for the next partial repaint in play: 1 cursor, 2 first selection, 4 and
     * 8 hints, 16 and 32 fading tiles, 64 popups, 128 tile counter, 256 clock, 512 help icons,
     * 1024 score, 4096 dialog, 8192 everything.
     */
    private static int dirtyFlags;
    private static int lastSecond;
    /**
     * Marker positions and popup state at the last paint, so a partial repaint can erase where
     * markers were before drawing where they are.
     */
    private static int prevCursor;
    private static int prevFirst;
    private static int prevHintA;
    private static int prevHintB;
    private static int prevPendingA;
    private static int prevPendingB;
    private static int[] prevPopupTile;
    private static int[] prevPopupAge;
    /**
     * Last 11 key codes, newest at the end, compared against keySequences.
     */
    private static int[] keyHistory;
    private static final byte[][] keySequences; // Cheat key sequences
    /**
     * 1 makes hints and shuffles free and available even when disabled.
     */
    private static byte freeHelp;
    /**
     * Number of entries in MainScreen.menuItems that are actually drawn.
     */
    public static int menuItemCount;

    /**
     * Installs the main menu list and counts the entries that will be drawn: negative
     * placeholders, item 4 while no saved game exists and item 12 when only one language is
     * available are left out. Index 0 of every list passed around here is a -1 placeholder, so a
     * selection of 1 is the first real entry.
     */
    public static void initMenu() {
        MainScreen.menuItems = new byte[] { -1, 4, 51, 62, 80, 17 };
        menuItemCount = 0;
        for (int i = 0; i < MainScreen.menuItems.length; i++) {
            if (MainScreen.menuItems[i] >= 0 && !(MainScreen.menuItems[i] == 4 && MainScreen.hasSavedGame == 0)
                    && !(MainScreen.menuItems[i] == 12 && TextBank.languageCount() <= 1)) {
                menuItemCount++;
            }
        }
    }

    /**
     * Reads level n's geometry from levels.bin. The file starts with two-byte big-endian offsets,
     * one per level; at an offset come the tile count biased by -128, the column, row and layer
     * counts, then an x, y, z byte triple per tile. Types are not stored here; dealTiles or a
     * saved game supplies them afterwards.
     */
    private static void loadLevel(int n) {
        byte[] data = Gfx.loadBytes("/levels.bin");
        byte high = data[2 * n];
        int low;
        // Java sign-extends bytes, so a negative low byte is corrected by 256: bytes 0x01 and 0xA0
        // (read as -96) give low 160 and pos 256 + 160 = 416.
        if ((low = data[2 * n + 1]) < 0) {
            low += 256;
        }
        int pos = low | high << 8;
        // Stored as count minus 128 so counts up to 255 fit a signed byte; a stored 16 means 144
        // tiles.
        tileCount = data[pos + 0] + 128;
        boardCols = data[pos + 1];
        boardRows = data[pos + 2];
        boardLayers = data[pos + 3];
        tileX = new byte[tileCount];
        tileY = new byte[tileCount];
        tileZ = new byte[tileCount];
        tileGrid = new int[boardCols][boardRows][boardLayers];
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                for (int layer = 0; layer < boardLayers; layer++) {
                    // Empty cells must read -1 so tileIndexAt reports no tile there.
                    tileGrid[col][row][layer] = -1;
                }
            }
        }
        for (int tile = 0; tile < tileCount; tile++) {
            tileX[tile] = data[pos + 4 + tile * 3 + 0];
            tileY[tile] = data[pos + 4 + tile * 3 + 1];
            tileZ[tile] = data[pos + 4 + tile * 3 + 2];
            // Each tile is registered at its top-left grid cell only; its other three cells stay
            // -1, which is why neighbour tests probe offsets of one and two units.
            tileGrid[tileX[tile]][tileY[tile]][tileZ[tile]] = tile;
        }
        layerFirstTile = new int[boardLayers];
        layerLastTile = new int[boardLayers];
        byte currentLayer = 0;
        // A change of layer marks the boundary: this tile starts the new layer and the tile before
        // it ends the previous one.
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileZ[tile] != currentLayer) {
                layerFirstTile[tileZ[tile]] = tile;
                layerLastTile[tileZ[tile] - 1] = tile - 1;
                currentLayer = tileZ[tile];
            }
        }
        // The change detection cannot set the start of the first layer or the end of the last, so
        // they are filled in here.
        layerFirstTile[0] = 0;
        layerLastTile[boardLayers - 1] = tileCount - 1;
    }

    /**
     * Recomputes whether one tile may be matched. Tiles are two units wide, so a side neighbour
     * sits at x-2 or x+2 in any of rows y-1 to y+1, and any tile one layer up within one unit in
     * both directions rests on it. A -1 argument, as produced by neighbour lookups off the board,
     * is ignored.
     */
    private static void updateTileFree(int tile) {
        if (tile == -1) {
            return;
        }
        byte x = tileX[tile];
        byte y = tileY[tile];
        byte z = tileZ[tile];
        // A tile is free when one long side is open and nothing lies on top of it
        if (tileIndexAt(x - 2, y - 1, z) == -1 && tileIndexAt(x - 2, y, z) == -1 && tileIndexAt(x - 2, y + 1, z) == -1
                || tileIndexAt(x + 2, y - 1, z) == -1 && tileIndexAt(x + 2, y, z) == -1 && tileIndexAt(x + 2, y + 1, z) == -1) {
            // The six off-centre positions above are tested only below the top layer; the centre
            // column relies on tileIndexAt returning -1 above the top layer.
            if (z != boardLayers - 1
                    && (tileIndexAt(x - 1, y - 1, z + 1) != -1 || tileIndexAt(x - 1, y, z + 1) != -1
                            || tileIndexAt(x - 1, y + 1, z + 1) != -1 || tileIndexAt(x + 1, y - 1, z + 1) != -1
                            || tileIndexAt(x + 1, y, z + 1) != -1 || tileIndexAt(x + 1, y + 1, z + 1) != -1)
                    || tileIndexAt(x, y, z + 1) != -1 || tileIndexAt(x, y - 1, z + 1) != -1
                    || tileIndexAt(x, y + 1, z + 1) != -1) {
                tileFree[tile] = 0;
                return;
            }
            tileFree[tile] = 1;
            return;
        }
        tileFree[tile] = 0;
    }

    private static void updateAllTilesFree() {
        for (int i = 0; i < tileCount; ++i) {
            updateTileFree(i);
        }
    }

    /**
     * Decides how much of a tile's face shows. A 6x6 map of cells around the tile is marked with
     * the 2x2 footprint of every other tile on its layer and every tile one layer up within two
     * units; the tile's own footprint is cells 2 and 3 in both directions. Fully clear gives
     * visible and selectable, fully covered neither, partly covered visible only. Tiles on the top
     * layer are always both.
     */
    private static void computeTileFlags(int tile) {
        if (tile == -1) {
            return;
        }
        byte x = tileX[tile];
        byte y = tileY[tile];
        byte z = tileZ[tile];
        if (z == boardLayers - 1) {
            tileVisible[tile] = 1;
            tileSelectable[tile] = 1;
            return;
        }
        // Six cells per side because a tile at offset +2 marks cells 4 and 5.
        byte[][] covered = new byte[6][6];
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                // The tile itself at dx 2, dy 2 is skipped on its own layer; on the layer above
                // that position is a tile directly on top. For example a tile above at x+1, y sits
                // at dx 3, dy 2, marks cells 3 to 4 by 2 to 3 and covers half the footprint,
                // leaving this tile visible but not selectable.
                if (tileIndexAt(x + dx - 2, y + dy - 2, z) != -1 && (dx != 2 || dy != 2)) {
                    covered[dx][dy] = 1;
                    covered[dx + 1][dy] = 1;
                    covered[dx][dy + 1] = 1;
                    covered[dx + 1][dy + 1] = 1;
                }
                if (tileIndexAt(x + dx - 2, y + dy - 2, z + 1) != -1) {
                    covered[dx][dy] = 1;
                    covered[dx + 1][dy] = 1;
                    covered[dx][dy + 1] = 1;
                    covered[dx + 1][dy + 1] = 1;
                }
            }
        }
        tileVisible[tile] = 0;
        tileSelectable[tile] = 0;
        if (covered[2][2] != 0 || covered[3][2] != 0 || covered[2][3] != 0 || covered[3][3] != 0) {
            if (covered[2][2] != 0 && covered[3][2] != 0 && covered[2][3] != 0 && covered[3][3] != 0) {
                return;
            }
            tileVisible[tile] = 1;
            tileSelectable[tile] = 0;
            return;
        }
        tileVisible[tile] = 1;
        tileSelectable[tile] = 1;
    }

    private static void updateAllTileFlags() {
        for (int i = 0; i < tileCount; ++i) {
            computeTileFlags(i);
        }
    }

    /**
     * Gives every tile a random type in sets of four. A random arrangement of tile numbers is
     * built and each position's number divided by 4 becomes its type, giving types 0 to
     * tileCount/4 - 1. Boards under 144 tiles then move some types into the unused range up to 35
     * for more varied faces. Finally types 34 and 35 are spread over four distinct frames each, 34
     * to 37 and 38 to 41, which areSameGroup still pairs.
     */
    private static void dealTiles() {
        int[] order = new int[144]; // Mehrfachbelegung da max 144 Tiles
        int slot = 0;
        for (int t = 0; t < tileCount; t++) {
            // Steps forward a random 0 to 144 empty slots, wrapping at tileCount, and places t in
            // the slot reached.
            int steps = Math.abs(random.nextInt()) % 145;
            while (steps >= 0) {
                slot++;
                slot %= tileCount;
                if (order[slot] == 0) {
                    steps--;
                }
            }
            order[slot] = t;
        }
        tileType = new int[tileCount];
        for (int t = 0; t < tileCount; t++) {
            tileType[t] = order[t] / 4; // /4 da normale "Tileverteilung" 4 gleiche Tiles (Ausnahme durch Differenzen)
        }
        if (tileCount < 144) {
            // Marks types already moved in either direction so no type is remapped twice; 36
            // entries cover every type of a full 144-tile deal.
            byte[] swapped = new byte[36];
            for (int t = 0; t < tileCount / 4; t++) {
                int from = Math.abs(random.nextInt()) % (tileCount / 4);
                // Target type lies in the unused range: for 72 tiles, from is 0 to 17 and to is 18
                // plus 0 to 17, so 18 to 35.
                int to = tileCount / 4 + Math.abs(random.nextInt()) % ((144 - tileCount) / 4);
                // A collision simply skips this attempt, so fewer than tileCount/4 types may be
                // remapped.
                if (swapped[from] != 0 || swapped[to] != 0) {
                    continue;
                }
                for (int tile = 0; tile < tileCount; tile++) {
                    if (tileType[tile] == from) {
                        tileType[tile] = to;
                    }
                }
                swapped[from] = 1;
                swapped[to] = 1;
            }
        }
        int offsetA = 0;
        int offsetB = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            // Type 35 moves to 38 first so the spreading below cannot mix the two sets: the tiles
            // of type 34 are then the only ones in 34 to 36, and those of the former 35 the only
            // ones at 38.
            if (tileType[tile] == 35) {
                tileType[tile] = 38;
            }
        }
        // Each further tile of a special set gets one more than the previous, in index order: four
        // tiles of type 38 become 38, 39, 40 and 41.
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileType[tile] >= 34 && tileType[tile] < 37) {
                tileType[tile] += offsetA;
                offsetA++;
                continue;
            }
            if (tileType[tile] >= 38 && tileType[tile] < 41) {
                tileType[tile] += offsetB;
                offsetB++;
            }
        }
    }

    /**
     * Grid lookup that returns -1 for any position off the board, so tests near the edges, below
     * layer 0 or above the top layer need no separate bounds checks.
     */
    private static int tileIndexAt(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x > boardCols - 1 || y > boardRows - 1 || z > boardLayers - 1) {
            return -1;
        }
        return tileGrid[x][y][z];
    }

    /**
     * Returns 1 when two types may be paired: equal types, both within 34 to 37, or both within 38
     * to 41. Two removed tiles (-1) also compare equal, so callers must exclude removed tiles
     * themselves, as the tileFree tests do.
     */
    private static byte areSameGroup(int typeA, int typeB) {
        if (typeA != typeB) {
            if (typeA >= 34 && typeA <= 37 && typeB >= 34 && typeB <= 37) {
                return 1;
            }
            if (typeA >= 38 && typeA <= 41 && typeB >= 38 && typeB <= 41) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Takes one tile off the board and updates only the tiles its removal can affect. Side
     * neighbours at x-2 and x+2 and tiles one layer below within one unit get their free flag
     * recomputed; tiles within two units on its layer and the layer below that were not fully
     * shown get visibility recomputed, since a removal can only uncover. The tile keeps its
     * coordinates so the fade and popups can still be placed on it.
     */
    private static void removeTile(int tile) {
        byte x = tileX[tile];
        byte y = tileY[tile];
        byte z = tileZ[tile];
        tileFree[tile] = 0;
        tileVisible[tile] = 0;
        tileSelectable[tile] = 0;
        tileType[tile] = -1;
        // The grid slot is cleared before the neighbour updates; otherwise they would still see
        // this tile as blocking.
        tileGrid[x][y][z] = -1;
        updateTileFree(tileIndexAt(x - 2, y - 1, z));
        updateTileFree(tileIndexAt(x - 2, y, z));
        updateTileFree(tileIndexAt(x - 2, y + 1, z));
        updateTileFree(tileIndexAt(x + 2, y - 1, z));
        updateTileFree(tileIndexAt(x + 2, y, z));
        updateTileFree(tileIndexAt(x + 2, y + 1, z));
        updateTileFree(tileIndexAt(x, y, z - 1));
        updateTileFree(tileIndexAt(x - 1, y - 1, z - 1));
        updateTileFree(tileIndexAt(x - 1, y + 1, z - 1));
        updateTileFree(tileIndexAt(x + 1, y - 1, z - 1));
        updateTileFree(tileIndexAt(x + 1, y + 1, z - 1));
        updateTileFree(tileIndexAt(x, y - 1, z - 1));
        updateTileFree(tileIndexAt(x, y + 1, z - 1));
        updateTileFree(tileIndexAt(x - 1, y, z - 1));
        updateTileFree(tileIndexAt(x + 1, y, z - 1));
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                int beside = tileIndexAt(x + dx - 2, y + dy - 2, z);
                int below = tileIndexAt(x + dx - 2, y + dy - 2, z - 1);
                if (beside != -1 && (tileVisible[beside] == 0 || tileSelectable[beside] == 0)) {
                    computeTileFlags(beside);
                }
                if (below != -1 && (tileVisible[below] == 0 || tileSelectable[below] == 0)) {
                    computeTileFlags(below);
                }
            }
        }
        tilesLeft--;
        // Repaints the tile counter.
        markDirty(128);
    }

    /**
     * Moves the cursor to the best selectable tile to the left. Squared distances run from the
     * current tile's left edge at mid-height (cursorCol, cursorRow+1) to each candidate's centre.
     * Until a tile further left is seen, a wrap-around fallback is kept: the tile with the largest
     * horizontal gap and no larger vertical gap. Among tiles on the left, one within a row of the
     * cursor beats any off-line tile; otherwise the nearest wins, ties going to the smaller
     * vertical offset. With no other selectable tile the cursor stays.
     */
    private static void selectTileLeft() {
        int best = cursorIndex;
        int targetX = cursorCol;
        int targetY = cursorRow + 1;
        int bestDistance = 1000000;
        int bestDx = -1;
        int bestDy = 1000000;
        byte found = 0;
        byte inLine = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileType[tile] == -1 || tileSelectable[tile] != 1 || tile == cursorIndex) {
                continue;
            }
            // Both points are in grid units; a candidate's centre is x+1, y+1 because a tile spans
            // two units.
            int distance = (tileX[tile] + 1 - targetX) * (tileX[tile] + 1 - targetX) + (tileY[tile] + 1 - targetY) * (tileY[tile] + 1 - targetY);
            int dx = tileX[tile] - cursorCol;
            int dy = tileY[tile] - cursorRow;
            if (found == 0) {
                if (dx < 0) {
                    best = tile;
                    bestDistance = distance;
                    bestDx = dx;
                    bestDy = dy;
                    found = 1;
                    if (Math.abs(bestDy) <= 1) {
                        inLine = 1;
                    }
                    continue;
                }
                if (Math.abs(dx) < Math.abs(bestDx) || Math.abs(dy) > Math.abs(bestDy)) {
                    if (bestDistance != 1000000) {
                        continue;
                    }
                }
                best = tile;
                bestDistance = distance;
                bestDx = dx;
                bestDy = dy;
                continue;
            }
            if (dx >= 0) {
                continue;
            }
            // Example with the cursor at column 10, row 4: a tile at (8, 8) is found first with
            // distance 17 and dy 4; a later tile at (6, 4), distance 9 and dy 0, replaces it as an
            // in-line tile, and would do so even if it were farther away.
            if (Math.abs(dy) <= 1 && (Math.abs(bestDy) > 1 || distance <= bestDistance)) {
                inLine = 1;
            }
            else if (inLine == 0 && (distance < bestDistance || distance == bestDistance && Math.abs(dy) < Math.abs(bestDy))) {
            }
            else {
                continue;
            }
            best = tile;
            bestDistance = distance;
            bestDx = dx;
            bestDy = dy;
        }
        // The cursor column and row are copied so the next search measures from the new tile.
        cursorIndex = best;
        cursorCol = tileX[best];
        cursorRow = tileY[best];
    }

    /**
     * Mirror of selectTileLeft: distances run from the right edge (cursorCol+2, cursorRow+1), only
     * tiles with a larger column count once one is found, and the fallback wraps to the tile
     * farthest to the left.
     */
    private static void selectTileRight() {
        int best = cursorIndex;
        int targetX = cursorCol + 2;
        int targetY = cursorRow + 1;
        int bestDistance = 1000000;
        int bestDx = -1;
        int bestDy = 1000000;
        byte found = 0;
        byte inLine = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileType[tile] == -1 || tileSelectable[tile] != 1 || tile == cursorIndex) {
                continue;
            }
            int distance = (tileX[tile] + 1 - targetX) * (tileX[tile] + 1 - targetX) + (tileY[tile] + 1 - targetY) * (tileY[tile] + 1 - targetY);
            int dx = tileX[tile] - cursorCol;
            int dy = tileY[tile] - cursorRow;
            if (found == 0) {
                if (dx > 0) {
                    best = tile;
                    bestDistance = distance;
                    bestDx = dx;
                    bestDy = dy;
                    found = 1;
                    if (Math.abs(bestDy) <= 1) {
                        inLine = 1;
                    }
                    continue;
                }
                if (Math.abs(dx) < Math.abs(bestDx) || Math.abs(dy) > Math.abs(bestDy)) {
                    if (bestDistance != 1000000) {
                        continue;
                    }
                }
                best = tile;
                bestDistance = distance;
                bestDx = dx;
                bestDy = dy;
                continue;
            }
            if (dx <= 0) {
                continue;
            }
            found = 1;
            if (Math.abs(dy) <= 1 && (Math.abs(bestDy) > 1 || distance <= bestDistance)) {
                inLine = 1;
            }
            else if (inLine == 0 && (distance < bestDistance || distance == bestDistance && Math.abs(dy) < Math.abs(bestDy))) {
            }
            else {
                continue;
            }
            best = tile;
            bestDistance = distance;
            bestDx = dx;
            bestDy = dy;
        }
        cursorIndex = best;
        cursorCol = tileX[best];
        cursorRow = tileY[best];
    }

    /**
     * Moves to the selectable tile above that lies nearest the current tile's top edge midpoint
     * (cursorCol+1, cursorRow), equal distances going to the smaller horizontal offset. There is
     * no in-line preference; until a tile above is seen, the fallback is the tile farthest below
     * with no larger horizontal offset, so the cursor wraps to the bottom.
     */
    private static void selectTileUp() {
        int best = cursorIndex;
        int targetX = cursorCol + 1;
        int targetY = cursorRow;
        int bestDistance = 1000000;
        int bestDx = -1;
        int bestDy = 1000000;
        byte found = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileType[tile] == -1 || tileSelectable[tile] != 1 || tile == cursorIndex) {
                continue;
            }
            int distance = (tileX[tile] + 1 - targetX) * (tileX[tile] + 1 - targetX) + (tileY[tile] + 1 - targetY) * (tileY[tile] + 1 - targetY);
            int dx = tileX[tile] - cursorCol;
            int dy = tileY[tile] - cursorRow;
            if (found == 0) {
                if (dy < 0) {
                    best = tile;
                    bestDistance = distance;
                    found = 1;
                    continue;
                }
                if (Math.abs(dy) < Math.abs(bestDy) || Math.abs(dx) > Math.abs(bestDx)) {
                    if (bestDistance != 1000000) {
                        continue;
                    }
                }
                best = tile;
                bestDistance = distance;
                bestDx = dx;
                bestDy = dy;
                continue;
            }
            if (dy >= 0 || distance >= bestDistance && (distance != bestDistance || Math.abs(dx) >= Math.abs(bestDx))) {
                continue;
            }
            best = tile;
            bestDistance = distance;
            bestDx = dx;
            bestDy = dy;
        }
        cursorIndex = best;
        cursorCol = tileX[best];
        cursorRow = tileY[best];
    }

    /**
     * Mirror of selectTileUp measuring from the bottom edge midpoint (cursorCol+1, cursorRow+2);
     * tiles with a larger row are preferred and the fallback wraps to the top.
     */
    private static void selectTileDown() {
        int best = cursorIndex;
        int targetX = cursorCol + 1;
        int targetY = cursorRow + 2;
        int bestDistance = 1000000;
        int bestDx = -1;
        int bestDy = 1000000;
        byte found = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileType[tile] == -1 || tileSelectable[tile] != 1 || tile == cursorIndex) {
                continue;
            }
            int distance = (tileX[tile] + 1 - targetX) * (tileX[tile] + 1 - targetX) + (tileY[tile] + 1 - targetY) * (tileY[tile] + 1 - targetY);
            int dx = tileX[tile] - cursorCol;
            int dy = tileY[tile] - cursorRow;
            if (found == 0) {
                if (dy > 0) {
                    best = tile;
                    bestDistance = distance;
                    found = 1;
                    continue;
                }
                if (Math.abs(dy) < Math.abs(bestDy) || Math.abs(dx) > Math.abs(bestDx)) {
                    if (bestDistance != 1000000) {
                        continue;
                    }
                }
                best = tile;
                bestDistance = distance;
                bestDx = dx;
                bestDy = dy;
                continue;
            }
            if (dy <= 0 || distance >= bestDistance && (distance != bestDistance || Math.abs(dx) >= Math.abs(bestDx))) {
                continue;
            }
            best = tile;
            bestDistance = distance;
            bestDx = dx;
            bestDy = dy;
        }
        cursorIndex = best;
        cursorCol = tileX[best];
        cursorRow = tileY[best];
    }

    /**
     * Maps arrow keys onto the shared text box: up and down move one step, left and right one
     * page. Any other key returns before the dialog region is marked, so nothing is repainted.
     */
    private static void scrollDialog(int key) {
        if (KeyMask.isUp(key)) {
            textBox.scroll(-1);
        }
        else if (KeyMask.isDown(key)) {
            textBox.scroll(1);
        }
        else if (KeyMask.isLeft(key)) {
            textBox.pageUp();
        }
        else {
            if (!KeyMask.isRight(key)) {
                return;
            }
            textBox.pageDown();
        }
        markDirty(4096);
    }

    /**
     * Marks a matching pair for the player at a cost of 400 points, nothing when help is free. Any
     * previous hint is cleared and its regions marked for repaint first. Too few points queues
     * event 4, a board without pairs queues event 6; the two -200 popups together show the 400
     * charged.
     */
    private static void useHint() {
        hintA = -1;
        hintB = -1;
        markDirty(4);
        markDirty(8);
        if (scoreTotal < 400 && freeHelp != 1) {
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

    /**
     * Starts the paid shuffle: charges 750 unless help is free, sets every grid cell's fade value
     * to 3 and enters state 10, where updateGame fades the board out, calls shuffleBoard and fades
     * it back in. Too few points queues event 5 instead.
     */
    private static void useShuffle() {
        hintA = -1;
        hintB = -1;
        markDirty(4);
        markDirty(8);
        if (scoreTotal < 750 && freeHelp != 1) {
            triggerEvent(5);
            return;
        }
        if (freeHelp == 0) {
            adjustScore(-750);
        }
        shuffleMode = 0;
        shuffleFrames = new byte[boardCols][boardRows][boardLayers];
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                for (int layer = 0; layer < boardLayers; layer++) {
                    shuffleFrames[col][row][layer] = 3;
                }
            }
        }
        gameState = 10;
    }

    /**
     * Loads fonts and sprite sheets in a fixed order, reporting progress from 74 to 98. Sheets are
     * cut into fixed frame sizes the drawing code relies on: 22x28 faces and fade frames, matching
     * the 11 and 14 pixel grid step times two, 31x38 markers, 28x25 HUD icons and 6x6 dialog
     * border pieces. The menu background is loaded only if not already present.
     */
    private static void loadImages() {
        MainScreen.setProgress(74);
        // The highlight font is built with fontPalette, so startGame loads the palette before
        // calling this method.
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

    /**
     * Frees fonts and sprite sheets and drops image references. Font ids return to -1 and each
     * sheet is checked for null, so a second call skips what is already gone; the six splash image
     * slots are cleared before the array is dropped.
     */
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
            for (int i = 0; i < 6; i++) {
                splashImages[i] = null;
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

    /**
     * Called once per paint: grows the dialog one step up to 3 and ages it up to 12, but only
     * while no pair fade runs, so a dialog queued by a removal waits until the fade ends.
     * onKeyPressed accepts a dismissal only once dialogAge reaches 6, or 12 for event 6.
     */
    private static void advanceDialog() {
        if (dialogFrame < 3 && pendingFrames == -1) {
            dialogFrame += 1;
            markDirty(4096);
        }
        if (dialogAge < 12 && pendingFrames == -1) {
            dialogAge += 1;
        }
    }

    /**
     * Claims the first free of the two popup slots for a number floating from a tile; with both
     * busy the popup is dropped. Java's % keeps the sign of nextInt, so the drift stored at index
     * 3 is -3 to 3 pixels per update.
     */
    private static void showScorePopup(int tile, int points) {
        markDirty(64);
        for (int slot = 0; slot < 2; slot++) {
            if (popups[slot][0] != -1) {
                continue;
            }
            popups[slot][0] = tile;
            popups[slot][1] = points;
            popups[slot][2] = 0;
            popups[slot][3] = random.nextInt() % 4;
            return;
        }
    }

    /**
     * Moves the displayed score 25 points per update towards scoreTotal, clamping on the last
     * step: from 0 to 110 it shows 25, 50, 75, 100 and then 110.
     */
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

    /**
     * Books a score change into one of three parts by its exact amount: +100 to pair points, -400
     * to hint costs, -750 to shuffle costs; any other amount changes no part. scoreTotal is
     * rebuilt as their sum, which lets the level breakdown show each part.
     */
    private static void adjustScore(int points) {
        if (points == 100) {
            pairPoints += 100;
        }
        else if (points == -400) {
            hintCosts -= 400;
        }
        else if (points == -750) {
            shuffleCosts -= 750;
        }
        scoreTotal = pairPoints + hintCosts + shuffleCosts;
        markDirty(512);
    }

    /**
     * Returns 1 if any two distinct free tiles match. Removed tiles have tileFree 0, which also
     * keeps areSameGroup from pairing two -1 types.
     */
    private static byte hasMatchingPair() {
        for (int a = 0; a < tileCount; a++) {
            if (tileFree[a] != 1) {
                continue;
            }
            for (int b = 0; b < tileCount; b++) {
                if (tileFree[b] != 1 || areSameGroup(tileType[a], tileType[b]) != 1 || a == b) {
                    continue;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Stores the first matching pair in hintA and hintB, starting the outer scan at scanStart and
     * wrapping, then moves scanStart past the tile found so repeated hints cycle through different
     * pairs. With 144 tiles and scanStart 143 the scan checks 143, 0, 1 and on; a+1 may equal
     * tileCount, which the modulo wraps next time. Both stay unchanged when no pair exists.
     */
    private static void findMatchingPair() {
        for (int n = 0; n < tileCount; n++) {
            int a = (n + scanStart) % tileCount;
            if (tileFree[a] != 1) {
                continue;
            }
            for (int b = 0; b < tileCount; b++) {
                if (tileFree[b] != 1 || areSameGroup(tileType[a], tileType[b]) != 1 || a == b) {
                    continue;
                }
                hintA = a;
                hintB = b;
                scanStart = a + 1;
                return;
            }
        }
    }

    /**
     * Returns 1 when at least two tiles are free, the minimum for any pair whatever their types.
     */
    private static byte hasEnoughFreeTiles() {
        int free = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileFree[tile] != 1) {
                continue;
            }
            free++;
        }
        if (free < 2) {
            return 0;
        }
        return 1;
    }

    /**
     * Redistributes the types of remaining tiles and returns 1 if a pair is then available.
     * Positions never change, only types. First each remaining tile swaps types with the first
     * remaining tile from a random start, possibly itself. Then for each free tile not yet dealt,
     * the first undealt remaining tile of a matching group has its type swapped onto a random free
     * undealt tile, so free tiles tend to come in matching pairs.
     */
    private static byte shuffleBoard() {
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileType[tile] == -1) {
                continue;
            }
            int start = Math.abs(random.nextInt());
            for (int n = 0; n < tileCount; n++) {
                int other = (n + start) % tileCount;
                if (tileType[other] == -1) {
                    continue;
                }
                int type = tileType[tile];
                tileType[tile] = tileType[other];
                tileType[other] = type;
                break;
            }
        }
        // Tiles whose type is settled are marked so they are neither taken as a partner nor
        // overwritten by a later swap.
        byte[] dealt = new byte[tileCount];
        for (int tile = 0; tile < tileCount; tile++) {
            if (tileFree[tile] != 1 || dealt[tile] != 0) {
                continue;
            }
            // The free tile is settled before the partner search so it cannot be chosen as its own
            // partner.
            dealt[tile] = 1;
            int partner;
            for (partner = 0; partner < tileCount; partner++) {
                if (tileType[partner] == -1 || dealt[partner] != 0 || areSameGroup(tileType[partner], tileType[tile]) != 1) {
                    continue;
                }
                int start = Math.abs(random.nextInt());
                for (int n = 0; n < tileCount; n++) {
                    int other = (n + start) % tileCount;
                    if (tileFree[other] != 1 || dealt[other] != 0) {
                        continue;
                    }
                    dealt[other] = 1;
                    int type = tileType[partner];
                    tileType[partner] = tileType[other];
                    tileType[other] = type;
                    break;
                }
                // Only the first partner found is used for each free tile, whether or not a free
                // undealt tile was left to receive its type.
                break;
            }
        }
        if (hasMatchingPair() == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Requests garbage collection and waits 50 ms to give it time to run; an interrupted sleep is
     * ignored.
     */
    private static void runGc() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception ignore) {
        }
    }

    /**
     * onShow and initLevel centre the board from these values, so they must be set before either
     * runs.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Seeds the shared score table with ten default entries, mode 0 from defaultScoresA and mode 1
     * from the ten times larger defaultScoresB, matching the level totals that gameMode 1 adds up;
     * any other mode adds nothing. The table is saved either way.
     */
    public static void initScoreboard(int mode) {
        scoreStore = MainScreen.scoreTable;
        if (mode == 0) {
            for (int i = 0; i < defaultRecordNames.length; i++) {
                scoreStore.addEntry(defaultRecordNames[i], defaultScoresA[i]);
            }
        }
        else if (mode == 1) {
            for (int i = 0; i < defaultRecordNames.length; i++) {
                scoreStore.addEntry(defaultRecordNames[i], defaultScoresB[i]);
            }
        }
        scoreStore.save();
    }

    /**
     * Reads a resource as big-endian 16-bit values: bytes 0x12 0x34 give 0x1234. A trailing odd
     * byte is ignored; a missing resource or one shorter than two bytes gives null.
     */
    private static short[] loadShortResource(String name) {
        byte[] bytes;
        if ((bytes = Gfx.loadBytes(name)) != null && bytes.length >= 2) {
            short[] shorts = new short[bytes.length / 2];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] |= (bytes[i * 2 + 1] & 0xFF);
                shorts[i] |= (bytes[i * 2 + 0] & 0xFF) << 8;
            }
            return shorts;
        }
        return null;
    }

    /**
     * Binds the shared score table, text bank and text box from MainScreen and loads music, font
     * palette, fonts and images before any level starts, reporting progress from 70 to 100. The
     * palette is loaded before loadImages because the highlight font is built from it.
     */
    public static void startGame() {
        scoreStore = MainScreen.scoreTable;
        texts = MainScreen.texts;
        textBox = MainScreen.textBox;
        MainScreen.setProgress(70);
        loadGameMusic();
        fontPalette = loadShortResource("");
        loadImages();
        defaultFontId = 0;
        Gfx.useFont(defaultFontId);
        runGc();
        MainScreen.setProgress(100);
    }

    /**
     * Starts the current levelIndex from scratch with help charged again, restarts the music on
     * the next update and drops key state held over from the menu.
     */
    public static void resumeGame() {
        freeHelp = 0;
        initLevel(levelIndex);
        restartMusic = 1;
        runGc();
        KeyMask.keyFlags = 0;
    }

    /**
     * Stops all sound and leaves the menu with index 1 selected; the -1 result is passed back to
     * the caller.
     */
    public static int pauseGame() {
        if (MainScreen.sound != null) {
            MainScreen.sound.stop();
        }
        MainScreen.stopSound();
        MainScreen.selectedIndex = 1;
        restartMusic = 0;
        return -1;
    }

    /**
     * Restores the screen when the canvas is shown again. An open dialog is rebuilt fully grown
     * but with age 0, so it has to stay up again before it can be dismissed. The board is
     * recentred for the current size: width 360 with 30 columns gives (360 - 31 * 11) >> 1 = 9 px;
     * shift binds after subtraction.
     */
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
        // In state 2 the HUD slides in again from 30 px off screen.
        if (gameState == 2) {
            stateTimer = 30;
        }
        else if (gameState == 7) {
            // State 7 draws the shared text box, so the level info text is rebuilt.
            showLevelInfo();
        }
    }

    /**
     * Sets up a fresh level. Geometry comes first, then per-tile arrays, counters and
     * geometry-based flags; the free flags must exist before shuffleBoard, which uses them to
     * place matching types on free tiles, and dealTiles must give every tile a type before that.
     * The cursor starts on the first selectable tile, the intro event is queued and the
     * previous-paint snapshot is aligned so the first partial repaint erases nothing stale.
     */
    private static void initLevel(int level) {
        loadLevel(level);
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
        // Both popup slots start free (tile -1).
        popups = new int[2][4];
        for (int i = 0; i < 2; i++) {
            popups[i][0] = -1;
        }
        // The HUD starts 30 px off screen and slides in as updateGame counts this down.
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
        // A random start keeps the first hint from always being the lowest-index pair.
        scanStart = Math.abs(random.nextInt()) % tileCount;
        updateAllTileFlags();
        updateAllTilesFree();
        dealTiles();
        shuffleBoard();
        for (int i = 0; i < tileCount; i++) {
            if (tileSelectable[i] == 1) {
                cursorIndex = i;
                cursorCol = tileX[i];
                cursorRow = tileY[i];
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
        for (int i = 0; i < 2; i++) {
            prevPopupTile[i] = -1;
            prevPopupAge[i] = -1;
        }
    }

    /**
     * Shifts the key into the 11-entry history and compares its tail with each stored sequence. A
     * match consumes the key and acts: sequence 0 hands a non-empty board to automatic solving in
     * state 12, removing cursor, popups and all queued dialogs; sequence 1 makes hints and
     * shuffles free; sequence 2 unlocks all six levels. A full repaint follows.
     */
    private static byte checkKeySequence(int key) {
        int i;
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = key;
        for (int sequence = 0; sequence < keySequences.length; sequence++) {
            for (i = 0; i < keySequences[sequence].length; i++) {
                // The sequence is lined up with the newest keys: a 7-key sequence is compared with
                // history entries 4 to 10.
                if (keySequences[sequence][i] != keyHistory[keyHistory.length - keySequences[sequence].length + i]) {
                    break;
                }
            }
            // The loop ran to the end only if every key matched.
            if (i != keySequences[sequence].length) {
                continue;
            }
            switch (sequence) {
                case 0: {
                    if (tilesLeft == 0) {
                        break;
                    }
                    cursorIndex = -1;
                    gameState = 12;
                    for (int slot = 0; slot < 2; slot++) {
                        popups[slot][0] = -1;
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

    /**
     * Routes a key by gameState. In play an open dialog takes priority: once it has aged enough,
     * fire closes it and for some events moves the game on, while arrow keys scroll long text.
     * Without a dialog, fire picks and matches tiles, the hint and shuffle keys call useHint and
     * useShuffle, and star and pound request a tilt step. Countdown states jump to their end on
     * fire, and the shuffle animation can be cut short.
     */
    public static void onKeyPressed(int key) {
        System.out.println("KeyCode=" + key + "::canvas" + 57);
        if (gameState == 2) {
            if (KeyMask.isFire(key)) {
                // Fire in state 2 only resets the dialog growth; updateGame moves on to play at
                // its next call anyway.
                dialogFrame = 0;
                dialogAge = 0;
                return;
            }
        } else if (gameState == 3) {
            // Key sequences are checked first so their keys never reach the board.
            if (checkKeySequence(key) == 1) {
                return;
            }
            if (activeEvent != -1 && pendingFrames == -1) {
                // Minimum display time: 6 paints, or 12 for event 6.
                if ((activeEvent != 6 && dialogAge >= 6) || (activeEvent == 6 && dialogAge >= 12)) {
                    if (KeyMask.isFire(key)) {
                        // Closing event 2 queues event 1.
                        if (activeEvent == 2) {
                            triggerEvent(1);
                        } else if (activeEvent == 7) {
                            // Event 7 ends the level with no moves left: a single level goes to
                            // state 5, which submits 0, while a series first shows the event 13
                            // summary.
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
                        // Runs after the event's own step, which may already have queued a further
                        // event in another slot.
                        closeEvent();
                    } else if (dialogScrolls) {
                        scrollDialog(key);
                    }
                }
            } else if (pendingFrames == -1 && cursorIndex != -1) { // no cursor when auto-solve has cleared the board
                if (KeyMask.isFire(key)) {
                    // Any fire clears a displayed hint.
                    hintA = -1;
                    hintB = -1;
                    markDirty(4);
                    markDirty(8);
                    // No first tile yet: a free tile becomes the first choice, a blocked one
                    // queues event 2.
                    if (firstSelected == -1) {
                        if (tileFree[cursorIndex] == 1) {
                            firstSelected = cursorIndex;
                            return;
                        }
                        triggerEvent(2);
                        return;
                    }
                    // Second press: a different free tile of the same group scores 100, removes
                    // both and starts a three-update fade. Pressing the first tile again just
                    // clears the choice without any event.
                    if (tileFree[cursorIndex] == 1 && firstSelected != cursorIndex) {
                        if (areSameGroup(tileType[firstSelected], tileType[cursorIndex]) == 1) {
                            adjustScore(100);
                            removeTile(firstSelected);
                            removeTile(cursorIndex);
                            // The fade is set after removeTile so the removed tiles are still
                            // drawn, faded, at their positions.
                            pendingFrames = 3;
                            pendingA = firstSelected;
                            pendingB = cursorIndex;
                            showScorePopup(firstSelected, 50);
                            showScorePopup(cursorIndex, 50);
                            // The cursor's tile is gone, so the cursor steps inward: right from
                            // the left half, left from the right half.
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
                    // Reached after a match, a mismatch or a repeated press; the choice is always
                    // cleared.
                    firstSelected = -1;
                    markDirty(2);
                    return;
                }
                // Keypad 7 or two further key codes ask for a hint, allowed when hints are enabled
                // for this game or help is free.
                if ((key == Canvas.KEY_NUM7 || key == 122 || key == 121)
                        && (hintsEnabled == 1 || freeHelp == 1)) {
                    useHint();
                    return;
                }
                // Keypad 9 or one further key code shuffle under the same conditions.
                if ((key == Canvas.KEY_NUM9 || key == 99)
                        && (shuffleEnabled == 1 || freeHelp == 1)) {
                    useShuffle();
                    return;
                }
                // Star and pound each request one tilt step, three frames in updateGame.
                if (key == Canvas.KEY_STAR) {
                    animFlagX = 1;
                    return;
                }
                if (key == Canvas.KEY_POUND) {
                    animFlagY = 1;
                    return;
                }
            }
        } else if (gameState == 7) {
            if (KeyMask.isFire(key)) {
                // Fire ends the countdown at once; updateGame acts when stateTimer is 30.
                stateTimer = 30;
                return;
            }
        } else if (gameState == 5 || gameState == 4 || gameState == 6 || gameState == 8) {
            if (KeyMask.isFire(key)) {
                stateTimer = 30;
                return;
            }
        } else if (gameState == 10) {
            if (KeyMask.isFire(key)) {
                // Fire during the fade-out shuffles at once; during the fade-in the shuffle has
                // already happened. Either way play resumes with a full repaint.
                if (shuffleMode == 0 && shuffleBoard() == 0) {
                    if (scoreTotal < 750) {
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
            if (KeyMask.isFire(key)) {
                // Fire moves on as updateGame does for state 11: the next level, or after the last
                // one the final summary.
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
                scrollDialog(key);
            }
        } else if (gameState == 9) {
            // The final summary closes only after 6 paints; fire submits the accumulated total.
            if (dialogAge >= 6) {
                if (KeyMask.isFire(key)) {
                    closeEvent();
                    MainScreen.submitScore(true, totalScore);
                    MainScreen.stopSound();
                } else if (dialogScrolls) {
                    scrollDialog(key);
                }
            }
        }
    }

    /**
     * Advances the current state by one step. State 3 checks for a cleared board, moves the cursor
     * from held arrows, counts play time, steps the tilt, HUD slide, score counter and removal
     * fade, and after a fade decides which tip to queue. State 12 removes pairs automatically, 10
     * runs the shuffle fade, 4 to 8 count stateTimer up to 30 before submitting a score or moving
     * on, and 11 loads the next level or the final summary.
     */
    public static void updateGame() {
        // Restart requested by resumeGame or onShow.
        if (restartMusic == 1) {
            restartMusic = 0;
            MainScreen.stopSound();
            MainScreen.sound.play(gameMusic);
            loadGameMusic();
            playSoundThrottled(gameMusic, 0);
        }
        if (gameState == 2) {
            // State 2 lasts one update: the dialog restarts its growth and play begins with a full
            // repaint.
            dialogFrame = 0;
            dialogAge = 0;
            gameState = 3;
            markDirty(8192);
        } else if (gameState == 3) {
            if (activeEvent == -1) {
                // A cleared board is judged only after the last fade ends, so the last pair is
                // seen disappearing.
                if (tilesLeft == 0 && pendingFrames == -1) {
                    levelScore = scoreTotal;
                    // 120 points per whole minute left of 30: 330000 ms elapsed leaves 1470000 ms,
                    // 24 whole minutes, 2880 points. The sum is then multiplied by the level
                    // number, so 3600 points on the third level give (3600 + 2880) * 3 = 19440.
                    timeBonus = (int) ((1800000L - elapsedMs) / 60000L * 120L);
                    if (timeBonus < 0) {
                        timeBonus = 0;
                    }
                    levelScore += timeBonus;
                    levelScore *= levelIndex + 1;
                    triggerEvent(11);
                } else {
                    boolean moved = false;
                    // Held-key bits: 1 up, 2 down, 8 right, 4 left. A new direction moves at once;
                    // while the same direction stays held the cursor waits three updates and then
                    // moves every update, since directionRepeat has passed 3.
                    if ((KeyMask.keyFlags & 0x1) == 1) {
                        if (lastDirection != 1 || directionRepeat > 3) {
                            selectTileUp();
                        }
                        if (lastDirection != 1) {
                            directionRepeat = 0;
                        }
                        lastDirection = 1;
                        moved = true;
                    }
                    if ((KeyMask.keyFlags & 0x2) == 2) {
                        if (lastDirection != 2 || directionRepeat > 3) {
                            selectTileDown();
                        }
                        if (lastDirection != 2) {
                            directionRepeat = 0;
                        }
                        lastDirection = 2;
                        moved = true;
                    }
                    if ((KeyMask.keyFlags & 0x8) == 8) {
                        if (lastDirection != 8 || directionRepeat > 3) {
                            selectTileRight();
                        }
                        if (lastDirection != 8) {
                            directionRepeat = 0;
                        }
                        lastDirection = 8;
                        moved = true;
                    }
                    if ((KeyMask.keyFlags & 0x4) == 4) {
                        if (lastDirection != 4 || directionRepeat > 3) {
                            selectTileLeft();
                        }
                        if (lastDirection != 4) {
                            directionRepeat = 0;
                        }
                        lastDirection = 4;
                        moved = true;
                    }
                    if (!moved) {
                        lastDirection = 0;
                    } else {
                        directionRepeat++;
                    }
                    // Blink counters run only while their tip is open; back in play they reset so
                    // the icons show steadily.
                    if (hintBlink != 0) {
                        hintBlink = 0;
                        markDirty(512);
                    }
                    if (shuffleBlink != 0) {
                        shuffleBlink = 0;
                        markDirty(512);
                    }
                    long now;
                    long delta = (now = System.currentTimeMillis()) - lastTickMs;
                    // Gaps of 500 ms or more, such as while hidden, and non-positive ones are not
                    // counted as play time.
                    if (delta < 500L && delta > 0L) {
                        elapsedMs += delta;
                        // The clock region is repainted only when the whole second changes.
                        if (lastSecond != (int) (elapsedMs / 1000L)) {
                            markDirty(256);
                            lastSecond = (int) (elapsedMs / 1000L);
                        }
                    }
                    lastTickMs = now;
                    // A tilt step runs from one rest frame (0, 3 or 6) to the next. From 0 moving
                    // up a request shows 1, 2, 3 and stops; the next shows 4, 5, 6 and flips the
                    // direction, so further requests go 5, 4, 3 and then 2, 1, 0. The request flag
                    // is cleared on the first step.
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
                    // While the HUD slides in, every HUD region is repainted each update.
                    if (stateTimer > 0) {
                        stateTimer--;
                        markDirty(128);
                        markDirty(256);
                        markDirty(512);
                        markDirty(1024);
                    }
                    animateScore();
                    pulse = (pulse + 1) % 5;
                    // The first-choice and cursor markers pulse, so their regions are redrawn each
                    // update.
                    if (firstSelected != -1) {
                        markDirty(2);
                    }
                    markDirty(1);
                    if (hintA != -1 && hintB != -1) {
                        markDirty(4);
                        markDirty(8);
                    }
                    // pendingFrames counts 3, 2, 1, 0 as fade frames; at 0 the removal is finished
                    // and the board is judged once.
                    if (pendingFrames > 0) {
                        pendingFrames--;
                        markDirty(16);
                        markDirty(32);
                    } else if (pendingFrames != -1) {
                        markDirty(16);
                        markDirty(32);
                        byte hasPair = hasMatchingPair();
                        byte enoughFree = hasEnoughFreeTiles();
                        // No pair left: if a shuffle is possible (at least two free tiles, shuffle
                        // enabled, affordable or free) or the board is empty, event 6 is queued
                        // when a shuffle can be paid and tiles remain, else event 3; otherwise
                        // event 7, which ends the level when closed.
                        if (hasPair == 0) {
                            if ((enoughFree != 0
                                    && ((scoreTotal >= 750 || freeHelp != 0) && shuffleEnabled != 0))
                                    || tilesLeft == 0) {
                                if ((scoreTotal >= 750 || freeHelp == 1) && tilesLeft != 0) {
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
                        // Once the score covers a shuffle or a hint the matching tip is queued;
                        // triggerEvent lets each tip through once per level.
                        if (scoreTotal >= 750) {
                            triggerEvent(9);
                        } else if (scoreTotal >= 400) {
                            triggerEvent(8);
                        }
                    }
                }
            } else if (activeEvent == 8) {
                // While the hint tip is open its HUD icon blinks; the same for the shuffle tip and
                // icon.
                hintBlink++;
                markDirty(512);
            } else if (activeEvent == 9) {
                shuffleBlink++;
                markDirty(512);
            }
            // Popups age each update and free their slot at age 10.
            for (int slot = 0; slot < 2; slot++) {
                if (popups[slot][0] != -1) {
                    popups[slot][2]++;
                    if (popups[slot][2] == 10) {
                        popups[slot][0] = -1;
                    }
                    markDirty(64);
                }
            }
        } else if (gameState == 12) {
            // Automatic solving: the HUD slides in and each pair removed gets the same
            // three-update fade before the next pair is chosen.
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
                    // With chance one in 30 a hint cost is charged, provided the score exceeds the
                    // hint costs charged so far.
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
                    for (int tile = 0; tile < tileCount; tile++) {
                        if (tileSelectable[tile] == 1) {
                            cursorIndex = tile;
                            cursorCol = tileX[tile];
                            cursorRow = tileY[tile];
                            break;
                        }
                    }
                    gameState = 3;
                    if (tilesLeft != 0) {
                        triggerEvent(7);
                    }
                } else {
                    // No pair but free tiles remain: the board is shuffled, charged only if the
                    // score exceeds the shuffle costs charged so far.
                    if (scoreTotal > Math.abs(shuffleCosts)) {
                        adjustScore(-750);
                    }
                    shuffleBoard();
                }
                // Each round adds up to 17999 ms to the clock, so the time bonus shrinks.
                elapsedMs += Math.abs(random.nextInt() % 18000);
            }
            // Charges can push the total below zero; it is floored here without changing its
            // parts.
            if (scoreTotal < 0) {
                scoreTotal = 0;
            }
            animateScore();
            return;
        } else if (gameState == 4) {
            // Counts up to 30 while the HUD, drawn at the stateTimer offset, slides out, then
            // submits the level score.
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                MainScreen.submitScore(true, levelScore);
                MainScreen.stopSound();
            } else {
                stateTimer++;
            }
        } else if (gameState == 5) {
            // Same countdown after a single level ends without moves; the submitted score is 0.
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                MainScreen.submitScore(true, 0);
                MainScreen.stopSound();
            } else {
                stateTimer++;
            }
        } else if (gameState == 6) {
            // Same countdown, then state 11 loads the next level.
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
            // Same countdown ending a series; the accumulated total is submitted.
            if (stateTimer == 30) {
                Gfx.useFont(defaultFontId);
                MainScreen.submitScore(true, totalScore);
                MainScreen.stopSound();
            } else {
                stateTimer++;
            }
        } else if (gameState == 10) {
            // The shuffle fade sweeps column by column: each update processes columns from the
            // left until it has handled one that still held an untouched cell (3 while fading out,
            // -1 while fading in), so one more column starts every update while earlier ones keep
            // stepping. Fading out counts 3 down to -1, fading in -1 up to 3.
            boolean untouched = false;
            boolean done = true;
            for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < boardRows; row++) {
                    for (int layer = 0; layer < boardLayers; layer++) {
                        if (shuffleMode == 0) {
                            if (shuffleFrames[col][row][layer] == 3) {
                                untouched = true;
                            }
                            if (shuffleFrames[col][row][layer] < 0) {
                            } else {
                                shuffleFrames[col][row][layer]--;
                                done = false;
                            }
                        } else {
                            if (shuffleFrames[col][row][layer] == -1) {
                                untouched = true;
                            }
                            if (shuffleFrames[col][row][layer] >= 3) {
                            } else {
                                shuffleFrames[col][row][layer]++;
                                done = false;
                            }
                        }
                    }
                }
                if (untouched) {
                    break;
                }
            }
            // Fade-out done: types are shuffled while hidden and the fade-in begins, queuing event
            // 7 or 6 by score if no pair results. Fade-in done: play resumes with a full repaint.
            if (done) {
                if (shuffleMode == 0) {
                    shuffleMode = 1;
                    if (shuffleBoard() == 0) {
                        if (scoreTotal < 750) {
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
            // Reached after the state 6 and 7 countdowns: the next level starts, or after the last
            // level the final summary opens.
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

    /**
     * Restores settings and, when one was saved, a game in progress, reading fields in exactly the
     * order saveState writes them. Nothing is read unless the leading string equals the one
     * saveState writes. Geometry comes from levels.bin again and only tile types are stored; any
     * exception stops reading and keeps what was read so far.
     */
    public static final void loadState(DataInputStream in) {
        try {
            if (in.readUTF().equals("1.3.6")) {
                unlockedLevels = in.readByte();
                hintsSetting = in.readByte();
                shuffleSetting = in.readByte();
                tipsSetting = in.readByte();
                // Flag byte: 1 means a game snapshot follows.
                if (in.readByte() == 1) {
                    eventQueue = new int[4];
                    eventShown = new byte[15];
                    levelScores = new int[6];
                    MainScreen.hasSavedGame = 1;
                    MainScreen.selectedIndex = 1;
                    gameMode = in.readByte();
                    levelIndex = in.readByte();
                    hintsEnabled = in.readByte();
                    shuffleEnabled = in.readByte();
                    gameState = in.readByte();
                    freeHelp = in.readByte();
                    activeEvent = in.readByte();
                    activeQueueSlot = in.readByte();
                    lastQueued = in.readByte();
                    for (int i = 0; i < 4; i++) {
                        eventQueue[i] = in.readByte();
                    }
                    for (int i = 0; i < 15; i++) {
                        eventShown[i] = in.readByte();
                    }
                    pairPoints = in.readInt();
                    hintCosts = in.readInt();
                    shuffleCosts = in.readInt();
                    scoreTotal = in.readInt();
                    timeBonus = in.readInt();
                    levelScore = in.readInt();
                    totalScore = in.readInt();
                    for (int i = 0; i < 6; i++) {
                        levelScores[i] = in.readInt();
                    }
                    elapsedMs = in.readLong();
                    tilesLeft = in.readShort();
                    cursorIndex = in.readShort();
                    cursorCol = in.readByte();
                    cursorRow = in.readByte();
                    firstSelected = in.readShort();
                    hintA = in.readShort();
                    hintB = in.readShort();
                    animDirX = in.readByte();
                    animDirY = in.readByte();
                    animFrameX = in.readByte();
                    animFrameY = in.readByte();
                    shuffleMode = in.readByte();
                    // Geometry must be loaded before the tile types can be read, since tileCount
                    // comes from the level.
                    loadLevel(levelIndex);
                    tileType = new int[tileCount];
                    for (int i = 0; i < tileCount; i++) {
                        tileType[i] = in.readInt();
                    }
                    tileFree = new byte[tileCount];
                    tileVisible = new byte[tileCount];
                    tileSelectable = new byte[tileCount];
                    popups = new int[2][4];
                    shuffleFrames = new byte[boardCols][boardRows][boardLayers];
                    MainScreen.gameMode = gameMode;
                    MainScreen.scoreMode = gameMode;
                    MainScreen.listMode = gameMode;
                    // Removed tiles leave the grid before any flags are computed so they neither
                    // block nor cover their neighbours.
                    for (int i = 0; i < tileCount; i++) {
                        if (tileType[i] == -1) {
                            tileGrid[tileX[i]][tileY[i]][tileZ[i]] = -1;
                        }
                    }
                    // Remaining tiles recompute visibility and freedom; removed tiles keep the
                    // zero flags of the new arrays.
                    for (int i = 0; i < tileCount; i++) {
                        if (tileType[i] == -1) {
                            continue;
                        }
                        computeTileFlags(i);
                        updateTileFree(i);
                    }
                    // Fade values are set to the finished end of the saved shuffle phase: -1 after
                    // fade-out, 3 after fade-in. A game saved in state 10 therefore resumes by
                    // shuffling and fading in, or by returning to play.
                    for (int col = 0; col < boardCols; col++) {
                        for (int row = 0; row < boardRows; row++) {
                            for (int layer = 0; layer < boardLayers; layer++) {
                                if (shuffleMode == 0) {
                                    shuffleFrames[col][row][layer] = -1;
                                }
                                else {
                                    shuffleFrames[col][row][layer] = 3;
                                }
                            }
                        }
                    }
                    // Transient state that is not saved is reset: fade, popups, hint scan start
                    // and the previous-paint snapshot.
                    scanStart = Math.abs(random.nextInt()) % tileCount;
                    pulse = 0;
                    pendingA = -1;
                    pendingB = -1;
                    pendingFrames = -1;
                    // The score display starts at the total instead of counting up from 0.
                    displayedScore = scoreTotal;
                    for (int i = 0; i < 2; i++) {
                        popups[i][0] = -1;
                    }
                    prevCursor = cursorIndex;
                    prevFirst = firstSelected;
                    prevHintA = hintA;
                    prevHintB = hintB;
                    prevPendingA = pendingA;
                    prevPendingB = pendingB;
                    prevPopupTile = new int[2];
                    prevPopupAge = new int[2];
                    for (int i = 0; i < 2; i++) {
                        prevPopupTile[i] = -1;
                        prevPopupAge[i] = -1;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes the settings and, when MainScreen.hasSavedGame is 1, the game snapshot in the order
     * loadState reads it. Values written with writeByte keep only their low 8 bits and must fit a
     * byte; tile indices go out as shorts, scores as ints and the clock as a long. Write errors
     * are swallowed.
     */
    public static final void saveState(DataOutputStream out) {
        try {
            out.writeUTF("1.3.6");
            out.writeByte(unlockedLevels);
            out.writeByte(hintsSetting);
            out.writeByte(shuffleSetting);
            out.writeByte(tipsSetting);
            out.writeByte(MainScreen.hasSavedGame);
            if (MainScreen.hasSavedGame == 1) {
                out.writeByte(gameMode);
                out.writeByte(levelIndex);
                out.writeByte(hintsEnabled);
                out.writeByte(shuffleEnabled);
                out.writeByte(gameState);
                out.writeByte(freeHelp);
                out.writeByte(activeEvent);
                out.writeByte(activeQueueSlot);
                out.writeByte(lastQueued);
                for (int i = 0; i < 4; i++) {
                    out.writeByte(eventQueue[i]);
                }
                for (int i = 0; i < 15; i++) {
                    out.writeByte(eventShown[i]);
                }
                out.writeInt(pairPoints);
                out.writeInt(hintCosts);
                out.writeInt(shuffleCosts);
                out.writeInt(scoreTotal);
                out.writeInt(timeBonus);
                out.writeInt(levelScore);
                out.writeInt(totalScore);
                for (int i = 0; i < 6; i++) {
                    out.writeInt(levelScores[i]);
                }
                out.writeLong(elapsedMs);
                out.writeShort(tilesLeft);
                out.writeShort(cursorIndex);
                out.writeByte(cursorCol);
                out.writeByte(cursorRow);
                out.writeShort(firstSelected);
                out.writeShort(hintA);
                out.writeShort(hintB);
                out.writeByte(animDirX);
                out.writeByte(animDirY);
                out.writeByte(animFrameX);
                out.writeByte(animFrameY);
                out.writeByte(shuffleMode);
                // Only types are written; loadState rebuilds positions and flags from the level
                // data.
                for (int i = 0; i < tileCount; i++) {
                    out.writeInt(tileType[i]);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Filters and queues a dialog event. Event 1 needs tips on; events 2, 3, 8 and 9 need tips on
     * and pass once per level through eventShown; 4 needs hints enabled, 5 and 6 shuffle enabled,
     * 8 also hints and 9 also shuffle enabled; -1 is ignored. Other ids always pass.
     */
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

    /**
     * Empties all four slots and closes any dialog; initLevel and the automatic-solve sequence use
     * it.
     */
    private static void resetEventQueue() {
        eventQueue = new int[4];
        lastQueued = 0;
        activeEvent = -1;
        activeQueueSlot = 0;
        for (int i = 0; i < 4; i++) {
            eventQueue[i] = -1;
        }
    }

    /**
     * Puts the event in the first empty slot from lastQueued onward, wrapping over the four slots;
     * with all four occupied the event is dropped.
     */
    private static void enqueueEvent(int eventId) {
        for (int n = 0, slot = 0; n < 4; n++) {
            if (eventQueue[slot = (n + lastQueued) % 4] == -1) {
                eventQueue[slot] = eventId;
                lastQueued = slot;
                return;
            }
        }
    }

    /**
     * Empties the slot of the shown event; the next paint's showNextEvent brings up whatever else
     * is queued. The full repaint clears the dialog area.
     */
    private static void closeEvent() {
        eventQueue[activeQueueSlot] = -1;
        activeEvent = -1;
        markDirty(8192);
    }

    /**
     * With no dialog open, shows the first queued event found from activeQueueSlot onward,
     * wrapping, so events come up in ring order.
     */
    private static void showNextEvent() {
        if (activeEvent == -1) {
            for (int n = 0, slot = 0; n < 4; n++) {
                if (eventQueue[slot = (n + activeQueueSlot) % 4] != -1) {
                    activeEvent = eventQueue[slot];
                    activeQueueSlot = slot;
                    showEventDialog(activeEvent);
                    return;
                }
            }
        }
    }

    /**
     * Fills the shared text box for an event and lays it out for the fully grown dialog of 25x21
     * cells of 6 px, 150x126 px, centred: on a 240x320 screen left is 45 and top 97, giving text
     * bounds 50, 100, 185, 217. Event 11 lists pair points, costs of the helps enabled in this
     * game, time bonus and level number, then the level score; events 13 and 14 list level scores
     * and the total.
     */
    private static void showEventDialog(int event) {
        dialogFrame = 0;
        dialogAge = 0;
        textBox.clear();
        if (event == 1) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 2) {
            textBox.append(TextBank.text("gcm"));
        }
        else if (event == 3) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 4) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 5) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 6) {
            textBox.append(TextBank.text("gps"));
        }
        else if (event == 7) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 8) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 9) {
            textBox.append(TextBank.text(""));
        }
        else if (event == 11) {
            textBox.append(TextBank.text("") + " " + pairPoints);
            if (hintsEnabled == 1) {
                textBox.append(TextBank.text("") + " " + hintCosts);
            }
            if (shuffleEnabled == 1) {
                textBox.append(TextBank.text("") + " " + shuffleCosts);
            }
            textBox.append(TextBank.text("") + " " + timeBonus);
            textBox.append(TextBank.text("") + " " + (levelIndex + 1));
            textBox.append("\n");
            textBox.append(TextBank.text("") + " " + levelScore);
        }
        else if (event == 13) {
            // The current level failed and has no recorded score, so only earlier levels are
            // listed.
            for (int level = 0; level < levelIndex; level++) {
                String name = "";
                switch (level) {
                    case 0: {
                        name = TextBank.text("");
                        break;
                    }
                    case 1: {
                        name = TextBank.text("");
                        break;
                    }
                    case 2: {
                        name = TextBank.text("");
                        break;
                    }
                    case 3: {
                        name = TextBank.text("");
                        break;
                    }
                    case 4: {
                        name = TextBank.text("");
                        break;
                    }
                    case 5: {
                        name = TextBank.text("");
                        break;
                    }
                }
                textBox.append(name + ": " + levelScores[level]);
            }
            if (levelIndex != 0) {
                textBox.append("\n");
            }
            textBox.append(TextBank.text("") + " " + totalScore);
        }
        else if (event == 14) {
            // The last level's score was recorded, so it is included.
            for (int level = 0; level <= levelIndex; level++) {
                String name = "";
                switch (level) {
                    case 0: {
                        name = TextBank.text("");
                        break;
                    }
                    case 1: {
                        name = TextBank.text("");
                        break;
                    }
                    case 2: {
                        name = TextBank.text("");
                        break;
                    }
                    case 3: {
                        name = TextBank.text("");
                        break;
                    }
                    case 4: {
                        name = TextBank.text("");
                        break;
                    }
                    case 5: {
                        name = TextBank.text("");
                        break;
                    }
                }
                textBox.append(name + ": " + levelScores[level]);
            }
            if (levelIndex != 0) {
                textBox.append("\n");
            }
            textBox.append(TextBank.text("") + " " + totalScore);
        }
        Gfx.useFont(dialogFontId);
        int width = dialogWidths[3] * 6;
        int height = dialogHeights[3] * 6;
        int left = (screenWidth - width >> 1);
        int top = (screenHeight - height >> 1);
        textBox.setBounds(left + 5, top + 3, left + width - 10, top + height - 6, 8);
        // Decides whether arrow keys scroll the dialog text.
        if (textBox.contentHeight <= textBox.viewHeight) {
            dialogScrolls = false;
        }
        else {
            dialogScrolls = true;
        }
        textBox.layout();
        markDirty(4096);
    }

    /**
     * Fills the text box with a full-screen message for the next level, or a closing message after
     * the last one; state 7 draws it blinking and it never scrolls.
     */
    private static void showLevelInfo() {
        textBox.clear();
        String message = "";
        if (levelIndex != 5) {
            String name = "";
            switch (levelIndex + 1) {
                case 0: {
                    name = TextBank.text("");
                    break;
                }
                case 1: {
                    name = TextBank.text("");
                    break;
                }
                case 2: {
                    name = TextBank.text("");
                    break;
                }
                case 3: {
                    name = TextBank.text("");
                    break;
                }
                case 4: {
                    name = TextBank.text("");
                    break;
                }
                case 5: {
                    name = TextBank.text("");
                    break;
                }
            }
            message = name + " " + TextBank.text("");
        }
        else {
            message = TextBank.text("");
        }
        textBox.append(message);
        Gfx.useFont(defaultFontId);
        Gfx.prepareTextBox(textBox, screenWidth, screenHeight);
        textBox.setBounds(5, 3, screenWidth - 10, screenHeight - 6, 8);
        dialogScrolls = false;
    }

    /**
     * Draws the dialog box at its current growth step, centred; steps 1 to 3 are 5x3, 10x7 and
     * 25x21 cells of 6 px. A white fill inset by one cell comes first, then edge pieces (frames 4
     * to 7) and corners (frames 0 to 3) over it; the text appears only at full size.
     */
    private static void drawDialog(Graphics g) {
        if (dialogFrame == 0) {
            return;
        }
        Gfx.useFont(dialogFontId);
        int cols = dialogWidths[dialogFrame];
        int rows = dialogHeights[dialogFrame];
        int width = cols * 6;
        int height = rows * 6;
        int left = (screenWidth - width >> 1);
        int top = (screenHeight - height >> 1);
        Gfx.setColor(g, 16777215);
        Gfx.fillRect(g, left + 6, top + 6, width - 12, height - 12);
        for (int i = 1; i < cols - 1; i++) {
            dialogSprite.setFrame(4);
            dialogSprite.setPosition(left + i * 6, top);
            dialogSprite.paint(g);
            dialogSprite.setFrame(5);
            dialogSprite.setPosition(left + i * 6, top + (rows - 1) * 6);
            dialogSprite.paint(g);
        }
        for (int i = 1; i < rows - 1; i++) {
            dialogSprite.setFrame(6);
            dialogSprite.setPosition(left, top + i * 6);
            dialogSprite.paint(g);
            dialogSprite.setFrame(7);
            dialogSprite.setPosition(left + (cols - 1) * 6, top + i * 6);
            dialogSprite.paint(g);
        }
        dialogSprite.setFrame(0);
        dialogSprite.setPosition(left, top);
        dialogSprite.paint(g);
        dialogSprite.setFrame(1);
        dialogSprite.setPosition(left + (cols - 1) * 6, top);
        dialogSprite.paint(g);
        dialogSprite.setFrame(2);
        dialogSprite.setPosition(left, top + (rows - 1) * 6);
        dialogSprite.paint(g);
        dialogSprite.setFrame(3);
        dialogSprite.setPosition(left + (cols - 1) * 6, top + (rows - 1) * 6);
        dialogSprite.paint(g);
        if (dialogFrame == 3) {
            Gfx.setColor(g, 0);
            textBox.paint(g, true, dialogScrolls);
        }
    }

    /**
     * Dialogs are the only overlay; both names draw the open dialog, if any.
     */
    private static void drawOverlay(Graphics g) {
        drawDialogIfAny(g);
    }

    private static void drawDialogIfAny(Graphics g) {
        if (activeEvent != -1) {
            Gfx.useFont(dialogFontId);
            drawDialog(g);
        }
    }

    private static void drawBackground(Graphics g) {
        Gfx.drawImage(g, backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the board layer by layer from the bottom so higher tiles overlap lower ones. Per
     * layer: the cell image of each remaining tile one pixel up and left, then visible faces, then
     * the fade frame over the removed pair, then markers: hints frames 10 to 14, first choice 5 to
     * 9, cursor 0 to 4, each plus pulse. A tile at column 4 on layer 1 at tilt frame 0 lands at 44
     * + 2 * 4 + 3 = 55 px right of boardOffsetX.
     */
    private static void drawTiles(Graphics g) {
        for (int layer = 0; layer < boardLayers; layer++) {
            for (int tile = layerFirstTile[layer]; tile <= layerLastTile[layer]; tile++) {
                if (tileType[tile] == -1) {
                    continue;
                }
                byte z = tileZ[tile];
                int x = tileX[tile] * 11 + boardOffsetX - 1 + (z + 1) * offsetXTable[animFrameX];
                int y = tileY[tile] * 14 + boardOffsetY - 1 + (z + 1) * offsetYTable[animFrameY];
                Gfx.drawImage(g, cellImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            for (int tile = layerFirstTile[layer]; tile <= layerLastTile[layer]; tile++) {
                if (tileType[tile] == -1 || tileVisible[tile] != 1) {
                    continue;
                }
                byte z = tileZ[tile];
                int x = tileX[tile] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[tile] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                tileSprite.setFrame(tileType[tile]);
                tileSprite.setPosition(x, y);
                tileSprite.paint(g);
            }
            byte z;
            // Removed tiles keep their coordinates, so the fade is drawn where they stood, on
            // their own layer.
            if (pendingA != -1 && (z = tileZ[pendingA]) == layer) {
                int x = tileX[pendingA] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[pendingA] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                fadeSprite.setFrame(pendingFrames);
                fadeSprite.setPosition(x, y);
                fadeSprite.paint(g);
            }
            if (pendingB != -1 && (z = tileZ[pendingB]) == layer) {
                int x = tileX[pendingB] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[pendingB] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                fadeSprite.setFrame(pendingFrames);
                fadeSprite.setPosition(x, y);
                fadeSprite.paint(g);
            }
            // Markers are 31x38 drawn 4 px left and 5 px up so they frame the 22x28 face.
            if (hintA != -1 && (z = tileZ[hintA]) == layer) {
                int x = tileX[hintA] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[hintA] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse + 10);
                markSprite.setPosition(x, y);
                markSprite.paint(g);
            }
            if (hintB != -1 && (z = tileZ[hintB]) == layer) {
                int x = tileX[hintB] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[hintB] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse + 10);
                markSprite.setPosition(x, y);
                markSprite.paint(g);
            }
            if (firstSelected != -1 && (z = tileZ[firstSelected]) == layer) {
                int x = tileX[firstSelected] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[firstSelected] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse + 5);
                markSprite.setPosition(x, y);
                markSprite.paint(g);
            }
            // The cursor is hidden during automatic solving and once the board is empty.
            if (cursorIndex != -1 && tilesLeft != 0 && (z = tileZ[cursorIndex]) == layer) {
                int x = tileX[cursorIndex] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[cursorIndex] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                markSprite.setFrame(pulse);
                markSprite.setPosition(x, y);
                markSprite.paint(g);
            }
        }
    }

    /**
     * Shuffle-state variant of drawTiles: cell images only where the cell's fade value is 3, faces
     * at 3, fade sprite frames 0 to 2 in between, nothing at -1, and no markers.
     */
    private static void drawTilesShuffling(Graphics g) {
        for (int layer = 0; layer < boardLayers; layer++) {
            for (int tile = layerFirstTile[layer]; tile <= layerLastTile[layer]; tile++) {
                if (tileType[tile] == -1 || shuffleFrames[tileX[tile]][tileY[tile]][tileZ[tile]] != 3) {
                    continue;
                }
                byte z = tileZ[tile];
                int x = tileX[tile] * 11 + boardOffsetX - 1 + (z + 1) * offsetXTable[animFrameX];
                int y = tileY[tile] * 14 + boardOffsetY - 1 + (z + 1) * offsetYTable[animFrameY];
                Gfx.drawImage(g, cellImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            for (int tile = layerFirstTile[layer]; tile <= layerLastTile[layer]; tile++) {
                if (tileType[tile] == -1 || tileVisible[tile] != 1) {
                    continue;
                }
                byte z = tileZ[tile];
                int x = tileX[tile] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[tile] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                if (shuffleFrames[tileX[tile]][tileY[tile]][tileZ[tile]] == 3) {
                    tileSprite.setFrame(tileType[tile]);
                    tileSprite.setPosition(x, y);
                    tileSprite.paint(g);
                }
                else {
                    if (shuffleFrames[tileX[tile]][tileY[tile]][tileZ[tile]] == -1) {
                        continue;
                    }
                    fadeSprite.setFrame(shuffleFrames[tileX[tile]][tileY[tile]][tileZ[tile]]);
                    fadeSprite.setPosition(x, y);
                    fadeSprite.paint(g);
                }
            }
        }
    }

    /**
     * Same painting order as drawTiles but skips anything whose box misses the rectangle from
     * clipLeft, clipTop to clipRight, clipBottom: 24x30 for cell images, 22x28 for faces and
     * fades, 31x38 for markers. Partial repaints use it so only tiles under a damaged area are
     * drawn again.
     */
    private static void drawTilesClipped(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        for (int layer = 0; layer < boardLayers; layer++) {
            for (int tile = layerFirstTile[layer]; tile <= layerLastTile[layer]; tile++) {
                if (tileType[tile] == -1) {
                    continue;
                }
                byte z = tileZ[tile];
                int x = tileX[tile] * 11 + boardOffsetX - 1 + (z + 1) * offsetXTable[animFrameX];
                int y = tileY[tile] * 14 + boardOffsetY - 1 + (z + 1) * offsetYTable[animFrameY];
                int right = x + 24;
                int bottom = y + 30;
                if (right <= clipLeft || x >= clipRight || bottom <= clipTop || y >= clipBottom) {
                    continue;
                }
                Gfx.drawImage(g, cellImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            for (int tile = layerFirstTile[layer]; tile <= layerLastTile[layer]; tile++) {
                if (tileType[tile] == -1 || tileVisible[tile] != 1) {
                    continue;
                }
                byte z = tileZ[tile];
                int x = tileX[tile] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[tile] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                int right = x + 22;
                int bottom = y + 28;
                if (right <= clipLeft || x >= clipRight || bottom <= clipTop || y >= clipBottom) {
                    continue;
                }
                tileSprite.setFrame(tileType[tile]);
                tileSprite.setPosition(x, y);
                tileSprite.paint(g);
            }
            byte z;
            if (pendingA != -1 && (z = tileZ[pendingA]) == layer) {
                int x = tileX[pendingA] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[pendingA] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                int right = x + 22;
                int bottom = y + 28;
                if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom) {
                    fadeSprite.setFrame(pendingFrames);
                    fadeSprite.setPosition(x, y);
                    fadeSprite.paint(g);
                }
            }
            if (pendingB != -1 && (z = tileZ[pendingB]) == layer) {
                int x = tileX[pendingB] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
                int y = tileY[pendingB] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
                int right = x + 22;
                int bottom = y + 28;
                if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom) {
                    fadeSprite.setFrame(pendingFrames);
                    fadeSprite.setPosition(x, y);
                    fadeSprite.paint(g);
                }
            }
            if (hintA != -1 && (z = tileZ[hintA]) == layer) {
                int x = tileX[hintA] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[hintA] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int right = x + 31;
                int bottom = y + 38;
                if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom) {
                    markSprite.setFrame(pulse + 10);
                    markSprite.setPosition(x, y);
                    markSprite.paint(g);
                }
            }
            if (hintB != -1 && (z = tileZ[hintB]) == layer) {
                int x = tileX[hintB] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[hintB] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int right = x + 31;
                int bottom = y + 38;
                if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom) {
                    markSprite.setFrame(pulse + 10);
                    markSprite.setPosition(x, y);
                    markSprite.paint(g);
                }
            }
            if (firstSelected != -1 && (z = tileZ[firstSelected]) == layer) {
                int x = tileX[firstSelected] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[firstSelected] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int right = x + 31;
                int bottom = y + 38;
                if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom) {
                    markSprite.setFrame(pulse + 5);
                    markSprite.setPosition(x, y);
                    markSprite.paint(g);
                }
            }
            if (cursorIndex != -1 && tilesLeft != 0 && (z = tileZ[cursorIndex]) == layer) {
                int x = tileX[cursorIndex] * 11 + boardOffsetX + (z + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                int y = tileY[cursorIndex] * 14 + boardOffsetY + (z + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                int right = x + 31;
                int bottom = y + 38;
                if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom) {
                    markSprite.setFrame(pulse);
                    markSprite.setPosition(x, y);
                    markSprite.paint(g);
                }
            }
        }
    }

    /**
     * Formats as mm:ss with zero padding; minutes are not capped, so 125000 ms gives 02:05 and
     * 3900000 ms gives 65:00.
     */
    private static String formatTime(long ms) {
        String time = "";
        int seconds = (int) (ms / 1000L % 60L);
        int minutes;
        if ((minutes = (int) (ms / 60000L)) < 10) {
            time += '0';
        }
        time += minutes + ":";
        if (seconds < 10) {
            time += '0';
        }
        return time += seconds;
    }

    private static void drawHud(Graphics g) {
        drawTilesHud(g);
        drawTimeHud(g);
        drawHelpHud(g);
        drawScoreHud(g);
    }

    /**
     * Tile counter at the top left; y = 1 - stateTimer places it 29 px above the screen at level
     * start and slides it in.
     */
    private static void drawTilesHud(Graphics g) {
        Gfx.useFont(defaultFontId);
        iconSprite.setFrame(0);
        iconSprite.setPosition(2, 1 - stateTimer);
        iconSprite.paint(g);
        Gfx.drawString(g, "" + tilesLeft, 32, 1 - stateTimer, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clock at the top right, 110 px from the edge, sliding in with the counter.
     */
    private static void drawTimeHud(Graphics g) {
        Gfx.useFont(defaultFontId);
        iconSprite.setFrame(4);
        iconSprite.setPosition(screenWidth - 110, 1 - stateTimer);
        iconSprite.paint(g);
        Gfx.drawString(g, formatTime(elapsedMs), screenWidth - 110 + 28 + 2, 1 - stateTimer, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hint and shuffle icons at the bottom left, each drawn only when that help is enabled or
     * free. The bright frame (1, 3) shows when affordable or free, the dim one (5, 6) otherwise;
     * while the matching tip is open the bright frame gives way for 4 of every 10 updates.
     */
    private static void drawHelpHud(Graphics g) {
        Gfx.useFont(defaultFontId);
        int frame = 0;
        if (hintsEnabled == 1 || freeHelp == 1) {
            if ((scoreTotal >= 400 && hintBlink % 10 <= 5) || freeHelp == 1) {
                frame = 1;
            }
            else {
                frame = 5;
            }
            iconSprite.setFrame(frame);
            iconSprite.setPosition(0, screenHeight - 27 + stateTimer);
            iconSprite.paint(g);
        }
        if (shuffleEnabled == 1 || freeHelp == 1) {
            if ((scoreTotal >= 750 && shuffleBlink % 10 <= 5) || freeHelp == 1) {
                frame = 3;
            }
            else {
                frame = 6;
            }
            iconSprite.setFrame(frame);
            iconSprite.setPosition(28, screenHeight - 27 + stateTimer);
            iconSprite.paint(g);
        }
    }

    /**
     * Score at the bottom right, 103 px from the edge, sliding up as stateTimer falls.
     */
    private static void drawScoreHud(Graphics g) {
        Gfx.useFont(defaultFontId);
        iconSprite.setFrame(2);
        iconSprite.setPosition(screenWidth - 103, screenHeight - 27 + stateTimer);
        iconSprite.paint(g);
        Gfx.drawString(g, "" + displayedScore, screenWidth - 103 + 28 + 2, screenHeight - 27 + stateTimer, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawPopups(Graphics g) {
        for (int i = 0; i < 2; i++) {
            drawPopup(g, i);
        }
    }

    /**
     * Positive numbers rise 3 px per update of age and negative ones sink, both drifting sideways
     * by the slot's drift per update: drift -2 at age 5 puts the text 10 px left and 15 px above
     * or below the face position.
     */
    private static void drawPopup(Graphics g, int slot) {
        Gfx.useFont(defaultFontId);
        int tile;
        if ((tile = popups[slot][0]) == -1) {
            return;
        }
        int x = tileX[tile] * 11 + boardOffsetX + (tileZ[tile] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX];
        int y = tileY[tile] * 14 + boardOffsetY + (tileZ[tile] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY];
        if (popups[slot][1] >= 0) {
            Gfx.drawString(g, "+" + popups[slot][1], x + popups[slot][3] * popups[slot][2], y - popups[slot][2] * 3, Graphics.TOP | Graphics.LEFT);
        }
        else {
            Gfx.drawString(g, "" + popups[slot][1], x + popups[slot][3] * popups[slot][2], y + popups[slot][2] * 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Marks screen regions for the next partial repaint
    private static void markDirty(int flags) {
        dirtyFlags |= flags;
    }

    public static void paintFrame(Graphics g) {
        drawBackdrop(g);
        drawBanner(g);
    }

    /**
     * Draws the game screen for the current state and always returns true. States that can show
     * dialogs first promote the next queued event and grow or age the open one, so dialog timing
     * follows paint calls. In play everything is drawn on request or when flag 8192 is set;
     * otherwise only regions named in dirtyFlags are redrawn, after which the current markers and
     * popups become the previous snapshot and the flags are cleared.
     */
    public static boolean paint(Graphics g, boolean full) {
        if (gameState == 9 || gameState == 12 || gameState == 4 || gameState == 5 || gameState == 6 || gameState == 8 || gameState == 7 || gameState == 11 || gameState == 3) {
            showNextEvent();
            advanceDialog();
        }
        if (gameState == 2) {
            drawBackground(g);
        } else if (gameState == 10) {
            drawBackground(g);
            drawTilesShuffling(g);
            drawHud(g);
        } else if (gameState == 12 || gameState == 4 || gameState == 5 || gameState == 6 || gameState == 8) {
            drawBackground(g);
            drawTiles(g);
            drawPopups(g);
            drawOverlay(g);
            drawHud(g);
        } else if (gameState == 7) {
            drawBackground(g);
            drawTiles(g);
            drawPopups(g);
            drawHud(g);
            // One paint in five leaves the level info text out, making it blink.
            if (blinkFrame != 3) {
                Gfx.useFont(defaultFontId);
                textBox.paint(g, true, false);
            }
            blinkFrame = (blinkFrame + 1) % 5;
        } else if (gameState == 9) {
            drawBackground(g);
            drawOverlay(g);
            Gfx.useFont(defaultFontId);
        } else if (gameState == 3) {
            // Full repaint on request or after flag 8192.
            if (full || (dirtyFlags & 0x2000) == 8192) {
                drawBackground(g);
                drawTiles(g);
                drawPopups(g);
                drawOverlay(g);
                drawHud(g);
            } else {
                // Each marker bit repaints the old 31x38 box if the marker moved, then the new
                // one: clip, background, the tiles under it and the HUD.
                if ((dirtyFlags & 0x1) == 1) {
                    if (prevCursor != cursorIndex && prevCursor != -1) {
                        int left = tileX[prevCursor] * 11 + boardOffsetX + (tileZ[prevCursor] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[prevCursor] * 14 + boardOffsetY + (tileZ[prevCursor] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                    if (cursorIndex != -1) {
                        int left = tileX[cursorIndex] * 11 + boardOffsetX + (tileZ[cursorIndex] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[cursorIndex] * 14 + boardOffsetY + (tileZ[cursorIndex] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                }
                if ((dirtyFlags & 0x2) == 2) {
                    if (prevFirst != firstSelected && prevFirst != -1) {
                        int left = tileX[prevFirst] * 11 + boardOffsetX + (tileZ[prevFirst] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[prevFirst] * 14 + boardOffsetY + (tileZ[prevFirst] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                    if (firstSelected != -1) {
                        int left = tileX[firstSelected] * 11 + boardOffsetX + (tileZ[firstSelected] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[firstSelected] * 14 + boardOffsetY + (tileZ[firstSelected] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                }
                if ((dirtyFlags & 0x4) == 4) {
                    if (prevHintA != hintA && prevHintA != -1) {
                        int left = tileX[prevHintA] * 11 + boardOffsetX + (tileZ[prevHintA] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[prevHintA] * 14 + boardOffsetY + (tileZ[prevHintA] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                    if (hintA != -1) {
                        int left = tileX[hintA] * 11 + boardOffsetX + (tileZ[hintA] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[hintA] * 14 + boardOffsetY + (tileZ[hintA] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                }
                if ((dirtyFlags & 0x8) == 8) {
                    if (prevHintB != hintB && prevHintB != -1) {
                        int left = tileX[prevHintB] * 11 + boardOffsetX + (tileZ[prevHintB] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[prevHintB] * 14 + boardOffsetY + (tileZ[prevHintB] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                    if (hintB != -1) {
                        int left = tileX[hintB] * 11 + boardOffsetX + (tileZ[hintB] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] - 4;
                        int top = tileY[hintB] * 14 + boardOffsetY + (tileZ[hintB] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - 5;
                        int right = left + 31;
                        int bottom = top + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                }
                // Fade boxes span all seven tilt frames (entry 6 gives the leftmost x and 0 the
                // rightmost, 0 the top and 6 the bottom), so the fade area is covered whatever the
                // tilt.
                if ((dirtyFlags & 0x10) == 16) {
                    if (prevPendingA != pendingA && prevPendingA != -1) {
                        int left = tileX[prevPendingA] * 11 + boardOffsetX + (tileZ[prevPendingA] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int right = tileX[prevPendingA] * 11 + boardOffsetX + (tileZ[prevPendingA] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int top = tileY[prevPendingA] * 14 + boardOffsetY + (tileZ[prevPendingA] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int bottom = tileY[prevPendingA] * 14 + boardOffsetY + (tileZ[prevPendingA] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                    if (pendingA != -1) {
                        int left = tileX[pendingA] * 11 + boardOffsetX + (tileZ[pendingA] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int right = tileX[pendingA] * 11 + boardOffsetX + (tileZ[pendingA] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int top = tileY[pendingA] * 14 + boardOffsetY + (tileZ[pendingA] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int bottom = tileY[pendingA] * 14 + boardOffsetY + (tileZ[pendingA] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                }
                if ((dirtyFlags & 0x20) == 32) {
                    if (prevPendingB != pendingB && prevPendingB != -1) {
                        int left = tileX[prevPendingB] * 11 + boardOffsetX + (tileZ[prevPendingB] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int right = tileX[prevPendingB] * 11 + boardOffsetX + (tileZ[prevPendingB] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int top = tileY[prevPendingB] * 14 + boardOffsetY + (tileZ[prevPendingB] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int bottom = tileY[prevPendingB] * 14 + boardOffsetY + (tileZ[prevPendingB] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                    if (pendingB != -1) {
                        int left = tileX[pendingB] * 11 + boardOffsetX + (tileZ[pendingB] + 1) * offsetXTable[6] + spriteOffsetX[6] - 4;
                        int right = tileX[pendingB] * 11 + boardOffsetX + (tileZ[pendingB] + 1) * offsetXTable[0] + spriteOffsetX[0] + 31;
                        int top = tileY[pendingB] * 14 + boardOffsetY + (tileZ[pendingB] + 1) * offsetYTable[0] + spriteOffsetY[0] - 5;
                        int bottom = tileY[pendingB] * 14 + boardOffsetY + (tileZ[pendingB] + 1) * offsetYTable[6] + spriteOffsetY[6] - 5 + 38;
                        g.setClip(left, top, right - left, bottom - top);
                        drawBackground(g);
                        drawTilesClipped(g, left, top, right, bottom);
                        drawHud(g);
                    }
                }
                // Popup text: the box at the previous age is erased and redrawn with everything
                // over it, then the box at the current age is drawn; widths follow the text in the
                // current font plus 3 px margins.
                if ((dirtyFlags & 0x40) == 64) {
                    Gfx.useFont(defaultFontId);
                    int lineHeight = Gfx.fontHeight(Gfx.getFont(g));
                    for (int slot = 0; slot < 2; slot++) {
                        if (prevPopupAge[slot] != popups[slot][2] && prevPopupTile[slot] != -1) {
                            int left = tileX[prevPopupTile[slot]] * 11 + boardOffsetX + (tileZ[prevPopupTile[slot]] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] + popups[slot][3] * prevPopupAge[slot] - 3;
                            int right;
                            int top;
                            if (popups[slot][1] >= 0) {
                                right = left + Gfx.stringWidth(Gfx.getFont(g), "+" + popups[slot][1]) + 3;
                                top = tileY[prevPopupTile[slot]] * 14 + boardOffsetY + (tileZ[prevPopupTile[slot]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - prevPopupAge[slot] * 3;
                            }
                            else {
                                right = left + Gfx.stringWidth(Gfx.getFont(g), "" + popups[slot][1]) + 3;
                                top = tileY[prevPopupTile[slot]] * 14 + boardOffsetY + (tileZ[prevPopupTile[slot]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] + prevPopupAge[slot] * 3;
                            }
                            int bottom = top + lineHeight;
                            g.setClip(left, top, right - left, bottom - top);
                            drawBackground(g);
                            drawTilesClipped(g, left, top, right, bottom);
                            drawPopups(g);
                            drawOverlay(g);
                            drawHud(g);
                        }
                        if (popups[slot][0] != -1) {
                            int left = tileX[popups[slot][0]] * 11 + boardOffsetX + (tileZ[popups[slot][0]] + 1) * offsetXTable[animFrameX] + spriteOffsetX[animFrameX] + popups[slot][3] * popups[slot][2] - 3;
                            int right;
                            int top;
                            if (popups[slot][1] >= 0) {
                                right = left + Gfx.stringWidth(Gfx.getFont(g), "+" + popups[slot][1]) + 3;
                                top = tileY[popups[slot][0]] * 14 + boardOffsetY + (tileZ[popups[slot][0]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] - popups[slot][2] * 3;
                            }
                            else {
                                right = left + Gfx.stringWidth(Gfx.getFont(g), "" + popups[slot][1]) + 3;
                                top = tileY[popups[slot][0]] * 14 + boardOffsetY + (tileZ[popups[slot][0]] + 1) * offsetYTable[animFrameY] + spriteOffsetY[animFrameY] + popups[slot][2] * 3;
                            }
                            g.setClip(left, top, right - left, lineHeight);
                            drawPopups(g);
                            drawOverlay(g);
                            drawHud(g);
                        }
                    }
                }
                // Dialog changes redraw the dialog over the whole screen without clearing beneath
                // it.
                if ((dirtyFlags & 0x1000) == 4096) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawDialogIfAny(g);
                }
                // Tile counter strip: left half of the screen, as tall as the font or 25 px,
                // whichever is more, plus one.
                if ((dirtyFlags & 0x80) == 128) {
                    int right = screenWidth >> 1;
                    int bottom = 1 + (Gfx.fontHeight(Gfx.getFont(g)) > 25 ? Gfx.fontHeight(Gfx.getFont(g)) : 25);
                    g.setClip(0, 0, right, bottom);
                    drawBackground(g);
                    drawTilesClipped(g, 0, 0, right, bottom);
                    drawTilesHud(g);
                }
                // Clock strip from 110 px left of the right edge, same height.
                if ((dirtyFlags & 0x100) == 256) {
                    int left = screenWidth - 110;
                    int right = screenWidth;
                    int bottom = 1 + (Gfx.fontHeight(Gfx.getFont(g)) > 25 ? Gfx.fontHeight(Gfx.getFont(g)) : 25);
                    g.setClip(left, 0, right - left, bottom);
                    drawBackground(g);
                    drawTilesClipped(g, left, 0, right, bottom);
                    drawTimeHud(g);
                }
                // Help icons: 56x27 at the bottom left, two 28 px icons.
                if ((dirtyFlags & 0x200) == 512) {
                    int top = screenHeight - 27;
                    int bottom = screenHeight;
                    g.setClip(0, top, 56, bottom - top);
                    drawBackground(g);
                    drawTilesClipped(g, 0, top, 56, bottom);
                    drawHelpHud(g);
                }
                // Score strip from 103 px left of the right edge, 27 px tall.
                if ((dirtyFlags & 0x400) == 1024) {
                    int left = screenWidth - 103;
                    int right = screenWidth;
                    int top = screenHeight - 27;
                    int bottom = screenHeight;
                    g.setClip(left, top, right - left, bottom - top);
                    drawBackground(g);
                    drawTilesClipped(g, left, top, right, bottom);
                    drawScoreHud(g);
                }
            }
            // Snapshot for the next partial repaint, taken after any repaint in play, full or
            // partial.
            prevCursor = cursorIndex;
            prevFirst = firstSelected;
            prevHintA = hintA;
            prevHintB = hintB;
            prevPendingA = pendingA;
            prevPendingB = pendingB;
            for (int slot = 0; slot < 2; slot++) {
                prevPopupTile[slot] = popups[slot][0];
                prevPopupAge[slot] = popups[slot][2];
            }
            dirtyFlags = 0;
        }
        return true;
    }

    /**
     * Repaints an arbitrary rectangle during play only; other states ignore it. Of the HUD only
     * the score is redrawn.
     */
    public static void paintClip(Graphics g, int x, int y, int width, int height) {
        if (gameState != 3) {
            return;
        }
        g.setClip(x, y, width, height);
        drawBackground(g);
        drawTilesClipped(g, x, y, x + width, y + height);
        drawPopups(g);
        drawOverlay(g);
        drawScoreHud(g);
    }

    /**
     * Installs a menu list, recounts its drawn entries by the same rules as initMenu, and selects
     * the entry whose id equals selected, or index 1 when selected is -1 or not in the list.
     */
    private static void setMenu(byte[] items, int selected) {
        MainScreen.menuItems = items;
        menuItemCount = 0;
        for (int i = 0; i < MainScreen.menuItems.length; i++) {
            if (MainScreen.menuItems[i] >= 0 && !(MainScreen.menuItems[i] == 4 && MainScreen.hasSavedGame == 0)
                    && !(MainScreen.menuItems[i] == 12 && TextBank.languageCount() <= 1)) {
                menuItemCount++;
            }
        }
        MainScreen.selectedIndex = 1;
        if (selected != -1) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == selected) {
                    MainScreen.selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Maps a chosen menu id to the next step: some ids install a submenu and return its id; 60
     * prepares a series (gameMode 1) from level 0 with the current help settings and returns 2; 81
     * to 84 pick an about page and return 3; 61, 66 and 85 restore the main list with the matching
     * entry selected and return 1; 17 releases resources and returns 5. Other ids come back
     * unchanged.
     */
    public static int chooseMenuItem(int item) {
        if (item == 51) {
            setMenu(new byte[] { -1, 52, 60, 61 }, 52);
            return 51;
        }
        if (item == 52) {
            setMenu(new byte[] { -1, 53, 54, 55, 56, 57, 58, 59 }, 53);
            return 52;
        }
        if (item == 59) {
            setMenu(new byte[] { -1, 52, 60, 61 }, 52);
            return 51;
        }
        if (item == 60) {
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
        if (item == 61) {
            setMenu(new byte[] { -1, 4, 51, 62, 80, 17 }, 51);
            return 1;
        }
        if (item == 62) {
            setMenu(new byte[] { -1, 10, 63, 64, 65, 12, 66 }, -1);
            return 62;
        }
        if (item == 66) {
            setMenu(new byte[] { -1, 4, 51, 62, 80, 17 }, 62);
            return 1;
        }
        if (item == 80) {
            setMenu(new byte[] { -1, 81, 82, 83, 84, 85 }, 81);
            return 80;
        }
        if (item == 81) {
            aboutPage = 81;
            aboutPending = 1;
            return 3;
        }
        if (item == 82) {
            aboutPage = 82;
            aboutPending = 1;
            return 3;
        }
        if (item == 83) {
            aboutPage = 83;
            aboutPending = 1;
            return 3;
        }
        if (item == 84) {
            aboutPage = 84;
            aboutPending = 1;
            return 3;
        }
        if (item == 85) {
            setMenu(new byte[] { -1, 4, 51, 62, 80, 17 }, 80);
            return 1;
        }
        if (item == 17) {
            releaseImages();
            Gfx.useFont(defaultFontId);
            Gfx.releaseFont();
            return 5;
        }
        return item;
    }

    /**
     * Handles a key on a menu screen. Fire or the left soft key toggles sound (item 10) or the
     * hint, shuffle and tip settings (63, 64, 65); in the level list (menu 52) it starts a single
     * level if unlocked. The right soft key goes back from the level list, menu 51, the settings
     * menus and menu 80. Other keys go to MainScreen.navigateMenu; -1 means stay on the current
     * screen.
     */
    public static int handleMenuInput(int key, int menu) {
        if (MainScreen.menuItems[MainScreen.selectedIndex] == 10 && (KeyMask.isFire(key) || KeyMask.isSoftLeft(key))) {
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
            // Only when sound was just switched on does the menu music start and the menu repaint.
            if (MainScreen.soundPending == 1 && MainScreen.soundOff == 0) {
                MainScreen.playSound(MainScreen.menuMusic, 0);
                MainScreen.menuDirty = true;
                return 62;
            }
        }
        else if (MainScreen.menuItems[MainScreen.selectedIndex] == 63 && (KeyMask.isFire(key) || KeyMask.isSoftLeft(key))) {
            if (hintsSetting == 0) {
                hintsSetting = 1;
            }
            else {
                hintsSetting = 0;
            }
            return 62;
        }
        else if (MainScreen.menuItems[MainScreen.selectedIndex] == 64 && (KeyMask.isFire(key) || KeyMask.isSoftLeft(key))) {
            if (shuffleSetting == 0) {
                shuffleSetting = 1;
            }
            else {
                shuffleSetting = 0;
            }
            return 62;
        }
        else if (MainScreen.menuItems[MainScreen.selectedIndex] == 65 && (KeyMask.isFire(key) || KeyMask.isSoftLeft(key))) {
            if (tipsSetting == 0) {
                tipsSetting = 1;
            }
            else {
                tipsSetting = 0;
            }
            return 62;
        }
        else if (menu == 52 && MainScreen.menuItems[MainScreen.selectedIndex] != 59 && (KeyMask.isFire(key) || KeyMask.isSoftLeft(key))) {
            // List index minus one is the level: with unlockedLevels 2, index 3 starts level 2 and
            // index 4 stays on the list.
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
        else if (menu == 52 && KeyMask.isSoftRight(key)) {
            return chooseMenuItem(59);
        }
        else if (menu == 51 && KeyMask.isSoftRight(key)) {
            return chooseMenuItem(61);
        }
        else if ((menu == 62 ||
                menu == 63 ||
                menu == 64 ||
                menu == 65
                || menu == 10) && KeyMask.isSoftRight(key)) {
            return chooseMenuItem(66);
        }
        else if (menu == 80 && KeyMask.isSoftRight(key)) {
            return chooseMenuItem(85);
        }
        else {
            MainScreen.navigateMenu(key, MainScreen.menuItems, (byte) 0);
        }
        return -1;
    }

    public static boolean paintMenu(Graphics graphics) {
        drawMenu(graphics);
        return false;
    }

    /**
     * Returns the label for a menu id. Level entries 53 to 58 choose between two texts by whether
     * unlockedLevels has reached that level, settings entries append an on or off text from the
     * current value, and unknown ids give an empty label.
     */
    public static String menuLabel(int item) {
        if (item == 51) {
            return TextBank.text("");
        }
        if (item == 52) {
            return TextBank.text("");
        }
        if (item == 53) {
            if (unlockedLevels >= 0) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (item == 54) {
            if (unlockedLevels >= 1) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (item == 55) {
            if (unlockedLevels >= 2) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (item == 56) {
            if (unlockedLevels >= 3) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (item == 57) {
            if (unlockedLevels >= 4) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (item == 58) {
            if (unlockedLevels >= 5) {
                return TextBank.text("");
            }
            return TextBank.text("");
        }
        else if (item == 60) {
            return TextBank.text("");
        }
        else if (item == 62) {
            return TextBank.text("");
        }
        else if (item == 12) {
            return TextBank.text("");
        }
        else if (item == 10) {
            return TextBank.text("") + " " + ((MainScreen.soundOff == 1) ? TextBank.text("off") : TextBank.text(""));
        }
        else if (item == 63) {
            return TextBank.text("") + " " + ((hintsSetting == 1) ? TextBank.text("") : TextBank.text("off"));
        }
        else if (item == 64) {
            return TextBank.text("") + " " + ((shuffleSetting == 1) ? TextBank.text("") : TextBank.text("off"));
        }
        else if (item == 65) {
            return TextBank.text("") + " " + ((tipsSetting == 1) ? TextBank.text("") : TextBank.text("off"));
        }
        else if (item == 80) {
            return TextBank.text("");
        }
        else if (item == 81) {
            return TextBank.text("");
        }
        else if (item == 82) {
            return TextBank.text("");
        }
        else if (item == 83) {
            return TextBank.text("");
        }
        else if (item == 84) {
            return TextBank.text("");
        }
        else if (item == 66 || item == 85 || item == 61 || item == 59) {
            return TextBank.text("");
        }
        else if (item == 17) {
            return TextBank.text("");
        }
        else {
            return "";
        }
    }

    public static void handleKey(int menu, int key) {
        handleMenuInput(key, menu);
    }

    /**
     * Centres the menu background; when the screen is larger in either dimension it is cleared to
     * black first so nothing stale shows around the image.
     */
    private static void drawBackdrop(Graphics g) {
        if (screenWidth > MainScreen.menuBackground.getWidth() || screenHeight > MainScreen.menuBackground.getHeight()) {
            g.setColor(0);
            Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
        }
        Gfx.drawImage(g, MainScreen.menuBackground, screenWidth - MainScreen.menuBackground.getWidth() >> 1, screenHeight - MainScreen.menuBackground.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Places the title so its top third ends just above the footer (screen 320, title 150, footer
     * 20 gives y = 320 - 50 - 22 = 248, the rest falling below the screen) and centres the footer
     * on the bottom edge.
     */
    private static void drawTitle(Graphics g) {
        Gfx.drawImage(g, titleImage, 0, screenHeight - titleImage.getHeight() / 3 - (footerImage.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        Gfx.drawImage(g, footerImage, (screenWidth - footerImage.getWidth()) / 2, screenHeight - footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBanner(Graphics g) {
        Gfx.drawImage(g, bannerImage, screenWidth - bannerImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the visible entries of a menu list centred on the screen. As many lines are drawn as
     * the height allows, spaced by screenHeight / 8 shared over them; the block is centred
     * vertically, except two-entry lists, which start three quarters down. When not all entries
     * fit, the window scrolls to keep the selection in the middle, or lower when too few entries
     * follow it.
     */
    private static void drawMenuList(Graphics g, byte[] items, int x, int top, int width, int height, int color, int selectedColor, int count) {
        if (height == 0) {
            height = screenHeight - top;
        }
        int lineHeight = Gfx.fontHeight(Gfx.getFont(g));
        // Height 200 with 20 px lines fits all 6 entries; on a 320 px screen the gap is 320 / 8 /
        // 6 = 6, the block 6 * 20 + 5 * 6 = 150 px, starting at y 85.
        int shown = count;
        while (shown * lineHeight > height) {
            shown--;
        }
        int gap = screenHeight / 8 / shown;
        int listHeight = shown * lineHeight + (shown - 1) * gap;
        int listTop;
        if (count != 2) {
            listTop = (screenHeight - listHeight) / 2;
        }
        else {
            listTop = screenHeight - screenHeight / 4;
        }
        int below = 0;
        int item = 0;
        if (shown == 1) {
            item = MainScreen.selectedIndex;
        }
        else if (shown != count) {
            // Scroll the visible window so the selection stays centred
            for (int i = MainScreen.selectedIndex + 1; i < items.length; i++) {
                if (items[i] >= 0) {
                    if (items[i] == 4 && MainScreen.hasSavedGame == 0) {
                        continue;
                    }
                    if (items[i] == 12 && TextBank.languageCount() <= 1) {
                        continue;
                    }
                    below++;
                }
            }
            // With three lines and at least two entries after the selection, above is 1 and the
            // window starts one entry above the selection; with the selection last, pad is 1 and
            // above 2, so the selection lands on the bottom line. item is set one before the first
            // row because the draw loop increments first.
            int pad = 0;
            if (below < shown - shown / 2) {
                pad = shown / 2 - below;
            }
            int above = pad + (shown - shown / 2 - 1);
            for (int i = MainScreen.selectedIndex; i >= 0; i--) {
                if (items[i] >= 0) {
                    if (items[i] == 4 && MainScreen.hasSavedGame == 0) {
                        continue;
                    }
                    if (items[i] == 12 && TextBank.languageCount() <= 1) {
                        continue;
                    }
                    if (above == 0) {
                        item = i - 1;
                        break;
                    }
                    above--;
                }
            }
        }
        for (int row = 0; row < shown; row++) {
            // Skips placeholders and hidden entries by the same rules as setMenu.
            do {
                item++;
            } while (items[item] < 0 || (items[item] == 4 && MainScreen.hasSavedGame == 0) || (items[item] == 12 && TextBank.languageCount() <= 1));
            int itemColor;
            // The selected entry gets the highlight font and colour plus the selection marker.
            if (item == MainScreen.selectedIndex) {
                itemColor = selectedColor;
                Gfx.useFont(highlightFontId);
            }
            else {
                itemColor = color;
                Gfx.useFont(defaultFontId);
            }
            Gfx.setFont(g, MainScreen.menuFont);
            Gfx.setColor(g, itemColor);
            Gfx.drawString(g, MainScreen.itemLabel(items[item]), screenWidth / 2, listTop + row * (gap + lineHeight), 133);
            int markOffset = 0;
            if (MainScreen.deviceModel == 91) {
                markOffset = 50;
            }
            if (item == MainScreen.selectedIndex) {
                MainScreen.drawSelection(g, 1, '|', ' ', listTop + row * (gap + lineHeight), -18 + markOffset, MainScreen.itemLabel(items[item]), MainScreen.selectionStyle, false, (byte) 1, width, x);
            }
        }
        // A pending hold keeps the menu marked dirty for one more draw.
        if (MainScreen.menuDirtyHold == 1) {
            MainScreen.menuDirtyHold = 0;
        }
        else {
            MainScreen.menuDirty = false;
        }
        Gfx.useFont(defaultFontId);
    }

    /**
     * Draws backdrop, title, banner and the list between the banner and a margin of screenHeight /
     * 20 at the bottom, then restores a full-screen clip.
     */
    public static void drawMenu(Graphics g) {
        Gfx.useFont(defaultFontId);
        drawBackdrop(g);
        drawTitle(g);
        drawBanner(g);
        drawMenuList(g, MainScreen.menuItems, -screenWidth / 5 + MainScreen.menuOffsetX, bannerImage.getHeight() + screenHeight / 30 + MainScreen.menuOffsetY, screenWidth, screenHeight - screenHeight / 20 - (bannerImage.getHeight() + screenHeight / 30), 16777215, 16111424, menuItemCount);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void loadGameMusic() {
        gameMusic = MainScreen.sound.load("");
    }

    /**
     * Starts a sound only if the last throttled start was at least 500 ms ago and the index is not
     * negative, so repeated triggers within half a second play once.
     */
    private static void playSoundThrottled(int index, int loops) {
        if (System.currentTimeMillis() - lastSoundTime < 500L || index < 0) {
            return;
        }
        MainScreen.playSound(index, loops);
        lastSoundTime = System.currentTimeMillis();
    }

    /**
     * Draws the about page chosen in chooseMenuItem. The first call after a choice only resets
     * aboutDrawn; the next fills the shared text box once with the page's text, page 84 followed
     * by a fixed credits block, and lays it out; every later call draws the backdrop and the text
     * with scrolling enabled.
     */
    public static void drawAbout(Graphics g) {
        Gfx.setColor(g, 16777215);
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
                MainScreen.textBox.append(TextBank.text("") + "\n\n\u00a92017 Example Studio. Developed and Published by Example Studio.\n\nAll rights reserved.\n\nWWW.STUDIO.EXAMPLE");
            }
            Gfx.prepareTextBox(MainScreen.textBox, screenWidth, screenHeight);
        }
        drawBackdrop(g);
        Gfx.setColor(g, 16777215);
        MainScreen.textBox.paint(g, false, true);
    }

    /**
     * Any key other than the arrows clears the text and returns to the about menu with the current
     * page selected.
     */
    public static void handleAboutKey(int key) {
        if (KeyMask.isUp(key)) { // Trigger: UP Key
            MainScreen.textBox.scroll(-1);
        }
        else if (KeyMask.isDown(key)) { // Trigger: DOWN Key
            MainScreen.textBox.scroll(1);
        }
        else if (KeyMask.isLeft(key)) { // Trigger: LEFT Key
            MainScreen.textBox.pageUp();
        }
        else if (KeyMask.isRight(key)) { // Trigger: RIGHT Key
            MainScreen.textBox.pageDown();
        }
        else {
            MainScreen.textBox.clear();
            MainScreen.resetMenuState();
            setMenu(new byte[] { -1, 81, 82, 83, 84, 85 }, aboutPage);
        }
    }

    static {
        // Defaults before any saved state is loaded: helps and tips on, only the first level
        // unlocked, no dialog and an empty queue, font ids -1 for not loaded. keyHistory holds 11
        // codes, enough for each stored sequence.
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
        // Faces move a further -3 to 3 px per tilt frame in the same direction as the tilt tables;
        // cell images are placed by the tilt alone.
        spriteOffsetX = new int[] { 3, 2, 1, 0, -1, -2, -3 };
        spriteOffsetY = new int[] { -3, -2, -1, 0, 1, 2, 3 };
        defaultFontId = -1;
        highlightFontId = -1;
        dialogFontId = -1;
        keyHistory = new int[11];
        keySequences = new byte[][] { { 49, 51, 49, 51, 48, 48, 48 }, { 51, 49, 51, 49, 48, 48, 48 }, { 48, 48, 48, 49, 51, 49, 51 } };
    }
}
