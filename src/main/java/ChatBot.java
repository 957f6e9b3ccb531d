/*
 * Runs a chat bot with a Swing window. It loads settings from a properties file and opens an
 * optional append-mode log, then builds the window: raw input, a command field, an ignore toggle
 * and a quit button. Background threads run buddy checks, command processing, version info and
 * reconnection, and the bot then logs on. Event callbacks log each event and record the last
 * sender for the ignore button. Depending on the echomode, notalk and passwhispers flags, they
 * also whisper to senders or the owner. The flags are reloaded from the properties after every
 * property change.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Interactive chat program.
 */

public class ChatBot extends WaitBot {

	/** Bot's unique name. */
	protected String szUniqueName;

	/** Current channel name. */
	protected String szCurrentChannel;

	/** If set, channel talk is whispered to the owner. */
	protected boolean echomode = false;

	/** If set, whispers a warning to senders not yet notified. */
	protected boolean notalk = false;

	/** If set, received whispers are passed on to the owner. */
	protected boolean passwhispers = false;

	/** List of notified users. */
	private Vector notifiedList = new Vector();

	/** Panel components and I/O. */
	private JFrame frame;
	private ConsolePanel consolePanel;

	/**
	 * Executes a given chat command as a local message through the
	 * CommandProcessor.
	 */
	final void executeCommand(String szEventText) {
		// The speaker is the chat.local name, so the processor sees a local console message.
		// Commands issued before run() creates the processor are silently dropped.
		ChatEvent event = new ChatEvent();

		event.nEventId = ChatEvent.LOCALMESSAGE;
		event.szSpeaker = getProperty("chat.local");
		event.szEventText = szEventText;

		if (commandProcessor != null)
			try {
				commandProcessor.processCommand(event, szEventText);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	/** Buddy check object. */
	private BuddyCheck buddyCheck;

	public String getChannel() {
		return szCurrentChannel;
	}

	public String getName() {
		return szUniqueName;
	}

	public String getOwner() {
		return getProperty("chat.owner");
	}

	/** Load local chat properties. */
	private void loadChatProperties() {
		try {
			// new Boolean(String) is true only for "true" in any case, so a missing or malformed
			// property resets the flag to false rather than keeping the old value.
			echomode = new Boolean(props.getProperty("chat.echomode")).booleanValue();
		} catch (Exception e) {
		}
		try {
			notalk = new Boolean(props.getProperty("chat.notalk")).booleanValue();
		} catch (Exception e) {
		}
		try {
			passwhispers = new Boolean(props.getProperty("chat.passwhispers")).booleanValue();
		} catch (Exception e) {
		}
		try {
			debugmode = new Boolean(props.getProperty("chat.debugmode")).booleanValue();
		} catch (Exception e) {
		}

	}

	/** Log file stuff. */
	private PrintWriter logWriter;

	/**
	 * Synchronized with logWriteTemp so a line is never written while the writer is being closed;
	 * the writer is nulled so later writes become no-ops.
	 */
	private synchronized void logClose() {
		if (logWriter != null) {
			logWriter.close();
			logWriter = null;
		}
	}

	private void logOpen(String szFileName) throws IOException {
		if (logWriter != null)
			return;
		// Opens in append mode, so restarts add to the same log; a second call while a log is open
		// does nothing.
		logWriter = new PrintWriter(new FileWriter(szFileName, true));
	}

	private synchronized void logWriteTemp(String s) {
		if (logWriter == null)
			return;
		// The timestamp uses the default locale's SimpleDateFormat pattern.
		logWriter.println(new SimpleDateFormat().format(new Date()) + " " + s);
	}

	/**
	 * Main.
	 * 
	 * @param args
	 *               the arguments
	 */
	public static void main(String[] args) {
		String szCmdFile = null;
		String szPropFile = "ChatBot.properties";

		// Allow the cmd arguments to set the command file and prop file
		if (args.length > 0)
			szCmdFile = args[0];
		if (args.length > 1)
			szPropFile = args[1];

		// Startup
		new ChatBot().run(szPropFile, szCmdFile, true);
	}

	/** Command processor. */
	private CommandProcessor commandProcessor;

	/** Event callback method. */
	public void onBroadcast(String szSpeaker, long flags, String text) {
		logWriteTemp("***" + szSpeaker + ">" + text);
		// Each incoming event resets lastignored, so the next press of the ignore button ignores
		// this new sender rather than unignoring the previous one.
		lastsender = szSpeaker;
		lastignored = false;
	}

	public void onChannel(String szSpeaker, long flags, String szCurrent) {
		szCurrentChannel = szCurrent;
		// Routed through setProperty, so a save from the command field also writes the current
		// channel into the properties file.
		setProperty("chat.currentchannel", szCurrent);
	}

	public void onDisconnect(String szEventText) {
		logWriteTemp(szEventText);
	}

	public void onEmote(String szSpeaker, long flags, String text) {
		logWriteTemp(szSpeaker + " " + text);
		// Emotes from the bot's own name (chat.name, set in onUniqueName) do not replace
		// lastsender, so the ignore button is not aimed at the bot itself.
		if (!szSpeaker.equalsIgnoreCase(getProperty("chat.name"))) {
			lastsender = szSpeaker;
			lastignored = false;
		}
	}

	public void onError(String szSpeaker, long flags, String szText) {
		logWriteTemp("Error: " + szText);
	}

	public void onInfo(String szSpeaker, long flags, String szText) {
		logWriteTemp("Info: " + szText);
	}

	public void onOutput(String szSender, long flags, String szOutput) {
		logWriteTemp("Output: " + szSender + "->" + szOutput);
	}

	public void onTalk(String szSpeaker, long flags, String szText) {
		logWriteTemp(szSpeaker + ":" + szText);
		lastsender = szSpeaker;
		lastignored = false;
		if (echomode)
			/* Whisper this talk to the owner */
			sendln("/w " + getProperty("chat.owner") + " " + szSpeaker + ":" + szText);
	}

	public void onText(String szEventText) {
		logWriteTemp(szEventText);
	}

	public void onUniqueName(String szName, long flags, String szEventText) {
		szUniqueName = szName;
		setProperty("chat.name", szUniqueName);
	}

	private String lastsender = "";
	private boolean lastignored = false;

	public void onWhisper(String szSender, long flags, String szText) {
		logWriteTemp("From:" + szSender + ":" + szText);
		lastsender = szSender;
		lastignored = false;
		// Each sender gets the auto-reply at most once per run. Names are matched
		// case-insensitively, and notifiedList is never cleared. Because onWhisperSent also adds
		// recipients, anyone the bot has whispered first never receives the warning.
		if (notalk) {
			String response = props.getProperty("chat.whisperresponse");
			boolean listed = false;
			// Alert the speaker to the fact that the bot is not talking.
			for (int i = 0; i < notifiedList.size(); i++)
				if (notifiedList.elementAt(i).toString().equalsIgnoreCase(szSender)) {
					listed = true;
					break;
				}
			if (!listed) {
				if (response != null)
					sendln("/w " + szSender + " " + response);
				else
					sendln("/w " + szSender + " Sorry, " + szSender + ", I'm not allowed to talk to strangers.");
				notifiedList.addElement(szSender);
			}
		}
		// Independent of notalk; a whisper can trigger both the auto-reply and the forward to the
		// owner.
		if (passwhispers)
			/* Send message off to Owner */
			sendln("/w " + getProperty("chat.owner") + " " + "<" + szSender + ">:" + szText);
	}

	public void onWhisperSent(String szRecipient, long flags, String szText) {
		// Check for previous notification.
		boolean listed = false;
		// A linear case-insensitive scan keeps notifiedList free of duplicates.
		for (int i = 0; i < notifiedList.size(); i++)
			if (notifiedList.elementAt(i).toString().equalsIgnoreCase(szRecipient)) {
				listed = true;
				break;
			}
		if (!listed)
			notifiedList.addElement(szRecipient);
	}

	/**
	 * Run routine.
	 * 
	 * @param szPropFile
	 *               the properties file
	 * @param szCmdFile
	 *               the command file
	 * @param mainWindow
	 *               true = expect main window
	 */
	public void run(String szPropFile, String szCmdFile, final boolean mainWindow) {
		// Load Properties
		try (FileInputStream fis = new FileInputStream(szPropFile)) {
			// If the file cannot be read, a minimal set of login defaults and the "." prefix
			// character are put in its place. These are put directly, bypassing setProperty, so
			// loadChatProperties is called explicitly afterwards.
			props.load(fis);
		} catch (IOException e) {
			// Failed. Use default properties.
			props.put("login.server", "battle.net");
			props.put("login.username", "guest");
			props.put("login.password", "");
			props.put("chat.prefixchar", ".");
			e.printStackTrace();
		}

		// Load additional chat storage properties
		loadChatProperties();

		setProperty("bot.version", "1.0beta3");
		// This value is both the speaker name for local commands and the pseudo-recipient that
		// sendln intercepts.
		setProperty("chat.local", " Local ");

		// Open Log File
		try {
			String s = props.getProperty("chat.logfile");
			if (s != null)
				logOpen(s);
		} catch (IOException e) {
			e.printStackTrace();
		}
		startMessageLoop();

		new Thread(new VersionInfo(this), "VersionInfo").start();

		// Create Components
		final UserView uv = new UserView(this);
		String s = getProperty("chat.fontname");
		if (s == "{undefined value}")
			s = null;
		consolePanel = new ConsolePanel(s);

		frame = new JFrame("Chat");
		JPanel controlPanel = new JPanel(false);
		final JTextField inputField = new JTextField(20);
		// Text is sent as-is, so slash commands go straight to the server. Selecting the text
		// afterwards lets it be resent or typed over.
		inputField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sendln(inputField.getText());
				inputField.selectAll();
				inputField.requestFocus();
			}
		});
		controlPanel.add(inputField);

