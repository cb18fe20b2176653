package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import com.aldenex.Midlet;

/**
 * Runs the MIDlet in a headless MicroEmulator inside the test JVM, against the stand-ins on
 * 127.0.0.1, and drives it with key presses on the Navigator canvas as a user would.
 */
class Emulator {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            SELECT = -5;

    /** The client's CIR_SMS_PORT (config.properties): where the server's wake-ups go. */
    static final int CIR_SMS_PORT = 16130;

    static BillingServer billing;
    static ImpsServer imps;

    /**
     * The billing stand-in answers unpaid; this test-only subclass answers paid, so a test starts
     * behind the subscription gate.
     */
    static final class PaidBilling extends BillingServer {
        protected String answer(String method, String query) {
            return "AddUserSOC".equalsIgnoreCase(method) || "CheckLocalUserSoc".equalsIgnoreCase(method) ? "OK" : null;
        }
    }

    /** Starts the stand-ins (once per JVM) and the MIDlet; paid selects the billing answer. */
    static void start(boolean paid) throws Exception {
        startServers(paid);
        launch();
    }

    static void startServers(boolean paid) throws Exception {
        if (billing == null) {
            // The record store lives under user.home: one fresh folder per test JVM.
            File home = File.createTempFile("emulator-home", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            billing = paid ? new PaidBilling().listen(0) : BillingServer.start(0);
            imps = ImpsServer.start(0, "stubs/imps-users.txt", CIR_SMS_PORT);
        }
    }

    /** Starts the MIDlet, as the phone does on every start. */
    static void launch() throws Exception {
        // A phone starts the MIDlet in a fresh VM; here the statics of the last run stay, so the
        // request caches it would not have are dropped.
        ProtocolRequests.resetState();
        File jad = File.createTempFile("im-client", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: IM,,com.aldenex.Midlet\nMIDlet-Name: IM\nMIDlet-Vendor: Aldenex\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "SERVER_ADDRESS: http://127.0.0.1:" + imps.getPort() + "/\n"
                + "MAWS_SERVER_URL: http://127.0.0.1:" + billing.getPort() + "/MAWS/MAWS.asmx/\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "com.aldenex.Midlet", "--propertiesjad", jad.getAbsolutePath()});
    }

    /** Waits until the base screen of the stack has the given type. */
    static Menu waitScreen(int type) throws InterruptedException {
        return waitFor(type, false);
    }

    /** Waits until the top screen of the stack (a dialog or popup included) has the given type. */
    static Menu waitTop(int type) throws InterruptedException {
        return waitFor(type, true);
    }

    private static Menu waitFor(int type, boolean top) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Menu m = null;
        while (System.currentTimeMillis() < end) {
            m = top ? Navigator.topMenu() : Navigator.currentMenu();
            if (m != null && m.getAlignment() == type) {
                Thread.sleep(200);
                return m;
            }
            Thread.sleep(50);
        }
        fail("screen " + type + " not shown; showing " + (m == null ? "nothing" : String.valueOf(m.getAlignment())));
        return null;
    }

    /** A key press, delivered on the display's event thread as the phone delivers it. */
    static void press(final int key) throws InterruptedException {
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(Midlet.instance).callSerially(new Runnable() {
            public void run() {
                Navigator.getScreen().keyPressed(key);
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            if (!done[0])
                done.wait(10000);
        }
        Thread.sleep(150);
    }

    /**
     * Types text into the focused multi-tap field by digit key presses: each character's key is
     * pressed until the character shows, and before a second character on the same key the test
     * waits for the field to commit the first.
     */
    static void type(TextField field, String text) throws InterruptedException {
        int last = Integer.MIN_VALUE;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int key = keyFor(c);
            if (key == last)
                Thread.sleep(Navigator.theme.repeatDelay + 400);
            String before = field.getLabel().toString();
            String want = before + c;
            for (int taps = 0; !field.getLabel().toString().equals(want); taps++) {
                if (taps > 12)
                    fail("cannot type '" + c + "' into \"" + field.getLabel() + "\"");
                press(key);
            }
            last = key;
        }
        Thread.sleep(Navigator.theme.repeatDelay + 400);
    }

    private static int keyFor(char c) {
        for (int m = 0; m < Navigator.theme.modeMaps.length; m++)
            for (int k = 0; k < 10; k++) {
                String chars = (String) Navigator.theme.modeMaps[m].get(Navigator.theme.digitKeys[k]);
                if (chars.indexOf(c) >= 0)
                    return Navigator.theme.digitKeys[k].intValue();
            }
        fail("no key types '" + c + "'");
        return 0;
    }

    /** Fills the login screen (-3) and presses its login button. */
    static void fillLogin(String user, String password) throws InterruptedException {
        Menu login = waitScreen(-3);
        TextField userField = (TextField) login.getItem(1);
        TextField passwordField = (TextField) login.getItem(4);
        focus(userField, UP);
        clear(userField);
        type(userField, user);
        focus(passwordField, DOWN);
        clear(passwordField);
        type(passwordField, password);
        focus(login.getItem(login.getItems().size() - 1), DOWN);
        press(SELECT);
    }

    /** Moves the focus with the given key until the item has it. */
    static void focus(FormItem item, int key) throws InterruptedException {
        for (int i = 0; !item.selected; i++) {
            if (i > 30)
                fail("cannot focus " + item.getLabel());
            press(key);
        }
    }

    static void clear(TextField field) throws InterruptedException {
        for (int i = 0; field.getLabel().toString().length() > 0; i++) {
            if (i > 40)
                fail("cannot clear " + field.getLabel());
            press(Navigator.theme.backspaceKey.intValue());
        }
    }

    /** First start behind the gate: disclaimer, login, terms of use, then the contact list. */
    static Menu login(String user, String password) throws Exception {
        start(true);
        waitScreen(-2);
        press(SOFT_LEFT);
        fillLogin(user, password);
        waitScreen(-4);
        press(SOFT_LEFT);
        return waitScreen(-5);
    }

    /** The item of the screen whose label is the given text. */
    static FormItem item(Menu screen, String label) {
        for (int i = 0; i < screen.getItems().size(); i++) {
            FormItem item = screen.getItem(i);
            if (item.getLabel() != null && item.getLabel().toString().equals(label))
                return item;
        }
        return null;
    }

    /** The contact-list row of the given user, or null. */
    static FormItem row(Menu screen, String userId) {
        for (int i = 0; i < screen.getItems().size(); i++)
            if (shows(screen.getItem(i), userId))
                return screen.getItem(i);
        return null;
    }

    /** How many contact-list rows show the given user. */
    static int rows(Menu screen, String userId) {
        int rows = 0;
        for (int i = 0; i < screen.getItems().size(); i++)
            if (shows(screen.getItem(i), userId))
                rows++;
        return rows;
    }

    private static boolean shows(FormItem item, String userId) {
        Attribute command = item.getCommand();
        return command != null && command.size() > 0 && command.getValue(0) instanceof ListEntry
                && ((ListEntry) command.getValue(0)).getUserId().equals(userId);
    }

    /** Opens the menu (-6) of the contact list or of the focused row and picks an entry. */
    static void menu(String label) throws Exception {
        press(SOFT_LEFT);
        waitTop(-6);
        choose(label);
    }

    /** Opens the chat (-9) with a contact from the contact list once the contact shows online. */
    static Menu openChat(final String userId) throws Exception {
        await(userId + " online", new java.util.concurrent.Callable() {
            public Object call() {
                FormItem row = row(Navigator.currentMenu(), userId);
                return Boolean.valueOf(row != null && row.getCommand().getType() == -9);
            }
        });
        focus(row(Navigator.currentMenu(), userId), DOWN);
        press(SELECT);
        return waitScreen(-9);
    }

    /** Focuses the item with the given label on the top screen and selects it. */
    static void choose(String label) throws InterruptedException {
        FormItem item = item(Navigator.topMenu(), label);
        if (item == null)
            fail("no item " + label);
        focus(item, DOWN);
        press(SELECT);
    }

    /** Waits until the condition holds. */
    static void await(String what, java.util.concurrent.Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end)
                fail(what);
            Thread.sleep(100);
        }
    }

    static boolean running() {
        return Midlet.instance != null;
    }
}
