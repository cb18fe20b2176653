/*
 * Native full-screen TextBox used to edit the label of a TextField, with a confirm command and a
 * back command. It starts with the owner's current label. Confirm writes the text back only when
 * it changed, and both commands restore the navigator's screen and navigate with the chat back
 * command.
 */
package unnamed;

import com.aldenex.Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class EditTextBox extends TextBox implements CommandListener
{
	/**
	 * Field initialisers run before the constructor body, so both labels are fetched before
	 * Strings.release() is called.
	 */
	private String confirmLabel = Strings.getString("sk.confirm");
	private String backLabel = Strings.getString("sk.back");
	
	private Command confirmCommand = null;
	private Command backCommand = null;
	
	private TextField owner = null;
	
	public EditTextBox(final String title, final TextField owner, final int maxSize, final int constraint)
	{
		super(title, "", maxSize, constraint);
		
		Strings.release();
		
		// Clears the initial text and inserts the owner's current label at the caret, which is
		// position 0 in the now empty box.
		this.setString("");
		this.insert(owner.getLabel().toString(), this.getCaretPosition());
		
		this.owner = owner;
		
		this.confirmCommand = new Command(this.confirmLabel, Command.OK, 1);
		this.backCommand = new Command(this.backLabel, Command.BACK, 1);
		
		this.addCommand(this.confirmCommand);
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}
	
	public final void commandAction(final Command c, final Displayable d)
	{
		// Ignores commands that come from any other displayable.
		if (d != this) return;
		
		if (c == this.confirmCommand)
		{
			final String text = this.getString();
			
			// A null or unchanged text leaves the owner untouched.
			if (text != null && !text.equals(this.owner.getLabel().toString())) this.owner.setLabelText(text);
			
			Display.getDisplay(Midlet.instance).setCurrent(Navigator.getScreen());
			Navigator.navigate(ChatController.backCommand);
		}
		else if (c == this.backCommand)
		{
			Display.getDisplay(Midlet.instance).setCurrent(Navigator.getScreen());
			Navigator.navigate(ChatController.backCommand);
		}
	}
}
