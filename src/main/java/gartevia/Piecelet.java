package gartevia;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import utils.Java3DUtils;

/**
 * A piecelet locally represents a single match side of a PieceMatch of two
 * mating jigsaw puzzle pieces.
 */
public class Piecelet extends PuzzleFragmentPart implements Serializable
{
	int   sequence_number;  // which pot sherd instance
	int   vertex_index;     // which vertex on that sherd
	int   break_index;      // 0 or 1 -> either side of the vertex
	int   key;              // encoding key

	/**
	 * Object serializer writes out data fields for class.
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(new Integer(sequence_number));
		out.writeObject(new Integer(vertex_index));
		out.writeObject(new Integer(break_index));
		out.writeObject(new Integer(key));
		out.writeObject(myFragment);
	}

	/**
	 * Object deserializer reads in data fields for class.
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		sequence_number = ((Integer) in.readObject()).intValue();
		vertex_index = ((Integer) in.readObject()).intValue();
		break_index = ((Integer) in.readObject()).intValue();
		key = ((Integer) in.readObject()).intValue();
		myFragment = (PotSherd) in.readObject();	
	}

	/**
	 * key -1 marks a piecelet with no encoded identity; the index fields stay 0.
	 */
	Piecelet()
	{
		key = -1;
		myFragment = null;
		
	}

	/**
	 * 
	 * @param sequence_number
	 * @param vertex_index
	 * @param break_index
	 */
	Piecelet(int sequence_number, int vertex_index, int break_index)
	{
		this.sequence_number = sequence_number;
		this.vertex_index = vertex_index;
		this.break_index = break_index;
		// The key is computed once here. The set methods below change the fields without updating
		// it, so getKey then returns the old tuple.
		this.key = computeKey();
		this.myFragment = null;
	}

	/**
	 * Sets the source PotSherd from which this piecelet is derived.
	 * @param piece - the source potsherd this piecelet came from.
	 */
	public void setPotSherd(PotSherd piece)
	{
		myFragment = piece;
	}

	/**
	 * Returns the PotSherd that this piecelet is derived from.
	 * @return - the potsherd
	 */
	public PotSherd getPotSherd()
	{
		return (PotSherd) myFragment;
	}

	/**
	 * Creates a copy of the piecelet that shares the same source potsherd.
	 */
	@Override
	public Piecelet copy()
	{
		Piecelet newPiecelet = new Piecelet(sequence_number, vertex_index, break_index);
		newPiecelet.setPotSherd((PotSherd) myFragment);
		return newPiecelet;
	}

	/**
	 * Same packing as encodeKey. Out-of-range fields wrap silently: sequence numbers keep only 12
	 * bits (0-4095) and vertex indices 5 bits (0-31), so vertex 33 encodes like vertex 1.
	 */
	int computeKey()
	{
		return ((sequence_number&0xFFF)<<6) | ((vertex_index&0x1F)<<1) | (0x1&break_index);
	}

	/**
	 * Encodes an Integer key from a (sequenceNumber_vertexIndex_breakIndex) tuple.
	 * Bits 6-17 hold the sequence number, bits 1-5 the vertex index and bit 0 the break index.
	 * @param sequenceNumber - the index such as interest point 156 that corresponds to piecelet 156
	 * @param vertexIndex - the index of the vertex on the potsherd that is the middle of the piecelet
	 * @param breakIndex - the index as to which side of the vertex point the piecelet curve is on.
	 * @return - (sequenceNumber_vertexIndex_breakIndex) as an encoded Integer key.
	 */
	static public Integer encodeKey(int sequenceNumber, int vertexIndex, int breakIndex)
	{
		return new Integer(((sequenceNumber&0xFFF)<<6) | ((vertexIndex&0x1F)<<1) | (0x1&breakIndex));
	}

