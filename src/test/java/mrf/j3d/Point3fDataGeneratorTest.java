package mrf.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mrf.Datum;

public class Point3fDataGeneratorTest {

    @Test
    public void potentialSwitchedOffAndOnAgainTakesTheNewCoefficient() {
        // The overridden methods supply no data, so only the potential and coefficient bookkeeping
        // is exercised.
        Point3fDataGenerator generator = new Point3fDataGenerator() {
            public Datum[] getData() { return new Datum[0]; }
            public int size() { return 0; }
            public Datum getDatum(int dataindex) { return null; }
        };
        PointDataPotential potential = new PointDataPotential("fit", generator);
        generator.addDataPotential(potential);
        // A zero coefficient switches the potential off; setting 0.5 afterwards must switch it
        // back on and leave no inactive entry.
        generator.setDataPotentialCoefficient(potential.getName(), 0f);
        generator.setDataPotentialCoefficient(potential.getName(), 0.5f);
        assertEquals(0.5f, generator.getPotential(potential.getName()).getCoefficient(), 0f);
        assertTrue(generator.inactiveDataPotentials.isEmpty());
    }
}
