/*
 * Writes the visible part of a PrimitiveGroup tree to a Wavefront OBJ text file. Traversal
 * descends through groups until it reaches one with a terminal child. That group's vertices are
 * moved to world coordinates by composing its transform with each ancestor's, then written as
 * vertex, per-vertex normal and face lines. The index field carries the running vertex count
 * across groups.
 */
package seldetro;

import java.io.File;
import java.io.PrintWriter;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.shapes.PrimitiveGroup;

public class FileExportor 
{
	
	/**
	 * Vertices already written; OBJ face indices are 1-based and count across the whole file, so
	 * each group's local indices are offset by this.
	 */
	private int index;
	public FileExportor()
	{
			
	}
	public void exportGroupAndAllChildren(PrimitiveGroup myGroup, String fileName)
	{
		// Reset so a reused exporter numbers a new file from vertex 1 again.
		index = 0;
		File newFile = new File(fileName);
		try
		{
			PrintWriter output = new PrintWriter(newFile);
			exportGroup(myGroup,output);
			output.close();
		}
		catch(Exception exc)
		{System.out.println("Error writing file.");	exc.printStackTrace();}
	}
	
	private void exportGroup(PrimitiveGroup myGroup, PrintWriter output)
	{
		// An invisible group skips its whole subtree.
		if(!myGroup.isVisible()) return;
		if(myGroup.hasTerminalChild())
		{
			Transform3D globalTran = new Transform3D();
			Transform3D tmpXform = new Transform3D();
			myGroup.getTransform(globalTran);
			PrimitiveGroup parentGroup = (PrimitiveGroup)myGroup.getParent();
			while(parentGroup != null)
			{
				parentGroup.getTransform(tmpXform);
				// Left-multiplying applies each parent's transform after the child's, giving root
				// * ... * parent * own.
				globalTran.mul(tmpXform, globalTran);
				parentGroup = (PrimitiveGroup)parentGroup.getParent();
			}
			
			Point3d[] pts = myGroup.generateVertices();
			Point3i[] tris = myGroup.generateFaces();
			
			for(int i=0; i<pts.length;i++)
			{
				globalTran.transform(pts[i]);
			}
			
			Vector3d[] norms = computeNorms(pts,tris);
			
			for(int i=0; i< pts.length; i++)
			{
				output.println("v "+pts[i].x+" "+pts[i].y+" "+pts[i].z);
				output.println("vn "+norms[i].x+" "+norms[i].y+" "+norms[i].z);
			}
			
			for(int i = 0; i<tris.length; i++)
			{
				// Example: with index 8, local vertex 0 is written as 9.
				output.println("f "+(index+tris[i].x+1)+" "+(index+tris[i].y+1)+" "+(index+tris[i].z+1));
			}
			index+=pts.length;		
		}
		else
		{
			int N = myGroup.numChildren();
			for(int i=0; i<N; i++)
			{
				PrimitiveGroup childGroup = (PrimitiveGroup)myGroup.getChild(i);
				exportGroup(childGroup,output);
			}
		}
	}
	
	/**
	 * Averages the unit normals of the triangles touching each vertex, without renormalising; a
	 * vertex used by no triangle divides zero by zero, giving NaN components.
	 */
	private Vector3d[] computeNorms(Point3d[] pts, Point3i[] tris)
	{
		int N = pts.length; int M = tris.length;
		Vector3d   normal  = new Vector3d();
		Vector3d[] norms   = new Vector3d[N];
		for(int i=0; i<N; i++) norms[i]= new Vector3d();
		double[]   weights = new double[N];
		
		for(int i=0; i<M; i++)
		{
			int idx1 = tris[i].x;
			int idx2 = tris[i].y;
			int idx3 = tris[i].z;
			Vector3d edge1 = new Vector3d(pts[idx2].x - pts[idx1].x, pts[idx2].y - pts[idx1].y, pts[idx2].z - pts[idx1].z );
			Vector3d edge2 = new Vector3d(pts[idx3].x - pts[idx1].x, pts[idx3].y - pts[idx1].y, pts[idx3].z - pts[idx1].z );
			normal.cross(edge1, edge2);
			normal.normalize();
			
			norms[idx1].x += normal.x; norms[idx1].y += normal.y; norms[idx1].z += normal.z; weights[idx1]+=1; 
			norms[idx2].x += normal.x; norms[idx2].y += normal.y; norms[idx2].z += normal.z; weights[idx2]+=1; 
			norms[idx3].x += normal.x; norms[idx3].y += normal.y; norms[idx3].z += normal.z; weights[idx3]+=1; 
		}
		for(int i=0; i<N; i++)
		{
			norms[i].x /=weights[i]; norms[i].y /=weights[i]; norms[i].z /=weights[i];
		}
		return norms;
	}
}
