package seldetro.j3d.bool.decimater;

import app.RenderFrame;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Vector3f;

import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_SurfaceMesh;
import seldetro.j3d.bool.HE_SurfaceMeshJava3D;
import seldetro.j3d.bool.HE_Vertex;
import seldetro.j3d.bool.Property;

/**
 * Mesh Decimater.
 * 
 * Implements a generic mesh decimation algorithm. Decimation is performed by
 * collapsing halfedges. The legality of a halfedge collapse is checked by
 * is_collapse_legal(). Each Module can express its opinion on the
 * desirability of a collapse. The collapse with the highest priority (=lowest
 * priority value) is performed.
 */

public class Decimater extends BaseDecimater {
	RenderFrame rframe;
	
	PriorityQueue<HE_Vertex> heap_;

	Property collapse_target_;
	Property priority_;

	/**
	 * Orders vertices by their cached priority, smallest first; the value must not change while
	 * the vertex is in the heap, or the queue order breaks.
	 */
	class PriorityComparator implements Comparator<HE_Vertex> {
		HE_SurfaceMesh mesh_;

		PriorityComparator(HE_SurfaceMesh _mesh) {
			mesh_ = _mesh;
		}

		public int compare(HE_Vertex o1, HE_Vertex o2) {
			float o1P = (Float) mesh_.getProperty(priority_, o1);
			float o2P = (Float) mesh_.getProperty(priority_, o2);
			return (o1P < o2P ? -1 : (o1P > o2P ? 1 : 0));
		}
	}

	Decimater(HE_SurfaceMesh _mesh, RenderFrame rframe) {
		super(_mesh);
		this.rframe = rframe;
		heap_ = null;
		
		collapse_target_ = new Property("CollapseTargets", HE_Vertex.class,
				HE_Halfedge.class);
		priority_ = new Property("CollapsePriorities", HE_Vertex.class,
				Float.class);

		// register property with mesh
		mesh_.addProperty(collapse_target_);
		mesh_.addProperty(priority_);

	}

	void destroy() {
		// deregister property from mesh
		mesh_.removeProperty(collapse_target_);
		mesh_.removeProperty(priority_);
	}

	/**
	 * Returns 0 when the mesh already has no more than nVertices vertices.
	 */
	int decimateTo(int nVertices) {
		return (nVertices < mesh_.vertexCount()) ? decimate(mesh_.vertexCount() - nVertices)
				: 0;
	}

	/**
	 * Caches the best legal outgoing collapse of a vertex and its priority; with none, the vertex
	 * leaves the heap and gets priority -1.
	 */
	void heap_vertex(HE_Vertex _vh) {

		float best_prio = Float.MAX_VALUE;
		HE_Halfedge collapse_target = null;

		/*
		 * Iterate over all outgoing halfedges of the input vertex and keep the
		 * legal collapse with the lowest priority value
		 */
		Iterator<HE_Halfedge> voh_it = _vh.getOneRingOutgoingHalfedgeIterator();

		while (voh_it.hasNext()) {
			HE_Halfedge heh = voh_it.next();
			CollapseInfo ci = new CollapseInfo(mesh_, heh);

			if (is_collapse_legal(ci)) {
				float prio = collapse_priority(ci);
				if (prio >= 0.0 && prio < best_prio) {
					best_prio = prio;
					collapse_target = heh;
				}
			}
		}

		if (collapse_target != null) {
			// cache collapse info
			mesh_.setProperty(collapse_target_, _vh, collapse_target);
			mesh_.setProperty(priority_, _vh, best_prio);

			// insert or update heap
			heap_.remove(_vh);
			heap_.add(_vh);
		} else {

			// remove from heap
			heap_.remove(_vh);
			mesh_.setProperty(collapse_target_, _vh, collapse_target);
			mesh_.setProperty(priority_, _vh, -1);
		}
	}

