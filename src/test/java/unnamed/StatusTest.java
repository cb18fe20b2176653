/*
 * Drives one client session through a chain of status changes. The tests run in name order because
 * each one depends on the state the previous one leaves: a leaves the login selector on busy, b
 * logs in with that status, and c and d change the status from the menu. user2 runs as a peer that
 * lists user1, so user1's presence updates are queued for it and read by awaitPresence. On the
 * client side, the own header icon on the contact list is compared by identity with the theme's
 * icons.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Own status: the "login as" selector on the login screen (36) and logging in with it (2, 6), the
 * My status menu (-8, 13); the own header shows the status and a user who has user1 as a contact
 * gets it in a PresenceNotification-Request. Appearing offline refuses sending (9).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example";
    static Peer user2;

    /**
     * Runs once before all tests. user1 and user2 each list the other, and user2 announces itself
     * available. The client is started and moved from screen -2 with the left soft key to screen
     * -3, where test a begins.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        Peer.contacts(USER1, "pass1", new String[] {USER2});
        user2 = Peer.login(USER2, "pass2");
        user2.addContact(USER1);
        user2.presence("AVAILABLE", "Available");
        Emulator.start(true);
        Emulator.waitScreen(-2);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-3);
    }

    static AppTheme theme() {
        return (AppTheme) Navigator.theme;
    }

    /** The status icon of the own header on the contact list. */
    static ImageStrip ownIcon() {
        Menu list = Navigator.currentMenu();
        String name = ChatController.account.getDisplayName();
        // Only a list with alignment -5 is searched. Any other screen gives null, so awaitOwnIcon
        // keeps polling.
        if (list == null || list.getAlignment() != -5)
            return null;
        for (int i = 0; i < list.headItems.size(); i++) {
            FormItem head = (FormItem) list.headItems.elementAt(i);
            String label = head.getLabel() == null ? null : head.getLabel().toString();
            // The own header matches either the full user id or the account's display name, when
            // that name is not empty. Its first leading item is returned as the status icon.
            if (USER1.equals(label) || name.length() > 0 && name.equals(label))
                return (ImageStrip) head.leadingItems.elementAt(0);
        }
        return null;
    }

    /**
     * The check uses identity, so it succeeds only when the header holds the very ImageStrip the
     * theme keeps.
     */
    static void awaitOwnIcon(final ImageStrip icon) throws Exception {
        Emulator.await("own status icon", new Callable() {
            public Object call() {
                return Boolean.valueOf(ownIcon() == icon);
            }
        });
    }

    /** Polls as user2 until a presence of user1 arrives whose attribute tag has the value. */
    static void awaitPresence(int tag, String value) throws Exception {
        // Keeps taking user2's notifications (1051) for up to 40 seconds. A null from await just
        // retries, and presences for other users or with other values are skipped and not kept.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            Node notification = user2.await(1051);
            if (notification == null)
                continue;
            Node[] presences = notification.getNodes(34);
            for (int i = 0; i < presences.length; i++) {
                // Goes down through child 35 to the requested attribute tag and compares that
                // attribute's value child (36) with the expected text, for example tag 1323 with
                // "Busy".
                Node attribute = presences[i].findChild(35).findChild(tag);
                if (USER1.equals(presences[i].getString(58)) && attribute != null
                        && value.equals(attribute.getString(36)))
                    return;
            }
        }
        fail("user2 did not see " + value + " for user1");
    }

    /**
     * Opens the menu item by its localized label, waits for list -8 to be on top, then picks the
     * entry by its localized label.
     */
    static void myStatus(String entry) throws Exception {
        Emulator.menu(Strings.getString("sk.my_status"));
        Emulator.waitTop(-8);
        Emulator.choose(Strings.getString(entry));
    }

    static String text(FormItem item) {
        return item.getLabel().toString();
    }

    static Object lastIcon(FormItem item) {
        return item.leadingItems.lastElement();
    }

    @Test
    public void a_loginAsSelectorCyclesStatusTextAndIcon() throws Exception {
        // Item 5 of screen -3 is the status selector, and it starts on online. RIGHT moves through
        // away, busy and back to online.
        FormItem selector = Navigator.currentMenu().getItem(5);
        assertEquals(Strings.getString("status_online"), text(selector));
        // Kept so the last check can show that each key replaces the last leading item instead of
        // adding one.
        int icons = selector.leadingItems.size();
        Emulator.focus(selector, Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(Strings.getString("40"), text(selector));
        assertSame(theme().awayIcon, lastIcon(selector));
        Emulator.press(Emulator.RIGHT);
        assertEquals(Strings.getString("status_busy"), text(selector));
        assertSame(theme().busyIcon, lastIcon(selector));
        Emulator.press(Emulator.RIGHT);
        assertEquals(Strings.getString("status_online"), text(selector));
        assertSame(theme().onlineIcon, lastIcon(selector));
        // LEFT steps back one, from online to busy. The selector stays on busy for test b.
        Emulator.press(Emulator.LEFT);
        assertEquals(Strings.getString("status_busy"), text(selector));
        assertSame(theme().busyIcon, lastIcon(selector));
        assertEquals(icons, selector.leadingItems.size());
    }

    @Test
    public void b_loggingInAsBusyShowsBusyToContacts() throws Exception {
        // Logs in with the selector still on busy from test a. Busy must then show both in the own
        // header and in the presence user2 receives.
        Emulator.fillLogin("user1", "pass1");
        Emulator.waitScreen(-4);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-5);
        awaitOwnIcon(theme().busyIcon);
        awaitPresence(1323, "Busy");
    }

    @Test
    public void c_myStatusAwayShowsAwayToContacts() throws Exception {
        myStatus("sk.away_status");
        Emulator.waitScreen(-5);
        awaitOwnIcon(theme().awayIcon);
        awaitPresence(1323, "Away");
    }

    @Test
    public void d_appearOfflineShowsOfflineAndRefusesSending() throws Exception {
        // Appearing offline must reach user2 as availability NOT_AVAILABLE (tag 1326), not as a
        // status text.
        myStatus("sk.apper_offline_status");
        awaitOwnIcon(theme().offlineIcon);
        awaitPresence(1326, "NOT_AVAILABLE");
        // Waits until user2's row carries a command of type -9 before focusing it.
        Emulator.await("user2 online", new Callable() {
            public Object call() {
                FormItem row = Emulator.row(Navigator.currentMenu(), USER2);
                return Boolean.valueOf(row != null && row.getCommand().getType() == -9);
            }
        });
        // A presence push rebuilds the list, so the row is looked up again after each key.
        for (int i = 0; !Emulator.row(Navigator.currentMenu(), USER2).selected; i++) {
            assertTrue("cannot focus user2", i < 30);
            Emulator.press(Emulator.DOWN);
        }
        // Opening the chat (-9) and sending "hi" must end in dialog -101, whose second item shows
        // the im.error.content text.
        Emulator.press(Emulator.SELECT);
        Menu chat = Emulator.waitScreen(-9);
        Emulator.type((TextField) chat.footer, "hi");
        Emulator.press(Emulator.SELECT);
        Menu dialog = Emulator.waitScreen(-101);
        assertEquals(Strings.getString("im.error.content"), dialog.getItem(1).getLabel().toString());
    }
}
