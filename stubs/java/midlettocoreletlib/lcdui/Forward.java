// Part of the midlettocoreletlib stand-in: passes a javax.microedition command event on to a
// midlettocoreletlib CommandListener.
package midlettocoreletlib.lcdui;

class Forward implements javax.microedition.lcdui.CommandListener
{
	private final CommandListener listener;

	private Forward(CommandListener listener)
	{
		this.listener = listener;
	}

	static Forward to(CommandListener listener)
	{
		return listener == null ? null : new Forward(listener);
	}

	public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d)
	{
		if (c instanceof Command && d instanceof Displayable)
			listener.commandAction((Command) c, (Displayable) d);
	}
}
