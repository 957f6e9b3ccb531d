import java.util.Vector;

/**
 * Response filter (filter command responses)
 */
public class ResponseFilter implements MessageFilter
{
	private BnBot bot;										// bot server connection
	private boolean ignore = false;							// ignore all responses
	private ChatEvent active = null;						// command matched to current response
	private Vector responseSent = new Vector();				// commands awaiting responses
	/**
	 * Indexes here drive the switches below; reordering entries changes which responses are
	 * matched.
	 */
	private String bnetcommands[] =
	{  "/m ", "/msg ", "/w ", "/whisper ",					// whisper  (0-3)
	   "/me ",												// emote    (4)
	   "/ignore ", "/squelch ","/unignore ", "/unsquelch ",	// ignore   (5-8)
	   "/whois ", "/whereis ", 								// who is   (9-10)
	   "/who ",	"/time ", "/users " };		                // who      (11-13)
	/**
	 * Indexes here are the nIndex values tested in the switches below.
	 */
	private String responsekey[] =
	{   "That user is not logged on.", "has been squelched", // (0-1)
		"has been unsquelched", "logged on",				 // (2-3)
		"Users in channel",									 // channel users (4) 
		"Battle.net time:",									 // battle.net time (5)
		"There are currently",								 // full user list (6)
		"That channel does not exist.",                      // enter channel error (7)
		"You can't squelch yourself",                        // ignore add self error (8)
		"What do you want to say?"};                         // (9)
	
	public ResponseFilter( BnBot bot)	
	{
		this.bot = bot;
	}
	
	public String filter(ChatEvent ev,String szText)
	{
		return responseFilter( ev) ? null : szText;
	}
	public boolean responseFilter( ChatEvent ev)
	{    
		if (ev.nEventId == ChatEvent.COMMANDSENT)
		{
			// test ignore all event-text (whisper)
			for (int nIndex = 0; nIndex < bnetcommands.length; nIndex++)
			{
				if (ev.szEventText.toLowerCase().startsWith(bnetcommands[nIndex]))
				{
                	// The bot's own whisper, emote and ignore commands (0-8) are shown and its others
                	// hidden; the thread owner's are the reverse.
                	boolean bIgnore = nIndex <= 8;		// ignore filter commands
					// Emotes get no server reply, so they are not queued for matching.
					if (nIndex != 4)					// don't emote
						responseSent.addElement(ev);	// single messages only
					if (ev.szSpeaker.equalsIgnoreCase(bot.getProperty("chat.userthread")))
                    	bIgnore = !bIgnore;				// ignore non-thread owner
                    return !bIgnore;
				}
			}
		}
		else if (ev.nEventId < 0)
		{
			// clear filter queue
			responseSent.removeAllElements();
            ignore = false;
		}
		else if (ev.nEventId == ChatEvent.INFO || ev.nEventId == ChatEvent.ERROR)
		{
			for (int nIndex = 0; nIndex < responsekey.length; nIndex++)
			{
				// suppress responses
				if (ev.szEventText.indexOf( responsekey[nIndex]) != -1
					&& responseSent.size() > 0)
				{
					// Responses are paired with sent commands strictly in order, oldest first.
					active = (ChatEvent)responseSent.firstElement();
					responseSent.removeElementAt(0);
					for (int nSentIndex = 0; nSentIndex < bnetcommands.length; nSentIndex++)
					{
						if (active.szEventText.toLowerCase().startsWith(bnetcommands[nSentIndex]))
						{
							boolean bKey = false;
							switch (nSentIndex)
							{
								case 0:                                     // user message (e.g./m)
								case 1:
								case 2:
								case 3: 
									// A whisper's valid replies are "not logged on" or "What do
									// you want to say?".
									bKey = nIndex == 0 || nIndex == 9; break;
                                case 5:                                     // user ignore
								case 6: 
									bKey = nIndex == 0 || nIndex == 8||nIndex==1; break;
                                case 7:                                     // user unignore
								case 8: 
									bKey = nIndex == 0 || nIndex == 2; break;
								case 9:                                     // user not found
								case 10: 
									bKey = nIndex == 0 || nIndex == 3; break;
								case 11:                                     // full user list
									bKey = nIndex == 4 || nIndex == 7; break;
                                case 12:                                    // battle.net time
									bKey = nIndex == 5; break;
                                case 13:                                    // battle.net users
									bKey = nIndex == 6; break;
							}                                    
							if (bKey)
							{
								// ignore if not our response
                            	if (active.szSpeaker.equalsIgnoreCase(bot.getProperty("chat.userthread")))
                                	ignore = false;
                                else
                                	ignore = true;
			                    // A match leaves the loop before the out-of-sync reset below.
			                    break;
							}
							// Reached only when the reply text doesn't fit the command; the whole
							// queue is cleared to resynchronise.
							bot.show(active.szEventText + "->" + ev.szEventText
                                    + "(" + bnetcommands[nSentIndex] + " got "
                                    + responsekey[nIndex] + ")");
                            bot.show("Error! Response Filter Queue Out of Sync. Resetting...");
                            responseSent.removeAllElements();
                            ignore = false; break;
						}
                    }
					// At most one queued command is consumed per response event.
					break;
				}
			}
			// The ignore flag persists between events, so continuation lines of a response keep
			// the same verdict.
			return ignore;
		}
		else if (ev.nEventId == ChatEvent.WHISPERSENT)
		{
			// verify whisper response
			if (responseSent.size() > 0)
			{
				active = (ChatEvent)responseSent.firstElement();
				responseSent.removeElementAt(0);
				for (int nSentIndex = 0; nSentIndex < bnetcommands.length; nSentIndex++)
				{
					if (active.szEventText.toLowerCase().startsWith(bnetcommands[nSentIndex]))
					{
						// Only whisper commands expect a WHISPERSENT echo; any other head of queue
						// means the queue is out of step.
						if (nSentIndex <= 3)
						{
							// ignore if not our response
				      		if (active.szSpeaker.equalsIgnoreCase(bot.getProperty("chat.userthread")))
				       			ignore = false;
				   			else
				       			ignore = true;
                       	}
						else
						{
							bot.show("Error! Response Filter Queue Out of Sync ("
							         + bnetcommands[nSentIndex] + " got whisper. Resetting...");
							responseSent.removeAllElements();
							ignore = false;
						}
                       	break;
					}
				}
			};
			return ignore;
		}
		return false;
	}
}
