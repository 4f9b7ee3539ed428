package gartevia;

import graph.GraphEdge;
import graph.GraphFace;
import graph.GraphNode;

import java.util.Collection;
import java.util.Map;

import math.Matrix;

/**
 * Graph node for one puzzle fragment; most graph operations are no-op stubs returning -1, null or
 * false, and the edge methods throw UnsupportedOperationException.
 */
public class PuzzleFragmentGraphNode extends GraphNode {
    /**
     * Stays null until assigned elsewhere; addDestination and removeDestination dereference it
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
     * Every instance hashes to -1 and equals returns false even for itself, so hash-based
     * collections cannot look these nodes up.
     */
    public int hashCode() {
        return -1;
    }

    public boolean equals(Object o) {
        return false;
    }

    public void removeDestination(GraphNode destination) {
        pieceConnections.remove(destination.toString());
    }

    /**
     * Destinations are keyed by their toString(), so two nodes with the same text replace each
     * other in the map.
     */
    public void addDestination(GraphNode destination) {
        pieceConnections.put(destination.toString(), destination);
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
     * Casts the stored values to Integer; this holds only if pieceConnections holds Integers,
     * whereas addDestination stores GraphNodes, which makes the array copy throw
     * ArrayStoreException.
     */
    public int[] getNeighbors() {
        if (pieceConnections != null) {
            Collection pieceletKeys = pieceConnections.values();
            Integer[] keyValues = (Integer[]) pieceletKeys.toArray(new Integer[0]);
            int[] returnValues = new int[keyValues.length];
            for (int i = 0; i < keyValues.length; i++) {
                returnValues[i] = keyValues[i].intValue();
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
     * Casts to PotSherdGraphNode, so comparing any other type throws ClassCastException; the typed
     * overload always returns 0.
     */
    public int compareTo(Object o) {
        System.out.println("Comparing EuclideanGraphNodes not supported yet!");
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
     * Always yields "NOT SUPPORTED", which also becomes the destination key used by
     * addDestination.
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
