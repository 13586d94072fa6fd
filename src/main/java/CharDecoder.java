import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Reads characters forwards and backwards at ByteDataInput's cursor, in UTF-8 or windows-1251.
 * '\uffff' marks the end of the text forwards and its start backwards. A UTF-8 byte order mark at
 * the start of the text is read as no text.
 */
public final class CharDecoder {
    private ByteDataInput source;
    private boolean utf8;

    public CharDecoder(ByteDataInput source, String encoding) {
        this.source = source;
        utf8 = encoding.equals("UTF-8");
    }

    /**
     * UTF-8 sequences are one to three bytes. A lead byte without its continuation bytes is read
     * as one character of its own value.
     */
    public char nextChar() throws IOException {
        if (utf8 && ByteDataInput.position == 0 && startsWithMark()) {
            ByteDataInput.position = 3;
        }
        int b = source.read();
        if (b == -1) {
            return '\uffff';
        }
        if (!utf8) {
            return Windows1251.decode((byte) b);
        }
        int more = b < 0xc0 ? 0 : b < 0xe0 ? 1 : 2;
        int p = ByteDataInput.position;
        for (int i = 0; i < more; i++) {
            if (p + i >= ByteDataInput.totalSize || (ByteDataInput.data[p + i] & 0xc0) != 0x80) {
                return (char) b;
            }
        }
        int c = more == 0 ? b : b & (0x3f >> more);
        for (int i = 0; i < more; i++) {
            c = (c << 6) | (source.read() & 0x3f);
        }
        return (char) c;
    }

    /**
     * Leaves the cursor at the first byte of the character before it, so that nextChar reads the
     * same character again.
     */
    public char previousChar() throws IOException {
        int end = ByteDataInput.position;
        if (end <= 0 || (utf8 && end <= 3 && startsWithMark())) {
            ByteDataInput.position = 0;
            return '\uffff';
        }
        int start = end - 1;
        // Continuation bytes are 10xxxxxx; the lead byte is at most two bytes further back.
        while (utf8 && start > 0 && end - start < 3 && (ByteDataInput.data[start] & 0xc0) == 0x80) {
            start--;
        }
        ByteDataInput.position = start;
        char c = nextChar();
        if (ByteDataInput.position != end) {
            // Not one whole character: the last byte stands alone.
            start = end - 1;
            c = (char) (ByteDataInput.data[start] & 0xff);
        }
        ByteDataInput.position = start;
        return c;
    }

    private static boolean startsWithMark() {
        return ByteDataInput.totalSize >= 3 && ByteDataInput.data[0] == (byte) 0xef
                && ByteDataInput.data[1] == (byte) 0xbb && ByteDataInput.data[2] == (byte) 0xbf;
    }

    public static int fontHeight(Object font) {
        if (font instanceof Font) {
            return ((Font) font).getHeight();
        }
        return ((BitmapFont) font).getLineHeight();
    }

    public static int stringWidth(Object font, String s) {
        if (font instanceof Font) {
            return ((Font) font).stringWidth(s);
        }
        return ((BitmapFont) font).getTextWidth(s);
    }
}
