/*
 * Reads VRML97 text into a tree of VRML97Node objects, then turns the shapes in that tree into
 * Java3D geometry under one BranchGroup; a static method writes one Java3D geometry back out as
 * VRML text. Every load overload ends in load(Reader), which resets the parse state, runs readFile
 * to build the tree under root, calls resize when the RESIZE flag is set, and then calls
 * makeScene. readFile stores each field's values (point lists, index lists with per-face counts,
 * booleans) in the fields table of the node that owns them. makeScene reads them back per shape
 * into instance lists and arrays, which convertToTriangles and convertToLines rewrite before the
 * Java3D arrays are built. Both phases and every shape share these instance fields, so the order
 * readFile, resize, makeScene is required.
 */
package loaders.vrml;

import datastructures.j3d.surface.DynamicShape3D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Instance fields carry both the loader settings and the working state of a load, which readFile,
 * resize and makeScene hand to each other through those fields rather than through parameters.
 */
public class VRML97File {

    private static final int DEBUG = 0; 
    /**
     * Type codes kept in VRML97Node.type. readFile picks one from the keyword that comes before
     * '{', using UNKNOWN for any other keyword. makeScene builds geometry only for SHAPE nodes
     * whose geometry child is a POINTSET, INDEXEDLINESET or INDEXEDFACESET.
     */
    private static final int ROOT = 0;
    
    private static final int COORDINATE = 1;
    private static final int INDEXEDFACESET = 2;
    private static final int TRANSFORM = 3;
    private static final int NORMAL = 4;
    private static final int COLOR = 5;
    private static final int SHAPE = 6;
    private static final int POINTSET = 7;
    private static final int INDEXEDLINESET = 8;
    private static final int APPEARANCE = 9;
    private static final int GROUP = 10;
    private static final int TEXTURE = 11;
    private static final int UNKNOWN = 255;
    
    /**
     * Value kinds for readField, chosen in readFile from the field keyword together with the
     * current node type: point inside Coordinate gives MFPOINT3F, vector inside Normal gives
     * MFVECTOR3F, color inside Color gives MFCOLOR3F and point inside TextureCoordinate gives
     * MFPOINT2F.
     */
    private static final int MFPOINT3F = 1;
    private static final int MFVECTOR3F = 2;
    private static final int MFCOLOR3F = 3;
    private static final int MFPOINT2F = 4;
    
    
    /**
     * Flag bits may be combined with '|'. Only RESIZE is tested in this class; faces are always
     * triangulated.
     */
    public static final int LOAD_SOUND_NODES = 0x0020;    /*  not implemented */
    /**
     * After parsing, load tests this bit and calls resize. resize centres all coordinate points on
     * the origin and scales them so the longest bounding-box side spans -1 to 1.
     */
    public static final int RESIZE = 0x0040;              /*  resizes around origin */
    public static final int TRIANGULATE = 0x0080;
    public static final int REVERSE = 0x0100;             /*  not implemented */
    public static final int STRIPIFY = 0x0200;            /*  not implemented */

    // magic constants in the code
    private static final char BACKSLASH = '\\';
    /**
     * Only the starting capacity of the StringBuffer used to build base paths and URLs; longer
     * paths still make the buffer grow.
     */
    private static final int MAX_PATH_LENGTH = 1024;

    /**
     * Bitmask made of the public flag constants, set by the constructors through setFlags.
     */
    private int flags;
    
    /**
     * Directory used to resolve material file names when reading from a file; setBasePath always
     * leaves it ending in the platform separator.
     */
    private String basePath = null;
    /**
     * Directory URL worked out by setBaseUrlFromUrl and passed as text to the materials reader
     * when fromUrl is true.
     */
    private URL baseUrl = null;

    /**
     * Set by load(URL); loadMaterialFile uses it to choose between baseUrl and basePath.
     */
    private boolean fromUrl = false;
    
    private float radians;
    
    /**
     * Scratch list of field values. readFile gives each array field a fresh list, readField
     * appends to it, and the list is then stored in the node. makeScene later points it at the
     * current shape's stored point list.
     */
    private ArrayList coordList;
    /**
     * Per-shape value lists that makeScene loads from the normal, color and texture coordinate
     * nodes of the current geometry; readTexture also appends to texList.
     */
    private ArrayList normList; 
    private ArrayList colorList; 
    private ArrayList texList; 
    
    // indices manipulation variables
    private ArrayList coordIdxList;
    /**
     * Index lists for the current shape. makeScene may point normIdxList or colorIdxList at the
     * very same list object as coordIdxList, which is why convertToTriangles builds new lists
     * instead of editing these in place.
     */
    private ArrayList normIdxList; 
    private ArrayList colorIdxList; 
    private ArrayList texIdxList;
    private ArrayList linecoordIdxList;
    /**
     * Created empty by load. convertToLines carries texture indices over to line segments only
     * when this list is non-empty.
     */
    private ArrayList linetexIdxList;
    private ArrayList pointcoordIdxList;
    
    /**
     * One count per face or polyline, in file order, giving how many consecutive entries of
     * coordIdxList it owns. For example, faces 0 1 2 -1 2 3 4 5 -1 give the counts 3 and 4. Both
     * conversion methods walk this list to find where each face starts, and then set it to null.
     */
    private ArrayList stripCounts;
    
    /**
     * Maps the current node name to a material name. load seeds it with default mapped to default,
     * and readMaterialName adds entries.
     */
    private Hashtable groupMaterials; // each scene may use multiple materials
    /**
     * readNodeName moves each word into curNodeName and the word before it into prevNodeName. At
     * '{', curNodeName picks the node type and prevNodeName becomes the node's name, so geometry
     * IndexedFaceSet { creates an INDEXEDFACESET node named geometry.
     */
    private String prevNodeName;
    private String curNodeName;
    /**
     * Name read after def that is still waiting for its node. readFile binds it to the next node
     * opened, or to the node being closed if a '}' comes first, and then clears it.
     */
    private String curDefinedName;
    /**
     * Arrays built for the shape that makeScene is assembling; they hold the same objects as the
     * lists they come from.
     */
    private Point3f coordArray[] = null;
    private Vector3f normArray[] = null;
    private TexCoord2f texArray[] = null;
    
    private long time;
    
    /**
     * Node of the parsed scene tree. name is the word that came before the node's keyword, or
     * default. type is one of the node type codes. fields maps lowercase field names to value
     * lists, index lists, per-face count lists, Booleans or Floats.
     */
    class VRML97Node extends DefaultMutableTreeNode {
        String name;
        int type;
        Hashtable fields = null;
        
        /**
         * A null name falls back to default, so nodes opened with no word before them still have a
         * name that makeScene can compare against.
         */
        public VRML97Node(String name, int type) {
            this.name = new String("default");
            this.type = type;
            if (name != null) {
                this.name = name;
            }
        }
     
        /**
         * Used for USE. The copy gets the same name and type and the same fields table object, so
         * both nodes see one set of lists, but it starts with no children of its own.
         */
        public VRML97Node(VRML97Node copyme) {
            this(copyme.name, copyme.type);
            this.fields = copyme.fields;
        }
        
        /**
         * Same as the two-argument form, with the name default.
         */
        public VRML97Node(int type) {
            name = new String("default");
            this.type = type;
        }
        
        public String getName() {
            return(name);
        }
        
        /**
         * Readable type name for log output; a code not listed here returns null.
         */
        public String getTypeString() {
            switch (this.type) {
                case ROOT :
                    return(new String("root"));
                case COORDINATE :
                    return(new String("Coordinate"));
                case INDEXEDFACESET :
                    return(new String("IndexedFaceSet"));
                case INDEXEDLINESET :
                    return(new String("IndexedLineSet"));
                case POINTSET :
                    return(new String("PointSet"));
                case TRANSFORM :
                    return(new String("Transform"));
                case COLOR :
                    return(new String("Color"));
                case NORMAL :
                    return(new String("Normal"));
                case SHAPE :
                    return(new String("Shape"));
                case APPEARANCE :
                    return(new String("Appearance"));
                case GROUP :
                    return(new String("Group"));
                case TEXTURE :
                    return(new String("Texture"));
                case UNKNOWN :
                    return(new String("Unknown"));
                default : return(null);
            }
        }
    }
    
    /**
     * Top of the parse tree. Every node opened at the outermost level becomes its child, and both
     * readFile and makeScene start from it.
     */
    VRML97Node root = new VRML97Node("default", ROOT);
    /**
     * Node whose body readFile is currently inside: '{' moves it down to the new child and '}'
     * moves it back up to the parent.
     */
    private VRML97Node curNode = root;
    private DefaultTreeModel nodeTree = new DefaultTreeModel(root);
    /**
     * Material reader, created anew by each load call. loadMaterialFile fills it, and makeScene
     * asks it to assign appearances to shapes.
     */
    private VRML97FileMaterials materials = null;
    /**
     * Maps each DEF name to its node; looked up when USE appears.
     */
    private Hashtable nodeDefinitions;
     
    
    
    /*  readField( VRML97FileParser st, int fieldType )
     *  Reads one value of the given field type into coordList.
     */
    
    boolean readField(VRML97FileParser st, int fieldType) {
        // Reads three numbers, or two for MFPOINT2F, and appends one object of the matching
        // vecmath type to coordList: Point3f, Vector3f, Color3f or Point2f, the classes makeScene
        // later casts to. It returns false at the first token getNumber rejects, which drops any
        // partly read value and leaves that token in st.ttype. readFile's loop keeps calling it
        // until that token is ']' or end of file. The numbers 1 2 3 4 5 6 in a Coordinate point
        // field give two Point3f values, (1,2,3) and (4,5,6).
        Point3f p = new Point3f();
        Point2f p2 = new Point2f();
        
        if (fieldType != MFPOINT2F) {
            
            if (!st.getNumber()) return false;
            p.x = (float)st.nval;
            if (!st.getNumber()) return false;
            p.y = (float)st.nval;
            if (!st.getNumber()) return false;
            p.z = (float)st.nval;
        
            if (fieldType == MFPOINT3F) {
                coordList.add(p);
            } else if (fieldType == MFVECTOR3F) {
                coordList.add(new Vector3f(p.x, p.y, p.z));
            } else if (fieldType == MFCOLOR3F) {
                coordList.add(new Color3f(p.x, p.y, p.z));
            }
            
        } else {
            
            if (!st.getNumber()) return false;
            p2.x = (float)st.nval;
            if (!st.getNumber()) return false;
            p2.y = (float)st.nval;
        
            if (fieldType == MFPOINT2F) {
                coordList.add(p2);
            } 
        }
        return true;
     }
   
