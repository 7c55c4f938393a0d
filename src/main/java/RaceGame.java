/*
 * Runs one race of a pseudo-3D racing game. loadLevel reads a level resource (scenery records and
 * meshes, spline segments, start points, intervals and tagged options), initRace places the cars
 * and fills a ring buffer of road points, render advances one tick and onShow draws one frame.
 * Each tick moves the player by input or auto-steering and the AI cars through Script, resolves
 * pickups, item effects and collisions, and ranks the cars. It then moves the camera, slides the
 * road window forward and rebuilds the visible, active and dynamic object lists. Drawing goes from
 * the horizon toward the camera, interleaving depth-sorted objects with road rows before the HUD.
 * Career progress is kept in static tables: loadLevelData allocates them, handleFinish updates
 * them and saveProgress stores them.
 */
import java.util.Vector;

public class RaceGame extends BaseCanvas {
    /**
     * Renderer fetched anew at the start of every onShow; the draw helpers in this class paint
     * through it, so they depend on onShow having set it.
     */
    public static Painter gameCanvas;
    public static final int[] modeSoundIds = {1, 2, 4, 3, 1, 4, 2, 3};
    /**
     * Fractions in 16.16 fixed point, with the second argument of Fixed.ratio taken as a
     * percentage the way this file's lateral-offset code uses it: 95, 90 and 5 percent of 1.0. The
     * first two scale roadHalfWidth into cullRadius and lateralLimit in initRace. kPerfMargin is
     * the height tolerance for touching the road in placeCar and the downward heading given to a
     * car dropping into a gap.
     */
    public static final int kPerfScale = Fixed.ratio(65536, 95);
    public static final int kPerfOffset = Fixed.ratio(65536, 90);
    public static final int kPerfMargin = Fixed.ratio(65536, 5);
    /**
     * Number of rows in objectLists. loadLevel fills row 0 with posed 3D actors, row 1 with flat
     * actors and row 2 with ActionUnits, and releaseResources reads row 2, so the value must be at
     * least 3.
     */
    public int objectGroupCount = 3;
    /**
     * Three stat bytes per car from loadLevelData; initLevelTables copies them into columns 0 to 2
     * of carStates, which loadLevel later hands to Player2.initTables for the chosen car.
     */
    public static byte[][] defaultCarStats;
    /**
     * Three signed bytes per car, read right after defaultCarStats; while reading them
     * loadLevelData also keeps the smallest and largest byte of the whole table in minCoord and
     * maxCoord.
     */
    public static byte[][] trackNormals;
    /**
     * loadLevelData starts these at 127 and -128, the byte extremes, so the first value read
     * replaces both.
     */
    public static byte minCoord;
    public static byte maxCoord;
    /**
     * Slot of the player's chosen car: loadLevel reads its carStates row, initRace builds
     * playerCar from it and skips this slot when handing car types to the AI.
     */
    public static byte carIndex;
    public static byte levelFlag;
    /**
     * When set, a finish skips handleFinish, saveProgress writes nothing and drawResults leaves
     * out the challenge row.
     */
    public static boolean quickRace;
    /**
     * Per car: columns 0 to 2 hold the stats copied from defaultCarStats, and column 3 is 1 once
     * the car is unlocked. lastUnlockedCar assumes unlocked cars form a run starting at car 0.
     */
    public static byte[][] carStates;
    /**
     * Per level, five ints: [0] progress (0 locked, 1 unlocked, 2 finished outside the top three,
     * 3 cup won), [1] best time in ticks with 0 for none, [2] best place counted from 1 with 0 for
     * none, [3] best bonus score, [4] 1 once the level challenge was met.
     */
    public static int[][] raceProgress;
    /**
     * Achievement flags indexed by achievement number; handleFinish sets an entry at most once and
     * at the same moment adds that number to MenuScreen page 2.
     */
    public static boolean[] achievedFlags;
    /**
     * Two one-time hints: 0 for picking up an item, 1 for the boost. loadHelp shows a hint only
     * while its entry is false, and using the boost sets entry 1 directly.
     */
    public static boolean[] helpShown;
    /**
     * Set when the cup of mode 7 is won. handleFinish compares the value before and after, so the
     * final dialog is queued only by the race that first sets it.
     */
    public static boolean finishedFlag = false;
    /**
     * Per-race result flags that initRace clears. handleFinish fills them, except fellInGap, which
     * placeCar sets when the player drops into a gap interval.
     */
    public static boolean challengeDone;
    public static boolean topThree;
    public static boolean isFirstPlace;
    /**
     * Set in handleFinish only when the race time is strictly below the previous best, or below
     * the target time when no best is stored.
     */
    public static boolean behindLeader;
    public static boolean fellInGap;
    public static boolean awardedBonus;
    /**
     * Nine item kinds (items 15 to 23 map to 0 to 8) collected across races; handleFinish ORs
     * pickedFlags into it and grants achievement 2 once all nine are set.
     */
    public static boolean[] unlockFlags;
    /**
     * Per car slot, true once the player won a race in first place with that car; all slots true
     * grants achievement 5.
     */
    public static boolean[] completedLevels;
    /**
     * Width of the projection plane in world units (16.16); initRace derives perspectiveScale and
     * halfViewWidth from it.
     */
    public static int viewWidth;
    public static int totalTime;
    /**
     * Distance the camera rests behind the followed point along the heading; it is also subtracted
     * from car view depth before setDepth.
     */
    public static int cameraDistance;
    public static int nearPlane;
    public static int minDepth;
    public static int cameraHeight;
    /**
     * Height added to the camera eye after easing, reduced by a quarter of camLagY.
     */
    public static int horizonOffset;
    public static int halfViewWidth;
    /**
     * World value that sets the screen row of the projection center: initRace multiplies it by
     * perspectiveScale to get screenCenterY.
     */
    public static int startPosition;
    /**
     * projectObject gives a face the negated value as its sort depth when any of its vertices is
     * at or behind the near plane.
     */
    public static int collisionPenalty;
    /**
     * Multiplied by camPitch to give horizonLevel, the projected horizon height used by drawSky
     * and drawFar.
     */
    public static int roadWidth;
    /**
     * Largest ratio of sideways offset to depth that isVisibleNear accepts; 1.0 would keep objects
     * within 45 degrees of the view axis.
     */
    public static int maxDistance;
    /**
     * Largest step that camOffset may move toward its resting offset in one update; an active
     * effectSegment supplies its own viewRange instead.
     */
    public static int viewRange = 22000;
    public static int screenCenterX;
    public static int screenCenterY;
    public static int perspectiveScale;
    /**
     * Number of road points kept ahead, from firstSeg to lastSeg; also the divisor for
     * pointSpacing.
     */
    public static int segmentCount;
    /**
     * Number of road points kept behind firstSeg; windowStart is firstSeg minus this.
     */
    public static int roadPointCount;
    /**
     * Size of the roadFrames ring, segmentCount plus roadPointCount. Absolute point numbers keep
     * growing and are reduced modulo this value to index the ring.
     */
    public static int totalRoadPoints;
    /**
     * Track-position step between neighbouring road points, where one spline segment spans 1.0:
     * placeOffset / segmentCount. With placeOffset 4.0 and 16 points it is 0.25, so each segment
     * yields four points.
     */
    public static int pointSpacing;
    public static int roadHalfWidth;
    public static int[] pitchTable;
    /**
     * placeCar treats a car whose sideways distance from the center line exceeds cullRadius as off
     * the road and pulls it back to lateralLimit; with roadHalfWidth 2.0 these are 1.9 and 1.71.
     */
    public static int cullRadius;
    public static int lateralLimit;
    /**
     * Length of the track window, measured from windowStart, inside which updateStartWindow
     * activates start points; loadLevelData also divides it by segmentCount to get pointSpacing.
     */
    public static int placeOffset;
    /**
     * Length of one lap in track units: the number of spline segments shifted left 16, so segment
     * k starts at position k.0 and positions wrap here.
     */
    public static int trackWrapLength;
    private static byte speedBarSprite;
    public static int frameCounter;
    /**
     * Static handle through which the static resetCarAt and setStatValue reach the road ring,
     * window bounds and startEvent; it must point at the running race before they run.
     */
    public static RaceGame instance = null;
    /**
     * First control point of segment 0, and the unit vector toward its second control point;
     * setStatValue case 110 lines cars up relative to them.
     */
    public static final Vec3 trackStart = new Vec3();
    public static final Vec3 trackStartDir = new Vec3();
    /**
     * Item kinds used this race, indexed by item minus 15; handleItemKey marks an item when it is
     * fired, whether or not it finds a target.
     */
    public boolean[] pickedFlags;
    /**
     * Mode to continue with after the race: initRace copies modeId, and a cup win in handleFinish
     * advances it, wrapping to 0 after the last level.
     */
    public static int nextModeId;
    /**
     * Defaults to -1 and is replaced only by level option 28.
     */
    public int startWaitTicks = -1;
    /**
     * While non-null the race waits on a full-screen message: onShow draws these lines blinking,
     * render does nothing, and keyPressed swallows every key, clearing the lines when the key maps
     * to mask 1. loadLevel fills it before loading.
     */
    public String[] hudLines;
    /**
     * Point the camera follows, normally the player's position, moved back along the heading while
     * camLagX is nonzero.
     */
    public final Vec3 camTarget = new Vec3();
    /**
     * Direction the camera trails, copied from the player's direction on each update.
     */
    public final Vec3 camHeading = new Vec3();
    /**
     * Camera eye in world space: camTarget plus camOffset, raised by horizonOffset.
     */
    public final Vec3 camPos = new Vec3();
    /**
     * Current offset of the eye from camTarget. It eases toward the resting offset by at most the
     * view range per update, and focusCamera snaps it there.
     */
    public final Vec3 camOffset = new Vec3();
    /**
     * Unit vector from the eye back toward camTarget; its yaw and pitch parts become camSinA,
     * camCosA, camLength and camPitch.
     */
    public final Vec3 camDirection = new Vec3();
    /**
     * Scratch points, sized in loadLevel to the largest vertex count of any 3D or flat mesh.
     * projectObject writes projected vertices here, and drawTrack uses entries 0 and 1 as
     * temporaries.
     */
    private Vec3[] vertexBuffer;
    /**
     * Pull-back and drop of the camera while the player has flag 0x10. camLagX grows by 6553
     * (about 0.1) per update up to 2.0 and camLagY by 3276 up to 21845 (about a third); both
     * shrink at the same rates once the flag clears.
     */
    private int camLagX;
    private int camLagY;
    /**
     * Projected horizon height, roadWidth × camPitch; drawSky and drawFar map it through screenY
     * and add a per-level offset.
     */
    public int horizonLevel;
    /**
     * Level defaults from options 0 and 1. An interval with flag 0x800 may swap skyImage and
     * farImage, or set them back to these.
     */
    public ImageWrapper defaultSkyImage;
    public ImageWrapper defaultFarImage;
    public ImageWrapper skyImage;
    public ImageWrapper farImage;
    /**
     * Cached sizes of the current sky and far images, 0 when there is no image; recomputed
     * whenever the images change.
     */
    public int skyHeight;
    public int skyWidth;
    public int farHeight;
    public int farWidth;
    /**
     * Vertical pixel offsets added to the horizon row, indexed by the current level file number.
     */
    public static short[] skyOffsets;
    public static short[] farOffsets;
    /**
     * Horizontal scroll of the sky and far layers in 16.16 pixels, kept in [0, image width) by
     * updateCameraMotion.
     */
    public int skyScroll;
    public int farScroll;
    /**
     * Seven blink counters: 0 item box, 1 bonus, 2 position, 3 gauge, 4 laps, 5 time, 6 intro
     * animation. armTimer sets one to 7, and tickTimer counts it down once per frame in onShow.
     */
    public byte[] buttonTimers;
    /**
     * Retry state for an item that found no target. The first failure sets cursorMoved and the
     * second sets pendingAction; render then drops the item once the item blink has run out. A
     * pickup clears both, and while pendingAction is set the player may take a new item box
     * without having used the old item.
     */
    public boolean cursorMoved;
    public boolean pendingAction;
    public String[] helpLines;
    public int helpIndex = -1;
    /**
     * Mesh read in loadLevelInfo and drawn on both sides of every road band; an active nearSegment
     * with flags 0x60 replaces the right-side mesh.
     */
    public MeshData roadsideModel;
    /**
     * Side colors by distance: drawTrack indexes the array from the far end downward, clamped to
     * the last entry. When the level has no option 8, every entry is groundColor, one per road
     * point.
     */
    public int[] roadColors;
    /**
     * Sky and far scroll steps in 16.16 pixels per update, indexed by how far the camera offset
     * moved. The defaults are 1.0/2.0 and 4.0/8.0 unless options 6 and 7 replace them.
     */
    public int[] skyScrollSpeeds;
    public int[] farScrollSpeeds;
    public int scrollScaleX;
    public int scrollScaleY;
    public int roadTextureIndex;
    /**
     * Road texture loaded in loadLevel; buildSplinters samples it into roadStrips and then drops
     * it.
     */
    private ImageWrapper splinterSource;
    /**
     * 295 one-row images. Strip i is 10 + 2i pixels wide, matching the road half-width a row needs
     * in drawTrack.
     */
    private ImageWrapper[] roadStrips;
    /**
     * Track spline segments. Values 0 to 11 are the four control points (x, y, z each) of a cubic,
     * and loadSegments makes the last segment end where the first begins.
     */
    private Segment[] segmentList;
    /**
     * Track position of firstSeg. It advances by pointSpacing for every point the window moves and
     * wraps at trackWrapLength.
     */
    public int roadOffset;
    /**
     * Track position just past lastSeg, wrapped; render activates the intervals that contain it.
     */
    public int lookaheadEnd;
    /**
     * Inclusive circular range of startPoints indices whose objects are in the window, or -1 for
     * both when there are none.
     */
    public int activeStart;
    public int activeEnd;
    /**
     * Camera rotation: camSinA and camCosA are the yaw of the horizontal view direction, camLength
     * its horizontal length (the cosine of pitch), and camPitch the negated vertical part.
     * transformPoint and projectObject rotate by these.
     */
    public int camSinA;
    public int camCosA;
    public int camPitch;
    public int camLength;
    /**
     * Set once the last lap is completed or by onKey event 10064. After that the player coasts to
     * a stop and onShow draws the results instead of the HUD.
     */
    public boolean raceFinished;
    /**
     * Starts false; the first pass over the finish line only arms it, so laps are counted from the
     * second pass on.
     */
    public boolean lapArmed;
    /**
     * Ring of totalRoadPoints road points with four vectors each: [0] center point in world space,
     * [1] that point in camera space, [2] direction toward the next point normalized with
     * normalizeXy, [3] projected x and z on the projection plane with the projected half-width in
     * y.
     */
    public Vec3[][] roadFrames;
    /**
     * Per point, the projection factor nearPlane / depth, used to scale roadside meshes and the
     * special-segment rectangle; the clipped near point gets 1 / facing instead.
     */
    public int[] segmentScale;
    /**
     * Oldest point still kept, firstSeg − roadPointCount; road searches and window checks do not
     * go below it.
     */
    public int windowStart;
    /**
     * Last point at or behind the near plane after updateRoad. drawTrack stops above it, and
     * intervals ending below it are retired.
     */
    public int nearSeg;
    /**
     * Absolute point numbers. firstSeg is the first point past the near plane as of the last
     * window move, and lastSeg is the newest built point, which stays segmentCount − 1 points
     * beyond firstSeg. Both only grow.
     */
    public int firstSeg;
    public int lastSeg;
    /**
     * Working copy used by updateRoad while scanning for the first point past the near plane.
     */
    public int scanSeg;
    /**
     * Absolute point number of the finish line, spawnInterval points after the point where
     * buildRoad wrapped back to segment 0. It is -1 until such a point is built, and again after
     * each crossing.
     */
    public int finishSegment;
    /**
     * Interval slots filled by activateSegment from flag bits: lead 0xe (side colors), near 0x70
     * (roadside mesh), current 0x1 (gap or stripes), next and prev 0x380 (side meshes), special
     * 0x400 (rectangle at the far end), timed 0x800 (sky swap), effect 0x1000 (camera view range).
     * render clears a slot when its interval falls behind nearSeg.
     */
    public Interval leadSegment;
    public Interval currentSegment;
    public Interval nearSegment;
    public Interval nextSegment;
    public Interval prevSegment;
    public Interval specialSegment;
    public Interval timedSegment;
    public Interval effectSegment;
    /**
     * Item model ids from option 23; loadExtraModels loads them into extraModels in the same
     * order, and roleData[item][0] indexes that array.
     */
    public Vector extraModelIds;
    public MeshData[] extraModels;
    /**
     * Bonus objects collected by the player this race, incremented in handleCarEvent kind 12 and
     * drawn as one digit frame.
     */
    public int bonusScore;
    /**
     * Position of the last bonus counted, so the same object is not counted twice in a row;
     * cleared on each finish-line pass.
     */
    public Vec3 lastBonusPos = new Vec3();
    /**
     * Static scenery by group and slot. A slot is null while its object lives in dynamicObjects,
     * and updateDynamic refills it when the object dies.
     */
    public SpriteInfo[][] objectLists;
    /**
     * Track ranges from loadSegments, with start and end positions wrapped below trackWrapLength;
     * loadLevelInfo copies their details from the template chosen by templateIndex.
     */
    public Interval[] intervals;
    /**
     * Start points from the level, each with a track position and a group and slot into
     * objectLists; updateStartWindow scans them as a ring.
     */
    public AiTurn[] startPoints;
    /**
     * Item kinds an item box can give; one is drawn at random per pickup.
     */
    public byte[] itemTable;
    public byte lapTotal;
    /**
     * Level threshold for isChallengeMet, from option 24; resetPlayerState also copies it into
     * every challenge counter.
     */
    public byte challengeTarget = 0;
    /**
     * Points between the lap wrap found in buildRoad and the finish line; set by a level-info
     * field, default 4.
     */
    public byte spawnInterval = 4;
    /**
     * 24 slots indexed by object kind or item kind, holding parameters from loadLevelInfo; if a
     * role appears twice, the first record is kept.
     */
    public int[][] roleData;
    public byte[][] roleTextures;
    /**
     * Objects to draw this frame, sorted ascending by view depth; drawTrack walks it from the end.
     * Each append stores the array that RandomUtil.append returns.
     */
    public Object[] visibleObjects;
    public int visibleCount;
    /**
     * Objects of nonzero kind near the camera; render tests each collidable car against each of
     * them.
     */
    public Object[] activeObjects;
    public int activeCount;
    /**
     * Visible AI cars plus the player, rebuilt by updateCars; render tests every pair once.
     */
    public Object[] collidableCars;
    public int collidableCount;
    /**
     * Moving objects: activated scenery, item actors and units. updateDynamic rebuilds it each
     * tick and keeps only the live ones.
     */
    public Object[] dynamicObjects;
    public int dynamicCount;
    /**
     * ActionUnits waiting for their timeline animation to end; onAnimationEnd resumes and removes
     * them.
     */
    public Object[] pendingEvents;
    public int pendingCount;
    public static Player2 playerCar;
    /**
     * Car that Script and the stat accessors act on; it is set before every startTurn, finishTurn
     * and tick call.
     */
    public static Player2 currentCar;
    public Player2[] aiCars;
    /**
     * Per-tick buckets for ranking: running cars (player first), cars in state 9 and cars in state
     * 10. loadLevelInfo sizes them from the AI count.
     */
    private Player2[] runningCars;
    private int runningCount;
    private Player2[] passedCars;
    private int passedCount;
    private Player2[] droppedCars;
    private int droppedCount;
    /**
     * Challenge state cleared in initRace and resetPlayerState: a wall hit by the player, a boost
     * used by the player, and whether the player was first at every finish-line pass after the
     * first.
     */
    private boolean hitWall;
    private boolean usedBoost;
    private boolean cleanRace;
    /**
     * Player counters for the level challenges: speed pads hit, jumps, items fired, kind-13
     * objects hit by item 21, and crashes.
     */
    public byte speedPadCount;
    public byte jumpCount;
    public byte itemUseCount;
    public byte hitCount;
    public byte crashCount;
    /**
     * Largest vertex count seen by readModelDataTyped during loadLevel; it sizes vertexBuffer.
     */
    private static int maxVertices;
    /**
     * Race clock in render ticks. It starts negative as a countdown (-40, or option 9), reaches 0
     * when the cars are released, then counts race time; packTimeDigits turns it into the HUD
     * time.
     */
    public int raceTicks;
    /**
     * Countdown tick at which the intro animation appears, -36 unless option 13 sets it.
     */
    private int introTick;
    private Sprite introAnim;
    private Sprite resultAnim;
    private Sprite speedBar;
    private int introX;
    private int introY;
    /**
     * Four BCD digits from packTimeDigits, or 0 before the start.
     */
    private int timeDigitBits;
    /**
     * Laps counted so far, used as the frame of lapImage; it is lowered by one when the race ends,
     * so the HUD keeps the last frame.
     */
    private int lapsDone;
    /**
     * Set while the player is at or before the finish point, so the next pass is counted only
     * once.
     */
    private boolean lapPending;
    public int skyColor;
    public int defaultSkyColor;
    public int groundColor;
    private ImageWrapper digitImage;
    private ImageWrapper positionImage;
    private ImageWrapper lapImage;
    private ImageWrapper bonusDigitImage;
    private int digitWidth;
    private ImageWrapper itemIcons;
    private ImageWrapper bonusPanel;
    private ImageWrapper gaugeBack;
    private ImageWrapper gaugeFrame;
    private ImageWrapper gaugeFill;
    private ImageWrapper itemFrame;
    private int gaugeWidth;
    private int gaugeHeight;
    /**
     * Time of the last toggle, and the current phase of the message blink in drawBlinkingText.
     */
    private long blinkTime;
    private boolean blinkOn;
    /**
     * Scratch vectors reused inside single methods to avoid allocation; none of them carries a
     * value from one call to the next.
     */
    private final Vec3 steerVec = new Vec3();
    private final Vec3 pathPoint = new Vec3();
    private final Vec3 sideVec = new Vec3();
    private final Vec3 distVec = new Vec3();
    private final Vec3 relVec = new Vec3();
    private final Vec3 offsetVec = new Vec3();
    private final Vec3 camVec = new Vec3();
    private final Vec3 velVec = new Vec3();
    private final Vec3 nearVec = new Vec3();
    private final Vec3 normalVec = new Vec3();
    private final Vec3 toPointVec = new Vec3();
    private final Vec3 splineA = new Vec3();
    private final Vec3 splineB = new Vec3();
    private final Vec3 splineC = new Vec3();
    /**
     * Time of the last loading-screen refresh in checkMemory.
     */
    private long loadTimer = System.currentTimeMillis();

    /**
     * These four phase markers have no body, so the calls placed around render, onShow, drawTrack
     * and drawSideMesh do nothing.
     */
    public final void setMode(int phase) {}

    public final void beginPhase(int phase) {}

    public final void markPhase(int phase) {}

    public final void endTransition(int phase) {}

    public static void initLevelTables() {
        // Level 0 and cars 0 and 1 start unlocked, so Player2.carCount must be at least 2.
        // defaultCarStats comes from loadLevelData, which must run first.
        raceProgress[0][0] = 1;
        carStates[0][3] = 1;
        carStates[1][3] = 1;
        // Copies the three stat bytes of every car; column 3, the unlock flag, is left as it is.
        for (int i = 0; i < Player2.carCount; i++) {
            carStates[i][0] = defaultCarStats[i][0];
            carStates[i][1] = defaultCarStats[i][1];
            carStates[i][2] = defaultCarStats[i][2];
        }
        finishedFlag = false;
    }

    /**
     * Sizes the career tables: raceProgress per level, carStates and completedLevels per car, ten
     * achievements, nine item kinds and two hints. loadLevelData calls it after clamping
     * levelCount, and it replaces any previous contents with zeros.
     */
    public static void allocTables() {
        raceProgress = new int[BaseCanvas.levelCount][5];
        carStates = new byte[Player2.carCount][4];
        achievedFlags = new boolean[10];
        unlockFlags = new boolean[9];
        completedLevels = new boolean[Player2.carCount];
        helpShown = new boolean[2];
    }

