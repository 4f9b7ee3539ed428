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
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;
import mrf.SiteGenerator;

/**
 * A DefaultMeshGraph for use with the MRFCurvatureSegmentation algorithm. This
 * class implements the MRF Iterator, SiteGenerator, and CliqueGenerator
 * interfaces. To function properly the MRFCurvatureSegmentationGraphNode must be
 * used to represent vertices in the graph.
 *
 */
@SuppressWarnings("unchecked")	
public class MRFCurvatureSegmentationGraph extends DefaultMeshGraph implements CliqueGenerator, SiteGenerator, Iterator
{
	public final static int CLIQUE_VERTICES = 0;
	public final static int CLIQUE_EDGES = 1;
	public final static int CLIQUE_1RING = 2;
	public final static int CLIQUE_TRIANGLE = 3;

	/**
	 * Default constructor
	 * 
	 * @param geom
	 *            the geometry associated with this graph
	 */
	public MRFCurvatureSegmentationGraph(IndexedGeometryArray geom)
	{
		super(geom);

		int [] cliqueTypes =
		{
			CLIQUE_VERTICES, CLIQUE_EDGES, CLIQUE_1RING, CLIQUE_TRIANGLE
		};
		for (int i = 0; i < cliqueTypes.length; i++)
		{
			// The list at position N holds the potentials for clique type N, so the constants must
			// stay 0 to 3 in this order for get(cliqueType) lookups to work.
			cliquePotentials.add(cliqueTypes[i], new ArrayList());
		}
	}

