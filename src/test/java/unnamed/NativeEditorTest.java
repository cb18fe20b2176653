package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.aldenex.Midlet;

/**
 * The chat field's native full-screen editor (-100): the field's last input mode (T9, reached
 * with the mode key) hands each key press to a TextBox; its OK puts the edited text into the chat
 * field and returns to the chat (102), its Back returns without it. A second -100 while the editor
 * is up is dropped; a dialog arriving while the editor shows brings the canvas back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NativeEditorTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example";
    static final int KEY_2 = 50;
    static Peer user2;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        Peer.contacts(USER1, "pass1", new String[] {USER2});
        user2 = Peer.online(USER2, "pass2");
        Emulator.login("user1", "pass1");
        Emulator.openChat(USER2);
        // abc -> ABC -> 123 -> T9, the mode that opens the native editor.
        for (int i = 0; i < 3; i++)
            Emulator.press(Navigator.theme.modeKey.intValue());
    }

    static TextField field() {
        return (TextField) Navigator.currentMenu().footer;
    }

    static Displayable current() {
        return Display.getDisplay(Midlet.instance).getCurrent();
    }

    /** Waits until the host shows the native editor. */
    static TextBox awaitEditor() throws Exception {
        Emulator.await("native editor shown", new Callable() {
            public Object call() {
                return Boolean.valueOf(current() instanceof TextBox);
            }
        });
        return (TextBox) current();
    }

    /** Fires the TextBox command with the given label, as the host does for its soft key. */
    static void command(TextBox box, String label) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
        for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals(label)) {
                access.commandAction(c, box);
                return;
            }
        }
        fail("no command " + label);
    }

    @Test
    public void a_editedTextLandsInChatFieldAndReachesPeer() throws Exception {
        Emulator.press(KEY_2);
        TextBox editor = awaitEditor();
        assertEquals("a", editor.getString());
        editor.setString("typed in the editor");
        command(editor, Strings.getString("sk.confirm"));
        Emulator.waitTop(-9);
        assertSame(Navigator.getScreen(), current());
        assertEquals("typed in the editor", field().getLabel().toString());
        Emulator.press(Emulator.SELECT);
        assertEquals("typed in the editor", user2.awaitMessage(USER1));
    }

    @Test
    public void b_backLeavesFieldAsItWas() throws Exception {
        Emulator.press(KEY_2);
        TextBox editor = awaitEditor();
        editor.setString("dropped");
        command(editor, Strings.getString("sk.back"));
        Emulator.waitTop(-9);
        assertSame(Navigator.getScreen(), current());
        assertEquals("a", field().getLabel().toString());
    }

    @Test
    public void c_secondKeyBeforeEditorShowsKeepsChat() throws Exception {
        Emulator.clear(field());
        // A quick double tap: both presses reach the canvas before the editor is up, so -100
        // comes twice; the second must leave the chat to return to.
        Display.getDisplay(Midlet.instance).callSerially(new Runnable() {
            public void run() {
                Navigator.getScreen().keyPressed(KEY_2);
                Navigator.getScreen().keyPressed(KEY_2);
            }
        });
        TextBox editor = awaitEditor();
        editor.setString("after a double tap");
        command(editor, Strings.getString("sk.confirm"));
        Emulator.waitTop(-9);
        assertEquals("after a double tap", field().getLabel().toString());
    }

    @Test
    public void d_dialogWhileEditorShownBringsCanvasBack() throws Exception {
        Emulator.press(KEY_2);
        awaitEditor();
        // A second login of the same user ends the MIDlet's session; the next poll brings the
        // server's Disconnect, whose dialog must be visible over the editor.
        Peer.login(USER1, "pass1");
        Emulator.waitScreen(-101);
        assertSame(Navigator.getScreen(), current());
        assertEquals(Strings.getString("144"), Navigator.currentMenu().getItem(1).getLabel().toString());
    }
}
