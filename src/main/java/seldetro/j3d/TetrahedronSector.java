/*
 * Builds a Java 3D primitive shaped as a sector of a tetrahedral column, described by two base
 * edges, a height, a top edge, a split length and an angle theta. The full constructor stores the
 * parameters and reuses cached geometry when CacheManager has a match. On a miss it has
 * TetrahedronFactory build the shape from edge1 minus the split length, then caches the result.
 * cloneNode rebuilds from the stored fields, which include splitLength.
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
public class TetrahedronSector extends Primitive {

    float edge1, edge2;
    float deltaY;

    float topEdge1;
    float 
         splitLength;
    float theta;

    int numTexUnit = 1;

    static {
        // Registers six face ids for this class in the inherited faces map, one more than the
        // frustum.
        faces.put(TetrahedronSector.class, new Integer[]{1, 2, 6, 5, 4, 3});
    }

    public TetrahedronSector() {
        // Defaults match the frustum's, plus a split length of 0.5.
        this(1f, 1f, 1f, 0.5f, 0.5f, (float) (Math.PI / 2), 3, null);
    }

    public TetrahedronSector(float edge1, float edge2, float height, float topEdge, float splitLen, float theta,
            Appearance ap) {
        this(edge1, edge2, height, topEdge, splitLen, theta, 3, ap);
    }

    public TetrahedronSector(float edge1, float edge2, float height, float topEdge, float splitLen, float theta,
            int primflags, Appearance ap, int numTexUnit, boolean normalizedUV) {

        this.edge1 = edge1;
        this.deltaY = height;
        this.edge2 = edge2;

        topEdge1 = topEdge;
        splitLength = splitLen;
        this.theta = theta;

        // splitLength is part of the cache key, so sectors that differ only in splitLen get their
        // own geometry.
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("TetrahedronSector",
                edge1, edge2, topEdge1, theta, height, splitLength);

        if (geomList == null) {
            // The factory gets edge1 - splitLen rather than splitLen itself: with edge1 = 1 and
            // splitLen = 0.5 it receives 0.5, and with splitLen equal to edge1 it receives 0.
            TetrahedronFactory fact = new TetrahedronFactory(edge1, topEdge1, edge2, theta, height,
                    edge1 - splitLen, 1, 1, 1);
            geomList = fact.generateShape();
            CacheManager.storeShapes("TetrahedronSector", geomList,
                    edge1, edge2, topEdge1, theta, height, splitLength);
        }

        generateChildren(geomList, ap);

    }

    public TetrahedronSector(float edge1, float edge2, float deltaY, float topEdge, float splitLen, float theta,
            int primflags, Appearance ap) {
        this(edge1, edge2, deltaY, topEdge, splitLen, theta, primflags, ap, 1, false);
    }

    @Override
    public Node cloneNode(boolean forceDuplicate) {
        // The clone passes splitLength, so it produces the same cache key and geometry as the
        // original.
        TetrahedronSector b = new TetrahedronSector(edge1, edge2, deltaY, topEdge1, splitLength, theta, flags, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
    }

    public float getXdimension() {
        // The x extent is just edge1, with no theta term as in the frustum.
        return edge1;
    }

    public float getYdimension() {
        return deltaY;
    }

    public float getZdimension() {
        return edge2 * (float) Math.sin(theta);
    }
}
