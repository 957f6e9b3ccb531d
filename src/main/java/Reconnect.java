/**
 * Autoreconnector
 */
public class Reconnect extends Conversation
{
 	/** queued events to wait on */
	private EventQueue queue;

	public Reconnect(ChatBot bot)
	{
		super(bot);
		
		// create event queue
		queue = new EventQueue(bot);
	}

	/** @see Conversation#converse */
	public void converse() throws InterruptedException
	{
		bot.show("Auto reconnect- enabled");
		while (true)
		{
			// Negative ids mean the link dropped; 0 means nothing arrived within the timeout.
			int nEvent = waitAnyEvent(300);
			// did we receive a chat-event or timeout
			if (nEvent < 0)
			{
				bot.show("Auto-reconnect required.");
				bot.disconnect();
				try
				{
					// An interrupt during the pause is only printed, so the reconnect still
					// proceeds.
					Thread.sleep(30000);
				}
				catch(InterruptedException e) 
				{
					e.printStackTrace();
				}
				bot.show("Auto-reconnect activated.");
				new LogOn((ChatBot)bot).converse();
				// Clears events queued before logon so they aren't mistaken for fresh activity.
				queue.removeAll();
			}
			else if (nEvent == 0)
			{
				bot.show("Timeout");
				send("/users");
				// After a /users probe, any id below 1000, including a 0 timeout, is taken as no
				// response and forces a reconnect.
				if (waitAnyEvent(30) < 1000)
				{
					bot.show("No response. Disconnecting...");
					bot.disconnect();
					try
					{
						Thread.sleep(15000);
					}
					catch(InterruptedException e) 
					{
						e.printStackTrace();
					}
					bot.show("Auto-reconnect activated.");
					new LogOn((ChatBot)bot).converse();
					queue.removeAll();
				}
			}
		}	
	}

	/** 
	 * Wait for any chat events
	 * @param timeout timout
	 * @return event id or 0 for timeout
	 */
	protected int waitAnyEvent(int timeout) throws InterruptedException
	{
		WaitEvent we = new WaitEvent()
					{
		               	public boolean doneWaiting(ChatEvent ce)
						{
							// Accepts chat events (1000 and above) and negative connection events
							// alike.
							if (ce.nEventId >= 1000 || ce.nEventId < 0)
		                   	{
		                   		// got any chat event
		                        return true;
		                   	}
		                   	return false;
						}
		            };
		// A timeout leaves getEvent null, which is reported as 0.
		queue.wait(we, timeout);
		ChatEvent evt = we.getEvent();
		if (evt != null)
			return evt.nEventId;
		return 0;
	}

	/**
	 * Wait event catching bnet event
	 * @param timeout timout
	 * @return <BOOL> true if event found, otherwise timeout condition
	 */
	protected boolean waitEvent(int timeout) throws InterruptedException 
	{
		return queue.wait(new WaitEvent()
		                   {
		                       public boolean doneWaiting(ChatEvent ce)
		                       {
		                           if (ce.nEventId >= 1000)
		                           {
		                               // got a bnet event
		                               return true;
		                           }
		                           return false;
		                       }
		                   }, timeout);
	}

	/**
	 * Wait event for any non-event rep
	 * @return <BOOL> always true
	 */
	protected boolean waitNonEvent() throws InterruptedException 
	{
		queue.wait(new WaitEvent()
		                   {
		                       public boolean doneWaiting(ChatEvent ce)
		                       {
		                           if (ce.nEventId < 0)
		                           {
									System.out.println("Found: " + ce);
		                               // got a non-event
		                               return true;
		                           }
		                           return false;
		                       }
		                   });
		return true;
	}
}
