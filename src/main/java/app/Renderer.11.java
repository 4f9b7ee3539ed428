package app;
import datastructures.SceneFile;
import datastructures.SharpGeometryInfo;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;
import math.Matrix;

import shapes.ColorCube;
import shapes.ColorPlane;
import utils.Java3DGeometryUtils;

import view.VUniverse;

public class Renderer extends Canvas3D
{
// Class Members
	private VUniverse universe3D; 	// View Universe for scene graph

	public MatrixStream convertDatasetToMatrixStream(int setnum, boolean transformed)
	{
		GeometryArray geom = null;
		int totalpoints = 0;
		// This flag is never reset between shapes, so after one shape with normals, later shapes
		// also get normal arrays allocated and filled.
		boolean hasNormals = false;
		boolean []repeat = null;	
		int numrepeats = 0;
		Matrix points = null;
		Matrix pnormals = null;
		Vector MatrixVector = new Vector();
		Vector IdentifierVector = new Vector();

		Point3d []coordinates = null;
		Vector3f []normals = null;
		Point3d coordinate = new Point3d();
		Vector3f normal = new Vector3f();

		// Returns null when no branch carries the dataset number, and saveGroup then fails on the
		// null group.
		BranchGroup branchParent = searchTree(setnum);
		Vector shapeVector = saveGroup(branchParent);

		// Collect the point and normal matrices of every shape in the dataset.
		for (int i=0; i<shapeVector.size(); i++)
		{
			// Reset per shape so a shape without normals does not reuse the previous shape's
			// normal matrix or repeat count.
			pnormals = null;
			numrepeats = 0;
			Object userdata = ((Shape3D)shapeVector.elementAt(i)).getUserData();
			if ( userdata != null && userdata instanceof SharpGeometryInfo)
			{
				SharpGeometryInfo geominfo = (SharpGeometryInfo)userdata;
			}
			geom = (GeometryArray)((Shape3D)shapeVector.elementAt(i)).getGeometry();

			String className = new String(geom.getClass().toString());
			System.out.println("Class of geom being saved is " + className);

			if ( (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS )
				hasNormals = true;
			// Arrays to be filled with the shape's coordinates and normals
			coordinates = new Point3d[geom.getVertexCount()];
			for (int j=0; j<geom.getVertexCount(); j++)
				coordinates[j] = new Point3d();

			if (hasNormals)
			{
				normals = new Vector3f[geom.getVertexCount()];
				for (int j=0; j<geom.getVertexCount(); j++)
					normals[j] = new Vector3f();
			}

			// The arrays must be allocated before this call, which fills them in place; normals
			// stays null until a shape with normals is seen.
			Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);
		
			// Since the geometry may contain repeat coordinates, the number of unique
			// coordinates may not directly be equal to the vertex count. I must search
			// for repeats and write the 2D coordinate array with only unique values.

			if (geom instanceof IndexedGeometryArray)
			{
				totalpoints = geom.getVertexCount();
				System.out.println("Saving Shape3D to datafile. Object has " + totalpoints + " unique points.");

				points = new Matrix(geom.getVertexCount(), 3);
				// getLocalToVworld requires the shape to be live, or compiled with
				// ALLOW_LOCAL_TO_VWORLD_READ.
				Transform3D TotalXForm = new Transform3D();
				((Shape3D)shapeVector.elementAt(i)).getLocalToVworld(TotalXForm);

				for (int j=0; j<geom.getVertexCount(); j++)
				{
					coordinate.x = coordinates[j].x;
					coordinate.y = coordinates[j].y;
					coordinate.z = coordinates[j].z;
					if (transformed)
						TotalXForm.transform(coordinate);
					points.data[j][0] = coordinate.x;
					points.data[j][1] = coordinate.y;
					points.data[j][2] = coordinate.z;
				}

				if ( (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS )
				{
					pnormals = new Matrix(geom.getVertexCount(), 3);
					for (int j=0; j<geom.getVertexCount(); j++)
					{
						normal.x = normals[j].x;
						normal.y = normals[j].y;
						normal.z = normals[j].z;
						if (transformed)
							TotalXForm.transform(normal);
						pnormals.data[j][0] = normal.x;
						pnormals.data[j][1] = normal.y;
						pnormals.data[j][2] = normal.z;
					}
				}
			}
	
			else if (geom instanceof GeometryArray)	
			{
				// Any non-indexed geometry lands here; only a TriangleArray gets the duplicate
				// scan, so for other types every entry stays false and all vertices are written.
				repeat = new boolean[geom.getVertexCount()];	
				for (int j=0; j<repeat.length; j++)
					repeat[j] = false;	
	
				System.out.println("Removing possibly redundant coordinates from geometry structure.");
				if (geom instanceof TriangleArray)
				{
					for (int j=0; j<coordinates.length; j++)
					{
						if (!repeat[j])
						{
							// Only later vertices are compared, and vertices already marked as
							// repeats are skipped as anchors, so each duplicate is counted once.
							// Exact equality is used, so vertices differing by rounding are kept.
							// The scan costs O(n^2) in the vertex count.
							for (int k=(j+1); k<coordinates.length; k++)
							{	
								if (coordinates[j].equals(coordinates[k]))		
								{	
									numrepeats++;
									repeat[k] = true;	
								}
							}
						}
					}
				}	
				System.out.println("Found " + numrepeats + " repeated coordinates.");
					
				// Worked example: a 36-vertex TriangleArray cube with 8 distinct corners yields 28
				// repeats and 8 unique points.
				totalpoints = geom.getVertexCount() - numrepeats;
				System.out.println("Saving Shape3D to datafile. Object has " + totalpoints + " unique points.");

				// The matrix keeps one row per vertex, not per unique point. Rows of repeated
				// vertices stay unwritten, so a consumer must not read totalpoints as the row
				// count.
				points = new Matrix(geom.getVertexCount(), 3);
				Transform3D TotalXForm = new Transform3D();
				((Shape3D)shapeVector.elementAt(i)).getLocalToVworld(TotalXForm);

				for (int j=0; j<geom.getVertexCount(); j++)
					if (!repeat[j])
					{
						coordinate.x = coordinates[j].x;
						coordinate.y = coordinates[j].y;
						coordinate.z = coordinates[j].z;
						if (transformed)
							TotalXForm.transform(coordinate);
						points.data[j][0] = coordinate.x;
						points.data[j][1] = coordinate.y;
						points.data[j][2] = coordinate.z;
					}

				if ( (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS )
				{
					pnormals = new Matrix(geom.getVertexCount(), 3);
					for (int j=0; j<geom.getVertexCount(); j++)
						if (!repeat[j])
						{
							normal.x = normals[j].x;
							normal.y = normals[j].y;
							normal.z = normals[j].z;
							if (transformed)
								TotalXForm.transform(normal);
							pnormals.data[j][0] = normal.x;
							pnormals.data[j][1] = normal.y;
							pnormals.data[j][2] = normal.z;
						}
				}
			}

			if (points != null)
			{
				// Identifiers carry the shape index, so "points3" and "normals3" belong to the
				// same shape and skipped normals leave gaps in the sequence.
				MatrixVector.add(points);
				IdentifierVector.add("points" + i);
			}

			if (pnormals != null)
			{
				MatrixVector.add(pnormals);
				IdentifierVector.add("normals" + i);
			}
		}

		return(new MatrixStream(IdentifierVector, MatrixVector));
	}

	/**
	 * The file layout is a header line, then the point count, then one "x y z" line per point.
	 * Only TransformGroups nested exactly two levels below the dataset group are read, and the
	 * transformed flag is ignored. Errors are printed and swallowed, so a partial file can remain.
	 */
	public void Save_Surface_Point_DataSet(int setnum, boolean transformed, FileOutputStream fos) throws IOException
	{
		BranchGroup branchParent = searchTree(setnum);
		Transform3D surfpt_transform = new Transform3D();
		int childnum=1;

		Vector points = new Vector();

		try {
			// Write header for point data saved in ShaRP format
			fos.write(new String("# ShaRP Point File ver. 1.0\n").getBytes());

			Enumeration children = branchParent.getAllChildren();
			while (children.hasMoreElements())
			{
				Node node = (Node)children.nextElement();
				String className = new String(node.getClass().toString());
				System.out.println("Child " + childnum++ + " " + className);
				if (node instanceof BranchGroup)
				{
					BranchGroup surfpt_bg = (BranchGroup) node;
					Enumeration nestedChildren = surfpt_bg.getAllChildren();
					while (nestedChildren.hasMoreElements())
					{
						Node childNode = (Node)nestedChildren.nextElement();
						if (childNode instanceof TransformGroup)
						{
							((TransformGroup)childNode).getTransform(surfpt_transform);
							Vector3d surf_pt = new Vector3d();
							// Only the translation part of each TransformGroup is kept; rotation
							// and scale are dropped.
							surfpt_transform.get(surf_pt);
							points.addElement(surf_pt);
						}
					}
				}
			}

			// The count is written only after the traversal so that it matches the number of lines
			// that follow.
			fos.write(new String(points.size() + "\n").getBytes());

			for (int i=0; i<points.size(); i++)
			{
				Vector3d surf_pt = (Vector3d)points.elementAt(i);
				fos.write(new String(surf_pt.x + " " + surf_pt.y + " " + surf_pt.z + "\n").getBytes());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			System.err.println(e.toString());
		}
	}

	// Return as float set instead of double set
	public Point3f[] getSelectedSurfacePoints(int setnum, boolean transformed)
	{
		BranchGroup branchParent = searchTree(setnum);
		return getSelectedSurfacePoints(branchParent, transformed);
	}

	public Point3f[] getSelectedSurfacePoints(BranchGroup branchParent, boolean transformed)
	{
		// Only the transform of the first shape in shapeVector is used.
		Vector shapeVector = saveGroup(branchParent);
		Transform3D totalXForm = new Transform3D();
		((Shape3D)shapeVector.elementAt(0)).getLocalToVworld(totalXForm);

		Transform3D surfpt_transform = new Transform3D();
		int childnum=1;

		ArrayList<Point3f> points = new ArrayList<Point3f>();
		Enumeration children = branchParent.getAllChildren();
		while (children.hasMoreElements())
		{
			Node node = (Node)children.nextElement();
			String className = new String(node.getClass().toString());
			System.out.println("Child " + childnum++ + " " + className);
			if (node instanceof BranchGroup)
			{
				BranchGroup surfpt_bg = (BranchGroup) node;
				Enumeration nestedChildren = surfpt_bg.getAllChildren();
				while (nestedChildren.hasMoreElements())
				{
					Node childNode = (Node)nestedChildren.nextElement();
					if (childNode instanceof TransformGroup)
					{
						((TransformGroup)childNode).getTransform(surfpt_transform);
						Vector3d surf_pt = new Vector3d();
						surfpt_transform.get(surf_pt);
						points.add(new Point3f(surf_pt));
					}
				}
			}
		}

		Point3f ptset[] = points.toArray(new Point3f[0]);
		for (int i=0; i<points.size(); i++)
		{
			System.out.println("point[" + i + "] = " + ptset[i]);
			if (transformed)
				totalXForm.transform(ptset[i]);
			System.out.println("point[" + i + "] = " + ptset[i]);
		}
		return ptset;
	}

	/**
	 * Recurses only into readable BranchGroups, so shapes under TransformGroups or other Group
	 * types are not collected. A group without ALLOW_CHILDREN_READ yields an empty result.
	 */
	public static Vector<Shape3D> saveGroup(BranchGroup branchParent)
	{
		Vector shapeVector = new Vector();

		if (branchParent.getCapability(Group.ALLOW_CHILDREN_READ))
		{
			Enumeration children = branchParent.getAllChildren();
			int childnum=1;
			while (children.hasMoreElements())
			{
				Node node = (Node)children.nextElement();
				String className = new String(node.getClass().toString());
				if (node instanceof Group)
				{
					Group group = (Group) node;
					if (group.getCapability(Group.ALLOW_CHILDREN_READ) &&
						group instanceof BranchGroup)
					{
						shapeVector.addAll(saveGroup((BranchGroup)group));
					}
				}
				else if (node instanceof Shape3D)
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}
				else if ( node instanceof ColorPlane || node instanceof ColorCube )
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}		
			}
		}
		return shapeVector;
	}

	/**
	 * Unlike saveGroup, this recurses into every readable Group type and also collects Link nodes,
	 * so the result mixes Shape3D and Link elements.
	 */
	public static Vector saveLink(Group groupParent)
	{
		Vector shapeVector = new Vector();

		if (groupParent.getCapability(Group.ALLOW_CHILDREN_READ))
		{
			Enumeration children = groupParent.getAllChildren();
			while (children.hasMoreElements())
			{
				Node node = (Node)children.nextElement();
				if (node instanceof Group)
				{
					Group group = (Group) node;
					if (group.getCapability(Group.ALLOW_CHILDREN_READ))
						shapeVector.addAll(saveLink(group));
				}
				else if (node instanceof Shape3D)
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}
				else if ( node instanceof ColorPlane || node instanceof ColorCube )
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}		

				else if ( node instanceof Link)
				{
					if (node != null)
						shapeVector.add((Link) node);
				}
			}
		}
		return shapeVector;
	}

	/**
	 * A matching Group is returned without descending into it, so matches nested inside a match
	 * are not reported.
	 */
	public static Vector getAllClassNodes(Group branchParent, Class searchClass)
	{
		Vector classVector = new Vector();

		if (branchParent.getCapability(Group.ALLOW_CHILDREN_READ))
		{
			Enumeration children = branchParent.getAllChildren();
			int childnum = 1;
			while (children.hasMoreElements())
			{
				Node node = (Node) children.nextElement();
				String className = new String(node.getClass().toString());
				if (node instanceof Group && !searchClass.isInstance(node))
				{
					Group group = (Group) node;
					if (group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						if (group instanceof Group)
							classVector.addAll(getAllClassNodes(group, searchClass));
					}
					else
						System.out.println("Cannot access children for this Group.");
				}
				else if (searchClass.isInstance(node))
				{
					if (node != null)
						classVector.add(node);
				}
			}
		}
		return classVector;
	}

	public void deleteDataSet(int setnum)
	{
		System.out.println("Searching for dataset " + setnum);
		BranchGroup branchParent = this.searchTree(setnum);
		deleteDataSet(branchParent);
	}

	// Detach BranchGroup from Scene Graph and remove reference to BranchGroup object
	public void deleteDataSet(BranchGroup branchParent)
	{
		// Detaching requires ALLOW_DETACH on a live BranchGroup.
		branchParent.detach();

		// Once detached, we must recursively traverse the detached data structure,
		// removing reference to deleteShape objects.
		Vector shapeVector = saveGroup(branchParent);
		for (int i=0; i<shapeVector.size(); i++)
		{
			Shape3D deleteShape = (Shape3D)shapeVector.elementAt(i);
			Object userdata = deleteShape.getUserData();
			// Clearing these locals does not clear the user data held by the shape.
			if (userdata != null && userdata instanceof SharpGeometryInfo)
			{
				SharpGeometryInfo geominfo = (SharpGeometryInfo)userdata;
				geominfo = null;
				System.out.println("Deleted SharpGeometryInfo object.");
			}
			deleteShape = null;

			branchParent = null;
		}
	}

	/**
	 * Capabilities must be set before the group becomes live or is compiled; after that
	 * setCapability throws.
	 */
	public static void SetLimitedTransformGroupPerms(TransformGroup tgroup)
	{
		// Transform information
		tgroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		// Child permissions
		tgroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tgroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tgroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

		tgroup.setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
		
		// Picking
		tgroup.setCapability(TransformGroup.ENABLE_PICK_REPORTING);
		tgroup.setPickable(true);
	}

	// Convenience Function for finding 3D object
	public TransformGroup searchTransformTree(int setnum)
	{
		TransformGroup foundGroup = null;

		int branches = universe3D.getLocale().numBranchGraphs();

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		branches=1;
		while ( e.hasMoreElements() )
		{
			Group curGroup = (Group)e.nextElement();
			foundGroup = searchTransformGroup(curGroup, setnum);
			if ( foundGroup != null )
				return foundGroup;
		}
		return null;
	}

  	/**
  	 * Returns the TransformGroup whose direct child is the BranchGroup tagged with setnum. A
  	 * dataset whose direct parent is any other group type is never returned, and the search keeps
  	 * descending instead.
  	 */
  	public TransformGroup searchTransformGroup(Group curGroup, int setnum)
	{
		boolean optVerbose = false;
		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			int childnum=1;
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( node instanceof BranchGroup )
				{
					int datasetIndex = getBranchGroupDatasetIndex((BranchGroup)node);
					if ( setnum == datasetIndex && curGroup instanceof TransformGroup )
						return (TransformGroup)curGroup;
				}

				if ( node instanceof Group )
				{
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						TransformGroup foundGroup = searchTransformGroup(group, setnum);
						if ( foundGroup != null )
							return foundGroup;
					}
					else
						if ( optVerbose )
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
		{
			if ( optVerbose )
				System.out.println("Cannot access children for this Group.");
		}
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}

	// Convenience Function for finding 3D object
	public BranchGroup searchTree(int setnum)
	{
		BranchGroup foundGroup = null;

		int branches = universe3D.getLocale().numBranchGraphs();

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		branches=1;
		while ( e.hasMoreElements() )
		{
			// Each top-level branch graph is assumed to be a BranchGroup; the cast fails
			// otherwise.
			BranchGroup curGroup = (BranchGroup)e.nextElement();
			foundGroup = searchGroup(curGroup, setnum);
			if ( foundGroup != null )
				return foundGroup;
		}
		return null;
	}

	// Convenience Function for finding a BranchGroup within a SceneGraph
	// Polymorphic form :)
	public Group searchTree(Group gQuery)
	{
		Group foundGroup = null;

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		while ( e.hasMoreElements() )
		{
			BranchGroup curGroup = (BranchGroup)e.nextElement();
			foundGroup = searchGroup( curGroup, gQuery );
			if ( foundGroup != null )
			{
				return foundGroup;
			}
		}
		return null;
	}

	// Convenience Function for finding a Class with a SceneGraph
	// Polymorphic form :)
	public Object searchTree(Class classQuery)
	{
		Object foundObj = null;

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		while ( e.hasMoreElements() )
		{
			BranchGroup curGroup = (BranchGroup)e.nextElement();
			foundObj = searchClass(curGroup, classQuery);
			if ( foundObj != null )
			{
				return foundObj;
			}
		}
		return null;
	}

	/**
	 * Returns -1 for groups with no SceneFile user data, so passing -1 as setnum matches the first
	 * untagged BranchGroup found.
	 */
	public static int getBranchGroupDatasetIndex(BranchGroup bg)
	{
		Object testObj = bg.getUserData();
		if ( testObj instanceof SceneFile )
			return ((SceneFile)testObj).getFileNum();
		else
			return -1;
	}

	// Search Group Node for 3D object
	public Object searchClass(Group curGroup, Class classQuery)
	{
		boolean optVerbose = false;
		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( classQuery.isInstance(node) )
					return node;

				if ( node instanceof Group )
				{
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ) )
					{
						Object foundObj = searchClass(group, classQuery);
						if ( foundObj != null )
							return foundObj;
					}
					else
						if (optVerbose)
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
		if ( optVerbose )
			System.out.println("Cannot access children for this Group.");
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}

	// Search Group Node for 3D object
	// Polymorphic Form....
	public Group searchGroup(Group curGroup, Group gQuery)
	{
		boolean optVerbose = false;
		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( node instanceof Group )
				{
					// The match is by identity, so an equal but distinct group does not match. The
					// root passed in is never compared itself.
					if ( node == gQuery )
					{
						return (Group)node;
					}
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						Group foundGroup = searchGroup(group, gQuery);
						if ( foundGroup != null )
							return foundGroup;
					}
					else
						if (optVerbose)
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
			if ( optVerbose )
				System.out.println("Cannot access children for this Group.");
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}

	// Search Group Node for 3D object
	public BranchGroup searchGroup(Group curGroup, int setnum)
	{
		boolean optVerbose = false;

		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			int childnum=1;
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				// The search is depth-first in child order, and the first tagged match wins when
				// several groups share a number.
				if ( node instanceof BranchGroup )
				{
					int datasetIndex = getBranchGroupDatasetIndex((BranchGroup)node);
					if ( setnum == datasetIndex )
						return (BranchGroup)node;
				}

				if ( node instanceof Group )
				{
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						BranchGroup foundGroup = searchGroup(group, setnum);
						if ( foundGroup != null )
							return foundGroup;
					}
					else
						if ( optVerbose )
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
		if ( optVerbose )
			System.out.println("Cannot access children for this Group.");
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}
}
