/*
 * Builds Apache Commons Math BSP trees from triangle meshes and turns them back into Java 3D
 * geometry. The 3D constructor makes each triangle a SubPlane bounded by a 2D polygon in its own
 * plane. It assembles these into a PolyhedronsSet, intersects that with a box enlarged around the
 * coordinates, and stores the resulting tree; the 2D constructor does the same with edge segments.
 * reconstructBRep walks the stored 3D tree and collects boundary polygons, reconstructShape3D
 * fan-triangulates them into an IndexedTriangleArray, and showObject chains both into a
 * RenderFrame. Each constructor calls its bounding-box setter first, because the clipping step
 * reads the field that setter fills.
 */
package datastructures.j3d.bsptree;

import app.RenderFrame;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.apache.commons.math3.geometry.euclidean.threed.Euclidean3D;
import org.apache.commons.math3.geometry.euclidean.threed.PolyhedronsSet;
import org.apache.commons.math3.geometry.euclidean.threed.SubPlane;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.apache.commons.math3.geometry.euclidean.twod.Euclidean2D;
import org.apache.commons.math3.geometry.euclidean.twod.PolygonsSet;
import org.apache.commons.math3.geometry.euclidean.twod.SubLine;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.geometry.partitioning.BoundaryAttribute;
import org.apache.commons.math3.geometry.partitioning.Region;
import org.apache.commons.math3.geometry.partitioning.RegionFactory;
import org.apache.commons.math3.geometry.partitioning.SubHyperplane;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * The 3D constructor fills tree and boundingBox, and the 2D constructor fills tree2D and
 * boundingBox2D, so an instance holds only one of the two pairs.
 */
public class BSPMesh {

	/**
	 * Built with getTree(true), so its internal nodes carry BoundaryAttribute values, which the
	 * constructor and reconstructBRep read.
	 */
	org.apache.commons.math3.geometry.partitioning.BSPTree<Euclidean3D> tree = null;
	/**
	 * Enlarged box of the input coordinates, used as the clipping region for the 3D mesh.
	 */
	BoundingBox boundingBox = null;

	org.apache.commons.math3.geometry.partitioning.BSPTree<Euclidean2D> tree2D = null;

	/**
	 * Holds two opposite corners and keeps the Point2d references it is given rather than copying
	 * them.
	 */
	class BoundingBox2D {
		Point2d upper;
		Point2d lower;

		BoundingBox2D(Point2d upper, Point2d lower) {
			this.upper = upper;
			this.lower = lower;
		}
	};

	BoundingBox2D boundingBox2D = null;

