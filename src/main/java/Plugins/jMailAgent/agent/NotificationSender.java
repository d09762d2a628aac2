package Plugins.jMailAgent.agent;

import javax.microedition.media.Manager;

import Plugins.jMailAgent.config.Settings;

// Sound and vibration for an event: 0 a message or mail, 1 a contact came online.
public class NotificationSender
{
  public static final int EVENT_MESSAGE = 0;
  public static final int EVENT_ONLINE = 1;
  public static String soundContentType = "audio/x-wav";
  
  public static void notifyUser(int event)
  {
    if (jMailAgent.silentMode) return;
    boolean message = (event == EVENT_MESSAGE);
    try
    {
      // 0 nothing, 1 a beep, 2 the melody file
      switch (Settings.getInt(message ? 51 : 54, 0))
      {
      case 1:
        Manager.playTone(message ? 76 : 69, 200, Settings.getInt(message ? 52 : 55, 5) * 10);
        break;
      case 2:
        SoundPlayer.playSound(Settings.getString(message ? 57 : 58, message ? "message.wav" : "online.wav"));
        break;
      }
    }
    catch (Exception e)
    {
      System.out.println("notify: " + e.toString());
    }
    // vibration: 0 no, 1 yes, 2 only while locked
    int vibration = Settings.getInt(56, 0);
    if (vibration == 1 || (vibration == 2 && LockScreen.isLocked()))
      VibrationAlert.vibrate();
  }
}
