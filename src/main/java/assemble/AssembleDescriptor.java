/*
 * Finds distinctive vertices on a mesh, matches them between a query model and a search model, and
 * colors the matched vertices in their Java 3D geometry. Subclasses supply the per-vertex
 * descriptor and its distance. findInterestRegion keeps vertices whose histogram lies far from the
 * mean histogram. match pairs each query interest vertex with its cheapest search vertex and also
 * keeps the few best pairs overall in the protected bestMatch arrays. verify then drops stored
 * pairs whose mutual distances disagree between the models, and matchConstellations or the
 * num-taking matchGradAssign use a surviving pair as a basis, so match must run before them.
 */
package assemble;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;

import graph.MeshGraph;

import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

/**
 *   Superclass for Assemble descriptors
 */
public abstract class AssembleDescriptor {

    /**
     * RGB white, written into the color array for every vertex that findInterestRegion selects.
     */
    private Color3f interestRegionColor = new Color3f((float) 1., (float) 1., (float) 1.);
    /**
     * RGB blue, written by match onto both vertices of each pair that passes its cost threshold.
     */
    private Color3f bestMatchColor = new Color3f((float) 0., (float) 0., (float) 1.);
    /**
     * Only the red and green parts are used, by matchConstellations; the blue channel is written
     * separately there.
     */
    private Color3f constellationMatchColor = new Color3f((float) 0., (float) 1., (float) 0.);
    /**
     * Length of the top-k lists below. Each instance sizes its arrays from the value this holds
     * when the instance is created, and the index num passed to matchConstellations and
     * matchGradAssign must stay below it.
     */
    public static int tolerance = 5;
    /**
     * Query-side coordinates, untransformed, of the tolerance best pairs found by match, sorted by
     * ascending combined cost. bestMatchD holds the paired search coordinates at the same
     * positions, and verify sets rejected entries to null in both arrays.
     */
    protected Point3d[] bestMatchQ = new Point3d[tolerance];
    protected Point3d[] bestMatchD = new Point3d[tolerance];
    /**
     * Vertex indices parallel to bestMatchQ and bestMatchD, shifted along with them by the
     * seven-argument insert.
     */
    protected int[] bestIndexQ = new int[tolerance];
    protected int[] bestIndexD = new int[tolerance];
    protected Point3d[][] qMatches = new Point3d[tolerance][tolerance];
    protected double[][] qDistance = new double[tolerance][tolerance];

    //implemented by subclasses
    public abstract AssembleArray computeDescriptor(Integer index, DynamicIndexedGeometryArray geom, MeshGraph graph, float[] area);

    /**
     * Abstract; each subclass defines how two of its descriptors are compared.
     */
    public abstract double computeDistance(AssembleArray d1, AssembleArray d2);

    /**************************************************************************/
    /**
     * Finds interesting regions by computing distances between local histograms 
     * and the average histogram of the selected regions.
     * 
     * @param points list of selected points
     * @param histogram list of selected histograms
     * @param interestHist list of output interest region histograms
     * @param igeom the indexedgeometryarray object for marking interest regions
     * @param method interest region selection method
     * @param cost cost for shape coverage of interest regions
     */
    public LinkedList findInterestRegion(LinkedList points, LinkedList histogram, LinkedList interestHist, DynamicIndexedGeometryArray igeom, int method, double cost) {
        System.out.println("Finding interest regions...");
        System.out.println("Number of selected regions:" + histogram.size());
        // Filled with elements of points, which are later cast to Integer vertex indices for
        // coloring, so points must hold Integer vertex indices parallel to histogram.
        LinkedList toReturn = new LinkedList();

        // minDiff and maxDiff record the range of distances to the mean, which sets the bin width
        // of the distance histogram below.
        double minDiff = 100000000000.;
        double maxDiff = 0.;

        //average histogram
        int s = histogram.size();
        // Divided by the count s below to give the mean histogram. With an empty list s is 0, so
        // the division gives NaN or infinity.
        double[] averageHist = AssembleArray.add(histogram);
        for (int i = 0; i < averageHist.length; i++) {
            averageHist[i] /= (double) s;
        }

        double avgDifference = 0.;
        double[] difference = new double[s];
        for (int i = 0; i < s; i++) {
            AssembleArray current = (AssembleArray) histogram.get(i);
            // Each histogram's distance to the mean, measured by AssembleArray.distance; the loop
            // also keeps the running sum for the average and the extremes for binning.
            difference[i] = current.distance(averageHist);
            avgDifference += difference[i];

            if (difference[i] > maxDiff) {
                maxDiff = difference[i];
            }
            if (difference[i] < minDiff) {
                minDiff = difference[i];
            }
        }
        //average difference
        avgDifference /= (double) s;

        //create a histogram of distances
        int numBins = 20;
        LinkedList[] histDiff = new LinkedList[numBins];
        for (int i = 0; i < numBins; i++) {
            histDiff[i] = new LinkedList();
        }

        //sort the distances to the average histogram into the bins
        double binWidth = (maxDiff - minDiff) / (double) numBins;
        int bin;
        for (int i = 0; i < s; i++) {
            // Maps a distance to one of 20 equal-width bins. Example: minDiff 2, maxDiff 12, width
            // 0.5; a distance of 7 gives floor(5 / 0.5) = 10, and the maximum 12 gives 20, which
            // the next check clamps to 19. If every distance is equal the width is 0, the quotient
            // is NaN, and the cast puts the entry in bin 0.
            bin = (int) Math.floor((difference[i] - minDiff) / binWidth);
            if (bin >= numBins) {
                bin = numBins - 1;
            }
            histDiff[bin].add(new Integer(i));
        }
        // Every index lands in exactly one bin, so avg is always s / 20. Example: 100 regions give
        // 5 entries per bin on average.
        double avg = 0.;
        for (int i = 0; i < numBins; i++) {
            avg += (double) histDiff[i].size();
        }
        avg /= (double) numBins;
        System.out.println("avg:" + avg);

        // method 1: use average distance as threshold
        if (method == 1) {
            //regions that are greater than averageDifference are the 
            //interesting regions
            for (int i = 0; i < s; i++) {
                // Method 1 keeps every region farther than the mean distance from the mean
                // histogram, so the share it selects depends on how the distances spread.
                if (difference[i] > avgDifference) {
                    toReturn.add(points.get(i));
                    interestHist.add(histogram.get(i));
                }
            }
        }
        // method 2: use number of entries in bins as threshold
        if (method == 2) {
            //take the regions of all bins holding fewer entries than average
            for (int i = 0; i < numBins; i++) {
                // Method 2 keeps every index in a sparsely filled bin. Example: with 100 regions
                // avg is 5, so a bin holding 3 entries is taken in full, whichever end of the
                // range it sits at.
                if (histDiff[i].size() < avg) {
                    Iterator it = histDiff[i].iterator();
                    while (it.hasNext()) {
                        Integer n = (Integer) it.next();
                        int k = n.intValue();
                        toReturn.add(points.get(k));
                        interestHist.add(histogram.get(k));
                    }
                }
            }
        }
        // method 3: select the interest regions based on user-defined shape coverage
        if (method == 3) {
            // Coverage fraction grows with cost: cost 0 gives 0.2 and cost 1 gives 0.4, so 250
            // points with cost 1 ask for round(0.4 * 250) = 100 regions.
            double threshold = 0.2 * (cost + 1.0);
            int curBin = numBins - 1;
            int numPts = (int) Math.round(threshold * points.size());
            System.out.println("THRESHOLD: " + threshold);
            // Walks the bins from the largest distance downward, taking indices in their insertion
            // order. It stops part-way through a bin as soon as the requested count is reached.
            while (numPts > 0) {
                Iterator it = histDiff[curBin].iterator();
                while (it.hasNext() && numPts > 0) {
                    Integer n = (Integer) it.next();
                    int k = n.intValue();
                    toReturn.add(points.get(k));
                    interestHist.add(histogram.get(k));
                    numPts--;
                }
                curBin--;
            }
        }

        // mark the interest regions with a different color
        float[] updateColors = igeom.getGeometryUpdater().updateColors;
        // Three floats per vertex: a vertex index c owns color entries 3c, 3c + 1 and 3c + 2.
        Iterator it = toReturn.iterator();
        while (it.hasNext()) {
            Integer current = (Integer) it.next();
            int c = current.intValue();
            updateColors[c * 3] = this.interestRegionColor.x;
            updateColors[c * 3 + 1] = this.interestRegionColor.y;
            updateColors[c * 3 + 2] = this.interestRegionColor.z;
        }
        // Hands the updater to Java 3D so the edited color array is applied to the rendered
        // geometry.
        igeom.getGeometry().updateData(igeom.getGeometryUpdater());

        System.out.println("Number of interest regions:" + toReturn.size());
        //if there are at most 10 interest regions, we most likely have a bad model!!!
        if (toReturn.size() <= 10) {
            System.out.println("Not enough interest regions!!!");
        }
        return toReturn;
    }

