package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Message a typed address: the warning (-20), the address screen (-19) with its domain selector
 * (38), the check (15) and the chat (-9) with someone not in the list. Errors: an invalid
 * address, and sending while appearing offline.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageAddressTest {
    static final String USER1 = "user1@im.example", USER3 = "user3@im.example";
    static Peer user3;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        user3 = Peer.login(USER3, "pass3");
        Emulator.login("user1", "pass1");
    }

    /** From the contact list through the warning to the address screen; types and confirms. */
    static void messageTo(String address, boolean fullAddress) throws Exception {
        Emulator.waitScreen(-5);
        Emulator.menu(Strings.getString("sk.send_msg_to"));
        Menu warning = Emulator.waitScreen(-20);
        assertEquals(Strings.getString("109"), warning.getItem(0).getLabel().toString());
        Emulator.press(Emulator.SOFT_LEFT);
        Menu screen = Emulator.waitScreen(-19);
        TextField field = (TextField) screen.getItem(1);
        Emulator.focus(field, Emulator.UP);
        Emulator.type(field, address);
        if (fullAddress) {
            Emulator.focus(screen.getItem(2), Emulator.DOWN);
            Emulator.press(Emulator.LEFT);
            assertEquals(Strings.getString("domain_1"), screen.getItem(2).getLabel().toString());
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.confirm"));
    }

    /** Confirms the error dialog with the given text and goes back to the contact list. */
    static void refused(String text) throws Exception {
        Menu dialog = Emulator.waitTop(-101);
        assertEquals(text, dialog.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-19);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.back"));
        Emulator.waitScreen(-5);
    }

    @Test
    public void a_messageToTypedAddressReachesOtherUser() throws Exception {
        messageTo("user3", false);
        Menu chat = Emulator.waitScreen(-9);
        assertEquals(USER3, ChatController.account.currentChatId);
        Emulator.type((TextField) chat.footer, "hi");
        Emulator.press(Emulator.SELECT);
        assertEquals("hi", user3.awaitMessage(USER1));
        assertFalse(ChatController.account.contacts.containsKey(USER3));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.return"));
    }

    @Test
    public void b_invalidAddressIsRefused() throws Exception {
        // "Full address" appends no domain, so a bare name is not an address.
        messageTo("user3", true);
        refused(Strings.getString("97"));
    }

    @Test
    public void c_appearingOfflineCannotMessage() throws Exception {
        Emulator.menu(Strings.getString("sk.my_status"));
        Emulator.waitTop(-8);
        Emulator.choose(Strings.getString("sk.apper_offline_status"));
        messageTo("user3", false);
        refused(Strings.getString("im.error.content"));
    }
}
