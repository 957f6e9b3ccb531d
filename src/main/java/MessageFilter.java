/**
 * Inteface to client-side message filters
 */
public interface MessageFilter
{
	/**
	 * Test out message filter
	 * @param ev event from incoming chat event
	 * @param szText message text (possibly pre-flitered)
	 * @return message text (possibly filtered) or <NULL> if message should be blocked
	 */
	public abstract String filter(ChatEvent ev, String szText);
};
