package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;
import Plugins.jMailAgent.config.Settings;
import Plugins.jMailAgent.forms.RecordStorage;

public class SettingsTest extends AgentHarness
{
	static void fillAccount(AccountsEditor editor, String login, String password) throws Exception
	{
		waitFor("account form", () -> current() == editor.accountForm);
		((TextField) editor.accountForm.get(0)).setString(login);
		((TextField) editor.accountForm.get(1)).setString(password);
		editor.commandAction(editor.okCommand, editor.accountForm);
	}

	@Test
	public void accountsAreAddedChosenDeletedAndKept() throws Exception
	{
		jMailAgent.showSettings();
		choose(jMailAgent.settingsScreen, 0);
		AccountsEditor editor = AccountsEditor.instance;
		fillAccount(editor, "alice@mail.ru", "alice1");
		waitFor("account list", () -> current() == editor.accountList);
		editor.commandAction(editor.addCommand, editor.accountList);
		fillAccount(editor, "bob@mail.ru", "bob1");
		editor.commandAction(editor.addCommand, editor.accountList);
		fillAccount(editor, "carol@mail.ru", "carol1");
		selectId(editor.accountList, 2);
		editor.commandAction(editor.deleteCommand, editor.accountList);
		confirm(null);
		assertEquals(2, editor.accountList.items.size());
		choose(editor.accountList, 1);
		waitFor("connected as bob", () -> MailSession.isOnline() && current() == jMailAgent.contactListScreen);
		assertEquals("bob@mail.ru", jMailAgent.login);
		assertNotNull(ContactManager.findContact("alice@mail.ru"));
		// what a restart reads back
		Settings.detectFileSystem(false);
		assertEquals("bob@mail.ru|bob1", new String(Codec.decode(Settings.getString(10, null))));
		String[] stored = new RecordStorage("Config2").loadLines();
		assertEquals("alice@mail.ru|alice1", new String(Codec.decode(stored[0])));
		assertEquals(2, stored.length);
	}

	static Form shownForm() throws Exception
	{
		waitFor("settings form", () -> jMailAgent.settingsForm != null && current() == jMailAgent.settingsForm);
		return jMailAgent.settingsForm;
	}

	@Test
	public void settingsFormsAreSavedAndInForce() throws Exception
	{
		jMailAgent.showSettings();
		choose(jMailAgent.settingsScreen, 1);
		Form connection = shownForm();
		assertEquals("127.0.0.1", ((TextField) connection.get(2)).getString());
		((TextField) connection.get(1)).setString(Integer.toString(port));
		act(jMailAgent.saveCommand, connection);
		assertEquals(Integer.toString(port), new RecordStorage("Config").loadMap().get("21"));
		choose(jMailAgent.settingsScreen, 2);
		Form ui = shownForm();
		((ChoiceGroup) ui.get(5)).setSelectedIndex(0, true);
		((ChoiceGroup) ui.get(5)).setSelectedIndex(1, true);
		((TextField) ui.get(3)).setString("7");
		act(jMailAgent.saveCommand, ui);
		assertNotNull("small font loaded", JAgent.font);
		assertNotNull("smiles loaded", MessageCanvas.SMILE_IMAGES);
		assertEquals(7000, LightControl.timeoutMs);
		choose(jMailAgent.settingsScreen, 4);
		((ChoiceGroup) shownForm().get(0)).setSelectedIndex(2, true);
		act(jMailAgent.saveCommand, jMailAgent.settingsForm);
		assertEquals(2, Settings.getInt(51, 0));
		choose(jMailAgent.settingsScreen, 4);
		assertEquals(2, ((ChoiceGroup) shownForm().get(0)).getSelectedIndex());
		act(jMailAgent.backCommand, jMailAgent.settingsForm);
		choose(jMailAgent.settingsScreen, 5);
		assertEquals("Стоимость", shownForm().getTitle());
		act(jMailAgent.backCommand, jMailAgent.settingsForm);
		waitFor("settings", () -> current() == jMailAgent.settingsScreen);
	}

	@Test
	public void hotKeyIsStoredAndRuns() throws Exception
	{
		jMailAgent.showSettings();
		choose(jMailAgent.settingsScreen, 3);
		choose(titled("Клавиши"), 6);
		choose(titled("Действия"), 3);
		assertEquals(3, MessageCanvas.KEY_ACTIONS[6]);
		MessageCanvas keys = titled("Клавиши");
		assertTrue(hasItem(keys, "9: Настройки"));
		press(keys, jMailAgent.backCommand);
		assertEquals("3", new RecordStorage("keys").loadLines()[6]);
		jMailAgent.showMainMenu();
		waitFor("main menu", () -> current() == jMailAgent.mainScreen);
		jMailAgent.mainScreen.keyPressed('9');
		waitFor("settings by key 9", () -> current() == jMailAgent.settingsScreen);
	}
}
