/*
 * Turns a tree of PrimitiveGroup nodes produced by a Grammar into Java3D scene graphs and reports
 * on the shapes in it. creatSceneGraph first prunes invisible groups with trimSceneGraph, then
 * flattens the tree so every Primitive hangs under its own TransformGroup carrying the accumulated
 * transform, directly below one BranchGroup, while counting shapes, polygons and vertices.
 * mergeSceneGraph instead buckets primitives by appearance hash or group name through
 * mergeSimilarObjects, bakes each transform into cloned triangle geometry and merges each bucket
 * into a single shape. addShape and addChildrenShapes keep the hierarchy as nested
 * TransformGroups, while getShapeDescriptors and printLeaves only walk an existing tree to report
 * world transforms and parameters.
 */
package seldetro;

import app.RenderFrame;
import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import seldetro.j3d.Primitive;
import seldetro.j3d.UniqueShape;
import seldetro.lang.AttributesProvider;
import seldetro.lang.Grammar;
import seldetro.shapes.PrimitiveGroup;
import seldetro.shapes.ShapeDescriptor;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Builds and edits the Java3D scene graph of a generated model.
 */
public class SceneGraphEditor
{

	/** Counts of shapes, polygons and vertices collected while building
	 * the scene graph.
	 */
	public static class SceneGraphStatistics
	{
		public SceneGraphStatistics()
		{
			numShape3Ds = 0;
			sNumShape3Ds = 0;
			numPolygons = 0;
			sNumPolygons = 0;
			numVertices = 0;
			sNumVertices = 0;
		}

		/**
		 * Incremented once per non-UniqueShape Primitive by flattenSceneGraphRecursive;
		 * UniqueShape children add nothing to any counter.
		 */
		public int numShape3Ds;
		/** merged sShape3Ds*/
		public int sNumShape3Ds;
		/**
		 * Sum of each Primitive's own getNumTriangles, while sNumPolygons is taken from the index
		 * count of its triangle array divided by three.
		 */
		public int numPolygons;
		/** merged numPolygons*/
		public int sNumPolygons;
		/**
		 * Sum of each Primitive's getNumVertices, compared with sNumVertices read from the vertex
		 * count of the generated array.
		 */
		public int numVertices;
		/** merged numVertices*/
		public int sNumVertices;
	}


	/**
	 * create a scene graph from the given parameters and add it to the
	 * render frame.
	 */
	static public void creatSceneGraph(Grammar g, PrimitiveGroup objGroup,
								RenderFrame canvasFrame,
								Renderer canvas3D)
	{
		// Single root for the whole flattened model, handed to the render frame as one data set at
		// the end.
		BranchGroup rootBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(rootBG);
		String grammarName = g.getName(); //Grammar descrition

		// Trimming must run before flattening so that invisible branches never reach the scene
		// graph or the counts.
		trimSceneGraph(objGroup);
		// Starts from an identity transform, so each group's transform is composed from the top of
		// the tree down.
		SceneGraphStatistics statistics =	flattenSceneGraph(rootBG, objGroup,
									new Transform3D());

		System.out.println("Native Object consists of "
						+statistics.numShape3Ds
						+" shapes "  +statistics.numPolygons
						+" polygons and " +statistics.numVertices
						+" vertices.");
		System.out.println("Compressed Object consists of "
						+statistics.sNumShape3Ds
						+" shapes "  +statistics.sNumPolygons
						+" polygons and " +statistics.sNumVertices
						+" vertices.");

		// The grammar name is passed for all three naming arguments of the data set.
		canvasFrame.addDataSet(grammarName, grammarName, grammarName, rootBG);
	}


	public static SceneGraphStatistics flattenSceneGraph(BranchGroup rootBG,
						PrimitiveGroup currentGroup, Transform3D currentTransform)
	{
		SceneGraphStatistics statistics = new SceneGraphStatistics();

		// The recursion fills this one statistics object in place, so counts from every depth add
		// up here.
		flattenSceneGraphRecursive(rootBG, currentGroup, currentTransform,
												statistics);

		return statistics;
	} //flattenSceneGraph(BranchGroup, PrimitiveGroup, ...


	//======================================================================
	class ObjGroup
	{
		/**
		 * Group name of the first primitive put into this bucket; later members may come from
		 * groups with other names when bucketing by appearance.
		 */
		String name;
		Appearance appearance;
		/**
		 * One TransformGroup per Primitive, parallel to shapeVols: mergeSimilarObjects appends
		 * exactly one entry to each list per Primitive.
		 */
		ArrayList<TransformGroup> shapeTGs;
		ArrayList<Double> shapeVols;

