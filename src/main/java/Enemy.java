/**
 * Simulates a ball that flies along integer parabolas between fixed points in Sprite.trajectories
 * and then drops, bounces or slides. spawn, launch and chooseTarget set x, y, a per-tick
 * stepX/stepY and a separately moving targetY row, and setMode switches the numeric state and
 * restarts stateTime. tick runs the flight and scripted states (0, 31, 32, 33) and sends the ball
 * and its marker to RenderQueue. drawFrame runs the remaining states (-1, 1, 2, 3, 5, 19, 22), so
 * a ball that only gets tick stalls once its flight ends. The trajectory index it reads is a
 * static shared by every sprite.
 */
public class Enemy extends Sprite {
    static final int WIDTH_HALF = 12;
    static final int HEIGHT_HALF = 10;
    GameScreen game;
    /**
     * A kind of 0 is the counted shot ball: spawn reports it to GameScene, state 31 holds it and
     * adds an effect, and it is drawn from sprite row 0 instead of 13.
     */
    int kind;
    /**
     * Ticks left in the current parabola. frameCount always gives at least 11, and state 31 lets
     * it run negative to delay the drop.
     */
    int framesLeft;
    /**
     * Either 2 or 3, as returned by zoneOf; it picks between the two point values and is passed to
     * the shot statistics.
     */
    int zone;
    int stepX;
    int stepY;
    int unusedFlag;
    /**
     * After spawn or setPoints this holds a byte percentage that chance() tests when the flight
     * ends.
     */
    int points;
    /**
     * Per-tick change of targetY, chosen so targetY reaches its end row in about framesLeft ticks;
     * in state 5 it also moves y.
     */
    int gravity;
    /**
     * Row the marker is drawn at, and the floor that the falling states stop at.
     */
    int targetY;
    boolean active;
    /**
     * Static, so every Enemy shares it and the last chooseTarget call decides its value.
     */
    static int pathIndex;
    /**
     * Set only when a rising ball in state -1 reaches the top of its climb.
     */
    boolean finished;

    public Enemy(GameScreen ctx, int kind) {
        this.game = ctx;
        // The 13 by 13 size matches the cell drawn from image 5 in tick.
        this.width = 13;
        this.height = 13;
        this.kind = kind;
        this.depth = 6;
    }

    public void spawn(int trajectory, int x, int y, int targetY, byte state, int points, byte bounceChance, byte shooterTeam, int zone3Points) {
        // trajectoryIndex is a static field of Sprite, so this assignment changes the path seen by
        // every sprite.
        this.trajectoryIndex = trajectory;
        // The flight length depends only on horizontal distance to the start point of this
        // trajectory.
        this.framesLeft = frameCount(x, (short) this.trajectories[this.trajectoryIndex][0]);
        this.x = x;
        this.y = y;
        this.stepX = stepSize(x, (short) this.trajectories[this.trajectoryIndex][0], this.framesLeft);
        this.stepY = -arcOffset(y, (short) this.trajectories[this.trajectoryIndex][1], this.framesLeft);
        this.targetY = targetY;
        // With targetY 190, end row 170 and framesLeft 14, the step is -(20)/14 = -1 per tick.
        this.gravity = -(targetY - (short) this.trajectories[(this.trajectoryIndex / 2) + 4][1]) / this.framesLeft;
        this.state = state;
        this.active = true;
        this.team = bounceChance;    // nothing reads the ball's team
        this.shooterTeam = shooterTeam;
        this.zone = zoneOf(trajectory, x, targetY);
        int value = this.zone == 3 ? zone3Points : points;
        // When either check matches, the raw points are kept; otherwise they shrink with
        // horizontal distance from the start point.
        if (BasketballCanvas.currentState == 0 || GameScreen.state == 1) {
            this.points = points;
        } else {
            // For example, with value 60, x 227, start column 27 and mapWidth 400: 200*100/400 =
            // 50, so points become 60*50/100 = 30.
            this.points = (byte) (value * (100 - ((Math.abs(x - ((short) this.trajectories[this.trajectoryIndex][0])) * 100) / ScrollView.mapWidth)) / 100);
        }
        if (this.kind == 0) {
            GameScene.countShot(this.shooterTeam, this.zone);
        }
    }

