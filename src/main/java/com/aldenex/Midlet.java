package com.aldenex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppTheme;
import unnamed.ChatController;
import unnamed.Command2;
import unnamed.Connection2;
import unnamed.Dispatcher;
import unnamed.Ui;

/**
 * Keeps the running instance in a static field; startApp sets it once and destroyApp clears it.
 */
public class Midlet extends MIDlet {

    public static Midlet instance = null;

    public void startApp() {
        // startApp runs again after a pause, so only the first call builds the UI and later calls
        // just resume it.
        if (instance == null) {
            instance = this;
            Dispatcher display = Dispatcher.getInstance();

            Display.getDisplay(this).setCurrent(display);
            display.splashPath = "/splash.png";
            Dispatcher.refresh();

            Dispatcher.start(this, new ChatController(), new AppTheme("/config.properties"));
            Ui.init();
            Dispatcher.navigate(new Command2((byte) -1));
        } else {
            Dispatcher.resume();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    /**
     * Clearing instance here lets a later startApp build everything afresh.
     */
    public void destroyApp(boolean unconditional) {
        Ui.shutdown();
        Connection2.close();
        Dispatcher.shutdown();
        instance = null;
        notifyDestroyed();
    }
}
