/*
 * Append-only console view: a read-only white-on-black text pane inside a scroll pane. Each print
 * adds text in the colour and font chosen by the latest setColor and drops the oldest text once
 * the document grows too long. It then moves the caret to the end so the view follows new output.
 */
import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class ConsolePanel extends JPanel
{
	private final int maxSize = 5000;
	private final int incSize = 500;

	private MutableAttributeSet mas;
	private Document doc;
	private JTextPane tp;
	private String fontname;

	public ConsolePanel()
	{
		this(null);
	}

	public ConsolePanel(String fontname)
	{
		super(new BorderLayout(), false);

		this.fontname = fontname;

		// Add JScrollPane
		JScrollPane sp = new JScrollPane();
		JViewport vp = sp.getViewport();

		// Set IO Window style
		tp = new JTextPane();
		tp.setBackground(Color.black);
		tp.setForeground(Color.white);
		tp.setEditable(false);
		doc = tp.getStyledDocument();

		vp.setView(tp);

		this.add(sp);

	}

	public void print(Color c, String s)
	{
		setColor(c);
		print(s);
	}

	public void print(String s)
	{
		try
		{
			// Trims 500 characters at a time from the start until at most 5000 remain, e.g. 5600
			// goes to 5100 and then 4600.
			doc.insertString(doc.getLength(), s, mas);

			// Remove older text.
			while (doc.getLength() > maxSize)
				doc.remove(0, incSize);

			// Always scroll down.
			tp.setCaretPosition(doc.getLength());
		}
		catch(BadLocationException x)
		{
			x.printStackTrace();
		}
	}

	public void println(Color c, String s)
	{
		setColor(c);
		println(s);
	}

	public void println(String s)
	{
		print(s+"\n");
	}

	public void setColor(Color c)
	{
		// A fresh set on each call, so text already inserted keeps its earlier colour.
		mas = new SimpleAttributeSet();
		if (fontname != null)
			mas.addAttribute(StyleConstants.FontConstants.Family, fontname);
		mas.addAttribute(StyleConstants.ColorConstants.Foreground, c);
	}
}
