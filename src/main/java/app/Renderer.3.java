package app;
import algorithms.Tesselator;
import datastructures.j3d.surface.DynamicShape3D;

import editing.SharpSurfaceEditor;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import math.Matrix;
import math.rbf.RadialBasis3DMesh;
import math.rbf.RadialBasis3DSet;
import math.rbf.RadialBasisFunction;
import math.rbf.RadialBasisFunctions3D;
import math.rbf.RadialBasisType;

import utils.ColorMapUtils;
import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;

/**
 * The actual realization of the Canvas3D that renders the surface.
 *
 * @see        Canvas3D
 */
public class Renderer extends Canvas3D {

    /**
     * Returns the minimum x,y and z values for the surface being displayed, filtering out any noise using stds
     *
     * @param branchParent BranchGroup being operated on
     * @param transform if true, the local to world transform will be taken into account in computing the min
     * @return a Point3d containing the min x, y, and z values
     */
    public static Point3d getMinXYZFilterNoise(BranchGroup branchParent, boolean transform) {
        // group shapes
        Vector shapeVector = saveGroup(branchParent);
        // Starting at positive infinity lets any real value replace it; with no shapes the result
        // stays infinite in every axis.
        Point3d MinXYZ = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Point3d MinXYZ_new = null;
        Point3d[] coordinates = null;
        GeometryArray geom;

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            coordinates = new Point3d[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j] = new Point3d();
            }
            Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
            double[] disTocenter = new double[coordinates.length];
            // The center is recomputed inside the loop for each shape, though it depends only on
            // branchParent.
            Point3d datacenter = getDataCenterXYZ(branchParent);
            for (int j = 0; j < coordinates.length; j++) {
                disTocenter[j] = coordinates[j].distance(datacenter);
            }
            double mean = ColorMapUtils.computeMean(disTocenter);
            double std = ColorMapUtils.computeStdDeviation(disTocenter, mean);
            // filter out the ones out of std range
            ArrayList ptInStd = new ArrayList();
            for (int j = 0; j < coordinates.length; j++) {
                // Only distances strictly within one standard deviation of the mean are kept; when
                // all distances are equal, std is 0 and no point passes.
                if (disTocenter[j] < mean + std && disTocenter[j] > mean - std) {
                    ptInStd.add(coordinates[j]);
                }
            }
            Point3d[] coordinates_new = new Point3d[ptInStd.size()];
            ptInStd.toArray(coordinates_new);
            // The transform is applied after filtering, so noise is judged in local coordinates.
            if (transform) {
                Transform3D objTransform = new Transform3D();
                branchParent.getLocalToVworld(objTransform);
                for (int j = 0; j < coordinates_new.length; j++) {
                    objTransform.transform(coordinates_new[j]);
                }
            }
            // If a shape keeps no points, the result of getMinXYZ for an empty array is what gets
            // merged here.
            MinXYZ_new = Java3DUtils.getMinXYZ(coordinates_new);
            if (MinXYZ_new.x < MinXYZ.x) {
                MinXYZ.x = MinXYZ_new.x;
            }
            if (MinXYZ_new.y < MinXYZ.y) {
                MinXYZ.y = MinXYZ_new.y;
            }
            if (MinXYZ_new.z < MinXYZ.z) {
                MinXYZ.z = MinXYZ_new.z;
            }
        }
        return MinXYZ;
    }

    /**
     * Returns the maximum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @return a Point3d containing the max x, y, and z values
     */
    public static Point3d getMaxXYZ(BranchGroup branchParent) {
        return getMaxXYZ(branchParent, false);
    }

    /**
     * Returns the maximum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @param transform if true, the local to world transform will be taken into account in computing the max
     * @return a Point3d containing the max x, y, and z values
     */
    public static Point3d getMaxXYZ(BranchGroup branchParent, boolean transform) {
        //group shapes
        Vector shapeVector = saveGroup(branchParent);
        // Starting at negative infinity lets any real value replace it; with no shapes or no
        // GeometryArray geometry the result stays at negative infinity.
        Point3d MaxXYZ = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        Point3d MaxXYZ_new = null;
        Point3d[] coordinates = null;
        GeometryArray geomArray;
        Geometry geom;

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            // Shapes whose geometry is not a GeometryArray are ignored rather than cast.
            if (geom instanceof GeometryArray) {
                geomArray = (GeometryArray) geom;
                coordinates = new Point3d[geomArray.getVertexCount()];
                for (int j = 0; j < geomArray.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArray);
                if (transform) {
                    Transform3D objTransform = new Transform3D();
                    // The local to world transform is only valid while the branch is live and has
                    // the matching read capability.
                    branchParent.getLocalToVworld(objTransform);
                    for (int j = 0; j < geomArray.getVertexCount(); j++) {
                        objTransform.transform(coordinates[j]);
                    }
                }
                MaxXYZ_new = Java3DUtils.getMaxXYZ(coordinates);
                if (MaxXYZ_new.x > MaxXYZ.x) {
                    MaxXYZ.x = MaxXYZ_new.x;
                }
                if (MaxXYZ_new.y > MaxXYZ.y) {
                    MaxXYZ.y = MaxXYZ_new.y;
                }
                if (MaxXYZ_new.z > MaxXYZ.z) {
                    MaxXYZ.z = MaxXYZ_new.z;
                }
            }
        }
        return MaxXYZ;
    }

    /**
     * Returns the minimum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @return a Point3d containing the min x, y, and z values
     */
    public static Point3d getMinXYZ(BranchGroup branchParent) {
        return getMinXYZ(branchParent, false);
    }

    /**
     * Returns the minimum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @param transform if true, the local to world transform will be taken into account in computing the min
     * @return a Point3d containing the min x, y, and z values
     */
    public static Point3d getMinXYZ(BranchGroup branchParent, boolean transform) {
        // group shapes
        Vector shapeVector = saveGroup(branchParent);
        Point3d MinXYZ = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Point3d MinXYZ_new = null;
        Point3d[] coordinates = null;
        GeometryArray geomArr;
        Geometry geom;

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            // Shapes whose geometry is not a GeometryArray are ignored rather than cast.
            if (geom instanceof GeometryArray) {
                geomArr = (GeometryArray) geom;
                coordinates = new Point3d[geomArr.getVertexCount()];
                for (int j = 0; j < geomArr.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArr);
                if (transform) {
                    Transform3D objTransform = new Transform3D();
                    branchParent.getLocalToVworld(objTransform);
                    for (int j = 0; j < geomArr.getVertexCount(); j++) {
                        objTransform.transform(coordinates[j]);
                    }
                }
                MinXYZ_new = Java3DUtils.getMinXYZ(coordinates);
                if (MinXYZ_new.x < MinXYZ.x) {
                    MinXYZ.x = MinXYZ_new.x;
                }
                if (MinXYZ_new.y < MinXYZ.y) {
                    MinXYZ.y = MinXYZ_new.y;
                }
                if (MinXYZ_new.z < MinXYZ.z) {
                    MinXYZ.z = MinXYZ_new.z;
                }
            }
        }
        return MinXYZ;
    }

    public void removeDataCenterXYZ(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        removeDataCenterXYZ(branchParent);
        // The view is reset after recentering since the data moved under it.
        setViewingTransform(setnum);
    }

    /**
     * Shifts every shape's coordinates so that the data center lies at the origin.
     *
     * @param branchParent BranchGroup being operated on
     */
    public void removeDataCenterXYZ(BranchGroup branchParent) {
        Point3d[] coordinates = null;
        Vector shapeVector = saveGroup(branchParent);
        // The center is computed once before any shape moves, so every shape is shifted by the
        // same offset.
        Point3d datacenter = getDataCenterXYZ(branchParent);
        Group spinTg = ((Group) branchParent.getParent());

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            Point3d pt = new Point3d();
            // The branch is detached before its geometry is rewritten and added back to the same
            // parent afterwards; this runs once per shape, so the branch is detached and
            // reattached repeatedly.
            branchParent.detach();
            coordinates = new Point3d[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j] = new Point3d();
            }

            Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
            for (int j = 0; j < geom.getVertexCount(); j++) {
                // Subtracting the center moves it to the origin, e.g. a vertex at (5,3,1) with
                // center (2,2,0) becomes (3,1,1).
                coordinates[j].sub(datacenter);
            }
            Java3DGeometryUtils.universalSetCoordinates(coordinates, geom);
            ((Shape3D) shapeVector.elementAt(i)).setGeometry(geom);
            spinTg.addChild(branchParent);
        }
    }

    public void flipCoordinates(int setnum, boolean Xflag, boolean Yflag, boolean Zflag) {
        BranchGroup branchParent = searchTree(setnum);
        flipCoordinates(branchParent, Xflag, Yflag, Zflag);
    }

    /**
     * Mirrors every shape's coordinates along each axis whose flag is set.
     *
     * @param branchParent BranchGroup being operated on
     * @param Xflag negate x coordinates
     * @param Yflag negate y coordinates
     * @param Zflag negate z coordinates
     */
    public void flipCoordinates(BranchGroup branchParent, boolean Xflag, boolean Yflag, boolean Zflag) {
        Point3d[] coordinates = null;
        Vector shapeVector = saveGroup(branchParent);
        Point3d datacenter = getDataCenterXYZ(branchParent);
        // The parent is cast to TransformGroup here, so this fails with a ClassCastException if
        // the branch hangs under another Group kind.
        TransformGroup spinTg = ((TransformGroup) branchParent.getParent());

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            Point3d pt = new Point3d();
            branchParent.detach();
            coordinates = new Point3d[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j] = new Point3d();
            }

            Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
            // Flipping an odd number of axes mirrors the shape, which also turns triangle winding
            // inside out; normals are not changed here.
            for (int j = 0; j < geom.getVertexCount(); j++) {
                if (Xflag) {
                    coordinates[j].x *= -1;
                }
                if (Yflag) {
                    coordinates[j].y *= -1;
                }
                if (Zflag) {
                    coordinates[j].z *= -1;
                }
            }
            Java3DGeometryUtils.universalSetCoordinates(coordinates, geom);
            ((Shape3D) shapeVector.elementAt(i)).setGeometry(geom);
            spinTg.addChild(branchParent);
        }
    }

    public void flipNormals(int dataset) {
        flipNormals(new int[]{dataset});
    }

    public void flipNormals(int[] datasets) {
        BranchGroup[] bgs = new BranchGroup[datasets.length];
        for (int k = 0; k < datasets.length; k++) {
            BranchGroup branchParent = searchTree(datasets[k]);
            bgs[k] = branchParent;
        }
        flipNormals(bgs);
    }

    public void flipNormals(BranchGroup[] bgs) {
        FlipNormalsOp normalsOp = new FlipNormalsOp();
        // The second argument is passed straight to Java3DSceneGraphOperator.executeOnSubtrees.
        normalsOp.executeOnSubtrees(bgs, 4);
    }

    /**
     * Negates the normals of each visited Shape3D and reverses the winding order of indexed geometry.
     */
    class FlipNormalsOp extends Java3DSceneGraphOperator {

        /**
         * Declared but not read in execute.
         */
        ArrayList<Appearance> iteratedApp = new ArrayList<Appearance>();

        @Override
        public Object execute(Node node) {

            if (node instanceof Shape3D) {

                Shape3D newshape = (Shape3D) node;
                GeometryArray geom = (GeometryArray) newshape.getGeometry();

                // Without ALLOW_NORMAL_WRITE the write below would throw once the geometry is
                // live, so such shapes are skipped with a message.
                if (geom.getCapability(GeometryArray.ALLOW_NORMAL_WRITE)) {
                    Vector3f[] curNormals = new Vector3f[geom.getVertexCount()];
                    for (int j = 0; j < geom.getVertexCount(); j++) {
                        curNormals[j] = new Vector3f();
                    }

                    // Passing null for coordinates reads only the normals into curNormals.
                    Java3DGeometryUtils.universalGetCoordinates((Point3f[]) null, curNormals, geom);
                    for (int j = 0; j < geom.getVertexCount(); j++) {
                        if (j == 0) {
                            System.out.println(curNormals[j]);
                        }
                        curNormals[j].x *= -1;
                        curNormals[j].y *= -1;
                        curNormals[j].z *= -1;
                    }
                    Java3DGeometryUtils.universalSetCoordinates((Point3f[]) null, curNormals, geom);

                    if (geom instanceof IndexedGeometryArray) {

                        IndexedGeometryArray igeom = (IndexedGeometryArray) geom;
                        int numIndices;
                        int[] indices;
                        int[] newIndices;

                        numIndices = igeom.getIndexCount();
                        indices = new int[numIndices];
                        igeom.getCoordinateIndices(0, indices);
                        newIndices = new int[numIndices];
                        for (int i = 0; i < indices.length; i++) {
                            // Reversing the whole index list reverses each triangle's winding, so
                            // front faces stay consistent with the negated normals. With indices
                            // 0,1,2,3,4,5 the result is 5,4,3,2,1,0.
                            newIndices[newIndices.length - 1 - i] = indices[i];
                        }
                        // Coordinate, normal and texture indices get the same reversed list so
                        // every vertex keeps its matching attributes.
                        igeom.setCoordinateIndices(0, newIndices);
                        igeom.setNormalIndices(0, newIndices);
                        igeom.setTextureCoordinateIndices(0, 0, newIndices);

                    }
                } else {
                    System.out.println("Cannot change normals for current object in tree, must set ALLOW_NORMAL_WRITE flag.");
                }
            }
            return null;
        }
    }

    public BranchGroup generateRadialBasis(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        return generateRadialBasis(branchParent);
    }

    /**
     * Fits a thin-plate radial basis function to outward-facing surface points and tesselates its zero iso-surface.
     *
     * @param branchParent BranchGroup being operated on
     * @return a BranchGroup holding the generated surface
     */
    public BranchGroup generateRadialBasis(BranchGroup branchParent) {
        Vector shapeVector = saveGroup(branchParent);

        Vector<Point3d> coordinates = new Vector<Point3d>();
        Vector<Vector3f> normals = new Vector<Vector3f>();
        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            Point3d[] shapeCoordinates = null;
            Vector3f[] shapeNormals = null;

            // preallocate arrays and populate
            shapeCoordinates = new Point3d[geom.getVertexCount()];
            shapeNormals = new Vector3f[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                shapeCoordinates[j] = new Point3d();
                shapeNormals[j] = new Vector3f();
            }

            Java3DGeometryUtils.universalGetCoordinates(shapeCoordinates, shapeNormals, geom);
            for (int j = 0; j < geom.getVertexCount(); j++) {
                // Vector.contains uses Point3d.equals, so only exactly equal coordinates are
                // merged; each kept point keeps the normal of its first occurrence.
                if (!coordinates.contains(shapeCoordinates[j])) {  // filter out redundancies
                    coordinates.add(shapeCoordinates[j]);
                    normals.add(shapeNormals[j]);
                }
            }
        }

        int numberOfPoints = coordinates.size();
        System.out.println("number of points " + numberOfPoints);
        // maxValue and minValue start at plus and minus ten million and collect a single range
        // over all three axes, not one per axis.
        double maxValue = -10000000;
        double minValue = 10000000;
        // get the center of the object
        Point3d center = getDataMidpointXYZ(branchParent);
        // keep the points whose normals face away from the center
        ArrayList outerPoints = new ArrayList();
        ArrayList outerNormal = new ArrayList();
        for (int i = 0; i < numberOfPoints; i++) {
            Point3d pt = coordinates.get(i);
            Vector3f normal = normals.get(i);
            // This mutates the Point3d stored in coordinates in place, so the points handed on
            // below are relative to the midpoint, not the original positions.
            pt.sub(center);
            Vector3f disV = new Vector3f((float) pt.x, (float) pt.y, (float) pt.z);
            double f = disV.dot(normal);
            // A positive dot product means the normal points away from the midpoint; points on
            // faces turned inward, or exactly tangent, are dropped.
            if (f > 0) {
                outerPoints.add(pt);
                outerNormal.add(normal);
            }
        }
        int numberOfRbfPoints = 200;

        // Integer division: fewer than 200 outer points gives step 0, so every sample reads index
        // 0; with no outer points at all, get(0) throws. With 1000 points, step is 5 and samples
        // are indices 0, 5, ..., 995.
        int step = outerPoints.size() / numberOfRbfPoints;
        // record all the rdPoints and their gradients
        RadialBasis3DMesh[] meshRd = new RadialBasis3DMesh[numberOfRbfPoints];
        for (int i = 0; i < numberOfRbfPoints; i++) {
            Point3d point = (Point3d) outerPoints.get(i * step);
            Vector3f normal = (Vector3f) outerNormal.get(i * step);
            meshRd[i] = new RadialBasis3DMesh();
            meshRd[i].Location = new Point3d(point.x, point.y, point.z);
            meshRd[i].Normal = new Point3d(normal.x, normal.y, normal.z);
            if (point.x > maxValue) {
                maxValue = point.x;
            }
            if (point.y > maxValue) {
                maxValue = point.y;
            }
            if (point.z > maxValue) {
                maxValue = point.z;
            }

            if (point.x < minValue) {
                minValue = point.x;
            }
            if (point.y < minValue) {
                minValue = point.y;
            }
            if (point.z < minValue) {
                minValue = point.z;
            }

        }

        double normalDistance = .1;
        RadialBasisFunctions3D rdGenerator = new RadialBasisFunctions3D();
        RadialBasis3DSet rdSet = rdGenerator.GenerateSet(meshRd, normalDistance);
        double[] fset = new double[rdSet.Fset.size()];
        for (int i = 0; i < fset.length; i++) {
            fset[i] = rdSet.Fset.get(i).doubleValue();
        }
        Point3d[] rset = new Point3d[rdSet.Rset.size()];
        for (int i = 0; i < rset.length; i++) {
            rset[i] = new Point3d();
            rset[i].x = rdSet.Rset.get(i).x;
            rset[i].y = rdSet.Rset.get(i).y;
            rset[i].z = rdSet.Rset.get(i).z;
        }
        Matrix lambdas = rdGenerator.CalculateLambdas(rset, fset, RadialBasisType.Thinplate, .1, .01);
        RadialBasisFunction EDT = new RadialBasisFunction(lambdas, rset, RadialBasisType.Thinplate, .1, .01);

        // These bounds come from the untransformed geometry and are fetched after the sampling
        // above, for the iso-surface search region.
        Point3d maxP = getMaxXYZ(branchParent);
        Point3d minP = getMinXYZ(branchParent);

        EDT.setBoundMax(maxP);
        EDT.setBoundMin(minP);

        Tesselator surfacegen = new Tesselator();
        // Rectangular space
        double cubesize = 4;
        // The surface is taken where the fitted function equals zero, i.e. where the sampled
        // points lie.
        double isoContourValue = 0;

        IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, EDT);
        Java3DUtils.setStandardPermissions(polygonSurface);

        DynamicShape3D dtShape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(dtShape);
        Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
        dtShape.setAppearance(brownAppearance);

        dtShape.setGeometry(polygonSurface);

        BranchGroup dtBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(dtBG);
        dtBG.addChild(dtShape);
        return dtBG;
    }

    public void rotXCoordinates(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        rotXCoordinates(branchParent);
    }

    /**
     * Rotates the coordinates of every shape by -90 degrees about the x axis.
     * @param branchParent BranchGroup being operated on
     */
    public void rotXCoordinates(BranchGroup branchParent) {
        Vector shapeVector = saveGroup(branchParent);
        Transform3D rotateX = new Transform3D();
        // Rotating by -pi/2 about x maps (x,y,z) to (x,z,-y); normals are not rotated with the
        // coordinates.
        rotateX.rotX(-Math.PI / 2);

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            // Without ALLOW_COORDINATE_WRITE the shape is skipped and only a message is printed.
            if (geom.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE)) {
                Point3f[] coordinates3f = new Point3f[geom.getVertexCount()];

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates3f[j] = new Point3f();
                }

                Java3DGeometryUtils.universalGetCoordinates(coordinates3f, geom);

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    rotateX.transform(coordinates3f[j]);
                }
                Java3DGeometryUtils.universalSetCoordinates(coordinates3f, geom);

            } else {
                System.out.println("Cannot change normals for current object in tree, must set ALLOW_COORDINATE_WRITE flag.");
            }
        }
    }

    public void rotYCoordinates(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        rotYCoordinates(branchParent);
    }

    /**
     * Rotates the coordinates of every shape by -90 degrees about the y axis.
     * @param branchParent BranchGroup being operated on
     */
    public void rotYCoordinates(BranchGroup branchParent) {
        Vector shapeVector = saveGroup(branchParent);
        Transform3D rotateY = new Transform3D();
        // Rotating by -pi/2 about y maps (x,y,z) to (-z,y,x); normals are left unchanged.
        rotateY.rotY(-Math.PI / 2);

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            if (geom.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE)) {
                Point3f[] coordinates3f = new Point3f[geom.getVertexCount()];

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates3f[j] = new Point3f();
                }

                Java3DGeometryUtils.universalGetCoordinates(coordinates3f, geom);

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    rotateY.transform(coordinates3f[j]);
                }
                Java3DGeometryUtils.universalSetCoordinates(coordinates3f, geom);

            } else {
                System.out.println("Cannot change normals for current object in tree, must set ALLOW_COORDINATE_WRITE flag.");
            }
        }
    }

    public void rotZCoordinates(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        rotZCoordinates(branchParent);
    }

    /**
     * Rotates the coordinates of every shape by -90 degrees about the z axis.
     * @param branchParent BranchGroup being operated on
     */
    public void rotZCoordinates(BranchGroup branchParent) {
        Vector shapeVector = saveGroup(branchParent);
        Transform3D rotateZ = new Transform3D();
        // Rotating by -pi/2 about z maps (x,y,z) to (y,-x,z); normals are left unchanged.
        rotateZ.rotZ(-Math.PI / 2);

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            if (geom.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE)) {
                Point3f[] coordinates3f = new Point3f[geom.getVertexCount()];

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates3f[j] = new Point3f();
                }

                Java3DGeometryUtils.universalGetCoordinates(coordinates3f, geom);

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    rotateZ.transform(coordinates3f[j]);
                }
                Java3DGeometryUtils.universalSetCoordinates(coordinates3f, geom);

            } else {
                System.out.println("Cannot change normals for current object in tree, must set ALLOW_COORDINATE_WRITE flag.");
            }
        }
    }
}
