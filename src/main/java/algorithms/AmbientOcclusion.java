package algorithms;

import collision.rapid.RAPID;
import collision.rapid.RAPIDCollisionPair;
import collision.rapid.RAPIDModel;

import datastructures.j3d.surface.DynamicShape3D;

import javax.media.j3d.Group;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;

/**
 * Static class which, when given a DynamicShape3D and a scene graph, will compute
 * an ambient occlusion value for every vertex in the shape.
 *
 */
public class AmbientOcclusion {

    /**
     *
     * @param root The root of the scene graph
     * @param shape The DynamicShape3D for which to compute the AO weight
     * @param samples The total number of samples to take
     * @param radius The radius of the sampling triangles placed around each vertex
     */
    public static void computeAmbientOcclusion(BranchGroup root, DynamicShape3D shape, int samples, float radius) {
        System.out.println("Processing shape: " + shape.hashCode());

        AmbientOcclusionCollideOp collider = new AmbientOcclusionCollideOp();

        Geometry geometry = shape.getGeometry();

        // Only indexed triangle geometry is processed; any other geometry type leaves the shape
        // and its appearance untouched.
        if(geometry instanceof IndexedTriangleArray) {
            IndexedTriangleArray itris = (IndexedTriangleArray)geometry;
            int[] indices = Java3DGeometryUtils.getIndices("coordinates", itris);
            float[] coords = Java3DGeometryUtils.getFloatData("coordinates", itris);
            float[] normalRefs = Java3DGeometryUtils.getFloatData("normals", itris);
            // The samples are taken along the vertex normals, so a mesh without them is left as it
            // is.
            if(normalRefs == null)
                return;
            float[] colorRefs = Java3DGeometryUtils.getFloatData("colors_3", itris);
            float[] texCoordRefs = Java3DGeometryUtils.getFloatData("texture_2", itris);
            // Filled by the copy loop below; one float array per existing vertex attribute.
            float[][] vertexAttrRefs = new float[itris.getVertexAttrCount()][0];
            int vertexAttributeCount = itris.getVertexAttrCount() ;
            Object[][] vertexAttrs = new Object[vertexAttributeCount][0];
            // The extra slot holds the per-vertex occlusion attribute, which is stored as a single
            // float, so its size is set to 1 after the existing sizes are read.
            int[] vertexAttributeDims = new int[vertexAttributeCount + 1]; // + 1 for the ambient occlusion attribute
            itris.getVertexAttrSizes(vertexAttributeDims);
            vertexAttributeDims[vertexAttributeDims.length - 1] = 1;

            // copy the vertex attributes
            for(int vertAttrIdx = 0; vertAttrIdx < vertexAttributeCount; vertAttrIdx++) {
                vertexAttrRefs[vertAttrIdx]= Java3DGeometryUtils.getFloatData("vertexAttributes", itris, vertAttrIdx);
            }
            // Rebuilds the geometry with room for one more vertex attribute; the new array shares
            // the coordinate index list, so every per-vertex array below is indexed with the same
            // indices.
            IndexedTriangleArray newITris = new IndexedTriangleArray(itris.getVertexCount(),
            itris.getVertexFormat() | 0x1000, // enable vertex attributes
            1, new int[] {0},
            vertexAttributeCount + 1,
            vertexAttributeDims,
            indices.length);
            Java3DUtils.setStandardPermissions(newITris);
            Java3DGeometryUtils.setFloatData("coordinates", coords, newITris);
            newITris.setCoordinateIndices(0, indices);
            if(normalRefs != null) {
                Java3DGeometryUtils.setFloatData("normals", normalRefs,  newITris);
                newITris.setNormalIndices(0, indices);
            }
            if(colorRefs != null) {
                Java3DGeometryUtils.setFloatData("colors_3", colorRefs, newITris);
                newITris.setColorIndices(0, indices);
            }
            if(texCoordRefs != null) {
                Java3DGeometryUtils.setFloatData("texture_2", texCoordRefs, newITris);
                newITris.setTextureCoordinateIndices(0, 0, indices);
            }

            // copy all vertex attributes over
            for(int attrIndex = 0; attrIndex < vertexAttributeCount; attrIndex++) {
                    Java3DGeometryUtils.setFloatData("vertexAttributes",  vertexAttrRefs[attrIndex],  newITris, attrIndex);
                    newITris.setVertexAttrIndices(attrIndex, 0, indices);
            }
            Random rand = new Random();
            // One occlusion value per vertex, not per index, and -1 marks a vertex that has not
            // been computed yet.
            float[] occlusions = new float[coords.length/3];
            Arrays.fill(occlusions, -1);
            Transform3D trans = new Transform3D();
            // Vertices are in local coordinates, but the collision tests run in world space, so
            // the shape's local-to-world transform is applied to every sample point.
            shape.getLocalToVworld(trans);

            // Walks the index list, so a vertex shared by several triangles is visited more than
            // once; only the first visit stores its value.
            for(int i = 0; i < indices.length; i++) { // for every vertex
                // Prints progress roughly every tenth of the index list; the float comparison only
                // matches when the index falls exactly on a tenth.
                if(i % (indices.length/10.0f) == 0) {
                    System.out.println((i/(float)indices.length) * 100.0f+("% done"));
                }
                int index = indices[i];
                Point3d start = new Point3d(coords[3*index], coords[3*index+1], coords[3*index+2]); // vertex position
                Vector3d normal = new Vector3d(normalRefs[3*index], normalRefs[3*index+1], normalRefs[3*index+2]); // vertex normal
                Vector3d offset = new Vector3d(normal);
                // Moves the start point off the surface along the normal so the sample triangles
                // do not immediately collide with the shape's own face.
                offset.scale(0.01);
                start.add(offset);
                trans.transform(start);
                // Accumulates the occluded angle across all samples of this vertex, not only the
                // current one.
                double angle = 0.0;
                for(int j = 0; j < samples; j++) { // for every sample in PI/samples increments
                    // Theta steps evenly over half a turn: with samples = 4 it takes 0, PI/4, PI/2
                    // and 3PI/4.
                    double theta = Math.PI*(float)j/samples;
                    double phi = rand.nextDouble()*Math.PI/2.0;
                    Vector3d n = new Vector3d(normal);
                    Transform3D localRot = new Transform3D();
                    Vector3d t = null;
                    // A tangent is built from the normal, but the general formula gives a zero
                    // vector when the normal lies along z, so that case uses a fixed axis instead.
                    if(n.epsilonEquals(new Vector3d(0,0,1), 0.0000001)) {
                        t = new Vector3d(1,0,0);
                    } else  if(n.epsilonEquals(new Vector3d(0,0,-1), 0.0000001)) {
                        t = new Vector3d(-1,0,0);
                    }else {
                        t = new Vector3d(-normal.y,normal.x,0);
                    }
                    // rotate the tangent around the normal by theta
                    AxisAngle4d nAxisRot = new AxisAngle4d(normal, theta);
                    localRot.set(nAxisRot);
                    localRot.transform(t);
                    Vector3d temp1 = new Vector3d();
                    // The cross product gives a direction perpendicular to both the normal and the
                    // rotated tangent, and it is then scaled to the sampling radius.
                    temp1.cross(normal, t);
                    temp1.normalize();

                    temp1.scale(radius);
                    Vector3d temp2 = new Vector3d(temp1);

                    // create a vector around the tangent by rotating the vector
                    // obtained by rotating the tangent around the normal
                    AxisAngle4d tAxisRot = new AxisAngle4d(t, Math.PI/samples);
                    localRot.set(tAxisRot);
                    localRot.transform(temp2);

                    // With samples sectors, the fan covers samples * PI/samples radians, which is
                    // a full half turn.
                    for(int sector = 0; sector < samples; sector++) { // create mini-triangles
                        Vector3d innerV1 = new Vector3d(temp1);
                        Vector3d innerV2 = new Vector3d(temp2);
                        // Only direction vectors are transformed here, so the result is then added
                        // to the start point, which is already in world space.
                        trans.transform(innerV1);
                        trans.transform(innerV2);
                        innerV1.add(start);
                        innerV2.add(start);
                        angle += computeTriangleOcclusion(start,
                                new Point3d(innerV1),
                                new Point3d(innerV2),
                                0,
                                root,
                                collider);
                        temp1 = new Vector3d(temp2);
                        localRot.transform(temp2);

                    }
                }

                // Normalises the summed angle by samples * PI, the maximum sweep, so the result is
                // 1 when nothing is hit and approaches 0 when everything is.
                double occ = 1.0 - (angle/(samples*Math.PI));

                if(occlusions[index] == -1)
                    occlusions[index] = (float)occ;
            }
            // The occlusion array goes into the attribute slot that was reserved after the copied
            // attributes.
            Java3DGeometryUtils.setFloatData("vertexAttributes", occlusions, newITris, vertexAttributeCount);
            newITris.setVertexAttrIndices(vertexAttributeCount, 0, indices);
            shape.setGeometry(newITris);

            // modify shader appearance to accept a new vertex attribute
            Appearance appearance = shape.getAppearance();
            // Only shader appearances receive the new attribute name; other appearances keep the
            // geometry change but no binding.
            if(appearance instanceof ShaderAppearance) {
                ShaderAppearance app = (ShaderAppearance)appearance;
                String[] attrNames = ((ShaderAppearance)appearance).getShaderProgram().getVertexAttrNames();
                boolean hasOcclusion = false;
                int length = 0;
                // A program with no attribute names yet results in a name list containing only the
                // occlusion name.
                if(attrNames != null)
                {
                    for(int i = 0; i < attrNames.length; i++)
                    {
                        if(attrNames[i].equalsIgnoreCase("vOcclusion"))
                        {
                            hasOcclusion = true;
                            break;
                        }
                    }
                    length = attrNames.length;
                }
                if(!hasOcclusion) {
                    // Names bind to the geometry's attribute slots by position, so vOcclusion takes
                    // the slot after the attributes the geometry already had.
                    String[] newNames = new String[vertexAttributeCount + 1];
                    if(length > 0)
                        System.arraycopy(attrNames, 0, newNames, 0, Math.min(length, vertexAttributeCount));
                    newNames[newNames.length - 1] = "vOcclusion";
                    Locale locale = shape.getLocale();
                    // The root is detached before the program's attribute names are changed and is
                    // then re-added to the shape's locale.
                    root.detach();
                    ((ShaderAppearance)appearance).getShaderProgram().setVertexAttrNames(newNames);
                    locale.addBranchGraph(root);
                }
            }
        }

    }

