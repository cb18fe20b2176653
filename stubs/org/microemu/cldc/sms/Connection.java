/*
 * STAND-IN, not a real SMS implementation: a plain device stand-in for MicroEmulator 2.0.4.
 * MicroEmulator's ConnectorImpl opens a "sms://..." URL by loading org.microemu.cldc.sms.Connection
 * and calling ClosedConnection.open(name). Here a server-mode URL "sms://:PORT" gets a
 * MessageConnection that binds a UDP socket on 127.0.0.1:PORT; every datagram received there
 * counts as one incoming SMS. Never packed into the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedList;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    private static final String SERVER_PREFIX = "sms://:";

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith(SERVER_PREFIX)) {
            throw new ConnectionNotFoundException("only server mode sms://:PORT is supported: " + name);
        }
        int port;
        try {
            port = Integer.parseInt(name.substring(SERVER_PREFIX.length()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad port in " + name);
        }
        return new ServerConnection(port);
    }

    /** A message connection fed by datagrams arriving on 127.0.0.1:port. */
    static final class ServerConnection implements MessageConnection, Runnable {
        private final DatagramSocket socket;
        private final LinkedList<ReceivedMessage> inbox = new LinkedList<ReceivedMessage>();
        private MessageListener listener;
        private boolean closed;

        ServerConnection(int port) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            Thread receiver = new Thread(this, "sms-stand-in-" + port);
            receiver.setDaemon(true);
            receiver.start();
        }

        /** Receives datagrams until the socket is closed, and tells the listener of each. */
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break; // closed
                }
                ReceivedMessage message = new ReceivedMessage();
                MessageListener toNotify;
                synchronized (this) {
                    if (closed) {
                        break;
                    }
                    inbox.addLast(message);
                    notifyAll();
                    toNotify = listener;
                }
                if (toNotify != null) {
                    try {
                        toNotify.notifyIncomingMessage(this);
                    } catch (RuntimeException e) {
                        // a failing listener must not stop the receiver
                    }
                }
            }
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }

        public synchronized Message receive() throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed while waiting");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            return inbox.removeFirst();
        }

        public synchronized void setMessageListener(MessageListener l) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            listener = l;
        }

        public void close() throws IOException {
            synchronized (this) {
                closed = true;
                listener = null;
                notifyAll();
            }
            socket.close();
        }
    }

    /** One received datagram; the MIDlet discards what it holds. */
    static final class ReceivedMessage implements Message {
    }
}
