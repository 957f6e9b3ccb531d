/*
 * Checks run without any gateway, covering the rules the end-to-end checks rest on. They cover
 * ChatEvent parsing of server lines, the edges of each display filter, and ResponseFilter's
 * pairing of sent commands with server replies. They also cover how Conversation.send routes a
 * reply by the event's type, CommandProcessor's security levels, WaitBot's handling of an event
 * that arrives as a wait is set, and Tparser's grammar and reply limits. Posted events are read
 * back with getNextEvent, which blocks until one is queued. To show that nothing was posted, a
 * check posts its own marker with show and expects to read it next.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: event parsing, filters, reply routing, security and the reply bot. */
public class RulesTest
{
	static ChatEvent ev(String line)
	{
		return new ChatEvent(line);
	}

	/** A line the bot sent, as BnBot.sendln posts it from the given thread. */
	static ChatEvent sent(String thread, String text)
	{
		// Mirrors BnBot.sendln: a leading '/' marks a command and anything else a message, and the
		// speaker is the thread name.
		ChatEvent e = new ChatEvent(text.startsWith("/") ? ChatEvent.COMMANDSENT : ChatEvent.MESSAGESENT, text);
		e.szSpeaker = thread;
		return e;
	}

	/** The text of the bot's next event, after checking its id. */
	static String next(BnBot bot, int id) throws InterruptedException
	{
		ChatEvent e = bot.getNextEvent();
		// The event's text goes into the failure message.
		assertEquals(id, e.nEventId, e.toString());
		return e.szEventText;
	}

	@Test
	void chatEventParsing()
	{
		// The text runs from the first quote to the last, so inner quotes stay; the flag field
		// 0010 is hex, giving 16.
		ChatEvent e = ev("1005 TALK bob 0010 \"hi \"you\" there\"");
		assertEquals(1005, e.nEventId);
		assertEquals("TALK", e.szEventType);
		assertEquals("bob", e.szSpeaker);
		assertEquals(16, e.uFlags);
		assertEquals("hi \"you\" there", e.szEventText);

		// Without quotes, the text is the field after the flags, and any further fields are
		// dropped.
		e = ev("1001 USER bob 0030 [CHAT] more");
		assertEquals(48, e.uFlags);
		assertEquals("[CHAT]", e.szEventText);

		// Flags that aren't hex give 0 rather than an error.
		e = ev("1009 USER bob zz [CHAT]");
		assertEquals(0, e.uFlags);
		assertEquals("[CHAT]", e.szEventText);

		assertEquals(ChatEvent.EMPTY_FIELD, ev("1003 LEAVE bob 0010").szEventText);
		// A stray quote in the name field leaves empty text, unlike a missing field, which gives
		// EMPTY_FIELD.
		assertEquals("", ev("1002 JOIN bob\" 0010 [CHAT]").szEventText);

		// An id field that isn't a number gives id 0 and no speaker, yet the quoted text is still
		// read.
		e = ev("x1005 TALK bob 0010 \"t\"");
		assertEquals(0, e.nEventId);
		assertEquals(ChatEvent.EMPTY_FIELD, e.szSpeaker);
		assertEquals("t", e.szEventText);
	}

	static boolean passes(MessageFilter f, String text)
	{
		// A filter returns null to drop a line; only the text varies here.
		return f.filter(ev("1005 TALK bob 0010 \"x\""), text) != null;
	}

