/*
 * Logs the bot in by trying each ';'-separated host from login.server in turn. For each host it
 * sends an opening sequence and then the username and password lines. The first event with ID 1000
 * or above within 30 seconds counts as success; a timeout disconnects and an IOException is shown,
 * and either way the next host is tried. When home.channel is set, it then sends /channel until a
 * channel event names that channel. Its EventQueue is removed from the bot on each return.
 */
import java.io.IOException;
import java.util.StringTokenizer;

public class LogOn extends Conversation
{
	private String server;
	private String username;
	private String password;
	private String homechannel;
	private EventQueue queue;

	public LogOn(ChatBot bot)
	{
		super(bot);

		server = bot.getProperty("login.server");
		username = bot.getProperty("login.username");
		password = bot.getProperty("login.password");
		homechannel = bot.getProperty("home.channel");
	}

	private boolean connectServer(String server)
		throws InterruptedException
	{
		// Attempts to connect to a BNET Server.
		try {
			bot.connect(server);

			// begin conversation.
			bot.send(""+ (char) 3 + (char) 4);

			bot.send(username + "\n");
			bot.send(password + "\n");

			if (waitEvent(30) == false) {
				bot.disconnect();
				return false;
			}
		} catch (IOException x) {
			bot.show(
				x.getClass().getName() + ":" +
				x.getMessage());
			return false;
		}

		bot.setConnected(true);
		return true;
	}

	public void converse() throws InterruptedException
	{
		// Created here rather than in the constructor, so only events after converse starts are
		// seen.
		queue = new EventQueue(bot);
		StringTokenizer st = new StringTokenizer(server, ";");
		while (true)
		{
			if (!st.hasMoreTokens())
			{
				bot.show("All connections failed");
				bot.removeChatListener(queue);
				return;
			}
			String host = st.nextToken();
			bot.show("Connecting to " + host + "...");

			// Logon operation.
			if (connectServer(host))
				break;
		}

		if (homechannel == null) {
			bot.show("Connected and Ready.");
			bot.removeChatListener(queue);
			return;
		}
		int attempts = 0;
		String channel = null;
		// At most 10 tries; the name is compared ignoring case, so "Home" matches "home", and a
		// timed-out wait gives null and another try.
		while (attempts++ < 10 && ((channel == null) || !channel.toLowerCase().equals(homechannel.toLowerCase()))) {
			send("/channel "+homechannel);
			channel = waitChannel(30);
			}

		bot.show("Connected and Ready.");
		bot.removeChatListener(queue);
	}

	protected String waitChannel(int time) throws InterruptedException
	{
		WaitEvent w = new WaitEvent()
			{
				public boolean doneWaiting(ChatEvent e)
				{
					if (e.nEventId == ChatEvent.CHANNEL)
						return true;
					else
						return false;
				}
			};
		if (queue.wait(w, time))
		{
			return w.getEvent().szEventText;
		}
		return null;
	}

	protected boolean waitEvent(int time) throws InterruptedException
	{
		return queue.wait(new WaitEvent()
			{
				public boolean doneWaiting(ChatEvent e)
				{
					if (e.nEventId >= 1000)
						return true;
					else
						return false;
				}
			}, time);
	}
}
