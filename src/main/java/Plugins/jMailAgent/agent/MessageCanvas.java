/*
 * Shows a scrolling list of MessageItem rows under an optional header, with its own left and right
 * command handling, keypad shortcuts and word-wrapped text that can embed smiley images. Items are
 * added first and then show() displays the canvas. selected, topIndex and visibleCount describe
 * the selection and the window of rows that fits. select adjusts them and layoutVisible recounts
 * the rows that fit, and paint draws the header, scrollbar and those rows. Repaints go through
 * callSerially to run(). The smiley sheet, the smiley match list and the key table are static and
 * shared by every instance. findSmiles fills the match list that findSmileAt later reads.
 */
package Plugins.jMailAgent.agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import midlettocoreletlib.lcdui.Canvas;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;

import Plugins.jMailAgent.config.Settings;
import Plugins.jMailAgent.forms.RecordStorage;

public class MessageCanvas extends Canvas implements Runnable {
    public static final int SIDE_PADDING = 4;
    
    public static final int MODE_LIST = 0;
    public static final int MODE_PAGE = 1;
    public static final int MODE_SELECT = 2;
    
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    
    /**
     * Sent to the command listener when LEFT or RIGHT is pressed in MODE_SELECT.
     */
    static Command nextCommand = new Command("Следующий", Command.ITEM, 1);
    static Command prevCommand = new Command("Предыдущий", Command.ITEM, 1);
    
    /**
     * CENTER_CODE and RIGHT_CODE are values stored in an item's text colour via setAlign;
     * MessageItem.paint turns them into centre and right anchors, and any other value draws
     * left-anchored.
     */
    public static int CENTER_CODE = 0xDD0000;
    public static int COLOR_HIGHLIGHT = 0x00DD00;
    public static int RIGHT_CODE = 0xDD;
    public static int COLOR_BLACK = 0x000000;
    public static int COLOR_BACKGROUND = 0xFFFFFF;
    /**
     * Also used as the header background by setHeaderItem.
     */
    public static int COLOR_SCROLLBAR = 0xFFBB44;
    
    private int previousSelected = 0;
    
    /**
     * Seven ints filled by loadKeys from the "keys" store, or from DEFAULT_KEYS when nothing is
     * stored, and written back by saveKeys.
     */
    public static int[] KEY_ACTIONS = new int[7];
    
    static Image ICON = null;
    static Image[] SMILE_IMAGES = null;
    
    Vector commands = new Vector();
    Command leftCommand = null;
    Command rightCommand = null;
    CommandListener commandListener;
    
    Vector items = new Vector();
    ListItemListener listener = null;
    MessageItem header;
    
    
    /**
     * Index into items of the current row.
     */
    int selected;
    /**
     * Index of the first row painted below the header.
     */
    int topIndex;
    /**
     * Number of rows from topIndex that fit in the area under the header, as counted by
     * layoutVisible.
     */
    int visibleCount;
    
    /**
     * Read by MessageItem to cap every row height at SMILE_SIZE.
     */
    public static boolean LIMIT_ITEM_HEIGHT = true;
    static boolean SMILES_LOADED = false;
    /**
     * Side of each square tile in the smiley sheet, and the width a smiley takes when wrapping
     * text.
     */
    public static int SMILE_SIZE = 16;
    
    /**
     * MODE_LIST moves and highlights the selection row by row. The other modes move by the window
     * edges. MODE_SELECT also turns LEFT and RIGHT into previous/next commands.
     */
    protected int state = MODE_LIST;
    protected boolean wrap = true;
    public int lastKeyType = 0;
    
    protected int height = 0;
    protected int width = 0;
    
    protected boolean paused = false;
    
    /**
     * Rectangle as x, y, width, height for run(); null means the whole canvas.
     */
    private int[] repaintRegion;
    
    /**
     * The position of a code in this array is its tile index in SMILE_IMAGES, so the order must
     * follow the sheet's row-by-row layout.
     */
    public static final String[] SMILE_CODES = {":)", ";)", ":-))", ";-P", "8-)", ":-D", "}:o)", "$-)", ":-'", ":-(", "8-(", ":'(", ":''()", "S:-o", "(:-o", "8-0", "8-[o]", "):-p", "):-(", "):-$", "):-D", ":-E", ":devil:", ":vampire:", ":-][", ":-|", "B-j", ":~o", "(_I_)", ":heart:", ":-*", ":sleepy:", ":cool:", ":viva:", ":ok:", ":yo:", ":yo2:", ":suxx:", ":think:", ":figu:", ":kulak:", ":fuck:"};
    /**
     * Holds {start position, code index} pairs for the string last passed to findSmiles; static,
     * so all canvases share it.
     */
    private static Vector smileMatches = new Vector();
    
