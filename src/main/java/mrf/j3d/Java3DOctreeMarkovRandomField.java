package mrf.j3d;

import datastructures.j3d.volume.DynamicOctree;

import graph.MRFMeshGraph;
import graph.MRFMeshGraphNode;

import java.util.Collection;
import java.util.Iterator;

import mrf.SiteGenerator;

/**
 * Java3D- and MRFMeshGraph-Aware extension to Markov Random Field functionality
 * with an octree data structure for neighborhood queries.
 */
public class Java3DOctreeMarkovRandomField extends Java3DMarkovRandomField {

  /**
   * Built once from all sites at construction; sites added later are absent.
   */
  DynamicOctree octree;


  /**
   * Conventional constructor.
   * @param   siteData  The MRF's sites as an object implementing the <b>SiteGenerator</b> interface (e.g. MRFMeshGraph)
   */
  public Java3DOctreeMarkovRandomField( SiteGenerator siteData) {
    super( siteData);

    // Construct the octree
    // OCTREE - must update when sites update
    Collection sites = siteData.getSites();
    MRFMeshGraphNode[] siteArray = new MRFMeshGraphNode[ sites.size()];
    int i = 0;
    Iterator siteIter = sites.iterator();
    while (siteIter.hasNext())
      siteArray[ i++] = (MRFMeshGraphNode) siteIter.next();

    octree = new DynamicOctree( siteArray);
    // Zero tolerance and computeOctree(0) are passed as given; their meaning lies in
    // DynamicOctree.
    octree.setTolerance( 0.0f);
    octree.computeOctree( 0);

  }

  /**
   * Get the octree data structure associated with this MRF.
   */
  public DynamicOctree getOctree() { return octree; }



  /**
   * Updates site variables and/or gradients.
   * @see MRFMeshGraphNode#setVariables(Object)
   * @see MRFMeshGraphNode#setGradient(Object)
   */
  public void updateSiteVariables() {
    // time the operation
    if (optProfile)
      startTime = System.currentTimeMillis();

    // octree element index, and the number of sites updated
    int index = 0;
    // Counts updated sites for the report; index is never advanced, so every call updates element
    // 0.
    int i = 0;
    // Estimate normals for selected sites in the graph
    MRFMeshGraph meshData = (MRFMeshGraph) siteData;
    // Variables are not changed here from gradients; only normals and octree entries are
    // refreshed.
    meshData.estimateSiteNormals( getSelectedSites());

    Iterator j = getSelectedSites().iterator();
    while (j.hasNext()) {
      // iterate over the sites
      MRFMeshGraphNode site = (MRFMeshGraphNode) j.next();
      // Passes the same index for each site.
      octree.updateElement( index, site);
      i++;
    }

    if (optProfile) {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      System.out.println( "updateSiteVariables() elapsedTime = " + elapsedTime + "ms.");
    }
    // Printed every call, independent of optProfile.
    System.out.println( "Java3DMarkovRandomField:: - " + i + " sites updated.");

  }

}
