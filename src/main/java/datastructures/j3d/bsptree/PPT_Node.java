/*
 * Represents a solid as a binary space-partitioning tree. Internal nodes carry a splitting plane
 * h, an optional clipped polygon on that plane (subHyperplane) and the faces lying in it (same);
 * leaves are cells marked inside or outside, and a node is a cell exactly when h is null. Trees
 * grow either through insert, which opens new nodes where a face reaches a cell, or through merge,
 * which splits one tree by each node polygon of the other and lets a LeafMerger settle each pair
 * of regions once one side is a cell. The constructors that take children and every rewiring step
 * set parent links, and the clipping code walks them upward to learn which side of each ancestor a
 * node lies on. Surface output clips each plane to the bounding box and to its ancestors'
 * half-spaces, then keeps the pieces that separate inside cells from outside cells.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Binary Space Partition node - for polygonal representation
 */
public class PPT_Node {

    /**
     * Condense Tree
     */
    private static final boolean CONDENSE_TREE = true;

    /**
     * Decides what replaces a pair of regions during merge once one of them is a leaf cell. Each
     * implementation here attaches its result to parentTree's outside slot when isPlusChild is
     * true and to the inside slot otherwise. leafFromInstance is true when leaf came from the tree
     * merge was called on.
     */
    public static interface LeafMerger {
        PPT_Node merge(PPT_Node leaf, PPT_Node tree, PPT_Node parentTree,
                       boolean isPlusChild, boolean leafFromInstance);
    }

    /**
     * Union: an inside leaf already covers the whole region, so the leaf is kept; an outside leaf
     * adds nothing, so the other subtree is kept unchanged.
     */
    public static class UnionMerger implements LeafMerger {
        @Override
        public PPT_Node merge(PPT_Node leaf, PPT_Node tree, PPT_Node parentTree,
                              boolean isPlusChild, boolean leafFromInstance) {
            if (leaf.isInsideCell()) {
                leaf.insertInTree(parentTree, isPlusChild);
                return leaf;
            } else {
                tree.insertInTree(parentTree, isPlusChild);
                return tree;
            }
        }
    }

    /**
     * Intersection: an inside leaf leaves the region as the other subtree defines it, so that
     * subtree is kept, while an outside leaf empties the region, so the leaf is kept.
     */
    public static class IntersectionMerger implements LeafMerger {
        @Override
        public PPT_Node merge(PPT_Node leaf, PPT_Node tree, PPT_Node parentTree,
                              boolean isPlusChild, boolean leafFromInstance) {
            if (leaf.isInsideCell()) {
                tree.insertInTree(parentTree, isPlusChild);
                return tree;
            } else {
                leaf.insertInTree(parentTree, isPlusChild);
                return leaf;
            }
        }
    }

    /**
     * Difference, instance tree minus argument tree, where leafFromInstance tells which operand
     * leaf belongs to. When the leaf is inside, the result is the complement of the argument
     * operand: an instance leaf yields the complemented argument subtree, and an argument leaf
     * complements to an outside cell, emptying the region. When the leaf is outside, the instance
     * operand is kept: an outside instance leaf stays empty, and an outside argument leaf removes
     * nothing.
     */
    private class DifferenceMerger implements LeafMerger {
        @Override
        public PPT_Node merge(PPT_Node leaf, PPT_Node tree, PPT_Node parentTree,
                              boolean isPlusChild, boolean leafFromInstance) {
            if (leaf.isInsideCell()) {
                PPT_Node argTree = recurseComplement(leafFromInstance ? tree : leaf);
                argTree.insertInTree(parentTree, isPlusChild);
                return argTree;
            } else {
                PPT_Node instanceTree = leafFromInstance ? leaf : tree;
                instanceTree.insertInTree(parentTree, isPlusChild);
                return instanceTree;
            }
        }
    }

    /**
     * Builds a complemented tree. Each cell's flag is inverted, and each polygon is flipped on the
     * result of copySelf rather than on node's own polygon. Flipping swaps the two half-spaces, so
     * the old inside subtree is passed in the outside position and the old outside subtree in the
     * inside position. For example, a node with an inside cell in its inside slot becomes a node
     * on the flipped plane with an outside cell in its outside slot. The new nodes start with
     * empty same lists.
     */
    public static PPT_Node recurseComplement(PPT_Node node) {
        if (node.isCell()) {
            return new PPT_Node(!node.isInsideCell());
        } else {
            PolygonOfPlanes newSubHp = node.subHyperplane.copySelf();
            newSubHp.flip();
            return new PPT_Node(newSubHp, recurseComplement(node.inside),
                    recurseComplement(node.outside), null, null);
        }
    }

    /**
     * Hangs this subtree in parentTree's outside slot when isPlusChild is true and in its inside
     * slot otherwise, or leaves it a root when parentTree is null. It then walks from this node up
     * to the root. At each ancestor it trims this node's polygon, and every polygon below it, to
     * the side of that ancestor's plane the path comes from, so no boundary extends into a region
     * an ancestor has already cut away. Finally the node is condensed.
     */
    public void insertInTree(PPT_Node parentTree, boolean isPlusChild) {
        parent = parentTree;
        if (parentTree != null) {
            if (isPlusChild)
                parentTree.outside = this;
            else
                parentTree.inside = this;
        }
        // Cells carry no polygon, so they need neither trimming nor condensing.
        if (subHyperplane != null) {
            PPT_Node tree = this;   // Ensure boundary contained by all ancestors
            while (tree.parent != null) {
                Plane hyperplane = tree.parent.subHyperplane.getHyperplane();
                // For an outside child the index-1 part of each split is kept; for an inside child
                // the index-0 part is kept. The same convention is used by getSubHyperplane and
                // extractBoundary.
                if (tree == tree.parent.outside) {  // keep the part on the ancestor's outside
                    subHyperplane = subHyperplane.split(hyperplane, boundaryEdgeList)[1];
                    outside.chopOffMinus(hyperplane);
                    inside.chopOffMinus(hyperplane);
                } else {    // keep the part on the ancestor's inside
                    subHyperplane = subHyperplane.split(hyperplane, boundaryEdgeList)[0];
                    outside.chopOffPlus(hyperplane);
                    inside.chopOffPlus(hyperplane);
                }
                tree = tree.parent;
            }
            condense();
        }
    }

