package graph;

import javax.vecmath.Vector3f;

/**
 * A graph node with curvature information and provisions
 * for forming new edges with neighbors on the fly.
 */
public class GeometryGraphNode extends MeshVertex {

	/** Gaussian curvature of the parent mesh / point cloud at this vertex */
	double GaussCurvature=Double.MAX_VALUE;

	/** Mean curvature of the parent mesh / point cloud at this vertex */
	double MeanCurvature=Double.MAX_VALUE;

	/** Two principal curvatures for this vertex, useful for
	 * determining edge distances. Each curvature is associated with an
	 * element in the corresponding principalDirections array.
	 * 0 = maximum magnitude
	 * 1 = minimum magnitude
	 */
	double[] principalCurvatures=null;

	/** Two Vectors indicating the directions of the principal
	 * curvatures for this vertex. Each Vector is correlated to the
	 * corresponding curvature value in the <code>principalCurvatures</code>
	 * array.
	 * 0 = maximum magnitude
	 * 1 = minimum magnitude
	 */
	Vector3f[] principalDirections=null;

	/** An array of values representing directional curvatures
	 * for this vertex, either sparse arbitrary edge directions or
	 * mesh polygon neighbors. The number of stored values must match
	 * the number of corresponding Vectors in the <code>neighborDirections</code>
	 * array.
	 */
	double[] neighborDirectionalCurvatures=null;

	/** The direction associated with respective directional curvatures for
	 * this vertex, either corresponding to a mesh polygon edge or
	 * an arbitrary sparse edge.
	 */
	Vector3f[] neighborDirections=null;

	/** Initialize a new <code>GeometryGraphNode</code>.
	 * @param index The index of this <code>GeometryGraphNode</code> in its parent
	 * Geometry array (such as a <code>Shape3D</code>).
	 * @param graph The graph this node belongs to.
	 */
	public GeometryGraphNode(int index,MeshGraph graph) {
		// Curvature fields start unset: the scalars are Double.MAX_VALUE and the arrays are null
		// until their setters run.
		super(index,graph);
	}

	/**
	 * The angle between the minimum principal direction and the neighbour direction at that index,
	 * from 0 to pi.
	 */
	public float getDistance(int index) {
		// Throws NullPointerException until both the min direction and the edge directions have
		// been set.
		return Math.abs( principalDirections[1].angle( neighborDirections[index] ) );
	}

	/** @return An array of <code>Vector3f</code>s representing the directions to all neighboring
	 * graph nodes.
	 */
	public Vector3f[] getEdgeDirections() {
		return neighborDirections;
	}

	public Vector3f getEdgeDirection(int index) {
		return neighborDirections[index];
	}

	public void setEdgeDirections(Vector3f[] edgeDirections) {
		// Allocated on the first call and again whenever the number of directions changes.
		if (neighborDirections==null || neighborDirections.length!=edgeDirections.length)
			neighborDirections=new Vector3f[edgeDirections.length];
		// Copies the references only; the vectors themselves are shared with the caller.
		for (int i=0; i<edgeDirections.length; i++)
			neighborDirections[i]=edgeDirections[i];
	}

	public double[] getEdgeDirectionalCurvatures() {
		return neighborDirectionalCurvatures;
	}

	public double getEdgeDirectionalCurvature(int index) {
		return neighborDirectionalCurvatures[index];
	}

	public void setEdgeDirectionalCurvatures(double[] edgeDirectionalCurvatures) {
		// Sized as in setEdgeDirections; the two arrays are meant to stay the
		// same length.
		if (neighborDirectionalCurvatures==null || neighborDirectionalCurvatures.length!=edgeDirectionalCurvatures.length)
			neighborDirectionalCurvatures=new double[edgeDirectionalCurvatures.length];
		for (int i=0; i<edgeDirectionalCurvatures.length; i++)
			neighborDirectionalCurvatures[i]=edgeDirectionalCurvatures[i];
	}

	public double getGaussCurvature() {
		return GaussCurvature;
	}

	public void setGaussCurvature(double GaussK) {
		this.GaussCurvature=GaussK;
	}

	public double getMeanCurvature() {
		return MeanCurvature;
	}

	public void setMeanCurvature(double MeanK) {
		this.MeanCurvature=MeanK;
	}

	/**
	 * Throws NullPointerException if no principal curvature has been set yet.
	 */
	public double getPrincipalCurvatureMax() {
		return principalCurvatures[0];
	}

	public void setPrincipalCurvatureMax(double Kmax) {
		if (principalCurvatures==null)
			principalCurvatures=new double[2];
		this.principalCurvatures[0]=Kmax;
	}

	public Vector3f getPrincipalCurvatureMaxDirection() {
		return principalDirections[0];
	}

	public void setPrincipalCurvatureMaxDirection(Vector3f Kmax) {
		if (principalDirections==null)
			principalDirections=new Vector3f[2];
		// Stores a copy, so later changes to the caller's vector do not affect this node.
		principalDirections[0]=new Vector3f(Kmax);
	}

	public double getPrincipalCurvatureMin() {
		return principalCurvatures[1];
	}

	public void setPrincipalCurvatureMin(double Kmin) {
		if (principalCurvatures==null)
			principalCurvatures=new double[2];
		this.principalCurvatures[1]=Kmin;
	}

	/**
	 * Null if only the max direction has been set.
	 */
	public Vector3f getPrincipalCurvatureMinDirection() {
		return principalDirections[1];
	}

	public void setPrincipalCurvatureMinDirection(Vector3f Kmin) {
		if (principalDirections==null)
			principalDirections=new Vector3f[2];
		principalDirections[1]=new Vector3f(Kmin);
	}


}
