// Stand-in for midlettocoreletlib's Display: wraps MicroEmulator's javax.microedition Display.
package midlettocoreletlib.lcdui;

public class Display
{
	private final javax.microedition.lcdui.Display display;

	private Display(javax.microedition.lcdui.Display display)
	{
		this.display = display;
	}

	public static Display getDisplay(javax.microedition.midlet.MIDlet m)
	{
		return new Display(javax.microedition.lcdui.Display.getDisplay(m));
	}

	public Displayable getCurrent()
	{
		return (Displayable) display.getCurrent();
	}

	public void setCurrent(Displayable d)
	{
		display.setCurrent((javax.microedition.lcdui.Displayable) d);
	}

	/**
	 * MicroEmulator sets other screens through its event queue but an alert at once; the alert goes
	 * through the queue too, so that a screen set just before it does not cover it.
	 */
	public void setCurrent(final Alert alert, final Displayable next)
	{
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert, (javax.microedition.lcdui.Displayable) next);
			}
		});
	}

	public void callSerially(Runnable r)
	{
		display.callSerially(r);
	}

	public boolean vibrate(int duration)
	{
		return display.vibrate(duration);
	}

	public boolean flashBacklight(int duration)
	{
		return display.flashBacklight(duration);
	}
}
