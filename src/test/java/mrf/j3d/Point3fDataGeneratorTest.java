/*
 * Tests how Point3fDataGenerator keeps track of data potentials whose coefficient is set to zero
 * and back. The generators are anonymous subclasses with no data, since only the potential
 * bookkeeping is exercised. One test checks that a potential switched off and on again reports its
 * new coefficient and leaves inactiveDataPotentials empty. The other checks that the static
 * MRFMeshGraphNode.computeCurvatures flag stays set while one generator's curvature potential is
 * still active and is cleared once both are off.
 */
package mrf.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import graph.MRFMeshGraphNode;
import mrf.Datum;

public class Point3fDataGeneratorTest {

    @Test
    public void potentialSwitchedOffAndOnAgainTakesTheNewCoefficient() {
        // getData, size and getDatum are the members a subclass must supply; returning empty
        // results is enough because no data is read.
        Point3fDataGenerator generator = new Point3fDataGenerator() {
            public Datum[] getData() { return new Datum[0]; }
            public int size() { return 0; }
            public Datum getDatum(int dataindex) { return null; }
        };
        PointDataPotential potential = new PointDataPotential("fit", generator);
        generator.addDataPotential(potential);
        // Zero switches the potential off and 0.5 switches it on again; the assertions check that
        // it is active once more with the new value, not left among the inactive ones.
        generator.setDataPotentialCoefficient(potential.getName(), 0f);
        generator.setDataPotentialCoefficient(potential.getName(), 0.5f);
        assertEquals(0.5f, generator.getPotential(potential.getName()).getCoefficient(), 0f);
        assertTrue(generator.inactiveDataPotentials.isEmpty());
    }

    private static Point3fDataGenerator emptyGenerator() {
        return new Point3fDataGenerator() {
            public Datum[] getData() { return new Datum[0]; }
            public int size() { return 0; }
            public Datum getDatum(int dataindex) { return null; }
        };
    }

    private static PointDataPotential curvaturePotential(String name, Point3fDataGenerator generator) {
        // Overriding requiresCurvature makes the potential one that needs curvatures, which is
        // what ties it to the shared flag.
        return new PointDataPotential(name, generator) {
            public boolean requiresCurvature() { return true; }
        };
    }

    /** Switching off one generator's curvature potential keeps curvatures on for another generator that still uses one. */
    @Test
    public void curvatureStaysOnWhileAnotherGeneratorNeedsIt() {
        Point3fDataGenerator first = emptyGenerator();
        Point3fDataGenerator second = emptyGenerator();
        PointDataPotential firstCurvature = curvaturePotential("first", first);
        PointDataPotential secondCurvature = curvaturePotential("second", second);
        first.addDataPotential(firstCurvature);
        second.addDataPotential(secondCurvature);
        second.setDataPotentialCoefficient(secondCurvature.getName(), 0f);
        // Read after the second generator's potential is off while the first's is still active.
        boolean stillOn = MRFMeshGraphNode.computeCurvatures;
        first.setDataPotentialCoefficient(firstCurvature.getName(), 0f);
        assertTrue(stillOn);
        assertFalse(MRFMeshGraphNode.computeCurvatures);
    }
}
