/*
 * A Runnable that prints an optional colored prefix, then an optional colored message line, to the
 * monitor's console; each part is skipped when its color is null.
 */
import java.awt.Color;

final class MessagePrinter implements Runnable {
    private final String message;

    private final Color messageColor;

    private final String prefix;

    private final ChatMonitor monitor;

    private final Color prefixColor;

    MessagePrinter(Color colMessage, String szMessage, Color colPrefix, String szPrefix, ChatMonitor chatMonitor) {
	messageColor = colMessage;
	message = szMessage;
	prefixColor = colPrefix;
	prefix = szPrefix;
	monitor = chatMonitor;
    }

    public void run() {
	if (prefixColor != null)
	    monitor.console.print(prefixColor, prefix);
	if (messageColor != null)
	    monitor.console.println(messageColor, message);
    }
}
