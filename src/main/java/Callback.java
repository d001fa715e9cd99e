/*
 * Runs one court player sprite. onKey and the chooseAttack methods pick a mode through setMode.
 * drawFrame then advances that mode's stateTime counter once per tick, moves the player, and hands
 * off or launches the shared game.ball object. At the end it stores the draw origin that tick
 * reads when it queues the body and overlays on RenderQueue. Movement goes through move, which
 * either shifts freely or tests scrollView.isInside and slides around obstacles. The game
 * reference, debrisPos and immuneTimer are static, so every instance shares them, and every mode
 * counts from the zero stateTime that setMode writes.
 */
import java.util.Vector;

public final class Callback extends Sprite {

   /**
    * Static but assigned through this in the constructor, so each new instance replaces the screen
    * reference for all instances.
    */
   static GameScreen game;
   Vector queue = new Vector();
   byte pendingMove;
   byte moveDir;
   /**
    * While non-zero, takeHit and setStateFlagged do nothing. Several modes set it every tick and
    * drawFrame lowers it by one per tick before the switch. After mode 26 (which writes 3) hands
    * over to an idle mode, the lock falls 3→2→1→0 over the next three drawFrame calls, so the
    * player stays protected briefly after the mode ends.
    */
   byte actionLock;
   /**
    * Picks both the anchor table in setFrame and, passed as pose by tick, the body image set in
    * drawBody. Only values 0 to 5 select anything, and the default 5 selects the F tables.
    */
   int frameSet = 5;
   /**
    * Preferred sidestep direction for move when blocked, kept as 0 or 1. It is toggled when the
    * first-choice sidestep fails and the second succeeds, and cleared when the player moves
    * freely.
    */
   public byte wallSide  =  0;
   /**
    * Raised by one at the start of each blocked move and cleared when an axis moves freely or
    * nothing was requested. A value above zero after the tests fires the blocked handling, which
    * also clears it, so it never grows past 1 between calls.
    */
   public int stuckTicks  =  0;
   /**
    * velocityX, velocityY and stepDown are per-tick deltas shared by the jump (mode 8) and the
    * drop sequence (modes 35 and 36). setupJump or mode 35 fills them.
    */
   int velocityX;
   int velocityY;
   /**
    * Remaining ticks of the mode 8 jump; mode 9 starts once it drops below 1.
    */
   int jumpFrames;
   int stepDown;
   /**
    * Shared by all instances. Each row holds x, current y, per-tick fall and a fourth value taken
    * from setupDebris's startY argument. Only rows 0 and 1 are written and drawn by mode 40.
    */
   static short[][] debrisPos = new short[3][4];
   /**
    * Counted down in drawFrame. Whenever it is zero at the top of a tick, flinching and charging
    * are cleared, so those flags last only while it runs. Modes 28 and 29 end when it reaches
    * zero.
    */
   int stunTimer;
   boolean flinching;
   boolean charging;
   /**
    * Static, so one countdown covers every instance. Item 8 sets it to 300 and resetTimers clears
    * it.
    */
   static int immuneTimer;
   /**
    * slowTimer and boostTimer count down once per drawFrame. While they are positive, tick draws
    * the slow splash or the boost image, and a positive boostTimer raises the mode 21 launch
    * values.
    */
   int slowTimer = 0;
   int boostTimer = 0;
   /**
    * Copies of x and y taken when mode 35 hands over to mode 36.
    */
   int lastX;
   int lastY;
   boolean frozen;
   boolean spawned;
   boolean pushedLeft;
   boolean armored;
   boolean droppedBall = false;
   /**
    * Private frame counter for drawWave. Mode -4 clears it on its first tick so the animation
    * starts at frame 0.
    */
   int hitSparkTimer;
   /**
    * Ticks a knocked-down player lies still (modes 7 and 27); the duel sets it per level.
    */
   byte holdTime;
   byte shotChance;
   byte teamCode;
   byte lastState;
   int waitTimer;
   int fillTimer;
   int frameCount;


   /**
    * Copies the stat parameters into byte fields of the Sprite base, applying fixed offsets, then
    * starts in idle mode 19 with every timer cleared. The byte casts keep only the low 8 bits, so
    * a value above 127 wraps to a negative one.
    */
   public Callback(GameScreen game, int teamCode, String name,
         int speed, int health, int gravity, int power, int skill,
         int stamina, int summonFlag, int summonHp, int summonTimer,
         int summonSpeed, int summonPower, int summonSkill, int facing) {
      this.game = game;
      this.teamCode = (byte) teamCode;
      this.twoPointChance = (byte) speed;
      this.phase = (byte) health;
      this.holdTime = (byte) gravity;
      this.speedX = (byte) power;
      // Vertical walking speed is one less than horizontal: power 4 gives speedX 4 and speedY 3.
      this.speedY = (byte) (this.speedX - 1);
      // skill and stamina are stored with offsets. A stamina of 20 becomes shotChance 60, which
      // chooseAttack uses directly as a percent.
      this.radius = (byte) (skill + 5);
      this.shotChance = (byte) (stamina + 40);
      this.threePointChance = (byte) facing;
      // setMode also zeroes stateTime, which every drawFrame case counts from.
      this.setMode((byte) 19);
      this.maxHealth = 10;
      this.actionLock = 0;
      this.depth = 12;
      this.layer = 0;
      this.resetTimers();
   }

   /**
    * Returns the player to idle mode 19 and restarts its frame count.
    */
   private void enterIdle() {
      this.setMode((byte) 19);
   }

   /**
    * Shifts the player by dx, dy, but only in canvas states 7, 0 and 33. With GameScene.state2 at
    * 0 the shift is free. Otherwise each axis is tested with scrollView.isInside against the width
    * by depth box. A blocked axis tries a one-pixel or speedX sidestep on the other axis, and a
    * move that never advanced freely triggers the blocked handling.
    */
   public void move(int dx, int dy) {
      // Runs first so width, which setFrame resets to 16, is the width the collision tests below
      // use.
      this.setFrame(this.variant);
      if(BasketballCanvas.currentState == 7
            || BasketballCanvas.currentState == 0
            || BasketballCanvas.currentState == 33) {
         if(GameScene.state2 == 0) {
            this.x += dx;
            this.y += dy;
         } else {
            // Counted as stuck from the start; any axis that moves freely clears it again.
            ++this.stuckTicks;
            // When blocked, try to slide around the obstacle on the other axis
            if(dx != 0) {
               // Horizontal step blocked: try to slip one pixel up or down so the player can slide
               // along a wall.
               if(this.game.scrollView.isInside(this.x + dx,
                     this.y, this.width, this.depth, this)) {
                  this.x += dx;
                  this.wallSide = 0;
                  this.stuckTicks = 0;
               } else if((this.wallSide != 0 || this.facingLeft)
                     && (this.wallSide != 1 || !this.facingLeft)) {
                  if(this.game.scrollView.isInside(this.x, this.y + 1,
                        this.width, this.depth, this)) {
                     this.y += 1;
                  } else if(this.game.scrollView.isInside(
                        this.x, this.y - 1,
                        this.width, this.depth, this)) {
                     this.y -= 1;
                     this.wallSide = (byte) (1 - this.wallSide);
                  }
               } else if(this.game.scrollView.isInside(this.x,
                     this.y - 1, this.width, this.depth, this)) {
                  this.y -= 1;
               } else if(this.game.scrollView.isInside(this.x,
                     this.y + 1, this.width, this.depth, this)) {
                  this.y += 1;
                  this.wallSide = (byte) (1 - this.wallSide);
               }
            }

            // Vertical step blocked: sidestep horizontally by speedX. Which side is tried depends
            // on wallSide and is gated on facingLeft, so a given facing only ever slides toward one
            // side.
            if(dy != 0) {
               if(this.game.scrollView.isInside(this.x, this.y + dy,
                     this.width, this.depth, this)) {
                  this.y += dy;
                  this.wallSide = 0;
                  this.stuckTicks = 0;
               } else if(this.wallSide == 0) {
                  if(this.game.scrollView.isInside(
                        this.x + this.speedX, this.y,
                        this.width, this.depth, this) && !this.facingLeft) {
                     this.x += this.speedX;
                     this.wallSide = 0;
                  } else if(this.game.scrollView.isInside(
                        this.x - this.speedX, this.y,
                        this.width, this.depth, this) && this.facingLeft) {
                     this.x -= this.speedX;
                     this.wallSide = 1;
                  }
               } else if(this.game.scrollView.isInside(
                     this.x - this.speedX, this.y,
                     this.width, this.depth, this) && this.facingLeft) {
                  this.x -= this.speedX;
                  this.wallSide = 0;
               } else if(this.game.scrollView.isInside(
                     this.x + this.speedX, this.y,
                     this.width, this.depth, this) && !this.facingLeft) {
                  this.x += this.speedX;
                  this.wallSide = 1;
               }
            }

            // A call with no movement, such as the idle mode's move(0, 0), never counts as stuck;
            // it still refreshes the frame and the state 7 clamp.
            if(dx == 0 && dy == 0) {
               this.stuckTicks = 0;
            }

            // Reaching here with stuckTicks at 1 means neither requested axis moved freely this
            // call.
            if(this.stuckTicks > 0) {
               this.stuckTicks = 0;
               if(this.hasBall) {
                  // With hasBall set, rollNearGoal decides whether the blocked player is handed to
                  // setCommand with 5. If this player is not the active one it also drops back
                  // to idle; otherwise gameScene.resetPlayer handles it.
                  if(this.game.gameScene.rollNearGoal(this.x, this.team)) {
                     this.game.gameScene.setCommand(this, 5);
                     if(this.game.gameScene.activePlayer != this.slot) {
                        this.setMode((byte) 19);
                     }
                  } else {
                     this.game.gameScene.resetPlayer(this);
                  }
               } else {
                  this.game.gameScene.resetPlayer(this);
               }
            }

            // Only in state 7 the position is clamped to the court: x between 26 and mapWidth -
            // width - 26, y between 113 and mapHeight - 5. The clamp runs only on the collision
            // path, not the free-move path.
            if(BasketballCanvas.currentState == 7) {
               this.x = (short) Math.max(26, this.x);
               this.x = (short) Math.min(this.x, ScrollView.mapWidth - this.width - 26);
               this.y = (short) Math.max(103 + 10, this.y);
               this.y = (short) Math.min(this.y, ScrollView.mapHeight - 5);
            }
         }
      }
   }