	/**
	 * coords is a flat x,y,z array and indices holds three vertex numbers per triangle; a vertex
	 * number times 3 gives the position of its x, so vertex 2 reads coords[6], coords[7] and
	 * coords[8].
	 */
	public BSPMesh(float[] coords, int[] indices) {
		// Must run before the clipping step further down, which reads boundingBox.
		setBoundingBox(coords);

		int numFaces = indices.length / 3;
		ArrayList<SubHyperplane<Euclidean3D>> subHyperplaneList = new ArrayList<SubHyperplane<Euclidean3D>>();

		for (int idx = 0; idx < indices.length; idx += 3) {
			int idxA = indices[idx] * 3;
			int idxB = indices[idx + 1] * 3;
			int idxC = indices[idx + 2] * 3;

			Vector3D v_1 = new Vector3D(coords[idxA], coords[idxA + 1],
					coords[idxA + 2]);
			Vector3D v_2 = new Vector3D(coords[idxB], coords[idxB + 1],
					coords[idxB + 2]);
			Vector3D v_3 = new Vector3D(coords[idxC], coords[idxC + 1],
					coords[idxC + 2]);
			Vector3D vertices[] = { v_1, v_2, v_3 };

			// The plane's orientation comes from the order v_1, v_2, v_3, so winding decides which
			// side of the facet is treated as outside.
			org.apache.commons.math3.geometry.euclidean.threed.Plane polyPlane = new org.apache.commons.math3.geometry.euclidean.threed.Plane(v_1, v_2, v_3);
			ArrayList<SubHyperplane<Euclidean2D>> lines = new ArrayList<SubHyperplane<Euclidean2D>>();

			// convert the vertices of the polygon to the plane subspace, defines lines
			int startIdx = 0;
			// The first vertex is projected before the loop, so each edge reuses the previous
			// edge's projected end point as its start.
			Vector3D startVertex = vertices[startIdx];
			Vector3D endVertex = vertices[(startIdx + 1) % vertices.length];
			Vector2D startPt = polyPlane.toSubSpace(startVertex);
			SubLine lineInPlane = null;
		
			// Builds the edges 0→1, 1→2 and 2→0; the modulo closes the triangle.
			for (startIdx = 0; startIdx < vertices.length; ++startIdx) {
				startVertex = vertices[startIdx];
				endVertex = vertices[(startIdx + 1) % vertices.length];
				Vector2D endPt = polyPlane.toSubSpace(endVertex);
				// Edge direction matters: PolygonsSet uses the orientation of each line to decide
				// which side is inside the polygon.
				lineInPlane = new SubLine(startPt, endPt);
				lines.add(lineInPlane);
				startPt = endPt;
			}

			// the polygon, planar relative to that set
			Region<Euclidean2D> polyRegion = (Region<Euclidean2D>)new PolygonsSet(lines);

			// Pairs the plane with the 2D region so the triangle becomes a bounded planar facet
			// that PolyhedronsSet accepts as a boundary piece.
			SubPlane polygon = new SubPlane(polyPlane, polyRegion);
			Vector3D[][] subPlaneVertices = getVertices(polygon);

			subHyperplaneList.add(polygon);
		}

		// The inside and outside of this region follow from the facet orientations, not from any
		// explicit solid.
		PolyhedronsSet polyhedronsSet = new PolyhedronsSet(subHyperplaneList);

		// clip to bounding box
		Point3d uC = new Point3d();
		Point3d lC = new Point3d();
		boundingBox.getUpper(uC);
		boundingBox.getLower(lC);
		// The arguments are x min, x max, y min, y max, z min and z max of the enlarged box.
		PolyhedronsSet polyhedronsSet2 = new PolyhedronsSet(lC.x, uC.x, lC.y,
				uC.y, lC.z, uC.z);

		RegionFactory rf = new RegionFactory();
		// Intersecting with the box keeps only the part of the mesh region that lies inside the
		// box, so the result is bounded even if the facets alone enclose an unbounded side.
		PolyhedronsSet polyhedronsSet3 = (PolyhedronsSet) rf
				.intersection(polyhedronsSet, polyhedronsSet2);

		// Passing true makes the tree compute boundary attributes, without which getAttribute
		// below would hold no BoundaryAttribute.
		org.apache.commons.math3.geometry.partitioning.BSPTree<Euclidean3D> myTree = polyhedronsSet3.getTree(true);

		tree = myTree;

		// Takes the root cut's boundary piece whose plus side faces the outside and projects it
		// back to 3D.
		SubPlane boundPlane = (SubPlane)((BoundaryAttribute)tree.getAttribute()).getPlusOutside();
		getVertices(boundPlane);

		System.out.println("END");

	}

