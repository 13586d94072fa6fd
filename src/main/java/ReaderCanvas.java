/*
 * Shows a text document on a full-screen canvas as a window of wrapped lines that the user can
 * scroll smoothly, page through, auto-scroll, restyle and leave with a saved bookmark. open
 * records the return screen and bookmark and starts a loader thread; load then wraps the stream in
 * ByteDataInput, picks windows-1251 or UTF-8, and fills the first page. The view is kept as
 * parallel arrays of lines and their start offsets, and every movement seeks by assigning the
 * static ByteDataInput.position before reading forward with readLine or backward with
 * readPreviousLine. paint draws the page and, while a scroll key is held or auto-scroll is on,
 * advances it each frame before requesting the next repaint. Lines may carry image and link
 * markers, which readLine strips into the caption and button fields, and '#' colour tokens, which
 * drawContent applies while drawing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas extends Canvas {
    /**
     * Index of the current font choice, from 1 to fontCount; applyFont maps 1 to 6 to system fonts
     * and 7 to 9 to bitmap fonts. Being static, the choice carries over to every document opened
     * later in any instance.
     */
    public static int fontIndex = 1;

    /**
     * When true, each paint call sleeps and then calls scrollUp, so the text moves without key
     * presses.
     */
    private boolean autoScroll = false;
    /**
     * Recomputed from the sign of Theme.borderWidth before reading and drawing; a negative border
     * width means lines are centred.
     */
    private boolean centered;

    private boolean wrapText = true;

    /**
     * Current colour for drawn words; a '#' token changes it, and the value stays in force for the
     * following words, lines and frames until another tag sets it.
     */
    private int textColor = Theme.colorHighlight;

    /**
     * Space in pixels kept for the title and status bars; both equal the bar height when bars are
     * shown and are zero when reflow hides them.
     */
    private int marginTop;
    private int marginBottom;

    /**
     * Packed RGB colour of the position bar at the right edge; 128 leaves only the blue component
     * set.
     */
    private int scrollBarColor = 128;

    /**
     * Set while a key mapped to UP is down; each paint then calls scrollDown, which moves the view
     * toward the start of the text.
     */
    private boolean scrollDownHeld = false;

    /**
     * Set while a key mapped to DOWN is down; each paint then calls scrollUp, which moves the view
     * toward the end of the text.
     */
    private boolean scrollUpHeld = false;

    /**
     * Stream positions are byte offsets into this input; the decoder reads characters from it in
     * the encoding chosen by load.
     */
    private ByteDataInput source = null;
    private CharDecoder decoder = null;
    private String encoding = null;

    /**
     * Offset of the first shown line and the offset just past the last shown line; they are saved
     * as the bookmark and drive the position bar and the progress figures.
     */
    private int topOffset;
    private int bottomOffset;
    private int linesPerPage;
    /**
     * lineOffsets[i] is where lines[i] starts, and the extra last slot holds the offset after the
     * final line, which is why this array is one longer than lines.
     */
    private int lineOffsets[];
    private String[] lines;
    private int lineHeight;

    /**
     * Pixel shift added to every line's y position for smooth scrolling; it moves in steps of 5
     * between 0 and the font height, and a whole line is shifted in or out of the arrays each time
     * it crosses a bound.
     */
    private int scrollOffset;
    /**
     * Multiplier for the per-frame sleep during auto-scroll, kept between 0 and 25 by keyPressed;
     * the delay is 20 ms times this value, so 2 gives 40 ms and a larger value scrolls more
     * slowly.
     */
    private int scrollSpeed;
    /**
     * Last pointer y, used by pointerDragged to turn drag distance into scroll steps.
     */
    private int pointerY;

    /**
     * Screen shown again on close; when null, close creates a new BrowserCanvas instead.
     */
    private Displayable returnScreen;

    /**
     * In full-screen mode these hold the canvas dimensions swapped, and all layout uses these
     * fields rather than getWidth and getHeight.
     */
    private int height;
    private int width;

    private boolean progressVisible;

    private String title;
    /**
     * Image named by the last image marker read; imageX is its current horizontal centre while it
     * slides in, and imageVisible says whether the overlay is shown.
     */
    private Image pageImage;
    private int imageX;
    private boolean imageVisible = false;

    /**
     * Filled by readLine from markers: linkTarget is the address without its scheme, buttonLabel
     * the link text, caption the image text, and subtitle shows the caption when present and the
     * button label otherwise.
     */
    private String linkTarget;
    private String buttonLabel;
    private String subtitle;
    private String caption;

    /**
     * Per-font character widths used by the line readers; it is replaced whenever font changes so
     * wrapping is measured with the current font.
     */
    private CharWidthCache charWidths;
    private int fontCount = 9;
    /**
     * Holds either a javax.microedition.lcdui.Font or a BitmapFont, so drawing code checks
     * instanceof before casting.
     */
    private Object font;

    /**
     * Until this sensor reports a matching sample, drawContent shows a splash instead of the text,
     * except for one fixed title; every key press is also passed to it.
     */
    private AccelSensor accelSensor;

    public ReaderCanvas(AccelSensor sensor) {
        this.setFullScreenMode(true);
        accelSensor = sensor;
        // In full-screen mode width and height are swapped, and an off-screen buffer of the
        // swapped size is created for drawing.
        if (Settings.fullScreen) {
            width = this.getHeight();
            height = this.getWidth();
            OffscreenBuffer.createBuffer(width, height);
        } else {
            width = this.getWidth();
            height = this.getHeight();
        }

        scrollSpeed = 2;
        progressVisible = false;
        font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        lineHeight = CharDecoder.fontHeight(font);
        charWidths = CharWidthCache.forTarget(font);

        // The first page size assumes both bars are shown: with height 320, bar height 20 and font
        // height 15 it is (320 - 40) / 16 - 1 = 16 lines.
        linesPerPage = (height - 2 * Theme.getBarHeight()) / (lineHeight + 1) -
                1;
        lines = new String[linesPerPage];
        lineOffsets = new int[linesPerPage + 1];
        source = null;
        decoder = null;

        // Passes the inverse of Settings.confirmExit, so constructing the canvas switches whether
        // bars are shown.
        this.reflow(!Settings.confirmExit);
    }

    /**
     * Stores the bar mode in Settings.confirmExit, recomputes the page size for it, then refills
     * from topOffset so the first shown line stays the same. True hides the bars: margins become
     * zero and one pixel less per line is counted, so with height 320 and font height 15 the page
     * holds 320 / 15 - 1 = 20 lines instead of 16. Any error while refilling is ignored.
     */
    private void reflow(boolean confirmExit) {
        // full screen
        Settings.confirmExit = confirmExit;
        int newLineHeight = CharDecoder.fontHeight(font);
        if (!Settings.confirmExit) {
            marginBottom = Theme.getBarHeight();
            marginTop = Theme.getBarHeight();
        } else {
            marginBottom = 0;
            marginTop = 0;
            newLineHeight--;
        }
        // recompute lines per page
        linesPerPage = (height - (marginTop + marginBottom)) / (newLineHeight +
                1) - 1;
        // The arrays are reallocated at the new size, so all old lines are dropped and must be
        // reread by fillLines.
        lines = new String[linesPerPage];
        lineOffsets = new int[linesPerPage + 1];

        try {
            // refill according to new font/size parameters
            if (source != null) {
                ByteDataInput.position = topOffset;
                fillLines(wrapText);
            }
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * Reports whether the UTF-8 bytes of any letter from a fixed set of Cyrillic letters occur in
     * the loaded data, which load takes to mean the text is UTF-8. Each letter is searched with
     * ByteDataInput.seekBytes and the position is put back to 0 after every search, so the scan
     * leaves the stream at its start. Empty data gives false.
     */
    private boolean hasCyrillic() {
        if (source.available() <= 0)
            return false;
        String ruLetters = "АЕИЙОУЭЮЯаеий" + "оуэюя";
        int count = 0;
        for (int i = 0; i < ruLetters.length(); i++) {
            try {
                if (ByteDataInput.seekBytes((""
                        + ruLetters.charAt(i)).getBytes("UTF-8")))
                    count++;
            } catch (
                    UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ByteDataInput.position = 0;
        }
        if (count != 0)
            return true;
        return false;
    }

    /**
     * Resets all per-document state (link, image, captions, alignment, auto-scroll), applies the
     * current font, restores this title's saved offsets, and forces the bars to show with
     * reflow(false). No text is read here; reading is left to a ResourceLoadTask run on a new
     * thread, so open returns at once.
     */
    public final void open(String url, Displayable screen, String title) {
        returnScreen = screen;
        this.linkTarget = "";
        this.buttonLabel = "";
        this.caption = "";
        this.subtitle = "";
        this.pageImage = null;
        this.imageVisible = false;
        this.title = title;
        this.centered = false;
        this.autoScroll = false;
        applyFont();
        int[] bookmark;
        // -666 in the first slot means there is no bookmark for this title, and reading starts at
        // the beginning. Otherwise reading resumes at the saved offsets.
        if ((bookmark = Settings.getBookmark(this.title))[0] != -666) {
            topOffset = bookmark[0];
            bottomOffset = bookmark[1];
        } else {
            topOffset = 0;
            bottomOffset = 0;
        }

        this.reflow(false);
        new Thread(new ResourceLoadTask(this, url)).start();
    }

    private void close() {
        // The bookmark is saved before the input is released, so reopening the same title resumes
        // at this page; nulling source afterwards makes the line readers return null.
        Settings.putBookmark(this.title, topOffset, bottomOffset);
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            source = null;
        }
        if (returnScreen != null) {
            Main.instance.display.setCurrent(returnScreen);
            returnScreen = null;
        } else {
            Main.instance.display.setCurrent(new BrowserCanvas());
        }
    }

    /*
     * Returns a text line starting from the current position
     */
    private String readLine(boolean wrap) {
        // Decodes characters from the current position until their summed width reaches the usable
        // width (canvas width minus the border and 5 pixels), a newline or the end, and leaves the
        // stream just after the returned text. Image and link markers met on the way are consumed
        // into fields and add nothing to the line. A newline stays in the returned string;
        // drawContent draws it as a space. Returns null when there is no source or no data left.
        String line = "";
        if (Theme.borderWidth < 0) {
            centered = true;
        } else {
            centered = false;
        }
        int borderWidth = Math.abs(Theme.borderWidth);
        int safeWidth = width - (borderWidth + 5);

        // Number of characters read after the most recent space, or -1 if none was seen; these are
        // the characters given back when wrapping at a word.
        int lastSpaceOffset = -1;
        int consumedBytes = 0;
        int currentWidth = 0;

        char c = ' ';
        try {
            if (source == null || source.available() <= 0) {
                return null;
            }
            do {
                c = decoder.nextChar();

                // Handle embedded images
                if (c == 'i') {
                    // Check for img tag
                    String mark = "" + c;
                    // Position after the 'i', so a failed match can rewind and the three
                    // look-ahead characters are reread as ordinary text.
                    int markStart = source.getPosition();
                    for (int i = 0; i < 3; i++) {
                        char d = decoder.nextChar();
                        mark += d;
                    }
                    // An image marker runs to the next space or newline: for "img/pic.png Big_cat"
                    // followed by a newline, mark becomes "img/pic.png ", substring(3).trim()
                    // gives "/pic.png", and the caption becomes "Big cat". The image is loaded at
                    // once.
                    if (mark.equals("img/")) {
                        // Read image path
                        char next;
                        while ((next = decoder.nextChar()) != '\n' && next != '\uffff') {
                            mark += next;
                            if (next == ' ') break;
                        }

                        String imagePath = mark.substring(3).trim();
                        String alt = "";

                        // Load image file
                        pageImage = loadImage(imagePath);

                        // Get caption text
                        while ((next = decoder.nextChar()) != '\n' && next != '\uffff') {
                            alt += next;
                            if (next == ' ') break;
                        }
                        this.caption = alt.replace('_', ' ');
                        this.subtitle = caption.equals("")? buttonLabel :
                                caption;
                    } else {
                        // Not a tag: the look-ahead goes back, and the letter counts as any other.
                        ByteDataInput.position = markStart;
                        line += c;
                        currentWidth += charWidths.charWidth(c);
                        if (lastSpaceOffset >= 0) lastSpaceOffset++;
                    }
                }

                // Handle embedded links
                else if (c == 'h') {
                    // Check for http protocol
                    String protocolMark = "h";
                    int markStart = source.getPosition();
                    for (int i = 0; i < 6; i++) {
                        char ch = decoder.nextChar();
                        protocolMark += ch;
                    }
                    if (protocolMark.equals("http://")) {
                        // Read link target
                        char next;
                        while ((next =
                                decoder.nextChar()) != '\n' && next != '\uffff') {
                            protocolMark += next;
                            if (next == ' ') break;
                        }
                        // The address is everything after the scheme up to a space or newline,
                        // with each '^' turned into '-'; the next word, with '_' shown as spaces,
                        // becomes the button label.
                        this.linkTarget = protocolMark.replace('^',
                                '-').substring(7).trim();

                        // Get buttonLabel text
                        String alt = "";
                        while ((next = decoder.nextChar()) != '\n' && next != '\uffff') {
                            alt += next;
                            if (next == ' ') break;
                        }
                        this.buttonLabel = alt.replace('_', ' ');
                        this.subtitle = caption.equals("")? buttonLabel :
                                caption;
                    } else {
                        ByteDataInput.position = markStart;
                        line += c;
                        currentWidth += charWidths.charWidth(c);
                        if (lastSpaceOffset >= 0) lastSpaceOffset++;
                    }
                }

                // Ignore non displayable characters
                else {
                    // '\r' and the end value are not added and take no width, so CRLF text draws
                    // the same as LF text.
                    if (c != '\uffff' && c != '\r') {
                        line += c;
                        currentWidth += charWidths.charWidth(c);
                    }
                    // A newline or the end closes the line at once; clearing wrap stops the
                    // word-boundary rewind below from cutting a short final line.
                    if (c == '\uffff' || c == '\n') {
                        // Force returning the line and nothing else
                        wrap = false;
                        break;
                    }
                    if (c == ' ') {
                        // Store offset for word wrap
                        lastSpaceOffset = 0;
                    } else if (lastSpaceOffset >= 0) {
                        lastSpaceOffset++;
                    }
                }
            } while (currentWidth < safeWidth);

            // Example with a usable width of 100: if "the quick br" passes 100 on the 'r',
            // lastSpaceOffset is 2, so "br" is dropped and two characters go back to the stream.
            // Without a space, or with wrap off, only the overflowing last character is dropped,
            // so a long word is split instead of drawn past the edge.
            if (wrap && lastSpaceOffset >= 0) {
                // Return previous word boundary
                consumedBytes += lastSpaceOffset;
            } else if (currentWidth > safeWidth && c != ' ') {
                // Don't cut words
                consumedBytes += 1;
            }

            if (consumedBytes > 0) {
                // Return selected characters back to the stream
                line = line.substring(0, line.length() - consumedBytes);

                // In windows-1251 each character is one byte, so the position moves back by the
                // count directly; UTF-8 characters vary in length, so the decoder steps back one
                // character at a time.
                if (encoding.compareTo("UTF-8") != 0) {
                    ByteDataInput.position = source.getPosition() - consumedBytes;
                } else {
                    for (int i = 0; i < consumedBytes; i++) decoder.previousChar();
                }
            }
            return line;
        } catch (IOException e) {
            return null;
        }
    }

    /*
     * Returns a text line backwards and stops at line breaks.
     */
    private String readPreviousLine(boolean wrap) {
        // Decodes backwards from the current position, prepending characters until the width
        // limit, the end value or the newline of the line before, and leaves the stream at the
        // start of the returned text. The newline just before the start position ends the line
        // being read and is kept; the next one met stops the read. Returns null at offset 0 or
        // without a source.
        String line = "";

        if (Theme.borderWidth < 0) {
            centered = true;
        } else {
            centered = false;
        }
        int borderWidth = Math.abs(Theme.borderWidth);
        int safeWidth = width - (borderWidth + 5);

        // Here lastSpaceOffset counts characters from the front of the line up to and including
        // the leftmost space read; a newline sets it to 0.
        int lastSpaceOffset = -1;
        int consumedBytes = 0;

        int currentWidth = 0;
        char c = ' ';
        try {
            if (source == null || source.getPosition() <= 0) {
                return null;
            }

            do {
                c = decoder.previousChar();
                // Ignore non displayable characters
                if (c != '\uffff' && c != '\r') {
                    line = c + line;
                    currentWidth += charWidths.charWidth(c);
                }

                if (c == '\uffff' || (c == '\n' && line.length() > 1)) {
                    // Force returning the line and nothing else
                    wrap = false;
                    break;
                } else if (c == ' ') {
                    // Store offset for word wrap
                    lastSpaceOffset = 1;
                } else if (c == '\n') {
                    // Store offset for word wrap
                    lastSpaceOffset = 0;
                } else if (lastSpaceOffset >= 0) {
                    lastSpaceOffset++;
                }
            } while (currentWidth < safeWidth);

            // Example reading back from the end of "ab\ncd\n": '\n', 'd', 'c' and then the earlier
            // '\n' give "\ncd\n"; one character is dropped, leaving "cd\n" and the stream at the
            // start of "cd". The length check keeps at least one character when wrapping at a
            // space.
            if (wrap && lastSpaceOffset >= 0 && line.length() > lastSpaceOffset) {
                // Return previous word boundary
                consumedBytes += lastSpaceOffset;
            } else if ((currentWidth > safeWidth && c != ' ') || (c == '\n' &&
                    line.length() > 1)) {
                // Don't cut words
                consumedBytes += 1;
            }

            if (consumedBytes > 0) {
                // Return selected characters back to the stream
                line = line.substring(consumedBytes, line.length());

                // Same rule as forward: one byte per character in windows-1251, single decoder
                // steps for UTF-8.
                if (encoding.compareTo("UTF-8") != 0) {
                    ByteDataInput.position = source.getPosition() + consumedBytes;
                } else {
                    for (int i = 0; i < consumedBytes; i++) decoder.nextChar();
                }
            }
            return line;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads linesPerPage lines forward from the current position, recording where each starts,
     * then sets topOffset and bottomOffset from the first and the extra last slot. Past the end
     * readLine returns null, so remaining slots hold null and drawContent skips them. Leaves the
     * stream at bottomOffset, which scrollUp and pageUp read from next.
     */
    private void fillLines(boolean wrap) {
        try {
            for (int i = 0; i < linesPerPage; i++) {
                lineOffsets[i] = source.getPosition();
                lines[i] = readLine(wrap);
            }
            // Store offset for the following line
            lineOffsets[linesPerPage] = source.getPosition();

            // Update offsets for current viewport
            topOffset = lineOffsets[0];
            bottomOffset = lineOffsets[linesPerPage];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Scrolls up one line and updates top/bottom offsets
     */
    private void scrollDown() {
        // Moves the view one step toward the start: each call adds 5 pixels to scrollOffset, and
        // once it reaches the font height the lines shift down one slot and the line before
        // topOffset is read backwards into slot 0. With a 15 pixel font the shift happens on every
        // third call (5, 10, 15). At topOffset 0 the offset stops growing.
        if (topOffset > 0) {
            scrollOffset += 5;
        }
        if (scrollOffset < CharDecoder.fontHeight(font)) {
            return;
        }
        scrollOffset = 0;

        try {
            if (topOffset > 0) {
                ByteDataInput.position = topOffset;

                // The old last line falls off the page, so its start becomes the new end-of-page
                // offset.
                lineOffsets[linesPerPage] = lineOffsets[linesPerPage - 1];
                bottomOffset = lineOffsets[linesPerPage];

                for (int i = linesPerPage - 1; i > 0; i--) {
                    lines[i] = lines[i - 1];
                    lineOffsets[i] = lineOffsets[i - 1];
                }

                // The logic is simple: read the line backwards and don't
                // forget
                // to update internal structures
                lines[0] = readPreviousLine(wrapText);
                lineOffsets[0] = source.getPosition();
                topOffset = lineOffsets[0];

                // Seeking back to the page end keeps the rule that the stream sits at bottomOffset
                // after each move.
                ByteDataInput.position = bottomOffset;
            }
        } catch (Exception e) {
        }
    }

    /*
     *  Scrolls down one line and updates top/bottom offsets
     */
    private void scrollUp() {
        // Moves the view one step toward the end: scrollOffset falls by 5 per call, and when it
        // reaches 0 or below it is reset to the font height and the lines shift up one slot, with
        // a new last line read from the current position. Starting from 0 the first call shifts at
        // once. Nothing moves once bottomOffset reaches ByteDataInput.totalSize.
        if (bottomOffset < ByteDataInput.totalSize) {
            scrollOffset -= 5;
        }
        if (scrollOffset > 0) {
            return;
        }
        scrollOffset = CharDecoder.fontHeight(font);

        try {
            if (bottomOffset < ByteDataInput.totalSize) {
                topOffset = lineOffsets[1];
                for (int i = 0; i < linesPerPage - 1; i++) {
                    lines[i] = lines[i + 1];
                    lineOffsets[i] = lineOffsets[i + 1];
                }
                lineOffsets[linesPerPage - 1] = lineOffsets[linesPerPage];

                lines[linesPerPage - 1] = readLine(wrapText);
                lineOffsets[linesPerPage] = source.getPosition();
                bottomOffset = lineOffsets[linesPerPage];
            }
        } catch (Exception e) {
        }
    }

    /*
     *  Takes you a whole page back in one shot, updates top/bottom offsets
     */
    private void pageDown() {
        // Moves a whole page toward the start: linesPerPage lines are read backwards from
        // topOffset and discarded, then fillLines reads forward from where that stopped. Near the
        // start the backward reads return null at offset 0, so the page begins at offset 0.
        try {
            ByteDataInput
                .position = topOffset;
            // First read backwards a page, fillLines will read everything from
            // there forward and store current page values
            for (int i = 0; i < linesPerPage; i++) readPreviousLine(wrapText);

            fillLines(wrapText);
        } catch (Exception e) {
        }
    }

    /*
     * Takes you a whole page forward in one shot, updates top/bottom offsets
     */
    private void pageUp() {
        // Moves a whole page toward the end by refilling forward from the current position, which
        // is bottomOffset after any move; nothing happens once the page end reaches totalSize.
        try {
            if (bottomOffset < ByteDataInput.totalSize) {
                fillLines(wrapText);
            }
        } catch (Exception e) {
        }
    }

    /**
     * In full-screen mode drawing goes to the off-screen buffer, which is then drawn onto g. At
     * level 0 or 10 the background is white minus the adjusted colour: level 0 gives 0xFFFFFF -
     * 0xFFFFFF, black, and level 10 gives white; other levels use OffscreenBuffer.flushBuffer or
     * the theme gradient.
     */
    public final void paint(Graphics g) {
        if (Settings.fullScreen) {
            if (isDefaultTheme()) {
                g.setColor(16777215 - adjustColor(103));
                g.fillRect(0, 0, width, height);
            } else {
                OffscreenBuffer.flushBuffer();
            }

            drawContent(OffscreenBuffer.graphics);
            OffscreenBuffer.drawBuffer(g);
        } else {
            if (isDefaultTheme()) {
                g.setColor(16777215 - adjustColor(103));
                g.fillRect(0, 0, width, height);
            } else {
                Theme.drawGradient(g,
                        Theme.colorPrimary,
                        Theme.colorSecondary,
                        0,
                        0,
                        width,
                        height);
            }

            drawContent(g);
        }

        // Held keys and auto-scroll advance the view after drawing, so each change shows on the
        // next frame.
        if (scrollDownHeld) {
            scrollDown();
        } else {
            if (scrollUpHeld) {
                scrollUp();
            }
        }

        // The sleep runs inside paint: with scrollSpeed 2 each frame waits 40 ms before the step,
        // and at 0 there is no wait.
        if (autoScroll) {
            try {
                Thread.sleep(20 * scrollSpeed);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scrollUp();
        }
        // Requesting a repaint at the end of every paint keeps frames coming, which drives
        // held-key and auto-scroll movement.
        repaint();
    }

    /**
     * Draws a splash, the image overlay, or the page: each line is split on spaces into tokens,
     * '#' tokens set the colour, and the rest are drawn word by word or gathered for one centred
     * or bitmap-font draw. The position bar, the optional progress bar and, unless bars are
     * hidden, the title bar follow.
     */
    private void drawContent(Graphics g) {
        if (!accelSensor.hasMatchingSample() && !title.equals("О программе")) {
            Theme.drawSplashText(g);
            return;
        }
        // While the overlay is open, imageX grows 5 pixels per frame until it reaches half the
        // width, so the image slides in from the left after openLink sets it to minus half its
        // width.
        if (imageVisible) {
            if (imageX < width / 2) {
                imageX += 5;
            }
            Theme.fillBackground(g, width, height, 0x77000000);

            g.drawImage(pageImage, (imageX), height / 2, Graphics.HCENTER | Graphics.VCENTER);
            Theme.drawTitleBar(g, this.caption, "Закрыть", this.buttonLabel);
            repaint();
            return;
        }

        // Bitmap text gets its colour here only at level 0 or 10; at other levels it keeps the
        // colour set in applyFont, and colour tags do not change it.
        g.setColor(adjustColor(Theme.colorHighlight));
        boolean isBitmap = (font instanceof BitmapFont);
        if (!isBitmap)
            g.setFont((Font) font);
        else if (Settings.level == 0 || Settings.level == 10) ((BitmapFont) font).setColor(adjustColor(Theme.colorHighlight));
        centered = Theme.borderWidth < 0;
        int heightOffset;
        int safeBorderWidth = Math.abs(Theme.borderWidth);
        for (int i = 0; i < linesPerPage; i++) {
            try {
                if (lines[i] == null) {
                    continue;
                }
                int yPos = marginTop + 2 + scrollOffset + i * (lineHeight + 1);
                int xPos = safeBorderWidth;

                String unparsedText = lines[i];
                int wordWidth = 0;

                // Process formatting tags
                String text2center = "";

                BitmapFont bFont = null;
                if (isBitmap) bFont = (BitmapFont) font;
                int MIN_TAG_LENGTH = 1;
                Vector tokens = new Vector();
                String currentToken="";
                int srcLength = unparsedText.length();

                // Splitting on spaces drops repeated spaces, so a run of spaces is drawn as one.
                for (int i1 = 0; i1 < srcLength; i1++) {
                    char ch = unparsedText.charAt(i1);
                    if (ch == ' ') {
                        // New token
                        if (currentToken.length() > 0) {
                            // Add previous token
                            tokens.addElement(currentToken);
                            currentToken = "";
                        }
                    } else {
                        currentToken = currentToken + String.valueOf(ch);
                    }
                }
                if (currentToken.length() > 0) {
                    tokens.addElement(currentToken);
                }
                String[] tagList;
                tokens.copyInto((tagList = new String[tokens.size()]));

                for (int i1 = 0; i1 < tagList.length; i1++) {
                    String tag = tagList[i1];
                    tag = tag.toLowerCase();

                    // Handle color tags
                    if (tag.length() > MIN_TAG_LENGTH && tag.startsWith("#")) {
                        tag = tag.substring(1).toLowerCase();
                        textColor = tag.equals("yellow")?rgb(255,
                                255,
                                0):tag.equals("pink")?rgb(255,
                                192,
                                203):
                                tag.equals("orange")?rgb(255,
                                        165,
                                        0):tag.equals("gold")?rgb(
                                        255,
                                        215,
                                        0):tag.equals("lime")?rgb(0,
                                        255,
                                        0):tag.equals("red")?rgb(
                                        255,
                                        0,
                                        0):
                                        tag.equals("green")?rgb(0,
                                                128,
                                                0):tag.equals("blue")
                                                ?rgb(0,
                                                0,
                                                255):
                                                tag.equals("black")?rgb(0,
                                                        0,
                                                        0):tag.equals(
                                                        "white")?rgb(
                                                        255,
                                                        255,
                                                        255):
                                                        tag.equals(
                                                                "purple")?rgb(
                                                                128,
                                                                0,
                                                                128):
                                                                tag.equals(
                                                                        "maroon")?rgb(
                                                                        128,
                                                                        0,
                                                                        0):
                                                                        tag.equals(
                                                                                "0")?0
                                                                                :
                                                                                tag.length() == 6?Integer.parseInt(
                                                                                        tag,
                                                                                        16):
                                                                                        Theme.colorHighlight;
                    } else {
                        // The width includes a trailing space, so xPos moves past the word and one
                        // space.
                        wordWidth = CharDecoder.stringWidth(font, tagList[i1] + " ");
                        // Actual token draw
                        if (!isBitmap) {
                            g.setColor(adjustColor(textColor));
                        }
                        // Left-aligned system-font text is drawn token by token in each token's
                        // colour; centred or bitmap text is collected and drawn once after the
                        // loop.
                        if (!centered && !isBitmap) {
                            g.drawString(tagList[i1].replace('\n', ' '), xPos, yPos, Graphics.TOP | Graphics.LEFT);
                            xPos += wordWidth;
                        } else {
                            text2center += tagList[i1].replace('\n', ' ') + " ";
                        }
                    }
                }
                if (centered) {
                    if (isBitmap)
                        bFont.drawText(g, (width / 2) - CharDecoder.stringWidth(font, text2center) / 2, yPos, text2center);
                    else
                        g.drawString(text2center, width / 2, yPos, Graphics.TOP | Graphics.HCENTER);
                } else if (isBitmap)
                    bFont.drawText(g, xPos, yPos, text2center);

            } catch (Exception e) {
                // Reached when a token throws, for example a six-character tag that is not hex
                // such as "#zzzzzz"; the whole raw line is then drawn, tags included, with
                // newlines as spaces.
                if (isBitmap) {
                    ((BitmapFont) font)
                        .drawText(g, safeBorderWidth, marginTop + scrollOffset + 2 + i * (lineHeight + 1), lines[i]
                            .replace('\n', ' '));
                } else {
                    if (centered) {
                        g.drawString(lines[i].replace('\n', ' '), width / 2, marginTop + scrollOffset + 2 + i *
                                             (lineHeight
                                                  + 1), Graphics.TOP | Graphics.HCENTER);
                    } else
                        g.drawString(lines[i].replace('\n', ' '), safeBorderWidth, marginTop +
                                                                                       scrollOffset + 2 + i *
                                                                                                              (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setColor(scrollBarColor);
        try {
            // The bar covers the same share of the text area as the page covers of the data: with
            // a 280 pixel area, marginTop 20, totalSize 1000, topOffset 250 and bottomOffset 500
            // it runs from y 90 to 160. A totalSize of 0 makes the division throw, and the bar is
            // skipped.
            heightOffset = height - marginTop - marginBottom;
            int start = marginTop + (heightOffset * topOffset) /
                                        ByteDataInput.totalSize;
            int end = marginTop + (heightOffset * bottomOffset) /
                                      ByteDataInput.totalSize;
            if (end > height - marginBottom) {
                end = height - marginBottom;
            }
            g.drawLine(width - 1, start, width - 1, end);

        } catch (Exception e) {
        }
        if (progressVisible) {
            Theme.drawGradient(g,
                    Theme.colorBackground,
                    Theme.colorAccent,
                    0,
                    height - (Theme.getBarHeight() << 1),
                    width,
                    Theme.getBarHeight());
            if (!isBitmap)
                g.setColor(Theme.colorText);
            // Uses the middle of the page: offsets 250 and 500 out of 1000 give 375 and 37500 /
            // 1000 = 37 percent.
            int centerPos = (topOffset + bottomOffset) / 2;
            int progress = ByteDataInput.totalSize == 0 ? 0 : (centerPos * 100) / ByteDataInput.totalSize;
            String progressStr = progress + "% " + centerPos + " из " +
                                     ByteDataInput.totalSize;
            if (isBitmap)
                ((BitmapFont) font).drawText(g,
                        width / 2 - CharDecoder.stringWidth(font, progressStr) / 2,
                        height - Theme.getBarHeight() - lineHeight,
                        progressStr);
            else
                g.drawString(progressStr, width / 2, height - Theme.getBarHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        // With bars hidden no title bar is drawn, matching the zero margins set in reflow.
        if (Settings.confirmExit) {
            return;
        }
        if (autoScroll) {
            Theme.drawTitleBar(g, title + " " + Integer.toString(scrollSpeed), subtitle,
                    "Назад");
        } else {
            Theme.drawTitleBar(g, title, subtitle, "Назад");
        }
    }

    /**
     * Game actions are checked first, after OffscreenBuffer.rotateKey maps them, so a number key
     * that the device maps to a game action is handled only as that action. Left and right page
     * through the text, or change scrollSpeed within 0 to 25 during auto-scroll; fire toggles
     * auto-scroll. Every key except a left soft key handled by openLink is passed to accelSensor
     * and followed by a repaint.
     */
    protected final void keyPressed(int key) {
        int firedAction;
        if ((firedAction = OffscreenBuffer.rotateKey(getGameAction(key))) == Canvas.UP) {
            scrollDownHeld = true;
        } else if (firedAction == Canvas.DOWN) {
            scrollUpHeld = true;
        } else if (firedAction == Canvas.RIGHT) {
            if (autoScroll) {
                if (scrollSpeed < 25)
                    scrollSpeed++;
            } else
                pageUp();
        } else if (firedAction == Canvas.LEFT) {
            if (autoScroll) {
                if (scrollSpeed > 0)
                    scrollSpeed--;
            } else
                pageDown();
        } else if (firedAction == Canvas.FIRE)
            autoScroll = !autoScroll;
        else if (key == Canvas.KEY_NUM1) {
            ByteDataInput
                .position = 0;
            topOffset = 0;
            fillLines(wrapText);
        } else if (key == Canvas.KEY_NUM7) {
            // Refills from three bytes before the end, so the page shows only the last few
            // characters followed by empty slots.
            ByteDataInput
                .position = ByteDataInput.totalSize - 3;
            fillLines(wrapText);
        } else if (key == Canvas.KEY_NUM3) {
            // Fonts cycle 1 to 9 and wrap around in both directions; applyFont rebuilds the
            // metrics and the page.
            fontIndex++;
            if (fontIndex > fontCount)
                fontIndex = 1;
            applyFont();
        } else if (key == Canvas.KEY_NUM9) {
            fontIndex--;
            if (fontIndex <= 0)
                fontIndex = fontCount;
            applyFont();
        }
        else if (key == Canvas.KEY_NUM0) {
            // The colour level cycles 0 to 10 and back to 0; levels 0 and 10 force fixed colours
            // through adjustColor.
            Settings.level = (byte) (1 + Settings.level);
            if (Settings.level > 10)
                Settings.level = 0;
            repaint();
        } else if (key == Canvas.KEY_STAR) {
            progressVisible = !progressVisible;
        } else if (key == KeyCodes.KEY_LEFT_SOFT) {
            // openLink returning true ends the handler early, skipping the sensor call and repaint
            // below.
            if (openLink()) return;
        } else if (key == KeyCodes.KEY_RIGHT_SOFT) {
            openLinkOrClose();
        } else if (key == KeyCodes.KEY_CLEAR) {
            close();
        } else if (key == Canvas.KEY_POUND) {
            // Passes the inverse of the current flag, so each press switches between showing and
            // hiding the bars.
            this.reflow(!Settings.confirmExit);
        }
        accelSensor.handleEvent(key);
        repaint();
    }

    private boolean openLink() {
        if (pageImage != null) {
            imageVisible = !imageVisible;
            imageX = -pageImage.getWidth() / 2;
            return true;
        }
        if (linkTarget.equals("")) return true;
        try {
            Main.instance.platformRequest("http://" +
                                              linkTarget.toLowerCase());
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openLinkOrClose() {
        // While the image overlay is shown and a link exists, this opens the link; in every other
        // case it closes the reader.
        if (imageVisible && !linkTarget.equals("")) {
            try {
                Main.instance.platformRequest("http://" +
                                                  linkTarget.toLowerCase());
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            close();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Every press records y as the start of a possible drag; touches in the bottom bar act as
        // soft keys, the left zone spanning twice the bar height from the left edge and the right
        // zone the same from the right edge.
        pointerY = y;
        int refSize = Theme.getBarHeight();
        if (x < refSize * 2 && y > (height - refSize)) {
            // Open file (image/link)
            if (openLink()) return;
        } else if (x > (width - refSize * 2) && y > (height - refSize)) {
            // Open link or close
            openLinkOrClose();
        }
    }

    protected final void pointerDragged(int x, int y) {
        // Each 2 pixels of drag make one scroll step: dragging up by 10 pixels calls scrollUp 5
        // times, moving scrollOffset 25 pixels, and dragging down calls scrollDown. pointerY ends
        // at y or one pixel past it.
        if (pointerY > y)
            while (pointerY > y) {
                pointerY -= 2;
                scrollUp();
            }
        else
            while (pointerY < y) {
                pointerY += 2;
                scrollDown();
            }
        repaint();
    }

    protected final void keyReleased(int key) {
        int firedAction;
        // Releasing up or down stops the matching held scroll.
        if ((firedAction = OffscreenBuffer.rotateKey(getGameAction(key))) == Canvas.UP) { // keyReleased
            // ends scrolling
            scrollDownHeld = false;
        } else if (firedAction == Canvas.DOWN) {
            scrollUpHeld = false;
        }
        repaint();
    }

    protected final void keyRepeated(int key) {
        int firedAction;
        // Repeated left or right events page backward or forward, whether or not auto-scroll is
        // on.
        if ((firedAction = OffscreenBuffer.rotateKey(getGameAction(key))) == Canvas.RIGHT) {
            pageUp();
        } else if (firedAction == Canvas.LEFT) {
            pageDown();
        }
    }

    private Image loadImage(String imagePath) {
        // Starts from a 1x1 mutable image so a failed load still returns an image; tries the name
        // with Image.createImage, then as a stream from the class's resources.
        Image theImage = Image.createImage(1, 1);
        try {
            theImage = Image.createImage(imagePath);
        } catch (IOException ex) {
            try {
                theImage = Image.createImage(this.getClass().getResourceAsStream(imagePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }

        return theImage;
    }

    private static int rgb(int r, int g, int b) {
        // Packs components as 0xRRGGBB; rgb(255, 165, 0) is 0xFFA500.
        return (r << 16) | (g << 8) | b;
    }

    private static int adjustColor(int textColor) {
        // Level 0 forces white and level 10 forces black; any other level keeps the given colour.
        int colorValue = textColor;
        if (Settings.level == 0) {
            colorValue = 16777215;
        } else if (Settings.level == 10) {
            colorValue = 0;
        }
        return colorValue;
    }

    private static boolean isDefaultTheme() {
        // True only for levels 0 and 10, the two levels whose colours adjustColor fixes.
        if (Settings.level == 0 || Settings.level == 10) {
            return true;
        }
        return false;
    }

    private void applyFont() {
        // Maps fontIndex to a font: 1 to 6 step through small, medium and large system fonts,
        // plain then bold; 7 to 9 load bitmap fonts from "/res/1" to "/res/3". If a bitmap font
        // fails to load, the index falls back to 1 and the method runs again. Metrics, the width
        // cache and the page arrays are then rebuilt, and reflow refills the page in the current
        // bar mode.
        switch (fontIndex) {
            case 1:
                font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN,
                        Font.SIZE_SMALL);
                break;
            case 2:
                font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD,
                        Font.SIZE_SMALL);
                break;
            case 3:
                font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM);
                break;
            case 4:
                font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD,
                        Font.SIZE_MEDIUM);
                break;
            case 5:
                font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN,
                        Font.SIZE_LARGE);
                break;
            case 6:
                font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD,
                        Font.SIZE_LARGE);
                break;
        }

        if (fontIndex > 6 && fontIndex <= fontCount) {
            try {
                font = new BitmapFont("/res/" +
                                          String.valueOf(fontIndex - 6));
                ((BitmapFont) font)
                    .setColor(adjustColor(Theme.colorHighlight));
            } catch (Exception e) {
                fontIndex = 1;
                applyFont();
            }
        }

        lineHeight = CharDecoder.fontHeight(font);
        charWidths = CharWidthCache.forTarget(font);
        linesPerPage = (height - 2 * Theme.getBarHeight()) / (lineHeight + 1) -
                           1;
        lines = new String[linesPerPage];
        lineOffsets = new int[linesPerPage + 1];
        this.reflow(Settings.confirmExit);
    }

    /**
     * Prepares the canvas for a new stream: clears the page, wraps the stream as the new source,
     * picks the encoding, builds the decoder, seeks to topOffset (clamped to at least 0) and fills
     * the first page, then makes the canvas current. Any failure is printed and the canvas is not
     * made current.
     */
    static void load(final ReaderCanvas readerCanvas,
                     final InputStream fileOfText) {
        for (int i = 0; i < readerCanvas.linesPerPage; i++) {
            readerCanvas.lineOffsets[i] = 0;
            readerCanvas.lines[i] = null;
        }
        readerCanvas.lineOffsets[readerCanvas.linesPerPage] = 0;

        if (readerCanvas.source != null) {
            readerCanvas.source = null;
        }
        try {
            readerCanvas.source = new ByteDataInput(fileOfText);

            try {
                readerCanvas.encoding = "windows-1251";
                // The constants are the sign-extended byte values of the UTF-8 byte order mark, so
                // a file starting with it is read as UTF-8; otherwise the Cyrillic scan decides,
                // and windows-1251 is the default, also when the check throws.
                if (ByteDataInput.data[0] == 0xffffffef && ByteDataInput.data[1] == 0xffffffbb && ByteDataInput.data[2] == 0xffffffbf) {
                    readerCanvas.encoding = "UTF-8";
                } else if (readerCanvas.hasCyrillic()) {
                    readerCanvas.encoding = "UTF-8";
                }
            } catch (Exception e) {
                readerCanvas.encoding = "windows-1251";
            }
            readerCanvas.decoder = new CharDecoder(readerCanvas.source, readerCanvas.encoding);

            if (readerCanvas.topOffset < 0) {
                readerCanvas.topOffset = 0;
            }
            ByteDataInput
                .position = readerCanvas.topOffset;
            // Lines are read only when a stream was given; the canvas is made current in both
            // cases.
            if (fileOfText != null) {
                readerCanvas.fillLines(readerCanvas.wrapText);
                readerCanvas.repaint();
            }

            Main.instance.display.setCurrent(readerCanvas);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
