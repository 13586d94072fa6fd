/*
 * Memoizes per-character pixel widths for a Font or a BitmapFont, keeping one shared instance per
 * target in a static registry. forTarget finds an instance by equals or creates and registers one;
 * charWidth then measures each character once and answers later calls from a two-level table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Cache width information for characters in different fonts.
 */
public final class CharWidthCache {
	private static Vector vecCaches = new Vector();
	private static Vector vecTargets = new Vector();

	public static CharWidthCache forTarget(Object target) {
		for (int i = 0, c = vecCaches.size(); i < c; i++) {
			if (vecTargets.elementAt(i).equals(target)) {
				return (CharWidthCache) vecCaches.elementAt(i);
			}
		}
		// Otherwise, create a new one.
		vecTargets.addElement(target);
		CharWidthCache newC = new CharWidthCache(target);
		vecCaches.addElement(newC);			
		return newC;
	}
	
	// row, col
	private byte[][] widthCache;
	private Object target;

	private CharWidthCache(Object targetObj) {
		target = targetObj;
		widthCache = new byte[256][];
		for (int i = 0; i < 256; i++) {
			widthCache[i] = null;
		}
	}

    public final int charWidth(char ch) {
		// The char is split into high and low bytes, so 'Ж' (U+0416) lands in row 0x04, column
		// 0x16; a row is allocated only when first touched.
		int chLower = ch & 0xff;
		int chUpper = (ch >> 8) & 0xff;

		byte[] cols = widthCache[chUpper];
		if (cols == null) {
			cols = new byte[256];
			widthCache[chUpper] = cols;
			for (int i = 0; i < 256; i++) {
				// -1 marks a column as not yet measured; widths are stored as bytes.
				cols[i] = -1;
			}
		}
		if (cols[chLower] == -1) {
			// The target must be a Font or a BitmapFont; anything else fails with a
			// ClassCastException on first use.
			widthCache[chUpper][chLower] = (byte) (target instanceof Font ? ((Font) target).charWidth(ch) : ((BitmapFont) target).getTextWidth(String.valueOf(ch)));
		}
		return widthCache[chUpper][chLower];
    }	
}
