/*
 * Runs the game screen that sits between the canvas and the scenes: update, tick, onKey, paint and
 * initState each switch on the static state byte. State 0 goes to the shared GameScene, while
 * onKey and paint hand states 1 to 6 to BasketballScene with an index one lower than the state.
 * handleMessage takes numbered commands that load images, reset players, save, or (message 12)
 * call initState to build the scene for the current state. Short-lived effects and streaks are int
 * arrays kept in two static Vectors: addEffect and spawnItem append them, updateStreaks advances
 * streaks, and the draw methods queue sprites through RenderQueue, stepping each entry once per
 * call. loadRoles fills the role tables from binary resources under /dat/.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    BasketballCanvas canvas;
    ScrollView scrollView;
    Callback ballSprite;     // the trainee who shoots in the dance and ring-aim scenes
    Callback receiver;       // takes the pass in canvas state 33
    Callback[] callbacks;
    BasketballScene scene;
    short[][] shorts;
    /**
     * Picks the active scene for update, onKey, paint, tick and initState, and is passed to
     * ScrollView.setState on message 7. Values other than 0 to 6 make every switch here do
     * nothing, although paint still translates and draws effects.
     */
    static byte state;
    static Random random = new Random();
    static boolean dirty;
    static final byte MAX_FRAMES = 10;
    static GameScreen instance;
    Enemy ball = new Enemy(this, 0);
    Enemy[] enemies;
    int money = 100;
    static int frameCounter;
    static GameScene gameScene;
    byte pending;
    /**
     * Frames of vertical shake still to play; updateShake takes one off per call and stops moving
     * the view at zero.
     */
    static byte shakeTimer = 0;
    boolean ready = false;
    short speedLimit = 100;
    short speedCap = 100;
    public static final byte STATE_GAME = 0;
    public static final byte STATE_QUIZ = 1;
    public static final byte STATE_SHOOT = 3;
    public static final byte STATE_DANCE = 4;
    public static final byte STATE_RING = 5;
    public static final byte STATE_ROLE = 6;
    public static final byte STATE_FIELD = 7;
    public static final byte STATE_SPRINT = 8;
    public static final byte STATE_REBOUND = 11;
    public static final byte STATE_SKILL = 12;
    /**
     * Each entry is an int[6] made by addEffect: x, y, step, kind, mirror flag, team. drawEffects
     * advances the step and removes the entry once its sequence has played.
     */
    public static Vector effects = new Vector();
    /**
     * Each entry is an int[8] made by spawnItem: x, y, kind, team, tick, hit flag, frame, value.
     * For kind 2 the value slot is overwritten with a drift direction once the streak hits.
     */
    public static Vector streaks = new Vector();
    public static final byte LAYER_BACK = 0;
    public static final byte LAYER_MID = 1;
    public static final byte LAYER_FRONT = 2;
    /**
     * These eighteen tables stay null until loadRoles reads them.
     */
    byte[][] frame1;
    byte[][] frame2;
    byte[][] frame3;
    byte[][] frame4;
    byte[][] frame5;
    byte[][] frame6;
    byte[][] clip1;
    byte[][] clip2;
    byte[][] clip3;
    byte[][] clip4;
    byte[][] clip5;
    byte[][] clip6;
    byte[][] indent1;
    byte[][] indent2;
    byte[][] indent3;
    byte[][] indent4;
    byte[][] indent5;
    byte[][] indent6;
    /**
     * One row per side, index 0 aimed at player 2 and index 1 at player 3: x, y, a fixed 130,
     * target y, x velocity, wait counter, phase, drop x, drop y, hit flag. updateSlots rewrites
     * the rows and updateAnims steps them.
     */
    int[][] slots = { { -100, -100, -100, -100, -100, 0, 0, 0, 0, -1 }, { -100, -100, -100, -100, -100, 0, 0, 0, 0, -1 } };
    /**
     * Positions of the base image (0, 1) and the overlay clip (2, 3), then the step counter and
     * the phase that drawAnim switches on; phase 0 shows the still overlay.
     */
    int[] animState = { 336, 55, 335, 55, 0, 0 };
    /**
     * Set by drawAnim when the intro reaches phase 3 and cleared by message 8, which drawAnim
     * reads as the signal to return to phase 0.
     */
    boolean introDone;
    
    public GameScreen() {
        // Assigned before the scene objects below are built, so GameScreen.instance already refers
        // to this screen while they are constructed.
        instance = this;
        this.ballSprite = new Callback(this, 2, "kbz", 0, 0, 3, 5, 3, 2, 0, 0, 0, 0, 0, 0, 0);
        this.receiver = new Callback(this, 2, "kbz", 100, 0, 3, 5, 3, 0, 0, 0, 0, 0, 0, 0, 100);
        this.ballSprite.team = 2;
        this.receiver.team = 2;
        GameScreen.gameScene = new GameScene(this);
        // Read from the canvas singleton at construction time, so the canvas must exist before a
        // GameScreen is made.
        this.canvas = BasketballCanvas.instance;
        // 176 is the same width that updateSlots uses as the right edge of the view.
        this.scrollView = new ScrollView(this, 176, 208);
        this.scene = new BasketballScene(this);
    }
    
    /**
     * Per-frame logic step: states 0 and 6 move the active player, state 3 calls releaseBall,
     * state 2 calls stopDancing, and every other state does nothing here.
     */
    public void update() {
        switch (GameScreen.state) {
            case 0:
            case 6: {
                GameScreen.gameScene.stepActivePlayer();
                break;
            }
            case 3: {
                this.scene.releaseBall();
                break;
            }
            case 2: {
                this.scene.stopDancing();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * 42 and 35 are the MIDP codes for the star and pound keys. Star flips the frame delay, pound
     * prints the active player's position, the scroll offset and the match state.
     */
    public void debugKey(final int keyCode) {
        switch (keyCode) {
            case 42: {
                // Any value other than 100 becomes 100, so a delay of 250 turns into 100 and the
                // next press gives 1000.
                GameMIDlet.frameDelay = (short) ((GameMIDlet.frameDelay == 100) ? 1000 : 100);
                break;
            }
            case 35: {
                System.out.println(new StringBuffer().append("match.players[0].type=").append(GameScreen.gameScene.players[0].frameSet).toString());
                final PrintStream out = System.out;
                final StringBuffer position = new StringBuffer().append("x=").append(GameScreen.gameScene.players[GameScene.activePlayer].x).append("  y=").append(GameScreen.gameScene.players[GameScene.activePlayer].y).append("     setoffX=");
                final StringBuffer offsets = position.append(ScrollView.scrollX).append("       setoffY=");
                out.println(offsets.append(ScrollView.scrollY).append("    match=").append(GameScreen.gameScene.state2).append("     matchtime=").append(GameScreen.gameScene.timeLeft).toString());
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Input goes to GameScene only in state 0; states 1 to 6 reach BasketballScene with mode state
     * minus one, so state 6 input goes to the scene even though update and tick run GameScene in
     * that state.
     */
    public void onKey(final int keyCode) {
        switch (GameScreen.state) {
            case 0: {
                GameScreen.gameScene.handleKey(keyCode);
                break;
            }
            case 1: {
                this.scene.onKey(keyCode, 0);
                break;
            }
            case 2: {
                this.scene.onKey(keyCode, 1);
                break;
            }
            case 3: {
                this.scene.onKey(keyCode, 2);
                break;
            }
            case 4: {
                this.scene.onKey(keyCode, 3);
                break;
            }
            case 5: {
                this.scene.onKey(keyCode, 4);
                break;
            }
            case 6: {
                this.scene.onKey(keyCode, 5);
                break;
            }
        }
    }
    
    /**
     * Counts frames, shifts the origin by the scroll offset so everything draws in map
     * coordinates, draws the scene for the state, then draws effects on top in every state.
     */
    public void paint(final Graphics graphics) {
        ++GameScreen.frameCounter;
        final int scrollX = ScrollView.scrollX;
        graphics.translate(-scrollX, -ScrollView.scrollY);
        switch (GameScreen.state) {
            case 0: {
                GameScreen.gameScene.renderScene(graphics);
                break;
            }
            case 1: {
                this.scene.renderState((int)0, graphics);
                break;
            }
            case 2: {
                this.scene.renderState((int)1, graphics);
                // States 2 and 4 redraw the top area after the scene, so it covers anything the
                // scene drew there.
                this.scrollView.redrawTop();
                break;
            }
            case 3: {
                this.scene.renderState((int)2, graphics);
                break;
            }
            case 4: {
                this.scene.renderState((int)3, graphics);
                this.scrollView.redrawTop();
                break;
            }
            case 5: {
                // State 5 is the only state that clears the background before its scene draws.
                this.canvas.fillBackground(graphics, 0);
                this.scene.renderState((int)4, graphics);
                break;
            }
            case 6: {
                this.scene.renderState((int)5, graphics);
                break;
            }
        }
        this.drawEffects(graphics);
    }
    
    /**
     * Works only while the canvas is in state 7; in that case state 1 moves the canvas to state 15
     * once isDanceDone reports true, and state 5 does the same once quizDone is set.
     */
    public void checkSceneDone() {
        if (BasketballCanvas.currentState != 7) {
            return;
        }
        switch (GameScreen.state) {
            case 1: {
                if (this.scene.isDanceDone()) {
                    BasketballCanvas.changeState((byte)15);
                    return;
                }
                break;
            }
            case 5: {
                if (this.scene.quizDone) {
                    BasketballCanvas.changeState((byte)15);
                }
                break;
            }
        }
    }
    
    public void tick() {
        // The scene check runs before the frame update, so a finished scene changes the canvas
        // state before this tick's GameScene step.
        this.checkSceneDone();
        switch (GameScreen.state) {
            case 0: {
                GameScreen.gameScene.updateFrame();
                break;
            }
            case 6: {
                GameScreen.gameScene.updateFrame();
                break;
            }
        }
    }
    
    /**
     * Each call with a timer above zero takes one off and nudges the view 2 pixels, down when the
     * new value is even and up when odd. From 3 the moves are +2, -2, +2, leaving the view 2
     * pixels lower than it started. The clamp then keeps scrollY between 0 and mapHeight.
     */
    public void updateShake() {
        if (GameScreen.shakeTimer > 0) {
            --GameScreen.shakeTimer;
            ScrollView.scrollY = (short)((GameScreen.shakeTimer % 2 == 0) ? ScrollView.scrollY + 2 : ScrollView.scrollY - 2);
        }
        ScrollView.scrollY = (short)Math.max(ScrollView.scrollY, 0);
        ScrollView.scrollY = (short)Math.min(ScrollView.scrollY, ScrollView.mapHeight);
    }
    
    /**
     * Applies contact hits between players: a stunned player knocks others into state 17, and
     * players whose variant is 21, 24 or 26 damage every overlapping player of another team.
     */
    public void updateCollisions() {
        for (int i = 0; i < GameScreen.gameScene.players.length; ++i) {
            if (GameScreen.gameScene.players[i].stunTimer > 0) {
                // The hit box passed to rectsOverlap is built from startX, y, width+endX+endY and
                // height, in that order, both here and below.
                for (int j = 2; j < GameScreen.gameScene.players.length; ++j) {
                    if (RenderQueue.rectsOverlap(GameScreen.gameScene.players[i].startX, GameScreen.gameScene.players[i].y, GameScreen.gameScene.players[i].width + GameScreen.gameScene.players[i].endX + GameScreen.gameScene.players[i].endY, GameScreen.gameScene.players[i].height, GameScreen.gameScene.players[j].startX, GameScreen.gameScene.players[j].y, GameScreen.gameScene.players[j].width + GameScreen.gameScene.players[j].endX + GameScreen.gameScene.players[j].endY, GameScreen.gameScene.players[j].height)) {
                        GameScreen.gameScene.players[j].setStateFlagged((byte)17, GameScreen.gameScene.players[j].facingLeft);
                    }
                }
            }
            // Variants 24 and 26 test the attacker's full body box; variant 21 tests only a
            // 50-pixel band starting 25 pixels below its y and passes true to takeHit instead of
            // false.
            switch (GameScreen.gameScene.players[i].variant) {
                case 24:
                case 26: {
                    for (int k = 0; k < GameScreen.gameScene.players.length; ++k) {
                        if (GameScreen.gameScene.players[i].team != GameScreen.gameScene.players[k].team && RenderQueue.rectsOverlap(GameScreen.gameScene.players[i].startX, GameScreen.gameScene.players[i].y, GameScreen.gameScene.players[i].width + GameScreen.gameScene.players[i].endX + GameScreen.gameScene.players[i].endY, GameScreen.gameScene.players[i].height, GameScreen.gameScene.players[k].startX, GameScreen.gameScene.players[k].y, GameScreen.gameScene.players[k].width + GameScreen.gameScene.players[k].endX + GameScreen.gameScene.players[k].endY, GameScreen.gameScene.players[k].height)) {
                            // The victim is knocked with the attacker's facing, so the hit
                            // direction follows the attacker and not the victim.
                            GameScreen.gameScene.players[k].takeHit(5, false, GameScreen.gameScene.players[i].facingLeft);
                        }
                    }
                    break;
                }
                case 21: {
                    for (int l = 0; l < GameScreen.gameScene.players.length; ++l) {
                        if (GameScreen.gameScene.players[i].team != GameScreen.gameScene.players[l].team && RenderQueue.rectsOverlap(GameScreen.gameScene.players[i].startX, GameScreen.gameScene.players[i].y + 25, GameScreen.gameScene.players[i].width + GameScreen.gameScene.players[i].endX + GameScreen.gameScene.players[i].endY, 50, GameScreen.gameScene.players[l].startX, GameScreen.gameScene.players[l].y, GameScreen.gameScene.players[l].width + GameScreen.gameScene.players[l].endX + GameScreen.gameScene.players[l].endY, GameScreen.gameScene.players[l].height)) {
                            GameScreen.gameScene.players[l].takeHit(5, true, GameScreen.gameScene.players[i].facingLeft);
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Both tests must pass: a floor band of height depth starting 2 pixels below each y, and a
     * body box of height h placed at each y plus its offset. Two sprites with the same floor x but
     * body offsets far apart therefore do not overlap.
     */
    public boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int depth1, final int offset1, final int x2, final int y2, final int w2, final int h2, final int depth2, final int offset2) {
        return RenderQueue.rectsOverlap(x1, y1 + 2, w1, depth1, x2, y2 + 2, w2, depth2) && RenderQueue.rectsOverlap(x1, y1 + offset1, w1, h1, x2, y2 + offset2, w2, h2);
    }
    
    /**
     * Moves the first sprite out of a collision back the way it came, with horizontal movement
     * taking priority. With dx of -3, sprite2.x 50 and width 20, sprite.x becomes 71. Vertical
     * pushes use a fixed 4-pixel depth. Returns false when there is no collision or both deltas
     * are zero, leaving the sprite where it is.
     */
    public boolean pushApart(final Sprite sprite, final Sprite sprite2, final byte dx, final byte dy) {
        if (RenderQueue.spritesCollide(sprite, sprite2)) {
            if (dx < 0) {
                sprite.x = sprite2.x + sprite2.width + 1;
                return true;
            }
            if (dx > 0) {
                sprite.x = sprite2.x - sprite.width - 1;
                return true;
            }
            if (dy < 0) {
                sprite.y = sprite2.y + 4 + 1;
                return true;
            }
            if (dy > 0) {
                sprite.y = sprite2.y - 4 - 1;
                return true;
            }
        }
        return false;
    }
    
    public void checkTileCount() {
        if (this.ballSprite.frameCount == 0) {}
    }
    
    final void paintEmpty(final Graphics graphics, final int x, final int y) {
    }
    
    /**
     * Returns true only for message 16; all other messages, including unknown ones, return false
     * after any work.
     */
    public boolean handleMessage(final int message) {
        switch (message) {
            case 2: {
                // Message 2 drops the callbacks, the pending effects and every cached image, and
                // resets the canvas paint count before asking for garbage collection.
                this.callbacks = null;
                GameScreen.effects.removeAllElements();
                RenderQueue.clearAllImages();
                BasketballCanvas.paintCount = 0;
                System.gc();
                break;
            }
            case 4: {
                RenderQueue.getImage(28);
                break;
            }
            case 11: {
                RenderQueue.getImage(9);
                break;
            }
            case 3: {
                BasketballCanvas.isFlashing = false;
                // Message 3 switches the ball off and puts every player into mode 19;
                // GameScreen.instance.gameScene is the same static scene used elsewhere.
                this.ball.active = false;
                this.ball.setMode((byte)4);
                for (int i = 0; i < GameScreen.instance.gameScene.players.length; ++i) {
                    GameScreen.instance.gameScene.players[i].setMode((byte)19);
                }
                System.gc();
                break;
            }
            case 7: {
                this.scrollView.setState((int)GameScreen.state);
                RenderQueue.getImage(30);
                // Copies the callback's health into speedLimit each time message 7 arrives.
                this.speedLimit = this.ballSprite.health;
                System.gc();
                break;
            }
            case 16: {
                this.ball.active = false;
                this.ball.setMode((byte)4);
                return true;
            }
            case 12: {
                // initState rebuilds the scene for whatever state is current, so state must be set
                // before message 12 is sent.
                this.initState();
                GameScreen.dirty = false;
                System.gc();
                break;
            }
            case 10: {
                RenderQueue.getImage(46);
                break;
            }
            case 15: {
                try {
                    // A failed save is only logged; the game keeps running and the message still
                    // returns false.
                    this.canvas.saveGame();
                    break;
                }
                catch (Exception ex) {
                    System.out.println("writeDB error");
                    break;
                }
            }
            case 8: {
                this.introDone = false;
                // Differs from resetAnim in the overlay x (336 against 335) and in starting at
                // phase 0 rather than 2, so it restores the still picture instead of starting the
                // intro.
                this.animState = new int[] { 336, 55, 336, 55, 0, 0 };
                break;
            }
            case 9: {
                for (int j = 0; j < GameScreen.gameScene.players.length; ++j) {
                    GameScreen.gameScene.players[j].resetTimers();
                }
                break;
            }
            case 14: {
                if (BasketballCanvas.isExhibition) {
                    // Exhibition folds both touch values into 0 to 5, so a touchX of 13 picks team
                    // type 1.
                    GameScreen.gameScene.setTeamTypes(GameScreen.gameScene.touchX % 6, GameScreen.gameScene.touchY % 6);
                }
                if (BasketballCanvas.isCareer) {
                    // Runs after the exhibition branch, so when both flags are set the career
                    // choice replaces the first team type.
                    GameScreen.gameScene.setTeamTypes(this.canvas.selectedNameIndex, GameScreen.gameScene.touchY % 6);
                    break;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Builds the scene for the current state. States 1 to 6 each pass stepHits[0][state minus one]
     * to enterState. States 0, 3 and 6 also make three fresh enemies, and states 0 and 6 reset
     * positions.
     */
    public void initState() {
        switch (GameScreen.state) {
            case 5: {
                this.scene.enterState((int)4, this.scene.stepHits[0][4]);
                break;
            }
            case 6: {
                this.scene.enterState((int)5, this.scene.stepHits[0][5]);
                (this.enemies = new Enemy[3])[0] = new Enemy(this, 1);
                this.enemies[1] = new Enemy(this, 1);
                this.enemies[2] = new Enemy(this, 1);
                GameScreen.gameScene.resetPositions(2);
                break;
            }
            case 1: {
                this.scene.enterState(0, this.scene.stepHits[0][0]);
                break;
            }
            case 4: {
                this.scene.enterState(3, this.scene.stepHits[0][3]);
                break;
            }
            case 2: {
                this.scene.enterState(1, this.scene.stepHits[0][1]);
                break;
            }
            case 3: {
                (this.enemies = new Enemy[3])[0] = new Enemy(this, 1);
                this.enemies[1] = new Enemy(this, 1);
                this.enemies[2] = new Enemy(this, 1);
                this.scene.enterState(2, this.scene.stepHits[0][2]);
                break;
            }
            case 0: {
                // Starts the match from the touch values, with the last argument true unless
                // opponent selection is active.
                GameScreen.gameScene.startMatch(GameScreen.gameScene.touchX, GameScreen.gameScene.touchY, !this.canvas.isOpponentSelect);
                (this.enemies = new Enemy[3])[0] = new Enemy(this, 1);
                this.enemies[1] = new Enemy(this, 1);
                this.enemies[2] = new Enemy(this, 1);
                GameScreen.gameScene.resetPositions(2);
                break;
            }
        }
    }
    
    /**
     * Draws one step of every pending effect and then advances it. Kinds 0, 3, 6 and 11 set up
     * tables and share the draw step at the end; kinds 1, 5, 7 and 8 handle themselves and
     * continue.
     */
    public void drawEffects(final Graphics graphics) {
        // Walks from the end so that removing the current entry does not shift entries still to be
        // visited.
        for (int i = GameScreen.effects.size() - 1; i >= 0; --i) {
            final int[] effect = (int[])GameScreen.effects.elementAt(i);
            short[][] frames = null;
            byte[] sequence = null;
            byte[] stepY = null;
            byte[] stepXRight = null;
            byte[] stepXLeft = null;
            int imageId = -1;
            // Only kinds with a case here may be queued; any other kind leaves the tables null
            // when the shared draw step reads them.
            switch (effect[3]) {
                case 0: {
                    frames = new short[][] { { 0, 0, 25, 34 }, { 25, 0, 23, 34 }, { 48, 0, 24, 34 } };
                    sequence = new byte[] { 0, 1 };
                    stepY = new byte[] { 0, -3 };
                    stepXRight = new byte[] { 0, 2 };
                    stepXLeft = new byte[] { 0, 3 };
                    imageId = 28;
                    break;
                }
                case 3: {
                    frames = new short[][] { { 0, 0, 15, 27 }, { 16, 0, 19, 27 }, { 36, 0, 21, 23 }, { 57, 0, 21, 18 } };
                    sequence = new byte[] { 0, 1, 2, 3 };
                    stepY = new byte[] { 0, -2, -7, -8 };
                    stepXRight = new byte[] { 0, -1, -2, 1 };
                    stepXLeft = new byte[] { 0, -3, 0, -1 };
                    imageId = 25;
                    break;
                }
                case 5: {
                    final short[][] clips = { { 0, 0, 50, 99 }, { 50, 0, 31, 58 }, { 65, 63, 18, 34 } };
                    final int image = 69;
                    final byte[] order = { 0, 1, 2, 0, 1, 2 };
                    // Kind 5 draws the same clip twice, the second copy one pixel left and
                    // mirrored, cycling clips 0, 1, 2 twice over six calls.
                    RenderQueue.addImageFromShorts(image, effect[0], effect[1], clips[order[effect[2]]], 10, (byte)0, effect[1] + 10);
                    RenderQueue.addImageFromShorts(image, effect[0] - 1, effect[1], clips[order[effect[2]]], 6, (byte)1, effect[1] + 10);
                    if (++effect[2] >= order.length) {
                        GameScreen.effects.removeElementAt(i);
                    }
                    continue;
                }
                case 6: {
                    frames = new short[][] { { 0, 0, 26, 8 }, { 0, 8, 37, 20 }, { 0, 29, 46, 35 }, { 47, 0, 42, 44 }, { 47, 45, 42, 36 }, { 3, 67, 36, 16 } };
                    stepXRight = new byte[] { 0, -5, -5, 2, 0, 3 };
                    stepXLeft = new byte[] { 0, -5, -5, 2, 0, 3 };
                    stepY = new byte[] { 0, 0, 0, 0, -6, -22 };
                    sequence = new byte[] { 0, 1, 2, 3, 4, 5 };
                    imageId = 26;
                    break;
                }
                case 1: {
                    final short[][] clips = { { 0, 0, 7, 7 }, { 7, 0, 25, 25 }, { 32, 0, 37, 37 }, { 69, 0, 43, 44 }, { 0, 37, 41, 41 }, { 41, 43, 29, 29 } };
                    final int image = 21;
                    final byte[] order = { 0, 1, 2, 3, 4, 5 };
                    // Kind 1 plays six growing clips in order at a fixed point and is gone after
                    // the sixth call.
                    RenderQueue.addImageFromShorts(image, effect[0], effect[1], clips[order[effect[2]]], 3, (byte)0, effect[1] + 10);
                    if (++effect[2] >= order.length) {
                        GameScreen.effects.removeElementAt(i);
                    }
                    continue;
                }
                case 7: {
                    final short[][] clips = { { 0, 0, 53, 42 }, { 55, 0, 49, 35 }, { 0, 42, 55, 30 }, { 55, 34, 48, 28 }, { 0, 72, 38, 27 }, { 55, 66, 44, 26 } };
                    final byte[] offsets = { 0, 5, 6, 0, 12, 12 };
                    if (++effect[2] >= offsets.length) {
                        GameScreen.effects.removeElementAt(i);
                    }
                    continue;
                }
                case 8: {
                    final short[][] clips = { { 0, 0, 14, 12 }, { 15, 0, 24, 21 }, { 40, 0, 24, 28 }, { 0, 21, 30, 15 }, { 33, 29, 28, 7 } };
                    final byte[] moveX = { 0, -4, 0, -3, 1 };
                    final byte[] moveY = { 0, 7, -7, -6, -8 };
                    final byte[] order = { 0, 2, 1, 3, 4 };
                    // Kind 8 moves the stored position before drawing, so the offsets add up:
                    // after the first two steps x has moved -4 and y +7. Clips play in the order
                    // 0, 2, 1, 3, 4.
                    RenderQueue.addImageFromShorts(72, effect[0] += moveX[effect[2]], effect[1] += moveY[effect[2]], clips[order[effect[2]]], 36, (byte)0, effect[1] + 10);
                    if (++effect[2] == order.length) {
                        GameScreen.effects.removeElementAt(i);
                    }
                    continue;
                }
                case 11: {
                    frames = new short[][] { { 0, 0, 20, 20 }, { 20, 0, 30, 30 }, { 50, 0, 26, 26 }, { 76, 0, 32, 30 }, { 0, 30, 32, 32 }, { 32, 30, 32, 32 }, { 64, 30, 32, 26 }, { 96, 30, 29, 23 } };
                    stepXRight = new byte[] { 0, -5, 2, -3, 0, 0, 0, 2 };
                    stepXLeft = new byte[] { 0, -5, 2, -3, 0, 0, 0, 2 };
                    stepY = new byte[] { 0, 5, -2, 4, 2, 1, -5, -4 };
                    imageId = 22;
                    sequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
                    for (int j = 0; j < GameScreen.gameScene.players.length; ++j) {
                        // Every player whose box overlaps a 26-wide, 6-tall strip at the effect's
                        // next position is set to state 12, whatever its team; the right and left
                        // step tables are equal for this kind, so the mirror flag does not change
                        // the test.
                        if (RenderQueue.rectsOverlap(GameScreen.gameScene.players[j].startX, GameScreen.gameScene.players[j].y, GameScreen.gameScene.players[j].width + GameScreen.gameScene.players[j].endX + GameScreen.gameScene.players[j].endY, GameScreen.gameScene.players[j].height, effect[0] + stepXRight[effect[2]], effect[1] + stepY[effect[2]], frames[2][2], 6)) {
                            GameScreen.gameScene.players[j].setStateFlagged((byte)12, GameScreen.gameScene.players[j].facingLeft);
                        }
                    }
                    break;
                }
            }
            // The mirror flag picks the left or right x step, and both steps are added to the
            // stored position before drawing, so movement builds up. Kind 0 rises 3 pixels on its
            // second step and moves 2 to the right or 3 when mirrored.
            RenderQueue.addImageFromShorts(imageId, effect[0] += ((effect[4] == 0) ? stepXRight[effect[2]] : stepXLeft[effect[2]]), effect[1] += stepY[effect[2]], frames[sequence[effect[2]]], 0x20 | 0x4, (effect[4] == 0) ? ((byte)0) : ((byte)1), 210);
            // The entry is dropped once the step passes the sequence length, so kind 0 lasts two
            // calls and kind 11 eight.
            if (++effect[2] >= sequence.length) {
                GameScreen.effects.removeElementAt(i);
            }
        }
    }
    
    /**
     * Every effect starts at step 0; mirrored is 0 for the right-facing tables and anything else
     * for the left-facing ones.
     */
    public void addEffect(final int x, final int y, final int kind, final int mirrored, final int team) {
        GameScreen.effects.addElement(new int[] { x, y, 0, kind, mirrored, team });
    }
    
    /**
     * Tick, hit flag and frame start at 0; value means something different for each kind: speed
     * for kind 0 and a countdown for kind 1.
     */
    public void spawnItem(final int x, final int y, final int kind, final int team, final int value) {
        GameScreen.streaks.addElement(new int[] { x, y, kind, team, 0, 0, 0, value });
    }
    
    /**
     * Advances streak logic once per call, walking backwards so removals do not skip entries.
     */
    public void updateStreaks() {
        for (int i = GameScreen.streaks.size() - 1; i >= 0; --i) {
            final int[] streak = (int[])GameScreen.streaks.elementAt(i);
            switch (streak[2]) {
                case 0: {
                    ++streak[4];
                    streak[1] += streak[7] * 1;
                    // Kind 0 moves by its value each tick and reverses every 50 ticks or when it
                    // leaves the band from 113 down to mapHeight minus 5. Moving up at -1 from y
                    // 114, it reaches 113, then 112, which flips the value to +1.
                    if (streak[4] % 50 == 0 || streak[1] < 103 + 10 || streak[1] > ScrollView.mapHeight - 5) {
                        streak[7] = -streak[7];
                        break;
                    }
                    break;
                }
                case 1: {
                    ++streak[4];
                    // Kind 1 counts its value down; with value 3 the fourth call takes it to -1,
                    // which spawns a kind 11 effect two pixels to the left with the streak's team
                    // and removes the streak.
                    --streak[7];
                    if (streak[7] < 0) {
                        this.addEffect(streak[0] - 2, streak[1], 11, 0, streak[3]);
                        GameScreen.streaks.removeElementAt(i);
                        break;
                    }
                    break;
                }
                case 2: {
                    ++streak[4];
                    // After a hit, drawStreaks sets the flag and zeroes the tick, so the streak
                    // lasts until its tick reaches 4 again.
                    if (streak[5] == 1 && streak[4] >= 4) {
                        GameScreen.streaks.removeElementAt(i);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Queues the sprites for every streak; kind 2 also tests for hits here, so this method changes
     * game state as well as drawing.
     */
    public void drawStreaks(final Graphics graphics) {
        for (int i = GameScreen.streaks.size() - 1; i >= 0; --i) {
            final int[] streak = (int[])GameScreen.streaks.elementAt(i);
            byte[][] frames = null;
            byte[] sequence = null;
            byte[] offsetY = null;
            byte[] offsetX = null;
            int imageId = -1;
            switch (streak[2]) {
                case 0: {
                    frames = new byte[][] { { 0, 0, 26, 14 }, { 0, 14, 26, 14 }, { 0, 28, 26, 14 } };
                    RenderQueue.drawGauge(streak[0], streak[1], 26, 4, streak[1]);
                    // Kind 0 cycles its three frames on tick modulo 3 at its current position.
                    RenderQueue.addImageFromBytes(78, streak[0], streak[1], frames[streak[4] % 3], 36, (byte)0, streak[1]);
                    break;
                }
                case 1: {
                    frames = new byte[][] { { 0, 7, 16, 19 }, { 16, 4, 21, 22 }, { 37, 0, 24, 26 } };
                    sequence = new byte[] { 0, 1, 2, 1 };
                    offsetX = new byte[] { 0, 0, -2, 0 };
                    streak[6] = sequence[streak[4] % sequence.length];
                    RenderQueue.addImageFromBytes(77, streak[0], streak[1], frames[streak[6]], 36, (byte)0, streak[1]);
                    // Kind 1 shows its remaining countdown as digits 30 pixels above it, wobbling
                    // through the 0, 1, 2, 1 frame cycle.
                    GameScreen.gameScene.drawDigits((byte)43, streak[7], streak[0] + offsetX[streak[4] % offsetX.length], streak[1] - 30, 7, 17, 600);
                    break;
                }
                case 2: {
                    frames = new byte[][] { { 0, 0, 14, 6 }, { 15, 0, 17, 9 }, { 0, 9, 24, 13 }, { 24, 9, 12, 11 } };
                    sequence = new byte[] { 0, 1, 2, 1 };
                    offsetX = new byte[] { 0, -2, -5, -2 };
                    offsetY = new byte[] { 0, 3, 5, 3 };
                    // Before a hit, kind 2 cycles frames 0, 1, 2, 1 and checks every player of
                    // another team against a 6-tall strip at its position.
                    if (streak[5] == 0) {
                        streak[6] = sequence[streak[4] % sequence.length];
                        RenderQueue.drawGauge(streak[0], streak[1], frames[streak[6]][2], 4, streak[1]);
                        RenderQueue.addImageFromBytes(3, streak[0] + offsetX[streak[4] % offsetX.length], streak[1] + offsetY[streak[4] % offsetY.length], frames[streak[6]], 36, (byte)0, streak[1] + 3);
                        for (int j = 0; j < GameScreen.gameScene.players.length; ++j) {
                            if (GameScreen.gameScene.players[j].team != streak[3] && RenderQueue.rectsOverlap(GameScreen.gameScene.players[j].startX, GameScreen.gameScene.players[j].y, GameScreen.gameScene.players[j].width + GameScreen.gameScene.players[j].endX + GameScreen.gameScene.players[j].endY, GameScreen.gameScene.players[j].height, streak[0] + offsetX[streak[4] % offsetX.length], streak[1], frames[streak[4] % frames.length][2], 6)) {
                                GameScreen.gameScene.players[j].setStateFlagged((byte)26, GameScreen.gameScene.players[j].facingLeft);
                                // Marks the hit and restarts the tick so the drift below and the
                                // removal in updateStreaks both count from zero; the value slot
                                // then holds the drift direction.
                                streak[5] = 1;
                                streak[4] = 0;
                                if (GameScreen.gameScene.players[j].facingLeft) {
                                    // The drift after a hit follows the victim's facingLeft
                                    // flag. 0 makes the streak drift left, 1 makes it drift right.
                                    streak[7] = 0;
                                }
                                else {
                                    streak[7] = 1;
                                }
                            }
                        }
                        break;
                    }
                    // After a hit only frame 3 is used, moved 4 pixels sideways per tick and up 4,
                    // 8, then back to 4 below.
                    streak[6] = 3;
                    byte[] driftX;
                    if (streak[7] == 0) {
                        driftX = new byte[] { 0, -4, -8, -12 };
                    }
                    else {
                        driftX = new byte[] { 0, 4, 8, 12 };
                    }
                    final byte[] driftY = { 0, -4, -8, 4 };
                    RenderQueue.drawGauge(streak[0], streak[1], frames[streak[6]][2], 4, streak[1]);
                    RenderQueue.addImageFromBytes(3, streak[0] + driftX[streak[4] % driftX.length], streak[1] + driftY[streak[4] % driftY.length], frames[streak[6]], 36, (byte)0, streak[1]);
                    break;
                }
            }
        }
    }
    
    /**
     * Reads six role sets, each a clip, frame and indent table. The first frame table holds one
     * byte per entry via readFrames, the other five use readFrameBlocks with five bytes per entry.
     */
    public void loadRoles() {
        this.clip1 = this.readClips("roleclip.dat");
        this.frame1 = this.readFrames("roleframe.dat");
        this.indent1 = this.readIndents("roleindent.dat");
        this.clip2 = this.readClips("role2clip.dat");
        this.frame2 = this.readFrameBlocks("role2frame.dat");
        this.indent2 = this.readIndents("role2indent.dat");
        this.clip3 = this.readClips("role3clip.dat");
        this.frame3 = this.readFrameBlocks("role3frame.dat");
        this.indent3 = this.readIndents("role3indent.dat");
        this.clip4 = this.readClips("role4clip.dat");
        this.frame4 = this.readFrameBlocks("role4frame.dat");
        this.indent4 = this.readIndents("role4indent.dat");
        this.clip5 = this.readClips("role5clip.dat");
        this.frame5 = this.readFrameBlocks("role5frame.dat");
        this.indent5 = this.readIndents("role5indent.dat");
        this.clip6 = this.readClips("role6clip.dat");
        this.frame6 = this.readFrameBlocks("role6frame.dat");
        this.indent6 = this.readIndents("role6indent.dat");
    }
    
    /**
     * Format: a big-endian short count, then four bytes per entry. If reading fails after the
     * count, the array comes back with later rows left at zero; if the count itself fails it
     * returns null.
     */
    public byte[][] readClips(final String s) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(s).toString()));
        byte[][] data = null;
        try {
            final short count = dataInputStream.readShort();
            data = new byte[(int)count][4];
            for (int i = 0; i < (int)count; ++i) {
                data[i][0] = dataInputStream.readByte();
                data[i][1] = dataInputStream.readByte();
                data[i][2] = dataInputStream.readByte();
                data[i][3] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }
    
    public byte[][] readFrames(final String s) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(s).toString()));
        byte[][] data = null;
        try {
            // Both the row count and each row length are read as signed bytes, so each must stay
            // within 0 to 127; a larger value turns negative, the allocation throws, and the catch
            // returns what was built so far.
            data = new byte[dataInputStream.readByte()][];
            for (int i = 0; i < data.length; ++i) {
                data[i] = new byte[dataInputStream.readByte()];
                for (int j = 0; j < data[i].length; ++j) {
                    data[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("error");
        }
        return data;
    }
    
    public byte[][] readFrameBlocks(final String s) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(s).toString()));
        byte[][] data = null;
        try {
            data = new byte[dataInputStream.readByte()][];
            for (int i = 0; i < data.length; ++i) {
                // each block holds five bytes per entry
                data[i] = new byte[dataInputStream.readByte() * 5];
                for (int j = 0; j < data[i].length; ++j) {
                    data[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
    
    /**
     * Format: a big-endian short count, then two bytes per entry, with the same failure handling
     * as readClips.
     */
    public byte[][] readIndents(final String s) {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(s).toString()));
        byte[][] data = null;
        try {
            final short count = dataInputStream.readShort();
            data = new byte[(int)count][2];
            for (int i = 0; i < (int)count; ++i) {
                data[i][0] = dataInputStream.readByte();
                data[i][1] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }
    
    /**
     * Resets both slots for a new run: slot 0 starts 46 pixels left of the view moving right at 8
     * per call toward player 2, slot 1 starts at the right edge moving left toward player 3, both
     * 80 pixels above their target.
     */
    public void updateSlots() {
        this.slots[0][0] = ScrollView.scrollX - 46;
        this.slots[0][1] = this.slots[0][8] = GameScreen.gameScene.players[2].y - 80;
        this.slots[0][2] = 130;
        this.slots[0][3] = GameScreen.gameScene.players[2].y;
        this.slots[0][4] = 8;
        this.slots[0][5] = 0;
        this.slots[0][6] = 0;
        this.slots[0][9] = 0;
        this.slots[1][0] = ScrollView.scrollX + 176;
        this.slots[1][1] = this.slots[1][8] = GameScreen.gameScene.players[3].y - 80;
        this.slots[1][2] = 130;
        this.slots[1][3] = GameScreen.gameScene.players[3].y;
        this.slots[1][4] = -8;
        this.slots[1][5] = 0;
        this.slots[1][6] = 0;
        this.slots[1][9] = 0;
        // Only the drawn y is kept at least 40 pixels below the top of the view; the drop y in
        // index 8 keeps the unclamped value.
        if (this.slots[1][1] < ScrollView.scrollY + 40) {
            this.slots[1][1] = ScrollView.scrollY + 40;
        }
        if (this.slots[0][1] < ScrollView.scrollY + 40) {
            this.slots[0][1] = ScrollView.scrollY + 40;
        }
    }
    
    /**
     * Moves each slot through phases: 0 travels to its target, 1 waits, 2 leaves, while a dropped
     * item falls from it until it hits.
     */
    public void updateAnims() {
        final byte[][] clips = { { 0, 0, 15, 16 }, { 15, 0, 15, 16 }, { 0, 16, 16, 16 }, { 16, 16, 16, 16 } };
        for (int i = 0; i < this.slots.length; ++i) {
            switch (this.slots[i][6]) {
                case 0: {
                    // With scrollX 0 and player 2 at x 100, slot 0 goes -46, -38, and so on; after
                    // 16 calls x is 82, x plus 26 passes 100, and it snaps back to 74 with its
                    // drop starting at x 100.
                    this.slots[i][0] += this.slots[i][4];
                    if (i == 0) {
                        if (this.slots[i][0] + 26 > GameScreen.gameScene.players[2].x) {
                            this.slots[i][0] = GameScreen.gameScene.players[2].x - 26;
                            this.slots[i][6] = 1;
                            this.slots[i][7] = this.slots[i][0] + 26;
                            break;
                        }
                        break;
                    }
                    else {
                        if (this.slots[i][0] < GameScreen.gameScene.players[3].x) {
                            this.slots[i][0] = GameScreen.gameScene.players[3].x;
                            this.slots[i][6] = 1;
                            this.slots[i][7] = this.slots[i][0];
                            break;
                        }
                        break;
                    }
                }
                case 1: {
                    // Phase 1 holds for ten calls before phase 2.
                    if (++this.slots[i][5] == 10) {
                        this.slots[i][6] = 2;
                        this.slots[i][5] = 0;
                        break;
                    }
                    break;
                }
                case 2: {
                    // Phase 2 keeps the approach velocity, so the slot carries on in the same
                    // direction.
                    this.slots[i][0] += this.slots[i][4];
                    break;
                }
            }
            RenderQueue.addImage(74, this.slots[i][0], this.slots[i][1], 36, (i == 0) ? ((byte)0) : ((byte)1), 1000);
            if (this.slots[i][6] > 0 && this.slots[i][9] == 0) {
                // The shift clears the sign bit of nextInt, so the modulo always picks one of the
                // four clips.
                RenderQueue.addImageFromBytes(34, this.slots[i][7], this.slots[i][8], clips[(GameScreen.random.nextInt() >>> 1) % clips.length], 36, (i == 0) ? ((byte)0) : ((byte)1), 999);
                this.slots[i][8] += 6;
                // Each drop can hit only once: on contact with its own target it sets the hit
                // flag, which also stops it being drawn, puts the target into state -2 and spawns
                // a kind 0 effect 10 pixels above the target's position.
                if (RenderQueue.rectsOverlap(this.slots[i][7], this.slots[i][8], 15, 15, GameScreen.gameScene.players[(i == 0) ? 2 : 3].startX, GameScreen.gameScene.players[(i == 0) ? 2 : 3].y, GameScreen.gameScene.players[(i == 0) ? 2 : 3].width + GameScreen.gameScene.players[(i == 0) ? 2 : 3].endX + GameScreen.gameScene.players[(i == 0) ? 2 : 3].endY, GameScreen.gameScene.players[(i == 0) ? 2 : 3].height) && this.slots[i][9] == 0) {
                    this.slots[i][9] = 1;
                    GameScreen.gameScene.players[(i == 0) ? 2 : 3].setStateFlagged((byte)(-2), GameScreen.gameScene.players[(i == 0) ? 2 : 3].facingLeft);
                    this.addEffect(GameScreen.gameScene.players[(i == 0) ? 2 : 3].x, GameScreen.gameScene.players[(i == 0) ? 2 : 3].y - 10, 0, GameScreen.gameScene.players[(i == 0) ? 2 : 3].facingLeft ? 1 : 0, GameScreen.gameScene.players[(i == 0) ? 2 : 3].team);
                }
            }
        }
    }
    
    public void resetAnim() {
        // Restarts the intro at phase 2 with the step counter at 0.
        this.animState = new int[] { 336, 55, 335, 55, 0, 2 };
    }
    
    public void drawBanner() {
        // While the intro is in phase 2 or 4 the view offset is held at a fixed point each call.
        switch (this.animState[5]) {
            case 2:
            case 4: {
                ScrollView.setOffset(269, 39);
                break;
            }
        }
    }
    
    /**
     * Plays the intro one step per call: phase 2 scrolls to the base image and plays clips 0, 0,
     * 1, 1, 2, 2, phase 4 waits eight more calls, and phase 3 waits for introDone to be cleared.
     * From resetAnim the two players get command 10 on the fourteenth call.
     */
    public void drawAnim() {
        final byte[][] clips = { { 0, 0, 53, 49 }, { 0, 53, 53, 30 }, { 0, 79, 53, 14 } };
        RenderQueue.addImage(46, this.animState[0], this.animState[1], 20, (byte)0, 20);
        switch (this.animState[5]) {
            case 0: {
                RenderQueue.addImageFromBytes(9, this.animState[2], this.animState[3], clips[0], 20, (byte)0, 22);
                break;
            }
            case 2: {
                final byte[] sequence = { 0, 0, 1, 1, 2, 2 };
                this.scrollView.scrollTo(this.animState[0], this.animState[1]);
                RenderQueue.addImageFromBytes(9, this.animState[2], this.animState[3], clips[sequence[this.animState[4] % sequence.length]], 20, (byte)0, 22);
                // After the sixth clip the counter restarts for phase 4, which draws only the base
                // image.
                if (++this.animState[4] == sequence.length) {
                    this.animState[5] = 4;
                    this.animState[4] = 0;
                    break;
                }
                break;
            }
            case 4: {
                if (++this.animState[4] == 8) {
                    this.animState[5] = 3;
                    this.animState[4] = 0;
                    this.introDone = true;
                    // introDone is set at the same moment both players get command 10, so message
                    // 8 clearing it sends the next call back to the still picture.
                    GameScreen.instance.gameScene.setCommand(GameScreen.instance.gameScene.players[2], 10);
                    GameScreen.instance.gameScene.setCommand(GameScreen.instance.gameScene.players[3], 10);
                    break;
                }
                break;
            }
            case 3: {
                if (!this.introDone) {
                    this.animState[5] = 0;
                    this.animState[4] = 0;
                    break;
                }
                break;
            }
        }
    }
}
