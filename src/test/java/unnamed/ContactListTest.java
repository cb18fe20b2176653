/*
 * Logs user1 in with user2 as the only contact, offline at first, and checks how the contact list
 * reacts. Presence is read from the first leading item of user2's row, an image strip whose first
 * image is compared by identity with the theme's offline, online and away icons. The tests run in
 * name order: a_ brings user2 online, which b_, c_ and d_ rely on, while e_ calls ProtocolRequests
 * directly without the screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact list (-5): the group with its contacts and presence icons, collapse and expand (7),
 * the search field (31), refresh (37), and a contact's presence change showing up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
    static final String USER2 = "user2@im.example";
    static Peer user2;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        Peer.contacts("user1@im.example", "pass1", new String[] {USER2});
        Emulator.login("user1", "pass1");
    }

    static ImageStrip icon() {
        FormItem row = Emulator.row(Navigator.currentMenu(), USER2);
        // Null when user2 has no row on screen, as while collapsed, filtered or not yet built, so
        // the wait conditions test it before reading images.
        return row == null ? null : (ImageStrip) row.leadingItems.elementAt(0);
    }

    @Test
    public void a_presenceChangeShowsInGroup() throws Exception {
        AppTheme theme = (AppTheme) Navigator.theme;
        // The row must first show the offline icon, since user2 has not logged in yet.
        Emulator.await("contact row", new Callable() {
            public Object call() {
                return Boolean.valueOf(icon() != null && icon().images[0] == ((AppTheme) Navigator.theme).offlineIcon.images[0]);
            }
        });
        assertNotNull(Emulator.item(Navigator.currentMenu(), "Friends"));
        user2 = Peer.online(USER2, "pass2");
        // Logging user2 in must switch the same row to the online icon.
        Emulator.await("online icon", new Callable() {
            public Object call() {
                return Boolean.valueOf(icon() != null && icon().images[0] == ((AppTheme) Navigator.theme).onlineIcon.images[0]);
            }
        });
    }

    @Test
    public void b_groupCollapsesAndExpands() throws Exception {
        // Choosing the group row toggles it: the first choice hides user2's row, the second shows
        // it again.
        Emulator.choose("Friends");
        Emulator.await("collapsed", new Callable() {
            public Object call() {
                return Boolean.valueOf(Emulator.row(Navigator.currentMenu(), USER2) == null);
            }
        });
        Emulator.choose("Friends");
        Emulator.await("expanded", new Callable() {
            public Object call() {
                return Boolean.valueOf(Emulator.row(Navigator.currentMenu(), USER2) != null);
            }
        });
    }

    @Test
    public void c_searchFiltersList() throws Exception {
        int x = Navigator.theme.digitKeys[9].intValue();
        // Two presses of the 9 key must leave "x" in the list footer and drop user2's row from the
        // filtered list.
        Emulator.press(x);
        Emulator.press(x);
        Emulator.await("filtered by x", new Callable() {
            public Object call() {
                Menu list = Navigator.currentMenu();
                return Boolean.valueOf(list.footer != null && "x".equals(list.footer.getLabel().toString())
                        && Emulator.row(list, USER2) == null);
            }
        });
        // Backspace removes the only letter, after which the footer is gone entirely (null) and
        // user2's row is back.
        Emulator.press(Navigator.theme.backspaceKey.intValue());
        Emulator.await("filter cleared", new Callable() {
            public Object call() {
                Menu list = Navigator.currentMenu();
                return Boolean.valueOf(list.footer == null && Emulator.row(list, USER2) != null);
            }
        });
    }

    @Test
    public void d_refreshPicksUpPresence() throws Exception {
        // No timer and no wake-up: only the refresh polls.
        SmsListener.close();
        user2.presence("NOT_AVAILABLE", "Away");
        Thread.sleep(1500);
        // After a second and a half the icon is still online, so nothing but the refresh below can
        // bring the change.
        assertSame(((AppTheme) Navigator.theme).onlineIcon.images[0], icon().images[0]);
        Emulator.menu(Strings.getString("sk.refresh_list"));
        Emulator.await("away icon", new Callable() {
            public Object call() {
                return Boolean.valueOf(icon() != null && icon().images[0] == ((AppTheme) Navigator.theme).awayIcon.images[0]);
            }
        });
    }

    @Test
    public void e_listWithoutDisplayNameHasNoName() {
        // Properties of a list: one not named DisplayName, one with no Name at all.
        Node properties = Node.create(1030);
        Node other = Node.create(37);
        other.addStringChild(30, "Owner");
        other.addStringChild(61, "user1");
        properties.addChild(other);
        // A property with a value but no name child must be passed over without giving a name.
        Node unnamed = Node.create(37);
        unnamed.addStringChild(61, "x");
        properties.addChild(unnamed);
        assertNull(ProtocolRequests.getDisplayName(properties));
        // An empty properties node also gives null.
        assertNull(ProtocolRequests.getDisplayName(Node.create(1030)));
    }
}