	@Test
	void displayFilterEdges()
	{
		MessageFilter f = new OrientalMessageFilter();
		// Two such characters in a row are dropped wherever they stand, while one alone passes.
		assertFalse(passes(f, "\u00c4\u00c4 hi"));
		assertFalse(passes(f, "hi \u00c4\u00c4"));
		assertTrue(passes(f, "\u00c4 hi"));
		assertTrue(passes(f, "plain hi"));

		f = new RepeatedCharacterMessageFilter(4);
		// A run of 4 letters passes and 5 is dropped, while dots are allowed a longer run.
		assertTrue(passes(f, "aaaa"));
		assertFalse(passes(f, "aaaaa"));
		assertTrue(passes(f, "wait........"));
		assertFalse(passes(f, "wait........."));

		f = new TooManyCapsMessageFilter(40, 3);
		// Two all-capital words pass and three are dropped; capitals only at word starts pass.
		assertTrue(passes(f, "HELLO THERE"));
		assertFalse(passes(f, "HELLO THERE you"));
		assertTrue(passes(f, "Hello There you"));

		f = new AllCapsMessageFilter(2);
		// Traced through acceptText: "HELLO" has no space, so its 1 word is below 2 and it passes.
		// "HELLO THERE!" has 2 words with capitals and no lower case, so it is dropped. One
		// lower-case "e" saves "HELLO THERe", and "123 456" has no capitals at all.
		assertTrue(passes(f, "HELLO"));
		assertFalse(passes(f, "HELLO THERE!"));
		assertTrue(passes(f, "HELLO THERe"));
		assertTrue(passes(f, "123 456"));

		f = new TooLongMessageFilter(160);
		// The limit of 160 characters is inclusive.
		assertTrue(passes(f, "x".repeat(160)));
		assertFalse(passes(f, "x".repeat(161)));

		f = new RepeatedMessageFilter();
		// Repeats are judged per speaker: b's same line passes, a's second "x" is dropped, and a
		// new text from a passes.
		assertNotNull(f.filter(ev("1005 TALK a 0010 \"x\""), "x"));
		assertNotNull(f.filter(ev("1005 TALK b 0010 \"x\""), "x"));
		assertNull(f.filter(ev("1005 TALK a 0010 \"x\""), "x"));
		assertNotNull(f.filter(ev("1005 TALK a 0010 \"y\""), "y"));
	}

	@Test
	void responseFilterPairsCommandsWithReplies() throws Exception
	{
		BnBot bot = new BnBot();
		// chat.userthread names the thread whose commands count as the user's; sent() sets thread
		// names directly, so no real threads are needed.
		bot.setProperty("chat.userthread", "user");
		ResponseFilter rf = new ResponseFilter(bot);

		// The bot's own /whois and its answer are hidden; the user's are shown.
		assertNull(rf.filter(sent("BuddyList", "/whois carol"), ""));
		assertNull(rf.filter(ev("1019 ERROR \"That user is not logged on.\""), ""));
		assertNotNull(rf.filter(sent("user", "/whois dave"), ""));
		assertNotNull(rf.filter(ev("1018 INFO \"dave is logged on in channel Chat.\""), ""));

		// A whisper shows one line: the bot's command, or the server's echo of the user's.
		assertNotNull(rf.filter(sent("Game", "/w bob hi"), ""));
		// The 1010 echo is hidden after the bot's own /w but shown after the user's, whose /w line
		// was hidden instead.
		assertNull(rf.filter(ev("1010 WHISPER bob 0010 \"hi\""), ""));
		assertNull(rf.filter(sent("user", "/w bob yo"), ""));
		assertNotNull(rf.filter(ev("1010 WHISPER bob 0010 \"yo\""), ""));

		// The user's /unsquelch takes its own reply, so the bot's /whois keeps its own.
		rf.filter(sent("user", "/unsquelch bob"), "");
		rf.filter(sent("BuddyList", "/whois carol"), "");
		// Replies pair with commands oldest first: the unsquelch reply matches the user's command
		// and is shown, then the whois reply matches the bot's and is hidden.
		assertNotNull(rf.filter(ev("1018 INFO \"bob has been unsquelched.\""), ""));
		assertNull(rf.filter(ev("1019 ERROR \"That user is not logged on.\""), ""));

		// A reply that doesn't fit the oldest command resets the queue.
		rf.filter(sent("Reconnect", "/who Chat"), "");
		rf.filter(sent("Reconnect", "/who Other"), "");
		assertNotNull(rf.filter(ev("1018 INFO \"There are currently 3 users in Chat.\""), ""));
		// The filter reports through the BnBot it was given, so its two log lines are read back in
		// order from that queue.
		assertEquals("/who Chat->There are currently 3 users in Chat.(/who  got There are currently)",
			next(bot, ChatEvent.LOGMESSAGE));
		assertEquals("Error! Response Filter Queue Out of Sync. Resetting...", next(bot, ChatEvent.LOGMESSAGE));
		assertNotNull(rf.filter(ev("1018 INFO \"Users in channel Other:\""), ""));

		// A dropped link clears the queue.
		rf.filter(sent("Reconnect", "/whois carol"), "");
		rf.filter(new ChatEvent(ChatEvent.DISCONNECT, "gone"), "");
		// After the disconnect, the whois reply has nothing queued to match and is shown.
		assertNotNull(rf.filter(ev("1018 INFO \"carol is logged on in channel Chat.\""), ""));
	}

