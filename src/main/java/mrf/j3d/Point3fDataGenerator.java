/*
 * Abstract base for point-cloud data sources. Subclasses supply the Datum array, the size and each
 * datum, while this class keeps the active and inactive lists of data potentials used in MRF
 * optimization and drives a Java 3D point shape. Potentials move between the two lists by name
 * through removeDataPotential and setDataPotentialCoefficient. Adding or bringing back a potential
 * that requires curvature registers the generator in a static set shared by all generators and
 * sets the global MRFMeshGraphNode.computeCurvatures flag. Selection colouring writes RGB triples
 * into the color buffer of igeom's updater and pushes them through updateData, so igeom must be
 * set before resetSelection or selectData runs.
 */
package mrf.j3d;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicShape3D;

import graph.MRFMeshGraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PointAttributes;

import mrf.DataGenerator;
import mrf.DataGeneratorListener;
import mrf.DataPotential;
import mrf.Datum;

public abstract class Point3fDataGenerator implements DataGenerator {

    //
    // BEGIN Methods From DataGenerator *******
    //

    // Data Elements
    public abstract Datum[] getData();

    public abstract int size();

    public abstract Datum getDatum(int dataindex);

    public void addDataListener(DataGeneratorListener l) {
    }

    public void removeDataListener(DataGeneratorListener l) {
    }

    public void fireDataChangedEvent(int reason) {
    }

    //
    // END Methods From DataGenerator *******
    //

    public ArrayList dataPotentials = new ArrayList();
    /**
     * Deactivated potentials are kept here, not dropped, so that setDataPotentialCoefficient can
     * find them by name and make them active again.
     */
    public ArrayList inactiveDataPotentials = new ArrayList();
    /**
     * Generators that hold an active potential needing curvature; the shared curvature flag stays
     * on while any of them is left.
     */
    private static Collection curvatureGenerators = new HashSet();

    /*
     * returns a Collection of DataPotentials that are used
     * for MRF optimization.
     *
     * @return Collection - ArrayList of DataPotential objects
     */
    public Collection getDataPotentials() {
        // Returns the live list itself, so changes a caller makes through it change this
        // generator's active potentials.
        return (Collection) dataPotentials;
    }

    /*
     * adds a DataPotential that will be used in the MRF optimization.
     *
     * @return void
     */
    public void addDataPotential(DataPotential potential) {
        // The ArrayList accepts duplicates, so adding the same potential twice makes it appear
        // twice.
        dataPotentials.add(potential);
        if (potential.requiresCurvature()) {
            // Because the set is a HashSet, a generator holding several curvature potentials is
            // registered only once.
            curvatureGenerators.add(this);
            MRFMeshGraphNode.computeCurvatures = true;
        }
    }

    /*
     * removes a DataPotential that was used in the MRF optimization.
     *
     * @return void
     */
    public void removeDataPotential(String potentialName) {
        DataPotential removePotential = null;
        // The loop keeps going after a match, so every active potential with this name is moved to
        // the inactive list, not just the first.
        for (Iterator dataPotentialIter = dataPotentials.iterator(); dataPotentialIter.hasNext();) {
            DataPotential thisPotential = (DataPotential) dataPotentialIter.next();
            if (thisPotential.getName().equals(potentialName)) {
                removePotential = thisPotential;
                dataPotentialIter.remove();
                inactiveDataPotentials.add(removePotential);
                System.out.println("Put data potential " + removePotential.getName() + " into INACTIVE status.");
                // The curvature flag is cleared only when no active potential of any generator
                // still needs curvature.
                if (removePotential.requiresCurvature() && !hasCurvaturePotentials()) {
                    // The check runs after the iterator removal, so the potential just removed is
                    // not counted; the generator leaves the shared set only when its own active
                    // list has no curvature potential left.
                    curvatureGenerators.remove(this);
                    if (curvatureGenerators.isEmpty())
                        MRFMeshGraphNode.computeCurvatures = false;
                }
            }
        }
    }

