package algorithms;

import app.RenderFrame;
import app.Renderer;

import com.sun.j3d.utils.behaviors.interpolators.RotPosScaleTCBSplinePathInterpolator;
import com.sun.j3d.utils.behaviors.interpolators.TCBKeyFrame;
import com.sun.j3d.utils.behaviors.interpolators.TCBSplinePathInterpolator;

import java.io.FileInputStream;
import java.util.Random;

import javax.media.j3d.Alpha;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFileChooser;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;

import math.Matrix;

import utils.Java3DUtils;

/** 
 *  Class containing a number of static methods for animating objects in the canvas.
 */
public class Animator {

    static Random rand = new Random();

    /**
     * Generates a random Transform3D object
     * @param t The translation, which is scaled randomly
     * @return The random transform
     */
    public static Transform3D generateRandomTransform3D(Vector3f t) {
            Transform3D rTransform = generateRandomRotation();
	    // scale the vector randomly
	    Vector3f randt = new Vector3f(t);
            // Each axis is scaled by a random factor in the range [1.3, 2.3).
            randt.x *= rand.nextFloat() + 1.3f;
            randt.y *= rand.nextFloat() + 1.3f;
            randt.z *= rand.nextFloat() + 1.3f;
	    rTransform.setTranslation(randt);

	    return rTransform;
    }

    /**
     * Generates a random Transform3D object without a translation
     * @return The random rotation
     */
    public static Transform3D generateRandomRotation() {
        Transform3D rTransform = new Transform3D();
        // Components are drawn from [0,1), so every quaternion component is non-negative, and
        // normalising turns it into a valid rotation.
        Quat4f randomRotation = new Quat4f();
        // create a random quaternion
        randomRotation.w = rand.nextFloat(); // note: (-1 < randomRotation.w= [0,1] < 1)
        randomRotation.x = rand.nextFloat();
        randomRotation.y = rand.nextFloat();
        randomRotation.z = rand.nextFloat();
        randomRotation.normalize();
        rTransform.setRotation(randomRotation);

        return rTransform;
    }

    /**
     * Linearly/spline-interpolates between transformations
     * @param canvas The canvas in which to perform the animation
     * @param TGs The set of pieces to transform
     * @param endpts[i][j] is the set of transforms
     * of each piece at an endpoint: i = {piece index} j={initial (0) and final (1) states}
     * @param duration The duration over which to complete the interpolation
     * @param useSpline Whether to use spline (true) or linear (false) interpolation
     */
    public static void animateTransformationInterpolation(Renderer canvas, TransformGroup[] TGs,
                                        Transform3D[][] endpts, int duration, boolean useSpline) {
        Transform3D finalTransform = new Transform3D();
        Transform3D initialTransform = new Transform3D();

        // create alpha object to drive the interpolation
        Alpha animAlpha = new Alpha(1, Alpha.INCREASING_ENABLE,
                0, 0,
                duration, 0, 0,
                0, 0, 0);
        // The start time is set explicitly so the animation begins now rather than at the alpha's
        // creation time.
        animAlpha.setStartTime(System.currentTimeMillis());

        TCBSplinePathInterpolator splineInterpolator = null;

        int NUM_KEYFRAMES = 2;
        // Two key frames, at knot 0 and knot 1, give a single segment from the initial to the
        // final transform.
        Transform3D[] transformVals = new Transform3D[NUM_KEYFRAMES];
        float[] timeVals = new float[] { 0, 1 };
        // The key-frame arrays and the two transforms are reused for every piece; each
        // interpolator is constructed from them before the next piece overwrites them.
        TCBKeyFrame[] keyFrames = new TCBKeyFrame[NUM_KEYFRAMES];

        for (int i = 0; i < TGs.length; i++) {
            TransformGroup pieceTG = TGs[i];
            // Pieces with no transform group are skipped, and their endpoints are ignored.
            if (pieceTG == null)
                continue;

            // initial transform & final transform
            initialTransform.set(endpts[i][0]);
            finalTransform.set(endpts[i][1]);

            // add keyframe values
            transformVals[0] = initialTransform;
            transformVals[1] = finalTransform;

            // construct the keyframes
            for (int j = 0; j < timeVals.length; j++) {
                keyFrames[j] = computeKeyFrame(transformVals[j], timeVals[j],
                        useSpline);
            }

            // create the transform interpolator
            splineInterpolator = new RotPosScaleTCBSplinePathInterpolator(
                    animAlpha,
                    pieceTG,
                    new Transform3D(),
                    keyFrames);
            // Without scheduling bounds the behavior would never activate.
            splineInterpolator.setSchedulingBounds(canvas.getGlobalBounds());

            canvas.addBehavior(splineInterpolator);
            // enable the spline interpolator
            splineInterpolator.setEnable(true);
        }
    }

