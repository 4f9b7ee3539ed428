/*
 * Abstract contract for a polygon face in a graph: its nodes and edges, an integer index, string
 * keys, a normal, neighbouring faces and queries for walking from one edge to the next.
 */
package graph;

public abstract class GraphFace {

    public abstract GraphNode[] getGraphNodes();

    public abstract GraphEdge[] getGraphEdges();

    public abstract String toString();
    public abstract int getIndex();
    public abstract void setIndex(int index);

    public abstract void printContents();

    public abstract String generatePolygonKeyFromIndices(int[] vertexIndices);

    public abstract String generateKey();

    public abstract void replaceEdge(GraphEdge deleteMe, GraphEdge insertMe);

    public abstract void replaceGraphNode(int deleteIndex, int insertIndex);

    public abstract boolean contains(GraphNode n);

    public abstract GraphFace[] getNeighbors();

    public abstract void updateNormal(float[] ta);

    public abstract float[] getNormal();

    /**
     * Redeclared abstract so every concrete face must define both hashCode and equals itself
     * rather than inherit Object's identity-based versions.
     */
    public abstract int hashCode();

    public abstract boolean equals(Object obj);

    public abstract GraphEdge nextEdge(GraphEdge myGraphEdge);

    public abstract GraphNode nextNode(GraphEdge myGraphEdge);
}
