/*
 * End-to-end checks that start a real ChatBot against a local ChatGateway on a free port, log a
 * second client in as BotOwner, and watch the bot two ways: through the chat lines that client
 * receives and through the Swing window the bot opens. up() starts the gateway thread and logs the
 * owner in. Most tests then call start(), which writes a properties file into the temp directory,
 * runs the bot and waits for both the console's ready line and the owner's JOIN line. Window
 * content is read and driven only on the event thread through invokeAndWait. Each wait is bounded,
 * so a failing check reports the console or the received lines instead of hanging.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job: a real ChatBot on the stand-in gateway, driven by a second client and its window. */
public class ChatBotJobsTest
{
	/**
	 * JUnit gives each test a fresh directory, so properties, command files and logs never carry
	 * over from one test to the next.
	 */
	@TempDir
	Path dir;
	ChatGateway gw;
	Client owner;
	ChatBot bot;
	Frame frame;
	Path props;

	@BeforeEach
	void up() throws Exception
	{
		// Port 0 lets the gateway take any free port; getPort() then gives the port it chose,
		// which every properties file and client connects to.
		gw = new ChatGateway(0);
		// The gateway runs on its own thread so the test thread stays free to connect clients and
		// drive the window.
		new Thread(gw).start();
		// The owner logs in before any bot, so it is already in the channel when the bot's JOIN
		// line arrives.
		owner = new Client("BotOwner");
	}

