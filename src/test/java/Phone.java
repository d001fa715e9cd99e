/*
 * Lets the tests run the game without a screen. The constructor starts the MIDlet, and get, set
 * and call reach fields and methods through the MIDlet's class loader. press, frames and until
 * feed keys and paints to the canvas from the test thread, and all paints go to one off-screen 176
 * by 208 image.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host and drives its canvas frame by frame: the
 * game's classes live in the emulator's class loader, so they are reached by reflection.
 */
public class Phone {
    /**
     * Key codes as the canvas's keyPressed reads them.
     */
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    final ClassLoader loader;
    final Object canvas;
    final Graphics graphics;

    /** rms: "memory", or "file" to keep the record stores between two starts. */
    public Phone(String rms) throws Exception {
        // Runs the MIDlet from target/classes, so the main classes must be compiled first.
        Headless.main(new String[] { "--rms", rms, "--appclasspath", "target/classes", "GameMIDlet" });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // the MIDlet's own loop repaints every frameDelay ms: slow it so the test paints each frame
        set("GameMIDlet", "frameDelay", Short.valueOf((short) 30000));
        // Gives the MIDlet time to start and build its canvas before instance is read.
        Thread.sleep(300);
        canvas = get("BasketballCanvas", "instance");
        graphics = Image.createImage(176, 208).getGraphics();
    }

    /**
     * Follows a dotted path that starts at a static field. Each later name is looked up on the
     * runtime class of the value before it, so a null midway ends in NoSuchFieldException.
     */
    public Object get(String className, String path) throws Exception {
        Object value = null;
        Class<?> type = Class.forName(className, true, loader);
        for (String name : path.split("\\.")) {
            Field field = field(type, name);
            value = field.get(value);
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    public Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public int getInt(String className, String path) throws Exception {
        return ((Number) get(className, path)).intValue();
    }

    public int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public void set(String className, String name, Object value) throws Exception {
        field(Class.forName(className, true, loader), name).set(null, value);
    }

    public void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * Searches the class and then each superclass, making the field accessible, so private and
     * inherited fields are both reachable.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Finds a method with exactly these parameter types in the class or a superclass. It rethrows
     * NoSuchMethodException once the top class has been searched.
     */
    public Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** A key pressed, one frame, the key released. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            down(key);
            frames(1);
            up(key);
        }
    }

    public void down(int key) throws Exception {
        call(canvas, "keyPressed", new Class<?>[] { int.class }, key);
    }

    public void up(int key) throws Exception {
        call(canvas, "keyReleased", new Class<?>[] { int.class }, key);
    }

    /**
     * Each frame is one direct paint call, which is where the game runs its ticks.
     */
    public void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            call(canvas, "paint", new Class<?>[] { Graphics.class }, graphics);
        }
    }

    public int state() throws Exception {
        return getInt("BasketballCanvas", "currentState");
    }

    /** Paints until the canvas reaches the state, at most limit frames. */
    public boolean until(int state, int limit) throws Exception {
        // Returns false if the limit runs out first. A state that is already reached costs no
        // frames.
        for (int i = 0; i < limit && state() != state; i++) {
            frames(1);
        }
        return state() == state;
    }

    public Object player(int index) throws Exception {
        return java.lang.reflect.Array.get(get("GameScene", "players"), index);
    }

    public void quit() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }
}