     /*  readTexture( VRML97FileParser st ) 
     *  Reads one texture coordinate, flipping its second component.
     */
    
    boolean readTexture(VRML97FileParser st) {
        // Reads a u and v pair into a TexCoord2f with v negated, so 0.25 0.75 is stored as (0.25,
        // -0.75), and appends it to texList. If either number cannot be read, texList is left
        // unchanged.
        TexCoord2f p = new TexCoord2f();
        
        if (!st.getNumber()) return false;
        p.x = (float)st.nval;

        if (!st.getNumber()) return false;
        p.y = (float)(-1*st.nval);
        
        // Drops whatever follows the pair on the same line.
        st.skipToNextLine();
        
        texList.add(p);
        return true;
     }
   
     /*  readFace( VRML97FileParser st )
     *
     *  Reads the indices of one face, up to the terminating -1 or ']',
     *  and records the number of indices read in stripCounts.
     */
    
    void readFace(VRML97FileParser st) {
        // Collects the indices of one face into coordIdxList, leaving out the -1, and appends
        // their count to stripCounts. count also counts the terminating -1, and the final
        // decrement removes it; when ']' closes a face that has no -1, the extra increment stands
        // in for the missing terminator. For 0 1 2 -1, count reaches 4 and 3 is recorded. For 3 4
        // 5 ], count reaches 3, becomes 4, and 3 is recorded. A face with no indices ends with a
        // count of zero and records nothing.
        int vertIndex = 0;
        int count = 0;

        do {

            if (st.getNumber()) {
                vertIndex = (int)st.nval;
                if (vertIndex != -1) {
                    coordIdxList.add(new Integer(vertIndex));
                } 
                count++;
            }
        } while ((vertIndex != -1) && (st.ttype != ']') && (st.ttype != StreamTokenizer.TT_EOF));
        
        // if this statement is true then the coordindex field did not have a -1 before
        // the ']' character
        if ((st.ttype == ']') && (vertIndex != -1))
            count++;
        
        count--;
        
        if (count > 0) {
            Integer vidx = new Integer(stripCounts.size());
            stripCounts.add(new Integer(count));
        }
        return;
     }
    
     
    /**
     * Called for every word readFile does not handle itself, so field names such as geometry and
     * node keywords such as shape both pass through curNodeName and prevNodeName in the order they
     * appear.
     */
    void readNodeName(VRML97FileParser st) {
         prevNodeName = curNodeName;
         if (st.ttype != st.TT_WORD) {
             curNodeName = new String("default");
         } else {
             curNodeName = st.sval;
         }
    }
    
    void readDefinedName(VRML97FileParser st) {
         // Consumes the word after "def". It becomes the key in nodeDefinitions when the node
         // opens.
         st.getToken();
         // A token after def that is not a word still leaves a pending name, default, and the next
         // node opened is stored under it.
         if (st.ttype != st.TT_WORD) {
             curDefinedName = new String("default");
         } else {
             curDefinedName = st.sval;
         }
    }

     /*  readMaterialName()
     *
     *  Records which material to use for the current node.
     */
    void readMaterialName(VRML97FileParser st) {
        // Reads the material name after usemtl and maps the current node name to it in
        // groupMaterials. A token that is not a word records nothing, and the method returns at
        // once when no token can be read.
        if (!st.getToken()) return;
        if (st.ttype == st.TT_WORD) {
            groupMaterials.put(curNodeName, new String(st.sval));
        }
        st.skipToNextLine();
    }

    /*  loadMaterialFile( VRML97FileParser st )
     *
     *  Reads in the name of the material file and passes this name
     *  to the materials class to be read in.
     */
    void loadMaterialFile(VRML97FileParser st) {
	// Keeps the last word before the end of the line as the file name. Lowercasing is turned off
	// while reading so the name keeps its case. The name goes to the materials reader with the
	// base URL text when loading from a URL, and with the base path otherwise. Lowercasing is
	// turned back on afterwards, because readFile compares keywords against lowercase words. If no
	// word appears on the line, s stays null and is passed on as is.
	String s;
        s = null;
        st.lowerCaseMode(false);
        do {
            if (!st.getToken()) return;
            if (st.ttype == st.TT_WORD) s = st.sval;
        } while (st.ttype != st.TT_EOL);
        
        //  have the materials class read the matfile
        materials.readMaterialFile(fromUrl, fromUrl ? baseUrl.toString() : basePath, s);
        st.lowerCaseMode(true);
        st.skipToNextLine();
     }

