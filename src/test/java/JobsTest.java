/*
 * Drives the running MIDlet through App's helpers, one user-facing job per test. Each test writes
 * its files under the emulator's c/ root, opens screens with key and pointer presses on real
 * canvases, then reads private fields by reflection and pixels from off-screen paints. All tests
 * share the one emulator that start brings up. Static Theme, Settings and ReaderCanvas fields that
 * a test changes are put back in finally blocks, so later tests see the defaults again.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the app, each through the MIDlet as it runs in the emulator. */
public class JobsTest {
    /**
     * The skin's primary colour, checked both as Theme.colorPrimary and as the title bar's pixel
     * on a painted canvas.
     */
    static final int PRIMARY = 0x419f62;

    /**
     * App.start returns at once once home is set, so this class and RulesTest share one emulator
     * and one temporary home, whichever runs first.
     */
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void startShowsSplashWithSkinAndMovesOnToBrowser() throws Exception {
        // These are the values the launched MIDlet holds from its skin; RulesTest reloads
        // /res/skin.ini after its own skins so that they hold here too.
        assertEquals(PRIMARY, Theme.colorPrimary);
        assertEquals(0xdcf8d6, Theme.colorBackground);
        assertEquals(100, Theme.hitTolerance);

        SplashCanvas splash = new SplashCanvas();
        // Polls stage until it reaches 1, so that the logo pixel and the version text are checked
        // at that stage and not before.
        while (((Byte) App.get(splash, "stage")).byteValue() < 1) {
            Thread.sleep(10);
        }
        Image image = App.shot(splash);
        assertEquals("the logo", 0x404040, App.pixel(image, splash.getWidth() / 2, splash.getHeight() / 2));
        assertEquals("1.0.0", App.get(splash, "versionText"));

        // Keeps the browser shown since launch, so that waitFor needs a new BrowserCanvas after
        // the tap and not this one.
        Displayable browser = App.current();
        splash.pointerPressed(1, 1);
        // One paint follows the tap before the wait, as the emulator would paint after an input
        // event.
        App.shot(splash);
        App.waitFor(BrowserCanvas.class, 2000, browser);

        // A second splash tapped twice must still end on a browser, without failing on the
        // repeated tap.
        SplashCanvas tappedTwice = new SplashCanvas();
        while (((Byte) App.get(tappedTwice, "stage")).byteValue() < 1) {
            Thread.sleep(10);
        }
        browser = App.current();
        tappedTwice.pointerPressed(1, 1);
        tappedTwice.pointerPressed(1, 1);
        App.shot(tappedTwice);
        App.waitFor(BrowserCanvas.class, 2000, browser);
    }

    @Test
    public void browserListsFoldersFirstWrapsOpensAndGoesBack() throws Exception {
        // One file and one folder, created in that order, so that listing the folder first is not
        // just the order of creation.
        App.file("browse/b.txt", "b".getBytes());
        App.file("browse/a/x.txt", "x".getBytes());
        BrowserCanvas b = App.browse("c/", "browse/");
        assertEquals("/c/browse/", App.get(b, "currentPath"));
        assertEquals(Arrays.asList("a/", "b.txt"), Arrays.asList(items(b)));

        // With two items, UP from index 0 wraps to 1 and RIGHT from 1 wraps back to 0.
        b.keyPressed(-1);
        assertEquals("UP wraps to the last", 1, App.integer(b, "selectedIndex"));
        b.keyPressed(-4);
        assertEquals("RIGHT wraps to the first", 0, App.integer(b, "selectedIndex"));
        // Index 0 is the folder a/, so -6 opens it.
        b.keyPressed(-6);
        assertEquals("/c/browse/a/", App.get(b, "currentPath"));
        // Together these two keys climb two levels, from /c/browse/a/ back to /c/.
        b.keyPressed(-7);
        b.keyPressed(-11);
        assertEquals("/c/", App.get(b, "currentPath"));
        // '0' goes to the root list, whose first entry is the c/ root and whose last is the about
        // entry.
        b.keyPressed('0');
        assertEquals("/", App.get(b, "currentPath"));
        String[] roots = ((String[][]) App.get(b, "items"))[0];
        assertEquals("c/", roots[0]);
        assertEquals("О программе", roots[roots.length - 1]);

        // The folder is made directly, with no file in it, so that FIRE has nothing to open and
        // the path stays.
        new java.io.File(App.home, ".microemulator/filesystem/c/empty").mkdirs();
        b = App.browse("c/", "empty/");
        b.keyPressed(-5);
        assertEquals("nothing to open", "/c/empty/", App.get(b, "currentPath"));
    }

