/*
 * Models a tetrahedron frustum: the TetrahedronGroup base triangle with its apex cut off at height
 * deltaY, leaving a top triangle scaled by topEdge1/edge1. It caches a Java 3D TetrahedronFrustum
 * built from the same fields that generateVertices turns into a six-point mesh, and scaling clears
 * that cache. split cuts along X/R into a tetrahedron, a narrower frustum or a
 * TetrahedronSectorGroup. Along Y it gives a stacked frustum translated into place, and along
 * theta a narrower frustum rotated about Y, using the parent's computeEdgeLength.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.TetrahedronFrustum;

import utils.Java3DUtils;

public class TetrahedronFrustumGroup extends TetrahedronGroup {
	//Properties
	protected double topEdge1;
	
	//Cache
	private TetrahedronFrustum j3dTetrahedronFrustum;
	
	/**
	 * The parent defaults give a unit tetrahedron; the top edge is set to half of edge1.
	 */
	public TetrahedronFrustumGroup(String name) {
		super(name);
		this.topEdge1 = 0.5;
	}

	/**
	 * Starts from a tetrahedron whose edges and height all equal delta, then halves the height and
	 * the top edge, so delta 2 gives height 1 and topEdge1 1.
	 */
	public TetrahedronFrustumGroup(double delta, String name) {
		super(delta, name);
		this.deltaY = delta*0.5;
		this.topEdge1 = edge1*0.5;
	}

	/**
	 * Calls the name-only parent constructor for its identity transform, then overwrites every
	 * default dimension.
	 */
	public TetrahedronFrustumGroup(double edge1, double edge2, double deltaY, double topEdge1, double theta, String name) {
		super(name);
		this.edge1 = edge1;
		this.edge2 = edge2;
		this.deltaY = deltaY;
		this.theta = theta;
		this.topEdge1 = topEdge1;
	}

	public Primitive getPrimitive() {
		// Cached after the first call; setScale clears the cache so the primitive is rebuilt.
		if (j3dTetrahedronFrustum == null) {
			j3dTetrahedronFrustum = new TetrahedronFrustum(
				(float)edge1, 
				(float)edge2, 
				(float)deltaY,
				(float)topEdge1, 
				(float)theta, 
				null);
			
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dTetrahedronFrustum.getShape(partNum++)) != null) {
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());
			}	
		}
		
		return j3dTetrahedronFrustum;
	}

	@Override
	public HashMap<String, Double> getShapeParams() {
		// Re-puts the parent's keys with the same values and adds topE1 for the top edge.
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("e1", this.edge1);
		shapeParams.put("e2", this.edge2);
		shapeParams.put("topE1", this.topEdge1);
		shapeParams.put("h", this.deltaY);
		shapeParams.put("theta", this.theta);
		return shapeParams;
	}
	
	@Override
	public boolean isSplittable(String dir) {
		if (dir.equalsIgnoreCase("X")||dir.equalsIgnoreCase("R")) {// Splitting in x-direction creates TetrahedronGroups, TetrahedronFrustumGroups or TetrahedronSectorGroups
			return true;
		} else if (dir.equalsIgnoreCase("Y")) {//Splitting in y-direction just creates smaller stacked TetrahedronFrustumGroups
			return true;
		} else if (dir.equalsIgnoreCase("theta")) {//Splitting in theta direction creates more smaller TetrahedronFrustums
			return true;
		}
		return false;
	}
	
	@Override
	public void setScale(double scaleFactor) {
		// The parent scales edge1, edge2 and deltaY. topEdge1 takes the same factor so the top
		// face stays in proportion, and clearing the cached frustum makes getPrimitive rebuild it.
		super.setScale(scaleFactor);
		this.topEdge1 *= scaleFactor;
		j3dTetrahedronFrustum = null;
	}
	
	@Override
	public void setScale(Vector3d scaleFactors) {
		// topEdge1 uses the x factor, like edge1 and edge2, which keeps the top triangle similar
		// to the bottom one.
		super.setScale(scaleFactors);
		this.topEdge1 *= scaleFactors.x;
		j3dTetrahedronFrustum = null;
	}

	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		// ctrOfMass is the midpoint of the cut measured from the bottom; subtracting deltaY/2
		// later turns it into the centred y that generateVertices uses.
		double ctrOfMass = (startPos + endPos)/2.0;
		double newLength = endPos-startPos;
		Vector3d translation = new Vector3d(0, 0, 0);
		Transform3D trans = new Transform3D();
		if (dir.equalsIgnoreCase("X")||dir.equalsIgnoreCase("R")) {
				if (startPos == 0) {//Must be at the bottom of the frustum
					// A piece no longer than edge1-topEdge1 keeps the side slope and comes to a point
					// at or below the top, so it is a tetrahedron standing on the bottom face.
					if (endPos <= edge1-topEdge1) {
						// The piece's apex height follows the side slope. With edge1 2, topEdge1
						// 1, deltaY 1 and endPos 0.5, splitH is 0.5, and translation y = 0.25 -
						// 0.5 = -0.25 puts its base back on the frustum's bottom at -0.5.
						double splitH = deltaY*endPos/(edge1-topEdge1);
						TetrahedronGroup tetrahedronGroup = new TetrahedronGroup(newLength, edge2*newLength/edge1, splitH, theta, name);
						translation.y = splitH/2 - deltaY/2;
						trans.set(translation);
						tetrahedronGroup.setTransform(trans);
						return tetrahedronGroup;
					} else {
						// A longer piece still reaches the top, whose edge shrinks by the length
						// cut off: endPos 1.5 of edge1 2 with topEdge1 1 leaves a top edge of 0.5.
						// This piece keeps the identity transform.
						return new TetrahedronFrustumGroup(newLength, edge2*newLength/edge1, deltaY, 
							topEdge1-(edge1-endPos), theta, name);
					}
				} else if (startPos >= edge1-topEdge1) {//Bottom part is guaranteed
					return new TetrahedronSectorGroup(endPos, edge2*endPos/edge1, deltaY, 
							topEdge1-(edge1-endPos), startPos, theta, name);
				} else {
					System.out.print("The start and end positions are invalid");
					return null;
				}
		} else if (dir.equalsIgnoreCase("Y")) {
			//Improve by computing intermediate edge lengths on demand
			double newEdge1 = edge1*(1-startPos/deltaY)+topEdge1*(startPos/deltaY);
			// Each edge is interpolated linearly from bottom to top by height fraction, and
			// edge2's top value is edge2*topEdge1/edge1, matching the top vertex in
			// generateVertices. With edge1 2, topEdge1 1 and deltaY 1, a cut from 0.25 to 0.75
			// gets edges 1.75 and 1.25.
			double newEdge2 = edge2*(1-startPos/deltaY)+(((edge2*topEdge1)/edge1)*(startPos/deltaY));
			double newTopEdge1 = edge1*(1-endPos/deltaY)+topEdge1*(endPos/deltaY);
			TetrahedronFrustumGroup tetrahedronFrustumGroup = new TetrahedronFrustumGroup(newEdge1, newEdge2, newLength, newTopEdge1, theta, name);
			// Moves the piece's centre to the cut's centre in this frustum's centred y; the 0.25
			// to 0.75 cut stays at y 0.
			translation.y = ctrOfMass - deltaY/2;
			trans.set(translation);
			tetrahedronFrustumGroup.setTransform(trans);
			return tetrahedronFrustumGroup;
		} else if (dir.equalsIgnoreCase("theta")) {
			double newEdge1 = computeEdgeLength(edge1, edge2, theta, startPos);
			double newEdge2 = computeEdgeLength(edge1, edge2, theta, endPos);
			// The top edge keeps the frustum's top-to-bottom ratio, and the new theta is the
			// angular width endPos minus startPos.
			double newTopEdge1 = newEdge1*topEdge1/edge1;
			TetrahedronFrustumGroup newTetrahedronFrustumGroup = new TetrahedronFrustumGroup(newEdge1, newEdge2, deltaY, newTopEdge1, newLength, name);
			// Positive angle, the same as the tetrahedron split.
			trans.rotY(startPos);
			newTetrahedronFrustumGroup.setTransform(trans);
			return newTetrahedronFrustumGroup;
		} else {
			System.out.println("Can't split in direction: " + dir);
			return null;
		}
	}

	/**
	 * Vertices 0 to 2 form the bottom triangle at y = -deltaY/2 and vertices 3 to 5 the top at
	 * +deltaY/2. The top points are the bottom ones scaled by topEdge1/edge1 about the origin
	 * corner, so the edge through vertices 0 and 3 stays vertical.
	 */
	public Point3d[] generateVertices() {
		double sinTheta = Math.sin(theta);
		double cosTheta = Math.cos(theta);
		double centerY = 0.5*deltaY;
		Point3d[] pts = new Point3d[6];
		
		pts[0] = new Point3d(0, -centerY, 0);
		pts[1] = new Point3d(edge1, -centerY, 0);
		pts[2] = new Point3d(edge2*cosTheta, -centerY, -edge2*sinTheta);//Offset z-axis
		
		pts[3] = new Point3d(0, centerY, 0);
		pts[4] = new Point3d(topEdge1, centerY, 0);
		pts[5] = new Point3d(edge2*cosTheta*topEdge1/edge1, centerY, -edge2*sinTheta*topEdge1/edge1);//Offset z-axis
		
		return pts;
	}

	/**
	 * Two caps and three side quads, with each quad split into two triangles. Indices follow
	 * generateVertices' order, and the bottom cap uses the same 0,2,1 order as the tetrahedron
	 * base.
	 */
	public Point3i[] generateFaces() {
		Point3i[] tris = new Point3i[8];
		
		tris[0] = new Point3i(0, 2, 1);
		tris[1] = new Point3i(3, 4, 5);
		
		tris[2] = new Point3i(1, 3, 0);
		tris[3] = new Point3i(3, 1, 4);
		
		tris[4] = new Point3i(2, 4, 1);
		tris[5] = new Point3i(4, 2, 5);
		
		tris[6] = new Point3i(0, 5, 2);
		tris[7] = new Point3i(5, 0, 3);
		
		return tris;
	}

	/**
	 * The copy gets the identity transform from the parent's name constructor and an empty frustum
	 * cache.
	 */
	public PrimitiveGroup clone() {
		return new TetrahedronFrustumGroup(edge1, edge2, deltaY, topEdge1, theta, getName());
	}
}
