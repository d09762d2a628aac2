// Stand-in for midlettocoreletlib's AlertType: the javax.microedition constants (ALARM ...).
package midlettocoreletlib.lcdui;

public class AlertType extends javax.microedition.lcdui.AlertType
{
	protected AlertType()
	{
	}
}
