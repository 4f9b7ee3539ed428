/*
 * Holds the matched point pairs between two models, checks that they are geometrically consistent,
 * and shows them to the user. isGeometryConsistent compares distances between matched points in
 * model A with the matching distances in model B. updateSelectedPairsColor replaces every
 * BranchGroup child of each model's branch group with one sphere marker per pair, colored by pair
 * index. showSpinImagePairs opens a Swing frame that lays out each pair's two spin images side by
 * side, with labels in the same colors as the markers. Each SpinImageMatch must already have its
 * models and SpinImagePair fields set before these methods run.
 */
package algorithms.search;

import alignment.AlignmentInterface;

import app.Renderer;

import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import gui.ImagePane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import utils.Java3DUtils;

/**
 * Description: list of matched spin image pairs
 */

public class SpinImageMatchList {
	/**
	 * Each entry links a surface point (and spin image) in model A to one in model B; list order
	 * decides which pairs isGeometryConsistent compares and which color each pair gets.
	 */
	public ArrayList<SpinImageMatch> pairLists = new ArrayList<SpinImageMatch>();
	public double buildCost;
	public long buildKey;
	public double matchCost;
	public int numofPairs; 

	/**
	 * Keeps the caller's list object itself rather than a copy, so later changes to that list show
	 * up here.
	 */
	public SpinImageMatchList(ArrayList pairLists, double matchCost) {
		this.matchCost = matchCost;
		this.pairLists = pairLists;
	}

	public double getBuildCost() {
		return buildCost;
	}

	public long getBuildKey() {
		return buildKey;
	}

	public double getMatchCost() {
		return matchCost;
	}

	public void setBuildCost(double cost) {
		buildCost = cost;
	}

	public void setBuildKey(long key) {
		buildKey = key;
	}

	/**
	 * Joins the pairs with no separator, e.g. two pairs give "Pair1 (5,9)Pair2 (12,3)".
	 */
	public String ctoString() {
		String str = new String("");
		for (int i = 0; i < (pairLists).size(); i++) {
			SpinImageMatch pair = pairLists.get(i);
			int modelASurfacePointIndex = pair.modelASurfacePointIndex;
			int modelBSurfacePointIndex = pair.modelBSurfacePointIndex;

			str += "Pair"+(i+1) + " ("+modelASurfacePointIndex+","+modelBSurfacePointIndex+")";

		}
		return str;
	}

	/****
	 * check that the distances between matched points agree in both models
	 * @return
	 */
	public boolean isGeometryConsistent() {

		// Starts true and only ever turns false, so an empty list or a single pair passes.
		boolean isValid = true;
		// Absolute tolerance in model units: distances of 2.05 in A and 2.0 in B differ by 0.05
		// and pass, while 2.0 against 2.2 fails.
		double threshValue = 0.1;  // 0<epsil<1

		// get the coordinate points and compute the distance between two points
		ArrayList pairArray = pairLists;

		// Row i holds pair i's point in model A at [0] and in model B at [1], read from the
		// updater coordinate arrays, not transformed to world space.
		Point3d[][] coords = new Point3d[pairArray.size()][];

		for (int i = 0; i < pairArray.size(); i++) {
			SpinImageMatch pair = (SpinImageMatch) pairArray.get(i);
			coords[i] = new Point3d[2];  

			// get the selected points
			coords[i] = pair.getPointCoordinates(pair.models);
		}

		// compute distance
		for (int i = 0; i < pairArray.size(); i++) {
			double distanceInModelA = 0;
			double distanceInModelB = 0;

			// Every pair except the last is checked against the next pair only: with three pairs
			// this compares (0,1) and (1,2).
			if (i < pairArray.size()-1) {
				distanceInModelA = coords[i][0].distance(coords[i+1][0]);
				distanceInModelB = coords[i][1].distance(coords[i+1][1]);
				if (Math.abs(distanceInModelA-distanceInModelB) > threshValue)  // (distance between two points in A is not equal to the correspondence distance in B)
					isValid = false;
			}
			else if (pairArray.size()-3 >= 0) {
				// The last pair is then checked against every pair from index n-3 down to 0; with
				// three pairs that adds (2,0), closing the triangle.
				for (int j = (pairArray.size()-3); j >= 0; j--) {
					distanceInModelA = coords[i][0].distance(coords[j][0]);
					distanceInModelB = coords[i][1].distance(coords[j][1]);
					if (Math.abs(distanceInModelA-distanceInModelB) > threshValue)  // (distance between two points in A is not equal to the correspondence distance in B)
						isValid = false;
				}
			}

		}

		return isValid;
	}