    /**
     * Scans for the first car whose unlock flag is 0 and returns the car before it, so cars 0 and
     * 1 unlocked and car 2 locked give 1. With no locked car it returns the last slot; with car 0
     * locked it returns -1.
     */
    public static byte lastUnlockedCar() {
        for (byte car = 0; car < Player2.carCount; car++) {
            if (carStates[car][3] == 0) {
                return (byte) (car - 1);
            }
        }
        return (byte) (Player2.carCount - 1);
    }

    public static byte firstLockedLevel() {
        // Checks column 0 of each level in order and returns the first level still locked.
        for (byte level = 0; level < BaseCanvas.levelCount; level++) {
            if (raceProgress[level][0] == 0) {
                return level;
            }
        }
        // Returns levelCount when every level is unlocked.
        return (byte) BaseCanvas.levelCount;
    }

    /**
     * Sets up a race once loadLevel has read the level. It clears per-race state, allocates the
     * road ring, creates the cars and gives each a Script turn, builds and projects the first road
     * window, and fills the object lists once, so the first frame can be drawn before render runs.
     */
    public void initRace() {
        frameCounter = 0;
        Script.reset();
        MenuScreen.resetPages();
        buttonTimers = new byte[7];
        challengeDone = false;
        topThree = false;
        isFirstPlace = false;
        behindLeader = false;
        awardedBonus = false;
        fellInGap = false;
        // nextModeId starts at the current mode, and only a cup win moves it on.
        nextModeId = BaseCanvas.modeId;
        usedBoost = false;
        hitWall = false;
        cleanRace = true;
        crashCount = 0;
        hitCount = 0;
        itemUseCount = 0;
        jumpCount = 0;
        speedPadCount = 0;
        currentSegment = null;
        leadSegment = null;
        // Nine item kinds, indexed by item minus 15.
        pickedFlags = new boolean[9];
        lapsDone = 0;
        // cullRadius and lateralLimit follow roadHalfWidth, so they are recomputed per race after
        // loadLevelInfo may have changed it.
        cullRadius = Fixed.multiply(roadHalfWidth, kPerfScale);
        lateralLimit = Fixed.multiply(cullRadius, kPerfOffset);
        // halfViewWidth is used as a world x, so screenCenterX lands in the middle of the screen;
        // startPosition does the same job for screenCenterY.
        halfViewWidth = viewWidth >> 1;
        // perspectiveScale is screen pixels per world unit across a projection plane viewWidth
        // wide. 240 pixels over 2.0 gives 120.0, and halfViewWidth 1.0 then centers x at 120.
        perspectiveScale = Fixed.divide(GameMain.screenWidth << 16, viewWidth);
        screenCenterX = Fixed.multiply(halfViewWidth, perspectiveScale) >> 16;
        screenCenterY = Fixed.multiply(startPosition, perspectiveScale) >> 16;
        // Each point gets its four vectors once here; buildRoad and updateRoad then overwrite them
        // in place.
        roadFrames = new Vec3[totalRoadPoints][4];
        segmentScale = new int[totalRoadPoints];
        Debug.log(64, "INIT 1");
        for (int i = 0; i < totalRoadPoints; i++) {
            roadFrames[i][0] = new Vec3();
            roadFrames[i][1] = new Vec3();
            roadFrames[i][2] = new Vec3();
            roadFrames[i][3] = new Vec3();
        }
        Debug.log(64, "INIT 2");
        // trackStart is the first control point of segment 0; trackStartDir points toward its
        // second control point and is normalized.
        trackStart.set(segmentList[0].values[0], segmentList[0].values[1], segmentList[0].values[2]);
        trackStartDir.set(segmentList[0].values[3], segmentList[0].values[4], segmentList[0].values[5])
                .subtract(segmentList[0].values[0], segmentList[0].values[1], segmentList[0].values[2]);
        trackStartDir.normalize();
        // stateCounts holds how many cars are in each Script state. It is zeroed here and counted
        // up as each AI car starts in state 0.
        for (int i = 0; i < Player2.stateCounts.length; i++) {
            Player2.stateCounts[i] = 0;
        }
        // The constructor byte is 1 for the player and 2 for each AI car. Script.startTurn
        // receives 0 for the player and i + 1 for AI car i, with currentCar set first.
        playerCar = new Player2((byte) 1, carIndex);
        playerCar.initAnimations();
        Debug.log(64, "INIT 3");
        currentCar = playerCar;
        Script.startTurn(0);
        Debug.log(64, "INIT 3.1");
        // AI cars take car types in turn, skipping the player's slot and wrapping at carCount:
        // with six types, player slot 2 and four AI cars, they get 0, 1, 3 and 4.
        byte carType = 0;
        for (int i = 0; i < aiCars.length; i++) {
            Debug.log(64, new StringBuffer().append("INIT OPO.").append(i).toString());
            if (carType == playerCar.slot) {
                carType = (byte) ((byte) (carType + 1) % Player2.carCount);
            }
            aiCars[i] = new Player2((byte) 2, carType);
            Debug.log(64, new StringBuffer().append("INIT OPO.").append(i).append(".1").toString());
            aiCars[i].initAnimations();
            Debug.log(64, new StringBuffer().append("INIT OPO.").append(i).append(".2").toString());
            carType = (byte) ((byte) (carType + 1) % Player2.carCount);
            aiCars[i].stateTicks = 0;
            Player2 car = aiCars[i];
            // Each AI car starts in state 0 with previous state 0 as well, so stateCounts matches
            // the decrement and increment that setStatValue applies later.
            aiCars[i].state = 0;
            car.prevState = 0;
            Player2.stateCounts[0]++;
            currentCar = aiCars[i];
            Script.startTurn(i + 1);
            Debug.log(64, new StringBuffer().append("INIT OPO.").append(i).append(".done").toString());
        }
        Debug.log(64, "INIT 4");
        // Starting capacities of the per-frame lists; the matching counts, not the array lengths,
        // mark the live entries.
        visibleObjects = new SpriteInfo[64];
        activeObjects = new SpriteInfo[30];
        dynamicObjects = new SpriteInfo[30];
        pendingEvents = new SpriteInfo[30];
        collidableCars = new Player2[aiCars.length + 1];
        visibleCount = 0;
        dynamicCount = 0;
        pendingCount = 0;
        // No start points are active and no finish line is known yet. The window covers absolute
        // points 0 to totalRoadPoints − 1, with firstSeg at roadPointCount.
        activeEnd = -1;
        activeStart = -1;
        firstSeg = roadPointCount;
        lastSeg = totalRoadPoints - 1;
        finishSegment = -1;
        // Building from trackWrapLength − roadPointCount × pointSpacing puts the first
        // roadPointCount points just before the lap start, so point firstSeg sits at track
        // position 0. With 8 points behind and spacing 0.25 on a 10-segment track, point 0 is at
        // 8.0 and point 8 at 0.
        buildRoad(trackWrapLength - roadPointCount * pointSpacing, 0, totalRoadPoints);
        Debug.log(64, "INIT 5");
        // Order matters: the player's road position comes first, then the camera is snapped behind
        // it and updated, so transformPoint works with the new camera basis.
        updateRoadPosition(playerCar);
        focusCamera(playerCar);
        updateCamera(playerCar.position, playerCar.direction);
        updateCarCamera(playerCar);
        transformPoint(playerCar.position, playerCar.viewPos);
        Debug.log(64, "INIT 6");
        // AI cars need road positions and view data before the first frame, and the camera must
        // already be placed for that.
        for (int i = 0; i < aiCars.length; i++) {
            updateRoadPosition(aiCars[i]);
            updateCarCamera(aiCars[i]);
            transformPoint(aiCars[i].position, aiCars[i].viewPos);
        }
        // Runs the per-frame pipeline once so visibleObjects is filled and sorted before the first
        // draw. lookaheadEnd is set here because updateRoad only sets it when the window advances.
        updateRoad(playerCar);
        lookaheadEnd = roadOffset + segmentCount * pointSpacing;
        updateStartWindow();
        updateObjects();
        updateDynamic();
        updateCars();
        sortObjectsByDistance(0, visibleCount - 1);
        Debug.log(64, "INIT 7");
        // Activates every interval that covers one of the first segmentCount track positions, k ×
        // pointSpacing from position 0, passing k as the start point; render handles intervals
        // entered later.
        for (int i = 0; i < intervals.length; i++) {
            Interval interval = intervals[i];
            for (int k = 0; k < segmentCount; k++) {
                if (inRange(interval, k * pointSpacing)) {
                    activateSegment(interval, k);
                    break;
                }
            }
        }
    }

    /**
     * Draws one frame: the blinking message while hudLines is set; otherwise sky, far layer, road
     * with objects, HUD or results, intro animation, help and softkey, in that back-to-front
     * order.
     */
    public void onShow() {
        gameCanvas = Platform.getRenderer();
        if (hudLines != null) {
            drawBlinkingText();
            return;
        }
        setMode(8);
        // keyPressed sets BaseCanvas.started on key code 14 during a race; while it is set,
        // nothing past this point is drawn.
        if (BaseCanvas.started) {
            return;
        }
        // Full-screen clip first, because drawGauge narrows the clip.
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        setMode(9);
        drawSky();
        endTransition(9);
        setMode(10);
        drawFar();
        endTransition(10);
        setMode(11);
        drawTrack();
        endTransition(11);
        setMode(15);
        // Each HUD element is drawn only on frames its blink timer allows, so an armed element
        // flashes for a few frames.
        if (!raceFinished) {
            if (tickTimer(5)) {
                drawTime();
            }
            if (tickTimer(2)) {
                drawPosition();
            }
            if (tickTimer(0)) {
                drawItem();
            }
            if (tickTimer(4)) {
                drawLaps();
            }
            if (tickTimer(3)) {
                drawGauge();
            }
            if (tickTimer(1)) {
                drawBonus();
            }
            drawSpeedBar();
        } else {
            drawResults();
        }
        endTransition(15);
        setMode(16);
        // The clip is reset again because drawGauge leaves a narrow one.
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // The intro animation is painted only while it is visible and blink timer 6 allows.
        if (introAnim != null && introAnim.visible && tickTimer(6)) {
            introAnim.paint(introX, introY);
        }
        drawHelpLines();
        drawSoftkey();
        endTransition(16);
        endTransition(8);
    }

    /**
     * Arms a HUD blink: tickTimer then shows the element on 3 of the next 7 frames, after which it
     * stays on.
     */
    private final void armTimer(int timer) {
        buttonTimers[timer] = 7;
    }

    /** Returns whether the element is visible; armed timers make it blink. */
    private final boolean tickTimer(int timer) {
        // Counts an armed timer down by one per call and shows the element when the new value is
        // odd: from 7 it goes 6, 5, …, 0 and is visible at 5, 3 and 1, then always once it reaches
        // 0. onShow ticks each timer once per frame; render and drawItem only read timer 0.
        if (buttonTimers[timer] <= 0) {
            return true;
        }
        buttonTimers[timer]--;
        return buttonTimers[timer] % 2 == 1;
    }

    /**
     * Clears the screen, draws the logo and shows hudLines centered, toggling them every 500 ms;
     * the text block starts one font height above the middle of the screen.
     */
    private final void drawBlinkingText() {
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        gameCanvas.setColor(551776);
        gameCanvas.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (System.currentTimeMillis() - blinkTime > 500L) {
            blinkTime = System.currentTimeMillis();
            blinkOn = !blinkOn;
        }
        ImageWrapper logo = GameMain.images[3];
        gameCanvas.drawImage(logo, 120, 5, 17);
        if (blinkOn) {
            int y = (GameMain.screenHeight >> 1) - TextRenderer.getFontHeight(2);
            for (int i = 0; i < hudLines.length; i++) {
                TextRenderer.drawString(2, hudLines[i], GameMain.screenWidth >> 1, y, 17);
                y += TextRenderer.getFontHeight(2);
            }
        }
    }

    /**
     * Picks the speed bar sequence: 0 when stopped, otherwise gear + 1, clamped to the last
     * sequence.
     */
    private final void drawSpeedBar() {
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int frame = playerCar.speed > 0 ? playerCar.gear + 1 : 0;
        if (frame >= speedBar.getSequenceCount() - 1) {
            frame = speedBar.getSequenceCount() - 1;
        }
        speedBar.setSequence(frame);
        speedBar.update();
        speedBar.paint(3, 3);
    }

    /**
     * Shows the held item in a framed box 80 pixels down. While the pickup blink runs and no
     * failed use has happened, a random icon is shown; otherwise the item kind picks the icon
     * column.
     */
    private final void drawItem() {
        if (playerCar.item != 0) {
            gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            int icon;
            if (!cursorMoved && buttonTimers[0] > 0) {
                // A new random column from 0 to 8 on every frame of the blink.
                icon = Fixed.abs(RandomUtil.random(10)) % 9;
            } else {
                // Item kinds 15 to 23 map onto the nine icon columns; any other value draws
                // nothing.
                switch (playerCar.item) {
                    case 15:
                        icon = 3;
                        break;
                    case 16:
                        icon = 1;
                        break;
                    case 17:
                        icon = 0;
                        break;
                    case 18:
                        icon = 2;
                        break;
                    case 19:
                        icon = 4;
                        break;
                    case 20:
                        icon = 5;
                        break;
                    case 21:
                        icon = 6;
                        break;
                    case 22:
                        icon = 8;
                        break;
                    case 23:
                        icon = 7;
                        break;
                    default:
                        return;
                }
            }
            int x = (GameMain.screenWidth >> 1) - (itemFrame.getWidth() >> 1);
            int y = 80;
            gameCanvas.drawImage(itemFrame, x, y, 20);
            int frameWidth = itemFrame.getWidth();
            int frameHeight = itemFrame.getHeight();
            int iconWidth = itemIcons.getWidth() / 9;
            int iconHeight = itemIcons.getHeight();
            // The icon strip has nine equal columns, and the chosen one is centered in the frame.
            RandomUtil.drawScaled(itemIcons, x + (frameWidth - iconWidth >> 1), y + (frameHeight - iconHeight >> 1), 9, 1, icon, 0);
        }
    }

    /**
     * Draws mm:ss from the packed nibbles, lowest nibble first: minute tens, minute ones, digit
     * frame 11 as the separator, second tens, second ones. It shifts timeDigitBits in place, so
     * afterwards the field holds only the last digit; render repacks it each tick while the race
     * runs.
     */
    private final void drawTime() {
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int x = GameMain.screenWidth - 80;
        int y = 6;
        RandomUtil.drawScaled(digitImage, x, y, 12, 1, timeDigitBits & 0xf, 0);
        x += digitWidth;
        timeDigitBits >>= 4;
        RandomUtil.drawScaled(digitImage, x, y, 12, 1, timeDigitBits & 0xf, 0);
        x += digitWidth;
        timeDigitBits >>= 4;
        RandomUtil.drawScaled(digitImage, x, y, 12, 1, 11, 0);
        x += digitWidth;
        RandomUtil.drawScaled(digitImage, x, y, 12, 1, timeDigitBits & 0xf, 0);
        x += digitWidth;
        timeDigitBits >>= 4;
        RandomUtil.drawScaled(digitImage, x, y, 12, 1, timeDigitBits & 0xf, 0);
    }

    /**
     * Draws the boost gauge at (87, 3). The background image fills a width taken from energy, the
     * frame image covers the rest, and then the fill image covers one third of the width for each
     * remaining life, up to three.
     */
    private final void drawGauge() {
        int step = gaugeWidth / 3;
        // fill is one third of the gauge, scaled by the integer part of energy taken as a
        // percentage: with gaugeWidth 60 and energy 50.0, step is 20 and fill 10.
        int fill = Fixed.ratio(Fixed.toFixed(step), playerCar.energy >> 16) >> 16;
        gameCanvas.setClip(87, 3, fill, gaugeHeight);
        gameCanvas.drawImage(gaugeBack, 87, 3, 20);
        gameCanvas.setClip(87 + fill, 3, gaugeWidth - fill, gaugeHeight);
        gameCanvas.drawImage(gaugeFrame, 87, 3, 20);
        for (int k = 0; k < 3; k++) {
            if (playerCar.lives > k) {
                gameCanvas.setClip(87 + k * step, 3, step, gaugeHeight);
                gameCanvas.drawImage(gaugeFill, 87, 3, 20);
            }
        }
    }

    /**
     * Lap panel 60 pixels from the right edge: a five-frame lap image chosen by lapsDone, then
     * digit frame 10 and lapTotal as a digit, placed relative to the panel's lower right.
     */
    private final void drawLaps() {
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int x = GameMain.screenWidth - 60;
        int y = 35;
        int lapWidth = lapImage.getWidth() / 5;
        int lapHeight = lapImage.getHeight();
        RandomUtil.drawScaled(lapImage, x, y, 5, 1, lapsDone, 0);
        int digitX = x + (lapWidth - 4);
        int digitY = y + (lapHeight - 15);
        RandomUtil.drawScaled(digitImage, digitX, digitY, 12, 1, 10, 0);
        digitX += digitWidth;
        RandomUtil.drawScaled(digitImage, digitX, digitY, 12, 1, lapTotal, 0);
    }

    /**
     * Bonus panel, with bonusScore drawn as one frame of a 12-frame digit strip.
     */
    private final void drawBonus() {
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        gameCanvas.drawImage(bonusPanel, 10, 80, 20);
        RandomUtil.drawScaled(bonusDigitImage, 49, 93, 12, 1, bonusScore, 0);
    }

    /**
     * place counts from 0, so frame 0 of the six-frame image is first place.
     */
    private final void drawPosition() {
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        RandomUtil.drawScaled(positionImage, 10, 8, 6, 1, playerCar.place, 0);
    }

    /**
     * Fills sky above and ground below the horizon row, then tiles the sky image along it from the
     * scroll offset. With x 30 and a 100-pixel image on a 240-pixel screen, tiles go at −70, 30,
     * 130 and 230; the extra tile left of x fills the gap when x is positive.
     */
    public final void drawSky() {
        int horizon = screenY(horizonLevel) + skyOffsets[MenuScreen.levelFiles[BaseCanvas.modeId]];
        gameCanvas.setColor(skyColor);
        gameCanvas.fillRect(0, 0, GameMain.screenWidth, horizon);
        gameCanvas.setColor(groundColor);
        gameCanvas.fillRect(0, horizon, GameMain.screenWidth, GameMain.screenHeight - horizon);
        if (skyImage == null) {
            return;
        }
        int x = skyScroll >> 16;
        if (x > 0) {
            gameCanvas.drawImage(skyImage, x - skyWidth, horizon, 36);
        }
        for (int k = x; k < GameMain.screenWidth; k += skyWidth) {
            gameCanvas.drawImage(skyImage, k, horizon, 36);
        }
        gameCanvas.setColor(groundColor);
    }

    /**
     * Tiles the far layer along its own horizon row the same way as the sky, without filling any
     * color; with no far image nothing is drawn.
     */
    public final void drawFar() {
        if (farImage == null) {
            return;
        }
        int horizon = screenY(horizonLevel) + farOffsets[MenuScreen.levelFiles[BaseCanvas.modeId]];
        int x = farScroll >> 16;
        if (x > 0) {
            gameCanvas.drawImage(farImage, x - farWidth, horizon, 36);
        }
        for (int k = x; k < GameMain.screenWidth; k += farWidth) {
            gameCanvas.drawImage(farImage, k, horizon, 36);
        }
    }

