package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import Plugins.jMailAgent.config.Settings;

public class MessagesTest extends AgentHarness
{
	static Mailbox bobBox()
	{
		return ContactManager.findContact("bob@mail.ru");
	}

	static MailSender last(Mailbox m)
	{
		return (MailSender) m.messages.lastElement();
	}

	/** Selects the contact and writes in the text box, as from the contact list. */
	static void write(String email, String text) throws Exception
	{
		jMailAgent.showContactList(false);
		choose(jMailAgent.contactListScreen, row(email));
		if (current() == jMailAgent.messagesScreen || jMailAgent.currentMailbox.messages.size() > 0)
		{
			waitFor("chat", () -> current() == jMailAgent.messagesScreen);
			press(jMailAgent.messagesScreen, jMailAgent.replyCommand);
		}
		waitFor("text box", () -> current() == jMailAgent.inputBox);
		jMailAgent.inputBox.setString(text);
	}

	static String lps(byte[] p, int at)
	{
		return Stats.readString(p, at + 4, Stats.readIntLE(p, at));
	}

	@Test
	public void sentMessageIsKeptForAnOfflineUserAndMarked() throws Exception
	{
		login("alice@mail.ru", "alice1");
		write("bob@mail.ru", "Привет, Боб");
		act(jMailAgent.replyCommand, jMailAgent.inputBox);
		waitFor("chat", () -> current() == jMailAgent.messagesScreen);
		MailSender sent = last(bobBox());
		assertTrue(sent.outgoing);
		waitFor("kept-offline mark", () -> sent.status == '#');
		assertTrue(hasItem(jMailAgent.messagesScreen, "Привет, Боб"));
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		assertTrue(lps(bob.expect(0x101D), 8).contains("From: alice@mail.ru\n"));
		bob.close();
	}

	@Test
	public void deliveredMessageLosesItsMark() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		login("alice@mail.ru", "alice1");
		write("bob@mail.ru", "Ещё раз");
		act(jMailAgent.replyCommand, jMailAgent.inputBox);
		byte[] got = bob.expect(0x1009);
		assertEquals("alice@mail.ru", lps(got, 8));
		MailSender sent = last(bobBox());
		waitFor("delivered mark", () -> sent.status == ' ');
		bob.close();
	}

	@Test
	public void receivedMessagesTypingAndStrangers() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		login("alice@mail.ru", "alice1");
		jMailAgent.currentMailbox = bobBox();
		jMailAgent.showMessages(true);
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Как дела?"), Peer.lps(" "));
		waitFor("open chat updated", () -> hasItem(jMailAgent.messagesScreen, "Как дела?"));
		assertFalse(last(bobBox()).outgoing);
		bob.send(0x1008, Peer.le(0x400), Peer.lps("alice@mail.ru"), Peer.lps(""), Peer.lps(" "));
		waitFor("typing", () -> System.currentTimeMillis() - bobBox().lastUpdate < 11000);
		Peer carol = new Peer("carol@mail.ru", "carol1", 1);
		carol.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Кто это?"), Peer.lps(" "));
		waitFor("temporary contact", () -> ContactManager.findContact("carol@mail.ru") != null);
		Mailbox c = ContactManager.findContact("carol@mail.ru");
		assertEquals(ContactManager.GROUP_TEMP, c.groupId);
		assertTrue(c.hasNewMessages);
		carol.close();
		bob.close();
	}

	@Test
	public void offlineMessageArrivesAtLoginOnce() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Пока тебя не было"), Peer.lps(" "));
		bob.expect(0x1012);
		bob.close();
		login("alice@mail.ru", "alice1");
		waitFor("offline message", () -> bobBox().messages.size() > 0 && last(bobBox()).text.equals("Пока тебя не было"));
		int count = bobBox().messages.size();
		MailSession.disconnect();
		login("alice@mail.ru", "alice1");
		Thread.sleep(500);
		assertEquals("deleted on the server", count, bobBox().messages.size());
	}

	@Test
	public void copyPasteAndSmiles() throws Exception
	{
		login("alice@mail.ru", "alice1");
		Mailbox b = bobBox();
		b.messages.addElement(new MailSender("скопируй меня", false));
		jMailAgent.currentMailbox = b;
		jMailAgent.showMessages(true);
		press(jMailAgent.messagesScreen, jMailAgent.copyCommand);
		write("bob@mail.ru", "");
		act(jMailAgent.pasteCommand, jMailAgent.inputBox);
		assertEquals("скопируй меня", jMailAgent.inputBox.getString());
		MessageCanvas.setSmilesEnabled(true);
		act(jMailAgent.emotionsCommand, jMailAgent.inputBox);
		waitFor("smiles", () -> current() instanceof MessageCanvas);
		MessageCanvas smiles = (MessageCanvas) current();
		assertEquals(MessageCanvas.SMILE_CODES.length, smiles.items.size());
		choose(smiles, 1);
		assertEquals("скопируй меня;)", jMailAgent.inputBox.getString());
		// a smiley and the text after it share a line that fits the screen
		Settings.putBoolean(41, true);
		b.messages.addElement(new MailSender(":)и длинный текст за смайликом", false));
		jMailAgent.showMessages(true);
		for (int i = 0; i < jMailAgent.messagesScreen.items.size(); i++)
		{
			int width = 0;
			for (Object part : ((MessageItem) jMailAgent.messagesScreen.items.elementAt(i)).parts)
				width += part instanceof String ? javax.microedition.lcdui.Font.getDefaultFont().stringWidth((String) part) : MessageCanvas.SMILE_SIZE + 2;
			assertTrue("line " + i + " fits", width <= jMailAgent.messagesScreen.getWidth() - MessageCanvas.SIDE_PADDING);
		}
		Settings.putBoolean(41, false);
	}

	@Test
	public void historyIsSavedLoadedAndCleared() throws Exception
	{
		login("alice@mail.ru", "alice1");
		Mailbox b = bobBox();
		b.messages.addElement(new MailSender("запомни", false));
		ContactManager.saveContacts();
		b.messages.removeAllElements();
		ContactManager.loadContacts();
		b = bobBox();
		assertEquals("запомни", last(b).text);
		jMailAgent.currentMailbox = b;
		jMailAgent.showContactMenu();
		choose(jMailAgent.contactMenuScreen, 5);
		waitFor("history menu", () -> current() instanceof MenuList);
		MenuList menu = (MenuList) current();
		menu.commandAction(jMailAgent.okCommand, menu);
		waitFor("scopes", () -> current() instanceof MenuList && current() != menu);
		MenuList scopes = (MenuList) current();
		scopes.setSelectedIndex(0, true);
		scopes.commandAction(jMailAgent.okCommand, scopes);
		assertEquals(0, b.messages.size());
	}
}
