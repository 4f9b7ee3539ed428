/*
 * Data attraction term for MRF optimization: computePotentialGradient pulls a mesh site toward the
 * data elements that the Point3fDataCliqueGenerator links to it. For each element, the vector from
 * the datum to the site is scaled by minus the coefficient times that element's gradientScale, and
 * the results are averaged. No potential value is computed and curvature is not needed. The
 * exponential lookup table is built only if useLookupTable is true when the class is initialised.
 */
package mrf.j3d;

import datastructures.ExponentialLookupTable;

import graph.MRFMeshGraphNode;

import java.util.Enumeration;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliquePotential;

public class Point3fDataPotential implements CliquePotential {
    public static final String NAMEBASE = "Point3fDataPotential";
    public String name = null;
    public static final float COEFF_INIT_MIN = 0f;
    public static final float COEFF_INIT_VAL = 0.05f;
    public static final float COEFF_INIT_MAX = 1f;
    float potentialCoefficient = COEFF_INIT_VAL;
    float scale = 1f;
    Point3fDataCliqueGenerator dataCliques;

    public static boolean useLookupTable = false;

    private static ExponentialLookupTable expLUT = null;

    static {
        // This test runs once when the class initialises, so setting useLookupTable later does not
        // build the table.
        if (useLookupTable)
            expLUT = new ExponentialLookupTable(500000, 0, 2.5f);
    }


    public Point3fDataPotential(String name, Point3fDataCliqueGenerator dataCliques) {
        // For example, the name "left" gives "Point3fDataPotential:left". This full string is what
        // removeDataPotential and setDataPotentialCoefficient match against.
        this.name = new String(NAMEBASE + ":" + name);
        this.dataCliques = dataCliques;
    }


    /*
     * returns the gradient of the potential function being minimized
     * based on the values of the MRFClique (MRFPairwiseClique, MRFMeshGraphClique,
     * or a MeshGraphTriangleSite)
     */
    public Object computePotentialGradient(Clique c) {
        boolean optVerbose = false;

        Vector3f sumOfGradients = new Vector3f(0f, 0f, 0f);
        Vector3f grad = new Vector3f();

        // Only the clique's first site is used. It must be an MRFMeshGraphNode whose variables are
        // a Point3f.
        MRFMeshGraphNode site = (MRFMeshGraphNode) c.sites.get(0);
        Point3f sitePt = (Point3f) site.getVariables();

        int N = 0;
        // A null enumeration is treated like no data, which leaves a zero gradient.
        for (Enumeration dataIter = dataCliques.getSiteToDataElements(site); dataIter != null && dataIter.hasMoreElements();) {
            Point3fDataCliqueGenerator.SiteToDataElement datumInfo = (Point3fDataCliqueGenerator.SiteToDataElement) dataIter.nextElement();
            GeometryArrayDatum datum = datumInfo.datum;

            Point3f dataPt = datum.getPoint();
            // grad = site - datum points from the datum toward the site; the negative coefficient
            // below flips it to pull the site toward the datum.
            grad.set(sitePt);
            grad.sub(dataPt);

            float distance = grad.length();
            if (optVerbose)
                System.out.println("MOVING SITE : " + site + " TO DATA : " + datum + " distanceToDatum = " + distance);


            float weightingCoeff = datumInfo.gradientScale;
            if ((weightingCoeff > 1f) && optVerbose) {
                System.out.println("potentialCoefficient = " + potentialCoefficient + " gradientScale = " + datumInfo.gradientScale);
                System.out.println("Weighting term is large = " + weightingCoeff);
                System.out.println("dataDistance = " + distance);
            }

            // For example, with coefficient 0.05, gradientScale 2, site (1,0,0) and datum (0,0,0),
            // grad becomes (1,0,0) * -0.1 = (-0.1,0,0).
            float coeff = -potentialCoefficient * (weightingCoeff);
            grad.scale(coeff);

            sumOfGradients.add(grad);

            N += 1;
        }

        // average over the data elements; no data leaves a zero gradient
        if (N > 0)
            sumOfGradients.scale(1.0f / N);

        // For example, two data terms of (-0.1,0,0) and (0,-0.2,0) average to (-0.05,-0.1,0).
        return sumOfGradients;

    }


    /*
     * the potential value is not computed for this potential;
     * always returns null
     */
    public Object computePotentialValue(Clique c, int label) {
        return null;
    }


    public boolean requiresCurvature() {
        return false;
    }

    public int getCliqueType() {
        return 0;
    }

    public float getCoefficient() {
        return potentialCoefficient;
    }

    public void setCoefficient(float value) {
        potentialCoefficient = value;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        String str = new String(name);
        return str;
    }


}