    /**
     * Recomputes zone and distance-scaled points for a position without touching motion; unlike
     * spawn it always applies the scaling.
     */
    public void setPoints(int normal, int zone3Bonus, int x, int y, int trajectory) {
        this.zone = zoneOf(trajectory, x, y);
        int value = this.zone == 3 ? zone3Bonus : normal;
        this.points = (byte) (value * (100 - ((Math.abs(x - ((short) trajectories[trajectory][0])) * 100) / ScrollView.mapWidth)) / 100);
    }

    public void launch(int startX, int startY, int targetX, int targetY, byte state) {
        this.x = startX;
        // y starts 10 above startY while targetY starts at startY, and both then move by the same
        // stepY, so the gap stays 10.
        this.y = startY - 10;
        this.targetY = startY;
        // For a launch from (100, 150) to (180, 190), steps = max(4, 2) = 4, giving stepX 20 and
        // stepY 10.
        int steps = Math.max(Math.abs(targetX - startX) / 20, Math.abs(targetY - startY) / 20);
        if (steps < 1) {
            steps = 1;
        }
        this.stepX = (targetX - startX) / steps;
        this.stepY = (targetY - startY) / steps;
        this.gravity = this.stepY;
        this.state = state;
        this.active = true;
    }

    public void chooseTarget(int x, int y) {
        this.x = x;
        this.y = y;
        int random = GameScreen.random.nextInt() >>> 1;
        // For trajectoryIndex 0 or 1 this picks one of rows 6 to 11; for 2 or 3 it picks one of
        // rows 12 to 17.
        this.pathIndex = (((trajectoryIndex / 2) + 1) * 6) + (random % 6);
        this.framesLeft = frameCount(x, (short) this.trajectories[this.pathIndex][0]);
        this.stepX = stepSize(x, (short) this.trajectories[this.pathIndex][0], this.framesLeft);
        this.stepY = -arcOffset(y, (short) this.trajectories[this.pathIndex][1], this.framesLeft);
        this.targetY = this.trajectories[this.pathIndex][1];
        // targetY was just set to the same row, so gravity comes out 0 and targetY stays on the
        // landing row.
        this.gravity = -(targetY - (short) this.trajectories[this.pathIndex][1]) / this.framesLeft;
    }

    /**
     * For start 200 and end 40, |(-160)/10| = 16 is not under 12, so the result is 1 + 160/12 =
     * 14. Any distance under 120 gives 11.
     */
    public int frameCount(int start, int end) {
        if (Math.abs((end - start) / 10) < 12) {
            return 11;
        }
        return 1 + (Math.abs(end - start) / 12);
    }

    // Integer square root of value, scaled by 1000
    public static final long sqrt(long value) {
        if (value <= 0) {
            return 0L;
        }
        long precision = 1000000;
        long y = value * precision;
        long previous = precision;
        do {
            // Newton step for the root of value*1000000, starting from 1000000; the loop stops at
            // the first iterate that fails to decrease.
            long next = (y / previous) + previous;
            next >>= 1;
            if (next >= previous) {
                return previous;
            }
            previous = next;
        } while (true);
    }

    public int stepSize(int start, int end, int frames) {
        // Caps horizontal speed at 12 per tick, so for long distances x can end short of end after
        // frames ticks.
        int step = (end - start) / frames;
        if (step > 12) {
            step = 12;
        }
        if (step < -12) {
            step = -12;
        }
        return step;
    }

    public int arcOffset(int start, int end, int frames) {
        // Since y gains stepY each tick and stepY then grows by 1, f ticks move y by f*v +
        // f(f-1)/2. With v = -(f*f - 2d)/(2f) that totals d - f/2. For y 180 to 105 over 14 ticks:
        // (196 + 150)/28 = 12, so stepY starts at -12.
        return ((frames * frames) - ((end - start) * 2)) / (2 * frames);
    }

