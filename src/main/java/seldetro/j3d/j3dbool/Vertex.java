package seldetro.j3d.j3dbool;

import java.util.ArrayDeque;
import java.util.ArrayList;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A point that carries an optional normal, texture coordinate, color and attribute array, plus
 * the status and the adjacent vertices the boolean modeller classifies it with.
 */
public class Vertex extends Point3d implements Cloneable {
	/**
	 * mark spreads a status only into vertices that are still UNKNOWN.
	 */
	static final int UNKNOWN = 1;
	static final int INSIDE = 2;
	static final int OUTSIDE = 3;
	static final int BOUNDARY = 4;

	private Vector3f normal = null;
	private TexCoord2f texCoord = null;
	private Color3f color = null;
	private Object[] attributes = null;

	int status = UNKNOWN;
	ArrayList<Vertex> adjacentVertices = new ArrayList<Vertex>();

	public Vertex(double x, double y, double z) {
		super(x, y, z);
	}

	public Vertex(double x, double y, double z, Color3f color) {
		super(x, y, z);
		this.color = color;
	}

	public Vertex(Point3d position, Vector3f normal, TexCoord2f texCoord, Color3f color,
			Object[] attributes) {
		super(position);
		this.normal = normal;
		this.texCoord = texCoord;
		this.color = color;
		this.attributes = attributes;
	}

	/**
	 * The copy has its own normal, texture coordinate and color, no adjacency and the same status.
	 */
	@Override
	public Object clone() {
		// The copy of the fields is shallow, so the attributes array stays shared with this
		// vertex.
		Vertex clone = (Vertex) super.clone();
		clone.normal = normal == null ? null : new Vector3f(normal);
		clone.texCoord = texCoord == null ? null : new TexCoord2f(texCoord);
		clone.color = color == null ? null : new Color3f(color);
		clone.adjacentVertices = new ArrayList<Vertex>();
		return clone;
	}

	/**
	 * Returns a copy, so changing it does not move this vertex.
	 */
	public Point3d getPosition() {
		return new Point3d(this);
	}

	public Vector3f getNormal() {
		return normal;
	}

	public void setNormal(Vector3f normal) {
		this.normal = normal;
	}

	public TexCoord2f getTexCoord() {
		return texCoord;
	}

	public void setTexCoord(TexCoord2f texCoord) {
		this.texCoord = texCoord;
	}

	Color3f getColor() {
		return color;
	}

	public Object[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Object[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Sets this vertex's normal, texture coordinate, color and attributes from the barycentric
	 * weights of its position in triangle v1, v2, v3. Each kind of data is taken only when v1 has
	 * it; attributes are float arrays of any length.
	 */
	public void interpolate(Vertex v1, Vertex v2, Vertex v3) {
		Vector3d e12 = new Vector3d(), e13 = new Vector3d(), n = new Vector3d(), c = new Vector3d();
		e12.sub(v2, v1);
		e13.sub(v3, v1);
		n.cross(e12, e13);
		// This is the squared length of the normal, which is four times the squared area. Dividing
		// c.dot(n) by it gives the ratio of a sub-triangle's signed area to the whole.
		double area = n.lengthSquared();
		// A triangle without area keeps equal weights.
		float alpha = 1f / 3, beta = 1f / 3, gamma = 1f / 3;
		// Triangles with a squared normal length of at most 1e-20 keep the equal weights.
		if (area > 1e-20) {
			Vector3d p2 = new Vector3d(), p3 = new Vector3d();
			p2.sub(v2, this);
			p3.sub(v3, this);
			c.cross(p2, p3);
			// The weight of v1 is the signed area of (this, v2, v3) over the whole. A point
			// outside the triangle gets a negative weight.
			alpha = (float) (c.dot(n) / area);
			p2.sub(v1, this);
			c.cross(p3, p2);
			beta = (float) (c.dot(n) / area);
			// The three weights sum to one, so the third is found without another cross product.
			gamma = 1f - alpha - beta;
		}
		// Only v1 is checked; v2 and v3 are expected to carry the same kinds of data.
		if (v1.normal != null) {
			normal = new Vector3f();
			normal.scaleAdd(alpha, v1.normal, normal);
			normal.scaleAdd(beta, v2.normal, normal);
			normal.scaleAdd(gamma, v3.normal, normal);
			// A blend of unit normals is usually shorter than one, so it is scaled back to unit
			// length.
			normal.normalize();
		}
		if (v1.texCoord != null) {
			texCoord = new TexCoord2f();
			texCoord.scaleAdd(alpha, v1.texCoord, texCoord);
			texCoord.scaleAdd(beta, v2.texCoord, texCoord);
			texCoord.scaleAdd(gamma, v3.texCoord, texCoord);
		}
		if (v1.color != null) {
			color = new Color3f();
			color.scaleAdd(alpha, v1.color, color);
			color.scaleAdd(beta, v2.color, color);
			color.scaleAdd(gamma, v3.color, color);
		}
		if (v1.attributes != null) {
			attributes = new Object[v1.attributes.length];
			for (int i = 0; i < attributes.length; i++) {
				float[] a1 = (float[]) v1.attributes[i], a2 = (float[]) v2.attributes[i],
						a3 = (float[]) v3.attributes[i];
				float[] a = new float[a1.length];
				for (int j = 0; j < a.length; j++) {
					a[j] = alpha * a1[j] + beta * a2[j] + gamma * a3[j];
				}
				attributes[i] = a;
			}
		}
	}

	/**
	 * True when both vertices are at the same place within tol and carry the same data, so one
	 * can stand for the other in a mesh.
	 */
	boolean matches(Vertex v, double tol) {
		// Attribute values are not compared, only whether both vertices have attributes.
		return distance(v) < tol && same(normal, v.normal) && same(texCoord, v.texCoord)
				&& same(color, v.color) && (attributes == null) == (v.attributes == null);
	}

	private static boolean same(Tuple3f a, Tuple3f b) {
		// Each component may differ by up to 1e-4.
		return a == null ? b == null : b != null && a.epsilonEquals(b, 1e-4f);
	}

	private static boolean same(TexCoord2f a, TexCoord2f b) {
		return a == null ? b == null : b != null && a.epsilonEquals(b, 1e-4f);
	}

	void addAdjacentVertex(Vertex v) {
		for (Vertex adjacent : adjacentVertices) {
			// This compares identity, not equals. Two vertices at the same position stay separate
			// neighbours.
			if (adjacent == v) {
				return;
			}
		}
		adjacentVertices.add(v);
	}

	/**
	 * Sets the status and spreads it to every vertex reachable through vertices of unknown
	 * status. Boundary vertices stop the spread.
	 */
	void mark(int status) {
		// The start vertex gets the status whatever it had before.
		this.status = status;
		ArrayDeque<Vertex> stack = new ArrayDeque<Vertex>();
		stack.push(this);
		while (!stack.isEmpty()) {
			for (Vertex adjacent : stack.pop().adjacentVertices) {
				// Only UNKNOWN vertices are changed and pushed, so each is visited at most once
				// and cycles in the graph end.
				if (adjacent.status == UNKNOWN) {
					adjacent.status = status;
					stack.push(adjacent);
				}
			}
		}
	}
}