	/**
	 * coords is a flat x,y array and each vertex number is multiplied by 2, so in main vertex 1
	 * reads (1,0); is2D only selects this overload and is not read.
	 */
	public BSPMesh(float[] coords, int[] indices, boolean is2D) {
		setBoundingBox2D(coords);

		int numFaces = indices.length / 2;
		// Edges from all triangles go into one list, so every triangle feeds a single 2D region
		// rather than one region per face.
		ArrayList<SubHyperplane<Euclidean2D>> lines = new ArrayList<SubHyperplane<Euclidean2D>>();

		for (int idx = 0; idx < indices.length; idx += 3) {
			int idxA = indices[idx] * 2;
			int idxB = indices[idx + 1] * 2;
			int idxC = indices[idx + 2] * 2;

			Vector2D v_1 = new Vector2D(coords[idxA], coords[idxA + 1]);
			Vector2D v_2 = new Vector2D(coords[idxB], coords[idxB + 1]);
			Vector2D v_3 = new Vector2D(coords[idxC], coords[idxC + 1]);

			Vector2D vertices[] = { v_1, v_2, v_3 };

			int startIdx = 0;
			Vector2D startPt = vertices[startIdx];
			SubLine lineInPlane = null;
			// Produces the three directed edges (v_1,v_2), (v_2,v_3) and (v_3,v_1).
			for (startIdx = 0; startIdx < vertices.length; ++startIdx) {
				Vector2D endPt = vertices[(startIdx + 1) % vertices.length];
				lineInPlane = new SubLine(startPt, endPt);
				lines.add(lineInPlane);
				startPt = endPt;
			}
		}

		PolygonsSet polygonsSet = new PolygonsSet(lines);
		Vector2D[][] poly = polygonsSet.getVertices();

		Point2d uC = new Point2d();
		Point2d lC = new Point2d();
		uC = boundingBox2D.upper;
		lC = boundingBox2D.lower;
		// clip to bounding box
		PolygonsSet polygonsSet2 = new PolygonsSet(lC.x, uC.x, lC.y, uC.y);
		RegionFactory rf = new RegionFactory();
		PolygonsSet polyhedronsSet3 = (PolygonsSet) rf.intersection(
				polygonsSet, polygonsSet2);

		// true requests boundary attributes so the root can be read as a BoundaryAttribute below.
		org.apache.commons.math3.geometry.partitioning.BSPTree<Euclidean2D> myTree = polyhedronsSet3
				.getTree(true);

		double size = polygonsSet.getSize();
		size = polygonsSet.getBoundarySize();

		tree2D = myTree;

		// Reads the root line's boundary part whose plus side is outside the region.
		SubLine outline = (SubLine)((BoundaryAttribute)tree2D.getAttribute()).getPlusOutside();
		((SubLine)((BoundaryAttribute)tree2D.getAttribute()).getPlusOutside()).getSegments();
		System.out.println("END");
	}

	/**
	 * Lifts each 2D loop of the facet's remaining region back into 3D with plane.toSpace; the
	 * result keeps the same shape as the 2D array, with loop i and vertex j going to
	 * equalVertices[i][j].
	 */
	Vector3D[][] getVertices(SubPlane subPlane) {
		Region<Euclidean2D> region = subPlane.getRemainingRegion();
		PolygonsSet polygonset = (PolygonsSet) region;
		Vector2D[][] vertices = polygonset.getVertices();
		Vector2D curVertex = null;
		org.apache.commons.math3.geometry.euclidean.threed.Plane plane = (org.apache.commons.math3.geometry.euclidean.threed.Plane) (subPlane
				.getHyperplane());

		// Inner arrays start empty and are replaced loop by loop below.
		Vector3D equalVertices[][] = new Vector3D[vertices.length][0];

		for (int polygonIdx = 0; polygonIdx < vertices.length; ++polygonIdx) {
			Vector3D[] vertices3D = new Vector3D[vertices[polygonIdx].length];
			for (int vertexIdx = 0; vertexIdx < vertices3D.length; ++vertexIdx) {
				curVertex = vertices[polygonIdx][vertexIdx];
				vertices3D[vertexIdx] = plane.toSpace(curVertex);
			}
			equalVertices[polygonIdx] = vertices3D;

		}

		return equalVertices;
	}
	