    public void tick() {
        if (this.active) {
            switch (this.state) {
                // Main shot flight: at the end the ball snaps to the column of row
                // (trajectoryIndex/2)+4 and either drops in (state 1) or gets a new random target
                // (state 3).
                case (byte) 0:
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    this.targetY += this.gravity;
                    this.x += this.stepX;
                    this.y += this.stepY;
                    this.stepY++;
                    this.framesLeft--;
                    if (this.framesLeft < 1) {
                        this.x = this.trajectories[(this.trajectoryIndex / 2) + 4][0];
                        this.targetY = this.trajectories[(this.trajectoryIndex / 2) + 4][1];
                        // points acts as the success percentage here.
                        if (chance(this.points)) {
                            setMode((byte) 1);
                            break;
                        }
                        setMode((byte) 3);
                        chooseTarget(this.x, this.y);
                        break;
                    }
                    break;
                // Same flight as state 0 with position updates after the check. A kind-0 ball
                // reaching framesLeft 0 waits until it reaches -3, three ticks later, before
                // dropping and adding the effect.
                case (byte) 31:
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    this.framesLeft--;
                    if (this.framesLeft < 1) {
                        this.x = this.trajectories[(this.trajectoryIndex / 2) + 4][0];
                        this.targetY = this.trajectories[(this.trajectoryIndex / 2) + 4][1];
                        this.y = this.trajectories[this.trajectoryIndex][1] - 1;
                        if (this.kind == 0) {
                            if (this.framesLeft < -2) {
                                setMode((byte) 1);
                                this.game.addEffect(this.trajectories[(this.trajectoryIndex / 2) + 4][0] - 5, this.trajectories[this.trajectoryIndex][1] + 10, 6, 0, 0);
                            }
                            break;
                        }
                        this.active = false;
                        break;
                    }
                    this.x += this.stepX;
                    this.y += this.stepY;
                    this.stepY++;
                    this.targetY += this.gravity;
                    break;
                case (byte) 32:
                    byte[][] regions = {new byte[]{0, 0, 13, 13}, new byte[]{14, 0, 17, 13}, new byte[]{32, 0, 23, 13}};
                    byte[] dx = new byte[]{0, 0, -2, 0, -3, 0};
                    byte[] dy = new byte[]{0, 0, 0, 0, 0, 0};
                    byte[] frameIdx = new byte[]{0, 0, 1, 1, 2, 2};
                    // stateTime indexes the six-entry tables, so this state lasts exactly six
                    // ticks before moving to 33.
                    this.variant = frameIdx[this.stateTime];
                    this.x += dx[this.stateTime];
                    RenderQueue.addImageFromBytes(71, this.x, this.y, regions[this.variant], 36, (byte) 0, this.y + 10);
                    this.stateTime++;
                    if (this.stateTime == frameIdx.length) {
                        setMode((byte) 33);
                        this.x = this.trajectories[this.trajectoryIndex][0] + (this.trajectoryIndex < 2 ? 0 : -7);
                        this.y = this.trajectories[this.trajectoryIndex][1] - 10;
                        break;
                    }
                    break;
                case (byte) 33:
                    // Scrolls the view only on the first of the five steps.
                    if (this.stateTime == 0 && GameScreen.state == 0) {
                        this.game.scrollView.scrollTo(this.x, this.y);
                    }
                    byte[][] frameRegions = {new byte[]{0, 0, 14, 12}, new byte[]{15, 0, 24, 21}, new byte[]{40, 0, 24, 28}, new byte[]{0, 21, 30, 15}, new byte[]{33, 29, 28, 7}};
                    byte[] dxs = new byte[]{0, -4, 0, -3, 1};
                    byte[] dys = new byte[]{0, 7, -7, -6, -8};
                    byte[] frameIdxs = new byte[]{0, 2, 1, 3, 4};
                    this.variant = frameIdxs[this.stateTime];
                    this.x += dxs[this.stateTime];
                    this.y += dys[this.stateTime];
                    RenderQueue.addImageFromBytes(72, this.x, this.y, frameRegions[this.variant], 36, (byte) 0, this.y + 10);
                    this.stateTime++;
                    if (this.stateTime == frameIdxs.length) {
                        // Hands over to the falling state with a fixed downward speed of 3.
                        setMode((byte) 1);
                        this.stepX = 0;
                        this.stepY = 3;
                        this.x += this.trajectoryIndex < 2 ? 5 : 7;
                        this.targetY = this.trajectories[(this.trajectoryIndex / 2) + 4][1];
                        break;
                    }
                    break;
            }
            // The marker at targetY is drawn in every state while active, including the scripted
            // ones.
            RenderQueue.drawGaugeAt(this.x, this.targetY, 13, 5, 5, this.targetY - 7);
            if (this.state != 32 && this.state != 33 && this.state != 4) {
                RenderQueue.addImageRegion(5, this.x, this.y, this.variant * 13, this.kind == 0 ? 0 : 13, 13, 13, 36, (byte) 0, this.targetY);
            }
        }
    }

