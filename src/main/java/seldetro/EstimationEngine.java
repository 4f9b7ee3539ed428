/*
 * Loads an image through a JMiner instance and parses a grammar file from two local paths; main
 * runs it on one fixed pair of data files.
 */
package seldetro;

import app.JMiner;
import app.RenderFrame;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ResourceBundle;

import seldetro.lang.Grammar;

public class EstimationEngine {

	EstimationEngine(InputStream imageStream, InputStream grammarStream) {
		
	}
	
	/**
	 * Both paths are turned into URIs by RenderFrame.convertToURI and then into URLs for the image
	 * and grammar loaders.
	 */
	EstimationEngine(String imagePath, String grammarPath) {

      File imageFile = new File(imagePath);
      File grammarFile = new File(grammarPath);
      URI iUri = RenderFrame.convertToURI(imageFile.getPath());
      URI gUri = RenderFrame.convertToURI(grammarFile.getPath());
      // Any exception is caught and rethrown unchecked, so failures reach the caller.
      try {
         ResourceBundle minerbundle = ResourceBundle.getBundle("resources.jminer");
         // JMiner is given the default screen device's configuration, so in a headless environment
         // AWT throws HeadlessException here.
         JMiner miner = new JMiner(null,GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(), minerbundle);
         miner.getImageFromURL(iUri.toURL(), true);
         // Grammar output goes to standard output through an autoflushing PrintWriter.
         Grammar.loadURL(gUri.toURL(), new PrintWriter(System.out, true));
      } catch (Exception E) {
         throw new RuntimeException(E);
        }
    }

    /**
     * All of the work happens in the constructor; main only supplies fixed image and grammar
     * paths.
     */
    public static void main(String[] args) {
        String imgPath = "/home/someuser/cvs/src/GrammarEstimator/data/facade1.jpg";
        String grammarPath = "/home/someuser/cvs/src/GrammarEstimator/data/grammars/Facade1.psm";
        new EstimationEngine(imgPath, grammarPath);
    }

}
