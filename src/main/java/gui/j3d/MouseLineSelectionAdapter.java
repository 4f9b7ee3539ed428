package gui.j3d;

import algorithms.LineAlgorithms;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * This class will select a single mesh edge.
 */
public class MouseLineSelectionAdapter extends MousePointSelectionAdapter
{
	/**
	 * @param branchGroup
	 * @param canvas3D
	 */
	public MouseLineSelectionAdapter(BranchGroup branchGroup, Renderer canvas3D)
	{
		super(branchGroup, canvas3D);
	}

	
	/* (non-Javadoc)
	 * @see gui.j3d.MousePointSelectionAdapter#processPickInfoArray(javax.media.j3d.PickInfo[])
	 */
	void processPickInfoArray(PickInfo[] pickResultArray)
	{
		boolean optVerbose = true;

    	if(pickResultArray != null)
    	{    	
    		PickInfo pickResult = pickResultArray[0];
		
			Node j3dNode = pickResult.getNode();
			if(j3dNode instanceof DynamicShape3D)
			{
				selectedShape = (Shape3D)j3dNode;
				selectedBG = MouseSelectionAdapter.getBranchGroupFromSceneGraphPath(pickResult.getSceneGraphPath());
				selectedGeometry = (IndexedGeometryArray)selectedShape.getGeometry(0);
				intersectionPoint = pickResult.getClosestIntersectionPoint();
			}
			
			// selectedBG carries over from an earlier pick when the hit node is not a
			// DynamicShape3D, so the current hit node's type is tested as well.
			if(j3dNode instanceof DynamicShape3D && selectedBG != null && selectedGeometry instanceof IndexedGeometryArray)
			{       
				IndexedGeometryArray igeom = selectedGeometry;
		
				// Get the 3D points of the geometry into an array
				Point3d[] coordinates = new Point3d[igeom.getVertexCount()];
				for (int k = 0; k< igeom.getVertexCount(); k++)
				{
				coordinates[k] = new Point3d();
				}
				Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
				for (int k = 0; k< igeom.getVertexCount(); k++)
				{
				normals[k] = new Vector3f();
				}
				
				Java3DGeometryUtils.universalGetCoordinates(coordinates,normals,igeom);
				
				/* This is the only way to get the vertex indices of the
				 * triangle we've clicked on, gotta say!
				 * */
				PickInfo.IntersectionInfo[] intersectionInfos =
					pickResult.getIntersectionInfos();
				
				int[] vertexIndices = null;
				if(intersectionInfos.length > 0)
					vertexIndices =
						intersectionInfos[0].getVertexIndices();
				
				
				int[] coordIndices = new int[igeom.getIndexCount()];
				igeom.getCoordinateIndices(0,coordIndices);
				
				Point3d[] polygonCoords = new Point3d[vertexIndices.length];
				int[] polygonCoordIndices = new int[vertexIndices.length];
				
				for (int ii=0; ii<vertexIndices.length; ii++)
				{
					// Intersection vertex indices point into the index array, so they go through
					// coordIndices to reach real coordinate indices; for a triangle, three
					// entries.
					polygonCoordIndices[ii] = coordIndices[vertexIndices[ii]];
					polygonCoords[ii] = coordinates[polygonCoordIndices[ii]];
				}

				int minIndex1 = findMinLineDistanceIndex(polygonCoords,intersectionPoint);
				selectedIndices.add(new Integer(polygonCoordIndices[minIndex1]));
				// The selected edge runs from the closest edge's start vertex to the next vertex
				// around the hit polygon, wrapping from the last vertex to the first.
				selectedIndices.add(new Integer(
						polygonCoordIndices[(minIndex1+1)%vertexIndices.length]));
				minIndex1 = findMinPointDistanceIndex(polygonCoords,intersectionPoint);
				closestMeshVertex = polygonCoords[minIndex1];
				
				if (optVerbose)
				{
					System.out.print("hit mesh edge w/ coordinate indices = {");
					Iterator indexIter = selectedIndices.iterator();
					while(indexIter.hasNext())
					{
						Integer indexVal = (Integer)indexIter.next();
						System.out.print(indexVal + ",");
					}
					
					System.out.println("}");
				}
			}
			else
			{
				System.out.println("No intersections found");
			}
    	}
    }
	
	/**
	 * @param coordinates
	 * @param queryPt
	 * @return index of the start vertex of the closest edge
	 */
	public static int findMinLineDistanceIndex(Point3d[] coordinates, Point3d queryPt)
	{
        double distPntToLine;

		// Float.MAX_VALUE is the start value, so with no coordinates, or with every distance at or
		// above it, index 0 is returned.
		double minDist = Float.MAX_VALUE;
		int ii, minDistIndex = 0;
		for (ii=0; ii<coordinates.length; ii++)
		{
			double[] distAndParam = LineAlgorithms.pointToLineDistance(queryPt,coordinates[ii],
					coordinates[(ii+1)%coordinates.length]);
			distPntToLine = distAndParam[0];
			
			// Strict less-than keeps the first edge on a tie.
			if (distPntToLine < minDist)
			{
				minDist = distPntToLine;
				minDistIndex = ii;
			}
		}

		return minDistIndex;
	}
}