    /**
     * A coefficient of exactly 0 moves an active potential to inactive, and a nonzero value brings
     * back an inactive one. A potential brought back takes the new coefficient value.
     */
    public void setDataPotentialCoefficient(String potentialName, float coeffValue) {
        // Only the active list is searched here, and getPotential returns the first potential with
        // a matching name.
        DataPotential thisPotential = getPotential(potentialName);
        if (thisPotential != null) {
            thisPotential.setCoefficient(coeffValue);
            // For example, setting 0.0f stores 0 on the potential and then moves it to the
            // inactive list; a later call with 0.3f finds it there, stores 0.3f and makes it
            // active again.
            if (coeffValue == 0.0f)
                removeDataPotential(thisPotential.getName());
        } else if (coeffValue != 0.0f) {
            for (Iterator dataPotentialIter = inactiveDataPotentials.iterator();
                 dataPotentialIter.hasNext();) {
                thisPotential = (DataPotential) dataPotentialIter.next();
                if (thisPotential.getName().equals(potentialName)) {
                    // The potential leaves the inactive list with the new coefficient.
                    thisPotential.setCoefficient(coeffValue);
                    dataPotentialIter.remove();
                    // Going through addDataPotential sets the curvature flag again if the
                    // potential needs curvature; the return means only the first matching inactive
                    // entry is brought back.
                    addDataPotential(thisPotential);
                    System.out.println("Put potential " + thisPotential.getName() + " into ACTIVE status.");
                    return;
                }
            }
        }
    }

    /**
     * Scans only this generator's active list; the shared set covers the other generators.
     */
    private boolean hasCurvaturePotentials() {
        for (Iterator dataPotentialIter = dataPotentials.iterator(); dataPotentialIter.hasNext();) {
            DataPotential thisPotential = (DataPotential) dataPotentialIter.next();
            if (thisPotential.requiresCurvature())
                return true;
        }
        return false;
    }

    public DataPotential getPotential(String potentialName) {
        for (Iterator dataPotentialIter = dataPotentials.iterator(); dataPotentialIter.hasNext();) {
            DataPotential thisPotential = (DataPotential) dataPotentialIter.next();
            if (thisPotential.getName().equals(potentialName))
                return thisPotential;
        }
        return null;
    }


    BranchGroup shapeBG;

    public BranchGroup getShapeBranchGroup() {
        return shapeBG;
    }

    public void resetSelection() {

        // Paints every datum red (1,0,0). Datum i owns floats 3i to 3i+2, so the color buffer must
        // hold at least 3 * size() floats.
        DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
        IndexedGeometryArray byRefGeometry = igeom.getGeometry();

        float[] updateColors = geometryUpdater.updateColors;
        int updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

        int coordIndex = 0;
        for (int i = 0; i < size(); i++) {
            coordIndex = (i * 3);
            updateColors[coordIndex + 0] = 1.0f;
            updateColors[coordIndex + 1] = 0.0f;
            updateColors[coordIndex + 2] = 0.0f;
        }

        // Only the colors flag is set before updateData hands the updater to the by-reference
        // geometry.
        geometryUpdater.updateFlags = updateFlags;
        byRefGeometry.updateData(geometryUpdater);

    }

    public void resetStandardDeviation() {

        for (int i = 0; i < size(); i++) {
            GeometryArrayDatum datum = (GeometryArrayDatum) getDatum(i);
            // Each datum gets the same large deviation. With the octree generator's radius of
            // twice the deviation, this becomes 20000000. Each datum must be a GeometryArrayDatum
            // or the cast throws.
            datum.setStandardDeviation(10000000f);
        }

    }

    public void selectData(Collection indices) {

        DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
        IndexedGeometryArray byRefGeometry = igeom.getGeometry();

        float[] updateColors = geometryUpdater.updateColors;
        int updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

        int coordIndex = 0;
        // Paints only the listed indices green (0,1,0) and leaves the others unchanged. Each
        // element must be an Integer; index 5 writes floats 15 to 17.
        for (Iterator indexIter = indices.iterator(); indexIter.hasNext();) {
            int index = ((Integer) indexIter.next()).intValue();
            coordIndex = (index * 3);
            updateColors[coordIndex + 0] = 0.0f;
            updateColors[coordIndex + 1] = 1.0f;
            updateColors[coordIndex + 2] = 0.0f;
        }

        geometryUpdater.updateFlags = updateFlags;
        byRefGeometry.updateData(geometryUpdater);

    }


    public void setAppearance(Appearance appearance) {
        // A null appearance is replaced by the default one; the recursive call then receives a
        // non-null value and sets it on shape.
        if (appearance != null)
            shape.setAppearance(appearance);
        else
            setAppearance(getDefaultShape3DDataAppearance());

    }


    Appearance getDefaultShape3DDataAppearance() {
        Appearance appearance = new Appearance();

        PointAttributes pointattr = new PointAttributes();
        pointattr.setCapability(PointAttributes.ALLOW_SIZE_READ);
        pointattr.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
        // Points are drawn 3 pixels wide, and the size capabilities allow the size to be read and
        // changed after the appearance is live.
        pointattr.setPointSize(3f);

        appearance.setPointAttributes(pointattr);
        return appearance;
    }

    DynamicShape3D shape = null;
    DynamicIndexedPointArray igeom = null;

}
