package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

public class ContactsTest extends AgentHarness
{
	static void openGroupMenu(int groupRow) throws Exception
	{
		jMailAgent.showContactList(false);
		selectId(jMailAgent.contactListScreen, groupRow);
		press(jMailAgent.contactListScreen, jMailAgent.groupCommand);
	}

	static void addFromForm(String email, String nick) throws Exception
	{
		waitFor("add form", () -> current() instanceof Form && ((Form) current()).getTitle().equals("Добавить контакт"));
		Form form = (Form) current();
		((TextField) form.get(0)).setString(email);
		((TextField) form.get(1)).setString(nick);
		new ContactManager().commandAction(jMailAgent.okCommand, form);
	}

	/** "Переместить" in the contact menu, into the group with this number. */
	static void moveTo(String email, int group) throws Exception
	{
		openContactMenu(email);
		choose(jMailAgent.contactMenuScreen, 6);
		waitFor("move form", () -> current() instanceof MessageCanvas && current() != jMailAgent.contactMenuScreen);
		choose((MessageCanvas) current(), group);
		waitFor("moved", () -> ContactManager.findContact(email).groupId == group);
	}

	static byte[] invite(String nick, String text)
	{
		byte[] b = new byte[12 + nick.length() + text.length()];
		Stats.writeIntLE(b, 0, 2);
		Stats.writeString(b, 4, nick);
		Stats.writeString(b, 8 + nick.length(), text);
		return Codec.encode(b).getBytes();
	}

	@Test
	public void addContactThenAuthorisedByTheOtherUser() throws Exception
	{
		Peer carol = new Peer("carol@mail.ru", "carol1", 1);
		login("alice@mail.ru", "alice1");
		openGroupMenu(-1);
		choose(jMailAgent.groupMenuScreen, 0);
		addFromForm("carol@mail.ru", "Кэрол");
		waitFor("waiting for authorisation", () -> ContactManager.findContact("carol@mail.ru") != null);
		Mailbox c = ContactManager.findContact("carol@mail.ru");
		assertEquals(ContactManager.GROUP_AUTH, c.groupId);
		byte[] request = carol.expect(0x1009);
		assertEquals(8, Stats.readIntLE(request, 4) & 8);
		carol.send(0x1020, Peer.lps("alice@mail.ru"));
		waitFor("authorised", () -> c.groupId == 0 && (c.serverFlags & 1) == 0);
		// errors from the server show as alerts
		openGroupMenu(-1);
		choose(jMailAgent.groupMenuScreen, 0);
		addFromForm("nobody@mail.ru", "Никто");
		waitFor("error alert", () -> current() instanceof Alert && ((Alert) current()).getString().contains("Пользователь не существует"));
		carol.close();
	}

	@Test
	public void authoriseARequestFromAnotherUser() throws Exception
	{
		login("alice@mail.ru", "alice1");
		Peer carol = new Peer("carol@mail.ru", "carol1", 1);
		carol.send(0x1019, Peer.le(0), Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Алиса"), Peer.lps(""),
				Peer.lps(new String(invite("Кэрол", "Добавьте меня"))));
		carol.expect(0x101A);
		waitFor("request", () -> ContactManager.findContact("carol@mail.ru") != null);
		Mailbox c = ContactManager.findContact("carol@mail.ru");
		assertEquals("Кэрол", c.name);
		openContactMenu("carol@mail.ru");
		assertTrue(hasItem(jMailAgent.contactMenuScreen, "Авторизовать"));
		choose(jMailAgent.contactMenuScreen, 2);
		byte[] who = carol.expect(0x1021);
		assertEquals("alice@mail.ru", Stats.readString(who, 4, Stats.readIntLE(who, 0)));
		assertEquals(0, c.serverFlags & 0x1000000);
		carol.close();
	}

