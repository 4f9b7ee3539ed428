/*
 * Turns PLY data into Java3D content. PLYReadScene scans the stream byte by byte up to the
 * end_header keyword, has PLYASCIIParser parse those header bytes, parses the body as ASCII or
 * binary as the header declares, and hands the rows to getSurface, which adds one shape per
 * non-empty kind (triangles, lines, points) to a new BranchGroup. If the header listed threshold
 * ranges, segmentSurfaceByThresholds turns vertex colours into hues; once the user agrees,
 * plotHistogram recolours vertices by hue band and segmentColor merges small same-colour regions
 * into their neighbours' colour. The public static fields keep the last segmentation's outcome.
 */
package loaders.ply;

import app.RenderFrame;

import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.GraphNode;
import graph.MeshGraph;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;

import math.Matrix;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Holds the PLY reading, surface building and colour-segmentation routines as static methods;
 * those methods share state only through the public static fields below.
 */
public class PLYFileReader
{
    private PLYParser itsParser;
    /**
     * Set to 1 by segmentSurfaceByThresholds once the user accepts the thresholds and segmentation
     * has run; nothing in this class sets it back to 0.
     */
    public static long globalSEGMENT=0;
    /**
     * Right after each segmentColor run this list holds exactly one set: the Integer indices of
     * vertices whose colour is exactly pure red (1,0,0).
     */
    public static ArrayList<HashSet> selectedRedIndices= new ArrayList<HashSet>();
    /**
     * Filled the same way as the red list, for vertices exactly (0,0,1).
     */
    public static ArrayList<HashSet> selectedBlueIndices= new ArrayList<HashSet>();
    /**
     * Filled the same way as the red list, for vertices exactly (0,1,0).
     */
    public static ArrayList<HashSet> selectedGreenIndices= new ArrayList<HashSet>();
    public static ArrayList<HashSet> selectedIndices= new ArrayList<HashSet>();
    
    /**
     * Delegates to the URL constructor through the file's URL form.
     */
    public PLYFileReader(File file)
        throws InterruptedIOException, IOException, FileNotFoundException
    {
        this(file.toURL());
    }

 
    /**
     * The string must be a URL with a protocol, such as a file: URL; a bare path makes new URL
     * throw MalformedURLException, which is an IOException.
     */
    public PLYFileReader(String fileName)
        throws InterruptedIOException, IOException, FileNotFoundException
    {
        this(new URL(fileName));        
    }
	 
	
    public PLYFileReader(URL url)
        throws IOException, FileNotFoundException
    { 	    
       
    	
    	PLYASCIIParser asciiParser = new PLYASCIIParser();   	
    }
    
    
    /**
     * Recolours the indexed geometry already in geomBG. The colour objects collected for the hue
     * pass are the same objects as the entries of the colors array, so the in-place edits made by
     * plotHistogram and segmentColor reach colors and are written back to the geometry. Returns
     * null when geomBG has no direct Shape3D child with indexed geometry.
     */
    public static BranchGroup segmentSurfaceByThresholds(BranchGroup geomBG, ArrayList elementList, 
    		ArrayList<ArrayList> parsedElementList, PLYASCIIParser asciiParser){
    
    	int[] RGBtoHSV = new int[3];
		float[] HSV = new float[3];
		float[] hsbvals = null;
		Color3f color = null;
		ArrayList<Color3f> colorList = new ArrayList<Color3f>();
		
		ArrayList<Color3f> colorListAfterHis = new ArrayList<Color3f>();
		
		ArrayList<Color3f> colorListAfterSeg = new ArrayList<Color3f>();
		ArrayList<Float> hueArray= new ArrayList<Float>();
		
		// parse through children of the BranchGroup
		// there is presumably only one shape
		IndexedGeometryArray igeom = null;
		// Only direct children are examined, and a later match overwrites an earlier one; for a
		// group built by getSurface, which adds triangle, line and point shapes in that order, the
		// point geometry is the one picked when present.
		Enumeration shapeEnum = geomBG.getAllChildren();
		while (shapeEnum.hasMoreElements()) {
			SceneGraphObject j3dObject = (SceneGraphObject)shapeEnum.nextElement();
	
			// internal shapes are the only J3D objects interested in.
			if (j3dObject instanceof Shape3D) {
				Geometry geom = ((Shape3D)j3dObject).getGeometry();
	
				if (geom instanceof IndexedGeometryArray) {
					igeom = (IndexedGeometryArray) geom;					
				}
			}
		}
		if (igeom == null){
			return null;
		}
			
		// get the geometry buffer data
	
		Color3f[] colors = new Color3f[igeom.getVertexCount()]; 
		// Each slot gets its own object before the copy call, so no entry is null when the hue
		// loop reads colors.
		for (int i = 0; i < igeom.getVertexCount(); i++)
			colors[i] = new Color3f();
	
		Point3f[] coordinates = new Point3f[igeom.getVertexCount()]; 
		for (int i = 0; i < igeom.getVertexCount(); i++)
			coordinates[i] = new Point3f();
	
		Vector3f[] normals = new Vector3f[igeom.getVertexCount()]; 
		for (int i = 0; i < igeom.getVertexCount(); i++)	
			normals[i] = new Vector3f();
		
		Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, igeom);
			
		
		for(int rgbIndex=0;rgbIndex<colors.length;rgbIndex++){
			
			// Components are taken as 0..1 and truncated, not rounded, to 0..255 ints; for example
			// 0.5 gives 127, because 127.5 is truncated.
			RGBtoHSV[0]=(int)(colors[rgbIndex].x*255);
			RGBtoHSV[1]=(int)(colors[rgbIndex].y*255);
			RGBtoHSV[2]=(int)(colors[rgbIndex].z*255);
			// Passing null for hsbvals makes RGBtoHSB return a fresh array on each call; only its
			// first entry, the hue in [0,1), is kept.
			HSV = Color.RGBtoHSB(RGBtoHSV[0], RGBtoHSV[1], RGBtoHSV[2],	hsbvals);	
			float hue = HSV[0];
			hueArray.add(hue);
			// Adds the colour object itself, not a copy, so later edits made through colorList
			// change colors[rgbIndex].
			colorList.add(colors[rgbIndex]);
		
		}
		
