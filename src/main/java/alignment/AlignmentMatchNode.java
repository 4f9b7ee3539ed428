/*
 * Represents one patch of a Model3D as a graph node whose index is modelIdx*100 + patchIdx. The
 * string form of that index is its key in AlignmentMatchGraph. Vertex selections are read from the
 * model for this patch. A Transform3D, identity at construction, is stored by reference.
 */
package alignment;

import datastructures.j3d.surface.Model3D;

import graph.DefaultGraphNode;

import java.util.HashSet;

import javax.media.j3d.Transform3D;

/** Node data structure - represents one patch of a model in the alignment match graph.
 *
 */

public class AlignmentMatchNode extends DefaultGraphNode {
    protected Model3D modelPointer;
    protected int patchIndex;
    protected Transform3D transform;

    /** Constructor.
     */
    public AlignmentMatchNode(Model3D model, int patchIdx) {
        // The model's dataset index supplies the model part of the node index.
        super(generateIndex(model.getDatasetIndex(), patchIdx));
        transform = new Transform3D();
        modelPointer = model;
        patchIndex = patchIdx;
    }

    public Model3D getModel() { return modelPointer; }

    public int getModelIndex() { return modelPointer.getDatasetIndex(); }

    public int getPatchIndex() { return patchIndex; }

    public HashSet<Integer>[] getAllSelectedVertices() {
        return modelPointer.getSelectedPatch(patchIndex);
    }

    public HashSet<Integer> getSelectedVerticesFromOneGeometry(int geomIndex) {
        return modelPointer.getSelectedPatch(geomIndex, patchIndex);
    }
    
    public static int generateIndex(int modelIdx, int patchIdx) {
        // Example: model 3 patch 7 gives 307; indices stay distinct per pair only while patchIdx
        // is 0 to 99.
        return modelIdx*100 + patchIdx;
    }
    
    public static String generateKey(int modelIdx, int patchIdx) {
        return String.valueOf(generateIndex(modelIdx, patchIdx));
    }

    public static String generateKey(int idx) {
        return String.valueOf(idx);
    }

    public void setTransform(Transform3D trans) {
        transform = trans;
    }

    public Transform3D getTransform() {
        return transform;
    }

    
}
