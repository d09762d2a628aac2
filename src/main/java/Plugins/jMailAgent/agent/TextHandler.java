package Plugins.jMailAgent.agent;

import java.util.Vector;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;

import Plugins.jMailAgent.forms.InputForm;
import Plugins.jMailAgent.forms.ResultListener;

// Search and profile: asks for an address, sends the search and shows what the server found.
public class TextHandler implements ResultListener, CommandListener
{
	// the results screen while it shows
	static MessageCanvas instance = null;
	private static Vector foundEmails = new Vector();
	private static Vector foundNicks = new Vector();
	
	public static void showSearchForm()
	{
		new InputForm(0, JAgent.display, new TextHandler(), "Найти контакт", "@mail.ru", InputForm.TYPE_OK_CANCEL, true);
	}
	
	public void onResult(int type, int result, String message)
	{
		if (result == InputForm.RESULT_OK)
			search(message);
	}
	
	// Search request: pairs of int field and string value, 0 the name before '@', 1 the domain.
	public static void search(String email)
	{
		int at = email.indexOf('@');
		String user = email.substring(0, at);
		String domain = email.substring(at + 1);
		Packet packet = new Packet(ProtocolConstants.CMD_SEARCH);
		packet.data = new byte[4 + 4 + user.length() + 4 + 4 + domain.length()];
		Stats.writeIntLE(packet.data, 0, 0);
		int pos = 8 + Stats.writeString(packet.data, 4, user);
		Stats.writeIntLE(packet.data, pos, 1);
		Stats.writeString(packet.data, pos + 4, domain);
		LockScreen.showRequestBusy();
		MailSession.connection.send(packet);
	}
	
	// Answer: int status (1 found), int field count, int row limit, int server time, the field
	// names, then the rows of values.
	public static void handle(byte[] data)
	{
		if (Stats.readIntLE(data, 0) != 1)
		{
			instance = null;
			jMailAgent.showAlert("Анкета", "Ничего не найдено");
			return;
		}
		int count = Stats.readIntLE(data, 4);
		int pos = 16;
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
		{
			int length = Stats.readIntLE(data, pos);
			names[i] = Stats.readString(data, pos + 4, length);
			pos += 4 + length;
		}
		instance = new MessageCanvas("Анкета", false);
		foundEmails.removeAllElements();
		foundNicks.removeAllElements();
		for (int row = 0; pos < data.length; row++)
		{
			String user = "", domain = "", nick = "";
			for (int i = 0; i < count; i++)
			{
				int length = Stats.readIntLE(data, pos);
				String value = Stats.readString(data, pos + 4, length);
				pos += 4 + length;
				if (names[i].compareTo("Username") == 0) user = value;
				else if (names[i].compareTo("Domain") == 0) domain = value;
				else if (names[i].compareTo("Nickname") == 0) nick = value;
				instance.addTextLine(names[i] + ": " + value, row);
			}
			foundEmails.addElement(user + "@" + domain);
			foundNicks.addElement(nick);
		}
		instance.setState(MessageCanvas.MODE_PAGE);
		instance.setWrap(false);
		instance.setCommandListener(new TextHandler());
		instance.addCommand(jMailAgent.backCommand);
		instance.setLeftCommand(jMailAgent.addCommand);
		update();
	}
	
	public static void update()
	{
		instance.showDefault();
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c == jMailAgent.addCommand)
		{
			int row = instance.getSelectedId();
			ContactManager.showContactForm((String) foundEmails.elementAt(row), (String) foundNicks.elementAt(row));
		}
		else
		{
			instance = null;
			jMailAgent.showContactList(false);
		}
	}
}
