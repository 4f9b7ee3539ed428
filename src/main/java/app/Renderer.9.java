package app;
import algorithms.PolynomialFit;
import algorithms.SharpEstimator;
import algorithms.SurfaceGenerator;

import com.sun.j3d.utils.geometry.Cylinder;

import datastructures.Curve2D;
import datastructures.SharpSurfaceProcessor;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import math.Matrix;
import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class Renderer extends Canvas3D {

    private static class ObjectFileMaterial {
        public Color3f Ka = null;
        public Color3f Kd = null;
        public Color3f Ks = null;
        public int illum = -1;
        public float Ns = -1;
        public Texture2D t = null;
        public boolean transparent;

        public ObjectFileMaterial() {}
    }

    public BranchGroup estimateAxisofSymmetry(int setnum) {
        int numpoints;
        int i, j;

        Point3d coordinates[] = null;
        Vector3f normals[] = null;
        Point3d icoordinates[] = null;
        Vector3f inormals[] = null;

        GeometryArray geom;
        IndexedGeometryArray igeom;

        BranchGroup sBG = null;

        BranchGroup branchParent = searchTree(setnum);
        TransformGroup spinTg = searchTransformTree(setnum);

        Transform3D Xform = new Transform3D();

        spinTg.getTransform(Xform);
        Xform.getScale();

        Vector shapeVector = saveGroup(branchParent);
        // The point count is three per triangle, or the raw point count when the set has no
        // polygons.
        numpoints = getNumPolygons(setnum) * 3;
        if (numpoints == 0) {
            numpoints = getNumPoints(setnum);
        }

        System.out.println("Translating data centroid to origin for Euclidean invariant estimation");
        // The centroid is removed once for the whole set; the datacenter read afterwards is still
        // subtracted from each shape's coordinates.
        removeDataCenterXYZ(setnum);

        Point3d datacenter = Renderer.getDataCenterXYZ(branchParent);
        branchParent.detach();
        for (i = 0; i < shapeVector.size(); i++) {
            igeom = null;
            Shape3D newshape = (Shape3D) shapeVector.elementAt(i);
            GeometryArray oldgeom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            geom = oldgeom;

            Object userdata = newshape.getUserData();
            SharpSurfaceProcessor surfaceProcessor = null;
            if (userdata != null && userdata instanceof SharpSurfaceProcessor) {
                surfaceProcessor = (SharpSurfaceProcessor) userdata;
            }

            if (geom instanceof IndexedGeometryArray) {
                igeom = (IndexedGeometryArray) geom;
                // Indexed geometry is expanded into a flat array for estimation, while the indexed
                // original is kept so that it can be transformed and written back.
                geom = Java3DGeometryUtils.generateGeometryArray(igeom);
            }

            if (geom instanceof TriangleArray || geom instanceof PointArray) {

                if (geom instanceof PointArray) {
                    if ((geom.getVertexFormat() & GeometryArray.NORMALS) != GeometryArray.NORMALS) {
                        // Estimate the normals of these points
                        GeometryArray newgeom = this.estimateShapeNormals(newshape);
                        newshape.setGeometry(newgeom);
                        geom = newgeom;

                        Appearance a = new Appearance();
                        Java3DUtils.setStandardPermissions(a);
                        PointAttributes pta = new PointAttributes();
                        pta.setPointSize(1.0f);
                        pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
                        pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                        a.setPointAttributes(pta);
                        newshape.setAppearance(a);
                        Java3DUtils.setStandardPermissions(newshape);

                    }
                }

                // Get the coordinates and normals
                coordinates = new Point3d[geom.getVertexCount()];
                normals = new Vector3f[geom.getVertexCount()];
                for (j = 0; j < geom.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                    normals[j] = new Vector3f();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);
                // translate data centroid to origin
                for (j = 0; j < coordinates.length; j++) {
                    coordinates[j].x -= datacenter.x;
                    coordinates[j].y -= datacenter.y;
                    coordinates[j].z -= datacenter.z;
                }

                if (igeom != null) {
                    icoordinates = new Point3d[igeom.getVertexCount()];
                    inormals = new Vector3f[igeom.getVertexCount()];
                    for (j = 0; j < igeom.getVertexCount(); j++) {
                        icoordinates[j] = new Point3d();
                        inormals[j] = new Vector3f();
                    }
                    Java3DGeometryUtils.universalGetCoordinates(icoordinates, inormals, igeom);

                    // translate data centroid to origin
                    for (j = 0; j < icoordinates.length; j++) {
                        icoordinates[j].x -= datacenter.x;
                        icoordinates[j].y -= datacenter.y;
                        icoordinates[j].z -= datacenter.z;
                    }

                }
                SharpEstimator se = new SharpEstimator();
                int solution_number;
                solution_number = 1;

                Vector3d q0 = new Vector3d();
                Vector3d v = new Vector3d();
                Vector3d r;
                double axisangle[] = new double[4];
                Vector3d planenormal = new Vector3d(0, 0, 1);

                Transform3D rotator2 = new Transform3D();
                Transform3D rotcentroid = new Transform3D();
                AxisAngle4d Rotateaxis;
                Quat4d qRotateaxis;
                r = new Vector3d();

                double ptInit[] = new double[4];
                double[] param;
                for (j = 0; j < ptInit.length; j++) {
                    ptInit[j] = 0;
                }

                param = se.getPluckerSolution(coordinates, normals, solution_number);
                q0.x = param[0];
                q0.y = param[1];
                q0.z = param[2];
                v.x = param[3];
                v.y = param[4];
                v.z = param[5];

                r.set(q0);

                // Vector3d.equals is an exact comparison, so an axis direction that is only nearly
                // parallel to z still takes this branch; if v is the exact negation of z, the
                // cross product is zero and normalize yields NaN components.
                if (!planenormal.equals(v)) {
                    // Compute the rotation axis orthogonal to planenormal and v
                    planenormal.cross(planenormal, v);
                    planenormal.normalize();
                    axisangle[0] = planenormal.x;
                    axisangle[1] = planenormal.y;
                    axisangle[2] = planenormal.z;
                    // The angle is the arc cosine of v.z, which equals the angle between v and the
                    // z-axis only when v has unit length; the sign is negated so that the rotation
                    // carries v onto +z rather than away from it.
                    axisangle[3] = -Math.acos(v.z);

                    Rotateaxis = new AxisAngle4d(axisangle);
                    qRotateaxis = new Quat4d();
                    qRotateaxis.set(Rotateaxis);
                    rotator2.setRotation(qRotateaxis);

                    // The translation moves the point q0 on the estimated axis to the origin.
                    // Transform3D applies the rotation first and the translation after, so q0 is
                    // negated here and then flipped back below to obtain its rotated position.
                    r.negate();
                    rotator2.setTranslation(r);
                    if (igeom != null) {
                        // transform the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            rotator2.transform(icoordinates[j]);
                        }
                        // rotate the normals
                        for (j = 0; j < inormals.length; j++) {
                            rotator2.transform(inormals[j]);
                        }
                    }

                    // transform the vertices
                    for (j = 0; j < coordinates.length; j++) {
                        rotator2.transform(coordinates[j]);
                    }
                    // rotate the normals
                    for (j = 0; j < normals.length; j++) {
                        rotator2.transform(normals[j]);
                    }
                    rotator2.transform(v);
                    // r is restored to +q0 and passed through the same transform, so that it
                    // expresses q0 in the newly rotated frame.
                    r.scale(-1);
                    rotator2.transform(r);
                    System.out.println(" V =" + v);
                    System.out.println(" r =" + r);

                    double thetacentroid;
                    // Rotates about z by the angle between the rotated centroid offset and the
                    // x-axis, so r should end up in the x-z plane and its length is used as the
                    // initial radial guess. If r has zero length the division yields NaN.
                    thetacentroid = Math.acos(r.x / r.length());
                    rotcentroid.rotZ(thetacentroid);

                    for (j = 0; j < coordinates.length; j++) {
                        rotcentroid.transform(coordinates[j]);
                    }
                    // rotate the normals
                    for (j = 0; j < normals.length; j++) {
                        rotcentroid.transform(normals[j]);
                    }

                    if (igeom != null) {
                        // rotate the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            rotcentroid.transform(icoordinates[j]);
                        }
                        // rotate the normals
                        for (j = 0; j < inormals.length; j++) {
                            rotcentroid.transform(inormals[j]);
                        }
                    }

                    rotcentroid.transform(v);
                    rotcentroid.transform(r);
                    System.out.println(" V =" + v);
                    System.out.println(" r =" + r);

                    for (j = 0; j < coordinates.length; j++) {
                        coordinates[j].sub(r);
                    }

                    if (igeom != null) {
                        // translate the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            icoordinates[j].sub(r);
                        }
                    }
                    // ptInit starts as all zeros; only its first entry is seeded, and only when
                    // the rotation branch ran.
                    ptInit[0] = r.length();
                    System.out.println("ptInit[0] =" + ptInit[0]);

                }

                Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, geom);
                // When igeom is null, icoordinates and inormals are also null here; this call
                // depends on universalSetCoordinates handling a null geometry.
                Java3DGeometryUtils.universalSetCoordinates(icoordinates, inormals, igeom);

                Point3d temppts[];
                Point3d axispts0[] = new Point3d[2];
                // The returned pair of points defines the refined axis; everything below
                // translates its first point to the origin and rotates its direction onto +z so
                // the error functional can be evaluated along the z-axis.
                temppts = se.estimateAxisofSymmetry(coordinates, normals, datacenter, ptInit, 0);
                axispts0[0] = temppts[0];
                axispts0[1] = temppts[1];
                if (igeom != null) {
                    // translate the vertices
                    for (j = 0; j < icoordinates.length; j++) {
                        icoordinates[j].sub(axispts0[0]);
                    }
                }
                for (j = 0; j < coordinates.length; j++) {
                    coordinates[j].sub(axispts0[0]);
                }
                axispts0[1].sub(axispts0[0]);
                v = new Vector3d(axispts0[1]);
                v.normalize();
                // Align the axis of symmetry with the z-axis
                planenormal = new Vector3d(0, 0, 1);
                if (!planenormal.equals(v)) {
                    planenormal.cross(planenormal, v);
                    planenormal.normalize();
                    axisangle[0] = planenormal.x;
                    axisangle[1] = planenormal.y;
                    axisangle[2] = planenormal.z;
                    // As above, an axis exactly opposite to +z gives a zero cross product and an
                    // undefined rotation axis.
                    axisangle[3] = -Math.acos(v.z);

                    Rotateaxis = new AxisAngle4d(axisangle);
                    System.out.println("AxisAngle4d " + Rotateaxis.toString());
                    qRotateaxis = new Quat4d();
                    qRotateaxis.set(Rotateaxis);
                    System.out.println("Quaternion " + qRotateaxis.toString());
                    rotator2 = new Transform3D();
                    rotator2.setRotation(qRotateaxis);
                    if (igeom != null) {
                        // rotate the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            rotator2.transform(icoordinates[j]);
                        }
                        // rotate the normals
                        for (j = 0; j < inormals.length; j++) {
                            rotator2.transform(inormals[j]);
                        }
                    }
                    // rotate the vertices
                    for (j = 0; j < coordinates.length; j++) {
                        rotator2.transform(coordinates[j]);
                    }
                    // rotate the normals
                    for (j = 0; j < normals.length; j++) {
                        rotator2.transform(normals[j]);
                    }

                }
                se.evaluateErrorFunctional(coordinates, normals, new Point3d(0, 0, 0), new Point3d(0, 0, 1), 0, true);
                branchParent.detach();
                // For indexed geometry the transformed original vertex set is written back, not
                // the expanded triangle copy, so the index arrays stay valid.
                if (igeom != null) {
                    igeom.setCoordinates(0, icoordinates);
                    igeom.setNormals(0, inormals);
                    newshape.setGeometry(igeom);
                } else {
                    geom.setCoordinates(0, coordinates);
                    geom.setNormals(0, normals);
                    newshape.setGeometry(geom);
                }
                // The group is reattached under the spin transform so that the modified shapes are
                // displayed again.
                spinTg.addChild(branchParent);
                Curve2D profilecurve = se.poly2d.getCurve2D(1);

                SurfaceGenerator surfGen = new SurfaceGenerator();
                ImplicitPolynomial normIP;
                ImplicitPolynomial profileIP;
                Point3d boundMax = new Point3d();
                Point3d boundMin = new Point3d();
                Point3d dataCenterXYZ = new Point3d();
                double cubesize;
                boundMax = Java3DUtils.getMaxXYZ(coordinates);
                boundMin = Java3DUtils.getMinXYZ(coordinates);
                dataCenterXYZ = getDataCenterXYZ(branchParent);
                Point2d profileMax = profilecurve.getDataMax();
                //Extend the viewing area so that all the surfaces can be viewed.
                boundMin.y = -1.1 * profileMax.x;
                boundMin.x = -1.1 * profileMax.x;
                boundMax.x = 1.1 * profileMax.x;
                boundMax.y = 1.1 * profileMax.x;
                boundMin.z = 1.1 * boundMin.z;
                boundMax.z = 1.1 * boundMax.z;

                // The cell size is the mean of the three box extents divided by 250. For example,
                // extents of 11, 11 and 20 give 42/250 = 0.168.
                cubesize = ((boundMax.x - boundMin.x) + (boundMax.y - boundMin.y) + (boundMax.z - boundMin.z)) / 250;
                double tolerance = 0;