	/**
	 * Wraps the stored tree in a new PolyhedronsSet and calls getTree(true) so boundary attributes
	 * are present; when tree is null, as after the 2D constructor, the list comes back empty.
	 */
	ArrayList<PolygonOfPoints> reconstructBRep() {
		ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<PolygonOfPoints>();
		if (tree != null) {
			PolyhedronsSet ps = new PolyhedronsSet(tree);
			org.apache.commons.math3.geometry.partitioning.BSPTree<Euclidean3D> newTree = ps.getTree(true);
			reconstructBRep(newTree, bRepFaces);
		}
		
		return bRepFaces;
	}
	
	/**
	 * Visits a node's own faces first, then its plus subtree, then its minus subtree, appending to
	 * polygonList; the return value is always null, so results arrive only through the list.
	 */
	private ArrayList<PolygonOfPoints> reconstructBRep(org.apache.commons.math3.geometry.partitioning.BSPTree node,
			ArrayList<PolygonOfPoints> polygonList) {
		if (node == null)
			return null;
		
		Object nodeAttr = node.getAttribute();

		// Children are descended into only when the node has an attribute.
		if (nodeAttr != null) {
			if (nodeAttr instanceof BoundaryAttribute) {
				// Only the plus-outside part of each boundary is turned into faces; the
				// plus-inside part is not read.
				SubPlane subPlane = (SubPlane) ((BoundaryAttribute) node
						.getAttribute()).getPlusOutside();
				if (subPlane != null) {
					Vector3D[][] allVertices = getVertices(subPlane);
					Vector3D polygonVertices[] = null;
					// Each loop of the facet becomes its own PolygonOfPoints.
					for (int polygonIdx = 0; polygonIdx < allVertices.length; ++polygonIdx) {
						polygonVertices = allVertices[polygonIdx];

						PolygonOfPoints polygon = new PolygonOfPoints(
								polygonVertices);
						polygonList.add(polygon);
					}
				}
			}

			reconstructBRep(node.getPlus(), polygonList);
			reconstructBRep(node.getMinus(), polygonList);
		}
		
		return null;
	}

	/**
	 * A first pass sizes the arrays: a polygon with n vertices contributes n points and n−2
	 * triangles, so a quad plus a triangle gives 7 points, 3 triangles and 9 indices.
	 */
	static Shape3D reconstructShape3D(ArrayList<PolygonOfPoints> bRepFaceList) {
		int numTris = 0;
		int numPts = 0;
		
		for (PolygonOfPoints polygon : bRepFaceList) {
			numPts += polygon.getVertices().length;
			numTris += (polygon.getVertices().length - 2);
		}
		
		// allocated the indexed arrays
		int indices[] = null;
		Vector3f ptArray[] = null;
		Vector3f normArray[] = null;
		
		indices = new int[numTris * 3];
		ptArray = new Vector3f[numPts];
		normArray = new Vector3f[numPts];
		
		// currentPtIdx is the running write position in ptArray and normArray, and currentIdx is
		// the running write position in indices.
		int currentPtIdx = 0;
		int currentIdx = 0;
		for (PolygonOfPoints face : bRepFaceList) {
			Vector3f vertices[] = face.getVertices();
			// Every vertex of a face gets that face's single normal, and vertices are not shared
			// between faces, so shading is flat per face.
			Vector3f normal = face.getNormal();
			int pivotIdx = currentPtIdx;
			for (int ptIdx = 0; ptIdx < vertices.length; ++ptIdx) {
				ptArray[currentPtIdx] = vertices[ptIdx];
				normArray[currentPtIdx] = normal;
				++currentPtIdx;
			}
			// create and add all triangles of this polygon...
			for (int faceIdx = 0;  faceIdx < (vertices.length - 2); ++faceIdx) {
				indices[currentIdx] = pivotIdx;
				++currentIdx;
				indices[currentIdx] = pivotIdx + faceIdx + 1;
				++currentIdx;
				indices[currentIdx] = pivotIdx + faceIdx + 2;
				++currentIdx;
			}
			
		}
		
		// now, for the BSP reconstructed object
		
		Shape3D bspShape = new Shape3D();
		Java3DUtils.setStandardPermissions(bspShape);
		Appearance appearance = Java3DGeometryUtils.defaultAppearance();
		Java3DUtils.setStandardPermissions(appearance);
		bspShape.setAppearance(appearance);

		System.out.println("Constructing geometry.....");
		IndexedTriangleArray itrisOutput = null;
		// An empty face list yields a Shape3D with an appearance but no geometry.
		if (bRepFaceList.size() > 0) {

			itrisOutput = (IndexedTriangleArray) Java3DGeometryUtils
						.createIndexedGeometryArray(
								Java3DGeometryUtils.TRIANGLE_ARRAY, ptArray.length,
								indices.length, 3);
				
			float[] coordsOut = Java3DUtils
					.convertTuple3fArrayToFloatArray(ptArray);

			Java3DGeometryUtils.setFloatData("coordinates", coordsOut,
					itrisOutput);
			// Coordinates and normals share one index array because each point slot has its own
			// matching normal slot.
			Java3DGeometryUtils
					.setIndices("coordinates", indices, itrisOutput);

				float[] normalsOut = Java3DUtils
						.convertTuple3fArrayToFloatArray(normArray);
				Java3DGeometryUtils
						.setFloatData("normals", normalsOut, itrisOutput);
				Java3DGeometryUtils
						.setIndices("normals", indices, itrisOutput);

			bspShape.setGeometry(itrisOutput);
		}

		return bspShape;
	}

