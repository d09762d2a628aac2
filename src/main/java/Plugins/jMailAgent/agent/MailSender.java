/*
 * Builds and sends the protocol packets for chat messages, SMS, contact and group changes, and
 * status, and turns incoming message packets into stored messages. Outgoing messages wait in
 * messageQueue until updateStatus matches the packet sequence in a delivery answer. An SMS waits
 * in pendingSms until reportSmsStatus. addContact and modifyContact record the request in the
 * current* fields. The matching handleServerResult or handleContactResult must come afterwards,
 * because they apply the result to whatever was recorded last.
 */
package Plugins.jMailAgent.agent;

import java.util.Calendar;
import java.util.Vector;

// Senders keep what they sent under the class lock, so a quick answer waits until it is kept.
public class MailSender {
	static Vector messageQueue=new Vector();
	static MailSender pendingSms=null;
	
	/**
	 * For outgoing messages this is the packet sequence, which updateStatus matches against.
	 */
	int msgId=0;
	Mailbox contact=null;
	String text=new String();
	/**
	 * '!' means sent and not yet answered, ' ' delivered, '#' marked, 'X' failed, and '?' an
	 * incoming authorization request.
	 */
	char status=' ';
	boolean outgoing=false;
	String time=new String();
	
	public MailSender() {
	}
	
	public MailSender(String text,int msgId) {
		this.text=text;
		this.msgId=msgId;
		outgoing=true;
		status='!';
	}
	
	public MailSender(String text,boolean authRequest) {
		this.text=text;
		this.status=authRequest?'?':' ';
	}
	
	public synchronized static void sendMessage(Mailbox user,String text,int flags) {
		if(text.length()==0) return;
		Packet packet=new Packet();
		packet.type=ProtocolConstants.CMD_MESSAGE;
		// Layout: flags (4 bytes), then three length-prefixed strings: address, text, and a single
		// space. For example, a 10-character address and a 5-character text give 4+4+10+4+5+4+1 =
		// 32 bytes.
		packet.data=new byte[4+4+user.address.length()+4+text.length()+4+1];
		Stats.writeIntLE(packet.data,0,flags);
		Stats.writeString(packet.data,4,user.address);
		int pos=8+user.address.length();
		StringBuffer win1251Message=new StringBuffer();
		for(int i=0;i<text.length();i++) {
			char c=text.charAt(i);
			// Characters above 0xFF are shifted down by 0x350 into one byte; for example, U+0410
			// becomes 0xC0. Characters at or below 0xFF are sent unchanged.
			if(c>0xff) {
				win1251Message.append((char)(c-0x350));
			} else {
				win1251Message.append(c);
			}
		}
		Stats.writeString(packet.data,pos,win1251Message.toString());
		pos+=4+text.length();
		Stats.writeString(packet.data,pos," ");
		MailSession.connection.send(packet);
		MailSender msg=new MailSender(text,packet.sequence);
		msg.contact=user;
		// Messages with flag bit 8 are neither queued for a delivery answer nor added to the
		// contact's history.
		if((flags&8)==0) {
			synchronized(messageQueue) {
				messageQueue.addElement(msg);
			}
			user.addMessage(msg,false);
		}
	}
	
	static String[] TRANSLIT_TABLE={"a","b","v","g","d","e","zh","z",
			"i","j","k","l","m","n","o","p","r","s",
			"t","u","f","h","c","ch","sh","sch","`",
			"y","'","e","yu","ya"};
			
	public static String transliterate(String text) {
		StringBuffer result=new StringBuffer();
		for(int i=0;i<text.length();i++) {
			char c=text.charAt(i);
			if(c>=0x410 && c<=0x42f) {
				// Both Cyrillic ranges map onto the same 32 entries. For example, U+0410 gives
				// 0x410-0x350-0xC0 = 0, so "a" becomes "A", and U+044F gives 31, which is "ya".
				result.append(TRANSLIT_TABLE[c-0x350-0xC0].toUpperCase());
				continue;
			}
			if(c>=0x430 && c<=0x44f) {
				result.append(TRANSLIT_TABLE[c-0x350-0xE0]);
				continue;
			}
			if(c==0x401) {
				result.append("Yo");
				continue;
			}
			if(c==0x451) {
				result.append("yo");
				continue;
			}
			result.append(c);
		}
		return result.toString();
	}
	
