// Stand-in for midlettocoreletlib's TextBox: MicroEmulator's javax.microedition TextBox.
package midlettocoreletlib.lcdui;

public class TextBox extends javax.microedition.lcdui.TextBox implements Displayable
{
	public TextBox(String title, String text, int maxSize, int constraints)
	{
		super(title, text, maxSize, constraints);
	}

	public void setCommandListener(CommandListener l)
	{
		super.setCommandListener(Forward.to(l));
	}
}
