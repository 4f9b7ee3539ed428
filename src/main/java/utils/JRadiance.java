/*
 * Converts a Java3D scene graph into the JRadiance scene database and ray-traces it with a fixed
 * set of rendering parameters. raytrace resets the scene octree, walks the group's shape leaves
 * with RaytraceSubtreeObjectsOp, and for each geometry adds a material (createMaterial) and then
 * either a mesh (createMesh) or separate polygons (createObjects), all read face by face through
 * FaceFactory. It then appends a lighting template, sizes the scene cube from the bounding box,
 * inserts every object into the octree, sets the view, and starts the ray tracer. All of this
 * works through static state in the JRadiance classes (OBJECT, OCTREE, RAYCALLS, CVMESH), plus the
 * static id counter and the operator's static tVal, so the steps must run in the order raytrace
 * calls them.
 */
package utils;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import jradiance.common.FVECT;
import jradiance.common.IMAGE;
import jradiance.common.MESH;
import jradiance.common.MODOBJECT;
import jradiance.common.OBJECT;
import jradiance.common.OCTREE;
import jradiance.common.OTYPES;
import jradiance.common.URAND;
import jradiance.common.VIEW;
import jradiance.common.XF;
import jradiance.ot.BBOX;
import jradiance.ot.CVMESH;
import jradiance.ot.OBJ2MESH;
import jradiance.ot.OCONV;
import jradiance.rt.DATA;
import jradiance.rt.INITOTYPES;
import jradiance.rt.RAYCALLS;
import jradiance.rt.RVIEW;
import jradiance.rt.RVMAIN;
import jradiance.rt.SOURCE;

import seldetro.CacheManager;

/**
 * An interface to the Java version of the Radiance package.
 */
public class JRadiance {

