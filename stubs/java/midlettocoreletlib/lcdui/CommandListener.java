// Stand-in for midlettocoreletlib's CommandListener; Forward hands MicroEmulator's events to it.
package midlettocoreletlib.lcdui;

public interface CommandListener
{
	public void commandAction(Command c, Displayable d);
}
