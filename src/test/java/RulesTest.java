/*
 * Checks the rules the screens rest on, partly through the running MIDlet and partly by calling
 * CharDecoder, ByteDataInput, Settings, FileUtil and AccelSensor directly. It shares App's single
 * emulator with JobsTest, so it writes its files under folders of their own. Tests that change
 * Theme, Settings or the tilt file set them back. Reader state is read by reflection once App.read
 * has waited for the page's last line offset to be set.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: decoding, wrapping, storing, the skin, the list and the lock. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
    }

    @Test
    public void encodingIsUtf8ByBomOrByCyrillicFoundAsUtf8ElseWindows1251() throws Exception {
        // With the byte order mark, CharDecoder skips three bytes at position 0, so the first row
        // holds no U+FEFF.
        App.file("enc/bom.txt", "\uFEFFЖжш".getBytes("UTF-8"));
        App.file("enc/utf.txt", "Жжш дом".getBytes("UTF-8"));
        App.file("enc/cp.txt", "Жжш дом".getBytes("windows-1251"));
        // Without the word the other files share, these UTF-8 bytes are read as windows-1251. Byte
        // 0xD0 becomes 0xD0 + 0x350 = U+0420 and the 0x96 after it stays U+0096, so each letter
        // shows as two characters.
        App.file("enc/consonants.txt", "Жжш".getBytes("UTF-8"));
        // Dropping the last byte leaves 0xD0 without its continuation byte; nextChar returns it as
        // U+00D0.
        byte[] cut = "Жжш доми".getBytes("UTF-8");
        App.file("enc/cut.txt", Arrays.copyOf(cut, cut.length - 1));
        App.file("enc/ussr.txt", "Жжш дом СССР".getBytes("windows-1251"));
        String[][] cases = {
            {"bom.txt", "UTF-8", "Жжш"},
            {"utf.txt", "UTF-8", "Жжш дом"},
            {"cp.txt", "windows-1251", "Жжш дом"},
            {"consonants.txt", "windows-1251", "Р\u0096Р¶С\u0088"},
            {"cut.txt", "UTF-8", "Жжш дом\u00d0"},
            {"ussr.txt", "windows-1251", "Жжш дом СССР"},
        };
        for (String[] c : cases) {
            // Each read waits for a new ReaderCanvas that is not the screen shown before it, so
            // every case gets a reader of its own.
            ReaderCanvas r = App.read("c/", "enc/", c[0]);
            assertEquals(c[0], c[1], App.get(r, "encoding"));
            assertEquals(c[0], c[2], ((String[]) App.get(r, "lines"))[0]);
        }
    }

    @Test
    public void decoderStepsBackOverWholeCharacters() throws Exception {
        // Mixes one-, two- and three-byte UTF-8 characters, so that stepping back has to find each
        // lead byte.
        byte[] bytes = "aЖ€ Ё\n".getBytes("UTF-8");
        CharDecoder decoder = new CharDecoder(new ByteDataInput(new ByteArrayInputStream(bytes)), "UTF-8");
        String read = "";
        for (char c = decoder.nextChar(); c != '\uffff'; c = decoder.nextChar()) {
            read += c;
        }
        assertEquals("aЖ€ Ё\n", read);
        String back = "";
        // Reading backwards prepends each character; at the start previousChar returns the end
        // mark and leaves position at 0.
        for (char c = decoder.previousChar(); c != '\uffff'; c = decoder.previousChar()) {
            back = c + back;
        }
        assertEquals(read, back);
        assertEquals(0, ByteDataInput.position);

        // A stream that gives one byte a read must still be read whole; data is static, so it is
        // the newest ByteDataInput's bytes that the assertion sees.
        new ByteDataInput(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals("a stream that gives a byte a read", bytes, ByteDataInput.data);
        byte[] eight = {(byte) 0x81, 2, 3, 4, 5, 6, 7, (byte) 0x88};
        // Bytes are read big-endian, and neither the high bit of 0x81 nor that of 0x88 spreads
        // into the other bytes.
        assertEquals(0x8102030405060788L, new ByteDataInput(new ByteArrayInputStream(eight)).readLong());

        decoder = new CharDecoder(new ByteDataInput(new ByteArrayInputStream(new byte[] {(byte) 0xc0, (byte) 0xff, (byte) 0xa8, 0x41})), "windows-1251");
        // Starting from the end, previousChar gives 0x41, then 0xA8 as Ё, 0xFF as 0xFF + 0x350 =
        // U+044F and 0xC0 as U+0410.
        ByteDataInput.position = 4;
        assertEquals('A', decoder.previousChar());
        assertEquals('Ё', decoder.previousChar());
        assertEquals('я', decoder.previousChar());
        assertEquals('А', decoder.previousChar());
    }

    @Test
    public void linesWrapAtSpacesAndPagingAndScrollingComeBack() throws Exception {
        String text = App.text(12);
        // The same text in both encodings: every row must fit, end at a space or newline, and
        // together give back the text exactly.
        for (String encoding : new String[] {"UTF-8", "windows-1251"}) {
            App.file("wrap/" + encoding, text.getBytes(encoding));
            ReaderCanvas r = App.read("c/", "wrap/", encoding);
            String[] first = ((String[]) App.get(r, "lines")).clone();
            // A row may be no wider than the screen less the border and 5 more pixels.
            int safeWidth = r.getWidth() - Theme.borderWidth - 5;
            Object font = App.get(r, "font");
            String all = "";
            // The top of every page is kept, so that paging back can take the same number of
            // steps.
            Vector tops = new Vector();
            while (true) {
                tops.addElement(App.get(r, "topOffset"));
                for (String line : (String[]) App.get(r, "lines")) {
                    if (line != null) {
                        assertTrue(line, CharDecoder.stringWidth(font, line) <= safeWidth);
                        assertTrue(line, line.endsWith(" ") || line.endsWith("\n"));
                        all += line;
                    }
                }
                // The last page is the one whose bottom reaches the end of the data.
                if (App.integer(r, "bottomOffset") >= ByteDataInput.totalSize) {
                    break;
                }
                r.keyPressed(-4);
            }
            assertEquals(encoding, text, all);

            byte[] bytes = text.getBytes(encoding);
            for (int i = 1; i < tops.size(); i++) {
                r.keyPressed(-3);
                int top = App.integer(r, "topOffset");
                // The byte before each top is a space or newline; both are one byte in either
                // encoding, so the check holds for both.
                assertTrue("a page starts at a word", top == 0 || bytes[top - 1] == ' ' || bytes[top - 1] == '\n');
            }
            assertEquals(0, App.integer(r, "topOffset"));
            assertArrayEquals(first, (String[]) App.get(r, "lines"));

            // Dragging up 2 pixels at a time must stop exactly on the offset of the row with index
            // 3, so that a drag moves by whole rows; dragging down then returns to the first page.
            int third = ((int[]) App.get(r, "lineOffsets"))[3];
            int y = 200;
            r.pointerPressed(10, y);
            while (App.integer(r, "topOffset") < third) {
                r.pointerDragged(10, y -= 2);
            }
            assertEquals(third, App.integer(r, "topOffset"));
            while (App.integer(r, "topOffset") > 0) {
                r.pointerDragged(10, y += 2);
            }
            assertArrayEquals(encoding, first, (String[]) App.get(r, "lines"));
        }
    }

    @Test
    public void heldArrowsScrollAndStarShowsProgressWithTheScrollBar() throws Exception {
        App.file("held.txt", App.text(12).getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "held.txt");
        // -8 shows the page; the scroll bar starts at the right edge just below the title bar.
        r.keyPressed(-8);
        int bar = Theme.getBarHeight();
        assertEquals("scroll bar at the top", 0x000080, App.pixel(App.shot(r), r.getWidth() - 1, bar + 1));

        // DOWN is held by pressing, waiting up to two seconds for the top to move, then releasing;
        // UP held the same way scrolls back to 0.
        r.keyPressed(-2);
        for (int i = 0; i < 200 && App.integer(r, "topOffset") == 0; i++) {
            Thread.sleep(10);
        }
        r.keyReleased(-2);
        assertTrue("DOWN held scrolls on", App.integer(r, "topOffset") > 0);
        r.keyPressed(-1);
        for (int i = 0; i < 200 && App.integer(r, "topOffset") > 0; i++) {
            Thread.sleep(10);
        }
        r.keyReleased(-1);
        assertEquals("UP held scrolls back", 0, App.integer(r, "topOffset"));

        // At the end the bar sits at the bottom and has left the top.
        r.keyPressed('7');
        assertEquals("scroll bar at the end", 0x000080, App.pixel(App.shot(r), r.getWidth() - 1, r.getHeight() - bar - 1));
        assertNotEquals(0x000080, App.pixel(App.shot(r), r.getWidth() - 1, bar + 1));
        // '*' shows progress; the pixel at twice the bar height above the bottom has the
        // background colour.
        r.keyPressed('*');
        assertTrue((Boolean) App.get(r, "progressVisible"));
        assertEquals("progress line", Theme.colorBackground, App.pixel(App.shot(r), 1, r.getHeight() - 2 * bar));
    }

    @Test
    public void rightSoftFollowsTheLinkOnlyWhileTheImageShows() throws Exception {
        Vector urls = JobsTest.requests();
        // An image line and a link line both come before the text; the image's caption is the one
        // shown.
        App.file("both.txt", "img/pic.png Картинка\nhttp://Example.org/a Сайт\nТекст\n".getBytes("UTF-8"));
        ReaderCanvas r = App.read("c/", "both.txt");
        assertEquals("the caption wins", "Картинка", App.get(r, "subtitle"));
        // -6 shows the image without asking for any URL; -7 while the image shows opens the link.
        r.keyPressed(-6);
        assertTrue((Boolean) App.get(r, "imageVisible"));
        assertTrue(urls.isEmpty());
        r.keyPressed(-7);
        JobsTest.waitForRequest(urls);
        assertEquals("http://example.org/a", urls.firstElement());
        // The image is hidden again and -11 leaves the reader for the browser, so later tests
        // start from the browser.
        r.keyPressed(-6);
        r.keyPressed(-11);
        App.waitFor(BrowserCanvas.class, 2000, r);
    }

    @Test
    public void bookmarksAndSettingsRoundTripThroughTheRecordStores() throws Exception {
        // An unknown path gives -666.
        assertEquals(-666, Settings.getBookmark("never opened")[0]);
        // Loads first, so the save below starts from what the stores hold.
        Settings.loadSettings();
        Settings.putBookmark("round.txt", 1, 2);
        // A second bookmark for the same path replaces the first, so the store holds one record
        // for the path.
        Settings.putBookmark("round.txt", 3, 4);
        Settings.confirmExit = false;
        Settings.fullScreen = true;
        Settings.saveSettings();
        RecordStore marks = RecordStore.openRecordStore("ALV_bkmrk", false);
        int count = marks.getNumRecords();
        marks.closeRecordStore();

        // Memory is changed after the save; loadSettings replaces it all with the stored values,
        // the bookmark put after the save included.
        Settings.confirmExit = true;
        Settings.fullScreen = false;
        Settings.putBookmark("round.txt", 5, 6);
        Settings.loadSettings();
        try {
            assertFalse(Settings.confirmExit);
            assertTrue(Settings.fullScreen);
            assertEquals(3, Settings.getBookmark("round.txt")[0]);
            assertEquals(4, Settings.getBookmark("round.txt")[1]);
            Settings.saveSettings();
            marks = RecordStore.openRecordStore("ALV_bkmrk", false);
            assertEquals("one record a path", count, marks.getNumRecords());
            marks.closeRecordStore();
        } finally {
            Settings.fullScreen = false;
            Settings.loadSettings();
        }
    }

    @Test
    public void skinIsReadByPositionWithCaretForMinusAndHexFirst() throws Exception {
        try {
            // The skin is read by position; a caret in a value makes it negative, giving -4 here.
            FileUtil.loadConfig("/skin-test.ini");
            assertEquals(0x10, Theme.colorPrimary);
            assertEquals(0xff0000, Theme.colorSecondary);
            assertEquals(5, Theme.colorHighlight);
            assertEquals(-4, Theme.borderWidth);
            assertEquals(50, Theme.hitTolerance);
            try {
                // A skin with too few values throws ArrayIndexOutOfBoundsException.
                FileUtil.loadConfig("/skin-short.ini");
                fail("a short skin throws");
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        } finally {
            // The shipped skin is reloaded whatever happens, and its border of 2 is checked.
            FileUtil.loadConfig("/res/skin.ini");
        }
        assertEquals(2, Theme.borderWidth);
    }

    @Test
    public void foldersComeFirstAndAMissingFolderListsNothing() throws Exception {
        // a/x and d/x make the folders a and d, so the list has two folders and two files.
        for (String name : new String[] {"b.txt", "a/x", "c.txt", "d/x"}) {
            App.file("sort/" + name, "x".getBytes());
        }
        String[] list = FileUtil.listDirectory("/c/sort/");
        // Folders take the first two places and files the next two; the order within each group is
        // left unchecked.
        assertEquals(new HashSet(Arrays.asList("a/", "d/")), new HashSet(Arrays.asList(list[0], list[1])));
        assertEquals(new HashSet(Arrays.asList("b.txt", "c.txt")), new HashSet(Arrays.asList(list[2], list[3])));
        // A folder that does not exist lists an empty array.
        assertEquals(0, FileUtil.listDirectory("/c/none/").length);
    }

    @Test
    public void aSampleMatchesWithinTheToleranceOnEveryAxisStrictly() throws Exception {
        // A new sensor has no samples, so nothing matches yet; -8 records the current reading as a
        // sample.
        AccelSensor sensor = new AccelSensor();
        App.tilt("500 0 1000");
        assertFalse("no samples", sensor.hasMatchingSample());
        sensor.handleEvent(-8);
        // Each axis must differ from the sample by less than the tolerance: x at 599 and 401
        // match, while 600 gives 600 - 500 = 100 and fails, and so do 400 and z at 900.
        App.tilt("599 -99 1099");
        assertTrue(sensor.hasMatchingSample());
        App.tilt("401 0 1000");
        assertTrue(sensor.hasMatchingSample());
        App.tilt("600 0 1000");
        assertFalse(sensor.hasMatchingSample());
        App.tilt("400 0 1000");
        assertFalse(sensor.hasMatchingSample());
        App.tilt("500 0 900");
        assertFalse(sensor.hasMatchingSample());
        // The level reading is put back for later tests.
        App.tilt("0 0 1000");
    }

    @Test
    public void touchOpensGoesBackMovesAndDoubleTapsAndLongNamesScroll() throws Exception {
        // A name too long for the screen, to make the marquee move.
        String longName = "a folder with a name far too long for the screen/";
        App.file("touch/" + longName + "x", "x".getBytes());
        App.file("touch/b/x", "x".getBytes());
        App.file("touch/c.txt", "x".getBytes());
        BrowserCanvas b = App.browse("c/", "touch/");
        String[] items = JobsTest.items(b);
        int w = b.getWidth();
        int h = b.getHeight();
        int bar = Theme.getBarHeight();
        // Taps at the right edge, in the band just above the bottom bar and just below the title
        // bar, move the selection down and up.
        b.pointerPressed(w - 1, h - bar - bar / 2);
        assertEquals("lower right band moves down", 1, App.integer(b, "selectedIndex"));
        b.pointerPressed(w - 1, bar + bar / 2);
        assertEquals("upper right band moves up", 0, App.integer(b, "selectedIndex"));

        while (!longName.equals(items[App.integer(b, "selectedIndex")])) {
            b.pointerPressed(w - 1, h - bar - bar / 2);
        }
        // With the long name selected and the page shown, its text scrolls left after 400 ms.
        b.keyPressed(-8);
        App.shot(b);
        Thread.sleep(400);
        assertTrue("marquee", App.integer(b, "scrollX") < 0);

        // A point one pixel into the second row: the first tap selects it, the second opens it.
        int row = bar + App.integer(b, "itemHeight") + 1;
        b.pointerPressed(w / 2, row);
        assertEquals(1, App.integer(b, "selectedIndex"));
        assertEquals("/c/touch/", App.get(b, "currentPath"));
        b.pointerPressed(w / 2, row);
        assertEquals("double tap opens", "/c/touch/" + items[1], App.get(b, "currentPath"));
        // The bottom right corner goes back and the bottom left corner opens the selected entry.
        b.pointerPressed(w - 1, h - 1);
        assertEquals("bottom right goes back", "/c/touch/", App.get(b, "currentPath"));
        b.pointerPressed(1, h - 1);
        assertEquals("bottom left opens", "/c/touch/" + items[1], App.get(b, "currentPath"));

        // Thirty files, named 10 to 39, make the list longer than the screen.
        for (int i = 10; i < 40; i++) {
            App.file("many/" + i, "x".getBytes());
        }
        b = App.browse("c/", "many/");
        // UP wraps to the last entry; a tap just above the bottom bar must still select an entry
        // that exists.
        b.keyPressed(-1);
        b.pointerPressed(w / 2, h - bar - 1);
        assertTrue("a tap below the last row stays in the list", App.integer(b, "selectedIndex") < 30);
    }
}
