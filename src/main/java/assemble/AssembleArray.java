/*
 * Wraps a scalar, vector, matrix or 3D block of doubles as one flat row-major array plus its
 * shape. It offers Euclidean distance and element-wise summing over such arrays. Accessors return
 * copies, so callers cannot change the stored data through them.
 */
package assemble;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class will perform basic operations for an array of doubles.
 */
public class AssembleArray {

    private double[] array; // Stores the data
    private int dimension; // Defines the dimension of the data
    /**
     * One entry for a scalar or vector, and three for a matrix (the last one being 1) or a cube.
     */
    private int[] length; // Dimension footprint

    /**
     * Creates a AssembleArray from a double value
     */
    public AssembleArray(double value) {
        array = new double[1];
        array[0] = value;
        dimension = 1;

        length = new int[1];
        length[0] = 1;
    }

    /**
     * Creates a AssembleArray from a vector or double
     */
    public AssembleArray(double[] values) {
        // Kept by reference, so later writes to values by the caller change this object.
        array = values;
        dimension = 1;

        length = new int[1];
        length[0] = values.length;
    }

    /**
     * Creates a AssembleArray from a matrix or double
     */
    public AssembleArray(double[][] matrix) {
        // Rows are assumed to be equal in length, and each is read up to the first row's length;
        // for example, {{1,2},{3,4}} flattens to {1,2,3,4} with length {2,2,1}.
        dimension = 2;
        length = new int[3];
        length[0] = matrix.length;
        length[1] = matrix[0].length;
        length[2] = 1;

        int count = 0;

        array = new double[length[0] * length[1]];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++) {
                array[count] = matrix[i][j];
                count++;
            }
        }
    }

    /**
     * Creates a AssembleArray from a 3D array
     */
    public AssembleArray(double[][][] cube) {
        dimension = 3;
        length = new int[3];
        length[0] = cube.length;
        length[1] = cube[0].length;
        length[2] = cube[0][0].length;

        int count = 0;

        array = new double[length[0] * length[1] * length[2]];
        // The last index varies fastest: element [i][j][k] lands at (i*length[1]+j)*length[2]+k.
        for (int i = 0; i < cube.length; i++) {
            for (int j = 0; j < cube[0].length; j++) {
                for (int k = 0; k < cube[0][0].length; k++) {
                    array[count] = cube[i][j][k];
                    count++;
                }
            }

        }
    }

    public double[] getArray() {
        double[] toReturn = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            toReturn[i] = array[i];
        }
        return toReturn;
    }

    /**
     * Returns the dimension of the descriptor
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * Gets the length of the descritptor
     */
    public int[] getLength() {
        int[] toReturn = new int[length.length];
        for (int i = 0; i < length.length; i++) {
            toReturn[i] = length[i];
        }
        return toReturn;
    }

    public double distance(AssembleArray other) {
        double[] aArray = other.getArray();
        double toReturn = 0;

        // A length mismatch prints an error and returns 0, the same result as for identical
        // arrays.
        if (aArray.length != array.length) {
            System.out.println("ERROR: descriptors are not of the same length");
            return 0;
        }
        for (int i = 0; i < array.length; i++) {
            // Sum of squared differences, with the square root taken below; for example, {0,0} to
            // {3,4} gives 5.
            toReturn += (array[i] - aArray[i]) * (array[i] - aArray[i]);
        }
        toReturn = Math.sqrt(toReturn);

        return toReturn;
    }

    public double distance(double[] aArray) {
        double toReturn = 0;

        // Same check and formula as the other overload, without copying the argument.
        if (aArray.length != array.length) {
            System.out.println("ERROR: descriptors are not of the same length");
            return 0;
        }
        for (int i = 0; i < array.length; i++) {
            toReturn += (array[i] - aArray[i]) * (array[i] - aArray[i]);
        }
        toReturn = Math.sqrt(toReturn);

        return toReturn;
    }

    /**
     * Element-wise sum sized by the first array; an empty list throws from getFirst, and a shorter
     * later array throws on indexing. For example, {1,2} and {3,4} give {4,6}.
     */
    public static double[] add(LinkedList list) {
        AssembleArray first = (AssembleArray) list.getFirst();
        int length = first.getArray().length;
        double[] toReturn = new double[length];

        Iterator it = list.iterator();
        while (it.hasNext()) {
            AssembleArray current = (AssembleArray) it.next();
            double[] currentA = current.getArray();
            for (int i = 0; i < length; i++) {
                toReturn[i] += currentA[i];
            }

        }

        return toReturn;
    }

}