		/**
		 * Adds up the stored volumes; primitives whose group could not report a volume contribute
		 * 0.0.
		 */
		public double volume()
		{	double sum = 0.0;
			for (Double vol: shapeVols)	{	sum += vol;	}
			return sum;
		}


		/**
		 * One table row of fixed width columns; for name "Window", three members with volumes 1.5,
		 * 2.0 and 0.25 the row shows Window, 3 and 3.75.
		 */
		public String toString()
		{	String row =
	String.format("%20s | %20d | %18.2f", name, shapeTGs.size(), volume());
			return row;
		}

	}

	/**
	 * Instance method because ObjGroup is an inner class and must be created with this.new; the
	 * bucketing pass runs first, then each bucket is turned into one merged shape under rootBG.
	 */
	public SceneGraphStatistics mergeSceneGraph(BranchGroup rootBG,
						PrimitiveGroup currentGroup, Transform3D currentTransform,
						boolean byAppearance)
	{
		SceneGraphStatistics statistics = new SceneGraphStatistics();

		//load objects in a table, collected in the same objGroup
		//by appearance (or name)
		Map<Integer, ObjGroup> objectGroupTable = new HashMap<Integer, ObjGroup>();

		int totalObjs = 0;
		double totalVol = 0;
		// Fills the table before any row is printed or merged, since totals and geometry depend on
		// every bucket being complete.
		mergeSimilarObjects(objectGroupTable,	currentGroup, currentTransform, byAppearance);

		System.out.println(
	"===================================================================");
		System.out.println(
	"                        Scene statistics:");
		System.out.println(
	"===================================================================");
		System.out.printf(
	"%20s | %20s | %20s\n","Name", "Number", "Volume");
		for(Iterator iter = objectGroupTable.keySet().iterator(); iter.hasNext();)
		{	Integer hash = (Integer)iter.next();
			ObjGroup objGroup = objectGroupTable.get(hash);

			ArrayList<IndexedTriangleArray> geometries = new ArrayList<IndexedTriangleArray>();

			// The bucket's appearance is rebuilt below from the first child shape that has a
			// non-null appearance.
			objGroup.appearance = null;
			System.out.println(objGroup);

			totalObjs += objGroup.shapeTGs.size();
			totalVol += objGroup.volume();

			for(TransformGroup tg: objGroup.shapeTGs)
			{	Transform3D transformVal = new Transform3D();
				// The TransformGroup already holds the full accumulated transform from
				// mergeSimilarObjects, so applying it yields world coordinates.
				tg.getTransform(transformVal);

				Enumeration childEnum = tg.getAllChildren();
				while (childEnum.hasMoreElements())
				{	Shape3D shape = (Shape3D)childEnum.nextElement();
					Appearance myAppearance = shape.getAppearance();
					if ((objGroup.appearance == null) && (myAppearance != null))
					{	objGroup.appearance = myAppearance;	}

					Enumeration geomEnum = shape.getAllGeometries();
					while (geomEnum.hasMoreElements())
					{	Geometry geom = (Geometry) geomEnum.nextElement();

						// Only indexed triangle arrays are merged; any other geometry type in a
						// shape is left out of the result.
						if (geom instanceof IndexedTriangleArray)
						{	IndexedTriangleArray itris =
								(IndexedTriangleArray)geom.
										cloneNodeComponent(true);
							//transform geometry to global coordinates
							float[] pts = Java3DGeometryUtils.
											getFloatData("coordinates", itris);
							Point3f pt = new Point3f();
							// Coordinates are packed x,y,z; a 12 float array holds 4 points, and
							// point k sits at indices 3k, 3k+1 and 3k+2.
							for (int ptIdx=0; ptIdx<pts.length/3; ptIdx++)
							{	pt.x = pts[ptIdx*3];
								pt.y = pts[ptIdx*3+1];
								pt.z = pts[ptIdx*3+2];
								transformVal.transform(pt);
								pts[ptIdx*3] = pt.x;
								pts[ptIdx*3+1] = pt.y;
								pts[ptIdx*3+2] = pt.z;
							}
							Java3DGeometryUtils.setFloatData("coordinates",
														pts, itris);

							//normals are transformed without the scale
							float[] normals = Java3DGeometryUtils.
											getFloatData("normals", itris);
							for (int normIdx=0; normIdx<normals.length/3; normIdx++)
							{	Vector3f normal = new Vector3f();
								// Normals are turned with a unit scale transform so a scaled
								// parent changes their direction only, not their length.
								transformVal.getScale();
								transformVal.setScale(1.0);
								normal.x = normals[normIdx*3];
								normal.y = normals[normIdx*3+1];
								normal.z = normals[normIdx*3+2];
								transformVal.transform(normal);
								normals[normIdx*3] = normal.x;
								normals[normIdx*3+1] = normal.y;
								normals[normIdx*3+2] = normal.z;
							}
							Java3DGeometryUtils.setFloatData("normals",
													normals, itris);
							// setScale changed transformVal, so the transform is read back before
							// the next geometry of this TransformGroup has its points transformed.
							tg.getTransform(transformVal);

							geometries.add(itris);

						}
					}//while(geomEnum)
				} //while(childEnum)
			}//for(objGroup.shapeTGs

			IndexedGeometryArray[] igeoms = geometries.toArray(new IndexedGeometryArray[0]);
			// When the list is empty or nothing can be merged the result is null and this bucket
			// adds no node to rootBG.
			IndexedGeometryArray newTris = Java3DGeometryUtils.mergeGeometries(igeoms);
			if (newTris != null)
			{
				Shape3D newShape = new DynamicShape3D();
				Java3DUtils.setStandardPermissions(newShape);
				newShape.setGeometry(newTris);
				Appearance ap = objGroup.appearance;
				newShape.setAppearance(ap);

				TransformGroup myTG = new TransformGroup();
				// The merged node carries the bucket name both as its name and as user data, like
				// the per primitive nodes.
				myTG.setName(objGroup.name);
				myTG.setUserData(objGroup.name);
				Java3DUtils.setStandardPermissions(myTG);
				myTG.addChild(newShape);

				rootBG.addChild(myTG);
			}

		}//for(objGroupTable)

		System.out.println(
	"===================================================================");
		System.out.printf(
	"%20s | %20d | %18.2f\n","Totals", totalObjs, totalVol);
		System.out.println(
	"===================================================================");

		return statistics;
	} //mergeSceneGraph


