/*
 * Runs six training mini-games chosen by a scene index from 0 to 5: a key-sequence dance, a
 * balance round, a shooting duel, a timing ring game, a basketball quiz, and a timed match handed
 * to the game scene. enterState resets the shared phase and tick counter and then calls the
 * scene's setup. After that, renderState is called every frame to update and draw the scene, and
 * onKey sends each key press to that scene's handler. Phase 0 is an intro, 2 means running, 3
 * failed and 4 passed. In phases 3 and 4, renderState paints the result text and a confirm key
 * only sets the canvas confirmation flag. Each pass goes through advanceDanceLevel, which keeps
 * per-scene progress in stepHits and raises player attributes through applyReward.
 */
import javax.microedition.lcdui.Graphics;

// Training mini-game scenes and their per-frame logic
public class BasketballScene {
    GameScreen game;     // owning game screen
    int frameCount;
    byte[][] danceSteps;   // dance step rows; 4 is added to a step once it is hit
    byte[][] stepHits;       // [0] = reward level, [1] = progress toward the next level, per scene
    int phase;          // current phase within the scene
    int danceTimer;
    int power;      // marker offset on the dance panel, counts down from 100
    int moveSpeed;         // marker step per frame
    int danceIndex;      // current dance row
    int stepIndex;       // next step to hit in the current row
    /**
     * Left x of the balance stand in the balance round; drawDancePanel also stores the dance
     * marker's screen x here.
     */
    int ballX;
    /**
     * Base y of the balance stand. updateRoundBall also passes it as the last argument of every
     * image it queues.
     */
    int ballY;
    int lives;              // remaining lives
    int hudY;
    int hudBaseY;   // y of the image slid in by moveBallUp
    String[] rewardMessages; // 0-5 small gain, 6-11 large gain, 12-17 level up, 18 nothing left to teach
    boolean quizDone;     // blocks quiz input when set
    int tickCounter;      // frames since the last phase change
    int speed;     // per-scene speed (marker speed, or timer decrement in the quiz)
    int timer;        // countdown timer of the current scene
    boolean goingUp; // movement direction flag
    int bounceCount;       // extra drift added while a direction key is held
    int shotType; // difficulty of the round (0-2)
    boolean shooting;        // true while a direction key is held
    int hitFlashTimer;    // frames the markers stay frozen after a hit
    /**
     * In the balance round the same field holds the marker's x. It starts at ballX+25 = 85 and
     * must stay inside a range that narrows with shotType.
     */
    int ballHeight;     // horizontal marker offset
    int ballHeightAlt;       // vertical marker offset
    boolean ballVisible;      // true once the horizontal marker is shown
    int shotResult;
    byte quizCategory;       // current question index (0-4)
    byte selectedOption; // answer option currently highlighted (0-3)
    byte answerState;       // 0=awaiting answer, 1=correct, 2=wrong (showing result)
    byte wrongCount; // incremented on each correct answer
    byte answerTimer;       // frames elapsed since showing the result icon
    /**
     * The answer digit is 1 to 4 and is compared with selectedOption+1, so "3" means the third
     * listed option.
     */
    String[][] quizBank;    // quiz question bank: 41 rows, each [0]=question, [1-4]=options, [5]=answer digit
    String[][] quizChoices;  // copy of the 5 selected questions for the current run
    byte[] pendingSteps;
    int textX; // x coordinate of quiz question text (scrolls right to left)
    int scrollSpeed;        // text scroll speed per frame (negative = left)