   /**
    * Publishes the position into gameScene.cellPositions under this player's slot index, the
    * same index compared with activePlayer elsewhere.
    */
   public void recordPosition() {
      this.game.gameScene.cellPositions[this.slot][0] = this.x;
      this.game.gameScene.cellPositions[this.slot][1] = this.y;
   }

   public void onEnter() {
   }

   public void onSignal(byte s) {
   }

   /**
    * Queues this player's drawing for the tick from the startX and startY origin that drawFrame
    * leaves at its end. It draws the body, status overlays and, for the controlled player, an edge
    * marker when off screen.
    */
   public void tick() {
      // The shadow is queued only when team is 0.
      if(this.team == 0) {
         RenderQueue.drawGaugeAt(this.x, this.y + 4, 16, this.depth, this.layer, this.y);
      }
      // Variants below 36 come from the layered body tables. Variants 36 and 37 are 26-pixel cells
      // of image 7, and 38 upward are 53-pixel cells of image 23. Variant 37, for example, reads
      // image 7 from source x 26. The mirror flag is the inverse of facingLeft.
      if(this.variant < 36) {
         this.drawBody(this.startX, this.startY + this.layer, this.variant, this.frameSet, this.facingLeft);
      } else if(this.variant < 38) {
         RenderQueue.addImageRegion(7, this.startX, this.startY + this.layer,
               (this.variant - 36) * 26, 0, 26, 38, 36,
               !this.facingLeft ? (byte) 0 : (byte) 1, this.y);
      } else {
         RenderQueue.addImageRegion(23, this.startX, this.startY + this.layer,
               (this.variant - 38) * 53, 0, 53, 54, 36,
               !this.facingLeft ? (byte) 0 : (byte) 1, this.y);
      }

      // Charging overlay cycles three cells on the global frame count. Frame 1 draws the cell a
      // second time 13 pixels to the right and mirrored, and frame 2 draws it mirrored.
      if(this.charging) {
         byte[][] ball = new byte[][] {
            {0, 0, 16, 29},
            {16, 0, 13, 29},
            {0, 0, 16, 29}
         };
         // Rewrites the inherited stepX array each tick; drawFrame clears it again at the start of
         // the next update.
         this.stepX = new byte[] {-16, -5, 16};
         RenderQueue.addImageFromBytes(32, this.x + this.stepX[GameScreen.frameCounter % 3],
               this.y - 5, ball[GameScreen.frameCounter % 3], 36,
               GameScreen.frameCounter % 3 == 2 ? (byte) 1 : (byte) 0, this.y + 10);
         if(GameScreen.frameCounter % 3 == 1) {
            RenderQueue.addImageFromBytes(32, this.x + this.stepX[GameScreen.frameCounter % 3] + 13,
                  this.y - 5, ball[GameScreen.frameCounter % 3], 36, (byte) 1, this.y + 10);
         }
      } else if(this.flinching) {
         RenderQueue.addImage(33, this.x + (this.facingLeft ? -18 : 15),
               this.startY + this.layer - 33, 36,
               this.facingLeft ? (byte) 0 : (byte) 1, this.y);
      }

      // Boost image sits at the same spot as the flinch overlay but with the opposite mirror flag.
      if(this.boostTimer > 0) {
         RenderQueue.addImage(0, this.x + (this.facingLeft ? -18 : 15),
               this.startY + this.layer - 33, 36,
               !this.facingLeft ? (byte) 0 : (byte) 1, this.y);
      }

      if(this.slowTimer > 0) {
         this.drawSlowEffect();
      }

      // Off-screen marker for the controlled player
      if(this.slot == this.game.gameScene.activePlayer) {
         // More than 10 pixels past scrollX + 176 puts the marker 13 pixels inside that right
         // edge. More than 30 pixels left of scrollX puts it mirrored at scrollX. Both use sort
         // key 500.
         if(this.x > this.game.scrollView.scrollX + 176 + 10) {
            RenderQueue.addImage(60, this.game.scrollView.scrollX + 176 - 13,
                  this.startY, 20, (byte) 0, 500);
         } else if(this.x < this.game.scrollView.scrollX - 30) {
            RenderQueue.addImage(60, this.game.scrollView.scrollX,
                  this.startY, 20, (byte) 1, 500);
         }
      }

   }

   /**
    * Draws the five-frame slow splash from image 32, rising from 2 pixels below the player to 30
    * above as the global frame advances.
    */
   public void drawSlowEffect() {
      byte[][] splash = new byte[][] {
         {0, 0, 26, 4},
         {0, 4, 26, 7},
         {0, 11, 26, 10},
         {0, 21, 26, 10},
         {0, 31, 26, 5}
      };
      byte[] yOfs = new byte[] {2, -2, -12, -21, -30};
      // Source y adds 29 to the table row. On frame 2, for example, it takes 26x10 pixels at
      // source y 40 and draws them 12 pixels above the player.
      RenderQueue.addImageRegion(32, this.x - 5,
            this.y + yOfs[GameScreen.frameCounter % 5],
            splash[GameScreen.frameCounter % 5][0],
            29 + splash[GameScreen.frameCounter % 5][1],
            splash[GameScreen.frameCounter % 5][2],
            splash[GameScreen.frameCounter % 5][3],
            36,
            !this.facingLeft ? (byte) 0 : (byte) 1,
            this.y);
   }

   /**
    * Queues only the shadow and body at the current origin, without the overlays tick adds.
    */
   public void drawFrame2() {
      RenderQueue.drawGaugeAt(this.x, this.y + 4, 16, this.depth, this.layer, this.y);
      this.drawBody(this.startX, this.startY + this.layer, this.variant, this.frameSet, this.facingLeft);
   }

