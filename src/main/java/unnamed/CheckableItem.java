/*
 * A checkbox row: the constructor adds the state icon as leading item 0, then a blank strip half
 * the icon's width. setChecked swaps item 0 between the theme's two icons, and handleKey toggles
 * the state on left, right or select, or navigates to the attached command when there is one.
 */
package unnamed;

public final class CheckableItem extends FormItem {

	public CheckableItem(boolean selected) {
		checked = selected;
		initializing = false;
		addLeadingItem(selected?selectedIcon:unselectedIcon);
		addLeadingItem(new ImageStrip(unselectedIcon.width / 2, unselectedIcon.height));
		setIcon(new Sprite());
		focused = true;
	}

	public boolean checked;
	private boolean initializing = true;
	/**
	 * The icons come from Navigator.theme through field initializers, which run before the
	 * constructor body that uses them.
	 */
	private ImageStrip unselectedIcon = Navigator.theme.checkboxIcon;
	private ImageStrip selectedIcon = Navigator.theme.checkboxCheckedIcon;

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
		leadingItems.setElementAt(this.checked?selectedIcon:unselectedIcon, 0);
	}

	final boolean handleKey(int keyCode) {
		if(initializing) return super.handleKey(keyCode);
		else if(keyCode==Navigator.theme.leftKeyCode.intValue()||keyCode==Navigator.theme.rightKeyCode.intValue()||keyCode==Navigator.theme.selectKey.intValue()) {
			if(command!=null) Navigator.navigate(command); else setChecked(!checked);
			return true;
		}
		return super.handleKey(keyCode);
	}

}
