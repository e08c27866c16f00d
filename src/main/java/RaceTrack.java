/*
 * Loads a race track and runs the race on it. Each track tile expands into an 8x8 block of cells,
 * and each cell is 32 world units. The static part, driven by loadTrack, reads a tile grid and a
 * direction grid, walks the route from the start tile, links each tile to its cell prefab,
 * scatters obstacles and draws a minimap; this state is shared by every instance. An instance owns
 * eight riders, an offscreen 240x260 frame buffer and the sprites that loadResources must create
 * before any painting. Each tick runs handleKeys (inputs, AI, collisions, obstacles, clock, rank)
 * and then updateCamera (scrolls the buffer and repaints the exposed strips); paint then
 * composites the buffer, spectators, cars and HUD.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceTrack {

    /**
     * World x of the start position, set by loadTrack as (startCol*8+3)*32-16; with the start tile
     * in column 2 it is (16+3)*32-16 = 592.
     */
    public static int startX;
    /**
     * Per tile, the 8x8 cell grid of its prefab, or null where the tile id is negative; tiles with
     * the same id share one prefab array object.
     */
    public static int[][][][] tileModels;
    /**
     * Per tile, a direction sign that loadTrack negates for reversed tracks; multiplied by the
     * capped tile kind it gives the direction code read by computeRoute, getTileValue, getNextTile
     * and updateRank.
     */
    public static int[][] tileDirections;
    /**
     * Tile type per tile: 8 marks the start line, a negative id marks an empty tile with no cells,
     * and the id selects a prefab, a minimap glyph and a heading map.
     */
    public static int[][] tileIds;
    /**
     * One-based order in which computeRoute reaches each tile along the route; tiles that are not
     * on the route keep 0.
     */
    public static int[][] routeIndex;

    /**
     * True when stored byte 4 is zero; handleKeys then sleeps 100 ms on each tick while the player
     * does a wheelie or a trick.
     */
    public static boolean slowMotion = RecordStorage.readByte(4) == 0;
    public static int lapCount = 2;
    /**
     * Stored byte 5, used by resetRace to choose opponent gain ranges; values other than 0, 1 and
     * 2 leave the gains unchanged.
     */
    public static int difficulty = RecordStorage.readByte(5);

    private static boolean headingsLoaded = false;

    private static final int TERRAIN_SIZE = 8;
    /**
     * Height profiles for cell values 13 to 18, one row per value, indexed by getLocalY; read by
     * getSurfaceHeight.
     */
    private static final int[][] slopeTable = {{0, 0, 0, 0, 2, 5, 8, 12}, {14, 19, 22, 23, 23, 22, 19, 14}, {12, 8, 5, 2, 0, 0, 0, 0}, {0, 0, 0, 2, 6, 12, 14, 18}, {18, 14, 12, 6, 2, 0, 0, 0}, {0, 3, 5, 7, 7, 5, 3, 0}};
    /**
     * Twelve 8x8 heading grids: indices 0 to 5 serve tiles with positive direction, 6 to 11 serve
     * the others, both indexed by tile id capped at 5.
     */
    private static int[][][] headingMaps;
    /**
     * Static, so it applies to every instance; changing it through setObstaclesEnabled clears
     * loadedTrack so the next getTrackImage rebuilds the track with or without obstacles.
     */
    private static boolean obstaclesEnabled = true;
    /**
     * At most one obstacle per tile, indexed by tile row and column; null where none was placed.
     */
    private static Bubble[][] obstacles;
    /**
     * Minimap pixels per tile; TILE_SIZE is the world size of one cell, and TERRAIN_SIZE is the
     * number of cells along one tile side.
     */
    private static final int TILE_WIDTH = 12;
    private static final int TILE_HEIGHT = 12;
    private static final int TILE_SIZE = 32;
    private static final int HALF_TILE_SIZE = 16;
    /**
     * Cell values below this are road edges with height maps; values 13 to 18 are ramps, 19 and 20
     * spectators, 21 objects, 22 a tree and higher values the start sprite (see paintCell).
     */
    private static final int BASE_TILES = 13;
    private static Image trackImage;
    /**
     * Minimap offset that centres trackImage on the 240x260 screen.
     */
    private static int trackOffsetX;
    private static int trackOffsetY;
    /**
     * Index of the track whose grids are loaded; -1 forces the next getTrackImage to call
     * loadTrack.
     */
    private static int loadedTrack = -1;
    private static final String[] trackNames = ResourceLoader.readStrings("track_names.bin");

    /**
     * Area asset set per track index: tracks come in pairs that share an area, with trackForward
     * choosing forward or reversed driving.
     */
    private static final int[] trackAreas = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    private static final int trackCount = trackAreas.length;
    private static final boolean[] trackForward = {true, false, true, false, true, false, true, false, true, false};
    /**
     * Sum of the per-tile lengths that computeRoute adds; loadTrack resets it first.
     */
    private static int trackLength = 0;
    private static boolean isReversedTrack;
    /**
     * Spawn offset of plus or minus one cell in x from startX, chosen from the start tile's
     * direction.
     */
    private static int startDirection;

    public static final Image getTrackImage(int i) {
        // Loads only when a different track is asked for, so repeated calls for the same index
        // return the cached image.
        if (loadedTrack != i) {
            loadTrack(i);
        }
        return trackImage;
    }

    public static final void loadTrack(int trackIndex) {
        // Ten 8x8 cell prefabs, one per tile id 0 to 9; tileModels entries point straight into
        // these arrays.
        int[][][] prefabs = {ResourceLoader.loadByteGrid("area0.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area1.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area2.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area3.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area4.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area5.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area6.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area7.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area8.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area9.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE)};
        int startRow = 0, startCol = 0;
        trackLength = 0;
        // The old grids are dropped and memory settled before new ones load, so both sets are
        // never held at once.
        tileIds = null;
        tileDirections = null;
        ResourceLoader.settleMemory();
        tileIds = ResourceLoader.loadSmallGrid("map" + trackAreas[trackIndex] + ".bin");
        tileDirections = ResourceLoader.loadSmallGrid("dir" + trackAreas[trackIndex] + ".bin");
        // A reversed track reuses its area's grids with every direction negated, which makes
        // computeRoute and the heading lookups run the opposite way.
        boolean flip = !trackForward[trackIndex];
        for (int row = 0; row < tileIds.length; row++) {
            for (int col = 0; col < tileIds[row].length; col++) {
                if (flip) {
                    tileDirections[row][col] *= -1;
                }
                // tile 8 marks the start line
                if (tileIds[row][col] == 8) {
                    startRow = row;
                    startCol = col;
                }
            }

        }

        // Read after the flip, so on a reversed track a start tile stored as -1 yields true here.
        isReversedTrack = tileDirections[startRow][startCol] == 1;
        // Centre of the fourth cell column of the start tile, 3 cells plus half a cell in from its
        // left edge.
        startX = (startCol * TERRAIN_SIZE + 3) * TILE_SIZE - HALF_TILE_SIZE;
        if (isReversedTrack) {
            startDirection = -TILE_SIZE;
        } else {
            startDirection = +TILE_SIZE;
        }
        // Needs the flipped directions and the start tile, and it fills routeIndex, which the
        // obstacle placement below reads.
        computeRoute(startRow, startCol);
        tileModels = new int[tileIds.length][tileIds[0].length][][];
        for (int row = 0; row < tileIds.length; row++) {
            int cols = tileIds[row].length;
            for (int col = 0; col < cols; col++) {
                // Tile ids index the prefab array directly, so any non-negative id must be below
                // 10.
                if (tileIds[row][col] >= 0) {
                    tileModels[row][col] = prefabs[tileIds[row][col]];
                } else {
                    tileModels[row][col] = null;
                }
            }
        }
        if (obstaclesEnabled) {
            // Old obstacles are cleared and memory settled before the new grid is built.
            if (obstacles != null) {
                for (int row = 0; row < obstacles.length; row++) {
                    for (int col = 0; col < obstacles[0].length; col++) {
                        obstacles[row][col] = null;
                    }
                }
                obstacles = null;
                ResourceLoader.settleMemory();
            }
            obstacles = new Bubble[tileIds.length][tileIds[0].length];
            // Spawn state in Bubble is reset before the first new Bubble is created.
            Bubble.resetSpawns();
            for (int row = 0; row < tileIds.length; row++) {
                for (int col = 0; col < tileIds[0].length; col++) {
                    // A tile is picked when nextRandom(10) is at most 3, and then gets an obstacle
                    // only if it lies on the route; unpicked tiles stay null from the fresh array.
                    if (ResourceLoader.nextRandom(10) <= 3) {
                        if (routeIndex[row][col] > 0) {
                            // Placed at a random cell 2 to 5 cells in from the tile's corner, in
                            // cell row and column units, so for tile (1,2) the row lies between 10
                            // and 13 when nextRandom(4) returns 0 to 3.
                            obstacles[row][col] = new Bubble(row * TERRAIN_SIZE + 2 + ResourceLoader.nextRandom(4), col * TERRAIN_SIZE + 2 + ResourceLoader.nextRandom(4));
                        } else {
                            obstacles[row][col] = null;
                        }
                    }
                }

            }

        }
        // Built last because it reads the final tileIds and tileDirections; loadedTrack is set
        // afterwards so getTrackImage caches the result.
        buildTrackImage();
        loadedTrack = trackIndex;
        System.gc();
    }

    // follows the track from the start tile, numbering each tile and summing the length
    private static final void computeRoute(int startRow, int startCol) {
        // Order starts at 1 so that 0 in routeIndex can mean off the route.
        int row = startRow, col = startCol, order = 1;
        routeIndex = new int[tileIds.length][tileIds[0].length];
        do {
            routeIndex[row][col] = order;
            order++;
            int kind;
            // Kind is tile id plus one, capped at 6, so the start tile and higher ids count as
            // straight horizontal pieces; the signed code kind*direction selects the step to the
            // next tile.
            if ((kind = tileIds[row][col] + 1) > 6) {
                kind = 6;
            }
            int code;
            // Example: id 0 with direction +1 gives code 1 and moves one row up; with direction -1
            // it gives -1 and moves one row down; id 5 gives code 6 and moves one column right.
            switch (code = kind * tileDirections[row][col]) {
                case -6:
                case -3:
                case -2:
                    col--;
                    break;

                case -5:
                case 1:
                case 2:
                    row++;
                    break;

                case -4:
                case -1:
                case 3:
                    row--;
                    break;

                case 4:
                case 5:
                case 6:
                    col++;
                    break;
            }
            // Codes with magnitude 0 or 5 add 16 metres, all others add 14; example: a loop of ten
            // tiles, two of them with code 5, measures 2*16 + 8*14 = 144.
            switch (Math.abs(code)) {
                case 0:
                case 5:
                    trackLength += TERRAIN_SIZE * 2;
                    break;

                default:
                    trackLength += TERRAIN_SIZE * 2 - 2;
                    break;
            }
        } while (row != startRow || col != startCol);
    }

    private static final void buildTrackImage() {
        trackImage = null;
        ResourceLoader.settleMemory();
        // One 12x12 block per tile; rows are drawn bottom-up so tile row 0 ends up on the last
        // line of the image.
        Image image = Image.createImage(tileIds[0].length * TILE_WIDTH, tileIds.length * TILE_HEIGHT);
        Graphics g = image.getGraphics();
        // The fill colour is the one handed to ResourceLoader.replaceColor at the end; the track
        // lines are drawn in orange.
        g.setColor(0xff0000);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0xFF9600);
        // Example: 10 tile columns make a 120-pixel image, so it starts (240-120)/2 = 60 pixels
        // from the left.
        trackOffsetX = (240 - tileIds[0].length * TILE_WIDTH) >> 1;
        trackOffsetY = (260 - tileIds.length * TILE_HEIGHT) >> 1;
        for (int row = 0; row < tileIds.length; row++) {
            for (int col = 0; col < tileIds[row].length; col++) {
                drawTile(g, col * TILE_WIDTH, (tileIds.length - row - 1) * TILE_HEIGHT, row, col);
            }

        }

        trackImage = ResourceLoader.replaceColor(image, 0xffff0000);
    }

    private static final void drawTile(Graphics g, int x, int y, int row, int col) {
        // Draws one minimap glyph centred on pixel 6 of the 12x12 block: id 0 is a vertical line,
        // ids 1 to 4 are quarter arcs centred on one corner each, 8 is a chevron pointing with the
        // start direction, -1 and 9 draw nothing, and any other id is a horizontal line.
        switch (tileIds[row][col]) {
            default:
                g.drawLine(x, y + 6, x + TILE_WIDTH, y + 6);
                break;

            case -1:
                break;

            case 0:
                g.drawLine(x + 6, y, x + 6, y + TILE_HEIGHT);
                break;

            case 1:
                g.drawArc(x - 6, y - 6, TILE_WIDTH, TILE_HEIGHT, 270, 90);
                break;

            case 2:
                g.drawArc(x - 6, y + 6, TILE_WIDTH, TILE_HEIGHT, 0, 90);
                break;

            case 3:
                g.drawArc(x + 6, y + 6, TILE_WIDTH, TILE_HEIGHT, 90, 90);
                break;

            case 4:
                g.drawArc(x + 6, y - 6, TILE_WIDTH, TILE_HEIGHT, 180, 90);
                break;

            case 8:
                if (tileDirections[row][col] == 1) {
                    g.drawLine(x + 3, y + 3, x + 5, y + 6);
                    g.drawLine(x + 3, y + 9, x + 5, y + 6);
                } else {
                    g.drawLine(x + 5, y + 3, x + 3, y + 6);
                    g.drawLine(x + 5, y + 9, x + 3, y + 6);
                }
                break;

            case 9:
                break;
        }
    }

    public static final void loadHeadings() {
        // Loaded once per run; later calls return at once because the flag stays set.
        if (!headingsLoaded) {
            Thread.yield();
            // Twelve grids read with 3 passed as the second argument (area prefabs use 1); the
            // order must keep the six positive-direction maps before the six m variants, as
            // getHeading adds 6 for negative directions.
            headingMaps = new int[][][]{ResourceLoader.loadByteGrid("area0.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area1.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area2.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area3.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area4.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area5.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area_m0.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area_m1.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area_m2.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area_m3.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area_m4.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area_m5.mov", 3, TERRAIN_SIZE, TERRAIN_SIZE)};
            Thread.yield();
            headingsLoaded = true;
        }
    }

    public static final boolean isReversed() {
        return isReversedTrack;
    }

    public static final String getTrackName(int i) {
        return trackNames[i];
    }

    public static final String getTrackLength() {
        // Reports the metres that computeRoute summed, for example "144 m".
        return trackLength + " m";
    }

    public static final int getTrackCount() {
        return trackCount;
    }

    /**
     * Rider whose position drives the camera, rank, HUD and arrow; resetRace sets it to cars[0].
     */
    public Rider playerCar;

    private boolean resourcesLoaded;
    private int[][][] heightMaps;

    private static int fontIndex = -1;

    private MainCanvas listener;
    /**
     * Offscreen image of the track tiles around the camera; updateCamera scrolls it and repaints
     * only the exposed strips, and paint draws it first.
     */
    private Image frameBuffer;
    private Graphics frameGraphics;
    private SpriteSheet roadSprite;
    private SpriteSheet[] edgeSprites;
    private SpriteSheet guiSprite;
    private SpriteSheet arrowSprite;
    private int selectedCar;
    private Rider leadCar;
    private Point cameraPos;
    private Point prevCameraPos;
    private Rider[] cars;
    private Point viewPoint;
    private Point tilePos;
    private int elapsedMinutes;
    private int elapsedSeconds;
    private int elapsedMillis;
    private int bestMinutes;
    private int bestSeconds;
    private int bestMillis;
    private int lapMinutes;
    private int lapSeconds;
    private int lapMillis;
    private SpriteSheet tileSprite;
    private SpriteSheet publicSprite;
    private SpriteSheet photoSprite;
    private Image objectsImage;
    private Image treeImage;
    /**
     * Spectator animation state shared by every spectator cell, so the counters advance once per
     * drawn cell rather than once per frame.
     */
    private int animFrame;
    private int animTicks;
    private int animDelay;
    private int flashTimer;
    /**
     * Column index of the diagonal that paintTrack is drawing, read by drawSpectators to time the
     * photo flash.
     */
    private int drawRow;
    /**
     * Smoothed camera focus, which moves halfway toward the player on each updateCameraTarget
     * call.
     */
    private Point cameraTarget;
    /**
     * Eased view offset that moves toward Rider.cameraX and Rider.cameraY by cameraSpeed each
     * call.
     */
    private int viewX;
    private int viewY;
    private SpriteSheet startSprite;
    /**
     * Ticks left to show the minimap; handleKeys sets it to 30 and counts it down.
     */
    private int minimapTimer;
    /**
     * Countdown ticks before the race starts; the start happens on the tick after it reaches 30.
     */
    private int startTimer;
    private boolean raceStarted;
    /**
     * Frame of the direction arrow to show, or -1 for none; reset on every tick before
     * updateArrow.
     */
    private int arrowIndex;
    /**
     * Needle end offsets for the speed gauge, indexed by playerCar.getSpeed, so a speed must lie
     * between 0 and 18.
     */
    private int[] needleDx;
    private int[] needleDy;

    /**
     * Opponent nearest the player while the player holds a bubble; handleKeys clears its target
     * flag before choosing again.
     */
    private Rider focusCar;
    private boolean playerFinished;

    private int cameraSpeed;

    {
        heightMaps = null;
        animFrame = 0;
        animTicks = 0;
        animDelay = 10;
        flashTimer = 0;
        cameraTarget = new Point();
        // Starting at the rider's camera offset means the first updateCameraTarget has no easing
        // to do.
        viewX = Rider.cameraX;
        viewY = Rider.cameraY;
        startTimer = 0;
        raceStarted = false;
        arrowIndex = -1;
        focusCar = null;
        playerFinished = false;
        cameraSpeed = 3;
        resourcesLoaded = false;
        cameraPos = new Point();
        prevCameraPos = new Point();
        viewPoint = new Point();
        tilePos = new Point();
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        elapsedMillis = 0;
        bestMinutes = 0;
        bestSeconds = 0;
        bestMillis = 0;
        lapMinutes = 0;
        lapSeconds = 0;
        lapMillis = 0;
    }

    public RaceTrack(MainCanvas canvas) {
        initNeedle();
        listener = canvas;
        // Loads track 0 so the static grids, startX and obstacles exist before any rider is
        // created.
        loadTrack(0);
        Rider.resetCount();
        cars = new Rider[8];
        // The first car gets fixed energy gains; the other seven are created with 90 plus a random
        // value, and their gains are set later in resetRace.
        leadCar = new Rider(this, 100);
        leadCar.lowEnergyGain = FixedMath.parseFixed("0.07");
        leadCar.highEnergyGain = FixedMath.parseFixed("0.15");
        cars[0] = leadCar;
        for (int i = 1; i < 8; i++) {
            cars[i] = new Rider(this, 90 + ResourceLoader.nextRandom(10));
        }

    }

    // precomputes the needle end points of the speed gauge over a half circle
    private final void initNeedle() {
        int angle = 0;
        needleDx = new int[19];
        needleDy = new int[19];
        // Nineteen samples at 10-degree steps from 180 to 360 degrees with radius 25; step 0
        // points left (-25, 0) and step 9, at 270 degrees, gives (0, -25), straight up on screen.
        for (int step = 0; step < 19; step++) {
            angle = FixedMath.toRadians(180) + FixedMath.toRadians(step * 180 / 18);
            needleDx[step] = FixedMath.round(25 * FixedMath.cos(angle));
            needleDy[step] = FixedMath.round(25 * FixedMath.sin(angle));
        }

    }

    public final int getTrackIndex() {
        return loadedTrack;
    }

    public final Point getCamera() {
        return cameraPos;
    }

    private final void drawSpectators(Graphics g, int x, int y, int type) {
        // The frame advances after a random 10 to 39 calls, counted across every spectator cell
        // drawn.
        animTicks++;
        if (animTicks == animDelay) {
            animFrame++;
            if (animFrame == 3) {
                animFrame = 0;
            }
            animTicks = 0;
            animDelay = 10 + ResourceLoader.nextRandom(30);
        }
        // Frame is animFrame*2 plus (1 - type), so type 1 uses frames 0, 2, 4 and type 0 uses
        // frames 1, 3, 5.
        publicSprite.drawFrame(g, x, y, (animFrame << 1) + (1 - type));
        // Only type 0 spectators take photos; flashTimer cycles through 0 to 30 and counts every
        // type 0 cell drawn.
        if (1 - type == 1) {
            flashTimer++;
            int column = leadCar.getPositionRef().getX() / TILE_SIZE + 1;
            // With column = leadX/32 + 1, frame 0 shows for timer values 11 to 19 on columns
            // leadX/32 + 4 and + 5, and frame 1 shows for 21 to 29 on column leadX/32 + 5 only.
            if (flashTimer > 10 && flashTimer < 20 && drawRow > column + 2 && drawRow < column + 5) {
                photoSprite.drawFrame(g, x, y, 0);
            }
            if (flashTimer > 20 && flashTimer < 30 && drawRow == leadCar.getPositionRef().getX() / TILE_SIZE + 5) {
                photoSprite.drawFrame(g, x, y, 1);
            }
            if (flashTimer > 30) {
                flashTimer = 0;
            }
        }
    }

    public final void finishPlayer() {
        playerCar.finish();
    }

    /**
     * Only the player's arrival ends the race on screen; arrivals of other riders are ignored
     * here.
     */
    public final void onCarArrived(Rider rider, boolean quit) {
        if (rider == playerCar) {
            // Set before the result screen so handleKeys stops advancing the race on later ticks.
            playerFinished = true;
            if (quit) {
                listener.showQuitResult();
            } else {
                listener.showRaceResult(rider.getRank(), bestMinutes, bestSeconds, bestMillis, rider.getScore());
            }
        }
    }

    /**
     * Returns the direction code of the tile holding world point (x, y), or 0 when the point lies
     * outside the grid.
     */
    public final int getTileValue(int x, int y) {
        int col = worldToColumn(x);
        int row = worldToRow(y);
        row /= TERRAIN_SIZE;
        col /= TERRAIN_SIZE;
        // The tile is found by dividing the cell index by 8; example: x = 300 gives cell column
        // 300/32 + 1 = 10 and tile column 1.
        if (row < 0 || col < 0 || row >= tileIds.length || col >= tileIds[0].length) {
            return 0;
        }
        int kind;
        if ((kind = tileIds[row][col] + 1) > 6) {
            kind = 6;
        }
        return kind * tileDirections[row][col];
    }

    public final int worldToColumn(int x) {
        // Cell index with a one-cell shift; Java division truncates toward zero, so x from -31 to
        // 31 all map to 1.
        return x / TILE_SIZE + 1;
    }

    public final int worldToRow(int y) {
        return y / TILE_SIZE + 1;
    }

    /**
     * Takes cell coordinates, not world units, and does not check bounds, so callers must pass a
     * cell inside the grid.
     */
    public final int getHeading(int x, int y, Rider rider) {
        int tileId;
        // Tile ids above 5 share heading map 5.
        if ((tileId = tileIds[y / TERRAIN_SIZE][x / TERRAIN_SIZE]) > 5) {
            tileId = 5;
        }
        int direction;
        if ((direction = tileDirections[y / TERRAIN_SIZE][x / TERRAIN_SIZE]) > 0) {
            return headingMaps[tileId][y % TERRAIN_SIZE][x % TERRAIN_SIZE];
        } else {
            return headingMaps[tileId + 6][y % TERRAIN_SIZE][x % TERRAIN_SIZE];
        }
    }

    /**
     * World-unit version of getHeading; it returns 0 outside the grid.
     */
    public final int getHeadingAt(int x, int y) {
        int column = worldToColumn(x);
        int row = worldToRow(y);
        int tileRow = row / TERRAIN_SIZE;
        int tileCol = column / TERRAIN_SIZE;
        if (tileRow < 0 || tileCol < 0 || tileRow >= tileIds.length || tileCol >= tileIds[0].length) {
            return 0;
        }
        int tileId = tileIds[tileRow][tileCol] > 5 ? 5 : tileIds[tileRow][tileCol];
        if (tileDirections[tileRow][tileCol] > 0) {
            return headingMaps[tileId][row % TERRAIN_SIZE][column % TERRAIN_SIZE];
        } else {
            return headingMaps[tileId + 6][row % TERRAIN_SIZE][column % TERRAIN_SIZE];
        }
    }

    /**
     * Height of the surface under a world point: 0 for empty cells or spectator/object cells, a
     * height map value for road cells and a slope profile value for ramps.
     */
    public final int getSurfaceHeight(Point p) {
        int height = 0;
        int x = p.getX();
        int y = p.getY();
        int cell = getCellValueAt(x, y);
        if (cell > -1) {
            if (cell < BASE_TILES) {
                int localX;
                // Only the first four rows of each height map are read; rows 4 to 7 mirror them,
                // so local row 6 reads row 8-6-1 = 1.
                if ((localX = getLocalX(y)) < TERRAIN_SIZE / 2) {
                    height = heightMaps[cell][localX][getLocalY(x)];
                } else {
                    height = heightMaps[cell][TERRAIN_SIZE - localX - 1][getLocalY(x)];
                }
            } else if (cell < 19) {
                // Ramp cells 13 to 18 pick a slopeTable row and read it across the cell by local
                // position from x.
                height = slopeTable[cell - BASE_TILES][getLocalY(x)];
            }
        }
        return height;
    }

    public final int getCellValueAt(int x, int y) {
        return getCellValue(worldToRow(y), worldToColumn(x));
    }

    /**
     * Position of a world coordinate within its cell, scaled to 0..7; example: 75 gives 75%32 = 11
     * and 11*8/32 = 2, and -5 gives abs(-40/32) = 1.
     */
    public final int getLocalX(int tileCoord) {
        int t = tileCoord % TILE_SIZE;
        return Math.abs(t * TERRAIN_SIZE / TILE_SIZE) % TERRAIN_SIZE;
    }

    /**
     * Same scaling without the abs, so a negative coordinate gives a value from -7 to 0.
     */
    public final int getLocalY(int tileCoord) {
        int t = tileCoord % TILE_SIZE;
        return (t * TERRAIN_SIZE / TILE_SIZE) % TERRAIN_SIZE;
    }

    public final int getCellStateAt(int x, int y) {
        return getCellState(worldToRow(y), worldToColumn(x));
    }

    public final Rider getFocusCar() {
        return focusCar;
    }

    public final boolean isRaceStarted() {
        return raceStarted;
    }

    public final void loadResources() {
        // Loads once until unloadResources runs; Thread.yield between steps lets other threads run
        // during the long load.
        if (!resourcesLoaded) {
            ResourceLoader.settleMemory();
            MessageMenu.fonts[3].load();
            MessageMenu.fonts[4].load();
            frameBuffer = Image.createImage(240, 260);
            frameGraphics = frameBuffer.getGraphics();
            Thread.yield();
            heightMaps = ResourceLoader.loadGridArray("height_maps.bin");
            Thread.yield();
            Rider.loadAssets();
            Thread.yield();
            Image image = ResourceLoader.loadImage("road");
            // Road frames are 64x32 and are indexed by the cell state from getCellState.
            roadSprite = new SpriteSheet(image, 64, TILE_SIZE);
            edgeSprites = new SpriteSheet[2];
            Thread.yield();
            // Memory is settled between the two edge sprite builds so their temporary data need
            // not coexist.
            edgeSprites[0] = createMarginSprite();
            ResourceLoader.settleMemory();
            Thread.yield();
            edgeSprites[1] = createRampSprite();
            Image image1 = ResourceLoader.loadImage("public_tiles");
            Thread.yield();
            objectsImage = ResourceLoader.loadImage("objects");
            Thread.yield();
            treeImage = ResourceLoader.loadImage("tree");
            Thread.yield();
            tileSprite = new SpriteSheet(image1, image1.getWidth() >> 1, image1.getHeight());
            Thread.yield();
            publicSprite = createPublicSprite();
            Thread.yield();
            image1 = ResourceLoader.loadImage("foto");
            Thread.yield();
            photoSprite = new SpriteSheet(image1, image1.getWidth() >> 1, image1.getHeight());
            Thread.yield();
            photoSprite.setAnchor(27, -13);
            Thread.yield();
            image = ResourceLoader.loadImage("start");
            startSprite = new SpriteSheet(image, image.getWidth() / 3, image.getHeight());
            startSprite.setFrame(0);
            Thread.yield();
            image1 = ResourceLoader.loadImage("gui");
            Thread.yield();
            int data[][] = ResourceLoader.loadIntGrid("gui.bin");
            // Frame offsets from gui.bin widths and heights: frame 0 is centred at the top, frames
            // 1 to 3 sit on the bottom edge with frame 2 right-aligned, and frame 4 is centred
            // vertically on the top panel.
            guiSprite = new SpriteSheet(image1, data[0].length, new int[]{(240 - data[2][0]) >> 1, 0, 240 - data[2][2], 0, 0, 0},
                    new int[]{0, 260 - data[3][1], 260 - data[3][2], 260 - data[3][3], ((data[3][0] - data[3][4]) >> 1) - 2, 0},
                    data[0], data[1], data[2], data[3]);
            Thread.yield();
            image = ResourceLoader.loadImage("gui_arrows");
            arrowSprite = new SpriteSheet(image, image.getWidth() >> 2, image.getHeight());
            // The bubble target is a quarter of frame 1's height above the bottom and three
            // quarters of that height right of frame 1's left edge; the arrow is centred on the
            // same x.
            int bubbleY = 260 - (guiSprite.getFrameHeight(1) >> 2);
            int bubbleX = guiSprite.getOffsetX(1) + 3 * (guiSprite.getFrameHeight(1) >> 2);
            Thread.yield();
            arrowSprite.setPosition(bubbleX - (arrowSprite.getTileWidth() >> 1), 260 - arrowSprite.getTileHeight());
            Bubble.setTarget(bubbleX, bubbleY);
            ResourceLoader.settleMemory();
            resourcesLoaded = true;
        }
    }

    public final void unloadResources() {
        // Releases everything loadResources made; paint, paintRegion and handleKeys need these
        // sprites, so they must not run until the next loadResources.
        if (resourcesLoaded) {
            MessageMenu.fonts[3].unload();
            MessageMenu.fonts[4].unload();
            frameBuffer = null;
            frameGraphics = null;
            objectsImage = null;
            treeImage = null;
            tileSprite.release();
            tileSprite = null;
            publicSprite.release();
            publicSprite = null;
            photoSprite.release();
            photoSprite = null;
            heightMaps = null;
            Rider.releaseAssets();
            startSprite.release();
            startSprite = null;
            roadSprite.release();
            roadSprite = null;
            for (int i = 0; i < edgeSprites.length; i++) {
                edgeSprites[i].release();
                edgeSprites[i] = null;
            }

            edgeSprites = null;
            guiSprite.release();
            guiSprite = null;
            arrowSprite.release();
            arrowSprite = null;
            resourcesLoaded = false;
            ResourceLoader.settleMemory();
        }
    }

    private final SpriteSheet createMarginSprite() {
        Image image = ResourceLoader.loadImage("margins");
        int data[][] = ResourceLoader.loadIntGrid("margins.bin");
        int sourceX[] = data[0];
        int sourceY[] = data[1];
        int widths[] = data[2];
        int heights[] = data[3];
        // One anchor per margin frame, 13 entries to match the 13 edge cell values below
        // BASE_TILES.
        int offsetsX[] = {17, 22, 26, 22, 16, 14, 16, 14, 11, 18, 11, 8, 7};
        int offsetsY[] = {1, 1, 1, 2, 1, 4, 7, 4, -15, -15, -10, -12, -13};
        return new SpriteSheet(image, sourceX.length, offsetsX, offsetsY, sourceX, sourceY, widths, heights);
    }

    private final SpriteSheet createRampSprite() {
        Image image = ResourceLoader.loadImage("ramps");
        int data[][] = ResourceLoader.loadIntGrid("ramps.bin");
        int sourceX[] = data[0];
        int sourceY[] = data[1];
        int widths[] = data[2];
        int heights[] = data[3];
        int offsetsX[] = new int[sourceX.length];
        int offsetsY[] = new int[sourceX.length];
        for (int i = 0; i < heights.length; i++) {
            offsetsX[i] = 0;
            // Each ramp frame is bottom-aligned inside the 32-pixel cell, so a 20-pixel frame gets
            // offset 12.
            offsetsY[i] = TILE_SIZE - heights[i];
        }

        return new SpriteSheet(image, sourceX.length, offsetsX, offsetsY, sourceX, sourceY, widths, heights);
    }

    private final SpriteSheet createPublicSprite() {
        Image image = ResourceLoader.loadImage("public_sprite");
        int data[][] = ResourceLoader.loadIntGrid("public_sprite.bin");
        int sourceX[] = data[0];
        int sourceY[] = data[1];
        int widths[] = data[2];
        int heights[] = data[3];
        // Six frames, matching animFrame*2 + type for animFrame 0 to 2 and type 0 or 1.
        int offsetsX[] = {5, 3, 4, 5, 6, 6};
        int offsetsY[] = new int[sourceX.length];
        for (int i = 0; i < heights.length; i++) {
            // Negative height puts each frame's bottom edge on the anchor point.
            offsetsY[i] = -heights[i];
        }

        return new SpriteSheet(image, sourceX.length, offsetsX, offsetsY, sourceX, sourceY, widths, heights);
    }

    /**
     * Synchronized with updateCamera, so the buffer is not scrolled while it is being copied to
     * the screen.
     */
    public final synchronized void paint(Graphics g) {
        g.drawImage(frameBuffer, 0, 0, 0);
        // Spectators are drawn over the buffer every frame, since they animate and the buffer
        // holds only static cells.
        paintTrack(g);
        int order[] = new int[8];
        for (int i = 0; i < 8; i++) {
            order[i] = i;
        }

        // sort cars back to front by their y position
        for (int j = 0; j < 7; j++) {
            for (int k = j + 1; k < 8; k++) {
                if (cars[order[j]].getPositionRef().getY() < cars[order[k]].getPositionRef().getY()) {
                    int swap = order[j];
                    order[j] = order[k];
                    order[k] = swap;
                }
            }
        }

        // The clip is reset after each car because paintCarSprite narrows it for the occluding
        // edges.
        for (int i = 0; i < 8; i++) {
            cars[order[i]].draw(g);
            paintCarSprite(g, cars[order[i]]);
            g.setClip(0, 0, 240, 260);
        }

        paintHud(g);
    }

    public final void paintTrack(Graphics g) {
        int firstRow = 0, lastRow = 0;
        g.setClip(0, 0, 240, 260);
        viewPoint.copyFrom(cameraPos);
        // Translating by zero and the fixed diagonal ranges match paintRegion for the full 240x260
        // screen, where columns = 240/64 + 3 = 6 and rows = 260/32 + 3 = 11.
        viewPoint.translate(0, 0);
        viewPoint.fromIso();
        int startColumn = viewPoint.getX() / 32 - 1;
        int startRow = viewPoint.getY() / 32;
        // The same back-to-front walk as paintRegion with 6 + 11 = 17 diagonals, plus diagonal 0,
        // with the same row bounds (23 = rows*2 + 1, 12 = columns*2); only spectator cells are
        // drawn.
        for (int diagonal = 17; diagonal >= 0; diagonal--) {
            if (diagonal < 11) {
                firstRow = startRow + diagonal + 2;
            } else {
                firstRow = startRow - diagonal + 22 + 1;
            }
            if (diagonal < 6) {
                lastRow = startRow - diagonal + 1;
            } else {
                lastRow = startRow + diagonal - 12 + 2;
            }
            for (int row = firstRow; row >= lastRow; row--) {
                drawRow = diagonal + startColumn;
                tilePos.projectFrom((diagonal + startColumn) * TILE_SIZE - (TILE_SIZE / 2), row * TILE_SIZE + (TILE_SIZE / 2), cameraPos);
                int x = tilePos.getX();
                int y = tilePos.getY();
                int cell;
                if ((cell = getCellValue(row, diagonal + startColumn)) >= 19 && cell < 21) {
                    // Spectator type is cell - 19, so cell 19 gives type 0 and cell 20 gives type
                    // 1.
                    drawSpectators(g, x, y, cell - 6 - BASE_TILES);
                }
            }

        }

    }

    // redraws the track edges that should cover the car
    private final void paintCarSprite(Graphics g, Rider rider) {
        // Uses the smaller row and column of the two wheels, so the edges tested are those in
        // front of the whole car.
        int row = ResourceLoader.min(rider.getFrontWheel().row, rider.getRearWheel().row);
        int column = ResourceLoader.min(rider.getFrontWheel().column, rider.getRearWheel().column);
        int offset = 0;
        boolean covered = true;
        // A state 0 cell one row back covers the car directly; failing that, one two rows back
        // covers it with a one-row shift, and otherwise this pass is skipped.
        if (getCellState(row - 1, column) == 0) {
            offset = 0;
        } else if (getCellState(row - 2, column) == 0) {
            offset = -1;
        } else {
            covered = false;
        }
        if (covered) {
            tilePos.projectFrom(column * TILE_SIZE - (TILE_SIZE / 2), row * TILE_SIZE + (TILE_SIZE / 2), cameraPos);
            int x = tilePos.getX();
            int y = tilePos.getY();
            // Clip is a 96x64 box around the tile, so only the redrawn edges over the car area are
            // touched.
            g.setClip(x - (offset + 1) * TILE_SIZE, y - (2 - offset) * 16, 96, 64);
            for (int step = 1; step >= -2; step--) {
                int cell;
                if ((cell = getCellValue(row + offset, column + step)) > -1 && cell < BASE_TILES) {
                    edgeSprites[0].drawFrame(g, x + (step - offset) * TILE_SIZE, y - (step + offset) * 16, cell);
                }
            }

        }
        // A second pass redraws the column to the left when its cell is state 0, reusing the row
        // offset from the first test.
        if (getCellState(row, column - 1) == 0) {
            tilePos.projectFrom(column * TILE_SIZE - (TILE_SIZE / 2), row * TILE_SIZE + (TILE_SIZE / 2), cameraPos);
            int x = tilePos.getX();
            int y = tilePos.getY();
            g.setClip(x - TILE_SIZE, y - (TILE_SIZE / 2), 96, 64);
            for (int step = -2; step <= 1; step++) {
                int cell;
                if ((cell = getCellValue(row - step, column + offset)) > -1 && cell < BASE_TILES) {
                    edgeSprites[0].drawFrame(g, x + step * TILE_SIZE, y + step * 16, cell);
                }
            }

        }
    }

    private final void paintHud(Graphics g) {
        // Frames 0 to 2 are drawn at their stored offsets; frame 3 is tiled across the bottom
        // between frames 1 and 2.
        guiSprite.drawFrame(g, 0, 0, 0);
        guiSprite.drawFrame(g, 0, 0, 1);
        for (int x = guiSprite.getFrameWidth(1); x < 240 - guiSprite.getFrameWidth(2); x += guiSprite.getFrameWidth(3)) {
            guiSprite.drawFrame(g, x, 0, 3);
        }
        guiSprite.drawFrame(g, 0, 0, 2);
        if (minimapTimer > 0) {
            g.drawImage(trackImage, trackOffsetX, trackOffsetY, 0);
            paintCarMarkers(g);
        }
        fontIndex = 3;
        int lineHeight = MessageMenu.fonts[fontIndex].lineHeight;
        int textY = (guiSprite.getOffsetY(0) + ((guiSprite.getFrameHeight(0) - lineHeight) >> 1)) - 2;
        int panelWidth = guiSprite.getFrameWidth(0);
        // Rank shows as "n" then frame 4 as separator then "8", centred about three eighths across
        // the top panel.
        String s = "" + playerCar.getRank();
        MessageMenu.fonts[fontIndex].drawText(g, s, (guiSprite.getOffsetX(0) + 3 * (panelWidth >> 3)) - (MessageMenu.fonts[fontIndex].measure("0") >> 1), textY, 4);
        guiSprite.drawFrame(g, (guiSprite.getOffsetX(0) + 3 * (panelWidth >> 3)) + MessageMenu.fonts[fontIndex].measure("0"), 0, 4);
        MessageMenu.fonts[fontIndex].drawText(g, "8", (guiSprite.getOffsetX(0) + 3 * (panelWidth >> 3)) + MessageMenu.fonts[fontIndex].measure("0") + guiSprite.getFrameWidth(4), textY, 4);
        // Lap display: the current lap then the separator then lapCount, about five eighths across
        // the panel.
        s = "" + playerCar.getLapCount();
        MessageMenu.fonts[fontIndex].drawText(g, s, (guiSprite.getOffsetX(0) + 5 * (panelWidth >> 3)) + (MessageMenu.fonts[fontIndex].measure("0") << 1), textY, 4);
        guiSprite.drawFrame(g, (guiSprite.getOffsetX(0) + 5 * (panelWidth >> 3)) + 3 * MessageMenu.fonts[fontIndex].measure("0"), 0, 4);
        s = "" + lapCount;
        MessageMenu.fonts[fontIndex].drawText(g, s, (guiSprite.getOffsetX(0) + 5 * (panelWidth >> 3)) + 3 * MessageMenu.fonts[fontIndex].measure("0") + guiSprite.getFrameWidth(4), textY, 4);
        int gaugeX = guiSprite.getOffsetX(2) + (guiSprite.getFrameWidth(2) >> 1) + 2;
        s = playerCar.getEnergyValue() + "";
        fontIndex = 4;
        MessageMenu.fonts[fontIndex].drawText(g, s, gaugeX - 2, 246, 4);
        fontIndex = 3;
        g.setColor(0xFF9600);
        // Needle runs from the gauge centre at y 256 to the end offset for the current speed.
        g.drawLine(gaugeX + needleDx[playerCar.getSpeed()], 256 + needleDy[playerCar.getSpeed()], gaugeX, 256);
        int centerX = (guiSprite.getOffsetX(1) + guiSprite.getOffsetX(2) + guiSprite.getFrameWidth(2)) >> 1;
        int centerY = guiSprite.getOffsetY(3) + (guiSprite.getFrameHeight(3) >> 1);
        // With obstacles on, the HUD shows the score and the obstacles; otherwise it shows the
        // race clock and the direction arrow.
        if (obstaclesEnabled) {
            s = playerCar.getScore() + "";
            MessageMenu.fonts[fontIndex].drawText(g, s, centerX - (MessageMenu.fonts[fontIndex].measure(s) >> 1), centerY - 5, 4);
            paintObstacles(g);
        } else {
            guiSprite.drawFrame(g, centerX - (MessageMenu.fonts[fontIndex].measure("0") << 1) - 2, centerY - (guiSprite.getFrameHeight(5) >> 1), 5);
            guiSprite.drawFrame(g, centerX + 3 * (MessageMenu.fonts[fontIndex].measure("0") >> 1) - 2, centerY - (guiSprite.getFrameHeight(5) >> 1), 5);
            s = elapsedMinutes + "";
            MessageMenu.fonts[fontIndex].drawText(g, s, centerX - (MessageMenu.fonts[fontIndex].measure("0") << 1) - MessageMenu.fonts[fontIndex].measure(s) - 2, centerY - 4, 4);
            // Seconds are padded to two digits; the last field is hundredths, for example 459 ms
            // shows as 45.
            if ((s = elapsedSeconds + "").length() == 1) {
                s = '0' + s;
            }
            MessageMenu.fonts[fontIndex].drawText(g, s, (centerX - (MessageMenu.fonts[fontIndex].measure(s) >> 1)) - 2, centerY - 4, 4);
            s = elapsedMillis / 10 + "";
            MessageMenu.fonts[fontIndex].drawText(g, s, (centerX + 3 * (MessageMenu.fonts[fontIndex].measure("0") >> 1) + guiSprite.getFrameWidth(5)) - 2, centerY - 4, 4);
            if (arrowIndex >= 0) {
                arrowSprite.setFrame(arrowIndex);
                arrowSprite.draw(g);
            }
        }
    }

    private final void paintCarMarkers(Graphics g) {
        for (int i = 0; i < 8; i++) {
            // The selected car is marked red, the others blue.
            if (selectedCar == i) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0x3366ff);
            }
            int column = worldToColumn(cars[i].getPositionRef().getX());
            int row = worldToRow(cars[i].getPositionRef().getY());
            int tileRow = row / TERRAIN_SIZE;
            int tileCol = column / TERRAIN_SIZE;
            int tileX = tileCol * TILE_WIDTH;
            // Tile origin on the minimap, with rows flipped to match buildTrackImage.
            int tileY = (tileIds.length - tileRow - 1) * TILE_HEIGHT - cars[i].getPositionRef().getY() % TERRAIN_SIZE / 12;
            // Adds the cell's fraction of the 12-pixel tile; example: cell column 13 is tile 1,
            // cell 5, giving 12 + 5*12/8 = 19.
            int x = tileX + (column % TERRAIN_SIZE * TILE_WIDTH) / TERRAIN_SIZE;
            int y = tileY + ((TERRAIN_SIZE - row % TERRAIN_SIZE - 1) * TILE_HEIGHT) / TERRAIN_SIZE;
            g.drawArc((trackOffsetX + x) - 2, (trackOffsetY + y) - 2, 4, 4, 0, 360);
        }

    }

    private final void paintObstacles(Graphics g) {
        if (!obstaclesEnabled) {
            return;
        }
        for (int i = 0; i < obstacles.length; i++) {
            for (int j = 0; j < obstacles[0].length; j++) {
                if (obstacles[i][j] != null) {
                    obstacles[i][j].draw(g, cameraPos);
                }
            }

        }

    }

    /**
     * Requires loadResources to have run, since it resets the start sprite and repaints the frame
     * buffer.
     */
    public final void resetRace() {
        playerFinished = false;
        leadCar.setColorIndex(listener.getPlayerIndex());
        selectedCar = 0;
        playerCar = cars[selectedCar];
        for (int i = 1; i < 8; i++) {
            // Opponent gains come from decimal strings with a random last digit; on difficulty 0,
            // for example, a random value of 3 gives "0.065" for the low gain.
            switch (difficulty) {
                case 0:
                    cars[i].lowEnergyGain = FixedMath.parseFixed("0.06" + (2 + ResourceLoader.nextRandom(5)));
                    cars[i].highEnergyGain = FixedMath.parseFixed("0.1" + ResourceLoader.nextRandom(3));
                    break;

                case 1:
                    cars[i].lowEnergyGain = FixedMath.parseFixed("0.06" + (6 + ResourceLoader.nextRandom(3)));
                    cars[i].highEnergyGain = FixedMath.parseFixed("0.1" + (2 + ResourceLoader.nextRandom(3)));
                    break;

                case 2:
                    cars[i].lowEnergyGain = FixedMath.parseFixed("0.07" + (1 + ResourceLoader.nextRandom(3)));
                    cars[i].highEnergyGain = FixedMath.parseFixed("0.1" + (4 + ResourceLoader.nextRandom(3)));
                    break;
            }
        }

        // All cars start at the same x; opponents 1 to 3 take y 32, 48 and 64, the player 80, and
        // opponents 4 to 7 take 96, 112, 128 and 144.
        for (int j = 1; j < 4; j++) {
            cars[j].spawnAt(startX + startDirection, 32 + ((j - 1) * 128) / TERRAIN_SIZE);
            cars[j].reset();
        }

        cars[0].spawnAt(startX + startDirection, 80);
        cars[0].reset();
        for (int k = 4; k < 8; k++) {
            cars[k].spawnAt(startX + startDirection, 32 + (k * 128) / TERRAIN_SIZE);
            cars[k].reset();
        }

        resetClock();
        startSprite.setFrame(0);
        minimapTimer = 0;
        focusCar = null;
        raceStarted = false;
        startTimer = 0;
        // Camera target and buffer are rebuilt from the new player position so the first frame
        // shows the start area.
        updateCameraTarget();
        paintRegion(frameGraphics, 0, 0, 240, 260);
    }

    private final void resetClock() {
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        elapsedMillis = 0;
        // Best lap starts at 999 minutes, so the first commitLapTime always replaces it.
        bestMinutes = 999;
        bestSeconds = 0;
        bestMillis = 0;
        lapMinutes = 0;
        lapSeconds = 0;
        lapMillis = 0;
    }

    // redraws the tiles inside the given screen rectangle, walking the diagonals back to front
    private final void paintRegion(Graphics g, int x, int y, int width, int height) {
        int firstRow = 0, lastRow = 0;
        g.setClip(x, y, width, height);
        viewPoint.copyFrom(cameraPos);
        // The camera point is shifted to the rectangle's bottom-left corner in screen terms before
        // it is converted to world cells.
        viewPoint.translate(x, 260 - y - height);
        viewPoint.fromIso();
        int startColumn = viewPoint.getX() / TILE_SIZE - 1;
        int startRow = viewPoint.getY() / TILE_SIZE;
        // Example: the full 240x260 screen gives 240/64 + 3 = 6 columns and 260/32 + 3 = 11 rows,
        // so 17 diagonals are drawn.
        int columns = width / (2 * TILE_SIZE) + 3;
        int rows = height / TILE_SIZE + 3;
        // Walking from the highest diagonal down, and each diagonal from its highest row down,
        // draws far cells first so nearer ones overlap them.
        for (int diagonal = columns + rows; diagonal >= 1; diagonal--) {
            if (diagonal < rows) {
                firstRow = startRow + diagonal + 2;
            } else {
                firstRow = (startRow - diagonal) + ((rows << 1) + 1);
            }
            if (diagonal < columns) {
                lastRow = (startRow - diagonal) + 1;
            } else {
                lastRow = (startRow + diagonal) - (columns << 1) + 2;
            }
            for (int row = firstRow; row >= lastRow; row--) {
                paintCell(g, row, diagonal + startColumn);
            }

        }

    }

    private final void paintCell(Graphics g, int row, int column) {
        // World point of the cell's reference corner, projected to the screen through the camera.
        int worldX = (column * TILE_SIZE) - (TILE_SIZE / 2);
        int worldY = (row * TILE_SIZE) + (TILE_SIZE / 2);
        int state = 0, y = 0;
        state = getCellState(row, column);
        tilePos.projectFrom(worldX, worldY, cameraPos);
        int x = tilePos.getX();
        y = tilePos.getY();
        int cell = 0;
        // Cell values decode in bands: -1 gives bare road, below 13 road plus an edge frame, 13 to
        // 18 a ramp, 19 and 20 a spectator tile, 21 road plus objects, 22 road plus a tree, and
        // anything higher road plus the start sprite.
        if ((cell = getCellValue(row, column)) > -1) {
            if (cell < BASE_TILES) {
                roadSprite.drawFrame(g, x, y, state);
                edgeSprites[0].drawFrame(g, x, y, cell);
            } else {
                cell -= BASE_TILES;
                if (cell < 6) {
                    edgeSprites[1].drawFrame(g, x, y, cell);
                } else {
                    cell -= 6;
                    if (cell < 2) {
                        tileSprite.drawFrame(g, x, y, cell);
                    } else {
                        cell -= 2;
                        if (cell < 1) {
                            roadSprite.drawFrame(g, x, y, state);
                            g.drawImage(objectsImage, (x - (objectsImage.getWidth() / 3)) + TILE_SIZE, (y - (objectsImage.getHeight() >> 1)) + HALF_TILE_SIZE, 0);
                        } else if (--cell < 1) {
                            roadSprite.drawFrame(g, x, y, state);
                            g.drawImage(treeImage, x, (y - treeImage.getHeight()) + HALF_TILE_SIZE, 0);
                        } else {
                            roadSprite.drawFrame(g, x, y, state);
                            // The start sprite frame is set elsewhere (0 at reset, 1 or 2 when the
                            // race starts), so a frame change needs a full repaint.
                            startSprite.setPosition(x + HALF_TILE_SIZE, y + 1);
                            startSprite.draw(g);
                        }
                    }
                }
            }
        } else {
            roadSprite.drawFrame(g, x, y, state);
        }
    }

    /**
     * Maps the raw cell value to a road state: values below 2 are returned unchanged, 2 to 21 and
     * 25 or more give 1, and 22 to 24 (spectator type 1, objects and tree) give 0, as do cells
     * outside the grid.
     */
    private final int getCellState(int row, int column) {
        int tileCol = 0, tileRow = 0, localRow = 0, localCol = 0;
        tileCol = column / TERRAIN_SIZE;
        tileRow = row / TERRAIN_SIZE;
        localRow = row % TERRAIN_SIZE;
        localCol = column % TERRAIN_SIZE;
        if (isInBounds(localRow, localCol, tileCol, tileRow)) {
            int value;
            if ((value = tileModels[tileRow][tileCol][localRow][localCol]) >= 2) {
                if (value <= 21) {
                    return 1;
                }
                if (value >= 25) {
                    return 1;
                }
                return 0;
            } else {
                return value;
            }
        } else {
            return 0;
        }
    }

    private final boolean isInBounds(int localY, int localX, int tileX, int tileY) {
        // Negative cell indices are caught through the local part: row -1 gives tile 0 and local
        // row -1 under Java division, which fails the localY >= 0 test.
        if (tileX < tileModels[0].length && tileX >= 0 && tileY < tileModels.length && tileY >= 0 && tileModels[tileY][tileX] != null && localY < tileModels[tileY][tileX].length && localY >= 0 && localX < tileModels[tileY][tileX][localY].length && localX >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private final int getCellValue(int row, int column) {
        int tileCol = 0, tileRow = 0, localRow = 0, localCol = 0;
        tileCol = column / TERRAIN_SIZE;
        tileRow = row / TERRAIN_SIZE;
        localRow = row % TERRAIN_SIZE;
        localCol = column % TERRAIN_SIZE;
        if (isInBounds(localRow, localCol, tileCol, tileRow)) {
            int value;
            // Raw values 0 and 1 are empty cells; others are shifted down by 2 into the band
            // values paintCell decodes.
            if ((value = tileModels[tileRow][tileCol][localRow][localCol]) >= 2) {
                return value - 2;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final void setObstaclesEnabled(boolean flag) {
        // Only clears the loaded track; obstacles change on the next loadTrack through
        // getTrackImage.
        obstaclesEnabled = flag;
        loadedTrack = -1;
    }

    public final void handleKeys(int keys) {
        // Either of these two key bits opens the menu and skips the whole race tick.
        if ((keys & 0x2000) != 0 || (keys & 0x4000) != 0) {
            listener.showMenu();
        } else {
            if ((keys & 0x1000) != 0) {
                minimapTimer = 30;
            }
            if (minimapTimer > 0) {
                minimapTimer--;
            }

            if (raceStarted) {
                leadCar.handleInput(keys);
                // Once the player has finished, the rest of the tick (AI, collisions, clock,
                // obstacles and rank) is skipped.
                if (playerFinished) {
                    return;
                }
                for (int i = 1; i < 8; i++) {
                    cars[i].autoSteer();
                }

                // Every ordered pair is tested, so each pair of cars collides twice per tick, once
                // from each side.
                for (int j = 0; j < 8; j++) {
                    for (int k = 0; k < 8; k++) {
                        if (j != k) {
                            cars[j].collide(cars[k]);
                        }
                    }

                }

                tickClock();
            } else {
                // Before the start, each car gets empty input so it settles in place.
                for (int i = 0; i < 8; i++) {
                    cars[i].handleInput(0);
                    if (playerFinished) {
                        return;
                    }
                }

                if (startTimer < 30) {
                    startTimer++;
                } else {
                    raceStarted = true;
                    if (isReversedTrack) {
                        startSprite.setFrame(1);
                    } else {
                        startSprite.setFrame(2);
                    }
                    // The start sprite is drawn into the buffer, so a full repaint is needed to
                    // show its new frame.
                    paintRegion(frameGraphics, 0, 0, 240, 260);
                }
            }
            // Cleared each tick so the arrow shows only when updateArrow finds a turn ahead.
            arrowIndex = -1;
            if (obstaclesEnabled) {
                for (int i = 0; i < obstacles.length; i++) {
                    for (int j = 0; j < obstacles[0].length; j++) {
                        if (obstacles[i][j] != null) {
                            obstacles[i][j].update();
                        }
                    }

                }

                for (int i = 0; i < 8; i++) {
                    Rider rider = cars[i];
                    int row = rider.getFrontWheel().row;
                    int column = rider.getFrontWheel().column;
                    Bubble bubble;
                    // A bubble is picked up when the front wheel enters the exact cell of an
                    // inactive bubble in that tile; the flag tells it whether the rider is the
                    // selected car.
                    if ((bubble = obstacles[row / TERRAIN_SIZE][column / TERRAIN_SIZE]) != null && !bubble.isActive() && bubble.isAt(row, column)) {
                        bubble.attach(i == selectedCar, rider);
                    }
                }

                if (playerCar.getBubble() != null) {
                    int type = playerCar.getBubble().getType();
                    int nearest = 0x7fffffff;
                    int x = playerCar.getPosition().getX();
                    int y = playerCar.getPosition().getY();
                    Rider rider = null;
                    // find the opponent closest to the player
                    for (int i = 1; i < 8; i++) {
                        int distance;
                        // Strict less than, so on a tie the lower-numbered opponent stays chosen.
                        if (!((distance = Point.distanceSquared(x, y, cars[i].getPosition())) >= nearest)) {
                            nearest = distance;
                            rider = cars[i];
                        }
                    }

                    if (focusCar != null) {
                        focusCar.setHasTarget(false);
                        focusCar = null;
                    }
                    if (rider != null) {
                        // Only bubble type 2 marks the nearest opponent as a target; other types
                        // just record it as focusCar.
                        if (type == 2) {
                            rider.setHasTarget(true);
                        }
                        focusCar = rider;
                    }
                } else {
                    updateArrow();
                }
            } else {
                updateArrow();
            }
            if ((playerCar.isWheelie() || playerCar.isTrickActive()) && slowMotion) {
                ResourceLoader.sleep(100L);
            }
            updateRank();
        }
    }

    private final void updateArrow() {
        int x = 0, y = 0;
        y = worldToRow(playerCar.getPosition().getY()) / TERRAIN_SIZE;
        x = worldToColumn(playerCar.getPosition().getX()) / TERRAIN_SIZE;
        // Arrow frames map turn codes of the next tile to directions; codes of straight tiles
        // match no case and leave the arrow hidden.
        switch (getNextTile(y, x)) {
            case -5:
            case 4:
                arrowIndex = 1;
                break;

            case 5:
            case -4:
                arrowIndex = 3;
                break;

            case -3:
            case 2:
                arrowIndex = 0;
                break;

            case -2:
            case 3:
                arrowIndex = 2;
                break;
        }
    }

    // advances the race and lap clocks by 51 ms
    private final void tickClock() {
        // Each tick counts as 51 ms on both clocks; example: 969 + 51 = 1020 carries one second
        // and leaves 20 ms.
        elapsedMillis += 51;
        if (elapsedMillis >= 1000) {
            elapsedSeconds++;
            elapsedMillis -= 1000;
            if (elapsedSeconds == 60) {
                elapsedSeconds = 0;
                elapsedMinutes++;
            }
        }
        lapMillis += 51;
        if (lapMillis >= 1000) {
            lapSeconds++;
            lapMillis -= 1000;
            if (lapSeconds == 60) {
                lapSeconds = 0;
                lapMinutes++;
            }
        }
    }

    /**
     * Compares minutes, then seconds, then milliseconds; an equal time does not replace the best,
     * and the lap clock restarts in either case.
     */
    public final void commitLapTime() {
        boolean flag = false;
        if (lapMinutes < bestMinutes) {
            flag = true;
        } else if (lapMinutes == bestMinutes) {
            if (lapSeconds < bestSeconds) {
                flag = true;
            } else if (lapSeconds == bestSeconds && lapMillis < bestMillis) {
                flag = true;
            }
        }
        if (flag) {
            bestMinutes = lapMinutes;
            bestSeconds = lapSeconds;
            bestMillis = lapMillis;
        }
        lapMinutes = 0;
        lapSeconds = 0;
        lapMillis = 0;
    }

    public final void updateRank() {
        // Rank starts at last place, 8, and drops by one for each opponent judged behind the
        // player.
        int rank = 8;
        int playerX = 0;
        int playerY = 0;
        int otherX = 0;
        int otherY = 0;
        int playerOrder = 0;
        int tileRow = 0;
        int tileCol = 0;
        playerX = playerCar.getPositionRef().getX();
        playerY = playerCar.getPositionRef().getY();
        playerOrder = getRouteOrderAt(playerX, playerY);
        tileRow = worldToRow(playerY) / TERRAIN_SIZE;
        tileCol = worldToColumn(playerX) / TERRAIN_SIZE;
        int kind;
        if ((kind = tileIds[tileRow][tileCol] + 1) > 6) {
            kind = 6;
        }
        int nextTile;
        nextTile = kind * tileDirections[tileRow][tileCol];

        for (int i = 0; i < 8; i++) {
            if (cars[i] != playerCar) {
                // Opponents on fewer laps are behind; those on more laps are ahead and leave the
                // rank unchanged.
                if (playerCar.getLapCount() > cars[i].getLapCount()) {
                    rank--;
                } else if (playerCar.getLapCount() == cars[i].getLapCount()) {
                    otherX = cars[i].getPositionRef().getX();
                    otherY = cars[i].getPositionRef().getY();
                    int otherOrder = getRouteOrderAt(otherX, otherY);
                    if (playerOrder == otherOrder) {
                        // same tile: compare positions along the driving direction
                        switch (nextTile) {
                            case -6:
                            case -3:
                            case -2:
                                if (playerX < otherX) {
                                    rank--;
                                }
                                break;
                            case -5:
                            case 1:
                            case 2: {
                                if (playerY > otherY) {
                                    rank--;
                                }
                            }
                            break;
                            case -4: {
                            }
                            case -1: {
                            }
                            case 3: {
                                if (playerY < otherY) {
                                    rank--;
                                }
                            }
                            break;
                            case 4: {
                            }
                            case 5: {
                            }
                            case 6: {
                                if (playerX > otherX) {
                                    rank--;
                                }
                            }
                            break;
                            default:
                                break;
                        }

                    } else if (playerOrder > otherOrder && (otherOrder != 1 || !cars[i].onTrack) || (playerOrder == 1) && playerCar.onTrack) {
                        rank--;
                    }
                }
            }
        }
        playerCar.setRank(rank);
    }

    /**
     * Returns -1 outside the grid and 0 for tiles off the route.
     */
    public final int getRouteOrderAt(int x, int y) {
        int col = worldToColumn(x);
        int row = worldToRow(y);
        row /= TERRAIN_SIZE;
        col /= TERRAIN_SIZE;
        if (row < 0 || col < 0 || row >= tileIds.length || col >= tileIds[0].length) {
            return -1;
        }
        return routeIndex[row][col];
    }

    /**
     * Takes the same step as computeRoute from tile (row, col) and returns the direction code of
     * the tile it lands on; there is no bounds check, so the step must stay inside the grid.
     */
    private final int getNextTile(int row, int col) {
        int n = 0;
        if ((n = tileIds[row][col] + 1) > 6) {
            n = 6;
        }
        int nextTile = 0;
        nextTile = n * tileDirections[row][col];
        switch (nextTile) {
            case -6:
            case -3:
            case -2:
                col--;
                break;

            case -5:
            case 1:
            case 2:
                row++;
                break;

            case -4:
            case -1:
            case 3:
                row--;
                break;

            case 4:
            case 5:
            case 6:
                col++;
                break;
        }
        if (tileIds[row][col] < 6) {
            n = tileIds[row][col] + 1;
        } else {
            n = 6;
        }
        return n * tileDirections[row][col];
    }

    public final synchronized void updateCamera() {
        updateCameraTarget();
        int dx = cameraPos.getX() - prevCameraPos.getX();
        int dy = cameraPos.getY() - prevCameraPos.getY();
        // A move smaller than one screen scrolls the buffer and repaints only the exposed edges; a
        // larger jump repaints the whole screen.
        if (dx > -240 && dx < 240 && dy > -260 && dy < 260) {
            if (dx <= 0 && dy <= 0) {
                scrollUpLeft(-dx, -dy);
            } else if (dx >= 0 && dy >= 0) {
                scrollUpRight(dx, dy);
            } else if (dx <= 0 && dy >= 0) {
                scrollDownLeft(-dx, dy);
            } else {
                scrollDownRight(dx, -dy);
            }
        } else {
            paintRegion(frameGraphics, 0, 0, 240, 260);
        }
        for (int k = 0; k < 8; k++) {
            // Rear wheels are drawn into the frame buffer itself, so each mark stays until that
            // area is repainted.
            cars[k].updateSprites(cameraPos);
            cars[k].drawRearWheel(frameGraphics);
        }

    }

    public final void updateCameraTarget() {
        prevCameraPos.copyFrom(cameraPos);
        int playerX = playerCar.getPositionRef().getX();
        int playerY = playerCar.getPositionRef().getY();
        int targetX = cameraTarget.getX();
        int targetY = cameraTarget.getY();
        if (targetX != playerX) {
            // Example: target 100 and player 140 give 120, then 130, 135 and so on, halving the
            // gap each call.
            cameraTarget.setX(targetX + playerX >> 1);
        }
        if (targetY != playerY) {
            cameraTarget.setY(targetY + playerY >> 1);
        }
        int offsetX = Rider.cameraX;
        int offsetY = Rider.cameraY;
        if (viewX != offsetX) {
            // A gap of more than one screen halves at once; smaller gaps close by cameraSpeed per
            // call without overshooting.
            if (Math.abs(viewX - offsetX) > 240) {
                viewX = viewX + Rider.cameraX >> 1;
            } else if (viewX < offsetX) {
                viewX += cameraSpeed;
                if (viewX > offsetX) {
                    viewX = offsetX;
                }
            } else {
                viewX -= cameraSpeed;
                if (viewX < offsetX) {
                    viewX = offsetX;
                }
            }
        }
        if (viewY != offsetY) {
            if (Math.abs(viewY - offsetY) > 260) {
                viewY = viewY + Rider.cameraY >> 1;
            } else if (viewY < offsetY) {
                viewY += cameraSpeed;
                if (viewY > offsetY) {
                    viewY = offsetY;
                }
            } else {
                viewY -= cameraSpeed;
                if (viewY < offsetY) {
                    viewY = offsetY;
                }
            }
        }
        cameraPos.setProjectedOffset(cameraTarget, viewX, viewY);
    }

    private final void scrollUpLeft(int dx, int dy) {
        // Buffer content moves dx right and dy up; the left strip and the bottom strip are then
        // repainted.
        copyScreenArea(frameGraphics, 0, dy, 240 - dx, 260 - dy, dx, 0);
        // Strips are at least 10 pixels wide, so even a zero move here repaints a 10-pixel strip
        // on each exposed edge.
        if (dx < 10) {
            dx = 10;
        }
        if (dy < 10) {
            dy = 10;
        }
        paintRegion(frameGraphics, 0, 0, dx, 260);
        paintRegion(frameGraphics, 0, 260 - dy, 240, dy);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void scrollUpRight(int dx, int dy) {
        copyScreenArea(frameGraphics, dx, 0, 240 - dx, 260 - dy, 0, dy);
        // Clamped only when positive, so a zero move on one axis repaints no strip for it.
        if (dx < 10 && dx > 0) {
            dx = 10;
        }
        if (dy < 10 && dy > 0) {
            dy = 10;
        }
        paintRegion(frameGraphics, 0, 0, 240, dy);
        paintRegion(frameGraphics, 240 - dx, dy, dx, 260 - dy);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void scrollDownLeft(int dx, int dy) {
        // Content moves dx right and dy down; the top strip and the left strip below it are
        // repainted.
        copyScreenArea(frameGraphics, 0, 0, 240 - dx, 260 - dy, dx, dy);
        if (dx < 10) {
            dx = 10;
        }
        if (dy < 10) {
            dy = 10;
        }
        paintRegion(frameGraphics, 0, 0, 240, dy);
        paintRegion(frameGraphics, 0, dy, dx, 260 - dy);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void scrollDownRight(int dx, int dy) {
        // Content moves dx left and dy up; the right strip and the bottom strip are repainted.
        copyScreenArea(frameGraphics, dx, dy, 240 - dx, 260 - dy, 0, 0);
        if (dx < 10 && dx > 0) {
            dx = 10;
        }
        if (dy < 10 && dy > 0) {
            dy = 10;
        }
        paintRegion(frameGraphics, 240 - dx, 0, dx, 260);
        paintRegion(frameGraphics, 0, 260 - dy, 240, dy);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void copyScreenArea(Graphics g, int x, int y, int width, int height, int toX, int toY) {
        // Copies within the same buffer, anchored at the top-left of the destination.
        g.copyArea(x, y, width, height, toX, toY, Graphics.TOP | Graphics.LEFT);
    }
}
