/*
 * Application entry point that hands start-up, pause and shutdown to TextMetrics and
 * ResourceIndex, keeping the running instance in a static field.
 */
package telvavio;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Tinlet extends MIDlet {
    public static Tinlet instance;

    protected void startApp() throws MIDletStateChangeException {
        // startApp also runs on every resume after pauseApp. The null check limits canvas start,
        // resource reading and the game thread to the first call.
        if (instance == null) {
            instance = this;
            TextMetrics.startGame(this);
            initResources();
            ResourceIndex.startGameThread();
        }
    }

    protected static final void initResources() {
        ResourceIndex.readAppProperties();
        ResourceIndex.ensurePlayer();
    }

    protected void pauseApp() {
        TextMetrics.pauseCanvas();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        ResourceIndex.quit();
        instance = null;
        notifyDestroyed();
        Thread.yield();
    }
}
