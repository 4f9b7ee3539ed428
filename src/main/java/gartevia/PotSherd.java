/*
 * Holds one broken fragment as a triangle mesh in a Java 3D scene graph, a closed boundary
 * polyline with marked corner points, and an estimated axis for an axially symmetric surface, plus
 * the mesh graph and statistics built from them. Loading (OBJ text or custom deserialization)
 * fills meshGroup, and setupPuzzlePieceSurfaceMesh then builds appearance, the mesh graph and a
 * coordinate frame, in that order. populateBreakVariables takes the boundary, and the resampling
 * methods cut it into two segments per corner, stored in maps under hashCode(vertex, break)
 * together with their nearest mesh-graph nodes; generateFragmentParts hands out one piecelet per
 * such segment. The axis is started from a Plucker-coordinate SVD fit, refined by AxisEstimator,
 * and given a bootstrap covariance in lineDistribution. transform moves the stored geometry in
 * place, while cached surface samples and resampled segments stay where they were computed.
 */
package gartevia;

import algorithms.AxisEstimator;
import algorithms.LevelsetGenerator;
import algorithms.LineAlgorithms;
import algorithms.MeshAlgorithms;

import alignment.AlignmentInterface;
import alignment.AxisAlignmentMethods;

import com.sun.j3d.utils.geometry.Cylinder;

import datastructures.SharpSurfaceProcessor;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;
import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.GraphNode;
import graph.MeshGraph;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.obj.ObjectFile;