	/**
	 * only the vertex index is needed to represent a node within the graph
	 * structure
	 */
	public GraphNode makeGraphNode(int coordinateIndex)
	{
		MRFCurvatureSegmentationGraphNode mrfSite = new MRFCurvatureSegmentationGraphNode(coordinateIndex, this);
		// The site is set up from the mesh data as soon as it is created, before it is returned to
		// the caller.
		initializeSiteVariables(mrfSite);
		return mrfSite;
	}
	
/**
	 * Looks up the site for each selected site index; this implementation
	 * does not store any mean variables.
	 * 
	 * @param selectedSites
	 */
	public void setMeanVariables(Collection selectedSites)
	{
		Iterator siteIter = selectedSites.iterator();
		while (siteIter.hasNext())
		{
			Integer siteIndex = (Integer) siteIter.next();			
			MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) getNode(siteIndex);
		}
	}
	
	/**
	 * Reads the current normals of the selected sites from the mesh.
	 * @param selectedSites
	 */
	public void updateSiteVariables(Collection selectedSites)
	{
		IndexedGeometryArray byRefGeometry = igeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		float [] updateNormals = geometryUpdater.updateNormals;
		
		Iterator siteIter = selectedSites.iterator();
		while (siteIter.hasNext())
		{
			MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) siteIter.next();
			// Normals are stored as x,y,z triples, so site index 4 starts at entry 12.
			int coordinateIndex = site.getIndex() * 3;
			float [] normalVals =
			{
				updateNormals[coordinateIndex], 
				updateNormals[coordinateIndex + 1], 
				updateNormals[coordinateIndex + 2]
			};
		}
	}
	
	/**
	 * Hook for initializing site contents from the mesh data.
	 * 
	 * @param site
	 */
	public void initializeSiteVariables(MRFCurvatureSegmentationGraphNode site)
	{
		IndexedGeometryArray byRefGeometry = igeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		
		float [] updateCoords = geometryUpdater.updateCoords;
		float [] updateNormals = geometryUpdater.updateNormals;
		float [] updateColors = geometryUpdater.updateColors;
		int coordinateIndex = site.getIndex()*3;
	}

	/**
	 * Splits the edge between the two endpoints.
	 * 
	 * @return the index of the newly created vertex
	 */
	public int splitEdge(int endpt0, int endpt1)
	{
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		float [] updateCoords = geometryUpdater.updateCoords;
		// Assigns the inherited updateIndices field before the superclass splits the edge.
		updateIndices = geometryUpdater.updateIndices;
		
		int newVertexIndex =  super.splitEdge(endpt0,endpt1);
		
		MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode)this.getNode(newVertexIndex);
		MRFCurvatureSegmentationGraphNode endPt0 = (MRFCurvatureSegmentationGraphNode)this.getNode(endpt0);
		MRFCurvatureSegmentationGraphNode endPt1 = (MRFCurvatureSegmentationGraphNode)
		this.getNode(endpt1);

		Point3f referencePt = new Point3f();
		
		return newVertexIndex;
	}
	
	/**
	 * Merges the connectMe vertex with the deleteMe vertex. By default, all
	 * edges in the deleteMe vertex become part of the ConnectMe vertex and
	 * vice-versa.
	 * 
	 * @param deleteMe
	 *            vertex to be deleted from the graph
	 * @param connectMe
	 *            vertex to which the deleteMe vertex will be merged
	 * @param interpolate
	 *            boolean indicating whether the connectMe vertex should be
	 *            interpolated to reside on the edge between deleteMe and
	 *            connectMe
	 */
	public boolean mergeVertices(int deleteMe, int connectMe, boolean interpolate)
	{
		boolean successfulMerge = super.mergeVertices(deleteMe,connectMe,interpolate);
		return successfulMerge;
	}

	/**
	 * Recomputes the normals of the selected sites by summing the normals of
	 * their adjacent faces, and writes them back to the geometry.
	 * 
	 * @param selectedSites
	 */
	public void estimateSiteNormals(Collection selectedSites)
	{
		float [] normal = null;
		float [] totalNormal = new float[3];
		IntHashtable selectedPolygons = new IntHashtable();

		IndexedGeometryArray byRefGeometry = igeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		int updateFlags = DynamicIndexedGeometryArray.UPDATE_NORMALS;
		float [] updateNormals = geometryUpdater.updateNormals;
		
		Iterator vertexIter = selectedSites.iterator();
		while (vertexIter.hasNext())
		{
			GraphNode vertex = (GraphNode) vertexIter.next();
			
			GraphFace [] vFaces = vertex.getFaces();
			// The sum is reset for each vertex because totalNormal is shared across the loop.
			for (int j = 0; j < totalNormal.length; j++)
			{
				totalNormal[j] = 0f;
			}
			
			for (int i = 0; i < vFaces.length; i++)
			{
				if (vFaces[i] != null)
				{
					// Each face normal is computed once per call and cached on the face; faces
					// shared by several selected vertices reuse the cached value instead of
					// recomputing it.
					if (!selectedPolygons.containsKey(vFaces[i].getIndex()))
					{
						normal = igeom.computeNormal(vFaces[i].getIndex());
						vFaces[i].updateNormal(normal);
						selectedPolygons.put(vFaces[i].getIndex(), vFaces[i]);
					}
					else
					{
						normal = vFaces[i].getNormal();				
					}
					for (int j = 0; j < normal.length; j++)
					{
						totalNormal[j] += normal[j];
					}
				}
			}
			// A vertex with no non-null faces sums to a zero vector, so its length is 0 and the
			// division below yields NaN normals.
			float length = DynamicIndexedGeometryArray.nativeLength(totalNormal,0);
			// Normals are packed three floats per vertex, so vertex 5 occupies entries 15 to 17.
			int offset = vertex.getIndex()*3;
			for (int j = 0; j < totalNormal.length; j++)
			{
				totalNormal[j] = totalNormal[j] / length;
				updateNormals[offset + j] = totalNormal[j];
			}
		}
		// UPDATE_NORMALS is set on this path, where normals are written; perturbSites and
		// setToMean, which touch coordinates, set UPDATE_COORDINATES.
		geometryUpdater.updateFlags = updateFlags;
		byRefGeometry.updateData(geometryUpdater);
	}

	public void perturbSites(Collection selectedSites)
	{
		IndexedGeometryArray byRefGeometry = igeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		int updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
		geometryUpdater.updateFlags = updateFlags;
		
		Vector3f distortion = new Vector3f();
		int siteIndex = 0;
		float [] updateCoords = geometryUpdater.updateCoords;

		Iterator siteIter = selectedSites.iterator();
		while (siteIter.hasNext())
		{
			MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) siteIter.next();
			siteIndex = site.getIndex();
			distortion.x = (float)(Math.random() - 0.5);
			distortion.y = (float)(Math.random() - 0.5);
			distortion.z = (float)(Math.random() - 0.5);
		}			
		byRefGeometry.updateData(geometryUpdater);
	}

	public void setToMean(Collection selectedSites)
	{
	
		IndexedGeometryArray byRefGeometry = igeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
		int updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
		geometryUpdater.updateFlags = updateFlags;
		
		int siteIndex = 0;
		float [] updateCoords = geometryUpdater.updateCoords;
	
		Iterator siteIter = selectedSites.iterator();
		while (siteIter.hasNext())
		{
			MRFCurvatureSegmentationGraphNode site = (MRFCurvatureSegmentationGraphNode) siteIter.next();
			siteIndex = site.getIndex();
		}
						
		byRefGeometry.updateData(geometryUpdater);
	}
	
	
