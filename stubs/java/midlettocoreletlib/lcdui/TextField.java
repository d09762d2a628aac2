// Stand-in for midlettocoreletlib's TextField: MicroEmulator's javax.microedition TextField.
package midlettocoreletlib.lcdui;

public class TextField extends javax.microedition.lcdui.TextField
{
	public TextField(String label, String text, int maxSize, int constraints)
	{
		super(label, text, maxSize, constraints);
	}
}
