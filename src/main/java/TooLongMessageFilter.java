/**
 * Message string function to look for excessive lengh
 */
public class TooLongMessageFilter extends MessageTextFilter
{
	/** Check for extra long messages */
	private int maxlength;                                  // maximum accepted length

	public TooLongMessageFilter(int maxlength)
	{
		this.maxlength = maxlength;
	}

	/**
	 * @param sz text message
	 */
	protected boolean acceptText(String sz)
	{
		// Messages of exactly maxlength characters still pass.
		if (sz.length() <= maxlength)
			return true;
		return false;
	}
}