/**
 * Interface SiteGenerator implementation
 */
  public Collection getSites()
  {
  	ArrayList siteArray = new ArrayList();
  	Enumeration siteEnum = getGraphNodeEnumeration();
	while (siteEnum.hasMoreElements()) 
	{
	    siteArray.add((MRFCurvatureSegmentationGraphNode) siteEnum.nextElement());
	}
	return siteArray;
  }
  
  public void addSite(Site s)
  {
  	addNode((MRFCurvatureSegmentationGraphNode)s);
  }
  
  public void removeSite(Site s)
  {
  	removeVertex((MRFCurvatureSegmentationGraphNode)s);
  }
  
  /**
   * Returns the sites whose indices were last passed to setSiteSelection.
   * Indices of sites no longer in the graph are dropped from the selection.
   */
  Collection selectedSiteIndices = null;
  public synchronized Collection getSelectedSites()
  {
  	ArrayList selectedSites = new ArrayList();
  	for (Iterator iter = selectedSiteIndices.iterator(); iter.hasNext();)
	{
  		// The stored selection holds Integer indices, while the returned list holds the matching
  		// nodes.
  		int siteIndex = (Integer)iter.next();
  		if (getNode(siteIndex) == null)
  		{
  			System.out.println("NULL detected siteIndex = "+siteIndex+" site = "+getNode(siteIndex));
  			// Drops the stale index from the stored selection and leaves it out of the result.
  			iter.remove();
  			continue;
  		}
  		selectedSites.add((MRFCurvatureSegmentationGraphNode)getNode(siteIndex));
	}
    return selectedSites;
  }
  
  public synchronized void setSiteSelection(Collection selectedSites)
  {
  	// Wraps the caller's collection rather than copying it, so removals in getSelectedSites also
  	// change the collection the caller passed in.
  	selectedSiteIndices = Collections.synchronizedCollection(selectedSites);
  	System.out.println("There are "+selectedSiteIndices.size()+" selected sites.");
  }
  
