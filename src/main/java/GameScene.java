/*
 * Runs a two-on-two court match. Four Callback players sit in a static array: indices 0 and 1 are
 * on team 2, whose results go to the home counters, and 2 and 3 are on team 0. startMatch loads
 * team and player records from bundled data files, replaces the player objects and zeroes every
 * counter. Each frame, updateFrame runs the per-player AI commands, ball pickups and camera, and
 * renderScene advances the clock, ticks the sprites and draws the HUD and streak background. The
 * scene mode lives in the static state2, written only through setMode, and most methods branch on
 * it. Each AI player carries a command code in command[0]; resetPlayer chooses it from who holds
 * the ball, and updateGame dispatches it each frame to a movement routine.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Uses the inherited stateTime as a frame counter for the end-of-match modes. Nearly all match
 * data is static, so every instance of this class shares one match.
 */
public class GameScene extends Sprite {
    /**
     * After startMatch each player's slot equals its array index, so slot numbers and indices can
     * be used interchangeably; partners are the same-position player on the other team (0↔2, 1↔3).
     */
    static Callback[] players;
    static int touchX, touchY;
    /**
     * Set from GameScreen.instance in the static block and overwritten by the constructor; the
     * static loaders pass it to every Callback they build.
     */
    static GameScreen app;
    static int[][] cellPositions;
    static final byte stateIdle = 0;
    static final byte stateKickoff = 1;
    static final byte stateInPlay = 2;
    static final byte stateDefend = 3;
    static final byte stateTimeout = 4;
    static final byte stateHalf = 2;
    /**
     * Index of the user-steered player, which receives handleKey input; the code here only ever
     * assigns it 0 or 1.
     */
    static int activePlayer;
    /**
     * Scene mode. 0 is set at kickoff and on side changes, 1 follows once every player is parked,
     * 3 is the 50-frame wind-down after time expires and 4 shows the scoreboard; the clock only
     * runs outside 0 and 1, and resetPlayer classifies the ball holder only in mode 2.
     */
    static byte state2;
    /**
     * Holds 2 or 0; picks the spawn-point block (0 or 4), the goal used by rollNearGoal and which
     * single player may pick up the ball in mode 0.
     */
    static byte side;
    /**
     * Highest index holding the ball in the current frame, or -1; the camera follows it, and a
     * change from prevSelectedPlayer makes updateGame re-plan the AI.
     */
    static byte selectedPlayer;
    static byte prevSelectedPlayer;
    static byte pendingMode;
    static byte pendingState;
    /**
     * rollNearGoal compares against x of entry 1 (410) when side is 2 and entry 0 (30) otherwise.
     */
    static short[][] goalPoints;
    /**
     * Zone bounds for isInZone: zone 0 is x at most 163, zone 1 is x at least 285, and the band
     * between belongs to neither.
     */
    static final short[] sidelineX;
    /**
     * Seven target spots for team 0 players who hold the ball; rightSlots is the list used for
     * team 2. Both lists must stay the same length, since setCommand draws one index for either.
     */
    static short[][] leftSlots;
    static short[][] rightSlots;
    /**
     * Three bytes per team from team.dat; startMatch uses bytes 0 and 1 as record indices into
     * property.dat.
     */
    static byte[][] teamRecords;
    static String[] teamNames;
    boolean started;
    /**
     * Two walk-off points; command 10 sends player i toward benchSlots[i % 2].
     */
    short[][] benchSlots;
    public static final byte actionIdle = 0;
    public static final byte actionMove = 1;
    public static final byte actionPass = 2;
    public static final byte actionShoot = 3;
    public static final byte actionBlock = 4;
    public static final byte actionDribble = 5;
    public static final byte actionSteal = 6;
    public static final byte actionRebound = 7;
    public static final byte actionFight = 8;
    public static final byte actionGuard = 9;
    public static final byte actionCelebrate = 10;
    public static final byte roleGuard = 0;
    public static final byte roleForward = 1;
    public static final byte roleCenter = 2;
    public static final byte rolePoint = 3;
    public static final byte roleWing = 4;
    /**
     * Slot indices reserved by pickRandomSlot, one entry per player slot, with -1 meaning free
     * after updateGame clears it. Six entries can hold at most six of the seven slot indices, so
     * at least one always stays free.
     */
    static byte[] usedSlots;
    /**
     * Frames left on the clock; drawTimer shows timeLeft / 10 as seconds, so startMatch's 2400
     * reads 4:00.
     */
    static int timeLeft;
    byte teamSize;
    byte benchSize;
    /**
     * Per-team counters: team 2 goes to the home fields, any other team to the away fields. The
     * quick fields count baskets recorded with a shot clock under 10.
     */
    static int homeScore;
    static int awayScore;
    static int homeTwos;
    static int awayTwos;
    static int homeQuickTwos;
    static int awayQuickTwos;
    static int homeThrees;
    static int awayThrees;
    static int homeQuickThrees;
    static int awayQuickThrees;
    static int homeRebounds;
    static int awayRebounds;
    static int homeTurnovers;
    static int awayTurnovers;
    static int homeAssists;
    static int awayAssists;
    /**
     * Set by handleKey after time has run out; isGameOver needs both this and an expired clock.
     */
    boolean gameEndRequested;
    /**
     * Twenty horizontal lines drawn on a black view during a controlled move. Positions are world
     * coordinates; lengths include streakBase when first created but not after a respawn.
     */
    public static short[][] streakPositions;
    public static byte[] streakLengths;
    public static final int STREAK_COUNT = 20;
    public static int streakBase;
    /**
     * Vertical range, from scrollY, in which respawned streaks are placed.
     */
    int fieldHeight;
    /**
     * Vertical shift for all streaks; drawStreaks applies half of it.
     */
    int streakOffset;
    /**
     * Shot power from 0 to 100, grown by updatePower and shown by drawPowerBar; it can overshoot
     * to 102 for one frame before being pinned back to 100.
     */
    int powerMeter;
    /**
     * Growth per frame near the far end of the court; half of it (2) applies in the middle band.
     */
    byte powerRate;

    /**
     * Fills all four slots with placeholder players named "kbz0" to "kbz3" with fixed stats, all
     * on team 2, so the array holds objects before startMatch's loader replaces some or all of
     * them.
     */
    public GameScene(GameScreen gs) {
        this.benchSlots = new short[][] { { 320, 110 }, { 390, 110 } };
        this.teamSize = 3;
        this.benchSize = 3;
        this.fieldHeight = 208;
        this.streakOffset = 0;
        this.powerRate = 4;
        app = gs;
        for (int i = 0; i < 4; ++i) {
            GameScene.players[i] = new Callback(GameScene.app, 0, new StringBuffer().append("kbz").append(i).toString(), 50, 10, 25, 4, 10, 10, i, i, i, i, 0, 0, 30);
            GameScene.players[i].team = 2;
        }
    }

    /**
     * Stores the last touch position in the shared static fields.
     */
    public void setTouchPoint(int x, int y) {
        GameScene.touchX = x;
        GameScene.touchY = y;
    }

    /**
     * Gives each pair one sprite frame set, players 0 and 1 the left type and 2 and 3 the right
     * type, and prints both values to standard output.
     */
    public static void setTeamTypes(int lefttype, int righttype) {
        GameScene.players[0].frameSet = lefttype;
        GameScene.players[1].frameSet = lefttype;
        GameScene.players[2].frameSet = righttype;
        GameScene.players[3].frameSet = righttype;
        System.out.println(new StringBuffer().append("lefttype=").append(lefttype).append("    righttype=").append(righttype).toString());
    }

