/*
 * FIFO buffer of chat events, filled by the bot's listener calls and drained by a waiting
 * conversation. Each wait pops events from the front and discards any its WaitEvent rejects until
 * one is accepted.
 */
import java.util.Vector;

public class EventQueue implements ChatListener
{
	private Vector queue;

	public EventQueue(EventBot bot)
	{
		queue = new Vector();
		bot.addChatListener(this);
	}

	public void receiveChatEvent(ChatEvent e)
	{
		synchronized (queue)
		{
			queue.addElement(e);
			// Wakes one thread blocked in either wait method.
			queue.notify();
		}
	}

	public void removeAll() {
		queue.removeAllElements();
	}

	public void wait(WaitEvent w) throws InterruptedException
	{
		synchronized (queue)
		{
			while (true)
			{
				if (queue.size() > 0)
				{
					ChatEvent e = (ChatEvent) queue.firstElement();
					queue.removeElementAt(0);
					if (w.doneWaiting(e))
					{
						w.setEvent(e);
						return;
					}
				}
				else
					queue.wait();
			}
		}
	}

	public boolean wait(WaitEvent w, long seconds)
		throws InterruptedException
	{
		// Deadline in milliseconds, e.g. 30 seconds gives now plus 30000; each empty pass sleeps
		// only for the time left.
		long stop = System.currentTimeMillis() + seconds * 1000;
		for (long current = System.currentTimeMillis();
				stop > current;
				current = System.currentTimeMillis())
		{
			synchronized (queue)
			{
				if (queue.size() > 0)
				{
					ChatEvent e = (ChatEvent) queue.firstElement();
					queue.removeElementAt(0);
					if (w.doneWaiting(e))
					{
						w.setEvent(e);
						return true;
					}
				}
				else
					queue.wait(stop - current);
			}
		}
		return false;
	}
}