	/**
	 * 
	 * @param _n_collapses the number of collapses to apply, 0 for the vertex
	 *            count of the mesh
	 * @return - int: the number of valid vertex collapses done
	 */
	int decimate(int _n_collapses) {
		// sanity checks
		if (!is_initialized()) {
			return 0;
		}

		int n_collapses = 0;

		// Zero means up to one collapse per vertex.
		if (_n_collapses == 0) {
			_n_collapses = mesh_.vertexCount();
		}

		// initialize heap

		heap_ = new PriorityQueue<HE_Vertex>(mesh_.vertexCount(),
				new PriorityComparator(mesh_));

		// initialize priority heap and vertex cache
		Iterator<HE_Vertex> v_it = mesh_.getVertexIterator();

		while (v_it.hasNext()) {
			heap_vertex(v_it.next());
		}

		// heap created... now start the collapses...

		HE_Vertex vp;
		Float vpPr;

		// gate to allow for saving progression of collapse
		// 		on each tenth of total number of operations,
		//		save result
		int tenPercent = (int) Math.ceil(_n_collapses/10.0f);
		int numSurfs = 1;
		
		while (!heap_.isEmpty() && n_collapses < _n_collapses) {

			vp = heap_.remove();
			vpPr = (Float) mesh_.getProperty(priority_, vp);

			HE_Halfedge v0v1 = (HE_Halfedge) mesh_.getProperty(collapse_target_,
					vp);

			CollapseInfo ci = new CollapseInfo(mesh_, v0v1);

			// perform collapse

			if (!is_collapse_legal(ci)) {
				System.out.print("Illegal collapse on point " + ci.v0 + "\n");
				continue;
			}

			// one ring of v0, taken before the collapse
			List<HE_Vertex> support = ci.v0.getOneRingVertices();
			
			// position of the collapsed vertex, for logging
			Vector3f p = ci.v0.getPosition();

			System.out.print("nCol = " + (n_collapses + 1)
					+ " Collapsing vertex " + p.x + " " + p.y + " " + p.z
					+ "\n");
			mesh_.collapse(v0v1.getOpposite());

			n_collapses++;

			/*
			 * Update normal vectors of surrounding faces at each face in the 1 
			 * ring
			 */
			List<HE_Face> fsupport = ci.v1.getOneRingFaces();			
			
			for(HE_Face face : fsupport){
				Vector3f n = face.calc_face_normal();
				mesh_.setProperty(HE_SurfaceMesh.FACE_NORMALS, face, n);
			}
			
			// post-process collapse
			postprocess_collapse(ci);

			

			// update heap (former one-ring of v0)
			for (HE_Vertex v : support) {
				heap_vertex(v);
			}
			
			
			if (n_collapses == (tenPercent * numSurfs)
					|| (numSurfs >= 9 && n_collapses == (9 * tenPercent + (2 * (numSurfs - 9) * n_collapses) / 100))
					) {
				// update surface in render
				String name = "nCol=" + n_collapses;
				BranchGroup bg = ((HE_SurfaceMeshJava3D) mesh_).getBranchGroup();
				rframe.addDataSet(name, name, name, bg);
				numSurfs++;
			}

		}

		// A final snapshot is always added, even when zero collapses were done.
		String name = "nCol=" + n_collapses;
		BranchGroup bg = ((HE_SurfaceMeshJava3D) mesh_).getBranchGroup();
		rframe.addDataSet(name, name, name, bg);
		numSurfs++;
		
		// clear heap
		heap_.clear();

		return n_collapses;
	}

	/**
	 * Stops at whichever limit is reached first; returns 0 unless both targets lie below the
	 * current counts.
	 */
	int decimate_to_faces(int _nv, int _nf) {

		// sanity checks
		if (!is_initialized())
			return 0;

		if (_nv >= mesh_.vertexCount() || _nf >= mesh_.faceCount()) {
			return 0;
		}

		int nv = mesh_.vertexCount();
		int nf = mesh_.faceCount();
		int n_collapses = 0;

		// initialize heap
		heap_ = new PriorityQueue<HE_Vertex>(mesh_.vertexCount(),
				new PriorityComparator(mesh_));

		Iterator<HE_Vertex> v_it = mesh_.getVertexIterator();

		while (v_it.hasNext()) {
			heap_vertex(v_it.next());
		}// Initialize priority heap and vertex cache

		// perform collapses
		while (!heap_.isEmpty() && _nv < nv && _nf < nf) {
			HE_Vertex vp = heap_.remove();
			HE_Halfedge v0v1 = (HE_Halfedge) mesh_.getProperty(collapse_target_,
					vp);

			CollapseInfo ci = new CollapseInfo(mesh_, v0v1);

			// perform collapse
			if (!is_collapse_legal(ci))
				continue;

			List<HE_Vertex> support = ci.v0.getOneRingVertices();

			n_collapses++;

			// adjust complexity (essential decimate_to condition)
			--nv;
			// An interior collapse removes two triangles, a boundary one only one.
			if (v0v1.isBoundary()) {
				--nf;
			} else {
				nf -= 2;
			}

			// pre-process collapse
			preprocess_collapse(ci);

			// perform collapse
			mesh_.collapse(v0v1);

			// update triangle normal
			Iterator<HE_Face> vfstart = ci.v1.getOneRingFaceIterator();
			HE_Face face;
			Vector3f n;

			while (vfstart.hasNext()) {
				face = vfstart.next();
				n = face.calc_face_normal();

				mesh_.setProperty(HE_SurfaceMesh.FACE_NORMALS, face, n);
			}

			// post-process collapse
			postprocess_collapse(ci);

			// update heap (former one-ring of v0)
			for (HE_Vertex v : support) {
				heap_vertex(v);
			}

		}

		// Remember to clear heap
		heap_.clear();

		return n_collapses;
	}
}
