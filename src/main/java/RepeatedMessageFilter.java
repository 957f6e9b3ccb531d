/*
 * Blocks a message equal to its speaker's previous text, keeping each speaker's latest text in a
 * map.
 */
import java.util.HashMap;

/**
 * Filter repeated message spam
 */
public class RepeatedMessageFilter implements MessageFilter
{
	private HashMap map = new HashMap();
	
	public String filter(ChatEvent ev, String szText)
	{
		String szSpeaker = ev.szSpeaker;
		String szLastText = (String)map.get( szSpeaker);
		boolean bLastSame = (szLastText != null) && szText.equals( szLastText);
		// Saved before returning, so further repeats stay blocked.
		map.put( szSpeaker.intern(), szText.intern());
		return bLastSame ? null : szText;
    }
}
