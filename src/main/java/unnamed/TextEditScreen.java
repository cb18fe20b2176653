package unnamed;

import com.aldenex.Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Editor for a TextField's label. Confirm copies the text back only if it differs from the current
 * label, and both commands return to Navigator.getScreen().
 */
public final class TextEditScreen extends TextBox implements CommandListener {

	/**
	 * Field initializers run right after super(), so the two labels are fetched with Strings.getString
	 * before Strings.release() on the following line.
	 */
	public TextEditScreen(String title, TextField owner, int maxSize, int constraints) {
		super(title, "", maxSize, constraints);
		Strings.release();
		setString("");
		insert(owner.getLabel().toString(), getCaretPosition());
		this.owner = owner;
		confirmCommand = new Command(confirmLabel, Command.OK, 1);
		backCommand = new Command(backLabel, Command.BACK, 1);
		addCommand(confirmCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	private String confirmLabel = Strings.getString("sk.confirm");
	private String backLabel = Strings.getString("sk.back");
	private Command confirmCommand = null;
	private Command backCommand = null;
	private TextField owner = null;

	public final void commandAction(Command command, Displayable displayable) {
		// Events for any other Displayable are ignored. After switching the screen, Navigator.navigate
		// is sent the back command.
		if(displayable==this) {
			if(command==confirmCommand) {
				String value;
				if((value = getString())!=null&&!value.equals(owner.getLabel().toString())) owner.setLabelText(value);
				Display.getDisplay(Midlet.instance).setCurrent(Navigator.getScreen());
				Navigator.navigate(ChatController.backCommand);
			} else if(command==backCommand) {
				Display.getDisplay(Midlet.instance).setCurrent(Navigator.getScreen());
				Navigator.navigate(ChatController.backCommand);
			}
		}
	}

}