    /**
     * Node holding this one, or null for a root. The split, chop and sub-hyperplane code compare
     * it against the parent's slots to learn which side a node lies on.
     */
    PPT_Node parent;
    /**
     * Child subtrees: null on a cell, and assumed by every recursive walk to be set on any node
     * whose h is non-null.
     */
    PPT_Node inside, outside;
    /**
     * Splitting plane. Null marks the node as a cell, and condense clears it to turn a node into a
     * cell.
     */
    Plane h;
    /**
     * Faces lying in h, filled by the insert methods and filtered by splitFaces. Null on cells
     * built from a Boolean.
     */
    ArrayList<PPT_PolygonElement> same;
    /** Contains the polygon corresponding to the plane-intersected tree-boundary */
    PolygonOfPlanes subHyperplane;
    /** Represents the in-out of inside cell */
    Boolean insideCell;
    /**
     * Edges collected when polygons are split in split, insertInTree and the chop methods. They
     * are copied between nodes when a tree is restructured and read back by getClippingEdges.
     */
    ArrayList<EdgeOfPlanes> boundaryEdgeList;

    /**
     * Leaf cell: every link, plane and list stays null and only the flag is set, so isCell reports
     * true.
     */
    public PPT_Node(Boolean insideCell) {
        this.parent = null;
        this.inside = null;
        this.outside = null;
        this.h = null;
        this.same = null;
        this.subHyperplane = null;
        this.insideCell = insideCell;
        this.boundaryEdgeList = null;
    }

    /**
     * Node on the plane of subHP, with no children yet.
     */
    public PPT_Node(PolygonOfPlanes subHP) {
        this(subHP, null, null, null, null);
    }

    /**
     * Interior node built from a bare plane, with no polygon. same must be non-null because it is
     * copied in with addAll, and opposite is not used. Any child passed in gets this node as its
     * parent.
     */
    public PPT_Node(Plane myH, PPT_Node outside,
                    PPT_Node inside, ArrayList same, ArrayList opposite) {
        this.parent = null;
        this.same = new ArrayList<>();
        this.boundaryEdgeList = new ArrayList<>();
        this.same.addAll(same);
        this.subHyperplane = null;
        this.h = myH;
        this.outside = outside;
        this.inside = inside;
        this.insideCell = null;
        if (this.outside != null) this.outside.parent = this;
        if (this.inside != null) this.inside.parent = this;
    }

    /**
     * @param outside Contains point locations outside the hyperplane
     * @param inside  Contains point locations inside the hyperplane
     */
    public PPT_Node(PolygonOfPlanes subHP, PPT_Node outside,
                    PPT_Node inside, ArrayList same, ArrayList opposite) {
        // Unlike the plane-based constructor, a null same here gives an empty list. The list
        // itself is new, but its elements are the caller's. subHP must be non-null, since h is
        // derived from it.
        this.parent = null;
        this.same = new ArrayList<>();
        this.boundaryEdgeList = new ArrayList<>();
        if (same != null) this.same.addAll(same);
        this.subHyperplane = subHP;
        this.h = subHP.s.copySelf();
        this.outside = outside;
        this.inside = inside;
        this.insideCell = null;
        if (this.outside != null) this.outside.parent = this;
        if (this.inside != null) this.inside.parent = this;
    }

    /**
     * Node on plane with no children and no polygon, and boundaryEdgeList left null. Children must
     * be attached before any recursive walk reaches it.
     */
    public PPT_Node(Plane plane) {
        parent = null;
        inside = null;
        outside = null;
        h = plane;
        insideCell = null;
        same = new ArrayList<>();
    }

    /**
     * Node whose plane is built from nx, ny, nz and d. insert uses it to open a new node on a
     * face's plane and then attaches both children itself.
     */
    public PPT_Node(double nx, double ny, double nz, double d) {
        parent = null;
        inside = null;
        outside = null;
        h = new Plane(nx, ny, nz, d);
        insideCell = null;
        same = new ArrayList<>();
        boundaryEdgeList = new ArrayList<>();
    }

    static PPT_Node newInsideCell() {
        return new PPT_Node(true);
    }

    static PPT_Node newOutsideCell() {
        return new PPT_Node(false);
    }

    /**
     * A null flag, as held by every non-cell node, reads as outside.
     */
    boolean isInsideCell() {
        return insideCell == null ? false : insideCell.booleanValue();
    }

    /**
     * A cell copy takes its in-out value from insideCell.
     */
    public PPT_Node copySelf() {
        // Cells become fresh cells of the same kind. A node gets a copySelf of its polygon and
        // recursively copied children, plus a new same list holding the same face objects.
        // Boundary edges are not carried over, and a non-cell node must have a subHyperplane.
        ArrayList<PPT_PolygonElement> opposite = null;
        if (isCell()) {
            if (!isInsideCell())
                return newOutsideCell();
            else
                return newInsideCell();
        }
        // Return Node
        PPT_Node clone = new PPT_Node(subHyperplane.copySelf(),
                outside.copySelf(), inside.copySelf(), same, opposite);
        return clone;
    }

    public boolean isCell() {
        return h == null;
    }

    /**
     * Builds the six faces of bb as plane-bounded polygons, each lying on one face plane and
     * bounded by its four neighbouring planes. Normals point away from the box along each axis,
     * with d set to minus the upper coordinate on the upper faces and to the lower coordinate on
     * the lower faces. For a box with y from 0 to 2, top is (0, 1, 0, -2) and bottom is (0, -1, 0,
     * 0). The faces are returned in the order top, bottom, left, right, front, back.
     */
    public static ArrayList<PolygonOfPlanes> makeBox(BoundingBox boundingBox) {
        // Info
        Point3d upper = new Point3d();
        Point3d lower = new Point3d();
        boundingBox.getUpper(upper);
        boundingBox.getLower(lower);
        // Planes
        Plane top = new Plane(0., 1., 0., -(upper.y));
        Plane bottom = new Plane(0., -1., 0., lower.y);
        Plane right = new Plane(1., 0., 0., -(upper.x));
        Plane left = new Plane(-1., 0., 0., lower.x);
        Plane front = new Plane(0., 0., 1., -(upper.z));
        Plane back = new Plane(0., 0., -1., lower.z);
        // Faces
        PolygonOfPlanes topP = new PolygonOfPlanes(top,
                new Plane[]{front, right, back, left});
        PolygonOfPlanes bottomP = new PolygonOfPlanes(bottom,
                new Plane[]{front, left, back, right});
        PolygonOfPlanes leftP = new PolygonOfPlanes(left,
                new Plane[]{front, top, back, bottom});
        PolygonOfPlanes rightP = new PolygonOfPlanes(right,
                new Plane[]{front, bottom, back, top});
        PolygonOfPlanes frontP = new PolygonOfPlanes(front,
                new Plane[]{left, bottom, right, top});
        PolygonOfPlanes backP = new PolygonOfPlanes(back,
                new Plane[]{left, top, right, bottom});
        // Cell faces
        ArrayList<PolygonOfPlanes> boxPList = new ArrayList<>();
        boxPList.add(topP);
        boxPList.add(bottomP);
        boxPList.add(leftP);
        boxPList.add(rightP);
        boxPList.add(frontP);
        boxPList.add(backP);
        return boxPList;
    }

