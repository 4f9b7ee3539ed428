/*
 * Builds a Java 3D primitive shaped as a tetrahedral frustum from two base edges, a height, a top
 * edge and an angle theta. Every constructor funnels into the full one, which stores the
 * parameters and asks CacheManager for geometry keyed on them. TetrahedronFactory is run only on a
 * cache miss, and its result is stored for later instances with the same values. cloneNode
 * rebuilds from the stored fields, so a clone goes through the same cache lookup.
 */
package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.TetrahedronFactory;

/**
 * A tetrahedral column.
 */
public class TetrahedronFrustum extends Primitive {

    float edge1, edge2;
    float deltaY;

    float topEdge1;
    float theta;

    int numTexUnit = 1;

    static {
        // Registers this class's face ids in the inherited faces map when the class is first
        // loaded.
        faces.put(TetrahedronFrustum.class, new Integer[]{1, 2, 6, 5, 3});
    }

    public TetrahedronFrustum() {
        // Defaults: unit base edges and height, a top edge of 0.5, theta of a right angle,
        // primflags 3 and no appearance.
        this(1f, 1f, 1f, 0.5f, (float) (Math.PI / 2), 3, null);
    }

    public TetrahedronFrustum(float edge1, float edge2, float height, float topEdge1, float theta, Appearance ap) {
        this(edge1, edge2, height, topEdge1, theta, 3, ap);
    }

    public TetrahedronFrustum(float edge1, float edge2, float height, float topEdge1, float theta, int primflags,
            Appearance ap, int numTexUnit, boolean normalizedUV) {

        this.edge1 = edge1;
        this.edge2 = edge2;
        this.deltaY = height;

        this.topEdge1 = topEdge1;
        this.theta = theta;

        // The key is the name plus edge1, edge2, topEdge1, theta and height, so primflags,
        // numTexUnit and normalizedUV do not give an instance its own geometry.
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("TetrahedronFrustum",
                edge1, edge2, topEdge1, theta, height);

        if (geomList == null) {
            // The factory takes topEdge1 second and edge2 third, an order that differs from this
            // constructor's.
            TetrahedronFactory fact = new TetrahedronFactory(edge1, topEdge1, edge2, theta, height, 1, 1, 1);
            geomList = fact.generateShape();
            CacheManager.storeShapes("TetrahedronFrustum", geomList,
                    edge1, edge2, topEdge1, theta, height);
        }

        generateChildren(geomList, ap);

    }

    public TetrahedronFrustum(float edge1, float edge2, float deltaY, float topEdge1, float theta, int primflags,
            Appearance ap) {
        this(edge1, edge2, deltaY, topEdge1, theta, primflags, ap, 1, false);
    }

    @Override
    public Node cloneNode(boolean forceDuplicate) {
        TetrahedronFrustum b = new TetrahedronFrustum(edge1, edge2, deltaY, topEdge1, theta, flags, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
    }

    public float getXdimension() {
        // Example: with edge1 = 1, edge2 = 1 and theta = pi/2, cos is about 0, so the result is 1;
        // with theta = 0 it is the larger of edge2 and edge1.
        return (float) Math.max(edge2 * Math.cos(theta), edge1);
    }

    public float getYdimension() {
        return deltaY;
    }

    public float getZdimension() {
        // With the defaults this is 1 * sin(pi/2) = 1.
        return edge2 * (float) Math.sin(theta);
    }
}