    /**************************************************************************/
    /**
     * For every interest region on the query model, find the best matched
     * local region on the search model based on appropriate distance threshold.
     * 
     * @param qPts list of interest region points on query model
     * @param dPts list of interest region points on search model
     * @param qHist list of interest region histograms on query model
     * @param dHist list of interest region histograms on search model
     * @param qGeom indexedgeometry array of query model
     * @param dGeom indexedgeometry array of search model
     * @param qTG transformgroup of query model
     * @param dTG transformgroup of search model
     * @param weightDist weight for the distance between regions (test)
     * @param weightHist weight for the distance between histograms
     * @param times threshold for the best match regions
     * @param swapP whether to mirror the phi bins of the query histograms
     * @param rotateP whether to try all row rotations of the query histograms
     * @return pairs of best matches
     */
    public AssembleIndexGeomPair[] match(LinkedList[] qPts, LinkedList[] dPts, LinkedList[] qHist, LinkedList[] dHist, DynamicIndexedGeometryArray[] qGeom, DynamicIndexedGeometryArray[] dGeom, TransformGroup qTG, TransformGroup dTG, double weightDist, double weightHist, boolean swapP, boolean rotateP, int times) {
        // Entry 0 gathers the query side and entry 1 the search side, filled in parallel so equal
        // positions form one pair.
        AssembleIndexGeomPair[] toReturn = new AssembleIndexGeomPair[2];
        toReturn[0] = new AssembleIndexGeomPair();
        toReturn[1] = new AssembleIndexGeomPair();

        // Only the first query and search lists are checked. If either is empty, two empty pairs
        // are returned and nothing is colored.
        if (qPts[0].isEmpty() || dPts[0].isEmpty()) {
            return toReturn;
        }

        // For query geometry j, position i of these lists holds the winning search vertex, its
        // geometry index and its combined cost for the i-th point of qPts[j].
        LinkedList[] tempIndex = new LinkedList[qGeom.length];
        LinkedList[] tempGeom = new LinkedList[qGeom.length];
        LinkedList[] tempCost = new LinkedList[qGeom.length];
        for (int i = 0; i < qGeom.length; i++) {
            tempIndex[i] = new LinkedList();
            tempGeom[i] = new LinkedList();
            tempCost[i] = new LinkedList();
        }

        //get coordinates and colors for query and search geometry arrays
        float[][] qCoords = new float[qGeom.length][];
        float[][] qColors = new float[qGeom.length][];
        // Coordinates are xyz triplets per vertex. The color arrays are edited in place further
        // down and pushed to the renderer at the end.
        for (int i = 0; i < qGeom.length; i++) {
            qCoords[i] = qGeom[i].getGeometryUpdater().updateCoords;
            qColors[i] = qGeom[i].getGeometryUpdater().updateColors;
        }
        float[][] dCoords = new float[dGeom.length][];
        float[][] dColors = new float[dGeom.length][];
        for (int i = 0; i < dGeom.length; i++) {
            dCoords[i] = dGeom[i].getGeometryUpdater().updateCoords;
            dColors[i] = dGeom[i].getGeometryUpdater().updateColors;
        }

        Point3d qPt = new Point3d();
        Point3d dPt = new Point3d();
        Point3d minPt = new Point3d();
        int indexM = 0;
        int geomM = 0;
        int count = 0;
        double dist, currentDist, minDist, totalDist;
        totalDist = 0.;
        double ptDist, histDist;
        ptDist = histDist = 0.;
        double minPtDist, minHistDist;
        minPtDist = minHistDist = 0.;
        double avgPtDist, avgHistDist, maxHistDist;
        avgPtDist = avgHistDist = maxHistDist = 0.;
        double minMinHistDist = 100000000000.;
        Transform3D qTransform = new Transform3D();
        Transform3D dTransform = new Transform3D();
        Transform3D worldQ = new Transform3D();
        Transform3D worldD = new Transform3D();
        // Each combined transform is the group's own transform multiplied on the right by its
        // local-to-virtual-world transform. It is applied to every vertex so query and search
        // positions are compared in one frame.
        qTG.getLocalToVworld(worldQ);
        dTG.getLocalToVworld(worldD);
        qTG.getTransform(qTransform);
        dTG.getTransform(dTransform);
        qTransform.mul(worldQ);
        dTransform.mul(worldD);

        int indexQ, indexD;
        
        // bestDist and the bestMatch points are rebuilt on every call, so the global best list
        // reflects only this call's data.
        double[] bestDist = new double[tolerance];
        for (int i = 0; i < tolerance; i++) {
            bestDist[i] = 100000000000.;
            bestMatchQ[i] = new Point3d();
            bestMatchD[i] = new Point3d();
        }
        double[] topDist;
        Point3d[] topMatch;
        int[] topIndex;
        //find the best match for each point with query region
        for (int j = 0; j < qPts.length; j++) {
            for (int i = 0; i < qPts[j].size(); i++) {
                // Per-query-point top lists, reset for each point; empty slots keep the large
                // sentinel distance.
                topDist = new double[tolerance];
                topMatch = new Point3d[tolerance];
                topIndex = new int[tolerance];
                for (int p = 0; p < tolerance; p++) {
                    topDist[p] = 100000000000.;
                    topMatch[p] = new Point3d();
                }
                count++;
                Integer qIndex = (Integer) qPts[j].get(i);
                indexQ = qIndex.intValue();
                qPt.set(qCoords[j][indexQ * 3], qCoords[j][indexQ * 3 + 1], qCoords[j][indexQ * 3 + 2]);
                qTransform.transform(qPt);
                // swapPhi and rotateRows rearrange qH in place, so they change whatever array
                // getArray returns.
                AssembleArray q = (AssembleArray) qHist[j].get(i);
                double[] qH = q.getArray();
                int[] qLength = q.getLength();

                if (swapP) {
                    this.swapPhi(qH, qLength);
                }

                // With rotateP false the loop header sets rotate to 0 after the first pass, so the
                // search side is scanned once. With it true the scan repeats qLength[0] times,
                // once per cyclic shift of the first histogram dimension; after that many shifts
                // the rows are back in their first order.
                minDist = 100000000000.;

                // apply histograms of query with shifting
                for (int k = 0, rotate = 1; k < qLength[0] && rotate == 1; k++, rotate = (rotateP == true ? 1 : 0)) {
                    for (int m = 0; m < dPts.length; m++) {
                        for (int n = 0; n < dPts[m].size(); n++) {
                            //compute distances between point locations and
                            //histograms
                            Integer dIndex = (Integer) dPts[m].get(n);
                            indexD = dIndex.intValue();
                            dPt.set(dCoords[m][indexD * 3], dCoords[m][indexD * 3 + 1], dCoords[m][indexD * 3 + 2]);
                            dTransform.transform(dPt);
                            AssembleArray d = (AssembleArray) dHist[m].get(n);
                            double[] dH = d.getArray();

                            // Combined cost example: weightDist 1, weightHist 2, ptDist 0.3 and
                            // histDist 0.1 give 0.3 + 0.2 = 0.5.
                            ptDist = qPt.distance(dPt);
                            histDist = d.distance(qH);

                            currentDist = weightDist * ptDist + weightHist * histDist;

                            // Strict comparison keeps the first candidate found when costs tie.
                            if (currentDist < minDist) {
                                minDist = currentDist;
                                indexM = indexD;
                                geomM = m;
                                minPt.set(dPt);
                                minPtDist = ptDist;
                                minHistDist = histDist;
                            }

                            // Finds the first slot whose cost exceeds the candidate's, inserts
                            // there and pushes later entries down one place. Example: topDist [1,
                            // 3, 5, ∞, ∞] with cost 2 becomes [1, 2, 3, 5, ∞]. The same search
                            // vertex can enter several times when rotations are tried.
                            for (int top = 0; top < tolerance; top++) {
                                if (currentDist < topDist[top]) {
                                    // The untransformed search coordinates are stored, so later
                                    // users must apply the search transform themselves.
                                    insert(topMatch, topDist, topIndex, new Point3d(dCoords[m][indexD * 3], dCoords[m][indexD * 3 + 1], dCoords[m][indexD * 3 + 2]), currentDist, top, indexD);
                                    break;
                                }
                            }
                        }
                    }
                    // Shifting after each pass means the next pass compares the next rotation.
                    if (rotateP == true) {
                        this.rotateRows(qH, qLength);
                    }
                }

                // Merges this query point's top candidates into the running bestDist list across
                // all query points. The search coordinates are taken from topMatch, which holds
                // each candidate's own untransformed coordinates.
                for (int loop = 0; loop < tolerance; loop++) {
                    // Unfilled top slots keep 100000000000., which never passes the strict test
                    // against bestDist, since bestDist only ever holds that value or smaller
                    // costs.
                    for (int best = 0; best < tolerance; best++) {
                        if (topDist[loop] < bestDist[best]) {
                            insert(bestDist, indexQ, topIndex[loop], new Point3d(qCoords[j][indexQ * 3], qCoords[j][indexQ * 3 + 1], qCoords[j][indexQ * 3 + 2]), new Point3d(topMatch[loop]), topDist[loop], best);
                            break;
                        }
                    }
                }

                // Statistics use the winner's point and histogram distances, not its combined
                // cost.
                avgPtDist += minPtDist;
                avgHistDist += minHistDist;
                if (minHistDist > maxHistDist) {
                    maxHistDist = minHistDist;
                }
                if (minHistDist < minMinHistDist) {
                    minMinHistDist = minHistDist;
                }
                // The appended winner keeps the three lists aligned with qPts[j].
                tempIndex[j].add(new Integer(indexM));
                tempGeom[j].add(new Integer(geomM));
                tempCost[j].add(new Double(minDist));
            }
        }

        // count is at least one here because qPts[0] was checked to be non-empty.
        avgPtDist /= (double) count;
        avgHistDist /= (double) count;
        int numBins = 20;
        // The bin range comes from the histogram distances, while the values binned below are
        // combined costs.
        double binWidth = (maxHistDist - minMinHistDist) / numBins;
        double standDev = 0.0;

        LinkedList[] diffHist = new LinkedList[numBins];
        for (int i = 0; i < numBins; i++) {
            diffHist[i] = new LinkedList();
        }

        int bin;

        //build up the histogram
        for (int j = 0; j < tempCost.length; j++) {
            for (int i = 0; i < tempCost[j].size(); i++) {
                dist = ((Double) tempCost[j].get(i)).doubleValue();
                // Spread is taken of the combined costs around the mean histogram distance. The
                // two agree when weightDist is 0 and weightHist is 1.
                standDev += (dist - avgHistDist) * (dist - avgHistDist);
                // Clamped at both ends because a combined cost can fall outside the
                // histogram-distance range that set the bins.
                bin = (int) Math.floor((dist - minMinHistDist) / binWidth);
                if (bin >= numBins) {
                    bin = numBins - 1;
                }
                if (bin < 0) {
                    bin = 0;
                }
                diffHist[bin].add(tempIndex[j].get(i));
            }
        }

        // Sample standard deviation with n - 1. With a single query point this divides 0 by 0, the
        // result is NaN, and no cost passes the threshold below.
        standDev = Math.sqrt(standDev / (count - 1));

        //textual output for info
        System.out.println("avgHistDist: " + avgHistDist);
        System.out.println("standDev: " + standDev);

        // Example: avgHistDist 0.8, standDev 0.2 and times 2 give 0.8 - 0.2 = 0.6; a larger times
        // admits fewer pairs.
        double threshold = avgHistDist - 0.5 * times * standDev;
        int j, q, d, g, numRegions;
        double c, tempC;
        numRegions = 0;

        //textual output for info
        System.out.println("THRESHOLD: " + threshold);

        tempC = 0.;

        //based on threshold find the good matches
        for (int i = 0; i < tempCost.length; i++) {
            for (j = 0; j < tempCost[i].size(); j++) {
                c = ((Double) tempCost[i].get(j)).doubleValue();
                // A passing query point adds its own vertex and geometry to entry 0 and its
                // winning search vertex and geometry to entry 1, and both vertices turn blue.
                if (c < threshold) {
                    numRegions++;
                    Integer i1 = (Integer) qPts[i].get(j);
                    q = i1.intValue();

                    //fill IndexGeomPair object with query information
                    toReturn[0].addIndex(new Integer(q));
                    toReturn[0].addGeom(new Integer(i));
                    tempC += c;

                    //change colors for all good matches
                    //on the query model
                    qColors[i][q * 3] = bestMatchColor.x;
                    qColors[i][q * 3 + 1] = bestMatchColor.y;
                    qColors[i][q * 3 + 2] = bestMatchColor.z;

                    Integer i2 = (Integer) tempIndex[i].get(j);
                    d = i2.intValue();
                    Integer i3 = (Integer) tempGeom[i].get(j);
                    g = i3.intValue();

                    //fill IndexGeomPair object with search information
                    toReturn[1].addIndex(new Integer(d));
                    toReturn[1].addGeom(new Integer(g));

                    //change colors for all good matches
                    //on the search model
                    dColors[g][d * 3] = bestMatchColor.x;
                    dColors[g][d * 3 + 1] = bestMatchColor.y;
                    dColors[g][d * 3 + 2] = bestMatchColor.z;
                }
            }
        }
        if (numRegions > 0) {
            // The mean cost of the accepted pairs is stored on both entries. With no accepted pair
            // the cost keeps whatever value the pair was constructed with.
            tempC = tempC / (double) numRegions;
            toReturn[0].setCost(tempC);
            toReturn[1].setCost(tempC);
        }
        System.out.println("Cost: " + tempC);

        //update the geometries visually
        for (int i = 0; i < qGeom.length; i++) {
            // Pushes each edited query color array to its rendered geometry; the loop below does
            // the same for the search side.
            IndexedGeometryArray byRefGeometry =
                    qGeom[i].getGeometry();
            byRefGeometry.updateData(
                    qGeom[i].getGeometryUpdater());
        }

        for (int i = 0; i < dGeom.length; i++) {
            IndexedGeometryArray byRefGeometry =
                    dGeom[i].getGeometry();
            byRefGeometry.updateData(
                    dGeom[i].getGeometryUpdater());
        }

        //textual output for info
        System.out.println("Num best-match regions: " + numRegions);

        return toReturn;
    }

