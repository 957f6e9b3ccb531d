/**
 * Message string function to look for all caps
 */
public class AllCapsMessageFilter extends MessageTextFilter
{
	/** Fewest words for the test to apply */
	private int minwords = 2;

	public AllCapsMessageFilter(int minwords)
	{
		this.minwords = minwords;
	}

	/**
	 * @param text message
	 * @return <BOOL> true if text accepted for display, false = all caps
	 */
	public boolean acceptText(String text)
	{
		// Words are counted as TooManyCapsMessageFilter counts them, separators plus one.
		int nWordCount = 1;
		boolean bUpper = false, bLower = false;
		for (int ni = 0; ni < text.length(); ++ni)
		{
			char ch = text.charAt( ni);
			if (Character.isUpperCase(ch))
				bUpper = true;
			if (Character.isLowerCase(ch))
				bLower = true;
			if (Character.isSpaceChar (ch))
				++nWordCount;
		}
		// Rejects only text with at least minwords words, some capital and no lowercase letter:
		// "HELLO THERE!" has two words and fails, while "123 456" has no capital and passes.
		return nWordCount < minwords || !bUpper || bLower;
	}
};