    /**
     * Stores the freshly built polygon on this node and returns it.
     */
    PolygonOfPlanes generateSubHyperplane(BoundingBox bb) {
        subHyperplane = getSubHyperplane(bb);
        return subHyperplane;
    }

    /**
     * Builds this node's polygon from scratch. h is cut to bb by the planes getBoundingPlanes
     * returns: the first four form the polygon's sides, and the last two cap it, with index 0 of
     * each cap split kept. The result is then clipped by each ancestor's plane from the parent up
     * to the root, keeping index 0 when the path comes through an inside child and index 1 through
     * an outside child. Must not be called on a cell, whose h is null.
     */
    protected PolygonOfPlanes getSubHyperplane(BoundingBox bb) {

        // Chop plane with bounding planes
        Plane plane = h;
        ArrayList<Plane> bounds = new ArrayList<>(Arrays.asList(plane.getBoundingPlanes(bb)));
        Plane[] capBounds = new Plane[]{bounds.get(4), bounds.get(5)};
        // Index 5 is removed before index 4 so that index 4 still refers to the same plane when it
        // is removed.
        bounds.remove(5);
        bounds.remove(4);
        PolygonOfPlanes subHP = new PolygonOfPlanes(plane, bounds);
        subHP = subHP.split(capBounds[0])[0];
        subHP = subHP.split(capBounds[1])[0];

        // Split polygon with parent planes
        PPT_Node pnode = parent;
        PPT_Node child = this;
        PolygonOfPlanes result = null;
        // The walk reaches the root, so the polygon is clipped by every ancestor's plane, not only
        // the parent's.
        while (pnode != null) {
            if (pnode.inside == child)
                result = subHP.split(pnode.h)[0];
            else if (pnode.outside == child)
                result = subHP.split(pnode.h)[1];

            // Shift up the node tree
            subHP = result;
            child = pnode;
            pnode = pnode.parent;
        }

        return subHP;
    }

    /**
     * Gathers the boundaryEdgeList of every non-cell node in this subtree: this node first, then
     * the outside subtree, then the inside subtree. Cells add nothing.
     */
    ArrayList<EdgeOfPlanes> getClippingEdges() {

        ArrayList<EdgeOfPlanes> edgeList = new ArrayList<>();
        if (!isCell()) {
            edgeList.addAll(boundaryEdgeList);
            edgeList.addAll(outside.getClippingEdges());
            edgeList.addAll(inside.getClippingEdges());
        }
        return edgeList;
    }

    /**
     * @param bb Bounding box of tree
     * @return List of bounded polygons
     */
    ArrayList<PolygonOfPlanes> reconstructBRep(BoundingBox bb) {
        // The default form reports boundaries of inside cells.
        return reconstructBRep(bb, true);
    }

    /**
     * Returns null for a cell; otherwise returns the pieces of this node's polygon that lie
     * between opposite kinds of cell on its two sides. With inorout true, the polygon is clipped
     * to each inside cell under the inside child, and each piece is passed down the outside
     * subtree, where chopOffMinus keeps only the fragments that reach outside-slot cells. With
     * false, the same is done starting from the outside cells under the outside child and chopping
     * through the inside subtree. The polygon is generated from bb on first use.
     */
    ArrayList<PolygonOfPlanes> reconstructBRep(BoundingBox bb, boolean inorout) {

        if (isCell()) return null;
        if (subHyperplane == null) generateSubHyperplane(bb);

        // For each inside cell, cycle up through the node tree making regular bounding faces
        ArrayList<PolygonOfPlanes> surfaceFaces = new ArrayList<>();

        if (inorout) {

            ArrayList<PPT_Node> insideCells = new ArrayList<>();
            inside.getCells(insideCells, true);
            // With no inside cell under the inside child, this plane bounds nothing, so an empty
            // list is returned rather than null.
            if (insideCells.isEmpty()) return surfaceFaces;
            ArrayList<PolygonOfPlanes> regularSurfaceFaces = extractBoundary(insideCells);
            for (PolygonOfPlanes poly : regularSurfaceFaces)
                outside.chopOffMinus(poly, surfaceFaces);
        } else {

            // Repeat for the outside cells
            ArrayList<PPT_Node> outsideCells = new ArrayList<>();
            outside.getCells(outsideCells, false);
            ArrayList<PolygonOfPlanes> flippedSurfaceFaces = extractBoundary(outsideCells);
            for (PolygonOfPlanes poly : flippedSurfaceFaces)
                inside.chopOffMinus(poly, surfaceFaces);
        }

        return surfaceFaces;
    }