    /**************************************************************************/
    /**
     * Mirror the phi bins (2nd dimension) of the histogram.
     */
    protected void swapPhi(double histogram[], int length[]) {
        // The histogram is laid out theta-major with r innermost, so bin (i, j, k) sits at i * P *
        // R + j * R + k.
        int swap1, swap2;

        int numBinsTheta = length[0];
        int numBinsPhi = length[1];
        int numBinsR = length[2];
        // Example: 4 phi bins give 2 swaps, 0↔3 and 1↔2. With 5 bins floor(2.5) = 2 swaps, and the
        // middle bin stays in place. Applying the method twice restores the histogram.
        int numSwaps = (int) Math.floor(0.5 * numBinsPhi);

        double temp;

        for (int i = 0; i < numBinsTheta; i++) {
            for (int j = 0; j < numSwaps; j++) {
                for (int k = 0; k < numBinsR; k++) {
                    swap1 = i * numBinsPhi * numBinsR + j * numBinsR + k;
                    swap2 = i * numBinsPhi * numBinsR + (numBinsPhi - 1 - j) * numBinsR + k;

                    temp = histogram[swap1];
                    histogram[swap1] = histogram[swap2];
                    histogram[swap2] = temp;
                }
            }
        }
    }

    /**************************************************************************/
    /**
     * Rotate the rows
     */
    protected void rotateRows(double toRotate[], int length[]) {
        // num is the product of all dimensions after the first, that is, the size of one row along
        // the first dimension.
        int num = 1;
        for (int i = 1; i < length.length; i++) {
            num *= length[i];
        }
        double temp[] = new double[num];

        for (int i = 0; i < num; i++) {
            temp[i] = toRotate[i];
        }

        // Copies row 0 aside, moves each later row up one place, then puts row 0 last. Example:
        // length {3, 2, 2} gives rows of 4 values, and rows A, B, C become B, C, A.
        for (int i = 0; i < length[0] - 1; i++) {
            for (int j = 0; j < num; j++) {
                toRotate[i * num + j] = toRotate[(i + 1) * num + j];
            }
        }

        for (int i = 0; i < num; i++) {
            toRotate[(length[0] - 1) * num + i] = temp[i];
        }
    }

