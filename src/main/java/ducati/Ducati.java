package ducati;

import com.pellevel.logo.SplashCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Ducati extends MIDlet implements Runnable {
    public static boolean loaded = false;
    public static boolean firstStart = true;

    public static MIDlet instance;
    public static String version;
    public SplashCanvas logoScreen;
    public static MainScreen mainScreen;

    public Ducati() {
        instance = this;
        version = getAppProperty("MIDlet-Version");
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
    }

    public final void run() {
        // Первый запуск - показываем леготип
        logoScreen = new SplashCanvas();
        Display.getDisplay(this).setCurrent(logoScreen);
        // Runs the splash on this thread, so the main screen is built only after every frame is
        // done.
        logoScreen.run();

        //освобождаем память для логотипа
        logoScreen = null;

        mainScreen = new MainScreen();

        Display.getDisplay(this).setCurrent(mainScreen);
        // Queues mainScreen's run on the event thread.
        Display.getDisplay(this).callSerially(mainScreen);
    }

    public final void startApp() {
        if (firstStart) {
            // Work runs off startApp so it returns at once. Later resumes show mainScreen again,
            // or the splash while it still plays.
            new Thread(this).start();
            firstStart = false;
        } else
            Display.getDisplay(this).setCurrent(mainScreen != null ? mainScreen : logoScreen);
    }
}
