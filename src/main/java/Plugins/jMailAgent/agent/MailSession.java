/*
 * Keeps the client's mail-server session in static fields and moves it through idle, connecting,
 * authorising and online states. connect opens a SocketClient to the configured host and port in
 * the connecting state. connectTo swaps in a socket to a given address and is the only place that
 * enters the authorising state. handlePacket acts by state: while authorising, a hello ack starts
 * the refresh timer and sends the login, and a login ack goes online. While online, packets update
 * contacts, properties and pending mail or go to MailSender and other handlers. disconnect clears
 * flags and contact states, then stops the timer and socket.
 */
package Plugins.jMailAgent.agent;

import java.util.Hashtable;
import java.util.Vector;

import Plugins.jMailAgent.config.Settings;

/**
 * Implementing ProtocolConstants lets the CMD_ and STATUS_ constants be used unqualified in the
 * packet switches below.
 */
public class MailSession implements ProtocolConstants {
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_AUTH = 2;
    public static final int STATE_ONLINE = 3;
    
    /**
     * Replaced by a new SocketClient on every connect and connectTo; connectTo calls disconnect on
     * it unconditionally, so connect must have created one first.
     */
    public static SocketClient connection;
    
    /**
     * Starts at 1 and is handed out by nextSequence before being incremented, so the first calls
     * return 1, 2, 3.
     */
    private static int sequence = 1;
    
    /**
     * Moves IDLE -> CONNECTING in connect, -> AUTH in connectTo, -> ONLINE on a login ack, and
     * back to IDLE in disconnect.
     */
    public static int state = STATE_IDLE;
    /**
     * Status requested at login: connect turns 0 into 1, the value 3 is sent as the invisible flag
     * combined with 1, and both disconnect and a login rejection put it back to 0.
     */
    public static int statusFlag = 0;
    
    /**
     * Filled with the key/value pairs of user-info packets and with "MESSAGES.UNREAD" as a decimal
     * string; a repeated key overwrites the earlier value.
     */
    public static Hashtable properties = new Hashtable();
    /**
     * Gets one "email|text" string per new-mail packet; nothing in this class removes entries.
     */
    public static Vector pendingMessages = new Vector();
    
    /**
     * Does nothing when already online; from any other state it builds a fresh socket.
     */
    public static void connect() {
        if(state == STATE_ONLINE) return;
        
        // The lock screen is shown before the socket is opened so the user sees progress while
        // connecting.
        JAgent.display.setCurrent(LockScreen.getInstance());
        LockScreen.setMessage("Подключение");
        
        if(statusFlag == 0) {
            statusFlag = 1;
        }
        
        connection = new SocketClient();
        
        state = STATE_CONNECTING;
        // The address is "host:port" built from two settings, each with a default used when the
        // setting is absent.
        connection.connect(Settings.getString(22, "mrim.mail.ru") + ":" + Settings.getString(21, "2042"));
    }
    
    /**
     * The status flag and contact states are reset even when already idle; only the traffic save,
     * timer cancel and socket close are skipped in that case.
     */
    public static void disconnect() {
        statusFlag = 0;
        ContactManager.resetAllStates(0);
        
        if(state == STATE_IDLE) return;
        
        // Traffic counters are saved before the timer is cancelled and the socket closed.
        TrafficStats.save();
        
        JAgent.cancelTimer();
        connection.disconnect();
        state = STATE_IDLE;
    }
    
    /**
     * Returns the current sequence number and then advances it, so each call yields a new number.
     */
    public static int nextSequence() {
        sequence &= ~ 0;
        return sequence++;
    }
    
    public static boolean isOnline() {
        return (state == STATE_ONLINE);
    }
    
    /**
     * Goes straight to AUTH, so the hello ack that arrives on the new socket triggers the login
     * packet.
     */
    public static void connectTo(String address) {
        connection.disconnect();
        connection = new SocketClient();
        
        state = STATE_AUTH;
        connection.connect(address);
    }
    
