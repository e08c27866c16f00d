/*
 * Models one racer: sprite sheets shared by every rider, plus each rider's own motion, tricks,
 * collisions, lap counting and drawing. Each frame the player rider runs handleInput and computer
 * riders run autoSteer. Both turn key bits or steering choices into applyAction calls that change
 * energy, heading or wheel phases, then call update. update advances tricks and the falling cow,
 * moves previousPos along the heading and derives the world position from it, then runs the launch
 * arc, settle (wheel springs and wheelState), hazard checks and lap detection. updateSprites then
 * projects the wheels for the camera and picks poseIndex, which draw uses to render dust, wheels,
 * body, markers and rider. cameraX, cameraY, messageTimer and scratchPoint are static, so all
 * riders read and write the same copies.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rider
{
    /**
     * Indexed by colorIndex (0..2); each name selects one split image when loadHumanModels builds
     * the three coloured human sheets.
     */
    public static final String[] colorNames =
    { "blue", "red", "green" };
    /**
     * Counts constructed riders and supplies the next riderId. resetCount sets it back to 0, so
     * the next rider built is again rider 0, which gets the player-only effects: vibration, the
     * player mark and lap times.
     */
    public static int riderCount;

    /**
     * Written by updateCameraOffset from the tile under whichever rider calls it last.
     */
    public static int            cameraX = -34;      // same for all
                                                     // racer

    public static int            cameraY = -43;

    /**
     * Read once when the class initialises. A stored byte of 0 turns it on, and handleInput then
     * accelerates on frames with no movement key once the race has started.
     */
    public static boolean        autoThrottle   = RecordStorage.readByte(3) == 0;

    /**
     * Base pose for each heading sector angle/3 (0..7) when a wheel is lifted; updateSprites adds
     * wheelState in even sectors and wheelState/2 in odd ones. Example: sector 4 with wheelState 3
     * gives pose 31. Sectors 2 and 6 (angles 6..8 and 18..20) hold -1: they have no lifted poses,
     * so the pose falls back to the angle and settle keeps the two wheel phases within 3 of each
     * other.
     */
    private static final int[]   sectorSteps =
    { 24, 32, -1, 34, 28, 36, -1, 38 };

    /**
     * Wheelie poses 40..47: updateSprites uses index trickLevel (0..3) at heading 0 and trickLevel
     * + 4 otherwise.
     */
    private static final int[]   riderFrames =
                                             { 40, 41, 42, 43, 44, 45, 46, 47 };

    /**
     * Frame numbers in the human sheets; every entry is even and draw adds 1 at heading 12.
     * frameSequence[frameProgress / 3] picks the entry, so with two entries progress runs -1, 0..3
     * and back down to -1 over eight updates.
     */
    private static final int[]   shortTrickFrames =
                                             { 8 * 8, 8 * 8 + 2 };

    /**
     * Three entries, so frameProgress climbs to 6 before playing back.
     */
    private static final int[]   flipTrickFrames =
                                             { 8 * 8, 8 * 8 + 2,
            8 * 8 + 4 };

    /**
     * Frame lists for trick types 2 and 3 (this one and jumpFrames), laid out like the short trick
     * list.
     */
    private static final int[]   wheelieFrames =
                                             { 7 * 8, 7 * 8 + 2 };

    private static final int[]   jumpFrames =
                                             { 7 * 8 + 4, 7 * 8 + 6 };

    private static final String  shortMessage;

    private static SpriteSheet   bikeModel;
    private static SpriteSheet[] humanModels;

    /**
     * Wheel frames per pose: column 0 is for the rear wheel, column 1 for the front. drawPose
     * doubles the entry and adds flapPhase, so pose 3 gives rear frame 12 or 13. Rows 0..23 follow
     * the 24 headings, rows 24..39 the lifted poses built from sectorSteps and rows 40..47 the
     * wheelie poses.
     */
    private static final int[][] frameTable =
                                             { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 },
            { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 }, { 24, 25 }, { 26, 27 },
            { 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 }, { 38, 39 }, { 40, 41 }, { 42, 43 },
            { 44, 45 }, { 46, 47 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 0, -1 }, { 24, -1 }, { 24, -1 },
            { 24, -1 }, { 24, -1 }, { 6, -1 }, { 6, -1 }, { 18, -1 }, { 18, -1 }, { 30, -1 }, { 30, -1 },
            { 42, -1 }, { 42, -1 }, { 50, -1 }, { 51, -1 }, { 52, -1 }, { 53, -1 }, { 49, -1 }, { 49, -1 },
            { 54, -1 }, { 55, -1 } };

    /**
     * Unit that the constructor's max percentage is applied to when computing maxEnergy.
     */
    private static final int     scale   = FixedMath.ten;

    // Used in collisions, and bubble tracking.
    private static Point         scratchPoint =
                                             new Point();

    private static SpriteSheet   playerMark;
    private static SpriteSheet   targetMark;
    private static SpriteSheet   cowSprite;

    /**
     * Consecutive frames in which a rider's heading differs from the track heading by 7..17 steps.
     * Because it is static, every rider counts into the same value. While it is above 0 draw shows
     * shortMessage; past 30 the rider is sent to its checkpoint, and checkpoints are saved only
     * while it is 0.
     */
    private static int           messageTimer = 0;

    /**
     * Keeps the fourth string of short_messages.bin as the text draw shows while messageTimer is
     * above 0.
     */
    static
    {

        shortMessage = (ResourceLoader
                .readStrings("short_messages.bin"))[3];
    }

    /**
     * Loads the shared sheets once for all riders; it must run before any draw and before
     * releaseAssets. Thread.yield and System.gc between image loads give other threads a turn and
     * request a collection between large allocations. The marker and cow images hold two frames
     * side by side, hence half the width per tile.
     */
    public static final void loadAssets()
    {
        Thread.yield();
        bikeModel = loadBikeModel();
        Thread.yield();
        System.gc();

        Thread.yield();

        humanModels = loadHumanModels();

        Thread.yield();
        System.gc();

        Image asset = ResourceLoader.loadImage("player_mark");
        Thread.yield();
        playerMark = new SpriteSheet(asset, asset.getWidth() / 2, asset
                .getHeight());

        Thread.yield();

        asset = ResourceLoader.loadImage("target");
        Thread.yield();
        targetMark = new SpriteSheet(asset, asset.getWidth() / 2, asset
                .getHeight());
        Thread.yield();
        asset = ResourceLoader.loadImage("cow");
        cowSprite = new SpriteSheet(asset, asset.getWidth() / 2, asset
                .getHeight());

        Thread.yield();

        Cell.loadSprites();

    }

    /**
     * Builds the bike sheet from bike.bin. Rows 0 and 1 hold per-frame tile widths and heights,
     * and rows 2 and 3 pass straight to SpriteSheet. The 48 hand-set x and y offsets place each of
     * the 48 poses relative to the point drawPose draws from.
     */
    private static final SpriteSheet loadBikeModel()
    {
        int[][] data = ResourceLoader.loadIntGrid("bike.bin");

        int[] tw = data[0];
        int[] th = data[1];
        int[] x = { 2, 5, -7, -10, -10, -20, -20, -24, -29, -28,
                -28, -22, -19, -20, -9, -9, 0, 3, 1, 0, 3,
                2, 4, 0, 7, 6, 0, -3, -23, -21, -23, -19,
                -10, -10, -29, -27, -9, -11, 7, -4, -5, 1, 9,
                6, -27, -23, -26, -28 };
        int[] y = { -7, -9, -7, -13, -8, -9, -6, -6, 0, -3,
                -3, 11, 6, 9, 11, 5, 11, 8, 5, 9, -3,
                -3, 0, -6, 2, -3, -6, -7, 25, 20, 5, -2,
                -9, -7, 13, -6, 30, 5, 14, -7, -12, -8, -4,
                -2, 21, 22, 17, 6 };

        // Shifts each y offset up by row 3 of the grid. The loop runs over tw.length, so the file
        // must not list more frames than there are offsets.
        for (int ctr = 0; ctr < tw.length; ctr++)
        {
            y[ctr] -= data[3][ctr];
        }

        Image image = ResourceLoader.loadImage("bike");
        return new SpriteSheet(image, x.length, x, y, tw, th,
                data[2], data[3]);

    }

    /**
     * Same layout as loadBikeModel, but with 70 offsets. One sheet is built per colorNames entry
     * from its split image, all sharing the offsets, so models[i] is the colour for colorIndex i.
     */
    private static final SpriteSheet[] loadHumanModels()
    {
        SpriteSheet[] models = new SpriteSheet[3];

        int[][] data = ResourceLoader.loadIntGrid("humman.bin");
        int[] tw = data[0];
        int[] th = data[1];
        int[] x = { 6, 1, -3, 2, 3, 2, 6, 11, 7, 14,
                12, 7, 4, -3, 0, 0, 0, 4, 7, 10,
                11, 11, 10, 9, 6, 3, 3, 1, 0, 1,
                10, 12, 0, 0, 4, 17, 0, 0, 11, 10,
                -5, 0, 7, 12, 12, 8, 0, 4, 0, 0,
                0, 0, 0, 0, 0, 0, -7, 2, -14, 4,
                -4, 6, -9, 12, -8, 11, -21, 16, -23, 4

        };
        int[] y = { -4, -4, -10, -6, -10, -4, -5, -4, 0, 0,
                0, 0, -5, -5, 0, -3, 0, -4, -4, 0,
                -2, 0, 0, -5, -8, -4, -9, -9, -16, -16,
                -8, -4, 0, -11, -10, -4, -23, -9, -12, -4,
                -5, -5, -1, -3, -11, -16, -16, -13, 0, 0,
                0, 0, 0, 0, 0, 0, 0, -18, -9, -18,
                -6, -3, -6, -5, 6, -14, -3, -18, -21, -33

        };
        for (int ctr = 0; ctr < tw.length; ctr++)
        {
            y[ctr] -= data[3][ctr];
        }

        Image image;
        int ctr = 0;
        while (ctr < 3)
        {
            image = ResourceLoader.loadSplitImage("humman",
                    colorNames[ctr]);
            models[ctr] = new SpriteSheet(image, x.length, x, y,
                    tw, th, data[2], data[3]);
            System.gc();
            ctr++;
        }

        return models;

    }

    /**
     * Releases each shared sheet and nulls the reference. Every field is dereferenced without a
     * check, so loadAssets must have run first, and draw must not run again until the assets are
     * reloaded.
     */
    public static final void releaseAssets()
    {

        bikeModel.release();
        bikeModel = null;
        for (int ctr = 0; ctr < humanModels.length; ctr++)
        {
            humanModels[ctr].release();
            humanModels[ctr] = null;
        }
        humanModels = null;
        playerMark.release();
        playerMark = null;
        cowSprite.release();
        cowSprite = null;
        targetMark.release();
        targetMark = null;
        System.gc();

    }

    public static final void resetCount()
    {
        riderCount = 0;
    }

    /**
     * Supplies headings, tile states, route order, surface heights and the camera, and is told
     * when this rider arrives or quits.
     */
    private final RaceTrack       track;

    // Rider specific items
    public int                    lowEnergyGain  = FixedMath.tenth;
    public int                    highEnergyGain = FixedMath.threeTenths;

    /**
     * Alternates 0 and 1 on every marker draw to pick the marker frame. The player mark and the
     * target mark both toggle it, so when both are drawn they show opposite frames.
     */
    int                           flipToggle = 0;
    private int[]                 frameSequence;
    /**
     * -1 when no trick plays; otherwise the type passed to startTrick. frameSequence and
     * frameProgress drive the animation until update returns it to -1.
     */
    private int                   trickState = -1;
    private Bubble                bubble      = null;
    private boolean               ramming    = false;

    private boolean               boosted    = false;
    private boolean               slowed     = false;
    private boolean               reversed    = false;
    private int                   rank;
    /**
     * False from a checkpoint reset until draw's 30-frame flash count ends; collide ignores riders
     * while it is false.
     */
    private boolean               onTrackFlag    = true;
    private Point                 previousPos;
    private int                   speed      = 0;
    private int                   maxEnergy;

    private int                   energy     = FixedMath.toFixed(speed);
    private Point                 position   = new Point();
    private Cell                  frontWheel = null;

    private Cell                  rearWheel  = null;
    private Point                 pivot      = new Point();
    private int                   riderId;

    private int                   poseIndex;

    /**
     * Set by settle while the rear wheel is above ground; leans made while it is set change
     * trickLevel instead of the heading. moveTo and moveToPoint clear it.
     */
    private boolean               airborne;
    private int                   flashTimer;
    private int                   angle      = 0;
    private int                   wheelState = -1;
    /**
     * Frames since the last ground lean. update increments it, and it gates repeated leans and
     * decayAngle's snapping.
     */
    private int                   sinceAction;

    /**
     * Up to eight dust puffs: trail holds positions, trailFrames the animation frame 0..7 and
     * trailKinds the dust sprite 0..8. Only the first trailCount slots are live. The Points are
     * allocated only by reset, so reset must run before the first drawTrail.
     */
    private Point[]               trail      = new Point[8];
    private int[]                 trailFrames       = new int[8];
    private int[]                 trailKinds       = new int[8];
    private int                   trailCount = 0;
    private int                   blinkPhase = 1;
    /**
     * Per-frame phase change applied to the rear wheel while it is above ground. settle seeds it
     * on takeoff, adds 2 each frame and sets it back to 1 on landing.
     */
    private int                   rearSpring = 1;
    private boolean               wasFalling;

    private boolean               leaningForward = false;

    private boolean               leaningBack    = false;
    /**
     * Rear ground value recorded on the first frame that value increases; settle measures the
     * takeoff height from it.
     */
    private int                   baseline;
    private int                   lastAngle;
    private boolean               launched;
    /**
     * Frames left during which movement follows lastAngle instead of angle. settle decrements it
     * and re-arms it after a turn.
     */
    private int                   angleLock;
    private int                   lapCount;

    private int                   lastAction;
    /**
     * Counts accelerating calls in a row; drawTrail raises straight-heading dust only when it is 1
     * or 2.
     */
    private int                   tapCount;
    /**
     * Lap latch: cleared when a lap is counted and set again at route order 3, so one pass over
     * the start counts once.
     */
    public boolean                onTrack        = true;
    private int                   launchAngle;
    private int                   launchEnergy;

    private Point                 launchVel      = new Point();

    private Point                 slingPos   = new Point();
    private int                   launchDist;
    private int                   landDist;
    private int                   animStart;

    private boolean               hasBounced;

    /**
     * One-frame push set by collide. The next update adds it to the movement and then clears it.
     */
    private int                   pendingDx  = 0;
    private int                   pendingDy  = 0;
    private int                   colorIndex    = 0;
    private boolean               wheelieActive   = false;
    private int                   trickLevel = 0;

    private boolean               cowVisible      = false;
    private int                   cowHeight  = 0;

    /**
     * Last spot where update saw a savable road tile while the wrong-way counter was 0;
     * resetToCheckpoint returns the rider here.
     */
    private Point                 checkpoint = new Point();

    private int                   score   = 0;

    private boolean               hasTarget;

    private int                   cowStep;

    private boolean               trickDone;

    /**
     * Counts up from -1 to 3 * (frameSequence.length - 1) and back down; draw shows
     * frameSequence[frameProgress / 3].
     */
    private int                   frameProgress = -1;

    private int                   flapPhase  = 0;

    private int                   animTicks;

    private boolean               finished   = false;

    /**
     * Takes the next riderId from riderCount and cycles the colour through three values. max is a
     * percentage of scale, so max 50 makes maxEnergy half of FixedMath.ten. The front wheel cell
     * is created with 1 and the rear with -1.
     */
    public Rider(RaceTrack manager, int max)
    {
        track = manager;
        position = new Point();
        previousPos = new Point();

        riderId = riderCount;
        colorIndex = riderId % 3;
        riderCount++;

        maxEnergy = max * scale / 100;

        frontWheel = new Cell(track, 1);
        rearWheel = new Cell(track, -1);

    }

    public final Cell getRearWheel()
    {
        return rearWheel;
    }

    public final Point getPosition()
    {
        return position;
    }

    public final Cell getFrontWheel()
    {
        return frontWheel;
    }

    public final Bubble getBubble()
    {
        return bubble;
    }

    public final int getLapCount()
    {
        return lapCount;
    }

    public final int getScore()
    {
        return score;
    }

    public final int getSpeed()
    {
        return speed;
    }

    /**
     * Tests whether this rider's front wheel hits the other bike, modelled as the segment between
     * its wheels, lengthened along its heading. On a hit both riders turn, get opposite pushes for
     * their next update, and this rider loses 30% of its energy. A ramming rider that hits a
     * non-ramming one scores 700 and makes the other jump. Only this rider's front wheel is
     * tested, so each ordered pair needs its own call.
     */
    public final void collide(Rider other)
    {
        // Riders blinking after a checkpoint reset (onTrackFlag false) neither hit nor get hit.
        if (!onTrackFlag || !other.onTrackFlag)
        {
            return;
        }

        // make sure the front wheel is in the region of the other bike

        int minX;
        int maxX;

        int minY;
        int maxY;

        int circleSize = 5;

        Cell otherFront = other.frontWheel;
        Cell otherBack = other.rearWheel;

        int ctrX = frontWheel.position.getX();
        int ctrY = frontWheel.position.getY();

        int ax = otherFront.position.getX();
        int ay = otherFront.position.getY();
        int bx = otherBack.position.getX();
        int by = otherBack.position.getY();

        // Cheap reject first: a box around the other bike's wheels, padded by 10 on every side.
        // Example: wheels at x 100 and 80 give an x range of 70..110, so a front wheel at x 115
        // returns at once.
        if (bx < ax)
        {
            minX = bx - 10;
            maxX = ax + 10;
        }
        else
        {
            minX = ax - 10;
            maxX = bx + 10;
        }

        if (by < ay)
        {
            minY = by - 10;
            maxY = ay + 10;
        }
        else
        {
            minY = ay - 10;
            maxY = by + 10;
        }

        if (ctrX < minX || ctrX > maxX || ctrY < minY
                || ctrY > maxY)
        {
            return;
        }

        // Extend the other bike's segment a little along its heading.
        int extendX = 10 * Cell.cosTable[other.angle];
        // Lengthens the segment by about 10 units at each end along the other rider's heading,
        // rounded to whole units, so the hit zone reaches past both wheels.
        int extendY = 10 * Cell.sinTable[other.angle];

        extendX = FixedMath.round(extendX);
        extendY = FixedMath.round(extendY);

        ax += extendX;
        bx -= extendX;
        ay += extendY;
        by -= extendY;

        // A non-null result means the front wheel lies within 5 of the lengthened segment; only
        // the null test matters here, not the returned point.
        Point crashPoint = closestPoint(ctrX, ctrY, circleSize,
                ax, ay, bx, by);

        if (crashPoint != null)
        {
            int dx;
            int dy;

            // The push size comes from this rider's energy along the heading its movement
            // currently uses: lastAngle during an angle lock, otherwise angle with half a unit
            // added.
            if (angleLock > 0)
            {
                dx = FixedMath.multiply(energy,
                        Cell.cosTable[lastAngle]);
                dy = FixedMath.multiply(energy,
                        Cell.sinTable[lastAngle]);
            }
            else
            {
                dx = FixedMath.multiply(energy + FixedMath.half,
                        Cell.cosTable[angle]);
                dy = FixedMath.multiply(energy + FixedMath.half,
                        Cell.sinTable[angle]);
            }

            // orientation gives the side of the other bike the front wheel is on. On the <= 0 side
            // a ramming rider keeps its own heading, and the other rider keeps its heading only
            // when it alone is ramming. On the > 0 side both turn two steps in opposite
            // directions.
            boolean bothRamming = ramming && other.ramming;
            int crashSide = orientation(ctrX, ctrY, ax, ay, bx,
                    by);

            if (crashSide <= 0)
            {
                if (!ramming)
                {
                    addAngle(-2);
                }
                if (!other.ramming || bothRamming)
                {
                    other.addAngle(2);
                }
            }
            else
            {
                addAngle(2);
                other.addAngle(-2);
            }

            // Equal and opposite pushes; each rider's next update adds its share to that frame's
            // movement.
            pendingDx = -dx;
            pendingDy = -dy;

            other.pendingDx = dx;
            other.pendingDy = dy;

            energy = energy * 70 / 100;

            // Vibrates only when the player rider, riderId 0, is involved.
            if (riderId == 0 || other.riderId == 0)
            {
                MainCanvas.vibrate(100);
            }

            // The score and forced jump happen only when exactly one of the two riders is ramming.
            if (ramming)
            {
                if (!other.ramming)
                {
                    addScore(700);
                    other.jump();
                }
            }
            else
            {
                if (other.ramming)
                {
                    other.addScore(700);
                    jump();
                }
            }
        }

    }

    /**
     * Sign of the cross product of (b - p) and (a - p): -1, 0 or 1, by the side of line a-b that p
     * lies on. Example: p (0,0), a (1,0), b (0,1) gives 0*0 - 1*1 = -1.
     */
    public static final int orientation(int px, int py, int ax,
            int ay, int bx, int by)
    {
        int orient = (bx - px) * (ay - py) - (by - py)
                * (ax - px);
        if (orient < 0)
        {
            return -1;
        }

        if (orient > 0)
        {
            return 1;
        }

        return 0;
    }

    /**
     * Projects C onto segment A-B using integer dot products. The result is the static
     * scratchPoint, so it is valid only until the next call.
     */
    private final synchronized Point closestPoint(int cx, int cy,
            int radius, int ax, int ay, int bx, int by)
    {
        // Return the closest point on the line segment (ax,ay) - (bx,by)
        // to point C, or null if it is outside the radius.

        int numerator = (cx - ax) * (bx - ax) + (cy - ay)
                * (by - ay);

        // numerator is (C-A)·(B-A); zero or less means C projects at or before A, so A is the
        // nearest point.
        if (numerator <= 0)
        {
            scratchPoint.set(ax, ay);
            if (Point.distanceSquared(cx, cy, scratchPoint) <= radius
                    * radius)
            {
                return scratchPoint;
            }
            else
            {
                return null;
            }
        }

        // denominator is (C-B)·(A-B); zero or less means C projects at or past B, so B is the
        // nearest point.
        int denominator = (cx - bx) * (ax - bx) + (cy - by)
                * (ay - by);

        if (denominator <= 0)
        {
            scratchPoint.set(bx, by);
            if (Point.distanceSquared(cx, cy, scratchPoint) <= radius
                    * radius)
            {
                return scratchPoint;
            }
            else
            {
                return null;
            }
        }

        // numerator + denominator equals |B-A| squared, so this is A plus the fraction
        // numerator/|B-A|² of the segment. Example: A (0,0), B (10,0), C (4,3) gives numerator 40
        // and denominator 60, so the point is (4,0) at distance squared 9, inside radius 5.
        scratchPoint.set(ax + (bx - ax) * numerator
                / (numerator + denominator), ay
                + (by - ay) * numerator
                / (numerator + denominator));

        if (Point.distanceSquared(cx, cy, scratchPoint) <= radius
                * radius)
        {
            return scratchPoint;
        }
        else
        {
            return null;
        }
    }

    /**
     * Adds to the heading and wraps it into 0..23 with a single correction, so toAdd must stay
     * below 24 in size. Example: 23 + 2 becomes 1, and 1 - 2 becomes 23.
     */
    private final void addAngle(int toAdd)
    {
        angle += toAdd;
        if (toAdd > 0)
        {
            if (angle > 23)
            {
                angle -= 24;
            }
        }
        else
        {
            if (angle < 0)
            {
                angle += 24;
            }

        }

    }

    /**
     * Starts the falling cow 260 above the rider with a first drop of 3; update speeds up the fall
     * and launches the rider when it comes down.
     */
    public final void showCow()
    {
        cowHeight = 260;
        cowVisible = true;
        cowStep = 3;
        cowSprite.setFrame(0);
    }

    /**
     * Starts a trick only while the rear wheel is off the ground, no trick is playing and the
     * heading is 0 or 12. Each accepted start scores 500, and type 0..3 selects the frame list.
     */
    public final void startTrick(int type)
    {

        if (trickState != -1)
        {
            return;
        }

        if (rearWheel.phase <= rearWheel.ground)
        {
            return;
        }

        if (angle != 0 && angle != 12)
        {
            return;
        }

        addScore(500);

        trickState = type;
        frameProgress = -1;

        switch (type)
        {
            case 0:
                frameSequence = shortTrickFrames;
                break;
            case 1:
                frameSequence = flipTrickFrames;
                return;
            case 2:
                frameSequence = wheelieFrames;
                return;
            case 3:
                frameSequence = jumpFrames;
                return;
        }

    }

    /**
     * angle / 4 maps the 24 headings onto 0..5 for the overlay.
     */
    public final void drawRearWheel(Graphics gr)
    {
        rearWheel.drawOverlay(gr, angle / 4);
    }

    public final Point getPositionRef()
    {
        return position;
    }

    public final int getRank()
    {
        return rank;
    }

    /**
     * Displayed speed: energy scaled to 70% when slowed or 130% when boosted (slowed wins if both
     * are set), times 10, rounded.
     */
    public final int getEnergyValue()
    {
        int toCheck = energy;
        if (slowed)
        {
            toCheck = toCheck * 70 / 100;
        }
        else if (boosted)
        {
            toCheck = toCheck * 130 / 100;
        }
        return FixedMath.round(toCheck * 10);
    }

    /**
     * Clears race state for a new race; position, angle and score are left to spawnAt. The trail
     * Points are allocated on the first call and reused after that.
     */
    public final void reset()
    {
        lapCount = 0;
        energy = 0;
        speed = 0;

        onTrackFlag = true;
        angleLock = 0;
        flashTimer = 0;

        reversed = false;
        ramming = false;
        cowVisible = false;
        hasTarget = false;

        boosted = false;
        slowed = false;

        finished = false;

        if (bubble != null)
        {
            bubble.reset();
        }

        trickState = -1;
        int trailSize = trail.length;

        if (trail[0] == null)
        {
            for (int ctr = 0; ctr < trailSize; ctr++)
            {
                trail[ctr] = new Point();
            }

        }
    }

    /**
     * Places both wheels at the new point, zeroes speed and energy, takes the track heading there
     * and restarts lap and score counting.
     */
    public final void spawnAt(int x, int y)
    // Called on track reset - start of a new game
    {
        moveTo(x, y);

        frontWheel.placeAt(position, angle, wheelState);
        rearWheel.placeAt(position, angle, wheelState);

        speed = 0;
        energy = FixedMath.toFixed(speed);

        angle = track.getHeadingAt(x, y);
        onTrack = true;

        lapCount = 0;
        score = 0;

        updateCameraOffset();
    }

    public final void moveTo(int x, int y)
    // Set this rider location in world coordinates and
    // set the previous position location (screen coordinates)
    // to the world point projected onto screen.
    {
        position.set(x, y);
        previousPos.setToScreen(position);
        airborne = false;
    }

    /**
     * Only the listed tile values change the camera; any other value keeps the previous offset.
     */
    private final void updateCameraOffset()
    // Update the camera offset based on the region of the world.
    {

        int region = track.getTileValue(position.getX(), position
                .getY());

        switch (region)
        {
            case -6:
            case -3:
            case -2:
            {
                cameraX = -180;
                cameraY = -195;
                return;
            }
            case -5:
            case 1:
            case 2:
            {
                cameraX = -180;
                cameraY = -65;
                return;
            }
            case -4:
            case -1:
            case 3:
            {
                cameraX = -60;
                cameraY = -195;
                return;
            }
            case 4:
            case 5:
            case 6:
            {
                cameraX = -60;
                cameraY = -65;
                return;
            }
        }

    }

    public final boolean isTrickActive()
    {
        if (trickState > -1)
        {
            return true;
        }
        return false;
    }

    public final boolean isWheelie()
    {
        return wheelieActive;
    }

    /**
     * Order matters here. The flash countdown runs first, then off-screen riders are skipped, dust
     * is drawn even while blinking, and the bike is hidden on even flashTimer values, so a reset
     * rider blinks for 30 frames.
     */
    public final void draw(Graphics graphics)
    // Display the rider on screen.
    {

        if (flashTimer > 0)
        {
            flashTimer--;
            if (flashTimer == 0)
            {
                onTrackFlag = true;
            }
        }

        int checkX = rearWheel.basePosition.getX();
        int checkY = rearWheel.basePosition.getY();

        // Returning here also skips the dust trail and the wrong-way message for this rider.
        if (checkX <= -50 || checkY <= -50 || checkX >= 290
                || checkY >= 310)
        {
            return;
        }

        drawTrail(graphics);

        if (!onTrackFlag && flashTimer % 2 == 0)
        {
            return;
        }

        drawPose(graphics, poseIndex, rearWheel
                .basePosition.getX(), rearWheel
                .basePosition.getY());

        // The message is centred on a 240-wide area at y 130 while the shared messageTimer is
        // above 0.
        if (messageTimer > 0)
        {
            graphics.setColor(0xFF0000);
            graphics.drawString(shortMessage, (240 - Font
                    .getDefaultFont().stringWidth(shortMessage)) / 2, 130,
                    0);
        }

    }

    /**
     * Adds at most one dust puff per frame, only while the rear wheel is on the ground with energy
     * above 2, then draws and ages every live puff.
     */
    private final void drawTrail(Graphics gr)
    // Dust kicked up behind tires.
    {

        if (energy > 2 && rearWheel.phase == rearWheel.ground)
        {
            if (trailCount < 8)
            {

                // A landing puff (rear wheel jump, set by settle) uses kind 8; otherwise the
                // heading chooses the kind.
                if (rearWheel.ground == 0)
                {
                    if (rearWheel.jump)
                    {
                        trail[trailCount].copyFrom(rearWheel
                                .position);
                        trailKinds[trailCount] = 8;
                        trailFrames[trailCount] = 0;
                        trailCount++;

                    }
                    else
                    {
                        // Headings that are multiples of 3 give kinds 0..3 (angle / 6); the
                        // headings in between give kinds 4..7. Example: angle 1 gives (1+3)%24 =
                        // 4, then 4/6 = 0 and kind 4 + 2 = 6; angle 2 gives 5/6 = 0 and kind 4.
                        int basePhase = angle % 3;

                        switch (basePhase)
                        {
                            case 0:
                                trailKinds[trailCount] = angle / 6;
                                break;
                            case 1:
                                basePhase = (angle + 3) % 24;
                                trailKinds[trailCount] = 4 + (2 + basePhase
                                        / 6) % 4;
                                break;
                            case 2:
                                trailKinds[trailCount] = 4 + (angle + 3) % 24
                                        / 6;
                                break;
                        }

                        // Straight-heading dust appears only while tapCount is 1 or 2, that is, on
                        // the first frames of acceleration.
                        if (trailKinds[trailCount] < 4)
                        {
                            if (tapCount > 0 && tapCount < 3)
                            {
                                trail[trailCount].copyFrom(rearWheel
                                        .position);
                                trailFrames[trailCount] = 0;
                                trailCount++;
                            }
                        }
                        else
                        {
                            trail[trailCount].copyFrom(rearWheel
                                    .basePosition);
                            trailFrames[trailCount] = 0;
                            trailCount++;
                        }
                    }
                }
            }

        }

        // loop through the trail dust to display
        for (int ctr = 0; ctr < trailCount; ctr++)
        {
            // A fresh Point per puff per frame holds the screen position for this draw only.
            Point placementPoint = new Point();

            // jump and pure iso are always in iso space
            if (trailKinds[ctr] == 8 || trailKinds[ctr] < 4)
            {
                placementPoint.projectInto(trail[ctr], track
                        .getCamera());
            }
            else
            {
                // others are already in screen space.
                placementPoint.copyFrom(trail[ctr]);
            }

            int x = placementPoint.getX();
            int y = placementPoint.getY();

            // Anchors each sprite by its kind, moving it left by a tile width and up by a full or
            // half tile height; kind 8 is centred horizontally.
            int trailKind = trailKinds[ctr];

            // adjust the actual placement based on the kind of dust.

            switch (trailKind)
            {
                case 0:
                    x -= Cell.dustSprites[trailKind].getTileWidth();
                    y -= Cell.dustSprites[trailKind].getTileHeight() / 2;
                    break;
                case 1:
                    y -= Cell.dustSprites[trailKind].getTileHeight() / 2;
                    break;
                case 7:
                    x -= Cell.dustSprites[trailKind].getTileWidth();
                    y -= Cell.dustSprites[trailKind].getTileHeight() / 2;
                    break;
                case 3:
                    x -= Cell.dustSprites[trailKind].getTileWidth();
                    y -= Cell.dustSprites[trailKind].getTileHeight();
                    break;
                case 2:
                    y -= Cell.dustSprites[trailKind].getTileHeight();
                    break;
                case 4:
                    y -= Cell.dustSprites[trailKind].getTileHeight() / 2;
                    break;
                case 6:
                    x -= Cell.dustSprites[trailKind].getTileWidth();
                    y -= Cell.dustSprites[trailKind].getTileHeight();
                    break;
                case 5:
                    y -= Cell.dustSprites[trailKind].getTileHeight();
                    break;
                case 8:
                    x -= Cell.dustSprites[trailKind].getTileWidth() / 2;
                    y -= Cell.dustSprites[trailKind].getTileHeight();

            }

            Cell.dustSprites[trailKind].drawFrame(gr, x, y,
                    trailFrames[ctr]);
            // Each puff plays frames 0..7. When it reaches 8, the later slots shift left by one
            // and ctr steps back, so the slot now holding the next puff is still drawn this frame.
            trailFrames[ctr]++;
            if (trailFrames[ctr] == 8)
            {
                for (int ctr2 = ctr; ctr2 < 7; ctr2++)
                {
                    trailFrames[ctr2] = trailFrames[ctr2 + 1];
                    trail[ctr2].copyFrom(trail[ctr2 + 1]);
                    trailKinds[ctr2] = trailKinds[ctr2 + 1];
                }
                trailCount--;
                ctr--;
            }

        }
    }

    /**
     * Draws the wheels, bike body, markers, rider and cow for one pose. blinkPhase flips on every
     * call for the idle bob, and yPos is reduced by the rear wheel phase before anything is drawn.
     */
    private final void drawPose(Graphics graphics, int pose, int xPos,
            int yPos)
    {
        blinkPhase = (1 - blinkPhase);
        yPos -= rearWheel.phase;

        // The wheel animation toggles when animTicks * speed reaches 12: every 3 ticks at speed 4,
        // every tick at speed 12, and never at speed 0.
        if (speed > 0 && animTicks * speed >= 12)
        {
            flapPhase = (1 - flapPhase);
            animTicks = 1;
        }

        // The front wheel uses column 1 and the rear wheel column 0 of the pose's row, each
        // doubled with flapPhase added.
        int wheelFrame = frameTable[pose][1];

        wheelFrame = (2 * wheelFrame + flapPhase);

        // Draw the wheels.
        frontWheel.drawWheel(graphics, frontWheel.basePosition
                .getX(), frontWheel.basePosition.getY()
                - frontWheel.phase, wheelFrame);

        wheelFrame = frameTable[pose][0];

        wheelFrame = (2 * wheelFrame + flapPhase);
        rearWheel.drawWheel(graphics, xPos, yPos, wheelFrame);

        // bob the bike ever so slightly
        if (speed < 5 && blinkPhase == 0)
        {
            yPos--;
        }

        // absX moves the body left by half the rear wheel frame's width, centring it on the wheel
        // point.
        int absX = xPos - Cell.wheelSprite
                .getFrameWidth(wheelFrame) / 2;

        // then the fixed position body of the bike.
        bikeModel.drawFrame(graphics, absX, yPos, pose);

        int humanPose = pose;
        // The mark is centred horizontally on the bike frame. Its y adds the bike frame's bottom
        // to the human frame's y offset, minus half the human frame's height; the target mark
        // below uses the same placement.
        if (riderId == 0)
        {
            playerMark.drawFrame(graphics, absX
                    + bikeModel.getOffsetX(humanPose)
                    + (bikeModel.getFrameWidth(humanPose) - playerMark
                            .getTileWidth()) / 2, yPos
                    + bikeModel.getOffsetY(humanPose)
                    + bikeModel.getFrameHeight(humanPose)
                    + humanModels[colorIndex].getOffsetY(humanPose)
                    - humanModels[colorIndex].getFrameHeight(humanPose)
                    / 2, flipToggle = 1 - flipToggle);
        }

        if (hasTarget)
        {
            targetMark.drawFrame(graphics, absX
                    + bikeModel.getOffsetX(humanPose)
                    + (bikeModel.getFrameWidth(humanPose) - targetMark
                            .getTileWidth()) / 2, yPos
                    + bikeModel.getOffsetY(humanPose)
                    + bikeModel.getFrameHeight(humanPose)
                    + humanModels[colorIndex].getOffsetY(humanPose)
                    - humanModels[colorIndex].getFrameHeight(humanPose)
                    / 2, flipToggle = 1 - flipToggle);
        }

        // The rider.

        if (launched)
        {
            // Draw rider flying.
            humanModels[colorIndex].drawFrame(graphics, slingPos
                    .getX(),
                    slingPos.getY() - launchDist, animStart);
        }
        else
        {

            // With no trick the human uses the same pose index as the bike; during a trick the
            // frame comes from frameSequence, plus 1 at heading 12.
            if (trickState < 0)
            {
                humanModels[colorIndex].drawFrame(graphics, absX
                        + bikeModel.getOffsetX(humanPose), yPos
                        + bikeModel.getOffsetY(humanPose)
                        + bikeModel.getFrameHeight(humanPose),
                        humanPose);
            }
            else
            {
                // On the first frame after startTrick, frameProgress is -1, and -1 / 3 is 0 in
                // Java, so entry 0 is shown.
                int trickFrame = frameSequence[frameProgress / 3];
                if (angle == 12)
                {
                    trickFrame++;
                }
                humanModels[colorIndex].drawFrame(graphics, absX
                        + bikeModel.getOffsetX(humanPose), yPos
                        + bikeModel.getOffsetY(humanPose)
                        + bikeModel.getFrameHeight(humanPose),
                        trickFrame);
            }
        }

        // The cow is drawn cowHeight above the bike, centred on the bike frame and shifted right
        // by the rear wheel phase.
        if (cowVisible)
        {
            cowSprite
                    .setPosition(absX
                            + bikeModel.getOffsetX(humanPose)
                            + (bikeModel.getFrameWidth(humanPose) - cowSprite
                                    .getTileWidth()) / 2
                            + rearWheel.phase, yPos
                            - cowHeight - cowSprite.getTileHeight());
            cowSprite.draw(graphics);
        }

    }

    public final void clearBubble()
    {
        this.bubble = null;
    }

    public final void setBoosted(boolean boosted)
    {
        this.boosted = boosted;
    }

    public final void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }

    public final void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }

    public final void setRamming(boolean ramming)
    {
        this.ramming = ramming;
    }

    public final void setRank(int rank)
    {
        this.rank = rank;
    }

    public final void setSlowed(boolean slowed)
    {
        this.slowed = slowed;
    }

    public final void setHasTarget(boolean hasTarget)
    {
        this.hasTarget = hasTarget;
    }

    /**
     * Resets the bubble being replaced before storing the new one; passing null resets and drops
     * the current bubble.
     */
    public final void setBubble(Bubble newBubble)
    {
        if (bubble != null)
        {
            bubble.reset();
        }
        bubble = newBubble;
    }

    /**
     * Player path for one frame: key bits become actions, the wrong-way counter is updated, the
     * camera offset is refreshed and update moves the rider. Bits 1 and 2 choose the two leans,
     * swapped when reversed. Bit 0x10 fires the bubble without counting as a movement key.
     */
    public final void handleInput(int keyState)
    // Map keys to actions:
    {
        // Clear the lean flags.

        leaningForward = false;
        leaningBack = false;

        // Tile coordinates for the heading lookup come from the position before update moves the
        // rider.
        int worldX = track.worldToColumn(position.getX());
        int worldY = track.worldToRow(position.getY());

        boolean valid = false;

        // Brake
        if ((keyState & 8) != 0)
        {
            applyAction(-2);
            valid = true;
        }

        // Accelerate
        else if ((keyState & 4) != 0)
        {
            applyAction(-1);
            valid = true;

        }

        if ((keyState & 1) != 0)
        {
            if (!reversed)
            {
                applyAction(-3);
            }
            else
            {
                applyAction(-4);
            }

            valid = true;
        }

        // Soft key - action.
        if ((keyState & 0x10) != 0)
        {
            fireBubble();
        }

        if ((keyState & 2) != 0)
        {
            if (!reversed)
            {
                applyAction(-4);
            }
            else
            {
                applyAction(-3);
            }
            valid = true;

        }

        if ((keyState & 0x20) != 0)
        {
            applyAction(-6); // Show anim of short trick.
            valid = true;

        }
        if ((keyState & 0x40) != 0)
        {
            applyAction(-7); // Show anim of long trick.
            valid = true;
        }

        // With no movement key, action -5 matches no case; it only clears the lean flags and
        // tapCount.
        if (!valid)
        {
            applyAction(-5);
        }

        // delta is not wrapped around 24, so headings such as 0 and 23 count as close. Example:
        // expected 3 with angle 12 gives delta 9, which counts as the wrong way; 31 such frames in
        // a row trigger resetToCheckpoint.
        int expectedAngle = track.getHeading(worldX, worldY, this);
        int delta = Math.abs(expectedAngle - angle);

        // Count how long the rider has been heading the wrong way.
        if (delta > 6 && delta < 18)
        {
            messageTimer++;
        }
        else
        {
            messageTimer = 0;
        }
        if (messageTimer > 30)
        {
            messageTimer = 0;
            resetToCheckpoint();
        }

        updateCameraOffset();

        // Keep us moving
        if (!valid && track.isRaceStarted() && autoThrottle)
        {
            applyAction(-1);
        }

        update();

    }

    /**
     * A bonus bubble activates only while the rear wheel is above ground, a cow bubble is aimed at
     * the track's focus car, and any other bubble acts on this rider. Nothing happens when no
     * bubble is held.
     */
    public final void fireBubble()
    {
        if (bubble != null)
        {
            if (bubble.isBonus())
            {
                if (rearWheel.phase > rearWheel.ground)
                {
                    bubble.activate(this);
                }
            }
            else if (bubble.isCow())
            {
                bubble.activate(track.getFocusCar());
            }
            else
            {
                bubble.activate(this);
            }
        }
    }

    /**
     * Applies one action code: -1 accelerates, -2 brakes, -3 and -4 lean, and -6 and -7 move the
     * front wheel phase; other codes only clear the lean flags. Any call that does not accelerate
     * zeroes tapCount, including a later call in the same frame, except when a lean case returns
     * early.
     */
    private final void applyAction(int action)
    {
        leaningForward = false;
        leaningBack = false;

        boolean inAction = false;

        switch (action)
        {
            // Accelerate.
            case -1:
                // Reads as (on the ground and below maxEnergy) or below one unit, so a rider with
                // almost no energy gains some even in the air. Below one unit, the smaller
                // lowEnergyGain is added.
                if (rearWheel.phase == rearWheel.ground
                        && energy < maxEnergy || energy < FixedMath.one)
                {
                    if (energy < FixedMath.one)
                    {
                        energy += lowEnergyGain;
                    }
                    else
                    {
                        energy += highEnergyGain;
                    }

                    inAction = true;
                    tapCount++;
                }
                break;

            // Brake
            case -2:

                // Braking works only on the ground; it removes three quarters of a unit per frame,
                // clamped at 0.
                if (rearWheel.phase == rearWheel.ground
                        && energy > 0)
                {
                    energy -= FixedMath.threeQuarters;
                    if (energy <= 0)
                    {
                        energy = 0;
                    }
                }
                break;

            // Tip up (action up).
            case -3:
                leaningForward = true;

                // Repeating the same lean is ignored until sinceAction reaches two thirds of
                // speed, and nothing happens at zero energy. Example: at speed 9 the same lean
                // takes effect at most once every 6 frames.
                if (lastAction == action && sinceAction < (2 * speed / 3)
                        || energy == 0)
                {
                    return;
                }

                // In the air, a lean at heading 0 or 12 starts a wheelie at trickLevel 1. Later
                // forward leans lower trickLevel toward 0, and settle turns the final level into a
                // heading change on landing.
                if (airborne)
                {
                    if (!wheelieActive && (angle == 0 || angle == 12))
                    {
                        wheelieActive = true;
                        trickLevel = 1;
                    }
                    else if (trickLevel > 0)
                    {
                        trickLevel--;
                    }
                }
                else
                {
                    int offset;
                    sinceAction = 0;
                    offset = 1;
                    // On the ground the heading turns to one step short of the next multiple of 3,
                    // and decayAngle later adds the last step. Example: angle 0 takes offset 2 to
                    // 2, angle 2 takes offset 3 to 5, angle 1 takes offset 1 to 2.
                    switch ((angle + 1) % 3)
                    {
                        case 0:
                            offset += 2;
                            break;
                        case 1:
                            offset++;
                            break;
                        default:
                            break;
                    }
                    addAngle(offset);
                    // Each ground lean costs 20% of energy.
                    energy = energy * 80 / 100;
                }

                lastAction = action;
                break;

            // Tip Downward
            case -4:
                leaningBack = true;

                if (lastAction == action && sinceAction < (2 * speed / 3)
                        || energy == 0)
                {
                    return;
                }

                // A back lean in the air starts a wheelie at trickLevel 2, or raises trickLevel up
                // to 3.
                if (airborne)
                {
                    if (!wheelieActive && (angle == 0 || angle == 12))
                    {
                        wheelieActive = true;
                        trickLevel = 2;
                    }
                    else if (trickLevel < 3)
                    {
                        trickLevel++;
                    }
                }
                else
                {
                    int offset;
                    sinceAction = 0;
                    offset = -1;
                    // Mirror of the forward turn, landing one step past a multiple of 3. Java's %
                    // gives -1 for angle 0, so the offset is -2 and the heading wraps to 22. Angle
                    // 3 gives 2, offset -2, ending at 1; angle 1 gives 0, offset -3, ending at 22.
                    switch ((angle - 1) % 3)
                    {
                        case -1:
                        case 2:
                            offset--;
                            break;
                        case 0:
                            offset -= 2;
                            break;
                        default:
                            break;
                    }
                    addAngle(offset);
                    energy = energy * 80 / 100;
                }

                lastAction = action;
                break;

            // Short trick
            case -6:
                // Shifts the front wheel phase 5 lower while the rear phase stays less than 12
                // above the front; -7 below shifts it 5 higher within the mirrored limit. Both
                // work only at heading 0 or 12.
                if ((rearWheel.phase - frontWheel.phase) < 12)
                {
                    if (angle == 0 || angle == 12)
                    {
                        frontWheel.phase -= 5;
                    }

                }
                break;

            // Long trick
            case -7:
                if ((rearWheel.phase - frontWheel.phase) > -12)
                {
                    if (angle == 0 || angle == 12)
                    {
                        frontWheel.phase += 5;
                    }

                }
                break;
        }

        if (!inAction)
        {
            tapCount = 0;
        }

    }

    /**
     * Puts the rider back at checkpoint, facing the track heading, with zero energy and speed. It
     * hides the cow and turns off collisions for the 30 frames draw spends blinking the bike.
     */
    private final void resetToCheckpoint()
    // Show blinking and move the rider to the last valid location on
    // the road.
    {
        onTrackFlag = false;
        flashTimer = 30;
        moveTo(checkpoint.getX(), checkpoint.getY());
        angle = track.getHeadingAt(checkpoint.getX(), checkpoint
                .getY());
        energy = 0;
        cowVisible = false;
        speed = 0;

        if (riderId == 0)
        {
            MainCanvas.vibrate(500);
        }
    }

    /**
     * Computer path: wraps the heading difference so the turn goes the short way and leans when it
     * is 3 or more steps off. It then accelerates, fires any bubble and updates. Example: angle 22
     * with expected 2 gives delta 20, so expected becomes 26 and a forward lean raises the angle.
     */
    public final void autoSteer()
    // Automatically steer based on the roadway shape.
    // This is for the non-player riders.
    {

        leaningForward = false;
        leaningBack = false;

        int xNode = track.worldToColumn(position.getX());
        int yNode = track.worldToRow(position.getY());

        int expectedAngle = track.getHeading(xNode, yNode, this);
        int delta = Math.abs(expectedAngle - angle);

        if (delta >= 12)
        {
            if (angle < 12)
            {
                expectedAngle -= 24;
            }
            else
            {
                expectedAngle += 24;
            }
        }

        if (expectedAngle > angle)
        {
            delta = expectedAngle - angle;
            if (delta >= 3)
            {
                applyAction(-3);
            }
        }
        else if (expectedAngle < angle)
        {
            delta = angle - expectedAngle;
            if (delta >= 3)
            {
                applyAction(-4);
            }
        }

        // keep accelerating
        applyAction(-1);
        fireBubble();

        update();
    }

    /**
     * Per-frame step, run after input, in this order: trick animation, cow fall, angle snapping,
     * region check, movement, launch arc, wheel placement and ground tracking, settle or obstacle
     * handling, lap counting, checkpoint saving and the finish notice.
     */
    public final void update()
    {

        if (trickState > -1)
        {
            // Climbs through the frames, sets trickDone at the top, then counts back down.
            // Reaching -1 ends the trick and lets startTrick accept a new one.
            if (frameProgress < (3 * (frameSequence.length - 1))
                    && !trickDone)
            {
                frameProgress++;
            }
            else
            {
                trickDone = true;
            }

            if (trickDone)
            {
                if (frameProgress > 0)
                {
                    frameProgress--;
                }
                else
                {
                    frameProgress = -1;

                    trickState = -1;
                    trickDone = false;
                    frameSequence = null;
                }

            }
        }

        int step;

        // Each frame the cow drops by cowStep, which grows by a third using integer maths. From
        // 260, drops of 3, 4, 5, 6, 8, 10, 13, 17, 22, 29, 38 and 50 leave 55. The next drop of 66
        // takes it below 20 on the 13th frame, when the rider jumps and is launched.
        if (cowVisible && cowHeight > 0)
        {
            step = cowStep;
            cowHeight -= step;
            cowStep = step * 4 / 3;
            if (cowHeight < 20)
            {
                cowSprite.setFrame(1);
                jump();
                launched = true;
                if (cowHeight < 0)
                {
                    cowHeight = 0;
                }
            }
        }

        decayAngle();

        int tileX = frontWheel.position.getX();
        int tileY = frontWheel.position.getY();

        // Region 0 under the front wheel sends the rider back to the checkpoint; both values are
        // reused at the end for checkpoint saving.
        int region = track.getCellStateAt(tileX, tileY);
        int value = track.getCellValueAt(tileX, tileY);

        if (region == 0)
        {
            resetToCheckpoint();
        }
        sinceAction++;
        animTicks++;
        // Accelerate
        step = energy * 125 / 100;

        // The movement step is 125% of energy, then scaled to 70% when slowed or 130% when
        // boosted. Example: 4 units of energy give a 5-unit step.
        if (slowed)
        {
            step = step * 70 / 100;
        }
        else if (boosted)
        {
            step = step * 130 / 100;
        }

        int deltaX;
        int deltaY;

        // During an angle lock the rider keeps moving along lastAngle even after angle has
        // changed.
        if (angleLock > 0)
        {
            deltaX = FixedMath.multiply(step,
                    Cell.cosTable[lastAngle]);
            deltaY = FixedMath.multiply(step,
                    Cell.sinTable[lastAngle]);
        }
        else
        {
            deltaX = FixedMath.multiply(step, Cell.cosTable[angle]);
            deltaY = FixedMath.multiply(step, Cell.sinTable[angle]);
        }

        deltaX += pendingDx;
        deltaY += pendingDy;

        pendingDx = 0;
        pendingDy = 0;

        // Translate the delta into the movement on track
        // through the game world (which is static).
        previousPos.translate(deltaX, deltaY);
        // previousPos holds the screen-space form of the position; moveToPoint derives the world
        // position from it.
        moveToPoint(previousPos);

        // speed is the rounded energy; lean repeats, decayAngle, the angle lock and the wheel
        // springs all use it.
        speed = FixedMath.round(energy);

        // Pre-compute the jump movements.
        if (launched)
        {
            // The flying rider follows launchVel along launchAngle at launchEnergy; the bike's own
            // energy was set to 0 at launch.
            int jumpEnergy = launchEnergy;

            deltaX = FixedMath.multiply(jumpEnergy,
                    Cell.cosTable[launchAngle]);
            deltaY = FixedMath.multiply(jumpEnergy,
                    Cell.sinTable[launchAngle]);

            launchVel.translate(deltaX, deltaY);
            landDist = track.getSurfaceHeight(launchVel);
            // the height lags the surface height by one unit per frame.
            if (launchDist > landDist)
            {
                launchDist--;
            }
            else
            {
                launchDist = landDist;
            }

            // The drain is one unit per frame once the height has reached the surface and half a
            // unit while still above it, clamped at 0.
            if (launchDist == landDist)
            {
                launchEnergy -= FixedMath.one;
            }
            else
            {
                // slow down some till hits the landing.
                launchEnergy -= FixedMath.half;
            }

            if (launchEnergy < 0)
            {
                launchEnergy = 0;
            }

        }

        // If the front wheel cannot be placed at the new position, the rider goes back to the
        // checkpoint.
        if (!frontWheel
                .placeAt(position, angle, wheelState))
        {
            resetToCheckpoint();
        }
        // On the first frame the rear ground value increases, baseline keeps the value from
        // before. It is not updated again until the value stops increasing and then starts to
        // increase again.
        int lastGround = rearWheel.ground;
        rearWheel.placeAt(position, angle, wheelState);
        if (lastGround < rearWheel.ground)
        {
            if (!wasFalling)
            {
                baseline = lastGround;
                wasFalling = true;
            }
        }
        else
        {
            wasFalling = false;
        }

        // While launched the obstacle test is skipped. The flying frame advances once when
        // launchDist first drops below 3, and the launch ends only when launchEnergy reaches 0,
        // with a checkpoint reset.
        if (launched)
        {
            if (launchDist < 3 && !hasBounced)
            {
                hasBounced = true;
                animStart++;
            }

            if (launchEnergy == 0)
            {
                resetToCheckpoint();
                launched = false;
            }
            settle();
        }
        else
        {
            switch (checkHazard())
            {
                case 0:
                    settle();
                    break;

                case 3: // Hit an obstacle.
                    if (riderId == 0)
                    {
                        MainCanvas.vibrate(100);
                    }
                    // A fast hit (step above a quarter of maxEnergy) takes this frame's move back
                    // out of previousPos before the bounce.
                    if (step > maxEnergy / 4)
                    {
                        previousPos.translate(-deltaX, -deltaY);
                    }
                    launchOrLand();
                    break;
            }
        }

        // Route order 1 counts a lap once, then onTrack stays false until route order 3 sets it
        // again. The first crossing makes lapCount 1, so lap times are committed from the second
        // crossing, and going past RaceTrack.lapCount notifies the track.
        int routeOrder = track.getRouteOrderAt(position.getX(),
                position.getY());

        if (routeOrder == 1)
        {
            if (onTrack)
            {
                // The crossing test follows the race direction: x at or past startX means x >=
                // startX when reversed and x <= startX otherwise.
                if (RaceTrack.isReversed()
                        && frontWheel.position.getX() >= RaceTrack.startX
                        || !RaceTrack.isReversed()
                        && frontWheel.position.getX() <= RaceTrack.startX)
                {
                    lapCount++;
                    onTrack = false;

                    if (riderId == 0 && lapCount > 1)
                    {
                        track.commitLapTime();
                    }

                    if (lapCount > RaceTrack.lapCount)
                    {
                        if (riderId == 0)
                        {
                            track.updateRank();
                        }

                        notifyTrack(false);
                    }

                }

            }
        }
        else if (routeOrder == 3)
        {
            onTrack = true;
        }

        // Region 1 with value -1 is a savable spot, but it is stored only while the wrong-way
        // counter is 0.
        if (region == 1 && value == -1)
        {

            if (messageTimer == 0)
            {
                // remember a good known spot here
                checkpoint.copyFrom(position);
            }
        }

        // Once finish has set the flag, every later update calls notifyTrack(true) again.
        if (finished)
        {
            notifyTrack(true);
        }

    }

    public final void finish()
    {
        finished = true;
    }

    /**
     * Lifts the rear wheel by 10 and sets energy to maxEnergy, so launchOrLand takes the launch
     * branch whenever maxEnergy is above 0.
     */
    public final void jump()
    {
        rearWheel.phase += 10;
        energy = maxEnergy;
        launchOrLand();
    }

    /**
     * Above half of maxEnergy the rider flies off. The flight starts from the current screen
     * position and heading, the bike's energy moves into launchEnergy, and animStart picks the
     * flying frame: 48 at headings 0..5 up to 54 at headings 18..23. Otherwise the rear wheel is
     * lifted by 1.5 times speed and settles normally.
     */
    private final void launchOrLand()
    {

        if (energy > maxEnergy / 2)
        {
            launched = true;
            launchAngle = angle;
            launchEnergy = energy;
            launchDist = rearWheel.phase + ((speed * 3) / 2);
            animStart = 16 * 3 + (angle / 6) * 2;
            launchVel.copyFrom(previousPos);
            rearWheel.phase += speed * 3 / 2;
            energy = 0;
        }
        else
        {
            rearWheel.phase += speed * 3 / 2;
            settle();
        }
    }

    /**
     * Snaps a heading one step off a multiple of 3 back onto it once sinceAction exceeds speed:
     * remainder 1 goes down and remainder 2 goes up. If a lean flag is set while wheelState is -1,
     * the flags are cleared instead and snapping waits.
     */
    public final void decayAngle()
    {
        if (leaningForward || leaningBack)
        {
            if (wheelState <= -1)
            {
                applyAction(-5);
                return;
            }
        }

        if (sinceAction > speed)
        {
            int spot = angle % 3;
            switch (spot)
            {
                case 1:
                    addAngle(-1);
                    break;
                case 2:
                    addAngle(1);
                    break;
            }
        }
    }

    /**
     * Copies the screen-space point and derives the world position from it.
     */
    private final void moveToPoint(Point point)
    {
        previousPos.copyFrom(point);

        position.setFromScreen(previousPos);
        airborne = false;
    }

    /**
     * Returns 3 when the front wheel is on a cell value below 13 and its ground value increased by
     * more than 4 since the previous placement. Otherwise it returns 0, which update treats as
     * normal ground.
     */
    private final int checkHazard()
    {
        if (track.getCellValueAt(frontWheel.position.getX(),
                frontWheel.position.getY()) < 13)
        {
            if (frontWheel.ground - frontWheel.prevGround > 4)
            {
                return 3;
            }

        }
        return 0;
    }

    /**
     * Springs for both wheels, then the angle lock, phase clamps and wheelState. A wheel above
     * ground gets a first step from speed and its height above baseline, and the step grows by 2
     * each frame. Example: speed 9 and height 20 give -6, so the phase rises by 6, 4 and 2, then
     * falls by 0, 2, 4 and so on until it meets the ground.
     */
    private final void settle()
    // Enforce contact with ground.
    {
        if (frontWheel.phase > frontWheel.ground)
        {
            if (!frontWheel.lighting)
            {
                frontWheel.lighting = true;
                frontWheel.adjustPhase = (-2 * speed / 3)
                        * (frontWheel.phase - baseline) / 20;
            }
            frontWheel.phase -= frontWheel.adjustPhase;
            frontWheel.adjustPhase += 2;
        }
        else
        {
            // On the landing frame jump is set for that frame only; drawTrail uses it to place the
            // landing dust.
            if (frontWheel.lighting)
            {
                frontWheel.lighting = false;
                frontWheel.jump = true;
                frontWheel.adjustPhase = 1;
            }
            else
            {
                frontWheel.jump = false;
            }
            frontWheel.phase = frontWheel.ground;
        }

        if (rearWheel.phase > rearWheel.ground)
        {
            if (!airborne)
            {
                airborne = true;
            }

            if (!rearWheel.lighting)
            {
                rearWheel.lighting = true;
                rearSpring = (-2 * speed / 3)
                        * (rearWheel.phase - baseline) / 20;

            }
            rearWheel.phase -= rearSpring;
            rearSpring += 2;

        }
        else
        {
            if (rearWheel.lighting)
            {
                rearWheel.lighting = false;
                rearWheel.jump = true;
                airborne = false;

                // A wheelie resolves on landing: trickLevel 0, 1, 2 or 3 turns the heading by +2,
                // +1, -1 or -2.
                if (wheelieActive)
                {
                    wheelieActive = false;

                    switch (trickLevel)
                    {
                        case 0:
                            addAngle(2);
                            break;
                        case 1:
                            addAngle(1);
                            break;
                        case 2:
                            addAngle(-1);
                            break;
                        case 3:
                            addAngle(-2);
                            break;
                    }
                }

                rearSpring = 1;
            }
            else
            {
                rearWheel.jump = false;
            }

            rearWheel.phase = rearWheel.ground;
        }

        // When the lock runs out and the heading has changed, lastAngle takes the new heading and
        // movement keeps it for speed*4/5 settle calls. Example: at speed 10, further turns affect
        // movement only after 8 calls.
        angleLock--;
        if (angleLock <= 0)
        {
            if (lastAngle != angle)
            {
                angleLock = speed * 4 / 5;
            }
            lastAngle = angle;
        }

        if (frontWheel.phase < frontWheel.ground)
        {
            frontWheel.phase = frontWheel.ground;
        }

        if (rearWheel.phase < rearWheel.ground)
        {
            rearWheel.phase = rearWheel.ground;
        }

        int lift;

        // In wheelState 0 the rear phase may be at most 12 above the front.
        if (wheelState == 0
                && rearWheel.phase > frontWheel.phase
                        + 12)
        {
            frontWheel.phase = rearWheel.phase - 12;
        }
        else if (wheelState == -1
                && sectorSteps[angle / 3] < 0)
        {
            // Keep the front wheel within 3 of the rear wheel.
            if (frontWheel.phase < rearWheel.phase - 3)
            {
                frontWheel.phase = rearWheel.phase - 3;
            }
            else if (frontWheel.phase > rearWheel.phase + 3)
            {
                frontWheel.phase = rearWheel.phase + 3;
            }
        }

        // wheelState comes from the front phase minus the rear phase: below -6 gives 0, -6..-3
        // gives 1, above 6 gives 3, 3..6 gives 2, and -2..2 gives -1. Example: a lift of -4 gives
        // 1.
        lift = (frontWheel.phase - rearWheel.phase);
        if (lift < -6)
        {
            wheelState = 0;
        }
        else if (lift < -2)
        {
            wheelState = 1;
        }
        else if (lift > 6)
        {
            wheelState = 3;
        }
        else if (lift > 2)
        {
            wheelState = 2;
        }
        else
        {
            wheelState = -1;
        }

        // Both wheels are placed again with the new wheelState; placeAt's result is not checked
        // here.
        frontWheel.placeAt(position, angle, wheelState);
        rearWheel.placeAt(position, angle, wheelState);

    }

    private final void notifyTrack(boolean quit)
    {
        track.onCarArrived(this, quit);
    }

    /**
     * Runs after update and before draw. It projects the position through ref, picks poseIndex,
     * and projects both wheels and the flying rider to the screen points draw uses.
     */
    public final void updateSprites(Point ref)
    {
        pivot.projectInto(position, ref);

        // Pick the bike pose from the heading and the wheel state.
        if (wheelieActive)
        {
            if (angle == 0)
            {
                poseIndex = riderFrames[trickLevel];
            }
            else
            {
                poseIndex = riderFrames[trickLevel + 4];
            }
        }
        else if (wheelState == -1)
        {
            poseIndex = angle;
        }
        else
        {
            // Example: angle 13 with wheelState 2 is sector 4, which is even, so the pose is 28 +
            // 2 = 30. Angle 10 with wheelState 3 is sector 3, which is odd, so the pose is 34 + 1
            // = 35.
            int sector = angle / 3;
            if (sectorSteps[sector] > -1)
            {
                if (sector % 2 == 0)
                {
                    poseIndex = sectorSteps[sector] + wheelState;
                }
                else
                {
                    poseIndex = sectorSteps[sector] + wheelState / 2;
                }
            }
            else
            {
                poseIndex = angle;
            }
        }

        rearWheel.basePosition.projectInto(rearWheel.position, ref);

        if (launched)
        {
            // launchVel is in screen space, so it is converted to world coordinates and then
            // projected in place.
            slingPos.setFromScreen(launchVel);
            slingPos.projectInto(slingPos, ref);
        }

        frontWheel.basePosition.projectInto(frontWheel.position, ref);

    }

    /**
     * Returns the track's focus car, the same for every rider.
     */
    public final Rider getTarget()
    {
        return track.getFocusCar();
    }

    public final void addScore(int toAdd)
    {
        score += toAdd;
    }

}
