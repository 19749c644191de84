/*
 * Application entry point. The constructor builds the VillageGame screen and keeps static handles
 * to it, the display and this instance, and startApp shows the screen. exit drops those handles
 * and signals destruction to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static VillageGame screen;
    public static Display display;
    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        screen = new VillageGame();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        display.setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Must be called after construction, because it dereferences instance.
     */
    public static void exit() {
        screen = null;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