    /**
     * Clamps to 0..99, so 0 never succeeds and anything from 99 up succeeds 99 times in 100. The
     * unsigned shift keeps the random value non-negative before % 100.
     */
    public static boolean chance(int percent) {
        int adjusted = percent;
        if (adjusted < 0) {
            adjusted = 0;
        } else if (adjusted > 99) {
            adjusted = 99;
        }
        return (GameScreen.random.nextInt() >>> 1) % 100 < adjusted;
    }

    public void setMode(byte state) {
        // Every timed state indexes its tables by stateTime, so changing state always restarts
        // them at 0.
        this.stateTime = 0;
        this.state = state;
    }

    public long solveTime(int a, int b, int c) {
        // Quadratic formula; sqrt gives the root times 1000, so it is scaled back to b's units.
        long sqrt = sqrt((b * b) - ((4 * a) * c)) / 1000;
        // The root using +sqrt is tried first; if it is negative, the root using -sqrt is used
        // instead.
        long root = (-b) + sqrt;
        long time = root / ((2 * a));
        if (time < 0) {
            time = (-b) - sqrt;
            time /= (2 * a);
        }
        return time;
    }

    public int zoneOf(int dirIndex, int x, int y) {
        int centerY = 174;
        int semiMajor = 89;
        int semiMinor = 53;
        int focusOffset = 72;
        // Columns 152 to 296 always count as zone 3, as do rows outside 121 to 227.
        if (x > 151 && x < 297) {
            return 3;
        }
        if (y >= 121 && y <= 227) {
            // Outside the ellipse when the summed distances to both foci (scaled by 1000) exceed its major axis
            if (dirIndex < 2) {
                // Foci sit at x = -10 and 134 on row 174. For example, (60, 174) is 70 and 74 from
                // them, 144 in total, which is under 178, so it is zone 2.
                int leftEdge = -27;
                if (sqrt((x - (semiMajor - focusOffset + leftEdge)) * (x - (semiMajor - focusOffset + leftEdge)) + (centerY - y) * (centerY - y))
                        + sqrt((x - (semiMajor + focusOffset + leftEdge)) * (x - (semiMajor + focusOffset + leftEdge)) + (centerY - y) * (centerY - y)) > 2 * semiMajor * 1000) {
                    return 3;
                }
            } else {
                // Mirrored ellipse with foci at x = 313 and 457.
                int leftEdge = 296;
                if (sqrt((x - (semiMajor - focusOffset + leftEdge)) * (x - (semiMajor - focusOffset + leftEdge)) + (centerY - y) * (centerY - y))
                        + sqrt((x - (semiMajor + focusOffset + leftEdge)) * (x - (semiMajor + focusOffset + leftEdge)) + (centerY - y) * (centerY - y)) > 2 * semiMajor * 1000) {
                    return 3;
                }
            }
            return 2;
        }
        return 3;
    }