	/**
	 * Takes the component-wise maximum of the upper corners and the minimum of the lower corners;
	 * an empty array returns null.
	 */
	private BoundingBox outerBoundingBox(BoundingBox[] bbs) {
		BoundingBox bb = null;

		Point3d upper = new Point3d();
		Point3d lower = new Point3d();

		Point3d tupper = new Point3d();
		Point3d tlower = new Point3d();

		if (bbs.length > 0) {
			bbs[0].getUpper(upper);
			bbs[0].getLower(lower);

			for (int bbIdx = 1; bbIdx < bbs.length; ++bbIdx) {
				bbs[bbIdx].getUpper(tupper);
				bbs[bbIdx].getLower(tlower);
				if (tupper.x > upper.x)
					upper.x = tupper.x;
				if (tupper.y > upper.y)
					upper.y = tupper.y;
				if (tupper.z > upper.z)
					upper.z = tupper.z;
				if (tlower.x < lower.x)
					lower.x = tlower.x;
				if (tlower.y < lower.y)
					lower.y = tlower.y;
				if (tlower.z < lower.z)
					lower.z = tlower.z;

			}
			bb = new BoundingBox(lower, upper);
		}
		return bb;
	}

	/**
	 * Converts the tree's boundary into a shape and registers it under name as the label for all
	 * three RenderFrame fields.
	 */
	static void showObject(RenderFrame rframe, BSPMesh bspTree, String name) {
		BranchGroup bspBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(bspBG);

		ArrayList<PolygonOfPoints> bRepFaceList = bspTree.reconstructBRep();

		Shape3D bspShape = reconstructShape3D(bRepFaceList);
		bspBG.addChild(bspShape);
		rframe.addDataSet(name, name, name, bspBG);
	}

