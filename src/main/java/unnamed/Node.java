/*
 * Keeps a tree of tagged nodes and converts it to and from a compact token stream. A node's flags
 * hold a page above a low tag byte whose 0x40 and 0x80 bits mark a value and text, and ValueCodec
 * maps each tag to its value type and page and maps strings to short codes. parse reads a header
 * and a string table, then parseTag recurses through the tags, passing the current page along in
 * its return value, while readValue, readIntValue and readIndex decode the tokens. serialize does
 * the reverse through writeNode and writeString, and the getters find children by key with the two
 * flag bits ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public final class Node {
    private static final int FLAG_HAS_VALUE = 0x40;
    private static final int FLAG_HAS_TEXT = 0x80;
    /**
     * Keeps the page byte and the low six tag bits and drops 0x40 and 0x80, so a bare key matches
     * a tag whatever its flags: 0x0109 matches both 0x0149 and 0x01C9.
     */
    private static final int KEY_MASK = 0xff3f;

    /**
     * The page is in bits 8 and up and the tag, with its two flag bits, in the low byte; -1 marks
     * the node that parseTag builds for token 68 and writeNode writes back as 68.
     */
    int flags;
    /**
     * Next sibling. Children form a singly linked list from firstChild to lastChild in insertion
     * order.
     */
    private Node next;
    /**
     * The text's code byte, or -1 when the text began directly with a string token; writeNode
     * leaves it out in that case.
     */
    private int code;
    String text;
    /**
     * Which of the three value fields is filled depends on the value type ValueCodec gives for the
     * tag.
     */
    int intValue;
    boolean boolValue;
    String stringValue;
    private Node firstChild;
    private Node lastChild;
    private int childCount;

    private Node() {
    }

    /**
     * The tag is stored as given, so flag bits already present in a parsed tag decide whether a
     * value and text are written back.
     */
    static Node create(int tag) {
        Node node = new Node();
        node.flags = tag;
        return node;
    }

    /**
     * Each value setter also sets FLAG_HAS_VALUE, and without that flag writeNode writes no value
     * at all.
     */
    private void setIntValue(int value) {
        intValue = value;
        flags |= FLAG_HAS_VALUE;
    }

    private void setBoolValue(boolean value) {
        boolValue = value;
        flags |= FLAG_HAS_VALUE;
    }

    final void setStringValue(String value) {
        stringValue = value;
        flags |= FLAG_HAS_VALUE;
    }

    final String getString(int key) {
        Node child = findChild(key);
        if (child != null) {
            return child.stringValue;
        }
        return null;
    }

    /**
     * Returns the first match in insertion order, or null; later children with the same key are
     * reached only through getStrings or getNodes.
     */
    final Node findChild(int key) {
        for (Node child = firstChild; child != null; child = child.next) {
            if (sameKey(key, child.flags)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Matches are first gathered in a Vector so the array can be sized exactly, then copied out as
     * intValues (kind 0), stringValues (kind 1) or the nodes themselves (any other kind). Returns
     * null, not an empty array, when nothing matches.
     */
    private Object collectChildren(int key, byte kind) {
        Vector matches = new Vector();
        for (Node child = firstChild; child != null; child = child.next) {
            if (sameKey(key, child.flags)) {
                matches.addElement(child);
            }
        }
        int count = matches.size();
        if (count == 0) {
            return null;
        }
        Enumeration elements = matches.elements();
        int index = -1;
        switch (kind) {
            case 0:
                int[] ints = new int[count];
                while (elements.hasMoreElements()) {
                    index += 1;
                    ints[index] = ((Node) elements.nextElement()).intValue;
                }
                return ints;
            case 1:
                String[] strings = new String[count];
                while (elements.hasMoreElements()) {
                    index += 1;
                    strings[index] = ((Node) elements.nextElement()).stringValue;
                }
                return strings;
            default:
                Node[] nodes = new Node[count];
                while (elements.hasMoreElements()) {
                    index += 1;
                    nodes[index] = (Node) elements.nextElement();
                }
                return nodes;
        }
    }

    /**
     * Returns null when there are no children, else all of them in insertion order, sized by
     * childCount.
     */
    final Node[] getChildren() {
        if (childCount == 0) {
            return null;
        }
        Node[] children = new Node[childCount];
        Node child = firstChild;
        int i = -1;
        for (; child != null; child = child.next) {
            i += 1;
            children[i] = child;
        }
        return children;
    }

    final String[] getStrings(int key) {
        return (String[]) collectChildren(key, (byte) 1);
    }

    final Node[] getNodes(int key) {
        return (Node[]) collectChildren(key, (byte) 2);
    }

    final void addChild(Node child) {
        if (child == null) {
            return;
        }
        if (firstChild == null) {
            firstChild = child;
            // Setting the value flag on the first child makes writeNode write the children and
            // their closing 1.
            flags |= FLAG_HAS_VALUE;
        } else {
            lastChild.next = child;
        }
        // lastChild makes each append constant time without walking the list.
        lastChild = child;
        childCount += 1;
    }

    final void addIntChild(int key, int value) {
        Node child = create(key);
        child.setIntValue(value);
        addChild(child);
    }

    final void addStringChild(int key, String value) {
        // A null value adds no node, while an empty string adds one whose string writeString
        // leaves out.
        if (value == null) {
            return;
        }
        Node child = create(key);
        child.setStringValue(value);
        addChild(child);
    }

    final void addStringChildren(int key, String[] values) {
        if (values == null) {
            return;
        }
        for (String str : values) {
            addStringChild(key, str);
        }
    }

    final void addBoolChild(int key, boolean value) {
        Node child = create(key);
        child.setBoolValue(value);
        addChild(child);
    }

    final void addChildren(Node[] nodes) {
        if (nodes == null) {
            return;
        }
        // Null entries are skipped, so childCount grows only by the nodes actually added.
        int i = nodes.length;
        for (int j = 0; j < i; j++) {
            if (nodes[j] != null) {
                addChild(nodes[j]);
            }
        }
    }

    final void setAttribute(int attributeCode, String attributeText) {
        code = attributeCode;
        text = attributeText;
        // The text flag makes writeNode write the code and text, and parseTag read them back.
        flags |= FLAG_HAS_TEXT;
    }

    private static boolean sameKey(int first, int second) {
        if ((first & KEY_MASK) == (second & KEY_MASK)) {
            return true;
        }
        return false;
    }

    private static boolean hasValue(int tag) {
        if ((tag & FLAG_HAS_VALUE) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasText(int tag) {
        if ((tag & FLAG_HAS_TEXT) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the first length bytes of data. One byte is skipped, then an index is read, a
     * second one only when the first is 0, then another index, then the table length, clamped to
     * the bytes left. For serialize's header 3, 1, 106, 0 this reads 1, then 106, then a length of
     * 0, so the table stays empty.
     */
    public static Node parse(byte[] data, int length) {
        ByteArrayInputStream in = new ByteArrayInputStream(data, 0, length);
        in.read();
        if (readIndex(in) == 0) {
            readIndex(in);
        }
        readIndex(in);
        int tableLength = Math.min(readIndex(in), in.available());
        String stringTable = "";
        if (tableLength > 0) {
            StringBuffer buffer = new StringBuffer(tableLength);
            for (int j = 0; j < tableLength; j++) {
                // Each table byte becomes one char, so table strings are not decoded as UTF-8.
                buffer.append((char) in.read());
            }
            stringTable = buffer.toString();
        }
        // A root with tag 0 collects the top-level node. Only a child on page 0 whose key matches
        // 9 is returned; otherwise the result is null.
        Node root = create(0);
        parseTag(root, stringTable, 0, in.read(), in);
        return root.findChild(9);
    }

    /**
     * Adds one node for minorTag to parent, reads its text and value, and recurses into its
     * children. Returns the page in effect afterwards, so a page switch inside one node carries
     * over to its later siblings.
     */
    private static int parseTag(Node parent, String stringTable, int majorTag, int minorTag, ByteArrayInputStream in) {
        Node node;
        byte type;
        boolean valuePresent;
        // Token 68 makes a node with flags -1: an index is read and dropped, and its content is
        // read as a type-4 value that ends at a 1.
        if (minorTag == 68) {
            readIndex(in);
            node = new Node();
            node.flags = -1;
            type = 4;
            valuePresent = true;
        } else {
            int tag;
            // A 0 switches pages: the next byte is the new page and the one after it is the tag.
            if (minorTag == 0) {
                majorTag = in.read();
                minorTag = in.read();
            }
            node = create(tag = majorTag << 8 | minorTag);
            if (hasText(tag)) {
                int textCode = in.read();
                // 3, 128 and 131 mean the text starts at once, so that byte goes to readValue as
                // the first token and no code is kept. Any other byte is a code, and unknown tokens
                // in the text after it become names.
                switch (textCode) {
                    case 3:
                    case 128:
                    case 131:
                        node.setAttribute(-1, readValue(in, stringTable, (byte) 0, true, (byte) textCode));
                        break;
                    default:
                        node.setAttribute(textCode, readValue(in, stringTable, (byte) 9, false, (byte) 0));
                        break;
                }
            }
            type = ValueCodec.getValueType(tag);
            valuePresent = hasValue(tag);
        }
        parent.addChild(node);
        switch (type) {
            case 1:
            case 4:
            case 6:
                // Without the value flag nothing is read, so a boolean becomes false and a string
                // null.
                String value = !valuePresent ? null : readValue(in, stringTable, type, false, (byte) 0);
                switch (ValueCodec.getValueType(node.flags)) {
                    case 1:
                        if ("T".equals(value)) {
                            node.setBoolValue(true);
                        } else {
                            node.setBoolValue(false);
                        }
                        break;
                    case 4:
                    case 6:
                        node.setStringValue(value);
                        break;
                }
                break;
            case 3:
                if (valuePresent) {
                    node.setIntValue(readIntValue(in));
                    // Drops the byte after the number, which for writeNode's decimal form is the
                    // closing 1.
                    in.read();
                    break;
                }
                break;
            case 5:
                if (valuePresent) {
                    int token;
                    // Each child is parsed with the page left by the one before it. A 1 closes the
                    // list, and the end of the input stops it too.
                    while ((token = in.read()) != 1 && token != -1) {
                        majorTag = parseTag(node, stringTable, majorTag, token, in);
                    }
                }
                break;
        }
        return majorTag;
    }

    /**
     * The first byte picks the form. 3 gives ASCII digits up to a zero byte or the end ("42", 0
     * gives 4 * 10 + 2 = 42). 195 gives a count byte, then that many big-endian bytes (2, 0x01,
     * 0x2C gives 300). Any other byte starts a 7-bit continued number like readIndex. The 195 form
     * keeps only the last four bytes of a longer run.
     */
    private static int readIntValue(ByteArrayInputStream in) {
        int value = 0;
        int first = in.read();
        int octet;
        switch (first) {
            case 3:
                while ((octet = in.read()) > 0) {
                    value = value * 10 + (octet - 48);
                }
                break;
            case 195:
                int count = in.read();
                for (int n = 0; n < count; n++) {
                    octet = in.read();
                    value = value << 8 | octet;
                }
                break;
            default:
                octet = first;
                value |= octet & 0x7F;
                // octet >= 0 stops at the end of the input, where -1 would otherwise keep the high bit
                // set forever.
                while (octet >= 0 && (octet & 0x80) != 0) {
                    octet = in.read();
                    value = value << 7 | octet & 0x7F;
                }
        }
        return value;
    }

    /**
     * Reads 7 bits per byte, continuing while the high bit is set (0x81, 0x05 gives 133), with no
     * special first byte. Indices, entities and lengths are all in this form.
     */
    private static int readIndex(ByteArrayInputStream in) {
        int value = 0;
        int octet;
        do {
            octet = in.read();
            // At the end of the input, read gives -1, whose low seven bits still enter the value:
            // an empty stream returns 127.
            value = value << 7 | octet & 0x7F;
        } while (octet >= 0 && (octet & 0x80) != 0);
        return value;
    }

    /**
     * Returns bitCount bits starting at bit startBit, counted from 0 at the most significant bit.
     * The shift puts bit startBit - 1 at the top, the mask clears it, and the shift right by 63 -
     * bitCount keeps the bits below it. E.g. 0x3000000000000000L, with start 2 and count 2,
     * becomes 0x6000000000000000L, then 3.
     */
    private static int extractBits(long bits, int startBit, int bitCount) {
        long l = bits << startBit - 1;
        l &= 0x7fffffffffffffffL;
        l >>= 64 - bitCount - 1;
        return (int) l;
    }

    /**
     * Appends value tokens until a 1 or the end of the input. With firstTokenRead, the first token
     * is firstToken, which the caller has already consumed. type 6 decodes opaque data as a date,
     * and type 9 turns unlisted tokens into names. Unlisted tokens are skipped otherwise.
     */
    private static String readValue(ByteArrayInputStream in, String stringTable, byte type, boolean firstTokenRead, byte firstToken) {
        int token;
        if (firstTokenRead) {
            // & 0xFF undoes the sign of the byte cast, so a passed 128 or 131 still matches its
            // case.
            token = firstToken & 0xFF;
        } else {
            token = in.read();
        }
        StringBuffer buffer = new StringBuffer();
        while (token != 1 && token != -1) {
            long l ;
            int i;
            switch (token) {
                case 2:
                    i = readIndex(in);
                    buffer.append((char) i);
                    break;
                case 128:
                    i = readIndex(in);
                    buffer.append(ValueCodec.getCodeName(i));
                    break;
                case 3:
                    i = 0;
                    // Counts the bytes up to the zero terminator, or up to the end of the input,
                    // then rewinds so they can be read in one block.
                    in.mark(10000);
                    while (in.read() > 0) {
                        i++;
                    }
                    in.reset();
                    byte[] utf8Bytes = new byte[i];
                    in.read(utf8Bytes, 0, i);
                    // Consumes the zero terminator that the counting loop stopped at.
                    in.read();
                    decodeUtf8(utf8Bytes, buffer);
                    break;
                case 131:
                    i = readIndex(in);
                    // An offset outside the table adds nothing, and a string with no NUL after it
                    // runs to the end of the table.
                    if (i >= 0 && i < stringTable.length()) {
                        int end = stringTable.indexOf(0, i);
                        if (end < 0) {
                            end = stringTable.length();
                        }
                        buffer.append(stringTable.substring(i, end));
                    }
                    break;
                case 195:
                    // The opaque length is a readIndex field, not a readIntValue one. Math.max keeps
                    // an overflowing length from giving a negative size.
                    i = Math.max(readIndex(in), 0);
                    byte[] opaque = new byte[i];
                    in.read(opaque, 0, i);
                    if (type == 6) {
                        l = 0L;
                        for (int k = 0; k < opaque.length; k++) {
                            l = l << 8 | opaque[k] & 0xFF;
                        }
                        // The bytes are packed big-endian into the low end of l. Shifting by 16
                        // puts a six-byte value in the top 48 bits, where the fixed positions
                        // below are read.
                        l <<= 16;
                        // Calendar fields 1, 2, 5, 11 and 12 are year, zero-based month, day of
                        // month, hour of day and minute. The seconds keep the current time from
                        // getInstance.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(1, extractBits(l, 2, 12));
                        calendar.set(2, extractBits(l, 14, 4) - 1);
                        calendar.set(5, extractBits(l, 18, 5));
                        calendar.set(11, extractBits(l, 23, 5));
                        calendar.set(12, extractBits(l, 28, 6));
                        buffer.append(ValueCodec.formatDate(calendar));
                    } else {
                        decodeUtf8(opaque, buffer);
                    }
                    break;
                default:
                    // Outside type 9 an unlisted token adds nothing, and reading continues with
                    // the next token.
                    if (type == 9) {
                        buffer.append(ValueCodec.getNamespace(token));
                    }
                    break;
            }
            token = in.read();
        }
        return buffer.toString();
    }

    public static byte[] serialize(Node root) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // parse reads this header as a skipped byte, 1, 106 and an empty string table.
        out.write(3);
        out.write(1);
        out.write(106);
        out.write(0);
        writeNode(root, 0, out, null);
        return out.toByteArray();
    }

    private static int writeNode(Node node, int majorTag, ByteArrayOutputStream out, String stringTable) throws IOException {
        int tag = node.flags;
        // The 68 and 0 are what parseTag reads as token 68 and the index it drops. The string and
        // the 1 end the node as a type-4 value.
        if (tag == -1) {
            out.write(68);
            out.write(0);
            if (node.stringValue != null) {
                writeString(out, node.stringValue);
            }
            out.write(1);
            return majorTag;
        }
        int page = ValueCodec.getCodeTable(tag);
        // A page switch is written only when the tag's page differs from the one in effect,
        // starting from 0.
        if (page != majorTag) {
            out.write(0);
            out.write(page);
        }
        // The low byte carries the 0x40 and 0x80 flags, so parseTag knows which parts follow.
        out.write(tag & 0xFF);
        if (hasText(tag)) {
            // With code -1 the text's first token, 3 or 128 from writeString, is the byte parseTag
            // reads as the code and handles as its 3 and 128 cases.
            if (node.code != -1) {
                out.write(node.code);
            }
            writeString(out, node.text);
            out.write(1);
        }
        if (hasValue(tag)) {
            switch (ValueCodec.getValueType(tag)) {
                case 1:
                    writeString(out, node.boolValue ? "T" : "F");
                    break;
                case 3:
                    // Uses the decimal form of readIntValue. The 1 written below is the byte
                    // parseTag skips after it.
                    out.write(3);
                    out.write(String.valueOf(node.intValue).getBytes());
                    out.write(0);
                    break;
                case 4:
                case 6:
                    writeString(out, node.stringValue);
                    break;
                case 5:
                    Node[] children = node.getChildren();
                    int count = children == null ? 0 : children.length;
                    for (int i = 0; i < count; i++) {
                        // The page returned by each child is passed to the next one, matching how
                        // parseTag threads it while reading.
                        page = writeNode(children[i], page, out, stringTable);
                    }
                    break;
            }
            // The 1 closes the value or the child list; parseTag and readValue stop at it.
            out.write(1);
        }
        // Returns the page left in effect, which the caller passes to the next sibling.
        return page;
    }

    /**
     * Null or empty strings write nothing. Strings ValueCodec knows are written as 128 and a one-byte
     * index. Others are written as 3, their bytes and a zero, and more than 65535 bytes throw
     * UTFDataFormatException. Each UTF-16 char is encoded on its own, e.g. U+00E9 as C3 A9 and
     * U+20AC as E2 82 AC.
     */
    private static void writeString(OutputStream out, String value) throws IOException {
        if ((value == null) || (value.length() == 0)) {
            return;
        }
        byte[] encoded;
        // -1 means ValueCodec has no code for the string, so its bytes are written in full.
        int code = ValueCodec.getCode(value);
        if (code == -1) {
            out.write(3);
            int length = value.length();
            int utfLength = 0;
            char[] chars = new char[length];
            int pos = 0;
            value.getChars(0, length, chars, 0);
            // modified UTF-8: the NUL character takes two bytes
            for (int n = 0; n < length; n++) {
                char c = chars[n];
                if (c > '\0' && c <= '\u007f') {
                    utfLength++;
                } else if (c > '\u07ff') {
                    utfLength += 3;
                } else {
                    utfLength += 2;
                }
            }
            // The 65535 limit holds even though no length is written; the zero byte ends the
            // string instead.
            if (utfLength > 65535) {
                throw new UTFDataFormatException();
            } else {
                encoded = new byte[utfLength];
                for (int n = 0; n < length; n++) {
                    char c = chars[n];
                    if (c > '\0' && c <= '\u007f') {
                        encoded[pos++] = (byte) c;
                    } else if (c > '\u07ff') {
                        encoded[pos++] = (byte) (0xe0 | c >> 12 & 0xf);
                        encoded[pos++] = (byte) (0x80 | c >> 6 & 0x3f);
                        encoded[pos++] = (byte) (0x80 | c & 0x3f);
                    } else {
                        encoded[pos++] = (byte) (0xc0 | c >> 6 & 0x1f);
                        encoded[pos++] = (byte) (0x80 | c & 0x3f);
                    }
                }
            }
            // The zero terminator is what readValue's case 3 stops at. Since NUL chars are written
            // as two bytes, no zero byte appears inside the string.
            out.write(encoded);
            out.write(0);
        } else {
            out.write(128);
            out.write(code);
        }
    }

    /**
     * Decodes one- to three-byte sequences into chars. k marks where this call started appending.
     * A lead byte whose top nibble is 8 to 11 or 15, a truncated sequence or a bad continuation
     * byte cuts the buffer back to k. That drops all text from this call but keeps what was there
     * before.
     */
    private static void decodeUtf8(byte[] bytes, StringBuffer buffer) {
        int j;
        int i = bytes.length;
        int k = buffer.length();
        for (j = 0; j < i; ) {
            int m;
            int n;
            int lead = bytes[j] & 0xFF;
            switch (lead >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    j++;
                    buffer.append((char) lead);
                    break;
                case 12:
                case 13:
                    j += 2;
                    if (j > i) {
                        buffer.setLength(k);
                        return;
                    }
                    // bytes are signed, but & 0xC0 keeps just the top two bits, so 0xA9 (-87)
                    // still tests as 0x80.
                    m = bytes[j - 1];
                    if ((m & 0xC0) != 128) {
                        buffer.setLength(k);
                        return;
                    }
                    // E.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    buffer.append((char) ((lead & 0x1F) << 6 | m & 0x3F));
                    break;
                case 14:
                    j += 3;
                    if (j > i) {
                        buffer.setLength(k);
                        return;
                    }
                    m = bytes[(j - 2)];
                    n = bytes[(j - 1)];
                    if (((m & 0xC0) != 128) || ((n & 0xC0) != 128)) {
                        buffer.setLength(k);
                        return;
                    }
                    buffer.append((char) ((lead & 0xF) << 12 | (m & 0x3F) << 6 | n & 0x3F));
                    break;
                default:
                    buffer.setLength(k);
                    return;
            }
        }
    }
}
