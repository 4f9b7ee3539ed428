/*
 * Stand-in for Java3D's com.sun.j3d.utils.applet.MainFrame, which Debian's j3dutils.jar leaves
 * out: a Frame that hosts an applet, calls its init and start, and exits when closed.
 */
package com.sun.j3d.utils.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class MainFrame extends Frame implements AppletStub {

    private final Applet applet;

    public MainFrame(final Applet applet, int width, int height) {
        super(applet.getClass().getName());
        this.applet = applet;
        applet.setStub(this);
        setLayout(new BorderLayout());
        add(applet, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                dispose();
                // Exit after the window-closed listeners have run.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        System.exit(0);
                    }
                });
            }
        });
        applet.init();
        setSize(width, height);
        setVisible(true);
        applet.start();
    }

    /** The hosted applet, as the applet context would list it. */
    public Enumeration getApplets() {
        Vector v = new Vector();
        v.add(applet);
        return v.elements();
    }

    public boolean isActive() {
        return isVisible();
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new java.io.File(".").toURI().toURL();
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
        setSize(width, height);
    }
}
