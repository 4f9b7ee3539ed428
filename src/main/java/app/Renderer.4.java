package app;
import algorithms.MeshAlgorithms;
import algorithms.Triangulator;
import datastructures.SharpGeometryInfo;
import datastructures.SharpSurfaceProcessor;
import datastructures.j3d.surface.DynamicShape3D;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import shapes.ColorCube;
import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

import view.VUniverse;

public class Renderer extends Canvas3D {


	private static class ObjectFileMaterial {
		//Attributes from various MTL material file definitions

		public Color3f Ka = null;
		public Color3f Kd = null;
		public Color3f Ks = null;
		public int illum = -1;
		public float Ns = -1;
		public Texture2D t = null;
		public boolean transparent;

		public ObjectFileMaterial() {

		}
	}
	

	public BranchGroup behaviorG = new BranchGroup();

	private VUniverse universe3D;
	
	public BranchGroup objRoot;

	public BranchGroup[] triangulatePointSet(int setnum, double cubesize, int ptsInCubeThresh, double tolerance, 
			int errorThresh, int relaxationIterations, boolean showOctTree, boolean segmentedTriangleGroups, 
			int numTrianglesThresh, int numLevels) {
		BranchGroup[] newTriangulations = null;

		Point3d[] coordinates3d = null;
		Point3f[] coordinates3f = null;

		BranchGroup branchParent = searchTree(setnum);

		Vector shapeVector;

		shapeVector = saveGroup(branchParent);

		for (int i = 0; i < shapeVector.size(); i++) {
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();
			coordinates3d = new Point3d[geom.getVertexCount()];
			coordinates3f = new Point3f[geom.getVertexCount()];
			
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates3d[j] = new Point3d();
			}
			Java3DGeometryUtils.universalGetCoordinates(coordinates3d, geom);

			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates3f[j] = new Point3f((float)coordinates3d[j].x, (float)coordinates3d[j].y, (float)coordinates3d[j].z);
			}
			// Only the float copy goes to the Triangulator; the double array is just a staging
			// buffer for universalGetCoordinates, which fills preallocated points rather than
			// creating them.
			Triangulator triCreator = new Triangulator(coordinates3f, (float)cubesize);

			IndexedTriangleArray[] itris = null;

			if (segmentedTriangleGroups == false)  {
				itris = new IndexedTriangleArray[1];
				itris[0] = triCreator.triangulate(ptsInCubeThresh, errorThresh, (float)tolerance, relaxationIterations, 
						numTrianglesThresh, numLevels);
			}		
			else {
				itris = triCreator.segmentedTriangulation(ptsInCubeThresh, errorThresh, (float)tolerance, relaxationIterations, 
						numTrianglesThresh, numLevels);
			}
			
			// The result is rebuilt for every shape, so when the set holds several shapes only the
			// last shape's triangulations are returned.
			newTriangulations = new BranchGroup[itris.length];

