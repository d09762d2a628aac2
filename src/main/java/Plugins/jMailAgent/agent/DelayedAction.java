package Plugins.jMailAgent.agent;

import java.util.TimerTask;

import midlettocoreletlib.lcdui.Canvas;

public class DelayedAction extends TimerTask
  implements ProtocolConstants
{
  public static final int ACTION_REFRESH = 1;
  public static final int ACTION_REPAINT = 2;
  public static final int ACTION_NOTIFY = 3;
  public static final int ACTION_VIBRATE = 4;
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
    case 1: 
      Packet packet = new Packet(4102);
      
      MailSession.connection.send(packet);
      if (JAgent.display.getCurrent() == Reporter.contactListScreen)
      {
        Reporter.refreshContactList(true);
      }
      else if (JAgent.display.getCurrent() == Reporter.actionMenu)
      {
        Reporter.actionMenu.setHeader(Reporter.selectedContact.name, Reporter.iconFor(Reporter.selectedContact));
        
        Reporter.actionMenu.requestHeaderRepaint();
      }
      break;
    case 2: 
      ((Canvas)LockScreen.getInstance()).repaint();
      break;
    case 3: 
      if (LockScreen.hashKeyHeld)
      {
        LockScreen.hashKeyHeld = false;
        LockScreen.unlock();
      }
      break;
    case 4: 
      JAgent.lightControl.setLevel(0);
    }
  }
}
