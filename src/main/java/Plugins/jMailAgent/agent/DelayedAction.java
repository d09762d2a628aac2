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
      JAgent.lightControl.setBrightness(0);
    }
  }
}