    /**
     * For each cell in cells, which must lie below this node, starts from this node's polygon and
     * clips it by the plane of each node on the path down to the cell. Index 0 is kept where the
     * path enters an inside child and index 1 otherwise, giving that cell's share of the polygon.
     * Example: for a cell at inside.outside, the path holds only inside, with flag false, so the
     * polygon is cut by inside.h and the index-1 part kept. For a direct child the path is empty
     * and the whole polygon is used.
     */
    ArrayList<PolygonOfPlanes> extractBoundary(ArrayList<PPT_Node> cells) {

        // For each inside cell, cycle up through the node tree making regular bounding faces
        ArrayList<PolygonOfPlanes> boundaryFaces = new ArrayList<>();
        ArrayList<PolygonOfPlanes> cellFaces = new ArrayList<>();
        for (PPT_Node cnode : cells) {

            // Start with this node's sub-hyperplane
            cellFaces.add(subHyperplane);

            // Ascend towards parent
            PPT_Node pnode = cnode.parent;
            ArrayList<PPT_Node> path = new ArrayList<>();
            ArrayList<Boolean> inorout = new ArrayList<>();
            while (pnode != this) {

                // Inserting at the front reverses the upward walk, so path and its flags run from
                // just below this node down to the cell's parent.
                path.add(0, pnode);
                inorout.add(0, (pnode.inside == cnode));

                // Shift up the node tree
                cnode = pnode;
                pnode = pnode.parent;
            }

            // Chop face with the planes on the path down to the cell
            for (PPT_Node node : path) {
                boolean wasInsideChild = inorout.remove(0);
                // The face count is fixed before the loop. Each pass removes the front face and
                // appends its clipped part, so every face is clipped once per plane and faces that
                // vanish drop out.
                int numFaces = cellFaces.size();
                for (int index = 0; index < numFaces; index++) {

                    PolygonOfPlanes face = cellFaces.remove(0);
                    PolygonOfPlanes newface;
                    if (wasInsideChild)
                        newface = face.split(node.h)[0];
                    else
                        newface = face.split(node.h)[1];

                    if (newface != null)
                        cellFaces.add(newface);
                }
            }

            // Add to other cell faces
            boundaryFaces.addAll(cellFaces);
            // Cleared so the next cell starts from an empty list.
            cellFaces.clear();
        }

        return boundaryFaces;
    }

    /**
     * Appends every cell below this node whose inside flag equals value, visiting the outside
     * subtree first.
     */
    void getCells(ArrayList<PPT_Node> cellList, boolean value) {

        if (isCell()) {
            if (isInsideCell() == value)
                cellList.add(this);
        } else {
            outside.getCells(cellList, value);
            inside.getCells(cellList, value);
        }
    }

    /**
     * Returns the faces bounding this cell's region. The box faces of bb are clipped by each plane
     * from the root down to this cell, keeping the side the path takes, and at each level that
     * node's polygon from getSubHyperplane is added as a face. Returns null for a non-cell. The
     * cell must have a parent, because the first pass of the loop reads it.
     */
    ArrayList<PolygonOfPlanes> reconstructCell(BoundingBox bb) {

        // Start from the bounding box faces
        ArrayList<PolygonOfPlanes> cellFaces = makeBox(bb);
        if (!isCell())
            return null;

        // Ascend towards root
        PPT_Node pnode = parent;
        PPT_Node cnode = this;
        ArrayList<PPT_Node> path = new ArrayList<>();
        ArrayList<Boolean> inorout = new ArrayList<>();
        do {

            path.add(0, pnode);
            inorout.add(0, (pnode.inside == cnode));

            // Shift up the node tree
            cnode = pnode;
            pnode = pnode.parent;
        }
        while (pnode != null);

        // Chop faces with the planes from the root down to this cell
        for (PPT_Node node : path) {
            boolean wasInsideChild = inorout.remove(0);
            int numFaces = cellFaces.size();
            for (int index = 0; index < numFaces; index++) {

                PolygonOfPlanes face = cellFaces.remove(0);
                PolygonOfPlanes newface;
                if (wasInsideChild)
                    newface = face.split(node.h)[0];
                else
                    newface = face.split(node.h)[1];

                if (newface != null)
                    cellFaces.add(newface);
            }

            // Add bounding subHyperplane
            cellFaces.add(node.getSubHyperplane(bb));
        }

        return cellFaces;
    }

    /**
     * Collapses this node into a single cell when both children are cells
     * of the same kind.
     */
    private void condense() {
        // For example, a node whose two children are both outside cells becomes an outside cell.
        // The object stays in its parent's slot with h now null, so isCell reports true for it.
        // Mixed children, or any non-cell child, leave the node unchanged.
        if (!isCell()) {
            if (outside.isCell()) {
                if (inside.isCell()) {
                    if (outside.isInsideCell() == inside.isInsideCell()) {
                        insideCell = outside.isInsideCell();
                        h = null;
                        subHyperplane = null;
                        outside = null;
                        inside = null;
                    }
                }
            }
        }
    }

    /**
     * Trims the polygon of this node and of every node below it to index 1 of a split by
     * hyperplane, passing each node's boundaryEdgeList to the split. Recursion ends at cells,
     * which hold no polygon.
     */
    private void chopOffMinus(Plane hyperplane) {
        if (subHyperplane != null) {
            subHyperplane = subHyperplane.split(hyperplane, boundaryEdgeList)[1];
            outside.chopOffMinus(hyperplane);
            inside.chopOffMinus(hyperplane);
        }
    }

    /**
     * Mirror of chopOffMinus(Plane) that keeps the index-0 side.
     */
    private void chopOffPlus(Plane hyperplane) {
        if (subHyperplane != null) {
            subHyperplane = subHyperplane.split(hyperplane, boundaryEdgeList)[0];
            outside.chopOffPlus(hyperplane);
            inside.chopOffPlus(hyperplane);
        }
    }

