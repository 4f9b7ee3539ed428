package gartevia;

import graph.GraphNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import math.Matrix;

/** A PotSherdGraphNode represents a graph structure of pairwise geometric relationship costs between each PotSherd. 
 *
 */
public class PotSherdGraphNode extends PuzzleFragmentGraphNode implements Serializable
{
	// Encapsulates a node in a graph
	
	// specific instance variables
	int sequence_number;
	
	// connections which break a curve to combine two PotSherdGraphNodes
	Map pieceConnectionsBreakCurveLength = null;

	// Probabilistic Models of Surface Pieces
    PieceDistribution pieceModel;
	
	private static final long serialVersionUID = 3342850195565366153L;

	public PotSherdGraphNode( int sequence_number ) { 
		
	    super();
	    
	    this.sequence_number = sequence_number;

		pieceConnections			= new TreeMap();
		pieceConnectionsBreakCurveLength	= new TreeMap();
		pieceCosts		= new TreeMap();
	}

	// Copy Constructor
	public PotSherdGraphNode( PotSherdGraphNode copyMe )
	{
	    // The source's own maps are never touched; entries are copied into fresh or inherited
	    // maps, so later puts on either node do not show in the other.
	    sequence_number = copyMe.getIndex();

		if ( this.pieceConnections == null ) this.pieceConnections = new TreeMap();
		if ( this.pieceConnectionsBreakCurveLength == null ) this.pieceConnectionsBreakCurveLength = new TreeMap();
		if ( this.pieceCosts == null ) this.pieceCosts = new TreeMap();

	    this.pieceConnections.putAll( copyMe.pieceConnections );
	    this.pieceConnectionsBreakCurveLength.putAll( copyMe.pieceConnectionsBreakCurveLength );
	    this.pieceCosts.putAll( copyMe.pieceCosts );
		
		// The transform is rebuilt through the Matrix copy constructor, so this node keeps its own
		// pieceToworld instead of aliasing the source's.
		this.pieceToworld = new Matrix( copyMe.pieceToworld );
	}
		
	public int getSequenceNumber() { return sequence_number; }
	
	/** Returns the "index" for this GraphNode (used in indexing arrays of GraphNodes) */
	public int getIndex() { return sequence_number; }
	
	/** Provides an integer hashing function for the object */
	public int hashCode() {
		// The sequence number doubles as hash and array index, so two nodes with the same number
		// collide and compare equal whatever their maps hold.
		return sequence_number;
	}
	
	/** Returns true iff the given node has the same sequence number. */
	public boolean equals( Object o )
	{
		if ( o == null ) return false;
		// Any non-PotSherdGraphNode argument throws ClassCastException here rather than returning
		// false; equality rests only on the sequence number, matching hashCode.
		if( ( (PotSherdGraphNode)o ).getIndex() == sequence_number ) return true;
		else return false;
	}

	public void combineConnections( PotSherdGraphNode node )
	{
		// Merging nodes with different sequence numbers ends the whole JVM; callers must only
		// merge entries for the same node.
		if ( node.sequence_number != this.sequence_number ) {
			System.exit(0);
		}

		// On a shared key the entry from the argument node wins, since putAll overwrites existing
		// values.
		this.pieceConnections.putAll( node.pieceConnections );
		this.pieceConnectionsBreakCurveLength.putAll( node.pieceConnectionsBreakCurveLength );
		this.pieceCosts.putAll( node.pieceCosts );
	}

	/** Defines the "ith" neighbor of the PotSherdGraphNode -- the neighbors must be set in consecutive order */
	public void setNeighbor(int i, int value) {
		if ( pieceConnections != null ) pieceConnections.put(new Integer(i), new Integer(value));
	}

	/** Retrieves the "ith" neighbor of the PotSherdGraphNode */
	public int getNeighbor(int i)
	{
		if ( pieceConnections != null )
			return ((Integer)pieceConnections.get(new Integer(i))).intValue();
		else
			return -1;
	}
	
	/** Sets the neighbors of this PotSherdGraphNode with indexes in the integer array values */
	public void setNeighbors(int[] values) {
		// This replaces the map, so neighbours set earlier through setNeighbor are discarded; each
		// value is stored as both key and value.
		pieceConnections = new TreeMap();
		for (int i=0;i<values.length;i++)
			pieceConnections.put(new Integer(values[i]), new Integer(values[i]));
	}
	
