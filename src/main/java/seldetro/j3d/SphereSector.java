package seldetro.j3d;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;

import seldetro.CacheManager;
import seldetro.newj3d.SphereFactory;

import utils.Java3DUtils;

/**
 * Represents a Java3D shape constructed from sphere sector strips.
 *
 * @see Primitive
 */
public class SphereSector extends Primitive {

    /**
     * PI/32 per division, so a full half turn of PI gives 32 divisions.
     */
    static final float MID_REZ_DTHETA = (float) Math.PI / 32;
    float radius;
    float innerRadius;
    float thetaStart;
    float thetaEnd;
    float phiStart;
    float phiEnd;
    int divisionTheta;
    int divisionPhi;

    /**
     * Constructs a new Primitive SphereSector with the specified radii, angles
     * and appearance.
     *
     * @param radius The radius of the sphere.
     * @param ap The Appearance of the Sphere.
     */
    public SphereSector(float radius, float innerRadius,
            float thetaStart, float thetaEnd,
            float phiStart, float phiEnd, Appearance ap) {
        this(radius, innerRadius, thetaStart, thetaEnd,
                phiStart, phiEnd, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, MID_REZ_DTHETA, ap);
    }

    /**
     * Constructs a Primitive Sheresector with the specified radius, division
     * angle, appearance, and primitive flags.
     *
     * @param radius The radius of the sphere.
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the Sphere.
     */
    public SphereSector(float radius, float innerRadius,
            float thetaStart, float thetaEnd,
            float phiStart, float phiEnd,
            int primflags, float divAngle, Appearance ap) {

        this.radius = radius;
        this.innerRadius = innerRadius;
        this.thetaStart = thetaStart;
        this.thetaEnd = thetaEnd;
        this.phiStart = phiStart;
        this.phiEnd = phiEnd;
        // Rounded count of divAngle steps, e.g. a span of PI/2 with PI/32 gives 16.
        divisionTheta = Math.round((thetaEnd - thetaStart) / divAngle);
        // A zero or reversed span rounds to 0 or below, so at least one division is forced.
        if (divisionTheta < 1) {
            divisionTheta = 1;
        }
        divisionPhi = Math.round((phiEnd - phiStart) / divAngle);
        if (divisionPhi < 1) {
            divisionPhi = 1;
        }

        // get the shape components from the cache 
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("SphereSector", radius, innerRadius,
                thetaStart, thetaEnd, phiStart, phiEnd, divisionTheta, divisionPhi);

        if (geomList == null) {
            SphereFactory fact = new SphereFactory(radius, innerRadius, thetaStart, thetaEnd,
                    phiStart, phiEnd, 1, divisionTheta, divisionPhi);

            geomList = fact.generateShape();
            //store the shapes in the cache 
            CacheManager.storeShapes("SphereSector", geomList,
                    radius, innerRadius, thetaStart, thetaEnd,
                    phiStart, phiEnd, divisionTheta, divisionPhi);
        }
        if (ap == null) {
            ap = CacheManager.getAppearance();
        }
        // add each shape component to the sphere sector as child      
        for (Geometry g : geomList) {
            //create the shape3d
            Shape3D shape = new DynamicShape3D(g, ap);
            Java3DUtils.setStandardPermissions(shape);
            addChild(shape);
        }
    }

    public Node cloneNode(boolean forceDuplicate) {
        // Uses default flags and MID_REZ_DTHETA rather than the original divAngle, so a clone made
        // with another angle may get different divisions.
        SphereSector s = new SphereSector(radius, innerRadius, thetaStart, thetaEnd,
                phiStart, phiEnd, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, MID_REZ_DTHETA, getAppearance());
        s.duplicateNode(this, forceDuplicate);
        return s;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {

        super.duplicateNode(originalNode, forceDuplicate);
    }

    /**
     * Returns the radius that this primtive Sphere was created with.
     *
     * @return The float radius of this Sphere.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Returns the theta divisions that this primitive SphereSector was created
     * with.
     *
     * @return The int divisions of this SphereSector.
     */
    public int getDivisions() {
        // Only the theta count is returned; divisionPhi has no getter.
        return divisionTheta;
    }
    /**
     * Child indices of the sub-shapes, listed in part order.
     */
    static {
        // Six parts with child indices up to 8, so at least nine children are expected.
        faces.put(SphereSector.class, new Integer[]{7, 8, 1, 2, 5, 6});
    }
} // end of SphereSector
