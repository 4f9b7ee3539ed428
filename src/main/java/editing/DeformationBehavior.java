/*
 * Every ten elapsed frames, Java3D wakes this behavior, and it walks each registered Markov random
 * field. For each one it copies the x, y, z values of the selected sites into the coordinate
 * buffer of the mesh's geometry updater, then hands that updater to the by-reference geometry's
 * updateData. processStimulus drives updateGeometry and re-arms the same wakeup condition, so the
 * cycle repeats. Key events are only printed to standard output.
 */
package editing;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import graph.MRFMeshGraphNode;
import graph.MeshGraph;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3f;

import mrf.j3d.Java3DMarkovRandomField;

public class DeformationBehavior extends Behavior implements KeyListener
{
	WakeupOnElapsedFrames wakeUpFrameInterval = null;
	
	/**
	 * Elements are cast to Java3DMarkovRandomField each time processStimulus runs.
	 */
	ArrayList deformationGenerators = new ArrayList();

	public DeformationBehavior()
	{
		wakeUpFrameInterval = new WakeupOnElapsedFrames(10);
		
		// Java3D schedules the behavior only while these bounds, a sphere of radius 100 around the
		// origin, intersect the view's activation volume.
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),100.0);
		setSchedulingBounds(bounds);
	}
	
	public void addDeformationGenerator(Java3DMarkovRandomField dynamicSurface)
	{
		deformationGenerators.add(dynamicSurface);
	}
	
	public void removeDeformationGenerators()
	{
		deformationGenerators.clear();
	}
	
	public void stop()
	{
		// Logs and disables only once; later calls find the behavior already disabled and do
		// nothing.
		if(getEnable())
		{
			System.out.println("DeformationBehavior::terminating");
			setEnable(false);
		}
	}
	
	public void initialize()
	{
		System.out.println("DeformationBehavior::initialized");
		
		// Arms the first wakeup; without it processStimulus would never be called.
		wakeupOn(wakeUpFrameInterval);
	}
	
	public void updateGeometry(Java3DMarkovRandomField mrf)
	{
		// The site generator is cast to MeshGraph, so fields built on another generator type fail
		// here.
		MeshGraph dynSurface = (MeshGraph)mrf.getSiteGenerator();
		
		DynamicIndexedGeometryArray passedGeom = dynSurface.getGeometry();
		boolean optVerbose = false;
		
		//the geometry to update data on
		IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
		
		//the geometry's own updater, filled in and passed along to the by ref geom
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		
		//kind of update being sent over
		int updateFlags = 3;
		int numValidIndices = passedGeom.numValidIndices;
		float[] updateCoords = geometryUpdater.updateCoords;
		float[] updateNormals = geometryUpdater.updateNormals;
		
		Iterator j = mrf.getSelectedSites().iterator();
		while(j.hasNext())
		{
			MRFMeshGraphNode site = (MRFMeshGraphNode)j.next();
			
			if(site == null)
			{
				System.out.println("got site "+site);
				System.out.println("index "+site.getIndex());
			}
			
			Tuple3f siteValues = (Tuple3f)site.getVariables();
			// A vertex index i owns three consecutive floats starting at i*3; for example, index 4
			// writes slots 12, 13 and 14. Only selected sites are written here.
			updateCoords[site.getIndex() * 3] = siteValues.x;
			updateCoords[site.getIndex() * 3 + 1] = siteValues.y;
			updateCoords[site.getIndex() * 3 + 2] = siteValues.z;
		}
		
		// The flags are stored on the updater before updateData, so they are in place when the
		// geometry calls the updater back.
		geometryUpdater.updateFlags = updateFlags;
		
		//now, send over the updater
		byRefGeometry.updateData(geometryUpdater);
		
		if (optVerbose) System.out.println("DeformationBehavior::updateGeometry() - Screen updated.");
		
    }

	public void processStimulus (Enumeration criteria)
	{
		for(int i=0; i<deformationGenerators.size(); i++)
		{
			Java3DMarkovRandomField mrf = (Java3DMarkovRandomField)deformationGenerators.get(i);
			updateGeometry(mrf); 
		}
		
		// Java3D wakeup conditions fire once, so without re-arming the behavior would update a
		// single time.
		wakeupOn(wakeUpFrameInterval);
	}

	// ************** KeyListener Methods *****************

	public void keyTyped(KeyEvent e)
	{
		displayInfo(e, "DeformationUpdater::KEY TYPED: ");
	}

	public void keyPressed(KeyEvent e)
	{
		displayInfo(e, "DeformationUpdater::KEY PRESSED: ");
	}

	public void keyReleased(KeyEvent e)
	{
		displayInfo(e, "DeformationUpdater::KEY RELEASED: ");
	}

	protected void displayInfo(KeyEvent e, String s)
	{
		char keyChar = e.getKeyChar();
		int keyCode = e.getKeyCode();
		int modifiers = e.getModifiers();
		// Turns the modifier mask into readable text such as key names for the log line.
		String tmpString = KeyEvent.getKeyModifiersText(modifiers);

		System.out.println(s+"Got key event "+e+" with modifiers "+tmpString);
	}
}