    /**************************************************************************/
    /**
     * Match local region with point to geometric constellation.
     * 
     * @param qPts list of interest region points on query model
     * @param dPts list of interest region points on search model
     * @param qHist list of interest region histograms on query model
     * @param dHist list of interest region histograms on search model
     * @param qGeom indexedgeometry array of query model
     * @param dGeom indexedgeometry array of search model
     * @param qTG transformgroup of query model
     * @param dTG transformgroup of search model
     * @param weightDist weight for the distance between regions (test)
     * @param weightHist weight for the distance between histograms
     * @param weightBasis weight for the constellation basis
     * @param swapP whether to mirror the phi bins of the query histograms
     * @param rotateP whether to try all row rotations of the query histograms
     * @param num index for the geometric constellation basis
     * @return best matches of query and search model given the basis
     */
    public AssembleIndexGeomPair[] matchConstellations(LinkedList[] qPts, LinkedList[] dPts, LinkedList[] qHist, LinkedList[] dHist, DynamicIndexedGeometryArray[] qGeom, DynamicIndexedGeometryArray[] dGeom, TransformGroup qTG, TransformGroup dTG, double weightDist, double weightHist, double weightBasis, boolean swapP, boolean rotateP, int num) {
        // num selects one stored best pair from match. A pair that verify rejected is null here
        // and makes the method return null.
        if (bestMatchQ[num] == null || bestMatchD[num] == null) {
            return null;
        }

        AssembleIndexGeomPair[] toReturn = new AssembleIndexGeomPair[2];
        toReturn[0] = new AssembleIndexGeomPair();
        toReturn[1] = new AssembleIndexGeomPair();

        LinkedList[] tempIndex = new LinkedList[qGeom.length];
        LinkedList[] tempGeom = new LinkedList[qGeom.length];
        LinkedList[] tempCost = new LinkedList[qGeom.length];
        for (int i = 0; i < qGeom.length; i++) {
            tempIndex[i] = new LinkedList();
            tempGeom[i] = new LinkedList();
            tempCost[i] = new LinkedList();
        }

        float[][] qCoords = new float[qGeom.length][];
        float[][] qColors = new float[qGeom.length][];
        for (int i = 0; i < qGeom.length; i++) {
            qCoords[i] = qGeom[i].getGeometryUpdater().updateCoords;
            qColors[i] = qGeom[i].getGeometryUpdater().updateColors;
        }
        float[][] dCoords = new float[dGeom.length][];
        float[][] dColors = new float[dGeom.length][];
        for (int i = 0; i < dGeom.length; i++) {
            dCoords[i] = dGeom[i].getGeometryUpdater().updateCoords;
            dColors[i] = dGeom[i].getGeometryUpdater().updateColors;
        }

        Point3d qPt = new Point3d();
        Point3d dPt = new Point3d();
        Point3d minPt = new Point3d();
        int indexM = 0;
        int geomM = 0;
        int count = 0;
        double dist, currentDist, minDist, totalDist;
        totalDist = 0.;
        double ptDist, histDist, basisDist;
        ptDist = histDist = basisDist = 0.;
        double minPtDist, minHistDist, minBasisDist;
        minPtDist = minHistDist = minBasisDist = 0.;
        double avgPtDist, avgHistDist, avgBasisDist, avgMinDist, maxD;
        avgPtDist = avgHistDist = avgBasisDist = avgMinDist = maxD = 0.;
        double minD = 100000000000.;
        Transform3D qTransform = new Transform3D();
        Transform3D dTransform = new Transform3D();
        Transform3D worldQ = new Transform3D();
        Transform3D worldD = new Transform3D();
        qTG.getLocalToVworld(worldQ);
        dTG.getLocalToVworld(worldD);
        qTG.getTransform(qTransform);
        dTG.getTransform(dTransform);
        qTransform.mul(worldQ);
        dTransform.mul(worldD);

        // The stored basis coordinates are untransformed, so they are moved into the same frame as
        // the vertices before any distances are taken.
        Point3d basisQ = new Point3d();
        Point3d basisD = new Point3d();
        basisQ.set(bestMatchQ[num]);
        basisD.set(bestMatchD[num]);
        qTransform.transform(basisQ);
        dTransform.transform(basisD);

        int indexQ, indexD;
        for (int j = 0; j < qPts.length; j++) {
            for (int i = 0; i < qPts[j].size(); i++) {
                Integer qIndex = (Integer) qPts[j].get(i);
                indexQ = qIndex.intValue();
                qPt.set(qCoords[j][indexQ * 3], qCoords[j][indexQ * 3 + 1], qCoords[j][indexQ * 3 + 2]);
                qTransform.transform(qPt);
                AssembleArray q = (AssembleArray) qHist[j].get(i);
                double[] qH = q.getArray();
                int[] qLength = q.getLength();

                if (swapP) {
                    this.swapPhi(qH, qLength);
                }

                minDist = 100000000000.;

                for (int k = 0, rotate = 1; k < qLength[0] && rotate == 1; k++, rotate = (rotateP == true ? 1 : 0)) {
                    for (int m = 0; m < dPts.length; m++) {
                        for (int n = 0; n < dPts[m].size(); n++) {
                            Integer dIndex = (Integer) dPts[m].get(n);
                            indexD = dIndex.intValue();
                            dPt.set(dCoords[m][indexD * 3], dCoords[m][indexD * 3 + 1], dCoords[m][indexD * 3 + 2]);
                            dTransform.transform(dPt);
                            AssembleArray d = (AssembleArray) dHist[m].get(n);

                            ptDist = qPt.distance(dPt);

                            // Compares how far the candidate lies from the search basis with how
                            // far the query vertex lies from the query basis. Example: 2.0 on the
                            // query side and 2.3 on the search side give 0.3, and a consistent
                            // pair gives 0.
                            basisDist = Math.abs(dPt.distance(basisD) - qPt.distance(basisQ));
                            histDist = d.distance(qH);

                            currentDist = weightDist * ptDist + weightHist * histDist + weightBasis * basisDist;

                            if (currentDist < minDist) {
                                minDist = currentDist;
                                indexM = indexD;
                                geomM = m;
                                minPt.set(dPt);
                                minPtDist = ptDist;
                                minBasisDist = basisDist;
                                minHistDist = histDist;
                            }
                        }
                    }
                    if (rotateP == true) {
                        this.rotateRows(qH, qLength);
                    }
                }

                avgPtDist += minPtDist;
                avgHistDist += minHistDist;
                avgBasisDist += minBasisDist;
                avgMinDist += minDist;
                // maxD and minD track the range of winning costs, which sets the bin width below.
                if (minDist > maxD) {
                    maxD = minDist;
                }
                if (minDist < minD) {
                    minD = minDist;
                }
                tempIndex[j].add(new Integer(indexM));
                tempGeom[j].add(new Integer(geomM));
                tempCost[j].add(new Double(minDist));
                count++;
            }
        }

        avgPtDist /= (double) count;
        avgHistDist /= (double) count;
        avgBasisDist /= (double) count;
        avgMinDist /= (double) count;
        int numBins = 20;
        double binWidth = (maxD - minD) / numBins;

        LinkedList[] diffHist = new LinkedList[numBins];
        for (int i = 0; i < numBins; i++) {
            diffHist[i] = new LinkedList();
        }

        int bin;

        for (int j = 0; j < tempCost.length; j++) {
            for (int i = 0; i < tempCost[j].size(); i++) {
                dist = ((Double) tempCost[j].get(i)).doubleValue();
                // If all costs are equal the width is 0, the quotient is NaN, and the cast puts
                // the entry in bin 0.
                bin = (int) Math.floor((dist - minD) / binWidth);
                if (bin >= numBins) {
                    bin = numBins - 1;
                }
                diffHist[bin].add(tempIndex[j].get(i));
            }
        }

        // Only query points whose winning cost lies strictly below the mean winning cost are kept.
        double threshold = avgMinDist;
        int j, q, d, g, numRegions;
        double c;
        numRegions = 0;
        for (int i = 0; i < tempCost.length; i++) {
            for (j = 0; j < tempCost[i].size(); j++) {
                c = ((Double) tempCost[i].get(j)).doubleValue();
                if (c < threshold) {
                    Integer i1 = (Integer) qPts[i].get(j);
                    q = i1.intValue();

                    toReturn[0].addIndex(new Integer(q));
                    toReturn[0].addGeom(new Integer(i));
                    // Each accepted pair records its own cost, whereas match stores one average
                    // for the whole result.
                    toReturn[0].addCost(c);

                    qColors[i][q * 3] = constellationMatchColor.x;
                    qColors[i][q * 3 + 1] = constellationMatchColor.y;
                    qColors[i][q * 3 + 2] = numRegions / 50;

                    Integer i2 = (Integer) tempIndex[i].get(j);
                    d = i2.intValue();
                    Integer i3 = (Integer) tempGeom[i].get(j);
                    g = i3.intValue();

                    toReturn[1].addIndex(new Integer(d));
                    toReturn[1].addGeom(new Integer(g));
                    toReturn[1].addCost(c);

                    dColors[g][d * 3] = constellationMatchColor.x;
                    dColors[g][d * 3 + 1] = constellationMatchColor.y;
                    dColors[g][d * 3 + 2] = numRegions / 50;

                    numRegions++;
                }
            }
        }

        for (int i = 0; i < qGeom.length; i++) {
            IndexedGeometryArray byRefGeometry =
                    qGeom[i].getGeometry();
            byRefGeometry.updateData(
                    qGeom[i].getGeometryUpdater());
        }

        for (int i = 0; i < dGeom.length; i++) {
            IndexedGeometryArray byRefGeometry =
                    dGeom[i].getGeometry();
            byRefGeometry.updateData(
                    dGeom[i].getGeometryUpdater());
        }

        System.out.println("Num best-match regions: " + numRegions);
        return toReturn;
    }

