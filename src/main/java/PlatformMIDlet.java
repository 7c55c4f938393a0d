import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class PlatformMIDlet extends MIDlet {
    public static PlatformMIDlet instance;
    public static Display display;
    public static GameCanvas canvas;

    /**
     * startApp runs again on every resume, so setup (canvas, full screen, display, canvas thread)
     * is guarded by the null display and happens only once; a resume tells the canvas it is shown
     * again, as pauseApp tells it that it was hidden.
     */
    public void startApp() throws MIDletStateChangeException {
        instance = this;
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.startThread();
        } else if (canvas != null) {
            canvas.showNotify();
        }
    }

    public void pauseApp() {
        // While the splash is showing, a pause is ignored and the canvas is not told it was
        // hidden.
        if (GameCanvas.splashing) {
            return;
        }
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas.requestExit();
    }
}
