package seldetro.j3d.j3dbool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;

import javax.media.j3d.Appearance;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A Solid as the BooleanModeller works on it: for each of the solid's components, vertices that
 * know their neighbours and faces that are split against the other object or a plane and then
 * classified as inside, outside or on it.
 */
public class Object3D implements Cloneable {
	ArrayList<ObjectComponent> components = new ArrayList<ObjectComponent>();
	private Bound bound;

	/**
	 * Works on copies of the solid's vertices, so the solid is left as it is.
	 */
	Object3D(Solid solid) {
		ArrayList<Vertex> vertices = new ArrayList<Vertex>();
		for (Component component : solid.components) {
			ObjectComponent objComp = new ObjectComponent(component);
			components.add(objComp);
			vertices.addAll(objComp.vertices);
		}
		// Computed once. Vertices added later by splitting lie on existing faces, so they stay
		// within this box; the same holds for each component's bound.
		bound = new Bound(vertices);
	}

	/**
	 * The clone has its own vertices and faces.
	 */
	@Override
	public Object clone() {
		try {
			// The clone shares the bound, which has no way to be changed.
			Object3D clone = (Object3D) super.clone();
			clone.components = new ArrayList<ObjectComponent>();
			for (ObjectComponent component : components) {
				clone.components.add(component.copy());
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Splits the faces of this object so that none crosses a face of the object: where two faces
	 * cross, the part of their planes' common line inside both becomes edges of this object's
	 * faces, and its end vertices are marked BOUNDARY. Faces lying in a plane of the object are
	 * not split by it.
	 */
	void splitFaces(Object3D object) {
		// Bounding boxes are tested at object, component and face level before any plane test.
		if (!bound.overlap(object.bound)) {
			return;
		}
		for (ObjectComponent component : components) {
			if (!component.bound.overlap(object.bound)) {
				continue;
			}
			for (int i = 0; i < component.faces.size(); i++) {
				Face face1 = component.faces.get(i);
				if (!face1.getBound().overlap(object.bound)) {
					continue;
				}
				split:
				for (ObjectComponent objComp : object.components) {
					if (!face1.getBound().overlap(objComp.bound)) {
						continue;
					}
					for (Face face2 : objComp.faces) {
						if (!face1.getBound().overlap(face2.getBound())) {
							continue;
						}
						double[] dist1 = face2.distances(face1.v1, face1.v2, face1.v3);
						if (Segment.sameSigns(dist1)) {
							continue;
						}
						// Both planes must separate the other face's vertices: first face2's plane
						// against face1, then face1's plane against face2.
						double[] dist2 = face1.distances(face2.v1, face2.v2, face2.v3);
						if (Segment.sameSigns(dist2)) {
							continue;
						}
						Vector3d direction = new Vector3d();
						direction.cross(face1.getNormal(), face2.getNormal());
						// Parallel planes have no common line, so coplanar faces are never split
						// here.
						if (direction.length() < Plane.DISTANCE_TOL) {
							continue;
						}
						direction.normalize();
						Segment segment1 = new Segment(face1, dist1, direction);
						Segment segment2 = new Segment(face2, dist2, direction);
						// Each segment is the part of the common line inside one face, measured
						// along direction. Segments that do not overlap beyond the tolerance leave
						// face1 as it is.
						if (segment1.endDist < segment2.startDist - Plane.DISTANCE_TOL
								|| segment2.endDist < segment1.startDist - Plane.DISTANCE_TOL) {
							continue;
						}
						// The overlap runs from the later start to the earlier end. Within the
						// tolerance face1's own points are preferred, since they lie on face1.
						Point3d start = segment2.startDist > segment1.startDist + Plane.DISTANCE_TOL
								? segment2.start : segment1.start;
						Point3d end = segment2.endDist < segment1.endDist - Plane.DISTANCE_TOL
								? segment2.end : segment1.end;
						// splitFace changes the list being walked: the first piece takes position
						// i and the rest are appended, so the loop reaches them later.
						if (component.splitFace(i, start, end)) {
							// the pieces are checked again, starting with the one now at i
							i--;
							break split;
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the faces that cross the plane along it, marking the vertices of the cut BOUNDARY.
	 */
	void splitFaces(Plane plane) {
		Vector3d normal = plane.getNormal();
		for (ObjectComponent component : components) {
			for (int i = 0; i < component.faces.size(); i++) {
				Face face = component.faces.get(i);
				if (!plane.intersects(face)) {
					continue;
				}
				double[] dist = { plane.computeDistance(face.v1), plane.computeDistance(face.v2),
						plane.computeDistance(face.v3) };
				if (Segment.sameSigns(dist)) {
					continue;
				}
				Vector3d direction = new Vector3d();
				direction.cross(normal, face.getNormal());
				direction.normalize();
				Segment segment = new Segment(face, dist, direction);
				if (component.splitFace(i, segment.start, segment.end)) {
					// Rechecks the piece that now sits at i; no inner loop has to be left here.
					i--;
				}
			}
		}
	}

	/**
	 * Classifies every face as INSIDE, OUTSIDE, SAME or OPPOSITE to the object. A face with a
	 * vertex of known status takes it; otherwise a ray is cast, and its vertices' status then
	 * spreads to the vertices connected to them up to the BOUNDARY vertices.
	 */
	void classifyFaces(Object3D object) {
		for (ObjectComponent component : components) {
			for (Face face : component.faces) {
				// Adjacency has to be complete before any vertex is marked, because marking
				// spreads along it.
				face.v1.addAdjacentVertex(face.v2);
				face.v1.addAdjacentVertex(face.v3);
				face.v2.addAdjacentVertex(face.v1);
				face.v2.addAdjacentVertex(face.v3);
				face.v3.addAdjacentVertex(face.v1);
				face.v3.addAdjacentVertex(face.v2);
			}
		}
		for (ObjectComponent component : components) {
			for (Face face : component.faces) {
				// Faces are visited in list order, so vertices marked after one face's ray cast
				// spare later faces a cast of their own.
				if (!face.simpleClassify()) {
					face.rayTraceClassify(object);
					// SAME and OPPOSITE results are not spread to the vertices.
					if (face.status == Face.INSIDE || face.status == Face.OUTSIDE) {
						for (Vertex v : face.getVertices()) {
							if (v.status == Vertex.UNKNOWN) {
								v.mark(face.status);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The plane bounds the half-space behind it, as a solid's faces bound its inside: vertices
	 * behind the plane are INSIDE, in front OUTSIDE, on it BOUNDARY. A face lying in the plane is
	 * SAME or OPPOSITE by its orientation.
	 */
	void classifyFaces(Plane plane) {
		Vector3d normal = plane.getNormal();
		for (ObjectComponent component : components) {
			for (Vertex v : component.vertices) {
				double dist = plane.computeDistance(v);
				v.status = Segment.sign(dist) == 0 ? Vertex.BOUNDARY
						: (dist < 0 ? Vertex.INSIDE : Vertex.OUTSIDE);
			}
			for (Face face : component.faces) {
				if (!face.simpleClassify()) {
					// Every vertex has just been given a status, so simpleClassify fails only when
					// all three are BOUNDARY, that is, when the face lies in the plane.
					face.status = face.getNormal().dot(normal) > 0 ? Face.SAME : Face.OPPOSITE;
				}
			}
		}
	}

	void invertInsideFaces() {
		for (ObjectComponent component : components) {
			for (Face face : component.faces) {
				// Reversing the winding also sets inverted, so getComponentFaces gives these
				// faces' vertices negated normals.
				if (face.status == Face.INSIDE) {
					face.invert();
				}
			}
		}
	}

	/**
	 * The vertices and faces of one component of the solid, with its appearance.
	 */
	static class ObjectComponent {
		Appearance app;
		ArrayList<Vertex> vertices = new ArrayList<Vertex>();
		ArrayList<Face> faces = new ArrayList<Face>();
		Bound bound;

		private ObjectComponent() {
		}

		/**
		 * Triangles without area are left out.
		 */
		ObjectComponent(Component component) {
			app = component.app;
			// Faces are built on copies, so the Solid's own vertices stay untouched; the indices
			// refer to the copies by position.
			Vertex[] copies = new Vertex[component.vertices.length];
			for (int i = 0; i < copies.length; i++) {
				copies[i] = (Vertex) component.vertices[i].clone();
				vertices.add(copies[i]);
			}
			int[] indices = component.indices;
			// A trailing group of fewer than three indices is ignored.
			for (int i = 0; i + 2 < indices.length; i += 3) {
				Face face = new Face(copies[indices[i]], copies[indices[i + 1]],
						copies[indices[i + 2]]);
				// Faces whose area is not above DISTANCE_TOL squared are dropped, but their
				// vertices remain in the list.
				if (face.getArea() > Plane.DISTANCE_TOL * Plane.DISTANCE_TOL) {
					faces.add(face);
				}
			}
			bound = new Bound(vertices);
		}

		ObjectComponent copy() {
			ObjectComponent copy = new ObjectComponent();
			copy.app = app;
			copy.bound = bound;
			// An identity map, because Vertex values compare by coordinates and two distinct
			// vertices at one position must stay distinct.
			IdentityHashMap<Vertex, Vertex> copies = new IdentityHashMap<Vertex, Vertex>();
			for (Vertex v : vertices) {
				Vertex c = (Vertex) v.clone();
				copies.put(v, c);
				copy.vertices.add(c);
			}
			for (Face face : faces) {
				Face c = new Face(copies.get(face.v1), copies.get(face.v2), copies.get(face.v3));
				c.status = face.status;
				c.inverted = face.inverted;
				copy.faces.add(c);
			}
			return copy;
		}

		/**
		 * Inserts the segment from start to end, both in face i, as edges of the face's pieces.
		 * The first piece takes the face's place and the others are appended. Returns false
		 * when the segment already runs along the face's edges.
		 */
		boolean splitFace(int i, Point3d start, Point3d end) {
			Face face = faces.get(i);
			ArrayList<Face> pieces = new ArrayList<Face>();
			pieces.add(face);
			// The start point is inserted first. The end point's split keeps it as a vertex of the
			// pieces, which joins the two by an edge.
			for (Point3d p : new Point3d[] { start, end }) {
				Vertex v = insertPoint(pieces, p, face);
				// A point in no piece gives null and marks nothing.
				if (v != null) {
					v.status = Vertex.BOUNDARY;
				}
			}
			// Only one piece means neither point added a vertex, so the face list is left as it
			// is.
			if (pieces.size() == 1) {
				return false;
			}
			faces.set(i, pieces.get(0));
			faces.addAll(pieces.subList(1, pieces.size()));
			return true;
		}

		/**
		 * Returns the vertex at p: a vertex of a piece, or a new one (shared with any vertex of
		 * the component it matches) that splits the piece containing p in three, or the one or
		 * two pieces with p on their edge in two. Once a piece has a vertex, the next point's
		 * pieces keep it, so the two points end up joined by an edge. Null if p is in no piece.
		 */
		private Vertex insertPoint(ArrayList<Face> pieces, Point3d p, Face face) {
			for (Face piece : pieces) {
				int location = piece.locate(p);
				// A point at a piece's corner needs no split.
				if (location >= 0 && location < Face.ON_EDGE) {
					return piece.getVertices()[location];
				}
			}
			Vertex v = null;
			for (int j = 0; j < pieces.size(); j++) {
				Face piece = pieces.get(j);
				int location = piece.locate(p);
				// Skips OUTSIDE_FACE; vertex results were already returned above.
				if (location < Face.ON_EDGE) {
					continue;
				}
				if (v == null) {
					v = addVertex(p, face);
				}
				Vertex[] c = piece.getVertices();
				// The piece becomes (c0,c1,v), (c1,c2,v) and (c2,c0,v), which keeps its winding. A
				// point lies inside only one piece, so the search stops here.
				if (location == Face.INTERIOR) {
					pieces.set(j, new Face(c[0], c[1], v));
					pieces.add(new Face(c[1], c[2], v));
					pieces.add(new Face(c[2], c[0], v));
					return v;
				}
				// Edge k runs from c[k] to c[k+1]. Both halves keep the winding, and the loop goes
				// on because a neighbouring piece on the same edge needs splitting too. Pieces
				// appended here have v at p, so locate gives a vertex for them and they are
				// skipped.
				int k = location - Face.ON_EDGE;
				pieces.set(j, new Face(c[k], v, c[(k + 2) % 3]));
				pieces.add(new Face(v, c[(k + 1) % 3], c[(k + 2) % 3]));
			}
			return v;
		}

		/**
		 * A vertex at p with data interpolated in the face, or the component's vertex that
		 * matches it.
		 */
		private Vertex addVertex(Point3d p, Face face) {
			Vertex v = new Vertex(p.x, p.y, p.z);
			// Interpolates from the vertices of the face being split, not from those of the piece.
			v.interpolate(face.v1, face.v2, face.v3);
			// Reusing a matching vertex lets neighbouring faces split at the same point share one
			// vertex, which keeps status spreading connected.
			for (Vertex vertex : vertices) {
				if (vertex.matches(v, Plane.DISTANCE_TOL)) {
					return vertex;
				}
			}
			vertices.add(v);
			return v;
		}

		/**
		 * The faces of either status as triangles, or null if there are none. The vertices are
		 * copies; those of inverted faces get reversed normals.
		 */
		Component getComponentFaces(int status1, int status2) {
			ArrayList<Vertex> result = new ArrayList<Vertex>();
			ArrayList<Integer> indices = new ArrayList<Integer>();
			IdentityHashMap<Vertex, Integer> index = new IdentityHashMap<Vertex, Integer>();
			// Faces of each orientation get their own copies, so a vertex shared by an inverted
			// and a normal face appears twice, once with its normal negated.
			IdentityHashMap<Vertex, Integer> invertedIndex = new IdentityHashMap<Vertex, Integer>();
			for (Face face : faces) {
				if (face.status == status1 || face.status == status2) {
					for (Vertex v : face.getVertices()) {
						indices.add(indexOf(v, face.inverted ? invertedIndex : index, result,
								face.inverted));
					}
				}
			}
			return indices.isEmpty() ? null : new Component(app, result.toArray(new Vertex[0]),
					toArray(indices), false);
		}

		/**
		 * The edges whose vertices have the two statuses, each once, as lines, or null if there
		 * are none.
		 */
		Component getComponentEdges(int status1, int status2) {
			ArrayList<Vertex> result = new ArrayList<Vertex>();
			ArrayList<Integer> indices = new ArrayList<Integer>();
			IdentityHashMap<Vertex, Integer> index = new IdentityHashMap<Vertex, Integer>();
			HashSet<Long> edges = new HashSet<Long>();
			for (Face face : faces) {
				Vertex[] c = face.getVertices();
				for (int k = 0; k < 3; k++) {
					Vertex a = c[k], b = c[(k + 1) % 3];
					if ((a.status == status1 && b.status == status2)
							|| (a.status == status2 && b.status == status1)) {
						int ia = indexOf(a, index, result, false);
						int ib = indexOf(b, index, result, false);
						// The smaller index goes in the high 32 bits and the larger in the low, so
						// a-b and b-a give one key: indices 3 and 7 give (3 << 32) | 7.
						if (edges.add((long) Math.min(ia, ib) << 32 | Math.max(ia, ib))) {
							indices.add(ia);
							indices.add(ib);
						}
					}
				}
			}
			return indices.isEmpty() ? null : new Component(app, result.toArray(new Vertex[0]),
					toArray(indices), true);
		}

		private static int indexOf(Vertex v, IdentityHashMap<Vertex, Integer> index,
				ArrayList<Vertex> result, boolean reverseNormal) {
			// Each source vertex is copied once per map and reused afterwards.
			Integer i = index.get(v);
			if (i == null) {
				Vertex copy = (Vertex) v.clone();
				if (reverseNormal && copy.getNormal() != null) {
					copy.getNormal().negate();
				}
				i = result.size();
				index.put(v, i);
				result.add(copy);
			}
			return i;
		}

		private static int[] toArray(ArrayList<Integer> list) {
			int[] array = new int[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = list.get(i);
			}
			return array;
		}
	}
}