	//---------------------------------------------------------
	//populates objGroupMap with ObjGroups, grouping the primitives
	//by appearance hash or by group name
	void mergeSimilarObjects(Map<Integer, ObjGroup> objGroupMap,
							 PrimitiveGroup currentGroup,
							Transform3D currentTransform,
							boolean byAppearance)
	{
		Transform3D xform = new Transform3D();
		xform.set(currentTransform);		// xform = t
		Transform3D tmpxform = new Transform3D();
		currentGroup.getTransform(tmpxform); // tmpx = m
		// Post-multiplying gives parent transform times local transform, so a child's local
		// transform is applied first and the parent's after it.
		xform.mul(tmpxform);  // xform = tm

		Enumeration<Node> childEnum = currentGroup.getAllChildren();
		while (childEnum.hasMoreElements())
		{
			Node childGroup = childEnum.nextElement();
			if (childGroup instanceof PrimitiveGroup)
			{
				mergeSimilarObjects(objGroupMap,
					(PrimitiveGroup)childGroup, xform, byAppearance);
				// Nested groups only pass on the combined transform; shapes are created only for
				// Primitive children.
				continue;
			}

			if  (childGroup instanceof Primitive)
			{	TransformGroup myTG = new TransformGroup(xform);
				myTG.setName(currentGroup.getName());
				myTG.setUserData(currentGroup.getName());
				Java3DUtils.setStandardPermissions(myTG);

				// Bucket key: the hash of the group's appearance when byAppearance is set, else
				// the hash of its name.
				int hash;
				if (byAppearance)
					hash = CacheManager.getAppearanceHash(
									currentGroup.getAppearance());
				else
					hash = currentGroup.getName().hashCode();
				ObjGroup shapeGroup = objGroupMap.get(hash);

				if (shapeGroup == null)
				{	shapeGroup = this.new ObjGroup();
					shapeGroup.shapeTGs = new ArrayList<TransformGroup>();
					shapeGroup.shapeVols = new ArrayList<Double>();
					shapeGroup.appearance = null;
					shapeGroup.name = currentGroup.getName();
					objGroupMap.put(hash, shapeGroup);
				}

				ArrayList<TransformGroup> shapeTGList = shapeGroup.shapeTGs;

				// The Primitive's parent is cast to PrimitiveGroup; a group that cannot give a
				// volume records 0.0 so shapeVols keeps one entry per TransformGroup.
				PrimitiveGroup pg = (PrimitiveGroup)childGroup.getParent();
				try { shapeGroup.shapeVols.add(pg.getVolume()); }catch(UnsupportedOperationException ex){shapeGroup.shapeVols.add(0.0);}

				if(!(childGroup instanceof UniqueShape))
				{	Primitive myShape = (Primitive) childGroup;
					IndexedTriangleArray itris =
								myShape.getIndexedTriangleArray();
					// Permissions are set on the shared geometry itself, which is not copied here;
					// mergeSceneGraph clones it later before changing it.
					Java3DUtils.setStandardPermissions(itris);

					Shape3D newShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(newShape);

					newShape.setGeometry(itris);

					Appearance ap = myShape.getAppearance();
					newShape.setAppearance(ap);
					myTG.addChild(newShape);
				
					shapeTGList.add(myTG);
				} //if(!(childGroup instanceof UniqueShape
				else
				{	// All other predefined shapes
					UniqueShape myShape = (UniqueShape) childGroup;
					Enumeration ushapes = myShape.getAllChildren();

					// The child shapes are detached before being added to myTG because a Java3D
					// node may have only one parent.
					myShape.removeAllChildren();

					while(ushapes.hasMoreElements())
					{	Shape3D nextShape = (Shape3D) ushapes.nextElement();
						Java3DUtils.setStandardPermissions(nextShape);
						myTG.addChild(nextShape);
					}

					shapeTGList.add(myTG);
				}

			}
		}//while(childEnum
	} //mergeSimilarObjects