    /**************************************************************************/
    private void insert(Point3d[] bestMatchD, double[] bestDist, int[] bestIndex, Point3d minPt, double minDist, int best, int index) {
        // Inserts a candidate at position best in three parallel top lists, moving the entry there
        // and all later ones down one place; the last entry drops off. Values are copied into the
        // existing Point3d objects with set, so every slot must already hold a point, as match
        // ensures before any insert.
        Point3d tempD1 = new Point3d();
        Point3d tempD2 = new Point3d();

        tempD1.set(minPt);

        double tempDist1 = minDist;
        int tempIndex1 = index;

        for (int i = best; i < bestDist.length; i++) {
            tempD2.set(bestMatchD[i]);
            double tempDist2 = bestDist[i];
            int tempIndex2 = bestIndex[i];
            bestMatchD[i].set(tempD1);
            bestDist[i] = tempDist1;
            bestIndex[i] = tempIndex1;
            tempD1.set(tempD2);
            tempDist1 = tempDist2;
            tempIndex1 = tempIndex2;
        }
    }

    /**************************************************************************/
    private void insert(double[] bestDist, int q, int d, Point3d qPt, Point3d minPt, double minDist, int best) {
        // Same shift-down insertion as the four-argument-list version, applied to the global best
        // lists. bestDist is passed in, while bestMatchQ, bestMatchD, bestIndexQ and bestIndexD
        // are fields; all five move together.
        Point3d tempQ1 = new Point3d();
        Point3d tempQ2 = new Point3d();
        Point3d tempD1 = new Point3d();
        Point3d tempD2 = new Point3d();

        tempQ1.set(qPt);
        tempD1.set(minPt);

        double tempDist1 = minDist;
        int tempIndexQ1 = q;
        int tempIndexD1 = d;

        for (int i = best; i < bestDist.length; i++) {
            tempQ2.set(bestMatchQ[i]);
            tempD2.set(bestMatchD[i]);
            double tempDist2 = bestDist[i];
            int tempIndexQ2 = bestIndexQ[i];
            int tempIndexD2 = bestIndexD[i];
            bestMatchQ[i].set(tempQ1);
            bestMatchD[i].set(tempD1);
            bestDist[i] = tempDist1;
            bestIndexQ[i] = tempIndexQ1;
            bestIndexD[i] = tempIndexD1;
            tempQ1.set(tempQ2);
            tempD1.set(tempD2);
            tempDist1 = tempDist2;
            tempIndexQ1 = tempIndexQ2;
            tempIndexD1 = tempIndexD2;
        }
    }

