/*
 * Builds a small window with one button that opens a RenderFrame each time it is pressed. The
 * applet listens to its own button, keeps the frame it opened last, and closes that frame when the
 * applet is destroyed. When run standalone, it destroys its applets after the window closes.
 */
package app;

import com.sun.j3d.utils.applet.MainFrame;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.JButton;

/**
 * AWT and Swing interaction
 */
public class AWTInteraction extends Applet
    implements ActionListener {

    JButton toolkit;

    RenderFrame rf;

    public AWTInteraction() {
	toolkit = new JButton("Launch Renderer");
	setLayout(new BorderLayout());
	Panel p = new Panel();
	p.add(toolkit);

	add("North", p);
	toolkit.addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() == toolkit) {
        // Each press replaces rf, so destroy closes only the most recently opened frame.
        rf = new RenderFrame();
      }
    }

    public void destroy() {
      if (rf != null) {
	rf.close();
      }
    }

    public static void main(String[] args) {
	MainFrame frame = new MainFrame(new AWTInteraction(), 200, 50);

	frame.addWindowListener(
		new WindowAdapter() {
		    public void windowClosed(WindowEvent e) {
			// getApplets lets destroy run on every hosted applet, including this one.
			Enumeration e1 = frame.getApplets();
			while (e1.hasMoreElements()) {
			    ((Applet) e1.nextElement()).destroy();
			}
		    }
		});
    }
}
