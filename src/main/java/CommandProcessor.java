/*
 * Waits on its own EventQueue for talk, emote or whisper text that starts with the configured
 * prefix character. It splits off the first word as the command and the rest as its parameter, and
 * ranks the speaker from the bot's authorized, owner and local properties. A permitted command
 * runs through a numeric switch that edits bot properties, drives a BuddyCheck, starts or stops a
 * Tparser thread, runs script files or starts a minigame. The returned text, or an error built
 * from the exception, goes back through Conversation.send. The constructor must set the static
 * prefix before any command table is built, because every command name embeds it.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

public class CommandProcessor extends Conversation
{
	private boolean done = false;
	private EventQueue queue;
	private static char PREFIX_CHAR;
	private Thread rt = null;
	/**
	 * Set by the first ENABLE and never cleared, so the pattern, reply, index, times and stats
	 * commands keep acting on the last parser even after DISABLE; before any ENABLE they do
	 * nothing and send no reply.
	 */
	private Tparser rs = null;
	private BuddyCheck bc;

	/**
	 * Command codes used only as switch labels, grouped by hundreds; the typed names are bound to
	 * them in the table built by processCommand(ChatEvent, String).
	 */
	public static final int SEND = 101;
	public static final int AUTHORIZE = 102;
	public static final int SETAUTHORIZE = 103;
	public static final int SETOWNER = 104;
	public static final int SET = 105;

	public static final int LOADSCRIPT = 110;

	public static final int SHUTDOWN = 120;

	public static final int SETPATTERN = 201;
	public static final int SETREPLY = 202;
	public static final int SETINDEX = 203;
	public static final int SETTIMEPERIOD = 204;
	public static final int REPORTSTATS = 205;
	public static final int ENABLE = 210;
	public static final int DISABLE = 211;

	public static final int ADDBUDDY=301;
	public static final int REMOVEBUDDY=302;
	public static final int CHECKBUDDY=303;
	public static final int SHOWBUDDY=304;
	public static final int RESETBUDDY=305;

	public static final int LISTSHOW=310;
	public static final int LISTSHOWTESTERS=311;
	public static final int LISTSHOWUMS=312;

	public static final int WHISPER = 401;
	public static final int TALK = 402;
	public static final int DEBUG = 403;
	public static final int ECHO = 404;
	public static final int MINIGAME = 500;

	public CommandProcessor(WaitBot bot, BuddyCheck bc)
	{
		super(bot);
		PREFIX_CHAR = bot.getProperty("chat.prefixchar").charAt(0);
		// The queue registers itself as a chat listener here, so events that arrive before
		// converse starts are buffered.
		queue = new EventQueue(bot);

		this.bc = bc;
	}

	public void converse() throws InterruptedException
	{
		// One wait event is reused for the whole loop; EventQueue.wait returns only after
		// doneWaiting has accepted an event and stored its text, and every event it rejects is
		// dropped from the queue.
		CommandWaitEvent w = new CommandWaitEvent(PREFIX_CHAR);
		while (!done)
		{
			queue.wait(w);
			if (w.getString() != null)
				processCommand(w.getEvent(), w.getString());
		}
	}

	/**
	 * Runs one command by code and returns the reply text, or null when nothing should be sent;
	 * exceptions pass to the caller, which turns them into an error reply.
	 */
	public String processCommand(ChatEvent e, int command, String param)
		throws Exception
	{
		String u = e.szSpeaker;
		switch (command)
		{
		case SEND:
			bot.sendln(param);
			break;
		case AUTHORIZE:
			bot.setProperty("chat.authorized",
				bot.getProperty("chat.authorized") + ";" + param);
			return "Authorized '" + bot.getProperty("chat.authorized") + "'.";
		case SETAUTHORIZE:
			bot.setProperty("chat.authorized", param);
			return "Authorized '" + bot.getProperty("chat.authorized") + "'.";
		case SETOWNER:			
			bot.setProperty("chat.owner", param);
			System.out.println("Owner is now " + bot.getProperty("chat.owner"));
			return "Owner is '" + bot.getProperty("chat.owner") + "'.";
		case LOADSCRIPT:
			if (param != null)
			{
				// Each line runs through the text overload with the same event, so it needs the
				// prefix, is checked against the original speaker's privilege and sends its own
				// reply; a script may source another.
				BufferedReader buf = new BufferedReader(new FileReader(param));
				String line;
				while ((line = buf.readLine()) != null)
				{
					processCommand(e, line);
				}
				buf.close();
			}
			break;

		case SHUTDOWN:
			((ChatBot)bot).shutdown(true);
			break;

		case SETPATTERN:
			// This and the other parser commands need ENABLE to have run first; otherwise the
			// break leads to return null and no reply.
			if (rs != null)
			{
				rs.setString(param);
				return "Set Pattern '" + param + "'.";
			}
			break;

		case SETREPLY:
			if (rs != null)
			{
				rs.setReply(param);
				return "Set reply '" + param + "'.";
			}
			break;

		case SETINDEX:
			if (rs != null)
				return rs.selectIndex(new Integer(param));
			break;

		case SETTIMEPERIOD:
			if (rs != null)
			{
				StringTokenizer st = new StringTokenizer(param);
				// Expects two whitespace-separated integers, e.g. "5 60" gives times=5, period=60; a
				// missing token or non-number throws and is reported as an error.
				int times = new Integer(st.nextToken()).intValue();
				int period = new Integer(st.nextToken()).intValue();
				rs.setDelay(times, period);
				return "Set to " +
					times + " in " + period + " secs.";
			}
			break;

		case REPORTSTATS:
			if (rs != null)
				return rs.stats();
			break;

		case ENABLE:
			if (rt != null)
				rt.interrupt();
			// The parameter becomes the new thread's name, and rs is assigned inside the
			// constructor call so the parser commands reach the new instance.
			rt = new Thread((rs = new Tparser(bot)), param);
			rt.start();
			break;

		case DISABLE:
			if (rt != null)
				rt.interrupt();
			break;

		case ADDBUDDY:
			bc.addUser(param);
			return "Added '" + param + "'";

		case REMOVEBUDDY:
			bc.removeUser(param);
			return "Removed '" + param + "'";

		case CHECKBUDDY:
			bc.checkUsers();
			break;

		case SHOWBUDDY:
			bc.showUsers("/w "+u+" ");
			break;

		case RESETBUDDY:
			bc.removeAll();
			break;

		case LISTSHOWTESTERS:   //show only the UMs that are testers
			// Reuses LISTSHOW with a fixed list name and ignores the nested result; both
			// shortcuts, like list itself, need no privilege.
			processCommand(e,LISTSHOW,"testers");
			break;

		case LISTSHOWUMS:   //show only UMs
			processCommand(e,LISTSHOW,"ums");
			break;

		case LISTSHOW:   //show who is in list AND online
			String listname = bot.getProperty("chat." + param + ".list");
			if (listname != "{undefined value}")
					bc.showOnUsers("/w "+u+" ", listname);
			break;


		case WHISPER:
			if ("true".equalsIgnoreCase(bot.getProperty("chat.passwhispers")))
				bot.setProperty("chat.passwhispers", "false");
			else
				bot.setProperty("chat.passwhispers", "true");
			break;

		case TALK:
			// Boolean(String) is true only for "true" ignoring case, so "TRUE" becomes "false"
			// while "yes" or an unset value becomes "true".
			bot.setProperty("chat.notalk",
			(new Boolean(!(new Boolean(bot.getProperty("chat.notalk"))).booleanValue())).toString());
			break;

		case DEBUG:
			if ("true".equalsIgnoreCase(bot.getProperty("chat.debugmode")))
				bot.setProperty("chat.debugmode", "false");
			else
				bot.setProperty("chat.debugmode", "true");
			break;


		case ECHO:
			bot.setProperty("chat.echomode",
			(new Boolean(!(new Boolean(bot.getProperty("chat.echomode"))).booleanValue())).toString());
			break;

		case SET:
			{
				// Report the resulting value.
				int eq = param.indexOf("=");
				// Without '=' the parameter is only a key to read, e.g. "chat.owner" returns
				// "chat.owner=" plus its value.
				if (eq == -1)
					return param + "=" + bot.getProperty(param);

				// Splits at the first '=', so "a=b=c" sets key "a" to "b=c"; the reply reads the
				// value back after setting it.
				String key = param.substring(0, eq);
				String value = param.substring(eq+1);
				bot.setProperty(key, value);
				return key + "=" + bot.getProperty(key);
			}
		case MINIGAME:
			// A missing property reads as "{undefined value}", so the game stays off.
			if(bot.getProperty("chat.minigame.enabled").equals("true"))
			{
				System.out.println("Starting game...");
				(new Thread(new MiniGame(bot, u), "Game")).start();
			}
		break;

		}

		return null;
	}

	public void processCommand(ChatEvent e, String cmd) throws InterruptedException
	{
		String u = e.szSpeaker;
		if (cmd == null || u == null)
			return;

		// Required privilege per command; a speaker qualifies at that level or above, e.g. an
		// authorized user (3) may run test but not send (5), and the owner (9) may run both but
		// not debug or set (10).
		Command commands[] = {
		new Command("send", SEND, 5),
		new Command("test", SETPATTERN, 3),
		new Command("reply", SETREPLY, 3),
		new Command("index", SETINDEX, 3),
		new Command("times", SETTIMEPERIOD, 5),
		new Command("stats", REPORTSTATS, 3),
		new Command("enable", ENABLE, 9),
		new Command("disable", DISABLE, 9),
		new Command("authorize", AUTHORIZE, 9),
		new Command("debug", DEBUG, 10),
		new Command("echo", ECHO, 9),
		new Command("notalk", TALK, 9),
		new Command("passwhispers", WHISPER, 9),
		new Command("setauthorize", SETAUTHORIZE, 9),
		new Command("setowner", SETOWNER, 10),
		new Command("add", ADDBUDDY, 9),
		new Command("remove", REMOVEBUDDY, 9),
		new Command("check", CHECKBUDDY, 9),
		new Command("show", SHOWBUDDY, 9),
		new Command("set", SET, 10),
		new Command("resetbuddy", RESETBUDDY, 9),
		new Command("source", LOADSCRIPT, 10),
		new Command("testers", LISTSHOWTESTERS, 0),
		new Command("ums", LISTSHOWUMS, 0),
		new Command("list", LISTSHOW, 0),
		new Command("startgame", MINIGAME, 0),
		new Command("shutdown", SHUTDOWN, 9)
		};

		String msg = null;

		// Get the command text;
		String param = "";
		// Splits at the first space and lowercases only the command word, e.g. "Add Bob Smith"
		// gives command "add" and parameter "Bob Smith"; with no space the parameter stays empty.
		int x = cmd.indexOf(' ');
		if (x != -1)
		{
			param = cmd.substring(x+1);
			cmd = cmd.substring(0, x).toLowerCase();
		}
		else
			cmd = cmd.toLowerCase();

		// Authorize or not?
		int security = 0;
		// Three checks run in order, each overriding the last: 3 for a name in chat.authorized
		// (split on ';', ',' or space, case ignored), 9 for the owner, 10 for the local user;
		// anyone else stays at 0.
		for (StringTokenizer st = new StringTokenizer(
				bot.getProperty("chat.authorized"), ";, "); st.hasMoreTokens();)
		{
			String user = st.nextToken();

			if (user != null && u.equalsIgnoreCase(user))
				security = 3;
		}

		if (bot.getProperty("chat.owner") != null
			&& u.equalsIgnoreCase(bot.getProperty("chat.owner")))
			security = 9;

		if (bot.getProperty("chat.local") != null
			&& u.equalsIgnoreCase(bot.getProperty("chat.local")))
			security = 10;

		// Find the command.
		for (int i = 0; i < commands.length; i++)
		{
			if (!cmd.equals(commands[i].commandName))
				continue;

			// A command is found.
			// Check if user is authorized.
			if (security >= commands[i].securityLevel)
				try
				{
					msg = processCommand(e, commands[i].commandNumber, param);
				}
				catch (Exception x1)
				{
					msg = "Error: " + x1.getClass().getName() + ":" + x1.getMessage();
				}
			else
				msg = "Insufficient Security Privilege";
			break;
		}
		// Speakers at level 0 never get a reply, not even the privilege refusal, although open
		// commands such as list still run for them.
		if (msg != null && security > 0)
			send(e,msg);
		return;
	}

	protected static class CommandWaitEvent extends WaitEvent
	{
		char prefix;
		String waitString = null;

		public CommandWaitEvent(char prefix)
		{
			this.prefix = prefix;
		}

		public boolean doneWaiting(ChatEvent e)
		{
			// Only emote, talk and whisper events whose text starts with the prefix are accepted.
			if (e != null &&
					e.szEventText != null &&
					(e.nEventId == ChatEvent.EMOTE ||
					 e.nEventId == ChatEvent.TALK ||
					 e.nEventId == ChatEvent.WHISPER) &&
					e.szEventText.length() > 0 &&
					e.szEventText.charAt(0) == prefix)
			{
				waitString = e.szEventText;
				return true;
			}
			return false;
		}

		public String getString()
		{
			return waitString;
		}
	}

	private static class Command
	{
		public String commandName;
		public int commandNumber;
		public int securityLevel;

		public Command(String commandName, int commandNumber, int securityLevel)
		{
			// Stores the name with the prefix, e.g. prefix '!' turns "send" into "!send", so it
			// matches the raw chat text.
			this.commandName = PREFIX_CHAR + commandName;
			this.commandNumber = commandNumber;
			this.securityLevel = securityLevel;
		}
	}
}
