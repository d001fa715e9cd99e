/*
 * Starts a Phone, runs one frame and drives the main menu with key presses. It checks the entries,
 * the cursor's wrap, entering and leaving the exhibition screen, and what the sound toggle does to
 * the menu track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void menuShowsWithItsMusicAndKeysMoveThroughIt() throws Exception {
        phone = new Phone("memory");
        phone.frames(1);
        assertEquals(0, phone.state());
        String[] items = (String[]) phone.call(phone.canvas, "menuItems", new Class<?>[0]);
        assertEquals("生涯模式", items[0]);
        assertEquals("表演赛", items[1]);
        assertEquals("退出", items[3]);
        // The players field is read as an array through java.lang.reflect.Array; slot 0 is the
        // menu track.
        Object menuTrack = Array.get(phone.get("MidiMusic", "players"), 0);
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) menuTrack).getState());

        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt(phone.canvas, "menuIndex"));
        // From index 1, UP goes to 0 and then wraps to 3.
        phone.press(Phone.UP, Phone.UP);
        assertEquals(3, phone.getInt(phone.canvas, "menuIndex"));
        // From 3, DOWN wraps to 0 and DOWN again reaches 1, so FIRE picks that second entry.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("exhibition: choosing the own team", 3, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.state());

        // sound off stops the menu track, and on starts it again, with a track that could not be had
        Array.set(phone.get("MidiMusic", "players"), 3, null);
        // The test expects this DOWN, DOWN, FIRE to land on the sound entry; a second FIRE on the
        // same entry turns sound back on.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.getInt("MidiMusic", "stopped"));
        assertTrue(((javax.microedition.media.Player) menuTrack).getState() != javax.microedition.media.Player.STARTED);
        phone.press(Phone.FIRE);
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) menuTrack).getState());
    }
}
