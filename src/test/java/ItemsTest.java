/*
 * Checks two items in an exhibition match between the first two teams. useItem kicks off, opens
 * item choice with 0, moves the cursor by a signed number of steps, confirms, and holds 9 to use
 * the item; it returns the player who was controlled. The tests follow the TNT fuse and blast, a
 * spent item being refused, and the picture lure sending both opponents to the bench and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ItemsTest {
    Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /** An exhibition match kicked off, the item chosen with 0 and the arrows, and used with 9. */
    Object useItem(int moves) throws Exception {
        phone = new Phone("memory");
        ((Random) phone.get("GameScreen", "random")).setSeed(7);
        // Down and fire enter the exhibition, and two fires take the first own team and the first
        // opponent.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(phone.until(7, 40));
        phone.frames(15);
        phone.press('1');
        phone.frames(10);
        Object user = phone.player(phone.getInt("GameScene", "activePlayer"));
        assertEquals(19, phone.getInt(user, "state"));
        phone.press('0');
        assertEquals("item choice", 32, phone.state());
        // Negative moves go left: -2 from item 0 wraps to item 7.
        for (int i = 0; i < Math.abs(moves); i++) {
            phone.press(moves > 0 ? Phone.RIGHT : Phone.LEFT);
        }
        phone.press(Phone.FIRE);
        assertEquals(7, phone.state());
        phone.down('9');
        return user;
    }

    int[] counts() throws Exception {
        return (int[]) phone.get("BasketballCanvas", "itemCounts");
    }

    @Test
    public void tntExplodesAfterItsFuseAndKnocksBackThePlayersInIt() throws Exception {
        Object user = useItem(4);
        assertEquals(4, phone.getInt(phone.canvas, "selectedItemIndex"));
        assertEquals(2, counts()[4]);
        int x = phone.getInt(user, "x");
        // No effect exists after 18 frames, but the player is hit by frame 21.
        phone.frames(18);
        assertEquals("the fuse still burns", 0, ((Vector<?>) phone.get("GameScreen", "effects")).size());
        phone.frames(3);
        assertEquals("hit by the explosion", 12, phone.getInt(user, "state"));
        phone.frames(12);
        assertTrue(phone.getInt(user, "x") != x);

        // a spent item is not used
        counts()[4] = 0;
        phone.frames(30);
        phone.press('9');
        assertEquals(0, counts()[4]);
        assertEquals(0, ((Vector<?>) phone.get("GameScreen", "streaks")).size());
    }

    @Test
    public void pictureLureSendsTheOpponentsToTheBenchForAWhile() throws Exception {
        useItem(-2);
        assertEquals(7, phone.getInt(phone.canvas, "selectedItemIndex"));
        assertEquals(2, counts()[7]);
        phone.frames(20);
        assertEquals("phase: opponents lured", 3, ((int[]) phone.get("GameScreen", "instance.animState"))[5]);
        assertEquals(10, ((short[]) phone.get(phone.player(2), "command"))[0]);
        phone.frames(80);
        for (int i = 2; i < 4; i++) {
            assertEquals("on the bench", -4, phone.getInt(phone.player(i), "state"));
            assertTrue(phone.getInt(phone.player(i), "y") < 130);
        }
        phone.frames(80);
        assertEquals(false, phone.get("GameScreen", "instance.introDone"));
        assertTrue(phone.getInt(phone.player(2), "state") != -4);
        assertTrue(phone.getInt(phone.player(3), "state") != -4);
    }
}
