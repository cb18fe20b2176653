/*
 * Drives the emulated MIDlet to check how a session ends, survives a hide, starts by itself and
 * starts without a usable stored account. The tests run in name order and each begins on the
 * screen the one before it left, so their order matters. ProtocolRequests.localAddress serves as
 * the session marker: it is null after logout and keeps the same value across a hide and relaunch.
 * Each restart is destroyApp followed by Emulator.launch.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.aldenex.Midlet;

/**
 * Log out (23) back to the login screen; hide (25) and, on the next start, the session restored
 * without logging in (1); auto-login on start; the login screen after a store that fails to load.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    static final String USER1 = "user1@im.example";

    @BeforeClass
    public static void start() throws Exception {
        // One login for the whole class; a_ logs out from the screen this leaves.
        Emulator.login("user1", "pass1");
    }

    @Test
    public void a_logoutShowsLogin() throws Exception {
        Emulator.menu(Strings.getString("sk.logout"));
        Emulator.waitScreen(-3);
        // b_ reads this field again after its own login, so it must start out cleared here.
        assertNull(ProtocolRequests.localAddress);
    }

    @Test
    public void b_hiddenSessionIsRestoredOnNextStart() throws Exception {
        Emulator.fillLogin("user1", "pass1");
        Emulator.waitScreen(-5);
        // Taken before hiding so the relaunch can be compared with it: an equal value shows that
        // the old session was restored rather than a new one made.
        String session = ProtocolRequests.localAddress;
        Emulator.menu(Strings.getString("sk.hide"));
        Emulator.waitScreen(-101);
        // Confirming the hide dialog ends the run; the wait polls Emulator.running until it turns
        // false, and only then is the MIDlet launched again.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("exit", new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(!Emulator.running());
            }
        });
        Emulator.launch();
        Emulator.waitScreen(-5);
        assertEquals(session, ProtocolRequests.localAddress);
        // A message pushed by a second user shows that the restored session still receives from
        // the server.
        Peer.login("user2@im.example", "pass2").send(USER1, "still there");
        Emulator.waitTop(-24);
    }

    @Test
    public void c_autoLoginOnStart() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.menu(Strings.getString("sk.logout"));
        // A conversation is open, so logging out asks first.
        Emulator.waitScreen(-101);
        Emulator.press(Emulator.SOFT_RIGHT);
        Menu login = Emulator.waitScreen(-3);
        TextField password = (TextField) login.getItem(4);
        Emulator.focus(password, Emulator.DOWN);
        Emulator.type(password, "pass1");
        // Ticking item 7 raises the auto-login warning (-14), and accepting it ticks both boxes,
        // as the assertion below checks.
        Emulator.focus(login.getItem(7), Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-14);
        Emulator.press(Emulator.SOFT_LEFT);
        login = Emulator.waitScreen(-3);
        assertTrue(((CheckableItem) login.getItem(6)).isChecked() && ((CheckableItem) login.getItem(7)).isChecked());
        Emulator.focus(login.getItem(8), Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-5);
        // With both boxes ticked, the next launch must reach the contact list without the login
        // screen.
        Midlet.instance.destroyApp(true);
        Emulator.launch();
        Emulator.waitScreen(-5);
        assertEquals(USER1, ChatController.account.getUserId());
    }

    @Test
    public void d_unreadableStoreStillShowsLogin() throws Exception {
        // A cut-off account record fails to load on the next start.
        Strings.deleteRecordStore("ClientRS");
        // The store is deleted first, so this short record is the only one it holds; the launch
        // must still end on the login screen.
        Strings.save("ClientRS", new byte[][] {{0, 9, 'u'}});
        Midlet.instance.destroyApp(true);
        Emulator.launch();
        Emulator.waitScreen(-3);
    }
}
