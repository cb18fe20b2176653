/*
 * Static helpers for a MIDP application: a key=value table loaded from a resource backs getString
 * and format, loadRecord fetches an HTTP reply into a byte array, release checks free memory,
 * small tests classify letters and e-mail strings, and the remaining methods write and read
 * RecordStore records. initProperties has to succeed before getString or format is called. The
 * network and record-store helpers catch their own failures, which show only as a null result or a
 * skipped write.
 */
package unnamed;

import com.aldenex.Midlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Strings
{

    public static final Boolean trueValue = Boolean.TRUE;

    public static final Boolean falseValue = Boolean.FALSE;

    private static Hashtable properties = null;

     // ----- text -----

    public static Hashtable loadProperties(String path, int initialCapacity) throws IOException
    {
        // Parses a UTF-8 resource of key=value lines. Every line, the last one included, must end
        // in CRLF to be read. Lines starting with # are skipped, and lines without '=', empty ones
        // included, are ignored.
        String encoding = "utf-8";
        InputStream stream = Midlet.instance.getClass().getResourceAsStream(path);
        InputStreamReader reader = new InputStreamReader(stream, encoding);
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[256];

        try{
            // Chunks of up to 256 characters are appended for as long as the reader reports ready.
            while (reader.ready()){
                int count = reader.read(chars, 0, chars.length);
                buffer.append(new String(chars, 0, count));
            }
        }
        finally{
            reader.close();
        }
        String content = buffer.toString();
        Hashtable table = new Hashtable(initialCapacity);

        int idx = -1;
        // Each CRLF-terminated line is cut from the front and split at its first '=', so
        // "title=A=B" gives key "title" and value "A=B"; a repeated key keeps its last value, and
        // nothing is trimmed.
        while ((idx = content.indexOf("\r\n")) >= 0){
            String line = content.substring(0, idx);

            if (!line.startsWith("#")){
                int split = line.indexOf('=');

                if (split != -1){
                    table.put(line.substring(0, split), line.substring(split + 1));
                }
            }
            content = content.substring(idx + "\r\n".length());
        }
        return table;
    }

    public static void initProperties(String path)
    {
        try{
            // A failure leaves properties unchanged, so it stays null if no table was ever loaded.
            properties = Strings.loadProperties(path, 50);
        }
        catch (Exception ex){
        }
    }

    public static String getString(String key)
    {
        // Needs a loaded table; a key with no entry is returned as its own text.
        Object value = properties.get(key);

        if (value == null)
            return key;
        return (String)value;
    }

    /**
     * Replaces {0}, {1} and so on in order, e.g. "{0} of {1}" with 3 and 7 gives "3 of 7". Each
     * replacement skips three characters, the length of a one-digit placeholder.
     */
    public static String format(String key, String[] args)
    {
        String template = getString(key);
        StringBuffer buffer = new StringBuffer(template);
        int count = args.length;

        for (int i = 0; i < count; i++){

            String content = buffer.toString();
            buffer.setLength(0);

            int begin = content.indexOf("{" + i + "}");

            if (begin == -1){
                // A missing placeholder returns the raw template, dropping substitutions already
                // made.
                return template;
            }
            buffer.append(content.substring(0, begin));
            buffer.append(args[i]);
            buffer.append(content.substring(begin + 3));
        }
        return buffer.toString();
    }

    // ----- http -----

    /**
     * Reads at most the configured buffer size of bytes from the given HTTP URL.
     * Returns null if nothing could be read.
     */

    public static byte[] loadRecord(String url)
    {
        // Only plain http URLs are accepted; null or any other scheme gives null.
        if (url == null || !url.startsWith("http://"))
            return null;

        HttpConnection connection = null;
        InputStream stream = null;
        byte[] result = null;

        try
        {
            // The reply is cut to maxResponseSize bytes, and anything beyond that is not read.
            byte[] buffer = new byte[Navigator.theme.maxResponseSize];

            connection = (HttpConnection)Connector.open(url, Connector.READ, true);

            // The finally block still closes the connection after this return.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                return null;
            }
            stream = connection.openInputStream();

            int size = 0;
            int bytesRead = 0;

            // Each read fills from offset size with at most the remaining room, ending at end of
            // stream or once the buffer is full.
            while ((bytesRead = stream.read(buffer, size, Navigator.theme.maxResponseSize - size)) >= 0)
            {
                size += bytesRead;

                if (size >= Navigator.theme.maxResponseSize)
                {
                    break;
                }
            }
            // An empty body leaves result null, and so does any exception, since result is set
            // only after reading finishes.
            if (size > 0)
            {
                result = new byte[size];

                System.arraycopy(buffer, 0, result, 0, size);
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e){}
        }
        return result;
    }

    // ----- misc -----

    public static boolean release()
    {
        try{
            // Below minAvailableMem one gc and a 100 ms pause are tried. The result is true only
            // when free memory ends above the threshold, so exactly equal gives false; an
            // exception gives true.
            long free = Runtime.getRuntime().freeMemory();

            if (free < Navigator.theme.minAvailableMem){

             // try to free some memory
                
                System.gc();

                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {}

                free = Runtime.getRuntime().freeMemory();
            }
            if (free > Navigator.theme.minAvailableMem) return true;
            return false;
        }
        catch (Exception e){
            return true;
        }
    }

    public static boolean isLatinLetter(char ch)
    {
        // ASCII letters only; accented Latin letters give false.
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
            return true;
        return false;
    }

    public static boolean isHebrewLetter(char ch)
    {
        // Inclusive range, the Hebrew block from alef on; Latin letters, digits and Arabic fall
        // outside it.
        if (ch >= '\u05D0' && ch <= '\u05FF')
            return true;
        return false;
    }

    public static boolean isValidEmail(String email)
    {
        int idx1 = email.indexOf("@");

        if (idx1 == -1 || idx1 == 0) return false;

        int idx2 = email.indexOf('@', idx1 + 1);

        if (idx2 != -1) return false;

        idx2 = email.indexOf('.', idx1 + 1);

        if (idx2 == -1 || idx2 == email.length() - 1 || idx2 - idx1 == 1) return false;

        return true;
    }

     // ----- rms store -----

    public static void save(String name, byte[][] entries)
    {
        RecordStore store = null;

        try{
            // Entries are appended as new records beside any existing ones; a RecordStoreException
            // stops the loop, leaving earlier entries stored.
            store = RecordStore.openRecordStore(name, true);

            int count = entries.length;

            for (int i = 0; i < count; i++){
                store.addRecord(entries[i], 0, entries[i].length);
            }
        }
        catch (RecordStoreException ex){
        }
        finally{

            if (store != null){
                try{
                    store.closeRecordStore();
                }
                catch (RecordStoreException e){}
            }
        }
    }

    public static void setRecord(String name, int recID, byte[] data)
    {
        RecordStore store = null;

        try{
            // The store must already exist; a missing store or record id is ignored.
            store = RecordStore.openRecordStore(name, false);
            store.setRecord(recID, data, 0, data.length);
        }
        catch (InvalidRecordIDException ex){
        }
        catch (RecordStoreException ex){
        }
        finally{

            if (store != null){
                try{
                    store.closeRecordStore();
                }
                catch (RecordStoreException e){}
            }
        }
    }

    public static boolean recordStoreExists(String name)
    {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when the suite owns no stores.
        if (names == null) return false;

        for (int i = 0; i < names.length; i++){
            if (names[i].equals(name)) return true;
        }
        return false;
    }

    public static byte[][] readRecords(String name)
    {
        RecordStore store = null;
        int count = 0;
        byte[][] result = null;

        try{
            store = RecordStore.openRecordStore(name, false);
            count = store.getNumRecords();
            result = new byte[count][];

            // Reads ids 1 to getNumRecords, so it relies on ids running without gaps from 1; a
            // missing id, like a missing store, yields null.
            for (int i = 0; i < count; i++){
                result[i] = store.getRecord(i + 1);
            }
        }
        catch (RecordStoreException ex){
            result = null;
        }
        finally{

            if (store != null){
                try{
                    store.closeRecordStore();
                }
                catch (RecordStoreException e){}
            }
        }
        return result;
    }

    public static void deleteRecordStore(String name)
    {
        try{
            // Failures, such as an absent store, are ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException ex) {}
    }

}
