/*
 * Serializable record of a scene file's number, directory, file name and an optional
 * coordinate-system origin, written and read field by field in one fixed order.
 */
package datastructures;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class SceneFile implements Serializable {
	static final long serialVersionUID = 3344509674172013327L;
	/**
	 * The one-argument constructor names this number "scene lights" and gives any other number
	 * "unknown scene node".
	 */
	public static final int SCENE_LIGHTS = -1;
	private Integer fileNumber = null;
	private String directory = null;
	private String filename = null;
	private Point3d coordinateSystemOrigin = null;
	
	public SceneFile() {
		
	}
	
	public SceneFile( int fileNum ) {
		this();
		fileNumber = new Integer(fileNum);
		
		switch ( fileNum ) {
			case SCENE_LIGHTS:
				filename = new String("scene lights");
				break;
			default:
				filename = new String("unknown scene node");
				break;
		}
		
	}
	
	public SceneFile( int fileNum, String directoryStr, String filenameStr ) {
		this();
		fileNumber = new Integer(fileNum);
		directory = new String(directoryStr);
		filename = new String(filenameStr);
	}
	
	/**
	 * Only the two numbered constructors set fileNumber, and only the three-argument one sets
	 * directory. The getters unbox or copy these fields, so those fields must be set.
	 */
	public int getFileNum() {
		return fileNumber.intValue();
	}
	
	public String getDirectory() {
		return new String(directory);
	}

	public String getFilename() {
		return new String(filename);
	}

	public void setCenter( Point3d origin ) {
		coordinateSystemOrigin = new Point3d(origin);
	}
	
	public Point3d getCenter() {
		return coordinateSystemOrigin;
	}

	public String toStringOld() {
		return new String("FileNum " + fileNumber + " File: " + directory);
	}
	
	@Override
	public String toString() {
		return new String(filename);
	}
	
	/**
	 * readObject must read the four objects back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(fileNumber);
		out.writeObject(directory);
		out.writeObject(filename);
		out.writeObject(coordinateSystemOrigin);
	}

	private void readObject(ObjectInputStream in)
		 throws IOException, ClassNotFoundException {
		 	fileNumber = (Integer)in.readObject();
		 	directory = (String)in.readObject();
		 	filename = (String)in.readObject();
		 	coordinateSystemOrigin = (Point3d)in.readObject();
	}
}
