package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.aldenex.Midlet;

import javax.microedition.lcdui.Display;

/**
 * Log in from the login screen (-3): an empty field is refused on the phone (-101), a wrong
 * password by the server, a new id shows the terms of use (-4), and a good login ends on the
 * contact list (-5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        Emulator.waitScreen(-2);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void a_emptyPasswordIsRefused() throws Exception {
        Emulator.fillLogin("user1", "");
        Menu dialog = Emulator.waitScreen(-101);
        assertEquals(Strings.getString("missing_login_details.error"), dialog.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }

    /** A space typed while a password character is still pending masks that character too. */
    @Test
    public void a_spaceMasksPendingPasswordChar() throws Exception {
        Menu login = Emulator.waitScreen(-3);
        TextField password = (TextField) login.getItem(4);
        Emulator.focus(password, Emulator.DOWN);
        Emulator.clear(password);
        Emulator.press(Navigator.theme.digitKeys[2].intValue());
        Emulator.press(Navigator.theme.spaceKey.intValue());
        java.lang.reflect.Field masked = TextField.class.getDeclaredField("maskedText");
        masked.setAccessible(true);
        assertEquals("**", masked.get(password).toString());
    }

    /** Fields that were typed into and dropped leave no timer thread behind. */
    @Test
    public void a_typingInDroppedFieldsLeavesNoTimerThread() throws Exception {
        tapNewField();
        int before = timerThreads();
        tapNewField();
        tapNewField();
        assertEquals(before, timerThreads());
    }

    /** One letter key tap into a new field, as a screen's field gets it, on the event thread. */
    static void tapNewField() throws Exception {
        final TextField field = new TextField("", -1, true);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(Midlet.instance).callSerially(new Runnable() {
            public void run() {
                field.handleKey(Navigator.theme.digitKeys[2].intValue());
                done.countDown();
            }
        });
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(1, field.getLabel().toString().length());
    }

    static int timerThreads() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int timers = 0;
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            if (threads[i].getName().startsWith("Timer-"))
                timers++;
        return timers;
    }

    @Test
    public void b_wrongPasswordShowsTermsThenLoginError() throws Exception {
        Emulator.fillLogin("user1", "wrong");
        Emulator.waitScreen(-4);
        Emulator.press(Emulator.SOFT_LEFT);
        Menu dialog = Emulator.waitScreen(-101);
        assertEquals(Strings.getString("missing_login_details.error"), dialog.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }

    @Test
    public void c_goodLoginShowsContactList() throws Exception {
        Emulator.fillLogin("user1", "pass1");
        Emulator.waitScreen(-5);
        assertEquals("user1@im.example", ChatController.account.getUserId());
    }

    @Test
    public void d_loginEndsWhenListIsAlreadyHeld() throws Exception {
        Emulator.menu(Strings.getString("sk.logout"));
        Emulator.waitScreen(-3);
        // The list's group is still held from before, so its answer creates no new group.
        ChatController.account.addGroup(new MenuItem("wv:user1@im.example/~pep1.0_privatelist", "Friends"));
        Emulator.fillLogin("user1", "pass1");
        Emulator.waitScreen(-5);
    }
}
