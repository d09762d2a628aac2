// Stand-in for midlettocoreletlib's Form: MicroEmulator's javax.microedition Form.
package midlettocoreletlib.lcdui;

public class Form extends javax.microedition.lcdui.Form implements Displayable
{
	public Form(String title)
	{
		super(title);
	}

	public void setCommandListener(CommandListener l)
	{
		super.setCommandListener(Forward.to(l));
	}
}