	//------------------------------------------------------------------
	static public void flattenSceneGraphRecursive(BranchGroup rootBG,
						PrimitiveGroup currentGroup,
						Transform3D currentTransform, SceneGraphStatistics statistics)
	{
		Transform3D xform = new Transform3D();
		xform.set(currentTransform);		// xform = t
		Transform3D tmpxform = new Transform3D();
		currentGroup.getTransform(tmpxform); // tmpx = m
		xform.mul(tmpxform);  // xform = tm

		Enumeration<Node> childEnum = currentGroup.getAllChildren();
		while (childEnum.hasMoreElements())
		{
			Node childGroup = childEnum.nextElement();
			if (childGroup instanceof PrimitiveGroup)
			{
				flattenSceneGraphRecursive(rootBG,
					(PrimitiveGroup)childGroup,	xform, statistics);
				continue;
			}

			if  (childGroup instanceof Primitive)
			{	TransformGroup myTG = new TransformGroup(xform);
				myTG.setName(currentGroup.getName());
				myTG.setUserData(currentGroup.getName());
				Java3DUtils.setStandardPermissions(myTG);

				rootBG.addChild(myTG);

				if(!(childGroup instanceof UniqueShape))
				{	Primitive myShape = (Primitive) childGroup;
					IndexedTriangleArray itris =
								myShape.getIndexedTriangleArray();
					Java3DUtils.setStandardPermissions(itris);

					statistics.numShape3Ds++;
					statistics.numPolygons += myShape.getNumTriangles();
					statistics.numVertices += myShape.getNumVertices();

					statistics.sNumShape3Ds++;
					// Compressed counts come from the actual triangle array: an index count of 36
					// gives 12 polygons.
					statistics.sNumPolygons += itris.getIndexCount()/3;
					statistics.sNumVertices +=	itris.getVertexCount();


					Shape3D newShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(newShape);

					newShape.setGeometry(itris);

					Appearance ap = myShape.getAppearance();
					newShape.setAppearance(ap);
					myTG.addChild(newShape);

				} //if(!(childGroup instanceof UniqueShape
				else
				{	// All other predefined shapes
					UniqueShape myShape = (UniqueShape) childGroup;
					Enumeration ushapes = myShape.getAllChildren();

					// Detaching moves the predefined shapes out of the UniqueShape so they can be
					// reattached under myTG, since a node may have only one parent.
					myShape.removeAllChildren();

					while(ushapes.hasMoreElements())
					{	Shape3D nextShape = (Shape3D) ushapes.nextElement();
						Java3DUtils.setStandardPermissions(nextShape);
						myTG.addChild(nextShape);
					}
				}

			}
		}//while(childEnum
	} //flattenSceneGraphRecursive


