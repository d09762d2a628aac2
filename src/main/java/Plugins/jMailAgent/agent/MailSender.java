package Plugins.jMailAgent.agent;

import java.util.Calendar;
import java.util.Vector;

public class MailSender {
	static Vector messageQueue=new Vector();
	static MailSender pendingSms=null;
	
	int msgId=0;
	Contact contact=null;
	String text=new String();
	char status=' ';
	boolean hasServerId=false;
	String sTime=new String();
	
	public MailSender() {
	}
	
	public MailSender(String text,int msgId) {
		this.text=text;
		this.msgId=msgId;
		hasServerId=true;
		status='!';
	}
	
	public MailSender(String text,boolean incoming) {
		this.text=text;
		this.status=incoming?'?':' ';
	}
	
	public static void sendMessage(Contact users,String text,int flags) {
		if(text.length()==0) return;
		Packet packet=new Packet();
		packet.command=0x1008;
		packet.data=new byte[4+4+users.email.length()+4+text.length()+1];
		Util.writeInt(packet.data,0,flags);
		Util.writeString(packet.data,4,users.email);
		int pos=8+users.email.length();
		StringBuffer win1251Message=new StringBuffer();
		for(int i=0;i<text.length();i++) {
			char c=text.charAt(i);
			if(c>0xff) {
				win1251Message.append((char)(c-0x350));
			} else {
				win1251Message.append(c);
			}
		}
		Util.writeString(packet.data,pos,win1251Message.toString());
		pos+=4+text.length();
		Util.writeString(packet.data,pos," ");
		Connection.sender.send(packet);
		MailSender msg=new MailSender(text,packet.sequence);
		msg.contact=users;
		if((flags&8)==0) {
			synchronized(messageQueue) {
				messageQueue.addElement(msg);
			}
			users.addMessage(msg,false);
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
	
	public static void sendSms(Contact user,String number,String text) {
		if(text.length()==0) return;
		Packet packet=new Packet();
		packet.command=ProtocolConstants.CMD_NOTIFY;
		packet.data=new byte[3*4+1+number.length()+text.length()];
		Util.writeInt(packet.data,0,0);
		Util.writeString(packet.data,4,"+"+number);
		int pos=4+4+1+number.length();
		Util.writeString(packet.data,pos,text.toString());
		Connection.sender.send(packet);
		pendingSms=new MailSender(text,packet.sequence);
	}
	
	public static void handleIncoming(byte[] data) {
		if(data==null || data.length<12) return;
		int msgId=Util.readInt(data,0);
		int flags=Util.readInt(data,4);
		int pos=8;
		int nameLen=Util.readInt(data,pos);
		pos+=4;
		if(nameLen<0 || nameLen>data.length-pos-4) return;
		String name=Util.readString(data,pos,nameLen);
		pos+=nameLen;
		int bodyLen=Util.readInt(data,pos);
		pos+=4;
		if(bodyLen<0 || bodyLen>data.length-pos) return;
		String body=Util.readString(data,pos,bodyLen);
		if((flags&4)==0) {
			Packet packet=new Packet();
			packet.command=ProtocolConstants.CMD_SMS;
			packet.data=new byte[4+4+name.length()];
			Util.writeString(packet.data,0,name);
			Util.writeInt(packet.data,4+name.length(),msgId);
			Connection.sender.send(packet);
		}
		if((flags&0x400)==0) {
			MailSender msg=new MailSender(body,(flags&8)!=0);
			Contact user=ContactList.find(name);
			if(user==null) {
				if(name.indexOf('@')>0) user=ContactList.create(name);
			}
			Calendar c=Calendar.getInstance();
			msg.sTime=""+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE);
			if(user!=null) user.addMessage(msg,true);
			if(name.indexOf('@')<0)
				MainView.showAlert(name,body);
		} else {
			// no message text: only note the time and refresh the open view
			Contact user=ContactList.find(name);
			if(user!=null) {
				user.lastTyping=System.currentTimeMillis();
				try {
					if(JAgent.display.getCurrent()==MainView.chatView && MainView.currentContact==user) {
						MainView.updateChat(true);
					} else if(JAgent.display.getCurrent()==MainView.contactListView) {
						MainView.showContactList(true);
					}
				} catch(Exception ex){MainView.refresh();}
			}
		}
	}
	
	public synchronized static void updateStatus(int msgId,int x) {
		synchronized(messageQueue) {
			MailSender msg;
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
					if(JAgent.display.getCurrent()==MainView.chatView) {
						if(MainView.currentContact==msg.contact)
							MainView.updateChat(true);
					}
					break;
				}
			}
		}
	}
	
	public static void reportSmsStatus(int result) {
		synchronized(pendingSms) {
			if(pendingSms!=null) {
				MainView.showAlert("Статус отправки СМС",pendingSms.text+"\n\nСтатус: "+result);
				pendingSms=null;
			}
		}
	}
	
	public synchronized static void handleEmailMessage(byte[] data) {
		if(data==null || data.length<12) return;
		int bodyLen=Util.readInt(data,8);
		if(bodyLen<0 || bodyLen>data.length-12) return;
		String body=Util.readString(data,12,bodyLen);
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
						sender=str.substring(mark+2);
					} else if(key.compareTo("X-MRIM-Flags")==0) {
						flags=Integer.parseInt(str.substring(mark+2),16);
					} else if(key.compareTo("Boundary")==0) {
						boundary=str.substring(mark+2);
					}
				}
			} while(str.length()!=0);
			str=body.substring(pos,body.indexOf(boundary,pos)-2);
		} catch(Exception ex) {
		}
		MailSender msg=new MailSender(str,(flags&8)!=0);
		Contact users=ContactList.find(sender);
		if(users==null) users=ContactList.create(sender);
		users.addMessage(msg,true);
		Packet packet=new Packet();
		packet.command=ProtocolConstants.CMD_MAIL_BODY;
		packet.data=new byte[4+4];
		for(int i=0;i<8;i++) packet.data[i]=data[i];
		Connection.sender.send(packet);
	}
	
	public static void clearFlags() {
		Packet packet=new Packet(ProtocolConstants.CMD_USER_INFO);
		packet.data=new byte[4+MainView.currentContact.email.length()];
		Util.writeString(packet.data,0,MainView.currentContact.email);
		Connection.sender.send(packet);
		MainView.currentContact.status&=0xffffff;
	}
	
	public static void sendStatus(int p) {
		Packet packet=new Packet(ProtocolConstants.CMD_PING);
		packet.data=new byte[4];
		Connection.status=p;
		if(Connection.isConnected()) {
			if(p==3) {
				p=Connection.status&ProtocolConstants.FLAG_MINUS_2147483648;
			}
			Util.writeInt(packet.data,0,p);
			Connection.sender.send(packet);
			MainView.refresh();
		} else Connection.connect();
	}
	
	private static String GREETING_PREFIX="Здравствуйте, это ";
	private static String INVITE_TEXT="Пожалуйста, добавьте меня в список Ваших контактов.";
	
	public static String buildInviteMessage() {
		String myNick=Util.getProperty(Connection.properties,"MRIM.NICKNAME","USER");
		String invite=GREETING_PREFIX+myNick+" ["+MainView.ownLogin+"]. "+INVITE_TEXT;
		byte[] inviteData=new byte[12+invite.length()+myNick.length()];
		Util.writeInt(inviteData,0,2);
		int pos=4;
		pos+=4+Util.writeString(inviteData,pos,myNick);
		pos+=4+Util.writeString(inviteData,pos,invite);
		return Codec.encode(inviteData);
	}
	
	private static String currentContact=null;
	private static String currentGroup=null;
	private static int currentFlags=0;
	private static int currentAction=0;
	
	public static void addContact(int flags,int groupId,String email,String nickname,boolean link) {
		LockScreen.showRequestBusy();
		Packet packet=new Packet(ProtocolConstants.CMD_CONTACT_ADD);
		String invite=buildInviteMessage();
		packet.data=new byte[24+email.length()+nickname.length()+invite.length()];
		Util.writeInt(packet.data,0,flags);
		Util.writeInt(packet.data,4,groupId);
		int pos=8;
		pos+=4+Util.writeString(packet.data,pos,email);
		pos+=4+Util.writeString(packet.data,pos,nickname);
		pos+=4+Util.writeString(packet.data,pos,new String());
		pos+=4+Util.writeString(packet.data,pos,invite);
		Connection.sender.send(packet);
		currentContact=email;
		currentGroup=nickname;
		currentFlags=groupId;
		currentAction=flags;
	}
	
	private static String errorText(int code) {
		String errorMessage=new String();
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
	
	public static void handleServerResult(int result,int mrid) {
		String errorMessage=errorText(result);
		if(result!=ProtocolConstants.RESULT_OK) {
			MainView.showAlert("Ошибка запроса",currentContact+": "+errorMessage);
		} else {
			try {
				if(currentAction==0) {
					Contact newContact=null;
					if((newContact=ContactList.find(currentContact))==null) {
						newContact=new Contact(mrid);
						ContactList.contacts.addElement(newContact);
					}
					newContact.email=currentContact;
					newContact.nickname=currentGroup;
					newContact.state=0;
					newContact.status=1;
					newContact.groupId=101;
				} else if(currentAction==2) {
					ContactList.groups.addElement(new Group(mrid,0,currentContact));
				}
			} catch(Exception ex) {
			}
			if(SearchScreen.instance!=null) SearchScreen.update();
			else MainView.showContactList(false);
		}
	}
	
	static public void modifyContact(int mrid,int action,int flags,String email,String nickname) {
		LockScreen.showRequestBusy();
		Packet packet=new Packet(ProtocolConstants.CMD_CONTACT_MODIFY);
		packet.data=new byte[24+email.length()+nickname.length()];
		Util.writeInt(packet.data,0,mrid);
		Util.writeInt(packet.data,4,action);
		Util.writeInt(packet.data,8,flags);
		int pos=12;
		pos+=4+Util.writeString(packet.data,pos,email);
		pos+=4+Util.writeString(packet.data,pos,nickname);
		pos+=4+Util.writeString(packet.data,pos,new String());
		Connection.sender.send(packet);
		currentContact=email;
		currentGroup=nickname;
		currentFlags=flags;
		currentAction=action;
	}
	
	public static void resendStatus(int flags) {
		int cflags=0;
		if((MainView.currentContact.flags&8)==0)
			cflags=flags;
		modifyContact(MainView.currentContact.id,cflags,MainView.currentContact.groupId,MainView.currentContact.email,MainView.currentContact.nickname);
	}
	
	public static void handleContactResult(int result) {
		String errorMessage=errorText(result);
		if(result!=ProtocolConstants.RESULT_OK) {
			MainView.showAlert("Ошибка запроса",currentContact+": "+errorMessage);
		} else {
			if(currentAction==0) {
				MainView.currentContact.nickname=currentGroup;
				MainView.currentContact.groupId=currentFlags;
				MainView.currentContact.flags=0;
				if(ContactList.ignored.contains(MainView.currentContact)) {
					ContactList.ignored.removeElement(MainView.currentContact);
					ContactList.contacts.addElement(MainView.currentContact);
				}
			} else if(currentAction==1) {
				MainView.currentContact.dispose();
				ContactList.contacts.removeElement(MainView.currentContact);
				ContactList.ignored.removeElement(MainView.currentContact);
			} else if(currentAction==4) {
				MainView.currentContact.flags+=4;
			} else if(currentAction==8) {
				MainView.currentContact.flags+=8;
			} else if(currentAction==16) {
				MainView.currentContact.flags+=16;
				ContactList.contacts.removeElement(MainView.currentContact);
				ContactList.ignored.addElement(MainView.currentContact);
			}
			// bit 2 marks a group operation
			if((currentAction&2)!=0) {
				currentAction-=2;
				if(currentAction==0) {
					MainView.currentGroup.name=currentContact;
				} else if(currentAction==1) {
					ContactList.groups.removeElement(MainView.currentGroup);
				}
			}
			if(MainView.pendingView!=0)	MainView.showView(MainView.pendingView);
			else MainView.showContactList(false);
		}
	}
}
