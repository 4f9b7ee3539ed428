/*
 * Lets the user drag a translucent rectangle over the Java 3D canvas and selects the vertices of
 * one picked shape that lie inside the volume the rectangle sweeps into the scene. Mouse presses
 * and drags record the corner pixels and paint the box through the canvas's 2D graphics. On
 * release, doSelection turns the rectangle's four corners into virtual-world points and viewing
 * directions. surfaceSelectionMethod01 then builds a five-plane polytope from them and picks the
 * target shape with a ray through the top-left corner, and computeSelectionOnGeometry tests each
 * vertex of that shape. Results go into the selection fields shared with the superclass, and a
 * change event fires when any vertex was selected.
 */
package gui.j3d;

import app.Renderer;

import com.sun.j3d.utils.pickfast.PickCanvas;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.media.j3d.BoundingPolytope;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickBounds;
import javax.media.j3d.PickConeRay;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import shapes.ColorParallelPiped;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Implements selection with a rectangular selection box dragged by the mouse cursor.
 */
public class MouseBoxSelectionAdapter extends MouseSelectionAdapter {

  /**
   * The subtree that the picks in this class run against; it is also handed to the superclass and
   * to the PickCanvas.
   */
  BranchGroup scenegraphSubtreeBG;
  /**
   * Overlay graphics of the canvas, used to paint the translucent box; each paint is followed by
   * flush(true) so it shows during the drag.
   */
  J3DGraphics2D j3dg2d = null;

  /**
   * When true, every vertex inside the selection volume is taken; when false,
   * computeSelectionOnGeometry keeps only vertices that the nearest hit of an eye ray lands on.
   */
  boolean selectThrough = true;  // selects through surfaces
  /**
   * Decides between the two nearest hits in surfaceSelectionMethod01: true prefers the hit with
   * more indices, false the one with fewer.
   */
  boolean selectParent = true;   // selects highest parent shape (a node higher in the hierarchy)


  /**
   * Anchor pixel of the drag, set on the first left press; while it is null mouseDragged ignores
   * motion.
   */
  private Point start = null;
  /**
   * Latest drag pixel; stays null until the first drag event after a press.
   */
  private Point end = null;

  /**
   * Pixel frame of the box, rewritten by drawStuff from start and end and read by doSelection; it
   * keeps its last frame between drags.
   */
  Rectangle rect = new Rectangle();
  /**
   * Picking helper bound to the canvas and the subtree; only the cone and per-pixel variants use
   * it.
   */
  PickCanvas pickScene;

  /*----------------------------------------------------------------------------------*/

  /**
   * Construct a new MouseBoxSelectionAdapter object.
   */
  public MouseBoxSelectionAdapter(BranchGroup scenegraphSubtreeBG, Renderer canvas3D) {
    super(scenegraphSubtreeBG, canvas3D);

    /*
     * This is used to paint the selection box in the Java3Dcanvas
     */
    j3dg2d = canvas3D.getGraphics2D();

    this.scenegraphSubtreeBG = scenegraphSubtreeBG;

    // Geometry mode with all geometry info, the closest point, transform, node and path requested;
    // surfaceSelectionMethod01 builds its own ray and flags instead.
    pickScene = new PickCanvas(canvas3D, scenegraphSubtreeBG);
    pickScene.setMode(PickInfo.PICK_GEOMETRY);
    pickScene.setFlags(PickInfo.ALL_GEOM_INFO |
        PickInfo.CLOSEST_INTERSECTION_POINT |
        PickInfo.LOCAL_TO_VWORLD |
        PickInfo.NODE |
        PickInfo.SCENEGRAPHPATH);
    // Zero tolerance makes the PickCanvas shape a thin ray through the pixel rather than a cone
    // around it.
    pickScene.setTolerance(0.0f);


  }  // end of MouseBoxSelectionAdapter()

  /*==================================================================================*/
	/*  GET / SET METHODS                                                               */
  /*==================================================================================*/

  public void setSelectThrough(boolean selectThroughVal) {
    // Takes effect at the next release, because mouseReleased passes the field to doSelection
    // then.
    selectThrough = selectThroughVal;
  }


  public boolean getSelectThrough() {
    return (selectThrough);
  }

  public void setSelectParent(boolean selectParentVal) {
    selectParent = selectParentVal;
  }


  public boolean getSelectParent() {
    return (selectParent);
  }

  /*==================================================================================*/
	/*  MOUSE EVENT CALLBACK METHODS                                                    */
  /*==================================================================================*/

  /**
   * Event callback starts the box selection or hides it.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    // Only a left press starts a box; a second press before release keeps the first anchor because
    // start is set only while null.
    if (e.getButton() == MouseEvent.BUTTON1) {
      if (start == null) {
        start = e.getPoint();
      }
    } else if (e.getButton() == MouseEvent.BUTTON3) {
      // A right press clears the box and both corner points without running a selection.
      hideSelection();
    }
  }  // end of mousePressed()


  /**
   * Event callback completes the box selection.
   */
  @Override
  public void mouseReleased(MouseEvent e) {

    // Runs on any button's release; doSelection also hides the box and clears start and end, so
    // the next left press starts a fresh box.
    doSelection(selectThrough, selectParent);

    // If the selection is not empty, fire a change event
    if (selectedIndices.size() > 0) {
      // selectedIndices was cleared at the start of doSelection, so a non-empty set means this
      // release selected vertices.
      fireChangeEvent();
    }
  }  // end of mouseReleased()


  /**
   * Event callback adjusts the selection box.
   */
  @Override
  public void mouseDragged(MouseEvent e) {
    // Motion without a prior left press leaves start null and paints nothing.
    if (start != null) {
      end = e.getPoint();
      drawStuff();
      j3dg2d.flush(true);
    }
  }

