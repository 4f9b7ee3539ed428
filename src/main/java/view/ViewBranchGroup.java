package view;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A simple class to create the necessary objects for the view system
 * It isn't compulsory to use it but it makes it easier
 */
public class ViewBranchGroup extends BranchGroup {

  private TransformGroup _transform_group;
  private ViewPlatform _view_platform;

  private Transform3D _world_to_camera_xf;
  private Transform3D _camera_to_world_xf;

  private Point3d _camera_pos;

  private Vector3d _look_vec;   //This vector holds the direction the camera is looking

  public Point3d _camera_look; 	// this is the target of the camera

  private Vector3d _camera_up;
  
  double radius = 2.4;
  Vector3f viewDirection; // current viewing direction

  public ViewBranchGroup() {
    super();
    // ALLOW_CHILDREN_EXTEND is set on both this group and the transform group.
    setCapability(ALLOW_CHILDREN_EXTEND);

    radius = 1.0;
    _camera_up = new Vector3d(0, 1, 0);
    // radius is reset here to 1.0, so the initializer value 2.4 is never used by the constructor.
    _camera_pos = new Point3d(0,0,radius);        //Camera position
	_look_vec = new Vector3d(0,0,-1);     //Camera looking here

    // Build TransformGroup tree
    _transform_group = new TransformGroup();
    _transform_group.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    _transform_group.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    _transform_group.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

    viewDirection = new Vector3f(0f, 0f, -1f);
    // This runs before the view platform is added, and it sets the initial transform so the camera
    // sits at distance radius on +z and looks at the origin.
    setViewingDirection(viewDirection);
    
    addChild(_transform_group);

    //Create the ViewPlatform instance
    _view_platform = new ViewPlatform();

    _view_platform.setActivationRadius((float) 0.5);

    _transform_group.addChild(_view_platform);

  }

  public TransformGroup getTransformGroup() {
    return _transform_group;
  }

  public ViewPlatform getViewPlatform() {
    return _view_platform;
  }

  public void turn(double angle) {
    Transform3D rotXf = new Transform3D();
    rotXf.set(new AxisAngle4d(_camera_up, angle));
    // The look vector rotates about the camera position, and the target and the TransformGroup
    // are updated from it.
    rotXf.transform(_look_vec);
    calcTransform();
  }

  public void move(double distance) {
    Vector3d moveVec = new Vector3d(_look_vec);
    moveVec.scale(distance);
    // The target moves with the position, and the TransformGroup is updated.
    _camera_pos.add(moveVec);
    calcTransform();
  }

  public Transform3D getCameraToWorld() {
    return _camera_to_world_xf;
  }

  public void transformView(Transform3D xf) {
    Point3d cPos = new Point3d(_camera_pos);
    Point3d cLk = new Point3d(_camera_look);
    Vector3d cUp = new Vector3d(_camera_up);
    // The transform is applied to copies, so the stored camera state is left as it is. It needs
    // lookAt, turn or move first, because the transforms are created there.
    xf.transform(cPos);
    xf.transform(cLk);
    xf.transform(cUp);

    _camera_to_world_xf.lookAt(cPos,cLk,cUp);
    _world_to_camera_xf.invert(_camera_to_world_xf);
    _transform_group.setTransform(_world_to_camera_xf);
  }

  public void setViewingPoint(Point3d viewPoint) {
    _camera_look = viewPoint;
  }

  /**
   * Use cross-products to derive an up vector given the view direction
   * @param lookDir
   * @return upDir
   */
  public static Vector3f getUpDirection(Vector3f lookDir) {

    Vector3f e_X = new Vector3f(1f, 0f, 0f);
    Vector3f e_Y = new Vector3f(0f, 1f, 0f);
    // If the look direction is almost parallel to x, the cross product with x would be near zero,
    // so z is used in its place.
    if (Math.abs(Math.abs(e_X.dot(lookDir)) / lookDir.length() - 1f) < 0.001) {
      e_X.set(0f, 0f, 1f);
    }
    Vector3f upDir = new Vector3f();
    upDir.cross(e_X,lookDir);
    // The up vector is flipped so it always has a non-negative y component, which keeps the view
    // upright.
    if (upDir.dot(e_Y) < 0f) {
      upDir.negate();
    }

    return upDir;
  }

