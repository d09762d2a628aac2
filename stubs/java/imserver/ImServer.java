// Stand-in for the IM service that jMailAgent talks to (its balancer and its server), which
// cannot be reached from here. It does the real work on this machine from the accounts file
// beside it (stubs/accounts.txt): log-in, contact lists and groups, presence, messages online and
// kept offline, authorisation, search, SMS (answered as sent, no gateway), dual log-in and new
// mail. A console line "mail <login> <from> <subject>" delivers a new-mail notice, "read <login>"
// clears the unread count.
//
// Run: java -cp target/classes imserver.ImServer [accounts file] [balancer port]
package imserver;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;

public class ImServer
{
	static final Charset CP1251 = Charset.forName("windows-1251");
	static final int PING_SECONDS = 30;
	static final int STATUS_INVISIBLE = 0x80000001;

	static class Entry
	{
		int flags, group, serverFlags;
		String email, nick, phone;
	}

	static class Offline
	{
		long id;
		int flags;
		String from, text;
	}

	static class Account
	{
		String login, password, nick, firstName, lastName;
		List<String> groups = new ArrayList<String>();
		List<Entry> contacts = new ArrayList<Entry>();
		List<Offline> offline = new ArrayList<Offline>();
		int unreadMail;
		Session session;

		Entry find(String email)
		{
			for (Entry e : contacts)
				if (e.email.equals(email))
					return e;
			return null;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** The SMS answered as sent, "number text" each. */
	public final List<String> smsSent = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket balancer, server;
	private int nextMessageId = 1;
	private long nextOfflineId = 1;

	public ImServer(String accountsFile) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(accountsFile), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] f = line.trim().split("\\|", -1);
			if (f[0].equals("user"))
			{
				Account a = new Account();
				a.login = f[1]; a.password = f[2]; a.nick = f[3]; a.firstName = f[4]; a.lastName = f[5];
				accounts.put(a.login, a);
			}
			else if (f[0].equals("group"))
				accounts.get(f[1]).groups.add(f[2]);
			else if (f[0].equals("contact"))
			{
				Entry e = new Entry();
				e.group = Integer.parseInt(f[2]); e.email = f[3]; e.nick = f[4]; e.phone = f[5];
				accounts.get(f[1]).contacts.add(e);
			}
		}
		in.close();
	}

	/** Opens the balancer on port (0: any free one) and the server; returns the balancer's port. */
	public int start(int port) throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		balancer = new ServerSocket(port, 50, loopback);
		server = new ServerSocket(0, 50, loopback);
		thread(new Runnable() { public void run() { balance(); } });
		thread(new Runnable() { public void run() { serve(); } });
		return balancer.getLocalPort();
	}

	/** Closes the ports and every open session, as a server going down does. */
	public synchronized void stop() throws IOException
	{
		balancer.close();
		server.close();
		for (Account a : accounts.values())
			if (a.session != null)
				a.session.close();
	}

	static void thread(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	// The balancer answers one text line "host:port" with the server's address, and closes.
	void balance()
	{
		try
		{
			while (true)
			{
				Socket s = balancer.accept();
				OutputStream out = s.getOutputStream();
				out.write((s.getLocalAddress().getHostAddress() + ":" + server.getLocalPort() + "\n").getBytes("US-ASCII"));
				out.flush();
				s.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	void serve()
	{
		try
		{
			while (true)
			{
				final Session session = new Session(server.accept());
				thread(new Runnable() { public void run() { session.run(); } });
			}
		}
		catch (IOException e)
		{
		}
	}

	/** A packet's payload, read and written in the protocol's little-endian layout. */
	static class Data
	{
		final byte[] bytes;
		int pos;
		Data(byte[] bytes) { this.bytes = bytes; }
		int readInt()
		{
			int v = (bytes[pos] & 0xFF) | (bytes[pos + 1] & 0xFF) << 8 | (bytes[pos + 2] & 0xFF) << 16 | (bytes[pos + 3] & 0xFF) << 24;
			pos += 4;
			return v;
		}
		String readString()
		{
			int length = readInt();
			String s = new String(bytes, pos, length, CP1251);
			pos += length;
			return s;
		}
	}

	static class Out
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Out putInt(int v)
		{
			bytes.write(v); bytes.write(v >> 8); bytes.write(v >> 16); bytes.write(v >> 24);
			return this;
		}
		Out putString(String s)
		{
			byte[] b = s.getBytes(CP1251);
			putInt(b.length);
			bytes.write(b, 0, b.length);
			return this;
		}
	}

	class Session
	{
		final Socket socket;
		final OutputStream out;
		Account account;
		int status;

		Session(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(int type, int sequence, Out payload)
		{
			byte[] body = payload == null ? new byte[0] : payload.bytes.toByteArray();
			Out head = new Out().putInt(0xDEADBEEF).putInt(0x10009).putInt(sequence).putInt(type).putInt(body.length);
			for (int i = 0; i < 6; i++)
				head.putInt(0);
			try
			{
				out.write(head.bytes.toByteArray());
				out.write(body);
				out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			try { socket.close(); } catch (IOException e) {}
		}

		void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[44];
				while (true)
				{
					in.readFully(head);
					Data h = new Data(head);
					if (h.readInt() != 0xDEADBEEF)
						break;
					h.readInt();
					int sequence = h.readInt();
					int type = h.readInt();
					byte[] payload = new byte[h.readInt()];
					in.readFully(payload);
					synchronized (ImServer.this)
					{
						handle(type, sequence, new Data(payload));
					}
				}
			}
			catch (IOException e)
			{
			}
			synchronized (ImServer.this)
			{
				if (account != null && account.session == this)
				{
					account.session = null;
					status = 0;
					announce(account);
				}
			}
			close();
		}

		void handle(int type, int sequence, Data d)
		{
			if (type == 0x1001)
				send(0x1002, sequence, new Out().putInt(PING_SECONDS));
			else if (type == 0x1038)
				login(sequence, d.readString(), d.readString(), d.readInt());
			else if (account == null || type == 0x1006 || type == 0x1011)
				return;
			else if (type == 0x1008)
				message(sequence, d.readInt(), d.readString(), d.readString());
			else if (type == 0x1022)
			{
				status = d.readInt();
				announce(account);
			}
			else if (type == 0x1019)
				add(sequence, d.readInt(), d.readInt(), d.readString(), d.readString(), d.readString(), d.readString());
			else if (type == 0x101B)
				modify(sequence, d.readInt(), d.readInt(), d.readInt(), d.readString(), d.readString());
			else if (type == 0x1020)
				authorize(d.readString());
			else if (type == 0x101E)
			{
				long id = ((long) d.readInt() & 0xFFFFFFFFL) | (long) d.readInt() << 32;
				for (Iterator<Offline> i = account.offline.iterator(); i.hasNext();)
					if (i.next().id == id)
						i.remove();
			}
			else if (type == 0x1029)
				search(sequence, d);
			else if (type == 0x1039)
			{
				d.readInt();
				smsSent.add(d.readString() + " " + d.readString());
				send(0x1040, sequence, new Out().putInt(1));
			}
		}

		void login(int sequence, String login, String password, int status)
		{
			Account a = accounts.get(login);
			if (a == null || !a.password.equals(password))
			{
				send(0x1005, sequence, new Out().putString("Invalid login"));
				return;
			}
			if (a.session != null)
			{
				// the same account logged in elsewhere: the older one goes
				Session old = a.session;
				a.session = null;
				old.send(0x1013, 0, new Out().putInt(1));
				old.close();
			}
			account = a;
			this.status = status;
			a.session = this;
			// groups deleted in the last session go now; the later ones and their contacts move up
			for (int i = a.groups.size() - 1; i >= 0; i--)
				if (a.groups.get(i) == null)
				{
					a.groups.remove(i);
					for (Entry e : a.contacts)
						if (e.group > i)
							e.group--;
				}
			send(0x1004, sequence, null);
			send(0x1015, 0, new Out().putString("MRIM.NICKNAME").putString(a.nick)
					.putString("MESSAGES.UNREAD").putString(Integer.toString(a.unreadMail)));
			Out list = new Out().putInt(0).putInt(a.groups.size()).putString("us").putString("uussuus");
			for (String g : a.groups)
				list.putInt(0).putString(g);
			for (Entry e : a.contacts)
				list.putInt(e.flags).putInt(e.group).putString(e.email).putString(e.nick).putInt(e.serverFlags)
						.putInt(statusSeenBy(a.login, e.email, e.serverFlags)).putString(e.phone);
			send(0x1037, 0, list);
			for (Offline m : a.offline)
				sendOffline(m);
			announce(a);
		}

		void sendOffline(Offline m)
		{
			String boundary = "=_Part" + m.id;
			String text = "From: " + m.from + "\nX-MRIM-Flags: " + Integer.toHexString(m.flags) + "\nBoundary: " + boundary
					+ "\n\n" + m.text + "--" + boundary + "--";
			send(0x101D, 0, new Out().putInt((int) m.id).putInt((int) (m.id >> 32)).putString(text));
		}

		void message(int sequence, int flags, String to, String text)
		{
			send(0x1012, sequence, new Out().putInt(deliver(flags, to, text)));
		}

		/** Hands a message on, or keeps it for a user offline; returns the delivery status. */
		int deliver(int flags, String to, String text)
		{
			Account target = accounts.get(to);
			if (target == null)
				return 0x8004;
			Entry sender = target.find(account.login);
			if (sender != null && (sender.flags & 0x10) != 0)
				return 0; // ignored: dropped
			if (target.session != null)
			{
				target.session.send(0x1009, 0, new Out().putInt(nextMessageId++).putInt(flags).putString(account.login).putString(text));
				return 0;
			}
			if ((flags & 0x400) == 0)
			{
				Offline m = new Offline();
				m.id = nextOfflineId++;
				m.flags = flags;
				m.from = account.login;
				m.text = text;
				target.offline.add(m);
			}
			return 0x8006;
		}

		void add(int sequence, int flags, int group, String email, String nick, String phone, String authText)
		{
			if ((flags & 2) != 0)
			{
				account.groups.add(email);
				send(0x101A, sequence, new Out().putInt(0).putInt(account.groups.size() - 1));
				return;
			}
			int result = 0;
			if (email.indexOf('@') <= 0)
				result = 4;
			else if (!accounts.containsKey(email))
				result = 3;
			else if (account.find(email) != null)
				result = 5;
			if (result != 0)
			{
				send(0x101A, sequence, new Out().putInt(result));
				return;
			}
			Entry e = new Entry();
			e.flags = flags; e.group = group; e.email = email; e.nick = nick; e.phone = phone;
			e.serverFlags = 1;
			account.contacts.add(e);
			send(0x101A, sequence, new Out().putInt(0).putInt(20 + account.contacts.size() - 1));
			// the authorisation request goes to the other user as a message
			deliver(8 | 4, email, authText);
		}

		void modify(int sequence, int id, int flags, int group, String name, String nick)
		{
			int result = 0;
			if (flags == 2 || flags == 3)
			{
				// a deleted group keeps its number, as the agent does, until the next log-in
				if (id < 0 || id >= account.groups.size() || account.groups.get(id) == null)
					result = 1;
				else
					account.groups.set(id, flags == 2 ? name : null);
			}
			else
			{
				Entry e = account.find(name);
				if (e == null)
					result = 1;
				else if (flags == 1)
					account.contacts.remove(e);
				else
				{
					e.flags = flags;
					e.group = group;
					e.nick = nick;
				}
				Account other = accounts.get(name);
				if (other != null && other.session != null)
					other.session.sendStatusOf(account);
			}
			send(0x101C, sequence, new Out().putInt(result));
		}

		void authorize(String email)
		{
			Account asker = accounts.get(email);
			Entry e = asker == null ? null : asker.find(account.login);
			if (e == null)
				return;
			e.serverFlags &= ~1;
			if (asker.session != null)
			{
				asker.session.send(0x1021, 0, new Out().putString(account.login));
				asker.session.sendStatusOf(account);
			}
		}

		void search(int sequence, Data d)
		{
			String user = "", domain = "";
			while (d.pos < d.bytes.length)
			{
				int field = d.readInt();
				String value = d.readString();
				if (field == 0) user = value;
				if (field == 1) domain = value;
			}
			Account a = accounts.get(user + "@" + domain);
			if (a == null)
			{
				send(0x1028, sequence, new Out().putInt(0));
				return;
			}
			String[] names = { "Username", "Domain", "Nickname", "FirstName", "LastName" };
			Out o = new Out().putInt(1).putInt(names.length).putInt(1).putInt((int) (System.currentTimeMillis() / 1000));
			for (String n : names)
				o.putString(n);
			o.putString(user).putString(domain).putString(a.nick).putString(a.firstName).putString(a.lastName);
			send(0x1028, sequence, o);
		}

		void sendStatusOf(Account who)
		{
			Entry e = account.find(who.login);
			if (e != null)
				send(0x100F, 0, new Out().putInt(statusSeenBy(account.login, who.login, e.serverFlags)).putString(who.login));
		}
	}

	/** The status that viewer sees of owner, by the owner's lists and the viewer's authorisation. */
	int statusSeenBy(String viewer, String owner, int viewerServerFlags)
	{
		Account o = accounts.get(owner);
		if (o == null || o.session == null || (viewerServerFlags & 1) != 0)
			return 0;
		Entry e = o.find(viewer);
		int flags = e == null ? 0 : e.flags;
		if ((flags & 4) != 0)
			return 0;
		if (o.session.status == STATUS_INVISIBLE)
			return (flags & 8) != 0 ? 3 : 0;
		return o.session.status;
	}

	/** Tells everyone online who lists this account its visible status. */
	void announce(Account who)
	{
		for (Account a : accounts.values())
			if (a != who && a.session != null)
				a.session.sendStatusOf(who);
	}

	/** A console line "mail <login> <from> <subject>" delivers new mail; "read <login>" reads it. */
	public synchronized void console(String line)
	{
		String[] f = line.trim().split(" ", 4);
		Account a = f.length > 1 ? accounts.get(f[1]) : null;
		if (a == null)
			return;
		if (f[0].equals("mail") && f.length == 4)
		{
			a.unreadMail++;
			if (a.session != null)
				a.session.send(0x1048, 0, new Out().putInt(a.unreadMail).putString(f[2]).putString(f[3]));
		}
		else if (f[0].equals("read"))
		{
			a.unreadMail = 0;
			if (a.session != null)
				a.session.send(0x1033, 0, new Out().putInt(0));
		}
	}

	public static void main(String[] args) throws IOException
	{
		ImServer s = new ImServer(args.length > 0 ? args[0] : "stubs/accounts.txt");
		int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 2042);
		System.out.println("balancer on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			s.console(line);
		while (true)
			try { Thread.sleep(60000); } catch (InterruptedException e) { return; }
	}
}
