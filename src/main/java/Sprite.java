/**
 * Base type for movable game objects, holding public position, size, state, timers and per-sprite
 * settings that subclasses read and write directly. Two static coordinate tables and the static
 * trajectoryIndex are shared by all instances. Subclasses supply the four abstract methods: state
 * changes through setMode, and per-frame work through tick and drawFrame.
 */
public abstract class Sprite {
    /**
     * Enemy's switch cases compare state with raw numbers rather than these names, so what a value
     * does there comes from Enemy's code.
     */
    public static final byte STATE_NONE = (byte) -1;
    public static final byte STATE_START = (byte) 0;
    public static final byte STATE_WAIT = (byte) 1;
    public static final byte STATE_RUN = (byte) 2;
    public static final byte STATE_JUMP = (byte) 3;
    public static final byte STATE_FALL = (byte) 4;
    public static final byte STATE_LAND = (byte) 5;
    public static final byte STATE_HIT = (byte) 6;
    public static final byte STATE_DIE = (byte) 7;
    public static final byte STATE_SPIN = (byte) 8;
    public static final byte STATE_FLY = (byte) 9;
    public static final byte STATE_SWIM = (byte) 10;
    public static final byte STATE_CLIMB = (byte) 11;
    public static final byte STATE_DUCK = (byte) 12;
    public static final byte STATE_PUSH = (byte) 13;
    public static final byte STATE_PULL = (byte) 14;
    public static final byte STATE_GRAB = (byte) 15;
    public static final byte STATE_THROW = (byte) 16;
    public static final byte STATE_AIM = (byte) 17;
    public static final byte STATE_SHOOT = (byte) 18;
    public static final byte STATE_RELOAD = (byte) 19;
    public static final byte STATE_CHARGE = (byte) 20;
    public static final byte STATE_BURST = (byte) 21;
    public static final byte STATE_REST = (byte) 22;
    public static final byte STATE_SLEEP = (byte) 24;
    public static final byte STATE_WAKE = (byte) 25;
    public static final byte STATE_TALK = (byte) 26;
    public static final byte STATE_EAT = (byte) 27;
    public static final byte STATE_PAUSE = (byte) -2;
    public static final byte STATE_QUIT = (byte) -4;
    public static final byte STATE_WIN = (byte) 29;
    public static final byte STATE_LOSE = (byte) 28;
    public static final byte STATE_DRAW = (byte) 30;
    public static final byte STATE_EXIT = (byte) 31;
    public static final byte STATE_ENTER = (byte) 32;
    public static final byte STATE_LEAVE = (byte) 33;
    public static final byte STATE_OPEN = (byte) 34;
    public static final byte STATE_CLOSE = (byte) 35;
    public static final byte STATE_HOLD = (byte) 36;
    public static final byte STATE_BLINK = (byte) 39;
    public static final byte STATE_FLASH = (byte) 40;
    public static final byte STATE_GLOW = (byte) 41;
    public static final byte STATE_PULSE = (byte) 42;
    public static final byte STATE_SHAKE = (byte) 43;
    public static final byte STATE_BOUNCE = (byte) 44;
    public static final byte STATE_STUN = (byte) 45;
    public static final byte DIR_LEFT = (byte) 0;
    public static final byte DIR_RIGHT = (byte) 1;
    public static final byte DIR_UP = (byte) 2;
    public static final byte DIR_DOWN = (byte) 3;
    public static final byte KIND_SMALL = (byte) 5;
    public static final byte KIND_LARGE = (byte) 2;
    /**
     * Has the same value, 0, as MODE_EASY.
     */
    public static final byte MODE_NORMAL = (byte) 0;
    public byte tint;
    public byte team;
    public byte frame;
    public byte threePointChance;
    public byte phase;
    public byte twoPointChance;
    public int layer;
    public byte speedX;
    public byte speedY;
    public byte anim;
    /**
     * Changed through setMode, which in Enemy also resets stateTime.
     */
    public byte state;
    public int x;
    public int y;
    public int startX;
    public int startY;
    public int width;
    public int height;
    public int endX;
    public int endY;
    public int score;
    public int depth;
    public int level;
    public boolean hasBall;
    public byte mood;
    public short health;
    public short cooldown;
    public short maxHealth;
    public short power;
    public short radius;
    public short range;
    public boolean facingLeft;
    /**
     * Per-state tick counter, used in Enemy as the index into animation and bounce tables.
     */
    public int stateTime;
    /**
     * Animation frame; Enemy sets it from frameCounter % 3 and uses it times 13 as the image
     * column.
     */
    public byte variant;
    public byte[] frames;
    public byte[] paths;
    /**
     * Enemy declares int fields with the same names, which hide these arrays, so inside Enemy
     * stepX and stepY are per-tick speeds.
     */
    public byte[] stepX;
    public byte[] stepY;
    public byte shooterTeam;
    public short[] command = new short[4];
    public int combo;
    public static final byte MODE_EASY = (byte) 0;
    public static final byte MODE_MEDIUM = (byte) 1;
    public static final byte MODE_HARD = (byte) 2;
    public static final byte MODE_EXTRA = (byte) 3;
    public byte dirty;
    public int slot;
    /**
     * Rows 0 to 3 are start points chosen by trajectoryIndex, rows 4 and 5 are reached through
     * (trajectoryIndex/2)+4, and rows 6 to 11 and 12 to 17 are the two groups of six that
     * chooseTarget picks from.
     */
    public static final short[][] trajectories = new short[][]{new short[]{(short) 27, (short) 105}, new short[]{(short) 40, (short) 40}, new short[]{(short) 415, (short) 105}, new short[]{(short) 410, (short) 40}, new short[]{(short) 27, (short) 170}, new short[]{(short) 410, (short) 170}, new short[]{(short) 49, (short) 127}, new short[]{(short) 90, (short) 131}, new short[]{(short) 79, (short) 156}, new short[]{(short) 117, (short) 196}, new short[]{(short) 52, (short) 216}, new short[]{(short) 74, (short) 178}, new short[]{(short) 317, (short) 127}, new short[]{(short) 364, (short) 131}, new short[]{(short) 334, (short) 156}, new short[]{(short) 381, (short) 196}, new short[]{(short) 398, (short) 216}, new short[]{(short) 390, (short) 178}};
    /**
     * Static, so one value serves every sprite; setting it for one ball changes the paths read by
     * all others.
     */
    static int trajectoryIndex;
    public int partner;
    public static final short[][] spawnPoints = new short[][]{new short[]{(short) 27, (short) 163}, new short[]{(short) 107, (short) 163}, new short[]{(short) 250, (short) 120}, new short[]{(short) 200, (short) 210}, new short[]{(short) 250, (short) 210}, new short[]{(short) 200, (short) 120}, new short[]{(short) 400, (short) 163}, new short[]{(short) 320, (short) 163}};

    /**
     * In Enemy this runs the landing, bounce and clamped-movement states.
     */
    public abstract void drawFrame();

    /**
     * In Enemy this runs flight and scripted states and sends the ball to RenderQueue.
     */
    public abstract void tick();

    public abstract void setMode(byte s);

    public abstract void onSignal(byte s);
}
