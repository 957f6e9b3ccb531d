/**
 * Message string function to look for excessive caps
 */
public class TooManyCapsMessageFilter extends MessageTextFilter
{
	/** Excessive caps test parameters */
	private int maxpercent = 40, minwords = 3;

	public TooManyCapsMessageFilter(int maxpercent, int minwords)
	{
		this.maxpercent = maxpercent;
		this.minwords = minwords;
	}

	/**
	 * @param text message
	 * @return <BOOL> true if text accepted for display, false = too many caps
	 */
	public boolean acceptText(String text)
	{
		// Words are counted as separators plus one, so an empty string counts as one word.
		int nWordCount = 1, nCapCount = 0;
		for (int ni = 0; ni < text.length(); ++ni)
		{
			char ch = text.charAt( ni);
			if (Character.isUpperCase(ch))
				++nCapCount;
			if (Character.isSpaceChar (ch))
				++nWordCount;
		}
		// Short messages skip the ratio, which also avoids dividing by zero on empty text when
		// minwords is above 1; "HELLO THERE you" is 10 of 15 characters, 66 percent.
		return nWordCount < minwords
			|| ((nCapCount*100)/text.length()) <= maxpercent;
	}
};