    private static final String[] DEFAULT_KEYS = { "0", "0", "8", "0", "0", "0", "0" };
    
    /**
     * Width and height are taken once here and used by paint; addWrappedText reads getWidth()
     * again on each call.
     */
    public MessageCanvas(String title, boolean fullScreen) {
        try {
            super.setFullScreenMode(fullScreen);
            
            setHeader(title, null);
            
            selected = 0;
            topIndex = 0;
            width = getWidth();
            height = getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The header row gets the scrollbar colour as its background.
     */
    public void setHeaderItem(MessageItem item) {
        header = item;
        header.setBackground(COLOR_SCROLLBAR);
    }
    
    public void setHeader(String title, Image icon) {
        this.setHeaderItem(new MessageItem(icon, title, 0));
    }
    
    public void clearHeader() {
        header = null;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    public void setWrap(boolean b) {
        wrap = b;
    }
    
    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }
    
    /**
     * visibleCount is reset with the list so paint draws no stale rows; selected and topIndex are
     * kept and corrected by show or select.
     */
    public void clearItems() {
        try {
            items.removeAllElements();
            visibleCount = 0;
        } catch (Exception e) {
            
        }
    }
    
    public void addItem(MessageItem item) {
        items.addElement(item);
    }
    
    public void addAlignedItem(int align, Image icon, String text, int id) {
        MessageItem item = new MessageItem(icon, text, id);
        item.setAlign(align);
        items.addElement(item);
    }
    
    public void addIconItem(Image icon, String text, int id) {
        items.addElement(new MessageItem(icon, text, id));
    }
    
    public void addImageItem(Image icon, int id) {
        this.addIconItem(icon, null, id);
    }
    
    public void addTextItem(String text, int id) {
        this.addIconItem(null, text, id);
    }
    
    /**
     * Splits text into rows of one MessageItem each, all with the same id. Text is collected in s
     * and measured after every character; a wrap is flagged once the line start plus text plus
     * padding reaches the width. The character that triggers it stays on the current row. E.g. a
     * canvas 176 wide gives width 172, lines start at 2, and a row ends when its text measures 166
     * or more. Newlines force a wrap and are dropped, and an empty row, as from "\r\n", is not
     * added.
     */
    public void addWrappedText(int align, String text, int id, boolean forceCustom, boolean useSmiles) {
        int n = text.length();
        int textWidth = 0;
        int lineWidth = SIDE_PADDING/2;
        int width = getWidth() - SIDE_PADDING;
        Font ourFont = Font.getDefaultFont();
        
        Image smiley = null;
        
        if(useSmiles) {
            findSmiles(text);
        }
        
        boolean wrap = false;
        
        StringBuffer s = new StringBuffer();
        MessageItem item = new MessageItem(id);
        item.setAlign(align);
        item.setCustomFont(forceCustom);
        for(int i = 0; i < n; ) {
            char ch = text.charAt(i);
            
            if(ch == '\n' || ch == '\r') {
                wrap = true;
                i++;
            } else {
                // Returns a match only if a smiley code starts exactly at position i.
                int[] r = findSmileAt(i);
                if(r != null) {
                    // Pending text is flushed first so it keeps its place before the image, and
                    // its width moves into lineWidth.
                    if(textWidth > 0) {
                        item.addText(s.toString());
                        s.setLength(0);
                        lineWidth += textWidth;
                        textWidth = 0;
                    }
                    
                    // a smiley that does not fit is retried on the next line
                    if(lineWidth + textWidth + SMILE_SIZE + 2 >= width) {
                        wrap = true;
                    } else {
                        item.addImage(SMILE_IMAGES[r[1]]);
                        i += SMILE_CODES[r[1]].length();
                        lineWidth += SMILE_SIZE + 2;
                        // A match is removed once drawn so it is not found again.
                        smileMatches.removeElement(r);
                    }
                } else {
                    s.append(ch);
                    
                    if(forceCustom) {
                        textWidth = JAgent.font.measureWidth(s.toString());
                    } else {
                        textWidth = ourFont.stringWidth(s.toString());
                    }
                    
                    if(lineWidth + textWidth + SIDE_PADDING >= width) {
                        wrap = true;
                    }
                    i++;
                }
            }
            
            // Only rows that received text or an image are added, so blank lines between
            // paragraphs disappear.
            if(wrap) {
                if(s.length() > 0) {
                    item.addText(s.toString());
                    s.setLength(0);
                    textWidth = 0;
                }
                if(item.parts.size() > 0) {
                    addItem(item);
                }
                
                lineWidth = SIDE_PADDING/2;
                item = new MessageItem(id);
                item.setAlign(align);
                item.setCustomFont(forceCustom);
                wrap = false;
            }
        }
        
        // Whatever is left after the last character forms the final row.
        if(s.length() > 0) {
            item.addText(s.toString());
        }
        
        if(item.parts.size() > 0) {
            addItem(item);
        }
    }
    
    public void addText(int align, String text, int id) {
        this.addWrappedText(align, text, id, false, false);
    }
    
    public void addTextLine(String text, int id) {
        this.addWrappedText(ALIGN_LEFT, text, id, false, false);
    }
    
    public void addCommand(Command c) {
        commands.addElement(c);
        super.addCommand(c);
    }
    
    public void setRightCommand(Command c) {
        addCommand(c);
        rightCommand = c;
    }
    
    public void setLeftCommand(Command c) {
        addCommand(c);
        leftCommand = c;
    }
    
    /**
     * Needs at least one item; with an empty list elementAt throws.
     */
    public int getSelectedId() {
        return ((MessageItem)items.elementAt(selected)).id;
    }
    
    /**
     * n == -2 means the last item. Past the end, wrap mode returns to the top and otherwise stays
     * on the last item. Below zero, wrap mode goes to the last item and otherwise stays on the
     * first. topIndex moves by at most one row per call, which suits single-step movement. E.g. 10
     * items with wrap on, select(10) gives selected 0 and topIndex 0. Any exception resets to the
     * top.
     */
    public synchronized void select(int n) {
        try {
            if(n == -2) {
                selected = items.size() - 1;
                layoutVisible(true);
                return;
            }
            
            selected = n;
            
            if(selected >= items.size()) {
                if(wrap) {
                    selected = 0;
                    topIndex = 0;
                } else {
                    selected--;
                }
            }
            
            if(selected > topIndex + visibleCount - 1) {
                topIndex++;
            }
            
            if(selected < 0) {
                if(wrap) {
                    select(-2);
                } else {
                    selected++;
                }
            }
            
            if(selected < topIndex) {
                topIndex--;
            }
            
            if(selected == 0) {
                topIndex = 0;
            }
            
            layoutVisible(false);
        } catch (Exception e) {
            selected = 0;
            visibleCount = 0;
            topIndex = 0;
        }
    }
    
    /**
     * Going up, counts rows backwards from the selection until their heights exceed the area, then
     * starts the window just after the row that overflowed so the selection sits at the bottom;
     * otherwise counts forward from topIndex. E.g. area 100, rows of 20, selected 9: rows 9 to 5
     * sum to exactly 100 and fit, row 4 makes 120, so topIndex is 5 and visibleCount 5.
     */
    protected void layoutVisible(boolean goingUp) {
        try {
            int y = 0;
            int i = selected;
            visibleCount = 0;
            int height = getHeight() - (header == null ? 0 : header.getHeight());
            
            if(goingUp) {
                while(i >= 0) {
                    y += ((MessageItem)items.elementAt(i)).getHeight();
                    if(y > height) {
                        topIndex = i + 1;
                        return;
                    }
                    visibleCount++;
                    i--;
                }
            } else {
                i = topIndex;
                while(i < items.size()) {
                    y += ((MessageItem)items.elementAt(i)).getHeight();
                    if(y > height) {
                        return;
                    }
                    visibleCount++;
                    i++;
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Needs a header, since its height sets the repaint band.
     */
    public void requestHeaderRepaint() {
        repaintRegion = new int[] { 0, 0, width, header.getHeight() };
        // callSerially makes run() execute on the display's event thread after pending events.
        JAgent.display.callSerially(this);
    }
    
    public void requestFullRepaint() {
        repaintRegion = null;
        JAgent.display.callSerially(this);
    }
    
    public void run() {
        if(repaintRegion == null) {
            this.repaint();
        } else if(repaintRegion.length >= 4) {
            this.repaint(repaintRegion[0], repaintRegion[1], repaintRegion[2], repaintRegion[3]);
        } else {
            this.repaint();
        }
    }
    
    /**
     * The scrollbar thumb is scaled by items.size(). With usableHeight 200, 5 of 20 rows visible
     * and selected 10, the thumb is 50 tall and starts 1 + 150*10/20 = 76 below the header. With
     * no items the division throws and the catch ends the paint.
     */
    public void paint(Graphics g) {
        try {
            int x = SIDE_PADDING/2;
            
            g.setColor(COLOR_BACKGROUND);
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            
            int y = 0;
            int usableHeight = height;
            if(header != null) {
                y = header.paint(g, 0, width, false, x);
                usableHeight -= header.getHeight();
            }
            
            int usableWidth = width;
            
            g.setClip(0, 0, width, height);
            
            usableWidth -= 4;
            
            int sbSize = usableHeight * visibleCount / items.size();
            g.setColor(COLOR_SCROLLBAR);
            g.drawLine(width - 4, y, width - 4, y + usableHeight - 1);
            g.fillRect(width - 2, y + 1 + (usableHeight - sbSize) * selected / items.size(), 2, sbSize);
            
            for(int i = topIndex; i < topIndex + visibleCount; i++) {
                // Each row's paint returns the y where the next row starts; only MODE_LIST draws
                // the selection outline.
                y = ((MessageItem)items.elementAt(i)).paint(g, y, usableWidth, (i == selected && state == MODE_LIST), x);
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * The star, pound and number keys 0, 1, 3, 7 and 9 go to jMailAgent.handleKeyAction as indexes
     * 0 to 6 and return without a repaint. Other keys use their game action: FIRE runs the left
     * command and the rest navigate, followed by a repaint. Keys are ignored while input is
     * paused.
     */
    protected void keyPressed(int keyCode) {
        if(paused) return;
        
        previousSelected = selected;
        
        // lastKeyType 1, set through show, turns the backlight on at every key press.
        if(lastKeyType == 1) {
            JAgent.lightControl.turnOn();
        }
        
        int act = getGameAction(keyCode);
        
        switch(keyCode) {
            default:
                if(act == FIRE) {
                    if(leftCommand != null) {
                        commandListener.commandAction(leftCommand, this);
                    }
                } else {
                    handleAction(act);
                }
                break;
                
            case KEY_STAR:
                // The star key either toggles the backlight or runs shortcut 0, depending on a
                // boolean setting.
                if(Settings.getBoolean(39, false)) {
                    JAgent.lightControl.toggle();
                } else {
                    jMailAgent.handleKeyAction(0);
                }
                return;
                
            case KEY_POUND:
                jMailAgent.handleKeyAction(2);
                return;
                
            case KEY_NUM0:
                jMailAgent.handleKeyAction(1);
                return;
                
            case KEY_NUM1:
                jMailAgent.handleKeyAction(3);
                return;
                
            case KEY_NUM3:
                jMailAgent.handleKeyAction(4);
                return;
                
            case KEY_NUM7:
                jMailAgent.handleKeyAction(5);
                return;
                
            case KEY_NUM9:
                jMailAgent.handleKeyAction(6);
                return;
        }
        requestFullRepaint();
    }
    
    /**
     * Repeats only navigate, so holding a direction keeps scrolling; shortcuts and FIRE do not
     * repeat.
     */
    protected void keyRepeated(int keyCode) {
        previousSelected = selected;
        handleAction(getGameAction(keyCode));
        requestFullRepaint();
    }
    
    /**
     * In list mode UP and DOWN move one row. In the other modes they select the row just above or
     * just below the window, which scrolls it. LEFT and RIGHT jump to the first or last row,
     * except in MODE_SELECT.
     */
    private void handleAction(int act) {
        switch(act) {
            case UP:
                if(state != MODE_LIST) {
                    select(topIndex - 1);
                } else {
                    select(selected - 1);
                }
                break;
                
            case LEFT:
                if(state == MODE_SELECT) {
                    commandListener.commandAction(prevCommand, this);
                } else {
                    select(0);
                }
                break;
                
            case RIGHT:
                if(state == MODE_SELECT) {
                    commandListener.commandAction(nextCommand, this);
                } else {
                    select(-2);
                }
                break;
                
            case DOWN:
                if(state != MODE_LIST) {
                    select(topIndex + visibleCount);
                } else {
                    select(selected + 1);
                }
                break;
        }
        
        // Rows cut from the same wrapped text share an id, so the listener hears of a change only
        // when the selection crosses into another message: first the old id with false, then the
        // new one with true.
        if((listener != null) && (items.size() > 0) && (((MessageItem)items.elementAt(previousSelected)).id != ((MessageItem)items.elementAt(selected)).id)) {
            listener.onItemAction(this, ((MessageItem)items.elementAt(previousSelected)).id, false);
            listener.onItemAction(this, ((MessageItem)items.elementAt(selected)).id, true);
        }
    }
    
    public void pauseInput() {
        paused = true;
    }
    
    public void resumeInput() {
        paused = false;
    }
    
    /**
     * Brings the selection into range and computes the window if it was never laid out. When the
     * canvas becomes current, the listener is told of the selection; a missing listener or empty
     * list is caught. keyType 2 leaves lastKeyType unchanged, and 1 also lights the screen.
     */
    public void show(int keyType) {
        if(paused) return;
        
        if(selected >= items.size()) {
            select(0);
        }
        
        if(visibleCount == 0) {
            layoutVisible(false);
        }
        
        if(JAgent.display.getCurrent() != this) {
            JAgent.display.setCurrent(this);
            
            try {
                listener.onItemAction(this, ((MessageItem)items.elementAt(selected)).id, true);
            } catch (Exception e) { }
        } else {
            requestFullRepaint();
        }
        
        if(keyType != 2) {
            lastKeyType = keyType;
            
            if(keyType == 1) {
                JAgent.lightControl.turnOn();
            }
        }
    }
    
    public void showDefault() {
        show(0);
    }
    
    /**
     * Acts only on a change; disabling drops the images and asks for garbage collection, and both
     * directions clear the match list.
     */
    public static void setSmilesEnabled(boolean enabled) {
        if(SMILES_LOADED != enabled) {
            SMILES_LOADED = enabled;
            smileMatches.removeAllElements();
            
            if(enabled) {
                loadSmiles();
            } else {
                SMILE_IMAGES = null;
                Runtime.getRuntime().gc();
            }
        }
    }
    
    /**
     * Cuts the sheet into SMILE_SIZE tiles indexed row by row as y*w+x; e.g. a 128x96 sheet gives
     * w 8, h 6 and 48 images, and the tile in column 2, row 1 is index 10. If the resource cannot
     * be read, SMILE_IMAGES is left as it was.
     */
    public static void loadSmiles() {
        Image img = null;
        
        try {
            img = Image.createImage("/Plugins/jMailAgent/res/smiles.png");
        } catch (IOException e) {
            return;
        }
        
        int w = img.getWidth() / SMILE_SIZE;
        int h = img.getHeight() / SMILE_SIZE;
        
        SMILE_IMAGES = new Image[w * h];
        
        for(int x = 0; x < w; x++) {
            for(int y = 0; y < h; y++) {
                SMILE_IMAGES[y * w + x] = Image.createImage(img, x * SMILE_SIZE, y * SMILE_SIZE, SMILE_SIZE, SMILE_SIZE, Sprite.TRANS_NONE);
            }
        }
    }
    
    public void setListener(ListItemListener l) {
        listener = l;
    }
    
    /**
     * Records every non-overlapping occurrence of each code, grouped by code, not by position;
     * when two codes start at the same index, findSmileAt returns the one with the lower code
     * index.
     */
    public static void findSmiles(String s) {
        smileMatches.removeAllElements();
        
        for(int i = 0; i < SMILE_CODES.length; i++) {
            int idx = 0;
            while((idx = s.indexOf(SMILE_CODES[i], idx)) >= 0) {
                int[] m = new int[2];
                m[0] = idx; m[1] = i;
                smileMatches.addElement(m);
                idx += SMILE_CODES[i].length();
            }
        }
    }
    
    /**
     * Scans the list linearly and returns the stored array itself, so the caller can remove that
     * exact element.
     */
    private static int[] findSmileAt(int x) {
        if(smileMatches.size() == 0) {
            return null;
        }
        
        int[] m = new int[2];
        m[0] = Integer.MAX_VALUE;
        
        for(int i = 0; i < smileMatches.size(); i++) {
            int[] cm = (int[]) smileMatches.elementAt(i);
            if(cm[0] < m[0] && cm[0] == x) {
                return cm;
            }
        }
        
        return null;
    }
    
    /**
     * Parses each line as a decimal int; a non-numeric line throws NumberFormatException out of
     * this method.
     */
    public static void loadKeys() {
        RecordStorage store = new RecordStorage("keys");
        String[] s = store.loadLines();
        store = null;
        if(s == null) {
            s = DEFAULT_KEYS;
        }
        
        for(int i = 0; i < s.length; i++) {
            KEY_ACTIONS[i] = Integer.parseInt(s[i]);
        }
        
        s = null;
    }
    
    /**
     * Writes each action as a decimal string, one per line, in the form loadKeys parses back.
     */
    public static void saveKeys() {
        RecordStorage store = new RecordStorage("keys");
        
        String[] lines = new String[KEY_ACTIONS.length];
        for(int i = 0; i < lines.length; i++) {
            lines[i] = String.valueOf(KEY_ACTIONS[i]);
        }
        
        store.saveLines(lines);
        store = null;
        lines = null;
    }
}