  /*==================================================================================*/
	/*  OTHER METHODS                                                                   */
  /*==================================================================================*/

  void hideSelection() {
    // Collapsing start onto end makes drawStuff frame a zero-size rectangle at the last drag
    // point, so the repaint fills no area and rect keeps that frame; when end is null the repaint
    // is skipped.
    start = end;
    drawStuff();
    j3dg2d.flush(true);

    start = end = null;
  }  // end of hideSelection()


  void doSelection(boolean selectThrough, boolean selectParent) {

    // Clearing the shared selection state first means a release whose pick hits nothing leaves an
    // empty selection rather than the previous one.
    selectedIndices.clear();
    selectedShape = null;
    selectedBG = null;
    selectedGeometry = null;
    intersectionPoint = null;

    // Local switches: with these values the debug box shape is not added, picking runs, and the
    // overlay is hidden when selection ends.
    boolean optVerbose = false;
    boolean showSelectionBox = false;
    boolean hideOnRelease = true;
    boolean makeRay = true;
    boolean usePicking = true;

    // rect is the frame drawStuff last set; a release with no drag since the previous one reuses
    // that frame.
    if (makeRay && rect != null) {

      Point3d eyePos = new Point3d();
      Point3d mousePos = new Point3d();

      Point topLeftCorner = new Point(rect.x, rect.y);
      Point currentCorner = new Point();

      // For this method, make a set of FOUR rays corresponding to the pixel locations of each of the corners of the selection rectangle.

      // These will be the corners in ImagePlate coordinates where pixel X and Y coordinates of the selection rectangle are converted to ImagePlate coordinates.
      int numPickShapes = 4;
      // offset follows the loop order, so the arrays hold corners as 0 top-left, 1 top-right, 2
      // bottom-left, 3 bottom-right; for rect (10, 20, 30, 40) these are pixels (10,20), (40,20),
      // (10,60) and (40,60).
      int offset = 0;

      Point3f[] eyePositions = new Point3f[numPickShapes];
      Point3f[] imagePlatePositions = new Point3f[numPickShapes];
      Vector3f[] viewingDirections = new Vector3f[numPickShapes];

      PickRay[] pickShapes = new PickRay[numPickShapes];

      Transform3D projTransform = new Transform3D();
      canvas.getVworldToImagePlate(projTransform);

      for (int upDown = 0; upDown <= 1; upDown++) {
        for (int leftRight = 0; leftRight <= 1; leftRight++) {

          // Multiplying width and height by 0 or 1 picks the left or right edge and the top or
          // bottom edge.
          currentCorner.x = topLeftCorner.x + leftRight * rect.width;
          currentCorner.y = topLeftCorner.y + upDown * rect.height;

          // Set eyePos and mousePos.
          canvas.getCenterEyeInImagePlate(eyePos);
          // Both points are fetched fresh for each corner because the transform below overwrites
          // them in place.
          canvas.getPixelLocationInImagePlate(currentCorner.x, currentCorner.y, mousePos);

          // Transform eyePos and mousePos to Virtual World Coordinates
          Transform3D transform3D = new Transform3D();
          canvas.getImagePlateToVworld(transform3D);
          transform3D.transform(eyePos);
          transform3D.transform(mousePos);

          Point3f imagePlatePos3f = new Point3f(mousePos);
          Point3f eyePos3f = null;
          // Under parallel projection the ray origin sits one unit in +z from its own corner, so
          // every direction is (0, 0, -1); under perspective all four start at the center eye and
          // spread through their corners.
          if (canvas.getVirtualUniverse().getView().getProjectionPolicy() ==
              View.PARALLEL_PROJECTION) {
            eyePos3f = new Point3f(imagePlatePos3f);
            eyePos3f.z += 1.0; // In front of the screen
          } else {
            eyePos3f = new Point3f((float) eyePos.x, (float) eyePos.y, (float) eyePos.z);
          }

          // The direction runs from the ray origin to the corner and is not normalized; under
          // perspective its length is the eye-to-plate distance.
          Vector3f viewDir3f = new Vector3f(imagePlatePos3f.x, imagePlatePos3f.y, imagePlatePos3f.z);
          viewDir3f.sub(eyePos3f);

          viewingDirections[offset] = viewDir3f;
          eyePositions[offset] = eyePos3f;
          imagePlatePositions[offset] = imagePlatePos3f;

          // Construct the pick ray for this corner of the selection box.

          pickShapes[offset] = new PickRay();
          // These PickRay objects start at the center eye in both projection modes; what is passed
          // on are viewingDirections and imagePlatePositions.
          pickShapes[offset++].set(eyePos, new Vector3d(viewDir3f));

          if (optVerbose) {
            System.out.println("corner[" + (offset - 1) + "] = " + currentCorner);
            System.out.println("eyePos[" + (offset - 1) + "] = " + eyePositions[offset - 1]);
            System.out.println("imagePlatePos[" + (offset - 1) + "] = " + imagePlatePositions[offset - 1]);
            System.out.println("viewDir[" + (offset - 1) + "] = " + viewingDirections[offset - 1]);
          }

        }

        // Transform eyePos to Virtual World Coordinates

        canvas.getCenterEyeInImagePlate(eyePos);

        // After the loops eyePos holds the center eye in virtual-world coordinates, the value
        // surfaceSelectionMethod01 uses for visibility rays.
        Transform3D transform3D = new Transform3D();
        canvas.getImagePlateToVworld(transform3D);
        transform3D.transform(eyePos);

      }
      if (showSelectionBox) {
        constructSelectionBoxShape3D(imagePlatePositions, viewingDirections);
      }

      if (usePicking) {
        // Corners are still in loop order here; surfaceSelectionMethod01 reorders them around the
        // rectangle before building planes.
        surfaceSelectionMethod01(eyePos, rect, viewingDirections, imagePlatePositions, selectThrough, selectParent);
      }

    }

    if (hideOnRelease) {
      hideSelection();
    }

    // Resets the drag even when hideOnRelease is off, so no box stays anchored across releases.
    start = end = null;

  }  // end of doSelection()


