package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Add a contact: the add screen (-17) from the main menu, its domain selector (38), the address
 * check (17) and the add (18); the other user is asked for authorisation. Errors: an invalid
 * address, a contact already in the list, a user the server does not know, the contact limit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddContactTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example", USER3 = "user3@im.example",
            USER4 = "user4@im.example";
    static Peer user2;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        user2 = Peer.login(USER2, "pass2");
        Emulator.login("user1", "pass1");
    }

    /** Opens the add screen, types the address, picks the domain entry and confirms. */
    static void add(String address, boolean fullAddress) throws Exception {
        Emulator.waitScreen(-5);
        Emulator.menu(Strings.getString("sk.add_contact"));
        Menu screen = Emulator.waitScreen(-17);
        TextField field = (TextField) screen.getItem(1);
        Emulator.focus(field, Emulator.UP);
        Emulator.type(field, address);
        if (fullAddress) {
            FormItem domain = screen.getItem(2);
            Emulator.focus(domain, Emulator.DOWN);
            Emulator.press(Emulator.RIGHT);
            assertEquals(Strings.getString("domain_1"), domain.getLabel().toString());
            assertEquals(Strings.getString("enter_contact_full_address.text"), screen.getItem(0).getLabel().toString());
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.confirm"));
    }

    /** Waits for a dialog (-101) with the given text and confirms it. */
    static void dialog(String text) throws Exception {
        Menu dialog = Emulator.waitTop(-101);
        assertEquals(text, dialog.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    static Callable shown(final String userId) {
        return new Callable() {
            public Object call() {
                return Boolean.valueOf(Navigator.currentMenu().getAlignment() == -5
                        && Emulator.row(Navigator.currentMenu(), userId) != null);
            }
        };
    }

    @Test
    public void a_addedContactShowsAndOtherUserIsAsked() throws Exception {
        add("user2", false);
        dialog(Strings.format("95", new String[] {USER2}));
        Emulator.await("user2 in the list", shown(USER2));
        Node request = user2.await(1049);
        assertNotNull("no authorisation request", request);
        assertEquals(USER1, ProtocolRequests.getLowerCaseValue(request));
    }

    /** Back from the add screen to the contact list. */
    static void leave() throws Exception {
        Emulator.waitScreen(-17);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.back"));
        Emulator.waitScreen(-5);
    }

    @Test
    public void b_addressWithoutDomainIsRefused() throws Exception {
        // "Full address" appends no domain, so a bare name is not an address.
        add("user3", true);
        dialog(Strings.getString("97"));
        leave();
        assertNull(Emulator.row(Navigator.currentMenu(), USER3));
    }

    @Test
    public void c_contactAlreadyInListIsRefused() throws Exception {
        add("user2", false);
        dialog(Strings.getString("98"));
        leave();
        assertEquals(1, ChatController.account.contacts.size());
    }

    @Test
    public void d_unknownUserIsReported() throws Exception {
        add("nobody", false);
        dialog(Strings.getString("96"));
        leave();
        assertEquals(1, ChatController.account.contacts.size());
    }

    @Test
    public void e_contactLimitStopsAdding() throws Exception {
        // MAX_CONTACTS is 50; lowered at run time so that the next contact fills the list.
        ((AppTheme) Navigator.theme).maxContacts = 2;
        add("user3@im.example", true);
        dialog(Strings.format("95", new String[] {USER3}));
        Emulator.await("user3 in the list", shown(USER3));
        add("user4", false);
        dialog(Strings.format("99", new String[] {"2"}));
        leave();
        assertNull(Emulator.row(Navigator.currentMenu(), USER4));
        assertEquals(2, ChatController.account.contacts.size());
    }
}
