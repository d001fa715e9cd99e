/*
 * Plays exhibition matches through the emulator. startMatch seeds the game's Random so play
 * repeats, then picks team 2 against team 5 and kicks off. The tests check the chosen teams' looks
 * and stats, walk and shoot by keys until a basket, and run the clock out to the result. They also
 * use an item and confirm that a new career comes back unchanged, and toggle the debug frame delay
 * and state print.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.junit.Test;

public class ExhibitionTest {
    Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /** From the menu: exhibition, own team 2, opponent 5, loaded and kicked off with a pass. */
    void startMatch() throws Exception {
        phone = new Phone("memory");
        ((Random) phone.get("GameScreen", "random")).setSeed(7);
        // Down and fire open the exhibition, and two downs and fire choose own team 2.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Five downs and fire choose opponent 5 and start loading.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.until(7, 40));
        phone.frames(15);
        phone.press('1');
    }

    @Test
    public void matchWithTheChosenTeamsIsPlayedByKeysToItsResult() throws Exception {
        startMatch();
        // team looks and players come from the chosen teams of team.dat (records 4, 5 and 10, 11)
        assertEquals(2, phone.getInt(phone.player(0), "frameSet"));
        assertEquals(5, phone.getInt(phone.player(2), "frameSet"));
        assertEquals(62, phone.getInt(phone.player(0), "twoPointChance"));
        assertEquals(50, phone.getInt(phone.player(2), "twoPointChance"));

        phone.frames(20);
        Object controlled = phone.player(phone.getInt("GameScene", "activePlayer"));
        int x = phone.getInt(controlled, "x");
        // Holding right for five frames must move the controlled player right.
        phone.down(Phone.RIGHT);
        phone.frames(5);
        phone.up(Phone.RIGHT);
        assertTrue(phone.getInt(controlled, "x") > x);
        assertEquals("releasing the key stops the walk", 19, phone.getInt(controlled, "state"));

        // carry the ball toward the basket and shoot until a shot goes in
        boolean walking = false;
        // Stops at the first home basket or when the clock runs out.
        while (phone.getInt("GameScene", "homeScore") == 0 && phone.getInt("GameScene", "timeLeft") > 0) {
            controlled = phone.player(phone.getInt("GameScene", "activePlayer"));
            boolean holds = (Boolean) phone.get(controlled, "hasBall");
            boolean far = phone.getInt(controlled, "x") < 330;
            // Right is held while the ball carrier is left of x 330 and released once it gets
            // there or loses the ball, so each down is paired with an up.
            if (holds && far && !walking) {
                phone.down(Phone.RIGHT);
                walking = true;
            } else if (walking && !(holds && far)) {
                phone.up(Phone.RIGHT);
                walking = false;
            }
            // 5 shoots only while the carrier stands still in state 19, the state seen after a
            // walk is released.
            if (holds && !walking && phone.getInt(controlled, "state") == 19) {
                phone.press('5');
            } else {
                phone.frames(1);
            }
        }
        int score = phone.getInt("GameScene", "homeScore");
        assertTrue("a make scores 2 or 3, got " + score, score == 2 || score == 3);

        assertTrue("the match ends in its result", phone.until(10, 3000));
        assertTrue(phone.getInt("GameScene", "timeLeft") <= 0);
        boolean won = phone.getInt("GameScene", "homeScore") > phone.getInt("GameScene", "awayScore");
        phone.frames(30);
        assertEquals(won ? "比赛胜利" : "比赛失败", phone.get(phone.canvas, "resultText"));
        // the result screen no longer runs the match
        assertEquals(4, phone.getInt("GameScene", "state2"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.state());
    }

    @Test
    public void exhibitionWonWithAnItemUsedLeavesANewCareerAsItWas() throws Exception {
        startMatch();
        phone.frames(10);
        // 0 opens item choice, two rights from item 0 reach item 2, fire returns to play, and 9
        // uses the item.
        phone.press('0', Phone.RIGHT, Phone.RIGHT, Phone.FIRE, '9');
        int[] counts = (int[]) phone.get("BasketballCanvas", "itemCounts");
        assertEquals("a banana used", 2, counts[2]);
        phone.set("GameScene", "timeLeft", Integer.valueOf(1));
        phone.set("GameScene", "homeScore", Integer.valueOf(10));
        assertTrue(phone.until(10, 3000));
        assertEquals("比赛胜利", phone.get(phone.canvas, "resultText"));
        // The first fire leaves the result for the main menu, and the next two go through the look
        // menu into the career.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("career menu", 1, phone.state());
        assertEquals("比赛: 猛虎队", ((String[]) phone.call(phone.canvas, "menuItems", new Class<?>[0]))[0]);
        // counts is the same array object read during the match; loadGame overwrote its elements
        // with the threes saved when the exhibition began.
        assertArrayEquals(new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3 }, counts);
    }

    @Test
    public void debugKeysToggleTheFrameDelayAndPrintTheMatchState() throws Exception {
        startMatch();
        // Each press of * must toggle the delay between 100 and 1000 ms.
        phone.set("GameMIDlet", "frameDelay", Short.valueOf((short) 100));
        phone.press('*');
        assertEquals(1000, phone.getInt("GameMIDlet", "frameDelay"));
        phone.press('*');
        assertEquals(100, phone.getInt("GameMIDlet", "frameDelay"));
        phone.set("GameMIDlet", "frameDelay", Short.valueOf((short) 30000));
        final StringBuffer printed = new StringBuffer();
        LoggerAppender appender = new LoggerAppender() {
            public void append(LoggingEvent event) {
                printed.append(event.getMessage());
            }
        };
        // The appender collects logged messages while # is held down, and the printed match time
        // must equal timeLeft.
        Logger.addAppender(appender);
        phone.down('#');
        Logger.removeAppender(appender);
        assertTrue(printed.toString().contains("matchtime=" + phone.getInt("GameScene", "timeLeft")));
    }
}
