import java.io.InputStream;

import javax.microedition.io.Connector;

final class ResourceLoadTask implements Runnable {
	private final String path;
	private final ReaderCanvas screen;

	ResourceLoadTask(ReaderCanvas screen, String path) {
		this.screen = screen;
		this.path = path;
	}

	/**
	 * "/res/about" is read from the JAR and any other path as a file URL. On an exception it is
	 * only printed and load is never called.
	 */
	public final void run() {
		try {
			InputStream input;
			if (path.equals("/res/about")) {
				input = getClass().getResourceAsStream(path);
			} else {
				input = Connector.openInputStream("file://" + path);
			}
			ReaderCanvas.load(screen, input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
