/*
 * Keeps the shared lists of contact groups and contacts in static Vectors, refills them from a
 * binary server payload in loadData, and orders them in sortContacts, with code that touches
 * contacts locking on that Vector. Status changes arrive through setContactState, which re-sorts
 * and refreshes the contact list screen if it is showing. The add and move forms and the input
 * results send their requests through MailSender rather than changing the lists directly.
 * saveContacts and loadContacts store groups and contacts in two record stores named from
 * storagePrefix plus "G" and "L".
 */
package Plugins.jMailAgent.agent;

import java.util.Vector;

import Plugins.jMailAgent.forms.InputForm;
import Plugins.jMailAgent.forms.ResultListener;
import Plugins.jMailAgent.forms.RecordStorage;
import Plugins.jMailAgent.config.Settings;
import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

//Storage for the contacts and the contact groups.
public class ContactManager implements CommandListener, ResultListener {
	public static Vector groups = new Vector() ;
	public static Vector contacts = new Vector() ;
	public static Vector hiddenContacts = new Vector() ;
	public static ContactManager INSTANCE = new ContactManager() ;
	/**
	 * Ids for locally added contacts start at 200, above the ids that loadData hands out from 20
	 * upward.
	 */
	private static int nextId = 200 ;
	/**
	 * Held statically so commandAction can tell by identity which form fired the command.
	 */
	private static Form editForm = null ;
	private static MessageCanvas moveForm = null ;

	public static final int GROUP_AUTH = 101 ;
	public static final int GROUP_PHONE = 102 ;
	public static final int GROUP_TEMP = 103 ;

	public static Mailbox findContact(String email) {
		synchronized (contacts) {
			if (contacts.size() > 0) {
				// Without '@' the argument is treated as a phone fragment, and the first contact
				// whose phone contains it is returned; otherwise the address must match exactly.
				if (email.indexOf('@') < 0) { // search by phone
					for (int i = 0; i < contacts.size(); i++) {
						Mailbox c = (Mailbox)contacts.elementAt(i) ;
						if (c.phone.indexOf(email) >= 0) return c ;
					}
					return null ;
				}
				int len = contacts.size();
				for (int i = 0; i < len; i++) {
					Mailbox c = (Mailbox) contacts.elementAt(i);
					if (c.address.compareTo(email) == 0)
						return c;
				}

			}
			return null;
		}
	}

	public static Mailbox contactAt(int index) {
		return (Mailbox)contacts.elementAt(index) ;
	}