		// Threshold ranges come from the header parse; with none, no dialog appears and the
		// colours are written back unchanged.
		if(!(asciiParser.plyRangeList.isEmpty())){
			
			
			
			int threshFlag = JOptionPane.showConfirmDialog(null, "PLY file has thresholds specified." +
					"Do you want to apply thresholds to the PLY", "Question", JOptionPane.YES_NO_OPTION);
			
			// Order matters: plotHistogram assigns pure red, green or blue by hue band, and
			// segmentColor then searches for regions of exactly those colours; each returns the
			// same list it was given, edited in place.
			if(threshFlag==JOptionPane.YES_OPTION){
				colorListAfterHis = plotHistogram(hueArray, asciiParser,colorList );
				colorListAfterSeg=segmentColor(colorListAfterHis, igeom);
				
				globalSEGMENT=1;
			}			
		}			
		
		// Writes the edited colours, along with the unchanged coordinates and normals, back into
		// igeom.
		Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, colors, igeom);
		Java3DUtils.setStandardPermissions(geomBG);
		DynamicShape3D shape = new DynamicShape3D();
		Java3DUtils.setStandardPermissions(shape);
						
		Appearance a = Java3DGeometryUtils.defaultAppearance();
		Java3DUtils.setStandardPermissions(a);
		shape.setAppearance(a);	
		// The new shape references the same igeom as the shape already in the group, so both point
		// at the recoloured geometry.
		shape.setGeometry(igeom);
		geomBG.addChild(shape);		
		
        return geomBG;
    }
    
	/**
	 * Builds one BranchGroup from the header's element list and the parsed rows, which are
	 * consumed in order: first all rows of the first element, then those of the next, and so on.
	 * Vertex rows are read destructively, because each property takes and removes the row's first
	 * value, so this call shortens the rows.
	 */
	public static BranchGroup getSurface(ArrayList elementList, ArrayList<ArrayList> parsedElementList, PLYASCIIParser asciiParser)
	{	
        BranchGroup bg = new BranchGroup();	
		
		int numPropertiesInList = 0;
			
		/* construct the PLY's arrays from the lists */
				
		IndexedGeometryArray igeom = null;					
		
		ArrayList<Point3f> vertexList = new ArrayList<Point3f>();
		ArrayList<Vector3f> normalList = new ArrayList<Vector3f>();				
		ArrayList<Color3f> colorList = new ArrayList<Color3f>(); 
		ArrayList<double[]> hueList = new ArrayList<double[]>(); 
		ArrayList<Number> rangeIndexList = new ArrayList<Number>();
		ArrayList<TexCoord2f> texList = new ArrayList<TexCoord2f>();
		ArrayList<Integer> triangleIndexList = new ArrayList<Integer>();		
		ArrayList<Integer> lineIndexList = new ArrayList<Integer>();	
		ArrayList<Integer> pointIndexList = new ArrayList<Integer>();
		ArrayList<ArrayList> xCoOrdList = new ArrayList<ArrayList>();
		ArrayList<ArrayList> yCoOrdList = new ArrayList<ArrayList>();
		ArrayList<ArrayList> zCoOrdList = new ArrayList<ArrayList>();
		int i=0;
		Point3f vert = null;		
		Vector3f norm = null;
		Color3f col = null;
		boolean plyPointFileFlag = false;
		TexCoord2f tex2d = null;	
	
		ArrayList<Integer> indices = new ArrayList<Integer>();
		
		// we need these offsets to keep track of where we are at in the ArrayLists		
		int indexOffset = 0;
		
		for(Iterator<PLYParser.PLYElement> plyElementIter = elementList.iterator(); plyElementIter.hasNext();)
		{				
			PLYParser.PLYElement plyElem = plyElementIter.next();
		
		
			int numElems = plyElem.num;

			// go thru all entries for this element 
			for(int k = 0; k < numElems; k++)
			{			
				// A row's position is the element's offset plus k; for example, with 8 vertex rows
				// before a face element, face entry 0 is row 8.
				ArrayList<Number> line = parsedElementList.get(k+indexOffset);	
								
				Collection plyProperties = plyElem.elementPropertyList;
				
					
				// get all the properties for this element 
				for(Iterator<PLYParser.PLYProperty> plyPropertyIter = plyProperties.iterator(); plyPropertyIter.hasNext();) 
				{							
					PLYParser.PLYProperty plyProp =  plyPropertyIter.next();
					
					// get the type so we know what to cast 
					int type = plyProp.getPropertyType();
					
					// Element names match case-insensitively. Face data comes from
					// "vertex_indices", "face" or any name containing "grid", and there the row's
					// values become the face's index list. Any other element contributes nothing
					// but still advances the offset.
					if(plyElem.elementName.equalsIgnoreCase("vertex"))
					{				
						// Point, normal, texture and colour holders are created lazily on the
						// first matching property, so a vertex element without normals leaves
						// normalList shorter than vertexList.
						if(plyProp.name.equalsIgnoreCase("x")){
							// create a vertex only when we have a valid x
							if(vert == null)
								vert = new Point3f(0,0,0);
												
							// Always reads position 0 and then removes it, so the row's values
							// must appear in header property order.
							vert.x = line.get(0).floatValue();		
							line.remove(0);
							
							
							
						}else if(plyProp.name.equalsIgnoreCase("y")){
							
							if(vert == null)
								vert = new Point3f(0,0,0);
													
							vert.y = line.get(0).floatValue();
	
							line.remove(0);
							
						}else if(plyProp.name.equalsIgnoreCase("z")){
													
							if(vert == null)
								vert = new Point3f(0,0,0);
								
							vert.z = line.get(0).floatValue();
								
							line.remove(0);							
						}else if(plyProp.name.equalsIgnoreCase("nx")){
							
							if(norm == null)
								norm = new Vector3f(0,0,0);
													
							norm.x = line.get(0).floatValue();
							
							line.remove(0);							
						}else if(plyProp.name.equalsIgnoreCase("ny")){
																		
							if(norm == null)
								norm = new Vector3f(0,0,0);
													
							norm.y = line.get(0).floatValue();
							
							line.remove(0);							
						}else if(plyProp.name.equalsIgnoreCase("nz")){
													
							if(norm == null)
								norm = new Vector3f(0,0,0);
													
							norm.z = line.get(0).floatValue();

							line.remove(0);
						}else if(plyProp.name.equalsIgnoreCase("s") || plyProp.name.equalsIgnoreCase("texture_s")){
													
							if(tex2d == null)
								tex2d = new TexCoord2f(0,0);
													
							tex2d.x = line.get(0).floatValue();
						
							line.remove(0);
						}else if(plyProp.name.equalsIgnoreCase("t") || plyProp.name.equalsIgnoreCase("texture_t")){
													
							if(tex2d == null)
								tex2d = new TexCoord2f(0,0);
													
							tex2d.y = line.get(0).floatValue();

							line.remove(0);
						}else if(plyProp.name.equalsIgnoreCase("red")){
													
							if(col == null)
								col = new Color3f(0,0,0);
													
							col.x = line.get(0).floatValue();
		
							line.remove(0);							
							// PLY_UCHAR is treated as an integer colour channel in 0..255 and scaled
							// to 0..1, e.g. 128 becomes about 0.502; other types are taken as
							// already normalised.
							if(type==PLYParser.PLY_UCHAR)
								col.x/=255.0f;
							
						}else if(plyProp.name.equalsIgnoreCase("green")){
													
							if(col == null)
								col = new Color3f(0,0,0);
													
							col.y = line.get(0).floatValue();
							
							line.remove(0);
							if(type==PLYParser.PLY_UCHAR)
								col.y/=255.0f;
						
						}else if(plyProp.name.equalsIgnoreCase("blue")){
													
							if(col == null)
								col = new Color3f(0,0,0);
													
							col.z = line.get(0).floatValue();
							
							line.remove(0);
							if(type==PLYParser.PLY_UCHAR)
								col.z/=255.0f;
						
						}							

						else{
							// An unrecognised vertex property still consumes its value, which
							// keeps the next property aligned with the front of the row.
							line.remove(0);
						}
					}else if(plyElem.elementName.equalsIgnoreCase("vertex_indices") || plyElem.elementName.equalsIgnoreCase("face") ||
							plyElem.elementName.contains("grid")){
						
						/* save off the index array */							
						for(int j=0; j<line.size(); j++)
							indices.add(new Integer(line.get(j).intValue())); 																			
					}
				}

				// handle the remaining type arrays 
				if(col!=null){
					// Each finished row appends its objects and resets the holders to null.
					// Without the reset, the next row would overwrite an object that is already
					// stored in the list.
					colorList.add(col);
					col = null;
				}				
				if(vert!=null){
					vertexList.add(vert);
					vert = null;
				}
				if(norm!=null){
					normalList.add(norm);
					norm = null;
				}
				if(tex2d!=null){
					texList.add(tex2d);
					tex2d = null;
				}									

				// A face of three or more indices is fanned into triangles, so [0,1,2,3] adds
				// 0,1,2,0,2,3. Two indices form a line, one forms a point, and an empty list adds
				// nothing.
				if(indices.size()>2){
					triangleIndexList.addAll(convertToTriangles(indices));
					indices.clear();
				}else if(indices.size()==2){
					lineIndexList.addAll(indices);
					indices.clear();
				}else if(indices.size()==1){
					pointIndexList.addAll(indices);
					indices.clear();
				}								
			}		
			indexOffset += numElems;
		}	
		
		// for the special case where no face (no face element, or one with no entries) gave
		// indices- only points were specified in the 'vertex' element
		if(triangleIndexList.isEmpty() && lineIndexList.isEmpty() && pointIndexList.isEmpty()){
			// With no face data at all, every vertex becomes a point in the point branch below.
			plyPointFileFlag = true;
		}
		if(triangleIndexList.size()>0){
			
			// NORMALS is always requested for triangles, because the normals are either copied
			// from the file or generated below.
			int geometryFlags = IndexedGeometryArray.COORDINATES | IndexedGeometryArray.NORMALS;			
			// A per-vertex attribute is used only when there is exactly one per vertex; a partial
			// list is left out of the format entirely.
			if(colorList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.COLOR_3;			
			if(texList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.TEXTURE_COORDINATE_2;				
			
			igeom = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.TRIANGLE_ARRAY, 
					vertexList.size(), triangleIndexList.size(), geometryFlags);
			igeom.setCoordinates(0, vertexList.toArray(new Point3f[0]));
			int[] indicies = new int[triangleIndexList.size()];
			for(int j=0; j<indicies.length; j++)
				indicies[j] = triangleIndexList.get(j);
			// The same index array serves coordinates, colours, texture coordinates and normals,
			// since each attribute list is per vertex and in vertex order.
			igeom.setCoordinateIndices(0, indicies);
				
			if(colorList.size()==vertexList.size()){
				igeom.setColors(0, colorList.toArray(new Color3f[0]));
				igeom.setColorIndices(0, indicies);
			}
				
			if(texList.size()==vertexList.size()){
				igeom.setTextureCoordinates(0, 0, texList.toArray(new TexCoord2f[0]));
				igeom.setTextureCoordinateIndices(0, 0, indicies);
			}				
							
			if(normalList.size()==vertexList.size()){
				igeom.setNormals(0, normalList.toArray(new Vector3f[0]));			
				igeom.setNormalIndices(0, indicies);
			}else
				// generate normals 
				igeom = Java3DGeometryUtils.generateIndexedNormals(igeom);				
			
			Java3DUtils.setStandardPermissions(bg);
			DynamicShape3D shape = new DynamicShape3D();
			Java3DUtils.setStandardPermissions(shape);				
		
			Appearance a = Java3DGeometryUtils.defaultAppearance();
			Java3DUtils.setStandardPermissions(a);
			shape.setAppearance(a);	
			shape.setGeometry(igeom);
				
			// Triangles, lines and points each get their own shape in bg, so bg can hold up to
			// three children, in that order.
			bg.addChild(shape);
		}
		
		if(lineIndexList.size()>0){
			// the line case
			
			int geometryFlags = IndexedGeometryArray.COORDINATES;			
			if(normalList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.NORMALS;
			if(colorList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.COLOR_3;			
			if(texList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.TEXTURE_COORDINATE_2;				
			
			igeom = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.LINE_ARRAY, 
					vertexList.size(), lineIndexList.size(), geometryFlags);
			igeom.setCoordinates(0, vertexList.toArray(new Point3f[0]));
			
			int[] indicies = new int[lineIndexList.size()];
			for(int j=0; j<indicies.length; j++)
				indicies[j] = lineIndexList.get(j);
			igeom.setCoordinateIndices(0, indicies);
				
			if(colorList.size()==vertexList.size()){
				igeom.setColors(0, colorList.toArray(new Color3f[0]));
				igeom.setColorIndices(0, indicies);
			}
				
			if(texList.size()==vertexList.size()){
				igeom.setTextureCoordinates(0, 0, texList.toArray(new TexCoord2f[0]));
				igeom.setTextureCoordinateIndices(0, 0, indicies);
			}				
							
			if(normalList.size()==vertexList.size()){
				igeom.setNormals(0, normalList.toArray(new Vector3f[0]));			
				igeom.setNormalIndices(0, indicies);
			}				
				
			Java3DUtils.setStandardPermissions(bg);				
			DynamicShape3D shape = new DynamicShape3D();
			Java3DUtils.setStandardPermissions(shape);
							
			Appearance a = Java3DGeometryUtils.defaultAppearance();
			Java3DUtils.setStandardPermissions(a);
			shape.setAppearance(a);	
			shape.setGeometry(igeom);
				
			bg.addChild(shape);
		}
		
		if(pointIndexList.size()>0 || plyPointFileFlag){			
			// Adds indices 0..n-1 for n vertices, so each vertex is drawn exactly once.
			if(plyPointFileFlag){
				// PLY files which indicate that only a 'vertex' element is specified
				for(int j=0; j<vertexList.size(); j++)
					pointIndexList.add(new Integer(j));				
			}			
					
			int geometryFlags = IndexedGeometryArray.COORDINATES;			
			if(normalList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.NORMALS;
			if(colorList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.COLOR_3;			
			if(texList.size()==vertexList.size())
				geometryFlags |= IndexedGeometryArray.TEXTURE_COORDINATE_2;				
								
			igeom = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.POINT_ARRAY, 
					vertexList.size(), pointIndexList.size(), geometryFlags);
			igeom.setCoordinates(0, vertexList.toArray(new Point3f[0]));
			int[] indicies = new int[pointIndexList.size()];
			for(int j=0; j<indicies.length; j++)
				indicies[j] = pointIndexList.get(j);			
			igeom.setCoordinateIndices(0, indicies);
									
			if(colorList.size()==vertexList.size()){
				igeom.setColors(0, colorList.toArray(new Color3f[0]));
				igeom.setColorIndices(0, indicies);
			}
				
			if(texList.size()==vertexList.size()){
				igeom.setTextureCoordinates(0, 0, texList.toArray(new TexCoord2f[0]));
				igeom.setTextureCoordinateIndices(0, 0, indicies);
			}
							
			if(normalList.size()==vertexList.size()){
				igeom.setNormals(0, normalList.toArray(new Vector3f[0]));			
				igeom.setNormalIndices(0, indicies);				
			}
									
			Java3DUtils.setStandardPermissions(bg);
			DynamicShape3D shape = new DynamicShape3D();
			Java3DUtils.setStandardPermissions(shape);				
							
			Appearance a = Java3DGeometryUtils.defaultAppearance();
			Java3DUtils.setStandardPermissions(a);
			shape.setAppearance(a);	
			shape.setGeometry(igeom);
				
			bg.addChild(shape);											
		}
		
        return bg;
	}
	
	/**
	 * Repeats a pass over regions of equal colour: every region under 100 vertices has each vertex
	 * recoloured to the pure red, green or blue most common among its neighbours outside the
	 * region, with red on ties. The passes stop once no region under 100 remains or a pass
	 * changes no colour. The red indices
	 * are then offered for saving as a one-column matrix.
	 */
	public static ArrayList<Color3f> segmentColor(ArrayList<Color3f> all, IndexedGeometryArray igeom){		
		
		ArrayList<ArrayList> selectionSet = new ArrayList<ArrayList>();
		ArrayList<Color3f> colorSegList = new ArrayList<Color3f>();
		// The mesh graph built from igeom supplies each vertex's neighbours and the
		// contiguous-region search.
		MeshGraph mg = new DefaultMeshGraph(igeom);
		
		HashSet hs = new HashSet(); 
		 
		
		Set group= new HashSet();
		HashSet redSet = new HashSet();;
		HashSet greenSet = new HashSet();
		HashSet blueSet = new HashSet();
		
		int flag=0;
		boolean changed=false;
		int indexCount = igeom.getIndexCount();
	
		Color3f color = new Color3f();
		Color3f colorR = new Color3f();
		Color3f colorB = new Color3f();
		Color3f colorG =  new Color3f();
		
		// Pure reference colours. Regions and the final sets compare against these exactly, so a
		// vertex whose colour differs even slightly matches none of them.
		colorR.x=(float) 1.0;
		colorR.y=0;
		colorR.z=0;
		
		colorG.x=(float) 0;
		colorG.y=(float) 1.0;
		colorG.z=0;
		
		colorB.x=(float) 0;
		colorB.y=(float) 0;
		colorB.z=(float) 1.0;
	
		// collect the color indices referenced by the geometry into the hash set
		for(int cIndex=0; cIndex<indexCount;cIndex++){	
			
			// The colour indices referenced by the geometry, with duplicates removed by the set,
			// are the vertices over which regions are searched; where getSurface set the colours,
			// these equal the coordinate indices.
			int cVal = igeom.getColorIndex(cIndex);
			hs.add(cVal);
		
		}
		
		
		// Works only as an equality test: it gives 0 when both arguments are equal Color3f values,
		// 1 when they differ, and 0 when either is not a Color3f. It does not define an ordering.
		Comparator comparePointsColors = new Comparator() {
			
			
			public int compare(Object o1, Object o2) {
				
				int flag=0;
				if (o1 instanceof Color3f && o2 instanceof Color3f ){
					
					if (((Color3f) o1).equals((Color3f) o2)){
						
						flag=0;
						
					}else flag=1;
					
				}	
				
				return flag; 
			}
			
			public boolean equals(Object o2) {
				
				return false;
				
			}
			
		};
		
		// The first region search runs before the loop, so each pass works on the regions found by
		// the previous search.
		selectionSet= mg.findContiguousSelections(hs, all,null, comparePointsColors);
		
		do {

			for (int i=0; i<selectionSet.size(); i++){
 			
				// For example, a region of 99 vertices is recoloured, while one of 100 is kept.
				if (selectionSet.get(i).size()<100){ // Number of points to be counted as isolated and not a part of contiguous selections
				
					group.clear();
				
					// The region is copied into a set so that each neighbour's membership check is
					// quick.
					for (int selectIndex=0; selectIndex<selectionSet.get(i).size(); selectIndex++){
						
						group.add(selectionSet.get(i).get(selectIndex));
						
					}
		
					for(Iterator<Integer> it=group.iterator();it.hasNext();){
						
						int index=it.next();
						// Keeps a copy of the old colour so the code can tell, after recolouring,
						// whether this pass changed anything.
						color.x=all.get(index).x;
						color.y=all.get(index).y;
						color.z=all.get(index).z;
				
						GraphNode node_i = null;
						node_i=mg.getNode(index);
						
						if(node_i ==null){
							System.out.println("Fatal error in findContiguousSelections()!");
							// A vertex that is missing from the graph ends the whole process
							// through System.exit.
							System.exit(0);
						
						}
						int numR=0;
						int numG=0;
						int numB=0;
						GraphNode neighbors[] = node_i.getDestinations();
					
						for (int j=0;j<neighbors.length;j++){
							
							int neighborIndex=neighbors[j].getIndex();
							
							// Neighbours inside the region are skipped, so only the region's
							// border votes. Because all is edited in place, a neighbour recoloured
							// earlier in this pass votes with its new colour.
							if (!(group.contains(neighborIndex))){
								
								Color3f colorNgbr = new Color3f();
							
								colorNgbr.x=all.get(neighborIndex).x;
								colorNgbr.y=all.get(neighborIndex).y;
								colorNgbr.z=all.get(neighborIndex).z;
							
								// A neighbour counts toward at most one colour, and a neighbour of
								// any other colour counts toward none.
								if(comparePointsColors.compare(colorR, colorNgbr)==0){
								
									numR++;
								
								}
								if(comparePointsColors.compare(colorB, colorNgbr)==0){
								
									numB++;
								
								}
								if(comparePointsColors.compare(colorG, colorNgbr)==0){
								
									numG++;
								
								}
								
							}
							
						}
						
						// A colour wins only with a strict majority over both others. For example,
						// red 2, green 2, blue 0 is a tie and falls to red, as does a vertex with
						// no outside neighbours.
						if(numR>numG && numR>numB){
							
							all.get(index).x=(float) 1.0;
							all.get(index).y=0;
							all.get(index).z=0;
							
							System.out.println("the index"+index+"is colored red");
						
						}else if(numG>numR && numG>numB){
							
								all.get(index).x=0;
								all.get(index).y=(float) 1.0;
								all.get(index).z=0;
								
								System.out.println("the index"+index+"is colored Green");
						
						}else if(numB>numG && numB>numR){
							
								all.get(index).x=0;
								all.get(index).y=0;
								all.get(index).z=(float)1.0;

								System.out.println("the index"+index+"is colored Blue");
						
						}else{
							
							all.get(index).x=(float) 1.0;
							all.get(index).y=0;
							all.get(index).z=0;
							
							System.out.println("the index"+index+"is colored Random Red");
						}
						// Compares values with the saved copy; a single change anywhere in the
						// pass keeps the loop eligible to run again.
						if(!color.equals(all.get(index)))
							changed=true;
							
					}
						
					
					
				}
				System.out.println("Selection[" + i + "] is of size " + selectionSet.get(i).size());
				
			}
			
			// Regions are searched again on the updated colours to decide whether another pass is
			// needed.
			selectionSet= mg.findContiguousSelections(hs, all,null, comparePointsColors);
		
			for (int i=0; i<selectionSet.size(); i++){	
				
				if (selectionSet.get(i).size()<100){
					
					flag=1;
					break;	
					
				}else flag=0;
				
			}
			
			// A pass that changed nothing ends the loop even if small regions remain, which stops
			// regions that can no longer change from repeating the loop forever.
			if(!changed)
				flag=0;
			changed=false;
		}while(flag==1);
		
		Color3f colorAll = new Color3f();
		// Every entry of all is classified, not only the indices the geometry references; a colour
		// other than the three pure ones joins no set.
		for(int iAll=0; iAll<all.size();iAll++){
			
			colorAll.x=all.get(iAll).x;
			colorAll.y=all.get(iAll).y;
			colorAll.z=all.get(iAll).z;
			
			if(comparePointsColors.compare(colorR, colorAll)==0){
				
				redSet.add(iAll);
		
			}
			if(comparePointsColors.compare(colorB, colorAll)==0){
				
				blueSet.add(iAll);
		
			}
			if(comparePointsColors.compare(colorG, colorAll)==0){
				
				greenSet.add(iAll);
		
			}	
			
		}
		
		// The static lists are cleared and refilled on each run, so entry 0, read by the matrix
		// below, is the current run's red set.
		selectedRedIndices.clear();
		selectedBlueIndices.clear();
		selectedGreenIndices.clear();
		selectedRedIndices.add(redSet);
		selectedBlueIndices.add(blueSet);
		selectedGreenIndices.add(greenSet);
		
		
		System.out.println("redSet.size()"+ redSet.size());
		System.out.println("greenSet.size()"+ greenSet.size());
		System.out.println("blueSet.size()"+ blueSet.size());
		
	
        // One row per red vertex index and a single column; rows follow the HashSet's iteration
        // order, not ascending index order.
        Matrix redMatrix = new Matrix(selectedRedIndices.get(0).size(), 1);
		
		
		int count=0;
		for (Iterator iter = selectedRedIndices.get(0).iterator();iter.hasNext();) {
			
			int redIndex = (Integer) iter.next();			
			redMatrix.data[count][0] = redIndex;			
			count++;
			
		}
	
    	JFileChooser saveFileChooser = RenderFrame.getStandardFileChooser();

		// Cancelling the dialog skips the save; the recolouring is kept either way.
		int returnVal = saveFileChooser.showSaveDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			System.out.println("You chose to save to this file: "+ saveFileChooser.getSelectedFile().getName());			

			try{
			
				saveFileChooser.getSelectedFile().getPath();    
				String filename = saveFileChooser.getSelectedFile().getPath();
				
				File myNewFile = new File(filename);    			
				FileOutputStream ostream = new FileOutputStream(myNewFile);
					
				// Writes the matrix under the variable name redIndices in the MatrixStream
				// script-compatible format.
				MatrixStream.matlabscriptCompatibleWrite(ostream, "redIndices", redMatrix);
				
				ostream.close();			
				
			}catch(Exception exp){				
					
				// Save failures are printed and swallowed, so the method still returns the
				// recoloured list.
				System.out.println(exp);			
				exp.printStackTrace();			
			}			
		}		
		
			

		// Returns the same list it received, edited in place.
		return all;		
		
	}

    public void test(){
	new Comparator() {
		
		
		public int compare(Object o1, Object o2) {
			
			int flag=0;
			if (o1 instanceof Color3f && o2 instanceof Color3f ){
				
				if (((Color3f) o1).equals((Color3f) o2)){
					
					flag=0;
					
				}else flag=1;
				
			}	
			
			return flag; 
		}
		
		public boolean equals(Object o2) {
			
			return false;
			
		}
		
		public int hashCode(){
			
			final int hash = 7;
			return hash;
		}
		
	};


    }
	
	/**
	 * Gives each vertex a pure colour by its hue and shows a three-series hue histogram. It reads
	 * range list entries 0, 1 and 3, so the list needs at least four entries. Colours are edited
	 * in place on colorList, and the same list is returned.
	 */
	public static ArrayList<Color3f> plotHistogram (ArrayList<Float> hueArray, PLYASCIIParser asciiParser, ArrayList<Color3f> colorList ){
		
		ArrayList<Integer> redCoorList = new ArrayList<Integer>();
		ArrayList<Integer> blueCoorList = new ArrayList<Integer>();
		ArrayList<Integer> greenCoorList = new ArrayList<Integer>();
		ArrayList<ArrayList> allCoorList = new ArrayList<ArrayList>();
		HistogramDataset Hdata = new HistogramDataset();
		
		double[] hueVector = PLYFileReader.getDistanceValueArray(hueArray);
		
		ArrayList<Double> periostealValues = new ArrayList<Double>();
		ArrayList<Double> endostealValues = new ArrayList<Double>(); 
		ArrayList<Double> fractureValues = new ArrayList<Double>();
			
		// With 100 bins over hue 0..1, each bin is 0.01 wide.
		final float maxHue = 1.0f;
		final float minHue = 0.0f;
		final int numBins=100;
		
		for(int hueIdx=0;hueIdx<hueVector.length;hueIdx++){
		 
			// Red band: hue strictly above 0 and below range 0's second RangeP value, or above
			// range 3's first RangeP value and up to 1. A hue of exactly 0, which RGBtoHSB gives
			// for any grey, is never red here.
			if((hueVector[hueIdx]>minHue && hueVector[hueIdx]<asciiParser.plyRangeList.get(0).RangeP.get(1).doubleValue()) 
					||((hueVector[hueIdx]>asciiParser.plyRangeList.get(3).RangeP.get(0).doubleValue())
							&& (hueVector[hueIdx]<=maxHue))){
				
				periostealValues.add(hueVector[hueIdx]);
				colorList.get(hueIdx).x=1;
				colorList.get(hueIdx).y=0;
				colorList.get(hueIdx).z=0;
				redCoorList.add(hueIdx);
			
			}else if(hueVector[hueIdx]>=asciiParser.plyRangeList.get(1).RangeF.get(0).doubleValue() &&
					hueVector[hueIdx]<asciiParser.plyRangeList.get(1).RangeF.get(1).doubleValue() ){
				
				// The fracture band is half-open, from range 1's first RangeF value inclusive to
				// its second exclusive. It is tested after red, so a hue in both bands stays red,
				// and these vertices become pure blue (0,0,1).
				fractureValues.add(hueVector[hueIdx]);
				colorList.get(hueIdx).x=0;
				colorList.get(hueIdx).y=0;
				colorList.get(hueIdx).z=1;
				
				greenCoorList.add(hueIdx);				
			
			}else{
				
				// Every other hue, including hues outside both bands and a hue of exactly 0
				// outside the fracture band, becomes pure green (0,1,0).
				endostealValues.add(hueVector[hueIdx]);
				colorList.get(hueIdx).x=0;
				colorList.get(hueIdx).y=1;
				colorList.get(hueIdx).z=0;
				
				blueCoorList.add(hueIdx);
				
				}
					
		}		
		
		double[] periostealVals = toNativeDoubleArray(periostealValues);
		double[] endostealVals = toNativeDoubleArray(endostealValues);
		double[] fractureVals = toNativeDoubleArray(fractureValues);

		
		allCoorList.add(redCoorList);
		allCoorList.add(greenCoorList);
		allCoorList.add(blueCoorList);
		
		
		// Each series is binned separately into the same 100 bins, so the three bands appear side
		// by side on one axis.
		Hdata.addSeries("Periosteal", periostealVals, numBins , minHue , maxHue);
		Hdata.addSeries("Fractured", fractureVals, numBins , minHue , maxHue);
		Hdata.addSeries("Endosteal", endostealVals, numBins , minHue , maxHue);

		JFreeChart chart = ChartFactory.createHistogram("Hue histogram", "Hue Range", "Number of Surface Points",
                Hdata, PlotOrientation.VERTICAL, true, true, true);
		
		ChartFrame frame= new ChartFrame("Hue Plot", chart);
		ChartPanel cPanel = new ChartPanel(chart);
		
		frame.getContentPane().add(cPanel);
		frame.pack();
		// The frame is shown without blocking, so the method returns while the chart stays open.
		frame.setVisible(true);
		
		return colorList;
		
	}
	

	/**
	 * Unboxes the values in list order; a null element would throw NullPointerException during
	 * unboxing.
	 */
	private static double[] toNativeDoubleArray(ArrayList<Double> doubleArr) {
        
		double[] doubleVals = new double[doubleArr.size()];
		Double[] doubleDVals = doubleArr.toArray(new Double[0]);
		
		for(int tmpIdx = 0; tmpIdx < doubleDVals.length; tmpIdx++)
			doubleVals[tmpIdx] = doubleDVals[tmpIdx];
		return doubleVals;
    }

	// Converts the hue list to a double array
	public static double[] getDistanceValueArray(ArrayList<Float> org_hueArray) {

		
		// Widening float to double is exact, so the hues keep their values.
		double[] hueV= new double[org_hueArray.size()];
		for (int i=0; i<org_hueArray.size(); i++){
			
			hueV[i]=org_hueArray.get(i);
			
		}

		return hueV;

	}
	
	/**
	 * Returns only the hue, in sixths of the colour wheel rather than 0..1 or degrees, and without
	 * wrapping. For example, (1,0,0.5) gives -0.5 and (0,1,0) gives 2.
	 */
	public static float convertRGBtoHSV1(float r, float g, float b){
	
		
		float h=0;
		float s=0;
		float v=0;
		float[] hsv=null;
		float max = r > g ? r : g;
		max = max > b ? max : b;
		float min = r < g ? r : g;
		min = min < b ? min : b;
		v=max;
		// Black gives NaN. So does any grey with max above 0, such as (0.5,0.5,0.5), because delta
		// is 0 and (g-b)/delta becomes 0/0.
		if (max==0){
			s=0;
			h=Float.NaN;
		}else{
			
			float delta = max-min;
			s=delta/max;
			
			if(r==max){
				
				h= (g - b)/delta; // between yellow & magenta
				
			}else if(g==max){
				
				h=2+(b-r)/delta; //between cyan & yellow
				
			}else if(b==max){
				
				h=4+(r-g)/delta; //between magenta & cyan
				
			}
		
		}
		return h;
		
	}
	
	public static ArrayList<ArrayList>  Identifycolor (ArrayList<Point3f> coordIdxList, ArrayList<Color3f> colorIdxList){
	
		
		ArrayList<ArrayList> newColorList= new ArrayList<ArrayList>();
		ArrayList<Integer> RedCoorList = new ArrayList<Integer>();
		ArrayList<Integer> BlueCoorList = new ArrayList<Integer>();
		ArrayList<Integer> GreenCoorList = new ArrayList<Integer>();
		ArrayList<Integer> WhiteCoorList = new ArrayList<Integer>();
		ArrayList<Integer> UnIdentifiedCoorList = new ArrayList<Integer>();
		
		
		for (int size=0; size<coordIdxList.size(); size++){
		
			if(colorIdxList.get(size).x>0.5 && colorIdxList.get(size).y<0.5 && colorIdxList.get(size).z<0.5){
				
				RedCoorList.add(size);
				
			}else if(colorIdxList.get(size).x<0.5 && colorIdxList.get(size).y>0.5 && colorIdxList.get(size).z<0.5){
				
				GreenCoorList.add(size);
		
			}else if(colorIdxList.get(size).x<0.5 && colorIdxList.get(size).y<0.5 && colorIdxList.get(size).z>0.5){
				
				BlueCoorList.add(size);
		
			}else if(colorIdxList.get(size).x>0.9 && colorIdxList.get(size).y>0.9 && colorIdxList.get(size).z>0.9){
				
				WhiteCoorList.add(size);
		
			}else{
			
				UnIdentifiedCoorList.add(size);
			
			}
			
		}
		
		
		return newColorList;
		
	}
	
	
	
	/**
	 * Fan-triangulates one polygon around its first index: n indices give n-2 triangles, so
	 * [a,b,c,d,e] gives (a,b,c),(a,c,d),(a,d,e). Fewer than three indices give an empty list.
	 */
	public static ArrayList<Integer> convertToTriangles(ArrayList<Integer> coordIdxList){
		
		
		ArrayList newCoordIdxList= new ArrayList();
		int baseVertex=0;
		int faceSize=coordIdxList.size();		

		for (int v=0; v<faceSize-2; v++ ){
			
			newCoordIdxList.add(coordIdxList.get(baseVertex));
			newCoordIdxList.add(coordIdxList.get(baseVertex+v+1));
			newCoordIdxList.add(coordIdxList.get(baseVertex+v+2));
			
			
		}
		baseVertex=baseVertex+faceSize;
		
		return newCoordIdxList;
		
	}
	
	/**
	 * Reads the header and body from one stream and returns getSurface's group, segmented when the
	 * header listed threshold ranges. The segmentation step returns null if the group has no
	 * indexed geometry.
	 */
	public static BranchGroup PLYReadScene(InputStream stream)
	throws IOException, FileNotFoundException
    {	    
       
    	
    	PLYASCIIParser asciiParser = new PLYASCIIParser();
    	
    	byte[] keywordBuffer = 
    	{'e', 'n', 'd', '_', 'h', 'e', 'a', 'd', 'e', 'r'};
    	byte[] strBytes = new byte[keywordBuffer.length];
    	byte headerByte = 0x0;
    	ArrayList<Byte> byteList = new ArrayList<Byte>();
    	
    	// locate the byte that signals the end of the header
    	boolean endHeaderFound = false;
    	do
    	{
    		// Reads one byte at a time so that nothing past the header is consumed before the body
    		// parser takes over.
    		int readByte = stream.read();
    		if(readByte == -1)
    			throw new IOException("Unexpected end of stream before end_header");
    		headerByte = (byte)readByte; 
    		byteList.add(new Byte(headerByte));                                     

    		// Once ten bytes are held, the last ten are compared with end_header. A mismatch
    		// breaks out early, and only a full match leaves bufPos at 10.
    		if(byteList.size() >= keywordBuffer.length)
        	{                            
				int bufPos = 0;

    			for(int i = byteList.size() - keywordBuffer.length; i < byteList.size(); i++)
        		{
		    		strBytes[bufPos] = (byteList.get(i)).byteValue();              
		    		if(strBytes[bufPos] != keywordBuffer[bufPos])
		    			break;

		    		bufPos++;
    			}
   
				// found "end_header"                                           
    			if(bufPos == keywordBuffer.length)
        		{                                                                                       
					endHeaderFound = true;
        		}

    		}
		}while(!endHeaderFound);

		// scroll to next line feed
		do                                                                
		{                         
			// Skipping to the line feed leaves the stream at the first body byte. With a CRLF line
			// end the CR is skipped too, and end of stream simply stops the skip.
			int readByte = stream.read();
			if(readByte == -1)
				break;
			headerByte = (byte)readByte;  
		}while(headerByte != 0x0A);

		// create a dummy stream to use in header parser                    
		Byte[] headerByteObjectArr = byteList.toArray(new Byte[0]);
		byte[] headerBytes = new byte[headerByteObjectArr.length];                      
		for(int i = 0; i < headerByteObjectArr.length; i++)                             
			headerBytes[i] = headerByteObjectArr[i]; 

		// The header parser gets only the collected bytes, which end with end_header and do not
		// include its line end.
		ByteArrayInputStream headerByteStream = new ByteArrayInputStream(headerBytes);  

		// now let the PLYASCIIParser parse the header                      
		ArrayList plyElementList = asciiParser.parseHeader(headerByteStream);
		
		// parse the body
		ArrayList elementList;                        
		// ASCII bodies are read through an InputStreamReader using the platform default charset;
		// binary bodies use the endianness the header declared.
		if(asciiParser.bodyIsASCII())                                     
			elementList = asciiParser.parseBody(new InputStreamReader(stream));                                                        
		else                                                                    
		{                                                                       
			boolean littleEndian = asciiParser.bodyIsLittleEndian();                                         
			PLYBinaryParser binParser = new PLYBinaryParser(littleEndian);                                   
			elementList = binParser.parseBody(plyElementList, stream);            
		} 
    	

    	// construct the surface	
    	BranchGroup bg = getSurface(plyElementList, elementList, asciiParser);    	
    	// Segmentation runs only when ranges were parsed, and segmentSurfaceByThresholds then asks
    	// the user before recolouring.
    	if ( !(asciiParser.plyRangeList.isEmpty())){
    		
    		bg=PLYFileReader.segmentSurfaceByThresholds(bg, plyElementList , elementList , asciiParser);
    		
    	}    	
    	

		return bg; 
			
    }
	
	/**
	 * Consumes a PLY stream using the same header scan, line-end skip and body dispatch as
	 * PLYReadScene.
	 */
	public PLYFileReader(InputStream stream)
    throws IOException, FileNotFoundException
	{	    
       
    	
    	PLYASCIIParser asciiParser = new PLYASCIIParser();
    	
    	byte[] keywordBuffer = 
    	{'e', 'n', 'd', '_', 'h', 'e', 'a', 'd', 'e', 'r'};
    	byte[] strBytes = new byte[keywordBuffer.length];
    	byte headerByte = 0x0;
    	ArrayList<Byte> byteList = new ArrayList<Byte>();
    	
    	// locate the byte that signals the end of the header
    	boolean endHeaderFound = false;
    	do
    	{
    		int readByte = stream.read();
    		if(readByte == -1)
    			throw new IOException("Unexpected end of stream before end_header");
    		headerByte = (byte)readByte; 
    		byteList.add(new Byte(headerByte));                                     

    		if(byteList.size() >= keywordBuffer.length)
        	{                            
				int bufPos = 0;

    			for(int i = byteList.size() - keywordBuffer.length; i < byteList.size(); i++)
        		{
		    		strBytes[bufPos] = (byteList.get(i)).byteValue();              
		    		if(strBytes[bufPos] != keywordBuffer[bufPos])
		    			break;

		    		bufPos++;
    			}
   
				// found "end_header"                                           
    			if(bufPos == keywordBuffer.length)
        		{                                                                                       
					endHeaderFound = true;
        		}

    		}
		}while(!endHeaderFound);

		// scroll to next line feed
		do                                                                
		{                         
			int readByte = stream.read();
			if(readByte == -1)
				break;
			headerByte = (byte)readByte;  
		}while(headerByte != 0x0A);

		// create a dummy stream to use in header parser                    
		Byte[] headerByteObjectArr = byteList.toArray(new Byte[0]);
		byte[] headerBytes = new byte[headerByteObjectArr.length];                      
		for(int i = 0; i < headerByteObjectArr.length; i++)                             
			headerBytes[i] = headerByteObjectArr[i]; 

		ByteArrayInputStream headerByteStream = new ByteArrayInputStream(headerBytes);  

		// now let the PLYASCIIParser parse the header                      
		ArrayList plyElementList = asciiParser.parseHeader(headerByteStream);
		
		// parse the body     
		if(asciiParser.bodyIsASCII())                                     
			asciiParser.parseBody(new InputStreamReader(stream));                                                        
		else                                                                    
		{                                                                       
			boolean littleEndian = asciiParser.bodyIsLittleEndian();                                         
			PLYBinaryParser binParser = new PLYBinaryParser(littleEndian);                                   
			binParser.parseBody(plyElementList, stream);            
		} 
		
	}
	public PLYFileReader(URL url, Component parentComponent)
    throws InterruptedIOException, IOException, FileNotFoundException
	{	    
       
    	
    	PLYASCIIParser asciiParser = new PLYASCIIParser();
    	
    	
	}
	
	/**
	 * Delegates through the file's URL form to the URL-and-component constructor.
	 */
	public PLYFileReader(File file, Component parentComponent)
    throws InterruptedIOException, IOException, FileNotFoundException
	{
		this(file.toURL(), parentComponent);
	}

	/**
	 * As with the single-argument string form, fileName must be a URL string with a protocol, or
	 * new URL throws MalformedURLException.
	 */
	public PLYFileReader(String fileName, Component parentComponent)
    throws InterruptedIOException, IOException, FileNotFoundException
	{
		this(new URL(fileName), parentComponent);        
	}
}
