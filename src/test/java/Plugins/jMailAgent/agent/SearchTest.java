package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

public class SearchTest extends AgentHarness
{
	@Test
	public void findContactShowsProfileAndAddsIt() throws Exception
	{
		login("alice@mail.ru", "alice1");
		press(jMailAgent.contactListScreen, jMailAgent.menuCommand);
		choose(jMailAgent.mainScreen, 3);
		confirm("carol@mail.ru");
		waitFor("results", () -> TextHandler.instance != null && current() == TextHandler.instance);
		assertTrue(hasItem(TextHandler.instance, "Nickname: Кэрол"));
		assertTrue(hasItem(TextHandler.instance, "LastName: Орлова"));
		MessageCanvas results = TextHandler.instance;
		press(results, jMailAgent.addCommand);
		waitFor("add form", () -> current() instanceof Form);
		Form form = (Form) current();
		assertEquals("carol@mail.ru", ((TextField) form.get(0)).getString());
		assertEquals("Кэрол", ((TextField) form.get(1)).getString());
		new ContactManager().commandAction(jMailAgent.okCommand, form);
		waitFor("results again", () -> current() == results);
		assertNotNull(ContactManager.findContact("carol@mail.ru"));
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
		MessageCanvas.KEY_CODES[5] = 7;
		jMailAgent.handleKeyAction(5);
		waitFor("profile by hot key", () -> TextHandler.instance != null && current() == TextHandler.instance);
	}

	@Test
	public void nothingFoundIsAnAlert() throws Exception
	{
		login("alice@mail.ru", "alice1");
		TextHandler.openHistory("nobody@mail.ru");
		waitFor("alert", () -> current() instanceof Alert && ((Alert) current()).getString().equals("Ничего не найдено"));
		assertNull(TextHandler.instance);
	}
}
