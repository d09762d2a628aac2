// Stand-in for midlettocoreletlib's List: MicroEmulator's javax.microedition List.
package midlettocoreletlib.lcdui;

public class List extends javax.microedition.lcdui.List implements Displayable
{
	public List(String title, int listType, String[] elements, javax.microedition.lcdui.Image[] images)
	{
		super(title, listType, elements, images);
	}

	public void setCommandListener(CommandListener l)
	{
		super.setCommandListener(Forward.to(l));
	}
}
