/*
 * Builds a stroke from a 2D curve edited in a Fit2DApplet window and places it in 3D through a
 * plane transform. The constructor links the applet and the stroke in both directions and takes
 * the applet's curve point vector. transform applies the incoming transform to the plane as well
 * as to the stroke. update reads the plane's current transform and rebuilds the stroke points from
 * the 2D curve through it.
 */
package sculpt;

import app.Fit2DApplet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3f;

import utils.Java3DUtils;

/**
 * Descendant of stroke that takes 2D function input from the user.
 *
 */

public class FunctionStroke2D extends Stroke {
    Fit2DApplet functionInterface;
    Vector point2dVector = new Vector(1, 1);

    Transform3D planeXform;
    Transform3D parentXform;
    TransformGroup planeTG;
    TransformGroup parentTG;

    public FunctionStroke2D() {
        functionInterface = new Fit2DApplet();
        functionInterface.setFs(this);
        setPoint2dVector(functionInterface.getCurvePoints());
        planeXform = new Transform3D();
        planeTG = new TransformGroup();

        parentXform = new Transform3D();
        parentTG = new TransformGroup();

        Java3DUtils.setStandardPermissions(planeTG);
        Java3DUtils.setStandardPermissions(parentTG);
    }

    public void setPoint2dVector(Vector v) {
        point2dVector = v;
    }

    // set the transform group of the plane so that it
    // can be moved with the stroke
    public void setTG(TransformGroup newTG) {
        // Replaces the group the constructor made, so plane transforms are written to the caller's
        // group from then on.
        planeTG = newTG;
    }

    // set the transform group of the parent stroke
    public void setParentTG(TransformGroup newTG) {
        parentTG = newTG;
    }

    public void translatePlaneTo(Vector3f trans) {
        // Sets a pure translation, discarding any rotation or scale the plane had.
        planeXform.set(trans);
        planeTG.setTransform(planeXform);
    }

    @Override
    public synchronized void transform(Transform3D xform, Transform3D modelTransformInv) {
        super.transform(xform, modelTransformInv);

        // The plane takes xform itself, not a composition with its previous transform.
        planeXform.set(xform);
        planeTG.setTransform(planeXform);
    }

    /**
     * Synchronized like transform, so the plane transform cannot change on this object while the
     * stroke is rebuilt from it.
     */
    public synchronized void update() {
        planeTG.getTransform(planeXform);
        makeStrokeFrom2DPoints(point2dVector, planeXform);
    }

    public void addWindowListenerToFit2DApplet(WindowAdapter l) {
        functionInterface.addWindowListener(l);
        WindowListener[] ml = functionInterface.getWindowListeners();
        for (int i = 0; i < ml.length; i++) {
            System.out.println("has: " + ml[i]);
        }
    }

} // end class FunctionStroke2D