	@Test
	public void contactMenuJobsAndLists() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		login("alice@mail.ru", "alice1");
		Mailbox b = ContactManager.findContact("bob@mail.ru");
		openContactMenu("bob@mail.ru");
		choose(jMailAgent.contactMenuScreen, 7);
		confirm("Бобби");
		waitFor("renamed", () -> b.name.equals("Бобби") && current() == jMailAgent.contactListScreen);
		moveTo("bob@mail.ru", 1);
		// always visible for bob: bob sees alice's invisible status
		openContactMenu("bob@mail.ru");
		choose(jMailAgent.contactMenuScreen, 10);
		waitFor("always visible", () -> (b.flags & 8) != 0);
		jMailAgent.showStatusMenu();
		choose(jMailAgent.statusScreen, 3);
		int seen;
		do seen = Stats.readIntLE(bob.expect(0x100F), 0); while (seen == 1);
		assertEquals(3, seen);
		jMailAgent.showLists(0);
		choose(jMailAgent.listsScreen, 3);
		assertTrue(hasItem(jMailAgent.listsScreen, "Бобби"));
		choose(jMailAgent.listsScreen, ContactManager.contacts.indexOf(b));
		waitFor("flag cleared", () -> b.flags == 0);
		jMailAgent.listMode = 0;
		openContactMenu("bob@mail.ru");
		choose(jMailAgent.contactMenuScreen, 12);
		waitFor("ignored", () -> ContactManager.hiddenContacts.contains(b));
		// an ignored contact's message is dropped by the server; off the list, his messages come again
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Не дойдёт"), Peer.lps(" "));
		bob.expect(0x1012);
		jMailAgent.showLists(0);
		choose(jMailAgent.listsScreen, 1);
		choose(jMailAgent.listsScreen, 0);
		waitFor("off the ignore list", () -> !ContactManager.hiddenContacts.contains(b));
		for (int i = 0; i < ContactManager.contactCount(); i++)
			assertFalse("no stranger box", ContactManager.contactAt(i) != b && ContactManager.contactAt(i).address.equals("bob@mail.ru"));
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Снова пишу"), Peer.lps(" "));
		waitFor("message again", () -> ((MailSender) b.messages.lastElement()).text.equals("Снова пишу"));
		jMailAgent.listMode = 0;
		openContactMenu("79160001122");
		assertFalse("the phone contact's own menu", hasItem(jMailAgent.contactMenuScreen, "Анкета"));
		choose(jMailAgent.contactMenuScreen, 8);
		confirm(null);
		waitFor("deleted", () -> ContactManager.findContact("79160001122") == null);
		bob.close();
	}

	@Test
	public void groupMenuAddRenameDelete() throws Exception
	{
		login("alice@mail.ru", "alice1");
		openGroupMenu(-3);
		assertNotSame("service groups have no menu", jMailAgent.groupMenuScreen, current());
		openGroupMenu(-1);
		choose(jMailAgent.groupMenuScreen, 1);
		confirm("Семья");
		waitFor("group added", () -> hasItem(jMailAgent.contactListScreen, "Семья(0/0)"));
		openGroupMenu(-1);
		choose(jMailAgent.groupMenuScreen, 1);
		confirm("Дача");
		waitFor("second group added", () -> hasItem(jMailAgent.contactListScreen, "Дача(0/0)"));
		int added = -(ContactManager.groups.size()) + 1;
		openGroupMenu(added);
		choose(jMailAgent.groupMenuScreen, 3);
		confirm(null);
		waitFor("group deleted", () -> current() == jMailAgent.contactListScreen && !hasItem(jMailAgent.contactListScreen, "Семья(0/0)"));
		// the later group keeps its number until the next log-in
		openGroupMenu(added);
		choose(jMailAgent.groupMenuScreen, 2);
		confirm("Родные");
		waitFor("group renamed", () -> hasItem(jMailAgent.contactListScreen, "Родные(0/0)"));
		moveTo("bob@mail.ru", 3);
		MailSession.disconnect();
		login("alice@mail.ru", "alice1");
		waitFor("groups numbered anew", () -> hasItem(jMailAgent.contactListScreen, "Родные(0/1)"));
		assertEquals(2, ContactManager.findContact("bob@mail.ru").groupId);
		// deleting a group that holds a contact leaves each of the others listed once
		openGroupMenu(-3);
		choose(jMailAgent.groupMenuScreen, 3);
		confirm(null);
		waitFor("group with Боб deleted", () -> !hasItem(jMailAgent.contactListScreen, "Родные(0/1)"));
		assertEquals(1, ContactManager.contacts.size());
	}

	@Test
	public void savedListShowsBeforeConnecting() throws Exception
	{
		login("alice@mail.ru", "alice1");
		MailSession.disconnect();
		ContactManager.saveContacts();
		ContactManager.contacts.removeAllElements();
		ContactManager.groups.removeAllElements();
		ContactManager.loadContacts();
		jMailAgent.showMainMenu();
		choose(jMailAgent.mainScreen, 10);
		waitFor("offline list", () -> current() == jMailAgent.contactListScreen);
		assertTrue(hasItem(jMailAgent.contactListScreen, "Боб"));
		assertTrue(hasItem(jMailAgent.contactListScreen, "Друзья(0/1)"));
	}
}