    /**
     * Computes a key frame object based on the position of a specific transformation matrix.
     * @param transform The transform of the piece at the point the key frame is recorded
     * @param knotVal The offset within the animation to place the key frame
     * @param useSpline Whether to use spline interpolation or just linear
     * @return The computed TCBKeyFrame object
     */
    private static TCBKeyFrame computeKeyFrame(Transform3D transform, float knotVal,
            boolean useSpline) {
        TCBKeyFrame keyFrame = null;

        Quat4f q2 = new Quat4f();
        Vector3f t = new Vector3f();

        transform.get(q2, t);

        // The TCB key frame takes 1 for linear interpolation and 0 for spline interpolation.
        int linear = 0;
        if (!useSpline) {
            linear = 1;
        }

        // Only a uniform scale is carried into the key frame.
        float normf = (float)transform.getScale();
        Point3f s = new Point3f(normf, normf, normf);

        keyFrame = new TCBKeyFrame(knotVal, linear,
                new Point3f(t),
                q2,
                s,
                0, 0, 0);

        return keyFrame;
    }

    /**
     * Reads initial and final transformation matrices for the selected objects from a chosen file.
     * @param parentFrame The attached RenderFrame whose selected objects are used
     * @param canvas The canvas containing the objects
     */
    public void animateObjectsFromFile(RenderFrame parentFrame, Renderer canvas) {

        Matrix[] matrices = null;
        String[] identifiers = null;

        // Matrices are read in pairs per selected object: index 2i is the initial transform and
        // 2i+1 is the final one.
        int[] selectedObjects = parentFrame.getSelectedObjectIndices();

        JFileChooser chooser = RenderFrame.getStandardFileChooser(1);

        int returnVal = chooser.showOpenDialog(parentFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            System.out.println("You chose to open this file: " +
                    chooser.getSelectedFile().getName());
            try {
                String path = chooser.getSelectedFile().getPath();
                String filename = chooser.getSelectedFile().getName();
                String filenameLC = filename.toLowerCase();
                String path_and_filename = new String(path);
                FileInputStream fistream =
                    new FileInputStream(path_and_filename);
                MatrixStream datastream = new MatrixStream();
                // The ".m" check is case-sensitive, but the ".data" check uses the lower-cased
                // name.
                if(filename.indexOf(".m") != -1) {
                    System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
                    datastream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
                }else if(filenameLC.indexOf(".data") != -1) {
                    System.out.println("Detected Octave compatible data file (.data) input file.");
                    datastream.setType(MatrixStream.OCTAVE_DATA_FILE);
                }
                datastream.readStream(fistream);
                matrices = datastream.getMatrices();
                identifiers = datastream.getIdentifiers();
            } catch (Exception e) {
                // When reading fails, the error is printed and no transforms are assembled.
                System.out.println(e);
                return;
            }

            String transformText = new String();

            TransformGroup[] TGs = new TransformGroup[selectedObjects.length];
            Transform3D[][] transforms = new Transform3D[selectedObjects.length][2];

            for (int i = 0; i < selectedObjects.length; i++) {
                // The transforms and text are assembled, but this method never passes them to the
                // interpolation.
                TGs[i] = canvas.searchTransformTree(selectedObjects[i]);

                transforms[i][0] = Java3DUtils.convertMatrixToTransform3D(matrices[i*2]);
                transforms[i][1] = Java3DUtils.convertMatrixToTransform3D(matrices[i*2+1]);

                transformText += "Dataset " + selectedObjects[i] + "\n";
                transformText += "transform_initial = " + transforms[i][0].toString();
                transformText += "transform_final = " + transforms[i][1].toString();
            }
        }
    }
}