    public void drawFrame() {
        if (this.active) {
            switch (this.state) {
                // Rising ball: stepY grows by 1 before moving, and when it reaches 0 the rebound
                // is counted and the ball switches to falling.
                case -1:
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    this.stepY++;
                    this.y += this.stepY;
                    if (this.stepY == 0) {
                        GameScene.countRebound(this.shooterTeam);
                        setMode((byte) 1);
                        this.finished = true;
                        return;
                    }
                    return;
                case (byte) 1:
                    // Statistics are recorded at ticks 2 and 15 of the fall, so a fall that
                    // reaches targetY sooner records fewer times.
                    if (this.stateTime == 2) {
                        GameScreen.gameScene.recordStat(this.shooterTeam, this.zone, this.stateTime);
                    } else if (this.stateTime == 15) {
                        GameScreen.gameScene.recordStat(this.shooterTeam, this.zone, this.stateTime);
                    }
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    // Falling speed grows by 1 per tick up to 8.
                    if (this.stepY < 8) {
                        this.stepY++;
                    }
                    this.y += this.stepY;
                    this.stateTime++;
                    if (this.y > this.targetY) {
                        this.y = this.targetY;
                        setMode((byte) 2);
                        return;
                    }
                    return;
                case (byte) 2:
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    // The offsets add up to 0, and y is also reset to targetY at the end. The 32
                    // steps take the ball to state 19.
                    byte[] bounceOffsets = new byte[]{-5, -5, -5, -5, 5, 5, 5, 5, -4, -4, -4, 4, 4, 4, -4, -4, 4, 4, -3, -3, 3, 3, -2, -2, 2, 2, -1, 1, -1, 1, -1, 1};
                    this.y += bounceOffsets[this.stateTime];
                    this.stateTime++;
                    if (this.stateTime == bounceOffsets.length) {
                        this.y = this.targetY;
                        setMode((byte) 19);
                        return;
                    }
                    return;
                // Like the state-0 flight, but with falling speed capped at 8; when the ticks run
                // out the ball lands on targetY and bounces.
                case (byte) 3:
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    this.targetY += this.gravity;
                    this.x += this.stepX;
                    this.y += this.stepY;
                    if (this.stepY < 8) {
                        this.stepY++;
                    }
                    this.framesLeft--;
                    if (this.framesLeft < 1) {
                        this.y = this.targetY;
                        setMode((byte) 2);
                        return;
                    }
                    return;
                case (byte) 5:
                    this.active = true;
                    this.x += this.stepX;
                    this.y += this.gravity;
                    this.targetY += this.gravity;
                    this.stateTime++;
                    if (this.stateTime == 5) {
                        // setMode resets stateTime, but the clamping below still runs on this
                        // tick.
                        setMode((byte) 19);
                    }
                    // Keeps x within 26 of each map edge, and y and targetY between 113 and
                    // mapHeight - 5.
                    this.x = (short) Math.max(26, this.x);
                    this.x = (short) Math.min(this.x, this.game.scrollView.mapWidth - 26);
                    this.targetY = (short) Math.max(103 + 10, this.targetY);
                    this.targetY = (short) Math.min(this.targetY, this.game.scrollView.mapHeight - 5);
                    this.y = (short) Math.max(103 + 10, this.y);
                    this.y = (short) Math.min(this.y, this.game.scrollView.mapHeight - 5);
                    return;
                case (byte) 19:
                    this.active = true;
                    this.variant = (byte) 0;
                    this.x = (short) Math.max(26, this.x);
                    this.x = (short) Math.min(this.x, this.game.scrollView.mapWidth - 26);
                    this.targetY = (short) Math.max(103 + 10, this.targetY);
                    this.targetY = (short) Math.min(this.targetY, this.game.scrollView.mapHeight - 5);
                    this.y = (short) Math.max(103 + 10, this.y);
                    this.y = (short) Math.min(this.y, this.game.scrollView.mapHeight - 5);
                    return;
                // Moves by stepX and stepY every tick with the same clamping and no exit condition
                // of its own.
                case (byte) 22:
                    this.active = true;
                    this.x += this.stepX;
                    this.y += this.stepY;
                    this.targetY += this.gravity;
                    this.variant = (byte) (GameScreen.frameCounter % 3);
                    this.x = (short) Math.max(26, this.x);
                    this.x = (short) Math.min(this.x, this.game.scrollView.mapWidth - 26);
                    this.targetY = (short) Math.max(103 + 10, this.targetY);
                    this.targetY = (short) Math.min(this.targetY, this.game.scrollView.mapHeight - 5);
                    this.y = (short) Math.max(103 + 10, this.y);
                    this.y = (short) Math.min(this.y, this.game.scrollView.mapHeight - 5);
                    return;
                default:
                    return;
            }
        }
    }

    public void onSignal(byte signal) {
    }
}