	/****
	 * mark the selected points of all pairs in both models
	 */
	public void updateSelectedPairsColor() {

		ArrayList pairs = pairLists;
		// Drawn once per call, so all pairs in one call share the same value.
		float random = (float)Math.random();
		Model3D[] modelArr = new Model3D[2];

		int[] selectedIndexA = new int[pairs.size()]; // points index in one model
		int[] selectedIndexB = new int[pairs.size()]; // points index in one model

		Point3d[] selectedPtsA = new Point3d[pairs.size()]; // each model has several chosen points
		Point3d[] selectedPtsB = new Point3d[pairs.size()]; // each model has several chosen points

		// Needs at least one pair, since get(0) throws on an empty list; the first pair's models
		// are used as the two scene graphs for all pairs.
		SpinImageMatch firstPair = (SpinImageMatch) pairs.get(0);
		modelArr = firstPair.models;

		for (int i = 0; i < pairs.size(); i++) {
			SpinImageMatch pair = (SpinImageMatch) pairs.get(i);

			selectedIndexA[i] = pair.modelASurfacePointIndex;
			selectedIndexB[i] = pair.modelBSurfacePointIndex;
			Point3d[] PtsPair = pair.getPointCoordinates(pair.models);
			selectedPtsA[i] = PtsPair[0];
			selectedPtsB[i] = PtsPair[1];
		}

		// Old markers are removed before new ones are added, so repeated calls do not stack
		// spheres.
		removePreSelectedPts(modelArr[0].getBranchGroup());
		removePreSelectedPts(modelArr[1].getBranchGroup());

		// Index i in each point array doubles as the color index, so pair i gets the same color in
		// both models.
		showMultiSurfPts(modelArr[0].getBranchGroup(),selectedPtsA);
		showMultiSurfPts(modelArr[1].getBranchGroup(),selectedPtsB);
	}
	
	private double getObjectScale(BranchGroup bg) {
		Point3d maxPt = Renderer.getMaxXYZ(bg);  
		Point3d minPt = Renderer.getMinXYZ(bg);  
		// Length of the diagonal between the two corner points, used to size markers relative to
		// the object.
		double scale = maxPt.distance(minPt);
		return scale;
	}
	
