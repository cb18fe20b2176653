/*
 * Holds a byte type and a list of values that starts empty, with one value, or with a given array,
 * and grows by one slot on each add.
 */
package unnamed;

public final class Attribute {

    public byte type;
    public Object[] values;

    public Attribute(byte b) {
        type = b;
        values = null;
    }

    public Attribute(byte b, Object o) {
        type = b;
        values = new Object[] {o};
    }

    public Attribute(byte b, Object[] items) {
        type = b;
        // A null array is not kept as null but wrapped as one null element, so size() returns 1,
        // not 0.
        if (items == null) {
            values = new Object[] {items};
            return;
        } else {
            values = items;
            return;
        }
    }

    public Attribute(Attribute other) {
        if (other != null) {
            type = other.type;
            values = other.values;
        }
    }

    public final void add(Object obj) {
        if (values == null) {
            values = new Object[] {obj};
            return;
        }
        int len = values.length;
        // Each add copies all old values into an array one longer, so n adds copy about n²/2
        // references in all.
        Object grown[] = new Object[len + 1];
        System.arraycopy(values, 0, grown, 0, len);
        values = grown;
        values[len] = obj;
    }

    public final byte getType() {
        return type;
    }

    public final Object getValue(int i) {
        return values[i];
    }

    public final int size() {
        if (values == null) {
            return 0;
        } else {
            return values.length;
        }
    }
}