		JLabel commandLabel = new JLabel("Command:");
		final JTextField commandField = new JTextField(20);
		commandField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// spawn starts another bot on its own thread with the same files and mainWindow
				// false, so closing that window disconnects it without ending the process. save
				// writes the live properties, including runtime keys, back to the file. Any other
				// text goes through executeCommand.
				if (commandField.getText().equalsIgnoreCase("spawn")) {
					System.out.println("Starting chat bot...");
					new Thread("SpawnBot") {
						public void run() {
							new ChatBot().run(szPropFile, szCmdFile, false);
						}

					}.start();
				} else if (commandField.getText().equalsIgnoreCase("save")) {
					try (FileOutputStream fos = new FileOutputStream(szPropFile)) {
						props.store(fos, "Chat Bot Parameters");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else
					executeCommand(commandField.getText());
				commandField.selectAll();
				commandField.requestFocus();
			}
		});

		JPanel commandPanel = new JPanel(false);
		commandPanel.add(commandLabel);
		commandPanel.add(commandField);
		controlPanel.add(commandPanel);

		JButton ignoreButton = new JButton("Ignore Last");
		ignoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Toggles on each press: ignore, then unignore, for lastsender. If
				// chat.ignoremessage is "true", the ignore is also announced with an emote.
				if (lastignored) {
					sendln("/unignore " + lastsender);
					lastignored = false;
				} else {
					sendln("/ignore " + lastsender);
					lastignored = true;
					if (Boolean.valueOf(getProperty("chat.ignoremessage")).booleanValue())
						sendln("/me accidentally ignores " + lastsender);
				}
			}
		});
		controlPanel.add(ignoreButton);

		JButton quitButton = new JButton("Quit");
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Quitting always ends the whole process, even from a spawned bot's window.
				shutdown(true);
			}
		});
		controlPanel.add(quitButton);

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				shutdown(mainWindow);
			}

			public void windowClosing(WindowEvent e) {
				// Disposing the window fires windowClosed, which disconnects and exits only when
				// this is the main window.
				e.getWindow().dispose();
			}

		});

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, uv, consolePanel);

		GridBagLayout layout = new GridBagLayout();
		JPanel contentPane = new JPanel(layout, true);
		GridBagConstraints gbc = new GridBagConstraints();
		// Both children take a full row, so they stack vertically. weighty is still 0 for the
		// control panel, so it keeps its preferred height; it is set to 1 only before the split
		// pane is added, so the split pane absorbs the extra vertical space.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		contentPane.add(controlPanel, gbc);
		gbc.weighty = 1.0;
		contentPane.add(splitPane, gbc);
		frame.getContentPane().add(contentPane);

		//
		// Dispatch Objects
		//

		// Start up Swing interface
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Records the Swing event thread's name; packing and showing also happen on that
				// thread.
				setProperty("chat.userthread", Thread.currentThread().getName());

				frame.pack();
				frame.show();
			}

		});

		// BuddyCheck must exist before the CommandProcessor below is built, because the processor
		// is given it.
		new Thread(
				buddyCheck = new BuddyCheck(this, getProperty("chat.owner")),
				"BuddyList").start();

		new ChatMonitor(this, consolePanel);

		new Thread(
				commandProcessor = new CommandProcessor(this, buddyCheck),
				"CommandProcessor").start();

		//
		// Pre-run processing
		//
		if (szCmdFile != null) {
			show("Processing Command File '" + szCmdFile + "'...");
			// For example, with prefix "." and file init.txt, this executes ".source init.txt". It
			// needs chat.prefixchar to have at least one character.
			executeCommand(getProperty("chat.prefixchar").charAt(0) + "source " + szCmdFile);
		}

		show("Logon...");
		// Logon runs synchronously on the calling thread before the reconnect thread starts.
		new LogOn(this).run();
		new Thread(new Reconnect(this), "Reconnect").start();

	}

	/**
	 * Overridden. Prevents loopback echo of whisper commands.
	 */
	public void sendln(String szMessage) {
		// A whisper addressed to the local name is shown in the console instead of being sent.
		// With " Local " (7 characters), the prefix "/w  Local  " is 11 characters, and
		// substring(4 + 7) strips exactly that prefix.
		String szLocal = getProperty("chat.local");
		if (szMessage.startsWith("/w " + szLocal + " "))
			show(">>" + szMessage.substring(4 + szLocal.length()));
		else
			try {
				super.sendln(szMessage);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	}

	/** Override. */
	public void setProperty(String key, String p) {
		super.setProperty(key, p);
		// Every property change reloads the four chat flags, so runtime changes to chat.echomode
		// and the others take effect immediately.
		loadChatProperties();
	}

	/** Disconnects, closes the log and exits if requested. */
	public void shutdown(boolean fatal) {
		// The log is closed after disconnecting, so disconnect events can still be logged; the
		// process exits only when fatal is true.
		disconnect();
		logClose();
		if (fatal)
			System.exit(0);
	}

}
