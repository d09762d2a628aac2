/*
 * Static helpers shared by the agent: little-endian int and Windows-1251 string codecs for packet
 * bodies, IPv4 parsing, table lookups with defaults, time and date text, and parsing of the stored
 * login and password.
 */
package Plugins.jMailAgent.agent;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

public class Stats
{
  public static int newRandomKey()
  {
    // Seeded with the current time, so calls within the same millisecond return the same key.
    return 0xAAAAAAAA ^ new Random(System.currentTimeMillis()).nextInt();
  }
  
  public static byte[] parseIpAddress(String ip)
  {
    byte[] buf = new byte[4];
    for (int i = 0; i < 3; i++)
    {
      int pos = 0;
      for (; pos < 3; pos++) if (ip.charAt(pos) == '.') break;
      buf[i] = (byte)Integer.parseInt(ip.substring(0, pos));
      ip = ip.substring(++pos);
    }
    buf[3] = (byte)Integer.parseInt(ip);
    return buf;
  }
  
  public static int readIntLE(byte[] buf, int offset)
  {
    // The masks undo byte sign extension: the bytes 0x78 0x56 0x34 0x12 read as 0x12345678.
    int result = buf[offset++] & 0xFF;
    result |= (buf[offset++] << 8) & 0xFF00;
    result |= (buf[offset++] << 16) & 0xFF0000;
    result |= (buf[offset] << 24) & 0xFF000000;
    return result;
  }
  
  public static void writeIntLE(byte[] buf, int offset, int value)
  {
    buf[offset++] = (byte)(value & 0xFF);
    buf[offset++] = (byte)((value >> 8) & 0xFF);
    buf[offset++] = (byte)((value >> 16) & 0xFF);
    buf[offset] = (byte)((value >> 24) & 0xFF);
  }
  
  // Writes a length-prefixed string, Cyrillic letters encoded as Windows-1251 bytes.
  public static int writeString(byte[] buf, int offset, String str)
  {
    // Takes 4 + length bytes of buf, which the caller must size; the return value is the character
    // count only.
    int length = str.length();
    writeIntLE(buf, offset, length);
    offset += 4;
    
    for (int i = 0; i < length; offset++)
    {
      char ch = str.charAt(i++);
      switch (ch)
      {
      case 1025: 
        buf[offset] = -88; break;
      case 1105: 
        buf[offset] = -72; break;
      default: 
        // 'А'..'я' less 848 gives 192..255, so 'Б' (1041) becomes 193; other characters keep only
        // their low 8 bits.
        if ((ch >= 'А') & (ch <= 'я')) {
          buf[offset] = ((byte)(ch - 848 & 0xFF));
        } else {
          buf[offset] = ((byte)(ch & 0xFF));
        }
        break;
      }
      
    }
    return length;
  }
  
  // Decodes Windows-1251 bytes back into a string.
  public static String readString(byte[] buf, int offset, int length)
  {
    // No length prefix is read here; the caller passes the size, as Mailbox.addMessage does after
    // readIntLE.
    StringBuffer str = new StringBuffer(length);
    while (length-- != 0)
    {
      int ch = buf[(offset++)] & 0xFF;
      switch (ch)
      {
      case 168: 
        str.append('Ё'); break;
      case 184: 
        str.append('ё'); break;
      default: 
        // 192..255 are А..я; the other bytes stay as they are, as writeString writes them
        if ((ch >= 192) & (ch <= 255)) {
          str.append((char)(ch + 848));
        } else {
          str.append((char)ch);
        }
        break;
      }
    }
    return str.toString();
  }
  
  public static String getStringOrDefault(Hashtable table, String key, String defaultVal)
  {
    String value = (String)table.get(key);
    return value == null ? defaultVal : value;
  }
  
  public static int getIntOrDefault(Hashtable table, String key, int defaultVal)
  {
    Integer integer = (Integer)table.get(key);
    return integer == null ? defaultVal : integer.intValue();
  }
  
  public static String padTwoDigits(String str)
  {
    // Only one-character values get a leading zero: "7" becomes "07", and longer ones pass
    // unchanged.
    if (str.length() == 1) { str = new StringBuffer("0").append(str).toString();
    }
    return str;
  }
  
  public static String formatTime()
  {
    Calendar calendar = Calendar.getInstance();
    String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
    String minute = Integer.toString(calendar.get(Calendar.MINUTE));
    return padTwoDigits(hour) + ":" + padTwoDigits(minute);
  }
  
  public static String formatDate()
  {
    Calendar calendar = Calendar.getInstance();
    String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
    // Calendar months start at 0, hence the + 1; the result reads DD.MM.YYYY.
    String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
    String year = Integer.toString(calendar.get(Calendar.YEAR));
    return padTwoDigits(day) + "." + padTwoDigits(month) + "." + padTwoDigits(year);
  }
  
  public static void loadCredentials(String credString)
  {
    try
    {
      // The password is everything after the first '|', so it may itself hold '|'. storagePrefix
      // is the sum of the login's char codes ("ab" gives 195) and names the mailboxes' record
      // stores.
      int pos = credString.indexOf('|');
      jMailAgent.login = credString.substring(0, pos);
      jMailAgent.password = credString.substring(pos + 1);
      jMailAgent.storagePrefix = 0;
      for (int i = 0; i < jMailAgent.login.length(); i++) {
        jMailAgent.storagePrefix += jMailAgent.login.charAt(i);
      }
    }
    catch (Exception e) {
      // A missing '|' or a null string lands here with a built-in login, an empty password and
      // prefix 0.
      jMailAgent.login = "Агент@mail.ru";
      jMailAgent.password = new String();
      jMailAgent.storagePrefix = 0;
    }
  }
}
