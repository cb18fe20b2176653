/*
 * Chats as user1 with two peers who are online contacts, checking each message from both ends: the
 * peer's awaitMessage for what the app sent, the chat screen's last item for what it shows. The
 * tests share one session and run in name order, each starting on the screen the previous one
 * left: a_ leaves user2's chat open, b_ and c_ build two conversations, d_ and e_ end them, and f_
 * opens a fresh one.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat: open a contact (-9) and send (9) to the other user; a message from the other user shows
 * the new-message popup (-24) and lands in the conversation; the conversation list (-10); end one
 * conversation (12) and all (11); a contact stays listed once through open and end chat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example", USER3 = "user3@im.example";
    static Peer user2, user3;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        Peer.contacts(USER1, "pass1", new String[] {USER2, USER3});
        user2 = Peer.online(USER2, "pass2");
        user3 = Peer.online(USER3, "pass3");
        Emulator.login("user1", "pass1");
    }

    static String lastLine() {
        Menu chat = Navigator.currentMenu();
        // The newest line of the current chat is its last item.
        return chat.getItem(chat.getItems().size() - 1).getLabel().toString();
    }

    @Test
    public void a_sentMessageReachesOtherUser() throws Exception {
        Menu chat = Emulator.openChat(USER2);
        Emulator.type((TextField) chat.footer, "hi");
        Emulator.press(Emulator.SELECT);
        assertEquals("hi", user2.awaitMessage(USER1));
        // The sent text is also echoed into the app's own chat.
        assertEquals("hi", lastLine());
    }

    @Test
    public void b_incomingMessageShowsPopupAndLandsInConversation() throws Exception {
        // "sk.return" goes back to the list without ending the chat; the count then shows an open
        // conversation does not list user2 twice.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.return"));
        assertEquals(1, Emulator.rows(Emulator.waitScreen(-5), USER2));
        user2.send(USER1, "hello there");
        Menu popup = Emulator.waitTop(-24);
        // The left soft key on the popup opens the chat with the sender.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(-9);
        assertEquals("hello there", lastLine());
    }

    @Test
    public void c_conversationListShowsConversations() throws Exception {
        user3.send(USER1, "from three");
        Emulator.waitTop(-24);
        // The right soft key dismisses the popup and leaves user2's chat open; its menu then
        // returns to the list.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.return"));
        Menu list = Emulator.waitScreen(-5);
        // The first item of the list, reached by moving up, opens the conversation list.
        Emulator.focus(list.getItem(0), Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Menu conversations = Emulator.waitScreen(-10);
        assertNotNull(Emulator.row(conversations, USER2));
        assertNotNull(Emulator.row(conversations, USER3));
    }

    @Test
    public void d_endOneConversation() throws Exception {
        Menu conversations = Emulator.waitScreen(-10);
        Emulator.focus(Emulator.row(conversations, USER3), Emulator.DOWN);
        // Ending from the focused row must remove only user3's conversation and keep user2's.
        Emulator.menu(Strings.getString("sk.end_conversation"));
        Emulator.waitScreen(-5);
        assertFalse(ChatController.account.conversations.containsKey(USER3));
        assertTrue(ChatController.account.conversations.containsKey(USER2));
    }

    @Test
    public void e_endAllConversations() throws Exception {
        Emulator.menu(Strings.getString("sk.end_all_conversations"));
        Emulator.waitScreen(-101);
        // Ending all asks first in a dialog; after the right soft key no conversation is left.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-5);
        assertTrue(ChatController.account.conversations.isEmpty());
    }

    @Test
    public void f_chatOpenedFromListAndEndedLeavesContactListedOnce() throws Exception {
        // Opens user3's chat afresh from the list, since e_ left no conversations.
        Emulator.openChat(USER3);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.choose(Strings.getString("sk.end_conversation"));
        assertEquals(1, Emulator.rows(Emulator.waitScreen(-5), USER3));
    }
}
