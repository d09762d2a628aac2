/*
 * Shows a form with either an editable text field or a plain message, and reports how the user
 * closed it. The low four bits of flags choose the commands and the higher bits add text-field
 * constraints. The constructor displays the form at once and remembers the previous screen;
 * commandAction restores that screen and then passes the request id, result code and text to the
 * listener.
 */
package Plugins.jMailAgent.forms;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

public class InputForm extends Form implements CommandListener
{
	public static int maxLength = 255;
	public static final int TYPE_OK = 0;
	public static final int TYPE_CANCEL = 1;
	public static final int TYPE_OK_CANCEL = 2;
	
	public static final int FLAG_PHONE = 16;
	public static final int FLAG_NUMERIC = 32;
	public static final int FLAG_PASSWORD = 64;
	public static final int FLAG_URL = 128;
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCEL = 2;
	
	private Command okCommand = new Command("Ok", Command.OK, 0);
	private Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
	
	private int requestId;
	protected Display display;
	protected Displayable previous;
	protected ResultListener listener;

	private String message;
	
	private int flags;
	protected TextField textField;

	public InputForm(final int id, final Display display, final ResultListener listener,
			         final String title, final String message, final int flags, final boolean ascii)
	{
		super(title);
		this.requestId = id;
		this.display = display;
		this.listener = listener;
		this.message = message;
		this.flags = flags;
		
		
		if (ascii)
		{
			// Each flag bit from 16 to 128 adds one TextField constraint to the mask.
			int inputMask = TextField.ANY;
			if ((flags & FLAG_PHONE) != 0)
				inputMask |= TextField.PHONENUMBER;
			if ((flags & FLAG_NUMERIC) != 0)
				inputMask |= TextField.NUMERIC;
			if ((flags & FLAG_PASSWORD) != 0)
				inputMask |= TextField.PASSWORD;
			if ((flags & FLAG_URL) != 0)
				inputMask |= TextField.URL;
			textField = new TextField(null, message, maxLength, inputMask);
			append(textField);
		}
		else
		{
			textField = null;
			append(message);
		}
		
		
		// For example flags 66 (FLAG_PASSWORD plus TYPE_OK_CANCEL) gives 66 & 0x0F = 2, so both
		// commands are added; low values 3 to 15 add no command.
		switch (flags & 0x0F)
		{
			case TYPE_CANCEL:
				addCommand(cancelCommand);
				break;
			case TYPE_OK:
				addCommand(okCommand);
				break;
			case TYPE_OK_CANCEL:
				addCommand(cancelCommand);
				addCommand(okCommand);
				break;
		}
		
		setCommandListener(this);
		
		// Captured before this form is shown, so commandAction can return to the screen that was
		// current when the form was created.
		previous = display.getCurrent();
		display.setCurrent(this);
	}

	public static void show(final int id, final Display display, final ResultListener listener,
                              final String title, final String message, final int flags)
	{
		
		// Passes ascii as false, so the form shows only the message and the listener always
		// receives an empty string.
		new InputForm(id, display, listener, title, message, flags, false);
	}
	

	public void commandAction(final Command command, final Displayable displayable)
	{
		// The previous screen is restored before the callback, so a listener that sets its own
		// screen is not overridden; any other command also restores it but reports nothing.
		display.setCurrent(previous);
		
		String str = "";
		if (textField != null)
			str = textField.getString();
		
		if (command == okCommand)
		{
			listener.onResult(requestId, RESULT_OK, str);
		}
		else if (command == cancelCommand)
		{
			listener.onResult(requestId, RESULT_CANCEL, str);
		}
	}
}
