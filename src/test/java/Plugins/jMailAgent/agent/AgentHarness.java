package Plugins.jMailAgent.agent;

import static org.junit.Assert.assertTrue;

import java.io.*;
import java.net.Socket;
import java.util.concurrent.*;

import imserver.ImServer;
import midlettocoreletlib.lcdui.Command;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import Plugins.jMailAgent.config.Settings;

/** Starts JAgent in MicroEmulator with no screen once per test class, and the server stand-in for each test. */
public abstract class AgentHarness
{
	static ImServer server;
	static int port;

	@Before
	public void startServer() throws Exception
	{
		server = new ImServer("stubs/accounts.txt");
		port = server.start(0);
		Settings.putString(22, "127.0.0.1");
		Settings.putString(21, Integer.toString(port));
	}

	@After
	public void stopServer() throws Exception
	{
		MailSession.disconnect();
		server.stop();
	}

	@BeforeClass
	public static void startAll() throws Exception
	{
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "Plugins.jMailAgent.agent.JAgent" });
		waitFor("main menu", () -> jMailAgent.mainScreen != null && JAgent.display.getCurrent() == jMailAgent.mainScreen);
	}

	interface Condition { boolean holds() throws Exception; }

	static void waitFor(String what, Condition c) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			try { if (c.holds()) return; } catch (RuntimeException e) { }
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + what + ", showing " + current(), c.holds());
	}

	static Object current()
	{
		return JAgent.display.getCurrent();
	}

	/** Moves to the item with this id and presses FIRE, as the user does. */
	static void choose(MessageCanvas canvas, int id) throws Exception
	{
		waitFor("screen " + canvas, () -> current() == canvas);
		selectId(canvas, id);
		canvas.commandListener.commandAction(canvas.leftCommand, canvas);
	}

	/** Waits for a list screen with this title and returns it. */
	static MessageCanvas titled(String title) throws Exception
	{
		waitFor(title, () -> current() instanceof MessageCanvas && ((MessageCanvas) current()).header.parts.contains(title));
		return (MessageCanvas) current();
	}

	/** Moves the selection to the item with this id. */
	static void selectId(MessageCanvas canvas, int id)
	{
		for (int i = 0; i < canvas.items.size(); i++)
			if (((MessageItem) canvas.items.elementAt(i)).id == id)
			{
				canvas.select(i);
				return;
			}
		throw new AssertionError("no item " + id);
	}

	static void press(MessageCanvas canvas, Command c)
	{
		canvas.commandListener.commandAction(c, canvas);
	}

	/** A command on a screen that jMailAgent listens to (forms, text boxes). */
	static void act(Command c, Object screen)
	{
		new jMailAgent().commandAction(c, (midlettocoreletlib.lcdui.Displayable) screen);
	}

	/** Fills the shown input form's field (where it has one) and presses its OK. */
	static void confirm(String text) throws Exception
	{
		waitFor("input form", () -> current() instanceof Plugins.jMailAgent.forms.InputForm);
		Plugins.jMailAgent.forms.InputForm form = (Plugins.jMailAgent.forms.InputForm) current();
		if (text != null)
			((midlettocoreletlib.lcdui.TextField) form.get(0)).setString(text);
		java.lang.reflect.Field ok = form.getClass().getDeclaredField("okCommand");
		ok.setAccessible(true);
		form.commandAction((Command) ok.get(form), form);
	}

	/** Presses OK on the shown alert, once the host shows it, as the user does. */
	static void dismissAlert() throws Exception
	{
		org.microemu.DisplayAccess host = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		Object alert = current();
		waitFor("host shows the alert", () -> host.getCurrent() == alert);
		host.commandAction(midlettocoreletlib.lcdui.Alert.DISMISS_COMMAND, (midlettocoreletlib.lcdui.Alert) alert);
	}

	/** "Контакт..." on this contact's row of the list. */
	static void openContactMenu(String email) throws Exception
	{
		jMailAgent.showContactList(false);
		selectId(jMailAgent.contactListScreen, row(email));
		press(jMailAgent.contactListScreen, jMailAgent.contactCommand);
		waitFor("contact menu", () -> current() == jMailAgent.contactMenuScreen);
	}

	/** The contact list row of this contact. */
	static int row(String email)
	{
		return ContactManager.contacts.indexOf(ContactManager.findContact(email));
	}

	static boolean hasItem(MessageCanvas canvas, String text)
	{
		for (int i = 0; i < canvas.items.size(); i++)
			if (((MessageItem) canvas.items.elementAt(i)).parts.contains(text))
				return true;
		return false;
	}

	/** "Подключиться" in the offline main menu with this account stored. */
	static void login(String user, String password) throws Exception
	{
		Stats.loadCredentials(user + "|" + password);
		jMailAgent.showMainMenu();
		choose(jMailAgent.mainScreen, 4);
		waitFor("contact list", () -> MailSession.isOnline() && current() == jMailAgent.contactListScreen);
	}

	/** A second user, talking to the server stand-in through the same protocol. */
	static class Peer
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final BlockingQueue<int[]> types = new LinkedBlockingQueue<int[]>();
		final BlockingQueue<byte[]> payloads = new LinkedBlockingQueue<byte[]>();
		int sequence = 1;

		Peer(String login, String password, int status) throws Exception
		{
			Socket b = new Socket("127.0.0.1", port);
			String address = new BufferedReader(new InputStreamReader(b.getInputStream())).readLine();
			b.close();
			int colon = address.indexOf(':');
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			Thread t = new Thread(() -> {
				try
				{
					byte[] head = new byte[44];
					while (true)
					{
						in.readFully(head);
						byte[] p = new byte[Stats.readIntLE(head, 16)];
						in.readFully(p);
						payloads.put(p);
						types.put(new int[] { Stats.readIntLE(head, 12) });
					}
				}
				catch (Exception e) { }
			});
			t.setDaemon(true);
			t.start();
			send(0x1001, new byte[0]);
			send(0x1038, lps(login), lps(password), le(status), lps("test"));
			expect(0x1004);
		}

		void send(int type, byte[]... parts) throws IOException
		{
			Packet p = new Packet(type);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (byte[] part : parts) b.write(part);
			p.data = b.toByteArray();
			p.sequence = sequence++;
			out.write(p.toBytes());
			out.flush();
		}

		/** Waits for a packet of this type, passing over others; returns its payload. */
		byte[] expect(int type) throws Exception
		{
			while (true)
			{
				int[] t = types.poll(10, TimeUnit.SECONDS);
				assertTrue("no packet 0x" + Integer.toHexString(type), t != null);
				byte[] p = payloads.take();
				if (t[0] == type) return p;
			}
		}

		void close() throws IOException { socket.close(); }

		static byte[] le(int v) { byte[] b = new byte[4]; Stats.writeIntLE(b, 0, v); return b; }

		static byte[] lps(String s) { byte[] b = new byte[4 + s.length()]; Stats.writeString(b, 0, s); return b; }
	}
}
