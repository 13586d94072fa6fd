/*
 * Holds app-wide colors, sizes and fonts as static fields and draws shared decorations: the top
 * bar gradient with its labels, the bottom strip with a clock, navigation arrows, a translucent
 * overlay and vertical gradients. FileUtil.loadConfig overwrites the color, borderWidth and
 * hitTolerance defaults, so drawing done after loading uses the skin values.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Theme {
	private static final Font smallFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private static final Font largeFont = Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD,
			Font.SIZE_LARGE);

	static {
		// Preload the medium system fonts
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
			
	/* 0xAARRGGBB */
	public static int colorPrimary 		= 0xd0419f62;
	/**
	 * Graphics.setColor(int) ignores the top byte, so only the RGB part of these values reaches
	 * the screen.
	 */
	public static int colorSecondary 	= 0xd077da9a;
	public static int colorBackground	= 0x00dcf8d6;
	public static int colorAccent		= 0x0075b68c;
	public static int colorText			= 0x00ffffff;
	public static int colorTextLight 	= 0x00ffffff;
	public static int colorShadow 		= 0x00296321;
	public static int colorDark 		= 0x00282828;
	public static int colorHighlight 	= 0x00ffffff;

	public static int borderWidth = 2;
	/**
	 * Per-axis distance, in the same units as the sensor's integer values, below which AccelSensor
	 * treats a reading as matching a recorded sample.
	 */
	public static int hitTolerance = 100;

	/**
	 * Height of the small font alone, whereas getBarHeight adds 2 pixels of padding.
	 */
	private static int barHeight = smallFont.getHeight();
	private static boolean initialized = false;

	public static void drawTitleBar(final Graphics g, final String left,
								final String right, final String middle) {
		drawGradient(g, colorPrimary, colorSecondary, 0, 0, g.getClipWidth(), getBarHeight() + 1);
		if (left != null) {
			g.setColor(colorText);
			g.setFont(smallFont);
			// In full-screen mode the left label sits at the corner; otherwise it is centered.
			if (Settings.fullScreen) {
				g.drawString(left, 2, 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(left, g.getClipWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
			}
		}

		drawClock(g, smallFont, g.getClipWidth() / 2, g.getClipHeight());
		g.setColor(colorText);
		g.setFont(smallFont);
		int bottomBarTop = g.getClipHeight() - getBarHeight() + 1;
		// Centers the text in the bottom strip: if the small font is 12 pixels tall on a 320-pixel
		// clip, bottomBarTop is 307 and bottomTextY is (320 + 307 + 1 - 12) / 2 = 308.
		int bottomTextY = (g.getClipHeight() + bottomBarTop + 1 - barHeight) / 2;
		if (right != null) {
			if (Settings.fullScreen) {
				g.drawString(right,
					g.getClipWidth() - 2, bottomTextY,
					Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString(right,
					2, bottomTextY,
					Graphics.TOP | Graphics.LEFT);
			}
		}

		if (middle != null) {
			// Full screen moves the middle label to the top right; otherwise it shares the bottom
			// strip with the right label, aligned to the right edge.
			if (Settings.fullScreen) {
				g.drawString(middle,
					  g.getClipWidth() - 2,
					  2,
					Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString(middle,
					g.getClipWidth() - 2,
					bottomTextY,
					Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	public static void drawSplashText(final Graphics g) {
		final int w = g.getClipWidth();
		final int h = g.getClipHeight();
		g.setColor(0x0);

		// The clock text is centered on the clip's midpoint, while drawClock still fills its strip
		// along the bottom.
		drawClock(g, largeFont, w / 2, h / 2);
	}
	
	public static void drawNavArrows(final Graphics g) {
		final int w = g.getClipWidth();
		final int h = g.getClipHeight();
		final int height = getBarHeight();

		g.setColor(Theme.colorPrimary);
		// The lower triangle points down with its tip one bar height above the bottom, the upper
		// one points up with its tip one bar height below the top; both span two bar heights at
		// the right edge.
		g.fillTriangle(w - height, h - height,
			w - height - height, h - (height + height),
			w, h - (height + height));
		g.fillTriangle(w - height, height,
			w - height - height, height + height,
			w, height + height);
	}

	private static void drawClock(final Graphics g, final Font ff, final int x, final int y) {
		final Calendar m = Calendar.getInstance();

		final int w = g.getClipWidth();
		final int h = g.getClipHeight();

		String hours = "" + m.get(Calendar.HOUR_OF_DAY);
		String minutes = "" + m.get(Calendar.MINUTE);
		// Single digits are zero-padded, so 7:05 shows as "07:05".
		if (hours.length() == 1) {
			hours = "0" + hours;
		}
		if (minutes.length() == 1) {
			minutes = "0" + minutes;
		}

		// Current time filler.
		int r = ColorUtil.channel(colorSecondary, 'r');
		int gn = ColorUtil.channel(colorSecondary, 'g');
		int b = ColorUtil.channel(colorSecondary, 'b');

		int height = getBarHeight() - 2;

		g.setColor(r, gn, b);
		// The strip spans the whole clip width and is as tall as the small font, in the RGB
		// channels of colorSecondary.
		g.fillRect(0, h - height + 1, w, height);
		// Text
		int s = ff.stringWidth(hours + ":" + minutes) / 2;
		g.setFont(ff);
		g.setColor(colorTextLight);
		// Subtracting half the string width centers the text on x, with its bottom edge at y.
		g.drawString(hours + ":" + minutes, x - s, y, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	public static void drawGradient(final Graphics g, final int startColor,
	  final int endColor, final int x, final int y, final int w, final int h) {
		final int startRed = (startColor >> 16) & 0xff;
		final int startGreen = (startColor >> 8) & 0xff;
		final int startBlue = startColor & 0xff;

		final int endRed = (endColor >> 16) & 0xff;
		final int endGreen = (endColor >> 8) & 0xff;
		final int endBlue = endColor & 0xff;

		// One band per three pixels of height and never fewer than 8: h = 30 gives 10 bands, h =
		// 12 gives 8.
		int stepCount = h / 3;
		if (stepCount < 0) {
			stepCount = -stepCount;
		}
		if (stepCount < 8) {
			stepCount = 8;
		}

		for (int j = stepCount - 1; j >= 0; j--) {
			int sy = (j * h) / stepCount + y;
			int h2 = ((j + 1) * h) / stepCount + y;
			// Integer division gives some bands zero height when h is smaller than the band count;
			// those bands are skipped.
			if (sy == h2) {
				continue;
			}
			// Band j gets j/(steps-1) of the difference added to the start, so band 0 has the
			// start color and the last band the end color; with 10 bands and red going from 0 to
			// 90, band 3 gets 30.
			int red = (j * (endRed - startRed)) / (stepCount - 1) + startRed;
			int green = (j * (endGreen - startGreen)) / (stepCount - 1) + startGreen;
			int blue = (j * (endBlue - startBlue)) / (stepCount - 1) + startBlue;
			g.setColor(red, green, blue);
			g.fillRect(0, sy, w, h2 - sy);
		}
	}

	public static void fillBackground(final Graphics g,
		final int w, final int h,
		final int color) {
		final int p = w * h;

		final int[] rgb = new int[p];

		// Every pixel is 0x77000000, a partly transparent black, and drawRGB with processAlpha
		// blends it over the area from the origin; the array needs w*h ints.
		for (int i=0;i<rgb.length; i++) {
			rgb[i] = 0x77000000;
		}
		g.drawRGB(rgb, 0, w, 0, 0, w, h, true);
	}
	
	public static int getBarHeight() {
		return smallFont.getHeight() + 2;
	}
}
