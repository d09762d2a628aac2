package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

public class SearchTest extends AgentHarness
{
	@Test
	public void findContactShowsProfileAndAddsItToTheFirstGroup() throws Exception
	{
		Peer alice = new Peer("alice@mail.ru", "alice1", 1);
		login("carol@mail.ru", "carol1");
		press(jMailAgent.contactListScreen, jMailAgent.menuCommand);
		choose(jMailAgent.mainScreen, 3);
		confirm("alice@mail.ru");
		waitFor("results", () -> TextHandler.instance != null && current() == TextHandler.instance);
		assertTrue(hasItem(TextHandler.instance, "Nickname: Алиса"));
		assertTrue(hasItem(TextHandler.instance, "LastName: Петрова"));
		MessageCanvas results = TextHandler.instance;
		press(results, jMailAgent.addCommand);
		waitFor("add form", () -> current() instanceof Form);
		Form form = (Form) current();
		assertEquals("alice@mail.ru", ((TextField) form.get(0)).getString());
		assertEquals("Алиса", ((TextField) form.get(1)).getString());
		((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
		new ContactManager().commandAction(jMailAgent.okCommand, form);
		waitFor("results again", () -> current() == results);
		Mailbox a = ContactManager.findContact("alice@mail.ru");
		assertEquals("always invisible, as checked", 4, a.flags);
		alice.expect(0x1009);
		alice.send(0x1020, Peer.lps("carol@mail.ru"));
		waitFor("authorised, and seen online", () -> a.groupId == 0 && a.status == 1);
		jMailAgent.showContactList(false);
		assertTrue(hasItem(jMailAgent.contactListScreen, "Общие(1/1)"));
		assertTrue(hasItem(jMailAgent.contactListScreen, "Алиса"));
		alice.close();
	}

	@Test
	public void profileFromContactMenuAndHotKey() throws Exception
	{
		login("alice@mail.ru", "alice1");
		openContactMenu("bob@mail.ru");
		choose(jMailAgent.contactMenuScreen, 4);
		waitFor("profile", () -> current() == TextHandler.instance);
		assertTrue(hasItem(TextHandler.instance, "Username: bob"));
		press(TextHandler.instance, jMailAgent.backCommand);
		waitFor("list", () -> current() == jMailAgent.contactListScreen);
		jMailAgent.currentMailbox = ContactManager.findContact("bob@mail.ru");
		MessageCanvas.KEY_ACTIONS[5] = 7;
		jMailAgent.handleKeyAction(5);
		waitFor("profile by hot key", () -> TextHandler.instance != null && current() == TextHandler.instance);
	}

	@Test
	public void nothingFoundIsAnAlert() throws Exception
	{
		login("alice@mail.ru", "alice1");
		TextHandler.search("nobody@mail.ru");
		waitFor("alert", () -> current() instanceof Alert && ((Alert) current()).getString().equals("Ничего не найдено"));
		assertNull(TextHandler.instance);
	}
}
