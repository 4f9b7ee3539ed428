/*
 * Converts a Java 3D scene graph into IDTF text on an output stream, and writes a companion LaTeX
 * file that embeds the matching .u3d file. saveScene writes the header, then walks the branch
 * group once to emit a NODE block for each shape, view platform and light. It walks the tree four
 * more times to emit RESOURCE_LIST blocks for node resources, shaders, materials and textures in
 * that order, and finally writes the SHADING modifiers that writeSHADER_RESOURCE queued along the
 * way. All text passes through out(), which tracks indentation through indentLevel and indentFlag.
 * Object names come from hash codes cached in maps, so an object gets the same name in every pass.
 */
package loaders.idtf;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Leaf;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Morph;
import javax.media.j3d.Node;
import javax.media.j3d.PointLight;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import utils.Java3DGeometryUtils;

/** Limitations: does not save animation resources
 *  does not save sound object 
 *  does not save joint objects
 *  does not save bone objects
 *  does not save geometry modifier objects
 *  does not save lod modifier objects
 *  does not save bone weight modifier objects
 */

public class IDTFFileWriter {
    /**
     * Sentinel results of the classifier methods. They are negative, so they can never clash with
     * the positive node, resource and model codes below, and every caller returns early on
     * INVALID_TYPE or NODE_IGNORED.
     */
    public final static int INVALID_TYPE = -1;
    public final static int TYPE_NO_RESOURCE = -2;
    public final static int NODE_IGNORED = -3;

    /**
     * Codes returned by getNodeType; writeNODE_DATA turns each into the quoted node kind.
     * getNodeType maps Group nodes to NODE_IGNORED, so it only ever returns the model, view and
     * light codes.
     */
    public final static int NODE_TYPE_MODEL = 1;
    public final static int NODE_TYPE_VIEW = 2;
    public final static int NODE_TYPE_LIGHT = 3;
    public final static int NODE_TYPE_GROUP = 4;

    /**
     * Codes returned by getResourceType for each stage. getResourceName adds the code to the
     * object's hash code, so one shape gets a different name in each stage: a shape whose hash
     * code is 1000 is resource_1007_7 as a model and resource_1008_8 as a shader.
     */
    public final static int RESOURCE_TYPE_VIEW = 5;
    public final static int RESOURCE_TYPE_LIGHT = 6;
    public final static int RESOURCE_TYPE_MODEL = 7;
    public final static int RESOURCE_TYPE_SHADER = 8;
    public final static int RESOURCE_TYPE_MATERIAL = 9;
    public final static int RESOURCE_TYPE_TEXTURE = 10;
    public final static int RESOURCE_TYPE_MOTION = 11;

    /**
     * Codes returned by getModelType, which picks the writer for one geometry of a Shape3D.
     */
    public final static int RESOURCE_MODEL_TYPE_MESH = 12;
    public final static int RESOURCE_MODEL_TYPE_POINT_SET = 13;
    public final static int RESOURCE_MODEL_TYPE_LINE_SET = 14;

    /**
     * Written first by both saveScene and saveGeometry, before any other block.
     */
    public final static String IDTF_HEADER = "FILE_FORMAT \"IDTF\"\nFORMAT_VERSION 100\n";

    /**
     * Written as the parent of every node, as the root node of the single view pass, and as the
     * default texture name, where it stands for the IDTF world root.
     */
    public final static String ROOT_NODE_NAME = "<NULL>";

    public final static String WSPC = " ";
    /**
     * Brace tokens of the same shape as the lines open() and close() write; those two methods also
     * change indentLevel, which these strings do not.
     */
    public final static String OPEN = " {\n";
    public final static String CLOSE = "}\n";

    /*
     * Resource writing stages, in the order they are written
     */
    public final static int NODE_RESOURCES_STAGE = 1;
    /**
     * getResourceType decides, for each stage, which node classes produce a resource. saveScene
     * passes the first four stages in this order.
     */
    public final static int SHADER_RESOURCES_STAGE = 2;
    public final static int MATERIALS_RESOURCES_STAGE = 3;
    public final static int TEXTURES_RESOURCES_STAGE = 4;
    public final static int MOTION_RESOURCES_STAGE = 5;
    public final static int MODIFIERS_STAGE = 6;
    /**
     * When true, the mesh, line and point writers treat every geometry as having no per-vertex
     * colors. writeMATERIAL_RESOURCE then uses the first vertex color of the shape's first
     * geometry as the diffuse color instead. The field is public and not final, so a caller can
     * clear it on an instance before writing.
     */
    public boolean U3D_PER_VERTEX_COLOR_BUG_FIX = true;

    /**
     * Number of tabs that indent() writes at the start of each new line. open() raises it and
     * close() lowers it, so every open() needs a matching close() for the nesting and the braces
     * to line up.
     */
    int indentLevel = 0;
    /**
     * Stem for the generated file names. The static saveScene sets it to the filename up to its
     * first dot, and writeLaTeXFile and writeTEXTURE_RESOURCE build file names from it.
     */
    String basefilename = null;

    /**
     * Destination of all IDTF text. It must be set before any write method runs: out() and
     * indent() catch only IOException, so a null stream throws NullPointerException.
     */
    OutputStream ostream = null;
    
    /**
     * Distance from the world origin to the last ViewPlatform that writeNODE_DATA visited.
     * writeLaTeXFile writes it as 3Droo, so it is only meaningful after saveScene has run.
     */
    float viewOffset = 0;

    float getViewOffset() {
    	return viewOffset;
    }
    
	/**
	 * Pairs a model resource name with the shader resource name to apply to it.
	 * writeSHADER_RESOURCE fills one in for each shader it writes, and saveScene emits them as
	 * MODIFIER blocks at the end.
	 */
	class ShadingModifier {
	    String resourceName;    	
	    String shaderName;    	
	}

    /**
     * Shading modifiers in the order their shaders were written. The shader pass fills this list
     * completely before saveScene reads it.
     */
    ArrayList<ShadingModifier> modifierList = new ArrayList<>();
    
    /**
     * Every float in the material, position, normal, color, texture coordinate and transform
     * output goes through this shared formatter.
     */
    String floatStr(float f){ return n2s.format(f);}