	/** Defines the "ith" lengthBreakCurve of the PotSherdGraphNode corresponding to the neighbors as set by setNeighbor*() */
	public void setNeighborLength(int i, int value) {
		if ( pieceConnectionsBreakCurveLength != null )
			pieceConnectionsBreakCurveLength.put(new Integer(i), new Integer(value));
	}
	
	/** Sets the lengthBreakCurves of this PotSherdGraphNode with values in the integer array values corresponding to the neighbors in setNeighbor*() */
	public void setNeighborsLengths(int[] values) {
		// Each length is keyed by its array index, as in setNeighborLength, so equal lengths stay
		// separate entries and array order is kept.
		pieceConnectionsBreakCurveLength = new TreeMap();
		for (int i=0;i<values.length;i++)
			pieceConnectionsBreakCurveLength.put(new Integer(i), new Integer(values[i]));
	}

	/** Returns an array containing all of the lengthBreakCurve neighbors of the given PotSherdGraphNode */
	public int[] getNeighborsLengths()
	{
		int i;
		if( pieceConnectionsBreakCurveLength != null )
		{
			// Contains pointers to all of the lengthBreakCurves
			Collection pieceletKeys = pieceConnectionsBreakCurveLength.values();
			
			// Convert the keys to an Integer Array
			Integer[] keyValues = (Integer[]) pieceletKeys.toArray(new Integer[0]);
			
			// Convert the Array of Integers to an Array of ints
			int[] returnValues = new int[keyValues.length];
			for (i=0;i<keyValues.length;i++)
				returnValues[i] = keyValues[i].intValue();
			
			// Return the (int) keys
			return returnValues;
		}else
			return null;
	}
	
	/** Retrieves the "ith" lengthBreakCurve of the PotSherdGraphNode corresponding to the neighbors as set by setNeighbor*() */
	public int getNeighborLength(int i)
	{
		if( pieceConnectionsBreakCurveLength != null )
			return ( (Integer)pieceConnectionsBreakCurveLength.get(new Integer(i)) ).intValue();
		else
			return -1;
	}

	/** Defines the "ith" distance of the PotSherdGraphNode with respect to the neighbors as set by setNeighbor*() */
	public void setDistance(int i, double value) {
		if( pieceCosts != null )
			pieceCosts.put(new Integer(i), new Double(value));
	}
	
	/** Returns the distance from this node to the given GraphNode (not supported; always Float.MIN_VALUE) */
	public float getDistance(GraphNode node) {
		return Float.MIN_VALUE;
	}

	
	/** Sets the distances of this node to that of the given double array */
	public void setNeighborDistances(double[] values) {
		System.out.println("Should not use this function!");
		// The process exits before any cost is stored, so the loop below never runs.
		System.exit(0);
		pieceCosts = new TreeMap();

		for (int i=0;i<values.length;i++)
			pieceCosts.put(new Integer(i), new Double(values[i]));
	}

	/** Returns the distances of this node as a double array */
	public double[] getDistances() {
		// Costs come back ordered by their integer keys as set through setDistance.
		if( pieceCosts != null )
		{
			// Contains all of the costs
			Collection pieceletCosts = pieceCosts.values();
			
			// Convert the costs to a Double Array
			Double[] costValues = (Double[]) pieceletCosts.toArray(new Double[0]);
			
			// Convert the Array of Doubles to an Array of doubles
			double[] returnValues = new double[costValues.length];
			for (int i=0;i<costValues.length;i++)
				returnValues[i] = costValues[i].doubleValue();
			
			return returnValues;
		}else
			return null;
	}

	/** Performs the comparison for the purposes of the Comparable interface */
	public int compareTo(Object o) {
		// The argument must be a PotSherdGraphNode or the cast throws; overload resolution sends
		// the call to the typed compareTo, which reports every pair as equal.
		System.out.println("Comparing EuclideanGraphNodes not supported yet!");
		return compareTo((PotSherdGraphNode)o);
	}
	
	/** Performs the comparison for the purposes of the Comparable interface */
	public int compareTo(PotSherdGraphNode c) {
		// YOU MUST FILL THIS IN TO USE PRIORITY_QUEUE
		return 0;
	}