    /**
     * @param subHP            Sub-hyperplane to split into two
     * @param insideSubHPs     List of sub-hyperplanes on inside of this node
     * @param outsideSubHPs    List of sub-hyperplanes on outside of this node
     * @return int[]{numPolysOnOutside, numPolysOnInside}
     */
    public int[] split(PPT_PolygonElement subHP, ArrayList<PPT_PolygonElement> insideSubHPs,
                       ArrayList<PPT_PolygonElement> outsideSubHPs) {
        // When splitAlways is false, each child's results are collected separately first
        boolean splitAlways = true;
        ArrayList<PPT_PolygonElement> insideSubHPs2;
        ArrayList<PPT_PolygonElement> outsideSubHPs2;
        if (splitAlways) {
            insideSubHPs2 = insideSubHPs;
            outsideSubHPs2 = outsideSubHPs;
        } else {
            insideSubHPs2 = new ArrayList<>();
            outsideSubHPs2 = new ArrayList<>();
        }

        // Counts are returned as [outside, inside] and incremented at each cell reached. A
        // fragment reaching a cell in its parent's outside slot lands in outsideSubHPs, and one
        // reaching a cell in an inside slot lands in insideSubHPs. At a node the element is split
        // by h, index 1 is sent down the inside child and index 0 down the outside child, and both
        // counts are summed. The call must start at a non-cell node, since a cell reads its
        // parent.
        int[] out_in_Polys = new int[]{0, 0};
        if (!isCell()) {

            // Split into reduced sub-hyperplanes
            PPT_PolygonElement[] region = subHP.split(h);

            // More recursion
            if (region[1] != null) {
                int[] out_in_child = inside.split(region[1], insideSubHPs2, outsideSubHPs2);
                out_in_Polys[0] += out_in_child[0];
                out_in_Polys[1] += out_in_child[1];
                if (!splitAlways) {
                    if (out_in_child[1] == 0)
                        outsideSubHPs.add(region[1]);
                    else if (out_in_child[0] == 0)
                        insideSubHPs.add(region[1]);
                    else {
                        insideSubHPs.addAll(insideSubHPs2);
                        outsideSubHPs.addAll(outsideSubHPs2);
                    }
                }
            }

            if (region[0] != null) {
                if (!splitAlways) {
                    insideSubHPs2.clear();
                    outsideSubHPs2.clear();
                }
                int[] out_in_child = outside.split(region[0], insideSubHPs2, outsideSubHPs2);
                out_in_Polys[0] += out_in_child[0];
                out_in_Polys[1] += out_in_child[1];
                if (!splitAlways) {
                    if (out_in_child[1] == 0)
                        outsideSubHPs.add(region[0]);
                    else if (out_in_child[0] == 0)
                        insideSubHPs.add(region[0]);
                    else {
                        insideSubHPs.addAll(insideSubHPs2);
                        outsideSubHPs.addAll(outsideSubHPs2);
                    }
                }
            }

            // If on both sides, make sure cutting polygon is registered:
            if (out_in_Polys[0] != 0 && out_in_Polys[1] != 0) {
                for (int i = 0; i < region.length; i++) {
                    if (region[i] != null) {
                        ArrayList<PPT_PolygonElement> regionList =
                                region[i].getPolygon().cutBoundaries.get(h);
                        if (regionList == null) {
                            regionList = new ArrayList<>();
                            region[i].getPolygon().cutBoundaries.put(h, regionList);
                        }
                        // Note that we keep track of the individual region
                        regionList.add(region[i]);
                    }
                }
            }
        } else {
            // A cell found in neither slot of its parent records nothing and returns [0, 0].
            if(parent.outside == this) {
                outsideSubHPs.add(subHP);
                out_in_Polys[0]++;
            }
            else if(parent.inside == this) {
                insideSubHPs.add(subHP);
                out_in_Polys[1]++;
            }
        }
        return out_in_Polys;
    }

    /**
     * @param choppedSubHPs Returns a list of sub-hyperplanes on outside of this node
     * @param subHP         Sub-hyperplane to chop off inside
     */
    public int chopOffMinus(PolygonOfPlanes subHP, ArrayList<PolygonOfPlanes> choppedSubHPs) {

        // If the subHyperplane exists:
        boolean splitAlways = true;
        // Returns how many fragments were dropped. At a node the polygon is split by h, with index
        // 0 followed into the inside child and index 1 into the outside child. At a cell, a
        // fragment is kept in choppedSubHPs when the cell is its parent's outside child and
        // counted as dropped otherwise. A null polygon, for an empty side, ends that branch with
        // 0.
        int deletedPolys = 0;

        if (subHP != null) {

            // If subHyperplane is a node, split around it:
            if (!isCell()) {
                PolygonOfPlanes[] in_out_on = subHP.split(h);

                // Descend recursively down through tree
                deletedPolys += inside.chopOffMinus(in_out_on[0], choppedSubHPs);
                deletedPolys += outside.chopOffMinus(in_out_on[1], choppedSubHPs);
                if (in_out_on[2] != null)
                    choppedSubHPs.add(subHP);   // in same direction does not count
            } else {
                if(parent.outside == this)
                    choppedSubHPs.add(subHP);
                else
                    deletedPolys++;
            }
        }
        return deletedPolys;
    }

    /**
     * @param choppedSubHPs Returns a list of sub-hyperplanes on inside of this node
     * @param subHP         Sub-hyperplane to chop off outside
     */
    public int chopOffPlus(PolygonOfPlanes subHP, ArrayList<PolygonOfPlanes> choppedSubHPs) {

        // If the subHyperplane exists:
        int deletedPolys = 0;
        // Mirror of chopOffMinus: fragments reaching a cell in its parent's inside slot are kept,
        // and the others are counted as dropped.
        if (subHP != null) {

            // If subHyperplane is a node, split around it:
            if (!isCell()) {
                PolygonOfPlanes[] in_out_on = subHP.split(h);

                // Descend recursively down through tree
                deletedPolys += inside.chopOffPlus(in_out_on[0], choppedSubHPs);
                deletedPolys += outside.chopOffPlus(in_out_on[1], choppedSubHPs);
                if (in_out_on[2] != null)
                    choppedSubHPs.add(subHP);   // in same direction does not count
            } else {
                if(parent.inside == this)
                    choppedSubHPs.add(subHP);
                else
                    deletedPolys++;
            }
        }
        return deletedPolys;
    }

    //////////////////////////////////////////////////////////
    //////////// Operation Specific Methods /////////////////

    ArrayList<PPT_PolygonElement> getSameFaces() {

        // Collects the same lists in pre-order: this node, then the inside subtree, then the
        // outside subtree.
        ArrayList<PPT_PolygonElement> sameFaces = new ArrayList<>();
        if (!isCell()) {
            sameFaces.addAll(same);
            sameFaces.addAll(inside.getSameFaces());
            sameFaces.addAll(outside.getSameFaces());
        }
        return sameFaces;
    }

    /**
     * Replaces every same list in this subtree with the fragments of its faces that tree.split
     * places in inside-slot cells when keepInside is true, or in outside-slot cells otherwise.
     * Cells are skipped.
     */
    void splitFaces(PPT_Node tree, boolean keepInside) {
        if (!isCell()) {

            ArrayList<PPT_PolygonElement> insideFaces = new ArrayList<>();
            ArrayList<PPT_PolygonElement> outsideFaces = new ArrayList<>();
            for (PPT_PolygonElement face : same)
                tree.split(face, insideFaces, outsideFaces);

            if (keepInside)
                same = insideFaces;
            else
                same = outsideFaces;

            insideFaces = new ArrayList<>();
            outsideFaces = new ArrayList<>();
            inside.splitFaces(tree, keepInside);
            outside.splitFaces(tree, keepInside);
        }
    }

