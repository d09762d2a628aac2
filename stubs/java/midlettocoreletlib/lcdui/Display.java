// Stand-in for midlettocoreletlib's Display: wraps MicroEmulator's javax.microedition Display.
package midlettocoreletlib.lcdui;

public class Display
{
	private final javax.microedition.lcdui.Display display;

	/**
	 * The agent screen last set, answered until the host has applied it (MicroEmulator applies a
	 * change later, through its event queue), and the agent screen under the host's own screens
	 * (its command menu).
	 */
	private static Displayable waiting, under;
	private static int sets;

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
		javax.microedition.lcdui.Displayable d = display.getCurrent();
		synchronized (Display.class)
		{
			return waiting != null ? waiting : d instanceof Displayable ? (Displayable) d : under;
		}
	}

	/** Notes d as waiting and next as the agent's screen; the runnable ends the wait, once applied. */
	private static synchronized Runnable waitFor(Displayable d, Displayable next)
	{
		waiting = d;
		under = next;
		final int n = ++sets;
		return new Runnable()
		{
			public void run()
			{
				synchronized (Display.class)
				{
					if (sets == n)
						waiting = null;
				}
			}
		};
	}

	public void setCurrent(Displayable d)
	{
		Runnable applied = waitFor(d, d);
		display.setCurrent((javax.microedition.lcdui.Displayable) d);
		display.callSerially(applied);
	}

	/**
	 * MicroEmulator sets other screens through its event queue but an alert at once; the alert goes
	 * through the queue too, so that a screen set just before it does not cover it.
	 */
	public void setCurrent(final Alert alert, final Displayable next)
	{
		final Runnable applied = waitFor(alert, next);
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert, (javax.microedition.lcdui.Displayable) next);
				applied.run();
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
