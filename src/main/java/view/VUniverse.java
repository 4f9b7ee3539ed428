package view;

import datastructures.SceneFile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import zenvano.PolhemusInputDevice;

import utils.Java3DUtils;

public class VUniverse extends VirtualUniverse {

  private Locale _locale;
  private ArrayList<View> _views = new ArrayList<View>(); // each view could be 'listenable' through a ChangeListener
  private ArrayList<ViewBranchGroup> _view_branches = new ArrayList<ViewBranchGroup>();

  private PhysicalBody _physical_body;
  private PhysicalEnvironment _physical_environment;
  private Sensor _polhemus_sensor;
  private PolhemusInputDevice _polhemus_device;

  public VUniverse(Canvas3D canvas) {

    _locale = new Locale(this);
  }


  public void addViewListener(ChangeListener listener) {
    addViewListener(0, listener);
  }//end addViewListener()


  public void addViewListener(int viewIndex, ChangeListener listener) {

    // An index past the number of added views throws IndexOutOfBoundsException. The no-index
    // overloads use view 0, so a view must be added first.
    Object vviewBranch = _view_branches.get(viewIndex);

    if (vviewBranch instanceof ListenableView) {
      ListenableView lv = (ListenableView) _view_branches.get(viewIndex);
      lv.addListener(listener);
      // A new listener gets an event at once, so it can read the current camera state without
      // waiting for the next move.
      lv.fireChangeEvent();
    } else {
      System.out.println("VUniverse:addViewListener() error! view at index "
          + viewIndex + " is not a listenable view!");
    }
  }//end addViewListener()


  public void removeViewListener(ChangeListener listener) {
    removeViewListener(0, listener);
  }//end removeView


  public void removeViewListener(int viewIndex, ChangeListener listener) {

    Object vviewBranch = _view_branches.get(viewIndex);

    if (vviewBranch instanceof ListenableView) {
      ListenableView lv = (ListenableView) _view_branches.get(viewIndex);
      lv.removeListener( listener);
    } else {
      // This message names addViewListener even though it comes from removeViewListener.
      System.out.println("VUniverse:addViewListener() error! view at index "
          + viewIndex + " is not a listenable view!");
    }

  }//end removeViewListener()



  /*
   * Attaches a light to the end of the branch graph that defines the view platform
   */
  public void attachLightToView() {

    // This acts on view 0 and assumes the view platform's parent is a TransformGroup. The
    // ViewBranchGroup constructor sets up that layout.
    TransformGroup viewTG =
      (TransformGroup)getView().getViewPlatform().getParent();

    // A radius of 1e6 matches the back clip distance, so the light reaches anything the camera can
    // draw.
    BoundingSphere bounds =
      new BoundingSphere(
          new Point3d(0.0,0.0,0.0), 1e6);

    BranchGroup lightsBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(lightsBG);
    // SceneFile user data tags this group with SCENE_LIGHTS, in the same way as loaded scene groups.
    lightsBG.setUserData(new SceneFile(SceneFile.SCENE_LIGHTS));

    // First directional light
    Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
    Vector3f light1Direction = new Vector3f(4.0f, -7.0f, -12.0f);
    DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
    light1.setInfluencingBounds(bounds);
    lightsBG.addChild(light1);

    // Attach lights to view
    viewTG.addChild(lightsBG);

  }//end attachLightToView()


  public void addListenableView(BranchGroup bgParent, Canvas3D canvas){
	  addView(bgParent, canvas, true); 	// use listenable view
	  // Because the light always attaches to view 0, adding a second view puts another light set
	  // on the first view, not on the new one.
	  attachLightToView();	  
  }
  
  public void addView(BranchGroup bgParent, Canvas3D canvas) {
	  addView(bgParent, canvas, false);
	  attachLightToView();  
  }
  
  
  /**
   * Creates a view on the given canvas and attaches its view branch to the parent group
   * @param listenableView whether the view branch fires change events
   */
  public void addView(BranchGroup bgParent, Canvas3D canvas, boolean listenableView) {

	  	ViewBranchGroup _view_branch;
	  	if(!listenableView){
	  		_view_branch = new ViewBranchGroup();
	  	}
	  	else{
	  		_view_branch = new ListenableView();
	  	}

    View _view = new View();
    _view.addCanvas3D(canvas);
    // The clip range runs from 0.001 to 1e6, a ratio of 1e9, which costs depth buffer precision
    // for far geometry.
    _view.setBackClipDistance(	1000000.0);
    _view.setFrontClipDistance(0.001f);
    _view.setFieldOfView(Math.PI/4); 	// 45 degree field of view

    /*
     *  The following sections allow head tracking - requires actual external position tracking device
     */
    _physical_body = new PhysicalBody();
    _view.setWindowResizePolicy(View.VIRTUAL_WORLD);

    String headTrackingProp = System.getProperty("java.headtracking");
    if (headTrackingProp != null) {
      // Head tracking is on only when the java.headtracking property equals "true", ignoring case.
      // Any other value set skips tracking and uses a PhysicalEnvironment with default settings.
      if ((new String("true")).compareToIgnoreCase(headTrackingProp) == 0) {
        System.out.println("Detected head tracking initializing Polhemus communications.");

        // Right eye is origin, so head to head-tracker transform is negative
        // half eye seperation.  This is a heuristic.
        Transform3D headToHT = new Transform3D();
        // 0.00875 m is half of a 17.5 mm offset, given here as a heuristic half eye separation.
        headToHT.setTranslation(new Vector3f(-0.00875f, 0.0f, 0.0f));
        _physical_body.setHeadToHeadTracker(headToHT);

        _physical_environment = new PhysicalEnvironment();

        Transform3D coexToTB = new Transform3D();
        coexToTB.setTranslation(new Vector3f(-0.00875f, 0.0f, 0.0f));
        _physical_environment.setCoexistenceToTrackerBase(coexToTB);

        _polhemus_device = new PolhemusInputDevice();
        _polhemus_device.setSensitivity(0.01f);
        _polhemus_device.setAngularRate(1.0f);
        // A failed initialize only skips the message, and setup goes on with the sensor anyway.
        if (_polhemus_device.initialize()) {
          System.err.println("Polhemus successfully initialized.");
        }
        _polhemus_device.setNominalPositionAndOrientation(1);

        _polhemus_sensor = _polhemus_device.getSensor(1);

        _polhemus_sensor.setPredictor(Sensor.PREDICT_NEXT_FRAME_TIME);
        _polhemus_sensor.setPredictionPolicy(Sensor.HEAD_PREDICTOR);
        _physical_environment.addInputDevice(_polhemus_device);

        // Sensor slot 0 becomes the head through setHeadIndex(0), so both must stay paired.
        _physical_environment.setSensor(0, _polhemus_sensor);
        _physical_environment.setHeadIndex(0);

        _physical_environment.setCoexistenceCenterInPworldPolicy(View.NOMINAL_HEAD);
        _view.setUserHeadToVworldEnable(true);
        _view.setTrackingEnable(true);
      } else {
        _physical_environment = new PhysicalEnvironment();
      }
    } else {
      // Create an instance of PhysicalEnvironment with default settings
      _physical_environment = new PhysicalEnvironment();
    }


    // The body and environment must be set before the platform is attached and the view is
    // started.
    _view.setPhysicalBody(_physical_body);
    _view.setPhysicalEnvironment(_physical_environment);

    // Attach the view platform to the view
    _view.attachViewPlatform( _view_branch.getViewPlatform());
    bgParent.addChild( _view_branch);
    _view.startView();

    // _views and _view_branches are filled together, so the same index refers to one view and its
    // branch in both lists.
    _views.add(_view);
    _view_branches.add( _view_branch);

  }//end addView()

