package algorithms.search;

import app.ImageProcessor;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import graph.GraphNode;
import graph.MeshGraph;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class SpinImage
{

    private static final int SPIN_IMAGE_WIDTH = 10;

    private static final int SPIN_IMAGE_HEIGHT = 10;

    /**
     * Alpha is the length of PQ x normal and beta is PQ . normal. With a unit normal these are the
     * distance from Q to the line through P along the normal, and Q's signed height along that
     * normal. Example: P=(0,0,0), Q=(3,0,4), normal=(0,0,1) gives alpha 3 and beta 4.
     */
    public static float[] computeAlphaBeta(Point3f P, Point3f Q, Vector3f normal)

    {

        float[] alphaBeta = new float[2];

        Vector3f PQ = new Vector3f();

        Vector3f C = new Vector3f();

        /* Compute PQ */
        PQ.x = Q.x - P.x;
        PQ.y = Q.y - P.y;
        PQ.z = Q.z - P.z;

        /* Compute cross prod. */
        C.cross(PQ, normal);

        /* Compute alpha and beta */
        alphaBeta[0] = (float) Math.sqrt((C.x*C.x + C.y*C.y + C.z*C.z));
        alphaBeta[1] = PQ.dot(normal);

        return alphaBeta;
    }

    /**
     * Appends to indexList every graph node whose rounded alpha is below alphaMax and whose
     * rounded |beta| is below betaMax, measured from the point at index. The point itself (alpha
     * 0, beta 0) is included whenever both limits are positive. If betaMax is 0, no node passes.
     */
    public static void getNodesWithDisNeighbors(int alphaMax, int betaMax, int index, MeshGraph passedGraph, float[] coordinates, float[] normals,
            ArrayList indexList)
    {

        float[] alphaBeta = new float[2];

        Point3f P = new Point3f(coordinates[index * 3], coordinates[index * 3 + 1], coordinates[index * 3 + 2]);

        Vector3f normal = new Vector3f(normals[index * 3], normals[index * 3 + 1], normals[index * 3 + 2]);

        /* Loop through all nodes in graph and store the indices of nodes located within distance alphaMax and betaMax*/
        /* XXX - This should be done for Nth order neighbors and not all nodes */

        Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();

        /* Go through all graph nodes */
        while (vertexEnum.hasMoreElements())
        {
            GraphNode loopNode = (GraphNode) vertexEnum.nextElement();

            int nodeIndex = loopNode.getIndex();

            Point3f Q = new Point3f(coordinates[nodeIndex * 3], coordinates[nodeIndex * 3 + 1], coordinates[nodeIndex * 3 + 2]);

            alphaBeta = computeAlphaBeta(P, Q, normal);
            // Rounding happens before the bound test, so a beta of -9.6 rounds to -10 and fails a
            // betaMax of 10.
            int alpha = Math.round(alphaBeta[0]);
            int beta = Math.round(alphaBeta[1]);

            /* Add it to indexList if its alpha and beta values are within the boundaries */
            if (alpha < alphaMax && beta < betaMax && beta > -betaMax)
            {
                indexList.add(Integer.valueOf(nodeIndex));
            }
        }
    }

    /**
     * Appends the indices returned by MeshGraph.getNodesWithinNthNeighbors in the order they are
     * returned.
     */
    public static void getNodesNthNeighbors(int index, MeshGraph passedGraph, int Nthorder, ArrayList indexList)
    {

        /* Get vertex indices of the Nth order neighbors */
        int[] neighborIndex = MeshGraph.getNodesWithinNthNeighbors(Nthorder, index, passedGraph);

        /*Add the found node indices to indexList */
        for (int j = 0; j < neighborIndex.length; j++)
        {
            indexList.add(Integer.valueOf(neighborIndex[j]));
        }

    }

    /**
     * spin holds bin counts indexed [alpha bin][beta bin]. mid is the beta column treated as the
     * centre. neighborIndex holds Integer vertex indices of the points that were binned.
     */
    public static class SpinInfo
    {

        public int spin[][];

        int mid;

        ArrayList neighborIndex;
    }

    /**
     * Counts the pairs (alpha[i], beta[i]) that fall in the closed box [alphaValue,
     * alphaValue+alphaStep] x [betaValue, betaValue+betaStep]. Both edges are inclusive, so a
     * value lying exactly on a bin edge is counted in both neighbouring bins. Only the first
     * min(alpha.length, beta.length) pairs are read.
     */
    public static int binValue(float[] alpha, double alphaValue, float[] beta, double betaValue, double alphaStep, double betaStep)
    {
        int count = 0;
        float[] alphaCopy = alpha.clone();
        float[] betaCopy = beta.clone();
        for (int i = 0; (i < alphaCopy.length & i < betaCopy.length); i++)
        {
            if (alphaCopy[i] >= alphaValue && alphaCopy[i] <= alphaValue + alphaStep && betaCopy[i] >= betaValue
                    && betaCopy[i] <= betaValue + betaStep)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the smallest element by sorting a copy, so the caller's array keeps its order. An
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    private static float min(float[] arr)
    {
        float min = 0;
        float[] sorted = new float[arr.length];
        sorted = arr.clone();

        Arrays.sort(sorted);

        min = sorted[0];

        return min;
    }

    /**
     * Returns the last element after sorting a copy. Arrays.sort places NaN last, so a NaN in arr
     * is returned here.
     */
    private static float max(float[] arr)
    {
        float max = 0;
        float[] sorted = new float[arr.length];
        sorted = arr.clone();

        Arrays.sort(sorted);

        max = sorted[arr.length - 1];

        return max;
    }

    /**
     * An empty array gives 0/0, which makes every component NaN.
     */
    private static Point3f mean3D(Point3f[] points)
    {
        Point3f mean = new Point3f();

        float sumx = 0;
        float sumy = 0;
        float sumz = 0;

        for (int i = 0; i < points.length; i++)
        {
            sumx += points[i].x;
            sumy += points[i].y;
            sumz += points[i].z;
        }

        mean.x = (sumx / points.length);
        mean.y = (sumy / points.length);
        mean.z = (sumz / points.length);

        return mean;
    }

    /* Returns the spin image in a SpinInfo data type with the array of points */
    public static SpinInfo computeSpinImageFixed(MeshGraph passedGraph, int ptIndex, DynamicIndexedGeometryArray dynGeometry,
            int alphaVal)
    {
        /* Stores the spin image and neighbor indices */
        SpinInfo spinInfo = new SpinInfo();

        /* Obtain updater */
        /* This should not be done everytime the function is called!!!!!! */
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();
        float updateCoords[] = sharpGeometryUpdater.updateCoords;
        float updateNormals[] = sharpGeometryUpdater.updateNormals;

        /* Get point selected and normal */
        Point3f selectedPtOrig = new Point3f(updateCoords[ptIndex * 3], updateCoords[ptIndex * 3 + 1], updateCoords[ptIndex * 3 + 2]);
        Vector3f ptNormal = new Vector3f(updateNormals[ptIndex * 3], updateNormals[ptIndex * 3 + 1], updateNormals[ptIndex * 3 + 2]);

        Point3f selectedPt = (Point3f) selectedPtOrig.clone();

        // betaMax uses integer division, so alphaVal 21 gives betaMax 10, and alphaVal 1 gives
        // betaMax 0, which leaves the neighbourhood empty.
        int alphaMax = alphaVal;

        int betaMax = alphaVal / 2;

        /* Will store all graph node indices located within alphaMax and betaMax */
        ArrayList neighborIndex = new ArrayList();

        /* Here we store these indices to neighborindex and obtaining all the neighboring nodes within interest*/
        getNodesWithDisNeighbors(alphaMax, betaMax, ptIndex, passedGraph, updateCoords, updateNormals, neighborIndex);

        int vertexIndex = 0;

        ArrayList pointList = new ArrayList();
        ArrayList normList = new ArrayList();

        /* Storing the coordinates and normal of the nodes within the neighborindex */
        for (int i = 0; i < neighborIndex.size(); i++)
        {
            vertexIndex = ((Integer) neighborIndex.get(i)).intValue();
            Point3f pt = new Point3f(updateCoords[vertexIndex * 3], updateCoords[vertexIndex * 3 + 1], updateCoords[vertexIndex * 3 + 2]);
            pointList.add(pt);
            Vector3f norm = new Vector3f(updateNormals[vertexIndex * 3], updateNormals[vertexIndex * 3 + 1],
                    updateNormals[vertexIndex * 3 + 2]);
            normList.add(norm);
        }

        /* 3D points "interest region" */
        Point3f[] selectedPoints1 = (Point3f[]) pointList.toArray(new Point3f[] {});
        // This is a shallow copy, so the shifts below change the Point3f objects built from
        // pointList. Those objects were created fresh from updateCoords, so the mesh data is not
        // altered.
        Point3f[] selectedPoints = selectedPoints1.clone();

        float[] alphaInit = new float[selectedPoints.length];
        float[] betaInit = new float[selectedPoints.length];

        // Both steps use alphaVal/10 so the grid has SPIN_IMAGE_WIDTH rows over [0, alphaMax) and
        // about as many columns over [-betaMax, betaMax). Example: alphaVal 20 gives step 2, alpha
        // bins 0..18 and beta bins -10..8.
        double alphaStep = alphaVal / (double) SPIN_IMAGE_WIDTH;
        double betaStep = alphaVal / (double) SPIN_IMAGE_WIDTH;

        /* The mean of the cooordinates of the neighborhood is computed */
        Point3f meanSelectedPoints = mean3D(selectedPoints);

        /* We translate the data and selectedPt (of interest) to match the mean */
        for (int or = 0; or < selectedPoints.length; or++)
        {
            selectedPoints[or].x = (selectedPoints[or].x - meanSelectedPoints.x);
            selectedPoints[or].y = (selectedPoints[or].y - meanSelectedPoints.y);
            selectedPoints[or].z = (selectedPoints[or].z - meanSelectedPoints.z);
        }

        // P and every Q are shifted by the same mean, so PQ, and with it alpha and beta, is
        // unchanged apart from float rounding.
        selectedPt.x = (selectedPt.x - meanSelectedPoints.x);
        selectedPt.y = (selectedPt.y - meanSelectedPoints.y);
        selectedPt.z = (selectedPt.z - meanSelectedPoints.z);

        /* Compute the alpha and beta values */
        float[] alphaBeta = new float[2];

        for (int sp = 0; sp < selectedPoints.length; sp++)
        {
            /* Compute the alpha and beta of each of the data wrt the point selected */
            Point3f P=selectedPt;
            Point3f Q=selectedPoints[sp];
            Vector3f normal=ptNormal;

            alphaBeta = computeAlphaBeta(P, Q, normal);

            alphaInit[sp] = alphaBeta[0];
            betaInit[sp] = alphaBeta[1];
        }

        float[] alpha = alphaInit;
        float[] beta = betaInit;

        // The column midpoint of a SPIN_IMAGE_WIDTH of 10.
        spinInfo.mid = 5;

        /* Go through all alpha and beta values to discretising into bins */

        /* Define a spin image array that stores number of points within the respective alpha and beta bins */
        int actPts[][] = new int[SPIN_IMAGE_WIDTH][SPIN_IMAGE_HEIGHT];
        int a = 0;
        int b = 0;

        /* For each bin (alpha, beta) assign the number of points that satisfies that criteria */
        double maxValue = 0;

        // The epsilon stops accumulated float error in astep and bstep from adding an eleventh
        // iteration that would write past the 10x10 array.
        double e = 1e-5;

        for (double astep = 0; astep < alphaMax - e; astep += alphaStep)
        {
            b = 0;
            for (double bstep = -betaMax; bstep < betaMax - e; bstep += betaStep)
            {
                actPts[a][b] = binValue(alpha, astep, beta, bstep, alphaStep, betaStep);

                int binVal = actPts[a][b];
                if (binVal > maxValue)
                {
                    maxValue = binVal;
                }

                b++;
            }
            a++;
        }

        /* Found max, divide array by max and multiply by 255 so that color is somewhat consistent */
        for (int ii = 0; ii < actPts.length; ii++)
        {
            for (int jj = 0; jj < actPts[0].length; jj++)
            {
                // If every bin is 0, maxValue is 0 and 0/0 is NaN, which casts to 0, so the image
                // stays all zero. Otherwise the fullest bin becomes 255.
                double value = (double)actPts[ii][jj] / maxValue;

                actPts[ii][jj] = (int) (value * 255);
            }
        }

        spinInfo.spin = actPts;
        spinInfo.neighborIndex = neighborIndex;
        return spinInfo;
    }

    /* Returns the spin image in a SpinInfo data type with the array of points */
    public static SpinInfo computeSpinImageEmer(DynamicIndexedGeometryArray dynGeometry, MeshGraph passedGraph, int ptIndex,
            Point3f selectedPtOrig, Vector3f ptNormal)
    {
        /* Stores the spin image and neighbor indices */
        SpinInfo spinInfo = new SpinInfo();

        // A copy is taken so the recentring below does not change the caller's point.
        Point3f selectedPt = (Point3f) selectedPtOrig.clone();

        Vector3f PQ = new Vector3f();

        Vector3f C = new Vector3f();

        /* Obtain updater */
        /* This should not be done everytime the function is called!!!!!! */
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();
        float updateCoords[] = sharpGeometryUpdater.updateCoords;
        float updateNormals[] = sharpGeometryUpdater.updateNormals;

        /* Will store the graph node indices of the Nth order neighbors */
        int NthOrder = 20;
        int[] neighborIndex = MeshGraph.getNodesWithinNthNeighbors(NthOrder, ptIndex, passedGraph);

        ArrayList neighborList = new ArrayList();
        for (int i = 0; i < neighborIndex.length; i++)
        {
            neighborList.add(Integer.valueOf(neighborIndex[i]));
        }

        int vertexIndex = 0;

        ArrayList pointList = new ArrayList();
        ArrayList normList = new ArrayList();

        /* Storing the coordinates and normal of the nodes within the neighborindex */
        for (int i = 0; i < neighborIndex.length; i++)
        {
            vertexIndex = neighborIndex[i];

            /* Invert the colors of the neighbors in the interest region */
            sharpGeometryUpdater.updateColors[3 * vertexIndex] = Math.abs(1.0F - sharpGeometryUpdater.updateColors[3 * vertexIndex]);
            sharpGeometryUpdater.updateColors[3 * vertexIndex + 1] = Math.abs(1.0F - sharpGeometryUpdater.updateColors[3 * vertexIndex + 1]);
            sharpGeometryUpdater.updateColors[3 * vertexIndex + 2] = Math.abs(1.0F - sharpGeometryUpdater.updateColors[3 * vertexIndex + 2]);

            Point3f pt = new Point3f(updateCoords[3 * vertexIndex], updateCoords[3 * vertexIndex + 1],
                    updateCoords[3 * vertexIndex + 2]);
            pointList.add(pt);
            Vector3f norm = new Vector3f(updateNormals[3 * vertexIndex], updateNormals[3 * vertexIndex + 1],
                    updateNormals[3 * vertexIndex + 2]);
            normList.add(norm);
        }

        /* Flag the colors as updated */
        sharpGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

        /* 3D points "interest region" */
        Point3f[] selectedPoints1 = (Point3f[]) pointList.toArray(new Point3f[] {});
        Point3f[] selectedPoints = selectedPoints1.clone();

        float[] alphaInit = new float[selectedPoints.length];
        float[] betaInit = new float[selectedPoints.length];

        int alphaStep = 1;
        int betaStep = 1;

        /* The mean of the cooordinates of the neighborhood is computed */
        Point3f meanSelectedPoints = mean3D(selectedPoints);

        /* We translate the data and selectedPt (of interest) to match the mean */
        for (int or = 0; or < selectedPoints.length; or++)
        {
            selectedPoints[or].x = (selectedPoints[or].x - meanSelectedPoints.x);
            selectedPoints[or].y = (selectedPoints[or].y - meanSelectedPoints.y);
            selectedPoints[or].z = (selectedPoints[or].z - meanSelectedPoints.z);
        }

        selectedPt.x = (selectedPt.x - meanSelectedPoints.x);
        selectedPt.y = (selectedPt.y - meanSelectedPoints.y);
        selectedPt.z = (selectedPt.z - meanSelectedPoints.z);

        /* Compute the alpha and beta values */
        for (int sp = 0; sp < selectedPoints.length; sp++)
        {

            /* Compute PQ */
            PQ.x = selectedPoints[sp].x - selectedPt.x;
            PQ.y = selectedPoints[sp].y - selectedPt.y;
            PQ.z = selectedPoints[sp].z - selectedPt.z;

            /* Compute cross prod. */
            C.cross(PQ, ptNormal);

            /* Compute alpha and beta */
            alphaInit[sp] = (float) Math.sqrt((C.x * C.x + C.y * C.y + C.z * C.z));
            betaInit[sp] = PQ.dot(ptNormal);

        }

        float[] alpha = alphaInit;
        float[] beta = betaInit;

        float minAlpha = min(alpha);
        float maxAlpha = max(alpha);
        float minBeta = min(beta);
        float maxBeta = max(beta);

        System.out.println("min beta: " + minBeta);
        System.out.println("max beta: " + maxBeta);

        // The column of beta 0 within a grid that starts at minBeta. Example: minBeta -3.4 gives
        // 4.
        spinInfo.mid = Math.abs(Math.round(minBeta)) + 1;

        /* Go through all alpha and beta values to discretising into bins */
        int asize = (int) (maxAlpha - minAlpha + 1);
        int bsize = (int) (maxBeta - minBeta + 1);

        /* Define a spin image array that stores number of points within the respective alpha and beta bins */

        int[][] actPts = new int[asize][bsize];
        int a = 0;
        int b = 0;

        alphaStep = 1;
        betaStep = 1;

        /* For each bin (alpha, beta) assign the number of points that satisfies that criteria */
        float astep = 0f;

        // Strict '<' against the maximum keeps a equal to or below asize-1. The top edge is still
        // covered because binValue includes each bin's upper bound.
        for (astep = minAlpha; astep < maxAlpha || a == 0; astep += alphaStep)
        {
            b = 0;
            for (float bstep = minBeta; bstep < maxBeta || b == 0; bstep += betaStep)
            {
                actPts[a][b] = binValue(alpha, astep, beta, bstep, alphaStep, betaStep);
                b++;
            }
            a++;
        }

        spinInfo.spin = actPts;
        spinInfo.neighborIndex = neighborList;
        return spinInfo;
    }

    /* Shows the spin image for a particular point and colors the neighbors of that point blue */
    public static Image showSpinImageAndNeighbor(DynamicIndexedGeometryArray dynGeometry, SpinInfo sp)
    {
        /* Set-up arguments */
        int[][] bufImg = sp.spin;
        ArrayList neighborList = sp.neighborIndex;

        /* Get updater */
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();
        // The flag must be set before updateData so the updater pushes the changed colours.
        sharpGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

        /* Get geometry */
        IndexedGeometryArray geom = dynGeometry.getGeometry();

        /* Set to blue */
        for (int i = 0; i < neighborList.size(); i++)
        {
            int vertexIndex = ((Integer) neighborList.get(i)).intValue();

            sharpGeometryUpdater.updateColors[3 * vertexIndex] = 0.0f;
            sharpGeometryUpdater.updateColors[3 * vertexIndex + 1] = 0.0f;
            sharpGeometryUpdater.updateColors[3 * vertexIndex + 2] = 1.0f;
        }

        geom.updateData(sharpGeometryUpdater);

        Image spinimage = BufSpinImage(bufImg);
        return spinimage;
    }

    /**
     * Linearly maps the smallest value in act to 0 and the largest to 255. act needs at least one
     * row.
     */
    public static Image BufSpinImage(int[][] act)
    {

        /* Takes in an array of alpha, beta data and returns an image buffer */

        // Scales img to rgb [0,255]


        int asize = act.length;
        int bsize = act[0].length;

        int[][] spinImage;
        float actPts[][] = new float[asize][bsize];
        spinImage = new int[asize][bsize];

        float minAct = act[0][0];
        float maxAct = act[0][0];

        for (int ii = 0; ii < asize; ii++)
        {
            for (int jj = 0; jj < bsize; jj++)
            {
                if (act[ii][jj] > maxAct)
                {
                    maxAct = act[ii][jj];
                }
                if (act[ii][jj] < minAct)
                {
                    minAct = act[ii][jj];
                }
            }
        }

        for (int k = 0; k < asize; k++)
        {
            for (int l = 0; l < bsize; l++)
            {
                // When every value is equal, maxAct - minAct is 0 and the float result is NaN,
                // which the int cast turns into 0.
                actPts[k][l] = (float) (1.0 * (act[k][l] - minAct) / (maxAct - minAct) * 255);

                spinImage[k][l] = (int) actPts[k][l];
            }
        }

        /* Get monitor size */
        Toolkit javakit = Toolkit.getDefaultToolkit();

        Dimension scrsize = javakit.getScreenSize();

        Dimension imagesize = new Dimension(scrsize);
        imagesize.width = (int) (imagesize.width * .1);
        imagesize.height = (int) (imagesize.height * .1);

        /* Scale the image */
        float scalex = imagesize.width / bsize;
        float scaley = imagesize.height / asize;

        BufferedImage buffImg = new BufferedImage(asize, bsize, BufferedImage.TYPE_BYTE_GRAY);
        buffImg = ImageProcessor.render(actPts);

        buffImg = ImageProcessor.scaleImage(scalex, scaley, buffImg, null);

        Image setImage = buffImg;

        return setImage;
    }

}
