/*
 * Opens an empty, packed Swing window as the program's entry point.
 */
import javax.swing.JFrame;

/** Main entry point */
public class Run
{
	public static void main( String[] args)
	{
		JFrame f = new JFrame();
		f.pack();
		f.show();
	}
};