    @Test
    public void starTurnsTheBrowserAndItsKeys() throws Exception {
        // With no names, browse shows a fresh browser at the root.
        BrowserCanvas b = App.browse();
        assertEquals("title bar on top", PRIMARY, App.pixel(App.shot(b), b.getWidth() / 2, 0));
        // '*' turns the screen and sets Settings.fullScreen; the finally block presses it again so
        // later tests see the title bar on top.
        b.keyPressed('*');
        try {
            assertTrue(Settings.fullScreen);
            assertEquals("title bar on the right", PRIMARY,
                    App.pixel(App.shot(b), b.getWidth() - 1, b.getHeight() / 2));
            b.keyPressed(-3);
            assertEquals("LEFT moves down when turned", 1, App.integer(b, "selectedIndex"));
        } finally {
            b.keyPressed('*');
        }
        assertFalse(Settings.fullScreen);
    }

    @Test
    public void pagesShowOnlyInARecordedPosition() throws Exception {
        // Level reading first; App.tilt sleeps 500 ms so that each new reading reaches the MIDlet
        // before the pixel check.
        App.tilt("0 0 1000");
        BrowserCanvas b = App.browse("c/");
        assertFalse("no sample yet: the clock", App.pageShown(b));
        // After -8 the page shows at this tilt; tilting x by 500 hides it and levelling shows it
        // again.
        b.keyPressed(-8);
        assertTrue(App.pageShown(b));
        App.tilt("500 0 1000");
        assertFalse(App.pageShown(b));
        App.tilt("0 0 1000");
        assertTrue(App.pageShown(b));
        // After -25 the page hides even at the same tilt.
        b.keyPressed(-25);
        assertFalse(App.pageShown(b));

        // The reader follows the same lock: hidden on opening, shown after -8.
        App.file("lock.txt", "Текст".getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "lock.txt");
        assertFalse(App.pageShown(r));
        r.keyPressed(-8);
        assertTrue(App.pageShown(r));
    }

    @Test
    public void readsWindows1251PagesForwardBackAndToEitherEnd() throws Exception {
        // Twelve paragraphs in windows-1251 make several pages.
        App.file("read/cp.txt", App.text(12).getBytes("windows-1251"));
        ReaderCanvas r = App.read("c/", "read/", "cp.txt");
        // Cloned, so that the later comparison uses the first page's rows as they were, even if
        // the reader refills the same array.
        String[] first = ((String[]) App.get(r, "lines")).clone();
        // The first row ends at a space: rows break between words.
        assertEquals("1. Мороз и солнце; день ", first[0]);
        int bottom = App.integer(r, "bottomOffset");

        // RIGHT turns a page so that the new top is the old bottom, with no byte skipped or read
        // twice.
        r.keyPressed(-4);
        assertEquals(bottom, App.integer(r, "topOffset"));
        r.keyPressed(-3);
        assertEquals(0, App.integer(r, "topOffset"));
        assertArrayEquals(first, (String[]) App.get(r, "lines"));
        // A repeated RIGHT turns a page like a single press.
        r.keyRepeated(-4);
        assertEquals(bottom, App.integer(r, "topOffset"));
        // '7' goes to the end of the text, '1' back to its start.
        r.keyPressed('7');
        assertEquals(ByteDataInput.totalSize, App.integer(r, "bottomOffset"));
        r.keyPressed('1');
        assertEquals(0, App.integer(r, "topOffset"));
    }

