/*
 * Abstract face of a halfedge mesh that keeps one halfedge of its closed boundary loop and a
 * plane, leaving subclasses to compute the plane, normal, vertices and intersections. edges(),
 * valence() and both iterators walk the loop by following getNext() until they come back to hedge.
 * So setHalfedge must run first, and the loop must close.
 */
package seldetro.j3d.bool;

import datastructures.j3d.bsptree.Plane;

import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.j3d.bool.twod.FaceIntersection;

public abstract class HE_Face extends HE_Element {

	/**
	 * Entry into the face's halfedge loop. edges() throws on null, while the iterators report no
	 * elements.
	 */
	HE_Halfedge hedge;

	Plane p;

	public HE_Face() {
	}

	public abstract void computePlane();

	public abstract java.util.List<HE_Vertex> getVertices();

	public Plane getPlane() {
		return p;
	}

	public void setHalfedge(HE_Halfedge he) {
		hedge = he;
	}

	public abstract Vector3f calc_face_normal();

	public abstract FaceIntersection[] computeIntersection(Vector3d p0, Vector3d p1);

	public abstract EdgePlaneIntersection intersectEdgeAndPlane(HE_Halfedge e, Plane plane, Vector3d intersectionPoint);

	public java.util.Collection<HE_Halfedge> edges() {
		java.util.List<HE_Halfedge> eList = new ArrayList<HE_Halfedge>();
		HE_Halfedge he = hedge;
		// A do-while so the start halfedge is added before the loop test compares against it.
		do {
			eList.add(he);
			he = he.getNext();
		} while (he != hedge);
		return eList;
	}

	public Iterator<HE_Vertex> getVertexIterator() {
		return new VertexIterator();
	}

	/**
	 * Walks the face's halfedge loop starting at hedge, returning each end vertex.
	 */
	class VertexIterator implements Iterator<HE_Vertex> {

		HE_Halfedge cEdge = null;

		public boolean hasNext() {
			// Stops when the next step would wrap back to hedge, so a triangle yields exactly
			// three items.
			return (cEdge == null || cEdge.getNext() != hedge) && hedge != null;
		}

		public HE_Vertex next() {
			if (cEdge == null) {
				cEdge = hedge;
			} else {
				cEdge = cEdge.getNext();
			}
			return cEdge.getEndVertex();
		}

		public void remove() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	public Iterator<HE_Halfedge> getEdgeIterator() {
		return new EdgeIterator();
	}

	/**
	 * Walks the face's halfedge loop starting at hedge.
	 */
	class EdgeIterator implements Iterator<HE_Halfedge> {

		HE_Halfedge cEdge = null;

		public boolean hasNext() {
			return (cEdge == null || cEdge.getNext() != hedge) && hedge != null;
		}

		public HE_Halfedge next() {
			if (cEdge == null) {
				cEdge = hedge;
			} else {
				cEdge = cEdge.getNext();
			}
			return cEdge;
		}

		public void remove() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	/**
	 * Counts halfedges in the loop, so a quad gives 4.
	 */
	public int valence() {
		return edges().size();
	}
}
