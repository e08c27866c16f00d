import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceTrack {

    public static int startX;
    public static int[][][][] tileModels;
    public static int[][] tileDirections;
    public static int[][] tileIds;
    public static int[][] routeIndex;

    public static boolean slowMotion = RecordStorage.readByte(4) == 0;
    public static int lapCount = 2;
    public static int difficulty = RecordStorage.readByte(5);

    private static boolean headingsLoaded = false;

    private static final int TERRAIN_SIZE = 8;
    private static final int[][] slopeTable = {{0, 0, 0, 0, 2, 5, 8, 12}, {14, 19, 22, 23, 23, 22, 19, 14}, {12, 8, 5, 2, 0, 0, 0, 0}, {0, 0, 0, 2, 6, 12, 14, 18}, {18, 14, 12, 6, 2, 0, 0, 0}, {0, 3, 5, 7, 7, 5, 3, 0}};
    private static int[][][] headingMaps;
    private static boolean obstaclesEnabled = true;
    private static Bubble[][] obstacles;
    private static final int TILE_WIDTH = 12;
    private static final int TILE_HEIGHT = 12;
    private static final int TILE_SIZE = 32;
    private static final int HALF_TILE_SIZE = 16;
    private static final int BASE_TILES = 13;
    private static Image trackImage;
    private static int trackOffsetX;
    private static int trackOffsetY;
    private static int loadedTrack = -1;
    private static final String[] trackNames = ResourceLoader.readStrings("track_names.bin");

    private static final int[] trackAreas = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    private static final int trackCount = trackAreas.length;
    private static final boolean[] trackReversed = {!false, !true, !false, !true, !false, !true, !false, !true, !false, !true};
    private static int trackLength = 0;
    private static boolean isReversedTrack;
    private static int startDirection;

    public static final Image getTrackImage(int i) {
        if (loadedTrack != i) {
            loadTrack(i);
        }
        return trackImage;
    }

    public static final void loadTrack(int trackIndex) {
        int[][][] prefabs = {ResourceLoader.loadByteGrid("area0.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area1.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area2.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area3.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area4.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area5.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area6.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area7.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area8.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE), ResourceLoader.loadByteGrid("area9.seg", 1, TERRAIN_SIZE, TERRAIN_SIZE)};
        int i = 0, j = 0;
        trackLength = 0;
        tileIds = (int[][]) null;
        tileDirections = (int[][]) null;
        ResourceLoader.settleMemory();
        tileIds = ResourceLoader.loadSmallGrid("map" + trackAreas[trackIndex] + ".bin");
        tileDirections = ResourceLoader.loadSmallGrid("dir" + trackAreas[trackIndex] + ".bin");
        int l = !trackReversed[trackIndex] ? 1 : 0;
        for (int i1 = 0; i1 < tileIds.length; i1++) {
            for (int k1 = 0; k1 < tileIds[i1].length; k1++) {
                if (l != 0) {
                    tileDirections[i1][k1] *= -1;
                }
                // tile 8 marks the start line
                if (tileIds[i1][k1] == 8) {
                    i = i1;
                    j = k1;
                }
            }

        }

        isReversedTrack = tileDirections[i][j] == 1;
        startX = (j * TERRAIN_SIZE + 3) * TILE_SIZE - HALF_TILE_SIZE;
        if (isReversedTrack) {
            startDirection = -TILE_SIZE;
        } else {
            startDirection = +TILE_SIZE;
        }
        computeRoute(i, j);
        tileModels = new int[tileIds.length][tileIds[0].length][][];
        for (int j1 = 0; j1 < tileIds.length; j1++) {
            int l1 = tileIds[j1].length;
            for (int j2 = 0; j2 < l1; j2++) {
                if (tileIds[j1][j2] >= 0) {
                    tileModels[j1][j2] = prefabs[tileIds[j1][j2]];
                } else {
                    tileModels[j1][j2] = (int[][]) null;
                }
            }
        }
        if (obstaclesEnabled) {
            if (obstacles != null) {
                for (int k2 = 0; k2 < obstacles.length; k2++) {
                    for (int i3 = 0; i3 < obstacles[0].length; i3++) {
                        obstacles[k2][i3] = null;
                    }
                }
                obstacles = (Bubble[][]) null;
                ResourceLoader.settleMemory();
            }
            obstacles = new Bubble[tileIds.length][tileIds[0].length];
            Bubble.resetSpawns();
            for (int l2 = 0; l2 < tileIds.length; l2++) {
                for (int j3 = 0; j3 < tileIds[0].length; j3++) {
                    if (ResourceLoader.nextRandom(10) <= 3) {
                        if (routeIndex[l2][j3] > 0) {
                            obstacles[l2][j3] = new Bubble(l2 * TERRAIN_SIZE + 2 + ResourceLoader.nextRandom(4), j3 * TERRAIN_SIZE + 2 + ResourceLoader.nextRandom(4));
                        } else {
                            obstacles[l2][j3] = null;
                        }
                    }
                }

            }

        }
        buildTrackImage();
        loadedTrack = trackIndex;
        System.gc();
    }

    // follows the track from the start tile, numbering each tile and summing the length
    private static final void computeRoute(int i, int j) {
        int k = i, l = j, i1 = 1;
        routeIndex = new int[tileIds.length][tileIds[0].length];
        do {
            routeIndex[k][l] = i1;
            i1++;
            int j1;
            if ((j1 = tileIds[k][l] + 1) > 6) {
                j1 = 6;
            }
            int k1;
            switch (k1 = j1 * tileDirections[k][l]) {
                case -6:
                case -3:
                case -2:
                    l--;
                    break;

                case -5:
                case 1:
                case 2:
                    k++;
                    break;

                case -4:
                case -1:
                case 3:
                    k--;
                    break;

                case 4:
                case 5:
                case 6:
                    l++;
                    break;
            }
            switch (Math.abs(k1)) {
                case 0:
                case 5:
                    trackLength += TERRAIN_SIZE * 2;
                    break;

                default:
                    trackLength += TERRAIN_SIZE * 2 - 2;
                    break;
            }
        } while (k != i || l != j);
    }

    private static final void buildTrackImage() {
        trackImage = null;
        ResourceLoader.settleMemory();
        Image i = Image.createImage(tileIds[0].length * TILE_WIDTH, tileIds.length * TILE_HEIGHT);
        Graphics g = i.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, i.getWidth(), i.getHeight());
        g.setColor(0xFF9600);
        trackOffsetX = (240 - tileIds[0].length * TILE_WIDTH) >> 1;
        trackOffsetY = (260 - tileIds.length * TILE_HEIGHT) >> 1;
        for (int j = 0; j < tileIds.length; j++) {
            for (int k = 0; k < tileIds[j].length; k++) {
                drawTile(g, k * TILE_WIDTH, (tileIds.length - j - 1) * TILE_HEIGHT, j, k);
            }

        }

        trackImage = ResourceLoader.replaceColor(i, 0xffff0000);
    }

    private static final void drawTile(Graphics g, int x, int y, int row, int col) {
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
        if (!headingsLoaded) {
            Thread.yield();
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
        return trackLength + " m";
    }

    public static final int getTrackCount() {
        return trackCount;
    }

    public Rider playerCar;

    private boolean resourcesLoaded;
    private int[][][] heightMaps;

    private static int fontIndex = -1;

    private MainCanvas listener;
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
    private int animFrame;
    private int animTicks;
    private int animDelay;
    private int flashTimer;
    private int drawRow;
    private Point cameraTarget;
    private int viewX;
    private int viewY;
    private SpriteSheet startSprite;
    private int countdown;
    private int startTimer;
    private boolean raceStarted;
    private int arrowIndex;
    private int[] compassDx;
    private int[] compassDy;

    private Rider focusCar;
    private boolean playerFinished;

    private int cameraSpeed;

    {
        heightMaps = (int[][][]) null;
        animFrame = 0;
        animTicks = 0;
        animDelay = 10;
        flashTimer = 0;
        cameraTarget = new Point();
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
        initCompass();
        listener = canvas;
        loadTrack(0);
        Rider.resetCount();
        cars = new Rider[8];
        leadCar = new Rider(this, 100);
        leadCar.lowEnergyGain = FixedMath.parseFixed("0.07");
        leadCar.highEnergyGain = FixedMath.parseFixed("0.15");
        cars[0] = leadCar;
        for (int i = 1; i < 8; i++) {
            cars[i] = new Rider(this, 90 + ResourceLoader.nextRandom(10));
        }

    }

    // precomputes the needle end points of the speed gauge over a half circle
    private final void initCompass() {
        int i = 0;
        compassDx = new int[19];
        compassDy = new int[19];
        int j = 0;
        for (int k = 0; k < 19; k++) {
            i = FixedMath.toRadians(180) + FixedMath.toRadians(k * 180 / 18);
            compassDx[k] = FixedMath.round(25 * FixedMath.cos(i));
            compassDy[k] = FixedMath.round(25 * FixedMath.sin(i));
        }

    }

    public final int getTrackIndex() {
        return loadedTrack;
    }

    public final Point getCamera() {
        return cameraPos;
    }

    private final void drawStartSignal(Graphics g, int x, int y, int type) {
        animTicks++;
        if (animTicks == animDelay) {
            animFrame++;
            if (animFrame == 3) {
                animFrame = 0;
            }
            animTicks = 0;
            animDelay = 10 + ResourceLoader.nextRandom(30);
        }
        publicSprite.drawFrame(g, x, y, (animFrame << 1) + (1 - type));
        if (1 - type == 1) {
            flashTimer++;
            int i = leadCar.getPositionRef().getX() / TILE_SIZE + 1;
            if (flashTimer > 10 && flashTimer < 20 && drawRow > i + 2 && drawRow < i + 5) {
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

    public final void onCarArrived(Rider rider, boolean quit) {
        if (rider == playerCar) {
            playerFinished = true;
            if (quit) {
                listener.showQuitResult();
            } else {
                listener.showRaceResult(rider.getRank(), bestMinutes, bestSeconds, bestMillis, rider.getScore());
            }
        }
    }

    public final int getTileValue(int x, int y) {
        int x_index = worldToColumn(x);
        int y_index = worldToRow(y);
        y_index /= TERRAIN_SIZE;
        x_index /= TERRAIN_SIZE;
        if (y_index < 0 || x_index < 0 || y_index >= tileIds.length || x_index >= tileIds[0].length) {
            return 0;
        }
        int i1;
        if ((i1 = tileIds[y_index][x_index] + 1) > 6) {
            i1 = 6;
        }
        return i1 * tileDirections[y_index][x_index];
    }

    public final int worldToColumn(int x) {
        return x / TILE_SIZE + 1;
    }

    public final int worldToRow(int y) {
        return y / TILE_SIZE + 1;
    }

    public final int getHeading(int x, int y, Rider rider) {
        int i1;
        if ((i1 = tileIds[y / TERRAIN_SIZE][x / TERRAIN_SIZE]) > 5) {
            i1 = 5;
        }
        int j1;
        if ((j1 = tileDirections[y / TERRAIN_SIZE][x / TERRAIN_SIZE]) > 0) {
            return headingMaps[i1][y % TERRAIN_SIZE][x % TERRAIN_SIZE];
        } else {
            return headingMaps[i1 + 6][y % TERRAIN_SIZE][x % TERRAIN_SIZE];
        }
    }

    public final int getHeadingAt(int x, int y) {
        int i1 = worldToColumn(x);
        int j1 = worldToRow(y);
        int row = j1 / TERRAIN_SIZE;
        int col = i1 / TERRAIN_SIZE;
        if (row < 0 || col < 0 || row >= tileIds.length || col >= tileIds[0].length) {
            return 0;
        }
        int k1 = tileIds[row][col] > 5 ? 5 : tileIds[row][col];
        if (tileDirections[row][col] > 0) {
            return headingMaps[k1][j1 % TERRAIN_SIZE][i1 % TERRAIN_SIZE];
        } else {
            return headingMaps[k1 + 6][j1 % TERRAIN_SIZE][i1 % TERRAIN_SIZE];
        }
    }

    public final int getSurfaceHeight(Point p) {
        int i1 = 0;
        int j1 = p.getX();
        int k1 = p.getY();
        int l1 = getTileIndex(j1, k1);
        if (l1 > -1) {
            if (l1 < BASE_TILES) {
                int i2;
                if ((i2 = getLocalX(k1)) < TERRAIN_SIZE / 2) {
                    i1 = heightMaps[l1][i2][getLocalY(j1)];
                } else {
                    i1 = heightMaps[l1][TERRAIN_SIZE - i2 - 1][getLocalY(j1)];
                }
            } else if (l1 < 19) {
                i1 = slopeTable[l1 - BASE_TILES][getLocalY(j1)];
            }
        }
        return i1;
    }

    public final int getTileIndex(int x, int y) {
        return getCellValue(worldToRow(y), worldToColumn(x));
    }

    public final int getLocalX(int tileCoord) {
        int t = tileCoord % TILE_SIZE;
        return Math.abs(t * TERRAIN_SIZE / TILE_SIZE) % TERRAIN_SIZE;
    }

    public final int getLocalY(int tileCoord) {
        int t = tileCoord % TILE_SIZE;
        return (t * TERRAIN_SIZE / TILE_SIZE) % TERRAIN_SIZE;
    }

    public final int getTileOffset(int x, int y) {
        return getCellState(worldToRow(y), worldToColumn(x));
    }

    public final Rider getFocusCar() {
        return focusCar;
    }

    public final boolean isRaceStarted() {
        return raceStarted;
    }

    public final void loadResources() {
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
            roadSprite = new SpriteSheet(image, 64, TILE_SIZE);
            edgeSprites = new SpriteSheet[2];
            Thread.yield();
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
            int ai[][] = ResourceLoader.loadIntGrid("gui.bin");
            guiSprite = new SpriteSheet(image1, ai[0].length, new int[]{(240 - ai[2][0]) >> 1, 0, 240 - ai[2][2], 0, 0, 0},
                    new int[]{0, 260 - ai[3][1], 260 - ai[3][2], 260 - ai[3][3], ((ai[3][0] - ai[3][4]) >> 1) - 2, 0},
                    ai[0], ai[1], ai[2], ai[3]);
            Thread.yield();
            image = ResourceLoader.loadImage("gui_arrows");
            arrowSprite = new SpriteSheet(image, image.getWidth() >> 2, image.getHeight());
            int j1 = 260 - (guiSprite.getFrameHeight(1) >> 2);
            int k1 = guiSprite.getOffsetX(1) + 3 * (guiSprite.getFrameHeight(1) >> 2);
            Thread.yield();
            arrowSprite.setPosition(k1 - (arrowSprite.getTileWidth() >> 1), 260 - arrowSprite.getTileHeight());
            Bubble.setTarget(k1, j1);
            ResourceLoader.settleMemory();
            resourcesLoaded = true;
        }
    }

    public final void unloadResources() {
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
            heightMaps = (int[][][]) null;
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
        int ai[][] = ResourceLoader.loadIntGrid("margins.bin");
        int ai1[] = ai[0];
        int ai2[] = ai[1];
        int ai3[] = ai[2];
        int ai4[] = ai[3];
        int ai6[] = {17, 22, 26, 22, 16, 14, 16, 14, 11, 18, 11, 8, 7};
        int ai7[] = {1, 1, 1, 2, 1, 4, 7, 4, -15, -15, -10, -12, -13};
        return new SpriteSheet(image, ai1.length, ai6, ai7, ai1, ai2, ai3, ai4);
    }

    private final SpriteSheet createRampSprite() {
        Image image = ResourceLoader.loadImage("ramps");
        int ai[][] = ResourceLoader.loadIntGrid("ramps.bin");
        int ai1[] = ai[0];
        int ai2[] = ai[1];
        int ai3[] = ai[2];
        int ai4[] = ai[3];
        int ai5[] = new int[ai1.length];
        int ai6[] = new int[ai1.length];
        for (int i = 0; i < ai4.length; i++) {
            ai5[i] = 0;
            ai6[i] = TILE_SIZE - ai4[i];
        }

        return new SpriteSheet(image, ai1.length, ai5, ai6, ai1, ai2, ai3, ai4);
    }

    private final SpriteSheet createPublicSprite() {
        Image image = ResourceLoader.loadImage("public_sprite");
        int ai[][] = ResourceLoader.loadIntGrid("public_sprite.bin");
        int ai1[] = ai[0];
        int ai2[] = ai[1];
        int ai3[] = ai[2];
        int ai4[] = ai[3];
        int ai5[] = {5, 3, 4, 5, 6, 6};
        int ai6[] = new int[ai1.length];
        for (int i = 0; i < ai4.length; i++) {
            ai6[i] = -ai4[i];
        }

        return new SpriteSheet(image, ai1.length, ai5, ai6, ai1, ai2, ai3, ai4);
    }

    public final synchronized void paint(Graphics g) {
        g.drawImage(frameBuffer, 0, 0, 0);
        paintTrack(g);
        int ai[] = new int[8];
        for (int i = 0; i < 8; i++) {
            ai[i] = i;
        }

        // sort cars back to front by their y position
        for (int j = 0; j < 7; j++) {
            for (int k = j + 1; k < 8; k++) {
                if (cars[ai[j]].getPositionRef().getY() < cars[ai[k]].getPositionRef().getY()) {
                    int l = ai[j];
                    ai[j] = ai[k];
                    ai[k] = l;
                }
            }
        }

        for (int i = 0; i < 8; i++) {
            cars[ai[i]].draw(g);
            paintCarSprite(g, cars[ai[i]]);
            g.setClip(0, 0, 240, 260);
        }

        paintHud(g);
    }

    public final void paintTrack(Graphics g) {
        int k = 0, l = 0, i1 = 0, j1 = 0;
        g.setClip(0, 0, 240, 260);
        viewPoint.copyFrom(cameraPos);
        viewPoint.translate(0, 0);
        viewPoint.fromIso();
        int k1 = viewPoint.getX() / 32 - 1;
        int l1 = viewPoint.getY() / 32;
        int i2 = 0;
        int j2 = 0;
        for (int l2 = 17; l2 >= 0; l2--) {
            if (l2 < 11) {
                k = l1 + l2 + 2;
            } else {
                k = l1 - l2 + 22 + 1;
            }
            if (l2 < 6) {
                l = l1 - l2 + 1;
            } else {
                l = l1 + l2 - 12 + 2;
            }
            for (int i3 = k; i3 >= l; i3--) {
                drawRow = l2 + k1;
                tilePos.projectFrom((l2 + k1) * TILE_SIZE - (TILE_SIZE / 2), i3 * TILE_SIZE + (TILE_SIZE / 2), cameraPos);
                int j3 = tilePos.getX();
                int k3 = tilePos.getY();
                int l3;
                if ((l3 = getCellValue(i3, l2 + k1)) >= 19 && l3 < 21) {
                    drawStartSignal(g, j3, k3, l3 - 6 - BASE_TILES);
                }
            }

        }

    }

    // redraws the track edges that should cover the car
    private final void paintCarSprite(Graphics g, Rider rider) {
        int i = ResourceLoader.min(rider.getFrontWheel().row, rider.getRearWheel().row);
        int j = ResourceLoader.min(rider.getFrontWheel().column, rider.getRearWheel().column);
        int k = 0;
        boolean flag = true;
        if (getCellState(i - 1, j) == 0) {
            k = 0;
        } else if (getCellState(i - 2, j) == 0) {
            k = -1;
        } else {
            flag = false;
        }
        if (flag) {
            tilePos.projectFrom(j * TILE_SIZE - (TILE_SIZE / 2), i * TILE_SIZE + (TILE_SIZE / 2), cameraPos);
            int l = tilePos.getX();
            int i1 = tilePos.getY();
            g.setClip(l - (k + 1) * TILE_SIZE, i1 - (2 - k) * 16, 96, 64);
            for (int k1 = 1; k1 >= -2; k1--) {
                int l1;
                if ((l1 = getCellValue(i + k, j + k1)) > -1 && l1 < BASE_TILES) {
                    edgeSprites[0].drawFrame(g, l + (k1 - k) * TILE_SIZE, i1 - (k1 + k) * 16, l1);
                }
            }

        }
        if (getCellState(i, j - 1) == 0) {
            tilePos.projectFrom(j * TILE_SIZE - (TILE_SIZE / 2), i * TILE_SIZE + (TILE_SIZE / 2), cameraPos);
            int j1 = tilePos.getX();
            int l = tilePos.getY();
            g.setClip(j1 - TILE_SIZE, l - (TILE_SIZE / 2), 96, 64);
            for (int i2 = -2; i2 <= 1; i2++) {
                int j2;
                if ((j2 = getCellValue(i - i2, j + k)) > -1 && j2 < BASE_TILES) {
                    edgeSprites[0].drawFrame(g, j1 + i2 * TILE_SIZE, l + i2 * 16, j2);
                }
            }

        }
    }

    private final void paintHud(Graphics g) {
        guiSprite.drawFrame(g, 0, 0, 0);
        guiSprite.drawFrame(g, 0, 0, 1);
        for (int i = guiSprite.getFrameWidth(1); i < 240 - guiSprite.getFrameWidth(2); i += guiSprite.getFrameWidth(3)) {
            guiSprite.drawFrame(g, i, 0, 3);
        }
        guiSprite.drawFrame(g, 0, 0, 2);
        if (countdown > 0) {
            g.drawImage(trackImage, trackOffsetX, trackOffsetY, 0);
            paintCarMarkers(g);
        }
        fontIndex = 3;
        int i1 = MessageMenu.fonts[fontIndex].lineHeight;
        int j1 = (guiSprite.getOffsetY(0) + ((guiSprite.getFrameHeight(0) - i1) >> 1)) - 2;
        int k2 = guiSprite.getFrameWidth(0);
        String s = "" + playerCar.getRank();
        MessageMenu.fonts[fontIndex].drawText(g, s, (guiSprite.getOffsetX(0) + 3 * (k2 >> 3)) - (MessageMenu.fonts[fontIndex].measure("0") >> 1), j1, 4);
        guiSprite.drawFrame(g, (guiSprite.getOffsetX(0) + 3 * (k2 >> 3)) + MessageMenu.fonts[fontIndex].measure("0"), 0, 4);
        MessageMenu.fonts[fontIndex].drawText(g, "8", (guiSprite.getOffsetX(0) + 3 * (k2 >> 3)) + MessageMenu.fonts[fontIndex].measure("0") + guiSprite.getFrameWidth(4), j1, 4);
        s = "" + playerCar.getLapCount();
        MessageMenu.fonts[fontIndex].drawText(g, s, (guiSprite.getOffsetX(0) + 5 * (k2 >> 3)) + (MessageMenu.fonts[fontIndex].measure("0") << 1), j1, 4);
        guiSprite.drawFrame(g, (guiSprite.getOffsetX(0) + 5 * (k2 >> 3)) + 3 * MessageMenu.fonts[fontIndex].measure("0"), 0, 4);
        s = "" + lapCount;
        MessageMenu.fonts[fontIndex].drawText(g, s, (guiSprite.getOffsetX(0) + 5 * (k2 >> 3)) + 3 * MessageMenu.fonts[fontIndex].measure("0") + guiSprite.getFrameWidth(4), j1, 4);
        int l3 = guiSprite.getOffsetX(2) + (guiSprite.getFrameWidth(2) >> 1) + 2;
        int k = 0;
        s = playerCar.getEnergyValue() + "";
        fontIndex = 4;
        MessageMenu.fonts[fontIndex].drawText(g, s, l3 - 2, 246, 4);
        fontIndex = 3;
        g.setColor(0xFF9600);
        g.drawLine(l3 + compassDx[playerCar.getSpeed()], 256 + compassDy[playerCar.getSpeed()], l3, 256);
        int i2 = (guiSprite.getOffsetX(1) + guiSprite.getOffsetX(2) + guiSprite.getFrameWidth(2)) >> 1;
        int l2 = guiSprite.getOffsetY(3) + (guiSprite.getFrameHeight(3) >> 1);
        if (obstaclesEnabled) {
            s = playerCar.getScore() + "";
            MessageMenu.fonts[fontIndex].drawText(g, s, i2 - (MessageMenu.fonts[fontIndex].measure(s) >> 1), l2 - 5, 4);
            paintObstacles(g);
        } else {
            guiSprite.drawFrame(g, i2 - (MessageMenu.fonts[fontIndex].measure("0") << 1) - 2, l2 - (guiSprite.getFrameHeight(5) >> 1), 5);
            guiSprite.drawFrame(g, i2 + 3 * (MessageMenu.fonts[fontIndex].measure("0") >> 1) - 2, l2 - (guiSprite.getFrameHeight(5) >> 1), 5);
            s = elapsedMinutes + "";
            MessageMenu.fonts[fontIndex].drawText(g, s, i2 - (MessageMenu.fonts[fontIndex].measure("0") << 1) - MessageMenu.fonts[fontIndex].measure(s) - 2, l2 - 4, 4);
            if ((s = elapsedSeconds + "").length() == 1) {
                s = '0' + s;
            }
            MessageMenu.fonts[fontIndex].drawText(g, s, (i2 - (MessageMenu.fonts[fontIndex].measure(s) >> 1)) - 2, l2 - 4, 4);
            s = elapsedMillis / 10 + "";
            MessageMenu.fonts[fontIndex].drawText(g, s, (i2 + 3 * (MessageMenu.fonts[fontIndex].measure("0") >> 1) + guiSprite.getFrameWidth(5)) - 2, l2 - 4, 4);
            if (arrowIndex >= 0) {
                arrowSprite.setFrame(arrowIndex);
                arrowSprite.draw(g);
            }
        }
    }

    private final void paintCarMarkers(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (selectedCar == i) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0x3366ff);
            }
            int j = worldToColumn(cars[i].getPositionRef().getX());
            int k = worldToRow(cars[i].getPositionRef().getY());
            int i1 = k / TERRAIN_SIZE;
            int l = j / TERRAIN_SIZE;
            int j1 = l * TILE_WIDTH;
            int k1 = (tileIds.length - i1 - 1) * TILE_HEIGHT - cars[i].getPositionRef().getY() % TERRAIN_SIZE / 12;
            int l1 = j1 + (j % TERRAIN_SIZE * TILE_WIDTH) / TERRAIN_SIZE;
            int i2 = k1 + ((TERRAIN_SIZE - k % TERRAIN_SIZE - 1) * TILE_HEIGHT) / TERRAIN_SIZE;
            g.drawArc((trackOffsetX + l1) - 2, (trackOffsetY + i2) - 2, 4, 4, 0, 360);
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

    public final void resetRace() {
        playerFinished = false;
        leadCar.setColorIndex(listener.getPlayerIndex());
        selectedCar = 0;
        playerCar = cars[selectedCar];
        for (int i = 1; i < 8; i++) {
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
        countdown = 0;
        focusCar = null;
        raceStarted = false;
        startTimer = 0;
        updateCameraTarget();
        paintRegion(frameGraphics, 0, 0, 240, 260);
    }

    private final void resetClock() {
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        elapsedMillis = 0;
        bestMinutes = 999;
        bestSeconds = 0;
        bestMillis = 0;
        lapMinutes = 0;
        lapSeconds = 0;
        lapMillis = 0;
    }

    // redraws the tiles inside the given screen rectangle, walking the diagonals back to front
    private final void paintRegion(Graphics g, int i, int j, int k, int l) {
        int i1 = 0, j1 = 0;
        g.setClip(i, j, k, l);
        viewPoint.copyFrom(cameraPos);
        viewPoint.translate(i, 260 - j - l);
        viewPoint.fromIso();
        int i2 = viewPoint.getX() / TILE_SIZE - 1;
        int j2 = viewPoint.getY() / TILE_SIZE;
        int k2 = k / (2 * TILE_SIZE) + 3;
        int l2 = l / TILE_SIZE + 3;
        for (int i3 = k2 + l2; i3 >= 1; i3--) {
            if (i3 < l2) {
                i1 = j2 + i3 + 2;
            } else {
                i1 = (j2 - i3) + ((l2 << 1) + 1);
            }
            if (i3 < k2) {
                j1 = (j2 - i3) + 1;
            } else {
                j1 = (j2 + i3) - (k2 << 1) + 2;
            }
            for (int k3 = i1; k3 >= j1; k3--) {
                paintCell(g, k3, i3 + i2);
            }

        }

    }

    private final void paintCell(Graphics g, int i, int j) {
        int l = (j * TILE_SIZE) - (TILE_SIZE / 2);
        int i1 = (i * TILE_SIZE) + (TILE_SIZE / 2);
        int j1 = 0, l1 = 0;
        j1 = getCellState(i, j);
        tilePos.projectFrom(l, i1, cameraPos);
        int k1 = tilePos.getX();
        l1 = tilePos.getY();
        int i2 = 0;
        if ((i2 = getCellValue(i, j)) > -1) {
            if (i2 < BASE_TILES) {
                roadSprite.drawFrame(g, k1, l1, j1);
                edgeSprites[0].drawFrame(g, k1, l1, i2);
            } else {
                i2 -= BASE_TILES;
                if (i2 < 6) {
                    edgeSprites[1].drawFrame(g, k1, l1, i2);
                } else {
                    i2 -= 6;
                    if (i2 < 2) {
                        tileSprite.drawFrame(g, k1, l1, i2);
                    } else {
                        i2 -= 2;
                        if (i2 < 1) {
                            roadSprite.drawFrame(g, k1, l1, j1);
                            g.drawImage(objectsImage, (k1 - (objectsImage.getWidth() / 3)) + TILE_SIZE, (l1 - (objectsImage.getHeight() >> 1)) + HALF_TILE_SIZE, 0);
                        } else if (--i2 < 1) {
                            roadSprite.drawFrame(g, k1, l1, j1);
                            g.drawImage(treeImage, k1, (l1 - treeImage.getHeight()) + HALF_TILE_SIZE, 0);
                        } else {
                            roadSprite.drawFrame(g, k1, l1, j1);
                            startSprite.setPosition(k1 + HALF_TILE_SIZE, l1 + 1);
                            startSprite.draw(g);
                        }
                    }
                }
            }
        } else {
            roadSprite.drawFrame(g, k1, l1, j1);
        }
    }

    private final int getCellState(int i, int j) {
        int k = 0, k1 = 0, k2 = 0, k3 = 0;
        k = j / TERRAIN_SIZE;
        k1 = i / TERRAIN_SIZE;
        k2 = i % TERRAIN_SIZE;
        k3 = j % TERRAIN_SIZE;
        if (isInBounds(k2, k3, k, k1)) {
            int l1;
            if ((l1 = tileModels[k1][k][k2][k3]) >= 2) {
                if (l1 <= 21) {
                    return 1;
                }
                if (l1 >= 25) {
                    return 1;
                }
                return 0;
            } else {
                return l1;
            }
        } else {
            return 0;
        }
    }

    private final boolean isInBounds(int localY, int localX, int tileX, int tileY) {
        if (tileX < tileModels[0].length && tileX >= 0 && tileY < tileModels.length && tileY >= 0 && tileModels[tileY][tileX] != null && localY < tileModels[tileY][tileX].length && localY >= 0 && localX < tileModels[tileY][tileX][localY].length && localX >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private final int getCellValue(int i, int j) {
        int k = 0, k1 = 0, k2 = 0, k3 = 0;
        k = j / TERRAIN_SIZE;
        k1 = i / TERRAIN_SIZE;
        k2 = i % TERRAIN_SIZE;
        k3 = j % TERRAIN_SIZE;
        if (isInBounds(k2, k3, k, k1)) {
            int l1;
            if ((l1 = tileModels[k1][k][k2][k3]) >= 2) {
                return l1 - 2;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final void setObstaclesEnabled(boolean flag) {
        obstaclesEnabled = flag;
        loadedTrack = -1;
    }

    public final void handleKeys(int keys) {
        if ((keys & 0x2000) != 0 || (keys & 0x4000) != 0) {
            listener.showMenu();
        } else {
            if ((keys & 0x1000) != 0) {
                countdown = 30;
            }
            if ((keys & 0x1000) != 0) {
                countdown = 30;
            }
            if (countdown > 0) {
                countdown--;
            }

            if (raceStarted) {
                leadCar.handleInput(keys);
                if (playerFinished) {
                    return;
                }
                for (int i = 1; i < 8; i++) {
                    cars[i].autoSteer();
                }

                for (int j = 0; j < 8; j++) {
                    for (int k = 0; k < 8; k++) {
                        if (j != k) {
                            cars[j].collide(cars[k]);
                        }
                    }

                }

                tickClock();
            } else {
                for (int l = 0; l < 8; l++) {
                    cars[l].handleInput(0);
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
                    paintRegion(frameGraphics, 0, 0, 240, 260);
                }
            }
            arrowIndex = -1;
            if (obstaclesEnabled) {
                for (int i1 = 0; i1 < obstacles.length; i1++) {
                    for (int j1 = 0; j1 < obstacles[0].length; j1++) {
                        if (obstacles[i1][j1] != null) {
                            obstacles[i1][j1].update();
                        }
                    }

                }

                for (int k1 = 0; k1 < 8; k1++) {
                    Rider rider = cars[k1];
                    int l1 = rider.getFrontWheel().row;
                    int i2 = rider.getFrontWheel().column;
                    Bubble cell;
                    if ((cell = obstacles[l1 / TERRAIN_SIZE][i2 / TERRAIN_SIZE]) != null && !cell.isActive() && cell.isAt(l1, i2)) {
                        cell.attach(k1 == selectedCar, rider);
                    }
                }

                if (playerCar.getBubble() != null) {
                    int l2 = playerCar.getBubble().getType();
                    int i3 = 0x7fffffff;
                    int k3 = playerCar.getPosition().getX();
                    int l3 = playerCar.getPosition().getY();
                    Rider rider = null;
                    // find the opponent closest to the player
                    for (int i4 = 1; i4 < 8; i4++) {
                        int j4;
                        if (!((j4 = Point.distanceSquared(k3, l3, cars[i4].getPosition())) >= i3)) {
                            i3 = j4;
                            rider = cars[i4];
                        }
                    }

                    if (focusCar != null) {
                        focusCar.setHasTarget(false);
                        focusCar = null;
                    }
                    if (rider != null) {
                        if (l2 == 2) {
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
        int rank = 8;
        int playerX = 0;
        int playerY = 0;
        int p1x = 0;
        int p1y = 0;
        int p = 0;
        int p1 = 0;
        int p2 = 0;
        playerX = playerCar.getPositionRef().getX();
        playerY = playerCar.getPositionRef().getY();
        p = getRouteOrderAt(playerX, playerY);
        p1 = worldToRow(playerY) / TERRAIN_SIZE;
        p2 = worldToColumn(playerX) / TERRAIN_SIZE;
        int i1;
        if ((i1 = tileIds[p1][p2] + 1) > 6) {
            i1 = 6;
        }
        int nextTile;
        nextTile = i1 * tileDirections[p1][p2];

        for (int i = 0; i < 8; i++) {
            if (cars[i] != playerCar) {
                if (playerCar.getLapCount() > cars[i].getLapCount()) {
                    rank--;
                } else if (playerCar.getLapCount() == cars[i].getLapCount()) {
                    p1x = cars[i].getPositionRef().getX();
                    p1y = cars[i].getPositionRef().getY();
                    p2 = getRouteOrderAt(p1x, p1y);
                    if (p == p2) {
                        // same tile: compare positions along the driving direction
                        switch (nextTile) {
                            case -6:
                            case -3:
                            case -2:
                                if (playerX < p1x) {
                                    rank--;
                                }
                                break;
                            case -5:
                            case 1:
                            case 2: {
                                if (playerY > p1y) {
                                    rank--;
                                }
                            }
                            break;
                            case -4: {
                            }
                            case -1: {
                            }
                            case 3: {
                                if (playerY < p1y) {
                                    rank--;
                                }
                            }
                            break;
                            case 4: {
                            }
                            case 5: {
                            }
                            case 6: {
                                if (playerX > p1x) {
                                    rank--;
                                }
                            }
                            break;
                            default:
                                break;
                        }

                    } else if (p > p2 && (p2 != 1 || !cars[i].onTrack) || (p == 1) && playerCar.onTrack) {
                        rank--;
                    }
                }
            }
        }
        playerCar.setRank(rank);
    }

    public final int getRouteOrderAt(int x, int y) {
        int x_index = worldToColumn(x);
        int y_index = worldToRow(y);
        y_index /= TERRAIN_SIZE;
        x_index /= TERRAIN_SIZE;
        if (y_index < 0 || x_index < 0 || y_index >= tileIds.length || x_index >= tileIds[0].length) {
            return -1;
        }
        return routeIndex[y_index][x_index];
    }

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
        int i = cameraPos.getX() - prevCameraPos.getX();
        int j = cameraPos.getY() - prevCameraPos.getY();
        if (i > -240 && i < 240 && j > -260 && j < 260) {
            if (i <= 0 && j <= 0) {
                scrollUpLeft(-i, -j);
            } else if (i >= 0 && j >= 0) {
                scrollUpRight(i, j);
            } else if (i <= 0 && j >= 0) {
                scrollDownLeft(-i, j);
            } else {
                scrollDownRight(i, -j);
            }
        } else {
            paintRegion(frameGraphics, 0, 0, 240, 260);
        }
        for (int k = 0; k < 8; k++) {
            cars[k].updateSprites(cameraPos);
            cars[k].drawRearWheel(frameGraphics);
        }

    }

    public final void updateCameraTarget() {
        prevCameraPos.copyFrom(cameraPos);
        int i = playerCar.getPositionRef().getX();
        int j = playerCar.getPositionRef().getY();
        int k = cameraTarget.getX();
        int l = cameraTarget.getY();
        if (k != i) {
            cameraTarget.setX(k + i >> 1);
        }
        if (l != j) {
            cameraTarget.setY(l + j >> 1);
        }
        int i1 = Rider.cameraX;
        int j1 = Rider.cameraY;
        if (viewX != i1) {
            if (Math.abs(viewX - i1) > 240) {
                viewX = viewX + Rider.cameraX >> 1;
            } else if (viewX < i1) {
                viewX += cameraSpeed;
                if (viewX > i1) {
                    viewX = i1;
                }
            } else {
                viewX -= cameraSpeed;
                if (viewX < i1) {
                    viewX = i1;
                }
            }
        }
        if (viewY != j1) {
            if (Math.abs(viewY - j1) > 260) {
                viewY = viewY + Rider.cameraY >> 1;
            } else if (viewY < j1) {
                viewY += cameraSpeed;
                if (viewY > j1) {
                    viewY = j1;
                }
            } else {
                viewY -= cameraSpeed;
                if (viewY < j1) {
                    viewY = j1;
                }
            }
        }
        cameraPos.setProjectedOffset(cameraTarget, viewX, viewY);
    }

    private final void scrollUpLeft(int i, int j) {
        copyScreenArea(frameGraphics, 0, j, 240 - i, 260 - j, i, 0);
        if (i < 10) {
            i = 10;
        }
        if (j < 10) {
            j = 10;
        }
        paintRegion(frameGraphics, 0, 0, i, 260);
        paintRegion(frameGraphics, 0, 260 - j, 240, j);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void scrollUpRight(int i, int j) {
        copyScreenArea(frameGraphics, i, 0, 240 - i, 260 - j, 0, j);
        if (i < 10 && i > 0) {
            i = 10;
        }
        if (j < 10 && j > 0) {
            j = 10;
        }
        paintRegion(frameGraphics, 0, 0, 240, j);
        paintRegion(frameGraphics, 240 - i, j, i, 260 - j);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void scrollDownLeft(int i, int j) {
        copyScreenArea(frameGraphics, 0, 0, 240 - i, 260 - j, i, j);
        if (i < 10) {
            i = 10;
        }
        if (j < 10) {
            j = 10;
        }
        paintRegion(frameGraphics, 0, 0, 240, j);
        paintRegion(frameGraphics, 0, j, i, 260 - j);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void scrollDownRight(int i, int j) {
        copyScreenArea(frameGraphics, i, j, 240 - i, 260 - j, 0, 0);
        if (i < 10 && i > 0) {
            i = 10;
        }
        if (j < 10 && j > 0) {
            j = 10;
        }
        paintRegion(frameGraphics, 240 - i, 0, i, 260);
        paintRegion(frameGraphics, 0, 260 - j, 240, j);
        frameGraphics.setClip(0, 0, 240, 260);
    }

    private final void copyScreenArea(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        g.copyArea(i, j, k, l, i1, j1, Graphics.TOP | Graphics.LEFT);
    }
}