    /*  readFile( VRML97FileParser st )
    *  Parses the VRML file into a tree of nodes.
    */
    void readFile(VRML97FileParser st) {
        // Builds the node tree under root from the token stream. Each pass of the loop acts on the
        // current token, and the bottom of the loop reads the next one; a failed read ends the
        // parse quietly. '{' opens a child of curNode, '}' goes back to the parent, and words set
        // names, fields, DEF and USE. A later '#' token skips the rest of its line. If the first
        // token is not '#', or the next word is not vrml, the tree is left empty.
        VRML97Node newNode = null;
        int fieldType = 0;

        try {
            if (!st.getToken()) return;
            if (st.ttype != '#') return;
            st.getToken();
            if (!st.sval.equals("vrml")) {
                st.printToken();
                System.out.println("Invalid header for a VRML file! Exiting....");
                return;
            }
            // The rest of the header line is skipped.
            st.skipToNextLine();

            while (true) {
                if (st.ttype == StreamTokenizer.TT_EOF) {
                    break;
                } else if (st.ttype == '}') {
                    
                    // Defined node decleration -- add the node to the list
                    if (curDefinedName != null) {
                        nodeDefinitions.put(curDefinedName, curNode);
                    }
                    
                    curDefinedName = null;
                    
                    // The root has no parent, so an unmatched '}' makes curNode null and the next
                    // line throws a NullPointerException, which ends the parse through the handler below.
                    curNode = (VRML97Node)curNode.getParent();
                    // curNodeName takes the parent's name, so the next word read is paired with
                    // that name in prevNodeName.
                    curNodeName = curNode.getName();
                                        
                } else if (st.ttype == '[' || st.ttype == ']') { // bracket: begin or end of a field
                    // Only clears the pending name. The next word read by readNodeName sets
                    // prevNodeName again from curNodeName, so this matters only when '{' follows a
                    // bracket directly, in which case the new node is named default.
                    prevNodeName = null;
                    
                } else if (st.ttype == '{') {
                    // Keywords are compared in lowercase, so IndexedFaceSet in the file matches
                    // indexedfaceset here. The node takes its name from prevNodeName, and
                    // makeScene depends on those names: it looks for children named geometry,
                    // appearance, coord, color, normal and texcoord.
                    if (curNodeName.equals("coordinate")) {
                        newNode = new VRML97Node(prevNodeName, COORDINATE);
                    } else if (curNodeName.equals("indexedfaceset")) {
                        newNode = new VRML97Node(prevNodeName, INDEXEDFACESET);
                    } else if (curNodeName.equals("indexedlineset")) {
                        newNode = new VRML97Node(prevNodeName, INDEXEDLINESET);
                    } else if (curNodeName.equals("pointset")) {
                        newNode = new VRML97Node(prevNodeName, POINTSET);
                    } else if (curNodeName.equals("transform")) {
                        newNode = new VRML97Node(prevNodeName, TRANSFORM);
                    } else if (curNodeName.equals("color")) {
                        newNode = new VRML97Node(prevNodeName, COLOR);
                    } else if (curNodeName.equals("normal")) {
                        newNode = new VRML97Node(prevNodeName, NORMAL);
                    } else if (curNodeName.equals("shape")) {
                        newNode = new VRML97Node(prevNodeName, SHAPE);
                    } else if (curNodeName.equals("appearance")) {
                        newNode = new VRML97Node(prevNodeName, APPEARANCE);
                    } else if (curNodeName.equals("group")) {
                        newNode = new VRML97Node(prevNodeName, GROUP);
                    } else if (curNodeName.equals("texturecoordinate")) {
                        newNode = new VRML97Node(prevNodeName, TEXTURE);
                    } else {
                        newNode = new VRML97Node(prevNodeName, UNKNOWN);
                    }
                
                    // The new node becomes the current one, so its fields and children are read
                    // into it until its matching '}'.
                    curNode.add(newNode);
                    curNode = newNode;
                    // A pending DEF name belongs to the node that opens here.
                    if (curDefinedName != null) {
                        nodeDefinitions.put(curDefinedName, newNode);
                        curDefinedName = null;
                    }
    
                } else if (st.ttype == '#') { 
                    // This might be a comment
                    st.skipToNextLine();
                } else if (st.ttype == st.TT_WORD) {
                    // Boolean fields read the next token, and any word other than false counts as
                    // true. colorPerVertex is accepted in face and line sets; the other booleans
                    // only in an IndexedFaceSet. Each is stored as a Boolean under its lowercase
                    // name. solid also treats a token with no word text as false.
                    if (st.sval.equals("colorpervertex") && (curNode.type == INDEXEDFACESET || curNode.type == INDEXEDLINESET)) {
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        st.getToken();
                        boolean value;
                        if (st.sval.equals("false")) value = false; else value = true;
                        System.out.println("sval = " + st.sval);
                        curNode.fields.put("colorpervertex", new Boolean(value));
                        System.out.println("Set ColorPerVertex = " + value);
                    } else if (st.sval.equals("normalpervertex") && curNode.type == INDEXEDFACESET) {
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        st.getToken();
                        boolean value;
                        if (st.sval.equals("false")) value = false; else value = true;
                        curNode.fields.put("normalpervertex", new Boolean(value));
                        System.out.println("Set NormalPerVertex = " + value);
                    } else if (st.sval.equals("ccw") && curNode.type == INDEXEDFACESET) {
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        st.getToken();
                        boolean value;
                        if (st.sval.equals("false")) value = false; else value = true;
                        curNode.fields.put("ccw", new Boolean(value));
                        System.out.println("Set ccw = " + new Boolean(value));
                    } else if (st.sval.equals("creaseangle") && curNode.type == INDEXEDFACESET) {
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        st.getNumber();
                        curNode.fields.put("creaseangle", new Float(st.nval));
                        System.out.println("Set creaseangle = " + st.nval);
                    } else if (st.sval.equals("convex") && curNode.type == INDEXEDFACESET) {
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        st.getToken();
                        boolean value;
                        if (st.sval.equals("false")) value = false; else value = true;
                        curNode.fields.put("convex", new Boolean(value));
                        System.out.println("Set convex = " + value);
                    } else if (st.sval.equals("solid") && curNode.type == INDEXEDFACESET) {
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        st.getToken();
                        boolean value;
                        if (st.sval == null || st.sval.equals("false")) value = false; else value = true;
                        curNode.fields.put("solid", new Boolean(value));
                        System.out.println("Set solid = " + value);
                    } else if ((st.sval.equals("point") && (curNode.type == COORDINATE || curNode.type == TEXTURE)) ||
                               (st.sval.equals("color") && (curNode.type == COLOR)) ||
                               (st.sval.equals("vector") && (curNode.type == NORMAL))) {
                        // Array value fields. A fresh coordList is created so each field keeps its
                        // own list, readField is called until ']' or end of file, and the list is
                        // stored under the field name point, color or vector. As a result, a
                        // TextureCoordinate point field holds Point2f values while a Coordinate
                        // point field holds Point3f values.
                        String fieldName = new String(st.sval);
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        if (st.sval.equals("point") && curNode.type == COORDINATE) {
                            fieldType = MFPOINT3F;
                        } else if (st.sval.equals("color") && curNode.type == COLOR) {
                            fieldType = MFCOLOR3F;
                        } else if (st.sval.equals("point") && curNode.type == TEXTURE) {
                            fieldType = MFPOINT2F;
                        } else if (st.sval.equals("vector") && curNode.type == NORMAL) {
                            fieldType = MFVECTOR3F;
                        }
                        coordList = new ArrayList();
                        do {
                            readField(st, fieldType);
                        } while ((st.ttype != ']') && (st.ttype != StreamTokenizer.TT_EOF));
                        curNode.fields.put(fieldName, coordList);
                        if (st.ttype != ']')
                            System.out.println("Field values not properly terminated with a ']' character.");
                        System.out.println("Finished reading field " + fieldName + " into Node " + curNode.getName() + 
                                           " type is " + curNode.getTypeString());
                    } else if ((st.sval.equals("coordindex") || 
                                st.sval.equals("texcoordindex") ||
                                st.sval.equals("colorindex") ||
                                st.sval.equals("normalindex")) && (curNode.type == INDEXEDFACESET || curNode.type == INDEXEDLINESET)) {
                        // Index fields. coordIndex, texCoordIndex, colorIndex and normalIndex all
                        // go through readFace, which writes into coordIdxList and stripCounts.
                        // Both are replaced with fresh lists here and stored under the field name
                        // and under that name plus _stripcounts, for example coordindex and
                        // coordindex_stripcounts. makeScene reads only the coordindex counts.
                        String fieldName = new String(st.sval);
                        if (curNode.fields == null) curNode.fields = new Hashtable();
                        coordIdxList = new ArrayList();
                        String stripField = new String(st.sval + "_stripcounts");
                        stripCounts = new ArrayList();
                        do {
                            readFace(st);
                        } while ((st.ttype != ']') && (st.ttype != StreamTokenizer.TT_EOF));
                        curNode.fields.put(fieldName, coordIdxList);
                        curNode.fields.put(stripField, stripCounts);
                        if (st.ttype != ']')
                            System.out.println("Field values not properly terminated with a ']' character.");
                        System.out.println("Finished reading field " + fieldName + " into Node " + curNode.getName() + 
                                           " type is " + curNode.getTypeString());
                            
                    } else if (st.sval.equals("use")) {
                        // Looks up the word after USE among the DEF names. When it is found, a
                        // copy that shares the referenced node's name, type and fields table is
                        // added to the current node, so the copy carries the defined node's name
                        // rather than the word written before USE. An unknown name adds nothing.
                        VRML97Node refNode;
                        st.getToken();
                        refNode = (VRML97Node)nodeDefinitions.get(st.sval);
                        if (refNode != null) {
                            System.out.println("Found reference node " + st.sval);                       
                            curNode.add(new VRML97Node(refNode));
                            System.out.println("Added referenced node " + refNode.getName() + 
                                               " type is " + refNode.getTypeString());
                            // Prints the referenced point list when the node has fields.
                            if (refNode.fields != null) System.out.println(refNode.fields.get("point"));
                        }
                        
                    } else if (st.sval.equals("mtllib")) {
                        // mtllib and usemtl lines go to the material helpers, and maplib and
                        // usemap lines are skipped. If skipping to the next line fails, the parse
                        // ends.
                        loadMaterialFile(st);
                        if (!st.skipToNextLine()) return;
                        
                    } else if (st.sval.equals("usemtl")) {
                        readMaterialName(st);
                        if (!st.skipToNextLine()) return;
                        
                    } else if (st.sval.equals("maplib")) {
                        if (!st.skipToNextLine()) return;
                        
                    } else if (st.sval.equals("usemap")) {
                        if (!st.skipToNextLine()) return;
                        
                    } else if (st.sval.equals("def")) {
                        // Reads the name after def; it is bound when the next node opens.
                        readDefinedName(st);
                        
                    } else {
                        // Any other word, whether a field name or a node keyword, moves the
                        // pending names along.
                        readNodeName(st);
                    }
                } 
    
                // Reads the token for the next pass. Running out of tokens ends the parse without
                // closing open nodes, and the tree built so far is used.
                if (!st.getToken()) return;

            }
        } catch (Exception e) {
            // Any exception during parsing, such as the NullPointerException from an unmatched
            // '}', is printed and rethrown as a RuntimeException, so load does not go on to build
            // a scene.
            System.out.println(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
     }
    
    
    /**
      Constructs a VRML97File object.
      The optional flags used are:<P>
      LOAD_SOUND_NODES = 0x0020;    //NOT CURRENTLY IMPLEMENTED<P>
      RESIZE = 0x0040;              //resizes around origin<P>
      TRIANGULATE = 0x0080;<P>
      REVERSE = 0x0100;             //NOT CURRENTLY IMPLEMENTED<P>
      
      @param flags optional VRML97File flags
      @param crease_angle the VRML97 files default crease_angle<P>
     */
    public VRML97File(int flags, float crease_angle) {
        // Both shorter constructors pass -1 as the crease angle, and the no-argument one also
        // passes no flags.
        this.setFlags(flags);
        this.radians = crease_angle;
     }
    
    public VRML97File(int flags) {
        this(flags, -1);
    }
    
    public VRML97File() {
       this(0x0000, -1);
    }
    
    /**
     * Keeps every separator-delimited part of fileName except the last, putting back a leading
     * separator. With '/' as separator, /models/car/body.wrl gives /models/car/, while a bare
     * body.wrl gives an empty string that setBasePath turns into the current directory.
     */
    private void setBasePathFromFilename(String fileName) {
        StringTokenizer st = new StringTokenizer( fileName , File.separator );
        int tocount = st.countTokens() - 1;
        StringBuffer pathBuffer = new StringBuffer(MAX_PATH_LENGTH);
        
        if ((fileName != null) && (fileName.startsWith(File.separator))) pathBuffer.append(File.separator);
        
        for ( int i = 0 ; i < tocount ; i++ ) {
            String token = st.nextToken();
            pathBuffer.append(token);
            pathBuffer.append(File.separator);
        }
        setBasePath(pathBuffer.toString());
        return;
    }
    
     /**
        Load a VRML97 file into a Java3D BranchGroup
        
        @param fileName file to read
        @return a BranchGroup representing the input file
        @throws FileNotFoundException if the file cannot be opened
     */
    public BranchGroup load(String fileName) throws FileNotFoundException {
        setBasePathFromFilename(fileName);
        
        // The base path is already set at this point, so material files named in the model resolve
        // next to it.
        Reader in = new BufferedReader(new FileReader(fileName)); // for buffering
        return load(in);
    }
    
    private void setBaseUrlFromUrl(URL location) {
        StringTokenizer st = new StringTokenizer(location.toString(), "/");
        int tocount = st.countTokens() - 1;
        StringBuffer urlBuffer = new StringBuffer(MAX_PATH_LENGTH);
        
        for (int i=0; i<tocount; i++){
            String token = st.nextToken();
            if ((i==0) && (!token.equals("file:"))) {
                urlBuffer.append(token).append("/").append("/");
            } else {
                urlBuffer.append(token).append("/");
            }
        }
        // A malformed result only prints a message and leaves baseUrl as it was.
        try {
            baseUrl = new URL(urlBuffer.toString());
        } catch (MalformedURLException e) {
            System.err.println("Error setting base URL: " + e.getMessage());
        }
        return;
    }
    
    /**
        Load a VRML97 file into a Java3D BranchGroup
        
        @param location url of file to read
        @return a BranchGroup representing the input file
        @throws FileNotFoundException if the url cannot be opened
     */
    public BranchGroup load(URL location) throws FileNotFoundException {
        BufferedReader in;
        setBaseUrlFromUrl(location);
        System.out.println("Baseurl = " + baseUrl);
        // Any IOException from opening the stream is reported as a FileNotFoundException with no
        // message.
        try {
           in = new BufferedReader((new InputStreamReader(location.openStream()))); // for buffering
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        // Marks this loader as URL based, so loadMaterialFile resolves material files against
        // baseUrl rather than basePath.
        fromUrl = true; // we need to keep track of whether we are loading from a URL for later

        return load(in);
    }
    
    private ArrayList getAllCoordinates() {
        // Gathers the point lists of every coord child under every node named geometry, in
        // breadth-first order, whether or not that geometry sits inside a Shape. addAll copies
        // references, so changing a point in the result changes the point stored in the tree. A
        // list shared by USE copies appears once for each copy.
        ArrayList globalCoordList = new ArrayList();
        VRML97Node testNode = null;
        VRML97Node geometryNode = null;
        VRML97Node coordinateNode = null;
        Enumeration treeNodes = root.breadthFirstEnumeration();
        
        while (treeNodes.hasMoreElements()) {
            testNode = (VRML97Node)treeNodes.nextElement();
            
            // Is this a geometry node ?
            // enumerate through all its children and look for the coord node
            geometryNode = null;
            if (testNode.getName().equals("geometry")) {
                geometryNode = testNode;
            }
            
            if (geometryNode != null) {
                coordinateNode = null;
                Enumeration geometryChildren = geometryNode.children();
                while (geometryChildren.hasMoreElements()) {
                    testNode = (VRML97Node)geometryChildren.nextElement();
                    System.out.println("testNode = " + testNode.getName());
                    if (testNode.getName().equals("coord")) {
                        coordinateNode = testNode;
                        globalCoordList.addAll((ArrayList)coordinateNode.fields.get("point"));
                    }
                }
            }
        
        }
        return globalCoordList;
    }
    
    private Point3f[] getLimits() {
        // Returns the minimum corner in limit[0] and the maximum corner in limit[1] over all
        // coordinate points. Because the corners start at MAX_VALUE and -MAX_VALUE, the first
        // point replaces both. With no points, the corners stay at those extremes.
        Point3f cur_vtx = new Point3f();
        ArrayList globalCoordList = getAllCoordinates();
        Point3f[] limit = new Point3f[2];
        limit[0] = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        limit[1] = new Point3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        
        for (int i=0; i<globalCoordList.size(); i++) {
             cur_vtx = (Point3f)globalCoordList.get(i);
             if (cur_vtx.x < limit[0].x) limit[0].x = cur_vtx.x;
             if (cur_vtx.x > limit[1].x) limit[1].x = cur_vtx.x;
             if (cur_vtx.y < limit[0].y) limit[0].y = cur_vtx.y;
             if (cur_vtx.y > limit[1].y) limit[1].y = cur_vtx.y;
             if (cur_vtx.z < limit[0].z) limit[0].z = cur_vtx.z;
             if (cur_vtx.z > limit[1].z) limit[1].z = cur_vtx.z;
        }
        
        return limit;
    }
    
    private void resize() {
        Point3f cur_vtx = new Point3f();
        // Moves the bounding-box centre to the origin and divides by half the longest side. For x
        // from 0 to 4, y from 0 to 2 and z from 0 to 1, the offset is (-2,-1,-0.5) and the divisor
        // is 2. So (4,2,1) becomes (1,0.5,0.25) and (0,0,0) becomes (-1,-0.5,-0.25).
        Point3f[] limit = getLimits();
        Vector3f offset = new Vector3f(-0.5f*(limit[0].x + limit[1].x),
                                       -0.5f*(limit[0].y + limit[1].y),
                                       -0.5f*(limit[0].z + limit[1].z));
        float biggest_dif = limit[1].x - limit[0].x;
        if (biggest_dif < (limit[1].y - limit[0].y)) biggest_dif = limit[1].y - limit[0].y;
        if (biggest_dif < (limit[1].z - limit[0].z)) biggest_dif = limit[1].z - limit[0].z;
        biggest_dif = biggest_dif/2.0f;
    
        // get all vertices from the entire tree ?
        // or one shape at a time -- would prefer the later, but for now lets just do this
        ArrayList globalCoordList = getAllCoordinates();
        // Points are edited in place, and the same Point3f object can appear more than once when
        // USE copies share a point list. The identity map makes sure each object is moved and
        // scaled only once.
        IdentityHashMap visited = new IdentityHashMap();
        for (int i=0; i<globalCoordList.size(); i++){
            cur_vtx = (Point3f)globalCoordList.get(i);
            if (visited.put(cur_vtx, cur_vtx) != null) continue;
            // add with two arguments stores their sum in cur_vtx, here the point plus the offset.
            cur_vtx.add(cur_vtx, offset);
            cur_vtx.x /= biggest_dif;
            cur_vtx.y /= biggest_dif;
            cur_vtx.z /= biggest_dif;
        }
        return;
    }
    
    private int[] objectToIntArray(ArrayList inList) {
        int [] outList = new int[inList.size()];
        for (int i=0; i<inList.size(); i++) {
            outList[i] = ((Integer)inList.get(i)).intValue();
        }
        return(outList);
    }
    
    private Point3f[] objectToPoint3Array(ArrayList inList) {
        // Fills the array with the same Point3f objects the list holds; the cast expects the list
        // to come from a Coordinate point field.
        Point3f [] outList = new Point3f[inList.size()];
        for (int i=0; i<inList.size(); i++) {
            outList[i] = (Point3f)inList.get(i);
        }
        return(outList);
    }
    
    private Point2f[] objectToPoint2Array(ArrayList inList) {
        Point2f [] outList = new Point2f[inList.size()];
        for (int i=0; i<inList.size(); i++) {
            outList[i] = (Point2f)inList.get(i);
        }
        return(outList);
    }
    
    private TexCoord2f[] objectToTexCoord2Array(ArrayList inList) {
        // Unlike the other converters, this one builds new TexCoord2f objects from any Tuple2f. It
        // therefore accepts both the Point2f values readField stores and the TexCoord2f values
        // readTexture stores.
        TexCoord2f [] outList = new TexCoord2f[inList.size()];
        for (int i=0; i<inList.size(); i++) {
            outList[i] = new TexCoord2f((Tuple2f)inList.get(i));
        }
        return(outList);
    }
  
    private Vector3f[] objectToVectorArray(ArrayList inList) {
        Vector3f [] outList = new Vector3f[inList.size()];
        for (int i=0; i<inList.size(); i++) {
            outList[i] = (Vector3f)inList.get(i);
        }
        return(outList);
    }
    
    private Color3f[] objectToColor3Array(ArrayList inList) {
        Color3f [] outList = new Color3f[inList.size()];
        for (int i=0; i<inList.size(); i++) {
            outList[i] = (Color3f)inList.get(i);
        }
        return(outList);
    }
    
    private int[] groupIndices(ArrayList sourceList, ArrayList group) {
        int [] indices = new int[group.size() * 3];
        for (int i=0; i<group.size(); i++) {
            int j = ((Integer)group.get(i)).intValue();
            indices[i * 3 + 0] = ((Integer)sourceList.get(j + 0)).intValue();
            indices[i * 3 + 1] = ((Integer)sourceList.get(j + 1)).intValue();
            indices[i * 3 + 2] = ((Integer)sourceList.get(j + 2)).intValue();
        }
        return(indices);
    }

    private int[] lgroupIndices(ArrayList sourceList, ArrayList group) {
        int [] indices = new int[group.size() * 2];
        for (int i=0; i<group.size(); i++) {
            int j = ((Integer)group.get(i)).intValue();
            indices[i * 2 + 0] = ((Integer)sourceList.get(j + 0)).intValue();
            indices[i * 2 + 1] = ((Integer)sourceList.get(j + 1)).intValue();
        }
        return(indices);
    }

    private int[] pgroupIndices(ArrayList sourceList, ArrayList group) {
        int [] indices = new int[group.size()];
        for (int i=0; i<group.size(); i++) {
            int j = ((Integer)group.get(i)).intValue();
            indices[i * 1 + 0] = ((Integer)sourceList.get(j + 0)).intValue();
        }
        return(indices);
    }

    private int[] toIntArray(ArrayList sourceList) {
        // Unboxes an index list into the int array form that the Java3D index setters take.
        int [] indices = new int[sourceList.size()];
        for (int i=0; i<sourceList.size(); i++) {
            indices[i] = ((Integer)sourceList.get(i)).intValue();
        }
        return(indices);
    }
    
    private void convertToTriangles(boolean hasNormals, boolean hasColors, boolean hasTexture) {
        // Fans each face from its first index: a face of n indices gives n-2 triangles, so the
        // face a b c d e becomes (a,b,c), (a,c,d), (a,d,e). Coordinate indices are always fanned.
        // Normal, color and texture indices are fanned alongside only when their flag is set and
        // their list reaches the triangle's last position. A face with fewer than three indices
        // gives no triangle but still moves baseVertex on by its size.
        int numFaces = stripCounts.size();
        ArrayList newCoordIdxList = null;
        ArrayList newNormIdxList = null;
        ArrayList newColorIdxList = null;
        ArrayList newTexIdxList = null;
        newCoordIdxList = new ArrayList();
        System.out.println("coordIdxList.size() = " + coordIdxList.size() + " numFaces = " + numFaces);
        if (hasNormals) {
            System.out.println("convertToTriangles() - also operating on normals.");
            newNormIdxList = new ArrayList();
            System.out.println("normIdxList.size() = " + normIdxList.size());
        }
        if (hasColors) {
            System.out.println("convertToTriangles() - also operating on colors.");
            newColorIdxList = new ArrayList();
            System.out.println("colorIdxList.size() = " + colorIdxList.size());
        }
        if (hasTexture) {
            newTexIdxList = new ArrayList();
            System.out.println("texIdxList.size() = " + texIdxList.size());
        }
        
        int baseVertex = 0;
        // baseVertex is the offset of the face's first index in the flat list, which is the sum of
        // the earlier faces' counts from stripCounts.
        for (int f=0; f<numFaces; f++) {
            int faceSize = ((Integer)stripCounts.get(f)).intValue();
            for (int v=0; v<faceSize - 2; v++) {
                newCoordIdxList.add(coordIdxList.get(baseVertex));
                newCoordIdxList.add(coordIdxList.get(baseVertex + v + 1));
                newCoordIdxList.add(coordIdxList.get(baseVertex + v + 2));
                if (hasNormals && ((baseVertex + v + 2) < normIdxList.size())) {
                    newNormIdxList.add(normIdxList.get(baseVertex));
                    newNormIdxList.add(normIdxList.get(baseVertex + v + 1));
                    newNormIdxList.add(normIdxList.get(baseVertex + v + 2));
                }
                if (hasColors && ((baseVertex + v + 2) < colorIdxList.size())) {
                    newColorIdxList.add(colorIdxList.get(baseVertex));
                    newColorIdxList.add(colorIdxList.get(baseVertex + v + 1));
                    newColorIdxList.add(colorIdxList.get(baseVertex + v + 2));
                }
                if (hasTexture && ((baseVertex + v + 2) < texIdxList.size())) {
                    newTexIdxList.add(texIdxList.get(baseVertex));
                    newTexIdxList.add(texIdxList.get(baseVertex + v + 1));
                    newTexIdxList.add(texIdxList.get(baseVertex + v + 2));
                }
            }
            baseVertex += faceSize;
        }
        // stripCounts no longer describes the new lists, so it is dropped; makeScene loads it
        // again from the node fields for the next shape.
        stripCounts = null;
        // The fanned lists replace the original polygon index lists, because the geometry is
        // always built as a triangle array.
        System.out.println("finished convertToTriangles()");
        // The new lists replace the old ones only after the loop, because normIdxList or
        // colorIdxList may be the same list object as coordIdxList and must be read unchanged
        // throughout. The lists stored in the node fields are left as they were.
        coordIdxList = newCoordIdxList;
        if (hasNormals) normIdxList = newNormIdxList;
        if (hasColors) colorIdxList = newColorIdxList;
        if (hasTexture) texIdxList = newTexIdxList;
    }
    
    /**
     * Splits each polyline into two-index segments: n indices give n-1 segments, so 0 1 2 becomes
     * 0 1, 1 2. Color indices follow only when colorIdxList has one entry per coordinate index.
     * Texture indices follow only when texList and linetexIdxList are non-empty and texIdxList has
     * the same length as coordIdxList.
     */
    private void convertToLines() {
        boolean textures = !texList.isEmpty() && !linetexIdxList.isEmpty() && (texIdxList.size() == coordIdxList.size());
        boolean colors = (colorIdxList != null) && (colorIdxList.size() == coordIdxList.size());
        ArrayList newlineColorIdxList = new ArrayList();
        int numLines = stripCounts.size();
        ArrayList newlineCoordIdxList = null;
        ArrayList newlineTexIdxList = null;
        newlineCoordIdxList = new ArrayList();
        if (textures) newlineTexIdxList = new ArrayList();

        int baseVertex = 0;
        for (int f=0; f<numLines; f++) {
            int lineSize = ((Integer)stripCounts.get(f)).intValue();
            for (int v=0; v<lineSize - 1; v++) {
                Integer vidx = new Integer(newlineCoordIdxList.size());
                newlineCoordIdxList.add(coordIdxList.get(baseVertex + v));
                newlineCoordIdxList.add(coordIdxList.get(baseVertex + v + 1));
                System.out.println("Added line (" + 
                                   coordIdxList.get(baseVertex + v) + "," + 
                                   coordIdxList.get(baseVertex + v + 1) + ")");
                if (textures) {
                    newlineTexIdxList.add(texIdxList.get(baseVertex));
                    newlineTexIdxList.add(texIdxList.get(baseVertex + v + 1));
                }
                if (colors) {
                    newlineColorIdxList.add(colorIdxList.get(baseVertex + v));
                    newlineColorIdxList.add(colorIdxList.get(baseVertex + v + 1));
                }
           }
            baseVertex = baseVertex + lineSize;
        }
        // texIdxList is always replaced, and becomes null when no texture indices were carried
        // over; colorIdxList changes only when colors were carried over.
        stripCounts = null;
        coordIdxList = newlineCoordIdxList;
        texIdxList = newlineTexIdxList;
        if (colors) colorIdxList = newlineColorIdxList;
    }

    // a class to define materials for this scene
    private class VRML97FileMaterial {
        public Color3f Ka;
        public Color3f Kd;
        public Color3f Ks;
        public int illum;
        public float Ns;
        public Texture2D t;
        public boolean transparent;
        
        public void VRML97FileMaterial() {
            Ka = null;
            Kd = null;
            Ks = null;
            illum = -1;
            Ns = -1;
            t = null;
        }
    }
    
     /*  Construct the scene from the parsed node tree.
     */
    private BranchGroup makeScene() {
        // Walks the tree breadth-first. For each Shape node it finds the children named geometry
        // and appearance, then the geometry's children named coord, color, normal and texcoord. It
        // loads their stored lists into the instance fields and adds one DynamicShape3D for a
        // point set, line set or face set. A shape with no geometry child or no coord child adds
        // nothing. Any exception is printed and rethrown as a RuntimeException.
        BranchGroup group = new BranchGroup();
        Java3DUtils.setStandardPermissions(group);
        Enumeration treeNodes = root.breadthFirstEnumeration();
        
        VRML97Node shapeNode = null;
        VRML97Node appearanceNode = null;
        VRML97Node geometryNode = null;
        VRML97Node coordinateNode = null;
        VRML97Node colorNode = null;
        VRML97Node normalNode = null;
        VRML97Node texcoordNode = null;
        Color3f [] colorArray = null;
        boolean hasNormals = false;
        boolean hasTexture = false;
        boolean hasColors = false;
        
        try {
            while (treeNodes.hasMoreElements()) {
                // read nodes into a java3d scene graph
                VRML97Node testNode = (VRML97Node)treeNodes.nextElement();
                System.out.println("Constructing an object : Node name is " + testNode.getName());
                
                // Is this a shape node ?
                if ((testNode.type == SHAPE)) {
                    shapeNode = testNode;
                    System.out.println("Found a shape node");
                    
                    // enumerate through all its children and look for the geometry node
                    appearanceNode = null;
                    geometryNode = null;
                    Enumeration shapeChildren = shapeNode.children();
                    while (shapeChildren.hasMoreElements()) {
                        testNode = (VRML97Node)shapeChildren.nextElement();
                        System.out.println("testNode = " + testNode.getName());
                        if (testNode.getName().equals("geometry")) {
                            geometryNode = testNode;
                        } else if (testNode.getName().equals("appearance")) {
                            appearanceNode = testNode;
                        } else {
                            System.out.println("Error shape has child with invalid name = " + testNode.getName());
                        }
                    }
                    
                    if (geometryNode != null) {
                        // The flags and node references are reset for each geometry, so nothing
                        // found for the previous shape is taken as this one's colors, normals or
                        // texture.
                        hasColors = false;
                        hasTexture = false;
                        hasNormals = false;
                        texcoordNode = null;
                        normalNode = null;
                        colorNode = null;
                        coordinateNode = null;
                        Enumeration geometryChildren = geometryNode.children();
                        while (geometryChildren.hasMoreElements()) {
                            testNode = (VRML97Node)geometryChildren.nextElement();
                            System.out.println("testNode = " + testNode.getName());
                            if (testNode.getName().equals("coord")) {
                                coordinateNode = testNode;
                            } else if (testNode.getName().equals("color")) {
                                colorNode = testNode;
                            } else if (testNode.getName().equals("normal")) {
                                normalNode = testNode;
                            } else if (testNode.getName().equals("texcoord")) {
                                texcoordNode = testNode;
                            }
                        }
                        
                        // read and fill in vertex information for geometry node
                        if (coordinateNode == null) continue;
                        // coordList now refers to the stored point list itself, so the arrays
                        // built from it share its Point3f objects.
                        coordList = (ArrayList)coordinateNode.fields.get("point");
                                    
                        // Handle utilizing each of the different nodes (process based on type of node
                        System.out.println("Assembling scene for new node of type " + geometryNode.getTypeString() + ".");
                        
                        if (colorNode != null) {
                           colorList = (ArrayList)colorNode.fields.get("color");
                           hasColors = true;
                        }

                        // read the index information for this geometry
                        if (geometryNode.type != POINTSET) {
                           // Point sets have no index fields. For a line or face set without a
                           // coordIndex field, coordIdxList is null and the size call below
                           // throws, which the handler turns into a RuntimeException.
                           coordIdxList = (ArrayList)geometryNode.fields.get("coordindex");
                           // convertToTriangles and convertToLines need these per-face counts to
                           // walk coordIdxList face by face.
                           stripCounts = (ArrayList)geometryNode.fields.get("coordindex_stripcounts");
                           System.out.println("read " + coordIdxList.size() + " coordinate indices");
                           if (hasColors) {
                               Boolean colorpervertex = (Boolean)geometryNode.fields.get("colorpervertex");
                               System.out.println("colorpervertex = " + colorpervertex);                   
                               // When colorPerVertex is true, the color indices reuse coordIndex.
                               // When it is false, colorIndex is used, which may be null if the
                               // file has none. When it is absent, colorIndex is used if present
                               // and coordIndex otherwise.
                               if (colorpervertex != null) {
                                   if (colorpervertex.booleanValue())
                                       colorIdxList = coordIdxList;
                                    else
                                       colorIdxList = (ArrayList)geometryNode.fields.get("colorindex");
                               } else {
                                   colorIdxList = (ArrayList)geometryNode.fields.get("colorindex");
                                   if (colorIdxList == null) colorIdxList = coordIdxList;
                               }
                           }

                           
                           // Normals and texture coordinates are taken only for face sets; line
                           // sets keep hasNormals and hasTexture false, as reset above.
                           if (geometryNode.type != INDEXEDLINESET) {
                              if (normalNode != null) {
                                 normList = (ArrayList)normalNode.fields.get("vector");
                                 hasNormals = true;
                                 Boolean normalpervertex = (Boolean)geometryNode.fields.get("normalpervertex");
                                 System.out.println("normalpervertex = " + normalpervertex);                   
                                 if (normalpervertex != null) {
                                     if (normalpervertex.booleanValue())
                                         normIdxList = coordIdxList;
                                     else
                                         normIdxList = (ArrayList)geometryNode.fields.get("normalindex");
                                 } else {
                                     normIdxList = (ArrayList)geometryNode.fields.get("normalindex");
                                     if (normIdxList == null) {
                                         normIdxList = coordIdxList;
                                     }
                                 }
                              }
                              if (texcoordNode != null) {
                                 texList = (ArrayList)texcoordNode.fields.get("point");
                                 hasTexture = true;
                                 // Texture indices come only from texCoordIndex; unlike normals
                                 // and colors, they do not fall back to coordIndex.
                                 texIdxList = (ArrayList)geometryNode.fields.get("texcoordindex");
                              }
                            
                              // Normals and texture are used only when their lists exist and their
                              // index list has exactly one entry per coordinate index, counted
                              // before triangulation. With 12 coordIndex entries and 9 normalIndex
                              // entries, hasNormals becomes false and normals are generated later.
                              hasNormals = (normalNode != null) && !((normList == null) || (normIdxList == null) ) && (normIdxList.size() == coordIdxList.size());
                              hasTexture = (texcoordNode != null) && !((texList == null) || (texIdxList == null)) && (texIdxList.size() == coordIdxList.size());
                              if ((normalNode != null) && hasNormals) {
                                 System.out.println("read " + normIdxList.size() + " normal indices.");
                              }
                              if (hasNormals == false)
                                 System.out.println("Need to generate normals.");
                              
                              if (hasNormals) {
                                  // normArray and texArray are instance fields set only here; the
                                  // face-set code reads them when sizing the vertex count.
                                  normArray = objectToVectorArray(normList);
                              }
                              if (hasTexture) {
                                  texArray = objectToTexCoord2Array(texList);
                              }
                           }
                        } else {
                           // point sets carry no normals or texture coordinates
                           hasNormals = false;
                           hasTexture = false;
                        }

                        // Read the vertex information from the file into arrays for later processing
                        coordArray = objectToPoint3Array(coordList);
                        if (hasColors) {
                            colorArray = objectToColor3Array(colorList);
                        }

                        // Faces become triangles before the arrays are built. The index lists read
                        // below are therefore triangle lists.
                        if (geometryNode.type == INDEXEDFACESET) {
                            convertToTriangles(hasNormals, hasColors, hasTexture);
                        }
                        
                        System.out.println("hasColors = " + hasColors);
                        
                        // POINTSET
                        if (geometryNode.type == POINTSET) {
                            // read point data
                            ArrayList pointList = coordList;
                            // An empty point list adds no shape. The geometry is not indexed:
                            // point i is drawn at coordinate i and, when colors are present, with
                            // color i.
                            if (pointList.size() > 0) {
                                DynamicShape3D shape = new DynamicShape3D();
                                GeometryArray points;
                                int geometryFlags = GeometryArray.COORDINATES;
                                if (hasColors)
                                   geometryFlags |= GeometryArray.COLOR_3;
                                points = Java3DGeometryUtils.createGeometryArray(Java3DGeometryUtils.POINT_ARRAY, coordArray.length, geometryFlags);
                                points.setCoordinates(0, coordArray);
                                if (hasColors)
                                   points.setColors(0, colorArray);
                                shape.setGeometry(points);
                                System.out.println("Read " + pointList.size() + " points.");
                                Java3DUtils.setStandardPermissions(shape);
                                // The white material gives the shape its starting appearance. When
                                // colors are present, a new Appearance is used below instead, so
                                // only the colorless case keeps it.
                                materials.assignMaterial("white", shape);

                                // Another step being done in the constructor
                                // that is necessary so that all materials have defined Appearance's                
                                Appearance appearance = null;
                                if (!hasColors) {
                                   appearance = shape.getAppearance();
                                } else {
                                   appearance = new Appearance();
                                }
                                Java3DUtils.setStandardPermissions(appearance);
                                // One-pixel points whose size stays readable and writable once the
                                // scene is live.
                                PointAttributes pta = new PointAttributes();
                                pta.setPointSize(1.0f);
                                pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
                                pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                                appearance.setPointAttributes(pta);
                                appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
                                appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
                                if (hasColors) {
                                   Material m = appearance.getMaterial();
                                   if (m == null) {
                                      m = new Material();
                                      Java3DUtils.setStandardPermissions(m);
                                   }
                                   // AMBIENT_AND_DIFFUSE makes the per-vertex colors stand in for
                                   // the material's ambient and diffuse colors under lighting, and
                                   // setIgnoreVertexColors(false) keeps the vertex colors in use.
                                   m.setColorTarget(Material.AMBIENT_AND_DIFFUSE);  // association with color
                                   appearance.setMaterial(m);
                                   RenderingAttributes rendera = appearance.getRenderingAttributes();
                                   if (rendera == null) rendera = new RenderingAttributes();
                                   rendera.setIgnoreVertexColors(false);
                                   appearance.setRenderingAttributes(rendera);
                                }
                                shape.setAppearance(appearance);

                                // The point array is also attached to the shape as user data.
                                shape.setUserData(points);
                                group.addChild(shape);
                            }
                        }
                        
                        // INDEXEDLINESET
                        if (geometryNode.type == INDEXEDLINESET) {
                            // read line or edge data
                            ArrayList lineList = coordList;
                            if (lineList.size() > 0) {
                                DynamicShape3D shape = new DynamicShape3D();
                                IndexedGeometryArray ilines;
                                int geometryFlags = GeometryArray.COORDINATES;
                                if (hasColors)
                                   geometryFlags |= GeometryArray.COLOR_3;
                                // Polyline indices become segment pairs before the index array is
                                // sized from their count.
                                convertToLines();
                                int lgroupIdxs[] = toIntArray(coordIdxList);
                                // The array is sized for every parsed point and one index per
                                // segment end. Polylines of 3, 2 and 4 points give 2, 1 and 3
                                // segments, so 12 indices.
                                ilines = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.LINE_ARRAY, coordArray.length, lgroupIdxs.length, geometryFlags);
                                ilines.setCoordinateIndices(0, lgroupIdxs);
                                ilines.setCoordinates(0, coordArray);
                                if (hasColors) {
                                    ilines.setColorIndices(0, toIntArray(colorIdxList));
                                    ilines.setColors(0, colorArray);
                                }

                                // The shape's geometry is what generateGeometryArray returns for
                                // the indexed array after removeNonIndexedValues has processed it.
                                ilines = Java3DGeometryUtils.removeNonIndexedValues(ilines);
                                shape.setGeometry(Java3DGeometryUtils.generateGeometryArray(ilines));

                                // set materials for this shape
                                Java3DUtils.setStandardPermissions(shape);
                                materials.assignMaterial("default", shape);

                                group.addChild(shape);
                            }
                        }
                        
                        // INDEXEDFACESET
                        if (geometryNode.type == INDEXEDFACESET) {//only supports group of three points right now
                            // read tri data
                            ArrayList triList = coordList;
                            // A face set needs both points and at least one triangle index after
                            // fanning.
                            if (triList.size() > 0 && coordIdxList.size() > 0) {
                                DynamicShape3D shape = new DynamicShape3D();
                                int vertex_length = coordArray.length;
                            
                                // Need to make sure vertex arrays are big enough
                                if ( normArray != null && vertex_length < normArray.length ) vertex_length = normArray.length;
                                if ( texArray != null && vertex_length < texArray.length ) vertex_length = texArray.length;
                              
                                // Holds three indices per triangle after fanning, so a four-sided
                                // face contributes six.
                                int groupIdxs[] = toIntArray(coordIdxList);
                                System.out.println("This shape has " + vertex_length + " vertices and " + groupIdxs.length + " vertex indices.");
                                IndexedGeometryArray itris;
                                // NORMALS is always requested, because normals are either taken
                                // from the file or generated below.
                                int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
                                if (hasColors)
                                   geometryFlags |= GeometryArray.COLOR_3;
                                if (hasTexture)
                                   geometryFlags |= GeometryArray.TEXTURE_COORDINATE_2;
                                itris = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.TRIANGLE_ARRAY, vertex_length, groupIdxs.length, geometryFlags);
                                itris.setCoordinateIndices(0, groupIdxs);
                                itris.setCoordinates(0, coordArray);

                                // Without usable file normals, the array returned by
                                // generateOneToOneIndexedNormals is used from here on.
                                if (!hasNormals) {
                                    itris = Java3DGeometryUtils.generateOneToOneIndexedNormals(itris);
                                } else {
                                    // The fanned normal indices line up one to one with the fanned
                                    // coordinate indices, because hasNormals required equal
                                    // lengths before fanning, so every triangle received normal
                                    // indices.
                                    itris.setNormalIndices(0, toIntArray(normIdxList));
                                    itris.setNormals(0, normArray);
                                }
                                
                                if (hasTexture) {
                                    // Texture coordinate set 0 gets the fanned texture indices and
                                    // the coordinates converted to TexCoord2f.
                                    itris.setTextureCoordinateIndices(0, 0, toIntArray(texIdxList));
                                    itris.setTextureCoordinates(0, 0, texArray);
                                }
                                if (hasColors) {
                                    System.out.println("there are " + colorArray.length + " colors");
                                    itris.setColorIndices(0, toIntArray(colorIdxList));
                                    itris.setColors(0, colorArray);
                                }
                                
                                itris = Java3DGeometryUtils.removeNonIndexedValues(itris);
                                shape.setGeometry(itris);

                                // set materials for this shape 
                                materials.assignMaterial("default", shape);

                                // The appearance comes from the default material. Polygons are
                                // filled, neither side is culled and back-face normals are
                                // flipped, so the back sides of open surfaces are drawn and lit
                                // too.
                                Appearance appearance = shape.getAppearance();
                                PolygonAttributes  polyattr  = new  PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                                                                      PolygonAttributes.CULL_NONE, 
                                                                                      0.0f,
                                                                                      true); 
                                Java3DUtils.setStandardPermissions(appearance);
                                appearance.setPolygonAttributes(polyattr);
                                // As for point sets, the vertex colors take the place of the
                                // material's ambient and diffuse colors.
                                if (hasColors) {
                                   Material m = appearance.getMaterial();
                                   if (m == null) {
                                      m = new Material();
                                      Java3DUtils.setStandardPermissions(m);
                                   }
                                   m.setColorTarget(Material.AMBIENT_AND_DIFFUSE);  // association with color
                                   appearance.setMaterial(m);
                                   RenderingAttributes rendera = appearance.getRenderingAttributes();
                                   if (rendera == null) rendera = new RenderingAttributes();
                                   rendera.setIgnoreVertexColors(false);
                                   appearance.setRenderingAttributes(rendera);
                                }
                                
                                shape.setAppearance(appearance);

                                Java3DUtils.setStandardPermissions(shape);
                                group.addChild(shape);
                            }
                        }
                    }
                }
            }


         } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            throw new RuntimeException(e);
         }
    
