package alignment;

import graph.DefaultGraphEdge;

import java.util.Arrays;

/**
 * Alignment Match Edge class. Defines a logical edge for use with the alignment graph.
 */
public class AlignmentMatchEdge extends DefaultGraphEdge {

    /** Constructor.
     * @param nodes - list of nodes to include in the edge definition.
     */
    public AlignmentMatchEdge(AlignmentMatchNode[] nodes) {
        super(nodes);
    }

    /** Constructor.
     * @param firstNode - first node to use in the edge definition
     * @param secondNode - second node to use in the edge definition
     */
    public AlignmentMatchEdge(AlignmentMatchNode firstNode, AlignmentMatchNode secondNode) {
        super(firstNode, secondNode);
    }

    /** Returns the collection of nodes participating the logical definition of this edge.
     * @return AlignmentMatchNode[] - the list of nodes participating in the edge definition.
     */
    @Override
    public AlignmentMatchNode[] getGraphNodes() {
        // Always returns exactly the first two end nodes, even when the array constructor was
        // given more than two.
        AlignmentMatchNode[] toReturn = new AlignmentMatchNode[2];
        toReturn[0] = (AlignmentMatchNode)endNodes[0];
        toReturn[1] = (AlignmentMatchNode)endNodes[1];
        return toReturn;
    }

    /** Replace one graph node with another.
     * @param deleteMe - the node to remove
     * @param insertMe - the node to insert
     */
    public void replaceGraphNode(AlignmentMatchNode deleteMe, AlignmentMatchNode insertMe) {
        // Both ends are checked, so an edge whose two ends equal deleteMe has both replaced. The
        // map key is not refreshed, so callers must re-key the edge in any graph that holds it.
        for(int i = 0; i < 2; i++) {
            if(endNodes[i].equals(deleteMe)) {
                endNodes[i] = insertMe;
            }
        }
    }

    /** Checks if supplied node is part of edge.
     * @param testMe - the node to test for membership in edge.
     */
    public boolean contains(AlignmentMatchNode testMe) {
        for(int i = 0; i < 2; i++) {
            if(endNodes[i].equals(testMe)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps which node comes first. The key is unaffected because generateKey sorts the indices.
     */
    public void switchEnds() {
        AlignmentMatchNode temp = (AlignmentMatchNode)endNodes[0];
        endNodes[0] = endNodes[1];
        endNodes[1] = temp;
    }

    /** Returns the edge key definition for this edge.
     * @return key string.
     */
    @Override
    public String generateKey() {
        // The key is built from the node indices, so two nodes with the same index give the same
        // edge key.
        int[] endpts = new int[]{getGraphNodes()[0].getIndex(),
                getGraphNodes()[1].getIndex()};
        return generateKey(endpts);
    }

    /** Returns the edge key definition for the edge between two nodes.
     * @param firstIndex - the index of the first node.
     * @param secondIndex - the index of the second node.
     * @return key string.
     */
    public static String generateKey(int firstIndex, int secondIndex) {
        int[] endpts = new int[]{firstIndex, secondIndex};
        return generateKey(endpts);
    }

    /** Returns the edge key definition for the edge between the given vertices.
     * @param vertexIndices - a 2-element array specifying the indices of the 2 vertices that make up the edge
     * @return key string.
     */
    public static String generateKey(int[] vertexIndices) {
        // edges are undirected: the indices are sorted so that edge AB has the same key as edge BA
        int[] myIndices = new int[vertexIndices.length];
        // A copy is sorted so the caller's array keeps its order. Only the first two entries go
        // into the key, so indices {7, 3} give "3 7".
        System.arraycopy(vertexIndices, 0, myIndices, 0, vertexIndices.length);
        Arrays.sort(myIndices);
        String key = new String("");
        key += myIndices[0] + " " + myIndices[1];
        return key;
    }
}
