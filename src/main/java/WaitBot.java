/*
 * Lets a conversation thread block until a chat event satisfies a WaitEvent: the waiter registers
 * the event and sleeps on its monitor, and the bot's own listener tests every registered event
 * against each incoming chat event, storing the event and waking the waiter when it matches.
 */
import java.util.Enumeration;
import java.util.Vector;

public class WaitBot
    extends EventBot
    implements ChatListener
{
    private Vector events = new Vector();

    public WaitBot()
    {
	addChatListener(this);
    }

    public void addEvent(WaitEvent e)
    {
	synchronized(events) {
	    events.addElement(e);
	}
    }

    public void receiveChatEvent(ChatEvent e)
    {
	synchronized(events) {
	    Enumeration en = events.elements();
	    while (en.hasMoreElements()) {
		WaitEvent r = (WaitEvent)en.nextElement();
		if (r.doneWaiting(e)) {
		    synchronized(r) {
			r.setEvent(e);
			r.notify();
		    }
		}
	    }
	}
    }

    public void removeEvent(WaitEvent e)
    {
	synchronized(events) {
	    events.removeElement(e);
	}
    }

    public void wait(WaitEvent e)
        throws InterruptedException
    {
	// Registered under the waiter's lock, so an event arriving before wait() begins waits for it.
	synchronized (e) {
	    addEvent(e);
	    e.wait();
	}
	removeEvent(e);
    }

    public boolean wait(WaitEvent e, long secs)
        throws InterruptedException
    {
	synchronized (e) {
	    addEvent(e);
	    // Zero seconds means Object.wait(0), which waits without limit.
	    e.wait(secs * 1000);
	}
	removeEvent(e);
	return e.getEvent() != null;
    }
}
