import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for the gone chat gateway server: a plain line server on this machine that logs
 * clients on with any password and relays talk, emotes, whispers and channel joins between them.
 * Run as "java stubs/ChatGateway.java [port]" (6112 by default); a console line is broadcast.
 */
public class ChatGateway implements Runnable
{
	private static final String CONSOLE = "Gateway";
	private static final String HOME = "Chat";

	private ServerSocket server;
	/** Logged on clients; also the lock for all channel state. */
	private Vector clients = new Vector();

	public ChatGateway(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException
	{
		ChatGateway g = new ChatGateway(args.length > 0 ? Integer.parseInt(args[0]) : 6112);
		new Thread(g, "Accept").start();
		System.out.println("Chat gateway stand-in on port " + g.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			g.broadcast(line);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				final Socket s = server.accept();
				new Thread("Client")
					{
						public void run()
						{
							new Client(s).serve();
						}
					}.start();
			}
		}
		catch (IOException x) {}
	}

	public void close() throws IOException
	{
		server.close();
	}

	public void broadcast(String text)
	{
		synchronized (clients)
		{
			for (int i = 0; i < clients.size(); i++)
				((Client) clients.elementAt(i)).out("1006 BROADCAST " + CONSOLE + " 0010 \"" + text + "\"");
		}
	}

	private Client find(String name)
	{
		for (int i = 0; i < clients.size(); i++)
		{
			Client c = (Client) clients.elementAt(i);
			if (c.name.equalsIgnoreCase(name))
				return c;
		}
		return null;
	}

	private Vector members(String channel)
	{
		Vector v = new Vector();
		for (int i = 0; i < clients.size(); i++)
		{
			Client c = (Client) clients.elementAt(i);
			if (c.channel.equalsIgnoreCase(channel))
				v.addElement(c);
		}
		return v;
	}

	private class Client
	{
		Socket socket;
		OutputStream os;
		String name;
		String channel = "";
		/** Names this client has squelched. */
		Vector squelched = new Vector();

		Client(Socket s)
		{
			socket = s;
		}

		void out(String line)
		{
			try
			{
				os.write((line + "\r\n").getBytes("ISO-8859-1"));
				os.flush();
			}
			catch (IOException x) {}
		}

		boolean hears(Client from)
		{
			for (int i = 0; i < squelched.size(); i++)
				if (squelched.elementAt(i).toString().equalsIgnoreCase(from.name))
					return false;
			return true;
		}

		/** Sends a line to the channel's other members, itself too if asked; squelch only stops speech. */
		void toChannel(String line, boolean self, boolean speech)
		{
			Vector v = members(channel);
			for (int i = 0; i < v.size(); i++)
			{
				Client c = (Client) v.elementAt(i);
				if ((c != this || self) && (!speech || c.hears(this)))
					c.out(line);
			}
		}

		void leave()
		{
			toChannel("1003 LEAVE " + name + " 0010", false, false);
			channel = "";
		}

		void join(String to)
		{
			leave();
			channel = to;
			out("1007 CHANNEL \"" + to + "\"");
			Vector v = members(to);
			for (int i = 0; i < v.size(); i++)
				out("1001 USER " + ((Client) v.elementAt(i)).name + " 0010 [CHAT]");
			toChannel("1002 JOIN " + name + " 0010 [CHAT]", false, false);
		}

		void serve()
		{
			try
			{
				os = socket.getOutputStream();
				BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String first = in.readLine();
				if (first == null || in.readLine() == null)
					return;
				// The logon bytes 3 and 4 are dropped; any password is taken.
				String base = first.replace("\u0003", "").replace("\u0004", "").trim();
				if (base.length() == 0)
					base = "guest";
				synchronized (clients)
				{
					name = base;
					for (int n = 2; find(name) != null; n++)
						name = base + "#" + n;
					clients.addElement(this);
					out("2010 NAME " + name);
					join(HOME);
				}
				String line;
				while ((line = in.readLine()) != null)
					synchronized (clients)
					{
						command(line);
					}
			}
			catch (IOException x) {}
			finally
			{
				synchronized (clients)
				{
					if (clients.removeElement(this))
						leave();
				}
				try
				{
					socket.close();
				}
				catch (IOException x) {}
			}
		}

