package graph;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A component of a graph-based segmentation: the nodes merged so far and the edges inside them.
 * Two components are merged when the edge joining them is shorter than their minimum internal
 * difference.
 */
public class ComponentGraph {
	int index;
	public SortedMapDigraph digraph = new SortedMapDigraph();

	public ComponentGraph(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The smaller of the two components' internal differences, each being the longest edge of its
	 * minimum spanning tree plus k over its number of nodes, so small components merge easily.
	 */
	public static float MinimumInternalDifference(ComponentGraph component1, ComponentGraph component2,
			float k, SortedMapDigraph minTree1, SortedMapDigraph minTree2) {
		// The float division makes small components reach a high threshold. Worked example: with k
		// = 300, a single node with no edges gets 0 + 300.
		float int1 = longestEdge(minTree1) + k / component1.digraph.size();
		float int2 = longestEdge(minTree2) + k / component2.digraph.size();
		return Math.min(int1, int2);
	}

	static float longestEdge(SortedMapDigraph tree) {
		// A tree without edges gives 0.
		float longest = 0f;
		Iterator edgeIter = tree.getEdges().iterator();
		while (edgeIter.hasNext())
			longest = Math.max(longest, ((GraphEdge) edgeIter.next()).getLength());
		return longest;
	}

	/**
	 * Moves the nodes and edges of other into this component and makes this the contents of the
	 * moved nodes. The edges of edgeList that join the two components become internal edges; with
	 * mergeFlag they are also taken out of edgeList. Returns the number of joining edges.
	 */
	public int merge(ComponentGraph other, ArrayList<MeshEdge> edgeList, boolean mergeFlag) {
		Iterator nodeIter = other.digraph.getNodes().iterator();
		while (nodeIter.hasNext()) {
			DefaultGraphNode node = (DefaultGraphNode) nodeIter.next();
			// The moved nodes report this component as their owner. The other component's own
			// graph is left as it is.
			node.setContents(this);
			digraph.addNode(node);
		}
		Iterator edgeIter = other.digraph.getEdges().iterator();
		while (edgeIter.hasNext())
			digraph.addEdge((GraphEdge) edgeIter.next());

		// Nodes were added first, so both ends of a joining edge are now found in this graph.
		int merged = 0;
		Iterator listIter = edgeList.iterator();
		while (listIter.hasNext()) {
			GraphEdge edge = (GraphEdge) listIter.next();
			GraphNode[] nodes = edge.getGraphNodes();
			boolean inOther0 = other.digraph.getNode(nodes[0].getIndex()) != null;
			boolean inOther1 = other.digraph.getNode(nodes[1].getIndex()) != null;
			// A joining edge has exactly one end in other and both ends in this.
			if (inOther0 != inOther1 && digraph.getNode(nodes[0].getIndex()) != null
					&& digraph.getNode(nodes[1].getIndex()) != null) {
				digraph.addEdge(edge);
				merged++;
				if (mergeFlag)
					listIter.remove();
			}
		}
		return merged;
	}
}
