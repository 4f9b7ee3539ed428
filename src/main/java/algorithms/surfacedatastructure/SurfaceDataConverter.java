/*
 * Turns scanner samples into Java 3D indexed meshes. Each Matrix holds one dataset with one row
 * per sample: column 2 is read as the distance, column 6 as the rotation angle, and columns 8 and
 * 4 only feed SurfaceDataInterpreter.isValidMeasurement. convertScanDataToMesh1 and
 * convertScanDataToMesh3 link the raw valid samples into triangles across successive turns of the
 * angle. The other three methods average distances into a latitude/longitude grid, give each grid
 * vertex one radius, and emit one quad per grid cell. The class has no fields and the methods do
 * not call one another, so every call starts from fresh local state and ends by handing flat x, y,
 * z coordinates and an index array to Java3DGeometryUtils.
 */
package algorithms.surfacedatastructure;

import algorithms.MeshAlgorithms;
import algorithms.PolynomialFit;

import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import math.Complex;
import math.FrequencyTransform;
import math.Matrix;

import utils.Java3DGeometryUtils;

/**
 * Holds no state. convertScanDataToMesh is static, and the other four methods need an instance
 * only to be called, so one instance can serve any number of calls.
 */
public class SurfaceDataConverter {

    // Builds a triangle mesh by connecting valid neighbouring scan samples, ring by ring.
    public IndexedGeometryArray convertScanDataToMesh1(Matrix[] matrices, String[] identifiers) {

        // Triangle corners are collected here as boxed graph positions. Column 6 differences are
        // compared with multiples of 2π to decide when a turn is complete, so the walk relies on
        // that column growing along the rows. The vertices of the result are every valid sample of
        // every dataset, in dataset and row order.
        Vector indicesVec = new Vector();
        Vector points3DVec = new Vector();

        // initial overlap angle
        double initial_angle = 0;
        double delta_angle = 0;
        double initial_angle1 = 0;
        double delta_angle1 = 0;

        Vector3d pt1 = new Vector3d();

        int subsample = 1;
        double angle = 0;
        double angleAvg = 0;
        double numAngles = 0;
        double totalsamples = -1;

        double angleoverlap_deg = 10;

        double r;
        double theta;
        double phi;

        double bestTheta;

        // lat_step counts graph positions (valid samples), not rows. The first-turn walk jumps
        // scanNum1 by this amount after each triangle, and each later row is extended by it, so a
        // larger value gives fewer, wider triangles along a turn.
        int lat_step = 6;
        // lon_step sets how far ahead the far vertex must lie: scanNum2 is pushed on until its
        // angle leads scanNum1 by at least 2π times lon_step, which is 6π with 3. It is also
        // passed to isValidNeighbor as its last argument.
        int lon_step = 3;

        // main loop for iterating all the datasets
        for (int i = 0; i < matrices.length; i++) {
            double pct = 0.0001;
            double r_calib = 5.0;
            double theta_calib = 0.1; //in radians

            // Held as a double so that j / totalsamples in the phi formula is a floating-point
            // ratio in [0, 1). With two ints, the division would truncate to 0 for every row.
            totalsamples = matrices[i].getRows();

            int numsamples = matrices[i].getRows() / subsample;

            // Indexed by row. For a valid row it holds the position that row got among this
            // dataset's valid samples; entries of rows that fail validation keep the default 0.
            int[] scanToGraphIndices = new int[numsamples];
            // Inverse map, filled for positions 0 to validnum - 1. Positions from validnum on keep
            // the default 0, which names row 0.
            int[] graphToScanIndices = new int[numsamples];

            // flag to see if there is any overlap points
            // so that we can look at them later
            boolean[] overlapIndices = new boolean[matrices[i].getRows()];
            int iterations = 0;
            int MAX_ITER = 0;

            double avgError = Double.MAX_VALUE;
            double prevError = Double.MAX_VALUE;

            double initialAngle = 0;
            double endAngle = 0.5 * Math.PI;
            double angleStep = Math.abs(initialAngle - endAngle) / (MAX_ITER - 1);

            bestTheta = 0;
            double thetaGuess = initialAngle;
            int r_nbins = 700;
            int phi_nbins = 180;
            double theta_binstep = 2 * Math.PI / phi_nbins;
            double r_binstep = 2 * Math.PI / r_nbins;
            int[][] surfaceA_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceB_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceA_x_y_bins = new int[r_nbins][r_nbins];
            int[][] surfaceB_x_y_bins = new int[r_nbins][r_nbins];
            double minError = Double.MAX_VALUE;
            double newX = 0;
            double newY = 0;

            // Fixed azimuth offset added before every point is placed. The same offset enters
            // newTheta when triangle winding is chosen, so a change here alters both the geometry
            // and the face orientation.
            double zeroAngle = -0.16981581911296179;
            double newTheta;
            // Phi starts at -π/2 on row 0 and rises linearly with the row number, by (187 +
            // phiCalib) · π / 180 over the whole dataset. That is about 3.264 radians when
            // phiCalib is 0.
            double initialPhi = -0.5 * Math.PI;

            double lastTheta = Double.MAX_VALUE;
            double lastPhi = Double.MAX_VALUE;

            int validnum = 0;

            if (zeroAngle > 2 * Math.PI) {
                zeroAngle -= 2 * Math.PI;
            }

            // convert every valid sample to a 3D point and record
            // the mapping between scan indices and graph indices
            for (int j = 0; j < numsamples; j += subsample) {

                // initializing the input of overlap indices
                overlapIndices[j] = false;

                // Theta reduces column 6 to [0, 2π) with floor and subtracts it from the offsets,
                // so theta falls as the scan angle grows. Example: column 6 = 7.0 reduces to 7.0 -
                // 2π = 0.717, so theta = -0.170 - 0.717 = -0.887, which is raised below to 5.396.
                r = matrices[i].data[j][2]; // Distance field
                theta = bestTheta + zeroAngle - 1 * (matrices[i].data[j][6]
                        - Math.PI * 2 * Math.floor(matrices[i].data[j][6] / (Math.PI * 2)));

                // With this zeroAngle, theta is negative at this point for every row, so 2π is
                // always added. That leaves theta = zeroAngle + 2π - (angle mod 2π), in (-0.17,
                // 6.12]; theta only feeds sines and cosines here.
                if (theta < 0) {
                    theta += 2 * Math.PI;
                }

                double rCalib = 0;
                double phiCalib = 0;
                // Example: with 1000 rows, row 500 gives phi = -1.571 + 3.264 · 0.5 = 0.061
                // radians.
                phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (j / totalsamples);

                double cosTheta = Math.cos(theta);
                double sinTheta = Math.sin(theta);
                double cosPhi = Math.cos(phi);
                double sinPhi = Math.sin(phi);

                // Only accepted samples get a vertex and a graph index. Rejected rows are skipped,
                // so consecutive graph indices can be several rows apart, and all neighbour
                // arithmetic below works in graph positions rather than rows.
                if (SurfaceDataInterpreter.isValidMeasurement(r, matrices[i].data[j][8], matrices[i].data[j][4])) {
                    // check whether it is overlap or not
                    if (phi < (angleoverlap_deg * Math.PI / 180)
                            || phi > ((187 - angleoverlap_deg) * Math.PI / 180)) {
                        overlapIndices[j] = true;
                    }

                    if (!(phi < (initialPhi + angleoverlap_deg * Math.PI / 180)) && Math.abs(phi - initialPhi) > Math.PI) {
                        sinTheta = Math.sin(theta);
                        cosTheta = Math.cos(theta);
                        sinPhi = Math.sin(phi);
                        cosPhi = Math.cos(phi);
                    }

                    // Spherical placement with x = r cosθ cosφ, y = -r sinθ, z = -r cosθ sinφ;
                    // rCalib is 0 here. Example: r = 10, θ = 0, φ = 0 gives (10, 0, 0), and θ =
                    // π/2 gives (0, -10, 0). Coordinates are narrowed to float at this point.
                    Float vec_x = new Float((float) ((r - rCalib * sinPhi) * cosTheta * cosPhi));
                    Float vec_y = new Float((float) (-(r - rCalib * sinPhi) * sinTheta));
                    Float vec_z = new Float((float) (-(r - rCalib * sinPhi) * cosTheta * sinPhi));

                    points3DVec.add(vec_x);
                    points3DVec.add(vec_y);
                    points3DVec.add(vec_z);

                    // Records both directions of the mapping. Example: if rows 0 and 1 fail and
                    // row 2 passes, scanToGraphIndices[2] = 0 and graphToScanIndices[0] = 2.
                    scanToGraphIndices[j] = validnum;
                    graphToScanIndices[validnum] = j;
                    validnum++;
                }
            }
            // pct is reset to 0 so that the first progress check in the ring walk prints at once,
            // then every further tenth of validnum.
            pct = 0.0;
            // Number of vertices contributed by earlier datasets. points3DVec holds three floats
            // per vertex, so after 500 earlier and 300 new vertices size() / 3 is 800 and
            // baseVertex is 500. The indices below are local graph positions and get this offset
            // at the end.
            int baseVertex = points3DVec.size() / 3 - validnum;
            // First position in indicesVec written for this dataset. Only entries from here on get
            // baseVertex added, so earlier datasets keep their already shifted indices.
            int baseIndex = indicesVec.size();

            // index of the first point, scan data
            int firstNum = graphToScanIndices[0];

            int scanNum1 = graphToScanIndices[0];
            // The walk starts at the first valid sample, whose column 6 value is also the
            // reference for the first turn. scanNum3 is lat_step valid samples later, and scanNum2
            // one further, where the far-vertex search begins. With fewer valid samples these
            // entries still hold the default 0, which points at row 0.
            int scanNum3 = graphToScanIndices[lat_step];
            int scanNum2 = graphToScanIndices[lat_step + 1];
            // prevNum1 and prevNum2 remember the scan rows of the last triangle's scanNum3 and
            // scanNum2. The value 0 stands for "no triangle yet", which the prevNum1 > 0 tests
            // rely on.
            int prevNum1 = 0;
            int prevNum2 = 0;
            Integer node1;
            Integer node2;
            Integer node3;

            // Row under construction: graph indices of far vertices, in the order found. After a
            // turn it becomes the list of near vertices that the next turn's triangles hang from.
            Vector nextList = new Vector();
            // j is scanNum1's graph position and moves with it in every branch below. The loop
            // that follows runs until scanNum1 lies one full turn (2π of column 6) past the first
            // valid sample.
            int j = 0;

            // first turn: connect the samples of the first revolution
            while ((matrices[i].data[scanNum1][6] - matrices[i].data[firstNum][6]) < (2 * Math.PI)) {

                // First test: do scanNum1 and scanNum3, lat_step valid samples apart, pass
                // isValidNeighbor with their distances, angles and lat_step? If not, the near edge
                // is rejected and scanNum1 moves on by one valid sample.
                if (SurfaceDataInterpreter.isValidNeighbor(matrices[i].data[scanNum1][2], matrices[i].data[scanNum3][2], matrices[i].data[scanNum1][6], matrices[i].data[scanNum3][6], lat_step)) {
                    // scanNum2 only ever moves forward, one valid sample at a time. Each far
                    // vertex is therefore found at or after the previous one, without rescanning
                    // the dataset.
                    scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] + 1];

                    // Stops at the first valid sample whose angle leads scanNum1 by at least
                    // 2π·lon_step. Example with lon_step = 3: scanNum1 at angle 1.0 needs scanNum2
                    // at angle 1.0 + 18.85 = 19.85 or more.
                    while ((matrices[i].data[scanNum2][6] - matrices[i].data[scanNum1][6]) < (2 * Math.PI * lon_step)) {
                        scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] + 1];
                    }

