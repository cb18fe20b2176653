/*
 * Starts the application once: the first startApp stores the instance, shows the Navigator screen
 * with a splash image, starts navigation with a chat controller and a theme read from a properties
 * resource, starts HTTP sending and opens the first screen. Later startApp calls only resume, and
 * destroyApp stops sending, SMS listening and navigation before clearing the instance.
 */
package com.aldenex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppTheme;
import unnamed.Attribute;
import unnamed.ChatController;
import unnamed.HttpSender;
import unnamed.Navigator;
import unnamed.SmsListener;

public class Midlet extends MIDlet {

    public static Midlet instance = null;

    public void startApp() {
        if (instance == null) {
            instance = this;
            Navigator canvas = Navigator.getScreen();

            Display.getDisplay(this).setCurrent(canvas);
            canvas.splashPath = "/splash.png";
            Navigator.requestRepaint();

            Navigator.start(this, new ChatController(), new AppTheme("/config.properties"));
            HttpSender.startSending();
            Navigator.navigate(new Attribute((byte) -1));
        } else {
            Navigator.resume();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        HttpSender.cancelAll();
        SmsListener.close();
        Navigator.shutdown();
        instance = null;
        notifyDestroyed();
    }
}
