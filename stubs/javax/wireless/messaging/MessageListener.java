/*
 * STAND-IN, not the real JSR-120 API: only the members the MIDlet calls (see
 * src/main/java/unnamed/SmsListener.java). Never packed into the MIDlet jar.
 */
package javax.wireless.messaging;

/** Told by a MessageConnection that a message has arrived and can be taken with receive(). */
public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
