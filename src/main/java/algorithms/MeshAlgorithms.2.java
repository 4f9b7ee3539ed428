package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;
import graph.DijkstraEngine;
import graph.GeometryGraphNode;
import graph.GraphNode;
import graph.MeshGraph;
import graph.NumNeighborsGraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Static helpers that build graphs over an indexed mesh and trace shortest paths on them, resample
 * a triangle mesh into points, and apply Laplacian smoothing. The path extractors return null
 * whenever no path of two or more vertices can be built.
 */
public class MeshAlgorithms {


  /** Extracts a break curve between two vertices as the shortest path
   *  on the geometric connectivity graph of the geometry.
   *
   *  @param igeom      Input geometry.
   *  @param start_vertex A starting point
   *  @param end_vertex An ending point
   *
   */
  public static Shape3D extractBreakCurve(IndexedGeometryArray igeom,
      Point3f start_vertex, Point3f end_vertex) {

    // Only geometry with faces is accepted. Point and line arrays have no faces from which to
    // derive the graph weights, so they are rejected before any vertex search.
    if (igeom instanceof IndexedPointArray || igeom instanceof IndexedLineArray) {
      System.out.println("Cannot compute geometric values on a point or line geometry.");
      return null;
    }

    // find the indices of the starting and ending vertex
    int start_index;
    // A negative result means the point was not found among the vertices, and the method gives up
    // with null.
    if ((start_index = searchforVertex( igeom, start_vertex )) < 0) {
      return null;
    }

    int end_index;
    if (( end_index = searchforVertex( igeom, end_vertex )) < 0) {
      return null;
    }

    System.out.println("Found vertex indices as start = " + start_index + " end = " + end_index);

    System.out.println( "Initializing graph for break curve computation." );
    // The graph nodes are indexed like the geometry's vertices, so the vertex indices found above
    // can be passed directly to getNode.
    MeshGraph geometricConnectivityGraph = createGeometricConnectivityGraph(igeom);

    //
    // Start and end node to use in Dijkstra
    // 
    System.out.println( "Starting Dijkstra's algorithm." );
    DijkstraEngine dijkstra_algorithm = new DijkstraEngine(geometricConnectivityGraph);

    dijkstra_algorithm.execute(geometricConnectivityGraph.getNode(start_index),
        geometricConnectivityGraph.getNode(end_index));

    // The list of nodes and coordinates forming the shortest path
    List path_idxs = new ArrayList();
    List path_coordinates_list = new ArrayList();
    List path_normals_list = new ArrayList();

    // Make arrays of coordinates and normals for the geometry
    Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
    // The arrays are filled with fresh objects first because universalGetCoordinates writes into
    // the existing elements.
    for( int j=0; j<igeom.getVertexCount(); j++ ) coordinates[j] = new Point3f();
    Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
    for( int i=0; i<igeom.getVertexCount(); i++ ) normals[i] = new Vector3f();

    Java3DGeometryUtils.universalGetCoordinates( coordinates, normals, igeom);

    // This walks predecessor links backwards from the end node. The path is therefore ordered end
    // to start, and the walk stops at the first node with no predecessor.
    for ( GeometryGraphNode city = (GeometryGraphNode)geometricConnectivityGraph.getNode(end_index);
        city != null;
        city = (GeometryGraphNode) dijkstra_algorithm.getPredecessor(city)) {
      path_idxs.add(city);
      // The Point3f objects from the coordinate array are stored as they are, not copied. The path
      // arrays below share them with that array.
      path_coordinates_list.add( coordinates[city.getIndex()] );
      path_normals_list.add( normals[city.getIndex()] );
      System.out.println( "Added node " + city.getIndex() + " to route on shortest path" );
    }
    
    // A one-entry path has no segment to draw, for example when the start and end points resolve
    // to the same vertex, so null is returned instead of a shape.
    if( path_coordinates_list.size() == 1 ) {
      return( null );
    }
    
    // Make a list of the path coordinates for the new geometry
    Point3f[] path_coordinates = new Point3f[path_coordinates_list.size()];
    // The normals array has the same length as the coordinates, so the two setters below cover the
    // same vertex range.
    Vector3f[] path_normals = new Vector3f[path_normals_list.size()];
    for( int i=0; i<path_coordinates_list.size(); i++ ) {
      path_coordinates[i] = (Point3f) path_coordinates_list.get(i);
      System.out.println( "Adding coordinate " + i + " to path it's location is " + path_coordinates[i] );
    }          
    for( int i=0; i<path_normals_list.size(); i++ ) {
      path_normals[i] = (Vector3f) path_normals_list.get(i);
    }          
    
    // Normals are requested alongside coordinates because setNormals is called on the new array.
    int geometryFlags = IndexedGeometryArray.COORDINATES | IndexedGeometryArray.NORMALS;
    GeometryArray breakpoints = Java3DGeometryUtils.createGeometryArray(2,
        path_coordinates.length, geometryFlags);
    breakpoints.setCoordinates(0, path_coordinates);
    breakpoints.setNormals(0, path_normals);

    Shape3D newshape3D = new DynamicShape3D();
    newshape3D.setGeometry(breakpoints);
    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    // The point-size read and write capabilities let the size be changed after the shape is live.
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_WRITE );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_READ );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);
    // Permissions are set last, once geometry and appearance are both attached.
    Java3DUtils.setStandardPermissions(newshape3D);

    return newshape3D;
  }

  /** Extracts a curve between two vertices as the shortest path on a graph
   *  weighted by the number of neighbors of each vertex.
   *
   *
   *  @param igeom      Input geometry.
   *  @param start_vertex A starting point
   *  @param end_vertex An ending point
   *
   */
  public static Shape3D extractMinNumberNeighborsCurve(IndexedGeometryArray igeom,
      Point3f start_vertex, Point3f end_vertex) {

    if (igeom instanceof IndexedPointArray || igeom instanceof IndexedLineArray) {
      System.out.println("Cannot compute geometric values on a point or line geometry.");
      return null;
    }

    // find the indices of the starting and ending vertex
    int start_index;
    if ((start_index = searchforVertex( igeom, start_vertex )) < 0) {
      System.out.println("Could not find starting point.");
      return null;
    }

    int end_index;
    if (( end_index = searchforVertex( igeom, end_vertex )) < 0) {
      System.out.println("Could not find ending point.");
      return null;
    }

    System.out.println("Found vertex indices as start = " + start_index + " end = " + end_index);

    System.out.println( "Initializing graph for NumNeighbor min path computation." );
    // Edges in this graph are weighted by the vertex neighbor counts, so the shortest path prefers
    // vertices with fewer neighbors rather than shorter distance.
    MeshGraph numNeighborsConnectivityGraph = createNumNeighborsConnectivityGraph(igeom);

    //
    // Start and end node to use in Dijkstra
    // 
    System.out.println( "Starting Dijkstra's algorithm." );
    DijkstraEngine dijkstra_algorithm = new DijkstraEngine(numNeighborsConnectivityGraph);

    dijkstra_algorithm.execute(numNeighborsConnectivityGraph.getNode(start_index),
        numNeighborsConnectivityGraph.getNode(end_index));

    // The list of nodes and coordinates forming the shortest path
    List path_idxs = new ArrayList();
    List path_coordinates_list = new ArrayList();
    List path_normals_list = new ArrayList();

    // Make arrays of coordinates and normals for the geometry
    Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
    for( int j=0; j<igeom.getVertexCount(); j++ ) coordinates[j] = new Point3f();
    Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
    for( int i=0; i<igeom.getVertexCount(); i++ ) normals[i] = new Vector3f();

    Java3DGeometryUtils.universalGetCoordinates( coordinates, normals, igeom);

    // The walk is the same as in extractBreakCurve: it starts at the end node and follows
    // predecessors back to the start.
    for ( NumNeighborsGraphNode city = (NumNeighborsGraphNode)numNeighborsConnectivityGraph.getNode(end_index);
        city != null;
        city = (NumNeighborsGraphNode) dijkstra_algorithm.getPredecessor(city)) {
      path_idxs.add(city);
      path_coordinates_list.add( coordinates[city.getIndex()] );
      path_normals_list.add( normals[city.getIndex()] );
      System.out.println( "Added node " + city.getIndex() + " to route on shortest path" );
    }

    if( path_coordinates_list.size() == 1 ) {
      return( null );
    }
    
    // Make a list of the path coordinates for the new geometry
    Point3f[] path_coordinates = new Point3f[path_coordinates_list.size()];
    Vector3f[] path_normals = new Vector3f[path_normals_list.size()];
    for( int i=0; i<path_coordinates_list.size(); i++ ) {
      path_coordinates[i] = (Point3f) path_coordinates_list.get(i);
      System.out.println( "Adding coordinate " + i + " to path it's location is " + path_coordinates[i] );
    }          
    for( int i=0; i<path_normals_list.size(); i++ ) {
      path_normals[i] = (Vector3f) path_normals_list.get(i);
    }          

    int geometryFlags = IndexedGeometryArray.COORDINATES | IndexedGeometryArray.NORMALS;
    GeometryArray breakpoints = Java3DGeometryUtils.createGeometryArray(2,
        path_coordinates.length, geometryFlags);
    breakpoints.setCoordinates(0, path_coordinates);
    breakpoints.setNormals(0, path_normals);

    Shape3D newshape3D = new DynamicShape3D();
    newshape3D.setGeometry(breakpoints);
    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_WRITE );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_READ );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);
    Java3DUtils.setStandardPermissions(newshape3D);

    return newshape3D;
  }


  /** Compute a geodesic curve between (approximately) two points on a geometry.
   *  The basic algorithm will be to make a graph out of the geometry and compute
   *  the shortest path between two graph nodes.  The approximate answer returned
   *  will be a shape3D holding the path coordinates.
   *
   *  @param igeom      Input geometry.
   *  @param start_vertex A starting point
   *  @param end_vertex An ending point
   *
   */
  public static Shape3D extractGeodesicCurve(IndexedGeometryArray igeom,
      Point3f start_vertex, Point3f end_vertex) {

    if (igeom instanceof IndexedPointArray ||
        igeom instanceof IndexedLineArray) {
      System.out.println("Cannot compute geometric values on a point or line geometry.");
      return( null );
    }

    //
    // Find approximate indices of starting and ending vertex
    // 
    int start_index;
    if (( start_index = searchforVertex( igeom, start_vertex)) < 0) {
      return( null );
    }
    int end_index;
    if (( end_index = searchforVertex( igeom, end_vertex)) < 0) {
      return( null );
    }

    System.out.println("Found vertex indices as start = " + start_index + " end = " + end_index);

    //
    // Initialize the graph
    //
    System.out.println( "Initializing graph for geodesic computation." );
    // Edges in this graph carry Euclidean lengths, so the shortest path approximates a geodesic
    // along the surface.
    MeshGraph connectivityGraph = createEuclideanMeshGraph(igeom);

    // This returns null if the graph is smaller than either found index.
    if (connectivityGraph.size() < start_index || connectivityGraph.size() < end_index) {
      return null;
    }
      
    // 
    // Start Dijkstra's algorithm 
    // 
    System.out.println( "Starting Dijkstra's algorithm." );
    DijkstraEngine dijkstra_algorithm = new DijkstraEngine(connectivityGraph);

    dijkstra_algorithm.execute(connectivityGraph.getNode(start_index),
        connectivityGraph.getNode(end_index));
    //
    // Query it for the list of nodes that represent the shortest path
    //
    List path_idxs = new ArrayList();
    List path_coordinates_list = new ArrayList();

    Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
    for( int j=0; j<igeom.getVertexCount(); j++ ) coordinates[j] = new Point3f();    
    
    // Only coordinates are read here. The resulting shape carries no normals, which matches the
    // COORDINATES-only flags below.
    Java3DGeometryUtils.universalGetCoordinates(coordinates, igeom);

    for (GraphNode city = connectivityGraph.getNode(end_index);
        city != null;
        city = dijkstra_algorithm.getPredecessor(city)) {
      path_idxs.add(city);
      path_coordinates_list.add( coordinates[city.getIndex()] );
      System.out.println( "Added node " + city.getIndex() + " to route on shortest path" );
    }
    
    if( path_coordinates_list.size() == 1 ) {
      return( null );
    }
    
    // Make a list of the path coordinates for the new geometry
    Point3f[] path_coordinates = new Point3f[path_coordinates_list.size()];
    for( int i=0; i<path_coordinates_list.size(); i++ ) {
      path_coordinates[i] = (Point3f) path_coordinates_list.get(i);
      System.out.println( "Adding coordinate " + i + " to path it's location is " + path_coordinates[i] );
    }          

    int geometryFlags = IndexedGeometryArray.COORDINATES;
    GeometryArray breakpoints = Java3DGeometryUtils.createGeometryArray(2,
        path_coordinates.length, geometryFlags);
    breakpoints.setCoordinates(0, path_coordinates);

    Shape3D newshape3D = new DynamicShape3D();
    newshape3D.setGeometry(breakpoints);
    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_WRITE );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_READ );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);
    Java3DUtils.setStandardPermissions(newshape3D);

    return newshape3D;
  }


  /** Resamples a mesh defined by a triangle array geometry into a new
   *   point dataset.  The number of sampled points for
   *  a given triangle are given by the equation:
   *
   *   NUM_DESIRED_SAMPLES * ( AREA(tri) / AVERAGE_AREA )
   *
   *   There is a limit on the maximum number of points sampled per triangle.
   *   If we go over this maximum, the desired number of samples will not be
   *   truly met.
   * 
   *
   *  @param mesh               Input TriangleArray to use as the source mesh 
   *
   *  @param numtrisamples      Approximate number of samples desired per triangle.
   *  @param method             Method to create new point set
   *                                      0 = random barycentric weighted averages of the corners
   *                                      1 = stepping along the triangle's height and base
   *
   */
  public static Shape3D oversampleMesh(TriangleArray mesh, int numtrisamples, int method) {

    // The generator is unseeded, so method 0 produces a different point set on every call.
    Random rnd = new Random();

    // Create output shape
    Shape3D newshape3D = new DynamicShape3D();

    // Get list of coordinates, etc
    Point3d[] coordinates = new Point3d[mesh.getVertexCount()];
    Vector3f[] normals = new Vector3f[mesh.getVertexCount()];

    // This caps the samples per triangle so one very large triangle cannot dominate the output.
    // For example, numtrisamples = 5 gives a cap of 50.
    final int MAXTRISAMPLES = numtrisamples*10; // Do not allow a triangle to have more than this multiple 
    // of the number of desired samples
    int numtris = mesh.getVertexCount()/3;

    // Make arrays of coordinates and normals for the geometry
    for ( int j=0; j<mesh.getVertexCount(); j++ ) {
      coordinates[j] = new Point3d();
      normals[j] = new Vector3f();
    }

    Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, mesh);

    // Calculate the area of each triangle "i"  and store as an array of "area[i]"  for triangle 0...(numtris-1)
    Vector3d edge1 = new Vector3d();
    Vector3d edge2 = new Vector3d();

    double[] area = new double[numtris];
    int tri = 0;
    int ptidx = 0;
    double avg_area = 0.0;
    
    // The triangle area is half the length of the cross product of two edges from the first
    // corner. For example, edges (1,0,0) and (0,1,0) give a cross length of 1 and an area of 0.5.
    while( tri<numtris ) {
      edge1.set(coordinates[ptidx]);
      edge2.set(coordinates[ptidx]);
      edge1.sub(coordinates[ptidx+1]);
      edge2.sub(coordinates[ptidx+2]);
      edge1.cross(edge1, edge2); // Cross product
      area[tri] = 0.5*edge1.length();
      avg_area += area[tri];	
      tri++;
      ptidx+=3;
    }
    // With no triangles this division has no effect on the output, because every loop below runs
    // zero times.
    avg_area /= numtris;

    // this array stores the number of samples to make in each triangle
    int[] trisamples = new int[numtris];

    int totalsamples = 0;
    for( int tri1=0; tri1<numtris; tri1++ ) {
      // Samples scale with the triangle's area relative to the average, and the cast truncates.
      // For example, numtrisamples = 10 with an area twice the average gives 20 samples. A
      // triangle under a tenth of the average area gives 0.
      trisamples[tri1] = (int) (numtrisamples*area[tri1]/avg_area);
      if(trisamples[tri1] > MAXTRISAMPLES )
        trisamples[tri1] = MAXTRISAMPLES;
      totalsamples += trisamples[tri1];
    }
    //number of sample points per triangle should already be set above
    Vector samplepointvec = new Vector();
    Vector samplenormvec = new Vector();
    Vector3f tmpnorm = new Vector3f();

    if( method == 0 ) { // Random barycentric sampling
      // Sizing these arrays to MAXTRISAMPLES is enough because every trisamples entry was clamped
      // to that value above.
      double alpha[] = new double[MAXTRISAMPLES],
      beta[] = new double[MAXTRISAMPLES],
      gamma[] = new double[MAXTRISAMPLES];

      Point3d tpt = new Point3d();
      tri = 0;
      ptidx = 0;

      while (tri<numtris) {
        for( int j = 0; j < trisamples[tri]; j++ ) {
          double sumvals = 0;
          alpha[j] = rnd.nextDouble();
          beta[j] = rnd.nextDouble();
          gamma[j] = rnd.nextDouble();
          // Dividing by the sum makes the three weights add to 1. Each sample is then a convex
          // combination of the corners and lies inside the triangle.
          sumvals = alpha[j]+beta[j]+gamma[j];
          alpha[j]/=sumvals;
          beta[j]/=sumvals;
          gamma[j]/=sumvals;
        }
        for( int j = 0; j < trisamples[tri]; j++ ) {
          // Every sample takes the normal of the triangle's first corner. No interpolation is
          // done.
          tmpnorm = new Vector3f(normals[ptidx]);
          tpt.set(coordinates[ptidx]); tpt.scale(alpha[j]);
          Point3d nsample = new Point3d(tpt);
          tpt.set(coordinates[ptidx+1]); tpt.scale(beta[j]);
          nsample.add(tpt);
          tpt.set(coordinates[ptidx+2]); tpt.scale(gamma[j]);
          nsample.add(tpt);
          samplepointvec.add(nsample);
          samplenormvec.add(new Vector3f(normals[ptidx]));         
        }

        tri++;
        ptidx+=3;
      }
    }
    if( method == 1 ) { // Step along height and base
      Vector3d heightvec = new Vector3d();
      Vector3d basevec = new Vector3d();
      double pct; 
      double h,b;
      Point3d tmp = new Point3d();

      tri = 0;
      ptidx = 0;
      while(tri<numtris) {
        // The height vector runs from corner 1 to the midpoint of corners 0 and 2. Corner 1 acts
        // as the apex, and the base runs from corner 2 to corner 0.
        heightvec.set(coordinates[ptidx]);
        heightvec.add(coordinates[ptidx+2]);
        heightvec.scale(0.5);
        heightvec.sub(coordinates[ptidx+1]); 
        basevec.set(coordinates[ptidx]);
        basevec.sub(coordinates[ptidx+2]); 
        double base = basevec.length();
        double height = heightvec.length();

        basevec.normalize();
        heightvec.normalize();

        // The apex is always added, so in this method each triangle contributes at least one
        // point, even when its sample count is 0.
        samplepointvec.add(new Point3d(coordinates[ptidx+1]));
        samplenormvec.add(new Vector3f(normals[ptidx+1]));         

        // Count steps until the running sum of step counts reaches the triangle's samples
        double numpts = 0;
        // numpts ends as the smallest n with 0+1+...+(n-1) >= trisamples[tri]. For example, 10
        // samples give sums 0, 1, 3, 6, 10, so numpts = 5.
        for(int isum=0;isum<trisamples[tri];isum+=numpts++);

        // Rows are placed at k/numpts of the height. The inner step cur_base/(numpts*pct) reduces
        // to base/numpts, so row k holds about k+1 points and the rows widen toward the base.
        for(h=height/numpts;h<=height;h+= height/numpts) {
          pct = h/height;
          double cur_base = pct*base;
          // The row starts at (1-pct)*base/2 and spans pct*base, so the row stays centered on the
          // height line.
          for(b=(1.0-pct)*(base/2.0);b<=cur_base+(1.0-pct)*(base/2.0);
          b+=cur_base/(numpts*pct)) {
            tmp = new Point3d(coordinates[ptidx+1]);
            tmpnorm = new Vector3f(normals[ptidx+1]);
            tmp.scaleAdd(h,heightvec,tmp);
            // Subtracting base/2 turns b into a signed offset from the height line along the base
            // direction.
            tmp.scaleAdd(b-(base/2.0),basevec,tmp);
            samplepointvec.add(new Point3d(tmp));         
            samplenormvec.add(new Vector3f(tmpnorm));         
          }
        }
        tri++;
        ptidx+=3;

      }
    }

    Point3d[] samples = new Point3d[samplepointvec.size()];
    samplepointvec.toArray( samples );

    Vector3f[] samples_norms = new Vector3f[samplenormvec.size()];
    samplenormvec.toArray( samples_norms );

    // Format 3 combines the coordinate and normal bits. It has to match the setCoordinates and
    // setNormals calls that follow.
    PointArray npts = new PointArray(samples.length, 3);
    npts.setCoordinates(0, samples);	
    npts.setNormals(0, samples_norms);	

    npts.setCapability(18);
    npts.setCapability(17);
    npts.setCapability(8);
    npts.setCapability(0);
    npts.setCapability(1);
    npts.setCapability(4);
    npts.setCapability(5);

    newshape3D.setGeometry( npts ); 

    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    // Unlike the path shapes, this appearance opens coloring attributes for read and write. Point
    // attributes are not opened.
    a.setCapability( Appearance.ALLOW_COLORING_ATTRIBUTES_READ );
    a.setCapability( Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);

    return newshape3D;
  }

  /** Performs laplacian smoothing on every vertex in the supplied graph.
   *
   *  @param  passedGeom      Geometry to apply laplacian smoothing.
   *
   *  @param  passedGraph     Graph storing the connectivity of the
   *                          geometry.
   *
   *  @param  lambda          Numerical parameter controlling the amount of
   *                          the weight given to averaged positions vs. the
   *                          current position.
   *
   */
  public static void smoothLaplacian(DynamicIndexedGeometryArray passedGeom,
      MeshGraph passedGraph,
      float lambda) {
    // All graph nodes are gathered so that the whole mesh is smoothed through the subset overload.
    HashSet<Integer> selectedIndexSet = new HashSet<Integer>();
    Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
    while (vertexEnum.hasMoreElements()) {
      GraphNode vertex = (GraphNode) (vertexEnum.nextElement());
      selectedIndexSet.add( new Integer(vertex.getIndex()) );
    }

    smoothLaplacian(passedGeom, passedGraph, selectedIndexSet, lambda);
  }


  /**  Performs laplacian smoothing on a subset of the supplied mesh.
   *
   *  @param  passedGeom      Geometry to apply laplacian smoothing.
   *
   *  @param  passedGraph     Graph storing the connectivity of the
   *                          geometry.
   *
   *  @param  selectedIndexSet  Integer indices into the passed geometry specifying
   *                            which vertex points should be selected for smoothing.
   *
   *  @param  lambda          Numerical parameter controlling the amount of
   *                          the weight given to averaged positions vs. the
   *                          current position.
   *
   */
  public static void smoothLaplacian( DynamicIndexedGeometryArray passedGeom,
      MeshGraph passedGraph,
      Collection selectedIndexSet,
      float lambda ) {

    boolean optVerbose = false;
    // The geometry is by-reference, so coordinate changes must go through updateData with an
    // updater and cannot be made with direct setters.
    final IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
    DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
    // updateCoords holds three floats per vertex, so vertex i occupies slots 3i to 3i+2.
    float updateCoords[] = geometryUpdater.updateCoords;

    //Iterate through all selected nodes.
    Iterator i = selectedIndexSet.iterator();
    while (i.hasNext()){
      Integer vertexIndex = (Integer) i.next();
      int myIndex = vertexIndex.intValue();

      // Results are written into the updater's array as each vertex is processed. They reach the
      // geometry only through the single updateData call at the end.
      float [] shiftedVectex = smoothLaplacianForVertex(myIndex,
          passedGeom,
          passedGraph,
          lambda);

      updateCoords[3 * myIndex] = shiftedVectex[0];
      updateCoords[3 * myIndex + 1] = shiftedVectex[1];
      updateCoords[3 * myIndex + 2] = shiftedVectex[2];
        
      if (optVerbose) System.out.println("shiftedVectex = (" +
          shiftedVectex[0] + "," +
          shiftedVectex[1] + "," +
          shiftedVectex[2] + ")");        
    }

    // set the updater's flags and run the updateData()
    geometryUpdater.updateFlags = GeometryArray.COORDINATES;
    byRefGeometry.updateData(geometryUpdater);
  }


}
