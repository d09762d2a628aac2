// Stand-in for the Motorola phone's own address book (com.motorola.phonebook), a device: its
// entries are read from phonebook.txt beside it, one "name|number|type" a line.
package com.motorola.phonebook;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class PhoneBookRecord
{
	// the book's room: used entries plus free places
	private static final int CAPACITY = 100;
	private static Vector entries;

	public String name;
	public String telNo;
	public int type;

	private static Vector entries()
	{
		if (entries == null)
		{
			entries = new Vector();
			try
			{
				InputStream in = PhoneBookRecord.class.getResourceAsStream("/phonebook.txt");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1)
					out.write(b);
				in.close();
				String text = new String(out.toByteArray(), "UTF-8");
				int start = 0;
				while (start < text.length())
				{
					int end = text.indexOf('\n', start);
					if (end < 0)
						end = text.length();
					String line = text.substring(start, end).trim();
					if (line.indexOf('|') > 0)
						entries.addElement(line);
					start = end + 1;
				}
			}
			catch (Exception e)
			{
			}
		}
		return entries;
	}

	public static int getNumberRecords(int category)
	{
		return CAPACITY;
	}

	public static int getAvailableRecords(int category)
	{
		return CAPACITY - entries().size();
	}

	/** Fills this record with entry index, counted from 1. */
	public void getRecord(int index, int category)
	{
		String line = (String) entries().elementAt(index - 1);
		int a = line.indexOf('|');
		int b = line.indexOf('|', a + 1);
		name = line.substring(0, a);
		telNo = line.substring(a + 1, b);
		type = Integer.parseInt(line.substring(b + 1));
	}
}