	/**
	 * Locale.ROOT makes the decimal separator always a period, whatever the default locale. The
	 * pattern keeps at least one integer digit and between one and eight fraction digits, with no
	 * grouping, so 1f prints as 1.0, 0.125f as 0.125 and 0.1f as 0.1.
	 */
	static DecimalFormat n2s = new DecimalFormat("#######0.0#######", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * The view passed to saveScene, kept for the rest of the write.
     */
    View view;
    
    /**
     * Writes one geometry through a fresh writer, then closes the stream. The instance
     * saveGeometry writes only the IDTF header, so the header is all that reaches the stream.
     */
    public static void saveGeometry(Geometry geom, int shapeIndex, Transform3D totalXForm, boolean transformed, OutputStream fos) throws IOException {
        IDTFFileWriter saveit = new IDTFFileWriter();
        saveit.setOutputStream(fos);
        saveit.saveGeometry(geom, shapeIndex, totalXForm, transformed);
        fos.close();
    }
    
    public void setOutputStream(OutputStream fos) {
        ostream = fos;
    }

    public void setBaseFilename(String bfname) {
        basefilename = bfname;
    }

    public String getBaseFilename() {
        return basefilename;
    }
    
    /**
     * Builds a LaTeX document that uses the movie15 package to embed basefilename.u3d, with
     * viewOffset as the 3Droo option. It writes the document to basefilename.tex, relative to the
     * working directory when the stem is relative. Call it after saveScene, because viewOffset is
     * set only while the nodes are written.
     */
    public static void writeLaTeXFile(IDTFFileWriter writer) {
    	String LATEX_FILENAME = writer.getBaseFilename() + ".tex";
    	String U3D_FILENAME = writer.getBaseFilename() + ".u3d";
    	
	  	// The toolbar, label and text options are fixed. Only the .u3d name and the 3Droo value
	  	// change from one call to the next, and the label named here is the one the movieref line
	  	// refers to.
	  	String movie = "\\documentclass[a4paper]{article}\n" +  
	  					"\\usepackage[3D]{movie15}\n" + 
	  					"\\usepackage[UKenglish]{babel}\n" + 
	  					"\\usepackage[colorlinks=true]{hyperref}\n" + 
	  					"\\begin{document}" + 
	  					"\n" + 
	  					"\\begin{center}" + 
	  					"\n" + 
	  					"\\includemovie[" + 
	  					"\n" + 
	  					"\tposter," +
	  					"\n" + 
	  					"\ttoolbar, %same as `controls'" + 
	  					"\n" + 
	  					"\tlabel=label," +
	  					"\n" + 
	  					"\ttext=" + U3D_FILENAME + ",\n" + 
	  					"\t3Droo=" + writer.getViewOffset() + ",\n" + 
	  					"\t3Dc2c=0 0 1" + ",\n" + 
	  					"\t3Dlights=Headlamp,\n" +
	  					"]{\\linewidth}{\\linewidth}{" + U3D_FILENAME + "}\n" + 
	  					"\\movieref[3Dcalculate=30]{label}{CLICK HERE TO CALCULATE POSITION}\n" + 
	  					"\\end{center}" + 
	  					"\n" + 
	  					"\\end{document}" + 
	  					"\n"; 
  // The try-with-resources block closes the file. Any exception while opening or writing it is
  // discarded, so the caller gets no error, and getBytes uses the platform default charset.
  try (FileOutputStream latexos = new FileOutputStream(LATEX_FILENAME)) {
    latexos.write(movie.getBytes());
  } catch (Exception ex) {}
    }

    /**
     * Writes a whole scene and its LaTeX companion, then closes the stream. The filename must
     * contain a dot, because substring with indexOf returning -1 throws
     * StringIndexOutOfBoundsException. With scene.idtf the stem is scene, giving scene.tex,
     * scene.u3d and texture images named scene_<hash>.tga. Only the first dot counts, so
     * my.scene.idtf gives the stem my.
     */
    public static void saveScene(View view, BranchGroup bg, OutputStream fos, String filename) throws IOException {
        IDTFFileWriter saveit = new IDTFFileWriter();
        saveit.setOutputStream(fos);
        saveit.setBaseFilename(filename.substring(0,filename.indexOf(".")));
        saveit.saveScene(view, bg);
        writeLaTeXFile(saveit);
        fos.close();
    }

    /**
     * The order of the passes is fixed. The node pass sets viewOffset. The shader pass must come
     * before the modifiers are written, because it fills modifierList. Each RESOURCE_LIST pass
     * walks the whole tree again, checking every node against its own stage.
     */
    public void saveScene(View view, BranchGroup bg) throws IOException {
        this.view = view;
        out(IDTF_HEADER);
        /* 
         * Shader resources may override the ID node resource in the sense that
         * ID node resources come before Shader resources in the list of resources
         * returned by writeRESOURCE_LIST().  
         */
        
        writeNODES(bg);
        // Each call is a full walk of the tree that writes only the resources getResourceType
        // accepts for that stage, such as models, views and lights here.
        writeNODE_RESOURCES(bg, NODE_RESOURCES_STAGE);
        writeNODE_RESOURCES(bg, SHADER_RESOURCES_STAGE);
        writeNODE_RESOURCES(bg, MATERIALS_RESOURCES_STAGE);
        writeNODE_RESOURCES(bg, TEXTURES_RESOURCES_STAGE);
        
        // ordering of modifiers is important and is dictated by the order in which they 
        // are added to the U3D file.
        // Write them in the same order they were discovered in the code
        for (int i = 0; i < modifierList.size(); i++) {
        	// Every entry is a ShadingModifier, so each one becomes a single MODIFIER block, in
        	// the order writeSHADER_RESOURCE added it.
        	if (modifierList.get(i) instanceof ShadingModifier)
        		writeSHADING_MODIFIER(modifierList.get(i));
        }
    }

    /**
     * Depth-first walk: a child group's descendants are written before the child itself, and the
     * root passed in is never written. writeNODE_DATA skips groups, so only shapes, view platforms
     * and lights produce NODE blocks.
     */
    private void writeNODES(Group g) {
        for (Enumeration nodeEnum=g.getAllChildren(); nodeEnum.hasMoreElements();) {
            Node n = (Node)(nodeEnum.nextElement());
            if (n instanceof Group) {
                writeNODES((Group)n);
            }
            writeNODE_DATA(n, NODE_RESOURCES_STAGE);
        }
    }

    /**
     * Post-order walk that writes a resource list for every node at the given stage. A child group
     * reaches writeRESOURCE_LIST twice, once at the end of its own recursion and once in this
     * loop. Groups classify as NODE_IGNORED at every stage, so neither call writes anything.
     */
    private void writeNODE_RESOURCES(Group g, int stage) {
        Node n = null;
        for (Enumeration nodeEnum=g.getAllChildren(); nodeEnum.hasMoreElements();) {
            n = (Node)(nodeEnum.nextElement());
            if (n instanceof Group) {
                writeNODE_RESOURCES((Group)n, stage);
                writeRESOURCE_LIST(n, stage);
            } else if (n instanceof  Leaf){
                writeRESOURCE_LIST(n, stage);
            }
        }
        writeRESOURCE_LIST(g, stage);
    }

    
    /**
     * Writes the IDTF header and nothing else; the geometry, index and transform arguments are not
     * read.
     */
    public void saveGeometry(Geometry geom, int shapeIndex, Transform3D totalXForm, boolean transformed) throws IOException {
        out(IDTF_HEADER);
    }

    /**
     * The trailing newline makes out() set indentFlag, so the next write starts with the current
     * indent.
     */
    void writeLine(String s) {
        out(s + "\n");
    }

    /**
     * Always false, so writeMETA_DATA returns at once and no META_DATA block is ever written.
     */
    boolean hasMetaData(Object obj) {
    	return false;
    }
    
    /**
     * Writes indentLevel tabs and swallows any IOException. A zero or negative level writes
     * nothing.
     */
    void indent() {
    	for (int i = 0; i < indentLevel; i++)
    		try {ostream.write("\t".getBytes());} catch (IOException ex) {}
    }
    
    /**
     * Puts the brace on the same line as the text just written by out(), for example NODE "MODEL"
     * {. It then deepens the indent for the lines inside the block.
     */
    void open() {
    	writeLine(" {");
    	indentLevel++;
    }

    /**
     * The level drops before the brace is written, so the closing brace lines up with the line
     * that opened the block.
     */
    void close() {
    	indentLevel--;
    	writeLine("}");
    }

    /**
     * True when the next write starts a new line and so needs the indent first.
     */
    boolean indentFlag = true;
    
    /**
     * The indent is written only at the start of a line, and the flag is set again only when a
     * string ends with a newline. At level 1, out("NODE ") writes a tab then NODE; the following
     * out("\"MODEL\"") adds no tab; open() ends the line and sets the flag. A newline in the
     * middle of a string does not indent the text after it.
     */
    void out(String s) {
    	if (indentFlag) {
    		indent();
    		indentFlag = false;
    	}
    	try {ostream.write(s.getBytes());} catch (IOException ex) {}
    	if (s.endsWith("\n"))
    		indentFlag = true;
    }
    
    /**
     * Shape3D, ViewPlatform and Light are distinct Java 3D leaf classes, so the order of the
     * checks does not change the result. Groups and Background nodes are skipped quietly; anything
     * else, such as a Behavior, prints a message to standard error and returns INVALID_TYPE, which
     * callers also skip.
     */
    int getNodeType(Node node) {
        if (node instanceof Shape3D) {
            return NODE_TYPE_MODEL;
        }
        if (node instanceof ViewPlatform) {
        	return NODE_TYPE_VIEW;
        }
        if (node instanceof Light) {
            return NODE_TYPE_LIGHT;
        }
        // This does not introduce a hierarchical grouping.
        // Therefore set transforms and ordering manually in shape nodes
        if (node instanceof Group) {
        	return NODE_IGNORED; 
        }
        // ignore background geometry for now
        if (node instanceof Background) {
        	return NODE_IGNORED; 
        }
        System.err.println("getNodeType() called on unsupported node having class " + node.getClass());
        return INVALID_TYPE;
    }
    
    /**
     * At a known stage, any class that stage does not handle returns NODE_IGNORED without a
     * message. The shader, material and texture stages accept every Shape3D, so each shape gets
     * one shader and one material resource. writeRESOURCE_LIST then drops shapes without a texture
     * from the texture stage. Stages outside the five listed print to standard error and return
     * INVALID_TYPE.
     */
    int getResourceType(Object resource, int stage) {
        if (stage == NODE_RESOURCES_STAGE) {
        	if (resource instanceof Shape3D) return RESOURCE_TYPE_MODEL;
        	if (resource instanceof ViewPlatform) return RESOURCE_TYPE_VIEW;
        	if (resource instanceof Light) return RESOURCE_TYPE_LIGHT;
        	return NODE_IGNORED; 
        } else if (stage == SHADER_RESOURCES_STAGE) {
        	if (resource instanceof Shape3D) return RESOURCE_TYPE_SHADER;
        	return NODE_IGNORED;
        } else if (stage == MATERIALS_RESOURCES_STAGE) {
        	if (resource instanceof Shape3D) return RESOURCE_TYPE_MATERIAL;
        	return NODE_IGNORED; 
        } else if (stage == TEXTURES_RESOURCES_STAGE) {
        	if (resource instanceof Shape3D) return RESOURCE_TYPE_TEXTURE;
        	return NODE_IGNORED; 
        } else if (stage == MOTION_RESOURCES_STAGE) {
        	if (resource instanceof Morph) return RESOURCE_TYPE_MOTION;
        	return NODE_IGNORED; 
        }
        System.err.println("getResourceType() called on unsupported object having class " + resource.getClass());
        return INVALID_TYPE;
    }
    
    
    /**
     * Only indexed triangle, line and point arrays are supported. Any other geometry, such as a
     * plain TriangleArray, prints a message and returns INVALID_TYPE, and writeMODEL_RESOURCE then
     * writes nothing inside that geometry's RESOURCE block.
     */
    int getModelType(Object resource) {
        if (resource instanceof IndexedTriangleArray) {
            return RESOURCE_MODEL_TYPE_MESH;
        }
        if (resource instanceof IndexedLineArray) {
            return RESOURCE_MODEL_TYPE_LINE_SET;
        }
        if (resource instanceof IndexedPointArray) {
            return RESOURCE_MODEL_TYPE_POINT_SET;
        }
        System.err.println("getModelType() called on unsupported object having class " + resource.getClass());
        return INVALID_TYPE;
    }
    
    /**
     * Maps a hash code to a node name. Names depend only on hashCode, so two distinct nodes with
     * the same hash code get the same name.
     */
    HashMap<Integer, String> nodeMap = new HashMap<>();
    String getNodeName(Node node) {
        String name = null;
        // The result is discarded; the call's only effect is the error message for an unsupported
        // node class.
        getNodeType(node);
        // Every Node is a SceneGraphObject, so any non-null node gets the name node_ followed by
        // its hash code, cached on first use.
        if (node instanceof SceneGraphObject) {
            int key = node.hashCode();
            if ( ( name = nodeMap.get(key) ) == null) {
              name = "node_" + key;
              nodeMap.put(key, name);
            }
        }
        return name;
    }
    
    /**
     * Maps hash code plus resource type to a resource name, so every pass gets the same string for
     * the same object and stage.
     */
    HashMap<Integer, String> resourceMap = new HashMap<>();
    /**
     * Only the six listed types get a name. Any other type, including NODE_IGNORED and
     * RESOURCE_TYPE_MOTION, returns null.
     */
    String getResourceName(Object obj, int type) {
        String name = null;
        if ( (type == RESOURCE_TYPE_MODEL) || 
             (type == RESOURCE_TYPE_LIGHT) || 
             (type == RESOURCE_TYPE_VIEW) || 
             (type == RESOURCE_TYPE_SHADER) || 
             (type == RESOURCE_TYPE_MATERIAL) || 
             (type == RESOURCE_TYPE_TEXTURE)) {
            // The addition is ordinary int arithmetic and can wrap around. A hash code of
            // Integer.MAX_VALUE minus 4 with type 5 gives Integer.MIN_VALUE, so the name carries a
            // minus sign.
            int key = obj.hashCode() + type;
            if ( ( name = resourceMap.get(key) ) == null) {
              name = "resource_" + key + "_" + type;
              resourceMap.put(key, name);
            }
        }
        return name;
    }

    HashMap<Integer, String> textureMap = new HashMap<>();
    /**
     * Returns texture_ followed by the texture's hash code, cached on first use, so repeat calls
     * give the same name.
     */
    String getTextureName(Texture t) {
        String name = null;
        int key = t.hashCode();
        if ( ( name = textureMap.get(key) ) == null) {
          name = "texture_" + key;
          textureMap.put(key, name);
        }
        return name;
    }
    
    /**
     * Writes a 4x4 transform as four lines of four floats. A TransformGroup supplies its own
     * transform; any other node supplies its full local-to-world transform.
     */
    void writeTM_DATA(Node node) {
        Transform3D t3d = new Transform3D();
        float [] tVals = new float[16];
        if (node instanceof TransformGroup)
          ((TransformGroup)node).getTransform(t3d);
        else
          node.getLocalToVworld(t3d);
        // Transform3D.get fills the array in row-major order, so transposing first makes each
        // printed line a column of the original matrix. A plain translation by (1, 2, 3) prints
        // 1.0 0.0 0.0 0.0, then 0.0 1.0 0.0 0.0, then 0.0 0.0 1.0 0.0, then 1.0 2.0 3.0 1.0.
        t3d.transpose();
        t3d.get(tVals);
        int index;
        for (int columnIndex = 0; columnIndex < 4; columnIndex++) {
            index = columnIndex * 4;
            out(floatStr(tVals[index]) + " " + floatStr(tVals[index + 1]) + " " + floatStr(tVals[index + 2]) + " " + floatStr(tVals[index + 3]) + "\n");
        }
    }
    
    /**
     * Writes a SCENE block whose only content is metadata. hasMetaData returns false, so the block
     * is empty.
     */
    void writeSCENE_DATA(Object scene) {
        out("SCENE");
        open();
        writeMETA_DATA(scene);
        close();
    }
    
    /**
     * Wraps the text of toString in double quotes without escaping anything inside. A null
     * argument throws NullPointerException, and a boolean becomes "true" or "false".
     */
    private String addQuotes(Object s) {
        return "\"" + s.toString() + "\"";
    }
    /**
     * A filter's type name and payload, written by writeFILTER_DATA as a TYPE line and an
     * OBJECT_<type> line.
     */
    class Filter {
      String type;
      Object data;
    }
    /**
     * Both lists are created empty and both counts are zero here. The block therefore holds only
     * the scope name, the REPLACE collision policy and the World alias.
     */
    void writeFILE_REFERENCE() {
        // need to set worldName and rootParentName appropriately
        String worldName = "World";
        String scopeName = "<NULL>";
        int numUrls = 0;
        ArrayList<URL> urlList = new ArrayList<URL>();
        ArrayList<Filter> filterList = new ArrayList<Filter>();
        int numFilters = urlList.size();
        String collisionPolicy = "REPLACE";
        
        out("FILE_REFERENCE ");
        open();
            writeLine("SCOPE_NAME " + addQuotes(scopeName));
            if (numUrls > 0) {
                writeLine("URL_COUNT " + numUrls);
                out("URL_LIST");
                open();
                for (int urlIndex = 0; urlIndex < numUrls; urlIndex++) {
                     writeLine("URL " + urlIndex + addQuotes(urlList.get(urlIndex).toString())); 
                }
                close();
            }
            if (numFilters > 0) {
                writeLine("FILTER_COUNT " + numFilters);
                out("FILTER_LIST");
                open();
                for (int filterIndex = 0; filterIndex < numFilters; filterIndex++) {
                    out("FILTER " + filterIndex);
                    open();
                    writeFILTER_DATA(filterList.get(filterIndex)); 
                    close();
                }
                close();
            }
            writeLine("NAME_COLLISION_POLICY " + addQuotes(collisionPolicy));
            writeLine("WORLD_ALIAS_NAME " + addQuotes(worldName));
        close();
    }
    
    /**
     * The payload is joined by string concatenation, so a null payload prints as null.
     */
    void writeFILTER_DATA(Filter filter) {
        writeLine("TYPE " + addQuotes(filter.type));
        writeLine("OBJECT_" + filter.type + " " + filter.data);
    }
    
    /**
     * With hasMetaData always false this returns at once. Past the guard it would write a block
     * with a META_DATA_COUNT of 0 and no entries.
     */
    void writeMETA_DATA(Object obj) {
    	if (!hasMetaData(obj))
    		return;
    	
        int numMetaData = 0;
        String metaDataType = "UNKNOWN";
        String strKey = "UNKNOWN";
        String metaDataValue = "UNKNOWN";

        out("META_DATA ");
        open();
        writeLine("META_DATA_COUNT " + numMetaData);
        for (int metadataIndex = 0; metadataIndex < numMetaData; metadataIndex++) {
            out("META_DATA " + metadataIndex);
            open();
            writeLine("META_DATA_ATTRIBUTE " + metaDataType);
            writeLine("META_DATA_KEY " + strKey);
            writeLine("META_DATA_VALUE " + metaDataValue);
            close();
        }
        close();
    }
    
    /**
     * Writes one NODE block for a shape, view platform or light, and writes nothing for ignored or
     * unsupported nodes. The stage argument does not affect the output.
     */
    void writeNODE_DATA(Node node, int stage) {
        int type = getNodeType(node);      
        if (type == INVALID_TYPE || type == NODE_IGNORED) return;
        out("NODE ");       
        switch(type) {
          case NODE_TYPE_MODEL:
            out(addQuotes("MODEL"));
            break;
          case NODE_TYPE_GROUP:
            out(addQuotes("GROUP"));
            break;
          case NODE_TYPE_VIEW:
            out(addQuotes("VIEW"));
            break;
          case NODE_TYPE_LIGHT:
            out(addQuotes("LIGHT"));
            break;
        }
        open();
            String nodeName = getNodeName(node);
            if (nodeName == null || nodeName.isEmpty())
                nodeName = ROOT_NODE_NAME;
            // NODE_NAME and RESOURCE_NAME both hold the NODE_RESOURCES_STAGE resource name, so a
            // node and its resource share one string, such as resource_1007_7 for a shape whose
            // hash code is 1000. The resource pass produces the same string, which links the two.
            writeLine("NODE_NAME " + addQuotes(getResourceName(node, getResourceType(node, NODE_RESOURCES_STAGE))));
            writePARENT_DATA(node);
            if (type != NODE_TYPE_GROUP)
                writeLine("RESOURCE_NAME " + addQuotes(getResourceName(node, getResourceType(node, NODE_RESOURCES_STAGE))));
            // Besides the view data, this records how far the view platform sits from the world
            // origin. Transform3D.get(Vector3f) extracts only the translation, so a platform at
            // (0, 0, 10) gives a viewOffset of 10. If the scene has several platforms, the last
            // one visited wins.
            if (type == NODE_TYPE_VIEW)  {
                writeVIEW_DATA(node);
                Transform3D t3d = new Transform3D();
                node.getLocalToVworld(t3d);
                Vector3f offsetVec = new Vector3f();
                t3d.get(offsetVec);
                viewOffset = offsetVec.length();
            }
            writeMETA_DATA(node);
        close();
        
    }

    /**
     * Always writes a perspective view with a 45 degree projection; only orthoView and fieldOfView
     * reach the output.
     */
    void writeVIEW_DATA(Node node) {
        out("VIEW_DATA");
        open();
            boolean pixelView = true; 
            boolean orthoView = false;
            float nearClipDist = 0;
            float farClipDist = 100000; 
            float fieldOfView = 45.0f;
            writeLine("VIEW_TYPE " + (orthoView ? addQuotes("ORTHO") : addQuotes("PERSPECTIVE")));
            writeLine("VIEW_PROJECTION " + fieldOfView);
        close();
    }
    /**
     * Writes a fixed 500 by 500 viewport placed at 50, 50.
     */
    void writeVIEW_PORT_DATA(Node node) {
            int width = 500;
            int height = 500;
            int hpos = 50;
            int vpos = 50;
            writeLine("VIEW_PORT_WIDTH " + width);
            writeLine("VIEW_PORT_HEIGHT " + height);
            writeLine("VIEW_PORT_H_POSITION " + hpos);
            writeLine("VIEW_PORT_V_POSITION " + vpos);
    }
    /**
     * A node without a parent gets no PARENT_LIST. Any other node gets exactly one parent, the
     * world root "<NULL>", with its full local-to-world transform as PARENT_TM. The Java 3D
     * hierarchy is therefore flattened: every node is placed directly under the root.
     */
    void writePARENT_DATA(Node node) {
        Node parent = node.getParent();
        if (parent == null) {
            return;
        }
        int numParents = 1;
        String parentName = ROOT_NODE_NAME;
        if (parentName == null || parentName.isEmpty())
            parentName = ROOT_NODE_NAME;
        out("PARENT_LIST");
            open();
            writeLine("PARENT_COUNT " + numParents);
            for (int parentIndex = 0; parentIndex < numParents; parentIndex++) {
                out("PARENT " + parentIndex);
                open();
                writeLine("PARENT_NAME " + addQuotes(parentName));
                out("PARENT_TM");
                open();
                    // only if hierarchical groups are being introducted, don't need to do anything otherwise
                    // need to calculate this inverse from local to world transform via: invXform = inverse(node transform)
                    writeTM_DATA(node);
                close();
                close();
            }
        close();
    }

    /**
     * numBackDrops is 0, so this writes the count line and an empty BACKDROP_LIST block.
     */
    void writeBACKDROP_DATA(Node node) {
        writeLine("BACKDROP_COUNT");
        out("BACKDROP_LIST");
        open();
            int numBackDrops = 0;
            for (int backdropIndex = 0; backdropIndex < numBackDrops; backdropIndex++) {
               out("BACKDROP " + backdropIndex);
               open();
                   writeVIEW_TEXTURE_DATA();
               close();
            }
        close();
    }

    /**
     * numOverlays is 0, so this writes the count line and an empty OVERLAY_LIST block.
     */
    void writeOVERLAY_DATA(Node node) {
        writeLine("OVERLAY_COUNT");
        out("OVERLAY_LIST");
        open();
            int numOverlays = 0;
            for (int overlayIndex = 0; overlayIndex < numOverlays; overlayIndex++) {
               out("OVERLAY " + overlayIndex);
               open();
                   writeVIEW_TEXTURE_DATA();
               close();
            }
        close();
    }

    /**
     * Writes fixed defaults: no rotation, no offset, unit scale and a texture name of UNKNOWN. The
     * floats are joined with plain string concatenation, so they print as 0.0 and 1.0.
     */
    void writeVIEW_TEXTURE_DATA() {
        String textureResourceName = "UNKNOWN";
        float textureBlendFactor = 0.0f;
        float rotationAngle = 0.0f;
        float xpos = 0.0f;
        float ypos = 0.0f;
        float xscale = 1.0f;
        float yscale = 1.0f;
        int xreg = 0;
        int yreg = 0;
        writeLine("TEXTURE_NAME " + textureResourceName); 
        writeLine("TEXTURE_BLEND " + textureBlendFactor);
        writeLine("ROTATION " + rotationAngle);
        writeLine("LOCATION_X " + xpos);
        writeLine("LOCATION_Y " + ypos);
        writeLine("REG_POINT_X " + xreg); 
        writeLine("REG_POINT_Y " + yreg); 
        writeLine("SCALE_X " + xscale); 
        writeLine("SCALE_Y " + yscale); 
    }
    
    /**
     * Writes one RESOURCE_LIST block for a node at the given stage, with one RESOURCE entry per
     * geometry for models and a single entry for every other type. Inside each entry it writes the
     * resource name and then calls the writer for that type.
     */
    void writeRESOURCE_LIST(Node node, int stage) {
        int numResources = 0;
        int type = getResourceType(node, stage); 
        // Nodes that are ignored at this stage, or whose class is unsupported, return here before
        // any text is written, so no empty list is emitted for them.
        if (type == INVALID_TYPE || type == NODE_IGNORED) return;
        
        // A shape without a texture produces no texture resource list at all. This check must
        // match writeSHADER_RESOURCE, which names a texture only when one exists. A shape with no
        // appearance has no texture.
        if (stage == TEXTURES_RESOURCES_STAGE && type == RESOURCE_TYPE_TEXTURE) {  // must have a texture
            Appearance a = ((Shape3D)node).getAppearance();
            Texture t = (a == null) ? null : a.getTexture();
            if (t == null)
                return;
        }
        
        // The list kind is written on the same line as RESOURCE_LIST, and open() then closes that
        // line.
        out("RESOURCE_LIST ");
        switch(type) {
          case RESOURCE_TYPE_MODEL:
            out((addQuotes("MODEL")));
            Shape3D shapeNode = (Shape3D)node;
            // A Shape3D can hold several geometries, and each one becomes its own RESOURCE entry
            // with its own model data. A shape with no geometries gets a RESOURCE_COUNT of 0.
            numResources = shapeNode.numGeometries();
            break;
          case RESOURCE_TYPE_VIEW:
            out((addQuotes("VIEW")));
            numResources = 1;
            break;
          case RESOURCE_TYPE_LIGHT:
            out((addQuotes("LIGHT")));
            numResources = 1;
            break;
          case RESOURCE_TYPE_SHADER:
            out((addQuotes("SHADER")));
            numResources = 1;
            break;
          case RESOURCE_TYPE_MATERIAL:
            out((addQuotes("MATERIAL")));
            numResources = 1;
            break;
          case RESOURCE_TYPE_TEXTURE:
            out((addQuotes("TEXTURE")));
            numResources = 1;
            break;
          // numResources stays 0 for motion, so a motion list is written with a count of 0 and no
          // entries.
          case RESOURCE_TYPE_MOTION:
            out((addQuotes("MOTION")));
            break;
        }
        open();
            writeLine("RESOURCE_COUNT " + numResources);
            for (int resourceIndex = 0; resourceIndex < numResources; resourceIndex++) {
                out("RESOURCE " + resourceIndex);
                open();
                    // The name depends only on the node and the type, so every geometry of one
                    // shape shares the same resource name.
                    String resourceName = getResourceName(node, type);
                    writeLine("RESOURCE_NAME " + addQuotes(resourceName));
                    switch (type) {
                      case RESOURCE_TYPE_MODEL:
                        // resourceIndex runs from 0 to numGeometries() minus 1, so each index
                        // picks one of the shape's geometries in order.
                        Object geom = ((Shape3D)node).getGeometry(resourceIndex);
                        writeMODEL_RESOURCE(geom);
                        break;
                      case RESOURCE_TYPE_VIEW:
                        writeVIEW_RESOURCE((ViewPlatform)node);
                        break;
                      case RESOURCE_TYPE_LIGHT:
                        writeLIGHT_RESOURCE((Light)node);
                        break;
                      case RESOURCE_TYPE_SHADER:
                        writeSHADER_RESOURCE((Shape3D)node);
                        break;
                      case RESOURCE_TYPE_MATERIAL:
                        writeMATERIAL_RESOURCE((Shape3D)node);
                        break;
                      case RESOURCE_TYPE_TEXTURE:
                        writeTEXTURE_RESOURCE((Shape3D)node);
                        break;
                      case RESOURCE_TYPE_MOTION:
                        writeMOTION_RESOURCE(node);
                        break;
                    }
                    writeMETA_DATA(node);
                close();
            }
        close();
    }

    /**
     * Writes type, color, attenuation and intensity for a Java 3D light. Attenuation is fixed at 1
     * 0 0 and intensity at 1.0.
     */
    void writeLIGHT_RESOURCE(Light resource) {
        String lightType = "AMBIENT";  //AMBIENT | POINT | SPOT | DIRECTIONAL
        // Light classes other than the three tested keep the AMBIENT default. In Java 3D a
        // SpotLight is a PointLight, so it is written as POINT; lightType is therefore only
        // AMBIENT, DIRECTIONAL or POINT, and the spot-angle branch below is not reached.
        if (resource instanceof AmbientLight)  lightType = "AMBIENT";
        else if (resource instanceof DirectionalLight)  lightType = "DIRECTIONAL";
        else if (resource instanceof PointLight)  lightType = "POINT";
        
        Color3f lightDiffuseColor = new Color3f(0.5f, 0.5f, 0.5f);
        // getColor overwrites the grey default with the light's own color.
        resource.getColor(lightDiffuseColor);
        Point3f lightAttenuation = new Point3f(1.0f, 0.0f, 0.0f); // could get this from resource, but it doesn't 
                                                                  // exist in node for ambient and directional
        float lightSpotAngle = 45.0f;                             // how to get degrees from this?
        float lightIntensity = 1.0f; 
        writeLine("LIGHT_TYPE " + addQuotes(lightType));
        // These values use Float.toString, not floatStr, so very small values can appear in
        // exponent form, such as 1.0E-5.
        writeLine("LIGHT_COLOR " + lightDiffuseColor.x + " " + lightDiffuseColor.y + " " + lightDiffuseColor.z);
        writeLine("LIGHT_ATTENUATION " + lightAttenuation.x + " " + lightAttenuation.y + " " + lightAttenuation.z);
        if (lightType.equals("SPOT")) {
            writeLine("LIGHT_SPOT_ANGLE " + lightSpotAngle);
        }
        writeLine("LIGHT_INTENSITY " + lightIntensity);
        
    }

    /**
     * Writes a single view pass whose root is "<NULL>", the world root, so the view renders the
     * whole flattened scene.
     */
    void writeVIEW_RESOURCE(ViewPlatform resource) {
        int numViewPasses = 1;
        String viewName = ROOT_NODE_NAME; 
        writeLine("VIEW_PASS_COUNT " + numViewPasses);
        out("VIEW_ROOT_NODE_LIST "); // list of roots to render for a single pass.
        open();
            for (int viewnodeIndex = 0; viewnodeIndex < numViewPasses; viewnodeIndex++) {
                out("ROOT_NODE " + viewnodeIndex);
                open();
                    writeLine("ROOT_NODE_NAME " + addQuotes(viewName));
                close();
            }
        close();
    }
    /**
     * Chooses the mesh, line set or point set writer from the geometry class. Unsupported geometry
     * returns before any text is written.
     */
    void writeMODEL_RESOURCE(Object resource) {
        int type = getModelType(resource);
        if (type == INVALID_TYPE) return;
        String modelType = "UNKNOWN";
        switch (type) {
          case RESOURCE_MODEL_TYPE_MESH:
            modelType = addQuotes("MESH");
            writeLine("MODEL_TYPE " + modelType);
            writeMESH_DATA(resource);
            break;
          case RESOURCE_MODEL_TYPE_POINT_SET:
            modelType = addQuotes("POINT_SET");
            writePOINT_SET_DATA(resource);
            break;
          case RESOURCE_MODEL_TYPE_LINE_SET:
            modelType = addQuotes("LINE_SET");
            writeLINE_SET_DATA(resource);
            break;
        }
    }
    /**
     * Writes one shading description that uses shader 0. It adds one texture layer for each
     * texture coordinate format flag set on the geometry, so a format with TEXTURE_COORDINATE_2
     * gives TEXTURE_LAYER 0 DIMENSION: 2. The face, line and point shading lists all refer to this
     * description by the index 0.
     */
    void writeMODEL_SHADING_DESCRIPTION_LIST(IndexedGeometryArray igeom) {
        int shaderID = 0; // points into the SHADING_DESCRIPTION modifiers list
        // need to determine textureCoordDimensionality from content in geometryArray.
        GeometryArray geom = (GeometryArray)igeom;
        boolean hasTexCoord_2 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2;
        boolean hasTexCoord_3 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3;
        boolean hasTexCoord_4 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4;
        
        int numShadingDescriptions = 1;
        int numTextureCoordDims = 0;
        ArrayList<Integer> textureCoordDimensionList = new ArrayList<Integer>();
        if (hasTexCoord_2) textureCoordDimensionList.add(2);
        if (hasTexCoord_3) textureCoordDimensionList.add(3);
        if (hasTexCoord_4) textureCoordDimensionList.add(4);
        numTextureCoordDims = textureCoordDimensionList.size();
        out("MODEL_SHADING_DESCRIPTION_LIST");
        open();
            for (int shadingDescIndex = 0; shadingDescIndex < numShadingDescriptions; shadingDescIndex++) {
                out("SHADING_DESCRIPTION " + shadingDescIndex);
                open();
                    writeLine("TEXTURE_LAYER_COUNT " + numTextureCoordDims);
                    if (numTextureCoordDims > 0) {
                        out("TEXTURE_COORD_DIMENSION_LIST");
                        open();
                            for (int texCoordDimIndex = 0; texCoordDimIndex < numTextureCoordDims; texCoordDimIndex++) {
                                writeLine("TEXTURE_LAYER " + texCoordDimIndex + " " + "DIMENSION:" + " " + textureCoordDimensionList.get(texCoordDimIndex));
                            }
                        close();
                    }
                    writeLine("SHADER_ID " + shaderID);
                close();
            }
        close();
    }
    /**
     * numBones is 0, so this writes an empty MODEL_SKELETON block.
     */
    void writeMODEL_SKELETON(Object resource) {
        out("MODEL_SKELETON ");
        open();
            int numBones = 0;            
            for (int boneIndex = 0; boneIndex < numBones; boneIndex++) {
                out("BONE " + boneIndex);
                open();
                    String boneName = "UNKNOWN";
                    String parentBoneName = "UNKNOWN";
                    float boneLength = 0.0f;
                    Point3f boneDisplacement = new Point3f(0.0f, 0.0f, 0.0f);
                    Vector4f boneOrientation = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
                    int boneLinkCount = 0;  
                    Vector4f boneLinkLength = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
                    Vector4f boneStartJoint = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
                    Vector4f boneEndJoint = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
                    Point3f boneRotationConstraintsMax = new Point3f(0.0f, 0.0f, 0.0f);
                    Point3f boneRotationConstraintsMin = new Point3f(0.0f, 0.0f, 0.0f);
                    writeLine("BONE_NAME " + boneName);
                    writeLine("PARENT_BONE_NAME " + parentBoneName); 
                    writeLine("BONE_LENGTH " + boneLength);
                    writeLine("BONE_DISPLACEMENT " + boneDisplacement);
                    writeLine("BONE_ORIENTATION " + boneOrientation);
                    writeLine("BONE_LINK_COUNT " + boneLinkCount);
                    writeLine("BONE_LINK_LENGTH " + boneLinkLength);
                    writeLine("BONE_START_JOINT " + boneStartJoint);
                    writeLine("BONE_END_JOINT " + boneEndJoint);
                    writeLine("BONE_ROTATION_CONSTRAINTS_MAX " + boneRotationConstraintsMax);
                    writeLine("BONE_ROTATION_CONSTRAINTS_MIN " + boneRotationConstraintsMin);
                close();
            }
        close();
    }
    /**
     * Writes an indexed triangle array as an IDTF MESH. The counts come first, then the shading
     * description, then the per-face index lists, then the per-vertex data lists that those
     * indices point into. Every count derives from the vertex or index count: 36 indices give a
     * FACE_COUNT of 12, and normals, colors and texture coordinates each count one per vertex when
     * present.
     */
    void writeMESH_DATA(Object resource) {
        GeometryArray geom = (GeometryArray)resource;
        IndexedTriangleArray itris = (IndexedTriangleArray)resource;
        boolean hasCoordinates = (geom.getVertexFormat() & GeometryArray.COORDINATES) == GeometryArray.COORDINATES;        
        boolean hasNormals = (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS;        
        boolean hasColor_3 = (geom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3;        
        boolean hasColor_4 = (geom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4;        
        boolean hasTexCoord_2 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2;
        boolean hasTexCoord_3 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3;
        boolean hasTexCoord_4 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4;
        boolean hasShaders = true;             
        
        if (U3D_PER_VERTEX_COLOR_BUG_FIX) {  // per vertex colors are not written
        	hasColor_3 = hasColor_4 = false;
        }
        
        // The specular colors reuse the vertex colors, so they exist only when diffuse colors do.
        // With the color flag set they are both absent.
        boolean hasSpecularColors = hasColor_3 || hasColor_4;
        
        int numPositions = itris.getVertexCount();
        int numFaces = itris.getIndexCount() / 3; // upper bounds, actual is #of unique triangles
        int numBasePositions = 0; 
        // The normal count equals the vertex count when the geometry has normals, and is zero
        // otherwise.
        int numNormals = hasNormals ? itris.getVertexCount() : 0;
        int numDiffuseColors = hasColor_3 || hasColor_4 ? itris.getVertexCount() : 0;  // Java3D states that diffuse and ambient colors are the same
        int numSpecularColors = hasSpecularColors ? itris.getVertexCount() : 0;
        int numTextureCoords = hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4 ? itris.getVertexCount() : 0;
        int numBoneStructures = 0;
        int numShaders = hasShaders ? 1 : 0;
        int indexData[] = null;
        out("MESH");
        open();
            writeLine("FACE_COUNT " + numFaces);
            writeLine("MODEL_POSITION_COUNT " + numPositions);
            writeLine("MODEL_BASE_POSITION_COUNT " + numBasePositions); //shape key stuff
            writeLine("MODEL_NORMAL_COUNT " + numNormals);
            writeLine("MODEL_DIFFUSE_COLOR_COUNT " + numDiffuseColors); //come up with a mapping
            writeLine("MODEL_SPECULAR_COLOR_COUNT " + numSpecularColors); //come up with a mapping
            writeLine("MODEL_TEXTURE_COORD_COUNT " + numTextureCoords); //come up with a mapping
            writeLine("MODEL_BONE_COUNT " + numBoneStructures); //come up with a mapping
            writeLine("MODEL_SHADING_COUNT " + numShaders); //come up with a mapping
            writeMODEL_SHADING_DESCRIPTION_LIST(itris);
            // writeINT3Array reads the indices in groups of three, so an index array whose length
            // is not a multiple of three throws ArrayIndexOutOfBoundsException.
            if (hasCoordinates) {
                out("MESH_FACE_POSITION_LIST");
                open();
                indexData = Java3DGeometryUtils.getIndices("coordinates", itris);
                writeINT3Array(indexData);
                close();
            }
            if (hasNormals) {
                out("MESH_FACE_NORMAL_LIST");
                open();
                indexData = Java3DGeometryUtils.getIndices("normals", itris);
                writeINT3Array(indexData);
                close();
            }
            // have to write out bone_weight_modifier and translate weights here
            // upper bounds of 4 weights per index
            if (hasShaders) { // all faces for now are associated with a single shader
                out("MESH_FACE_SHADING_LIST");
                open();
                indexData = new int[numFaces];
                // Each face gets index 0, the single shading description written above, so the
                // list has FACE_COUNT entries.
                for (int i = 0; i < indexData.length; i++)  indexData[i] = 0;  // shader 0 is SHADING_DESCRIPTION_LIST
                writeINTArray(indexData);
                close();
            }
            if (hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4) {
                writeMESH_FACE_TEXTURE_COORD_LIST(itris);
            }
            // The diffuse and specular face lists use the same color indices, because both are
            // filled from the same vertex colors.
            if (hasColor_3 || hasColor_4) {
                out("MESH_FACE_DIFFUSE_COLOR_LIST");
                open();
                indexData = Java3DGeometryUtils.getIndices("colors", itris);
                writeINT3Array(indexData);
                close();
            }
            if (hasSpecularColors) {
                out("MESH_FACE_SPECULAR_COLOR_LIST");
                open();
                indexData = Java3DGeometryUtils.getIndices("colors", itris);
                writeINT3Array(indexData);
                close();
            }
            if (hasCoordinates) {
                float [] modelData = Java3DGeometryUtils.getFloatData("coordinates", itris);
                writeMODEL_POSITION_LIST(modelData);
            }
            if (hasNormals) {
                float [] modelData = Java3DGeometryUtils.getFloatData("normals", itris);
                writeMODEL_NORMAL_LIST(modelData);
            }
            // The color dimension decides how many floats make up each color before
            // writeCOLOR4Array pads it to four values.
            if (hasColor_3 || hasColor_4) {
                float [] modelData = Java3DGeometryUtils.getFloatData("colors", itris);
                if (hasColor_3) {
                    writeMODEL_DIFFUSE_COLOR_LIST(modelData, 3);
                } else {
                    writeMODEL_DIFFUSE_COLOR_LIST(modelData, 4);
                }
            }            
            if (hasSpecularColors) {
                float [] modelData = Java3DGeometryUtils.getFloatData("colors", itris);
                if (hasColor_3) {
                    writeMODEL_SPECULAR_COLOR_LIST(modelData, 3);
                } else {
                    writeMODEL_SPECULAR_COLOR_LIST(modelData, 4);
                }
            }            
            if (hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4) {
                if (hasTexCoord_2) {
                    float [] modelData = Java3DGeometryUtils.getFloatData("texture_2", itris);
                    writeMODEL_TEXTURE_COORD_LIST(modelData, 2);
                } else if (hasTexCoord_3) {
                    // 3D texture coordinates are not written
                } else {
                    float [] modelData = Java3DGeometryUtils.getFloatData("texture_4", itris);
                    writeMODEL_TEXTURE_COORD_LIST(modelData, 4);
                }
            }
        close();
    }
    
    /**
     * Writes each integer on its own line.
     */
    void writeINTArray(int[] iVals)
    {
        for (int i = 0; i < iVals.length; i++) { writeLine("" + iVals[i]); }
    }
    
    /**
     * Writes pairs, one per line. The length must be even, or reading the last pair throws
     * ArrayIndexOutOfBoundsException.
     */
    void writeINT2Array(int[] iVals)
    {
        for (int i = 0; i < iVals.length; i += 2) { writeLine(iVals[i] + " " + iVals[i+1]); }
    }
    
    /**
     * Writes triples, one per line; the length must be a multiple of three.
     */
    void writeINT3Array(int[] iVals)
    {
        for (int i = 0; i < iVals.length; i += 3) { writeLine(iVals[i] + " " + iVals[i+1] + " " + iVals[i+2]); }
    }

    /**
     * Writes xyz triples with floatStr; the length must be a multiple of three.
     */
    void writePOINT3Array(float[] points) {
        for (int i = 0; i < points.length; i += 3) {
          writeLine(floatStr(points[i]) + " " + floatStr(points[i+1]) + " " + floatStr(points[i+2]));
        }
    }

    /**
     * Each group of colorDim values is padded with "0.0 " up to four values, and every value is
     * followed by a space. Colors of dimension 3 holding 0.2 0.4 0.6 give the line "0.2 0.4 0.6
     * 0.0 ". A 2D texture coordinate of 0.5 1 gives "0.5 1.0 0.0 0.0 ".
     */
    void writeCOLOR4Array(float[] colors, int colorDim) {
        for (int i = 0; i < colors.length; i += colorDim) {
            for (int dim = 0; dim < colorDim; dim++) {out("" + floatStr(colors[i + dim]) + " ");}
            for (int dim = colorDim; dim < 4; dim++) {out("" + "0.0 ");}
            out("\n");
        }
    }

    /**
     * Texture coordinates use the same padding to four values as colors.
     */
    void writeVECTOR4Array(float[] vecVals, int vecDim) {
      writeCOLOR4Array(vecVals, vecDim);
    }
    
    /**
     * Writes an indexed line array as an IDTF LINE_SET, in the same layout as writeMESH_DATA but
     * with pairs of indices. LINE_COUNT is the index count divided by two, so 10 indices give 5
     * segments. The texture coordinate count comes from getVertexAttrCount.
     */
    void writeLINE_SET_DATA(Object resource) {
        GeometryArray geom = (GeometryArray)resource;
        IndexedLineArray ilines = (IndexedLineArray)resource;
        boolean hasCoordinates = (geom.getVertexFormat() & GeometryArray.COORDINATES) == GeometryArray.COORDINATES;        
        boolean hasNormals = (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS;        
        boolean hasColor_3 = (geom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3;        
        boolean hasColor_4 = (geom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4;        
        boolean hasTexCoord_2 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2;
        boolean hasTexCoord_3 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3;
        boolean hasTexCoord_4 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4;
        boolean hasShaders = true;             
        
        if (U3D_PER_VERTEX_COLOR_BUG_FIX) {  // per vertex colors are not written
        	hasColor_3 = hasColor_4 = false;
        }
        
        boolean hasSpecularColors = hasColor_3 || hasColor_4;
        
        int numPositions = ilines.getVertexCount();
        int numNormals = hasNormals ? ilines.getVertexCount() : 0;
        int numLineSegments = ilines.getIndexCount() / 2; // upper bounds, actual is #of unique line segments
        int numDiffuseColors = hasColor_3 || hasColor_4 ? ilines.getVertexCount() : 0; // Java3D states that diffuse and ambient colors are the same
        int numSpecularColors = hasColor_3 || hasColor_4 ? ilines.getVertexCount() : 0; // Java3D doesnt support specular colors
        int numTextureCoords = hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4 ? ilines.getVertexAttrCount() : 0;
        out("LINE_SET");
        open();
            writeLine("LINE_COUNT " + numLineSegments);
            writeLine("MODEL_POSITION_COUNT " + numPositions);
            writeLine("MODEL_NORMAL_COUNT " + numNormals);
            writeLine("MODEL_DIFFUSE_COLOR_COUNT " + numDiffuseColors); //come up with a mapping
            writeLine("MODEL_SPECULAR_COLOR_COUNT " + numSpecularColors); //come up with a mapping
            writeLine("MODEL_TEXTURE_COORD_COUNT " + numTextureCoords); //come up with a mapping
            writeMODEL_SHADING_DESCRIPTION_LIST(ilines);
            if (hasCoordinates) {
                out("LINE_POSITION_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("coordinates", ilines);
                writeINT2Array(indexData);
                close();
            }
            if (hasNormals) {
                out("LINE_NORMAL_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("normals", ilines);
                writeINT2Array(indexData);
                close();
            }
            // have to write out bone_weight_modifier and translate weights here
            // upper bounds of 4 weights per index
            if (hasShaders) { // all faces for now are associated with a single shader
                out("LINE_SHADING_LIST");
                open();
                // LINE_SHADING_LIST holds one zero per position, that is MODEL_POSITION_COUNT
                // entries, all pointing at shading description 0.
                int [] indexData = new int [numPositions];
                for (int i = 0; i < indexData.length; i++)  indexData[i] = 0;  // shader 0 is SHADING_DESCRIPTION_LIST
                writeINTArray(indexData);
                close();
            }
            if (hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4) {
                writeLINE_TEXTURE_COORD_LIST(ilines);
            }
            if (hasColor_3 || hasColor_4) {
                out("LINE_DIFFUSE_COLOR_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("colors", ilines);
                writeINT2Array(indexData);
                close();
            }
            if (hasSpecularColors) {
                out("LINE_SPECULAR_COLOR_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("colors", ilines);
                writeINT2Array(indexData);
                close();
            }
            if (hasCoordinates) {
                float [] modelData = Java3DGeometryUtils.getFloatData("coordinates", ilines);
                writeMODEL_POSITION_LIST(modelData);
            }
            if (hasNormals) {
                float [] modelData = Java3DGeometryUtils.getFloatData("normals", ilines);
                writeMODEL_NORMAL_LIST(modelData);
            }
            if (hasColor_3 || hasColor_4) {
                float [] modelData = Java3DGeometryUtils.getFloatData("colors", ilines);
                if (hasColor_3) {
                    writeMODEL_DIFFUSE_COLOR_LIST(modelData, 3);
                } else {
                    writeMODEL_DIFFUSE_COLOR_LIST(modelData, 4);
                }
            }            
            if (hasSpecularColors) {
                float [] modelData = Java3DGeometryUtils.getFloatData("colors", ilines);
                if (hasColor_3) {
                    writeMODEL_SPECULAR_COLOR_LIST(modelData, 3);
                } else {
                    writeMODEL_SPECULAR_COLOR_LIST(modelData, 4);
                }
            }            
            if (hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4) {
                if (hasTexCoord_2) {
                    float [] modelData = Java3DGeometryUtils.getFloatData("texture_2", ilines);
                    writeMODEL_TEXTURE_COORD_LIST(modelData, 2);
                } else if (hasTexCoord_3) {
                    // 3D texture coordinates are not written
                } else {
                    float [] modelData = Java3DGeometryUtils.getFloatData("texture_4", ilines);
                    writeMODEL_TEXTURE_COORD_LIST(modelData, 4);
                }
            }
        close();
    }
    /**
     * Writes an indexed point array as an IDTF POINT_SET. POINT_COUNT and MODEL_POSITION_COUNT are
     * both the vertex count, and every index list holds one index per line.
     */
    void writePOINT_SET_DATA(Object resource) {
        GeometryArray geom = (GeometryArray)resource;
        IndexedPointArray ipoints = (IndexedPointArray)resource;
        boolean hasCoordinates = (geom.getVertexFormat() & GeometryArray.COORDINATES) == GeometryArray.COORDINATES;        
        boolean hasNormals = (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS;        
        boolean hasColor_3 = (geom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3;        
        boolean hasColor_4 = (geom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4;        
        boolean hasTexCoord_2 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2;
        boolean hasTexCoord_3 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3;
        boolean hasTexCoord_4 = (geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4;
        boolean hasShaders = true;             
        
        if (U3D_PER_VERTEX_COLOR_BUG_FIX) {  // per vertex colors are not written
        	hasColor_3 = hasColor_4 = false;
        }
        
        boolean hasSpecularColors = hasColor_3 || hasColor_4;
        
        int numPositions = ipoints.getVertexCount();
        int numNormals = hasNormals ? ipoints.getVertexCount() : 0;
        int numDiffuseColors = hasColor_3 || hasColor_4 ? ipoints.getVertexCount() : 0; // Java3D states that diffuse and ambient colors are the same
        int numSpecularColors = hasColor_3 || hasColor_4 ? ipoints.getVertexCount() : 0; // Java3D doesnt support specular colors
        int numTextureCoords = hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4 ? ipoints.getVertexAttrCount() : 0;
        out("POINT_SET");
        open();
            writeLine("POINT_COUNT " + numPositions);
            writeLine("MODEL_POSITION_COUNT " + numPositions);
            writeLine("MODEL_NORMAL_COUNT " + numNormals);
            writeLine("MODEL_DIFFUSE_COLOR_COUNT " + numDiffuseColors); //come up with a mapping
            writeLine("MODEL_SPECULAR_COLOR_COUNT " + numSpecularColors); //come up with a mapping
            writeLine("MODEL_TEXTURE_COORD_COUNT " + numTextureCoords); //come up with a mapping
            writeMODEL_SHADING_DESCRIPTION_LIST(ipoints);
            if (hasCoordinates) {
                out("POINT_POSITION_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("coordinates", ipoints);
                writeINTArray(indexData);
                close();
            }
            if (hasNormals) {
                out("POINT_NORMAL_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("normals", ipoints);
                writeINTArray(indexData);
                close();
            }
            // have to write out bone_weight_modifier and translate weights here
            // upper bounds of 4 weights per index
            if (hasShaders) { // all faces for now are associated with a single shader
                out("POINT_SHADING_LIST");
                open();
                // One zero per point, each selecting shading description 0.
                int[] indexData = new int[numPositions];
                for (int i = 0; i < indexData.length; i++)  indexData[i] = 0;  // shader 0 is SHADING_DESCRIPTION_LIST
                writeINTArray(indexData);
                close();
            }
            if (hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4) {
                writePOINT_TEXTURE_COORD_LIST(ipoints);
            }
            if (hasColor_3 || hasColor_4) {
                out("POINT_DIFFUSE_COLOR_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("colors", ipoints);
                writeINTArray(indexData);
                close();
            }
            if (hasSpecularColors) {
                out("POINT_SPECULAR_COLOR_LIST");
                open();
                int[] indexData = Java3DGeometryUtils.getIndices("colors", ipoints);
                writeINTArray(indexData);
                close();
            }
            if (hasCoordinates) {
                float [] modelData = Java3DGeometryUtils.getFloatData("coordinates", ipoints);
                writeMODEL_POSITION_LIST(modelData);
            }
            if (hasNormals) {
                float [] modelData = Java3DGeometryUtils.getFloatData("normals", ipoints);
                writeMODEL_NORMAL_LIST(modelData);
            }
            if (hasColor_3 || hasColor_4) {
                float [] modelData = Java3DGeometryUtils.getFloatData("colors", ipoints);
                if (hasColor_3) {
                    writeMODEL_DIFFUSE_COLOR_LIST(modelData, 3);
                } else {
                    writeMODEL_DIFFUSE_COLOR_LIST(modelData, 4);
                }
            }            
            if (hasSpecularColors) {
                float [] modelData = Java3DGeometryUtils.getFloatData("colors", ipoints);
                if (hasColor_3) {
                    writeMODEL_SPECULAR_COLOR_LIST(modelData, 3);
                } else {
                    writeMODEL_SPECULAR_COLOR_LIST(modelData, 4);
                }
            }            
            if (hasTexCoord_2 || hasTexCoord_3 || hasTexCoord_4) {
                if (hasTexCoord_2) {
                    float [] modelData = Java3DGeometryUtils.getFloatData("texture_2", ipoints);
                    writeMODEL_TEXTURE_COORD_LIST(modelData, 2);
                } else if (hasTexCoord_3) {
                    // 3D texture coordinates are not written
                } else {
                    float [] modelData = Java3DGeometryUtils.getFloatData("texture_4", ipoints);
                    writeMODEL_TEXTURE_COORD_LIST(modelData, 4);
                }
            }
        close();
    }

    /**
     * Each of these list writers wraps one flat float array in a named block; positions and
     * normals are printed as xyz triples.
     */
    void writeMODEL_POSITION_LIST(float[] positions) {
        out("MODEL_POSITION_LIST");
        open();
        writePOINT3Array(positions);
        close();
    }

    void writeMODEL_NORMAL_LIST(float[] normals) {
        out("MODEL_NORMAL_LIST");
        open();
        writePOINT3Array(normals);
        close();
    }

    /**
     * fmt is the number of floats per color in the source array, either 3 or 4; the output always
     * has four values per color.
     */
    void writeMODEL_DIFFUSE_COLOR_LIST(float[] colors, int fmt) {
        out("MODEL_DIFFUSE_COLOR_LIST");
        open();
        writeCOLOR4Array(colors, fmt);
        close();
    }

    void writeMODEL_SPECULAR_COLOR_LIST(float[] colors, int fmt) {
        out("MODEL_SPECULAR_COLOR_LIST");
        open();
        writeCOLOR4Array(colors, fmt);
        close();
    }

    /**
     * fmt is 2 or 4, matching the texture coordinate format read by the caller.
     */
    void writeMODEL_TEXTURE_COORD_LIST(float[] texCoords, int fmt) {
        out("MODEL_TEXTURE_COORD_LIST");
        open();
        writeVECTOR4Array(texCoords, fmt);
        close();
    }

    /**
     * The face count comes from the length of the texture index array, not from getIndexCount, so
     * 6 texture indices give 2 FACE blocks. Each block names one texture layer, layer 0, with that
     * triangle's three texture coordinate indices.
     */
    void writeMESH_FACE_TEXTURE_COORD_LIST(IndexedTriangleArray itris) {
        int indexData[] = Java3DGeometryUtils.getIndices("texturecoordinates",itris);
        int numFaces = indexData.length / 3;
        out("MESH_FACE_TEXTURE_COORD_LIST");
        open();
        for (int faceIndex = 0; faceIndex < numFaces; faceIndex++) {
            out("FACE " + faceIndex);
            open();
            int numTextureLayers = 1; // (0 to 7)
            for (int layerIndex = 0; layerIndex < numTextureLayers; layerIndex++) {
                writeLine("TEXTURE_LAYER " + layerIndex + " " + "TEX_COORD:" + " " + 
                          indexData[faceIndex * 3] + " " +
                          indexData[faceIndex * 3 + 1] + " " +
                          indexData[faceIndex * 3 + 2]);
            } 
            close();
        } 
        close();
    }

    /**
     * numTextureLayers is 0, so each LINE block is written empty, one for every pair of texture
     * indices.
     */
    void writeLINE_TEXTURE_COORD_LIST(IndexedLineArray ilines) {
        int indexData[] = Java3DGeometryUtils.getIndices("texturecoordinates",ilines);
        int numLineSegments = indexData.length / 2;
        out("LINE_TEXTURE_COORD_LIST");
        open();
        for (int lineSegmentIndex = 0; lineSegmentIndex < numLineSegments; lineSegmentIndex++) {
            out("LINE " + lineSegmentIndex);
            open();
            int numTextureLayers = 0; // (0 to 7)
            for (int layerIndex = 0; layerIndex < numTextureLayers; layerIndex++) {
                writeLine("TEXTURE_LAYER " + layerIndex + " " + "TEX_COORD:" + " " + 
                          indexData[lineSegmentIndex * 2] + " " +
                          indexData[lineSegmentIndex * 2 + 1]);
            } 
            close();
        } 
        close();
    }
    /**
     * numTextureLayers is 0, so each POINT block is written empty, one for every texture index.
     */
    void writePOINT_TEXTURE_COORD_LIST(IndexedPointArray ipoints) {
        int indexData[] = Java3DGeometryUtils.getIndices("texturecoordinates",ipoints);
        int numPoints= indexData.length;
        out("POINT_TEXTURE_COORD_LIST");
        open();
        for (int pointIndex = 0; pointIndex < numPoints; pointIndex++) {
            out("POINT " + pointIndex);
            open();
            int numTextureLayers = 0; // (0 to 7)
            for (int layerIndex = 0; layerIndex < numTextureLayers; layerIndex++) {
                writeLine("TEXTURE_LAYER " + layerIndex + " " + "TEX_COORD:" + " " + 
                          indexData[pointIndex]);
            } 
            close();
        } 
        close();
    }

    /**
     * Writes nothing, so any motion entry is left without content.
     */
    void writeMOTION_RESOURCE(Object resource) {
    }

    /**
     * Writes a shader that refers to the shape's material resource and, when the appearance has a
     * texture, to its texture resource. It then queues a shading modifier that applies this shader
     * to the shape's model resource. With a hash code of 1000 the modifier pairs resource_1007_7
     * with resource_1008_8.
     */
    void writeSHADER_RESOURCE(Shape3D resource) {
        Appearance a = resource.getAppearance();
        if (a != null) a.getMaterial();
        String materialName = getResourceName(resource, RESOURCE_TYPE_MATERIAL);
        int numTextures = 0;
        // The texture is cast to Texture2D, so any other Texture subclass throws
        // ClassCastException. This null test matches the one writeRESOURCE_LIST applies in the
        // texture stage, so every texture named here also gets a texture resource.
        Texture2D t = (a == null) ? null : (Texture2D)(a.getTexture());
        String textureName = ROOT_NODE_NAME;
        if (t != null){
            numTextures++;
            textureName = getResourceName(resource, RESOURCE_TYPE_TEXTURE);
        }
        float textureIntensity = 1.0f;
        String textureBlendFunction = "REPLACE"; // MULTIPLY | REPLACE | DECAL | ALPHA | ADJUSTLUMINANCE | GLOSSMAP
    
        writeLine("SHADER_MATERIAL_NAME " + addQuotes(materialName));
        writeLine("SHADER_ACTIVE_TEXTURE_COUNT " + numTextures);
        if (numTextures > 0) {
            out("SHADER_TEXTURE_LAYER_LIST");
            open();
            for (int textureIndex = 0; textureIndex < numTextures; textureIndex++) {
                out("TEXTURE_LAYER " + textureIndex);
                open();
                    writeLine("TEXTURE_LAYER_INTENSITY " + floatStr(textureIntensity));
                    writeLine("TEXTURE_LAYER_BLEND_FUNCTION " + addQuotes(textureBlendFunction));
                    writeLine("TEXTURE_NAME " + addQuotes(textureName));
                close();
            }
            close();
        }
        // The shader pass runs before saveScene reads modifierList, so each shape has its modifier
        // in the list by then.
        ShadingModifier shadingModifier = new ShadingModifier();
        shadingModifier.resourceName = getResourceName(resource, getResourceType(resource, NODE_RESOURCES_STAGE));
        shadingModifier.shaderName = getResourceName(resource, getResourceType(resource, SHADER_RESOURCES_STAGE));
        modifierList.add(shadingModifier);
    }

    /**
     * Writes one material per shape from its Appearance's Material and TransparencyAttributes,
     * falling back to the defaults below. When the color flag is set and the first geometry has
     * vertex colors, the first three color values replace the diffuse color. With the flag set,
     * the shape needs at least one geometry, because a null first geometry throws
     * NullPointerException.
     */
    void writeMATERIAL_RESOURCE(Shape3D resource) {
    	
    		boolean replaceMaterialWithGeometryColor = false;
    		Color3f replacementColor = new Color3f(0,0,0);
    	  	if (U3D_PER_VERTEX_COLOR_BUG_FIX) {   	
    	  		GeometryArray geom = (GeometryArray)(resource.getGeometry(0));
    	  		// only the first vertex color is used
    	  		boolean hasColor_3 = (geom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3;        
    	  		boolean hasColor_4 = (geom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4;        
    	  		if (hasColor_3 || hasColor_4) {
    	  			replaceMaterialWithGeometryColor = true;
    	  			float [] colors = Java3DGeometryUtils.getFloatData("colors", geom);
    	  			replacementColor.x = colors[0];
    	  			replacementColor.y = colors[1];
    	  			replacementColor.z = colors[2];
    	  		}
    	  	}
    	
        Appearance a = resource.getAppearance();
        Material m = (a == null) ? null : a.getMaterial();       
        Color3f ambient = new Color3f(0.8f, 0.8f, 0.8f);
        Color3f diffuse = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f specular = new Color3f(1.0f, 1.0f, 1.0f);
        Color3f emissive = new Color3f(0.0f, 0.0f, 0.0f);        
        
        float reflectivity = 1.0f;
        float opacity = 1.0f;
        if (m != null) {
            m.getAmbientColor(ambient);
            m.getDiffuseColor(diffuse);
            m.getSpecularColor(specular);
            m.getEmissiveColor(emissive);
            // Java 3D shininess runs from 1 to 128, so dividing by 128 maps it onto 0 to 1: a
            // shininess of 64 gives a reflectivity of 0.5.
            reflectivity = m.getShininess() / 128;
        }
        TransparencyAttributes transAttr = (a == null) ? null : a.getTransparencyAttributes();
        // Opacity is the complement of transparency, so a transparency of 0.25 gives an opacity of
        // 0.75.
        if (transAttr != null)
            opacity = 1f - transAttr.getTransparency();

        // This runs after the Material has been read, so the vertex color overrides the material's
        // diffuse color.
        if (replaceMaterialWithGeometryColor)
        		diffuse.set(replacementColor);
        
        writeLine("MATERIAL_AMBIENT " + floatStr(ambient.x) + " " + floatStr(ambient.y) + " " + floatStr(ambient.z));
        writeLine("MATERIAL_DIFFUSE " + floatStr(diffuse.x) + " " + floatStr(diffuse.y) + " " + floatStr(diffuse.z));
        writeLine("MATERIAL_SPECULAR " + floatStr(specular.x) + " " + floatStr(specular.y) + " " + floatStr(specular.z));
        writeLine("MATERIAL_EMISSIVE " + floatStr(emissive.x) + " " + floatStr(emissive.y) + " " + floatStr(emissive.z));
        writeLine("MATERIAL_REFLECTIVITY " + floatStr(reflectivity));
        writeLine("MATERIAL_OPACITY " + floatStr(opacity));
    }

    /**
     * Writes the image file for the shape's texture and the TEXTURE_PATH that points at it. The
     * texture pass calls this only for shapes with a texture, so the appearance is non-null here.
     * basefilename must be set first, or concat throws NullPointerException.
     */
    void writeTEXTURE_RESOURCE(Shape3D resource) {
        Appearance a = resource.getAppearance();
        Texture2D t = (Texture2D)(a.getTexture());
        int idtfTextureHeight = 512;
        int idtfTextureWidth = 512;
        String textureImageType = "RGB";  // RGB | RGBd | RGBDT
        String texturePath = "";
        int numTextureImages = 1;
        String textureName = ROOT_NODE_NAME;
        String imgFilename = null;
        if (t != null){
            textureName = getResourceName(resource, RESOURCE_TYPE_TEXTURE); 
            // Java3D allows only one texture object at a specificied resourceIndex
            // for now. Force writing only one image here
            imgFilename = basefilename.concat("_" + t.hashCode() + ".tga");
            writeTEXTURE_FILE(t, "",imgFilename); // writes the actual image file
        }
        writeLine("TEXTURE_PATH " + addQuotes(texturePath + imgFilename)); 
    }

    /**
     * Writes a fixed image format block: JPEG24 compression, all four color channels on, no
     * luminance and no external reference. addQuotes turns each boolean into a quoted "true" or
     * "false".
     */
    void writeTEXTURE_IMAGE_FORMAT(Appearance a) {
        String compressionType = "JPEG24"; // PNG | JPEG | JPEG24 | TGA
        boolean alpha = true;
        boolean blue = true;
        boolean green = true;
        boolean red = true;
        boolean luminance = false;
        boolean externalRef = false;
        int numUrls = 0;
        ArrayList<String> urlList = new ArrayList<String>();
        writeLine("COMPRESSION_TYPE " + addQuotes(compressionType));
        writeLine("ALPHA_CHANNEL " + addQuotes(alpha));
        writeLine("BLUE_CHANNEL " + addQuotes(blue));
        writeLine("GREEN_CHANNEL " + addQuotes(green));
        writeLine("RED_CHANNEL " + addQuotes(red));
        writeLine("LUMINANCE " + addQuotes(luminance));
        writeLine("EXTERNAL_REFERENCE " + addQuotes(externalRef));
        writeLine("URL_COUNT " + numUrls);
        if (numUrls > 0) {
            out("URL_LIST");
            open();
            for (int urlIndex = 0; urlIndex < numUrls; urlIndex++) {
                writeLine("URL " + urlIndex + " " + addQuotes(urlList.get(urlIndex)));
            } 
            close();
        } 
    }

    /**
     * Writes one SHADING modifier named after the model resource, with a single shader list
     * holding the shader name taken from sm. Each open() is paired with a close(): the one in the
     * inner loop ends SHADER_NAME_LIST and the one after it ends SHADER_LIST.
     */
    void writeSHADING_MODIFIER(ShadingModifier sm) {
        String modifierName = sm.resourceName;
        int numShaders = 1;  // one shader per modifier for now
        int shaderCount = 1;
        // the shader name written is taken from the modifier, see writeSHADER_RESOURCE
        String shaderName = "UNKNOWN";  
        
        out("MODIFIER " + addQuotes("SHADING"));
        open();
        writeLine("MODIFIER_NAME " + addQuotes(modifierName));
        out("PARAMETERS");
        open();
        writeLine("SHADER_LIST_COUNT " + numShaders);
        out( "SHADING_GROUP");
        open();
        for (int shaderListIndex = 0; shaderListIndex < numShaders; shaderListIndex++) {
            out("SHADER_LIST " + shaderListIndex);
            open();
            writeLine("SHADER_COUNT " + shaderCount);
            for (int shaderIndex = 0; shaderIndex < shaderCount; shaderIndex++) {
                out("SHADER_NAME_LIST");
                open();
                writeLine("SHADER " + shaderIndex + " " + "NAME:" + " " + 
                      addQuotes(sm.shaderName));
                close();
            } 
            close();
        } 
        // These three closes end SHADING_GROUP, PARAMETERS and MODIFIER, in that order.
        close();
        close();
        close();
    }

    /**
     * Writes the first image of the texture as a TGA file.
     */
    void writeTEXTURE_FILE(Texture t, String path, String imgString) {
    	// Image 0 must be an ImageComponent2D whose BufferedImage is backed by a byte buffer.
    	// Anything else throws ClassCastException, which the IOException handler below does not
    	// catch.
    	BufferedImage bi = ((ImageComponent2D)t.getImage(0)).getImage();
    	String imgPath = null;    	
    	File outfile;
    	// The only caller passes an empty path, so the file is created from the image name,
    	// relative to the working directory unless basefilename is absolute.
    	if (path != null) { 
    		imgPath = path + imgString;
    		outfile = new File(imgPath);
    	} else {
    		outfile = new File(imgString);
    	}
    	
        try {   
            WritableRaster raster = bi.getRaster();
            DataBufferByte imgBuf = (DataBufferByte) raster.getDataBuffer();
            int width = bi.getWidth();
            int height = bi.getHeight();
            byte[] bytes = imgBuf.getData(); 
            // Only images with exactly four bytes per pixel are repacked; any other layout is
            // passed on unchanged.
            if (bytes.length == ( width * height * 4)) { // drop the first byte of every 4-byte pixel
                // Shifting right by two takes a quarter of the length, one byte per pixel. A 2 by
                // 1 image has 8 bytes, which shrink to 6 holding source indices 1, 2, 3, 5, 6 and
                // 7.
                byte[] newBytes = new byte [ bytes.length  - (bytes.length  >> 2)];
                for (int i = 0, j = 0; i < bytes.length; i++)
                      if ( i % 4 !=  0) newBytes[j++] = bytes[i];
                bytes = newBytes;
            }
            TGAImage tga;
            // Any IOException from building or writing the TGA is discarded, so the IDTF text
            // still names the image file even when it was not written.
            tga = TGAImage.createFromData(bi.getWidth(), bi.getHeight(), false, true, ByteBuffer.wrap(bytes));
            tga.write(outfile);
        } catch (IOException ex) {}
    }
}
