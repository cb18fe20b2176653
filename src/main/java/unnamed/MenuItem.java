/*
 * A menu entry with a name, a label that falls back to the name, an attribute table and an enabled
 * flag, which builds its own form row from the current theme.
 */
package unnamed;

import java.util.Hashtable;

public final class MenuItem implements ItemKey {

    public String name = null;
    public String label = null;
    public Hashtable attributes = new Hashtable();
    public boolean enabled = true;

    public MenuItem(String name, String label) {
        super();
        this.name = name;
        this.label = (label != null ? label : name);
    }

    public final String getName() {
        return name;
    }
    
    public final boolean isEnabled() {
        return enabled;
    }

    public final FormItem createWidget() {
        AppTheme theme = Navigator.theme;
        ImageStrip icon = (enabled ? theme.minusIcon : theme.plusIcon);

        // Row height is the icon height plus half the theme's item separator, e.g. 16 + 6 / 2 =
        // 19.
        FormItem row = new FormItem(icon.height + theme.itemsSeparator / 2);
        row.layoutFlags = 0;
        row.selectedIcon = theme.contactFocusedBackground;
        row.addLeadingItem(icon);
        row.setLabelText(label);
        row.highlighted = true;
        row.setCommand(new Attribute((byte) 7, this));
        return row;
    }
}
