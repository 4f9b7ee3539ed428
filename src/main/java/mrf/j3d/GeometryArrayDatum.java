package mrf.j3d;

import javax.vecmath.Point3f;

import mrf.Datum;

/* A class used to specify a datum location and variance (for feature points).
 * This class just provides the data structure to encapsulate the variance
 * information for datum locations. No error metrics are encapsulated here.
 */
public class GeometryArrayDatum implements Datum, Cloneable {
    
    /**
     * The default static threshold is COEFF_INIT_VAL, giving a static variance of 0.1 × 0.1 =
     * 0.01.
     */
    public static final float COEFF_INIT_MIN = 0.01f;
    public static final float COEFF_INIT_VAL = 0.1f;
    public static final float COEFF_INIT_MAX = 1.0f;
    
    /**
     * The clamp applies only in adaptive mode. Before any setStandardDeviation call,
     * updateVariance squares 10000000 to 1e14, which clamps to 10000000.
     */
    public static final float AUTO_VARIANCE_MIN = 0.001f;
    public static final float AUTO_VARIANCE_MAX = 10000000.0f;
    
    // Whether the distance threshold is adaptive per datum (true) or
    // a single static value shared by all data (false).
    private static boolean autoDistanceThreshold = true;
    
    // Static distance threshold, used when autoDistanceThreshold is off.
    protected static float staticDistanceThreshold = COEFF_INIT_VAL;
    
    // The adaptive distance threshold, used when autoDistanceThreshold is on.
    // Initialized very high until an appropriate value is set.
    protected float adaptiveDistanceThreshold = AUTO_VARIANCE_MAX;
    
    /* The point represented by this datum. */
    Point3f coordinate = null;
    
    /* The variance associated with this datum point. */
    float variance;
    
    /* Sum of (-exponential(-x/sigma)) terms - which are all between 0 and 1. */
    float sumOfExponentialDataTerms = 0.0f;
    
    /* Global number of sites. */
    static int N = 3;
    
    /* The integer index of this datum in the list of data. */
    int index;
    
    /**
     * Keeps the given point by reference. variance stays 0 until updateVariance or
     * setStandardDeviation runs.
     */
    GeometryArrayDatum (Point3f coordinate) {
        this.coordinate = coordinate;
    }
    
    /* Set the standard deviation. If autoDistanceThreshold is true the
     * adaptive threshold takes the new value; the variance is then updated.
     */
    public void setStandardDeviation (float newValue) {
        // In static mode the new value is discarded, and the variance is recomputed from the
        // shared static threshold.
        if (autoDistanceThreshold)
            adaptiveDistanceThreshold = newValue;
        updateVariance();
    }
    
    /* Get the sigma used in the data term energy functions. */
    public float getStandardDeviation() {
        if (autoDistanceThreshold)
            return adaptiveDistanceThreshold;
        else
            return staticDistanceThreshold;
    }
    
    /* Get the variance (sigma squared). */
    public float getVariance () {
        return variance;
    }
    
    /* Set the global number of items. */
    public static void setGlobalNumSites (int newVal) {
        // Static, so the count is shared by every datum; it starts at 3.
        N = newVal;
    }
    
    /* Set the static distance threshold; only threshVal is used. */
    public static void setGlobalVariance (float threshMin, float threshVal,
                                          float threshMax) {
        // Existing data keep their old variance until updateVariance runs on each of them.
        staticDistanceThreshold = threshVal;
    }
    
    /* Set the index of this array. */
    public void setIndex(int index) {
        this.index = index;
    }
    
    /* Return the index of this Datum. */
    public int getIndex() {
        return index;
    }
    
    /* Determine the status of the automatic variance computation. */
    public static boolean autoVarianceEnabled() { return autoDistanceThreshold; }
    
    /* Set the autoDistanceThreshold member to enable or disable the auto spread
     * parameter.
     */
    public static void setAutoSpreadComputation (boolean autoOn) {
        // Switches the mode for every datum at once. Stored variances are not recomputed until
        // updateVariance runs.
        if (autoOn)
            autoDistanceThreshold = true;
        else
            autoDistanceThreshold = false;
        System.out.println ("Auto spread computation is " +
                            autoDistanceThreshold);
    }
    public Point3f getLocation () { return coordinate; }
    
    /* Overrides Object's clone method. */
    public synchronized Object clone() throws CloneNotSupportedException {
        
        /* Do a shallow copy of the primitive data types and
         * a deep copy of the coordinate member.
         */
        GeometryArrayDatum newDatum = (GeometryArrayDatum)super.clone();
        // A null coordinate stays null in the copy; super.clone has already copied the other
        // fields.
        if (coordinate != null) {
            newDatum.coordinate = (Point3f)coordinate.clone();
        }
        
        return newDatum;
    }
    
    /* Returns true if the distance is less than twice the distance
     * threshold, the metric for separation between feature points.
     */
    public boolean isSignificant (float distance) {
        // The test is strict. With a threshold of 0.1, a distance of 0.15 is significant but 0.2
        // is not.
        if (!autoDistanceThreshold)
            return (distance < 2*staticDistanceThreshold);
        else
            return distance < 2*adaptiveDistanceThreshold;
    }
    
    /* Recomputes the variance as the square of the distance threshold
     * (adaptive and clamped if autoSpread is on, static otherwise).
     */
    public synchronized void updateVariance () {
        if (autoDistanceThreshold) {
            // Example: an adaptive threshold of 0.02 gives 0.0004, which is raised to 0.001; a
            // threshold of 5 gives 25.
            variance = adaptiveDistanceThreshold*adaptiveDistanceThreshold/
            1.0f;
            
            if (variance < AUTO_VARIANCE_MIN)
                variance = AUTO_VARIANCE_MIN;
            
            if (variance > AUTO_VARIANCE_MAX)
                variance = AUTO_VARIANCE_MAX;
        } else
            variance = staticDistanceThreshold*staticDistanceThreshold/
            1.0f;
    }
    
    /* Return the reference to the point encapsulated in this datum. */
    public Point3f getPoint() {
        // Returns the stored point itself, as getLocation does, so changes made through it alter
        // this datum.
        return coordinate;
    }
    
    public String toString() {
        String str = new String ("pt = " + coordinate +
                                 " variance = " + variance);
        return str;
    }
}
