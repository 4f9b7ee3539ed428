/*
 * Builds a 3D shape-context histogram for one mesh vertex and compares two such histograms.
 * computeDescriptor walks outward over MeshGraph neighbor lists and reads positions and normals
 * from the geometry updater's flat arrays. It rotates each nearby vertex's offset so the vertex
 * normal becomes +z, then adds it to an 8×8×8 azimuth/polar/log-radius bin, weighted by the
 * inverse of its local vertex count. computeDistance scores two arrays by the smallest distance
 * over a series of rearrangements of the first. The constructor fills the inherited match-point
 * arrays with new Point3d objects.
 */
package assemble;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import graph.GraphNode;
import graph.MeshGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * 3D shape context descriptor.
 * 
 * @see AssembleDescriptor
 */
public class AssembleShapeContext extends AssembleDescriptor
{
    /**
     * Puts a new Point3d in every slot of the inherited bestMatchQ, bestMatchD and qMatches arrays
     * so later code can write into them. bestMatchD is filled up to bestMatchQ.length, and every
     * qMatches row up to the length of row 0.
     */
    public AssembleShapeContext()
    {
        for (int i = 0; i < bestMatchQ.length; i++)
        {
            bestMatchQ[i] = new Point3d();
            bestMatchD[i] = new Point3d();
        }
        
        for (int i = 0; i < qMatches.length; i++)
        {
            for (int j = 0; j < qMatches[0].length; j++)
            {
                qMatches[i][j] = new Point3d();
            }
        }
    }

