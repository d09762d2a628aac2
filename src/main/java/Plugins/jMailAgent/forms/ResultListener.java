/*
 * Callback receiving a form's request id, result code and text.
 */
package Plugins.jMailAgent.forms;

public interface ResultListener
{
	public void onResult(final int type, final int result, final String message);
}