	//------------------------------------------------------------------
	/**
	 * remove invisible PrimitiveGroups from the tree.
	 */
	static public void trimSceneGraph(PrimitiveGroup currentGroup) {
		// An invisible group is cut from its parent together with everything below it; its
		// children are not visited.
		if(!currentGroup.isVisible())
		{
			// remove the group since it's not visible
			((Group)currentGroup.getParent()).removeChild(currentGroup);
		}
		else
		{
			// otherwise check if it has terminal descendents
			if (!currentGroup.hasTerminalChild())
			{
				// visit all children, cutting off invisible children
				Enumeration<Node> childEnum = currentGroup.getAllChildren();
				while (childEnum.hasMoreElements())
				{
					Node childGroup = childEnum.nextElement();

					if (childGroup instanceof PrimitiveGroup)
						trimSceneGraph((PrimitiveGroup)childGroup);
				}
			}
		}
	}

	/**
	 * Unlike flattening, only the group's local transform is used, and nested groups become nested
	 * TransformGroups and BranchGroups, so world placement comes from the hierarchy.
	 */
	public void addShape(BranchGroup rootBG, PrimitiveGroup currentGroup)
	{
		if(!currentGroup.isVisible()){//the PrimitiveGroup was invisible
			return;
		}

		Transform3D xform = new Transform3D();
		currentGroup.getTransform(xform);
		TransformGroup myTG = new TransformGroup(xform);
		// Only prints a message when the local transform scales; the node is still added.
		if (xform.getScale()!=1.0)
			System.out.println("Scale ERROR!");
		rootBG.addChild(myTG);

		if(currentGroup.hasTerminalChild())
		{
			// add Primitive directly to TG
			Primitive myShape =
				currentGroup.getPrimitive();
			myTG.addChild(myShape);
		}
		else
		{
			// create BG
			BranchGroup myBG = new BranchGroup();
			myTG.addChild(myBG);
			addChildrenShapes(myBG,currentGroup);
		}
	}

		/**
		 * Each child is cast to PrimitiveGroup, so this expects a group whose children are all
		 * groups; invisible children and their subtrees are skipped.
		 */
		public void addChildrenShapes(BranchGroup myBG,PrimitiveGroup myGroup)
		{
			Enumeration<Node> primitiveEnum = myGroup.getAllChildren();
			Transform3D xform = new Transform3D();
			while (primitiveEnum.hasMoreElements())
			{
				PrimitiveGroup childGroup = (PrimitiveGroup)
											primitiveEnum.nextElement();

				if(!childGroup.isVisible()){//the PrimitiveGroup was invisible
					continue;
				}

				// One Transform3D is reused and refilled for every child before its TransformGroup
				// is built.
				childGroup.getTransform(xform);
				TransformGroup childTG = new TransformGroup(xform);
				if (xform.getScale()!=1.0)
					System.out.println("Scale ERROR!");
				myBG.addChild(childTG);

				if (childGroup.hasTerminalChild())
				{
					// add shape directly to TG
					Primitive childShape =
						childGroup.getPrimitive();

					childTG.addChild(childShape);
				}
				else
				{
					// create BG
					BranchGroup childBG = new BranchGroup();
					childTG.addChild(childBG);
					addChildrenShapes(childBG,childGroup);
				}
			}
		}

		/** traverse model hierarchy and collect a ShapeDescriptor
		 * (transform, label, type, path, depth and params) for each
		 * Primitive or selected method group.
		 */
		public static ArrayList<ShapeDescriptor> getShapeDescriptors(
				Group root)
		{	return getShapeDescriptors(root, false);
		}

		/**
		 * A level of -1 turns off the depth cutoff, so only Primitive leaves are recorded unless
		 * getAllLevels is set.
		 */
		public static ArrayList<ShapeDescriptor> getShapeDescriptors(
				Group root, boolean getAllLevels)
		{
			ArrayList<ShapeDescriptor> lst = new ArrayList <ShapeDescriptor>();
			getShapeDescriptors(root, lst, -1, getAllLevels);
			return lst;
		}

		public static ArrayList<ShapeDescriptor> getShapeDescriptors(
				Group root, int maxLevel)
		{	return getShapeDescriptors(root, maxLevel, false);
		}
		
		/**
		 * maxLevel is the depth at which method groups start being recorded; for example with 1, a
		 * method group at depth 2 is recorded and its subtree is not searched further.
		 */
		public static ArrayList<ShapeDescriptor> getShapeDescriptors(
				Group root, int maxLevel, boolean getAllLevels)
		{
			ArrayList<ShapeDescriptor> lst = new ArrayList <ShapeDescriptor>();
			SceneGraphEditor.
				getShapeDescriptors(root, lst,	maxLevel, getAllLevels);
			return lst;
		}