    /**************************************************************************/
    /**
     * Gradient Assignment algorithm.
     * 
     * @param qPts list of interest region points on query model
     * @param dPts list of interest region points on search model
     * @param qHist list of interest region histograms on query model
     * @param dHist list of interest region histograms on search model
     * @param qGeom indexedgeometry array of query model
     * @param dGeom indexedgeometry array of search model
     * @param qTG transformgroup of query model
     * @param dTG transformgroup of search model
     * @param qG graph from mesh for geodesics on query model
     * @param dG graph from mesh for geodesics on search model
     * @param num index for the geometric constellation basis
     * @return best matches of query and search model given the basis
     */
    public AssembleIndexGeomPair[] matchGradAssign(LinkedList qPts, LinkedList dPts, LinkedList qHist, LinkedList dHist, DynamicIndexedGeometryArray qGeom, DynamicIndexedGeometryArray dGeom, TransformGroup qTG, TransformGroup dTG, MeshGraph qG, MeshGraph dG, int num) {
        System.out.println("num of qPts: " + qPts.size());
        System.out.println("num of dPts: " + dPts.size());
        // Returns null when the chosen basis pair was removed by verify or never filled.
        if (bestMatchQ[num] == null || bestMatchD[num] == null) {
            return null;
        }

        AssembleIndexGeomPair[] toReturn = new AssembleIndexGeomPair[2];
        toReturn[0] = new AssembleIndexGeomPair();
        toReturn[1] = new AssembleIndexGeomPair();

        // The assignment object receives both point sets, descriptors, geometries, transforms,
        // graphs and this descriptor. A null result from gradAssign makes this method return null
        // too.
        AssembleGradAssign gradAssign = new AssembleGradAssign(qPts.size(), dPts.size(), qPts, qHist, qGeom, qTG, qG, dPts, dHist, dGeom, dTG, dG, this);
        double[][] assignments = gradAssign.gradAssign(num);
        if (assignments == null) {
            return null;
        }

        int[] mIndex = new int[qPts.size()];
        double[] mValue = new double[qPts.size()];
        Vector2d m;

        double avg = 0.;
        for (int i = 0; i < qPts.size(); i++) {
            // Row i of the assignment matrix belongs to query point i. max returns the column of
            // the largest entry in that row and its value, or -1 and 0 when the pairing is not
            // mutual.
            m = max(assignments, i);
            mIndex[i] = (int) m.x;
            mValue[i] = m.y;
            // Columns past the search list are rejected here, and the -1 from max is rejected by
            // the test at the selection loop.
            if (mIndex[i] >= dPts.size()) {
                System.out.println("mIndex[i]: " + mIndex[i]);
                mIndex[i] = -1;
                mValue[i] = 0.;
            }
            avg += m.y;
        }

        if (!qPts.isEmpty()) {
            avg /= (double) qPts.size();
        } else {
            avg = 0.;
        }

        double standardD = 0.;
        for (int i = 0; i < qPts.size(); i++) {
            standardD += (mValue[i] - avg) * (mValue[i] - avg);
        }

        // Sample standard deviation; with at most one query point it is set to 0 so the threshold
        // equals the average.
        if (qPts.size() > 1) {
            standardD = Math.sqrt(standardD / ((double) qPts.size() - 1.));
        } else {
            standardD = 0.;
        }
        System.out.println("Average: " + avg + " Standard Dev: " + standardD);
        // Example: average 0.6 and deviation 0.2 give 0.5, and only assignment values above it are
        // kept.
        double threshold = avg - 0.5 * standardD;
        System.out.println("Threshold: " + threshold);

        for (int i = 0; i < qPts.size(); i++) {
            System.out.println(mValue[i] + "->" + mIndex[i]);
            if (mValue[i] > threshold && mIndex[i] >= 0) {
                // The pair stores the list elements themselves; no geometry index or cost is
                // added, unlike match.
                toReturn[0].addIndex(qPts.get(i));
                toReturn[1].addIndex(dPts.get(mIndex[i]));
            } else {
                System.out.println("eliminated");
            }
        }


        return toReturn;
    }

