package graph;

import algorithms.MeshAlgorithms;

import datastructures.OctreeElement;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import math.Matrix;

import mrf.Site;

/**
 * MRF site functionality for the vertices of a mesh graph.
 */

public class MRFMeshGraphNode extends MeshVertex implements Site, OctreeElement {
    /* Flag indicating whether or not to record principal curvatures */
    public static boolean computeCurvatures = false;
    /** mean position of this site */
    Point3f p0 = null;
    /** average direction the normals at this site point in*/
    Vector3f n0 = null;
    /** current position of this site */
    Point3f p;
    /**
     * Normal setters copy components into this vector, so callers' arrays and vectors are not
     * held.
     */
    Vector3f n;  // The normal value, used directly for normal clique potentials
			// and possibly other purposes (e.g. anisotropy)
    Vector3f kMaxVec = new Vector3f(0,0,0);
    Vector3f kMinVec = new Vector3f(0,0,0);
    float kMax = 0;
    float kMin = 0;
    Vector3f gradient;

    /**
     * The mean p0 and normal mean n0 stay null until they are set, so getMean can return null.
     */
    MRFMeshGraphNode(int index, MeshGraph graph) {
	super(index, graph);
	p = new Point3f();
	n = new Vector3f();
	gradient = new Vector3f(0.f,0.f,0.f);
    }

    public Point3f getLocation() { return p; }
   
    /**
     * Sites return the set of variables associated with them.  For
     * polygonal mesh vertices, this is the coordinates of the vertex.
     * @return  the variables associated with the site.
     */
    public Object getVariables() { return p; }

    /**
     * Sites sets the mean of their variable sets.  This is useful for EM type
     * algorithms.
     */
    public void setMean(Object setVars) {
	// The mean is copied by component into a Point3f created on first use, so the caller's tuple
	// can be reused afterward.
	Tuple3f setPt = (Tuple3f) setVars;
	if (p0 == null) {
	    p0 = new Point3f();
	}
	p0.x = setPt.x;
	p0.y = setPt.y;
	p0.z = setPt.z;
    }

    public Vector3f getNormalMean() {
	return n0;
    }

    public void setNormalMean(Vector3f n) {
	// Unlike setNormal, this keeps the caller's vector by reference.
	n0 = n;
    }
    
    /**
     * Set the normal at this site, probably based on a weighted sum of all the
     * face normals incident at this site.  The normal can then be used in
     * computing normal clique potentials.
     * @param n the Vector3f value of the normal
     */
    public void setNormal(Vector3f n) {
	this.n.set(n);
    }
    
    /**
     * Set the normal at this site, probably based on a weighted sum of all the
     * face normals incident at this site.  The normal can then be used in
     * computing normal clique potentials.
     * @param nVals Array containing the elements of the normal vector
     */
    public void setNormal(float[] nVals) {
	n.x = nVals[0];
	n.y = nVals[1];
	n.z = nVals[2];
    }
    
    /**
     * Get this site's normal vector
     * @return the normal vector
     */
    public Vector3f getNormal() {
	return n;
    }
 
    /**
     * Sites return the mean of their variable sets.  This is useful for EM type
     * algorithms.
     * @return The mean of the variables.
     */
    public Object getMean() { return p0; }

    /**
     * Sets the value of the object, ideally used to roll-back changes the
     * optimizer has made to the site during the current MAP estimation.
     * @param setVars     the value to set.  Must have the same type
     * as values previously returned by this Site's getVariables method.
     */
    public void setVariables(Object setVars) {
	Tuple3f setPt = (Tuple3f) setVars;
	p.x = setPt.x;
	p.y = setPt.y;
	p.z = setPt.z;	
    }

    /**
     * Update the site based on the optimizer's current guess for
     * the change it should make.
     */
    public void update() {
	// The gradient is applied once and then cleared, so calling update again with no new gradient
	// does not move the site.
	p.add(gradient);
	gradient.x = gradient.y = gradient.z = 0.f;

	// Recompute curvatures
	if (computeCurvatures)
	    estimateSurfaceCurvatures();
    }

    /**
     * Set the gradient of the site.  For example, for a polygonal mesh vertex,
     * the gradient would be the change the optimizer determined it should make to the
     * location of the vertex.
     * @param gradient    the value to set.  Must have the same type
     * as values previously returned by this Site's getVariables method.
     */
    public void setGradient(Object gradient) {
	// Copied so the caller may reuse its tuple after the call.
	this.gradient = new Vector3f((Tuple3f) gradient);
    }

    /**
     * Sites add the supplied Object (of expected
     * type) to the set of variables associated with them, again
     * useful for implementing EM algorithms and the like.
     * @param modifier    the value to add.
     */
    public void addVariables(Object modifier) {
	Tuple3f modVec = (Tuple3f) modifier;
	p.x += modVec.x;
	p.y += modVec.y;
	p.z += modVec.z;
    }

    /**
     * This should return a key, unique within the site list, for HashMap access.
     * @return an Object representing the key for this Site
     */
    public Object getKey() {
	// The key is the vertex index, so it is unique as long as vertex indices are unique within the
	// graph.
	return new Integer(index);
    }

    /** 
     * Retrieve the mean curvature, 1/2(k1 + k2).
     * @return The average of the minimum and maximum estimates of curvature at
     * this site.
     */
    public float getMeanCurvature() {
	// For example, kMax 0.4 and kMin -0.2 give a mean curvature of 0.1.
	return .5f * (kMax + kMin);
    }

    public void estimateSurfaceCurvatures() {
	Matrix[] curvatureMatrices =
	    MeshAlgorithms.estimateCurvature(index, graph.igeom, graph);

	// A null result leaves the previous curvature values and directions in place.
	if (curvatureMatrices != null) {
	    // Principal curvatures, then their directions
	    kMax = (float) curvatureMatrices[0].data[0][0];
	    kMin = (float) curvatureMatrices[0].data[0][1];
	    kMaxVec.x = (float) curvatureMatrices[1].data[0][0];
	    kMaxVec.y = (float) curvatureMatrices[1].data[0][1];
	    kMaxVec.z = (float) curvatureMatrices[1].data[0][2];
	    kMinVec.x = (float) curvatureMatrices[1].data[1][0];
	    kMinVec.y = (float) curvatureMatrices[1].data[1][1];
	    kMinVec.z = (float) curvatureMatrices[1].data[1][2];
	}
    }

    public String toString() {
	String str = new String("meanValue = " + p0 +
				 " Value = " + p + " Gradient = " + gradient);
	return str;
    }

}