  /**
   * Builds a parallelepiped showing the selection volume and attaches it under the canvas's
   * objRoot; each call adds another BranchGroup.
   */
  void constructSelectionBoxShape3D(Point3f[] imagePlatePositions, Vector3f[] viewingDirections) {

    Point3f[] boxCorners = new Point3f[8];

    for (int i = 0; i < boxCorners.length; i++) {
      boxCorners[i] = new Point3f();
    }

    // Slots 0 to 3 get the corners and slots 4 to 7 copies of them; the next loop pushes slots 0
    // to 3 by 600 direction vectors, so 4 to 7 form the plate-side face and 0 to 3 the far face.
    for (int i = 0; i < imagePlatePositions.length; i++) {
      boxCorners[i].set(imagePlatePositions[i]);
    }

    for (int i = 0; i < viewingDirections.length; i++) {
      boxCorners[imagePlatePositions.length + i].set(imagePlatePositions[i]);
      Vector3f vec = new Vector3f(viewingDirections[i]);
      vec.scale(600);
      boxCorners[i].add(vec);
    }

    BranchGroup parentNode = new BranchGroup();

    ColorParallelPiped selectionBox = new ColorParallelPiped(boxCorners);
    Java3DUtils.setStandardPermissions(selectionBox);
    Geometry boxGeometry = selectionBox.getGeometry();
    // Intersect and read capabilities let picks and coordinate reads work on the box once it is
    // live.
    boxGeometry.setCapability(Geometry.ALLOW_INTERSECT);
    boxGeometry.setCapability(GeometryArray.ALLOW_FORMAT_READ);
    boxGeometry.setCapability(GeometryArray.ALLOW_COUNT_READ);
    boxGeometry.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
    boxGeometry.setCapability(GeometryArray.ALLOW_NORMAL_READ);
    boxGeometry.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
    selectionBox.setGeometry(boxGeometry);
    parentNode.addChild(selectionBox);

    String nodeNameStr = new String("selectionBox");

    Java3DUtils.setStandardPermissions(parentNode);

    canvas.objRoot.addChild(parentNode);
  }


  /**
   * Fills the current box in blue at 20 percent opacity; draws nothing until both corners exist.
   */
  public void drawStuff() {
    if (start != null) {
      if (end != null) {
        j3dg2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        j3dg2d.setPaint(Color.blue);
        // setFrameFromDiagonal orders the corners, so dragging up-left works: start (50,50) and
        // end (20,80) give x 20, y 50, width 30, height 30.
        rect.setFrameFromDiagonal(start, end);
        if (rect != null) {
          j3dg2d.fill(rect);
        }
      }
    }
  }  // end of drawStuff()

