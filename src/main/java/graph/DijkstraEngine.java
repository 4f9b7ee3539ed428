package graph;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Single-source shortest path search over a RoutesMap; one instance keeps its state between calls,
 * so it must not run two searches at once.
 */
public class DijkstraEngine {
	
	/**
	 * Equal to the value getShortestDistance returns for nodes not yet reached.
	 */
	public static final float INFINITE_DISTANCE= Float.MAX_VALUE;
	
	/** Compare two nodes by their shortest distances from the origin node. */
	private final Comparator shortestDistanceComparator = new Comparator(){
		public int compare(Object left, Object right){
			return compare((GraphNode)left,(GraphNode)right);
		}

		private int compare(GraphNode left, GraphNode right){
			float result=getShortestDistance(left)-
				getShortestDistance(right);
			// Ties fall through to compareTo; the TreeSet treats a result of 0 as a duplicate and
			// drops the element.
			int sign=result>0?+1:-1;

			// In case of ties, use the nodes' own ordering.
			return result==0?left.compareTo(right):sign;
		}
	};

	/**
	 * The routes map providing distances between nodes.
	 */
	private final RoutesMap map;

	/**
	 * The collection of nodes to be evaluated, sorted by their shortest
	 * distances from the origin city.
	 */
	private final SortedSet unsettledNodes = new TreeSet ( shortestDistanceComparator );

	/** The collection of already evaluated <code>GraphNode</code>s. */
	private final Set settledNodes = new HashSet();

	/**
	 * The shortest distance from this city to the origin for all
	 * <code>GraphNode</code>s.
	 */
	private final Map shortestDistances = new HashMap();

	/**
	 * The predecessor in the search path for all <code>GraphNode</code>s.
	 */
	private final Map predecessors = new HashMap();

	/**
	 * All edge weights are read from map during relaxation.
	 */
	public DijkstraEngine(RoutesMap map) {
		this.map=map;
	}

	/** Prepare the finder to run a new search. */
	private void init(GraphNode start){
		settledNodes.clear();
		unsettledNodes.clear();
		shortestDistances.clear();
		predecessors.clear();

		// Setting the distance before adding keeps the TreeSet position consistent with the stored
		// distance.
		setShortestDistance(start,0);
		unsettledNodes.add(start);
	}

	/**
	 * Run a search on this digraph model.
	 * 
	 * @param start
	 *            the origin of this search.
	 * @param destination
	 *            the destination of this search.
	 */
	public void execute(GraphNode start, GraphNode destination) {
		System.out.println("DijkstraEngine: Finding shortest path from node "+start.getIndex()+" to node "+destination.getIndex());
		init(start);
		GraphNode current;
		
		// Stops at destination before it is settled, so its distance and predecessor chain are
		// final but other nodes may not be.
		while ((current= extractMin())!=null) {
			// Guards against a node that is already settled being returned again.
			if (isSettled(current)) 
				continue;
			if (current==destination)
				break;
			markSettled(current);
			relaxNeighbors(current);
		}
		
		System.out.println("DijkstraEngine Exiting");
	}

	/**
	 * @return the unsettled node closest to the origin, removed from the
	 * unsettled set, or <code>null</code> if none is left.
	 */
	private GraphNode extractMin(){
		// An empty set means every reachable node has been processed.
		if (unsettledNodes.isEmpty())
			return null;
		GraphNode min=(GraphNode)unsettledNodes.first();
		unsettledNodes.remove(min);
		return min;
	}

	private void relaxNeighbors(GraphNode current){
		GraphNode[] destinations = current.getDestinations();
		for (int i=0;i<destinations.length;i++){
			GraphNode neighbor=destinations[i];
			if (!isSettled(neighbor)){
				// Assumes nonnegative weights; a negative one would break the settled-node
				// guarantee.
				float thisDistance=getShortestDistance(current)+
					map.getDistance(current,neighbor);
				// Strict comparison, so equal-length paths keep the first predecessor found.
				if (getShortestDistance(neighbor)>thisDistance){
					setShortestDistance(neighbor,thisDistance);
					System.out.println("Now processing at distance = "+thisDistance);
					setPredecessor(neighbor,current);
				}
			}
		}
	}

	private void markSettled(GraphNode node){
		settledNodes.add(node);
	}

	private boolean isSettled(GraphNode node){
		return settledNodes.contains(node);
	}

	/**
	 * @return the shortest distance to the origin from this city.
	 */
	public float getShortestDistance(GraphNode city){
		Float distance=(Float)shortestDistances.get(city);
		// Unreached nodes report Float.MAX_VALUE; adding a weight to it saturates at that value or
		// gives infinity.
		return distance==null?Float.MAX_VALUE:distance.floatValue();
	}

	/**
	 * Helper method to set the shortest distance to the origin from this city.
	 * 
	 * @param city
	 *            the subject city.
	 * @param distance
	 *            the shortest distance to the origin from this city.
	 */
	private void setShortestDistance(GraphNode city,float distance){
		// To preserve consistency between the unsorted map and the sorted set
		// we must move the element to have the same order in the set.
		unsettledNodes.remove(city);
		// A node is keyed by index through GraphNode equality, so two node objects with the same
		// index share one entry.
		shortestDistances.put(city,new Float(distance));
		unsettledNodes.add(city);
	}

	/**
	 * Null for the start node and for nodes never reached; follow the chain back from the
	 * destination to rebuild the path.
	 */
	public GraphNode getPredecessor(GraphNode city){
		return (GraphNode)predecessors.get(city);
	}

	private void setPredecessor(GraphNode node, GraphNode predecessor){
		predecessors.put(node,predecessor);
	}
}
