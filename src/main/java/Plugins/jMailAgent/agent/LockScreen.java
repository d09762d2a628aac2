package Plugins.jMailAgent.agent;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Plugins.jMailAgent.config.Settings;

public class LockScreen extends midlettocoreletlib.lcdui.Canvas implements Runnable {
    private static LockScreen instance;
    private static String message = new String();
    private static int progress;
    private static int width;
    private static int height;
    /**
     * Height of the bottom status line; the strip it occupies is lineHeight + 2 pixels tall,
     * measured from the bottom edge.
     */
    private static final int lineHeight;
    private static final Font font;
    private static boolean locked = false;
    public static boolean hashKeyHeld = false;
    public static boolean showDate = false;
    public static Image splash = null;
    private static boolean keyPending = false;
    private static int messageCount = 0;
    private static Timer hashTimer;
    private static Timer lockTimer;
    private int[] dirtyRect;
    
    static {
        font = Font.getDefaultFont();
        lineHeight = LockScreen.font.getHeight();
        // The single instance is built here so width and height can be read once full-screen mode
        // is on; paint refreshes both on every call.
        LockScreen.instance = new LockScreen();
		LockScreen.instance.setFullScreenMode(true);
        LockScreen.width = LockScreen.instance.getWidth();
        LockScreen.height = LockScreen.instance.getHeight();
        try {
            LockScreen.splash = Image.createImage("/Plugins/jMailAgent/res/splash.png");
        }
        catch (IOException ex) {}
    }
    
    public static LockScreen getInstance() {
        return LockScreen.instance;
    }
    
    public static void setMessage(final String _message) {
        // A null message becomes an empty string, so paint can always draw it.
        LockScreen.message = ((_message == null) ? new String() : _message.trim());
        LockScreen.instance.refresh();
    }
    
    public static void setProgress(final int percent) {
        // a nonzero multiple of 100 shows as a full bar, anything else as its remainder
        LockScreen.progress = ((percent % 100 != 0 | percent == 0) ? (percent % 100) : 100);
        LockScreen.instance.refresh();
    }
    
    public static boolean isLocked() {
        return LockScreen.locked;
    }
    
    public void refresh() {
        // Only the bottom status strip is marked dirty, so message and progress updates leave the
        // splash area alone.
        this.dirtyRect = new int[] { 0, LockScreen.height - LockScreen.lineHeight - 2, LockScreen.width, LockScreen.lineHeight + 2 };
        // The repaint runs on the display thread through run(), never directly on the calling
        // thread.
        JAgent.display.callSerially(this);
    }
    
    public void fullRepaint() {
        this.dirtyRect = null;
        JAgent.display.callSerially(this);
    }
    
    /**
     * A null dirty rectangle means a full repaint; one with fewer than four entries also falls
     * back to a full repaint.
     */
    public void run() {
        if (this.dirtyRect == null) {
            this.repaint();
        }
        else if (this.dirtyRect.length >= 4) {
            this.repaint(this.dirtyRect[0], this.dirtyRect[1], this.dirtyRect[2], this.dirtyRect[3]);
        }
        else {
            this.repaint();
        }
    }
    