//  Convert profile curve into sharp surface using polynomial redundancy elimination
                double[] coeffs2D;
                double[] oddcoeffs2D;
                double[] coeffs3D;
                double[] RHS_squared;
                double[] LHS_squared;
                int degree2D;
                int degree3D;
                int monom;
                int xpow, ypow;
                Vector polys = profilecurve.getPolynomials();
                normIP = (ImplicitPolynomial) ((ImplicitPolynomial2D) polys.elementAt(0));
                // Copy the polynomial in case we need another one later
                profileIP = normIP.copy();
                coeffs2D = profileIP.getCoefficients();
                degree2D = profileIP.getDegree();

                // Convert the 2D Polynomial to a 3D Polynomial
                PolynomialFit pfit = new PolynomialFit();

                monom = 0;
                System.out.println("2D polynomial");
                for (j = 0; j <= degree2D; j++) {
                    for (int k = 0; k <= j; k++) {
                        System.out.println(coeffs2D[monom++] + " x^" + (j - k) + "y^" + k);
                    }
                }
                oddcoeffs2D = new double[coeffs2D.length];
                monom = 0;
//  Separate coefficients for odd terms in x
                for (j = 0; j <= degree2D; j++) {
                    for (int k = 0; k <= j; k++) {
                        if ((j - k) % 2 == 1) {
                            // oddcoeffs2D is indexed by getMonomialIndex while coeffs2D uses the
                            // running counter monom; the two must agree on ordering for the split
                            // to be correct.
                            oddcoeffs2D[ImplicitPolynomial2D.getMonomialIndex(j - k, k)] = -coeffs2D[monom];
                            coeffs2D[monom] = 0;
                        }
                        monom++;
                    }
                }
                RHS_squared = ImplicitPolynomial2D.multiply2Dpolynomials(degree2D, coeffs2D, degree2D, coeffs2D);
                LHS_squared = ImplicitPolynomial2D.multiply2Dpolynomials(degree2D, oddcoeffs2D, degree2D, oddcoeffs2D);
                for (j = 0; j < LHS_squared.length; j++) {
                    // LHS_squared is negated so that adding it to RHS_squared gives E^2 - O^2 = 0.
                    LHS_squared[j] *= -1;
                }
                monom = 0;
                Matrix rhsMatrix = new Matrix(RHS_squared.length, 1);
                for (int m = 0; m <= degree2D * 2; m++) {
                    for (int n = 0; n <= m; n++) {
                        xpow = m - n;
                        ypow = n;
//                       mapping easier if all initial coeffs are on RHS of surface equation
                        if (xpow > 0 && xpow % 2 == 0) {
                            RHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow / 2, ypow)] = RHS_squared[monom];
                            RHS_squared[monom] = 0;
                        }
                    monom++;
                    }
                }
                monom = 0;
                for (int m = 0; m <= degree2D * 2; m++) {
                    for (int n = 0; n <= m; n++) {
                        xpow = m - n;
                        ypow = n;
                        if (xpow > 0 && xpow % 2 == 0) {
                            // This runs as a second pass so that the odd-part terms are added only
                            // after the squared even-part terms have been relocated. Otherwise the
                            // relocation pass could move them a second time.
                            RHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow / 2, ypow)] += LHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow, ypow)];
                        }
                    monom++;
                    }
                }
                // After squaring, the 2D profile has twice the degree, and the symmetric 3D
                // surface keeps that degree.
                degree3D = 2 * degree2D;
                Matrix coeffs3DMatrix = pfit.computeSymmetric3DCoefficients(degree2D, RHS_squared);
                coeffs3D = new double[coeffs3DMatrix.getRows()];
                for (int m = 0; m < coeffs3DMatrix.getRows(); m++) {
                    coeffs3D[m] = coeffs3DMatrix.data[m][0];
                }
                System.out.println("3D polynomial");
                for (int m = 0; m < coeffs3DMatrix.getRows(); m++) {
                    System.out.println("M[" + m + "] = " + coeffs3D[m]);
                }

                // Use the 3D polynomial to create a sharp surface object
                sBG = TesselateIP(setnum, degree3D, coeffs3D, cubesize, tolerance, boundMin, boundMax, dataCenterXYZ, false);
                System.out.println("Done tesselating surface.");

                Point3d axes[];
                axes = new Point3d[2];
                // Draw the axis of symmetry to visually confirm correct location

                axes[0] = new Point3d(0,0,100);
                axes[1] = new Point3d(0,0,-100);

                // Create a cylinder along the axis
                attachCylinderShape3D(sBG, axes);
                setViewingTransform(setnum);

            } // if a geometry surface
        }// for i
        return sBG;
    }

    public void attachCylinderShape3D(BranchGroup sBG, Point3d axes_pts[]) {
        ObjectFileMaterial p;
        Material m;
        Appearance a;
//      Create and add the cylinder for the tesselation axis

        p = new ObjectFileMaterial();
        m = new Material();
        Java3DUtils.setStandardPermissions(m);
        a = new Appearance();
        Java3DUtils.setStandardPermissions(a);
        p.Ka = new Color3f(0.4449f, 0.0000f, 0.0000f);
        p.Kd = new Color3f(0.7714f, 0.0f, 0.0f);
        p.Ks = new Color3f(0.8857f, 0.0f, 0.0f);
        p.Ns = 136.43f;
        p.illum = 2;
        p.transparent = false;
        if (p.Ka != null) {
            m.setAmbientColor(p.Ka);
        }
        if (p.Kd != null) {
            m.setDiffuseColor(p.Kd);
        }
        // These rules follow the OBJ/MTL illum convention: illum 1 disables specular highlights, 0
        // disables lighting altogether, and an Ns of -1 means no shininess was set.
        if (p.Ks != null && p.illum != 1) {
            m.setSpecularColor(p.Ks);
        } else if (p.illum == 1) {
            m.setSpecularColor(0, 0, 0);
        }
        if (p.illum >= 1) {
            m.setLightingEnable(true);
        } else if (p.illum == 0) {
            m.setLightingEnable(false);
        }
        if (p.Ns != -1) {
            m.setShininess(p.Ns);
        }
        if (p.transparent) {
            a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.8f));
        }
        a.setMaterial(m);

        float radius;
        float height;

        radius = (float) 3.0;
        height = (float) 200.0;
        Cylinder a_axisShape;
        a_axisShape = new Cylinder(radius, height);
        TransformGroup cylinderTG = new TransformGroup();
        // The Cylinder utility builds its shape along the y axis, so the transform rotates y onto
        // the requested direction. Here the direction is fixed at +z and the location at the
        // origin, regardless of axes_pts.
        Transform3D cylinderTrans = Renderer.computeCylinderToAxisTransformation(new Point3d(0,0,0), new Vector3d(0,0,1));
        cylinderTG.setTransform(cylinderTrans);
        a_axisShape.setAppearance(a);
        cylinderTG.addChild(a_axisShape);
        sBG.addChild(cylinderTG);
    }

    public static Transform3D computeCylinderToAxisTransformation(Point3d location, Vector3d direction) {
        Transform3D t3d = new Transform3D();
        Vector3d v, translation;
        Quat4d qRotateaxis;
        AxisAngle4d Rotateaxis;
        translation = new Vector3d(location);
        t3d.setTranslation(translation);
        direction.normalize();
        v = new Vector3d(direction);
        Vector3d planenormal = new Vector3d(0, 1, 0);
        double axisangle[] = new double[4];
        // If the direction is exactly -y, the cross product is zero and normalize produces NaN.
        if (!planenormal.equals(v)) {
            planenormal.cross(planenormal, v);
            planenormal.normalize();
            axisangle[0] = planenormal.x;
            axisangle[1] = planenormal.y;
            axisangle[2] = planenormal.z;
            axisangle[3] = -Math.acos(v.y);
            Rotateaxis = new AxisAngle4d(axisangle);
            qRotateaxis = new Quat4d();
            qRotateaxis.set(Rotateaxis);
            // The quaternion is inverted, which reverses the sign convention used with -acos(v.y),
            // so the rotation maps +y onto the direction.
            qRotateaxis.inverse();
            t3d.setRotation(qRotateaxis);
        }
        return t3d;
    }

    public void getMeshBoundaryPoints(int setnum, int edgethresh, String ofname) {
        GeometryArray geom;
        Point3d coordinates[] = null;
        Vector3f normals[] = null;
        Transform3D TotalXForm;
        int coordinate_index = 1;
        int normal_index = 1;
        String XStr;

        BranchGroup branchParent = searchTree(setnum);
        Vector shapeVector = saveGroup(branchParent);

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            TotalXForm = new Transform3D();
            ((Shape3D) shapeVector.elementAt(i)).getLocalToVworld(TotalXForm);

            XStr = new String(geom.getClass().toString());

            if (XStr.endsWith(".TriangleArray")) {

                coordinates = new Point3d[geom.getVertexCount()];
                for (int j = 0; j < coordinates.length; j++) {
                    coordinates[j] = new Point3d();
                }
                geom.getCoordinates(0, coordinates);

                normals = new Vector3f[geom.getVertexCount()];
                for (int j = 0; j < normals.length; j++) {
                    normals[j] = new Vector3f();
                }
                geom.getNormals(0, normals);
                int edgepts = 0;
                boolean repeat[] = new boolean[coordinates.length];
                boolean edgept[] = new boolean[coordinates.length];
                for (int j = 0; j < coordinates.length; j++) {
                    repeat[j] = false;
                    edgept[j] = false;
                }
                int repeats, k;
                for (int j = 0; j < coordinates.length; j++) {
                    if (repeat[j] != true) {
                        repeats = 1;
                        for (k = j + 1; k < coordinates.length; k++) {
                            // Point3d.equals compares exact doubles, so vertices that differ by
                            // rounding are counted as distinct positions. The scan is quadratic in
                            // the vertex count.
                            if (coordinates[j].equals(coordinates[k])) {
                                repeat[k] = true;
                                repeats++;
                            }
                        }
                        // A vertex counts as a boundary point when fewer than edgethresh triangle
                        // corners share its exact coordinates; interior vertices of a closed mesh
                        // are shared by many triangles. Only the first occurrence of each position
                        // is tested, so duplicates are written at most once.
                        if (repeats < edgethresh) {
                            edgept[j] = true;
                            edgepts++;
                        }
                    }
                }
                try {
                    FileOutputStream fos = new FileOutputStream(ofname);
                    fos.write(new String("# ShaRP Point File ver. 1.0\n").getBytes());
                    // The header gives the number of points, and the point lines follow. The
                    // normal lines, prefixed with "%", are written after all the points in the
                    // same order.
                    fos.write(new String(new Integer(edgepts).toString() + "\n").getBytes());

                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            System.out.println("Found edgept " + coordinates[j]);
                            fos.write(new String(coordinates[j].x + " " + coordinates[j].y + " " + coordinates[j].z + "\n").getBytes());
                        }
                    }//for j
                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            fos.write(new String("% " + normals[j].x + " " + normals[j].y + " " + normals[j].z + "\n").getBytes());
                        }
                    }//for j
                    fos.close();
                    // Make separate temporary point and normal files

                    java.io.FileOutputStream fos1 = new java.io.FileOutputStream("temp_pts.data");
                    java.io.FileOutputStream fos2 = new java.io.FileOutputStream("temp_norms.data");

                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            System.out.println("Found edgept " + coordinates[j]);
                            fos1.write(new String(coordinates[j].x + " " + coordinates[j].y + " " + coordinates[j].z + "\n").getBytes());
                        }
                    }//for j
                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            fos2.write(new String("% " + normals[j].x + " " + normals[j].y + " " + normals[j].z + "\n").getBytes());
                        }
                    }//for j
                    fos1.close();
                    fos2.close();
                }//try
                catch (Exception e) {
                    System.out.println(e);
                }
            }//if
        }

    }

}
