package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

/**
 * Test double of the MIDP media Manager, ahead of the emulator's on the test classpath: it keeps
 * the bytes of every tune the MIDlet plays and hands back a silent player.
 */
public final class Manager {
    public static final Vector played = new Vector();

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = stream.read()) >= 0;)
            bytes.write(b);
        played.addElement(bytes.toByteArray());
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getReturnType() == long.class)
                            return Long.valueOf(0);
                        return method.getReturnType() == int.class ? (Object) Integer.valueOf(0) : null;
                    }
                });
    }
}
