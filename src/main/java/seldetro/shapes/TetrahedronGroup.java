/*
 * Describes a tetrahedron by two base edges meeting at the origin at angle theta in the xz plane,
 * with an apex deltaY above, centred on y. It builds and caches a Java 3D Tetrahedron for display,
 * lists its parameters, scales itself and cuts itself into pieces. A Y split gives a smaller
 * tetrahedron for a piece reaching the top or a TetrahedronFrustumGroup otherwise, each translated
 * back into place. A theta split gives a narrower tetrahedron rotated about Y. Scaling marks the
 * cached primitive dirty so the next getPrimitive rebuilds it.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.Tetrahedron;

import utils.Java3DUtils;

public class TetrahedronGroup extends PrimitiveGroup {
	//Properties
	protected double edge1;
	protected double edge2;
	protected double deltaY;
	protected double theta;
	
	//Cache
	private Tetrahedron j3dTetrahedron;
	/**
	 * Starts true so the first getPrimitive builds the Java 3D shape; setScale sets it again to
	 * force a rebuild.
	 */
	private boolean isDirtyState = true;
	
	/**
	 * The default has edge lengths and height 1, base edges at a right angle, and an identity
	 * transform.
	 */
	public TetrahedronGroup(String name) {
		super();
		edge2 = 1;
		deltaY = 1;
		edge1 = 1;
		theta = Math.PI/2;
		setName(name);
		transform = new Transform3D();
	}

	public TetrahedronGroup(double delta, String name) {
		super();
		edge2 = delta;
		deltaY = delta;
		edge1 = delta;
		theta = Math.PI/2;
		setName(name);
		transform = new Transform3D();
	}

	public TetrahedronGroup(double edge1, double edge2, double deltaY, double theta, String name) {
		super();
		setName(name);
		this.edge1 = edge1;
		this.edge2 = edge2;
		this.deltaY = deltaY;
		this.theta = theta;
		transform = new Transform3D();
	}

	/**
	 * Rebuilds only when dirty, casting dimensions to float. Each part returned by getShape, and
	 * its appearance, gets the standard permissions until getShape returns null.
	 */
	public Primitive getPrimitive() {
		if (isDirtyState) {
			j3dTetrahedron = new Tetrahedron((float)edge1, (float)edge2, (float)deltaY, (float)theta, null);
			
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dTetrahedron.getShape(partNum++)) != null) {
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());
			}	
			isDirtyState = false;
		}
		return j3dTetrahedron;
	}

	@Override
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("e1", this.edge1);
		shapeParams.put("e2", this.edge2);
		shapeParams.put("h", this.deltaY);
		shapeParams.put("theta", this.theta);
		return shapeParams;
	}
	
	@Override
	public boolean isSplittable(String dir) {
		if (dir.equalsIgnoreCase("X")||dir.equalsIgnoreCase("R")) {// Splitting in x-direction is not supported, split in Y first
			return false;
		} else if (dir.equalsIgnoreCase("Y")) {//Splitting in y-direction creates a smaller TetrahedronGroup or stacked TetrahedronFrustumGroups
			return true;
		} else if (dir.equalsIgnoreCase("theta")) {//Splitting in theta direction creates more smaller TetrahedronGroups
			return true;
		}
		return false;
	}
	
	@Override
	public double getLength(String dir) {
		// X and R report the base edge edge1, Y the height, and theta the base angle in radians;
		// other directions print a message and return 0.
		if (dir.equalsIgnoreCase("X")||dir.equalsIgnoreCase("R")) {
			return edge1;
		} else if (dir.equalsIgnoreCase("Y")) {
			return deltaY;
		} else if (dir.equalsIgnoreCase("theta")) {
			return theta;
		} else {
			System.out.println("Can't evaluate length in direction: " + dir);
			return 0;
		}
	}
	
	@Override
	public void setScale(double scaleFactor) {
		this.edge1 *= scaleFactor;
		this.edge2 *= scaleFactor;
		this.deltaY *= scaleFactor;
		this.isDirtyState = true;
	}
	
	@Override
	public void setScale(Vector3d scaleFactors) {
		// Both base edges take the x factor, so the angle theta between them is unchanged; z is
		// ignored.
		this.edge1 *= scaleFactors.x;
		this.edge2 *= scaleFactors.x;
		this.deltaY *= scaleFactors.y;
		this.isDirtyState = true;
	}

	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {	
		// Y positions are heights measured from the base; subtracting deltaY/2 from their midpoint
		// gives the piece's centre in this shape's centred coordinates.
		double ctrOfMass = (startPos + endPos)/2.0;
		double newLength = endPos-startPos;
		Vector3d translation = new Vector3d(0, 0, 0);
		Transform3D trans = new Transform3D();
		if (dir.equalsIgnoreCase("X")||dir.equalsIgnoreCase("R")) {
			System.out.println("Can't split in R direction, split in Y first");
			return null;
		} else if (dir.equalsIgnoreCase("Y")) {
			if (endPos == deltaY) {//top part stays a tetrahedron, no intermediate topEdge1 length needed
				
				// Cross-sections shrink linearly to the apex, so a piece reaching the top is
				// similar with scale newLength/deltaY. With deltaY 1 and edge1 2, a cut from 0.5
				// to 1 gives edge1 1 and translation y 0.25. Only an endPos exactly equal to
				// deltaY takes this path.
				double newEdge1 = edge1*newLength/deltaY;
				double newEdge2 = edge2*newLength/deltaY;
				TetrahedronGroup newTetrahedronGroup = new TetrahedronGroup(newEdge1, newEdge2, newLength, theta, name);
				translation.y = ctrOfMass - deltaY/2;
				trans.set(translation);
				newTetrahedronGroup.setTransform(trans);
				return newTetrahedronGroup;
			} else {//compute intermediate topEdge1 lengths
				
				// The bottom edges are the cross-section at startPos and the top edge is the
				// cross-section at endPos. A cut from 0 to 0.5 with edge1 2 and deltaY 1 gives
				// bottom edge 2 and top edge 1, translated to y -0.25.
				double newEdge1 = edge1*(deltaY-startPos)/deltaY;
				double newEdge2 = edge2*(deltaY-startPos)/deltaY;
				double newTopEdge1 = edge1*(deltaY-endPos)/deltaY;
				TetrahedronFrustumGroup tetrahedronFrustumGroup = new TetrahedronFrustumGroup(newEdge1, newEdge2, newLength, newTopEdge1, theta, name);
				translation.y = ctrOfMass - deltaY/2;
				trans.set(translation);
				tetrahedronFrustumGroup.setTransform(trans);
				return tetrahedronFrustumGroup;
			}
		} else if (dir.equalsIgnoreCase("theta")) {			
			// The lengths of the rays at angles startPos and endPos from edge1 to the far base
			// side become the piece's two edges, and its angle is the width endPos minus startPos.
			double newEdge1 = computeEdgeLength(edge1, edge2, theta, startPos);
			double newEdge2 = computeEdgeLength(edge1, edge2, theta, endPos);
			TetrahedronGroup newTetrahedronGroup = new TetrahedronGroup(newEdge1, newEdge2, deltaY, newLength, name);
			//Rotation about the Y axis by startPos
			double cosRot =  Math.cos(startPos);
			double sinRot = Math.sin(startPos);
			Matrix3d rotation = new Matrix3d();
			// new Matrix3d() is all zeros, so each non-zero entry of the Y rotation is set by
			// hand. The rotation turns the piece's +x edge to (cos startPos, 0, -sin startPos),
			// which is the direction of the ray at startPos in the base from generateVertices.
			rotation.m11 = 1;
			rotation.m00 = cosRot;
			rotation.m02 = sinRot;
			rotation.m20 = -sinRot;
			rotation.m22 = cosRot;
			trans.set(rotation);
			newTetrahedronGroup.setTransform(trans);
			return newTetrahedronGroup;
		} else {
			System.out.println("Can't split in direction: " + dir);
			return null;
		}
	}

	/**
	 * Base vertices lie at y = -deltaY/2: the origin, edge1 along +x, and edge2 at angle theta
	 * toward -z. The apex sits at +deltaY/2 above the origin.
	 */
	public Point3d[] generateVertices() {
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		Point3d[] pts = new Point3d[4];
		pts[0] = new Point3d(0, -deltaY/2, 0);
		pts[1] = new Point3d(edge1, -deltaY/2, 0);
		pts[2] = new Point3d(edge2*cosTheta, -deltaY/2, -edge2*sinTheta);
		pts[3] = new Point3d(0, deltaY/2, 0);
		return pts;
	}

	/**
	 * Four triangles over those indices: the base and the three sides.
	 */
	public Point3i[] generateFaces() {	
		Point3i[] tris = new Point3i[4];
		tris[0] = new Point3i(0, 2, 1);
	    tris[1] = new Point3i(1, 2, 3);
	    tris[2] = new Point3i(2, 0, 3);
	    tris[3] = new Point3i(0, 1, 3);
	    return tris;
	}
	
	public PrimitiveGroup clone() {
		return new TetrahedronGroup(edge1, edge2, deltaY, theta, getName()); 
	}
	
	/**
	 * Returns the distance from the origin to the point where a ray at angle theta1 from edge1
	 * meets the base's third side. With edge1 = edge2 = 1, theta pi/2 and theta1 pi/4, edge3 is
	 * sqrt 2, sinBeta is 1/sqrt 2, len1 is sqrt 2/2, and the result is sqrt 2/2, about 0.707.
	 */
	protected double computeEdgeLength(double edge1, double edge2, double theta, double theta1) {
		//Boundary Cases
		if (theta1 == 0) {
			return edge1;
		} else if (theta1 == theta) {
			return edge2;
		}
		
		double cosTheta =  Math.cos(theta);
		double edge3 =  Math.sqrt(edge1*edge1+edge2*edge2-2*edge1*edge2*cosTheta);
		//Angle at edge1 using law of cosines
		double cosBeta = (edge1*edge1+edge3*edge3-edge2*edge2)/(2*edge1*edge3);
		// An angle of a triangle lies in (0, pi), so the positive root gives its sine.
		double sinBeta =  Math.sqrt(1-cosBeta*cosBeta);
		
		//Composite angles
		double theta2 = theta-theta1;
		
		//Position along edge3 where the ray at theta1 meets it
		double sinTheta1 =  Math.sin(theta1);
		double sinTheta2 =  Math.sin(theta2);
		// The ray splits edge3 in the ratio of the two smaller triangles' areas, edge1*sin theta1
		// to edge2*sin theta2, measured from edge1's far end.
		double len1 = edge3*edge1*sinTheta1/(edge1*sinTheta1+edge2*sinTheta2);
		
		//Using Ratio of Proportions
		double edgeLength = len1*sinBeta/sinTheta1;
		
		// The law of sines in the triangle formed by the origin, edge1's far end and the meeting
		// point gives the ray length from len1, beta and theta1.
		return edgeLength;
	}

	public double getVolume() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