	private void showMultiSurfPts(BranchGroup bg, Point3d[] selectedPts) {
		for (int i = 0; i < selectedPts.length; i++)
			showSingleSurfPts(bg, selectedPts[i],i);	
	}
	
	
	private void removePreSelectedPts(BranchGroup bg) {
		//clear the old points on rootBranchGroup if any
		BranchGroup preBg = new BranchGroup();

		// Detaches every BranchGroup child of bg, whatever it contains, not only markers made by
		// showSingleSurfPts.
		Enumeration AllChildren = bg.getAllChildren();     
		while (AllChildren.hasMoreElements()) {
			Node cnode    = (Node)AllChildren.nextElement();
			if (cnode instanceof BranchGroup) {
				preBg = (BranchGroup)cnode;
				preBg.detach(); // remove/(clear) previous points
			}
		}		
	}
	
	
	// show selected points in surfaces
	private void showSingleSurfPts(BranchGroup bg, Point3d pt, int colorIndex) {

		BranchGroup pointBg = new BranchGroup();
		if (pointBg == null) {
			pointBg = new BranchGroup();
			Java3DUtils.setStandardPermissions(pointBg);
		}
		Transform3D vertexTransform = new Transform3D();
		// The sphere sits at the local origin, so this translation alone places it at the selected
		// point.
		vertexTransform.setTranslation(new Vector3d(pt));
		TransformGroup newTg = new TransformGroup(vertexTransform);
        newTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
 
        float sphereScale = (float)getObjectScale(bg);   // rough value for all size of objects
        // Radius is 0.5% of the object's size, e.g. a diagonal of 200 gives radius 1.0; 6
        // divisions keep the sphere coarse.
        Primitive sphere = new Sphere(0.005f*sphereScale, Primitive.GENERATE_NORMALS, 6);
		sphere.setAppearance(getPointAppearance(colorIndex));
 
        // add the sphere
        pointBg.addChild(newTg);
		newTg.addChild(sphere);

		// allow to removing the points partNode
		pointBg.setCapability(BranchGroup.ALLOW_DETACH);

		// The sphere is wrapped in its own ALLOW_DETACH BranchGroup so that removePreSelectedPts
		// can take it off the live graph later.
		bg.addChild(pointBg);              	

	}
	
	
 	   
	// selected points in surfaces
	public static Appearance getPointAppearance(int colorIndex) {
		Appearance appearance = new Appearance();

		Color3f  Ka = new Color3f( 0.0f, 0.0f, 0.0f );   // ambient coefficient			 		
		// Only the diffuse color varies with the pair index; this same color is reused for the
		// label text in showSpinImagePairs so a marker can be matched to its images.
		Color3f  Kd = AlignmentInterface.assignSherdColor3f(colorIndex);    // diffuse coefficient	 		
		Color3f  Ks = new Color3f( 0.0f, 0.0f, 0.0f);   // specular coefficient
		float   Ns = 136.43f;  // Shininess
				
		// The unnamed Color3f() is the emissive color, left at black.
		Material material = new Material( Ka, new Color3f(), Kd, Ks, Ns);
		appearance.setMaterial(material);		
		return appearance;
	}
	
	/****
	 * update the selected points' color
	 * @param model
	 * @param ptsIndex: the index of selected surface points
	 * @param neighborIndexArray: the index of neighbor of selected surface points
	 * @param random: color of neighbors
	 */
	private void updateMultiPtsColor(Model3D model, int[] ptsIndex, ArrayList neighborIndexArray, float random) {

		for (int i = 0; i < model.dynamicGeometries.size(); i++) {
			DynamicIndexedGeometryArray dynGeometry = model.getGeometry(i);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
			DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();

			// Neighbors are painted first as (r, 1-r, r); e.g. r = 0.3 gives (0.3, 0.7, 0.3).
			for (int j = 0; j < neighborIndexArray.size(); j++) {
				int neighborIndex = (Integer)neighborIndexArray.get(j);
				sharpGeometryUpdater.updateColors[3 * neighborIndex + 0] = random;
				sharpGeometryUpdater.updateColors[3 * neighborIndex + 1] = 1f - random;
				sharpGeometryUpdater.updateColors[3 * neighborIndex + 2] = random;
			}

			// Each selected point's current color is inverted per channel, so a selected point
			// that is also a neighbor with r = 0.3 ends up (0.7, 0.3, 0.7).
			for (int j = 0; j < ptsIndex.length; j++) {
				sharpGeometryUpdater.updateColors[3 * ptsIndex[j] + 0] = Math.abs(1f - sharpGeometryUpdater.updateColors[3 * ptsIndex[j] + 0]);
				sharpGeometryUpdater.updateColors[3 * ptsIndex[j] + 1] = Math.abs(1f - sharpGeometryUpdater.updateColors[3 * ptsIndex[j] + 1]);
				sharpGeometryUpdater.updateColors[3 * ptsIndex[j] + 2] = Math.abs(1f - sharpGeometryUpdater.updateColors[3 * ptsIndex[j] + 2]);
			}

			// Java 3D calls the updater back from updateData, so the flag must already say which
			// array changed.
			sharpGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
			byRefGeometry.updateData(sharpGeometryUpdater);
		}

	}
	