	/**
	 * Decodes an Integer key that encodes a (sequenceNumber_vertexIndex_breakIndex) tuple.
	 * Bits 6-17 hold the sequence number, bits 1-5 the vertex index and bit 0 the break index.
	 * @param key - Integer key encoding (sequenceNumber_vertexIndex_breakIndex)
	 * @return - int [] { sequenceNumber, vertexIndex, breakIndex }
	 */
	static public int[] decodeKey(int key)
	{
		int[] decodeSeqNo_VertexNo_SegmentNo = new int[3];
		decodeSeqNo_VertexNo_SegmentNo[0] = ((key >> 6)&0xFFF);
		decodeSeqNo_VertexNo_SegmentNo[1] = ((key >> 1)&0x1F);
		decodeSeqNo_VertexNo_SegmentNo[2] = ((key >> 0)&0x1);
		return decodeSeqNo_VertexNo_SegmentNo;
	}

	public void setSequenceNumber(int seqno)
	{
		sequence_number = seqno;
	}

	public void setVertexIndex(int vertex_index)
	{
		this.vertex_index = vertex_index;
	}

	public void setBreakIndex(int break_index)
	{
		this.break_index = break_index;
	}

	@Override
	public int getKey()
	{
		return key;
	}

	public int getSequenceNumber()
	{
		return sequence_number;
	}

	public int getVertexIndex()
	{
		return vertex_index;
	}

	public int getBreakIndex()
	{
		return break_index;
	}

	public Point3d[] getBreakSegmentPoints()
	{
		return ((PotSherd) myFragment).getBreakSegmentPoints(vertex_index,break_index);
	}

	public Point3d[] getBreakSegmentPoints(int N)
	{
		Point3d[] pts = ((PotSherd) myFragment).getBreakSegmentPoints(vertex_index,break_index);
		if (pts != null)
		{
			if ( pts.length >= N )
			{
				Point3d[] truncatedSegment = new Point3d[N];
				System.arraycopy(pts, 0, truncatedSegment, 0, N);
				return truncatedSegment;
			}
			else
			{
				return null;
			}
		}
		return null;
	}

	public Vector3f[] getBreakSegmentNormals()
	{
		return ((PotSherd) myFragment).getBreakSegmentNormals(vertex_index,break_index);
	}

