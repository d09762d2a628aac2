/*
 * Callback for an action on a MessageCanvas item, given by id.
 */
package Plugins.jMailAgent.agent;

public abstract interface ListItemListener
{
  public abstract void onItemAction(MessageCanvas canvas, int itemId, boolean selected);
}
