package Plugins.jMailAgent.agent;

import midlettocoreletlib.midlet.MIDlet;

// The backlight, through the MIDP 2 Display.flashBacklight.
public class LightControl
{
  public static final int PLATFORM_MIDP2 = 7;
  // how long a key keeps the light on (setting 38)
  public static int timeoutMs = 5000;
  private int level = 0;
  // set by '*' (setting 39): the light stays on until '*' again
  private boolean manual = false;
  private DelayedAction pendingOff = null;
  
  public static LightControl create(MIDlet midlet)
  {
    return new LightControl();
  }
  
  public int getState()
  {
    return level;
  }
  
  public int getPlatform()
  {
    return PLATFORM_MIDP2;
  }
  
  public void setBrightness(int n)
  {
    level = n;
    JAgent.display.flashBacklight(n > 0 ? Integer.MAX_VALUE : 0);
  }
  
  public void turnOn()
  {
    turnOnFor(timeoutMs);
  }
  
  public synchronized void turnOnFor(int ms)
  {
    if (manual && level > 0) return;
    setBrightness(255);
    if (pendingOff != null) pendingOff.cancel();
    pendingOff = new DelayedAction(DelayedAction.ACTION_LIGHT_OFF);
    JAgent.getTimer().schedule(pendingOff, ms);
  }
  
  public synchronized void toggle()
  {
    manual = !manual;
    if (pendingOff != null) pendingOff.cancel();
    setBrightness(manual ? 255 : 0);
  }
}
