/*
 * STAND-IN, not a real IMPS / Wireless Village server: a small working CSP 1.1 server for the
 * MIDlet, on 127.0.0.1 only, that speaks the WBXML subset the client sends and reads
 * (ProtocolRequests builds the requests, StanzaHandler reads the replies). It reuses the
 * project's Node and ValueCodec for the coding, so it writes exactly what the client parses
 * (integers as decimal STR_I, empty elements without the content bit, page 8 never used).
 *
 * What it keeps, in memory while it runs: users and plain-text passwords from a data file
 * (lines "userid=password"), one session per user, one contact list per user, block lists,
 * presence, presence authorisation answers, queued server requests per session and messages
 * waiting for an offline user. Server requests (NewMessage, PresenceNotification-Request,
 * PresenceAuth-Request) are queued per session and handed out in poll replies; a session that
 * advertised the WAPSMS CIR method gets one UDP datagram on 127.0.0.1:cirPort when something new
 * waits for it. Never packed into the MIDlet jar.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each POST body is parsed into a Node tree, and all transactions of one message are handled while
 * holding the server's lock, so accounts, sessions and counters change for one request at a time.
 * A LoginRequest opens a session and is answered Outband; any other primitive must name a live
 * session, or the whole reply becomes a single Disconnect with code 604. Server requests go
 * through enqueue into the target session's queue. A PollingRequest moves them to unacked, and a
 * client Response with the same TransactionID removes them; ending a session puts messages still
 * queued or unacked back into the account's inbox. enqueue also sends a wake-up datagram to a
 * WAPSMS session other than the one being served, at most once until that session polls again. A
 * reply that carries transactions while more items wait gets Poll=T on its last descriptor, and a
 * reply with no transactions goes out as HTTP 200 with no body.
 */
public class ImpsServer {

    public static final int DEFAULT_PORT = 38004;
    public static final int DEFAULT_CIR_PORT = 16130;
    public static final String DEFAULT_USERS_FILE = "stubs/imps-users.txt";
    static final String CONTENT_TYPE = "application/vnd.wv.csp.wbxml";

    // Tag codes as Node keeps them: page << 8 | token.
    static final int ACCEPTANCE = 5, ADD_LIST = 6, ADD_NICK_LIST = 7, CLIENT_ID = 10, CODE = 11,
            CONTACT_LIST = 12, CONTENT_DATA = 13, CONTENT_SIZE = 15, ENTITY_LIST = 20, IN_USE = 24,
            MESSAGE_ID = 27, MSISDN = 29, NAME = 30, NICK_LIST = 31, NICK_NAME = 32, POLL = 33,
            PRESENCE = 34, PRESENCE_SUB_LIST = 35, PRESENCE_VALUE = 36, PROPERTY = 37, QUALIFIER = 38,
            RECIPIENT = 39, REMOVE_LIST = 40, REMOVE_NICK_LIST = 41, RESULT = 42, SENDER = 44,
            SESSION = 45, SESSION_DESCRIPTOR = 46, SESSION_ID = 47, SESSION_TYPE = 48, STATUS = 49,
            TRANSACTION = 50, TRANSACTION_CONTENT = 51, TRANSACTION_DESCRIPTOR = 52,
            TRANSACTION_ID = 53, TRANSACTION_MODE = 54, URL = 55, USER = 57, USER_ID = 58, VALUE = 61,
            CAPABILITY_LIST = 266, CAPABILITY_REQUEST = 267, CLIENT_CAPABILITY_REQUEST = 268,
            CLIENT_CAPABILITY_RESPONSE = 269, DISCONNECT = 272, LOGIN_REQUEST = 285,
            LOGIN_RESPONSE = 286, LOGOUT_REQUEST = 287, PASSWORD = 289, POLLING_REQUEST = 290,
            SERVICE_REQUEST = 302, SERVICE_RESPONSE = 303, RECEIVE_LIST = 310,
            INITIAL_DELIVERY_METHOD = 779, MULTI_TRANS = 780, SUPPORTED_BEARER = 783,
            SUPPORTED_CIR_METHOD = 784,
            CONTACT_LIST_PROPERTIES = 1030, DEFAULT_CONTACT_LIST = 1034, GET_LIST_REQUEST = 1040,
            GET_LIST_RESPONSE = 1041, GET_PRESENCE_REQUEST = 1042, GET_PRESENCE_RESPONSE = 1043,
            LIST_MANAGE_REQUEST = 1046, LIST_MANAGE_RESPONSE = 1047, PRESENCE_AUTH_REQUEST = 1049,
            PRESENCE_AUTH_USER = 1050, PRESENCE_NOTIFICATION_REQUEST = 1051,
            UPDATE_PRESENCE_REQUEST = 1052, SUBSCRIBE_PRESENCE_REQUEST = 1053,
            ALIAS = 1288, ONLINE_STATUS = 1313, STATUS_TEXT = 1323, USER_AVAILABILITY = 1326,
            BLOCK_LIST = 1541, BLOCK_ENTITY_REQUEST = 1542, GET_BLOCKED_LIST_REQUEST = 1547,
            GET_BLOCKED_LIST_RESPONSE = 1548, MESSAGE_INFO = 1555,
            NEW_MESSAGE = 1557, SEND_MESSAGE_REQUEST = 1559, SEND_MESSAGE_RESPONSE = 1560;
    /** Node keeps the content (0x40) and attribute (0x80) bits in flags; keys compare without them. */
    private static final int KEY_MASK = 0xff3f;

