/*
 * Builds a deformable model over the mesh shapes found under one branch of the renderer's scene
 * graph, and moves their vertices by gradient descent on a set of potential functions. The
 * constructor loads the shapes and merges duplicate vertices. It then wraps each vertex in a Site,
 * builds one SiteConnectivity per shape and groups sites into cliques by type. Its last step
 * creates the potential functions in fixed slots, which several setters index directly. User
 * strokes are kept in strokeVector and registered with every stroke potential function, while
 * strokeUndoVector holds strokes that were undone or replaced. Selection lives in hashtables that
 * updateSelectedSites copies into the arrays GradientDescent walks, so that call must follow any
 * selection change.
 */
package sculpt;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.j3d.Primitive;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class MRF
{
	/**
	 * Read by both geometric-parameter estimators. When true they build a line display of each
	 * site's principal directions and normal; when false they remove any display they built
	 * earlier.
	 */
	public boolean  SHOW_COORDINATE_SYSTEMS = false;
	
	/**
	 * Plain values written by the matching setters. setStrokeSpread writes globalQ, not
	 * spreadScale.
	 */
	public float           curvatureCoef = 0, rippleCoef = 0, smoothingCoef = 0, meanCoef = 0, edgeCoef = 0, strokeWeight = 0, globalQ = 1;
	/**
	 * selectedcurvatureCoef and selectedflatteningCoef keep a copy of the values their setters
	 * pass to potential-function slots 5 and 6.
	 */
	public float           selectedcurvatureCoef = 0, selectedprincipalCurvatureCoef = 0,
	                       selectedflatteningCoef = 0;
	public float           selectednormalCoef = 0.5f, selectedtangentCoef = 0.5f,
	                       selectedrippleCoef = 0.05f, selectedsmoothingCoef = .05f,
	                       selectedmeanCoef = 0.087f, selectededgeCoef=12.0f, 
	                       selectedstrokeWeight = 1.0f, selectedglobalQ = 1.0f;
	/**
	 * In sinusoidalCurvatureEnergy, selectedCurvatureValue is the amplitude and
	 * selectedcurvatureOmega the angular frequency of the target curvature wave.
	 * selectedcurvatureDefiningCoef both switches on and scales that term in Grad3.
	 */
	public float           selectedCurvatureValue = 1.0f, 
	                       selectedcurvatureDefiningCoef = .0f,
	                       selectedcurvatureOmega = 5;
	/**
	 * spreadScale and weightScale are copied into each new stroke, and mu is the gradient-descent
	 * step size. distThreshold is fixed at construction to 3 × 0.06 = 0.18; setSpreadScale does
	 * not recompute it, only setDistanceThreshold changes it.
	 */
	public float           spreadScale = 0.06f, weightScale = 0.1f,
	                       mu=.0135f, distThreshold = spreadScale * 3.0f;
	/**
	 * Sites indexed [shape][vertex], where the vertex index matches the coordinate index of the
	 * shape's geometry. updateGeometryFromConnectivity replaces each row with the sites held by
	 * that shape's connectivity.
	 */
	public Site[][]        S;
	/**
	 * One indexed geometry per shape. It is rebuilt by updateSurface and
	 * removeRedundantCoordinates, and reaches the visible Shape3D only through UpdateShapeVector.
	 */
	public IndexedGeometryArray[]        surface;
	public Primitive[][]   sph;
	public TransformGroup  spinTg;
	public Vector          shapeVector;
	/**
	 * Scratch vectors shared by every caller. Grad3 writes deviation and returns grad itself, so
	 * its result is overwritten by the next call.
	 */
	public Vector3f        grad = new Vector3f(), diff  = new Vector3f(),
	                       deviation = new Vector3f(), neighborDeviation = new Vector3f();
	public Vector3f        dataDeviation = new Vector3f(), dataForce = new Vector3f(), 
	                       normalizedDataForce = new Vector3f(), e1=new Vector3f(), 
	                       e2=new Vector3f();
	
	public float           dataDistanceSquared, dataDistance;
	public BranchGroup     modelBranchParent, interfaceGroup, top, dataGroup, strokeGroup;
	public Renderer        canvas;
	public int[]           vertsPerFace;

	/**
	 * Per-shape coordinate, normal and colour arrays, packed three floats per vertex. They are
	 * handed to the surfaces by reference, so writing into them changes the rendered mesh without
	 * another set call.
	 */
	public float[][] geometryFloats, geometryNormals, geometryColors;
	public int[][]         geometryNormalIndices, geometryCoordinateIndices, 
	                       geometryColorIndices;
	public Vector          strokeVector, strokeUndoVector;
	public Stroke          currentStroke, savedStroke;
	public Point3f         zero3f = new Point3f();
	public double          expSum;
	
	public int             setnum;
	
	public float           lengthDiff, deviationLength;
	public Vector3f        normalizedDistance = new Vector3f();
	public float           trans = 1.0f;
	public Transform3D     modelXform = new Transform3D();
	
	/**
	 * Set by the two geometric-parameter estimators from the sites' stored curvature values;
	 * maxGaussCurvature is the scale for setCurvatureColors.
	 */
	public float           avgMeanCurvature, maxMeanCurvature, maxGaussCurvature;
	
	/**
	 * Display of coordinate systems and face normals. The shape and its branch group are created
	 * on first use and set back to null when the display is turned off.
	 */
	public Shape3D              geometryParameterShape;
	public LineArray            geometryParameterLines;
	public BranchGroup          geometryParameterBG;
	/**
	 * One connectivity per shape, holding the mesh's edges, faces, normals and the sites it keeps
	 * consistent.
	 */
	public SiteConnectivity[]   connectivity;

	public boolean deselectedActive = false;
	
	public Vector3f maxDataForce = new Vector3f();
	/**
	 * The working sculpting direction, which starts equal to the tool's orientation. The nominal
	 * copy below is a final reference, but setNominalSculptingDirection still changes its
	 * contents.
	 */
	public Vector3f sculptingDirection = new Vector3f(ListenableSculptingTool.ORIENTATION);
	public final Vector3f nominalSculptingDirection = new Vector3f(ListenableSculptingTool.ORIENTATION);
	public float maxSingleSiteDataEnergy = 0f;
	
	public boolean useMeanNormal = false;
	
	/**
	 * Selection is held twice per shape. The hashtables are keyed by Site or Clique, and the
	 * arrays are snapshots of those keys taken by updateSelectedSites and updateSelectedCliques.
	 * Hashtable key order is unspecified, so the order of sites in the arrays is arbitrary.
	 */
	public Hashtable[]              selectedSitesHash;
	public Site[][]                 selectedSites;
	public Hashtable[]              deselectedSitesHash;
	public Site[][]                 deselectedSites;
	public PotentialFunction[]      potentialFunctions;
	public Hashtable[]              historyHash;
	/**
	 * Cliques indexed [shape][type][index]: type 0 holds one clique per site, 1 one per valid
	 * edge, 2 one per symmetric site pair and 3 one per edge lying in the x = 0 plane.
	 */
	public Clique[][][]             cliques;
	public Hashtable[][]            selectedCliquesHash;
	public Clique[][][]             selectedCliques;
	public Hashtable[][]            deselectedCliquesHash;
	public Clique[][][]             deselectedCliques;
	
	/**
	 * Set by selectAllSites and cleared by deselectSites. When true,
	 * estimateGeometricParametersForAllSelectedSites re-estimates every site and skips the
	 * per-selection updates.
	 */
	public boolean allSelected = false;
	
	/**
	 * Slot 0 always holds the stroke function after initializePotentialFunctions, which is the
	 * constructor's last step; before that potentialFunctions is null.
	 */
	public StrokePotentialFunction getStrokePotentialFunction(){
		return (StrokePotentialFunction)potentialFunctions[0];
	}
	
	public void setUseMeanNormals(boolean use){
		((StrokePotentialFunction)potentialFunctions[0]).setUseMeanNormal(use);
	}
	public boolean getUseMeanNormals(){
		return useMeanNormal;
	}
		
	/*
	 * Method: resetSculptingDirection
	 * 
	 * Description: Copy the nominal sculpting direction given by
	 * the tool back into the current sculpting direction.
	 */
	public void resetSculptingDirection()
	{
		sculptingDirection.set( nominalSculptingDirection );
	}
	
	/*
	 * Method: setNominalSculptingDirection
	 * 
	 * Description: Copy the sculpting direction currently
	 * specified by the tool to the nominal sculpting direction
	 */
	public void setNominalSculptingDirection( Vector3f dir )
	{
		nominalSculptingDirection.set( dir );
	}
	
	/**
	 * Applies the coefficient to every SymmetryPotentialFunction in the list;
	 * initializePotentialFunctions puts exactly one in slot 1.
	 */
	public void setSymmetryCoef(float cof){
			System.out.println("Setting!!!");
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof SymmetryPotentialFunction){
				SymmetryPotentialFunction symmetryPF = (SymmetryPotentialFunction)potentialFunctions[i];
				symmetryPF.setCoefficient(cof);
				System.out.println("Set sym coef "+cof);
			}
		}
	}
	
	/**
	 * useNearest is static, so one assignment affects every StrokePotentialFunction. The loop only
	 * decides whether any instance exists; with none, the flag is left unchanged.
	 */
	public void setGrabNearestNeighborState(boolean st){
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction){
				StrokePotentialFunction strokePF = (StrokePotentialFunction)potentialFunctions[i];
				StrokePotentialFunction.useNearest = st;
				System.out.println("Set stroke grab state "+st);
			}
		}
	}
	
	/**
	 * Returns the shared static flag once any stroke function is found, and false when the list
	 * holds none.
	 */
	public boolean getGrabNearestNeighborState(){
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction){
				StrokePotentialFunction strokePF = (StrokePotentialFunction)potentialFunctions[i];
				return StrokePotentialFunction.useNearest;
			}
		}
		return false;
	}
	
	/**
	 * Each stroke datum picks its nearest site from the single-site cliques of shape 0 only, so
	 * sites on other shapes are never chosen here.
	 */
	public void updateDataNearestNeighbors(){
		for(int i=0; i<strokeVector.size(); i++){
			Stroke strk = (Stroke)strokeVector.elementAt(i);
			for(int j=0; j<strk.dataVector.size(); j++){
				strk.data[j].grabNearestSite(connectivity[0].cliques[0]);
			}
		}
	}
	
	public void setCurvatureCoef(float cof){
		this.curvatureCoef = cof;
	}
	
	public void setSmoothingCoef(float cof){
		this.smoothingCoef = cof;
	}
	
	public void setRippleCoef(float cof){
		this.rippleCoef = cof;
	}
	
	public void setMeanCoef(float cof){
		this.meanCoef = cof;
	}
	
	public void setEdgeCoef(float cof){
		this.edgeCoef = cof;
	}
	
	/**
	 * The spread value is stored as globalQ; setSpreadScale is the method that changes spreadScale
	 * and pushes it to the strokes.
	 */
	public void setStrokeSpread(float spread){
		this.globalQ = spread;
	}
	
	public void setStrokeWeight(float weight){
		this.strokeWeight = weight;
	}
	
	/**************************************************************************
	 * setSelectedCurvatureCoef(float)
	 * 
	 * @param cof The curvature potential function coefficient for selected sites.
	 */
	public void setSelectedCurvatureCoef(float cof) {
		// Slot 5 is the curvature-smoothing function in initializePotentialFunctions, so the
		// cast-free call reaches it only while that slot layout holds.
		potentialFunctions[5].setCoefficient(cof);
		selectedcurvatureCoef = cof;
	}
	
	/**************************************************************************
	 * setSelectedNormalCoef(float)
	 * 
	 * @param cof The stoke data normal coef for selected sites.
	 */
	public void setSelectedNormalCoef(float cof){
		((StrokePotentialFunction)potentialFunctions[0]).setNormalCoef(cof);
	}
	
	/**************************************************************************
	 * setSelectedTangentCoef(float)
	 * 
	 * @param cof The stoke data tangent coef for selected sites.
	 */
	public void setSelectedTangentCoef(float cof){
		((StrokePotentialFunction)potentialFunctions[0]).setTangentCoef(cof);
	}
	
	/**************************************************************************
	 * setSelectedSmoothingCoef(float)
	 * 
	 * @param cof The smoothness potential function coefficient for selected sites.
	 */
	public void setSelectedSmoothingCoef(float cof) {
		((DeviationSmoothingPotentialFunction)potentialFunctions[3]).setCoefficient(cof);
	}
	
	/**************************************************************************
	 * setSelectedFlatteningCoef(float)
	 * 
	 * @param cof The flattening potential function coefficient for selected sites.
	 */
	public void setSelectedFlatteningCoef(float cof){
		((CurvatureMinPotentialFunction)potentialFunctions[6]).setCoefficient(cof);
		selectedflatteningCoef = cof;
	}
	
	/**************************************************************************
	 * setSelectedRippleCoef(float)
	 * 
	 * @param cof The ripple potential function coefficient for selected sites.
	 */	
	public void setSelectedRippleCoef(float cof) {
		// Only the field is stored; no potential function receives this value here.
		selectedrippleCoef = cof;
	}
	
	/**************************************************************************
	 * setSelectedMeanCoef(float)
	 * 
	 * @param cof The mean potential function coefficient for selected sites.
	 */
	public void setSelectedMeanCoef(float cof) {
		DeviationPotentialFunction meanFunction = (DeviationPotentialFunction)potentialFunctions[2];
		meanFunction.setCoefficient(cof);
	}
	
	/**************************************************************************
	 * setSelectedEdgeCoef(float)
	 * 
	 * @param cof The edge potential function coefficient for selected sites.
	 */
	public void setSelectedEdgeCoef(float cof) {
		EdgeLengthPotentialFunction edgeFunction = (EdgeLengthPotentialFunction)potentialFunctions[4];
		edgeFunction.setCoefficient(cof);
	}
	
	/**************************************************************************
	 * setSelectedStrokeSpread(float)
	 * 
	 * @param spread The value of globalQ for selected sites.
	 */
	public void setSelectedStrokeSpread(float spread){
		// Only the field is stored; no stroke or potential function is updated here.
		selectedglobalQ = spread;
	}
	
	/**************************************************************************
	 * setSelectedStrokeWeight(float)
	 * 
	 * @param weight The value of strokeWeight for selected sites.
	 */
	public void setSelectedStrokeWeight(float weight){
		// Used by addDatum and addGeometryData as the weight of data added afterwards; data
		// already in strokes keeps its weight.
		selectedstrokeWeight = weight;
	}
	
	/**
	 * Pushes the new spread to every existing stroke, and startNewStroke and the other stroke
	 * builders copy it into new strokes. distThreshold is left as it was.
	 */
	public void setSpreadScale(float spreadScale){
		this.spreadScale = spreadScale;		
		for(int i=0; i<strokeVector.size(); i++){
			Stroke strk = ((Stroke)strokeVector.elementAt(i));
			strk.setSpreadScale(spreadScale);
		}
	}
	
	/*
	 * computeDistanceThreshold
	 * 
	 * Compute a distThreshold setting proportional to the given spread scale.
	 */
	public static float computeDistanceThreshold(float spreadScale){
		// Linear in the spread; for example a spread of 0.06 gives 70 × 0.06 = 4.2.
		return 70.0f * spreadScale;
	}

	/**
	 * computeSpreadForDistanceThreshold
	 * 
	 * Inverse of computeDistanceThreshold: compute the spread scale
	 * that corresponds to the given distThreshold.
	 */
	public static float computeSpreadForDistanceThreshold(float distThreshold){
		// 0.014286 is close to 1/70, so 4.2 maps back to about 0.06 and the pair round-trips
		// within float rounding.
		return distThreshold * 0.014286f;
	}
	
	public void setWeightScale(float weightScale){
		this.weightScale = weightScale;
		for(int i=0; i<strokeVector.size(); i++){
			((Stroke)strokeVector.elementAt(i)).setWeightScale(weightScale);
		}
	}
	
	public void setStepSize(float stepSize){
		this.mu = stepSize;
	}
	
	/**
	 * Drops the snapshot with this key from every shape's history. Keys above it keep their
	 * numbers, and getHistorySize falls by one.
	 */
	public synchronized void removeSitesFromHistory(int ind){
		for(int i=0; i<connectivity.length; i++){
			historyHash[i].remove(new Integer(ind));
		}
	}
	
	/**
	 * Stores one snapshot per shape under the same new key: a clone of the connectivity plus a
	 * separate array of cloned points. Cloning each Point3f matters because the array clone alone
	 * would still share the point objects that later site moves change.
	 */
	public synchronized void writeSitesToHistory(){
		for(int i=0; i<connectivity.length; i++){
			SiteConnectivity stateConnectivity = (SiteConnectivity)connectivity[i].clone();
			Point3f[] stateCoords = stateConnectivity.coordinates.clone();
			for(int j=0; j<stateCoords.length; j++){
				stateCoords[j] = (Point3f)stateCoords[j].clone();
			}
			// Element 0 holds the connectivity and element 1 the coordinates; readSitesFromHistory
			// reads them by those positions.
			Vector state = new Vector(2, 2);
			state.add(stateConnectivity);
			state.add(stateCoords);
			// Entries are keyed 0, 1, 2 and so on by insertion count. Removing an entry through
			// removeSitesFromHistory leaves a gap, so a later write takes the next unused key.
			int key = historyHash[i].size();
			while(historyHash[i].containsKey(new Integer(key))) key++;
			historyHash[i].put(new Integer(key), state);
		}
	}
	
	/**
	 * Restores snapshot ind for every shape. A key with no entry makes the lookup return null, and
	 * the following elementAt call throws NullPointerException.
	 */
	public synchronized void readSitesFromHistory(int ind){
		// Selection is cleared first so the hashes and colours do not refer to sites that the
		// restored connectivity replaces.
		deselectSites();
		
		Point3f[][] stateCoords = new Point3f[S.length][];
		for(int i=0; i<connectivity.length; i++){
			Vector state = (Vector)historyHash[i].get(new Integer(ind));
			stateCoords[i] = (Point3f[])state.elementAt(1);
			// A clone of the stored connectivity is installed rather than the stored object, so
			// the history entry is not the one later edits act on.
			connectivity[i] = (SiteConnectivity)((SiteConnectivity)state.elementAt(0)).clone();
		}
		
		// For every shape, reset the geometry according to the
		// geometry represented by this connectivity. Copy the saved
		// array of coordinates into the site locations.
		// Set XYZ of site to value from history
		for(int i=0; i<shapeVector.size(); i++){
			// Must run before the positions are written, because it replaces S[i] with the
			// restored connectivity's sites; setF then positions those sites, and updateSurface
			// rebuilds the geometry from the refreshed arrays.
			updateGeometryFromConnectivity(i);
			for(int j=0; j<S[i].length; j++){
				S[i][j].setF(stateCoords[i][j]);
			}
			updateSurface(i);
		}
		
		// Reapplies each restored site's saved selected flag through select or deselect.
		// updateSelectedSites then rebuilds the arrays, and UpdateShapeVector shows the new
		// surfaces.
		reselectSites();
		updateSelectedSites();
		UpdateShapeVector();
		
	}
	
	/**
	 * Counts the entries of shape 0 only; every write adds to each shape under the same key, so
	 * the shapes stay in step.
	 */
	public int getHistorySize(){
		return historyHash[0].size();
	}
	
	/**
	 * Reapplies each site's own selected flag through select or deselect without changing the
	 * flag.
	 */
	public void reselectSites(){
		for(int i=0; i<shapeVector.size(); i++){
			for(int j=0; j<S[i].length; j++){
				if(S[i][j].selected)
					S[i][j].select();
				else
					S[i][j].deselect();
			}
		}
	}
	
	public synchronized void clearHistory(){
		for(int i=0; i<connectivity.length; i++){
			historyHash[i].clear();
		}
	}
	
	/**
	 * Setup order matters. Geometry must be deduplicated before sites exist, sites must exist
	 * before connectivity, and connectivity before cliques. Potential functions come last, so code
	 * run from the constructor cannot use them.
	 */
	public MRF(Renderer canvas, BranchGroup btg, int setNum)
	{
		
		setnum = setNum;
		interfaceGroup = btg;
		this.canvas = canvas;


		
		// Fills shapeVector and surface, may ask the user to centre and scale, and sets the colour
		// arrays; every per-shape array below is sized from shapeVector.
		LoadShapes(setNum, canvas);
		S = new Site[shapeVector.size()][];
		cliques = new Clique[shapeVector.size()][][];
		geometryFloats = new float[shapeVector.size()][];
		geometryNormals = new float[shapeVector.size()][];
		geometryNormalIndices = new int[shapeVector.size()][];
		geometryCoordinateIndices = new int[shapeVector.size()][];
		geometryColorIndices = new int[shapeVector.size()][];
		strokeVector = new Vector(50,50);
		strokeUndoVector = new Vector(50,50);
		sph = new Primitive[shapeVector.size()][];
		
		selectedSitesHash = new Hashtable[shapeVector.size()];
		deselectedSitesHash = new Hashtable[shapeVector.size()];
		selectedCliquesHash = new Hashtable[shapeVector.size()][];
		deselectedCliquesHash = new Hashtable[shapeVector.size()][];
		selectedSites = new Site[shapeVector.size()][];
		deselectedSites = new Site[shapeVector.size()][];
		selectedCliques = new Clique[shapeVector.size()][][];
		deselectedCliques = new Clique[shapeVector.size()][][];
		
		historyHash = new Hashtable[shapeVector.size()];

		
		//need to get the rotation transformation for the big shapes
		spinTg = canvas.searchTransformTree(setNum);
		// Resets the model's rotation to identity so site coordinates and the displayed model
		// start in the same frame.
		spinTg.setTransform(new Transform3D());

        // Replaces every surface with a version whose duplicate points are merged, so the vertex
        // counts used for sites below are the merged counts.
        removeRedundantCoordinates();
	
		for (int ivj = 0; ivj < shapeVector.size(); ivj++)
		{
			// setup internally represented selected vertices
			selectedSitesHash[ivj] = new Hashtable();
			deselectedSitesHash[ivj] = new Hashtable();
			historyHash[ivj] = new Hashtable();

			System.out.println("vertexCount: "+surface[ivj].getVertexCount());
			S[ivj] = new Site[surface[ivj].getVertexCount()];
			geometryFloats[ivj] = new float[surface[ivj].getVertexCount() * 3];
			sph[ivj] = new Primitive[surface[ivj].getVertexCount()];

			// initialize field sites
			for (int vj = 0; vj < surface[ivj].getVertexCount(); vj++) {
				// One Site per vertex, identified by shape index and vertex index.
				S[ivj][vj] = new Site(this,ivj, vj);
				S[ivj][vj].activate();
			}

			// Copies positions and normals from the geometry into the sites; the next loop then
			// sets each site's mean m equal to that starting position.
			SetFieldLabels(surface[ivj], ivj);
			for(int vj = 0; vj < surface[ivj].getVertexCount(); vj++){
				S[ivj][vj].m.set(S[ivj][vj].getF()); 
			}

			
		}
		System.out.println("MRF::Set up Sites for "+shapeVector.size()+" surface(s).");
		
		connectivity = new SiteConnectivity[shapeVector.size()];
		for(int i=0;i<shapeVector.size();i++){
			
			geometryCoordinateIndices[i] = 
				new int[surface[i].getIndexCount()];
			// The coordinate index array of the merged surface defines the triangles from which
			// the connectivity builds edges and faces.
			surface[i].getCoordinateIndices(0, geometryCoordinateIndices[i]);
			
			connectivity[i] = 
				new SiteConnectivity(geometryCoordinateIndices[i], 
					S[i]);
			
			connectivity[i].setShapeColorRef(Sculptor.shapeColor);
			
			// Both estimations and the valid index arrays must exist before
			// updateGeometryFromConnectivity, which reads coordinates, normals and indices back
			// from the connectivity.
			connectivity[i].estimateAllSiteGeometry();
			connectivity[i].estimateAllSiteMeanGeometry();
			connectivity[i].createValidGeometryIndexArrays();
		
			// Rewrite surface geometry
			updateGeometryFromConnectivity(i);
			updateSurface(i);
			
		}
		
		UpdateShapeVector();
		System.out.println("MRF::setting initial state of field.");
		
		
		
		// This ordering is important!
        for(int i=0; i<shapeVector.size(); i++){
            // Loops up to the vertex count of the rebuilt surface, which equals the length of the
            // connectivity's coordinate array divided by three.
            for(int j=0; j<surface[i].getVertexCount(); j++){
               S[i][j].setConnectivity(connectivity[i]); 
            }
        }
		
		/**
		 * Need a Single-Site clique for each site.
		 * Need an Adjacency Clique for each connected pair
		 * of sites.
		 */
        for(int i=0; i<shapeVector.size(); i++){
			cliques[i] = new Clique[4][];
			
			//cliques[i][0] will be a single-site clique
			cliques[i][0] = new Clique[S[i].length];
			
			//cliques[i][1] will be adjacency cliques for edges
			cliques[i][1] = new Clique[ connectivity[i].validEdgeCount ];
			
			// cliques[i][2] will be a pair-site sym cliques.
			cliques[i][2] = new Clique[ connectivity[i].validEdgeCount ];
	
			for(int j=0; j<S[i].length; j++){	
				cliques[i][0][j] = new Clique(this, i, 0, j);
				cliques[i][0][j].addSite(S[i][j]);
				cliques[i][0][j].setActive(true);
			}
			
			for(int j=0; j<connectivity[i].validEdgeCount; j++){	
				cliques[i][1][j] = new Clique(this, i, 1, j);
				cliques[i][1][j].addSite(S[i][connectivity[i].edges[j<<1]]);
				cliques[i][1][j].addSite(S[i][connectivity[i].edges[(j<<1)+1]]);
				cliques[i][1][j].setActive(true);
			}
			
			// cliques[i][3] will be ridge profile cliques for the edges
			// lying in the x = 0 plane
			int r = 0;
			Vector cv = new Vector();
			// An edge is a ridge edge when both endpoints have |x| below 0.001. The clique keeps
			// the edge index j as its own index, so its position in the ridge array differs from
			// that index.
			for(int j=0; j<connectivity[i].edgeVectors.length; j++){	
				if(Math.abs(S[i][connectivity[i].edges[j*2  ]].getF().x)<.001 &&
					Math.abs(S[i][connectivity[i].edges[j*2+1]].getF().x)<.001){
					
					Clique newClique = new Clique(this, i, 3, j);
					newClique.addSite(S[i][connectivity[i].edges[j*2  ]]);
					newClique.addSite(S[i][connectivity[i].edges[j*2+1]]);
					newClique.setActive(true);
					cv.add(newClique);
				}
			}
			
			//Turn the vector of ridge cliques into an array
			cliques[i][3] = (Clique[])cv.toArray(new Clique[]{});				
			System.out.println("ridge.length "+cliques[i][3].length);
			
			//Get symmetrical pairs of sites and create symmetry cliques for each
			Site[][] sitePairs = SymmetryPotentialFunction.getSitePairs(S[i]);
			System.out.println("sitePairs.length "+sitePairs.length);
			Clique[] symmetryCliques = new Clique[sitePairs.length];
			for(int r0=0; r0<sitePairs.length; r0++){
				symmetryCliques[r0] = new Clique(this, i, 2, r0);
				symmetryCliques[r0].addSite(sitePairs[r0][0]);
				symmetryCliques[r0].addSite(sitePairs[r0][1]);
				symmetryCliques[r0].setActive(true);
			}
			
			//set the right array into the right place n the right array
			cliques[i][2] = symmetryCliques;		
			
						
			//
			//selected and deselected subsets
			//
			
			//initialize the structures required to hold the subsets
			selectedCliques[i] = new Clique[cliques[i].length][];
			deselectedCliques[i] = new Clique[cliques[i].length][];
			selectedCliquesHash[i] = new Hashtable[cliques[i].length];
			deselectedCliquesHash[i] = new Hashtable[cliques[i].length];
			
			// create Hashtables to hold the cliques according
			// to the potential function that they operate under
			for(int j=0; j<selectedCliquesHash[i].length; j++){
				selectedCliquesHash[i][j] = new Hashtable();
				deselectedCliquesHash[i][j] = new Hashtable();
			}
			
			// set the cliques for the connectivity
			// so that it can accurately maintain itself
			connectivity[i].setCliques(cliques[i]);
		}

		
		
		//build the selected and deselected site and clique arrays
		updateSelectedSites();


		//modelBranchParent is the group in which Java3d primitives representing MRF should (and probably will) go
	    modelBranchParent = canvas.searchTree(setNum);
	    
	    //set up data transformations at the paralles level to the model
	    dataGroup = new BranchGroup();
	    strokeGroup = new BranchGroup(); 
	   	
	    Java3DUtils.setStandardPermissions(dataGroup);
	    Java3DUtils.setStandardPermissions(strokeGroup);
	    dataGroup.addChild( strokeGroup );
	    spinTg.addChild(dataGroup);
	    
	    //Finally, make top node for Mesh Model's parent
	    top = new BranchGroup();
	    Java3DUtils.setStandardPermissions(top);
	    // The interface group is detached from its parent and re-attached under the new top group,
	    // which is then added to the canvas.
	    interfaceGroup.detach();
	    top.addChild(interfaceGroup);
	    canvas.addChild(top);

	    // Computes curvature statistics and, if enabled, the coordinate-system display; it needs
	    // the site geometry estimated above but no potential function.
	    estimateGeometricParametersForAllSites();

	    initializePotentialFunctions();
	    
		System.out.println("MRF: Init done.");		
	}
	
	public void initializePotentialFunctions(){
		// The slot indices are part of the interface: the selected-coefficient setters cast slots
		// 0, 2, 3, 4, 5 and 6 to specific types. Curvature sharpening is created eighth but placed
		// in slot 9.
		potentialFunctions = new PotentialFunction[10];
		
		StrokePotentialFunction strokeFunction = new StrokePotentialFunction();
		SymmetryPotentialFunction symFunction = new SymmetryPotentialFunction();
		DeviationPotentialFunction devFunction = new DeviationPotentialFunction();
		DeviationSmoothingPotentialFunction devSmoothFunction = new DeviationSmoothingPotentialFunction();
		EdgeLengthPotentialFunction edgeFunction = new EdgeLengthPotentialFunction();
		CurvatureSmoothingPotentialFunction curvFunction = new CurvatureSmoothingPotentialFunction();
		CurvatureMinPotentialFunction curvMinFunction = new CurvatureMinPotentialFunction();
		CurvatureSharpeningPotentialFunction curvSharpFunction = new CurvatureSharpeningPotentialFunction();
		RidgeProfilePotentialFunction ridgeFunction = new RidgeProfilePotentialFunction();
		TruncDeviationPotentialFunction tFunction = new TruncDeviationPotentialFunction();
		
		potentialFunctions[0] = strokeFunction;         // stroke data 
		potentialFunctions[1] = symFunction;            // symmetry 
		potentialFunctions[2] = devFunction;            // deviation from the mean position 
		potentialFunctions[3] = devSmoothFunction;      // deviation smoothing 
		potentialFunctions[4] = edgeFunction;           // edge length 
		potentialFunctions[5] = curvFunction;           // curvature smoothing 
		potentialFunctions[6] = curvMinFunction;        // curvature minimization (flattening) 
		potentialFunctions[7] = ridgeFunction;          // ridge profile constraint 
		potentialFunctions[8] = tFunction;              // truncated deviation
		potentialFunctions[9] = curvSharpFunction;      // curvature sharpening
			
		//make sure the functions know to refer back to this MRF object
		for(int i=0; i<potentialFunctions.length; i++){
			potentialFunctions[i].setMRF(this);
		}
	}


	public void setCoordinateSystemsVisible(boolean vis){
		SHOW_COORDINATE_SYSTEMS = vis;
	}
	

	/**
	 * Looks up the set's branch group again on each call instead of using modelBranchParent.
	 */
	public void addChildToBranchParent(BranchGroup BG)
    {
	    BranchGroup branchParent = canvas.searchTree(setnum);
	    branchParent.addChild(BG);
    }
	
	/**
	 * Non-indexed geometry is first converted to indexed form, then each shape gets a float
	 * by-reference copy. Centring runs before normalising, so the scale is taken about the
	 * centroid.
	 */
	public void LoadShapes(int which_set, Renderer canvas)
	{
		BranchGroup branchParent = canvas.searchTree(which_set);
		shapeVector = Renderer.saveGroup(branchParent);
		surface = new IndexedGeometryArray[shapeVector.size()];

		for (int vj = 0; vj < shapeVector.size(); vj++)
		{
			Geometry geom= ((Shape3D) shapeVector.elementAt(vj)).getGeometry();
			if(!(geom instanceof IndexedGeometryArray)){
				geom = Java3DGeometryUtils.generateIndexedGeometryArray((GeometryArray)geom);
			}
			surface[vj] = Java3DGeometryUtils.getIndexedGeometryArrayRefFloat((IndexedGeometryArray)geom);
		}

		System.gc();
		
		// Reads the shapes' original geometries, which are still attached because
		// UpdateShapeVector has not yet run.
		setVertsPerFace();
		
		if(showNormDialog()) { CenterShape(); Normalize(); }

		UpdateShapeVector();		
		
		// Set appearance color.
		Appearance defaultModelAppearance = Sculptor.ModelAppearance();
		// Material.getDiffuseColor copies the appearance's diffuse colour into
		// Sculptor.shapeColor, which then becomes the colour of every vertex.
		defaultModelAppearance.getMaterial().getDiffuseColor(Sculptor.shapeColor);
		geometryColors = new float[shapeVector.size()][];
		// Set appearance to the defaultModelAppearance and 
		// set colors to the defaultShapeColor.
		for (int i = 0; i < shapeVector.size(); i++) {
			((Shape3D)shapeVector.elementAt(i)).setAppearance(defaultModelAppearance);
			geometryColors[i] = new float[surface[i].getVertexCount()*3];
			for(int j=0; j<surface[i].getVertexCount(); j++){
				geometryColors[i][3*j + 0] = Sculptor.shapeColor.x;
				geometryColors[i][3*j + 1] = Sculptor.shapeColor.y;
				geometryColors[i][3*j + 2] = Sculptor.shapeColor.z;
			}
			// Writes the uniform colour into the surface's own by-reference colour array, so the
			// surface must already carry one with at least 3 × vertexCount floats.
			System.arraycopy(geometryColors[i], 0,
							 surface[i].getColorRefFloat(), 
							 0,
							 geometryColors[i].length);
		}
		
		UpdateShapeVector();
		System.out.println("MRF::Shape loaded");
	}
	
	/**
	 * True only for the second button, "Center It and Normalize the Scale". Closing the dialog
	 * returns CLOSED_OPTION (-1), which leaves the shape alone.
	 */
	public boolean showNormDialog(){
		Object[] options = {"Leave it alone",
                "Center It and Normalize the Scale"};
		int n = JOptionPane.showOptionDialog(null,
				"How would you like to prepare the shape?",
				"Loading Shape...",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,       //no custom icon
				options,    //the titles of buttons
				options[1]);//default button title 
		return (n==1);
	}
	
	/**
	 * Points geometryColors at each surface's colour array and fills it in place, so no new array
	 * needs to be set on the surface.
	 */
	public void resetColors(){
		for(int j=0; j<geometryColors.length; j++){
			geometryColors[j] = surface[j].getColorRefFloat();
			for(int i=0; i<geometryColors[j].length; i+=3){
				geometryColors[j][i + 0] = Sculptor.shapeColor.x;
				geometryColors[j][i + 1] = Sculptor.shapeColor.y;
				geometryColors[j][i + 2] = Sculptor.shapeColor.z;
			}
		}
		UpdateShapeVector();	
	}	
	
	/**
	 * Only active sites are selected. The deselected hash is cleared, and the arrays are rebuilt
	 * before allSelected is set.
	 */
	public synchronized void selectAllSites(){
	    for(int i=0; i<S.length; i++){
	        for(int j=0; j<S[i].length; j++){
	            if(S[i][j].active)
	                selectVertex(i,j);
	        }
	        deselectedSitesHash[i].clear();
	    }
	    updateSelectedSites();	    
	    allSelected = true;
	}
	
	/**
	 * Deselects every site and empties all site and clique hashes, then rebuilds the arrays, which
	 * come out empty.
	 */
	public synchronized void deselectSites(){
		for(int i=0; i<S.length; i++){

			for(int j=0; j<S[i].length; j++){
				S[i][j].deselect();				
			}
			//clear selected vertices from internal structure
			selectedSitesHash[i].clear();
			deselectedSitesHash[i].clear();
			for(int j=0; j<selectedCliquesHash[i].length; j++){
				selectedCliquesHash[i][j].clear();
				deselectedCliquesHash[i][j].clear();
			}
			
			
		}
		updateSelectedSites();
		allSelected = false;
	}
	
	/**
	 * Colours by the site's vertJ, the vertex index in the colour array. With a siteDecimation of
	 * 3, vertices 0, 3, 6 and so on get the inverse shape colour, and the rest get a muted colour
	 * halfway between that colour and white. Sites that are inactive or already selected are left
	 * unchanged.
	 */
	public synchronized void selectVertex(int obj,int ind){
	    Color3f mutedColor = new Color3f(Sculptor.invShapeColor);
	    mutedColor.interpolate(new Color3f(1f, 1f, 1f), 0.5f);
	    
		float[] colors = surface[obj].getColorRefFloat();
	    if(S[obj][ind].active && !S[obj][ind].selected){
	        
	        if((Sculptor.siteDecimation == 1) || 
	                (S[obj][ind].vertJ % Sculptor.siteDecimation == 0)){
				colors[3*S[obj][ind].vertJ  ] = Sculptor.invShapeColor.x;
				colors[3*S[obj][ind].vertJ+1] = Sculptor.invShapeColor.y;
				colors[3*S[obj][ind].vertJ+2] = Sculptor.invShapeColor.z;
	            S[obj][ind].select();
	        }else{ 
	            //Sites skipped by the site decimation get a muted color
				System.out.println("muted");
	            colors[3*S[obj][ind].vertJ  ] = mutedColor.x;
				colors[3*S[obj][ind].vertJ+1] = mutedColor.y;
				colors[3*S[obj][ind].vertJ+2] = mutedColor.z;
	            S[obj][ind].select();
	        }
	    }
	}
	
	/**
	 * Swaps in a new triangle geometry and site array for one shape and points the geometry arrays
	 * at it. Connectivity, cliques and the displayed Shape3D are not touched here.
	 */
	public void updateMRF(int obj, IndexedTriangleArray newGeom, Site[] newSites)
	{
		this.surface[obj] = newGeom;
		this.geometryFloats[obj] = surface[obj].getCoordRefFloat();
		this.geometryNormals[obj] = surface[obj].getNormalRefFloat();
		
		this.geometryColors[obj] = surface[obj].getColorRefFloat();
		this.S[obj] = newSites;
	}
	
	/**
	 * Start defining a new stroke.
	 */
	public void startNewStroke()
	{
		currentStroke = new Stroke();
		currentStroke.setSpreadScale(spreadScale);
		currentStroke.setWeightScale(weightScale);
		currentStroke.setDistanceThreshold(distThreshold);
		
		addStrokeToTransform(currentStroke.strokeBG);
		System.out.println("MRF: starting stroke");		
	}
	
	public void addCurrentStroke(){
		strokeVector.add(currentStroke);
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction)
				((StrokePotentialFunction)potentialFunctions[i]).addStroke(currentStroke);
		}
	}
	
	/**
	 * The stroke is registered and shown before its points are added; the return value is its
	 * index in strokeVector.
	 */
	public int makeNewStrokeFromPoints(Vector pointVector){
		currentStroke = new Stroke();
		currentStroke.setSpreadScale(spreadScale);
		currentStroke.setWeightScale(weightScale);
		
		strokeVector.add(currentStroke);
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction)
				((StrokePotentialFunction)potentialFunctions[i]).addStroke(currentStroke);
		}
		
		addStrokeToTransform(currentStroke.strokeBG);
		for(int i=0; i<pointVector.size(); i++){
			addDatum((Point3f)pointVector.elementAt(i));
			System.out.println("MRF: datum at: "+(Point3f)pointVector.elementAt(i));
		}
		
		System.out.println("MRF: made stroke");
		
		return strokeVector.size()-1;
	}
	
	
	/**
	 * Builds a replacement stroke and moves the old one to the undo vector. It swaps their scene
	 * branches, tells each stroke function to drop index strokeNum and add the new stroke, then
	 * puts the new stroke at the same strokeVector index.
	 */
	public void updateStrokeFromPoints(int strokeNum, Vector pointVector){
		currentStroke = new Stroke();
		currentStroke.setSpreadScale(spreadScale);
		currentStroke.setWeightScale(weightScale);
		
		// The replacement stroke is filled before the swap.
		for(int i=0; i<pointVector.size(); i++){
			addDatum((Point3f)pointVector.elementAt(i));
		}
		
		strokeUndoVector.add(strokeVector.elementAt(strokeNum));
		removeStrokeFromTransform(((Stroke)strokeVector.elementAt(strokeNum)).strokeBG);
		addStrokeToTransform(currentStroke.strokeBG);
		
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction){
				((StrokePotentialFunction)potentialFunctions[i]).removeStroke(strokeNum);
				((StrokePotentialFunction)potentialFunctions[i]).addStroke(currentStroke);
			}
		}
			
		strokeVector.removeElementAt(strokeNum);
		strokeVector.insertElementAt(currentStroke, strokeNum);
		
		System.out.println("MRF: udated the stroke");
		
	}
	
	public void clearUndoData(){
		strokeUndoVector.clear();		
	}
	
	/**
	 * Moves the newest stroke from the scene, the stroke list and every stroke function onto the
	 * undo stack; an empty stroke list does nothing.
	 */
	public void undoLastStroke(){
		if(strokeVector.size()>0){
			savedStroke = (Stroke)strokeVector.elementAt(strokeVector.size()-1);
			removeStrokeFromTransform(savedStroke.strokeBG);
			
			strokeUndoVector.add(savedStroke);     
			strokeVector.removeElementAt(strokeVector.size() - 1);
			for(int i=0; i<potentialFunctions.length; i++){
				if(potentialFunctions[i] instanceof StrokePotentialFunction)
					((StrokePotentialFunction)potentialFunctions[i]).removeStroke(savedStroke);
			}
			
			savedStroke.deselect();
		}
	}
	
	/**
	 * Reverses undoLastStroke for the most recently undone or replaced stroke; an empty undo stack
	 * does nothing.
	 */
	public void redoLastStroke(){
		if(strokeUndoVector.size()>0){
			savedStroke = (Stroke)strokeUndoVector.elementAt(strokeUndoVector.size()-1);   
			strokeVector.add(savedStroke);
			strokeUndoVector.removeElementAt(strokeUndoVector.size()-1);
			for(int i=0; i<potentialFunctions.length; i++){
				if(potentialFunctions[i] instanceof StrokePotentialFunction)
					((StrokePotentialFunction)potentialFunctions[i]).addStroke(savedStroke);
			}
			
			addStrokeToTransform(savedStroke.strokeBG);
			
		}     
	}
	
	public void addDatum(Point3f datum)
	{
		currentStroke.addDatum(datum, selectedstrokeWeight, 1.0f);
	}
	
	public void addGeometryData( IndexedGeometryArray geom )
	{
		currentStroke = new GeometryStroke();
		currentStroke.setSpreadScale(spreadScale);
		currentStroke.setWeightScale(weightScale);
		
		strokeVector.add(currentStroke);
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction)
				((StrokePotentialFunction)potentialFunctions[i]).addStroke(currentStroke);
		}

		addStrokeToTransform(currentStroke.strokeBG);

        ((GeometryStroke)currentStroke).addGeometryData(
                geom, 
                selectedstrokeWeight, 
                1.0f);
		
        System.out.println("MRF: made geometry stroke");		
	}
	
	
	public void clearData(){
		// The count is taken once because each undo shortens strokeVector. Every stroke ends on
		// the undo stack, so clearData can be redone stroke by stroke.
		int strokeCount = strokeVector.size();
		
		for(int si = 0; si<strokeCount; si++){
			undoLastStroke();
		}		
	}
	
	public void clearUndoVector(){
		strokeUndoVector.removeAllElements();
	}
	
	public void addChildToTransform(TransformGroup childTG){
		BranchGroup childBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(childBG);

		childBG.addChild(childTG);
		dataGroup.addChild(childBG);
	}
	
	public void addChildToTransform(BranchGroup childBG){
		dataGroup.addChild(childBG);
	}
	
	public void addStrokeToTransform(BranchGroup childBG){
		strokeGroup.addChild(childBG);
	}
	
	/**
	 * Java 3D lets a live group remove only BranchGroup children, so dataGroup is taken out of the
	 * live scene, changed, and added back under the model transform.
	 */
	public void removeChildFromTransform(TransformGroup childTG){
		dataGroup.detach();
		for(int i=0; i<dataGroup.numChildren(); i++){
			if(dataGroup.getChild(i) == childTG){
				dataGroup.removeChild(i); 
			}
		}
		spinTg.addChild(dataGroup);
	}

	public void removeChildFromTransform(BranchGroup childBG){
		for(int i=0; i<dataGroup.numChildren(); i++){
			if(dataGroup.getChild(i) == childBG){
				dataGroup.removeChild(i);
			}
		}
	}

	public void removeStrokeFromTransform(BranchGroup childBG){
		for(int i=0; i<strokeGroup.numChildren(); i++){
			if(strokeGroup.getChild(i) == childBG){
				strokeGroup.removeChild(i);
			}
		}
	}
	
	/**
	 * Sets the shared visibility mode and then has each stroke apply it.
	 */
	public void setStrokesVisibility(int vis){
		Stroke.setAllStrokeVisibility(vis);
		for(int i=0; i<strokeVector.size(); i++){
			((Stroke)strokeVector.elementAt(i)).updateVisibility();
		}
	}
	
	/**
	 * Returns the shared modelXform, which the next call overwrites; callers that keep the value
	 * need their own copy.
	 */
	public Transform3D getTransform(){
		spinTg.getTransform(modelXform);
		return modelXform;
	}
	
	public TransformGroup getTG(){ return spinTg;}
	public void getTransform(Transform3D Xform){spinTg.getTransform(Xform);}
	public void setTransform(Transform3D Xform){spinTg.setTransform(Xform);}
	
	public void setVertsPerFace(){
		vertsPerFace = new int[shapeVector.size()];
		for(int sj=0; sj<shapeVector.size(); sj++){
			// One vertices-per-face count per shape, read from its geometry, on the assumption
			// that every face of a mesh has the same vertex count.
			Geometry geom = ((Shape3D) shapeVector.elementAt(sj)).getGeometry();
			// WARNING: Don't use with a mixed faced mesh...
			vertsPerFace[sj] = Java3DGeometryUtils.getVerticesPerFace((GeometryArray)geom);
		}
	}
	
	/**
	 * Divides every coordinate of every shape by the largest vertex distance from the origin, so
	 * the farthest vertex ends at length 1. Example: if the farthest vertex is (3, 4, 0), of
	 * length 5, then (1, 0, 0) becomes (0.2, 0, 0). If every vertex is at the origin the divisor
	 * is 0 and the coordinates become NaN.
	 */
	public void Normalize()
	{
		Point3f        c = new Point3f();
		Vector3f       current = new Vector3f(), max_dist = new Vector3f();
   
		//find the vertex farthest from the origin
		for(int vj=0; vj < shapeVector.size(); vj++){ 
			float[] coords = surface[vj].getCoordRefFloat();
			for(int i = 0; i < surface[vj].getVertexCount() * 3; i+=3)
			{	
				current.set(coords[i], coords[i + 1], coords[i + 2]);
				float currentLength = current.length();
				float maxLength = max_dist.length();
				if (currentLength > maxLength) max_dist.set(current);
			}
		}
		  
		//scale to Unity
		for(int vj=0; vj < shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for(int i = 0; i < surface[vj].getVertexCount() * 3; i++)
				coords[i] /= (max_dist.length());
		}    
	}
	
	public static void Normalize(IndexedGeometryArray geom)
	{
		Point3f        c = new Point3f();
		Vector3f       current = new Vector3f(), max_dist = new Vector3f();
		float[] coords;
		// By-reference geometry is scaled in place. Otherwise the coordinates are copied out,
		// scaled, and written back vertex by vertex.
		if(geom.getCapability(IndexedGeometryArray.BY_REFERENCE)){
			coords = geom.getCoordRefFloat();
		}else{
			coords = new float[geom.getVertexCount()*3];
			for(int i=0; i<geom.getVertexCount(); i++){
				geom.getCoordinate(i,c);
				coords[3*i  ] = c.x;
				coords[3*i+1] = c.y;
				coords[3*i+2] = c.z;
			}
		}
		
		//find the vertex farthest from the origin
		for(int i = 0; i < geom.getVertexCount() * 3; i+=3)
		{	
			current.set(coords[i], coords[i + 1], coords[i + 2]);
			float currentLength = current.length();
			float maxLength = max_dist.length();
			if (currentLength > maxLength) max_dist.set(current);
		}
		  
		//scale to Unity
		for(int i = 0; i < geom.getVertexCount() * 3; i++)
			coords[i] /= (max_dist.length());
		
		if(!geom.getCapability(IndexedGeometryArray.BY_REFERENCE)){
			for(int i=0; i<geom.getVertexCount(); i++){
				c.set(coords[3*i],coords[3*i+1],coords[3*i+2]);
				geom.setCoordinate(i,c);
			}
		}
	}
	
	/**
	 * Scales the coordinates by the largest vertex distance, and separately scales each site mean
	 * by the largest mean length, so both sets end with a farthest point of length 1.
	 */
	public void normalizeAll(){
		Point3f        c = new Point3f();
		Vector3f       current = new Vector3f(), max_dist = new Vector3f(), 
		               mean_dist = new Vector3f();	

		//find the vertex and the mean farthest from the origin
		for(int vj=0; vj < shapeVector.size(); vj++){ 
			float[] coords = surface[vj].getCoordRefFloat();
			for(int i = 0; i < surface[vj].getVertexCount() * 3; i+=3)
			{	
				current.set(coords[i], coords[i + 1], coords[i + 2]);
				float currentLength = current.length();
				float maxLength = max_dist.length();
				if (currentLength > maxLength) max_dist.set(current);
			}

			for(int i = 0; i < surface[vj].getVertexCount(); i++)
			{	
				current.set(S[vj][i].m);
				float currentLength = current.length();
				float maxLength = mean_dist.length();
				if (currentLength > maxLength) mean_dist.set(current);
			}
		}

		//scale field to Unity
		for(int vj=0; vj < shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for(int i = 0; i < surface[vj].getVertexCount() * 3; i++)
				coords[i] /= (max_dist.length());
		}    
		
		//scale the m vector in each site 
		for(int vj=0; vj < shapeVector.size(); vj++)
			for(int i = 0; i < surface[vj].getVertexCount(); i++)
				S[vj][i].m.scale(1f/mean_dist.length());
    }
	
	/**
	 * Adds up every vertex of every shape and divides by the total vertex count, so a shape with
	 * more vertices pulls the centre harder. With no vertices the divisor is 0 and the result is
	 * NaN.
	 */
	public Vector3f getDataCenter(){
		Vector3f centroid = new Vector3f();
		int count = 0;
		Point3f vert = new Point3f();
		for(int vj=0; vj < shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for(int i = 0; i < surface[vj].getVertexCount() * 3; i+=3)
			{ 			
	
				vert.set(coords[i],coords[i+1],coords[i+2]);
				centroid.add(vert);
			}
		}
    
		for(int vj=0; vj < shapeVector.size(); vj++){
			count += surface[vj].getVertexCount();
		}

		centroid.scale(1f/count);
		
		return centroid;
	}
	
	/**
	 * Moves only the geometry coordinates; reCenterShape also moves the site means.
	 */
	public void CenterShape()
	{
		Vector3f centroid = getDataCenter();
		
		//translate shape to (0,0,0)
		for(int vj=0; vj < shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for (int i = 0; i < surface[vj].getVertexCount() * 3; i+=3)
			{
				coords[i]     -= centroid.x;
				coords[i + 1] -= centroid.y;
				coords[i + 2] -= centroid.z;
			}
		}
	}
	
	public static void CenterShape(IndexedGeometryArray geom)
	{
		Vector3f centroid = new Vector3f();
		Point3f vert = new Point3f();

		float[] coords;
		if(geom.getCapability(IndexedGeometryArray.BY_REFERENCE)){
			coords = geom.getCoordRefFloat();
		}else{
			coords = new float[geom.getVertexCount()*3];
			for(int i=0; i<geom.getVertexCount(); i++){
				geom.getCoordinate(i,vert);
				coords[3*i  ] = vert.x;
				coords[3*i+1] = vert.y;
				coords[3*i+2] = vert.z;
			}
		}
		
		// Goes over the packed array three floats at a time, so the loop follows coords.length
		// rather than the vertex count.
		for(int i = 0; i < coords.length; i+=3){ 			
			vert.set(coords[i],coords[i+1],coords[i+2]);
			centroid.add(vert);
		}

		centroid.scale(1f/geom.getVertexCount());
		
		//translate shape to (0,0,0)
		for (int i = 0; i < coords.length; i+=3)
		{
			coords[i]     -= centroid.x;
			coords[i + 1] -= centroid.y;
			coords[i + 2] -= centroid.z;
		}
		
		if(!geom.getCapability(IndexedGeometryArray.BY_REFERENCE)){
			geom.setCoordinates(0, coords);
		}
	}
	
	/**
	 * Subtracts the same centroid from the coordinates and from each site mean, so a site's mean
	 * stays the same offset from its coordinate.
	 */
	public void reCenterShape()
	{
		Vector3f centroid = getDataCenter();
		
		//translate shape to (0,0,0)
		for(int vj=0; vj < shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for (int i = 0; i < surface[vj].getVertexCount() * 3; i+=3)
			{
				coords[i]     -= centroid.x;
				coords[i + 1] -= centroid.y;
				coords[i + 2] -= centroid.z;
			}
		}
		//move the site means by the same offset
		for(int ivj=0; ivj< S.length; ivj++){
			for(int ivjd=0; ivjd<S[ivj].length; ivjd++){
				S[ivj][ivjd].m.sub(centroid);
			}
		}
	}
	
	public void ScaleShape()
	{
		for(int vj=0; vj < shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for (int i = 0; i < surface[vj].getVertexCount() * 3; i+=3)
			{
				// Each coordinate becomes 1.5 × value + 0.15; for example (1, 0, -1) becomes
				// (1.65, 0.15, -1.35).
				coords[i]     *= 1.5;
				coords[i + 1] *= 1.5;
				coords[i + 2] *= 1.5;
				coords[i]     += .15;
				coords[i + 1] += .15;
				coords[i + 2] += .15;
			}
		}

	}
	
	/**
	 * Sets a pure translation that places the datum's transform group at the given point.
	 */
	public void SetDatumTransform(TransformGroup dTG, Point3f datum)
	{
		Vector3d goTo = new Vector3d(datum);
		Transform3D t = new Transform3D();
		t.set(goTo);
		dTG.setTransform(t);
	}
	
	public Point3f[] GetFieldPoints(int which)
	{
		Point3f[] points = new Point3f[surface[which].getVertexCount()];
		for (int i = 0; i < S[which].length; i++)
		{
			points[i] = S[which][i].getF();
		}
		return points;
	}

	public float[] GetFieldFloats(int which)
	{
		// Packs each site's position as x, y, z at positions 3i, 3i+1 and 3i+2.
		float[] coords = new float[S[which].length * 3];
		for (int i = 0; i < S[which].length; i++)
		{
			coords[3 * i]     = S[which][i].getF().x;
			coords[3 * i + 1] = S[which][i].getF().y;
			coords[3 * i + 2] = S[which][i].getF().z;
		}
		return coords;
	}
	
	/**
	 * Points geometryFloats and geometryNormals at the geometry's by-reference arrays and copies
	 * them into each site's f and normal. After removeRedundantCoordinates every normal is (0.577,
	 * 0.577, 0.577), a unit vector, until the connectivity estimates real normals.
	 */
	public void SetFieldLabels(Geometry geom, int which)
	{
		Point3f       head = new Point3f();

		geometryFloats[which] = ((IndexedGeometryArray) geom).getCoordRefFloat();
		geometryNormals[which] = ((IndexedGeometryArray) geom).getNormalRefFloat();
		
		for (int i = 0; i < S[which].length; i++)
		{
			S[which][i].f.set(geometryFloats[which][3 * i],
					  		  geometryFloats[which][3 * i + 1],
					  		  geometryFloats[which][3 * i + 2]);
			S[which][i].normal.set(geometryNormals[which][3 * i],
                                   geometryNormals[which][3 * i + 1],
                                   geometryNormals[which][3 * i + 2]);
		}
	}
	
	public void PrintCoords()
	{
		for(int vj=0; vj<shapeVector.size(); vj++){
			float[] coords = surface[vj].getCoordRefFloat();
			for (int i = 0; i < S[vj].length * 3; i+=3)
				System.out.println("floats: " + coords[i] +"," + coords[i+1] + "," +coords[i+2]);
            
			System.out.println();
		}
	}
	
	public void PrintSites()
	{
		for(int ivj=0; ivj<shapeVector.size(); ivj++){
			for (int i = 0; i < S[ivj].length; i++)
				System.out.println("S: " + S[ivj][i].getF().x +"," 
					+ S[ivj][i].getF().y + "," +S[ivj][i].getF().z);
            
			System.out.println();
		}
	}
	
	public void updateGeometryFromConnectivity(){
		for(int i=0; i<shapeVector.size(); i++){
			updateGeometryFromConnectivity(i);
		}
	}

	/**
	 * Refreshes one shape's arrays, sites and cliques from its connectivity. smoothSurface chooses
	 * smooth or per-face normals, and colours reuse the coordinate indices, so each vertex has one
	 * colour.
	 */
	public void updateGeometryFromConnectivity(int i){
		geometryFloats[i] = connectivity[i].getCoordRefFloat();
		if(connectivity[i].smoothSurface){
			geometryNormals[i] = connectivity[i].getSmoothNormalsRefFloat();
			System.out.println("smooth");
		}else{
			geometryNormals[i] = connectivity[i].getFaceNormalsRefFloat();
			System.out.println("no smooth");
		}
		
		geometryColors[i] = connectivity[i].getColorRefFloat();
		
		geometryNormalIndices[i] = connectivity[i].getFaceNormalIndices();
		geometryCoordinateIndices[i] = connectivity[i].getCoordinateIndices();
		geometryColorIndices[i] = connectivity[i].getCoordinateIndices();
		S[i] = connectivity[i].getSites();
		cliques[i] = connectivity[i].getCliques();
	}

	public void updateSurface(){
		for(int i=0; i<shapeVector.size(); i++){
			updateSurface(i);
		}
	}
	/**
	 * Builds a fresh by-reference triangle array whose vertex count is geometryFloats.length / 3
	 * and whose index count is the coordinate index count. Nothing is shown until
	 * UpdateShapeVector puts the array into the Shape3D.
	 */
	public void updateSurface(int i){
		//Update surface geometry
		surface[i] = new IndexedTriangleArray(
			geometryFloats[i].length/3, 
			IndexedTriangleArray.COORDINATES | 
			IndexedTriangleArray.NORMALS | 
			IndexedTriangleArray.COLOR_3 |
			IndexedTriangleArray.BY_REFERENCE,
			geometryCoordinateIndices[i].length
		);
        Java3DUtils.setStandardPermissions(surface[i]);

        // These loops compute the largest normal and coordinate index, and only the first result
        // is printed.
        int maxIndex = 0;
        for(int k=0; k<geometryNormalIndices[i].length; k++){
            if(geometryNormalIndices[i][k]>maxIndex){
                maxIndex = geometryNormalIndices[i][k];
            }
        }
        System.out.println("MaxNormInd: "+maxIndex);
        
        maxIndex = 0;
        for(int k=0; k<geometryNormalIndices[i].length; k++){
            if(geometryCoordinateIndices[i][k]>maxIndex){
                maxIndex = geometryCoordinateIndices[i][k];
            }
        }
        
		surface[i].setCoordRefFloat(geometryFloats[i]);
		surface[i].setNormalRefFloat(geometryNormals[i]);
		surface[i].setColorRefFloat(geometryColors[i]);
		surface[i].setNormalIndices(0, geometryNormalIndices[i]);
		surface[i].setCoordinateIndices(0, geometryCoordinateIndices[i]);
		surface[i].setColorIndices(0, geometryColorIndices[i]);
		System.out.println("MRF: Updated surface");
	}

	/**
	 * Makes each shape display its current surface; needed after any method that replaces
	 * surface[i].
	 */
	public void UpdateShapeVector(){
		for(int i=0; i<shapeVector.size(); i++){
			((Shape3D)shapeVector.elementAt(i)).setGeometry(surface[i]);
		}
	}
	   
	/**
	 * Moves every site back to its mean, re-estimates each shape's geometry, then recomputes the
	 * curvature statistics.
	 */
	public void resetF(){
        for(int i=0; i<shapeVector.size(); i++){
    		for(int j=0; j<S[i].length; j++){
    			S[i][j].setToMean();
    		}
    		connectivity[i].estimateAllSiteGeometry();
        }
		estimateGeometricParametersForAllSites();
    }
    
    /**
     * Makes the current state the new rest state: mean := position and mean normal := normal, then
     * re-estimates the mean geometry.
     */
    public void resetMean(){
        for(int i=0; i<shapeVector.size(); i++){
            for(int j=0; j<S[i].length; j++){
                S[i][j].setMean(S[i][j].getF());
                S[i][j].setMeanNormal(S[i][j].getNormal());
            }
            connectivity[i].estimateAllSiteMeanGeometry(); 
        }
    }
    
    /**
     * Merges vertices with exactly equal coordinates. A HashMap keyed by Point3f, which compares
     * by value, collects every vertex index at each point. The new vertex order is the map's key
     * order, not the input order, and every triangle index is remapped to the new position of its
     * point.
     */
    public void removeRedundantCoordinates(){ 
        Map indexedPointSet = new HashMap();
        for(int m=0; m<surface.length; m++){
            indexedPointSet.clear();
            float[] updateCoords = surface[m].getCoordRefFloat();
            int[] updateIndices = new int[surface[m].getIndexCount()];
            surface[m].getCoordinateIndices(0, updateIndices);
        
            
            for(int i=0; i<updateCoords.length/3; i++){
                Point3f newPt = new Point3f(updateCoords[i*3],
                        updateCoords[i*3+1],
                        updateCoords[i*3+2] );
                // Exact float equality decides duplicates, so points that differ by rounding stay
                // separate.
                Set duplicateIndexSet = (Set)indexedPointSet.get(newPt);
                
                if(duplicateIndexSet==null){
                    duplicateIndexSet = new HashSet();
                    duplicateIndexSet.add(new Integer(i)); 
                    indexedPointSet.put(newPt, duplicateIndexSet);
                }else{
                    System.out.println("This geometry contains duplicate point "+newPt+".");
                    duplicateIndexSet.add(new Integer(i));
                }
            }
            
            float[] newCoords = new float[indexedPointSet.size()*3];
            int[]   newIndices = new int[updateIndices.length]; 
            Point3f[] uniquePts = (Point3f[])indexedPointSet.keySet().toArray(new Point3f[]{});
            for(int i=0; i<uniquePts.length; i++){
                Set duplicateIndexSet = (Set)indexedPointSet.get(uniquePts[i]);
                Integer[] redundantIndices = (Integer[])duplicateIndexSet.toArray(new Integer[]{});
                for(int j=0; j<redundantIndices.length; j++){
                    int repeatedIndex = redundantIndices[j];
                    // Example: if vertices 0 and 3 both sit at a point that becomes unique vertex
                    // 2, every index entry equal to 0 or 3 becomes 2. Each duplicate scans the
                    // whole index array once.
                    for(int k=0; k<updateIndices.length; k++){
                        if(updateIndices[k] == repeatedIndex){
                            newIndices[k] = i;
                        }
                    }
                }
                newCoords[i*3  ] = uniquePts[i].x;
                newCoords[i*3+1] = uniquePts[i].y;
                newCoords[i*3+2] = uniquePts[i].z;
            }
                
            surface[m] = new IndexedTriangleArray(
                    uniquePts.length, 
                    IndexedTriangleArray.COORDINATES |
                        IndexedTriangleArray.NORMALS | 
                        IndexedTriangleArray.COLOR_3 |
                        IndexedTriangleArray.BY_REFERENCE,
                    newIndices.length
            );
            Java3DUtils.setStandardPermissions(surface[m]); 
            surface[m].setCoordRefFloat(newCoords);
            surface[m].setCoordinateIndices(0, newIndices);
            System.out.println("MRF::unify done: " + newCoords.length/3 + " coords " +
                    newIndices.length + " indices");      
            
            // Placeholder normals are unit vectors with all three components 1/√3, and colours
            // start at zero. Both use the coordinate indices, and resetColors then fills in the
            // shape colour.
            float[] newNormals = new float[newCoords.length];
            float length = (float)(1/Math.sqrt(3));
            Arrays.fill(newNormals, length);
            surface[m].setNormalRefFloat(newNormals);
            surface[m].setNormalIndices(0, newIndices);
            
            float[] colors = new float[newCoords.length];
            surface[m].setColorRefFloat(colors);
            surface[m].setColorIndices(0, newIndices);
        }
        updateRefs();
        resetColors();
        UpdateShapeVector();  
    }    
    
    /**
     * Another merge of equal vertices, keeping first-seen order and searching the list of unique
     * points linearly, which is quadratic in the vertex count.
     */
    public void unifyDuplicateCoords(){ 
        Point3f testCoord=new Point3f(), currCoord=new Point3f(), newCoord=new Point3f();
        boolean unique = true;
        int uniqueIndex=0;
        for(int i=0; i<surface.length; i++){
            float[] coords = surface[i].getCoordRefFloat();
            System.out.println("MRF::unify start: "+ coords.length);
            
            int[] uniqueIndices = new int[surface[i].getIndexCount()];
            surface[i].getCoordinateIndices(0, uniqueIndices);               
            
            Vector uniqueCoords = new Vector(coords.length/3,coords.length/3);
            
            for(int j = 0; j<coords.length; j+=3){
                //pick out the next coordinate
                currCoord.set(coords[j],coords[j+1],coords[j+2]);
                
                //check it against all other coordinates
                unique = true;
                for(int k = 0; k<uniqueCoords.size(); k++){  
                    testCoord = (Point3f)uniqueCoords.elementAt(k);
                    
                    // Point3f.equals compares values, so exactly equal coordinates map to the
                    // index of the earlier point.
                    if(testCoord.equals(currCoord)){
                        uniqueIndex = k;
                        unique = false;
                    }
                }         
                
                if(unique){
                    newCoord = new Point3f(currCoord);
                    uniqueCoords.add(newCoord);
                    uniqueIndex = uniqueCoords.size()-1 ;
                }
                
                //update uniqueIndices to reflect the index iff the coordIndex 
                //matches the index
                for(int k=0; k<uniqueIndices.length; k++){
                    if(uniqueIndices[k] == (j/3)){
                        uniqueIndices[k] = uniqueIndex;
                    }
                }                
            }//endfor each coord triplet
                       
            
            //push back into the coords array
            coords = new float[uniqueCoords.size()*3];
            for(int k = 0; k<uniqueCoords.size(); k++){
                testCoord = (Point3f)uniqueCoords.elementAt(k);
                coords[3*k  ] = testCoord.x;
                coords[3*k+1] = testCoord.y;
                coords[3*k+2] = testCoord.z;
            }
            
            // Prints, for each triangle, the x coordinate of its three vertices.
            for(int k = 0; k<uniqueIndices.length; k+=3){
                System.out.println(
                    "tri "+i+" = "+
                    coords[uniqueIndices[k  ]*3]+","+
                    coords[uniqueIndices[k+1]*3]+","+
                    coords[uniqueIndices[k+2]*3]
                 );
            }
            
            surface[i] = new IndexedTriangleArray(
                    uniqueCoords.size(), 
                    IndexedTriangleArray.COORDINATES |
                        IndexedTriangleArray.NORMALS | 
                        IndexedTriangleArray.COLOR_3 |
                        IndexedTriangleArray.BY_REFERENCE,
                    uniqueIndices.length
            );
            Java3DUtils.setStandardPermissions(surface[i]); 
            surface[i].setCoordRefFloat(coords);
            surface[i].setCoordinateIndices(0, uniqueIndices);
            System.out.println("MRF::unify done: " + coords.length/3 + " coords " +
            uniqueIndices.length + " indices");      
            
            float[] newNormals = new float[coords.length];
            float length = (float)(1/Math.sqrt(3));
            Arrays.fill(newNormals, length);
            surface[i].setNormalRefFloat(newNormals);
            surface[i].setNormalIndices(0, uniqueIndices);
            
            float[] colors = new float[coords.length];
            surface[i].setColorRefFloat(colors);
            surface[i].setColorIndices(0, uniqueIndices);
        }
        updateRefs();
        resetColors();
        UpdateShapeVector();  
    }    
    
    /**
     * Points the shared colour, normal and coordinate arrays back at the surfaces' current
     * by-reference arrays after the surfaces were replaced.
     */
    public void updateRefs(){
        for(int i=0; i<surface.length; i++){
            geometryColors[i] = surface[i].getColorRefFloat();
            geometryNormals[i] = surface[i].getNormalRefFloat();
            geometryFloats[i] = surface[i].getCoordRefFloat();
        }
    }
    
    
	/**
	 * Re-estimates each shape's geometry, then hands geometryNormals[iShape] back to the surface
	 * as its normal array.
	 */
	public void estimateNormals(){
		for(int iShape=0; iShape<connectivity.length; iShape++){
			connectivity[iShape].estimateAllSiteGeometry();
			surface[iShape].setNormalRefFloat(geometryNormals[iShape]);
		}
	}

	private void estimateAllGeometricParameters(Site site){
	    site.estimateCurvature();
	}
	
	/*
	 * estimateGeometricParametersForAllSites
	 * 
	 * Computes the maximum Gaussian curvature and the average mean
	 * curvature over all sites, and shows or hides the display of
	 * the sites' coordinate systems and face normals.
	 */
	public void estimateGeometricParametersForAllSites(){
	
		long time = System.currentTimeMillis();
		
		int siteCount = getSiteCount();
		
		Vector curDirs = new Vector();
		Vector curNorm = new Vector();
		Vector curColor = new Vector();	

		Vector3f sum1 = new Vector3f();
		
	
		maxMeanCurvature = 0;
		maxGaussCurvature=0;
		avgMeanCurvature=0;
		for(int i=0; i<shapeVector.size(); i++){			
			for(int j=0; j<S[i].length; j++){
			    avgMeanCurvature += Math.abs(S[i][j].meanCurvature);
      			if(Math.abs(S[i][j].gaussCurvature)>maxGaussCurvature){
      				maxGaussCurvature = (float)Math.abs(S[i][j].gaussCurvature);
      			}
			}
		}
		
		avgMeanCurvature /= siteCount;
		
		if(SHOW_COORDINATE_SYSTEMS){
			float red=0;
	
			for(int i=0; i<shapeVector.size(); i++){			    
				for(int j=0; j<S[i].length; j++){
					// Each site gets three segments of length 0.05 from its position: green along
					// the largest principal direction, blue along the smallest and red along the
					// normal.
					Point3f end = new Point3f();
					end.scaleAdd(.05f, S[i][j].principalCurvatureMaxDirection, S[i][j].getF());
					curDirs.add(S[i][j].getF());
					curDirs.add(end);
					curNorm.add(S[i][j].normal);
					curNorm.add(S[i][j].normal);
					curColor.add(new Color3f(0, 1, 0));
					curColor.add(new Color3f(0, 1, 0));
		
					end = new Point3f();
					end.scaleAdd(.05f, S[i][j].principalCurvatureMinDirection, S[i][j].getF());
					curDirs.add(S[i][j].getF());
					curDirs.add(end);
					curNorm.add(S[i][j].normal);
					curNorm.add(S[i][j].normal);
					curColor.add(new Color3f(0,0,1));
					curColor.add(new Color3f(0,0,1));
					
					end = new Point3f();
					end.scaleAdd(.05f, S[i][j].normal, S[i][j].getF());
					curDirs.add(S[i][j].getF());
					curDirs.add(end);
					curNorm.add(S[i][j].meanNormal);
					curNorm.add(S[i][j].meanNormal);
					curColor.add(new Color3f(1,0,0));
					curColor.add(new Color3f(1,0,0));
				}
				
				// For each valid face, a yellow segment of length 0.05 runs along the face normal
				// from the triangle's centroid, the average of its three corners.
				for(int j=0; j<connectivity[i].validFaceCount; j++){
					if(connectivity[i].validFaces[j]){						
						Point3f end = new Point3f();
						Point3f start = new Point3f(connectivity[i].coordinates[connectivity[i].coordinateIndices[j*3  ]]);
						                    start.add(connectivity[i].coordinates[connectivity[i].coordinateIndices[j*3+1]]);
						                    start.add(connectivity[i].coordinates[connectivity[i].coordinateIndices[j*3+2]]);
						                    start.scale(1/3f);
						end.scaleAdd(.05f, connectivity[i].faceNormals[j], start);
						curDirs.add(start);
						curDirs.add(end);
						curNorm.add(connectivity[i].faceNormals[j]);
						curNorm.add(connectivity[i].faceNormals[j]);
						curColor.add(new Color3f(1,1,0));
						curColor.add(new Color3f(1,1,0));
					}
				}
			}
			
			
			// Build the line array. If no display shape exists yet, create it;
			// otherwise swap in the new lines.
			geometryParameterLines = new LineArray(curDirs.size(),
			                                       LineArray.COORDINATES | 
			                                         LineArray.NORMALS |
			                                         LineArray.COLOR_3);
			for(int i=0; i<curDirs.size(); i++){
				geometryParameterLines.setCoordinate(i, (Point3f)curDirs.elementAt(i));
				geometryParameterLines.setNormal(i, (Vector3f)curNorm.elementAt(i));
				geometryParameterLines.setColor(i, (Color3f)curColor.elementAt(i));
			}	
			// ALLOW_DETACH is set because removing a BranchGroup from a live group in Java 3D
			// requires that capability on the child.
			if(geometryParameterBG == null){
				geometryParameterShape = new DynamicShape3D(geometryParameterLines);
				Java3DUtils.setStandardPermissions(geometryParameterShape);
				geometryParameterBG = new BranchGroup();
				Java3DUtils.setStandardPermissions(geometryParameterBG);
				geometryParameterBG.setCapability(BranchGroup.ALLOW_DETACH);
				geometryParameterBG.addChild(geometryParameterShape);
				addChildToTransform(geometryParameterBG);
			}else{
				geometryParameterShape.setGeometry(geometryParameterLines);
			}
		}else{
			// Turning the display off removes the line branch and forgets it, so the next enabled
			// call builds a new one.
			if(geometryParameterBG!=null){
				geometryParameterShape = null;
				removeChildFromTransform(geometryParameterBG);
				geometryParameterBG = null;
			}
		}
		
		time -= System.currentTimeMillis();
		System.out.println("time for estimations: "+time);
	}

	
	/**
	 * estimateGeometricParametersForAllSelectedSites
	 * 
	 * Re-estimates the site geometry, then computes the maximum Gaussian
	 * curvature and the average mean curvature over the selected sites.
	 * When coordinate systems are shown, also rebuilds their display and
	 * recolors the sites by curvature.
	 */	
	public void estimateGeometricParametersForAllSelectedSites(){
		
		int siteCount = getSelectedSiteCount();
			
		Vector curDirs = new Vector();
		Vector curNorm = new Vector();
		Vector curColor = new Vector();	
	
		Vector3f sum1 = new Vector3f();
			
		maxMeanCurvature = 0;
		maxGaussCurvature=0;

		if(allSelected){
			for(int i=0; i<shapeVector.size(); i++){
				connectivity[i].setAllFoundValues(false);
				connectivity[i].estimateAllSiteGeometry();
			}
		}else{
			for(int i=0; i<shapeVector.size(); i++){			
				connectivity[i].setAllFoundValues(false);
				connectivity[i].estimateAllSiteGeometry();
				connectivity[i].estimateSitesGeometry(selectedSites[i]);			
	        	connectivity[i].findSmoothNormals(selectedSites[i]);
			}
		}
		
		avgMeanCurvature=0;
		for(int i=0; i<shapeVector.size(); i++){			
			for(int j=0; j<S[i].length; j++){
				if(S[i][j].active && S[i][j].selected){
				    avgMeanCurvature += Math.abs(S[i][j].meanCurvature);
					if(Math.abs(S[i][j].gaussCurvature)>maxGaussCurvature){
						maxGaussCurvature = (float)Math.abs(S[i][j].gaussCurvature);
					}
				}
			}
		}
		
		avgMeanCurvature /= siteCount;
		
		if(SHOW_COORDINATE_SYSTEMS){
			float red=0;
	
			for(int i=0; i<shapeVector.size(); i++){			    
				for(int j=0; j<S[i].length; j++){
					if(S[i][j].active){
						Point3f end = new Point3f();
						end.scaleAdd(.05f, S[i][j].principalCurvatureMaxDirection, S[i][j].getF());
						curDirs.add(S[i][j].getF());
						curDirs.add(end);
						curNorm.add(S[i][j].normal);
						curNorm.add(S[i][j].normal);
						curColor.add(new Color3f(0, 1, 0));
						curColor.add(new Color3f(0, 1, 0));
					
						end = new Point3f();
						end.scaleAdd(.05f, S[i][j].principalCurvatureMinDirection, S[i][j].getF());
						curDirs.add(S[i][j].getF());
						curDirs.add(end);
						curNorm.add(S[i][j].normal);
						curNorm.add(S[i][j].normal);
						curColor.add(new Color3f(0,0,1));
						curColor.add(new Color3f(0,0,1));
						
						end = new Point3f();
						// Adds a magenta segment along each active site's Nt vector.
						end.scaleAdd(.05f, S[i][j].Nt, S[i][j].getF());
						curDirs.add(S[i][j].getF());
						curDirs.add(end);
						curNorm.add(S[i][j].normal);
						curNorm.add(S[i][j].normal);
						curColor.add(new Color3f(1,0,1));
						curColor.add(new Color3f(1,0,1));
						
						end = new Point3f();
						end.scaleAdd(.05f, S[i][j].normal, S[i][j].getF());
						curDirs.add(S[i][j].getF());
						curDirs.add(end);
						curNorm.add(S[i][j].meanNormal);
						curNorm.add(S[i][j].meanNormal);
						curColor.add(new Color3f(1,0,0));
						curColor.add(new Color3f(1,0,0));
					}
				}
				
				// Valid mesh edges are drawn in dark blue between their endpoint coordinates, with
				// each endpoint using its site's normal.
				for(int ei=0; ei<connectivity[i].edgeCount; ei++){
				    if(connectivity[i].validEdges[ei]){						
						curDirs.add(connectivity[i].coordinates[connectivity[i].edges[2*ei  ]]);
						curDirs.add(connectivity[i].coordinates[connectivity[i].edges[2*ei+1]]);
						curNorm.add(S[i][connectivity[i].edges[2*ei  ]].normal);
						curNorm.add(S[i][connectivity[i].edges[2*ei+1]].normal);
						curColor.add(new Color3f(0,0,.25f));
						curColor.add(new Color3f(0,0,.25f));
				    }
			    }
			}
			
			// A light-blue segment of length 0.1 from the origin shows the current sculpting
			// direction.
			Point3f end = new Point3f();
			end.scaleAdd(.1f, sculptingDirection, new Point3f());
			curDirs.add(new Point3f());
			curDirs.add(end);
			curNorm.add(sculptingDirection);
			curNorm.add(sculptingDirection);
			curColor.add(new Color3f(.5f,.5f,1));
			curColor.add(new Color3f(.5f,.5f,1));
			
			// Build the line array. If no display shape exists yet, create it;
			// otherwise swap in the new lines.
			geometryParameterLines = new LineArray(curDirs.size(),
			                                       LineArray.COORDINATES | 
			                                         LineArray.NORMALS |
			                                         LineArray.COLOR_3);
			for(int i=0; i<curDirs.size(); i++){
				geometryParameterLines.setCoordinate(i, (Point3f)curDirs.elementAt(i));
				geometryParameterLines.setNormal(i, (Vector3f)curNorm.elementAt(i));
				geometryParameterLines.setColor(i, (Color3f)curColor.elementAt(i));
			}	
			if(geometryParameterBG == null){
				geometryParameterShape = new DynamicShape3D(geometryParameterLines);
				Java3DUtils.setStandardPermissions(geometryParameterShape);
				geometryParameterBG = new BranchGroup();
				Java3DUtils.setStandardPermissions(geometryParameterBG);
				geometryParameterBG.setCapability(BranchGroup.ALLOW_DETACH);
				geometryParameterBG.addChild(geometryParameterShape);
				addChildToTransform(geometryParameterBG);
			}else{
				geometryParameterShape.setGeometry(geometryParameterLines);
			}
			// Site recolouring by curvature happens only while the coordinate-system display is
			// on.
			setCurvatureColors();
		}else{
			if(geometryParameterBG!=null){
				geometryParameterShape = null;
				removeChildFromTransform(geometryParameterBG);
				geometryParameterBG = null;
			}
		}
		
	}
	
	
	/*
	 * getDeselectedRegionActive
	 * 
	 * Return true iff a potential function that is active
	 * outside the selected region is in the list of potential functions.
	 */
	public boolean getDeselectedRegionActive(){
		for(int i=0; i<potentialFunctions.length; i++){
			if( potentialFunctions[i].getActiveRegion()==PotentialFunction.DESELECTED_SITES || 
				potentialFunctions[i].getActiveRegion()==PotentialFunction.ALL_SITES){
					return true;
			}
		}
		return false;		
	}
	
	/*
	 * getSiteCount
	 * 
	 * Return the count of all of the sites on all meshes.
	 */
	public int getSiteCount(){
		int siteCount = 0;
		for(int i=0; i<shapeVector.size(); i++){	
			siteCount += S[i].length;
		}		
		return siteCount;
	}
	
	/*
	 * getSelectedSiteCount
	 * 
	 * Return the count of all of the selected sites on all meshes.
	 */
	public int getSelectedSiteCount(){
		// Counts the selected flag whether or not the site is active.
		int siteCount = 0;
		for(int i=0; i<shapeVector.size(); i++){	
			for(int j=0; j<S[i].length; j++){
				if(S[i][j].selected){
					siteCount++;
				}
			}
		}
		return siteCount;
	}

	/**
	 * Snapshots the selection hashes into arrays and then refreshes the cliques; GradientDescent
	 * reads only these arrays, so any selection change must be followed by this call.
	 */
	public synchronized void updateSelectedSites(){
		for(int i=0; i<shapeVector.size(); i++){
			selectedSites[i] = (Site[])selectedSitesHash[i].keySet().toArray(new Site[]{});			
			deselectedSites[i] = (Site[])deselectedSitesHash[i].keySet().toArray(new Site[]{});
		}
		updateSelectedCliques();
	}
	
	/**
	 * The clique arrays are read from the hashes only after every clique's updateSelectionState
	 * call has run.
	 */
	public synchronized void updateSelectedCliques(){
		for(int ivj=0; ivj<cliques.length; ivj++){
			for(int pfj=0; pfj<cliques[ivj].length; pfj++){
				for(int icj=0; icj<cliques[ivj][pfj].length; icj++){
					cliques[ivj][pfj][icj].updateSelectionState();
				}
				
				//move selectd cliques into selectedCliques(i,pfj) and deslected into
				// deselectedCliques(i,pfj)
				selectedCliques[ivj][pfj] = (Clique[])selectedCliquesHash[ivj][pfj].keySet().toArray(new Clique[]{});
				deselectedCliques[ivj][pfj] = (Clique[])deselectedCliquesHash[ivj][pfj].keySet().toArray(new Clique[]{});
			}
		}
	}
	
	/*
	 * Method: GradientDescent()
	 * 
	 * Description: The main gradient descent routine. This method causes
	 * each active point to update its location according to the current
	 * potential function results using gradient descent.
	 * 
	 * This method causes an update of all selected sites to compute any additional
	 * curvature or parameter data required by methods called within the routine.
	 */
	public synchronized void GradientDescent(){
			Point3f newF = new Point3f();
			int count=0;

			// Shared across shapes, so one function with a deselected or all-sites region makes
			// deselected sites on every shape move.
			deselectedActive = false;
			for(int i=0; i<shapeVector.size(); i++){
    			for(int j=0; j<potentialFunctions.length; j++){
    		        if(
                        potentialFunctions[j].getActiveRegion() == 
                            PotentialFunction.SELECTED_SITES
    		        ){		        
                        potentialFunctions[j].computePotentialGradients(selectedCliques[i]);    		            
                    }else if(
                        potentialFunctions[j].getActiveRegion() == 
                            PotentialFunction.DESELECTED_SITES
                    ){
                        potentialFunctions[j].computePotentialGradients(deselectedCliques[i]);
                        deselectedActive = true; 
                    }else if(
                        potentialFunctions[j].getActiveRegion() == 
                            PotentialFunction.ALL_SITES
                    ){
                        potentialFunctions[j].computePotentialGradients(selectedCliques[i]);
                        potentialFunctions[j].computePotentialGradients(deselectedCliques[i]);
                		deselectedActive = true;
                    }

                }    			
            }
				
			for(int i=0; i<S.length; i++){			
				//perform the gradient update from the partials
					for(int j=0; j<selectedSites[i].length; j++){
						// A NaN is the only float not equal to itself, so this catches a NaN x
						// component and zeroes the whole gradient; NaN in y or z alone is not
						// caught.
						if(selectedSites[i][j].g.x!=selectedSites[i][j].g.x){
							System.out.println("MRF::GradientDescent(): NaN gradient! Setting to zero");
							selectedSites[i][j].g.set(zero3f);
						}
						newF.scaleAdd(-1*mu, selectedSites[i][j].g, selectedSites[i][j].f);
						selectedSites[i][j].g.set(zero3f);
						selectedSites[i][j].setF(newF); 
					} 
				
				if(deselectedActive){
					for(int j=0; j<deselectedSites[i].length; j++){
						// Deselected sites move only when some potential function ran on the
						// deselected cliques during this call. Their gradient is zeroed after use.
						newF.scaleAdd(-1*mu, deselectedSites[i][j].g, deselectedSites[i][j].f);
						deselectedSites[i][j].g.set(zero3f);
						deselectedSites[i][j].setF(newF);  
					}
				}

			}

		//update the geometric parameters at the new locations
		estimateGeometricParametersForAllSelectedSites();
	}
	
	
	/*
	 * Method: setCurvatureColors
	 * 
	 * Description: Color all sites according to the 
	 * curvature in the current sculpting direction.
	 */
	public void setCurvatureColors(){
		// Blue is ln(|k| + 1) / ln(maxGauss + 1), where k is the normal curvature along the
		// sculpting direction. If maxGauss is e − 1 ≈ 1.718, the divisor is 1 and |k| = 0.5 gives
		// blue ≈ 0.405. When maxGauss is 0 the divisor is 0.
		float blue, logMax = (float)Math.log(Math.abs(maxGaussCurvature+1));
		for(int ivj=0; ivj<shapeVector.size(); ivj++){
			for(int j=0; j<S[ivj].length; j++){
				blue = (float)(Math.log(
					Math.abs(S[ivj][j].getNormalCurvatureInDirection(sculptingDirection))+1)/
					logMax);
				geometryColors[ivj][3*S[ivj][j].vertJ  ] = .5f;
				geometryColors[ivj][3*S[ivj][j].vertJ+1] = .5f;
				geometryColors[ivj][3*S[ivj][j].vertJ+2] = blue;
				// Hands the same array back to the surface after each write so the new colours
				// take effect.
				surface[ivj].setColorRefFloat(geometryColors[ivj]);
			}
		}
	}
    
    
	/*
	 * Method: computeRadialPotentialGradient()
	 * 
	 * Description: This method computes the radial gradient for an
	 * unselected site. It compares the site's normal displacement from
	 * its mean with that of its first spatial neighbor and pushes the
	 * site along its normal to reduce the difference.
	 * 
	 * Returns: A Vector3f potential gradient.
	 */
	public Vector3f computeRadialPotentialGradient(Site site){
		Vector3f pot = new Vector3f();
				
		Vector3f neighborDeviation, deviation, neighborNormalDeviation, 
		         normalDeviation;	
		
		//short-circuit if we are gonna multipy by zero eventually
		RadialPotentialFunction radialFunction = null;
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof RadialPotentialFunction)
				radialFunction = (RadialPotentialFunction)potentialFunctions[i];
		}
		if(radialFunction==null || radialFunction.getCoefficient()==0)
			return pot;
		
		if(!site.selected && site.spatialN!=null && site.spatialN.length>0){
			neighborDeviation = new Vector3f(site.spatialN[0].getF());
			deviation = new Vector3f(site.getF());
			neighborNormalDeviation = new Vector3f(site.spatialN[0].normal);
			normalDeviation = new Vector3f(site.normal);

			deviation.sub(site.m);
			neighborDeviation.sub(site.spatialN[0].m);

			// Keeps only the part of each deviation from the mean that lies along that site's own
			// normal.
			normalDeviation.scale(site.normal.dot(deviation));
			neighborNormalDeviation.scale(site.spatialN[0].normal.dot(neighborDeviation));
			pot.set(site.normal);
			pot.scale(-1 * radialFunction.getCoefficient() * 
			            (neighborNormalDeviation.length()-normalDeviation.length()));
		}	
		return pot;
	}
	
	/**
	 * sinusoidalCurvatureEnergy
	 * 
	 * Compute the potential energy for a point on a surface with a plane through
	 * the vertex's position and with the normal specified by planeNorm. Used to encourage
	 * a sinusoidal curvature pattern along the feature.
	 * 
	 * @return float curvature energy for the given site.
	 */
	public float sinusoidalCurvatureEnergy(Site site, Vector3f planeNorm){
		
		// Nd is planeNorm with its component along the site normal removed, then normalised: a
		// tangent direction at the site.
		Vector3f Nd = new Vector3f(planeNorm);
		Nd.scaleAdd( -1 * planeNorm.dot(site.normal) , site.normal);
		Nd.normalize();
		float omega              = selectedcurvatureOmega;
		float amplitude          = selectedCurvatureValue;
		
		float avgCurvaturePos=0, avgCurvatureNeg=0;
		
		Vector3f avgNeighborPos= new Vector3f(), avgNeighborNeg = new Vector3f();
				 
		Vector3f E = new Vector3f();	
		
		float ENd=0, ENdSumPos=0, ENdSumNeg=0;
		Vector ENdVector = new Vector(6,6);
		
		float targetCurvature = 0;
		
		//find the directions of the neighbors, normalized
		//along the direction Nd
		int posCount = 0, negCount = 0;
		
		for(int i=0; i<site.neighborCount; i++){
			E.set( site.getUncheckedEdgeVector(i) );
			if(site.negateEdge[i]) E.negate();
			E.normalize();
			
			ENd = E.dot(Nd); 
			ENdVector.add( new Float(ENd) );
			// Neighbours are split by the sign of their edge's projection onto Nd; a projection of
			// exactly 0 counts on the negative side.
			if(ENd>0){
			    posCount+=1;
			}else{
			    negCount+=1;
			}
		}
		//Find sum of projections into Nd
		for(int i=0; i<ENdVector.size(); i++){
		    ENd = ((Float)ENdVector.get(i)).floatValue();
			if(ENd>0){
				ENdSumPos += ENd;
			}else{
			    ENdSumNeg += ENd;
			}
		}

		//Normalize the contribution of each neighbor
		for(int i=0; i<ENdVector.size(); i++){
		    ENd = ((Float)ENdVector.get(i)).floatValue();
			if(ENd>0){
				// Each side's weights are normalized so their magnitudes sum to 1. Weights on the
				// negative side keep their negative sign.
				ENd /= ENdSumPos;
			}else{
				ENd /= -ENdSumNeg;
			}
		    ENdVector.set(i, new Float(ENd));
		}
		
		for(int i=0; i<site.neighborCount; i++){
			ENd = ((Float)ENdVector.get(i)).floatValue();
			if(ENd>0 && posCount>0){
			    // Builds weighted average positions and normal curvatures for each side. Because
			    // each side's weights sum to 1 in magnitude, these are true weighted averages.
			    avgNeighborPos.scaleAdd(  ENd, site.N[i].getF(), avgNeighborPos );
			    avgCurvaturePos += ENd * site.N[i].getNormalCurvatureInDirection(Nd);
	    	}
			if(ENd<=0 && negCount>0){
			    avgNeighborNeg.scaleAdd(  -ENd, site.N[i].getF(), avgNeighborNeg );
			    avgCurvatureNeg += -ENd * site.N[i].getNormalCurvatureInDirection(Nd);
			}
		}
	
	// Both averages become offsets from the site's position.
	avgNeighborPos.sub(site.getF());
	avgNeighborNeg.sub(site.getF());
		
	float curvatureRatio = avgCurvaturePos/amplitude;
	// Clamping to [−1, 1] keeps the argument inside the range of asin.
	if(curvatureRatio>1) curvatureRatio = 1;
	if(curvatureRatio<-1) curvatureRatio= -1;
	// Gives the two arc lengths in one period where amplitude × sin(omega × s) equals the
	// positive-side curvature. With omega 5 and ratio 0.5, asin is π/6 ≈ 0.524, so s1 ≈ 0.105 and
	// s2 ≈ (π − 0.524)/5 ≈ 0.524.
	float neighborArcLength_1 = (float)Math.asin(curvatureRatio)/omega; 
	float neighborArcLength_2 = (-1*(float)Math.asin(curvatureRatio) + (float)Math.PI)/omega;
	
	//two candidate arc lengths for this site
	float thisArcLength_1= neighborArcLength_1 - Math.abs(avgNeighborPos.dot(planeNorm));
	float thisArcLength_2= neighborArcLength_2 - Math.abs(avgNeighborPos.dot(planeNorm));

	//Choose between them based on the negative neighbors
	float negativeNeighborArcLength_1= thisArcLength_1 - Math.abs(avgNeighborNeg.dot(planeNorm));
	float negativeNeighborArcLength_2= thisArcLength_2 - Math.abs(avgNeighborNeg.dot(planeNorm));

	float negativeNeighborTargetCurvature_1= amplitude * (float)Math.sin(omega * negativeNeighborArcLength_1); 
	float negativeNeighborTargetCurvature_2= amplitude * (float)Math.sin(omega * negativeNeighborArcLength_2); 

	// targetCurvature is still 0 here, so this compares the magnitudes of the curvatures each
	// candidate predicts at the negative neighbours. Candidate 1 is chosen when candidate 2
	// predicts a larger magnitude.
	float curvatureDiff = Math.abs(negativeNeighborTargetCurvature_2 - targetCurvature) -
					Math.abs(negativeNeighborTargetCurvature_1 - targetCurvature); 

	if( curvatureDiff>0 ){
		targetCurvature = amplitude * (float)Math.sin(omega * thisArcLength_1); 
	}else{
		targetCurvature = amplitude * (float)Math.sin(omega * thisArcLength_2); 
	}

	// The chosen target is checked along planeNorm itself, not along the tangent Nd.
	float energy = smoothedConstantNormalCurvatureEnergy(site, planeNorm,  targetCurvature);
		
		return (energy);
	}
	
	/*
	 * Method: perpendicularNormalCurvatureSmoothingEnergy
	 * 
	 * Description: Construct a direction that is perpendicular to both
	 * the normal at site and the planeNomr vector. Estimate the potential
	 * energy requred to smooth out curvature variations computed along 
	 * this new direction.
	 */
	public float perpendicularNormalCurvatureSmoothingEnergy(Site site, Vector3f planeNorm){
	    Vector3f direction = new Vector3f();
		// The cross product is not normalised, so its length is the sine of the angle between
		// planeNorm and the normal.
		direction.cross(planeNorm, site.normal);
	
		return (normalCurvatureSmoothingEnergy(site, direction));
	}
	
	/**
	 * Only neighbours with the same selected state as the site count. The weight 1 − (E·Nd)²
	 * favours edges across Nd, and it is scaled by 1 − (Nv·Nd)², which is 0 when Nd is parallel to
	 * the normal. The result is −(average edge length) × (weighted mean of neighbour curvature
	 * minus site curvature).
	 */
	public float normalCurvatureSmoothingEnergy(Site site, Vector3f direction){
		float energy=0;
		
		Vector3f Nd = direction,
		         Nv = site.normal,
		         E  = new Vector3f();
		
		float   NvNd = Nd.dot(Nv), wSum=0, avgEdgeLength=0;
		float   w[] = new float[site.neighborCount],
		        kn[] = new float[site.neighborCount];
		int validNeighbors=0;
		float weightSum=0;
		
		//get kt at this site in the specified direction
		float kt = site.getNormalCurvatureInDirection(Nd);
		
		//find the directions of the neighbors, normalized
		//along the direction Nd
		for(int i=0; i<site.neighborCount; i++){
			if(site.selected == site.N[i].selected){
        		kn[i] = site.N[i].getNormalCurvatureInDirection(Nd);
        		E.set( site.getUncheckedEdgeVector(i) );
    			if(site.negateEdge[i]) E.negate();
        		E.normalize();
        		float ENd = E.dot(Nd);
        		w[i] = 1-ENd*ENd;
        		avgEdgeLength += w[i] * site.getEdgeLength(i);
        		w[i] *= (1-NvNd*NvNd);
        		weightSum+=w[i];
        		validNeighbors++;
            }			 
		}
	 
		// weightSum is 0 when no neighbor shares the site's selected state; such a site gets no
		// push.
		if(weightSum==0) return 0;
		avgEdgeLength /= weightSum;
		
		for(int i=0; i<site.neighborCount; i++){
            if(site.selected == site.N[i].selected){
				energy += w[i] * (kn[i] - kt);
			}
		}	
		
		// Example: equal weights, neighbour curvatures 0.2 and 0.4 and site curvature 0.1 give a
		// mean difference of 0.2, which is then scaled by the average edge length and negated.
		energy /= weightSum;
		energy *= avgEdgeLength;
		energy *= -1;
		
		return(energy);
	}
	
    /**
     * Nc = normal × Nd lies in the tangent plane perpendicular to Nd; the energy is the signed
     * difference between the curvature measured with Nc and the target.
     */
    public float constantPerpendicularNormalCurvatureEnergy(Site site, Vector3f Nd, 
            float targetCurvature){
        float energy=0;
        //Compute curvature in the relative direction
        Vector3f Nc = new Vector3f();
        Nc.cross(site.normal, Nd);
        
        //find difference between current and target curvatures
        energy = site.getNormalCurvatureInPlane(Nc) - targetCurvature;

        return( energy );
	}
	
	public float smoothedConstantPerpendicularNormalCurvatureEnergy(Site site, Vector3f Nd, 
            float targetCurvature){
		float energy=0;
		//Compute curvature in the relative direction
		Vector3f Nc = new Vector3f();
		Nc.cross(site.normal, Nd);
		
		//find difference between current and target curvatures
		energy = smoothedConstantNormalCurvatureEnergy(site, Nc,  targetCurvature);
		return( energy );
	}
		
	public float constantNormalCurvatureEnergy(Site site, Vector3f direction, 
            float targetCurvature){
		float energy=0;
		//find difference between current and target curvatures
		energy = site.getNormalCurvatureInDirection( direction ) - targetCurvature;
		return(energy);
	}

	/**
	 * Averages two errors: the site's curvature along the direction minus the target, and the
	 * neighbours' curvature minus the target, with neighbours weighted by |E·direction|. Example:
	 * site 0.3, weighted neighbours 0.5 and target 0.2 give (0.1 + 0.3)/2 = 0.2. If every edge is
	 * perpendicular to the direction, all weights stay 0.
	 */
	public float smoothedConstantNormalCurvatureEnergy(Site site, Vector3f direction, 
            float targetCurvature){
		float energy=0;
		Vector3f E = new Vector3f();
		float ENd=0, ENdSum=0, avgCurvature=0;
		float[] ENdVector = new float[site.neighborCount];
		
		energy = site.getNormalCurvatureInDirection(direction) - targetCurvature;
		
		for(int i=0; i<site.neighborCount; i++){
			E.set( site.getUncheckedEdgeVector(i) );
			if(site.negateEdge[i]) E.negate();
			E.normalize();
			ENd = Math.abs( E.dot(direction) );
			ENdSum += ENd;
			ENdVector[i] = ENd;
		}
		
		if(ENdSum>0)
			for(int i=0; i<site.neighborCount; i++){
				ENdVector[i] /= ENdSum;
			}
		
		for(int i=0; i<site.neighborCount; i++){
			avgCurvature += ENdVector[i] * site.N[i].getNormalCurvatureInDirection(direction);
		}
		
		energy += avgCurvature - targetCurvature;
		energy /= 2; //average of the site term and the neighbor term
		
		return(energy);
	}
	
	/**
	 * Turns the scalar energy into a vector along the site normal, normal × energy.
	 */
	public Vector3f directedPerpendicularNormalCurvatureSmoothingEnergy(Site site, Vector3f planeNorm){
		Vector3f directedEnergy = new Vector3f();
		float energy = perpendicularNormalCurvatureSmoothingEnergy(site, planeNorm);

		directedEnergy.add(site.normal);
		directedEnergy.scale(energy);
		
		return(directedEnergy);
	}

	public Vector3f directedConstantPerpendicularNormalCurvatureEnergy(Site site, Vector3f planeNorm, float targetCuvature){
		Vector3f directedEnergy = new Vector3f();
		float energy = constantPerpendicularNormalCurvatureEnergy(site, planeNorm,  targetCuvature);

		directedEnergy.add(site.normal);
		directedEnergy.scale(energy);
		
		return(directedEnergy);
	}

	/*
	 * Given the location of Site, S, and a specified flattening
	 * direction, flatDir, move the site so that the local surface 
	 * is nearly flat along the given direction.
	 */
	public Vector3f directedFlatteningEnergy(Site site, Vector3f flatDir){
		Vector3f perpPlane = new Vector3f();
		Vector3f directedEnergy = new Vector3f();
		Vector3f Np = new Vector3f();
		Vector3f Sp = new Vector3f( site.getF() );
		Vector3f target = new Vector3f();
		Vector3f tempTarget = new Vector3f();
		
		//Find a plane which will contain sites flattened along the given direction
		perpPlane.cross(site.normal, flatDir);
		perpPlane.normalize();
		
		//Project site's position onto the flattening plane
		Sp.scaleAdd( -1 * Sp.dot(perpPlane) , perpPlane, Sp); 
		
		//Compute the Site's flattened position by averaging, with respect to
		//the site, the intersection of neighbors' normal support lines with
		//the flattening plane.
		for(int i=0; i<site.neighborCount; i++){	
			//Get the neighbor's position projected onto the plane
			Np.set(site.N[i].getF());		
			Np.scaleAdd( -1 * Np.dot(perpPlane) , perpPlane, Np); 
		
			Vector3f siteNormal = site.normal,
		             direction = flatDir, 
		             offset = new Vector3f();
		             offset.sub(Np, Sp);
		    Vector3f aXb = new Vector3f();
		    aXb.cross(siteNormal, direction);
		    Vector3f cXb = new Vector3f();
		    cXb.cross(offset, direction);
		             
			tempTarget.scaleAdd((aXb.dot(cXb))/(aXb.lengthSquared()),
			                    siteNormal, Sp);
			target.add(tempTarget);
		}
		// With no neighbours this divides by zero, and the target becomes NaN.
		target.scale(1/((float)site.neighborCount));
		
		//Direct the energy toward the computed position 
		directedEnergy.sub(target, site.getF());

		return(directedEnergy);
	}
	
	public Vector3f directedConstantNormalCurvatureEnergy(
	        Site site, 
	        Vector3f planeNorm, 
	        float targetCuvature
	){
		Vector3f directedEnergy = new Vector3f();
		float energy = constantNormalCurvatureEnergy(site, planeNorm, targetCuvature);
		directedEnergy.add(site.normal);
		directedEnergy.scale(energy);
		return(directedEnergy);
	}
	
	/**
	 * Stores the threshold for strokes started later and pushes it to every existing stroke.
	 */
	public void setDistanceThreshold(float distance){
		distThreshold=distance;
		for(int i=0; i<strokeVector.size(); i++){
			((Stroke)strokeVector.elementAt(i)).setDistanceThreshold(distance);
		}
	}
	
	/**
	 * Sets highEnergyThreshold on every stroke potential function.
	 */
	public void setHighEnergyThreshold(float distance){
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction)
				((StrokePotentialFunction)potentialFunctions[i]).highEnergyThreshold=distance;
		}
	}
	
	/**
	 * Sets decimateDataBy on every stroke potential function; decimateSitesBy in setSiteDecimation
	 * is set the same way.
	 */
	public void setDataDecimation(int decimateBy){
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction){
				((StrokePotentialFunction)potentialFunctions[i]).decimateDataBy = decimateBy;
			}
		}
	}
	
	public void setSiteDecimation(int decimateBy){
		for(int i=0; i<potentialFunctions.length; i++){
			if(potentialFunctions[i] instanceof StrokePotentialFunction){
				((StrokePotentialFunction)potentialFunctions[i]).decimateSitesBy = decimateBy;
			}
		}
	}
	
	/**
	 * Writes deviation and deviationLength for the site and starts the shared grad at zero. The
	 * only term added is the curvature-defining term, so with selectedcurvatureDefiningCoef at 0
	 * the result is a zero vector.
	 */
	public Vector3f Grad3(Site S1)
	{
		Vector3f midPoint = new Vector3f();

        deviation.sub(S1.getF(), S1.m);
        deviationLength = deviation.length();
		
		grad.set(0f,0f,0f);
		float dataWeight = 0f;
			
		if(grad.x!=grad.x){
		    System.out.println("MRF::grad after stroke "+grad);
		    grad.set(0f,0f,0f);
		    System.out.println("MRF::grad after reset "+grad);
		}	
				
		
		if(grad.x!=grad.x){
		    System.out.println("MRF::grad after mean value "+grad);
		    grad.set(0f,0f,0f);
		    System.out.println("MRF::grad after mean value "+grad);
		}
		

		// curvature defining term, applied only when all neighbors are selected
		if(selectedcurvatureDefiningCoef!=0){
    		Vector3f curveVec = new Vector3f();
			boolean neighborsSelected = true;
			float minLength = Float.MAX_VALUE;		
			// The term applies only when every neighbour is selected; otherwise curveVec stays
			// zero and adds nothing.
			for(int j=0; j<S1.neighborCount; j++){
				if(S1.getEdgeLength(j)<minLength) minLength = S1.getEdgeLength(j);
				neighborsSelected &= S1.N[j].selected;
			} 
			if(neighborsSelected && selectedCurvatureValue!=0){
				curveVec.set(S1.normal);
				curveVec.scale(sinusoidalCurvatureEnergy(S1, sculptingDirection));
			}
						
			// dataWeight is 0 here, so the scale is just selectedcurvatureDefiningCoef. For a
			// coefficient of 0.5 and a sinusoidal energy of 0.2, grad gains 0.1 × normal.
			grad.scaleAdd(selectedcurvatureDefiningCoef * (1 - dataWeight), 
									  curveVec, grad);
		}
		

		return(grad);
	}

}
