/*
 * Plays the server with a local HTTP responder so a login meets result codes the IMPS server used
 * by the other tests never sends, and checks each code's dialog and whether the MIDlet then exits
 * or returns to login. Each test sets result, then loginShowsDialog starts the MIDlet if it has
 * ended, logs in and waits for the -101 dialog, while answer builds the Login-Response from result
 * on the responder's thread. a to c leave the MIDlet ended so the next test launches afresh; d and
 * g keep the run on the login screen, and e and f end it themselves, so the name order fixed on
 * the class matters.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.aldenex.Midlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Login refused by the server with codes the IMPS stand-in never sends, played by a small
 * responder here: 503 with a URL offers to open it in the browser (24) and exits, 503 without a
 * URL and 902 exit after their notice, any other code shows "101" with the code; a server that
 * cannot be reached shows "146".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginErrorTest {
    /**
     * platformRequest is matched by substring on this value, which lets the listener tell the
     * browser request from other messages.
     */
    static final String URL = "http://help.im.example/service";
    static HttpServer responder;
    /** The Result (code, optional ExtBlock) of the next Login-Response. */
    static volatile Node result;
    /** What the host was asked to open (MicroEmulator headless reports it as an info message). */
    static volatile String platformRequest;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startServers(true);
        // Port 0 lets the system pick a free port; responderAddress reads it back.
        responder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        responder.createContext("/", LoginErrorTest::answer);
        responder.start();
        // Catching any message text that contains URL is how a test sees the browser was asked to
        // open it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text != null && text.indexOf(URL) >= 0)
                    platformRequest = text;
            }
        });
    }

    /** Answers a Login-Request with a Login-Response holding the current result; else nothing. */
    static void answer(HttpExchange exchange) throws java.io.IOException {
        // The whole body is read to end of stream before parsing; Node.parse gets the byte count
        // explicitly.
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            body.write(b);
        Node request = Node.parse(body.toByteArray(), body.size());
        Node transaction = request.findChild(45).findChild(50);
        byte[] reply = new byte[0];
        // Only a request whose first child of node 51 matches 285 under the 0xff3f mask gets a
        // Login-Response; for any other, reply stays empty and the exchange ends with no body,
        // length -1 in sendResponseHeaders.
        if ((transaction.findChild(51).getChildren()[0].flags & 0xff3f) == 285) {
            Node loginResponse = Node.create(286);
            loginResponse.addChild(result);
            // The envelope repeats the request's string under 52/53 and carries the result node
            // shared through the volatile field.
            reply = Node.serialize(Peer.envelope(null, "Response", transaction.findChild(52).getString(53), loginResponse));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wv.csp.wbxml");
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /**
     * The code goes in as int child 11; with extBlock set an ExtBlock (2311) is added, holding the
     * url as child 55 only when url is non-null, so b gets an empty ExtBlock and d gets none.
     */
    static Node result(int code, boolean extBlock, String url) {
        Node result = Node.create(42);
        result.addIntChild(11, code);
        if (extBlock) {
            Node ext = Node.create(2311);
            if (url != null)
                ext.addStringChild(55, url);
            result.addChild(ext);
        }
        return result;
    }

    /** Emulator.launch with the JAD's SERVER_ADDRESS pointing at the given server. */
    static void launch(String server) throws Exception {
        File jad = File.createTempFile("im-client", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // Same JAD as Emulator.launch except SERVER_ADDRESS, which is written as given.
        w.write("MIDlet-1: IM,,com.aldenex.Midlet\nMIDlet-Name: IM\nMIDlet-Vendor: Aldenex\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "SERVER_ADDRESS: " + server + "\n"
                + "MAWS_SERVER_URL: http://127.0.0.1:" + Emulator.billing.getPort() + "/MAWS/MAWS.asmx/\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "com.aldenex.Midlet", "--propertiesjad", jad.getAbsolutePath()});
    }

    /** Logs in against the server (starting the MIDlet if it is not running) up to the dialog. */
    static Menu loginShowsDialog(String server) throws Exception {
        // The screens of an ended run stay on the stack until the new run shows its own.
        final Menu old = Emulator.running() ? null : Navigator.currentMenu();
        // A running MIDlet keeps the server it was started with, so the server argument counts
        // only when a launch happens here; g passes null to the run f left on the login screen.
        if (!Emulator.running())
            launch(server);
        Emulator.await("login screen", new Callable() {
            public Object call() {
                Menu m = Navigator.currentMenu();
                // Comparing against old keeps a leftover -2 or -3 from the ended run from passing
                // as the new run's screen.
                return Boolean.valueOf(m != null && m != old && (m.getAlignment() == -2 || m.getAlignment() == -3));
            }
        });
        // The first start shows the disclaimer first.
        if (Navigator.currentMenu().getAlignment() == -2)
            Emulator.press(Emulator.SOFT_LEFT);
        Emulator.fillLogin("user1", "pass1");
        Emulator.await("terms or dialog", new Callable() {
            public Object call() {
                Menu m = Navigator.currentMenu();
                return Boolean.valueOf(m.getAlignment() == -4 || m.getAlignment() == -101);
            }
        });
        // A new user id shows the terms of use first.
        if (Navigator.currentMenu().getAlignment() == -4)
            Emulator.press(Emulator.SOFT_LEFT);
        // Whatever path was taken, the test ends here on the -101 dialog, or fails after 20
        // seconds.
        return Emulator.waitScreen(-101);
    }

    static String responderAddress() {
        return "http://127.0.0.1:" + responder.getAddress().getPort() + "/";
    }

    static String text(Menu dialog) {
        return dialog.getItem(1).getLabel().toString();
    }

    static void awaitExit() throws Exception {
        Emulator.await("MIDlet exits", new Callable() {
            public Object call() {
                return Boolean.valueOf(!Emulator.running());
            }
        });
    }

    @Test
    public void a_serviceNoticeOpensUrlAndExits() throws Exception {
        // 503 with an ExtBlock that holds URL: the dialog asks whether to open it.
        result = result(503, true, URL);
        Menu dialog = loginShowsDialog(responderAddress());
        assertEquals(Strings.getString("67"), text(dialog));
        // Yes is the right soft key.
        Emulator.press(Emulator.SOFT_RIGHT);
        awaitExit();
        // The platform request may be reported after the MIDlet has ended, so it gets its own
        // wait.
        Emulator.await("platformRequest " + URL, new Callable() {
            public Object call() {
                return Boolean.valueOf(platformRequest != null);
            }
        });
    }

    @Test
    public void b_serviceNoticeWithoutUrlExits() throws Exception {
        result = result(503, true, null);
        Menu dialog = loginShowsDialog(responderAddress());
        assertEquals(Strings.getString("159"), text(dialog));
        Emulator.press(Emulator.SOFT_RIGHT);
        awaitExit();
    }

    @Test
    public void c_code902ExitsAfterNotice() throws Exception {
        // 902 needs no ExtBlock; its notice "152" is followed by exit.
        result = result(902, false, null);
        Menu dialog = loginShowsDialog(responderAddress());
        assertEquals(Strings.getString("152"), text(dialog));
        Emulator.press(Emulator.SOFT_RIGHT);
        awaitExit();
    }

    @Test
    public void d_otherCodeShowsItAndReturnsToLogin() throws Exception {
        // A 503 without the ExtBlock falls through to the general case.
        result = result(503, false, null);
        Menu dialog = loginShowsDialog(responderAddress());
        // The general case formats "101" with the code as text.
        assertEquals(Strings.format("101", new String[] {"503"}), text(dialog));
        Emulator.press(Emulator.SOFT_RIGHT);
        // Unlike a to c the run goes on, at the login screen, which e ends itself.
        Emulator.waitScreen(-3);
    }

    @Test
    public void e_unreachableServerShowsConnectionError() throws Exception {
        // Ending d's run makes loginShowsDialog launch a new one pointed at the closed port.
        Midlet.instance.destroyApp(true);
        // Binding to port 0 and closing at once gives a loopback port with nothing listening, as
        // long as nothing else takes it in between.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        Menu dialog = loginShowsDialog("http://127.0.0.1:" + closedPort + "/");
        assertEquals(Strings.getString("146"), text(dialog));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }

    @Test
    public void f_htmlPageWithCharsetShowsItsNotice() throws Exception {
        // A second context on the same responder serves an HTML page whose body is string "161",
        // with a charset in its Content-Type, instead of WBXML; the client is expected to show
        // "160".
        responder.createContext("/html", exchange -> {
            byte[] page = ("<html><body>" + Strings.getString("161") + "</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        Midlet.instance.destroyApp(true);
        Menu dialog = loginShowsDialog(responderAddress() + "html");
        assertEquals(Strings.getString("160"), text(dialog));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }

    @Test
    public void g_noConnectionAttemptShowsConnectionError() throws Exception {
        // With no connection attempts allowed, login is expected to fail with the same "146" as an
        // unreachable server; the finally sets 3 back even when the assert fails, so the theme is
        // not left at 0.
        Navigator.theme.connectRetries = 0;
        try {
            assertEquals(Strings.getString("146"), text(loginShowsDialog(null)));
        } finally {
            Navigator.theme.connectRetries = 3;
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(-3);
    }
}
