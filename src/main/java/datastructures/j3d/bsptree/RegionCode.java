package datastructures.j3d.bsptree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import datastructures.j3d.bsptree.Plane.Orientation;

//This should pack the bit of the bsp descent into 64 bit.
//Should things be facotred around to have a ReginoOfSpace obj, and also the set of planes collocated by intersection, 
//then turned into a Region as part of that. 
public class RegionCode implements Comparable<RegionCode>{
	/**
	 * The empty region is represented by null, so callers must check for null before using a
	 * returned code.
	 */
	static final RegionCode EMPTY_REGION = null;
	static final long REGIONCODE_EMPTY = 0;
	static final int NUMBITS = 64;
	/**
	 * The low 32 bits mark which planes of the polygon's division list are used; the high 32 bits
	 * hold the matching orientation flips.
	 */
	static final int POS_OF_ORIENTATION_BIT_0 = 64/2;
	static final int NUM_ORIENTATION_BITS = 32;
	static final int MAX_DIVISIONS = 32;
	static final int MAX_ORIENTATIONS = 32;

	long value;
	
	public RegionCode(){
		value = REGIONCODE_EMPTY;
	}
	public RegionCode(long value){
		this.value = value;
	}
	
	RegionCode copySelf(){
		return new RegionCode(value);
	}
	
	void copyCode(int planeIdx, RegionCode src){
		int indexCodeVal =src.getPlane(planeIdx);
		int flipCodeVal = src.getOrientationFlip(planeIdx);
		
		
		// Copies both the plane bit and the flip bit for one plane index from src, clearing them
		// here when they are clear in src.
		setPlane(planeIdx, indexCodeVal == 1);
		setOrientationFlip(planeIdx, flipCodeVal == 1);
		
	}
	
	int getBit(int index){
		return (int)((value >>  index) & 1);
	}
	void setBit(int index){
		// The shift uses a long constant, so indices 32 to 63 reach the upper half of the value.
		value |= 1L << index;
	}
	void unsetBit(int index){
		value &=  ~(1L << index);
	}
	

	int getOrientationFlip(int index){
		return getBit(index+POS_OF_ORIENTATION_BIT_0);
	}
	
	int getPlane(int index){
		return getBit(index);
	}
	
	void setOrientationFlip(int index, boolean value){
		if(value){
			setBit(index+POS_OF_ORIENTATION_BIT_0);
		}else{
			unsetBit(index+POS_OF_ORIENTATION_BIT_0);
		}
	}
	
	void setPlane(int index, boolean value){
		if(value){
			setBit(index);
		}else{
			unsetBit(index);
		}
	}
		
	
	void addOrientationFlip(int index){
		setOrientationFlip(index, true);
	}
	
	void addPlanarSubdivision(int index){	
		setPlane(index, true);
	}

	boolean isEmpty(){
		return value == REGIONCODE_EMPTY;
	}
		