	@AfterEach
	void down() throws Exception
	{
		// Every window still displayable gets the same WINDOW_CLOSING event a user's close button
		// sends, so each window's own handler decides how its bot ends.
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable())
				close(f);
		owner.close();
		gw.close();
	}

	/** Starts a bot like a spawned one (its window only disconnects) and waits for its logon. */
	void start(String extra, String cmdFile) throws Exception
	{
		launch(extra, cmdFile);
		// Waiting for the console line is not enough on its own: the owner's expect for the JOIN
		// also moves its mark past the logon, so later expects only see lines that come after it.
		waitConsole(frame, "Connected and Ready.");
		owner.expect("1002 JOIN ChatBot 0010 [CHAT]");
	}

	void launch(String extra, String cmdFile) throws Exception
	{
		// The login keys come first and extra is appended last; Properties keeps the last value of
		// a repeated key, so extra can override login.server, as startAndLogOn does.
		props = dir.resolve("bot.properties");
		Files.writeString(props, "login.server=localhost:" + gw.getPort()
			+ "\nlogin.username=ChatBot\nlogin.password=pw\nhome.channel=Chat\nchat.prefixchar=.\n"
			+ "chat.owner=BotOwner\nchat.authorized=alice\nchat.minigame.enabled=true\n" + extra);
		// This snapshot of the existing windows lets newFrame pick out the one this run opens.
		List<Frame> old = Arrays.asList(Frame.getFrames());
		bot = new ChatBot();
		bot.run(props.toString(), cmdFile, false);
		frame = newFrame(old);
	}

	static Frame newFrame(List<Frame> old) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds; the sleep sits in the loop's update
		// step, so the first check happens at once.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Frame f : Frame.getFrames())
				if (!old.contains(f))
					return f;
		// fail always throws; its generic return type only lets the method compile.
		return fail("no new window");
	}

	static void close(Frame f) throws Exception
	{
		// The event is dispatched on the event thread, and invokeAndWait returns only after the
		// window's listeners have handled it.
		SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Searches the whole component tree depth first and keeps matches in child order, so index 0
	 * is the first one found; the callers rely on that for the console pane, the user list and the
	 * two text fields.
	 */
	static <T> List<T> all(Container c, Class<T> type)
	{
		Vector<T> v = new Vector<>();
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
				v.add(type.cast(k));
			if (k instanceof Container)
				v.addAll(all((Container) k, type));
		}
		return v;
	}

	static String console(Frame f) throws Exception
	{
		String[] t = new String[1];
		// Swing text is read on the event thread, and the one-element array carries the result out
		// of the lambda.
		SwingUtilities.invokeAndWait(() -> t[0] = all(f, JTextPane.class).get(0).getText());
		return t[0];
	}

	static void waitConsole(Frame f, String part) throws Exception
	{
		// About ten seconds of 50 ms polls; on failure the whole console goes into the message.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			if (console(f).contains(part))
				return;
		fail("console lacks '" + part + "':\n" + console(f));
	}

	void waitConsole(String part) throws Exception
	{
		waitConsole(frame, part);
	}

	/** Colour of the console text at the first place of part. */
	Color colour(String part) throws Exception
	{
		Color[] c = new Color[1];
		SwingUtilities.invokeAndWait(() -> {
			JTextPane tp = all(frame, JTextPane.class).get(0);
			StyledDocument doc = tp.getStyledDocument();
			// This takes the attributes of the single character at the first place of part. In
			// consoleColours, '<BotOwner> hi all' gives the colour of the tag's '<' and 'hi all\n'
			// gives the colour of the message's first letter, so the tag and the text are checked
			// separately.
			c[0] = StyleConstants.getForeground(doc.getCharacterElement(tp.getText().indexOf(part)).getAttributes());
		});
		return c[0];
	}

	List<Object> users() throws Exception
	{
		Vector<Object> v = new Vector<>();
		SwingUtilities.invokeAndWait(() -> {
			// The first JList is the user list; its entries are compared with strings such as
			// "[CHAT]BotOwner(16)".
			JList l = all(frame, JList.class).get(0);
			for (int i = 0; i < l.getModel().getSize(); i++)
				v.add(l.getModel().getElementAt(i));
		});
		return v;
	}

	void waitUsers(String... names) throws Exception
	{
		// Lists are compared in order, so the position of each user is checked too; the final
		// assertEquals shows both lists if the wait ran out.
		for (int i = 0; i < 200 && !users().equals(Arrays.asList(names)); i++)
			Thread.sleep(50);
		assertEquals(Arrays.asList(names), users());
	}

	/** Enters a line into the input field (0) or the Command field (1). */
	void type(int field, String line) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Index 0 is the input field and index 1 the Command field, by their order in the
			// window.
			JTextField f = all(frame, JTextField.class).get(field);
			f.setText(line);
			// Fires the field's action listeners as pressing Enter would.
			f.postActionEvent();
		});
	}

	void click(String button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Every button with that text is clicked, not just the first one.
			for (JButton b : all(frame, JButton.class))
				if (b.getText().equals(button))
					b.doClick();
		});
	}

	/** A person's pause: the bot's waits take a moment to be set again after each answer. */
	static void pause() throws InterruptedException
	{
		Thread.sleep(300);
	}

	/** A second client of the stand-in, as "nc localhost 6112" would be. */
	class Client
	{
		Socket s;
		Vector<String> lines = new Vector<>();
		/**
		 * Index just past the last line matched; a match moves it on, so no line satisfies two
		 * expects, and lines skipped between the old mark and the match are passed over for good.
		 */
		int mark = 0;

		Client(String name) throws IOException, InterruptedException
		{
			s = new Socket(InetAddress.getLoopbackAddress(), gw.getPort());
			// The reader thread adds each line under the list's lock and wakes any waiting expect;
			// it ends quietly once the socket closes.
			new Thread(() -> {
				try
				{
					BufferedReader in = new BufferedReader(
						new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					for (String l; (l = in.readLine()) != null;)
						synchronized (lines)
						{
							lines.add(l);
							lines.notifyAll();
						}
				}
				catch (IOException x) {}
			}).start();
			// The name and the password are each sent as a line; waiting for the 2010 NAME line
			// confirms the logon and moves the mark past it.
			say(name);
			say("password");
			expect("2010 NAME " + name);
		}

		void say(String line) throws IOException
		{
			s.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}

		void tell(String line) throws IOException
		{
			say("/w ChatBot " + line);
		}

		String expect(String part) throws InterruptedException
		{
			return expect(part, 10000);
		}

		/** The next line, after the last one expected, that holds part. */
		String expect(String part, long ms) throws InterruptedException
		{
			// The deadline is fixed, so waking for lines that don't match shortens the remaining
			// wait instead of restarting it.
			long end = System.currentTimeMillis() + ms;
			synchronized (lines)
			{
				while (true)
				{
					for (int i = mark; i < lines.size(); i++)
						if (lines.get(i).contains(part))
						{
							mark = i + 1;
							return lines.get(i);
						}
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return fail("no line with '" + part + "' in " + lines);
					lines.wait(left);
				}
			}
		}

		long count(String part)
		{
			synchronized (lines)
			{
				// Counts over every line ever received and ignores mark.
				return lines.stream().filter(l -> l.contains(part)).count();
			}
		}

		void close() throws IOException
		{
			s.close();
		}
	}

	@Test
	void startAndLogOn() throws Exception
	{
		int dead;
		// Binding port 0 and closing the socket again gives a local port that nothing listens on
		// any more.
		try (ServerSocket ss = new ServerSocket(0))
		{
			dead = ss.getLocalPort();
		}
		// The two servers are separated by ';': the dead one is listed first, and the bot must go
		// on to the gateway.
		start("login.server=localhost:" + dead + ";localhost:" + gw.getPort() + "\n", null);
		String c = console(frame);
		// The order of the two "Connecting to" lines shows the servers are tried in the listed
		// order.
		assertTrue(c.indexOf("Connecting to localhost:" + dead + "...") < c.indexOf("Connecting to localhost:" + gw.getPort() + "..."), c);
		assertEquals(2, all(frame, JTextField.class).size());
		assertEquals("Command:", all(frame, JLabel.class).get(0).getText());
		List<String> buttons = all(frame, JButton.class).stream().map(JButton::getText).toList();
		assertTrue(buttons.containsAll(List.of("Ignore Last", "Quit")), buttons.toString());

		Frame first = frame;
		// The second bot's only server is dead: it still opens its own window and reports the
		// failure there.
		launch("login.server=localhost:" + dead + "\n", null);
		assertNotSame(first, frame);
		waitConsole("All connections failed");
	}

	@Test
	void consoleColours() throws Exception
	{
		start("", null);
		// carol logs in so that /whois carol later has someone logged on.
		new Client("carol");
		owner.say("hi all");
		waitConsole("<BotOwner> hi all");
		// A talk line's speaker tag is yellow and its text white.
		assertEquals(Color.yellow, colour("<BotOwner> hi all"));
		assertEquals(Color.white, colour("hi all\n"));
		owner.tell("psst");
		waitConsole("<From BotOwner> psst");
		owner.say("/me waves");
		waitConsole("<BotOwner waves>");
		// A line the gateway broadcasts is shown under the ***Gateway*** tag.
		gw.broadcast("maintenance soon");
		waitConsole("***Gateway*** maintenance soon");
		type(0, "/w BotOwner back");
		waitConsole("<To BotOwner> back");
		type(0, "/whois carol");
		waitConsole("carol is logged on in channel Chat.");
		// The server's info reply is yellow, its error reply red, and the bot's own talk cyan.
		assertEquals(Color.yellow, colour("carol is logged on"));
		type(0, "/bogus");
		waitConsole("That is not a valid command.");
		assertEquals(Color.red, colour("That is not a valid command."));
		type(0, "my own line");
		waitConsole("<ChatBot> my own line");
		assertEquals(Color.cyan, colour("<ChatBot> my own line"));
		// A reply to the Command field goes to the console with the ">>" prefix.
		type(1, ".set chat.note=local");
		waitConsole(">>chat.note=local");
	}

	@Test
	void userList() throws Exception
	{
		start("", null);
		// Each entry is the product tag, the name and the flags in decimal: flag field 0010 is hex
		// for 16, and the 48 after /ignore is hex 0030.
		waitUsers("[CHAT]BotOwner(16)", "[CHAT]ChatBot(16)");
		Client carol = new Client("carol");
		waitUsers("[CHAT]BotOwner(16)", "[CHAT]ChatBot(16)", "[CHAT]carol(16)");
		type(0, "/ignore BotOwner");
		// The entry whose flags changed moves to the end of the list.
		waitUsers("[CHAT]ChatBot(16)", "[CHAT]carol(16)", "[CHAT]BotOwner(48)");
		carol.close();
		waitUsers("[CHAT]ChatBot(16)", "[CHAT]BotOwner(48)");
		type(0, "/join Elsewhere");
		waitUsers("[CHAT]ChatBot(16)");
	}

	@Test
	void displayFilters() throws Exception
	{
		start("", null);
		// Each line exercises one display filter. All caps is tagged [CAPS] and shown grey, mixed
		// case passes, the second "same" is dropped and the Ä line is dropped. "last" shows that
		// every earlier line has been handled.
		owner.say("HELLO THERE");
		owner.say("Hello there");
		owner.say("same");
		owner.say("same");
		owner.say("\u00c4\u00c4 hi");
		owner.say("last");
		waitConsole("<BotOwner> last");
		String c = console(frame);
		assertTrue(c.contains("[CAPS]<BotOwner> HELLO THERE"), c);
		assertEquals(Color.gray, colour("<BotOwner> HELLO THERE"));
		assertTrue(c.contains("\n<BotOwner> Hello there"), c);
		// The first and last places are equal, so the repeated line appears once.
		assertEquals(c.indexOf("<BotOwner> same"), c.lastIndexOf("<BotOwner> same"), c);
		assertFalse(c.contains("\u00c4"), c);

		// The bot's own /whois and its answer are hidden, its whisper to the owner is shown.
		owner.tell(".add carol");
		owner.tell(".check");
		// Waiting for the owner's whisper makes sure the check, with its /whois, has finished
		// before the console is read.
		owner.expect("carol is off");
		waitConsole("/w BotOwner carol is off");
		c = console(frame);
		assertFalse(c.contains("/whois carol"), c);
		assertFalse(c.contains("not logged on"), c);
	}

	@Test
	void inputField() throws Exception
	{
		start("", null);
		type(0, "hello all");
		// Plain input goes out as talk and /w as a whisper; the owner sees them as 1005 and 1004
		// lines from ChatBot.
		owner.expect("1005 TALK ChatBot 0010 \"hello all\"");
		type(0, "/w BotOwner just you");
		owner.expect("1004 WHISPER ChatBot 0010 \"just you\"");
	}

	@Test
	void commandField() throws Exception
	{
		start("", null);
		type(1, ".set chat.echomode=true");
		waitConsole(">>chat.echomode=true");
		type(1, ".set chat.nothing");
		// An unset key shows the literal {undefined value}, the default of BnBot.getProperty.
		waitConsole(">>chat.nothing={undefined value}");
		// save writes the properties back to the file given to run, keeping the values loaded from
		// it.
		type(1, "save");
		String saved = Files.readString(props);
		assertTrue(saved.contains("chat.echomode=true"), saved);
		assertTrue(saved.contains("chat.owner=BotOwner"), saved);
	}

	@Test
	void chatCommands() throws Exception
	{
		start("", null);
		// alice is listed in chat.authorized and eve is not, which gives three levels alongside
		// the owner.
		Client alice = new Client("alice");
		Client eve = new Client("eve");
		owner.tell(".send /me obeys");
		owner.expect("1023 EMOTE ChatBot 0010 \"obeys\"");
		alice.tell(".shutdown");
		alice.expect("1004 WHISPER ChatBot 0010 \"Insufficient Security Privilege\"");
		// eve gets no answer at all, so the echo of her own whisper is awaited instead, and the
		// count below shows that no reply reached her.
		eve.tell(".add eve");
		eve.expect("1010 WHISPER ChatBot");
		// A command works in channel talk too, and its answer comes back as talk.
		owner.say(".authorize eve");
		owner.expect("1005 TALK ChatBot 0010 \"Authorized 'alice;eve'.\"");
		assertEquals(0, eve.count("1004 WHISPER ChatBot"));
		eve.tell(".add eve");
		eve.expect("1004 WHISPER ChatBot 0010 \"Insufficient Security Privilege\"");
		// An emote that starts with the prefix is also read as a command; .setauthorize replaces
		// the list, where .authorize appended to it.
		owner.say("/me .setauthorize bob");
		owner.expect("1005 TALK ChatBot 0010 \"Authorized 'bob'.\"");
		// Over chat even the owner may not .set, while the Command field can change the owner with
		// .setowner.
		owner.tell(".set chat.owner=eve");
		owner.expect("Insufficient Security Privilege");
		type(1, ".setowner eve");
		waitConsole(">>Owner is 'eve'.");
		// eve is now the owner, so her .add succeeds.
		eve.tell(".add bob");
		eve.expect("1004 WHISPER ChatBot 0010 \"Added 'bob'\"");
	}

	@Test
	void commandFile() throws Exception
	{
		Path cmd = dir.resolve("start.cmd");
		// run processes the given command file at start, and .source runs another one later from
		// the Command field.
		Files.writeString(cmd, ".set chat.notalk=true\n");
		start("", cmd.toString());
		waitConsole("Processing Command File '" + cmd + "'...");
		waitConsole(">>chat.notalk=true");
		Path later = dir.resolve("later.cmd");
		Files.writeString(later, ".set chat.notalk=false\n.authorize carol\n");
		type(1, ".source " + later);
		waitConsole(">>chat.notalk=false");
		// .authorize appends to the "alice" from the properties, joined with ';'.
		waitConsole(">>Authorized 'alice;carol'.");
	}

	@Test
	void modes() throws Exception
	{
		// This answer is sent to whispers in notalk mode.
		start("chat.whisperresponse=Busy, ask BotOwner.\n", null);
		Client carol = new Client("carol");
		type(1, ".echo");
		carol.say("anyone here?");
		// Echo mode forwards channel talk to the owner as speaker:text.
		owner.expect("1004 WHISPER ChatBot 0010 \"carol:anyone here?\"");
		type(1, ".notalk");
		carol.tell("hello");
		carol.expect("1004 WHISPER ChatBot 0010 \"Busy, ask BotOwner.\"");
		type(1, ".passwhispers");
		carol.tell("again");
		// passwhispers forwards whispers to the owner as <speaker>:text, and carol's count of one
		// shows the busy answer stopped in this mode.
		owner.expect("1004 WHISPER ChatBot 0010 \"<carol>:again\"");
		assertEquals(1, carol.count("Busy"));
		type(1, ".debug");
		carol.say("raw please");
		// Debug mode shows the raw server line on the console.
		waitConsole("1005 TALK carol 0010 \"raw please\"");
	}

	@Test
	void replyBot() throws Exception
	{
		start("", null);
		owner.tell(".enable r1");
		owner.expect("1005 TALK ChatBot 0010 \"Bot mode ready.\"");
		// The pattern means hello and not bye: "Hello, bye" must get no reply, while "hello bot"
		// must.
		owner.tell(".test hello&!bye");
		owner.expect("\"Set Pattern 'hello&!bye'.\"");
		owner.tell(".reply HI THERE");
		owner.expect("\"Set reply 'HI THERE'.\"");
		owner.tell(".stats");
		owner.expect("\"[0]0 of 5 in 450 secs (0 total, mintime=90)\"");
		owner.say("Hello, bye");
		owner.say("hello bot");
		// expect passes over lines without "HI THERE", and the line it returns must be that reply;
		// the count at the end shows that only one came.
		assertEquals("1005 TALK ChatBot 0010 \"HI THERE\"", owner.expect("HI THERE"));
		owner.tell(".times 11 600");
		// The refusal reaches the owner with the exception's class name.
		owner.expect("\"Error: Tparser$NicenessException:That's too many times.\"");
		owner.tell(".index 1");
		// Index 1 holds no pattern or reply yet.
		owner.expect("\"[1]null -> null\"");
		owner.tell(".times 2 60");
		owner.expect("\"Set to 2 in 60 secs.\"");
		owner.tell(".index 0");
		owner.expect("\"[0]hello&!bye -> HI THERE\"");
		owner.tell(".disable");
		// Once disabled, "hello again" must get no reply.
		pause();
		owner.tell("hello again");
		owner.tell(".stats");
		// Waiting for the stats answer makes sure "hello again" was handled before counting.
		owner.expect("\"[0]");
		assertEquals(1, owner.count("\"HI THERE\""));
	}

	@Test
	void buddyList() throws Exception
	{
		// chat.testers.list gives the names that ".list testers" checks.
		start("chat.testers.list=alice;carol\n", null);
		owner.tell(".add carol");
		owner.expect("\"Added 'carol'\"");
		owner.tell(".check");
		// The state changes from unknown to off, so the owner is told.
		owner.expect("1004 WHISPER ChatBot 0010 \"carol is off\"");
		new Client("carol");
		owner.tell(".check");
		// Only changes are whispered, so this line shows the state went from off to on.
		owner.expect("1004 WHISPER ChatBot 0010 \"carol is on\"");
		owner.tell(".show");
		owner.expect("\"Buddies: carol(on)\"");
		owner.tell(".list testers");
		owner.expect("\"On: carol\"");
		owner.tell(".remove carol");
		owner.expect("\"Removed 'carol'\"");
		owner.tell(".add dave");
		// .resetbuddy empties the list, so .show names nobody.
		owner.tell(".resetbuddy");
		owner.tell(".show");
		owner.expect("\"Buddies:\"");
	}

	@Test
	void miniGame() throws Exception
	{
		start("", null);
		owner.tell(".startgame");
		owner.expect("\"Welcome to Guardians Journy\"");
		owner.expect("\"Hit n to go north\"");
		pause();
		// The pause before each move lets the game set its next wait first.
		owner.tell("n");
		owner.expect("\"you went north\"");
		owner.expect("\"You are at (2,1)\"");
		owner.expect("\"Hit n to go north\"");
		pause();
		owner.tell("e");
		owner.expect("\"impassible\"");
		pause();
		owner.tell("quit");
		owner.expect("\"Thank-You for playing Guardians Journy\"");
	}

	@Test
	void versionReplies() throws Exception
	{
		start("", null);
		// A whispered "version" is answered as talk, and "owner" as a whisper.
		owner.tell("version");
		String reply = owner.expect("version 1.0");
		assertTrue(reply.startsWith("1005 TALK ChatBot 0010 \""), reply);
		pause();
		owner.tell("owner");
		owner.expect("1004 WHISPER ChatBot 0010 \"Under control of BotOwner.\"");
	}

	@Test
	void logFile() throws Exception
	{
		Path log = dir.resolve("chat.log");
		// This line must survive: the log is appended to, not replaced.
		Files.writeString(log, "earlier run\n");
		start("chat.logfile=" + log + "\n", null);
		owner.say("log me");
		waitConsole("<BotOwner> log me");
		// Closing the window ends the bot; the file is then read until the line shows up.
		close(frame);
		String text = "";
		for (int i = 0; i < 100 && !text.contains("log me"); i++, Thread.sleep(50))
			text = Files.readString(log);
		assertTrue(text.startsWith("earlier run\n"), text);
		// The entry is its own line, starting with a digit and ending in " BotOwner:log me".
		assertTrue(text.matches("(?s).*\n\\d[^\n]* BotOwner:log me\n.*"), text);
	}

	@Test
	void ignoreLast() throws Exception
	{
		// With chat.ignoremessage set, Ignore Last also sends the emote to the channel.
		start("chat.ignoremessage=true\n", null);
		owner.say("first");
		waitConsole("<BotOwner> first");
		click("Ignore Last");
		owner.expect("1023 EMOTE ChatBot 0010 \"accidentally ignores BotOwner\"");
		waitConsole("BotOwner has been squelched.");
		owner.say("unheard");
		// A second click undoes the squelch; "unheard" came while squelched and never shows.
		click("Ignore Last");
		waitConsole("BotOwner has been unsquelched.");
		owner.say("heard");
		waitConsole("<BotOwner> heard");
		assertFalse(console(frame).contains("unheard"));
	}

	@Test
	void spawnedWindowOnlyDisconnects() throws Exception
	{
		start("", null);
		List<Frame> old = Arrays.asList(Frame.getFrames());
		// spawn starts a second bot, ChatBot#2, with its own window.
		type(1, "spawn");
		owner.expect("1002 JOIN ChatBot#2 0010 [CHAT]");
		close(newFrame(old));
		// Closing the spawned window makes only that bot leave; the first one still answers.
		owner.expect("1003 LEAVE ChatBot#2 0010");
		owner.tell("owner");
		owner.expect("Under control of BotOwner.");
	}

	@Test
	void autoReconnect() throws Exception
	{
		start("", null);
		// The listener count before the drop must come back after the reconnect, so no logon
		// leaves a listener behind.
		int n = listeners();
		bot.disconnect();
		owner.expect("1003 LEAVE ChatBot 0010");
		waitConsole("Auto-reconnect required.");
		// The reconnect may take longer than the usual ten seconds, so this wait is 45 seconds.
		owner.expect("1002 JOIN ChatBot 0010 [CHAT]", 45000);
		waitConsole("Auto-reconnect activated.");
		// The logon's event queue leaves with it.
		for (int i = 0; i < 100 && listeners() != n; i++)
			Thread.sleep(50);
		assertEquals(n, listeners());
	}

	int listeners() throws Exception
	{
		// Read by reflection, since the field is not reachable otherwise.
		Field f = EventBot.class.getDeclaredField("listeners");
		f.setAccessible(true);
		return ((Vector<?>) f.get(bot)).size();
	}

	@Test
	void runOpensAnEmptyWindow() throws Exception
	{
		List<Frame> old = Arrays.asList(Frame.getFrames());
		// With no arguments, Run opens a frame whose content pane has no components.
		Run.main(new String[0]);
		JFrame f = (JFrame) newFrame(old);
		for (int i = 0; i < 100 && !f.isShowing(); i++)
			Thread.sleep(50);
		assertTrue(f.isShowing());
		assertEquals(0, f.getContentPane().getComponentCount());
	}
}
