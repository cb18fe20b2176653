/*
 * Item pairs a name with a display label, an attribute table and an enabled flag that starts true.
 */
package unnamed;

import java.util.Hashtable;

public final class Item implements ItemKey {
	public String name = null;
	public String displayName = null;
	public Hashtable attributes = new Hashtable();
	public boolean enabled = true;

	public Item(String name, String displayName) {
		this.name = name;
		// A null display name falls back to the name, so displayName is null only when name is.
		this.displayName = (displayName != null ? displayName : name);
	}
}