    /**
     * Defaults match the easiest dance scene: marker speed 2 and three lives. enterState's setup
     * methods overwrite most of these fields before any scene runs.
     */
    public BasketballScene(GameScreen game) {
        this.danceTimer = 100;
        this.power = 100;
        this.moveSpeed = 2;
        this.lives = 3;
        // advanceDanceLevel passes category numbers index+6, 12+index and 18, which line up with
        // the large-gain, level-up and nothing-left ranges described on the field.
        this.rewardMessages = new String[]{
            "得到金钱奖励500",
            "你的速度能力得到少许经验",
            "你的三分命中能力得到少许经验",
            "你的体质能力得到少许经验",
            "你的二分命中能力得到少许经验",
            "你的弹射能力得到少许经验",
            "得到金钱奖励500",
            "你的速度能力得到许多经验",
            "你的三分命中能力得到许多经验",
            "你的体质能力得到许多经验",
            "你的二分命中能力得到许多经验",
            "你的弹射能力得到许多经验",
            "得到金钱奖励500",
            "你的速度得到提升",
            "你的三分命中率得到提升",
            "你的体质得到提升",
            "你的二分命中率得到提升",
            "你的弹射几率得到提升",
            "我已经没有什么可以教你的了"
        };
        this.quizBank = new String[][]{
            {"正规篮球比赛一共分为几节?", "2节", "3节", "4节", "5节", "3"},
            {"世界篮球锦标赛几年举行一次?", "1年", "2年", "3年", "4年", "4"},
            {"PF代表哪个位置的队员?", "中锋", "大前锋", "小前锋", "后卫", "2"},
            {"NBA历史上,单场比赛获得100分的球员是谁?", "迈克尔·乔丹", "沙奎尔·奥尼尔", "艾弗里·约翰逊", "威尔特·张伯伦", "4"},
            {"2004年,奥运会的篮球冠军是哪个国家?", "阿根廷", "美国", "西班牙\t", "立陶宛", "1"},
            {"正规篮球由多少块皮组成?\t", "6块", "8块", "10块", "12块", "2"},
            {"2007年二月,美国NBA全明星赛的MVP是谁?", "特雷西·麦格雷迪", "勒布朗·詹姆斯", "科比·布莱恩特", "史蒂夫·纳什", "3"},
            {"篮球的发源地是哪个国家?\t", "英国", "阿根廷", "中国", "美国", "4"},
            {"中国第一个进入NBA的球员是哪一位?", "巴特尔", "王治郅", "姚明", "胡卫东", "2"},
            {"NBA职业联赛中,一共有多少支球队?", "28支", "30支", "32支", "34支", "2"},
            {"中国CBA男子篮球联赛每队最多允许拥有几名外援?", "2名", "3名", "4名", "5名", "1"},
            {"NBA中东部联盟的英文缩写是什么?", "ESAT", "STWE", "EAST", "WEST", "3"},
            {"NBA季后赛一共有几支球队参加?", "12支\t", "13支", "15支", "16支", "4"},
            {"CBA季后赛一共有几只球队参加?", "6支", "8支", "10支", "12支", "2"},
            {"NBA中,有小皇帝称号的球员是哪一位?", "特雷西·麦格雷迪", "勒布朗·詹姆斯", "科比·布莱恩特", "史蒂夫·纳什", "2"},
            {"正规篮球场的面积是多少?", "220平方米", "350平方米", "420平方米", "530平方米", "3"},
            {"正规的篮筐高多少米?", "2米", "2.65米", "2.95米", "3.05米", "4"},
            {"国际正式比赛中,球员犯规几次下场?", "4次", "5次", "6次", "7次", "2"},
            {"中国球员姚明,登陆NBA时,效力在球队?", "亚特兰大老鹰队", "洛杉矶快船队", "休斯顿火箭队", "孟菲斯灰熊队", "3"},
            {"曾帮助中国球员巴特尔获得NBA总冠军戒指的是哪支球队？", "圣安东尼奥马刺队", "洛杉矶湖人队", "底特律活塞队", "迈阿密热火队", "1"},
            {"1994到1995年带领火箭队2次获得NBA总冠军的中锋是？", "摩西·马龙", "德雷·克斯勒", "阿卜杜勒·贾巴尔", "阿基姆·奥拉朱旺", "4"},
            {"CBA的全名是什么？", "中国篮球", "篮球职业联赛", "中国男子篮球职业联赛", "中国篮球A级联赛", "3"},
            {"NBA中的三分线到篮筐的距离为多少米？", "7.24米", "6.58米", "8.36米", "7.54米", "1"},
            {"在职业比赛中，技术犯规的处罚规则是什么？", "直接下场", "一罚一掷", "两罚一掷", "罚两球", "3"},
            {"下列NBA球队中哪支没有获得过联盟冠军?", "奥兰多魔术队", "洛杉矶湖人队", "芝加哥公牛队", "洛杉矶快船队", "4"},
            {"2007年NBA全明星赛的场地在那里？", "休斯顿\t", "洛杉矶", "迈阿密", "芝加哥", "2"},
            {"中国球员姚明现身高多少?", "2米04", "2米26", "2米40", "1米98", "2"},
            {"著名球员迈克尔·乔丹是什么位置的球员?", "控球后卫", "得分后卫", "小前锋", "中锋", "2"},
            {"在NBA历史上获得最多总冠军戒指的球员是哪一位?", "比尔·拉塞尔", "阿基姆·奥拉朱旺", "迈克尔·乔丹", "加里·佩顿", "1"},
            {"NBA联盟中,获得冠军次数最多的球队是?", "芝加哥公牛", "洛杉矶湖人", "波士顿凯尔特人", "犹他爵士", "3"},
            {"NBA第一支获得总冠军的球队是?", "亚特兰大鹰队", "夏洛特山猫队", "丹佛掘金队", "费城76人队", "4"},
            {"哪名NBA最矮的球员曾在一场比赛中得到22分十次助攻?", "阿伦·爱弗森", "佛朗西斯·科利", "厄尔·博伊金斯", "博格斯", "3"},
            {"NBA全明星赛至2007年已经举行了几届?", "53届", "56届", "59届", "62届", "2"},
            {"2003年全明星赛是乔丹的告别演出,但那届全明星MVP是谁?", "凯文·加内特", "科比·布莱恩特", "迈克尔·乔丹", "文斯·卡特", "1"},
            {"NBA元老级明星天钩贾巴尔的球衣号码是多少?", "32号", "23号", "33号", "35号", "3"},
            {"芝加哥公牛队历史上共获得几次总冠军?", "3次", "4次", "5次", "6次", "4"},
            {"姚明在火箭的球衣号码是11,请问当时还有一个号码可供他选择,是多少号?", "22号", "99号", "66号", "4号", "2"},
            {"1992年巴塞罗那奥运会美国梦一队中的得分王是谁?", "查尔斯·巴克利", "迈克尔·乔丹", "沙奎尔·奥尼尔", "大卫·罗宾逊", "1"},
            {"在NBA历史上,有“大虫”称号的球星是哪一位?", "肯扬·马丁", "卡梅罗·安东尼", "丹尼斯·罗德曼", "本·华莱士", "3"},
            {"在亚洲地区,曾有亚洲乔丹称号的球员是哪一位?", "李群", "王治郅", "刘玉栋", "胡卫东", "4"},
            {"NBA联盟中,有着乔丹接班人称号的球员科比·布莱恩特.最高单场得分是多少分?", "76分", "81分", "87分", "92分", "2"}
        };
        this.quizChoices = new String[5][6];
        this.danceSteps = null;
        // Two rows of six columns, one column per scene index. Every scene starts at reward level
        // 0 with no progress.
        this.stepHits = new byte[][]{{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        this.pendingSteps = null;
        this.textX = 0;
        // Negative, so quiz question text moves 4 px to the left each frame.
        this.scrollSpeed = -4;
        this.game = game;
    }

    static final byte STATE_IDLE = 0;   // intro before the scene starts
    static final byte STATE_PLAY = 2;   // scene running
    static final byte STATE_FAIL = 3;   // scene failed
    static final byte STATE_PASS = 4;   // scene passed

    static final byte RESULT_OK = 0;
    static final byte RESULT_FAIL = 1;
    static final byte RESULT_TWO = 2;
    static final byte RESULT_THREE = 3;
    static final byte RESULT_FOUR = 4;
    static final byte RESULT_FIVE = 5;

    // enterState: reset the phase and set up the given scene
    public void enterState(int state, int param) {
        this.hudY = 88;
        // Starts 10 px above the view's top so that moveBallUp can slide its image down in 10 px
        // steps.
        this.hudBaseY = ScrollView.scrollY - 10;
        // The scene setups below run after this reset. The shooting, ring and quiz setups set
        // phase 2 themselves; the dance and balance rounds stay at 0 until renderState sees canvas
        // state 7.
        tickCounter = 0;
        phase = 0;
        switch (state) {
        case 0:
            setupDance(param);
            break;
        case 1:
            startRound(param);
            break;
        case 2:
            setupShooting(param);
            game.ball.active = false;
            break;
        case 3:
            startRingGame(param);
            break;
        case 4:
            startQuizLevel(param);
            speed = 1;
            break;
        case 5:
            // Difficulty 0, 1 and 2 become 1, 4 and 7 as the match's second argument.
            game.gameScene.startMatch(GameScene.touchX,
                param * 3 + 1, true);
            // The match gets 1200 frames. handleActionKey waits for this to reach 0 before it
            // accepts a result.
            GameScene.timeLeft = 1200;
            break;
        }
    }
    // Setup dance minigame parameters, step rows and the player sprite
    public void setupDance(int mode) {
        // Harder modes move the marker faster and give fewer lives. All three get 600 frames, and
        // any other mode keeps the previous values.
        switch (mode) {
        case 0:
            moveSpeed = 2;
            timer = 600;
            lives = 3;
            break;
        case 1:
            moveSpeed = 3;
            timer = 600;
            lives = 2;
            break;
        case 2:
            moveSpeed = 4;
            lives = 1;
            timer = 600;
            break;
        }
        RenderQueue.getImage(20);
        this.phase = 0;
        // The table is rebuilt on every setup because hits are recorded by adding 4 into these
        // rows, and a fresh copy restores plain directions 0 to 3. It holds 48 rows: the same
        // six-row pattern eight times.
        this.danceSteps = new byte[][]{
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
            {0, 0, 0, 1, 2, 3},
            {3, 1, 2, 1, 2},
            {2, 3, 1, 2, 1},
            {1, 1, 2, 1, 2},
            {0, 0, 0, 1, 2},
            {0, 2, 3, 3, 2, 1},
        };
        // power 100 puts the marker at the right end of the panel, and each row begins there.
        this.danceTimer = 100;
        this.power = 100;
        this.danceIndex = 0;
        this.stepIndex = 0;
        // Pins the 176 by 208 view to the map's bottom-right corner; renderState repeats this
        // every dance frame.
        ScrollView.setOffset(
            ScrollView.mapWidth - 176,
            ScrollView.mapHeight - 208);
        game.ballSprite.hasBall = false;
        // The ball is taken away while its state is reset, then given back.
        game.ballSprite.state = 0x13;
        game.ballSprite.lastState = 0x13;
        game.ballSprite.stateTime = 0;
        game.ballSprite.hasBall = true;
        game.ball.active = false;
        // The dancer stands 50 px right of the view's left edge and 123 px (208-100+15) below its
        // top.
        game.ballSprite.x = ScrollView.scrollX + 50;
        game.ballSprite.y = ScrollView.scrollY + 208 - 100 + 15;
    }

    // drawLives: draw one icon per remaining life, 12px apart
    public void drawLives(int x, int y) {
        // Lives of 0 or below draw no icons. The dance fail test waits for lives to drop below 0.
        for (int i = 0; i < lives; i++) {
            RenderQueue.addImage(0x13, x + i * 12,
                y, 0x14, (byte)0, 300);
        }
    }

    // renderState: per-frame update and drawing of the given scene
    public void renderState(int state, Graphics g) {
        // The first switch updates and draws the scene. The second switch then adds the fail or
        // pass screen for phases 3 and 4, whichever scene is running.
        switch (state) {
            case 0:
                switch (phase) {
                case 0:
                    ScrollView.setOffset(
                        ScrollView.mapWidth - 176,
                        ScrollView.mapHeight - 208);
                    drawDancePanel(
                        ScrollView.scrollX + 40,
                        ScrollView.scrollY + 150);
                    // The intro draws the panel and dancer without moving anything until the
                    // canvas reaches state 7.
                    if (BasketballCanvas.currentState == 7)
                        phase = 2;
                    drawLives(
                        ScrollView.scrollX + 10,
                        ScrollView.scrollY + 208 - 20);
                    game.ballSprite.drawFrame();
                    game.ball.drawFrame();
                    game.ballSprite.tick();
                    game.ball.tick();
                    game.scrollView.redrawTop();
                    break;
                case 2:
                    ScrollView.setOffset(
                        ScrollView.mapWidth - 176,
                        ScrollView.mapHeight - 208);
                    // The timer stops at 0 rather than going negative, so the pass test below sees
                    // 0.
                    if (timer > 0) timer--;
                    GameScene.drawTimer(
                        ScrollView.scrollX + 88,
                        ScrollView.scrollY + 2, timer);
                    drawDancePanel(
                        ScrollView.scrollX + 40,
                        ScrollView.scrollY + 150);
                    // out of lives = fail
                    if (lives < 0) {
                        // In mode 0, lives start at 3, so the fourth missed row (lives -1) fails.
                        // If the timer also runs out in this frame, the pass assignment below
                        // overrides this.
                        phase = 3;
                        game.canvas.setResultCategory(RESULT_FAIL);
                    }
                    drawLives(
                        ScrollView.scrollX + 10,
                        ScrollView.scrollY + 208 - 20);
                    // time expired = pass
                    if (timer < 1)
                        phase = 4;
                    game.ballSprite.drawFrame();
                    game.ball.drawFrame();
                    game.ballSprite.tick();
                    game.ball.tick();
                    if (game.ballSprite.fillTimer > 0)
                        game.canvas.fillBackground(g, 0);
                    game.drawStreaks(g);
                    game.scrollView.redrawTop();
                }
                break;
            case 1:
                switch (phase) {
                case 0:
                    // The balance round also runs during its intro, so the timer and drift already
                    // move then. The only exception is while updateRoundBall sees canvas state 14.
                    updateRoundBall();
                    if (BasketballCanvas.currentState == 7)
                        phase = 2;
                    break;
                case 2:
                    updateRoundBall();
                }
                break;
            case 2:
                renderPlay(g);
                break;
            case 3:
                updateRingGame(ScrollView.scrollX, ScrollView.scrollY + 50);
                break;
            case 4:
                switch (phase) {
                case 2:
                    drawQuiz(g, ScrollView.scrollX, ScrollView.scrollY);
                    break;
                case 3:
                    drawQuizHeader(ScrollView.scrollX, ScrollView.scrollY);
                    break;
                case 4:
                    drawQuizHeader(ScrollView.scrollX, ScrollView.scrollY);
                }
                break;
            case 5:
                game.gameScene.renderScene(g);
                break;
        }
        // tickCounter is 0 only on the first frame of a result phase, because setPhase and
        // enterState reset it. The category or reward is therefore set once, and the typewriter
        // text is painted on every later frame.
        switch (phase) {
            case 3:
                if (tickCounter == 0)
                    game.canvas.setResultCategory(state);
                tickCounter++;
                game.canvas.paintTypewriterText(g,
                    ScrollView.scrollX + 25,
                    ScrollView.scrollY + 90);
                break;
            case 4:
                if (tickCounter == 0) {
                    // Called for every scene index, not only the dance, so each scene has its own
                    // column in stepHits.
                    advanceDanceLevel(state);
                    // A passed match also adds 50 money on top of its level progress.
                    if (state == 5)
                        game.money += 50;
                }
                tickCounter++;
                game.canvas.paintTypewriterText(g,
                    ScrollView.scrollX + 25,
                    ScrollView.scrollY + 90);
                break;
        }
    }

    /* setupShooting: place both players for the shooting duel and set the opponent's strength */
    public void setupShooting(int mode) {
        // The duel has no intro phase; it starts running at once.
        phase = 2;
        // Player 0 is on team 2 and player 2 on team 0. checkCollisions only lets players on
        // different teams hit each other, so these two can trade hits.
        GameScene.players[0].team = 2;
        GameScene.players[0].slot = 0;
        GameScene.players[0].partner = 1;
        GameScene.players[0].setMode((byte)0x13);
        GameScene.players[2].team = 0;
        GameScene.players[2].slot = 1;
        GameScene.players[2].partner = 0;
        GameScene.players[2].setMode((byte)0x13);
        // They start 70 px apart on the same line, facing each other.
        GameScene.players[0].x = 50;
        GameScene.players[0].y = 160;
        GameScene.players[0].facingLeft = false;
        GameScene.players[0].hasBall = false;
        GameScene.players[0].setMode((byte)0x13);
        GameScene.players[2].x = 120;
        GameScene.players[2].y = 160;
        GameScene.players[2].facingLeft = true;
        GameScene.players[2].hasBall = false;
        GameScene.players[2].setMode((byte)0x13);
        // a match's end leaves the players frozen and may leave player 1 controlled
        GameScene.players[0].frozen = GameScene.players[2].frozen = false;
        GameScene.activePlayer = 0;
        game.ball.active = false;
        // Both sides start at full 100 health. drawPowerBar divides by maxHealth, so it must stay
        // non-zero.
        GameScene.players[2].maxHealth = 100;
        GameScene.players[0].maxHealth = 100;
        GameScene.players[2].health = 100;
        GameScene.players[0].health = 100;
        GameScene.initStreaks();
        game.gameScene.setMode((byte)2);
        // Harder modes give the opponent a shorter holdTime and a larger radius. radius is the
        // first value checkCollisions passes to takeHit when this opponent lands a hit.
        switch (mode) {
        case 0:
            GameScene.players[2].holdTime = 20;
            GameScene.players[2].radius = 10;
            break;
        case 1:
            GameScene.players[2].holdTime = 10;
            GameScene.players[2].radius = 15;
            break;
        case 2:
            GameScene.players[2].holdTime = 6;
            GameScene.players[2].radius = 20;
            break;
        }
    }

    /* updateSprites: update all players and scroll the view to follow player 0 */
    public void updateSprites() {
        // The opponent moves toward player 0 only while in state 0x13 or 0x14. In any other state
        // it finishes what it is doing first.
        if (GameScene.players[2].state == 0x13
            || GameScene.players[2].state == 0x14) {
            GameScene.approachPlayer(
                GameScene.players[2], GameScene.players[0]);
        }
        // Every player in the array is drawn, although renderCourt only ticks players 0 and 2.
        for (int i = 0; i < GameScene.players.length; i++)
            GameScene.players[i].drawFrame();
        System.out.println("111="+GameScene.players[0].x);
        // The view follows player 0 on every duel frame.
        game.scrollView.scrollTo(GameScene.players[0].x,
            GameScene.players[0].y);
    }

    /* renderPlay: shooting duel tick — update, draw both health bars, end when one side is knocked out */
    public void renderPlay(Graphics g) {
        // Sprites are updated before the phase switch, so both players keep animating behind the
        // result screen.
        updateSprites();
        switch (phase) {
            case 2:
                renderCourt(g);
                // Player 0's bar sits at the bottom-left. The opponent's bar sits at scrollX+130
                // (176-46), so its 43 px frame ends 3 px inside the right edge.
                drawPowerBar(ScrollView.scrollX,
                    ScrollView.scrollY + 208, 0);
                // Hits are applied before the knockout test below. A knockout needs health at or
                // below 0 and state 0x1b; player 0 is tested first, so if both are down the scene
                // fails.
                checkCollisions();
                drawPowerBar(ScrollView.scrollX + 176 - 46,
                    ScrollView.scrollY + 208, 2);
                // player down = fail
                if (GameScene.players[0].health <= 0
                    && GameScene.players[0].state == 0x1b)
                    phase = 3;
                    // opponent down = pass
                else if (GameScene.players[2].health <= 0
                    && GameScene.players[2].state == 0x1b)
                    phase = 4;
                // A 32 by 16 region of image 0x3d is queued 9 px left of and 7 px below player 0
                // on every duel frame.
                RenderQueue.addImageRegion(0x3d, game.gameScene.players[0].x - 9, game.gameScene.players[0].y + 7,0,0,32,16,36,(byte)0,game.gameScene.players[0].y-1);
                break;
        }
    }

    /* renderCourt: tick both players and draw the court */
    public void renderCourt(Graphics g) {
        game.gameScene.players[0].tick();
        game.gameScene.players[2].tick();
        // With no controlled player only the top layer is redrawn. Otherwise the streaks are moved
        // and drawn, and the court items are drawn.
        if (game.gameScene.findControlledPlayer() == -1) {
            game.scrollView.redrawTop();
        } else {
            game.gameScene.moveStreaks();
            game.gameScene.drawStreaks(g, 
                ScrollView.scrollX, ScrollView.scrollY);
            game.scrollView.drawItems(-10, 103 + 83);
        }
    }

    /* drawPowerBar: draw the health bar of player i (0 or 2) at sx, y */
    public void drawPowerBar(int sx, int y, int i) {
        // Row 0 is the bar frame, 43 by 10 from the image origin. Row 1 is the fill, starting at
        // (9,20) with a full size of 37 by 5.
        byte[][] staminaRects = {
            {0, 0, 43, 10},
            { 9, 20, 37, 5},
        };
        // The frame is queued first and the fill after it. For example, 50 of 100 health gives a
        // fill 37*50/100 = 18 px wide, and integer division rounds down.
        RenderQueue.addImageFromBytes(0x1e, sx, y,staminaRects[0], 0x24, (byte)0, 900);
        // Bar width scales with remaining health over maxHealth; maxHealth must be non-zero.
        RenderQueue.addImageRegion(0x1e, sx + 3, y - 2, staminaRects[1][0],staminaRects[1][1],staminaRects[1][2] * GameScene.players[i].health / GameScene.players[i].maxHealth, staminaRects[1][3], 0x24, (byte)0, 900);
    }

    /**
     * Keys only ever steer player 0. The opponent is driven by approachPlayer in updateSprites.
     */
    public void onShootKey(int key) {
        // Input is accepted only while both sides still have health left.
        if (GameScene.players[0].health > 0 && GameScene.players[2].health > 0) {
            GameScene.players[0].onKey(key);
        }
    }

    // releaseBall: called when the key is released
    public void releaseBall() {
        GameScene.players[0].checkStateEnd();
    }

    // checkCollisions: apply hits between players of different sides whose attack boxes overlap
    public void checkCollisions() {
        // Each player whose variant is an attack (0x18, 0x1a or 0x15) is tested against every
        // other player. Both boxes start at startX and span width+endX+endY.
        for (int i = 0; i < GameScene.players.length; i++) {
            switch (GameScene.players[i].variant) {
                default:
                    break;
                case 0x18:
                case 0x1a:
                    for (int j = 0; j < GameScene.players.length; j++) {
                        // Only players on different teams can hit each other; the 0x15 move
                        // hits 10 harder and uses a box 25 lower and 50 tall.
                        if (GameScene.players[i].team != GameScene.players[j].team
                            &&  RenderQueue.rectsOverlap(GameScene.players[i].startX,
                                GameScene.players[i].y,
                                GameScene.players[i].width
                                + GameScene.players[i].endX
                                + GameScene.players[i].endY,
                                GameScene.players[i].height,
                                GameScene.players[j].startX,
                                GameScene.players[j].y,
                                GameScene.players[j].width
                                + GameScene.players[j].endX
                                + GameScene.players[j].endY,
                                GameScene.players[j].height)) {
                            // A hit is applied on every frame the boxes overlap while the attacker
                            // stays in that variant; this method keeps no record of earlier hits.
                            GameScene.players[j].takeHit(
                                GameScene.players[i].radius, false,
                                GameScene.players[i].facingLeft);
                        }
                    }
                    break;
                case 0x15:
                    for (int j = 0; j < GameScene.players.length; j++) {
                        if (GameScene.players[i].team != GameScene.players[j].team
                            && RenderQueue.rectsOverlap(GameScene.players[i].startX,
                                GameScene.players[i].y + 25, GameScene.players[i].width
                                + GameScene.players[i].endX
                                + GameScene.players[i].endY, 50,
                                GameScene.players[j].startX,
                                GameScene.players[j].y,
                                GameScene.players[j].width
                                + GameScene.players[j].endX
                                + GameScene.players[j].endY,
                                GameScene.players[j].height)) {
                            // The second argument is true here, unlike the 0x18 and 0x1a attacks.
                            GameScene.players[j].takeHit(
                                GameScene.players[i].radius + 10, true,
                                GameScene.players[i].facingLeft);
                        }
                    }
                    break;
            }
        }
    }
    /**
     * Moves the image down, not up. It starts at hudBaseY (10 px above the view top) and takes 10
     * px per call while it is above scrollY+104, so with a still view it stops at scrollY+110
     * after 12 calls.
     */
    public void moveBallUp(byte ball) {
        if (hudBaseY < ScrollView.scrollY + 104) {
            hudBaseY += 10;
        }
        // x is scrollX+88, half of the 176 px view width.
        RenderQueue.addImage(ball, ScrollView.scrollX + 88,
            hudBaseY, 3, (byte)0, 500);
    }
    
    /**
     * Step values 0 to 3 are unhit and drawn from region row 32. Values 4 to 7 were just hit: they
     * are drawn once from row 0 and bumped to 8 to 11. From then on they are drawn from row 16.
     * The region column is always value%4*16.
     */
    public void drawDancePanel(int x, int y) {
        int type;
        for (int i = 0; i < danceSteps[danceIndex].length; i++) {
            type = 32;
            if (danceSteps[danceIndex][i] > 3) {
                if (danceSteps[danceIndex][i] < 8) {
                    type = 0; 
                    danceSteps[danceIndex][i] += 4;
                } else {
                    type = 16;
                }
            }
            // Icons are 16 px apart, starting 6 px in from the panel's left and 9 px down.
            RenderQueue.addImageRegion(1, x + 6 + i * 16, y + 9,
                danceSteps[danceIndex][i] % 4 * 16, type, 16,
                16, 20, (byte)0, 500);
        }
        RenderQueue.addImage(0x14, x, y, 20, (byte)0, 400);
        // The marker only moves while the canvas is in state 7, so the intro shows a still panel.
        if ( BasketballCanvas.currentState == 7) {
           ballX = x + power;
           RenderQueue.addImage(0x13, x + power, y, 20, (byte)0, 400);
           // power drops by moveSpeed each frame. At speed 2, power goes 100, 98, and so on down
           // to 2; on the 50th frame it is no longer above 2, so the row times out.
           if (power >  moveSpeed) {
               power -=  moveSpeed;
               return;
           }
           // A timeout counts as a missed row: the next row starts at the right edge, a life is
           // lost, both shot chances are zeroed and the dancer plays mode 21.
           this.power = 0;
           // On the last row the marker stays at 0 (the panel's left edge) and no life is taken;
           // this branch is reached again on every later frame.
           if (danceIndex < danceSteps.length - 1) {
               this.power = 100;
               danceIndex++;
               stepIndex = 0;
               this.lives--;
               game.ballSprite.twoPointChance = 0;
               game.ballSprite.threePointChance = 0;
               game.ballSprite.setMode((byte)21);
               return;
           }
       }
   }
    /**
     * Compares the key with the step at stepIndex. A wrong key clears every mark in the row and
     * restarts from the first step; a right key marks the step by adding 4.
     */
    public void checkDanceKey(int key) {
       // A finished row ignores further direction keys until the confirm key in handleDanceKey
       // moves to the next row.
       if (stepIndex >= danceSteps[danceIndex].length)
           return;
       if (danceSteps[danceIndex][stepIndex] != key) {
           for (int i = 0; i < danceSteps[danceIndex].length; i++) {
               // %4 strips both the +4 mark and the +8 drawn mark, which returns the values to
               // plain directions.
               danceSteps[danceIndex][i] = (byte)(danceSteps[danceIndex][i] % 4);
               stepIndex = 0;
           }
           return;
       }
       if (stepIndex < danceSteps[danceIndex].length) {
           danceSteps[danceIndex][stepIndex] += 4;
           stepIndex++;
           return;
       }
       danceSteps[danceIndex][stepIndex] += 4;
   }

   /* handleDanceKey: check direction keys against the current row; the confirm key finishes a completed row */
   public void handleDanceKey(int key) {
       // Keys are only handled while the dance is running; intro and result phases ignore them
       // here.
       switch (phase) {
       case 2:
           switch (key) {
               case -20:
               case 53:
               System.out.println(stepIndex+"          dancecurIndex=" + danceSteps[danceIndex].length);
                   // Confirm does nothing until every step in the row has been hit.
                   if (stepIndex != danceSteps[danceIndex].length) {
                       break;
                   }
                   // A row confirmed with the marker almost at the left end (power below 10) plays
                   // mode 32. Earlier confirms give full two- and three-point chances and play
                   // mode 21. No life is lost either way.
                   if (power < 10) {
                       game.ballSprite.setMode((byte)32);
                   } else {
                        game.ballSprite.twoPointChance = 100;
                        game.ballSprite.threePointChance = 100;
                        game.ballSprite.setMode((byte)21);
                        System.out.println( "aaaaaaa");
                   }
                   // The last row stays, as when its time runs out in drawDancePanel.
                   if (danceIndex < danceSteps.length - 1)
                       danceIndex++;
                   stepIndex = 0;
                   this.power = 100;
                   // The effect is placed 3 px inside the panel's top-left corner, which
                   // drawDancePanel draws at scrollX+40, scrollY+150.
                   game.addEffect(game.scrollView.scrollX + 40 + 3,game.scrollView.scrollY + 150 + 3,1,0,0);
                   break;
               // Each direction has a negative key code and a digit key: '8' maps to 1, '6' to 3,
               // '4' to 2 and '2' to 0, matching the values in danceSteps.
               case -6:
               case 56:
                   checkDanceKey(1);
                   break;
               case -5:
               case 54:
                   checkDanceKey(3);
                   break;
               case -2:
               case 52:
                   checkDanceKey(2);
                   break;
               case -1:
               case 50:
                   checkDanceKey(0);
                   break;
           }
           break;
       }
   }

    public boolean isDanceDone() {
        return timer < 1 && quizDone;
    }

    // drawFieldGoal: draw the stand and the animated top part
    public void drawFieldGoal(int x, int y) {
        // Rows 0 to 2 are animation frames for the top part and row 3 is the stand. The top is
        // drawn 56 px above the stand.
        byte[][] hoopRects = {
            {0, 0, 0x3c, 0x3a},
            { 0x3d, 0, 0x3a, 0x3a},
            {0, 0x3c, 0x3c, 0x3a},
            { 0x3c, 0x3b, 0x3b, 0x2f},
        };
        RenderQueue.addImageFromBytes(0x3e, x, y, hoopRects[3], 0x14, (byte)0, y);
        // Cycles the top through frames 0, 1 and 2, using tickCounter%3.
        RenderQueue.addImageFromBytes(0x3e, x, y - 56, hoopRects[tickCounter % 3], 0x14, (byte)0, y);
        // This advances tickCounter, the same counter renderState and setPhase use to detect the
        // first frame of a result screen.
        ++tickCounter;
        RenderQueue.addImage(0x3f, x - 25, y - 80, 0x14, (byte)0, y);
    }

    // startRound: initialize the balance round for the given difficulty
    public void startRound(int mode) {
        RenderQueue.getImage(0x3e);
        this.ballX = 60;
        this.ballY = 100;
        this.speed = 2;
        // The marker starts at 85, the point updateRoundBall drifts away from.
        this.ballHeight = this.ballX + 25;
        // The round lasts 300 calls of updateRoundBall. Modes outside 0 to 2 keep the previous
        // shotType.
        this.timer = 300;
        game.gameScene.players[0].hasBall = false;
        this.bounceCount = 0;
        switch (mode) {
            case 0:
                this.shotType = 0;
                break;
            case 1:
                this.shotType = 1;
                break;
            case 2:
                this.shotType = 2;
                break;
        }
    }

    // updateRoundBall: move and draw the balance marker; fail when it leaves the allowed range, pass when time runs out
    public void updateRoundBall() {
        // While the canvas is in state 14 nothing is moved or drawn, so the timer pauses.
        if ( BasketballCanvas.currentState == 14) {
            return;
        }
        --this.timer;
        // The marker is pushed away from 85 by speed on every frame: at 86 it moves right, at 85
        // or below it moves left. Held keys must work against this.
        this.ballHeight += this.ballHeight > 85 ? this.speed : -this.speed;
        // A held key pushes by bounceCount, which grows by 1 every 5th global frame. goingUp (the
        // '4' key) pushes left and the '6' key pushes right, so a long hold pushes harder and
        // harder.
        if (this.goingUp) {
            if (this.shooting) {
                if (GameScreen.frameCounter % 5 == 0)
                    ++this.bounceCount;
                this.ballHeight -= this.bounceCount;
            }
        }
        else if (this.shooting) {
            if (GameScreen.frameCounter % 5 == 0)
                ++this.bounceCount;
            this.ballHeight += this.bounceCount;
        }
        byte[][] ballRects = {
            {0, 0, 0x3c, 0x3a},
            { 0x3d, 0, 0x3a, 0x3a},
            {0, 0x3c, 0x3c, 0x3a},
            { 0x3c, 0x3b, 0x3b, 0x3b},
        };
        // The top piece leans toward the marker by one fifth of its distance from ballX and sinks
        // by one tenth. With the marker at 85: arcX = 60+5 = 65 and arcY = 100-58+2 = 44.
        int arcX = this.ballX + (this.ballHeight - this.ballX) / 5;
        int arcY = this.ballY - 58 + Math.abs(this.ballHeight - this.ballX) / 10;
        RenderQueue.addImageFromBytes(0x3e, arcX, arcY,
            ballRects[GameScreen.frameCounter % 3], 0x14, (byte)0, this.ballY);
        RenderQueue.addImageFromBytes(0x3e, this.ballX, this.ballY, ballRects[3], 0x14, (byte)0, this.ballY);
        // The range bar's row is picked by shotType, 9 px per difficulty.
        RenderQueue.addImageRegion(0x3f, this.ballX - 30, this.ballY + 70,
            0, this.shotType * 9, 120, 9, 0x14, (byte)0, this.ballY);
        RenderQueue.addImage(0x40, this.ballHeight, this.ballY + 64, 0x14, (byte)0, this.ballY);
        GameScene.drawTimer(80, 1, this.timer);
        // Allowed marker range: 30 to 150 for shotType 0, 40 to 140 for 1, and 50 to 130 for 2.
        // Leaving it fails the round.
        if (this.ballHeight < 30 + this.shotType * 10 | this.ballHeight > 150 - this.shotType * 10) {
            setPhase((byte)3);
        }
        // Checked after the range test, so a timeout in the same frame turns a fail into a pass.
        if (this.timer < 1) {
            setPhase((byte)4);
        }
    }

   // advanceDanceLevel: count a passed scene and show the matching reward message
   public void advanceDanceLevel(final int index) {
       // Each pass either adds progress or, once enough progress is stored, raises the level,
       // resets progress and applies a reward. Level 0 needs 2 passes, level 1 needs 3 and level 2
       // needs 4, so 9 passes reach level 3.
       switch (this.stepHits[0][index]) {
           // First pass: progress becomes 1 with the large-gain message. Second pass: level 1,
           // reward, level-up message.
           case 0:
               if (this.stepHits[1][index] == 0) {
                   this.stepHits[1][index] = 1;
                   game.canvas.setResultCategory(index + 6);
                   return;
               }
               this.stepHits[0][index] = 1;
               this.stepHits[1][index] = 0;
               this.applyReward(index);
               game.canvas.setResultCategory(12 + index);
               break;
           // Progress goes 0, 1, 2 with large-gain messages; the third pass at progress 2 raises
           // the level to 2.
           case 1:
               if (this.stepHits[1][index] < 2) {
                   ++this.stepHits[1][index];
                   game.canvas.setResultCategory(index + 6);
                   return;
               }
               this.stepHits[0][index] = 2;
               this.stepHits[1][index] = 0;
               this.applyReward(index);
               game.canvas.setResultCategory(12 + index);
               break;
           // Progress must reach 3 before the fourth pass raises the level to 3.
           case 2:
               if (this.stepHits[1][index] < 3) {
                   ++this.stepHits[1][index];
                   game.canvas.setResultCategory(index + 6);
                   return;
               }
               this.stepHits[0][index] = 3;
               this.stepHits[1][index] = 0;
               this.applyReward(index);
               game.canvas.setResultCategory(12 + index);
               break;
           // The final level changes nothing and always shows the nothing-left-to-teach message.
           case 3:
               game.canvas.setResultCategory(18);
               break;
       }
   }

    /* applyReward: raise an attribute of players 0 and 1 for the given scene */
    public void applyReward(int index) {
        // Both players 0 and 1 get the same change. Scene 5 has no case, so leveling the match
        // raises no attribute.
        switch (index) {
            case 0:
                GameScene.players[0].speedX++;
                GameScene.players[1].speedX++;
                return;
            case 1:
                GameScene.players[0].threePointChance += 10;
                GameScene.players[1].threePointChance += 10;
                return;
            // The hold scene lowers holdTime by 3 for each level it gains.
            case 2:
                GameScene.players[0].holdTime -= 3;
                GameScene.players[1].holdTime -= 3;
                return;
            case 3:
                GameScene.players[0].twoPointChance += 10;
                GameScene.players[1].twoPointChance += 10;
                return;
            // This scene also raises the game scene's shared powerRate by one.
            case 4:
                GameScene.players[0].phase += 5;
                GameScene.players[1].phase += 5;
                game.gameScene.powerRate++;
                return;
        }
    }

    /**
     * '6' (or -5) pushes the balance marker right and '4' (or -2) pushes it left. Other keys leave
     * the push unchanged.
     */
    public void handleDirectionKey(int key) {
        switch (key) {
            case -5:
            case 54:
                goingUp = false;
                shooting = true;
                break;
            case -2:
            case 52:
                goingUp = true;
                shooting = true;
        }
    }

    /**
     * Clearing bounceCount means the next held key starts its push from 0 again.
     */
    public void stopDancing() {
        shooting = false;
        bounceCount = 0;
    }

    public void startRingGame(final int n) {
        ScrollView.setOffset(ScrollView.mapWidth - 176, ScrollView.mapHeight - 208);
        // Both markers start at 17, the middle of their 0 to 34 travel and the point
        // handleSpaceKey scores against.
        this.ballHeight = 17;
        this.ballHeightAlt = 17;
        this.hitFlashTimer = 0;
        game.ballSprite.setMode((byte)19);
        // This default is replaced by the switch for modes 1 and 2: faster markers get less time.
        this.timer = 1200;
        this.phase = 2;
        
        // Reaching 20 points passes the ring game, so the score starts at 0.
        GameScene.homeScore = 0;
   
        game.ballSprite.x = ScrollView.scrollX + 50;
        game.ballSprite.y = ScrollView.scrollY + 208 - 80;
        switch (n) {
            case 0:
                this.speed = 4;
                this.timer = 1200;
                break;
            case 1:
                this.speed = 6;
                this.timer = 1000;
                break;
            case 2:
                this.speed = 8;
                this.timer = 900;
                break;
        }
   }

   // includes the score board
   public void updateRingGame(final int n, final int n2) {
       // hitFlashTimer starts at 12 after a scoring press and freezes the horizontal marker. When
       // it reaches 1 that marker is hidden, so the next confirm press begins a new attempt.
       if (this.hitFlashTimer > 0) {
           --this.hitFlashTimer;
           if (this.hitFlashTimer == 1) {
               this.ballVisible = false;
           }
       }
       switch (this.phase) {
           case 2:
               RenderQueue.addImage(50, n + 50, n2, 20, (byte)0, 50);
               // Only one marker moves at a time: the horizontal one while it is visible,
               // otherwise the vertical one. Both share goingUp for their direction.
               if (this.ballVisible) {
                   RenderQueue.addImage(19, n + this.ballHeight + 50, n2 + 17, 20, (byte)0, 50);
                   RenderQueue.addImage(19, n + 50 + 17, n2 + this.ballHeightAlt, 20, (byte)0, 50);
                   // The bounds are checked after moving, so a marker can overshoot. For example,
                   // at speed 8 the horizontal marker goes 17, 25, 33, 41 before turning back.
                   if (this.goingUp) {
                       if (this.hitFlashTimer < 1) {
                           this.ballHeight -= this.speed;
                       }
                       if (this.ballHeight < 0) {
                           this.goingUp = false;
                       }
                   }
                   else {
                       if (this.hitFlashTimer < 1) {
                           this.ballHeight += this.speed;
                       }
                       if (this.ballHeight > 34) {
                           this.goingUp = true;
                       }
                   }
               }
               else {
                   RenderQueue.addImage(19, n + 50 + 17, n2 + this.ballHeightAlt, 20, (byte)0, 50);
                   if (this.goingUp) {
                       this.ballHeightAlt -= this.speed;
                       if (this.ballHeightAlt < 0) {
                          this.goingUp = false;
                       }
                   }
                   else {
                       this.ballHeightAlt += this.speed;
                       if (this.ballHeightAlt > 34) {
                           this.goingUp = true;
                       }
                   }
               }
               // The shooter and ball animate during the ring game, so a shot started by
               // handleSpaceKey plays out here.
               game.ballSprite.drawFrame();
               game.ball.drawFrame();
               game.ballSprite.tick();
               game.ball.tick();
               // The timer stops at 0 and fails the game. The score test after it overrides this
               // with a pass when 20 points are reached in the same frame.
               if (this.timer > 0) {
                   --this.timer;
               }
               if (this.timer < 1) {
                   setPhase((byte)3);
               }
               // 20 points = pass
               if (GameScene.homeScore >= 20) {
                   setPhase((byte)4);
               }
               // The timer is centered at the top and the score is drawn 63 px to its left.
               GameScene.drawTimer(ScrollView.scrollX + 88, ScrollView.scrollY + 2, this.timer);
               GameScene.drawScore(ScrollView.scrollX + 88 - 63, ScrollView.scrollY + 2, GameScene.homeScore);
          break;
        }
    }

    /* handleSpaceKey: first press shows the horizontal marker, second press scores from both marker offsets */
    public void handleSpaceKey(int key) {
        // Presses are ignored while the shooter is in state 21, so a shot in progress cannot be
        // re-scored.
        if (game.ballSprite.state == 21) {
            return;
        }
        switch (key) {
            case -20:
            case 53:
                // Second press: the chance is 100 minus twice each marker's distance from 17. For
                // example, markers at 20 and 15 give 100-6-4 = 90. At 28 and 17 they give 78,
                // which is below 80 and becomes 0.
                if (ballVisible) {
                    hitFlashTimer = 12;
                    game.ballSprite.twoPointChance = (byte)((100 -
                        Math.abs(ballHeight - 17) * 2) -
                        Math.abs(ballHeightAlt - 17) * 2);
                    if (game.ballSprite.twoPointChance < 80) {
                        game.ballSprite.twoPointChance = 0;
                    }
                    game.ballSprite.setMode((byte)21);
                    return;
                }
                // First press: the vertical marker stops, and the horizontal one appears at the
                // center and starts moving.
                ballVisible = true;
                ballHeight = 17;
                break;
        }
    }

    /**
     * Resetting tickCounter lets renderState run its first-frame result step when p is 3 or 4.
     * Setting phase directly does not do this.
     */
    public void setPhase(byte p) {
        tickCounter = 0;
        phase = p;
    }

    /* startQuizLevel: initialize quiz timer and pick 5 random questions */
    public void startQuizLevel(int level) {
        // Levels 0, 1 and 2 give 1200, 900 and 600 frames. Any other level keeps the previous
        // timer value.
        switch (level) {
            case 0:
                timer = 20 * 60;
                break;
            case 1:
                timer = 15 * 60;
                break;
            case 2:
                timer = 10 * 60;
            default:
                break;
        }
        // All per-question state is cleared so the first question starts unanswered with option 1
        // highlighted.
        answerTimer = 0;
        answerState = 0;
        // The question starts just off the right edge and scrolls left.
        textX = ScrollView.viewWidth;
        selectedOption = 0;
        wrongCount = 0;
        quizCategory = 0;
        quizDone = false;
        setPhase((byte) 2);
        // Picks 5 distinct row indices out of the 41 bank rows.
        int[] buf = this.shuffleIndices(41, 5);
        for (int i = 0; i < buf.length; i++) {
            // Each chosen row is copied into quizChoices' own row arrays.
            for (int j = 0; j < quizBank[buf[i]].length; j++)
                quizChoices[i][j] = quizBank[buf[i]][j];
        }
        scrollSpeed = -4;
    }

    public void drawQuizHeader(int x, int y) {
        game.canvas.paintPanelBackground(x, y,10);
        RenderQueue.addImage(51, x, 19 + y, 20, (byte) 0, 15);
        // The time bar is 158 px wide at 1200 frames. At level 2 it therefore starts half full:
        // 158*600/1200 = 79 px.
        RenderQueue.addImageRegion(0x34, x + 8, 191 + y, 0,0,158 * timer / 1200,5,20, (byte)0,15);
    }

    public void drawQuiz(Graphics g, int sx, int sy) {
        drawQuizHeader(sx, sy);
        // Only the question scrolls, drawn at sx+textX; the options stay at a fixed x.
        RenderQueue.addText((byte) 0x4, quizChoices[quizCategory][0],
            sx + textX, 22 + 1 + sy, 20, 0xffffff, 20);
        // The highlight is 20 px per option, 2 px above the option's text line.
        RenderQueue.addImage(12, 4, 45 + sy +
            selectedOption * 20 - 2, 20, (byte) 0, 20);
        textX += scrollSpeed;
        // The width is estimated as one CJK character's width times the string length. Once the
        // text is fully off the left edge it restarts at the right.
        int width = BasketballCanvas.defaultFont.charWidth('字') *
            quizChoices[quizCategory][0].length();
        if (textX < -width) {
            textX = ScrollView.viewWidth;
        }
        // Options are numbered 1 to 4 from bank columns 1 to 4, 20 px apart.
        for (int i = 0; i < 4; i++) {
            RenderQueue.addText((byte) 0x4,
                (i + 1) + "." + quizChoices[quizCategory][i + 1],
                sx + 10, sy + 47 + i * 20, 20, 0xffffff, 20);
        }
        // The result icon uses region column 0 for correct and 26 for wrong. After 11 frames a
        // wrong answer fails the quiz, and a correct one moves on. A correct fifth question (index
        // 4) passes.
        if (answerState > 0) {
            RenderQueue.addImageRegion(0x41, 120, sy +
                selectedOption * 20 + 45,answerState == 1 ? 0 : 26,
                0, 26, 25, 20, (byte) 0, 20);
            if (++answerTimer > 10) {
                if (answerState == 2) {
                    setPhase((byte)3);
                    return;
                } else {
                    answerTimer = 0;
                    answerState = 0;
                    textX = ScrollView.viewWidth;
                    selectedOption = 0;
                    if (quizCategory == 4) {
                        setPhase((byte)4);
                    } else {
                        quizCategory++;
                    }
                }
            }
        }
        // The timer only runs while an answer is awaited, so the result icon's frames cost no
        // time. At speed 1 it counts frames, and running out fails.
        if (answerState == 0) {
            if (timer > 0)
                timer -= speed;
            else {
                timer = 0;
                setPhase((byte)3);
            }
        }
        System.out.println(Integer.parseInt(quizChoices[quizCategory][5]) - 1);
    }

    /**
     * Keys are ignored while a result icon is shown, so a question cannot be answered twice.
     */
    public void handleQuizKey(int key) {
        if (quizDone) {
            return;
        }
        if (answerState != 0) {
            return;
        }
        // Up and down stop at options 0 and 3 instead of wrapping.
        switch (key) {
            case -1:
            case 50:
                selectedOption = (byte) Math.max(0, selectedOption - 1);
                break;
            case -6:
            case 56:
                selectedOption = (byte) Math.min(3, selectedOption + 1);
                break;
            case -20:
            case 53:
            System.out.println(Integer.parseInt(quizChoices[quizCategory][5]));
                // For example, answer digit "2" matches selectedOption 1, the second listed
                // option.
                if (selectedOption == Integer.parseInt(quizChoices[quizCategory][5]) - 1) {
                    answerState = 1;
                    wrongCount++;
                } else {
                    answerState = 2;
                }
                break;
        }
    }

    /**
     * Builds the list 0 to max-1, swaps each position with a random one, and returns the first
     * count entries. They are distinct because the list stays a permutation. count must not exceed
     * max.
     */
    public int[] shuffleIndices(int max, int count) {
        int[] buf = new int[max];
        for (int i = 0; i < max; i++)
            buf[i] = i;
        int len = count;
        int j = (GameScreen.random.nextInt() >>> 1) % max;
        for (int i = 0; i < buf.length; i++) {
            // >>> 1 clears the sign bit, so the remainder is never negative and j is always a
            // valid index.
            j = (GameScreen.random.nextInt() >>> 1) % buf.length;
            int tmp = buf[i];
            buf[i] = buf[j];
            buf[j] = tmp;
        }
        int[] ret = new int[len];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = buf[i];
        }
        return ret;
    }

    /**
     * Queues image 8 with the header text twice at x+84, once 3 px and once 30 px below y, each
     * with a different anchor value.
     */
    public void drawTitleBox(int x, int y, String header) {
        RenderQueue.addImage(8, x, y, 20, (byte) 0, 450);
        RenderQueue.addText((byte) 0x4, header, x + 84, y + 3, 17, 0xffffff, 500);
        RenderQueue.addText((byte) 0x4, header, x + 84, y + 30, 20, 0xffffff, 500);
    }

    // onKey: confirm on a result screen, otherwise pass the key to the scene's handler
    public void onKey(int key, int scene) {
        // A confirm key on a result screen only sets the canvas flag and is not passed on. In
        // other phases it falls through to the scene's own handler.
        switch (key) {
            case -20:
            case 53:
                if (phase != 3 && phase != 4) {
                    break;
                }
                game.canvas.confirmPressed = true;
                return;
        }
        // The scene numbers match enterState and renderState.
        switch (scene) {
            case 0:
                handleDanceKey(key);
                break;
            case 1:
                handleDirectionKey(key);
                break;
            case 2:
                onShootKey(key);
                break;
            case 3:
                handleSpaceKey(key);
                break;
            case 4:
                handleQuizKey(key);
                break;
            case 5:
                handleActionKey(key);
                break;
        }
    }

    // handleActionKey: forward the key to the active player; once the match is over, a confirm key shows the result
    public void handleActionKey(int key) {
        // Every key goes to the active player first, even after the match has ended.
        game.gameScene.players[game.gameScene.activePlayer].onKey(key);
        // The result can only be chosen once the match time is 0 and the game scene's stateTime
        // has reached 5.
        if (GameScene.timeLeft > 0 ||
            game.gameScene.stateTime < 5) {
            return;
        }
        switch (key) {
            case -22:
            case -20:
                // Only in state2 4 does a key decide the result: a home lead passes, while a tie
                // or a loss fails.
                if (GameScene.state2 == 4) {
                    if (GameScene.homeScore > GameScene.awayScore) {
                        setPhase((byte)4);
                    } else {
                        setPhase((byte)3);
                    }
                }
                break;
        }
    }
}
