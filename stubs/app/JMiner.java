package app;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/*
 * Stand-in for an image-viewing application that is not part of this tree: a window that
 * shows the image it loads. Its title is the "title" of the resources.jminer bundle.
 */
public class JMiner extends JFrame {

    JLabel imageLabel = new JLabel();

    /** The parent frame is not used: the viewer has a window of its own. */
    public JMiner(Frame parent, GraphicsConfiguration gc, ResourceBundle bundle) {
        super(bundle.getString("title"), gc);
        getContentPane().add(new JScrollPane(imageLabel));
    }

    public static URL convertToURL(String path_and_filename) {
        try {
            return RenderFrame.convertToURI(path_and_filename).toURL();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** {path, filename} */
    public static String[] stripPathChars(URL url) {
        return RenderFrame.stripPathChars(url);
    }

    /** Loads the image and shows it. */
    public void loadURL(URL url) throws IOException {
        getImageFromURL(url, true);
    }

    /** Loads the image, and shows it when show is true. */
    public BufferedImage getImageFromURL(URL url, boolean show) throws IOException {
        BufferedImage image = ImageIO.read(url);
        if (show) {
            imageLabel.setIcon(new ImageIcon(image));
            pack();
            setVisible(true);
        }
        return image;
    }
}
