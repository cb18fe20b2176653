/*
 * Runs the client against the local servers with user2 on user1's contact list, then compares the
 * newest entry in Manager.played with a bundled resource after each event. The list is cleared
 * before each event, so lastPlayed waits for a tune that the event itself caused.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.microedition.media.Manager;

import org.junit.Test;

/** A contact coming online plays /online.mid; a new message plays /msg.mid. */
public class SoundTest {

    /**
     * Reads the whole resource one byte at a time until read returns -1. A path that is not on the
     * classpath gives a null stream, so the first read throws NullPointerException.
     */
    static byte[] resource(String path) throws Exception {
        InputStream in = SoundTest.class.getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            bytes.write(b);
        return bytes.toByteArray();
    }

    /**
     * Polls through Emulator.await until at least one tune has been recorded, then returns the
     * newest entry cast to a byte array.
     */
    static byte[] lastPlayed() throws Exception {
        Emulator.await("a tune", new Callable() {
            public Object call() {
                return Boolean.valueOf(!Manager.played.isEmpty());
            }
        });
        return (byte[]) Manager.played.lastElement();
    }

    @Test
    public void presenceAndMessagePlayTheirTunes() throws Exception {
        Emulator.startServers(true);
        Peer.contacts("user1@im.example", "pass1", new String[] {"user2@im.example"});
        Emulator.login("user1", "pass1");
        // Cleared after login so any tune played during start-up is not taken as the presence
        // tune.
        Manager.played.clear();
        Peer user2 = Peer.online("user2@im.example", "pass2");
        assertArrayEquals(resource("/online.mid"), lastPlayed());
        Manager.played.clear();
        user2.send("user1@im.example", "ping");
        assertArrayEquals(resource("/msg.mid"), lastPlayed());
    }
}
