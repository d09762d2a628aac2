package Plugins.jMailAgent.agent;

import java.util.Vector;

import Plugins.jMailAgent.core.base.MenuActionListener;
import Plugins.jMailAgent.core.base.RecordStorage;
import Plugins.jMailAgent.core.config.Settings;
import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

//Storage for the contacts and the contact groups.
public class ContactManager implements CommandListener, MenuActionListener {
	public static Vector groups = new Vector() ;
	public static Vector contacts = new Vector() ;
	public static Vector hiddenContacts = new Vector() ;
	public static ContactManager INSTANCE = new ContactManager() ;
	private static int nextId = 200 ;
	private static Form editForm = null ;
	private static ChoiceScreen moveForm = null ;

	public static final int GROUP_AUTH = 101 ;
	public static final int GROUP_PHONE = 102 ;
	public static final int GROUP_TEMP = 103 ;

	/**
	 * Phone lookups are substring matches, so the first contact whose phone contains the given
	 * digits wins; email lookups need an exact match. A null argument throws.
	 */
	public static Contact findContact(String email) {
		synchronized (contacts) {
			if (contacts.size() > 0) {
				if (email.indexOf('@') < 0) { // search by phone
					for (int i = 0; i < contacts.size(); i++) {
						Contact c = (Contact)contacts.elementAt(i) ;
						if (c.phone.indexOf(email) >= 0) return c ;
					}
					return null ;
				}
				int len = contacts.size();
				for (int i = 0; i < len; i++) {
					Contact c = (Contact) contacts.elementAt(i);
					if (c.email.compareTo(email) == 0)
						return c;
				}

			}
			return null;
		}
	}

	public static Contact contactAt(int index) {
		return (Contact)contacts.elementAt(index) ;
	}

