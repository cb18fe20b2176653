package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start-up against the billing stand-in, which answers unpaid: the disclaimer is shown, and
 * confirming it ends in the subscription error, whose confirm exits.
 */
public class SubscriptionGateTest {

    @Test
    public void unpaidStartEndsInSubscriptionError() throws Exception {
        Emulator.start(false);
        Emulator.waitScreen(-2);
        Emulator.press(Emulator.SOFT_LEFT);
        Menu dialog = Emulator.waitScreen(-101);
        assertEquals(Strings.getString("147"), dialog.getItem(1).getLabel().toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Thread.sleep(1000);
        assertFalse(Emulator.running());
    }
}
