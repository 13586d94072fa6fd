/*
 * Shows a timed splash screen and then hands over to BrowserCanvas. A background thread started in
 * the constructor, plus the tap and FIRE handlers, all advance a shared stage counter and request
 * a repaint; paint draws for the current stage and, once the stage reaches 2, stops the thread's
 * loop and replaces the current display. The logo and version text both come from one bundled
 * resource read by loadLogo.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage 0 draws only the background, stage 1 shows the logo and version, and stage 2 or past it
 * switches to BrowserCanvas. The stage advances on a tap, on FIRE, or after autoAdvanceMs without
 * input.
 */
public final class SplashCanvas extends Canvas implements Runnable 
{
    private String versionText;
    private int width;
    private int height;
    private byte stage;
    private boolean running;
    private int autoAdvanceMs; // auto advance duration ms
    private Image logo;
    /**
     * Starts at 0, so the first check in run already exceeds autoAdvanceMs and moves stage 0 to 1
     * almost at once.
     */
    private long lastInputTime;
    private Thread animThread;

	public SplashCanvas() 
	{
		setFullScreenMode(true);
        running = true;
		// Read after switching to full screen so the stored size covers the whole screen.
		width = getWidth();
		height = getHeight();

		stage = 0;
		autoAdvanceMs = 3000;

		try {
			logo = loadLogo("/res/logo1.mdat", 3407);
        } catch (Exception ex) {
            ex.printStackTrace();
		}
		
        animThread = new Thread(this);
        animThread.start();
	}

    public final void paint(Graphics g) 
	{
		final int bg = 0x100201;
		final int accent = 0x990000;
		
		final int w = width;
		final int h = height;
		
		g.setColor(bg);
		g.fillRect(0, 0, w, h);

		switch (stage) {
			case 0:
				// Nothing to render in stage 0
				break;
			case 1:
				final int cx = w / 2;
				final int cy = h / 2;
				g.drawImage(logo, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(accent);
				g.drawString(versionText, w / 2, 5, Graphics.TOP | Graphics.HCENTER);
				// Requesting another repaint keeps stage 1 redrawing until the stage changes.
				repaint();
				break;
			case 2:
			default:
				// Clearing running ends the loop in run, so no further automatic stage changes
				// happen.
				this.running = false;
				System.gc();
				Main.instance.display.setCurrent(new BrowserCanvas());
				break;
		}
	}

	protected final void pointerPressed(int x, int y) {
		lastInputTime = System.currentTimeMillis();
		stage++;
		repaint();
	}

	public final void keyPressed(int keyCode) {
		int a = getGameAction(keyCode);
		if (a == Canvas.FIRE) {
			lastInputTime = System.currentTimeMillis();
			stage++;
			repaint();
		}
	}

	public final void run() {
		while (this.running) 
		{
			// Each advance resets lastInputTime, so the timer counts idle time since the last
			// advance, whether it came from input or from this loop.
			if (System.currentTimeMillis() - lastInputTime > autoAdvanceMs) 
			{
				stage++;
				lastInputTime = System.currentTimeMillis();
				repaint();
			}
		}
	}

	private Image loadLogo(String resourcePath, int expectedSize) {
		try {
			byte[] data = new byte[expectedSize];
			InputStream stream;

			stream = getClass().getResourceAsStream(resourcePath);
			// The resource must hold at least expectedSize bytes, since readFully fails otherwise;
			// the bytes after them are then read as versionText.
			new DataInputStream(stream).readFully(data, 0, expectedSize);
			
			versionText = new ByteDataInput(stream).readUTF();
			
			stream.close();

			// Swap the first 107 bytes with the last 107 bytes
			for (int j = 0; j < 107; j++) {
				// Byte j trades places with byte length-1-j, so the two ends are exchanged and
				// each is mirrored.
				byte k = data[j];
				data[j] = data[data.length - j - 1];
				data[data.length - j - 1] = k;
			}

			// Restore the PNG signature and IHDR chunk start, plus the IEND trailer
			byte[] header = new byte[] {
				(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
				0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52
			};

			byte[] footer = {
				0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82
			};

			// With expectedSize 3407 the assembled image is 16 + 3407 + 8 = 3431 bytes.
			byte[] png = new byte[header.length + data.length + footer.length];
			int offset = 0;
			System.arraycopy(header, 0, png, offset, header.length);
			offset += header.length;
			System.arraycopy(data, 0, png, offset, data.length);
			offset += data.length;
			System.arraycopy(footer, 0, png, offset, footer.length);

			return Image.createImage(png, 0, png.length);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure yields a null logo, and versionText stays unset if reading stopped
			// before it.
			return null;
		}
	}
	
}
