import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Buddy list; a background check whispers the owner when a buddy logs on or off.
 */
public class BuddyCheck extends Conversation
{
	private String owner;
	/**
	 * states runs parallel to buddies; every add and remove touches both at the same index.
	 */
	private Vector buddies = new Vector();
	/** "on", "off" or "unknown", by the index of the buddy. */
	private Vector states = new Vector();

	public BuddyCheck(WaitBot bot, String owner)
	{
		super(bot);
		this.owner = owner;
	}

	private int find(String user)
	{
		// Matching ignores case, so a name differing only in case is not added twice.
		for (int i = 0; i < buddies.size(); i++)
			if (buddies.elementAt(i).toString().equalsIgnoreCase(user))
				return i;
		return -1;
	}

	public synchronized void addUser(String user)
	{
		if (find(user) == -1)
		{
			buddies.addElement(user);
			states.addElement("unknown");
		}
	}

	public synchronized void removeUser(String user)
	{
		int n = find(user);
		if (n != -1)
		{
			buddies.removeElementAt(n);
			states.removeElementAt(n);
		}
	}

	public synchronized void removeAll()
	{
		buddies.removeAllElements();
		states.removeAllElements();
	}

	/** Asks the server where the user is; "unknown" when no answer comes. */
	private String whois(String user) throws InterruptedException
	{
		// "not logged on" comes first, since it holds "logged on".
		StringWaitEvent w = new StringWaitEvent(new String[] {"not logged on", "logged on"});
		// Set under its lock before the /whois goes out, so no answer can be missed.
		synchronized (w)
		{
			bot.addEvent(w);
			send("/whois " + user);
			// Waits at most ten seconds; if nothing matched, the switch below gives "unknown".
			w.wait(10000);
		}
		// Removed whether or not an answer came.
		bot.removeEvent(w);
		switch (w.getValue())
		{
		// Cases 0 and 1 follow the order of the strings given to the wait.
		case 0:
			return "off";
		case 1:
			return "on";
		}
		return "unknown";
	}

	/** Whispers the owner each buddy whose state changed since the last check. */
	public synchronized void checkUsers() throws InterruptedException
	{
		// Holds the lock across every whois, up to ten seconds each, so adding and removing
		// buddies wait meanwhile.
		for (int n = 0; n < buddies.size(); n++)
		{
			String state = whois(buddies.elementAt(n).toString());
			// "unknown" never overwrites a known state. A new buddy starts as "unknown", so its
			// first real state is always whispered.
			if (!state.equals("unknown") && !state.equals(states.elementAt(n)))
			{
				states.setElementAt(state, n);
				send("/w " + owner + " " + buddies.elementAt(n) + " is " + state);
			}
		}
	}

	public synchronized void showUsers(String prefix) throws InterruptedException
	{
		String sz = "Buddies:";
		for (int n = 0; n < buddies.size(); n++)
			sz += " " + buddies.elementAt(n) + "(" + states.elementAt(n) + ")";
		send(prefix + sz);
	}

	/** Names are separated as in chat.authorized; only those logged on are listed. */
	public synchronized void showOnUsers(String prefix, String names) throws InterruptedException
	{
		String sz = "On:";
		// Names split on semicolon, comma or space; empty tokens are skipped.
		for (StringTokenizer st = new StringTokenizer(names, ";, "); st.hasMoreTokens();)
		{
			String user = st.nextToken();
			if (whois(user).equals("on"))
				sz += " " + user;
		}
		send(prefix + sz);
	}

	public void converse() throws InterruptedException
	{
		while (true)
		{
			// The first check runs only after the first two-minute sleep.
			Thread.sleep(120000);
			checkUsers();
		}
	}
}
