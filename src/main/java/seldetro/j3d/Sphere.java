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
 * Represents a Java3D sphere primitive.
 */
public class Sphere extends Primitive {

    /**
     * Used for both longitude and latitude divisions, so the default sphere is 64 by 64.
     */
    static final int MID_REZ_DIV = 64;
    float radius;
    int divisions;

    /**
     * Creates a new Sphere object with the given radius and default flags and
     * divisions.
     *
     * @param radius float polar radius of sphere
     */
    public Sphere(float radius) {
        this(radius, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, MID_REZ_DIV);
    }

    public Sphere() {
        this(1.0f, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, MID_REZ_DIV);
    }

    /**
     * Constructs a new Primitive Sphere with the specified radius and
     * appearance.
     *
     * @param radius The radius of the sphere.
     * @param ap The Appearance of the Sphere.
     */
    public Sphere(float radius, Appearance ap) {
        this(radius, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, MID_REZ_DIV, ap);
    }

    /**
     * Constructs a Primitive Sphere with the specified radius, appearance, and
     * primitive flags.
     *
     * @param radius The radius of the sphere.
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the this Sphere.
     */
    public Sphere(float radius, int primflags, Appearance ap) {
        this(radius, primflags, MID_REZ_DIV, ap);
    }

    public Sphere(float radius, int primflags, int divisions) {
        this(radius, primflags, divisions, null);
    }

    public Sphere(float radius, int primflags, int divisions, Appearance ap) {
        this.radius = radius;
        // primflags is not stored, so flags stays 0 and a clone is built with flags 0.
        this.divisions = divisions;

        // get the shape components from the cache 
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("sphere", radius, divisions, divisions);

        if (geomList == null) {
            // Full sphere: 0 inner radius, theta from 0 to 2*PI, phi from 0 to PI.
            SphereFactory fact = new SphereFactory(radius, 0.0, 0.0, 2 * Math.PI, 0.0, Math.PI, 1, divisions, divisions);
            geomList = fact.generateShape();
            //store the shapes in the cache 
            CacheManager.storeShapes("sphere", geomList, radius, divisions, divisions);
        }
        // The child loop repeats Primitive.generateChildren inline with the same default
        // Appearance and permissions.
        if (ap == null) {
            ap = CacheManager.getAppearance();
        }
        // add each shape component to the sphere as child      
        for (Geometry g : geomList) {
            //create the shape3d
            Shape3D shape = new DynamicShape3D(g, ap);
            Java3DUtils.setStandardPermissions(shape);
            addChild(shape);
        }
    }

    /**
     * Used for duplicating node
     */
    public Node cloneNode(boolean forceDuplicate) {
        Sphere s = new Sphere(radius, flags, divisions, getAppearance());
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
     * Returns the divisions that this primitive Sphere was created with.
     *
     * @return The int divisions of this Sphere.
     */
    public int getDivisions() {
        return divisions;
    }
    
    /**
     * Child index of the sphere surface.
     */
    static {
        // Child index 7 requires at least eight children; fewer makes getParts()[0] null.
        faces.put(Sphere.class, new Integer[]{7});
    }
}