	public synchronized static void sendSms(Mailbox user,String number,String text) {
		if(text.length()==0) return;
		Packet packet=new Packet();
		packet.type=ProtocolConstants.CMD_SMS;
		// Layout: a zero int, the number as a string with "+" prepended (hence the extra byte),
		// and then the text.
		packet.data=new byte[3*4+1+number.length()+text.length()];
		Stats.writeIntLE(packet.data,0,0);
		Stats.writeString(packet.data,4,"+"+number);
		int pos=4+4+1+number.length();
		Stats.writeString(packet.data,pos,text.toString());
		MailSession.connection.send(packet);
		// Only the most recent SMS is remembered; a second send before the status arrives replaces
		// it.
		pendingSms=new MailSender(text,packet.sequence);
	}
	
	public static void handleIncoming(byte[] data) {
		if(data==null || data.length<12) return;
		int msgId=Stats.readIntLE(data,0);
		int flags=Stats.readIntLE(data,4);
		int pos=8;
		int nameLen=Stats.readIntLE(data,pos);
		pos+=4;
		// The length is checked to fit before the bytes are read, leaving room for the body's
		// 4-byte length. A negative or oversized value drops the packet.
		if(nameLen<0 || nameLen>data.length-pos-4) return;
		String name=Stats.readString(data,pos,nameLen);
		pos+=nameLen;
		int bodyLen=Stats.readIntLE(data,pos);
		pos+=4;
		if(bodyLen<0 || bodyLen>data.length-pos) return;
		String body=Stats.readString(data,pos,bodyLen);
		// A receipt (the sender name, then the msgId) is sent back unless flag bit 4 is set.
		if((flags&4)==0) {
			Packet packet=new Packet();
			packet.type=ProtocolConstants.CMD_MESSAGE_RECEIPT;
			packet.data=new byte[4+4+name.length()];
			Stats.writeString(packet.data,0,name);
			Stats.writeIntLE(packet.data,4+name.length(),msgId);
			MailSession.connection.send(packet);
		}
		if((flags&0x400)==0) {
			// Flag bit 8 marks an authorization request, which gets status '?'.
			MailSender msg=new MailSender(body,(flags&8)!=0);
			Mailbox user=ContactManager.findContact(name);
			if(user==null) {
				// Unknown senders are added as contacts only when the name has an '@' after its
				// first character. Names without an '@' also raise an alert.
				if(name.indexOf('@')>0) user=ContactManager.addContact(name);
			}
			Calendar c=Calendar.getInstance();
			// Built from plain integers, so 9:05 reads as "9:5".
			msg.time=""+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE);
			if(user!=null) user.addMessage(msg,true);
			if(name.indexOf('@')<0)
				jMailAgent.showAlert(name,body);
		} else {
			// no message text: only note the time and refresh the open view
			Mailbox user=ContactManager.findContact(name);
			if(user!=null) {
				user.lastUpdate=System.currentTimeMillis();
				try {
					if(JAgent.display.getCurrent()==jMailAgent.messagesScreen && jMailAgent.currentMailbox==user) {
						jMailAgent.showMessages(true);
					} else if(JAgent.display.getCurrent()==jMailAgent.contactListScreen) {
						jMailAgent.showContactList(true);
					}
				} catch(Exception ex){jMailAgent.showMainMenu();}
			}
		}
	}
	
	public synchronized static void updateStatus(int msgId,int x) {
		synchronized(messageQueue) {
			MailSender msg;
			// Only the first queued message with this sequence is updated and removed; the loop
			// stops there.
			for(int i=0;i<messageQueue.size();i++) {
				msg=(MailSender)messageQueue.elementAt(i);
				if(msg.msgId==msgId) {
					switch(x) {
						case ProtocolConstants.STATUS_OK:
							msg.status=' ';
							break;
						case ProtocolConstants.STATUS_MARKED:
							msg.status='#';
							break;
						default:
							msg.status='X';
					}
					
					messageQueue.removeElementAt(i);
					if(JAgent.display.getCurrent()==jMailAgent.messagesScreen) {
						if(jMailAgent.currentMailbox==msg.contact)
							jMailAgent.showMessages(true);
					}
					break;
				}
			}
		}
	}
	
	public static void reportSmsStatus(int result) {
		synchronized(MailSender.class) {
			if(pendingSms!=null) {
				// Shows the result once and clears the slot, so a later report with no new SMS
				// shows nothing.
				jMailAgent.showAlert("Статус отправки СМС",pendingSms.text+"\n\nСтатус: "+result);
				pendingSms=null;
			}
		}
	}
	
	public synchronized static void handleEmailMessage(byte[] data) {
		if(data==null || data.length<12) return;
		// Bytes 0–7 are kept unread and echoed back below. The body length is at offset 8, and the
		// body starts at 12.
		int bodyLen=Stats.readIntLE(data,8);
		if(bodyLen<0 || bodyLen>data.length-12) return;
		String body=Stats.readString(data,12,bodyLen);
		String sender,boundary,str=null;
		int flags=0,pos=0,mark;
		sender=new String();
		boundary=new String();
		try {
			// header lines up to the first empty one, then the text up to the boundary
			do {
				mark=body.indexOf('\n',pos);
				str=body.substring(pos,mark);
				pos=mark+1;
				mark=str.indexOf(':');
				if(mark>0) {
					String key=str.substring(0,mark);
					if(key.compareTo("From")==0) {
						// Header values start two characters after the colon, which skips ": ".
						sender=str.substring(mark+2);
					} else if(key.compareTo("X-MRIM-Flags")==0) {
						// The flags header is read as hexadecimal.
						flags=Integer.parseInt(str.substring(mark+2),16);
					} else if(key.compareTo("Boundary")==0) {
						boundary=str.substring(mark+2);
					}
				}
			} while(str.length()!=0);
			// The text ends two characters before the boundary. If any index is missing, the catch
			// below drops the message.
			str=body.substring(pos,body.indexOf(boundary,pos)-2);
		} catch(Exception ex) {
			// not in the expected form: neither kept nor acknowledged
			return;
		}
		MailSender msg=new MailSender(str,(flags&8)!=0);
		Mailbox user=ContactManager.findContact(sender);
		if(user==null) user=ContactManager.addContact(sender);
		user.addMessage(msg,true);
		Packet packet=new Packet();
		packet.type=ProtocolConstants.CMD_DELETE_OFFLINE;
		packet.data=new byte[4+4];
		// The first 8 bytes of the incoming packet are copied back unchanged, so that the server
		// can delete that offline message.
		for(int i=0;i<8;i++) packet.data[i]=data[i];
		MailSession.connection.send(packet);
	}
	
	public static void clearFlags() {
		Packet packet=new Packet(ProtocolConstants.CMD_AUTHORIZE);
		packet.data=new byte[4+jMailAgent.currentMailbox.address.length()];
		Stats.writeString(packet.data,0,jMailAgent.currentMailbox.address);
		MailSession.connection.send(packet);
		// Keeps only the low 24 bits; for example, 0x01000001 becomes 0x000001.
		jMailAgent.currentMailbox.serverFlags&=0xffffff;
	}
	
	public static void sendStatus(int p) {
		Packet packet=new Packet(ProtocolConstants.CMD_CHANGE_STATUS);
		packet.data=new byte[4];
		// The requested status is recorded even when offline.
		MailSession.statusFlag=p;
		if(MailSession.isOnline()) {
			// Status 3 is sent as the invisible flag combined with 1.
			if(p==3) {
				p=ProtocolConstants.STATUS_FLAG_INVISIBLE|1;
			}
			Stats.writeIntLE(packet.data,0,p);
			MailSession.connection.send(packet);
			jMailAgent.showMainMenu();
		} else MailSession.connect();
	}
	
	private static String GREETING_PREFIX="Здравствуйте, это ";
	private static String INVITE_TEXT="Пожалуйста, добавьте меня в список Ваших контактов.";
	
	public static String buildInviteMessage() {
		String myNick=Stats.getStringOrDefault(MailSession.properties,"MRIM.NICKNAME","USER");
		String invite=GREETING_PREFIX+myNick+" ["+jMailAgent.login+"]. "+INVITE_TEXT;
		// Layout: the int 2, then the nick and the invite as length-prefixed strings, so 12 bytes
		// of ints and prefixes plus both texts. The whole buffer is then encoded with Codec.
		byte[] inviteData=new byte[12+invite.length()+myNick.length()];
		Stats.writeIntLE(inviteData,0,2);
		int pos=4;
		// writeString's return value plus the 4-byte prefix moves pos past each string.
		pos+=4+Stats.writeString(inviteData,pos,myNick);
		pos+=4+Stats.writeString(inviteData,pos,invite);
		return Codec.encode(inviteData);
	}
	
	private static String currentContact=null;
	private static String currentNick=null;
	private static int currentGroupId=0;
	private static int currentAction=0;
	
	public synchronized static void addContact(int flags,int groupId,String email,String nickname,boolean link) {
		LockScreen.showRequestBusy();
		Packet packet=new Packet(ProtocolConstants.CMD_CONTACT_ADD);
		String invite=buildInviteMessage();
		// 24 = flags + groupId (8) + four length prefixes (16). The third string is empty.
		packet.data=new byte[24+email.length()+nickname.length()+invite.length()];
		Stats.writeIntLE(packet.data,0,flags);
		Stats.writeIntLE(packet.data,4,groupId);
		int pos=8;
		pos+=4+Stats.writeString(packet.data,pos,email);
		pos+=4+Stats.writeString(packet.data,pos,nickname);
		pos+=4+Stats.writeString(packet.data,pos,new String());
		pos+=4+Stats.writeString(packet.data,pos,invite);
		MailSession.connection.send(packet);
		// The request is remembered for handleServerResult, which has only the result code and the
		// new id.
		currentContact=email;
		currentNick=nickname;
		currentGroupId=groupId;
		currentAction=flags;
	}
	
	private static String errorText(int code) {
		String errorMessage=new String();
		// Codes not listed give an empty text.
		switch(code) {
			case 1:
				errorMessage="Переданные данные были некорректны";
				break;
			
			case 2:
				errorMessage="Произошла внутренняя ошибка сервера";
				break;
			
			case 3:
				errorMessage="Пользователь не существует";
				break;
			
			case 4:
				errorMessage="Некорректное имя пользователя";
				break;
			
			case 5:
				errorMessage="Уже есть в контакт-листе";
				break;
				
			case 6:
				errorMessage="Не больше 20-ти групп";
				break;
		}
        return errorMessage;
	}
	
	public synchronized static void handleServerResult(int result,int mrid) {
		String errorMessage=errorText(result);
		if(result!=ProtocolConstants.RESULT_OK) {
			jMailAgent.showAlert("Ошибка запроса",currentContact+": "+errorMessage);
		} else {
			try {
				// With bit 2 clear, the request added a contact. An existing entry with that
				// address is updated rather than duplicated, and the contact is placed in the
				// authorization group.
				if((currentAction&2)==0) {
					Mailbox newContact=null;
					if((newContact=ContactManager.findContact(currentContact))==null) {
						newContact=new Mailbox(mrid);
						ContactManager.contacts.addElement(newContact);
					}
					newContact.address=currentContact;
					newContact.name=currentNick;
					newContact.status=0;
					newContact.serverFlags=1;
					newContact.flags=currentAction;
					newContact.groupId=ContactManager.GROUP_AUTH;
				} else if(currentAction==2) {
					ContactManager.groups.addElement(new Contact(mrid,0,currentContact));
				}
			} catch(Exception ex) {
			}
			if(TextHandler.instance!=null) TextHandler.update();
			else jMailAgent.showContactList(false);
		}
	}
	
	synchronized static public void modifyContact(int mrid,int action,int groupId,String email,String nickname) {
		LockScreen.showRequestBusy();
		Packet packet=new Packet(ProtocolConstants.CMD_CONTACT_MODIFY);
		// 24 = mrid, action and groupId (12) + three length prefixes (12).
		packet.data=new byte[24+email.length()+nickname.length()];
		Stats.writeIntLE(packet.data,0,mrid);
		Stats.writeIntLE(packet.data,4,action);
		Stats.writeIntLE(packet.data,8,groupId);
		int pos=12;
		pos+=4+Stats.writeString(packet.data,pos,email);
		pos+=4+Stats.writeString(packet.data,pos,nickname);
		pos+=4+Stats.writeString(packet.data,pos,new String());
		MailSession.connection.send(packet);
		currentContact=email;
		currentNick=nickname;
		currentGroupId=groupId;
		currentAction=action;
	}
	
	public static void resendStatus(int flags) {
		int cflags=0;
		// A contact with flag bit 8 set is sent action 0 instead of the given flags.
		if((jMailAgent.currentMailbox.flags&8)==0)
			cflags=flags;
		modifyContact(jMailAgent.currentMailbox.id,cflags,jMailAgent.currentMailbox.groupId,jMailAgent.currentMailbox.address,jMailAgent.currentMailbox.name);
	}
	
	public synchronized static void handleContactResult(int result) {
		String errorMessage=errorText(result);
		if(result!=ProtocolConstants.RESULT_OK) {
			jMailAgent.showAlert("Ошибка запроса",currentContact+": "+errorMessage);
		} else {
			// Action 0 updates the name and group, clears the flags, and moves a hidden contact
			// back into the visible list.
			if(currentAction==0) {
				jMailAgent.currentMailbox.name=currentNick;
				jMailAgent.currentMailbox.groupId=currentGroupId;
				jMailAgent.currentMailbox.flags=0;
				if(ContactManager.hiddenContacts.contains(jMailAgent.currentMailbox)) {
					ContactManager.hiddenContacts.removeElement(jMailAgent.currentMailbox);
					ContactManager.contacts.addElement(jMailAgent.currentMailbox);
				}
			} else if(currentAction==1) {
				jMailAgent.currentMailbox.deleteStoredMessages();
				ContactManager.contacts.removeElement(jMailAgent.currentMailbox);
				ContactManager.hiddenContacts.removeElement(jMailAgent.currentMailbox);
			} else if(currentAction==4) {
				// The bits are added arithmetically, so each one is expected to be clear
				// beforehand.
				jMailAgent.currentMailbox.flags+=4;
			} else if(currentAction==8) {
				jMailAgent.currentMailbox.flags+=8;
			} else if(currentAction==16) {
				jMailAgent.currentMailbox.flags+=16;
				ContactManager.contacts.removeElement(jMailAgent.currentMailbox);
				ContactManager.hiddenContacts.addElement(jMailAgent.currentMailbox);
			}
			// bit 2 marks a group operation
			if((currentAction&2)!=0) {
				// The group bit is removed before the rest is tested. For example, 2 becomes 0 and
				// renames the group, and 3 becomes 1 and removes it.
				currentAction-=2;
				if(currentAction==0) {
					jMailAgent.currentGroup.name=currentContact;
				} else if(currentAction==1) {
					ContactManager.groups.removeElement(jMailAgent.currentGroup);
				}
			}
			// Redraws the list view that is open, or the contact list when no list mode is set.
			if(jMailAgent.listMode!=0)	jMailAgent.showLists(jMailAgent.listMode);
			else jMailAgent.showContactList(false);
		}
	}
}
