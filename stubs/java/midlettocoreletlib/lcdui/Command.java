// Stand-in for midlettocoreletlib's Command: MicroEmulator's javax.microedition Command.
package midlettocoreletlib.lcdui;

public class Command extends javax.microedition.lcdui.Command
{
	public Command(String label, int commandType, int priority)
	{
		super(label, commandType, priority);
	}
}
