/*
 * Shows a 1024×1024 perspective projection of a loaded point cloud and lets the user move a
 * virtual camera with buttons. The window holds the camera state: translation T, yaw theta, roll
 * phi and a focal length derived from fnumber. Every button changes one of these values and calls
 * showProjectedImage. That method runs renderImage to build a rotation matrix and have the
 * ImagedPointCloud recompute its image, then pushes that image into the ImagePane and repaints.
 * loadData reads an XYZR text file through MatrixStream and gives the first matrix to the point
 * cloud.
 */
package gui;

import datastructures.ImagedPointCloud;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import loaders.EDRXYZImageStream;
import loaders.MatrixStream;

import math.Matrix;

public class FaroPointCloudExplorer extends JFrame {
    Matrix ptsWReflectance = null;
	ImagePane imagePane = null;
	Dimension imageSize = new Dimension(1024, 1024);
	/**
	 * focal_length is derived from fnumber and ccd_diag, so any change to fnumber has to recompute
	 * it, as the +f and -f buttons do.
	 */
	double fnumber = 2;
	double ccd_diag = Math.sqrt(2);
	/**
	 * sqrt(2)/2, about 0.707, at the start.
	 */
	double focal_length = ccd_diag/fnumber;
	/**
	 * Camera translation passed unchanged to recomputeImage. theta and phi are angles in radians
	 * that feed the rotation built in renderImage.
	 */
	Vector3d T = new Vector3d(0, 0, 0);
	double theta = 0;
	double phi = 0;
	/**
	 * Base camera frame before yaw and roll: looking along -y with +z as up.
	 */
	Vector3d axis_optical = new Vector3d(0, -1,0);
	Vector3d axis_up = new Vector3d(0,0,1);
	
	ImagedPointCloud iptCloud = null;
	int[][] correspondenceImage=null;
    
