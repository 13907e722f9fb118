/*
 * MIDlet entry point that stores its instance and Display in static fields at construction, then
 * shows the GameScreen singleton when started; pause and destroy only confirm the state change.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {

    static {
        Runtime.getRuntime().freeMemory();
    }

    public static Midlet instance;
    public static Display display;

    public Midlet() {
        Midlet.instance = this;
        // startApp reads this static display, so construction must happen first.
        Midlet.display = Display.getDisplay(Midlet.instance);
    }

    @Override
    public final void startApp() throws MIDletStateChangeException {
        try {
            display.setCurrent(GameScreen.getInstance());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void pauseApp() {
        notifyPaused();
    }

    @Override
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