    // Result codes. The client maps 403/409 on login to its "wrong login details" error.
    static final int OK = 200, BAD_REQUEST = 400, INVALID_PASSWORD = 409, UNKNOWN_USER = 531,
            INVALID_SESSION = 604, UNKNOWN_LIST = 700;

    /** Presence entries per PresenceNotification-Request, to keep each reply small. */
    private static final int PRESENCES_PER_NOTIFICATION = 20;
    /** Upper bound on transactions per reply, whatever MultiTrans the client asks for. */
    private static final int MAX_TRANSACTIONS = 5;

    /** A user: password, contact list, block list, presence and what waits for the next login. */
    private static final class Account {
        final String id;
        final String password;
        final ContactList list;
        final Set<String> blocked = new LinkedHashSet<String>();
        /** Users refused in a PresenceAuth-User answer: they see this user offline. */
        final Set<String> denied = new HashSet<String>();
        /** Users that added this one and wait for an answer; re-sent at each login until answered. */
        final Set<String> authRequests = new LinkedHashSet<String>();
        /** Messages that arrived while this user had no session. */
        final List<StoredMessage> inbox = new ArrayList<StoredMessage>();
        String availability;
        String statusText;
        String alias;
        Session session;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
            list = new ContactList("wv:" + id + "/~pep1.0_privatelist", "Friends");
        }

