package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;

import midlettocoreletlib.lcdui.Alert;
import Plugins.jMailAgent.config.Settings;
import Plugins.jMailAgent.forms.RecordStorage;

public class ConnectTest extends AgentHarness
{
	@Test
	public void connectShowsGroupedContactList() throws Exception
	{
		login("alice@mail.ru", "alice1");
		MessageCanvas list = jMailAgent.contactListScreen;
		assertTrue(hasItem(list, "Друзья(0/1)"));
		assertTrue(hasItem(list, "Боб"));
		assertTrue(hasItem(list, "Телефонные(1)"));
		assertFalse(hasItem(list, "Жду авторизации(0)"));
		assertEquals("Боб", ContactManager.findContact("bob@mail.ru").name);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		Stats.loadCredentials("alice@mail.ru|wrong");
		jMailAgent.showMainMenu();
		choose(jMailAgent.mainScreen, 4);
		waitFor("refusal alert", () -> current() instanceof Alert);
		assertFalse(MailSession.isOnline());
		assertTrue(hasItem(jMailAgent.mainScreen, "Подключиться"));
	}

	@Test
	public void listOptionsAndCollapse() throws Exception
	{
		login("alice@mail.ru", "alice1");
		Settings.putBoolean(36, true);
		jMailAgent.showContactList(false);
		assertFalse(hasItem(jMailAgent.contactListScreen, "Работа(0/0)"));
		Settings.putBoolean(36, false);
		// hot key action 5 hides the offline contacts
		MessageCanvas.KEY_ACTIONS[3] = 5;
		jMailAgent.handleKeyAction(3);
		assertFalse(hasItem(jMailAgent.contactListScreen, "Боб"));
		jMailAgent.handleKeyAction(3);
		assertTrue(hasItem(jMailAgent.contactListScreen, "Боб"));
		// selecting a group row collapses it
		choose(jMailAgent.contactListScreen, -1);
		assertFalse(hasItem(jMailAgent.contactListScreen, "Боб"));
		choose(jMailAgent.contactListScreen, -1);
		assertTrue(hasItem(jMailAgent.contactListScreen, "Боб"));
		Settings.putBoolean(33, false);
		jMailAgent.showContactList(false);
		assertFalse(hasItem(jMailAgent.contactListScreen, "Друзья(0/1)"));
		assertTrue(hasItem(jMailAgent.contactListScreen, "Боб"));
		Settings.putBoolean(33, true);
	}

	@Test
	public void presenceAndStatusReachTheOtherUser() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		login("alice@mail.ru", "alice1");
		Mailbox b = ContactManager.findContact("bob@mail.ru");
		assertEquals(1, b.status);
		assertEquals(1, Stats.readIntLE(bob.expect(0x100F), 0));
		press(jMailAgent.contactListScreen, jMailAgent.menuCommand);
		choose(jMailAgent.mainScreen, 2);
		choose(jMailAgent.statusScreen, 3);
		assertEquals("invisible shows as offline", 0, Stats.readIntLE(bob.expect(0x100F), 0));
		choose(jMailAgent.mainScreen, 2);
		choose(jMailAgent.statusScreen, 2);
		assertEquals(2, Stats.readIntLE(bob.expect(0x100F), 0));
		bob.close();
		waitFor("bob offline", () -> b.status == 0);
	}

	@Test
	public void secondLoginElsewhereDisconnects() throws Exception
	{
		login("alice@mail.ru", "alice1");
		Peer other = new Peer("alice@mail.ru", "alice1", 1);
		waitFor("dual log-in alert", () -> !MailSession.isOnline() && current() instanceof Alert);
		dismissAlert();
		waitFor("offline main menu", () -> current() == jMailAgent.mainScreen);
		other.close();
	}

	/** The host's own command menu: a message comes while it shows, then "Меню" is chosen in it. */
	@Test
	public void commandChosenInTheHostsMenu() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		login("alice@mail.ru", "alice1");
		Mailbox b = ContactManager.findContact("bob@mail.ru");
		int count = b.messages.size();
		DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
		waitFor("list shown", () -> host.getCurrent() == jMailAgent.contactListScreen);
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		waitFor("host menu", () -> host.getCurrent() instanceof List);
		List menu = (List) host.getCurrent();
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Ты тут?"), Peer.lps(" "));
		waitFor("message", () -> b.messages.size() == count + 1);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals("Меню"))
				menu.setSelectedIndex(i, true);
		host.commandAction(List.SELECT_COMMAND, menu);
		waitFor("main menu", () -> host.getCurrent() == jMailAgent.mainScreen);
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Ответь"), Peer.lps(" "));
		waitFor("next message", () -> b.messages.size() == count + 2);
		bob.close();
	}

	@Test
	public void serverGoingDownIsReportedAtOnce() throws Exception
	{
		login("alice@mail.ru", "alice1");
		server.stop();
		waitFor("error alert", () -> current() instanceof Alert && ((Alert) current()).getString().endsWith("(120/2)"));
		assertFalse(MailSession.isOnline());
		dismissAlert();
		waitFor("offline main menu", () -> current() == jMailAgent.mainScreen);
	}

	@Test
	public void disconnectSavesTraffic() throws Exception
	{
		login("alice@mail.ru", "alice1");
		jMailAgent.showMainMenu();
		choose(jMailAgent.mainScreen, 1);
		assertFalse(MailSession.isOnline());
		assertTrue(hasItem(jMailAgent.mainScreen, "Подключиться"));
		assertEquals(Integer.toString(TrafficStats.totalOut), new RecordStorage("Traffic").loadMap().get("to"));
	}
}