  /**
   * Compute the subset of vertices of <code>shape</code> that are inside the selection box.
   */
  public Collection<Integer> computeBoxIntersection(BranchGroup shapeBG, Shape3D shape,
                                                    Point3f[] imagePlatePositions,
                                                    Vector3f[] viewingDirections) {

    // 0.1 pi is 18 degrees, so the threshold is cos(18°) - 1, about -0.049.
    double ANGLE_THRESHOLD = Math.PI * (0.1);
    double DOTPRODUCT_THRESHOLD = Math.cos(ANGLE_THRESHOLD) - 1.;

    boolean optVerbose = false;
    boolean filterByNormals = true;

    boolean showSelectionSpheres = false;

    ArrayList<Integer> selectedIndexList = new ArrayList<Integer>();


    try {
      {

        Transform3D totalXForm = new Transform3D();
        // The shape's local-to-world transform; inverted below so the box corners and directions
        // meet the vertices in the shape's own coordinates.
        shape.getLocalToVworld(totalXForm);

        Point3f[] imagePlatePositionsCopy = new Point3f[imagePlatePositions.length];
        Vector3f[] viewingDirectionsCopy = new Vector3f[viewingDirections.length];

        // Construct copies transformed into shape-local coordinates
        totalXForm.invert();

        for (int ii = 0; ii < imagePlatePositions.length; ii++) {
          imagePlatePositionsCopy[ii] = new Point3f(imagePlatePositions[ii]);
          // Transforming a Point3f applies translation; the Vector3f transform below ignores it,
          // as directions require.
          totalXForm.transform(imagePlatePositionsCopy[ii]);
        }

        for (int ii = 0; ii < viewingDirections.length; ii++) {
          viewingDirectionsCopy[ii] = new Vector3f(viewingDirections[ii]);
          totalXForm.transform(viewingDirectionsCopy[ii]);
          // Normalizing after the inverse transform keeps the normal filter's dot product a cosine
          // even when the shape's transform scales.
          viewingDirectionsCopy[ii].normalize();
        }

        // Planes follow the given corner order, each through one corner and containing its edge to
        // the next corner and that corner's direction.
        Vector4d[] planeCoefficients =
            computeBoundingPlanesFromVerticesAndEdgeVectors(imagePlatePositionsCopy, viewingDirectionsCopy);

        for (int ii = 0; ii < viewingDirections.length; ii++) {
          viewingDirectionsCopy[ii] = new Vector3f(viewingDirections[ii]);
          totalXForm.transform(viewingDirectionsCopy[ii]);
          viewingDirectionsCopy[ii].normalize();
        }

        if (planeCoefficients != null) {

          // Iterate over all points of geometry to determine which fit inside the bounding polytope.
          Geometry geom = shape.getGeometry();

          // Only IndexedTriangleArray geometry is examined; any other geometry yields an empty
          // list.
          if ((geom instanceof IndexedTriangleArray)) {

            Point3f[] coordinates = new Point3f[((GeometryArray) geom).getVertexCount()];
            for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
              coordinates[k] = new Point3f();
            }

            Vector3f[] normals = new Vector3f[((GeometryArray) geom).getVertexCount()];
            for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
              normals[k] = new Vector3f();
            }

            Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, (GeometryArray) geom);

            // One distance per side plane; each is compared with the previous one rather than with
            // a fixed sign, so the orientation of the plane normals does not matter.
            float[] signedDistances = new float[4];
            for (int k = 0; k < coordinates.length; k++) {

              // A vertex passes the normal filter when its normal dotted with the first corner's
              // direction is below about -0.049, so with a unit normal one facing straight at the
              // viewer gives -1 and passes, while one at 90 degrees gives 0 and is dropped.
              boolean inBox = false;

              // First filter by surface normal to remove from selection all points on the "back-side" of the shape or "totally vertical" surfaces

              if (!filterByNormals ||
                  filterByNormals &&
                      normals[k].dot(new Vector3f(viewingDirectionsCopy[0])) < DOTPRODUCT_THRESHOLD) {

                inBox = true;

                // Now check if point is inside bounding polytope
                if (optVerbose) {
                  System.out.println("coordinates[" + k + "] = " + coordinates[k]);
                }

                for (int planeIdx = 0; planeIdx < signedDistances.length; planeIdx++) {

                  signedDistances[planeIdx] = 0.0f;
                  signedDistances[planeIdx] += (coordinates[k].x * planeCoefficients[planeIdx].x +
                      coordinates[k].y * planeCoefficients[planeIdx].y +
                      coordinates[k].z * planeCoefficients[planeIdx].z);
                  signedDistances[planeIdx] += planeCoefficients[planeIdx].w;


                  if (optVerbose) {
                    System.out.println("signedDistance[" + planeIdx + "] = " + signedDistances[planeIdx]);
                  }

                  if (planeIdx > 0) {
                    // The product of neighbouring distances is negative only when the vertex lies
                    // on opposite sides of two planes; a zero distance never excludes, so vertices
                    // on a side plane count as inside. Distances 2, 1.5, -0.3 stop at the third
                    // plane.
                    if (signedDistances[planeIdx] * signedDistances[planeIdx - 1] < 0.0f) {
                      inBox = false;
                      break;
                    }
                  }

                }

              }

              if (inBox) {
                // Indices are positions in the geometry's vertex array, not entries of its index
                // array.
                selectedIndexList.add(new Integer(k));
              }

            }

          }

        }

      }

    } catch (CapabilityNotSetException exc) {
      // A missing read capability is printed and the indices gathered so far are returned.
      exc.printStackTrace();
    }

    return selectedIndexList;

  }

  /**
   * Builds the selection polytope, picks the shape to select with one ray, and hands the vertex
   * test to computeSelectionOnGeometry; if nothing selectable is hit, the fields stay as
   * doSelection cleared them.
   */
  void surfaceSelectionMethod01(Point3d eyePos, Rectangle rectLocal,
                                Vector3f[] viewingDirections, Point3f[] imagePlatePositions,
                                boolean selectThrough, boolean selectParent) {
    final double TOLERANCE = 0.1;

    final double SELECTION_BOX_VIEW_PLANE_DISTANCE = 6000.0;

    Point3f[] reorderedImagePlatePos = new Point3f[4];
    Vector3f[] reorderedViewDirs = new Vector3f[4];

    // Swapping slots 2 and 3 turns top-left, top-right, bottom-left, bottom-right into top-left,
    // top-right, bottom-right, bottom-left, a walk around the rectangle, so each consecutive pair
    // is a real side.
    reorderedImagePlatePos[0] = imagePlatePositions[0];
    reorderedImagePlatePos[1] = imagePlatePositions[1];
    reorderedImagePlatePos[2] = imagePlatePositions[3];
    reorderedImagePlatePos[3] = imagePlatePositions[2];
    reorderedViewDirs[0] = viewingDirections[0];
    reorderedViewDirs[1] = viewingDirections[1];
    reorderedViewDirs[2] = viewingDirections[3];
    reorderedViewDirs[3] = viewingDirections[2];

    Vector4d[] polyPlanes = computeBoundingPlanesFromVerticesAndEdgeVectors(reorderedImagePlatePos, reorderedViewDirs);

    // Four side planes from the corner walk plus one extra slot for a far capping plane.
    Vector4d[] polyTopePlanes = new Vector4d[polyPlanes.length + 1];
    System.arraycopy(polyPlanes, 0, polyTopePlanes, 0, polyPlanes.length);

    Vector4d planeCoeffs = new Vector4d();

    // The cap's normal is the top-left corner's viewing direction, not normalized.
    planeCoeffs.x = viewingDirections[0].x;
    planeCoeffs.y = viewingDirections[0].y;
    planeCoeffs.z = viewingDirections[0].z;
    planeCoeffs.w = -viewingDirections[0].dot(new Vector3f());

    // The cap passes through the point reached from the bottom-right corner by 6000 of its
    // direction vectors; with the parallel direction (0, 0, -1) that is 6000 units behind the
    // plate, and w becomes minus the normal dotted with that point.
    Point3d pickBottomRightCorner = new Point3d(imagePlatePositions[2].x, imagePlatePositions[2].y, imagePlatePositions[2].z);
    Vector3d viewDir3d = new Vector3d(viewingDirections[2].x, viewingDirections[2].y, viewingDirections[2].z);
    viewDir3d.scale(SELECTION_BOX_VIEW_PLANE_DISTANCE);
    pickBottomRightCorner.add(viewDir3d);

    planeCoeffs.w = -viewingDirections[0].dot(new Vector3f((float) pickBottomRightCorner.x, (float) pickBottomRightCorner.y, (float) pickBottomRightCorner.z));

    polyTopePlanes[4] = planeCoeffs;

    // The same polytope object goes to computeSelectionOnGeometry, which transforms it in place.
    BoundingPolytope boundingPolytope = new BoundingPolytope(polyTopePlanes);
    PickBounds pickBounds = new PickBounds(boundingPolytope);

    {

      PickRay pickRay = new PickRay();
      // Only the ray through the top-left corner decides which shape gets selected; the polytope
      // is used later for the vertex test. The ray starts at that corner's ray origin, which in
      // parallel projection lies in front of the corner rather than at the center eye.
      Point3d rayOrigin = new Point3d(imagePlatePositions[0]);
      // Under perspective the direction runs from eye to corner, so subtracting it lands on the
      // center eye; under parallel it is (0, 0, -1), so the origin is one unit in +z from the
      // corner.
      rayOrigin.sub(new Point3d(viewingDirections[0]));
      pickRay.set(rayOrigin, new Vector3d(viewingDirections[0]));
      int pickMode = PickInfo.PICK_GEOMETRY;
      int pickFlags = PickInfo.SCENEGRAPHPATH |
          PickInfo.NODE |
          PickInfo.LOCAL_TO_VWORLD;

      PickInfo[] pickResultArray = null;
      PickInfo pickResult = null;

      Point3d closestIntersect = new Point3d();
      try {
        // A missing pick capability is printed and leaves the array null, so no shape is selected.
        pickResultArray = scenegraphSubtreeBG.pickAllSorted(pickMode, pickFlags, pickRay);
      } catch (CapabilityNotSetException cns) {
        System.err.println("Attempting to get pickAllSorted error");
        cns.printStackTrace();
      }
      if (pickResultArray != null) {

        // pickAllSorted orders hits nearest first. With two or more hits, only the first two are
        // compared, and only by index count, when both are DynamicShape3D with indexed geometry.
        if (pickResultArray.length > 1 && isIndexedDynamicShape(pickResultArray[0])
            && isIndexedDynamicShape(pickResultArray[1])) {
          PickInfo pick0 = pickResultArray[0];
          PickInfo pick1 = pickResultArray[1];

          int indexCount0 = ((IndexedGeometryArray) ((DynamicShape3D) pick0.getNode()).getGeometry()).getIndexCount();
          int indexCount1 = ((IndexedGeometryArray) ((DynamicShape3D) pick1.getNode()).getGeometry()).getIndexCount();

          // With index counts 300 and 120, selectParent true chooses the first hit and false the
          // second; on equal counts true chooses the second hit and false the first.
          if (indexCount0 > indexCount1) {
            if (selectParent) {
              pickResult = pick0;
            } else {
              pickResult = pick1;
            }
          } else {
            if (selectParent) {
              pickResult = pick1;
            } else {
              pickResult = pick0;
            }
          }
        } else {
          // Otherwise the nearest hit is taken as is, whatever selectParent says.
          pickResult = pickResultArray[0];

        }

        if (pickResult != null) {

          Node j3dNode = pickResult.getNode();
          if (j3dNode instanceof DynamicShape3D) {
            // Only DynamicShape3D nodes are selectable.

            selectedShape = (DynamicShape3D) j3dNode;
            selectedGeometry = (IndexedGeometryArray) selectedShape.getGeometry();
            selectedBG = getBranchGroupFromSceneGraphPath(pickResult.getSceneGraphPath());
            // Vertex indices are added to selectedIndices inside this call; mouseReleased then
            // fires a change event if any were added.
            computeSelectionOnGeometry((DynamicShape3D) selectedShape, boundingPolytope, TOLERANCE,
                eyePos, viewingDirections);
          }
        }

      }

    }

  }

  /**
   * True only for DynamicShape3D hits with indexed geometry, which the index-count comparison
   * needs before it casts.
   */
  private static boolean isIndexedDynamicShape(PickInfo pick) {
    return pick.getNode() instanceof DynamicShape3D
        && ((DynamicShape3D) pick.getNode()).getGeometry() instanceof IndexedGeometryArray;
  }

  /**
   * Adds to selectedIndices each vertex of the shape that lies inside the polytope and, unless
   * selectThrough is set, is where the nearest hit of a ray from eyePos lands; it then writes the
   * geometry's arrays back and records it as selectedGeometry.
   */
  private void computeSelectionOnGeometry(DynamicShape3D shape, BoundingPolytope boundingPolytope,
                                          double TOLERANCE,
                                          Point3d eyePos, Vector3f[] viewingDirections) {

    PickRay pickRay = new PickRay();
    pickRay.set(eyePos, new Vector3d(viewingDirections[0]));
    int pickMode = PickInfo.PICK_GEOMETRY;
    int pickFlags = PickInfo.SCENEGRAPHPATH |
        PickInfo.NODE |
        PickInfo.LOCAL_TO_VWORLD;

    PickInfo[] pickResultArray = null;
    Point3d closestIntersect = new Point3d();

    Geometry geom = (IndexedGeometryArray) shape.getGeometry();

    /*
    Firstly, check if the location of a point falls inside the bounding polytope volume.
    Secondly, unless selecting through surfaces, check that the closest hit of a ray from the eyepoint
              toward the point lies at the point itself; otherwise the vertex is not selected.
    */

    Transform3D shapeXform = new Transform3D();
    // Used twice: inverted to bring the polytope into local space, and applied as is to move each
    // vertex into world space for its visibility ray.
    shape.getLocalToVworld(shapeXform);

    // Transform the bounding polytope into shape-local coordinates.
    Transform3D invShapeXform = new Transform3D();
    invShapeXform.set(shapeXform);
    invShapeXform.invert();
    // Bounds.transform changes the polytope itself, so the caller's object is left in shape-local
    // coordinates; passing the same object again would apply the inverse twice.
    boundingPolytope.transform(invShapeXform);

    Point3d[] coordinates = new Point3d[((GeometryArray) geom).getVertexCount()];
    for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
      coordinates[k] = new Point3d();
    }

    Vector3f[] normals = new Vector3f[((GeometryArray) geom).getVertexCount()];
    for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
      normals[k] = new Vector3f();
    }

    Color3f[] colors = new Color3f[((GeometryArray) geom).getVertexCount()];
    for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
      colors[k] = new Color3f();
    }

    // Colors are read with coordinates and normals so the write-back at the end sends the same
    // values.
    Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, (GeometryArray) geom);
    int[] coordIndices = new int[((IndexedGeometryArray) geom).getIndexCount()];
    ((IndexedGeometryArray) geom).getCoordinateIndices(0, coordIndices);


    for (int ptIdx = 0; ptIdx < coordinates.length; ptIdx++) {

      // Tested in local coordinates, matching the transformed polytope.
      if (boundingPolytope.intersect(coordinates[ptIdx])) {

        if (!selectThrough) {

          // The vertex is inside the bounding polytope volume; now check whether it is visible.

          Point3d ptVal = new Point3d(coordinates[ptIdx]);
          Point3d ptValCopy = new Point3d(coordinates[ptIdx]);
          (shapeXform).transform(ptVal);
          // The eye-to-vertex direction is not normalized, so its length equals their world
          // distance.
          Vector3d pickLineDir = new Vector3d(ptVal);
          pickLineDir.sub(eyePos);

          Point3d endpt = new Point3d(eyePos);
          endpt.add(pickLineDir);

          PickRay pickRay2 = new PickRay(eyePos, pickLineDir);

          pickFlags = PickInfo.CLOSEST_INTERSECTION_POINT;

          // Each inside vertex costs a full pick of the subtree; the first sorted result's closest
          // point is compared with ptValCopy, the vertex's untransformed coordinates, and must lie
          // within 0.1 of it.
          pickResultArray = scenegraphSubtreeBG.pickAllSorted(pickMode, pickFlags, pickRay2);
          if (pickResultArray != null) {

            closestIntersect = pickResultArray[0].getClosestIntersectionPoint();

            {
              if ((closestIntersect != null) && (closestIntersect.distance(ptValCopy) < TOLERANCE)) {

                selectedIndices.add(ptIdx);

              }
            }

          }

        } else {
          // Select-through keeps every inside vertex without picking.
          selectedIndices.add(ptIdx);
        }
      }
    }


    if (geom != null) {
      selectedGeometry = (IndexedGeometryArray) geom;

      // Writes back the arrays read above; the loop changes none of them.
      Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, colors, (GeometryArray) geom);
    }

  }

  /**
   * Cone variant: aims a PickConeRay from the box center, takes the nearest hit and recolors cyan
   * every vertex its intersections name; it adds nothing to selectedIndices.
   */
  void surfaceSelectionMethod02(Point3d eyePos, Rectangle rectLocal,
                                Vector3f[] viewingDirections, Point3f[] imagePlatePositions) {

    //################ PICKCONE CODE SEGMENTS

    boolean optVerbose = true;

    // getLocation returns a new Point on each call, so tlc and brc are separate; for rect (10, 20,
    // 30, 40), brc becomes (40, 60) and the center (25, 40).
    Point tlc = rectLocal.getLocation();
    Point brc = rectLocal.getLocation();
    brc.x = (int) (brc.x + rectLocal.getWidth());
    brc.y = (int) (brc.y + rectLocal.getHeight());

    Point boxcenter = new Point((tlc.x + brc.x) / 2, (tlc.y + brc.y) / 2);

    Point3d coneCenter3d = new Point3d();

    Geometry geom = null;
    Point3d[] coordinates = null;
    Vector3f[] normals = null;
    Color3f[] colors = null;
    int[] coordIndices = null;

    // The eyePos argument is replaced by a freshly computed center eye.
    eyePos = new Point3d();
    canvas.getCenterEyeInImagePlate(eyePos);

    Point3d tlcImagePlatePos = new Point3d();

    canvas.getPixelLocationInImagePlate(boxcenter.x, boxcenter.y, coneCenter3d);
    canvas.getPixelLocationInImagePlate(tlc.x, tlc.y, tlcImagePlatePos);

    Transform3D transform3D = new Transform3D();
    canvas.getImagePlateToVworld(transform3D);
    if (optVerbose) {
      System.out.println("eyePos = " + eyePos);
    }
    transform3D.transform(eyePos);
    transform3D.transform(coneCenter3d);
    transform3D.transform(tlcImagePlatePos);
    if (optVerbose) {
      System.out.println("eyePosXform = " + eyePos);
    }

    Point3d brcImagePlatePos = new Point3d();
    canvas.getPixelLocationInImagePlate(brc.x, brc.y, brcImagePlatePos);
    transform3D.transform(brcImagePlatePos);


    Point3f tlcImagePlatePos3f = new Point3f(tlcImagePlatePos);
    Point3f eyePos3f = null;
    if (canvas.getVirtualUniverse().getView().getProjectionPolicy() ==
        View.PARALLEL_PROJECTION) {
      eyePos3f = new Point3f(tlcImagePlatePos3f);
      eyePos3f.z += 1.0; // In front of the screen
    } else {
      eyePos3f = new Point3f((float) eyePos.x, (float) eyePos.y, (float) eyePos.z);
    }
    Vector3f tlcViewDir3f = new Vector3f(tlcImagePlatePos3f.x, tlcImagePlatePos3f.y, tlcImagePlatePos3f.z);
    tlcViewDir3f.sub(eyePos3f);

    Point3f brcImagePlatePos3f = new Point3f(brcImagePlatePos);
    if (canvas.getVirtualUniverse().getView().getProjectionPolicy() ==
        View.PARALLEL_PROJECTION) {
      eyePos3f = new Point3f(brcImagePlatePos3f);
      eyePos3f.z += 1.0; // In front of the screen
    } else {
      eyePos3f = new Point3f((float) eyePos.x, (float) eyePos.y, (float) eyePos.z);
    }
    Vector3f brcViewDir3f = new Vector3f(brcImagePlatePos3f.x, brcImagePlatePos3f.y, brcImagePlatePos3f.z);
    brcViewDir3f.sub(eyePos3f);

    Point3f centerImagePlatePos3f = new Point3f(coneCenter3d);
    Point3d eyePos3d = null;
    if (canvas.getVirtualUniverse().getView().getProjectionPolicy() ==
        View.PARALLEL_PROJECTION) {
      eyePos3d = new Point3d(centerImagePlatePos3f);
      eyePos3d.z += 1.0; // In front of the screen
    } else {
      eyePos3d = new Point3d(eyePos.x, eyePos.y, eyePos.z);
    }
    Vector3d centerViewDir3d = new Vector3d(centerImagePlatePos3f.x, centerImagePlatePos3f.y, centerImagePlatePos3f.z);
    centerViewDir3d.sub(eyePos3d);

    // Set the selection box Pick Cone
    float angle = tlcViewDir3f.angle(brcViewDir3f);

    // The cone's spread is the angle between the top-left and bottom-right directions, the full
    // diagonal angle of the box, measured from the center direction.
    PickConeRay pickCone = new PickConeRay(coneCenter3d, centerViewDir3d, angle);
    // Configures pickScene with the cone at the box center; the pick below runs directly on
    // scenegraphSubtreeBG with pickCone.
    pickScene.setShape(pickCone, eyePos);
    pickScene.setShapeLocation(boxcenter.x, boxcenter.y);

    PickInfo[] pickResultArray = null;
    PickInfo pickResult = null;

    int pickMode = javax.media.j3d.PickInfo.PICK_GEOMETRY;
    int pickFlags = javax.media.j3d.PickInfo.ALL_GEOM_INFO |
        javax.media.j3d.PickInfo.CLOSEST_INTERSECTION_POINT |
        javax.media.j3d.PickInfo.LOCAL_TO_VWORLD |
        javax.media.j3d.PickInfo.NODE |
        javax.media.j3d.PickInfo.SCENEGRAPHPATH;
    try {
      pickResultArray = scenegraphSubtreeBG.pickAllSorted(pickMode, pickFlags, pickCone);
    } catch (CapabilityNotSetException cns) {
      System.err.println("Attempting to get pickAllSorted error");
      cns.printStackTrace();
    }

    // Only the nearest hit is used.
    pickResult = (pickResultArray != null) ? pickResultArray[0] : null;
    if (pickResult != null) {

      Node j3dNode = pickResult.getNode();

      PickInfo.IntersectionInfo[] intersectionInfos = pickResult.getIntersectionInfos();
      for (int intersectionIdx = 0; intersectionIdx < intersectionInfos.length; intersectionIdx++) {

        // Arrays are read from the first intersection's geometry only; later intersections reuse
        // them.
        if (geom == null) {
          geom = intersectionInfos[intersectionIdx].getGeometry();
          GeometryArray geomArr = (GeometryArray) geom;

          coordinates =
              new Point3d[((GeometryArray) geom).getVertexCount()];
          for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
            coordinates[k] = new Point3d();
          }

          normals =
              new Vector3f[((GeometryArray) geom).getVertexCount()];
          for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
            normals[k] = new Vector3f();
          }

          colors =
              new Color3f[((GeometryArray) geom).getVertexCount()];
          for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
            colors[k] = new Color3f();
          }

          Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, (GeometryArray) geom);

          coordIndices = new int[((IndexedGeometryArray) geom).getIndexCount()];
          ((IndexedGeometryArray) geom).getCoordinateIndices(0, coordIndices);

        }

        int[] vertexIndices = intersectionInfos[intersectionIdx].getVertexIndices();

        // Each intersection vertex index is mapped through the coordinate index array to a vertex
        // slot, which is recolored cyan (0, 1, 1).
        for (int ii = 0; ii < vertexIndices.length; ii++) {

          // ################ Recolor vertex
          colors[coordIndices[vertexIndices[ii]]] = new Color3f(0.0f, 1.0f, 1.0f);
          // ################ Recolor vertex

        }

      }
    }

    if (geom != null) {
      // Writes the recolored arrays into the geometry.
      Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, colors, (GeometryArray) geom);
    }

  }

  /**
   * Per-pixel variant: runs pickClosest at each pixel of the box and recolors cyan the vertices of
   * every hit; a 30 by 40 box makes 1200 picks.
   */
  void surfaceSelectionMethod03(Point3d eyePos, Rectangle rectLocal,
                                Vector3f[] viewingDirections, Point3f[] imagePlatePositions) {

    boolean optVerbose = true;

    Point3d mousePos = new Point3d();

    Point tlc = rectLocal.getLocation();
    Point brc = rectLocal.getLocation();
    brc.x = (int) (brc.x + rectLocal.getWidth());
    brc.y = (int) (brc.y + rectLocal.getHeight());

    PickRay pickRay = new PickRay();

    Geometry geom = null;
    Point3d[] coordinates = null;
    Vector3f[] normals = null;
    Color3f[] colors = null;
    int[] coordIndices = null;

    // Half-open ranges leave out the right column and the bottom row.
    for (int xpos = tlc.x; xpos < brc.x; xpos++) {
      for (int ypos = tlc.y; ypos < brc.y; ypos++) {

        Point3f imagePlatePos3f = new Point3f(mousePos);
        Point3f eyePos3f = null;
        if (canvas.getVirtualUniverse().getView().getProjectionPolicy() ==
            View.PARALLEL_PROJECTION) {
          eyePos3f = new Point3f(imagePlatePos3f);
          eyePos3f.z += 1.0; // In front of the screen
        } else {
          eyePos3f = new Point3f((float) eyePos.x, (float) eyePos.y, (float) eyePos.z);
        }
        Vector3f viewDir3f = new Vector3f(imagePlatePos3f.x, imagePlatePos3f.y, imagePlatePos3f.z);
        viewDir3f.sub(eyePos3f);

        pickRay.set(eyePos, new Vector3d(viewDir3f));

        pickScene.setShape(pickRay, eyePos);
        // setShapeLocation places pickScene's shape at this pixel, which pickClosest then uses.
        pickScene.setShapeLocation(xpos, ypos);

        PickInfo[] pickResultArray = null;
        PickInfo pickResult = null;

        try {
          // A capability error is printed and pickResult stays null, skipping this pixel.
          pickResult = pickScene.pickClosest();
        } catch (CapabilityNotSetException cns) {
          System.err.println("Attempting to get pickAllSorted error");
          cns.printStackTrace();
        }
        if (pickResult != null) {

          Node j3dNode = pickResult.getNode();

          PickInfo.IntersectionInfo[] intersectionInfos = pickResult.getIntersectionInfos();
          for (int intersectionIdx = 0; intersectionIdx < intersectionInfos.length; intersectionIdx++) {

            // Arrays come from the first geometry hit in the whole sweep; every later hit recolors
            // through them.
            if (geom == null) {
              geom = intersectionInfos[intersectionIdx].getGeometry();
              GeometryArray geomArr = (GeometryArray) geom;

              coordinates =
                  new Point3d[((GeometryArray) geom).getVertexCount()];
              for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
                coordinates[k] = new Point3d();
              }

              normals =
                  new Vector3f[((GeometryArray) geom).getVertexCount()];
              for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
                normals[k] = new Vector3f();
              }

              colors =
                  new Color3f[((GeometryArray) geom).getVertexCount()];
              for (int k = 0; k < ((GeometryArray) geom).getVertexCount(); k++) {
                colors[k] = new Color3f();
              }

              Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, (GeometryArray) geom);

              coordIndices = new int[((IndexedGeometryArray) geom).getIndexCount()];
              ((IndexedGeometryArray) geom).getCoordinateIndices(0, coordIndices);

            }

            int[] vertexIndices = intersectionInfos[intersectionIdx].getVertexIndices();

            for (int ii = 0; ii < vertexIndices.length; ii++) {

              // ################ Recolor vertex
              colors[coordIndices[vertexIndices[ii]]] = new Color3f(0.0f, 1.0f, 1.0f);
              // ################ Recolor vertex

            }

          }
        }

      }
    }

    if (geom != null) {
      // One write-back after all pixels are swept.
      Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, colors, (GeometryArray) geom);
    }

  }

  /**
   * Returns one plane per corner, in corner order; the corners must run around the polygon for the
   * planes to be its sides.
   */
  Vector4d[] computeBoundingPlanesFromVerticesAndEdgeVectors(Point3f[] imagePlatePositions,
                                                             Vector3f[] viewingDirections) {
    boolean optVerbose = false;

    int numPlanes = imagePlatePositions.length;

    Vector4d[] planeCoefficients = new Vector4d[numPlanes];

    for (int planeIdx = 0; planeIdx < planeCoefficients.length; planeIdx++) {

      int vertexIdx = planeIdx;
      // The modulo closes the polygon: with four corners, plane 3 uses the edge from corner 3 back
      // to corner 0.
      int nextVertexIdx = (vertexIdx + 1) % planeCoefficients.length;

      Vector3f polyEdge =
          new Vector3f(imagePlatePositions[nextVertexIdx]);
      polyEdge.sub(imagePlatePositions[vertexIdx]);

      // Crossing the edge with the corner's direction gives a normal perpendicular to both, so the
      // plane holds the edge and the corner's ray. Corner (0,0,0), next (1,0,0) and direction
      // (0,0,-1) give normal (0,1,0) and w 0, the plane y = 0.
      polyEdge.cross(polyEdge,
          viewingDirections[vertexIdx]);
      // A zero-length edge, as from a zero-width box, or one parallel to the direction gives a
      // zero vector, and normalizing it yields NaN coefficients.
      polyEdge.normalize();

      planeCoefficients[planeIdx] = new Vector4d();
      planeCoefficients[planeIdx].x = polyEdge.x;
      planeCoefficients[planeIdx].y = polyEdge.y;
      planeCoefficients[planeIdx].z = polyEdge.z;
      // Setting w to minus the normal dotted with the corner puts the plane through that corner,
      // so n·X + w is the signed distance of X from it.
      planeCoefficients[planeIdx].w = -polyEdge.dot(
          new Vector3f(imagePlatePositions[vertexIdx].x,
              imagePlatePositions[vertexIdx].y, imagePlatePositions[vertexIdx].z));

    }

    return planeCoefficients;

  }

  /*==================================================================================*/


}
