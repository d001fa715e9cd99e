/*
 * Checks shot-zone scoring, stat recording and how a computer player's shot is chosen and counted,
 * by calling the running game's methods and fields by name through a Phone. Each test makes its
 * own Phone, and the @After method quits it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** The scoring rules a match rests on, called on the running game's own objects. */
public class RulesTest {
    Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /**
     * Calls zoneOf on the ball with a path and an x, y point, then unboxes the Integer it returns;
     * the tests expect 2 for a two-point spot and 3 for a three.
     */
    int zone(Object ball, int path, int x, int y) throws Exception {
        return (Integer) phone.call(ball, "zoneOf", new Class<?>[] { int.class, int.class, int.class }, path, x, y);
    }

    @Test
    public void shotsInsideTheArcAreTwoPointersAndTheSideAndQuickShotsAreCounted() throws Exception {
        phone = new Phone("memory");
        Object ball = phone.get("GameScreen", "instance.ball");
        // At y 174, x 400 on path 2 and x 30 on path 0 are twos, while x 200 is a three; moving y
        // to 110 or 220 turns nearby x values into threes.
        assertEquals("near the right basket", 2, zone(ball, 2, 400, 174));
        assertEquals("near the left basket", 2, zone(ball, 0, 30, 174));
        assertEquals("mid court", 3, zone(ball, 2, 200, 174));
        assertEquals("beyond the arc's rows", 3, zone(ball, 0, 30, 110));
        assertEquals("outside the right arc", 3, zone(ball, 2, 300, 220));

        Object match = phone.get("GameScreen", "gameScene");
        Class<?>[] stat = { int.class, int.class, int.class };
        // Team 2 is booked to home and team 0 to away. A third argument of 5 counts a quick three,
        // while 15 adds no quick two.
        phone.call(match, "recordStat", stat, 2, 3, 5);
        phone.call(match, "recordStat", stat, 0, 2, 15);
        assertEquals(3, phone.getInt("GameScene", "homeScore"));
        assertEquals(1, phone.getInt("GameScene", "homeQuickThrees"));
        assertEquals(2, phone.getInt("GameScene", "awayScore"));
        assertEquals(0, phone.getInt("GameScene", "awayQuickTwos"));
    }

    @Test
    public void aComputerPlayersShotCountsOneTwoPointAttemptAndOnlyWhenItJumps() throws Exception {
        phone = new Phone("memory");
        ((Random) phone.get("GameScreen", "random")).setSeed(1);
        // Player 2 is set up to hold the ball with a shot chance of 100 on team 2, which scores to
        // home, at y 150.
        Object shooter = phone.player(2);
        phone.set(shooter, "hasBall", Boolean.TRUE);
        phone.set(shooter, "shotChance", Byte.valueOf((byte) 100));
        phone.set(shooter, "team", Byte.valueOf((byte) 2));
        phone.set(shooter, "y", Integer.valueOf(150));
        // Read before any shot, so each check compares against this baseline.
        int twos = phone.getInt("GameScene", "homeTwos");

        phone.set(shooter, "x", Integer.valueOf(360));
        phone.call(shooter, "chooseAttack", new Class<?>[0]);
        assertEquals("a jump inside the box", 8, phone.getInt(shooter, "state"));
        assertEquals(twos + 1, phone.getInt("GameScene", "homeTwos"));

        // At x 200 the shot is a special one, and the count must stay one above the baseline.
        phone.set(shooter, "x", Integer.valueOf(200));
        phone.call(shooter, "chooseAttack", new Class<?>[0]);
        int mode = phone.getInt(shooter, "state");
        assertTrue("a special shot outside it, got " + mode, mode == 31 || mode == 32 || mode == 34);
        assertEquals(twos + 1, phone.getInt("GameScene", "homeTwos"));
    }
}
