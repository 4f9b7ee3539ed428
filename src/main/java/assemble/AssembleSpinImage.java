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
import javax.vecmath.Vector3f;

/**
 * Spin image descriptor.
 *  
 * @see AssembleDescriptor
 */
public class AssembleSpinImage extends AssembleDescriptor
{
    public AssembleSpinImage()
    {
        // Fills the inherited match arrays with fresh points so later code can write into them.
        // qMatches is assumed rectangular.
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
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater =
        	igeom.getGeometryUpdater();
		float [] updateNormals = sharpGeometryUpdater.updateNormals;
		float [] updateCoords = sharpGeometryUpdater.updateCoords;
        
        float radius = params[0]; // A value that we will need repeatedly.
        float deltaR = params[1]; 
        float height = params[2];
        
        // 5-5 bins
        int numBinR = 5;
        int numBinH = 5;
        
        double[][] histogram = new double[numBinR][numBinH];
        
        // Initialize the histogram
        for (int r = 0; r < numBinR; r++)
        {
            for (int c = 0; c < numBinH; c++)
            {
                histogram[r][c] = 0;
            }
        }
        
        // 1. Get neighbors of surface point p within a cylinder of radius
        // radius and height h.
        int index = selectedPoint.intValue();
        
        // 2. Rotate system so that normal at p is the z-axis.
        Vector3f normal = new Vector3f(
            updateNormals[index*3],
            updateNormals[index*3+1],
            updateNormals[index*3+2]);
        // Normalized first, because acos(normal.z) below needs a unit z component.
        normal.normalize();
        Transform3D rotz = new Transform3D();
        Transform3D rotx = new Transform3D();
        Transform3D rotation = new Transform3D();
        double s = Math.sqrt(normal.x * normal.x + normal.y * normal.y);
        double phi = Math.acos(normal.z);
        double theta;
        // asin gives [-π/2, π/2]. For x < 0, π - asin covers the other half, and negatives are
        // wrapped into [0, 2π).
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
        // rotz brings the normal's azimuth to +y. rotX(φ) then tilts it onto +z. rotz acts first
        // because rotation = rotx*rotz.
        rotz.rotZ(Math.PI/2 - theta);
        rotx.rotX(phi);
        rotation.mul(rotx,rotz);
        
        // Evaluated points
        HashSet evaluated = new HashSet();
        evaluated.add(new Integer(index));
        
        // Neighboring points within the cylinder of radius and height h.
        LinkedList inC = new LinkedList();
        
        // Intermediate list for maintaining points.
        LinkedList currentList = new LinkedList();
        currentList.add(new Integer(index));

        int numPtsInC = 1;
        float avgDist = 0;
        Math.sqrt(radius * radius + (height/2)*(height/2));
        
        // Ring-by-ring search over mesh neighbours. It stops when the newest ring's mean distance
        // reaches radius, or once 50 vertices have been visited.
        while(avgDist < radius && evaluated.size() < 50)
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
                    if (!evaluated.contains(new Integer(nIndex)))
                    {
                        Vector3f neighbor = new Vector3f(
                            updateCoords[nIndex*3]-updateCoords[index*3],
                            updateCoords[nIndex*3+1]-updateCoords[index*3+1],
                            updateCoords[nIndex*3+2]-updateCoords[index*3+2]);
                        // Neighbours are rotated into the normal-aligned frame, so the cylinder
                        // axis is the local z-axis through p.
                        rotation.transform(neighbor);
                        evaluated.add(new Integer(nIndex));
                        nextList.add(new Integer(nIndex));
                        float dist = neighbor.length();
                        avgDist += dist;
                        num++;
                        
                        // Distance in R^2 (x,y plane)
                        double radN = Math.sqrt(neighbor.x * neighbor.x + neighbor.y * neighbor.y);
                        // Is it within the cylinder?
                        if ( (radN < radius) && 
                             (Math.abs(neighbor.z) < 0.5 * height) )
                        {
                            numPtsInC++;
                            inC.add(new Integer(nIndex));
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
                // An empty ring means the search is exhausted. Setting radius ends the loop.
                avgDist = radius;
            }
            currentList.clear();
            currentList.addAll(nextList);
        }
        
        // SHOULD NEVER BE EMPTY
        if (inC.isEmpty()) 
        {
            System.out.println("inC is empty");
            return null;
        }
        
        // inC holds only neighbours, never p itself. p is added separately to the histogram below.
        Iterator cIt = inC.iterator();
        
        // 3. Compute rol quantity, which is the density
        // value for the neighboring region.
        int rol = 0;
        // p is in evaluated, so rol counts at least p itself when deltaR >= 0.
        Iterator eIt = evaluated.iterator();
        while(eIt.hasNext())
        {
            Integer p = (Integer)eIt.next();
            int pIndex = p.intValue();
            Vector3f diff = new Vector3f(
                updateCoords[pIndex*3] - updateCoords[index*3],
                updateCoords[pIndex*3+1] - updateCoords[index*3+1],
                updateCoords[pIndex*3+2] - updateCoords[index*3+2]);
            if (diff.length() <= deltaR) rol++;
        }
        
        // With 5 height bins, mid = 2, the bin centred on z = 0 where p lies at radius 0.
        int mid = (int)Math.floor(numBinH / 2);
        histogram[0][mid] += 1.0 / rol; 
        
        // 4. Now determine the coordinates of the points in the 
        // spin image.
        // Figure out how the neighbors map to the points in the spin image.
        while(cIt.hasNext())
        {
            Integer current = (Integer)cIt.next();
            int curInt = current.intValue();
            
            Vector3f nVector = new Vector3f(
                updateCoords[curInt*3] - updateCoords[index*3],
                updateCoords[curInt*3+1] - updateCoords[index*3+1],
                updateCoords[curInt*3+2] - updateCoords[index*3+2]);
            rotation.transform(nVector);
            
            // The distance in R^2
            double rad = Math.sqrt(nVector.x * nVector.x + nVector.y * nVector.y);
            
            // For example, radius=1 and height=2 give bins 0.2 wide and 0.4 tall. A point at rad
            // 0.45, z=-0.3 lands in rN=floor(0.45/0.2)=2 and cN=floor(0.7/0.4)=1.
            int rN = (int)Math.floor(rad/(radius/numBinR));
            int cN = (int)Math.floor((nVector.z + 0.5 * height)/(height/numBinH));
            
            // Clamp points that fall one division above the max height or radius.
            if (rN >= numBinR) rN = numBinR - 1;
            if (cN >= numBinH) cN = numBinH - 1;
            
            // Weight by the inverse of the local point density.
            rol = 0;
            eIt = evaluated.iterator();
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
            
            histogram[rN][cN] += 1.0 / rol; 
        }
        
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
        return arrayA.distance(arrayB);
    }
}
