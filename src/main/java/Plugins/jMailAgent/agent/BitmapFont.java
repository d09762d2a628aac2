/*
 * Loads a fixed-width bitmap font from a resource and draws strings with it in one of three
 * colours. The constructor renders every glyph three times, in black, red and blue, into images
 * kept in glyphs. drawText then maps each character to a glyph index, handling Cyrillic letters,
 * tabs and line breaks. measureWidth and getLineHeight give the cell size a caller needs for
 * layout.
 */
package Plugins.jMailAgent.agent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
  /**
   * Indexed first by colour (0 black, 1 red, 2 blue, as set by the setColor calls below) and then
   * by character code minus 32, covering codes 32 to 255.
   */
  private Image[][] glyphs;
  private int charWidth;
  private int lineHeight;
  
  public BitmapFont(String fileName)
  {
    glyphs = new Image[3][224]; charWidth = 0; lineHeight = 0;
    
    InputStream data = null;
    try {
      data = getClass().getResourceAsStream(fileName);
      
      // The resource starts with two bytes giving the cell width and height shared by every glyph.
      charWidth = data.read();
      lineHeight = data.read();
      
      for (int ch = 0; ch <= 223; ch++)
      {
        Image normalImg = Image.createImage(charWidth, lineHeight);
        Image redImg = Image.createImage(charWidth, lineHeight);
        Image blueImg = Image.createImage(charWidth, lineHeight);
        Graphics normalGr = normalImg.getGraphics();
        normalGr.setColor(0);
        Graphics redGr = redImg.getGraphics();
        redGr.setColor(0xFF0000);
        Graphics blueGr = blueImg.getGraphics();
        blueGr.setColor(255);
        // Each glyph is a list of pixel bytes (x in the high nibble, y in the low) ended by 0xFF.
        int val = 0;
        while ((val = data.read()) != 255) {
          // For example the byte 0x35 sets the pixel at x 3, y 5; with four bits each, a glyph
          // fits in at most 16 by 16 pixels.
          int x = (val & 0xF0) >>> 4;
          int y = val & 0xF;
          normalGr.fillRect(x, y, 1, 1);
          redGr.fillRect(x, y, 1, 1);
          blueGr.fillRect(x, y, 1, 1);
        }
        glyphs[0][ch] = normalImg;
        glyphs[1][ch] = redImg;
        glyphs[2][ch] = blueImg;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try { data.close(); } catch (Exception e) {}
    }
  }
  
  /**
   * Every character, controls included, counts as one cell: three characters at width 6 give 18.
   */
  public int measureWidth(String str) { return str.length() * charWidth; }
  
  public int getLineHeight() {
    return lineHeight;
  }
  
  public void drawText(Graphics gr, String str, int x, int y, int colorIndex)
  {
    int originX = x;
    int posY = y;
    int tabStep = 0;
    int i = 0;
    while (i < str.length()) {
      int c = str.charAt(i);
      // Cyrillic letters are folded to their Windows-1251 codes: 'Ё' (1025) to 168, 'ё' (1105) to
      // 184, and codes from 1040 on less 848, so 'А' becomes 192; anything still above 255 is
      // drawn as a space.
      if (c > 255)
        if (c == 1025) { c = 168;
        }
        else if (c == 1105) { c = 184;
        } else if (c >= 1040) {
          c -= 848;
        }
      int X = x + tabStep * charWidth;
      if (c > 255) { c = 32;
      }
      if (c == 9) c = 32;
      // Any other control code below 32, such as a newline, starts a new line: the column resets
      // and y moves down by one line height.
      if (c < 32)
      {

        tabStep = 0;
        i++;
        posY += lineHeight;
      }
      else
      {
        gr.drawImage(glyphs[colorIndex][(c - 32)], X, posY, Graphics.TOP | Graphics.LEFT);
        
        tabStep++;
        i++;
      }
    }
  }
}
