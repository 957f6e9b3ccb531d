/**
 * Message text filter makes sure primary filters (caps) can't be
 * bypassed using repeated single characters
 */
public class RepeatedCharacterMessageFilter extends MessageTextFilter
{
	private int maxcount = 4;

	/** Create repeated character filter object */
	public RepeatedCharacterMessageFilter(int maxcount)
	{
		this.maxcount = maxcount;
	}

	/**
	 * @return <BOOL> true if message allowed, false if message should be blocked
	 */
	protected boolean acceptText(String szText)
	{
		// check for string with too many repeated characters that they could bypass
		// other filters
		char theCharacter = 0;
		int count = 0;
		for (int i = 0; i < szText.length(); ++i)
		{
			char nextCharacter = szText.charAt(i);
			if (nextCharacter == theCharacter)
			{
				// Counting starts at 1, so with maxcount 4 a fifth identical character blocks; '.'
				// blocks at the ninth.
				if (++count > ((theCharacter == '.') ? maxcount*2 : maxcount))
				{
					// '.' may repeat twice as often as other characters
					return false;
				}
			}
			else
			{
				theCharacter = nextCharacter;
				count = 1;
			}
		}
		return true;
	}
};