	/*
	 * Loads the scene stored at inputFile (optionally zip compressed) and
	 * returns its first branch group, or null if it could not be read.
	 */
	public static BranchGroup loadFile(String inputFile) {
		BranchGroup[] sceneBG = null;
		URI uri = RenderFrame.convertToURI(inputFile);
		try {
			URL url = uri.toURL();
			String urlLC = url.toString().toLowerCase();
			String urlStr = url.toString();
			System.out.println("urlString = " + urlStr);
			String[] path_filename = RenderFrame.stripPathChars(url);

			String path = path_filename[0];
			String filename = path_filename[1];

			String path_and_filename = url.getFile();
			System.out.println("path+file = " + path_and_filename);
			// get the length of the stream
			URLConnection urlc = url.openConnection();
			long len = urlc.getContentLength();
			System.out.println("Stream is " + len + " bytes long.");
			// An unknown content length of -1 makes the method return null before the stream is
			// opened.
			if (len < 0) {
				return null;
			}
			InputStream istream = new BufferedInputStream(url.openStream());

			// Lengths beyond Integer.MAX_VALUE end the whole JVM rather than returning.
			if (len > Integer.MAX_VALUE) {
				// Size limited to Integer.MAX_VALUE bytes
				System.out
						.println("Error:File length too large to store in 1-dimensional array");
				System.exit(0);
			}
			if (len > Integer.MAX_VALUE) {
				// Size limited to Integer.MAX_VALUE bytes
				System.out
						.println("Error:File length too large to store in 1-dimensional array");
				System.exit(0);
			}

			// The reader is chosen by ".zip" appearing anywhere in the lowercased URL, not only at
			// its end.
			if (urlLC.indexOf(".zip") != -1) // zip compressed file
			{
				sceneBG = RenderFrame.readZipInputStream(istream, urlStr,
						filename, 0);

			} else
				// uncompressed file
			{
				sceneBG = RenderFrame.readInputStream(istream, urlStr,
						filename, 0, true);
			}

			System.out.println("Finished...");

		} catch (Exception e) {
		}
		;
		return (sceneBG != null && sceneBG.length > 0) ? sceneBG[0] : null;
	}

	/**
	 * Each JTree node's user object is the BSPTree node itself, so its label is that node's
	 * toString; minus children are added before plus children and so appear first.
	 */
	static DefaultMutableTreeNode createNodes(org.apache.commons.math3.geometry.partitioning.BSPTree root) {
		if (root == null)
			return null;
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(root);
		if (root.getMinus() != null)
			node.add(createNodes(root.getMinus()));
		if (root.getPlus() != null)
			node.add(createNodes(root.getPlus()));
		return node;
	}

	static void showTree(org.apache.commons.math3.geometry.partitioning.BSPTree tree) {
		JPanel jpanel = new JPanel(new GridLayout(1, 0));
		DefaultMutableTreeNode root = createNodes(tree);
		JTree jtree = new JTree(root);
		JScrollPane treeView = new JScrollPane(jtree);
		JEditorPane htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		JScrollPane htmlView = new JScrollPane(htmlPane);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setTopComponent(treeView);
		splitPane.setBottomComponent(htmlView);
		Dimension d1 = new Dimension(500, 600);
		Dimension minimumSize = new Dimension(100, 550);
		treeView.setMinimumSize(minimumSize);
		splitPane.setDividerLocation(550);
		splitPane.setPreferredSize(d1);
		jpanel.add(splitPane);
		JFrame jframe = new JFrame();
		jframe.setSize(d1);
		jframe.getContentPane().add(jpanel);
		jframe.setVisible(true);

		// expand all nodes
		for (int i = 0; i < jtree.getRowCount(); ++i) {
			jtree.expandRow(i);
		}
	}

	/**
	 * Rounds each value to ndigits significant digits using MathContext's default HALF_UP
	 * rounding, so 0.123456 with 3 digits becomes about 0.123; ndigits 0 means unlimited precision
	 * and leaves values unchanged.
	 */
	static float[] quantizeFloats(float[] data, int ndigits) {
		float[] quantizedFloats = new float[data.length];
		for (int floatIdx = 0; floatIdx < data.length; ++floatIdx) {
			BigDecimal fprime = new BigDecimal(data[floatIdx],
					new MathContext(ndigits));
			float fquant = fprime.floatValue();
			quantizedFloats[floatIdx] = fquant;
			System.out.println("data[" + floatIdx + "] = " + data[floatIdx]
					+ " fquant = " + fquant + " error = "
					+ Math.abs(data[floatIdx] - fquant) + ".");

		}
		return quantizedFloats;
	}

