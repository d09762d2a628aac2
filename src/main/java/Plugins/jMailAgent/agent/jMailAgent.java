/*
 * Builds the agent's menu, list and settings screens and routes their commands through one
 * commandAction. That method finds the source screen by comparing it with the static screen
 * fields, then branches on the command and the selected item id. Show methods create or reuse a
 * MessageCanvas or Form, attach a fresh jMailAgent as listener and display it; since all mutable
 * state is static, any instance can handle any screen. The chosen mailbox, group, list mode,
 * settings form type and key slot sit in static fields: a show method sets them and a later
 * commandAction branch reads them, so a screen has to be opened through its show method before its
 * commands arrive. Settings forms are read back by item position into Settings, hot-key codes
 * edited through the keys menu are run by handleKeyAction, and loadImages has to fill the icon
 * arrays before any screen is built.
 */
package Plugins.jMailAgent.agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.AlertType;
import midlettocoreletlib.lcdui.Canvas;
import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.Gauge;
import midlettocoreletlib.lcdui.TextBox;
import midlettocoreletlib.lcdui.TextField;
import Plugins.jMailAgent.config.Settings;
import Plugins.jMailAgent.forms.InputForm;

/**
 * Instances hold only the two constant option arrays for the history menu, so each new jMailAgent
 * handed out as a command, item or result listener behaves the same as any other.
 */
public class jMailAgent implements CommandListener, ListItemListener,  ResultListener
{
	public static final int MAX_LIST_ITEMS = 20;
	
	// основные формы
	static MessageCanvas mainScreen = null;
	/**
	 * Screens are kept in these fields because commandAction recognises the source of a command by
	 * reference equality with them; branches set a field to null when leaving so the next show
	 * call builds that screen again.
	 */
	static MessageCanvas settingsScreen = null;
	static MessageCanvas contactListScreen = null;
	static MessageCanvas contactMenuScreen = null;
	static MessageCanvas messagesScreen = null;
	static MessageCanvas aboutScreen = null;
	static MessageCanvas statusScreen = null;
	static MessageCanvas trafficScreen = null;
	static MessageCanvas mailsScreen = null;
	static MessageCanvas groupMenuScreen = null;
	static MessageCanvas listsScreen = null;
	
	/**
	 * Mailbox that the contact menu, chat page, text box and SMS form act on; set when a contact
	 * is selected and reset to null by showContactList, so code reading it relies on a selection
	 * made after the last list rebuild.
	 */
	static Mailbox currentMailbox = null;
	/**
	 * Group picked through groupCommand; showGroupMenu and the group branch of commandAction read
	 * its name.
	 */
	static Contact currentGroup = null;
	/**
	 * Flags sent with the next text message; commandAction sets it to 0 before opening a compose
	 * box for an empty chat and again after each send.
	 */
	static int messageFlags = 0;
	static String login = "Агент@mail.ru";
	static String password = new String();
	// record-store prefix of the account, computed by Stats.loadCredentials
	static int storagePrefix = 0;
	static int editMode = 0;
	/**
	 * Text of the last message copied on the chat page; paste in the text box appends it, and does
	 * nothing while it is still null.
	 */
	static String clipboard = null;
	/**
	 * Unread count seen at the last list rebuild, compared with the fresh MESSAGES.UNREAD value to
	 * decide whether to notify.
	 */
	static int unreadTotal = 0;
	
	/**
	 * Shared command objects: commandAction compares most of them by identity but tests exit and
	 * back by command type, so menuCommand, being of type BACK, takes the back path wherever a
	 * BACK type test is made.
	 */
	static Command exitCommand = new Command("Выход", Command.EXIT, 1);
	static Command backCommand = new Command("Назад", Command.BACK, 1);
	static Command menuCommand = new Command("Меню", Command.BACK, 1);
	static Command selectCommand = new Command("Выбрать", Command.OK, 1);
	static Command saveCommand = new Command("Сохранить", Command.OK, 1);
	static Command replyCommand = new Command("Ответ", Command.OK, 1);
	static Command deleteCommand = new Command("Удалить", Command.OK, 1);
	static Command translitCommand = new Command("Транслит", Command.ITEM, 1);
	static Command smsCommand = new Command("СМС", Command.ITEM, 1);
	static Command phoneBookCommand = new Command("Справочник", Command.ITEM, 1);
	static Command mailsCommand = new Command("Письма", Command.ITEM, 1);
	static Command groupCommand = new Command("Группа...", Command.ITEM, 1);
	static Command contactCommand = new Command("Контакт...", Command.ITEM, 1);
	static Command listsCommand = new Command("Списки...", Command.ITEM, 1);
	static Command copyCommand = new Command("Копировать", Command.ITEM, 1);
	static Command pasteCommand = new Command("Вставить", Command.ITEM, 1);
	static Command emotionsCommand = new Command("Эмоции", Command.ITEM, 1);
	static Command addCommand = new Command("Добавить", Command.ITEM, 1);
	static Command refreshCommand = new Command("Обновить", Command.ITEM, 1);	
	static Command okCommand = new Command("OK", Command.OK, 1);
	
	/**
	 * Status icons cut from status.png by loadImages, one per 16 pixels of width; status values
	 * such as MailSession.statusFlag index it directly, so loadImages must run before any screen
	 * is built.
	 */
	static Image[] statusIcons = null;
	/**
	 * Menu icons from icons2.png, held in a 45-slot array; slots beyond the strip's width stay
	 * null.
	 */
	static Image[] icons;
	
	// индексы иконок в форме
	private final static int ICON_BLANK = 0;
	/**
	 * Positions in icons; the ICON_ONLINE group below holds positions in statusIcons instead.
	 */
	private final static int ICON_DISCONNECT = 18;
	private final static int ICON_CONTACTS = 17;
	private final static int ICON_CONNECT = 16;
	private final static int ICON_TRAFFIC = 23;
	private final static int ICON_EXIT = 27;
	
	private final static int ICON_ADD = 2;
	private final static int ICON_ABOUT = 4;
	private final static int ICON_SETTINGS = 3;
	private final static int ICON_NEW = 35;
	private final static int ICON_DELETE = 6;
	private final static int ICON_HISTORY = 7;
	
	public final static int ICON_NONE = 0;
	/**
	 * These equal the status ids offered by showStatusMenu, so a status value picks its own icon.
	 */
	private final static int ICON_ONLINE = 1;
	private final static int ICON_AWAY = 2;
	private final static int ICON_HIDDEN = 3;
		
	/**
	 * Which view showLists built last: 0 the menu of lists, 1 ignored contacts, 2
	 * always-invisible, 3 always-visible; commandAction reads it to choose the back target and to
	 * map a deleted row back to a mailbox.
	 */
	public static int listMode = 0;

	static TextBox inputBox = null;
	static Form smsForm = null;
	static Form settingsForm = null;
	
	/**
	 * Which settings form settingsForm holds, set by the form builders (1 connection, 2 interface,
	 * 4 notification, 5 cost) and read by the save handler to know the item layout.
	 */
	static int formType = -1;

	/**
	 * Action codes 0 to 5 match the first entries of actionNames and the named cases of
	 * handleKeyAction, which takes codes 6 to 8 as literals.
	 */
	public final static int ACTION_NONE = 0;
	public final static int ACTION_MENU = 1;
	public final static int ACTION_CONTACT_LIST = 2;
	public final static int ACTION_SETTINGS = 3;
	public final static int ACTION_FULL_SCREEN = 4;
	public final static int ACTION_TOGGLE_OFFLINE = 5;
	public final static int ACTION_10 = 10;
	public final static int ACTION_11 = 11;
	public final static int ACTION_21 = 21;
	public final static int ACTION_22 = 22;
	public final static int ACTION_23 = 23;
	public final static int ACTION_24 = 24;
	public final static int ACTION_31 = 31;
	public final static int ACTION_32 = 32;
	public final static int ACTION_33 = 33;
	public final static int ACTION_34 = 34;
	public final static int ACTION_35 = 35;
	public final static int ACTION_36 = 36;
	public final static int ACTION_37 = 37;
	public final static int ACTION_38 = 38;
	public final static int ACTION_39 = 39;
	public final static int ACTION_40 = 40;
	public final static int ACTION_41 = 41;
	public final static int ACTION_42 = 42;
	public final static int ACTION_43 = 43;
	public final static int ACTION_ALT_0 = 0;
	public final static int ACTION_ALT_1 = 1;
	
	public final static int ACTION_51 = 51;
	public final static int ACTION_52 = 52;
	public final static int ACTION_54 = 54;
	public final static int ACTION_55 = 55;
	public final static int ACTION_56 = 56;
	public final static int ACTION_57 = 57;
	public final static int ACTION_58 = 58;
	
