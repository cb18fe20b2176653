package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Exit (103) ends the MIDlet from every place that offers it: the disclaimer (-2), the login
 * screen's menu (-3), and the fatal start-up dialogs (-101) when the subscription service gives
 * an answer it does not know ("147") or none ("146").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    @BeforeClass
    public static void servers() throws Exception {
        Emulator.startServers(true);
    }

    static void awaitExit() throws Exception {
        Emulator.await("MIDlet ended", new Callable() {
            public Object call() {
                return Boolean.valueOf(!Emulator.running());
            }
        });
    }

    /** Waits for the error dialog with the given text; the last run's screens are still there at first. */
    static void awaitDialog(final String text) throws Exception {
        Emulator.await("dialog " + text, new Callable() {
            public Object call() {
                Menu dialog = Navigator.currentMenu();
                return Boolean.valueOf(dialog != null && dialog.getAlignment() == -101
                        && Strings.getString(text).equals(dialog.getItem(1).getLabel().toString()));
            }
        });
        Thread.sleep(200);
    }

    /** Puts a billing stand-in in place for the next start: one that answers the check with text. */
    static void billing(final String checkAnswer) throws Exception {
        Emulator.billing.stop();
        Emulator.billing = new BillingServer() {
            protected String answer(String method, String query) {
                return checkAnswer;
            }
        }.listen(0);
    }

    @Test
    public void a_disclaimerExit() throws Exception {
        Emulator.launch();
        Emulator.waitScreen(-2);
        Emulator.press(Emulator.SOFT_RIGHT);
        awaitExit();
    }

    @Test
    public void b_loginMenuExit() throws Exception {
        Emulator.launch();
        Emulator.waitScreen(-3);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.exit"));
        awaitExit();
    }

    @Test
    public void c_unknownSubscriptionAnswerExits() throws Exception {
        billing("MAINTENANCE");
        Emulator.launch();
        awaitDialog("147");
        Emulator.press(Emulator.SOFT_RIGHT);
        awaitExit();
    }

    @Test
    public void d_unreachableSubscriptionServiceExits() throws Exception {
        billing(null);
        // The next start is pointed at a port where nothing listens any more.
        final int closed = Emulator.billing.getPort();
        Emulator.billing.stop();
        Emulator.billing = new BillingServer() {
            public int getPort() {
                return closed;
            }
        };
        Emulator.launch();
        awaitDialog("146");
        Emulator.press(Emulator.SOFT_RIGHT);
        awaitExit();
    }
}
