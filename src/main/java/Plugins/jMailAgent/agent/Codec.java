package Plugins.jMailAgent.agent;

// Base64, as the protocol and the stored credentials use it.
public class Codec
{
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  
  public static String encode(byte[] data)
  {
    StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
    for (int i = 0; i < data.length; i += 3)
    {
      int n = (data[i] & 0xFF) << 16;
      if (i + 1 < data.length) n |= (data[i + 1] & 0xFF) << 8;
      if (i + 2 < data.length) n |= data[i + 2] & 0xFF;
      out.append(ALPHABET.charAt((n >> 18) & 63));
      out.append(ALPHABET.charAt((n >> 12) & 63));
      out.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
      out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
    }
    return out.toString();
  }
  
  public static byte[] decode(String text)
  {
    int length = text.length();
    while (length > 0 && text.charAt(length - 1) == '=') length--;
    byte[] out = new byte[length * 3 / 4];
    int n = 0, bits = 0, pos = 0;
    for (int i = 0; i < length; i++)
    {
      int v = ALPHABET.indexOf(text.charAt(i));
      if (v < 0) throw new IllegalArgumentException("Base64");
      n = (n << 6) | v;
      bits += 6;
      if (bits >= 8)
      {
        bits -= 8;
        out[pos++] = (byte)(n >> bits);
      }
    }
    return out;
  }
}