   /**
    * Prepares the mode 8 jump toward a trajectory point over a number of ticks. game.ball's
    * velocity helpers turn the destination and the point into per-tick x and y speeds; velocityY
    * is negated so the jump starts upward. It then counts one attempt for the home or away side.
    */
   public void setupJump(int lane, int destX, int destY, int baseY, int frames) {
      this.trajectoryIndex = lane;
      this.jumpFrames = frames;
      this.velocityX = this.game.ball.stepSize(destX,
            Sprite.trajectories[this.trajectoryIndex][0], this.jumpFrames);
      this.velocityY = -this.game.ball.arcOffset(destY,
            Sprite.trajectories[this.trajectoryIndex][1], this.jumpFrames);
      // Ground-line step per tick, negated. With baseY 150, a target row value of 130 and 5
      // frames, it gives -(20)/5 = -4, so y drops 4 per tick while layer compensates. The division
      // needs frames to be non-zero.
      this.stepDown = -(
            baseY - Sprite.trajectories[(this.trajectoryIndex / 2) + 4][1])
            / this.jumpFrames;
      // Lane 2 counts toward homeTwos and any other lane toward awayTwos.
      if(lane == 2) {
         this.game.gameScene.homeTwos++;
      } else {
         this.game.gameScene.awayTwos++;
      }
   }

   /**
    * Seeds the two falling debris rows that mode 40 draws. Each starts at the top scroll edge
    * above a player and falls a tenth of the distance to that player per tick. The shooter
    * argument is not read.
    */
   public void setupDebris(int startX, int startY, Callback shooter) {
      // Side 2 targets players 0 and 1. Any other side puts both rows at players[2].x with the
      // fall measured to players[3].y.
      if(startX == 2) {
         for(int i = 0; i < 2; i++) {
            debrisPos[i][0] = (short) this.game.gameScene.players[i].x;
            debrisPos[i][1] = (short) this.game.scrollView.scrollY;
            // One tenth of the gap, so the fall takes about the 10 ticks mode 40 lasts. A player
            // at y 180 with scrollY 80 gives 10 pixels per tick.
            debrisPos[i][2] = (short) (
                  (this.game.gameScene.players[i].y
                  - this.game.scrollView.scrollY) / 10);
            debrisPos[i][3] = (short) startY;
         }
      } else {
         for(int i = 0; i < 2; i++) {
            debrisPos[i][0] = (short) this.game.gameScene.players[2].x;
            debrisPos[i][1] = (short) this.game.scrollView.scrollY;
            debrisPos[i][2] = (short) (
                  (this.game.gameScene.players[3].y
                  - this.game.scrollView.scrollY) / 10);
            debrisPos[i][3] = (short) startY;
         }
      }
   }