	@Test
	void repliesGoBackTheWayTheCommandCame() throws Exception
	{
		// Never connected, so sendln only posts the sent line as an event, which next reads back.
		WaitBot bot = new WaitBot();
		Conversation c = new VersionInfo(bot);
		// A whisper's reply becomes a /w to its speaker, talk and emote replies go out as talk, a
		// local event's reply goes to the console with ">>", and an INFO line's reply goes
		// nowhere.
		c.send(ev("1004 WHISPER bob 0010 \"x\""), "a");
		assertEquals("/w bob a", next(bot, ChatEvent.COMMANDSENT));
		c.send(ev("1005 TALK bob 0010 \"x\""), "b");
		assertEquals("b", next(bot, ChatEvent.MESSAGESENT));
		c.send(ev("1023 EMOTE bob 0010 \"x\""), "c");
		assertEquals("c", next(bot, ChatEvent.MESSAGESENT));
		ChatEvent local = new ChatEvent(ChatEvent.LOCALMESSAGE, "x");
		c.send(local, "d");
		assertEquals(">>d", next(bot, ChatEvent.LOGMESSAGE));
		c.send(ev("1018 INFO \"x\""), "e");
		bot.show("nothing else");
		assertEquals("nothing else", next(bot, ChatEvent.LOGMESSAGE));
	}

	@Test
	void commandsNeedTheirSecurityLevel() throws Exception
	{
		WaitBot bot = new WaitBot();
		bot.setProperty("chat.prefixchar", ".");
		bot.setProperty("chat.owner", "boss");
		bot.setProperty("chat.authorized", "alice, bob");
		bot.setProperty("chat.local", " Local ");
		CommandProcessor cp = new CommandProcessor(bot, new BuddyCheck(bot, "boss"));

		// bob is authorized but not the owner, so .ADD is recognised in capitals yet refused; the
		// owner may .add but not .set. eve, and a line without the prefix, get no event at all.
		cp.processCommand(ev("1004 WHISPER bob 0010 \".ADD x\""), ".ADD x");
		assertEquals("/w bob Insufficient Security Privilege", next(bot, ChatEvent.COMMANDSENT));
		cp.processCommand(ev("1004 WHISPER boss 0010 \".add x\""), ".add x");
		assertEquals("/w boss Added 'x'", next(bot, ChatEvent.COMMANDSENT));
		cp.processCommand(ev("1004 WHISPER boss 0010 \".set a=b\""), ".set a=b");
		assertEquals("/w boss Insufficient Security Privilege", next(bot, ChatEvent.COMMANDSENT));
		cp.processCommand(ev("1004 WHISPER eve 0010 \".add x\""), ".add x");
		cp.processCommand(ev("1004 WHISPER boss 0010 \"add x\""), "add x");

		ChatEvent local = new ChatEvent(ChatEvent.LOCALMESSAGE, "");
		local.szSpeaker = " Local ";
		// A local event whose speaker equals chat.local may .set, and its reply goes to the
		// console.
		cp.processCommand(local, ".set a=b");
		assertEquals(">>a=b", next(bot, ChatEvent.LOGMESSAGE));
		cp.processCommand(local, ".source /no/such.cmd");
		assertEquals(">>Error: java.io.FileNotFoundException:/no/such.cmd (No such file or directory)",
			next(bot, ChatEvent.LOGMESSAGE));
		cp.processCommand(local, ".times 5 60");
		// The marker comes next, so .times posted nothing here.
		bot.show("nothing else");
		assertEquals("nothing else", next(bot, ChatEvent.LOGMESSAGE));
	}

