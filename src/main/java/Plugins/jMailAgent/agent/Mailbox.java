/*
 * Keeps one mailbox's fields and its message history, and moves both to and from text. Fields
 * travel as a seven-field '|'-separated record through the String constructor and serialize.
 * Messages go to a RecordStorage named by jMailAgent.storagePrefix followed by the id, through
 * saveMessages and loadMessages. addMessage appends an arriving message under a lock on messages
 * and updates whichever screen is showing.
 */
package Plugins.jMailAgent.agent;

import java.util.Vector;

import Plugins.jMailAgent.config.Settings;
import Plugins.jMailAgent.forms.RecordStorage;

public class Mailbox
{
  /**
   * Shared by all mailboxes: how many of the newest messages saveMessages keeps when the
   * full-history setting is off.
   */
  public static int historyLimit = 0;
  int id;
  int flags;
  int groupId = 0;
  String address = new String();
  String name;
  int serverFlags = 0;
  int status = 0;
  String phone = new String();
  long lastUpdate = 0L;
  boolean hasNewMessages = false;
  
  Vector messages = new Vector();
  
  public Mailbox(int id) {
    this.id = id;
  }
  
  /**
   * Fields come in the order serialize writes them: name, address, id, groupId, phone, flags,
   * serverFlags; "Box|x|5|2|123|1|0" gives id 5, groupId 2 and flags 1. No text field may contain
   * '|'.
   */
  public Mailbox(String text) {
    int b = 0;int e = 0;
    e = text.indexOf('|', e);
    name = text.substring(b, e++);
    b = e;
    e = text.indexOf('|', e);
    address = text.substring(b, e++);
    b = e;
    e = text.indexOf('|', e);
    id = Integer.parseInt(text.substring(b, e++));
    b = e;
    e = text.indexOf('|', e);
    groupId = Integer.parseInt(text.substring(b, e++));
    b = e;
    e = text.indexOf('|', e);
    phone = text.substring(b, e++);
    b = e;
    e = text.indexOf('|', e);
    flags = Integer.parseInt(text.substring(b, e++));
    serverFlags = Integer.parseInt(text.substring(e));
  }
  
  public void addMessage(MailSender message, boolean isNew)
  {
    message.time = Stats.formatTime();
    if (message.status == 63)
    {
      serverFlags |= 0x1000000;
      // For this status the text decodes to little-endian ints and strings: a line count, then the
      // subject size and subject, then a size and the bytes of each line.
      byte[] body = Codec.decode(message.text);
      int numLines = Stats.readIntLE(body, 0);
      int subjSize = Stats.readIntLE(body, 4);
      int pos = 8;
      String subject = Stats.readString(body, pos, subjSize);
      pos += subjSize;
      name = subject;
      
      // One line fewer than the count is read after the subject, and the lines are joined with no
      // separator.
      numLines--;
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < numLines; i++)
      {
        int lineSize = Stats.readIntLE(body, pos);
        pos += 4;
        text.append(Stats.readString(body, pos, lineSize));
        pos += lineSize;
      }
      message.text = text.toString();
    }
    synchronized (messages) {
      messages.addElement(message);
    }
    try
    {
      if (isNew)
      {
        NotificationSender.notifyUser(0);
        if (JAgent.display.getCurrent() == LockScreen.getInstance())
        {
          LockScreen.onNewMessage();
        }
      }
      // A mailbox open on screen is redrawn at once; otherwise hasNewMessages is set and the
      // contact list, if shown, is redrawn. Any error while updating the screens falls back to the
      // main menu.
      if ((JAgent.display.getCurrent() == jMailAgent.messagesScreen) && (jMailAgent.currentMailbox == this))
      {
        jMailAgent.showMessages(true);
      }
      else
      {
        hasNewMessages = true;
        if (JAgent.display.getCurrent() == jMailAgent.contactListScreen) {
          jMailAgent.showContactList(true);
        }
      }
    }
    catch (Exception e) {
      jMailAgent.showMainMenu();
    }
  }
  
  public String serialize()
  {
    return new StringBuffer(name).append('|').append(address).append('|').append(id).append('|').append(groupId).append('|').append(phone).append('|').append(flags).append('|').append(serverFlags).toString();
  }
  
  public void saveMessages()
  {
    int index = 0;
    // With the setting off, only the newest historyLimit messages are kept: 30 messages with a
    // limit of 20 start at index 10, and a limit of 0 leaves nothing, so nothing is written.
    if (!Settings.getBoolean(42, false))
    {
      index = messages.size() - historyLimit;
      if (index < 0) index = 0;
    }
    String[] items = new String[messages.size() - index];
    if (items.length == 0) return;
    int destIdx = 0;
    while (index < messages.size())
    {
      MailSender message = (MailSender)messages.elementAt(index++);
      
      // Each record is "1|time|text" for outgoing or "0|time|text"; the text may hold '|', since
      // loadMessages takes everything after the second one.
      items[(destIdx++)] = new StringBuffer().append(message.outgoing ? "1" : "0").append("|").append(message.time).append("|").append(message.text).toString();
    }
    new RecordStorage(new StringBuffer().append(String.valueOf(jMailAgent.storagePrefix)).append(id).toString()).saveLines(items);
    items = null;
  }
  
  public void loadMessages()
  {
    messages.removeAllElements();
    try
    {
      // The store name is the prefix followed by the id, so a prefix of 700 and id 5 give "7005".
      String[] storedMessages = new RecordStorage(new StringBuffer().append(String.valueOf(jMailAgent.storagePrefix)).append(id).toString()).loadLines();
      
      if ((storedMessages == null) || (storedMessages.length == 0)) { return;
      }
      // Records are walked from last to first and each is inserted at the front, so the list ends
      // up in stored order; if a record fails to parse, the newer records after it are already
      // loaded.
      int index = storedMessages.length - 1;
      while (index >= 0)
      {
        MailSender message = new MailSender();
        
        String record = storedMessages[index];
        int b = 0;int e = 0;
        
        e = record.indexOf('|', b);
        String num = record.substring(b, e++);
        message.outgoing = (num.charAt(0) == '1');
        b = e;
        e = record.indexOf('|', b);
        message.time = record.substring(b, e++);
        b = e;
        e = record.indexOf('|', b);
        message.text = record.substring(b);
        synchronized (messages) {
          messages.insertElementAt(message, 0);
        }
        index--;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void deleteStoredMessages()
  {
    messages.removeAllElements();
    try { RecordStorage.deleteStore(new StringBuffer().append(String.valueOf(jMailAgent.storagePrefix)).append(id).toString());
    } catch (Exception e) {}
  }
}
