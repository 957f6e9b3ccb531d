/**
 * Accepts any event with a positive ID and rejects zero or negative ones.
 */
public class EventWaitEvent extends WaitEvent {
	public boolean doneWaiting(ChatEvent e) {
		if (e.nEventId > 0)
			return true;
		else
			return false;
	}
}
