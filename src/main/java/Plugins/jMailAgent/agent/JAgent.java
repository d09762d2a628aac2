/*
 * MIDlet entry point: the constructor runs startup in a fixed order, moving the lock screen's
 * progress and message while it loads icons, settings, credentials, stats, fonts, contacts and
 * keys. startApp opens the main menu and may connect at once. Static fields share the instance,
 * display, light control and font with other classes, and shutdown disconnects, saves contacts and
 * ends the MIDlet.
 */
package Plugins.jMailAgent.agent;

import java.util.Timer;

import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.midlet.MIDlet;
import Plugins.jMailAgent.config.Settings;

public class JAgent extends MIDlet
{	
	static JAgent instance;
	static Display display;
	static boolean running = true;
	static LightControl lightControl = null;
	static BitmapFont font = null;
	// false while a sound plays (see SoundPlayer)
	static boolean soundReady = true;

	private static Timer timer;
	
	
	public JAgent()
	{
		instance = this;
		display = Display.getDisplay(this);
		
		lightControl = LightControl.create(this);
		System.out.println("LightControl: " + lightControl.getState());
		
		
		//
		// Setup loading screen
		//
		display.setCurrent(LockScreen.getInstance());
		
		
		//
		// Icons
		//
		LockScreen.setMessage("Иконки");
		jMailAgent.loadImages();
		
		LockScreen.setProgress(20);
		LockScreen.setMessage("Конфигурация");
		
		try
		{
			// A non-numeric application property throws NumberFormatException, which is swallowed,
			// so historyLimit keeps its previous value.
			String s = getAppProperty("JMA-History");
			if (s != null)
				Mailbox.historyLimit = Integer.parseInt(s);
		}
		catch (Exception e)
		{
		}
		
		//
		// Load settings
		//
		Settings.detectFileSystem(false);
		
		
		//
		// Saved credentials
		//
		try
		{
			// Depends on detectFileSystem above having loaded the settings map; any failure in
			// reading, decoding or loading is swallowed, so startup goes on without saved
			// credentials.
			Stats.loadCredentials( new String( Codec.decode(Settings.getString(10, null)) ) );
		}
		catch (Exception e)
		{
		}
		
		
		//
		// Settings
		//
		LockScreen.showDate = Settings.getBoolean(31, false);
		// The stored value is in seconds, for example the default 5 becomes 5000 ms.
		LightControl.timeoutMs = Settings.getInt(38, 5) * 1000;
		MessageCanvas.LIMIT_ITEM_HEIGHT = Settings.getBoolean(37, true);
		
		
		//
		// Load traffic stats
		//
		LockScreen.setProgress(30);
		LockScreen.setMessage("Трафик");
		
		TrafficStats.load();
		
		
		//
		// Emoticons (smiles)
		//
		LockScreen.setProgress(40);
		LockScreen.setMessage("Смайлы");
		
		MessageCanvas.setSmilesEnabled(Settings.getBoolean(41, false));
		
		
		//
		// Load fonts
		//
		LockScreen.setProgress(50);
		LockScreen.setMessage("Шрифты");
		
		// loadFont turns this setting off when the font cannot be loaded, leaving font null.
		if (Settings.getBoolean(40, false))
			loadFont();
			
			
		//
		// Load history
		//
		LockScreen.setProgress(60);
		LockScreen.setMessage("История");
		ContactManager.loadContacts();
		
		
		//
		// Load hot keys
		//
		LockScreen.setProgress(70);
		LockScreen.setMessage("Клавиши");
		MessageCanvas.loadKeys();
		
		
		
		//
		// Done
		//
		LockScreen.setProgress(80);
	}
	
	
	public void startApp()
	{
		jMailAgent.showMainMenu();

		//
		// Autoconnect
		//
		if (Settings.getBoolean(23, false))	
		{
			// Runs only when setting 23 is stored as exactly "1".
			MailSession.connect();
		}
	}
	
	
	public void pauseApp(){ System.out.println("PAUSE"); }
	public void destroyApp(boolean unconditional) {}


	/**
	 * Contacts are saved before notifyDestroyed so they are written while the MIDlet is still
	 * running.
	 */
	public static void shutdown()
	{
		MailSession.disconnect();
		ContactManager.saveContacts();
		
		instance.destroyApp(true);
		instance.notifyDestroyed();
		
		instance = null;
	}
	
	
	/**
	 * A cancelled java.util.Timer accepts no new tasks, so cancelTimer drops it and the next call
	 * here creates a fresh one.
	 */
	public static Timer getTimer()
	{
		if (timer == null)
			timer = new Timer();
			
		return timer;
	}
	
	
	public static void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	
	public static void loadFont()
	{
		try
		{
			font = new BitmapFont("/Plugins/jMailAgent/res/font.fnt");
		}
		catch (Exception e)
		{
			// Only the in-memory map changes; it is persisted at the next saveSettings call.
			Settings.putBoolean(40, false);
		}
	}
}