/**
 * Interface CliqueGenerator implementation
 */
  public void addCliquePotential(CliquePotential potential)
  {
  	// 1. get the list of cliques for this cliquepotential, then add to that list as appropriate	
	ArrayList potentialsOfThisType = (ArrayList)cliquePotentials.get(potential.getCliqueType());
	potentialsOfThisType.add(potential);
	// The curvature switch is a static field on the node class, so it applies to every graph at
	// once, not just this one.
	if (potential.requiresCurvature()) MRFCurvatureSegmentationGraphNode.computeCurvatures = true;
  }
  
  public void removeCliquePotential(String potentialName)
  {
	// cycle through all cliquepotentials, remove this one if it exists
	CliquePotential removePotential = null;
	for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext();)
	{
		ArrayList potentialsOfThisType = (ArrayList)cliqueTypeIter.next();
		for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext();)
		{
			CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
			if (thisPotential.getName().equals(potentialName))
			{
				removePotential = thisPotential;
				cliquePotentialIter.remove();
				// A removed potential is parked in the inactive list, not discarded, so
				// setCliquePotentialCoefficient can later reactivate it by name.
				inactiveCliquePotentials.add(removePotential);
				System.out.println("Put potential "+removePotential.getName()+" into INACTIVE status.");
				if (removePotential.requiresCurvature())
				{
					// check if any other cliques require curvature, then potentially turn off curvature calculations
					if (!hasCurvaturePotentials()) MRFCurvatureSegmentationGraphNode.computeCurvatures = false;
				}
			}
		}
	}
  }
  
  private boolean hasCurvaturePotentials()
  {
	  for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext();)
	  {
		ArrayList potentialsOfThisType = (ArrayList)cliqueTypeIter.next();
		for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext();)
		{
			CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
			if (thisPotential.requiresCurvature())
			{
				return true;
			}
		}
	  }
	  return false;
  }
  
  public void setCliquePotentialCoefficient(String potentialName, float coeffValue)
  {
  	// iterate through active list, if it's here set the new coefficient and return
  	CliquePotential thisPotential = getPotential(potentialName);
	if (thisPotential != null)
	{
		thisPotential.setCoefficient(coeffValue);
		// A zero coefficient moves an active potential to the inactive list; the coefficient is
		// stored before the move.
		if (coeffValue == 0) removeCliquePotential(thisPotential.getName());
	}
	else
	{
		// a zero coefficient leaves an inactive potential inactive
		if (coeffValue == 0) return;
		
		// iterate through inactive list, if it's here move it into the active list again
		for (Iterator cliquePotentialIter = inactiveCliquePotentials.iterator(); cliquePotentialIter.hasNext();)
		{
			thisPotential = (CliquePotential)cliquePotentialIter.next();
			if (thisPotential.getName().equals(potentialName))
			{
				// The reactivated potential leaves the inactive list for the active one.
				thisPotential.setCoefficient(coeffValue);
				cliquePotentialIter.remove();
				addCliquePotential(thisPotential);
				System.out.println("Put potential "+thisPotential.getName()+" into ACTIVE status.");
				return;
			}
		}
	}
  }
  
  public void setScale(float scaleValue)
  {
  	// cycle through all active cliquepotentials and set their scale
	for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext();)
	{
		ArrayList potentialsOfThisType = (ArrayList)cliqueTypeIter.next();
		for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext();)
		{
			CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
			thisPotential.setScale(scaleValue);
		}
	}
  }

  public CliquePotential getPotential(String potentialName)
  {
  	// cycle through all active cliquepotentials, return the one with this name if it exists
	for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext();)
	{
		ArrayList potentialsOfThisType = (ArrayList)cliqueTypeIter.next();
		for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext();)
		{
			CliquePotential thisPotential = (CliquePotential)cliquePotentialIter.next();
			if (thisPotential.getName().equals(potentialName))
			{
				return thisPotential;
			}			
		}
	}
	return null;
  }
  
/**
 * Interface Iterator implementation
 */
  ArrayList cliquePotentials = new ArrayList();
  ArrayList inactiveCliquePotentials = new ArrayList();
  Clique nextClique = new Clique();
  boolean hasVertexCliques;
  boolean hasEdgeCliques;
  boolean hasTriangleCliques;
  boolean has1RingCliques;
  Iterator cliqueSitesIterator = null;
  Iterator cliqueTypesIterator = null;
  
  public boolean hasNext()
  {
  	// Requires getCliqueIterator to have run first; before that cliqueSitesIterator is null and
  	// this throws a NullPointerException.
  	return cliqueSitesIterator.hasNext();
  }
  
  public Object next()
  {
  	if (!hasNext()) {}
  	// Sites and types are drawn in step from two parallel iterators built together in
  	// getNewSiteCliqueIterator, so the Nth site list always pairs with the Nth type.
  	nextClique.sites = (ArrayList)cliqueSitesIterator.next();
	// The same Clique object is reused and returned on every call, so a caller that keeps a
	// returned clique sees it overwritten by the next call.
	int nextCliqueType = ((Integer)cliqueTypesIterator.next()).intValue();
	switch (nextCliqueType)
	{
      case CLIQUE_VERTICES:    
      	// link the CliquePotentials that apply to this type  
        nextClique.potentials = (ArrayList)cliquePotentials.get(0);
		  break; 

      case CLIQUE_EDGES:      
        nextClique.potentials = (ArrayList)cliquePotentials.get(1);
		  break;

      case CLIQUE_1RING:       
        nextClique.potentials = (ArrayList)cliquePotentials.get(2);
		  break;

      case CLIQUE_TRIANGLE:        
        nextClique.potentials = (ArrayList)cliquePotentials.get(3);
		  break;

	  // Some error
	  default:
	  	break;
  	}
  	return nextClique;
  }
  
  public void remove()
  {
  	System.out.println("MRFCurvatureSegmentationGraph::remove() - This function does nothing when called on "
  		+"class MRFCurvatureSegmentationGraph.");
  }
  
  public Iterator getCliqueIterator(Site site)
  {
  	// These flags are only ever set to true here, never reset, so removing every potential of a
  	// type later still builds cliques of that type, each with an empty potential list.
  	if (((ArrayList)cliquePotentials.get(0)).size() > 0)
  	{
  		hasVertexCliques = true;
  	}
  	if (((ArrayList)cliquePotentials.get(1)).size() > 0)
  	{
  		hasEdgeCliques = true;
  	}
  	// The list for each clique type sits at the position equal to its constant, so index 3 is the
  	// triangle list and index 2 the 1-ring list.
  	if (((ArrayList)cliquePotentials.get(3)).size() > 0)
  	{
  		hasTriangleCliques = true;
  	}
  	if (((ArrayList)cliquePotentials.get(2)).size() > 0)
  	{
  		has1RingCliques = true;
  	}
  	
  	// getCliqueIterator returns this graph itself as the iterator, so only one clique walk can be
  	// active at a time; a second call restarts it for the new site.
  	cliqueSitesIterator = getNewSiteCliqueIterator(site);
    return this;
  }    
  
