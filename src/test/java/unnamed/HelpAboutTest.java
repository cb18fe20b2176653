/*
 * Opens Help and About from the login screen's menu and, after logging in, from the contact list's
 * menu, and checks their content and that Back, the right soft key, returns to where they were
 * opened. start runs the MIDlet once and accepts the disclaimer, so a and b begin on the login
 * screen and c begins there too; the name order fixed on the class keeps c, which logs in and
 * leaves the login screen, last.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help (-22, a subject's text -23) and About (-21, the MIDlet-Version of the JAD, 1.0.0 in the
 * test JAD) from the login screen's menu and from the contact list's menu; Back returns to where
 * they were opened.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAboutTest {

    @BeforeClass
    public static void start() throws Exception {
        // The paid answer lets c's login pass the subscription gate to the terms and the contact
        // list.
        Emulator.start(true);
        Emulator.waitScreen(-2);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-3);
    }

    /** Opens the entry of the screen's Menu soft key (a popup on -3, the -6 menu on -5). */
    static void menu(String entry) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString(entry));
    }

    /**
     * Titles sit among the screen's head items, apart from its items list, so this scans headItems
     * for the label.
     */
    static boolean hasHead(Menu screen, String label) {
        for (int i = 0; i < screen.headItems.size(); i++) {
            FormItem head = (FormItem) screen.headItems.elementAt(i);
            if (head.getLabel() != null && label.equals(head.getLabel().toString()))
                return true;
        }
        return false;
    }

    @Test
    public void a_helpSubjectShowsItsText() throws Exception {
        menu("sk.help");
        Menu help = Emulator.waitScreen(-22);
        // The help list is expected to hold exactly five items, one per subject.
        assertEquals(5, help.getItems().size());
        Emulator.choose(Strings.getString("help.subject.3.title"));
        Menu subject = Emulator.waitScreen(-23);
        assertEquals(Strings.getString("help.subject.3.content"), subject.getItem(0).getLabel().toString());
        assertTrue(hasHead(subject, Strings.getString("help.subject.3.title")));
        Emulator.press(Emulator.SOFT_RIGHT);
        // Back from a subject returns to the very same help screen object, not a rebuilt one.
        assertSame(help, Emulator.waitScreen(-22));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }

    @Test
    public void b_aboutShowsMidletVersion() throws Exception {
        menu("sk.about");
        Menu about = Emulator.waitScreen(-21);
        assertEquals("Version 1.0.0", about.getItem(0).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }

    @Test
    public void c_helpAndAboutFromContactListMenuReturnThere() throws Exception {
        // c starts on the login screen b returned to; accepting the terms (-4) leads to the
        // contact list.
        Emulator.fillLogin("user1", "pass1");
        Emulator.waitScreen(-4);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-5);
        menu("sk.about");
        assertEquals("Version 1.0.0", Emulator.waitScreen(-21).getItem(0).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-5);
        menu("sk.help");
        Emulator.waitScreen(-22);
        Emulator.choose(Strings.getString("help.subject.0.title"));
        Emulator.waitScreen(-23);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-22);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-5);
    }
}
