/*
 * Shows an implicit List of items, makes it the current screen, and reports the user's choice to a
 * ResultListener together with the tag it was built with. The screen that was current at
 * construction is restored before the listener runs, so the listener may switch to another screen.
 * A back command reports index -1 and null data; OK reports the selected index and its text.
 */
package Plugins.jMailAgent.agent;

import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.List;

// A list with a listener for selected events
public class MenuList extends List implements CommandListener {
	public static final int ACTION_SELECT = 1 ;
	public static final int ACTION_BACK = 2 ;
	private int menuId ;
	private Display display ;
	private ResultListener listener ;
	private Displayable previousScreen ;

	/**
	 * Back and select both return to the screen that was showing when this list was built.
	 */
	public MenuList(int tag, Display d, ResultListener listener, String title, String[] elements, Image[] images, int initialIndex) {
		super(title, List.IMPLICIT, elements, images);
		try {
			  menuId = tag ;
			  display = d ;
			  this.listener = listener ;
			  setCommandListener(this) ;
			  addCommand(new Command("Назад", Command.BACK, 1)) ;
			  setSelectCommand(new Command("OK", Command.OK, 1)) ;
			  setSelectedIndex(initialIndex, true) ;
			  // Captured before setCurrent, so it is the screen the list replaced.
			  previousScreen = d.getCurrent() ;
			  d.setCurrent(this) ;
		  } catch (Exception x) {
			  x.printStackTrace() ;
		  }
	}

	public void commandAction(Command cmd, Displayable d) {
		// Restored first so a screen the listener sets afterwards is not overwritten.
		display.setCurrent(previousScreen) ;
		if (cmd.getCommandType() == Command.BACK) {
			listener.onResult(menuId, ACTION_BACK, -1, null) ;
		} else if (cmd.getCommandType() == Command.OK) {
			int idx = getSelectedIndex() ;
			listener.onResult(menuId, ACTION_SELECT, idx, getString(idx)) ;
		}
	}
}
