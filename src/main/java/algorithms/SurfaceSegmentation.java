/*
 * Segments a mesh into patches of vertex indices, driven by per-vertex curvature from
 * MeshAlgorithms.estimateCurvature. The watershed path splits vertices at the median curvature
 * into connected low and plateau regions, hands plateau vertices to neighbouring low regions, then
 * merges shallow basins into their neighbours. The ridge-walking path weights each edge by
 * curvature along it and grows maximum spanning trees with createContour. It then turns discarded
 * edges into loops with createLoopFromTree, prunes them with cleanLoop, flood-fills the regions
 * between loops with formPatch and reduces their count with mergePatchesByWeight2.
 * surfaceSegmentation picks a path by name, and mergeOversegmentation repeats perturbation and
 * segmentation, scoring edges on a separate graph and showing the averages as vertex colors, while
 * several methods write into the passed graph's edge lengths and the updater's coordinate and
 * color arrays.
 */
package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import graph.DefaultGraphEdge;
import graph.DefaultGraphNode;
import graph.GraphEdge;
import graph.GraphFace;
import graph.GraphNode;
import graph.HashtableDigraph;
import graph.MeshGraph;
import graph.MeshVertex;
import graph.SortedMapDigraph;
import graph.TreeGraph;
import graph.TreeNode;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

/**
 * Holds only static methods and declares no fields, so every call works on the geometry, graph and
 * lists passed in; several methods change those arguments in place, among them patch sets, graph
 * edge lengths and the updater's coordinate and color arrays.
 */
public class SurfaceSegmentation {

    /**
     * Given a surface represented as a DynamicIndexedGeometryArray and MeshGraph, use the watershed
     * algorithm on the mean curvature of the surface to perform the segmentation.
     * It works by putting the surface points into different basins according to
     * the min local mean curvature along the path to the basin.
     * @param dynGeom DynamicIndexedGeometryArray to be segmented
     * @param passedGraph MeshGraph representing the surface
     * @return ArrayList of HashSets of integers, with each set containing the indices
     *  of the vertices corresponding to a surface patch
     */
    public static ArrayList<HashSet> watershedSegmentation(DynamicIndexedGeometryArray dynGeom, MeshGraph passedGraph)
    {
        // 1. calculate the mean curvature, matrix 1*1

        //Contains the index of the geometry and the curvature value
        HashMap index2Curv = new HashMap();

        // Get the original coordinates of the surface
        IndexedGeometryArray indexedGeom = dynGeom.getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
        geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
        // updateCoords holds x, y and z of vertex i at positions 3i, 3i+1 and 3i+2, the layout
        // every coordinate lookup in this class assumes.
        float[] updateCoords = geometryUpdater.updateCoords;
        int numVertex = indexedGeom.getValidVertexCount();


        //This is the all mesh Nodes that to be process
        Collection dynSelectedIndices = new HashSet();
        // Every graph vertex index goes into this set, which later also serves as the unvisited
        // pool: region growing removes each vertex as it is claimed, and the partition loop ends
        // once the set is empty.
        for (Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
                vertexEnum.hasMoreElements(); )
        {
            MeshVertex node = (MeshVertex) vertexEnum.nextElement();
            int index = node.getIndex();
            dynSelectedIndices.add(new Integer(index));
        }

        //Compute the bounding stat of the model
        float xAvg = 0;
        float yAvg = 0;
        float zAvg = 0;
        float xMax = Float.MIN_VALUE;
        float xMin = Float.MAX_VALUE;
        float yMax = Float.MIN_VALUE;
        float yMin = Float.MAX_VALUE;
        float zMax = Float.MIN_VALUE;
        float zMin = Float.MAX_VALUE;
        // One pass over the whole coordinate array, so vertices absent from the graph also count,
        // sums each axis and tracks its extremes.
        for(int i = 0; i < updateCoords.length; i = i + 3)
        {
            xAvg = xAvg + updateCoords[i];
            yAvg = yAvg + updateCoords[i + 1];
            zAvg = zAvg + updateCoords[i + 2];
            if(updateCoords[i] > xMax)
                xMax = updateCoords[i];
            if(updateCoords[i] < xMin)
                xMin = updateCoords[i];
            if(updateCoords[i + 1] > yMax)
                yMax = updateCoords[i + 1];
            if(updateCoords[i + 1] < yMin)
                yMin = updateCoords[i + 1];
            if(updateCoords[i + 2] > zMax)
                zMax = updateCoords[i + 2];
            if(updateCoords[i + 2] < zMin)
                zMin = updateCoords[i + 2];
        }
        //Scale up the center coordinates to cover all the model
        xAvg = xAvg / updateCoords.length * 3;
        // Each sum divided by the array length and multiplied by 3 is the sum divided by the
        // vertex count, since every vertex has three floats: two vertices with values 1 and 3 give
        // 4 / 6 * 3 = 2.
        yAvg = yAvg / updateCoords.length * 3;
        zAvg = zAvg / updateCoords.length * 3;
        // The extremes become offsets from the mean point, so a min below the center turns
        // negative.
        xMax = xMax - xAvg;
        xMin = xMin - xAvg;
        yMax = yMax - yAvg;
        yMin = yMin - yAvg;
        zMax = zMax - zAvg;
        zMin = zMin - zAvg;

        // Compute the maximum radius of the bounding sphere
        float longestX = Math.max(xMax, -xMin);
        float longestY = Math.max(yMax, -yMin);
        float longestZ = Math.max(zMax, -zMin);
        // The radius is the largest absolute offset along any single axis, not a Euclidean
        // distance; with x offsets running from -7 to 5 the x extent is 7.
        float longestRadius = Math.max(Math.max(longestX, longestY), longestZ);

        //This is the center of the Mesh
        Vector3f centerOfMesh = new Vector3f(xAvg, yAvg, zAvg);

        // Compute mean curvature of every point on the mesh,
        // that is go through all the vertices
        // index2Curv maps vertex to mean curvature
        int count = 0;
        // curArray gets one slot per graph vertex in set iteration order; the sort below discards
        // that order, so only the distribution of values matters.
        double[] curArray = new double[dynSelectedIndices.size()];
        Iterator<Integer> Iter = dynSelectedIndices.iterator();
        while (Iter.hasNext()){
            int index = Iter.next();
            // curmatrix = <dmax,dmin> || <eigenvectors>
            // Currently this is only using the 1-ring neighbor 3D points.
            Matrix[] curmatrix = MeshAlgorithms.estimateCurvature(index, dynGeom, passedGraph);
            if(curmatrix != null)
            {
                // Remember to change the sign here, the max or min has sign
                // while actually we want the magnitude, actually it does not matter
                double curvature = -curmatrix[0].data[0][0];
                index2Curv.put(index, curvature);
                curArray[count] = curvature;
            }
            else
            {
                index2Curv.put(index, 0.0);
                curArray[count] = 0.0;
            }
            count++;
        }
        // Try to find the median curvature value in the model as the threshold
        java.util.Arrays.sort(curArray);
        int allSize = dynSelectedIndices.size();
        // After the ascending sort the entry at allSize/2 is the median: with 7 values it is the
        // fourth, with 6 the upper of the two middle ones. An empty graph leaves the array empty
        // and this access throws.
        double thresh = curArray[allSize/2];
        System.out.println("threshold" + thresh);


        // Partition into two parts, the original graph is changing its shape
        HashMap index2Lab = new HashMap();
        // index2Lab holds labels of low regions only, and each label equals the position of its
        // set in lowsetList because label is incremented exactly when a set is appended; the
        // plateau and merge phases look sets up by label and depend on that match.
        ArrayList<HashSet> lowsetList = new ArrayList();
        ArrayList<HashSet> upsetList = new ArrayList();
        int label = 0;
        while (dynSelectedIndices.size() > 0)
        {
            // The seed is whatever comes first in the set's array form, so seeding follows hash
            // order. The set is a Collection, so remove(index) boxes the int and removes that
            // value, not a position.
            Object[] indicesArr = dynSelectedIndices.toArray();
            int index = (Integer)indicesArr[0];
            dynSelectedIndices.remove(index);
            // if point belongs to the low curvature part
            double cur = (Double)index2Curv.get(index);

            // Values strictly below the median start low regions; a vertex equal to the threshold,
            // such as the median itself, goes to the plateau side.
            if(cur < thresh)
            {

                HashSet lowSet = new HashSet();
                lowSet.add(index);
                index2Lab.put(index, label);
                HashSet oldAdd = new HashSet();
                oldAdd.add(index);
                // Breadth-first growth: oldAdd is the frontier, newAdd collects the vertices
                // claimed in this round, and the loop stops when a round claims nothing. Removing
                // claimed vertices from the pool keeps any vertex from entering two regions.
                while(oldAdd.size() != 0)
                {
                    HashSet newAdd = new HashSet();
                    Iterator<Integer> Iter1 = oldAdd.iterator();
                    while(Iter1.hasNext())
                    {
                        int oldIndex = Iter1.next();
                        // Use 1-ring neighborhood for a specific node
                        int[] newneighbors = graph.MeshGraph.
                                getNodesWithinNthNeighbors(1, oldIndex, passedGraph);
                        for(int i = 0; i < newneighbors.length; i++)
                        {
                            int neigIndex = newneighbors[i];
                            // Every neighbour must be a graph vertex with an entry in index2Curv,
                            // otherwise unboxing the missing value throws.
                            double neigCur = (Double)index2Curv.get(neigIndex);
                            if(neigCur < thresh && dynSelectedIndices.contains(neigIndex))
                            {
                                lowSet.add(neigIndex);
                                index2Lab.put(neigIndex, label);
                                newAdd.add(neigIndex);
                                dynSelectedIndices.remove(neigIndex);
                            }

                        }
                    }
                    oldAdd.clear();
                    oldAdd = newAdd;
                }
                lowsetList.add(lowSet);
                label++;
            }
            else
            {

                // Plateau regions grow the same way with the test reversed, but their vertices get
                // no label, which is what marks them as unassigned in the next phase.
                HashSet upSet = new HashSet();
                upSet.add(index);
                HashSet oldAdd = new HashSet();
                oldAdd.add(index);
                while(oldAdd.size() != 0)
                {
                    HashSet newAdd = new HashSet();
                    Iterator<Integer> Iter1 = oldAdd.iterator();
                    while(Iter1.hasNext())
                    {
                        int oldIndex = Iter1.next();
                        int[] newneighbors = graph.MeshGraph.
                                getNodesWithinNthNeighbors(1, oldIndex, passedGraph);
                        for(int i = 0; i < newneighbors.length; i++)
                        {
                            int neigIndex = newneighbors[i];
                            double neigCur = (Double)index2Curv.get(neigIndex);
                            if(neigCur >= thresh && dynSelectedIndices.contains(neigIndex))
                            {
                                upSet.add(neigIndex);
                                newAdd.add(neigIndex);
                                dynSelectedIndices.remove(neigIndex);
                            }

                        }
                    }
                    oldAdd.clear();
                    oldAdd = newAdd;
                }
                upsetList.add(upSet);
            }

        }

        // each points belongs to the high point, will go around and so see
        // what is the minimum curvature along the path
        // for neighboring point compare with current point
        for(int i = 0; i < upsetList.size(); i++ )
        {
            // all points belong to the pleateau area
            HashSet pleateau = upsetList.get(i);
            // Each pass hands plateau vertices that border an already labelled vertex to that
            // vertex's low region. Their removal exposes new border vertices for the next pass.
            // The loop ends once the plateau is empty or a pass labels nothing.
            while(pleateau.size() != 0)
            {
                // The border is recomputed each pass from the shrinking plateau, and only border
                // vertices present in index2Lab act as sources, so a plateau vertex handed out in
                // an earlier pass can pass its new label on. Vertices that no pass reaches stay
                // out of every returned set.
                HashSet neighSet = findNeighborOfPatch(pleateau, dynGeom, passedGraph);
                boolean labelled = false;
                Iterator<Integer> Iter1 = neighSet.iterator();
                // neighSet is fixed for the whole pass, so a source may find its plateau
                // neighbours already taken by an earlier source and then labels nothing.
                while (Iter1.hasNext()) {
                    int index = Iter1.next();
                    // if point is adjacent to an already labeled point
                    if(index2Lab.keySet().contains(index))
                    {
                        double curv = (Double)index2Curv.get(index);
                        // records the neighbor points within the first ring
                        int[] neighbors = graph.MeshGraph.getNodesWithinNthNeighbors(1, index, passedGraph);
                        // Starting below zero lets any plateau neighbour be chosen, including one
                        // whose curvature equals the labelled point's. minIndex stays -1 when no
                        // neighbour is left on the plateau.
                        double minDist = -1;
                        int minIndex = -1;
                        // With a source curvature of 0.2 and plateau neighbours at 0.5 and 0.9,
                        // the differences are 0.3 and 0.7, so the 0.9 vertex is taken; each source
                        // hands on at most one vertex per pass.
                        for(int j = 0; j < neighbors.length; j++)
                        {
                            if(pleateau.contains(neighbors[j]))
                            {
                                // record the curvature of the neighboring point
                                double newCurv = (Double)index2Curv.get(neighbors[j]);
                                // keep the plateau neighbor with the largest curvature difference
                                if(Math.abs(newCurv - curv) > minDist)
                                {
                                    minIndex = j;
                                    minDist = Math.abs(newCurv - curv);
                                }
                            }
                        }
                        if(minIndex != -1)
                        {
                            // The chosen vertex takes the source's label, joins the low set at
                            // that label's position, and leaves the plateau so it is not offered
                            // again.
                            int lab = (Integer)index2Lab.get(index);
                            index2Lab.put(neighbors[minIndex], lab);
                            lowsetList.get(lab).add(neighbors[minIndex]);
                            pleateau.remove(neighbors[minIndex]);
                            labelled = true;
                        }
                    }
                }
                if(!labelled)
                    break;
            }
        }

        // merge to lower set
        boolean merge = true;
        // Merging repeats full passes over all low sets until a pass merges nothing. The threshold
        // is fixed at 1 and compared with raw curvature differences, so its effect depends on the
        // scale of the estimates.
        double mergeThresh = 1;
        System.out.println("mergeThresh" + mergeThresh);
        while(merge)
        {
            merge = false;
            for(int i = 0; i < lowsetList.size(); i++)
            {
                // A merged patch is cleared rather than removed, so positions keep matching
                // labels; empty sets are skipped here and remain in the returned list.
                HashSet patch = lowsetList.get(i);
                // the patch has not been merged previously
                if(patch.size() != 0)
                {
                    // record the minimum curvature of the current patch
                    double minCur = Double.MAX_VALUE;
                    // minCur is the lowest curvature inside the patch, the bottom of this basin.
                    Iterator<Integer> Iter1 = patch.iterator();
                    while(Iter1.hasNext())
                    {
                        int index = Iter1.next();
                        double curvature = (Double)index2Curv.get(index);
                        if(curvature < minCur)
                        {
                            minCur = curvature;
                        }
                    }
                    // minNeighCur1 is the lowest curvature among vertices just outside the patch;
                    // if the patch has no outside neighbours it stays at Double.MAX_VALUE with
                    // index 0.
                    double minNeighCur1 = Double.MAX_VALUE;
                    int minIndex1 = 0;
                    // record the lowest curvature of all the neighbors of the current patch
                    // neighSet --> the neighbor points without current patch
                    HashSet neighSet = findNeighborOfPatch(patch,dynGeom, passedGraph);
                    HashMap boud2Lab = new HashMap();
                    Iterator<Integer> Iter2 = neighSet.iterator();
                    while(Iter2.hasNext())
                    {
                        int index = Iter2.next();
                        double curvature = (Double)index2Curv.get(index);
                        if(curvature < minNeighCur1)
                        {
                            // find the lowest curvature of the neighbors, minNeighCur1
                            // record the index and curvature of the neighbor
                            minNeighCur1 = curvature;
                            minIndex1 = index;
                        }
                    }
                    double minNeighCur2 = Double.MAX_VALUE;
                    int minIndex2 = 0;
                    Iterator<Integer> Iter3 = neighSet.iterator();
                    while(Iter3.hasNext())
                    {
                        // loop through all the points on the boundary
                        int index = Iter3.next();
                        // evaluate partition of index
                        int label1 = (Integer)index2Lab.get(index);
                        // check all the neighbors
                        // project to the other patch
                        int[] neighbors = graph.MeshGraph.getNodesWithinNthNeighbors(1, index, passedGraph);
                        // Every outside neighbour is expected to carry a label; each patch vertex
                        // touching it takes that label in boud2Lab, a later neighbour overwriting
                        // an earlier one.
                        for(int j = 0; j < neighbors.length; j++)
                        {
                            // if the neighbors within 1-ring belongs to the current patch
                            // assign the label as the boundary point belongs to
                            if(patch.contains(neighbors[j]))
                            {
                                boud2Lab.put(neighbors[j], label1);
                            }
                        }
                    }
                    // minNeighCur2 is the lowest curvature among the patch's own vertices that
                    // touch another region, a low point on the rim seen from inside.
                    Iterator<Integer> Iter4 = boud2Lab.keySet().iterator();
                    while(Iter4.hasNext())
                    {
                        // loop through all the points on the boundary
                        int index = Iter4.next();
                        double curv = (Double)index2Curv.get(index);
                        // find the lowest point
                        if(curv < minNeighCur2)
                        {
                            minNeighCur2 = curv;
                            minIndex2 = index;
                        }
                    }
                    double minNeighCur = 0;
                    double minIndex = 0;
                    int mergeIndex = 0;
                    // The lower of the two rim candidates decides the target: an inside rim vertex
                    // leads to the region it touches, an outside one to its own label. Equal
                    // values go to the outside candidate.
                    if(minNeighCur2 < minNeighCur1)
                    {
                        // minNeighCur2 is the lowest point on the boundary
                        minNeighCur = minNeighCur2;
                        minIndex = minIndex2;
                        mergeIndex = (Integer)boud2Lab.get(minIndex2);

                    }
                    else
                    {
                        minNeighCur = minNeighCur1;
                        minIndex = minIndex1;
                        mergeIndex = (Integer)index2Lab.get(minIndex1);

                    }
                    // A basin is absorbed when its rim rises less than the threshold above its
                    // bottom; with minCur -0.4 and minNeighCur 0.3 the rise is 0.7, below 1, so it
                    // merges.
                    if(minNeighCur - minCur < mergeThresh)
                    {
                        // The target gains the patch's vertices and relabelling keeps index2Lab
                        // consistent for later passes; setting merge forces another full pass,
                        // since the grown target may now pass the test with other neighbours.
                        lowsetList.get(mergeIndex).addAll(patch);
                        Iterator<Integer> Iter5 = patch.iterator();
                        while(Iter5.hasNext())
                        {
                            int index = Iter5.next();
                            index2Lab.put(index, mergeIndex);
                        }
                        merge = true;
                        patch.clear();
                    }
                }
            }
        }

        // The list keeps the emptied placeholders and omits any plateau vertex never handed to a
        // low region.
        return lowsetList;
    }

