/*
 * Wraps one named record store, saving an array of strings as a single record and a map as
 * "key=value" lines. Failures are swallowed: loaders return null and savers do nothing. saveMap
 * and loadMap build on saveLines and loadLines, which are what Settings uses to persist its map.
 */
package Plugins.jMailAgent.forms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;

import midlettocoreletlib.rms.RecordStore;

public class RecordStorage
{
	private String storeName;

	public RecordStorage(final String storeName)
	{
		this.storeName = storeName;
	}


	public static String [] listStores()
	{
		try
		{
			return RecordStore.listRecordStores();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	public static void deleteStore(final String key)
	{
		try
		{
			RecordStore.deleteRecordStore(key);
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * Opens with create set to true, so a missing store is created empty, then deletes every
	 * record it holds.
	 */
	private void clearRecords()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(this.storeName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			int id;
			
			while (enumeration.hasNextElement())
			{
				id = enumeration.nextRecordId();
				store.deleteRecord(id);
			}
			
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * All lines go into one record: an int count, then each line as modified UTF-8. Each line is
	 * limited to 65535 encoded bytes. The old records are cleared only once every line is
	 * written, so lines that cannot be written leave the store as it was.
	 */
	public void saveLines(final String [] lines)
	{
		RecordStore store = null;
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			
			out.writeInt(lines.length);
			for (int i = 0; i < lines.length; i++)
			{
				out.writeUTF(lines[i]);
			}
			
			clearRecords();
			
			store = RecordStore.openRecordStore(this.storeName, true);
			byte [] data = buffer.toByteArray();
			store.addRecord(data, 0, data.length);
			data = null;
			
			out = null;
			buffer.close();
			buffer = null;
			
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
			// If the failure comes before the store is opened, store is null and the resulting
			// exception is caught here as well.
			try { store.closeRecordStore(); } catch (Exception x) {}
		}
	}


	public String [] loadLines()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(this.storeName, false);
			// Only the first record the enumeration returns is read; a missing store makes the
			// open fail, so null is returned.
			ByteArrayInputStream buffer = new ByteArrayInputStream( store.enumerateRecords(null, null, false).nextRecord());
			DataInputStream in = new DataInputStream(buffer);

			int count = in.readInt();
			String [] lines = new String[count];

			for (int i = 0; i < count; i++)
			{
				lines[i] = in.readUTF();
			}
			
			in = null;
			buffer.close();
			buffer = null;
			
			store.closeRecordStore();
			store = null;
			
			return lines;
		}
		catch (Exception e)
		{
			try { store.closeRecordStore(); } catch (Exception x) {}
			return null;
		}
	}
	
	
	public void saveMap(final Hashtable map)
	{
		try
		{
			String lines[] = new String[map.size()];
			
			Enumeration e = map.keys();
			Object key;
			int i = 0;
			
			while (e.hasMoreElements())
			{
				key = e.nextElement();
				// Each entry becomes text such as "23=1" for key "23" and value "1"; line order
				// follows the Hashtable's enumeration.
				lines[i] = new StringBuffer().append(key).append("=").append(map.get(key)).toString();
				i++;
			}
			
			e = null;
			saveLines(lines);
			lines = null;
		}
		catch (Exception e)
		{
		}
	}
	
	
	public Hashtable loadMap()
	{
		try
		{
			Hashtable map = new Hashtable();
			String lines[] = loadLines();
			
			if (lines != null && lines.length > 0)
			{
				int i;
				int pos;
				
				for (i = 0; i < lines.length; i++)
				{
					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; lines
					// without '=' are skipped.
					if ((pos = lines[i].indexOf('=')) != -1)
					{
						map.put(lines[i].substring(0, pos), lines[i].substring(pos + 1));
					}
				}
			}
			
			return map;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
