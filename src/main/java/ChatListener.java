/**
 * Simple interface for receiving chat events.
 */
public interface ChatListener {
	/**
	 * Called when chat event is incoming.
	 * 
	 * @param event The chat event we're being notified of.
	 */
	void receiveChatEvent (ChatEvent event);
}
