/**
 * Simple interface to inner class string filter
 * Filter will pass message through if <em>acceptText</em> returns true
 */
public abstract class MessageTextFilter implements MessageFilter
{
	/**
	 * @param szText message text
	 * @return <BOOL> true if message allowed, false if message should be blocked
	 */
	protected boolean acceptText(String szText)
	{
		// Default accepts everything, so a subclass that only overrides filterText still sees
		// every message.
		return true;
	}

	/**
	 * MessageFilter- test event filter
	 * @param ev chat event
	 * @param szText message text
	 * @return message filter results
	 */
	public String filter(ChatEvent ev, String szText)
	{
		// A null from acceptText blocks the message outright; filterText runs only on accepted
		// text, so subclasses may override either step independently.
		return acceptText(szText) ? filterText(szText) : null;
	}

	/**
	 * Message filter (if acceptText() returns true)
	 * @param szText message text
	 * @return message text (possibly filtered) or <NULL> if message should be blocked
	 */
	protected String filterText(String szText)
	{
		return szText;
	}
};