/**
	 * Builds the cliques that contain the given site, together with a parallel
	 * list of their clique types.
	 * @return an iterator of all the cliques that are associated with the site
	 */
	synchronized Iterator getNewSiteCliqueIterator(Site s)
	{
		ArrayList cliqueSites = new ArrayList();
		ArrayList cliqueTypes = new ArrayList();
		GraphNode [] siteDestinations = null;
		GraphFace [] faces = null;
		GraphNode [] faceVertices = null;
		MRFCurvatureSegmentationGraphNode mrfSite = (MRFCurvatureSegmentationGraphNode)s;

		if (mrfSite != null)
		{
			if (hasVertexCliques)
			{
				ArrayList aClique = new ArrayList();
				aClique.add(mrfSite);
				cliqueSites.add(aClique);
				cliqueTypes.add(new Integer(CLIQUE_VERTICES));
			}
			if ((hasEdgeCliques) || (has1RingCliques))
			{
				siteDestinations = mrfSite.getDestinations();
				if (hasEdgeCliques)
				{
					for (int i1 = 0; i1 < siteDestinations.length; i1++)
					{
						ArrayList aClique = new ArrayList();
						aClique.add(mrfSite);
						aClique.add(siteDestinations[i1]);
						cliqueSites.add(aClique);
						cliqueTypes.add(new Integer(CLIQUE_EDGES));
					}
					// A site with no neighbours adds no edge cliques; its 1-ring clique below
					// still holds just the site.
					if (siteDestinations.length == 0)							
					{
						System.out.println("MRFCurvatureSegmentationGraph::loadNewSite() - Found a site with no neighbors... skipping it");
					}
				}
				if (has1RingCliques)
				{
					// for this site...
					ArrayList aClique = new ArrayList();
					aClique.add(mrfSite);
					for (int i1 = 0; i1 < siteDestinations.length; i1++)
					{
						aClique.add(siteDestinations[i1]);
					}
					cliqueSites.add(aClique);
					cliqueTypes.add(new Integer(CLIQUE_1RING));
				}
			}
			if (hasTriangleCliques)
			{
				faces = mrfSite.getFaces();
				for (int j = 0; j < faces.length; j++)
				{
					// Each face clique starts with the site itself and then lists the face's other
					// vertices; for a triangle that gives three entries.
					faceVertices = faces[j].getGraphNodes();
					ArrayList aClique = new ArrayList();
					aClique.add(mrfSite);
					for (int i1 = 0; i1 < faceVertices.length; i1++)
					{
						if (!faceVertices[i1].equals(mrfSite)) aClique.add(
							(MRFCurvatureSegmentationGraphNode)faceVertices[i1]);
					}
					cliqueSites.add(aClique);
					cliqueTypes.add(new Integer(CLIQUE_TRIANGLE));
				}
			}
		}
		
		// Set as a side effect so next() can read the types in step with the returned site
		// iterator.
		cliqueTypesIterator = cliqueTypes.iterator();			
		return cliqueSites.iterator();
	}  
}