	public void showSpinImagePairs()
	{		
		ArrayList pairs = pairLists;
		int rows = pairs.size();
		
		int[] surPtIndexA = new int[rows];
		int[] surPtIndexB = new int[rows]; 
		int[] spIndexA = new int[rows]; // points index in one model
		int[] spIndexB = new int[rows]; // points index in one model

		Image[] spImgInA = new  Image[rows];  
		Image[] spImgInB = new  Image[rows]; 

		Toolkit javakit		= Toolkit.getDefaultToolkit(); 
		Dimension scrsize	= javakit.getScreenSize();
		Dimension imagesize = new Dimension(scrsize);
		imagesize.width		= (int)(imagesize.width * 0.1); 
		imagesize.height	= (int)(imagesize.height* 0.1);
		
		for (int i = 0; i < pairs.size(); i++) {
			SpinImageMatch pair = (SpinImageMatch) pairs.get(i);
			spIndexA[i] = pair.modelASpinImageIndex;
			spIndexB[i] = pair.modelBSpinImageIndex;
			surPtIndexA[i] = pair.modelASurfacePointIndex;
			surPtIndexB[i] = pair.modelBSurfacePointIndex;
			
			spImgInA[i] = pair.SpinImagePair[0];
			spImgInB[i] = pair.SpinImagePair[1];
		}
		
		JPanel spinImagePanels = new JPanel();
		GridBagLayout spLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		spinImagePanels.setLayout(spLayout);	
        // add ImagePanels with GridBagLayout for each row

		for (int j = 0; j < rows*2; j = j+2) {
		
		   Component parent = null;  // null for this method
		  
		   Color3f textColor3f = AlignmentInterface.assignSherdColor3f(j/2);
		   Color textColor = new Color(textColor3f.x,textColor3f.y, textColor3f.z);
		   
		   ImagePane PanelA = new ImagePane(parent, spImgInA[j/2]);
		
		   // One GridBagConstraints object is reused; weightx, gridx and gridy are reset before
		   // each add because the values from the previous add carry over.
		   c.weightx = 1;
		   c.gridy = j;
		   c.gridx = 0;
		   spinImagePanels.add(PanelA,c);
		   
		   ImagePane PanelB = new ImagePane(parent, spImgInB[j/2]);
		   c.gridx = 1;
		   spinImagePanels.add(PanelB,c);
		   		

		   // The tooltip gives the surface point index, while both visible labels show only the
		   // pair number.
		   String textA = "Pair "+(j/2+1)+"Spin Image for Pt Index "+surPtIndexA[j/2]+"In Surface A.";
		   String sptext = "Image in pair "+(j/2+1);		
		   JLabel spA = new JLabel(sptext);
		   spA.setForeground(textColor);
		   PanelA.setToolTipText(textA);
		   c.weightx = 0.5;
		   c.gridy = j+1;
		   c.gridx = 0;
		   spinImagePanels.add(spA,c);
		   
		   String textB = "Pair "+(j/2+1)+"Spin Image for Pt Index "+surPtIndexB[j/2]+"In Surface B.";
		   JLabel spB = new JLabel(sptext);
		   spB.setForeground(textColor);
		   PanelB.setToolTipText(textB);
		   c.gridy = j+1;
		   c.gridx = 1;
		   spinImagePanels.add(spB,c);

		}
	       JFrame frame = new JFrame("Spin Image Pairs Frame");
	       frame.add(spinImagePanels);
	       // pack sizes the frame from the image panes' preferred sizes.
	       frame.pack();	       
		   frame.setVisible(true); 
	}	
	
	
	

	
}
