/**
 * Decodes windows-1251 bytes, the code page that BitmapFont's driver maps Cyrillic into.
 */
public final class Windows1251 {
    /**
     * Bytes 0xC0..0xFF are U+0410..U+044F, 0xA8 is Ё and 0xB8 is ё. Any other byte is its unsigned
     * value.
     */
    public static char decode(byte b) {
        int c = b & 0xff;
        if (c >= 0xc0) {
            return (char) (c + 0x350);
        } else if (c == 0xa8) {
            return 'Ё';
        } else if (c == 0xb8) {
            return 'ё';
        }
        return (char) c;
    }
}