    /**
     * Resets everything for a new match. With vertical set, only secondTeam's two players are
     * loaded, into indices 2 and 3, and indices 0 and 1 keep their current objects; otherwise
     * firstTeam fills 0 and 1 and secondTeam fills 2 and 3.
     */
    public void startMatch(final int firstTeam, final int secondTeam, final boolean vertical) {
        this.powerMeter = 0;
        this.gameEndRequested = false;
        this.stateTime = 0;
        // Overrides the static initial 600 with 2400 frames, shown as 4:00.
        GameScene.timeLeft = 2400;
        // Must run before the copies below, which read teamRecords.
        loadTeams();
        byte[] o = null;
        if (vertical) {
            o = new byte[2];
            for (int k = 0; k < 2; ++k) {
                o[k] = GameScene.teamRecords[secondTeam][k];
            }
        }
        else {
            o = new byte[4];
            for (int k = 0; k < 2; ++k) {
                o[k] = GameScene.teamRecords[firstTeam][k];
            }
            for (int k = 2; k < 4; ++k) {
                o[k] = GameScene.teamRecords[secondTeam][k - 2];
            }
        }
        // Runs before the loops below because it replaces Callback objects; team, slot, partner
        // and the standing state are then set on the new objects. A record index that appears
        // twice in o fills only its first position.
        loadProperties(o, vertical);
        // Team 2 players get partner i + 2; both teams start standing in state and mode 19, with a
        // fresh stateTime and unfrozen so resetPlayer will act on them.
        for (int i = 0; i < 2; ++i) {
            GameScene.players[i].team = 2;
            GameScene.players[i].slot = i;
            GameScene.players[i].partner = i + 2;
            GameScene.players[i].state = 19;
            GameScene.players[i].lastState = 19;
            GameScene.players[i].stateTime = 0;
            GameScene.players[i].setMode((byte)19);
            GameScene.players[i].frozen = false;
        }
        for (int i = 2; i < 4; ++i) {
            GameScene.players[i].team = 0;
            GameScene.players[i].slot = i;
            GameScene.players[i].partner = i - 2;
            GameScene.players[i].state = 19;
            GameScene.players[i].lastState = 19;
            GameScene.players[i].stateTime = 0;
            GameScene.players[i].setMode((byte)19);
            GameScene.players[i].frozen = false;
        }
        // Player 0 starts holding the ball, so the ball itself is inactive until a throw releases
        // it.
        GameScene.players[0].hasBall = true;
        GameScene.players[1].hasBall = false;
        GameScene.players[2].hasBall = false;
        GameScene.players[3].hasBall = false;
        this.app.ball.active = false;
        this.app.ball.setMode((byte)4);
        GameScene.selectedPlayer = -1;
        GameScene.activePlayer = 0;
        // Side 2 with mode 0 means team 2 kicks off: selectReceiver then lets only player 0 pick
        // up a loose ball.
        GameScene.side = 2;
        this.setMode((byte)0);
        initStreaks();
        GameScene.homeScore = 0;
        GameScene.awayScore = 0;
        GameScene.homeTwos = 0;
        GameScene.awayTwos = 0;
        GameScene.homeQuickTwos = 0;
        GameScene.awayQuickTwos = 0;
        GameScene.homeThrees = 0;
        GameScene.awayThrees = 0;
        GameScene.homeQuickThrees = 0;
        GameScene.awayQuickThrees = 0;
        GameScene.homeRebounds = 0;
        GameScene.awayRebounds = 0;
        GameScene.homeTurnovers = 0;
        GameScene.awayTurnovers = 0;
        GameScene.homeAssists = 0;
        GameScene.awayAssists = 0;
    }

    /**
     * Hands the kickoff to the other team: nextSide 2 gives side 0, any other value gives side 2.
     * In mode 0 resetPlayer sends each unfrozen player to its kickoff spot with command 7, unless
     * it is already parked with command 8.
     */
    public void switchSide(final int nextSide) {
        GameScene.side = (byte)((nextSide == 2) ? 0 : 2);
        this.setMode((byte)0);
        for (int i = 0; i < GameScene.players.length; ++i) {
            this.resetPlayer(GameScene.players[i]);
        }
    }

    public static void idleHookA() {
    }

    public static void idleHookB() {
    }

