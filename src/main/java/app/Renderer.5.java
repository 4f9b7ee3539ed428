package app;
import algorithms.LevelsetGenerator;
import datastructures.j3d.surface.DynamicShape3D;
import gui.j3d.MouseTransformAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Leaf;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import utils.Java3DUtils;

/**
 * Java3D canvas that also splits, level-sets and measures the point datasets hung under
 * per-dataset spin transform groups, and places the camera over them.
 */
public class Renderer extends Canvas3D {
    public RendererApplication renderApp;
    // Plane Normal Stuff
    BranchGroup interfaceGroup = null;

    /**
     * Splits every PointArray shape of dataset setnum by the plane in interfaceGroup. Points
     * strictly on the positive side stay in the original shape; points on or behind the plane go
     * into a new shape, returned under a fresh BranchGroup that the caller must attach. Returns
     * null when no plane is set, no normal can be found, or every point falls on one side.
     */
    public BranchGroup divideDataset(int setnum) {
        BranchGroup negPts = null;
        if (interfaceGroup == null) {
            System.out.println("No plane specified, this is necessary for planar division");
            return negPts;
        }
        BranchGroup branchParent = searchTree(setnum);
        Vector shapeVector = saveGroup(branchParent);
        TransformGroup spinTg = searchTransformTree(setnum);  // Spin Group 
        // The branch is detached while its shapes are rebuilt and is always re-added to spinTg
        // before returning, including on the early aborts below.
        branchParent.detach();
        for (int i = 0; i < shapeVector.size(); i++) {
            Shape3D newshape = (Shape3D) shapeVector.elementAt(i);
            GeometryArray geom = (GeometryArray) newshape.getGeometry();
            String XStr = new String(geom.getClass().toString());

            if (XStr.endsWith(".TriangleArray")) {
                System.out.println("Can't divide TriangleArrays yet");
            }
        
            if (XStr.endsWith(".PointArray")) {
                //Get normal of plane described in interfaceGroup
                TransformGroup iTransGrp = (TransformGroup) interfaceGroup.getChild(0);
                Enumeration shape_enum = iTransGrp.getAllChildren();
                while (shape_enum.hasMoreElements()) {
                    Shape3D ishape = (Shape3D) shape_enum.nextElement();
                    Transform3D TotalXForm = new Transform3D();
                    // The plane geometry lies in its own local frame, so its vertices go to world
                    // space before the normal is taken; otherwise the plane would be compared
                    // against world-space data points in the wrong frame.
                    ishape.getLocalToVworld(TotalXForm);

                    GeometryArray planeGeom = (GeometryArray) ishape.getGeometry();
                    Point3d[] coordinates = new Point3d[planeGeom.getVertexCount()];
                    for (int j = 0; j < planeGeom.getVertexCount(); j++) {
                        coordinates[j] = new Point3d();
                    }

                    planeGeom.getCoordinates(0, coordinates);
                    for (int j = 0; j < coordinates.length; j++) {
                        TotalXForm.transform(coordinates[j]); // I transform the points I just got from Local->World coordinates
                        System.out.println(coordinates[j]);
                    }
                    Vector3d e1 = new Vector3d(); //e1 and e2 are vectors along two sides of the plane
                    e1.sub(coordinates[0], coordinates[1]);
                    e1.normalize();
                    Vector3d e2 = new Vector3d();
                    Vector3d planeNorm = new Vector3d(); // This is the plane normal vector
                    // With a nonzero cross product the dot with e1 is always near zero, so the
                    // loop normally ends after one pass. It keeps going only when the cross
                    // product is degenerate, for example when points 0, 1 and 2 are collinear, and
                    // then tries points 3, 4 and so on as the second edge.
                    int index = 2;  //In case first 3 points fall on a line, loop until there is a complete set
                    do {
                        e2.sub(coordinates[0], coordinates[index++]);
                        e2.normalize();
                        planeNorm.cross(e1, e2);
                        planeNorm.normalize();
                    } while (index < coordinates.length && Math.abs(planeNorm.dot(e1)) > 1e-6);

                    // This test also fires when a valid normal is found using the last vertex as
                    // the second edge, because index has then reached the length. A plane given by
                    // exactly three vertices therefore always aborts here.
                    if (index == coordinates.length) {
                        System.out.println("Couldn't compute normal vector -- aborting.");
                        spinTg.addChild(branchParent);
                        return negPts;
                    }
                    Vector3d ptvec = new Vector3d();
                    //We can now use the plane equation to calculate d
                    ptvec.set(coordinates[0]);
                    // This is d in n·p = d. For example, with normal (0,0,1) and a point at z = 2,
                    // d is 2, and any point with z > 2 counts as positive.
                    double distance = planeNorm.dot(ptvec); //d should be the same no matter what point on the plane
                    System.out.println("Found normal " + planeNorm + " distance " + distance);

                    // I need to transform the shape below so that it is in the Virtual World coordinate frames
                    newshape.getLocalToVworld(TotalXForm);
                    //Divide Points
                    coordinates = new Point3d[geom.getVertexCount()];
                    for (int j = 0; j < geom.getVertexCount(); j++) {
                        coordinates[j] = new Point3d();
                    }
                    geom.getCoordinates(0, coordinates);

                    boolean pospt[] = new boolean[coordinates.length];
                    int numpos = 0;
                    Point3d Xcoord = new Point3d();
                    for (int j = 0; j < coordinates.length; j++) {
                        // Only the copy in Xcoord is transformed. The stored coordinates stay
                        // local, so both new shapes keep their original local frame.
                        TotalXForm.transform(coordinates[j], Xcoord);
                        //Now do the dot product using Xcoord and plane equation                  
                        ptvec.set(Xcoord);
                        double f_xyz = ptvec.dot(planeNorm) - distance;
                        // The comparison is strict, so points lying exactly on the plane (f_xyz of
                        // 0) go to the negative set.
                        if (f_xyz > 0) {
                            pospt[j] = true;
                            numpos++;
                        } else {
                            pospt[j] = false;
                        }
                    }
                    //Now we insert them into an array, pospts and negpts
                    Point3d[] poscoords = new Point3d[numpos];
                    Point3d[] negcoords = new Point3d[coordinates.length - numpos];
                    Vector3f[] normals = null;
                    Vector3f[] posnorms = null;
                    Vector3f[] negnorms = null;
                    boolean splitNormals;
                    // Normals are split alongside the points only when the source carries them;
                    // the new arrays copy the source format so the two halves stay consistent.
                    if ((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) {
                        splitNormals = false;
                    } else {
                        splitNormals = true;
                        normals = new Vector3f[geom.getVertexCount()];
                        for (int j = 0; j < geom.getVertexCount(); j++) {
                            normals[j] = new Vector3f();
                        }
                        geom.getNormals(0, normals);
                        posnorms = new Vector3f[numpos];
                        negnorms = new Vector3f[coordinates.length - numpos];
                    }

                    int pos_idx = 0;
                    int neg_idx = 0;
                    for (int j = 0; j < coordinates.length; j++) {
                        if (pospt[j]) {
                            if (splitNormals) {
                                posnorms[pos_idx] = new Vector3f(normals[j]);
                            }
                            poscoords[pos_idx++] = new Point3d(coordinates[j]);
                        } else {
                            if (splitNormals) {
                                negnorms[neg_idx] = new Vector3f(normals[j]);
                            }
                            negcoords[neg_idx++] = new Point3d(coordinates[j]);
                        }
                    }
                    // An empty half would mean a zero-length PointArray, so the data is left
                    // untouched instead.
                    if (neg_idx == 0 || pos_idx == 0) {
                        System.out.println("All points lie on one side of this plane. No division done.");
                        spinTg.addChild(branchParent);
                        return negPts;
                    } else {
                        System.out.print("Divide created a set of " + pos_idx + " points");
                        System.out.println(" and a set of " + neg_idx + " points");

                        PointArray npts;
                        if (splitNormals) {
                            npts = new PointArray(poscoords.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
                        } else {
                            npts = new PointArray(poscoords.length, GeometryArray.COORDINATES);
                        }
                        npts.setCoordinates(0, poscoords);
                        if (splitNormals) {
                            npts.setNormals(0, posnorms);
                        }
                        // The numeric capabilities match those set on the level-set arrays below;
                        // both split halves get the same set so later code can read and replace
                        // their data alike. The normal-related ones are added only when normals
                        // exist.
                        npts.setCapability(18);
                        npts.setCapability(17);
                        npts.setCapability(8);
                        npts.setCapability(0);
                        npts.setCapability(1);
                        if (splitNormals) {
                            npts.setCapability(4);
                            npts.setCapability(5);
                        }
                        // The original shape is reused for the positive half so it keeps its
                        // place, appearance and identity in the scene.
                        newshape.setGeometry(npts);
                        negPts = new BranchGroup();
                        negPts.setCapability(12);
                        negPts.setCapability(13);
                        negPts.setCapability(14);
                        negPts.setCapability(17);
                        negPts.setCapability(11);
                        // Make a new shape to hold the negative points
                        DynamicShape3D neg_shape = new DynamicShape3D();
                        Java3DUtils.setStandardPermissions(neg_shape);
                        if (splitNormals) {
                            npts = new PointArray(negcoords.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
                        } else {
                            npts = new PointArray(negcoords.length, GeometryArray.COORDINATES);
                        }
                        npts.setCoordinates(0, negcoords);
                        if (splitNormals) {
                            npts.setNormals(0, negnorms);
                        }
                        npts.setCapability(18);
                        npts.setCapability(17);
                        npts.setCapability(8);
                        npts.setCapability(0);
                        npts.setCapability(1);
                        if (splitNormals) {
                            npts.setCapability(4);
                            npts.setCapability(5);
                        }
                        neg_shape.setGeometry(npts);
                        Appearance a = new Appearance();
                        Java3DUtils.setStandardPermissions(a);
                        PointAttributes pta = new PointAttributes();
                        pta.setPointSize(1.0F);
                        pta.setCapability(0);
                        pta.setCapability(1);
                        a.setPointAttributes(pta);
                        neg_shape.setAppearance(a);
                        // Only one negative group is kept: if the plane group holds several
                        // shapes, or the dataset several PointArrays, each pass overwrites negPts
                        // and earlier ones are lost to the caller.
                        negPts.addChild(neg_shape);
                    }
                }
            } else {
                System.out.println("Can't divide datatype " + XStr + " yet");
            }
        }
        spinTg.addChild(branchParent); // We removed the parent from its place before. Now we put it right back into position.
        return negPts;
    }

    /**
     * Builds an inside and an outside level-set shape for each PointArray in dataset setnum and
     * returns them in one new BranchGroup, or null if the set holds no point arrays. The caller
     * must attach the group.
     */
    public BranchGroup getLevelSets(int setnum) {
        BranchGroup negPts = null;
        BranchGroup branchParent = searchTree(setnum);
        Vector shapeVector = saveGroup(branchParent);
        TransformGroup spinTg = searchTransformTree(setnum);  // Spin Group 
        branchParent.detach();
        for (int i = 0; i < shapeVector.size(); i++) {
            Shape3D newshape = (Shape3D) shapeVector.elementAt(i);
            GeometryArray geom = (GeometryArray) newshape.getGeometry();
            String XStr = new String(geom.getClass().toString());
            if (XStr.endsWith(".TriangleArray")) {
                System.out.println("Can't extract levelsets from TriangleArrays yet");
            }
            if (XStr.endsWith(".PointArray")) {
                Point3d[] coordinates = new Point3d[geom.getVertexCount()];
                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                geom.getCoordinates(0, coordinates);
                // The level-set generator needs per-point normals, so a shape without them gets
                // estimated normals installed first, along with a fresh 1-pixel point appearance.
                if ((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) {
                    geom = estimateShapeNormals(newshape);
                    newshape.setGeometry(geom);

                    Appearance a = new Appearance();
                    Java3DUtils.setStandardPermissions(a);
                    PointAttributes pta = new PointAttributes();
                    pta.setPointSize(1.0F);
                    pta.setCapability(0);
                    pta.setCapability(1);
                    a.setPointAttributes(pta);
                    newshape.setAppearance(a);

                    Java3DUtils.setStandardPermissions(newshape);
                }
                Vector3f[] normals = new Vector3f[geom.getVertexCount()];
                for (int j = 0; j < geom.getVertexCount(); j++) {
                    normals[j] = new Vector3f();
                }
                geom.getNormals(0, normals);
                // Now we need to make a new shape to put our levelsets into
                if (negPts == null) {
                    negPts = new BranchGroup();
                }
                Java3DUtils.setStandardPermissions(negPts);
                DynamicShape3D inside_level = new DynamicShape3D();
                Java3DUtils.setStandardPermissions(inside_level);
                DynamicShape3D outside_level = new DynamicShape3D();
                Java3DUtils.setStandardPermissions(outside_level);
                // This allocation is replaced by the generator's result. Both returned rows are
                // taken to have as many points as the input, since the arrays below are sized by
                // coordinates.length.
                Point3d[][] levels = new Point3d[2][coordinates.length];
                LevelsetGenerator levelgen = new LevelsetGenerator();
                levels = levelgen.getLevelSets(coordinates, normals);
                PointArray inside_pts = new PointArray(coordinates.length, GeometryArray.COORDINATES);
                inside_pts.setCoordinates(0, levels[0]);
                inside_pts.setCapability(18);
                inside_pts.setCapability(17);
                inside_pts.setCapability(8);
                inside_pts.setCapability(0);
                inside_pts.setCapability(1);
                PointArray outside_pts = new PointArray(coordinates.length, GeometryArray.COORDINATES);
                outside_pts.setCoordinates(0, levels[1]);
                outside_pts.setCapability(18);
                outside_pts.setCapability(17);
                outside_pts.setCapability(8);
                outside_pts.setCapability(0);
                outside_pts.setCapability(1);
                inside_level.setGeometry(inside_pts);
                Appearance a_inside = new Appearance();
                Java3DUtils.setStandardPermissions(a_inside);
                // Inside points are magenta and outside points cyan, so the two level sets can be
                // told apart.
                ColoringAttributes colorattr_inside = new ColoringAttributes(1.0F, 0.0F, 1.0F, 2);
                colorattr_inside.setCapability(0);
                colorattr_inside.setCapability(1);
                colorattr_inside.setCapability(2);
                colorattr_inside.setCapability(3);
                a_inside.setColoringAttributes(colorattr_inside);
                PointAttributes pta_inside = new PointAttributes();
                pta_inside.setPointSize(1.0F);
                pta_inside.setCapability(0);
                pta_inside.setCapability(1);
                a_inside.setPointAttributes(pta_inside);
                inside_level.setAppearance(a_inside);



                negPts.addChild(inside_level);


                outside_level.setGeometry(outside_pts);
                Appearance a_outside = new Appearance();
                Java3DUtils.setStandardPermissions(a_outside);
                ColoringAttributes colorattr_outside = new ColoringAttributes(0.0F, 1.0F, 1.0F, 2);
                colorattr_outside.setCapability(0);
                colorattr_outside.setCapability(1);
                colorattr_outside.setCapability(2);
                colorattr_outside.setCapability(3);
                a_outside.setColoringAttributes(colorattr_outside);
                PointAttributes pta_outside = new PointAttributes();
                pta_outside.setPointSize(1.0F);
                pta_outside.setCapability(0);
                pta_outside.setCapability(1);
                a_outside.setPointAttributes(pta_outside);
                outside_level.setAppearance(a_outside);
                negPts.addChild(outside_level);

            } else {
                System.out.println("Can't compute levelsets for datatype " + XStr + " yet");
            }
        }
        spinTg.addChild(branchParent); // We removed the parent from its place before. Now we put it right back into position.
        return negPts;

    }

    /**
     * Fills positions[i] with the center of each group and returns the diagonal length of the box
     * that encloses them all. Centers come from getDataCenterXYZ where it gives one, and from
     * world bounding boxes otherwise. positions must already hold a Point3d for every entry of
     * bgs.
     */
    public static double getObjectScaleAndPosition(BranchGroup[] bgs, Point3d[] positions, Point3d boundingBoxMidpoint) {
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        Bounds boundsArray[] = new Bounds[bgs.length];
        Vector shapeVector = null;
        BoundingBox lglobalBounds = null;
        Point3d maxXYZ = new Point3d();
        Point3d minXYZ = new Point3d();
        for (int i = 0; i < bgs.length; i++) {
            datacenter = getDataCenterXYZ(bgs[i]);
            if (datacenter == null) {
                // When there is no stored data center, the midpoint of the shapes' world bounds is
                // used instead. For example, bounds from (0,0,0) to (2,4,6) give (1,2,3).
                shapeVector = saveLink(bgs[i]);
                lglobalBounds = computeBoundingBox(shapeVector);
                lglobalBounds.getUpper(maxXYZ);
                lglobalBounds.getLower(minXYZ);
                positions[i].set(maxXYZ);
                positions[i].add(minXYZ);
                positions[i].scale(0.5);
            } else {
                // maxXYZ and minXYZ are rebound to new points here, so a later iteration's
                // getUpper/getLower writes into whatever these calls returned.
                maxXYZ = getMaxXYZ(bgs[i], true);
                minXYZ = getMinXYZ(bgs[i], true);
                positions[i].set(datacenter);


                lglobalBounds = new BoundingBox(minXYZ, maxXYZ);
            }
            boundsArray[i] = lglobalBounds;
        }
        lglobalBounds = new BoundingBox(boundsArray);
        lglobalBounds.getUpper(maxXYZ);
        lglobalBounds.getLower(minXYZ);

        // The scale is the length of the box diagonal. For example, a box from (0,0,0) to (3,4,0)
        // gives a scale of 5.
        double scale = maxXYZ.distance(minXYZ);

        if (boundingBoxMidpoint != null) {
            boundingBoxMidpoint.set(maxXYZ);
            boundingBoxMidpoint.add(minXYZ);
            boundingBoxMidpoint.scale(0.5);
        }
        return scale;
    }

    /**
     * Returns the union of the world-space bounds of every Leaf in the collection, or null when it
     * holds no Leaf.
     */
    public static BoundingBox computeBoundingBox(Collection shapeCollection) {
        Transform3D shapeTrans = new Transform3D();
        double scale = 1.0;
        BoundingBox globalBounds = null;
        ArrayList boundsList = new ArrayList();
        for (Iterator shapeIter = shapeCollection.iterator(); shapeIter.hasNext();) {
            Object shapeObj = shapeIter.next();
            if (shapeObj instanceof Leaf) {
                Leaf myShape = (Leaf) shapeObj;
                Bounds shapeBounds = myShape.getBounds();
                myShape.getLocalToVworld(shapeTrans);
                // Each leaf's bounds are local and must be moved to world space so that bounds
                // from different transforms can be combined.
                shapeBounds.transform(shapeTrans);
                boundsList.add(shapeBounds);
            }
        }
        if (boundsList.size() > 0) {
            Bounds allBounds[] = (Bounds[]) boundsList.toArray(new Bounds[0]);
            globalBounds = new BoundingBox(allBounds);
        }
        return (globalBounds);
    }

    /**
     * Like getObjectScaleAndPosition for a single group, but the extent uses noise-filtered
     * extremes. position receives the center before any translation is applied.
     */
    public static double getNoisyObjectScaleAndPosition(BranchGroup bg, Point3d position) {
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        Transform3D objTransform = new Transform3D();
        bg.getLocalToVworld(objTransform);
        Vector3d objTransformTranslation = new Vector3d();
        objTransform.get(objTransformTranslation);

        datacenter = getDataCenterXYZ(bg);
        position.set(datacenter);
        Point3d MaxXYZ = getMaxXYZFilterNoise(bg, true);
        Point3d MinXYZ = getMinXYZFilterNoise(bg, true);
        // This adds to the point getDataCenterXYZ returned, after it was already copied into
        // position.
        datacenter.add(objTransformTranslation);

        double scale = MaxXYZ.distance(MinXYZ);
        return scale;
    }

    /**
     * Returns the larger of the combined x and y extents of all groups and writes the midpoint of
     * their combined box into boundingBoxMidpoint, which must not be null.
     */
    public double computeObjectsScalesAndPositions(BranchGroup[] bgs, Point3d[] positions, Point3d boundingBoxMidpoint) {
        Vector3f shapeScale = new Vector3f();
        Vector maxXYZ = new Vector();
        Vector minXYZ = new Vector();
        Vector objectCenters = new Vector();
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        double maxDimension = 0.0;
        double sphereRadius = 0.0;

        int setnum = 0;
        for (int i = 0; i < bgs.length; i++) {
            BranchGroup branchParent = bgs[i];
            BranchGroup[] bgs2 = {branchParent};
            // The same datacenter object is refilled for every group, so objectCenters holds one
            // shared point repeated, holding the last group's center.
            Point3d[] pts = {datacenter};
            getObjectScaleAndPosition(bgs2, pts, null);
            objectCenters.add(datacenter);
            Point3d MaxXYZ = getMaxXYZ(branchParent, true);
            Point3d MinXYZ = getMinXYZ(branchParent, true);
            maxXYZ.add(MaxXYZ);
            minXYZ.add(MinXYZ);
        }
        Point3d groupMaxXYZ = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        Point3d groupMinXYZ = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point3d groupCenter = new Point3d(0.0, 0.0, 0.0);
        for (int i = 0; i < maxXYZ.size(); i++) {
            groupCenter.add((Point3d) objectCenters.get(i));
            Point3d temp1 = (Point3d) maxXYZ.get(i);
            Point3d temp2 = (Point3d) minXYZ.get(i);
            if (groupMaxXYZ.x < temp1.x) {
                groupMaxXYZ.x = temp1.x;
            }
            if (groupMinXYZ.x > temp2.x) {
                groupMinXYZ.x = temp2.x;
            }
            if (groupMaxXYZ.y < temp1.y) {
                groupMaxXYZ.y = temp1.y;
            }
            if (groupMinXYZ.y > temp2.y) {
                groupMinXYZ.y = temp2.y;
            }
            if (groupMaxXYZ.z < temp1.z) {
                groupMaxXYZ.z = temp1.z;
            }
            if (groupMinXYZ.z > temp2.z) {
                groupMinXYZ.z = temp2.z;
            }
        }
        // An empty bgs gives a division by zero here, leaving groupCenter as NaN.
        groupCenter.scale(1.0 / maxXYZ.size());
        // Calculate the size of the vertex data
        Point3d length = new Point3d();
        length.x = groupMaxXYZ.x - groupMinXYZ.x;
        length.y = groupMaxXYZ.y - groupMinXYZ.y;
        length.z = groupMaxXYZ.z - groupMinXYZ.z;
        //now find the maximum to find which plane has the largest distance
        if (length.x > length.y) {
            sphereRadius = length.x;
        } else {
            sphereRadius = length.y;
        }
        if (length.z > sphereRadius) {
            sphereRadius = length.z;
        }
        // Only x and y are used. For example, extents of 4, 3 and 10 return 4, not 10.
        maxDimension = Math.max(length.x, length.y);
        boundingBoxMidpoint.set(groupMaxXYZ);
        boundingBoxMidpoint.add(groupMinXYZ);
        boundingBoxMidpoint.scale(0.5);
        return maxDimension;
    }

    public TransformGroup getCameraTransformGroup() {
        return (TransformGroup) getVirtualUniverse().getView().getViewPlatform().getParent();
    }


    /**
     * The mouse adapter is told both the new and the current camera transforms before viewTG is
     * set.
     */
    public void setCameraOrientation(Vector3f viewDir, Vector3f upDir) {
        // Compute the camera position transform necessary to view the objects from
        // some vector and orient it to have the up vector point up.
        Transform3D[] transforms = getCameraRotationTransform(viewDir, upDir);
        Transform3D cameraPosTransform = transforms[0];
        Transform3D cameraPosTransform2 = transforms[1];

        MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();
        mta.changeViewingPlane(cameraPosTransform2, cameraPosTransform);

        TransformGroup viewTG = getCameraTransformGroup();
        // viewTG gets the pre-rotation transform (transforms[1]); the rotated one is passed only
        // to the mouse adapter.
        viewTG.setTransform(cameraPosTransform2);

        if (mta.isCamera()) {
            mta.updateTransform(viewTG, 0);
        }

    }

    /**
     * Returns {rotated camera transform, copy of current camera transform}. upDir and viewDir
     * should be unit length and perpendicular, or the matrix built from them is not a rotation.
     */
    public Transform3D[] getCameraRotationTransform(Vector3f viewDir, Vector3f upDir) {
        Matrix3f rMatrix = new Matrix3f();
        Vector3f rightDir = new Vector3f();
        // right = up × view, which gives a right-handed frame with view as the third axis.
        rightDir.cross(upDir, viewDir);
        rMatrix.setColumn(0, rightDir);
        rMatrix.setColumn(1, upDir);
        rMatrix.setColumn(2, viewDir);

        Transform3D newOrientation = new Transform3D();
        newOrientation.set(rMatrix);

        TransformGroup viewTG = getCameraTransformGroup();
        Transform3D cameraPosTransform = new Transform3D();
        Transform3D cameraPosTransform2 = new Transform3D();

        viewTG.getTransform(cameraPosTransform);
        cameraPosTransform2.set(cameraPosTransform);
        cameraPosTransform.invert();
        // The new orientation is applied in the camera's inverted frame, then inverted back, so
        // the rotation happens about the scene side rather than about the camera's own axes.
        cameraPosTransform.mul(newOrientation, cameraPosTransform);
        cameraPosTransform.invert();
        Transform3D rtTrans[] = new Transform3D[2];
        rtTrans[0] = cameraPosTransform;
        rtTrans[1] = cameraPosTransform2;
        return rtTrans;
    }


    /**
     * Collects the branch groups of the given dataset numbers and frames the camera on them with a
     * factor of 1.0.
     */
    public void setCameraView(int[] datasets) {
        int setnum = 0;
        BranchGroup[] bgs = new BranchGroup[datasets.length];
        for (int i = 0; i < datasets.length; i++) {
            setnum = datasets[i];
            BranchGroup branchParent = searchTree(setnum);
            bgs[i] = branchParent;
        }
        setCameraView(bgs, 1.0);
    }

}
