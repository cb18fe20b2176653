package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The WBXML coding every server exchange rests on: a tree written by Node.serialize reads back
 * the same with Node.parse.
 */
public class NodeTest {

    @Test
    public void loginRequestTreeRoundTrips() throws Exception {
        Node message = Node.create(9);
        message.setAttribute(8, "1.1");
        Node login = Node.create(285);
        login.addStringChild(58, "user1");
        Node clientId = Node.create(10);
        clientId.addStringChild(55, "Carrier:J2ME:1.0");
        login.addChild(clientId);
        login.addStringChild(289, "pass word \u00e9\u20ac");
        login.addIntChild(774, 20480);
        login.addBoolChild(267, true);
        login.addBoolChild(262, false);
        message.addChild(login);

        byte[] bytes = Node.serialize(message);
        Node back = Node.parse(bytes, bytes.length);

        assertNotNull(back);
        assertEquals("1.1", back.text);
        Node readLogin = back.findChild(285);
        assertNotNull(readLogin);
        assertEquals("user1", readLogin.getString(58));
        assertEquals("Carrier:J2ME:1.0", readLogin.findChild(10).getString(55));
        assertEquals("pass word \u00e9\u20ac", readLogin.getString(289));
        assertEquals(20480, readLogin.findChild(774).intValue);
        assertTrue(readLogin.findChild(267).boolValue);
        assertFalse(readLogin.findChild(262).boolValue);
        assertEquals(6, readLogin.getChildren().length);
    }

    /** Header with a string table "1.1\0", then the given body. */
    private static byte[] message(int... body) {
        int[] head = {3, 1, 0x6A, 4, '1', '.', '1', 0};
        byte[] bytes = new byte[head.length + body.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i < head.length ? head[i] : body[i - head.length]);
        }
        return bytes;
    }

    @Test
    public void tableReferencesOpaqueTextAndLowIndicesRead() throws Exception {
        // WV-CSP-Message whose attribute value starts with a string-table reference, holding
        // Session{UserID as opaque text "abc"}.
        byte[] bytes = message(0xC9, 0x83, 0, 1, 0x6D, 0x7A, 0xC3, 3, 'a', 'b', 'c', 1, 1, 1);
        Node back = Node.parse(bytes, bytes.length);
        assertEquals("1.1", back.text);
        assertEquals("abc", back.findChild(45).getString(58));

        // "application/" is known string 3, the same byte as the inline-string token.
        Node written = Node.create(9);
        written.addStringChild(16, "application/");
        written.addStringChild(58, "user1");
        bytes = Node.serialize(written);
        back = Node.parse(bytes, bytes.length);
        assertEquals("application/", back.getString(16));
        assertEquals("user1", back.getString(58));
    }

    @Test
    public void parsedMessageWritesBackTheSame() throws Exception {
        // Inline attribute text "T" (a known string) and an empty Session with its content bit.
        byte[] bytes = message(0xC9, 3, 'T', 0, 1, 0x6D, 1, 1);
        bytes = Node.serialize(Node.parse(bytes, bytes.length));
        Node back = Node.parse(bytes, bytes.length);
        assertEquals("T", back.text);
        assertNotNull(back.findChild(45));
    }
}