import math.ImplicitPolynomial;
import math.Matrix;
import math.probability.GaussianDistribution;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class PotSherd implements PuzzleFragment, Serializable
{
	private static final long serialVersionUID = -5526314818471254138L;
	//begin global static variables
    private static final float CYLINDER_RADIUS = 15.0f/1000.0f;
    private static final float CYLINDER_HEIGHT = 0.6f;
    //end global static variables
    //begin basic class member variables
	int sequence_number;
	/**
	 * Corner points of the boundary; the resamplers find each one in breakcurvePoints with
	 * equals(), so every corner must match some boundary point exactly. populateBreakVariables
	 * stores the very Point3d objects held in breakcurvePoints, so moving one moves the other.
	 */
	Point3d[] vertices = null;
	/**
	 * Closed boundary polyline: the resamplers wrap indices modulo its length, so the last point
	 * counts as the neighbor of the first.
	 */
	Point3d[] breakcurvePoints = null;
	/**
	 * One normal per boundary point, at the same index as in breakcurvePoints.
	 */
	Vector3f[] breakcurveNormals = null;
	float[] breakcurveParallelCurvatures = null;
	
	/**
	 * Cache of the mesh's vertex coordinates, filled by the first call of getSurfacePoints(int)
	 * and never rebuilt; transform() does not update it.
	 */
	Point3d[] surfacePoints=null;
	/**
	 * Cache of the mesh's vertex normals, filled and kept like surfacePoints.
	 */
	Vector3f[] surfaceNormals=null;
	/**
	 * Holds the mesh shape plus any point, normal and patch shapes added later; the mesh lookups
	 * use its first Shape3D child whose geometry is an IndexedTriangleArray.
	 */
	public BranchGroup meshGroup = null;
	/**
	 * Collects one transformed cylinder per generateCylinder call.
	 */
	public BranchGroup axisGroup = null;
	/**
	 * transform() updates the line geometry of this group's first child only.
	 */
	public BranchGroup breakGroup = null;
    BranchGroup surfaceGroup = null;
    BranchGroup principalDirectionsGroup = null;
	/**
	 * Resampled boundary segments keyed by hashCode(vertex, break): break 0 walks toward
	 * increasing boundary indices from the corner, break 1 toward decreasing ones.
	 */
	Map breakSegments_points = new HashMap();
	Map breakSegments_normals = new HashMap();
	/**
	 * Per resampled point, the index of the nearest usable mesh-graph node; filled only while
	 * pieceMeshGraph exists, under the same key as the points.
	 */
	Map breakSegments_graphIndices = new HashMap();
	/**
	 * Concatenation, in corner order, of the per-edge samples from
	 * generatePolygonalBoundaryApproximation.
	 */
	Point3d[] polygonal_approximation_points = null;
	/**
	 * Vertex adjacency graph of the mesh; its geometry's by-reference buffers are what
	 * getNeighbors, initializePieceCoordinateSystem and transform read and write.
	 */
	MeshGraph pieceMeshGraph = null;
	/**
	 * Unit direction and location of the refined symmetry axis, set by estimateAxisofSymmetry and
	 * moved by transform().
	 */
	Vector3d axis_dir = null;
	Point3d axis_loc = null;
	double theta_x;
	double theta_y;
	double theta_z;
	double radius;
	/**
	 * Value of AxisEstimator.evaluateErrorFunctional at the refined axis.
	 */
	double axisError;
	
	/**
	 * Set by computeSurfaceArea; it fixes how many samples the no-argument getSurfacePoints and
	 * getSurfaceNormals return.
	 */
	double surfaceArea;

    public PieceDistribution sherdDistribution = null;

	/**
	 * Mean of the mesh vertices with world axes after initializePieceCoordinateSystem;
	 * computeAxisParameterCovarianceMatrix reads its origin, so it must be built first.
	 */
	InvariantCoordinateSystem pieceCoordinateSystem = null;
	/**
	 * Read by getAxisAngleParameters: mean entries 0 and 1 are the x and y of a rotation axis and
	 * entry 2 its angle.
	 */
	public GaussianDistribution axisDistribution = new GaussianDistribution(4);
	/**
	 * Six parameters of the axis line: a point (entries 0-2) then a direction (3-5), the same
	 * order as LineParameters and the bootstrap columns.
	 */
	public GaussianDistribution lineDistribution = new GaussianDistribution(6);
	
	public Point3d centroid;


	public Point2d[] profileCurve=null;
	
	String filename;
	public String getFilename()
	{
		return filename;
	}
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	//end basic class member variables
	/*writeObject
	 * stores the PotSherd object to disk
	 * writes the sequence number of the fragment, the vertices of the fragment, the break points of the fragment,
	 *  the normals of the fragment, the mesh model of the fragment (via ObjectFile.saveGeometry()), a flag telling whether
	 *  a surface model exists, the break segment points, normals and graph indices of the fragment, a polygonal
	 *  approximation of the fragment boundary, the axis direction and location, the axis rotation angles (x,y,z),
	 *  the axis radius, and the error in the axis fit
	 *  @see PotSherd#readObject(ObjectInputStream in)
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// readObject reads each count first and sizes its array from it, so the writes here and
		// the reads there must stay in the same order, field by field.
		out.writeObject(new Integer(sequence_number));
		out.writeObject(new Integer(vertices.length));
		for (int i=0;i<vertices.length;i++)
			out.writeObject(vertices[i]);
		out.writeObject(new Integer(breakcurvePoints.length));
		for (int i=0;i<breakcurvePoints.length;i++)
			out.writeObject(breakcurvePoints[i]);
		out.writeObject(new Integer(breakcurveNormals.length));
		for (int i=0;i<breakcurveNormals.length;i++)
			out.writeObject(breakcurveNormals[i]);
		// Each saved shape is named by its position among the Shape3D children: "0", "1", and so
		// on.
		int shapeNum = 0;
        @SuppressWarnings("rawtypes")
		Enumeration children = meshGroup.getAllChildren();
        // The shared OBJ counters restart at 1 for this sherd, since OBJ vertex and normal indices
        // count from 1.
        ObjectFile.global_NormalIndex=1;
        ObjectFile.global_CoordinateIndex=1;
        while (children.hasMoreElements())
        {
			Shape3D surfaceMesh;
			Node node = (Node) children.nextElement();
			// Every Shape3D child is written, including point, normal and patch shapes added after
			// loading, not only the mesh.
			if(node instanceof Shape3D)
			{
				surfaceMesh = (Shape3D) node;
				@SuppressWarnings("unused")
				Object userdata = surfaceMesh.getUserData();
				Geometry geom = surfaceMesh.getGeometry();
    			System.out.println("Saving sherd sequence number : "+sequence_number+".");
                ObjectFile.saveGeometry(geom,""+shapeNum,null,false,out);
                shapeNum++;
			}
        	
        }
        if(surfaceGroup!=null)
            out.writeObject(new Boolean(true));
        else
        	out.writeObject(new Boolean(false));
        // Written with default serialization; the values are Point3d[], Vector3f[] and int[]
        // arrays under Integer keys.
        out.writeObject(breakSegments_points);
        out.writeObject(breakSegments_normals);
        out.writeObject(breakSegments_graphIndices);
        // generatePolygonalBoundaryApproximation must have run before saving, since the array
        // length is written unchecked.
        out.writeObject(new Integer(polygonal_approximation_points.length));
        for (int i=0;i<polygonal_approximation_points.length;i++)
        	out.writeObject(polygonal_approximation_points[i]);
        out.writeObject(axis_dir);
        out.writeObject(axis_loc);
        out.writeObject(new Double(theta_x));
        out.writeObject(new Double(theta_y));
        out.writeObject(new Double(theta_z));
        out.writeObject(new Double(radius));
        out.writeObject(new Double(axisError));
	}
	/*readObject
	 * loads the PotSherd object from disk
	 * reads the sequence number of the fragment, the vertices of the fragment, the break points of the fragment,
	 *  the normals of the fragment, the mesh model of the fragment (via ObjectFile.load()), the break segment points,
	 *  normals and graph indices of the fragment, a polygonal approximation of the fragment boundary, the axis direction
	 *  and location, the axis rotation angles (x,y,z), the axis radius, and the error in the axis fit
	 *  @see PotSherd#writeObject(ObjectOutputStream out)
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		// Every value is read back in the exact order writeObject wrote it.
		sequence_number = ((Integer)(in.readObject())).intValue();
		int len = ((Integer)(in.readObject())).intValue();
		vertices = new Point3d[len];
		for (int i=0;i<vertices.length;i++)
			vertices[i] = (Point3d)in.readObject();
		len = ((Integer)(in.readObject())).intValue();
		breakcurvePoints = new Point3d[len];
		for (int i=0;i<breakcurvePoints.length;i++)
			breakcurvePoints[i] = (Point3d)in.readObject();
		len = ((Integer)(in.readObject())).intValue();
		breakcurveNormals = new Vector3f[len];
		for (int i=0;i<breakcurveNormals.length;i++)
			breakcurveNormals[i] = (Vector3f)in.readObject();

		meshGroup = new BranchGroup();
        ObjectFile objfile = new ObjectFile();
        // The mesh shapes come from the same stream, and setupPuzzlePieceSurfaceMesh runs at once,
        // so graph, appearance and coordinate frame exist before the remaining fields are read.
        // The break maps below still come from the stream and are not recomputed.
        meshGroup = objfile.load(in);
		setupPuzzlePieceSurfaceMesh();

		boolean hasSurfaceModel = ((Boolean)(in.readObject())).booleanValue();
		if (hasSurfaceModel)
		{
	        // The surface model itself is not in the stream, so it is not restored here.
	        surfaceGroup = null;
		}
		else
	        surfaceGroup = null;
        
        // The boundary maps are restored as stored, including their graph indices, so they must
        // match the graph rebuilt above.
        breakSegments_points = (Map) in.readObject();
        breakSegments_normals = (Map) in.readObject();
        breakSegments_graphIndices = (Map) in.readObject();
        len = ((Integer)(in.readObject())).intValue();
        polygonal_approximation_points = new Point3d[len];
        for (int i=0;i<polygonal_approximation_points.length;i++)
        	polygonal_approximation_points[i] = (Point3d)in.readObject();
        axis_dir = (Vector3d) in.readObject();
        axis_loc = (Point3d) in.readObject();
        theta_x = ((Double)(in.readObject())).doubleValue();
        theta_y = ((Double)(in.readObject())).doubleValue();
        theta_z = ((Double)(in.readObject())).doubleValue();
        radius = ((Double)(in.readObject())).doubleValue();
        axisError = ((Double)(in.readObject())).doubleValue();
		Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(sequence_number);
		AxisAlignmentMethods.generateCylinder(CYLINDER_RADIUS,
				CYLINDER_HEIGHT,
				axis_loc,axis_dir,cylinder_color);
	}
	
    /**
     * Principal-component frame of a point set: origin at the mean, axes the eigenvectors of the
     * 3x3 scatter matrix, and each scale the standard deviation of the points along its axis.
     */
    class InvariantCoordinateSystem implements java.io.Serializable 
    {    	
    	private void writeObject(ObjectOutputStream out) throws IOException
        {
    		out.writeObject(new Double(x_scale));
    		out.writeObject(new Double(y_scale));
    		out.writeObject(new Double(z_scale));
    		out.writeObject(origin);
    		out.writeObject(x_axis);
    		out.writeObject(y_axis);
    		out.writeObject(z_axis);
        }
    	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    	{
    		
    	}

    	/**
    	 * Each scale is sqrt(eigenvalue / N) for the eigenvector stored in the matching axis
    	 * field.
    	 */
    	double x_scale;
    	double y_scale;
    	double z_scale;
    	Point3d origin;
    	Vector3d x_axis;
    	Vector3d y_axis;
    	Vector3d z_axis;
    	
    	/**
    	 * points must be non-empty. Example: the two points (-1,0,0) and (1,0,0) give origin
    	 * (0,0,0) and a scatter with 2 along x, so one scale is sqrt(2/2) = 1 and the other two
    	 * are 0.
    	 */
    	InvariantCoordinateSystem(Point3d[] points)
    	{

            Matrix pointsMatrix = Java3DUtils.convertTuple3dArrayToMatrix(points);
            Matrix pointsMean = Matrix.getColumnAverage(pointsMatrix);
            // getColumnAverage returns one row, so the mean is read from row 0.
            origin = new Point3d(pointsMean.data[0][0],pointsMean.data[0][1],pointsMean.data[0][2]);

            // Centering first makes the scatter matrix describe spread about the mean rather than
            // about the world origin.
            for (int i=0;i<pointsMatrix.getRows();i++)
            {
            	pointsMatrix.data[i][0] -= pointsMean.data[0][0];
            	pointsMatrix.data[i][1] -= pointsMean.data[0][1];
            	pointsMatrix.data[i][2] -= pointsMean.data[0][2];
            }

            // A (3 x N) times (N x 3) product gives the 3x3 scatter.
            Matrix scatterMatrix = Matrix.multiply(pointsMatrix.transpose(), pointsMatrix );

            // Entry 0 holds the eigenvalues in row 0 and entry 1 the eigenvectors as columns;
            // column k of each belongs together, which is why each scale and axis below use the
            // same column.
            Matrix[] eigenval_eigenvec = scatterMatrix.getSymmetricEigenValuesandVectors();
            x_scale = Math.sqrt(eigenval_eigenvec[0].data[0][0]/points.length);
            x_axis = new Vector3d(eigenval_eigenvec[1].data[0][0],
            		eigenval_eigenvec[1].data[1][0],
            		eigenval_eigenvec[1].data[2][0]);
            y_scale = Math.sqrt(eigenval_eigenvec[0].data[0][1]/points.length);
            y_axis = new Vector3d(eigenval_eigenvec[1].data[0][1],
            		eigenval_eigenvec[1].data[1][1],
            		eigenval_eigenvec[1].data[2][1]);
            z_scale = Math.sqrt(eigenval_eigenvec[0].data[0][2]/points.length);
            z_axis = new Vector3d(eigenval_eigenvec[1].data[0][2],
            		eigenval_eigenvec[1].data[1][2],
            		eigenval_eigenvec[1].data[2][2]);            
    	}
    }
    
	public PotSherd()
	{
		//an index of -1 marks a sherd without an assigned sequence number
		sequence_number=-1;
	}
	/**
	 * numVertices only sizes a scratch array: it must be at least the number of corner-colored
	 * points, and the result is trimmed to the count actually found.
	 */
	public void populateBreakVariables(Shape3D curveShape, int numVertices, float[] parallelCurvatures)
	{
        IndexedLineArray curve = (IndexedLineArray)curveShape.getGeometry();
        Point3d[] coordinates = new Point3d[curve.getVertexCount()];
        Vector3f[] normals = new Vector3f[curve.getVertexCount()];
        Color3f[] colors = new Color3f[curve.getVertexCount()];

        //initialize the arrays
        for (int i=0;i<coordinates.length;i++)
        {
        	coordinates[i] = new Point3d();
        	normals[i] = new Vector3f();
        	colors[i] = new Color3f();
        }
        
        Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, curve);
        
        vertices = new Point3d[numVertices];
		
        int vertexIndex=0;
        for (int i=0;i<coordinates.length;i++)
        {
        	// A corner is marked by exact color equality with LineAlgorithms.SherdVertexColor; the
        	// stored corner is the same Point3d object as the boundary point.
        	if (colors[i].equals(LineAlgorithms.SherdVertexColor))
        	{//then this is a valid vertex point
        		vertices[vertexIndex++] = coordinates[i];
        	}
        }
        // copyOf drops the unused tail, e.g. capacity 8 with 5 corners found leaves 5.
        setVertices(Arrays.copyOf(vertices, vertexIndex));
        
		// The arrays are kept as filled, not copied.
		breakcurvePoints = coordinates;
		breakcurveNormals = normals;
        breakcurveParallelCurvatures = parallelCurvatures;
	}
	public AxialSurfaceDistribution getSurfaceDistribution()
	{
        // Null when no distribution has been attached.
        if (sherdDistribution==null)
        	return null;
		return sherdDistribution.getSurfaceDistribution();
	}
	public Point3d getCoordinateSystemOrigin()
	{
		// A copy, so callers cannot move the stored origin.
		if (pieceCoordinateSystem!=null)
			return new Point3d(pieceCoordinateSystem.origin);
		else
			return (Point3d) null;
	}
	public void setSequenceNumber(int sequence_number)
	{
		this.sequence_number = sequence_number;
	}
	public int getSequenceNumber()
	{
		return sequence_number;
	}
	public void setVertices(Point3d[] vertices)
	{
		this.vertices = vertices;
	}
	public Point3d[] getVertices()
	{
		// Returns copies; the stored corners stay unchanged by the caller.
		Point3d[] vertexValues = new Point3d[vertices.length];
		for (int i=0;i<vertexValues.length;i++)
			vertexValues[i] = new Point3d(vertices[i]);
		return vertexValues;
	}

	public Point3d[] getPolygonalBoundaryApproximation()
	{
		// Needs generatePolygonalBoundaryApproximation to have run; returns copies.
		Point3d[] vertexValues = new Point3d[polygonal_approximation_points.length];
		for (int i=0;i<vertexValues.length;i++)
			vertexValues[i] = new Point3d(polygonal_approximation_points[i]);
		return vertexValues;
	}
	
	public int getNumVertices()
	{
		return vertices.length;
	}
	/**
	 * Returns the stored array itself, not a copy, or null when no segment was stored under that
	 * key.
	 */
	public Point3d[] getBreakSegmentPoints(int vertex,int break_index)
	{
		return (Point3d[]) breakSegments_points.get(hashCode(vertex,break_index));
	}
    public Vector3f[] getBreakSegmentNormals(int vertex,int break_index)
    {
    	// Also the stored array itself, or null for an unknown key.
    	return (Vector3f[]) breakSegments_normals.get(hashCode(vertex,break_index));
    }
    public int getNumBreakCurves()
    {
    	return 1;
    }
	public Point3d[] getBreakCurvePoints()
	{
		// Copies, unlike getBreakCurveNormals.
		Point3d[] vertexValues = new Point3d[breakcurvePoints.length];
		for (int i=0;i<vertexValues.length;i++)
			vertexValues[i] = new Point3d(breakcurvePoints[i]);
		return vertexValues;
	}
	public Vector3f[] getBreakCurveNormals()
	{
		// The internal array is returned, so changes by the caller alter the sherd's normals.
		return breakcurveNormals;
	}
	/**
	 * Only the first Shape3D child with IndexedTriangleArray geometry counts, so the mesh must
	 * precede patches added by getSurfacePatch; null when children may not be read or no such
	 * child exists.
	 */
	public Shape3D getShape()
	{
        @SuppressWarnings("rawtypes")
		Enumeration children;
        if (meshGroup.getCapability(BranchGroup.ALLOW_CHILDREN_READ)==true)
        {
            children = meshGroup.getAllChildren();
            while (children.hasMoreElements())
            {
            	Geometry geom;
                Node node = (Node) children.nextElement();
                if (node instanceof Shape3D)
                {
    				geom = ((Shape3D)node).getGeometry();
    				if (geom instanceof IndexedTriangleArray)
    				{
    					return (Shape3D)node;
    				}
                }
            }
        }
		return null;
	}
	/**
	 * Picks the step so about surfaceArea / SherdPuzzleSolver.surfaceSampleDensity points come
	 * back. Example: area 2000 and density 10 give 200 samples; with 6000 cached points the step
	 * is 30, returning 200 points.
	 */
	public Point3d[] getSurfacePoints()
	{
		if (surfacePoints==null)
		{
			// The first call fills the cache; its returned array is discarded.
			getSurfacePoints(1);
		}
		// computeSurfaceArea must have run, and the sample count must lie between 1 and the cached
		// point count, or one of the two integer divisions here or below divides by zero.
		int numSamples = (int)(surfaceArea/SherdPuzzleSolver.surfaceSampleDensity);
		int decimateBy = surfacePoints.length/numSamples;
		return getSurfacePoints(decimateBy);
	}
	/**
	 * Builds the cache once from the mesh found by getShape, converting indexed geometry with
	 * generateGeometryArray; every later call reads that cache, so results reflect the mesh as it
	 * was at first use.
	 */
	public Point3d[] getSurfacePoints(int decimateBy)
	{
		if (surfacePoints==null)
		{
			Geometry geom;
			Shape3D surfaceMesh = getShape();
			geom = surfaceMesh.getGeometry();
			if (geom instanceof IndexedGeometryArray)
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray)geom);
			if (geom instanceof GeometryArray)
			{
				GeometryArray geomArray = (GeometryArray) geom;
				surfacePoints = new Point3d[geomArray.getVertexCount()];
				for (int i=0;i<surfacePoints.length;i++)
					surfacePoints[i] = new Point3d();
				geomArray.getCoordinates(0,surfacePoints);
			}
		}
        // Integer division drops the tail: 10 points with step 3 give 3 points, from indices 0, 3
        // and 6.
        Point3d[] pts = new Point3d[surfacePoints.length/decimateBy];
        // With step 1 the new array holds the cached Point3d objects themselves: replacing entries
        // leaves the cache alone, but changing a returned point changes the cache. Other steps
        // return copies.
        if (decimateBy==1)
        	System.arraycopy(surfacePoints, 0, pts, 0, surfacePoints.length);
        else
        {
        	for (int i=0;i<pts.length;i++)
        	{
        		pts[i] = new Point3d(surfacePoints[i*decimateBy]);
        	}
        }
        return pts;
	}
	/**
	 * Same sampling rule as getSurfacePoints(), based on the normal cache's length.
	 */
	public Vector3f[] getSurfaceNormals()
	{
		if (surfaceNormals==null)
		{
			getSurfaceNormals(1);
		}
		int numSamples = (int)(surfaceArea/SherdPuzzleSolver.surfaceSampleDensity);
		int decimateBy = surfaceNormals.length/numSamples;
		return getSurfaceNormals(decimateBy);
	}
	/**
	 * Cached and built like getSurfacePoints(int), but every returned normal is a copy, even for
	 * step 1.
	 */
	public Vector3f[] getSurfaceNormals(int decimateBy)
	{
		if (surfaceNormals==null)
		{
			Geometry geom;
			Shape3D surfaceMesh = getShape();
			geom = surfaceMesh.getGeometry();
			if (geom instanceof IndexedGeometryArray)
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray)geom);
			if (geom instanceof GeometryArray)
			{
				GeometryArray geomArray = (GeometryArray) geom;
				surfaceNormals = new Vector3f[geomArray.getVertexCount()];
				for (int i=0;i<surfaceNormals.length;i++)
					surfaceNormals[i] = new Vector3f();
				geomArray.getNormals(0, surfaceNormals);
			}
		}
        Vector3f[] norms = new Vector3f[surfaceNormals.length/decimateBy];
        for (int i=0;i<norms.length;i++)
        {
        	norms[i] = new Vector3f(surfaceNormals[i*decimateBy]);
        }
        return norms;
	}
	
	/**
	 * Leaves surfaceArea unchanged and only prints a message when there is no mesh graph or its
	 * geometry is not a DynamicIndexedTriangleArray.
	 */
	public void computeSurfaceArea()
	{
		DynamicIndexedGeometryArray dynGeom;
		if (pieceMeshGraph!=null)
		{
			dynGeom = pieceMeshGraph.getGeometry();
			if (dynGeom instanceof DynamicIndexedTriangleArray)
			{
				surfaceArea = ((DynamicIndexedTriangleArray)dynGeom).computeSurfaceArea();
				System.out.println("Sherd "+sequence_number+" has surface area "+surfaceArea+" mm^2.");
				return;
			}
		}
		System.out.println("Cannot compute surface area for sherd "+sequence_number+".");
	}
	/**
	 * The mesh shape from getShape must be a DynamicShape3D, or the cast throws. A graph is built
	 * only when that shape's user data is a SharpSurfaceProcessor; otherwise pieceMeshGraph is
	 * left as it was.
	 */
	public void initializeMeshGraph()
	{
		MeshGraph graphGeometry;
		
		DynamicIndexedGeometryArray dynGeometry;
		IndexedGeometryArray newGeometry;
		IndexedGeometryArray initialGeometry=null;
		DynamicIndexedGeometryArrayUpdater geometryUpdater;
		
		Shape3D sherdShape3DOld = getShape();
		
		DynamicShape3D sherdShape3D = (DynamicShape3D) sherdShape3DOld;
		
		Object userdata;
		userdata = sherdShape3D.getUserData();
		Geometry geom;
		geom = sherdShape3D.getGeometry();
		// Non-indexed geometry is first converted so the graph can work on shared vertex indices.
		if (!(geom instanceof IndexedGeometryArray))
			initialGeometry = Java3DGeometryUtils.generateIndexedGeometryArray((GeometryArray)geom);
		else
			initialGeometry = (IndexedGeometryArray) geom;
		if (userdata instanceof SharpSurfaceProcessor)
		{
			// The cast requires the indexed mesh to be made of triangles.
			dynGeometry = new DynamicIndexedTriangleArray((IndexedTriangleArray)initialGeometry);

			newGeometry = dynGeometry.getGeometry();
			
			geometryUpdater = dynGeometry.getGeometryUpdater();
	
			// Java 3D applies changes to by-reference geometry only through updateData with a
			// GeometryUpdater.
			newGeometry.updateData(geometryUpdater);

			//Construct the Euclidean Graph
			graphGeometry = new DefaultMeshGraph(newGeometry);
			dynGeometry.addListener(sherdShape3D);
			
			// Same sherd color as in the mesh appearance, passed for both colors with an empty
			// selection.
			Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(sequence_number);
			dynGeometry.updateSelection(new ArrayList(),cylinder_color,cylinder_color);
			
			pieceMeshGraph = graphGeometry;
			System.out.println("Generated Euclidean digraph for sherd "+sequence_number+".");			
		}
	}

	/**
	 * When paintOn is true, paints curvature lines over every vertex with a length 12 times the
	 * graph's average edge length, e.g. 0.5 gives 6; scale is only printed. When false, calls
	 * updateSelection with an empty list and the sherd color, as initializeMeshGraph does. Needs a
	 * mesh graph whose geometry is a DynamicIndexedTriangleArray.
	 */
	public void paintCurvature(boolean paintOn, double scale)
	{
		Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(sequence_number);
		Collection allIndices = selectAllVertices(pieceMeshGraph.getGeometry());
		if(paintOn==true)
		{
			pieceMeshGraph.getGeometry();
			float nominalEdgeLength=pieceMeshGraph.computeAverageEdgeLength();
			System.out.println("scale is "+scale+" nominalEdgeLength is "+nominalEdgeLength);
			nominalEdgeLength*=12.0f;
		    BranchGroup lineBG = 
				((DynamicIndexedTriangleArray)pieceMeshGraph.getGeometry()).paintCurvatures(pieceMeshGraph,allIndices,nominalEdgeLength);
			// principalDirectionsGroup is built on the first painting call only, around that
			// call's lines.
			if(principalDirectionsGroup == null)
			{
				principalDirectionsGroup = new BranchGroup();
				principalDirectionsGroup.setUserData(new String("sherd principal directions"));
				TransformGroup principalDirsTG = new TransformGroup();
				principalDirsTG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
				principalDirsTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				principalDirsTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				principalDirsTG.addChild(lineBG);
				principalDirectionsGroup.addChild(principalDirsTG);
			}
		}    
		else
		{
			pieceMeshGraph.getGeometry().updateSelection(new ArrayList(),cylinder_color,cylinder_color);
		}
	}
	
	/**
	 * Returns each vertex index used by the first numIndices entries of the index buffer, once, in
	 * first-seen order: [0,1,2,2,1,3] gives [0,1,2,3]. ArrayList.contains makes this quadratic in
	 * the index count.
	 */
	public Collection selectAllVertices(DynamicIndexedGeometryArray passedGeom)
	{
	    ArrayList selectedIndexSet = new ArrayList();

		passedGeom.getGeometry();
		
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		
		int[] indices = geometryUpdater.updateIndices;
		
        int numIndices = passedGeom.numIndices;
		
        for(int j=0;j<numIndices;j++)
        {
            if(!selectedIndexSet.contains(new Integer(indices[j])))
            {
                selectedIndexSet.add(new Integer(indices[j]));
            }
        }		
		return selectedIndexSet;
	}
	/**
	 * Builds the frame from every vertex of the graph's geometry, then overwrites the principal
	 * axes with the world x, y and z axes, so only the mean and the principal scales remain; does
	 * nothing without a mesh graph.
	 */
	public void initializePieceCoordinateSystem()
	{    
		if (pieceMeshGraph==null)
			return;
		DynamicIndexedGeometryArray dynGeom = pieceMeshGraph.getGeometry();
		IndexedGeometryArray byRefGeometry = dynGeom.getGeometry();
	    Point3d[] meshcoordinatesAll = new Point3d[byRefGeometry.getVertexCount()];
	    for (int i=0;i<meshcoordinatesAll.length;i++)
	    	meshcoordinatesAll[i] = new Point3d();
	    Vector3f[] meshnormalsAll = new Vector3f[byRefGeometry.getVertexCount()];
	    for (int i=0;i<meshnormalsAll.length;i++)
	    	meshnormalsAll[i] = new Vector3f();
		
	    Java3DGeometryUtils.universalGetCoordinates(meshcoordinatesAll, meshnormalsAll, byRefGeometry);
	    
	    pieceCoordinateSystem = new InvariantCoordinateSystem(meshcoordinatesAll);
	    pieceCoordinateSystem.x_axis = new Vector3d(1,0,0);
	    pieceCoordinateSystem.y_axis = new Vector3d(0,1,0);
	    pieceCoordinateSystem.z_axis = new Vector3d(0,0,1);
	}	
	
	public int[] getGraphIndices(int vertex_index,int break_index)
	{
		// Null when that segment was stored without a graph, or never stored.
		int[] indices = (int[]) breakSegments_graphIndices.get(hashCode(vertex_index,break_index));
		return indices;
	}
	
	/*getNeighbors
	 * Queries the graph for the destination nodes of a queried point
	 */
	public Point3d[] getNeighbors(int vertex_index, int break_index, int pt_index)
	{
		int nodeIndex;
		int[] nodeIndices;
		
		nodeIndices = getGraphIndices(vertex_index, break_index);
		// pt_index selects one resampled point of the segment; its graph node is the one whose
		// neighbors are returned.
		nodeIndex = nodeIndices[pt_index];
		
        // Neighbors are the node's outgoing graph edges.
        GraphNode[] destinations = pieceMeshGraph.getNode(nodeIndex).getDestinations();
        int[] uniqueVertexIndices = new int[destinations.length];
                
        for (int i=0;i<destinations.length;i++)
        {
        	uniqueVertexIndices[i] = destinations[i].getIndex();
        }
        
        getIndexedTriangleArray();

        Point3d[] neighborCoordinates;
        Vector3f[] neighborNormals;
        neighborCoordinates = new Point3d[uniqueVertexIndices.length];
        neighborNormals = new Vector3f[uniqueVertexIndices.length];

		DynamicIndexedGeometryArray passedGeom = pieceMeshGraph.getGeometry();
		passedGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		float[] updateCoords;
		float[] updateNormals;
		
		updateCoords = geometryUpdater.updateCoords;
		updateNormals = geometryUpdater.updateNormals;		
				
        int absIndex;
        for (int i=0;i<uniqueVertexIndices.length;i++)
        {
        	// Buffers are flat xyz triples, so node k starts at 3k: node 4 reads entries 12, 13
        	// and 14.
        	absIndex = uniqueVertexIndices[i]*3;
	        neighborCoordinates[i] = new Point3d(updateCoords[absIndex],
	        		updateCoords[absIndex+1],
	        		updateCoords[absIndex+2]);
	        neighborNormals[i] = new Vector3f(updateNormals[absIndex],
	        		updateNormals[absIndex+1],
	        		updateNormals[absIndex+2]);
        }
        
        // A node with no destinations ends the whole program through System.exit instead of
        // returning.
        if(neighborCoordinates.length == 0)
                {
                    System.out.println("PotSherd:getNeighbors() ERROR!");
                    System.exit(0);
                }

        return neighborCoordinates;
	}
	
	/*getSurfacePatch
	 * Returns an IndexedTriangleArray describing the surface patch of the Piecelet and adds it to the mesh group
	 * Find all the triangles within the recursion_level limit from the vertex_index point in the graph
	 * find the indices of the vertices in these triangles 
	 */
	public IndexedTriangleArray getSurfacePatch(int vertex_index, int break_index, int num_edges)
	{
		Map newvertexIndices = new HashMap();
		ArrayList triangleIndices = new ArrayList();
		int recursion_level = num_edges;
		// Gathers every graph node within num_edges hops of the segment's nodes.
		Map vertexIndices = findAllPatchVertices(getGraphIndices(vertex_index,break_index),recursion_level,0);
        Integer[] uniqueVertexIndices = (Integer[]) (vertexIndices.values().toArray(new Integer[0]));

        // Renumbers the chosen mesh vertices 0..n-1 in the map's iteration order; that order
        // becomes the patch's vertex order.
        for (int i=0;i<uniqueVertexIndices.length;i++)
        {
        	newvertexIndices.put(uniqueVertexIndices[i], new Integer(i));
        }

        IndexedTriangleArray sherd = getIndexedTriangleArray();
		int[] coordIndices = new int[sherd.getIndexCount()];
		sherd.getCoordinateIndices(0,coordIndices);
		
		//search the list for triangles whose vertices are all in the list
		for (int i=0;i<coordIndices.length;i+=3)
		{
			// The index buffer is read three entries per triangle; a triangle is kept only when
			// all three corners were gathered, and its corners are rewritten with the new numbers.
			if (vertexIndices.containsValue(new Integer(coordIndices[i]))
				&& vertexIndices.containsValue(new Integer(coordIndices[i+1]))
				&& vertexIndices.containsValue(new Integer(coordIndices[i+2])))
			{
					triangleIndices.add((Integer)newvertexIndices.get(new Integer(coordIndices[i])));
					triangleIndices.add((Integer)newvertexIndices.get(new Integer(coordIndices[i+1])));
					triangleIndices.add((Integer)newvertexIndices.get(new Integer(coordIndices[i+2])));
			}
		}

		if (triangleIndices.size()>0)
		{		
			int meshflags = GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3;
	        IndexedTriangleArray itris = new IndexedTriangleArray(uniqueVertexIndices.length,meshflags,triangleIndices.size());
	        
	        for (int i=0;i<triangleIndices.size();i++)
	        {	
	        	itris.setCoordinateIndex(i, ((Integer)triangleIndices.get(i)).intValue());
	        }
	        //set the new coordinates and normals
	        for (int i=0;i<uniqueVertexIndices.length;i++)
	        {	
	        	Point3d newCoordinate = new Point3d();
	        	Vector3f newNormal = new Vector3f();
                	// Every patch vertex gets the same fixed color.
                	Color3f newColor = new Color3f(0.0f,0.5f, 0.5f);
	        	sherd.getCoordinate(uniqueVertexIndices[i].intValue(), newCoordinate);
	        	sherd.getNormal(uniqueVertexIndices[i], newNormal);
                
	        	itris.setCoordinate(i, newCoordinate);
	        	itris.setNormal(i, newNormal);
	        	itris.setColor(i, newColor);
	        }
	        Shape3D newShape = new DynamicShape3D();
	        newShape.setGeometry(itris);
	        Java3DUtils.setStandardPermissions(newShape);
			// Side effect: the patch becomes another child of meshGroup, after the mesh, so
			// getShape and getIndexedTriangleArray still find the mesh first.
			meshGroup.addChild(newShape);
	
	        return itris;		
		}

		// Null is returned when no triangle has all three corners inside the gathered set.
		System.out.println("PotSherd:getSurfacePatch() found no triangles in the patch.");
		return (IndexedTriangleArray) null;
		
	}
	/*findAllPatchVertices
	 * Recursively looks through the digraph for all nodes of the graph within the recursion limit
	 */
	public Map findAllPatchVertices(int[] newIndices,int recursion_level, int current_recursion)
	{
		int nodeIndex;
		
		// Key equals value, so the map works as a set of node indices. Merging removes duplicates
		// from the result, but a node reached along several paths is expanded again each time.
		// Example: recursion_level 0 returns just newIndices; level 1 adds their direct
		// destinations.
		Map vertexMap = new HashMap();
		for (int i=0;i<newIndices.length;i++)
		{
			vertexMap.put(new Integer(newIndices[i]), new Integer(newIndices[i]));
			if (current_recursion<recursion_level)
			{
				nodeIndex = newIndices[i];
				GraphNode[] destinations = pieceMeshGraph.getNode(nodeIndex).getDestinations();
				int[] uniqueVertexIndices = new int[destinations.length];
                
		        for (int j=0;j<destinations.length;j++)
		        {
		        	uniqueVertexIndices[j] = destinations[j].getIndex();
		        }
		        vertexMap.putAll(findAllPatchVertices(uniqueVertexIndices,recursion_level,current_recursion+1));
			}
		}
		return vertexMap;
	}
	/*computeBreakCurveToGraphCorrespondence
	 * For every point in the break curve, finds the closest vertex in the graph
	 *  uses the LevelsetGenerator find_neighbors() function assuming level = 1
	 */
	public int[] computeBreakCurveToGraphCorrespondence(Point3d[] segment_pts)
	{
		int[] closest_meshpt_index;
		closest_meshpt_index = new int[segment_pts.length];		
		getIndexedTriangleArray();

		//copy the mesh coordinates
        Point3d badCoord = new Point3d(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
        Point3d[] meshcoordinates = null;
        // A fresh array indexed by graph node index; overwriting its entries below leaves the
        // cached surface points untouched.
        meshcoordinates = getSurfacePoints(1);
        
        
        //for all nodes with less than 3 adjacent nodes, set their coordinate to infinity
        //this helps prevents mesh boundary points from -falsely- being labelled as close
        Enumeration nodeEnumeration = pieceMeshGraph.getGraphNodeEnumeration();
        while(nodeEnumeration.hasMoreElements())
        {
            GraphNode node_i = (GraphNode) nodeEnumeration.nextElement();
            if (node_i.getDestinations().length < 3)
            {
            	meshcoordinates[node_i.getIndex()] = badCoord;
            }
        }
                
        // Indices with no graph node are also pushed to infinity so they can never be the closest
        // point.
        for ( int meshIndex = 0; meshIndex< meshcoordinates.length; meshIndex++)
        {
            GraphNode node_i = pieceMeshGraph.getNode(meshIndex);
            if(node_i == null)
            {
            	meshcoordinates[meshIndex] = badCoord;
            }
        }
        
        LevelsetGenerator levelsetGen = new LevelsetGenerator();

		// For each segment point, level 1 yields the single closest remaining mesh point, whose
		// index is the graph node index stored for it.
		for (int j=0;j<segment_pts.length;j++)
		{
			{
				int[] closest_pt = 
					levelsetGen.find_neighbors(meshcoordinates ,segment_pts[j],1);
				closest_meshpt_index[j] = closest_pt[0];
			}
			{
                // Needs pieceMeshGraph, as do the lines above; callers only call this when the
                // graph exists.
                GraphNode node_i = pieceMeshGraph.getNode(closest_meshpt_index[j]);
                
                if(node_i.getDestinations().length < 3)
                {
                    Java3DUtils.getChar();
                }
            }

		}
    
		return closest_meshpt_index;
	}
	/*computeArcLength
	 * computes the distance between all the adjacent points
	 */
	public static double computeArcLength(Point3d[] pts)
	{
		// Sum of consecutive distances over an open polyline: (0,0,0), (3,4,0), (3,4,12) give 5 +
		// 12 = 17; fewer than two points give 0.
		double arc_length=0;
		for (int i=1;i<pts.length;i++)
		{
			arc_length += pts[i].distance(pts[i-1]);
		}
		return arc_length;
	}
	@Override
	public boolean equals(PuzzleFragment obj)
	{
		// Equality rests on sequence number alone; any other fragment type is unequal.
		if (obj instanceof PotSherd)
			return (sequence_number - ((PotSherd)obj).sequence_number == 0);
		else
			return false;
	}
	@Override
	public Map generateFragmentParts()
	{
		Piecelet piecelet;
		Map genPiecelets = new HashMap();
		// Two piecelets per corner, for break index 0 and 1, matching the two segments stored per
		// corner: 4 corners yield 8 piecelets.
		for (int vertexIndex=0;vertexIndex<getNumVertices();vertexIndex++)
			for (int breakIndex=0;breakIndex<2;breakIndex++)
			{
				piecelet = new Piecelet(this.getSequenceNumber(),vertexIndex,breakIndex);
				piecelet.setPotSherd(this);
				genPiecelets.put(new Integer(piecelet.getKey()), piecelet);
			}
		return genPiecelets;
	}

    /**
     * Same lookup rule as getShape, returning the geometry instead of the shape.
     */
    public IndexedTriangleArray getIndexedTriangleArray()
    {
        @SuppressWarnings("rawtypes")
		Enumeration children;
        Geometry geom;
        if (meshGroup.getCapability(BranchGroup.ALLOW_CHILDREN_READ)==true)
        {
            children = meshGroup.getAllChildren();
            while (children.hasMoreElements())
            {
                Node node = (Node) children.nextElement();
                if (node instanceof Shape3D)
                {
    				geom = ((Shape3D)node).getGeometry();
    				if (geom instanceof IndexedTriangleArray)
    				{
    					return (IndexedTriangleArray)(geom);
    				}
                }
            }
        }
		return null;
    }

    /**
     * Deep-clones the mesh geometry and moves each vertex and normal by T, leaving the sherd's own
     * mesh untouched; normals go through Transform3D.transform(Vector3f), which applies no
     * translation.
     */
    public IndexedTriangleArray getTransformedIndexedTriangleArray(Transform3D T)
    {
        @SuppressWarnings("rawtypes")
		Enumeration children;
        Geometry geom;
        if (meshGroup.getCapability(BranchGroup.ALLOW_CHILDREN_READ)==true)
        {
            children = meshGroup.getAllChildren();
            while (children.hasMoreElements())
            {
                Node node = (Node) children.nextElement();
                if (node instanceof Shape3D)
                {
    				geom = ((Shape3D)node).getGeometry();
    				if (geom instanceof IndexedTriangleArray)
    				{
    				  IndexedTriangleArray transformed_itris = 
    				    (IndexedTriangleArray) (((IndexedTriangleArray)(geom)).cloneNodeComponent(true)); 
    					
    				  Point3d coordinates[] = new Point3d[transformed_itris.getVertexCount()];
    				  Vector3f normals[] = new Vector3f[transformed_itris.getVertexCount()];
    				  for (int i=0;i<coordinates.length;i++)
    				  {
    					  coordinates[i] = new Point3d();
    					  normals[i] = new Vector3f();
    					  transformed_itris.getCoordinate(i,coordinates[i]);
    					  transformed_itris.getNormal(i,normals[i]);
    					  T.transform(coordinates[i]);
    					  T.transform(normals[i]);
    					  transformed_itris.setCoordinate(i,coordinates[i]);
    					  transformed_itris.setNormal(i,normals[i]);
    				  }
    				  return transformed_itris;
    				}
                }
            }
        }
		return null;
    }
    public void resampleBreakCurves_AbsoluteDistance(int num_samples,double interpoint_distance,boolean showPoints)
    {
        boolean optVerbose=false;
        System.out.println("Resampling break curves with "+num_samples+" points at a constant distance of "+interpoint_distance);
        System.out.println("This piece has "+vertices.length+" vertices.");
        int totalBoundaryPoints=breakcurvePoints.length;
        Point3d[] breakcurve_total_pts = breakcurvePoints;
        Vector3f[] breakcurve_total_norms = breakcurveNormals;
        for(int vertex_index=0;vertex_index<vertices.length;vertex_index++)
        {
        	int tmpIndex,segment_idx=0;
        	// Locates the corner by exact equals; each corner must equal some boundary point, or
        	// tmpIndex ends at the array length and the resampler cannot index it.
        	for (tmpIndex=0;tmpIndex<breakcurve_total_pts.length;tmpIndex++)
        	{
        		if (breakcurve_total_pts[tmpIndex].equals(vertices[vertex_index]))
        			break;
        	}
        	Point3d tmpPts[];
        	Vector3f tmpNorms[];
        	// Break 0 walks toward increasing indices; sample k sits where straight-line distance
        	// from the corner first reaches k * interpoint_distance. This six-argument resampler
        	// always returns an array, though samples it cannot reach stay null inside it.
        	tmpPts = resampleCurvePoints_AbsoluteDistance(tmpIndex,false,num_samples,interpoint_distance,breakcurve_total_pts,breakcurve_total_norms);
            if(tmpPts!=null)
            {
            	if (optVerbose)
            		System.out.println("Added break curve points of length "+tmpPts.length);
	            tmpNorms = resampleCurveNormals_AbsoluteDistance(tmpIndex,false,num_samples,interpoint_distance,breakcurve_total_pts,breakcurve_total_norms);
	            if (optVerbose)
	            	System.out.println("Added break curve normals of length "+tmpNorms.length);
            	breakSegments_points.put(hashCode(vertex_index,segment_idx), tmpPts);
            	breakSegments_normals.put(hashCode(vertex_index,segment_idx), tmpNorms);
                // Graph correspondences are stored only when the mesh graph exists, under the same
                // key as the points.
                if (pieceMeshGraph!=null)
                {
                    int[] tmpIndices = computeBreakCurveToGraphCorrespondence(tmpPts);
                    breakSegments_graphIndices.put(hashCode(vertex_index,segment_idx), tmpIndices);            	
                }
    	        if (showPoints==true)
    	        {	
    	        	float red = 1.0f-segment_idx,
    	        		green = segment_idx,
    	        		blue = 255.0f-vertex_index*30;
    	        	if (optVerbose)
    	        	{
    	        		red = 1.0f;
    	        		blue = 1.0f;
    	        		green = 1.0f;
    	        	}
    	        }
            }
            // segment_idx becomes 1 for the walk toward decreasing indices, then 2 for the next
            // corner's loop is reset by the declaration above.
            segment_idx++;
            tmpPts = resampleCurvePoints_AbsoluteDistance(tmpIndex,true,num_samples,interpoint_distance,breakcurve_total_pts,breakcurve_total_norms);
            if (tmpPts!=null)
            {            	
	            tmpNorms = resampleCurveNormals_AbsoluteDistance(tmpIndex,true,num_samples,interpoint_distance,breakcurve_total_pts,breakcurve_total_norms);
	        	breakSegments_points.put(hashCode(vertex_index,segment_idx), tmpPts);
            	breakSegments_normals.put(hashCode(vertex_index,segment_idx), tmpNorms);
                if (pieceMeshGraph!=null)
                {
                    int[] tmpIndices = computeBreakCurveToGraphCorrespondence(tmpPts);
                    breakSegments_graphIndices.put(hashCode(vertex_index,segment_idx), tmpIndices);            	
                }
	        	if (showPoints==true)
	        	{	
    	        	float red = 1.0f-segment_idx,
    	        		green = segment_idx,
    	        		blue = (255-30*vertex_index)/255.0f;
    	        	if (optVerbose)
    	        	{
    	        		red = 0.0f;
    	        		blue = 1.0f;
    	        		green = 0.0f;
    	        	}
	        	}            		        	
            }
            segment_idx++;
       }
   }
	
   public void resampleBreakCurves_ArcLength(int num_samples,double interpoint_distance,boolean showPoints)
   {
       boolean optVerbose=false;
       System.out.println("Resampling break curves with "+num_samples+" points at a constant arclength of "+interpoint_distance);
       System.out.println("This piece has "+vertices.length+" vertices.");
   	   int totalBoundaryPoints=breakcurvePoints.length;
       Point3d[] breakcurve_total_pts = breakcurvePoints;
       Vector3f[] breakcurve_total_norms = breakcurveNormals;
       // Scratch buffers reused for every corner; each slot receives a fresh copy, so arrays
       // stored for earlier corners keep their own points.
       Point3d[] shifted_curve_pts= new Point3d[totalBoundaryPoints];
       Vector3f[] shifted_curve_norms= new Vector3f[totalBoundaryPoints];
       for(int vertex_index=0;vertex_index<vertices.length;vertex_index++)
       {
       	   int tmpIndex,segment_idx=0;
       	   for (tmpIndex=0;tmpIndex<breakcurve_total_pts.length;tmpIndex++)
       	   {
       		   if (breakcurve_total_pts[tmpIndex].equals(vertices[vertex_index]))
       			   break;
       	   }
       	   
           //copy the points to a new buffer starting at the vertex, walking forward
	       for (int j=0;j<breakcurve_total_pts.length;j++)
	       {
	           // Rotating the closed curve puts the corner at index 0: with 10 points and the
	           // corner at 3 the order is 3,4,...,9,0,1,2.
	           shifted_curve_pts[j] = new Point3d(breakcurve_total_pts[(tmpIndex+j) % totalBoundaryPoints]);
	           shifted_curve_norms[j] = new Vector3f(breakcurve_total_norms[(tmpIndex+j) % totalBoundaryPoints]);
	       }
       	   Point3d tmpPts[];
       	   Vector3f tmpNorms[];
       	   // Samples lie at arc lengths 0, d, 2d, ... along the rotated curve; this resampler
       	   // never returns null, so both segments are always stored.
       	   tmpPts = resampleCurvePoints_ArcLength(num_samples,interpoint_distance,shifted_curve_pts,shifted_curve_norms);
           if(tmpPts!=null)
           {
        	   if (optVerbose)
        		   System.out.println("Added break curve points of length "+tmpPts.length);
	           tmpNorms = resampleCurveNormals_ArcLength(num_samples,interpoint_distance,shifted_curve_pts,shifted_curve_norms);
	           if (optVerbose)
	            	System.out.println("Added break curve normals of length "+tmpNorms.length);
	           breakSegments_points.put(hashCode(vertex_index,segment_idx), tmpPts);
               breakSegments_normals.put(hashCode(vertex_index,segment_idx), tmpNorms);
               if (pieceMeshGraph!=null)
               {
                   int[] tmpIndices = computeBreakCurveToGraphCorrespondence(tmpPts);
                   breakSegments_graphIndices.put(hashCode(vertex_index,segment_idx), tmpIndices);            	
               }
               if (showPoints==true)
               {	
            	   float red = 1.0f-segment_idx,
            	   	green = segment_idx,
            	   	blue = 255.0f-vertex_index*30;
            	   if (optVerbose)
        	   		{
            	 		red = 1.0f;
            	 		blue = 1.0f;
            	 		green = 1.0f;
        	   		}
               }
	        }
        	segment_idx++;
            //copy the points to a new buffer starting at the vertex, walking backward
			for (int j=0;j<breakcurve_total_pts.length;j++)
			{
    			// Backward order for the same example: 3,2,1,0,9,8,...,4.
    			int shiftedIndex = tmpIndex-j;
    			if (shiftedIndex<0)
        			shiftedIndex+=totalBoundaryPoints;
				shifted_curve_pts[j] = new Point3d(breakcurve_total_pts[shiftedIndex]);
				shifted_curve_norms[j] = new Vector3f(breakcurve_total_norms[shiftedIndex]);
    		}
			tmpPts = resampleCurvePoints_ArcLength(num_samples,interpoint_distance,shifted_curve_pts,shifted_curve_norms);
            if(tmpPts!=null)
            {
	            tmpNorms = resampleCurveNormals_ArcLength(num_samples,interpoint_distance,shifted_curve_pts,shifted_curve_norms);
            	breakSegments_points.put(hashCode(vertex_index,segment_idx), tmpPts);
            	breakSegments_normals.put(hashCode(vertex_index,segment_idx), tmpNorms);
                if (pieceMeshGraph!=null)
                {
                    int[] tmpIndices = computeBreakCurveToGraphCorrespondence(tmpPts);
                    breakSegments_graphIndices.put(hashCode(vertex_index,segment_idx), tmpIndices);            	
                }
    	        if (showPoints==true)
    	        {	
    	        	float red = 1.0f-segment_idx,
    	        		green = segment_idx,
    	        		blue = (255-30*vertex_index)/255.0f;
    	        	if (optVerbose)
    	        	{
    	        		red = 0.0f;
    	        		blue = 1.0f;
    	        		green = 0.0f;
    	        	}
    	        }
            }
            segment_idx++;
       }    	
   }

    /**
     * Packs corner and break index into one map key: vertex 3, break 1 gives 151. Keys stay
     * distinct only while break_index lies in 0..49 and vertex_index is non-negative.
     */
    public Integer hashCode(int vertex_index, int break_index)
    {
    	int code;
    	code=(vertex_index*50+break_index);
    	return new Integer(code);
    }

    /**
     * For each corner, samples the boundary walking toward decreasing indices, with about
     * (straight-line distance to the next corner) / interpoint_distance samples, at least 1,
     * spaced by arc length, then joins all pieces in corner order.
     */
    public void generatePolygonalBoundaryApproximation(double interpoint_distance)
    {
        boolean optVerbose=false;
        ArrayList allPoints = new ArrayList();
        int totalPoints=0;
    	int totalBoundaryPoints=breakcurvePoints.length;
        Point3d[] breakcurve_total_pts = breakcurvePoints;
        Vector3f[] breakcurve_total_norms = breakcurveNormals;
        Point3d[] shifted_curve_pts= new Point3d[totalBoundaryPoints];
        Vector3f[] shifted_curve_norms= new Vector3f[totalBoundaryPoints];
        for(int vertex_index=0;vertex_index<vertices.length;vertex_index++)
        {
        	// The last corner pairs with corner 0, closing the polygon.
        	int nextVertex = vertex_index+1;
        	if (nextVertex==vertices.length)
        		nextVertex = 0;
        	int tmpIndex;
        	for (tmpIndex=0;tmpIndex<breakcurve_total_pts.length;tmpIndex++)
        	{
        		if (breakcurve_total_pts[tmpIndex].equals(vertices[vertex_index]))
        			break;
        	}
        	int tmpIndex_nextVertex;
        	for (tmpIndex_nextVertex=0;tmpIndex_nextVertex<breakcurve_total_pts.length;tmpIndex_nextVertex++)
        	{
        		if (breakcurve_total_pts[tmpIndex_nextVertex].equals(vertices[nextVertex]))
        			break;
        	}
            //copy the points to a new buffer 
	        for (int j=0;j<breakcurve_total_pts.length;j++)
	        {
	           tmpIndex_nextVertex = tmpIndex-j;
	           if (tmpIndex_nextVertex<0)
	        	   tmpIndex_nextVertex+=totalBoundaryPoints;
	           shifted_curve_pts[j] = new Point3d(breakcurve_total_pts[tmpIndex_nextVertex]);
	           shifted_curve_norms[j] = new Vector3f(breakcurve_total_norms[tmpIndex_nextVertex]);
	        }
       	    // Example: corners 10 apart with interpoint_distance 3 give 3 samples, at arc lengths
       	    // 0, 3 and 6 from the corner; corners closer than 3 still give 1.
       	    int num_samples = (int)(vertices[vertex_index].distance(vertices[nextVertex])/interpoint_distance);
       	    if (num_samples==0)
       	    	num_samples=1;
       	    Point3d[] segmentPoints = resampleCurvePoints_ArcLength(num_samples,interpoint_distance,shifted_curve_pts,shifted_curve_norms);
       	    if (optVerbose)
       	    {
       	    	System.out.println("vertexA = "+vertices[vertex_index]+" vertexB = "+vertices[nextVertex]);
       	    	for (int j=0;j<segmentPoints.length;j++)
       	    		System.out.println("segmentPoints["+j+"] = "+segmentPoints[j]);
       	    }
       	    allPoints.add(segmentPoints);
       	    totalPoints+=segmentPoints.length;
        }
        // Flattens the per-corner pieces in corner order into one array.
        polygonal_approximation_points = new Point3d[totalPoints];
        int ptIndex=0;
        for (int i=0;i<allPoints.size();i++)
        {
        	Point3d[] segmentPoints=(Point3d[])allPoints.get(i);
       	    for (int j=0;j<segmentPoints.length;j++)
            	polygonal_approximation_points[ptIndex++] = segmentPoints[j];
        }
   }


   /**
    * Samples the open polyline from index 0 at arc lengths k * interpoint_distance for k =
    * 0..num_samples-1, interpolating linearly in the raw segment that first passes each target. A
    * target beyond the total length leaves its slot null; slot 0 is the input's first point object
    * itself. Example: (0,0,0), (1,0,0), (3,0,0) with d = 1.5 puts sample 1 at fraction 1 - (3 -
    * 1.5)/2 = 0.25 of the second segment, i.e. (1.5,0,0). Normals are not used.
    */
   public Point3d[] resampleCurvePoints_ArcLength(int num_samples,double interpoint_distance,Point3d[] breakcurve_raw_points,Vector3f[] breakcurve_raw_normals)
   {
        Point3d[] endpts = new Point3d[2];
        Point3d segment[] = new Point3d[num_samples];
        segment[0] = breakcurve_raw_points[0];
        for(int cur_sample=1;cur_sample<num_samples;cur_sample++)
        {
           double ptArcLength_Location = cur_sample*interpoint_distance;
           double arcLength=0;            	
           // The running length restarts for every sample, so the work grows with num_samples
           // times the curve length.
           for (int i=1; i<breakcurve_raw_points.length; i++)
           {
        	   double ptToptDistance = breakcurve_raw_points[i-1].distance(breakcurve_raw_points[i]);
        	   arcLength+=ptToptDistance;
        	   // Strict comparison: a target landing exactly on a raw point is taken at the start
        	   // of the next segment with fraction 0.
        	   if (arcLength > ptArcLength_Location)
        	   {
        		   //then compute the weighted average of the two overshot points
        		   double pctNextPt = 1.0-(arcLength-ptArcLength_Location)/ptToptDistance;
        		   endpts[0] = new Point3d(breakcurve_raw_points[i-1]);
        		   endpts[1] = new Point3d(breakcurve_raw_points[i]);
                   segment[cur_sample] = new Point3d();
                   segment[cur_sample].interpolate(endpts[0],endpts[1],pctNextPt);
                   break;
        	   }
           }
        }
        return segment;
   }
   
   /**
    * Normal k is interpolated at arc length k*interpoint_distance along the polyline.
    */
   public Vector3f[] resampleCurveNormals_ArcLength(int num_samples,double interpoint_distance,Point3d[] breakcurve_raw_points,Vector3f[] breakcurve_raw_normals)
   {
       double epsilon = 0.00000001;

       Point3d[] endpts = new Point3d[2];
        double[] weights= new double[2];
        Point3d[] segment = new Point3d[num_samples];
        Vector3f[] segment_normals = new Vector3f[num_samples];
        segment[0] = breakcurve_raw_points[0];
        segment_normals[0] = breakcurve_raw_normals[0];
        int maxlen = breakcurve_raw_points.length;
        for(int cur_sample=1;cur_sample<num_samples;cur_sample++)
        {
           double ptArcLength_Location = cur_sample*interpoint_distance;
           double arcLength=0;            	
           for (int i=1; i<breakcurve_raw_points.length; i++)
           {
        	   double ptToptDistance = breakcurve_raw_points[i-1].distance(breakcurve_raw_points[i]);
           	   arcLength+=ptToptDistance;
           	   if (arcLength > ptArcLength_Location)
           	   {
           		   // Same fraction as resampleCurvePoints_ArcLength, so point and normal samples
           		   // line up index for index.
           		   double pctNextPt = 1.0-(arcLength-ptArcLength_Location)/ptToptDistance;
           		   endpts[0] = new Point3d(breakcurve_raw_points[i-1]);
           		   endpts[1] = new Point3d(breakcurve_raw_points[i]);
           		   weights[1] = pctNextPt;
           		   Vector3f tmp = new Vector3f();
           	       // Linear blend of the two endpoint normals; Vector3f.interpolate does not
           	       // renormalize, so the result can be shorter than unit length where the normals
           	       // differ.
           	       tmp.interpolate(breakcurve_raw_normals[(i-1) % maxlen],breakcurve_raw_normals[i % maxlen],(float)weights[1]);
           	       segment_normals[cur_sample] = new Vector3f(tmp.x,tmp.y,tmp.z);
           		   break;
           	   }
           }
        }
        return segment_normals;
   }

   /**
    * Walks from ptIndex forward (decrease false) or backward, wrapping around the closed curve;
    * sample k lies on the first raw segment whose far end is farther than k * interpoint_distance
    * from the start, at exactly that straight-line distance via bisection. Unreached samples stay
    * null, the method itself never returns null, and every sample restarts the walk at ptIndex.
    */
   public Point3d[] resampleCurvePoints_AbsoluteDistance(int ptIndex,boolean decrease,int num_samples,double interpoint_distance,Point3d[] breakcurve_raw_points,Vector3f[] breakcurve_raw_normals)
   {
        Point3d[] endpts = new Point3d[2];
        Point3d[] segment = new Point3d[num_samples];
    	
        double[] weights= new double[2];
        
        Point3d vertex = new Point3d(breakcurve_raw_points[ptIndex]);

        segment[0] = new Point3d(breakcurve_raw_points[ptIndex]);
        
        for(int cur_sample=1;cur_sample<num_samples;cur_sample++)
        {
        	// prevIndex starts at the corner, so the first segment tested runs from the corner to
        	// its neighbor.
        	int i, prevIndex = ptIndex;
           	for (i=1; i<breakcurve_raw_points.length; i++)
           	{
           		int arrayIndex;
           		if (!decrease)
           			arrayIndex = (ptIndex+i) % breakcurve_raw_points.length;
           		else
           		{
           			arrayIndex = ptIndex-i;
           			if (arrayIndex<0)
           				arrayIndex+=breakcurve_raw_points.length;
           		}
           	   if (vertex.distance(breakcurve_raw_points[arrayIndex]) > cur_sample*interpoint_distance)
           	   {
           		   endpts[0] = new Point3d(breakcurve_raw_points[prevIndex]);
           		   endpts[1] = new Point3d(breakcurve_raw_points[arrayIndex]);
           		   // computeSegmentIntersectSphere overwrites the endpoints it bisects, which is
           		   // why fresh copies are passed.
           		   segment[cur_sample] = computeSegmentIntersectSphere(endpts, vertex, cur_sample*interpoint_distance);
           		   break;
           	   }
           	   prevIndex = arrayIndex;
           	}
        }
        return segment;
   }

   /**
    * Non-wrapping variant from index 0 scanning forward; unlike the six-argument version it
    * returns null as soon as one sample distance is never exceeded, and slot 0 shares the input's
    * first point object.
    */
   public Point3d[] resampleCurvePoints_AbsoluteDistance(int num_samples,double interpoint_distance,Point3d[] breakcurve_raw_points,Vector3f[] breakcurve_raw_normals)
   {
        Point3d[] endpts = new Point3d[2];
        Point3d vertex = new Point3d(breakcurve_raw_points[0]);
        Point3d[] segment = new Point3d[num_samples];
        
        segment[0] = breakcurve_raw_points[0];
        for(int cur_sample=1;cur_sample<num_samples;cur_sample++)
        {
           int i;
           for (i=1; i<breakcurve_raw_points.length; i++)
           {
           	   if (vertex.distance(breakcurve_raw_points[i]) > cur_sample*interpoint_distance)
           	   {
           		   endpts[0] = new Point3d(breakcurve_raw_points[i-1]);
           		   endpts[1] = new Point3d(breakcurve_raw_points[i]);
           		   segment[cur_sample] = computeSegmentIntersectSphere(endpts, vertex, cur_sample*interpoint_distance);
           		   break;
           	   }
           }
           if (i==breakcurve_raw_points.length)
           {
        	   System.out.println("Piece "+sequence_number+" has only "+cur_sample+" break point coordinates to match.");
        	   return null;
           }
        }
        return segment;
   }

   /**
    * Same walk as the six-argument point resampler; sample k's normal blends the segment's end
    * normals with weight d0/(d0+d1), d0 and d1 being the sample's distances to the two ends.
    * Example: a sample a quarter of the way along gets weights proportional to 4 and 4/3,
    * normalized to 0.75 and 0.25, so it moves 25% toward the far normal, as linear interpolation
    * would.
    */
   public Vector3f[] resampleCurveNormals_AbsoluteDistance(int ptIndex,boolean decrease, int num_samples,double interpoint_distance,Point3d[] breakcurve_raw_points,Vector3f[] breakcurve_raw_normals)
   {
        Point3d[] endpts = new Point3d[2];
        Point3d[] segment = new Point3d[num_samples];
        Vector3f[] segment_normals = new Vector3f[num_samples];
        double[] weights= new double[2];
        double epsilon = 0.00000001;

        Point3d vertex = new Point3d(breakcurve_raw_points[ptIndex]);

        segment[0] = new Point3d(breakcurve_raw_points[ptIndex]);
        segment_normals[0] = new Vector3f(breakcurve_raw_normals[ptIndex]);
        
        for (int cur_sample=1;cur_sample<num_samples;cur_sample++)
        {
           int i, prevIndex = ptIndex;
           for (i=1; i<breakcurve_raw_points.length; i++)
           {
           	   int arrayIndex;
           		if (!decrease)
           			arrayIndex = (ptIndex+i) % breakcurve_raw_points.length;
           		else
           		{
           			arrayIndex = ptIndex-i;
           			if (arrayIndex<0)
           				arrayIndex+=breakcurve_raw_points.length;
           		}
        	   
	           if (vertex.distance(breakcurve_raw_points[arrayIndex]) > cur_sample*interpoint_distance)
               {
        		   endpts[0] = new Point3d(breakcurve_raw_points[prevIndex]);
        		   endpts[1] = new Point3d(breakcurve_raw_points[arrayIndex]);
        		   segment[cur_sample] = computeSegmentIntersectSphere(endpts, vertex, cur_sample*interpoint_distance);
               	   // epsilon keeps the weights finite when the sample sits exactly on an endpoint.
               	   weights[0] = 1.0/(endpts[0].distance(segment[cur_sample])+epsilon);
               	   weights[1] = 1.0/(endpts[1].distance(segment[cur_sample])+epsilon);
               	   double weightSum = weights[0]+weights[1];
               	   weights[0] = weights[0]/weightSum;
               	   weights[1] = weights[1]/weightSum;
               	   Vector3f tmp = new Vector3f();
               	   tmp.interpolate(breakcurve_raw_normals[prevIndex],breakcurve_raw_normals[arrayIndex],(float)weights[1]);
               	   segment_normals[cur_sample] = new Vector3f(tmp.x,tmp.y,tmp.z);
               	   break;
               }
        	   prevIndex = arrayIndex;		           	   
           }
        }
       return segment_normals;
   }

   /**
    * Variant from index 0 that may scan up to twice the curve length, wrapping indices modulo its
    * length so the walk can continue past the last point onto the first; weights as in the
    * six-argument normal resampler.
    */
   public Vector3f[] resampleCurveNormals_AbsoluteDistance(int num_samples,double interpoint_distance,Point3d[] breakcurve_raw_points,Vector3f[] breakcurve_raw_normals)
   {
       double epsilon = 0.00000001;
       Point3d[] endpts = new Point3d[2];
       Point3d vertex = new Point3d(breakcurve_raw_points[0]);
       
       double[] weights= new double[2];
       Point3d[] segment = new Point3d[num_samples];
       Vector3f[] segment_normals = new Vector3f[num_samples];
       segment[0] = breakcurve_raw_points[0];
       segment_normals[0] = breakcurve_raw_normals[0];
       int maxlen = breakcurve_raw_points.length;
       for(int cur_sample=1;cur_sample<num_samples;cur_sample++)
       {
           int i;
           for (i=1; i<2*breakcurve_raw_points.length; i++)
           {
        	   if (vertex.distance(breakcurve_raw_points[i % maxlen]) > cur_sample*interpoint_distance)
               {
        		   endpts[0] = new Point3d(breakcurve_raw_points[(i-1) % maxlen]);
        		   endpts[1] = new Point3d(breakcurve_raw_points[i % maxlen]);
        		   segment[cur_sample] = computeSegmentIntersectSphere(endpts, vertex, cur_sample*interpoint_distance);
               	   weights[0] = 1.0/(endpts[0].distance(segment[cur_sample])+epsilon);
               	   weights[1] = 1.0/(endpts[1].distance(segment[cur_sample])+epsilon);
               	   double weightSum = weights[0]+weights[1];
               	   weights[0] = weights[0]/weightSum;
               	   weights[1] = weights[1]/weightSum;
               	   Vector3f tmp = new Vector3f();
           	       tmp.interpolate(breakcurve_raw_normals[(i-1) % maxlen],breakcurve_raw_normals[i % maxlen],(float)weights[1]);
           	       segment_normals[cur_sample] = new Vector3f(tmp.x,tmp.y,tmp.z);
        		   break;
               }
           }
           if (i==breakcurve_raw_points.length)
           {
        	   System.out.println("Piece "+sequence_number+" has only "+cur_sample+" break point normals to match.");
        	   return null;
           }
       }
       return segment_normals;
   }
   
   /*computeSegmentIntersectSphere
    * bisects the segment to find the point at distance radius from center
    */
   public static Point3d computeSegmentIntersectSphere(Point3d[] endpts, Point3d center, double radius)
   {
       double LineSearch_TOLERANCE = 0.00000001;

       Point3d intersection=null;

       Point3d inside,outside;        
       // The endpoint nearer the center is the inside one; bisection keeps one bracket end inside
       // and the other outside the sphere.
       if (endpts[0].distance(center) > endpts[1].distance(center))
       {
    	   inside = endpts[1];
    	   outside = endpts[0];
       }
       else
       {
    	   inside = endpts[0];
    	   outside = endpts[1];
       }
       
       // When even the nearer end lies outside the radius there is no crossing, and null is
       // returned.
       if (inside.distance(center)>radius)
       {
    	   System.out.println("Segment has no point inside the specified sphere!");
    	   return intersection;
       }
       
       Point3d midpt = new Point3d();
       // Halves the bracket until the midpoint's distance is within 1e-8 of radius; inside and
       // outside are the caller's endpoint objects, so both are overwritten. Example: segment
       // (0,0,0)-(4,0,0), center origin, radius 3: midpoint (2,0,0) has error 1, so inside moves
       // to 2; the next midpoint (3,0,0) has error 0 and is returned.
       while (true)
       {
    	   Vector3d linevec = new Vector3d(outside);
    	   linevec.sub(inside);
    	   linevec.scale(0.5);
        
    	   midpt.add(inside, linevec);

    	   double error = radius-midpt.distance(center);

    	   if (Math.abs(error)<LineSearch_TOLERANCE)
           {
    		   return midpt;
    	   }

    	   if (error>0)
    		   inside.set(midpt);
    	   if (error<0)
    		   outside.set(midpt);
       }
   }

   /**
    * Sets the axis line's mean from copies of the point and direction, and replaces any bootstrap
    * covariance with the 6x6 identity.
    */
   public void assignAxisDistribution(Point3d ptOnLine,Vector3f lineDirection)
   {
	   LineParameters newAxis = 
		   new LineParameters(new Point3d(ptOnLine.x,ptOnLine.y,ptOnLine.z),
		   new Vector3f(lineDirection.x,lineDirection.y,lineDirection.z));
	   lineDistribution.setMean(newAxis);
	   lineDistribution.setCovariance(Matrix.Identity(6));
   }
      
   /*estimateAxisofSymmetry
    * Estimates the axis of symmetry of a fragmented piece and assigns the parameters to lineDistribution
    */
   public void estimateAxisofSymmetry()
   {
       boolean optVerbose=true;
       // Every 15th surface point and normal feed the fit.
       int DECIMATE_SURFACE = 15;
       
	   Point3d[] meshcoordinates = getSurfacePoints(DECIMATE_SURFACE);
       Vector3f[] meshnormals = getSurfaceNormals(DECIMATE_SURFACE);
       // Centroid of the decimated points, used to place the final origin.
       Point3d centroid = Java3DUtils.getDataCenterXYZ(meshcoordinates);
       meshcoordinates = getSurfacePoints(DECIMATE_SURFACE);
       meshnormals = getSurfaceNormals(DECIMATE_SURFACE);

       int modelDegree = 3;
       double surfaceNormalWeight = 0.001;
       Point3d[] axispts = new Point3d[2];
       double[] axis_parameters = new double[6];
       boolean renderAllAxes = false;
       Vector3d axisDir=null;
       Point3d origin=null;
       AxisEstimator axisEstimator = new AxisEstimator();
       
       //use the Plucker solution to initialize the axis refinement
       axis_parameters = getPluckerSolution(meshcoordinates,meshnormals,1);
       
       // getPluckerSolution returns a point on the line in entries 0-2 and its direction in 3-5.
       origin = new Point3d(axis_parameters[0],axis_parameters[1],axis_parameters[2]);
       axisDir = new Vector3d(axis_parameters[3],axis_parameters[4],axis_parameters[5]);
       axisDir.normalize();

       Point3d axispt2 = new Point3d(origin);
       axispt2.add(axisDir);

       Point3d zEqualZero = MeshAlgorithms.computeLineIntersectPlane(new Point3d(0,0,0),new Vector3d(0,0,1),origin,axisDir);
       double[] params = new double[4];

       // Four-parameter line form for the estimator: x and y of zEqualZero and the slopes dx/dz
       // and dy/dz, so axisDir.z must be nonzero; direction (0, 0.6, 0.8) gives slopes 0 and 0.75.
       params[0] = zEqualZero.x;
       params[1] = zEqualZero.y;
       params[2] = axisDir.x/axisDir.z;
       params[3] = axisDir.y/axisDir.z;

       int num_iter = 75;

       // Refines from that start with 75 iterations, a degree-3 profile model and surface-normal
       // weight 0.001; the result is two points on the refined axis.
       axispts = axisEstimator.estimateAxisParametersNew(meshcoordinates,meshnormals,centroid,params,1,
		   num_iter,
		   modelDegree,
		   surfaceNormalWeight);

       origin = axispts[0];
       axisDir = new Vector3d(axispts[1]);
       axisDir.sub(axispts[0]);
       axisDir.normalize();
       // Error of the refined axis on the same decimated data.
       axisError = AxisEstimator.evaluateErrorFunctional(meshcoordinates, meshnormals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 1, false);
       // Slides the origin along the axis to the foot of the perpendicular from the centroid:
       // origin (0,0,0), axis (0,0,1) and centroid (5,2,7) give (0,0,7). origin is the same object
       // as axispts[0], so axispts[0] moves too.
       Point3d centroid_copy = new Point3d(centroid);
       centroid_copy.sub(origin);
       Vector3d tmpDir = new Vector3d(axisDir);
       tmpDir.scale(axisDir.dot(new Vector3d(centroid_copy)));
       origin.add(tmpDir);
       axisDir.normalize();
        			        
       if (optVerbose)
       {
           System.out.println("Axis location = "+origin);
           System.out.println("Axis direction = "+axisDir);
           System.out.println("axispts[0] = "+axispts[0]);
           System.out.println("axispts[1] = "+axispts[1]);
       }
       
       axis_dir = axisDir;
       axis_loc = origin;

       
		Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(sequence_number);
		// Adds one more cylinder for this axis to axisGroup, colored by sequence number.
		generateCylinder(CYLINDER_RADIUS,
				CYLINDER_HEIGHT,
				origin,axisDir,cylinder_color);

       Point3d[] endpts0 = new Point3d[1];
       endpts0[0] = new Point3d(origin);
       Vector3f[] norms = new Vector3f[1];
       norms[0] = new Vector3f((float)(axisDir.x),(float)(axisDir.y),(float)(axisDir.z));
       // Draws the axis as a normal line from the origin, 0.3 * 300 = 90 units along the unit
       // direction.
       addPieceBreakCurveNormals(endpts0,norms,300);
       
	   Point3d zEqualZeroRefined = MeshAlgorithms.computeLineIntersectPlane(new Point3d(0,0,0),new Vector3d(0,0,1),origin,axisDir);
	   double[] refinedParams = new double[4];
	   
	   refinedParams[0] = zEqualZeroRefined.x;
	   refinedParams[1] = zEqualZeroRefined.y;
	   refinedParams[2] = axisDir.x/axisDir.z;
	   refinedParams[3] = axisDir.y/axisDir.z;
	
       Vector data = new Vector();
       data.add(meshcoordinates);
       data.add(meshnormals);

       int ndim=4,i;
       Matrix initialPoint = new Matrix(ndim,1);

       for (i=0;i<ndim;i++)
       {
       	  initialPoint.data[i][0] = refinedParams[i];
       }

       // Fits the profile polynomial with the refined four-parameter axis as its starting point.
       ImplicitPolynomial initialProfileCurve = axisEstimator.fitModel(data,initialPoint,modelDegree,surfaceNormalWeight);
	
       axisEstimator.convertProfileCurveToAxiallySymmetricSurface(initialProfileCurve);

       Point3d myOrigin = new Point3d(axispts[0]);
       Vector3d myAxisDir = new Vector3d();
       myAxisDir.sub(axispts[1],axispts[0]);
       myAxisDir.normalize();
       axisEstimator.computeZAxisToDataTransformation(myOrigin, myAxisDir);

       System.out.println("axis_"+sequence_number+" = ["+axisDir.x+" "+axisDir.y+" "+axisDir.z+"];");
       System.out.println("origin_"+sequence_number+" = ["+origin.x+" "+origin.y+" "+origin.z+"];");
	       
	   LineParameters newAxis = 
		   new LineParameters(new Point3d(origin.x,origin.y,origin.z),
		   new Vector3f((float)axisDir.x,(float)axisDir.y,(float)axisDir.z));
	   // Only the mean is updated; a covariance set earlier by
	   // computeAxisParameterCovarianceMatrix stays.
	   lineDistribution.setMean(newAxis);
	          
   }

   /**
    * Builds the same four-parameter form as estimateAxisofSymmetry, from two points on the axis;
    * the direction's z must be nonzero.
    */
   private double[] convertParameters(Point3d[] axispts)
   {
       Point3d origin = new Point3d(axispts[0]);
       Vector3d axisDir = new Vector3d(axispts[1]);
       axisDir.sub(new Vector3d(axispts[0]));
       axisDir.normalize();

       Point3d zEqualZero = MeshAlgorithms.computeLineIntersectPlane(new Point3d(0,0,0),new Vector3d(0,0,1),origin,axisDir);
       double[] params = new double[4];

       params[0] = zEqualZero.x;
       params[1] = zEqualZero.y;
       params[2] = axisDir.x/axisDir.z;
       params[3] = axisDir.y/axisDir.z;
	       
       return params;
   }

   	/**
   	 * Bootstraps the Plucker axis fit: five times it redraws the full vertex set with replacement,
   	 * refits, and stores point and unit direction as a six-column row. The line mean is the column
   	 * average and the covariance the sum of outer products of the centered rows, not divided by
   	 * the sample count. Needs pieceCoordinateSystem, so initializePieceCoordinateSystem must have
   	 * run with a mesh graph.
   	 */
   	public void computeAxisParameterCovarianceMatrix()
    {
	     int NUM_BOOTSTRAP_SAMPLES = 5;
	     boolean optVerbose=false;

	     IndexedTriangleArray itris = getIndexedTriangleArray();
         Point3d[] meshcoordinates = new Point3d[itris.getVertexCount()];
         Vector3f[] meshnormals = new Vector3f[itris.getVertexCount()];

         for (int i=0;i<itris.getVertexCount();i++)
         {
        	 meshcoordinates[i] = new Point3d();
        	 meshnormals[i] = new Vector3f();
         }
         Java3DGeometryUtils.universalGetCoordinates(meshcoordinates, meshnormals, itris);

		 // Unseeded, so results differ from run to run.
		 Random indexChooser = new Random();

	     //randomly sample with replacement from coordinates and normals
	     Point3d[] bootstrapcoordinates = new Point3d[meshcoordinates.length];
         Vector3f[] bootstrapnormals = new Vector3f[meshnormals.length];
                 		 
         Matrix bootstrapSolutions1 = new Matrix(NUM_BOOTSTRAP_SAMPLES,4);
         Matrix bootstrapSolutions = new Matrix(NUM_BOOTSTRAP_SAMPLES,6);
		 
         // The fit on all vertices gives the reference direction used to align the sign of every
         // bootstrap direction.
         double[] axis_parameters = getPluckerSolution(meshcoordinates,meshnormals,1);

         Point3d initialAxisPt = new Point3d(axis_parameters[0],axis_parameters[1],axis_parameters[2]);
         Vector3d initialAxisDir = new Vector3d(axis_parameters[3],axis_parameters[4],axis_parameters[5]);

         Vector3d initialRadialDir = new Vector3d();
         initialRadialDir.sub(pieceCoordinateSystem.origin,initialAxisPt);
         initialRadialDir.normalize();
         
       	 int num_iter = 100;
         AxisEstimator axisEstimator = new AxisEstimator();

	     for (int bootstrap=0;bootstrap<NUM_BOOTSTRAP_SAMPLES;bootstrap++)
	     {
	        for (int i=0;i<meshcoordinates.length;i++)
	        {
	        	   // Drawing with replacement lets a vertex appear several times or not at all in
	        	   // one resample.
	        	   int random_index = indexChooser.nextInt(meshcoordinates.length);
	               bootstrapcoordinates[i] = meshcoordinates[random_index];
	               bootstrapnormals[i] = meshnormals[random_index];
	        }

            axis_parameters = getPluckerSolution(bootstrapcoordinates,bootstrapnormals,1);
            Point3d origin = new Point3d(axis_parameters[0],axis_parameters[1],axis_parameters[2]);
            Vector3d axisDir = new Vector3d(axis_parameters[3],axis_parameters[4],axis_parameters[5]);
            axisDir.normalize();

            Point3d axispt2 = new Point3d(origin);
            axispt2.add(axisDir);

            Point3d zEqualZero = MeshAlgorithms.computeLineIntersectPlane(new Point3d(0,0,0),new Vector3d(0,0,1),origin,axisDir);
            double[] params = new double[4];
            
            params[0] = zEqualZero.x;
            params[1] = zEqualZero.y;
            params[2] = axisDir.x/axisDir.z;
            params[3] = axisDir.y/axisDir.z;
            
            Java3DUtils.getDataCenterXYZ(bootstrapcoordinates);

            Point3d axisPt = new Point3d(axis_parameters[0],axis_parameters[1],axis_parameters[2]);
            axisDir = new Vector3d(axis_parameters[3],axis_parameters[4],axis_parameters[5]);
            //keep the bootstrap direction on the same side as the initial estimate
            if (axisDir.angle(initialAxisDir) > Math.PI/2)
            	axisDir.negate();
            axisDir.normalize();

		    for (int ppp=0;ppp<4;ppp++)
		    	   bootstrapSolutions1.data[bootstrap][ppp]=axis_parameters[ppp];
	            
            bootstrapSolutions.data[bootstrap][0]=axisPt.x;
            bootstrapSolutions.data[bootstrap][1]=axisPt.y;
            bootstrapSolutions.data[bootstrap][2]=axisPt.z;
            bootstrapSolutions.data[bootstrap][3]=axisDir.x;
            bootstrapSolutions.data[bootstrap][4]=axisDir.y;
            bootstrapSolutions.data[bootstrap][5]=axisDir.z;

	        System.out.print("bootStrapSolution = [");
	        for (int ppp=0;ppp<6;ppp++)
	        {
		         System.out.print(bootstrapSolutions.data[bootstrap][ppp]);
		         if (ppp<5)
			         System.out.print(", ");
	        }
	        System.out.println("]");
		}
	     
		// Column means give the mean point and mean direction; the mean direction is not
		// renormalized.
		Matrix axisMean = Matrix.getColumnAverage(bootstrapSolutions);
		for (int i=0;i<bootstrapSolutions.getRows();i++)
		{
			for (int j=0;j<bootstrapSolutions.getColumns();j++)
			{
				bootstrapSolutions.data[i][j]-=axisMean.data[0][j];
			}
		}
		// Transpose times the centered 5x6 rows gives the 6x6 covariance set below.
		Matrix axisCovariance = Matrix.multiply(bootstrapSolutions.transpose(), bootstrapSolutions);
       
		  LineParameters newAxis = 
			   new LineParameters(new Point3d(axisMean.data[0][0],axisMean.data[0][1],axisMean.data[0][2]),
			   new Vector3f((float)axisMean.data[0][3],(float)axisMean.data[0][4],(float)axisMean.data[0][5]));
		  lineDistribution.setMean(newAxis);
		  lineDistribution.setCovariance(axisCovariance);
	       if (optVerbose)
	       {
	    	   System.out.println("axisCovariance = ["+axisCovariance+"]");
	           System.out.println("bootstrapSolutions = ["+bootstrapSolutions+"]");
	           System.out.println("line distribution "+lineDistribution);
	       }
   }
   /**
    * Reads x and y from the mean and rebuilds z as sqrt(|1 - x^2 - y^2|), then normalizes: x =
    * 0.6, y = 0 and entry 2 = 0.5 give axis (0.6, 0, 0.8) and a 0.5-radian rotation. The absolute
    * value keeps z real even when x^2 + y^2 exceeds 1.
    */
   public AxisAngle4d getAxisAngleParameters()
   {
	   Matrix parameterVector = axisDistribution.getMean().convertParameterVectorToMatrix();
	   Vector3d axis = new Vector3d(parameterVector.data[0][0],parameterVector.data[1][0],0);
	   axis.z = Math.sqrt(Math.abs(1-(axis.x*axis.x+axis.y*axis.y)));
	   axis.normalize();
	   double angle=parameterVector.data[2][0];
	   AxisAngle4d rotation = new AxisAngle4d(axis,angle);
	   
	   return rotation;
   }
   /*getPluckerSolution
    * solve the axis Plucker coordinates from the singular vector belonging to the solution_number-th largest
    * singular value of the quadratic constraint matrix
    */
   public double[] getPluckerSolution(Point3d[] coordinates, Vector3f[] normals, int solution_number)
   {
	   
	    Vector3d pointvec = new Vector3d();
		Vector3d plucker_vec = new Vector3d();
		Vector3d normal_vec = new Vector3d();
		
	   // The constraint matrix diag(1,1,1,0,0,0) acts only on the first three components, those
	   // later normalized into the direction.
	   Matrix quad_constraints = new Matrix(6,6);
	   Matrix plucker_pts = new Matrix(coordinates.length,6);
	   quad_constraints.clear();
	   quad_constraints.data[0][0]=1;
	   quad_constraints.data[1][1]=1;
	   quad_constraints.data[2][2]=1;

	   // Row i is (n_i x p_i, n_i) for one surface point; the 6x6 scatter of these rows must be
	   // invertible, which takes at least six points with varied normals.
	   for (int i=0;i<coordinates.length;i++)
	   {
		   pointvec.x = coordinates[i].x;
		   pointvec.y = coordinates[i].y;
		   pointvec.z = coordinates[i].z;
		   normal_vec.x = normals[i].x;
		   normal_vec.y = normals[i].y;
		   normal_vec.z = normals[i].z;
		   plucker_vec.cross(normal_vec, pointvec);
		   plucker_pts.data[i][3] = normal_vec.x;
		   plucker_pts.data[i][4] = normal_vec.y;
		   plucker_pts.data[i][5] = normal_vec.z;
		   plucker_pts.data[i][0] = plucker_vec.x;
		   plucker_pts.data[i][1] = plucker_vec.y;
		   plucker_pts.data[i][2] = plucker_vec.z;
	   }
	   Matrix plucker_scatter = plucker_pts.multiply_MtM();
	   Matrix iplucker = plucker_scatter.invert();
	   
	   Matrix iplucker_constraints = Matrix.multiply(iplucker,quad_constraints);
	   
	   Matrix[] uwv = iplucker_constraints.MAXsvd();
	   // Negating every left singular vector leaves the returned point unchanged and reverses the
	   // returned direction, since q0 below uses both halves.
	   uwv[0].scale(-1.0);
	   int[] sval_indices = new int[3];
	   
	   // -1 marks an unused slot; only three picks are tracked, so solution_number must be 1, 2 or
	   // 3.
	   for (int i=0;i<3;i++)
	   sval_indices[i]=-1;
	   
	   //sort and pick the largest singular value
	   //uwv[1] is a diagonal matrix by convention
	   for (int j=0;j<solution_number;j++)
	   {
		   // Each pass picks the largest diagonal singular value not picked by an earlier pass;
		   // solution_number 1 takes the overall largest.
		   double max_sval=Integer.MIN_VALUE;
		   for (int i=0;i<uwv[1].getColumns();i++)
		   {
			   //find the largest value that hasn't been marked as used
			   for (int k=0;k<=j && k<sval_indices.length;k++)
				   if (i==sval_indices[k])
					   {i++;k=-1;}
			   if (i<uwv[1].getColumns() && uwv[1].data[i][i]>max_sval)
			   {
				   max_sval = uwv[1].data[i][i];
				   sval_indices[j]=i;
			   }
		   }
	   }
	   Matrix result_vector = new Matrix(uwv[0].getRows(),1);
	   for (int i=0;i<result_vector.getRows();i++)
	   {
		   result_vector.data[i][0] = uwv[0].data[i][sval_indices[solution_number-1]];
	   }
 	  
	   Point3d[] axispts = new Point3d[2];
	   axispts[0] = new Point3d();
	   axispts[1] = new Point3d();

       plucker_vec.x = result_vector.data[0][0];
       plucker_vec.y = result_vector.data[1][0];
       plucker_vec.z = result_vector.data[2][0];
       pointvec.x = result_vector.data[3][0];
       pointvec.y = result_vector.data[4][0];
       pointvec.z = result_vector.data[5][0];
       //now calibrate
       double scalef = 1.0/plucker_vec.dot(plucker_vec);

       Vector3d q0 = new Vector3d();
       
       // q0 = (last three x first three) / |first three|^2; scaling the chosen vector by s scales
       // the cross product by s^2 and |d|^2 by s^2, so q0 does not depend on the vector's scale.
       q0.cross(pointvec, plucker_vec);
       q0.scale(scalef);
       
       Vector3d v = new Vector3d(plucker_vec);
       v.normalize();
       pointvec.set(q0);
       plucker_vec.set(v);

		 double[] param_vec = new double[6];

		 // Returned as a point on the axis (0-2) followed by the unit direction (3-5).
		 param_vec[0] = pointvec.x;
		 param_vec[1] = pointvec.y;
		 param_vec[2] = pointvec.z;
		 param_vec[3] = plucker_vec.x;
		 param_vec[4] = plucker_vec.y;
		 param_vec[5] = plucker_vec.z;

		 return param_vec;
	   
   }	

   @Override
   public String toString()
   {
	   String str = new String("");
	   str = str + "Sequence Number : " + sequence_number + "\n";
	   str = str + "Number of Vertices : " + vertices.length + "\n";
	   return str;
   }

   public BranchGroup getPieceBranchGroup()
   {
	   return meshGroup;
   }
   /**
    * One Appearance object is shared by every Shape3D child, including point, normal and patch
    * shapes.
    */
   public void setAppearance(Appearance appearance)
   {
       Node node; 
       @SuppressWarnings("rawtypes")
       Enumeration children = meshGroup.getAllChildren();
       Shape3D newshape;

       while (children.hasMoreElements())
       {
           node = (Node) children.nextElement();
           if (node instanceof Shape3D)
           {
               newshape = (Shape3D) node;
               newshape.setAppearance(appearance);
           }
       } 
   }

   /**
    * Returns the appearance of the first Shape3D child in child order, or null when there is none.
    */
   public Appearance getAppearance()
   {
       Node node; 
       @SuppressWarnings("rawtypes")
       Enumeration children = meshGroup.getAllChildren();
       Shape3D newshape;

       while (children.hasMoreElements())
       {
           node = (Node) children.nextElement();
           if (node instanceof Shape3D)
           {
               newshape = (Shape3D) node;
               System.out.println("Found the appearance.");
               return newshape.getAppearance();
           }
       } 
       return null;
   }

   /**
    * The coordinate system is built after the graph, from the graph's geometry.
    * ALLOW_DETACH is cleared after the standard permissions are set.
    */
   public void setupPuzzlePieceSurfaceMesh()
   {
       meshGroup.setUserData(new Integer(sequence_number));
       Java3DUtils.setStandardPermissions(meshGroup);
       meshGroup.clearCapability(BranchGroup.ALLOW_DETACH);
       System.out.println("Loaded the shape mesh for piece "+sequence_number+" successfully");
       // initializePieceCoordinateSystem does nothing without a graph, so the graph must be built
       // first.
       initializeMeshGraph();
       initializePieceCoordinateSystem();
       
       @SuppressWarnings("rawtypes")
	   Enumeration children = meshGroup.getAllChildren();

       while (children.hasMoreElements())
       {
    	   Node node = (Node) children.nextElement();
    	   if(node instanceof Shape3D)
    	   {
    		   Shape3D newshape = (Shape3D) node;
    		   Object userdata = newshape.getUserData();

    		   // Each shape gets its own Material and Appearance, so editing one shape's look
    		   // leaves the others alone.
    		   Material material = new Material();
    		   Appearance appearance = new Appearance();
    		   Color3f color = AlignmentInterface.assignSherdColor3f(sequence_number);
    		   // Sherd color by sequence number, with DEFAULT_SURFACEMODEL_COLOR3F when none is
    		   // assigned.
    		   if (color==null)
    			   color = DEFAULT_SURFACEMODEL_COLOR3F;
    		   material.setAmbientColor(color);
    		   material.setDiffuseColor(color);
    		   material.setSpecularColor(color);
    		   material.setLightingEnable(true);
    		   
    		   material.setCapability(Material.ALLOW_COMPONENT_READ );
    		   material.setCapability(Material.ALLOW_COMPONENT_WRITE );
    		   appearance.setMaterial(material);

    		   int polygon_attr = PolygonAttributes.POLYGON_FILL;
    		   // CULL_NONE with back-face normal flip draws and lights both sides of each
    		   // triangle.
    		   PolygonAttributes polyattr=new PolygonAttributes(polygon_attr,PolygonAttributes.CULL_NONE,0f,true);
    		   appearance.setPolygonAttributes(polyattr);
    		   appearance.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
    		   appearance.setCapability(Appearance.ALLOW_MATERIAL_READ);
    		   appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
    		   appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
    		   appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
    		   appearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
    		   newshape.setAppearance(appearance);
    	   }
       }
   }
   
   /*loadOBJ_PieceMesh
    * Read a saved .OBJ file
    * Load the fragment mesh as the branchgroup geometry
    * Compute the coordinate system for the fragment
    * Construct a graph of the mesh
    * Estimate the axis covariance and the axis of symmetry
    */
	public void loadOBJ_PieceMesh(InputStream in)
	{
	    ObjectFile objfile;
	    
        objfile=new ObjectFile();		
	    
	    InputStreamReader streamReader = new InputStreamReader(in);
	    
	    // Reads the OBJ text through a character reader; a null result skips the surface setup.
	    meshGroup = objfile.load(streamReader);
	    if (meshGroup!=null)
	    {
	    	setupPuzzlePieceSurfaceMesh();
	    }

	    // The covariance step reads pieceCoordinateSystem, so it must follow
	    // setupPuzzlePieceSurfaceMesh; the axis estimate then sets the line mean and keeps that
	    // covariance.
	    computeAxisParameterCovarianceMatrix();
	    estimateAxisofSymmetry();	}

	static final Color3f DEFAULT_POINT_COLOR3F = new Color3f(1.0f,1.0f,1.0f); 
	static final double DEFAULT_NORMAL_SCALE = 20;
	public void addPieceBreakCurvePoints(Point3d[] pts,Vector3f[] norms,Color3f color)
	{
	    PointArray pointGeometry;

	    // Created lazily with the same tagging and permissions as setupPuzzlePieceSurfaceMesh
	    // uses.
	    if (meshGroup == null)
	    {
	    	meshGroup = new BranchGroup();
	        meshGroup.setUserData(new Integer(sequence_number));
	        Java3DUtils.setStandardPermissions(meshGroup);
	        meshGroup.clearCapability(BranchGroup.ALLOW_DETACH);
	    }
	    
	    // Normals are stored only when given and one per point; otherwise the points carry
	    // coordinates only.
	    if (norms==null || pts.length!=norms.length)
	    {
	    	pointGeometry = new PointArray(pts.length,GeometryArray.COORDINATES);
	    }
	    else
	    {
	    	pointGeometry = new PointArray(pts.length,GeometryArray.COORDINATES|GeometryArray.NORMALS);
            pointGeometry.setNormals(0,norms);
	    }

	    pointGeometry.setCoordinates(0,pts); 
        Shape3D pointShape = new DynamicShape3D();
	    pointShape.setGeometry(pointGeometry);
        Java3DUtils.setStandardPermissions(pointGeometry);
        Java3DUtils.setStandardPermissions(pointShape);

        Appearance appearance = new Appearance();
	    if (color==null)
	    {
	    	// White when no color is given.
	    	color = DEFAULT_POINT_COLOR3F;
	    }
	    ColoringAttributes colorattr = new ColoringAttributes(color,ColoringAttributes.SHADE_FLAT);
	    appearance.setColoringAttributes(colorattr);
	    appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
	    appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
	    PointAttributes pta = new PointAttributes();
	    pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
	    pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
	    // Points are drawn 6 pixels wide.
	    pta.setPointSize(6);
        appearance.setPointAttributes(pta);
        pointShape.setAppearance(appearance);
        meshGroup.addChild(pointShape);    	
	}
	
	public void addPieceBreakCurveNormals(Point3d[] coordinates,Vector3f[] normals,double scale)
	{
	    if (scale<=0)
	    {
	    	// A non-positive scale falls back to 20, giving segments 0.3 * 20 = 6 units long for
	    	// unit normals.
	    	scale = DEFAULT_NORMAL_SCALE;
	    }
	    LineArray lineGeometry = new LineArray(coordinates.length*2,GeometryArray.COORDINATES|GeometryArray.NORMALS);
	    int current_point=0;
	    int current_normal=0;
	            
	    if (meshGroup == null)
	    {
	    	meshGroup = new BranchGroup();
	        meshGroup.setUserData(new Integer(sequence_number));
	        Java3DUtils.setStandardPermissions(meshGroup);
	        meshGroup.clearCapability(BranchGroup.ALLOW_DETACH);
	    }
	    
	    for (int j=0;j<coordinates.length;j++)
	    {
	    	Point3d normpt = new Point3d(coordinates[j]);

	    	// Each segment runs from the point 0.3 * scale along its normal: scale 300 gives 90
	    	// units for a unit normal.
	    	normpt.x+=0.3f*scale*(double)normals[j].x;
	    	normpt.y+=0.3f*scale*(double)normals[j].y;
	    	normpt.z+=0.3f*scale*(double)normals[j].z;
	    									
	        lineGeometry.setCoordinate(current_point++,coordinates[j]);
	        lineGeometry.setCoordinate(current_point++,normpt);
	        // Both ends of a segment carry the same normal.
	        lineGeometry.setNormal(current_normal++,normals[j]);
            Vector3f normvec = new Vector3f(normals[j]);
	        lineGeometry.setNormal(current_normal++,normvec);
	    }
        Shape3D lineShape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(lineGeometry);
        Java3DUtils.setStandardPermissions(lineShape);
	    lineShape.setGeometry(lineGeometry);

	    Material material = new Material();

	    Appearance appearance = new Appearance();

	    Color3f Ka = new Color3f(0.4449f, 0.0f, 0.0f);//In the OpenGL lighting model, Ka is multiplied by the ambient light intensity
	    Color3f Kd = new Color3f(0.7714f, 0.0f, 0.0f);//diffuse reflectivity
	    Color3f Ks = new Color3f(0.8857f, 0.0f, 0.0f);//specular reflectivity
	    float Ns = 136.43f;//shininess
	    material.setAmbientColor(Ka);
	    material.setDiffuseColor(Kd);
	    material.setSpecularColor(Ks);
	    material.setLightingEnable(true);        
	    appearance.setMaterial(material);
        lineShape.setAppearance(appearance);
	    meshGroup.addChild(lineShape);           
	}
	
	/**
	 * Moves in place, by t3d, the coordinate frame, the axis, the break curve and its normals, the
	 * first child of breakGroup and the mesh graph's buffers; vector overloads of Transform3D
	 * apply no translation. The cached surface samples, resampled segments and polygonal
	 * approximation are not moved.
	 */
	public void transform(Transform3D t3d)
	{
		if (pieceCoordinateSystem!=null)
		{
			t3d.transform(pieceCoordinateSystem.origin);
			t3d.transform(pieceCoordinateSystem.x_axis);
			t3d.transform(pieceCoordinateSystem.y_axis);
			t3d.transform(pieceCoordinateSystem.z_axis);
		}
		if (axis_dir!=null)
			t3d.transform(axis_dir);
		if (axis_loc!=null)
			t3d.transform(axis_loc);

		if (breakcurvePoints!=null)
		{
			for (int i=0;i<breakcurvePoints.length;i++)
				t3d.transform(breakcurvePoints[i]);
		}
		if (breakcurveNormals!=null)
		{
			for (int i=0;i<breakcurveNormals.length;i++)
				t3d.transform(breakcurveNormals[i]);
		}
		
		if (breakGroup!=null)
		{
			Shape3D lineShape;
            // Only child 0 of breakGroup is updated.
            Node node = breakGroup.getChild(0);
            Geometry lineGeom;
            if (node instanceof Shape3D)
            {
                lineShape = (Shape3D) node;
                lineGeom = lineShape.getGeometry();
                if (lineGeom instanceof GeometryArray)
                {
                    GeometryArray lineGeometryArray = (GeometryArray) lineGeom;
                    
                    int numverts = lineGeometryArray.getVertexCount();
                    System.out.println("There are "+numverts+" points in the fragment boundary.");
        		    Point3d breakCoordinates[] = new Point3d[lineGeometryArray.getVertexCount()];
        		    for (int i=0;i<breakCoordinates.length;i++)
        		    	breakCoordinates[i] = new Point3d();
        		    Vector3f breakNormals[] = new Vector3f[lineGeometryArray.getVertexCount()];
        		    for (int i=0;i<breakNormals.length;i++)
        		    	breakNormals[i] = new Vector3f();
        		    Java3DGeometryUtils.universalGetCoordinates(breakCoordinates,breakNormals,lineGeometryArray);
        		    for (int i=0;i<breakNormals.length;i++)
        		    {
        		    	t3d.transform(breakCoordinates[i]);
        		    	t3d.transform(breakNormals[i]);
        		    }

                    lineGeometryArray.setCoordinates(0,breakCoordinates);
                    lineGeometryArray.setNormals(0,breakNormals);
                }
            }

		}
		
		if (pieceMeshGraph!=null)
		{		
			DynamicIndexedGeometryArray dynGeom = pieceMeshGraph.getGeometry();
			IndexedGeometryArray byRefGeometry = dynGeom.getGeometry();
			
			
			DynamicIndexedGeometryArrayUpdater geometryUpdater;
			float[] updateNormals;
			float[] updateCoords;

		    geometryUpdater = dynGeom.getGeometryUpdater();

		    updateNormals = geometryUpdater.updateNormals;
		    updateCoords = geometryUpdater.updateCoords;
			// Marks coordinates and normals as changed for the updater.
			geometryUpdater.updateFlags = GeometryArray.COORDINATES|GeometryArray.NORMALS;

            Point3f pt = new Point3f();
            // Flat xyz triples, stepped by 3; the same scratch point is reused for every vertex.
            for (int i=0;i<updateCoords.length;i+=3)
            {
            	pt.x = updateCoords[i];
            	pt.y = updateCoords[i+1];
            	pt.z = updateCoords[i+2];			
				t3d.transform(pt);
            	updateCoords[i] = pt.x;
            	updateCoords[i+1] = pt.y;
            	updateCoords[i+2] = pt.z;
            }
            Vector3f norm = new Vector3f();
            for (int i=0;i<updateNormals.length;i+=3)
            {
            	norm.x = updateNormals[i];
            	norm.y = updateNormals[i+1];
            	norm.z = updateNormals[i+2];		
            	t3d.transform(norm);
            	updateNormals[i] = norm.x;
            	updateNormals[i+1] = norm.y;
            	updateNormals[i+2] = norm.z;
            }
			
			// Java 3D requires by-reference edits to go through updateData.
			byRefGeometry.updateData(geometryUpdater);
		}

	}
	

	/**
	 * Fallback surface color when the sequence number has no assigned color.
	 */
	static final Color3f DEFAULT_SURFACEMODEL_COLOR3F = new Color3f(0.0f,0.4449f, 0.0000f);
   	public void addSurfaceModel(Shape3D surfaceModel,Color3f color)
   	{
   		BranchGroup surfaceBG = new BranchGroup();
   		surfaceBG.setUserData(new String("sherd surface"));

   		TransformGroup surfaceTGroup = new TransformGroup();
   		
   		if (meshGroup == null)
   		{
   			meshGroup = new BranchGroup();
   			meshGroup.setUserData(new Integer(sequence_number));
   			Java3DUtils.setStandardPermissions(meshGroup);
   			meshGroup.clearCapability(BranchGroup.ALLOW_DETACH);
   		}

		Material material = new Material();
		Appearance appearance = new Appearance();
		// The color actually used comes from the sequence number, with
		// DEFAULT_SURFACEMODEL_COLOR3F as fallback; the value passed in is replaced.
		color = AlignmentInterface.assignSherdColor3f(sequence_number);
		if (color==null)
			color = DEFAULT_SURFACEMODEL_COLOR3F;
		material.setAmbientColor(color);
		material.setDiffuseColor(color);
		material.setSpecularColor(color);
		material.setLightingEnable(true);        
		appearance.setMaterial(material);			
        int polygon_attr = PolygonAttributes.POLYGON_FILL;
        PolygonAttributes polyattr=new PolygonAttributes(polygon_attr,PolygonAttributes.CULL_NONE,0f,true);
        // Screen-door transparency of 0.8 lets the mesh show through the model.
        TransparencyAttributes transattr = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR,0.8f);
        appearance.setPolygonAttributes(polyattr);
        appearance.setTransparencyAttributes(transattr);
        surfaceModel.setAppearance(appearance);
   		
   		surfaceTGroup.setTransform(new Transform3D());
   		surfaceTGroup.addChild(surfaceModel);
   		surfaceBG.addChild(surfaceTGroup);

   		// The new group replaces surfaceGroup; it is not added to meshGroup.
   		surfaceGroup = surfaceBG;
   	}

	static final Color3f DEFAULT_CYLINDER_COLOR3F = new Color3f(0.4449f, 0.0f, 0.0f);
   public void generateCylinder(float radius, float height, Point3d location, Vector3d direction, Color3f color)
   {
	   Cylinder cylinder = new Cylinder(radius,height);

	   // axisGroup is created once; every call adds another cylinder to it.
	   if (axisGroup==null)
	   {
		   BranchGroup cylinderBG = new BranchGroup();
		   cylinderBG.setUserData(new String("sherd axis"));
		   axisGroup = cylinderBG;
	   }

	   TransformGroup cylinderGroup = new TransformGroup();
	   cylinderGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	   cylinderGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	  
	   Transform3D t3d = computeCylinderToAxisTransformation(location, direction);
    
	   Material material = new Material();
	   
	   Appearance appearance = new Appearance();

	   if (color==null)
	   {
		   color = DEFAULT_CYLINDER_COLOR3F;
	   }
	   material.setAmbientColor(color);
	   material.setDiffuseColor(color);
	   material.setSpecularColor(color);
	   material.setLightingEnable(true);        
	   appearance.setMaterial(material);			
	   cylinder.setAppearance(appearance);

	   cylinderGroup.setTransform(t3d);
	   cylinderGroup.addChild(cylinder);
	   axisGroup.addChild(cylinderGroup);
   }
   
   /**
    * Java 3D's Cylinder is centered on the origin along +Y; this returns a transform that turns +Y
    * onto direction and then translates to location. direction is normalized in place, so the
    * caller's vector changes.
    */
   public static Transform3D computeCylinderToAxisTransformation(Point3d location,Vector3d direction)
   {
	   Transform3D t3d = new Transform3D();
	   
	   Vector3d translation = new Vector3d(location);
	   t3d.setTranslation(translation);
	   
	   direction.normalize();
	   Vector3d planenormal = new Vector3d(0,1,0);
	   double[] axisangle = new double[4];	   
	   // Exact equality with (0,1,0) needs no rotation, leaving only the translation.
	   if (!planenormal.equals(direction))
	   {
		   // Rotation axis is y x direction with angle -acos(direction.y); the quaternion inverse
		   // turns it into +acos(direction.y). Example: direction (1,0,0) gives axis (0,0,-1) and
		   // angle pi/2, which carries (0,1,0) onto (1,0,0).
		   planenormal.cross(planenormal, direction);
		   planenormal.normalize();
	    
		   axisangle[0] = planenormal.x;
		   axisangle[1] = planenormal.y;
		   axisangle[2] = planenormal.z;
		   axisangle[3] = -Math.acos(direction.y);
 
		   AxisAngle4d Rotateaxis = new AxisAngle4d(axisangle);
		   Quat4d qRotateaxis = new Quat4d();
		   qRotateaxis.set(Rotateaxis);
		   qRotateaxis.inverse();
		   
		   t3d.setRotation(qRotateaxis);
	   }
	   return t3d;
   }
   public void print()
   {
	   // Needs vertices and the break curve to be set, with one normal per boundary point.
	   System.out.println("Puzzle Piece Sequence Number : "+sequence_number);
	   System.out.println("Vertices");
	   for (int i=0;i<vertices.length;i++)
		   System.out.println("Point3d = "+vertices[i]);
	   System.out.println("Break Curve "
			   );
	   Point3d[] pts = breakcurvePoints;
	   Vector3f[] norms = breakcurveNormals;
	   for (int j=0;j<pts.length;j++)
		   System.out.println("Point3d = "+pts[j]+" Vector3f = "+norms[j]);

   }
}