	/**
	 * Fills a 30 by 30 by 30 grid of points over the shape's bounds widened in every direction,
	 * and returns them as a point cloud with zero colors and normals fixed at (0,0,1).
	 */
	public static BranchGroup testClassify(Shape3D bspShape, BSPMesh tree) {
		int numSamples = 30;
		double margin = 1.5;
		BoundingBox bb = (BoundingBox)bspShape.getBounds();

		// determine center and sample bounding box to each size from
		
		Point3d upperXYZ = new Point3d();
		Point3d lowerXYZ = new Point3d();

		bb.getUpper(upperXYZ);
		bb.getLower(lowerXYZ);

		Point3d center = new Point3d();
		center.add(upperXYZ, lowerXYZ);

		Vector3d diagVec = new Vector3d();
		diagVec.sub(upperXYZ, lowerXYZ);

		double dist = diagVec.length();

		// margin − 1 is 0.5, so each corner moves out by half the diagonal vector: bounds 0..1 on
		// an axis become −0.5..1.5.
		diagVec.scale(margin - 1);
		upperXYZ.add(diagVec);
		lowerXYZ.sub(diagVec);

		// add a little offset for the steps
		Vector3f stepSize = new Vector3f((float) upperXYZ.x, (float) upperXYZ.y,
				(float) upperXYZ.z);
		stepSize.sub(new Vector3f((float) lowerXYZ.x, (float) lowerXYZ.y,
				(float) lowerXYZ.z));
		// Dividing by numSamples − 1 puts 30 samples on each axis; over a width of 2 the step is
		// 2/29.
		stepSize.scale(1.f / (numSamples - 1));

		// The upper limit is raised by half a step so float accumulation error in the loops does
		// not drop the last sample.
		upperXYZ.add(new Point3d(stepSize.x / 2.f, stepSize.y / 2.f, stepSize.z / 2.f));

		// Arrays are sized for the full grid, while ptIdx counts the points actually written and
		// sets the geometry's vertex count.
		float[] points = new float[numSamples * numSamples * numSamples
				* 3];
		float[] normals = new float[numSamples * numSamples * numSamples
				* 3];
		float[] colors = new float[numSamples * numSamples * numSamples
				* 3];

		int ptIdx = 0;
		for (float x = (float) lowerXYZ.x; x <= (float) upperXYZ.x; x += stepSize.x) {
			for (float y = (float) lowerXYZ.y; y <= (float) upperXYZ.y; y += stepSize.y) {
				for (float z = (float) lowerXYZ.z; z <= (float) upperXYZ.z; z += stepSize.z) {
					int ptOffset = ptIdx * 3;
					points[ptOffset] = x;
					points[ptOffset + 1] = y;
					points[ptOffset + 2] = z;
					normals[ptOffset] = 0;
					normals[ptOffset + 1] = 0;
					normals[ptOffset + 2] = 1;
					ptIdx += 1;
				}

			}
		}

		PointArray ptsOutput = null;
		ptsOutput = (PointArray) Java3DGeometryUtils
				.createGeometryArray(Java3DGeometryUtils.POINT_ARRAY,
						ptIdx,
						PointArray.COORDINATES | PointArray.NORMALS
								| PointArray.COLOR_3);

		Java3DGeometryUtils
			.setFloatData("coordinates", points, ptsOutput);
		Java3DGeometryUtils.setFloatData("normals", normals, ptsOutput);
		Java3DGeometryUtils.setFloatData("colors", colors, ptsOutput);

		Shape3D ptShape = new Shape3D();
		Java3DUtils.setStandardPermissions(ptShape);
		Appearance appearance = new Appearance();
		PointAttributes pta = new PointAttributes();
		pta.setPointSize(2.0f);
		pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
		appearance.setPointAttributes(pta);
		// point attributes read/write capability bits
		appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
		appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		Java3DUtils.setStandardPermissions(appearance);
		ptShape.setAppearance(appearance);
		ptShape.setGeometry(ptsOutput);

		BranchGroup ptSetBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(ptSetBG);
		ptSetBG.addChild(ptShape);

		return ptSetBG;
	}
	
