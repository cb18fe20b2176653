package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A second user, played by the test: CSP requests over HTTP to the IMPS stand-in, built with
 * Node as the client builds them.
 */
class Peer {
    final String userId;
    private String sessionId;
    private int transactionId;

    private Peer(String userId) {
        this.userId = userId;
    }

    static Peer login(String userId, String password) throws Exception {
        Peer peer = new Peer(userId);
        Node login = Node.create(285);
        login.addStringChild(58, userId);
        login.addStringChild(289, password);
        Node response = peer.request(login);
        assertEquals(200, response.findChild(42).findChild(11).intValue);
        peer.sessionId = response.getString(47);
        return peer;
    }

    /** Logs in and publishes AVAILABLE, so the user shows online to those who list it. */
    static Peer online(String userId, String password) throws Exception {
        Peer peer = login(userId, password);
        peer.presence("AVAILABLE", "Available");
        return peer;
    }

    /** Puts the given users into the user's contact list on the server, as another phone would. */
    static void contacts(String userId, String password, String[] ids) throws Exception {
        Peer peer = login(userId, password);
        for (int i = 0; i < ids.length; i++)
            peer.addContact(ids[i]);
        peer.logout();
    }

    /** Sends one primitive in its own transaction and returns the reply's primitive. */
    Node request(Node primitive) throws Exception {
        Node reply = post(Node.serialize(envelope(sessionId, "Request", "p" + (++transactionId), primitive)));
        return reply == null ? null : reply.findChild(45).findChild(50).findChild(51).getChildren()[0];
    }

    /** One CSP message holding one transaction, in the form the client writes. */
    static Node envelope(String sessionId, String mode, String transactionId, Node primitive) {
        Node descriptor = Node.create(46);
        descriptor.addStringChild(48, sessionId == null ? "Outband" : "Inband");
        descriptor.addStringChild(47, sessionId);
        Node transactionDescriptor = Node.create(52);
        transactionDescriptor.addStringChild(54, mode);
        transactionDescriptor.addStringChild(53, transactionId);
        Node content = Node.create(51);
        content.setAttribute(10, "1.1");
        content.addChild(primitive);
        Node transaction = Node.create(50);
        transaction.addChild(transactionDescriptor);
        transaction.addChild(content);
        Node session = Node.create(45);
        session.addChild(descriptor);
        session.addChild(transaction);
        Node message = Node.create(9);
        message.setAttribute(8, "1.1");
        message.addChild(session);
        return message;
    }

    private static Node post(byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Emulator.imps.getPort() + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            bytes.write(b);
        in.close();
        return bytes.size() == 0 ? null : Node.parse(bytes.toByteArray(), bytes.size());
    }

    void send(String to, String text) throws Exception {
        Node user = Node.create(57);
        user.addStringChild(58, to);
        Node recipient = Node.create(39);
        recipient.addChild(user);
        Node info = Node.create(1555);
        info.addChild(recipient);
        Node send = Node.create(1559);
        send.addChild(info);
        send.addStringChild(13, text);
        assertEquals(200, request(send).findChild(42).findChild(11).intValue);
    }

    /** Polls until a server request with the given primitive code arrives; null after 15 s. */
    Node await(int code) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Node reply = request(Node.create(290));
            if (reply != null && (reply.flags & 0xff3f) == code)
                return reply;
            if (reply == null)
                Thread.sleep(200);
        }
        return null;
    }

    /** The text of the next message from the given user. */
    String awaitMessage(String from) throws Exception {
        for (Node message; (message = await(1557)) != null;)
            if (from.equals(message.findChild(1555).findChild(44).findChild(57).getString(58)))
                return message.getString(13);
        fail("no message from " + from + " to " + userId);
        return null;
    }

    /** Publishes availability (AVAILABLE or NOT_AVAILABLE) and a status text. */
    void presence(String availability, String statusText) throws Exception {
        Node list = Node.create(35);
        list.setAttribute(9, "1.1");
        list.addChild(value(1326, availability));
        list.addChild(value(1323, statusText));
        Node update = Node.create(1052);
        update.addChild(list);
        request(update);
    }

    private static Node value(int tag, String text) {
        Node node = Node.create(tag);
        node.addBoolChild(38, true);
        node.addStringChild(36, text);
        return node;
    }

    /** Adds the user to this peer's own contact list. */
    void addContact(String id) throws Exception {
        Node nickName = Node.create(32);
        nickName.addStringChild(30, id);
        nickName.addStringChild(58, id);
        Node add = Node.create(7);
        add.addChild(nickName);
        Node manage = Node.create(1046);
        manage.addStringChild(12, "wv:" + userId + "/~pep1.0_privatelist");
        manage.addChild(add);
        manage.addBoolChild(310, true);
        assertEquals(200, request(manage).findChild(42).findChild(11).intValue);
    }

    void logout() throws Exception {
        request(Node.create(287));
    }
}
