/*
 * Responds to clicks on a histogram bar of error distances by marking, on the evaluated 3D model,
 * each vertex whose distance falls in that bar's bin. A click reads the bin's x range from the
 * HistogramDataset and collects the indexA of each ErrorDistanceWithIndex inside it. It then
 * removes the marker groups from the previous click and, for each dynamic geometry, paints all
 * vertex colours yellow and adds a small sphere per collected vertex. The model's scene graph and
 * colours are changed in place.
 */
package gui.j3d;

import app.Renderer;

import datastructures.ErrorDistanceWithIndex;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import graph.DefaultMeshGraph;

import java.util.Arrays;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.statistics.HistogramDataset;

import seldetro.j3d.Primitive;
import seldetro.j3d.Sphere;

import utils.Java3DUtils;

public class ChartMouseEventListener implements ChartMouseListener
{
	Model3D objEvaluated;
	ErrorDistanceWithIndex[] errorVector;
	
	/**
	 * Keeps references only; each indexA in the array must be a vertex index valid for every
	 * dynamic geometry of the model, since each one is indexed with it.
	 */
	public ChartMouseEventListener(Model3D model, ErrorDistanceWithIndex[] errorV)
	{
		this.objEvaluated = model;
		this.errorVector = errorV;
	}
		
	/**
	 * Clicks are handled by mousePressed; mouse movement is ignored.
	 */
	public void chartMouseClicked(ChartMouseEvent e) {
	      mousePressed(e);
	}

	public void chartMouseMoved(ChartMouseEvent e) {
	
	}

	public void mousePressed(ChartMouseEvent e) {
		// These stay zero when the clicked entity is not a histogram bar, so the range [0, 0)
		// selects nothing, yet old spheres are still removed and colours still reset.
		double xStartVal = 0;
		double xEndVal = 0;
		int yValue = 0;
		
		int seriesIndex;
		int itemIndex;
		if (e.getEntity() instanceof XYItemEntity)
		{
			XYItemEntity ent = (XYItemEntity) e.getEntity();
			seriesIndex = ent.getSeriesIndex();
			itemIndex = ent.getItem();
			
			if (ent.getDataset() instanceof HistogramDataset)
			{			
				HistogramDataset xydata = (HistogramDataset) ent.getDataset();
				
				Double yVal = xydata.getYValue(seriesIndex, itemIndex);
				Double xStart = (Double) xydata.getStartX(seriesIndex, itemIndex);
				Double xEnd = (Double) xydata.getEndX(seriesIndex, itemIndex);
				xStartVal = xStart;
				xEndVal = xEnd;
				yValue = yVal.intValue();
				System.out.println("x start value is: " + xStart
						+ "; x end value is: " + xEnd);
				System.out.println("Number of points in bin: " + yValue);
			}
		}
	
		ErrorDistanceWithIndex[] distanceVector = this.errorVector;
		// Sized for every distance, then trimmed to the number of distances found in the bin.
		int[] ptIndexInBin = new int[distanceVector.length];
		int[] ptIndexInBinRef = new int[distanceVector.length];
		int index=0;

		for (int i = 0; i < distanceVector.length; i++)
		{
			// The lower bin edge is included, as in the histogram bins.
			if (distanceVector[i].distance >= xStartVal && distanceVector[i].distance < xEndVal)
			{
				ptIndexInBin[index] = distanceVector[i].indexA;
				ptIndexInBinRef[index] = distanceVector[i].indexB;
				index++;
			}
		}
		// Trimmed to the count found; 3 matches among 1000 distances leave arrays of length 3.
		ptIndexInBin = Arrays.copyOf(ptIndexInBin, index);
		ptIndexInBinRef = Arrays.copyOf(ptIndexInBinRef, index);
		Point3f[] coordinates= new Point3f[ptIndexInBin.length];

		Enumeration childBgs = objEvaluated.getBranchGroup().getAllChildren();
		Point3d position = new Point3d();
		// The returned scale sizes the markers: their radius is 0.01 times it, e.g. 0.05 for a
		// scale of 5.
		float sphereScale = (float) Renderer.getNoisyObjectScaleAndPosition(objEvaluated.getBranchGroup(),position);
		// remove spheres added by a previous selection
		while (childBgs.hasMoreElements())
		{
			Object child = childBgs.nextElement();

			// Removal while the enumeration is still open; BranchGroup user data must be a
			// String or null, otherwise this cast fails.
			if (child instanceof BranchGroup)
			{
				BranchGroup childBg = (BranchGroup) child;
				String userData = (String) childBg.getUserData();
				// Matches the user data set on each marker group below, so the next click clears
				// this selection while other child groups stay.
				if ("Sphere".equals(userData))
				{
					objEvaluated.getBranchGroup().removeChild (childBg);
				}
			}

		}
		for (int j=0; j<objEvaluated.dynamicGeometries.size();j++)
		{
			DynamicIndexedGeometryArray dynGeometry = objEvaluated.getGeometry(j);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
			DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();
			// Limits the update pushed by updateData below to the colour array.
			sharpGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
			DefaultMeshGraph meshGraph = new DefaultMeshGraph( byRefGeometry );
			float[] updateColors = sharpGeometryUpdater.updateColors;

			BranchGroup pointBg = new BranchGroup();
			Java3DUtils.setStandardPermissions(pointBg);

			// Paints every vertex yellow (1, 1, 0), replacing any earlier colouring.
			for (int i=0; i<updateColors.length; i+=3)

			{
				sharpGeometryUpdater.updateColors[i]   = (float)(1.0);
				sharpGeometryUpdater.updateColors[i+1] = (float)(1.0);
				sharpGeometryUpdater.updateColors[i+2] = (float)(0.0);

			}

			for (int ind=0; ind<ptIndexInBin.length; ind++)
			{
				coordinates[ind]=new Point3f();
				// Coordinates are packed as xyz per vertex, so vertex 7 reads entries 21, 22 and
				// 23.
				coordinates[ind].x=sharpGeometryUpdater.updateCoords[ptIndexInBin[ind]*3];
				coordinates[ind].y=sharpGeometryUpdater.updateCoords[ptIndexInBin[ind]*3+1];
				coordinates[ind].z=sharpGeometryUpdater.updateCoords[ptIndexInBin[ind]*3+2];
				
				Point3f surfpt = coordinates[ind];
				Transform3D vertexTransform = new Transform3D();
				vertexTransform.setTranslation(new Vector3d(surfpt));
				TransformGroup newTg = new TransformGroup(vertexTransform);
				newTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				// Complement of the vertex colour; since every colour was just set to yellow, each
				// sphere comes out blue (0, 0, 1).
				Color3f sphereColor = new Color3f(1-updateColors[ptIndexInBin[ind]*3],1-updateColors[ptIndexInBin[ind]*3+1],1-updateColors[ptIndexInBin[ind]*3+2]);
				Primitive sphere = new Sphere( (float)0.01*sphereScale, Primitive.GENERATE_NORMALS,6);
				Appearance ptAppearance = this.objEvaluated.GenerateModelAppearance(sphereColor);
				sphere.setAppearance(ptAppearance);	
				// Tags the whole group, not the sphere, for removal on the next click.
				pointBg.setUserData(new String("Sphere"));
				pointBg.addChild(newTg);
				newTg.addChild(sphere);

			}

			// Pushes the yellow colours into the by-reference geometry through the updater.
			byRefGeometry.updateData(sharpGeometryUpdater);
			// One group per geometry is added even when the bin held no vertices.
			objEvaluated.getBranchGroup().addChild(pointBg);		

		}
	}

		
}