	public final static int ACTION_90 = 90;
	public final static int ACTION_91 = 91;
	public final static int ACTION_92 = 92;
	

	/**
	 * One canvas serves both the key list and an action list; keyIndex tells which one is showing.
	 */
	private static MessageCanvas actionsScreen = null;
	/**
	 * -1 while the key list is shown, otherwise the KEY_ACTIONS slot whose action is being picked.
	 */
	private static int keyIndex = -1;
	/**
	 * Positions are the action codes stored in MessageCanvas.KEY_ACTIONS and handled in
	 * handleKeyAction. The order must stay in step with that switch, and every stored code must be
	 * below actionNames.length.
	 */
	private final static String []actionNames = {
			"Нет",
			"Меню",
			"Контакт-лист",
			"Настройки",
			"Весь экран",
			"Перекл. отключенных",
			"Тихий режим",
			"Анкета",
			"Блокировка",
	};
	
	/**
	 * Flipped only by key action code 6 in this code.
	 */
	public static boolean silentMode = false;
		
	// показать главное меню
	public static synchronized void showMainMenu() {
		// Built once and reused, but cleared and refilled on every call so the items match the
		// connection state; the ids given here are the cases of the main menu switch in
		// commandAction, and the status row keeps id 2 in both states.
		if (mainScreen == null) {
			mainScreen = new MessageCanvas(login, false);
			mainScreen.setCommandListener(new jMailAgent());
			mainScreen.setLeftCommand(selectCommand);
		}
		mainScreen.clearItems();
		// Online, the menu offers lock, disconnect and search and swaps exit for back, which
		// commandAction turns into a return to the contact list; offline it offers connect and the
		// contact list (id 10) and keeps exit.
		if (MailSession.isOnline()) {
			mainScreen.addIconItem(icons[0], "Заблокировать", 0);
			mainScreen.addIconItem(icons[ICON_DISCONNECT], "Отключиться", 1);
			// The status row shows the current status icon because MailSession.statusFlag indexes
			// statusIcons.
			mainScreen.addIconItem(statusIcons[MailSession.statusFlag], "Сменить статус", 2);
			mainScreen.addIconItem(icons[ICON_ADD], "Найти контакт", 3);
			mainScreen.removeCommand(exitCommand);
			mainScreen.addCommand(backCommand);
		} else {
			mainScreen.addIconItem(icons[ICON_CONNECT], "Подключиться", 4);
			mainScreen.addIconItem(statusIcons[MailSession.statusFlag], "Сменить статус", 2);
			mainScreen.addIconItem(icons[ICON_CONTACTS], "Контакт-лист", 10);
			mainScreen.removeCommand(backCommand);
			mainScreen.addCommand(exitCommand);
		}
		mainScreen.addIconItem(icons[ICON_SETTINGS], "Настройки", 5);
		mainScreen.addIconItem(icons[ICON_TRAFFIC], "Трафик", 6);
		mainScreen.addIconItem(icons[ICON_ABOUT], "О программе", 7);
		mainScreen.addIconItem(icons[ICON_EXIT], "Выход", 8);
		mainScreen.showDefault();
	}
	