                    // Second test, with lon_step, between scanNum1 and the far sample. A triangle
                    // is emitted and the walk jumps ahead by lat_step only when both tests pass.
                    if (SurfaceDataInterpreter.isValidNeighbor(matrices[i].data[scanNum1][2], matrices[i].data[scanNum2][2], matrices[i].data[scanNum1][6], matrices[i].data[scanNum2][6], lon_step)) {

                        // Triangle vertices are graph positions local to this dataset; they are
                        // shifted by baseVertex once the dataset is done.
                        node1 = new Integer(scanToGraphIndices[scanNum1]);
                        node2 = new Integer(scanToGraphIndices[scanNum2]);
                        node3 = new Integer(scanToGraphIndices[scanNum3]);

                        // The far vertex joins the next row, so the next turn's triangles start
                        // from the same vertices on which these triangles end.
                        nextList.add(node2);

                        // newTheta repeats the theta formula without the +2π correction; it is
                        // used only to pick the winding.
                        newTheta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum1][6]
                                - Math.PI * 2 * Math.floor(matrices[i].data[scanNum1][6] / (Math.PI * 2)));
                        // For newTheta strictly between π/2 and 3π/2 the order is (near, far,
                        // next); elsewhere the last two are swapped, which reverses the face
                        // orientation for those azimuths. Example: newTheta = 2.0 keeps node1,
                        // node2, node3, while newTheta = 0.5 gives node1, node3, node2.
                        if (newTheta > 0.5 * Math.PI && newTheta < 1.5 * Math.PI) {
                            indicesVec.add(node1);
                            indicesVec.add(node2);
                            indicesVec.add(node3);
                        } else {
                            indicesVec.add(node1);
                            indicesVec.add(node3);
                            indicesVec.add(node2);
                        }

                        // A second triangle is only possible once a previous triangle exists in
                        // this turn.
                        if (prevNum1 > 0) {
                            // Equal rows mean the previous triangle ended on this scanNum1. The
                            // two far vertices, prevNum2 and scanNum2, are then joined to it,
                            // closing the gap between the two triangles.
                            if (prevNum1 == scanNum1) {
                                // they share the same vertex, connect first 
                                node1 = new Integer(scanToGraphIndices[prevNum1]);
                                node2 = new Integer(scanToGraphIndices[prevNum2]);
                                node3 = new Integer(scanToGraphIndices[scanNum2]);

                                newTheta = bestTheta + zeroAngle - 1 * (matrices[i].data[prevNum1][6]
                                        - Math.PI * 2 * Math.floor(matrices[i].data[prevNum1][6] / (Math.PI * 2)));
                                if (newTheta > 0.5 * Math.PI && newTheta < 1.5 * Math.PI) {
                                    indicesVec.add(node1);
                                    indicesVec.add(node2);
                                    indicesVec.add(node3);
                                } else {
                                    indicesVec.add(node1);
                                    indicesVec.add(node3);
                                    indicesVec.add(node2);
                                }

                                // go through all the lost points to connect them before
                            } else {
                                // When the walk skipped near vertices, the row receives
                                // intermediate graph indices every lat_step from prevNum2, each
                                // inserted just before the far vertex added last. Example:
                                // prevNum2 at 100 and scanNum2 at 120 with lat_step 6 insert 106,
                                // 112 and 118, in that order, ahead of 120.
                                for (int look = scanToGraphIndices[prevNum2] + lat_step; scanToGraphIndices[scanNum2] - look > 1; look += lat_step) {
                                    node1 = new Integer((look));
                                    nextList.add(nextList.size() - 1, node1);
                                }
                            }
                        }

                        // The next triangle is expected to start at this scanNum3; the prevNum1 ==
                        // scanNum1 test checks exactly that.
                        prevNum1 = scanNum3;
                        prevNum2 = scanNum2;

                        // After a triangle the walk jumps by lat_step, and the new scanNum1 is the
                        // old scanNum3, so consecutive triangles share that vertex.
                        j += lat_step;
                        scanNum1 = scanNum3;
                        scanNum3 = graphToScanIndices[j + lat_step];
                    } else {
                        // Failed far-vertex test: shift the near pair by one valid sample and
                        // retry from there.
                        j++;
                        scanNum1 = graphToScanIndices[j];
                        scanNum3 = graphToScanIndices[j + lat_step];
                    }

                } else {
                    j++;
                    scanNum1 = graphToScanIndices[j];
                    scanNum3 = graphToScanIndices[j + lat_step];
                }
            }

            // The first far vertex found marks where the next turn starts.
            Integer midInt = (Integer) nextList.get(0);

            firstNum = graphToScanIndices[midInt.intValue()];
            // Extends the row past the last far vertex, lat_step valid samples at a time, until it
            // spans a full turn from its first entry. This gives the next turn near vertices all
            // the way round.
            while ((matrices[i].data[scanNum2][6] - matrices[i].data[firstNum][6]) < 2 * Math.PI) {
                scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] + lat_step];
                node3 = new Integer(scanToGraphIndices[scanNum2]);

                // save F to next block
                nextList.add(node3);
            }

            // following turns: connect each row to the one collected before
            while (scanToGraphIndices[scanNum2] < (validnum - 1)) {
                // Each pass of the enclosing loop turns the stored row into triangles whose far
                // vertices lie a further turn on, and collects those as the next row. The row is
                // copied out here before clearing, because the same list collects the next row
                // during this pass.
                int[] currentList = new int[nextList.size()];
                for (j = 0; j < currentList.length; j++) {
                    midInt = (Integer) nextList.get(j);
                    currentList[j] = midInt.intValue();
                }
                nextList.clear();
                // Reset so that the first triangle of each row is never joined to the previous
                // row's last triangle.
                prevNum1 = 0;
                prevNum2 = 0;
                // Consecutive row entries form the near edge. Unlike the first turn, the row
                // already fixes the spacing, so there is no lat_step jump, and both neighbour
                // tests use lon_step.
                for (j = 0; j < (currentList.length - 1); j++) {
                    scanNum1 = graphToScanIndices[currentList[j]];
                    scanNum3 = graphToScanIndices[currentList[j + 1]];
                    if (SurfaceDataInterpreter.isValidNeighbor(matrices[i].data[scanNum1][2], matrices[i].data[scanNum3][2], matrices[i].data[scanNum1][6], matrices[i].data[scanNum3][6], lon_step)) {
                        // Keeps scanNum2 at or before the last valid sample instead of reading
                        // past validnum. There the while loop also stops, even if the angle lead
                        // is still short.
                        if (scanToGraphIndices[scanNum2] + 1 < validnum) {
                            scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] + 1];
                        }
                        while (((matrices[i].data[scanNum2][6] - matrices[i].data[scanNum1][6]) < (2 * Math.PI * lon_step))
                                && ((scanToGraphIndices[scanNum2] + 1) < validnum)) {
                            scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] + 1];
                        }

                        if (SurfaceDataInterpreter.isValidNeighbor(matrices[i].data[scanNum1][2], matrices[i].data[scanNum2][2], matrices[i].data[scanNum1][6], matrices[i].data[scanNum2][6], lon_step)) {
                            node1 = new Integer(scanToGraphIndices[scanNum1]);
                            node2 = new Integer(scanToGraphIndices[scanNum2]);
                            node3 = new Integer(scanToGraphIndices[scanNum3]);

                            nextList.add(node2);

                            newTheta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum1][6]
                                    - Math.PI * 2 * Math.floor(matrices[i].data[scanNum1][6] / (Math.PI * 2)));
                            if (newTheta > 0.5 * Math.PI && newTheta < 1.5 * Math.PI) {
                                indicesVec.add(node1);
                                indicesVec.add(node2);
                                indicesVec.add(node3);
                            } else {
                                indicesVec.add(node1);
                                indicesVec.add(node3);
                                indicesVec.add(node2);
                            }

                            // Same joining rule as in the first turn: a shared vertex gives a
                            // second triangle, and a gap inserts the skipped graph indices into
                            // the new row.
                            if (prevNum1 > 0) {
                                if (prevNum1 == scanNum1) {
                                    // they share the same vertex, connect first 
                                    node1 = new Integer(scanToGraphIndices[prevNum1]);
                                    node2 = new Integer(scanToGraphIndices[prevNum2]);
                                    node3 = new Integer(scanToGraphIndices[scanNum2]);

                                    newTheta = bestTheta + zeroAngle - 1 * (matrices[i].data[prevNum1][6]
                                            - Math.PI * 2 * Math.floor(matrices[i].data[prevNum1][6] / (Math.PI * 2)));
                                    if (newTheta > 0.5 * Math.PI && newTheta < 1.5 * Math.PI) {
                                        indicesVec.add(node1);
                                        indicesVec.add(node2);
                                        indicesVec.add(node3);
                                    } else {
                                        indicesVec.add(node1);
                                        indicesVec.add(node3);
                                        indicesVec.add(node2);
                                    }

                                    // go through all the lost points to connect them before
                                } else {
                                    for (int look = scanToGraphIndices[prevNum2] + lat_step; scanToGraphIndices[scanNum2] - look > 1; look += lat_step) {
                                        node1 = new Integer((look));
                                        nextList.add(nextList.size() - 1, node1);
                                    }
                                }
                            }

                            prevNum1 = scanNum3;
                            prevNum2 = scanNum2;
                        }
                    }
                }

                // An empty row means no pair on this turn was joined. In that case the row is not
                // extended and the remaining turns are skipped.
                if (!nextList.isEmpty()) {
                    // Same extension as after the first turn, but also bounded by validnum, so the
                    // last rows can end short of a full turn.
                    midInt = (Integer) nextList.get(0);
                    firstNum = graphToScanIndices[midInt.intValue()];

                    while (((matrices[i].data[scanNum2][6] - matrices[i].data[firstNum][6]) < 2 * Math.PI)
                            && (scanToGraphIndices[scanNum2] + lat_step < validnum)) {
                        scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] + lat_step];
                        node3 = new Integer(scanToGraphIndices[scanNum2]);

                        // save F to next block
                        nextList.add(node3);
                    }
                } else {
                    break;
                }

                // Prints a progress line each time scanNum2's graph position passes the next tenth
                // of validnum. The outer loop ends once scanNum2 reaches the last valid sample.
                if (scanToGraphIndices[scanNum2] > (validnum * pct)) {
                    System.out.println("progress: " + scanToGraphIndices[scanNum2] + " length: " + nextList.size());
                    pct += 0.1;
                }
            }
            // Moves this dataset's indices from local graph positions to positions in the combined
            // vertex list. Entries before baseIndex belong to earlier datasets and are left
            // unchanged.
            for (int k = baseIndex; k < indicesVec.size(); k++) {
                indicesVec.set(k, new Integer(((Integer) indicesVec.get(k)).intValue() + baseVertex));
            }
        }

        // Unboxes the Integer and Float vectors into the primitive arrays Java 3D takes.
        // Coordinates stay as x, y, z triples in vertex order.
        int totalNumIndices = indicesVec.size();
        int totalNumpoints3D = points3DVec.size();

        int[] indices = new int[totalNumIndices];
        float[] points3D = new float[totalNumpoints3D];

        for (int i = 0; i < totalNumIndices; i++) {
            Integer midInt = (Integer) indicesVec.get(i);
            indices[i] = midInt.intValue();
        }

        for (int i = 0; i < totalNumpoints3D; i++) {
            Float midFloat = (Float) points3DVec.get(i);
            points3D[i] = midFloat.floatValue();

        }

        // The vertex count is points3D.length / 3 and the index count is the number of triangle
        // corners, a multiple of three. Both arrays are then loaded from offset 0.
        int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(
                Java3DGeometryUtils.TRIANGLE_ARRAY,
                (points3D.length / 3),
                indices.length,
                geometryFlags);

        igeom.setCoordinateIndices(0, indices);
        igeom.setCoordinates(0, points3D);

        // The geometry built above is replaced by the one this call returns, and that is what the
        // caller gets.
        igeom = Java3DGeometryUtils.generateOneToOneIndexedNormals(igeom);

        return igeom;
    }

    /**
     * Averages the distances of all datasets into a fixed 360 by 180 grid of vertices, and gives
     * vertices with no data radius 1. A cell's quad is kept only when each of its four corners
     * received more than three contributions. Kept quads are returned as a QUAD_ARRAY, and a
     * volume estimate over them is printed.
     */
    public IndexedGeometryArray convertScanDataToMesh2(Matrix[] matrices, String[] identifiers) {

        ArrayList indicesVec = new ArrayList();
        ArrayList points3DVec = new ArrayList();

        // initial overlap angle
        double initial_angle = 0;
        double delta_angle = 0;
        double initial_angle1 = 0;
        double delta_angle1 = 0;

        Vector3d pt1 = new Vector3d();

        int subsample = 1;
        double angle = 0;
        double angleAvg = 0;
        double numAngles = 0;
        double totalsamples = -1;

        double angleoverlap_deg = 10;

        double r;
        double theta;
        double phi;

        // Fixed calibration values for every dataset. rCalib 0 leaves the distance as measured,
        // and zeroAngle here differs from the offset convertScanDataToMesh1 uses, so the two
        // methods place the same sample at different azimuths.
        double rCalib = 0.0;
        double bestTheta = 0.0;
        double zeroAngle = 6.113369488066624;
        double initialPhi = -0.5 * Math.PI;

        // Grid resolution: latStep cells around theta in [0, 2π) and lonStep rows across phi in
        // [0, π), giving 64,800 cells and the same number of vertices.
        int latStep = 360;
        int lonStep = 180;
        // Sums and hit counts per grid vertex. They are declared outside the dataset loop, so
        // every dataset adds to the same accumulators.
        double[] estimateRadius = new double[latStep * lonStep];
        int[] estimateCnts = new int[latStep * lonStep];
        for (int j = 0; j < estimateRadius.length; j++) {
            estimateRadius[j] = 0;
            estimateCnts[j] = 0;
        }

        // main loop for iterating all the datasets
        for (int i = 0; i < matrices.length; i++) {
            double pct = 0.0001;
            double r_calib = 5.0;
            double theta_calib = 0.1; //in radians

            totalsamples = matrices[i].getRows();
            int numsamples = matrices[i].getRows() / subsample;

            int[] scanToGraphIndices = new int[numsamples];
            int[] graphToScanIndices = new int[numsamples];

            boolean[] overlapIndices = new boolean[matrices[i].getRows()];
            int iterations = 0;
            int MAX_ITER = 0;

            double avgError = Double.MAX_VALUE;
            double prevError = Double.MAX_VALUE;

            double initialAngle = 0;
            double endAngle = 0.5 * Math.PI;
            double angleStep = Math.abs(initialAngle - endAngle) / (MAX_ITER - 1);

            double thetaGuess = initialAngle;
            int r_nbins = 700;
            int phi_nbins = 180;
            double theta_binstep = 2 * Math.PI / phi_nbins;
            double r_binstep = 2 * Math.PI / r_nbins;
            int[][] surfaceA_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceB_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceA_x_y_bins = new int[r_nbins][r_nbins];
            int[][] surfaceB_x_y_bins = new int[r_nbins][r_nbins];
            double minError = Double.MAX_VALUE;
            double newX = 0;
            double newY = 0;

            double lastTheta = Double.MAX_VALUE;
            double lastPhi = Double.MAX_VALUE;

            double phiCalib = 0;

            // One list of row numbers per cell, rebuilt for each dataset, holding the rows that
            // landed in that cell.
            ArrayList[] sector = new ArrayList[latStep * lonStep];

            // initializing all the lists
            for (int j = 0; j < latStep * lonStep; j++) {
                sector[j] = new ArrayList();
            }
            // sort every valid sample into its latitude/longitude sector
            for (int j = 0; j < numsamples; j++) {
                r = matrices[i].data[j][2]; // Distance field
                if (SurfaceDataInterpreter.isValidMeasurement(r, matrices[i].data[j][8], matrices[i].data[j][4])) {
                    int scanNum = j;
                    theta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum][6]
                            - Math.PI * 2 * Math.floor(matrices[i].data[scanNum][6] / (Math.PI * 2)));
                    phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (scanNum / totalsamples);
                    if (theta < 0) {
                        theta += 2 * Math.PI;
                    }
                    // Folding: phi below 0 is raised by 2π, then anything at or above π is lowered
                    // by π with theta reflected inside its half. Every sample thus lands with phi
                    // in [0, π) and theta in [0, 2π). Example: phi = -0.755 becomes 5.528 and then
                    // 2.387, and theta = 1.0 turns into π - 1.0 = 2.142.
                    if (phi < 0) {
                        phi += 2 * Math.PI;
                    }

                    if (phi >= Math.PI) {
                        phi -= Math.PI;

                        if (theta <= Math.PI) {
                            theta = Math.PI - theta;
                        } else {
                            theta = 3 * Math.PI - theta;
                        }
                    }
                    // Cell coordinates from the folded angles. Continuing the example with latStep
                    // 360 and lonStep 180: latSecNum = floor(2.142 · 360 / 2π) = 122, lonSecNum =
                    // floor(2.387 · 180 / π) = 136, so the cell is 136 · 360 + 122 = 49,082.
                    int latSecNum = (int) Math.floor(theta * latStep / Math.PI / 2);
                    int lonSecNum = (int) Math.floor(phi * lonStep / Math.PI);

                    Integer index = new Integer(scanNum);
                    // Cells are row-major: lonSecNum picks the row of latStep cells, and latSecNum
                    // picks the column.
                    sector[lonSecNum * latStep + latSecNum].add(index);
                }
            }

            // Literal false, so the radius-averaging branch further down is the one that runs. The
            // plane-fitting branch runs only if this is changed to true.
            boolean computePlaneFitting = false;

            if (computePlaneFitting) {
                for (int j = 0; j < sector.length; j++) {
                    int n = sector[j].size();
                    if (n > 2) {
                        Point3d[] points = new Point3d[n];

                        for (int k = 0; k < n; k++) {
                            Integer index = (Integer) sector[j].get(k);
                            int scanNum = index.intValue();

                            theta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum][6]
                                    - Math.PI * 2 * Math.floor(matrices[i].data[scanNum][6] / (Math.PI * 2)));
                            phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (scanNum / totalsamples);
                            r = matrices[i].data[scanNum][2]; // Distance field

                            points[k] = new Point3d();
                            points[k].x = (r - rCalib * Math.sin(phi)) * Math.cos(theta) * Math.cos(phi);
                            points[k].y = -(r - rCalib * Math.sin(phi)) * Math.sin(theta);
                            points[k].z = -(r - rCalib * Math.sin(phi)) * Math.cos(theta) * Math.sin(phi);
                        }

                        double[] coeffs = new double[4];

                        PolynomialFit pfit = new PolynomialFit();
                        // The four returned coefficients are read as the plane a0 + a1·x + a2·y +
                        // a3·z = 0. Normalizing (a1, a2, a3) gives its normal, and the point below
                        // solves the equation on one axis.
                        coeffs = pfit.eigenvalue_fit(points, 1);

                        double a0 = coeffs[0];
                        double a1 = coeffs[1];
                        double a2 = coeffs[2];
                        double a3 = coeffs[3];

                        Vector3d normalPlane = new Vector3d();
                        normalPlane.x = a1 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);
                        normalPlane.y = a2 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);
                        normalPlane.z = a3 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);

                        Point3d ptsPlane = new Point3d();
                        // a point of the plane on the first axis with a non-zero coefficient
                        if (a1 != 0) {
                            ptsPlane.x = -a0 / a1;
                            ptsPlane.y = 0;
                            ptsPlane.z = 0;
                        } else if (a2 != 0) {
                            ptsPlane.x = 0;
                            ptsPlane.y = -a0 / a2;
                            ptsPlane.z = 0;
                        } else {
                            ptsPlane.x = 0;
                            ptsPlane.y = 0;
                            ptsPlane.z = -a0 / a3;
                        }

                        int lonSecNum = (int) Math.floor(j / latStep);
                        int latSecNum = j - lonSecNum * latStep;
                        int[] index = new int[4];
                        index[0] = lonSecNum * latStep + latSecNum;
                        if (latSecNum < (latStep - 1)) {
                            index[1] = lonSecNum * latStep + latSecNum + 1;
                        } else {
                            index[1] = lonSecNum * latStep + 0;
                        }

                        if (lonSecNum < (lonStep - 1)) {
                            index[2] = (lonSecNum + 1) * latStep + latSecNum;
                            if (latSecNum < (latStep - 1)) {
                                index[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                            } else {
                                index[3] = (lonSecNum + 1) * latStep + 0;
                            }
                        } else {
                            index[2] = latSecNum;
                            if (lonSecNum < (lonStep - 1)) {
                                index[3] = latSecNum + 1;
                            } else {
                                index[3] = 0;
                            }
                        }

                        // calculating the four corner rays (direction)
                        // check the intersection
                        double[] rayTheta = new double[4];
                        // Corner directions follow the vertex placement used later: rayTheta steps
                        // by 2π / latStep and rayPhi by π / lonStep. Each corner's distance from
                        // the origin to the point computeLineIntersectPlane returns becomes one
                        // radius sample for that vertex.
                        rayTheta[0] = 2 * Math.PI * latSecNum / latStep;
                        rayTheta[1] = 2 * Math.PI * (latSecNum + 1) / latStep;
                        rayTheta[2] = 2 * Math.PI * latSecNum / latStep;
                        rayTheta[3] = 2 * Math.PI * (latSecNum + 1) / latStep;

                        double[] rayPhi = new double[4];
                        rayPhi[0] = Math.PI * lonSecNum / lonStep;
                        rayPhi[1] = Math.PI * lonSecNum / lonStep;
                        rayPhi[2] = Math.PI * (lonSecNum + 1) / lonStep;
                        rayPhi[3] = Math.PI * (lonSecNum + 1) / lonStep;

                        Point3d[] ptsLine = new Point3d[4];
                        Vector3d[] dirLine = new Vector3d[4];
                        Point3d[] ptsIntersect = new Point3d[4];
                        for (int k = 0; k < 4; k++) {
                            // find the ray of source
                            ptsLine[k] = new Point3d();
                            ptsLine[k].x = Math.cos(rayTheta[k]) * Math.cos(rayPhi[k]);
                            ptsLine[k].y = -Math.sin(rayTheta[k]);
                            ptsLine[k].z = -Math.cos(rayTheta[k]) * Math.sin(rayPhi[k]);

                            // the direction of the ray
                            dirLine[k] = new Vector3d();
                            dirLine[k].x = ptsLine[k].x;
                            dirLine[k].y = ptsLine[k].y;
                            dirLine[k].z = ptsLine[k].z;

                            ptsIntersect[k] = new Point3d();
                            ptsIntersect[k] = MeshAlgorithms.computeLineIntersectPlane(ptsPlane,
                                    normalPlane,
                                    ptsLine[k],
                                    dirLine[k]);

                            double radius = Math.sqrt(ptsIntersect[k].x * ptsIntersect[k].x
                                    + ptsIntersect[k].y * ptsIntersect[k].y
                                    + ptsIntersect[k].z * ptsIntersect[k].z);
                            estimateRadius[index[k]] = estimateRadius[index[k]] + radius;
                            estimateCnts[index[k]] = estimateCnts[index[k]] + 1;
                        }
                    }
                }
            } else {
                // use the average of radius
                for (int j = 0; j < sector.length; j++) {
                    // n > 0 skips empty cells, so a vertex only receives values from cells that
                    // actually got samples.
                    int n = sector[j].size();
                    if (n > 0) {
                        double radius = 0;
                        for (int k = 0; k < n; k++) {
                            Integer index = (Integer) sector[j].get(k);
                            int scanNum = index.intValue();
                            radius = radius + matrices[i].data[scanNum][2];
                        }

                        // Mean distance of the cell's samples. Example: distances 10.0, 10.4 and
                        // 9.8 give 10.067, which is then added to each of the cell's four corner
                        // vertices.
                        radius = radius / n;
                        // Recovers row and column from the row-major cell number; j / latStep is
                        // already integer division. Example: cell 49,082 gives lonSecNum 136 and
                        // latSecNum 122.
                        int lonSecNum = (int) Math.floor(j / latStep);
                        int latSecNum = j - lonSecNum * latStep;
                        // Corners in order are (lon, lat), (lon, lat + 1), (lon + 1, lat) and (lon
                        // + 1, lat + 1), with lat + 1 wrapping from latStep - 1 to 0.
                        int[] index = new int[4];
                        index[0] = lonSecNum * latStep + latSecNum;
                        if (latSecNum < (latStep - 1)) {
                            index[1] = lonSecNum * latStep + latSecNum + 1;
                        } else {
                            index[1] = lonSecNum * latStep + 0;
                        }

                        // The last row has no row lonSecNum + 1, so its far corners are taken from
                        // row 0 at column (latStep / 2 - lat) mod latStep. Example with latStep
                        // 360: lat 100 uses 80 and 79, lat 200 uses 340 and 339, and lat 359 uses
                        // 181 and 180.
                        if (lonSecNum < (lonStep - 1)) {
                            index[2] = (lonSecNum + 1) * latStep + latSecNum;
                            if (latSecNum < (latStep - 1)) {
                                index[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                            } else {
                                index[3] = (lonSecNum + 1) * latStep + 0;
                            }
                        } else {
                            if (latSecNum <= latStep / 2) {
                                index[2] = latStep / 2 - latSecNum;
                                if (latSecNum + 1 <= latStep / 2) {
                                    index[3] = latStep / 2 - (latSecNum + 1);
                                } else {
                                    index[3] = latStep / 2 * 3 - (latSecNum + 1);
                                }
                            } else {
                                index[2] = latStep / 2 * 3 - latSecNum;

                                if (latSecNum + 1 < latStep) {
                                    index[3] = latStep / 2 * 3 - (latSecNum + 1);
                                } else {
                                    index[3] = latStep / 2;
                                }
                            }
                        }
                        // Each cell adds its mean to four vertices. An interior vertex whose four
                        // surrounding cells all had samples therefore ends up with the mean of
                        // four cell means.
                        for (int k = 0; k < 4; k++) {
                            estimateRadius[index[k]] = estimateRadius[index[k]] + radius;
                            estimateCnts[index[k]] = estimateCnts[index[k]] + 1;
                        }
                    }
                }
            }

        }

        // Turns sums into means. A vertex no cell touched gets radius 1, so it becomes a point at
        // distance 1 from the origin rather than at the origin.
        for (int j = 0; j < estimateRadius.length; j++) {
            if (estimateCnts[j] != 0) {
                estimateRadius[j] = estimateRadius[j] / estimateCnts[j];
            } else {
                estimateRadius[j] = 1;
            }
        }

        // One vertex per grid point, placed like the samples. Vertex i lies in row i / latStep at
        // rayPhi = π · row / lonStep, and in column i % latStep at rayTheta = 2π · column /
        // latStep. Example: i = 49,082 gives row 136 and column 122, so rayPhi = 2.374 and
        // rayTheta = 2.129.
        float[] points3D = new float[latStep * lonStep * 3];
        for (int i = 0; i < latStep * lonStep; i++) {
            int lonVerNum = (int) Math.floor(i / latStep);
            int latVerNum = i - lonVerNum * latStep;

            double rayTheta = 2 * Math.PI * latVerNum / latStep;
            double rayPhi = Math.PI * lonVerNum / lonStep;
            points3D[3 * i + 0] = (float) ((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.cos(rayTheta) * Math.cos(rayPhi)); // x4
            points3D[3 * i + 1] = (float) (-((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.sin(rayTheta))); // y4
            points3D[3 * i + 2] = (float) (-((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.cos(rayTheta) * Math.sin(rayPhi))); // z4
        }

        // the quad winding depends on which half of the latitude range the sector lies in
        double volum = 0;
        // Collects four vertex indices per kept quad, in the order that defines its face.
        ArrayList meshIndex = new ArrayList();
        for (int i = 0; i < latStep * lonStep; i++) {
            int lonSecNum = (int) Math.floor(i / latStep);
            int latSecNum = i - lonSecNum * latStep;
            int[] indices = new int[4];

            // Columns below latStep / 4 or from 3 · latStep / 4 on (0 to 89 and 270 to 359 for
            // 360) go round the cell as (lon, lat), (lon, lat + 1), (lon + 1, lat + 1), (lon + 1,
            // lat). The middle columns start from (lon, lat + 1) and go round the other way, which
            // reverses the face.
            if (latSecNum < latStep / 4 || latSecNum >= latStep / 4 * 3) {
                // case 1 : outside region
                indices[0] = lonSecNum * latStep + latSecNum;
                if (latSecNum + 1 < latStep) {
                    indices[1] = lonSecNum * latStep + latSecNum + 1;
                } else {
                    indices[1] = lonSecNum * latStep + 0;
                }

                if (lonSecNum + 1 < lonStep) {
                    indices[3] = (lonSecNum + 1) * latStep + latSecNum;
                    if (latSecNum + 1 < latStep) {
                        indices[2] = (lonSecNum + 1) * latStep + latSecNum + 1;
                    } else {
                        indices[2] = (lonSecNum + 1) * latStep + 0;
                    }
                } else {
                    // On the last row, the far corners come from row 0 at the reflected columns,
                    // by the same rule as in the radius accumulation above.
                    if (latSecNum <= latStep / 2) {
                        indices[3] = latStep / 2 - latSecNum;
                        if (latSecNum + 1 <= latStep / 2) {
                            indices[2] = latStep / 2 - (latSecNum + 1);
                        } else {
                            indices[2] = latStep / 2 * 3 - (latSecNum + 1);
                        }
                    } else {
                        indices[3] = latStep / 2 * 3 - latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[2] = latStep / 2 * 3 - (latSecNum + 1);
                        } else {
                            indices[2] = latStep / 2;
                        }
                    }
                }
            } else {
                // case 2: right region
                indices[1] = lonSecNum * latStep + latSecNum;
                if (latSecNum + 1 < latStep) {
                    indices[0] = lonSecNum * latStep + latSecNum + 1;
                } else {
                    indices[0] = lonSecNum * latStep + 0;
                }

                if (lonSecNum + 1 < lonStep) {
                    indices[2] = (lonSecNum + 1) * latStep + latSecNum;
                    if (latSecNum + 1 < latStep) {
                        indices[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                    } else {
                        indices[3] = (lonSecNum + 1) * latStep + 0;
                    }
                } else {
                    if (latSecNum <= latStep / 2) {
                        indices[2] = latStep / 2 - latSecNum;
                        if (latSecNum + 1 <= latStep / 2) {
                            indices[3] = latStep / 2 - (latSecNum + 1);
                        } else {
                            indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                        }
                    } else {
                        indices[2] = latStep / 2 * 3 - latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                        } else {
                            indices[3] = latStep / 2;
                        }
                    }
                }
            }

            // only quads whose corners were hit often enough
            if (estimateCnts[indices[0]] > 3 && estimateCnts[indices[1]] > 3 && estimateCnts[indices[2]] > 3
                    && estimateCnts[indices[3]] > 3) {
                // The corner order from indices is copied unchanged, so the case split above
                // decides each quad's winding in the QUAD_ARRAY. With one dataset, a vertex
                // outside row 0 can receive at most four contributions, one from each cell around
                // it, so a count above 3 needs all four of those cells filled.
                for (int j = 0; j < 4; j++) {
                    Integer midInt = new Integer(indices[j]);
                    meshIndex.add(midInt);
                }

                Vector3d p1 = new Vector3d();
                Vector3d p2 = new Vector3d();
                Vector3d p3 = new Vector3d();
                Vector3d p4 = new Vector3d();
                p1.x = points3D[indices[0] * 3 + 0];
                p1.y = points3D[indices[0] * 3 + 1];
                p1.z = points3D[indices[0] * 3 + 2];

                p2.x = points3D[indices[1] * 3 + 0];
                p2.y = points3D[indices[1] * 3 + 1];
                p2.z = points3D[indices[1] * 3 + 2];

                p3.x = points3D[indices[2] * 3 + 0];
                p3.y = points3D[indices[2] * 3 + 1];
                p3.z = points3D[indices[2] * 3 + 2];

                p4.x = points3D[indices[3] * 3 + 0];
                p4.y = points3D[indices[3] * 3 + 1];
                p4.z = points3D[indices[3] * 3 + 2];

                // Skips quads with a corner at the origin. Empty vertices sit at radius 1 in this
                // method, so this only drops corners whose averaged distance came out as 0.
                if ((p1.x * p1.x + p1.y * p1.y + p1.z * p1.z) > 0
                        && (p2.x * p2.x + p2.y * p2.y + p2.z * p2.z) > 0
                        && (p3.x * p3.x + p3.y * p3.y + p3.z * p3.z) > 0
                        && (p4.x * p4.x + p4.y * p4.y + p4.z * p4.z) > 0) {

                    // Volume estimate: the quad is split along p2 to p4 into triangles (p1, p2,
                    // p4) and (p3, p2, p4). The pyramid from the origin to the quad then adds area
                    // · height / 3, where height is the distance from the origin to the plane
                    // through p1 with the quad's normal.
                    Vector3d p12 = new Vector3d();
                    Vector3d p14 = new Vector3d();
                    Vector3d p32 = new Vector3d();
                    Vector3d p34 = new Vector3d();
                    p12.sub(p2, p1);
                    p14.sub(p4, p1);

                    p32.sub(p2, p3);
                    p34.sub(p4, p3);

                    Vector3d normal = new Vector3d();
                    normal.cross(p12, p14);

                    normal.normalize();

                    double height = Math.abs(p1.x * normal.x + p1.y * normal.y + p1.z * normal.z);

                    // The cross products overwrite p12 and p32, and their lengths are twice the
                    // triangle areas. Example: a unit square gives two areas of 0.5, and at height
                    // 10 it adds 1 · 10 / 3 = 3.33.
                    p12.cross(p12, p14);
                    p32.cross(p32, p34);
                    double area1 = 0.5 * Math.sqrt(p12.x * p12.x + p12.y * p12.y + p12.z * p12.z);
                    double area2 = 0.5 * Math.sqrt(p32.x * p32.x + p32.y * p32.y + p32.z * p32.z);
                    double area = area1 + area2;
                    volum = volum + area * height / 3;
                }
            }
        }

        int[] indices = new int[meshIndex.size()];
        for (int i = 0; i < meshIndex.size(); i++) {
            Integer midInt = (Integer) meshIndex.get(i);
            indices[i] = midInt.intValue();
        }

        // The printed volume sums only quads that passed the count test and have no corner at the
        // origin.
        System.out.println("The total volum is " + volum);
        int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        // QUAD_ARRAY here, so the index count is four per kept quad. All 64,800 vertices are
        // loaded, even those no quad uses.
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(
                Java3DGeometryUtils.QUAD_ARRAY,
                points3D.length / 3,
                indices.length,
                geometryFlags);

        igeom.setCoordinateIndices(0, indices);
        igeom.setCoordinates(0, points3D);

        // If normal generation throws, the stack trace is printed and the geometry without
        // generated normals is returned.
        try {
            igeom = Java3DGeometryUtils.generateOneToOneIndexedNormals(igeom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return igeom;

    }

    /**
     * Triangulates the raw samples like the first method, but walks the valid samples in order.
     * Each sample is joined to its successor and to the first sample about one turn later. Vertex
     * indices of each dataset follow those of the datasets before it.
     */
    public IndexedGeometryArray convertScanDataToMesh3(Matrix[] matrices, String[] identifiers) {

        Vector indicesVec = new Vector();
        Vector points3DVec = new Vector();

        // initial overlap angle
        double initial_angle = 0;
        double delta_angle = 0;
        double initial_angle1 = 0;
        double delta_angle1 = 0;

        Vector3d pt1 = new Vector3d();

        int subsample = 1;
        double angle = 0;
        double angleAvg = 0;
        double numAngles = 0;
        double totalsamples = -1;

        double angleoverlap_deg = 10;

        // step is both the graph-position distance from a sample to its successor and the number
        // of turns its partner must lead by (2π · step).
        int step = 1;

        // Angle tolerance of 4 · step degrees, i.e. 4 · π / 180 = 0.0698 radians with step 1. It
        // bounds both the successor's angle lead and how far past a full turn the partner may lie.
        double angelThreshHold = Math.PI / 180 * step * 4;

        // main loop for iterating all the datasets
        for (int i = 0; i < matrices.length; i++) {
            double pct = 0.0001;
            double r_calib = 5.0;
            double theta_calib = 0.1; //in radians

            totalsamples = matrices[i].getRows();
            int numsamples = matrices[i].getRows() / subsample;

            int[] scanToGraphIndices = new int[numsamples];
            int[] graphToScanIndices = new int[numsamples];

            boolean[] overlapIndices = new boolean[matrices[i].getRows()];
            int iterations = 0;
            int MAX_ITER = 0;

            double avgError = Double.MAX_VALUE;
            double prevError = Double.MAX_VALUE;

            double initialAngle = 0;
            double endAngle = 0.5 * Math.PI;
            double angleStep = Math.abs(initialAngle - endAngle) / (MAX_ITER - 1);

            double bestTheta = 0;
            double thetaGuess = initialAngle;
            int r_nbins = 700;
            int phi_nbins = 180;
            double theta_binstep = 2 * Math.PI / phi_nbins;
            double r_binstep = 2 * Math.PI / r_nbins;
            int[][] surfaceA_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceB_r_phi_bins = new int[r_nbins][phi_nbins];
            int[][] surfaceA_x_y_bins = new int[r_nbins][r_nbins];
            int[][] surfaceB_x_y_bins = new int[r_nbins][r_nbins];
            double minError = Double.MAX_VALUE;
            double newX = 0;
            double newY = 0;

            double zeroAngle = -0.16981581911296179;
            double newTheta;
            double initialPhi = -0.5 * Math.PI;

            double lastTheta = Double.MAX_VALUE;
            double lastPhi = Double.MAX_VALUE;

            int validnum = 0;

            if (zeroAngle > 2 * Math.PI) {
                zeroAngle -= 2 * Math.PI;
            }

            // convert every valid sample to a 3D point and record
            // the mapping between scan indices and graph indices
            for (int j = 0; j < numsamples; j += subsample) {

                // initializing the input of overlap indices
                overlapIndices[j] = false;

                double r = matrices[i].data[j][2]; // Distance field
                double theta = bestTheta
                        + zeroAngle
                        - 1 * (matrices[i].data[j][6]
                        - Math.PI * 2 * Math.floor(matrices[i].data[j][6] / (Math.PI * 2)));

                if (theta < 0) {
                    theta += 2 * Math.PI;
                }

                double rCalib = 0;
                double phiCalib = 0;
                double phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (j / totalsamples);

                double cosTheta = Math.cos(theta);
                double sinTheta = Math.sin(theta);
                double cosPhi = Math.cos(phi);
                double sinPhi = Math.sin(phi);

                if (SurfaceDataInterpreter.isValidMeasurement(r, matrices[i].data[j][8], matrices[i].data[j][4])) {
                    // check whether it is overlap or not
                    if (phi < (angleoverlap_deg * Math.PI / 180)
                            || phi > ((187 - angleoverlap_deg) * Math.PI / 180)) {
                        overlapIndices[j] = true;
                    }

                    if (!(phi < (initialPhi + angleoverlap_deg * Math.PI / 180)) && Math.abs(phi - initialPhi) > Math.PI) {
                        sinTheta = Math.sin(theta);
                        cosTheta = Math.cos(theta);
                        sinPhi = Math.sin(phi);
                        cosPhi = Math.cos(phi);
                    }

                    // Same spherical placement as in convertScanDataToMesh1, with rCalib 0;
                    // vertices are appended in row order for valid rows only.
                    Float vec_x = new Float((float) ((r - rCalib * sinPhi) * cosTheta * cosPhi));
                    Float vec_y = new Float((float) (-(r - rCalib * sinPhi) * sinTheta));
                    Float vec_z = new Float((float) (-(r - rCalib * sinPhi) * cosTheta * sinPhi));

                    points3DVec.add(vec_x);
                    points3DVec.add(vec_y);
                    points3DVec.add(vec_z);

                    scanToGraphIndices[j] = validnum;
                    graphToScanIndices[validnum] = j;
                    validnum++;
                }
            }
            pct = 0;
            // Same per-dataset offsetting as convertScanDataToMesh1: vertices of earlier datasets
            // come first, and local indices are shifted at the end.
            int baseVertex = points3DVec.size() / 3 - validnum;
            int baseIndex = indicesVec.size();

            int firstNum;
            int scanNum1, scanNum2, scanNum3;
            Integer node1, node2, node3;
            int j = 0;
            // circle counts the turns passed so far, starting at 1. It is compared with the
            // current sample's column 6 measured from the first valid sample.
            double circle = 1;
            while (true) {
                boolean validMesh = false;
                // Stops once no successor exists. j is a graph position, not a row.
                if (j >= validnum - step) {
                    break;
                }

                // index of the first point, scan data
                firstNum = graphToScanIndices[0];

                scanNum1 = graphToScanIndices[j];

                // on entering a new turn, skip forward to its first sample
                if ((matrices[i].data[scanNum1][6] - matrices[i].data[firstNum][6]) > (2 * Math.PI * circle)) {
                    // Crossing 2π · circle raises circle by step. The inner loop then moves j on
                    // while the sample lies before 2π · (circle - 1), and leaves early if j runs
                    // out of valid samples.
                    circle += step;
                    while ((matrices[i].data[scanNum1][6] - matrices[i].data[firstNum][6]) < (2 * Math.PI * (circle - 1))) {
                        j++;
                        if (j >= validnum) {
                            break;
                        }
                        scanNum1 = graphToScanIndices[j];
                    }
                }

                if (j < validnum - step) {
                    // Both start as the successor. scanNum3 stays the successor for the first
                    // triangle, while scanNum2 is replaced by the partner one turn on.
                    scanNum2 = graphToScanIndices[j + step];
                    scanNum3 = graphToScanIndices[j + step];

                    boolean closeEnough = false;
                    // The successor's distance must be within a fifth of scanNum1's. Example: r1 =
                    // 10 allows the successor strictly between 8 and 12.
                    if (Math.abs(matrices[i].data[scanNum3][2] - matrices[i].data[scanNum1][2])
                            < (matrices[i].data[scanNum1][2] / 5)) {

                        // The successor must also lead by less than the tolerance in angle, 0.0698
                        // radians with step 1.
                        if ((matrices[i].data[scanNum3][6] - matrices[i].data[scanNum1][6]) < (angelThreshHold)) {
                            // find the first sample one turn further on
                            double minTheta = 2 * Math.PI;
                            int k = 0;
                            // The partner search starts two valid samples on, clamped to the last
                            // valid one. minTheta is how far the candidate's angle exceeds
                            // scanNum1's angle plus 2π · step.
                            int currentNum = graphToScanIndices[Math.min(j + 2 + k, validnum - 1)];
                            minTheta = (matrices[i].data[currentNum][6] - 2 * Math.PI * step) - matrices[i].data[scanNum1][6];
                            boolean validNeighbor = true;
                            // Walks forward until minTheta is no longer negative, i.e. to the
                            // first candidate at least one full turn past scanNum1. Running off
                            // the end sets minTheta to 10 just to leave the loop, and marks the
                            // partner as invalid.
                            while (minTheta < 0) {
                                k++;
                                if ((j + 2 + k) < validnum) {
                                    currentNum = graphToScanIndices[j + 2 + k];
                                    minTheta = (matrices[i].data[currentNum][6] - 2 * Math.PI * step) - matrices[i].data[scanNum1][6];
                                } else {
                                    minTheta = 10;
                                    validNeighbor = false;
                                }
                            }

                            if (validNeighbor) {
                                // The partner must also be within a fifth of scanNum1's distance
                                // and no more than the tolerance beyond the full turn. Example:
                                // scanNum1 at angle 0.50 and a partner at 0.50 + 2π + 0.03 give
                                // minTheta 0.03, which is accepted.
                                if (Math.abs(matrices[i].data[currentNum][2] - matrices[i].data[scanNum1][2]) > (matrices[i].data[scanNum1][2] / 5)) {
                                    validNeighbor = false;
                                }

                                if (minTheta > angelThreshHold) {
                                    validNeighbor = false;
                                }
                            }

                            if (validNeighbor) {
                                scanNum2 = currentNum;
                                closeEnough = true;
                                // node1 is j itself, already a graph position. The triangle joins
                                // the sample, its partner one turn on and its successor, using the
                                // same winding rule as convertScanDataToMesh1.
                                node1 = new Integer(j);
                                node2 = new Integer(scanToGraphIndices[scanNum2]);
                                node3 = new Integer(scanToGraphIndices[scanNum3]);

                                newTheta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum1][6]
                                        - Math.PI * 2 * Math.floor(matrices[i].data[scanNum1][6] / (Math.PI * 2)));
                                if (newTheta > 0.5 * Math.PI && newTheta < 1.5 * Math.PI) {
                                    indicesVec.add(node1);
                                    indicesVec.add(node2);
                                    indicesVec.add(node3);
                                } else {
                                    indicesVec.add(node1);
                                    indicesVec.add(node3);
                                    indicesVec.add(node2);
                                }

                                validMesh = true;
                            }
                        }
                    }

                    // Shifts back by one: scanNum3 becomes the partner (or stays the successor if
                    // none was found), and scanNum2 becomes the valid sample just before it.
                    scanNum3 = scanNum2;
                    scanNum2 = graphToScanIndices[scanToGraphIndices[scanNum2] - step];

                    // Second triangle (sample, partner's predecessor, partner). It is emitted only
                    // when the first triangle was, the predecessor is within the tolerance of the
                    // partner in angle, and their distances differ by less than a fifth of
                    // scanNum1's. Example: sample 0 with successor 1 and partner 4096 gives (0,
                    // 4096, 1) and (0, 4095, 4096) in the unswapped order.
                    if (closeEnough && ((matrices[i].data[scanNum3][6] - matrices[i].data[scanNum2][6]) < angelThreshHold)
                            && (Math.abs(matrices[i].data[scanNum2][2] - matrices[i].data[scanNum3][2])
                            < (matrices[i].data[scanNum1][2] / 5))) {
                        node1 = new Integer(j);
                        node2 = new Integer(scanToGraphIndices[scanNum2]);
                        node3 = new Integer(scanToGraphIndices[scanNum3]);

                        newTheta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum1][6]
                                - Math.PI * 2 * Math.floor(matrices[i].data[scanNum1][6] / (Math.PI * 2)));
                        if (newTheta > 0.5 * Math.PI && newTheta < 1.5 * Math.PI) {
                            indicesVec.add(node1);
                            indicesVec.add(node2);
                            indicesVec.add(node3);
                        } else {
                            indicesVec.add(node1);
                            indicesVec.add(node3);
                            indicesVec.add(node2);
                        }
                    }

                    // Prints a progress line at about every tenth of validnum; it starts with the
                    // first sample because pct was reset to 0.
                    if (j > (validnum * pct)) {
                        System.out.println("progress: " + j);
                        pct += 0.1;
                    }

                    // With step at 1, both branches advance j by one valid sample.
                    if (validMesh) {
                        j += step;
                    } else {
                        j++;
                    }
                }
            }
            // Local graph positions become positions in the combined vertex list, as in
            // convertScanDataToMesh1.
            for (int k = baseIndex; k < indicesVec.size(); k++) {
                indicesVec.set(k, new Integer(((Integer) indicesVec.get(k)).intValue() + baseVertex));
            }
        }

        int totalNumIndices = indicesVec.size();
        int totalNumpoints3D = points3DVec.size();

        int[] indices = new int[totalNumIndices];
        float[] points3D = new float[totalNumpoints3D];

        for (int i = 0; i < totalNumIndices; i++) {
            Integer midInt = (Integer) indicesVec.get(i);
            indices[i] = midInt.intValue();
        }

        for (int i = 0; i < totalNumpoints3D; i++) {
            Float midFloat = (Float) points3DVec.get(i);
            points3D[i] = midFloat.floatValue();
        }

        // The vertices are all valid samples, whether or not any triangle uses them.
        int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(
                Java3DGeometryUtils.TRIANGLE_ARRAY,
                (points3D.length / 3),
                indices.length,
                geometryFlags);

        igeom.setCoordinateIndices(0, indices);
        igeom.setCoordinates(0, points3D);

        igeom = Java3DGeometryUtils.generateOneToOneIndexedNormals(igeom);

        return igeom;
    }

    /**
     * Grid mesh with a caller-chosen resolution. Empty vertices start at radius 0 and are filled
     * from their neighbours, and each kept quad is split into two triangles. With isClosed, every
     * quad whose four corners are off the origin is kept; otherwise a quad also has to face its
     * corner rays and have edges shorter than 5.
     */
    public static IndexedGeometryArray convertScanDataToMesh(
            Matrix[] matrices, int latStep, int lonStep, boolean isClosed) {

        // Announces the grid size on standard output before any work starts.
        System.out.println("Showing the data as sphere projection mesh. Grid "
                + latStep + " by " + lonStep);

        int subsample = 1;
        double totalsamples = -1;

        double rCalib = 0;
        double bestTheta = 0;
        // Same fixed azimuth offset as convertScanDataToMesh2, so both bin samples identically
        // when their grid sizes match.
        double zeroAngle = 6.113369488066624;
        double initialPhi = -0.5 * Math.PI;

        // Accumulators for the whole call; each dataset adds its cell means to them.
        double[] estimateRadius = new double[latStep * lonStep];
        int[] estimateCnts = new int[latStep * lonStep];
        for (int j = 0; j < estimateRadius.length; j++) {
            estimateRadius[j] = 0;
            estimateCnts[j] = 0;
        }

        for (int i = 0; i < matrices.length; i++) {
            totalsamples = matrices[i].getRows();
            int numsamples = matrices[i].getRows() / subsample;
            int[] scanToGraphIndices = new int[numsamples];
            int[] graphToScanIndices = new int[numsamples];

            double phiCalib = 0;
            // Per-dataset cell lists. Large grids allocate latStep · lonStep lists for every
            // dataset.
            ArrayList[] sector = new ArrayList[latStep * lonStep];

            // initializing all the lists
            for (int j = 0; j < latStep * lonStep; j++) {
                sector[j] = new ArrayList();
            }

            // sort every valid sample into its latitude/longitude sector
            for (int j = 0; j < numsamples; j++) {
                double r = matrices[i].data[j][2]; // Distance field
                // Only rows accepted here are binned; rejected rows never reach any cell.
                if (SurfaceDataInterpreter.isValidMeasurement(r, matrices[i].data[j][8], matrices[i].data[j][4])) {
                    int scanNum = j;
                    double theta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum][6]
                            - Math.PI * 2 * Math.floor(matrices[i].data[scanNum][6] / (Math.PI * 2)));
                    double phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (scanNum / totalsamples);
                    if (theta < 0) {
                        theta += 2 * Math.PI;
                    }
                    // Same folding as convertScanDataToMesh2: phi ends in [0, π), and theta is
                    // reflected within its half whenever phi is folded.
                    if (phi < 0) {
                        phi += 2 * Math.PI;
                    }

                    if (phi >= Math.PI) {
                        phi -= Math.PI;

                        if (theta <= Math.PI) {
                            theta = Math.PI - theta;
                        } else {
                            theta = 3 * Math.PI - theta;
                        }
                    }
                    // With this zeroAngle, theta stays in [0, 2π) after the correction and the
                    // folding, so latSecNum stays below latStep and lonSecNum below lonStep.
                    int latSecNum = (int) Math.floor(theta * latStep / Math.PI / 2);
                    int lonSecNum = (int) Math.floor(phi * lonStep / Math.PI);

                    Integer index = new Integer(scanNum);
                    sector[lonSecNum * latStep + latSecNum].add(index);
                }
            }

            // check whether doing plane fitting
            boolean computePlaneFitting = false;
            // Literal false, so the averaging branch further down is the one that runs for every
            // dataset.
            if (computePlaneFitting) {
                for (int j = 0; j < sector.length; j++) {
                    int n = sector[j].size();
                    if (n > 2) {
                        Point3d[] points = new Point3d[n];

                        for (int k = 0; k < n; k++) {
                            Integer index = (Integer) sector[j].get(k);
                            int scanNum = index.intValue();

                            double theta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum][6]
                                    - Math.PI * 2 * Math.floor(matrices[i].data[scanNum][6] / (Math.PI * 2)));
                            double phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (scanNum / totalsamples);
                            double r = matrices[i].data[scanNum][2]; // Distance field

                            points[k] = new Point3d();
                            points[k].x = (r - rCalib * Math.sin(phi)) * Math.cos(theta) * Math.cos(phi);
                            points[k].y = -(r - rCalib * Math.sin(phi)) * Math.sin(theta);
                            points[k].z = -(r - rCalib * Math.sin(phi)) * Math.cos(theta) * Math.sin(phi);
                        }

                        double[] coeffs = new double[4];

                        PolynomialFit pfit = new PolynomialFit();
                        coeffs = pfit.eigenvalue_fit(points, 1);

                        double a0 = coeffs[0];
                        double a1 = coeffs[1];
                        double a2 = coeffs[2];
                        double a3 = coeffs[3];

                        Vector3d normalPlane = new Vector3d();
                        normalPlane.x = a1 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);
                        normalPlane.y = a2 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);
                        normalPlane.z = a3 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);

                        Point3d ptsPlane = new Point3d();
                        // a point of the plane on the first axis with a non-zero coefficient
                        if (a1 != 0) {
                            ptsPlane.x = -a0 / a1;
                            ptsPlane.y = 0;
                            ptsPlane.z = 0;
                        } else if (a2 != 0) {
                            ptsPlane.x = 0;
                            ptsPlane.y = -a0 / a2;
                            ptsPlane.z = 0;
                        } else {
                            ptsPlane.x = 0;
                            ptsPlane.y = 0;
                            ptsPlane.z = -a0 / a3;
                        }

                        int lonSecNum = (int) Math.floor(j / latStep);
                        int latSecNum = j - lonSecNum * latStep;
                        int[] index = new int[4];
                        index[0] = lonSecNum * latStep + latSecNum;
                        if (latSecNum < (latStep - 1)) {
                            index[1] = lonSecNum * latStep + latSecNum + 1;
                        } else {
                            index[1] = lonSecNum * latStep + 0;
                        }

                        if (lonSecNum < (lonStep - 1)) {
                            index[2] = (lonSecNum + 1) * latStep + latSecNum;
                            if (latSecNum < (latStep - 1)) {
                                index[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                            } else {
                                index[3] = (lonSecNum + 1) * latStep + 0;
                            }
                        } else {
                            index[2] = latSecNum;
                            if (lonSecNum < (lonStep - 1)) {
                                index[3] = latSecNum + 1;
                            } else {
                                index[3] = 0;
                            }
                        }

                        // calculating the four corner rays (direction)
                        // check the intersection
                        double[] rayTheta = new double[4];
                        rayTheta[0] = 2 * Math.PI * latSecNum / latStep;
                        rayTheta[1] = 2 * Math.PI * (latSecNum + 1) / latStep;
                        rayTheta[2] = 2 * Math.PI * latSecNum / latStep;
                        rayTheta[3] = 2 * Math.PI * (latSecNum + 1) / latStep;

                        double[] rayPhi = new double[4];
                        rayPhi[0] = Math.PI * lonSecNum / lonStep;
                        rayPhi[1] = Math.PI * lonSecNum / lonStep;
                        rayPhi[2] = Math.PI * (lonSecNum + 1) / lonStep;
                        rayPhi[3] = Math.PI * (lonSecNum + 1) / lonStep;

                        Point3d[] ptsLine = new Point3d[4];
                        Vector3d[] dirLine = new Vector3d[4];
                        Point3d[] ptsIntersect = new Point3d[4];
                        for (int k = 0; k < 4; k++) {
                            // find the ray of source
                            ptsLine[k] = new Point3d();
                            ptsLine[k].x = Math.cos(rayTheta[k]) * Math.cos(rayPhi[k]);
                            ptsLine[k].y = -Math.sin(rayTheta[k]);
                            ptsLine[k].z = -Math.cos(rayTheta[k]) * Math.sin(rayPhi[k]);

                            // the direction of the ray
                            dirLine[k] = new Vector3d();
                            dirLine[k].x = ptsLine[k].x;
                            dirLine[k].y = ptsLine[k].y;
                            dirLine[k].z = ptsLine[k].z;

                            ptsIntersect[k] = new Point3d();
                            ptsIntersect[k] = MeshAlgorithms.computeLineIntersectPlane(ptsPlane,
                                    normalPlane,
                                    ptsLine[k],
                                    dirLine[k]);

                            double radius = Math.sqrt(ptsIntersect[k].x * ptsIntersect[k].x
                                    + ptsIntersect[k].y * ptsIntersect[k].y
                                    + ptsIntersect[k].z * ptsIntersect[k].z);
                            estimateRadius[index[k]] = estimateRadius[index[k]] + radius;
                            estimateCnts[index[k]] = estimateCnts[index[k]] + 1;
                        }
                    }
                }
            } else {
                // use the average of radius
                for (int j = 0; j < sector.length; j++) {
                    int n = sector[j].size();
                    if (n > 0) {
                        double radius = 0;
                        for (int k = 0; k < n; k++) {
                            Integer index = (Integer) sector[j].get(k);
                            int scanNum = index.intValue();
                            radius = radius + matrices[i].data[scanNum][2];
                        }

                        // Cell mean, added below to the four corner vertices with the same wrap
                        // rules as convertScanDataToMesh2.
                        radius = radius / n;
                        int lonSecNum = (int) Math.floor(j / latStep);
                        int latSecNum = j - lonSecNum * latStep;
                        int[] index = new int[4];
                        index[0] = lonSecNum * latStep + latSecNum;
                        if (latSecNum < (latStep - 1)) {
                            index[1] = lonSecNum * latStep + latSecNum + 1;
                        } else {
                            index[1] = lonSecNum * latStep + 0;
                        }

                        if (lonSecNum < (lonStep - 1)) {
                            index[2] = (lonSecNum + 1) * latStep + latSecNum;
                            if (latSecNum < (latStep - 1)) {
                                index[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                            } else {
                                index[3] = (lonSecNum + 1) * latStep + 0;
                            }
                        } else {
                            // Last-row corners are taken from row 0 at the reflected columns
                            // (latStep / 2 - lat) mod latStep.
                            if (latSecNum <= latStep / 2) {
                                index[2] = latStep / 2 - latSecNum;
                                if (latSecNum + 1 <= latStep / 2) {
                                    index[3] = latStep / 2 - (latSecNum + 1);
                                } else {
                                    index[3] = latStep / 2 * 3 - (latSecNum + 1);
                                }
                            } else {
                                index[2] = latStep / 2 * 3 - latSecNum;

                                if (latSecNum + 1 < latStep) {
                                    index[3] = latStep / 2 * 3 - (latSecNum + 1);
                                } else {
                                    index[3] = latStep / 2;
                                }
                            }
                        }
                        for (int k = 0; k < 4; k++) {
                            estimateRadius[index[k]] = estimateRadius[index[k]] + radius;
                            estimateCnts[index[k]] = estimateCnts[index[k]] + 1;
                        }
                    }
                }
            }

        }

        // Means per vertex. Untouched vertices stay 0, which the gap filling below treats as
        // empty.
        for (int j = 0; j < estimateRadius.length; j++) {
            if (estimateCnts[j] != 0) {
                estimateRadius[j] = estimateRadius[j] / estimateCnts[j];
            } else {
                estimateRadius[j] = 0;
            }
        }

        // fill the empty cells with the average of their non-empty neighbours
        double newEstimateRadius[] = new double[latStep * lonStep];

        // 5 loops
        for (int looptime = 5; looptime > 0; looptime--) {
            // Each pass gives every empty vertex that has a non-empty neighbour the mean of those
            // neighbours. Results go to newEstimateRadius first, so values filled in this pass are
            // not seen until the next, and gaps close one ring per pass, five rings in all.
            // Example: neighbours 10 and 12 with six empty ones give 11.
            for (int i = 0; i < latStep * lonStep; i++) {
                if (estimateRadius[i] == 0) {
                    int lonSecNum = (int) Math.floor(i / latStep);
                    int latSecNum = i - lonSecNum * latStep;

                    // Neighbour slots: 0 and 1 are lat + 1 and lat - 1 in the same row; 2 to 4 are
                    // lat, lat + 1 and lat - 1 in the next row; 5 to 7 are the same columns in the
                    // previous row. Columns wrap around latStep.
                    int[] indices = new int[8];                // neighboring indices
                    if (latSecNum + 1 < latStep) {
                        indices[0] = lonSecNum * latStep + latSecNum + 1;
                    } else {
                        indices[0] = lonSecNum * latStep + 0;
                    }

                    if (latSecNum - 1 >= 0) {
                        indices[1] = lonSecNum * latStep + latSecNum - 1;
                    } else {
                        indices[1] = lonSecNum * latStep + latStep - 1;
                    }

                    if (lonSecNum + 1 < lonStep) {
                        indices[2] = (lonSecNum + 1) * latStep + latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                        } else {
                            indices[3] = (lonSecNum + 1) * latStep + 0;
                        }

                        if (latSecNum - 1 >= 0) {
                            indices[4] = (lonSecNum + 1) * latStep + latSecNum - 1;
                        } else {
                            indices[4] = (lonSecNum + 1) * latStep + latStep - 1;
                        }
                    } else {
                        // The row after the last one is row 0 at the reflected column (latStep / 2
                        // - column), as in the corner mapping above.
                        if (latSecNum <= latStep / 2) {
                            indices[2] = latStep / 2 - latSecNum;
                            if (latSecNum + 1 <= latStep / 2) {
                                indices[3] = latStep / 2 - (latSecNum + 1);
                            } else {
                                indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                            }
                            if (latSecNum - 1 <= latStep / 2) {
                                indices[4] = latStep / 2 - (latSecNum - 1);
                            } else {
                                indices[4] = latStep / 2 * 3 - (latSecNum - 1);
                            }
                        } else {
                            indices[2] = latStep / 2 * 3 - latSecNum;

                            if (latSecNum + 1 < latStep) {
                                indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                            } else {
                                indices[3] = latStep / 2;
                            }
                            if (latSecNum - 1 < latStep) {
                                indices[4] = latStep / 2 * 3 - (latSecNum - 1);
                            } else {
                                indices[4] = latStep / 2;
                            }
                        }
                    }

                    if (lonSecNum - 1 >= 0) {
                        indices[5] = (lonSecNum - 1) * latStep + latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[6] = (lonSecNum - 1) * latStep + latSecNum + 1;
                        } else {
                            indices[6] = (lonSecNum - 1) * latStep + 0;
                        }
                        if (latSecNum - 1 >= 0) {
                            indices[7] = (lonSecNum - 1) * latStep + latSecNum - 1;
                        } else {
                            indices[7] = (lonSecNum - 1) * latStep + latStep - 1;
                        }
                    } else {
                        // The row before row 0 is read from row lonStep - 2 at the reflected
                        // columns.
                        if (latSecNum <= latStep / 2) {
                            indices[5] = (lonStep - 2) * latStep + latStep / 2 - latSecNum;

                            if (latSecNum + 1 <= latStep / 2) {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2 - (latSecNum + 1);
                            } else {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum + 1);
                            }
                            if (latSecNum - 1 <= latStep / 2) {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2 - (latSecNum - 1);
                            } else {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum - 1);
                            }
                        } else {
                            indices[5] = (lonStep - 2) * latStep + latStep / 2 * 3 - latSecNum;
                            if (latSecNum + 1 < latStep) {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum + 1);
                            } else {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2;
                            }
                            if (latSecNum - 1 < latStep) {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum - 1);
                            } else {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2;
                            }
                        }
                    }
                    // Only positive neighbours count, so empty neighbours never pull the mean
                    // toward 0.
                    double total = 0;
                    int cnts = 0;
                    for (int j = 0; j < 8; j++) {
                        if (estimateRadius[indices[j]] > 0) {
                            total = total + estimateRadius[indices[j]];
                            cnts++;
                        }
                    }
                    // With no filled neighbour the cell stays empty in this pass, and a later pass
                    // may fill it once its neighbours have values.
                    if (cnts > 0) {
                        newEstimateRadius[i] = total / cnts;
                    }
                }
            }
            // Copies only into cells that are still empty, so measured radii are never replaced.
            for (int i = 0; i < latStep * lonStep; i++) {
                if (estimateRadius[i] == 0) {
                    estimateRadius[i] = newEstimateRadius[i];
                }
            }
        }
        // Vertex placement as in convertScanDataToMesh2. Vertices still at radius 0 after five
        // passes lie at the origin and are excluded by the origin test below.
        float[] points3D = new float[latStep * lonStep * 3];
        for (int i = 0; i < latStep * lonStep; i++) {
            int lonVerNum = (int) Math.floor(i / latStep);
            int latVerNum = i - lonVerNum * latStep;

            double rayTheta = 2 * Math.PI * latVerNum / latStep;
            double rayPhi = Math.PI * lonVerNum / lonStep;
            points3D[3 * i + 0] = (float) ((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.cos(rayTheta) * Math.cos(rayPhi)); // x4
            points3D[3 * i + 1] = (float) (-((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.sin(rayTheta))); // y4
            points3D[3 * i + 2] = (float) (-((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.cos(rayTheta) * Math.sin(rayPhi))); // z4
        }

        // the quad winding depends on which half of the latitude range the sector lies in
        double volum = 0;
        ArrayList meshIndex = new ArrayList();
        for (int i = 0; i < latStep * lonStep; i++) {
            int lonSecNum = (int) Math.floor(i / latStep);
            int latSecNum = i - lonSecNum * latStep;
            int[] indices = new int[4];

            // Same column split and windings as convertScanDataToMesh2.
            if (latSecNum < latStep / 4 || latSecNum >= latStep / 4 * 3) {
                // case 1 : outside region
                indices[0] = lonSecNum * latStep + latSecNum;
                if (latSecNum + 1 < latStep) {
                    indices[1] = lonSecNum * latStep + latSecNum + 1;
                } else {
                    indices[1] = lonSecNum * latStep + 0;
                }

                if (lonSecNum + 1 < lonStep) {
                    indices[3] = (lonSecNum + 1) * latStep + latSecNum;
                    if (latSecNum + 1 < latStep) {
                        indices[2] = (lonSecNum + 1) * latStep + latSecNum + 1;
                    } else {
                        indices[2] = (lonSecNum + 1) * latStep + 0;
                    }
                } else {
                    if (latSecNum <= latStep / 2) {
                        indices[3] = latStep / 2 - latSecNum;
                        if (latSecNum + 1 <= latStep / 2) {
                            indices[2] = latStep / 2 - (latSecNum + 1);
                        } else {
                            indices[2] = latStep / 2 * 3 - (latSecNum + 1);
                        }
                    } else {
                        indices[3] = latStep / 2 * 3 - latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[2] = latStep / 2 * 3 - (latSecNum + 1);
                        } else {
                            indices[2] = latStep / 2;
                        }
                    }
                }
            } else {
                // case 2: right region
                indices[1] = lonSecNum * latStep + latSecNum;
                if (latSecNum + 1 < latStep) {
                    indices[0] = lonSecNum * latStep + latSecNum + 1;
                } else {
                    indices[0] = lonSecNum * latStep + 0;
                }

                if (lonSecNum + 1 < lonStep) {
                    indices[2] = (lonSecNum + 1) * latStep + latSecNum;
                    if (latSecNum + 1 < latStep) {
                        indices[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                    } else {
                        indices[3] = (lonSecNum + 1) * latStep + 0;
                    }
                } else {
                    if (latSecNum <= latStep / 2) {
                        indices[2] = latStep / 2 - latSecNum;
                        if (latSecNum + 1 <= latStep / 2) {
                            indices[3] = latStep / 2 - (latSecNum + 1);
                        } else {
                            indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                        }
                    } else {
                        indices[2] = latStep / 2 * 3 - latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                        } else {
                            indices[3] = latStep / 2;
                        }
                    }
                }
            }

            Vector3d p1 = new Vector3d();
            Vector3d p2 = new Vector3d();
            Vector3d p3 = new Vector3d();
            Vector3d p4 = new Vector3d();
            p1.x = points3D[indices[0] * 3 + 0];
            p1.y = points3D[indices[0] * 3 + 1];
            p1.z = points3D[indices[0] * 3 + 2];

            p2.x = points3D[indices[1] * 3 + 0];
            p2.y = points3D[indices[1] * 3 + 1];
            p2.z = points3D[indices[1] * 3 + 2];

            p3.x = points3D[indices[2] * 3 + 0];
            p3.y = points3D[indices[2] * 3 + 1];
            p3.z = points3D[indices[2] * 3 + 2];

            p4.x = points3D[indices[3] * 3 + 0];
            p4.y = points3D[indices[3] * 3 + 1];
            p4.z = points3D[indices[3] * 3 + 2];

            // A quad with a corner at the origin, i.e. a vertex still empty after the gap filling,
            // is neither kept nor counted in the volume.
            if ((p1.x * p1.x + p1.y * p1.y + p1.z * p1.z) > 0
                    && (p2.x * p2.x + p2.y * p2.y + p2.z * p2.z) > 0
                    && (p3.x * p3.x + p3.y * p3.y + p3.z * p3.z) > 0
                    && (p4.x * p4.x + p4.y * p4.y + p4.z * p4.z) > 0) {

                Vector3d p12 = new Vector3d();
                Vector3d p14 = new Vector3d();
                Vector3d p32 = new Vector3d();
                Vector3d p34 = new Vector3d();
                p12.sub(p2, p1);
                p14.sub(p4, p1);

                p32.sub(p2, p3);
                p34.sub(p4, p3);

                Vector3d normal = new Vector3d();
                normal.cross(p12, p14);

                normal.normalize();

                // angles between the quad normal and the corner rays
                double costheta1 = p1.dot(normal) / p1.length();
                // Cosine of the angle between the unit normal and each corner's direction from the
                // origin. |cos| > 0.1 below means the face is less than about 84.3 degrees from
                // facing that ray, on either side.
                double costheta2 = p2.dot(normal) / p2.length();
                double costheta3 = p3.dot(normal) / p3.length();
                double costheta4 = p4.dot(normal) / p4.length();

                // a closed surface keeps every quad, otherwise only
                // quads facing the sensor with short edges are kept
                if (isClosed) {
                    // A closed surface keeps the quad without any facing or edge checks.
                    for (int j = 0; j < 4; j++) {
                        Integer midInt = new Integer(indices[j]);
                        meshIndex.add(midInt);
                    }
                } else if (Math.abs(costheta1) > 0.1
                        && Math.abs(costheta2) > 0.1
                        && Math.abs(costheta3) > 0.1
                        && Math.abs(costheta4) > 0.1
                        && p12.length() < 5
                        && p14.length() < 5
                        && p32.length() < 5
                        && p34.length() < 5) {
                    // The edge lengths compared with 5 are in the same units as column 2. They are
                    // read before p12 and p32 are overwritten by cross products below, so this
                    // test has to stay ahead of the volume step.
                    for (int j = 0; j < 4; j++) {
                        Integer midInt = new Integer(indices[j]);
                        meshIndex.add(midInt);
                    }
                }

                // The volume includes every quad with all corners off the origin, kept or not,
                // since it is added outside the keep tests.
                double height = Math.abs(p1.x * normal.x + p1.y * normal.y + p1.z * normal.z);

                p12.cross(p12, p14);
                p32.cross(p32, p34);
                double area1 = 0.5 * Math.sqrt(p12.x * p12.x + p12.y * p12.y + p12.z * p12.z);
                double area2 = 0.5 * Math.sqrt(p32.x * p32.x + p32.y * p32.y + p32.z * p32.z);
                double area = area1 + area2;
                volum = volum + area * height / 3;
            }
        }

        int[] indices = new int[meshIndex.size()];
        for (int i = 0; i < meshIndex.size(); i++) {
            Integer midInt = (Integer) meshIndex.get(i);
            indices[i] = midInt.intValue();
        }

        // converting the quads to indices of triangles
        int[] triIndices = new int[indices.length / 4 * 6];
        // Each quad (a, b, c, d) becomes triangles (a, b, d) and (b, c, d), keeping the quad's
        // winding. Example: column 10 in row 0 of a 360-wide grid gives quad 10, 11, 371, 370 and
        // triangles 10, 11, 370 and 11, 371, 370.
        for (int i = 0; i < (indices.length / 4); i++) {
            int quadIndex = i * 4;
            int triIndex = i * 6;
            triIndices[triIndex] = indices[quadIndex];
            triIndices[triIndex + 1] = indices[quadIndex + 1];
            triIndices[triIndex + 2] = indices[quadIndex + 3];
            triIndices[triIndex + 3] = indices[quadIndex + 1];
            triIndices[triIndex + 4] = indices[quadIndex + 2];
            triIndices[triIndex + 5] = indices[quadIndex + 3];
        }

        System.out.println("The total volum is " + volum);
        int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        // TRIANGLE_ARRAY with six indices per kept quad, over all latStep · lonStep vertices.
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(
                Java3DGeometryUtils.TRIANGLE_ARRAY,
                points3D.length / 3,
                triIndices.length,
                geometryFlags);

        igeom.setCoordinateIndices(0, triIndices);
        igeom.setCoordinates(0, points3D);

        // On an exception from normal generation, the stack trace is printed and the geometry
        // without generated normals is returned.
        try {
            igeom = Java3DGeometryUtils.generateOneToOneIndexedNormals(igeom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return igeom;
    }

    /**
     * Runs in two stages. Stage 1 lays each dataset's valid distances on a grid of one row per
     * turn and samplePerCircle columns, and passes that grid through FrequencyTransform.fft2D and
     * ifft2D. Stage 2 builds a 900 by 450 vertex mesh the way convertScanDataToMesh does for an
     * open surface, returned as a QUAD_ARRAY.
     */
    public IndexedGeometryArray fourierTansformGenerateMesh(Matrix[] matrices, String[] identifiers) {

        int subsample = 1;
        double totalsamples = -1;

        double rCalib = 0;
        double bestTheta = 0;
        double zeroAngle = 6.113369488066624;
        double initialPhi = -0.5 * Math.PI;

        // Fixed grid of 405,000 vertices. points3D alone takes 1,215,000 floats, and each dataset
        // allocates one list per cell.
        int latStep = 900;
        int lonStep = 450;
        double[] estimateRadius = new double[latStep * lonStep];
        int[] estimateCnts = new int[latStep * lonStep];
        // Number of columns per turn in the stage 1 grid.
        int samplePerCircle = 4096;
        for (int j = 0; j < estimateRadius.length; j++) {
            estimateRadius[j] = 0;
            estimateCnts[j] = 0;
        }

        // stage 1
        // map the samples of every turn onto a regular grid and transform it
        for (int i = 0; i < matrices.length; i++) {
            // The row count of the turn grid is the angle span in turns, rounded up; only the
            // first and last rows enter it. Example: column 6 running from 0 to 20.0 spans 3.18
            // turns, giving 4 rows. An empty matrix makes this read index -1.
            int totalSamples = matrices[i].getRows();

            // number of turns, from the theta column of the first and the last sample
            int totalCircles = (int) Math.ceil((matrices[i].data[totalSamples - 1][6] - matrices[i].data[0][6]) / Math.PI / 2);

            // one row per turn, samplePerCircle samples per row
            double[][] mappedSignal = new double[totalCircles][samplePerCircle];

            // initialized as zeros
            for (int m = 0; m < totalCircles; m++) {
                for (int n = 0; n < samplePerCircle; n++) {
                    mappedSignal[m][n] = 0;
                }
            }

            for (int j = 0; j < totalSamples; j++) {
                double r = matrices[i].data[j][2]; // Distance field

                if (SurfaceDataInterpreter.isValidMeasurement(r, matrices[i].data[j][8], matrices[i].data[j][4])) {
                    // The angle is measured from this dataset's first row, not from its first
                    // valid row.
                    double theta = matrices[i].data[j][6] - matrices[i].data[0][6];

                    // n is the turn, m the sample position within the turn
                    int n = (int) Math.floor(theta / (2 * Math.PI));
                    // n is the turn and m the column. Example: theta = 7.0 gives n = 1, a
                    // remainder of 0.717, and m = floor(0.717 / 2π · 4096) = 467.
                    int m = (int) ((theta - 2 * Math.PI * n) / Math.PI / 2 * samplePerCircle);
                    // Out-of-range cells, such as those from an angle below the first row's, are
                    // dropped. When several samples fall into one cell, the last one read wins,
                    // and cells that no sample reaches stay 0.
                    if (n >= 0 && n < totalCircles && m >= 0 && m < samplePerCircle) {
                        mappedSignal[n][m] = r;
                    }
                }
            }

            Complex[][] frequency = FrequencyTransform.fft2D(mappedSignal);

            FrequencyTransform.ifft2D(frequency);

        }

        // stage 2
        // sort the samples into sectors and estimate the radius per grid vertex
        for (int i = 0; i < matrices.length; i++) {

            // Stage 2 repeats the binning and cell averaging of convertScanDataToMesh on the fixed
            // grid.
            totalsamples = matrices[i].getRows();
            int numsamples = matrices[i].getRows() / subsample;

            double phiCalib = 0;
            ArrayList[] sector = new ArrayList[latStep * lonStep];

            // initializing all the lists
            for (int j = 0; j < latStep * lonStep; j++) {
                sector[j] = new ArrayList();
            }

            // sort every valid sample into its latitude/longitude sector
            for (int j = 0; j < numsamples; j++) {
                double r = matrices[i].data[j][2]; // Distance field
                if (SurfaceDataInterpreter.isValidMeasurement(r, matrices[i].data[j][8], matrices[i].data[j][4])) {
                    int scanNum = j;
                    double theta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum][6]
                            - Math.PI * 2 * Math.floor(matrices[i].data[scanNum][6] / (Math.PI * 2)));
                    double phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (scanNum / totalsamples);
                    if (theta < 0) {
                        theta += 2 * Math.PI;
                    }
                    if (phi < 0) {
                        phi += 2 * Math.PI;
                    }

                    if (phi >= Math.PI) {
                        phi -= Math.PI;

                        if (theta <= Math.PI) {
                            theta = Math.PI - theta;
                        } else {
                            theta = 3 * Math.PI - theta;
                        }
                    }
                    // theta is latStep, phi is lonStep
                    int latSecNum = (int) Math.floor(theta * latStep / Math.PI / 2);
                    // With latStep 900 one column spans 2π / 900, i.e. 0.4 degrees of theta; with
                    // lonStep 450 one row spans π / 450, also 0.4 degrees of phi.
                    int lonSecNum = (int) Math.floor(phi * lonStep / Math.PI);

                    Integer index = new Integer(scanNum);
                    sector[lonSecNum * latStep + latSecNum].add(index);
                }
            }

            boolean computePlaneFitting = false;
            if (computePlaneFitting) {
                for (int j = 0; j < sector.length; j++) {
                    int n = sector[j].size();
                    if (n > 2) {
                        Point3d[] points = new Point3d[n];

                        for (int k = 0; k < n; k++) {
                            Integer index = (Integer) sector[j].get(k);
                            int scanNum = index.intValue();

                            double theta = bestTheta + zeroAngle - 1 * (matrices[i].data[scanNum][6]
                                    - Math.PI * 2 * Math.floor(matrices[i].data[scanNum][6] / (Math.PI * 2)));
                            double phi = initialPhi + 1 * ((187 + phiCalib) * Math.PI / 180) * (scanNum / totalsamples);
                            double r = matrices[i].data[scanNum][2]; // Distance field

                            points[k] = new Point3d();
                            points[k].x = (r - rCalib * Math.sin(phi)) * Math.cos(theta) * Math.cos(phi);
                            points[k].y = -(r - rCalib * Math.sin(phi)) * Math.sin(theta);
                            points[k].z = -(r - rCalib * Math.sin(phi)) * Math.cos(theta) * Math.sin(phi);
                        }

                        double[] coeffs = new double[4];

                        PolynomialFit pfit = new PolynomialFit();
                        coeffs = pfit.eigenvalue_fit(points, 1);

                        double a0 = coeffs[0];
                        double a1 = coeffs[1];
                        double a2 = coeffs[2];
                        double a3 = coeffs[3];

                        Vector3d normalPlane = new Vector3d();
                        normalPlane.x = a1 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);
                        normalPlane.y = a2 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);
                        normalPlane.z = a3 / Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3);

                        Point3d ptsPlane = new Point3d();
                        // a point of the plane on the first axis with a non-zero coefficient
                        if (a1 != 0) {
                            ptsPlane.x = -a0 / a1;
                            ptsPlane.y = 0;
                            ptsPlane.z = 0;
                        } else if (a2 != 0) {
                            ptsPlane.x = 0;
                            ptsPlane.y = -a0 / a2;
                            ptsPlane.z = 0;
                        } else {
                            ptsPlane.x = 0;
                            ptsPlane.y = 0;
                            ptsPlane.z = -a0 / a3;
                        }

                        int lonSecNum = (int) Math.floor(j / latStep);
                        int latSecNum = j - lonSecNum * latStep;
                        int[] index = new int[4];
                        index[0] = lonSecNum * latStep + latSecNum;
                        if (latSecNum < (latStep - 1)) {
                            index[1] = lonSecNum * latStep + latSecNum + 1;
                        } else {
                            index[1] = lonSecNum * latStep + 0;
                        }

                        if (lonSecNum < (lonStep - 1)) {
                            index[2] = (lonSecNum + 1) * latStep + latSecNum;
                            if (latSecNum < (latStep - 1)) {
                                index[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                            } else {
                                index[3] = (lonSecNum + 1) * latStep + 0;
                            }
                        } else {
                            index[2] = latSecNum;
                            if (lonSecNum < (lonStep - 1)) {
                                index[3] = latSecNum + 1;
                            } else {
                                index[3] = 0;
                            }
                        }

                        // calculating the four corner rays (direction)
                        // check the intersection
                        double[] rayTheta = new double[4];
                        rayTheta[0] = 2 * Math.PI * latSecNum / latStep;
                        rayTheta[1] = 2 * Math.PI * (latSecNum + 1) / latStep;
                        rayTheta[2] = 2 * Math.PI * latSecNum / latStep;
                        rayTheta[3] = 2 * Math.PI * (latSecNum + 1) / latStep;

                        double[] rayPhi = new double[4];
                        rayPhi[0] = Math.PI * lonSecNum / lonStep;
                        rayPhi[1] = Math.PI * lonSecNum / lonStep;
                        rayPhi[2] = Math.PI * (lonSecNum + 1) / lonStep;
                        rayPhi[3] = Math.PI * (lonSecNum + 1) / lonStep;

                        Point3d[] ptsLine = new Point3d[4];
                        Vector3d[] dirLine = new Vector3d[4];
                        Point3d[] ptsIntersect = new Point3d[4];
                        for (int k = 0; k < 4; k++) {
                            // find the ray of source
                            ptsLine[k] = new Point3d();
                            ptsLine[k].x = Math.cos(rayTheta[k]) * Math.cos(rayPhi[k]);
                            ptsLine[k].y = -Math.sin(rayTheta[k]);
                            ptsLine[k].z = -Math.cos(rayTheta[k]) * Math.sin(rayPhi[k]);

                            // the direction of the ray
                            dirLine[k] = new Vector3d();
                            dirLine[k].x = ptsLine[k].x;
                            dirLine[k].y = ptsLine[k].y;
                            dirLine[k].z = ptsLine[k].z;

                            ptsIntersect[k] = new Point3d();
                            ptsIntersect[k] = MeshAlgorithms.computeLineIntersectPlane(ptsPlane,
                                    normalPlane,
                                    ptsLine[k],
                                    dirLine[k]);

                            double radius = Math.sqrt(ptsIntersect[k].x * ptsIntersect[k].x
                                    + ptsIntersect[k].y * ptsIntersect[k].y
                                    + ptsIntersect[k].z * ptsIntersect[k].z);
                            estimateRadius[index[k]] = estimateRadius[index[k]] + radius;
                            estimateCnts[index[k]] = estimateCnts[index[k]] + 1;
                        }
                    }
                }
            } else {
                // use the average of radius
                for (int j = 0; j < sector.length; j++) {
                    int n = sector[j].size();
                    if (n > 0) {
                        double radius = 0;
                        for (int k = 0; k < n; k++) {
                            Integer index = (Integer) sector[j].get(k);
                            int scanNum = index.intValue();
                            radius = radius + matrices[i].data[scanNum][2];
                        }

                        // Cell mean, added to the four corner vertices with the same column wrap,
                        // and the same reflected row-0 corners for the last row, as in the other
                        // grid methods.
                        radius = radius / n;
                        int lonSecNum = (int) Math.floor(j / latStep);
                        int latSecNum = j - lonSecNum * latStep;
                        int[] index = new int[4];
                        index[0] = lonSecNum * latStep + latSecNum;
                        if (latSecNum < (latStep - 1)) {
                            index[1] = lonSecNum * latStep + latSecNum + 1;
                        } else {
                            index[1] = lonSecNum * latStep + 0;
                        }

                        if (lonSecNum < (lonStep - 1)) {
                            index[2] = (lonSecNum + 1) * latStep + latSecNum;
                            if (latSecNum < (latStep - 1)) {
                                index[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                            } else {
                                index[3] = (lonSecNum + 1) * latStep + 0;
                            }
                        } else {
                            if (latSecNum <= latStep / 2) {
                                index[2] = latStep / 2 - latSecNum;
                                if (latSecNum + 1 <= latStep / 2) {
                                    index[3] = latStep / 2 - (latSecNum + 1);
                                } else {
                                    index[3] = latStep / 2 * 3 - (latSecNum + 1);
                                }
                            } else {
                                index[2] = latStep / 2 * 3 - latSecNum;

                                if (latSecNum + 1 < latStep) {
                                    index[3] = latStep / 2 * 3 - (latSecNum + 1);
                                } else {
                                    index[3] = latStep / 2;
                                }
                            }
                        }
                        for (int k = 0; k < 4; k++) {
                            estimateRadius[index[k]] = estimateRadius[index[k]] + radius;
                            estimateCnts[index[k]] = estimateCnts[index[k]] + 1;
                        }
                    }
                }
            }

            // Sums are divided by counts inside the dataset loop, using the totals gathered so
            // far. Vertices without any count are set to 0 so that the gap filling below treats
            // them as empty.
            for (int j = 0; j < estimateRadius.length; j++) {
                if (estimateCnts[j] != 0) {
                    estimateRadius[j] = estimateRadius[j] / estimateCnts[j];
                } else {
                    estimateRadius[j] = 0;
                }
            }
        }

        // fill the empty cells with the average of their non-empty neighbours
        double newEstimateRadius[] = new double[latStep * lonStep];

        // 5 loops
        for (int looptime = 5; looptime > 0; looptime--) {
            // Same five-pass gap filling as convertScanDataToMesh, with the same neighbour slots
            // and row wrap rules.
            for (int i = 0; i < latStep * lonStep; i++) {
                if (estimateRadius[i] == 0) {
                    int lonSecNum = (int) Math.floor(i / latStep);
                    int latSecNum = i - lonSecNum * latStep;

                    int[] indices = new int[8];                // neighboring indices
                    if (latSecNum + 1 < latStep) {
                        indices[0] = lonSecNum * latStep + latSecNum + 1;
                    } else {
                        indices[0] = lonSecNum * latStep + 0;
                    }

                    if (latSecNum - 1 >= 0) {
                        indices[1] = lonSecNum * latStep + latSecNum - 1;
                    } else {
                        indices[1] = lonSecNum * latStep + latStep - 1;
                    }

                    if (lonSecNum + 1 < lonStep) {
                        indices[2] = (lonSecNum + 1) * latStep + latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                        } else {
                            indices[3] = (lonSecNum + 1) * latStep + 0;
                        }

                        if (latSecNum - 1 >= 0) {
                            indices[4] = (lonSecNum + 1) * latStep + latSecNum - 1;
                        } else {
                            indices[4] = (lonSecNum + 1) * latStep + latStep - 1;
                        }
                    } else {
                        if (latSecNum <= latStep / 2) {
                            indices[2] = latStep / 2 - latSecNum;
                            if (latSecNum + 1 <= latStep / 2) {
                                indices[3] = latStep / 2 - (latSecNum + 1);
                            } else {
                                indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                            }
                            if (latSecNum - 1 <= latStep / 2) {
                                indices[4] = latStep / 2 - (latSecNum - 1);
                            } else {
                                indices[4] = latStep / 2 * 3 - (latSecNum - 1);
                            }
                        } else {
                            indices[2] = latStep / 2 * 3 - latSecNum;

                            if (latSecNum + 1 < latStep) {
                                indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                            } else {
                                indices[3] = latStep / 2;
                            }
                            if (latSecNum - 1 < latStep) {
                                indices[4] = latStep / 2 * 3 - (latSecNum - 1);
                            } else {
                                indices[4] = latStep / 2;
                            }
                        }
                    }

                    if (lonSecNum - 1 >= 0) {
                        indices[5] = (lonSecNum - 1) * latStep + latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[6] = (lonSecNum - 1) * latStep + latSecNum + 1;
                        } else {
                            indices[6] = (lonSecNum - 1) * latStep + 0;
                        }
                        if (latSecNum - 1 >= 0) {
                            indices[7] = (lonSecNum - 1) * latStep + latSecNum - 1;
                        } else {
                            indices[7] = (lonSecNum - 1) * latStep + latStep - 1;
                        }
                    } else {
                        if (latSecNum <= latStep / 2) {
                            indices[5] = (lonStep - 2) * latStep + latStep / 2 - latSecNum;

                            if (latSecNum + 1 <= latStep / 2) {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2 - (latSecNum + 1);
                            } else {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum + 1);
                            }
                            if (latSecNum - 1 <= latStep / 2) {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2 - (latSecNum - 1);
                            } else {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum - 1);
                            }
                        } else {
                            indices[5] = (lonStep - 2) * latStep + latStep / 2 * 3 - latSecNum;
                            if (latSecNum + 1 < latStep) {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum + 1);
                            } else {
                                indices[6] = (lonStep - 2) * latStep + latStep / 2;
                            }
                            if (latSecNum - 1 < latStep) {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2 * 3 - (latSecNum - 1);
                            } else {
                                indices[7] = (lonStep - 2) * latStep + latStep / 2;
                            }
                        }
                    }
                    double total = 0;
                    int cnts = 0;
                    for (int j = 0; j < 8; j++) {
                        if (estimateRadius[indices[j]] > 0) {
                            total = total + estimateRadius[indices[j]];
                            cnts++;
                        }
                    }
                    if (cnts > 0) {
                        newEstimateRadius[i] = total / cnts;
                    }
                }
            }
            for (int i = 0; i < latStep * lonStep; i++) {
                if (estimateRadius[i] == 0) {
                    estimateRadius[i] = newEstimateRadius[i];
                }
            }
        }
        // Vertex placement from the filled radii, as in convertScanDataToMesh; empty vertices end
        // up at the origin.
        float[] points3D = new float[latStep * lonStep * 3];
        for (int i = 0; i < latStep * lonStep; i++) {
            int lonVerNum = (int) Math.floor(i / latStep);
            int latVerNum = i - lonVerNum * latStep;

            double rayTheta = 2 * Math.PI * latVerNum / latStep;
            double rayPhi = Math.PI * lonVerNum / lonStep;
            points3D[3 * i + 0] = (float) ((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.cos(rayTheta) * Math.cos(rayPhi)); // x4
            points3D[3 * i + 1] = (float) (-((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.sin(rayTheta))); // y4
            points3D[3 * i + 2] = (float) (-((estimateRadius[i] - rCalib * Math.sin(rayPhi)) * Math.cos(rayTheta) * Math.sin(rayPhi))); // z4
        }

        // the quad winding depends on which half of the latitude range the sector lies in
        double volum = 0;
        ArrayList meshIndex = new ArrayList();
        for (int i = 0; i < latStep * lonStep; i++) {
            int lonSecNum = (int) Math.floor(i / latStep);
            int latSecNum = i - lonSecNum * latStep;
            int[] indices = new int[4];

            // The column split falls at latStep / 4 = 225 and 225 · 3 = 675, with the same
            // windings as the other grid methods.
            if (latSecNum < latStep / 4 || latSecNum >= latStep / 4 * 3) {
                // case 1 : outside region
                indices[0] = lonSecNum * latStep + latSecNum;
                if (latSecNum + 1 < latStep) {
                    indices[1] = lonSecNum * latStep + latSecNum + 1;
                } else {
                    indices[1] = lonSecNum * latStep + 0;
                }

                if (lonSecNum + 1 < lonStep) {
                    indices[3] = (lonSecNum + 1) * latStep + latSecNum;
                    if (latSecNum + 1 < latStep) {
                        indices[2] = (lonSecNum + 1) * latStep + latSecNum + 1;
                    } else {
                        indices[2] = (lonSecNum + 1) * latStep + 0;
                    }
                } else {
                    if (latSecNum <= latStep / 2) {
                        indices[3] = latStep / 2 - latSecNum;
                        if (latSecNum + 1 <= latStep / 2) {
                            indices[2] = latStep / 2 - (latSecNum + 1);
                        } else {
                            indices[2] = latStep / 2 * 3 - (latSecNum + 1);
                        }
                    } else {
                        indices[3] = latStep / 2 * 3 - latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[2] = latStep / 2 * 3 - (latSecNum + 1);
                        } else {
                            indices[2] = latStep / 2;
                        }
                    }
                }
            } else {
                // case 2: right region
                indices[1] = lonSecNum * latStep + latSecNum;
                if (latSecNum + 1 < latStep) {
                    indices[0] = lonSecNum * latStep + latSecNum + 1;
                } else {
                    indices[0] = lonSecNum * latStep + 0;
                }

                if (lonSecNum + 1 < lonStep) {
                    indices[2] = (lonSecNum + 1) * latStep + latSecNum;
                    if (latSecNum + 1 < latStep) {
                        indices[3] = (lonSecNum + 1) * latStep + latSecNum + 1;
                    } else {
                        indices[3] = (lonSecNum + 1) * latStep + 0;
                    }
                } else {
                    if (latSecNum <= latStep / 2) {
                        indices[2] = latStep / 2 - latSecNum;
                        if (latSecNum + 1 <= latStep / 2) {
                            indices[3] = latStep / 2 - (latSecNum + 1);
                        } else {
                            indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                        }
                    } else {
                        indices[2] = latStep / 2 * 3 - latSecNum;
                        if (latSecNum + 1 < latStep) {
                            indices[3] = latStep / 2 * 3 - (latSecNum + 1);
                        } else {
                            indices[3] = latStep / 2;
                        }
                    }
                }
            }

            Vector3d p1 = new Vector3d();
            Vector3d p2 = new Vector3d();
            Vector3d p3 = new Vector3d();
            Vector3d p4 = new Vector3d();
            p1.x = points3D[indices[0] * 3 + 0];
            p1.y = points3D[indices[0] * 3 + 1];
            p1.z = points3D[indices[0] * 3 + 2];

            p2.x = points3D[indices[1] * 3 + 0];
            p2.y = points3D[indices[1] * 3 + 1];
            p2.z = points3D[indices[1] * 3 + 2];

            p3.x = points3D[indices[2] * 3 + 0];
            p3.y = points3D[indices[2] * 3 + 1];
            p3.z = points3D[indices[2] * 3 + 2];

            p4.x = points3D[indices[3] * 3 + 0];
            p4.y = points3D[indices[3] * 3 + 1];
            p4.z = points3D[indices[3] * 3 + 2];

            if ((p1.x * p1.x + p1.y * p1.y + p1.z * p1.z) > 0
                    && (p2.x * p2.x + p2.y * p2.y + p2.z * p2.z) > 0
                    && (p3.x * p3.x + p3.y * p3.y + p3.z * p3.z) > 0
                    && (p4.x * p4.x + p4.y * p4.y + p4.z * p4.z) > 0) {

                Vector3d p12 = new Vector3d();
                Vector3d p14 = new Vector3d();
                Vector3d p32 = new Vector3d();
                Vector3d p34 = new Vector3d();
                p12.sub(p2, p1);
                p14.sub(p4, p1);

                p32.sub(p2, p3);
                p34.sub(p4, p3);

                Vector3d normal = new Vector3d();
                normal.cross(p12, p14);

                normal.normalize();

                // angles between the quad normal and the corner rays
                double costheta1 = p1.dot(normal) / p1.length();
                // Same facing test as convertScanDataToMesh: |cos| has to exceed 0.1 at every
                // corner.
                double costheta2 = p2.dot(normal) / p2.length();
                double costheta3 = p3.dot(normal) / p3.length();
                double costheta4 = p4.dot(normal) / p4.length();

                // keep only quads facing the sensor with short edges
                if (Math.abs(costheta1) > 0.1
                        && Math.abs(costheta2) > 0.1
                        && Math.abs(costheta3) > 0.1
                        && Math.abs(costheta4) > 0.1
                        && p12.length() < 5
                        && p14.length() < 5
                        && p32.length() < 5
                        && p34.length() < 5) {
                    // Kept only if the quad faces its corner rays and all four measured edges are
                    // shorter than 5. This matches the open-surface case of convertScanDataToMesh,
                    // and there is no closed option here.
                    for (int j = 0; j < 4; j++) {
                        Integer midInt = new Integer(indices[j]);
                        meshIndex.add(midInt);
                    }
                }

                // The volume adds every quad with all corners off the origin, kept or not.
                double height = Math.abs(p1.x * normal.x + p1.y * normal.y + p1.z * normal.z);

                p12.cross(p12, p14);
                p32.cross(p32, p34);
                double area1 = 0.5 * Math.sqrt(p12.x * p12.x + p12.y * p12.y + p12.z * p12.z);
                double area2 = 0.5 * Math.sqrt(p32.x * p32.x + p32.y * p32.y + p32.z * p32.z);
                double area = area1 + area2;
                volum = volum + area * height / 3;
            }
        }

        int[] indices = new int[meshIndex.size()];
        for (int i = 0; i < meshIndex.size(); i++) {
            Integer midInt = (Integer) meshIndex.get(i);
            indices[i] = midInt.intValue();
        }

        System.out.println("The total volum is " + volum);
        int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        // Quads are returned as a QUAD_ARRAY, four indices each, without being split into
        // triangles.
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(
                Java3DGeometryUtils.QUAD_ARRAY,
                points3D.length / 3,
                indices.length,
                geometryFlags);

        igeom.setCoordinateIndices(0, indices);
        igeom.setCoordinates(0, points3D);

        // If normal generation fails, its stack trace is printed and the geometry without
        // generated normals is returned.
        try {
            igeom = Java3DGeometryUtils.generateOneToOneIndexedNormals(igeom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return igeom;
    }
}
