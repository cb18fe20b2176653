/*
 * STAND-IN, not the real JSR-120 API: only the members the MIDlet calls (see
 * src/main/java/unnamed/SmsListener.java). Never packed into the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/** A server-mode message connection ("sms://:port"), as returned by Connector.open. */
public interface MessageConnection extends Connection {

    /** Blocks until a message arrives; InterruptedIOException when the connection is closed meanwhile. */
    Message receive() throws IOException, InterruptedIOException;

    /** Registers the listener told of each incoming message; null removes it. */
    void setMessageListener(MessageListener l) throws IOException;
}
