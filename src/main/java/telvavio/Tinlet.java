package telvavio;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Tinlet extends MIDlet {
    public static Tinlet instance;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after every resume from pause, so initialisation happens only on the
        // first call while instance is unset.
        if (instance == null) {
            instance = this;
            TextMetrics.init(this);
            initResources();
            TextMetrics.start();
        }
    }

    protected static final void initResources() {
        ResourceIndex.init();
        ResourceIndex.load();
    }

    protected void pauseApp() {
        TextMetrics.pause();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        ResourceIndex.unload();
        // Clearing instance lets a later startApp on a new MIDlet object initialise again.
        instance = null;
        notifyDestroyed();
        Thread.yield();
    }
}
