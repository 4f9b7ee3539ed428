package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class POP_Node {
    private final static boolean CONDENSE_TREE = true;
    POP_Node parent = null;
    POP_Node inside = null;
    POP_Node outside = null;

    POP_PileOfPlanes.Plane2 h = null;
    ArrayList<POP_PolygonElement> same = null;

    PolygonOfPlanes subHyperplane = null;
    Boolean insideCell = null;

    public POP_Node(Boolean insideCell) {
        this.insideCell = insideCell;
    }


    /**
     * Copies the given face list so later edits to this.same never touch the caller's list, and
     * re-parents both children to this node so upward walks through parent stay consistent.
     */
    public POP_Node(POP_PileOfPlanes.Plane2 myH, POP_Node outside, POP_Node inside, ArrayList same) {
        this.same = new ArrayList<POP_PolygonElement>();
        if(same != null)
            this.same.addAll(same);

        this.subHyperplane = null;
        this.h = myH;
        this.outside = outside;
        this.inside = inside;

        if(this.outside != null)
            this.outside.parent = this;
        if(this.inside != null )
            this.inside.parent = this;
    }


    public POP_Node(POP_PileOfPlanes.Plane2 p) {

        this.h = p;
        this.same = new ArrayList<POP_PolygonElement>();
    }

    static POP_Node newInsideCell(){
        return new POP_Node(true);
    }

    static POP_Node newOutsideCell(){
        return new POP_Node(false);
    }

    boolean isInsideCell(){
        return insideCell==null ? false : insideCell.booleanValue();
    }

    /**
     * Deep copy of the subtree. A leaf's kind comes from its own insideCell.
     */
    public POP_Node copySelf()
    {
        ArrayList<PPT_PolygonElement> opposite = null;
        if (this.isCell()) {
            //test if this copy node is inside or outside
            if (!this.isInsideCell()) {
                return newOutsideCell();
            } else {
                return newInsideCell();
            }
        } else {
            // Faces in same are shared with the original, since only the list holding them is new.
            POP_Node clone = new POP_Node(this.h, this.outside.copySelf(), this.inside.copySelf(), same);
            return clone;
        }
    }
    public boolean isCell() {
        return this.h == null;
    }

    protected ArrayList<POP_PolygonElement> getFaces(POP_Node node){
        ArrayList<POP_PolygonElement> faces = new ArrayList<POP_PolygonElement>();
        if (!node.isCell()) {
            faces.addAll(node.same);
            faces.addAll(getFaces(node.inside));
            faces.addAll(getFaces(node.outside));
        }
        return faces;
    }

    public static ArrayList<PolygonOfPlanes> makeBox(BoundingBox boundingBox) {
        Point3d upper = new Point3d(), lower = new Point3d();
        boundingBox.getUpper(upper);
        boundingBox.getLower(lower);

        Plane top = new Plane(0, 1, 0, -upper.y);
        Plane bottom = new Plane(0, -1, 0, lower.y);
        Plane right = new Plane(1, 0, 0, -upper.x);
        Plane left = new Plane(-1, 0, 0, lower.x);
        Plane front = new Plane(0, 0, 1, -upper.z);
        Plane back = new Plane(0, 0, -1, lower.z);

        PolygonOfPlanes topP = new PolygonOfPlanes(top, new Plane[]{front, right, back, left});
        PolygonOfPlanes bottomP = new PolygonOfPlanes(bottom, new Plane[]{front, left, back, right});
        PolygonOfPlanes leftP = new PolygonOfPlanes(left, new Plane[]{front, top, back, bottom});
        PolygonOfPlanes rightP = new PolygonOfPlanes(right, new Plane[]{front, bottom, back, top});
        PolygonOfPlanes frontP = new PolygonOfPlanes(front, new Plane[]{left, bottom, right, top});
        PolygonOfPlanes backP = new PolygonOfPlanes(back, new Plane[]{left, top, right, bottom});
        ArrayList<PolygonOfPlanes> boxPList = new ArrayList<PolygonOfPlanes>();
        boxPList.add(topP);
        boxPList.add(bottomP);
        boxPList.add(leftP);
        boxPList.add(rightP);
        boxPList.add(frontP);
        boxPList.add(backP);
        return boxPList;
    }


    PolygonOfPlanes generateSubHyperplane(BoundingBox bb) {
        this.subHyperplane = getSubHyperplane(bb);
        return subHyperplane;
    }


    /**
     * Clips the node's hyperplane first to the box and then to the side of every ancestor's plane
     * that leads down to this node, giving the convex piece of the plane that lies in this node's
     * region.
     */
    protected PolygonOfPlanes getSubHyperplane(BoundingBox bb){
        PolygonOfPlanes subHP;
        Plane plane = this.h.getPlane();
        ArrayList<Plane> bounds = new ArrayList(Arrays.asList(plane.getBoundingPlanes(bb)));
        // Entries 4 and 5 of the bounding planes are held back as caps, and the other four form
        // the polygon's outline; each cap keeps only the first part of its split.
        Plane[] capBounds = new Plane[]{bounds.get(4),bounds.get(5)};
        bounds.remove(5); bounds.remove(4);
        subHP = new PolygonOfPlanes(plane, bounds);
        //cap

        subHP =  subHP.split(capBounds[0])[0];
        subHP =  subHP.split(capBounds[1])[0];

        POP_Node pnode = this.parent;
        POP_Node child = this;

        PolygonOfPlanes result = null;
        while(pnode != null){
            // Index 0 of a split is the inside part and index 1 the outside part. If the walk
            // steps from a node that is neither child, result keeps its previous value.
            if(pnode.inside == child)
                result = subHP.split(pnode.h.getPlane())[0];
            else if (pnode.outside == child)
                result = subHP.split(pnode.h.getPlane())[1];

            subHP = result;
            child = pnode;
            pnode = pnode.parent;
        }
        return subHP;
    }


    ArrayList<PolygonOfPlanes> reconstructBRep(BoundingBox bb){
        return reconstructBRep(bb, true);
    }


    /**
     * With inorout true, the faces bounding the solid cells below inside are collected and then
     * trimmed through the outside subtree. With false, the empty cells below outside are used and
     * trimmed through inside.
     */
    ArrayList<PolygonOfPlanes> reconstructBRep(BoundingBox bb, boolean inorout){

        // A leaf has no plane, so it has no face, and callers get null here rather than an empty
        // list.
        if(this.isCell()) return null;

        if(this.subHyperplane==null)
            this.generateSubHyperplane(bb);

        ArrayList<PolygonOfPlanes> surfaceFaces = new ArrayList<PolygonOfPlanes>();

        if(inorout){
            ArrayList<POP_Node> insideCells = new ArrayList<POP_Node>();
            this.inside.getCells(insideCells, true);

            if (!insideCells.isEmpty()) {
                ArrayList<PolygonOfPlanes> regularSurfaceFaces = extractBoundary(insideCells);

                for(PolygonOfPlanes poly : regularSurfaceFaces){
                    this.outside.chopOffMinus(poly, surfaceFaces);
                }
            }
        }else{
            ArrayList<POP_Node> outsideCells = new ArrayList<POP_Node>();

            this.outside.getCells(outsideCells, false);// insideCell==false

            ArrayList<PolygonOfPlanes> flippedSurfaceFaces = extractBoundary(outsideCells);

            // Extract the surface boundary from the union of cells,
            // by chopping off faces that are outside other cells
            for(PolygonOfPlanes poly : flippedSurfaceFaces){
                this.inside.chopOffPlus(poly, surfaceFaces);
            }
        }

        return surfaceFaces;
    }

    /**
     * For each cell in the list, clips this node's subHyperplane down to that cell's region by
     * replaying the branch choices from this node down to the cell. Every cell must lie under this
     * node, or the upward walk runs past the root.
     */
    ArrayList<PolygonOfPlanes> extractBoundary(ArrayList<POP_Node> cells){
        ArrayList<PolygonOfPlanes> boundaryFaces = new ArrayList<PolygonOfPlanes>();

        ArrayList<PolygonOfPlanes> cellFaces = new ArrayList<PolygonOfPlanes>();

        // For each cell in inside
        for(POP_Node cnode : cells){
            // Put the boundary plane of this node on the cell's list
            cellFaces.add(subHyperplane);
            POP_Node pnode = cnode.parent;

            // Climb the tree up to this node, splitting the boundaries
            // with the subHyperplanes along the path.
            // Store the path so that it may be traversed in reverse order
            ArrayList<POP_Node> path = new ArrayList<POP_Node>();
            ArrayList<Boolean> inorout = new ArrayList<Boolean>();

            while(pnode!=this){
                // Inserting at the front reverses the upward walk, so the later loop applies the
                // splits from the top down.
                path.add(0, pnode);
                inorout.add(0, new Boolean(pnode.inside==cnode));

                cnode = pnode;
                pnode = pnode.parent;
            }

            for(POP_Node node : path){
                boolean wasInsideChild = inorout.remove(0).booleanValue();

                // The count is taken before the loop because faces that survive are appended to
                // the same list; each pass removes exactly the faces that were there before it.
                int numFaces = cellFaces.size();
                //loop through all faces
                for(int index=0;index<numFaces;index++){

                    PolygonOfPlanes face = cellFaces.remove(0);

                    PolygonOfPlanes newface;
                    if(wasInsideChild)
                    { newface = face.split(node.h.getPlane())[0]; }
                    else
                    { newface = face.split(node.h.getPlane())[1]; }
                    // A face that falls wholly on the rejected side comes back as null and is
                    // dropped.
                    if(newface != null)
                        cellFaces.add(newface);
                }
            }
            boundaryFaces.addAll(cellFaces);
            cellFaces.clear();
        }
        return boundaryFaces;

    }


    /**
     * Collects, in outside-then-inside order, every leaf below this node whose kind equals value.
     */
    void getCells(ArrayList<POP_Node> cellList, boolean value){
        if(this.isCell()){
            if(this.isInsideCell()==value)
                cellList.add(this);
        }else{
            //not a leaf
            this.outside.getCells(cellList, value);
            this.inside.getCells(cellList, value);
        }
    }

    /**
     * Builds the faces of this leaf's convex region: starts from the six box faces, clips them to
     * each ancestor's side from the root down, and after each level adds that ancestor's own
     * clipped plane piece. Only a leaf with a parent is accepted.
     */
    ArrayList<PolygonOfPlanes> reconstructCell(BoundingBox bb){
        ArrayList<PolygonOfPlanes> cellFaces;

        // The box is built before the leaf check, so a non-leaf call does this work and then
        // returns null.
        cellFaces = makeBox(bb); // construct a boundBox with 6 planes

        if(!this.isCell()) return null;

        POP_Node pnode = this.parent;
        POP_Node cnode = this;

        // Climb the tree to the root, splitting the boundaries
        // with the subHyperplanes along the path.
        // Store the path so that it may be traversed in reverse order
        ArrayList<POP_Node> path = new ArrayList<POP_Node>();
        ArrayList<Boolean> inorout = new ArrayList<Boolean>();

        do {
            path.add(0, pnode);
            inorout.add(0, new Boolean(pnode.inside==cnode));
            cnode = pnode;
            pnode = pnode.parent;
        } while (pnode != null);

        for(POP_Node node : path){
            boolean wasInsideChild = inorout.remove(0).booleanValue();

            int numFaces = cellFaces.size();
            //loop through all faces
            for(int index=0;index<numFaces;index++){

                PolygonOfPlanes face = cellFaces.remove(0);

                PolygonOfPlanes newface;
                if(wasInsideChild){
                    newface = face.split(node.h.getPlane())[0];
                }else{
                    newface = face.split(node.h.getPlane())[1];
                }
                if(newface != null)
                    cellFaces.add(newface);
            }

            //store subHyperplane for node
            cellFaces.add(node.getSubHyperplane(bb));
        }

        return cellFaces;
    }




    /**
     * Collapses this node into a leaf when both children are leaves of the same kind, because then
     * the plane no longer separates anything. Faces in same are left as they are.
     */
    private void condense(){
        //condense nodes with no face and both children are leaves with the same kind of cell
        if (!this.isCell()) {
            if ((this).outside.isCell() && (this).inside.isCell()) {
                if (this.outside.isInsideCell() == this.inside.isInsideCell()) {
                    this.insideCell = this.outside.isInsideCell();
                    this.h = null;
                    this.subHyperplane = null;
                    this.outside = null;
                    this.inside = null;
                }
            }
        }
    }

    /**
     * Keeps the outside part of this subtree's clipped planes against hyperplane. Recursion stops
     * at the first node without a subHyperplane, which includes every leaf.
     */
    private void chopOffMinus(Plane hyperplane){
        if (this.subHyperplane != null) {
            this.subHyperplane = this.subHyperplane.split(hyperplane)[1];
                    this.outside.chopOffMinus(hyperplane);
                    this.inside.chopOffMinus(hyperplane);
        }
    }

    private void chopOffPlus(Plane hyperplane){
        if (this.subHyperplane != null) {
            this.subHyperplane = this.subHyperplane.split(hyperplane)[0];
                    this.outside.chopOffPlus(hyperplane);
                    this.inside.chopOffPlus(hyperplane);
        }
    }

    /**
     * Pushes a face down the tree, sending its pieces to the lists for inside and outside leaves.
     * It returns {outside piece count, inside piece count}. Because splitAlways is true, the
     * pieces go straight into the caller's lists.
     */
    public int[] split(POP_PolygonElement subHP, ArrayList<POP_PolygonElement> insideSubHPs, ArrayList<POP_PolygonElement> outsideSubHPs){
        boolean splitAlways = true;
        ArrayList<POP_PolygonElement> insideSubHPs2;
        ArrayList<POP_PolygonElement> outsideSubHPs2;
        if (splitAlways) {
            insideSubHPs2 = insideSubHPs;
            outsideSubHPs2 = outsideSubHPs;
        }else{
            insideSubHPs2 = new ArrayList<POP_PolygonElement>();
            outsideSubHPs2 = new ArrayList<POP_PolygonElement>();
        }

        int[] out_in_Polys = new int[]{0,0};
        if(!this.isCell()){
            // subHP.split(h) returns region[1] for the inside side, sent to inside, and region[0]
            // for the outside side, sent to outside. That is the reverse of the PolygonOfPlanes
            // index order used elsewhere in this class.
            POP_PolygonElement[] region = subHP.split(h);

            if(region[1]!=null){
                int[] out_in_child = this.inside.split(region[1], insideSubHPs2, outsideSubHPs2);
                out_in_Polys[0] += out_in_child[0];
                out_in_Polys[1] += out_in_child[1];
                if(!splitAlways){
                if(out_in_child[1]==0){
                    outsideSubHPs.add(region[1]);
                }else if(out_in_child[0]==0){
                    insideSubHPs.add(region[1]);
                }else{
                    insideSubHPs.addAll(insideSubHPs2);
                    outsideSubHPs.addAll(outsideSubHPs2);
                }
                }

            }
            if(region[0]!=null){
                if(!splitAlways){
                insideSubHPs2.clear();
                outsideSubHPs2.clear();
                }

                int[] out_in_child = this.outside.split(region[0], insideSubHPs2, outsideSubHPs2);
                out_in_Polys[0] += out_in_child[0];
                out_in_Polys[1] += out_in_child[1];

                if(!splitAlways){
                if(out_in_child[1]==0){
                    outsideSubHPs.add(region[0]);
                }else if(out_in_child[0]==0){
                    insideSubHPs.add(region[0]);
                }else{
                    insideSubHPs.addAll(insideSubHPs2);
                    outsideSubHPs.addAll(outsideSubHPs2);
                }
                }
            }

            //posible issue is <in, edge, out> can be split to tow polys in and out
            //       this might create probleme if an edge of the in-poly is in the out-poly
            if(out_in_Polys[0]!=0 && out_in_Polys[1]!=0){
                for(int i=0;i<region.length;i++){
                    if(region[i]!=null){
                        ArrayList<POP_PolygonElement> regionList = region[i].getPolygon().cutBoundaries.get(h.getPlane());
                        if(regionList==null){
                            regionList = new ArrayList<POP_PolygonElement>();
                            region[i].getPolygon().cutBoundaries.put(h.getPlane(), regionList);
                        }
                        regionList.add(region[i]);
                    }
                }
            }
        }else{
            //this is a leaf
            if(parent.outside==this){
                outsideSubHPs.add(subHP);
                out_in_Polys[0] ++;
            }else if(parent.inside==this){
                insideSubHPs.add(subHP);
                out_in_Polys[1] ++;
            }
        }
        return out_in_Polys;
    }


    /**
     * Trims a polygon against this subtree. Pieces that reach outside-linked leaves are kept;
     * pieces that reach inside-linked leaves are dropped and counted. A polygon with a coincident
     * part is also kept whole.
     */
    public int chopOffMinus(PolygonOfPlanes subHP, ArrayList<PolygonOfPlanes> choppedSubHPs){
        boolean splitAlways = true;

        int deletedPolys = 0;
        if(subHP!=null){
            if(!this.isCell()){
                PolygonOfPlanes[] in_out_on = subHP.split(h.getPlane());

                deletedPolys += this.inside.chopOffMinus(in_out_on[0], choppedSubHPs);
                deletedPolys += this.outside.chopOffMinus(in_out_on[1], choppedSubHPs);

                if(in_out_on[2]!=null){
                    choppedSubHPs.add(subHP);
                }
            }else{
                // As in split, the leaf's side comes from its position under its parent.
                if(this.parent.outside==this){
                    choppedSubHPs.add(subHP);
                }else{
                    deletedPolys++;
                }
            }
        }
        return deletedPolys;
    }

    /**
     * Mirror of chopOffMinus: pieces that reach inside-linked leaves are kept, and pieces that
     * reach outside-linked leaves are counted as deleted.
     */
    public int chopOffPlus(PolygonOfPlanes subHP, ArrayList<PolygonOfPlanes> choppedSubHPs){
        int deletedPolys = 0;
        if(subHP!=null) {
            if(!this.isCell()){

                PolygonOfPlanes[] in_out_on = subHP.split(h.getPlane());

                deletedPolys += this.inside.chopOffPlus(in_out_on[0], choppedSubHPs);
                deletedPolys += this.outside.chopOffPlus(in_out_on[1], choppedSubHPs);

                if(in_out_on[2]!=null){
                    choppedSubHPs.add(subHP);
                }


            }else{
                if(this.parent.inside==this){
                    choppedSubHPs.add(subHP);
                }else{
                    deletedPolys ++;
                }
            }
        }
        return deletedPolys;

    }


    ArrayList<POP_PolygonElement> getSameFaces(){
        ArrayList<POP_PolygonElement> sameFaces = new ArrayList<POP_PolygonElement>();
        if(!this.isCell()){
            sameFaces.addAll(this.same);
            sameFaces.addAll(this.inside.getSameFaces());
            sameFaces.addAll(this.outside.getSameFaces());
        }
        return sameFaces;
    }

    /**
     * Replaces each node's face list with the pieces of its faces that lie inside (or outside) the
     * other tree. The pieces are decided by where tree puts them, not by this node.
     */
    void splitFaces(POP_Node tree, boolean keepInside){
        if(this.isCell()){
            // do nothing
        }else{
            ArrayList<POP_PolygonElement> insideFaces = new ArrayList<POP_PolygonElement>();
            ArrayList<POP_PolygonElement> outsideFaces = new ArrayList<POP_PolygonElement>();
            for(POP_PolygonElement face : this.same){
                tree.split(face, insideFaces, outsideFaces);
            }
            if(keepInside){
                this.same = insideFaces;
            }else{
                this.same = outsideFaces;
            }
            insideFaces = new ArrayList<POP_PolygonElement>();
            outsideFaces = new ArrayList<POP_PolygonElement>();

            this.inside.splitFaces(tree, keepInside);
            this.outside.splitFaces(tree, keepInside);
        }

    }


    void getPolygons(Set<POP_PileOfPlanes.Polygon> polyList){
        if(!isCell()){
            for(POP_PolygonElement region : this.same){
                polyList.add(region.getPolygon());
            }

            outside.getPolygons(polyList);
            inside.getPolygons(polyList);
        }
    }


    void getPlanes(Set<Plane> planeList){
        if(!isCell()){
            planeList.add(this.h.getPlane());
            outside.getPlanes(planeList);
            inside.getPlanes(planeList);
        }
    }

    /**
     * Like splitFaces, but it also rebuilds the subtree as new nodes and records the kept pieces
     * in each source polygon's booleanResult. This node's same is also changed in place.
     */
    POP_Node splitFaces2(POP_Node tree, boolean keepInside){
        if(this.isCell()){
            // A POP_RootNode keeps its type and its pile, so getPileOfPlanes still works from the
            // rebuilt root.
            if(this instanceof POP_RootNode)
                return new POP_RootNode(this.getPileOfPlanes(), this.insideCell);
            else
                return this.copySelf();
        }else{
                ArrayList<POP_PolygonElement> insideFaces = new ArrayList<POP_PolygonElement>();
                ArrayList<POP_PolygonElement> outsideFaces = new ArrayList<POP_PolygonElement>();

                ArrayList<POP_PolygonElement> insideFaces2 = new ArrayList<POP_PolygonElement>();
                ArrayList<POP_PolygonElement> outsideFaces2 = new ArrayList<POP_PolygonElement>();
                for(POP_PolygonElement face : this.same){
                    tree.split(face, insideFaces2, outsideFaces2);
                    // The lists used for each face are cleared after it is copied out, so
                    // booleanResult only gets that one face's pieces.
                    if(keepInside){
                        face.getPolygon().booleanResult.addAll(insideFaces2);
                    } else{
                        face.getPolygon().booleanResult.addAll(outsideFaces2);
                    }
                    insideFaces.addAll(insideFaces2);
                    outsideFaces.addAll(outsideFaces2);
                    insideFaces2.clear();
                    outsideFaces2.clear();
                }
                ArrayList<POP_PolygonElement> nSame;
                if(keepInside){
                     this.same = insideFaces;
                     nSame = insideFaces;
                } else{
                     this.same = outsideFaces;
                     nSame = outsideFaces;
                }



                POP_Node nI = this.inside.splitFaces2(tree, keepInside);
                POP_Node nO = this.outside.splitFaces2(tree, keepInside);


                // Be careful: the result is a POP_RootNode if this is an instance of POP_RootNode
                if(this instanceof POP_RootNode)
                    return new POP_RootNode(this.getPileOfPlanes(), this.h, nO, nI, nSame);
                else
                    return new POP_Node(this.h, nO, nI, nSame);
        }

    }

    /**
     * Clears booleanResult, cutBoundaries and splitMap left behind by earlier splits. This should
     * run before another boolean operation so old pieces are not mixed in.
     */
    public void clearSplitData(){
        if(this.isCell()){
            // do nothing
        }else{
            for(POP_PolygonElement poly : this.same){
                poly.getPolygon().booleanResult.clear();
                poly.getPolygon().cutBoundaries.clear();
                poly.getPolygon().splitMap.clear();
            }
            this.outside.clearSplitData();
            this.inside.clearSplitData();
        }
    }

    /**
     * Finds which region a point falls in. A point on any plane along the way gives COINCIDENT at
     * once, without going further down.
     */
    Plane.Orientation orientation(Vector3f p){

        Plane.Orientation status = h.getPlane().orientation(p);
        if(status==Plane.Orientation.INSIDE){
            if(!inside.isCell())
                return inside.orientation(p);
            else
                return Plane.Orientation.INSIDE;
        }else if (status==Plane.Orientation.OUTSIDE){
            if(!outside.isCell())
                return outside.orientation(p);
            else
                return Plane.Orientation.OUTSIDE;
        }else if(status==Plane.Orientation.COINCIDENT){
            return Plane.Orientation.COINCIDENT;
        }else {
            System.out.println("ERROR!");
            return Plane.Orientation.ERROR;
        }
    }

    /**
     * Computes missing clipped planes from the top down. A node that already has one is skipped
     * along with its whole subtree.
     */
    protected void computeSubHyperplanes(BoundingBox bb){//update subHyperplanes
        // Skip leaves
        if (!this.isCell()) {
            if (this.subHyperplane == null){
                // Compute the face and then move on
                this.generateSubHyperplane(bb);
                this.inside.computeSubHyperplanes(bb);
                this.outside.computeSubHyperplanes(bb);
            }
        }
    }

    /**
     * Combines two trees using the given LeafMerger.
     * @return The result tree.
     */
    public POP_Node merge(POP_Node tree, LeafMerger leafMerger, BoundingBox bb){
        return this.merge(tree, leafMerger, null, bb, false);
    }

    /**
     * Combines two trees using the given LeafMerger.
     * Parameters are meant for recursive calls.
     * @return The result tree.
     */
    POP_Node merge(POP_Node tree, LeafMerger leafMerger, POP_Node parentTree, BoundingBox bb, boolean isPlusChild){
        // Once either side reaches a leaf, the LeafMerger decides the result and hooks it under
        // parentTree.
        if (this.isCell()){
            POP_Node node = leafMerger.merge(this, tree, parentTree, isPlusChild, true);
            return node;
        }
        if (tree.isCell()){
            POP_Node node = leafMerger.merge(tree, this, parentTree, isPlusChild, false);
            return node;
        }


        // Now merge the BSP tree rooted at our subHyperplane

        if(this.subHyperplane==null || tree.subHyperplane==null){
            System.out.println("ERROR: UNEXPECTED NULL SUBHP IN TREE");
        }

        // The other tree is repartitioned by this node's clipped plane. Both trees need their
        // subHyperplane values set beforehand; a null is only printed, and the split goes ahead
        // anyway.
        POP_Node merged = tree.split(this.subHyperplane);

        if (parentTree != null) {
            merged.parent = parentTree;
            if (isPlusChild) {
                parentTree.outside = merged;
            }
            else {
                parentTree.inside = merged;
            }
        }
        // Each child is merged into its matching side of merged; the LeafMerger hooks the results
        // into merged. The return values are not used.
        this.outside.merge(merged.outside, leafMerger, merged, bb, true);
        this.inside.merge(merged.inside, leafMerger, merged, bb, false);
        // After the merge, a node whose two children became leaves of the same kind is folded into
        // a leaf; otherwise its clipped plane is recomputed against its new ancestors.
        merged.condense();

        if (merged.subHyperplane != null)
            merged.subHyperplane = merged.getSubHyperplane(bb);

        return merged;
    }



    /**
     * Merges BSP leaves.
     */
    public static interface LeafMerger
    {
        /**
         * Merges two BSP leaves
         * @param leaf The leaf node which is currently being merged.
         * @param tree The node to be merged with the leaf.
         * @param parentTree Parent of the tree.
         * @param isPlusChild true if tree will be a plus child, false if minus child.
         * @param leafFromInstance True if leaf is from the instance tree, false if it's from the argument tree.
         * @return The merged node
         */
        POP_Node merge(POP_Node leaf, POP_Node tree, POP_Node parentTree, boolean isPlusChild, boolean leafFromInstance);
    }
    
    /**
     * Used to implement union element method.
     */
    public static class UnionMerger implements LeafMerger
    {
        /**
         * In a union a solid leaf wins outright; if the leaf is empty, the other subtree is kept
         * as it is.
         */
        public POP_Node merge(POP_Node leaf, POP_Node tree, POP_Node parentTree, boolean isPlusChild, boolean leafFromInstance)
        {
            if ( leaf.isInsideCell() )
            {
                leaf.insertInTree(parentTree, isPlusChild);
                return leaf;
            }
            else
            {
                tree.insertInTree(parentTree, isPlusChild);
                return tree;
            }
        }
    }
    
    /**
     * Used to implement intersection element method.
     */
    public static class IntersectionMerger implements LeafMerger
    {
        /**
         * In an intersection an empty leaf wins outright; if the leaf is solid, the other subtree
         * is kept.
         */
        public POP_Node merge(POP_Node leaf, POP_Node tree, POP_Node parentTree, boolean isPlusChild, boolean leafFromInstance)
        {
            if ( leaf.isInsideCell() )
            {
                tree.insertInTree(parentTree, isPlusChild);
                return tree;
            }
            else
            {
                leaf.insertInTree(parentTree, isPlusChild);
                return leaf;
            }    
        }        
    }


    /**
     * Used to implement Difference element method.
     */
    private class DifferenceMerger implements POP_Node.LeafMerger
    {
        /**
         * A solid leaf is replaced by the complement of the argument-tree side; an empty leaf
         * gives back the instance side.
         */
        public POP_Node merge(POP_Node leaf, POP_Node tree, POP_Node parentTree, boolean isPlusChild, boolean leafFromInstance)
        {
            if ( new Boolean(leaf.isInsideCell()) )
            {
                POP_Node argTree = POP_Node.recurseComplement(leafFromInstance ? tree : leaf);
                argTree.insertInTree(parentTree, isPlusChild);
                return argTree;
            }
            else
            {
                POP_Node instanceTree = leafFromInstance ? leaf : tree;
                instanceTree.insertInTree(parentTree, isPlusChild);
                return instanceTree;
            }
        }
    }


    /**
     * Returns the complement of a tree
     * @param node root of the tree to complement
     * @return the complemented tree
     */
    public static POP_Node recurseComplement(POP_Node node)
    {
        // A leaf flips to the other kind. An inner node keeps h unflipped, so its children stay on
        // their sides. The flipped plane copy is never stored, so the new nodes have a null
        // subHyperplane and no faces.
        if ( node.isCell() )
        {
            return new POP_Node( new Boolean(node.isInsideCell()).booleanValue() ? Boolean.FALSE : Boolean.TRUE );
        }
        else
        {
            if ( node.subHyperplane != null )
            {
                PolygonOfPlanes newSubHp = node.subHyperplane.copySelf();
                newSubHp.flip();
            }

            return new POP_Node(node.h, recurseComplement(node.outside), recurseComplement(node.inside), null);
        }
    }

    /**
     * Resets the node for inserting
     * @param parentTree the new parent of this node
     * @param isPlusChild true if this node becomes the outside child, false if the inside child
     */
    public void insertInTree(POP_Node parentTree, boolean isPlusChild){
        // Links this node under parentTree on the chosen side, then clips its own plane and its
        // subtree's planes by every ancestor up to the root.
        this.parent = parentTree;
        if (parentTree != null) {
            if (isPlusChild) {
                parentTree.outside = this;
            }
            else {
                parentTree.inside = this;
            }
        }

        // Chop tree to fit parent nodes.
        if ( this.subHyperplane != null ) {
            POP_Node tree = this;
            while(tree.parent!=null) {
                Plane hyperplane = tree.parent.subHyperplane.getHyperplane();
                if (tree == tree.parent.outside) {
                    // This uses the two-argument split, and the else branch uses the one-argument
                    // form.
                    this.subHyperplane = this.subHyperplane.split(hyperplane, null)[1];
                    this.outside.chopOffMinus(hyperplane);
                    this.inside.chopOffMinus(hyperplane);
                }
                else {
                    this.subHyperplane = this.subHyperplane.split(hyperplane)[0];
                    this.outside.chopOffPlus(hyperplane);
                    this.inside.chopOffPlus(hyperplane);
                }
                tree = tree.parent;
            }
            this.condense();
        }
    }
    
    /**
     * Puts every face of another tree into this tree, taking that tree's nodes in order: a node's
     * own faces first, then inside, then outside.
     */
    void insert(POP_Node node) {
        if (node.isCell())
            return;
        for (POP_PolygonElement face : node.same) insert(face);
        insert(node.inside);
        insert(node.outside);
    }

    void insert(POP_PolygonElement face){
        // Index 2 holds the part on h. When it is present, the whole face is stored here and the
        // other pieces are ignored.
        POP_PolygonElement[] in_out_on = face.split(h);
        if(in_out_on[2] != null) {
            //face is on the hyperplane
            //add to this node
            this.addFace(face);
        }else{
            //face is not on the hyperplane
            if(in_out_on[0]!=null){
                //if face is in the inside

                if(!this.inside.isCell())
                //if the child is not leaf, call insert recursevly on it
                {
                  this.inside.insert(in_out_on[0]);
                }else{
                    //if the child is a leaf
                    //  need to create a new node and replace the leaf with it
                    POP_PileOfPlanes.Plane2 s = face.getPolygon().getHyperplane();
                    // A leaf reached by a piece is replaced by a new node on the face's plane. The
                    // old leaf goes on the side the piece came from, and a fresh outside leaf goes
                    // on the outside (an inside leaf on the inside in the outside branch below).
                    POP_Node nNode = new POP_Node(s);
                    POP_Node tmp = this.inside;
                    //  make nNode parent and tmp left child
                    this.inside = nNode;
                    nNode.parent = this;

                    nNode.inside = tmp;

                    nNode.outside = POP_Node.newOutsideCell();
                    nNode.outside.parent = nNode;

                    tmp.parent = nNode;

                    //    insert face into the nNode
                    nNode.addFace(in_out_on[0]);
                }
            }
            if(in_out_on[1]!=null){
                //if face is in the outside

                if(!this.outside.isCell())
                //if the child is not leaf, call insert recursevly on it
                {
                  this.outside.insert(in_out_on[1]);
                }else{
                    //if the child is a leaf
                    //  need to create a new node and replace the leaf with it
                    POP_PileOfPlanes.Plane2 s = face.getPolygon().getHyperplane();
                    POP_Node nNode = new POP_Node(s);
                    POP_Node tmp = this.outside;
                    //  make nNode parent and tmp left child
                    this.outside = nNode;
                    nNode.parent = this;

                    nNode.outside = tmp;

                    nNode.inside = POP_Node.newInsideCell();
                    nNode.inside.parent = nNode;

                    tmp.parent = nNode;

                    //    insert face into the nNode
                    nNode.addFace(in_out_on[1]);
                }
            }

        }

    }
    
    void addFace(POP_PolygonElement face){
        this.same.add(face);
    }
    
    /**
     * Climbs to the root and reads its pile. The root must be a POP_RootNode, or the cast throws
     * ClassCastException.
     */
    POP_PileOfPlanes getPileOfPlanes(){
        POP_Node node = this;
        while (node.parent != null) node = node.parent;
        return ((POP_RootNode)node).pile;
    }

     void insert(POP_PileOfPlanes.Polygon face){
        POP_PolygonElement[] regions;
        if(Plane.coincident(face.getHyperplane().getPlane(),h.getPlane())){
            //face is on the hyperplane
            //add to this node
            this.addFace(face);
        }else{
            //face is not on the hyperplane
            regions = face.split(h);
            if(regions[1]!=null){
                //if face is in the inside

                if(!this.inside.isCell())
                //if the child is not leaf, call insert recursevly on it
                {
                  this.inside.insert(face);
                }else{
                    //if the child is a leaf
                    //  need to create a new node and replace the leaf with it
                    POP_Node nNode = new POP_Node(face.getHyperplane());
                    POP_Node tmp = this.inside;
                    //  make nNode parent and tmp left child
                    this.inside = nNode;
                    nNode.parent = this;

                    nNode.inside = tmp;

                    nNode.outside = POP_Node.newOutsideCell();
                    nNode.outside.parent = nNode;

                    tmp.parent = nNode;

                    //    insert face into the nNode
                    nNode.addFace(face);
                }
            }
            if(regions[0]!=null){
                //if face is in the outside

                if(!this.outside.isCell())
                //if the child is not leaf, call insert recursevly on it
                {
                  this.outside.insert(face);
                }else{
                    //if the child is a leaf
                    //  need to create a new node and replace the leaf with it
                    POP_Node nNode = new POP_Node(face.getHyperplane());
                    POP_Node tmp = this.outside;
                    //  make nNode parent and tmp left child
                    this.outside = nNode;
                    nNode.parent = this;

                    nNode.outside = tmp;

                    nNode.inside = POP_Node.newInsideCell();
                    nNode.inside.parent = nNode;

                    tmp.parent = nNode;

                    //    insert face into the nNode
                    nNode.addFace(face);
                }
            }
        }
    }


    //return a new tree
    POP_Node split(PolygonOfPlanes sub){

        if(this.isCell()){
        //    this is a leaf
        //    Create a new node in place of this leaf, with the two independent subtrees
        //    On the left side, a copy of this leaf
        //    On the right side, a leaf is if this leaf were isInside=this.isInside

            POP_PileOfPlanes.Plane2 p = this.getPileOfPlanes().addPlane(sub.getHyperplane());
            // A leaf is split into two leaves of the same kind. The copy reads its kind from its
            // parent, so this leaf must have one.
            return new POP_Node(p, this.copySelf(), new POP_Node(this.insideCell), null);
        }

        if(this.subHyperplane==null){
            System.out.println("ERROR: UNEXPECTED NULL SUBHP IN TREE");
        }
        POP_Node split;
        PolygonOfPlanes[] in_out_on;

        // The two-argument split's index 0 is the inside piece, 1 the outside piece, and 2 the
        // coincident piece.
        in_out_on = sub.split(h.getPlane(), null);
        if(in_out_on[0]==null && in_out_on[1]!=null){
           //    sub lies entirely in the outside of the current node
           //    so split the outside subtree with sub

            split = this.outside.split(sub);

        //    now copy the current inside subtree of this' to the inside of the new node
        //    regardless of which side of this's partition sub lies
        //    if sub lies inside of subHyperplane of this, then split is returned
        //    and its inside subtree is updated correspondingly
        //      else
        //    otherwise, the inside subtree must be copied to the outside of split, like so:

            PolygonOfPlanes[] in_out_on2 = this.subHyperplane.split(sub.getHyperplane());
            // The untouched inside subtree is grafted under this node's plane on whichever side of
            // sub this node's clipped plane lies.
            if(in_out_on2[1]!=null){
                split.outside = new POP_Node(this.h, split.outside, this.inside.copySelf(), this.same);
                split.outside.condense();
                split.outside.parent = split;
            }else{
                split.inside = new POP_Node(this.h, split.inside, this.inside.copySelf(), this.same);
                split.inside.condense();
                split.inside.parent = split;
            }
            //    condense() removes redundant nodes whose children are equal cells

            return split;

        }else if(in_out_on[0]!=null && in_out_on[1]==null){
            split = this.inside.split(sub);

            PolygonOfPlanes[] in_out_on2 = this.subHyperplane.split(sub.getHyperplane());
            if(in_out_on2[1]!=null){
                split.outside = new POP_Node(this.h, this.outside.copySelf(), split.outside, this.same);
                split.outside.condense();
                split.outside.parent = split;
            }else{
                split.inside = new POP_Node(this.h, this.outside.copySelf(), split.inside, this.same);
                split.inside.condense();
                split.inside.parent = split;
            }
            //    condense() removes redundant nodes whose children are equal cells

            return split;

        }else if(in_out_on[0]!=null && in_out_on[1]!=null){
        //    sub lies on both sides of the current partition:
        //    split both subtrees with the matching parts of sub, put the current
        //    partition under the new node on both sides and swap the crossing children

            PolygonOfPlanes[] in_out_on2 = this.subHyperplane.split(sub.getHyperplane());
            PolygonOfPlanes[] in_out_on3 = in_out_on;

            POP_PileOfPlanes.Plane2 p = this.getPileOfPlanes().addPlane(sub.getHyperplane());
            // When sub crosses this plane, both halves are split recursively and each result root
            // is relabelled with this node's plane. The crossed-over grandchildren are then
            // swapped so each side keeps the correct pieces, and all four parent links are reset.
            split = new POP_Node(p, this.outside.split(in_out_on3[1]), this.inside.split(in_out_on3[0]), null);

            split.outside.subHyperplane = in_out_on2[1];
            split.outside.h = this.h;
            split.inside.subHyperplane = in_out_on2[0];
            split.inside.h = this.h;


            POP_Node tmp = split.outside.inside;
            split.outside.inside = split.inside.outside;
            split.inside.outside = tmp;

            split.outside.outside.parent = split.outside;
            split.outside.inside.parent = split.outside;
            split.inside.outside.parent = split.inside;
            split.inside.inside.parent = split.inside;


            split.outside.condense();
            split.inside.condense();

            return split;
        }else if(in_out_on[2] != null){
        //    sub is coincident with the current partition
            System.out.println("Same orientation not supported!");
            // When sub lies on this plane, the children are swapped if the two planes face
            // opposite ways.
            if(Plane.coincidentOrientation(sub.getHyperplane(), this.h.getPlane())){
                return new POP_Node(this.h, this.outside.copySelf(), this.inside.copySelf(), this.same);
            }else{
                return new POP_Node(this.h, this.inside.copySelf(), this.outside.copySelf(), this.same);
            }
        }

        // Reached only if the split returns no pieces at all.
        System.out.println("ERROR!");
        return null;
    }

    /**
     * Gathers boundary polygons from every inner node in the subtree. Faces that come back as a
     * null outline are skipped.
     */
    public ArrayList<PolygonOfPoints> getSurface(BoundingBox bb) {
        if (this.isCell())
            return new ArrayList<PolygonOfPoints>();

        ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<PolygonOfPoints>();

        ArrayList<PolygonOfPlanes> planePolys = this.reconstructBRep(bb);
        for(PolygonOfPlanes face : planePolys){
            PolygonOfPoints[] polys = face.getBRep();
            if(polys != null) bRepFaces.addAll(Arrays.asList(polys));
        }
        bRepFaces.addAll(this.inside.getSurface(bb));
        bRepFaces.addAll(this.outside.getSurface(bb));

        return bRepFaces;
    }

    public ArrayList<PolygonOfPlanes> getSurfacePolygons(BoundingBox bb) {
        if (this.isCell())
            return new ArrayList<PolygonOfPlanes>();

        ArrayList<PolygonOfPlanes> planePolys = this.reconstructBRep(bb);
        planePolys.addAll(this.inside.getSurfacePolygons(bb));
        planePolys.addAll(this.outside.getSurfacePolygons(bb));

        return planePolys;
    }

    ArrayList<PolygonOfPoints> reconstructBRep(){
        POP_Node node = this;
        ArrayList<PolygonOfPoints> bRepFaces = new ArrayList<PolygonOfPoints>();
        for(POP_PolygonElement face : node.same){
            PolygonOfPoints[] polys = face.getBRep();
            bRepFaces.addAll(Arrays.asList(polys));
        }

        return bRepFaces;
    }

    @Override
    public String toString() {
        String str = "";
        if (parent == null) str += "Root ";
        else if (this == parent.inside) str += "Inside ";
        else str += "Outside ";

        // 0 marks an unset kind, T a solid cell and F an empty cell.
        str += insideCell==null ? "0 " : (insideCell ? "T " : "F ");
        if (this.isCell())
            str += String.format("Cell node");
        else if (same!=null)
            str += String.format("%d same", same.size());
        return str;
    }

}