	/**
	 * Chooses one icon for a mailbox in priority order: new messages, then an update within the
	 * last 11 s, then a phone address, then the temp group or server flag bit 1, then the status
	 * value itself. Any exception, including one from a null mailbox or a status outside
	 * statusIcons, is printed and gives null.
	 */
	public static Image getStatusImage(Mailbox contact) {
		Image result = null;
		try {
			synchronized (contact) {
				// A contact updated less than 11000 ms ago gets statusIcons[10]; an update 4000 ms
				// back qualifies, one 12000 ms back does not.
				if (System.currentTimeMillis() - contact.lastUpdate < 11000) {
					result = statusIcons[10];
				}
				// Checked second so it overrides the recent-update icon.
				if (contact.hasNewMessages) {
					result = icons[ICON_NEW];
				}
				if (result != null) {
					return result;
				}
				// Reached only when neither early icon applies.
				if (contact.address.compareTo("phone") == 0) {
					result = icons[34];
				} else
				if (contact.groupId == ContactManager.GROUP_TEMP) {
					result = statusIcons[4];
				} else
				if ((contact.serverFlags & 1) != 0) {
					result = statusIcons[4];
				} else {
					if ((contact.status & ProtocolConstants.STATUS_FLAG_INVISIBLE) != 0) {
						// When the top bit is set it is cleared before indexing, so 0x80000003 -
						// Integer.MIN_VALUE gives 3 and the flagged and plain statuses pick the same
						// icon.
						result = statusIcons[contact.status - Integer.MIN_VALUE];
					} else {
						result = statusIcons[contact.status];
					}
				}
			}
		} catch (Exception e) {
			System.out.println("getCImage: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Adds one contact row with its status icon and its ContactManager index as item id, which
	 * commandAction later passes to contactAt. Flag 4 (listed as always-invisible) centres the
	 * row, flag 8 (always-visible) highlights it, and flag 4 wins when both are set.
	 */
	private static int addMailboxItem(Mailbox mailbox, int index) {
		int prefix = 0;
		if ((mailbox.flags & 4) != 0) {
			prefix = MessageCanvas.CENTER_CODE;
		} else
		if ((mailbox.flags & 8) != 0) {
			prefix = MessageCanvas.COLOR_HIGHLIGHT;
		}
		
		contactListScreen.addAlignedItem(prefix, getStatusImage(mailbox), mailbox.name, index);
		
		// Returns 1 for a contact that is online so the ungrouped list can count them.
		if (mailbox.status > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Rebuilds the contact list in place: sorts contacts, pauses input while items are replaced,
	 * and clears the current mailbox, group and cached contact menu. Group headers get ids
	 * -(groupIndex + 1), so group 0 is -1 and commandAction recovers the group with -id - 1, while
	 * mailboxes keep ids 0 and up. Any exception, for instance from parsing the unread count,
	 * shows the main menu instead.
	 */
	public static synchronized void showContactList(boolean scrollToCurrent) {
		if (contactListScreen == null) {
			// Created once; setting 32 (full screen on the interface form) gives the initial mode.
			contactListScreen = new MessageCanvas("Контакт-лист", Settings.getBoolean(32, false));
			contactListScreen.setCommandListener(new jMailAgent());
			// As item listener, onItemAction swaps the group and contact commands as the selection
			// moves.
			contactListScreen.setListener(new jMailAgent());
			contactListScreen.setWrap(false);
			contactListScreen.addCommand(menuCommand);
			contactListScreen.setLeftCommand(selectCommand);
			contactListScreen.addCommand(replyCommand);
			contactListScreen.addCommand(smsCommand);
			contactListScreen.addCommand(listsCommand);
		}
		try {
			ContactManager.sortContacts();
			contactListScreen.pauseInput();
			contactListScreen.clearItems();
			currentMailbox = null;
			currentGroup = null;
			// Dropping the cached contact menu forces showContactMenu to rebuild it for whichever
			// mailbox is chosen next.
			contactMenuScreen = null;
			
			// поток принятых писем
			if (MailSession.pendingMessages.size() > 0) {
				contactListScreen.addCommand(mailsCommand);
			} else {
				contactListScreen.removeCommand(mailsCommand);
			}
			
			int onlineContacts = 0;
			
			// число непрочитанных сообщений
			String buf = (String)MailSession.properties.get("MESSAGES.UNREAD");
			if (buf != null) {
				int newUnreadTotal = Integer.parseInt(buf);
				// Notifies only for a nonzero count that differs from the last one: 0 to 5
				// notifies, 5 to 5 and 5 to 0 do not, and the new value is stored in every case.
				if (newUnreadTotal != 0) {
					if (newUnreadTotal != unreadTotal) {
						NotificationSender.notifyUser(0);
					}
				}
				unreadTotal = newUnreadTotal;
			}
			
			// контакты
			if (ContactManager.contactCount() > 0) {
				boolean hideDisconnected = Settings.getBoolean(34, false);
				// Grouped mode walks groups in order with one mailbox index shared by all of them;
				// the inner loop stops at the first mailbox of another group and the next group
				// resumes there, which needs sortContacts to keep each group's mailboxes together
				// and in groupAt order.
				if (Settings.getBoolean(33, true)) { // группировать контакты
					for (int index = 0, groupIndex = 0, mailboxCount = ContactManager.contactCount(); groupIndex < ContactManager.groupCount(); groupIndex++) {
						Contact group = ContactManager.groupAt(groupIndex);
						// Groups below GROUP_AUTH are listed even when empty unless setting 36
						// hides empty groups; other groups are listed only when they have
						// contacts.
						if (group.id < ContactManager.GROUP_AUTH || group.contactCount != 0) {
							if (Settings.getBoolean(36, false) && group.contactCount == 0) {
								continue;
							}
							// Groups with id below 101 show online/contacts, and others show
							// contacts only. With onlineCount 3 and contactCount 10 this gives
							// "(3/10)" or "(10)".
							String countInfo = "(" + (group.id >= ContactManager.GROUP_AUTH ? "" : (group.onlineCount + "/"))+ group.contactCount + ")";
							// In grouped mode the header count is the sum of group onlineCount. The
							// ungrouped branch instead counts online contacts from the return value
							// of addMailboxItem.
							onlineContacts += group.onlineCount;
							// The header icon shows expanded or collapsed state, and the negative
							// id marks the row as a group.
							contactListScreen.addAlignedItem(MessageCanvas.RIGHT_CODE, group.expanded ? statusIcons[6] : statusIcons[7], group.name + countInfo, -(groupIndex + 1));
							for (; index < mailboxCount; index++) {
								Mailbox mailbox = ContactManager.contactAt(index);
								if (mailbox.groupId != group.id) {
									break;
								}
								// Mailboxes online or with new messages stay visible even when
								// disconnected ones are hidden. A collapsed group keeps its header
								// row but shows none of its mailboxes.
								if ((!hideDisconnected || mailbox.status > 0 || mailbox.hasNewMessages) && group.expanded) {
									addMailboxItem(mailbox, index);
								}
							}
						}
					}
				} else {
					// Flat mode lists every contact that passes the disconnected filter and counts
					// online ones for the header.
					for (int index = 0; index < ContactManager.contactCount(); index++) {
						Mailbox mailbox = ContactManager.contactAt(index);
						if (!hideDisconnected || mailbox.status > 0 || mailbox.hasNewMessages) {
							onlineContacts += addMailboxItem(mailbox, index);
						}
					}
				}
			}
			
			// The header reads online/total, then "-unread" only when it is nonzero, followed by
			// session traffic and time. 3 online of 20 contacts with 5 unread gives "3/20-5".
			contactListScreen.setHeader(onlineContacts + "/" + ContactManager.contactCount() + (unreadTotal == 0 ? "" : ("-" + unreadTotal)) + " " + TrafficStats.getSessionKb() + "Кб " + Stats.formatTime(), statusIcons[MailSession.statusFlag]);
			// Input resumes only after all items and the header are in place.
			contactListScreen.resumeInput();
			contactListScreen.show(scrollToCurrent ? 2 : 1);
		}catch(Exception e){
			showMainMenu();
		}
	}
	
	/**
	 * Runs as the list selection changes: a negative index is a group header and gets
	 * groupCommand, otherwise the row is a contact and gets contactCommand; each is added on
	 * selection and removed when the row is left. Errors are ignored.
	 */
	public void onItemAction(MessageCanvas canvas, int index, boolean selected) {
		try {
			if (index < 0) {
				if (selected) {
					canvas.addCommand(groupCommand);
				} else {
					canvas.removeCommand(groupCommand);
				}
			} else {
				if (selected) {
					canvas.addCommand(contactCommand);
				} else {
					canvas.removeCommand(contactCommand);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Builds a new page of received mail notices, each stored as sender, '|', subject, so "a|Hi"
	 * gives "От: a" and "Тема: Hi" with the notice index as id of both rows. The vector is locked
	 * while read and then emptied, so each notice is shown once and the next contact list rebuild
	 * drops the mails command.
	 */
	public static synchronized void showMails() {
		JAgent.lightControl.setBrightness(255);
		mailsScreen = new MessageCanvas("Письма", false);
		mailsScreen.setCommandListener(new jMailAgent());
		mailsScreen.addCommand(backCommand);
		mailsScreen.setState(MessageCanvas.MODE_PAGE);
		synchronized (MailSession.pendingMessages) {
			for (int index = 0; index < MailSession.pendingMessages.size(); index++) {
				String buf = (String)MailSession.pendingMessages.elementAt(index);
				int pos = buf.indexOf('|');
				mailsScreen.addText(MessageCanvas.RIGHT_CODE, "От: " + buf.substring(0, pos), index);
				mailsScreen.addText(MessageCanvas.COLOR_BLACK, "Тема: " + buf.substring(pos + 1) + "\n", index);
			}
			MailSession.pendingMessages.removeAllElements();
		}
		mailsScreen.showDefault();
	}

	/**
	 * Builds a new lists screen. Mode 0 is a menu whose item ids 3, 2 and 1 are the modes they
	 * open, so select passes the id straight back here. Modes 1 to 3 list mailboxes with their
	 * index as id, from hiddenContacts for mode 1 and from contacts filtered by flag 4 or 8 for
	 * modes 2 and 3. An exception while listing keeps the rows added so far.
	 */
	public static void showLists(int mode) {
		JAgent.lightControl.setBrightness(255);
		listMode = mode;
		listsScreen = new MessageCanvas("Списки", false);
		switch (mode) {
		case 0:
			listsScreen.setLeftCommand(selectCommand);
			listsScreen.addIconItem(icons[ICON_ADD], "Я всегда видим...", 3);
			listsScreen.addIconItem(icons[ICON_DELETE], "Я всегда невидим...", 2);
			listsScreen.addIconItem(icons[39], "Игнорировать...", 1);
			break;
			// игнорируемые
		case 1:
			// In the sub-lists the left command is delete; commandAction treats any command other
			// than back and select on this screen as delete.
			listsScreen.setLeftCommand(deleteCommand);
			try {
				for (int index = 0; index < ContactManager.hiddenContacts.size(); index++) {
					Mailbox mailbox = (Mailbox)ContactManager.hiddenContacts.elementAt(index);
					listsScreen.addTextItem(mailbox.name, index);
				}
			} catch (Exception e) {	}
			break;
			// всегда невидим
		case 2:
			listsScreen.setLeftCommand(deleteCommand);
			try {
				for (int index = 0; index < ContactManager.contacts.size(); index++) {
					Mailbox mailbox = (Mailbox)ContactManager.contacts.elementAt(index);
					if ((mailbox.flags & 4) != 0) {
						listsScreen.addTextItem(mailbox.name, index);
					}
				}
			} catch (Exception e) {	}
			break;
			// всегда видим
		case 3:
			listsScreen.setLeftCommand(deleteCommand);
			try {
				for (int index = 0; index < ContactManager.contacts.size(); index++) {
					Mailbox mailbox = (Mailbox)ContactManager.contacts.elementAt(index);
					if ((mailbox.flags & 8) != 0) {
						listsScreen.addTextItem(mailbox.name, index);
					}
				}
			} catch (Exception e) {	}
		}
		listsScreen.setCommandListener(new jMailAgent());
		listsScreen.addCommand(backCommand);
		listsScreen.showDefault();
	}
	
	// показать меню настроек
	public static void showSettings(){
		// Built once and dropped on back; item ids 0 to 5 open the account editor and the
		// connection, interface, hot-key, notification and cost settings in commandAction.
		if(settingsScreen == null){
			settingsScreen = new MessageCanvas("Настройки", false);
			settingsScreen.addIconItem(icons[12], "Учетная запись", 0);
			settingsScreen.addIconItem(icons[13], "Подключение", 1);
			settingsScreen.addIconItem(icons[14], "Интерфейс", 2);
			settingsScreen.addIconItem(icons[21], "Горяч.клавиши", 3);
			settingsScreen.addIconItem(icons[15], "Оповещение", 4);
			settingsScreen.addIconItem(icons[24], "Стоимость", 5);
			
			settingsScreen.setCommandListener(new jMailAgent());
			settingsScreen.setRightCommand(backCommand);
			settingsScreen.setLeftCommand(selectCommand);
		}
		settingsScreen.showDefault(); 
	}
	
	// show detailed info for contact - reply, remove, etc.
	public static synchronized void showContactMenu() {
		// Builds the menu for currentMailbox once and caches it until showContactList or back
		// clears it, so currentMailbox must be set first. Items appear only when they apply:
		// message and delete outside GROUP_TEMP, SMS when a phone is stored, authorize when server
		// flag 0x1000000 is set, request authorization when bit 1 is set, add only in GROUP_TEMP.
		// The ids, not the row positions, are what commandAction switches on.
		JAgent.lightControl.setBrightness(255);
		if (contactMenuScreen == null) {
			contactMenuScreen = new MessageCanvas(currentMailbox.name, false);
			if (currentMailbox.groupId != ContactManager.GROUP_TEMP) {
				contactMenuScreen.addIconItem(icons[29], "Сообщение", 0);
			}
			if (currentMailbox.phone.length() != 0) {
				contactMenuScreen.addIconItem(icons[33], "СМС", 1);
			}
			if ((currentMailbox.serverFlags & 0x1000000) != 0) {
				contactMenuScreen.addIconItem(icons[31], "Авторизовать", 2);
			}
			if ((currentMailbox.serverFlags & 1) != 0) {
				contactMenuScreen.addIconItem(icons[17], "Запрос авторизации", 3);
			}
			if (currentMailbox.groupId != ContactManager.GROUP_PHONE) {
				contactMenuScreen.addIconItem(icons[9], "Анкета", 4);
			}
			if (currentMailbox.groupId == ContactManager.GROUP_TEMP) {
				contactMenuScreen.addIconItem(icons[ICON_ADD], "Добавить", 9);
			}
			contactMenuScreen.addIconItem(icons[ICON_HISTORY], "История", 5);
			// Move, rename and the visibility items are offered only for mailboxes in groups
			// numbered 20 or below.
			if (currentMailbox.groupId <= 20) {
				contactMenuScreen.addIconItem(icons[28], "Переместить", 6);
				contactMenuScreen.addIconItem(icons[11], "Переименовать", 7);
			}
			if (currentMailbox.groupId != ContactManager.GROUP_TEMP) {
				contactMenuScreen.addIconItem(icons[ICON_DELETE], "Удалить", 8);
			}
			if (currentMailbox.groupId <= 20) {
				// Each visibility row's icon reflects whether its flag, 8 or 4, is already set;
				// the ignore row is left out once flag 0x10 is set.
				contactMenuScreen.addIconItem(statusIcons[(currentMailbox.flags & 8) != 0 ? 9 : 8], "Я всегда видим для...", 10);
				contactMenuScreen.addIconItem(icons[(currentMailbox.flags & 4) != 0 ? 9 : 8], "Я всегда невидим для...", 11);
				if ((currentMailbox.flags & 0x10) == 0) {
					contactMenuScreen.addIconItem(icons[39], "Игнорировать", 12);
				}
			}
			contactMenuScreen.setCommandListener(new jMailAgent());
			contactMenuScreen.addCommand(backCommand);
			contactMenuScreen.setLeftCommand(selectCommand);
		}
		contactMenuScreen.showDefault();
	}
	
	/**
	 * Builds a fresh menu for currentGroup with ids 0 to 3; commandAction opens it only for groups
	 * with id below 20.
	 */
	public static void showGroupMenu() {
		JAgent.lightControl.setBrightness(255);
		groupMenuScreen = new MessageCanvas("Группа: " + currentGroup.name, false);
		groupMenuScreen.setCommandListener(new jMailAgent());
		groupMenuScreen.addCommand(backCommand);
		groupMenuScreen.setLeftCommand(okCommand);
		groupMenuScreen.addIconItem(icons[ICON_ADD], "Добавить контакт", 0);
		groupMenuScreen.addIconItem(icons[36], "Добавить", 1);
		groupMenuScreen.addIconItem(icons[37], "Переименовать", 2);
		groupMenuScreen.addIconItem(icons[38], "Удалить", 3);
		groupMenuScreen.showDefault();
	}
	
	// открыть список сообщений конкретного чата
	public static synchronized void showMessages(final boolean scrollToLast) {
		// Builds a new chat page for currentMailbox and clears its new-messages mark, so its icon
		// loses the new-message picture. Each message adds a header row and a text row with the
		// message's index as id of both, which lets copyCommand fetch the message from
		// currentMailbox.messages. Setting 40 selects the small font and setting 41 smiles, as on
		// the interface form.
		messagesScreen = new MessageCanvas(currentMailbox.name, Settings.getBoolean(32, false));
		messagesScreen.pauseInput();

		currentMailbox.hasNewMessages = false;
	
		messagesScreen.setHeader(currentMailbox.name, getStatusImage(currentMailbox));

		Vector messages = currentMailbox.messages;
		if (Settings.getBoolean(40, false)) {
		}
		
		// перебираем сообщения
		if(messages.size() > 0) {
			for (int index = 0; index < messages.size(); ++index) {
				MailSender hist = (MailSender)messages.elementAt(index);
				// Outgoing entries are the user's own. They are labelled "Я" with their
				// status character in parentheses, unless that character is a space.
				String header = hist.outgoing ? ("Я" + (hist.status == ' ' ? "" : ("(" + hist.status + ")"))) : currentMailbox.name;
				// Outgoing headers are right-aligned and incoming ones centred, so the two sides
				// of the chat can be told apart.
				messagesScreen.addWrappedText(
					hist.outgoing ? MessageCanvas.RIGHT_CODE : MessageCanvas.CENTER_CODE,
					header + "(" + hist.time + "): ", index, Settings.getBoolean(40, false), false
				);
				messagesScreen.addWrappedText(
					MessageCanvas.COLOR_BLACK, hist.text
					, index, Settings.getBoolean(40, false), Settings.getBoolean(41, false)
				);
			}
			// Page mode is set only when there is at least one message.
			messagesScreen.setState(MessageCanvas.MODE_PAGE);
		}
		
		
		messagesScreen.setCommandListener(new jMailAgent());
		messagesScreen.addCommand(backCommand);
		messagesScreen.setLeftCommand(replyCommand);
		messagesScreen.addCommand(menuCommand);
		messagesScreen.addCommand(copyCommand);
		messagesScreen.setWrap(false);
		if (scrollToLast) {
			messagesScreen.select(-2);
		}
		messagesScreen.resumeInput();		
		messagesScreen.show(1);
	}
	
	// open about form
	public static void showAbout() {
		// Runs garbage collection first so the free figure is current, then turns bytes into
		// kilobytes with a shift by 10: 2097152 bytes gives 2048.
		Runtime runtime = Runtime.getRuntime();
		runtime.gc(); 
		int freeMemory = (int) (runtime.freeMemory() >> 10);
		int totalMemory = (int) (runtime.totalMemory() >> 10);
		aboutScreen = new MessageCanvas("О программе", false);
		aboutScreen.addTextItem("jMailAgent", 0);
		aboutScreen.addTextLine(
				"Версия " + JAgent.instance.getAppProperty("MIDlet-Version")
				+ "\nАвторы: Author (author@agent.example)"
				+ "\nГрафика: Artist"
				+ "\nСпасибо: Alice, Bob, Carol, Dave"
				+ "\nhttp://agent.example"
				, 1);
		String platform = "None";
		// Platform codes not listed leave the name as None.
		switch (JAgent.lightControl.getPlatform()) {
		case 6:
			platform = "LG";
			break;
		case 7:
			platform = "MIDP2";
			break;
		case 3:
			platform = "Motorola";
			break;
		case 2:
			platform = "Nokia";
			break;
		case 5:
			platform = "Samsung";
			break;
		case 1:
			platform = "Siemens";
			break;
		}
		String buf = "Система: " + platform + "\nВсего " + totalMemory + " Кб." + "\nСвободно " + freeMemory + " Кб.";
		aboutScreen.addTextLine(buf, 2); // System info 
		aboutScreen.setCommandListener(new jMailAgent());
		aboutScreen.addCommand(backCommand);
		aboutScreen.setWrap(false);
		aboutScreen.setState(MessageCanvas.MODE_PAGE);
		// Refresh makes commandAction ask the platform to open the download address before
		// returning to the main menu.
		aboutScreen.addCommand(refreshCommand);
		aboutScreen.showDefault();
	}
	
	// show list of available statuses
	public static void showStatusMenu() {
		// Item ids 1 to 3 are the status values sent by MailSender.sendStatus and also index
		// statusIcons.
		statusScreen = new MessageCanvas("Сменить статус", false);
		statusScreen.addIconItem(statusIcons[ICON_ONLINE], "Подключен", 1);
		statusScreen.addIconItem(statusIcons[ICON_AWAY], "Отошел", 2);
		statusScreen.addIconItem(statusIcons[ICON_HIDDEN], "Невидим", 3);
		statusScreen.addCommand(backCommand);
		statusScreen.setLeftCommand(selectCommand);
		statusScreen.setCommandListener(new jMailAgent());
		statusScreen.showDefault();
	}
	
	// show session statistics
	public static void showTraffic() {
		// Shows session and all-time counters in bytes and in whole kilobytes by integer division,
		// so 1500 bytes shows as 1 Кб. Any command on this screen returns to the main menu.
		trafficScreen = new MessageCanvas("Трафик", false);
		int out = TrafficStats.sessionOut;
		int in = TrafficStats.sessionIn;
		int totalOut = TrafficStats.totalOut;
		int totalIn = TrafficStats.totalIn;

		trafficScreen.addTextLine("Сессия:" +
			"\nПередано:\n" +
			out + " байт\n" + (out / 1024) + " Кб" +
			"\nПринято:\n" +  
			in + " байт\n" + (in / 1024) + " Кб", 1);

		out = totalOut;
		in = totalIn;
		trafficScreen.addTextLine("Всего с " + TrafficStats.startDate + ":" +
			"\nПередано:\n" +
			out + " байт\n" + (out / 1024) + " Кб" +
			"\nПринято:\n" +  
			in + " байт\n" + (in / 1024) + " Кб", 1);

		trafficScreen.setLeftCommand(backCommand);
		trafficScreen.setState(MessageCanvas.MODE_PAGE);
		trafficScreen.setWrap(false);
		trafficScreen.setCommandListener(new jMailAgent());
		trafficScreen.showDefault();
	}

	// обработчик событий интерфейса
	public void commandAction(Command c,Displayable	s) {
		
		// главное меню
		if (s == mainScreen) {
			// commandAction finds the source screen by comparing s with each static screen field
			// in turn, then acts on the command, usually by the selected item id; many branches
			// null the field of the screen being left, so a late command from it no longer matches
			// and its next show call builds it again. Here back acts only when online, since
			// offline this screen carries exit instead.
			if (c.getCommandType() == Command.BACK && MailSession.isOnline()) {
				showContactList(false);
				
			// выход
			} else if (c.getCommandType() == Command.EXIT) {
				JAgent.shutdown();

				// выбор пункта
			} else if (c.getCommandType() == Command.OK) {
				// Ids are those given in showMainMenu.
				switch (mainScreen.getSelectedId()) {

				// блокировка
				case 0:
					LockScreen.lock();
					break;
				case 1:
					MailSession.disconnect();
					showMainMenu();
					break;

				// сменить статус
				case 2:
					showStatusMenu();
					break;
					
				// искать контакт
				case 3:
					TextHandler.showSearchForm();
					break;
					
				// подключиться
				case 4:
					MailSession.connect();
					break;

				// показать настройки
				case 5:
					showSettings();
					break;
					
					// трафик
				case 6:
					showTraffic();
					break;

				// отобразить информацию о программе
				case 7:
					showAbout();
					break;
					
				// выход
				case 8:
					JAgent.shutdown();
					break;
					
				// добавить контакт
				case 9:
					ContactManager.showAddContactForm();
					break;
				// The contact list opens only if there is at least one contact.
				case 10:
					if (ContactManager.contacts.size() > 0) {
						showContactList(false);
					}
				}
			}
			
			// список контактов
		} else if (s == contactListScreen) {			
			// Type BACK also covers menuCommand, so both open the main menu; the list is dropped
			// and built again next time.
			if (c.getCommandType() == Command.BACK){
				JAgent.lightControl.setBrightness(255);
				showMainMenu();
				contactListScreen = null;
			} else
			if (c == selectCommand) {

				// A non-negative id is a contact; a negative one is a group header, so id -3
				// toggles group 2 and redraws the list.
				if (contactListScreen.getSelectedId() >= 0) {
					JAgent.lightControl.setBrightness(255);
					currentMailbox = ContactManager.contactAt(contactListScreen.getSelectedId());
					if (currentMailbox == null) {
						return;
					}
					
					// A chat with history opens the chat page; an empty one goes straight to
					// composing, by SMS when the address has no '@', otherwise by text box.
					if (currentMailbox.messages.size() != 0) {
						showMessages(true);
					} else {
						messageFlags = 0;
						if (currentMailbox.address.indexOf('@') < 0) {
							showSmsForm(true);
						} else {
							showTextBox(null);
						}
					}
				} else {
					Contact group = ContactManager.groupAt(-contactListScreen.getSelectedId() - 1);
					group.expanded = !group.expanded;
					showContactList(false);
				}
			} else
			if (c == smsCommand) {
				JAgent.lightControl.setBrightness(255);
				showSmsForm(false);
			} else
			if (c == mailsCommand) {
				showMails();
			} else
			if (c == contactCommand) {
				currentMailbox = ContactManager.contactAt(contactListScreen.getSelectedId());
				showContactMenu();
			} else
			if (c == groupCommand) {
				currentGroup = ContactManager.groupAt(-contactListScreen.getSelectedId() - 1);
				// The group menu is offered only for groups with id below 20.
				if (currentGroup.id < 20) {
					showGroupMenu();
				}
			} else
			if (c == listsCommand) {
				showLists(0);
			}
			
			// список настроек
		} else if (s == settingsScreen) {
			
			// Any command other than back acts on the selected row; -1 opens the hot-key list.
			if (c == backCommand) {
				showMainMenu();				
				settingsScreen = null;
			} else
				
			switch (settingsScreen.getSelectedId()) {
			case 0:
				AccountsEditor.show();
				break;
			case 1:
				showConnectionForm();
				break;
			case 2:
				showInterfaceForm();
				break;
			case 3:
				showKeysMenu(-1);
				break;
			case 4:
				showNotifyForm();
				break;
			case 5:
				showCostForm();
				break;
			}
			
			// сохранение форм настроек
		} else if (s == settingsForm) {
			// Save reads the form items by position, so the order here must match the builder of
			// the same formType; other commands discard the form. Either way the form is dropped
			// and the settings menu shown.
			if (c == saveCommand) {
				switch (formType) {
				case 0:
					Settings.putString(10, ((TextField)settingsForm.get(0)).getString());
					Settings.putString(11, ((TextField)settingsForm.get(1)).getString());
					break;
				case 1: {
					Settings.putInt(24, ((ChoiceGroup)settingsForm.get(0)).getSelectedIndex());
					Settings.putString(21, ((TextField)settingsForm.get(1)).getString());
					Settings.putString(22, ((TextField)settingsForm.get(2)).getString());
					// One flag for the single auto-connect checkbox.
					boolean[] flags = new boolean[1];
					((ChoiceGroup)settingsForm.get(3)).getSelectedFlags(flags);
					Settings.putBoolean(23, flags[0]);
					break;
				}
				case 2: {
					// One array of four is reused for checkbox groups of three, one and three
					// items; only the leading entries of each are read.
					boolean[] flags = new boolean[4];
					((ChoiceGroup)settingsForm.get(0)).getSelectedFlags(flags);
					Settings.putBoolean(31, flags[0]);
					Settings.putBoolean(32, flags[1]);
					Settings.putBoolean(37, flags[2]);
					// Applied at once so list rows change height without a restart.
					MessageCanvas.LIMIT_ITEM_HEIGHT = Settings.getBoolean(37, true);
					((ChoiceGroup)settingsForm.get(1)).getSelectedFlags(flags);
					Settings.putBoolean(33, flags[0]);
					Settings.putBoolean(34, flags[1]);
					Settings.putBoolean(36, flags[2]);
					Settings.putInt(35, ((ChoiceGroup)settingsForm.get(2)).getSelectedIndex());
					// an empty or bad field keeps the stored time
					try {
						Settings.putInt(38, Integer.parseInt(((TextField)settingsForm.get(3)).getString()));
					} catch (NumberFormatException e) {}
					((ChoiceGroup)settingsForm.get(4)).getSelectedFlags(flags);
					Settings.putBoolean(39, flags[0]);
					// The backlight time is entered in seconds and kept in milliseconds: 5 becomes
					// 5000.
					LightControl.timeoutMs = Settings.getInt(38, 5) * 1000;
					((ChoiceGroup)settingsForm.get(5)).getSelectedFlags(flags);
					// The small font is loaded or released only when its flag changes, not on
					// every save.
					if (Settings.getBoolean(40, false) != flags[0]) {
						Settings.putBoolean(40, flags[0]);
						if (flags[0]) {
							JAgent.loadFont();
						} else {
							JAgent.font = null;
							Runtime.getRuntime().gc();
						}
					}
					Settings.putBoolean(41, flags[1]);
					Settings.putBoolean(42, flags[2]);
					Settings.putBoolean(43, flags[3]);
					// Smiles and sort order take effect immediately; the sort order may have
					// changed on this form.
					MessageCanvas.setSmilesEnabled(Settings.getBoolean(41, false));
					ContactManager.sortContacts();
					break;
				}
				// Notification form items 0 to 6 in builder order.
				case 4:
					Settings.putInt(51, ((ChoiceGroup)settingsForm.get(0)).getSelectedIndex());
					Settings.putInt(52, ((Gauge)settingsForm.get(1)).getValue());
					Settings.putString(57, ((TextField)settingsForm.get(2)).getString());
					Settings.putInt(56, ((ChoiceGroup)settingsForm.get(3)).getSelectedIndex());
					Settings.putInt(54, ((ChoiceGroup)settingsForm.get(4)).getSelectedIndex());
					Settings.putInt(55, ((Gauge)settingsForm.get(5)).getValue());
					Settings.putString(58, ((TextField)settingsForm.get(6)).getString());
					break;
				}
				// Everything put above is stored in one save.
				Settings.saveSettings();
			}
			settingsForm = null;
			showSettings();
			
			// меню контакта
		} else if (s == contactMenuScreen) {
			
			if (c.getCommandType() == Command.BACK) {
				showContactList(false);
				contactMenuScreen = null;
			}
			// Ids come from showContactMenu; only the select command acts on them.
			if (c == selectCommand) {
			switch (contactMenuScreen.getSelectedId()) {
			
			// напиcать сообщение
			case 0:
				showTextBox(null);
				break;
				
			// СМС
			case 1:
				showSmsForm(true);
				break;
				
			// авторизация
			case 2:
				// Authorize clears the pending flags through MailSender.
				MailSender.clearFlags();
				break;
			case 3:
				// Requesting authorization sends the invite text with flags 12.
				MailSender.sendMessage(
						currentMailbox,
						MailSender.buildInviteMessage(),
						12
					);
				break;

			// анкета
			case 4:
				TextHandler.search(currentMailbox.address);
				break;

			// история
			case 5:
				// History opens a menu list with id 0 whose answer comes to onResult.
				new MenuList(0, JAgent.display, new jMailAgent(), "История", clearMenu, null, 0);
				break;
				
			// переместить в другую группу
			case 6:
				ContactManager.showMoveForm();
				break;
				
			// переименовать
			case 7:				
				// Rename and delete hand off to forms tagged 2 and 1 whose answers go to a new
				// ContactManager.
				new InputForm(2, JAgent.display, new ContactManager(), "Переименование", currentMailbox.name, InputForm.TYPE_OK_CANCEL, true);
				break;

			// удалить
			case 8:
				InputForm.show(1, JAgent.display, new ContactManager(), "Удаление", "Вы действительно хотите удалить контакт: " + currentMailbox.name, InputForm.TYPE_OK_CANCEL);
				break;
				
			//добавить
			case 9:
				ContactManager.showContactForm(currentMailbox.address, currentMailbox.name);
				break;
				
			case 10:
				// Visibility and ignore send 8, 4 and 16, the same bits showContactMenu tests for
				// its visibility and ignore rows.
				MailSender.resendStatus(8);
				break;
				
			case 11:
				MailSender.resendStatus(4);
				break;
				
			case 12:
				MailSender.resendStatus(16);
				break;
			}
			}

			// текстовый ввод
		} else if (s == inputBox) {
			
			// Back from composing goes to the contact menu, which is rebuilt if showContactList
			// cleared it.
			if (c.getCommandType() == Command.BACK) {
				showContactMenu();
			} else
			if (c == replyCommand) {
				// messageFlags goes out with the message and is then reset, so the next message
				// uses 0.
				MailSender.sendMessage(currentMailbox, inputBox.getString(), messageFlags);
				messageFlags = 0;
				// After sending, the chat reopens scrolled to the end so the new message shows.
				showMessages(true);
			} else
			if (c == pasteCommand) {
				// Pasting appends at the end of the text.
				if (clipboard != null) {
					inputBox.insert(clipboard, inputBox.size());
				}
			} else
			if (c == emotionsCommand) {
				showEmotions();
			}
			
			// форма отправки СМС
		} else if (s == smsForm) {
			// назад
			if (c == backCommand) {
				showContactList(false);
			} else
			if (c == replyCommand) {
				// The two form layouts are told apart by currentMailbox: a contact's form has the
				// number popup at item 0, the free form a number field.
				if(currentMailbox != null) {
					ChoiceGroup list = (ChoiceGroup)smsForm.get(0);
					String buf = list.getString(list.getSelectedIndex());
					// the next screen first, so that the status alert comes over it
					showMessages(true);
					MailSender.sendSms(
							currentMailbox,
							buf,
							((TextField)smsForm.get(1)).getString()
						);
				} else {
					String buf = ((TextField)smsForm.get(0)).getString();
					// A free number is normalised: a leading '+' is dropped and a leading '8'
					// becomes '7', so "89001234567" is sent as "79001234567".
					if (buf.startsWith("+")) {
						buf = buf.substring(1);
					} else if (buf.startsWith("8")) {
						buf = "7" + buf.substring(1);
					}
					showContactList(false);
					MailSender.sendSms(
							null,
							buf,
							((TextField)smsForm.get(1)).getString()
						);
				}
				// The form is discarded after sending in both cases.
				smsForm = null;
			} else
			if (c == translitCommand) {
				TextField textField = (TextField)smsForm.get(1);
				// Transliteration replaces the text field's contents in place.
				textField.setString(MailSender.transliterate(textField.getString()));

			} else
			if (c == phoneBookCommand) {
				PhoneBookLookup.show();
			}

			// меню чата
		} else if (s == messagesScreen) {
			// Copy keeps the chat open; the selected id is the message index set in showMessages.
			if (c == copyCommand) {
				MailSender sender = (MailSender)currentMailbox.messages.elementAt(messagesScreen.getSelectedId());
				clipboard = sender.text;
				return;
			}
			
			JAgent.lightControl.setBrightness(255);

			if (c == replyCommand) {
				showTextBox(null);
			} else
			if (c == backCommand) {
				showContactList(false);
			} else
			if (c == menuCommand) {
				showContactMenu();
			}
			
			// Every other command leaves the chat, so the page is dropped.
			messagesScreen = null;
			
			// кнопки формы "о программе"
		} else if (s == aboutScreen) {
			
			// Any command returns to the main menu; a failure to open the download is ignored.
			if (c == refreshCommand) {
				try {
					JAgent.instance.platformRequest("http://agent.example/JMailAgent.jar");
				} catch (Exception ex) {}					
			}

			showMainMenu();
			aboutScreen = null;

			// сменить статус
		} else if (s == statusScreen) {
			
			// Select sends only a status that differs from the current one and keeps this screen
			// showing; any other command returns to the main menu.
			if (c == selectCommand) {
				int newStatus = statusScreen.getSelectedId();
				if (newStatus != MailSession.statusFlag) {
					MailSender.sendStatus(newStatus);
				}
			} else
				showMainMenu();
	
		} else if (s == trafficScreen) {
			trafficScreen = null;
			showMainMenu();
		
		} else if (s == mailsScreen) {
			showContactList(false);
			mailsScreen = null;
			
		} else if (s == groupMenuScreen) {
			// Back and ok both drop this menu afterwards.
			if (c == backCommand) {
				showContactList(false);
			}
			if (c == okCommand) {
			switch (groupMenuScreen.getSelectedId()) {
			case 0:
				ContactManager.showAddContactForm();
				break;
			case 1:
				// Adding, renaming and deleting a group use forms tagged 3, 4 and 5 with a new
				// ContactManager as listener.
				new InputForm(3, JAgent.display, new ContactManager(), "Добавить группу", "Новая группа", InputForm.TYPE_OK_CANCEL, true);
				break;
			case 2:
				new InputForm(4, JAgent.display, new ContactManager(), "Переименовать группу", currentGroup.name, InputForm.TYPE_OK_CANCEL, true);
				break;
			case 3:
				InputForm.show(5, JAgent.display, new ContactManager(), "Удалить группу", "Вы действительно хотите удалить группу: " + currentGroup.name, InputForm.TYPE_OK_CANCEL);
				break;
			}
			}
			groupMenuScreen = null;
		} else if (s == listsScreen) {
			
			// Back from a sub-list returns to the menu of lists; back from that menu leaves for
			// the contact list.
			if (c == backCommand) {
				if (listMode == 0) {
					showContactList(false);
					listsScreen = null;
				} else {
					showLists(0);
				}
			} else
			if (c == selectCommand) {
				showLists(listsScreen.getSelectedId());
			} else {
			
			// The remaining command is delete: the row id is mapped back to a mailbox through the
			// collection listMode used, then MailSender.resendStatus(0) is sent for it. Errors are
			// printed.
			int id = listsScreen.getSelectedId();
			try {
				switch (listMode) {
				case 1:
					currentMailbox = (Mailbox)ContactManager.hiddenContacts.elementAt(id);
					break;
				case 2:
					currentMailbox = ContactManager.contactAt(id);
					break;
				case 3:
					currentMailbox = ContactManager.contactAt(id);
					break;
				}
				MailSender.resendStatus(0);
			} catch(Exception e){e.printStackTrace();}
			}

		} else if (s == actionsScreen) {
			if (c == backCommand) {
				// A keyIndex below 0 means the key list is showing. KEY_ACTIONS are saved only when
				// leaving that list with back.
				if (keyIndex < 0) {
					MessageCanvas.saveKeys();
					showSettings();				
					actionsScreen = null;
				} else {
					keyIndex = -1;
					showKeysMenu(keyIndex);
				}
			} else
			if (c == selectCommand) {
				if (keyIndex < 0) {
					// Choosing a key slot switches the same screen to the action list for that
					// slot.
					keyIndex = actionsScreen.getSelectedId();
					showKeysMenu(keyIndex);
				} else {
					// The chosen action's id is its actionNames position and is stored as that
					// slot's code; the key list then shows again.
					MessageCanvas.KEY_ACTIONS[keyIndex] = actionsScreen.getSelectedId();
					keyIndex = -1;
					showKeysMenu(keyIndex);
				}
			}
		} else if (s == emotionsScreen) {
			// Row ids match positions in SMILE_IMAGES, so the same position in SMILE_CODES gives
			// the text appended to the message; every command returns to the text box.
			if (c == selectCommand) {
				inputBox.insert(MessageCanvas.SMILE_CODES[emotionsScreen.getSelectedId()], inputBox.size());
			}
			JAgent.display.setCurrent(inputBox);
			emotionsScreen = null;
		}
	}
	
	// показать оповещение из любого места
	public static void showAlert(String title, String text) {
		// Shows an alert that waits for dismissal over the current screen; when that screen is the
		// lock screen or another alert, the main menu follows it instead. The backlight is turned
		// fully up.
		Displayable d = JAgent.display.getCurrent();
		if (d instanceof LockScreen || d instanceof Alert) {
			d = mainScreen;
		}
		Alert alert = new Alert(title, text, null, AlertType.ALARM);
		alert.setTimeout(Alert.FOREVER);
		JAgent.display.setCurrent(alert, d);
		JAgent.lightControl.setBrightness(255);
	}
	
	// загрузить иконки статусов и меню
	public static void loadImages() {
		// Cuts each strip image into 16x16 icons from left to right, one per 16 pixels of width,
		// so a 320-pixel strip gives 20 icons. statusIcons is sized to its strip, while icons
		// always has 45 slots and leaves those past the strip null.
		Image image = null;
		try {
			image = Image.createImage("/Plugins/jMailAgent/res/status.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int count = image.getWidth() / 16;
		statusIcons = new Image[count];
		for (int index = 0; index < count; ++index) {
			statusIcons[index] = Image.createImage(image, index * 16, 0, 16, 16, Sprite.TRANS_NONE);
		}
		
		try {
			image = Image.createImage("/Plugins/jMailAgent/res/icons2.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		count = image.getWidth() / 16;
		icons = new Image[45];
		for (int index = 0; index < count; ++index) {
			icons[index] = Image.createImage(image, index * 16, 0, 16, 16, Sprite.TRANS_NONE);
		}
		image = null;
	}
	
	// создать новое меню ввода сообщения
	private void showTextBox(final String text) {
		// Opens a text box for currentMailbox holding up to 300 characters and prefilled with
		// text; its send, paste, emotions and back commands are handled in the inputBox branch of
		// commandAction.
		if (currentMailbox.address != "phone") {
			inputBox = new TextBox("Для " + currentMailbox.name, text, 300, TextField.INITIAL_CAPS_SENTENCE);
			inputBox.setCommandListener(new jMailAgent());
			inputBox.addCommand(replyCommand);
			inputBox.addCommand(pasteCommand);
			inputBox.addCommand(emotionsCommand);
			inputBox.addCommand(backCommand);
			JAgent.display.setCurrent(inputBox);
		}
	}
	
	// открыть форму отправки СМС
	private void showSmsForm(final boolean forContact) {
		// Without a contact the form has a free number field and a 160-character text; for a
		// contact the number field becomes a popup of its stored numbers.
		if (!forContact) {
			smsForm = new Form("Отправка СМС");
			smsForm.append(new TextField("Номер", new String(), 20, TextField.PHONENUMBER));
			smsForm.append(new TextField("Текст", "", 160, TextField.INITIAL_CAPS_SENTENCE));
			smsForm.setCommandListener(new jMailAgent());
			smsForm.addCommand(backCommand);
			smsForm.addCommand(replyCommand);
			smsForm.addCommand(translitCommand);
			smsForm.addCommand(phoneBookCommand);
			JAgent.display.setCurrent(smsForm);
		} else {
			if (currentMailbox.address == "phone" || currentMailbox.phone.length() > 0) {
				// номера телефонов через запятую
				String buffer = currentMailbox.phone;
				Vector list = new Vector();
				int start = 0;
				int pos = 0;
				while ((pos = buffer.indexOf(',', start)) > 0) {
					list.addElement(buffer.substring(start, pos));
					start = pos + 1;
				}
				list.addElement(buffer.substring(start));

				String[] items = new String[list.size()];
				for (int index = 0; index < list.size(); ++index) {
					items[index] = (String)list.elementAt(index);
				}
				list = null;
				smsForm = new Form("СМС для " + currentMailbox.name);
				smsForm.append(new ChoiceGroup("Номер", ChoiceGroup.POPUP, items, null));
				smsForm.append(new TextField("Текст", "", 160, TextField.INITIAL_CAPS_SENTENCE));
				smsForm.setCommandListener(new jMailAgent());
				smsForm.addCommand(backCommand);
				smsForm.addCommand(replyCommand);
				smsForm.addCommand(translitCommand);
				JAgent.display.setCurrent(smsForm);
			}
		}
	}
	
	// открыть меню настроек подключения
	private static void showConnectionForm() {
		// Items are connection type, port, host and auto-connect, the order the formType 1 save
		// reads back.
		settingsForm = new Form("Подключение");
		
		ChoiceGroup group = new ChoiceGroup("Тип соединения", ChoiceGroup.EXCLUSIVE);
		group.append("Socket", null);
		group.append("Stream", null);
		group.setSelectedIndex(Settings.getInt(24, 0), true);
		settingsForm.append(group);
		settingsForm.append(new TextField("Порт запроса", Settings.getString(21, "2042"), 5, TextField.NUMERIC));
		settingsForm.append(new TextField("IP запроса", Settings.getString(22, "mrim.mail.ru"), 20, TextField.URL));
		ChoiceGroup group1 = new ChoiceGroup("Разное", ChoiceGroup.MULTIPLE);
		group1.append("Автоподключение", null);
		group1.setSelectedIndex(0, Settings.getBoolean(23, false));
		settingsForm.append(group1);
		settingsForm.setCommandListener(new jMailAgent());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		formType = 1;
		JAgent.display.setCurrent(settingsForm);
	}
	
	// открыть меню настроек интерфейса
	private static void showInterfaceForm() {
		// Six items in the order the formType 2 save reads: general checkboxes, contact-list
		// checkboxes, sort order, backlight seconds, manual backlight and chat checkboxes.
		settingsForm = new Form("Интерфейс");
		
		ChoiceGroup group = new ChoiceGroup("Разное", ChoiceGroup.MULTIPLE);
		group.append("дата на заставке", null);
		group.append("во весь экран", null);
		group.append("высота строки по иконке", null);
		group.setSelectedIndex(0, Settings.getBoolean(31, false));
		group.setSelectedIndex(1, Settings.getBoolean(32, false));
		group.setSelectedIndex(2, Settings.getBoolean(37, false));
		settingsForm.append(group);
		
		ChoiceGroup group2 = new ChoiceGroup("Контакт-лист", ChoiceGroup.MULTIPLE);
		group2.append("группировать", null);
		group2.append("только подключенные", null);
		group2.append("только непустые группы", null);
		group2.setSelectedIndex(0, Settings.getBoolean(33, true));
		group2.setSelectedIndex(1, Settings.getBoolean(34, false));
		group2.setSelectedIndex(2, Settings.getBoolean(36, false));
		settingsForm.append(group2);
		
		ChoiceGroup group3 = new ChoiceGroup("Сортировать контакт-лист", ChoiceGroup.EXCLUSIVE);
		group3.append("по статусу", null);
		group3.append("по имени", null);
		group3.setSelectedIndex(Settings.getInt(35, 1), true);
		settingsForm.append(group3);
		
		settingsForm.append(new TextField("Время подсветки (в секундах)", Integer.toString(Settings.getInt(38, 5)), 5, TextField.NUMERIC));
		
		ChoiceGroup group4 = new ChoiceGroup("Ручная подсветка (клавиша *)", ChoiceGroup.MULTIPLE);
		group4.append("Да", null);
		group4.setSelectedIndex(0, Settings.getBoolean(39, false));
		settingsForm.append(group4);
		ChoiceGroup group5 = new ChoiceGroup("Чат", ChoiceGroup.MULTIPLE);
		group5.append("мелкий шрифт", null);
		group5.append("показывать смайлы", null);
		group5.append("сохранять историю", null);
		group5.setSelectedIndex(0, Settings.getBoolean(40, false));
		group5.setSelectedIndex(1, Settings.getBoolean(41, false));
		group5.setSelectedIndex(2, Settings.getBoolean(42, false));
		
		settingsForm.append(group5);
                
		settingsForm.setCommandListener(new jMailAgent());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		formType = 2;
		JAgent.display.setCurrent(settingsForm);
	}
	
	/**
	 * Seven items in the order the formType 4 save reads; both volume gauges run from 0 to 10.
	 */
	private static void showNotifyForm() {
		settingsForm = new Form("Оповещение");
		
		ChoiceGroup group = new ChoiceGroup("Сообщения", ChoiceGroup.EXCLUSIVE);
		group.append("Нет", null);
		group.append("Гудок", null);
		group.append("Мелодия", null);
		group.setSelectedIndex(Settings.getInt(51, 0), true);
		settingsForm.append(group);
		Gauge slider = new Gauge("Громкость", true, 10, Settings.getInt(52, 5));
		settingsForm.append(slider);
		settingsForm.append(new TextField("Имя файла", Settings.getString(57, "message.wav"), 20, TextField.ANY));

		ChoiceGroup group3 = new ChoiceGroup("Вибрация", ChoiceGroup.EXCLUSIVE);
		group3.append("Нет", null);
		group3.append("Да", null);
		group3.append("Если блокирован", null);
                
		group3.setSelectedIndex(Settings.getInt(56, 0), true);
		settingsForm.append(group3);

                
		ChoiceGroup group2 = new ChoiceGroup("Подключение контакта", ChoiceGroup.EXCLUSIVE);
		group2.append("Нет", null);
		group2.append("Гудок", null);
		group2.append("Мелодия", null);
		group2.setSelectedIndex(Settings.getInt(54, 0), true);
		settingsForm.append(group2);
		Gauge slider2 = new Gauge("Громкость", true, 10, Settings.getInt(55, 5));
		settingsForm.append(slider2);
		settingsForm.append(new TextField("Имя файла", Settings.getString(58, "online.wav"), 20, TextField.ANY));

		settingsForm.setCommandListener(new jMailAgent());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		formType = 4;
		JAgent.display.setCurrent(settingsForm);
	}
	
	/**
	 * Fields start from fixed values rather than stored settings, and the form is tagged formType
	 * 5.
	 */
	private static void showCostForm() {
		settingsForm = new Form("Стоимость");
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		
		settingsForm.append(new TextField("Стоимость пакета", "0.0", 5, TextField.DECIMAL));
		settingsForm.append(new TextField("Стоимость в день", "0.0", 5, TextField.DECIMAL));
		settingsForm.append(new TextField("Длина пакета в Кб", "50", 2, TextField.DECIMAL));
		ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		group.append("Раздельно", null);
		settingsForm.append(group);
		settingsForm.setCommandListener(new jMailAgent());
		formType = 5;
		JAgent.display.setCurrent(settingsForm);
	}
	
	private static void showKeysMenu(int index) {
		// A non-negative index lists the actions for that key slot. -1 lists keys *, 0, #, 1, 3, 7
		// and 9, which are slots 0 to 6 of KEY_ACTIONS.
		if (index >= 0) {
			// Action rows use their actionNames position as id, so the chosen id can be stored as
			// a key code directly.
			actionsScreen = new MessageCanvas("Действия", false);
			for (int i = 0; i < actionNames.length; ++i) {
				actionsScreen.addTextItem(actionNames[i], i);
			}
			keyIndex = index;
		} else {
			actionsScreen = new MessageCanvas("Клавиши", false);
			// Each key row shows the name of its current action, so every stored code must index
			// actionNames.
			actionsScreen.addTextItem("*: " + actionNames[MessageCanvas.KEY_ACTIONS[0]], 0);
			actionsScreen.addTextItem("0: " + actionNames[MessageCanvas.KEY_ACTIONS[1]], 1);
			actionsScreen.addTextItem("#: " + actionNames[MessageCanvas.KEY_ACTIONS[2]], 2);
			actionsScreen.addTextItem("1: " + actionNames[MessageCanvas.KEY_ACTIONS[3]], 3);
			actionsScreen.addTextItem("3: " + actionNames[MessageCanvas.KEY_ACTIONS[4]], 4);
			actionsScreen.addTextItem("7: " + actionNames[MessageCanvas.KEY_ACTIONS[5]], 5);
			actionsScreen.addTextItem("9: " + actionNames[MessageCanvas.KEY_ACTIONS[6]], 6);
			keyIndex = -1;
		}


		actionsScreen.setCommandListener(new jMailAgent());
		actionsScreen.addCommand(backCommand);
		actionsScreen.setLeftCommand(selectCommand);
		actionsScreen.showDefault();		
	}
	
	/**
	 * keyIndex is a KEY_ACTIONS slot, and code 0 does nothing.
	 */
	public static void handleKeyAction(int keyIndex) {
		switch (MessageCanvas.KEY_ACTIONS[keyIndex])
		{
		case ACTION_MENU:
			showMainMenu();
			break;
		case ACTION_CONTACT_LIST:
			showContactList(false);
			break;
		case ACTION_SETTINGS:
			showSettings();
			break;
		// Flips setting 32 and applies it to the current screen when that is a canvas, setting it
		// current again so it redraws.
		case ACTION_FULL_SCREEN:
			Settings.putBoolean(32, !Settings.getBoolean(32, false));
			Displayable s = JAgent.display.getCurrent();
			if (s instanceof Canvas) {
				((Canvas)s).setFullScreenMode(Settings.getBoolean(32, false));
				JAgent.display.setCurrent(s);
			} 
			break;
		// Flips hiding of disconnected contacts and rebuilds the list.
		case ACTION_TOGGLE_OFFLINE:
			Settings.putBoolean(34, !Settings.getBoolean(34, false));
			showContactList(false);
			break;
		// Codes 6 to 8 are the last three actionNames entries.
		case 6:
			silentMode = !silentMode;
			break;
		case 7:
			// The profile lookup needs a selected mailbox.
			if (currentMailbox != null) {
				TextHandler.search(currentMailbox.address);
			}
			break;
		case 8:
			LockScreen.lock();
			break;
		}
	}
	
	/**
	 * Option list for history menu id 0; clearScopes holds the options of menu id 1, whose
	 * positions are the options onResult switches on.
	 */
	public final String []clearMenu = { "Очистить" };
	public final String []clearScopes = {
		"Только этого",
		"Всех кроме этого",
		"Всех" };
	/**
	 * Emotion picker opened from the text box.
	 */
	private static MessageCanvas emotionsScreen = null;
	
	/**
	 * Builds a picker of icon-only rows whose ids are SMILE_IMAGES positions; a failure stops
	 * adding rows.
	 */
	private static void showEmotions() {
		emotionsScreen = new MessageCanvas("Эмоции", false);
		emotionsScreen.setCommandListener(new jMailAgent());
		emotionsScreen.addCommand(backCommand);
		emotionsScreen.setLeftCommand(selectCommand);
		try {
			for (int i = 0; i < MessageCanvas.SMILE_IMAGES.length; i++) {
				emotionsScreen.addIconItem(MessageCanvas.SMILE_IMAGES[i], null, i);
			}
		} catch (Exception e) {}
		emotionsScreen.showDefault();		
	}

	// обработчик выбора в меню очистки истории
	public void onResult(int list, int command, int option, String result) {
		// Handles the two-step history clear: command 1 on list 0 opens the scope list, and
		// command 1 on list 1 clears by option, 0 for the current mailbox, 1 for all others, 2 for
		// all. Mailboxes still marked with new messages keep their history in every scope, and
		// walks over all contacts hold the lock on the contacts vector.
		if (list == 0 && command == 1) {
			new MenuList(1, JAgent.display, new jMailAgent(), "Очистить", clearScopes, null, 0);
			return;
		}
		if (list == 1 && command == 1) {
			switch (option) {
			// текущая
			case 0:
				synchronized (currentMailbox) {
					if (!currentMailbox.hasNewMessages) {
						currentMailbox.messages.removeAllElements();
					}
				}
				break;
			// все кроме текущей
			case 1:
				synchronized (ContactManager.contacts) {
					for (int i = 0; i < ContactManager.contactCount(); i++) {
						Mailbox mailbox = ContactManager.contactAt(i);
						if (!mailbox.hasNewMessages && mailbox != currentMailbox) {
							mailbox.messages.removeAllElements();
						}
					}
				}
				break;
			// все
			case 2:
				synchronized (ContactManager.contacts) {
					for (int i = 0; i < ContactManager.contactCount(); i++) {
						Mailbox mailbox = ContactManager.contactAt(i);
						if (!mailbox.hasNewMessages) {
							mailbox.messages.removeAllElements();
						}
					}
				}
				break;
			}
			return;
		}
	}
	
}
