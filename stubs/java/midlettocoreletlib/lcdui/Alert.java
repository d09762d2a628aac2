// Stand-in for midlettocoreletlib's Alert: MicroEmulator's javax.microedition Alert.
package midlettocoreletlib.lcdui;

public class Alert extends javax.microedition.lcdui.Alert implements Displayable
{
	public Alert(String title, String text, javax.microedition.lcdui.Image image, javax.microedition.lcdui.AlertType type)
	{
		super(title, text, image, type);
	}
}
