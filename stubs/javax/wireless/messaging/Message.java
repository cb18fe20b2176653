/*
 * STAND-IN, not the real JSR-120 API: only the members the MIDlet calls (see
 * src/main/java/unnamed/SmsListener.java), so that it compiles and runs in MicroEmulator, which
 * ships no javax.wireless.messaging. Never packed into the MIDlet jar.
 */
package javax.wireless.messaging;

/** A received message; the MIDlet only takes it from receive() and discards it. */
public interface Message {
}