			for (int j = 0; j < newTriangulations.length; j++) {	
				newTriangulations[j] = new BranchGroup();
				Java3DUtils.setStandardPermissions(newTriangulations[j]);
			
			DynamicShape3D surfaceshape = new DynamicShape3D(); // Becomes the 3D surface shape
			
			// The octree cubes are attached once, to the first result group only, so segmented
			// output does not repeat them in every segment.
			if (showOctTree && j == 0) {
				Vector3f[] cubeTranslations = triCreator.getCubeCenters(numLevels-1); 
				BranchGroup cubeRenderGroup = new BranchGroup();

				for (int k = 0; k < cubeTranslations.length; k++) {
					ColorCube renderedCube = new ColorCube();		

					TransformGroup cubeTG = new TransformGroup();
					Transform3D cubeTransform = new Transform3D();	
					cubeTransform.setTranslation(cubeTranslations[k]);
					// Cubes sit at level numLevels-1 and are scaled by cubesize / 2^numLevels;
					// with cubesize 8 and numLevels 3 each cube gets a scale of 1.
					cubeTransform.setScale(cubesize/((float)Math.pow(2, (double)numLevels)));
					cubeTG.setTransform(cubeTransform);

					cubeTG.addChild(renderedCube);
					cubeRenderGroup.addChild(cubeTG);
				}

				newTriangulations[j].addChild(cubeRenderGroup);
			}
			
			Java3DUtils.setStandardPermissions(surfaceshape);

			surfaceshape.setGeometry(itris[j]);
			
			javax.media.j3d.Appearance appearance = new javax.media.j3d.Appearance();
			Java3DUtils.setStandardPermissions(appearance);
			ObjectFileMaterial objMaterial = new ObjectFileMaterial();
			javax.media.j3d.Material material = new javax.media.j3d.Material();
			Java3DUtils.setStandardPermissions(material);

			objMaterial.Ka = new Color3f(0.0531f, 0.0531f, 0.0531f);
			objMaterial.Kd = new Color3f(0.5755f, 0.2678f, 0.0f);
			objMaterial.Ks = new Color3f(0.3f, 0.3f, 0.3f);
			objMaterial.Ns = 60.000000f;
			objMaterial.illum = 2;


			objMaterial.transparent = false;

			// The material is filled with fixed values here, so these branches read as the MTL
			// convention: illum 1 gives no specular, illum 0 turns lighting off, and an Ns of -1
			// leaves the default shininess.
			if (objMaterial.Ka != null) {
				material.setAmbientColor(objMaterial.Ka);
			}
			if (objMaterial.Kd != null) {
				material.setDiffuseColor(objMaterial.Kd);
			}
			if ((objMaterial.Ks != null) && (objMaterial.illum != 1)) {
				material.setSpecularColor(objMaterial.Ks);
			}

			else if (objMaterial.illum == 1) {
				material.setSpecularColor(0f, 0f, 0f);
			}

			if (objMaterial.illum >= 1) {
				material.setLightingEnable(true);
			}
			else if (objMaterial.illum == 0) {
				material.setLightingEnable(false);
			}

			if (objMaterial.Ns != -1) {
				material.setShininess(objMaterial.Ns);
			}

			if (objMaterial.transparent) {
				appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.0f));
			}
	
			appearance.setMaterial(material);
			// Culling is off so the triangulated surface is visible from both sides whatever the
			// triangle winding.
			PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f,
					true);
			appearance.setPolygonAttributes(polyattr);	

			surfaceshape.setAppearance(appearance);
			newTriangulations[j].addChild(surfaceshape);
		}
		}

		return newTriangulations;
	}

	public void setPickSurfaceInterface(boolean onoff_flag, int[] datasets) {	
		for (int k = 0; k < datasets.length; k++) {
		BranchGroup branchParent = searchTree(datasets[k]);

		TransformGroup spinTg = searchTransformTree(datasets[k]);

		Transform3D Xform = new Transform3D();
		spinTg.getTransform(Xform);

		Vector shapeVector;

		shapeVector = saveGroup(branchParent);

		Xform.getScale();

		// This assumes three points per polygon; a set with no polygons falls back to its point
		// count, which is looked up by loop index k rather than by dataset id.
		int numpoints = getNumPolygons(datasets[k])*3;
		if (numpoints == 0) {
			numpoints = getNumPoints(k);
		}
		// Shapes need to be Pickable by new optimized algorithm
		for (int i = 0; i < shapeVector.size(); i++) {
			int current_point = 0;
			int current_normal = 0;
			Shape3D shape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();
			// First Generate a glob of data to pick from.
			if (geom instanceof IndexedGeometryArray ==  false) {
				geom = Java3DGeometryUtils.generateIndexedGeometryArray(geom);
			}

			System.out.println("Simplifying data for efficient selection.");
			geom = Java3DGeometryUtils.generateCommonIndexedArray(
					(IndexedGeometryArray) geom);

			// The new geometry replaces the shape's old geometry in place, so later readers of
			// this dataset see the simplified indexed form.
			shape.setGeometry(geom);

		}
		}
	}

	public void changePickMode(boolean pickBounds, int[] datasets) {
		// The behavior group is detached and added again under objRoot; both parameters go unused.
		behaviorG.detach();
		objRoot.addChild(behaviorG);
	}

	public void setProjectionMatrix(boolean ParallelProjection) {
		if (ParallelProjection == true) {
			universe3D.getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
		}
		else {
			universe3D.getView().setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
		}
	}

	public void setFrontClippingDistance(float frontClipDistance) {
		universe3D.getView();
		universe3D.getView().setFrontClipDistance(frontClipDistance);
	}

	public PhysicalEnvironment getPhysicalEnvironment() {
		return universe3D.getView().getPhysicalEnvironment();
	}

	public Point3f[] getPoint3fArray (int setnum) {
		Point3f[] coordinates = null;
		BranchGroup branchParent = searchTree(setnum);
		coordinates = getPoint3fArray(branchParent);
		return coordinates;
	}

	/**
	 * Only the last shape's coordinates are returned, and the result is null when the group has no
	 * shapes.
	 */
	public static Point3f[] getPoint3fArray (BranchGroup bg) {
		Point3f[] coordinates = null;
		Vector shapeVector = saveGroup(bg);

		for (int i = 0; i < shapeVector.size();  i++) {
			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) newshape.getGeometry();

			coordinates = new Point3f[geom.getVertexCount()];

			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates[j] = new Point3f();
			}

			Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
		}
		return coordinates;
	}

	public BranchGroup[] computeSurfacePointBreakCurves(int setnum, Point3f[] vertices) {

		int num_new_shapes = 0;
		
		BranchGroup branchParent = searchTree(setnum);

		Vector shapeVector;
		shapeVector = saveGroup(branchParent);
		
		ArrayList branchGroupList = new ArrayList();

		// Each shape is handled as a separate mesh, so a curve is never traced across shapes.
		if (shapeVector.size() > 1){
			System.out.println("Mesh has discrete parts. Each part is considered unconnected for break curve computation.");
		}

		for (int i = 0; i < shapeVector.size(); i++) {
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();
			String	XStr = new String(geom.getClass().toString());

			if (geom instanceof IndexedTriangleArray) {		
				try {
				// Connect each vertex to the next one, closing the loop at the end
				for (int j = 0; j < vertices.length; j++) {
					Shape3D break_curve;

					if (j != vertices.length-1) {
					break_curve =
						MeshAlgorithms.extractMinNumberNeighborsCurve(
								(IndexedGeometryArray)geom, vertices[j], vertices[j+1]);
					}
					else {
						break_curve =
							MeshAlgorithms.extractMinNumberNeighborsCurve(
									(IndexedGeometryArray)geom, vertices[j], vertices[0]);

					}
					// Segments for which no curve is found are dropped, so the result may hold
					// fewer groups than there are vertices.
					if (break_curve != null) {
						BranchGroup newBG = new BranchGroup();
						Java3DUtils.setStandardPermissions(newBG);
						newBG.addChild(break_curve); 
						branchGroupList.add(newBG);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.err.println(e.toString());
			}
			}
		}
		
		BranchGroup[] branchGroupArray = new BranchGroup[branchGroupList.size()];
		
		for (int i = 0; i < branchGroupList.size(); i++) {
			branchGroupArray[i] = (BranchGroup)branchGroupList.get(i);
		}
		return branchGroupArray;
	}

	public BranchGroup[] computeSurfacePointGeodesics(int setnum, Point3f[] vertices){

		int num_new_shapes = 0;
		
		BranchGroup branchParent = searchTree(setnum);

		Vector shapeVector;
		shapeVector = saveGroup(branchParent);
		
		ArrayList branchGroupList = new ArrayList();

		if (shapeVector.size() > 1){
			System.out.println("Mesh has discrete parts. Each part is considered unconnected for geodesic computation.");
		}

		for (int i = 0; i < shapeVector.size(); i++) {
			// The transform tree is looked up by shape index, not by setnum.
			TransformGroup spinTg = searchTransformTree(i);
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();

			if (geom instanceof IndexedTriangleArray) {		
				try {
				SharpSurfaceProcessor geominfo = (SharpSurfaceProcessor)((Shape3D)shapeVector.elementAt(i)).getUserData();
	            System.out.println("vertices.length = " + vertices.length);
				for (int j = 0; j < vertices.length; j++) {
				
				Shape3D break_curve;
				
				
 
				// Same closed loop as for break curves: each vertex is joined to the next, and the
				// last vertex to the first.
				if (j != vertices.length-1) {
					 break_curve =
					 MeshAlgorithms.extractGeodesicCurve(
					 (IndexedGeometryArray)geom, vertices[j], vertices[j+1]);
				}
				else {
					 break_curve =
					 MeshAlgorithms.extractGeodesicCurve(
					 (IndexedGeometryArray)geom, vertices[j], vertices[0]);

					}
					if (break_curve != null) {
						BranchGroup newBG = new BranchGroup();
						Java3DUtils.setStandardPermissions(newBG);
						newBG.addChild(break_curve); 
						branchGroupList.add(newBG);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.err.println(e.toString());
			}
			}
		}
		
		BranchGroup[] branchGroupArray = new BranchGroup[branchGroupList.size()];
		
		for (int i = 0; i < branchGroupList.size(); i++) {
			branchGroupArray[i] = (BranchGroup)branchGroupList.get(i);
		}
		return branchGroupArray;

	}

	public BranchGroup oversampleMesh(int setnum, int pptri, int method) {
		BranchGroup branchParent = searchTree(setnum);
		BranchGroup negShapes = null;
		Vector shapeVector;
		shapeVector = saveGroup(branchParent);

		// The result group exists only when the set has shapes; for an empty set the method
		// returns null.
		if (shapeVector.size() > 0) {
			negShapes = new BranchGroup();
		}

		for (int i = 0; i < shapeVector.size(); i++) {
			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) newshape.getGeometry();
			String	XStr = new String(geom.getClass().toString());


			// Indexed triangles are expanded to a plain TriangleArray so they can take the
			// TriangleArray path below.
			if (geom instanceof IndexedTriangleArray) {
				System.out.println("Can't oversample IndexedTriangleArrays yet.");
				Object userdata = newshape.getUserData();
				SharpGeometryInfo geominfo;
				
				if ((userdata != null) && (userdata instanceof SharpGeometryInfo)) {
					geominfo = (SharpGeometryInfo)userdata;
				}
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray)geom);
			}
			if (geom instanceof TriangleArray) {
				double lambda = 1.0;
				double mu = 1.0;
				int niter = 1;
				Shape3D ptshape = MeshAlgorithms.oversampleMesh((TriangleArray)geom, pptri, method);
	
				Java3DUtils.setStandardPermissions(ptshape);
				// These capabilities have to be set before the group goes live, because Java3D
				// rejects capability changes on live or compiled nodes.
				negShapes.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
				negShapes.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
				negShapes.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
				negShapes.setCapability(BranchGroup.ALLOW_DETACH);
				negShapes.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
				negShapes.addChild(ptshape);
			}
			else if (geom instanceof PointArray) {
				System.out.println("Can't oversample PointArrays yet.");
			}
			else {
				System.out.println("Can't oversample datatype " + XStr + " yet.");
			}
		}

		return negShapes;
	}

}