  /**
   * Getter method to get the _locale instance variable
   */
  public Locale getLocale() {
    return _locale;
  }//end getLocale()


  /**
   * Overriding of getAllLocales()
   * method in the Virtual Universe Class
   *
   * This hid the original getAllLocales() method
   */
  @SuppressWarnings("unchecked")
  public Enumeration getAllLocales() {

    // Only the single locale is listed, not every locale the superclass may know of.
    Vector v = new Vector();
    v.add(_locale);
    return v.elements();
  }//end getAllLocales()

  
  /*This compiles the branchgraph and adds it to the locale*/
  public void addBranchGraph(BranchGroup root) {
	// compile() makes the graph live-optimised. Capabilities such as transform read and write must
	// be set before this call.
	root.compile();
    _locale.addBranchGraph(root);
  }

  /*This removes the branchgraph from the locale and therefore
   * it is no longer live*/
  public void removeBranchGraph(BranchGroup root) {
    _locale.removeBranchGraph(root);
  }

  public View getView() {
    return getView(0);
  }

  public void setViewingDirection(Vector3f lookDir) {
    setViewingDirection(0, lookDir);
  }

  public Vector3f getViewingDirection() {
    return getViewingDirection(0);
  }

  public Vector3f getUpDirection() {
    return getUpDirection(0);
  }

  public View getView(int viewIndex) {
    return _views.get(viewIndex);
  }


  public void setViewingDirection(int viewIndex, Vector3f lookDir) {
    ViewBranchGroup _view_branch =
      _view_branches.get(viewIndex);
    _view_branch.setViewingDirection(lookDir);
  }


  /**
   * Routine that builds transform for camera and puts into TransformGroup
   * @param cameraPos Vector from the world origin to the camera
   * @param cameraLook Vector from the world origin to the target point of the camera
   * @param cameraUp Up Vector of the camera
   */
  public void lookAt(int viewIndex, Point3d cameraPos,Point3d cameraLook,Vector3d cameraUp){
	  ViewBranchGroup _view_branch = _view_branches.get(viewIndex);
	  _view_branch.lookAt(cameraPos, cameraLook, cameraUp);
  }

  public Vector3f getViewingDirection(int viewIndex) {
    ViewBranchGroup _view_branch =
      _view_branches.get(viewIndex);
    return _view_branch.getViewingDirection();
  }


  public Vector3f getUpDirection(int viewIndex) {
    ViewBranchGroup _view_branch =
      _view_branches.get(viewIndex);
    Vector3f viewDirection = _view_branch.getViewingDirection();
    return ViewBranchGroup.getUpDirection(viewDirection);
  }



  /**
   * Method to set the point at which the camera looks
   *
   * @param point This is the new look point for the camera
   * using a Point3d class
   */
  public void setViewingPoint(Point3d point) {

    //Get a reference to the initial view object
    ViewBranchGroup _view_branch = 
    	_view_branches.get(0);

    _view_branch.setViewingPoint(point);

  }//end setViewingPoint()


  /**
   * Transforms the camera of the initial view by the given transform
   */
  public void transformView(Transform3D xf) {

    //Get a reference to the initial view object
    ViewBranchGroup _view_branch =
      _view_branches.get(0);

    _view_branch.transformView(xf);

  }//end transformView()

  /**
   * Returns the current point the camera is looking at
   */
  public Point3d getViewPoint() {

    //Get a reference to the initial view object
    ViewBranchGroup _view_branch =
      _view_branches.get(0);

    // This returns the live target field, not a copy, so changing the returned point changes the
    // camera state. It is null until lookAt, setViewingPoint, turn or move has run.
    return _view_branch._camera_look;
  }

}//end VUniverse class
