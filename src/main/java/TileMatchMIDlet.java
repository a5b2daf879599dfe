import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: the host calls this MIDlet, which shows MainScreen and sets its loop going. */
public final class TileMatchMIDlet extends MIDlet {
    private MainScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new MainScreen(this);
            KeyMask.initKeyCodes(screen);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
        screen.saveState();
    }

    protected void destroyApp(boolean unconditional) {
        screen.saveState();
    }
}