    /**
     * Maximum recursion depth for subdividing a colliding triangle; each level halves the
     * triangle, so depth 2 gives up to four leaves.
     */
    private static int maxDepth = 2;

    /**
     * Computes the amount of occlusion caused by a triangle
     * @param p1 First vertex of the triangle
     * @param p2 Second vertex of the triangle
     * @param p3 Third vertex of the triangle
     * @param curDepth The subdivision depth thus far
     * @param root The root of the scene graph
     * @param collider A collider operator
     * @return The total angle of occlusion for the given triangle (and its descendants accumulated)
     */
    private static double computeTriangleOcclusion(Point3d p1, Point3d p2, Point3d p3, int curDepth, BranchGroup root,
                                                   AmbientOcclusionCollideOp collider) {
        RAPIDModel triangle = new RAPIDModel();
        triangle.BeginModel();
        triangle.AddTri(new Vector3d(p1), new Vector3d(p2), new Vector3d(p3), 0);
        triangle.EndModel();
        // Resetting the triangle also clears the collision flag, so each call to this method tests
        // only its own triangle.
        collider.setTriangleModel(triangle);

        // The value 4 is passed straight to the scene-graph traversal.
        collider.executeOnSubtree(root, 4);

        if(collider.hasCollisions()) {
            if(curDepth == maxDepth) {
               Vector3d v1 = new Vector3d(p3);
               v1.sub(p1);
               Vector3d v2 = new Vector3d(p2);
               v2.sub(p1);
               return Math.abs(v1.angle(v2));
            }
            Point3d midPoint = new Point3d(p2);
            midPoint.interpolate(p3, 0.5);
            double angle = computeTriangleOcclusion(p1, p2, midPoint, curDepth + 1, root, collider);
            angle += computeTriangleOcclusion(p1, midPoint, p3, curDepth + 1, root, collider);
            return angle;
        }
        return 0;
    }