    /**
     * Adds the polygon owning each face in same, for this node and all nodes below it. A set keeps
     * each polygon once even when several of its fragments are found.
     */
    void getPolygons(Set<PPT_Polygon> polyList) {
        if (!isCell()) {
            for (PPT_PolygonElement region : same)
                polyList.add(region.getPolygon());
            outside.getPolygons(polyList);
            inside.getPolygons(polyList);
        }
    }

    /**
     * Adds h of every non-cell node in the subtree.
     */
    void getPlanes(Set<Plane> planeList) {
        if (!isCell()) {
            planeList.add(h);
            outside.getPlanes(planeList);
            inside.getPlanes(planeList);
        }
    }

    /**
     * Groups polygons by the plane of the node whose same list holds their faces, creating the set
     * the first time a plane appears. Nodes with no faces add no entry.
     */
    void getPlaneToPolygonMap(Map<Plane, Set<PPT_Polygon>> planeToPolygonMap) {
        if (!isCell()) {
            if (!same.isEmpty()) {
                Set<PPT_Polygon> polySet = planeToPolygonMap.get(h);
                if (polySet == null) {
                    polySet = new HashSet<>();
                    planeToPolygonMap.put(h, polySet);
                }
                for (PPT_PolygonElement region : same)
                    polySet.add(region.getPolygon());
            }
            outside.getPlaneToPolygonMap(planeToPolygonMap);
            inside.getPlaneToPolygonMap(planeToPolygonMap);
        }
    }

    /**
     * Like splitFaces, and also appends the kept fragments of each face to its polygon's
     * booleanResult. It returns a new tree with the same shape: each node gets this node's plane
     * and the kept faces but no polygon, and each cell is a copySelf. This tree's same lists are
     * replaced too.
     */
    PPT_Node splitFaces2(PPT_Node tree, boolean keepInside) {
        if (!isCell()) {

            ArrayList<PPT_PolygonElement> insideFaces = new ArrayList<>();
            ArrayList<PPT_PolygonElement> outsideFaces = new ArrayList<>();
            ArrayList<PPT_PolygonElement> insideFaces2 = new ArrayList<>();
            ArrayList<PPT_PolygonElement> outsideFaces2 = new ArrayList<>();
            // The per-face lists are cleared after each face, so booleanResult receives only that
            // face's fragments, while insideFaces and outsideFaces accumulate all of them.
            for (PPT_PolygonElement face : same) {
                tree.split(face, insideFaces2, outsideFaces2);
                if (keepInside)
                    face.getPolygon().booleanResult.addAll(insideFaces2);
                else
                    face.getPolygon().booleanResult.addAll(outsideFaces2);
                insideFaces.addAll(insideFaces2);
                outsideFaces.addAll(outsideFaces2);
                insideFaces2.clear();
                outsideFaces2.clear();
            }

            ArrayList<PPT_PolygonElement> nSame;
            if (keepInside) {
                same = insideFaces;
                nSame = insideFaces;
            } else {
                same = outsideFaces;
                nSame = outsideFaces;
            }

            PPT_Node nI = this.inside.splitFaces2(tree, keepInside);
            PPT_Node nO = this.outside.splitFaces2(tree, keepInside);
            // The constructor takes outside before inside, so nO goes to the outside slot and nI
            // to the inside slot.
            return new PPT_Node(h, nO, nI, nSame, null);

        } else {
            return this.copySelf();
        }
    }

    /**
     * Classifies point p by walking down from this node, following INSIDE to the inside child and
     * OUTSIDE to the outside child until a cell is reached. A point lying in any plane on the way
     * returns COINCIDENT at once. Must be called on a non-cell node, since h is read first.
     */
    Plane.Orientation orientation(Vector3f p) {

        Plane.Orientation status = h.orientation(p);
        if (status == Plane.Orientation.INSIDE) {
            if (!inside.isCell())
                return inside.orientation(p);
            else
                return Plane.Orientation.INSIDE;
        } else if (status == Plane.Orientation.OUTSIDE) {
            if (!outside.isCell())
                return outside.orientation(p);
            else
                return Plane.Orientation.OUTSIDE;
        } else if (status == Plane.Orientation.COINCIDENT) {
            return Plane.Orientation.COINCIDENT;
        } else {
            // Any other status from the plane's orientation is printed as an error and mapped to
            // ERROR.
            System.out.println("ERROR!");
            return Plane.Orientation.ERROR;
        }
    }

    /**
     * Recurse down through tree, generating sub-hyperplanes from hyperplanes
     */
    protected void computeSubHyperplanes(BoundingBox bb) {
        // The walk descends only into nodes that lack a polygon, so the subtree under a node that
        // already has one is not visited. getSubHyperplane reads only ancestors' planes, so the
        // visiting order does not change any result.
        if (!isCell() && subHyperplane == null) {
            generateSubHyperplane(bb);
            inside.computeSubHyperplanes(bb);
            outside.computeSubHyperplanes(bb);
        }
    }

    /**
     * Entry point: merges tree into this one, builds a new root with no parent and returns it.
     */
    public PPT_Node merge(PPT_Node tree, LeafMerger leafMerger, BoundingBox bb) {
        return merge(tree, leafMerger, null, bb, false);
    }

    /**
     * Once either side is a cell, leafMerger builds and attaches the result, with leafFromInstance
     * true when the cell comes from this tree. Otherwise tree is split by this node's polygon into
     * a node on this node's plane, which is attached to parentTree. This node's outside and inside
     * subtrees are then merged into the matching halves; those calls attach their results
     * themselves, so their return values are not used. merged is condensed and, if it is still a
     * node, its polygon is rebuilt from bb against its new ancestors.
     */
    PPT_Node merge(PPT_Node tree, LeafMerger leafMerger,
                   PPT_Node parentTree, BoundingBox bb, boolean isPlusChild) {

        if (isCell())
            return leafMerger.merge(this, tree, parentTree, isPlusChild, true);
        else if (tree.isCell())
            return leafMerger.merge(tree, this, parentTree, isPlusChild, false);
        else {
            if (subHyperplane == null || tree.subHyperplane == null) {
                System.out.println("ERROR: UNEXPECTED NULL SUBHP IN TREE");
            }

            // Both trees need a polygon on every node, as computeSubHyperplanes provides, because
            // split cuts by this polygon and reads the other tree's polygons.
            PPT_Node merged = tree.split(subHyperplane);
            if (parentTree != null) {
                merged.parent = parentTree;
                if (isPlusChild)
                    parentTree.outside = merged;
                else
                    parentTree.inside = merged;
            }

            outside.merge(merged.outside, leafMerger, merged, bb, true);
            inside.merge(merged.inside, leafMerger, merged, bb, false);
            merged.condense();
            if (merged.subHyperplane != null)
                merged.subHyperplane = merged.getSubHyperplane(bb);

            return merged;
        }
    }

