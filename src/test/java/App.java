import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's Headless device, with its files and record stores under
 * a temporary user.home and the accelerometer reading in a file there.
 */
final class App {
    static File home;
    static File accel;

    static synchronized void start() throws Exception {
        if (home != null) {
            return;
        }
        home = Files.createTempDirectory("alv").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        accel = new File(home, "accel.txt");
        System.setProperty("accel.file", accel.getPath());
        tilt("0 0 1000");
        launch();
    }

    /** Starts the MIDlet, as the phone does, and waits for the splash to hand over to the browser. */
    static BrowserCanvas launch() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main"});
        return (BrowserCanvas) waitFor(BrowserCanvas.class, 6000);
    }

    static Displayable current() {
        return Main.instance.display == null ? null : Main.instance.display.getCurrent();
    }

    /** Display.setCurrent takes effect later: waits for a new screen of the type, not the one before. */
    static Displayable waitFor(Class type, long ms) throws InterruptedException {
        return waitFor(type, ms, null);
    }

    static Displayable waitFor(Class type, long ms, Displayable before) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (type.isInstance(current()) && current() != before) {
                return current();
            }
        }
        throw new AssertionError(type.getName() + " is not shown but " + current());
    }

    /** Shows a blank form, so that the emulator stops painting the canvas that a test paints. */
    static void hide() throws Exception {
        Main.instance.display.setCurrent(new Form(""));
        waitFor(Form.class, 2000);
    }

    /** The phone's position, as the accelerometer's file gives it; waits for a reading to pass. */
    static void tilt(String xyz) throws Exception {
        Files.write(accel.toPath(), xyz.getBytes());
        Thread.sleep(500);
    }

    /** Writes a file on the emulator's root c/, as a user puts it there. */
    static String file(String path, byte[] data) throws Exception {
        File f = new File(home, ".microemulator/filesystem/c/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return "/c/" + path;
    }

    /** Paragraphs of Russian and Latin words, several pages long at n = 12. */
    static String text(int n) {
        String t = "";
        for (int i = 1; i <= n; i++) {
            t += i + ". Мороз и солнце; день чудесный! Ещё ты дремлешь, друг прелестный. The quick brown fox"
                    + " jumps over the lazy dog while this little bird sings high in the white birch.\n";
        }
        return t;
    }

    static int integer(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    /** From the root, selects each name with DOWN and opens it with FIRE, as a user does. */
    static BrowserCanvas browse(String... names) throws Exception {
        BrowserCanvas browser = new BrowserCanvas();
        Main.instance.display.setCurrent(browser);
        for (int n = 0; n < names.length; n++) {
            String[] items = ((String[][]) get(browser, "items"))[(Integer) get(browser, "depth")];
            for (int i = 0; !names[n].equals(items[(Integer) get(browser, "selectedIndex")]); i++) {
                if (i > items.length) {
                    throw new AssertionError(names[n] + " is not listed");
                }
                browser.keyPressed(-2);
            }
            browser.keyPressed(-5);
        }
        return browser;
    }

    /** Opens the file in the browser and waits for the reader to show its first page. */
    static ReaderCanvas read(String... names) throws Exception {
        Displayable before = current();
        browse(names);
        ReaderCanvas reader = (ReaderCanvas) waitFor(ReaderCanvas.class, 3000, before);
        // The page is read in a thread of its own; the offset after its last row is set last.
        for (int i = 0; i < 150 && last((int[]) get(reader, "lineOffsets")) == 0; i++) {
            Thread.sleep(20);
        }
        return reader;
    }

    static int last(int[] a) {
        return a[a.length - 1];
    }

    static Image shot(Canvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The last band of the title bar is the skin's secondary colour: the bar, and so the page, shows. */
    static boolean pageShown(Canvas canvas) throws Exception {
        return pixel(shot(canvas), 1, Theme.getBarHeight()) == (Theme.colorSecondary & 0xffffff);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