	/**
	 * The window is packed and shown here, before any data is loaded, so the first image shown is
	 * whatever the new ImagedPointCloud holds.
	 */
	public FaroPointCloudExplorer() {
		//Build GUI
		getContentPane().setLayout(new BorderLayout());
		setTitle("Faro Data Projection Program 1.0");
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setPreferredSize(imageSize);

		//Image Pane
		iptCloud = new ImagedPointCloud(imageSize.width, imageSize.height);
		imagePane = new ImagePane(this, iptCloud.getImage(), imageSize.width, imageSize.height);
		getContentPane().add(imagePane, BorderLayout.CENTER);

		//Control Panel at Bottom
		JPanel buttonPanel = new JPanel();
		JButton xNegButton = new JButton("Move Left");
		// Translation buttons step one component of T by 0.2. Three presses of Move Right take T.x
		// from 0 to 0.6.
		xNegButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	T.x -= 0.2;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(xNegButton);
		JButton xPosButton = new JButton("Move Right");
		xPosButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	T.x += 0.2;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(xPosButton);
		JButton yNegButton = new JButton("Move Down");
		yNegButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	T.y -= 0.2;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(yNegButton);
		JButton yPosButton = new JButton("Move Up");
		yPosButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	T.y += 0.2;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(yPosButton);
		JButton zPosButton = new JButton("Move Forward");
		zPosButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	T.z += 0.2;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(zPosButton);
		JButton zNegButton = new JButton("Move Back");
		zNegButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	T.z -= 0.2;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(zNegButton);
		JButton tPosButton = new JButton("Turn Right");
		tPosButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	// Turn buttons change theta and tilt buttons change phi, each by 0.1 radian per
		    	// press.
		    	theta += 0.1;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(tPosButton);
		JButton tNegButton = new JButton("Turn Left");
		tNegButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	theta -= 0.1;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(tNegButton);
		JButton pPosButton = new JButton("Tilt CCW");
		pPosButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	phi += 0.1;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(pPosButton);
		JButton pNegButton = new JButton("Tilt CW");
		pNegButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	phi -= 0.1;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(pNegButton);
		JButton fPosButton = new JButton("+f");
		fPosButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	fnumber += 0.1;
		    	// Raising fnumber from 2.0 to 2.1 lowers focal_length from 1.414/2.0 ≈ 0.707 to
		    	// 1.414/2.1 ≈ 0.673. -f does the reverse. Near zero fnumber the value grows
		    	// without bound, and below zero it turns negative.
		    	focal_length = ccd_diag/fnumber;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(fPosButton);
		JButton fNegButton = new JButton("-f");
		fNegButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	fnumber -= 0.1;
		    	focal_length = ccd_diag/fnumber;
		    	showProjectedImage();
		    }
		});
		buttonPanel.add(fNegButton);
		
		
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		pack();
		setVisible(true);
	}
	
	void renderImage() {
		Vector3d axis_left = new Vector3d();
		// With the default axes, (0,-1,0) × (0,0,1) = (-1,0,0). The base rotation rows are
		// therefore (-1,0,0), (0,0,1) and (0,-1,0): left, up and optical.
		axis_left.cross(axis_optical, axis_up);
		
		Matrix3d R = new Matrix3d();
		R.setRow(0,axis_left);
		R.setRow(1,axis_up);
		R.setRow(2,axis_optical);
		
		Matrix3d Ry = new Matrix3d();
		// Rotation by theta about the second (up) axis.
		double[][] matVals = new double[][] { {Math.cos(theta), 0, -Math.sin(theta)}, {0, 1, 0}, {Math.sin(theta), 0, Math.cos(theta)}};
		Ry.setRow(0,matVals[0]);
		Ry.setRow(1,matVals[1]);
		Ry.setRow(2,matVals[2]);

		Matrix3d Rz = new Matrix3d();
		// Rotation by phi about the third (optical) axis.
		matVals = new double[][] {{Math.cos(phi), -Math.sin(phi), 0}, {Math.sin(phi), Math.cos(phi), 0}, {0, 0, 1}};
		Rz.setRow(0,matVals[0]);
		Rz.setRow(1,matVals[1]);
		Rz.setRow(2,matVals[2]);

		// Both rotations multiply from the left, giving Rz·Ry·R. Yaw is applied in the camera
		// frame first and roll after it. Swapping these two lines changes the result whenever both
		// angles are nonzero.
		R.mul(Ry, R);
		R.mul(Rz, R);
		
	    // The point cloud redraws its own image from the focal length, the combined rotation and
	    // T. The caller then reads that image with getImage().
	    iptCloud.recomputeImage(focal_length, R, T);
	}
	
    /**
     * Any read failure is rethrown unchecked with the file name. The stream must yield at least
     * one matrix, because only matrices[0] is used.
     */
    public void loadData(String filename) {
    	Matrix[] matrices=null;
    	String[] identifiers = null;

    	try {
    		InputStream istream = new FileInputStream(filename);
	    	MatrixStream datastream = new MatrixStream();
	    	datastream.setType(MatrixStream.FARO_ASCII_XYZR_FILE);
	    	System.out.print("Reading File...");
			datastream.readStream(istream);
			System.out.println("Finish!");
			System.out.print("Converting to Matrices...");
			matrices = datastream.getMatrices();
			identifiers = datastream.getIdentifiers();
			// Called after the matrices and identifiers are fetched, since it is meant to release
			// the stream's buffers.
			datastream.freeMemory();
		}
		catch(Exception e) {
			throw new RuntimeException("Could not read data file " + filename, e);
		};
		System.out.println("Finish!");
		iptCloud.setData(matrices[0]);
	}
	
	public void showProjectedImage() {
		// Re-renders from the current camera state and swaps the result into the pane. A root-pane
		// repaint then makes it visible.
		if (iptCloud == null) return;
		renderImage();
		imagePane.setOriginalImage(iptCloud.getImage());
		getRootPane().repaint();
	}

	
	/**
	 * Delegates to the point cloud, so the result reflects the most recent recomputeImage.
	 */
	public EDRXYZImageStream getEDRXYZImageStream() {
		return iptCloud.convertToEDRXYZImageStream();
	}

    
    /**
     * Builds the window, loads a fixed file and renders once at the default camera pose.
     */
    public static void main(String[] args) {
        FaroPointCloudExplorer testProg = new FaroPointCloudExplorer();
        testProg.loadData("/home/user/Desktop/nasa/xyzexportnocolumnsrows.xyzr");
        testProg.showProjectedImage();
    }

}
