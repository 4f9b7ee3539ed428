/*
 * Builds clique data on top of a Point3fDataGenerator by asking a DynamicOctree for nearest
 * points. The constructor passes the data source to the superclass and keeps the octree.
 * computeDistanceMap has two forms: one searches around a datum within twice its standard
 * deviation in dataset 0, passing a collection of sites. The other searches around a site's point
 * with no distance limit in dataset myDataSetIndex. Each form returns the map the octree produces,
 * and dataChangedEvent logs the event and, for an input-device source, asks it for its last point.
 */
package mrf.j3d;

import datastructures.j3d.volume.DynamicOctree;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3f;

import mrf.DataGenerator;
import mrf.DataGeneratorEvent;
import mrf.DataGeneratorListener;
import mrf.Datum;
import mrf.Site;

public class Point3fDataOctreeCliqueGenerator extends Point3fDataCliqueGenerator implements DataGeneratorListener {
    DynamicOctree octree;
    int myDataSetIndex;

    public Point3fDataOctreeCliqueGenerator(DynamicOctree _octree, Point3fDataGenerator dataSource) {
        super(dataSource);
        octree = _octree;

        Datum[] data = dataSource.getData();
        // The cast throws ClassCastException unless getData returns an array whose runtime type is
        // GeometryArrayDatum[].
        GeometryArrayDatum[] geometryData = (GeometryArrayDatum[]) data;
    }

    /**
     * dataChangedEvent - this method is invoked when the data of a DataGenerator has changed.
     *
     * @param e the DataGeneratorEvent
     */
    public void dataChangedEvent(DataGeneratorEvent e) {
        System.out.println("Java3DOctreeMarkovRandomField::Got a dataChangedEvent()");

        DataGenerator dataSource = e.getDataGenerator();
        if (dataSource instanceof InputDeviceDataGenerator) {
            ((InputDeviceDataGenerator) dataSource).getLastPoint();
        }
    }

    /* This method finds the N closest sites that lie within
     * twice the standard deviation of this GeometryArrayDatum
     */
    public SortedMap computeDistanceMap(GeometryArrayDatum datum, Collection sites) {
        Point3f coordinate = datum.getLocation();
        float pt[] = new float[]{coordinate.x, coordinate.y, coordinate.z};

        // For example, a standard deviation of 1.5 gives a search radius of 3.
        float distanceThreshold = 2f * datum.getStandardDeviation();
        int datasets[] = new int[]{0};

        SortedMap distanceMap = (SortedMap) new TreeMap(highestDistanceComparator);
        distanceMap = octree.getClosestNPointsInSphere(datasets, pt, distanceThreshold, GeometryArrayDatum.N, sites);
        int i = 0;

        return distanceMap;
    }

    /* This method finds the N closest data points
     * to this Site
     */
    public SortedMap computeDistanceMap(Site site, Point3fDataGenerator datsource) {
        Point3f coordinate = (Point3f) site.getVariables();
        float pt[] = new float[]{coordinate.x, coordinate.y, coordinate.z};

        // An infinite radius means the nearest points are returned however far away they are.
        float distanceThreshold = Float.POSITIVE_INFINITY;
        int datasets[] = new int[]{myDataSetIndex};

        SortedMap distanceMap = (SortedMap) new TreeMap(highestDistanceComparator);
        distanceMap = octree.getClosestNPointsInSphere(datasets, pt, distanceThreshold, GeometryArrayDatum.N);
        int i = 0;

        return distanceMap;
    }


}
