/*
 * Directed halfedge that stores its end vertex, the next halfedge around its face, its opposite
 * halfedge and its face. The start vertex is read from the opposite, so direction and length need
 * setOpposite first.
 */
package seldetro.j3d.bool;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class HE_Halfedge extends HE_Element {

	HE_Halfedge pair;
	HE_Halfedge next;
	HE_Vertex vert;
	HE_ConvexPolygon face;

	public HE_Halfedge() {
		pair = next = null;
	}
	public HE_Halfedge(HE_Vertex v){
		this();
		vert = v;
	}
	public HE_Halfedge(HE_Vertex v, HE_ConvexPolygon f){
		this(v);
		face = f;
	}

	public HE_Halfedge getNext() {
		return next;
	}

	public HE_ConvexPolygon getFace() {
		return face;
	}

	public HE_Halfedge getOpposite() {
		return pair;
	}

	public HE_Vertex getStartVertex() {
		// The start is the opposite's end vertex, so this throws NullPointerException on a
		// boundary halfedge, whose pair is null.
		return pair.vert;
	}

	public HE_Vertex getEndVertex() {
		return vert;
	}

	public void setEndVertex(HE_Vertex vert) {
		this.vert = vert;
	}

	/**
	 * End minus start, widened from float to double; start (0,0,0) and end (1,2,2) give (1,2,2),
	 * whose getLength is 3.
	 */
	public Vector3d getDirection() {
		Vector3f startPosition = getStartVertex().getPosition();
		Vector3f endPosition = getEndVertex().getPosition();
		Vector3d dS = new Vector3d();
		dS.x = endPosition.x - startPosition.x;
		dS.y = endPosition.y - startPosition.y;
		dS.z = endPosition.z - startPosition.z;
		return dS;
	}

	public double getLength() {
		return getDirection().length();
	}

	public void setOpposite(HE_Halfedge e) {
		pair = e;
	}

	/**
	 * 
	 * Returns true if this is a boundary halfedge. 
	 * 
	 * This is true when the halfedge's pair is null.
	 */
	public boolean isBoundary(){
		return pair==null;
	}
	
}
