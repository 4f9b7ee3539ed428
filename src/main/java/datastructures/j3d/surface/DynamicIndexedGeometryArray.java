package datastructures.j3d.surface;

import algorithms.PointAlgorithms;

import datastructures.OctreeElement;
import datastructures.j3d.volume.DynamicOctree;

import graph.GraphFace;
import graph.GraphNode;
import graph.MeshGraph;
import graph.MeshGraphEvent;
import graph.MeshGraphListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.swing.event.EventListenerList;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import seldetro.j3d.j3dbool.Vertex;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Holds and manages a by-reference IndexedGeometryArray together with a
 * DynamicIndexedGeometryArrayUpdater that keeps its coordinate, normal,
 * color, texture coordinate and index data. The arrays are reallocated
 * with extra room whenever the requested capacity is exceeded.
 */
public class DynamicIndexedGeometryArray implements MeshGraphListener {
    
    /*
     * These are the flag values to use in the updateFlags variable
     */
    public static final int UPDATE_COORDINATES     = 0x0001;
    /**
     * Bit flags, combined with | into DynamicIndexedGeometryArrayUpdater.updateFlags to choose
     * which arrays an updateData pass refreshes. The values are not in ascending order of meaning:
     * TEXTURE_COORD2 is 0x10 and INDICES is 0x08.
     */
    public static final int UPDATE_NORMALS         = 0x0002;
    public static final int UPDATE_COLORS          = 0x0004;
    public static final int UPDATE_TEXTURE_COORD2  = 0x0010;
    public static final int UPDATE_INDICES         = 0x0008;
    /**
     * UPDATE_ALL is 0x1F, the OR of the five flags above (0x01|0x02|0x04|0x08|0x10). A new data
     * flag must be added here too, or full updates will skip it.
     */
    public static final int UPDATE_ALL             = 0x001F;
    /**
     * Sits outside UPDATE_ALL (0x20 & 0x1F == 0), so a full update never sets it.
     */
    public static final int UPDATE_FROM_LIST       = 0x0020;

    /*
     * Typed references to the most recently created geometry array.
     */
    private IndexedQuadArray iquads = null;
    /**
     * Only the reference matching arrayType is reassigned on each rebuild. The other three keep
     * whatever array they held before.
     */
    private IndexedTriangleArray itris = null;
    private IndexedLineArray ilines = null;
    private IndexedPointArray ipoints = null;
    
    /**
     * The array type for this geometry.
     */
    public int arrayType = -1;
    
    /**
     * The number of vertices per face for the geometry.
     */
    public int vertsPerFace = -1;
    
    /**
     * The highest index value among the valid indices of this geometry.
     */
    public int maxValidIndex;  
    
    /**
     * The number of valid indices for this geometry.
     */
    public int numValidIndices;
    
    /**
     * The total number of indices for this geometry array.
     */
    public int numIndices;
    
    /**
     * The total number of vertices (including redundant data) for this
     * geometry array.
     */
    public int numVertices;
    
    /**
     * The packing factor (a percentage) for this geometry array.
     */
    public float blockingFactor = (float) 0.0;  // Sizing parameters
    
    /**
     * The DynamicIndexedGeometryArrayUpdater that has all the data for the
     * geometry.
     */
    public DynamicIndexedGeometryArrayUpdater igeomUpdater = null;
    
    /**
     * Nothing in this class reads or writes this list.
     */
    public ArrayList emptyVertices = new ArrayList();
    
    /**
     * The underlying IndexedGeometryArray.
     */
    private IndexedGeometryArray igeom;

    /**
     * List of event listeners
     */
    public EventListenerList listenerList = new EventListenerList();
    
    /**
     * The tolerance which floating point values can vary elsewhere and still
     * be considered "equal".
     */
    static final float TOLERANCE = (float) 0.000001;
    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------
    
    public DynamicIndexedGeometryArray(IndexedTriangleArray passedGeom) {
        // Each typed constructor widens to the general constructor, which removes duplicate
        // coordinates once the copy is built.
        this((IndexedGeometryArray)passedGeom);
    }
    
    public DynamicIndexedGeometryArray(IndexedQuadArray passedGeom) {
        this((IndexedGeometryArray)passedGeom);
    }
    
    public DynamicIndexedGeometryArray(IndexedLineArray passedGeom) {
        this((IndexedGeometryArray)passedGeom);
    }
    
    public DynamicIndexedGeometryArray(IndexedPointArray passedGeom) {
        this((IndexedGeometryArray)passedGeom);
    }
    
    public DynamicIndexedGeometryArray(IndexedGeometryArray passedGeom) {
        // Builds the copy with no extra room (factor 0), so capacity equals passedGeom's own
        // vertex and index counts.
        this((float) 0.0, passedGeom);
        
        // Runs after the copy exists, because it works on the updater's arrays and not on
        // passedGeom.
        removeRedundantCoordinates();
        
        blockingFactor = (float) 0.0;
    }
    
    private DynamicIndexedGeometryArray(float blockingFactor, IndexedGeometryArray passedGeom) {
        // arrayType and vertsPerFace must be set before changeCapacity, which divides by
        // vertsPerFace. An unknown geometry type leaves vertsPerFace at -1.
        updateArrayType(passedGeom);
        // The updater must exist before changeCapacity, which fills its arrays.
        igeomUpdater = new DynamicIndexedGeometryArrayUpdater(this);
        changeCapacity(blockingFactor, passedGeom);
    }
    
    //---------------------------------------------------------------------
    // Listener methods
    //---------------------------------------------------------------------
    
    public void addListener(DynamicGeometryListener l) {
        listenerList.add(DynamicGeometryListener.class, l);
        // A new listener is notified straight away, so it sees the current capacity without
        // waiting for the next reallocation.
        fireGeometryCapacityChangedEvent();
    }
    
    public void removeListener(DynamicGeometryListener l) {
        listenerList.remove(DynamicGeometryListener.class, l);
    }

    public EventListenerList getListeners() {
        return listenerList;
    }
    
