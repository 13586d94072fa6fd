/*
 * Starts the app: loads settings, builds the splash canvas, applies the skin config to Theme and
 * shows the splash; on destroy it saves settings before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public Display display;
    
    public static Main instance;
    public static String appName;

    private SplashCanvas splashCanvas;

    public Main() {
        // Published so FileUtil can load class resources and SplashCanvas can reach the display.
        instance = this;
    }

    /**
     * The MIDlet lifecycle calls this again after each resume, which builds a fresh splash and
     * reloads the config.
     */
    public void startApp() {
        Settings.loadSettings();

        splashCanvas = new SplashCanvas();
        splashCanvas.setFullScreenMode(true);
        appName = "AcceLockView";
        FileUtil.loadConfig("/res/skin.ini");
        
        display = Display.getDisplay(this);
        display.setCurrent(splashCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Settings.saveSettings();
        notifyDestroyed();
    }
}
