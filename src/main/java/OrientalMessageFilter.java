/**
 * Message text filter to test text for mostly oriental backwards-runs
 */
public class OrientalMessageFilter extends MessageTextFilter
{
	/**
	 * Detect oriental character runs surrounded by english characters
	 * @param sz text message
	 * @return <BOOL> true if text accepted for display, false = oriental forwards run detected
	 */
	protected boolean acceptText(String sz)
	{
		// look through the string for forward runs of oriental
		// characters with no other non-oriental characters
		// immediately following them (ASCII)
		boolean bInOriental = false;
		boolean bFound = false;

		// scan string for oriental runs
		for (int ni = 0; ni < sz.length(); ni++)
		{
			char ch = sz.charAt(ni);
			if (ch >= 0x80)
			{
				// oriental character
				bFound = true;
				// Toggles per high character, so an even run leaves bInOriental false and an odd
				// run leaves it true.
				bInOriental = !bInOriental;
			}
			else if (!bInOriental || ch > 64)
			{
				// not oriental character
				bInOriental = false;
			}
			else
			{
				// oriental-run followed by a space, digit or punctuation: stop scanning
				break;
			}
		}
		// Blocks only when a high character was seen and the scan ended outside a run; text with
		// no such characters always passes.
		return !(bFound && !bInOriental);
	}
}
