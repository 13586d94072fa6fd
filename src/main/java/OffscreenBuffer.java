import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
Offscreen buffer for drawing.
*/
public final class OffscreenBuffer {
	/**
	The buffer image.
	*/
	private static Image buffer;
	/**
	Graphics object for rendering on the buffer.
	*/
	public static Graphics graphics;
	private static int bufferWidth, bufferHeight;

	/**
	 * createBuffer must have run first. The whole buffer is repainted with the
	 * primary-to-secondary gradient.
	 */
	public static void flushBuffer() {
		Theme.drawGradient(graphics, Theme.colorPrimary, Theme.colorSecondary, 0, 0, 
			bufferWidth, bufferHeight);
	}
	
	public static void createBuffer(int w, int h) {
		bufferWidth = w;
		bufferHeight = h;
		
		buffer = Image.createImage(w, h);
		graphics = buffer.getGraphics();
	}
	
	// Draws the buffer rotated by 90 degrees.
	public static void drawBuffer(final Graphics destGraphics) {
		// After rotation the on-screen size is bufferHeight wide by bufferWidth high.
		destGraphics.drawRegion(buffer, 0, 0,
		  bufferWidth, bufferHeight,
		Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Remaps directional game actions when Settings.fullScreen is set.
	public static int rotateKey(final int key) {
		// Keys are remapped only in fullScreen mode, to follow the 90-degree buffer rotation.
		// Non-directional actions pass through unchanged.
		if (!Settings.fullScreen) {
			return key;
		}
		int nKey = key;
		switch (key) {
			case Canvas.UP:
				nKey = Canvas.LEFT;
				break;
			case Canvas.LEFT:
				nKey = Canvas.DOWN;
				break;
			case Canvas.RIGHT:
				nKey = Canvas.UP;
				break;
			case Canvas.DOWN:
				nKey = Canvas.RIGHT;
				break;
		}
		return nKey;
	}
}