    @Test
    public void colourTagsAndNegativeBorderCentre() throws Exception {
        // A "#red" line is drawn red and a "#0" line black.
        App.file("tags.txt", "#red ЖЖЖ ЖЖЖ\n#0 ЖЖЖ\n".getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "tags.txt");
        r.keyPressed(-8);
        // The emulator is moved off the reader, so that the shots below paint it alone.
        App.hide();
        int left = firstX(App.shot(r), 0xff0000, row(r, 0));
        assertTrue("red text", left >= 0);
        assertEquals("#0 is black", -1, firstX(App.shot(r), 0xff0000, row(r, 1)));
        assertTrue(firstX(App.shot(r), 0x000000, row(r, 1)) >= 0);
        // A negative border centres the rows: the red text moves more than 20 pixels right of
        // where it started. The finally block sets back 2, the skin's own value.
        Theme.borderWidth = -2;
        try {
            assertTrue("centred", firstX(App.shot(r), 0xff0000, row(r, 0)) > left + 20);
        } finally {
            Theme.borderWidth = 2;
        }
    }

    @Test
    public void fireScrollsByItselfAtASpeedTheArrowsSet() throws Exception {
        // FIRE starts scrolling; while it runs, the arrows change the speed, which stays within 0
        // to 25, instead of turning pages.
        App.file("auto.txt", App.text(12).getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "auto.txt");
        int bottom = App.integer(r, "bottomOffset");
        r.keyPressed(-5);
        assertTrue((Boolean) App.get(r, "autoScroll"));
        for (int i = 0; i < 30; i++) {
            r.keyPressed(-4);
        }
        assertEquals(25, App.integer(r, "scrollSpeed"));
        for (int i = 0; i < 30; i++) {
            r.keyPressed(-3);
        }
        assertEquals(0, App.integer(r, "scrollSpeed"));
        // Sixty arrow presses while scrolling have not moved the top to the next page.
        assertTrue("no page turned", App.integer(r, "topOffset") < bottom);
        // Scrolling moves as the reader paints: twenty paints move the top past 0 here, even at
        // speed 0.
        for (int i = 0; i < 20; i++) {
            App.shot(r);
        }
        assertTrue("scrolled", App.integer(r, "topOffset") > 0);
        r.keyPressed(-5);
        assertFalse((Boolean) App.get(r, "autoScroll"));
    }

    @Test
    public void threeAndNineCycleSystemAndBitmapFonts() throws Exception {
        // The first row holds a dash, π and curly quotes, which the bitmap fonts are checked to
        // survive.
        App.file("fonts.txt", ("Тире — π ‘в’\n" + App.text(2)).getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "fonts.txt");
        r.keyPressed(-8);
        try {
            // '9' chooses bitmap font 9, whose line height is 22; two more presses reach a font of
            // height 14, one more a system Font.
            r.keyPressed('9');
            assertEquals(9, ReaderCanvas.fontIndex);
            assertEquals(22, ((BitmapFont) App.get(r, "font")).getLineHeight());
            assertEquals("no glyph, no crash", "Тире — π ‘в’\n", ((String[]) App.get(r, "lines"))[0]);
            App.shot(r);
            r.keyPressed('9');
            r.keyPressed('9');
            assertEquals(14, ((BitmapFont) App.get(r, "font")).getLineHeight());
            assertEquals("1. Мороз и солнце; день ", ((String[]) App.get(r, "lines"))[1]);
            r.keyPressed('9');
            assertTrue(App.get(r, "font") instanceof Font);
            // Four presses of '3' from the system font wrap back to font 1.
            r.keyPressed('3');
            r.keyPressed('3');
            r.keyPressed('3');
            r.keyPressed('3');
            assertEquals("wraps to font 1", 1, ReaderCanvas.fontIndex);

            // With fontCount forced to 10 and fontIndex 9, a step to a font whose resource is
            // missing falls back to font 1, a system Font. The finally block puts fontIndex back
            // to 1.
            App.set(r, "fontCount", 10);
            ReaderCanvas.fontIndex = 9;
            r.keyPressed('3');
            assertEquals("no /res/4: font 1", 1, ReaderCanvas.fontIndex);
            assertTrue(App.get(r, "font") instanceof Font);
        } finally {
            ReaderCanvas.fontIndex = 1;
        }
    }

