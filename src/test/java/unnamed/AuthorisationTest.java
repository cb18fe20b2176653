/*
 * Drives the MIDlet through the emulator while peers logged in as other users send authorisation
 * requests, then checks the screens shown, the account's pending requests and what the requester
 * sees afterwards. The tests share one login and run in name order; a_ accepts user2, and b_
 * dismisses, reopens and declines user3's request.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An incoming authorisation request: the notice (-15), the answer screen (-16) with its
 * accept/decline selector (4), and the answer (30). Accepting adds the requester (18); declining
 * drops the request and hides user1 from the requester. A dismissed request waits in the
 * conversation list (-10).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuthorisationTest {
    static final String USER1 = "user1@im.example", USER2 = "user2@im.example", USER3 = "user3@im.example";

    @BeforeClass
    public static void start() throws Exception {
        Emulator.login("user1", "pass1");
    }

    /** user1's availability as the peer sees it. */
    static String availabilityOfUser1(Peer peer) throws Exception {
        // Builds a get request around user1's address, sends it as the peer and walks the reply
        // down fixed child tags to the string read in the last step.
        Node user = Node.create(57);
        user.addStringChild(58, USER1);
        Node get = Node.create(1042);
        get.addChild(user);
        Node value = peer.request(get).findChild(34).findChild(35).findChild(1326);
        return value.getString(36);
    }

    /** Waits for the notice of the requester's request. */
    static void notice(String requester) throws Exception {
        Menu notice = Emulator.waitTop(-15);
        // The notice's second item must be the "87" text with the requester put in for {0}, so a
        // notice for someone else fails here.
        assertEquals(Strings.format("87", new String[] {requester}), notice.getItem(1).getLabel().toString());
    }

    static boolean pending(String requester) {
        // A request left unanswered stays in the account's extraAttributes; a null collection
        // counts as no pending request.
        return ChatController.account.extraAttributes != null && ChatController.account.extraAttributes.contains(requester);
    }

    @Test
    public void a_acceptAddsRequester() throws Exception {
        Peer user2 = Peer.login(USER2, "pass2");
        user2.addContact(USER1);
        notice(USER2);
        // The left soft key on the notice opens the answer screen, whose selector starts on accept
        // ("89_0"), so the next left soft key sends accept unchanged.
        Emulator.press(Emulator.SOFT_LEFT);
        Menu answer = Emulator.waitTop(-16);
        assertEquals(Strings.getString("89_0"), answer.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_LEFT);
        Menu dialog = Emulator.waitTop(-101);
        assertEquals(Strings.format("95", new String[] {USER2}), dialog.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.await("user2 in the list", new Callable() {
            public Object call() {
                return Boolean.valueOf(Navigator.currentMenu().getAlignment() == -5
                        && Emulator.row(Navigator.currentMenu(), USER2) != null);
            }
        });
        // Accepting must also clear the request from the pending set.
        assertFalse(pending(USER2));
    }

    @Test
    public void b_dismissedRequestWaitsAndDeclineDropsIt() throws Exception {
        Peer user3 = Peer.login(USER3, "pass3");
        // Read before the request so that the NOT_AVAILABLE reading at the end shows the decline
        // changed what user3 sees.
        assertEquals("AVAILABLE", availabilityOfUser1(user3));
        user3.addContact(USER1);
        notice(USER3);
        // The right soft key dismisses the notice without answering, so the request must stay
        // pending.
        Emulator.press(Emulator.SOFT_RIGHT);
        Menu list = Emulator.waitScreen(-5);
        assertTrue(pending(USER3));
        // The first item of the contact list, reached by moving up, opens the conversation list,
        // where the pending request has a row for user3.
        Emulator.focus(list.getItem(0), Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Menu conversations = Emulator.waitScreen(-10);
        Emulator.focus(Emulator.item(conversations, USER3), Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Menu answer = Emulator.waitTop(-16);
        FormItem selector = answer.getItem(1);
        Emulator.focus(selector, Emulator.DOWN);
        // One press right moves the selector from accept to decline ("89_1").
        Emulator.press(Emulator.RIGHT);
        assertEquals(Strings.getString("89_1"), selector.getLabel().toString());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.await("request dropped", new Callable() {
            public Object call() {
                return Boolean.valueOf(!pending(USER3) && Navigator.topMenu().getAlignment() == -5);
            }
        });
        assertEquals("NOT_AVAILABLE", availabilityOfUser1(user3));
        // A declined requester must not be added as a contact.
        assertFalse(ChatController.account.contacts.containsKey(USER3));
    }
}
