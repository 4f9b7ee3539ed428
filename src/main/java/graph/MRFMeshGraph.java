/*
 * Turns a mesh graph into a source of Markov random field sites and cliques, with one site for
 * each mesh vertex. Each node keeps its own position, mean and normal. These values are mirrored
 * into the shared coordinate and normal arrays of the by-reference geometry's updater at offset
 * index*3, and are pushed to the geometry with updateData under the flag set just before the call.
 * Clique potentials sit in a list of per-type lists indexed by the CLIQUE_* constants. A separate
 * inactive list holds potentials whose coefficient was set to zero. getCliqueIterator builds the
 * cliques for one site and returns the graph itself as the iterator, so hasNext and next read
 * state kept in fields, and only one clique walk can run at a time.
 */
package graph;

import datastructures.IntHashtable;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;
import mrf.SiteGenerator;

/**
 * A mesh graph whose vertices are MRF sites, generating the cliques
 * (vertices, edges, 1-rings and triangles) around each site.
 */

public class MRFMeshGraph extends DefaultMeshGraph
    implements CliqueGenerator, SiteGenerator, Iterator {

    public MRFMeshGraph(IndexedGeometryArray geom) {
	super(geom);
	
        int[] cliqueTypes = 
	{MRFMeshGraph.CLIQUE_VERTICES, MRFMeshGraph.CLIQUE_EDGES,
	 MRFMeshGraph.CLIQUE_1RING, MRFMeshGraph.CLIQUE_TRIANGLE};
	// The lists are added at positions 0 to 3 in ascending order into an empty list, so each
	// position equals its CLIQUE_* constant; an index past the current size would throw.
	for (int i = 0; i < cliqueTypes.length; i++)
	    cliquePotentials.add(cliqueTypes[i], new ArrayList());
    }

    /**
     * The node's variables, mean, normal and normal mean are filled from the updater arrays at
     * offset index*3, so those arrays must already hold data for this coordinate index.
     */
    public GraphNode makeGraphNode(int coordinateIndex) {
        MRFMeshGraphNode mrfSite = new MRFMeshGraphNode(coordinateIndex, this);
	initializeSiteVariables(mrfSite);
	
	return mrfSite;
    }

    /**
     * Unlike the other selection methods, this one expects Integer indices rather than node
     * objects; each site's mean becomes a copy of its current position.
     */
    public void setMeanVariables(Collection selectedSites) {
	Iterator siteIter = selectedSites.iterator();
	
	while (siteIter.hasNext()) {
	    Integer siteIndex = (Integer) siteIter.next();
	    MRFMeshGraphNode site = (MRFMeshGraphNode) getNode(siteIndex);
	    site.setMean(site.getVariables());
	}
    }

    /**
     * Applies each site's pending gradient through update(), then refreshes the node's normal from
     * the updater's normal array; coordinates are not written back to the arrays here.
     */
    public void updateSiteVariables(Collection selectedSites) {
	igeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	    igeom.getGeometryUpdater();
	float[] updateNormals = geometryUpdater.updateNormals;
	
	Iterator siteIter = selectedSites.iterator();
	while (siteIter.hasNext()) {
	    MRFMeshGraphNode site = (MRFMeshGraphNode) siteIter.next();
	    site.update();
	    
	    // update normal
	    int offset = site.getIndex() * 3;
	    // Site 4, for example, reads array entries 12, 13 and 14.
	    float[] normalVals = {updateNormals[offset], updateNormals[offset + 1],
				  updateNormals[offset + 2]};
	    site.setNormal(normalVals);
	}
    }
    
    /**
     * Variables and mean are copied componentwise into the node's own points. The normal is copied
     * into the node's vector, while the normal mean keeps the passed vector, so each gets a fresh
     * Vector3f and later edits to one don't reach the other.
     */
    public void initializeSiteVariables(MRFMeshGraphNode site) {
	igeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	    igeom.getGeometryUpdater();

	float[] updateCoords = geometryUpdater.updateCoords;
	float[] updateNormals = geometryUpdater.updateNormals;
	float[] updateColors = geometryUpdater.updateColors;
	
	int coordinateIndex = site.getIndex() * 3;
	site.setVariables
	    (new Vector3f(updateCoords[coordinateIndex],
			  updateCoords[coordinateIndex + 1],
			  updateCoords[coordinateIndex + 2]));
	site.setMean
	    (new Vector3f(updateCoords[coordinateIndex],
			  updateCoords[coordinateIndex + 1],
			  updateCoords[coordinateIndex + 2]));
	site.setNormal
	    (new Vector3f(updateNormals[coordinateIndex],
			  updateNormals[coordinateIndex + 1],
			  updateNormals[coordinateIndex + 2]));
	site.setNormalMean
	    (new Vector3f(updateNormals[coordinateIndex],
			  updateNormals[coordinateIndex + 1],
			  updateNormals[coordinateIndex + 2]));
    }
    
    /**
     * updateIndices is captured into the field before the superclass split runs; the new site's
     * mean is the midpoint of the endpoint means.
     */
    public int splitEdge(int endpt0, int endpt1) {
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	    igeom.getGeometryUpdater();
	float[] updateCoords = geometryUpdater.updateCoords;
	updateIndices = geometryUpdater.updateIndices;
	
	int newVertexIndex = super.splitEdge(endpt0, endpt1);

	// Look up the new site and the endpoints of the split edge
	MRFMeshGraphNode site = (MRFMeshGraphNode) getNode(newVertexIndex);
	MRFMeshGraphNode endPt0 = (MRFMeshGraphNode) getNode(endpt0);
	MRFMeshGraphNode endPt1 = (MRFMeshGraphNode) getNode(endpt1);

	// Set site mean
	Point3f siteMean = new Point3f();
	Point3f endPt0Mean = (Point3f) endPt0.getMean();
	Point3f endPt1Mean = (Point3f) endPt1.getMean();
	// Endpoint means (0,0,0) and (2,4,6) give a new mean of (1,2,3).
	siteMean.interpolate(endPt0Mean, endPt1Mean, 0.5f);
	site.setMean(siteMean);
	
	return newVertexIndex;
    }
    
    /**
     * Adds nothing to the superclass merge; the result is passed through unchanged.
     */
    public boolean mergeVertices(int deleteMe, int connectMe, boolean interpolate) {
	boolean successfulMerge = super.mergeVertices(deleteMe, connectMe, interpolate);
	
	return successfulMerge;
    }							     

    /**
     * Compute the estimated normal for each site, by summing the normals
     * of the MeshFaces it touches and normalizing the result.
     * @param selectedSites
     */
    public void estimateSiteNormals(Collection selectedSites) {
	GraphFace[] vFaces;
	float[] normal = null;
	float[] totalNormal = new float[3];
	// Maps face index to face for every face whose normal was recomputed during this call, so a
	// face shared by several selected vertices is computed only once.
	IntHashtable selectedPolygons = new IntHashtable();
	
	IndexedGeometryArray byRefGeometry = igeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	    igeom.getGeometryUpdater();
	// UPDATE_NORMALS makes updateData refresh normals; perturbSites and setToMean use
	// UPDATE_COORDINATES for coordinates.
	int updateFlags = DynamicIndexedGeometryArray.UPDATE_NORMALS;
	float[] updateNormals = geometryUpdater.updateNormals;
	
        Iterator vertexIter = selectedSites.iterator();
        while(vertexIter.hasNext()){
	    GraphNode vertex = (GraphNode) vertexIter.next();
	    vFaces = vertex.getFaces();
	    // Initialize totalNormal
	    for(int j=0;j<totalNormal.length;j++){
		totalNormal[j] = 0.0f;
	    }
	    // Sum the normals of all faces surrounding the vertex
	    for(int i=0;i<vFaces.length;i++){
		// Null entries in the face array are skipped.
		if (vFaces[i] != null) {
		    if( ! selectedPolygons.containsKey(vFaces[i].getIndex() )){
			// normal has not been computed for this polygon yet
			normal = igeom.computeNormal(vFaces[i].getIndex());
			vFaces[i].updateNormal(normal);
			selectedPolygons.put(vFaces[i].getIndex(),vFaces[i]);
		    }
		    else{
			normal = vFaces[i].getNormal();
		    }
		    for(int j=0;j<normal.length;j++){
			totalNormal[j] += normal[j];
		    }
		}
	    }
	    // The summed face normals are divided by the value nativeLength returns for the sum. The
	    // result goes only into the updater's normal array; node normals are refreshed later by
	    // updateSiteVariables.
	    float length = DynamicIndexedGeometryArray.nativeLength(totalNormal, 0);
	    int offset = vertex.getIndex() * 3;
	    for (int j = 0; j < totalNormal.length; j++) {
		totalNormal[j] /= length;
		updateNormals[offset+j] = totalNormal[j];
	    }
	}
	// The flag is set once after all vertices are processed, so a single updateData call refreshes
	// every written normal.
	geometryUpdater.updateFlags = updateFlags;
	byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * Moves each site by a random offset whose components lie in [-0.5, 0.5), because Math.random
     * returns values in [0, 1). The mean is left untouched, so setToMean can restore the
     * positions.
     */
    public void perturbSites(Collection selectedSites) {
	IndexedGeometryArray byRefGeometry = igeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	    igeom.getGeometryUpdater();
	geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
	
	MRFMeshGraphNode site;
	Vector3f distortion = new Vector3f();
	
	int siteIndex = 0;
	float[] updateCoords = geometryUpdater.updateCoords;	
	Iterator siteIter = selectedSites.iterator();
	
	while (siteIter.hasNext()) {
	    site = (MRFMeshGraphNode) siteIter.next();
	    siteIndex = site.getIndex();
	    distortion.x = (float) (Math.random() - .5);
	    distortion.y = (float) (Math.random() - .5);
	    distortion.z = (float) (Math.random() - .5);
	    // Changes the node's position first, then mirrors it into the coordinate array that
	    // updateData reads.
	    site.addVariables(distortion);
	    
	    Tuple3f siteValues = (Tuple3f) site.getVariables();
	    updateCoords[siteIndex * 3] = siteValues.x;
	    updateCoords[siteIndex * 3 + 1] = siteValues.y;
	    updateCoords[siteIndex * 3 + 2] = siteValues.z;
	}
	byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * Resets each site's position to its stored mean and mirrors it into the coordinate array; the
     * mean must have been set beforehand, as initializeSiteVariables or setMeanVariables do.
     */
    public void setToMean(Collection selectedSites) {
	IndexedGeometryArray byRefGeometry = igeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater =
	    igeom.getGeometryUpdater();
	geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
	
	MRFMeshGraphNode site;
	int siteIndex = 0;
	float[] updateCoords = geometryUpdater.updateCoords;
	
	Iterator siteIter = selectedSites.iterator();
	while (siteIter.hasNext()) {
	    site = (MRFMeshGraphNode) siteIter.next();
	    siteIndex = site.getIndex();
	    // set variables
	    site.setVariables(site.getMean());
	    Tuple3f siteValues = (Tuple3f) site.getVariables();
	    updateCoords[siteIndex * 3] = siteValues.x;
	    updateCoords[siteIndex * 3 + 1] = siteValues.y;
	    updateCoords[siteIndex * 3 + 2] = siteValues.z;
	}
	byRefGeometry.updateData(geometryUpdater);
    }

    /**
     * Returns a new list, so adding to or removing from it does not change the graph.
     */
    public Collection getSites() {
	ArrayList siteArray = new ArrayList();
	
	Enumeration siteEnum = getGraphNodeEnumeration();
	while (siteEnum.hasMoreElements()) {

	    siteArray.add((MRFMeshGraphNode) siteEnum.nextElement());
	}

	return siteArray;
    }

    /**
     * Any Site that is not an MRFMeshGraphNode causes a ClassCastException here and in removeSite.
     */
    public void addSite(Site s) {
	addNode((MRFMeshGraphNode) s);
    }

    public void removeSite(Site s) {
	removeVertex((MRFMeshGraphNode) s);
    }

    /**
     * Holds Integer site indices; it stays null until setSiteSelection is called, and
     * getSelectedSites needs it set.
     */
    Collection selectedSiteIndices = null;
    /**
     * Maps the stored indices to nodes. Indices whose node no longer exists are removed through
     * the iterator, which changes the collection that was passed to setSiteSelection.
     */
    public synchronized Collection getSelectedSites() {
	ArrayList selectedSites = new ArrayList();
	
	Iterator iter = selectedSiteIndices.iterator();
	while (iter.hasNext()) {
	    int siteIndex = ((Integer) iter.next()).intValue();

	    // Report and drop selected indices whose node no longer exists
	    if (getNode(siteIndex) == null) {
		System.out.println
		    ("NULL detected siteIndex = " + siteIndex + " site = " +
		     getNode(siteIndex));
		iter.remove();
		continue;
	    }
	    
	    // Removed indices are skipped above, so the returned list holds no null entry.
	    selectedSites.add((MRFMeshGraphNode) getNode(siteIndex));
	}
	
	return selectedSites;
    }

    public synchronized void setSiteSelection(Collection selectedSites) {
	// The synchronized wrapper is a view backed by the caller's collection, so later changes by
	// the caller show through.
	selectedSiteIndices = Collections.synchronizedCollection(selectedSites);
	System.out.println("There are " + selectedSiteIndices.size() + " selected sites.");
    }

    // Clique types, used as indices into cliquePotentials
    public static final int CLIQUE_VERTICES = 0;
    public static final int CLIQUE_EDGES = 1;
    public static final int CLIQUE_1RING = 2;
    public static final int CLIQUE_TRIANGLE = 3;
    
    /**
     * The potential's clique type picks its list, and a type outside 0 to 3 throws.
     * computeCurvatures is static, so turning it on affects every node of every graph.
     */
    public void addCliquePotential(CliquePotential potential) {
	ArrayList potentialsOfThisType =
	    (ArrayList) cliquePotentials.get(potential.getCliqueType());
	potentialsOfThisType.add(potential);

	if (potential.requiresCurvature())
	    MRFMeshGraphNode.computeCurvatures = true;
    }

    /**
     * The scan continues after a match, so every active potential with this name is moved to the
     * inactive list. Curvature computation is turned off only when no remaining active potential
     * needs it.
     */
    public void removeCliquePotential(String potentialName) {
	CliquePotential removePotential = null;
	
	Iterator cliqueTypeIter = cliquePotentials.iterator();
	while(cliqueTypeIter.hasNext()) {
	    ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
	    Iterator cliquePotentialIter = potentialsOfThisType.iterator();
	    
	    while (cliquePotentialIter.hasNext()) {
		CliquePotential thisPotential =
		    (CliquePotential) cliquePotentialIter.next();
		// IMPORTANT NOTE: The following line will work only if potential
		// names are unique, not just within each category but across all
		// categories of cliques.
		if (thisPotential.getName().equals(potentialName)) {
		    removePotential = thisPotential;
		    cliquePotentialIter.remove();
		    inactiveCliquePotentials.add(removePotential);
		    System.out.println("Put potential "
				       + removePotential.getName()
				       + " into INACTIVE status.");
		    
		    if (removePotential.requiresCurvature()) {
			if (!hasCurvaturePotentials())
			    MRFMeshGraphNode.computeCurvatures = false;
		    }
		}
	    }
	}
    }

    /**
     * Scan the lists of active clique potentials to see if any currently active
     * ones require curvature values to be computed.
     * @return true if any active clique potentials require computation of
     * curvatures, false if none of them do.
     */
    private boolean hasCurvaturePotentials() {
	Iterator cliqueTypeIter = cliquePotentials.iterator();
	while(cliqueTypeIter.hasNext()) {
	    ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
	    Iterator cliquePotentialIter = potentialsOfThisType.iterator();
	    
	    while (cliquePotentialIter.hasNext()) {
		CliquePotential thisPotential =
		    (CliquePotential) cliquePotentialIter.next();
		if (thisPotential.requiresCurvature()) {
		    return true;
		}
	    }
	}

	return false;
    }
    
    /**
     * The cases are as follows. An active potential set to zero is deactivated. An inactive one
     * set to a nonzero value is reactivated with that coefficient. An inactive one set to zero, or
     * an unknown name, changes nothing.
     */
    public void setCliquePotentialCoefficient
	(String potentialName, float coeffValue) {
	CliquePotential thisPotential = getPotential(potentialName);
	if (thisPotential != null) {
	    thisPotential.setCoefficient(coeffValue);
	    // No need to keep a clique potential around with a coefficient of zero
	    if (coeffValue == 0)
		removeCliquePotential(thisPotential.getName());
	}
	// If the potential is not active but has been set to a nonzero value...
	else if (coeffValue != 0) {
	    // Reactivating moves the first inactive potential with this name back to the active list.
	    Iterator cliquePotentialIter = inactiveCliquePotentials.iterator();
	    while (cliquePotentialIter.hasNext()) {
		thisPotential = (CliquePotential) cliquePotentialIter.next();
		if (thisPotential.getName().equals(potentialName)) {
		    thisPotential.setCoefficient(coeffValue);
		    cliquePotentialIter.remove();
		    addCliquePotential(thisPotential);
		    System.out.println("Put potential " + thisPotential.getName() +
				       " into ACTIVE status.");
		    // Only the first inactive match is moved; later duplicates stay inactive.
		    break;
		}
	    }
	}
    }

    /**
     * Only active potentials receive the scale; inactive ones keep their old scale until they are
     * reactivated.
     */
    public void setScale(float scaleValue) {
	Iterator cliqueTypeIter = cliquePotentials.iterator();
	while(cliqueTypeIter.hasNext()) {
	    ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
	    Iterator cliquePotentialIter = potentialsOfThisType.iterator();
	    
	    while (cliquePotentialIter.hasNext()) {
		CliquePotential thisPotential =
		    (CliquePotential) cliquePotentialIter.next();
		thisPotential.setScale(scaleValue);
	    }
	}
    }
    
    /**
     * Searches only the active lists, in type order 0 to 3, and returns the first name match, or
     * null if none matches.
     */
    public CliquePotential getPotential(String potentialName) {
	Iterator cliqueTypeIter = cliquePotentials.iterator();
	while(cliqueTypeIter.hasNext()) {
	    ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
	    Iterator cliquePotentialIter = potentialsOfThisType.iterator();
	    
	    while (cliquePotentialIter.hasNext()) {
		CliquePotential thisPotential =
		    (CliquePotential) cliquePotentialIter.next();
		// IMPORTANT NOTE: The following line will work only if potential
		// names are unique, not just within each category but across all
		// categories of cliques.
		if (thisPotential.getName().equals(potentialName)) {
		    return thisPotential;
		}
	    }
	}

	return null;
    }

    // An ArrayList containing an ArrayList of potentials for each clique type
    ArrayList cliquePotentials = new ArrayList();
    ArrayList inactiveCliquePotentials = new ArrayList();
    /**
     * A single Clique object is reused, and each call to next overwrites its fields, so a caller
     * must finish with one clique before asking for the next.
     */
    Clique nextClique = new Clique();   
    /**
     * These flags decide which clique kinds getNewSiteCliqueIterator builds; they are raised only
     * in getCliqueIterator.
     */
    boolean hasVertexCliques, hasEdgeCliques, hasTriangleCliques,
	has1RingCliques;
    /**
     * The two iterators run in lockstep over lists of equal length, one entry per clique: its site
     * list and its Integer type.
     */
    Iterator cliqueSitesIterator = null;
    Iterator cliqueTypesIterator = null;
    
    // Methods implementing the Iterator interface
    public boolean hasNext() {
	// Only the sites iterator is checked, which is enough because the types iterator always has
	// the same length.
	return cliqueSitesIterator.hasNext();
    }
    
    public Object next() {
	if (!hasNext())
	    ;
	
	// Both iterators must advance together, or sites would pair with the wrong type.
	nextClique.sites = (ArrayList) cliqueSitesIterator.next();

	int nextCliqueType = ((Integer) cliqueTypesIterator.next()).intValue();
	// The clique receives the live active list for its type, not a copy, so potential changes made
	// during a walk are visible to it.
	switch (nextCliqueType) {
	case MRFMeshGraph.CLIQUE_VERTICES:
	    nextClique.potentials =
		(ArrayList) cliquePotentials.get(MRFMeshGraph.CLIQUE_VERTICES);
	    break;
	    
	case MRFMeshGraph.CLIQUE_EDGES:
	    nextClique.potentials =
		(ArrayList) cliquePotentials.get(MRFMeshGraph.CLIQUE_EDGES);
	    break;
	
	case MRFMeshGraph.CLIQUE_1RING:
	    nextClique.potentials =
		(ArrayList) cliquePotentials.get(MRFMeshGraph.CLIQUE_1RING);
	    break;
	    
	case MRFMeshGraph.CLIQUE_TRIANGLE:
	    nextClique.potentials =
		(ArrayList) cliquePotentials.get(MRFMeshGraph.CLIQUE_TRIANGLE);
	    break;
	
	default:
	}

	return nextClique;
    }
    
    /**
     * Does nothing but print a message; cliques cannot be removed through this iterator.
     */
    public void remove() {
	System.out.println("MRFMeshGraph::remove() - This function does nothing when called on class MRFMeshGraph.");
    }
    
    /**
     * Must be called before hasNext or next, since both iterators start as null. The flags are set
     * from the nonempty potential lists before the cliques are built.
     */
    public Iterator getCliqueIterator(Site site) {
	if (((ArrayList) cliquePotentials.get(CLIQUE_VERTICES)).size() > 0) {
	    hasVertexCliques = true;
	}

	if (((ArrayList) cliquePotentials.get(CLIQUE_EDGES)).size() > 0) {
	    hasEdgeCliques = true;
	}

	if (((ArrayList) cliquePotentials.get(CLIQUE_TRIANGLE)).size() > 0) {
	    hasTriangleCliques = true;
	}

	if (((ArrayList) cliquePotentials.get(CLIQUE_1RING)).size() > 0) {
	    has1RingCliques = true;
	}
	
	cliqueSitesIterator = getNewSiteCliqueIterator(site);

	return (Iterator) this;
    }

    /**
     * Cliques are built in this order: the vertex alone, one edge per neighbour, one 1-ring of the
     * site and all neighbours, then one per non-null face. For a site with 3 neighbours and 3
     * faces, with all types active, that gives 1+3+1+3 = 8 cliques. A null site yields empty
     * iterators.
     */
    synchronized Iterator getNewSiteCliqueIterator(Site s) {
	ArrayList cliqueSites = new ArrayList();
	ArrayList cliqueTypes = new ArrayList();
	GraphNode[] siteDestinations = null;
	GraphFace[] faces = null;
	GraphNode[] faceVertices = null;

	MRFMeshGraphNode mrfSite = (MRFMeshGraphNode) s;

	if (mrfSite != null) {
	    // Load vertex clique data
	    if (hasVertexCliques) {
		ArrayList aClique = new ArrayList();
		aClique.add(mrfSite);
		cliqueSites.add(aClique);
		cliqueTypes.add(new Integer(CLIQUE_VERTICES));
	    }

	    if (hasEdgeCliques || has1RingCliques) {
		// Load edge clique data
		siteDestinations = mrfSite.getDestinations();
		if (hasEdgeCliques) {
		    for (int i = 0; i < siteDestinations.length; i++){
			ArrayList aClique = new ArrayList();
			aClique.add(mrfSite);
			aClique.add(siteDestinations[i]);
			cliqueSites.add(aClique);
			cliqueTypes.add(new Integer(CLIQUE_EDGES));
		    }
		    
		    // A site with no neighbours gets no edge cliques, and its 1-ring clique holds only the
		    // site itself.
		    if (siteDestinations.length == 0)
			System.out.println("MRFMeshGraph::loadNewSite() - Found a site with no neighbors... skipping it");
		}
		// Load 1-ring clique data
		if (has1RingCliques) {
		    ArrayList aClique = new ArrayList();
		    aClique.add(mrfSite);
		    for (int i = 0; i < siteDestinations.length; i++) {
			aClique.add(siteDestinations[i]);
		    }
		    cliqueSites.add(aClique);
		    cliqueTypes.add(new Integer(CLIQUE_1RING));
		}
	    }

	    // Load data for triangle cliques
	    if (hasTriangleCliques) {
		faces = mrfSite.getFaces();
		for(int j = 0; j < faces.length; j++) {
		    if (faces[j] == null)
			continue;
		    faceVertices = faces[j].getGraphNodes();
		    ArrayList aClique = new ArrayList();
		    aClique.add(mrfSite);
		    for(int i = 0; i < faceVertices.length; i++) {
			// The site always comes first, followed by the face's other vertices; for a triangular
			// face that makes the site plus two others.
			if( ! faceVertices[i].equals(mrfSite) ) {
			    aClique.add((MRFMeshGraphNode) faceVertices[i]);
			} 
		    }
		    cliqueSites.add(aClique);
		    cliqueTypes.add(new Integer(CLIQUE_TRIANGLE));
		}
	    }
	}

	// The types iterator is set as a side effect; the returned sites iterator must be paired with
	// it in the fields.
	cliqueTypesIterator = cliqueTypes.iterator();
	return cliqueSites.iterator();
    }
    

} // MRFMeshGraph