    @Test
    public void zeroStepsTheColourLevel() throws Exception {
        // Short text, so that the middle of the screen is background.
        App.file("level.txt", "Текст".getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "level.txt");
        r.keyPressed(-8);
        try {
            // '0' steps the level; at 10 the background is white, and one more press wraps to 0,
            // where it is black. The finally block restores level 5.
            while (Settings.level != 10) {
                r.keyPressed('0');
            }
            assertEquals("black on white", 0xffffff, App.pixel(App.shot(r), r.getWidth() / 2, r.getHeight() / 2));
            r.keyPressed('0');
            assertEquals(0, Settings.level);
            assertEquals("white on black", 0x000000, App.pixel(App.shot(r), r.getWidth() / 2, r.getHeight() / 2));
        } finally {
            Settings.level = 5;
        }
    }

    @Test
    public void poundHidesTheBarsAndRecountsRows() throws Exception {
        App.file("pound.txt", App.text(12).getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "pound.txt");
        r.keyPressed(-8);
        int rows = App.integer(r, "linesPerPage");
        // '#' also sets Settings.confirmExit, and without the bars more rows fit; the title bar's
        // pixel is gone. A second '#' brings both back.
        r.keyPressed('#');
        assertTrue(Settings.confirmExit);
        assertTrue(App.integer(r, "linesPerPage") > rows);
        assertFalse("no title bar", App.pageShown(r));
        r.keyPressed('#');
        assertEquals(rows, App.integer(r, "linesPerPage"));
        assertTrue(App.pageShown(r));
    }

    @Test
    public void imageLineShowsItsImageOnLeftSoft() throws Exception {
        // An image line is not a row: its caption, with the underscore read as a space, becomes
        // the subtitle, and the first row is the next line.
        App.file("image.txt", "img/pic.png Красная_картинка\nТекст\n".getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "image.txt");
        r.keyPressed(-8);
        assertEquals("Красная картинка", App.get(r, "subtitle"));
        assertEquals("Текст\n", ((String[]) App.get(r, "lines"))[0]);
        // -6 shows the image; forty paints let it slide in, after which the red image covers the
        // centre. A second -6 hides it.
        r.keyPressed(-6);
        Image image = null;
        for (int i = 0; i < 40; i++) {
            image = App.shot(r);
        }
        assertEquals("slid to the middle", 0xff0000, App.pixel(image, r.getWidth() / 2, r.getHeight() / 2));
        r.keyPressed(-6);
        assertFalse((Boolean) App.get(r, "imageVisible"));

        // An image line at the very end, without a newline, still gives a subtitle.
        App.file("image-end.txt", "Текст\nimg/pic.png Картинка".getBytes("UTF-8"));
        assertEquals("at the end of the text", "Картинка", App.get(App.read("c/", "image-end.txt"), "subtitle"));
    }

    @Test
    public void linkLineOpensItsTargetOnLeftSoft() throws Exception {
        // The listener is added before the reader opens, so that the request cannot come before it
        // listens.
        Vector urls = requests();
        App.file("link.txt", "http://Example.org Сайт\nТекст\n".getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "link.txt");
        assertEquals("Сайт", App.get(r, "subtitle"));
        r.keyPressed(-6);
        waitForRequest(urls);
        // The URL is asserted with its host in lower case, though the file writes it with a
        // capital.
        assertEquals("http://example.org", urls.firstElement());

        App.file("link-end.txt", "Текст\nhttp://Example.org Сайт".getBytes("UTF-8"));
        assertEquals("at the end of the text", "Сайт", App.get(App.read("c/", "link-end.txt"), "subtitle"));
    }