    public AssembleIndexGeomPair[] matchGradAssign(LinkedList qPts, LinkedList dPts, LinkedList qHist, LinkedList dHist, DynamicIndexedGeometryArray qGeom, DynamicIndexedGeometryArray dGeom) {
        // Same selection as the other overload, but the assignment is built without transforms,
        // mesh graphs or a basis pair, so no verify step is needed first.
        AssembleIndexGeomPair[] toReturn = new AssembleIndexGeomPair[2];
        toReturn[0] = new AssembleIndexGeomPair();
        toReturn[1] = new AssembleIndexGeomPair();

        AssembleGradAssign gradAssign = new AssembleGradAssign(qPts.size(), dPts.size(), qPts, qHist, qGeom, dPts, dHist, dGeom);
        double[][] assignments = gradAssign.gradAssign();
        if (assignments == null) {
            return null;
        }

        int[] mIndex = new int[qPts.size()];
        double[] mValue = new double[qPts.size()];
        Vector2d m;

        double avg = 0.;
        for (int i = 0; i < qPts.size(); i++) {
            m = max(assignments, i);
            mIndex[i] = (int) m.x;
            mValue[i] = m.y;
            if (mIndex[i] >= dPts.size()) {
                System.out.println("mIndex[i]: " + mIndex[i]);
                mIndex[i] = -1;
                mValue[i] = 0.;
            }
            avg += m.y;
        }

        if (!qPts.isEmpty()) {
            avg /= (double) qPts.size();
        } else {
            avg = 0.;
        }

        double standardD = 0.;
        for (int i = 0; i < qPts.size(); i++) {
            standardD += (mValue[i] - avg) * (mValue[i] - avg);
        }

        if (qPts.size() > 1) {
            standardD = Math.sqrt(standardD / ((double) qPts.size() - 1.));
        } else {
            standardD = 0.;
        }
        System.out.println("Average: " + avg + " Standard Dev: " + standardD);
        double threshold = avg - 0.5 * standardD;
        System.out.println("Threshold: " + threshold);

        for (int i = 0; i < qPts.size(); i++) {
            System.out.println(mValue[i] + "->" + mIndex[i]);
            if (mValue[i] > threshold && mIndex[i] >= 0) {
                toReturn[0].addIndex(qPts.get(i));
                toReturn[1].addIndex(dPts.get(mIndex[i]));
            } else {
                System.out.println("eliminated");
            }
        }


        return toReturn;
    }

