/*
 * Turns the bot's stream of chat events into callbacks. A reader thread takes each event from
 * getNextEvent and calls the hook for its ID; the hooks are no-ops here, so subclasses override
 * only the ones they need. Every event then goes to onMessage, which shows the raw event in debug
 * mode and forwards it to each registered ChatListener, such as an EventQueue. The loop has no
 * normal exit; an InterruptedException is caught and printed, which ends it.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class EventBot extends BnBot
{
	protected boolean debugmode = false;

	/**
	 * Vector methods are synchronized, so listeners can be added or removed from other threads
	 * while the reader runs.
	 */
	private Vector listeners;

	public EventBot()
	{
		listeners = new Vector();
	}

	public void addChatListener(ChatListener e)
	{
		listeners.addElement(e);
	}

	public void messageReaderLoop()
	{
		try
		{
			while (true)
			{
				ChatEvent e = getNextEvent();

				int eid = e.nEventId;
				String u = e.szSpeaker;
				long flags = e.uFlags;
				String s = e.szEventText;


				// An unchecked exception from a hook escapes the loop and ends the reader thread.
				switch (eid)
				{
				case ChatEvent.DISCONNECT:
					onDisconnect(s);
					break;

				case ChatEvent.NOID:
					onText(s);
					break;

				case ChatEvent.BROADCAST:
					onBroadcast(u,flags,s);
					break;

				case ChatEvent.CHANNEL:
					onChannel(u,flags,s);
					break;

				case ChatEvent.CHANNELFULL:
					onChannelFull(u,flags,s);
					break;

				case ChatEvent.CHANNELDOESNOTEXIST:
					onChannelDoesNotExist(u,flags,s);
					break;

				case ChatEvent.CHANNELRESTRICTED:
					onChannelRestricted(u,flags,s);
					break;

				case ChatEvent.WHISPERSENT:
					onWhisperSent(u,flags,s);
					break;

				case ChatEvent.ERROR:
					onError(u,flags,s);
					break;

				case ChatEvent.EMOTE:
					onEmote(u,flags,s);
					break;

				case ChatEvent.TALK:
					onTalk(u,flags,s);
					break;

				case ChatEvent.WHISPER:
					onWhisper(u,flags,s);
					break;

				case ChatEvent.JOIN:
					onJoin(u,flags,s);
					break;

				case ChatEvent.LEAVE:
					onLeave(u,flags,s);
					break;

				case ChatEvent.SHOWUSER:
					onShowUser(u,flags,s);
					break;

				case ChatEvent.USERFLAGS:
					onUserFlags(u,flags,s);
					break;

				case ChatEvent.INFO:
					onInfo(u,flags,s);
					break;

				case ChatEvent.UNIQUENAME:
					onUniqueName(u,flags,s);
					break;

				case ChatEvent.NULL:
					break;

				// Both sent-event IDs share the onOutput hook.
				case ChatEvent.MESSAGESENT:
				case ChatEvent.COMMANDSENT:
					onOutput(u,flags,s);
					break;

				case ChatEvent.LOGMESSAGE:
					// Log messages reach onText with the speaker prepended and a space between.
					onText(u + " " + s);
					break;
				default:
					System.out.println("Unhandled event ID " + eid);
				}
				// Runs for every event, including NULL and unrecognised IDs, after its hook
				// returns.
				onMessage(e);
			}
		}
		catch (InterruptedException x)
		{
			// reader thread is stopped
			x.printStackTrace();
		}
	}

	public void onBroadcast (String u, long flags, String s) {}
	public void onChannel (String u, long flags, String s)
	{}
	public void onChannelFull (String u, long flags, String s) {}
	public void onChannelDoesNotExist (String u, long flags, String s) {}
	public void onChannelRestricted (String u, long flags, String s) {}
	public void onDisconnect(String s) {}
	public void onEmote (String u, long flags, String s) {}
	public void onError (String u, long flags, String s) {}
	public void onInfo (String u, long flags, String s) {}
	public void onJoin (String u, long flags, String s) {}
	public void onLeave (String u, long flags, String s) {}
	public void onMessage(ChatEvent e)
	{
		// Log messages are left out of debug output.
		if (debugmode && (e.nEventId != ChatEvent.LOGMESSAGE))
			show(e.szEvent);

		// Each listener's exception is caught separately, so one failing listener does not stop
		// delivery to the rest.
		Enumeration en = listeners.elements();
		try
		{
			while (en.hasMoreElements())
			{
				ChatListener listener = (ChatListener) en.nextElement();
				try
				{
					listener.receiveChatEvent(e);
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
		}
		// The listener list may shrink while it is being enumerated.
		catch (NoSuchElementException x1) {}
	}
	public void onOutput (String u, long flags, String s) {}
	public void onShowUser (String u, long flags, String s) {}
	public void onTalk (String u, long flags, String s) {}
	public void onText(String s) {}
	public void onUniqueName (String u, long flags, String s) {}
	public void onUserFlags (String u, long flags, String s) {}
	public void onWhisper (String u, long flags, String s) {}
	public void onWhisperSent (String u, long flags, String s) {}

	public void removeChatListener(ChatListener e)
	{
		listeners.removeElement(e);
	}

	/**
	 * Each call starts a further thread running messageReaderLoop.
	 */
	public void startMessageLoop()
	{
		// reader thread setup
		Thread client = new Thread("MessageLoop:EventBot")
			{
				public void run()
				{
					messageReaderLoop();
				}
			};
		client.start();
	}
}
