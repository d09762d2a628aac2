// Stand-in for midlettocoreletlib's Canvas: MicroEmulator's javax.microedition Canvas.
package midlettocoreletlib.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas implements Displayable
{
	public void setCommandListener(CommandListener l)
	{
		super.setCommandListener(Forward.to(l));
	}
}