    /***************************************************************************/
    private Vector2d max(double[][] array, int r) {
        // Finds the largest positive entry in row r, skipping the last column. It then scans that
        // column, skipping the last row, and keeps the result only when row r also holds the
        // column's largest value. Example: row 2 peaks at column 4 with 0.7; if row 1 holds 0.9 in
        // column 4 the result is (-1, 0). Ties keep the earliest index, and a row with no positive
        // entry gives column 0 with value 0.
        Vector2d toReturn = new Vector2d();
        double m = 0.0;
        int index = 0;

        for (int i = 0; i < array[r].length - 1; i++) {
            if (array[r][i] > m) {
                m = array[r][i];
                index = i;
            }
        }

        toReturn.x = index;
        toReturn.y = m;

        int indexR = 0;

        m = 0.0;

        for (int i = 0; i < array.length - 1; i++) {
            if (array[i][index] > m) {
                m = array[i][index];
                indexR = i;
            }
        }

        if (indexR != r) {
            System.out.println("ERROR: indices do not match up");
            System.out.println("Index: " + index + ", indexR: " + indexR + ", value: " + toReturn.y + ", valueR: " + m);
            toReturn.x = -1.;
            toReturn.y = 0.;
        }

        return toReturn;
    }

    /***************************************************************************/
    private Vector2d max(double[] array) {
        // Returns the index and value of the largest positive entry, ignoring the last element. An
        // array with no positive entry among those gives index 0 with value 0.
        Vector2d toReturn = new Vector2d();
        double m = 0.0;
        int index = 0;

        for (int i = 0; i < array.length - 1; i++) {
            if (array[i] > m) {
                m = array[i];
                index = i;
            }
        }

        toReturn.x = index;
        toReturn.y = m;

        return toReturn;
    }

    /***************************************************************************/
    public void verify(TransformGroup qTG, TransformGroup dTG) {
        // Every bestMatch entry must be non-null on entry, as match leaves them. Copies are
        // transformed, so the stored coordinates stay untransformed.
        Transform3D qTransform = new Transform3D();
        Transform3D dTransform = new Transform3D();
        Transform3D worldQ = new Transform3D();
        Transform3D worldD = new Transform3D();
        qTG.getLocalToVworld(worldQ);
        dTG.getLocalToVworld(worldD);
        qTG.getTransform(qTransform);
        dTG.getTransform(dTransform);
        qTransform.mul(worldQ);
        dTransform.mul(worldD);

        double[] dist = new double[tolerance];
        Point3d[] basisQ = new Point3d[tolerance];
        Point3d[] basisD = new Point3d[tolerance];
        for (int i = 0; i < tolerance; i++) {
            basisQ[i] = new Point3d(bestMatchQ[i]);
            basisD[i] = new Point3d(bestMatchD[i]);
            qTransform.transform(basisQ[i]);
            dTransform.transform(basisD[i]);
            dist[i] = 0.;
        }

        double threshold = 0.35;
        for (int i = 0; i < tolerance; i++) {
            for (int j = 0; j < tolerance; j++) {
                // For pair i, sums over every pair j how much the query-side and search-side
                // distances differ; the j = i term is always 0. Example: distances 1.0 and 1.2 add
                // 0.2. Pairs from a rigidly consistent match keep small sums.
                dist[i] += Math.abs(basisQ[i].distance(basisQ[j]) - basisD[i].distance(basisD[j]));
            }
            System.out.println("Dist" + i + ": " + dist[i]);
            // A pair summing above 0.35 is cleared in both arrays. Later sums are unaffected
            // because they read the transformed copies.
            if (dist[i] > threshold) {
                bestMatchQ[i] = null;
                bestMatchD[i] = null;
            }
        }
    }
}
