/*
 * Vibrates the device for 500 milliseconds through the shared display.
 */
package Plugins.jMailAgent.agent;

public class VibrationAlert
{
  public static void vibrate()
  {
    JAgent.display.vibrate(500);
  }
}