	public Vector3f[] getBreakSegmentNormals(int N)
	{
		Vector3f[] normals = ((PotSherd) myFragment).getBreakSegmentNormals(vertex_index,break_index);
		if (normals != null)
		{
			if ( normals.length >= N )
			{
				Vector3f[] truncatedSegment = new Vector3f[N];
				System.arraycopy(normals, 0, truncatedSegment, 0, N);
				return truncatedSegment;
			}
			else
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * String representation of a piecelet is simply the key (sequenceNo,vertexNo,segmentNo) tuple.
	 */
	@Override
	public String toString()
	{
		String str = new String("");
		str += "{" + sequence_number + "," + vertex_index + "," + break_index + "}";
		return str;
	}

	/**
	 * Decodes a String key of form "{sequenceNo,vertexNo,segmentNo}"
	 * @param pieceletKey - piecelet key string.
	 * @return - int [] { sequenceNo, vertexNo, segmentNo }
	 */
	static public int[] decodeString(String pieceletKey)
	{
		String decodeStr = pieceletKey.replace('}',' ');
		decodeStr = decodeStr.replace('{',' ');
		decodeStr = decodeStr.trim();
		String[] valueString = decodeStr.split(",");
		int[] seqNo_vertex_segment = new int[3];
		seqNo_vertex_segment[0] = Integer.valueOf(valueString[0]).intValue();
		seqNo_vertex_segment[1] = Integer.valueOf(valueString[1]).intValue();
		seqNo_vertex_segment[2] = Integer.valueOf(valueString[2]).intValue();
		return seqNo_vertex_segment;
	}

	/**
	 * Create a potential match between two surface patches by matching segments of their boundary curves.
	 * The segments are matched at every arc length scale, and the result of the
	 * last scale that produced a match is returned.
	 */
	@Override
	public PuzzleFragmentPair makePuzzleFragmentPair(Map pieces, Map pairMatches, int matchIndex, PuzzleFragmentPart piecepartA, PuzzleFragmentPart piecepartB)
	{
		/**
		 * a PotSherd consists of an array of PotSherdCurve objects of fixed length.
		 * a PotSherdCurve consists of an array of points on the curve, and the curve is
		 * subdivided into Piecelet objects that need to be matched to other Piecelet curve objects.
		 */

		PuzzleFragmentPair bestMatch = null;

		Piecelet pieceletA = (Piecelet) piecepartA;
		Piecelet pieceletB = (Piecelet) piecepartB;

		// The scale loop runs in array order and keeps the last non-null result. Because the match
		// is stored in pairMatches under matchIndex and only replaced by a lower cost, that result
		// holds the cheapest scale found so far.
		int num_samples = 0;
		for ( int currentScale=0; currentScale < SherdPuzzleSolver.min_arc_length_pct.length; currentScale++)
		{
			// The cast truncates: with 20 samples and a scale of 0.5, (20+1)*0.5 = 10.5 gives 10
			// points.
			num_samples = (int)( (SherdPuzzleSolver.num_breakcurve_samples+1) * SherdPuzzleSolver.min_arc_length_pct[currentScale]);
			PuzzleFragmentPair pair = pieceletA.makePuzzleFragmentPair2(pieces, pairMatches, matchIndex, pieceletA, pieceletB, num_samples, SherdPuzzleSolver.min_arc_length_pct[currentScale]);
			if ( pair != null )
			{
				bestMatch = pair;
			}
		}
	
		return bestMatch;
	}


	/**
	 *
	 * @param pieces - hash of pieces in the puzzle used for checking against
	 * @param pairMatches - hash of PieceMatch objects in which to store results
	 * @param matchIndex - index key used to save the pair match result in pairMatches
	 * @param pieceletA - first piecelet object
	 * @param pieceletB - second piecelet object
	 * @param num_samples - size of the piecelet measured in sample points on the piecelet curve
	 * @param scalePct - arc length scale used to normalize the match cost
	 */
	public PuzzleFragmentPair makePuzzleFragmentPair2(Map pieces, Map pairMatches, int matchIndex, Piecelet pieceletA, Piecelet pieceletB, int num_samples, double scalePct)
	{
		PieceMatch pair = null;

		// Both sides are cut to the same length. If either curve is too short, the pair is skipped
		// at this scale and any stored match is left unchanged.
		Point3d[] segmentA_pts = pieceletA.getBreakSegmentPoints(num_samples);
		Vector3f[] segmentA_norms = pieceletA.getBreakSegmentNormals(num_samples);
		
		Point3d[] segmentB_pts = pieceletB.getBreakSegmentPoints(num_samples);
		Vector3f[] segmentB_norms = pieceletB.getBreakSegmentNormals(num_samples);
	
		if ( ((segmentA_pts != null) && (segmentB_pts != null)) &&
			 ((segmentA_norms != null) && (segmentB_norms != null) ))
		{
			Point3d[] segmentA_pts_w_normals = SherdPuzzleSolver.generatePointCloudfromCurveData(segmentA_pts, segmentA_norms, 1.0);
			Point3d[] segmentB_pts_w_normals = SherdPuzzleSolver.generatePointCloudfromCurveData(segmentB_pts, segmentB_norms, 1.0);

			Matrix T_ab_local = SherdPuzzleSolver.matchBreakSegments(segmentA_pts_w_normals, segmentB_pts_w_normals, SherdPuzzleSolver.getDataCenterXYZ(segmentA_pts_w_normals), SherdPuzzleSolver.getDataCenterXYZ(segmentB_pts_w_normals), false);
			double cost_local = SherdPuzzleSolver.computePoseErrorFunction(segmentA_pts_w_normals, segmentB_pts_w_normals, T_ab_local);
			
			// weight the error cost by the length of the curve for normalization
			cost_local /= (2.0*scalePct);

			pair = (PieceMatch) pairMatches.get(new Integer(matchIndex));

			// penalize the match heavily if the two transformed pieces would overlap each other
			if ( SherdPuzzleSolver.detectOverlappedSurfaceMatch(pieceletA, pieceletB, pieces, num_samples, Java3DUtils.convertMatrixToTransform3D(T_ab_local) ) )
			{
				// The match is kept but ranked below any non-overlapping one, since lower cost
				// wins.
				cost_local += 1E20;
			}

			// A new pair is created at the current cost, so the comparison below leaves it
			// unchanged. An existing pair is replaced only by a strictly lower cost.
			if ( pair == null )
			{
				pair = new PieceMatch(pieceletA,pieceletB);
				pair.setTransformation(T_ab_local);
				pair.setCost(cost_local);
				pair.breakLength = num_samples;
				pairMatches.put(new Integer(matchIndex), pair);
			}
			if ( pair.getCost() > cost_local )
			{
				pair.setTransformation(T_ab_local);
				pair.setCost(cost_local);
				pair.breakLength = num_samples;
			}
		}

		return pair;
	}

	/**
	 * Provides the details of a potsherd piecelet as well as the overall piecelet information.
	 * @param verbosity - level to describe (unused)
	 * @return - the key tuple followed by every break segment point and normal.
	 */
	public String toString(int verbosity)
	{
		String str = toString();
		Point3d[] pts = getBreakSegmentPoints();
		Vector3f[] norms = getBreakSegmentNormals();

		for ( int i=0; i < pts.length; i++)
		{
			str += "point[" + i + "] = " + pts[i] + " normal[" + i + "] = " + norms[i] + "\n";
		}
		return str;
	}

	/**
	 * Demonstrates the key round trip: two fixed tuples, then random ones within the field ranges.
	 */
	static public void main(String[] args)
	{
		Random x = new Random();

		int ntests = 1;
		int decodeSeq = 0;
		int decodeVertex = 0;
		int decodeSegment = 0;
		
		int [] test1 = {6, 8};
		int [] test2 = {4, 2};
		int [] test3 = {0, 1};
		
		for ( int i=0; i < test1.length; i++ )
		{
			int seqNo    = test1[i];
			int vertexNo = test2[i]; 
			int breakNo  = test3[i];
		
			Integer key  = Piecelet.encodeKey(seqNo, vertexNo, breakNo);
			System.out.println("SeqNo " + seqNo + " VertexNo " + vertexNo + " BreakNo " + breakNo +  " --> Key " + key);
			
			
			int [] decodeSeq_Vertex_Segment = Piecelet.decodeKey(key);
			decodeSeq = decodeSeq_Vertex_Segment[0];
			decodeVertex = decodeSeq_Vertex_Segment[1];
			decodeSegment = decodeSeq_Vertex_Segment[2];
			
			System.out.println("Key " + key +  " --> SeqNo " + decodeSeq + " VertexNo " + decodeVertex + " BreakNo " + decodeSegment);
		}
		
		for ( int i=0; i < ntests; i++)
		{
			int seqNo = Math.abs(x.nextInt()%256);
			int vertexNo = Math.abs(x.nextInt()%21);
			int breakNo = Math.abs(x.nextInt()%2);
			 
			Integer key = Piecelet.encodeKey(seqNo, vertexNo, breakNo);
			System.out.println("SeqNo " + seqNo + " VertexNo " + vertexNo + " BreakNo " + breakNo +  " --> Key " + key);
			
			int [] decodeSeq_Vertex_Segment = Piecelet.decodeKey(key);
		
			decodeSeq = decodeSeq_Vertex_Segment[0];
			decodeVertex = decodeSeq_Vertex_Segment[1];
			decodeSegment = decodeSeq_Vertex_Segment[2];
			
			System.out.println("Key " + key +  " --> SeqNo " + decodeSeq + " VertexNo " + decodeVertex + " BreakNo " + decodeSegment);
		}
	}
}
