package alignment;

import algorithms.LineAlgorithms;
import algorithms.MeshAlgorithms;

import app.Fit2DApplet;
import app.RenderFrame;
import app.Renderer;

import assemble.AlignmentTool;

import com.sun.j3d.utils.behaviors.interpolators.RotPosScaleTCBSplinePathInterpolator;
import com.sun.j3d.utils.behaviors.interpolators.TCBKeyFrame;
import com.sun.j3d.utils.behaviors.interpolators.TCBSplinePathInterpolator;

import datastructures.Curve2D;
import datastructures.j3d.surface.Model3D;

import graph.MeshGraph;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RotPosScalePathInterpolator;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import seldetro.j3d.Cylinder;

import gartevia.AxialSurfaceDistribution;
import gartevia.AxialSurfaceGroupDistribution;
import gartevia.FastPuzzleSolver;
import gartevia.PieceConfiguration;
import gartevia.PotSherd;
import gartevia.ProfileAlign;
import gartevia.PuzzleSolver;

import utils.Java3DUtils;

/**
 * Methods for axis and curve alignment between two or more models. 
 */
public class AxisAlignmentMethods {
   
    /** Default cylinder radius to visualize the axis of rotation. */
    public static final float CYLINDER_RADIUS = 0.015f;
    /** Default cylinder height to visualize the axis of rotation. */
    public static final float CYLINDER_HEIGHT = 0.6f;

    /** Default cylinder color to visualize the axis of rotation. */
    public static final Color3f DEFAULT_CYLINDER_COLOR3F = new Color3f(0.4449f, 0, 0);
 
    /**
     *  Animates an array of models rotating about the y axis (like a lazy-susan).
     * 
     * @param canvas3D where the pieces are to be displayed
     * @param models array of pieces to be rotated
     */
    public static void pedestalRotate(Renderer canvas3D, ArrayList<Model3D> models) {
        // Clearing earlier path interpolators first keeps repeated calls from stacking competing
        // animations on the same transform groups.
        canvas3D.removeAllBehaviors("RotPosScalePathInterpolator");
        // Duration is in milliseconds, so one full turn takes 10 seconds; a loop count of -1 makes
        // the alpha repeat forever.
        int duration = 10000;
        int numLoops = -1;
        Alpha animAlpha = new Alpha(numLoops, Alpha.INCREASING_ENABLE, 0, 0,
                duration, 0, 0,
                0, 0, 0);
        Model3D model = null;
        RotPosScalePathInterpolator interpRotPosScale = null;
        // Six key frames spread the turn over six evenly spaced knots at 0, 0.2, 0.4, 0.6, 0.8 and
        // 1.0.
        int NUMFRAMES = 6;
        Quat4f[] quats = new Quat4f[NUMFRAMES];
        Point3f[] positions = new Point3f[NUMFRAMES];
        float[] scales = new float[NUMFRAMES];
        float[] knots = new float[NUMFRAMES];

        for (int i = 0; i < NUMFRAMES; i++) {
            // The knots must run from 0 to 1 and never decrease; dividing by length - 1 makes the
            // last knot exactly 1.0.
            knots[i] = (float) i / (float) (knots.length - 1);
            quats[i] = new Quat4f();
            positions[i] = new Point3f();
        }
        Transform3D currentTransform = new Transform3D();
        // placeholder center of rotation
        Point3f centerOfRotation = new Point3f();
        System.out.println("center of rotation = " + centerOfRotation);

        // axisOfRotPosScale defines the interpolation axis
        Transform3D axisOfRotPosScale = new Transform3D();
        // receives the local-to-world transform of each piece
        Transform3D scalingTransform = new Transform3D();

        // The interpolation axis is the y axis, so the path rotates each piece about y.
        AxisAngle4f axis = new AxisAngle4f(0, 1, 0, (float) Math.PI);
        axisOfRotPosScale.set(axis);

        Vector3f translation = new Vector3f();
        Vector3f mytranslation = new Vector3f(0.0f, 0.0f, 0.0f);
        // currentTransform is still the identity here, so quats[0] starts as the identity
        // rotation.
        currentTransform.get(quats[0], translation);
        Transform3D rotAxis = new Transform3D();
        Transform3D transformVal = new Transform3D();
        try {
            // Every piece gets its own interpolator, but they all share one Alpha, so the pieces
            // turn in step.
            for (int i = 0; i < models.size(); i++) {
                model = models.get(i);
                TransformGroup pieceTG = model.getTransformGroup();
                // getLocalToVworld needs the node to be live and to have its read capability set;
                // otherwise it throws and the catch below skips the remaining pieces.
                pieceTG.getLocalToVworld(scalingTransform);
                pieceTG.getTransform(transformVal);
                scalingTransform.mul(transformVal);

                // Frame 0 takes the piece's current rotation and the negated translation.
                transformVal.get(quats[0], mytranslation);
                // transformVal is the transform that takes us from local coordinates to world coordinates
                // when we want to get back into a local verion from the center of rotation, during the
                // interpolation, no transformation will be necessary since this is built into the 
                // rotation interpolator. 
                mytranslation.negate();
                positions[0] = new Point3f(mytranslation);

                // getScale returns a uniform scale, so non-uniform scaling on the piece is not
                // kept.
                scales[0] = (float) transformVal.getScale();
                for (int k = 1; k < quats.length; k++) {

                    // Note below these numbers should be set to the center of each piece
                    pieceTG.getTransform(transformVal);
                    // set the translatin to the transformed coordinates of the center of rotation
                    positions[k] = new Point3f(positions[k - 1]);
                    positions[k].sub(centerOfRotation);
                    // Frame k rotates the previous position by 2*PI/5 about y, so the angles add
                    // up from frame to frame to one full turn at the last frame.
                    rotAxis.rotY((2 * Math.PI) / (quats.length - 1));
                    rotAxis.transform(positions[k]);
                    positions[k].add(centerOfRotation);

                    // rotY sets the whole 3x3 rotation and leaves the translation, so the
                    // translation is zeroed on the next line to get a pure rotation.
                    rotAxis.rotY((2 * k * Math.PI) / (quats.length - 1));
                    rotAxis.setTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
                    Point3f origin = new Point3f(centerOfRotation);
                    //  bring the center of rotation into local coordinates
                    currentTransform.transform(origin);
                    Point3f originXformed = new Point3f(origin);
                    rotAxis.transform(originXformed);
                    // origin - R*origin is the translation that makes the rotation turn about the
                    // center of rotation rather than about the world origin.
                    origin.sub(originXformed);
                    rotAxis.setTranslation(new Vector3f(origin));
                    // Pre-multiplying applies this pivot rotation after the piece's own transform,
                    // which is read afresh for every frame.
                    transformVal.mul(rotAxis, transformVal);
                    // save the current quaternion (partial rotation) for the piece
                    transformVal.get(quats[k]);


                }
                // Every frame keeps the frame-0 scale, so the piece does not change size during
                // the turn.
                for (int k = 1; k < scales.length; k++) {
                    scales[k] = scales[0];

                }
                // Java3D validates the arrays here; all of them must have the same length as
                // knots.
                interpRotPosScale = new RotPosScalePathInterpolator(animAlpha, pieceTG, axisOfRotPosScale, knots, quats, positions, scales);
                interpRotPosScale.setSchedulingBounds((canvas3D.getGlobalBounds()));
                canvas3D.addBehavior(interpRotPosScale);
                interpRotPosScale.setEnable(true);

            }
        } catch (Exception exc) {
            // Any failure stops work on the remaining pieces, but the interpolators already added
            // stay active.
            exc.printStackTrace();
        }
    }
    
