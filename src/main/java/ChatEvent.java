import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This bean represents a Battle.net chat event.
 */
public class ChatEvent {

	//
	// Basic Constants
	//

	/** Disconnect event. Sent after the socket has been closed. */
	public static final int DISCONNECT = -2;

	/** No event ID currently defined. */
	public static final int NOID = -1;

	//
	// Non-Battle.Net Events
	//

	/** User-defined message event sent to bot but not sent to server. */
	public static final int MESSAGESENT = 1;

	/** User-defined message event sent to bot but not sent to server. */
	public static final int COMMANDSENT = 2;

	/** User-defined message event received by bot but not retrieved from server. */
	public static final int LOCALMESSAGE = 3;

	/** General event intended for logging purposes only. */
	public static final int LOGMESSAGE = 101;

	//
	// Incoming message events
	//

	/**
	 * Show user event. This event type is generated for each user in the
	 * channel in response to a user join.
	 */
	public static final int SHOWUSER = 1001;

	/** Join channel event. */
	public static final int JOIN = 1002;

	/** Leave channel event. */
	public static final int LEAVE = 1003;

	/** Whisper event. */
	public static final int WHISPER = 1004;

	/** Talk (chat) event. */
	public static final int TALK = 1005;

	/** Broadcast event. */
	public static final int BROADCAST = 1006;

	/** Channel event. Intended for bot's information only. */
	public static final int CHANNEL = 1007;

	/** Flags change event. Intended for bot's information only. */
	public static final int USERFLAGS = 1009;

	/** Whisper sent to void. Intended for bot's information only. */
	public static final int WHISPERSENT = 1010;

	/** Join failure. Channel is full. */
	public static final int CHANNELFULL = 1013;

	/** Join failure. Channel does not exist. */
	public static final int CHANNELDOESNOTEXIST = 1014;

	/** Join failure. Channel is restricted. */
	public static final int CHANNELRESTRICTED = 1015;

	/** Informational event. */
	public static final int INFO = 1018;

	/** Error event. */
	public static final int ERROR = 1019;

	/**
	 * Emote event.
	 */
	public static final int EMOTE = 1023;

	// Outgoing message events
	/**
	 * Null outgoing event. Should be ignored, as this is usually tied to a
	 * non-event or a failed action.
	 */
	public static final int NULL = 2000;

	//
	// Outgoing 0x00 Message Events
	//

	/**
	 * Set cached unique name.
	 */
	public static final int UNIQUENAME = 2010;

	/** Internal value representing the EventType/Command of an empty field. */
	public static final String EMPTY_FIELD = "{none}";

	/** Entire chat event. */
	public String szEvent = EMPTY_FIELD;

	/** Event ID. */
	public int nEventId;

	/** Event. */
	public String szEventType = EMPTY_FIELD;

	/** Speaker name or error code. */
	public String szSpeaker = EMPTY_FIELD;

	/** User flags. */
	public long uFlags;

	/** Event text. */
	public String szEventText = EMPTY_FIELD;

	/**
	 * Constructs a blank ChatEvent object.
	 */
	public ChatEvent() {
	}

	/**
	 * Constructs a ChatEvent. The event ID and event text will be set to the
	 * specified event ID and text. All other parameters will be unspecified.
	 * 
	 * @param nNewEventId
	 *               the event ID
	 * @param szNewEvent
	 *               the event text
	 */
	public ChatEvent(int nNewEventId, String szNewEvent) {
		// szEventText takes the same whole string; type and speaker stay at EMPTY_FIELD.
		szEvent = szNewEvent;
		nEventId = nNewEventId;
		szEventText = szEvent;
	}

	/**
	 * Constructs a ChatEvent from a given string. The string should follow the
	 * format "<code>&lt;event ID&gt; &lt;event type&gt; &lt;speaker
	 * name&gt; &lt;user flags&gt; &lt;event text&gt;</code>".
	 * 
	 * @param szNewEvent
	 *               the event-formatted string
	 */
	public ChatEvent(String szNewEvent) {
		parseEvent(szNewEvent);
	}

	/**
	 * Parses an event-formatted String into this ChatEvent object.
	 * 
	 * @param szNewEvent
	 *               the event-formatted String
	 */
	public void parseEvent(String szNewEvent) {
		try {
			szEvent = szNewEvent;

			// Retrieve Event Tokens
			StringTokenizer st = new StringTokenizer(szNewEvent);

			// Parse Event Components
			int start = szNewEvent.indexOf('"');
			// With a single quote, start equals end and the text is empty; with several, it runs
			// from the first quote to the last.
			int end = szNewEvent.lastIndexOf('"');
			if ((start > -1) && (end > -1))
				this.szEventText = szNewEvent.substring(start + 1, Math.max(start + 1, end));

			// Quoted event text may contain spaces, so it is taken from the quotes
			nEventId = Integer.parseInt(st.nextToken());
			szEventType = st.nextToken();
			szSpeaker = st.nextToken();
			try {
				// Flags are hexadecimal, so "0010" gives 16; a bad value leaves uFlags unchanged
				// and parsing goes on.
				uFlags = Integer.parseInt(st.nextToken(), 16);
			} catch (NumberFormatException nfe) {
			}
			// Without quotes only the first word of the text is kept; "1005 TALK bob 0010 hi
			// there" gives "hi".
			if (start == -1)
				this.szEventText = st.nextToken();

		} catch (NumberFormatException nfe) {
			// A bad event ID ends parsing, leaving the other fields at their earlier values.
			nfe.printStackTrace();
		} catch (NoSuchElementException nse) {
			// Ignore
		}
	}

	/**
	 * Returns the ChatEvent data in event form.
	 * 
	 * @return the event-formatted string
	 */
	public String toString() {
		return "[" + getClass().getName() + " "
				+ szEvent + "("
				+ nEventId + " "
				+ szEventType + " "
				+ szSpeaker + " "
				+ uFlags + " "
				+ szEventText + ")]";
	}

}
