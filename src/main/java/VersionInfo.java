/**
 * Answers whispers in an endless loop, matching text case-insensitively: version gets a fixed
 * version line, owner gets a reply to the sender naming the chat.owner property, and other text
 * gets no reply. Its event accepts only whispers with non-null text and speaker, so the text reads
 * below never see null.
 */
public class VersionInfo extends Conversation
{
    public VersionInfo(WaitBot b)
    {
	super(b);
    }

    protected static class VersionEvent extends WaitEvent
    {
	public boolean doneWaiting(ChatEvent e)
	{
	    if ((e != null) &&
		(e.szEventText != null) && 
		(e.szSpeaker != null) &&
		(e.nEventId == ChatEvent.WHISPER)) {
		return true;
	    } else {
		return false;
	    }
	}
    }

    /**
     * public void converse()
     *         throws InterruptedException
     * establishes conversation on behalf of bot
     */
    public void converse()
        throws InterruptedException
    {
	WaitEvent e = new VersionEvent();
	while (true) {
	    bot.wait(e);
	    if (e.getEvent().szEventText.equalsIgnoreCase("version")) {
		send("GUbot version 1.0 programmed by BotKeeper");
	    } else if (e.getEvent().szEventText.equalsIgnoreCase("owner")) {
		send(e.getEvent(),
		     "Under control of " + bot.getProperty("chat.owner") + ".");
	    } else if (e.getEvent().szEventText.equalsIgnoreCase("shutdown") &&
		       (e.getEvent().szSpeaker.equalsIgnoreCase("BotKeeper"))) {
	    }
	}
    }
}