  /**
   * Use the cross-product of the look-direction and a vector aligned with the global lateral (x) -dimension to get an approximate up-vector
   * @param lookDirF view direction
   */
  public void setViewingDirection(Vector3f lookDirF) {

	Vector3d lookDir = new Vector3d(lookDirF.x, lookDirF.y, lookDirF.z);

	// use cross-products to derive an up vector
    Vector3f upDirF = getUpDirection(lookDirF);
    Vector3d upDir = new Vector3d(upDirF.x, upDirF.y, upDirF.z);

	Point3d eye = new Point3d();
	Point3d center = new Point3d(0,0,0);
	// The eye is put at distance radius opposite the look direction. For example, with look
	// (0,0,-2) and radius 1, the eye is (0,0,1). A zero vector divides by zero.
	double scale = radius/lookDir.length();
	viewDirection.set(lookDirF);
	eye.x = -scale*lookDir.x;
	eye.y = -scale*lookDir.y;
	eye.z = -scale*lookDir.z;

	Transform3D lookTransform = new Transform3D();
	lookTransform.lookAt(eye, center, upDir);
	lookTransform.invert();
	_transform_group.setTransform(lookTransform);
  }//end setViewingDirection()

  public Vector3f getViewingDirection() {
	Vector3f initialView = new Vector3f(0,0,-1);
    if (_camera_to_world_xf == null) {
      _camera_to_world_xf = new Transform3D();
    }
	// This reads the world transform of the group and combines it with the TransformGroup below it,
	// so camera moves set on that TransformGroup are seen here.
	Transform3D viewXf = new Transform3D();
	getLocalToVworld(viewXf);
	Transform3D groupXf = new Transform3D();
	_transform_group.getTransform(groupXf);
	viewXf.mul(groupXf);
	viewXf.transform(initialView);
	return initialView;
  }//end getViewingDirection()


  /**
   * Routine that builds transform for camera and puts into TransformGroup
   * @param cameraPos Vector from the world origin to the camera
   * @param cameraLook Vector from the world origin to the target point of the camera
   * @param cameraUp Up Vector of the camera
   */
  public void lookAt(Point3d cameraPos,Point3d cameraLook,Vector3d cameraUp) {
    // The caller's objects are stored without copying, so changing them later moves the camera on
    // the next update.
    _camera_pos = cameraPos;
    _camera_look = cameraLook;
    _camera_up = cameraUp;
	_look_vec.sub(_camera_look, _camera_pos);
	// If the position and target are the same point, normalize produces NaN components.
	_look_vec.normalize();

    _camera_to_world_xf = new Transform3D();
    _world_to_camera_xf = new Transform3D();
    _camera_to_world_xf.lookAt(_camera_pos, _camera_look, _camera_up);
    _world_to_camera_xf.invert(_camera_to_world_xf);
    _transform_group.setTransform(_world_to_camera_xf);
  }//end lookAt()
  
  /**
   * Routine that builds transform for camera and puts into TransformGroup
   * @param cameraPos Vector from the world origin to the camera
   * @param lookVec Vector from the camera to the target point of the camera
   * @param cameraUp Up Vector of the camera
   */
  public void lookAt(Point3d cameraPos,Vector3d lookVec, Vector3d cameraUp) {
	   Point3d cameraTarget = new Point3d();
	   cameraTarget.add(cameraPos, lookVec);
       lookAt(cameraPos, cameraTarget,cameraUp); 
  }

  private void calcTransform() {
	  // The target is recomputed from the position and look vector, overwriting any point set
	  // through setViewingPoint.
	  if (_camera_look == null) {
	    _camera_look = new Point3d();
	  }
	  if (_camera_to_world_xf == null) {
	    _camera_to_world_xf = new Transform3D();
	  }
	  if (_world_to_camera_xf == null) {
	    _world_to_camera_xf = new Transform3D();
	  }
	  _camera_look.add(_camera_pos, _look_vec);

	    _camera_to_world_xf.lookAt(_camera_pos,_camera_look,_camera_up);
	    _world_to_camera_xf.invert(_camera_to_world_xf);
	    _transform_group.setTransform(_world_to_camera_xf);  
  }//end calcTransform

}//end ViewBranchGroup
