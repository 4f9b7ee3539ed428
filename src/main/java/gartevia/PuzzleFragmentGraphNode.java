package gartevia;

import graph.GraphEdge;
import graph.GraphFace;
import graph.GraphNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import math.Matrix;

/**
 * Graph node for one puzzle fragment; most graph operations are no-op stubs returning -1, null or
 * false, and the edge methods throw UnsupportedOperationException.
 */
public class PuzzleFragmentGraphNode extends GraphNode {
    /**
     * Stays null until assigned elsewhere or by addDestination; removeDestination dereferences it
     * directly, while getDestinations and getNeighbors return null instead.
     */
    Map pieceConnections = null;
    Map pieceCosts = null;
    Matrix pieceToworld;

    public PuzzleFragmentGraphNode() {
    }

    public int getNumPolygons() {
        return -1;
    }

    public void addFace() {
    }

    public GraphFace[] getFaces() {
        return null;
    }

    public void removeFace(GraphFace face) {
    }

    public boolean onMeshBoundary() {
        return false;
    }

    public void addPolygon(GraphFace face) {
    }

    public void addFace(GraphFace face) {
    }

    public void setIndex(int index) {
    }

    public int getIndex() {
        return -1;
    }

    /**
     * Every instance hashes to -1 and equals compares identity, so hash-based collections
     * find these nodes only by linear search within one bucket.
     */
    public int hashCode() {
        return -1;
    }

    public boolean equals(Object o) {
        return this == o;
    }

    public void removeDestination(GraphNode destination) {
        pieceConnections.remove(destination);
    }

    /**
     * Destinations are keyed by the node itself, so only an equal node replaces an entry in the
     * map.
     */
    public void addDestination(GraphNode destination) {
        if (pieceConnections == null) {
            pieceConnections = new HashMap();
        }
        pieceConnections.put(destination, destination);
    }

    /**
     * Predecessors are the same set as destinations; links are treated as undirected.
     */
    public GraphNode[] getPredecessors() {
        return getDestinations();
    }

    public GraphNode[] getDestinations() {
        if (pieceConnections != null) {
            Collection pieceletKeys = pieceConnections.values();

            GraphNode[] destinations =
                    (GraphNode[]) pieceletKeys.toArray(new GraphNode[0]);
            return destinations;

        }
        return null;
    }

    /**
     * Returns each stored neighbour: an Integer value as the subclass stores it, or the index of a
     * destination node stored by addDestination.
     */
    public int[] getNeighbors() {
        if (pieceConnections != null) {
            Collection pieceletKeys = pieceConnections.values();
            Object[] keyValues = pieceletKeys.toArray();
            int[] returnValues = new int[keyValues.length];
            for (int i = 0; i < keyValues.length; i++) {
                returnValues[i] = (keyValues[i] instanceof GraphNode) ? ((GraphNode) keyValues[i]).getIndex()
                        : ((Integer) keyValues[i]).intValue();
            }
            return returnValues;
        }
        return null;
    }

    /**
     * Costs are looked up by Integer key and stored as Double; a missing key makes the unboxing
     * throw NullPointerException.
     */
    public float getDistance(int i) {
        if (pieceCosts != null) {
            return (float) ((Double) pieceCosts.get(new Integer(i))).doubleValue();
        }
        // -1 marks "no cost table".
        return -1;
    }

    /**
     * Delegates to the typed overload for PotSherdGraphNode and returns 0 for any other type; the
     * typed overload always returns 0.
     */
    public int compareTo(Object o) {
        System.out.println("Comparing EuclideanGraphNodes not supported yet!");
        if (!(o instanceof PotSherdGraphNode)) {
            return 0;
        }
        return compareTo((PotSherdGraphNode) o);
    }

    public int compareTo(PotSherdGraphNode c) {
        // NOT IMPLEMENTED YET
        return 0;
    }

    public String toString(int verbosity) {
        String result;
        result = new String("NOT SUPPORTED");
        return result;
    }

    /**
     * Always yields "NOT SUPPORTED".
     */
    public String toString() {
        String result = toString(0);
        return result;
    }

    /**
     * setPieceToWorldTransform - sets the fragment to world transform
     * @param T Matrix - transform
     */
    public void setPieceToWorldTransform(Matrix T) {
        // Stores a new Matrix built from T rather than T itself.
        this.pieceToworld = new Matrix(T);
    }

    /**
     * getPieceToWorldTransform - gets the fragment to world transform
     *
     * @return Matrix
     */
    public Matrix getPieceToWorldTransform() {
        return pieceToworld;
    }

    public void addEdge(GraphEdge connectedEdge) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeEdge(GraphEdge disconnectedEdge) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String generateKey() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
