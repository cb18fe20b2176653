package unnamed;

import org.junit.Test;

/**
 * With the poll timer stopped, the server's SMS wake-up datagram alone makes the client poll and
 * pick up a waiting message.
 */
public class SmsWakeUpTest {

    @Test
    public void wakeUpMakesClientPoll() throws Exception {
        Emulator.login("user1", "pass1");
        SmsListener.stopListening();
        Peer.login("user2@im.example", "pass2").send("user1@im.example", "wake up");
        Emulator.waitTop(-24);
    }
}
