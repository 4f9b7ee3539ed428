package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Collections;

//TODO: This should be testable, with a method/constructor for breaking the planes on points
public class RegionOfPlanes {

	ArrayList<PolygonOfPlanes> bounds;			//each polygonofplanes needs to know what it is on the positive and negative side of.

	private enum Side{
		plus, //on the plus side,i.e., h(x) = +1 
		minus //on negative side, i.e., , h(x) = -1
	}

	RegionOfPlanes(BSPNode node){
		ArrayList<Plane> halfSpaceList = new ArrayList<Plane>();
		ArrayList<Side> sideList = new ArrayList<Side>();

		// Walks from the node up to the root, recording each parent's plane and which side the
		// node lies on. The lists are reversed afterwards so they run from the root down.
		while(node.parent!=null){
			BSPNode pnode = node.parent;

			if(node == pnode.inside)
				sideList.add(Side.minus);
			else
				sideList.add(Side.plus);

			halfSpaceList.add(pnode.h);
			node=pnode;
		}
		// The planes and sides are only local here, and bounds is never set.
		Collections.reverse(halfSpaceList);
		Collections.reverse(sideList);

	}

}
