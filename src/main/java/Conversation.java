/*
 * Base for a dialogue run on its own thread: run calls the subclass's converse and, on any
 * exception, shows the thread name with the exception's class and message. It prints a stack trace
 * only for exceptions other than IOException and InterruptedException. Helpers send replies routed
 * by event type and wait for chat text that contains any of several strings.
 */
import java.io.IOException;

public abstract class Conversation implements Runnable {
	protected WaitBot bot;
	public Conversation(WaitBot bot) {
		this.bot = bot;
	}
	public abstract void converse() throws IOException, InterruptedException;
	public void run() {
		try {
			converse();
		} catch (IOException x) {
			bot.show(Thread.currentThread().getName()
					+ ": Terminated by "
				+ x.getClass().getName() + ": "
				+ x.getMessage());
		} catch (InterruptedException x) {
			bot.show(Thread.currentThread().getName()
					+ ": Terminated by "
				+ x.getClass().getName() + ": "
				+ x.getMessage());
		} catch (Exception x) {
			bot.show(Thread.currentThread().getName()
					+ ": Terminated by "
				+ x.getClass().getName() + ": "
				+ x.getMessage());
			x.printStackTrace();
		}
	}

	/**
	 * Replies go back the way the command came in: a whisper gets a whisper, talk and emote go to
	 * the channel, and local messages go to the local display; other IDs are dropped.
	 */
	protected void send(ChatEvent e, String s) throws InterruptedException {
		if (e.nEventId == ChatEvent.WHISPER) {
			bot.sendln("/w " + e.szSpeaker + " " + s);
		} else if (e.nEventId == ChatEvent.TALK) {
			bot.sendln(s);
		} else if (e.nEventId == ChatEvent.EMOTE) {
			bot.sendln(s);
		} else if (e.nEventId == ChatEvent.LOCALMESSAGE) {
			bot.show(">>"+s);
		}
	}

	protected void send(String s) throws InterruptedException {
		bot.sendln(s);
	}

	/**
	 * Returns the index of the matched string, or -1 when bot.wait reports that no event matched
	 * in time.
	 */
	protected int wait(String[] s, int time) throws InterruptedException {
		StringWaitEvent w = new StringWaitEvent(s);
		if (bot.wait(w, time)) {
			return w.getValue();
		}
		return -1;
	}

	protected static class StringWaitEvent extends WaitEvent {
		String[] waitStrings;
		int waitValue = -1;
		String waitString = null;

		public StringWaitEvent(String[] ws) {
			waitStrings = ws;
		}

		public boolean doneWaiting(ChatEvent e) {
			if (e == null ||
					e.szEventText == null || waitStrings == null)
				return false;

			String lowertext = e.szEventText.toLowerCase();
			// Case-insensitive substring test in array order, so the first listed match wins: with
			// {"yes","no"} the text "No, yes" gives 0; null entries are skipped.
			for (int i = 0; i < waitStrings.length; i++)
				if (waitStrings[i] != null && lowertext.indexOf(waitStrings[i].toLowerCase()) != -1) {
					// Keeps the lowercased text, not the original.
					waitString = lowertext;
					waitValue = i;
					return true;
				}
			return false;
		}

		public String getString() {
			return waitString;
		}

		public int getValue() {
			return waitValue;
		}
	}
}
