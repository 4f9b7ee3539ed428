package algorithms;

import alignment.AlignmentInterface;
import alignment.AxisAlignmentMethods;

import app.RenderFrame;
import app.Renderer;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class MeshAlgorithms {

    /**
     * axisEstimateFromSegmentation
     *  Estimate rotation axis from groups of the mesh.
     *
     *  dynGeometry: geometry of the mesh
     *  groupList: the patches of the mesh, each a collection of vertex indices
     *  canvas3D: renderer used to get the scene graph and normalization factor
     *  datasetIndex: index of dataset that the partial mesh belongs
     *  canvasFrame: frame whose tree pane is updated
     *
     */
    public static void axisEstimateFromSegmentation(DynamicIndexedGeometryArray dynGeometry, ArrayList groupList, Renderer canvas3D, int datasetIndex, RenderFrame canvasFrame) {
        BranchGroup bg = canvas3D.searchTree(datasetIndex);

        // Get geometry from the DynamicIndexedGeometryArray
        IndexedGeometryArray igeom = dynGeometry.getGeometry();

        // Local copy of vertex coords and normals
        Point3d igeom_pts[] = new Point3d[igeom.getVertexCount()];
        Vector3f igeom_norms[] = new Vector3f[igeom_pts.length];

        for (int k = 0; k < igeom.getVertexCount(); k++) {
            igeom_pts[k] = new Point3d();
            igeom_norms[k] = new Vector3f();
        }

        // Fill local geometry arrays
        Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom_norms, igeom);

        Point3d P1 = new Point3d();
        Vector3d u1 = new Vector3d();

        int badNum = 0;  //bad estimation count
        int sampleTimes = 100;

        Random indexChooser = new Random();

        // Columns are laid out as k * sampleTimes + sample, one column per resample of each patch.
        // Row 0 holds x and row 1 holds y.
        double[][] compressPts = new double[2][sampleTimes * groupList.size()];
        double[][] compressDir = new double[2][sampleTimes * groupList.size()];

        for (int k = 0; k < groupList.size(); k++) {
            Collection subGroup_plist = (Collection) groupList.get(k);

            Point3d igeom_pts_suball[] = new Point3d[subGroup_plist.size()];  //points set of ALL mesh patch

            int newIndex = 0;
            Iterator subGroupIter = subGroup_plist.iterator();
            while (subGroupIter.hasNext()) {
                Integer includeIndex = (Integer) subGroupIter.next();
                igeom_pts_suball[newIndex] = new Point3d();
                igeom_pts_suball[newIndex].x = igeom_pts[includeIndex.intValue()].x;
                igeom_pts_suball[newIndex].y = igeom_pts[includeIndex.intValue()].y;
                igeom_pts_suball[newIndex].z = igeom_pts[includeIndex.intValue()].z;
                newIndex++;
            }

            // The fit on the whole patch runs first, with visualization on. It sets P1 and adds
            // its axis to u1, so every later resample of this patch is sign-aligned against that
            // accumulated direction.
            estimateAxisFromPartialSurface(igeom_pts_suball, true, canvas3D, canvasFrame, datasetIndex, k, P1, u1);

            // Each patch is resampled sampleTimes times, and each resample gets its own axis fit.
            // The spread of those fits feeds the covariance used for weighting.
            for (int sample = 0; sample < sampleTimes; sample++) {
                int sampleSize = subGroup_plist.size();

                Point3d igeom_pts_sub[] = new Point3d[sampleSize];  //points resampled with replacement from the patch

                for (newIndex = 0; newIndex < sampleSize; newIndex++) {
                    // Resampling is with replacement, so a sample has as many points as the patch
                    // but may repeat points and leave others out.
                    int random_index = indexChooser.nextInt(subGroup_plist.size());
                    igeom_pts_sub[newIndex] = new Point3d();
                    igeom_pts_sub[newIndex].x = igeom_pts_suball[random_index].x;
                    igeom_pts_sub[newIndex].y = igeom_pts_suball[random_index].y;
                    igeom_pts_sub[newIndex].z = igeom_pts_suball[random_index].z;
                }

                Boolean goodResult = estimateAxisFromPartialSurface(igeom_pts_sub, false, canvas3D, canvasFrame, datasetIndex, k, P1, u1);

                // A rejected fit still writes its projection below, using whatever u1 holds after
                // the call.
                if (!goodResult) badNum++;

                // Each line P1 + t*u1 is reduced to its crossing with the plane z = 0, giving the
                // 2D point (x - z*ux/uz, y - z*uy/uz) and the 2D slope (ux/uz, uy/uz). For
                // example, u1 = (1,2,4) and P1 = (3,5,2) give slope (0.25, 0.5) and point (2.5,
                // 4).
                if (u1.z != 0) {
                    compressDir[0][k * sampleTimes + sample] = u1.x / u1.z;
                    compressDir[1][k * sampleTimes + sample] = u1.y / u1.z;
                    compressPts[0][k * sampleTimes + sample] = P1.x - P1.z * u1.x / u1.z;
                    compressPts[1][k * sampleTimes + sample] = P1.y - P1.z * u1.y / u1.z;
                } else {
                    // When uz is exactly zero, 0.00001 is used in place of uz, so the slope and
                    // point come out very large rather than dividing by zero.
                    compressDir[0][k * sampleTimes + sample] = u1.x / 0.00001;
                    compressDir[1][k * sampleTimes + sample] = u1.y / 0.00001;
                    compressPts[0][k * sampleTimes + sample] = P1.x - P1.z * u1.x / 0.00001;
                    compressPts[1][k * sampleTimes + sample] = P1.y - P1.z * u1.y / 0.00001;
                }

            }
        }


        //====================================================================
        //covariance estimation
        Matrix[] meanDirVec = new Matrix[groupList.size()];
        Matrix[] meanPtsVec = new Matrix[groupList.size()];
        Matrix[] covDirMat = new Matrix[groupList.size()];
        Matrix[] covPtsMat = new Matrix[groupList.size()];

        for (int k = 0; k < groupList.size(); k++) {
            meanDirVec[k] = new Matrix(2, 1, 0.0);
            meanPtsVec[k] = new Matrix(2, 1, 0.0);
            covDirMat[k] = new Matrix(2, 2, 0.0);
            covPtsMat[k] = new Matrix(2, 2, 0.0);
        }

        // Sums are divided by sampleTimes afterwards, and the covariance is taken as E[xx] -
        // mean*mean. For example, values 1 and 3 give mean 2 and variance (1+9)/2 - 4 = 1.
        for (int k = 0; k < groupList.size(); k++) {
            for (int sample = 0; sample < sampleTimes; sample++) {
                meanDirVec[k].data[0][0] = meanDirVec[k].data[0][0] + compressDir[0][k * sampleTimes + sample];
                meanDirVec[k].data[1][0] = meanDirVec[k].data[1][0] + compressDir[1][k * sampleTimes + sample];
                covDirMat[k].data[0][0] = covDirMat[k].data[0][0] + compressDir[0][k * sampleTimes + sample] * compressDir[0][k * sampleTimes + sample];
                covDirMat[k].data[1][1] = covDirMat[k].data[1][1] + compressDir[1][k * sampleTimes + sample] * compressDir[1][k * sampleTimes + sample];
                covDirMat[k].data[0][1] = covDirMat[k].data[0][1] + compressDir[0][k * sampleTimes + sample] * compressDir[1][k * sampleTimes + sample];
                meanPtsVec[k].data[0][0] = meanPtsVec[k].data[0][0] + compressPts[0][k * sampleTimes + sample];
                meanPtsVec[k].data[1][0] = meanPtsVec[k].data[1][0] + compressPts[1][k * sampleTimes + sample];
                covPtsMat[k].data[0][0] = covPtsMat[k].data[0][0] + compressPts[0][k * sampleTimes + sample] * compressPts[0][k * sampleTimes + sample];
                covPtsMat[k].data[1][1] = covPtsMat[k].data[1][1] + compressPts[1][k * sampleTimes + sample] * compressPts[1][k * sampleTimes + sample];
                covPtsMat[k].data[0][1] = covPtsMat[k].data[0][1] + compressPts[0][k * sampleTimes + sample] * compressPts[1][k * sampleTimes + sample];
            }
            meanDirVec[k] = meanDirVec[k].scale(1.0 / sampleTimes);
            covDirMat[k] = covDirMat[k].scale(1.0 / sampleTimes);
            covDirMat[k].data[0][0] = covDirMat[k].data[0][0] - meanDirVec[k].data[0][0] * meanDirVec[k].data[0][0];
            covDirMat[k].data[1][1] = covDirMat[k].data[1][1] - meanDirVec[k].data[1][0] * meanDirVec[k].data[1][0];
            covDirMat[k].data[0][1] = covDirMat[k].data[0][1] - meanDirVec[k].data[0][0] * meanDirVec[k].data[1][0];
            // Only [0][1] is accumulated, so [1][0] is copied to keep the matrix symmetric for the
            // eigen solver.
            covDirMat[k].data[1][0] = covDirMat[k].data[0][1];

            meanPtsVec[k] = meanPtsVec[k].scale(1.0 / sampleTimes);
            covPtsMat[k] = covPtsMat[k].scale(1.0 / sampleTimes);
            covPtsMat[k].data[0][0] = covPtsMat[k].data[0][0] - meanPtsVec[k].data[0][0] * meanPtsVec[k].data[0][0];
            covPtsMat[k].data[1][1] = covPtsMat[k].data[1][1] - meanPtsVec[k].data[1][0] * meanPtsVec[k].data[1][0];
            covPtsMat[k].data[0][1] = covPtsMat[k].data[0][1] - meanPtsVec[k].data[0][0] * meanPtsVec[k].data[1][0];
            covPtsMat[k].data[1][0] = covPtsMat[k].data[0][1];
        }

        // eigenvalues of the direction and point covariances, used as weights below
        Matrix[] eigDir = new Matrix[groupList.size()];
        Matrix[] eigPts = new Matrix[groupList.size()];
        for (int k = 0; k < groupList.size(); k++) {
            Matrix[] eigValVec;
            eigValVec = covDirMat[k].getSymmetricEigenValuesandVectors();
            // The first matrix returned is transposed into a 2x1 column so it can be added and
            // subtracted like the mean vectors.
            eigDir[k] = eigValVec[0].transpose();
            eigValVec = covPtsMat[k].getSymmetricEigenValuesandVectors();
            eigPts[k] = eigValVec[0].transpose();
        }

        Matrix combineMeanDir = new Matrix(2, 1, 0.0);
        Matrix combineMeanPts = new Matrix(2, 1, 0.0);

        // With one patch, its resample means are used directly. An empty groupList fails here at
        // index 0.
        if (groupList.size() < 2) {
            combineMeanDir = meanDirVec[0];
            combineMeanPts = meanPtsVec[0];
        } else {
            int invalidGroup = 0;
            int validGroupNum = 0;
            double estimateDirX, estimateDirY;
            estimateDirX = 0;
            estimateDirY = 0;
            for (int k = 0; k < groupList.size(); k++) {
                estimateDirX += meanDirVec[k].data[0][0];
                estimateDirY += meanDirVec[k].data[1][0];
            }
            estimateDirX = estimateDirX / ((double) groupList.size());
            estimateDirY = estimateDirY / ((double) groupList.size());
            estimateDirX = 0;
            estimateDirY = 0;


            Matrix eigDirAll;
            Matrix eigPtsAll;
            double dotProduct;
            eigDirAll = new Matrix(2, 1, 0.0);
            eigPtsAll = new Matrix(2, 1, 0.0);
            for (int k = 0; k < groupList.size(); k++) {
                // This is the cosine between the patch direction lifted to (x, y, 1) and the
                // reference (estimateDirX, estimateDirY, 1). With the reference at (0, 0) it
                // equals 1/sqrt(x^2 + y^2 + 1). So 0.7 accepts a patch only when x^2 + y^2 is
                // below about 1.04, that is, within about 45.6 degrees of the z axis.
                dotProduct = (meanDirVec[k].data[0][0] * estimateDirX + meanDirVec[k].data[1][0] * estimateDirY + 1);
                dotProduct = dotProduct / Math.sqrt((Math.pow(meanDirVec[k].data[0][0], 2.0) + Math.pow(meanDirVec[k].data[1][0], 2.0) + 1));
                dotProduct = dotProduct / Math.sqrt((estimateDirX * estimateDirX + estimateDirY * estimateDirY + 1));
                if (dotProduct > 0.7) {
                    eigDirAll.add(eigDir[k]);
                    eigPtsAll.add(eigPts[k]);
                    // This records the last accepted patch, which is the one used when only one
                    // patch passes.
                    validGroupNum = k;
                } else {
                    invalidGroup++;
                }
            }
            System.out.println(invalidGroup + " patches are not used");
            // Each accepted patch is weighted by the sum of the other patches' eigenvalues divided
            // by the total. A patch whose resamples spread more therefore counts less. For n
            // accepted patches these weights sum to n - 1, hence the scale below. For example,
            // eigenvalues 1 and 3 give weights 3/4 and 1/4.
            if (groupList.size() - invalidGroup > 1) {
                for (int k = 0; k < groupList.size(); k++) {
                    dotProduct = (meanDirVec[k].data[0][0] * estimateDirX + meanDirVec[k].data[1][0] * estimateDirY + 1);
                    dotProduct = dotProduct / Math.sqrt((Math.pow(meanDirVec[k].data[0][0], 2.0) + Math.pow(meanDirVec[k].data[1][0], 2.0) + 1));
                    dotProduct = dotProduct / Math.sqrt((estimateDirX * estimateDirX + estimateDirY * estimateDirY + 1));
                    if (dotProduct > 0.7) {
                        Matrix tempDir = Matrix.sub(eigDirAll, eigDir[k]);
                        combineMeanDir.data[0][0] = combineMeanDir.data[0][0] + tempDir.data[0][0] * meanDirVec[k].data[0][0];
                        combineMeanDir.data[1][0] = combineMeanDir.data[1][0] + tempDir.data[1][0] * meanDirVec[k].data[1][0];
                        Matrix tempPts = Matrix.sub(eigPtsAll, eigPts[k]);
                        combineMeanPts.data[0][0] = combineMeanPts.data[0][0] + tempPts.data[0][0] * meanPtsVec[k].data[0][0];
                        combineMeanPts.data[1][0] = combineMeanPts.data[1][0] + tempPts.data[1][0] * meanPtsVec[k].data[1][0];
                    }
                }
                // The division is per component, x by the x eigenvalue total and y by the y total.
                combineMeanDir.data[0][0] = combineMeanDir.data[0][0] / eigDirAll.data[0][0];
                combineMeanDir.data[1][0] = combineMeanDir.data[1][0] / eigDirAll.data[1][0];
                combineMeanDir = combineMeanDir.scale(1.0 / ((double) (groupList.size() - 1 - invalidGroup)));
                combineMeanPts.data[0][0] = combineMeanPts.data[0][0] / eigPtsAll.data[0][0];
                combineMeanPts.data[1][0] = combineMeanPts.data[1][0] / eigPtsAll.data[1][0];
                combineMeanPts = combineMeanPts.scale(1.0 / ((double) (groupList.size() - 1 - invalidGroup)));
            } else {
                combineMeanDir = meanDirVec[validGroupNum];
                combineMeanPts = meanPtsVec[validGroupNum];
            }
        }

        double finalPtsX = combineMeanPts.data[0][0];
        double finalPtsY = combineMeanPts.data[1][0];
        double finalDirX = combineMeanDir.data[0][0];
        double finalDirY = combineMeanDir.data[1][0];

        // P1 holds the point from the last fit, since each call overwrites it. Only its z is kept,
        // as the height at which the final point is placed.
        P1.scale(1.0 / (double) groupList.size());
        u1.scale(1.0 / (double) (groupList.size() - badNum));

        double finalPtsZ = P1.z;

        // This moves the combined z = 0 crossing back up to height finalPtsZ along the combined
        // slope.
        finalPtsX = finalPtsX + finalPtsZ * finalDirX;
        finalPtsY = finalPtsY + finalPtsZ * finalDirY;

        P1.set(finalPtsX, finalPtsY, finalPtsZ);
        // The slope (dx, dy) is lifted back to the 3D direction (dx, dy, 1), then normalized.
        u1.set(finalDirX, finalDirY, 1.0);

        u1.scale(1.0 / u1.length());

        // The color index groupList.size() follows the per-patch indices 0..size-1 used for the
        // patch axes.
        Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(groupList.size());

        BranchGroup cylinderBG = AxisAlignmentMethods.generateCylinder(0.015f, 1.8000001f, P1, u1, cylinder_color);
        double normf = canvas3D.getViewingNormalizationFactor(datasetIndex);
        AxisAlignmentMethods.attachSherdAxis(cylinderBG, bg, normf);
    }

    /**estimateAxisFromPartialSurface
     *
     * Estimate rotation axis from a set of points of a partial surface
     *
     *  selectedPoints: points of the partial surface
     *  visualize: whether to add the fitted surface and axis to the scene
     *  canvas3D: renderer used to get the scene graph and normalization factor
     *  canvasFrame: frame whose tree pane is updated
     *  datasetIndex: index of dataset that the partial mesh belongs
     *  k: index of the patch, used for the axis color
     *  estimatedPoint: set to a point on the estimated axis
     *  estimatedDirection: accumulates the estimated axis direction
     *
     *  returns false if the new direction disagrees with the accumulated one
     */
    public static boolean estimateAxisFromPartialSurface(Point3d[] selectedPoints, Boolean visualize, Renderer canvas3D, RenderFrame canvasFrame, int datasetIndex, int k, Point3d estimatedPoint, Vector3d estimatedDirection) {
        int degree = 2;
        BranchGroup bg = canvas3D.searchTree(datasetIndex);
        // This stays true unless the chosen axis is rejected as disagreeing with the accumulated
        // direction.
        Boolean toReturn = true;

        // Fit an implicit polynomial function to this surface patch.
        // (find the eigenvalues and eigen vectors)
        Matrix dataMatrixSub = Java3DUtils.convertTuple3dArrayToMatrix(selectedPoints);
        ImplicitPolynomialFit ipFitterSub = new ImplicitPolynomialFit();
        ImplicitPolynomial ipFuncSub = ipFitterSub.eigenvalueFit(dataMatrixSub, degree);

        // The center and axes are 4x1 columns; only the first three rows are read below as x, y,
        // z.
        Matrix ctr_pt = new Matrix(4, 1);
        Matrix[] axis_vecs = new Matrix[3];
        for (int mm = 0; mm < 3; mm++) {
            axis_vecs[mm] = new Matrix(4, 1);
        }
        // This fills ctr_pt with the quadric's center and axis_vecs with its three principal
        // directions.
        ipFuncSub.quadricToStandardPosition(ctr_pt, axis_vecs);

        // get the points on axis
        Point3d ptOnLine = new Point3d(ctr_pt.data[0][0], ctr_pt.data[1][0], ctr_pt.data[2][0]);

        //get three orthogonal lines
        Vector3d lineDir1 = new Vector3d(axis_vecs[0].data[0][0], axis_vecs[0].data[1][0], axis_vecs[0].data[2][0]);
        Vector3d lineDir2 = new Vector3d(axis_vecs[1].data[0][0], axis_vecs[1].data[1][0], axis_vecs[1].data[2][0]);
        Vector3d lineDir3 = new Vector3d(axis_vecs[2].data[0][0], axis_vecs[2].data[1][0], axis_vecs[2].data[2][0]);

        // Visualization code
        double[] coeffs = ipFuncSub.getCoefficients();
        BranchGroup parentNode = null;
        if (visualize) {
            // Get our data boundaries again.
            // Max of X,Y,Z coordinates
            Point3d MaxXYZ = Renderer.getMaxXYZ(bg);

            // Min of X,Y,Z coordinates
            Point3d MinXYZ = Renderer.getMinXYZ(bg);

            // Get the average center
            Point3d dataCenterXYZ = Renderer.getDataCenterXYZ(bg);

            // Rough size of each unit cube
            double cubesize = ((MaxXYZ.x - MinXYZ.x +
                    MaxXYZ.y - MinXYZ.y +
                    MaxXYZ.z - MinXYZ.z) / 400.0);

            double tolerance = .1;

            // Tesselate the fitted implicit polynomial
            parentNode =
                    Renderer.TesselateIP(datasetIndex,
                            degree, coeffs, cubesize,
                            tolerance,
                            MinXYZ,
                            MaxXYZ,
                            dataCenterXYZ,
                            false);
            // end Tesselation

            // Attach the new geometry's root to our model's root
            bg.addChild(parentNode);

            // Update the tree pane so that we can see the new geometry
            canvasFrame.updateTreePane();
        }

        // ctr_pt are the points on the line of axis
        // axis_vecs are the three mutual orthogonal vectors

        estimatedPoint.set(ptOnLine);
        // pick the axis vector closest to the z axis
        int axiNum = 1;
        // The axis whose direction has the largest absolute z component is taken. On a tie, the
        // lower-numbered axis is kept.
        Vector3d zAxis = new Vector3d(0.0, 0.0, 1.0);
        double projectLength = Math.abs(zAxis.dot(lineDir1));
        if (projectLength < Math.abs(zAxis.dot(lineDir2))) {
            projectLength = Math.abs(zAxis.dot(lineDir2));
            axiNum = 2;
        }
        if (projectLength < Math.abs(zAxis.dot(lineDir3))) {
            axiNum = 3;
        }

        if (axiNum == 1) {
            // An accumulator shorter than 0.01 counts as empty, so the first direction is added
            // without a sign check. The caller's fresh Vector3d starts at zero.
            if (estimatedDirection.length() < 0.01) {
                estimatedDirection.add(lineDir1);
            } else {
                Vector3d tempDirection1 = new Vector3d();
                tempDirection1.set(estimatedDirection);
                tempDirection1.scale(1.0 / estimatedDirection.length());

                // Fitted axis vectors have no fixed sign, so one pointing opposite the running
                // direction is subtracted instead of added. Cosines strictly between -0.7 and 0.7
                // leave the accumulator unchanged and make the call return false.
                if (tempDirection1.dot(lineDir1) >= 0.7) {
                    estimatedDirection.add(lineDir1);
                } else if (tempDirection1.dot(lineDir1) <= -0.7) {
                    estimatedDirection.sub(lineDir1);
                } else {
                    toReturn = false;
                }
            }
        } else if (axiNum == 2) {
            if (estimatedDirection.length() < 0.01) {
                estimatedDirection.add(lineDir2);
            } else {
                Vector3d tempDirection1 = new Vector3d();
                tempDirection1.set(estimatedDirection);
                tempDirection1.scale(1.0 / estimatedDirection.length());
                // This uses the same sign alignment and 0.7 threshold as for the first axis.
                if (tempDirection1.dot(lineDir2) >= 0.7) {
                    estimatedDirection.add(lineDir2);
                } else if (tempDirection1.dot(lineDir2) <= -0.7) {
                    estimatedDirection.sub(lineDir2);
                } else {
                    toReturn = false;
                }
            }
        } else {
            if (estimatedDirection.length() < 0.01) {
                estimatedDirection.add(lineDir3);
            } else {
                Vector3d tempDirection1 = new Vector3d();
                tempDirection1.set(estimatedDirection);
                tempDirection1.scale(1.0 / estimatedDirection.length());
                // This uses the same sign alignment and 0.7 threshold as for the first axis.
                if (tempDirection1.dot(lineDir3) >= 0.7) {
                    estimatedDirection.add(lineDir3);
                } else if (tempDirection1.dot(lineDir3) <= -0.7) {
                    estimatedDirection.sub(lineDir3);
                } else {
                    toReturn = false;
                }
            }
        }

        // Draw the axis and add it to the scene
        if (visualize) {
            Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(k);

            // The patch axis is drawn along the running sum, not the single fit, and is attached
            // under the tessellated surface node.
            BranchGroup cylinderBG = AxisAlignmentMethods.generateCylinder(0.015f, 0.6f, ptOnLine, estimatedDirection, cylinder_color);

            double normf = canvas3D.getViewingNormalizationFactor(datasetIndex);
            AxisAlignmentMethods.attachSherdAxis(cylinderBG, parentNode, normf);
        }
        return toReturn;

    }

}