         return(group);
    } 
    
    public BranchGroup load(InputStream in) {
        // Wraps the stream using the platform's default character set; no base path or URL is set
        // on this path.
        return load(new InputStreamReader(in));
    }
    /**
        Load a VRML97 file into a Java3D BranchGroup
        
        @param in reader supplying the file to read
        @return a BranchGroup representing the input file
     */

    public BranchGroup load(Reader in) {
        // The parser lists, the DEF table and the material reader are created anew on every call
        // before readFile runs.
        VRML97FileParser st = new VRML97FileParser(in);
        curNodeName = "default";
        // normList starts out null for each load, and makeScene sets it only from a Normal node.
        normList = null; // test to see if no normals exist
        coordList = new ArrayList();
        texList = new ArrayList();
        texIdxList = new ArrayList();
        linetexIdxList = new ArrayList();
        stripCounts = new ArrayList();
        groupMaterials = new Hashtable(50); // might not be a very good overestimate
        nodeDefinitions = new Hashtable(50);
        // The default node name starts out mapped to the default material.
        groupMaterials.put(curNodeName, "default");
        materials = new VRML97FileMaterials(); // currently allocates a map...
        time = 0;
        
        readFile(st);

        // resize edits the parsed points in place, so it has to run after readFile has built the
        // tree and before makeScene copies those points into Java3D arrays.
        if ((flags & RESIZE) != 0) resize();
        
        return makeScene();
    }
    
    /**
       sets the base Url (base URL for resolving file name specified with a relative URL)
     */
    public void setBaseUrl(URL url) {
       // load(URL) overwrites this with the directory of the location it reads, unless that text
       // does not form a valid URL.
       baseUrl = url;
    }

    /**
      Returns the current BaseUrl used to resolve files names specified with a relative URL
     */
    public URL getBaseUrl() {
       return baseUrl;
    }
    
    /**
       When reading VRML files it is feasible to have a texture image
       file or materials located in the same directory as the model to
       read that will be specified with a relative path.  This method
       allows this associated information to be directly read from 
       the same directory as the model so that the client does not
       need to pass in these additional files explicitly.
       <p>
       @param pathName defines which directory to read information from
    */
    public void setBasePath(String pathName) {
       // Normalises the directory text: null or empty means the current directory, both kinds of
       // slash become the platform separator, and a trailing separator is added. On a system that
       // uses '/', models\car becomes models/car/.
       basePath = pathName;
       if ((basePath == null) || (basePath.equals(""))) {
          basePath = "." + File.separator;
       }
       basePath = basePath.replace('/', File.separatorChar);
       basePath = basePath.replace(BACKSLASH, File.separatorChar);
       if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
       return;
    }
    
    /**
       returns the basePath of this current scene
     */
    public String getBasePath() {
       return basePath;
    }
    
     /**
        Set flags that control the loader as it reads the vrml97 file.
        The optional flags used are:<p>
     *  LOAD_SOUND_NODES = 0x0020;    //NOT CURRENTLY IMPLEMENTED<p>
     *  RESIZE = 0x0040;              //resizes around origin<p>
     *  TRIANGULATE = 0x0080;<p>
     *  REVERSE = 0x0100;             //NOT CURRENTLY IMPLEMENTED<p>
        
        @param flags optional vrml97file flags<p>
     */
    public void setFlags(int flags)  {
        this.flags = flags;
    }
    
    /**
        Get the current bitmask of flags set for this file.
        
        @return the current bitmask of flags set for this file.
     */
    public int getFlags() {
        return flags;
    }
    
    /**
     * Writes one geometry to fos as VRML 2.0 text. It writes a header and a WorldInfo node naming
     * shapeIndex, then a Group holding one Shape: an IndexedFaceSet for an indexed triangle array,
     * a PointSet for an indexed point array. Non-indexed point and triangle arrays are converted
     * to indexed form first, and an indexed line array only prints a message. When transformed is
     * true, coordinates and normals are transformed by totalXForm before being written. Each part
     * is written only if the array's capability bits allow it to be read; otherwise a message is
     * printed in its place.
     */
    public static void saveGeometry(Geometry geom, int shapeIndex, Transform3D totalXForm, boolean transformed, FileOutputStream fos) 
                      throws IOException {
        boolean debug = false;
        boolean hasTexture = false;
        boolean hasColors = false;
        boolean hasNormals = false;
        Point3f[] coordinates = null;
        Vector3f[] normals = null;
        Color3f[] colors = null;
        TexCoord2f[] texcoords = null;
        GeometryArray geomArray = null;
        
        // a non-indexed point or triangle array is written through its indexed version
        if (geom instanceof PointArray || geom instanceof TriangleArray)
           geom = Java3DGeometryUtils.generateIndexedGeometryArray((GeometryArray)geom);

        // One object per vertex is preallocated for each attribute in the vertex format, and these
        // arrays are handed to universalGetCoordinates; arrays for attributes that are absent stay
        // null.
        if (geom instanceof GeometryArray) {
           geomArray = (GeometryArray)geom;
           if ((geomArray.getVertexFormat() & GeometryArray.NORMALS) != 0) 
                hasNormals = true;
           if ((geomArray.getVertexFormat() & GeometryArray.COLOR_3) != 0) 
                hasColors = true;
           if ((geomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0) 
               hasTexture = true;
           coordinates = new Point3f[ geomArray.getVertexCount() ];
           for (int j=0; j<geomArray.getVertexCount(); j++)
               coordinates[j] = new Point3f();
           
           if (hasNormals) {
               normals = new Vector3f[ geomArray.getVertexCount() ];
               for (int j=0; j<geomArray.getVertexCount(); j++)
                   normals[j] = new Vector3f();
           }
           if (hasColors) {
               colors = new Color3f[ geomArray.getVertexCount() ];
               for (int j=0; j<geomArray.getVertexCount(); j++)
                   colors[j] = new Color3f();
           }
           if (hasTexture) {
               texcoords = new TexCoord2f[ geomArray.getVertexCount() ];
               for (int j=0; j<geomArray.getVertexCount(); j++)
                   texcoords[j] = new TexCoord2f();
           }
           Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, texcoords, (GeometryArray)geom);
        }
        
        // header defines the world setup 
        fos.write(new String("#VRML V2.0 utf8\n").getBytes());
        fos.write(new String("\nWorldInfo {\n\t\ttitle \"ShaRP generated shape number " + shapeIndex + "\"\n").getBytes());
        fos.write(new String("\n\t\tinfo [ \"ShaRP v1.0 beta, Author : Sam Sample, Sample Institute, 2004\" ]\n}").getBytes());
        fos.write(new String("\n\n").getBytes());

        // write geometry data
        IndexedGeometryArray igeomArray = (IndexedGeometryArray)geom;
         
        // Shape data is written only for indexed triangle and point arrays, and only when the
        // count capability is readable and both the vertex count and the valid index count are
        // positive.
        if (igeomArray instanceof IndexedTriangleArray) {
                 
           if (igeomArray.getCapability(GeometryArray.ALLOW_COUNT_READ)) {
              // numindices counts the valid indices and drives the index loops; numpoints drives
              // the loops over per-vertex values.
              int numpoints = igeomArray.getVertexCount();
              int numindices = igeomArray.getValidIndexCount();
              if (numindices > 0 && numpoints > 0) {
                  fos.write(new String("Group {\n\t\tchildren [\n\t\t").getBytes());
                  fos.write(new String("# ShaRP Geometry File ver. 1.0 beta\n\t\t").getBytes());
                  fos.write(new String("Shape {\n\t\t\t").getBytes());
                  fos.write(new String("geometry IndexedFaceSet {\n\t\t\t\t").getBytes());
          
                  // write coordinate values
                  if (igeomArray.getCapability(GeometryArray.ALLOW_COORDINATE_READ) && ((igeomArray.getVertexFormat() & GeometryArray.COORDINATES) != 0)) {
                      fos.write(new String("coord Coordinate {\n\t\t\t\t\t").getBytes());
                      fos.write(new String("point [\n\t\t\t\t\t\t").getBytes());
                      for (int i=0; i<numpoints; i++) {
                          // Transform3D.transform changes each point in place and applies the full
                          // transform, translation included; the normals below get only the
                          // rotation and scale part, because transform on a Vector3f ignores
                          // translation.
                          if (transformed)
                              totalXForm.transform(coordinates[i]);
                         if (debug) System.out.println("v " + coordinates[i].x + " " + coordinates[i].y + " " + coordinates[i].z);
                         // Values are written in vertex order, one per line, so the indices
                         // written later still point at the right entries.
                         fos.write(new String(coordinates[i].x + " " + coordinates[i].y + " " + coordinates[i].z + ",\n\t\t\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t\t\t}\n\t\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get vertex coordinate values from Shape3D.");
                  }
          
                  // write normal values
                  if (igeomArray.getCapability(GeometryArray.ALLOW_NORMAL_READ) && ((igeomArray.getVertexFormat() & GeometryArray.NORMALS) != 0)) {
                      fos.write(new String("normal Normal {\n\t\t\t\t\t").getBytes());
                      fos.write(new String("vector [\n\t\t\t\t\t\t").getBytes());
                      for (int i=0; i<numpoints; i++) {
                          if (transformed)
                              totalXForm.transform(normals[i]); 
                          if (debug) System.out.println("vn " + normals[i].x + " " + normals[i].y + " " + normals[i].z);
                          fos.write(new String(normals[i].x + " " + normals[i].y + " " + normals[i].z + ",\n\t\t\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t\t\t}\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get vertex normal values from Shape3D.");
                  }
          
                  // write per vertex colors
                  if (igeomArray.getCapability(GeometryArray.ALLOW_COLOR_READ) && ((igeomArray.getVertexFormat() & GeometryArray.COLOR_3) != 0)) {
                      fos.write(new String("color Color {\n\t\t\t\t\t").getBytes());
                      fos.write(new String("color [\n\t\t\t\t\t\t").getBytes());
                      
                      for (int i=0; i<numpoints; i++) {
                         if (debug) System.out.println("vc " + colors[i].x + " " + colors[i].y + " " + colors[i].z);
                  
                         fos.write(new String(colors[i].x + " " + colors[i].y + " " + colors[i].z + ",\n\t\t\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t\t\t}\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get vertex color values from Shape3D.");
                  }
          
                  // write per vertex textures
                  if (igeomArray.getCapability(GeometryArray.ALLOW_TEXCOORD_READ) && ((igeomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0)) {
                      fos.write(new String("texCoord TextureCoordinate {\n\t\t\t\t\t").getBytes());
                      fos.write(new String("point [\n\t\t\t\t\t\t").getBytes());
            
                      for (int i=0; i<numpoints; i++) {
                          if (debug) System.out.println("vt " + texcoords[i].x + " " + texcoords[i].y);
                  
                          fos.write(new String(texcoords[i].x + " " + texcoords[i].y + ",\n\t\t\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t\t\t}\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get vertex texture values from Shape3D.");
                  }
          
                  // One flag per triangle, set when its coordinate indices repeat. The normal,
                  // color and texture index loops skip the same triangles, so all four index lists
                  // stay aligned; a triangle such as 4 4 7 is written in none of them. If
                  // coordinate indices cannot be read, no triangle is flagged.
                  boolean skipped[] = new boolean[numindices/3];
                  // write coordinate indices
                  if (igeomArray.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ)) {
                      int coordinate_indices[];
                      coordinate_indices = new int[numindices];
                      igeomArray.getCoordinateIndices(0, coordinate_indices);
                      fos.write(new String("coordIndex [\n\t\t\t\t").getBytes());
                       
                      // print out the face data for the current shape
                      for (int i=0; i<numindices; i+=3) {
                         // A triangle with any repeated index is left out of coordIndex, and
                         // out of the normal, color and texture index lists below.
                         if ((coordinate_indices[i] != coordinate_indices[i+1]) && // don't allow degenerate triangles
                             (coordinate_indices[i+1] != coordinate_indices[i+2]) &&
                             (coordinate_indices[i] != coordinate_indices[i+2])) {
                             if (debug) {
                                 System.out.print("f " + coordinate_indices[i]);
                                 System.out.print(" " + coordinate_indices[i+1]);
                                 System.out.print(" " + coordinate_indices[i+2] + "\n\t\t\t\t");
                             }
                             // Each kept triangle ends with -1, the face terminator, for example 2
                             // 5 7 -1.
                             fos.write(new String(coordinate_indices[i] + " ").getBytes());
                             fos.write(new String(coordinate_indices[i+1] + " ").getBytes());
                             fos.write(new String(coordinate_indices[i+2] + " -1\n\t\t\t\t").getBytes());
                         } else {
                             skipped[i/3] = true;
                         }
                     }
                     fos.write(new String("]\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get coordinate index values from Shape3D.");
                  }

                  // write normal indices
                  if (igeomArray.getCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ) && ((igeomArray.getVertexFormat() & GeometryArray.NORMALS) != 0)) {
                      fos.write(new String("normalIndex [\n\t\t\t\t").getBytes());  

                      int normal_indices[];
                      normal_indices = new int[numindices];
                      igeomArray.getNormalIndices(0, normal_indices);
                      for (int i=0; i<numindices; i+=3) {
                         if (skipped[i/3]) continue;
                         if (debug) { 
                             System.out.print("f " + normal_indices[i]);
                             System.out.print(" " + normal_indices[i+1]);
                             System.out.print(" " + normal_indices[i+2] + "\n\t\t\t\t");
                         }
                         fos.write(new String(normal_indices[i] + " ").getBytes());
                         fos.write(new String(normal_indices[i+1] + " ").getBytes());
                         fos.write(new String(normal_indices[i+2] + " -1\n\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get normal index values from Shape3D.");
                  }

                  // write color indices
                  if (igeomArray.getCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ) && ((igeomArray.getVertexFormat() & GeometryArray.COLOR_3) != 0)) {
                      fos.write(new String("colorIndex [\n\t\t\t\t").getBytes());  

                      int color_indices[];
                      color_indices = new int[numindices];
                      igeomArray.getColorIndices(0, color_indices);
                      for (int i=0; i<numindices; i+=3) {
                         if (skipped[i/3]) continue;
                         if (debug) { 
                             System.out.print("f " + color_indices[i]);
                             System.out.print(" " + color_indices[i+1]);
                             System.out.print(" " + color_indices[i+2] + "\n\t\t\t\t");
                         }
                         fos.write(new String(color_indices[i] + " ").getBytes());
                         fos.write(new String(color_indices[i+1] + " ").getBytes());
                         fos.write(new String(color_indices[i+2] + " -1\n\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get color index values from Shape3D.");
                  }

                  // write texture indices
                  if (igeomArray.getCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ) && ((igeomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0)) {
                      fos.write(new String("texCoordIndex [\n\t\t\t\t").getBytes());  

                      int texcoord_indices[];
                      texcoord_indices = new int[numindices];
                      igeomArray.getTextureCoordinateIndices(0, 0, texcoord_indices);
                      for (int i=0; i<numindices; i+=3) {
                         if (skipped[i/3]) continue;
                         if (debug) { 
                             System.out.print("f " + texcoord_indices[i]);
                             System.out.print(" " + texcoord_indices[i+1]);
                             System.out.print(" " + texcoord_indices[i+2] + "\n\t\t\t\t");
                         }
                         fos.write(new String(texcoord_indices[i] + " ").getBytes());
                         fos.write(new String(texcoord_indices[i+1] + " ").getBytes());
                         fos.write(new String(texcoord_indices[i+2] + " -1\n\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get texture index values from Shape3D.");
                  }
               
                  // Closes the IndexedFaceSet, the Shape, the children list and the Group, in that
                  // order.
                  fos.write(new String("}\n\t\t").getBytes());
                  fos.write(new String("# finished specifying shape " + shapeIndex + "\n\t").getBytes());
                  fos.write(new String("}\n\t").getBytes());  //#finished specifying shape data and geom. group
                  fos.write(new String("]\n\t").getBytes());  //#finished specifying shape data and geom. group
                  fos.write(new String("}\n\n").getBytes());  //#finished specifying shape data and geom. group

                  System.out.println("Group Shape3D-" + 1);
                  System.out.println("Found IndexedTriangleArray");
                  System.out.println("Number of points " + numpoints);
                  // coordinates[0] exists here because numpoints is positive.
                  System.out.println("First Point " +coordinates[0].toString());
              }
           } else {
              System.out.println("Cannot get number of vertices from Shape3D.");
           }
         
       } else if ( igeomArray instanceof IndexedLineArray ) {
           // For line arrays nothing is written beyond the header and WorldInfo.
           System.out.println("Saving GeometryArray of type IndexedLineArray not supported.");
       } else if (igeomArray instanceof IndexedPointArray ) {
           // Point sets write their coordinates and, when present and readable, their colors, in
           // vertex order. No index values are written, so every vertex becomes a point whatever
           // the index list holds.
           System.out.println("Saving GeometryArray of type IndexedPointArray.");
           if (igeomArray.getCapability(GeometryArray.ALLOW_COUNT_READ)) {
              int numpoints = igeomArray.getVertexCount();
              int numindices = igeomArray.getValidIndexCount();
              if (numindices > 0 && numpoints > 0) {
                  fos.write(new String("Group {\n\tchildren [\n\t").getBytes());
                  fos.write(new String("# ShaRP Geometry File ver. 1.0 beta\n\t").getBytes());
                  fos.write(new String("Shape {\n\t\t").getBytes());
                  fos.write(new String("geometry PointSet {\n\t\t\t").getBytes());
          
                  // write coordinate values
                  if (igeomArray.getCapability(GeometryArray.ALLOW_COORDINATE_READ)) {
                      fos.write(new String("coord Coordinate {\n\t\t\t\t").getBytes());
                      fos.write(new String("point [\n\t\t\t\t\t").getBytes());
                      for (int i=0; i<numpoints; i++) {
                          if (transformed)
                              totalXForm.transform(coordinates[i]);
                          if (debug) System.out.println("v " + coordinates[i].x + " " + coordinates[i].y + " " + coordinates[i].z);
                          fos.write(new String(coordinates[i].x + " " + coordinates[i].y + " " + coordinates[i].z + ",\n\t\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t\t}\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get vertex coordinate values from Shape3D.");
                  }
          
                  // write per vertex colors
                  if (igeomArray.getCapability(GeometryArray.ALLOW_COLOR_READ) && ((igeomArray.getVertexFormat() & GeometryArray.COLOR_3) != 0)) {
                      fos.write(new String("color Color {\n\t\t\t\t\t").getBytes());
                      fos.write(new String("color [\n\t\t\t\t\t\t").getBytes());
                      
                      for (int i=0; i<numpoints; i++) {
                         if (debug) System.out.println("vc " + colors[i].x + " " + colors[i].y + " " + colors[i].z);
                  
                         fos.write(new String(colors[i].x + " " + colors[i].y + " " + colors[i].z + ",\n\t\t\t\t\t\t").getBytes());
                     }
                     fos.write(new String("]\n\t\t\t\t\t}\n\t\t\t").getBytes());
                  } else {
                      System.out.println("Cannot get vertex color values from Shape3D.");
                  }
          
                  // Closes the PointSet, the Shape, the children list and the Group.
                  fos.write(new String("}\n\t").getBytes());
                  fos.write(new String("# finished specifying shape " + shapeIndex + "\n\t").getBytes());
                  fos.write(new String("}\n\t").getBytes());  //#finished specifying shape data and geom. group
                  fos.write(new String("]\n").getBytes());  //#finished specifying shape data and geom. group
                  fos.write(new String("}\n\n").getBytes());  //#finished specifying shape data and geom. group

                  System.out.println("Group Shape3D-" + 1);
                  System.out.println("Found IndexedPointArray");
                  System.out.println("Number of points " + numpoints);
                  System.out.println("First Point " +coordinates[0].toString());
              }
           } else {
              System.out.println("Cannot get number of vertices from Shape3D.");
           }
       }
   }
}
