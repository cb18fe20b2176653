/*
 * Drives the settings screen through the emulator, while Peer plays the other users. user2 lists
 * user1 and is online, so user1's presence updates reach it, and awaitAlias reads the display name
 * from them. The tests run in name order over one MIDlet state: a_ and b_ work on the login
 * screen, c_ logs in, d_ to h_ start from the contact list, and i_ and j_ restart the MIDlet.
 * Screens that presence pushes rebuild are checked with Emulator.await polling instead of a single
 * read.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.aldenex.Midlet;

/**
 * Settings (-11) and save (16), opened from the login screen's menu, the contact list's menu and
 * the chat menu: display name (a contact sees the alias; empty falls back to the user id),
 * auto-login, show groups, show offline, sounds. The save-password and auto-login security
 * warnings (-13, -14) tick the boxes, and pressing a ticked box unticks it (5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example", USER3 = "user3@im.example";
    static Peer user2;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        // user1's server list holds user2 and user3 before the MIDlet logs in; user3 stays offline
        // until g_ brings it online.
        Peer.contacts(USER1, "pass1", new String[] {USER2, USER3});
        user2 = Peer.login(USER2, "pass2");
        // Without this entry user2 would not be sent user1's presence, and awaitAlias would time
        // out.
        user2.addContact(USER1);
        user2.presence("AVAILABLE", "Available");
        Emulator.start(true);
        Emulator.waitScreen(-2);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-3);
    }

    static CheckableItem check(Menu screen, String key) {
        // a_ relies on this returning null when no item carries the label.
        return (CheckableItem) Emulator.item(screen, Strings.getString(key));
    }

    /** Opens settings from the menu of the contact list (-6). */
    static Menu settings() throws Exception {
        Emulator.menu(Strings.getString("sk.settings"));
        return Emulator.waitScreen(-11);
    }

    /** Toggles a box of the settings screen and saves with the left soft key. */
    static void toggleAndSave(String key) throws Exception {
        // Reads the current menu, so the settings screen must already be on top.
        CheckableItem box = check(Navigator.currentMenu(), key);
        Emulator.focus(box, Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        // The caller waits for whichever screen follows, since that depends on where settings was
        // opened.
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /** Types a display name and saves it from the name field's menu. */
    static void saveName(String name) throws Exception {
        TextField nick = (TextField) settings().getItem(1);
        Emulator.focus(nick, Emulator.UP);
        Emulator.clear(nick);
        Emulator.type(nick, name);
        Emulator.press(Emulator.SOFT_LEFT);
        // The wait for -5 means this helper only fits settings opened from the contact list.
        Emulator.choose(Strings.getString("sk.save"));
        Emulator.waitScreen(-5);
    }

    static void awaitAlias(final String alias) throws Exception {
        // Each user2.await can itself poll for up to 15 s, so this 40 s limit allows two full
        // empty polls and part of a third.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            Node notification = user2.await(1051);
            // A poll that ends with nothing counts as no presences, and the loop goes on until the
            // overall deadline.
            Node[] presences = notification == null ? new Node[0] : notification.getNodes(34);
            for (int i = 0; i < presences.length; i++) {
                Node attribute = presences[i].findChild(35).findChild(1288);
                // Notifications that still carry an older name are skipped: after d_ sets "neo",
                // e_ keeps polling until one carries USER1.
                if (USER1.equals(presences[i].getString(58)) && attribute != null && alias.equals(attribute.getString(36)))
                    return;
            }
        }
        fail("user2 did not see the alias " + alias);
    }

    /** Is the contact list flat (Online and Offline sections, no group)? */
    static boolean flat(Menu list) {
        // Alignment -5 is the contact list; an Online title with no "Friends" row means the groups
        // setting is off.
        return list.getAlignment() == -5 && Emulator.item(list, Strings.getString("online.list.title")) != null
                && Emulator.item(list, "Friends") == null;
    }

    /** Ends the MIDlet and starts it again; returns once a new base screen of the type shows. */
    static Menu restart(final int type) throws Exception {
        // Kept so that the await does not accept the screen from before the restart when it has
        // the same type.
        final Menu old = Navigator.currentMenu();
        Midlet.instance.destroyApp(true);
        Emulator.launch();
        Emulator.await("screen " + type + " after restart", new Callable() {
            public Object call() {
                Menu m = Navigator.currentMenu();
                return Boolean.valueOf(m != old && m != null && m.getAlignment() == type);
            }
        });
        Thread.sleep(200);
        return Navigator.currentMenu();
    }

    @Test
    public void a_settingsBeforeLoginHaveNoNameOrAutoLogin() throws Exception {
        // The groups box toggled here stays saved, which is why the list c_ reaches is flat.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.settings"));
        Menu settings = Emulator.waitScreen(-11);
        assertNull(Emulator.item(settings, Strings.getString("display_name.text")));
        assertNull(check(settings, "auto_login.text"));
        toggleAndSave("settings.show_contacts_groups.text");
        Emulator.waitScreen(-3);
    }

    @Test
    public void b_securityWarningsTickBoxesAndPressingUnticks() throws Exception {
        Menu login = Navigator.currentMenu();
        TextField user = (TextField) login.getItem(1);
        TextField password = (TextField) login.getItem(4);
        // Final so the Callables below can read the boxes.
        final CheckableItem save = (CheckableItem) login.getItem(6);
        final CheckableItem auto = (CheckableItem) login.getItem(7);
        Emulator.focus(user, Emulator.UP);
        Emulator.type(user, "user1");
        Emulator.focus(password, Emulator.DOWN);
        Emulator.type(password, "pass1");
        Emulator.focus(save, Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        // Accepting the save-password warning ticks only that box, as the next two assertions
        // show.
        Menu warning = Emulator.waitScreen(-13);
        assertEquals(Strings.getString("security_warning.save_password.text"), warning.getItem(0).getLabel().toString());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-3);
        assertTrue(save.isChecked());
        assertFalse(auto.isChecked());
        Emulator.focus(auto, Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        warning = Emulator.waitScreen(-14);
        assertEquals(Strings.getString("security_warning.auto_login.text"), warning.getItem(0).getLabel().toString());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-3);
        assertTrue(save.isChecked() && auto.isChecked());
        // Unticking save password unticks auto-login too.
        Emulator.focus(save, Emulator.UP);
        Emulator.press(Emulator.SELECT);
        // Polled, because the untick may show only after the key is handled.
        Emulator.await("both unticked", new Callable() {
            public Object call() {
                return Boolean.valueOf(!save.isChecked() && !auto.isChecked());
            }
        });
        // The warning ticks both; unticking auto-login alone keeps the saved password.
        Emulator.focus(auto, Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-14);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-3);
        // Focus is still on the auto-login box after the warning, so this press unticks it alone.
        Emulator.press(Emulator.SELECT);
        Emulator.await("auto-login unticked", new Callable() {
            public Object call() {
                return Boolean.valueOf(save.isChecked() && !auto.isChecked());
            }
        });
    }

    @Test
    public void c_groupsSettingFromLoginShowsFlatList() throws Exception {
        Menu login = Navigator.currentMenu();
        // Item 8 logs in; the terms screen (-4) comes first, and its left soft key goes on to the
        // list.
        Emulator.focus(login.getItem(8), Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-4);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await("flat list", new Callable() {
            public Object call() {
                // The USER3 row shows offline contacts are still listed at this point; f_ hides
                // them.
                return Boolean.valueOf(flat(Navigator.currentMenu()) && Emulator.row(Navigator.currentMenu(), USER3) != null);
            }
        });
    }

    @Test
    public void d_displayNameIsSeenByContacts() throws Exception {
        saveName("neo");
        awaitAlias("neo");
        Emulator.await("own header", new Callable() {
            public Object call() {
                Menu list = Navigator.currentMenu();
                // Searches the list's header items for the saved name; items without a label are
                // skipped.
                for (int i = 0; i < list.headItems.size(); i++) {
                    FormItem head = (FormItem) list.headItems.elementAt(i);
                    if (head.getLabel() != null && "neo".equals(head.getLabel().toString()))
                        return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        });
    }

    @Test
    public void e_emptyDisplayNameFallsBackToUserId() throws Exception {
        // An empty name is saved, and user2 must then see the bare user id as the alias.
        saveName("");
        awaitAlias(USER1);
    }

    @Test
    public void f_hidingOfflineContactsDropsOfflineSection() throws Exception {
        settings();
        toggleAndSave("settings.show_offline_contacts.text");
        Emulator.await("offline contacts hidden", new Callable() {
            public Object call() {
                Menu list = Navigator.currentMenu();
                // The list stays flat, the Offline title and user3's row go, and online user2
                // stays.
                return Boolean.valueOf(flat(list) && Emulator.item(list, Strings.getString("offline.list.title")) == null
                        && Emulator.row(list, USER3) == null && Emulator.row(list, USER2) != null);
            }
        });
    }

    @Test
    public void g_soundsOffPlaysNoTune() throws Exception {
        settings();
        toggleAndSave("settings.enable_sounds.text");
        Emulator.waitScreen(-5);
        // Cleared so the empty check below covers only what played after sounds were turned off,
        // while user3 came online.
        Manager.played.clear();
        Peer.online(USER3, "pass3");
        Emulator.await("user3 online", new Callable() {
            public Object call() {
                return Boolean.valueOf(Emulator.row(Navigator.currentMenu(), USER3) != null);
            }
        });
        assertTrue(Manager.played.isEmpty());
    }

    @Test
    public void h_settingsFromChatReturnToChat() throws Exception {
        // Presence pushes rebuild the list, so the row is looked up again after each key.
        for (int i = 0; !Emulator.row(Navigator.currentMenu(), USER2).selected; i++) {
            // Gives up after 30 DOWN presses.
            assertTrue("cannot focus user2", i < 30);
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-9);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.settings"));
        Menu settings = Emulator.waitScreen(-11);
        // Focuses the sounds box without toggling it; saving must return to the chat (-9), not to
        // the list.
        Emulator.focus(check(settings, "settings.enable_sounds.text"), Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-9);
        Emulator.press(Emulator.SOFT_LEFT);
        // Ends on the contact list, the screen settings() opens from in i_.
        Emulator.choose(Strings.getString("sk.return"));
        Emulator.waitScreen(-5);
    }

    // The restarts come last: the test JVM keeps the program's static fields across MIDlet runs
    // (a phone starts each run afresh), and the poll envelope ProtocolRequests caches still names
    // the previous session, so after a new login in the same JVM no server push arrives.
    @Test
    public void i_autoLoginSetInSettingsLogsInOnNextStart() throws Exception {
        Menu settings = settings();
        final CheckableItem auto = check(settings, "auto_login.text");
        assertFalse(auto.isChecked());
        Emulator.focus(auto, Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitScreen(-14);
        Emulator.press(Emulator.SOFT_LEFT);
        // Accepting the warning returns to the same settings instance, with the box now ticked.
        assertSame(settings, Emulator.waitScreen(-11));
        assertTrue(auto.isChecked());
        Emulator.press(Emulator.SOFT_LEFT);
        // Auto-login is now stored, so the restart below must reach the list without logging in.
        Emulator.waitScreen(-5);
        // The next start logs in by itself, and the stored settings still give the flat list.
        assertTrue(flat(restart(-5)));
    }

    @Test
    public void j_untickedAutoLoginShowsLoginWithSavedPassword() throws Exception {
        // i_ left auto-login ticked, so settings opens with the box checked.
        final CheckableItem auto = check(settings(), "auto_login.text");
        assertTrue(auto.isChecked());
        Emulator.focus(auto, Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        // Unticking shows no warning, unlike ticking; the await covers the delay before the box
        // changes.
        Emulator.await("auto-login unticked", new Callable() {
            public Object call() {
                return Boolean.valueOf(!auto.isChecked());
            }
        });
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-5);
        // The restart stops on the login screen, with the saved password in item 4, save ticked
        // and auto-login unticked.
        Menu login = restart(-3);
        assertEquals("pass1", ((TextField) login.getItem(4)).getLabel().toString());
        assertTrue(((CheckableItem) login.getItem(6)).isChecked());
        assertFalse(((CheckableItem) login.getItem(7)).isChecked());
    }
}
