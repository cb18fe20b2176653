package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Log in from the login screen (-3): an empty field is refused on the phone (-101), a wrong
 * password by the server, a new id shows the terms of use (-4), and a good login ends on the
 * contact list (-5); a properties file with an empty line loads past it.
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

    @Test
    public void d_entriesAfterEmptyLineLoad() throws Exception {
        // The resource holds a=1, an empty line, then b=2, as the strings file is read.
        assertEquals("2", Strings.loadProperties("/empty-line.properties", 4).get("b"));
    }
}