    /**
     * @param tree Other tree to insert in this tree
     */
    void insert(PPT_Node tree) {

        if (tree.isCell())
            return;

        // Insert this node's faces, then recurse into its children
        for (PPT_PolygonElement face : tree.same)
            insert(face);
        this.insert(tree.inside);
        this.insert(tree.outside);
    }

    /**
     * Places one face into this tree. A face with a part lying in h is added whole to this node's
     * same list. Otherwise each non-null fragment goes down its side, index 0 to the inside and
     * index 1 to the outside. Where a fragment reaches a cell, a new node on the face's own plane
     * takes the cell's slot and holds the fragment.
     */
    void insert(PPT_PolygonElement face) {

        PPT_PolygonElement[] in_out_on = face.split(h);
        // Coincident with this node's hyperplane
        if (in_out_on[2] != null) {
            addFace(face);
        } else {

            if (in_out_on[0] != null) {
                if (!inside.isCell())
                    inside.insert(in_out_on[0]);
                else {
                    // The old cell stays on the new node's inside, so the region it marked keeps
                    // its value there, and a fresh outside cell fills the other side.
                    Plane s = face.getPolygon().getHyperplane();
                    PPT_Node nNode = new PPT_Node(s.a, s.b, s.c, s.d);
                    PPT_Node tmp = inside;
                    inside = nNode;
                    nNode.parent = this;
                    nNode.inside = tmp;
                    // The new node keeps the old cell on its inside and adds an outside cell on its
                    // outside.
                    nNode.outside = newOutsideCell();
                    nNode.outside.parent = nNode;
                    tmp.parent = nNode;
                    nNode.addFace(in_out_on[0]);
                }
            }

            if (in_out_on[1] != null) {
                if (!outside.isCell())
                    outside.insert(in_out_on[1]);
                else {
                    // Mirror of the inside case: the old cell stays on the new node's outside, and
                    // a fresh inside cell fills its inside.
                    Plane s = face.getPolygon().getHyperplane();
                    PPT_Node nNode = new PPT_Node(s.a, s.b, s.c, s.d);
                    PPT_Node tmp = outside;
                    outside = nNode;
                    nNode.parent = this;
                    nNode.outside = tmp;
                    nNode.inside = newInsideCell();
                    nNode.inside.parent = nNode;
                    tmp.parent = nNode;
                    nNode.addFace(in_out_on[1]);
                }
            }
        }
    }

    void addFace(PPT_PolygonElement face) {
        same.add(face);
    }

    /**
     * Variant for whole polygons. A polygon whose plane coincides with h is added here. Otherwise
     * the whole polygon, not a fragment, is passed down each side where split reports a part, with
     * index 1 toward the inside and index 0 toward the outside. At cells it opens new nodes on
     * hPlane in the same way the element version does.
     */
    void insert(PPT_Polygon face) {

        if (Plane.coincident(face.getHyperplane(), h)) {
            addFace(face);
        } else {

            // The face is split by this node's plane h.
            PPT_PolygonElement[] regions = face.split(h);
            if (regions[1] != null) {
                if (!inside.isCell())
                    inside.insert(face);
                else {
                    PPT_Node nNode = new PPT_Node(face.hPlane.a, face.hPlane.b,
                            face.hPlane.c, face.hPlane.d);
                    PPT_Node tmp = inside;
                    inside = nNode;
                    nNode.parent = this;
                    nNode.inside = tmp;
                    nNode.outside = newOutsideCell();
                    nNode.outside.parent = nNode;
                    tmp.parent = nNode;
                    nNode.addFace(face);
                }
            }

            if (regions[0] != null) {
                if (!outside.isCell())
                    outside.insert(face);
                else {
                    PPT_Node nNode = new PPT_Node(face.hPlane.a, face.hPlane.b,
                            face.hPlane.c, face.hPlane.d);
                    PPT_Node tmp = outside;
                    outside = nNode;
                    nNode.parent = this;
                    nNode.outside = tmp;
                    nNode.inside = newInsideCell();
                    nNode.inside.parent = nNode;
                    tmp.parent = nNode;
                    nNode.addFace(face);
                }
            }
        }
    }