	public String toString(int verbosity)
	{
		String str = new String("");
		if ( this.pieceConnections != null && this.pieceCosts != null &&
			this.pieceConnections.size() > 0 && this.pieceCosts.size() > 0 )
		{
			str += " PotSherdGraphNode sequence_number " + this.sequence_number + " neighbors : [";

			Integer[] connections = (Integer[]) this.pieceConnections.keySet().toArray(new Integer[0]);
			// Break-curve lengths are paired with connections purely by position, which lines up
			// only if both maps hold the same keys; fewer lengths than connections throws
			// ArrayIndexOutOfBoundsException.
			Integer[] connectionLengths = (Integer[]) this.pieceConnectionsBreakCurveLength.values().toArray(new Integer[0]);

			Collection pieceletKeys = this.pieceConnections.values();
			Integer[] keyValues = (Integer[]) pieceletKeys.toArray(new Integer[0]);
			for (int i=0;i<keyValues.length;i++)
			{
				int[] keydecode_SeqNo_Vertex_Segment = Piecelet.decodeKey( connections[i].intValue() );
				int[] decode_SeqNo_Vertex_Segment = Piecelet.decodeKey( keyValues[i].intValue() );

				String piecelet = new String("{" + keydecode_SeqNo_Vertex_Segment[0] + "," +
					keydecode_SeqNo_Vertex_Segment[1] + "," +
					keydecode_SeqNo_Vertex_Segment[2] + "}" );

				String pieceletA = new String("{" + decode_SeqNo_Vertex_Segment[0] + "," +
					decode_SeqNo_Vertex_Segment[1] + "," +
					decode_SeqNo_Vertex_Segment[2] + "}" );

				str += piecelet + "-->" + pieceletA + " " + connectionLengths[i] + " pts, ";
			}
			str += "]" + "\n";
			
			Collection pieceletCosts = this.pieceCosts.values();
			Double[] costValues = (Double[]) pieceletCosts.toArray(new Double[0]);
			str += "PotSherdGraphNodeIndex " + this.sequence_number + " distances : [";
			for (int i=0;i<costValues.length;i++) str += costValues[i] + ", ";
			str += "]" + "\n";

            str += "pieceToworld = [" + this.pieceToworld + "]" + "\n"; 
		}
		
		return str;
	}
	
	/** Dumps the contents of the PotSherdGraphNode to a string */
	public String toString()
	{
		// Line together each neighbor with its respective breakCurveLength specific
		String str = new String("");
		// Empty text is returned unless both connections and costs have at least one entry.
		if ( this.pieceConnections != null && this.pieceCosts != null &&
			this.pieceConnections.size() > 0 && this.pieceCosts.size() > 0 )
		{
			Integer[] connections = (Integer[]) this.pieceConnections.keySet().toArray(new Integer[0]);
			Integer[] connectionLengths = (Integer[]) this.pieceConnectionsBreakCurveLength.values().toArray(new Integer[0]);

			Collection pieceletKeys = this.pieceConnections.values();
			Integer[] keyValues = (Integer[]) pieceletKeys.toArray(new Integer[0]);
			for (int i=0;i<keyValues.length;i++)
			{
				int[] keydecode_SeqNo_Vertex_Segment = Piecelet.decodeKey( connections[i].intValue() );
				int[] decode_SeqNo_Vertex_Segment = Piecelet.decodeKey( keyValues[i].intValue() );

				String piecelet = new String("{" + keydecode_SeqNo_Vertex_Segment[0] + "," +
					keydecode_SeqNo_Vertex_Segment[1] + "," +
					keydecode_SeqNo_Vertex_Segment[2] + "}" );

				String pieceletA = new String("{" + decode_SeqNo_Vertex_Segment[0] + "," +
					decode_SeqNo_Vertex_Segment[1] + "," +
					decode_SeqNo_Vertex_Segment[2] + "}" );

				str += piecelet + "-->" + pieceletA + " " + connectionLengths[i] + " pts, ";
			}
			
			Collection pieceletCosts = this.pieceCosts.values();
			Double[] costValues = (Double[]) pieceletCosts.toArray(new Double[0]);
		}
		
		return str;
	}

	/** Retrieves the connections for this PotSherdGraphNode */
	public int[] getConnections()
	{
		int i;
		// The keys are returned, not the neighbour values, in ascending order.
		if( pieceConnections != null )
		{
			// Contains all of the connection keys
			Integer[] keyValues = (Integer[]) pieceConnections.keySet().toArray(new Integer[0]);
			
			// Convert the Array of Integers to an Array of ints
			int[] returnValues = new int[keyValues.length];
			for (i=0;i<keyValues.length;i++)
				returnValues[i] = keyValues[i].intValue();
			
			return returnValues;
		}else
			return null;
	}
	
   
}
