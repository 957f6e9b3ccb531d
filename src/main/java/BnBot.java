import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Chat gateway connection: properties, socket and the event stream.
 */
public class BnBot
{
	protected Properties props = new Properties();

	private Socket socket;
	private OutputStream out;
	private volatile boolean connected = false;

	/** Server lines and local events, oldest first. */
	private Vector events = new Vector();

	/**
	 * Returns the literal "{undefined value}" for an unset key; callers compare against it.
	 */
	public String getProperty(String key)
	{
		return props.getProperty(key, "{undefined value}");
	}

	public void setProperty(String key, String value)
	{
		props.setProperty(key, value);
	}

	/**
	 * Connects to "host" or "host:port" (port 6112 by default) and starts the reader thread.
	 */
	public void connect(String server) throws IOException
	{
		String host = server.trim();
		int port = 6112;
		int n = host.indexOf(':');
		if (n != -1)
		{
			// Everything after the first colon is the port; a non-numeric port throws
			// NumberFormatException rather than IOException.
			port = Integer.parseInt(host.substring(n+1));
			host = host.substring(0, n);
		}
		final Socket s = new Socket(host, port);
		// The socket and stream are set under the same lock that send and disconnect hold.
		synchronized (this)
		{
			socket = s;
			out = s.getOutputStream();
		}
		new Thread("Reader:" + server)
			{
				public void run()
				{
					try
					{
						// ISO-8859-1 keeps every byte as the character of the same value.
						BufferedReader in = new BufferedReader(
							new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
						String line;
						while ((line = in.readLine()) != null)
						{
							// Lines starting with a digit are parsed as numbered server events;
							// any other line keeps NOID and its raw text.
							if (line.length() > 0 && Character.isDigit(line.charAt(0)))
								postEvent(new ChatEvent(line));
							else
								postEvent(new ChatEvent(ChatEvent.NOID, line));
						}
					}
					catch (IOException x) {}
					// Posted however the loop ends, at end of stream or on a read error, including
					// when disconnect closes the socket.
					postEvent(new ChatEvent(ChatEvent.DISCONNECT, "Disconnected from " + server));
				}
			}.start();
	}

	/** Raw text to the server. */
	public synchronized void send(String s) throws IOException
	{
		if (out == null)
			throw new IOException("Not connected");
		out.write(s.getBytes("ISO-8859-1"));
		out.flush();
	}

	/**
	 * Posts the line as sent by the calling thread, then writes it to the server while connected.
	 */
	public void sendln(String s) throws InterruptedException
	{
		postEvent(localEvent(s.startsWith("/") ? ChatEvent.COMMANDSENT : ChatEvent.MESSAGESENT, s));
		// The line is always posted locally; it reaches the server only while the connected flag
		// is set.
		if (connected)
			try
			{
				send(s + "\r\n");
			}
			catch (IOException x)
			{
				show(x.getClass().getName() + ":" + x.getMessage());
			}
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	/** Closes the socket; the reader thread then posts the disconnect event. */
	public synchronized void disconnect()
	{
		connected = false;
		if (socket != null)
			try
			{
				socket.close();
			}
			catch (IOException x) {}
		socket = null;
		out = null;
	}

	public ChatEvent getNextEvent() throws InterruptedException
	{
		synchronized (events)
		{
			// The loop re-checks after every wake-up, so the call blocks until an event is really
			// queued.
			while (events.size() == 0)
				events.wait();
			ChatEvent e = (ChatEvent) events.firstElement();
			events.removeElementAt(0);
			return e;
		}
	}

	/** A local log line, shown with the calling thread's name. */
	public void show(String s)
	{
		postEvent(localEvent(ChatEvent.LOGMESSAGE, s));
	}

	private ChatEvent localEvent(int id, String s)
	{
		ChatEvent e = new ChatEvent(id, s);
		// The thread name lets filters tell the user's lines from those sent by the bot's own
		// threads.
		e.szSpeaker = Thread.currentThread().getName();
		return e;
	}

	private void postEvent(ChatEvent e)
	{
		synchronized (events)
		{
			events.addElement(e);
			// notify wakes a single waiter, and each event is taken by exactly one getNextEvent.
			events.notify();
		}
	}
}
