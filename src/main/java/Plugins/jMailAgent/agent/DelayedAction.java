/*
 * A timer task that performs one of the numbered actions when it fires; run picks the work by the
 * code given to the constructor.
 */
package Plugins.jMailAgent.agent;

import java.util.TimerTask;

public class DelayedAction extends TimerTask
  implements ProtocolConstants
{
  public static final int ACTION_REFRESH = 1;
  public static final int ACTION_REPAINT = 2;
  public static final int ACTION_UNLOCK = 3;
  public static final int ACTION_LIGHT_OFF = 4;
  public static final int ACTION_ALERT = 5;
  private int action;
  
  public DelayedAction(int act)
  {
    action = act;
  }
  
  public void run()
  {
    switch (action)
    {
    // Pings the server, then redraws whichever is on screen, the contact list or the current
    // mailbox's message header, so status icons stay current.
    case ACTION_REFRESH: 
      Packet packet = new Packet(CMD_PING);
      
      MailSession.connection.send(packet);
      if (JAgent.display.getCurrent() == jMailAgent.contactListScreen)
      {
        jMailAgent.showContactList(true);
      }
      else if (JAgent.display.getCurrent() == jMailAgent.messagesScreen)
      {
        jMailAgent.messagesScreen.setHeader(jMailAgent.currentMailbox.name, jMailAgent.getStatusImage(jMailAgent.currentMailbox));
        
        jMailAgent.messagesScreen.requestHeaderRepaint();
      }
      break;
    case ACTION_REPAINT: 
      LockScreen.getInstance().repaint();
      break;
    case ACTION_UNLOCK: 
      // Unlocks only if the flag is still set when the timer fires, and clears it first so the
      // unlock runs once.
      if (LockScreen.hashKeyHeld)
      {
        LockScreen.hashKeyHeld = false;
        LockScreen.unlock();
      }
      break;
    case ACTION_LIGHT_OFF: 
      JAgent.lightControl.setBrightness(0);
    }
  }
}