    public static void handlePacket(Packet p) {
        int i;
        
        // Packets received in the idle or connecting state match neither branch and are dropped.
        if(state == STATE_AUTH) {
            switch(p.type) {
                case CMD_HELLO_ACK: {
                    // The first little-endian int of the hello ack is multiplied by 1000 and used
                    // as both the first delay and the repeat period of the refresh task, e.g. 30
                    // becomes 30000.
                    i = Stats.readIntLE(p.data, 0) * 1000;
                    JAgent.getTimer().schedule(new DelayedAction(DelayedAction.ACTION_REFRESH), i, i);
                    LockScreen.setProgress(30);
                    
                    Packet p2 = new Packet();
                    p2.type = CMD_LOGIN;
                    
                    String app = "jMailAgent " + JAgent.instance.getAppProperty("MIDlet-Version");
                    
                    // Each string is a 4-byte length followed by its characters, sized from
                    // String.length(), then a 4-byte status, then the client name; e.g. login of
                    // 3, password of 2 and name of 15 give 4+3+4+2+4+4+15 = 36 bytes.
                    p2.data = new byte[4 + jMailAgent.login.length() + 4 + jMailAgent.password.length() + 4 + 4 + app.length()];
                    i = 0;
                    
                    Stats.writeString(p2.data, i, jMailAgent.login);
                    i += 4 + jMailAgent.login.length();
                    Stats.writeString(p2.data, i, jMailAgent.password);
                    i += 4 + jMailAgent.password.length();
                    
                    // Status 3 is not sent as is: it becomes the invisible flag combined with 1.
                    if(statusFlag == 3) {
                        Stats.writeIntLE(p2.data, i, STATUS_FLAG_INVISIBLE | 1);
                    } else {
                        Stats.writeIntLE(p2.data, i, statusFlag);
                    }
                    i += 4;
                    Stats.writeString(p2.data, i, app);
                    
                    connection.send(p2);
                    break;
                }
                
                case CMD_LOGIN_ACK: {
                    LockScreen.setProgress(100);
                    // After this the same packet also passes through the online switch below,
                    // where it is ignored unless its type matches one of those cases.
                    state = STATE_ONLINE;
                    
                    jMailAgent.showMainMenu();
                    break;
                }
                
                case CMD_LOGIN_REJECTED: {
                    // A rejection clears the requested status but leaves the state at AUTH.
                    statusFlag = 0;
                    AgentException.report(new AgentException(111, 0));
                    break;
                }
            }
        }
        
        if(state == STATE_ONLINE) {
            int length;
            int p1 = 0;
            byte[] d = p.data;
            
            switch(p.type) {
                case CMD_MESSAGE_IN: {
                    MailSender.handleIncoming(p.data);
                    break;
                }
                
                case CMD_USER_STATUS: {
                    // Layout: a 4-byte status, a 4-byte length, then the contact address of that
                    // length.
                    int status = Stats.readIntLE(p.data, 0);
                    int length1 = Stats.readIntLE(p.data, 4);
                    String s = Stats.readString(p.data, 8, length1);
                    
                    ContactManager.setContactState(s, status);
                    break;
                }
                
                case CMD_MESSAGE_STATUS: {
                    int res = Stats.readIntLE(p.data, 0);
                    MailSender.updateStatus(p.sequence, res);
                    break;
                }
                
                case CMD_LOGOUT: {
                    disconnect();
                    jMailAgent.showMainMenu();
                    jMailAgent.showAlert("Предупреждение", "Вы отключены т.к. Агент запущен дважды");
                    break;
                }
                
                case CMD_USER_INFO: {
                    // sequence of length-prefixed key/value string pairs
                    length = d.length;
                    // Each pair needs a 4-byte key length, the key, a 4-byte value length and the
                    // value; a negative or oversized length, or too few bytes left, stops the
                    // parse and keeps the pairs already stored. E.g. 10 bytes with key length 3:
                    // the key spans bytes 4-6, p1 becomes 7, and 7+4 > 10 ends the loop.
                    while(p1 + 4 <= length) {
                        int keyLength = Stats.readIntLE(d, p1);
                        p1 += 4;
                        if(keyLength < 0 || keyLength > length - p1) {
                            break;
                        }
                        String key = Stats.readString(d, p1, keyLength);
                        p1 += keyLength;
                        if(p1 + 4 > length) {
                            break;
                        }
                        int valueLength = Stats.readIntLE(d, p1);
                        p1 += 4;
                        if(valueLength < 0 || valueLength > length - p1) {
                            break;
                        }
                        String value = Stats.readString(d, p1, valueLength);
                        p1 += valueLength;
                        properties.put(key, value);
                    }
                    break;
                }
                
                case CMD_CONTACT_ADD_ACK: {
                    // The second int is read only when the status is 0; any other status passes -1
                    // as the detail.
                    int status = Stats.readIntLE(p.data, 0);
                    int detail = -1;
                    if(status == 0) {
                        detail = Stats.readIntLE(p.data, 4);
                    }
                    MailSender.handleServerResult(status, detail);
                    break;
                }
                
                case CMD_CONTACT_MODIFY_ACK: {
                    MailSender.handleContactResult(Stats.readIntLE(p.data, 0));
                    break;
                }
                
                case CMD_OFFLINE_MESSAGE: {
                    MailSender.handleEmailMessage(p.data);
                    break;
                }
                
                case CMD_AUTHORIZE_ACK: {
                    i = Stats.readIntLE(p.data, 0);
                    // The payload is a length-prefixed address; a matching contact has bit 0 of
                    // its server flags cleared and is moved to group 0, and the list is redrawn
                    // only if it is on screen.
                    Mailbox c = ContactManager.findContact(Stats.readString(p.data, 4, i));
                    if(c != null) {
                        c.serverFlags &= ~ 1;
                        c.groupId = 0;
                        if(JAgent.display.getCurrent() == jMailAgent.contactListScreen) {
                            jMailAgent.showContactList(true);
                        }
                    }
                    break;
                }
                
                case CMD_SEARCH_RESULT: {
                    TextHandler.handle(p.data);
                    break;
                }
                
                case CMD_MAIL_COUNT: {
                    properties.put("MESSAGES.UNREAD", Integer.toString(Stats.readIntLE(p.data, 0)));
                    // When the contact list is showing it is redrawn and the break skips the
                    // notification; otherwise the user is notified instead.
                    if(JAgent.display.getCurrent() == jMailAgent.contactListScreen) {
                        jMailAgent.showContactList(true);
                        break;
                    }
                    NotificationSender.notifyUser(0);
                    break;
                }
                
                case CMD_CONTACT_LIST: {
                    ContactManager.loadData(p.data);
                    break;
                }
                
                case CMD_SMS_ACK: {
                    int status = Stats.readIntLE(p.data, 0);
                    MailSender.reportSmsStatus(status);
                    break;
                }
                
                case CMD_NEW_MAIL: {
                    // Layout: unread count, length-prefixed sender address, then length-prefixed
                    // text; the text stays empty when its length is 0 or negative.
                    int unread = Stats.readIntLE(p.data, 0);
                    properties.put("MESSAGES.UNREAD", Integer.toString(unread));
                    
                    int length1 = Stats.readIntLE(p.data, 4);
                    String email = Stats.readString(p.data, 8, length1);
                    int offset = 8 + length1;
                    int length2 = Stats.readIntLE(p.data, offset);
                    offset += 4;
                    String text = new String();
                    if(length2 > 0) {
                        text = Stats.readString(p.data, offset, length2);
                    }
                    // Sender and text are joined with "|" into one entry.
                    pendingMessages.addElement(email + "|" + text);
                    
                    // As with the mail count, a visible contact list is refreshed instead of
                    // notifying the user.
                    if(JAgent.display.getCurrent() == jMailAgent.contactListScreen) {
                        jMailAgent.showContactList(true);
                        break;
                    }
                    NotificationSender.notifyUser(0);
                    break;
                }
                
                default: {
                    break;
                }
            }
        }
    }
}
