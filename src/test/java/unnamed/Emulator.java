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

    static BillingServer billing;
    static ImpsServer imps;
    static int smsPort;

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
        if (billing == null) {
            // The record store lives under user.home: one fresh folder per test JVM.
            File home = File.createTempFile("emulator-home", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            billing = paid ? new PaidBilling().listen(0) : BillingServer.start(0);
            java.net.DatagramSocket probe = new java.net.DatagramSocket(0);
            smsPort = probe.getLocalPort();
            probe.close();
            imps = ImpsServer.start(0, "stubs/imps-users.txt", smsPort);
        }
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

    static void press(int key) throws InterruptedException {
        Navigator.getScreen().keyPressed(key);
        Thread.sleep(150);
    }

    static boolean running() {
        return Midlet.instance != null;
    }
}
