/*
 * Starts the game once: builds a full-screen Engine canvas, shows it, and starts a thread that
 * calls the canvas's run repeatedly until destroyApp clears the shared running flag, then ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CGames extends MIDlet implements Runnable
{
    public static boolean running = false;
    public static Engine canvas = null;
    public static String version = null;

    private Thread thread = null;
    boolean started = false;


    protected final void startApp()
    {
        // startApp can run again after a pause, and this flag stops a second canvas and thread
        // from being created.
        if (started == false)
        {
            canvas = new Engine();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            thread = new Thread(this);
            // Set before the thread starts so the run loop does not see false and end at once.
            running = true;
            thread.start();
            version = getAppProperty("MIDlet-Version");
            // The platform checks have no effect on the game.
            String phone = System.getProperty("microedition.platform");
            if ((phone != null) && (phone.indexOf("3650") <= 0))
                phone.indexOf("3600");
            if ((phone != null) && (phone.indexOf("3620") <= 0))
                phone.indexOf("3660");
            started = true;
        }
    }


    public final void run()
    {
        while (running)
        {
            canvas.run();
        }

        notifyDestroyed();
    }


    public final void pauseApp()
    {
    }


    public final void destroyApp(boolean unconditional)
    {
        running = false;
    }
}