    protected void paint(final Graphics g) {
        LockScreen.width = this.getWidth();
        LockScreen.height = this.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, LockScreen.width, LockScreen.height);
        // The splash, stats, count and separator are drawn only when the clip reaches above the
        // status strip, so a strip-only refresh skips them.
        if (g.getClipY() < LockScreen.height - LockScreen.lineHeight - 2) {
            g.setColor(16711680);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(16777215);
            if (LockScreen.splash != null) {
                g.drawImage(LockScreen.splash, LockScreen.width / 2, LockScreen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                g.drawString("jMailAgent", LockScreen.width / 2, LockScreen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (LockScreen.showDate) {
                g.drawString(Stats.formatDate() + "  " + Stats.formatTime(), LockScreen.width / 2, 2, Graphics.HCENTER | Graphics.TOP);
            }
            if (LockScreen.messageCount > 0) {
                g.drawString("Сообщений: " + LockScreen.messageCount, LockScreen.width / 2, LockScreen.height - LockScreen.lineHeight - 4, Graphics.HCENTER | Graphics.BASELINE);
            }
            g.setFont(LockScreen.font);
            g.setColor(6710971);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(0, LockScreen.height - LockScreen.lineHeight - 3, LockScreen.width, LockScreen.height - LockScreen.lineHeight - 3);
        }
        // Progress is a percentage of the width, e.g. 40 on a 240-pixel screen fills 96 pixels.
        final int progressWidth = LockScreen.progress * LockScreen.width / 100;
        g.setFont(LockScreen.font);
        g.setColor(16711680);
        g.drawString(LockScreen.message, LockScreen.width / 2, LockScreen.height - 1, Graphics.HCENTER | Graphics.BOTTOM);
        if (progressWidth > 0) {
            // The message is drawn a second time in black, clipped to the filled part, so text
            // over the bar stays readable.
            g.setClip(0, this.getHeight() - LockScreen.lineHeight - 2, progressWidth, LockScreen.lineHeight + 2);
            g.setColor(6710971);
            g.fillRect(0, this.getHeight() - LockScreen.lineHeight - 2, progressWidth, LockScreen.lineHeight + 2);
            g.setColor(0);
            g.drawString(LockScreen.message, LockScreen.width / 2, LockScreen.height - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    /**
     * The count of messages seen while locked starts over at every lock.
     */
    public static synchronized void lock() {
        setMessage("Заблокировано");
        setProgress(0);
        LockScreen.messageCount = 0;
        LockScreen.locked = true;
        JAgent.lightControl.setBrightness(0);
        JAgent.display.setCurrent(LockScreen.instance);
        // The periodic action is scheduled only when setting 31 is on; unlock cancels it under the
        // same condition, so that setting must not change while locked.
        if (Settings.getBoolean(31, false)) {
            (LockScreen.lockTimer = new Timer()).schedule(new DelayedAction(DelayedAction.ACTION_REPAINT), 20000L, 20000L);
        }
    }
    
    public static synchronized void unlock() {
        LockScreen.locked = false;
        LockScreen.messageCount = 0;
        if (Settings.getBoolean(39, false)) {
            JAgent.lightControl.setBrightness(255);
        }
        if (Settings.getBoolean(31, false)) {
            LockScreen.lockTimer.cancel();
        }
        jMailAgent.showContactList(false);
    }
    
    /**
     * Each new message while locked bumps the on-screen count; messages while unlocked are ignored.
     */
    public static synchronized void onNewMessage() {
        if (LockScreen.locked) {
            ++LockScreen.messageCount;
            if (Settings.getInt(51, 0) == 0) {
                JAgent.display.flashBacklight(1000);
            }
            LockScreen.instance.refresh();
        }
    }
    
    protected void keyPressed(final int keyCode) {
        if (LockScreen.locked) {
            // On '#' the delayed action fires after one second, and any other key press cancels it.
            if (keyCode == KEY_POUND) {
                LockScreen.hashKeyHeld = true;
                if (LockScreen.hashTimer != null) {
                    LockScreen.hashTimer.cancel();
                }
                (LockScreen.hashTimer = new Timer()).schedule(new DelayedAction(DelayedAction.ACTION_UNLOCK), 1000L);
            }
            else {
                if (LockScreen.hashTimer != null) {
                    LockScreen.hashTimer.cancel();
                }
                LockScreen.keyPending = true;
                this.repaint();
                JAgent.lightControl.turnOnFor(1000);
            }
        }
    }
    
    protected void keyReleased(final int keyCode) {
        LockScreen.hashKeyHeld = false;
    }
    
    public static synchronized void showRequestBusy() {
        setMessage("Выполнение запроса");
        setProgress(0);
        LockScreen.messageCount = 0;
        JAgent.lightControl.setBrightness(0);
        JAgent.display.setCurrent(LockScreen.instance);
    }
}