    /**
     * An operator which determines whether a triangle model intersects the DynamicShape3D objects of a scene graph
     */
    public static class AmbientOcclusionCollideOp extends Java3DSceneGraphOperator {
        /**
         * The search stops at the first colliding shape, because the flag is stored at position 0
         * and read only from there.
         */
        Group subTreeRoot = null;
        int contactFlag = 2;
        ArrayList<DynamicShape3D> targets = null;
        ArrayList<Boolean> collisionInfoList = null;

        RAPIDModel qTri = null;

        AmbientOcclusionCollideOp() {
            collisionInfoList = new ArrayList<Boolean>();
            // The list always keeps a flag at position 0, so hasCollisions can read it without a
            // size check.
            collisionInfoList.add(new Boolean(false));

            targets = new ArrayList<DynamicShape3D>();
            // add an empty shape
            targets.add(new DynamicShape3D());
        }

        AmbientOcclusionCollideOp(RAPIDModel qTri) {
            this();
            this.qTri = qTri;
        }

        public void setTriangleModel(RAPIDModel qTri) {
            this.qTri = qTri;
            collisionInfoList.clear();
            collisionInfoList.add(Boolean.valueOf(false));
        }

        @Override
        public Object execute(Node node) {
            // Nodes listed in targets are ignored; the node is cast to Shape3D for the lookup.
            if(targets.size() == 0 || targets.contains((Shape3D)node)) {
                return null;
            }
            DynamicShape3D newshape = null;

            if(node instanceof DynamicShape3D) {
                newshape = (DynamicShape3D)node;
                RAPIDModel model2 = newshape.getCollisionModel();
                // Shapes without a collision model are skipped.
                if (model2 == null)
                    return null;
                GeometryArray geom = (GeometryArray) newshape.getGeometry();
                if (geom instanceof IndexedTriangleArray) {
                    RAPID cEngine = new RAPID();
                    Transform3D tModel1 = new Transform3D();
                    Transform3D tModel2 = new Transform3D();
                    // The query triangle is already in world coordinates, so its transform is the
                    // identity, while the target uses its local-to-world transform.
                    tModel1.setIdentity();
                    newshape.getLocalToVworld(tModel2);
                    RAPIDModel model1 = qTri;
                    cEngine.RAPID_Collide(tModel1, model1, tModel2, model2);
                    Boolean ci = collisionInfoList.get(0);
                    ArrayList<RAPIDCollisionPair> collisions = new ArrayList<RAPIDCollisionPair>();

                    RAPIDCollisionPair[] collisionPairs = cEngine.getCollisions();
                    // The collision pairs are collected into a local list that is not used
                    // afterwards.
                    for (int collisionIdx = 0; collisionIdx < cEngine.getNumCollisions(); collisionIdx++) {
                        collisions.add(collisionPairs[collisionIdx]);
                    }
                    if(cEngine.RAPID_num_contacts > 0) {
                        // Inserts true at the front; earlier entries shift back and only position
                        // 0 is ever read.
                        collisionInfoList.add(0, Boolean.valueOf(true));
                    }
                }
                else
                    System.out.print("Cannot collide with model having class " +
                            geom.getClass() + ".");
            }
            return null;
        }

        public boolean hasCollisions() {
            return collisionInfoList.get(0).booleanValue();
        }
    }
}
