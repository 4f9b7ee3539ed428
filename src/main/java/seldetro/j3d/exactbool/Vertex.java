/*
 * Vertex is a Point3f position that carries optional per-vertex appearance data (normal, texture
 * coordinate, color and a user attribute array) plus a Plane.Orientation tag that starts as ERROR
 * unless a constructor or setOrientation supplies one. The constructors copy the color, normal and
 * texture coordinate they are given, but keep the attribute array by reference. The getters return
 * copies of those three values. interpolate fills a vertex's appearance data from a triangle by
 * weighting each corner's values with barycentric weights computed from sub-triangle areas.
 */
package seldetro.j3d.exactbool;

import datastructures.j3d.bsptree.Plane;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class Vertex extends Point3f implements Cloneable {
	private Vector3f normal = null;
	private Object[] attributes = null;
	private TexCoord2f texCoord = null;
	private Color3f color;
	private Plane.Orientation orientation;

	/**
	 * Every other constructor ends here, so the x, y and z fields always come from position. A
	 * null position throws a NullPointerException. Null appearance arguments leave the matching
	 * field null.
	 */
	public Vertex(Point3f position, Vector3f normal, TexCoord2f texCoord, Color3f color,
			Object[] attributes) {
		if (color != null) {
			this.color = (Color3f) color.clone();
		}
		if (normal != null) {
			this.normal = (Vector3f) normal.clone();
		}
		if (texCoord != null) {
			this.texCoord = (TexCoord2f) texCoord.clone();
		}
		if (attributes != null) {
			this.attributes = attributes;
		}
		x = position.x;
		y = position.y;
		z = position.z;
		orientation = Plane.Orientation.ERROR;
	}

	public Vertex(float x, float y, float z, Color3f color) {
		this(new Point3f(x, y, z), null, null, color, null);
	}

	public Vertex(float x, float y, float z) {
		this(new Point3f(x, y, z));
	}

	public Vertex(Point3f v) {
		this(v, null, null, null, null);
	}

	/**
	 * The status set here replaces the ERROR default that the delegated constructor assigns.
	 */
	public Vertex(Point3f position, Vector3f normal, TexCoord2f texCoord, Color3f color,
			Object[] attributes, Plane.Orientation status) {
		this(position, normal, texCoord, color, attributes);
		this.orientation = status;
	}

	public Vertex(float x, float y, float z, Color3f color, Plane.Orientation status) {
		this(new Point3f(x, y, z), null, null, color, null, status);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}

	public void setOrientation(Plane.Orientation status) {
		orientation = status;
	}

	/**
	 * The result is a fresh Point3f, so changing it does not move this vertex.
	 */
	public Point3f getPosition() {
		return new Point3f(this);
	}

	/**
	 * Recomputes this vertex's texture coordinate, normal, attributes and color from triangle v1,
	 * v2, v3, using this vertex's own position as the point to weight. Only v1 decides which kinds
	 * of data are interpolated. When v1 has one of them, v2 and v3 must have it too, with matching
	 * attribute array lengths and types, or the reads throw.
	 */
	public void interpolate(Vertex v1, Vertex v2, Vertex v3) {
		boolean optVerbose = false;

		Vector3d e12 = new Vector3d(v2.x - v1.x, v2.y - v1.y, v2.z - v1.z);
		Vector3d e13 = new Vector3d(v3.x - v1.x, v3.y - v1.y, v3.z - v1.z);
		Vector3d eP1 = new Vector3d(v1.x - this.x, v1.y - this.y, v1.z - this.z);
		Vector3d eP2 = new Vector3d(v2.x - this.x, v2.y - this.y, v2.z - this.z);
		Vector3d eP3 = new Vector3d(v3.x - this.x, v3.y - this.y, v3.z - this.z);

		// The cross product's length is twice the triangle's area, which is why each area here is
		// halved.
		Vector3d faceNormal = new Vector3d();
		faceNormal.cross(e12, e13);
		double faceArea = 0.5 * faceNormal.length();
		float alpha = 0.33333333333F;
		float beta = 0.33333333333F;
		float gamma = 0.33333333333F;
		// Triangles with area at most 1e-10 keep the roughly equal weights above, so the divisions
		// below never use a near-zero denominator. Example: when this vertex sits on v1, eP1 is
		// zero, so the areas give alpha 1, beta 0 and gamma 0.
		if (faceArea > 1.0e-10) {
			Vector3d faceP12Normal = new Vector3d();
			faceP12Normal.cross(eP1, eP2);
			double faceP12Area = 0.5 * faceP12Normal.length();
			Vector3d faceP23Normal = new Vector3d();
			faceP23Normal.cross(eP2, eP3);
			double faceP23Area = 0.5 * faceP23Normal.length();
			Vector3d faceP31Normal = new Vector3d();
			faceP31Normal.cross(eP3, eP1);
			double faceP31Area = 0.5 * faceP31Normal.length();

			alpha = (float) (faceP23Area / faceArea);
			beta = (float) (faceP31Area / faceArea);
			gamma = (float) (faceP12Area / faceArea);
		}
		// gamma is always derived from the other two weights, so the three sum to exactly one even
		// when rounding makes the area ratios drift. For a degenerate triangle it comes to about 1
		// - 2/3.
		gamma = 1.0F - alpha - beta;

		// now interpolate the texture coordinates
		if (v1.texCoord != null) {
			TexCoord2f texCoord2 = new TexCoord2f();
			texCoord2.x = alpha * v1.texCoord.x + beta * v2.texCoord.x + gamma * v3.texCoord.x;
			texCoord2.y = alpha * v1.texCoord.y + beta * v2.texCoord.y + gamma * v3.texCoord.y;
			this.texCoord = texCoord2;
			if (optVerbose) {
				System.out.println("interpolated texCoord is " + this.texCoord);
			}
		}

		// now interpolate the normals
		if (v1.normal != null) {
			Vector3f normal2 = new Vector3f();
			normal2.x = alpha * v1.normal.x + beta * v2.normal.x + gamma * v3.normal.x;
			normal2.y = alpha * v1.normal.y + beta * v2.normal.y + gamma * v3.normal.y;
			normal2.z = alpha * v1.normal.z + beta * v2.normal.z + gamma * v3.normal.z;
			// A weighted sum of unit normals is usually shorter than one, so the result is
			// rescaled to unit length.
			normal2.normalize();
			this.normal = normal2;
		}
		if (v1.attributes != null) {
			// interpolate user-defined attributes
			this.attributes = new Object[v1.attributes.length];
			for (int i = 0; i < this.attributes.length; i++) {
				if (v1.attributes[i] instanceof Float) {
					this.attributes[i] = alpha * (Float) (v1.attributes[i]) + beta
							* (Float) (v2.attributes[i]) + gamma * (Float) (v3.attributes[i]);
				} else if (v1.attributes[i] instanceof Tuple2f) {
					// Cloning v1's entry keeps its concrete subclass, such as TexCoord2f, before
					// the components are overwritten.
					Tuple2f vec2 = (Tuple2f) ((Tuple2f) v1.attributes[i]).clone();
					Tuple2f v1Attr = (Tuple2f) v1.attributes[i];
					Tuple2f v2Attr = (Tuple2f) v2.attributes[i];
					Tuple2f v3Attr = (Tuple2f) v3.attributes[i];
					vec2.x = alpha * v1Attr.x + beta * v2Attr.x + gamma * v3Attr.x;
					vec2.y = alpha * v1Attr.y + beta * v2Attr.y + gamma * v3Attr.y;
					this.attributes[i] = vec2;
				} else if (v1.attributes[i] instanceof Tuple3f) {
					Tuple3f vec3 = (Tuple3f) ((Tuple3f) v1.attributes[i]).clone();
					Tuple3f v1Attr = (Tuple3f) v1.attributes[i];
					Tuple3f v2Attr = (Tuple3f) v2.attributes[i];
					Tuple3f v3Attr = (Tuple3f) v3.attributes[i];
					vec3.x = alpha * v1Attr.x + beta * v2Attr.x + gamma * v3Attr.x;
					vec3.y = alpha * v1Attr.y + beta * v2Attr.y + gamma * v3Attr.y;
					vec3.z = alpha * v1Attr.z + beta * v2Attr.z + gamma * v3Attr.z;
					this.attributes[i] = vec3;
				} else if (v1.attributes[i] instanceof Tuple4f) {
					Tuple4f vec4 = (Tuple4f) ((Tuple4f) v1.attributes[i]).clone();
					Tuple4f v1Attr = (Tuple4f) v1.attributes[i];
					Tuple4f v2Attr = (Tuple4f) v2.attributes[i];
					Tuple4f v3Attr = (Tuple4f) v3.attributes[i];
					vec4.x = alpha * v1Attr.x + beta * v2Attr.x + gamma * v3Attr.x;
					vec4.y = alpha * v1Attr.y + beta * v2Attr.y + gamma * v3Attr.y;
					vec4.z = alpha * v1Attr.z + beta * v2Attr.z + gamma * v3Attr.z;
					vec4.w = alpha * v1Attr.w + beta * v2Attr.w + gamma * v3Attr.w;
					this.attributes[i] = vec4;
				}
			}
		}

		if (v1.color != null) {
			// lastly, interpolate the colors if appropriate
			Color3f color2 = new Color3f();
			color2.x = alpha * v1.color.x + beta * v2.color.x + gamma * v3.color.x;
			color2.y = alpha * v1.color.y + beta * v2.color.y + gamma * v3.color.y;
			color2.z = alpha * v1.color.z + beta * v2.color.z + gamma * v3.color.z;
			this.color = color2;
		}
	}

	public Plane.Orientation getOrientation() {
		return orientation;
	}

	public Color3f getColor() {
		if (color == null) {
			return color;
		}
		return (Color3f) color.clone();
	}

	public Vector3f getNormal() {
		if (normal == null) {
			return normal;
		}
		return (Vector3f) normal.clone();
	}

	/**
	 * Stores the caller's vector itself, so invertNormal negates that same object.
	 */
	public void setNormal(Vector3f normal) {
		this.normal = normal;
	}

	/**
	 * Returns the stored array itself rather than a copy, unlike the color, normal and texture
	 * coordinate getters.
	 */
	public Object[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Object[] attributes) {
		this.attributes = attributes;
	}

	public void invertNormal() {
		if (normal != null) {
			normal.negate();
		}
	}

	public TexCoord2f getTexCoord() {
		if (texCoord == null) {
			return texCoord;
		}
		return (TexCoord2f) texCoord.clone();
	}

	public void setTexCoord(TexCoord2f coord) {
		texCoord = coord;
	}
}