    /**
      * Begin sequence of spin move pieces into place for an array of models.
      * A smooth animation moves the models from a random transform into their current place.
      * @param useSpline flag on whether or not to use spline.  When set to <i>false</i>, the key frames 
      * are interpolated linearly. 
      * @param canvas3D display container 
      * @param models array of models to be animated
      */
    public static void scatterAlignPieces(boolean useSpline, Renderer canvas3D, ArrayList<Model3D> models) {

        Model3D model;
        Transform3D pieceTransform = new Transform3D();
        // Removes earlier TCB spline interpolators so repeated calls do not stack animations.
        canvas3D.removeAllBehaviors("RotPosScaleTCBSplinePathInterpolator");
        int duration = 10000;
        int numLoops = -1;
        Alpha animAlpha = new Alpha(numLoops, Alpha.INCREASING_ENABLE, 0, 0,
                duration, 0, 0,
                0, 0, 0);
        // no change in default values for minimum time
        // and maximum time-wait for alpha

        TCBSplinePathInterpolator interpRotPosScaleTCBSpline = null;
        int NUM_KEYFRAMES = 4;
        Transform3D[] transformVals = new Transform3D[NUM_KEYFRAMES];
        // The piece flies in from its random pose during the first half of the loop and then holds
        // its current pose for the rest of the loop.
        float[] timeVals = {0.0f, 0.5f, 0.7f, 1.0f};
        TCBKeyFrame[] keyFrames = new TCBKeyFrame[NUM_KEYFRAMES];



        try {

            // for each scatter piece, the initial values will be set as
            // as the transform set by the randomly choosen values

            for (int i = 0; i < models.size(); i++) {
                model = models.get(i);
                // restricting to first element for now
                for (int j = 0; ((j < model.dynamicGeometries.size()) && (j < 1)); j++) {
                    TransformGroup pieceTG = model.getTransformGroup();
                    pieceTG.getTransform(pieceTransform);
                    Vector3f t = new Vector3f();
                    pieceTransform.get(t);
                    // Set the first key frame to the randomly generated position
                    Transform3D randTransform = Java3DUtils.generateRandomTransform3D(t);
                    transformVals[0] = randTransform;
                    // The last three frames share one Transform3D object. That is fine because
                    // computeKeyFrame copies its values right away.
                    transformVals[1] = pieceTransform;
                    transformVals[2] = pieceTransform;
                    transformVals[3] = pieceTransform;
                    for (int k = 0; k < timeVals.length; k++) {
                        // The keyFrames array is reused for each model. The interpolator is
                        // assumed to read it when it is constructed.
                        keyFrames[k] = computeKeyFrame(transformVals[k], timeVals[k], useSpline);
                    }


                    interpRotPosScaleTCBSpline = new RotPosScaleTCBSplinePathInterpolator(animAlpha,
                            pieceTG, new Transform3D(), keyFrames);
                    interpRotPosScaleTCBSpline.setSchedulingBounds((canvas3D.getGlobalBounds()));
                    canvas3D.addBehavior(interpRotPosScaleTCBSpline);
                    interpRotPosScaleTCBSpline.setEnable(true);
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Builds a TCB key frame from the rotation and translation of a transform. Scale is forced to
     * 1, and tension, continuity and bias are all 0.
     */
    private static TCBKeyFrame computeKeyFrame(Transform3D transform, float knotVal, boolean useSpline) {
        TCBKeyFrame keyFrame = null;
        Quat4f q2 = new Quat4f();
        Vector3f t = new Vector3f();
        transform.get(q2, t);
        // 0 selects spline interpolation, 1 linear
        int linear = useSpline ? 0 : 1;
        Point3f s = new Point3f(1.0f, 1.0f, 1.0f);

        // Scale is set to 1 no matter what scale the transform holds.
        keyFrame = new TCBKeyFrame(knotVal, linear, new Point3f(t), q2, s, 0.0f, 0.0f, 0.0f);
        return keyFrame;
    }
    
    /**
     * attach break curve to 3D model.
     * @param cylinderBG branchgroup of the break curve
     * @param pieceBG branchgroup of 3D model on which the break curve is to be attached
     * @param normfactor normalization factor (not used)
     */
    public static void attachSherdBreakCurve(BranchGroup cylinderBG, BranchGroup pieceBG, double normfactor) {
        // pieceBG must allow children to be extended if it is live; otherwise Java3D throws a
        // capability exception.
        pieceBG.addChild((Node) cylinderBG);
    }

    /** 
     * detach break curve from 3D model. 
     * @param pieceBG branchgroup of 3D model from which the break curve is to be detached
     */
    public void detachSherdBreakCurve(BranchGroup pieceBG) {
        // Finds the subtree by its user-data tag, which has to match the tag used in
        // matchGenerate3DSurfaces.
        BranchGroup breakBG = Java3DUtils.searchBranchGroupSubTree(pieceBG, "sherd break curve");
        // If no tagged subtree is found, this detach fails on a null reference.
        breakBG.detach();
    }

    /**
     * attach an axis to a 3D Model
     * @param cylinderBG branchgroup of cylinder
     * @param pieceBG branchgroup of 3D model on which the axis is to be attached
     * @param normfactor normalization factor to appropriately size the cylinder.
     */
    public static void attachSherdAxis(BranchGroup cylinderBG, BranchGroup pieceBG, double normfactor) {

        // The scale is the inverse of normfactor, which cancels the model's normalization so the
        // cylinder keeps its intended size. A normfactor of 0 gives an infinite scale.
        setCylinderScale(cylinderBG, 1d / normfactor);
        pieceBG.addChild((Node) cylinderBG);

    }

    /** 
     * detach axis from 3D model
     * @param pieceBG branchgroup of 3D model from which the axis is to be detached
     */
    public void detachSherdAxis(BranchGroup pieceBG) {
        // The tag has to match the user data set in generateCylinder.
        BranchGroup axisBG = Java3DUtils.searchBranchGroupSubTree(pieceBG, "sherd axis");
        axisBG.detach();
    }

    /**
     * Utility method used by {@link #attachSherdAxis(javax.media.j3d.BranchGroup, javax.media.j3d.BranchGroup, double)}
     * @param axisGroup branchgroup holding the cylinder transform groups
     * @param scaleVal scale to set on each cylinder transform
     */
    public static void setCylinderScale(BranchGroup axisGroup, double scaleVal) {
        TransformGroup cylinderTG;
        Enumeration children0;
        // The capability bits of a live or compiled node cannot be changed; calling this on a live
        // group throws.
        axisGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        if (axisGroup.getCapability(BranchGroup.ALLOW_CHILDREN_READ)) {
            children0 = axisGroup.getAllChildren();
            while (children0.hasMoreElements()) {
                Node n0 = (Node) children0.nextElement();
                if (n0 instanceof TransformGroup) {
                    cylinderTG = (TransformGroup) n0;

                    Transform3D t3D = new Transform3D();
                    Vector3d direct = new Vector3d();
                    cylinderTG.getTransform(t3D);
                    // setScale replaces the uniform scale and keeps the rotation and translation,
                    // so repeated calls do not compound.
                    t3D.setScale(scaleVal);
                    cylinderTG.setTransform(t3D);

                }
            }// end of children0 enumeration
        }
        // Read access is cleared again afterwards, even if the group had it before this call.
        axisGroup.clearCapability(BranchGroup.ALLOW_CHILDREN_READ);
    }

    /**
     * Wrapper to {@link #extractBreakCurves(datastructures.j3d.surface.Model3D) },
     * when only a single break curve is expected. 
     * @param model the 3D object
     * @return the single break curve 
     */
    public static Shape3D extractBreakCurve(Model3D model) {
        // extract the first break
        return extractBreakCurves(model)[0];
    }

    /**
     * extract breaking curve from a 3D model
     * 
     * @param model contains a 3D object
     * @return array of break curves for further processing
     */
    public static Shape3D[] extractBreakCurves(Model3D model) {
        // Only mesh 0 and patch 0 are used, so the boundary is found on the first patch only.
        MeshGraph mesh = model.getMeshGraph(0);
        // We use model type mesh here because we work in the user mesh coordinates
        model.selectAllVertices(0);    // first patch
        // The hole edges of the selected patch are the open boundary, and that boundary is taken
        // as the break.
        Hashtable meshBoundaryEdges = mesh.getSelectedHoleEdges(model.getSelectedPatch(0, 0));
        model.getGeometry(0).updateSelection(model.getSelectedPatch(0, 0), AlignmentTool.selectedVertexColor, model.getColor());
        Shape3D[] pointShapes = MeshAlgorithms.extractBreaks(meshBoundaryEdges, mesh);

        return pointShapes;
    }

    /**
     * This routine performs the axis-alignment viewing and generation of profile curves
     * @param models list of models to be surfaced
     * @param canvas3D where the pieces are to be displayed
     * @param fastGartevia algorithm engine
     * @param canvasFrame places mesh in GUI container
     */
    public static void matchGenerate3DSurfaces(ArrayList<Model3D> models, Renderer canvas3D, FastPuzzleSolver fastGartevia, RenderFrame canvasFrame) {
        // Builds a profile curve for each sherd, greedily merges the best-matching pairs,
        // transforms the merged sherds along the z axis, and then builds a surface mesh from the
        // last distribution.
        ArrayList filenames = new ArrayList(); // Maintains the sherd filenames

        Vector sequenceNumbers = fastGartevia.getSequenceNumbers();
        ArrayList sherds = new ArrayList(); // Maintains the sherds
        ArrayList surfaceDistributions = new ArrayList();  // Maintains the surface distributions of all the sherds

        double[] axisVariances = new double[sequenceNumbers.size()];  // Maintains the axis variances of all the sherds

        // First, all the sherds must be sorted
        // The key here is the covariance matrix computed for the sherds
        // The trace of the covariance is used to rank them from least to highest
        for (int i = 0; i < sequenceNumbers.size(); i++) {
            // models must be in the same order as the sequence numbers, because entry i supplies
            // the filename for fragment i.
            PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment((Integer) sequenceNumbers.get(i));
            sherd.setFilename(models.get(i).filename);

            sherd.getSurfaceDistribution().filenames.add(models.get(i).filename);
            sherds.add(sherd);
        }

        Comparator<PotSherd> sherdComp = new VarComparator();
        // VarComparator never returns 0, even for equal traces, which breaks the comparator
        // contract. Collections.sort may throw on such input.
        Collections.sort(sherds, sherdComp);

        // The first element has the smallest variance, followed by the second, third and so on
        double axisVarThreshold = Double.MAX_VALUE;
        System.out.println("Pieces: ");
        ArrayList transforms = new ArrayList();
        ArrayList<Model3D> modelsSorted = new ArrayList<Model3D>();
        for (int i = 0; i < sherds.size(); i++) {
            PotSherd sherd = (PotSherd) sherds.get(i);
            axisVariances[i] = sherd.lineDistribution.getCovariance().trace();
            System.out.println("Piece " + sherd.getFilename() + " with variance " + axisVariances[i]);
            if (axisVariances[i] > axisVarThreshold) {
                // The puzzling algorithm is not attempted if the axis variances are bad
                sherds.remove(i);
                // Stepping i back keeps the loop on the element that slid into the removed slot.
                i--;
            } else {
                surfaceDistributions.add(((PotSherd) sherds.get(i)).getSurfaceDistribution());
                // Initialize the list of which were flipped
                ((PotSherd) sherds.get(i)).getSurfaceDistribution().flipped.put(((PotSherd) sherds.get(i)).getFilename(), false);
                filenames.add(((PotSherd) sherds.get(i)).getFilename());
                // transforms, filenames, surfaceDistributions and modelsSorted share the index i,
                // which is the sorted order of the sherds.
                transforms.add(new ArrayList());
                for (int j = 0; j < sherds.size(); j++) {
                    // The lookup goes by filename, so if two models share a filename, one sherd
                    // gets more than one model and the indexes no longer line up.
                    if (models.get(j).filename.equals(((PotSherd) sherds.get(i)).getFilename())) {
                        modelsSorted.add(models.get(j));

                    }
                }
            }
        }

        double min_error = 0;
        double errorThreshold = 10;
        Matrix pairwiseErrorMat = null;
        long starttime = System.currentTimeMillis();
        AxialSurfaceDistribution fixedAxisProfile = null;
        AxialSurfaceDistribution translatedAxisProfile = null;
        AxialSurfaceGroupDistribution cumulativeDistribution = null;
        ProfileAlign alignEngine = new ProfileAlign();
        AxialSurfaceGroupDistribution finalCurve = null;
        Matrix finalTransform = new Matrix(3, 3);  // If two curves already have some transform

        // Compute the pairwise distance matrix for all curves left
        // The algorithm automatically chooses curves to combine and does so immediately
        // The error threshold is used here as a stopping criterion
        pairwiseErrorMat = new Matrix(surfaceDistributions.size(), surfaceDistributions.size());
        ArrayList pairwiseSherds = new ArrayList();
        for (int i = 0; i < surfaceDistributions.size(); i++) {
            // Only the upper triangle holds errors. The diagonal and lower triangle are NaN, so
            // min() is expected to skip NaN and return a row below its column.
            pairwiseErrorMat.data[i][i] = Double.NaN;
            pairwiseSherds.clear();
            pairwiseSherds.add(surfaceDistributions.get(i));
            for (int j = i + 1; j < surfaceDistributions.size(); j++) {
                System.out.println("Running conf " + i + ' ' + j);
                pairwiseSherds.add(surfaceDistributions.get(j));
                translatedAxisProfile = (AxialSurfaceDistribution) pairwiseSherds.get(0);
                fixedAxisProfile = (AxialSurfaceDistribution) pairwiseSherds.get(1);
                // The first sherd of each row is the one moved, and the later sherd stays fixed.
                // 200 is passed to the alignment engine as a parameter.
                cumulativeDistribution = alignEngine.estimateProfileAlignment(fixedAxisProfile, translatedAxisProfile, Matrix.Identity(3), 200, finalTransform, true);
                if (cumulativeDistribution != null) {
                    pairwiseErrorMat.data[i][j] = cumulativeDistribution.getError();
                } else {
                    pairwiseErrorMat.data[i][j] = Double.NaN;
                }
                // Removes sherd j so that index 1 can take the next candidate.
                pairwiseSherds.remove(1);
                pairwiseErrorMat.data[j][i] = Double.NaN;
            }
        }
                    min_error = pairwiseErrorMat.data[pairwiseErrorMat.min()[0]][pairwiseErrorMat.min()[1]];
        // Merge the best matching pairs while the error stays below the threshold
        int k = 0;
        // Merging stops once the best remaining error is 10 or more, or when only one distribution
        // is left.
        while (min_error < errorThreshold && surfaceDistributions.size() > 1) {
            // Get the best matching pair
            fixedAxisProfile = (AxialSurfaceDistribution) surfaceDistributions.get(pairwiseErrorMat.min()[1]);
            translatedAxisProfile = (AxialSurfaceDistribution) surfaceDistributions.get(pairwiseErrorMat.min()[0]);
            // The best pair is aligned again to get its merged distribution. The cached matrix
            // only held its error.
            cumulativeDistribution = alignEngine.estimateProfileAlignment(fixedAxisProfile, translatedAxisProfile, Matrix.Identity(3), 200, finalTransform, true);
            // Add the filename list to the an larger distribution and update all the transforms for this new distribution
            cumulativeDistribution.filenames.addAll(translatedAxisProfile.filenames);
            cumulativeDistribution.filenames.addAll(fixedAxisProfile.filenames);
            for (int l = 0; l < translatedAxisProfile.filenames.size(); l++) {
                int index = filenames.indexOf(translatedAxisProfile.filenames.get(l));
                System.out.println(filenames.get(index));
                ((ArrayList) transforms.get(index)).add(alignEngine.transform2D);
            }
            for (int l = 0; l < fixedAxisProfile.filenames.size(); l++) {
                int index = filenames.indexOf(fixedAxisProfile.filenames.get(l));
                System.out.println(filenames.get(index));
                ((ArrayList) transforms.get(index)).add(Matrix.eye(3));       // OK, no transform for this one
            }
            finalCurve = cumulativeDistribution;

            // Remove the curves which were used to create this distribution and add it into the list
            surfaceDistributions.remove(pairwiseErrorMat.min()[0]);
            surfaceDistributions.remove(pairwiseErrorMat.min()[1] - 1);
            surfaceDistributions.add(cumulativeDistribution);
            // Update the new pairwise matrix to include the merged curve
            Matrix newPairwiseMat = new Matrix(surfaceDistributions.size(), surfaceDistributions.size());
            int newRowId = 0;
            int newColId = 0;
            for (int rowId = 0; rowId < pairwiseErrorMat.rows; rowId++) {
                newColId = 0;
                for (int colId = 0; colId < pairwiseErrorMat.columns; colId++) {
                    // Drops both merged rows and columns. The new row and column at the end start
                    // as 0 until they are filled in below.
                    if (colId != pairwiseErrorMat.min()[1] && colId != pairwiseErrorMat.min()[0]) {
                        newPairwiseMat.data[newRowId][newColId] = pairwiseErrorMat.data[rowId][colId];
                        newColId++;
                    }
                }
                if (rowId != pairwiseErrorMat.min()[1] && rowId != pairwiseErrorMat.min()[0]) {
                    newRowId++;
                }
            }
            pairwiseErrorMat = newPairwiseMat;
            // All the old values have been retained. Just recompute the error between the newly 
            // added curve to the already existing ones
            int j = surfaceDistributions.size() - 1;
            pairwiseErrorMat.data[pairwiseErrorMat.rows - 1][pairwiseErrorMat.columns - 1] = Double.NaN;
            for (int i = 0; i < surfaceDistributions.size() - 1; i++) {
                // The merged curve is always the last one in the list
                fixedAxisProfile = (AxialSurfaceDistribution) surfaceDistributions.get(i);
                translatedAxisProfile = (AxialSurfaceDistribution) surfaceDistributions.get(j);
                // The argument order is swapped compared with the first pass, so here the merged
                // curve is the fixed one.
                cumulativeDistribution = alignEngine.estimateProfileAlignment(translatedAxisProfile, fixedAxisProfile, Matrix.Identity(3), 200, finalTransform, true);
                if (cumulativeDistribution != null) {
                    pairwiseErrorMat.data[i][j] = cumulativeDistribution.getError();
                } else {
                    pairwiseErrorMat.data[i][j] = Double.NaN;
                }

                // Keeps the lower triangle as NaN so that min() always returns row < column.
                pairwiseErrorMat.data[j][i] = Double.NaN;

            }
            min_error = pairwiseErrorMat.data[pairwiseErrorMat.min()[0]][pairwiseErrorMat.min()[1]];
            System.out.println("Minimum error " + min_error);
            k++;

        }


                        long endtime = System.currentTimeMillis();
        // Integer division of the milliseconds happens before the conversion to double, so the
        // time is rounded down to whole seconds.
        double elapsedtime = (endtime - starttime) / 1000;
        System.out.println("Done! It took " + elapsedtime + " seconds");
        /* Now we generate the surfaces. */
        AxialSurfaceDistribution.poly2d = new Fit2DApplet();
        AxialSurfaceDistribution.poly2d.clear();
        int finalCurveInd = -1;
        int maxCurves = 0;
        // Get the curve with the most sherds matched into it
        for (int j = 0; j < surfaceDistributions.size(); j++) {
            // Picks the distribution that covers the most sherds. If the list is empty,
            // finalCurveInd stays -1 and the get below throws.
            if (((AxialSurfaceDistribution) surfaceDistributions.get(j)).filenames.size() > maxCurves) {
                finalCurveInd = j;
                maxCurves = ((AxialSurfaceDistribution) surfaceDistributions.get(j)).filenames.size();
            }

        }
        // The chosen distribution must be a group distribution, or this cast throws.
        finalCurve = (AxialSurfaceGroupDistribution) surfaceDistributions.get(finalCurveInd);
        double[] translationsInZ = new double[transforms.size()];
        int fixedCurveId = -1;
        double meanThetaOfFixedSherd = -1d;
        fastGartevia.included = new boolean[fastGartevia.getPieces().size()];
        for (int j = 0; j < transforms.size(); j++) {
            // Multiply the transforms from all the other curves to give the final one
            for (int k1 = 1; k1 < ((ArrayList) transforms.get(j)).size(); k1++) {
                ((ArrayList) transforms.get(j)).set(0, Matrix.multiply(((Matrix) ((ArrayList) transforms.get(j)).get(0)), ((Matrix) ((ArrayList) transforms.get(j)).get(k1))));
            }
            fastGartevia.included[j] = false;
            if (((ArrayList) transforms.get(j)).size() > 0 && finalCurve.filenames.contains(filenames.get(j))) {
                System.out.println("Using sherd " + filenames.get(j));
                fastGartevia.included[j] = true;
                Matrix finalTransformation = ((Matrix) ((ArrayList) transforms.get(j)).get(0));
                // Entry [1][2] of the 3x3 homogeneous 2D transform is the vertical translation,
                // and it is applied as a slide along the global z axis.
                translationsInZ[j] = finalTransformation.data[1][2];
                PotSherd sherd = ((PotSherd) sherds.get(j));
                Transform3D t3d = new Transform3D();
                Vector3d axisSlide = new Vector3d();
                Vector3d globalZAxis = new Vector3d(0d, 0d, 1d);
                Point3d globalOrigin = new Point3d(0d, 0d, 0d);
                FastPuzzleSolver.globalZAxis = globalZAxis;
                FastPuzzleSolver.globalOrigin = globalOrigin;
                axisSlide.set(globalZAxis);
                axisSlide.scale(translationsInZ[j]);
                // See if this one was flipped and then rotate the sherd first (relative to the curve)
                if (((Boolean) finalCurve.flipped.get(filenames.get(j))) == true) {
                    Matrix4d mtrxd = new Matrix4d();
                    mtrxd.setIdentity();
                    mtrxd.m22 = -1;
                    t3d.set(mtrxd);
                }
                t3d.setTranslation(axisSlide);
                System.out.println(t3d);
                sherd.transform(t3d);
                Shape3D curveShape = extractBreakCurve(modelsSorted.get(j));
                IndexedLineArray geom = (IndexedLineArray) curveShape.getGeometry();
                Shape3D lineShape = LineAlgorithms.smoothCurveOld(geom);

                BranchGroup breakBG = new BranchGroup();
                breakBG.addChild((Node) lineShape);
                Java3DUtils.setStandardPermissions(breakBG);
                breakBG.setUserData(new String("sherd break curve"));

                sherd.breakGroup = breakBG;

                // Every sherd after the first is rotated about z so its break-curve centroid angle
                // matches the angle of the first placed sherd.
                if (fixedCurveId != -1) {
                    // Now use rotation to match the break curve to that of the fixed one.
                    Transform3D t3d2 = new Transform3D();
                    AxisAngle4d aa = new AxisAngle4d();
                    Point3d cylindricalPt = new Point3d();
                    double meanX = 0d;
                    double meanY = 0d;
                    double meanZ = 0d;
                    // A break curve with no points gives a 0/0 mean, which makes the angle NaN.
                    for (int vertexId = 0; vertexId < sherd.getBreakCurvePoints().length; vertexId++) {
                        meanX += sherd.getBreakCurvePoints()[vertexId].x;
                        meanY += sherd.getBreakCurvePoints()[vertexId].y;
                        meanZ += sherd.getBreakCurvePoints()[vertexId].z;
                    }
                    Point3d temp = new Point3d(meanX / sherd.getBreakCurvePoints().length, meanY / sherd.getBreakCurvePoints().length, meanZ / sherd.getBreakCurvePoints().length);
                    // Find the cylindrical coordinates of the point, i.e., only R and Theta. 
                    cylindricalPt = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis, temp);
                    // Use the atan2 function to get the true angle, in radians
                    double meanTheta = Math.atan2(cylindricalPt.y, cylindricalPt.x);
                    System.out.println("mean theta " + meanTheta);
                    // Rotating by meanTheta - meanThetaOfFixedSherd turns the centroid toward the
                    // fixed sherd's angle. For example, 1.2 - 0.5 gives a rotation of 0.7 rad.
                    aa.set(globalZAxis.x, globalZAxis.y, globalZAxis.z, meanTheta - meanThetaOfFixedSherd);
                    t3d2.setRotation(aa);
                    sherd.transform(t3d2);
                }

                // The first sherd that is used becomes the angular reference, and it is never
                // rotated itself.
                if (fixedCurveId == -1) {
                    fixedCurveId = j;
                    PotSherd fixedSherd = ((PotSherd) sherds.get(j));
                    Point3d cylindricalPt = new Point3d();
                    double meanX = 0d;
                    double meanY = 0d;
                    double meanZ = 0d;
                    for (int vertexId = 0; vertexId < fixedSherd.getBreakCurvePoints().length; vertexId++) {
                        // The fixed sherd is the same object as sherd in this branch, so the loop
                        // bound and the points come from the same break curve.
                        meanX += sherd.getBreakCurvePoints()[vertexId].x;
                        meanY += sherd.getBreakCurvePoints()[vertexId].y;
                        meanZ += sherd.getBreakCurvePoints()[vertexId].z;
                    }
                    Point3d temp = new Point3d(meanX / sherd.getBreakCurvePoints().length, meanY / sherd.getBreakCurvePoints().length, meanZ / sherd.getBreakCurvePoints().length);
                    // Find the cylindrical coordinates of the point, i.e., only R and Theta. 
                    cylindricalPt = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis, temp);
                    // Use the atan2 function to get the true angle, in radians
                    meanThetaOfFixedSherd = Math.atan2(cylindricalPt.y, cylindricalPt.x);
                }

                // Now we have set the sherds, see if we can use this transform to position the curve into 3D
                curveShape = extractBreakCurve(modelsSorted.get(j));
                geom = (IndexedLineArray) curveShape.getGeometry();
                lineShape = LineAlgorithms.smoothCurveOld(geom);

                breakBG = new BranchGroup();
                breakBG.addChild((Node) lineShape);
                Java3DUtils.setStandardPermissions(breakBG);
                breakBG.setUserData(new String("sherd break curve"));

                sherd.breakGroup = breakBG;
                Curve2D fixedCurve = new Curve2D();
                // The profile points are put into the merged curve's frame before they are added
                // to the 2D plot and written to disk.
                Point2d[] transformedPoints = ProfileAlign.transform2D(finalTransformation, sherd.getSurfaceDistribution().getProfilePoints());
                fixedCurve.setPoints(transformedPoints);
                fixedCurve.setCurve(true);
                System.out.println("Adding curve " + sherd.getFilename());
                AxialSurfaceDistribution.poly2d.addCurve2D(sherd.getFilename(), fixedCurve);
                try {
                    // The file name is built from the sherd's filename, so an earlier output file
                    // with the same name is overwritten.
                    BufferedWriter out = new BufferedWriter(new FileWriter("ProfileCurve_final_" + sherd.getFilename()));

                    for (int l = 0; l < transformedPoints.length; l++) {
                        out.write(transformedPoints[l].toString());
                    }
                    out.close();
                } catch (IOException ex) {

                    ex.printStackTrace();

                }
                try {
                    BufferedWriter out = new BufferedWriter(new FileWriter("translationZ_" + sherd.getFilename()));

                    out.write(Double.toString(translationsInZ[j]));
                    out.close();
                } catch (IOException ex) {

                    ex.printStackTrace();

                }

            }
            // Compute the break curve centroid of every sherd
            for (int i = 0; i < sequenceNumbers.size(); i++) {
                PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment((Integer) sequenceNumbers.get(i));
                double meanX = 0d;
                double meanY = 0d;
                double meanZ = 0d;
                for (int vertexId = 0; vertexId < sherd.getBreakCurvePoints().length; vertexId++) {
                    meanX += sherd.getBreakCurvePoints()[vertexId].x;
                    meanY += sherd.getBreakCurvePoints()[vertexId].y;
                    meanZ += sherd.getBreakCurvePoints()[vertexId].z;
                }
                Point3d temp = new Point3d(meanX / sherd.getBreakCurvePoints().length, meanY / sherd.getBreakCurvePoints().length, meanZ / sherd.getBreakCurvePoints().length);
                sherd.centroid = new Point3d(temp);

            }
        }
        // The mesh is built from the last distribution in the list, which is the most recent merge
        // if any merge happened, and not necessarily finalCurve. The value 50 is passed to
        // generateMesh as a parameter.
        BranchGroup parentNode = fastGartevia.generateMesh((AxialSurfaceDistribution) surfaceDistributions.get(surfaceDistributions.size() - 1), 50);
        BranchGroup tmp[] = new BranchGroup[1];
        tmp[0] = parentNode;

        canvas3D.setPolygonAttributes(PolygonAttributes.POLYGON_LINE, tmp);
        canvasFrame.addDataSet("test1", "test2", "test3", parentNode);


    }

    /**
     * Compute a branchgroup for a cylinder
     * @param radius cylinder radius
     * @param height cylinder height
     * @param location axis location
     * @param direction axis orientation
     * @param color cylinder color attribute
     * @return branchgroup of cylinder
     */
    public static BranchGroup generateCylinder(float radius, float height, Point3d location, Vector3d direction, Color3f color) {

        Cylinder cylinder = new Cylinder(radius, height);
        BranchGroup cylinderBG = new BranchGroup();
        // This tag is how detachSherdAxis finds the cylinder later.
        cylinderBG.setUserData(new String("sherd axis"));
        TransformGroup cylinderGroup = new TransformGroup();
        // Read and write access let setCylinderScale rescale the cylinder after it is built.
        cylinderGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        cylinderGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        Transform3D t3d = computeCylinderToAxisTransformation(location, direction);


        Material m = new Material();
        Appearance a = new Appearance();
        // With no color given, the cylinder is green.
        if (color == null) {
            color = new Color3f(0f, 1f, 0f);
        }
        m.setAmbientColor(color);
        m.setDiffuseColor(color);
        m.setSpecularColor(color);
        m.setLightingEnable(true);
        a.setMaterial(m);
        cylinder.setAppearance(a);
        cylinderGroup.setTransform(t3d);
        cylinderGroup.addChild(cylinder);
        cylinderBG.addChild(cylinderGroup);

        return cylinderBG;
    }

    
    /**
     * transformation matrix
     * @param location axis location
     * @param direction axis orientation
     * @return transformation matrix
     */
    public static Transform3D computeCylinderToAxisTransformation(Point3d location, Vector3d direction) {
        Transform3D t3d = new Transform3D();

        // Transform to move and rotate the axis_align from y to the
        // specified direction
        Vector3d translation = new Vector3d(location);

        t3d.setTranslation(translation);
        // Break the data into a vector and determine rotation
        // from our original up, (0,1,0)
        direction.normalize();
        Vector3d planenormal = new Vector3d(0, 1, 0);

        double[] axisangle4d = new double[4];
        // When the direction is already +y, no rotation is needed. The comparison is exact, so a
        // direction that is only close to +y still goes through the cross product. A direction of
        // -y gives a zero cross product and a NaN axis.
        if (!planenormal.equals(direction)) {

            planenormal.cross(planenormal, direction);
            planenormal.normalize();

            axisangle4d[0] = planenormal.x;
            axisangle4d[1] = planenormal.y;
            axisangle4d[2] = planenormal.z;
            // For unit vectors, acos(direction.y) is the angle between +y and the direction. The
            // sign is flipped and the quaternion inverted, so the net rotation is by that angle
            // about y × direction.
            axisangle4d[3] = -Math.acos(direction.y);
            AxisAngle4d Rotateaxis = new AxisAngle4d(axisangle4d);
            Quat4d qRotateaxis = new Quat4d();
            qRotateaxis.set(Rotateaxis);
            qRotateaxis.inverse();
            t3d.setRotation(qRotateaxis);
        }
        return t3d;
    }
    
    /**
     * Comparator by variance for class PotSherd
     */
    static class VarComparator implements Comparator<PotSherd> {

        /**
         * Compares by the trace of the axis covariance
         */
        @Override
        public int compare(PotSherd sherd1,
                PotSherd sherd2) {
            double sum1 = sherd1.lineDistribution.getCovariance().trace();
            double sum2 = sherd2.lineDistribution.getCovariance().trace();
            // Equal traces return -1 in both orders, so the ordering is not symmetric.
            if (sum1 > sum2) {
                return 1;
            } else {
                return -1;
            }
        }
    }
    /** 
     * transformation matrix to the Z-axis
     * @param location axis location
     * @param direction axis orientation
     * @return transformation matrix
     */
    public static Transform3D computePieceToZAxisTransformation(Point3d location, Vector3d direction) {
        Transform3D t3d = new Transform3D();

        // Transform to move the axis location to the origin
        Vector3d translation = new Vector3d(location);
        // Moves the axis location to the origin. When a rotation is set below, this translation is
        // rotated with it, so the axis location still maps to the origin.
        translation.negate();
        t3d.setTranslation(translation);
        // Break the data into a vector and determine rotation
        // relative to (0,0,1)
        direction.normalize();
        Vector3d planenormal = new Vector3d(0, 0, 1);

        double[] axisangle4d = new double[4];
        // When the direction is already +z, no rotation is needed. The comparison is exact.
        if (!planenormal.equals(direction)) {

            planenormal.cross(planenormal, direction);
            planenormal.normalize();

            axisangle4d[0] = planenormal.x;
            axisangle4d[1] = planenormal.y;
            axisangle4d[2] = planenormal.z;
            // The angle is the one between +z and the direction.
            axisangle4d[3] = -Math.acos(direction.z);
            AxisAngle4d Rotateaxis = new AxisAngle4d(axisangle4d);
            Quat4d qRotateaxis = new Quat4d();
            qRotateaxis.set(Rotateaxis);
            t3d.setRotation(qRotateaxis);
            t3d.transform(translation);
            t3d.setTranslation(translation);
        }
        return t3d;
    }
   
}
