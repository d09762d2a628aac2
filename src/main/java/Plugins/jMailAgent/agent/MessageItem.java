/*
 * Represents one canvas row as an ordered mix of Image and String parts drawn left to right over a
 * background colour. The text colour field doubles as the alignment code. The row height is
 * cached: the larger of the font line height and any image height, capped at
 * MessageCanvas.SMILE_SIZE when MessageCanvas.LIMIT_ITEM_HEIGHT is set. paint returns the y where
 * the next row starts, which is how MessageCanvas stacks rows.
 */
package Plugins.jMailAgent.agent;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageItem {
    /**
     * Only Image and String objects are stored; the add methods skip nulls.
     */
    Vector parts = new Vector();
    int backgroundColor = 0xFFFFFF;
    /**
     * Set by setAlign; paint uses it as the drawing colour and also reads the canvas centre and
     * right codes from it.
     */
    int textColor = 0x000000;
    int id;
    boolean useCustomFont = false;
    
    /**
     * Zero means not yet computed; getHeight then computes it.
     */
    private int cachedHeight = 0;
    
    /**
     * The icon goes before the text; the height is computed here with the default font, which is
     * why setCustomFont clears the cache.
     */
    public MessageItem(Image icon, String text, int id) {
        addImage(icon);
        addText(text);
        this.id = id;
    }
    
    public MessageItem(int id) {
        this.id = id;
    }
    
    public void addImage(Image icon) {
        if(icon != null) {
            parts.addElement(icon);
            computeHeight();
        }
    }
    
    public void addText(String text) {
        if(text != null) {
            parts.addElement(text);
            computeHeight();
        }
    }
    
    /**
     * The value becomes the text colour itself, so an alignment code is drawn in that colour.
     */
    public void setAlign(int align) {
        textColor = align;
    }
    
    public void setBackground(int color) {
        backgroundColor = color;
    }
    
    public void setCustomFont(boolean b) {
        useCustomFont = b;
        cachedHeight = 0;
    }
    
    public int getHeight() {
        if(cachedHeight == 0) {
            computeHeight();
        }
        return cachedHeight;
    }
    
    /**
     * E.g. a default font 14 high and a 20-high image give 20, which the cap reduces to 16 when
     * limiting is on; the cap also shortens a font taller than SMILE_SIZE.
     */
    private void computeHeight() {
        if(useCustomFont) {
            cachedHeight = JAgent.font.getLineHeight();
        } else {
            cachedHeight = Font.getDefaultFont().getHeight();
        }
        
        try {
            for(int i = 0; i < parts.size(); i++) {
                if(parts.elementAt(i) instanceof Image) {
                    Image img = (Image)parts.elementAt(i);
                    if(img.getHeight() > cachedHeight) {
                        cachedHeight = img.getHeight();
                    }
                }
            }
        } catch (Exception e) { }
        
        if(MessageCanvas.LIMIT_ITEM_HEIGHT & MessageCanvas.SMILE_SIZE < cachedHeight) {
            cachedHeight = MessageCanvas.SMILE_SIZE;
        }
    }
    
    /**
     * Images advance x by their width plus 2 and text by its measured width. Parts past the right
     * edge are cut off by the clip.
     */
    public int paint(Graphics g, int y, int width, boolean highlight, int x) {
        int applicableHeight = getHeight();
        Font f = Font.getDefaultFont();
        int baseline = 0;
        
        if(!useCustomFont) {
            // Centres the text vertically; e.g. a row 16 high with a 12-high font gives an offset
            // of 2.
            baseline = (applicableHeight - f.getHeight()) / 2;
        } else {
            baseline = (applicableHeight - JAgent.font.getLineHeight()) / 2;
        }
        
        // Clipping to the row keeps the background fill and outline from spilling into
        // neighbouring rows.
        g.setClip(x - 2, y, width, applicableHeight);
        g.setColor(backgroundColor);
        g.fillRect(x - 2, y, width, applicableHeight);
        
        if(highlight) {
            g.setColor(0);
            g.drawRoundRect(x - 2, y, width - 2, applicableHeight - 2, 5, 5);
        }
        
        g.setColor(textColor);
        
        if(parts.size() == 0) return 0;
        
        for(int i = 0; i < parts.size(); i++) {
            if(parts.elementAt(i) instanceof Image) {
                Image img = (Image)parts.elementAt(i);
                g.drawImage(img, x, y + (applicableHeight - img.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                x += img.getWidth() + 2;
            }
            
            if(parts.elementAt(i) instanceof String) {
                String text = (String)parts.elementAt(i);
                // Each text part is clipped from the current x, so earlier images and text are not
                // overdrawn.
                g.setClip(x, y, width - x, applicableHeight);
                
                // the text colour selects the alignment (MessageCanvas.RIGHT_CODE / CENTER_CODE)
                int anchor = 0;
                switch(textColor) {
                    case 0xDD:
                        anchor = MessageCanvas.ALIGN_RIGHT;
                        break;
                        
                    case 0xDD0000:
                        anchor = MessageCanvas.ALIGN_CENTER;
                        break;
                }
                
                if(useCustomFont) {
                    JAgent.font.drawText(g, text, x, y + baseline, anchor);
                    x += JAgent.font.measureWidth(text);
                } else {
                    g.drawString(text, x, y + baseline, Graphics.LEFT | Graphics.TOP);
                    x += f.stringWidth(text);
                }
            }
        }
        
        return y + applicableHeight;
    }
}
