/*
 * Builds and queries a binary space partitioning tree of planes. Internal nodes hold a splitting
 * plane h, a clipped polygon on it (the sub-hyperplane), and the faces lying on h. Cells have a
 * null h and an inside/outside flag. Faces enter through insert, which grows new nodes where a
 * piece reaches a cell. Surfaces are rebuilt by clipping each sub-hyperplane against its ancestors
 * (getSubHyperplane) and against the cells of the node's subtrees (reconstructBRep). Two trees are
 * combined by merge, which rebuilds the argument tree around each of this tree's sub-hyperplanes
 * (split) and lets a LeafMerger decide cell pairs. Parent links must stay correct, because most
 * clipping walks go upward through them.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class BSPNode {
    /**
     * Compile-time switch: condense collapses nodes only while this is true.
     */
    private static final boolean CONDENSE_TREE = true;

    /**
     * Back link to the enclosing node; null at the root. getSubHyperplane, extractBoundary,
     * reconstructCell and the cell cases of split and chopOff* read it, so every relinking step
     * sets it.
     */
    BSPNode parent;

    /**
     * Child on the inside side of h. Recursive methods dereference both children whenever h is
     * set, so an internal node needs both.
     */
    BSPNode inside;

    /**
     * Child on the outside side of h. Null on cells.
     */
    BSPNode outside;

    /**
     * Splitting plane. Null is exactly what isCell tests, so clearing it turns the node into a
     * cell.
     */
    Plane h = null;

    /**
     * Faces lying on h whose plane orientation matches h, as sorted by addFace. Null on nodes
     * built by the Boolean or single-Plane constructors.
     */
    ArrayList<PolygonOfPlanes> same = null;

    /**
     * Faces lying on h with the opposite orientation to h.
     */
    ArrayList<PolygonOfPlanes> opposite = null;

    /**
     * The part of h left after clipping to the bounding box and to the ancestors' sides. It is
     * filled lazily by generateSubHyperplane or reconstructBRep, and trimmed by chopOff*,
     * insertInTree and merge.
     */
    PolygonOfPlanes subHyperplane = null;

    /**
     * Classification of a cell, or null on internal nodes. condense sets it when it collapses a
     * node.
     */
    Boolean insideCell = null;

    /**
     * Edges collected as a side effect of splitting polygons by this node's plane.
     * getClippingEdges gathers them over a subtree.
     */
    ArrayList<EdgeOfPlanes> boundaryEdgeList = null;

    /**
     * Callback used by merge once either side reaches a cell. leaf is the cell, tree the other
     * subtree, parentTree the merged node to hang the result under, isPlusChild picks the outside
     * slot, and leafFromInstance is true when the cell came from the tree merge was called on.
     */
    public static interface LeafMerger {
        public BSPNode merge(final BSPNode leaf, final BSPNode tree,
                final BSPNode parentTree, final boolean isPlusChild,
                final boolean leafFromInstance);
    }

    /**
     * Cell constructor: h stays null, and the face and edge lists stay null too.
     */
    public BSPNode(Boolean insideCell) {
        parent = null;
        inside = null;
        outside = null;
        this.insideCell = insideCell;
    }

    /**
     * Internal node on subHP with no children and empty lists. The children must be attached
     * before any recursive call.
     */
    public BSPNode(PolygonOfPlanes subHP) {
        this(subHP, null, null, null, null);
    }

    /**
     * Builds fresh lists holding the caller's face objects, so later changes to the caller's lists
     * do not reach this node. Both children are re-pointed at this node as parent.
     */
    public BSPNode(Plane myH, BSPNode outside, BSPNode inside, ArrayList same,
            ArrayList opposite) {
        this.same = new ArrayList();
        this.opposite = new ArrayList();
        this.boundaryEdgeList = new ArrayList();
        if (same != null) {
            this.same.addAll(same);
        }
        if (opposite != null) {
            this.opposite.addAll(opposite);
        }
        this.subHyperplane = null;
        this.h = myH;
        this.parent = null;
        this.outside = outside;
        this.inside = inside;
        // Linking the children back here is what lets ancestor walks from inside them reach this
        // node.
        if (this.outside != null) {
            this.outside.parent = this;
        }
        if (this.inside != null) {
            this.inside.parent = this;
        }
    }

    /**
     * Same as the Plane form, but h is read from subHP.s, so subHP must not be null.
     */
    public BSPNode(PolygonOfPlanes subHP, BSPNode outside, BSPNode inside,
            ArrayList same, ArrayList opposite) {
        this.same = new ArrayList();
        this.opposite = new ArrayList();
        this.boundaryEdgeList = new ArrayList();
        if (same != null) {
            this.same.addAll(same);
        }
        if (opposite != null) {
            this.opposite.addAll(opposite);
        }
        this.subHyperplane = subHP;
        this.h = subHP.s;
        this.parent = null;
        this.outside = outside;
        this.inside = inside;
        if (this.outside != null) {
            this.outside.parent = this;
        }
        if (this.inside != null) {
            this.inside.parent = this;
        }
    }

    /**
     * Sets only h. Children, lists and parent stay null.
     */
    public BSPNode(Plane p) {
        this.h = p;
    }

    /**
     * Internal node with empty lists and no children, used by insert, which attaches both children
     * straight after.
     */
    public BSPNode(final double nx, final double ny, final double nz,
            final double d) {
        this.h = new Plane(nx, ny, nz, d);
        this.parent = null;
        this.same = new ArrayList();
        this.opposite = new ArrayList();
        this.boundaryEdgeList = new ArrayList();
    }

    static BSPNode newInsideCell() {
        return new BSPNode(Boolean.TRUE);
    }

    static BSPNode newOutsideCell() {
        return new BSPNode(Boolean.FALSE);
    }

    /**
     * Null counts as false, so internal nodes report outside.
     */
    boolean isInsideCell() {
        return insideCell == null ? false : insideCell.booleanValue();
    }

    /**
     * Cells are recreated rather than shared. A cell's classification here is taken from its own
     * insideCell value, not from the slot it occupies under its parent.
     */
    public BSPNode copySelf() {
        if (isCell()) {
            if (!isInsideCell()) return newOutsideCell();
            else return newInsideCell();
        } else {
            // Internal nodes are copied in depth: the sub-hyperplane and both subtrees are copied,
            // and the constructor makes new lists over the same face objects. The subHyperplane
            // must be set, because h comes from it.
            BSPNode clone = new BSPNode(subHyperplane.copySelf(),
                    outside.copySelf(), inside.copySelf(), this.same,
                    this.opposite);
            return clone;
        }
    }

    public boolean isCell() {
        return h == null;
    }

    /**
     * Returns six faces of the box, each bounded by its four neighbouring planes in a fixed cyclic
     * order.
     */
    public static ArrayList<PolygonOfPlanes> makeBox(BoundingBox boundingBox) {

        Point3d upper = new Point3d();
        Point3d lower = new Point3d();

        boundingBox.getUpper(upper);
        boundingBox.getLower(lower);

        // Read as a·x+b·y+c·z+d = 0, each plane has an outward unit normal. For example, with
        // upper.y = 2 the top plane is y − 2 = 0, and the bottom plane −y + lower.y = 0 sits at y
        // = lower.y.
        Plane top = new Plane(0x0, 0x1, 0x0, -upper.y);
        Plane bottom = new Plane(0x0, -0x1, 0x0, lower.y);
        Plane right = new Plane(0x1, 0x0, 0x0, -upper.x);
        Plane left = new Plane(-0x1, 0x0, 0x0, lower.x);
        Plane front = new Plane(0x0, 0x0, 0x1, -upper.z);
        Plane back = new Plane(0x0, 0x0, -0x1, lower.z);
        PolygonOfPlanes topP = new PolygonOfPlanes(top, new Plane[] { front,
                right, back, left });
        PolygonOfPlanes bottomP = new PolygonOfPlanes(bottom, new Plane[] {
                front, left, back, right });
        PolygonOfPlanes leftP = new PolygonOfPlanes(left, new Plane[] { front,
                top, back, bottom });
        PolygonOfPlanes rightP = new PolygonOfPlanes(right, new Plane[] {
                front, bottom, back, top });
        PolygonOfPlanes frontP = new PolygonOfPlanes(front, new Plane[] { left,
                bottom, right, top });
        PolygonOfPlanes backP = new PolygonOfPlanes(back, new Plane[] { left,
                top, right, bottom });
        ArrayList<PolygonOfPlanes> boxPList = new ArrayList();
        boxPList.add(topP);
        boxPList.add(bottomP);
        boxPList.add(leftP);
        boxPList.add(rightP);
        boxPList.add(frontP);
        boxPList.add(backP);
        return boxPList;
    }

    /**
     * Computes the sub-hyperplane and keeps it on the node, returning the same object.
     */
    PolygonOfPlanes generateSubHyperplane(BoundingBox bb) {

        this.subHyperplane = getSubHyperplane(bb);
        return subHyperplane;
    }

    /**
     * Clips h first to the bounding box and then to every ancestor's side, walking upward. A
     * result of null means nothing of h survives inside the node's region.
     */
    protected PolygonOfPlanes getSubHyperplane(BoundingBox bb) {

        Plane hyperplane = h;
        // The six planes from getBoundingPlanes are used in two ways: the first four bound the
        // polygon directly, and the last two are applied afterwards as clipping caps, keeping the
        // [0] side of each.
        ArrayList<Plane> bounds = new ArrayList(Arrays.asList(hyperplane
                .getBoundingPlanes(bb)));
        Plane[] capBounds = new Plane[] { bounds.get(4), bounds.get(5) };
        // Index 5 is removed before index 4, so the first removal does not shift the element the
        // second one targets.
        bounds.remove(5);
        bounds.remove(4);
        PolygonOfPlanes subHP = new PolygonOfPlanes(hyperplane, bounds);
        subHP = subHP.split(capBounds[0])[0];
        subHP = subHP.split(capBounds[1])[0];

        // Each step clips by the parent's plane, keeping piece [0] when the path came through the
        // parent's inside child and [1] when it came through the outside child. Then the walk
        // moves one level up.
        BSPNode pnode = parent;
        BSPNode child = this;
        PolygonOfPlanes result = null;
        while (pnode != null) {
            if (pnode.inside == child) result = subHP.split(pnode.h)[0];
            else if (pnode.outside == child) result = subHP
                    .split(pnode.h)[1];
            subHP = result;
            child = pnode;
            pnode = pnode.parent;
        }
        if (subHP == null) System.out.println("HERE");
        return subHP;
    }

    /**
     * Preorder collection: this node's edges, then the outside subtree, then the inside subtree.
     * Cells contribute nothing.
     */
    ArrayList<EdgeOfPlanes> getClippingEdges() {

        ArrayList<EdgeOfPlanes> edgeList = new ArrayList();
        if (!isCell()) {
            edgeList.addAll(boundaryEdgeList);
            edgeList.addAll(outside.getClippingEdges());
            edgeList.addAll(inside.getClippingEdges());
        }
        return edgeList;
    }

    ArrayList<PolygonOfPlanes> reconstructBRep(BoundingBox bb) {
        return reconstructBRep(bb, true);
    }

    /**
     * With inorout true, the faces of this node's sub-hyperplane that border inside cells of the
     * inside subtree are pushed through the outside subtree, and only the pieces chopOffMinus
     * keeps are returned. With false, the roles of the two subtrees swap and chopOffPlus is used.
     */
    ArrayList<PolygonOfPlanes> reconstructBRep(BoundingBox bb,
            final boolean inorout) {

        // Cells have no plane, so they yield null rather than an empty list, and callers must be
        // on internal nodes.
        if (isCell()) return null;
        // A missing sub-hyperplane is computed and stored here, so extractBoundary starts from
        // it.
        if (subHyperplane == null) subHyperplane = getSubHyperplane(bb);
        ArrayList<PolygonOfPlanes> surfaceFaces = new ArrayList();
        if (inorout) {
            ArrayList<BSPNode> insideCells = new ArrayList();
            inside.getCells(insideCells, true);
            if (!insideCells.isEmpty()) {
                ArrayList<PolygonOfPlanes> regularSurfaceFaces = extractBoundary(insideCells);
                for (PolygonOfPlanes poly : regularSurfaceFaces) {
                    // Each extracted piece is split again through the outside subtree, and only
                    // the parts reaching outside-slot cells, or lying on a plane there, land in
                    // surfaceFaces.
                    outside.chopOffMinus(poly, surfaceFaces);
                }
            }
        } else {
            // No empty check is needed here: extractBoundary over an empty list returns an empty
            // list, and the loop then adds nothing.
            ArrayList<BSPNode> outsideCells = new ArrayList();
            outside.getCells(outsideCells, false);
            ArrayList<PolygonOfPlanes> flippedSurfaceFaces = extractBoundary(outsideCells);
            for (PolygonOfPlanes poly : flippedSurfaceFaces) {
                inside.chopOffPlus(poly, surfaceFaces);
            }
        }
        return surfaceFaces;
    }

    /**
     * For each cell, the sub-hyperplane is clipped by every node on the path from just below this
     * node down to the cell, keeping the side the path takes. Every cell must lie below this node,
     * because the upward walk stops only on reaching it.
     */
    ArrayList<PolygonOfPlanes> extractBoundary(ArrayList<BSPNode> cells) {
        ArrayList<PolygonOfPlanes> boundaryFaces = new ArrayList();
        ArrayList<PolygonOfPlanes> cellFaces = new ArrayList();
        for (BSPNode cnode : cells) {
            // Each cell starts from the full sub-hyperplane. This node's own plane is not on the
            // path, since the polygon already lies on it.
            cellFaces.add(subHyperplane);

            // The path is built bottom-up with insertions at the front, so it runs from this
            // node's child down to the cell's parent. The parallel flag list records whether each
            // step went through the inside child.
            BSPNode pnode = cnode.parent;
            ArrayList<BSPNode> path = new ArrayList();
            ArrayList<Boolean> inorout = new ArrayList();
            while (pnode != this) {
                path.add(0, pnode);
                inorout.add(0, Boolean.valueOf(pnode.inside == cnode));
                cnode = pnode;
                pnode = pnode.parent;
            }
            for (BSPNode node : path) {
                final boolean wasInsideChild = inorout.remove(0).booleanValue();
                int numFaces = cellFaces.size();
                // Only the faces present at the start of the pass are split. Pieces appended
                // during the pass are not split again in that pass, and pieces clipped away to
                // null are dropped.
                for (int index = 0; index < numFaces; ++index) {
                    PolygonOfPlanes face = cellFaces.remove(0);
                    PolygonOfPlanes newface;
                    if (wasInsideChild) {
                        newface = face.split(node.h)[0];
                    } else {
                        newface = face.split(node.h)[1];
                    }
                    if (newface != null) cellFaces.add(newface);
                }
            }
            boundaryFaces.addAll(cellFaces);
            cellFaces.clear();
        }
        return boundaryFaces;
    }

    /**
     * Adds every cell below this node whose classification equals value, visiting the outside
     * subtree before the inside one.
     */
    void getCells(ArrayList<BSPNode> cellList, boolean value) {

        if (this.isCell()) {
            if (isInsideCell() == value) cellList.add(this);
        } else {
            outside.getCells(cellList, value);
            inside.getCells(cellList, value);
        }
    }

    /**
     * Rebuilds a cell's polygons by starting from the bounding box and clipping with each ancestor
     * from the root downward. Each ancestor's own sub-hyperplane is added as a new face after its
     * clip. Later passes then clip that face by the deeper ancestors.
     */
    ArrayList<PolygonOfPlanes> reconstructCell(BoundingBox bb) {

        // The box is built before the cell test, so internal nodes pay for it and still get null.
        ArrayList<PolygonOfPlanes> cellFaces = makeBox(bb);
        if (!this.isCell()) return null;
        BSPNode pnode = parent;
        BSPNode cnode = this;
        ArrayList<BSPNode> path = new ArrayList();
        ArrayList<Boolean> inorout = new ArrayList();
        // The do-while reads pnode before testing it, so the cell must have a parent. A root cell
        // cannot be rebuilt here.
        do {
            path.add(0, pnode);
            inorout.add(0, Boolean.valueOf(pnode.inside == cnode));
            cnode = pnode;
            pnode = pnode.parent;
        } while (pnode != null);
        for (BSPNode node : path) {
            final boolean wasInsideChild = inorout.remove(0).booleanValue();
            int numFaces = cellFaces.size();
            for (int index = 0; index < numFaces; ++index) {
                PolygonOfPlanes face = cellFaces.remove(0);
                PolygonOfPlanes newface;
                if (wasInsideChild) {
                    newface = face.split(node.h)[0];
                } else {
                    newface = face.split(node.h)[1];
                }
                if (newface != null) cellFaces.add(newface);
            }
            // This face is added after the clip, so it is never split by its own plane. The next
            // iteration splits it along with the rest, because numFaces is taken again.
            cellFaces.add(node.getSubHyperplane(bb));
        }
        return cellFaces;
    }

    /**
     * Replaces an internal node whose two children are cells of equal classification with a single
     * cell of that class. For example, two outside children give an outside cell. The same and
     * opposite lists stay in place.
     */
    private void condense() {
        if (CONDENSE_TREE) {
            if (!isCell() && outside.isCell() && inside.isCell()) {
                if (outside.isInsideCell() == inside.isInsideCell()) {
                    insideCell = outside.isInsideCell();
                    h = null;
                    // Clearing the sub-hyperplane matters to merge, which recomputes it only for
                    // nodes that still have one after condensing.
                    subHyperplane = null;
                    outside = inside = null;
                }
            }
        }
    }

    /**
     * Trims every sub-hyperplane in this subtree to its outside piece ([1]) of the given plane,
     * recording the cut edges. Recursion stops at nodes without a sub-hyperplane, which includes
     * cells.
     */
    private void chopOffMinus(Plane hyperplane) {

        if (subHyperplane != null) {
            subHyperplane = subHyperplane.split(hyperplane, boundaryEdgeList)[1];
            outside.chopOffMinus(hyperplane);
            inside.chopOffMinus(hyperplane);
        }
    }

    /**
     * Mirror of chopOffMinus(Plane): keeps the inside piece ([0]) of each sub-hyperplane in the
     * subtree.
     */
    private void chopOffPlus(Plane hyperplane) {

        if (subHyperplane != null) {
            subHyperplane = subHyperplane
                    .split(hyperplane, boundaryEdgeList)[0];
            outside.chopOffPlus(hyperplane);
            inside.chopOffPlus(hyperplane);
        }
    }

    public void splitParentEdges2(final Plane p, final Plane oHyperplane) {

        if (p != null) {
            // Check all same faces of this node to see if any have
            // an edge needing to be split by the oHyperplane.
            for (PolygonOfPlanes poly : same) {
                for (Plane polyEdge : poly.bounds) {
                    if (polyEdge instanceof Plane) {
                        Vector3f pt1 = PolygonOfPlanes.exactGetPoint(poly.s,
                                polyEdge, p);
                        Vector3f pt2 = PolygonOfPlanes.exactGetPoint(poly.s,
                                oHyperplane, p);
                        if (pt1.equals(pt2)) {
                            // CUT FOUND!
                        }
                    }
                }
            }
        }
    }

    /**
     * findSource returns planes only when the point is a vertex of one of this node's own same
     * faces. In that case the three planes defining the vertex drive findSplits over this subtree.
     */
    void splitBoundary(Point3f pt) {
        Plane[] planes = findSource(pt);
        if (planes != null) findSplits(pt, planes);
    }

    /**
     * Walks the subtree looking at the same faces of every node whose plane differs from
     * planes[0], the source face's plane. An edge is swapped out when it meets the face plane at
     * pt through all three source planes while its vertex with the next edge is somewhere else.
     */
    void findSplits(Point3f pt, Plane[] planes) {

        if (!isCell()) {
            Plane edge2Replace = null;

            // Nodes on the source face's own plane are left alone, but their children are still
            // searched below.
            if (h.equalCoefficients(planes[0])) {

            } else {
                // Check all same faces of this node to see if any have
                // an edge needing to be split at pt.
                for (PolygonOfPlanes poly : same) {
                    for (int idx = 0; idx < poly.bounds.size(); ++idx) {
                        Plane polyEdge = poly.bounds.get(idx);
                        // The modulo wraps the last edge onto the first. With four bounds, idx 3
                        // pairs with idx 0, closing the polygon.
                        final Plane polyEdge2 = poly.bounds.get((idx + 1)
                                % poly.bounds.size());

                        int val = Plane.exactOrientation(poly.s, polyEdge,
                                planes[0], planes[1]);
                        int val2 = Plane.exactOrientation(poly.s, polyEdge,
                                planes[0], planes[1]);

                        if (val == 0 && val2 == 0) {
                            // CUT FOUND!
                            System.out.println("HERE");
                        }

                        Vector3f pt1 = PolygonOfPlanes.exactGetPoint(poly.s,
                                polyEdge, planes[0]);
                        Vector3f pt2 = PolygonOfPlanes.exactGetPoint(poly.s,
                                polyEdge, planes[1]);
                        Vector3f pt3 = PolygonOfPlanes.exactGetPoint(poly.s,
                                polyEdge, planes[2]);
                        Vector3f pt4 = PolygonOfPlanes.exactGetPoint(poly.s,
                                polyEdge, polyEdge2);
                        if (pt1 != null && pt1.equals(pt)) {
                            System.out.println("Split Found pt1!");
                        }
                        if (pt2 != null && pt2.equals(pt)) {
                            System.out.println("Split Found pt2!");
                        }
                        if (pt3 != null && pt3.equals(pt)) {
                            System.out.println("Split Found pt3!");
                        }

                        if ((pt1 != null) && (pt2 != null) && (pt3 != null)
                                && (pt4 != null)) {
                            if (!pt4.equals(pt) && pt1.equals(pt)
                                    && pt2.equals(pt) && pt3.equals(pt)) {
                                System.out.println("Split here!");
                                edge2Replace = polyEdge;
                                break;
                            }
                        }
                    }
                    // The replacement goes back at the same index, so the cyclic order of the
                    // bounds, on which vertex pairing depends, is kept.
                    if (edge2Replace != null) {
                        int idx = poly.bounds.indexOf(edge2Replace);
                        Plane nEdge = edge2Replace.copySelf();
                        poly.bounds.remove(idx);
                        poly.bounds.add(idx, nEdge);
                    }
                }
            }

            outside.findSplits(pt, planes);
            inside.findSplits(pt, planes);
        }
    }

    /**
     * A vertex is the meeting point of the face plane with two consecutive bounds. The first
     * vertex equal to pt returns those three planes. When nothing matches, the children run the
     * full splitBoundary themselves, and null is returned here.
     */
    Plane[] findSource(Point3f pt) {

        if (!isCell()) {
            // Check all (regularized) boundaries of this node for pt.
            for (PolygonOfPlanes poly : same) {
                for (int idx = 0; idx < poly.bounds.size(); ++idx) {
                    Plane polyEdge = poly.bounds.get(idx);
                    final Plane polyEdge2 = poly.bounds.get((idx + 1)
                            % poly.bounds.size());
                    Vector3f pt1 = PolygonOfPlanes.exactGetPoint(poly.s,
                            polyEdge, polyEdge2);
                    if ((pt1 != null) && pt1.equals(pt)) {
                        System.out.println("Point found!");
                        return new Plane[] { poly.s, polyEdge, polyEdge2 };
                    }
                }
            }

            // Recurse the tree
            outside.splitBoundary(pt);
            inside.splitBoundary(pt);
        }
        return null;
    }

    /**
     * Gathers the bounding planes of this node's same faces and, for each, climbs to the nearest
     * ancestor whose plane equals it. If that ancestor is not the root, it prints the points where
     * the plane, h and each ancestor's plane meet. Then the whole subtree is visited.
     */
    void splitNode() {

        if (!isCell()) {

            // A set, so a plane that bounds several faces is handled once, as far as Plane's
            // equals and hashCode treat the planes as equal.
            Set<Plane> clippingPlanes = new HashSet();
            // Collect the bounding planes of all same faces of this node.
            for (PolygonOfPlanes poly : same) {
                for (int idx = 0; idx < poly.bounds.size(); ++idx) {
                    Plane polyEdge = poly.bounds.get(idx);
                    if (polyEdge instanceof Plane) {
                        clippingPlanes.add(polyEdge);
                    }
                }
            }

            ArrayList<BSPNode> lowerNodeList = new ArrayList();
            ArrayList<Boolean> lowerNodeIO = new ArrayList();
            for (Plane plane : clippingPlanes) {

            }

            BSPNode lower, upper;
            boolean found = false;
            boolean isOutsideChild = false;
            for (Plane plane : clippingPlanes) {
                found = false;
                isOutsideChild = false;
                lower = this;
                // The climb stops at the first ancestor on this plane, or at the root when none
                // matches.
                while (!found && lower.parent != null) {
                    isOutsideChild = lower.parent.outside == lower;
                    lower = lower.parent;
                    if (lower.h.equals(plane)) {
                        found = true;
                    }
                }

                if (lower.parent != null) {
                    // find clipping pt for plane pnode.h
                    found = false;
                    upper = lower;
                    BSPNode pnode = parent;
                    while (pnode != null) {
                        final Vector3f pt = PolygonOfPlanes.exactGetPoint(
                                plane, h, pnode.h);
                        System.out.println("Found clipping Point = " + pt);
                        pnode = pnode.parent;
                    }

                }
            }
            outside.splitNode();
            inside.splitNode();
        }
    }

    public boolean splitParentEdges(final Plane p, final Plane oHyperplane,
            final Plane parentHyperplane) {

        {
            Plane edge2Replace = null;
            // Check all same faces of this node to see if any have
            // an edge needing to be split by the oHyperplane.
            for (PolygonOfPlanes poly : same) {
                for (Plane polyEdge : poly.bounds) {
                    {
                        Vector3f pt1 = PolygonOfPlanes.exactGetPoint(poly.s,
                                polyEdge, parentHyperplane);
                        Vector3f pt2 = PolygonOfPlanes.exactGetPoint(poly.s,
                                parentHyperplane, oHyperplane);
                        Vector3f pt3 = PolygonOfPlanes.exactGetPoint(p,
                                oHyperplane, parentHyperplane);
                        if ((pt1 != null) && (pt3 != null)) {
                            if (pt1.equals(pt3) && !(polyEdge instanceof Plane)) {
                                edge2Replace = polyEdge;
                                break;
                            }
                        }
                    }
                }
                if (edge2Replace != null) {
                    int idx = poly.bounds.indexOf(edge2Replace);
                    Plane nEdge = edge2Replace.copySelf();
                }
            }
            return edge2Replace != null;
        }
    }

    /**
     * Tries splitParentEdges on root and then on each internal child, one level deep only,
     * stopping at the first true result. A cell root gives false.
     */
    boolean doSubtree(final BSPNode root, final Plane a,
            final Plane b, final Plane c) {
        boolean result = false;
        if (!root.isCell()) {
            result = root.splitParentEdges(a, b, c);
            if (!result && !root.outside.isCell()) {
                result = root.outside.splitParentEdges(a, b, c);
            }
            if (!result && !root.inside.isCell()) {
                result = root.inside.splitParentEdges(a, b, c);
            }
        }
        return result;
    }

    public boolean splitParentEdges3(final Plane p, final Plane oHyperplane,
            final Plane parentHyperplane) {

        if (p != null) {
            // p == null to test against parent.
            Plane edge2Replace = null;
            // Check all same faces of this node to see if any have
            // an edge needing to be split by the oHyperplane.
            for (PolygonOfPlanes poly : same) {
                for (Plane polyEdge : poly.bounds) {

                    Vector3f pt1 = PolygonOfPlanes.exactGetPoint(poly.s,
                            polyEdge, parentHyperplane);
                    Vector3f pt2 = PolygonOfPlanes.exactGetPoint(poly.s,
                            parentHyperplane, oHyperplane);
                    Vector3f pt3 = PolygonOfPlanes.exactGetPoint(p,
                            oHyperplane, parentHyperplane);
                    if ((pt1 != null) && (pt3 != null)) {
                        if (pt1.equals(pt3) && !(polyEdge instanceof Plane)) {
                            edge2Replace = polyEdge;
                            break;
                        }
                    }
                }
                if (edge2Replace != null) {
                    int idx = poly.bounds.indexOf(edge2Replace);
                    Plane nEdge = edge2Replace.copySelf();
                }
            }
            return edge2Replace != null;
        } else if (parent != null) {
            // Check bounds of this node
            for (PolygonOfPlanes poly : same) {
                // When p is null, each pair of consecutive bounds on a same face is traced through
                // the ancestors. lower is the nearest ancestor lying on either bound, and upper is
                // the next one above it.
                for (int idx = 0; idx < poly.bounds.size(); ++idx) {
                    Plane polyEdge = poly.bounds.get(idx);
                    Plane polyEdge2 = poly.bounds.get((idx + 1)
                            % poly.bounds.size());
                    if (polyEdge instanceof Plane
                            && polyEdge2 instanceof Plane) {
                        // Find lower parent plane
                        // that passed thru point of intersection
                        BSPNode lower = this;
                        // The climb expects an ancestor on one of the two bound planes to exist.
                        // It reads lower.parent without a null test.
                        boolean found = false;
                        do {
                            lower = lower.parent;
                            if (lower.h.equals(polyEdge)
                                    || lower.h.equals(polyEdge2)) {
                                found = true;
                            }
                        } while (!found);
                        // Find upper parent plane
                        // that passed thru point of intersection
                        found = false;
                        // isOutsideChild is read before upper moves, so it ends up telling which
                        // child of the final upper the path came through.
                        BSPNode upper = lower;
                        boolean isOutsideChild = false;
                        do {
                            isOutsideChild = upper.parent.outside == upper;
                            upper = upper.parent;
                            if (upper.h.equals(polyEdge)
                                    || upper.h.equals(polyEdge2)) {
                                found = true;
                            }
                        } while (!found);
                        // Look for a split on the lower plane
                        found = false;
                        // The swap leaves polyEdge2 holding lower's plane, which is what
                        // splitParentEdges takes as its parent plane.
                        if (lower.h.equals(polyEdge)) {
                            final Plane tmp = polyEdge2;
                            polyEdge2 = polyEdge;
                            polyEdge = tmp;
                        }
                        found = upper.splitParentEdges(polyEdge, poly.s,
                                polyEdge2);
                        if (!found) {
                            // LOOK FOR SPLIT IN OPPOSITE CHILD
                            final BSPNode subtree = (isOutsideChild) ? upper.inside
                                    : upper.outside;
                            // The subtree searched is the child of upper the path did not come
                            // through.
                            found = doSubtree(subtree, polyEdge, poly.s,
                                    polyEdge2);
                        }
                        if (found) return true;
                    } else {
                        if (polyEdge instanceof Plane) {
                            boolean found = false;
                            BSPNode lower = this;
                            boolean isOutsideChild = false;
                            do {
                                isOutsideChild = lower.parent.outside == lower;
                                lower = lower.parent;
                                if (lower.h.equals(polyEdge)) {
                                    found = true;
                                }
                            } while (!found);
                            found = lower.splitParentEdges(polyEdge, poly.s,
                                    polyEdge2);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param subHP -
     *            sub-hyperplane to be split by this subtree
     * @param insideSubHPs -
     *            list of subHPs to be set for descendants of inside child
     * @param outsideSubHPs -
     *            list of subHPs to be set for descendants of outside child
     */
    public int[] split(PolygonOfPlanes subHP,
            ArrayList<PolygonOfPlanes> insideSubHPs,
            ArrayList<PolygonOfPlanes> outsideSubHPs) {

        // Pushes subHP down the tree, and each piece reaching a cell goes to the caller's list for
        // that cell's slot under its parent. Returns {pieces in inside slots, pieces in outside
        // slots}. Because splitAlways is fixed true, the two list variables alias the caller's
        // lists and the guarded blocks never run.
        final boolean splitAlways = true;

        ArrayList<EdgeOfPlanes> boundaryEdgesTmp = new ArrayList();

        final ArrayList<PolygonOfPlanes> insideSubHPs2;
        final ArrayList<PolygonOfPlanes> outsideSubHPs2;
        if (splitAlways) {
            insideSubHPs2 = insideSubHPs;
            outsideSubHPs2 = outsideSubHPs;
        } else {
            insideSubHPs2 = new ArrayList();
            outsideSubHPs2 = new ArrayList();
        }
        int in_out_Polys[] = new int[] { 0, 0 };
        // Only pieces [0] and [1] are followed, and each one is counted in its child subtree.
        if (!isCell()) {
            PolygonOfPlanes[] in_out_on = subHP.split(this.h,
                    boundaryEdgesTmp);
            // Update inside node
            if (in_out_on[0] != null) {
                int in_out_child[] = inside.split(in_out_on[0], insideSubHPs2,
                        outsideSubHPs2);
                in_out_Polys[0] += in_out_child[0];
                in_out_Polys[1] += in_out_child[1];
                if (!splitAlways) {
                    if (in_out_child[0] == 0) {
                        outsideSubHPs.add(in_out_on[0]);
                    } else if (in_out_child[1] == 0) {
                        insideSubHPs.add(in_out_on[0]);
                    } else {
                        insideSubHPs.addAll(insideSubHPs2);
                        outsideSubHPs.addAll(outsideSubHPs2);
                    }
                }
            }
            // Update outside node
            if (in_out_on[1] != null) {
                int in_out_child[] = outside.split(in_out_on[1],
                        insideSubHPs2, outsideSubHPs2);
                in_out_Polys[0] += in_out_child[0];
                in_out_Polys[1] += in_out_child[1];
                if (!splitAlways) {
                    if (in_out_child[0] == 0) {
                        outsideSubHPs.add(in_out_on[1]);
                    } else if (in_out_child[1] == 0) {
                        insideSubHPs.add(in_out_on[1]);
                    } else {
                        insideSubHPs.addAll(insideSubHPs2);
                        outsideSubHPs.addAll(outsideSubHPs2);
                    }
                }
            }

            // Edges from cutting by this plane are kept only when pieces landed on both sides. For
            // example, child totals {2,0} and {0,1} give {2,1} and are recorded, while {3,0} is
            // not.
            if ((in_out_Polys[0] != 0) && (in_out_Polys[1] != 0)) {
                boundaryEdgeList.addAll(boundaryEdgesTmp);
            }
        } else {// Leaf Cell
            // The slot under the parent decides the list, not insideCell, and a cell reached here
            // must have a parent.
            if (parent.outside == this) {
                outsideSubHPs.add(subHP);
                in_out_Polys[1]++;
            } else if (parent.inside == this) {
                insideSubHPs.add(subHP);
                in_out_Polys[0]++;
            }
        }
        return in_out_Polys;
    }

    /**
     * Pushes a polygon down the tree. Pieces reaching outside-slot cells are collected, and pieces
     * reaching inside-slot cells are counted as deleted and returned. A null piece ends that
     * branch.
     */
    public int chopOffMinus(PolygonOfPlanes subHP,
            ArrayList<PolygonOfPlanes> choppedSubHPs) {

        final boolean splitAlways = true;

        int deletedPolys = 0;
        if (subHP != null) {
            if (!isCell()) {
                PolygonOfPlanes[] in_out_on = subHP.split(this.h);
                // Update inside node
                deletedPolys += inside.chopOffMinus(in_out_on[0], choppedSubHPs);
                // Update outside node
                deletedPolys += outside.chopOffMinus(in_out_on[1],
                        choppedSubHPs);
                // When the polygon lies on this node's plane, the whole polygon given to this call
                // is collected as well.
                if (in_out_on[2] != null) choppedSubHPs.add(subHP);
            } else {// Leaf Cell
                if (parent.outside == this) {
                    choppedSubHPs.add(subHP);
                } else {
                    deletedPolys++;
                }
            }
        }
        return deletedPolys;
    }

    /**
     * Mirror of chopOffMinus: pieces reaching inside-slot cells are collected, and pieces reaching
     * outside-slot cells are counted as deleted.
     */
    public int chopOffPlus(PolygonOfPlanes subHP,
            ArrayList<PolygonOfPlanes> choppedSubHPs) {

        int deletedPolys = 0;
        if (subHP != null) {
            if (!isCell()) {
                PolygonOfPlanes[] in_out_on = subHP.split(this.h);
                // Update inside node
                deletedPolys += inside.chopOffPlus(in_out_on[0], choppedSubHPs);
                // Update outside node
                deletedPolys += outside.chopOffPlus(in_out_on[1], choppedSubHPs);
                if (in_out_on[2] != null) choppedSubHPs.add(subHP);
            } else {// Leaf node
                if (parent.inside == this) {
                    choppedSubHPs.add(subHP);
                } else {
                    deletedPolys++;
                }
            }
        }
        return deletedPolys;
    }

    /**
     * Climbs from this node until a plane passes through the point where the three planes meet.
     * The list therefore holds that nearest node, or is empty when no plane does.
     */
    ArrayList<BSPNode> coincidentToParentSubHP(Plane[] ptOf3Planes) {
        ArrayList<BSPNode> nodeList = new ArrayList();
        if (Plane.exactOrientation(this.h, ptOf3Planes[0], ptOf3Planes[1],
                ptOf3Planes[2]) == 0) {
            nodeList.add(this);
        } else if (parent != null) {
            nodeList.addAll(parent.coincidentToParentSubHP(ptOf3Planes));
        }
        return nodeList;
    }

    /**
     * Preorder gather of faces on the nodes' own planes, inside subtree before outside. Cells add
     * nothing.
     */
    ArrayList<PolygonOfPlanes> getSameFaces() {

        ArrayList<PolygonOfPlanes> sameFaces = new ArrayList();
        if (!isCell()) {
            sameFaces.addAll(this.same);
            sameFaces.addAll(inside.getSameFaces());
            sameFaces.addAll(outside.getSameFaces());
        }
        return sameFaces;
    }

    /**
     * Same traversal as getSameFaces, over opposite faces.
     */
    ArrayList<PolygonOfPlanes> getOppositeFaces() {

        ArrayList<PolygonOfPlanes> oppositeFaces = new ArrayList();
        if (!isCell()) {
            oppositeFaces.addAll(this.opposite);
            oppositeFaces.addAll(inside.getOppositeFaces());
            oppositeFaces.addAll(outside.getOppositeFaces());
        }
        return oppositeFaces;
    }

    /**
     * Recurses through all internal nodes and splits the same/opposite faces
     * by the given tree, keeping only the inside or outside parts.
     * 
     * @param tree
     * @param keepInside
     */

    void splitFaces(BSPNode tree, final boolean keepInside) {

        // Each face is classified by tree.split, where the slot of the reached cell decides the
        // side. The node's lists are then replaced, not appended to.
        if (!isCell()) {
            ArrayList<PolygonOfPlanes> insideFaces = new ArrayList();
            ArrayList<PolygonOfPlanes> outsideFaces = new ArrayList();
            for (PolygonOfPlanes face : same) {
                tree.split(face, insideFaces, outsideFaces);
            }
            if (keepInside) {
                same = insideFaces;
            } else {
                same = outsideFaces;
            }
            insideFaces = new ArrayList();
            outsideFaces = new ArrayList();
            for (PolygonOfPlanes face : opposite) {
                tree.split(face, insideFaces, outsideFaces);
            }
            if (keepInside) {
                opposite = insideFaces;
            } else {
                opposite = outsideFaces;
            }

            inside.splitFaces(tree, keepInside);
            outside.splitFaces(tree, keepInside);
        }
    }

    /**
     * Recurses through all internal nodes and splits the same/opposite faces
     * by the given tree, returning a copy that keeps only the inside or
     * outside parts.
     * 
     * @param tree
     * @param keepInside
     */

    BSPNode splitFaces2(BSPNode tree, final boolean keepInside) {

        // Builds a new tree with the kept faces, leaving this tree untouched. The new internal
        // nodes come from the Plane constructor, so they carry no sub-hyperplane until
        // computeSubHyperplanes runs.
        if (!isCell()) {
            ArrayList<PolygonOfPlanes> insideFaces = new ArrayList();
            ArrayList<PolygonOfPlanes> outsideFaces = new ArrayList();
            for (PolygonOfPlanes face : same) {
                tree.split(face, insideFaces, outsideFaces);
            }
            final ArrayList<PolygonOfPlanes> nSame;
            if (keepInside) {
                nSame = insideFaces;
            } else {
                nSame = outsideFaces;
            }
            insideFaces = new ArrayList();
            outsideFaces = new ArrayList();
            for (PolygonOfPlanes face : opposite) {
                tree.split(face, insideFaces, outsideFaces);
            }
            final ArrayList<PolygonOfPlanes> nOpposite;
            if (keepInside) {
                nOpposite = insideFaces;
            } else {
                nOpposite = outsideFaces;
            }
            // Children are rebuilt first, so the new node's constructor can point their parent
            // links at it.
            final BSPNode nI = inside.splitFaces2(tree, keepInside);
            final BSPNode nO = outside.splitFaces2(tree, keepInside);
            // clone this node
            return new BSPNode(h.copySelf(), nO, nI, nSame, nOpposite);
        }
        // Leaves are copied through copySelf, so they keep their own insideCell classification.
        return copySelf();
    }

    /**
     * For every pair of same faces, collects the planes they share. For each shared plane it
     * computes a sub-hyperplane by swapping it in as h for the duration of the call. The node
     * itself is returned.
     */
    BSPNode splitCoplanarPolygons(BoundingBox bb) {

        BSPNode newTree = this;
        if (!isCell()) {
            if (same.size() + opposite.size() > 1) {
                Plane p = null;
                ArrayList<Plane> sharedPlanes = new ArrayList();
                for (int polyIdx = 0; polyIdx < same.size(); ++polyIdx) {
                    PolygonOfPlanes poly1 = same.get(polyIdx);
                    for (int polyIdx2 = polyIdx + 1; polyIdx2 < same.size(); ++polyIdx2) {
                        PolygonOfPlanes poly2 = same.get(polyIdx2);
                        sharedPlanes.addAll(poly1.getSharedPlanes(poly2));
                    }
                }
                if (!sharedPlanes.isEmpty()) {
                    for (Plane splitPlane : sharedPlanes) {
                        System.out.println("Need to split node " + toString()
                                + " along plane " + splitPlane);
                        // getSubHyperplane reads h, so the swap makes it clip on the shared plane.
                        // Restoring h afterwards keeps the node on its own plane.
                        final Plane tmp = h;
                        h = splitPlane;
                        PolygonOfPlanes subHP = getSubHyperplane(bb);
                        h = tmp;
                    }
                }
            }
        }
        return newTree;
    }

    /**
     * The point is given as the meeting of three planes. The answer is the side of the last plane
     * reached before a cell, not the cell's insideCell value. The first plane passing through the
     * point yields COINCIDENT, and the method must start at an internal node.
     */
    Plane.Orientation orientation(Plane[] pointAs3Planes) {
        Plane.Orientation status = (Plane.orientation(pointAs3Planes[0],
                pointAs3Planes[1], pointAs3Planes[2], h));
        if (status == Plane.Orientation.INSIDE) {
            if (!inside.isCell()) {
                return inside.orientation(pointAs3Planes);
            } else {
                return Plane.Orientation.INSIDE;
            }
        } else if (status == Plane.Orientation.OUTSIDE) {
            if (!outside.isCell()) {
                return outside.orientation(pointAs3Planes);
            } else {
                return Plane.Orientation.OUTSIDE;
            }
        } else if (status == Plane.Orientation.COINCIDENT) {
            // Coincidence cannot be resolved, so return status.
            return Plane.Orientation.COINCIDENT;
        } else {
            System.out.println("ERROR!");
            return Plane.Orientation.ERROR;
        }
    }

    /**
     * Same descent as the three-plane form, but for an explicit point tested with h.orientation.
     */
    Plane.Orientation orientation(Vector3f p) {
        Plane.Orientation status = (h.orientation(p));
        if (status == Plane.Orientation.INSIDE) {
            if (!inside.isCell()) {
                return inside.orientation(p);
            } else {
                return Plane.Orientation.INSIDE;
            }
        } else if (status == Plane.Orientation.OUTSIDE) {
            if (!outside.isCell()) {
                return outside.orientation(p);
            } else {
                return Plane.Orientation.OUTSIDE;
            }
        } else if (status == Plane.Orientation.COINCIDENT) {
            // Coincidence cannot be resolved, so return status.
            return Plane.Orientation.COINCIDENT;
        } else {
            System.out.println("ERROR!");
            return Plane.Orientation.ERROR;
        }
    }

    /**
     * Preorder, the parent before its children. A node that already has a sub-hyperplane stops the
     * recursion, so its descendants are skipped even if theirs are missing.
     */
    protected void computeSubHyperplanes(BoundingBox bb) {

        if (!isCell()) {
            if (subHyperplane == null) {
                generateSubHyperplane(bb);
                inside.computeSubHyperplanes(bb);
                outside.computeSubHyperplanes(bb);
            }
        }
    }

    /**
     * Entry point: starts with no parent, and the first merged node becomes the root that is
     * returned.
     */
    public BSPNode merge(BSPNode tree, final LeafMerger leafMerger,
            final BoundingBox bb) {

        return merge(tree, leafMerger, null, bb, false);
    }

    BSPNode merge(BSPNode tree, final LeafMerger leafMerger,
            final BSPNode parentTree, final BoundingBox bb,
            final boolean isPlusChild) {

        // Once either side is a cell, the LeafMerger decides the result and attaches it under
        // parentTree.
        if (isCell()) {
            return leafMerger.merge(this, tree, parentTree, isPlusChild, true);
        } else if (tree.isCell()) {
            return leafMerger.merge(tree, this, parentTree, isPlusChild, false);
        }

        // Both trees need sub-hyperplanes here. split reads the argument's, and this node's is the
        // splitter.
        if (subHyperplane == null || tree.subHyperplane == null) {
            System.out.println("ERROR: UNEXPECTED NULL SUBHP IN TREE");
        }
        // Rebuilds the argument tree so its root lies on this node's sub-hyperplane. Its two
        // subtrees then cover the same half-spaces as this node's children.
        BSPNode merged = tree.split(subHyperplane);

        // The merged node is hung under its parent before recursing, so ancestor walks in
        // insertInTree and getSubHyperplane below see the full chain.
        if (parentTree != null) {
            merged.parent = parentTree;
            if (isPlusChild) {
                parentTree.outside = merged;
            } else {
                parentTree.inside = merged;
            }
        }

        // The child results are not stored here. Each recursive call, or the LeafMerger, places
        // its result into merged's slot through parentTree.
        outside.merge(merged.outside, leafMerger, merged, bb, true);
        inside.merge(merged.inside, leafMerger, merged, bb, false);

        // Condensing waits until both children are final. The sub-hyperplane is then recomputed
        // against the new ancestors, unless condensing turned the node into a cell.
        merged.condense();

        if (merged.subHyperplane != null) {
            merged.subHyperplane = merged.getSubHyperplane(bb);
        }

        return merged;
    }

    public static class UnionMerger implements LeafMerger {

        public UnionMerger() {
        }

        /**
         * An inside cell wins, since anything joined with inside is inside. Otherwise the other
         * subtree is kept as it is.
         */
        public BSPNode merge(final BSPNode leaf, BSPNode tree,
                final BSPNode parentTree, final boolean isPlusChild,
                final boolean leafFromInstance) {
            if (leaf.isInsideCell()) {
                leaf.insertInTree(parentTree, isPlusChild);
                return leaf;
            } else {
                tree.insertInTree(parentTree, isPlusChild);
                return tree;
            }
        }
    }

    public static class IntersectionMerger implements LeafMerger {

        public IntersectionMerger() {
        }

        /**
         * An inside cell defers to the other subtree. An outside cell wins, since nothing
         * intersected with outside remains.
         */
        public BSPNode merge(final BSPNode leaf, BSPNode tree,
                final BSPNode parentTree, final boolean isPlusChild,
                final boolean leafFromInstance) {
            if (leaf.isInsideCell()) {
                tree.insertInTree(parentTree, isPlusChild);
                return tree;
            } else {
                leaf.insertInTree(parentTree, isPlusChild);
                return leaf;
            }
        }
    }

    private class DifferenceMerger implements LeafMerger {

        DifferenceMerger() {
        }

        /**
         * Keeps what is in this tree but not in the argument. If this tree's side is an inside
         * cell, the result is the complement of the argument's subtree. If the argument's side is
         * an inside cell, the complement is an outside cell. When the leaf is outside, this tree's
         * side is kept.
         */
        public BSPNode merge(final BSPNode leaf, BSPNode tree,
                final BSPNode parentTree, final boolean isPlusChild,
                final boolean leafFromInstance) {
            if (leaf.isInsideCell()) {
                BSPNode argTree = recurseComplement(leafFromInstance ? tree
                        : leaf);
                argTree.insertInTree(parentTree, isPlusChild);
                return argTree;
            } else {
                BSPNode instanceTree = leafFromInstance ? leaf : tree;
                instanceTree.insertInTree(parentTree, isPlusChild);
                return instanceTree;
            }
        }
    }

    /**
     * Builds a new tree with every cell's class swapped and every sub-hyperplane copied and
     * flipped. The old inside subtree goes to the new outside slot and the old outside subtree to
     * the new inside slot. Internal nodes need a sub-hyperplane.
     */
    public static BSPNode recurseComplement(BSPNode node) {
        if (node.isCell()) {
            return new BSPNode(node.isInsideCell() ? Boolean.FALSE
                    : Boolean.TRUE);
        } else {
            PolygonOfPlanes newSubHp = node.subHyperplane.copySelf();
            newSubHp.flip();
            return new BSPNode(newSubHp, recurseComplement(node.inside),
                    recurseComplement(node.outside), null, null);
        }
    }

    /**
     * Links this node into the given slot, then clips its sub-hyperplane by every ancestor,
     * keeping the side of the path. The same plane trims both subtrees' sub-hyperplanes. Ancestors
     * must carry sub-hyperplanes, because their planes are read from them.
     */
    public void insertInTree(BSPNode parentTree, boolean isPlusChild) {
        this.parent = parentTree;
        if (parentTree != null) {
            if (isPlusChild) {
                parentTree.outside = this;
            } else {
                parentTree.inside = this;
            }
        }

        if (this.subHyperplane != null) {
            BSPNode tree = this;
            while (tree.parent != null) {
                Plane hyperplane = tree.parent.subHyperplane.getHyperplane();
                if (tree == tree.parent.outside) {
                    this.subHyperplane = this.subHyperplane.split(hyperplane,
                            this.boundaryEdgeList)[1];
                    outside.chopOffMinus(hyperplane);
                    inside.chopOffMinus(hyperplane);
                } else {
                    this.subHyperplane = this.subHyperplane.split(hyperplane,
                            this.boundaryEdgeList)[0];
                    outside.chopOffPlus(hyperplane);
                    inside.chopOffPlus(hyperplane);
                }
                tree = tree.parent;
            }
            // Condensing runs only when this node had a sub-hyperplane. A cell inserted here is
            // linked and left as is.
            condense();
        }
    }

    /**
     * Re-inserts every same and opposite face of the given subtree into this tree, visiting the
     * node, then its inside subtree, then its outside subtree. Cells are skipped.
     */
    void insert(final BSPNode node) {

        if (node.isCell()) return;
        for (PolygonOfPlanes face : node.same) {
            insert(face);
        }
        for (PolygonOfPlanes face : node.opposite) {
            insert(face);

        }
        insert(node.inside);
        insert(node.outside);
    }

    /**
     * Pushes a face down the tree. A coincident face is stored at this node. A piece that reaches
     * a cell grows a new node on the face's plane, keeping the old cell on the side it came from:
     * reached through inside, a new outside cell goes on its outside; reached through outside, a
     * new inside cell goes on its inside.
     */
    void insert(final PolygonOfPlanes face) {

        // This node must be internal. Edges cut by h are recorded on the node.
        Plane clippingPlane = h;
        PolygonOfPlanes[] in_out_on = face.split(clippingPlane,
                boundaryEdgeList);

        // The coincident test comes first, so a face on h is stored whole, and pieces [0] and [1]
        // are then ignored.
        if (in_out_on[2] != null) {
            addFace(face);
        } else {
            // Insert into inside descendants
            if (in_out_on[0] != null) {
                if (!inside.isCell()) {
                    inside.insert(in_out_on[0]);
                } else {
                    // The new node takes the face's own plane, and only the piece on this side of
                    // h is stored on it.
                    BSPNode nNode = new BSPNode(face.s.a, face.s.b, face.s.c,
                            face.s.d);
                    BSPNode tmp = inside;
                    inside = nNode;
                    nNode.parent = this;
                    nNode.inside = tmp;
                    nNode.outside = BSPNode.newOutsideCell();
                    nNode.outside.parent = nNode;
                    tmp.parent = nNode;
                    nNode.addFace(in_out_on[0]);
                }
            }
            // Insert into outside descendants
            if (in_out_on[1] != null) {
                if (!outside.isCell()) {
                    outside.insert(in_out_on[1]);
                } else {
                    BSPNode nNode = new BSPNode(face.s.a, face.s.b, face.s.c,
                            face.s.d);
                    BSPNode tmp = outside;
                    outside = nNode;
                    nNode.parent = this;
                    nNode.outside = tmp;
                    nNode.inside = BSPNode.newInsideCell();
                    nNode.inside.parent = nNode;
                    tmp.parent = nNode;
                    nNode.addFace(in_out_on[1]);
                }
            }
        }
    }

    /**
     * Returns a new tree equivalent to this one but rooted on sub's plane, with its subtrees
     * describing the regions on each side of sub. For a cell, both children get this cell's
     * classification.
     */
    BSPNode split(PolygonOfPlanes sub) {
        if (isCell()) {
            return new BSPNode(sub, copySelf(), new BSPNode(insideCell), null,
                    null);
        }

        // Internal nodes need a sub-hyperplane, because it is split by sub's plane below.
        if (this.subHyperplane == null) {
            System.out.println("ERROR: UNEXPECTED NULL SUBHP IN TREE");
        }
        PolygonOfPlanes[] in_out_on = sub.split(h, boundaryEdgeList);
        // Case where sub lies wholly outside h: only the outside subtree is rebuilt around sub. A
        // copy of this node, with the rebuilt part as its outside, is placed under whichever side
        // of sub its sub-hyperplane reaches.
        if (in_out_on[0] == null && in_out_on[1] != null) {
            // Update outside child, no plus child creation needed.
            BSPNode split = outside.split(sub);
            split.boundaryEdgeList.addAll(this.boundaryEdgeList);

            // Reinsert a copy of this node below split
            PolygonOfPlanes[] in_out_on2 = subHyperplane.split(sub
                    .getHyperplane());
            // If this node's sub-hyperplane has an outside piece relative to sub, the copy goes in
            // the outside slot; otherwise it goes in the inside slot.
            if (in_out_on2[1] != null) {
                split.outside = new BSPNode(subHyperplane.copySelf(),
                        split.outside, inside.copySelf(), this.same,
                        this.opposite);
                split.outside.condense();
                split.outside.parent = split;
            } else {
                split.inside = new BSPNode(subHyperplane.copySelf(),
                        split.inside, inside.copySelf(), this.same,
                        this.opposite);
                split.inside.condense();
                split.inside.parent = split;
            }
            return split;
        } else if (in_out_on[0] != null && in_out_on[1] == null) {
            // Update inside child, no plus child creation needed.
            BSPNode split = inside.split(sub);
            // Mirror case: sub lies wholly inside h, so only the inside subtree is rebuilt and the
            // copy keeps a copy of the outside subtree.
            split.boundaryEdgeList.addAll(this.boundaryEdgeList);

            // Reinsert a copy of this node below split
            PolygonOfPlanes[] in_out_on2 = subHyperplane.split(sub
                    .getHyperplane());
            if (in_out_on2[1] != null) {
                split.outside = new BSPNode(subHyperplane.copySelf(),
                        outside.copySelf(), split.outside, this.same,
                        this.opposite);
                split.outside.condense();
                split.outside.parent = split;
            } else {
                split.inside = new BSPNode(subHyperplane.copySelf(),
                        outside.copySelf(), split.inside, this.same,
                        this.opposite);
                split.inside.condense();
                split.inside.parent = split;
            }
            return split;
        } else if (in_out_on[0] != null && in_out_on[1] != null) {
            // Insert node along edgeList.
            ArrayList<EdgeOfPlanes> boundaryPts2 = new ArrayList();
            // Case where sub crosses h: this node's sub-hyperplane is cut by sub's plane, and both
            // child subtrees are rebuilt around their pieces of sub.
            PolygonOfPlanes[] in_out_on2 = subHyperplane.split(sub
                    .getHyperplane(), boundaryPts2);
            BSPNode split = new BSPNode(sub, outside.split(in_out_on[1]),
                    inside.split(in_out_on[0]), null, null);
            split.boundaryEdgeList.addAll(boundaryPts2);
            // The two child roots are relabelled onto this node's plane h, each taking the piece
            // of the old sub-hyperplane on its side of sub.
            split.outside.subHyperplane = in_out_on2[1];
            split.outside.h = h;
            split.outside.boundaryEdgeList.addAll(boundaryEdgeList);

            split.inside.subHyperplane = in_out_on2[0];
            split.inside.h = h;
            split.inside.boundaryEdgeList.addAll(boundaryEdgeList);

            // Faces on h are shared out by the side of sub's plane they lie on. A face crossing
            // sub feeds both children.
            for (PolygonOfPlanes face : this.same) {
                PolygonOfPlanes[] in_out_on3 = face.split(sub.getHyperplane());
                if (in_out_on3[0] != null) {
                    split.inside.addFace(in_out_on3[0]);
                }
                if (in_out_on3[1] != null) {
                    split.outside.addFace(in_out_on3[1]);
                }
            }
            for (PolygonOfPlanes face : this.opposite) {
                PolygonOfPlanes[] in_out_on3 = face.split(sub.getHyperplane());
                if (in_out_on3[0] != null) {
                    split.inside.addFace(in_out_on3[0]);
                }
                if (in_out_on3[1] != null) {
                    split.outside.addFace(in_out_on3[1]);
                }
            }
            // Link together split.outside and split.inside
            BSPNode tmp = split.outside.inside;
            // After relabelling, split.outside.inside holds the outside subtree's part inside sub,
            // while that slot should hold the inside subtree's part outside sub, found at
            // split.inside.outside. Exchanging them puts each region under the right pair of
            // sides.
            split.outside.inside = split.inside.outside;
            split.inside.outside = tmp;
            split.outside.outside.parent = split.outside;
            split.outside.inside.parent = split.outside;
            split.inside.outside.parent = split.inside;
            split.inside.inside.parent = split.inside;
            // Relinking can leave a node with two equal cells, so both children are condensed.
            split.outside.condense();
            split.inside.condense();
            return split;
        }
        // When sub lies on h, the children are copied. They are swapped when sub faces the other
        // way, so each still lies on the matching side of the new plane.
        if (in_out_on[2] != null) {
            System.out.println("Same orientation not supported!");
            if (Plane.coincidentOrientation(sub.getHyperplane(), h)) // same orientation
                return new BSPNode(sub, outside.copySelf(), inside.copySelf(),
                        this.same, this.opposite);
            else // opposite orientation
                return new BSPNode(sub, inside.copySelf(), outside.copySelf(),
                        this.same, this.opposite);
        }
        // Any other combination of pieces ends with null, and callers such as merge would then
        // fail on it.
        System.out.println("ERROR!");
        return null;
    }

    /**
     * A face whose plane is oriented like h goes to same, and any other face to opposite.
     */
    void addFace(PolygonOfPlanes face) {
        if (Plane.coincidentOrientation(face.s, h)) {
            same.add(face);
        } else {
            opposite.add(face);
        }
    }

    // ============================================
    // Generate a list of all the polygons in the tree
    // Iterate through the list and generate PolygonOfPoints
    // for each hyperplane intersection.
    // Insert all PolygonOfPoints into a list
    public ArrayList<PolygonOfPoints> getSurface(BoundingBox bb) {
        // Point polygons of this node's rebuilt surface come first, followed by those of the
        // inside subtree and then the outside subtree. Faces whose getBRep gives null are skipped.
        if (isCell()) {
            return new ArrayList();
        } else {
            final ArrayList<PolygonOfPoints> bRepFaces = new ArrayList();
            // findPolygons
            ArrayList<PolygonOfPlanes> planePolys = reconstructBRep(bb, true);

            // Generate boundary representation from polygonsOfPlanes
            for (PolygonOfPlanes face : planePolys) {
                PolygonOfPoints[] polys = face.getBRep();
                if (polys != null) {
                    bRepFaces.addAll(Arrays.asList(polys));
                }
            }

            // Recurse into the child subtrees
            bRepFaces.addAll(inside.getSurface(bb));
            bRepFaces.addAll(outside.getSurface(bb));
            return bRepFaces;
        }
    }

    /**
     * Same traversal as getSurface, but returns the plane-bounded polygons without converting
     * them.
     */
    public ArrayList<PolygonOfPlanes> getSurfacePolygons(BoundingBox bb) {
        if (isCell()) {
            return new ArrayList();
        } else {
            // findPolygons
            ArrayList<PolygonOfPlanes> planePolys = reconstructBRep(bb, true);
            planePolys.addAll(inside.getSurfacePolygons(bb));
            planePolys.addAll(outside.getSurfacePolygons(bb));
            return planePolys;
        }
    }

    // Reconstruct BRep.==========================================
    // Adds the BRep faces of this node's same/opposite
    // faces to a list
    ArrayList<PolygonOfPoints> reconstructBRep() {

        // Only this node's own faces are converted, with no recursion and no clipping against the
        // tree.
        BSPNode node = this;
        final ArrayList<PolygonOfPoints> bRepFaces = new ArrayList();
        // Generate boundary representation from polygonsOfPlanes
        for (PolygonOfPlanes face : node.same) {
            PolygonOfPoints[] polys = face.getBRep();
            if (polys != null) {
                bRepFaces.addAll(Arrays.asList(polys));
            }
        }
        for (PolygonOfPlanes face : node.opposite) {
            PolygonOfPoints[] polys = face.getBRep();
            if (polys != null) {
                bRepFaces.addAll(Arrays.asList(polys));
            }
        }
        return bRepFaces;
    }

    /**
     * Produces slot, class letter and, for internal nodes, the plane and face counts. For example,
     * a root internal node reads "Root 0 Plane ( 1.0, 0.0, 0.0, -2.0 ) 2 same 0 opposite", and a
     * cell in an inside slot reads "Inside F Cell node".
     */
    public String toString() {
        String text = "";
        if (parent == null) {
            text += "Root ";
        } else {
            if (this == parent.inside) {
                text += "Inside ";
            } else {
                text += "Outside ";
            }
        }
        // T and F come from insideCell, and 0 marks null, as on internal nodes.
        text += (insideCell == null) ? "0 " : ((insideCell.booleanValue()) ? "T "
                : "F ");
        if (isCell()) {
            text += String.format("Cell node");
        } else {
            text += String.format("Plane ( %2.1f, %2.1f, %2.1f, %2.1f ) ",
                    h.a, h.b, h.c, h.d);
            text += String.format("%d same %d opposite", same.size(), opposite
                    .size());
        }
        return text;
    }
}
