/*
 * Holds one part of a Solid as an appearance, a vertex array and an index array, with a flag for
 * lines or triangles. transform moves the vertices in place. getShape copies every vertex's data
 * into a new Java3D indexed array and reuses the one index array for each kind of data.
 */
package seldetro.j3d.j3dbool;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3f;

import utils.Java3DUtils;

/**
 * One part of a Solid: indexed triangles (or lines, for a boundary) over its own vertices, drawn
 * with one appearance.
 */
class Component {
	Appearance app;
	Vertex[] vertices;
	/**
	 * Triples index triangles; with lines set, pairs index segments.
	 */
	int[] indices;
	boolean lines;

	Component(Appearance app, Vertex[] vertices, int[] indices, boolean lines) {
		this.app = app;
		this.vertices = vertices;
		this.indices = indices;
		this.lines = lines;
	}

	void transform(Transform3D t) {
		for (Vertex v : vertices) {
			t.transform(v);
			Vector3f normal = v.getNormal();
			if (normal != null) {
				t.transform(normal);
				// The transform can change a normal's length, for example under scaling, so it is
				// made unit again.
				normal.normalize();
			}
		}
	}

	/**
	 * The geometry carries the normals, colors, texture coordinates and attributes that the
	 * first vertex has; every kind of data uses the same indices.
	 */
	Shape3D getShape() {
		// An empty vertex array fails here with an index exception.
		Vertex first = vertices[0];
		int format = GeometryArray.COORDINATES;
		int texCoordSetCount = 0;
		Object[] attributes = first.getAttributes();
		int[] attrSizes = new int[attributes == null ? 0 : attributes.length];
		if (first.getNormal() != null) {
			format |= GeometryArray.NORMALS;
		}
		if (first.getColor() != null) {
			format |= GeometryArray.COLOR_3;
		}
		if (first.getTexCoord() != null) {
			format |= GeometryArray.TEXTURE_COORDINATE_2;
			texCoordSetCount = 1;
		}
		for (int a = 0; a < attrSizes.length; a++) {
			format |= GeometryArray.VERTEX_ATTRIBUTES;
			// An attribute's size is its float array length: a float[4] attribute gives 4.
			attrSizes[a] = ((float[]) attributes[a]).length;
		}
		// The map {0} sends texture unit 0 to coordinate set 0, the only set created.
		IndexedGeometryArray geom = lines
				? new IndexedLineArray(vertices.length, format, texCoordSetCount, new int[] { 0 },
						attrSizes.length, attrSizes, indices.length)
				: new IndexedTriangleArray(vertices.length, format, texCoordSetCount,
						new int[] { 0 }, attrSizes.length, attrSizes, indices.length);
		Java3DUtils.setStandardPermissions(geom);
		for (int i = 0; i < vertices.length; i++) {
			Vertex v = vertices[i];
			geom.setCoordinate(i, v);
			if ((format & GeometryArray.NORMALS) != 0) {
				geom.setNormal(i, v.getNormal());
			}
			if ((format & GeometryArray.COLOR_3) != 0) {
				geom.setColor(i, v.getColor());
			}
			if (texCoordSetCount > 0) {
				geom.setTextureCoordinate(0, i, v.getTexCoord());
			}
			for (int a = 0; a < attrSizes.length; a++) {
				geom.setVertexAttr(a, i, (float[]) v.getAttributes()[a]);
			}
		}
		// Each index names one whole vertex, so coordinates, normals, colors, texture coordinates
		// and attributes all follow the same indices.
		geom.setCoordinateIndices(0, indices);
		if ((format & GeometryArray.NORMALS) != 0) {
			geom.setNormalIndices(0, indices);
		}
		if ((format & GeometryArray.COLOR_3) != 0) {
			geom.setColorIndices(0, indices);
		}
		if (texCoordSetCount > 0) {
			geom.setTextureCoordinateIndices(0, 0, indices);
		}
		for (int a = 0; a < attrSizes.length; a++) {
			geom.setVertexAttrIndices(a, 0, indices);
		}
		Shape3D shape = new Shape3D(geom, app);
		Java3DUtils.setStandardPermissions(shape);
		return shape;
	}
}
