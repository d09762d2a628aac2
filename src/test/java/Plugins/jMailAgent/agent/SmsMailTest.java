package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.TextField;

public class SmsMailTest extends AgentHarness
{
	static TextField field(int i)
	{
		return (TextField) jMailAgent.smsForm.get(i);
	}

	@Test
	public void freeNumberSmsWithPhoneBookAndTranslit() throws Exception
	{
		login("alice@mail.ru", "alice1");
		press(jMailAgent.contactListScreen, jMailAgent.smsCommand);
		waitFor("sms form", () -> current() == jMailAgent.smsForm);
		act(jMailAgent.phoneBookCommand, jMailAgent.smsForm);
		waitFor("phone book", () -> current() instanceof MessageCanvas && current() != jMailAgent.contactListScreen);
		MessageCanvas book = (MessageCanvas) current();
		assertTrue(hasItem(book, "Работа"));
		choose(book, 1);
		assertEquals("84951112233", field(0).getString());
		field(1).setString("Привет");
		act(jMailAgent.translitCommand, jMailAgent.smsForm);
		assertEquals("Privet", field(1).getString());
		act(jMailAgent.replyCommand, jMailAgent.smsForm);
		waitFor("status alert", () -> current() instanceof Alert && ((Alert) current()).getTitle().equals("Статус отправки СМС"));
		assertEquals("+74951112233 Privet", server.smsSent.get(0));
		// a report with no SMS pending changes nothing
		Packet report = new Packet(0x1040);
		report.data = Peer.le(1);
		MailSession.handlePacket(report);
		assertTrue(MailSession.isOnline());
		// an entry with no number leaves the number empty
		press(jMailAgent.contactListScreen, jMailAgent.smsCommand);
		waitFor("sms form", () -> current() == jMailAgent.smsForm);
		act(jMailAgent.phoneBookCommand, jMailAgent.smsForm);
		waitFor("phone book", () -> current() instanceof MessageCanvas && current() != jMailAgent.contactListScreen);
		choose((MessageCanvas) current(), 3);
		assertEquals("", field(0).getString());
	}

	@Test
	public void contactSmsOffersItsNumbersAndEmptyTextSendsNothing() throws Exception
	{
		login("alice@mail.ru", "alice1");
		openContactMenu("bob@mail.ru");
		choose(jMailAgent.contactMenuScreen, 1);
		waitFor("sms form", () -> current() == jMailAgent.smsForm);
		ChoiceGroup numbers = (ChoiceGroup) jMailAgent.smsForm.get(0);
		assertEquals(2, numbers.size());
		numbers.setSelectedIndex(1, true);
		act(jMailAgent.replyCommand, jMailAgent.smsForm);
		jMailAgent.currentMailbox = ContactManager.findContact("bob@mail.ru");
		jMailAgent.showContactMenu();
		choose(jMailAgent.contactMenuScreen, 1);
		waitFor("sms form", () -> current() == jMailAgent.smsForm);
		field(1).setString("Перезвони");
		((ChoiceGroup) jMailAgent.smsForm.get(0)).setSelectedIndex(1, true);
		act(jMailAgent.replyCommand, jMailAgent.smsForm);
		waitFor("sent", () -> server.smsSent.size() == 1);
		assertEquals("+79031112233 Перезвони", server.smsSent.get(0));
	}

	@Test
	public void newMailNotice() throws Exception
	{
		login("alice@mail.ru", "alice1");
		server.console("mail alice@mail.ru shop@mail.ru Скидки недели");
		waitFor("mail command", () -> MailSession.pendingMessages.size() == 1 && jMailAgent.unreadTotal == 1);
		assertTrue(((String) jMailAgent.contactListScreen.header.parts.lastElement()).startsWith("0/2-1 "));
		press(jMailAgent.contactListScreen, jMailAgent.mailsCommand);
		waitFor("mails", () -> current() == jMailAgent.mailsScreen);
		assertTrue(hasItem(jMailAgent.mailsScreen, "От: shop@mail.ru"));
		assertEquals(0, MailSession.pendingMessages.size());
		server.console("read alice@mail.ru");
		waitFor("read", () -> "0".equals(MailSession.properties.get("MESSAGES.UNREAD")));
	}
}
