/*
 * A form item whose icon switches between the theme's checked and unchecked strips on left, right
 * or select, or that navigates to its command instead when one is set.
 */
package unnamed;

public final class CheckBox extends FormItem
{
    public boolean checked = false;

    private boolean ready = true; // cleared by the constructor; while set, keys go to the superclass

    private ImageStrip offItem = Navigator.theme.checkboxIcon;

    private ImageStrip onItem = Navigator.theme.checkboxCheckedIcon;
    
    public CheckBox(boolean checked)
    {
        this.checked = checked; this.ready = false;

        addLeadingItem(checked ? this.onItem : this.offItem);
        // A blank strip half the icon's width gives spacing; setChecked swaps element 0 of
        // leadingItems, which it expects to be the icon.
        addLeadingItem(new ImageStrip(offItem.width / 2, offItem.height));

        setIcon(new Sprite());

        this.focused = true;
    }

    public final void setChecked(boolean checked)
    {
        this.checked = checked;
        this.leadingItems.setElementAt(this.checked ? this.onItem : this.offItem, 0);
    }

    final boolean handleKey(int keyCode)
    {
        if (this.ready) return super.handleKey(keyCode);

        if (keyCode == Navigator.theme.leftKeyCode.intValue()  || keyCode == Navigator.theme.rightKeyCode.intValue()
                                                                            || keyCode == Navigator.theme.selectKey.intValue()){
            // With a command set the checked state is left unchanged; either way the key is
            // consumed.
            if (this.command != null){

                Navigator.navigate(this.command);
            }
            else setChecked(!this.checked);

            return true;
        }
        return super.handleKey(keyCode);
    }
}
