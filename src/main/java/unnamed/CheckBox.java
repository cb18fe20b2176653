package unnamed;

/**
 * Toggle widget drawn as a check image followed by a spacer half its width.
 */
public final class CheckBox extends Widget
{
    public boolean checked = false;

    private boolean ready = true; // cleared by the constructor; while set, keys go to the superclass

    private ButtonItem offItem = GameCanvas.settings.checkOffItem;

    private ButtonItem onItem = GameCanvas.settings.checkOnItem;
    
    public CheckBox(boolean checked)
    {
        this.checked = checked; this.ready = false;

        addLeadingItem(checked ? this.onItem : this.offItem);
        addLeadingItem(new ButtonItem(offItem.width / 2, offItem.height));

        setNormalSkin(new AnimatedImage());

        this.highlighted = true;
    }

    public final void setChecked(boolean checked)
    {
        this.checked = checked;
        // The check image must stay at index 0 of leadingItems.
        this.leadingItems.setElementAt(this.checked ? this.onItem : this.offItem, 0);
    }

    final boolean handleKeyPress(int code)
    {
        if (this.ready) return super.handleKeyPress(code);

        if (code == ((AppConfig)GameCanvas.settings).toggleKeyA.intValue()  || code == ((AppConfig)GameCanvas.settings).toggleKeyB.intValue()
                                                                            || code == ((AppConfig)GameCanvas.settings).toggleKeyC.intValue()){
            // With an action set, the action runs instead of toggling, so it must call setChecked
            // itself to change the state.
            if (this.action != null){

                GameCanvas.addCallback(this.action);
            }
            else setChecked(!this.checked);

            return true;
        }
        return super.handleKeyPress(code);
    }
}
