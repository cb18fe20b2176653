package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chat menu's extras: the emoticon grid (-25) puts an emoticon's code into the chat field
 * (35), from a pressed cell or from the Select soft key; the input-mode list (-29) sets the
 * field's input mode (39).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatExtrasTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example";
    static Peer user2;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        Peer.contacts(USER1, "pass1", new String[] {USER2});
        user2 = Peer.online(USER2, "pass2");
        Emulator.login("user1", "pass1");
        Emulator.openChat(USER2);
    }

    /** Picks an entry of the chat's menu (left soft key). */
    static void chatMenu(String key) throws InterruptedException {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString(key));
    }

    static String fieldText() {
        return ((TextField) Navigator.currentMenu().footer).getLabel().toString();
    }

    @Test
    public void a_emoticonCellGoesIntoChatFieldAndReachesPeer() throws Exception {
        chatMenu("sk.insert_emoticon");
        Emulator.waitScreen(-25);
        // The grid fills row by row: the second cell of the first row is EMOTICON_1 ":(".
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitTop(-9);
        assertEquals(":(", fieldText());
        Emulator.press(Emulator.SELECT);
        assertEquals(":(", user2.awaitMessage(USER1));
    }

    @Test
    public void b_selectSoftKeyInsertsFocusedCell() throws Exception {
        chatMenu("sk.insert_emoticon");
        Emulator.waitScreen(-25);
        // Down keeps the column: the first cell of the second row is EMOTICON_4 ":P".
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitTop(-9);
        assertEquals(":P", fieldText());
    }

    @Test
    public void c_inputModeListSetsFieldMode() throws Exception {
        Emulator.clear((TextField) Navigator.currentMenu().footer);
        chatMenu("switch.lang");
        Emulator.waitTop(-29);
        Emulator.choose("ABC");
        Emulator.waitTop(-9);
        // Capitals come only from the ABC map: in the default abc mode no tap gives them.
        Emulator.type((TextField) Navigator.currentMenu().footer, "HI");
        Emulator.press(Emulator.SELECT);
        assertEquals("HI", user2.awaitMessage(USER1));
    }

    /** Runs the task on the display's event thread, as key presses and paints run. */
    static void onEventThread(final Runnable task) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(com.aldenex.Midlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                done.countDown();
            }
        });
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        if (thrown[0] != null)
            throw new AssertionError(thrown[0]);
    }

    /** Empties the chat field and fills it with count letters, on the event thread. */
    static TextField fill(final int count) throws Exception {
        final TextField field = (TextField) Navigator.currentMenu().footer;
        onEventThread(new Runnable() {
            public void run() {
                field.setLabelText("");
                field.insertText(repeat("a", count));
            }
        });
        return field;
    }

    static String repeat(String s, int times) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < times; i++)
            b.append(s);
        return b.toString();
    }

    @Test
    public void d_spaceIsRefusedInFullMessage() throws Exception {
        fill(Navigator.theme.maxCharsPerMsg);
        Emulator.press(Navigator.theme.spaceKey.intValue());
        assertEquals(Navigator.theme.maxCharsPerMsg, fieldText().length());
    }

    /** An emoticon put in before the end of a full view leaves the cursor in view and paintable. */
    @Test
    public void e_emoticonInsertedInFullViewKeepsCursorShown() throws Exception {
        final TextField field = fill(100);
        Emulator.press(Emulator.LEFT);
        onEventThread(new Runnable() {
            public void run() {
                field.insertText(":):):):)");
                javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 60);
                field.paintLabel(0, 0, 240, 60, image.getGraphics());
            }
        });
        assertEquals(repeat("a", 99) + ":):):):)a", fieldText());
    }
}