    /**
     * Draws the road from the farthest point, lastSeg, toward nearSeg. Each step fills the band of
     * screen rows between a point and the next nearer one: side colors or side meshes, then one
     * texture strip per row, then the roadside meshes. Visible objects, sorted by depth, are drawn
     * between rows as soon as they lie beyond the row being covered, and the rest after the loop,
     * so nearer things paint over farther ones.
     */
    private final void drawTrack() {
        beginPhase(12);
        beginPhase(13);
        beginPhase(14);
        int stripesDone = 0;
        int halfWidth = -1;
        int centerX = 0;
        // segs holds ring indices: [0] is the nearer point and [1] the current one; drawSideMesh
        // picks between them by the sign of each face vertex.
        int[] segs = {0, 0};
        int colorCount = roadColors.length;
        // colorIndex starts at min(lastSeg − nearSeg, colors − 1) and drops by one per band down
        // to 0. With 20 bands and 8 colors, the farthest seven bands use entries 7 to 1 and the
        // nearest thirteen use entry 0.
        int colorIndex = lastSeg - nearSeg;
        if (colorIndex >= colorCount) {
            colorIndex = colorCount - 1;
        }
        int seg = lastSeg;
        // visibleObjects is sorted nearest first, so walking from the end draws the farthest
        // object first.
        int objectIndex = visibleCount - 1;
        // A special interval still open at the far end gets a rectangle above that point, sized by
        // its width and height times the point's projection factor and centered on the road.
        if (isActive(specialSegment, lastSeg)) {
            vertexBuffer[1].x = Fixed.multiply(segmentScale[lastSeg % totalRoadPoints], specialSegment.width);
            vertexBuffer[1].z = Fixed.multiply(segmentScale[lastSeg % totalRoadPoints], specialSegment.height);
            vertexBuffer[0].x = roadFrames[lastSeg % totalRoadPoints][3].x - (vertexBuffer[1].x >> 1);
            vertexBuffer[0].z = roadFrames[lastSeg % totalRoadPoints][3].z + vertexBuffer[1].z;
            gameCanvas.setColor(specialSegment.color);
            int left = screenX(vertexBuffer[0].x);
            int top = screenY(vertexBuffer[0].z);
            int width = screenWidth(vertexBuffer[1].x);
            int height = screenWidth(vertexBuffer[1].z);
            gameCanvas.fillRect(left, top, width, height + 0);
        }
        // current is the farther point and previous the nearer one; both are reduced to ring
        // indices.
        do {
            int current = seg;
            int previous = current - 1;
            int curIndex;
            segs[1] = curIndex = current % totalRoadPoints;
            int prevIndex;
            segs[0] = prevIndex = previous % totalRoadPoints;
            Vec3 nearPoint = roadFrames[curIndex][3];
            Vec3 farPoint = roadFrames[prevIndex][3];
            // dy is the number of screen rows the band spans. It is 0 when both points project to
            // the same row, and then only side meshes are drawn.
            int roadX = screenX(nearPoint.x);
            int rowY = screenY(nearPoint.z);
            int prevY = screenY(farPoint.z);
            int dx = screenX(farPoint.x) - roadX;
            int dy = prevY - rowY;
            boolean inCurrent = isActive(currentSegment, seg);
            boolean inLead = isActive(leadSegment, seg);
            boolean inNext = isActive(nextSegment, seg);
            boolean inPrev = isActive(prevSegment, seg);
            int rightColor;
            int leftColor = rightColor = roadColors[colorIndex];
            // Bits 2, 4 and 8 of the lead interval take side colors from it. A color list is
            // indexed by colorIndex, clamped to its last entry; without a list, the interval's
            // single color is used.
            if (inLead) {
                if ((leadSegment.flags & 2) != 0) {
                    leftColor = leadSegment.leftColors != null ? colorIndex < leadSegment.leftColors.length ? leadSegment.leftColors[colorIndex] : leadSegment.leftColors[leadSegment.leftColors.length - 1] : leadSegment.leftColor;
                }
                if ((leadSegment.flags & 0xc) == 12) {
                    leftColor = leadSegment.leftColors != null ? colorIndex < leadSegment.leftColors.length ? leadSegment.leftColors[colorIndex] : leadSegment.leftColors[leadSegment.leftColors.length - 1] : leadSegment.leftColor;
                    rightColor = leadSegment.rightColors != null ? colorIndex < leadSegment.rightColors.length ? leadSegment.rightColors[colorIndex] : leadSegment.rightColors[leadSegment.rightColors.length - 1] : leadSegment.rightColor;
                }
                if ((leadSegment.flags & 4) != 0) {
                    leftColor = leadSegment.leftColors != null ? colorIndex < leadSegment.leftColors.length ? leadSegment.leftColors[colorIndex] : leadSegment.leftColors[leadSegment.leftColors.length - 1] : leadSegment.leftColor;
                }
                if ((leadSegment.flags & 8) != 0) {
                    rightColor = leadSegment.leftColors != null ? colorIndex < leadSegment.leftColors.length ? leadSegment.leftColors[colorIndex] : leadSegment.leftColors[leadSegment.leftColors.length - 1] : leadSegment.leftColor;
                }
            }
            if (dy != 0) {
                int step = dy > 0 ? 1 : -1;
                int rows = Fixed.abs(dy);
                // Outside a gap interval, the band gets sides, road strips and roadside meshes;
                // inside one, the road is replaced by fills or stripes.
                if (!inCurrent) {
                    // Side meshes of the next interval: 0x80 draws its left mesh on both sides,
                    // and 0x100 and 0x200 together draw the left and right meshes. 0x100 alone
                    // fills the right side with color and draws the left mesh; 0x200 alone fills
                    // the left side and draws the left mesh on the right.
                    if (inNext) {
                        if ((nextSegment.flags & 0x80) != 0) {
                            drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, nextSegment.leftMesh, nextSegment.leftMesh, segs, seg, nextSegment.leftSolid, leftColor, nextSegment.leftSolid, rightColor);
                        } else if ((nextSegment.flags & 0x300) == 768) {
                            drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, nextSegment.leftMesh, nextSegment.rightMesh, segs, seg, nextSegment.leftSolid, leftColor, nextSegment.rightSolid, rightColor);
                        } else {
                            if ((nextSegment.flags & 0x100) != 0) {
                                gameCanvas.setColor(rightColor);
                                gameCanvas.fillRect(roadX, rowY < prevY ? rowY : prevY, GameMain.screenWidth - roadX, rows);
                                drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, nextSegment.leftMesh, null, segs, seg, nextSegment.leftSolid, leftColor, false, 0);
                            }
                            if ((nextSegment.flags & 0x200) != 0) {
                                gameCanvas.setColor(leftColor);
                                gameCanvas.fillRect(0, rowY < prevY ? rowY : prevY, roadX, rows);
                                drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, null, nextSegment.leftMesh, segs, seg, false, 0, nextSegment.leftSolid, rightColor);
                            }
                        }
                    } else if (inPrev) {
                        // The previous side-mesh interval, moved into prevSegment by
                        // activateSegment when a new one took the next slot, is drawn the same way
                        // where it still covers this point.
                        if ((prevSegment.flags & 0x80) != 0) {
                            drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, prevSegment.leftMesh, prevSegment.leftMesh, segs, seg, prevSegment.leftSolid, leftColor, prevSegment.leftSolid, rightColor);
                        } else if ((prevSegment.flags & 0x300) == 768) {
                            drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, prevSegment.leftMesh, prevSegment.rightMesh, segs, seg, prevSegment.leftSolid, leftColor, prevSegment.rightSolid, rightColor);
                        } else {
                            if ((prevSegment.flags & 0x100) != 0) {
                                gameCanvas.setColor(rightColor);
                                gameCanvas.fillRect(roadX, rowY < prevY ? rowY : prevY, GameMain.screenWidth - roadX, rows);
                                drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, prevSegment.leftMesh, null, segs, seg, prevSegment.leftSolid, leftColor, false, 0);
                            }
                            if ((prevSegment.flags & 0x200) != 0) {
                                gameCanvas.setColor(leftColor);
                                gameCanvas.fillRect(0, rowY < prevY ? rowY : prevY, roadX, rows);
                                drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, null, prevSegment.leftMesh, segs, seg, false, 0, prevSegment.leftSolid, rightColor);
                            }
                        }
                    } else {
                        // Plain band: the left and right of the road center are filled with the
                        // side colors, and the road strips drawn next cover the middle.
                        markPhase(14);
                        gameCanvas.setColor(leftColor);
                        gameCanvas.fillRect(0, rowY < prevY ? rowY : prevY, roadX, rows);
                        gameCanvas.setColor(rightColor);
                        gameCanvas.fillRect(roadX, rowY < prevY ? rowY : prevY, GameMain.screenWidth - roadX, rows);
                        endTransition(14);
                    }
                    // Per-row depth thresholds for interleaving objects. edgeDepth is the current
                    // point's distance from the eye along the nearer point's road direction, and
                    // depth is its camera-space y; both step toward the nearer point's values row
                    // by row.
                    int edgeDepth = pointDistance(roadFrames[curIndex][0], roadFrames[prevIndex][2].x, roadFrames[prevIndex][2].y);
                    int edgeStep = Fixed.divide(edgeDepth - pointDistance(roadFrames[prevIndex][0], roadFrames[prevIndex][2].x, roadFrames[prevIndex][2].y), rows << 16);
                    int depth = roadFrames[curIndex][1].y;
                    int depthStep = Fixed.divide(depth - roadFrames[prevIndex][1].y, rows << 16);
                    // x moves in 16.16 from the current point's screen x toward the nearer
                    // point's, one row at a time; the half-width moves the same way.
                    int xStep = Fixed.divide(dx << 16, rows << 16);
                    int stripX = roadX << 16;
                    int halfRoad = roadFrames[curIndex][3].y;
                    int halfRoadStep = Fixed.divide(roadFrames[prevIndex][3].y - halfRoad, rows << 16);
                    for (int row = 0; row < rows; row++) {
                        // Chooses the strip whose width matches the row's pixel half-width:
                        // (half-width − 10) / 2, so a half-width of 50 pixels gives strip 20,
                        // which is 50 pixels wide.
                        int strip = Fixed.divide(Fixed.multiply(halfRoad, perspectiveScale) - 655360, 131072) >> 16;
                        if (strip >= 295) {
                            strip = 294;
                        }
                        int x = stripX >> 16;
                        // A half-width under 10 pixels, or a row below the screen, ends this
                        // band's rows.
                        if (strip < 0 || rowY > GameMain.screenHeight) {
                            break;
                        }
                        // The same strip is drawn twice at x, once directly with anchor 24 and
                        // once through drawRegion with transform 2 and anchor 20. Its width equals
                        // the half-width, so each draw covers one side of the center.
                        gameCanvas.drawImage(roadStrips[strip], x, rowY, 24);
                        gameCanvas.drawRegion(roadStrips[strip], 0, 0, roadStrips[strip].getWidth(), roadStrips[strip].getHeight(), 2, x, rowY, 20);
                        stripX += xStep;
                        rowY += step;
                        halfRoad += halfRoadStep;
                        edgeDepth -= edgeStep;
                        depth -= depthStep;
                        // draw the objects lying beyond this row before the row is covered
                        for (; objectIndex >= 0 && pointDistance(((SpriteInfo) visibleObjects[objectIndex]).position, roadFrames[prevIndex][2].x, roadFrames[prevIndex][2].y) - ((SpriteInfo) visibleObjects[objectIndex]).radius >= edgeDepth
                                && ((SpriteInfo) visibleObjects[objectIndex]).viewPos.y - ((SpriteInfo) visibleObjects[objectIndex]).radius >= depth; objectIndex--) {
                            markPhase(12);
                            projectObject((SpriteInfo) visibleObjects[objectIndex], vertexBuffer);
                            ((SpriteInfo) visibleObjects[objectIndex]).setPoints(vertexBuffer);
                            endTransition(12);
                        }
                    }
                    // Roadside meshes come after the band. Passing Integer.MIN_VALUE for both ends
                    // means only faces spanning the two points are drawn. A near interval with
                    // both 0x20 and 0x40 set replaces the right-side mesh.
                    if (isActive(nearSegment, seg)) {
                        MeshData mesh = (nearSegment.flags & 0x60) == 96 ? nearSegment.mesh : roadsideModel;
                        drawSideMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, roadsideModel, mesh, segs, seg, false, 0, false, 0);
                    } else {
                        drawSideMesh(Integer.MIN_VALUE, Integer.MIN_VALUE, roadsideModel, roadsideModel, segs, seg, false, 0, false, 0);
                    }
                } else if (currentSegment.stripeHeights != null) {
                    // Gap interval with stripes, drawn once per frame as horizontal bands. The
                    // nearest point still inside the interval gives the bottom row. From the
                    // current point, each stripe height is stepped downward in world z, projected,
                    // and filled from the previous row; anything left below the last stripe is
                    // filled with color 0.
                    if (stripesDone == 0) {
                        stripesDone = 1;
                        int endSeg;
                        // Walks toward the camera to the nearest point still inside the interval,
                        // stopping above nearSeg.
                        for (endSeg = seg - 1; isActive(currentSegment, endSeg) && endSeg > nearSeg; endSeg--) {}
                        Vec3 point = vertexBuffer[0];
                        Vec3 projected = vertexBuffer[1];
                        point.set(roadFrames[seg % totalRoadPoints][0]);
                        int bottom = screenY(roadFrames[endSeg % totalRoadPoints][3].z);
                        if (bottom > GameMain.screenHeight) {
                            bottom = GameMain.screenHeight;
                        }
                        int top = screenY(roadFrames[seg % totalRoadPoints][3].z);
                        int stripeCenter = screenX(roadFrames[seg % totalRoadPoints][3].x);
                        halfWidth = screenWidth(roadFrames[seg % totalRoadPoints][3].y);
                        int stripeY = 0;
                        int stripe = 0;
                        while (stripe < currentSegment.stripeHeights.length) {
                            point.z -= currentSegment.stripeHeights[stripe];
                            gameCanvas.setColor(currentSegment.stripeColors[stripe]);
                            transformPoint(point, projected);
                            // Projects the lowered point: its camera-space z times nearPlane /
                            // depth gives the plane height, which screenY maps to a row.
                            stripeY = screenY(Fixed.multiply(Fixed.divide(nearPlane, projected.y), projected.z));
                            // A stripe reaching the bottom row is cut there and ends the loop.
                            if (stripeY < bottom) {
                                if (currentSegment.narrow) {
                                    gameCanvas.fillRect(stripeCenter - halfWidth, top, halfWidth << 1, stripeY - top);
                                } else {
                                    gameCanvas.fillRect(0, top, GameMain.screenWidth, stripeY - top);
                                }
                                top = stripeY;
                                stripe++;
                                continue;
                            }
                            stripeY = bottom;
                            if (currentSegment.narrow) {
                                gameCanvas.fillRect(stripeCenter - halfWidth, top, halfWidth << 1, stripeY - top);
                            } else {
                                gameCanvas.fillRect(0, top, GameMain.screenWidth, stripeY - top);
                            }
                            break;
                        }
                        if (stripeY < bottom) {
                            gameCanvas.setColor(0);
                            gameCanvas.fillRect(0, stripeY, GameMain.screenWidth, bottom - stripeY);
                        }
                    }
                } else {
                    // Gap interval without stripes: each band is filled with the interval's
                    // leftColor, either full width or, when narrow, as wide as the road at the
                    // first point drawn; that point fixes halfWidth and centerX for the rest of
                    // the frame.
                    gameCanvas.setColor(currentSegment.leftColor);
                    if (currentSegment.narrow) {
                        if (halfWidth < 0) {
                            halfWidth = screenWidth(roadFrames[seg % totalRoadPoints][3].y);
                            centerX = screenX(roadFrames[seg % totalRoadPoints][3].x);
                        }
                        gameCanvas.fillRect(centerX - halfWidth, rowY < prevY ? rowY : prevY, halfWidth << 1, rows);
                    } else {
                        gameCanvas.fillRect(0, rowY < prevY ? rowY : prevY, GameMain.screenWidth, rows);
                    }
                }
            } else if (!inCurrent && (inNext || inPrev)) {
                // Zero-height band: only the side meshes of an active next or previous interval
                // are drawn.
                if (inNext) {
                    if ((nextSegment.flags & 0x80) != 0) {
                        drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, nextSegment.leftMesh, nextSegment.leftMesh, segs, seg, nextSegment.leftSolid, leftColor, nextSegment.leftSolid, rightColor);
                    } else if ((nextSegment.flags & 0x300) == 768) {
                        drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, nextSegment.leftMesh, nextSegment.rightMesh, segs, seg, nextSegment.leftSolid, leftColor, nextSegment.rightSolid, rightColor);
                    } else {
                        if ((nextSegment.flags & 0x100) != 0) {
                            drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, nextSegment.leftMesh, null, segs, seg, nextSegment.leftSolid, leftColor, false, 0);
                        }
                        if ((nextSegment.flags & 0x200) != 0) {
                            drawSideMesh(nextSegment.startSeg, nextSegment.endSeg, null, nextSegment.leftMesh, segs, seg, false, 0, nextSegment.leftSolid, rightColor);
                        }
                    }
                } else if (inPrev) {
                    if ((prevSegment.flags & 0x80) != 0) {
                        drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, prevSegment.leftMesh, prevSegment.leftMesh, segs, seg, prevSegment.leftSolid, leftColor, prevSegment.leftSolid, rightColor);
                    } else if ((prevSegment.flags & 0x300) == 768) {
                        drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, prevSegment.leftMesh, prevSegment.rightMesh, segs, seg, prevSegment.leftSolid, leftColor, prevSegment.rightSolid, rightColor);
                    } else {
                        if ((prevSegment.flags & 0x100) != 0) {
                            drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, prevSegment.leftMesh, null, segs, seg, prevSegment.leftSolid, leftColor, false, 0);
                        }
                        if ((prevSegment.flags & 0x200) != 0) {
                            drawSideMesh(prevSegment.startSeg, prevSegment.endSeg, null, prevSegment.leftMesh, segs, seg, false, 0, prevSegment.leftSolid, rightColor);
                        }
                    }
                }
            }
            if (colorIndex > 0) {
                colorIndex--;
            }
            seg--;
        } while (seg > nearSeg);
        // Objects nearer than every band are drawn last, over the road.
        for (; objectIndex >= 0; objectIndex--) {
            markPhase(12);
            projectObject((SpriteInfo) visibleObjects[objectIndex], vertexBuffer);
            ((SpriteInfo) visibleObjects[objectIndex]).setPoints(vertexBuffer);
            endTransition(12);
        }
    }

    /**
     * An interval whose end is still Integer.MAX_VALUE covers every point from startSeg on; a null
     * slot covers nothing.
     */
    public final boolean isActive(Interval interval, int seg) {
        return interval != null && interval.startSeg <= seg && seg <= interval.endSeg;
    }

    /**
     * Draws the faces of a left and a right roadside mesh between two road points. Face vertex
     * numbers are 1-based and signed: a negative number takes the vertex from the nearer point
     * segs[0], a positive one from the current point segs[1], so face {−1, 2, 3} has one corner at
     * the nearer point. Vertex x is scaled by the point's segmentScale and offset outward past the
     * road half-width, z is added upward, and the result is projected with screenX and screenY.
     */
    public void drawSideMesh(int fromSeg, int toSeg, MeshData leftMesh, MeshData rightMesh, int[] segs, int seg, boolean leftSolid, int leftColor, boolean rightSolid, int rightColor) {
        markPhase(13);
        if (leftMesh != null) {
            for (int face = leftMesh.faces.length - 1; face >= 0; face--) {
                int usesPrev = leftMesh.faces[face][0] < 0 ? 1 : 0;
                int seg0 = segs[(leftMesh.faces[face][0] < 0 ? -1 : 0) + 1];
                int seg1 = segs[(leftMesh.faces[face][1] < 0 ? -1 : 0) + 1];
                int seg2 = segs[(leftMesh.faces[face][2] < 0 ? -1 : 0) + 1];
                // Faces spanning both points are always drawn. A face lying on a single point is
                // drawn only when fromSeg equals the current point (first vertex negative) or
                // toSeg equals the current point plus one (otherwise).
                if (seg0 != seg1 || seg1 != seg2 || (usesPrev != 0 ? fromSeg == seg : toSeg == seg + 1)) {
                    int v0 = Fixed.abs(leftMesh.faces[face][0]) - 1;
                    int x0 = roadFrames[seg0][3].x - Fixed.multiply(segmentScale[seg0], leftMesh.vertices[v0 * 3]);
                    int z0 = roadFrames[seg0][3].z + Fixed.multiply(segmentScale[seg0], leftMesh.vertices[v0 * 3 + 2]);
                    int width0 = roadFrames[seg0][3].y;
                    int v1 = Fixed.abs(leftMesh.faces[face][1]) - 1;
                    int x1 = roadFrames[seg1][3].x - Fixed.multiply(segmentScale[seg1], leftMesh.vertices[v1 * 3]);
                    int z1 = roadFrames[seg1][3].z + Fixed.multiply(segmentScale[seg1], leftMesh.vertices[v1 * 3 + 2]);
                    int width1 = roadFrames[seg1][3].y;
                    int v2 = Fixed.abs(leftMesh.faces[face][2]) - 1;
                    int x2 = roadFrames[seg2][3].x - Fixed.multiply(segmentScale[seg2], leftMesh.vertices[v2 * 3]);
                    int z2 = roadFrames[seg2][3].z + Fixed.multiply(segmentScale[seg2], leftMesh.vertices[v2 * 3 + 2]);
                    int width2 = roadFrames[seg2][3].y;
                    // Solid sides use the given color; otherwise the mesh's color rows cycle with
                    // the point number.
                    int color = leftSolid ? leftColor : leftMesh.colors[seg % leftMesh.colors.length][face];
                    gameCanvas.setColor(color);
                    gameCanvas.fillTriangle(screenX(x0 - width0), screenY(z0), screenX(x1 - width1), screenY(z1), screenX(x2 - width2), screenY(z2));
                }
            }
        }
        if (rightMesh != null) {
            // Right faces run in the opposite order to left ones and add the mesh x instead of
            // subtracting it, mirroring the left side.
            for (int face = 0; face < rightMesh.faces.length; face++) {
                int usesPrev = rightMesh.faces[face][0] < 0 ? 1 : 0;
                int seg0 = segs[(rightMesh.faces[face][0] < 0 ? -1 : 0) + 1];
                int seg1 = segs[(rightMesh.faces[face][1] < 0 ? -1 : 0) + 1];
                int seg2 = segs[(rightMesh.faces[face][2] < 0 ? -1 : 0) + 1];
                if (seg0 != seg1 || seg1 != seg2 || (usesPrev != 0 ? fromSeg == seg : toSeg == seg + 1)) {
                    int v0 = Fixed.abs(rightMesh.faces[face][0]) - 1;
                    int x0 = roadFrames[seg0][3].x + Fixed.multiply(segmentScale[seg0], rightMesh.vertices[v0 * 3]);
                    int z0 = roadFrames[seg0][3].z + Fixed.multiply(segmentScale[seg0], rightMesh.vertices[v0 * 3 + 2]);
                    int width0 = roadFrames[seg0][3].y;
                    int v1 = Fixed.abs(rightMesh.faces[face][1]) - 1;
                    int x1 = roadFrames[seg1][3].x + Fixed.multiply(segmentScale[seg1], rightMesh.vertices[v1 * 3]);
                    int z1 = roadFrames[seg1][3].z + Fixed.multiply(segmentScale[seg1], rightMesh.vertices[v1 * 3 + 2]);
                    int width1 = roadFrames[seg1][3].y;
                    int v2 = Fixed.abs(rightMesh.faces[face][2]) - 1;
                    int x2 = roadFrames[seg2][3].x + Fixed.multiply(segmentScale[seg2], rightMesh.vertices[v2 * 3]);
                    int z2 = roadFrames[seg2][3].z + Fixed.multiply(segmentScale[seg2], rightMesh.vertices[v2 * 3 + 2]);
                    int width2 = roadFrames[seg2][3].y;
                    int color = rightSolid ? rightColor : rightMesh.colors[seg % rightMesh.colors.length][face];
                    gameCanvas.setColor(color);
                    gameCanvas.fillTriangle(screenX(x0 + width0), screenY(z0), screenX(x1 + width1), screenY(z1), screenX(x2 + width2), screenY(z2));
                }
            }
        }
        endTransition(13);
    }

    /**
     * One game tick: countdown and time, item key, player motion, lap counting, AI motion,
     * collisions, ranking, then camera, road window, object lists and interval activation.
     * BaseCanvas.keyMask is cleared at the end, so a key press acts on one tick only.
     */
    public void render() {
        if (hudLines != null) {
            return;
        }
        frameCounter++;
        setMode(0);
        if (!raceFinished) {
            // The test uses the value before the increment. From −1 the clock becomes 0 and the
            // cars are released through Script.finishTurn; from 0 it becomes 1 and the time
            // display starts. With the default −40, the intro appears at −36.
            if (raceTicks++ <= 0) {
                if (introAnim != null && raceTicks == introTick) {
                    introAnim.visible = true;
                    introAnim.setSequence(0);
                    introAnim.update();
                }
                if (raceTicks == 0) {
                    currentCar = playerCar;
                    playerCar.started = true;
                    Script.finishTurn();
                    for (int i = 0; i < aiCars.length; i++) {
                        currentCar = aiCars[i];
                        currentCar.started = true;
                        Script.finishTurn();
                    }
                }
                timeDigitBits = 0;
            } else {
                timeDigitBits = packTimeDigits(raceTicks);
            }
        }
        // The intro animation hides itself when it stops playing.
        if (introAnim != null && introAnim.visible) {
            introAnim.update();
            introAnim.visible = introAnim.isPlaying();
        }
        handleItemKey();
        // After a second failed item use, the item is dropped once its blink has run out.
        if (pendingAction && buttonTimers[0] <= 0) {
            clearItem();
        }
        setMode(2);
        if (!raceFinished) {
            // When hasFlag(15) holds, moveCar auto-steers the player. The in-air flag 0x100, set
            // by jumps and gap falls and cleared on landing in placeCar, blocks input. Otherwise
            // input drives the car. Before the start, only the boost key state is latched.
            if (raceTicks >= 0) {
                if (playerCar.hasFlag(15)) {
                    moveCar(playerCar);
                } else if (!playerCar.hasFlag(256)) {
                    handlePlayerInput(playerCar);
                }
            } else {
                playerCar.boostHeld = (BaseCanvas.heldMask & 8) != 0;
            }
        } else {
            // After the finish the player coasts: target speed 0, speed cut to 90 percent per
            // tick, auto-steered along the road.
            playerCar.targetSpeed = 0;
            playerCar.speed = Fixed.ratio(playerCar.speed, 90);
            moveCar(playerCar);
        }
        playerCar.update();
        updateRoadPosition(playerCar);
        placeCar(playerCar);
        endTransition(2);
        // Lap counting: being at or before finishSegment sets lapPending, and reaching it from
        // behind counts one pass. With lapTotal 3, the first pass only arms counting, the third
        // counted pass ends the race, and lapsDone then goes back to 2.
        if (playerCar.segAhead <= finishSegment) {
            lapPending = true;
        }
        if (playerCar.segBehind >= finishSegment) {
            if (lapPending) {
                if (lapArmed) {
                    lapsDone++;
                    armTimer(4);
                    if (lapsDone > lapTotal - 1) {
                        raceFinished = true;
                        resetHelp();
                        if (!quickRace) {
                            handleFinish();
                        }
                        lapsDone--;
                        // Every car slows by Player2.finishSlowdown once the race ends.
                        playerCar.accel = Fixed.multiply(playerCar.accel, Player2.finishSlowdown);
                        for (int i = 0; i < aiCars.length; i++) {
                            aiCars[i].accel = Fixed.multiply(aiCars[i].accel, Player2.finishSlowdown);
                        }
                    }
                }
                lastBonusPos.set(0, 0, 0);
                lapPending = false;
                lapArmed = true;
                if (cleanRace && lapsDone > 0 && playerCar.place > 0) {
                    cleanRace = false;
                }
            }
            // buildRoad sets the next finish point when the road wraps again.
            finishSegment = -1;
        }
        // The player is always running car 0; AI cars are sorted into the running, state 9 and
        // state 10 buckets.
        runningCars[0] = playerCar;
        runningCount = 1;
        droppedCount = 0;
        passedCount = 0;
        markPhase(2);
        for (int i = 0; i < aiCars.length; i++) {
            Player2 car = aiCars[i];
            // Cars in states up to 8 are updated and placed on the road; state 9 cars are past the
            // far end and state 10 cars behind windowStart, and both are only ranked.
            if (car.state <= 8) {
                if (raceFinished) {
                    car.targetSpeed = 0;
                }
                // AI steering starts only after the clock passes 0.
                if (raceTicks > 0) {
                    updateCar(car);
                }
                car.update();
                updateRoadPosition(car);
                currentCar = car;
                // A car reaching the newest point is moved to state 9, and one at or behind
                // windowStart to state 10, through setStat on currentCar.
                if (aiCars[i].segAhead >= lastSeg) {
                    setStat(1, 9);
                } else if (aiCars[i].segAhead <= windowStart) {
                    setStat(1, 10);
                }
                placeCar(car);
                runningCars[runningCount++] = car;
            } else if (car.state == 10) {
                droppedCars[droppedCount++] = car;
            } else if (car.state == 9) {
                passedCars[passedCount++] = car;
            }
        }
        endTransition(2);
        setMode(1);
        // Each collidable car is tested against every active object, then against every later car,
        // so each pair is checked once.
        for (int i = 0; i < collidableCount; i++) {
            for (int k = 0; k < activeCount; k++) {
                handleCarEvent((Player2) collidableCars[i], (SpriteInfo) activeObjects[k]);
            }
            for (int k = i + 1; k < collidableCount; k++) {
                if (touches((SpriteInfo) collidableCars[i], (SpriteInfo) collidableCars[k])) {
                    collideCars((Player2) collidableCars[i], (Player2) collidableCars[k]);
                }
            }
        }
        endTransition(1);
        if (!raceFinished) {
            // Places count from 0 at the front. With one state 9 car, three running cars and one
            // state 10 car, the state 10 car gets 4, the running cars get 3, 2 and 1 from least to
            // most advanced, and the state 9 car gets 0.
            sortCarsByDistance(0, runningCount - 1);
            int place = runningCount + passedCount + droppedCount - 1;
            for (int i = 0; i < droppedCount; i++) {
                droppedCars[i].place = place--;
            }
            for (int i = 0; i < runningCount; i++) {
                runningCars[i].place = place--;
            }
            for (int i = 0; i < passedCount; i++) {
                passedCars[i].place = place--;
            }
        }
        // The camera is updated before the road, so updateRoad projects points with this tick's
        // camera.
        updateCamera(playerCar.position, playerCar.direction);
        setMode(3);
        updateRoad(playerCar);
        endTransition(3);
        setMode(4);
        updateStartWindow();
        endTransition(4);
        transformPoint(playerCar.position, playerCar.viewPos);
        updateCarCamera(playerCar);
        setMode(5);
        updateObjects();
        endTransition(5);
        updateDynamic();
        setMode(6);
        updateCars();
        endTransition(6);
        sortObjectsByDistance(0, visibleCount - 1);
        setMode(7);
        // Interval lifecycle: an inactive interval is activated at lastSeg when lookaheadEnd
        // enters it. An active, still open one is closed at lastSeg when lookaheadEnd leaves it,
        // and a timed interval applies its sky and far images at that moment. Once its end falls
        // behind nearSeg, it is retired and removed from every slot.
        for (int i = 0; i < intervals.length; i++) {
            Interval interval = intervals[i];
            boolean inside = inRange(interval, lookaheadEnd);
            if (!interval.active) {
                if (inside) {
                    activateSegment(interval, lastSeg);
                }
            } else {
                if (!inside && interval.endSeg == Integer.MAX_VALUE) {
                    interval.endSeg = lastSeg;
                    if ((interval.flags & 0x800) != 0) {
                        if (interval.defaultSky) {
                            skyImage = defaultSkyImage;
                            skyColor = defaultSkyColor;
                        } else {
                            skyImage = interval.skyImage;
                            skyColor = interval.skyColor;
                        }
                        if (interval.defaultFar) {
                            farImage = defaultFarImage;
                        } else {
                            farImage = interval.farImage;
                        }
                        skyHeight = skyImage != null ? skyImage.getHeight() : 0;
                        skyWidth = skyImage != null ? skyImage.getWidth() : 0;
                        farHeight = farImage != null ? farImage.getHeight() : 0;
                        farWidth = farImage != null ? farImage.getWidth() : 0;
                    }
                }
                if (interval.endSeg < nearSeg) {
                    interval.active = false;
                    if (interval == leadSegment) {
                        leadSegment = null;
                    }
                    if (interval == nearSegment) {
                        nearSegment = null;
                    }
                    if (interval == currentSegment) {
                        currentSegment = null;
                    }
                    if (interval == nextSegment) {
                        nextSegment = null;
                    }
                    if (interval == prevSegment) {
                        prevSegment = null;
                    }
                    if (interval == specialSegment) {
                        specialSegment = null;
                    }
                    if (interval == timedSegment) {
                        timedSegment = null;
                    }
                    if (interval == effectSegment) {
                        effectSegment = null;
                    }
                }
            }
        }
        endTransition(7);
        endTransition(0);
        BaseCanvas.keyMask = 0;
    }

    /**
     * Maps the key to a mask and handles the states that swallow keys: the message screen; the
     * results screen, where key code 14 or mask 1 sets busyCount to 1; and key code 14 while
     * racing, which sets BaseCanvas.started. Other keys set keyMask for one tick and are added to
     * heldMask.
     */
    public void keyPressed(int keyCode) {
        if (BaseCanvas.paused) {
            return;
        }
        int mask = keyToMask(keyCode);
        if (hudLines != null) {
            if (mask == 1) {
                hudLines = null;
            }
            BaseCanvas.heldMask = 0;
            BaseCanvas.keyMask = 0;
            BaseCanvas.lastKey = 0;
            GameMain.pendingCommand = 0;
            return;
        }
        if (raceFinished && (keyCode == 14 || mask == 1)) {
            setBusyCount(1);
            BaseCanvas.heldMask = 0;
            BaseCanvas.keyMask = 0;
            BaseCanvas.lastKey = 0;
            GameMain.pendingCommand = 0;
            return;
        }
        if (!raceFinished && keyCode == 14) {
            BaseCanvas.started = true;
            BaseCanvas.heldMask = 0;
            BaseCanvas.keyMask = 0;
            BaseCanvas.lastKey = 0;
            GameMain.pendingCommand = 0;
            return;
        }
        BaseCanvas.lastKey = keyCode;
        BaseCanvas.keyMask = mask;
        BaseCanvas.heldMask |= BaseCanvas.keyMask;
    }

    /** Checks a track position against an interval that may wrap around the lap end. */
    private final boolean inRange(Interval interval, int pos) {
        // Example: start 5.0 and end 1.0 wrap the lap end, so 6.0 and 0.5 are inside and 3.0 is
        // not. Otherwise both ends are inclusive.
        return interval.end < interval.start && (pos >= interval.start || pos <= interval.end) || interval.start <= pos && pos <= interval.end;
    }

    /**
     * Puts an interval into every slot its flags name and marks it active, starting at point seg
     * with an open end. Taking the next slot shifts the old next interval into prev, so both can
     * be drawn while the old one scrolls out.
     */
    private void activateSegment(Interval interval, int seg) {
        if ((interval.flags & 0xe) != 0 && leadSegment != interval) {
            leadSegment = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x70) != 0 && nearSegment != interval) {
            nearSegment = interval;
            interval.active = true;
        }
        if ((interval.flags & 1) != 0 && currentSegment != interval) {
            currentSegment = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x380) != 0 && nextSegment != interval) {
            prevSegment = nextSegment;
            nextSegment = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x400) != 0 && specialSegment != interval) {
            specialSegment = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x800) != 0 && timedSegment != interval) {
            timedSegment = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x1000) != 0 && effectSegment != interval) {
            effectSegment = interval;
            interval.active = true;
        }
        if (interval.active) {
            interval.startSeg = seg;
            interval.endSeg = Integer.MAX_VALUE;
        }
    }

    /**
     * Sets BaseCanvas.busyCount; saveProgress skips saving when it is 2.
     */
    public void setBusyCount(int screen) {
        BaseCanvas.busyCount = screen;
    }

    /**
     * While racing, the softkey image is drawn at (0, screen height); on the results screen,
     * string 18 of table 0 takes its place.
     */
    private final void drawSoftkey() {
        if (!raceFinished) {
            gameCanvas.drawImage(GameMain.images[2], 0, GameMain.screenHeight, 36);
        } else {
            TextRenderer.drawString(2, GameMain.strings[0][18], 0, GameMain.screenHeight, 36);
        }
    }

    /**
     * Results screen: level title (wrapped when wider than the screen minus 10), subtitle,
     * optional result animation with the place image, then rows for best time, race time, bonus
     * and, outside quick races, the challenge result. A row's value moves to the next line when
     * label and value together are too wide.
     */
    private final void drawResults() {
        int y = 5;
        int centerX = GameMain.screenWidth >> 1;
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        String title = GameMain.strings[5][BaseCanvas.modeId];
        int titleWidth = TextRenderer.getStringWidth(2, title);
        int maxWidth = GameMain.screenWidth - 10;
        if (titleWidth > maxWidth) {
            String[] lines = ListMenu.wrapText(title, maxWidth, 2);
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawString(2, lines[i], centerX, y, 17);
                y += TextRenderer.getFontHeight(2);
            }
            // y is left on the last wrapped line, so the subtitle follows it directly.
            y -= TextRenderer.getFontHeight(2);
        } else {
            TextRenderer.drawString(2, title, centerX, y, 17);
        }
        int subtitleY = y + TextRenderer.getFontHeight(2);
        TextRenderer.drawString(2, GameMain.strings[6][BaseCanvas.modeId], centerX, subtitleY, 17);
        int row = subtitleY + GameMain.screenHeight / 4;
        if (resultAnim != null) {
            resultAnim.paint(centerX, row);
        }
        RandomUtil.drawScaled(positionImage, centerX - (positionImage.getWidth() / 6 >> 1), row - positionImage.getHeight(), 6, 1, playerCar.place, 0);
        row += 30;
        // Shows the stored best only when one exists and it is above the target time; otherwise
        // the target. With target 800 and best 900 it shows 900; with best 700 it shows 800.
        int bestTime = raceProgress[BaseCanvas.modeId][1] != 0 && MenuScreen.targetTimes[BaseCanvas.modeId] < raceProgress[BaseCanvas.modeId][1] ? raceProgress[BaseCanvas.modeId][1]
                : (int) MenuScreen.targetTimes[BaseCanvas.modeId];
        TextRenderer.drawString(2, GameMain.strings[7][2], 10, row, 20);
        if (TextRenderer.getStringWidth(2, new StringBuffer().append(GameMain.strings[7][2]).append(formatTime(bestTime)).toString()) > GameMain.screenWidth - 20) {
            row += TextRenderer.getFontHeight(2);
        }
        TextRenderer.drawString(2, formatTime(bestTime), GameMain.screenWidth - 10, row, 24);
        int timeRow = row + TextRenderer.getFontHeight(2);
        TextRenderer.drawString(2, GameMain.strings[7][3], 10, timeRow, 20);
        TextRenderer.drawString(2, formatTime(raceTicks), GameMain.screenWidth - 10, timeRow, 24);
        int bonusRow = timeRow + TextRenderer.getFontHeight(2);
        TextRenderer.drawString(2, GameMain.strings[7][4], 10, bonusRow, 20);
        if (TextRenderer.getStringWidth(2,
                new StringBuffer().append(GameMain.strings[7][4]).append(GameMain.strings[7][5]).append(" ").append(MenuScreen.cellLevels[BaseCanvas.modeId])
                .toString()) > GameMain.screenWidth - 20) {
            bonusRow += TextRenderer.getFontHeight(2);
        }
        TextRenderer.drawString(2, new StringBuffer().append("").append(bonusScore).append(" ").append(GameMain.strings[7][5]).append(" ")
                .append(MenuScreen.cellLevels[BaseCanvas.modeId]).toString(), GameMain.screenWidth - 10, bonusRow, 24);
        int challengeRow = bonusRow + TextRenderer.getFontHeight(2);
        if (!quickRace) {
            TextRenderer.drawString(2, GameMain.strings[7][6], 10, challengeRow, 20);
            // A failed challenge (string 8) always goes on its own line.
            int result = isChallengeMet() ? 7 : 8;
            int lineWidth = TextRenderer.getStringWidth(2, new StringBuffer().append(GameMain.strings[7][6]).append(GameMain.strings[7][result]).toString());
            if (result == 8 || lineWidth > GameMain.screenWidth - 20) {
                challengeRow += TextRenderer.getFontHeight(2);
            }
            TextRenderer.drawString(2, GameMain.strings[7][result], GameMain.screenWidth - 10, challengeRow, 24);
            int nextRow = challengeRow + TextRenderer.getFontHeight(2);
        }
    }

    /**
     * Help text lines start at y 130 with a left margin of 15.
     */
    private final void drawHelpLines() {
        if (helpLines == null) {
            return;
        }
        gameCanvas.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int y = 130;
        for (int i = 0; i < helpLines.length; i++) {
            TextRenderer.drawString(2, helpLines[i], 15, y, 20);
            y += TextRenderer.getFontHeight(2);
        }
    }

    /**
     * Shows a hint at most once per career, since helpShown guards it and is set here; the text is
     * wrapped to the screen width minus 30.
     */
    private final void loadHelp(int index) {
        if (helpShown[index]) {
            return;
        }
        helpIndex = index;
        helpShown[index] = true;
        helpLines = ListMenu.wrapText(GameMain.strings[16][index], GameMain.screenWidth - 30, 2);
    }

    /**
     * Hides the help only if it is the given hint, and returns whether it did.
     */
    private final boolean clearHelp(int index) {
        if (helpLines != null && helpIndex == index) {
            helpLines = null;
            helpIndex = -1;
            return true;
        }
        return false;
    }

    private final void resetHelp() {
        helpLines = null;
        helpIndex = -1;
    }

    /**
     * Records a finished race into the career tables: best time, level progress and unlocks,
     * challenge, achievements, best place, best bonus, winning cars, collected items and the next
     * mode. render and onKey call it once per finish, and never in a quick race.
     */
    private void handleFinish() {
        boolean wasFinished = finishedFlag;
        // place counts from 0, so places 0 to 2 are the top three.
        topThree = playerCar.place <= 2;
        int[] points = raceProgress[BaseCanvas.modeId];
        isFirstPlace = playerCar.place == 0;
        // An empty record compares against the level's target time; the time is stored when there
        // was no record or when it is faster.
        boolean emptyClock = points[1] == 0;
        int bestTime = emptyClock ? (int) MenuScreen.targetTimes[BaseCanvas.modeId] : points[1];
        if (emptyClock || raceTicks < bestTime) {
            points[1] = raceTicks;
            behindLeader = raceTicks < bestTime;
        }
        if (isFirstPlace && !achievedFlags[0]) {
            achievedFlags[0] = true;
            MenuScreen.addPageEntry((byte) 2, 0);
        }
        // Progress only moves up: 1 becomes 2 or 3, and 2 becomes 3 with a top-three finish.
        if (points[0] == 1 || topThree && points[0] == 2) {
            points[0] = topThree ? 3 : 2;
        }
        boolean cupWon = false;
        // A level at state 3 counts as a cup win on every later finish too. unlockCar and
        // unlockLevel skip whatever is already unlocked, so repeats add no page entries.
        if (points[0] == 3) {
            cupWon = true;
            switch (BaseCanvas.modeId) {
                case 0:
                    unlockCar(2);
                    unlockLevel(1);
                    break;
                case 1:
                    unlockLevel(2);
                    unlockCar(3);
                    break;
                case 2:
                    unlockLevel(3);
                    break;
                case 3:
                    unlockLevel(4);
                    break;
                case 4:
                    unlockCar(4);
                    unlockLevel(5);
                    break;
                case 5:
                    unlockLevel(6);
                    break;
                case 6:
                    unlockCar(5);
                    unlockLevel(7);
                    break;
                case 7:
                    finishedFlag = true;
                    break;
                default:
                    break;
            }
        }
        // The challenge flag in column 4 is only ever set, never cleared.
        challengeDone = isChallengeMet();
        if (raceProgress[BaseCanvas.modeId][4] == 0 && challengeDone) {
            raceProgress[BaseCanvas.modeId][4] = 1;
        }
        if (!achievedFlags[1] && raceProgress[BaseCanvas.modeId][4] != 0) {
            achievedFlags[1] = true;
            MenuScreen.addPageEntry((byte) 2, 1);
        }
        // Achievement 7 needs every level's challenge, 3 needs every level unlocked, and 4 needs
        // every level with a time at or under its target.
        if (!achievedFlags[7]) {
            boolean allChallenges = true;
            for (int k = 0; k < BaseCanvas.levelCount; k++) {
                if (raceProgress[k][4] == 0) {
                    allChallenges = false;
                    break;
                }
            }
            if (allChallenges) {
                achievedFlags[7] = true;
                MenuScreen.addPageEntry((byte) 2, 7);
            }
        }
        if (!achievedFlags[3]) {
            boolean allLevels = true;
            for (int k = 0; k < BaseCanvas.levelCount; k++) {
                if (raceProgress[k][0] == 0) {
                    allLevels = false;
                    break;
                }
            }
            if (allLevels) {
                achievedFlags[3] = true;
                MenuScreen.addPageEntry((byte) 2, 3);
            }
        }
        if (!achievedFlags[4]) {
            boolean clockBeaten = true;
            for (int k = 0; k < BaseCanvas.levelCount; k++) {
                if (raceProgress[k][1] == 0 || raceProgress[k][1] > MenuScreen.targetTimes[k]) {
                    clockBeaten = false;
                    break;
                }
            }
            if (clockBeaten) {
                achievedFlags[4] = true;
                MenuScreen.addPageEntry((byte) 2, 4);
            }
        }
        // Column 2 stores places counted from 1.
        if (playerCar.place < points[2] || points[2] == 0) {
            points[2] = playerCar.place + 1;
        }
        // Reaching the level's bonus target counts for this race even if column 3 already holds
        // more.
        awardedBonus = bonusScore >= MenuScreen.cellLevels[BaseCanvas.modeId];
        if (bonusScore > points[3]) {
            points[3] = bonusScore;
        }
        if (!achievedFlags[9]) {
            boolean allBonus = true;
            for (int k = 0; k < BaseCanvas.levelCount; k++) {
                if (raceProgress[k][3] < MenuScreen.cellLevels[k]) {
                    allBonus = false;
                    break;
                }
            }
            if (allBonus) {
                achievedFlags[9] = true;
                MenuScreen.addPageEntry((byte) 2, 9);
            }
        }
        if (isFirstPlace) {
            completedLevels[playerCar.slot] = true;
        }
        if (!achievedFlags[5]) {
            boolean allCars = true;
            for (int k = 0; k < Player2.carCount; k++) {
                if (!completedLevels[k]) {
                    allCars = false;
                    break;
                }
            }
            if (allCars) {
                achievedFlags[5] = true;
                MenuScreen.addPageEntry((byte) 2, 5);
            }
        }
        if (!achievedFlags[2]) {
            boolean allItems = true;
            for (int k = 0; k < unlockFlags.length; k++) {
                // Items from this race are merged into the career set before checking whether all
                // nine are present.
                unlockFlags[k] = unlockFlags[k] || pickedFlags[k];
                if (!unlockFlags[k]) {
                    allItems = false;
                }
            }
            if (allItems) {
                achievedFlags[2] = true;
                MenuScreen.addPageEntry((byte) 2, 2);
            }
        }
        // Achievement 6 needs the bonus target, a time record, first place and the challenge, all
        // in the same race.
        if (!achievedFlags[6] && awardedBonus && behindLeader && isFirstPlace && challengeDone) {
            achievedFlags[6] = true;
            MenuScreen.addPageEntry((byte) 2, 6);
        }
        // A cup win moves nextModeId to the following level, wrapping after the last one.
        if (cupWon) {
            nextModeId = (byte) ((nextModeId + 1) % BaseCanvas.levelCount);
        }
        if (!wasFinished && finishedFlag) {
            MenuScreen.pendingDialog = true;
            MenuScreen.addPageEntry((byte) 3, 0);
        }
    }

    /**
     * Sets every challenge input to a passing value: no wall hit or boost, clean laps, counters at
     * the target, bonus at the level target and all items picked. onKey calls it just before
     * handleFinish.
     */
    private void resetPlayerState() {
        hitWall = false;
        cleanRace = true;
        usedBoost = false;
        bonusScore = MenuScreen.cellLevels[BaseCanvas.modeId];
        byte target = this.challengeTarget;
        crashCount = target;
        hitCount = target;
        itemUseCount = target;
        jumpCount = target;
        speedPadCount = target;
        for (int i = 0; i < pickedFlags.length; i++) {
            pickedFlags[i] = true;
        }
    }

    /**
     * Challenge per mode: 0 no wall hit; 1 speed pads, 2 jumps and 4 items fired, each at least
     * challengeTarget; 3 first place without boost; 5 enough kind-13 hits; 6 first at every later
     * lap pass; 7 at most challengeTarget crashes. Any other mode never passes.
     */
    private boolean isChallengeMet() {
        boolean met = false;
        switch (BaseCanvas.modeId) {
            case 0:
                met = !hitWall;
                break;
            case 1:
                met = speedPadCount >= challengeTarget;
                break;
            case 2:
                met = jumpCount >= challengeTarget;
                break;
            case 3:
                met = !usedBoost && isFirstPlace;
                break;
            case 4:
                met = itemUseCount >= challengeTarget;
                break;
            case 5:
                met = hitCount >= challengeTarget;
                break;
            case 6:
                met = cleanRace;
                break;
            case 7:
                met = crashCount <= challengeTarget;
                break;
            default:
                break;
        }
        return met;
    }

    /**
     * Unlocks a car and announces it on page 0, once.
     */
    private void unlockCar(int car) {
        if (carStates[car][3] == 0) {
            carStates[car][3] = 1;
            MenuScreen.addPageEntry((byte) 0, car);
        }
    }

    /**
     * Unlocks a level and announces it on page 1, once.
     */
    private void unlockLevel(int level) {
        if (raceProgress[level][0] == 0) {
            raceProgress[level][0] = 1;
            MenuScreen.addPageEntry((byte) 1, level);
        }
    }

    /**
     * Applies the held keys to the player car: brake (mask 0x10), or boost and speed easing; then
     * steering with masks 2 and 4; and finally turns the heading by turnRate.
     */
    private void handlePlayerInput(Player2 car) {
        if (!car.hasFlag(256) && (BaseCanvas.heldMask & 0x10) != 0) {
            // Braking removes twice accel per tick, down to brakePercent of the reference speed
            // thresholdsA[levelCount − 2].
            car.speed -= car.accel << 1;
            int minSpeed = Fixed.ratio(Player2.thresholdsA[Player2.levelCount - 2], Player2.brakePercent);
            if (car.speed <= minSpeed) {
                car.speed = minSpeed;
            }
        } else {
            playerCar.boostHeld = (BaseCanvas.heldMask & 8) != 0;
            // A boost needs a charge in lives and no hasFlag match for 4096, 15 or 256; using it
            // marks the boost hint as shown and hides it.
            if (playerCar.boostHeld && playerCar.lives > 0 && (BaseCanvas.heldMask & 8) != 0 && !car.hasFlag(4096) && !car.hasFlag(15) && !car.hasFlag(256)) {
                helpShown[1] = true;
                clearHelp(1);
                playerCar.useBoost();
                usedBoost = true;
            }
            // Speed eases toward targetSpeed by accel per tick without overshooting.
            if (car.speed < car.targetSpeed) {
                car.speed += car.accel;
                if (car.speed > car.targetSpeed) {
                    car.speed = car.targetSpeed;
                }
            } else if (car.speed > car.targetSpeed) {
                car.speed -= car.accel;
                if (car.speed < car.targetSpeed) {
                    car.speed = car.targetSpeed;
                }
            }
        }
        car.coasting = false;
        // Mask 2 steers negative and mask 4 positive. steer moves one step per tick within
        // ±(speedTableLen − 1), and turnRate grows by a per-gear table entry for that step, taken
        // from rateTablesB once the key opposes the current steer. turnRate is capped at ±13000,
        // about 0.2.
        if ((BaseCanvas.heldMask & 2) != 0) {
            if (car.steer > 0) {
                car.counterSteer = true;
            }
            car.steer--;
            if (car.steer <= -Player2.speedTableLen) {
                car.steer = -(Player2.speedTableLen - 1);
            }
            if (!car.counterSteer) {
                car.turnRate -= Player2.speedTables[car.gear][Fixed.abs(car.steer)];
            } else {
                car.turnRate -= Player2.rateTablesB[car.gear][Fixed.abs(car.steer)];
            }
            if (car.turnRate < -13000) {
                car.turnRate = -13000;
            }
        } else if ((BaseCanvas.heldMask & 4) != 0) {
            if (car.steer < 0) {
                car.counterSteer = true;
            }
            car.steer++;
            if (car.steer >= Player2.speedTableLen) {
                car.steer = Player2.speedTableLen - 1;
            }
            if (!car.counterSteer) {
                car.turnRate += Player2.speedTables[car.gear][Fixed.abs(car.steer)];
            } else {
                car.turnRate += Player2.rateTablesB[car.gear][Fixed.abs(car.steer)];
            }
            if (car.turnRate > 13000) {
                car.turnRate = 13000;
            }
        } else {
            // With no steering key, steer returns one step per tick toward 0, and turnRate decays
            // by rateTablesA without crossing 0.
            car.counterSteer = false;
            car.coasting = true;
            if (car.steer != 0) {
                if (car.steer > 0) {
                    car.steer--;
                } else {
                    car.steer++;
                }
            }
            if (car.turnRate != 0) {
                if (car.turnRate > 0) {
                    car.turnRate -= Player2.rateTablesA[car.gear][Fixed.abs(car.steer)];
                    if (car.turnRate < 0) {
                        car.turnRate = 0;
                    }
                } else {
                    car.turnRate += Player2.rateTablesA[car.gear][Fixed.abs(car.steer)];
                    if (car.turnRate > 0) {
                        car.turnRate = 0;
                    }
                }
            }
        }
        // A stopped car, or a zero turn rate, leaves the heading unchanged.
        if (car.speed == 0) {
            return;
        }
        if (car.turnRate == 0) {
            return;
        }
        // Turns by adding the heading's perpendicular scaled by turnRate and renormalizing:
        // heading (1, 0) with turnRate 0.1 becomes (1, −0.1), normalized.
        if (car.turnRate < 0) {
            steerVec.set(-car.heading.y, car.heading.x, 0).scale(-car.turnRate);
        } else {
            steerVec.set(car.heading.y, -car.heading.x, 0).scale(car.turnRate);
        }
        car.heading.add(steerVec).normalizeXy();
    }

    /** Steers a car toward the road point a few segments ahead. */
    private void moveCar(Player2 car) {
        // The target is lookahead points beyond segAhead, clamped to lastSeg, the newest point
        // that exists, then shifted sideways by lateralOffset along the road's perpendicular.
        // heading.z is kept so vertical motion is unaffected. Slowing down uses twice accel and
        // speeding up uses accel.
        int seg = car.segAhead + car.lookahead;
        int heightZ = car.heading.z;
        if (car.speed < car.targetSpeed) {
            car.speed += car.accel;
            if (car.speed > car.targetSpeed) {
                car.speed = car.targetSpeed;
            }
        } else if (car.speed > car.targetSpeed) {
            car.speed -= car.accel << 1;
            if (car.speed < car.targetSpeed) {
                car.speed = car.targetSpeed;
            }
        }
        if (seg > lastSeg) {
            seg = lastSeg;
        }
        int index = seg % totalRoadPoints;
        pathPoint.set(roadFrames[index][0]);
        if (car.lateralOffset > 0) {
            sideVec.set(roadFrames[index][2].y, -roadFrames[index][2].x, 0);
            pathPoint.addScaled(sideVec, car.lateralOffset);
        } else if (car.lateralOffset < 0) {
            sideVec.set(-roadFrames[index][2].y, roadFrames[index][2].x, 0);
            pathPoint.addScaled(sideVec, -car.lateralOffset);
        }
        car.heading.set(pathPoint).subtract(car.position).normalizeXy();
        car.heading.z = heightZ;
    }

    /**
     * AI cars are driven by moveCar alone; their targets and offsets come from Script through the
     * stat setters.
     */
    private void updateCar(Player2 car) {
        moveCar(car);
    }

    /**
     * Applies one object's effect to a car by object kind. Most kinds need contact or a position
     * along the road, and flag checks keep an effect from firing again while it is active.
     */
    public void handleCarEvent(Player2 car, SpriteInfo object) {
        switch (object.kind) {
            case 3:
                // Item box: a car takes it when it holds no item, or when it is the player after a
                // second failed use; the player also gets the blink and the pickup hint.
                if (car.item != 0 && (car != playerCar || !pendingAction) || !touches(car, object)) {
                    break;
                }
                object.resume();
                if (car == playerCar) {
                    cursorMoved = false;
                    pendingAction = false;
                    armTimer(0);
                    loadHelp(0);
                }
                car.item = itemTable[Fixed.abs(RandomUtil.random(10)) % itemTable.length];
                break;
            case 4:
                // Kind 4: once the car is within roleData[4][0] of the object along the road, it
                // gets the in-air flag 0x100 and roleData[4][1] is added to its climb.
                if (!car.hasFlag(256) && passed(car, object, roleData[4][0])) {
                    car.flags |= 0x100;
                    car.heading.z += roleData[4][1];
                }
                break;
            case 5:
                // Kind 5: inside a box behind the object, roleData[5][0] long and roleData[5][1]
                // to each side, the car jumps; the player's jumps are counted.
                if (!car.hasFlag(256) && within(car, object, roleData[5][0], roleData[5][1])) {
                    car.flags |= 0x100;
                    car.heading.z += roleData[5][2];
                    if (car == playerCar) {
                        jumpCount++;
                    }
                }
                break;
            case 6:
                // Speed pad: a car without flag 0x10 gets a target speed of (100 + roleData[6][2])
                // percent of the reference speed and timer roleData[6][3]; a value of 20 gives 120
                // percent.
                if (!car.hasFlag(16) && within(car, object, roleData[6][0], roleData[6][1])) {
                    car.flags |= 0x10;
                    int percent = 100 + roleData[6][2];
                    // The pad's targetSpeed is capped at the last entry of baseA.
                    car.targetSpeed = Fixed.ratio(Player2.thresholdsA[Player2.levelCount - 2], percent);
                    if (car.targetSpeed > Player2.baseA[Player2.levelCount - 1]) {
                        car.targetSpeed = Player2.baseA[Player2.levelCount - 1];
                    }
                    car.timer = roleData[6][3];
                    if (car == playerCar) {
                        speedPadCount++;
                    }
                }
                break;
            case 7:
                // Kind 7 crashes any touching car without counting it.
                if (touches(car, object)) {
                    car.setAnimation(Player2.crashAnim);
                }
                break;
            case 9:
            case 10:
            case 11:
                // Cars of kind 1 and cars already shifted (0x2000) are skipped. The offset is a
                // percentage of roadHalfWidth, and offsetTimer says how long it lasts.
                if (car.kind != 1 && !car.hasFlag(8192) && passed(car, object, roleData[object.kind][0])) {
                    // Example: offset −50 moves the car's line to half of roadHalfWidth on the
                    // negative side. A duration of 0 or less also overwrites savedOffset, so the
                    // shift stays when the flag is later cleared.
                    int offset = roleData[object.kind][2];
                    car.savedOffset = car.lateralOffset;
                    car.lateralOffset = offset < 0 ? -Fixed.ratio(roadHalfWidth, Fixed.abs(offset)) : Fixed.ratio(roadHalfWidth, offset);
                    car.offsetTimer = roleData[object.kind][1];
                    if (car.offsetTimer <= 0) {
                        car.savedOffset = car.lateralOffset;
                    }
                    car.flags |= 0x2000;
                }
                break;
            case 12:
                // Bonus: only the player collects, and only from an object other than the last one
                // counted.
                if (car == playerCar && touches(car, object) && !lastBonusPos.equalsVec(object.position)) {
                    lastBonusPos.set(object.position);
                    object.resume();
                    bonusScore++;
                    armTimer(1);
                }
                break;
            case 14:
                // Kind 14 crashes a touching car; the player's crash is counted unless the player
                // is invulnerable (0x200).
                if (touches(car, object)) {
                    car.setAnimation(Player2.crashAnim);
                    if (car == playerCar && !playerCar.hasFlag(512)) {
                        crashCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fires the held item on a mask 1 press unless hasFlag(15) holds, hiding the item hint first.
     * The use is counted and marked even if startEvent finds no target.
     */
    private final void handleItemKey() {
        if (BaseCanvas.keyMask == 1 && !playerCar.hasFlag(15)) {
            clearHelp(0);
            if (playerCar.item != 0) {
                pickedFlags[playerCar.item - 15] = true;
                itemUseCount++;
                startEvent(playerCar);
            }
        }
    }

    /**
     * Starts the effect of car.item. Items that need a target look for the nearest car not of the
     * user's slot at or past the user's segBehind; if none is found, the use fails. The player
     * keeps a failed item to retry, while an AI car always loses it.
     */
    private void startEvent(Player2 car) {
        boolean failed = false;
        switch (car.item) {
            case 15:
            case 22:
                {
                    // A target must be at or past the user's segBehind and have another slot.
                    // Integer.MAX_VALUE accepts any distance.
                    Player2 target = findCarInRange(car.slot, car.position.x, car.position.y, car.segBehind, Integer.MAX_VALUE, true);
                    if (target != null) {
                        // Items 15 and 22 attach a mesh actor to the target as its weapon, raised
                        // by roleData[item][2]. Flag 0x4000 makes updateCarEvent move it with the
                        // target until its stopping flag clears.
                        MeshData mesh = extraModels[roleData[car.item][0]];
                        Actor weapon = target.weapon = new Actor((byte) 1);
                        weapon.stopping = true;
                        weapon.vertices = mesh.vertices;
                        weapon.scale = roleData[car.item][1];
                        weapon.position.set(target.position);
                        weapon.position.z += roleData[car.item][2];
                        weapon.segment = target.segment;
                        weapon.segBehind = target.segBehind;
                        weapon.segAhead = target.segAhead;
                        weapon.faces = mesh.faces;
                        int faceCount = weapon.faces.length;
                        weapon.faceOrder = new byte[faceCount];
                        for (byte face = 0; face < faceCount; face++) {
                            weapon.faceOrder[face] = face;
                        }
                        weapon.collisionRadius = weapon.radius = mesh.radius;
                        weapon.faceColors = mesh.colors[0];
                        target.actionKind = car.item;
                        target.flags |= 0x4000;
                        break;
                    }
                    failed = true;
                    break;
                }
            case 16:
                {
                    // Item 16 spawns an ActionUnit attached to the user as a dynamic object.
                    ActionUnit unit = new ActionUnit(car.item);
                    unit.attachTo(car);
                    dynamicObjects = RandomUtil.append(dynamicObjects, dynamicCount++, unit);
                    break;
                }
            case 17:
            case 20:
                car.missileAnim = new Sprite(roleTextures[car.item][0]);
                // 0x600 sets both 0x200 and 0x400. 0x200 blocks bumps and crash counting; 0x400's
                // effectTimer later removes missileAnim.
                car.flags |= 0x600;
                car.invulTimer = roleData[car.item][0];
                car.effectTimer = car.invulTimer;
                // Only item 17 also starts the car effect and blinks the gauge.
                if (car.item == 17) {
                    car.startEffect();
                    armTimer(3);
                }
                break;
            case 18:
                {
                    Player2 target = findCarInRange(car.slot, car.position.x, car.position.y, car.segBehind, Integer.MAX_VALUE, true);
                    if (target != null) {
                        // Item 18 arms the target's item timer with flag 0x800; updateCarEvent
                        // plays the slow animation when the timer reaches roleData[18][1].
                        target.itemTimer = roleData[car.item][0];
                        target.hitIndex = 0;
                        target.flags |= 0x800;
                        target.actionKind = car.item;
                        break;
                    }
                    failed = true;
                    break;
                }
            case 19:
                {
                    Player2 target = findCarInRange(car.slot, car.position.x, car.position.y, car.segBehind, Integer.MAX_VALUE, true);
                    if (target != null) {
                        // Item 19 sets both 0x800 and 0x400 on the target with one duration, plus
                        // an effect sprite that is removed when the 0x400 timer ends.
                        target.effectTimer = target.itemTimer = roleData[car.item][0];
                        target.flags |= 0xc00;
                        target.actionKind = car.item;
                        target.missileAnim = new Sprite(roleTextures[car.item][0]);
                        break;
                    }
                    failed = true;
                    break;
                }
            case 21:
                {
                    // Item 21 prefers a live kind-13 dynamic object as target, otherwise the
                    // nearest car ahead. The timer and flag go on the user car, and its itemTarget
                    // receives the hit animation.
                    SpriteInfo eventObject = findTargetObject();
                    if (eventObject != null) {
                        car.itemTarget = eventObject;
                    } else {
                        car.itemTarget = findCarInRange(car.slot, car.position.x, car.position.y, car.segBehind, Integer.MAX_VALUE, true);
                    }
                    if (car.itemTarget != null) {
                        car.itemTimer = roleData[car.item][0];
                        car.hitIndex = 0;
                        car.flags |= 0x800;
                        car.actionKind = car.item;
                        break;
                    }
                    failed = true;
                    break;
                }
            case 23:
                {
                    Player2 target = findCarInRange(car.slot, car.position.x, car.position.y, car.segBehind, Integer.MAX_VALUE, true);
                    if (target != null) {
                        MeshData mesh = extraModels[roleData[car.item][0]];
                        // Item 23 launches a mesh actor from the user's position with the target
                        // stored in target2; meshes with several color rows start at row 1.
                        Actor missile = new Actor((byte) 1);
                        missile.target2 = target;
                        missile.kind = 23;
                        missile.vertices = mesh.vertices;
                        missile.scale = roleData[car.item][1];
                        missile.position.set(car.position);
                        missile.position.z += roleData[car.item][2];
                        missile.segment = car.segment;
                        missile.segBehind = car.segBehind;
                        missile.segAhead = car.segAhead;
                        missile.faces = mesh.faces;
                        int faceCount = missile.faces.length;
                        missile.faceOrder = new byte[faceCount];
                        for (byte face = 0; face < faceCount; face++) {
                            missile.faceOrder[face] = face;
                        }
                        missile.collisionRadius = missile.radius = mesh.radius;
                        if (mesh.colors.length > 1) {
                            missile.colorFrames = mesh.colors;
                            missile.colorFrame = 1;
                        } else {
                            missile.faceColors = mesh.colors[0];
                        }
                        missile.halt();
                        dynamicObjects = RandomUtil.append(dynamicObjects, dynamicCount++, missile);
                        break;
                    }
                    failed = true;
                    break;
                }
            default:
                break;
        }
        if (car == playerCar) {
            if (failed) {
                if (!cursorMoved) {
                    cursorMoved = true;
                } else {
                    pendingAction = true;
                }
                armTimer(0);
            } else {
                clearItem();
            }
        } else {
            car.item = 0;
        }
    }

    /**
     * Drops the player's item and resets the retry state.
     */
    private final void clearItem() {
        cursorMoved = false;
        pendingAction = false;
        playerCar.item = 0;
    }

    /**
     * Spheres overlap when the squared center distance is below the squared sum of the collision
     * radii: radii 1.0 and 0.5 touch up to a distance of 1.5.
     */
    private final boolean touches(SpriteInfo first, SpriteInfo second) {
        distVec.set(first.position).subtract(second.position);
        int reach = first.collisionRadius + second.collisionRadius;
        return Fixed.squaredLength3(distVec.x, distVec.y, distVec.z) < Fixed.multiply(reach, reach);
    }

    /**
     * Projects both positions onto the road direction at the car's point (subtracting the negated
     * term makes it a plain dot product). Returns true once the car is less than range behind the
     * object along the road, or past it; with range 2.0, a car 1.5 behind triggers.
     */
    private final boolean passed(Player2 car, SpriteInfo object, int range) {
        Vec3 dir = roadFrames[car.segment % totalRoadPoints][2];
        int carAlong = Fixed.multiply(car.position.x, dir.x) - Fixed.multiply(car.position.y, -dir.y);
        return Fixed.multiply(object.position.x, dir.x) - Fixed.multiply(object.position.y, -dir.y) - range < carAlong;
    }

    /**
     * Splits the car's offset from the object into along and across parts, using the road
     * direction just before the object. Returns true when the car is behind the object by less
     * than length and within width to either side.
     */
    private final boolean within(Player2 car, SpriteInfo object, int length, int width) {
        int index = (object.segBehind == object.segment ? object.segBehind - 1 : object.segBehind) % totalRoadPoints;
        Vec3 dir = roadFrames[index][2];
        relVec.set(car.position).subtract(object.position);
        int along = Fixed.multiply(relVec.x, dir.x) - Fixed.multiply(relVec.y, -dir.y);
        int across = Fixed.multiply(relVec.x, -dir.y) + Fixed.multiply(relVec.y, dir.x);
        if (along > -length && along < 0 && Fixed.abs(across) < width) {
            return true;
        }
        return false;
    }

    /**
     * Bumps each car unless it is invulnerable (0x200) or already bumped (0x2); a bumped car gets
     * lockTicks and pendingHits of Player2.scale.
     */
    public final void collideCars(Player2 first, Player2 second) {
        if (!first.hasFlag(512) && !first.hasFlag(2)) {
            first.lockTicks = first.pendingHits = Player2.scale;
            first.flags |= 2;
        }
        if (!second.hasFlag(512) && !second.hasFlag(2)) {
            second.lockTicks = second.pendingHits = Player2.scale;
            second.flags |= 2;
        }
    }

    /** Keeps a car on the road surface and handles falling off and respawning. */
    public final void placeCar(Player2 car) {
        // along and across are the car's offset from its segBehind point, measured along and
        // perpendicular to the road direction; along is also stored as lateralPos, which breaks
        // ties when ranking.
        int index = car.segBehind % totalRoadPoints;
        Vec3 dir = roadFrames[index][2];
        offsetVec.set(car.position).subtract(roadFrames[index][0]);
        int along = Fixed.multiply(offsetVec.x, dir.x) - Fixed.multiply(offsetVec.y, -dir.y);
        int across = Fixed.multiply(offsetVec.x, -dir.y) + Fixed.multiply(offsetVec.y, dir.x);
        car.lateralPos = along;
        // Beyond cullRadius the car is put back at lateralLimit, and along is stretched by along ×
        // (1 − limit / |across|): with across 1.2 and limit 0.9, along grows by a quarter.
        // Depending on wallCrash and flag 1, the car either crashes or has its direction realigned
        // with the road.
        if (Fixed.abs(across) > cullRadius) {
            int limit = lateralLimit;
            along += along - Fixed.multiply(Fixed.divide(limit, Fixed.abs(across)), along);
            int clamped = across < 0 ? -limit : limit;
            offsetVec.x = Fixed.multiply(along, dir.x) - Fixed.multiply(clamped, dir.y);
            offsetVec.y = Fixed.multiply(along, dir.y) + Fixed.multiply(clamped, dir.x);
            if (car.wallCrash && (car.flags & 1) == 0) {
                car.setAnimation(Player2.crashAnim);
                if (!hitWall && car == playerCar) {
                    hitWall = true;
                }
            } else {
                int heightZ = car.direction.z;
                car.direction.set(roadFrames[car.segment % totalRoadPoints][2]);
                car.direction.z = heightZ;
                car.direction.normalize();
                car.heading.set(car.direction);
            }
        }
        // Ground height at the car is the point's z plus the road slope times along.
        int groundZ = Fixed.multiply(dir.z, along) + roadFrames[index][0].z;
        offsetVec.add(roadFrames[index][0]);
        car.position.set(offsetVec);
        // At or below ground plus kPerfMargin there are three cases: a pending respawn, a fall
        // into an open gap, or a landing.
        if (car.position.z <= groundZ + kPerfMargin) {
            if (car.respawnSeg > 0) {
                // A pending respawn fires once the car reaches respawnSeg or falls 4.0 below the
                // ground, and the car respawns one point past respawnSeg. When the player
                // respawns, racing AI cars not ahead of it (distanceToPlayer at least 0) move
                // along too, keeping their point gap to the player, clamped to lastSeg.
                if (car.segment >= car.respawnSeg || car.position.z < groundZ - 262144) {
                    car.respawnSeg++;
                    if (car == playerCar) {
                        for (int i = 0; i < aiCars.length; i++) {
                            Player2 other = aiCars[i];
                            if (other.state <= 8 && other.state >= 2 && other.distanceToPlayer >= 0) {
                                int seg = playerCar.respawnSeg + (other.segment - playerCar.segment);
                                if (seg > lastSeg) {
                                    seg = lastSeg;
                                }
                                resetCarAt(other, seg, other.flags & ~0x100, other.speed);
                            }
                        }
                    }
                    car.setAnimation(Player2.crashAnim);
                    resetCarAt(car, car.respawnSeg, car.flags & ~0x100, 0);
                    if (car == playerCar) {
                        focusCamera(playerCar);
                        updateCamera(playerCar.position, playerCar.direction);
                    }
                }
            } else if (isActive(currentSegment, car.segment) && currentSegment.endSeg < Integer.MAX_VALUE) {
                // Inside a gap interval whose end is known, the car starts falling and will
                // respawn at the interval's end; a fall by the player is recorded in fellInGap.
                if (car == playerCar) {
                    fellInGap = true;
                }
                car.respawnSeg = currentSegment.endSeg;
                if (!car.hasFlag(256)) {
                    car.flags |= 0x100;
                    car.heading.z = -kPerfMargin;
                }
            } else {
                // Landing snaps the car onto the ground, levels its direction and clears the
                // in-air flag.
                car.position.z = groundZ;
                car.direction.z = 0;
                car.flags &= ~0x100;
            }
        }
    }

    /**
     * Puts a car on a road point facing along the road, clears any pending respawn and applies the
     * given flags and speed; segBehind is the point and segAhead the next one.
     */
    private static void resetCarAt(Player2 car, int seg, int flags, int speed) {
        int index = seg % totalRoadPoints;
        car.position.set(instance.roadFrames[index][0]);
        car.direction.set(instance.roadFrames[index][2]);
        car.heading.set(instance.roadFrames[index][2]);
        car.respawnSeg = -1;
        car.flags = flags;
        car.segment = seg;
        car.segBehind = seg;
        car.segAhead = seg + 1;
        car.speed = speed;
    }

    /**
     * Sets the camera target and heading from the player. While flag 0x10 is set, the target moves
     * back along the heading by camLagX, and afterwards the lag eases out. camHeading is negated
     * only to build that offset and is then restored.
     */
    private final void updateCamera(Vec3 position, Vec3 direction) {
        camTarget.set(position);
        camHeading.set(direction);
        if (playerCar.hasFlag(16)) {
            if (camLagX < 131072) {
                camLagX += 6553;
            }
            if (camLagY < 21845) {
                camLagY += 3276;
            }
            camHeading.negate();
            camTarget.addScaled(camHeading, camLagX);
            camHeading.set(direction);
        } else {
            if (camLagX > 0) {
                camLagX -= 6553;
                if (camLagX < 0) {
                    camLagX = 0;
                } else {
                    camHeading.negate();
                    camTarget.addScaled(camHeading, camLagX);
                    camHeading.set(direction);
                }
            }
            if (camLagY > 0) {
                camLagY -= 3276;
                if (camLagY < 0) {
                    camLagY = 0;
                }
            }
        }
        updateCameraMotion();
    }

    /**
     * Eases camOffset toward the resting offset by at most the view range per update, then derives
     * the eye, view direction and rotation basis. The sky and far layers scroll by a step chosen
     * from how far the offset moved, in a direction set by the sign of the cross product of the
     * old offset and the resting offset.
     */
    private final void updateCameraMotion() {
        camVec.set(camHeading);
        camVec.negate();
        // The resting offset is cameraDistance back along the heading and cameraHeight − camLagY
        // up.
        camVec.scale(cameraDistance);
        camVec.add(0, 0, cameraHeight - camLagY);
        boolean turningLeft = camOffset.cross2D(camVec) < 0;
        camVec.subtract(camOffset);
        int distance = Fixed.length3(camVec.x, camVec.y, camVec.z);
        int range = effectSegment != null ? effectSegment.viewRange : viewRange;
        int skyStep = skyScrollSpeeds.length - 1;
        int farStep = farScrollSpeeds.length - 1;
        if (distance >= range) {
            camVec.divide(distance).scale(range);
        } else {
            // The step index grows with the movement: with four speeds, range 22000 and a move of
            // 11000, it is 3 × 0.5 = 1.5, truncated to 1. A full-range move uses the last speed.
            skyStep = Fixed.multiply(Fixed.divide(Fixed.toFixed(skyStep), range), distance) >> 16;
            farStep = Fixed.multiply(Fixed.divide(Fixed.toFixed(farStep), range), distance) >> 16;
        }
        camOffset.add(camVec);
        camVec.set(camOffset);
        camPos.set(camTarget);
        camPos.add(camVec);
        camPos.z += horizonOffset - (camLagY >> 2);
        camVec.negate();
        camVec.normalize();
        camDirection.set(camVec);
        camLength = Fixed.length2(camDirection.x, camDirection.y);
        // camLength is the horizontal length of the unit view direction, so dividing by it gives
        // the yaw sine and cosine.
        camSinA = Fixed.divide(camDirection.x, camLength);
        camCosA = Fixed.divide(camDirection.y, camLength);
        camPitch = -camDirection.z;
        horizonLevel = Fixed.multiply(roadWidth, camPitch);
        if (distance != 0 && skyImage != null) {
            // Scroll wraps into [0, width) in 16.16, and a layer scrolls only when the camera
            // offset moved.
            skyScroll = (turningLeft ? skyScroll - skyScrollSpeeds[skyStep] : skyScroll + skyScrollSpeeds[skyStep]) % Fixed.toFixed(skyWidth);
            if (skyScroll < 0) {
                skyScroll += Fixed.toFixed(skyWidth);
            }
        }
        if (distance != 0 && farImage != null) {
            farScroll = (turningLeft ? farScroll - farScrollSpeeds[farStep] : farScroll + farScrollSpeeds[farStep]) % Fixed.toFixed(farWidth);
            if (farScroll < 0) {
                farScroll += Fixed.toFixed(farWidth);
            }
        }
    }

    /**
     * Snaps the camera offset to its resting place behind the car, skipping the easing; used at
     * the start and after a player respawn.
     */
    public final void focusCamera(Player2 car) {
        camOffset.set(car.direction);
        camOffset.negate();
        camOffset.scale(cameraDistance);
        camOffset.add(0, 0, cameraHeight);
    }

    /**
     * viewSpeed is the heading's horizontal component along the view direction, normalized by
     * camLength; facingAway is the sign of their 2D cross product.
     */
    public final void updateCarCamera(Player2 car) {
        velVec.set(car.heading);
        car.viewSpeed = Fixed.multiply(camDirection.x, velVec.x) + Fixed.multiply(camDirection.y, velVec.y);
        car.viewSpeed = Fixed.divide(car.viewSpeed, camLength);
        car.facingAway = camDirection.cross2D(velVec) >= 0;
    }

    /**
     * Walks startPoints from activeStart to activeEnd as a ring and transforms each present
     * object. Objects not in front are deactivated; live ones are listed as visible when inside
     * the view cone and as active when their kind is nonzero.
     */
    public final void updateObjects() {
        activeCount = 0;
        visibleCount = 0;
        if (activeStart >= 0) {
            int index = activeStart - 1;
            do {
                index++;
                if (index >= startPoints.length) {
                    index = 0;
                }
                AiTurn point = startPoints[index];
                SpriteInfo object = objectLists[point.group][point.index];
                if (object != null) {
                    transformPoint(object.position, object.viewPos);
                    // isInFront is true for objects deeper than minDepth (1.5 × nearPlane,
                    // plus radius for 3D meshes). All other objects are deactivated.
                    if (isInFront(object)) {
                        if (!object.active) {
                            // Setting segment to lastSeg − 3 makes updateRoadPosition, which
                            // starts 3 points further on, search back from lastSeg.
                            object.segment = lastSeg - 3;
                            // An object that activates moves into dynamicObjects, and its static
                            // slot is emptied. groupIndex and slotIndex let updateDynamic put it
                            // back when it dies.
                            if (object.halt()) {
                                dynamicObjects = RandomUtil.append(dynamicObjects, dynamicCount++, object);
                                object.groupIndex = point.group;
                                object.slotIndex = point.index;
                                objectLists[point.group][point.index] = null;
                                continue;
                            }
                            updateRoadPosition(object);
                        }
                        if (object.alive) {
                            object.update();
                        }
                        if (object.alive) {
                            // The depth passed to setDepth is view y minus nearPlane, clamped at
                            // 0.
                            int depth = object.viewPos.y - nearPlane;
                            if (depth < 0) {
                                depth = 0;
                            }
                            object.setDepth(depth);
                            if (isVisibleNear(object)) {
                                visibleObjects = RandomUtil.append(visibleObjects, visibleCount++, object);
                            }
                            if (object.kind != 0) {
                                activeObjects = RandomUtil.append(activeObjects, activeCount++, object);
                            }
                        }
                    } else {
                        object.deactivate();
                    }
                }
            } while (index != activeEnd);
        }
    }

    /**
     * Rebuilds dynamicObjects into a fresh array of live objects. Live objects update, are
     * transformed and get a road position; dead ones are deactivated and returned to their static
     * slot if they came from one.
     */
    public final void updateDynamic() {
        Object[] kept = new Object[dynamicObjects.length];
        int unused = 0;
        int keptCount = 0;
        for (int i = 0; i < dynamicCount; i++) {
            SpriteInfo object = (SpriteInfo) dynamicObjects[i];
            if (object.alive) {
                object.update();
                transformPoint(object.position, object.viewPos);
            }
            if (object.alive) {
                int depth = object.viewPos.y - nearPlane;
                if (depth < 0) {
                    depth = 0;
                }
                object.setDepth(depth);
                updateRoadPosition(object);
                kept = RandomUtil.append(kept, keptCount++, object);
                if (isInFront(object) && isVisibleNear(object)) {
                    visibleObjects = RandomUtil.append(visibleObjects, visibleCount++, object);
                }
                if (object.kind != 0) {
                    activeObjects = RandomUtil.append(activeObjects, activeCount++, object);
                }
            } else {
                object.deactivate();
                if (object.groupIndex >= 0) {
                    objectLists[object.groupIndex][object.slotIndex] = object;
                    object.slotIndex = -1;
                    object.groupIndex = -1;
                }
            }
        }
        dynamicObjects = kept;
        dynamicCount = keptCount;
    }

    public void addPendingEvent(ActionUnit unit) {
        pendingEvents = RandomUtil.append(pendingEvents, pendingCount++, unit);
    }

    public void onAnimationEnd(Sprite anim, int sequence, int data) {
        int i = 0;
        while (i < pendingCount) {
            ActionUnit unit = (ActionUnit) pendingEvents[i];
            if (unit.timeline != anim) {
                i++;
                continue;
            }
            unit.resume();
            // Removal swaps in the last entry, so order is not kept, and only the first match is
            // removed. sequence and data are ignored.
            pendingEvents[i] = pendingEvents[pendingCount - 1];
            pendingEvents[pendingCount - 1] = null;
            pendingCount--;
            break;
        }
    }

    /**
     * Updates every car's motion and timers, then lists visible AI cars for drawing and collision.
     * The player is appended last, so it is always both visible and collidable. Script.tick runs
     * once per AI car while the race is on.
     */
    public void updateCars() {
        collidableCount = 0;
        playerCar.updateMotion();
        playerCar.updatePlayer();
        int boosts = playerCar.lives;
        playerCar.updateBoost();
        // Gaining a boost charge blinks the gauge; reaching three charges shows the boost hint,
        // once.
        if (playerCar.lives > boosts) {
            armTimer(3);
        }
        if (playerCar.lives == 3) {
            loadHelp(1);
        }
        updateCarEvent(playerCar);
        for (int i = 0; i < aiCars.length; i++) {
            Player2 car = aiCars[i];
            // A lateral shift from kinds 9 to 11 ends when its timer goes below 0, restoring
            // savedOffset.
            if (car.hasFlag(8192) && --car.offsetTimer < 0) {
                car.lateralOffset = car.savedOffset;
                car.flags &= ~0x2000;
            }
            car.updateMotion();
            car.updateAi();
            car.updateBoost();
            updateCarEvent(car);
            if (car.state <= 8) {
                int distance = car.position.distanceTo(camTarget);
                // A negative distance is treated as Integer.MAX_VALUE; the stored value is negated
                // for cars that compareAhead puts ahead of the player.
                int clamped = distance < 0 ? Integer.MAX_VALUE : distance;
                if (car.compareAhead(playerCar) < 0) {
                    car.distanceToPlayer = -clamped;
                    int unusedFlag = 0;
                } else {
                    car.distanceToPlayer = clamped;
                }
                transformPoint(car.position, car.viewPos);
                if (isInFront(car) && isVisibleNear(car)) {
                    updateCarCamera(car);
                    car.setVisible(true);
                    // Cars use view y minus cameraDistance as depth, unlike objects, which
                    // subtract nearPlane.
                    int depth = car.viewPos.y - cameraDistance;
                    if (depth < 0) {
                        depth = 0;
                    }
                    car.setDepth(depth);
                    visibleObjects = RandomUtil.append(visibleObjects, visibleCount++, car);
                    collidableCars = RandomUtil.append(collidableCars, collidableCount++, car);
                } else {
                    car.setVisible(false);
                }
                // 0x80 marks a car at or behind windowStart and 0x40 one at or past lastSeg; cars
                // in state 9 or 10 get the matching flag and an extreme distance.
                if (car.segBehind <= windowStart) {
                    car.flags |= 0x80;
                } else {
                    car.flags &= ~0x80;
                }
                if (car.segAhead >= lastSeg) {
                    car.flags |= 0x40;
                } else {
                    car.flags &= ~0x40;
                }
            } else if (car.state == 9) {
                car.distanceToPlayer = Integer.MIN_VALUE;
                car.flags |= 0x40;
            } else if (car.state == 10) {
                car.distanceToPlayer = Integer.MAX_VALUE;
                car.flags |= 0x80;
            }
            currentCar = car;
            currentCar.stateTicks++;
            if (!raceFinished) {
                Script.tick();
            }
        }
        visibleObjects = RandomUtil.append(visibleObjects, visibleCount++, playerCar);
        collidableCars = RandomUtil.append(collidableCars, collidableCount++, playerCar);
        camTarget.distanceTo(playerCar.position);
        int depth = playerCar.viewPos.y - cameraDistance;
        if (depth < 0) {
            depth = 0;
        }
        playerCar.setDepth(depth);
    }

    /**
     * Returns the car nearest to (x, y) in the ground plane that is not of slot excludeType, is
     * strictly closer than bestDistance and, when requireAhead is set, has segBehind at least
     * minSeg. AI cars count only in states 2 to 8, and a negative distance is treated as just
     * under Integer.MAX_VALUE.
     */
    public Player2 findCarInRange(int excludeType, int x, int y, int minSeg, int bestDistance, boolean requireAhead) {
        Player2 found = null;
        if (excludeType != playerCar.slot && (!requireAhead || playerCar.segBehind >= minSeg)) {
            int distance = playerCar.position.distanceXY(x, y);
            if (distance < 0) {
                distance = 2147483646;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                found = playerCar;
            }
        }
        for (int i = 0; i < aiCars.length; i++) {
            Player2 other = aiCars[i];
            if (excludeType != other.slot && other.state >= 2 && other.state < 9 && (!requireAhead || other.segBehind >= minSeg)) {
                int distance = other.position.distanceXY(x, y);
                if (distance < 0) {
                    distance = 2147483646;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    found = other;
                }
            }
        }
        return found;
    }

    /**
     * Returns the first live kind-13 dynamic object whose pathPoints[0] is below 2, or null.
     */
    public final SpriteInfo findTargetObject() {
        for (int i = 0; i < dynamicCount; i++) {
            SpriteInfo object = (SpriteInfo) dynamicObjects[i];
            if (object.alive && object.kind == 13 && object.pathPoints[0] < 2) {
                return object;
            }
        }
        return null;
    }

    /**
     * Runs a car's effect timers each tick: invulnerability 0x200 and effect 0x400 expire, an
     * attached weapon follows the car until it stops, and the item timer 0x800 triggers its
     * animation at roleData[kind][1] and ends below 0. With roleData values 30 and 10, the
     * animation plays 20 ticks in and the flag clears after 31.
     */
    private void updateCarEvent(Player2 car) {
        if (car.hasFlag(512) && --car.invulTimer <= 0) {
            car.flags &= ~0x200;
        }
        if (car.hasFlag(1024) && --car.effectTimer <= 0) {
            car.flags &= ~0x400;
            car.missileAnim = null;
            car.reverse = false;
        }
        if (car.hasFlag(16384)) {
            switch (car.actionKind) {
                case 15:
                    car.weapon.position.x = car.position.x;
                    car.weapon.position.y = car.position.y;
                    car.weapon.segment = car.segment;
                    car.weapon.segBehind = car.segBehind;
                    car.weapon.segAhead = car.segAhead;
                    car.weapon.updatePosition();
                    // When the item-15 weapon stops, the car is frozen: the weapon is dropped, an
                    // effect sprite is matched to the car's sequence, the effect timer comes from
                    // car.timer, flag 4 is cleared, and flags 0x400 and 0x8 are set.
                    if (!car.weapon.stopping) {
                        car.weapon = null;
                        car.flags &= ~0x4000;
                        car.missileAnim = new Sprite(roleTextures[car.actionKind][0]);
                        car.missileAnim.setSequence(car.sprite.getSequence());
                        car.missileAnim.update();
                        car.setAnimation(Player2.freezeAnim);
                        car.effectTimer = car.timer;
                        car.flags &= ~4;
                        car.flags |= 0x408;
                    }
                    break;
                case 22:
                    car.weapon.position.x = car.position.x;
                    car.weapon.position.y = car.position.y;
                    car.weapon.segment = car.segment;
                    car.weapon.segBehind = car.segBehind;
                    car.weapon.segAhead = car.segAhead;
                    car.weapon.updatePosition();
                    if (!car.weapon.stopping) {
                        car.weapon = null;
                        car.flags &= ~0x4000;
                        car.setAnimation(Player2.weaponEndAnim);
                    }
                    break;
                default:
                    break;
            }
        }
        if (car.hasFlag(2048)) {
            car.itemTimer--;
            if (car.itemTimer == instance.roleData[car.actionKind][1]) {
                switch (car.actionKind) {
                    case 18:
                        car.setAnimation(Player2.slowAnim);
                        break;
                    case 19:
                        car.setAnimation(Player2.shrinkAnim);
                        break;
                    case 21:
                        if (car == playerCar && car.itemTarget.kind == 13) {
                            instance.hitCount++;
                        }
                        car.itemTarget.setAnimation(Player2.hitAnim);
                        break;
                    default:
                        car.setAnimation(Player2.crashAnim);
                        break;
                }
            }
            if (car.itemTimer < 0) {
                car.flags &= ~0x800;
            }
        }
    }

    /**
     * Returns the nearest active object that is not stopping and is closer than bestDistance, or
     * null.
     */
    public SpriteInfo nearestObject(Vec3 point, int bestDistance) {
        SpriteInfo found = null;
        for (int i = 0; i < activeCount; i++) {
            SpriteInfo object = (SpriteInfo) activeObjects[i];
            if (!object.stopping) {
                int distance = point.distanceTo(object.position);
                if (distance < 0) {
                    distance = 2147483646;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    found = object;
                }
            }
        }
        return found;
    }

    /**
     * Render type 0 meshes count as in front while any part may lie past minDepth; other types
     * need their center past it.
     */
    public final boolean isInFront(SpriteInfo object) {
        if (object.renderType == 0) {
            return object.viewPos.y + object.radius > minDepth;
        }
        return object.viewPos.y > minDepth;
    }

    /**
     * Inside the view cone when |x| / (y + radius) is at most maxDistance, or when the edge
     * nearest the center, |x| reduced by radius, is. With maxDistance 1.0, an object at x 4.0, y
     * 2.0 with radius 1.5 fails the center test (1.14) but passes the edge test (0.71).
     */
    public final boolean isVisibleNear(SpriteInfo object) {
        if (Fixed.divide(Fixed.abs(object.viewPos.x), object.viewPos.y + object.radius) <= maxDistance) {
            return true;
        }
        if (Fixed.divide(Fixed.abs(object.viewPos.x < 0 ? object.viewPos.x + object.radius : object.viewPos.x - object.radius), object.viewPos.y + object.radius) <= maxDistance) {
            return true;
        }
        return false;
    }

    /**
     * Projects an object for drawing, with target getting its center on the projection plane.
     * Render type 0 transforms every mesh vertex like transformPoint, applies perspective only
     * past the near plane, and sorts faces by average depth, giving faces with a vertex at or
     * behind the plane −collisionPenalty. Type 1 places the flat mesh's scaled x and y around the
     * projected center.
     */
    public void projectObject(SpriteInfo object, Vec3[] points) {
        int scale = Fixed.divide(nearPlane, object.viewPos.y);
        object.target.x = Fixed.multiply(scale, object.viewPos.x);
        object.target.z = Fixed.multiply(scale, object.viewPos.z);
        switch (object.renderType) {
            case 0:
                {
                    Actor actor = (Actor) object;
                    int vertexCount = actor.vertices.length / 3;
                    for (int v = 0; v < vertexCount; v++) {
                        int dx = actor.vertices[v * 3] + actor.position.x - camPos.x;
                        int dy = actor.vertices[v * 3 + 1] + actor.position.y - camPos.y;
                        int dz = actor.vertices[v * 3 + 2] + actor.position.z - camPos.z;
                        int rx = Fixed.multiply(dx, camCosA) - Fixed.multiply(dy, camSinA);
                        int ry = Fixed.multiply(dx, camSinA) + Fixed.multiply(dy, camCosA);
                        int rz = dz;
                        points[v].x = rx;
                        points[v].y = Fixed.multiply(ry, camLength) - Fixed.multiply(rz, camPitch);
                        points[v].z = Fixed.multiply(ry, camPitch) + Fixed.multiply(rz, camLength);
                        if (points[v].y > nearPlane) {
                            int perspective = Fixed.divide(nearPlane, points[v].y);
                            points[v].x = Fixed.multiply(perspective, points[v].x);
                            points[v].z = Fixed.multiply(perspective, points[v].z);
                        }
                    }
                    for (int f = 0; f < actor.faceOrder.length; f++) {
                        byte[] face = actor.faces[actor.faceOrder[f]];
                        actor.sortDepths[f] = 0;
                        for (int k = 0; k < 3; k++) {
                            if (points[face[k]].y <= nearPlane) {
                                actor.sortDepths[f] = -collisionPenalty;
                                break;
                            }
                            actor.sortDepths[f] += points[face[k]].y;
                        }
                        actor.sortDepths[f] /= 3;
                    }
                    actor.sortRange(0, actor.faces.length - 1);
                    break;
                }
            case 1:
                {
                    Actor actor = (Actor) object;
                    int vertexCount = actor.vertices.length / 3;
                    for (int v = 0; v < vertexCount; v++) {
                        points[v].x = Fixed.multiply(scale, actor.viewPos.x + Fixed.multiply(actor.vertices[v * 3], actor.scale));
                        points[v].z = Fixed.multiply(scale, actor.viewPos.z + Fixed.multiply(actor.vertices[v * 3 + 1], actor.scale));
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * World to camera space: subtract the eye, rotate by yaw so y points along the view, then by
     * pitch; y is depth and z is up.
     */
    public final void transformPoint(Vec3 point, Vec3 result) {
        result.set(point);
        result.subtract(camPos);
        int rx = Fixed.multiply(result.x, camCosA) - Fixed.multiply(result.y, camSinA);
        int ry = Fixed.multiply(result.x, camSinA) + Fixed.multiply(result.y, camCosA);
        int rz = result.z;
        result.x = rx;
        result.y = Fixed.multiply(ry, camLength) - Fixed.multiply(rz, camPitch);
        result.z = Fixed.multiply(ry, camPitch) + Fixed.multiply(rz, camLength);
    }

    /**
     * Distance of a point from the eye along a horizontal direction, without rotation or
     * projection.
     */
    public final int pointDistance(Vec3 point, int dirX, int dirY) {
        int dx = point.x - camPos.x;
        int dy = point.y - camPos.y;
        return Fixed.multiply(dx, dirX) + Fixed.multiply(dy, dirY);
    }

    /**
     * Finds the road point nearest to an object: starts three points past its last segment
     * (clamped to lastSeg) and walks back while the previous point is no farther, stopping at
     * windowStart. Then sets segBehind and segAhead to the two points around the object.
     */
    public void updateRoadPosition(SpriteInfo object) {
        object.segment += 3;
        if (object.segment > lastSeg) {
            object.segment = lastSeg;
        }
        nearVec.set(roadFrames[object.segment % totalRoadPoints][0]).subtract(object.position);
        long best = Fixed.squaredLength3(nearVec.x, nearVec.y, nearVec.z);
        while (object.segment - 1 >= windowStart) {
            nearVec.set(roadFrames[(object.segment - 1) % totalRoadPoints][0]).subtract(object.position);
            long candidate = Fixed.squaredLength3(nearVec.x, nearVec.y, nearVec.z);
            if (candidate > best) {
                break;
            }
            object.segment--;
            best = candidate;
        }
        int index = object.segment % totalRoadPoints;
        Vec3 dir = roadFrames[index][2];
        normalVec.set(dir.y, -dir.x, 0);
        toPointVec.set(object.position).subtract(roadFrames[index][0]);
        // With normal (dir.y, −dir.x), this cross product equals the dot of the road direction
        // with the offset, so a negative value means the object is before the nearest point. The
        // pair then becomes (segment − 1, segment), otherwise (segment, segment + 1), clamped at
        // the window ends.
        if (Fixed.multiply(normalVec.x, toPointVec.y) - Fixed.multiply(normalVec.y, toPointVec.x) < 0) {
            object.segAhead = object.segment;
            if (object.segment == windowStart) {
                object.segBehind = object.segment;
            } else {
                object.segBehind = object.segment - 1;
            }
        } else {
            object.segBehind = object.segment;
            if (object.segment == lastSeg) {
                object.segAhead = object.segment;
            } else {
                object.segAhead = object.segment + 1;
            }
        }
    }

    /** Advances the visible road window past the car and projects its points. */
    public void updateRoad(Player2 car) {
        // Transforms the segmentCount points from firstSeg, then finds the first point past the
        // near plane, starting at the car's segment.
        int seg = lastSeg;
        int backSeg = firstSeg;
        scanSeg = car.segment;
        int remaining = segmentCount;
        int index = firstSeg % totalRoadPoints;
        do {
            transformPoint(roadFrames[index][0], roadFrames[index][1]);
            index++;
            index %= totalRoadPoints;
        } while (--remaining > 0);
        // nearPlane is the near-plane depth throughout the renderer. A view y at or
        // below it counts as behind the camera, and projection scales by nearPlane / y.
        while (roadFrames[scanSeg % totalRoadPoints][1].y <= nearPlane) {
            scanSeg++;
        }
        // Moving the window by advance points builds that many new points after lastSeg,
        // continuing the track from position roadOffset + segmentCount × pointSpacing taken before
        // the move, and then transforms the new points.
        int advance = scanSeg - firstSeg;
        if (advance > 0) {
            int buildFrom = roadOffset + segmentCount * pointSpacing;
            if (buildFrom > trackWrapLength) {
                buildFrom -= trackWrapLength;
            }
            roadOffset += advance * pointSpacing;
            if (roadOffset > trackWrapLength) {
                roadOffset -= trackWrapLength;
            }
            firstSeg = scanSeg;
            buildRoad(buildFrom, lastSeg + 1, advance);
            lastSeg += advance;
            lookaheadEnd = roadOffset + segmentCount * pointSpacing;
            if (lookaheadEnd > trackWrapLength) {
                lookaheadEnd -= trackWrapLength;
            }
            while (true) {
                seg++;
                if (seg > lastSeg) {
                    break;
                }
                int newIndex = seg % totalRoadPoints;
                transformPoint(roadFrames[newIndex][0], roadFrames[newIndex][1]);
            }
            windowStart = firstSeg - roadPointCount;
        }
        // Points behind firstSeg down to windowStart are transformed too, because the nearSeg
        // search below reads them.
        while (true) {
            backSeg--;
            if (backSeg < windowStart) {
                break;
            }
            int backIndex = backSeg % totalRoadPoints;
            transformPoint(roadFrames[backIndex][0], roadFrames[backIndex][1]);
        }
        // nearSeg walks back to the last point at or behind the near plane, without going below
        // windowStart.
        nearSeg = firstSeg - 1;
        int spare = roadPointCount - 1;
        while (roadFrames[nearSeg % totalRoadPoints][1].y > nearPlane) {
            nearSeg--;
            if (nearSeg <= windowStart) {
                break;
            }
        }
        int nearIndex = nearSeg % totalRoadPoints;
        int nextIndex = (nearSeg + 1) % totalRoadPoints;
        Vec3 nearPoint = roadFrames[nearIndex][1];
        Vec3 nextPoint = roadFrames[nextIndex][1];
        // Clips the near road edge where it crosses the near plane, using t = (near − y0) / (y1 −
        // y0). At that depth nearPlane / y is 1, so the unprojected x and z already equal the
        // projected values.
        int t = Fixed.divide(nearPlane - nearPoint.y, nextPoint.y - nearPoint.y);
        int tz = t;
        int clipX = nearPoint.x + Fixed.multiply(t, nextPoint.x - nearPoint.x);
        int clipZ = nearPoint.z + Fixed.multiply(tz, nextPoint.z - nearPoint.z);
        roadFrames[nearIndex][3].x = clipX;
        roadFrames[nearIndex][3].z = clipZ;
        // facing is the cosine between the view and road directions; dividing the half-width by it
        // widens the clipped edge when the road is seen at an angle, so facing 0.5 doubles it.
        int facing = Fixed.divide(Fixed.multiply(camDirection.x, roadFrames[nearIndex][2].x) + Fixed.multiply(camDirection.y, roadFrames[nearIndex][2].y), camLength);
        // roadHalfWidth is the road's half-width in world units; cullRadius and lateralLimit
        // are derived from it too.
        int halfRoad = roadFrames[nearIndex][3].y = Fixed.divide(roadHalfWidth, facing);
        segmentScale[nearIndex] = Fixed.divide(65536, facing);
        // corrections lets only the first point after the clipped one take the angle correction.
        int corrections = 1;
        int endIndex = lastSeg % totalRoadPoints;
        do {
            nearIndex++;
            nearIndex %= totalRoadPoints;
            int scale = Fixed.divide(nearPlane, roadFrames[nearIndex][1].y);
            roadFrames[nearIndex][3].x = Fixed.multiply(roadFrames[nearIndex][1].x, scale);
            roadFrames[nearIndex][3].z = Fixed.multiply(roadFrames[nearIndex][1].z, scale);
            segmentScale[nearIndex] = scale;
            // Only the point right after the clipped one gets the angle correction. It is capped
            // at the clipped edge's width so the road never widens away from the camera; all later
            // points use roadHalfWidth × scale.
            if (--corrections >= 0) {
                int segFacing = Fixed.divide(Fixed.multiply(camDirection.x, roadFrames[nearIndex][2].x) + Fixed.multiply(camDirection.y, roadFrames[nearIndex][2].y), camLength);
                roadFrames[nearIndex][3].y = Fixed.multiply(Fixed.divide(roadHalfWidth, segFacing), scale);
                if (roadFrames[nearIndex][3].y > halfRoad) {
                    roadFrames[nearIndex][3].y = Fixed.multiply(roadHalfWidth, scale);
                }
                halfRoad = roadFrames[nearIndex][3].y;
            } else {
                roadFrames[nearIndex][3].y = Fixed.multiply(roadHalfWidth, scale);
                halfRoad = roadFrames[nearIndex][3].y;
            }
        } while (nearIndex != endIndex);
    }

    /** Evaluates the cubic track segments to fill road points starting at a track position. */
    public void buildRoad(int start, int seg, int count) {
        // Fills count ring entries from absolute point seg, sampling the track every pointSpacing
        // from track position start. Each segment is a cubic Bezier in power form: A = 3(p1 − p0),
        // B = 3(p2 − p1) − A, C = p3 − p0 − A − B, point = C t³ + B t² + A t + p0. Each new point
        // also sets the direction of the point before it, and the last point copies its
        // predecessor's direction.
        int segment = (start >> 16) - 1;
        int absSeg = seg;
        int index = seg % totalRoadPoints;
        int prevIndex = (seg - 1 + totalRoadPoints) % totalRoadPoints;
        // t starts at the fraction plus 1.0, so the first iteration loads the segment: start 5.25
        // gives segment 4 + 1 = 5 with t 0.25.
        int t = (start & 0xffff) + 65536;
        Segment current = segmentList[0];
        do {
            count--;
            if (t >= 65536) {
                t -= 65536;
                segment++;
                segment %= segmentList.length;
                // While no finish point is set, wrapping to segment 0 places the finish line
                // spawnInterval points later.
                if (segment == 0 && finishSegment < 0) {
                    finishSegment = absSeg + spawnInterval;
                }
                current = segmentList[segment];
                splineA.set(current.values[3], current.values[4], current.values[5]).subtract(current.values[0], current.values[1], current.values[2]).scale(196608);
                splineB.set(current.values[6], current.values[7], current.values[8]).subtract(current.values[3], current.values[4], current.values[5]).scale(196608).subtract(splineA);
                splineC.set(current.values[9], current.values[10], current.values[11]).subtract(current.values[0], current.values[1], current.values[2]).subtract(splineA).subtract(splineB);
            }
            int t2 = Fixed.multiply(t, t);
            int t3 = Fixed.multiply(t2, t);
            roadFrames[index][0].set(splineC).scale(t3).addScaled(splineB, t2).addScaled(splineA, t).add(current.values[0], current.values[1], current.values[2]);
            roadFrames[prevIndex][2].set(roadFrames[index][0]).subtract(roadFrames[prevIndex][0]).normalizeXy();
            prevIndex = index;
            index++;
            index %= totalRoadPoints;
            absSeg++;
            t += pointSpacing;
        } while (count > 0);
        int lastIndex = prevIndex;
        int beforeLast = (lastIndex - 1 + totalRoadPoints) % totalRoadPoints;
        roadFrames[lastIndex][2].set(roadFrames[beforeLast][2]);
    }

    public final void updateStartWindow() {
        int windowPos = roadOffset - roadPointCount * pointSpacing;
        if (windowPos < 0) {
            windowPos += trackWrapLength;
        }
        int start = this.activeStart;
        if (start < 0) {
            start = 0;
            this.activeStart = 0;
        }
        int steps = 0;
        boolean found = false;
        do {
            if ((startPoints[start].position < windowPos ? startPoints[start].position + trackWrapLength : startPoints[start].position) - windowPos < placeOffset) {
                steps++;
                this.activeStart = start;
                found = true;
            } else if (found) {
                break;
            }
            if (found) {
                if (--start < 0) {
                    start = startPoints.length - 1;
                }
            } else {
                start++;
                if (start >= startPoints.length) {
                    start = 0;
                }
            }
            steps++;
        } while (steps < startPoints.length);
        if (!found) {
            activeEnd = -1;
            this.activeStart = -1;
            return;
        }
        int end = activeEnd;
        if (end < 0) {
            activeEnd = end = this.activeStart + 1;
            if (end >= startPoints.length) {
                activeEnd = 0;
                end = 0;
            }
        }
        boolean endFound = false;
        int checked = 0;
        do {
            if ((startPoints[end].position < windowPos ? startPoints[end].position + trackWrapLength : startPoints[end].position) - windowPos < placeOffset) {
                activeEnd = end;
                endFound = true;
            } else if (endFound) {
                break;
            }
            end++;
            if (end >= startPoints.length) {
                end = 0;
            }
            checked++;
        } while (checked < startPoints.length && end != this.activeStart);
        if (!endFound) {
            activeEnd = this.activeStart;
        }
    }

    public static final void loadLevelData(DataReader reader) {
        segmentCount = reader.readShort();
        roadPointCount = reader.readShort();
        viewWidth = reader.readInt();
        totalTime = reader.readInt();
        cameraDistance = reader.readInt();
        nearPlane = reader.readInt();
        // minDepth is 1.5 × nearPlane.
        minDepth = nearPlane + (nearPlane >> 1);
        cameraHeight = reader.readInt();
        horizonOffset = reader.readInt();
        startPosition = reader.readInt();
        roadWidth = reader.readInt();
        maxDistance = reader.readInt();
        MenuScreen.frameSprite = reader.readByte();
        placeOffset = reader.readInt();
        roadHalfWidth = reader.readInt();
        Player2.gearSteps = RandomUtil.readByteArray(reader);
        Player2.frameCount2 = Player2.gearSteps.length;
        reader.readShort();
        Player2.hitBoxes = new int[Player2.frameCount2][];
        for (int i = 0; i < Player2.frameCount2; i++) {
            int size = Player2.gearSteps[i] - 1;
            Player2.hitBoxes[i] = new int[size];
            for (int k = 0; k < size; k++) {
                Player2.hitBoxes[i][k] = reader.readInt();
            }
        }
        pitchTable = RandomUtil.readIntArray(reader);
        Player2.carCount = reader.readByte();
        Player2.frameData = RandomUtil.readByteArray(reader);
        Player2.idleId = reader.readByte();
        Player2.scale = reader.readByte();
        Player2.tick2 = reader.readByte();
        Player2.finishSlowdown = reader.readInt();
        Player2.brakePercent = reader.readByte();
        MenuScreen.bgSprite = reader.readByte();
        MenuScreen.spriteData = RandomUtil.readByteArray(reader);
        MenuScreen.spriteIndex = reader.readByte();
        MenuScreen.panelSprite = reader.readByte();
        defaultCarStats = new byte[Player2.carCount][3];
        trackNormals = new byte[Player2.carCount][3];
        minCoord = 127;
        maxCoord = -128;
        reader.readShort();
        for (int i = 0; i < Player2.carCount; i++) {
            defaultCarStats[i][0] = reader.readByte();
            defaultCarStats[i][1] = reader.readByte();
            defaultCarStats[i][2] = reader.readByte();
        }
        reader.readShort();
        for (int i = 0; i < Player2.carCount; i++) {
            trackNormals[i][0] = reader.readByte();
            if (trackNormals[i][0] < minCoord) {
                minCoord = trackNormals[i][0];
            }
            if (trackNormals[i][0] > maxCoord) {
                maxCoord = trackNormals[i][0];
            }
            trackNormals[i][1] = reader.readByte();
            if (trackNormals[i][1] < minCoord) {
                minCoord = trackNormals[i][1];
            }
            if (trackNormals[i][1] > maxCoord) {
                maxCoord = trackNormals[i][1];
            }
            trackNormals[i][2] = reader.readByte();
            if (trackNormals[i][2] < minCoord) {
                minCoord = trackNormals[i][2];
            }
            if (trackNormals[i][2] > maxCoord) {
                maxCoord = trackNormals[i][2];
            }
        }
        speedBarSprite = reader.readByte();
        MenuScreen.levelFiles = RandomUtil.readByteArray(reader);
        MenuScreen.cellImageIndex = RandomUtil.readByteArray(reader);
        MenuScreen.cellBackSprite = reader.readByte();
        MenuScreen.cellFrontSprite = reader.readByte();
        MenuScreen.targetTimes = RandomUtil.readShortArray(reader);
        MenuScreen.cellLevels = RandomUtil.readByteArray(reader);
        skyOffsets = RandomUtil.readShortArray(reader);
        farOffsets = RandomUtil.readShortArray(reader);
        // levelCount is clamped to the number of level files.
        if (BaseCanvas.levelCount > MenuScreen.levelFiles.length) {
            BaseCanvas.levelCount = MenuScreen.levelFiles.length;
        }
        allocTables();
        MenuScreen.pageEntries = new Integer[Player2.carCount + BaseCanvas.levelCount + BaseCanvas.levelCount + 10];
        totalRoadPoints = segmentCount + roadPointCount;
        pointSpacing = placeOffset / segmentCount;
        if (Player2.roadTexIds == null) {
            Player2.roadTexIds = new byte[Player2.carCount];
        }
        if (totalRoadPoints > 32) {
            System.out.println(new StringBuffer().append("---ERROR ! TOO MANY ROADPOINTS (").append(totalRoadPoints)
                    .append(") !!! MAX ALLOWED: ").append(32).toString());
        }
    }

    public int[][] loadRoleObjects(int type, Vector ids, DataReader reader) {
        short count = reader.readShort();
        int[][] records = new int[count][];
        for (int i = 0; i < count; i++) {
            records[i] = new int[RecordSizes.sizes[type]];
            readInts(type, records[i], reader);
            Integer id = new Integer(records[i][0]);
            if (!ids.contains(id)) {
                ids.addElement(id);
                records[i][0] = ids.size() - 1;
            } else {
                records[i][0] = ids.indexOf(id);
            }
            checkMemory();
        }
        return records;
    }

    public void loadSegments(DataReader reader) {
        short segmentTotal = reader.readShort();
        segmentList = new Segment[segmentTotal];
        for (int i = 0; i < segmentTotal; i++) {
            segmentList[i] = new Segment().readValues(reader);
            Debug.log(64, new StringBuffer().append("segment: ").append(i).append(" of ").append(segmentTotal).toString());
        }
        trackWrapLength = segmentTotal << 16;
        segmentList[segmentTotal - 1].values[9] = segmentList[0].values[0];
        segmentList[segmentTotal - 1].values[10] = segmentList[0].values[1];
        segmentList[segmentTotal - 1].values[11] = segmentList[0].values[2];
        short pointTotal = reader.readShort();
        startPoints = new AiTurn[pointTotal];
        for (int i = 0; i < pointTotal; i++) {
            startPoints[i] = new AiTurn().readFrom(reader);
        }
        short intervalTotal = reader.readShort();
        intervals = new Interval[intervalTotal];
        for (int i = 0; i < intervalTotal; i++) {
            intervals[i] = new Interval().readHeader(reader);
            if (intervals[i].start >= trackWrapLength) {
                intervals[i].start -= trackWrapLength;
            }
            if (intervals[i].end >= trackWrapLength) {
                intervals[i].end -= trackWrapLength;
            }
            Debug.log(64, new StringBuffer().append("interval: ").append(i).append(" of ").append(intervalTotal).toString());
        }
    }

    public void readInts(int type, int[] record, DataReader reader) {
        record[0] = reader.readShort();
        record[1] = reader.readInt();
        record[2] = reader.readInt();
        record[3] = reader.readInt();
        switch (type) {
            case 0:
                record[8] = reader.readInt();
                record[9] = reader.readInt();
                record[10] = reader.readInt();
                record[11] = reader.readInt();
                record[12] = reader.readInt();
                record[13] = reader.readInt();
                record[6] = reader.readShort();
                record[7] = reader.readShort();
                record[5] = reader.readInt();
                break;
            case 1:
                record[6] = reader.readShort();
                record[7] = reader.readShort();
                record[5] = reader.readInt();
                break;
            default:
                break;
        }
        record[4] = reader.readByte();
    }

    public final void loadLevelInfo(DataReader reader) {
        skyScrollSpeeds = new int[]{65536, 131072};
        farScrollSpeeds = new int[]{262144, 524288};
        roadTextureIndex = reader.readShort();
        byte roadsideId = reader.readByte();
        DataReader meshReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(roadsideId).toString());
        readModelData(meshReader, roadsideModel = new MeshData());
        meshReader.close();
        Object released = null;
        byte defaultAnim = reader.readByte();
        Player2.weaponEndAnim = defaultAnim;
        Player2.hitAnim = defaultAnim;
        Player2.freezeAnim = defaultAnim;
        Player2.shrinkAnim = defaultAnim;
        Player2.spinAnim = defaultAnim;
        Player2.slowAnim = defaultAnim;
        Player2.crashAnim = defaultAnim;
        short carTotal = (short) reader.readByte();
        itemTable = RandomUtil.readByteArray(reader);
        lapTotal = reader.readByte();
        spawnInterval = reader.readByte();
        Player2.walkId = reader.readByte();
        Player2.jumpId = reader.readByte();
        Player2.attackId = reader.readByte();
        Player2.deadId = reader.readByte();
        aiCars = new Player2[carTotal];
        runningCars = new Player2[carTotal + 1];
        passedCars = new Player2[carTotal];
        droppedCars = new Player2[carTotal];
        short optionCount = reader.readShort();
        raceTicks = -40;
        introTick = -36;
        introX = GameMain.screenWidth >> 1;
        introY = GameMain.screenHeight >> 1;
        Debug.log(64, "LI 1");
        for (int i = 0; i < optionCount; i++) {
            switch (reader.readByte()) {
                case 0:
                    skyImage = defaultSkyImage = MenuScreen.loadTextImage(reader.readShort());
                    break;
                case 1:
                    farImage = defaultFarImage = MenuScreen.loadTextImage(reader.readShort());
                    break;
                case 2:
                    skyColor = defaultSkyColor = reader.readInt();
                    break;
                case 3:
                    groundColor = reader.readInt();
                    break;
                case 4:
                case 5:
                    {
                        reader.readShort();
                        break;
                    }
                case 6:
                    skyScrollSpeeds = RandomUtil.readIntArray(reader);
                    break;
                case 7:
                    farScrollSpeeds = RandomUtil.readIntArray(reader);
                    break;
                case 8:
                    roadColors = RandomUtil.readIntArray(reader);
                    break;
                case 9:
                    raceTicks = -reader.readByte();
                    break;
                case 10:
                    {
                        byte animId = reader.readByte();
                        introAnim = new Sprite(animId);
                        Sprite.acquire(animId);
                        break;
                    }
                case 11:
                    introX = reader.readShort();
                    break;
                case 12:
                    introY = reader.readShort();
                    break;
                case 13:
                    introTick = -reader.readByte();
                    break;
                case 14:
                    {
                        reader.readBoolean();
                        break;
                    }
                case 15:
                    Player2.boostTicks = reader.readShort();
                    break;
                case 16:
                    Player2.boostPercent = reader.readShort();
                    if (Player2.boostPercent > 140) {
                        Player2.boostPercent = 140;
                    }
                    break;
                case 17:
                    Player2.refillRate = reader.readInt();
                    break;
                case 18:
                    roadHalfWidth = reader.readInt();
                    break;
                case 19:
                    Player2.slowAnim = reader.readByte();
                    break;
                case 20:
                    Player2.spinAnim = reader.readByte();
                    break;
                case 21:
                    Player2.shrinkAnim = reader.readByte();
                    break;
                case 22:
                    Player2.freezeAnim = reader.readByte();
                    break;
                case 23:
                    {
                        extraModelIds = new Vector<>();
                        short idCount = reader.readShort();
                        for (int k = 0; k < idCount; k++) {
                            extraModelIds.addElement(new Integer(reader.readShort()));
                        }
                        break;
                    }
                case 24:
                    challengeTarget = reader.readByte();
                    break;
                case 25:
                    {
                        byte animId = reader.readByte();
                        resultAnim = new Sprite(animId);
                        Sprite.acquire(animId);
                        break;
                    }
                case 26:
                    Player2.weaponEndAnim = reader.readByte();
                    break;
                case 27:
                    Player2.hitAnim = reader.readByte();
                    break;
                case 28:
                    startWaitTicks = reader.readInt();
                    break;
                default:
                    break;
            }
        }
        Debug.log(64, "LI 2");
        // boostTicks must be nonzero here; drainRate is 100.0 / boostTicks.
        Player2.drainRate = 6553600 / Player2.boostTicks;
        skyHeight = skyImage != null ? skyImage.getHeight() : 0;
        skyWidth = skyImage != null ? skyImage.getWidth() : 0;
        farHeight = farImage != null ? farImage.getHeight() : 0;
        farWidth = farImage != null ? farImage.getWidth() : 0;
        if (roadColors == null) {
            roadColors = new int[totalRoadPoints];
            for (int i = 0; i < roadColors.length; i++) {
                roadColors[i] = groundColor;
            }
        }
        Debug.log(64, "INTS ");
        short templateCount = reader.readShort();
        Interval[] templates = new Interval[templateCount];
        for (int i = 0; i < templateCount; i++) {
            Debug.log(64, new StringBuffer().append("reading int ").append(i).append(" of ").append(templateCount).toString());
            templates[i] = new Interval().readDetails(reader);
        }
        for (int i = 0; i < intervals.length; i++) {
            Interval.copyFields(templates[intervals[i].templateIndex], intervals[i]);
        }
        Object cleared = null;
        roleData = new int[24][];
        roleTextures = new byte[24][];
        Debug.log(64, "ROLES");
        short roleCount = reader.readShort();
        for (int i = 0; i < roleCount; i++) {
            byte role = reader.readByte();
            int[] values = RandomUtil.readIntArray(reader);
            if (roleData[role] == null) {
                roleData[role] = values;
            }
            short extraCount = reader.readShort();
            for (int k = 0; k < extraCount; k++) {
                switch (reader.readByte()) {
                    case 0:
                        {
                            byte[] textures = RandomUtil.readByteArray(reader);
                            if (roleTextures[role] == null) {
                                roleTextures[role] = textures;
                                for (int t = 0; t < textures.length; t++) {
                                    Sprite.acquire(textures[t]);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        int maxRange = Fixed.multiply(13000, Player2.thresholdsA[Player2.levelCount - 1]);
        scrollScaleX = Fixed.divide(skyScrollSpeeds.length << 16, maxRange);
        scrollScaleY = Fixed.divide(farScrollSpeeds.length << 16, maxRange);
    }

    private final void loadExtraModels() {
        if (extraModelIds != null) {
            for (int i = 0; i < extraModelIds.size(); i++) {
                extraModels = loadRoleModels(1, extraModelIds);
            }
        }
    }

    public MeshData[] loadRoleModels(int type, Vector ids) {
        int size = ids.size();
        MeshData[] models = new MeshData[size];
        for (int i = 0; i < size; i++) {
            DataReader reader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[type]).append(((Integer) ids.elementAt(i)).toString())
                    .toString());
            models[i] = new MeshData();
            readModelDataTyped(reader, models[i], type);
            reader.close();
            Object released = null;
            checkMemory();
        }
        return models;
    }

    private void buildGroupA(int[][] records, MeshData[] models) {
        int count = records.length;
        objectLists[0] = new SpriteInfo[count];
        for (int i = 0; i < count; i++) {
            Actor actor = (Actor) (objectLists[0][i] = new Actor((byte) 0));
            MeshData mesh = models[records[i][0]];
            int vertexCount = mesh.vertices.length / 3;
            actor.vertices = new int[vertexCount * 3];
            actor.position.x = records[i][1];
            actor.position.y = records[i][2];
            actor.position.z = records[i][3];
            actor.scale = records[i][5];
            actor.kind = (byte) records[i][4];
            // rotate each vertex by the record's two angles, then scale it
            for (int v = 0; v < vertexCount; v++) {
                actor.vertices[v * 3] = mesh.vertices[v * 3];
                actor.vertices[v * 3 + 1] = Fixed.multiply(mesh.vertices[v * 3 + 1], records[i][9]) - Fixed.multiply(mesh.vertices[v * 3 + 2], records[i][8]);
                actor.vertices[v * 3 + 2] = Fixed.multiply(mesh.vertices[v * 3 + 1], records[i][8]) + Fixed.multiply(mesh.vertices[v * 3 + 2], records[i][9]);
                int rx = Fixed.multiply(actor.vertices[v * 3], records[i][11]) + Fixed.multiply(actor.vertices[v * 3 + 2], records[i][10]);
                int ry = actor.vertices[v * 3 + 1];
                int rz = -Fixed.multiply(actor.vertices[v * 3], records[i][10]) + Fixed.multiply(actor.vertices[v * 3 + 2], records[i][11]);
                actor.vertices[v * 3] = Fixed.multiply(rx, records[i][13]) - Fixed.multiply(ry, records[i][12]);
                actor.vertices[v * 3 + 1] = Fixed.multiply(rx, records[i][12]) + Fixed.multiply(ry, records[i][13]);
                actor.vertices[v * 3 + 2] = rz;
                actor.vertices[v * 3] = Fixed.multiply(actor.vertices[v * 3], actor.scale);
                actor.vertices[v * 3 + 1] = Fixed.multiply(actor.vertices[v * 3 + 1], actor.scale);
                actor.vertices[v * 3 + 2] = Fixed.multiply(actor.vertices[v * 3 + 2], actor.scale);
            }
            actor.faces = mesh.faces;
            int faceCount = actor.faces.length;
            actor.faceOrder = new byte[faceCount];
            for (byte face = 0; face < faceCount; face++) {
                actor.faceOrder[face] = face;
            }
            actor.sortDepths = new int[faceCount];
            actor.collisionRadius = actor.radius = mesh.radius;
            if (actor.kind != 8 && actor.kind != 13) {
                actor.faceColors = mesh.colors[records[i][6]];
            } else {
                actor.colorFrames = mesh.colors;
                actor.colorFrame = (byte) records[i][6];
                if (actor.colorFrame == 0) {
                    actor.colorFrame = 1;
                }
            }
            checkMemory();
        }
    }

    private void buildGroupB(int[][] records, MeshData[] models) {
        int count = records.length;
        objectLists[1] = new SpriteInfo[count];
        for (int i = 0; i < count; i++) {
            Actor actor = (Actor) (objectLists[1][i] = new Actor((byte) 1));
            MeshData mesh = models[records[i][0]];
            actor.vertices = mesh.vertices;
            actor.position.x = records[i][1];
            actor.position.y = records[i][2];
            actor.position.z = records[i][3];
            actor.scale = records[i][5];
            actor.kind = (byte) records[i][4];
            actor.faces = mesh.faces;
            int faceCount = actor.faces.length;
            actor.faceOrder = new byte[faceCount];
            for (byte face = 0; face < faceCount; face++) {
                actor.faceOrder[face] = face;
            }
            actor.sortDepths = null;
            actor.collisionRadius = actor.radius = mesh.radius;
            if (actor.kind == 8) {
                actor.colorFrames = mesh.colors;
                actor.colorFrame = (byte) records[i][6];
                if (actor.colorFrame == 0) {
                    actor.colorFrame = 1;
                }
            } else {
                actor.faceColors = mesh.colors[records[i][6]];
            }
            checkMemory();
        }
    }

    public final void buildModelList(int[][] records, MeshData[] models) {
        int count = records.length;
        objectLists[2] = new SpriteInfo[count];
        for (int i = 0; i < count; i++) {
            objectLists[2][i] = new ActionUnit();
            ActionUnit unit = (ActionUnit) objectLists[2][i];
            MeshData mesh = models[records[i][0]];
            unit.position.x = records[i][1];
            unit.position.y = records[i][2];
            unit.position.z = records[i][3];
            unit.kind = (byte) records[i][4];
            unit.radius = mesh.radius;
            unit.collisionRadius = mesh.collisionRadius;
            unit.level = mesh.spriteId;
            unit.looping = mesh.looping;
            Sprite.acquire(mesh.spriteId);
            checkMemory();
        }
    }

    public static void readModelData(DataReader reader, MeshData mesh) {
        reader.readByte();
        mesh.radius = reader.readInt();
        short vertexCount = reader.readShort();
        mesh.vertices = new int[vertexCount * 3];
        for (int i = 0; i < vertexCount; i++) {
            mesh.vertices[i * 3] = reader.readInt();
            mesh.vertices[i * 3 + 2] = reader.readInt();
        }
        short faceCount = reader.readShort();
        mesh.faces = new byte[faceCount][3];
        for (int i = 0; i < faceCount; i++) {
            for (int k = 0; k < 3; k++) {
                mesh.faces[i][k] = reader.readByte();
            }
        }
        short colorCount = reader.readShort();
        mesh.colors = new int[colorCount][faceCount];
        for (int i = 0; i < colorCount; i++) {
            for (int k = 0; k < faceCount; k++) {
                mesh.colors[i][k] = reader.readInt();
            }
        }
        short shadeCount = reader.readShort();
        mesh.shades = new short[shadeCount][faceCount];
        for (int i = 0; i < shadeCount; i++) {
            for (int k = 0; k < faceCount; k++) {
                mesh.shades[i][k] = reader.readShort();
            }
        }
    }

    public void readModelDataTyped(DataReader reader, MeshData mesh, int type) {
        if (type != 0 && type != 1) {
            mesh.spriteId = reader.readByte();
            short optionCount = reader.readShort();
            boolean hasCollisionRadius = false;
            for (int i = 0; i < optionCount; i++) {
                switch (reader.readByte()) {
                    case 0:
                        mesh.radius = reader.readInt();
                        break;
                    case 1:
                        mesh.looping = reader.readBoolean();
                        break;
                    case 2:
                        mesh.collisionRadius = reader.readInt();
                        hasCollisionRadius = true;
                        break;
                    default:
                        break;
                }
            }
            if (!hasCollisionRadius) {
                mesh.collisionRadius = mesh.radius;
            }
        } else {
            reader.readByte();
            mesh.radius = reader.readInt();
            short vertexCount = reader.readShort();
            if (vertexCount > 127) {
                System.out.println(new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(vertexCount)
                        .append(" vertices, MAX IS 127 !!!!!.").toString());
                int crash = vertexCount / 0;
                return;
            }
            if (vertexCount > maxVertices) {
                maxVertices = vertexCount;
            }
            mesh.vertices = new int[vertexCount * 3];
            for (int i = 0; i < vertexCount; i++) {
                mesh.vertices[i * 3] = reader.readInt();
                mesh.vertices[i * 3 + 1] = reader.readInt();
                mesh.vertices[i * 3 + 2] = type == 0 ? reader.readInt() : 0;
            }
            short faceCount = reader.readShort();
            if (faceCount > 127) {
                System.out.println(new StringBuffer().append("!!!!!!ERROR!!!!!! Object has ").append(faceCount)
                        .append(" faces, MAX IS 127 !!!!!.").toString());
                int crash = faceCount / 0;
                return;
            }
            mesh.faces = new byte[faceCount][3];
            for (int i = 0; i < faceCount; i++) {
                for (int k = 0; k < 3; k++) {
                    mesh.faces[i][k] = reader.readByte();
                }
            }
            short colorCount = reader.readShort();
            mesh.colors = new int[colorCount][];
            for (int i = 0; i < colorCount; i++) {
                int[] colors = new int[faceCount];
                for (int k = 0; k < faceCount; k++) {
                    colors[k] = reader.readInt();
                }
                mesh.colors[i] = RandomUtil.runLengthEncode(colors, colors);
            }
            short shadeCount = reader.readShort();
            mesh.shades = new short[shadeCount][faceCount];
            for (int i = 0; i < shadeCount; i++) {
                for (int k = 0; k < faceCount; k++) {
                    mesh.shades[i][k] = reader.readShort();
                }
            }
        }
    }

    /** Pre-scales the road texture into one horizontal strip per width. */
    public final void buildSplinters() {
        int sourceWidth = splinterSource.getWidth();
        int sourceHeight = splinterSource.getHeight();
        int[] pixels = new int[600];
        roadStrips = new ImageWrapper[295];
        for (int i = 0; i < 295; i++) {
            int width = 10 + i * 2;
            int step = Fixed.divide(sourceWidth << 16, width << 16);
            int row = i % sourceHeight;
            for (int x = 0; x < width; x++) {
                int sourceX = Fixed.multiply(x << 16, step) >> 16;
                splinterSource.getRgb(pixels, x, 1, sourceX, row, 1, 1);
            }
            roadStrips[i] = Platform.createRgbImage(pixels, width, 1);
            if (i % 15 == 0) {
                checkMemory();
            }
        }
        splinterSource = null;
    }

    public void onKey(int event) {
        switch (event) {
            case 10064:
                raceFinished = true;
                resetHelp();
                raceTicks = 1;
                playerCar.place = 0;
                if (!quickRace) {
                    resetPlayerState();
                    handleFinish();
                }
                break;
            default:
                break;
        }
    }

    public void onInit() {
        super.clearCount();
        BaseCanvas.volume = 1;
        BaseCanvas.processBytes(MenuScreen.spriteData, false);
        // Menu sprites released here are acquired again in onHide; the two lists must stay paired.
        Sprite.release(MenuScreen.bgSprite);
        Sprite.release(MenuScreen.frameSprite);
        Sprite.release(MenuScreen.panelSprite);
        BaseCanvas.processBytes(MenuScreen.cellImageIndex, false);
        Sprite.release(MenuScreen.cellBackSprite);
        Sprite.release(MenuScreen.cellFrontSprite);
        Sprite.refreshImages();
        TextRenderer.clearFont(0);
        TextRenderer.clearFont(4);
        TextRenderer.clearFont(5);
        TextRenderer.clearFont(6);
        loadLevel();
        BaseCanvas.volume = 10;
    }

    /** Keeps the loading screen responsive during long loads. */
    public final void checkMemory() {
        long now = System.currentTimeMillis();
        if (now - loadTimer > 80L) {
            loadTimer = now;
            GameMain.enterLoadingMode();
        }
    }

    public void loadLevel() {
        Debug.log(64, "entering loadLevel()");
        hudLines = ListMenu.wrapText(GameMain.strings[0][53], GameMain.screenWidth, 2);
        Player2.initTables(carStates[carIndex][0], carStates[carIndex][1], carStates[carIndex][2]);
        byte levelFile = MenuScreen.levelFiles[BaseCanvas.modeId];
        DataReader reader = Platform.openResource(new StringBuffer().append("/l").append(levelFile).toString());
        Vector ids = new Vector<>();
        maxVertices = 0;
        objectLists = new SpriteInfo[objectGroupCount][];
        Debug.log(64, "3D");
        int[][] records3d = loadRoleObjects(0, ids, reader);
        Debug.log(64, new StringBuffer().append("count: ").append(ids.size()).toString());
        MeshData[] models3d = loadRoleModels(0, ids);
        ids.removeAllElements();
        Debug.log(64, "loaded.ok.");
        buildGroupA(records3d, models3d);
        int[][] clearedRecords3d = (int[][]) null;
        Object clearedModels3d = null;
        Debug.log(64, "2D");
        int[][] records2d = loadRoleObjects(1, ids, reader);
        Debug.log(64, new StringBuffer().append("count: ").append(ids.size()).toString());
        MeshData[] models2d = loadRoleModels(1, ids);
        ids.removeAllElements();
        Debug.log(64, "loaded.ok.");
        buildGroupB(records2d, models2d);
        int[][] clearedRecords2d = (int[][]) null;
        Object clearedModels2d = null;
        Debug.log(64, "GE");
        int[][] recordsUnits = loadRoleObjects(2, ids, reader);
        Debug.log(64, new StringBuffer().append("count: ").append(ids.size()).toString());
        MeshData[] modelsUnits = loadRoleModels(2, ids);
        ids.removeAllElements();
        Debug.log(64, "loaded.ok.");
        Object clearedIds = null;
        buildModelList(recordsUnits, modelsUnits);
        int[][] clearedRecordsUnits = (int[][]) null;
        Object clearedModelsUnits = null;
        Debug.log(64, "REST");
        loadSegments(reader);
        Debug.log(64, "LEVELINFO");
        loadLevelInfo(reader);
        reader.close();
        Object clearedReader = null;
        Debug.log(64, "EXTRAS");
        loadExtraModels();
        checkMemory();
        Debug.log(64, new StringBuffer().append("VERTICES cnt: ").append(maxVertices).toString());
        vertexBuffer = new Vec3[maxVertices];
        for (int i = 0; i < maxVertices; i++) {
            vertexBuffer[i] = new Vec3();
        }
        Debug.log(64, "ROAD TEXTURE");
        splinterSource = MenuScreen.loadTextImage(roadTextureIndex);
        checkMemory();
        Debug.log(64, "IMAGES");
        loadImages();
        checkMemory();
        Debug.log(64, "INIT");
        initRace();
        Debug.log(64, "CREATING SPLINTERS");
        buildSplinters();
        Debug.log(64, "SPEEDBAR");
        speedBar = new Sprite(speedBarSprite);
        speedBar.visible = true;
        Sprite.acquire(speedBarSprite);
        Debug.log(64, "ENSURE RESOURCES");
        Sprite.refreshImages();
        Debug.log(64, "exiting loadLevel()");
    }

    public static final void clearBuffers() {}

    private final void loadImages() {
        positionImage = MenuScreen.loadImage(11);
        checkMemory();
        digitImage = MenuScreen.loadImage(12);
        digitWidth = digitImage.getWidth() / 12;
        checkMemory();
        lapImage = MenuScreen.loadImage(13);
        checkMemory();
        bonusDigitImage = MenuScreen.loadImage(14);
        checkMemory();
        itemFrame = MenuScreen.loadImage(0);
        checkMemory();
        itemIcons = MenuScreen.loadImage(1);
        checkMemory();
        bonusPanel = MenuScreen.loadImage(2);
        checkMemory();
        gaugeBack = MenuScreen.loadImage(3);
        checkMemory();
        gaugeFrame = MenuScreen.loadImage(4);
        checkMemory();
        gaugeFill = MenuScreen.loadImage(5);
        checkMemory();
        gaugeWidth = gaugeBack.getWidth();
        gaugeHeight = gaugeBack.getHeight();
    }

    public void releaseResources() {
        playerCar.release();
        pendingEvents = null;
        dynamicObjects = null;
        activeObjects = null;
        visibleObjects = null;
        playerCar = null;
        for (int i = 0; i < aiCars.length; i++) {
            aiCars[i].release();
            aiCars[i] = null;
        }
        aiCars = null;
        for (int i = 0; i < roleTextures.length; i++) {
            if (roleTextures[i] != null) {
                for (int k = 0; k < roleTextures[i].length; k++) {
                    Sprite.release(roleTextures[i][k]);
                }
            }
        }
        if (introAnim != null) {
            Sprite.release(introAnim.pivot);
            introAnim = null;
        }
        if (resultAnim != null) {
            Sprite.release(resultAnim.pivot);
            resultAnim = null;
        }
        for (int i = 0; i < objectLists[2].length; i++) {
            ActionUnit unit = (ActionUnit) objectLists[2][i];
            Sprite.release(unit.level);
            unit.timeline = null;
        }
        positionImage = null;
        bonusDigitImage = null;
        gaugeFill = null;
        gaugeFrame = null;
        gaugeBack = null;
        bonusPanel = null;
        digitImage = null;
        itemIcons = null;
        itemFrame = null;
        roadStrips = null;
        speedBar = null;
        Sprite.release(speedBarSprite);
    }

    public void onHide() {
        super.onInit();
        releaseResources();
        saveProgress();
        // Reacquires the menu sprites released in onInit.
        BaseCanvas.processBytes(MenuScreen.spriteData, true);
        Sprite.acquire(MenuScreen.bgSprite);
        Sprite.acquire(MenuScreen.frameSprite);
        Sprite.acquire(MenuScreen.panelSprite);
        BaseCanvas.processBytes(MenuScreen.cellImageIndex, true);
        Sprite.acquire(MenuScreen.cellBackSprite);
        Sprite.acquire(MenuScreen.cellFrontSprite);
        TextRenderer.clearAllFonts();
        GameMain.loadFontData();
        Sprite.refreshImages();
    }

    public static void saveProgress() {
        // Saves record 1 unless quickRace is set or busyCount is 2.
        if (!quickRace && BaseCanvas.busyCount != 2) {
            GameMain.instance.saveRecord(1);
            return;
        }
    }

    public void onStart() {
        // modeSoundIds is read here as a per-mode sound id, so modeId must be below 8.
        BaseCanvas.soundId = modeSoundIds[BaseCanvas.modeId];
    }

    /** Packs the race time (ticks of 71 ms) into four BCD digits, seconds first. */
    public static final int packTimeDigits(int ticks) {
        int seconds = ticks * 71 / 1000;
        int minuteTens = seconds / 60 / 10;
        int minuteOnes = seconds / 60 % 10;
        int secondTens = seconds % 60 / 10;
        return seconds % 60 % 10 << 12 | secondTens << 8 | minuteOnes << 4 | minuteTens;
    }

    public static final String formatTime(int ticks) {
        // Same arithmetic as packTimeDigits: 1500 ticks gives "01:46".
        int seconds = ticks * 71 / 1000;
        int minuteTens = seconds / 60 / 10;
        int minuteOnes = seconds / 60 % 10;
        int secondTens = seconds % 60 / 10;
        int secondOnes = seconds % 60 % 10;
        return new StringBuffer().append(minuteTens).append(minuteOnes).append(":").append(secondTens).append(secondOnes).toString();
    }

    public void sortCarsByDistance(int low, int high) {
        int left = low;
        int right = high;
        if (high - low >= 1) {
            Player2 pivot = runningCars[low];
            while (right > left) {
                for (; (runningCars[left].segBehind - pivot.segBehind != 0 ? runningCars[left].segBehind - pivot.segBehind : runningCars[left].lateralPos - pivot.lateralPos) <= 0 && left <= high
                        && right > left; left++) {}
                for (; (runningCars[right].segBehind - pivot.segBehind != 0 ? runningCars[right].segBehind - pivot.segBehind : runningCars[right].lateralPos - pivot.lateralPos) > 0 && right >= low
                        && right >= left; right--) {}
                if (right > left) {
                    Player2 swap = runningCars[left];
                    runningCars[left] = runningCars[right];
                    runningCars[right] = swap;
                }
            }
            Player2 swap = runningCars[low];
            runningCars[low] = runningCars[right];
            runningCars[right] = swap;
            sortCarsByDistance(low, right - 1);
            sortCarsByDistance(right + 1, high);
        }
    }

    public void sortObjectsByDistance(int low, int high) {
        int left = low;
        int right = high;
        if (high - low >= 1) {
            int pivotDepth = ((SpriteInfo) visibleObjects[low]).viewPos.y;
            while (right > left) {
                for (; ((SpriteInfo) visibleObjects[left]).viewPos.y <= pivotDepth && left <= high && right > left; left++) {}
                for (; ((SpriteInfo) visibleObjects[right]).viewPos.y > pivotDepth && right >= low && right >= left; right--) {}
                if (right > left) {
                    Object swap = visibleObjects[left];
                    visibleObjects[left] = visibleObjects[right];
                    visibleObjects[right] = swap;
                }
            }
            Object swap = visibleObjects[low];
            visibleObjects[low] = visibleObjects[right];
            visibleObjects[right] = swap;
            sortObjectsByDistance(low, right - 1);
            sortObjectsByDistance(right + 1, high);
        }
    }

    public static final int screenX(int x) {
        return screenCenterX + (Fixed.multiply(x, perspectiveScale) >> 16);
    }

    public static final int screenY(int z) {
        return screenCenterY - (Fixed.multiply(z, perspectiveScale) >> 16);
    }

    public static final int screenWidth(int width) {
        return Fixed.multiply(width, perspectiveScale) >> 16;
    }

    public static final int getStat(int stat) {
        return getStatValue(stat, 0);
    }

    public static int getStatValue(int stat, int index) {
        int value = 0;
        switch (stat) {
            case 1:
                value = currentCar.state;
                break;
            case 2:
                value = playerCar.speed / (Player2.thresholdsA[Player2.levelCount - 2] / 100);
                break;
            case 3:
                value = currentCar.targetSpeed / (Player2.thresholdsA[Player2.levelCount - 2] / 100);
                break;
            case 4:
                value = currentCar.distanceToPlayer;
                break;
            case 5:
                value = BaseCanvas.modeId;
                break;
            case 7:
                value = Player2.stateCounts[index];
                break;
            case 8:
                value = currentCar.stateTicks;
                break;
            case 9:
                value = currentCar.prevState;
                break;
            case 10:
                // Dividing by roadHalfWidth / 100.0 turns the offset back into a percentage; half of
                // roadHalfWidth gives 50.
                value = Fixed.divide(currentCar.lateralOffset, Fixed.divide(roadHalfWidth, 6553600)) >> 16;
                break;
            case 11:
                value = currentCar.collisionRadius;
                break;
            case 12:
                value = currentCar.lives;
                break;
            case 13:
                value = currentCar.place + 1;
                break;
            case 14:
                value = currentCar.item;
                break;
            default:
                break;
        }
        return value;
    }

    public static final void setStatDefault(int stat) {
        setStatValue(stat, 0, 0, 0);
    }

    public static final void setStat(int stat, int value) {
        setStatValue(stat, value, 0, 0);
    }

    public static final void setStatPair(int stat, int value, int param) {
        setStatValue(stat, value, param, 0);
    }

    public static void setStatValue(int stat, int value, int param, int extra) {
        switch (stat) {
            case 1:
                if (currentCar.state == value) {
                    break;
                }
                currentCar.prevState = currentCar.state;
                currentCar.state = value;
                currentCar.stateTicks = 0;
                Player2.stateCounts[currentCar.prevState]--;
                Player2.stateCounts[currentCar.state]++;
                if (currentCar.prevState != 10 && currentCar.prevState != 9) {
                    break;
                }
                if (currentCar.state == 8) {
                    resetCarAt(currentCar, instance.lastSeg - currentCar.lookahead - 1, 0, playerCar.speed);
                    break;
                }
                if (currentCar.state == 2) {
                    resetCarAt(currentCar, instance.windowStart + 1, 0, playerCar.speed);
                }
                break;
            case 3:
                currentCar.targetSpeed = Fixed.ratio(Player2.thresholdsA[Player2.levelCount - 2], value);
                break;
            case 6:
                currentCar.lookahead = value;
                break;
            case 8:
                currentCar.stateTicks = value;
                break;
            case 9:
                if (currentCar.prevState == value) {
                    return;
                }
                Player2.stateCounts[currentCar.prevState]--;
                currentCar.prevState = value;
                Player2.stateCounts[currentCar.prevState]++;
                break;
            case 10:
                // The value is a percentage of roadHalfWidth, read back by getStatValue case 10.
                currentCar.lateralOffset = value < 0 ? -Fixed.ratio(roadHalfWidth, Fixed.abs(value)) : Fixed.ratio(roadHalfWidth, value);
                break;
            case 11:
                currentCar.collisionRadius = value;
                break;
            case 12:
                currentCar.useBoost();
                break;
            case 14:
                if (!currentCar.hasFlag(15)) {
                    instance.startEvent(currentCar);
                }
                break;
            case 100:
                // A car farther ahead than value gets a target below the player's speed and flag
                // 0x20. Any other car gets one above the player's target and flag 0x10, the flag
                // speed pads also set. timer takes extra.
                if (currentCar.distanceToPlayer > value) {
                    currentCar.targetSpeed = Fixed.ratio(playerCar.speed, 100 - param);
                    currentCar.timer = extra;
                    currentCar.flags |= 0x20;
                    break;
                }
                currentCar.targetSpeed = Fixed.ratio(playerCar.targetSpeed, 100 + param);
                currentCar.timer = extra;
                currentCar.flags |= 0x10;
                break;
            case 110:
                {
                    if (param < 0) {
                        currentCar.position.set(-trackStartDir.y, trackStartDir.x, trackStartDir.z);
                    } else {
                        currentCar.position.set(trackStartDir.y, -trackStartDir.x, trackStartDir.z);
                    }
                    currentCar.position.scale(Fixed.abs(param));
                    currentCar.direction.set(trackStartDir).scale(value);
                    currentCar.position.add(currentCar.direction).add(trackStart);
                    currentCar.direction.set(trackStartDir);
                    currentCar.heading.set(trackStartDir).normalizeXy();
                    break;
                }
            default:
                break;
        }
    }
}