   /**
    * One update tick. It lowers the shared timers, keeps an idle game.ball glued to this player,
    * clears the per-tick arrays and drawing offsets, runs the current mode, and finally records
    * the draw origin and anchors. tick reads what this leaves behind, so this runs before it.
    */
   public void drawFrame() {
      if(immuneTimer > 0) {
         --immuneTimer;
      }

      if(this.slowTimer > 0) {
         --this.slowTimer;
      }

      if(this.boostTimer > 0) {
         --this.boostTimer;
      }

      // While game.ball is inactive it rides at the holder's position, so it appears from the
      // right spot when a mode activates it.
      if(!this.game.ball.active) {
         this.game.ball.x = this.x;
         this.game.ball.y = this.y;
      }

      // Flinch and charge states end as soon as the stun countdown is spent.
      if(this.stunTimer > 0) {
         --this.stunTimer;
      } else {
         this.flinching = false;
         this.charging = false;
      }

      // Cleared so a mode that does not set its tables starts from zero offsets and null arrays
      // rather than the previous mode's values.
      this.startX = 0;
      this.startY = 0;
      this.frames = null;
      this.paths = null;
      this.stepX = null;
      this.stepY = null;
      if(this.actionLock > 0) {
         --this.actionLock;
      }

      // Every mode except the airborne ones (8, 9, 10, 24, 25, 34, 35, 36) starts each tick at
      // layer 0. Those modes accumulate layer across ticks, while in the others `layer +=` simply
      // yields that tick's table value.
      if(this.state != 8 && this.state != 9 && this.state != 10 && this.state != 34 && this.state != 35
            && this.state != 36 && this.state != 24 && this.state != 25) {
         this.layer = 0;
      }

      int spawnWait;
      switch(this.state) {
      // Ends on its own after 150 ticks: it unpauses the game and returns this player and players
      // 2 and 3 to idle. Index 2 gets facingLeft clear, every other index gets it set.
      case -4:
         this.actionLock = 5;
         this.variant = 0;
         if(this.slot == 2) {
            this.facingLeft = false;
         } else {
            this.facingLeft = true;
         }

         if(this.stateTime == 0) {
            this.hitSparkTimer = 0;
         }

         this.drawWave(this.x + (this.facingLeft ? -15 : 25), this.y - 30, this.facingLeft);
         ++this.stateTime;
         if(this.stateTime == 150) {
            this.setMode((byte) 19);
            this.actionLock = 0;
            this.game.introDone = false;
            this.game.gameScene.players[2].setMode((byte) 19);
            this.game.gameScene.players[3].setMode((byte) 19);
         }
         break;
      // On the first tick, if hasBall, it gives up game.ball and sends it off in mode 5 with
      // random speeds. Math.abs of the random int modulo 10, minus 5, gives -5 to 4 for
      // non-negative remainders, and modulo 8 minus 4 gives -4 to 3 for both stepY and gravity.
      // The cursor then draws above the player for 200 ticks.
      case -2:
         if(this.stateTime == 0 && this.hasBall) {
            this.hasBall = false;
            this.game.ball.x = this.x;
            this.game.ball.y = this.y;
            this.game.ball.targetY = this.y;
            this.game.ball.stepX = Math.abs(this.game.random.nextInt()) % 10 - 5;
            this.game.ball.gravity
                  = this.game.ball.stepY
                  = Math.abs(this.game.random.nextInt()) % 8 - 4;
            this.game.ball.active = true;
            this.game.ball.setMode((byte) 5);
         }

         this.actionLock = 2;
         this.variant = 0;
         this.setCursor(this.x - 5, this.y - 30);
         ++this.stateTime;
         if(this.stateTime == 200) {
            this.setMode((byte) 19);
         }
         break;
      case 6:
         // Five-frame animation. When it ends, the active player goes idle and any other player
         // waits in mode 7 for holdTime ticks.
         this.frames = new byte[] {0, 23, 24, 25, 26};
         spawnWait = this.frames.length;
         this.variant = this.frames[this.stateTime % spawnWait];
         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            if(this.slot == this.game.gameScene.activePlayer) {
               this.setMode((byte) 19);
            } else {
               this.setMode((byte) 7);
            }
         }
         break;
      case 7:
         this.variant = 0;
         ++this.stateTime;
         // stateTime is raised before the test, so the wait is holdTime ticks for a holdTime of 1
         // or more.
         if(this.stateTime == this.holdTime) {
            this.setMode((byte) 19);
         }
         break;
      case 8:
         // On the first tick facingLeft is forced to match the side: clear when team is 2, set
         // otherwise.
         if(this.stateTime == 0) {
            if(this.team == 2) {
               if(this.facingLeft) {
                  this.facingLeft = false;
               }
            } else if(!this.facingLeft) {
               this.facingLeft = true;
            }
         }

         // Rising pose while velocityY is still negative, falling pose after.
         if(this.velocityY < 0) {
            this.variant = 5;
         } else {
            this.variant = 20;
         }

         // velocityY grows by 2 each tick. Because y also moves by stepDown and layer removes it
         // again, the drawn height y + layer changes by exactly velocityY. Starting at -10, the
         // drawn height goes up 8, 6, 4, then starts coming down.
         this.velocityY += 2;
         this.layer += this.velocityY - this.stepDown;
         this.x += this.velocityX;
         this.y += this.stepDown;
         --this.jumpFrames;
         // Jump finished: mode 9 takes over on the next tick, and this tick's gauge is drawn with
         // a lower sort key.
         if(this.jumpFrames < 1) {
            this.setMode((byte) 9);
            this.drawGauge(this.x + (this.team == 2 ? 15 : -13),
                  this.y + this.layer - 13, this.stateTime % 3, this.y - 10);
         } else {
            this.drawGauge(this.x + (this.team == 2 ? 15 : -13),
                  this.y + this.layer - 13, this.stateTime % 3, this.y);
         }

         ++this.stateTime;
         break;
      case 9:
         this.variant = 19;
         // Snaps the player beside the trajectory point for team, 32 pixels up. The offset is width
         // + 5 to the left for side 2 and 15 to the right otherwise.
         this.x = Sprite.trajectories[this.team][0] + (this.team == 2 ? -this.width
               - 5 : 15);
         this.y = Sprite.trajectories[(this.team / 2) + 4][1] - 12;
         this.layer = -32;
         // Launch happens on the second tick of the mode, since setMode left stateTime at 0 and
         // the first tick raised it to 1. game.ball starts with vertical speed 3, and
         // GameScreen.shakeTimer is set to 20.
         if(this.stateTime == 1) {
            this.hasBall = false;
            this.game.ball.active = true;
            this.game.ball.setMode((byte) 1);
            this.game.ball.spawn(this.team,
                  Sprite.trajectories[this.team][0]
                  + (this.team == 2 ? 0 : -2),
                  this.y + this.layer - 25,
                  this.y, (byte) 1, this.twoPointChance, this.phase, this.team, this.threePointChance);
            this.game.ball.stepY = 3;
            GameScreen.shakeTimer = 20;
         }

         ++this.stateTime;
         if(this.stateTime == 20) {
            this.setMode((byte) 10);
         }
         break;
      case 10:
         this.variant = 20;
         // Drops back 8 per tick. From the -32 that mode 9 leaves, it takes four ticks to reach 0
         // and a fifth to go idle.
         if(this.layer < 0) {
            this.layer += 8;
         } else {
            this.layer = 0;
            this.setMode((byte) 19);
         }
         break;
      case 11:
         // Five-tick hop that releases game.ball the same way mode -2 does. It spawns effect 0
         // and moves 4 pixels per tick in the pushedLeft direction while lifting through the stepY
         // heights.
         this.actionLock = 3;
         if(this.stateTime == 0) {
            if(this.hasBall) {
               this.hasBall = false;
               this.game.ball.x = this.x;
               this.game.ball.y = this.y - 1;
               this.game.ball.targetY = this.y;
               this.game.ball.stepX = Math.abs(this.game.random.nextInt()) % 10 - 5;
               this.game.ball.gravity
                     = this.game.ball.stepY
                     = Math.abs(this.game.random.nextInt()) % 8 - 4;
               this.game.ball.active = true;
               this.game.ball.setMode((byte) 5);
            }

            this.game.addEffect(this.x + this.width / 2, this.y - 10, 0,
                  this.facingLeft ? 1 : 0, this.team);
         }

         if(this.pushedLeft) {
            this.move(-4, 0);
         } else {
            this.move(4, 0);
         }

         this.stepY = new byte[] {-5, -10, -12, -5, 0};
         this.layer = this.stepY[this.stateTime % 5];
         this.variant = 28;
         ++this.stateTime;
         if(this.stateTime == 5) {
            this.setMode((byte) 19);
         }
         break;
      case 12:
         this.actionLock = 4;
         // Alternates variants 36 and 37 for 8 ticks, then continues into the mode 26 knockback.
         // Mode 17 is the same with variants 38 and 39.
         this.variant = (byte) (this.stateTime % 2 + 36);
         ++this.stateTime;
         if(this.stateTime == 8) {
            this.setMode((byte) 26);
         }
         break;
      case 13:
         // Modes 13 and 14 loop two frames and have no exit of their own; only an outside setMode
         // leaves them.
         this.frames = new byte[] {30, 31};
         this.variant = this.frames[this.stateTime % 2];
         ++this.stateTime;
         break;
      case 14:
         this.frames = new byte[] {33, 34};
         this.variant = this.frames[this.stateTime % 2];
         ++this.stateTime;
         break;
      case 17:
         this.actionLock = 4;
         this.variant = (byte) (this.stateTime % 2 + 38);
         ++this.stateTime;
         if(this.stateTime == 8) {
            this.setMode((byte) 26);
         }
         break;
      case 18:
         // Waits in variant 1 until game.ball leaves its mode 22 flight, which is how the player
         // receiving a mode 22 pass is held.
         this.variant = 1;
         ++this.stateTime;
         if(this.game.ball.state != 22) {
            this.setMode((byte) 19);
         }
         break;
      case 19:
         // Idle. Without hasBall, it stands still. With hasBall, it alternates frames 14 and 15
         // and bounces the gauge 5 pixels on facingLeft's side. move(0, 0) keeps the frame
         // and clamp current.
         if(!this.hasBall) {
            this.variant = 0;
         } else {
            this.frames = new byte[] {14, 15};
            this.variant = this.frames[this.stateTime % 2];
            this.move(0,
                  0);
            this.stepY = new byte[] {-5, 0};
            if(this.facingLeft) {
               this.drawGauge(this.x - 13,
                     this.y + this.stepY[this.stateTime % 2],
                     this.stateTime % 3, this.y);
            } else {
               this.drawGauge(this.x + 14,
                     this.y + this.stepY[this.stateTime % 2],
                     this.stateTime % 3, this.y);
            }
         }

         ++this.stateTime;
         break;
      case 20:
         if(!this.hasBall) {
            // Walk cycle of six frames, with hasBall set adding a small hop through layer.
            // Since layer resets each tick here, the hop is the table value rather than a running
            // sum.
            this.frames = new byte[] {1, 4, 5, 1, 6, 7};
            this.stepY = new byte[] {0, 0, 0, 0, 0, 0};
         } else {
            this.frames = new byte[] {9, 10, 11, 9, 12, 13};
            this.stepY = new byte[] {0, 0, -3, 0, 0, -2};
         }

         this.variant = this.frames[this.stateTime % 6];
         this.layer += this.stepY[this.stateTime % 6];
         // No walking in canvas state 27. Horizontal steps use speedX and vertical ones speedY.
         // Flinching cuts both to 1, and charging, checked last so it wins, raises them by 4 and
         // 2. mood 0 is up, 1 down, 2 left and 3 right.
         if(BasketballCanvas.currentState != 27) {
            spawnWait = this.speedX;
            int speedScalar = this.speedY;
            if(this.flinching) {
               spawnWait = 1;
               speedScalar = 1;
            }

            if(this.charging) {
               spawnWait = this.speedX + 4;
               speedScalar = this.speedY + 2;
            }

            if(this.mood == 0) {
               this.move(0, -speedScalar);
            } else if(this.mood == 1) {
               this.move(0, speedScalar);
            } else if(this.mood == 2) {
               this.move(-spawnWait, 0);
            } else {
               this.move(spawnWait, 0);
            }
         }

         if(this.hasBall) {
            this.stepY = new byte[] {0, -5, -8, 0, -5, -8};
            if(this.facingLeft) {
               this.drawGauge(this.x - 13,
                     this.y + this.stepY[this.stateTime % 6],
                     this.stateTime % 3, this.y + this.stepY[this.stateTime % 6]);
            } else {
               this.drawGauge(this.x + 14,
                     this.y + this.stepY[this.stateTime % 6],
                     this.stateTime % 3, this.y + this.stepY[this.stateTime % 6]);
            }
         }

         ++this.stateTime;
         break;
      case 21:
         // Nine-tick shot. It releases game.ball on tick 4 from just above the player and returns
         // to idle when the frames run out.
         this.frames = new byte[] {16, 16, 16, 16, 17, 17, 17, 17, 17};
         spawnWait = this.frames.length;
         if(this.stateTime == 0) {
            if(this.team == 2) {
               if(this.facingLeft) {
                  this.facingLeft = false;
               }
            } else if(!this.facingLeft) {
               this.facingLeft = true;
            }
         }

         this.variant = this.frames[this.stateTime % spawnWait];
         this.move(0, 0);
         this.stepY = new byte[] {-7, -12, -17, -22, -29, -29, -17, -12, -7};
         this.layer += this.stepY[this.stateTime % spawnWait];
         if(this.variant == 16) {
            this.drawGauge(this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.stepY[this.stateTime % spawnWait] - 29,
                  this.stateTime % 3, this.y);
         }

         // With the boost running, the launch adds 20 to twoPointChance, 5 to phase and 20 to
         // threePointChance, so twoPointChance 3 launches as 23.
         if(this.stateTime == 4) {
            this.hasBall = false;
            this.game.ball.active = true;
            this.game.ball.setMode((byte) 0);
            this.game.ball.spawn(this.team,
                  this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.stepY[this.stateTime % spawnWait] - 29, this.y, (byte) 0,
                  (byte) (this.twoPointChance + (this.boostTimer > 0 ? 20 : 0)),
                  (byte) (this.phase + (this.boostTimer > 0 ? 5 : 0)),
                  this.team, this.threePointChance + (this.boostTimer > 0 ? 20 : 0));
         }

         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            this.setMode((byte) 19);
         }
         break;
      case 22:
         // Pass, decided on the first tick. In canvas state 33 the receiver is game.receiver;
         // otherwise it is the player gameScene.opponentIndex picks. The receiver waits in mode 18
         // while game.ball flies in mode 22 toward a point beside it. Passer and receiver turn to
         // face each other based on which one is further right.
         this.frames = new byte[] {0, 1, 1, 1, 1, 1};
         if(this.stateTime == 0) {
            if(BasketballCanvas.currentState == 33) {
               this.game.receiver.setMode((byte) 18);
               this.game.ball.launch(this.x, this.y,
                     this.game.receiver.x + (this.facingLeft ? -7 : 8),
                     this.game.receiver.y, (byte) 22);
               if(this.x > this.game.receiver.x) {
                  this.setDirection((byte) 2);
                  this.game.receiver.setDirection((byte) 3);
               } else {
                  this.setDirection((byte) 3);
                  this.game.receiver.setDirection((byte) 2);
               }
            } else {
               this.hasBall = false;
               this.game.ball.active = true;
               this.game.ball.setMode((byte) 22);
               spawnWait = this.game.gameScene.opponentIndex(this.slot);
               this.game.gameScene.players[spawnWait].setMode((byte) 18);
               this.game.ball.launch(this.x, this.y,
                     this.game.gameScene.players[spawnWait].x
                     + (this.facingLeft ? -7 : 8),
                     this.game.gameScene.players[spawnWait].y, (byte) 22);
               if(this.x > this.game.gameScene.players[spawnWait].x) {
                  this.setDirection((byte) 2);
                  this.game.gameScene.players[spawnWait].setDirection((byte) 3);
               } else {
                  this.setDirection((byte) 3);
                  this.game.gameScene.players[spawnWait].setDirection((byte) 2);
               }
            }
         }

