/*
 * Drives the running client as user1 through its contact options and checks the client's screens,
 * the account state and, at the end, the server's copy of the list. All tests share one MIDlet run
 * set up once in start, and each leaves state the next relies on, so the name order fixed on the
 * class is required. In that order, a and b read user2 in the list, c undoes b's block, d and e
 * remove user3 and user2, f and g add user4 and re-add user3, and z reads the result. Helpers poll
 * screen types and ChatController.account instead of sleeping fixed times.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contact options from the list (-7) and from a chat or the conversation list (-28): info (-12),
 * block (19), unblock (20), delete (21), block and delete (21 with true), and add (18) for a
 * chat partner not in the list; adding a blocked address (18) unblocks it first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactOptionsTest {
    /**
     * user1 is the account logged in through the emulator; the other three send and answer as
     * peers outside it.
     */
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example", USER3 = "user3@im.example",
            USER4 = "user4@im.example";
    /**
     * Kept across tests so later tests can send messages as these users.
     */
    static Peer user2, user3, user4;

    @BeforeClass
    public static void start() throws Exception {
        // The paid billing answer lets Emulator.login below get past the subscription gate to the
        // contact list.
        Emulator.startServers(true);
        // The tests expect user2 and user3 on user1's list after this; user4 is left off it so f
        // has a chat partner outside the list.
        Peer.contacts(USER1, "pass1", new String[] {USER2, USER3});
        user2 = Peer.online(USER2, "pass2");
        user3 = Peer.online(USER3, "pass3");
        user4 = Peer.login(USER4, "pass4");
        Emulator.login("user1", "pass1");
        // Every test can then assume both contacts are loaded with a status other than 1, the
        // state online checks.
        Emulator.await("contacts online", new Callable() {
            public Object call() {
                return Boolean.valueOf(online(USER2) && online(USER3));
            }
        });
    }

    /**
     * True once the account holds an entry for the user whose status is anything but 1; a missing
     * entry counts as not online.
     */
    static boolean online(String userId) {
        ListEntry entry = (ListEntry) ChatController.account.contacts.get(userId);
        return entry != null && entry.getStatus() != 1;
    }

    /** The contact's options (-7) from its row's menu in the contact list. */
    static void listOptions(String userId) throws Exception {
        // waitScreen looks at the base screen, so a popup still on top does not keep the list from
        // being found.
        Menu list = Emulator.waitScreen(-5);
        Emulator.focus(Emulator.row(list, userId), Emulator.DOWN);
        Emulator.menu(Strings.getString("sk.contact_options"));
        Emulator.waitTop(-7);
    }

    /** Waits for an information dialog with the given text and confirms it. */
    static void dialog(final String text) throws Exception {
        // The confirmation before it is a -101 too, so the text tells the two apart.
        Emulator.await("dialog: " + text, new Callable() {
            public Object call() {
                Menu top = Navigator.topMenu();
                return Boolean.valueOf(top.getAlignment() == -101 && top.getItem(1).getLabel().toString().equals(text));
            }
        });
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Answers yes to the confirmation dialog. */
    static void yes() throws Exception {
        Emulator.waitTop(-101);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /**
     * A row shows as blocked when the last image of the icon strip leading it is the theme's
     * blockedImage, compared by identity. A missing row gives false, so a caller that needs the
     * row present checks that separately, as c does.
     */
    static boolean blockedMark(String userId) {
        FormItem row = Emulator.row(Navigator.currentMenu(), userId);
        if (row == null)
            return false;
        ImageStrip icon = (ImageStrip) row.leadingItems.elementAt(0);
        return icon.images[icon.images.length - 1] == ((AppTheme) Navigator.theme).blockedImage;
    }

    /**
     * Holds only when all three agree: the base screen is the contact list, no row there shows the
     * user, and the account's contacts no longer hold the key.
     */
    static Callable gone(final String userId) {
        return new Callable() {
            public Object call() {
                return Boolean.valueOf(Navigator.currentMenu().getAlignment() == -5
                        && Emulator.row(Navigator.currentMenu(), userId) == null
                        && !ChatController.account.contacts.containsKey(userId));
            }
        };
    }

    /**
     * A message from the sender lands in its conversation; the first unread one raises the
     * new-message popup, which is closed.
     */
    static void arrives(final Peer sender, final String text, boolean first) throws Exception {
        sender.send(USER1, text);
        // Callers pass false when no popup is awaited, as d does; waiting for a popup that never
        // shows fails after 20 seconds.
        if (first) {
            Emulator.waitTop(-24);
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.await("message from " + sender.userId, new Callable() {
            public Object call() {
                // The text must be one of the sender's conversation records exactly, which is why
                // each sender's messages use distinct texts.
                HistoryLog conversation = (HistoryLog) ChatController.account.conversations.get(sender.userId);
                return Boolean.valueOf(conversation != null && conversation.getRecords().contains(text));
            }
        });
        // Ends on the contact list so the caller's next step can find rows again.
        Emulator.waitScreen(-5);
    }

    @Test
    public void a_infoShowsContact() throws Exception {
        listOptions(USER2);
        Emulator.choose(Strings.getString("sk.contact_info"));
        Menu info = Emulator.waitScreen(-12);
        // Items 1 and 5 of the info screen both carry the user id; the left soft key then returns
        // to the list.
        assertEquals(USER2, info.getItem(1).getLabel().toString());
        assertEquals(USER2, info.getItem(5).getLabel().toString());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-5);
    }

    @Test
    public void b_blockedContactIsMarkedAndItsMessagesStop() throws Exception {
        listOptions(USER2);
        Emulator.choose(Strings.getString("sk.block_contact"));
        // Blocking asks for a yes first, then shows notice "115" naming the user.
        yes();
        dialog(Strings.format("115", new String[] {USER2}));
        Emulator.await("blocked mark", new Callable() {
            public Object call() {
                return Boolean.valueOf(blockedMark(USER2));
            }
        });
        // No wait follows this send; the assertFalse after user3's message is what checks that
        // nothing from user2 was stored.
        user2.send(USER1, "blocked");
        // user3's message, sent after user2's, shows that messages still come in.
        arrives(user3, "after", true);
        assertFalse(ChatController.account.conversations.containsKey(USER2));
    }

    @Test
    public void c_unblockedContactsMessagesArrive() throws Exception {
        listOptions(USER2);
        // Unblocking shows its notice "116" with no confirmation before it, unlike blocking.
        Emulator.choose(Strings.getString("sk.unblock_contact"));
        dialog(Strings.format("116", new String[] {USER2}));
        Emulator.await("no blocked mark", new Callable() {
            public Object call() {
                // The row is required too, since blockedMark alone is also false when no row
                // shows.
                return Boolean.valueOf(Emulator.row(Navigator.currentMenu(), USER2) != null && !blockedMark(USER2));
            }
        });
        // b left no user2 conversation, so this message is awaited with the new-message popup.
        arrives(user2, "again", true);
    }

    @Test
    public void d_blockAndDeleteFromChat() throws Exception {
        Menu list = Emulator.waitScreen(-5);
        Emulator.focus(Emulator.row(list, USER3), Emulator.DOWN);
        // Selecting user3's row opens the chat (-9); its left soft key menu leads to the chat's
        // contact options (-28).
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-9);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.contact_options"));
        Emulator.waitTop(-28);
        // Block and delete is one entry with one confirmation and notice "119".
        Emulator.choose(Strings.getString("block_and_delete.title"));
        yes();
        dialog(Strings.format("119", new String[] {USER3}));
        Emulator.await("user3 gone", gone(USER3));
        user3.send(USER1, "blocked");
        // user2's message marks that messages still arrive after user3's, awaited here without a
        // popup.
        arrives(user2, "after", false);
        assertFalse(ChatController.account.conversations.containsKey(USER3));
    }

    @Test
    public void e_deleteFromConversationList() throws Exception {
        Menu list = Emulator.waitScreen(-5);
        // The list's first item, reached with UP, opens the conversation list (-10), where user2's
        // conversation is.
        Emulator.focus(list.getItem(0), Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Menu conversations = Emulator.waitScreen(-10);
        Emulator.focus(Emulator.row(conversations, USER2), Emulator.DOWN);
        Emulator.menu(Strings.getString("sk.contact_options"));
        Emulator.waitTop(-28);
        // Delete alone takes user2 off the list, so z expects no user2 on the server.
        Emulator.choose(Strings.getString("sk.delete_contact"));
        yes();
        dialog(Strings.format("114", new String[] {USER2}));
        Emulator.await("user2 gone", gone(USER2));
    }

    @Test
    public void f_chatPartnerNotInListCanBeAdded() throws Exception {
        // user4 is not on user1's list, so its message starts a chat with a partner outside it.
        user4.send(USER1, "hello");
        Emulator.waitTop(-24);
        // The left soft key on the popup opens the chat (-9) directly.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-9);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.contact_options"));
        Emulator.waitTop(-28);
        // For a partner outside the list the options lack delete; add is offered instead and shows
        // notice "95" with no confirmation.
        assertNull(Emulator.item(Navigator.topMenu(), Strings.getString("sk.delete_contact")));
        Emulator.choose(Strings.getString("sk.add_contact"));
        dialog(Strings.format("95", new String[] {USER4}));
        Emulator.await("user4 added", new Callable() {
            public Object call() {
                return Boolean.valueOf(ChatController.account.contacts.containsKey(USER4));
            }
        });
    }

    @Test
    public void g_addingBlockedAddressUnblocksIt() throws Exception {
        Emulator.waitScreen(-9);
        // f left user4's chat open; Return from its menu goes back to the contact list.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.return"));
        Emulator.waitScreen(-5);
        Emulator.menu(Strings.getString("sk.add_contact"));
        Menu screen = Emulator.waitScreen(-17);
        Emulator.focus(screen.getItem(1), Emulator.UP);
        // Only "user3" is typed into item 1 of the -17 screen, yet the notice below must name the
        // full address USER3.
        Emulator.type((TextField) screen.getItem(1), "user3");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.confirm"));
        // The unblock comes without its own notice; only the add is reported.
        dialog(Strings.format("95", new String[] {USER3}));
        Emulator.await("user3 back in the list", new Callable() {
            public Object call() {
                // user3 was blocked and deleted in d; back in the list it must show without the
                // blocked mark, and its next message must raise the popup.
                return Boolean.valueOf(Navigator.currentMenu().getAlignment() == -5
                        && Emulator.row(Navigator.currentMenu(), USER3) != null && !blockedMark(USER3));
            }
        });
        arrives(user3, "unblocked", true);
    }

    /** Last: user1's list as the server keeps it (this login ends the MIDlet's session). */
    @Test
    public void z_serverListHoldsOnlyWhatIsLeft() throws Exception {
        // Logging in as user1 from the test takes the session away from the MIDlet, so this runs
        // last; z sorts after g.
        Peer user1 = Peer.login(USER1, "pass1");
        // The request is built with the protocol's node codes as they stand; each child of the
        // reply's node 31 gives one contact id through getString(58).
        Node manage = Node.create(1046);
        manage.addStringChild(12, "wv:" + USER1 + "/~pep1.0_privatelist");
        manage.addBoolChild(310, true);
        Node[] nicks = user1.request(manage).findChild(31).getChildren();
        List<String> ids = new ArrayList<String>();
        // A null children array leaves ids empty, so an empty list fails the assert rather than
        // throwing.
        for (int i = 0; nicks != null && i < nicks.length; i++)
            ids.add(nicks[i].getString(58));
        // Exactly user4 then user3: user2 was deleted in e, user4 added in f, and user3 added back
        // in g after d removed it.
        assertEquals(Arrays.asList(USER4, USER3), ids);
    }
}
