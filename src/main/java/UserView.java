/*
 * Shows a Swing list of the users in the current channel, kept in step with chat events: joins and
 * user listings add an entry, leaves remove one, a channel change clears all, and flag changes
 * rebuild an entry. Events arrive on the chat thread and are replayed on the Swing event thread
 * through receiveChatEvent. A parallel Vector keeps each user's name and cached display string,
 * used to find the list entry to remove.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class UserView
    extends JPanel
    implements ChatListener
{
    private Vector users = new Vector();
    private JList jl;
    private DefaultListModel list = new DefaultListModel();

    public UserView()
    {
	super(new BorderLayout(), false); 

	jl = new JList(list);
	jl.setForeground(Color.white);
	jl.setBackground(Color.black);
	add(new JScrollPane(jl));
    }

    public UserView(EventBot b)
    {
	this();
	b.addChatListener(this);
    }

    public void addUser(String user, long flags, String game) {
	User u = new User();
	u.name = user;
	u.game = game;
	u.flags = flags;
	// Cached so later removal finds the same string; e.g. game X, name bob, flags 3 gives Xbob(3).
	u.element = u.toString();

	users.addElement(u);
	synchronized (list) {
		list.add(list.getSize(), u.element);
	    }
    }

    public void processChatEvent(ChatEvent e) {
	switch (e.nEventId) {
	case ChatEvent.SHOWUSER:
	    addUser(e.szSpeaker, e.uFlags, e.szEventText);
	    break;
	case ChatEvent.JOIN:
	    addUser(e.szSpeaker, e.uFlags, e.szEventText);
	    break;
	case ChatEvent.LEAVE:
	    removeUser(e.szSpeaker);
	    break;
	case ChatEvent.CHANNEL:
	    removeAllUsers();
	    break;
	case ChatEvent.USERFLAGS:
	    updateUser(e.szSpeaker, e.uFlags);
	    break;
	}
    }

    public void receiveChatEvent(final ChatEvent e) {
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    processChatEvent(e);
		}
	    });
    }

    public void removeAllUsers()
    {
	users.removeAllElements();
	synchronized (list) {
	    list.removeAllElements();
	}
    }

    /**
     * Only the first user with a matching name is removed.
     */
    public void removeUser(String user) {
	Enumeration e = users.elements();
	while (e.hasMoreElements()) {
	    User u = (User)e.nextElement();
	    if (u.name.equals(user)) {
		users.removeElement(u);
		synchronized (list) {
		    list.removeElement(u.element);
		}
		break;
	    }
	}
    }

    public void updateUser(String user, long flags) {
	Enumeration e = users.elements();
	while (e.hasMoreElements()) {
	    User u = (User)e.nextElement();
	    if (u.name.equals(user)) {
		// Re-added at the end, so an updated user moves to the bottom.
		list.removeElement(u.element);
		u.flags = flags;
		u.element = u.toString();
		synchronized (list) {
		    list.add(list.getSize(), u.element);
		}
		break;
	    }
	}
    }

    private class User
    {
	public String name;
	public String game;
	public long flags;
	public String element;

	User()
	{
	}

	public String toString() 
	{
	    return (game + name + "(" + flags + ")");
	}

    }
}