    /**
     * Given a surface represented as a DynamicIndexedGeometryArray and MeshGraph, use
     * a ridge walking segmentation on the mean curvature of the surface to perform the segmentation.
     * @param dynGeom DynamicIndexedGeometryArray to be segmented
     * @param passedGraph MeshGraph representing the surface
     * @param ratioLoopEdge fraction of the discarded spanning-tree edges considered as loop edges
     * @param criterion edge weight criterion: "convex", "concave" or "both"
     * @param num number of patches wanted; a value of 0 or less keeps all patches
     * @return ArrayList of HashSets of integers, with each set containing the indices
     *  of the vertices corresponding to a surface patch
     */
    public static ArrayList<HashSet> ridgeWalkingSegmentation(DynamicIndexedGeometryArray dynGeom,
                                                              MeshGraph passedGraph, double ratioLoopEdge, String criterion, int num){
        ArrayList returnList = new ArrayList();

        // All graph vertex indices are gathered so normals and curvature can be estimated over the
        // whole mesh.
        Collection dynSelectedIndices = new HashSet();
        for (Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
                vertexEnum.hasMoreElements(); )
        {
            MeshVertex node = (MeshVertex) vertexEnum.nextElement();
            int index = node.getIndex();
            dynSelectedIndices.add(new Integer(index));
        }

        // Normals are estimated for every vertex before any curvature estimate is taken.
        passedGraph.estimateNormals(dynSelectedIndices);
        // vertex index -> principal curvatures (with the vertex index) and principal directions
        HashMap<Integer, Matrix[]> indextoCurvatureMap = new HashMap<Integer, Matrix[]>();
        Integer[] geomIdxs = (Integer[])dynSelectedIndices.toArray(new Integer[0]);
        // record the max curvature and vertex index
        for(int indexIter=0; indexIter < geomIdxs.length; indexIter++){
            int vertexIndex = geomIdxs[indexIter].intValue();
            Matrix[] curmatrix = MeshAlgorithms.estimateCurvature(vertexIndex, dynGeom, passedGraph);
            if(curmatrix != null){
                // Each entry keeps a 1x3 row of the first value, the second value and the vertex
                // index, plus the direction matrix unchanged; computeWeight reads column 0 as max
                // curvature, column 1 as min, and rows 0 and 1 of the second matrix as max and min
                // directions. Vertices whose estimate is null get no entry.
                Matrix[] matrixMap = new Matrix[2];
                matrixMap[0] = new Matrix(1, 3);
                matrixMap[0].data[0][0] = curmatrix[0].data[0][0];
                matrixMap[0].data[0][1] = curmatrix[0].data[0][1];
                matrixMap[0].data[0][2] = vertexIndex;
                matrixMap[1] = curmatrix[1];
                indextoCurvatureMap.put(vertexIndex, matrixMap);
            }
        }

        // Coordinates are read by vertex index, three floats per vertex, for edge directions here
        // and loop perimeters in cleanLoop.
        DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
        float[] updateColors = GeometryUpdater.updateColors;
        float[] updateCoords = GeometryUpdater.updateCoords;
        float[] updateNormals = GeometryUpdater.updateNormals;

        long time = System.currentTimeMillis();
        int[] graphNodeIndices = new int[2];
        Vector3d edgeVec = new Vector3d();

        // The graph holds the same nodes with a reverse-order comparator; each edge is added after
        // its length is set to the weight, and createContour walks the edges in that order,
        // heaviest first.
        SortedMapDigraph sortedEdgeGraph = new SortedMapDigraph(Collections.reverseOrder());
        for(Iterator<GraphNode> nodeIter = passedGraph.getNodes().iterator(); nodeIter.hasNext(); )
        {
            GraphNode nextNode = nodeIter.next();
            sortedEdgeGraph.addNode(nextNode);

        }

        // weightMatrix gets one row per edge in the order edges are visited, holding the same
        // weight set as the edge length.
        Matrix weightMatrix = new Matrix(passedGraph.getEdges().size(), 1);
        double weight = 0;
        int count = 0;
        for(Iterator<GraphEdge>  edgeIter = passedGraph.getEdges().iterator(); edgeIter.hasNext(); )
        {
            GraphEdge nextEdge = edgeIter.next();

            GraphNode[] edgeNodes = nextEdge.getGraphNodes();
            graphNodeIndices[0] = edgeNodes[0].getIndex();
            graphNodeIndices[1] = edgeNodes[1].getIndex();

            // The direction is a unit vector from the first end to the second; computeWeight takes
            // the absolute dot product, so the sign of the direction does not change the weight.
            edgeVec.x = updateCoords[graphNodeIndices[1] * 3] - updateCoords[graphNodeIndices[0] * 3];
            edgeVec.y = updateCoords[graphNodeIndices[1] * 3 + 1] - updateCoords[graphNodeIndices[0] * 3 + 1];
            edgeVec.z = updateCoords[graphNodeIndices[1] * 3 + 2] - updateCoords[graphNodeIndices[0] * 3 + 2];
            edgeVec.normalize();

            Matrix curvMatrix0[] = indextoCurvatureMap.get(graphNodeIndices[0]);
            Matrix curvMatrix1[] = indextoCurvatureMap.get(graphNodeIndices[1]);
            weight = 0;
            // An edge lacking a curvature estimate at either end gets weight -1; it still enters
            // the sorted graph, after the non-negative edges, and the loop filter below drops it.
            if(curvMatrix0!=null && curvMatrix1!=null){
                weight = computeWeight(curvMatrix0, curvMatrix1,edgeVec,criterion);
            }

            else
                weight = -1;
            // The weight is stored as the edge's length, changing passedGraph; cleanLoop and
            // computeWeight(HashSet, MeshGraph) later read it back as the edge weight.
            nextEdge.setLength((float)weight);
            sortedEdgeGraph.addEdge(nextEdge);
            weightMatrix.data[count][0] =weight;
            count++;
        }

        // createContour returns a two-element list: the spanning trees, then the edges discarded
        // because both ends were already in one tree.
        ArrayList tempList= createContour(passedGraph, dynGeom,sortedEdgeGraph,criterion);

        time = System.currentTimeMillis() - time;
        System.out.println("take "+time+" to compute the maximum spanning tree");

        //create the collection of connected contour, only one contour is constructed
        ArrayList<TreeGraph> contourList= (ArrayList<TreeGraph>)tempList.get(0);
        // keep track of the discarded edge
        ArrayList<GraphEdge> discardEdges = (ArrayList<GraphEdge>)tempList.get(1);

        //filter the discarded edges, only edges with a non-negative weight can form a loop
        ArrayList<GraphEdge> loopyEdges= new ArrayList<GraphEdge>();
        //find the root of the maximum spanning tree, and classify discarded edges if they construct loop
        TreeGraph tree = contourList.get(0);
        // Only the first tree is walked. Discarded edges arrive in descending weight order, so the
        // first ratioLoopEdge share holds the heaviest: 40 edges with a ratio of 0.5 give i below
        // 20, a ratio of 1 takes all. The test against -interVal, which is -0, keeps lengths of 0
        // and above.
        double interVal = 0;
        for(int i=0;i<discardEdges.size()*ratioLoopEdge;i++){
            GraphEdge nextEdge = discardEdges.get(i);
            if(nextEdge.getLength()>=-interVal){
                loopyEdges.add(nextEdge);
            }
        }

        //create the loop from loopy edge by walking up the tree
        ArrayList<ArrayList> loopList = createLoopFromTree(loopyEdges,tree);

        // cleanLoop drops short loops and near-duplicates, keeping the longest loop and those that
        // differ enough from it.
        ArrayList<ArrayList> previousLoopList = cleanLoop(loopList,updateCoords, passedGraph);
        ArrayList newloopList = previousLoopList;

        // Loops become sets, dropping vertex order and repeats, since formPatch only needs
        // membership.
        ArrayList<HashSet> loopList1 = new ArrayList<HashSet>();
        for(int k=0;k<newloopList.size();k++){
            ArrayList loop= (ArrayList)newloopList.get(k);
            HashSet loopSet= new HashSet();
            for(int mm=0;mm<loop.size();mm++){
                loopSet.add(loop.get(mm));
            }
            loopList1.add(loopSet);
        }

        // The first formPatch call treats every loop vertex as a barrier and returns the patches
        // with the loop vertices each one touches.
        returnList= formPatch(passedGraph, loopList1);
        ArrayList<HashSet> mergedList = new ArrayList<HashSet>();

        if(num <= 0)
        {
            // A second formPatch call uses only loop vertices that touched some patch as barriers,
            // so loop vertices bordering no patch are freed and join a patch in this pass.
            returnList = formPatch(passedGraph, (ArrayList) returnList.get(1));
            ArrayList<HashSet> patchList2 = (ArrayList<HashSet>) returnList.get(0);
            ArrayList<HashSet> loopList2 = (ArrayList<HashSet>) returnList.get(1);
            // Each patch absorbs its bordering loop vertices; a loop vertex between two patches
            // ends up in both sets.
            for(int i = 0; i < patchList2.size(); i++)
            {
                HashSet patch = patchList2.get(i);
                HashSet loop = loopList2.get(i);
                patch.addAll(loop);
                mergedList.add(patch);
            }

        }
        else
        {
            // With a positive num the patches are reduced by mergePatchesByWeight2, which keeps
            // the num largest and folds the others into them.
            returnList = formPatch(passedGraph, (ArrayList) returnList.get(1));

            if (((ArrayList)returnList.get(0)).size() > num)
            {
                ArrayList<HashSet> patchList2 = (ArrayList<HashSet>) returnList.get(0);
                ArrayList<HashSet> loopList2 = (ArrayList<HashSet>) returnList.get(1);
                for(int i = 0; i < patchList2.size(); i++)
                {
                    HashSet patchAndLoopSet = new HashSet();
                    HashSet patch = patchList2.get(i);
                    HashSet loop = loopList2.get(i);
                    patchAndLoopSet.addAll(patch);
                    patchAndLoopSet.addAll(loop);
                    mergedList.add(patchAndLoopSet);
                }
            }
            // this gives the final segmentation
            mergedList = mergePatchesByWeight2(dynGeom, passedGraph, returnList, num);
            // index2Seg maps each vertex to a segment position; a vertex in several segments, such
            // as a shared loop vertex, keeps the highest position because later writes win.
            HashMap index2Seg = new HashMap();
            for (int i = 0; i < mergedList.size(); i++) {
                HashSet patches = mergedList.get(i);
                Iterator<Integer> iter = patches.iterator();
                while (iter.hasNext()) {
                    int index = iter.next();
                    index2Seg.put(index, i);
                }
            }

            // write one segment label per face
            int numFaces = passedGraph.getNumFaces();
            try {
                // Writes result_<num>.seg in the working directory, one line per face in face
                // order, each holding the segment label chosen from the face's vertices.
                BufferedWriter out = new BufferedWriter(new FileWriter("result_"+num+".seg"));
                for (int i = 0; i < numFaces; i++) {
                    GraphFace face = passedGraph.getFace(i);
                    GraphNode[] nodes = face.getGraphNodes();
                    HashMap<Integer, Integer> type2Count = new HashMap<Integer, Integer>();
                    for (int j = 0; j < nodes.length; j++) {
                        GraphNode node = nodes[j];
                        // A face vertex missing from index2Seg makes this unboxing throw; the
                        // catch below prints the trace and no further lines are written.
                        int type = (Integer) index2Seg.get(node.getIndex());
                        Set<Integer> keySet = type2Count.keySet();
                        if (keySet.contains(type)) {
                            int typeNum = type2Count.get(type);
                            typeNum++;
                            type2Count.put(type, typeNum);
                        } else {
                            type2Count.put(type, 1);
                        }
                    }
                    // With one distinct label that label is used. With two, the more frequent
                    // wins, labels 2, 2, 5 giving 2, and a tie goes to whichever key HashMap order
                    // puts first. With three distinct labels the first key in HashMap order is
                    // used, and more than three leave 0.
                    Set<Integer> keySet = type2Count.keySet();
                    Object[] keyArr = keySet.toArray();
                    int type = 0;
                    if (keyArr.length == 1) {
                        type = (Integer) keyArr[0];
                    } else if (keyArr.length == 2) {
                        int type1 = (Integer) keyArr[0];
                        int type2 = (Integer) keyArr[1];
                        int count1 = type2Count.get(type1);
                        int count2 = type2Count.get(type2);
                        if (count1 >= count2) {
                            type = type1;
                        } else {
                            type = type2;
                        }
                    } else if (keyArr.length == 3) {
                        type = (Integer) keyArr[0];
                    }
                    out.write(Integer.valueOf(type).toString());
                    out.newLine();
                }

                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // With num of 0 or less this is every patch joined with its loop vertices; otherwise it is
        // the list from mergePatchesByWeight2.
        return mergedList;
    }


    /**
     * just used when trying to segment a face with a hole
     * */
    public static ArrayList ridgeWalkingRockSegmentation(DynamicIndexedGeometryArray dynGeom,
                                                         MeshGraph passedGraph, int ratio){

        // Boundary edges of every hole are collected into one flat list; they later get the top
        // weight so the spanning tree takes them early.
        ArrayList<GraphEdge[]> holeEdges = passedGraph.getMeshHoles();
        ArrayList<GraphEdge> holeEdgeList= new ArrayList<GraphEdge>();
        for(int i=0;i<holeEdges.size();i++){
            GraphEdge[] edges = holeEdges.get(i);
            for(int j=0;j<edges.length;j++){
                GraphEdge edge = edges[j];
                holeEdgeList.add(edge);
            }
        }

        ArrayList returnList = new ArrayList();

        Collection dynSelectedIndices = new HashSet();
        for (Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
                vertexEnum.hasMoreElements(); )
        {
            MeshVertex node = (MeshVertex) vertexEnum.nextElement();
            int index = node.getIndex();
            dynSelectedIndices.add(new Integer(index));
        }

        // Normals are estimated before curvature, and the curvature entries have the same layout
        // as in ridgeWalkingSegmentation.
        passedGraph.estimateNormals(dynSelectedIndices);
        HashMap<Integer, Matrix[]> indextoCurvatureMap = new HashMap<Integer, Matrix[]>();
        Integer[] geomIdxs = (Integer[])dynSelectedIndices.toArray(new Integer[0]);
        for(int indexIter=0; indexIter < geomIdxs.length; indexIter++){
            int vertexIndex = geomIdxs[indexIter].intValue();
            Matrix[] curmatrix = MeshAlgorithms.estimateCurvature(vertexIndex, dynGeom, passedGraph);
            if(curmatrix != null){
                Matrix[] matrixMap = new Matrix[2];
                matrixMap[0] = new Matrix(1, 3);
                matrixMap[0].data[0][0] = curmatrix[0].data[0][0];
                matrixMap[0].data[0][1] = curmatrix[0].data[0][1];
                matrixMap[0].data[0][2] = vertexIndex;
                matrixMap[1] = curmatrix[1];
                indextoCurvatureMap.put(vertexIndex, matrixMap);
            }
        }

        DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
        float[] updateColors = GeometryUpdater.updateColors;
        float[] updateCoords = GeometryUpdater.updateCoords;
        float[] updateNormals = GeometryUpdater.updateNormals;

        long time = System.currentTimeMillis();
        int[] graphNodeIndices = new int[2];
        Vector3d edgeVec = new Vector3d();

        SortedMapDigraph sortedEdgeGraph = new SortedMapDigraph(Collections.reverseOrder());
        for(Iterator<GraphNode> nodeIter = passedGraph.getNodes().iterator(); nodeIter.hasNext(); )
        {
            GraphNode nextNode = nodeIter.next();
            sortedEdgeGraph.addNode(nextNode);

        }

        // maxWeight starts at Double.MIN_VALUE, the smallest positive double, so if every edge
        // weight is zero or negative the hole edges get that tiny positive value.
        double maxWeight= Double.MIN_VALUE;
        double weight = 0;
        Iterator<GraphEdge>  edgeIter = passedGraph.getEdges().iterator();

        while(edgeIter.hasNext()){
            GraphEdge nextEdge= edgeIter.next();

            GraphNode[] edgeNodes = nextEdge.getGraphNodes();
            graphNodeIndices[0] = edgeNodes[0].getIndex();
            graphNodeIndices[1] = edgeNodes[1].getIndex();

            edgeVec.x = updateCoords[graphNodeIndices[1] * 3] - updateCoords[graphNodeIndices[0] * 3];
            edgeVec.y = updateCoords[graphNodeIndices[1] * 3 + 1] - updateCoords[graphNodeIndices[0] * 3 + 1];
            edgeVec.z = updateCoords[graphNodeIndices[1] * 3 + 2] - updateCoords[graphNodeIndices[0] * 3 + 2];
            edgeVec.normalize();

            Matrix curvMatrix0[] = indextoCurvatureMap.get(graphNodeIndices[0]);
            Matrix curvMatrix1[] = indextoCurvatureMap.get(graphNodeIndices[1]);
            // Unlike ridgeWalkingSegmentation, an edge lacking curvature at either end is left out
            // of the sorted graph entirely instead of being weighted -1.
            boolean bothPointsValid = curvMatrix0!=null & curvMatrix1!=null;
            if(bothPointsValid){
                weight = computeWeight(curvMatrix0, curvMatrix1,edgeVec,"concave");
                nextEdge.setLength((float)weight);
                // The maximum is taken over non-hole edges only, and every weight in this method
                // uses the concave criterion.
                if(weight>maxWeight && !holeEdgeList.contains(nextEdge)){
                    maxWeight=weight;
                }
                sortedEdgeGraph.addEdge(nextEdge);
            }
        }

        //        add hole edge
        for(int i=0;i<holeEdgeList.size();i++){
            GraphEdge edge = holeEdgeList.get(i);
            // Every hole edge is set to the largest ordinary weight and added to the sorted graph,
            // placing it among the first edges createContour takes.
            edge.setLength((float)maxWeight);
            sortedEdgeGraph.addEdge(edge);
        }

        ArrayList tempList= createContour(passedGraph, dynGeom,sortedEdgeGraph,"concave");

        time = System.currentTimeMillis() - time;
        System.out.println("take "+time+" to compute the maximum spanning tree");

        ArrayList<TreeGraph> contourList= (ArrayList<TreeGraph>)tempList.get(0);
        ArrayList<GraphEdge> discardEdges = (ArrayList<GraphEdge>)tempList.get(1);
        ArrayList<GraphEdge> loopyEdges= new ArrayList<GraphEdge>();
        TreeGraph tree = contourList.get(0);

        double interVal = 0;
        // ratio is an int, so the share is all or nothing: 1 takes every discarded edge and 0
        // none. Edges of negative weight are filtered as before.
        for(int i=0;i<ratio*discardEdges.size();i++){
            GraphEdge nextEdge = discardEdges.get(i);
            if(nextEdge.getLength()>=-interVal){
                loopyEdges.add(nextEdge);
            }
        }
        //create the loop from loopy edge by walking up the tree
        ArrayList<ArrayList> loopList = createLoopFromTree(loopyEdges,tree);
        ArrayList<ArrayList> previousLoopList = cleanLoop(loopList,updateCoords, passedGraph);
        ArrayList newloopList = previousLoopList;

        ArrayList<HashSet> loopList1 = new ArrayList<HashSet>();
        for(int k=0;k<newloopList.size();k++){
            ArrayList loop= (ArrayList)newloopList.get(k);
            HashSet loopSet= new HashSet();
            for(int mm=0;mm<loop.size();mm++){
                loopSet.add(loop.get(mm));
            }
            loopList1.add(loopSet);
        }

        ArrayList<HashSet> mergedList = new ArrayList<HashSet>();
        ArrayList<HashSet> patchAndLoopList = new ArrayList<HashSet>();
        // Two formPatch calls as in ridgeWalkingSegmentation: the second frees loop vertices that
        // bordered no patch, and each patch is then joined with its bordering loop vertices.
        returnList= formPatch(passedGraph, loopList1);
        returnList = formPatch(passedGraph, (ArrayList)returnList.get(1));
        ArrayList<HashSet> patchList2 = (ArrayList<HashSet>)returnList.get(0);
        ArrayList<HashSet> loopList2 = (ArrayList<HashSet>)returnList.get(1);
        for(int i=0;i<patchList2.size();i++){
            HashSet patch=patchList2.get(i);
            HashSet loop = loopList2.get(i);
            patch.addAll(loop);
            mergedList.add(patch);
        }

        return mergedList;
    }


    /**
     * Re-forms loops from the edges of the given loops: starting from an unexplored edge,
     * it keeps walking to the outgoing edge with the smallest turning angle around the
     * vertex normal until it returns to the start vertex.
     * */
    public static ArrayList formLoop2(DynamicIndexedGeometryArray dynGeom, MeshGraph passedGraph, ArrayList loopList){
        ArrayList newloopList= new ArrayList();
        DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
        float[] updateNormals = GeometryUpdater.updateNormals;
        float[] updateCoords = GeometryUpdater.updateCoords;

        // Each loop contributes the edges between consecutive vertices plus the closing edge from
        // last to first. The duplicate test ignores direction, so an edge listed again by a later
        // loop in either direction is skipped; the first loop's edges are added without a check.
        ArrayList leftEdgeList= new ArrayList();
        for(int i=0;i<loopList.size();i++){
            ArrayList loop= (ArrayList)loopList.get(i);
            for(int j=0;j<loop.size();j++){
                int node0 = (Integer)loop.get(j);
                int node1;
                if(j<loop.size()-1){
                    node1=((Integer)loop.get(j+1));
                }
                else{
                    node1= (Integer)loop.get(0);
                }

                int[] edge = new int[]{node0,node1};
                if(i==0){
                    leftEdgeList.add(edge);
                }
                else{
                    boolean containsEdge = containsEdge(leftEdgeList,edge);
                    if(!containsEdge){
                        leftEdgeList.add(edge);
                    }
                }
            }
        }



        //create a matrix to record if one edge is explored,0 is not explored
        Matrix leftEdgeMatrix = new Matrix(leftEdgeList.size(),2);
        for(int i=0;i<leftEdgeList.size();i++){
            int[] temp= (int[])leftEdgeList.get(i);
            leftEdgeMatrix.data[i][0]=temp[0];
            leftEdgeMatrix.data[i][1]=temp[1];
        }
        // edgeMatrix flags, per edge, whether it has been walked as stored (column 0) or reversed
        // (column 1); each undirected edge is walked at most once in each direction, and a zero
        // cell is an unused orientation.
        Matrix edgeMatrix = Matrix.zeros(leftEdgeList.size(),2);

        // or called seed index
        int row=0;  //mark the row index
        // The walk starts at edge 0 in its stored direction.
        int column=0;  //mark the column index
        //start walking on the graph along the ridge
        while(row!=-1&&column!=-1){
            ArrayList newLoop= new ArrayList();
            int[] edge= new int[2];
            int[] tempEdge = (int[])leftEdgeList.get(row);
            if(column==0){
                edge[0]=tempEdge[0];
                edge[1]=tempEdge[1];
            }
            else if(column==1){
                edge[0]=tempEdge[1];
                edge[1]=tempEdge[0];
            }
            else{
                System.out.println("error in code");
            }

            // The loop follows edges until it returns to the start vertex; the start is recorded
            // once and each vertex reached before returning is appended.
            int startIndex = edge[0];
            newLoop.add(startIndex);
            edgeMatrix.data[row][column]=1;
            while(edge[1]!=startIndex){
                newLoop.add(edge[1]);
                Vector3f enterVector = new Vector3f();
                Vector3f normal= new Vector3f();
                // enterVector points from the current vertex back to the previous one; the turn
                // angles below are measured from it.
                enterVector.x=updateCoords[edge[0]*3]- updateCoords[edge[1]*3];
                enterVector.y=updateCoords[edge[0]*3+1]- updateCoords[edge[1]*3+1];
                enterVector.z=updateCoords[edge[0]*3+2]- updateCoords[edge[1]*3+2];
                normal.x=updateNormals[edge[1]*3];
                normal.y=updateNormals[edge[1]*3+1];
                normal.z=updateNormals[edge[1]*3+2];
                // The normal at the current vertex is read from the updater's normal array and
                // normalized, so it can serve as the rotation axis.
                normal.normalize();

                Vector3f normalVector= new Vector3f();
                normalVector.x=normal.x;
                normalVector.y=normal.y;
                normalVector.z=normal.z;
                float temp = enterVector.dot(normalVector);
                normalVector.scale(-temp);

                ArrayList outEdgeList= new ArrayList();
                ArrayList outEdgeIndexList= new ArrayList();
                // Candidates are edges touching the current vertex other than the one just walked,
                // oriented to leave the current vertex and only in an orientation not yet used;
                // the second list records each candidate's row and column in edgeMatrix.
                for(int i=0;i<leftEdgeList.size();i++){
                    //find the edge attached to the edge[1] node
                    int[] outEdge = (int[])leftEdgeList.get(i);
                    boolean isSameEdge=outEdge[0]==edge[0]&&outEdge[1]==edge[1];
                    isSameEdge|=outEdge[0]==edge[1]&&outEdge[1]==edge[0];
                    if(!isSameEdge){
                        if(outEdge[0]==edge[1]&&edgeMatrix.data[i][0]==0){
                            outEdgeList.add(outEdge);
                            int[] outEdgeIndex=new int[]{i,0};
                            outEdgeIndexList.add(outEdgeIndex);
                        }
                        else if(outEdge[1]==edge[1]&&edgeMatrix.data[i][1]==0){
                            outEdgeList.add(outEdge);
                            int[] outEdgeIndex=new int[]{i,1};
                            outEdgeIndexList.add(outEdgeIndex);
                        }
                    }
                }

                double minTheta= Double.MAX_VALUE;
                int minIndex=0;
                ArrayList angleList= new ArrayList();
                // Angles are computed only with two or more candidates; with exactly one, minIndex
                // 0 picks it, and with none the get below throws.
                if(outEdgeList.size()>1){
                    for(int i=0;i<outEdgeList.size();i++){
                        int[] outEdge =(int[])outEdgeList.get(i);
                        int[] outEdgeLabel =(int[])outEdgeIndexList.get(i);
                        Vector3f outVector=new Vector3f();
                        if(outEdgeLabel[1]==0){
                            // The outgoing vector is projected onto the tangent plane by
                            // subtracting its component along the normal, (out dot n) times n, so
                            // the angle compares directions within the surface.
                            outVector.x = updateCoords[outEdge[1]*3] - updateCoords[outEdge[0]*3];
                            outVector.y = updateCoords[outEdge[1]*3+1] - updateCoords[outEdge[0]*3+1];
                            outVector.z = updateCoords[outEdge[1]*3+2] - updateCoords[outEdge[0]*3+2];
                            //get rid of the normal effect of out vector
                            normalVector.x=normal.x;
                            normalVector.y=normal.y;
                            normalVector.z=normal.z;
                            temp = outVector.dot(normalVector);
                            normalVector.scale(-temp);
                            outVector.add(normalVector);
                        }
                        else if(outEdgeLabel[1]==1){
                            outVector.x = updateCoords[outEdge[0]*3] - updateCoords[outEdge[1]*3];
                            outVector.y = updateCoords[outEdge[0]*3+1] - updateCoords[outEdge[1]*3+1];
                            outVector.z = updateCoords[outEdge[0]*3+2] - updateCoords[outEdge[1]*3+2];
                            //get rid of the normal effect of out vector
                            normalVector.x=normal.x;
                            normalVector.y=normal.y;
                            normalVector.z=normal.z;
                            temp = outVector.dot(normalVector);
                            normalVector.scale(-temp);
                            outVector.add(normalVector);
                        }

                        // acos gives an angle from 0 to pi; when the cross product points against
                        // the normal the angle becomes 2 pi minus it, so angles run one way round
                        // the normal. An out vector a quarter turn from enter reads pi/2 on one
                        // side and 3 pi/2 on the other, so the smallest angle picks the first edge
                        // in that rotation.
                        double theta= Math.acos(outVector.dot(enterVector)/(outVector.length()*enterVector.length()));
                        Vector3f crossVector= new Vector3f();
                        crossVector.cross(enterVector,outVector);
                        if(crossVector.dot(normal)<0){
                            theta = 2*Math.PI-theta;
                        }

                        angleList.add(theta);
                        if(theta<minTheta){
                            minTheta=theta;
                            minIndex=i;
                        }
                    }
                }
                //follow the chosen edge and trace the ridge

                int[] outEdge =(int[])outEdgeList.get(minIndex);
                int[] outEdgeLabel =(int[])outEdgeIndexList.get(minIndex);

                // The chosen orientation is marked used and the edge is turned so edge[1] is the
                // next vertex.
                edgeMatrix.data[outEdgeLabel[0]][outEdgeLabel[1]]=1;
                if(outEdgeLabel[1]==0){
                    edge[0]=outEdge[0];
                    edge[1]=outEdge[1];
                }
                else{
                    edge[0]=outEdge[1];
                    edge[1]=outEdge[0];
                }
            }
            System.out.println(newLoop);

            newloopList.add(newLoop);
            int[] temparr= new int[newLoop.size()];
            for(int kk=0;kk<newLoop.size();kk++)
                temparr[kk]=(Integer)newLoop.get(kk);
            Color3f color=new Color3f((float)Math.random(),(float)Math.random(),(float)Math.random());


            // The next loop starts at the first unused orientation by row; when every cell is 1
            // both stay -1 and the outer loop ends.
            row=-1;
            column=-1;
            //find the vacant index of the matrix to begin another loop
            for(int i=0;i<edgeMatrix.rows;i++){
                if(edgeMatrix.data[i][0]==0){
                    row=i;
                    column=0;
                    break;
                }
                else if(edgeMatrix.data[i][1]==0){
                    row=i;
                    column=1;
                    break;
                }
            }

        }

        return newloopList;
    }

    /**
     * Scans the list for the edge in either direction, so [3, 7] matches [7, 3]; the linear scan
     * makes building an edge list this way quadratic in its length.
     */
    public static boolean containsEdge(ArrayList edgeList, int[] edge){
        boolean contains=false;
        for(int i=0;i<edgeList.size();i++){
            int[] existEdge= (int[])edgeList.get(i);
            boolean isTheSameEdge = existEdge[0]==edge[0]&&existEdge[1]==edge[1];
            isTheSameEdge |= existEdge[0]==edge[1]&&existEdge[1]==edge[0];
            if(isTheSameEdge){
                contains=true;
                break;
            }
        }
        return contains;
    }


    /**
     * given a fixed number of patches wanted,
     * keep the num largest patches and grow them by absorbing
     * the patches whose loops intersect theirs
     * */
    public static ArrayList<HashSet> mergePatchesBySize(DynamicIndexedGeometryArray dynGeom, MeshGraph passedGraph,
                                                        ArrayList returnList, int num){

        ArrayList<HashSet> patchList = new ArrayList<HashSet>();
        ArrayList<HashSet> patchList1 = (ArrayList<HashSet>)returnList.get(0);
        ArrayList<HashSet> loopList1 = (ArrayList<HashSet>)returnList.get(1);

        ArrayList<Integer> patchIndexList = new ArrayList<Integer>();
        HashSet deleteAllList =  new HashSet();

        // For each loop position, loopIntersectMap lists the other positions whose loops share at
        // least one vertex; the relation is symmetric, and positions match the patches in
        // patchList1.
        HashMap<Integer,HashSet<Integer>> loopIntersectMap= new HashMap<Integer,HashSet<Integer>>();
        for(int i=0;i<loopList1.size();i++){
            HashSet loop= loopList1.get(i);
            HashSet<Integer> insectList= new HashSet<Integer>();
            for(int j=0;j<loopList1.size();j++){
                if(j!=i){
                    HashSet newLoop= loopList1.get(j);
                    boolean isIntersect=false;
                    Iterator<Integer> Iter = newLoop.iterator();
                    while(Iter.hasNext()){
                        int index= Iter.next();
                        if(loop.contains(index)){
                            isIntersect=true;
                            break;
                        }
                    }

                    if(isIntersect){
                        insectList.add(j);
                    }
                }
            }
            loopIntersectMap.put(i,insectList);
        }

        //find the maximum patch
        SortedMap<Double,Integer> sortedPatchMap = new TreeMap<Double,Integer>(Collections.reverseOrder());
        for(int i=0;i<patchList1.size();i++){
            HashSet patch = patchList1.get(i);
            Random random = new Random();
            double ran= random.nextDouble();
            // Keys are size plus a random fraction below 1, which separates equal sizes while
            // keeping order: sizes 10 and 10 might become 10.37 and 10.81, and 10.99 still sorts
            // below 11. The reverse comparator puts the largest first.
            sortedPatchMap.put(patch.size()+ran,i);
        }

        Set sizeSet= sortedPatchMap.keySet();
        Iterator<Double> Iter = sizeSet.iterator();
        int count=0;
        //pick the first big num patches
        while(Iter.hasNext()&&count<num){
            double size= Iter.next();
            int patchIndex= sortedPatchMap.get(size);
            // The first num keys give the num largest patches. allPoints is the patch set from the
            // input list itself, so adding the loop changes returnList's patch too.
            HashSet allPoints = patchList1.get(patchIndex);
            allPoints.addAll(loopList1.get(patchIndex));
            patchList.add(allPoints);
            patchIndexList.add(patchIndex);
            count++;
        }

        int iterNum=0;
        //enlarge the patch big enough
        do{
            // Each round, every kept patch absorbs the patches whose loops touch its list and that
            // were neither kept nor absorbed before. The rounds stop when at most num patches
            // remain unabsorbed, or after 10 rounds.
            for(int i=0;i<patchIndexList.size();i++){
                int index = patchIndexList.get(i);
                HashSet patch= patchList.get(i);
                HashSet<Integer> intersectList = loopIntersectMap.get(index);
                HashSet<Integer> deleteList= new HashSet<Integer>();
                Iterator<Integer> Iter1 = intersectList.iterator();
                while(Iter1.hasNext()){
                    int intersectIndex= Iter1.next();//intersectIndex is loop index
                    if(!patchIndexList.contains(intersectIndex) && !deleteAllList.contains(intersectIndex)){
                        HashSet intersectPatch= patchList1.get(intersectIndex);
                        HashSet intersectLoop = loopList1.get(intersectIndex);
                        patch.addAll(intersectPatch);
                        patch.addAll(intersectLoop);
                        deleteList.add(intersectIndex);
                        deleteAllList.add(intersectIndex);
                    }
                }
                // After absorbing, the kept patch's touch list is extended with the touch lists of
                // what it absorbed, so the next round reaches one more ring of patches. The list
                // is the map's own set, changed in place only after the loop above finished
                // iterating it.
                Iterator<Integer> Iter2 = deleteList.iterator();
                while(Iter2.hasNext()){
                    int index1=Iter2.next();
                    intersectList.remove(index1);
                    HashSet subintersectList= loopIntersectMap.get(index1);
                    Iterator<Integer> Iter11 = subintersectList.iterator();
                    while(Iter11.hasNext()){
                        int index2=Iter11.next();
                        if(!deleteList.contains(index2)&&
                                !patchIndexList.contains(index2)&&
                                !deleteAllList.contains(index2)){
                            intersectList.add(index2);
                        }
                    }
                    intersectList.remove(index);
                }

            }
            iterNum++;
        }while(patchList1.size()-deleteAllList.size()>num && iterNum<10);

        return patchList;
    }


    public static ArrayList<HashSet> mergePatchesByWeight(DynamicIndexedGeometryArray dynGeom,
                                                          MeshGraph passedGraph, ArrayList returnList,int num){
        ArrayList<HashSet> patchList = new ArrayList<HashSet>();
        ArrayList<HashSet> patchList1 = (ArrayList<HashSet>)returnList.get(0);
        ArrayList<HashSet> loopList1 = (ArrayList<HashSet>)returnList.get(1);

        // setSize:size of the patches, sortedPatchMap: merge the patches based on its size
        SortedMap<Double,Integer> sortedPatchMap = new TreeMap<Double,Integer>();
        HashMap<Integer,Double> indextoSizeMap = new HashMap<Integer,Double>();
        //merge the small size and big size patches
        double randomVal = 0.0000001;
        double ran= 0;
        // combine the loop back to the original patch
        for(int i=0;i<patchList1.size();i++){
            HashSet patch = patchList1.get(i);
            HashSet loop = loopList1.get(i);
            // Each input patch is extended with its loop in place and placed in patchList at the
            // same position.
            patch.addAll(loop);
            patchList.add(patch);
            ran=ran+randomVal;
            // Keys are size plus an offset growing by 1e-7 per patch, so two patches of size 10
            // get 10.0000001 and 10.0000002; the TreeMap sorts them ascending, smallest first.
            sortedPatchMap.put((double)patch.size()+ran,i);
            indextoSizeMap.put(i,(double)patch.size()+ran);
        }

        Set sizeSet= sortedPatchMap.keySet();
        TreeSet removeSet = new TreeSet(Collections.reverseOrder());
        Object[] sizeArr = sizeSet.toArray();

        //start merging the small patch to the big patches
        while(sizeSet.size()>num){

            //start with the smallest patches
            double size= (Double)sizeArr[0];
            // Double size is the key and int is the linked value
            int patchIndex= sortedPatchMap.get(size);
            // While more than num keys remain, the smallest patch is taken from sizeArr[0].
            HashSet patchIndics = patchList.get(patchIndex);

            //get the intersect patch index and its shared points
            HashMap<Integer,HashSet> intersectSet= computeIntersectPatchIndex(patchIndex,patchList);

            int minIndex=-1;
            double minWeight=Double.MAX_VALUE;
            Iterator<Integer> Iter1 = intersectSet.keySet().iterator();
            while(Iter1.hasNext()){
                int patchIndex1= Iter1.next();
                //if the intersect patch has not been removed or merged to another patch
                if(!removeSet.contains(patchIndex1)){
                    HashSet boundarySet = intersectSet.get(patchIndex1);
                    // Neighbours are found against patchList, which still holds merged patches, so
                    // removeSet is what skips them; the neighbour with the lowest mean edge weight
                    // over the shared vertices wins.
                    double weight=computeWeight(boundarySet,passedGraph);
                    if(weight<minWeight){
                        minIndex=patchIndex1;
                        minWeight=weight;
                    }
                }
            }

            // The small patch's vertices go into the target, whose key is replaced by its new size
            // plus ran + randomVal, one step above the largest starting offset; the small patch's
            // key is dropped and its position kept for removal at the end.
            if(minIndex!=-1){
                removeSet.add(patchIndex);
                patchList.get(minIndex).addAll(patchIndics);
                double size1 = indextoSizeMap.get(minIndex);
                sortedPatchMap.remove(size1);
                double newSize =patchList.get(minIndex).size();
                sortedPatchMap.put(newSize+ran+randomVal,minIndex);
                indextoSizeMap.put(minIndex,newSize+ran+randomVal);
                sortedPatchMap.remove(size);
                sizeSet = sortedPatchMap.keySet();
                sizeArr = sizeSet.toArray();
            }
            else{
                System.out.println("error");
                // No neighbour to merge into: the patch stays as it is and the next one is tried.
                sortedPatchMap.remove(size);
                sizeArr = sizeSet.toArray();
            }

        }

        // removeSet is ordered high to low and remove(int) is positional, so removing positions 5
        // then 2 keeps position 2 valid; the opposite order would shift 5 to 4 first.
        Iterator<Integer> Iter2 = removeSet.iterator();
        while(Iter2.hasNext()){
            int index = Iter2.next();
            patchList.remove(index);
        }
        return patchList;
    }

    // merged the patches based on the boundary weight between the patches
    public static ArrayList<HashSet> mergePatchesByWeight2(DynamicIndexedGeometryArray dynGeom,
                                                           MeshGraph passedGraph, ArrayList returnList,int num){
        ArrayList<HashSet> patchList = new ArrayList<HashSet>();
        ArrayList<HashSet> patchList1 = (ArrayList<HashSet>)returnList.get(0);
        ArrayList<HashSet> loopList1 = (ArrayList<HashSet>)returnList.get(1);

        ArrayList<Integer> patchIndexList = new ArrayList<Integer>();

        // setSize:size of the patches, sortedPatchMap: merge the patches based on its size
        SortedMap<Double,Integer> sortedPatchMap = new TreeMap<Double,Integer>(Collections.reverseOrder());
        for(int i=0;i<patchList1.size();i++){
            HashSet patch = patchList1.get(i);
            HashSet loop = loopList1.get(i);
            // Each input patch is joined with its loop in place; keys are size plus a random
            // fraction below 1, sorted largest first, as in mergePatchesBySize.
            patch.addAll(loop);
            Random random = new Random();
            double ran= random.nextDouble();
            sortedPatchMap.put((double)patch.size()+ran,i);
        }

        Set sizeSet = sortedPatchMap.keySet();
        HashSet largeIndexSet= new HashSet();
        HashSet<Double> deleteList = new HashSet<Double>();
        Iterator<Double> Iter = sizeSet.iterator();
        int count=0;
        //pick the first big num patches, those are the largest patches
        while(Iter.hasNext()&&count<num){
            double size = Iter.next();
            int patchIndex = sortedPatchMap.get(size);
            // The num largest patches are kept and placed at positions 0 to num-1 of patchList,
            // which is what is returned.
            largeIndexSet.add(patchIndex);
            HashSet allPoints = patchList1.get(patchIndex);
            allPoints.addAll(loopList1.get(patchIndex));
            patchList.add(allPoints);
            patchIndexList.add(patchIndex);
            deleteList.add(size);
            count++;
        }

        // sizeSet is the map's live key view, so removing a key from it already removes the entry
        // and the second remove finds nothing. What remains are the smaller patches.
        Iterator<Double> Iter1 = deleteList.iterator();
        while(Iter1.hasNext()){
            double size = Iter1.next();
            sizeSet.remove(size);
            sortedPatchMap.remove(size);
        }

        int iterNum=0;
        HashSet deleteSet = new HashSet();
        int mergedBefore;
        // Each pass offers every small patch to the kept patches it shares vertices with and adds
        // it to the one with the lowest mean boundary weight. Kept patches grow as they absorb, so
        // a patch touching none in one pass may touch one in the next.
        do{
            mergedBefore = deleteSet.size();
            //for each left patch, find the intersect patch pair, with patchList as new patch;
            for(Iterator<Double> Iter2 = sizeSet.iterator();Iter2.hasNext();){
                double size = Iter2.next();
                int index = sortedPatchMap.get(size);
                HashSet patch = patchList1.get(index);
                HashMap<Integer,HashSet> intersectSet = computeIntersectPatchIndex2(patch, patchList);

                // computeIntersectPatchIndex2 returns a map in every case; with no shared vertices
                // it is empty, minWeightIndex stays -1 and nothing merges.
                if(intersectSet!=null){
                    //compute the boundary weight and merge into the patch with the smallest weight
                    Set intersectIndexSet = intersectSet.keySet();
                    double minWeight= Double.MAX_VALUE;
                    int minWeightIndex=-1;
                    Iterator<Integer> Iter11 = intersectIndexSet.iterator();
                    while(Iter11.hasNext()){
                        int intersectIndex = Iter11.next();
                        HashSet intersectPatch= intersectSet.get(intersectIndex);
                        double weight = computeWeight(intersectPatch, passedGraph);
                        if(weight<minWeight){
                            minWeight=weight;
                            minWeightIndex= intersectIndex;
                        }
                    }

                    if(minWeightIndex!=-1){
                        // Merged patches stay in sizeSet and are offered again in later passes;
                        // deleteSet is a set, so it does not count them twice.
                        deleteSet.add(index);
                        patchList.get(minWeightIndex).addAll(patch);
                    }
                }

            }
            // The passes end once every small patch is merged or a pass adds no new patch to
            // deleteSet.
            iterNum++;
        }while(sizeSet.size()>deleteSet.size() && deleteSet.size()>mergedBefore);

        // Only kept patches are returned; a small patch that never touches any kept patch is left
        // out.
        return patchList;
    }

    /**
     * Maps each other position in patchList to the vertices it shares with the patch at index,
     * listing only positions with at least one shared vertex; the patch's own position is
     * excluded.
     */
    public static HashMap<Integer,HashSet> computeIntersectPatchIndex(int index, ArrayList<HashSet> patchList){
        HashSet patch = patchList.get(index);
        HashMap<Integer,HashSet> intersectSet= new HashMap<Integer,HashSet>();
        for(int i=0;i<patchList.size();i++){
            HashSet patch1 = patchList.get(i);
            if(index!=i){
                HashSet ptSet= new HashSet();
                Iterator<Integer> Iter = patch1.iterator();
                while (Iter.hasNext()) {
                    int pt = Iter.next();
                    if(patch.contains(pt)){
                        ptSet.add(pt);
                    }
                }
                if(ptSet.size()>0){
                    intersectSet.put(i,ptSet);
                }
            }
        }

        return intersectSet;
    }

    /**
     * Same mapping for a patch given as a set, with no position excluded, so a patch already in
     * the list matches itself.
     */
    public static HashMap<Integer,HashSet> computeIntersectPatchIndex2(HashSet patch, ArrayList<HashSet> patchList){
        HashMap<Integer,HashSet> intersectSet= new HashMap<Integer,HashSet>();
        for(int i=0;i<patchList.size();i++){
            HashSet patch1 = patchList.get(i);

            HashSet ptSet= new HashSet();
            Iterator<Integer> Iter = patch1.iterator();
            while (Iter.hasNext()) {
                int pt = Iter.next();
                if(patch.contains(pt)){
                    ptSet.add(pt);
                }
            }
            if(ptSet.size()>0){
                intersectSet.put(i,ptSet);
            }

        }

        return intersectSet;
    }

    /**
     * Builds the same mapping as computeIntersectPatchIndex2 with the arguments in the other
     * order.
     */
    public static HashMap<Integer,HashSet> patchIntersetPatchList(ArrayList<HashSet> patchList, HashSet patch ){
        HashMap<Integer,HashSet> intersectList= new HashMap<Integer, HashSet>();
        for(int i=0;i<patchList.size();i++){
            HashSet newPatch = patchList.get(i);
            HashSet interSet= new HashSet();
            Iterator<Integer> Iter = newPatch.iterator();
            while (Iter.hasNext()) {
                int index = Iter.next();
                if(patch.contains(index)){
                    interSet.add(index);
                }
            }
            if(interSet.size()>0){
                intersectList.put(i,interSet);
            }
        }

        return intersectList;
    }

    /**
     * Averages the lengths of graph edges joining any two of the given vertices, lengths the
     * ridge-walking methods set to curvature weights. With vertices 1, 2, 3, edges 1-2 of 0.4 and
     * 2-3 of 0.2 and no 1-3 edge, the result is 0.6 / 2 = 0.3; with no edges it is 0. Every pair
     * is looked up, so the cost grows with the square of the set size.
     */
    public static double computeWeight(HashSet interSet, MeshGraph passedGraph){
        double weight=0;
        Object[] interArr = interSet.toArray();
        int count=0;
        for(int i=0;i<interArr.length;i++){
            for(int j=i+1;j<interArr.length;j++){
                int nodeIndex1=(Integer)interArr[i];
                int nodeIndex2=(Integer)interArr[j];
                GraphNode node1 = passedGraph.getNode(nodeIndex1);
                GraphNode node2 = passedGraph.getNode(nodeIndex2);
                GraphEdge edge= passedGraph.getEdge(node1,node2);
                if(edge!=null){
                    weight+=edge.getLength();
                    count++;
                }
            }
        }

        if(count==0){
            weight=0;
        }
        else{
            weight=weight/count;
        }

        return weight;
    }

    public static ArrayList cleanLoop(ArrayList<ArrayList> loopList, float[] updateCoords, MeshGraph passedGraph){
        // An empty input returns before any average divides by the loop count.
        if(loopList.size()==0)
            return new ArrayList();
        //go through each loop and get the duplicate loops
        float avgWeight=0;
        // avgWeight is the mean over loops of each loop's mean edge weight. Consecutive vertices,
        // and the last with the first, must be joined by a graph edge, as they are in loops from
        // createLoopFromTree.
        for(int i=0;i<loopList.size();i++){
            double length=0;
            ArrayList oneLoop= loopList.get(i);
            Vector3d center = new Vector3d();
            float weight=0;
            for(int j=0;j<oneLoop.size();j++){
                Vector3d edgeVec= new Vector3d();
                int endIndex0= (Integer)oneLoop.get(j);
                int endIndex1;
                if(j!=oneLoop.size()-1){
                    endIndex1= (Integer)oneLoop.get(j+1);
                }
                else{
                    endIndex1= (Integer)oneLoop.get(0);
                }
                edgeVec.x = updateCoords[endIndex0*3]-updateCoords[endIndex1*3];
                edgeVec.y = updateCoords[endIndex0*3+1]-updateCoords[endIndex1*3+1];
                edgeVec.z = updateCoords[endIndex0*3+2]-updateCoords[endIndex1*3+2];
                length+= edgeVec.length();

                center.x+= updateCoords[endIndex0*3];
                center.y+= updateCoords[endIndex0*3+1];
                center.z+= updateCoords[endIndex0*3+2];

                GraphEdge edge= passedGraph.getEdge(endIndex0,endIndex1);
                weight+=edge.getLength();
            }

            avgWeight+=(weight/oneLoop.size());
        }
        avgWeight=avgWeight/loopList.size();

        // A second pass records each loop's Euclidean perimeter and total edge weight by position
        // and finds the longest loop.
        HashMap<Integer,Double> indextoLengthMap = new HashMap<Integer,Double>();
        HashMap<Integer,Double> indextoWeightMap = new HashMap<Integer,Double>();
        double maxLength=0;
        int maxIndex=0;
        for(int k=0;k<loopList.size();k++){
            double length=0;
            double weight=0;
            ArrayList oneLoop= loopList.get(k);
            for(int j=0;j<oneLoop.size();j++){
                Vector3d edgeVec= new Vector3d();
                int endIndex0= (Integer)oneLoop.get(j);
                int endIndex1;
                if(j!=oneLoop.size()-1){
                    endIndex1= (Integer)oneLoop.get(j+1);
                }
                else{
                    endIndex1= (Integer)oneLoop.get(0);
                }
                edgeVec.x = updateCoords[endIndex0*3]-updateCoords[endIndex1*3];
                edgeVec.y = updateCoords[endIndex0*3+1]-updateCoords[endIndex1*3+1];
                edgeVec.z = updateCoords[endIndex0*3+2]-updateCoords[endIndex1*3+2];
                length+= edgeVec.length();

                GraphEdge edge= passedGraph.getEdge(endIndex0,endIndex1);
                weight+=edge.getLength();
            }
            indextoLengthMap.put(k,length);
            indextoWeightMap.put(k,weight);

            if(length>maxLength){
                maxLength=length;
                maxIndex=k;
            }
        }


        // Loops shorter than a tenth of the longest are dropped outright; with a longest loop of
        // 50, only loops over 5 are considered.
        ArrayList maxIndexList= new ArrayList();
        for(int k=0;k<loopList.size();k++){
            double length= indextoLengthMap.get(k);
            if(k!=maxIndex && length>maxLength/10){
                maxIndexList.add(k);
            }
        }



        // The longest loop is accepted first; every candidate is then compared with the accepted
        // loops in turn.
        ArrayList previousLoopIndexList= new ArrayList();
        ArrayList<ArrayList> previousLoopList = new ArrayList<ArrayList>();
        previousLoopIndexList.add(maxIndex);
        previousLoopList.add(loopList.get(maxIndex));
        for(int k=0;k<maxIndexList.size();k++){
            int index = (Integer)maxIndexList.get(k);
            ArrayList nowLoop = loopList.get(index);
            boolean isDuplicate=false;
            boolean isReplace=false;
            int similarIndex=0;
            int smallSimilarIndex=0;
            // record the common points of the two loops
            ArrayList loop1 = new ArrayList();
            ArrayList loop2 = new ArrayList();
            for(int ii=0;ii<previousLoopIndexList.size();ii++){
                int previousLoopIndex = (Integer)previousLoopIndexList.get(ii);
                ArrayList previousLoop = loopList.get(previousLoopIndex);

                //find the connectness between the 2 loops
                ArrayList<GraphEdge> commonEdges= new ArrayList<GraphEdge>();
                ArrayList commonNodes = new ArrayList();
                int[] beginIndex= new int[2];
                ArrayList diffNodes = new ArrayList();
                double commonLength = 0;
                double commonWeight = 0;
                // Shared edges are consecutive pairs of the accepted loop whose two vertices both
                // occur anywhere in the candidate; they need not be adjacent there.
                for(int i=0;i<previousLoop.size();i++){
                    int index0 = (Integer)previousLoop.get(i);
                    int index1;
                    if(i==previousLoop.size()-1)
                        index1 = (Integer)previousLoop.get(0);
                    else
                        index1 = (Integer)previousLoop.get(i+1);

                    if(nowLoop.contains(index0) && nowLoop.contains(index1)){
                        //find the shared edge
                        GraphEdge sharedEdge = passedGraph.getEdge(index0,index1);
                        commonEdges.add(sharedEdge);
                        Vector3d edgeVec= new Vector3d();
                        edgeVec.x = updateCoords[index1*3]- updateCoords[index0*3];
                        edgeVec.y = updateCoords[index1*3+1]- updateCoords[index0*3+1];
                        edgeVec.z = updateCoords[index1*3+2]- updateCoords[index0*3+2];
                        commonLength+= edgeVec.length();
                        commonWeight+= sharedEdge.getLength();
                    }
                }
                for(int i=0;i<commonEdges.size();i++){
                    GraphEdge edge= commonEdges.get(i);
                    GraphNode[] nodes=edge.getGraphNodes();
                    commonNodes.add(nodes[0].getIndex());
                    commonNodes.add(nodes[1].getIndex());
                }
                //find the nodes not shared by the two loops
                for(int i=0;i<previousLoop.size();i++){
                    int index1 = (Integer)previousLoop.get(i);
                    if(!commonNodes.contains(index1)){
                        diffNodes.add(index1);
                    }
                }

                for(int i=0;i<nowLoop.size();i++){
                    int index1 = (Integer)nowLoop.get(i);
                    if(!commonNodes.contains(index1)){
                        diffNodes.add(index1);
                    }
                }

                for(int i=0;i<2;i++){
                    diffNodes.add(beginIndex[i]);
                }

                // diffLength is the perimeter of both loops outside the shared edges. diffWeight
                // is the mean weight of a loop's unshared edges: a candidate of 10 edges weighing
                // 5 with 4 shared edges weighing 2 gives (5 - 2) / 6 = 0.5. With every edge shared
                // the double division yields an infinite or NaN value, not an exception.
                double diffLengthPrev=Math.abs(indextoLengthMap.get(previousLoopIndex)-commonLength);
                double diffLengthNow=Math.abs(indextoLengthMap.get(index)-commonLength);
                double diffLength= diffLengthPrev + diffLengthNow;
                double diffWeightNow = indextoWeightMap.get(index)-commonWeight;
                diffWeightNow = diffWeightNow/(nowLoop.size()-commonEdges.size());
                double diffWeightPrev = indextoWeightMap.get(previousLoopIndex)-commonWeight;
                diffWeightPrev = diffWeightPrev/(previousLoop.size()-commonEdges.size());

                // Loops whose unshared perimeter is at most a twentieth of the longest loop count
                // as duplicates; the candidate replaces the accepted loop when its unshared edges
                // weigh at least as much.
                if(diffLength<=maxLength/20){
                    isDuplicate=true;
                    if(diffWeightNow>=diffWeightPrev){
                        isReplace=true;
                        similarIndex= previousLoopIndex;
                    }
                    break;
                }
                else {
                    // When both unshared parts weigh at least the average, the candidate is not a
                    // duplicate of this loop and is compared with the next accepted loop.
                    if(diffWeightNow>=avgWeight && diffWeightPrev>=avgWeight) {
                        isDuplicate = false;
                        similarIndex = previousLoopIndex;
                        loop1 = commonNodes;
                        loop2 = diffNodes;
                        if(diffWeightNow < avgWeight && diffWeightPrev >= avgWeight) {
                            isDuplicate = true;
                            break;
                        } else if(diffWeightNow >= avgWeight && diffWeightPrev < avgWeight) {
                            isDuplicate=true;
                            isReplace=true;
                            similarIndex=previousLoopIndex;
                            break;
                        } else if(diffWeightNow < avgWeight && diffWeightPrev < avgWeight) {
                            isDuplicate=true;
                            if(diffWeightNow>=diffWeightPrev){
                                isReplace=true;
                                similarIndex= previousLoopIndex;
                            }
                        }
                    } else {
                        // When either unshared part is below the average the candidate counts as a
                        // duplicate and comparison stops; it replaces this loop only if its
                        // unshared edges weigh strictly more.
                        isDuplicate=true;
                        if(diffWeightNow > diffWeightPrev){
                            isReplace=true;
                            similarIndex= previousLoopIndex;
                        }
                        break;
                    }
                }

            }
            // A distinct candidate is added; a winning duplicate swaps in for the loop it matched,
            // which is removed by value through Integer.valueOf rather than by position; a losing
            // duplicate is dropped.
            if(!isDuplicate){
                previousLoopIndexList.add(index);
                previousLoopList.add(nowLoop);
            }
            else if(isReplace){
                previousLoopIndexList.remove(Integer.valueOf(similarIndex));
                previousLoopIndexList.add(index);
                previousLoopList.remove(loopList.get(similarIndex));
                previousLoopList.add(nowLoop);
            }
        }

        // A final sweep compares accepted loops pairwise; when both perimeters minus twice the
        // shared length fall below a twentieth of the longest, the lighter loop goes. Two 20-long
        // loops sharing 19 differ by 2, under 2.5 for a longest loop of 50. Equal weights remove
        // the other loop.
        ArrayList removeIndex= new ArrayList();
        for(int i=0;i<previousLoopIndexList.size();i++){
            int index=(Integer)previousLoopIndexList.get(i);
            if(!removeIndex.contains(index)){
                ArrayList loop = loopList.get(index);
                for(int j=0;j<previousLoopIndexList.size();j++){
                    int otherindex = (Integer)previousLoopIndexList.get(j);
                    if(i!=j && !removeIndex.contains(otherindex)){
                        ArrayList otherLoop = loopList.get(otherindex);
                        ArrayList<GraphEdge> commonEdges= new ArrayList<GraphEdge>();
                        double commonLength=0;
                        for(int k=0;k<otherLoop.size();k++){
                            int index0= (Integer)otherLoop.get(k);
                            int index1;
                            if(k==otherLoop.size()-1)
                                index1 = (Integer)otherLoop.get(0);
                            else
                                index1 = (Integer)otherLoop.get(k+1);

                            if(loop.contains(index0)&&loop.contains(index1)){
                                GraphEdge sharedEdge= passedGraph.getEdge(index0,index1);
                                commonEdges.add(sharedEdge);

                                Vector3d edgeVec= new Vector3d();
                                edgeVec.x = updateCoords[index1*3]-updateCoords[index0*3];
                                edgeVec.y = updateCoords[index1*3+1]-updateCoords[index0*3+1];
                                edgeVec.z = updateCoords[index1*3+2]-updateCoords[index0*3+2];
                                commonLength+= edgeVec.length();
                            }
                        }
                        double diffLength = indextoLengthMap.get(index) + indextoLengthMap.get(otherindex) -2* commonLength;
                        if(diffLength<maxLength/20){
                            if(indextoWeightMap.get(index)<indextoWeightMap.get(otherindex)){
                                removeIndex.add(index);
                            }
                            else{
                                removeIndex.add(otherindex);
                            }
                        }
                    }
                }
            }
        }

        // Removal uses the loop object and the boxed index, so it works by value, not by position.
        for(int i=0;i<removeIndex.size();i++){
            int index= (Integer)removeIndex.get(i);
            ArrayList loop = loopList.get(index);
            previousLoopList.remove(loop);
            previousLoopIndexList.remove(Integer.valueOf(index));
        }

        return previousLoopList;
    }

    /**
     * For each edge, joins the tree paths of its two ends at their lowest common ancestor and
     * closes the cycle through the edge itself; the vertex list runs from the first end up to the
     * ancestor and down to the second end.
     */
    public static ArrayList<ArrayList> createLoopFromTree(ArrayList<GraphEdge> discardEdges,TreeGraph tree){
        ArrayList<ArrayList> loopList = new ArrayList<ArrayList>();
        for(int i=0;i<discardEdges.size();i++){
            ArrayList loop = new ArrayList();

            GraphEdge edge = discardEdges.get(i);
            GraphNode[] nodes = edge.getGraphNodes();

            int index0 = nodes[0].getIndex();
            int index1 = nodes[1].getIndex();

            // Edges with an end outside the tree, or with either end at the root, are skipped.
            TreeNode treenode0 = tree.getNode(index0);
            TreeNode treenode1 = tree.getNode(index1);
            //if one of the node is cut by previous loop, this is just not a valid one
            if(treenode0==null || treenode1==null)
                continue;

            //skip the edge if one of the parent nodes is null
            if(!(treenode0.getParent()==null || treenode1.getParent()==null)){

                // parentList0 is the path from the first end up to the root, both included.
                ArrayList<TreeNode> parentList0= new ArrayList<TreeNode>();
                parentList0.add(treenode0);
                TreeNode parent;
                while(treenode0.getParent()!=null){
                    parent=treenode0.getParent();
                    parentList0.add(parent);
                    treenode0= tree.getNode(parent.getIndex());
                }


                int index=-1;
                boolean reachRoot=true;
                ArrayList<TreeNode> parentList1= new ArrayList<TreeNode>();
                // When the second end lies on that path it is an ancestor: with path a, b, c, root
                // and second end c at position 2, index becomes 1 and then 2, giving the loop a,
                // b, c.
                if(!parentList0.contains(treenode1)){
                    TreeNode parent1;
                    // Otherwise the second end climbs until it meets the path: with path a, b, r
                    // and second end d whose parent is e and grandparent b, parentList1 is [e], b
                    // sits at position 1, index becomes 2, and the loop is a, b, e, d.
                    while(treenode1.getParent()!=null){
                        parent1=treenode1.getParent();
                        if(parentList0.contains(parent1)){
                            // parent1 is the common ancestor closing the cycle
                            index = parentList0.indexOf(parent1);
                            reachRoot=false;
                            parent1.getChildren();
                            break;
                        }
                        else{
                            parentList1.add(parent1);
                        }
                        treenode1= tree.getNode(parent1.getIndex());
                    }
                }
                else{
                    index = parentList0.indexOf(treenode1);
                    index = index-1;
                    reachRoot=false;
                }

                // If no meeting point is found, the whole first path is used.
                if(reachRoot){
                    index=parentList0.size();
                }
                else{
                    index=index+1;
                }

                for(int j=0;j<index;j++){
                    loop.add(parentList0.get(j).getIndex());
                }

                // The second end's ancestors are added top-down, the reverse of how they were
                // collected, so the list runs along the cycle.
                for(int j=0;j<parentList1.size();j++){
                    loop.add(parentList1.get(parentList1.size()-1-j).getIndex());
                }
                loop.add(index1);

                loopList.add(loop);
            }


        }
        return loopList;
    }

    public static ArrayList formPatch(MeshGraph passedGraph,ArrayList<HashSet> oldloopList){
        // includeSet starts as every loop vertex and grows as vertices are claimed; allloopSet
        // stays the set of loop vertices, the barriers met while growing.
        HashSet allloopSet = new HashSet();
        HashSet includeSet= new HashSet();
        HashSet loops=new HashSet();
        ArrayList<HashSet> patchList = new ArrayList<HashSet>();
        ArrayList<HashSet> loopList = new ArrayList<HashSet>();
        int order=1;
        for(int i=0;i<oldloopList.size();i++){
            HashSet loop =oldloopList.get(i);
            Iterator<Integer> Iter = loop.iterator();
            while(Iter.hasNext()){
                int index=Iter.next();
                includeSet.add(index);
                allloopSet.add(index);
                loops.add(index);
            }
        }

        // The pool of unclaimed vertices starts as every graph vertex minus the loop vertices; the
        // outer loop runs until every vertex is claimed, so loops covering every vertex give no
        // patches.
        Collection all= new HashSet();
        for (Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
                vertexEnum.hasMoreElements(); )
        {
            MeshVertex node = (MeshVertex) vertexEnum.nextElement();
            int index = node.getIndex();
            all.add(index);
        }
        int allsize=all.size();
        all.removeAll(includeSet);
        while(includeSet.size()<allsize){
            Object[] allArray = all.toArray();
            // Each patch starts from the first pool vertex in hash order.
            int seedIndex= (Integer)allArray[0];
            includeSet.add(seedIndex);
            all.remove(seedIndex);

            HashSet loopSet = new HashSet();
            HashSet patchSet = new HashSet();
            patchSet.add(seedIndex);

            HashSet computeSet=new HashSet();
            // Unclaimed neighbours join the frontier; claimed neighbours that are loop vertices
            // are recorded as this patch's boundary, while vertices of earlier patches are
            // ignored.
            int[] neighbors=passedGraph.getNodesOnTheNthNeighbors(order,seedIndex);
            for(int j=0;j<neighbors.length;j++){
                if(!includeSet.contains(neighbors[j])){
                    computeSet.add(neighbors[j]);
                }
                else{
                    if(allloopSet.contains(neighbors[j])){
                        loopSet.add(neighbors[j]);
                    }
                }
            }

            // grow the patch until it is enclosed by loop points
            while(computeSet!=null){
                // Breadth-first growth: each frontier vertex is claimed and its unclaimed
                // neighbours form the next frontier. A vertex reached from two frontier vertices
                // is kept once since these are sets, and growth stops when a round finds no new
                // vertex.
                HashSet subcomputeSet= new HashSet();
                for(Iterator indexIter=computeSet.iterator();indexIter.hasNext();){
                    int indexVal=(Integer)indexIter.next();
                    includeSet.add(indexVal);
                    all.remove(indexVal);
                    patchSet.add(indexVal);
                    int[] subneighbors = passedGraph.getNodesOnTheNthNeighbors(order,indexVal);
                    for(int j=0;j<subneighbors.length;j++){
                        if(!includeSet.contains(subneighbors[j])){
                            subcomputeSet.add(subneighbors[j]);
                        }
                        else{
                            if(allloopSet.contains(subneighbors[j])){
                                loopSet.add(subneighbors[j]);
                            }
                        }
                    }
                }
                computeSet.clear();
                if(subcomputeSet.size()==0)
                    computeSet=null;
                else{
                    for(Iterator indexIter=subcomputeSet.iterator();indexIter.hasNext();){
                        int indexVal=(Integer)indexIter.next();
                        computeSet.add(indexVal);
                    }
                }
            }

            // Patch and boundary are appended at the same position, so callers pair them by index;
            // a loop vertex touching several patches is in each of their boundary sets.
            if(patchSet.size()!=0){
                patchList.add(patchSet);
                loopList.add(loopSet);
                loops.removeAll(loopSet);
            }

        }

        // Returns a two-element list: the patch sets, then the matching boundary sets.
        ArrayList returnList= new ArrayList();
        returnList.add(patchList);
        returnList.add(loopList);
        return returnList;
    }



    /**
     * Builds groups greedily from the largest patch: the current seed absorbs every patch larger
     * than thresh that shares a vertex with it and is stored, then the largest remaining patch
     * becomes the next seed. It stops when no patch is left or the largest left has at most thresh
     * vertices, and such small patches are not returned. The passed list and seed sets change in
     * place; an empty list makes the first get throw.
     */
    public static ArrayList<HashSet> mergePatches(ArrayList<HashSet> patchList, Model3D model,int thresh){

        ArrayList<HashSet> indexSet = new ArrayList<HashSet>();
        int maxVal=0;
        int maxIndex=0;
        for(int i=0;i<patchList.size();i++){
            HashSet patch =patchList.get(i);
            if(patch.size()>maxVal){
                maxVal=patch.size();
                maxIndex=i;
            }
        }

        HashSet seedpatch= patchList.get(maxIndex);
        while(true){
            patchList.remove(seedpatch);
            ArrayList<HashSet> removeList= new ArrayList<HashSet>();
            removeList.clear();
            // Only direct overlaps with the seed as it stood when the scan began are found;
            // patches touching only what was absorbed are left for later rounds.
            for(int k=0;k<patchList.size();k++){
                HashSet patch = patchList.get(k);
                if(patch.size()>thresh){
                    // merge the patch if it shares any point with the seed patch
                    boolean intersect=false;
                    for(Iterator<Integer> iter= patch.iterator();iter.hasNext();){
                        int index=iter.next();
                        if(seedpatch.contains(index)){
                            intersect=true;
                            break;
                        }
                    }
                    if(intersect){
                        removeList.add(patch);
                    }
                }
            }

            for(int k=0;k<removeList.size();k++){
                HashSet patch = removeList.get(k);
                patchList.remove(patch);
                seedpatch.addAll(patch);
            }
            indexSet.add(seedpatch);

            maxVal=0;
            maxIndex=0;
            // Ties on size go to the earliest position. With thresh 5 and sizes 30, 12 and 4, the
            // 4-vertex patch never becomes a seed and is left out.
            for(int i=0;i<patchList.size();i++){
                HashSet patch =patchList.get(i);
                if(patch.size()>maxVal){
                    maxVal=patch.size();
                    maxIndex=i;
                }
            }
            if(patchList.size()==0)
                break;
            seedpatch= patchList.get(maxIndex);
            if(seedpatch.size()<=thresh)
                break;
        }


        ArrayList<HashSet> mergedPatchList= new ArrayList<HashSet>();
        for(int k=0;k<indexSet.size();k++){
            HashSet set= indexSet.get(k);
            mergedPatchList.add(set);
        }
        return mergedPatchList;
    }

    /**
     * Computes the weight of a mesh edge from the curvature data at its two end points.
     * "convex" uses the max curvature along the averaged min curvature direction,
     * "concave" the negated min curvature along the averaged max curvature direction,
     * "both" the larger of the two.
     */
    public static double computeWeight(Matrix[] curvatureDataFromPointA, Matrix[] curvatureDataFromPointB,
                                       Vector3d edgeVec, String criterion){
        double returnVal = 0;
        // The first matrix's row holds max then min curvature; the second matrix's row 0 is the
        // max direction and row 1 the min direction.
        double maxCurvatureA = curvatureDataFromPointA[0].data[0][0];
        double maxCurvatureB = curvatureDataFromPointB[0].data[0][0];
        double minCurvatureA = curvatureDataFromPointA[0].data[0][1];
        double minCurvatureB = curvatureDataFromPointB[0].data[0][1];
        Vector3d minCurvatureDirectionA = new Vector3d();
        Vector3d minCurvatureDirectionB = new Vector3d();
        Vector3d avgCurvatureDirection = new Vector3d();
        minCurvatureDirectionA.x = curvatureDataFromPointA[1].data[1][0];
        minCurvatureDirectionA.y = curvatureDataFromPointA[1].data[1][1];
        minCurvatureDirectionA.z = curvatureDataFromPointA[1].data[1][2];
        minCurvatureDirectionB.x = curvatureDataFromPointB[1].data[1][0];
        minCurvatureDirectionB.y = curvatureDataFromPointB[1].data[1][1];
        minCurvatureDirectionB.z = curvatureDataFromPointB[1].data[1][2];
        Vector3d maxCurvatureDirectionA = new Vector3d();
        Vector3d maxCurvatureDirectionB = new Vector3d();
        maxCurvatureDirectionA.x = curvatureDataFromPointA[1].data[0][0];
        maxCurvatureDirectionA.y = curvatureDataFromPointA[1].data[0][1];
        maxCurvatureDirectionA.z = curvatureDataFromPointA[1].data[0][2];
        maxCurvatureDirectionB.x = curvatureDataFromPointB[1].data[0][0];
        maxCurvatureDirectionB.y = curvatureDataFromPointB[1].data[0][1];
        maxCurvatureDirectionB.z = curvatureDataFromPointB[1].data[0][2];
        double curvatureA = 0;
        double curvatureB = 0;
        double avgMaxCurvature = 0;
        Vector3d curvatureDirectionA = new Vector3d();
        Vector3d curvatureDirectionB = new Vector3d();
        Vector3d unusedDirection = new Vector3d();
        curvatureDirectionA = minCurvatureDirectionA;
        curvatureDirectionB = minCurvatureDirectionB;
        curvatureA = maxCurvatureA;
        curvatureB = maxCurvatureB;
        // The two end directions are averaged at their midpoint and normalized; the convex value
        // is the mean max curvature scaled by how closely the edge follows that averaged min
        // direction. Max curvatures 0.4 and 0.6 with an absolute dot of 0.5 give 0.5 * 1.0 * 0.5 =
        // 0.25.
        avgCurvatureDirection.interpolate(curvatureDirectionA, curvatureDirectionB, 0.5f);
        avgCurvatureDirection.normalize();
        double convexVal = 0.5 * (curvatureA + curvatureB) * Math.abs(avgCurvatureDirection.dot(edgeVec));
        curvatureDirectionA = maxCurvatureDirectionA;
        curvatureDirectionB = maxCurvatureDirectionB;
        curvatureA = minCurvatureA;
        curvatureB = minCurvatureB;
        // The concave value uses the min curvatures along the averaged max direction and is
        // negated, so negative min curvature yields a positive weight: -0.2 and -0.4 with an
        // absolute dot of 1 give 0.3.
        avgCurvatureDirection.interpolate(curvatureDirectionA, curvatureDirectionB, 0.5f);
        avgCurvatureDirection.normalize();
        double concaveVal = -0.5 * (curvatureA + curvatureB) * Math.abs(avgCurvatureDirection.dot(edgeVec));
        // Criteria match ignoring case; both keeps the larger value, 0.3 in the examples above,
        // and any other string leaves 0.
        if(criterion.compareToIgnoreCase("convex") == 0){
            returnVal = convexVal;
        }
        else if(criterion.compareToIgnoreCase("concave") == 0){
            returnVal = concaveVal;
        }
        else if(criterion.compareToIgnoreCase("both") == 0){
            if(concaveVal > convexVal){
                returnVal = concaveVal;
            }
            else{
                returnVal = convexVal;
            }
        }
        return returnVal;
    }

    /**
     * Builds spanning trees from the edges in descending weight order; edges that would
     * close a cycle within one tree are discarded.
     * @return list holding the list of trees and the list of discarded edges
     */
    public static ArrayList createContour(MeshGraph passedGraph, DynamicIndexedGeometryArray dynGeom,
                                         SortedMapDigraph sortedEdgeGraph, String criterion){
        ArrayList returnList = new ArrayList();
        ArrayList<TreeGraph> contourList = new ArrayList<TreeGraph>();
        int numColoredPts = 0;
        ArrayList<GraphEdge> discardEdge = new ArrayList<GraphEdge>();
        for(Iterator<GraphEdge> edgeIter = sortedEdgeGraph.getEdges().iterator(); edgeIter.hasNext(); ){
            GraphEdge nextEdge = edgeIter.next();
            // Each edge is tested against the current trees, heaviest first as the sorted graph
            // yields them. The trees stay vertex-disjoint, which intersectContours relies on.
            TreeGraph[] intersectedContours = intersectContours(contourList, nextEdge);
            GraphNode[] edgeNodes = nextEdge.getGraphNodes();
            int[] graphNodeIndices = new int[2];
            graphNodeIndices[0] = edgeNodes[0].getIndex();
            graphNodeIndices[1] = edgeNodes[1].getIndex();
            // Neither end in a tree: a new two-node tree is rooted at the first end.
            if(intersectedContours[0] == null && intersectedContours[1] == null){
                TreeGraph newContour = new TreeGraph();
                newContour.addEdge(nextEdge);
                TreeNode node0 = new TreeNode(graphNodeIndices[0]);
                TreeNode node1 = new TreeNode(graphNodeIndices[1]);
                node0.addChild(node1);
                node1.setParent(node0);
                newContour.addNode(node0);
                newContour.addNode(node1);
                newContour.setRoot(node0);
                contourList.add(newContour);
            }
            else if(intersectedContours[0] == intersectedContours[1]){
                // Both ends in one tree: the edge would close a cycle, so it joins the discarded
                // edges that later become loops.
                discardEdge.add(nextEdge);
            }
            else if(intersectedContours[0] != null && intersectedContours[1] == null){
                // One end in a tree: the missing end becomes a child of the other.
                // intersectContours fills slots by tree, not by end, so the loop finds which end
                // is missing; edgeNodeIndex ^ 1 is the other end, 1 for 0 and 0 for 1.
                intersectedContours[0].addEdge(nextEdge);
                for(int edgeNodeIndex = 0; edgeNodeIndex < 2; edgeNodeIndex++){
                    if(!intersectedContours[0].containNode(edgeNodes[edgeNodeIndex])){
                        TreeNode parentNode = intersectedContours[0].getNode(graphNodeIndices[edgeNodeIndex ^ 1]);
                        TreeNode treeNode = new TreeNode(graphNodeIndices[edgeNodeIndex]);
                        treeNode.setParent(parentNode);
                        parentNode.addChild(treeNode);
                        intersectedContours[0].addNode(treeNode);
                    }
                }
            }
            else if(intersectedContours[0] != null && intersectedContours[1] != null){
                // Ends in two trees: the second tree is rerooted at the end it holds and mergeTree
                // joins it to the first tree at the other end; its edges move over with the
                // joining edge, and the second tree is dropped from the list.
                for(int edgeNodeIndex = 0; edgeNodeIndex < 2; edgeNodeIndex++){
                    if(!intersectedContours[0].containNode(edgeNodes[edgeNodeIndex])){
                        TreeNode treeParent = intersectedContours[0].getNode(graphNodeIndices[edgeNodeIndex ^ 1]);
                        intersectedContours[1].changeRoot(graphNodeIndices[edgeNodeIndex]);
                        intersectedContours[0].mergeTree(intersectedContours[1], treeParent);
                    }
                }
                for(Iterator<GraphEdge> treeEdgeIter = intersectedContours[1].getEdges().iterator(); treeEdgeIter.hasNext(); ){
                    GraphEdge treeEdge = treeEdgeIter.next();
                    intersectedContours[0].addEdge(treeEdge);
                }
                intersectedContours[0].addEdge(nextEdge);
                contourList.remove(intersectedContours[1]);
            }
        }
        returnList.add(contourList);
        returnList.add(discardEdge);
        return returnList;
    }

    /**
     * Runs the same tree building as createContour, printing a line for each edge's case.
     */
    public static ArrayList computeMaxSpanningTree(SortedMapDigraph sortedEdgeGraph){
        ArrayList returnList = new ArrayList();
        ArrayList<TreeGraph> contourList = new ArrayList<TreeGraph>();
        ArrayList<GraphEdge> discardEdge = new ArrayList<GraphEdge>();
        for(Iterator<GraphEdge> edgeIter = sortedEdgeGraph.getEdges().iterator(); edgeIter.hasNext(); ){
            GraphEdge nextEdge = edgeIter.next();
            TreeGraph[] intersectedContours = intersectContours(contourList, nextEdge);
            GraphNode[] edgeNodes = nextEdge.getGraphNodes();
            int[] graphNodeIndices = new int[2];
            graphNodeIndices[0] = edgeNodes[0].getIndex();
            graphNodeIndices[1] = edgeNodes[1].getIndex();
            if(intersectedContours[0] == null && intersectedContours[1] == null){
                TreeGraph newContour = new TreeGraph();
                newContour.addEdge(nextEdge);
                TreeNode node0 = new TreeNode(graphNodeIndices[0]);
                TreeNode node1 = new TreeNode(graphNodeIndices[1]);
                node0.addChild(node1);
                node1.setParent(node0);
                newContour.addNode(node0);
                newContour.addNode(node1);
                newContour.setRoot(node0);
                contourList.add(newContour);
                System.out.println("Created new contour, number of contours = " + contourList.size());
            }
            else if(intersectedContours[0] == intersectedContours[1]){
                System.out.println("Found loop back to contour, discarding edge.");
                discardEdge.add(nextEdge);
            }
            else if(intersectedContours[0] != null && intersectedContours[1] == null){
                intersectedContours[0].addEdge(nextEdge);
                for(int edgeNodeIndex = 0; edgeNodeIndex < 2; edgeNodeIndex++){
                    if(!intersectedContours[0].containNode(edgeNodes[edgeNodeIndex])){
                        TreeNode parentNode = intersectedContours[0].getNode(graphNodeIndices[edgeNodeIndex ^ 1]);
                        TreeNode treeNode = new TreeNode(graphNodeIndices[edgeNodeIndex]);
                        treeNode.setParent(parentNode);
                        parentNode.addChild(treeNode);
                        intersectedContours[0].addNode(treeNode);
                    }
                }
                System.out.println("Added new edge, contour now has " + intersectedContours[0].size() + " points");
            }
            else if(intersectedContours[0] != null && intersectedContours[1] != null){
                System.out.println("Contour-Contour intersection, merging contours.");
                for(int edgeNodeIndex = 0; edgeNodeIndex < 2; edgeNodeIndex++){
                    if(!intersectedContours[0].containNode(edgeNodes[edgeNodeIndex])){
                        TreeNode treeParent = intersectedContours[0].getNode(graphNodeIndices[edgeNodeIndex ^ 1]);
                        intersectedContours[1].changeRoot(graphNodeIndices[edgeNodeIndex]);
                        intersectedContours[0].mergeTree(intersectedContours[1], treeParent);
                    }
                }
                for(Iterator<GraphEdge> treeEdgeIter = intersectedContours[1].getEdges().iterator(); treeEdgeIter.hasNext(); ){
                    GraphEdge treeEdge = treeEdgeIter.next();
                    intersectedContours[0].addEdge(treeEdge);
                }
                intersectedContours[0].addEdge(nextEdge);
                contourList.remove(intersectedContours[1]);
            }
        }
        returnList.add(contourList);
        returnList.add(discardEdge);
        return returnList;
    }

    /**
     * Finds the contours that contain the end nodes of the given edge.
     * @return array of two contours, null where no contour contains the node
     */
    public static TreeGraph[] intersectContours(ArrayList<TreeGraph> contourList, GraphEdge edge){
        // With both ends in one tree both slots hold that tree; with ends in two trees the slots
        // follow list order, not end order. Because the trees are vertex-disjoint there are at
        // most two hits, so the two-slot array is not overrun.
        TreeGraph[] intersectedContours = new TreeGraph[2];
        intersectedContours[1] = null;
        intersectedContours[0] = null;
        GraphNode[] edgeNodes = edge.getGraphNodes();
        int[] graphNodeIndices = new int[2];
        graphNodeIndices[0] = edgeNodes[0].getIndex();
        graphNodeIndices[1] = edgeNodes[1].getIndex();
        int numIntersections = 0;
        for(Iterator<TreeGraph> contourIter = contourList.iterator(); contourIter.hasNext(); ){
            TreeGraph contourGraph = contourIter.next();
            for(int edgeNodeIndex = 0; edgeNodeIndex < 2; edgeNodeIndex++){
                if(contourGraph.containNode(edgeNodes[edgeNodeIndex])){
                    intersectedContours[numIntersections++] = contourGraph;
                }
                if(numIntersections == 2){
                    break;
                }
            }
        }
        return intersectedContours;
    }

    /**
     * Given a surface represented as a DynamicIndexedGeometryArray and MeshGraph,
     * calls the appropriate segmentation algorithm given, and returns the result
     * of the segmentation.
     * @param dynGeom DynamicIndexedGeometryArray to be segmented
     * @param passedGraph MeshGraph representing the surface
     * @param method String of the segmentation method to be used
     * @return ArrayList of HashSets of integers, with each set containing the indices of
     *  the vertices corresponding to a surface patch
     */
    public static ArrayList<HashSet> surfaceSegmentation(DynamicIndexedGeometryArray dynGeom,
                                                         MeshGraph passedGraph, String method){
        ArrayList<HashSet> segmentationResult = new ArrayList<HashSet>();

        // Names match ignoring case. Ridge walking runs with every discarded edge, the both
        // criterion and 6 patches, which also makes it write result_6.seg.
        if(method.equalsIgnoreCase("Watershed")){
            segmentationResult = watershedSegmentation(dynGeom,passedGraph);
        }
        else if (method.equalsIgnoreCase("Ridge Walking")){
            //these params may be related to the model size
            double ratioLoopEdge = 1;
            int num = 6;
            String criterion= "both";
            segmentationResult = ridgeWalkingSegmentation(dynGeom,passedGraph,
                                 ratioLoopEdge,criterion,num);
        }
        else{
            // An unknown name prints a message and returns null.
            System.out.println("segmentation method not recognized");
            return null;
        }

        return segmentationResult;
    }

    /**
     * Repeatedly modifies the surface (smooths it or adds noise to it) and segments it.
     * Each segmentation result is recorded on the edges of a graph so that a
     * statistical evaluation of each boundary can be completed; the averaged result
     * is shown as vertex colors.
     * @param dynGeom DynamicIndexedGeometryArray of the surface to be segmented
     * @param passedGraph MeshGraph representing the surface to be segmented
     * @param segmentationMethod String of the method to be used to segment the surface
     * @param surfaceModificationMethod String of the method to be used to
     *  modify the surface prior to segmentation
     * @param modificationParam float corresponding to a parameter used in modification
     * @return always null; the result is written to the vertex colors
     */
    public static ArrayList<HashSet> mergeOversegmentation(DynamicIndexedGeometryArray dynGeom,
                                                           MeshGraph passedGraph, String segmentationMethod,
                                                           String surfaceModificationMethod,
                                                           float modificationParam) {
        // Averages 200 runs, each of which perturbs the surface and segments it again.
        int repeatNum = 200; // hard code, multiple times

        IndexedGeometryArray byRefGeometry = dynGeom.getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;
        float[] updateColors = geometryUpdater.updateColors;
        // The coordinates are copied so noise can be undone after each run.
        float[] originalVertices = new float[updateCoords.length];
        System.arraycopy(updateCoords, 0, originalVertices, 0, updateCoords.length);

        // building a new graph to record the segmentation results
        HashtableDigraph recordGraph = new HashtableDigraph();
        // recordGraph mirrors every mesh vertex and edge with fresh objects, so scores stay apart
        // from passedGraph's edge lengths, which ridge walking overwrites.
        Collection nodes = passedGraph.getNodes();
        Iterator iter = nodes.iterator();
        while(iter.hasNext()) {
            // DefaultGraphNode is the node used in the recordGraph
            GraphNode vertexNode = (GraphNode)iter.next();
            // Record nodes reuse mesh vertex indices, so recordGraph.getNode(index) finds the
            // counterpart of a mesh vertex.
            DefaultGraphNode node = new DefaultGraphNode(vertexNode.getIndex());
            recordGraph.addNode(node);
        }
        Collection edges = passedGraph.getEdges();
        Iterator iter1 = edges.iterator();
        while(iter1.hasNext()) {
            GraphEdge meshEdge = (GraphEdge)iter1.next();
            // label of the node endings
            GraphNode[] endNodes = meshEdge.getGraphNodes();
            int nodeIdx0 = endNodes[0].getIndex();
            int nodeIdx1 = endNodes[1].getIndex();

            // link the edge with its endings
            DefaultGraphEdge edge = new DefaultGraphEdge(recordGraph.getNode(nodeIdx0),
                                                         recordGraph.getNode(nodeIdx1));
            // this length is the score of the edge
            edge.setLength(0);
            recordGraph.addEdge(edge);
        }

        System.out.println("check " + repeatNum + " times");
        for(int repeatCnt=0;repeatCnt<repeatNum;repeatCnt++) {
            // manipulate original surface
            manipulateSurface(dynGeom, passedGraph, surfaceModificationMethod, modificationParam); // by reference

            // Watershed results are recorded by patch, scoring edges whose ends share a patch;
            // other methods are recorded by boundary, scoring edges whose ends sit in different
            // numbers of sets.
            ArrayList<HashSet> segmentResult = surfaceSegmentation(dynGeom, passedGraph, segmentationMethod);
            if(segmentationMethod.equalsIgnoreCase("Watershed")) {
                recordSegmentationResultByPatch(segmentResult, recordGraph);
            } else {
                recordSegmentationResultByBoundary(segmentResult, recordGraph);
            }

            // Only noise is undone; smoothing is not restored, so it accumulates from one run to
            // the next.
            if(surfaceModificationMethod.equalsIgnoreCase("Gaussian Noise")) {
                // restore original surface
                System.arraycopy(originalVertices, 0, updateCoords, 0, updateCoords.length);
                geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
                byRefGeometry.updateData(geometryUpdater);
            }

        }

        // Dividing by the run count turns each score into the fraction of runs that counted the
        // edge, from 0 to 1; 50 counts give 0.25.
        Collection recordEdges = recordGraph.getEdges();
        Iterator iter2 = recordEdges.iterator();
        while(iter2.hasNext()) {
            GraphEdge recordEdge = (GraphEdge)iter2.next();
            recordEdge.setLength(recordEdge.getLength() / repeatNum);
        }

        // collect the maximum value and minimum value after average
        float maxValue = 0;
        // Each vertex's value is the mean score of its edges, and the range starts at max 0 and
        // min 1 because averages lie in 0 to 1. A vertex with no edges divides 0 by 0, giving NaN,
        // which fails both comparisons.
        float minValue = 1;
        Collection recordNodes = recordGraph.getNodes();
        Iterator iter3 = recordNodes.iterator();
        while(iter3.hasNext()) {
            DefaultGraphNode recordNode = (DefaultGraphNode)iter3.next();
            GraphEdge[] connectedEdges = recordNode.getConnectedEdges();

            float meanValue = 0;
            for(int i=0;i<connectedEdges.length;i++) {
                meanValue = meanValue + connectedEdges[i].getLength();
            }
            meanValue = meanValue / connectedEdges.length;

            if(meanValue >= maxValue)
                maxValue = meanValue;

            if(meanValue <= minValue)
                minValue = meanValue;
        }

        // manipulate the color array
        Iterator iter4 = recordNodes.iterator();
        while(iter4.hasNext()) {
            DefaultGraphNode recordNode = (DefaultGraphNode)iter4.next();
            int myIndex = recordNode.getIndex();
            GraphEdge[] connectedEdges = recordNode.getConnectedEdges();

            float meanValue = 0;
            for(int i=0;i<connectedEdges.length;i++) {
                meanValue = meanValue + connectedEdges[i].getLength();
            }
            meanValue = meanValue / connectedEdges.length;
            // The value is stretched over the observed range, then mapped to hue 0 to 0.66 at full
            // saturation and brightness: 0 gives red, 1 blue, and 0.5 hue 0.33, green.
            float normalValue = (meanValue - minValue)/(maxValue - minValue);

            float H = normalValue * 0.66f;
            float S = 1.0f;
            float B = 1.0f;

            int rgb = Color.HSBtoRGB(H, S, B);
            // HSBtoRGB packs the channels into an int; each byte is extracted and scaled to 0 to 1
            // for the color array at three floats per vertex.
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            updateColors[myIndex * 3] =  r/255.0f;
            updateColors[myIndex * 3 + 1] = g/255.0f;
            updateColors[myIndex * 3 + 2] = b/255.0f;
        }
        // Only the color flag is set, so this update pushes the new colors.
        geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
        byRefGeometry.updateData(geometryUpdater);

        // The result exists only as vertex colors; the method returns null.
        return null;
    }

    /**
     * Given a surface represented as a DynamicIndexedGeometryArray and MeshGraph, undertakes
     * the surface modification specified in the method string and value parameter.
     * Acceptable values for the method String include Laplacian Smooth, Taubin Smooth,
     * and Gaussian Noise.
     * After modification, the geometry of the surface is updated.
     * @param dynGeom DynamicIndexedGeometryArray to be modified
     * @param passedGraph Mesh Graph representing the surface to be modified
     * @param method String of the modification method to be used
     * @param param Parameter used in modification of the surface
     */
    public static void manipulateSurface(DynamicIndexedGeometryArray dynGeom,
                                         MeshGraph passedGraph, String method, float param) {
        DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();

        // Names match ignoring case; an unknown name prints a message and changes nothing, but the
        // coordinate update below still runs.
        if(method.equalsIgnoreCase("Laplacian Smooth")) {
            MeshAlgorithms.smoothLaplacian(dynGeom, passedGraph, param);
        } else if(method.equalsIgnoreCase("Taubin Smooth")) {
            MeshAlgorithms.smoothTaubin(dynGeom, passedGraph, param);
        } else if(method.equalsIgnoreCase("Gaussian Noise")) {
            addGaussianNoiseToSurface(geometryUpdater, passedGraph, param);
        } else {
            System.out.println("Not recognized surface operation method");
        }

        // The coordinate flag tells the updater which buffer changed before updateData pushes it
        // to the geometry.
        geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
        dynGeom.getGeometry().updateData(geometryUpdater);
    }

    /**
     * Modifies the surface represented by the DynamicIndexedGeometryArrayUpdater
     * by adding a Gaussian noise with stdDev float std. The coordinate array is
     * modified in place.
     * @param geometryUpdater DynamicIndexedGeometryArrayUpdater for the surface to be modified
     * @param passedGraph MeshGraph representing the surface to be modified
     * @param stdDev Standard deviation of the Gaussian Noise to be added.
     */
    private static void addGaussianNoiseToSurface(DynamicIndexedGeometryArrayUpdater geometryUpdater, MeshGraph passedGraph, float stdDev) {

        // A new unseeded Random per call gives different noise on every run.
        Random random = new Random();
        float[] updateCoords = geometryUpdater.updateCoords;


        for(int idx = 0; idx < updateCoords.length; idx += 3) {
            double noisex = random.nextGaussian();
            double noisey = random.nextGaussian();
            double noisez = random.nextGaussian();
            // Each coordinate gets its own normal sample scaled by stdDev, so the offset on every
            // axis has that standard deviation. updateCoords and geometryUpdater.updateCoords name
            // the same array, so the write is in place.
            geometryUpdater.updateCoords[idx] = updateCoords[idx] + stdDev * (float)noisex;
            geometryUpdater.updateCoords[idx + 1] = updateCoords[idx + 1] + stdDev * (float)noisey;
            geometryUpdater.updateCoords[idx + 2] = updateCoords[idx + 2] + stdDev * (float)noisez;
        }
    }

    // based on the surface, segmentation  result, and original graph
    public static void recordSegmentationResultByPatch(ArrayList<HashSet> segmentResult,
                                                       HashtableDigraph recordGraph) {
        // count how many patches each node belongs to
        int numNodes = recordGraph.getNodes().size();
        // check is indexed by vertex index and sized by the node count, so indices must run from 0
        // to n-1; a larger index throws.
        int[] check = new int[numNodes];
        for(int i=0;i<segmentResult.size();i++) {
            HashSet patchSet = segmentResult.get(i);
            for(Iterator iter = patchSet.iterator(); iter.hasNext(); ) {
                int nodeIdx = ((Integer)iter.next()).intValue();
                check[nodeIdx] += 1;
            }
        }

        // These counts are only printed: vertices in no patch and vertices in more than one.
        int emptyNode = 0;
        int duplicateNode = 0;
        for(int i=0;i<numNodes;i++) {
            if(check[i] == 0) {
                emptyNode++;
            } else if(check[i] > 1) {
                duplicateNode++;
            }
        }

        System.out.println(emptyNode + " nodes not included");
        System.out.println(duplicateNode + " nodes duplicated");

        // label each node with its patch
        for(int i=0;i<segmentResult.size();i++) {
            // each segment
            HashSet patchSet = segmentResult.get(i);
            for(Iterator iter = patchSet.iterator(); iter.hasNext(); ) {
                // index of the node
                int nodeIdx = ((Integer)iter.next()).intValue();
                // A vertex in several patches keeps the last position written; a vertex in no
                // patch keeps whatever content it had before.
                DefaultGraphNode recordNode = (DefaultGraphNode)recordGraph.getNode(nodeIdx);
                recordNode.setContents(i);
            }
        }

        // an edge scores one when both of its nodes fall into the same patch
        Collection graphEdges = recordGraph.getEdges();
        for(Iterator iter = graphEdges.iterator(); iter.hasNext(); ) {
            DefaultGraphEdge edge = (DefaultGraphEdge)iter.next();
            GraphNode[] nodes = edge.getGraphNodes();
            // An edge gains 1 when both ends hold the same patch position, so high scores mark
            // edges inside stable regions.
            if(((Integer)((DefaultGraphNode)nodes[0]).getContents()).intValue() ==
                    ((Integer)((DefaultGraphNode)nodes[1]).getContents()).intValue())
                edge.setLength(edge.getLength() + 1);
        }
    }

    // based on the surface, segmentation  result, and original graph
    public static void recordSegmentationResultByBoundary(ArrayList<HashSet> segmentResult,
                                                          HashtableDigraph recordGraph) {
        // clear contents for each node (originally this node is null)
        ArrayList allNodes = (ArrayList)recordGraph.getGraphNodes();
        // Counts restart at 0 every run, since contents persist on the shared record graph; the
        // cast needs getGraphNodes to return an ArrayList.
        for(int i=0;i<allNodes.size();i++) {
            DefaultGraphNode recordNode = (DefaultGraphNode)allNodes.get(i);
            recordNode.setContents(0);
        }

        // mark each node contained in a result set
        for(int i=0;i<segmentResult.size();i++) {
            // each segment
            HashSet patchSet = segmentResult.get(i);
            for(Iterator iter = patchSet.iterator(); iter.hasNext(); ) {
                // index of the node
                int nodeIdx = ((Integer)iter.next()).intValue();
                DefaultGraphNode recordNode = (DefaultGraphNode)recordGraph.getNode(nodeIdx);
                // Each vertex counts the result sets holding it. Ridge-walking patches include their
                // loops, so a boundary vertex is in two or more sets and an interior vertex in one;
                // an edge counts when it joins vertices with different counts.
                recordNode.setContents(((Integer)recordNode.getContents()).intValue() + 1);
            }
        }

        Collection graphEdges = recordGraph.getEdges();

        // if two nodes of an edge are different, the edge score is incremented
        for(Iterator iter = graphEdges.iterator(); iter.hasNext(); ) {
            DefaultGraphEdge edge = (DefaultGraphEdge)iter.next();
            GraphNode[] nodes = edge.getGraphNodes();
            DefaultGraphNode node0 = (DefaultGraphNode)nodes[0];
            DefaultGraphNode node1 = (DefaultGraphNode)nodes[1];
            // An edge between a vertex in two sets and one in a single set differs by one and
            // gains a point; edges with equal counts at both ends gain nothing.
            if(((Integer)node0.getContents()).intValue() != ((Integer)node1.getContents()).intValue())
                edge.setLength(edge.getLength() + 1);
        }
    }
    /**
     * Returns the vertices in the one-ring of any patch vertex that lie outside the patch: patch
     * {1, 2} with rings {2, 3} and {1, 4} gives {3, 4}.
     */
    public static HashSet findNeighborOfPatch(HashSet patch, DynamicIndexedGeometryArray dynGeom, MeshGraph passedGraph){

        HashSet neighSet= new HashSet();
        Iterator<Integer> Iter = patch.iterator();
        while(Iter.hasNext()){
            int index = Iter.next();
            int[] neighbors= graph.MeshGraph.getNodesWithinNthNeighbors(1, index, passedGraph);
            for(int i=0;i<neighbors.length;i++){
                int neighborIndex = neighbors[i];
                if(!patch.contains(neighborIndex))
                    neighSet.add(neighborIndex);
            }

        }

        return neighSet;
    }
}
