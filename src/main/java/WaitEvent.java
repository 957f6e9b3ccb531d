/**
 * A test for an awaited chat event, holding the event that passed it.
 */
public abstract class WaitEvent
{
    private ChatEvent e = null;

    public abstract boolean doneWaiting(ChatEvent e);
    
    public ChatEvent getEvent()
    {
	return e;
    }

    public void setEvent(ChatEvent e)
    {
	this.e = e;
    }
}