	ArrayList<Boolean> regionCodeToOrientationList(PPT_Polygon poly){
		ArrayList<Boolean> orientationList = new ArrayList<Boolean>();	
		// Gives one entry per division of poly, at most 32, true where the orientation flip bit is
		// set.
		for(int i=0;i<MAX_ORIENTATIONS && i<poly.divisions.size();i++){
			
			if(getOrientationFlip(i) == 1){
				orientationList.add(true);
			}else{
				orientationList.add(false);
			}
		}
		return orientationList;
	}
	//Tenative API.
	static RegionCode planeListToRegionCode(ArrayList<PPT_Polygon.OrientedPlane> bspDivisions, PPT_Polygon poly){	
		//Add planes from newPolygon that are needed to make this regionCode
		RegionCode regionCode = new RegionCode(0x0L);
		// More than 32 divisions cannot fit in the 32 plane bits, so this ends the program.
		if(poly.divisions.size() > MAX_DIVISIONS){
			System.out.println("Too many subdivisions required (" + poly.divisions.size() + "). Cannot reliably encode more than " + MAX_DIVISIONS + " subdivisions.");
			System.exit(0);
		}
		
		//for all the bsp planes, add the plane and its orientation flip to the code
		for(int planeIdx=0;planeIdx < bspDivisions.size();planeIdx++){
			PPT_Polygon.OrientedPlane op = bspDivisions.get(planeIdx);
			Orientation side = Orientation.UNKNOWN;
			
			//Left is left, right is right, coincident is right...
			//plus <-> plus, minus <-> minus, coincident -> plus
			if(side == Orientation.UNKNOWN){
				int polyListPlaneIndex = poly.divisions.indexOf(op.p);
				// A plane missing from poly.divisions gives index -1; the bit shift then uses 63,
				// which sets the top flip bit.
				if(polyListPlaneIndex == -1 ){
					System.out.println("ERROR bad query plane");
				}
				regionCode.addPlanarSubdivision(polyListPlaneIndex);
				if(op.negate){
					regionCode.addOrientationFlip(polyListPlaneIndex);
				}
			}else if(side == Orientation.OUTSIDE){
				return EMPTY_REGION;
			}
		}
		if(regionCode.isEmpty()){
		}
		return regionCode;
	}	
	@Override
	public int hashCode(){
		return Long.valueOf(value).hashCode();
	}
	@Override
	public boolean equals(Object o){
		if(!(o instanceof RegionCode)) return false;
		// Two codes are equal exactly when their 64-bit values are equal, in line with hashCode.
		return this.compareTo((RegionCode)o) == 0;
	}
	public int compareTo(RegionCode o) {
		return Long.compare(this.value, o.value);
	}
	
	static class BSPPathElement{
		PPT_Node node;
		Boolean followPlusChild;
		
		BSPPathElement(PPT_Node node, Boolean plusChild){
			this.node = node;
			this.followPlusChild = plusChild;
		}
	}
	
	static RegionCode nodeToRegionCode(PPT_Node node, PPT_Polygon poly){
		if(node == null){
			return EMPTY_REGION; //return a no-region region.  'Empty set'
		}
		
		ArrayList<PPT_Polygon.OrientedPlane> clippingPlanes = new ArrayList<PPT_Polygon.OrientedPlane>();;
		Deque<BSPPathElement> bspPath = getTreePath(node);
		//in path needs two data items, being which plane was followed and was it the plus child.
		
		//get list of planes that define region
		for(BSPPathElement pathElement: bspPath){
			PPT_Node pathnode = pathElement.node;
			Plane p = pathnode.h;
			boolean plusSide = pathElement.followPlusChild;
			PPT_Polygon.OrientedPlane op = new PPT_Polygon.OrientedPlane(p,plusSide);
			Orientation o = Orientation.UNKNOWN;
			
			if(o == Orientation.UNKNOWN){
				// Each path plane is stored with its side inverted relative to the child that was
				// followed.
				clippingPlanes.add(new PPT_Polygon.OrientedPlane(p,!plusSide));
			}else if((o == Orientation.OUTSIDE && plusSide == false || (o == Orientation.INSIDE && plusSide == true))){
				return EMPTY_REGION; //return a no-region region.  'Empty set'
			}
		}
		
		//calculate regionCode
		RegionCode regionCode = planeListToRegionCode(clippingPlanes, poly);
		return regionCode;
	}
	
	static Deque<BSPPathElement> getTreePath(PPT_Node node){
		Deque<BSPPathElement> treePath = new ArrayDeque<BSPPathElement>();
		
		if(node != null){
			PPT_Node cNode = node;
			PPT_Node pNode = node.parent;
			while(pNode != null){		//what about the (unexpected) case where the node is a different tree.  Or is this what we want?
				// push puts each ancestor at the front, so iteration runs from the root down to
				// the node. The flag is true when the step went to the outside child.
				treePath.push(new BSPPathElement(pNode, cNode == pNode.outside));
				pNode = pNode.parent;
				cNode = cNode.parent;
			}			
		}
		return treePath;
	}
	@Override
	public String toString(){
		final String formatStr =  "%64s";
		String str  = String.format(formatStr, Long.toBinaryString(value)).replace(' ', '0');
		// Splits the 64 zero-padded bits into the flip half and the plane half, with the
		// higher-order bits first.
		str = str.substring(0,NUMBITS/2) + " " +str.substring(NUMBITS/2,NUMBITS);
		return str;
	}

}
