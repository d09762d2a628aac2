/*
 * Keeps settings in a Hashtable keyed by the decimal text of an int id, loaded from and saved to
 * the "Config" record store. Ints are stored as decimal strings and booleans as "1" or "0".
 * detectFileSystem both loads the map and probes for file APIs, so it must run before any getter
 * or putter, which use the map directly.
 */
package Plugins.jMailAgent.config;

import Plugins.jMailAgent.forms.RecordStorage;

import java.util.Hashtable;

public class Settings
{
	public static final int FS_NONE = 0;
	public static final int FS_JSR75 = 1;
	
	public static int fileSystemType = FS_NONE;

	static Hashtable settings;

 
	public static void detectFileSystem(final boolean verbose)
	{
		RecordStorage storage = new RecordStorage("Config");
		// Replaces the whole map; when the store has no lines loadMap returns an empty map, so
		// every getter falls back to its default.
		settings = storage.loadMap();
		
		fileSystemType = FS_NONE;
		
		if (verbose)
			System.out.print("FileSystem: ");
		// The file APIs are probed either way; verbose only prints what is found.
		{
			
			try
			{
				// Probes stop at the first class found: the standard API gives FS_JSR75, and the
				// Siemens and Motorola APIs both give type 2.
				if ( Class.forName("javax.microedition.io.file.FileConnection") != null)
				{
					fileSystemType = FS_JSR75;
					if (verbose) System.out.println("JSR75");
					return;
				}
			}
			catch (ClassNotFoundException cnfe)
			{
			}


			try
			{
				if ( Class.forName("com.siemens.mp.io.file.FileConnection") != null)
				{
					fileSystemType = 2;
					if (verbose) System.out.println("JSR75(Siemens)");
					return;
				}
			}
			catch (ClassNotFoundException cnfe)
			{
			}


			try
			{
				if ( Class.forName("com.motorola.io.FileConnection") != null)
				{
					fileSystemType = 2;
					if (verbose) System.out.println("MotoFS");
				}
			}
			catch (ClassNotFoundException cnfe)
			{
			}
		}
	}
	
	
	public static void saveSettings()
	{
		RecordStorage storage = new RecordStorage("Config");
		storage.saveMap(settings);
	}


	public static String getString(final int key, final String defVal)
	{
		String value = (String) settings.get( String.valueOf(key) );
		return (value == null) ? defVal : value;
	}
	
	public static void putString(final int key, final String value)
	{
		settings.put( String.valueOf(key), value );
	}
	

	public static int getInt(final int key, final int defVal)
	{
		String value = (String) settings.get( String.valueOf(key) );
		// A stored value that is not a number throws NumberFormatException to the caller.
		return (value == null) ? defVal : Integer.parseInt(value);
	}
	
	public static void putInt(final int key, final int value)
	{
		settings.put( String.valueOf(key), String.valueOf(value) );
	}
	

	public static boolean getBoolean(final int key, final boolean defVal)
	{
		String value = getString(key, null);
		// Only the exact string "1" is true; "0", "true" or any other text gives false.
		return (value == null) ? defVal : (value.compareTo("1")==0);
	}
	

	public static void putBoolean(final int key, final boolean value)
	{
		putString(key, (value) ? "1" : "0");
	}
}
