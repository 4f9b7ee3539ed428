package app;
import datastructures.SceneFile;
import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Raster;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector4f;

import seldetro.CacheManager;
import seldetro.j3d.j3dbool.Plane;
import seldetro.newj3d.GeometryFactory;
import seldetro.newj3d.SphereFactory;

import sculpt.Sculptor;
import shapes.ColorPlane;

import utils.ColorMapUtils;
import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;

public class Renderer extends Canvas3D {
  public RendererApplication renderApp;
  public TransformGroup objTrans = new TransformGroup();
  private TransformGroup objScale;
  public Background bgNode = new Background(bgColor);
  public BranchGroup objRoot;
  private BranchGroup objShapes;
  private static BoundingSphere globalBounds;
  
  public BranchGroup behaviorG = new BranchGroup();
  // TransformGroup for the instance planar interface
  public TransformGroup interfaceTrans = new TransformGroup();
  // The branch group for the interface
  BranchGroup interfaceGroup = null;

  public void eliasCode() {
		try {
			GeometryFactory factory = null;
			try {
				factory = new SphereFactory(5.0, 0.0001, 0f, Math.PI / 3,
						-Math.PI / 2, Math.PI / 2, 5, 32, 32);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// If the factory constructor threw, factory is null here and the outer catch only
			// prints the resulting exception.
			factory.setUTiling(1);
			factory.setVTiling(1);

			ArrayList<Geometry> faces = factory.generateShape();
			BranchGroup geometry = new BranchGroup();

			for (Geometry face : faces) {
				Shape3D shape = new DynamicShape3D(face, CacheManager
						.getAppearance());
				Java3DUtils.setStandardPermissions(shape);
				Java3DUtils.setStandardPermissions(shape.getAppearance());
				geometry.addChild(shape);
			}

			Java3DUtils.setStandardPermissions(geometry);

			// Assumes renderApp is a RenderFrame; any other type throws ClassCastException, which
			// the outer catch prints.
			RenderFrame fr = (RenderFrame) renderApp;

			SceneFile newfile = new SceneFile(fr.objectIndex, "box", "box");
			geometry.setUserData(newfile);
			fr.addToScene(geometry);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
  
  //
  // Here is the code that handles the planar interface
  //
  
  // Find all the shape3D data
  class FindShape3DOp extends Java3DSceneGraphOperator {
	  ArrayList<Shape3D> shapeList = new ArrayList<Shape3D>();
	  @Override
	  public Object execute(Node node) {
		  // Every node the traversal visits is cast to Shape3D, since the criterion always
		  // accepts, so the caller must limit the walk to Shape3D nodes.
		  if (satisfiesCriterion(node)) shapeList.add((Shape3D) node);
		  return null;
	  }

	  boolean satisfiesCriterion(Node node) {
		  return(true);
	  }
	  ArrayList<Shape3D> getList() {
		  return shapeList;
	  }
  }
  
  public void computePlanarSection() {
	  FindShape3DOp findShape = new FindShape3DOp();
	  findShape.executeOnSubtree(objRoot, 4);
	  ArrayList<Shape3D> shapeList = findShape.getList();
	  Shape3D planeShape = null;
	  Vector4f planeEq = new Vector4f(0f, 0f, 1f, 0f); // The default plane
	  new Plane();
	  Transform3D planeTransform = new Transform3D();
	  // If more than one plane is found, the plane equation is transformed again each time and the
	  // last plane is kept as planeShape.
	  for (Shape3D shape : shapeList) {
		  if (shape instanceof shapes.Plane) {
			  shape.getLocalToVworld(planeTransform);
			  planeTransform.transform(planeEq);
			  planeShape = shape;
		  }
	  }
	  // If there is no plane, just return
	  if (planeShape == null) return;
	  
	  shapeList.remove(planeShape);
	  for (Shape3D shape : shapeList) {
	  }
  }
  
  public void setMouseInputAdapter(MouseInputAdapter mia) {
    // Removes every existing mouse and motion listener first so only one adapter handles input;
    // passing null leaves the canvas with none.
    MouseListener mla[] = getMouseListeners();
    MouseMotionListener mmla[] = getMouseMotionListeners();
    for (int i = 0; i < mla.length; i++) removeMouseListener(mla[i]);
    for (int i = 0; i < mmla.length; i++) removeMouseMotionListener(mmla[i]);
    if (mia != null) {
      addMouseMotionListener(mia);
      addMouseListener(mia);
    }
  }
  
  /** Adds a new behavior to the scene graph */
  public void addBehavior(Behavior newBehavior) {
    // The shared group is detached before its children change and re-added after, because a live
    // BranchGroup allows changes only through capabilities that were set on it.
    behaviorG.detach();
    BranchGroup newBehaviorBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(newBehaviorBG);
    // Each behavior goes into its own BranchGroup so removeAllBehaviors can detach just that one
    // later.
    newBehaviorBG.addChild((Node) newBehavior);
    behaviorG.addChild(newBehaviorBG);
    objRoot.addChild(behaviorG);
  }
  
  /* Disables the behavior associated with newBehavior */
  public void disableBehavior(Behavior newBehavior) {
    setBehaviorState(newBehavior, false);
  }
  
  /* Enables the behavior associated with newBehavior */
  public void enableBehavior(Behavior newBehavior) {
    setBehaviorState(newBehavior, true);
  }
  
  /** Sets the state of the newBehavior to enable or disabled */
  public void setBehaviorState(Behavior newBehavior, boolean enable) {
    behaviorG.detach();
    Enumeration behaviorBGs = behaviorG.getAllChildren();
    
    while (behaviorBGs.hasMoreElements()) {
      BranchGroup behaveBG = (BranchGroup) behaviorBGs.nextElement();
      Enumeration behaviors = behaveBG.getAllChildren();
      while (behaviors.hasMoreElements()) {
        Behavior b =  (Behavior) behaviors.nextElement();
        // Matches any behavior whose class is newBehavior's class or a superclass of it, so every
        // instance of that type is switched, not only the one passed in.
        if (b.getClass().isInstance(newBehavior)) {
          System.out.println("setEnable() for class " + b.getClass().toString() +
                             " to " + enable);
          b.setEnable(enable);
        }
      }
    }
    objRoot.addChild(behaviorG);
  }
  
  /** Removes all behaviors from the scene graph that match className */
  public void removeAllBehaviors(String classname) {
    behaviorG.detach();
    Enumeration behaviorBGs = behaviorG.getAllChildren();
    
    while (behaviorBGs.hasMoreElements()) {
      BranchGroup behaveBG = (BranchGroup) behaviorBGs.nextElement();
      Enumeration behaviors = behaveBG.getAllChildren();
      while (behaviors.hasMoreElements()) {
        Behavior b =  (Behavior) behaviors.nextElement();
        // This is a substring match on the class description, so "Rotate" also matches any class
        // whose name contains it.
        if (b.getClass().toString().indexOf(classname) >= 0) {
          // The whole wrapper group is emptied, and the enumeration goes on over the children it
          // captured before.
          behaveBG.detach();
          behaveBG.removeAllChildren();
        }
      }
    }
    objRoot.addChild(behaviorG);
  }
  
  public void stopSculptor() {
    // Search through our behaviors
    Sculptor sculptor = searchForSculptor(behaviorG);
    if (sculptor != null) sculptor.stop();
  }
  
  /** Searches through the descendants to find a Sculptor */
  public Sculptor searchForSculptor(Node node) {
    // Depth first; the first Sculptor found wins and any others stay running.
    if (node instanceof Sculptor) return (Sculptor) node;
    if (node instanceof Group) {
      Enumeration children;
      try {
        children = ((Group) node).getAllChildren();
      }
      catch (CapabilityNotSetException e) {
        System.out.println("A group in the behavior BG will not show us its children.");
        return null;
      }
      while (children.hasMoreElements()) {
        Sculptor found = searchForSculptor((Node) children.nextElement());
        if (found != null) return found;
      }
    }
    return null;
  }
  
  public void insertPlanarInterface() {
    interfaceGroup = new BranchGroup();
    Java3DUtils.setStandardPermissions(interfaceGroup);
    // These capabilities must be set before the group goes live, since Java3D forbids setting
    // capabilities on live or compiled nodes.
    interfaceTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    interfaceTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    interfaceTrans.setCapability(Node.ENABLE_PICK_REPORTING);
    interfaceTrans.setCapability(Group.ALLOW_CHILDREN_READ);
    interfaceTrans.setCapability(Group.ALLOW_CHILDREN_WRITE);
    interfaceTrans.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    
    Color3f color = new Color3f(0f, 1f, 0f);
    Shape3D plane= new ColorPlane(0.6, color);
    Java3DUtils.setStandardPermissions(plane);
    Geometry geom = plane.getGeometry();
    geom.setCapability(18);
    geom.setCapability(17);
    geom.setCapability(8);
    geom.setCapability(0);
    geom.setCapability(4);
    geom.setCapability(5);
    plane.setGeometry(geom);
    interfaceTrans.addChild(plane);
    interfaceGroup.addChild(interfaceTrans);
    // interfaceTrans is one field, so a second call tries to attach the same node to a new parent,
    // which Java3D rejects while it still has one.
    objTrans.addChild(interfaceGroup);
  }

  // 
  // Scene graph creation related code
  //
  
  /**
   * Create the branch group from which the scene will be hanging
   */
  public final BranchGroup createSceneGraph() {
    boolean showGrid = false;
    
    objRoot = new BranchGroup();
    objRoot.setUserData("objRoot");
    
    Java3DUtils.setStandardPermissions(objRoot);
    
    // Create a grid to keep the object from flying into infinity and to provide
    // an easy to perceive coordinate system
    if (showGrid) {
      int points = 1000;
      LineArray landGeom = new LineArray(points, LineArray.COORDINATES | LineArray.COLOR_3);
      float stepsize = 10;
      float y = -0f;
      // 1000 points make 250 line pairs spaced 10 apart, so size is 2500 and the grid lines run
      // from -2500 to 2500.
      float size = stepsize * (points)/4.0f;
      float l = -size/2.0f;
      int c;
      
      for (c = 0; c < points; c+=4) {
        landGeom.setCoordinate(c+0, new Point3f(-size, y, l));
        landGeom.setCoordinate(c+1, new Point3f(size, y, l));
        landGeom.setCoordinate(c+2, new Point3f(l, y, -size));
        landGeom.setCoordinate(c+3, new Point3f(l, y, size));
        l = l + stepsize;
      }
      Color3f c3f = new Color3f(Color.DARK_GRAY);
      for (c = 0; c < points; c++) landGeom.setColor(c, c3f);
      DynamicShape3D landscape = new DynamicShape3D(landGeom);
      objRoot.addChild(landscape);
    }
    
    Java3DUtils.setStandardPermissions(objTrans);
    
    objScale = new TransformGroup();
    objScale.setUserData("objScaling");
    
    Java3DUtils.setStandardPermissions(objScale);
    Transform3D t3d = new Transform3D();
    t3d.setScale(1.0D);
    objScale.setTransform(t3d);
    objScale.setCapability((Group.ALLOW_CHILDREN_READ));
    
    Point3d center = new Point3d(0f, 0f, 0f);
    // Background and behaviors need bounds to take effect, and this radius covers any scene within
    // a million units of the origin.
    globalBounds = new BoundingSphere(center, 1000000);
    
    objShapes = new BranchGroup();
    objShapes.setUserData("objShapes");
    Java3DUtils.setStandardPermissions(objShapes);
    
    // Order of nesting is objRoot, objScale, objShapes, objTrans; scaling on objScale applies to
    // everything under objTrans.
    objRoot.addChild(objScale);
    objScale.addChild(objShapes);
    objShapes.addChild(objTrans);
    
    Java3DUtils.setStandardPermissions(behaviorG);
    // behaviorG sits directly under objRoot so the behavior methods can detach it and add it back.
    objRoot.addChild(behaviorG);
    
    bgNode.setCapability(16);
    bgNode.setCapability(17);
    bgNode.setApplicationBounds(globalBounds);
    bgNode.setUserData("BackGround Node");
    objRoot.addChild(bgNode);
    
    return objRoot;
  }
  
  //
  // Scene graph query functions
  //
  
  public SceneFile getSceneFile(int setnum) {
    BranchGroup branchParent = searchTree( setnum );
    return getSceneFile(branchParent);
  }
  
  public SceneFile getSceneFile(BranchGroup branchParent) {
    SceneFile sceneFile = null;
    // branchParent must not be null, since a setnum that is not found would fail here.
    Object userObj = branchParent.getUserData();
    if (userObj instanceof SceneFile)
      sceneFile = (SceneFile) branchParent.getUserData();
    return sceneFile;
  }
  
  public String getDirectory(int setnum) {
    String dir = null;
    SceneFile sceneFile = getSceneFile(setnum);
    // The stored file number must match setnum; otherwise null is returned even when a SceneFile
    // was found.
    if (sceneFile != null && setnum == sceneFile.getFileNum())
      dir =  sceneFile.getDirectory();
    return dir;
  }
  
  public String getFilename(int setnum) {
    String filename = null;
    SceneFile sceneFile = getSceneFile(setnum);
    if (sceneFile != null && setnum == sceneFile.getFileNum())
      filename =  sceneFile.getFilename();
    return filename;
  }
  
  public int getNumPolygons(int setnum) {
    BranchGroup branchParent = searchTree( setnum );
    return getNumPolygons(branchParent);
  }
  
  public static int getNumPolygons(BranchGroup branchParent) {
    Shape3D shape;
    int totalpolygons = 0;
    GeometryArray geom;
    
    // Check each shape in the branch group
    Vector shapeVector = saveGroup( branchParent );
    for(int i=0; i<shapeVector.size(); i++){
      shape = (Shape3D) shapeVector.elementAt(i);
      geom = (GeometryArray) shape.getGeometry();
      // Counts triangles or quads from vertex or index counts, e.g. 12 indices in an
      // IndexedTriangleArray give 4 triangles. Other geometry types add nothing, and the cast
      // throws if a shape's geometry is not a GeometryArray.
      if (geom instanceof TriangleArray)
        totalpolygons += geom.getVertexCount()/3;
      else if (geom instanceof IndexedTriangleArray)
        totalpolygons += ((IndexedGeometryArray)geom).getIndexCount()/3;
      else if (geom instanceof QuadArray)
        totalpolygons += geom.getVertexCount()/4;
      else if (geom instanceof IndexedQuadArray)
        totalpolygons += ((IndexedGeometryArray)geom).getIndexCount()/4;
    }
    return totalpolygons;
  }
  
  public int getNumPoints(int setnum) {
    BranchGroup branchParent = searchTree( setnum );
    return getNumPoints(branchParent);
  }
  
  public static int getNumPoints(BranchGroup branchParent) {
    Shape3D shape;
    String classname;
    int totalpoints = 0;
    GeometryArray geom;
    
    // Check each shape in the branch group
    Vector shapeVector = saveGroup( branchParent );
    for(int i=0; i<shapeVector.size(); i++){
      shape = (Shape3D) shapeVector.elementAt(i);
      geom = (GeometryArray) shape.getGeometry();
      classname = new String(geom.getClass().toString());
      // Adds the raw vertex count, so a vertex shared by faces of a non-indexed array is counted
      // once per use.
      totalpoints += geom.getVertexCount();
    }
    return totalpoints;
  }
  
  public void setViewingTransform(int setnum) {
    setViewingTransform(searchTree(setnum), 2.0);
  }
  
  public void setViewingTransform(BranchGroup bg, double viewDistanceScale) {
    BranchGroup[] bgs = new BranchGroup[1];
    bgs[0] = bg;
    setCameraView( bgs, viewDistanceScale );
  }
  
  public Point3d getDataMidpointXYZ(BranchGroup bg) {
    Point3d MaxXYZ, MinXYZ;
    Point3d datacenter;
    
    MaxXYZ = getMaxXYZ(bg);
    MinXYZ = getMinXYZ(bg);
    datacenter = new Point3d();
    datacenter.x = (MaxXYZ.x + MinXYZ.x) / 2.0;
    datacenter.y = (MaxXYZ.y + MinXYZ.y) / 2.0;
    datacenter.z = (MaxXYZ.z + MinXYZ.z) / 2.0;
    return datacenter;
  }
  
  public Point3d getDataMidpointXYZ(int setnum) {
    BranchGroup bg;
    bg = searchTree( setnum );
    return getDataMidpointXYZ(bg);
  }

  public static Point3d getDataCenterXYZ(BranchGroup branchParent) {
    return getDataCenterXYZ(branchParent, null);
  }

  /**
   * Returns the plain mean of all vertex coordinates across every geometry of every shape.
   * Vertices shared by several faces count once per occurrence, so the result is a vertex-weighted
   * center, not the bounding-box midpoint given by getDataMidpointXYZ.
   */
  public static Point3d getDataCenterXYZ(BranchGroup branchParent, Transform3D xform) {
    Shape3D shape;
    Geometry geom;
    Point3d[] coordinates = null;
    int totalpoints = 0;
    
    Vector shapeVector = saveGroup( branchParent );
    // An empty branch returns null, so callers must check before using the center.
    if (shapeVector.size() == 0) return null;
    Point3d datacenter = new Point3d( (double) 0, (double) 0, (double) 0 );
    
    for (int i=0; i<shapeVector.size(); i++) {
      // Check each shape in the branch group
      shape = (Shape3D) shapeVector.elementAt(i);
      for (int geomIdx = 0; geomIdx < shape.numGeometries(); geomIdx ++){
        
        geom = shape.getGeometry(geomIdx);
        if (geom instanceof GeometryArray) {
          
          GeometryArray geomArr = (GeometryArray)geom;
          coordinates	= new Point3d[ geomArr.getVertexCount() ];
          
          for (int j=0; j<geomArr.getVertexCount(); j++) coordinates[j] = new Point3d();
          Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArr);
          for (int j=0; j<geomArr.getVertexCount(); j++) {
            // The optional transform is applied to each point before it is summed, so the center
            // comes out in the transformed space.
            if (xform != null) xform.transform(coordinates[j]);
            datacenter.x += coordinates[j].x; // Add up all of the coordinates
            datacenter.y += coordinates[j].y;
            datacenter.z += coordinates[j].z;
          }
          totalpoints += geomArr.getVertexCount();
        }
      }
    }
    // If no shape holds a GeometryArray, totalpoints stays 0 and every component becomes 0/0,
    // which is NaN rather than an exception.
    datacenter.x /= totalpoints;
    datacenter.y /= totalpoints;
    datacenter.z /= totalpoints;
    return datacenter;
  }
  
  public double getViewingNormalizationFactor(int setnum) {
    BranchGroup bg;
    bg = searchTree( setnum );
    return getViewingNormalizationFactor(bg);
  }
  
  public double getViewingNormalizationFactor(BranchGroup bg) {
    double normf = 0.5d;
    Point3d MaxXYZ, MinXYZ, length;
    
    MaxXYZ = getMaxXYZ( bg );
    MinXYZ = getMinXYZ( bg );
    length = new Point3d();
    length.x = MaxXYZ.x - MinXYZ.x;
    length.y = MaxXYZ.y - MinXYZ.y;
    length.z = MaxXYZ.z - MinXYZ.z;
    // Takes the largest extent over x, y and z and inverts it, so the biggest side scales to 1;
    // for a box 4 by 2 by 1 the factor is 0.25.
    if (length.x > length.y) normf = length.x;
    else normf = length.y;
    if (length.z > normf) normf = length.z;
    // A single point or an empty extent gives 0, and 1 is returned then to avoid dividing by zero.
    if (normf > 0)
      normf = 1d/normf;
    else
      // Set to 1 as fail safe
      normf = 1.0;
    return normf;
  }
  
  
  /* If the largest x, y, or z point deviates too far from the standard deviation
   * for the data points, we omit it from the max and min point so that we can
   * zoom in on bunched up data. This also has the side effect of limiting the
   * top and bottom views of a shape unless enough of the top is user-visible.
   * This applies to both the minimum and maximum since we all in all of xyz.
   */
  public static Point3d getMaxXYZFilterNoise(BranchGroup branchParent) {
	  // The one-argument form passes to getMaxXYZ, not to the filtering overload, so it returns
	  // the unfiltered maximum.
	  return getMaxXYZ(branchParent, false);
  }

  public static Point3d getMaxXYZFilterNoise(BranchGroup branchParent, boolean transform) {
    Shape3D shape;
    Geometry geom;
    Vector shapeVector;
    Point3d[] coordinates = null;
    Point3d MaxXYZ;
    
    shapeVector = saveGroup( branchParent );
    MaxXYZ = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    Point3d MaxXYZ_new = null;
    // Check each shape in the branch group
    for(int i=0; i<shapeVector.size(); i++){
      shape = (Shape3D) shapeVector.elementAt(i);
      
      geom = (Geometry)((GeometryArray) shape.getGeometry());
      coordinates	= new Point3d[ ((GeometryArray) geom).getVertexCount() ];
      for (int j=0; j<((GeometryArray)geom).getVertexCount(); j++) coordinates[j] = new Point3d();
      Java3DGeometryUtils.universalGetCoordinates(coordinates, (GeometryArray)geom);
      // Record the distance to center
      double[] disTocenter = new double[coordinates.length];
      ArrayList<Point3d> ptInStd;
      // The center is taken over the whole branch while the distances are taken over one shape's
      // vertices, so each shape is filtered against the shared center.
      Point3d datacenter = Renderer.getDataCenterXYZ(branchParent);
      for (int j = 0; j < coordinates.length; j++){
    	  disTocenter[j] = coordinates[j].distance(datacenter);
      }
      double mean = ColorMapUtils.computeMean(disTocenter);
      double std = ColorMapUtils.computeStdDeviation(disTocenter, mean);
      // Record all points that are within the group
      ptInStd = new ArrayList<Point3d>();
      for (int j = 0; j < coordinates.length; j++){
    	  // Keeps only points whose distance lies strictly inside mean plus or minus one standard
    	  // deviation; with mean 10 and std 2, distances of 8 and 12 are both dropped. If every
    	  // distance is equal, std is 0 and no point survives.
    	  if (disTocenter[j] < (mean + std) && disTocenter[j] > (mean - std)){
    		  ptInStd.add(coordinates[j]);
    	  }
      }
      Point3d[] coordinates_new = new Point3d[ptInStd.size()];
      ptInStd.toArray(coordinates_new);
      if (transform){
          Transform3D objTransform = new Transform3D();
    	  branchParent.getLocalToVworld(objTransform);
    	  for (int j = 0; j < coordinates_new.length; j++){
    		  objTransform.transform(coordinates_new[j]);
    	  }
          
      }
      // The filtered array can be empty, so this call must cope with zero points.
      MaxXYZ_new = Java3DUtils.getMaxXYZ(coordinates_new);
      // Each axis is raised on its own, so the result can combine maxima from different points and
      // different shapes.
      if (MaxXYZ_new.x > MaxXYZ.x) {
        MaxXYZ.x = MaxXYZ_new.x;
      }
      if (MaxXYZ_new.y > MaxXYZ.y) {
        MaxXYZ.y = MaxXYZ_new.y;
      }
      if (MaxXYZ_new.z > MaxXYZ.z) {
        MaxXYZ.z = MaxXYZ_new.z;
      }
    }
    return MaxXYZ;
  }
  
  public static Point3d getMinXYZFilterNoise(BranchGroup branchParent) {
	  // Like the max counterpart, this passes to unfiltered getMinXYZ.
	  return getMinXYZ(branchParent, false);
  }
  
  private int postSwapCount_ = 0;
  public boolean writeJPEG_;
  
  /**
   * Runs after every buffer swap; with writeJPEG_ set, each rendered frame is read back from the
   * framebuffer and saved as a numbered PNG in the working directory.
   */
  @Override
  public void postSwap()
  {
    boolean debug = false;
    if (debug)
      Sculptor.dumpMemoryInfo("Renderer:BEGIN:", 0);
    if (writeJPEG_)
    {
      if (debug)
        System.out.println("Writing JPEG");
      
      GraphicsContext3D ctx = this.getGraphicsContext3D();
      Dimension  imageSize = this.getSize();
      
      // Java3D raster
      Raster ras = new Raster(new Point3f(-1.0f,-1.0f,-1.0f),
                              Raster.RASTER_COLOR,
                              0,0,
                              imageSize.width,
                              imageSize.height,
                              new ImageComponent2D(ImageComponent.FORMAT_RGB,
                                                   new BufferedImage( imageSize.width,
                                                                     imageSize.height,
                                                                     BufferedImage.TYPE_INT_RGB)),
                              null);
      
      // Read raster from framebuffer
      ctx.readRaster(ras);
      
      // Copy to buffered image using Java2D
      BufferedImage img = ras.getImage().getImage();
      
      // Write PNG
      try {
        String fname = new String("Capture");
        
        // Pads the counter to five digits so file names sort in frame order, e.g. count 42 gives
        // "Capture00042.png"; counts of 100000 and up get no padding and simply grow longer.
        if (postSwapCount_ < 10000) fname = fname + "0";
        if (postSwapCount_  < 1000) fname = fname + "0";
        if (postSwapCount_   < 100) fname = fname + "0";
        if (postSwapCount_    < 10) fname = fname + "0";
        
        FileOutputStream out = new FileOutputStream(fname + postSwapCount_ + ".png");
        
        ImageIO.write(img,"png", out);
        
        out.close();
      } catch ( IOException e ) {
        System.out.println("I/O exception!");
      }
      // The counter only advances while writeJPEG_ is set, so each captured frame gets the next
      // number and frames rendered with capture off use none.
      postSwapCount_++;
    }
    if (debug)
      Sculptor.dumpMemoryInfo("Renderer:END:", 0);
  }
  
}
