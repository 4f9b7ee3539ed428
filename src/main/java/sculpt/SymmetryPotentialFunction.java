/*
 * Pulls pairs of mirror-image mesh sites toward symmetry about a plane, and builds a dialog for
 * editing an optional 4x4 asymmetry transform. getSitePairs and getSymmetricSite find pairs by
 * reflecting each site and taking the nearest other site. The clique gradient method then adds a
 * correction to each pair's g vectors. The plane, the matrix data and both transforms are static,
 * so every instance and the static helpers share them. The table edits transformData in place and
 * calls setTransform to keep the inverse current.
 */
package sculpt;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;

import java.awt.Dimension;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class SymmetryPotentialFunction extends PotentialFunction
{
	/**
	 * Shared by all instances and the static helpers; the reflections are exact only when this
	 * normal has unit length.
	 */
	public static Vector3f symmetryPlaneNormal = new Vector3f((float)1.0, 0.0f, 0.0f);
	public static Point3f symmetryPlaneCenter = new Point3f(0.0f, 0.0f, 0.0f);
	
	public static boolean enableTransform = true;
	/**
	 * Row-major 4x4 matrix behind both transform and the dialog table; the default scales x, y and
	 * z by 2 and has no translation.
	 */
	public static float[] transformData = { 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
	public static Transform3D transform = new Transform3D(transformData);
	/**
	 * Holds the inverse of transform once the constructor or setTransform has run, and is the
	 * identity before that.
	 */
	public static Transform3D inverseTransform = new Transform3D();
	public FancyParamDialog dialog;
	
	public SymmetryPotentialFunction()
	{
		this.coefficient = 0.2f;
		
		// The constructor must fill the inverse before any point is inverse-transformed.
		inverseTransform.invert(transform);
		
		initDialog();
		showDialog();
	}
	
	public void
	setTransform(float[] xform)
	{
		transform.set(xform);
		inverseTransform.invert(transform);
	}
	
	public static void
	setEnableTransform(boolean enable)
	{
		enableTransform = enable;
	}
	
	public static boolean
	getEnableTransform()
	{
		return enableTransform;
	}
	
	public void
	initDialog()
	{
		dialog = new FancyParamDialog("Symmetry Parameters",
				"Yes, save and quit", "No, quit without saving",
				"Cancel don't quit", new Dimension(200,200));
		dialog.addAnswerListener(new AnswerListener() {
			public void
			yes(AnswerEvent e) 
			{
				System.out.println("Yes");
			}
			public void
			no(AnswerEvent e)
			{
				System.out.println("No");
			}
			public void
			cancel(AnswerEvent e)
			{
				System.out.println("Cancel");
			}
		});
		
		Vector paramv = new Vector();
		paramv.addElement(new Parameter("Asymmetric Transform: ", FancyParamJPanel.TABLE));
		paramv.addElement(new Parameter("Asymmetry ", FancyParamJPanel.NEXT_TABBED_PANE));
		int paramidx = 0;
				
		// Cell (row, col) maps to transformData[row*4 + col], so (1,2) is index 6; every cell is
		// editable.
		TableModel dataModel = new AbstractTableModel() {
            public int getColumnCount() { return 4; }
            public int getRowCount() { return 4;}
            public Object getValueAt(int row, int col) { return new Float(transformData[row * 4 + col]); }
            public void setValueAt(Object val, int row, int col)
            {
            	// Only String input is accepted; other types are logged and leave the matrix
            	// unchanged.
            	if(!(val instanceof String))
            	{
            		System.out.println("Transform cannot accept value of type: "
            				+ val.getClass().toString());
            		return;
            	}
            	// Non-numeric text throws NumberFormatException here, before the transforms are
            	// rebuilt.
            	transformData[row*4 + col] = new Float((String) val).floatValue();
            	setTransform(transformData);
            	fireTableCellUpdated(row, col);
            }
            public boolean isCellEditable(int row, int col) { return true;}
        };
        dialog.addTable(dataModel, (Parameter) paramv.elementAt(paramidx++));
		
		dialog.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
	}
	
	public void
	showDialog()
	{
		dialog.display();
	}
	
	/**
	 * Each site is paired with its reflected nearest site unless that site is already one of its
	 * neighbors. A pair [a, b] is skipped when [b, a] is already stored, so each unordered pair
	 * appears once. The stored list is copied to an array for every site checked.
	 */
	public static Site[][]
	getSitePairs(Site sites[])
	{
		int i,j;
		
		System.out.println("computing symmetry cliques...");
		
		Vector pairVector = new Vector(sites.length);
		
		for(i=0;i<sites.length;i++)
		{	
			Site symmetricSite = getSymmetricSite(i, sites);
			
			// Check if i is a neighbor of symmetricSite
			boolean isNeighbor = false;
			for(j=0;j<sites[i].neighborCount;j++)
				if(sites[i].N[j] == symmetricSite)
					isNeighbor = true;
			
			if(isNeighbor)
				continue;
			
			Site sitePairs[][] = (Site[][]) pairVector.toArray(new Site[0][]);
			
			// Does this site have its symmetric counterpart in there already?
			boolean newPair = true;
			for(j=0;j<sitePairs.length;j++)
				if(sitePairs[j][0] == symmetricSite
					&& sitePairs[j][1] == sites[i])
					newPair = false;
			
			if(newPair)
			{
				Site[] pair = new Site[2];
				pair[0] = sites[i];
				pair[1] = symmetricSite;
				pairVector.add(pair);
				System.out.println("added pair");
			}
		}
		
		Site sitePairs[][] = (Site[][]) pairVector.toArray(new Site[0][]);
		
		System.out.println("done computing symmetry cliques");
		
		return sitePairs;
	}
	
	/**
	 * The height above the plane is measured after mapping the offset: offsets on or below the
	 * plane use transform, and those above use inverseTransform. The site is then moved by -2
	 * times that height along the normal, and the nearest other site is found.
	 */
	public static Site
	getTransformedSymmetricSite(int i, Site sites[])
	{
		int j;
		
		int symmetryNeighbor = 0;
		Vector3f diff = new Vector3f();
		Point3f reflectionPoint = new Point3f();
		
		diff.sub(sites[i].getF(), symmetryPlaneCenter);
		float heightAbovePlane = diff.dot(symmetryPlaneNormal);
		
		if(heightAbovePlane <= 0.0f)
		{
			transformPoint(diff);
			heightAbovePlane = diff.dot(symmetryPlaneNormal);
		}
		else
		{
			inverseTransformPoint(diff);
			heightAbovePlane = diff.dot(symmetryPlaneNormal);
		}

		reflectionPoint.scaleAdd(((float)-2.0)*heightAbovePlane,
				symmetryPlaneNormal, sites[i].getF());
		
		// Find the closest site to the reflection point
		float symDist = sites[symmetryNeighbor].getF().distanceSquared(reflectionPoint);
		// The search starts from site 0's distance and skips i. Strict < keeps the lowest index on
		// ties.
		for(j=0;j<sites.length;j++)
		{
			if(i != j && sites[j].getF().distanceSquared(reflectionPoint) < symDist)
			{
				symmetryNeighbor = j;
				symDist = sites[symmetryNeighbor].getF().distanceSquared(reflectionPoint);
			}
		}

		return sites[symmetryNeighbor];
	}
	
	/**
	 * The site is reflected as p + 2((c - p)·n)n. With normal (1,0,0), center at the origin and p
	 * = (3,1,0), the dot product is -3, giving (-3,1,0). The closest other site to that point is
	 * returned.
	 */
	public static Site
	getSymmetricSite(int i, Site sites[])
	{
		int j;
		
		int symmetryNeighbor = 0;
		Vector3f diff = new Vector3f();
		Point3f reflectionPoint = new Point3f();
		
		diff.sub(symmetryPlaneCenter, sites[i].getF());
		reflectionPoint.scaleAdd(((float)2.0)*diff.dot(symmetryPlaneNormal),
				symmetryPlaneNormal, sites[i].getF());
		
		// Find the closest site to the reflection point
		float symDist = sites[symmetryNeighbor].getF().distanceSquared(reflectionPoint);
		for(j=0;j<sites.length;j++)
		{
			if(i != j && sites[j].getF().distanceSquared(reflectionPoint) < symDist)
			{
				symmetryNeighbor = j;
				symDist = sites[symmetryNeighbor].getF().distanceSquared(reflectionPoint);
			}
		}

		return sites[symmetryNeighbor];
	}
	
	public void
	computePotentialGradients(Site sites[])
	{
		// Do nothing
	}
	
	public static void
	transformPoint(Vector3f position)
	{
		// Asymmetric transformation of site locations
		transform.transform(position);
	}
	
	public static void
	inverseTransformPoint(Vector3f position)
	{
		// Inverse of the asymmetric transformation of site locations
		inverseTransform.transform(position);
	}
	
	 /**
	  * Only the pair cliques in cliques[2] are used. Each site's offset from the plane center is
	  * split into an in-plane part and a normal part. The first site's normal part is mirrored,
	  * and the pair's difference is applied to the two g vectors with opposite signs.
	  */
	 public void computePotentialGradients(Clique cliques[][])
	 {
		Site sites[] = new Site[2];
		Vector3f[] projection = new Vector3f[2];
		Vector3f[] normalComp = new Vector3f[2];
		Vector3f inPlaneDiff = new Vector3f();
		Vector3f planeNormalDiff = new Vector3f();
		Vector3f totalDiff = new Vector3f();
		int xformSite = -1;
		
		// Initialize vectors first
		for(int j=0;j<2;j++)
		{
			projection[j] = new Vector3f();
			normalComp[j] = new Vector3f();
		}
		
		for(int i=0;i<cliques[2].length;i++)
		{
			for(int j=0;j<2;j++)
			{
				sites[j] = cliques[2][i].getSite(j);
				projection[j].sub(sites[j].getF(), symmetryPlaneCenter);
				float heightAbovePlane = projection[j].dot(symmetryPlaneNormal);
				
				// if we are allowing an asymmetric function, then
				// try to transform the site to see if it is more
				// likely symmetric in the transformed space.
				if(SymmetryPotentialFunction.enableTransform)
				{
					// Positive heights go through transform and others through inverseTransform,
					// which is the reverse of the choice in getTransformedSymmetricSite.
					if(heightAbovePlane > 0.0f)
					{
						transformPoint(projection[j]);
						heightAbovePlane = projection[j].dot(symmetryPlaneNormal);
					}
					else
					{
						inverseTransformPoint(projection[j]);
						heightAbovePlane = projection[j].dot(symmetryPlaneNormal);
					}
				}
				normalComp[j].scale(heightAbovePlane, symmetryPlaneNormal);
				projection[j].sub(projection[j], normalComp[j]);
			}
			// This mirrors site 0's normal part so it can be compared with site 1's on the other
			// side of the plane.
			normalComp[0].negate();
			
			inPlaneDiff.sub(projection[0], projection[1]);
			planeNormalDiff.sub(normalComp[0], normalComp[1]);
			totalDiff.add(inPlaneDiff, planeNormalDiff);
			// Worked example, with the transform off, coefficient 0.2, normal (1,0,0) and sites at
			// (1,0,0) and (-1.5,0,0). planeNormalDiff is (-1) - (-1.5) = 0.5, so sites[1].g gains
			// (-0.1,0,0).
			sites[1].g.scaleAdd(-1.0f * this.coefficient, totalDiff, sites[1].g);
			
			// This reuses the mirrored normalComp[0]. In the example, -1.5 - (-1) = -0.5, so
			// sites[0].g also gains (-0.1,0,0).
			planeNormalDiff.sub(normalComp[1], normalComp[0]);
			totalDiff.add(inPlaneDiff, planeNormalDiff);
			sites[0].g.scaleAdd(this.coefficient, totalDiff, sites[0].g);
		}
	 }
	 
	public void
	setSymmetryPlaneNormal(Vector3f norm)
	{
		// Copies into the shared static vector, so every instance sees the change; the value is
		// not normalized here.
		symmetryPlaneNormal.set(norm);
	}
	
	public void
	setSymmetryPlaneCenter(Point3f c)
	{
		symmetryPlaneCenter.set(c);
	}
	
	public String
	getDescription()
	{
		return new String("Symmetry");
	}
}