	@Test
	void anEventJustAfterTheWaitIsSetIsNotLost() throws Exception
	{
		// The event is delivered from another thread right after the wait is registered and before
		// wait() can begin, the gap where a wakeup could be lost.
		WaitBot bot = new WaitBot()
		{
			public void addEvent(WaitEvent w)
			{
				super.addEvent(w);
				// The event comes once the waiter is set, before it has begun to wait.
				Thread t = new Thread(() -> receiveChatEvent(ev("1005 TALK bob 0010 \"x\"")));
				t.start();
				try
				{
					// The timeout keeps the check moving even if receiveChatEvent blocks on a lock
					// the waiter holds.
					t.join(300);
				}
				catch (InterruptedException x) {}
			}
		};
		WaitEvent w = new EventWaitEvent();
		Thread waiter = new Thread(() -> {
			try
			{
				bot.wait(w);
			}
			catch (InterruptedException x) {}
		});
		// As a daemon, a waiter stuck in wait can't keep the JVM alive; join(5000) and then
		// isAlive show whether it returned.
		waiter.setDaemon(true);
		waiter.start();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		assertEquals("x", w.getEvent().szEventText);
	}

	static boolean matches(String pattern, String text) throws Exception
	{
		return new Tparser.StringMatchParser().buildMatcher(pattern).compute(text);
	}

	@Test
	void patternGrammar() throws Exception
	{
		// & binds tighter than |, ! tighter than &.
		assertTrue(matches("a|b&c", "a"));
		assertFalse(matches("a|b&c", "b"));
		assertTrue(matches("a|b&c", "b c"));
		assertTrue(matches("!a&b", "b"));
		assertFalse(matches("!a&b", "a b"));
		// Parentheses override the precedence.
		assertFalse(matches("(a|b)&c", "a"));
		assertTrue(matches("(a|b)&c", "b c"));
		assertTrue(matches("!(a|b)", "c"));
		assertFalse(matches("!(a|b)", "b"));

		// Words and phrases match whole, unless * lifts the boundary.
		assertTrue(matches("good day", "a good day!"));
		assertTrue(matches("hi | hello & !bye", "hello, you"));
		// Words match only whole; '*' lifts the boundary on its side, so "*ing" needs the word to
		// end there and misses "ingot".
		assertFalse(matches("sing", "singing"));
		assertTrue(matches("sing*", "singing"));
		assertTrue(matches("*ing", "singing"));
		assertFalse(matches("*ing", "ingot"));

		// A dangling operator, an unmatched ')' and two operands with no operator between them all
		// fail to parse.
		for (String bad : new String[] {"a&", "&a", "a)", "a!b"})
			assertThrows(Tparser.ParseException.class, () -> matches(bad, "a"), bad);
	}

	@Test
	void replyLimits() throws Exception
	{
		// StringMatchTest is an inner class, so it is created through a parser instance.
		Tparser.StringMatchParser.StringMatchTest t = new Tparser.StringMatchParser().new StringMatchTest();
		t.setPattern("hi");
		t.setReply("Hello");
		assertEquals("That's too many times.",
			assertThrows(Tparser.NicenessException.class, () -> t.setDelay(11, 600)).getMessage());
		assertEquals("0 of 5 in 300 secs (0 total, mintime=30)", t.stats());
		assertEquals("That'd be rude.",
			assertThrows(Tparser.NicenessException.class, () -> t.setDelay(2, 30)).getMessage());
		assertEquals("0 of 2 in 60 secs (0 total, mintime=30)", t.stats());

		// "hi" must appear as a whole word; with a limit of 2, the third match throws instead of
		// replying.
		assertNull(t.getResponse("bye"));
		assertEquals("Hello", t.getResponse("hi there"));
		assertEquals("Hello", t.getResponse("oh hi"));
		assertThrows(Tparser.NicenessException.class, () -> t.getResponse("hi"));

		// With a reply in capitals, the window goes from 60 to 180 secs and mintime from 30 to 90.
		t.setReply("HEY THERE");
		assertEquals("0 of 2 in 180 secs (0 total, mintime=90)", t.stats());
	}
}