	public static Mailbox findContactById(int cid) {
		if (contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				Mailbox c = (Mailbox)contacts.elementAt(i) ;
				if (c.id == cid) return c ;
			}
		}
		return null ;
	}

	public static String contactName(int index) {
		Mailbox c = (Mailbox)contacts.elementAt(index) ;
		// Contacts whose address is the literal "phone" are shown by their phone number instead.
		if (c.address.compareTo("phone") == 0) return c.phone ;
		return c.address ;
	}

	/**
	 * Throws if no contact matches.
	 */
	public static int getContactStatus(String email) {
		Mailbox c = findContact(email) ;
		return c.status ;
	}

	public static int groupCount() {
		return groups.size() ;
	}

	public static Contact groupAt(int index) {
		return (Contact)groups.elementAt(index) ;
	}

	public static Contact findGroupById(int id) {
		for (int i = 0; i < groups.size(); i++) {
			Contact g = groupAt(i) ;
			if (g.id == id) return g ;
		}
		return null ;
	}

	public static int contactCount() {
		return contacts.size() ;
	}

	public static void setContactState(String email, int state) {
		Mailbox c = findContact(email) ;
		if (c != null) {
			// The user is notified only on a change from offline (status 0 or below) to online
			// (above 0), not on changes between online states.
			if (c.status <= 0 && state > 0) NotificationSender.notifyUser(1) ;
			c.status = state ;
			sortContacts() ;
			// The list is rebuilt only when it is the screen being shown.
			if (JAgent.display.getCurrent() == jMailAgent.contactListScreen) jMailAgent.showContactList(true) ;
		}
	}

	public static void resetAllStates(int state) {
		synchronized (contacts) {
			if (contacts.size() > 0) {
				for (int i = 0; i < contacts.size(); i++) {
					( (Mailbox) contacts.elementAt(i)).status = state;
				}
			}
		}
	}

	private static Vector toVector(Mailbox[] a, int length) {
		// Refills the shared contacts Vector itself; the caller's array still holds the
		// references, so clearing first loses nothing.
		Vector v = contacts ;
		v.removeAllElements() ;
		for (int i = 0; i < length; i++) {
			v.addElement(a[i]) ;
		}
		return v ;
	}

	public static void sortContacts() {
		synchronized (contacts) {
			if (contacts == null || contacts.size() == 0) return;
			Settings.getInt(35, 1) ;
			Mailbox[] r = new Mailbox[contacts.size()];
			int rIndex = 0;
			// Online contacts go first, by ascending status 1 to 4, then offline ones; a contact
			// with a status outside 0–4 is not copied into r and so drops out of the rebuilt list.
			for (int state = 1;
					 state < 5;
					 state++) {
				for (int i = 0; i < contacts.size(); i++) {
					Mailbox c = contactAt(i);
					if (c.status == state) {
						r[rIndex] = c;
						rIndex++;
					}
				}
			}
			// Offline
			for (int i = 0 ; i < contacts.size(); i++) {
				Mailbox c = contactAt(i);
				boolean offline = (c.status == 0);
				// Offline contacts in ordinary groups (ids below GROUP_AUTH) come before offline
				// contacts in the fixed groups 101–103.
				boolean offcontact = (c.groupId < ContactManager.GROUP_AUTH);
				if (offcontact & offline) {
					r[rIndex] = c;
					rIndex++;
				}
			}
			for (int i = 0; i < contacts.size(); i++) {
				Mailbox c = contactAt(i);
				boolean offline = (c.status == 0);
				boolean offcontact = (c.groupId >= ContactManager.GROUP_AUTH);
				if (offcontact & offline) {
					r[rIndex] = c;
					rIndex++;
				}
			}
			// The contacts Vector is refilled in place, so it stays the object that others lock.
			contacts = toVector(r, rIndex);
			if (!Settings.getBoolean(33, true)) return;
			try {
				rIndex = 0;
				// Regroups by the order of the groups Vector while keeping the status order inside
				// each group, and records per-group counts; for example, three members with one
				// online give contactCount 3 and onlineCount 1.
				for (int gi = 0; gi < groups.size(); gi++) {
					Contact g = groupAt(gi);
					int groupLength = 0;
					int onlineLength = 0;
					for (int i = 0; i < contacts.size(); i++) {
						Mailbox c = contactAt(i);
						if (c.groupId != g.id) continue;
						r[rIndex] = c;
						rIndex++;
						groupLength++;
						if (c.status > 0) onlineLength++;
					}
					g.contactCount = groupLength;
					g.onlineCount = onlineLength;
				}
				contacts = toVector(r, rIndex);
			}
			catch (Exception x) {
				System.out.println("Sorting error: " + x.getMessage());
				return;
			}
		}
	}

	private static boolean fits(byte[] payload, int ptr, int size) {
		// Uses subtraction rather than ptr + size so a huge length read from the payload cannot
		// overflow; with a 10-byte payload, ptr 8 and size 4 fail because 4 > 2.
		return ptr >= 0 && size >= 0 && ptr <= payload.length && size <= payload.length - ptr;
	}

	public static void loadData(byte[] payload) {
		if (payload == null) return;
		// The first 4 bytes are skipped; the group count and two length-prefixed strings follow,
		// and both strings are read and discarded.
		int ptr = 4;
		if (!fits(payload, ptr, 8)) return;
		int count = Stats.readIntLE(payload, ptr);
		ptr += 4;
		int length = Stats.readIntLE(payload, ptr);
		if (!fits(payload, ptr + 4, length)) return;
		Stats.readString(payload, ptr + 4, length);
		ptr += 4 + length;
		if (!fits(payload, ptr, 4)) return;
		length = Stats.readIntLE(payload, ptr);
		if (!fits(payload, ptr + 4, length)) return;
		Stats.readString(payload, ptr + 4, length);
		ptr += 4 + length;
		groups.removeAllElements();
		hiddenContacts.removeAllElements();
		for (int i = 0; i < count; i++) {
			if (!fits(payload, ptr, 8)) break;
			int code = Stats.readIntLE(payload, ptr);
			length = Stats.readIntLE(payload, ptr + 4);
			if (!fits(payload, ptr + 8, length)) break;
			String title = Stats.readString(payload, ptr + 8, length);
			ptr += 8 + length;
			// The loop index is passed in the position where the fixed groups below pass their
			// GROUP_ constants.
			Contact newItem = new Contact(i, code, title);
			groups.addElement(newItem);
		}
		groups.addElement(new Contact(ContactManager.GROUP_PHONE, 0, "Телефонные"));
		groups.addElement(new Contact(ContactManager.GROUP_AUTH, 0, "Жду авторизации"));
		groups.addElement(new Contact(ContactManager.GROUP_TEMP, 0, "Временные"));
		// Contacts are numbered by their order in the payload, so a contact keeps its object when
		// a later payload lists it at the same position.
		int id = 20;
		synchronized (contacts) {
			// Every existing contact is first marked -2; any not refreshed by a record below keeps
			// -2 and is removed after the loop.
			resetAllStates( -2);
			while (ptr < payload.length) {
				if (!fits(payload, ptr, 12)) break;
				int flags = Stats.readIntLE(payload, ptr);
				int group = Stats.readIntLE(payload, ptr + 4);
				length = Stats.readIntLE(payload, ptr + 8);
				if (!fits(payload, ptr + 12, length)) break;
				String email = Stats.readString(payload, ptr + 12, length);
				ptr += 12 + length;
				if (!fits(payload, ptr, 4)) break;
				length = Stats.readIntLE(payload, ptr);
				if (!fits(payload, ptr + 4, length)) break;
				String nick = Stats.readString(payload, ptr + 4, length);
				ptr += 4 + length;
				if (!fits(payload, ptr, 12)) break;
				int serverFlags = Stats.readIntLE(payload, ptr);
				int status = Stats.readIntLE(payload, ptr + 4);
				length = Stats.readIntLE(payload, ptr + 8);
				if (!fits(payload, ptr + 12, length)) break;
				String phone = Stats.readString(payload, ptr + 12, length);
				ptr += 12 + length;
				Mailbox ptc = findContactById(id);
				if (ptc == null) {
					ptc = new Mailbox(id);
					contacts.addElement(ptc);
				}
				id++;
				ptc.flags = flags;
				ptc.groupId = group;
				ptc.address = email;
				ptc.name = nick;
				ptc.serverFlags = serverFlags;
				ptc.status = status;
				ptc.phone = phone;
				// Contacts with flag 0x10 go into hiddenContacts while also staying in contacts,
				// and keep their group unchanged.
				if ( (ptc.flags & 0x10) != 0) {
					hiddenContacts.addElement(ptc);
				}
				else {
					// Group ids above 19 fall back to group 0; phone-only entries and those with
					// server flag bit 1 are then moved into the fixed phone and authorization
					// groups, in that order.
					if (ptc.groupId > 19) ptc.groupId = 0;
					if (ptc.address.compareTo("phone") == 0) ptc.groupId = ContactManager.GROUP_PHONE;
					if ( (ptc.serverFlags & 1) != 0) { // Auth request
						ptc.groupId = ContactManager.GROUP_AUTH;
					}
				}
			}
			for (int i = 0; i < contacts.size(); i++) {
				if (contactAt(i).status == -2)
					contacts.removeElementAt(i--);
			}
		}
		jMailAgent.showContactList(false);
	}

	public static Mailbox addContact(String email) {
		Mailbox ptc = new Mailbox(nextId++);
		ptc.name = email;
		ptc.address = email;
		ptc.phone = new String();
		ptc.status = 0 ;
		ptc.groupId = GROUP_TEMP ;
		synchronized (contacts) {
			contacts.addElement(ptc);
		}
		return ptc ;
	}

	public void commandAction(Command c, Displayable d) {
		if (d == editForm) {
			if (c == jMailAgent.okCommand) {
				// Reads the choice group built in showContactForm by position: box 0 is passed as
				// the last argument, and boxes 1–3 set bits 8, 4 and 0x10; boxes 1 and 3 checked
				// give flags 0x18.
				boolean[] cs = new boolean[4];
				((ChoiceGroup) editForm.get(2)).getSelectedFlags(cs);
				int flags = 0;
				if (cs[1])
					flags |= 8;
				if (cs[2])
					flags |= 4;
				if (cs[3])
					flags |= 0x10;
				int group = 0;
				// The new contact joins the group currently selected in the list, or group 0 if
				// none is.
				if (jMailAgent.currentGroup != null)
					group = jMailAgent.currentGroup.id;
				String email = ( (TextField) editForm.get(0)).getString();
				String nick = ( (TextField) editForm.get(1)).getString();
				// If the subscribe box is unchecked, do not require auth
				MailSender.addContact(flags, group, email, nick, cs[0]);
				editForm = null;
			}
			else {
				jMailAgent.showContactList(false);
				editForm = null;
			}
		}
		else if (d == moveForm) {
			if (c == jMailAgent.okCommand) {
				// The selected item's id is a group id, because showMoveForm adds each item with
				// its group's id.
				MailSender.modifyContact(jMailAgent.currentMailbox.id, 0, moveForm.getSelectedId(), jMailAgent.currentMailbox.address, jMailAgent.currentMailbox.name);
			}
			else {
				jMailAgent.showContactMenu();
				moveForm = null;
			}
		}
	}

	public void onResult(int id, int opCode, String extra) {
		// Any result other than OK just refreshes the list without acting on id.
		if (opCode != InputForm.RESULT_OK) {
			jMailAgent.showContactList(false);
			return;
		}
		// Each case sends a request about jMailAgent.currentMailbox or currentGroup, with extra
		// holding the text entered; ids other than 1–5 do nothing.
		switch (id) {
			case 1:
				MailSender.modifyContact(jMailAgent.currentMailbox.id, 1, jMailAgent.currentMailbox.groupId, jMailAgent.currentMailbox.address, jMailAgent.currentMailbox.name);
				break;
			case 2:
				MailSender.modifyContact(jMailAgent.currentMailbox.id, 0, jMailAgent.currentMailbox.groupId, jMailAgent.currentMailbox.address, extra);
				break;
			case 3:
				MailSender.addContact(2, 0, extra, new String(), false);
				break;
			case 4:
				MailSender.modifyContact(jMailAgent.currentGroup.id, 2, 0, extra, new String());
				break;
			case 5:
				MailSender.modifyContact(jMailAgent.currentGroup.id, 3, 0, extra, new String());
				break;
		}
	}

	public static void showContactForm(String email, String nick) {
		// Items are appended in the order address, nick, flags, which commandAction relies on when
		// it reads them back by index 0, 1 and 2.
		editForm = new Form("Добавить контакт") ;
		editForm.append(new TextField("Адрес", email, 50, TextField.EMAILADDR)) ;
		editForm.append(new TextField("Ник", nick, 50, TextField.ANY)) ;
		ChoiceGroup chg = new ChoiceGroup("Флаги", ChoiceGroup.MULTIPLE) ;
		chg.append("Запрос авторизации", null) ;
		chg.append("Я всегда видим", null) ;
		chg.append("Я всегда невидим", null) ;
		chg.append("Игнорировать", null) ;
		// The first box is preselected, so authorization is requested unless the user clears it.
		chg.setSelectedIndex(0, true) ;
		editForm.append(chg) ;
		editForm.setCommandListener(new ContactManager()) ;
		editForm.addCommand(jMailAgent.backCommand) ;
		editForm.addCommand(jMailAgent.okCommand) ;
		JAgent.display.setCurrent(editForm) ;
	}

	public static void showAddContactForm() {
		showContactForm("@mail.ru", "Контакт") ;
	}

	public static void showMoveForm() {
		moveForm = new MessageCanvas("Перемещение контакта", false) ;
		for (int i = 0; i < groups.size(); i++) {
			Contact g = groupAt(i) ;
			if (g.id == jMailAgent.currentMailbox.groupId) continue ;
			// Skips the contact's own group and the fixed groups 101–103, so only ordinary groups
			// are offered.
			if (g.id >= 100) continue ;
			moveForm.addTextItem(g.name, g.id) ;
		}
		moveForm.setCommandListener(new ContactManager()) ;
		moveForm.addCommand(jMailAgent.backCommand) ;
		moveForm.setLeftCommand(jMailAgent.okCommand) ;
		moveForm.showDefault() ;
	}

	public static void saveContacts() {
		// With no contacts nothing is written, so an empty list never overwrites the stored groups
		// and contacts.
		if (contacts.size() == 0) return;
		try {
			RecordStorage store = new RecordStorage("" + jMailAgent.storagePrefix + "G");
			String[] s = new String[groups.size()];
			for (int i = 0; i < groups.size(); i++) {
				s[i] = groupAt(i).serialize();
			}
			store.saveLines(s);
			store = new RecordStorage("" + jMailAgent.storagePrefix + "L");
			Vector kept = new Vector();
			for (int i = 0; i < contacts.size(); i++) {
				Mailbox c = contactAt(i);
				// Temporary contacts are not saved.
				if (c.groupId < ContactManager.GROUP_TEMP) {
					kept.addElement(c.serialize());
				}
			}
			s = new String[kept.size()];
			kept.copyInto(s);
			store.saveLines(s);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
 // Messages are saved in a separate try so a failure while writing the lists does not stop them
 // being saved.
 try {
	 for (int i = 0; i < contacts.size(); i++) {
		 Mailbox c = contactAt(i);
		 if (c.groupId < ContactManager.GROUP_TEMP) {
			 c.saveMessages ();
		 }
	 }
 }
 catch (Exception x) {
	 x.printStackTrace();
 }
	}

	public static void loadContacts() {
		try {
			RecordStorage store = new RecordStorage("" + jMailAgent.storagePrefix + "G");
			// Each list is cleared before its store is read, so a store that returns no lines
			// leaves that list empty.
			groups.removeAllElements();
			String[] s = store.loadLines();
			if (s != null && s.length > 0) {
				for (int i = 0; i < s.length; i++) {
					Contact g = new Contact(s[i]);
					groups.addElement(g);
				}
			}
			store = new RecordStorage("" + jMailAgent.storagePrefix + "L");
			contacts.removeAllElements();
			s = store.loadLines();
			if (s != null && s.length > 0) {
				for (int i = 0; i < s.length; i++) {
					Mailbox c = new Mailbox(s[i]);
					contacts.addElement(c);
					// Each contact's messages are loaded as soon as it is added.
					c.loadMessages();
				}
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}
}
