package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: runs the packaged JAD in MicroEmulator's headless host, in this JVM, with the
 * project's device file. The game's classes live in MicroEmulator's MIDlet class loader, so tests
 * read them by reflection through that loader.
 */
final class Emulator
{
    /** Longer than one tick (83 ms): a key released before the next tick is never seen. */
    static final int HOLD = 150;

    /**
     * This is null until start. restart replaces it because each run gets a new loader, and
     * classes taken from an earlier loader belong to the ended run.
     */
    static ClassLoader loader;

    /**
     * Starts the game once per JVM (each test class runs in a JVM of its own); later calls return
     * at once. Each property ("NAME: value") is added to a copy of the JAD.
     */
    static void start(String... properties) throws Exception
    {
        if(loader != null)
            return;
        System.setProperty("java.awt.headless", "true");
        // The packaged JAD in target/ must exist before tests run. The extra properties are
        // appended to a copy, and the original is left as it is.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("target/unnamed.jad")), "UTF-8"));
        for(String p : properties)
            jad.append(p).append('\n');
        Files.write(Paths.get("target/test.jad"), jad.toString().getBytes("UTF-8"));
        // MicroEmulator looks up device files on its class path, which gets the project folder.
        String root = new File("").getAbsoluteFile().toURI().toString();
        Headless.main(new String[] { "--classpath", root, "--device", "device/device.xml", "target/test.jad" });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * Ends the MIDlet and starts the JAD again in a new class loader, as a user restarting it:
     * the in-memory record stores are kept, unless wipe deletes them first (a first start).
     */
    static void restart(boolean wipe) throws Exception
    {
        start();
        // The old MIDlet is ended before the stores are wiped or the new one starts, so it cannot
        // write into the new run.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        if(wipe)
            MIDletBridge.getRecordStoreManager().deleteStores();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new run has a new loader, so canvas() and game() read it and not the ended one.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** GameCanvas.instance's state. */
    static int state() throws Exception
    {
        return (Integer) field(canvas(), "state");
    }

    /** The open menu of GameCanvas.instance.ui. */
    static int menu() throws Exception
    {
        return (Integer) field(field(canvas(), "ui"), "currentMenu");
    }

    /** Waits for this state and open menu. */
    static void waitMenu(int state, int menu) throws Exception
    {
        try
        {
            waitFor(() -> state() == state && menu() == menu, 20000);
        }
        catch(AssertionError e)
        {
            throw new AssertionError("state " + state() + ", menu " + menu() + ", not " + state + ", " + menu);
        }
    }

    /**
     * From a start: English in the language menu (first start only), the sound prompt's current
     * row, then the splash to the main menu.
     */
    static void toMainMenu() throws Exception
    {
        // Menu 0 is the language menu, shown only on a first start. menu < 2 accepts it or the
        // sound prompt.
        waitFor(() -> state() == 1 && menu() < 2, 20000);
        if(menu() == 0)
            press('5');
        waitMenu(1, 1);
        press('5');
        waitFor(() -> state() == 3, 5000);
        // '0' is pressed repeatedly because one press may not move the splash on before the state
        // is read again.
        while(state() == 3)
            press('0'); // any key moves the splash on; '0' does nothing in the main menu
        waitMenu(4, 2);
    }

    /** The kind of a menu cell: 0 open, 1 locked, 2 hidden. */
    static int kind(int cell) throws Exception
    {
        // cellData holds four shorts per cell, and index 3 is the kind.
        return ((short[]) field(field(canvas(), "ui"), "cellData"))[cell * 4 + 3];
    }

    /** A game class (unnamed.name) of the running MIDlet, for its static fields. */
    static Class<?> game(String name) throws Exception
    {
        return loader.loadClass("unnamed." + name);
    }

    /** From the main menu's first row: a quick fight against the first opponent, to its intro. */
    static void toQuickFight() throws Exception
    {
        press('5');
        waitMenu(9, 3);
        press('5');
        waitFor(() -> state() == 5, 5000);
        press('5');
        waitFor(() -> state() == 110, 20000);
        press('5');
        waitFor(() -> state() == 6, 5000);
    }

    /** GameCanvas.instance, or null before the MIDlet has made it. */
    static Object canvas() throws Exception
    {
        return field(loader.loadClass("unnamed.GameCanvas"), "instance");
    }

    /** A field of obj (a static field when obj is a Class), whatever its modifiers. */
    static Object field(Object obj, String name) throws Exception
    {
        boolean isStatic = obj instanceof Class;
        // The walk goes up through superclasses so inherited fields are found. The first field of
        // that name wins, so a subclass field hides one of the same name above it.
        for(Class<?> c = isStatic ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass())
            for(Field f : c.getDeclaredFields())
                if(f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f.get(isStatic ? null : obj);
                }
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases the device button with this key code, as a user would. */
    static void press(int code) throws Exception
    {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for(Object b : DeviceFactory.getDevice().getButtons())
            if(((J2SEButton) b).getKeyCode() == code)
            {
                input.buttonPressed((J2SEButton) b, '\0');
                Thread.sleep(HOLD);
                input.buttonReleased((J2SEButton) b, '\0');
                // The pause after release keeps the next press a separate key event that a tick
                // can see.
                Thread.sleep(HOLD);
                return;
            }
        throw new AssertionError("the device has no key " + code);
    }

    /** Waits until condition holds; fails after timeout ms. Exceptions count as not yet. */
    static void waitFor(Callable<Boolean> condition, long timeout) throws Exception
    {
        long end = System.currentTimeMillis() + timeout;
        while(true)
        {
            try
            {
                if(condition.call())
                    return;
            }
            catch(Exception e)
            {
                // Before the timeout an exception just means retry, for example a null canvas
                // while the MIDlet starts. After it, the exception is rethrown as it is.
                if(System.currentTimeMillis() > end)
                    throw e;
            }
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The condition is polled every 20 ms.
            Thread.sleep(20);
        }
    }
}