        boolean hasContact(String userId) {
            return list.nicks.containsKey(userId);
        }
    }

    private static final class ContactList {
        final String id;
        final String displayName;
        /** user id -> nickname, in the order added */
        final Map<String, String> nicks = new LinkedHashMap<String, String>();

        ContactList(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    private static final class Session {
        final String id;
        final Account account;
        boolean wapSms;
        int multiTrans = 1;
        /** users named in this session's SubscribePresence requests */
        final Set<String> subscribed = new HashSet<String>();
        /** presence attributes asked for in the last SubscribePresence; null = all */
        Set<Integer> presenceAttributes;
        final LinkedList<Outgoing> queue = new LinkedList<Outgoing>();
        /** server requests handed out and not yet answered, by TransactionID */
        final Map<String, Outgoing> unacked = new LinkedHashMap<String, Outgoing>();
        boolean wakeUpPending;

        Session(String id, Account account) {
            this.id = id;
            this.account = account;
        }
    }

    /** A server request waiting for (or handed to) a session. */
    private static final class Outgoing {
        final String transactionId;
        final Node content;
        /** the message a NewMessage carries, so it can go back to the inbox; else null */
        final StoredMessage message;

        Outgoing(String transactionId, Node content, StoredMessage message) {
            this.transactionId = transactionId;
            this.content = content;
            this.message = message;
        }
    }

    private static final class StoredMessage {
        final String id;
        final String sender;
        final String recipient;
        final String text;

        StoredMessage(String id, String sender, String recipient, String text) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
        }
    }

    /** One reply message under construction: an envelope and the transactions added to it. */
    private static final class Reply {
        final Node message = Node.create(9);
        final Node session = Node.create(SESSION);
        Node lastDescriptor;
        int size;

        Reply(String sessionType, String sessionId) {
            message.setAttribute(8, "1.1");
            Node descriptor = Node.create(SESSION_DESCRIPTOR);
            descriptor.addStringChild(SESSION_TYPE, sessionType);
            descriptor.addStringChild(SESSION_ID, sessionId);
            session.addChild(descriptor);
            message.addChild(session);
        }

        void add(String mode, String transactionId, Node content) {
            Node descriptor = Node.create(TRANSACTION_DESCRIPTOR);
            descriptor.addStringChild(TRANSACTION_MODE, mode);
            descriptor.addStringChild(TRANSACTION_ID, transactionId);
            Node body = Node.create(TRANSACTION_CONTENT);
            body.setAttribute(10, "1.1");
            body.addChild(content);
            Node transaction = Node.create(TRANSACTION);
            transaction.addChild(descriptor);
            transaction.addChild(body);
            session.addChild(transaction);
            lastDescriptor = descriptor;
            size++;
        }

        byte[] bytes() throws IOException {
            return size == 0 ? new byte[0] : Node.serialize(message);
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final int cirPort;
    private final DatagramSocket cirSocket;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;
    private int sessionCounter;
    private int transactionCounter;
    private int messageCounter;
    /** The session whose request is being handled: it learns of new items through Poll=T. */
    private Session current;
    private volatile boolean verbose;

    private ImpsServer(Map<String, String> users, int cirPort) throws IOException {
        for (Map.Entry<String, String> user : users.entrySet()) {
            accounts.put(user.getKey(), new Account(user.getKey(), user.getValue()));
        }
        this.cirPort = cirPort;
        cirSocket = cirPort > 0 ? new DatagramSocket(new InetSocketAddress(loopback(), 0)) : null;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with SMS wake-ups to port 16130. */
    public static ImpsServer start(int port, String usersFile) throws IOException {
        return start(port, usersFile, DEFAULT_CIR_PORT);
    }

    /** As start(port, usersFile); cirPort 0 or less turns the SMS wake-up off. */
    public static ImpsServer start(int port, String usersFile, int cirPort) throws IOException {
        ImpsServer server = new ImpsServer(readUsers(usersFile), cirPort);
        server.http = HttpServer.create(new InetSocketAddress(loopback(), port), 0);
        server.http.createContext("/", server::handle);
        server.executor = Executors.newFixedThreadPool(4);
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (cirSocket != null) {
            cirSocket.close();
        }
    }

    /** Prints one line per request and per queued server request to stdout. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Usage: ImpsServer [port [usersFile [cirPort]]]; defaults 38004, stubs/imps-users.txt, 16130. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String users = args.length > 1 ? args[1] : DEFAULT_USERS_FILE;
        int cir = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_CIR_PORT;
        ImpsServer server = start(port, users, cir);
        server.setVerbose(true);
        System.out.println("IMPS stand-in on http://127.0.0.1:" + server.getPort() + "/ with "
                + server.accounts.size() + " users; SMS wake-up to 127.0.0.1:" + cir);
    }

    /** Lines "userid=password"; blank lines and lines starting with '#' are skipped. */
    static Map<String, String> readUsers(String file) throws IOException {
        Map<String, String> users = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            int split = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || split <= 0) {
                continue;
            }
            users.put(userId(line.substring(0, split)), line.substring(split + 1));
        }
        return users;
    }

    private static InetAddress loopback() throws IOException {
        return InetAddress.getByName("127.0.0.1");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] reply;
            try {
                reply = process(readAll(exchange.getRequestBody()));
            } catch (RuntimeException e) {
                log("bad request: " + e);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    // ---------------------------------------------------------------- dispatch

    /** Handles one WV-CSP-Message and returns the reply bytes (empty: nothing to say). */
    byte[] process(byte[] body) throws IOException {
        Node message = Node.parse(body, body.length);
        Node session = message == null ? null : message.findChild(SESSION);
        Node descriptor = session == null ? null : session.findChild(SESSION_DESCRIPTOR);
        Node[] transactions = session == null ? null : session.getNodes(TRANSACTION);
        if (descriptor == null || transactions == null) {
            throw new IllegalArgumentException("not a WV-CSP-Message with a transaction");
        }
        String sessionId = descriptor.getString(SESSION_ID);
        synchronized (this) {
            try {
                return processTransactions(sessionId, transactions).bytes();
            } finally {
                current = null;
            }
        }
    }

    private Reply processTransactions(String sessionId, Node[] transactions) {
        Reply reply = null;
        Session session = null;
        boolean polled = false;
        for (Node transaction : transactions) {
            Node descriptor = transaction.findChild(TRANSACTION_DESCRIPTOR);
            Node content = transaction.findChild(TRANSACTION_CONTENT);
            if (descriptor == null || content == null || content.getChildren() == null) {
                throw new IllegalArgumentException("transaction without descriptor or content");
            }
            String mode = descriptor.getString(TRANSACTION_MODE);
            String transactionId = descriptor.getString(TRANSACTION_ID);
            Node primitive = content.getChildren()[0];
            int code = primitive.flags & KEY_MASK;
            if (code == LOGIN_REQUEST) {
                reply = new Reply("Outband", null);
                reply.add("Response", transactionId, login(primitive));
                continue;
            }
            session = sessionId == null ? null : sessions.get(sessionId);
            if (session == null) {
                // Unknown, logged out or replaced by a newer login: tell the client it is gone.
                log("request in unknown session " + sessionId);
                Reply gone = new Reply("Inband", sessionId);
                gone.add("Request", nextTransactionId(), disconnect(INVALID_SESSION));
                return gone;
            }
            current = session;
            if (reply == null) {
                reply = new Reply("Inband", session.id);
            }
            log(session.account.id + " -> " + mode + " " + code + " #" + transactionId);
            if ("Response".equals(mode)) {
                // The client's answer (Status or MessageDelivered) to one of our requests.
                session.unacked.remove(transactionId);
            } else if (code == POLLING_REQUEST) {
                session.wakeUpPending = false;
                polled = true;
            } else {
                reply.add("Response", transactionId, request(session, code, primitive));
            }
        }
        if (session != null && sessions.get(session.id) == session) {
            if (polled) {
                handOut(reply, session);
            }
            if (reply.size > 0 && !session.queue.isEmpty()) {
                reply.lastDescriptor.addBoolChild(POLL, true); // more waits: poll again now
            }
        }
        return reply;
    }

    /** A poll reply: queued server requests, as many as the session's MultiTrans allows. */
    private void handOut(Reply reply, Session session) {
        int max = Math.max(1, Math.min(session.multiTrans, MAX_TRANSACTIONS));
        while (reply.size < max && !session.queue.isEmpty()) {
            Outgoing item = session.queue.removeFirst();
            session.unacked.put(item.transactionId, item);
            reply.add("Request", item.transactionId, item.content);
        }
    }

    private Node request(Session s, int code, Node p) {
        switch (code) {
            case SERVICE_REQUEST:
                return serviceResponse(p);
            case CLIENT_CAPABILITY_REQUEST:
                return clientCapability(s, p);
            case GET_PRESENCE_REQUEST:
                return getPresence(s, p);
            case GET_BLOCKED_LIST_REQUEST:
                return getBlockedList(s);
            case GET_LIST_REQUEST:
                return getList(s);
            case LIST_MANAGE_REQUEST:
                return listManage(s, p);
            case SUBSCRIBE_PRESENCE_REQUEST:
                return subscribePresence(s, p);
            case UPDATE_PRESENCE_REQUEST:
                return updatePresence(s, p);
            case BLOCK_ENTITY_REQUEST:
                return blockEntity(s, p);
            case PRESENCE_AUTH_USER:
                return presenceAuthUser(s, p);
            case SEND_MESSAGE_REQUEST:
                return sendMessage(s, p);
            case LOGOUT_REQUEST:
                endSession(s, true);
                return disconnect(OK);
            default:
                return status(BAD_REQUEST);
        }
    }

    // ---------------------------------------------------------------- session

    private Node login(Node p) {
        String userId = userId(p.getString(USER_ID));
        Account account = userId == null ? null : accounts.get(userId);
        Node response = Node.create(LOGIN_RESPONSE);
        if (account == null || !account.password.equals(p.getString(PASSWORD))) {
            log("login refused for " + userId);
            response.addChild(result(INVALID_PASSWORD));
            return response;
        }
        Session old = account.session;
        if (old != null) {
            // One session per user: the old one gets a Disconnect on its next request.
            endSession(old, false);
            wakeUp(old);
        }
        String id = "sid" + (++sessionCounter) + "x" + Integer.toHexString(random.nextInt() & 0x7fffffff);
        Session session = new Session(id, account);
        sessions.put(id, session);
        account.session = session;
        for (StoredMessage waiting : account.inbox) {
            enqueue(session, newMessage(waiting), waiting);
        }
        account.inbox.clear();
        for (String requester : account.authRequests) {
            enqueue(session, authRequest(requester), null);
        }
        log("login " + userId + " session " + id);
        if (old == null) {
            notifyWatchers(account); // now online
        }
        response.addChild(result(OK));
        response.addStringChild(SESSION_ID, id);
        response.addBoolChild(CAPABILITY_REQUEST, true);
        return response;
    }

    /** Drops the session; undelivered messages go back to the inbox. */
    private void endSession(Session s, boolean goesOffline) {
        sessions.remove(s.id);
        Account account = s.account;
        if (account.session == s) {
            account.session = null;
        }
        List<StoredMessage> undelivered = new ArrayList<StoredMessage>();
        for (Outgoing item : s.unacked.values()) {
            if (item.message != null) {
                undelivered.add(item.message);
            }
        }
        for (Outgoing item : s.queue) {
            if (item.message != null) {
                undelivered.add(item.message);
            }
        }
        account.inbox.addAll(0, undelivered);
        log("session " + s.id + " of " + account.id + " ended");
        if (goesOffline) {
            // Availability and status text belong to the session; the alias stays.
            account.availability = null;
            account.statusText = null;
            notifyWatchers(account);
        }
    }

    private Node serviceResponse(Node p) {
        Node response = Node.create(SERVICE_RESPONSE);
        response.addChild(clientId(p.findChild(CLIENT_ID)));
        return response;
    }

    private Node clientCapability(Session s, Node p) {
        Node capabilities = p.findChild(CAPABILITY_LIST);
        if (capabilities != null) {
            String[] methods = capabilities.getStrings(SUPPORTED_CIR_METHOD);
            s.wapSms = methods != null && Arrays.asList(methods).contains("WAPSMS");
            Node multiTrans = capabilities.findChild(MULTI_TRANS);
            if (multiTrans != null && multiTrans.intValue > 0) {
                s.multiTrans = multiTrans.intValue;
            }
        }
        Node agreed = Node.create(CAPABILITY_LIST);
        agreed.addStringChild(INITIAL_DELIVERY_METHOD, "P");
        agreed.addIntChild(MULTI_TRANS, Math.min(s.multiTrans, MAX_TRANSACTIONS));
        agreed.addStringChild(SUPPORTED_BEARER, "HTTP");
        if (s.wapSms) {
            agreed.addStringChild(SUPPORTED_CIR_METHOD, "WAPSMS");
        }
        Node response = Node.create(CLIENT_CAPABILITY_RESPONSE);
        response.addChild(clientId(p.findChild(CLIENT_ID)));
        response.addChild(agreed);
        return response;
    }

    // ---------------------------------------------------------------- contact list

    private Node getList(Session s) {
        Node response = Node.create(GET_LIST_RESPONSE);
        response.addStringChild(CONTACT_LIST, s.account.list.id);
        response.addStringChild(DEFAULT_CONTACT_LIST, s.account.list.id);
        return response;
    }

    private Node listManage(Session s, Node p) {
        Account account = s.account;
        Node response = Node.create(LIST_MANAGE_RESPONSE);
        ContactList list = account.list;
        if (!list.id.equals(p.getString(CONTACT_LIST))) {
            response.addChild(result(UNKNOWN_LIST));
            return response;
        }
        Map<String, String> additions = new LinkedHashMap<String, String>();
        Node add = p.findChild(ADD_NICK_LIST);
        if (add != null) {
            for (Node nick : nodes(add, NICK_NAME)) {
                String id = userId(nick.getString(USER_ID));
                String name = nick.getString(NAME);
                additions.put(id, name == null || name.isEmpty() ? id : name);
            }
            for (String bare : strings(add, USER_ID)) {
                additions.put(userId(bare), userId(bare));
            }
        }
        for (String id : additions.keySet()) {
            if (id == null || !accounts.containsKey(id)) {
                response.addChild(result(UNKNOWN_USER));
                return response;
            }
        }
        for (Map.Entry<String, String> addition : additions.entrySet()) {
            String id = addition.getKey();
            boolean isNew = !list.nicks.containsKey(id);
            list.nicks.put(id, addition.getValue());
            account.denied.remove(id);
            if (isNew) {
                askAuthorisation(accounts.get(id), account);
            }
        }
        Node remove = p.findChild(REMOVE_NICK_LIST);
        if (remove != null) {
            for (String removed : strings(remove, USER_ID)) {
                String id = userId(removed);
                list.nicks.remove(id);
                s.subscribed.remove(id);
            }
        }
        response.addChild(result(OK));
        Node receiveList = p.findChild(RECEIVE_LIST);
        if (receiveList != null && receiveList.boolValue) {
            Node nickList = Node.create(NICK_LIST);
            for (Map.Entry<String, String> entry : list.nicks.entrySet()) {
                Node nick = Node.create(NICK_NAME);
                nick.addStringChild(NAME, entry.getValue());
                nick.addStringChild(USER_ID, entry.getKey());
                nickList.addChild(nick);
            }
            response.addChild(nickList);
        }
        Node property = Node.create(PROPERTY);
        property.addStringChild(NAME, "DisplayName");
        property.addStringChild(VALUE, list.displayName);
        Node properties = Node.create(CONTACT_LIST_PROPERTIES);
        properties.addChild(property);
        response.addChild(properties);
        return response;
    }

    /** target is asked whether requester may see it, unless target blocks or already lists requester. */
    private void askAuthorisation(Account target, Account requester) {
        if (target == requester || target.blocked.contains(requester.id) || target.hasContact(requester.id)) {
            return;
        }
        if (target.authRequests.add(requester.id) && target.session != null) {
            enqueue(target.session, authRequest(requester.id), null);
        }
    }

    private Node presenceAuthUser(Session s, Node p) {
        Account account = s.account;
        String requesterId = userId(p.getString(USER_ID));
        Account requester = requesterId == null ? null : accounts.get(requesterId);
        if (requester == null) {
            return status(UNKNOWN_USER);
        }
        Node acceptance = p.findChild(ACCEPTANCE);
        account.authRequests.remove(requesterId);
        boolean changed = acceptance != null && acceptance.boolValue
                ? account.denied.remove(requesterId) : account.denied.add(requesterId);
        if (changed) {
            presenceChangedFor(account, requester);
        }
        return status(OK);
    }

    // ---------------------------------------------------------------- block list

    private Node getBlockedList(Session s) {
        Node blockList = Node.create(BLOCK_LIST);
        blockList.addBoolChild(IN_USE, true);
        if (!s.account.blocked.isEmpty()) {
            Node entities = Node.create(ENTITY_LIST);
            for (String id : s.account.blocked) {
                // Bare ids: the client keeps these as they come (StanzaHandler, case 1548).
                entities.addStringChild(USER_ID, id);
            }
            blockList.addChild(entities);
        }
        Node response = Node.create(GET_BLOCKED_LIST_RESPONSE);
        response.addChild(blockList);
        return response;
    }

    private Node blockEntity(Session s, Node p) {
        Account account = s.account;
        Node blockList = p.findChild(BLOCK_LIST);
        if (blockList == null) {
            return status(BAD_REQUEST);
        }
        List<String> toBlock = userIds(strings(blockList.findChild(ADD_LIST), USER_ID));
        List<String> toUnblock = userIds(strings(blockList.findChild(REMOVE_LIST), USER_ID));
        List<String> all = new ArrayList<String>(toBlock);
        all.addAll(toUnblock);
        for (String id : all) {
            if (id == null || !accounts.containsKey(id)) {
                return status(UNKNOWN_USER);
            }
        }
        for (String id : toBlock) {
            if (account.blocked.add(id)) {
                presenceChangedFor(account, accounts.get(id));
            }
        }
        for (String id : toUnblock) {
            if (account.blocked.remove(id)) {
                presenceChangedFor(account, accounts.get(id));
            }
        }
        return status(OK);
    }

    // ---------------------------------------------------------------- presence

    private Node getPresence(Session s, Node p) {
        Node response = Node.create(GET_PRESENCE_RESPONSE);
        Set<String> ids = targets(s.account, p);
        Set<Integer> attributes = requestedAttributes(p);
        List<Node> found = new ArrayList<Node>();
        for (String id : ids) {
            Account user = accounts.get(id);
            if (user != null) {
                found.add(presence(user, s.account, attributes));
            }
        }
        response.addChild(result(found.size() == ids.size() ? OK : UNKNOWN_USER));
        for (Node presence : found) {
            response.addChild(presence);
        }
        return response;
    }

    private Node subscribePresence(Session s, Node p) {
        s.presenceAttributes = requestedAttributes(p);
        Set<String> ids = targets(s.account, p);
        List<Account> known = new ArrayList<Account>();
        for (String id : ids) {
            Account user = accounts.get(id);
            if (user != null) {
                s.subscribed.add(id);
                known.add(user);
            }
        }
        notifyPresence(s, known);
        return status(known.size() == ids.size() ? OK : UNKNOWN_USER);
    }

    private Node updatePresence(Session s, Node p) {
        Account account = s.account;
        Node sub = p.findChild(PRESENCE_SUB_LIST);
        if (sub != null) {
            account.availability = presenceValue(sub, USER_AVAILABILITY, account.availability);
            account.statusText = presenceValue(sub, STATUS_TEXT, account.statusText);
            account.alias = presenceValue(sub, ALIAS, account.alias);
        }
        notifyWatchers(account);
        return status(OK);
    }

    /** The new value of one attribute: unchanged when absent from the update. */
    private static String presenceValue(Node sub, int tag, String old) {
        Node attribute = sub.findChild(tag);
        return attribute == null ? old : attribute.getString(PRESENCE_VALUE);
    }

    /** Users named by User/UserID and by ContactList (the members of the caller's own list). */
    private Set<String> targets(Account owner, Node p) {
        Set<String> ids = new LinkedHashSet<String>();
        for (Node user : nodes(p, USER)) {
            String id = userId(user.getString(USER_ID));
            if (id != null) {
                ids.add(id);
            }
        }
        for (String listId : strings(p, CONTACT_LIST)) {
            if (owner.list.id.equals(listId)) {
                ids.addAll(owner.list.nicks.keySet());
            }
        }
        return ids;
    }

    /** The attribute tags named in the request's PresenceSubList; null (all) when none. */
    private static Set<Integer> requestedAttributes(Node p) {
        Node sub = p.findChild(PRESENCE_SUB_LIST);
        if (sub == null || sub.getChildren() == null) {
            return null;
        }
        Set<Integer> tags = new HashSet<Integer>();
        for (Node attribute : sub.getChildren()) {
            tags.add(attribute.flags & KEY_MASK);
        }
        return tags;
    }

    /** Is viewer's session watching user: subscribed to it, or has it in the contact list? */
    private static boolean watches(Session viewer, Account user) {
        return viewer != null && viewer.account != user
                && (viewer.subscribed.contains(user.id) || viewer.account.hasContact(user.id));
    }

    private void notifyWatchers(Account user) {
        for (Session viewer : sessions.values()) {
            if (watches(viewer, user)) {
                notifyPresence(viewer, Collections.singletonList(user));
            }
        }
    }

    /** What viewer may see of user changed (block, authorisation answer). */
    private void presenceChangedFor(Account user, Account viewer) {
        if (watches(viewer.session, user)) {
            notifyPresence(viewer.session, Collections.singletonList(user));
        }
    }

    private void notifyPresence(Session viewer, Collection<Account> users) {
        Node notification = null;
        for (Account user : users) {
            if (notification == null) {
                notification = Node.create(PRESENCE_NOTIFICATION_REQUEST);
            }
            notification.addChild(presence(user, viewer.account, viewer.presenceAttributes));
            if (notification.getChildren().length == PRESENCES_PER_NOTIFICATION) {
                enqueue(viewer, notification, null);
                notification = null;
            }
        }
        if (notification != null) {
            enqueue(viewer, notification, null);
        }
    }

    /**
     * user's presence as viewer may see it. Without a session, or when user blocks or refused
     * viewer, it reads offline; the alias is always shown.
     */
    private static Node presence(Account user, Account viewer, Set<Integer> attributes) {
        boolean visible = user.session != null
                && !user.blocked.contains(viewer.id) && !user.denied.contains(viewer.id);
        boolean online = visible && !"NOT_AVAILABLE".equals(user.availability);
        Node sub = Node.create(PRESENCE_SUB_LIST);
        sub.setAttribute(9, "1.1");
        addAttribute(sub, attributes, ONLINE_STATUS, online ? "T" : "F");
        addAttribute(sub, attributes, USER_AVAILABILITY, visible ? user.availability : "NOT_AVAILABLE");
        addAttribute(sub, attributes, STATUS_TEXT, visible ? user.statusText : null);
        addAttribute(sub, attributes, ALIAS, user.alias);
        Node presence = Node.create(PRESENCE);
        presence.addStringChild(USER_ID, user.id);
        presence.addChild(sub);
        return presence;
    }

    private static void addAttribute(Node sub, Set<Integer> attributes, int tag, String value) {
        if (value == null || (attributes != null && !attributes.contains(tag))) {
            return;
        }
        Node attribute = Node.create(tag);
        attribute.addBoolChild(QUALIFIER, true);
        attribute.addStringChild(PRESENCE_VALUE, value);
        sub.addChild(attribute);
    }

    // ---------------------------------------------------------------- messages

    private Node sendMessage(Session s, Node p) {
        Node response = Node.create(SEND_MESSAGE_RESPONSE);
        Node info = p.findChild(MESSAGE_INFO);
        List<String> recipients = new ArrayList<String>();
        for (Node user : nodes(info == null ? null : info.findChild(RECIPIENT), USER)) {
            recipients.add(userId(user.getString(USER_ID)));
        }
        if (recipients.isEmpty()) {
            response.addChild(result(BAD_REQUEST));
            return response;
        }
        for (String id : recipients) {
            if (id == null || !accounts.containsKey(id)) {
                response.addChild(result(UNKNOWN_USER));
                return response;
            }
        }
        String text = p.getString(CONTENT_DATA);
        String messageId = "msg" + (++messageCounter);
        for (String id : recipients) {
            Account recipient = accounts.get(id);
            if (recipient.blocked.contains(s.account.id)) {
                log("message " + messageId + " to " + id + " dropped: sender blocked");
                continue;
            }
            StoredMessage message = new StoredMessage(messageId, s.account.id, id, text == null ? "" : text);
            if (recipient.session != null) {
                enqueue(recipient.session, newMessage(message), message);
            } else {
                recipient.inbox.add(message);
            }
        }
        response.addChild(result(OK));
        response.addStringChild(MESSAGE_ID, messageId);
        return response;
    }

    private static Node newMessage(StoredMessage message) {
        Node recipient = Node.create(RECIPIENT);
        recipient.addChild(user(message.recipient));
        Node sender = Node.create(SENDER);
        sender.addChild(user(message.sender));
        Node info = Node.create(MESSAGE_INFO);
        info.addStringChild(MESSAGE_ID, message.id);
        info.addIntChild(CONTENT_SIZE, message.text.length());
        info.addChild(recipient);
        info.addChild(sender);
        Node newMessage = Node.create(NEW_MESSAGE);
        newMessage.addChild(info);
        newMessage.addStringChild(CONTENT_DATA, message.text);
        return newMessage;
    }

    // ---------------------------------------------------------------- queue and wake-up

    private void enqueue(Session s, Node content, StoredMessage message) {
        Outgoing item = new Outgoing(nextTransactionId(), content, message);
        s.queue.addLast(item);
        log("queued " + (content.flags & KEY_MASK) + " #" + item.transactionId + " for " + s.account.id);
        if (s != current && s.wapSms && !s.wakeUpPending) {
            s.wakeUpPending = true;
            wakeUp(s);
        }
    }

    /** One datagram to the CIR port stands for the WAPSMS wake-up. */
    private void wakeUp(Session s) {
        if (cirSocket == null || !s.wapSms) {
            return;
        }
        byte[] payload = ("CIR " + s.id).getBytes(StandardCharsets.US_ASCII);
        try {
            cirSocket.send(new DatagramPacket(payload, payload.length, loopback(), cirPort));
            log("wake-up sent for " + s.account.id + " to port " + cirPort);
        } catch (IOException e) {
            log("wake-up failed: " + e);
        }
    }

    private String nextTransactionId() {
        return "srv" + (++transactionCounter);
    }

    // ---------------------------------------------------------------- small builders

    private static Node status(int code) {
        Node status = Node.create(STATUS);
        status.addChild(result(code));
        return status;
    }

    private static Node result(int code) {
        Node result = Node.create(RESULT);
        result.addIntChild(CODE, code);
        return result;
    }

    private static Node disconnect(int code) {
        Node disconnect = Node.create(DISCONNECT);
        disconnect.addChild(result(code));
        return disconnect;
    }

    private static Node authRequest(String requester) {
        Node request = Node.create(PRESENCE_AUTH_REQUEST);
        request.addStringChild(USER_ID, requester);
        return request;
    }

    private static Node user(String id) {
        Node user = Node.create(USER);
        user.addStringChild(USER_ID, id);
        return user;
    }

    /** A fresh copy: a parsed node still links to its request siblings, so it is never reused. */
    private static Node clientId(Node from) {
        Node copy = Node.create(CLIENT_ID);
        if (from != null) {
            copy.addStringChild(URL, from.getString(URL));
            copy.addStringChild(MSISDN, from.getString(MSISDN));
        }
        return copy;
    }

    private static Node[] nodes(Node parent, int key) {
        Node[] found = parent == null ? null : parent.getNodes(key);
        return found == null ? new Node[0] : found;
    }

    private static String[] strings(Node parent, int key) {
        String[] found = parent == null ? null : parent.getStrings(key);
        return found == null ? new String[0] : found;
    }

    private static List<String> userIds(String[] raw) {
        List<String> ids = new ArrayList<String>();
        for (String id : raw) {
            ids.add(userId(id));
        }
        return ids;
    }

    /** Lowercased, with anything up to and including "wv:" cut off, as the client does. */
    static String userId(String raw) {
        if (raw == null) {
            return null;
        }
        String id = raw.trim().toLowerCase();
        int wv = id.indexOf("wv:");
        return wv == -1 ? id : id.substring(wv + 3);
    }

    private void log(String line) {
        if (verbose) {
            System.out.println("[imps] " + line);
        }
    }
}