    /** java3d export */
    public void raytrace(Group grp, double[] view_dir, double[] view_up,
            double[] view_pos, double horizView, double vertView, boolean transformed)
    {

        /* allocate the scene */
        OCTREE.thescene = new OCTREE.CUBE(new FVECT(0, 0, 0), 0, -1);

        /* call all init routines */
        OTYPES.ot_initotypes(new OTYPES.o_default());

        // Installs the object-type handlers used while building the octree; before ray tracing
        // they are swapped for the INITOTYPES defaults, which ray_init detects.
        OTYPES.initotypes_octree();

        // traverse Java3D scene graph storing objects
        Transform3D tVal = new Transform3D();
        // The group's local-to-world transform is handed to the operator, which inverts it so
        // shapes can be placed relative to this group when transformed is false.
        Group branchParent = grp;
        branchParent.getLocalToVworld(tVal);

        RaytraceSubtreeObjectsOp rtraceOp =
                new RaytraceSubtreeObjectsOp(transformed, tVal);
        // With only OP_SHAPE3D set, groups are recursed into but not executed, and only Shape3D,
        // ColorPlane or ColorCube leaves reach execute; if grp lacks ALLOW_CHILDREN_READ nothing
        // is added at all.
        rtraceOp.executeOnSubtree(branchParent, Java3DSceneGraphOperator.OP_SHAPE3D);

        // The lighting template is read after the shapes, so its objects follow theirs in the
        // object list and still fall inside the bounding box computed next.
        BufferedInputStream bis = new BufferedInputStream(new OCTREE().getClass().getResourceAsStream("/jradiance/resources/templates/lt_standard.rad"));
        try
        {
            OBJECT.readStream(null, bis);
        }
        catch (IOException ex)
        {
            // On a read error the failure is only logged and the scene is built without the
            // template's objects.
            Logger.getLogger(JRadiance.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The box starts inverted (min at +FHUGE, max at -FHUGE) so the first object widens both
        // ends; if nothing widens it, min stays above max, which the emptiness test below relies
        // on.
        FVECT bbmin = new FVECT();
        FVECT bbmax = new FVECT();

        bbmin.data[0] = bbmin.data[1] = bbmin.data[2] = FVECT.FHUGE;
        bbmax.data[0] = bbmax.data[1] = bbmax.data[2] = -FVECT.FHUGE;

        // Every object in the database, materials included, is offered to add2bbox.
        for (int i = 0; i < OBJECT.nobjects; i++) {
            try
            {
                BBOX.add2bbox(OBJECT.objptr(i), bbmin, bbmax);
            }
            catch (IOException ex)
            {
                Logger.getLogger(JRadiance.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /* compute scene cube */
        if (OCTREE.thescene.cusize == 0) /* unspecified? */
        {
            // Pads the box by OMARGIN on each side, takes the largest extent as the cube edge and
            // centres the cube on the box. Example with margin m and box (0,0,0)-(4,2,1): edge =
            // 4+2m, origin y = (2+m - m - (4+2m)) * 0.5 = -1-m, so the y span runs from -1-m to
            // 3+m, centred on 1.
            if (bbmin.data[0] <= bbmax.data[0]) /* non-empty scene? */ {
                for (int i = 0; i < 3; i++) /* add margins to octree */ {
                    bbmin.data[i] -= OCONV.OMARGIN;
                    bbmax.data[i] += OCONV.OMARGIN;
                }
                for (int i = 0; i < 3; i++) /* find maximum dimension */ {
                    if (bbmax.data[i] - bbmin.data[i] > OCTREE.thescene.cusize) {
                        OCTREE.thescene.cusize = bbmax.data[i] - bbmin.data[i];
                    }
                }
                for (int i = 0; i < 3; i++) /* around center point */ {
                    // The sum of max and min is twice the box centre; subtracting the edge and
                    // halving gives the corner that keeps the box centred in the cube.
                    OCTREE.thescene.cuorg.data[i] = (bbmax.data[i] + bbmin.data[i] - OCTREE.thescene.cusize) * 0.5;
                }
            }
        } else /* else check scene size */
        {
            for (int i = 0; i < 3; i++) {
                if (bbmin.data[i] < OCTREE.thescene.cuorg.data[i] ||
                        bbmax.data[i] > OCTREE.thescene.cuorg.data[i] + OCTREE.thescene.cusize) {
                    // scene exceeds specified cube; not reported
                }
            }
        }
        // Minimum voxel edge: the cube edge divided by the resolution, less the small tolerance
        // FTINY.
        OCONV.mincusize = OCTREE.thescene.cusize / OCONV.resolu - FVECT.FTINY; /* min. voxel size */
        // Objects are inserted only after the cube is sized, because addobject places them into
        // OCTREE.thescene by its origin and size.
        for (int i = 0; i < OBJECT.nobjects; i++) {
            OCONV.addobject(OCTREE.thescene, i);
        }
        // Merging the tree must follow the insertion of all objects, since it works on the
        // finished cutree.
        OCTREE.thescene.cutree = OCTREE.combine(OCTREE.thescene.cutree);

        /* now the rtrace variables */
        RAYCALLS.shadthresh = 0.1d; // double
        RAYCALLS.shadcert = 0.25d; // double
        RAYCALLS.directrelay = 0; //  int
        RAYCALLS.vspretest = 128; //  int
        RAYCALLS.srcsizerat = 0; //  double
        RAYCALLS.specthresh = 0.3d; //  double
        RAYCALLS.specjitter = 1; //  double
        RAYCALLS.maxdepth = 6; //  int
        RAYCALLS.minweight = 0.01d; //  double
        RAYCALLS.ambacc = 0.3d; //  double
        RAYCALLS.ambres = 32; // int
        RAYCALLS.ambdiv = 256; // int
        RAYCALLS.ambssamp = 64; //  int
        RAYCALLS.thescene = OCTREE.thescene; /* our scene */

        /* fill in view parameters */
        VIEW view = new VIEW();
        view.type = 118;
        view.vp = new FVECT(view_pos[0], view_pos[1], view_pos[2]);
        // The caller's direction is negated, so view_dir is taken as pointing opposite to where
        // the camera looks.
        view.vdir = new FVECT(-view_dir[0], -view_dir[1], -view_dir[2]);
        view.vup = new FVECT(view_up[0], view_up[1], view_up[2]);
        // Both vectors are normalized here, so the caller need not pass unit vectors; they are not
        // made orthogonal to each other.
        FVECT.normalize(view.vdir);
        FVECT.normalize(view.vup);
        view.horiz = horizView;
        view.vert = vertView;

        // The same VIEW is stored for the viewer and passed to IMAGE.setview.
        RVMAIN.ourview = view; /* our view angle */
        IMAGE.setview(view);

        // Resets the handler table to the INITOTYPES defaults; ray_init checks for exactly this to
        // decide whether to install the ray-tracing handlers.
        OTYPES.ot_initotypes(new INITOTYPES.o_default());

        /* open devices and start ray-trace */
        try
        {
            // ray_init must run before rview so the handlers, random sources and light sources are
            // ready.
            ray_init();

            RVIEW.rview();
        }
        catch (IOException ex)
        {
            Logger.getLogger(JRadiance.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /* initialize for ray-trace */
    void ray_init() throws IOException
    {
        // Entry 2 still holding an INITOTYPES default means the ray-tracing handlers are not yet
        // installed; raytrace always resets the table just before, so they are installed on each
        // call.
        if (OTYPES.ofun[2].ofunc instanceof INITOTYPES.o_default) {
            INITOTYPES.initotypes_raytrace();
        }

        // Seeding with 0 gives the same random sequence on every run, so repeated renders of the
        // same scene sample identically.
        RAYCALLS.randsrc = new Random(0);
        URAND.initurand(2048);       /* initialize urand */

        // Records the object count at this point, including the template objects.
        RAYCALLS.nsceneobjs = OBJECT.nobjects;

        RAYCALLS.thescene = OCTREE.thescene;    /* our scene */
        // Marking sources needs the finished object list and the octree, so it runs last.
        SOURCE.marksources();       /* find and mark sources */
    }    

    /**
     * Counter for polygon names ("face" + id), shared across all calls and never reset, so names
     * stay distinct within one run.
     */
    static long id = 0;
    
    /**
     * Gives access to the faces of a Java3D triangle- or quad-based
     * GeometryArray, a face at a time.
     */
    public static class FaceFactory {

        /** vertices per face */
        int vertsPerFace = -1;
        /** the Java3D indexed GeometryArray */
        IndexedGeometryArray igeom = null;
        /** the Java3D GeometryArray */
        GeometryArray geom = null;
        /** the current face */
        int faceIndex = 0;
        /** the number of faces */
        int numFaces = 0;
        /** the coordinates array */
        float[] coordVals = null;
        /** the normals array */
        float[] normVals = null;
        /** the texture coordinates array */
        float[] texCoordVals = null;
        /** the indices array */
        int[] indexVals = null;

        /**
         * provides an object for generating faces from a Java3D GeometryArray
         * object
         */
        FaceFactory(GeometryArray geom) {
            // get the vertex coordinate values
            coordVals = Java3DGeometryUtils.getFloatData("coordinates", geom);
            // get the normal values
            normVals = Java3DGeometryUtils.getFloatData("normals", geom);
            // get the texture coordinate values
            texCoordVals = Java3DGeometryUtils.getFloatData("texturecoordinates", geom);

            // Indexed arrays count faces from the index array; only quad and triangle types set
            // vertsPerFace, other types leave it at -1.
            if (geom instanceof IndexedGeometryArray) {
                igeom = (IndexedGeometryArray) geom;
                // set the number of vertices per face
                if (igeom instanceof IndexedQuadArray) {
                    vertsPerFace = 4;
                } else if (igeom instanceof IndexedTriangleArray) {
                    vertsPerFace = 3;
                }
                // store the vertex indices
                indexVals = Java3DGeometryUtils.getIndices("coordinates", igeom);

                // the number of faces
                numFaces = indexVals.length / vertsPerFace;
            } else {
                // Exactly one of geom and igeom is set, and each face method picks its branch by
                // which one is non-null.
                this.geom = geom;
                // set the number of vertices per face
                if (geom instanceof QuadArray) {
                    vertsPerFace = 4;
                } else if (geom instanceof TriangleArray) {
                    vertsPerFace = 3;
                }
                
                // the number of faces
                numFaces = coordVals.length / (3 * vertsPerFace);
            }
        }

        /**
         * increments the current face
         */
        void nextFace() {
            // increment the current face
            faceIndex++;
        }

        /**
         * returns the vertex texture coordinates of the current face
         * @return the vertex texture coordinates
         */
        double[] faceTexCoords() {
            // no more faces
            if (faceIndex == numFaces) {
                // faceIndex reaching numFaces marks the end; callers loop until null and must call
                // nextFace, because all three face methods read the same current face.
                return null;
            }
            // texture coordinates array
            double[] texCoords = null;

            // non-indexed GeometryArray
            if (geom != null) {
                // Non-indexed data is stored face after face with two components per vertex; face
                // 2 of a triangle array starts at offset 2 * 3 * 2 = 12 and reads entries 12 to
                // 17.
                texCoords = new double[vertsPerFace * 2];
                // storage offset
                int offset = faceIndex * vertsPerFace * 2;

                // process the current face
                for (int i = 0; i < vertsPerFace * 2;) {
                    // assign the two texture coordinate components
                    texCoords[i++] = texCoordVals[offset++];
                    texCoords[i++] = texCoordVals[offset++];
                }
            } else if (igeom != null) {
                // indexed GeometryArray
                texCoords = new double[vertsPerFace * 2];
                // storage offset
                for (int i = 0; i < vertsPerFace; i++) {
                    // Indexed data looks up each vertex through the coordinate index array, so
                    // texture coordinates must share the coordinate indexing. Example: triangle
                    // face 1, vertex 0 uses indexVals[3]; if that is 7, entries 14 and 15 are
                    // read.
                    int offset = faceIndex * vertsPerFace + i;
                    // assign the two texture coordinate components
                    for (int j = 0; j < 2; j++) {
                        texCoords[i * 2 + j] = texCoordVals[indexVals[offset] * 2 + j];
                    }
                }
            }
            // return the vertex texture coordinates
            return texCoords;
        }

        /**
         * returns the vertex normals of the current face
         * @return the vertex normals
         */
        double[] faceNorms() {
            // Same end test as the other face methods.
            if (faceIndex == numFaces) {
                return null;
            }
            double[] normArray = null;

            if (geom != null) {
                normArray = new double[vertsPerFace * 3];
                // Three components per vertex: quad face 1 starts at 1 * 4 * 3 = 12.
                int offset = faceIndex * vertsPerFace * 3;

                for (int i = 0; i < vertsPerFace * 3;) {
                    normArray[i++] = normVals[offset++];
                    normArray[i++] = normVals[offset++];
                    normArray[i++] = normVals[offset++];
                }
            } else if (igeom != null) {
                normArray = new double[vertsPerFace * 3];
                for (int i = 0; i < vertsPerFace; i++) {
                    int offset = faceIndex * vertsPerFace + i;
                    for (int j = 0; j < 3; j++) {
                        // Normals are also reached through the coordinate indices, so an array
                        // with separate normal indices would give the wrong normals here.
                        normArray[i * 3 + j] = normVals[indexVals[offset] * 3 + j];
                    }
                }
            }
            return normArray;
        }

        /**
         * returns the vertex coordinates of the current face
         * @return the vertex coordinates
         */
        double[] faceCoords() {

            // if there are no more faces, return null
            if (faceIndex == numFaces) {
                // Null here ends the loops in createMesh and createObjects.
                return null;
            }
            // vertex coordinates array
            double[] coordArray = null;

            // non-indexed GeometryArray
            if (geom != null) {
                // Each call returns a new array, which the callers overwrite with transformed
                // values without touching coordVals.
                coordArray = new double[vertsPerFace * 3];
                // storage offset
                int offset = faceIndex * vertsPerFace * 3;

                // assign the three vertex coordinate components
                for (int i = 0; i < vertsPerFace * 3;) {
                    coordArray[i++] = coordVals[offset++];
                    coordArray[i++] = coordVals[offset++];
                    coordArray[i++] = coordVals[offset++];
                }

            } else if (igeom != null) {
                // indexed GeometryArray
                coordArray = new double[vertsPerFace * 3];
                // storage offset
                for (int i = 0; i < vertsPerFace; i++) {
                    int offset = faceIndex * vertsPerFace + i;
                    // assign the three vertex coordinate components
                    for (int j = 0; j < 3; j++) {
                        // Vertex i of the face uses index indexVals[faceIndex * vertsPerFace + i]
                        // times 3 to reach its x, y, z.
                        coordArray[i * 3 + j] = coordVals[indexVals[offset] * 3 + j];
                    }
                }

            }
            // return the vertex coordinates
            return coordArray;

        }
    }

    /**
     * Adds the material named materialName that meshes and polygons later look up with
     * MODOBJECT.modifier: for a textured appearance a colorpict modifier named materialName +
     * "_texture" plus a plastic modified by it, otherwise one glass or plastic object with a void
     * modifier.
     */
    static void createMaterial(Appearance app, String materialName)
    {
        int obj = OBJECT.newobject();
        OBJECT.OBJREC objp = OBJECT.objptr(obj);
        objp.omod = -1; /* void modifier */

        objp.oargs.sarg = null;
        objp.oargs.nsargs = 0;

        String mtltype = ".mtl";
        TransparencyAttributes ta = app.getTransparencyAttributes();
        Color3f Ka = new Color3f();
        Color3f Kd = new Color3f();
        Color3f Ks = new Color3f();
        // A texture that is not a Texture2D throws ClassCastException here, which execute catches,
        // skipping the shape.
        Texture2D texture = (Texture2D) app.getTexture();

        Material m = app.getMaterial();


        // Without a Material, Java3D's default Material colours are used.
        if (m == null)
        {
            // A fresh Material supplies Java3D's default colours.
            m = new Material();
        }
        m.getAmbientColor(Ka);
        m.getDiffuseColor(Kd);
        m.getSpecularColor(Ks);

        // Only the red component is tested, but the whole colour is scaled: Kd = (0.95, 0.5, 0.5)
        // becomes (0.19, 0.1, 0.1), while (0.5, 0.95, 0.95) is left as it is.
        if (Kd.x > 0.9)
        {
            System.out.println("Rescaling out-of-range diffuse reflectance Kd = (" + Kd + ")");
            Kd.scale(0.2F);
        }

        if (Ks.x > 0.9)
        {
            System.out.println("Rescaling out-of-range specular reflectance Ks = (" + Ks + ")");
            Ks.scale(0.2F);
        }

        if (texture != null)
        {
            // Level 0 of the texture is registered with DATA under materialName + ".pic", the same
            // name the colorpict arguments below refer to.
            BufferedImage bi = ((ImageComponent2D) texture.getImage(0)).getImage();
            String pictName = materialName + ".pic";
            DATA.getpict(pictName, bi);
            objp.otype = (short) OTYPES.otype("colorpict");
            objp.oname = materialName + "_texture";

            // frac keeps only the fractional part of the mesh's local u and v, so texture
            // coordinates outside 0 to 1 wrap and the image repeats.
            objp.oargs.sarg = new String[]
                    {
                        "red", "green", "blue", pictName, ".", "frac(Lu)", "frac(Lv)"
                    };
            objp.oargs.nsargs = (short) objp.oargs.sarg.length;
            objp.oargs.nfargs = 0;
            objp.oargs.farg = null;
            objp.os = null;
            // The texture modifier is inserted first so the lookup of materialName + "_texture"
            // below can find it.
            MODOBJECT.insertobject(obj);    /* texture modifier */

            obj = OBJECT.newobject();
            objp = OBJECT.objptr(obj);

            // modifier returns -1 for an unknown name; the message is printed and the object is
            // still added.
            if ((objp.omod = MODOBJECT.modifier(materialName + "_texture")) == -1) {
                System.err.print(String.format("(%s): undefined modifier \"%s\"", materialName, materialName));
            }

            objp.otype = (short) OTYPES.otype("plastic");
            objp.oname = materialName;
            // Plastic arguments are diffuse RGB, specularity as the mean of Ks, and roughness 0;
            // Ks = (0.3, 0.6, 0.9) gives a specularity of 0.6.
            objp.oargs.farg = new double[]
                    {
                        Kd.x, Kd.y, Kd.z, (Ks.x + Ks.y + Ks.z) / 3f, 0
                    };
            objp.oargs.nfargs = 5;
        } else if (ta != null && ta.getTransparencyMode() != TransparencyAttributes.NONE
                && ta.getTransparency() > 0f)
        {
            // Active TransparencyAttributes turn the material into glass, using the diffuse colour
            // as transmissivity.
            objp.otype = (short) OTYPES.otype("glass");
            // The transparency value only decides that glass is used; the transmissivity comes
            // from the diffuse colour alone.
            objp.oname = materialName;
            objp.oargs.nfargs = 3;    /* transmissivity */
            objp.oargs.farg = new double[]
                    {
                        Kd.x, Kd.y, Kd.z
                    };
        } else
        {
            objp.otype = (short) OTYPES.otype("plastic");
            objp.oname = materialName;
            objp.oargs.nfargs = 5;
            objp.oargs.farg = new double[]
                    {
                        Kd.x, Kd.y, Kd.z, (Ks.x + Ks.y + Ks.z) / 3f, 0
                    };
        }
        // Each branch leaves objp pointing at the last new object, which is inserted here so its
        // name resolves as a modifier.
        objp.os = null;
        MODOBJECT.insertobject(obj);
    }    

    static void createMesh(String meshName, String materialName, 
        GeometryArray geom, Transform3D totalXform)
    {    
        // Entry count saved so the temporary face objects added while building the mesh can be
        // dropped afterwards.
        int nobjectTmp = OBJECT.nobjects;
        
        FaceFactory fgen = new FaceFactory(geom);

        Point3d coordVal = new Point3d();
        Vector3d normVal = new Vector3d();
        double[] coords;
 
        // Each face becomes one triangle, or two when it is a quad.
        while ((coords = fgen.faceCoords()) != null) {
            
            // Transforms the vertices in place; Point3d.transform applies the translation as well
            // as rotation and scale.
            for (int coordIdx = 0; coordIdx < coords.length / 3; coordIdx++) {

                coordVal.x = coords[3 * coordIdx + 0];
                coordVal.y = coords[3 * coordIdx + 1];
                coordVal.z = coords[3 * coordIdx + 2];
                totalXform.transform(coordVal);
                coords[3 * coordIdx + 0] = coordVal.x;
                coords[3 * coordIdx + 1] = coordVal.y;
                coords[3 * coordIdx + 2] = coordVal.z;
            }
            
            // The first three vertices form the first triangle of every face.
            FVECT p1 = new FVECT(coords[0], coords[1], coords[2]);
            FVECT p2 = new FVECT(coords[3], coords[4], coords[5]);
            FVECT p3 = new FVECT(coords[6], coords[7], coords[8]);
            
            double[] normals = fgen.faceNorms();
            FVECT n1 = null;
            FVECT n2 = null;
            FVECT n3 = null;

            if (normals != null) {
                
                for (int normIdx = 0; normIdx < normals.length / 3; normIdx++) {
                    normVal.x = normals[normIdx * 3 + 0];
                    normVal.y = normals[normIdx * 3 + 1];
                    normVal.z = normals[normIdx * 3 + 2];
                    // Vector3d.transform applies the rotation and scale part only, leaving out
                    // translation; the results are not renormalized.
                    totalXform.transform(normVal);
                    normals[normIdx * 3 + 0] = normVal.x;
                    normals[normIdx * 3 + 1] = normVal.y;
                    normals[normIdx * 3 + 2] = normVal.z;

                }

                n1 = new FVECT(normals[0], normals[1], normals[2]);
                n2 = new FVECT(normals[3], normals[4], normals[5]);
                n3 = new FVECT(normals[6], normals[7], normals[8]);
            }
            
            double[] texcoords = fgen.faceTexCoords();
            double[] t1 = null;
            double[] t2 = null;
            double[] t3 = null;
            
            if (texcoords != null) {
                                        
                t1 = new double[] {texcoords[0], texcoords[1]};
                t2 = new double[] {texcoords[2], texcoords[3]};
                t3 = new double[] {texcoords[4], texcoords[5]};
            }
            
            // The material must already exist; createMaterial runs before this in addShape3D,
            // otherwise -1 is passed to cvtri.
            int mod = MODOBJECT.modifier(materialName);

            CVMESH.cvtri(mod, p1, p2, p3, n1, n2, n3, t1, t2, t3);
            if (coords.length == 12) {
                FVECT p4 = new FVECT(coords[9], coords[10], coords[11]);
                FVECT n4 = normals != null ? new FVECT(normals[9], normals[10], normals[11]) : null;
                double[] t4 = texcoords != null ? new double[] {texcoords[6], texcoords[7]} : null;
                // A quad p1 p2 p3 p4 is split along the p1 to p3 diagonal into p1 p2 p3 and p1 p3
                // p4, keeping the vertex order.
                CVMESH.cvtri(mod, p1, p3, p4, n1, n3, n4, t1, t3, t4);
            }

            fgen.nextFace();
        }
        
        // Mesh bounds are computed once all triangles are in, and the minimum voxel edge is
        // derived from the mesh cube as in raytrace.
        CVMESH.cvmeshbounds();
        OBJ2MESH.mincusize = CVMESH.ourmesh.mcube.cusize / OBJ2MESH.resolu - FVECT.FTINY; /* min. voxel size */

        // Only objects with otype 0 are handed to addface for the mesh octree.
        for (int i = 0; i < OBJECT.nobjects; i++) {
            if (OBJECT.objptr(i).otype == 0) {
                OBJ2MESH.addface(CVMESH.ourmesh.mcube, i);
            }
        }
        // Resetting the count drops every object appended since entry, leaving the materials
        // created earlier and the mesh instance added below.
        OBJECT.nobjects = nobjectTmp;

        CVMESH.ourmesh.mcube.cutree = OCTREE.combine(CVMESH.ourmesh.mcube.cutree);
        
        if (CVMESH.ourmesh.mcube.cutree == -1) {
            // no faces to add; not reported
        }
        
        // Builds the MESH from the data collected since CVMESH.cvinit, which addShape3D calls just
        // before this method.
        MESH mesh = CVMESH.cvmesh();

        int obj = OBJECT.newobject();
        OBJECT.OBJREC objp = OBJECT.objptr(obj);

        if ((objp.omod = MODOBJECT.modifier(materialName)) == -1) {
            System.err.print(String.format("(%s): undefined modifier \"%s\"", materialName, materialName));
        }
        objp.otype = (short) OTYPES.otype("mesh");
        objp.oname = meshName;
        objp.oargs.sarg = null;
        objp.oargs.nsargs = 0;
        objp.oargs.nfargs = 0;
        objp.oargs.farg = null;
        
        MESH.MESHINST ins = new MESH.MESHINST();
        // Vertices were already transformed into place above, so the instance transform is built
        // from no arguments.
        XF.fullxf(ins.x, 0, null);

        if (ins.x.f.sca < 0.0) { /* fix negative scalefactor */
            ins.x.f.sca = -ins.x.f.sca;
            ins.x.b.sca = -ins.x.b.sca;
        }
        ins.msh = mesh;
        objp.os = ins;
        
        MODOBJECT.insertobject(obj);
    }    
        
    /**
     * Adds each face of the geometry as its own polygon object using the material materialName;
     * only coordinates are used, and normals and texture coordinates are ignored.
     */
    static void createObjects(GeometryArray geom, Transform3D totalXform, String materialName)
    {
        FaceFactory fgen = new FaceFactory(geom);

        Point3d coordVal = new Point3d();
        double[] coords;

        while ((coords = fgen.faceCoords()) != null) {
            
            /* Do the transform */            
            for (int coordIdx = 0; coordIdx < coords.length / 3; coordIdx++) {

                coordVal.x = coords[3 * coordIdx + 0];
                coordVal.y = coords[3 * coordIdx + 1];
                coordVal.z = coords[3 * coordIdx + 2];
                totalXform.transform(coordVal);
                coords[3 * coordIdx + 0] = coordVal.x;
                coords[3 * coordIdx + 1] = coordVal.y;
                coords[3 * coordIdx + 2] = coordVal.z;
            }                                    
            /* Append an object to the database */
            int obj = OBJECT.newobject();
            OBJECT.OBJREC objp = OBJECT.objptr(obj);

            if ((objp.omod = MODOBJECT.modifier(materialName)) == -1) {
                System.err.print(String.format("(%s): undefined modifier \"%s\"", materialName, materialName));
            }
            objp.otype = (short) OTYPES.otype("polygon");
            objp.oname = "face" + id++;
            objp.oargs.sarg = null;
            objp.oargs.nsargs = 0;
            // The transformed coordinate array becomes the polygon arguments directly: 9 values
            // for a triangle, 12 for a quad.
            objp.oargs.nfargs = (short) coords.length;
            objp.oargs.farg = coords;
            objp.os = null;
            MODOBJECT.insertobject(obj);
            
            fgen.nextFace();
        }
        // After the loop faceIndex equals the face count.
        System.out.println("Added shape with " + fgen.faceIndex + " faces.");
    }

    // <editor-fold defaultstate="collapsed" desc="RaytraceSubtreeObjectsOp">
    public static class RaytraceSubtreeObjectsOp extends Java3DSceneGraphOperator {

        /** flag to force transform */
        boolean transformFlag = false;
        /**
         * Static, so every instance shares one transform and constructing another operator
         * replaces it for the static addShape3D as well.
         */
        static Transform3D tVal = null;

        /**
         * constructor
         * @param state
         */
        public RaytraceSubtreeObjectsOp(boolean state, Transform3D trVal) {
            super();
            // Copied before inverting so the caller's transform is left unchanged; the inverse
            // maps world coordinates into the raytraced group's frame.
            tVal = new Transform3D(trVal);
            tVal.invert();

            setState(state);
        }

        /**
         * turn the transform flag on or off
         * @param state
         */
        final void setState(boolean state) {
            // set the flag
            transformFlag = state;
        }

        /**
         * returns the Object
         * @param node
         */
        @Override
        public Object execute(Node node) {

            // is this a DynamicShape3D node
            if (node instanceof DynamicShape3D) {

                // its a DynamicShape3D node
                DynamicShape3D shape = (DynamicShape3D) node;

                // Only DynamicShape3D nodes are converted; other leaves handed over by the
                // traversal return null with nothing added.
                try {
                    // add the Shape3D node to the scene
                    addShape3D(shape, transformFlag);
                } catch (Exception e) {
                    // shapes that fail to convert are skipped
                }

            }

            // done
            return null;
        }

        /**
         * adds a Shape3D node to the scene
         * @param shape the Shape3D to be added
         * @param transformed flag set to true if the LocalToVworld transform is used
         * otherwise the transform is made relative to the raytraced group
         */
        public static void addShape3D(Shape3D shape, boolean transformed) {

            // Records appearances already given a material during this call, so each one gets a
            // single material per shape.
            ArrayList<Appearance> written = new ArrayList<Appearance>(1);

            // get all geometries of the Shape3D
            Enumeration<Geometry> geomEnum = shape.getAllGeometries();

            // for each geometry
            while (geomEnum.hasMoreElements()) {

                // get the next geometry
                Geometry geom = geomEnum.nextElement();

                // get the transform
                Transform3D totalXForm = new Transform3D();
                // World transform of the shape; when not transformed it is premultiplied by tVal
                // so points end up relative to the raytraced group.
                shape.getLocalToVworld(totalXForm);
                if (!transformed) {
                    totalXForm.mul(tVal, totalXForm);
                }

                Appearance appearance = shape.getAppearance();
                String mtlString = null;
                	            
		boolean makeMesh = false;
                // The appearance is replaced by the one CacheManager returns, and the material
                // name is the absolute value of its hash, so appearances with equal hashes share a
                // name.
                appearance = CacheManager.putAppearance(appearance);
                String materialName = "" + Math.abs(CacheManager.getAppearanceHash(appearance).intValue());
                
                // Only when the appearance is not yet in written are a material and a mesh made;
                // later geometries using it become separate polygons.
                if (written.contains(appearance) == false) {
                    written.add(appearance);
                    createMaterial(appearance, materialName);
                    Texture2D texture = (Texture2D) appearance.getTexture();
                    makeMesh = true;
                }

                String name = "";

                if (shape.getParent() != null) {
                    name += shape.getParent().getUserData();
                }

                // process geometry
                if (makeMesh) {
                    // cvinit must precede createMesh, which collects the triangles into the mesh
                    // named here.
                    String meshName = materialName + "_mesh";
                    CVMESH.cvinit(meshName);
                    createMesh(meshName, materialName, (GeometryArray) geom, totalXForm);
                    
                } else {
                    // process geometry (create a new face object)
                    createObjects((GeometryArray) geom, totalXForm, materialName);
                }
                
            } // there are no more geometries
        }
    }// end of RaytraceSubtreeObjectsOp 
    // </editor-fold>
}