    /**
     * Returns a new tree equal to this subtree cut by sub: its root lies on sub's plane and holds
     * the pieces of this subtree on each side of sub. A cell becomes a node on sub with a copy of
     * the cell on its outside and a new cell of the same kind on its inside. Every non-cell node
     * needs a polygon, and this node's boundaryEdgeList is passed to the split of sub by h.
     */
    PPT_Node split(PolygonOfPlanes sub) {

        ArrayList<PPT_PolygonElement> opposite = null;
        if (isCell())
            return new PPT_Node(sub, copySelf(), new PPT_Node(insideCell), null, null);

        // For safety
        if (this.subHyperplane == null) {
            System.out.println("ERROR: UNEXPECTED NULL SUBHP IN TREE");
        }

        PolygonOfPlanes[] in_out_on = sub.split(h, boundaryEdgeList);
        // sub lies wholly on the outside of h, so only the outside subtree is split. This node is
        // rebuilt from a copy of its polygon and of its inside subtree, wrapping the split
        // result's child as its new outside. It goes on the outside of sub's plane when its
        // polygon has any part there, and on the inside otherwise.
        if (in_out_on[0] == null && in_out_on[1] != null) {
            // Outside node
            PPT_Node split = outside.split(sub);
            split.boundaryEdgeList.addAll(boundaryEdgeList);
            PolygonOfPlanes[] in_out_on2 = subHyperplane.split(sub.getHyperplane());
            if (in_out_on2[1] != null) {
                split.outside = new PPT_Node(subHyperplane.copySelf(),
                        split.outside, inside.copySelf(), same, opposite);
                split.outside.condense();
                split.outside.parent = split;
            } else {
                split.inside = new PPT_Node(subHyperplane.copySelf(),
                        split.inside, inside.copySelf(), same, opposite);
                split.inside.condense();
                split.inside.parent = split;
            }
            return split;
        } else if (in_out_on[0] != null && in_out_on[1] == null) {
            // Inside node
            PPT_Node split = inside.split(sub);
            split.boundaryEdgeList.addAll(boundaryEdgeList);
            PolygonOfPlanes[] in_out_on2 = subHyperplane.split(sub.getHyperplane());
            if (in_out_on2[1] != null) {
                split.outside = new PPT_Node(subHyperplane.copySelf(),
                        outside.copySelf(), split.outside, same, opposite);
                split.outside.condense();
                split.outside.parent = split;
            } else {
                split.inside = new PPT_Node(subHyperplane.copySelf(),
                        outside.copySelf(), split.inside, same, opposite);
                split.inside.condense();
                split.inside.parent = split;
            }
            return split;
        } else if (in_out_on[0] != null && in_out_on[1] != null) {
            // Fork node
            ArrayList<EdgeOfPlanes> boundaryPts2 = new ArrayList<>();
            PolygonOfPlanes[] in_out_on2 = subHyperplane.split(sub.getHyperplane(), boundaryPts2);
            PPT_Node split = new PPT_Node(sub, outside.split(in_out_on[1]), inside.split(in_out_on[0]), null, null);
            split.boundaryEdgeList.addAll(boundaryPts2);
            split.outside.subHyperplane = in_out_on2[1];
            split.outside.h = this.h;
            split.outside.boundaryEdgeList.addAll(boundaryEdgeList);
            split.inside.subHyperplane = in_out_on2[0];
            split.inside.h = this.h;
            split.inside.boundaryEdgeList.addAll(boundaryEdgeList);

            // Distribute this node's faces to the two new nodes
            for (PPT_PolygonElement face : this.same) {
                PPT_PolygonElement[] regions = face.split(sub.getHyperplane());
                if (regions[1] != null)
                    split.inside.addFace(regions[1]);
                if (regions[0] != null)
                    split.outside.addFace(regions[0]);
            }

            // Swap the crossed children
            PPT_Node tmp = split.outside.inside;
            split.outside.inside = split.inside.outside;
            split.inside.outside = tmp;

            // Correct parents
            split.outside.outside.parent = split.outside;
            split.outside.inside.parent = split.outside;
            split.inside.outside.parent = split.inside;
            split.inside.inside.parent = split.inside;

            // Condense
            split.outside.condense();
            split.inside.condense();

            return split;
        } else if (in_out_on[2] != null) {

            System.out.println("Same orientation not supported!");
            if (Plane.coincidentOrientation(sub.getHyperplane(), h)) {
                // Return Node
                return new PPT_Node(sub, outside.copySelf(), inside.copySelf(), same, opposite);
            } else
                // Return Node
                return new PPT_Node(sub, inside.copySelf(), outside.copySelf(), same, opposite);
        } else {
            System.out.println("ERROR!");
            return null;
        }
    }

    /**
     * Generates a list of polygons containing points representing the surface
     * of the tree structure.
     *
     * @param bb Bounding box of tree
     * @return List of point polygons
     */
    public ArrayList<PolygonOfPoints> getSurface(BoundingBox bb) {

        // If cell, no surface is produced
        if (isCell())
            return new ArrayList<>();

        // Each non-cell node contributes the pieces of its own polygon found by
        // reconstructBRep(bb, true), converted with getBRep; a null conversion adds nothing. The
        // recursion then repeats for both children, so each node's polygon is generated from bb on
        // demand.
        ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<>();
        ArrayList<PolygonOfPlanes> planePolys = reconstructBRep(bb, true);
        for (PolygonOfPlanes face : planePolys) {

            // Extract B-Rep points/triplets
            PolygonOfPoints[] polys = face.getBRep();
            if (polys != null)
                bRepFaces.addAll(Arrays.asList(polys));
        }

        // Continue recursive operation
        bRepFaces.addAll(inside.getSurface(bb));
        bRepFaces.addAll(outside.getSurface(bb));

        return bRepFaces;
    }

    /**
     * Generates a list of plane-bounded polygons representing the surface
     * of the tree structure.
     *
     * @param bb Bounding box of tree
     * @return List of plane-bounded polygons
     */
    public ArrayList<PolygonOfPlanes> getSurfacePolygons(BoundingBox bb) {

        // If cell, no surface is produced
        if (isCell())
            return new ArrayList<>();
        // Same walk as getSurface, but the plane-bounded pieces are returned without conversion,
        // and the list from this node is extended in place.
        ArrayList<PolygonOfPlanes> planePolys = reconstructBRep(bb, true);

        // Continue recursive operation
        planePolys.addAll(inside.getSurfacePolygons(bb));
        planePolys.addAll(outside.getSurfacePolygons(bb));
        return planePolys;
    }

    /**
     * Converts only this node's same faces with getBRep and does not walk the children. Meant for
     * non-cell nodes, because cells built from a Boolean have a null same list.
     */
    ArrayList<PolygonOfPoints> reconstructBRep() {
        PPT_Node node = this;
        ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<>();

        // Extract points
        for (PPT_PolygonElement face : node.same) {
            // Extract B-Rep points/triplets
            PolygonOfPoints[] polys = face.getBRep();
            bRepFaces.addAll(Arrays.asList(polys));
        }
        return bRepFaces;
    }

    @Override
    public String toString() {
        // Gives a one-line description of the node. For example, "Inside T Cell node" is an inside
        // cell in its parent's inside slot, and "Root 0 3 same" is a root node holding three
        // faces; a null flag prints 0.
        String str = "";
        if (parent == null)
            str += "Root ";
        else {
            if (this == parent.inside)
                str += "Inside ";
            else
                str += "Outside ";
        }
        str += insideCell == null ? "0 " : (insideCell ? "T " : "F ");
        if (isCell())
            str += String.format("Cell node");
        else if (same != null)
            str += String.format("%d same", same.size());
        return str;
    }
}