	/**
	 * Sets the 2D bounding box of the x,y coordinates, enlarged by a margin.
	 */
	final void setBoundingBox2D(float[] coords) {
		
		double margin = 1.5;

		Point2d upperXY = new Point2d(-Double.MAX_VALUE, -Double.MAX_VALUE);
		Point2d lowerXY = new Point2d(Double.MAX_VALUE, Double.MAX_VALUE);

		// format is an array of x,y coordinates

		for (int cIdx = 0; cIdx < coords.length; cIdx += 2) {
			if (coords[cIdx] < lowerXY.x)
				lowerXY.x = coords[cIdx];
			if (coords[cIdx + 1] < lowerXY.y)
				lowerXY.y = coords[cIdx + 1];
			
			if (coords[cIdx] > upperXY.x)
				upperXY.x = coords[cIdx];
			if (coords[cIdx + 1] > upperXY.y)
				upperXY.y = coords[cIdx + 1];
		}

		Point2d center = new Point2d();
		center.add(upperXY, lowerXY);
		center.scale(0.5);

		Vector2d diagVec = new Vector2d();
		diagVec.sub(upperXY, lowerXY);
		diagVec.scale(margin / 2);

		upperXY.add(center, diagVec);
		lowerXY.sub(center, diagVec);

		boundingBox2D = new BoundingBox2D(upperXY, lowerXY);
	}


	/**
	 * Sets the bounding box of the x,y,z coordinates, enlarged by a margin.
	 */
	final void setBoundingBox(float[] coords) {
		double margin = 1.5;

		Point3d upperXYZ = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE,
				-Double.MAX_VALUE);
		Point3d lowerXYZ = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE,
				Double.MAX_VALUE);

		// format is an array of x,y,z coordinates -- can use any triplets in
		// 3-group

		for (int cIdx = 0; cIdx < coords.length; cIdx += 3) {
			if (coords[cIdx] < lowerXYZ.x)
				lowerXYZ.x = coords[cIdx];
			if (coords[cIdx + 1] < lowerXYZ.y)
				lowerXYZ.y = coords[cIdx + 1];
			if (coords[cIdx + 2] < lowerXYZ.z)
				lowerXYZ.z = coords[cIdx + 2];

			if (coords[cIdx] > upperXYZ.x)
				upperXYZ.x = coords[cIdx];
			if (coords[cIdx + 1] > upperXYZ.y)
				upperXYZ.y = coords[cIdx + 1];
			if (coords[cIdx + 2] > upperXYZ.z)
				upperXYZ.z = coords[cIdx + 2];
		}

		Point3d center = new Point3d();
		center.add(upperXYZ, lowerXYZ);
		center.scale(0.5);

		Vector3d diagVec = new Vector3d();
		diagVec.sub(upperXYZ, lowerXYZ);
		diagVec.scale(margin / 2);

		upperXYZ.add(center, diagVec);
		lowerXYZ.sub(center, diagVec);

		boundingBox = new BoundingBox(lowerXYZ, upperXYZ);
	}

	/**
	 * The main method for testing the ApacheMath BSPTree Class in 2D
	 */
	public static void main(String[] args) {
		RenderFrame fr = new RenderFrame();

		// Create a triangular mesh
		
		float[] triangleCoords = { 0, 0, 1, 0, 0, 1 };
		int[] triangleIndices = { 0, 1, 2 };

		float[] coords = triangleCoords;
		int[] coordIndices = triangleIndices;
		// Builds a 2D tree from the triangle (0,0), (1,0), (0,1) through the 2D constructor.
		BSPMesh bsp = new BSPMesh(coords, coordIndices, true);
	}
}