    /**
     * Chooses a player's next AI command from the scene mode. Mode 0: command 7 (walk to the
     * kickoff spot) unless already parked on 8. Mode 2, from classifyPlayer: nobody holds the ball
     * → 0 chase the ball; the other opposing player holds it → 6 guardSlot; a teammate holds it →
     * 2 defendBall; the partner holds it → 3 approach the partner; this player holds it → 1 walk
     * to a free slot. Frozen players and other modes keep their command.
     */
    public void resetPlayer(final Callback p) {
        if (p.frozen) {
            return;
        }
        switch (GameScene.state2) {
            case 0: {
                if (p.command[0] != 8) {
                    this.setCommand(p, 7);
                    break;
                }
                break;
            }
            case 2: {
                switch (classifyPlayer(p)) {
                    case 0: {
                        this.setCommand(p, 0);
                        break;
                    }
                    case 1: {
                        this.setCommand(p, 6);
                        break;
                    }
                    case 2: {
                        this.setCommand(p, 2);
                        break;
                    }
                    case 3: {
                        this.setCommand(p, 3);
                        break;
                    }
                    case 4: {
                        this.setCommand(p, 1);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Values over 99 become 99 and values under 1 become 0, so a roll is never certain. The >>> 1
     * drops the sign bit, giving a non-negative draw whose remainder 0..99 is compared; with
     * percent 10, remainders 0 to 9 succeed.
     */
    public static boolean rollPercent(int percent) {
        if (percent > 99) {
            percent = 99;
        }
        if (percent < 1) {
            percent = 0;
        }
        return (GameScreen.random.nextInt() >>> 1) % 100 < percent;
    }

    /**
     * 10% when x is within 190 px of the goal picked by side, 1% otherwise; for side 2 the goal x
     * is 410, so x from 221 to 599 gets the higher chance.
     */
    public boolean rollNearGoal(final int x, final int side) {
        if (Math.abs(x - GameScene.goalPoints[(side == 2) ? 1 : 0][0]) < 190) {
            return rollPercent(10);
        }
        return rollPercent(1);
    }

    /**
     * True only when every player's command is 8 (parked); updateGame uses it in mode 0 to move on
     * to mode 1.
     */
    public boolean allPlayersDone() {
        for (int i = 0; i < GameScene.players.length; ++i) {
            if (GameScene.players[i].command[0] != 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-frame AI pass: finds the ball holder, hands steering between players 0 and 1, re-plans
     * when the holder changes, runs each eligible player's command and draws the players.
     */
    public void updateGame() {
        GameScene.prevSelectedPlayer = GameScene.selectedPlayer;
        GameScene.selectedPlayer = -1;
        // Later indices win, so selectedPlayer ends as the highest holder. In modes 3 and 4 a
        // holder stops counting once its stateTime passes 1.
        for (int i = 0; i < GameScene.players.length; ++i) {
            if (((GameScene.state2 == 3 || GameScene.state2 == 4) && GameScene.players[i].stateTime > 1) || !GameScene.players[i].hasBall) {
                continue;
            }
            GameScene.selectedPlayer = (byte)i;
        }
        // If the steered player leaves the view band (box widened 10 px on each side) while not
        // holding the ball, steering passes to its teammate, but only if that teammate is on
        // screen.
        if (!RenderQueue.isOnScreen(GameScene.players[GameScene.activePlayer].x - 10, GameScene.players[GameScene.activePlayer].y, GameScene.players[GameScene.activePlayer].width + 20, GameScene.players[GameScene.activePlayer].depth, 36) && !GameScene.players[GameScene.activePlayer].hasBall) {
            if (GameScene.activePlayer == 0 && RenderQueue.isOnScreen(GameScene.players[1].x, GameScene.players[1].y, GameScene.players[1].width, GameScene.players[1].depth, 36)) {
                GameScene.activePlayer = 1;
            }
            else if (GameScene.activePlayer == 1 && RenderQueue.isOnScreen(GameScene.players[0].x, GameScene.players[0].y, GameScene.players[0].width, GameScene.players[0].depth, 36)) {
                GameScene.activePlayer = 0;
            }
        }
        // Once every player is parked in mode 0, the scene moves to mode 1; the clock still does
        // not run there.
        if (this.allPlayersDone() && GameScene.state2 == 0) {
            this.setMode((byte)1);
        }
        for (int i = 0; i < GameScene.players.length; ++i) {
            // A change of ball holder clears all slot reservations and re-plans: team 2 players
            // always, team 0 players only while app.introDone is false.
            if (GameScene.selectedPlayer != GameScene.prevSelectedPlayer) {
                for (int idx = 0; idx < GameScene.usedSlots.length; ++idx) {
                    GameScene.usedSlots[idx] = -1;
                }
                if (i < 2) {
                    this.resetPlayer(GameScene.players[i]);
                }
                else if (!GameScene.app.introDone) {
                    this.resetPlayer(GameScene.players[i]);
                }
            }
            // AI acts only when no player is in a state above 29 (findControlledPlayer gives -1),
            // only for a standing or walking player (state 19 or 20), and never for the steered
            // player except in mode 0, when it too walks to its spot.
            if (this.findControlledPlayer() == -1 && (GameScene.activePlayer != i || GameScene.state2 == 0) && (GameScene.players[i].state == 19 || GameScene.players[i].state == 20)) {
                // command[0] picks the routine; command[1] and command[2] carry extra data for
                // code 1 (target x and y) and code 4 (frames left).
                switch (GameScene.players[i].command[0]) {
                    case 9: {
                        this.chaseNearestPlayer(GameScene.players[i]);
                        break;
                    }
                    case 10: {
                        // Command 10: player i heads to bench point i % 2, releasing the ball on
                        // the way if it holds it.
                        this.shootAt(GameScene.players[i], this.benchSlots[i % 2][0], this.benchSlots[i % 2][1]);
                        break;
                    }
                    case 7: {
                        this.guardPosition(GameScene.players[i]);
                        break;
                    }
                    case 1: {
                        this.moveToTarget(GameScene.players[i], GameScene.players[i].command[1], GameScene.players[i].command[2]);
                        break;
                    }
                    case 8: {
                        this.checkIdle(GameScene.players[i]);
                        break;
                    }
                    case 6: {
                        this.guardSlot(GameScene.players[i]);
                        break;
                    }
                    case 2: {
                        this.defendBall(GameScene.players[i]);
                        break;
                    }
                    case 0: {
                        this.moveToBall(GameScene.players[i]);
                        break;
                    }
                    case 4: {
                        this.countdownPlayer(GameScene.players[i]);
                        break;
                    }
                    case 5: {
                        this.waitFor(GameScene.players[i]);
                        break;
                    }
                    case 3: {
                        approachPlayer(GameScene.players[i], GameScene.players[GameScene.players[i].partner]);
                        break;
                    }
                }
            }
            // While a player is in a state above 29, only that player's drawFrame runs; otherwise
            // every player draws.
            if (GameScene.players[i].slot == this.findControlledPlayer() || this.findControlledPlayer() == -1) {
                GameScene.players[i].drawFrame();
            }
        }
    }

    /**
     * Stores a command code and its data. Codes 0, 2, 3 and 5 to 10 only set command[0]; 1 also
     * reserves a target spot; 4 also loads a countdown. Codes outside 0..10 leave the command
     * unchanged.
     */
    public void setCommand(final Callback p, final int order) {
        short slotX = 0;
        short slotY = 0;
        switch (order) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                p.command[0] = (short)order;
                break;
            }
            case 1: {
                // Reserves a free slot index under this player's slot. Team 0 uses leftSlots and
                // team 2 rightSlots; any other team value leaves the target at (0, 0).
                final byte slotIndex = pickRandomSlot(p.slot, GameScene.leftSlots.length);
                switch (p.team) {
                    case 0: {
                        slotX = GameScene.leftSlots[slotIndex][0];
                        slotY = GameScene.leftSlots[slotIndex][1];
                        break;
                    }
                    case 2: {
                        slotX = GameScene.rightSlots[slotIndex][0];
                        slotY = GameScene.rightSlots[slotIndex][1];
                        break;
                    }
                }
                p.command[0] = (short)order;
                p.command[1] = slotX;
                p.command[2] = slotY;
                break;
            }
            case 4: {
                p.command[0] = (short)order;
                // The countdown length comes from the player's waitTimer and is consumed by
                // countdownPlayer, one per call.
                p.command[1] = (short)p.waitTimer;
                break;
            }
        }
    }

    /**
     * Command 7 handler. Kickoff spots come from Sprite.spawnPoints: entries 0..3 when side is 2,
     * 4..7 otherwise, indexed by slot. The kicker (slot 0 on side 2, slot 2 on side 0) first
     * chases the ball, then walks to its spot once it holds it.
     */
    public void guardPosition(final Callback p) {
        final int idx = (GameScene.side == 2) ? 0 : 4;
        if (((p.slot == 0 && GameScene.side == 2) || (p.slot == 2 && GameScene.side == 0)) && !p.hasBall) {
            this.moveToBall(p);
        }
        else {
            this.moveToPoint(p, Sprite.spawnPoints[idx + p.slot][0], Sprite.spawnPoints[idx + p.slot][1]);
        }
    }

    /**
     * Arrival means the player's box overlaps a same-sized box placed at the point. On arrival the
     * player stands, faces the play and parks with command 8; otherwise moveTowardBox steers it
     * one step.
     */
    public void moveToPoint(final Callback p, final int xPoint, final int yPoint) {
        if (RenderQueue.rectsOverlap(p.x, p.y, p.width, p.height, xPoint, yPoint, p.width, p.height)) {
            p.setMode((byte)19);
            // The kicker faces right on side 2 and left on side 0; every other player faces left
            // when side is 2 and right otherwise. Indexing by p.slot relies on slot equalling the
            // array index.
            if (p.slot == 0 && GameScene.side == 2) {
                GameScene.players[p.slot].facingLeft = false;
            }
            else if (p.slot == 2 && GameScene.side == 0) {
                GameScene.players[p.slot].facingLeft = true;
            }
            else {
                GameScene.players[p.slot].facingLeft = (GameScene.side == 2);
            }
            this.setCommand(p, 8);
        }
        else {
            moveTowardBox(p, xPoint, yPoint, p.width, p.height);
        }
    }

    /**
     * Command 8 handler: a parked player that holds the ball sends key code 49 to its own onKey;
     * without the ball nothing happens.
     */
    public void checkIdle(final Callback p) {
        if (p.hasBall) {
            p.onKey(49);
        }
    }

    /**
     * Command 5 handler: on each frame the player stands in state 19, it sends key code 53 to
     * itself.
     */
    public void waitFor(final Callback p) {
        if (p.state == 19) {
            p.onKey(53);
        }
    }

    /**
     * Command 4 handler: keeps the player standing and counts command[1] down once per call,
     * re-planning when it reaches 0 or below. A countdown of 0 or less re-plans on the first call.
     */
    public void countdownPlayer(final Callback p) {
        if (p.state != 19) {
            p.setMode((byte)19);
        }
        if (--p.command[1] <= 0) {
            this.resetPlayer(p);
        }
    }

    /**
     * Compares centres, x + width / 2 and y - height / 2, so y is the bottom edge. Within 30 px
     * horizontally and the mover's height vertically, the mover faces the target (direction 3 when
     * the target is to the right, 2 otherwise) and stands, sending key 53 once already standing.
     * Otherwise it walks to a point beside the target on the mover's side.
     */
    public static void approachPlayer(final Callback mover, final Callback target) {
        final int myX = mover.x + mover.width / 2;
        final int myY = mover.y - mover.height / 2;
        final int tX = target.x + target.width / 2;
        final int tY = target.y - target.height / 2;
        if (Math.abs(myX - tX) < 30 && Math.abs(myY - tY) < mover.height) {
            if (myX < tX) {
                mover.setDirection((byte)3);
            }
            else {
                mover.setDirection((byte)2);
            }
            if (mover.state != 19) {
                mover.setMode((byte)19);
            }
            else {
                mover.onKey(53);
            }
        }
        else {
            // Example: mover centre 100, target centre 200, target.x 190 → offset min(100, 25) =
            // 25, and the target is to the right, so goalX = 165. A goalX under 20 or over 400
            // flips to the target's other side.
            final int offset = Math.min(Math.abs(myX - tX), 25);
            int goalX = target.x + ((tX < myX) ? offset : -offset);
            if (goalX < 20) {
                goalX = target.x + offset;
            }
            else if (goalX > 400) {
                goalX = target.x - offset;
            }
            moveTowardBox(mover, goalX, target.y, target.width, target.height);
        }
    }

    /**
     * Command 9: picks the opponent (indices 2 and 3 for team 2, 0 and 1 otherwise) with the
     * smallest Manhattan distance below 2000 and approaches it.
     */
    public void chaseNearestPlayer(final Callback me) {
        int nearest = -1;
        int closest = 2000;
        for (int i = 0; i < GameScene.players.length; ++i) {
            final boolean isOpponent = (me.team == 2) ? (i >= 2) : (i < 2);
            if (isOpponent) {
                final int dist = Math.abs(GameScene.players[i].x - me.x) + Math.abs(GameScene.players[i].y - me.y);
                if (dist < closest) {
                    closest = dist;
                    nearest = i;
                }
            }
        }
        approachPlayer(me, GameScene.players[nearest]);
    }

    /**
     * Zone 0 is the left area up to sidelineX[0], zone 1 the right area from sidelineX[1]; any
     * other zone number never matches.
     */
    public boolean isInZone(final Callback p, final int zone) {
        switch (zone) {
            case 0: {
                return p.x <= GameScene.sidelineX[0];
            }
            case 1: {
                return p.x >= GameScene.sidelineX[1];
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Collects opponents in the zone whose actionLock is 0 or less (at most two, which the
     * two-entry buffer holds), then returns the nearest by Manhattan distance, or -1 when none
     * qualify.
     */
    public int findOpenPlayer(final Callback me, final int zone) {
        final byte[] eligible = new byte[2];
        byte eligibleCount = 0;
        for (int i = 0; i < GameScene.players.length; ++i) {
            if ((me.team == 2) ? (i >= 2) : (i < 2)) {
                if (GameScene.players[i].actionLock <= 0) {
                    if (this.isInZone(GameScene.players[i], zone)) {
                        eligible[eligibleCount++] = (byte)i;
                    }
                }
            }
        }
        byte chosen = -1;
        if (eligibleCount > 0) {
            int closest = 2000;
            for (int i = 0; i < eligibleCount; ++i) {
                final int dist = Math.abs(GameScene.players[eligible[i]].x - me.x) + Math.abs(GameScene.players[eligible[i]].y - me.y);
                if (dist < closest) {
                    closest = dist;
                    chosen = eligible[i];
                }
            }
            return chosen;
        }
        return chosen;
    }

    /**
     * Command 2 (a teammate holds the ball): team 2 works in zone 1 and team 0 in zone 0. Outside
     * the zone the player walks toward the zone's boundary x at its own y; inside, it closes on
     * the nearest free opponent there, or stands if there is none.
     */
    public void defendBall(final Callback p) {
        final int zone = (p.team == 2) ? 1 : 0;
        if (this.isInZone(p, zone)) {
            byte candidate = (byte)this.findOpenPlayer(p, zone);
            if (candidate == -1) {
                p.setMode((byte)19);
            }
            else {
                approachPlayer(p, GameScene.players[candidate]);
            }
        }
        else {
            moveTowardBox(p, GameScene.sidelineX[zone], p.y, p.width, p.height);
        }
    }

    /**
     * Command 6 (an opponent holds the ball): same logic as defendBall with the zones swapped,
     * team 2 using zone 0 and team 0 zone 1.
     */
    public void guardSlot(final Callback p) {
        final int zone = (p.team == 2) ? 0 : 1;
        if (this.isInZone(p, zone)) {
            byte candidate = (byte)this.findOpenPlayer(p, zone);
            if (candidate == -1) {
                p.setMode((byte)19);
            }
            else {
                approachPlayer(p, GameScene.players[candidate]);
            }
        }
        else {
            moveTowardBox(p, GameScene.sidelineX[zone], p.y, p.width, p.height);
        }
    }

    /**
     * Command 1 handler: walks to the reserved slot. On arrival a ball holder switches to command
     * 5 (repeated key 53) and a player without the ball to command 4 (timed wait, then re-plan).
     */
    public void moveToTarget(final Callback p, final int targetX, final int targetY) {
        if (RenderQueue.rectsOverlap(p.x, p.y, p.width, p.height, targetX, targetY, p.width, p.height)) {
            p.setMode((byte)19);
            if (p.hasBall) {
                this.setCommand(p, 5);
            }
            else {
                this.setCommand(p, 4);
            }
        }
        else {
            moveTowardBox(p, targetX, targetY, p.width, p.height);
        }
    }

    /**
     * Sets actionLock to 100, which findOpenPlayer and findBlockingSlot test. While the player
     * holds the ball, it throws from its own position with random drift: stepX in -5..4, and stepY
     * in -4..3, which is also copied to gravity. On reaching the target the player enters mode -4
     * and is re-planned.
     */
    public void shootAt(final Callback p, final int xTarget, final int yTarget) {
        p.actionLock = 100;
        if (p.hasBall) {
            p.hasBall = false;
            this.app.ball.x = p.x;
            this.app.ball.y = p.y;
            this.app.ball.targetY = p.y;
            this.app.ball.stepX = Math.abs(GameScreen.random.nextInt()) % 10 - 5;
            this.app.ball.gravity = (this.app.ball.stepY = Math.abs(GameScreen.random.nextInt()) % 8 - 4);
            this.app.ball.active = true;
            this.app.ball.setMode((byte)5);
        }
        if (RenderQueue.rectsOverlap(p.x, p.y, p.width, p.height, xTarget, yTarget, p.width, p.height)) {
            p.setMode((byte)(-4));
            this.resetPlayer(p);
        }
        else {
            moveTowardBox(p, xTarget, yTarget, p.width, p.height);
        }
    }

    /**
     * Returns the first opponent (indices 2..3 for team 2, 0..1 otherwise) with no action lock
     * whose box overlaps the ball's ground box, widened 20 px on each side, moved 10 px down and
     * made 20 px taller; -1 if none.
     */
    public byte findBlockingSlot(final Callback me) {
        final int start = (me.team == 2) ? 2 : 0;
        for (int i = start; i < start + 2; ++i) {
            if (GameScene.players[i].actionLock <= 0 && RenderQueue.rectsOverlap(GameScene.players[i].x, GameScene.players[i].y, GameScene.players[i].width, GameScene.players[i].height, this.app.ball.x - 20, this.app.ball.targetY + 10, this.app.ball.width + 40, this.app.ball.height + 20)) {
                return (byte)i;
            }
        }
        return -1;
    }

    /**
     * Command 0. If an opponent is near the ball, the player goes for that opponent instead.
     * Otherwise the player enters mode 24 when it is within a 5 px margin of the ball's ground
     * spot, on layer 0, with the ball 31 to 49 px above targetY. Touching the ground spot, it
     * stands and re-plans; otherwise it steps toward that spot.
     */
    public void moveToBall(final Callback p) {
        final byte blocker = this.findBlockingSlot(p);
        if (blocker == -1) {
            if (RenderQueue.rectsOverlap(p.x, p.y, p.width, p.height, this.app.ball.x - 5, this.app.ball.targetY + 3, this.app.ball.width + 10, this.app.ball.height + 6) && p.layer == 0 && this.app.ball.targetY - this.app.ball.y > 30 && this.app.ball.targetY - this.app.ball.y < 50) {
                p.setMode((byte)24);
            }
            else if (RenderQueue.rectsOverlap(p.x, p.y, p.width, p.height, this.app.ball.x, this.app.ball.targetY, this.app.ball.width, this.app.ball.height)) {
                p.setMode((byte)19);
                this.resetPlayer(p);
            }
            else {
                moveTowardBox(p, this.app.ball.x, this.app.ball.targetY, this.app.ball.width, this.app.ball.height);
            }
        }
        else {
            approachPlayer(p, GameScene.players[blocker]);
        }
    }

    /**
     * Sets walking mode 20 and picks one of four directions along the axis with the larger centre
     * gap; ties go vertical. Example: dx 40, dy 10 → horizontal, direction 3 if the target is to
     * the right, else 2. If dy is larger, direction 1 when the target is lower (larger y),
     * otherwise 0.
     */
    public static void moveTowardBox(final Callback p, final int tx, final int ty, final int tw, final int th) {
        final int myX = p.x + p.width / 2;
        final int myY = p.y - p.height / 2;
        final int tgtX = tx + tw / 2;
        final int tgtY = ty - th / 2;
        if (p.state != 20) {
            p.setMode((byte)20);
        }
        if (Math.abs(myX - tgtX) > Math.abs(myY - tgtY)) {
            if (myX < tgtX) {
                p.setDirection((byte)3);
            }
            else {
                p.setDirection((byte)2);
            }
        }
        else if (myY < tgtY) {
            p.setDirection((byte)1);
        }
        else {
            p.setDirection((byte)0);
        }
    }

    /**
     * Looks at the first ball holder in index order and returns 3 if it is me.partner, 4 if it is
     * me, 2 if on my team and 1 otherwise; 0 when nobody holds the ball. The partner test comes
     * first, and startMatch puts partners on the other team.
     */
    public static byte classifyPlayer(final Callback me) {
        for (int i = 0; i < GameScene.players.length; ++i) {
            if (GameScene.players[i].hasBall) {
                if (GameScene.players[i].slot == me.partner) {
                    return 3;
                }
                if (GameScene.players[i].slot == me.slot) {
                    return 4;
                }
                if (GameScene.players[i].team == me.team) {
                    return 2;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws non-negative random indices below total until one is not in usedSlots, then records it
     * under the caller's slot. The one caller passes the slot list length, 7, and at most six
     * indices are reserved, so the loop ends.
     */
    public static byte pickRandomSlot(final int playerSlot, final int total) {
        int idx;
        do {
            idx = (GameScreen.random.nextInt() >>> 1) % total;
        } while (isSlotUsed(idx));
        GameScene.usedSlots[playerSlot] = (byte)idx;
        return (byte)idx;
    }

    /**
     * Linear search over all six reservations; a -1 entry never equals a valid index.
     */
    private static boolean isSlotUsed(final int idx) {
        for (int i = 0; i < GameScene.usedSlots.length; ++i) {
            if (GameScene.usedSlots[i] == idx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds points to the home score for team 2 and to the away score for any other team. Baskets
     * with shotClock under 10 also count as quick: points 2 as a quick two, any other value as a
     * quick three. Plain two and three totals are kept by countShot.
     */
    public void recordStat(final int team, final int points, final int shotClock) {
        if (team == 2) {
            GameScene.homeScore += points;
            if (shotClock < 10) {
                if (points == 2) {
                    ++GameScene.homeQuickTwos;
                }
                else {
                    ++GameScene.homeQuickThrees;
                }
            }
        }
        else {
            GameScene.awayScore += points;
            if (shotClock < 10) {
                if (points == 2) {
                    ++GameScene.awayQuickTwos;
                }
                else {
                    ++GameScene.awayQuickThrees;
                }
            }
        }
    }

    /**
     * Panel image 66, then the number in digit image 43. One-digit values start at x + 18 instead
     * of x + 14, shifting them 4 px right so they sit nearer the panel's middle.
     */
    public static void drawScore(final int x, final int y, final int value) {
        RenderQueue.addImage(66, x, y, 20, (byte)0, 500);
        drawDigits((byte)43, value, (value < 10) ? (x + 18) : (x + 14), y + 4, 7, 17, 600);
    }

    /**
     * frames / 10 gives the seconds shown: minutes at textX + 9, the separator at + 16, then the
     * seconds as two digits. Example: 735 → 73 s → "1:13"; 650 → 65 s → a zero at + 20 and 5 at +
     * 28, "1:05"; 600 → two zeros, "1:00".
     */
    public static void drawTimer(final int x, final int y, final int frames) {
        RenderQueue.addImage(76, x, y, 17, (byte)0, 500);
        final int textY = y + 3;
        final int textX = x - 20;
        drawDigits((byte)42, frames / 10 / 60, textX + 9, textY, 6, 20, 600);
        drawDigits((byte)42, -99999, textX + 16, textY - 1, 6, 20, 600);
        if (frames / 10 % 60 == 0) {
            drawDigits((byte)42, 0, textX + 20, textY, 6, 20, 600);
            drawDigits((byte)42, 0, textX + 28, textY, 6, 20, 600);
        }
        else if (frames / 10 % 60 < 10) {
            drawDigits((byte)42, 0, textX + 20, textY, 6, 20, 600);
            drawDigits((byte)42, frames / 10 % 60, textX + 28, textY, 6, 20, 600);
        }
        else {
            drawDigits((byte)42, frames / 10 % 60, textX + 20, textY, 6, 20, 600);
        }
    }

    /**
     * Draws a non-negative value with its most significant digit at x and each later digit 7 px to
     * the right, whatever charW is. Each glyph is charW wide and 9 high, and digit d is cut from
     * source x d * charW. Example: 305 → collected as 5, 0, 3 and drawn 3, 0, 5 at x, x + 7 and x
     * + 14. Zero still draws one digit because the loop body runs once.
     */
    public static void drawDigits(final byte img, final int value, final int x, final int y, final int charW, final int anchor, final int z) {
        final int glyphHeight = 9;
        // -99999 draws the separator glyph stored after the ten digits
        if (value == -99999) {
            RenderQueue.addImageRegion(img, x, y, charW * 10, 0, charW, glyphHeight, anchor, (byte)0, z);
            return;
        }
        final int spacing = 7;
        int remaining = value;
        final int[] digits = new int[10];
        int digitCount = 0;
        do {
            digits[digitCount] = remaining % 10;
            remaining /= 10;
            ++digitCount;
        } while (remaining > 0);
        for (int i = 0; i < digitCount; ++i) {
            RenderQueue.addImageRegion(img, x + i * spacing, y, digits[digitCount - 1 - i] * charW, 0, charW, glyphHeight, anchor, (byte)0, z);
        }
    }

    /**
     * Returns the index of the first player, in index order, whose state is above 29. States 30
     * and 41 count only while stateTime is 6 or less; past that the method returns -1 without
     * checking later players. It also gives -1 when no state is above 29.
     */
    public int findControlledPlayer() {
        for (int i = 0; i < GameScene.players.length; ++i) {
            if (GameScene.players[i].state > 29) {
                if ((GameScene.players[i].state != 30 || GameScene.players[i].stateTime <= 6) && (GameScene.players[i].state != 41 || GameScene.players[i].stateTime <= 6)) {
                    return i;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Per-frame logic: the AI pass first, then, outside modes 3 and 4, power meter, ball, pickups,
     * camera, banner, collisions and streaks. The camera follows the holder's x and startY; with a
     * loose ball it follows the ball's x and its targetY in ball state 2, or its drawn y
     * otherwise.
     */
    public void updateFrame() {
        this.updateGame();
        if (GameScene.state2 == 3 || GameScene.state2 == 4) {
            return;
        }
        this.updatePower();
        this.app.ball.drawFrame();
        this.selectReceiver();
        if (GameScene.selectedPlayer == -1) {
            if (this.app.ball.state == 2) {
                this.app.scrollView.scrollTo(this.app.ball.x, this.app.ball.targetY);
            }
            else {
                this.app.scrollView.scrollTo(this.app.ball.x, this.app.ball.y);
            }
        }
        else {
            this.app.scrollView.scrollTo(GameScene.players[GameScene.selectedPlayer].x, GameScene.players[GameScene.selectedPlayer].startY);
        }
        this.app.drawBanner();
        this.app.updateCollisions();
        this.app.updateStreaks();
    }

    /**
     * Draws and advances one frame according to the scene mode.
     */
    public void renderScene(final Graphics g) {
        switch (GameScene.state2) {
            case 4: {
                // Mode 4: scoreboard with two fixed team labels. After 100 frames, with
                // GameScreen.state 0, a home win sets the first zero lineup flag to 1 and picks
                // result 24; otherwise, ties included, result 23. The canvas then changes to state
                // 10.
                this.drawScoreboard(this.app.scrollView.scrollX, this.app.scrollView.scrollY, "\u5df1\u961f", "\u654c\u961f");
                ++this.stateTime;
                if (GameScreen.state == 0 && this.stateTime > 100) {
                    if (GameScene.homeScore > GameScene.awayScore) {
                        for (int i = 0; i < this.app.canvas.lineupFlags.length; ++i) {
                            if (this.app.canvas.lineupFlags[i] == 0) {
                                this.app.canvas.lineupFlags[i] = 1;
                                break;
                            }
                        }
                        this.app.canvas.setResultCategory(24);
                        BasketballCanvas.changeState((byte)10);
                        break;
                    }
                    this.app.canvas.setResultCategory(23);
                    BasketballCanvas.changeState((byte)10);
                    break;
                }
                break;
            }
            case 3: {
                // Mode 3: the clock and scores stay on screen while the players play out their end
                // poses. At exactly 50 frames the scene moves to mode 4 and any pending entries in
                // GameScreen.streaks are dropped.
                drawTimer(this.app.scrollView.scrollX + 88, this.app.scrollView.scrollY + 2, GameScene.timeLeft);
                drawScore(this.app.scrollView.scrollX + 88 - 63, this.app.scrollView.scrollY + 2, GameScene.homeScore);
                drawScore(this.app.scrollView.scrollX + 88 + 28, this.app.scrollView.scrollY + 2, GameScene.awayScore);
                for (int i = 0; i < GameScene.players.length; ++i) {
                    GameScene.players[i].tick();
                }
                this.app.scrollView.redrawTop();
                ++this.stateTime;
                if (this.stateTime == 50) {
                    this.setMode((byte)4);
                    GameScreen.streaks.removeAllElements();
                    break;
                }
                break;
            }
            default: {
                // The clock counts down one frame per call, but not in modes 0 and 1.
                if (GameScene.timeLeft > 0) {
                    if (GameScene.state2 != 0 && GameScene.state2 != 1) {
                        --GameScene.timeLeft;
                    }
                    for (int i = 0; i < GameScene.players.length; ++i) {
                        GameScene.players[i].tick();
                    }
                    if (this.findControlledPlayer() == -1) {
                        this.app.scrollView.redrawTop();
                    }
                    drawTimer(this.app.scrollView.scrollX + 88, this.app.scrollView.scrollY + 2, GameScene.timeLeft);
                    drawScore(this.app.scrollView.scrollX + 88 - 63, this.app.scrollView.scrollY + 2, GameScene.homeScore);
                    drawScore(this.app.scrollView.scrollX + 88 + 28, this.app.scrollView.scrollY + 2, GameScene.awayScore);
                    for (int i = 0; i < GameScene.players.length; ++i) {
                        GameScene.players[i].tick();
                    }
                    if (this.findControlledPlayer() == -1) {
                        this.app.scrollView.redrawTop();
                    }
                    else {
                        // During a controlled move the view is painted black with moving streaks
                        // and scrollView's items at (-10, 186) instead of the top redraw.
                        this.moveStreaks();
                        this.drawStreaks(g, this.app.scrollView.scrollX, this.app.scrollView.scrollY);
                        this.app.scrollView.drawItems(-10, 186);
                    }
                    this.app.ball.tick();
                    for (int i = 0; i < 3; ++i) {
                        // Three entries of app.enemies are ticked every frame.
                        this.app.enemies[i].tick();
                    }
                    this.drawActiveMarkers();
                }
                else {
                    for (int i = 0; i < GameScene.players.length; ++i) {
                        GameScene.players[i].frozen = true;
                    }
                    if (this.app.ball.state == 19 || !this.app.ball.active) {
                        this.setMode((byte)3);
                        // The winning side gets mode 14 and the other mode 13; a tie counts as a
                        // home loss, so the away side gets 14.
                        if (GameScene.homeScore <= GameScene.awayScore) {
                            for (int i = 0; i < GameScene.players.length; ++i) {
                                if (GameScene.players[i].team == 2) {
                                    GameScene.players[i].setMode((byte)13);
                                }
                                else {
                                    GameScene.players[i].setMode((byte)14);
                                }
                            }
                        }
                        else {
                            for (int i = 0; i < GameScene.players.length; ++i) {
                                if (GameScene.players[i].slot < 2) {
                                    GameScene.players[i].setMode((byte)14);
                                }
                                else {
                                    GameScene.players[i].setMode((byte)13);
                                }
                            }
                        }
                    }
                    else {
                        if (GameScene.state2 != 0 && GameScene.state2 != 1) {
                            --GameScene.timeLeft;
                        }
                        drawTimer(this.app.scrollView.scrollX + 88, this.app.scrollView.scrollY + 2, GameScene.timeLeft);
                        drawScore(this.app.scrollView.scrollX + 88 - 63, this.app.scrollView.scrollY + 2, GameScene.homeScore);
                        drawScore(this.app.scrollView.scrollX + 88 + 28, this.app.scrollView.scrollY + 2, GameScene.awayScore);
                        for (int i = 0; i < GameScene.players.length; ++i) {
                            GameScene.players[i].tick();
                        }
                        if (this.findControlledPlayer() == -1) {
                            this.app.scrollView.redrawTop();
                        }
                        else {
                            this.moveStreaks();
                            this.drawStreaks(g, this.app.scrollView.scrollX, this.app.scrollView.scrollY);
                            this.app.scrollView.drawItems(-10, 186);
                        }
                        this.app.ball.tick();
                        for (int i = 0; i < 3; ++i) {
                            this.app.enemies[i].tick();
                        }
                        this.drawActiveMarkers();
                    }
                }
                // HUD drawn on every default-mode frame: power bar along the bottom and the
                // selected item's badge in the bottom-right 27x27 corner of the 176x208 view.
                this.drawPowerBar(this.app.scrollView.scrollX, this.app.scrollView.scrollY + 208);
                this.drawTeamBadge(this.app.scrollView.scrollX + 176 - 27, this.app.scrollView.scrollY + 208 - 27, this.app.canvas.selectedItemIndex);
                this.app.drawStreaks(g);
                this.app.updateAnims();
                break;
            }
        }
    }

    /**
     * Draws a backing region of image 30 and then count marks 9 px apart, each taken from the
     * msg[1] row of byte values.
     */
    public void drawBenchRow(final int x, final int y, final int count) {
        final byte[][] msg = { { 0, 0, 43, 19 }, { 0, 19, 8, 7 }, { 9, 20, 37, 5 } };
        RenderQueue.addImageFromBytes(30, x, y, msg[0], 36, (byte)0, 900);
        for (int i = 1; i <= count; ++i) {
            RenderQueue.addImageFromBytes(30, x + 4 + (i - 1) * 9, y - 2, msg[1], 36, (byte)0, 900);
        }
    }

    /**
     * Team 2 counts as home, any other value as away.
     */
    public static void countRebound(final int team) {
        if (team == 2) {
            ++GameScene.homeRebounds;
        }
        else {
            ++GameScene.awayRebounds;
        }
    }

    /**
     * points == 2 counts a two and any other value a three; team 2 is home, any other value away.
     */
    public static void countShot(final int team, final int points) {
        if (team == 2) {
            if (points == 2) {
                GameScene.homeTwos++;
            }
            else {
                GameScene.homeThrees++;
            }
        }
        else if (points == 2) {
            GameScene.awayTwos++;
        }
        else {
            GameScene.awayThrees++;
        }
    }

    /**
     * Team 2 counts as home, any other value as away.
     */
    public static void countAssist(final int team) {
        if (team == 2) {
            ++GameScene.homeAssists;
        }
        else {
            ++GameScene.awayAssists;
        }
    }

    /**
     * Five stat rows, 20 px apart from y + 65, with home values at x + 70 and away values at x +
     * 120: score, twos, threes, assists and turnovers. Only the length of labels is used, to draw
     * five 34x12 label strips stacked in image 73; the strings themselves are not drawn. Twos and
     * threes show quick count, separator and total at offsets 0, 10 and 20.
     */
    public void drawScoreboard(final int x, final int y, final String teamLeft, final String teamRight) {
        final String[] labels = { "\u5f97    \u5206", "\u4e24\u5206\u7403", "\u4e09\u5206\u7403", "\u6280\u80fd", "\u6253\u67b6" };
        this.app.canvas.paintPanelBackground(x, y, 800);
        RenderQueue.addText((byte)4, teamLeft, x + 70, y + 45, 20, 0, 1001);
        RenderQueue.addText((byte)4, teamRight, x + 120, y + 45, 20, 0, 1001);
        for (int i = 0; i < labels.length; ++i) {
            RenderQueue.addImageRegion(73, x + 10, y + 65 + 20 * i, 0, i * 12, 34, 12, 20, (byte)0, 1001);
        }
        final int col1 = 0, col2 = 10;
        drawDigits((byte)44, GameScene.homeScore, x + 70 + col2, y + 65, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayScore, x + 120 + col2, y + 65, 7, 17, 1001);
        drawDigits((byte)44, GameScene.homeQuickTwos, x + 70 + col1, y + 85, 7, 17, 1001);
        drawDigits((byte)44, -99999, x + 70 + col1 + 10, y + 85, 7, 17, 1001);
        drawDigits((byte)44, GameScene.homeTwos, x + 70 + col1 + 20, y + 85, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayQuickTwos, x + 120 + col1, y + 85, 7, 17, 1001);
        drawDigits((byte)44, -99999, x + 120 + col1 + 10, y + 85, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayTwos, x + 120 + col1 + 20, y + 85, 7, 17, 1001);
        drawDigits((byte)44, GameScene.homeQuickThrees, x + 70 + col1, y + 105, 7, 17, 1001);
        drawDigits((byte)44, -99999, x + 70 + col1 + 10, y + 105, 7, 17, 1001);
        drawDigits((byte)44, GameScene.homeThrees, x + 70 + col1 + 20, y + 105, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayQuickThrees, x + 120 + col1, y + 105, 7, 17, 1001);
        drawDigits((byte)44, -99999, x + 120 + col1 + 10, y + 105, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayThrees, x + 120 + col1 + 20, y + 105, 7, 17, 1001);
        drawDigits((byte)44, GameScene.homeAssists, x + 70 + col2, y + 125, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayAssists, x + 120 + col2, y + 125, 7, 17, 1001);
        drawDigits((byte)44, GameScene.homeTurnovers, x + 70 + col2, y + 145, 7, 17, 1001);
        drawDigits((byte)44, GameScene.awayTurnovers, x + 120 + col2, y + 145, 7, 17, 1001);
    }

    /**
     * Parses /dat/team.dat with big-endian shorts: a team count, then for each team one skipped
     * byte, a name length, that many UTF-8 name bytes and three record bytes. Any exception is
     * swallowed, leaving the arrays filled only as far as parsing got.
     */
    public static void loadTeams() {
        try {
            final DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/dat/team.dat"));
            final short teamCount = in.readShort();
            GameScene.teamRecords = new byte[teamCount][3];
            GameScene.teamNames = new String[teamCount];
            for (int i = 0; i < teamCount; ++i) {
                in.readByte();
                final short nameLen = in.readShort();
                final byte[] buf = new byte[nameLen];
                in.read(buf);
                GameScene.teamNames[i] = new String(buf, "UTF-8");
                for (int j = 0; j < 3; ++j) {
                    GameScene.teamRecords[i][j] = in.readByte();
                }
            }
            in.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Parses /dat/property.dat: a short count, then for each player a short id, a length-prefixed
     * UTF-8 name and 13 stat bytes passed in order to the Callback constructor. Every record is
     * read even when unused, to reach the next one. Record i is built only if i appears in
     * activeSlots; its position there plus offset picks the array index.
     */
    public static void loadProperties(final byte[] activeSlots, final boolean vertical) {
        try {
            final DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/dat/property.dat"));
            final short playerCount = in.readShort();
            final int offset = vertical ? 2 : 0;
            for (int i = 0; i < playerCount; ++i) {
                final short uid = in.readShort();
                final short nameLen = in.readShort();
                final byte[] nameBuf = new byte[nameLen];
                in.read(nameBuf);
                final String pName = new String(nameBuf, "UTF-8");
                final byte a1 = in.readByte();
                final byte a2 = in.readByte();
                final byte a3 = in.readByte();
                final byte a4 = in.readByte();
                final byte a5 = in.readByte();
                final byte a6 = in.readByte();
                final byte a7 = in.readByte();
                final byte a8 = in.readByte();
                final byte a9 = in.readByte();
                final byte a10 = in.readByte();
                final byte a11 = in.readByte();
                final byte a12 = in.readByte();
                final byte a13 = in.readByte();
                // Example without vertical and activeSlots {5, 9, 2, 7}: record 5 fills players[0]
                // and record 2 fills players[2]. With vertical, the two entries land at indices 2
                // and 3.
                final byte slotIdx = indexOfByte((byte)i, activeSlots);
                if (slotIdx != -1) {
                    GameScene.players[slotIdx + offset] = new Callback(GameScene.app, uid, pName, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13);
                }
            }
            in.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the first position holding target, or -1; duplicates beyond the first are never
     * reported.
     */
    public static byte indexOfByte(final byte target, final byte[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (target == arr[i]) {
                return (byte)i;
            }
        }
        return -1;
    }

    /**
     * Every key goes to the steered player first. Once time is out and stateTime has reached 5,
     * key -20 or -22 marks the end as requested. In mode 4 with GameScreen.state 0, that key also
     * finishes the match at once with the same result handling as renderScene.
     */
    public void handleKey(final int key) {
        GameScene.players[GameScene.activePlayer].onKey(key);
        if (GameScene.timeLeft <= 0 && this.stateTime >= 5) {
            switch (key) {
                case -20:
                case -22: {
                    this.gameEndRequested = true;
                    if (GameScreen.state == 0 && GameScene.state2 == 4) {
                        if (GameScene.homeScore > GameScene.awayScore) {
                            for (int i = 0; i < this.app.canvas.lineupFlags.length; ++i) {
                                if (this.app.canvas.lineupFlags[i] == 0) {
                                    this.app.canvas.lineupFlags[i] = 1;
                                    break;
                                }
                            }
                            this.app.canvas.setResultCategory(24);
                            BasketballCanvas.changeState((byte)10);
                            break;
                        }
                        this.app.canvas.setResultCategory(23);
                        BasketballCanvas.changeState((byte)10);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Both conditions are needed: an expired clock alone, or a key before time is out, does not
     * end the game.
     */
    public boolean isGameOver() {
        return GameScene.timeLeft < 1 && this.gameEndRequested;
    }

    /**
     * Lets the steered player check whether its current state has finished.
     */
    public void stepActivePlayer() {
        GameScene.players[GameScene.activePlayer].checkStateEnd();
    }

    /**
     * Left empty; the scene updates and draws through updateFrame and renderScene.
     */
    @Override
    public void drawFrame() {
    }

    public void tick() {
    }

    public void onSignal(final byte code) {
    }

    /**
     * Writes the static state2, so the mode is shared by every instance; stateTime is not reset
     * here.
     */
    public void setMode(final byte m) {
        GameScene.state2 = m;
    }

    /**
     * Resolves pending contact events, then gives a loose ball to the first player, in index
     * order, who can catch it this frame.
     */
    public void selectReceiver() {
        this.resolvePassEvents();
        int found = -1;
        for (int i = 0; i < GameScene.players.length; ++i) {
            if (!this.app.ball.active) {
                break;
            }
            // In mode 0 only the kicker may pick up: player 0 when side is 2, player 2 when side
            // is 0.
            if (GameScene.state2 == 0 && ((GameScene.side == 2 && i != 0) || (GameScene.side == 0 && i != 2))) {
                continue;
            }
            if (GameScene.players[i].hasBall) {
                continue;
            }
            // Only ball states 19, 2, 22 and 21 can be caught, and only by players in states 19,
            // 18, 20, 24 or 25.
            if (this.app.ball.state != 19 && this.app.ball.state != 2 && this.app.ball.state != 22 && this.app.ball.state != 21) {
                continue;
            }
            if (GameScene.players[i].state != 19 && GameScene.players[i].state != 18 && GameScene.players[i].state != 20 && GameScene.players[i].state != 24 && GameScene.players[i].state != 25) {
                continue;
            }
            // First test: a reach box 35 px tall, extended left by endY when facing left or by
            // endX otherwise, must touch a 13x13 box at the ball's drawn position. Second test: a
            // box at startX and startY + layer must touch the ball's ground box at targetY. Both
            // must hit.
            if (!RenderQueue.rectsOverlap(GameScene.players[i].x - (GameScene.players[i].facingLeft ? GameScene.players[i].endY : GameScene.players[i].endX), GameScene.players[i].y, GameScene.players[i].width + GameScene.players[i].endY + GameScene.players[i].endX, 35, this.app.ball.x, this.app.ball.y, 13, 13)) {
                continue;
            }
            if (!RenderQueue.rectsOverlap(GameScene.players[i].startX, GameScene.players[i].startY + GameScene.players[i].layer, GameScene.players[i].width + GameScene.players[i].endY + GameScene.players[i].endX, GameScene.players[i].height, this.app.ball.x, this.app.ball.targetY, this.app.ball.width, this.app.ball.height)) {
                continue;
            }
            found = i;
            break;
        }
        if (found == -1) {
            return;
        }
        // The catcher holds the ball and the ball goes inactive. A player in mode 20, 24 or 25
        // keeps its mode, any other stands, and a team 2 catcher becomes the steered player.
        GameScene.players[found].hasBall = true;
        this.app.ball.active = false;
        this.app.ball.setMode((byte)4);
        if (GameScene.players[found].state != 24 && GameScene.players[found].state != 25 && GameScene.players[found].state != 20) {
            GameScene.players[found].setMode((byte)19);
        }
        if (found < 2) {
            GameScene.activePlayer = found;
        }
    }

    /**
     * Walks GameScreen.streaks from the end, so removing an entry does not shift entries still to
     * be visited. Each entry is an int array of x, y, type and team. A type 0 entry whose 26x4 box
     * at (x, y) overlaps a player of another team is removed and applies tactic 2 to that player's
     * team; entries of other types stay.
     */
    public void resolvePassEvents() {
        for (int idx = GameScreen.streaks.size() - 1; idx >= 0; --idx) {
            final int[] evt = (int[])GameScreen.streaks.elementAt(idx);
            switch (evt[2]) {
                case 0: {
                    for (int i = 0; i < GameScene.players.length; ++i) {
                        if (evt[3] != GameScene.players[i].team) {
                            if (RenderQueue.rectsOverlap(evt[0], evt[1], 26, 4, GameScene.players[i].x, GameScene.players[i].y, GameScene.players[i].width, GameScene.players[i].height)) {
                                this.applyTeamTactic(2, GameScene.players[i].team, GameScene.players[i].flinching, GameScene.players[i].charging);
                                GameScreen.streaks.removeElementAt(idx);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * whichSide 2 affects players 0 and 1, and any other value affects players 2 and 3. Tactic 2
     * clears charging, sets flinching and a stunTimer of 100. Tactic 1 does the reverse with a
     * stunTimer of 300 for team 2's pair and 200 for the other. Other tactic values do nothing.
     */
    public void applyTeamTactic(final int tactic, final int whichSide, final boolean pressDefense, final boolean halfCourt) {
        switch (tactic) {
            case 2: {
                if (whichSide == 2) {
                    GameScene.players[0].charging = false;
                    GameScene.players[1].charging = false;
                    GameScene.players[0].flinching = true;
                    GameScene.players[1].flinching = true;
                    GameScene.players[0].stunTimer = 100;
                    GameScene.players[1].stunTimer = 100;
                    break;
                }
                GameScene.players[3].charging = false;
                GameScene.players[2].charging = false;
                GameScene.players[3].flinching = true;
                GameScene.players[2].flinching = true;
                GameScene.players[3].stunTimer = 100;
                GameScene.players[2].stunTimer = 100;
                break;
            }
            case 1: {
                System.out.println("aaaa");
                if (whichSide == 2) {
                    GameScene.players[0].flinching = false;
                    GameScene.players[1].flinching = false;
                    GameScene.players[0].charging = true;
                    GameScene.players[1].charging = true;
                    GameScene.players[0].stunTimer = 300;
                    GameScene.players[1].stunTimer = 300;
                    break;
                }
                GameScene.players[2].flinching = false;
                GameScene.players[3].flinching = false;
                GameScene.players[2].charging = true;
                GameScene.players[3].charging = true;
                GameScene.players[2].stunTimer = 200;
                GameScene.players[3].stunTimer = 200;
                break;
            }
        }
    }

    /**
     * Only players 0 and 1 get markers: the steered one uses the left 32x16 region of image 61 and
     * its teammate the right region, drawn just below the feet at depth y - 1.
     */
    public void drawActiveMarkers() {
        for (int i = 0; i < 2; ++i) {
            if (i == GameScene.activePlayer) {
                RenderQueue.addImageRegion(61, GameScene.players[i].x - 9, GameScene.players[i].y + 7, 0, 0, 32, 16, 36, (byte)0, GameScene.players[i].y - 1);
            }
            else if (i == this.opponentIndex(GameScene.activePlayer)) {
                RenderQueue.addImageRegion(61, GameScene.players[i].x - 10, GameScene.players[i].y + 7, 32, 0, 32, 16, 36, (byte)0, GameScene.players[i].y - 1);
            }
        }
    }

    /**
     * Swaps within pairs, 0↔1 and 2↔3; any other input gives 0.
     */
    public int opponentIndex(final int i) {
        int n = 0;
        switch (i) {
            case 0: {
                n = 1;
                break;
            }
            case 1: {
                n = 0;
                break;
            }
            case 2: {
                n = 3;
                break;
            }
            case 3: {
                n = 2;
                break;
            }
        }
        return n;
    }

    /**
     * Puts all four players on their spawn points (entries 0..3 for team 2, 4..7 otherwise),
     * copies those into startX and startY, applies the same facing rule as moveToPoint and stands
     * everyone.
     */
    public void resetPositions(final int whichTeam) {
        for (int i = 0; i < 4; ++i) {
            GameScene.players[i].x = Sprite.spawnPoints[i + ((whichTeam == 2) ? 0 : 4)][0];
            GameScene.players[i].y = Sprite.spawnPoints[i + ((whichTeam == 2) ? 0 : 4)][1];
            GameScene.players[i].startX = Sprite.spawnPoints[i + ((whichTeam == 2) ? 0 : 4)][0];
            GameScene.players[i].startY = Sprite.spawnPoints[i + ((whichTeam == 2) ? 0 : 4)][1];
            if (i == 0 && whichTeam == 2) {
                GameScene.players[i].facingLeft = false;
            }
            else if (i == 2 && whichTeam == 0) {
                GameScene.players[i].facingLeft = true;
            }
            else {
                GameScene.players[i].facingLeft = (whichTeam == 2);
            }
            GameScene.players[i].setMode((byte)19);
        }
    }

    /**
     * Scatters 20 streaks over the current 176x208 view, with lengths 1..3 plus streakBase, which
     * is 9 to 11 with the static base of 8.
     */
    public static void initStreaks() {
        GameScene.streakPositions = new short[20][2];
        GameScene.streakLengths = new byte[20];
        for (int i = 0; i < 20; ++i) {
            GameScene.streakPositions[i][0] = (short)(Math.abs(GameScreen.random.nextInt()) % 176 + GameScene.app.scrollView.scrollX);
            GameScene.streakPositions[i][1] = (short)(Math.abs(GameScreen.random.nextInt()) % 208 + GameScene.app.scrollView.scrollY);
            GameScene.streakLengths[i] = (byte)(Math.abs(GameScreen.random.nextInt()) % 3 + 1 + GameScene.streakBase);
        }
    }

    /**
     * Each call shifts a streak left by its length plus twice streakBase: length 10 with base 8
     * moves 26 px.
     */
    public void moveStreaks() {
        for (int i = 0; i < 20; ++i) {
            GameScene.streakPositions[i][0] -= GameScene.streakLengths[i] + GameScene.streakBase * 2;
            // a streak that left the screen on the left re-enters at the right edge
            if (GameScene.streakPositions[i][0] + GameScene.streakLengths[i] < 0) {
                // Respawned streaks get lengths 1..3 without streakBase, so they draw shorter and
                // move slower than the first ones: length 2 moves 18 px per call and draws 9 px.
                GameScene.streakPositions[i][0] = (short)(176 + GameScene.app.scrollView.scrollX);
                GameScene.streakPositions[i][1] = (short)(Math.abs(GameScreen.random.nextInt()) % this.fieldHeight + GameScene.app.scrollView.scrollY);
                GameScene.streakLengths[i] = (byte)(Math.abs(GameScreen.random.nextInt()) % 3 + 1);
            }
        }
    }

    /**
     * Clears the 176x208 view to black, then draws each streak as a blue line of length - 1 +
     * streakBase with a white core of about three quarters of it: len 10 gives 5 + 2 = 7 px of
     * white. Every line drops by half of streakOffset.
     */
    public void drawStreaks(final Graphics g, final int scrollX, final int scrollY) {
        g.setColor(0, 0, 0);
        g.fillRect(scrollX, scrollY, 176, 208);
        final int halfOffset = this.streakOffset >> 1;
        for (int i = 0; i < 20; ++i) {
            final int len = GameScene.streakLengths[i] - 1 + GameScene.streakBase;
            g.setColor(0, 128, 255);
            g.drawLine(GameScene.streakPositions[i][0], GameScene.streakPositions[i][1] + halfOffset, GameScene.streakPositions[i][0] + len, GameScene.streakPositions[i][1] + halfOffset);
            if (len > 0) {
                g.setColor(255, 255, 255);
                g.drawLine(GameScene.streakPositions[i][0], GameScene.streakPositions[i][1] + halfOffset, GameScene.streakPositions[i][0] + (len >> 1) + (len >> 2), GameScene.streakPositions[i][1] + halfOffset);
            }
        }
    }

    /**
     * The meter grows only while the steered player stands (state 19) with the ball outside modes
     * 0 and 1, and only at x from half the map width. Below x 340 it gains powerRate / 2 (2), from
     * 340 on powerRate (4), and it is pinned to 100 once it reaches 100. Otherwise it falls 4 per
     * frame, so 2 becomes -2 and is then set to 0.
     */
    public void updatePower() {
        if (GameScene.players[GameScene.activePlayer].state == 19 && GameScene.players[GameScene.activePlayer].hasBall && GameScene.state2 != 0 && GameScene.state2 != 1) {
            if (this.powerMeter < 100) {
                if (GameScene.players[GameScene.activePlayer].x >= this.app.scrollView.mapWidth / 2) {
                    if (GameScene.players[GameScene.activePlayer].x < 340) {
                        this.powerMeter += this.powerRate / 2;
                    }
                    else {
                        this.powerMeter += this.powerRate;
                    }
                }
            }
            else {
                this.powerMeter = 100;
            }
        }
        else if (this.powerMeter > 0) {
            this.powerMeter -= 4;
        }
        else {
            this.powerMeter = 0;
        }
    }

    /**
     * While Callback.immuneTimer is positive the meter is forced full. The fill width is meter *
     * 51 / 100 of the 51 px strip, so 50 gives 25 px.
     */
    public void drawPowerBar(final int x, final int y) {
        if (Callback.immuneTimer > 0) {
            this.powerMeter = 100;
        }
        RenderQueue.addImageRegion(49, x + 3, y - 10, 0, 0, 51, 12, 36, (byte)0, 800);
        // a full bar blinks
        if (this.powerMeter >= 100 && GameScreen.frameCounter % 2 == 0) {
            return;
        }
        RenderQueue.addImageRegion(49, x + 3, y - 10 - 1, 0, 12, this.powerMeter * 51 / 100, 12, 36, (byte)0, 900);
    }

    /**
     * Draws only the fill strip at the meter's current width; the length argument does not change
     * it.
     */
    public void drawPowerFill(final int x, final int y, final int length) {
        RenderQueue.addImageRegion(49, x + 3, y - 10 - 1, 0, 12, this.powerMeter * 51 / 100, 12, 36, (byte)0, 900);
    }

    /**
     * The 27x27 frame is cut from image 67 at source x 0 when the item's count is positive, or at
     * 54 when it is not. The icon comes from a grid of 21x23 cells, five per row: item 7 → column
     * 2, row 1 → source (42, 23). The count is drawn at the top right.
     */
    public void drawTeamBadge(final int x, final int y, final int itemIndex) {
        RenderQueue.addImageRegion(67, x, y, (BasketballCanvas.itemCounts[itemIndex] > 0) ? 0 : 54, 0, 27, 27, 20, (byte)0, 500);
        RenderQueue.addImageRegion(31, x + 3, y + 2, itemIndex % 5 * 21, itemIndex / 5 * 23, 21, 23, 20, (byte)0, 501);
        drawDigits((byte)44, BasketballCanvas.itemCounts[itemIndex], x + 18, y + 2, 7, 20, 502);
    }

    static {
        // Start-up values; startMatch later sets the clock to 2400 and zeroes every counter, and
        // the constructor fills the player array.
        GameScene.players = new Callback[4];
        GameScene.touchX = 0;
        GameScene.touchY = 1;
        GameScene.app = GameScreen.instance;
        GameScene.cellPositions = new int[4][2];
        GameScene.side = 0;
        GameScene.goalPoints = new short[][] { { 30, 165 }, { 410, 165 } };
        sidelineX = new short[] { 163, 285 };
        // Both slot lists hold seven entries; pickRandomSlot relies on this count being larger
        // than the six reservations.
        GameScene.leftSlots = new short[][] { { 51, 128 }, { 88, 162 }, { 51, 192 }, { 114, 121 }, { 85, 233 }, { 152, 155 }, { 119, 205 } };
        GameScene.rightSlots = new short[][] { { 395, 128 }, { 360, 162 }, { 395, 192 }, { 334, 121 }, { 363, 233 }, { 296, 155 }, { 330, 205 } };
        GameScene.usedSlots = new byte[6];
        GameScene.timeLeft = 600;
        GameScene.homeScore = 0;
        GameScene.awayScore = 0;
        GameScene.homeTwos = 0;
        GameScene.awayTwos = 0;
        GameScene.homeQuickTwos = 0;
        GameScene.awayQuickTwos = 0;
        GameScene.homeThrees = 0;
        GameScene.awayThrees = 0;
        GameScene.homeQuickThrees = 0;
        GameScene.awayQuickThrees = 0;
        GameScene.homeRebounds = 0;
        GameScene.awayRebounds = 0;
        GameScene.homeTurnovers = 0;
        GameScene.awayTurnovers = 0;
        GameScene.homeAssists = 0;
        GameScene.awayAssists = 0;
        // Base added to the first streak lengths and, doubled, to every streak's per-call
        // movement.
        GameScene.streakBase = 8;
    }
}