    @Test
    public void closingKeepsThePageForTheNextOpening() throws Exception {
        App.file("mark.txt", App.text(12).getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "mark.txt");
        // The browser the reader returns to is kept, so that closing can be checked to land on
        // that same instance.
        BrowserCanvas browser = (BrowserCanvas) App.get(r, "returnScreen");
        r.keyPressed(-4);
        int page = App.integer(r, "topOffset");
        r.keyPressed(-7);
        assertSame(browser, App.waitFor(BrowserCanvas.class, 2000, r));

        // A new reader of the same file opens at the page that was shown on closing.
        ReaderCanvas again = App.read("c/", "mark.txt");
        assertNotSame(r, again);
        assertEquals(page, App.integer(again, "topOffset"));
    }

    @Test
    public void aboutEntryShowsTheAboutTextEvenWhileLocked() throws Exception {
        App.tilt("0 0 1000");
        // The about entry is opened straight from the root list.
        ReaderCanvas r = App.read("О программе");
        assertTrue(((String[]) App.get(r, "lines"))[0].startsWith("AcceLockView"));
        assertTrue(App.pageShown(r));
    }

    @Test
    public void backAtTheRootExitsAndTheNextStartReadsSettingsBack() throws Exception {
        // Values set here in memory; -7 at the root exits and stores them.
        Settings.putBookmark("exit.txt", 12, 34);
        Settings.showHints = false;
        Settings.level = 3;
        ReaderCanvas.fontIndex = 8;
        BrowserCanvas root = App.browse();
        root.keyPressed(-7);

        // Memory is reset before the relaunch, so that the assertions can only pass if the
        // settings are read back from the record stores. The finally block restores the defaults.
        Settings.putBookmark("exit.txt", 0, 0);
        Settings.showHints = true;
        Settings.level = 5;
        ReaderCanvas.fontIndex = 1;
        App.launch();
        try {
            assertEquals(Arrays.asList("ALV", "ALV_bkmrk"), Arrays.asList(sorted(RecordStore.listRecordStores())));
            assertFalse(Settings.showHints);
            assertEquals(3, Settings.level);
            assertEquals(8, ReaderCanvas.fontIndex);
            assertEquals(12, Settings.getBookmark("exit.txt")[0]);
            assertEquals(34, Settings.getBookmark("exit.txt")[1]);
        } finally {
            Settings.showHints = true;
            Settings.level = 5;
            ReaderCanvas.fontIndex = 1;
        }
    }

    /**
     * The names the browser lists at its current depth.
     */
    static String[] items(BrowserCanvas b) throws Exception {
        return ((String[][]) App.get(b, "items"))[App.integer(b, "depth")];
    }

    /**
     * Sorts in place, so that the assertion does not rest on the order listRecordStores gives.
     */
    static String[] sorted(String[] a) {
        Arrays.sort(a);
        return a;
    }

    /** The y of the middle of a text row of the reader. */
    static int row(ReaderCanvas r, int i) throws Exception {
        // Rows are lineHeight plus 1 apart, below marginTop plus 2; with lineHeight 14 and
        // marginTop 20, row 1's middle is 20 + 2 + 15 + 7 = 44.
        int height = App.integer(r, "lineHeight");
        return App.integer(r, "marginTop") + 2 + i * (height + 1) + height / 2;
    }

    /** The leftmost x in the band of rows around y where the colour is, or -1. */
    static int firstX(Image image, int colour, int y) {
        // Scans columns left to right and checks the seven rows y-3 to y+3 at each, so that glyph
        // strokes off the exact middle are still found.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int dy = -3; dy <= 3; dy++) {
                if (App.pixel(image, x, y + dy) == colour) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** The URLs the MIDlet asks the phone to open, as the emulator reports them. */
    static Vector requests() {
        final Vector urls = new Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text.indexOf("http://") >= 0) {
                    urls.addElement(text.substring(text.indexOf("http://")));
                }
            }
        });
        return urls;
    }

    static void waitForRequest(Vector urls) throws InterruptedException {
        // Waits up to 100 sleeps of 20 ms, about two seconds, and returns without failing; if
        // nothing came, the caller's firstElement throws.
        for (int i = 0; i < 100 && urls.isEmpty(); i++) {
            Thread.sleep(20);
        }
    }
}
