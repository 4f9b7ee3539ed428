/*
 * Holds a solid as a list of Components, one for each added shape that has triangles, each with
 * its appearance, vertices and triangle indices. addShape reads an IndexedGeometryArray through
 * Java3DGeometryUtils, merges corners whose indices all agree into one Vertex and appends a new
 * Component. transform and getShapes walk the list in order and pass the call to each component,
 * so shapes come back in the order their geometry was added.
 */
package seldetro.j3d.j3dbool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * A solid given by the triangle surfaces of its shapes, each kept with its appearance. It is the
 * input and the result of the BooleanModeller.
 */
public class Solid {
	/**
	 * Grows by one entry for each addShape call whose geometry has at least one index.
	 */
	ArrayList<Component> components;

	public Solid() {
		components = new ArrayList<Component>();
	}

	public Solid(ArrayList<Component> components) {
		// The given list is kept itself, not copied, so later changes to it show in this solid.
		this.components = components;
	}

	/**
	 * Copies the triangles of igeom with their normals, colors, texture coordinates and vertex
	 * attributes. Corners that share all their indices share one vertex.
	 */
	public void addShape(IndexedGeometryArray igeom, Appearance app) {
		float[] coords = Java3DGeometryUtils.getFloatData("coordinates", igeom);
		float[] normals = Java3DGeometryUtils.getFloatData("normals", igeom);
		float[] colors = Java3DGeometryUtils.getFloatData("colors", igeom);
		float[] texCoords = Java3DGeometryUtils.getFloatData("texture_2", igeom);
		int[] coordIdx = Java3DGeometryUtils.getIndices("coordinates", igeom);
		// Index arrays are read only for data that exists; a null array leaves its slot of the
		// corner key empty and the vertex without that data.
		int[] normalIdx = normals == null ? null : Java3DGeometryUtils.getIndices("normals", igeom);
		int[] colorIdx = colors == null ? null : Java3DGeometryUtils.getIndices("colors", igeom);
		int[] texIdx = texCoords == null ? null
				: Java3DGeometryUtils.getIndices("texturecoordinates", igeom);
		int attrCount = igeom.getVertexAttrCount();
		int[] attrSizes = new int[attrCount];
		float[][] attrs = new float[attrCount][];
		int[][] attrIdx = new int[attrCount][];
		if (attrCount > 0) {
			// Each size is the number of floats per vertex for one attribute and sets the stride
			// used when copying below.
			igeom.getVertexAttrSizes(attrSizes);
		}
		for (int a = 0; a < attrCount; a++) {
			attrs[a] = Java3DGeometryUtils.getFloatData("vertexAttributes", igeom, a);
			attrIdx[a] = Java3DGeometryUtils.getIndices("attributes", igeom, a);
		}

		HashMap<String, Integer> cornerToVertex = new HashMap<String, Integer>();
		ArrayList<Vertex> vertices = new ArrayList<Vertex>();
		int[] indices = new int[coordIdx.length];
		for (int i = 0; i < coordIdx.length; i++) {
			// The key joins every index of a corner with spaces, so two corners at the same
			// position with different normal indices stay apart, and the separator keeps
			// coordinate 1 with normal 23 distinct from coordinate 12 with normal 3.
			String key = coordIdx[i] + " " + (normalIdx == null ? "" : normalIdx[i]) + " "
					+ (colorIdx == null ? "" : colorIdx[i]) + " " + (texIdx == null ? "" : texIdx[i]);
			for (int a = 0; a < attrCount; a++) {
				key += " " + attrIdx[a][i];
			}
			Integer index = cornerToVertex.get(key);
			if (index == null) {
				// For a new corner, each array is read at its own index times its stride: three
				// floats for positions, normals and colors, two for texture coordinates.
				int c = coordIdx[i];
				Vector3f normal = normals == null ? null : new Vector3f(normals[normalIdx[i] * 3],
						normals[normalIdx[i] * 3 + 1], normals[normalIdx[i] * 3 + 2]);
				Color3f color = colors == null ? null : new Color3f(colors[colorIdx[i] * 3],
						colors[colorIdx[i] * 3 + 1], colors[colorIdx[i] * 3 + 2]);
				TexCoord2f texCoord = texCoords == null ? null
						: new TexCoord2f(texCoords[texIdx[i] * 2], texCoords[texIdx[i] * 2 + 1]);
				Object[] attributes = attrCount == 0 ? null : new Object[attrCount];
				for (int a = 0; a < attrCount; a++) {
					float[] value = new float[attrSizes[a]];
					System.arraycopy(attrs[a], attrIdx[a][i] * attrSizes[a], value, 0, attrSizes[a]);
					attributes[a] = value;
				}
				// The vertex number is the list size before adding, so vertices are numbered 0, 1,
				// 2 in first-use order; for coordIdx 5 5 7 with no other data, indices becomes 0 0
				// 1.
				index = vertices.size();
				cornerToVertex.put(key, index);
				vertices.add(new Vertex(new Point3d(coords[c * 3], coords[c * 3 + 1],
						coords[c * 3 + 2]), normal, texCoord, color, attributes));
			}
			indices[i] = index;
		}
		// Geometry without indices adds no component.
		if (indices.length > 0) {
			components.add(new Component(app, vertices.toArray(new Vertex[0]), indices, false));
		}
	}

	public void transform(Transform3D t) {
		for (Component component : components) {
			component.transform(t);
		}
	}

	public List<Shape3D> getShapes() {
		List<Shape3D> shapes = new ArrayList<Shape3D>();
		for (Component component : components) {
			shapes.add(component.getShape());
		}
		return shapes;
	}

	public boolean isEmpty() {
		return components.isEmpty();
	}
}
