/*
 * Keeps an undirected graph of alignment nodes and edges in two hash maps. Nodes are keyed by the
 * string form of their index, and edges by the sorted "low high" index pair that
 * AlignmentMatchEdge builds. Adding or removing an edge through addEdge or removeEdge also updates
 * the edge lists held by its two end nodes. Lookups by node, by index pair or by model and patch
 * numbers all come down to these two keys. getDistance turns a stored edge's length into a cost
 * scaled by the start node's distance to the end node.
 */
package alignment;

import graph.GraphEdge;
import graph.GraphNode;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class AlignmentMatchGraph {
    /**
     * Key is the node's generateKey, e.g. "307" for model 3 patch 7.
     */
    protected HashMap<String, AlignmentMatchNode> nodeMap = new HashMap<String, AlignmentMatchNode>();
    /**
     * An edge between nodes 307 and 105 is stored under "105 307", whichever end comes first.
     */
    protected HashMap<String, AlignmentMatchEdge> edgeMap = new HashMap<String, AlignmentMatchEdge>();

    @SuppressWarnings("unchecked")
    public void addNode(AlignmentMatchNode node) {
        // A node with the same key replaces the earlier entry in the map.
        nodeMap.put(node.generateKey(), node);
    }

    public void addNodes(AlignmentMatchNode[] nodes) {
        for(int i=0;i<nodes.length;i++) {
            nodeMap.put(nodes[i].generateKey(), nodes[i]);
        }
    }

    /**
     * Detaches every edge touching the node before dropping the node, so no stored edge keeps
     * pointing at it.
     */
    public AlignmentMatchNode removeNode(int index) {
       AlignmentMatchNode node = getNode(index);
       // removal of node requires not only removing node from list,
       // but all edges adjacent to node as well ...
       if (node.getConnectedEdges().length>0) {
           AlignmentMatchEdge[] connectedEdges = (AlignmentMatchEdge[])node.getConnectedEdges();
           for(int i=0;i<connectedEdges.length;i++) {
               removeEdge(connectedEdges[i]);
           }
       }
       // String.valueOf(index) is the same key that generateKey(index) builds.
       return nodeMap.remove(String.valueOf(index));
    }

    public void removeNode(int modelIndex, int patchIndex) {
        // Combines the pair into the single index, e.g. model 2 patch 5 gives 205.
        removeNode(AlignmentMatchNode.generateIndex(modelIndex, patchIndex));
    }

    public AlignmentMatchNode removeNode(AlignmentMatchNode node) {
        return removeNode(node.getIndex());
    }

    public boolean containsNode(int index) {
        return getNode(index) != null;
    }

    public boolean containsNode(int modelIndex, int patchIndex) {
        return getNode(modelIndex, patchIndex) != null;
    }

    @SuppressWarnings("unchecked")
    public boolean containsNode(AlignmentMatchNode node) {
        // Matching is by index only, so a different node object with the same index counts as
        // present.
        AlignmentMatchNode myNode = nodeMap.get(AlignmentMatchNode.generateKey(node.getIndex()));
        return myNode != null;
    }

    @SuppressWarnings("unchecked")
    public AlignmentMatchNode getNode(int index) {
        return nodeMap.get(AlignmentMatchNode.generateKey(index));
    }

    @SuppressWarnings("unchecked")
    public AlignmentMatchNode getNode(int modelIndex, int patchIndex) {
        return nodeMap.get(AlignmentMatchNode.generateKey(modelIndex, patchIndex));
    }

    public Collection getNodes() {
        // HashMap.values() is a live view backed by the map, so later additions and removals show
        // through it.
        return nodeMap.values();
    }

    @SuppressWarnings("unchecked")
    public AlignmentMatchEdge addEdge(AlignmentMatchEdge edge) {
        // Both end nodes record the edge before it is stored, keeping node adjacency and edgeMap
        // in step.
        GraphNode[] endpoints = edge.getGraphNodes();
        endpoints[0].addEdge(edge);
        endpoints[1].addEdge(edge);

        String keyVal = edge.generateKey();
        // Returns the edge previously stored under the same endpoint key, or null if there was
        // none.
        return edgeMap.put(keyVal, edge);
    }

    /**
     * Same steps as addEdge for each element, but replaced edges are not returned.
     */
    public void addEdges(AlignmentMatchEdge[] edges) {
        for(int i=0;i<edges.length;i++) {
            GraphNode[] endpoints = edges[i].getGraphNodes();
            endpoints[0].addEdge(edges[i]);
            endpoints[1].addEdge(edges[i]);

            String keyVal = edges[i].generateKey();
            edgeMap.put(keyVal, edges[i]);
        }
    }

    @SuppressWarnings("unchecked")
    public AlignmentMatchEdge removeEdge(AlignmentMatchEdge edge) {
        // Unlinks the edge from both ends first, then drops it from the map and returns the stored
        // edge with that key, or null.
        GraphNode[] twoEnds = edge.getGraphNodes();
        twoEnds[0].removeEdge(edge);
        twoEnds[1].removeEdge(edge);
        String keyVal = edge.generateKey();
        AlignmentMatchEdge e = edgeMap.remove(keyVal);
        return e;
    }

    public AlignmentMatchEdge removeEdge(AlignmentMatchNode start, AlignmentMatchNode end) {
        AlignmentMatchEdge edge = getEdge(start, end);
        return removeEdge(edge);
    }

    public AlignmentMatchEdge removeEdge(int modelIndex0, int patchIndex0, int modelIndex1, int patchIndex1) {
        AlignmentMatchEdge edge = getEdge(modelIndex0, patchIndex0, modelIndex1, patchIndex1);
        return removeEdge(edge);
    }

    public AlignmentMatchEdge removeEdge(int start, int end) {
        AlignmentMatchEdge edge = getEdge(start, end);
        return removeEdge(edge);
    }

    public boolean containsEdge(AlignmentMatchEdge edge) {
        return getEdge(edge) != null;
    }

    public boolean containsEdge(AlignmentMatchNode start, AlignmentMatchNode end) {
        return getEdge(start, end) != null;
    }

    public boolean containsEdge(int modelIndex0, int patchIndex0, int modelIndex1, int patchIndex1) {
        return getEdge(modelIndex0, patchIndex0, modelIndex1, patchIndex1) != null;
    }

    public boolean containsEdge(int start, int end) {
        return getEdge(start, end) != null;
    }

    /**
     * Looks up by endpoint key, so the result may be a different object with the same two indices.
     */
    public AlignmentMatchEdge getEdge(AlignmentMatchEdge edge) {
        String keyVal = edge.generateKey();
        return edgeMap.get(keyVal);
    }

    public AlignmentMatchEdge getEdge(AlignmentMatchNode start, AlignmentMatchNode end) {
        return getEdge(start.getIndex(), end.getIndex());
    }

    public AlignmentMatchEdge getEdge(int modelIndex0, int patchIndex0, int modelIndex1, int patchIndex1) {
        // Returns null unless both nodes are present; only then is the edge key built from their
        // indices.
        AlignmentMatchNode node0 = nodeMap.get(AlignmentMatchNode.generateKey(modelIndex0, patchIndex0));
        AlignmentMatchNode node1 = nodeMap.get(AlignmentMatchNode.generateKey(modelIndex1, patchIndex1));
        if (node0 != null && node1 != null) {
            return getEdge(node0, node1);
        }
        return null;
    }

    public AlignmentMatchEdge getEdge(int start, int end) {
        String keyVal = null;
        // Argument order does not matter because the edge key sorts the indices, so (105, 307) and
        // (307, 105) find the same edge.
        keyVal = AlignmentMatchEdge.generateKey(start, end);
        return edgeMap.get(keyVal);
    }

    public Collection<AlignmentMatchEdge> getEdges() {
        return edgeMap.values();
    }

    public void addDirectRoute(GraphNode start, GraphNode end, double distance) {
    }

    /**
     * Cost is length * (1 + d), where d is the start node's getDistance to the end node's index;
     * e.g. length 2 and d 0.5 give 3.
     */
    public float getDistance(AlignmentMatchNode start, AlignmentMatchNode end) {
        AlignmentMatchEdge edgeVal = getEdge(start, end);

        if (edgeVal != null) {
            // the edge length is added to the edge length scaled by the node's match distance
            System.out.println("getting length of edge {" + edgeVal + "} = " + edgeVal.getLength());
            // getNode(start.getIndex()) reads the node stored in this graph, not the argument
            // itself.
            return edgeVal.getLength() + edgeVal.getLength() * getNode(start.getIndex()).getDistance(end.getIndex());
        }

        System.out.println("getDistance()::Edge {" + AlignmentMatchEdge.generateKey(start.getIndex(), end.getIndex()) + "} not found!");
        // A missing edge is reported to the caller as an exception.
        throw new IllegalArgumentException("getDistance()::Edge {" + AlignmentMatchEdge.generateKey(start.getIndex(), end.getIndex()) + "} not found!");
    }
    
    @SuppressWarnings("unchecked")
    public Iterator getGraphNodeIterator() {
        // Iterates live over the node map's values in hash order.
        return (Iterator)nodeMap.values().iterator();
    }
    
    public Enumeration getGraphNodeEnumeration() {
        return null;
    }
    
    @SuppressWarnings("unchecked")
    public Iterator getGraphEdgeIterator() {
        System.out.println("There are " + edgeMap.size() + " edges.");
        // Logs the edge count on every call before handing out the iterator.
        return (Iterator)edgeMap.values().iterator();
    }
    
    public AlignmentMatchNode[] getDestinations(AlignmentMatchNode node) {
        return (AlignmentMatchNode[])node.getDestinations();
    }

    public int getNumberOfNodes() {
        return nodeMap.size();
    }

    public int getNumberOfEdges() {
        return edgeMap.size();
    }

    public AlignmentMatchNode[] getPredecessors(AlignmentMatchNode node) {
        return (AlignmentMatchNode[])node.getDestinations();
    }

    public int size() {
        return nodeMap.size();
    }

    public void clear() {
        // Only the two maps are emptied; removeEdge is not called on any node.
        nodeMap.clear();
        edgeMap.clear();
    }
    
    @Override
    public String toString() {
        String str = new String("Digraph contents :\n");
        // Output lists all nodes, then all edges, each in hash-map order.
        GraphNode[] nodes = nodeMap.values().toArray(new GraphNode[0]);
        str += "Nodes = :\n";
        for(int i=0;i<nodes.length;i++) {
            str += nodes[i].toString();
        }
        GraphEdge[] edges = edgeMap.values().toArray(new GraphEdge[0]);
        str += "Edges = :\n";
        for(int i=0;i<edges.length;i++) {
            str += edges[i].toString();
        }
        return str;
    }
    
}
