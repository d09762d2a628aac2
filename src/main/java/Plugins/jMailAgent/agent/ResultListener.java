package Plugins.jMailAgent.agent;

// An interface for any listener of result of menu action
public interface ResultListener {
	/**
	 * Called when the user selects an action item in menu list
	 * @param menuId the action id originally handed to MenuList object
	 * @param action one of MenuList.ACTION_ constants
	 * @param index index of selected item
	 * @param data text of selected item
	 */
	public void onResult(int menuId, int action, int index, String data) ;
}