    public void fireGeometryCapacityChangedEvent() {
        DynamicGeometryEvent geomEvent = null;
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DynamicGeometryListener.class) {
                if (geomEvent == null) {
                    geomEvent = new DynamicGeometryEvent(this);
                }
                ((DynamicGeometryListener)listeners[i + 1]).
                            geometryCapacityChangedEvent(geomEvent);
            }
        }
    }
        
    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------

    /**
     * <pre>
     * public void setColors(int[] indices, Color3f colorVal)
     * </pre>
     * 
     * This method will set the colors of the given vertex indices
     * to colorVal.
     *
     * @param indices - the vertex indices which are to be set.
     * @param colorVal - the new color.
     */
    public void setColors(int[] indices, Color3f colorVal) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater GeometryUpdater = getGeometryUpdater();
        // Replaces any pending flags rather than adding to them, so only colors are refreshed by
        // this update.
        GeometryUpdater.updateFlags = UPDATE_COLORS;
        float[] updateColors = GeometryUpdater.updateColors;
        
        // Each entry is a vertex index and addresses three floats, for example index 5 writes
        // updateColors[15..17]. The index must be below numVertices.
        for (int i = 0; i < indices.length; i++) {
            int vertexIndex = indices[i];			// use explicit index
            Color3f colorV = new Color3f(0.1f,0.5f,1.0f);
            updateColors[vertexIndex * 3] = colorVal.x;
            updateColors[vertexIndex * 3 + 1] = colorVal.y;
            updateColors[vertexIndex * 3 + 2] = colorVal.z;
        }
        byRefGeometry.updateData(GeometryUpdater);
    }
           
    /**
     * <pre>
     * public void graphChangedEvent(MeshGraphEvent e)
     * </pre>
     * 
     * Called whenever a change is made to a MeshGraph which this
     * DynamicIndexedGeometryArray listens to. Currently does nothing.
     * 
     * @param e - the MeshGraphEvent which was fired from the MeshGraph.
     */
    public void graphChangedEvent(MeshGraphEvent e) {
    }
    
    /**
     * <pre>
     * public float alignSelectedPointsMedioni(Collection selectedIndexSetA, Transform3D xformA,
                           DynamicIndexedGeometryArray objectB, Collection selectedIndexSetB, Transform3D xformB,
                           Transform3D xformAToB)
     * </pre>
     * 
     * This method aligns the selected points of this geometry (transformed by
     * xformA) to the selected points of objectB (transformed by xformB).
     * Closest point pairs are computed and a point to plane match gives the
     * rigid transform, which is stored in xformAToB. At least 3 points must be
     * selected, otherwise xformAToB stays the identity.
     * 
     * @return the summed distance between the matched point pairs after
     * applying xformAToB.
     */
    public float alignSelectedPointsMedioni(Collection selectedIndexSetA, Transform3D xformA,
                           DynamicIndexedGeometryArray objectB, Collection selectedIndexSetB, Transform3D xformB,
                           Transform3D xformAToB) {
        boolean optVerbose=false;
        // Reset first so that with fewer than 3 points the caller gets the identity and not a
        // stale transform.
        xformAToB.setIdentity();
        
        // Note that we are aligning A to B
        Point3f[] ptsetA = getPoint3fArray(selectedIndexSetA);
        Vector3f[] normsetA = getNormal3fArray(selectedIndexSetA);
        
        // Apply the transform to the first vertex alignment.
        for (int i = 0; i < ptsetA.length; i++) {
            // Transforms the copies made by getPoint3fArray, so the updater's coordinates stay
            // unchanged.
            xformA.transform(ptsetA[i]);
        }
        for (int i = 0; i < ptsetA.length; i++) {
            xformA.transform(normsetA[i]);
        }
        Point3f[] ptsetB = objectB.getPoint3fArray(selectedIndexSetB);
        Vector3f[] normsetB = objectB.getNormal3fArray(selectedIndexSetB);
        
        // Apply the transform to the second vertex alignment.
        for (int i = 0; i < ptsetB.length; i++) {
            xformB.transform(ptsetB[i]);
        }
        for (int i = 0; i < ptsetB.length; i++) {
            xformB.transform(normsetB[i]);
        }
                
        //performing the registration
        Point3f[][] ptsets = PointAlgorithms.computeClosestPoints(ptsetA, ptsetB);
        // Only the size of A is checked. B feeds the closest-point search and may have fewer
        // points.
        if (ptsetA.length >= 3) {
	    Matrix4d transform = PointAlgorithms.matchPointsetsPointToPlane(ptsets[0], ptsets[1], normsetA, normsetB, false);
	    xformAToB.set(transform);
	} else
	    System.out.println("Matching " + ptsetA.length + " points is not enough. At least 3 " +
			       "points on each surface must be selected.");
	
        float error = 0.0f;
        
        // The error is measured after applying xformAToB, or with the identity when too few points
        // were selected, in which case it is the raw closest-point distance.
        for(int i=0; i < ptsets[0].length; i++) {
            xformAToB.transform(ptsets[0][i]);
            error += ptsets[0][i].distance(ptsets[1][i]);
        }
        System.out.println("Alignment error = " + error);
        
        return error;
    }
    
    /**
     * <pre>
     * public Point3f[] getPoint3fArray(Collection selectedIndexSet)
     * </pre>
     * 
     * Returns the coordinates of the given vertex indices.
     */
    public Point3f[] getPoint3fArray(Collection selectedIndexSet) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;
        ArrayList pointList = new ArrayList();
        
        for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {
            // Elements must be Integer vertex indices. Any other type fails the cast. The output
            // keeps the collection's iteration order.
            int vertexIndex = ((Integer)i.next()).intValue();			// use explicit index not i
            Point3f pt = new Point3f(updateCoords[3*vertexIndex],
                    updateCoords[3*vertexIndex+1],
                    updateCoords[3*vertexIndex+2]);
            pointList.add(pt);
        }
        
        Point3f[] ptArray = (Point3f[]) pointList.toArray(new Point3f[0]);
        return ptArray;
    }
    
    /**
     * <pre>
     * public Vector3f[] getNormal3fArray(Collection selectedIndexSet)
     * </pre>
     * 
     * Returns the normals of the given vertex indices.
     */
    public Vector3f[] getNormal3fArray(Collection selectedIndexSet) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        float[] updateNormals = geometryUpdater.updateNormals;
        ArrayList normList = new ArrayList();
        
        for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {
            int vertexIndex = ((Integer)i.next()).intValue();			// use explicit index not i
            Vector3f norm = new Vector3f(updateNormals[3*vertexIndex],
                    updateNormals[3*vertexIndex+1],
                    updateNormals[3*vertexIndex+2]);
            normList.add(norm);
        }
        
        Vector3f[] normArray = (Vector3f[]) normList.toArray(new Vector3f[0]);
        return normArray;
    }
    
    /**
     * <pre>
     * public IndexedGeometryArray getGeometry()
     * </pre>
     * 
     * This method returns the underlying IndexedGeometryArray which is
     * managed by this class.
     */
    public IndexedGeometryArray getGeometry() {
       return igeom;
    }
    
    /**
     * <pre>
     * public int getVertexFormat()
     * </pre>
     * 
     * This method returns the vertex format as integer from the underlying
     * IndexedGeometryArray.
     */
    public int getVertexFormat() {
       return igeom.getVertexFormat();
    }
    
    /**
     * <pre>
     * public DynamicIndexedGeometryArrayUpdater getGeometryUpdater()
     * </pre>
     * 
     * This method returns the underlying DynamicIndexedGeometryArrayUpdater
     * which is managed by this class.
     */
    public DynamicIndexedGeometryArrayUpdater getGeometryUpdater() {
        return igeomUpdater;
    }
    
    /**
     * <pre>
     * public void changeCapacity(float blockingFactor, IndexedGeometryArray passedGeom)
     * </pre>
     * 
     * Recreates the underlying IndexedGeometryArray from passedGeom with
     * extra room for blockingFactor times its number of polygons.
     * 
     * @param blockingFactor - the factor by which to block this geometry.
     * @param passedGeom - the geometry to block.
     */
    public void changeCapacity(float blockingFactor, IndexedGeometryArray passedGeom) {
        // Sizing uses the full index count, not the valid count. For example 300 indices of
        // triangles with factor 0.5 gives 100 polygons, 150 extra indices and 50 extra vertices.
        int numPolygons = passedGeom.getIndexCount()/vertsPerFace;
        int extraIndices = (int)(blockingFactor*numPolygons)*vertsPerFace;
        // One extra vertex is reserved per extra polygon, not vertsPerFace of them.
        int extraVertices = extraIndices/vertsPerFace;
        
        createIndexedGeometryArray(passedGeom, extraIndices, extraVertices);
        
        // Must follow the rebuild, because updateIndices is a new array by then.
        updateMaxValidIndex();
        
        // Ensure that listeners know the capacity has changed
        fireGeometryCapacityChangedEvent();
    }
    
    /**
     * <pre>
     * private void setCapacity(int requestedIndices, int requestedVertices)
     * </pre>
     * 
     * This method sets the capacity (space allocated in memory for this geometry) --
     * generally for the purpose of increasing such space whenever capacity is reached.
     */
    private void setCapacity(int requestedIndices, int requestedVertices) {
        int numPolygons = igeom.getIndexCount()/vertsPerFace;
        float bf = blockingFactor;
        // A factor of 0 would add nothing, so growth falls back to 50%.
        if (bf == 0) bf = (float) 0.5;
        // The extra vertsPerFace guarantees at least one face of growth even on an empty geometry.
        // For example 10 triangles at 0.5 gives (int)(5)*3+3 = 18 extra indices.
        int extraIndices = (int)(bf*numPolygons)*vertsPerFace
                            + vertsPerFace;
        int nIndices = numIndices+extraIndices;
        if (nIndices < requestedIndices) {
            // Rounds requestedIndices+1 down to a multiple of vertsPerFace. With triangles, 20
            // requested gives 21/3*3 = 21, but 19 requested gives 18, which is below the request.
            nIndices = (requestedIndices+1)/vertsPerFace*vertsPerFace;
        }
        int extraVertices = (extraIndices/vertsPerFace)+1;
        int nVertices = numVertices+extraVertices;
        if (nVertices < requestedVertices) {
            nVertices = requestedVertices;
        }

        // This can lower nVertices below requestedVertices only if requestedVertices is already
        // under numVertices, so the vertex request is still met.
        if (numVertices > 2*requestedVertices) {
            // Keep the current vertex capacity, it is already more than
            // twice the requested amount.
            nVertices = numVertices;
            
        }
        
        System.out.println("capacityExceeded :");
        System.out.println("vertices : capacity = " + numVertices + " requested = " + requestedVertices
            + " allocated = " + nVertices);
        System.out.println("indices : capacity = " + numIndices + " requested = " + requestedIndices
            + " allocated = " + nIndices);
        
        // setCapacity copies the current arrays instead of rebuilding from another geometry, so
        // the existing data survives the resize.
        reallocateIndexedGeometryArray(nIndices, nVertices);
        updateMaxValidIndex();
        
        // Ensure that listeners know the capacity has changed
        fireGeometryCapacityChangedEvent();
    }
    
    /**
     * <pre>
     * public void setValidVertexCount(int newVertexCount)
     * </pre>
     * 
     * This method will ensure that the vertex count capacity is increased as
     * the vertex counts are also increased.
     * 
     * @param newVertexCount - the new vertex count which should be valid for
     * this geometry.
     */
    public void setValidVertexCount(int newVertexCount) {
        System.out.println("vertexCount : capacity = " + numVertices + " requested = " + newVertexCount);
        // Uses <=, so a request equal to the capacity still grows it. Each pass rebuilds from
        // igeom, and with factor f, growth stalls when (int)(f*numPolygons) is 0, for example
        // fewer than 2 polygons at 0.5. In that case setCapacity adds the room instead.
        while (numVertices <= newVertexCount) {
            // Vertex count is going to exceed current capacity
            System.out.println("Max number of vertices exceeded, reallocating geometry array.");
            int previousNumVertices = numVertices;
            if (blockingFactor > 0) {
                changeCapacity(blockingFactor, igeom);
            } else {
                changeCapacity((float)0.5, igeom); // default increment is 50%
            }
            if (numVertices <= previousNumVertices) {
                setCapacity(numIndices, newVertexCount + 1);
            }
            System.out.println("vertexCount : new capacity is " + numVertices + " vertices.");
        }
    }
        
    /**
     * <pre>
     * public void updateNumIndices(int newIndexCount)
     * </pre>
     * 
     * This method ensures the that the number of indices available is 
     * at least the requested index count.
     * 
     * @param newIndexCount - the new index count.
     */
    public void updateNumIndices(int newIndexCount) {
        System.out.println("indexCount : capacity = " + numIndices + " requested = " + newIndexCount);
        // Uses < here, unlike setValidVertexCount, so an index count equal to the capacity is
        // accepted.
        while (numIndices < newIndexCount) {
            // Index count is going to exceed current capacity
            System.out.println("Number of indices exceeded, reallocating geometry array.");
            int previousNumIndices = numIndices;
            if (blockingFactor > 0) {
                changeCapacity(blockingFactor, igeom);
            } else {
                changeCapacity((float)0.5, igeom); // if no blocking factor, default increment is 50%
            }
            if (numIndices <= previousNumIndices) {
                setCapacity(newIndexCount, numVertices);
            }
            System.out.println("indexCount : new capacity is " + numIndices + " indices.");
        }
    }
    
    /**
     * <pre>
     * public boolean changeCapacity(final int newVertexCount, final int newIndexCount)
     * </pre>
     * 
     * This method changes the capacity of the DynamicIndexedGeometryArray
     * to make sure the new vertex count and new index count are fulfilled.
     * 
     * @param newVertexCount - the new number of vertices the geometry should hold.
     * @param newIndexCount - the new number of indices the geometry should hold.
     * @return true if the geometry was reallocated.
     */
    public boolean changeCapacity(final int newVertexCount, final int newIndexCount) {
        // Grows when either count is short, and the return value tells the caller the arrays were
        // replaced.
        if (numVertices < newVertexCount || numIndices < newIndexCount) {
            setCapacity(newIndexCount, newVertexCount);
            return true;
        }
        
        return false;
    }
    
    /**
     * <pre>
     * public boolean capacityExceeded(int newVertexCount, int newIndexCount)
     * </pre>
     * 
     * This method checks whether the capacity has been exceeded. It merely
     * returns the status and does not change the capacity.
     * 
     * @param newVertexCount - the new vertex count which needs to be valid
     * for this geometry array.
     * @param newIndexCount - the new index count that needs to be valid
     * for this geometry array.
     */
    public boolean capacityExceeded(int newVertexCount, int newIndexCount) {
        if (numVertices < newVertexCount || numIndices < newIndexCount) {
            return true;
        }
        
        return false;
    }
        
    /**
     * <pre>
     * public void updateMaxValidIndex()
     * </pre>
     * 
     * This method updates the instance variable maxValidIndex so that
     * it reflects the index with the highest value.  Note that this is not
     * necessarily the last index in the index set.  
     */
    public void updateMaxValidIndex() {
        // Stays -1 when there are no valid indices. Only the first numValidIndices entries are
        // scanned, so stale indices beyond that do not count.
        maxValidIndex = -1;
        for (int i=0; i < numValidIndices; i++) {
            if (igeomUpdater.updateIndices[i] > maxValidIndex) {
                maxValidIndex = igeomUpdater.updateIndices[i];
            }
        }
    }
    
    /**
     *<pre>
     * public static float nativeDistance(float[] coords, int[] endpt)
     *</pre>
     *
     * This method returns the distance between two coordinates (the coordinate
     * indices of which are stored in the endpt array of length 2) based on
     * values specified in the coords array.
     *
     */
    public static float nativeDistance(float[] coords, int[] endpt) {
        // Each vertex takes three consecutive floats, so vertex n starts at float n*3.
        int absIndex0 = endpt[0]*3;
        int absIndex1 = endpt[1]*3;
        
        float length = (float)Math.sqrt((coords[absIndex0] - coords[absIndex1])*
                                         (coords[absIndex0] - coords[absIndex1]) +
                                         (coords[absIndex0+1] - coords[absIndex1+1])*
                                         (coords[absIndex0+1] - coords[absIndex1+1]) +
                                         (coords[absIndex0+2] - coords[absIndex1+2])*
                                         (coords[absIndex0+2] - coords[absIndex1+2]));
        
        return length;
    }
    
    /**
     *<pre>
     * public static float nativeLength(float[] coords, int endpt)
     *</pre>
     *
     * This method returns the length of the 3 component vector stored at
     * index endpt of the coords array.
     *
     */
    public static float nativeLength(float[] coords, int endpt) {
        float length = (float)Math.sqrt(coords[endpt*3]*coords[endpt*3] +
                                        coords[endpt*3+1]*coords[endpt*3+1] +
                                        coords[endpt*3+2]*coords[endpt*3+2]);
        
        return length;
    }
    
    /**
     * <pre> 
     * public float[] computeNormal(int polygonIndex)
     * </pre>
     * 
     * This method takes in the index of a polygon and computes the normal
     * at that polygon. Only supported on triangle arrays.
     */
    public float[] computeNormal(int polygonIndex) {
        switch(arrayType) {
            case Java3DGeometryUtils.POINT_ARRAY:
                System.out.println("computeNormal() not support on point arrays.");
                return null;
            case Java3DGeometryUtils.LINE_ARRAY:
                System.out.println("computeNormal() not support on point arrays.");
                return null;
            case Java3DGeometryUtils.TRIANGLE_ARRAY:
                // The cast succeeds only when this object is actually a
                // DynamicIndexedTriangleArray.
                return ((DynamicIndexedTriangleArray)this).computeNormal(polygonIndex);
            case Java3DGeometryUtils.QUAD_ARRAY:
                System.out.println("computeNormal() not support on quad arrays.");
        }
        
        return null;
    }
    
    /**
     * <pre>
     * public void compressIndices(int[] deletedFaceIndices)
     * </pre>
     * 
     * This method removes the given faces from the updateIndices array by
     * shifting the remaining indices down, and updates the valid index count.
     * It does not change the coordinates. The face indices must be sorted
     * in ascending order.
     */
    public void compressIndices(int[] deletedFaceIndices) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        geometryUpdater.updateFlags = UPDATE_INDICES;
        int[] updateIndices = geometryUpdater.updateIndices;
        int numPolygonsDeleted = 0;
        
        // Starts at the first deleted face, since faces before it do not move. This needs a
        // non-empty, ascending array. An empty array throws at deletedFaceIndices[0].
        for (int faceIndex = deletedFaceIndices[0];
                                faceIndex*vertsPerFace < numValidIndices;
                                faceIndex++) {
            
            if (numPolygonsDeleted<deletedFaceIndices.length) {
                if (faceIndex != deletedFaceIndices[numPolygonsDeleted]) {
                    // This polygon is kept - shift it down over the
                    // polygons deleted so far
                    for (int i=0; i < vertsPerFace; i++) {
                        int offset = faceIndex*vertsPerFace;
                        // The destination lags the source by vertsPerFace for every face deleted
                        // so far, so writes never overtake reads. For example with triangles,
                        // after one deletion face 5 (indices 15..17) moves to 12..14.
                        updateIndices[offset-vertsPerFace*numPolygonsDeleted+i] = updateIndices[offset+i];
                    }
                } else {
                    // This is a polygon that we deleted
                    numPolygonsDeleted++;
                }
            } else {
                // No more polygons to delete, keep shifting the rest
                for (int i=0; i < vertsPerFace; i++) {
                    int offset = faceIndex*vertsPerFace;
                    updateIndices[offset-vertsPerFace*numPolygonsDeleted+i] = updateIndices[offset+i];
                }
            }
        }
        
        // Entries past the new valid count are left as they were.
        numValidIndices = numValidIndices - numPolygonsDeleted*vertsPerFace;
        byRefGeometry.setValidIndexCount(numValidIndices);
        byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * <pre> 
     * public void updateSelection(Collection selectedIndexSet,
                                Color3f selectedColor, Color3f unselectedColor)
     * </pre>
     * 
     * This method colors the selected vertices with selectedColor and the
     * others with unselectedColor (if it is not null).
     *
     * @param selectedIndexSet - the selected set of indices.
     * @param selectedColor    - the new selected color.
     * @param unselectedColor  - the unselected color.
     * 
     * @see #setColors(int[], Color3f)
     */
    public void updateSelection(Collection selectedIndexSet, Color3f selectedColor,
                                Color3f unselectedColor) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        geometryUpdater.updateFlags = UPDATE_COLORS;
        int[] indices = geometryUpdater.updateIndices;
        float[] updateColors = geometryUpdater.updateColors;
        
        // Scans all numIndices slots, including unused ones beyond the valid count, which hold 0
        // after allocation. Vertex 0 is therefore colored by those slots as well.
        for (int j=0; j < numIndices; j++) {
            if (selectedIndexSet.contains(new Integer(indices[j]))) {
                updateColors[indices[j]*3] = selectedColor.x;
                updateColors[indices[j]*3+1] = selectedColor.y;
                updateColors[indices[j]*3+2] = selectedColor.z;
            }
            else if (unselectedColor != null) {
                // remove colored for unselected elements
                updateColors[indices[j]*3] = unselectedColor.x;
                updateColors[indices[j]*3+1] = unselectedColor.y;
                updateColors[indices[j]*3+2] = unselectedColor.z;
            }
        }
        byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * <pre>
     * public void invertSelectedVertices(Collection selectedIndexSet,
                                      Color3f selectedColor, Color3f unselectedColor)
     * </pre>
     * 
     * This method inverts the states of the selected and unselected vertices
     * and colors them accordingly.
     */
    public void invertSelectedVertices(Collection selectedIndexSet,
                                       Color3f selectedColor, Color3f unselectedColor) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        geometryUpdater.updateFlags = UPDATE_COLORS;
        int[] indices = geometryUpdater.updateIndices;
        float[] updateColors = geometryUpdater.updateColors;
        ArrayList oldSelectedIndices = new ArrayList();
        // The old selection is copied before the caller's collection is cleared and refilled in
        // place.
        oldSelectedIndices.addAll(selectedIndexSet);
        selectedIndexSet.clear();
        
        for (int j=0; j < numIndices; j++) {
            // A vertex referenced several times is added to selectedIndexSet once per reference if
            // the collection allows duplicates.
            if (!oldSelectedIndices.contains(new Integer(indices[j]))) {
                selectedIndexSet.add(new Integer(indices[j]));
                updateColors[indices[j]*3] = selectedColor.x;
                updateColors[indices[j]*3+1] = selectedColor.y;
                updateColors[indices[j]*3+2] = selectedColor.z;
            }
            else {
                // unselectedColor must not be null here, unlike in updateSelection.
                updateColors[indices[j]*3] = unselectedColor.x;
                updateColors[indices[j]*3+1] = unselectedColor.y;
                updateColors[indices[j]*3+2] = unselectedColor.z;
            }
        }
        byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * <pre>
     * public void invertSelectedVertices(Collection selectedIndexSet,
                                        Collection allIndexSet)
     * </pre>
     * 
     * This method replaces the selected vertex indices by all indices which
     * were not selected. The selected indices are removed from allIndexSet.
     */
    public void invertSelectedVertices(Collection selectedIndexSet, Collection allIndexSet) {
        for (Iterator indexIter = allIndexSet.iterator(); indexIter.hasNext(); ) {
            Integer index = (Integer) indexIter.next();
            if (selectedIndexSet.contains(index)) {
                // Removes through the iterator, so allIndexSet is modified without a
                // ConcurrentModificationException. The caller's allIndexSet is changed as a
                // result.
                indexIter.remove();
            }
        }
        
        selectedIndexSet.clear();
        selectedIndexSet.addAll(allIndexSet);
    }
    
    /**
     * <pre>
     * public void transform(Transform3D transformVal)
     * </pre>
     * 
     * This method transforms the coordinate and normal by the given transformation.
     * 
     * @param transformVal - the Transform3D which will be used to transform
     * the coordinate and normal vectors.
     */
    public void transform(Transform3D transformVal) {
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        // Both flags are set together because coordinates and normals are rewritten in one pass.
        geometryUpdater.updateFlags = UPDATE_COORDINATES | UPDATE_NORMALS;
        
        float[] updateCoords = geometryUpdater.updateCoords;
        float[] updateNorms  = geometryUpdater.updateNormals;
        Point3f pt = new Point3f();
        
        // Walks the whole capacity, unused vertices included, which are zeros after allocation.
        for (int i=0; i < updateCoords.length; i += 3) {
            pt.x = updateCoords[i];
            pt.y = updateCoords[i+1];
            pt.z = updateCoords[i+2];
            
            transformVal.transform(pt);
            
            updateCoords[i] = pt.x;
            updateCoords[i+1] = pt.y;
            updateCoords[i+2] = pt.z;
        }
        
        Vector3f norm = new Vector3f();
        
        for (int i=0; i < updateNorms.length; i += 3) {
            norm.x = updateNorms[i];
            norm.y = updateNorms[i+1];
            norm.z = updateNorms[i+2];
            
            // Transforming a Vector3f ignores translation. The normals are not renormalized, so a
            // scaling transform changes their length.
            transformVal.transform(norm);
            
            updateNorms[i] = norm.x;
            updateNorms[i+1] = norm.y;
            updateNorms[i+2] = norm.z;
        }
        
        byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * <pre>
     * public void updateArrayType(IndexedGeometryArray passedGeom)
     * </pre>
     * 
     * This method checks what the array type is in order to determine
     * how to use the arrays in given situations.
     */
    public void updateArrayType(IndexedGeometryArray passedGeom) {
        // The quad test comes first. Each subclass maps to one code that vertsPerFace and the
        // switch statements rely on.
        if (passedGeom instanceof javax.media.j3d.IndexedQuadArray) {
            arrayType = Java3DGeometryUtils.QUAD_ARRAY;
        }
        else if (passedGeom instanceof javax.media.j3d.IndexedTriangleArray) {
            arrayType = Java3DGeometryUtils.TRIANGLE_ARRAY;
        }
        else if (passedGeom instanceof javax.media.j3d.IndexedLineArray) {
            arrayType = Java3DGeometryUtils.LINE_ARRAY;
        }
        else if (passedGeom instanceof javax.media.j3d.IndexedPointArray) {
            arrayType = Java3DGeometryUtils.POINT_ARRAY;
        }
        else {
            arrayType = -1;
            System.out.println("Could not determine the array type!");
        }
        
        updateVertsPerFace();
    }
    
    /**
     * <pre>
     * public void updateVertsPerFace()
     * </pre>
     * 
     * This method updates the number vertices per face for use with the
     * given geometry array.
     */
    public void updateVertsPerFace() {
        // An unknown type leaves -1, which makes later divisions by vertsPerFace produce negative
        // or nonsensical sizes.
        vertsPerFace = -1;
        switch(arrayType) {
            case Java3DGeometryUtils.POINT_ARRAY:
                vertsPerFace = 1;
                break;
            case Java3DGeometryUtils.LINE_ARRAY:
                vertsPerFace = 2;
                break;
            case Java3DGeometryUtils.TRIANGLE_ARRAY:
                vertsPerFace = 3;
                break;
            case Java3DGeometryUtils.QUAD_ARRAY:
                vertsPerFace = 4;
        }
    }
    
    /**
     * <pre>
     * public void removeRedundantCoordinates()
     * </pre>
     * 
     * This method detects duplicated coordinates with a map and remaps the
     * indices of duplicated coordinates to the first occurrence of that
     * coordinate. The coordinate data itself is not changed.
     */
    public void removeRedundantCoordinates() {
        Map pointOccupancyMap = new HashMap();
        
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        geometryUpdater.updateFlags = UPDATE_INDICES;
        
        float[] updateCoords = igeomUpdater.updateCoords;
        int[] updateIndices = igeomUpdater.updateIndices;
        // Key is the duplicate index, value is the index it is remapped to
        Map pointDuplicatesMap = new HashMap();
        int numDuplicates=0;
        
        for (int i=0; i<updateCoords.length; i += 3) {
            // Check whether this point exists or not
            Point3f newPt = new Point3f(updateCoords[i], updateCoords[i+1], updateCoords[i+2]);
            
            // The key is a Point3f, so each unique coordinate maps to the first vertex index at
            // which it appeared.
            Integer occupiedIndex = (Integer)pointOccupancyMap.get(newPt);
            
            if (occupiedIndex == null) {
                // This point was not found, add it to the map of points
                pointOccupancyMap.put(newPt, new Integer(i/3));
                
            } else {
                // Remap this duplicate to the previous index
                pointDuplicatesMap.put(new Integer(i/3), occupiedIndex);
                numDuplicates++;
            }
        }
        
        System.out.println("This geometry contains " + numDuplicates + " duplicate points.");
        System.out.println("We must merge " + numDuplicates + " duplicated coordinate values.");
        
        // Progress printing only. The values it prints do not affect the remapping.
        int chunklength = updateIndices.length/10;
        
        // Only indices are rewritten. The duplicate vertices stay in the arrays and are no longer
        // referenced.
        for (int k=0; k < updateIndices.length; k++) {
            if ((chunklength % (k+1) == 0) && (updateIndices.length > 0)) {
                System.out.println("Processing index " + k + " of " +
                                   updateIndices.length + " total indices. " +
                                   ((float)(k/updateIndices.length)) + " percent done.");
            }
            Integer checkforDuplicate = new Integer(updateIndices[k]);
            Integer remapToThisPointIndex =
                    (Integer)pointDuplicatesMap.get(checkforDuplicate);
            
            if (remapToThisPointIndex != null) {
                updateIndices[k] = remapToThisPointIndex.intValue();
            }
        }
        
        byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * <pre>
     * public void removeRedundantCoordinates1()
     * </pre>
     * 
     * This method maps every coordinate index to a compacted index without
     * duplicated coordinates and builds compacted coordinate, normal and
     * color arrays from that mapping.
     */
    public void removeRedundantCoordinates1() {
        Map indexedPointSet = new HashMap();
        boolean hasNormals = ((igeom.getVertexFormat() &
                               GeometryArray.NORMALS) ==
                               GeometryArray.NORMALS);
        boolean hasColors  = ((igeom.getVertexFormat() &
                               GeometryArray.COLOR_3) ==
                               GeometryArray.COLOR_3);
        
        IndexedGeometryArray byRefGeometry = getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        geometryUpdater.updateFlags = UPDATE_COORDINATES | UPDATE_INDICES;
        
        float[] updateCoords = igeomUpdater.updateCoords;
        float[] updateNormals = igeomUpdater.updateNormals;
        float[] updateColors = igeomUpdater.updateColors;
        int[] updateIndices = igeomUpdater.updateIndices;
        // Maps every vertex slot, unused capacity included, to its compacted position. The first
        // occurrence of each coordinate keeps the lowest new index.
        int[] oldIndicesToNewIndicesMap = new int[updateCoords.length/3];
        int compressedIndex = 0;
        
        for (int i=0; i < updateCoords.length/3; i++) {
            // Check whether this point exists or not
            Point3f newPt = new Point3f(updateCoords[i*3],
                                         updateCoords[i*3 + 1],
                                         updateCoords[i*3 + 2]);
            
            Integer duplicateIndex = (Integer)indexedPointSet.get(newPt);
            
            if (duplicateIndex == null) {
                // This point was not found, add it to the array of points
                indexedPointSet.put(newPt, new Integer(i));
                
                // Map the index of the old index to the new array
                oldIndicesToNewIndicesMap[i] = compressedIndex;
                compressedIndex++;
            } else {
                int oldIndex = duplicateIndex.intValue();
                
                // Map the old index of a duplicate point to the previously
                // entered point index.
                oldIndicesToNewIndicesMap[i] = oldIndicesToNewIndicesMap[oldIndex];
            }
        }
        
        // Array of unique points
        Point3f[] uniquePts = (Point3f[])indexedPointSet.keySet().toArray(new Point3f[0]);
        
        int[] newIndices = new int[updateIndices.length];
        
        float[] newCoords = new float[uniquePts.length*3];
        float[] newNormals = new float[uniquePts.length*3];
        float[] newColors = new float[uniquePts.length*3];
        
        // This is a count, not a highest index, and it differs from updateMaxValidIndex by one.
        maxValidIndex = uniquePts.length;
        
        for (int i=0; i < updateIndices.length; i++) {
            newIndices[i] = oldIndicesToNewIndicesMap[updateIndices[i]];
        }
        
        for (int i=0; i < oldIndicesToNewIndicesMap.length; i++) {
            int newIndex = oldIndicesToNewIndicesMap[i];
            newCoords[newIndex*3] = updateCoords[i*3];
            newCoords[newIndex*3+1] = updateCoords[i*3+1];
            newCoords[newIndex*3+2] = updateCoords[i*3+2];
        }
        
        if (hasNormals) {
            geometryUpdater.updateFlags |= UPDATE_NORMALS;
            
            for (int i=0; i < oldIndicesToNewIndicesMap.length; i++) {
                int newIndex = oldIndicesToNewIndicesMap[i];
                newNormals[newIndex*3] = updateNormals[i*3];
                newNormals[newIndex*3+1] = updateNormals[i*3+1];
                newNormals[newIndex*3+2] = updateNormals[i*3+2];
            }
            
            // Copies the compacted normals into the front of the updater's array.
            System.arraycopy(newNormals, 0, updateNormals, 0, newNormals.length);
        }
        
        if (hasColors) {
            geometryUpdater.updateFlags |= UPDATE_COLORS;
            
            for (int i=0; i < oldIndicesToNewIndicesMap.length; i++) {
                int newIndex = oldIndicesToNewIndicesMap[i];
                newColors[newIndex*3] = updateColors[i*3];
                newColors[newIndex*3+1] = updateColors[i*3+1];
                newColors[newIndex*3+2] = updateColors[i*3+2];
            }
            
            System.arraycopy(newColors, 0, updateColors, 0, newColors.length);
        }
        
        System.arraycopy(newIndices, 0, updateIndices, 0, newIndices.length);
        System.arraycopy(newCoords, 0, updateCoords, 0, newCoords.length);
        updateMaxValidIndex();
        
        byRefGeometry.updateData(geometryUpdater);
    }
    
    /**
     * <pre>
     * class IndexedPoint3f
     * </pre>
     * 
     * A point together with its original coordinate index.
     */
    class IndexedPoint3f {
        Point3f p;
        int idx;
        
        IndexedPoint3f(Point3f p, int idx) {
            this.p = p;
            this.idx = idx;
        }
    }
    
    /**
     * Orders IndexedPoint3f objects by their x coordinate.
     */
    private static final Comparator coordinate_X = new Comparator() {
        public int compare(Object left, Object right) {
            // Because these compare with subtraction, NaN coordinates compare equal to everything.
            float val = ((IndexedPoint3f)left).p.x - ((IndexedPoint3f)right).p.x;
            if (val > 0) return 1;
            else if (val < 0) return -1;
            else return 0;
        }
    };
    
    /**
     * Orders IndexedPoint3f objects by their y coordinate.
     */
    private static final Comparator coordinate_Y = new Comparator() {
        public int compare(Object left, Object right) {
            float val = ((IndexedPoint3f)left).p.y - ((IndexedPoint3f)right).p.y;
            if (val > 0) return 1;
            else if (val < 0) return -1;
            else return 0;
        }
    };
    
    /**
     * Orders IndexedPoint3f objects by their z coordinate.
     */
    private static final Comparator coordinate_Z = new Comparator() {
        public int compare(Object left, Object right) {
            float val = ((IndexedPoint3f)left).p.z - ((IndexedPoint3f)right).p.z;
            if (val > 0) return 1;
            else if (val < 0) return -1;
            else return 0;
        }
    };
    
    /**
     * <pre>
     * public void rearrangeGeometry(boolean sortX, boolean sortY, boolean sortZ)
     * </pre>
     * 
     * Reorders the coordinates (together with their normals, colors and
     * texture coordinates) sorted along exactly one axis, and remaps the
     * indices accordingly.
     */
    public void rearrangeGeometry(boolean sortX, boolean sortY, boolean sortZ) {
        // Exactly one axis flag must be true. Any other combination prints a message and returns
        // without changes.
        if ((sortX && sortY) || (sortX && sortZ) || (sortY && sortZ) ||
            (!sortX && !sortY && !sortZ)) {
            System.out.println("Bad arguments to rearrangeGeometry!");
            return;
        }              
        
        IndexedGeometryArray byRefGeometry = getGeometry();
        igeomUpdater.updateFlags = UPDATE_ALL;
        float[] updateCoords = igeomUpdater.updateCoords;
        float[] updateNormals = igeomUpdater.updateNormals;
        float[] updateColors = igeomUpdater.updateColors;
        float[] updateTextures = igeomUpdater.updateTextures;
        int[] updateIndices = igeomUpdater.updateIndices;
        ArrayList pointArrayList = new ArrayList();
        IndexedPoint3f[] coords = new IndexedPoint3f[updateCoords.length/3];
        int j=0;
        
        for (int i=0; i<updateCoords.length; i+=3) {
            Point3f curPt = new Point3f(updateCoords[i],
                                        updateCoords[i+1],
                                        updateCoords[i+2]);
            // Remember the original index of each point
            coords[j] = new IndexedPoint3f(curPt, j); 
            pointArrayList.add(j, coords[j]);
            j++;            
        }	                
        if (sortX) {
            // Collections.sort is stable, so points with equal keys keep their original relative
            // order.
            Collections.sort(pointArrayList, coordinate_X);
        } else if (sortY) {
            Collections.sort(pointArrayList, coordinate_Y);
        } else if (sortZ) {
            Collections.sort(pointArrayList, coordinate_Z);
        }
        
        // Maps each original index to its sorted position
        int[] sortedIndices = new int[pointArrayList.size()];
        
        for (int i=0; i < pointArrayList.size(); i++) {
            // Inverts the sorted order: for each original index, its new position. For example, if
            // the sorted list is [v2, v0, v1], then sortedIndices = {1, 2, 0}.
            sortedIndices[((IndexedPoint3f)pointArrayList.get(i)).idx] = i;
        }
        
        // Create new update arrays for each element of the geometry
        int[] newIndices = new int[updateIndices.length];
        
        float[] newCoords = new float[updateCoords.length];
        // Stays null when the updater holds no normals.
        float[] newNormals = (updateNormals != null) ? new float[updateNormals.length] : null;
        float[] newColors = new float[updateColors.length];
        float[] newTextures = null;
        
        if (igeomUpdater.hasTextures) {
            newTextures = new float[updateTextures.length];
        }
        
        // Update the indices to reference the correct values
        for (int i=0; i < newIndices.length; i++) {
            newIndices[i] = sortedIndices[updateIndices[i]];
        }
        
        // Copy the vertex data into sorted order
        int dstOffset = 0;
        for (int i=0; i<pointArrayList.size(); i++) {
            
            int oldIndex = ((IndexedPoint3f)pointArrayList.get(i)).idx;
            
            int srcOffset = oldIndex*3;
            newCoords[dstOffset] = updateCoords[srcOffset];
            newCoords[dstOffset+1] = updateCoords[srcOffset+1];
            newCoords[dstOffset+2] = updateCoords[srcOffset+2];
            
            if (newNormals != null) {
                newNormals[dstOffset] = updateNormals[srcOffset];
                newNormals[dstOffset+1] = updateNormals[srcOffset+1];
                newNormals[dstOffset+2] = updateNormals[srcOffset+2];
            }
            
            newColors[dstOffset] = updateColors[srcOffset];
            newColors[dstOffset+1] = updateColors[srcOffset+1];
            newColors[dstOffset+2] = updateColors[srcOffset+2];
            
            if (igeomUpdater.hasTextures) {
                // Texture coordinates have two components per vertex
                newTextures[i*2] = updateTextures[oldIndex*2];
                newTextures[i*2+1] = updateTextures[oldIndex*2+1];
            }
            
            dstOffset += 3;
        }
        
        pointArrayList.clear();
        
        // Assign the new index and coordinate values to the array
        igeomUpdater.updateIndices = newIndices;
        igeomUpdater.updateCoords = newCoords;
        igeomUpdater.updateNormals = newNormals;
        igeomUpdater.updateColors = newColors;
        if (igeomUpdater.hasTextures) {
            igeomUpdater.updateTextures = newTextures;
        }
        
        byRefGeometry.updateData(igeomUpdater);
    }
    
    /**
     * <pre>
     * public void createIndexedGeometryArray(final IndexedGeometryArray passedGeom,
                                          int numExtraIndices, int numExtraVertices)
     * </pre>
     * 
     * This method creates a new by-reference indexed geometry array holding a
     * copy of the data of passedGeom, with room for the given number of extra
     * indices and vertices, and makes it the managed geometry.
     */
    public void createIndexedGeometryArray(final IndexedGeometryArray passedGeom,
                                          int numExtraIndices, int numExtraVertices) {
        boolean hasNormals = false;
        if ((passedGeom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS)
        {
            hasNormals = true;
        }
        
        boolean hasColors = false;
        if ((passedGeom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3)
        {
            hasColors = true;
        }
        
        boolean hasTextures = false;
        if ((passedGeom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) ==
            GeometryArray.TEXTURE_COORDINATE_2)
        {
            hasTextures = true;
        }
        
        // Store the geometry flags so we can create locally...
        int geometryFlags = 0;
        
            // Color is always present, even when the source has none, so the colors start as
            // zeros.
            geometryFlags |= GeometryArray.BY_REFERENCE;
            geometryFlags |= GeometryArray.COORDINATES;
            geometryFlags |= GeometryArray.COLOR_3;
        
        if (hasTextures) {
            geometryFlags |= GeometryArray.TEXTURE_COORDINATE_2;
        }
        if (hasNormals) {
            geometryFlags |= GeometryArray.NORMALS;
        }
        
        IndexedGeometryArray iByRefGeom = null;
        int nVertices = passedGeom.getVertexCount();
        int nIndices = passedGeom.getIndexCount();
        
        float[] coordRef = null;   // if BY_COPY
        float[] normalRef = null;  // if BY_COPY
        float[] colorRef = null;   // if BY_COPY
        float[] textureRef = null; // if BY_COPY
        // Sized to the source's own counts, before the extra room is added below.
        int[] coordIndexRef = new int[nIndices];
        
        coordRef = new float[nVertices*3];
        if (hasNormals) {
            normalRef = new float[nVertices*3];
        }
        colorRef = new float[nVertices*3];
        if (hasTextures) {
            textureRef = new float[nVertices*2];
        }
        
        // Add the extra space for indices, vertices
        nIndices += numExtraIndices;
        // The extra room is added only after the source-sized buffers are allocated, so the copies
        // below fill the front and leave the tail zeroed.
        nVertices += numExtraVertices;
        
        switch (arrayType) {
            case Java3DGeometryUtils.TRIANGLE_ARRAY:
                itris = new IndexedTriangleArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = itris;
                break;
            case Java3DGeometryUtils.POINT_ARRAY:
                ipoints = new IndexedPointArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = ipoints;
                break;
            case Java3DGeometryUtils.LINE_ARRAY:
                ilines = new IndexedLineArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = ilines;
                break;
            case Java3DGeometryUtils.QUAD_ARRAY:
                iquads = new IndexedQuadArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = iquads;
                break;
            default:
                System.out.println("Error in Java3DGeometryUtils.getIndexedGeometryArrayRefFloat()");
                break;
        }
        
        Java3DUtils.setStandardPermissions(iByRefGeom);
        
        int numFloats = nVertices*3;
        
        igeomUpdater.updateCoords = new float[numFloats];
        if (hasNormals) {
            igeomUpdater.hasNormals = true;
            igeomUpdater.updateNormals = new float[numFloats];
        } else {
            igeomUpdater.hasNormals = false;
            igeomUpdater.updateNormals = null;
        }
        igeomUpdater.hasColors = true;
        igeomUpdater.updateColors = new float[numFloats];
        if (hasTextures) {
            // hasTextures is never cleared here. A stale true or a stale array may remain from an
            // earlier build, whereas reallocateIndexedGeometryArray resets both.
            igeomUpdater.hasTextures = true;
            igeomUpdater.updateTextures = new float[nVertices*2];
        }
        igeomUpdater.updateIndices = new int[nIndices];
        
        // Initialize arrays
        Arrays.fill(igeomUpdater.updateCoords, 0.0f);
        if (hasNormals) {
            Arrays.fill(igeomUpdater.updateNormals, 0.0f);
        }
        Arrays.fill(igeomUpdater.updateColors, 0.0f);
        if (hasTextures) {
            Arrays.fill(igeomUpdater.updateTextures, 0.0f);
        }
        Arrays.fill(igeomUpdater.updateIndices, 0);
        
        if (( (passedGeom.getVertexFormat() & GeometryArray.BY_REFERENCE) 
                == GeometryArray.BY_REFERENCE)) {
            // A by-reference source exposes its arrays directly, and these are read, not kept,
            // since they are copied below.
            coordRef = passedGeom.getCoordRefFloat();
            if (hasNormals) {
                normalRef = passedGeom.getNormalRefFloat();
            }
            if (hasColors) {
                colorRef = passedGeom.getColorRefFloat();
            }
            if (hasTextures) {
                textureRef = passedGeom.getTexCoordRefFloat(0);
            }
        } else {
            passedGeom.getCoordinates(0, coordRef);
            if (hasColors) {
                passedGeom.getColors(0, colorRef);
            }
            // Normals and texture coordinates are re-indexed by the
            // coordinate indices
            if (hasNormals) {
                // A by-copy source can index normals differently from coordinates. Both the
                // normals and the texture coordinates are regathered per coordinate index because
                // the new geometry uses one index array for everything.
                normalRef = generateCommonIndexedNormals(passedGeom);
            }
            if (hasTextures) {
                textureRef = generateCommonIndexedTextures(passedGeom);
            }
        }
        
        passedGeom.getCoordinateIndices(0, coordIndexRef);
        
        // Copy the data into the new geometry.
        System.arraycopy(coordRef, 0, igeomUpdater.updateCoords, 0, coordRef.length);
        if (hasNormals) {
            System.arraycopy(normalRef, 0, igeomUpdater.updateNormals, 0, normalRef.length);
        }
        if (hasColors) {
            System.arraycopy(colorRef, 0, igeomUpdater.updateColors, 0, colorRef.length);
        }
        if (hasTextures) {
            System.arraycopy(textureRef, 0, igeomUpdater.updateTextures, 0, textureRef.length);
        }
        System.arraycopy(coordIndexRef, 0, igeomUpdater.updateIndices, 0, coordIndexRef.length);
        
        Java3DGeometryUtils.printGeometryFlags(iByRefGeom);
        
            iByRefGeom.setCoordRefFloat(igeomUpdater.updateCoords);
            if (hasNormals) {
                iByRefGeom.setNormalRefFloat(igeomUpdater.updateNormals);
            }
            iByRefGeom.setColorRefFloat(igeomUpdater.updateColors);
            if (hasTextures) {
                iByRefGeom.setTexCoordRefFloat(0, igeomUpdater.updateTextures);
            }
            // One shared index array serves coordinates, normals, colors and texture coordinates,
            // so each attribute is stored at its coordinate's index.
            iByRefGeom.setCoordinateIndices(0, igeomUpdater.updateIndices);
            if (hasNormals) {
                iByRefGeom.setNormalIndices(0, igeomUpdater.updateIndices);
            }
            iByRefGeom.setColorIndices(0, igeomUpdater.updateIndices);
            if (hasTextures) {
                iByRefGeom.setTextureCoordinateIndices(0, 0,
                                                       igeomUpdater.updateIndices);
            }
        
        // The valid count comes from the source, so the extra index slots stay outside the drawn
        // range.
        iByRefGeom.setValidIndexCount(passedGeom.getValidIndexCount());
        
        numValidIndices = passedGeom.getValidIndexCount();
        numVertices = nVertices;
        numIndices = nIndices;
        // igeom is replaced only after the new array is fully built.
        igeom = iByRefGeom;
        
        igeomUpdater.updateFlags = UPDATE_ALL;
        iByRefGeom.updateData(igeomUpdater);
    }
    
    /**
     * <pre>
     * public void reallocateIndexedGeometryArray(int nIndices, int nVertices)
     * </pre>
     * 
     * This method replaces the managed geometry by a new one with the given
     * capacity, copying the current data into it.
     */
    public void reallocateIndexedGeometryArray(int nIndices, int nVertices) {
        boolean hasNormals = false;
        if ((igeom.getVertexFormat() &
             javax.media.j3d.GeometryArray.NORMALS) ==
             javax.media.j3d.GeometryArray.NORMALS) {
            hasNormals = true;
        }
        
        boolean hasColors = false;
        if ((igeom.getVertexFormat() &
             javax.media.j3d.GeometryArray.COLOR_3) ==
             javax.media.j3d.GeometryArray.COLOR_3) {
            hasColors = true;
        }
        
        boolean hasTextures = false;
        if ((igeom.getVertexFormat() &
             javax.media.j3d.GeometryArray.TEXTURE_COORDINATE_2) ==
             javax.media.j3d.GeometryArray.TEXTURE_COORDINATE_2) {
            hasTextures = true;
        }
        
        // Store the geometry flags so we can create locally...
        int geometryFlags = 0;
        
        geometryFlags |= javax.media.j3d.GeometryArray.BY_REFERENCE;
        geometryFlags |= javax.media.j3d.GeometryArray.COORDINATES;
        geometryFlags |= javax.media.j3d.GeometryArray.COLOR_3;
        
        if (hasNormals) {
            geometryFlags |= javax.media.j3d.GeometryArray.NORMALS;
        }
        if (hasTextures) {
            geometryFlags |= javax.media.j3d.GeometryArray.TEXTURE_COORDINATE_2;
        }
        
        IndexedGeometryArray iByRefGeom = null;
        
        float[] oldCoordRef = null;
        float[] oldNormalRef = null;
        float[] oldColorRef = null;
        float[] oldTextureRef = null;
        
        // The old arrays are captured before the updater fields are replaced. The copies below
        // read from these references.
        int[] oldCoordIndexRef = igeomUpdater.updateIndices;
        
        // Get the original pointers to the old data.
        oldCoordRef = igeomUpdater.updateCoords;
        if (hasNormals) {
            oldNormalRef = igeomUpdater.updateNormals;
        }
        
        if (hasTextures) {
            oldTextureRef = igeomUpdater.updateTextures;
        }
        
        oldColorRef = igeomUpdater.updateColors;
        
        switch (arrayType) {
            case Java3DGeometryUtils.TRIANGLE_ARRAY:
                itris = new IndexedTriangleArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = itris;
                break;
            case Java3DGeometryUtils.POINT_ARRAY:
                ipoints = new IndexedPointArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = ipoints;
                break;
            case Java3DGeometryUtils.LINE_ARRAY:
                ilines = new IndexedLineArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = ilines;
                break;
            case Java3DGeometryUtils.QUAD_ARRAY:
                iquads = new IndexedQuadArray(nVertices, geometryFlags,
                       nIndices);
                iByRefGeom = iquads;
                break;
            default:
                System.out.println("Error in Java3DGeometryUtils.getIndexedGeometryArrayRefFloat()");
                break;
        }
        
        Java3DUtils.setStandardPermissions(iByRefGeom);
        
        igeomUpdater.updateCoords = new float[nVertices*3];
        if (hasNormals) {
            igeomUpdater.hasNormals = true;
            igeomUpdater.updateNormals = new float[nVertices*3];
        } else {
            igeomUpdater.hasNormals = false;
            igeomUpdater.updateNormals = null;
        }
        igeomUpdater.hasColors = true;
        igeomUpdater.updateColors = new float[nVertices*3];
        if (hasTextures) {
            igeomUpdater.hasTextures = true;
            igeomUpdater.updateTextures = new float[nVertices*2];
        } else {
            igeomUpdater.hasTextures = false;
            igeomUpdater.updateTextures = null;
        }
        igeomUpdater.updateIndices = new int[nIndices];
        
        // Initialize arrays
        Arrays.fill(igeomUpdater.updateCoords, 0.0f);
        if (hasNormals) {
            Arrays.fill(igeomUpdater.updateNormals, 0.0f);
        }
        Arrays.fill(igeomUpdater.updateColors, 0.0f);
        if (hasTextures) {
            Arrays.fill(igeomUpdater.updateTextures, 0.0f);
        }
        Arrays.fill(igeomUpdater.updateIndices, 0);
        
        // Copy the data into the new geometry.
        System.arraycopy(oldCoordRef, 0, igeomUpdater.updateCoords, 0, oldCoordRef.length);
        if (hasNormals) {
            System.arraycopy(oldNormalRef, 0, igeomUpdater.updateNormals, 0, oldNormalRef.length);
        }
        if (hasColors) {
            System.arraycopy(oldColorRef, 0, igeomUpdater.updateColors, 0, oldColorRef.length);
        }
        if (hasTextures) {
            System.arraycopy(oldTextureRef, 0, igeomUpdater.updateTextures, 0, oldTextureRef.length);
        }
        System.arraycopy(oldCoordIndexRef, 0, igeomUpdater.updateIndices, 0, oldCoordIndexRef.length);
        
        Java3DGeometryUtils.printGeometryFlags(iByRefGeom);
        
        iByRefGeom.setCoordRefFloat(igeomUpdater.updateCoords);
        if (hasNormals) {
            iByRefGeom.setNormalRefFloat(igeomUpdater.updateNormals);
        }
        iByRefGeom.setColorRefFloat(igeomUpdater.updateColors);
        if (hasTextures) {
            iByRefGeom.setTexCoordRefFloat(0, igeomUpdater.updateTextures);
        }
        iByRefGeom.setCoordinateIndices(0, igeomUpdater.updateIndices);
        if (hasNormals) {
            iByRefGeom.setNormalIndices(0, igeomUpdater.updateIndices);
        }
        iByRefGeom.setColorIndices(0, igeomUpdater.updateIndices);
        if (hasTextures) {
            iByRefGeom.setTextureCoordinateIndices(0, 0,
                                                   igeomUpdater.updateIndices);
        }
        
        // Reads the old igeom's valid count before igeom is replaced at the end.
        iByRefGeom.setValidIndexCount(igeom.getValidIndexCount());
        
        numValidIndices = igeom.getValidIndexCount();
        numVertices = nVertices;
        numIndices = nIndices;
        // Unlike createIndexedGeometryArray, this neither sets flags nor calls updateData.
        // setCapacity then refreshes maxValidIndex and notifies listeners.
        igeom = iByRefGeom;
    }
    
    /**
     * <pre>
     * public float[] generateCommonIndexedNormals(IndexedGeometryArray iByRefGeometry)
     * </pre>
     * 
     * This method returns normals indexed by the coordinate indices: the
     * normals used by each coordinate are summed and normalized.
     */
     public float[] generateCommonIndexedNormals(IndexedGeometryArray iByRefGeometry) {
        int localNumVertices = iByRefGeometry.getVertexCount();
        int localNumIndices = iByRefGeometry.getIndexCount();
        float[] coordRef = new float[3*localNumVertices];
        float[] normalRef = new float[3*localNumVertices];
        float[] newnormalRef = new float[3*localNumVertices];
        
        int[] coordIndexRef = new int[localNumIndices];
        int[] normalIndexRef = new int[localNumIndices];
        
        if ((iByRefGeometry.getVertexFormat() & GeometryArray.BY_REFERENCE) ==
            GeometryArray.BY_REFERENCE) {
            coordRef = iByRefGeometry.getCoordRefFloat();
            normalRef = iByRefGeometry.getNormalRefFloat();
        } else {
            iByRefGeometry.getCoordinates(0, coordRef);
            iByRefGeometry.getNormals(0, normalRef);
        }
        
        iByRefGeometry.getCoordinateIndices(0, coordIndexRef);
        iByRefGeometry.getNormalIndices(0, normalIndexRef);
        
        int[] numNormals = new int[localNumVertices];
        
        for (int i=0; i < localNumVertices; i++) {
            numNormals[i] = 0;
        }
        
        for (int i=0; i < newnormalRef.length; i++) {
            newnormalRef[i] = 0.0f;
        }
        
        // Sum the normals at the coordinate index instead of the normal index
        for (int i=0; i < normalIndexRef.length; i++) {
            // Accumulates every face's normal into its coordinate. For example, a coordinate used
            // by three faces sums three normals before normalization.
            newnormalRef[(coordIndexRef[i])*3] += normalRef[(normalIndexRef[i])*3];
            newnormalRef[(coordIndexRef[i])*3+1] += normalRef[(normalIndexRef[i])*3+1];
            newnormalRef[(coordIndexRef[i])*3+2] += normalRef[(normalIndexRef[i])*3+2];
            
            numNormals[coordIndexRef[i]]++;
        }
        
        float norm;
        
        for (int i=0; i < localNumVertices; i++) {
            norm = (float)Math.sqrt(newnormalRef[i*3]*newnormalRef[i*3] +
                                   newnormalRef[i*3 + 1]*newnormalRef[i*3 + 1] +
                                   newnormalRef[i*3 + 2]*newnormalRef[i*3 + 2]);
            // Avoids dividing by zero for unused coordinates, which keep a zero normal.
            if (norm == 0) norm = (float)0.000001;
            newnormalRef[i*3] = newnormalRef[i*3]/norm;
            newnormalRef[i*3 + 1] = newnormalRef[i*3 + 1]/norm;
            newnormalRef[i*3 + 2] = newnormalRef[i*3 + 2]/norm;
        }
        
        return newnormalRef;
    }
    
    /**
     * <pre>
     * public void mergeDynamicIndexedGeometryArray(DynamicIndexedGeometryArray mergeDynGeom, MeshGraph pGraph,
                                                Transform3D transform, double disThresh, double textureCoordScale)
     * </pre>
     * 
     * This method merges mergeDynGeom, transformed by transform, into this
     * geometry. Merged points closer than disThresh to a face of this
     * geometry (found through pGraph) are either snapped to a corner or
     * connected into the face; the other points are appended. The existing
     * texture x coordinates are scaled by textureCoordScale.
     */

    public void mergeDynamicIndexedGeometryArray(DynamicIndexedGeometryArray mergeDynGeom, MeshGraph pGraph,
                                              Transform3D transform, double disThresh, double textureCoordScale) {
        int mergeType = mergeDynGeom.arrayType;
        int mergeNumVertex = mergeDynGeom.numVertices;
        int mergeNumIndice = mergeDynGeom.numIndices;
        DynamicIndexedGeometryArrayUpdater mergeDynUpdater = mergeDynGeom.getGeometryUpdater();
        
        float[] updateCoords_merge = mergeDynUpdater.updateCoords;
        float[] updateNormals_merge = mergeDynUpdater.updateNormals;
        float[] updateColors_merge = mergeDynUpdater.updateColors;
        float[] updateTextures_merge = mergeDynUpdater.updateTextures;
        int[] updateIndices_merge = mergeDynUpdater.updateIndices;
        
        boolean hasTexture_ref = getGeometryUpdater().hasTextures;
        boolean hasNormal_ref = getGeometryUpdater().hasNormals;
        boolean hasColor_ref = getGeometryUpdater().hasColors;
        int oldNumIndices = numIndices;
        int oldNumVertices = numVertices;
        
        int textureCoodsLength = 0;
        if (hasTexture_ref) {
            textureCoodsLength = getGeometryUpdater().updateTextures.length;
        } 
        
        // Merging only works between geometries of the same type. Otherwise nothing changes,
        // including the texture scaling below, which runs only after this check.
        if (mergeType!= arrayType) return;
           
        int newVertexCount = numVertices + mergeNumVertex;
        // Counts every merged vertex and index, including snapped ones, so the merged data is
        // written at i+oldNumVertices.
        int newIndiceCount = numIndices + mergeNumIndice;
        
        // Maps from merged point index to the new index and related data
        HashMap pointAllMap = new HashMap();
        HashMap pointMergeMap = new HashMap();
        HashMap pointDeleteMap = new HashMap();
        HashMap pointFaceIndexMap = new HashMap();
        HashMap pointNeighborMap = new HashMap();
        HashMap pointIndexMap = new HashMap();
        HashMap pointConnectMap = new HashMap();
        HashMap pointVertexMap = new HashMap();
        HashMap pointIntersectMap = new HashMap();
        HashSet markFaceIndex = new HashSet();
        
        igeomUpdater.updateFlags = UPDATE_ALL;
        
        Point3f[] coordinates = new Point3f[getGeometry().getVertexCount()];
        for (int i=0; i < coordinates.length; i++) {
            coordinates[i] = new Point3f();
        }
        Java3DGeometryUtils.universalGetCoordinates(coordinates, getGeometry());
        
        DynamicOctree octree = new DynamicOctree(coordinates);
        
        Point3f MaxXYZ = Java3DUtils.getMaxXYZ(coordinates);
        Point3f MinXYZ = Java3DUtils.getMinXYZ(coordinates);
        // The cube edge is the mean of the three bounding-box extents. For example extents 2, 4
        // and 6 give 4.
        float cubesize = (MaxXYZ.x - MinXYZ.x + MaxXYZ.y - MinXYZ.y + MaxXYZ.z - MinXYZ.z)/3.0f;
        octree.setRootLevelCubesize(cubesize);
        int numLevels = 12;
        for (int i=0; i < numLevels; i++) {
            octree.computeOctree(i);
        }
 
        int tidx;
        if (hasTexture_ref) {
            // scale the existing texture x coordinates
            tidx = 0;
            // Scales only the existing vertices' texture x coordinates, before any merged vertex
            // is written, so existing and appended vertices share the texture space.
            while (tidx < oldNumVertices) {
                float xtc = getGeometryUpdater().updateTextures[tidx*2];
                float ytc = getGeometryUpdater().updateTextures[tidx*2+1];
                getGeometryUpdater().updateTextures[tidx*2] = xtc*(float)textureCoordScale;
                getGeometryUpdater().updateTextures[tidx*2+1] = ytc;
                tidx++;
            }
        }
        
        for (int i=0; i < mergeNumVertex; i++) {
            float ptToPlaneDistance=0.0f;
            float minDis = Float.MAX_VALUE;
            Point3f intersectPt=null;
            int impIndex=0;
            int impFaceIndex=0;
            int type=0;
            // Every merged vertex keeps the slot i+oldNumVertices, whatever type it ends up with.
            int newIndex = i+oldNumVertices;
            
            pointAllMap.put(i, newIndex);
            Point3f mergePt = new Point3f(updateCoords_merge[i*3],
                                           updateCoords_merge[i*3+1],
                                           updateCoords_merge[i*3+2]);
            transform.transform(mergePt);
            
            Vector3f mergeNorm = new Vector3f(updateNormals_merge[i*3],
                                           updateNormals_merge[i*3+1],
                                           updateNormals_merge[i*3+2]);
            
            transform.transform(mergeNorm);
            
            float[] ptArr = new float[3];
            ptArr[0] = mergePt.x;
            ptArr[1] = mergePt.y;
            ptArr[2] = mergePt.z;
            
            // Indices of the existing points near the merged point
            SortedMap closestPts = octree.getPointsInSphere(ptArr, (float)disThresh);
            Set keyset = closestPts.keySet();
            HashSet ptlists = new HashSet();
            Iterator itrKey = keyset.iterator();
            while (itrKey.hasNext()) {
                float key = ((Float)itrKey.next()).floatValue();
                OctreeElement el = (OctreeElement)closestPts.get(key);
                int index = el.getIndex();
                ptlists.add(index);
            }

                    Point3d newpt = new Point3d();
                    Vertex ip = new Vertex(newpt, null, null, null, null);
                    Iterator iter = ptlists.iterator();
                    while (iter.hasNext()) {
                        int index = ((Integer)iter.next()).intValue();
                        GraphNode node = pGraph.getNode(index);
                        if (node != null) {
                            GraphFace[] faces = node.getFaces();
                            
                            for (int faceIndex=0; faceIndex < faces.length; faceIndex++) {
                                int j = faces[faceIndex].getIndex();
                                // The face reads assume triangles, three indices per face, and the
                                // existing geometry must have normals.
                                int indexA = getGeometryUpdater().updateIndices[j*3];
                                int indexB = getGeometryUpdater().updateIndices[j*3+1];
                                int indexC = getGeometryUpdater().updateIndices[j*3+2];

                                Point3f a = new Point3f(getGeometryUpdater().updateCoords[indexA*3],
                                                        getGeometryUpdater().updateCoords[indexA*3+1],
                                                        getGeometryUpdater().updateCoords[indexA*3+2]);

                                Point3f b = new Point3f(getGeometryUpdater().updateCoords[indexB*3],
                                                        getGeometryUpdater().updateCoords[indexB*3+1],
                                                        getGeometryUpdater().updateCoords[indexB*3+2]);

                                Point3f c = new Point3f(getGeometryUpdater().updateCoords[indexC*3],
                                                        getGeometryUpdater().updateCoords[indexC*3+1],
                                                        getGeometryUpdater().updateCoords[indexC*3+2]);

                                Vector3f an = new Vector3f(getGeometryUpdater().updateNormals[indexA*3],
                                                        getGeometryUpdater().updateNormals[indexA*3+1],
                                                        getGeometryUpdater().updateNormals[indexA*3+2]);

                                Vector3f bn = new Vector3f(getGeometryUpdater().updateNormals[indexB*3],
                                                        getGeometryUpdater().updateNormals[indexB*3+1],
                                                        getGeometryUpdater().updateNormals[indexB*3+2]);

                                Vector3f cn = new Vector3f(getGeometryUpdater().updateNormals[indexC*3],
                                                        getGeometryUpdater().updateNormals[indexC*3+1],
                                                        getGeometryUpdater().updateNormals[indexC*3+2]);


                                Vector3f planeNorm = new Vector3f((an.x+bn.x+cn.x),(an.y+bn.y+cn.y),(an.z+bn.z+cn.z));
                                planeNorm.scale(1.0f/3.0f);

                                // The ray runs from the merged point along its normal, and is
                                // intersected with the face plane through a, using the averaged
                                // vertex normals.
                                intersectPt = PointAlgorithms.linePlaneIntersection(mergePt, mergeNorm, a, planeNorm);


                                if (intersectPt != null) {
                                    // An exact corner hit snaps to that corner (type 2).
                                    // Point3f.equals is exact float equality.
                                    if (intersectPt.equals(a)) {
                                        ptToPlaneDistance = PointAlgorithms.pointToPlaneDistance(mergePt, a, b, c);
                                        if (Math.abs(ptToPlaneDistance) < minDis && Math.abs(ptToPlaneDistance) < disThresh) {
                                            minDis = Math.abs(ptToPlaneDistance);
                                            impIndex = indexA;
                                            type = 2;
                                        }
                                    } else if (intersectPt.equals(b)) {
                                        ptToPlaneDistance = PointAlgorithms.pointToPlaneDistance(mergePt, a, b, c);
                                        if (Math.abs(ptToPlaneDistance) < minDis && Math.abs(ptToPlaneDistance) < disThresh) {
                                            minDis = Math.abs(ptToPlaneDistance);
                                            impIndex = indexB;
                                            type = 2;
                                       }
                                    } else if (intersectPt.equals(c)) {
                                        ptToPlaneDistance = PointAlgorithms.pointToPlaneDistance(mergePt, a, b, c);
                                        if (Math.abs(ptToPlaneDistance) < minDis && Math.abs(ptToPlaneDistance) < disThresh) {
                                            minDis = Math.abs(ptToPlaneDistance);
                                            impIndex = indexC;
                                            type = 2;
                                        }
                                    } else {
                                        // Possible intersection with the inside of the triangle
                                        boolean inside = PointAlgorithms.baryCentricPointInTriangle(intersectPt, a,b,c);
                                        if (inside) {
                                            ptToPlaneDistance = PointAlgorithms.pointToPlaneDistance(mergePt, a, b, c);
                                            if (Math.abs(ptToPlaneDistance) < minDis && Math.abs(ptToPlaneDistance) < disThresh) {
                                                minDis = Math.abs(ptToPlaneDistance);

                                                ip.x = intersectPt.x;
                                                ip.y = intersectPt.y;
                                                ip.z = intersectPt.z;

                                                if (hasTexture_ref) {
                                                    TexCoord2f texCoord_a = new TexCoord2f(getGeometryUpdater().updateTextures[indexA*2],
                                                                                      getGeometryUpdater().updateTextures[indexA*2+1]);

                                                    TexCoord2f texCoord_b = new TexCoord2f(getGeometryUpdater().updateTextures[indexB*2],
                                                                                      getGeometryUpdater().updateTextures[indexB*2+1]);

                                                    TexCoord2f texCoord_c = new TexCoord2f(getGeometryUpdater().updateTextures[indexC*2],
                                                                                      getGeometryUpdater().updateTextures[indexC*2+1]);

                                                    Color3f color_a = new Color3f(getGeometryUpdater().updateColors[indexA*3],
                                                                                  getGeometryUpdater().updateColors[indexA*3+1],
                                                                                  getGeometryUpdater().updateColors[indexA*3+2]);

                                                    Color3f color_b = new Color3f(getGeometryUpdater().updateColors[indexB*3],
                                                                                  getGeometryUpdater().updateColors[indexB*3+1],
                                                                                  getGeometryUpdater().updateColors[indexB*3+2]);

                                                    Color3f color_c = new Color3f(getGeometryUpdater().updateColors[indexC*3],
                                                                                  getGeometryUpdater().updateColors[indexC*3+1],
                                                                                  getGeometryUpdater().updateColors[indexC*3+2]);

                                                    Point3d apt = new Point3d(a.x, a.y, a.z);
                                                    Point3d bpt = new Point3d(b.x, b.y, b.z);
                                                    Point3d cpt = new Point3d(c.x, c.y, c.z);

                                                    Vertex va = new Vertex(apt, an, texCoord_a, color_a, null);
                                                    Vertex vb = new Vertex(bpt, bn, texCoord_b, color_b, null);
                                                    Vertex vc = new Vertex(cpt, cn, texCoord_c, color_c, null);
                                                    ip.interpolate(va, vb, vc);
                                                }
                                                impFaceIndex = j;
                                                // For an inside hit, impIndex is the face's first
                                                // corner. This is used only if the face was already
                                                // taken.
                                                impIndex = indexA;
                                                type = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
               
                switch (type) {
                    // No nearby face: append the point
                        case 0:
                            pointMergeMap.put(i, newIndex);
                            pointNeighborMap.put(i, ptlists);
                            break;
                            
                    // Hits the inside of a face: connect it into that face,
                    // unless the face was already used by another point
                    case 1:
                        // Each existing face can be split only once. A second point hitting the
                        // same face snaps to corner A instead.
                        if (markFaceIndex.contains(impFaceIndex)) {
                            pointDeleteMap.put(i, newIndex);
                            pointIndexMap.put(i, impIndex);
                        } else {
                            pointConnectMap.put(i, newIndex);
                            pointFaceIndexMap.put(i, impFaceIndex);
                            if (hasTexture_ref) {
                                pointVertexMap.put(i, ip);
                            }
                            Point3f ispt = new Point3f((float)ip.x, (float)ip.y, (float)ip.z);
                            pointIntersectMap.put(i, ispt);
                            markFaceIndex.add(impFaceIndex);
                        }
                        break;
                    // Hits a corner: snap the point to that corner
                    case 2:
                        pointDeleteMap.put(i, newIndex);
                        pointIndexMap.put(i, impIndex);
                        break;
                }
            }

        // Each connected point adds two faces
            newIndiceCount += 2*vertsPerFace*pointConnectMap.size();
            
            // The merged data is written only when the geometry was reallocated, so a merge that
            // fits in the existing capacity copies no vertex data.
            boolean capacity = changeCapacity(newVertexCount, newIndiceCount);
            
            Set keyMergeSet = pointMergeMap.keySet();
            Set keyDeleteSet = pointDeleteMap.keySet();
            Set keyConnectSet = pointConnectMap.keySet();
            
            if (capacity) {
                
                // Appended points keep their transformed data; the texture
                // coordinate is the average of the neighbors
                if (keyMergeSet.size() > 0) {
                    for (Iterator iter = keyMergeSet.iterator(); iter.hasNext(); ) {
                        int oldIndex = ((Integer)iter.next()).intValue();
                        int newIndex = ((Integer)pointMergeMap.get(oldIndex)).intValue();
                        HashSet neighborIndex = (HashSet)pointNeighborMap.get(oldIndex);
                            
                        Point3f mergePt = new Point3f(updateCoords_merge[oldIndex*3],
                                                      updateCoords_merge[oldIndex*3+1],
                                                      updateCoords_merge[oldIndex*3+2]);
                            
                        transform.transform(mergePt);
                        
                        Vector3f mergeNorm = new Vector3f(updateNormals_merge[oldIndex*3],
                                                      updateNormals_merge[oldIndex*3+1],
                                                      updateNormals_merge[oldIndex*3+2]);
                        
                        transform.transform(mergeNorm);
                        
                        Color3f mergeColor = new Color3f(updateColors_merge[oldIndex*3],
                                                      updateColors_merge[oldIndex*3+1],
                                                      updateColors_merge[oldIndex*3+2]);
                        
                        getGeometryUpdater().updateCoords[newIndex*3] = mergePt.x;
                        getGeometryUpdater().updateCoords[newIndex*3+1] = mergePt.y;
                        getGeometryUpdater().updateCoords[newIndex*3+2] = mergePt.z;
                        
                        if (hasNormal_ref) {
                            getGeometryUpdater().updateNormals[newIndex*3] = mergeNorm.x;
                            getGeometryUpdater().updateNormals[newIndex*3+1] = mergeNorm.y;
                            getGeometryUpdater().updateNormals[newIndex*3+2] = mergeNorm.z;
                        }
                        
                        if (hasColor_ref) {
                            getGeometryUpdater().updateColors[newIndex*3] = mergeColor.x;
                            getGeometryUpdater().updateColors[newIndex*3+1] = mergeColor.y;
                            getGeometryUpdater().updateColors[newIndex*3+2] = mergeColor.z;
                        }
                        
                        if (hasTexture_ref) {
                            float xtc = 0.0f;
                            float ytc = 0.0f;
                            Iterator itern = neighborIndex.iterator();
                            while (itern.hasNext()) {
                                int nidx = ((Integer)itern.next()).intValue();
                                xtc += getGeometryUpdater().updateTextures[nidx*2];
                                ytc += getGeometryUpdater().updateTextures[nidx*2+1];
                            }
                            // Divides before the emptiness check, so an empty neighbor set briefly
                            // gives NaN. That value is then overwritten below.
                            xtc /= (float) neighborIndex.size();
                            ytc /= (float) neighborIndex.size();
                            if (neighborIndex.isEmpty()) {
                                // No neighbors: place the merged texture coordinate after the scaled existing ones
                                xtc = updateTextures_merge[oldIndex*2];
                                ytc = updateTextures_merge[oldIndex*2+1];
                                // Places the texture x in [scale, 1] after the existing
                                // coordinates were squeezed into [0, scale]. For example, scale
                                // 0.6 maps 0.5 to 0.8.
                                getGeometryUpdater().updateTextures[newIndex*2] = xtc*(float)(1.0 - textureCoordScale)
                                        + (float)textureCoordScale;
                                getGeometryUpdater().updateTextures[newIndex*2+1] = ytc;
                            } else {
                                getGeometryUpdater().updateTextures[newIndex*2] = xtc;
                                getGeometryUpdater().updateTextures[newIndex*2+1] = ytc;
                            }
                        }
                    }
                }
                
                // Connected points are placed on the intersection and split
                // the hit face into three faces
                if (keyConnectSet.size() > 0) {
                    // Split faces go after the space reserved for the merged geometry's indices.
                    int newIndexLocation = oldNumIndices+mergeNumIndice;
                    for (Iterator iter = keyConnectSet.iterator(); iter.hasNext(); ) {
                        int oldIndex = ((Integer)iter.next()).intValue();
                        int newIndex = ((Integer)pointConnectMap.get(oldIndex)).intValue();
                        int faceIndex = ((Integer)pointFaceIndexMap.get(oldIndex)).intValue();
                        Point3f intersectPoint = (Point3f)pointIntersectMap.get(oldIndex);
                        Point3f mergePt = new Point3f(updateCoords_merge[oldIndex*3],
                                                      updateCoords_merge[oldIndex*3+1],
                                                      updateCoords_merge[oldIndex*3+2]);
                            
                        transform.transform(mergePt);
                        
                        Vector3f mergeNorm = new Vector3f(updateNormals_merge[oldIndex*3],
                                                      updateNormals_merge[oldIndex*3+1],
                                                      updateNormals_merge[oldIndex*3+2]);
                        
                        transform.transform(mergeNorm);
                        
                        Color3f mergeColor = new Color3f(updateColors_merge[oldIndex*3],
                                                      updateColors_merge[oldIndex*3+1],
                                                      updateColors_merge[oldIndex*3+2]);
                        
                        getGeometryUpdater().updateCoords[newIndex*3] = intersectPoint.x;
                        getGeometryUpdater().updateCoords[newIndex*3+1] = intersectPoint.y;
                        getGeometryUpdater().updateCoords[newIndex*3+2] = intersectPoint.z;
                        
                        if (hasNormal_ref) {
                            getGeometryUpdater().updateNormals[newIndex*3] = mergeNorm.x;
                            getGeometryUpdater().updateNormals[newIndex*3+1] = mergeNorm.y;
                            getGeometryUpdater().updateNormals[newIndex*3+2] = mergeNorm.z;
                        }
                        
                        if (hasColor_ref) {
                            getGeometryUpdater().updateColors[newIndex*3] = mergeColor.x;
                            getGeometryUpdater().updateColors[newIndex*3+1] = mergeColor.y;
                            getGeometryUpdater().updateColors[newIndex*3+2] = mergeColor.z;
                        }
                        
                        int indexA = getGeometryUpdater().updateIndices[faceIndex*3];
                        int indexB = getGeometryUpdater().updateIndices[faceIndex*3+1];
                        int indexC = getGeometryUpdater().updateIndices[faceIndex*3+2];
                        
                        getGeometryUpdater().updateIndices[newIndexLocation] = newIndex;
                        getGeometryUpdater().updateIndices[newIndexLocation+1] = indexA;
                        getGeometryUpdater().updateIndices[newIndexLocation+2] = indexB;
                            
                        getGeometryUpdater().updateIndices[newIndexLocation+3] = newIndex;
                        getGeometryUpdater().updateIndices[newIndexLocation+4] = indexC;
                        getGeometryUpdater().updateIndices[newIndexLocation+5] = indexA;
                        
                        // Turns the original face (A, B, C) into (P, B, C), and together with the
                        // two new faces (P, A, B) and (P, C, A) this splits the face into three.
                        getGeometryUpdater().updateIndices[faceIndex*3] = newIndex;
                    
                        if (hasTexture_ref) {
                            TexCoord2f interTex = ((Vertex)pointVertexMap.get(oldIndex)).getTexCoord();
                                
                            getGeometryUpdater().updateTextures[newIndex*2] = interTex.x;
                            getGeometryUpdater().updateTextures[newIndex*2+1] = interTex.y;
                        }
                            
                        newIndexLocation += 2*vertsPerFace;
                    }
                }
                
                // Snapped points copy the data of the existing point
                if (keyDeleteSet.size() > 0) {
                    for (Iterator iter = keyDeleteSet.iterator(); iter.hasNext(); ) {
                        int oldIndex = ((Integer)iter.next()).intValue();
                        int newIndex = ((Integer)pointDeleteMap.get(oldIndex)).intValue();
                        int impIndex = ((Integer)pointIndexMap.get(oldIndex)).intValue();
                        
                        getGeometryUpdater().updateCoords[newIndex*3] = getGeometryUpdater().updateCoords[impIndex*3];
                        getGeometryUpdater().updateCoords[newIndex*3+1] = getGeometryUpdater().updateCoords[impIndex*3+1];
                        getGeometryUpdater().updateCoords[newIndex*3+2] = getGeometryUpdater().updateCoords[impIndex*3+2];
                        
                        if (hasNormal_ref) {
                            getGeometryUpdater().updateNormals[newIndex*3] = getGeometryUpdater().updateNormals[impIndex*3];
                            getGeometryUpdater().updateNormals[newIndex*3+1] = getGeometryUpdater().updateNormals[impIndex*3+1];
                            getGeometryUpdater().updateNormals[newIndex*3+2] = getGeometryUpdater().updateNormals[impIndex*3+2];
                        }
                        
                        if (hasColor_ref) {
                            getGeometryUpdater().updateColors[newIndex*3] = getGeometryUpdater().updateColors[impIndex*3];
                            getGeometryUpdater().updateColors[newIndex*3+1] = getGeometryUpdater().updateColors[impIndex*3+1];
                            getGeometryUpdater().updateColors[newIndex*3+2] = getGeometryUpdater().updateColors[impIndex*3+2];
                        }
                    }
                }
            }
            
            maxValidIndex = newVertexCount-1;
            // Counts the whole index capacity as valid, including any unused slots, which hold 0.
            numValidIndices = getGeometryUpdater().updateIndices.length;

            int counter=0;
            // Append the faces of the merged geometry
            for (int i=0; i < updateIndices_merge.length/3; i++) {
                int oldIdxA = updateIndices_merge[i*3];
                int oldIdxB = updateIndices_merge[i*3+1];
                int oldIdxC = updateIndices_merge[i*3+2];
                
                // Skips a face that uses a snapped point, or two or more connected points. Skipped
                // faces leave their reserved slots unused.
                if ((keyConnectSet.contains(oldIdxA) && keyConnectSet.contains(oldIdxB)) || 
                    (keyConnectSet.contains(oldIdxA) && keyConnectSet.contains(oldIdxC)) ||
                    (keyConnectSet.contains(oldIdxC) && keyConnectSet.contains(oldIdxB)) ||
                    keyDeleteSet.contains(oldIdxA) || keyDeleteSet.contains(oldIdxB) ||
                    keyDeleteSet.contains(oldIdxC)) {
                    
                    // Skip faces using snapped points or more than one connected point
                } else {
                
                    int newIdxA = ((Integer)pointAllMap.get(oldIdxA)).intValue();
                    int newIdxB = ((Integer)pointAllMap.get(oldIdxB)).intValue();
                    int newIdxC = ((Integer)pointAllMap.get(oldIdxC)).intValue();
                    
                    // Merged faces are written starting at oldNumIndices, ahead of the split faces
                    // placed at oldNumIndices+mergeNumIndice.
                    getGeometryUpdater().updateIndices[oldNumIndices+counter] = newIdxA;
                    counter++;
                    
                    getGeometryUpdater().updateIndices[oldNumIndices+counter] = newIdxB;
                    counter++;
                    
                    getGeometryUpdater().updateIndices[oldNumIndices+counter] = newIdxC;
                    counter++;
                }
            }
            
            updateMaxValidIndex();
            IndexedGeometryArray byRefGeometry = getGeometry();
            byRefGeometry.setValidIndexCount(numValidIndices);
            byRefGeometry.updateData(getGeometryUpdater());
    }
    
    /**
     * <pre>
     * public float[] generateCommonIndexedTextures(IndexedGeometryArray iByRefGeometry)
     * </pre>
     * 
     * This method returns texture coordinates indexed by the coordinate
     * indices, or null if the geometry has no 2D texture coordinates.
     */
     public float[] generateCommonIndexedTextures(IndexedGeometryArray iByRefGeometry) {
        int localNumVertices = iByRefGeometry.getVertexCount();
        int localNumIndices = iByRefGeometry.getIndexCount();
        float[] coordRef = new float[3*localNumVertices];
        float[] textureRef = new float[2*localNumVertices];
        float[] newtextureRef = new float[2*localNumVertices];
        
        int[] coordIndexRef = new int[localNumIndices];
        int[] textureIndexRef = new int[localNumIndices];
        
        if ((iByRefGeometry.getVertexFormat() &
            GeometryArray.TEXTURE_COORDINATE_2) !=
            GeometryArray.TEXTURE_COORDINATE_2) {

            return null;
        }
                
        if ((iByRefGeometry.getVertexFormat() &
            GeometryArray.BY_REFERENCE) ==
            GeometryArray.BY_REFERENCE) {
                       
            coordRef = iByRefGeometry.getCoordRefFloat();
            textureRef = iByRefGeometry.getTexCoordRefFloat(0);
            
        } else {
            iByRefGeometry.getCoordinates(0, coordRef);
            iByRefGeometry.getTextureCoordinates(0,0,textureRef);
        }
        
        iByRefGeometry.getCoordinateIndices(0, coordIndexRef);
        iByRefGeometry.getTextureCoordinateIndices(0,0,textureIndexRef);
        
        int[] numTextures = new int[localNumVertices];
        
        for (int i=0; i < localNumVertices; i++) {
            numTextures[i] = 0;
        }
        
        for (int i=0; i < newtextureRef.length; i++) {
            newtextureRef[i] = 0.0f;
        }
        
        // Store the texture coordinate at the coordinate index instead of
        // the texture index
        for (int i=0; i < textureIndexRef.length; i++) {
            // Unlike the normals, a coordinate shared by several faces keeps the last texture
            // coordinate written, not an average.
            newtextureRef[(coordIndexRef[i])*2] = textureRef[(textureIndexRef[i])*2];
            newtextureRef[(coordIndexRef[i])*2+1] = textureRef[(textureIndexRef[i])*2+1];
            numTextures[coordIndexRef[i]]++;
        }
        
        return newtextureRef;
    }
}
