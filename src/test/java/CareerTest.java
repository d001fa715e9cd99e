/*
 * Plays a career through the emulator to check what the save keeps. The first test picks look 2,
 * wins the first ladder match by forcing the clock and score, and passes the quiz training by
 * reading each right answer from the scene. It then restarts on the same file record store and
 * checks that the level, look and beaten flags survived and that the menu offers the next
 * opponent. The second test starts with seven opponents beaten and checks the result text and menu
 * for a finished ladder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    Phone phone;

    /**
     * Runs once before any test, so the file store starts empty and the first test sees a new
     * career.
     */
    @BeforeClass
    public static void freshRecordStores() throws Exception {
        // MicroEmulator keeps file record stores under the user's home
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    byte[][] stepHits(Phone phone) throws Exception {
        return (byte[][]) phone.get("GameScreen", "instance.scene.stepHits");
    }

    @Test
    public void careerProgressIsSavedAndLoadedAtTheNextStart() throws Exception {
        phone = new Phone("file");
        assertArrayEquals("a new career's items", new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3 }, (int[]) phone.get("BasketballCanvas", "itemCounts"));
        // Fire opens the look menu, two downs reach look 2, and fire confirms it and enters the
        // career.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("career menu", 1, phone.state());
        assertEquals(2, phone.getInt(phone.canvas, "selectedNameIndex"));

        // a ladder match loads the opponents beside the career's own players
        Object own = phone.player(0);
        // Fire on row 0 starts the ladder match against opponent 0.
        phone.press(Phone.FIRE);
        assertTrue(phone.until(7, 40));
        assertSame(own, phone.player(0));
        assertEquals("team 0's first player", 50, phone.getInt(phone.player(2), "twoPointChance"));
        assertEquals(2, phone.getInt(own, "frameSet"));
        phone.frames(15);
        phone.press('1');
        // One frame left with a ten-point home lead makes the match end as a win.
        phone.set("GameScene", "timeLeft", Integer.valueOf(1));
        phone.set("GameScene", "homeScore", Integer.valueOf(10));
        assertTrue(phone.until(10, 3000));
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) phone.get(phone.canvas, "lineupFlags"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.state());

        // the quiz, passed by keys, then back to the career
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.until(7, 40));
        Object scene = phone.get("GameScreen", "instance.scene");
        for (int question = 0; question < 5; question++) {
            String[] choice = ((String[][]) phone.get(scene, "quizChoices"))[phone.getInt(scene, "quizCategory")];
            // The loop presses down one time fewer than the number in choice[5], so that number is
            // read as the answer's row counting from 1.
            for (int i = 1; i < Integer.parseInt(choice[5]); i++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.FIRE);
            phone.frames(12);
        }
        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(1, phone.state());
        assertEquals(1, stepHits(phone)[1][4]);
        phone.quit();

        // A second start on the same file store must load the saved career.
        phone = new Phone("file");
        assertEquals(1, stepHits(phone)[1][4]);
        assertEquals(2, phone.getInt(phone.canvas, "selectedNameIndex"));
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) phone.get(phone.canvas, "lineupFlags"));
        // Two fires go from the main menu through the look menu into the career.
        phone.press(Phone.FIRE, Phone.FIRE);
        String[] career = (String[]) phone.call(phone.canvas, "menuItems", new Class<?>[0]);
        assertEquals("比赛: 飞鹰队", career[0]);
    }

    @Test
    public void beatingTheLastOpponentIsToldOnTheResult() throws Exception {
        phone = new Phone("memory");
        // Only the last of the eight opponents is left, so winning it makes nextOpponent return
        // -1.
        phone.set(phone.canvas, "lineupFlags", new byte[] { 1, 1, 1, 1, 1, 1, 1, 0 });
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(phone.until(7, 40));
        phone.frames(15);
        phone.press('1');
        phone.set("GameScene", "timeLeft", Integer.valueOf(1));
        phone.set("GameScene", "homeScore", Integer.valueOf(10));
        assertTrue(phone.until(10, 3000));
        assertEquals("比赛胜利,你已经击败了所有对手", phone.get(phone.canvas, "resultText"));
        phone.press(Phone.FIRE);
        assertEquals("已击败所有对手", ((String[]) phone.call(phone.canvas, "menuItems", new Class<?>[0]))[0]);
    }
}