	/**
	 * Not synchronized on contacts, unlike findContact; callers inside loadData already hold that
	 * lock.
	 */
	public static Contact findContactById(int cid) {
		if (contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact c = (Contact)contacts.elementAt(i) ;
				if (c.id == cid) return c ;
			}
		}
		return null ;
	}

	public static String contactName(int index) {
		Contact c = (Contact)contacts.elementAt(index) ;
		// Contacts whose email is the literal "phone" are phone-only entries and are shown by
		// their number.
		if (c.email.compareTo("phone") == 0) return c.phone ;
		return c.email ;
	}

	/**
	 * Despite the name this returns the contact's status, and throws if no contact matches.
	 */
	public static int getContactId(String email) {
		Contact c = findContact(email) ;
		return c.status ;
	}

	public static int groupCount() {
		return groups.size() ;
	}

	public static ContactGroup groupAt(int index) {
		return (ContactGroup)groups.elementAt(index) ;
	}

	public static ContactGroup findGroupById(int id) {
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup g = groupAt(i) ;
			if (g.id == id) return g ;
		}
		return null ;
	}

	public static int contactCount() {
		return contacts.size() ;
	}

	public static void setContactState(String email, int state) {
		Contact c = findContact(email) ;
		if (c != null) {
			// Fires the notification only on a transition from offline (status zero or below) to
			// online, not on changes between online states.
			if (c.status <= 0 && state > 0) Notifier.fireEvent(1) ;
			c.status = state ;
			sortContacts() ;
			if (JAgent.display.getCurrent() == AgentUi.contactList) AgentUi.updateContactList(true) ;
		}
	}

	public static void resetAllStates(int state) {
		synchronized (contacts) {
			if (contacts.size() > 0) {
				for (int i = 0; i < contacts.size(); i++) {
					( (Contact) contacts.elementAt(i)).status = state;
				}
			}
		}
	}

	private static Vector toVector(Contact[] a) {
		Vector v = new Vector(a.length) ;
		for (int i = 0; i < a.length; i++) {
			v.addElement(a[i]) ;
		}
		return v ;
	}

	/**
	 * Order after sorting: online contacts by status 1 to 4, then offline contacts in normal
	 * groups, then offline contacts in the service groups (ids from GROUP_AUTH up). Statuses
	 * outside 0..4 are dropped from the list.
	 */
	public static void sortContacts() {
		synchronized (contacts) {
			if (contacts == null || contacts.size() == 0) return;
			Settings.getInt(35, 1) ;
			Contact[] r = new Contact[contacts.size()];
			int rIndex = 0;
			for (int state = 1;
					 state < 5;
					 state++) {
				for (int i = 0; i < contacts.size(); i++) {
					Contact c = contactAt(i);
					if (c.status == state) {
						r[rIndex] = c;
						rIndex++;
					}
				}
			}
			// Offline
			for (int i = 0 ; i < contacts.size(); i++) {
				Contact c = contactAt(i);
				boolean offline = (c.status == 0);
				boolean offcontact = (c.groupId < ContactManager.GROUP_AUTH);
				if (offcontact & offline) {
					r[rIndex] = c;
					rIndex++;
				}
			}
			for (int i = 0; i < contacts.size(); i++) {
				Contact c = contactAt(i);
				boolean offline = (c.status == 0);
				boolean offcontact = (c.groupId >= ContactManager.GROUP_AUTH);
				if (offcontact & offline) {
					r[rIndex] = c;
					rIndex++;
				}
			}
			// The contacts field is replaced with a new Vector, so code that locked or cached the
			// old one no longer sees the same object.
			contacts = toVector(r);
			// When grouping is on, a second pass regroups the sorted list by group order and
			// refreshes each group's counters. Contacts whose group id is not in groups are
			// dropped.
			if (!Settings.getBoolean(33, true)) return;
			try {
				rIndex = 0;
				for (int gi = 0; gi < groups.size(); gi++) {
					ContactGroup g = groupAt(gi);
					int length2 = 0;
					int onlineLength = 0;
					for (int i = 0; i < contacts.size(); i++) {
						Contact c = contactAt(i);
						if (c.groupId != g.id) continue;
						r[rIndex] = c;
						rIndex++;
						length2++;
						if (c.status > 0) onlineLength++;
					}
					g.contactCount = length2;
					g.onlineCount = onlineLength;
				}
				contacts = toVector(r);
			}
			catch (Exception x) {
				System.out.println("Sorting error: " + x.getMessage());
				return;
			}
		}
	}

	/**
	 * Written as size <= length - ptr rather than ptr + size <= length so a huge length read from
	 * the payload cannot overflow into a passing check.
	 */
	private static boolean fits(byte[] payload, int ptr, int size) {
		return ptr >= 0 && size >= 0 && ptr <= payload.length && size <= payload.length - ptr;
	}

	/**
	 * Payload layout after a 4-byte header: group count, two length-prefixed strings that are
	 * skipped, count groups as (code, length, title), then contacts until the end. Every read is
	 * bounds-checked and a short or bad record stops parsing, keeping what was read so far.
	 */
	public static void loadData(byte[] payload) {
		if (payload == null) return;
		int ptr = 4;
		if (!fits(payload, ptr, 8)) return;
		int count = Util.readInt(payload, ptr);
		ptr += 4;
		int length = Util.readInt(payload, ptr);
		if (!fits(payload, ptr + 4, length)) return;
		Util.readString(payload, ptr + 4, length);
		ptr += 4 + length;
		if (!fits(payload, ptr, 4)) return;
		length = Util.readInt(payload, ptr);
		if (!fits(payload, ptr + 4, length)) return;
		Util.readString(payload, ptr + 4, length);
		ptr += 4 + length;
		groups.removeAllElements();
		hiddenContacts.removeAllElements();
		for (int i = 0; i < count; i++) {
			if (!fits(payload, ptr, 8)) break;
			int code = Util.readInt(payload, ptr);
			length = Util.readInt(payload, ptr + 4);
			if (!fits(payload, ptr + 8, length)) break;
			String title = Util.readString(payload, ptr + 8, length);
			ptr += 8 + length;
			// Server groups are numbered by position 0..count-1; the service groups added next use
			// ids 101 to 103.
			ContactGroup newItem = new ContactGroup(i, code, title);
			groups.addElement(newItem);
		}
		groups.addElement(new ContactGroup(ContactManager.GROUP_PHONE, 0, "Телефонные"));
		groups.addElement(new ContactGroup(ContactManager.GROUP_AUTH, 0, "Жду авторизации"));
		groups.addElement(new ContactGroup(ContactManager.GROUP_TEMP, 0, "Временные"));
		// Contact ids are assigned by position from 20, so an existing contact object at the same
		// position is reused and overwritten.
		int id = 20;
		synchronized (contacts) {
			// Every existing contact is marked -2 first; any not overwritten by the payload keeps
			// that mark and is removed below.
			resetAllStates( -2);
			while (ptr < payload.length) {
				if (!fits(payload, ptr, 12)) break;
				int flags = Util.readInt(payload, ptr);
				int group = Util.readInt(payload, ptr + 4);
				length = Util.readInt(payload, ptr + 8);
				if (!fits(payload, ptr + 12, length)) break;
				String email = Util.readString(payload, ptr + 12, length);
				ptr += 12 + length;
				if (!fits(payload, ptr, 4)) break;
				length = Util.readInt(payload, ptr);
				if (!fits(payload, ptr + 4, length)) break;
				String nick = Util.readString(payload, ptr + 4, length);
				ptr += 4 + length;
				if (!fits(payload, ptr, 12)) break;
				int serverFlags = Util.readInt(payload, ptr);
				int status = Util.readInt(payload, ptr + 4);
				length = Util.readInt(payload, ptr + 8);
				if (!fits(payload, ptr + 12, length)) break;
				String phone = Util.readString(payload, ptr + 12, length);
				ptr += 12 + length;
				Contact ptc = findContactById(id);
				if (ptc == null) {
					ptc = new Contact(id);
					contacts.addElement(ptc);
				}
				id++;
				ptc.flags = flags;
				ptc.groupId = group;
				ptc.email = email;
				ptc.nick = nick;
				ptc.serverFlags = serverFlags;
				ptc.status = status;
				ptc.phone = phone;
				// Flag 0x10 marks an ignored contact; it stays in contacts and is also listed as
				// hidden, keeping its group id unchanged.
				if ( (ptc.flags & 0x10) != 0) {
					hiddenContacts.addElement(ptc);
				}
				else {
					// Group ids above 19 fall back to group 0; phone entries and pending auth
					// requests are then placed in their service groups, auth taking priority.
					if (ptc.groupId > 19) ptc.groupId = 0;
					if (ptc.email.compareTo("phone") == 0) ptc.groupId = ContactManager.GROUP_PHONE;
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
		AgentUi.updateContactList(false);
	}

	public static Contact addContact(String email) {
		// Local ids start at 200, above the position-based ids from loadData, so the two ranges
		// only meet after 180 loaded contacts.
		Contact ptc = new Contact(nextId++);
		ptc.nick = email;
		ptc.email = email;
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
			if (c == AgentUi.okCommand) {
				// Flag order follows the form: auth request, always visible (8), always invisible
				// (4), ignore (0x10).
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
				if (AgentUi.selectedGroup != null)
					group = AgentUi.selectedGroup.id;
				String email = ( (TextField) editForm.get(0)).getString();
				String nick = ( (TextField) editForm.get(1)).getString();
				// If the subscribe box is unchecked, do not require auth
				MailSender.addContact(0, group, email, nick, cs[0]);
				// On OK the form is not closed here; the screen stays until something else
				// replaces it.
				editForm = null;
			}
			else {
				AgentUi.showContactList();
				editForm = null;
			}
		}
		else if (d == moveForm) {
			if (c == AgentUi.okCommand) {
				// On OK moveForm is kept, so a further OK sends the move again for the same
				// contact.
				MailSender.modifyContact(AgentUi.selectedContact.id, 0, moveForm.getSelectedTag(), AgentUi.selectedContact.email, AgentUi.selectedContact.nick);
			}
			else {
				AgentUi.showContactActions();
				moveForm = null;
			}
		}
	}

	public void handleMenuAction(int id, int opCode, String extra) {
		// Any result other than opCode 1 just refreshes the list without acting on id.
		if (opCode != 1) {
			AgentUi.updateContactList(false);
			return;
		}
		switch (id) {
			case 1:
				MailSender.modifyContact(AgentUi.selectedContact.id, 1, AgentUi.selectedContact.groupId, AgentUi.selectedContact.email, AgentUi.selectedContact.nick);
				break;
			case 2:
				MailSender.modifyContact(AgentUi.selectedContact.id, 0, AgentUi.selectedContact.groupId, AgentUi.selectedContact.email, extra);
				break;
			case 3:
				MailSender.addContact(2, 0, extra, new String(), false);
				break;
			case 4:
				MailSender.modifyContact(AgentUi.selectedGroup.id, 2, 0, extra, new String());
				break;
			case 5:
				MailSender.modifyContact(AgentUi.selectedGroup.id, 3, 0, extra, new String());
				break;
		}
	}

	public static void showContactForm(String email, String nick) {
		editForm = new Form("Добавить контакт") ;
		editForm.append(new TextField("Адрес", email, 50, 1)) ;
		editForm.append(new TextField("Ник", nick, 50, 0)) ;
		ChoiceGroup chg = new ChoiceGroup("Флаги", 2) ;
		chg.append("Запрос авторизации", null) ;
		chg.append("Я всегда видим", null) ;
		chg.append("Я всегда невидим", null) ;
		chg.append("Игнорировать", null) ;
		chg.setSelectedIndex(0, true) ;
		editForm.append(chg) ;
		editForm.setCommandListener(new ContactManager()) ;
		editForm.addCommand(AgentUi.backCommand) ;
		editForm.addCommand(AgentUi.okCommand) ;
		JAgent.display.setCurrent(editForm) ;
	}

	public static void showAddContactForm() {
		showContactForm("@mail.ru", "Контакт") ;
	}

	public static void showMoveForm() {
		moveForm = new ChoiceScreen("Перемещение контакта", false) ;
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup g = groupAt(i) ;
			if (g.id == AgentUi.selectedContact.groupId) continue ;
			// Service groups (ids 100 and above) are not offered as move targets, nor is the
			// contact's current group.
			if (g.id >= 100) continue ;
			moveForm.addItem(g.name, g.id) ;
		}
		moveForm.setCommandListener(new ContactManager()) ;
		moveForm.addCommand(AgentUi.backCommand) ;
		moveForm.setOkCommand(AgentUi.okCommand) ;
		moveForm.show() ;
	}

	public static void saveContacts() {
		// Skipped when empty so that an empty list never overwrites what is stored.
		if (contacts.size() == 0) return;
		try {
			RecordStorage store = new RecordStorage("" + AgentUi.storagePrefix + "G");
			String[] s = new String[groups.size()];
			for (int i = 0; i < groups.size(); i++) {
				s[i] = groupAt(i).serialize();
			}
			store.writeLines(s);
			store = new RecordStorage("" + AgentUi.storagePrefix + "L");
			s = new String[contacts.size()];
			for (int i = 0; i < contacts.size(); i++) {
				Contact c = contactAt(i);
				// Temporary contacts leave null entries in the array at their positions rather
				// than shrinking it.
				if (c.groupId < ContactManager.GROUP_TEMP) {
					s[i] = c.serialize();
				}
			}
			store.writeLines(s);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
 try {
	 for (int i = 0; i < contacts.size(); i++) {
		 Contact c = contactAt(i);
		 if (c.groupId < ContactManager.GROUP_TEMP) {
			 c.saveDetails ();
		 }
	 }
 }
 catch (Exception x) {
	 x.printStackTrace();
 }
	}

	public static void loadContacts() {
		try {
			RecordStorage store = new RecordStorage("" + AgentUi.storagePrefix + "G");
			groups.removeAllElements();
			String[] s = store.readLines();
			if (s != null && s.length > 0) {
				for (int i = 0; i < s.length; i++) {
					ContactGroup g = new ContactGroup(s[i]);
					groups.addElement(g);
				}
			}
			// Contacts are loaded after groups; a failure part-way keeps whatever was added before
			// it.
			store = new RecordStorage("" + AgentUi.storagePrefix + "L");
			contacts.removeAllElements();
			s = store.readLines();
			if (s != null && s.length > 0) {
				for (int i = 0; i < s.length; i++) {
					Contact c = new Contact(s[i]);
					contacts.addElement(c);
					c.loadDetails();
				}
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}
}