		/* recursive helper of the getShapeDescriptors methods
		 */
		private static void getShapeDescriptors(Group root,
				ArrayList<ShapeDescriptor> lst,
				int maxLod, boolean getAllLevels)
		{
			// For a leaf Primitive every field except the transform is read from its parent
			// PrimitiveGroup.
			if (root instanceof Primitive)
			{
				ShapeDescriptor desc = new ShapeDescriptor();
				Transform3D t = new Transform3D();

				// World transform of the Primitive, including all ancestor transforms.
				root.getLocalToVworld(t);
				desc.transform = t;

				PrimitiveGroup parent = (PrimitiveGroup)root.getParent();

				desc.label = parent.getName();
				desc.type = parent.getClass().getSimpleName();
				desc.path = parent.getPath();
				desc.level = parent.getDepth();

				desc.params =
						Collections.unmodifiableMap(parent.getShapeParams());

				lst.add(desc);
			}
			else
			{
				// Every non-Primitive node reached here is cast to PrimitiveGroup.
				if(((PrimitiveGroup)root).isMethod())
				{
					int level = ((PrimitiveGroup)root).getDepth();
					// && binds tighter than ||, so with getAllLevels set every method group is
					// recorded; otherwise a positive cutoff is needed and the depth must reach it.
					if (getAllLevels || maxLod>-1 && level >= maxLod)
					{

						ShapeDescriptor desc = new ShapeDescriptor();
						Transform3D t = new Transform3D();

						root.getLocalToVworld(t);
						desc.transform = t;

						PrimitiveGroup parent = (PrimitiveGroup)root.getParent();

						// Label, type and path describe the method group itself, while params come
						// from its parent group.
						desc.label = root.getName();
						desc.type = root.getClass().getSimpleName();
						desc.path = ((PrimitiveGroup)root).getPath();
						desc.level = level;

						desc.params = Collections.unmodifiableMap(
													parent.getShapeParams());
						lst.add(desc);

						// Without getAllLevels a recorded method group stands for its whole
						// subtree, so descent stops; with it the walk keeps going to collect
						// deeper levels too.
						if (!getAllLevels)
							return;
					}
				}

				Enumeration<Node> childEnum = root.getAllChildren();
				while (childEnum.hasMoreElements())
				{
					// Children are cast to Group; Primitive children are handled by the leaf
					// branch on the next call.
					Group childGroup = (Group) childEnum.nextElement();

					getShapeDescriptors(childGroup, lst, maxLod, getAllLevels);
				}

			}
		}

	/**
	 * Writes, for each Primitive in depth-first order, its world transform inside braces followed
	 * by its parent group's text.
	 */
	public static void printLeaves(Group root, PrintWriter out)
	{
		if (root instanceof Primitive)
		{
			Transform3D t = new Transform3D();
			root.getLocalToVworld(t);
			
			out.append("{\n");
			out.append(t.toString());
			out.append("}\n");
			
			Group parent = (Group) root.getParent();
			out.append(parent.toString());
		}
		else
		{
			Enumeration<Node> childEnum = root.getAllChildren();
			while (childEnum.hasMoreElements())
			{
				Group childGroup = (Group) childEnum.nextElement();

				printLeaves(childGroup, out);
			}
		}
	}
	
	public static void main(String args[])
	{
		PrintWriter outputWriter = null, writer = null;
		try 
		{       
	        outputWriter = new PrintWriter(System.out, true);
	     		
			String pf =
					"/home/user/Documents/fall2011/cvpr2012/GrammarEstimator/data/grammars/psm/Facade.psm";
			// The grammar is loaded with log output going to standard output.
			Grammar g = Grammar.load(pf, outputWriter);
			
			AttributesProvider provider = new AttributesProvider();		
			g.setAttributesProvider(provider);			
			// Running the grammar reads its input from standard input and builds the primitive
			// tree queried next.
			g.run(System.in, outputWriter);
			ArrayList<ShapeDescriptor> lst =
					getShapeDescriptors(g.getRootPrimitive(), 1);
			provider.getFlattenedParams();
			System.out.println(lst);
	      }
	      catch(Exception ex) 
	      {  ex.printStackTrace();  }
	      finally 
	      {
	        // Closing outputWriter also closes System.out, which it wraps.
	        if (outputWriter != null)
	          outputWriter.close();
	        if (writer != null)
	          writer.close();
	      }
	}


}
