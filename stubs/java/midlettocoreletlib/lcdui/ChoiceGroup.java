// Stand-in for midlettocoreletlib's ChoiceGroup: MicroEmulator's javax.microedition ChoiceGroup.
package midlettocoreletlib.lcdui;

public class ChoiceGroup extends javax.microedition.lcdui.ChoiceGroup
{
	public ChoiceGroup(String label, int choiceType)
	{
		super(label, choiceType);
	}

	public ChoiceGroup(String label, int choiceType, String[] elements, javax.microedition.lcdui.Image[] images)
	{
		super(label, choiceType, elements, images);
	}
}