         spawnWait = this.frames.length;
         this.variant = this.frames[this.stateTime % spawnWait];
         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            this.setMode((byte) 19);
         }
         break;
      case 24:
         // Hop: three rising heights over three ticks, then mode 25 brings the player down.
         this.stepY = new byte[] {-10, -18, -25};
         this.layer = this.stepY[this.stateTime % 3];
         ++this.stateTime;
         if(this.stateTime == this.stepY.length) {
            this.setMode((byte) 25);
         }

         this.variant = 22;
         break;
      case 25:
         // Falls 20 per tick and snaps to 0. From the -25 left by mode 24, it takes one tick to
         // -5, then the next overshoots, clamps and goes idle.
         this.layer += 20;
         if(this.layer >= 0) {
            this.layer = 0;
            this.setMode((byte) 19);
         }

         if(this.hasBall) {
            this.variant = 10;
            this.drawGauge(this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.layer - 29,
                  this.stateTime % 3, this.y);
         } else {
            this.variant = 22;
         }
         break;
      case 26:
         // Knockback started by takeHit or by modes 12 and 17. On the first tick a ball holder
         // loses game.ball as in mode -2. It then slides 10 pixels per tick for four ticks, or 20
         // when armored, in the pushedLeft direction, and afterwards lies still in mode 27 for
         // holdTime ticks.
         this.actionLock = 3;
         this.frames = new byte[] {0, 27, 27, 27, 27, 28, 29};
         spawnWait = this.frames.length;
         this.variant = this.frames[this.stateTime % spawnWait];
         this.stepY = new byte[] {0, -5, -10, -12, -5, 1, 1};
         if(this.armored) {
            this.paths = new byte[] {0, 20, 20, 20, 20, 0, 0};
         } else {
            this.paths = new byte[] {0, 10, 10, 10, 10, 0, 0};
         }

         this.layer = this.stepY[this.stateTime % spawnWait];
         if(this.stateTime == 0) {
            if(this.hasBall) {
               this.hasBall = false;
               this.game.ball.x = this.x;
               this.game.ball.y = this.y;
               this.game.ball.targetY = this.y;
               this.game.ball.stepX = Math.abs(this.game.random.nextInt()) % 10 - 5;
               this.game.ball.gravity
                     = this.game.ball.stepY
                     = Math.abs(this.game.random.nextInt()) % 8 - 4;
               this.game.ball.active = true;
               this.game.ball.setMode((byte) 5);
            }

            this.game.addEffect(this.x + this.width / 2, this.y - 10, 0,
                  this.facingLeft ? 1 : 0, this.team);
         }

         if(this.pushedLeft) {
            this.move(-this.paths[this.stateTime % spawnWait], 0);
         } else {
            this.move(this.paths[this.stateTime % spawnWait], 0);
         }

         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            this.setMode((byte) 27);
         }
         break;
      case 27:
         this.actionLock = 3;
         this.variant = 29;
         ++this.stateTime;
         if(this.stateTime == this.holdTime) {
            this.setMode((byte) 19);
         }
         break;
      case 28:
         // Sliding stun: holds a raised pose and keeps moving speedX in the mood direction until
         // stunTimer runs out. Mode 29 is the same pose without movement, and onKey can turn it
         // back into 28.
         this.variant = 14;
         this.layer = -15;
         if(this.mood == 0) {
            this.move(0, -this.speedX);
         } else if(this.mood == 1) {
            this.move(0, this.speedX);
         } else if(this.mood == 2) {
            this.move(-this.speedX, 0);
         } else {
            this.move(this.speedX, 0);
         }

         if(this.stunTimer == 0) {
            this.setMode((byte) 19);
         }
         break;
      case 29:
         this.variant = 14;
         this.layer = -15;
         if(this.stunTimer == 0) {
            this.setMode((byte) 19);
         }
         break;
      case 30:
         // 15-tick animation opened by effect 5. setMode also counts an assist when this mode
         // starts.
         if(this.stateTime == 0) {
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         this.frames = new byte[] {16, 16, 16, 16, 16, 16, 16, 18, 20, 22, 0, 0, 0, 0, 0};
         spawnWait = this.frames.length;
         this.variant = this.frames[this.stateTime % spawnWait];
         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            this.setMode((byte) 19);
         }
         break;
      case 31:
         // 31-tick special. Side facingLeft is set and effect 5 spawned on tick 0. game.ball is
         // launched with type 31 on tick 10, and game.enemies 0, 1 and 2 follow on ticks 11, 12
         // and 13 from the tick 10 height.
         this.frames = new byte[] {0, 0, 0, 0, 0, 0, 0, 16, 16, 16, 17, 17, 17, 17, 17, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
         spawnWait = this.frames.length;
         if(this.stateTime == 0) {
            if(this.team == 2) {
               if(this.facingLeft) {
                  this.facingLeft = false;
               }
            } else if(!this.facingLeft) {
               this.facingLeft = true;
            }

            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         this.variant = this.frames[this.stateTime % spawnWait];
         this.move(0, 0);
         this.stepY = new byte[] {0, 0, 0, 0, 0, 0, -7, -12, -17, -22, -29, -29, -29, -29, -17, -12, -7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
         this.layer += this.stepY[this.stateTime % spawnWait];
         if(this.variant == 16) {
            this.drawGauge(this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.stepY[this.stateTime % spawnWait] - 29,
                  this.stateTime % 3, this.y);
         }

         if(this.stateTime == 10) {
            this.hasBall = false;
            this.game.ball.spawn(this.team,
                  this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.stepY[this.stateTime % spawnWait] - 29,
                  this.y, (byte) 31, this.twoPointChance, this.phase, this.team,
                  this.threePointChance);
         }

         if(this.stateTime == 11 || this.stateTime == 12 || this.stateTime == 13) {
            // stateTime - 6 - 5 maps ticks 11, 12 and 13 to indexes 0, 1 and 2.
            this.game.enemies[this.stateTime - 6 - 5].spawn(this.team,
                  this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.stepY[10] - 29,
                  this.y, (byte) 31, this.twoPointChance, this.phase, this.team,
                  this.threePointChance);
         }

         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            this.setMode((byte) 19);
         }
         break;
      case 32:
         // 15-tick special. On tick 10 it activates game.ball in mode 32 at an offset above the
         // player and records the side in trajectoryIndex, then waits in mode 33 for 10 more
         // ticks.
         this.frames = new byte[] {0, 0, 0, 0, 0, 0, 16, 16, 16, 16, 17, 17, 17, 17, 17};
         spawnWait = this.frames.length;
         if(this.stateTime == 0) {
            if(this.team == 2) {
               if(this.facingLeft) {
                  this.facingLeft = false;
               }
            } else if(!this.facingLeft) {
               this.facingLeft = true;
            }

            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         this.variant = this.frames[this.stateTime % spawnWait];
         this.move(0, 0);
         this.stepY = new byte[] {0, 0, 0, 0, 0, 0, -7, -12, -17, -22, -29, -29, -17, -12, -7};
         this.layer += this.stepY[this.stateTime % spawnWait];
         if(this.variant == 16) {
            // Indexes stepY with stateTime directly, which stays in range because stepY and frames
            // both hold 15 entries.
            this.drawGauge(this.x + (this.facingLeft ? -5 : 8),
                  this.y + this.stepY[this.stateTime] - 29,
                  this.stateTime % 3, this.y);
         }

         if(this.stateTime == 10) {
            this.hasBall = false;
            this.game.ball.active = true;
            this.game.ball.shooterTeam = this.team;
            this.game.ball.x = this.x + (this.facingLeft ? -15 : 18);
            this.game.ball.y = this.y + this.stepY[this.stateTime] - 35;
            this.trajectoryIndex = this.team;
            this.game.ball.setMode((byte) 32);
         }

         ++this.stateTime;
         if(this.stateTime == this.frames.length) {
            this.setMode((byte) 33);
         }
         break;
      case 33:
         this.variant = 0;
         ++this.stateTime;
         if(this.stateTime == 10) {
            this.setMode((byte) 19);
         }
         break;
      case 34:
         // Sets facing and spawns effects on ticks 0 and 6. On tick 12 it moves the player 88
         // pixels out from the trajectory point for team and sets layer so the drawn height y +
         // layer sits 40 pixels below scrollY, from where modes 35 and 36 come down.
         if(this.stateTime == 0) {
            if(this.team == 2) {
               if(this.facingLeft) {
                  this.facingLeft = false;
               }
            } else if(!this.facingLeft) {
               this.facingLeft = true;
            }

            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         if(this.stateTime == 6) {
            this.game.addEffect(this.x, this.y, 8, 0, 0);
         }

         this.variant = 0;
         ++this.stateTime;
         if(this.stateTime == 12) {
            this.setMode((byte) 35);
            if(this.team == 2) {
               this.x = Sprite.trajectories[this.team][0] - 88;
            } else {
               this.x = Sprite.trajectories[this.team][0] + 88;
            }

            this.y = Sprite.trajectories[(this.team / 2) + 4][1];
            this.layer = this.game.scrollView.scrollY + 40 - this.y;
         }
         break;
      case 35:
         // Hovers for 10 ticks, drawing the gauge and alternating icon cells.
         this.drawGauge(this.x + (this.team == 2 ? 15 : -13),
               this.y + this.layer - 13, this.stateTime % 3, this.y + 30);
         this.variant = 20;
         ++this.stateTime;
         if(this.stateTime == 10) {
            this.setMode((byte) 36);
            // Divides the remaining distance to the trajectory point by 6 so mode 36 arrives in
            // six ticks. For side 2, a target x of 300 from x 212 gives (300 - 222)/6 = 13 per
            // tick, with integer division dropping any remainder.
            this.velocityX = (Sprite.trajectories[this.team][0]
                  - (this.x + (this.team == 2 ? 10 : -20))) / 6;
            this.velocityY = (Sprite.trajectories[this.team][1]
                  - (this.y + this.layer) + 20) / 6;
            this.stepDown = (Sprite.trajectories[(this.team / 2) + 4][1] - this.y) / 6;
            this.lastX = this.x;
            this.lastY = this.y;
         }

         this.drawIcon(this.x + (this.team == 2 ? 0 : -15),
               this.y + this.layer,
               this.stateTime % 2, this.team, this.y + 30);
         break;
      case 36:
         // Applies the mode 35 deltas for six ticks, then hands over to mode 9, which snaps to the
         // exact spot and spawns effect 6 at the trajectory point.
         this.layer += this.velocityY;
         this.x += this.velocityX;
         this.y += this.stepDown;
         this.drawGauge(this.x + (this.team == 2 ? 15 : -13),
               this.y + this.layer - 20, this.stateTime % 3, this.y - 20);
         ++this.stateTime;
         if(this.stateTime == 6) {
            this.setMode((byte) 9);
            this.game.addEffect(Sprite.trajectories[(this.team / 2) + 4][0] - 5,
                  Sprite.trajectories[this.team][1] + 10, 6, 0, 0);
         }

         this.drawIcon(this.x + (this.team == 2 ? -10 : -15),
               this.y + this.layer,
               this.stateTime % 2, this.team, this.y + 20);
         break;
      case 40:
         // Fills the debris rows on tick 0. For 10 ticks it draws the two falling pieces and
         // advances them, then goes idle and calls applyTeamTactic with the current flinch and
         // charge flags.
         if(this.stateTime == 0) {
            this.setupDebris(this.team, 3, this);
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         this.variant = 22;
         ++this.stateTime;
         if(this.stateTime == 10) {
            this.setMode((byte) 19);
            this.game.gameScene.applyTeamTactic(1, this.team, this.flinching, this.charging);
         } else {
            for(spawnWait = 0; spawnWait < 2; spawnWait++) {
               RenderQueue.addImageRegion(31, debrisPos[spawnWait][0],
                     debrisPos[spawnWait][1], 21, 0, 21, 20, 36, (byte) 0, this.y);
               debrisPos[spawnWait][1] += debrisPos[spawnWait][2];
            }
         }
         break;
      case 41:
         if(this.stateTime == 0) {
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         this.variant = 21;
         // Stands for six ticks, then moves 10 per tick away from the side facingLeft faces while
         // hopping through stepY, ending after 12 ticks.
         if(this.stateTime > 5) {
            if(this.facingLeft) {
               this.move(-10, 0);
            } else {
               this.move(10, 0);
            }
         } else {
            this.variant = 0;
         }

         this.stepY = new byte[] {0, 0, 0, 0, 0, 0, -8, -15, -20, -15, -8, 0};
         this.layer = this.stepY[this.stateTime % 12];
         ++this.stateTime;
         if(this.stateTime == 12) {
            this.setMode((byte) 19);
         }
         break;
      case 42:
         if(this.stateTime == 0) {
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         ++this.stateTime;
         if(this.stateTime == 6) {
            this.setMode((byte) 19);
         }
         break;
      case 43:
         if(this.stateTime == 0) {
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         ++this.stateTime;
         if(this.stateTime == 6) {
            // The boost timer starts only when this six-tick animation ends, not when the item is
            // used.
            this.setMode((byte) 19);
            this.boostTimer = 300;
         }
         break;
      case 44:
         if(this.stateTime == 0) {
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
            // Sets a 150-tick stun on this player, calls game.refresh on tick 7 and ends after 50
            // ticks.
            this.stunTimer = 150;
         }

         if(this.stateTime == 7) {
            this.game.updateSlots();
         }

         this.variant = 22;
         ++this.stateTime;
         if(this.stateTime == 50) {
            this.setMode((byte) 19);
         }
         break;
      case 45:
         if(this.stateTime == 0) {
            this.game.addEffect(this.x + this.width / 2, this.y - 15, 5, 0, 0);
         }

         this.variant = 22;
         if(this.stateTime == 6) {
            // Calls game.resetRound on tick 6 and returns to idle at 13.
            this.game.resetAnim();
         }

         ++this.stateTime;
         if(this.stateTime == 13) {
            this.setMode((byte) 19);
         }
         break;
      default:
         break;
      }

      // Draw origin is the position shifted by the frame's anchor: endY if facingLeft is set, endX
      // otherwise. setFrame runs after the switch so the anchor matches the variant just chosen.
      this.startX = this.x;
      this.startY = this.y;
      this.recordPosition();
      this.setFrame(this.variant);
      this.startX += this.facingLeft ? -this.endY : -this.endX;
   }

   /**
    * Maps key codes to mode changes. Nothing happens while frozen, and while gameScene.state2 is 1
    * only key 49 is handled. Each direction key pairs a digit code with a negative code.
    */
   public void onKey(int keyCode) {
      if(!this.frozen) {
         if(this.game.gameScene.state2 != 1 || keyCode == 49) {
            switch(keyCode) {
            // Down. From idle or walking it walks; from mode 29 it resumes the sliding stun. Any
            // other mode ignores it.
            case -6:
            case 56:
               if(this.state != 19 && this.state != 20) {
                  if(this.state == 29) {
                     this.setMode((byte) 28);
                     this.mood = 1;
                  }
               } else {
                  this.setMode((byte) 20);
                  this.mood = 1;
               }
               break;
            // Right, which also clears facingLeft to turn the sprite; key 52 below is left and sets
            // it.
            case -5:
            case 54:
               if(this.state != 19 && this.state != 20) {
                  if(this.state == 29) {
                     this.facingLeft = false;
                     this.mood = 3;
                     this.setMode((byte) 28);
                  }
               } else {
                  this.setMode((byte) 20);
                  this.mood = 3;
                  this.facingLeft = false;
               }
               break;
            case -2:
            case 52:
               if(this.state != 19 && this.state != 20) {
                  if(this.state == 29) {
                     this.facingLeft = true;
                     this.mood = 2;
                     this.setMode((byte) 28);
                  }
               } else {
                  this.setMode((byte) 20);
                  this.mood = 2;
                  this.facingLeft = true;
               }
               break;
            case -1:
            case 50:
               if(this.state != 19 && this.state != 20) {
                  if(this.state == 29) {
                     this.setMode((byte) 28);
                     this.mood = 0;
                  }
               } else {
                  this.setMode((byte) 20);
                  this.mood = 0;
               }
               break;
            // The controlled player acts only from idle. Without hasBall, it has a 10 percent roll
            // for mode 41 and otherwise mode 6. With hasBall, the shot type comes from
            // gameScene.powerMeter. Other players use the random chooseAttack.
            case -20:
            case 53:
               if(this.slot == this.game.gameScene.activePlayer) {
                  if(this.state == 19) {
                     if(!this.hasBall) {
                        if(this.game.gameScene.rollPercent(10)) {
                           this.setMode((byte) 41);
                        } else {
                           this.setMode((byte) 6);
                        }
                     } else {
                        this.chooseAttack(this.game.gameScene.powerMeter);
                     }
                  }
               } else if(this.state == 19) {
                  this.chooseAttack();
               }
               break;
            case 48:
               if(this.state == 19) {
                  // From idle, switches the canvas to state 32.
                  BasketballCanvas.changeState((byte) 32);
               }
               break;
            // With hasBall this starts a pass and puts gameScene in mode 2; without it, control
            // moves to the player opponentIndex returns for the current active one.
            case 49:
               if(this.state == 19) {
                  if(this.hasBall) {
                     this.setMode((byte) 22);
                     this.game.gameScene.setMode((byte) 2);
                  } else {
                     this.game.gameScene.activePlayer = this.game.gameScene.opponentIndex(
                           this.game.gameScene.activePlayer);
                  }
               }
               break;
            case 51:
               if(this.state == 19 && !this.hasBall) {
                  this.setMode((byte) 24);
               }
               break;
            case 57:
               // an item whose count is spent is not used
               if(this.state == 19 && BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex] > 0) {
                  this.useItem();
               }
            }

         }
      }
   }

   /**
    * Applies the item selected on the canvas and lowers its stored count. Items that start a timed
    * effect are refused, with no count change, while that effect is already running: charge,
    * boost, slow and immunity, and item 7 while game.animState[5] is non-zero.
    */
   public void useItem() {
      switch(this.game.canvas.selectedItemIndex) {
      case 0:
         // Thrown item direction depends on court half: below y 170 it goes -1, otherwise +1.
         this.game.spawnItem(this.x,
               this.y, 0, this.team, this.y > 170 ? -1 : 1);
         BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         break;
      case 1:
         if(!this.charging) {
            this.setMode((byte) 40);
            BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         }
         break;
      case 2:
         this.game.spawnItem(this.x,
               this.y, 2, this.team, this.y > 170 ? -1 : 1);
         BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         break;
      case 3:
         if(this.boostTimer <= 0) {
            this.setMode((byte) 43);
            BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         }
         break;
      case 4:
         this.game.spawnItem(this.x,
               this.y, 1, this.team, 20);
         BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         break;
      case 5:
         this.setMode((byte) 44);
         BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         break;
      case 6:
         if(this.slowTimer == 0) {
            this.setMode((byte) 42);
            this.slowTimer = 200;
            BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         }
         break;
      case 7:
         if(this.game.animState[5] == 0) {
            this.setMode((byte) 45);
            BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         }
         break;
      case 8:
         if(immuneTimer <= 0) {
            immuneTimer = 300;
            BasketballCanvas.itemCounts[this.game.canvas.selectedItemIndex]--;
         }
      }

   }

   /**
    * Ends a movement mode when input stops: walking returns to idle and the sliding stun to the
    * still stun.
    */
   public void checkStateEnd() {
      if(this.state == 20) {
         this.setMode((byte) 19);
      } else if(this.state == 28) {
         this.setMode((byte) 29);
      }

   }

   /**
    * Loads the frame anchor pair into endX and endY from the table frameSet selects, indexed by
    * the current variant. It then fixes the collision width at 16 and height at 30 for every
    * frame.
    */
   public void setFrame(int variant) {
      switch(this.frameSet) {
      case 0:
         this.endX = game.indent1[this.variant][0];
         this.endY = game.indent1[this.variant][1];
         break;
      case 1:
         this.endX = game.indent2[this.variant][0];
         this.endY = game.indent2[this.variant][1];
         break;
      case 2:
         this.endX = game.indent3[this.variant][0];
         this.endY = game.indent3[this.variant][1];
         break;
      case 3:
         this.endX = game.indent4[this.variant][0];
         this.endY = game.indent4[this.variant][1];
         break;
      case 4:
         this.endX = game.indent5[this.variant][0];
         this.endY = game.indent5[this.variant][1];
         break;
      case 5:
         this.endX = game.indent6[this.variant][0];
         this.endY = game.indent6[this.variant][1];
      }

      this.width = 16;
      this.height = 30;
   }

   /**
    * Queues the layered body parts for the current variant from the image and frame tables the
    * pose selects. Pose 0 to 5 maps to layer ids 54 to 59.
    */
   public void drawBody(int x, int y, int poseIndex, int pose, boolean mirrored) {
      byte[] layers = new byte[] {54, 55, 56, 57, 58, 59};
      Object byteArray = null;
      switch(pose) {
      case 0:
         RenderQueue.drawPartsAt((byte) 54, x, y, mirrored,
               game.clip1,
               game.frame1[this.variant], y);
         break;
      case 1:
         RenderQueue.drawPartsAt((byte) 55, x, y, mirrored,
               game.clip2,
               game.frame2[this.variant], y);
         break;
      case 2:
         RenderQueue.drawPartsAt((byte) 56, x, y, mirrored,
               game.clip3,
               game.frame3[this.variant], y);
         break;
      case 3:
         RenderQueue.drawPartsAt((byte) 57, x, y, mirrored,
               game.clip4,
               game.frame4[this.variant], y);
         break;
      case 4:
         RenderQueue.drawPartsAt((byte) 58, x, y, mirrored,
               game.clip5,
               game.frame5[this.variant], y);
         break;
      case 5:
         RenderQueue.drawPartsAt((byte) 59, x, y, mirrored,
               game.clip6,
               game.frame6[this.variant], y);
      }

   }

   /**
    * The single entry point for changing modes. Resetting stateTime here is what makes every
    * drawFrame case start at its first frame. Starting modes 30, 31, 32 or 41 also counts an
    * assist for the side in team.
    */
   public void setMode(byte sin) {
      this.state = sin;
      this.stateTime = 0;
      if(sin == 30 || sin == 41 || sin == 31 || sin == 32) {
         this.game.gameScene.countAssist(this.team);
      }

   }

   /**
    * Applies damage to health, which drawHud shows as a bar, and knocks the player back in mode 26
    * in the given direction. Players 0 and 1 count a home turnover, others away. It is ignored
    * while actionLock is running.
    */
   public void takeHit(int damage, boolean armored, boolean facingLeft) {
      if(this.actionLock == 0) {
         this.health -= damage;
         this.setMode((byte) 26);
         this.pushedLeft = facingLeft;
         this.armored = armored;
         if(this.slot < 2) {
            this.game.gameScene.homeTurnovers++;
         } else {
            this.game.gameScene.awayTurnovers++;
         }
      }

   }

   /**
    * Forces a mode with a direction from outside, but only when actionLock is zero.
    */
   public void setStateFlagged(byte sin, boolean facingLeft) {
      if(this.actionLock == 0) {
         this.setMode(sin);
         this.pushedLeft = facingLeft;
      }

   }

   /**
    * Draws a 40-pixel bar at the bottom of the view, then overlays a second bar scaled to health /
    * maxHealth. Multiplying before dividing keeps the integer result exact enough: health 5 of 10
    * gives 40 * 5 / 10 = 20 pixels.
    */
   public static final void drawHud(Sprite sprite) {
      RenderQueue.addFillableRect((byte) 1, ScrollView.scrollX,
            ScrollView.scrollY + 200, 40, 5, true, 36,
            (16711680), 1000);
      RenderQueue.addFillableRect((byte) 1, ScrollView.scrollX,
            ScrollView.scrollY + 200, 40 * sprite.health / sprite.maxHealth, 5,
            true, 36, (16776960), 1000);
   }

   /**
    * Queues one 13-pixel gauge cell from image 5, with value 0 to 2 picking the cell, except in
    * canvas state 14 where nothing is drawn.
    */
   public void drawGauge(int x, int y, int value, int screenY) {
      if(BasketballCanvas.currentState == 14) {
         return;
      }

      RenderQueue.addImageRegion(5, x, y, value * 13, 0, 13, 13, 36,
            (byte) 0, screenY + 1);
   }

   /**
    * Draws one of two icon cells from image 70. Cell 1 is wider, so it is pulled left by 13 pixels
    * on side 2 or 4 otherwise. Side 2 draws unmirrored.
    */
   public void drawIcon(int x, int y, int index, int phase, int anchorY) {
      byte[][] icon = new byte[][] {
         {0, 0, 39, 37},
         {39, 0, 57, 51}
      };
      RenderQueue.addImageFromBytes(70, index == 1
            ? (phase == 2 ? x - 13 : x - 4) : x, y, icon[index],
            36, phase == 2 ? (byte) 0 : (byte) 1, anchorY + 1);
   }

   /**
    * Sets mood to the given direction and turns the sprite to match: 2 sets facingLeft, 3 clears it,
    * and other values leave facing unchanged.
    */
   public void setDirection(byte index) {
      this.mood = index;
      if(index == 2) {
         this.facingLeft = true;
      } else if(index == 3) {
         this.facingLeft = false;
      }

   }

   /**
    * Inclusive court boxes used to allow a jump: x 345 to 390 for side 2 and x 55 to 100
    * otherwise, both with y 105 to 210.
    */
   public boolean isInBounds(int x, int y, int index) {
      if(index == 2) {
         if(x < 345 || x > 390 || y < 105 || y > 210) {
            return false;
         }
      } else if(x < 55 || x > 100 || y < 105 || y > 210) {
         return false;
      }

      return true;
   }

   /**
    * Three-frame cursor from image 32's short table, nudged by small per-frame offsets and sorted
    * 21 pixels below y.
    */
   public void setCursor(int x, int y) {
      byte[] cursor = new byte[] {0, 1, 3};
      byte[] cursorY = new byte[] {0, -1, -1};
      short[][] rayData = new short[][] {
         {0, 0, 26, 16},
         {26, 0, 23, 15},
         {49, 0, 20, 15}
      };
      byte facingFlag = (byte) (GameScreen.frameCounter % 3);
      RenderQueue.addImageFromShorts(29,
            x + cursor[facingFlag], y + cursorY[facingFlag],
            rayData[facingFlag], 36, (byte) 0, y + 21);
   }

   /**
    * Advances its own counter each call and cycles a five-step rising emote. The cell follows 0,
    * 1, 2, 1, 0, and the x offset comes from one of two paths depending on facingLeft.
    */
   public void drawWave(int x, int y, boolean facingLeft) {
      ++this.hitSparkTimer;
      byte[][] emote = new byte[][] {
         {0, 0, 5, 5},
         {5, 0, 7, 7},
         {12, 0, 10, 9}
      };
      byte[] ballX = new byte[] {0, 1, 2, 1, 0};
      byte[] leftArmY = new byte[] {0, 0, 0, 10, 18};
      byte[] rightArmY = new byte[] {0, -3, -5, -12, -18};
      byte[] armY = new byte[] {0, -8, -17, -28, -36};
      RenderQueue.addImageFromBytes(27,
            x + (facingLeft ? rightArmY[this.hitSparkTimer % 5]
            : leftArmY[this.hitSparkTimer % 5]), y + armY[this.hitSparkTimer % 5],
            emote[ballX[this.hitSparkTimer % 5]], 36, (byte) 0, y);
   }

   /**
    * Random shot choice for players not under control. Without hasBall, mode 41 has shotChance / 3
    * percent, so stamina 20 gives 20 percent, and mode 6 is the fallback. With hasBall, a
    * shotChance roll leads to a jump when in bounds or a 30/30/40 split of modes 31, 32 and 34; a
    * failed roll gives the plain shot, mode 21.
    */
   public void chooseAttack() {
      if(!this.hasBall) {
         if(this.game.gameScene.rollPercent(this.shotChance / 3)) {
            this.setMode((byte) 41);
         } else {
            this.setMode((byte) 6);
         }

      } else {
         int roll;
         if(this.game.gameScene.rollPercent(this.shotChance)) {
            if(this.isInBounds(this.x, this.y, this.team)) {
               this.setupJump(this.team,
                     this.x + (this.team == 2 ? 23 : -13),
                     this.y, this.y, 5);
               this.setMode((byte) 8);
            } else {
               // The unsigned shift clears the sign bit, so the remainder always lies in 0 to 99.
               roll = (this.game.random.nextInt() >>> 1) % 100;
               if(roll < 30) {
                  this.setMode((byte) 31);
               } else if(roll < 60) {
                  this.setMode((byte) 32);
               } else {
                  this.setMode((byte) 34);
               }
            }
         } else {
            this.setMode((byte) 21);
         }

      }
   }

   /**
    * Shot choice from a power value, here gameScene.powerMeter. Below 64 gives the plain shot.
    * From 64 to 89 gives a jump inside the box or mode 34 outside it. At 90 and above there is an
    * even roll between modes 31 and 32. A value of 75 inside the box therefore jumps.
    */
   public void chooseAttack(int i) {
      if(i < 64) {
         this.setMode((byte) 21);
      } else if(i < 90) {
         if(this.isInBounds(this.x, this.y, this.team)) {
            this.setupJump(this.team,
                  this.x + (this.team == 2 ? 23 : -13), this.y,
                  this.y, 5);
            this.setMode((byte) 8);
         } else {
            this.setMode((byte) 34);
         }
      } else if(this.game.gameScene.rollPercent(50)) {
         this.setMode((byte) 31);
      } else {
         this.setMode((byte) 32);
      }

   }

   /**
    * Clears all effect timers and flags. immuneTimer is static, so this also ends immunity for
    * every other instance.
    */
   public void resetTimers() {
      this.stunTimer = 0;
      this.charging = false;
      this.flinching = false;
      immuneTimer = 0;
      this.slowTimer = 0;
      this.boostTimer = 0;
   }

}
