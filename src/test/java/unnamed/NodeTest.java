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
        message.setTag(8, "1.1");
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
}