		void command(String line)
		{
			if (line.length() == 0)
				return;
			if (!line.startsWith("/"))
			{
				toChannel("1005 TALK " + name + " 0010 \"" + line + "\"", false, true);
				return;
			}
			int n = line.indexOf(' ');
			String cmd = (n == -1 ? line : line.substring(0, n)).toLowerCase();
			String arg = n == -1 ? "" : line.substring(n + 1).trim();
			n = arg.indexOf(' ');
			String who = n == -1 ? arg : arg.substring(0, n);
			String text = n == -1 ? "" : arg.substring(n + 1);
			Client c = find(who);
			if ((cmd.equals("/channel") || cmd.equals("/join")) && arg.length() > 0)
			{
				// Joining the channel one is in changes nothing.
				if (!arg.equalsIgnoreCase(channel))
					join(arg);
			}
			else if (cmd.equals("/me") || cmd.equals("/emote"))
				toChannel("1023 EMOTE " + name + " 0010 \"" + arg + "\"", true, true);
			else if (cmd.equals("/w") || cmd.equals("/m") || cmd.equals("/msg") || cmd.equals("/whisper"))
			{
				if (c == null)
					out("1019 ERROR \"That user is not logged on.\"");
				else if (text.length() == 0)
					out("1019 ERROR \"What do you want to say?\"");
				else
				{
					if (c.hears(this))
						c.out("1004 WHISPER " + name + " 0010 \"" + text + "\"");
					out("1010 WHISPER " + c.name + " 0010 \"" + text + "\"");
				}
			}
			else if (cmd.equals("/whois") || cmd.equals("/whereis"))
			{
				if (c == null)
					out("1019 ERROR \"That user is not logged on.\"");
				else
					out("1018 INFO \"" + c.name + " is logged on in channel " + c.channel + ".\"");
			}
			else if (cmd.equals("/users"))
				out("1018 INFO \"There are currently " + clients.size() + " users in Chat.\"");
			else if (cmd.equals("/who"))
			{
				Vector v = members(arg);
				if (v.size() == 0)
					out("1019 ERROR \"That channel does not exist.\"");
				else
				{
					String sz = "";
					for (int i = 0; i < v.size(); i++)
						sz += (i > 0 ? ", " : "") + ((Client) v.elementAt(i)).name;
					out("1018 INFO \"Users in channel " + ((Client) v.elementAt(0)).channel + ":\"");
					out("1018 INFO \"" + sz + "\"");
				}
			}
			else if (cmd.equals("/time"))
				out("1018 INFO \"Battle.net time: " + new Date() + "\"");
			else if ((cmd.equals("/ignore") || cmd.equals("/squelch")) && who.length() > 0)
			{
				if (who.equalsIgnoreCase(name))
					out("1019 ERROR \"You can't squelch yourself.\"");
				else
				{
					squelched.addElement(who);
					out("1018 INFO \"" + who + " has been squelched.\"");
					out("1009 USER " + who + " 0030 [CHAT]");
				}
			}
			else if ((cmd.equals("/unignore") || cmd.equals("/unsquelch")) && who.length() > 0)
			{
				for (int i = squelched.size() - 1; i >= 0; i--)
					if (squelched.elementAt(i).toString().equalsIgnoreCase(who))
						squelched.removeElementAt(i);
				out("1018 INFO \"" + who + " has been unsquelched.\"");
				out("1009 USER " + who + " 0010 [CHAT]");
			}
			else
				out("1019 ERROR \"That is not a valid command.\"");
		}
	}
}
