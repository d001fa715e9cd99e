/*
 * Plays the career training scenes through key presses and reads each scene's phase, counters and
 * result text to check the pass and fail paths. startScene builds a fresh Phone with a seeded
 * Random, stores a progress value in stepHits, optionally plays a ladder match first, then walks
 * the career menu to the chosen scene. Every test calls it first and shares phone, scene and
 * matchFirst with the helpers. In these tests phase 2 is play, 3 a fail and 4 a pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class TrainingTest {
    Phone phone;
    Object scene;
    boolean matchFirst;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /** From the menu: career, the first look, then training scene 0 to 5 of the career menu. */
    void startScene(int index, int progress) throws Exception {
        phone = new Phone("memory");
        ((Random) phone.get("GameScreen", "random")).setSeed(3);
        scene = phone.get("GameScreen", "instance.scene");
        // Row 1, column index takes the progress value; the dance pass test starts at 1 and the
        // others at 0.
        stepHits()[1][index] = (byte) progress;
        phone.press(Phone.FIRE, Phone.FIRE);
        if (matchFirst) {
            // a ladder match played to its result, ended with player 1 controlled
            phone.press(Phone.FIRE);
            assertTrue(phone.until(7, 40));
            phone.frames(15);
            phone.press('1');
            // With timeLeft cut to 1, the match runs out quickly before until(10, 3000) waits for
            // its result.
            phone.set("GameScene", "activePlayer", Integer.valueOf(1));
            phone.set("GameScene", "timeLeft", Integer.valueOf(1));
            assertTrue(phone.until(10, 3000));
            phone.press(Phone.FIRE);
        }
        // index + 1 DOWN presses reach the scene, so scene 0 takes one press and scene 5 takes
        // six; the balance and quiz tests repeat these counts to re-enter.
        for (int i = 0; i <= index; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertTrue(phone.until(7, 40));
        assertEquals(index + 1, phone.getInt("GameScreen", "state"));
    }

    byte[][] stepHits() throws Exception {
        return (byte[][]) phone.get(scene, "stepHits");
    }

    int phase() throws Exception {
        return phone.getInt(scene, "phase");
    }

    String result() throws Exception {
        return (String) phone.get(phone.canvas, "resultText");
    }

    String message(int category) throws Exception {
        return ((String[]) phone.get(scene, "rewardMessages"))[category];
    }

    /** Fire on the result leaves the scene for the career menu. */
    void confirm() throws Exception {
        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(1, phone.state());
    }

    @Test
    public void danceStepsAreKeyedRowByRowToAPassThatRaisesTheLevel() throws Exception {
        startScene(0, 1);
        phone.frames(1);
        assertEquals(2, phase());
        // Step values 0 to 3 map to these keys. A hit step is raised to 4 or more, so the loop
        // below takes the value modulo 4.
        int[] keys = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
        byte[][] steps = (byte[][]) phone.get(scene, "danceSteps");
        phone.press(keys[steps[0][0]], keys[steps[0][1]]);
        assertTrue("hit steps are marked", steps[0][0] >= 4 && steps[0][1] >= 4);
        // With the seed fixed at 3, the test relies on RIGHT not being the next step of row 0.
        phone.press(Phone.RIGHT);
        assertEquals("a wrong key clears the row", 0, phone.getInt(scene, "stepIndex"));
        assertTrue(steps[0][0] < 4 && steps[0][1] < 4);

        int speed = phone.getInt(phone.player(0), "speedX");
        while (phase() == 2) {
            int row = phone.getInt(scene, "danceIndex");
            int next = phone.getInt(scene, "stepIndex");
            // Once a row's steps are all keyed, FIRE is pressed; the loop goes on until the timer
            // ends the phase.
            phone.press(next < steps[row].length ? keys[steps[row][next] % 4] : Phone.FIRE);
        }
        assertEquals("the timer ran out: pass", 4, phase());
        phone.frames(1);
        assertEquals(1, stepHits()[0][0]);
        assertEquals(message(12), result());
        // A pass from progress 1 raises player 0's speedX by one.
        assertEquals(speed + 1, phone.getInt(phone.player(0), "speedX"));
        confirm();
    }

    @Test
    public void danceFailsWhenTheLivesAreSpent() throws Exception {
        startScene(0, 0);
        phone.frames(1);
        while (phase() == 2) {
            phone.frames(1);
        }
        assertEquals(3, phase());
        phone.frames(1);
        assertEquals(message(0), result());
        assertEquals(0, stepHits()[1][0]);
    }

    @Test
    public void balanceFailsWithoutKeysAndPassesWhenPushedBack() throws Exception {
        startScene(1, 0);
        while (phase() < 3) {
            phone.frames(1);
        }
        assertEquals("the marker left the band", 3, phase());
        // A timer still above zero shows the fail came from the marker, not from the clock.
        assertTrue(phone.getInt("GameScreen", "instance.scene.timer") > 0);
        confirm();

        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.until(7, 40));
        int held = 0;
        while (phase() < 3) {
            // Holds RIGHT while ballHeight is below 85 and LEFT otherwise, releasing the old key
            // before pressing the new one so only one key is held.
            int key = phone.getInt(scene, "ballHeight") < 85 ? Phone.RIGHT : Phone.LEFT;
            if (key != held) {
                if (held != 0) {
                    phone.up(held);
                }
                phone.down(key);
                held = key;
            }
            phone.frames(1);
        }
        assertEquals(4, phase());
        phone.frames(1);
        assertEquals(message(7), result());
        assertEquals(1, stepHits()[1][1]);
        confirm();
    }

    @Test
    public void duelAfterAMatchAnswersKeysAndAnAttackThatReachesTheOpponentLowersItsHealth() throws Exception {
        matchFirst = true;
        startScene(2, 0);
        Object trainee = phone.player(0);
        Object opponent = phone.player(2);
        assertEquals(100, phone.getInt(opponent, "health"));
        phone.down(Phone.RIGHT);
        phone.frames(3);
        phone.up(Phone.RIGHT);
        assertTrue("walked", phone.getInt(trainee, "x") > 50);
        boolean rested = false;
        // Runs up to 600 steps: it presses '5' when the trainee is in state 19 within 30 of the
        // opponent's x, otherwise advances a frame, and notes any opponent state 7 along the way.
        for (int i = 0; i < 600 && phone.getInt(opponent, "health") == 100; i++) {
            rested |= phone.getInt(opponent, "state") == 7;
            if (phone.getInt(trainee, "state") == 19 && Math.abs(phone.getInt(trainee, "x") - phone.getInt(opponent, "x")) < 30) {
                phone.press('5');
            } else {
                phone.frames(1);
            }
        }
        assertTrue(phone.getInt(opponent, "health") < 100);
        assertTrue("the opponent rests after its attack", rested);
    }

    @Test
    public void ringThrowWithBothMarkersCentredScoresAndTheTimeRunningOutFails() throws Exception {
        startScene(3, 0);
        // Waits for ballHeightAlt 17 before both FIRE presses; the test then expects
        // twoPointChance at 100.
        while (phone.getInt(scene, "ballHeightAlt") != 17) {
            phone.frames(1);
        }
        phone.down(Phone.FIRE);
        phone.down(Phone.FIRE);
        assertEquals(100, phone.getInt("GameScreen", "instance.ballSprite.twoPointChance"));
        phone.frames(60);
        assertTrue(phone.getInt("GameScene", "homeScore") > 0);
        // No more keys are sent after the scoring throw, so play runs until the timer reaches zero
        // and the scene fails.
        while (phase() == 2) {
            phone.frames(1);
        }
        assertEquals(3, phase());
        assertEquals(0, phone.getInt(scene, "timer"));
    }

    /**
     * Row quizCategory of quizChoices holds the right choice's number at index 5, and the cursor
     * starts at choice 1, so digit - 1 DOWN presses reach it. A wrong answer uses digit % 4 + 1
     * instead: 4 gives choice 1 and 2 gives 3. The 12 frames let the scene move on.
     */
    void answer(boolean right) throws Exception {
        String[] choice = ((String[][]) phone.get(scene, "quizChoices"))[phone.getInt(scene, "quizCategory")];
        int digit = Integer.parseInt(choice[5]);
        for (int i = 1; i < (right ? digit : digit % 4 + 1); i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.frames(12);
    }

    @Test
    public void quizPassesOnFiveRightAnswersAndFailsOnAWrongOne() throws Exception {
        startScene(4, 0);
        for (int i = 0; i < 5; i++) {
            assertEquals(2, phase());
            answer(true);
        }
        assertEquals(4, phase());
        confirm();

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.until(7, 40));
        answer(true);
        answer(false);
        assertEquals(3, phase());
    }

    @Test
    public void trainingMatchRunsItsClockAndIsSettledByFireAtItsEnd() throws Exception {
        startScene(5, 0);
        assertEquals("team level*3+1", 1, phone.getInt("GameScene", "touchY"));
        // The clock starts after 15 frames and the '1' key, and the test expects 1199 left.
        phone.frames(15);
        phone.press('1');
        assertEquals(1199, phone.getInt("GameScene", "timeLeft"));
        int money = phone.getInt("GameScreen", "instance.money");
        // The score is forced to 50, and the test expects the money to grow by the same 50 once
        // FIRE settles the match.
        phone.set("GameScene", "homeScore", Integer.valueOf(50));
        // Waits for state2 to be 4 with a stateTime of at least 5 before pressing FIRE.
        while (phone.getInt("GameScene", "state2") != 4 || phone.getInt("GameScreen", "gameScene.stateTime") < 5) {
            phone.frames(1);
        }
        phone.press(Phone.FIRE);
        assertEquals(4, phase());
        phone.frames(1);
        assertEquals(message(11), result());
        assertEquals(money + 50, phone.getInt("GameScreen", "instance.money"));
        confirm();
    }
}
