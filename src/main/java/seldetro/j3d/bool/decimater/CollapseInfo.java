/*
 * Gathers, from one halfedge, the vertices, faces and neighbouring halfedges of collapsing v0 into
 * v1, so the legality test and modules read them without walking the mesh again; the constructor
 * fills them once.
 */
package seldetro.j3d.bool.decimater;

import javax.vecmath.Vector3f;

import seldetro.j3d.bool.HE_Element;
import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_SurfaceMesh;
import seldetro.j3d.bool.HE_Vertex;

public class CollapseInfo extends HE_Element {
	// compile collapse information

	HE_SurfaceMesh mesh;

	HE_Halfedge v0v1;
	HE_Halfedge v1v0;
	HE_Vertex v0;
	HE_Vertex v1;
	Vector3f p0;
	Vector3f p1;

	HE_Face fl;
	HE_Face fr;

	HE_Vertex vl;
	HE_Vertex vr;

	HE_Halfedge vlv1;
	HE_Halfedge v0vl;
	HE_Halfedge vrv0;
	HE_Halfedge v1vr;

	/*
	 * Initializes all members from input halfedge.
	 * 
	 * @param _mesh == Surface Mesh
	 * 
	 * @param _heh == Input halfedge to be collapsed
	 */
	public CollapseInfo(HE_SurfaceMesh _mesh, HE_Halfedge _heh) {
		super();
		mesh = _mesh;
		v0v1 = _heh;
		v1v0 = _heh.getOpposite();

		v0 = v0v1.getStartVertex();
		v1 = v0v1.getEndVertex();

		p0 = v0.getPosition();
		p1 = v1.getPosition();

		fl = v0v1.getFace();
		fr = v1v0.getFace();

		// On a boundary edge the missing side's face, vertex and halfedges stay null.
		if (fl != null) {
			vlv1 = v0v1.getNext();
			v0vl = vlv1.getNext();

			vl = vlv1.getEndVertex();

			// The face loop yields v1->vl and vl->v0; their opposites match the field names.
			vlv1 = vlv1.getOpposite();
			v0vl = v0vl.getOpposite();
		}

		if (fr != null) {
			vrv0 = v1v0.getNext();
			v1vr = vrv0.getNext();

			vr = vrv0.getEndVertex();

			vrv0 = vrv0.getOpposite();
			v1vr = v1vr.getOpposite();
		}

	}
}
