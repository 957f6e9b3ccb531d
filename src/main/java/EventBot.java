import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class EventBot extends BnBot
{
	protected boolean debugmode = false;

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
				// Every event is dispatched to its own handler and then also passed to onMessage,
				// so listeners see all events, even unhandled ones.
				ChatEvent e = getNextEvent();

				int eid = e.nEventId;
				String u = e.szSpeaker;
				long flags = e.uFlags;
				String s = e.szEventText;


				switch (eid)
				{
				case -2:
					onDisconnect(s);
					break;

				case -1:
					onText(s);
					break;

				case 1006:
					onBroadcast(u,flags,s);
					break;

				case 1007:
					onChannel(u,flags,s);
					break;

				case 1013:
					onChannelFull(u,flags,s);
					break;

				case 1014:
					onChannelDoesNotExist(u,flags,s);
					break;

				case 1015:
					onChannelRestricted(u,flags,s);
					break;

				case 1010:
					onWhisperSent(u,flags,s);
					break;

				case 1019:
					onError(u,flags,s);
					break;

				case 1023:
					onEmote(u,flags,s);
					break;

				case 1005:
					onTalk(u,flags,s);
					break;

				case 1004:
					onWhisper(u,flags,s);
					break;

				case 1002:
					onJoin(u,flags,s);
					break;

				case 1003:
					onLeave(u,flags,s);
					break;

				case 1001:
					onShowUser(u,flags,s);
					break;

				case 1009:
					onUserFlags(u,flags,s);
					break;

				case 1018:
					onInfo(u,flags,s);
					break;

				case 2010:
					onUniqueName(u,flags,s);
					break;

				case 2000:
					break;

				case 1:
				case 2:
					onOutput(u,flags,s);
					break;

				// The speaker is put in front of the text before it goes to onText.
				case 101:
					onText(u + " " + s);
					break;
				default:
					System.out.println("Unhandled event ID " + eid);
				}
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
		String s = e.szEvent;
		// Event 101 is left out of debug output.
		if (debugmode && (e.nEventId != 101))
			show(s);

		Enumeration events = listeners.elements();
		try
		{
			while (events.hasMoreElements())
			{
				ChatListener event = (ChatListener) events.nextElement();
				try
				{
					event.receiveChatEvent(e);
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
	 * Events are read on a separate thread, so handlers and listeners run on that thread, not the
	 * caller's.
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
