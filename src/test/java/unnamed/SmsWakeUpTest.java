package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With the poll timer stopped, the server's SMS wake-up datagram alone makes the client poll and
 * pick up a waiting message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsWakeUpTest {

    @Test
    public void wakeUpMakesClientPoll() throws Exception {
        Emulator.login("user1", "pass1");
        SmsListener.stopListening();
        Peer.login("user2@im.example", "pass2").send("user1@im.example", "wake up");
        Emulator.waitTop(-24);
    }

    @Test
    public void wakeUpsRestartingTwiceLeaveOnePollToStop() throws Exception {
        ((AppTheme) Navigator.theme).spmState = 0;
        SmsListener.startListening();
        SmsListener.startListening();
        Thread.sleep(500);
        SmsListener.stopListening();
        long last = SmsListener.lastActivityTime;
        // Longer than the first poll interval.
        Thread.sleep(((AppTheme) Navigator.theme).spmIntervals[0] + 1000);
        assertEquals(last, SmsListener.lastActivityTime);
    }
}