    /**
     * Computes descriptors for the selected point, using the specified set of 
     * neighbors, within the specified parameter values.
     *
     * @param selectedPoint Integer
     * @param igeom DynamicIndexedGeometryArray
     * @param graph1 MeshGraph
     * @param params float[]
     * @return AssembleArray
     */
    @Override
    public AssembleArray computeDescriptor(Integer selectedPoint, 
                                           DynamicIndexedGeometryArray igeom,
                                           MeshGraph graph1, 
                                           float[] params)
    {
        // Vertex i's x, y, z sit at positions 3i, 3i+1 and 3i+2 of both the coordinate and the
        // normal arrays.
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater =
        	igeom.getGeometryUpdater();
		float [] updateNormals = sharpGeometryUpdater.updateNormals;
		float [] updateCoords = sharpGeometryUpdater.updateCoords;
        
		// A value that we will need repeatedly.
        float radius = params[0]; 
        
        // Minimum bin r size
        float minR = params[1];
        
        // Distance that displacements must be in order to be counted.
        float deltaR = params[2];
        
        // 8-8-8 bins
        int numBinTheta = 8;
        int numBinPhi = 8;
        int numBinR = 8;
        
        // Azimuth spans 2π and polar angle π, so each of the 8 bins is π/4 wide in azimuth and π/8
        // in polar angle.
        double widthTheta = 2 * Math.PI / numBinTheta;
        double widthPhi = Math.PI / numBinPhi;
        // With minR 0.1 and radius 12.8 the ratio is 2^7, so the bounds double each step: 0.1,
        // 0.2, 0.4, … 12.8. The first bound equals minR and the last equals radius, and minR must
        // be positive for the logarithm.
        double[] boundR = new double[numBinR];
        // Logarithmically spaced radial bin bounds from minR to radius.
        for (int i = 0; i < numBinR; i++) 
            boundR[i] = Math.exp(Math.log(minR)+(double)i/(numBinR-1) * 
                                 Math.log(radius/minR));
        
        double[][][] volume = new double[numBinTheta][numBinPhi][numBinR];
        for (int r = 0; r < numBinTheta; r++)
        {
            for (int c = 0; c < numBinPhi; c++)
            {
                double sum = 0;
                for (int k = 0; k < numBinR; k++) 
                {
                    volume[r][c][k] = 0*Math.pow(boundR[k],3) * widthTheta * widthPhi - sum;
                    sum += volume[r][c][0];
                }
            }
        }
        
        double[][][] histogram = new double[numBinTheta][numBinPhi][numBinR];
        
        // Initialize the histogram
        for (int r = 0; r < numBinTheta; r++)
        {
            for (int c = 0; c < numBinPhi; c++)
            {
                for (int k = 0; k < numBinR; k++)
                {
                    histogram[r][c][k] = 0;
                }
            }
        }
        
        // 1. Get neighbors of surface point p within sphere of radius r.
        int index = selectedPoint.intValue();
        
        // Selected point
        Point3f selectedPt = new Point3f(
            updateCoords[index*3],
            updateCoords[index*3+1],
            updateCoords[index*3+2]);
        
        // Evaluated points
        HashSet evaluated = new HashSet();
        evaluated.add(new Integer(index));
        
        // Neighboring points within the sphere of radius
        LinkedList inSphere = new LinkedList();
        
        // Intermediate list for maintaining points.
        LinkedList currentList = new LinkedList();
        currentList.add(new Integer(index));
        
        // Starts at 1 to count the selected vertex, although that vertex itself is never put in
        // inSphere.
        int numPtsInSphere = 1;
        float avgDist = 0;
        // Each pass reaches one more ring of graph neighbors. The walk ends when the mean distance
        // of the new ring reaches radius, when 100 in-sphere vertices are counted, or when no new
        // vertex is found, since avgDist is then set to radius.
        while(avgDist < radius && numPtsInSphere < 100)
        {
            Iterator listIt = currentList.iterator();
            LinkedList nextList = new LinkedList();
            int num = 0;
            avgDist = 0;
            while(listIt.hasNext())
            {
                Integer cur = (Integer)listIt.next();
                GraphNode currentNode = graph1.getNode(cur);
                int[] neighborIndex = currentNode.getNeighbors();
                for (int i = 0; i < neighborIndex.length; i++)
                {
                    int nIndex = neighborIndex[i];
                    // Each vertex is measured only once. evaluated also keeps vertices outside the
                    // sphere, and these later form the population for the density count.
                    if (!evaluated.contains(new Integer(nIndex)))
                    {
                        Point3f neighbor = new Point3f(
                            updateCoords[nIndex*3],
                            updateCoords[nIndex*3+1],
                            updateCoords[nIndex*3+2]);
                        evaluated.add(new Integer(nIndex));
                        nextList.add(new Integer(nIndex));
                        float dist = selectedPt.distance(neighbor);
                        avgDist += dist;
                        num++;
                        // Only vertices closer than radius are binned, but farther ones still seed
                        // the next ring.
                        if (dist < radius)
                        {
                            numPtsInSphere++;
                            inSphere.add(new Integer(nIndex));
                        }
                    }
                }
            }
            if (num != 0)
            {
                avgDist = avgDist / (float)num;
            }
            else
            {
                avgDist = radius;
            }
            currentList.clear();
            currentList.addAll(nextList);
        }
        
        // SHOULD NEVER BE EMPTY
        if (inSphere.isEmpty()) 
        {
            // Returns null when no neighbor lies within radius, for example at an isolated vertex,
            // so callers must check for null.
            System.out.println("ERROR: inSphere is empty");
            return null;
        }
        
        
        // 2. Rotate sphere so that the normal at p is the z-axis.
        Vector3f normal = new Vector3f(
            updateNormals[index*3],
            updateNormals[index*3+1],
            updateNormals[index*3+2]);
        Transform3D rotz = new Transform3D();
        Transform3D rotx = new Transform3D();
        Transform3D rotation = new Transform3D();
        // phi is the normal's polar angle from +z, for a unit normal, and theta is its azimuth in
        // [0, 2π). Normals with negative x take the π − asin branch so they land in the left
        // half-plane.
        double s = Math.sqrt(normal.x * normal.x + normal.y * normal.y);
        double phi = Math.acos(normal.z);
        double theta;
        if (s == 0)
        {
            theta = 0;
        }
        else if (normal.x >= 0)
        {
            theta = Math.asin(normal.y / s);
        }
        else
        {
            theta = Math.PI - Math.asin(normal.y / s);
        }
        if (theta < 0) theta = 2*Math.PI + theta;
        // rotZ(π/2 − theta) turns the normal's horizontal part onto +y, then rotX(phi) tilts it
        // onto +z, and mul(rotx, rotz) applies rotz first. For normal (1,0,0): theta is 0,
        // rotZ(π/2) gives (0,1,0), and rotX(π/2) gives (0,0,1).
        rotz.rotZ(Math.PI/2 - theta);
        rotx.rotX(phi);
        rotation.mul(rotx,rotz);
        
        Iterator sphereIt = inSphere.iterator();
        while(sphereIt.hasNext())
        {
            Integer current = (Integer)sphereIt.next();
            int curInt = current.intValue();
            
            // Offsets are taken from the selected vertex before rotating, so the bins depend on
            // local shape and not on where the patch sits.
            Vector3f nVector = new Vector3f(
                updateCoords[curInt*3] - updateCoords[index*3],
                updateCoords[curInt*3+1] - updateCoords[index*3+1],
                updateCoords[curInt*3+2] - updateCoords[index*3+2]);
            rotation.transform(nVector);
            
            double radN = nVector.length();
            double sN = Math.sqrt(nVector.x * nVector.x + nVector.y * nVector.y);
            double phiN = Math.acos(nVector.z / radN);
            double thetaN;
            if (nVector.x >= 0)
            {
                thetaN = Math.asin(nVector.y / sN);
            }
            else
            {
                thetaN = Math.PI - Math.asin(nVector.y / sN);
            }
            if (thetaN < 0) thetaN = 2*Math.PI + thetaN;
            // For thetaN 1.0 the azimuth bin is floor(1.0/(π/4)) = 1. A phiN of exactly π gives 8,
            // which the clamp below turns into 7.
            int rN = (int)Math.floor(thetaN / widthTheta);
            int cN = (int)Math.floor(phiN / widthPhi);
            int kN = 0;
            
            // kN becomes the first radial bin whose bound exceeds radN. With bounds 0.1, 0.2, 0.4,
            // … a distance of 0.3 goes to bin 2, and anything under minR goes to bin 0.
            for (int r = 0; r < numBinR; r++)
            {
                if (radN < boundR[r]) 
                {
                    kN = r;
                    break; 
                }
            }
            if (kN >= numBinR) kN = numBinR-1;
            if (rN >= numBinTheta) rN = numBinTheta-1;
            if (cN >= numBinPhi)   cN = numBinPhi-1;
            
            
            // 3. Compute rol quantity, which is the density
            // value for the neighboring region.
            int rol = 0;
            // rol counts visited vertices within deltaR of the current neighbor, the neighbor
            // itself included, so it is at least 1 when deltaR is not negative.
            Iterator eIt = evaluated.iterator();
            while(eIt.hasNext())
            {
                Integer p = (Integer)eIt.next();
                int pIndex = p.intValue();
                Vector3f diff = new Vector3f(
                    updateCoords[pIndex*3] - updateCoords[curInt*3],
                    updateCoords[pIndex*3+1] - updateCoords[curInt*3+1],
                    updateCoords[pIndex*3+2] - updateCoords[curInt*3+2]);
                if (diff.length() <= deltaR) rol++;
            }
            
            // Each vertex adds 1/rol so densely sampled areas do not dominate; a volume raised to
            // the power 0 is 1.
            histogram[rN][cN][kN] += 1 / (rol * Math.pow(volume[rN][cN][kN],0)); 
            
        }
        
        // The histogram is indexed [azimuth][polar][radius].
        AssembleArray toReturn = new AssembleArray(histogram);
        
        return toReturn;
    }

    /**
     * Computes the distance between two Assemble descriptors.
     *
     * @param arrayA AssembleArray
     * @param arrayB AssembleArray
     * @return double
     */
    @Override
    public double computeDistance(AssembleArray arrayA, AssembleArray arrayB)
    {
        double[] histA = arrayA.getArray();
        int[] lengthA = arrayA.getLength();
        arrayB.getArray();
        
        // Starts high so that any smaller score replaces it.
        double dist = 1e11;
        double temp = 0;
        // Try all orientations.  Return the smallest distance.
        swapPhi(histA, lengthA); // Swap
        for (int i = 0; i < lengthA[0]; i++)
        {
            temp = arrayB.distance(histA);
            if ( temp < dist) dist = temp;
            rotateRows(histA, lengthA); // Rotate
        }
        
        return dist;
    }
}
