/*
 * Estimates the volume of free space inside a bounding box. It subdivides the box into an octree
 * of axis-aligned cells and tests each cell's faces against triangle-mesh shapes in a Java 3D
 * scene graph. Cells whose faces hit no surface are kept as volume and grouped with touching cells
 * already kept. Cells that hit are split into eight children, level by level, up to MAXLEVEL;
 * those still hitting at that level are collected separately. Each cell is identified by a packed
 * long key of level and grid indices, which also drives neighbor lookup. Kept cells can be drawn
 * one by one with a pause between them, and the result is the summed volume of all groups.
 */
package algorithms;

import app.RenderFrame;

import collision.rapid.RAPID;
import collision.rapid.RAPIDCollisionPair;
import collision.rapid.RAPIDModel;

import datastructures.j3d.surface.DynamicShape3D;

import javax.media.j3d.Group;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import seldetro.j3d.Box;

import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;

/**
 * Runnable wrapper around one volume computation; the result is cached and read back through
 * getVolume.
 */
public class VolumeComputation implements Runnable {

    private static final int NUM_DIMENSIONS = 3;
    private static final int MAXLEVEL = 5;
    /**
     * ceil(log2 5) gives 3 bits, enough to encode levels 0 to 5.
     */
    private static final int LEVELBITS = (int)Math.ceil(Math.log(MAXLEVEL) / Math.log(2));
    /**
     * 64 minus 3 leaves 61 bits for the three grid indices.
     */
    private static final int POSBITS = 64 - LEVELBITS;
    /**
     * 61/3 is integer division, so each axis gets 20 bits; MAXLEVEL 5 only needs indices 0 to 31.
     */
    private static final int BITS_PER_DIM = (int)Math.floor(POSBITS / NUM_DIMENSIONS);

    /**
     * Parent for drawn cells when no frame exists; the frame constructor leaves it null.
     */
    BranchGroup visRoot = null;
    /**
     * Pause in milliseconds after each drawn cell; 0.5 seconds becomes 500.
     */
    int mSleep = 0;
    /**
     * Scene root and bounds are held so run() can work without arguments.
     */
    BranchGroup rr;
    BoundingBox bb2;
    RenderFrame myFrame;

    private double volume;

    /**
     * With a frame, each cell group registers its own dataset in the frame, so visRoot stays null.
     */
    public VolumeComputation(RenderFrame frame, BranchGroup root, BoundingBox bb, double updateIntervalSecs) {
        myFrame = frame;
        mSleep = (int)(updateIntervalSecs*1000);
        visRoot = null;
        rr = root;
        bb2 = bb;
    }

    /**
     * Without a frame, every group draws under vis; if vis is null, nothing is drawn.
     */
    public VolumeComputation(BranchGroup vis, BranchGroup root, BoundingBox bb, double updateIntervalSecs) {
        myFrame = null;
        mSleep = (int)(updateIntervalSecs*1000);
        visRoot = vis;
        rr = root;
        bb2 = bb;
    }

    /**
     * The stored milliseconds are turned back into seconds only for visualizeVolume to convert
     * again, e.g. 250 to 0.25 to 250.
     */
    @Override
    public void run() {
        visualizeVolume(visRoot,rr,bb2,mSleep/1000.0);
    }

       /**
        * Runs the whole subdivision synchronously on the calling thread and caches the result for
        * getVolume.
        */
       public void visualizeVolume(BranchGroup vis, BranchGroup root, BoundingBox bb, double updateIntervalSecs) {
        int msleep = (int)(updateIntervalSecs*1000);
        mSleep = msleep;
        visRoot = vis;
        volume = computeVolume(root,bb);
    }

    /**
     * Returns 0.0 until run or visualizeVolume has finished.
     */
    public double getVolume() {
        return volume;
    }

    public double computeVolume(BranchGroup root, BoundingBox bb) {
        Point3d max = new Point3d();
        Point3d min = new Point3d();
        bb.getUpper(max);
        bb.getLower(min);
        
        Point3d center = new Point3d(max);
        center.add(min);
        center.scale(0.5);
        Vector3d dims = new Vector3d(0,0,0);
        dims.sub(max,min);

        // Passing true turns on connected-component grouping, so each kept cell joins, merges or
        // starts a group.
        BoxTree bt = new BoxTree(bb, true);
        bt.run(root);
        double volume = bt.getVolume();
        return volume;
    }

    /**
     * Holds the grid origin and root size, the list of kept groups, and the group of cells still
     * touching surfaces at the finest level.
     */
    class BoxTree {
        Point3d rootLower = null;
        Vector3d rootDims = null;
        boolean computeConnectedComponents = false;

        /**
         * Kept cells, one group per connected region when grouping is on.
         */
        ArrayList<BoxGroup> boxGroups = new ArrayList<BoxGroup>();
        /**
         * Built together with the BoxTree using a random appearance index from 0 to 99; when a
         * frame exists it registers its own dataset at once.
         */
        BoxGroup emptyBoxes = new BoxGroup(myFrame,(int)(Math.random()*100));

        /**
         * Set of cells keyed by packed key, with an appearance and, when a frame is given, its own
         * branch group registered as a dataset named after the frame's objectIndex at that moment.
         */
        class BoxGroup {
            TreeMap<Long, VolumeBox> boxes = new TreeMap<Long, VolumeBox>();
            Appearance appearance;
            BranchGroup bg = null;
            /**
             * -1 marks a group created without a frame; mergeGroup does nothing in that case.
             */
            int objectIndex = -1;

            BoxGroup(RenderFrame myFrame, int appearanceIdx) {
                appearance = Java3DGeometryUtils.getAppearanceFromIndex(appearanceIdx);
                appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
                if (myFrame != null) {
                    bg = new BranchGroup();
                    Java3DUtils.setStandardPermissions(bg);
                    objectIndex = myFrame.objectIndex;
                    String setname = "Volume Elements "+objectIndex;
                    myFrame.addDataSetAndChangeView(setname,setname,setname,bg,false);
                }
            }

            /**
             * Falls back to the shared visRoot, so without a frame all groups draw into one
             * parent, which may be null.
             */
            BranchGroup getBranchGroup() {
                if (bg == null) {
                    return visRoot;
                }
                return bg;
            }

            /**
             * Deletes the absorbed group's dataset by the index it captured at creation and
             * re-parents its branch group under this one, so its drawn cells stay visible; the
             * cell data itself is moved by addAll.
             */
            void mergeGroup(BoxGroup deletedGroup) {
                if (objectIndex != -1) {
                    int datasetIndex = deletedGroup.objectIndex;
                    myFrame.deleteDataset(datasetIndex);
                    bg.addChild(deletedGroup.getBranchGroup());
                }
            }

            Appearance getAppearance() {
                return appearance;
            }

            /**
             * Cells with equal keys replace each other, so adding the same cell twice does not
             * count it twice; the return value is always null.
             */
            Object add(VolumeBox box) {
                boxes.put(box.key,box);
                return null;
            }

            /**
             * Copies the other group's entries into this map without clearing the other map.
             */
            void addAll(BoxGroup bg) {
                boxes.putAll(bg.boxes);
            }

            Collection<VolumeBox> getBoxes() {
                return boxes.values();
            }
        }

        /**
         * An octree cell identified only by its key; position and size are recomputed from the key
         * and the tree's root bounds on every call.
         */
        class VolumeBox {
            private Box geom = null;
            /**
             * Level sits in bits 61 to 63, x in bits 40 to 59, y in 20 to 39 and z in 0 to 19.
             */
            long key;
            VolumeBox(int indices[], int level) {
                key = keyMath(level,indices[0],indices[1],indices[2]); 
            }
            /**
             * The Box is sized by this level's cell dimensions but not positioned; showBox places
             * it with a translation to getCenter.
             */
            void createGeometry() {
                Vector3d dims = getDimensions( getLevel() );
                geom = new Box((float)dims.x,(float)dims.y,(float)dims.z,null);
            }
            Box getGeometry() {
                // Geometry is built once and cached, so later appearance changes and re-parenting
                // act on the same Box object.
                if (geom == null) createGeometry();
                return geom;
            }
            int getLevel() {
                long maskLevel = 0;
                for (int bIdx = 0; bIdx < LEVELBITS; bIdx++) {
                    // The mask is 7. Masking after the arithmetic shift also drops sign-extended
                    // bits, so levels 4 and 5, which set bit 63 and make the key negative, still
                    // decode correctly.
                    maskLevel |= 1<<bIdx;
                }
                return (int)( (key>>POSBITS) & maskLevel);
            }
            /**
             * The level comes from this cell's own key while the positions come from the argument;
             * every caller passes this.key.
             */
            int[] getCornerIndices(long key) {
                int vals[] = new int[1+NUM_DIMENSIONS];

                long maskPosition = 0;
                for (int bIdx = 0; bIdx < BITS_PER_DIM; bIdx++) {
                    // 20 one-bits, 0xFFFFF.
                    maskPosition |= 1<<bIdx;
                }
                
                vals[0] = getLevel();
                vals[1] = (int)( (key>>(2*BITS_PER_DIM)) & maskPosition);
                vals[2] = (int)( (key>>(1*BITS_PER_DIM)) & maskPosition);
                vals[3] = (int)( (key>>(0*BITS_PER_DIM)) & maskPosition);
                return vals;
            }
            /**
             * Each level halves the cell along every axis; level 3 of a 16-unit root gives 2
             * units.
             */
            Vector3d getDimensions(int level) {
                double factor = (1<<level);
                Vector3d dims = new Vector3d(rootDims);
                dims.scale(1/factor);
                return dims;
            }
            Vector3d getDimensions() {
                int level = getLevel();
                return getDimensions(level);
            }
            /**
             * Lower corner is root lower plus index times cell size per axis; root 0..32 at level
             * 2 (cell 8) with x index 3 gives x = 24.
             */
            Point3d getLower() {
                int indices[] = getCornerIndices(key);
                Vector3d dims = getDimensions();
                Point3d lower = new Point3d(rootLower);
                lower.x += indices[1]*dims.x;
                lower.y += indices[2]*dims.y;
                lower.z += indices[3]*dims.z;
                return lower;
            }
            /**
             * Continuing that example, the center's x is 24 + 4 = 28.
             */
            Point3d getCenter() {
                Vector3d dims = getDimensions();
                Point3d center = getLower();
                center.x += dims.x/2;
                center.y += dims.y/2;
                center.z += dims.z/2;
                return center;
            }
            Point3d getUpper() {
                Vector3d dims = getDimensions();
                Point3d upper = new Point3d(getLower());
                upper.x += dims.x;
                upper.y += dims.y;
                upper.z += dims.z;
                return upper;
            }
            /**
             * A level-L cell has 1/8^L of the root volume, so a level-5 cell is 1/32768 of it.
             */
            double getVolume() {
                Vector3d dims  = getDimensions();
                return dims.x*dims.y*dims.z;
            }
            /**
             * Children sit at level+1 with doubled parent indices plus 0 or 1. A level-1 parent at
             * x=1 yields child x indices 2 or 3. Child 0 takes the +1 on every axis and child 7
             * takes none.
             */
            VolumeBox[] split() {
                VolumeBox newBoxes[] = new VolumeBox[(1<<NUM_DIMENSIONS)];
                int indices[] = getCornerIndices(key);
                for (int bIdx = 0, flipsigns=0; bIdx < newBoxes.length; ) {
                    flipsigns = bIdx;
                    int newIndices[] = {indices[1]<<1, indices[2]<<1, indices[3]<<1};
                    for (int dirIdx = 0; dirIdx < 3; dirIdx++) {
                        // each bit of the child number selects the lower or upper half along one axis
                        int signval = (flipsigns & (1<<dirIdx)) == 0 ? 1:0;
                        newIndices[dirIdx]+= signval;
                    }
                    VolumeBox box = new VolumeBox(newIndices,getLevel()+1);
                    newBoxes[bIdx++] = box;
                }
                return newBoxes;
            }
            /**
             * Returns keys of face-adjacent cells at a level equal to or coarser than this one.
             * The ancestor block at `level` spans 2^(olevel-level) cells per axis, and the cell
             * across a face borders this cell only when the cell lies on that face of the block.
             * Example: a level-3 cell at x=4 asked for level 2 has factor 2 and coarse x 2. Since
             * 4%2==0 it adds coarse x 1; since 5%2!=0 it adds no +x key. Equal levels give factor
             * 1 and all six neighbors.
             */
            long[] getNeighborsKeys(int level) {
                ArrayList<Long> keyList = new ArrayList<Long>();
                int indices[] = getCornerIndices(key);
                int olevel = indices[0];
                int xIdx = indices[1], yIdx = indices[2], zIdx = indices[3];
                int ldiff = olevel - level;

                int blockingFactor = 1 << olevel-level;
                
                // Shifting by the level difference maps fine indices to the enclosing coarse cell.
                int xIdx2 = xIdx >> ldiff;
                int yIdx2 = yIdx >> ldiff;
                int zIdx2 = zIdx >> ldiff;
                long nkey;
                if (xIdx % blockingFactor == 0) {
                    nkey = keyMath(level, xIdx2 - 1, yIdx2, zIdx2);
                    keyList.add(nkey);
                }
                if (yIdx % blockingFactor == 0) {
                    nkey = keyMath(level, xIdx2, yIdx2 - 1, zIdx2);
                    keyList.add(nkey);
                }
                if (zIdx % blockingFactor == 0) {
                    nkey = keyMath(level, xIdx2, yIdx2, zIdx2 - 1);
                    keyList.add(nkey);
                }
                if ( (xIdx + 1) % blockingFactor == 0) {
                    nkey = keyMath(level, xIdx2 + 1, yIdx2, zIdx2);
                    keyList.add(nkey);
                }
                if ( (yIdx + 1) % blockingFactor == 0) {
                    nkey = keyMath(level, xIdx2, yIdx2 + 1, zIdx2);
                    keyList.add(nkey);
                }
                if ( (zIdx + 1) % blockingFactor == 0) {
                    nkey = keyMath(level, xIdx2, yIdx2, zIdx2+1);
                    keyList.add(nkey);
                }
                long[] keys = new long[keyList.size()];
                // Unboxes the collected keys into a primitive array in insertion order.
                for (int keyIdx=0,i=0; keyIdx < keys.length; keyIdx++,i++) {
                    keys[i] = keyList.get(keyIdx);
                }
                return keys;

            }
        } // end class VolumeBox

        /**
         * The grid origin is the lower corner and the root cell spans the full extent, so the
         * level-0 cell at (0,0,0) covers bb exactly.
         */
        BoxTree(BoundingBox bb) {
            Point3d max = new Point3d();
            Point3d min = new Point3d();
            bb.getUpper(max);
            bb.getLower(min);
            
            Point3d center = new Point3d(max);
            center.add(min);
            center.scale(0.5);
            Vector3d dims = new Vector3d(0,0,0);
            dims.sub(max,min);

            rootLower = min;
            rootDims = dims;
        }

        BoxTree(BoundingBox bb, boolean cc) {
            this(bb);
            computeConnectedComponents = cc;
        }

        /**
         * The root cell has key 0: level 0 and indices 0,0,0.
         */
        VolumeBox getRoot() {
            Point3d center = new Point3d();
            center.scaleAdd(0.5,rootDims,rootLower);
            return new VolumeBox(new int[] {0,0,0},0);
        }
        
        /**
         * One collider serves every face test; setModel and setModelTransform reset its flag each
         * time.
         */
        void run(BranchGroup rootBG) {
            VolumeComputationCollideOp collider = new VolumeComputationCollideOp();
            VolumeBox root = getRoot();
            ArrayList<VolumeBox> rootList = new ArrayList<VolumeBox>();
            rootList.add(root);
            computeTree(0, this, rootList, root.getCenter(), rootBG, collider);
        }

        /**
         * Breadth-first subdivision: every cell of one level is classified before recursing. So
         * when a cell is added, every cell already grouped has its level or a coarser one, which
         * findGroups' coarse-only neighbor search relies on. bt and collider pass through
         * unchanged.
         */
        void computeTree(int level, BoxTree bt, ArrayList<VolumeBox> bList, Point3d rootLocation, BranchGroup root, VolumeComputationCollideOp collider)
        {
            ArrayList collidedBoxList = new ArrayList<VolumeBox>();
            for (VolumeBox bb : bList) {
                // collide the terrains with this box
                boolean hasCollision = false;
                // Faces are tested in turn, stopping at the first hit; a face whose geometry is
                // not an IndexedTriangleArray never counts as a hit.
                Shape3D[] faceShapes = bb.getGeometry().getShapes();
                for (Shape3D faceShape : faceShapes) {
                    if ( hasCollision(faceShape, bb.getCenter(), root, collider) ) {

                        // Below MAXLEVEL a hit cell is replaced by its 8 children for the next
                        // round and is not stored itself.
                        if (level < MAXLEVEL) {
                            VolumeBox[] children = bb.split();
                            collidedBoxList.addAll( Arrays.asList(children) );
                        }
                        hasCollision = true;
                        break;
                    }
                }
                // if no collisions, then treat this region as an object
                if (!hasCollision) {
                    bt.add(bb);
                } else {
                    // At MAXLEVEL a hit cell cannot split further, so it goes to emptyBoxes, which
                    // getVolume leaves out of the returned total.
                    if (level == MAXLEVEL) bt.addEmptyBox(bb);
                }
            }
            // At MAXLEVEL no cell is split, so recursion ends here.
            if (level < MAXLEVEL) {
                computeTree(level+1, this, collidedBoxList, rootLocation, root, collider);
            }
        }

        // packs the level and the x, y, z indices into a single key
        long keyMath(int level, int xIdx, int yIdx, int zIdx) {
            // Each index is shifted into its 20-bit slot and ORed in; it stays in its slot only
            // for 0 <= index < 2^20. Level 1 with (1,0,1) gives 1<<61 | 1<<40 | 1.
            long key = (((long)level) << POSBITS) |
                (((long)xIdx) << 2*BITS_PER_DIM) |
                (((long)yIdx) << 1*BITS_PER_DIM) | 
                ( (long)zIdx);
            return key;
        }
        
        /**
         * Returns each group holding a face neighbor of b at any level from b's own down to 1,
         * each group once, or null if none. Without grouping it returns the first group only.
         */
        BoxGroup[] findGroups(VolumeBox b) {
            if (!computeConnectedComponents) {
                return new BoxGroup[] {boxGroups.get(0)};
            }
            // Candidate group indices; a matched group is removed so it is not listed twice.
            ArrayList<Integer> cbgs = new ArrayList<Integer>();
            for (int cList = 0; cList < boxGroups.size(); cList++)
                cbgs.add(cList);
            ArrayList<BoxGroup> nbgs  = new ArrayList<BoxGroup>();
            for (int clevel = b.getLevel(); clevel > 0; clevel--) {
                long keys[] = b.getNeighborsKeys(clevel);
                // If b lies on no face of its ancestor block at this level, it lies on no face of
                // any larger block either, so coarser levels cannot yield keys.
                if (keys.length == 0) break;
                for (int keyIdx = 0; keyIdx < keys.length; keyIdx++) {
                    for (Iterator<Integer> bgIdxIter = cbgs.iterator(); bgIdxIter.hasNext(); ) {
                        Integer bgIdx = bgIdxIter.next();
                        BoxGroup bg = boxGroups.get(bgIdx);
                        VolumeBox nb = bg.boxes.get(keys[keyIdx]);
                        if (nb != null) {
                            bgIdxIter.remove();
                            nbgs.add(bg);
                        }
                    }
                }
            }
            if (nbgs.isEmpty()) return null;
            
            return nbgs.toArray(new BoxGroup[0]);
        }

        /**
         * Records a cell that still hits a surface at MAXLEVEL and draws it with the empty group's
         * appearance when there is a parent.
         */
        void addEmptyBox(VolumeBox b) {
            emptyBoxes.add(b);
            BranchGroup bg = emptyBoxes.getBranchGroup();
            if (bg != null) {
                showBox(bg, emptyBoxes.getAppearance(), b);
            }
        }
        /**
         * Wraps the cell's cached Box in a TransformGroup translated to the cell center, inside a
         * fresh BranchGroup under bg. It then sleeps mSleep ms so the build can be watched,
         * swallowing any interruption.
         */
        void showBox(BranchGroup bg, Appearance a, VolumeBox b) {
            Box bgeom = b.getGeometry();
            bgeom.setAppearance(a);
            BranchGroup bgNew = new BranchGroup();
            TransformGroup tg = new TransformGroup();
            Transform3D t = new Transform3D();
            Vector3d translation = new Vector3d(b.getCenter());
            t.setTranslation(translation);
            tg.setTransform(t);
            tg.addChild(bgeom);
            bgNew.addChild(tg);
            bg.addChild(bgNew);
            try {Thread.sleep(mSleep);} catch(Exception ie) {};
        }

        /**
         * Picks or creates b's group (merging groups if b connects them), stores b in it and draws
         * it.
         */
        void add(VolumeBox b) {

            BoxGroup myBoxGroup = getConnectedBoxGroup(b);
            myBoxGroup.add(b);
            
            BranchGroup bg = myBoxGroup.getBranchGroup();
            if (bg != null) {
                showBox(bg, myBoxGroup.getAppearance(), b);
            }
        }

        /**
         * Without grouping, all cells share one lazily created group with appearance 0. With
         * grouping, no neighboring group starts a new group whose appearance index is the current
         * group count; one neighbor group is reused; several are merged into the first found.
         */
        BoxGroup getConnectedBoxGroup(VolumeBox b) {
            if (!computeConnectedComponents) {
                if (boxGroups.isEmpty()) {
                    boxGroups.add(new BoxGroup(myFrame,0));
                }
                return boxGroups.get(0);
            }
            BoxGroup boxgrps[] = findGroups(b);
            if (boxgrps == null) {
                BoxGroup newBG = new BoxGroup(myFrame,boxGroups.size());
                boxGroups.add(newBG);
                return newBG;
            }
            if (boxgrps.length > 1) {
                // merge connected lists
                // merge all the boxgroups into bg[0]
                for (int grpIdx = 1; grpIdx < boxgrps.length; grpIdx++) {
                    BranchGroup bg = boxgrps[0].getBranchGroup();
                    // Visual merging happens only when the surviving group has a parent; absorbed
                    // cells are recolored through their cached Box.
                    if ( bg != null) {
                        boxgrps[0].mergeGroup(boxgrps[grpIdx]);
                        for (VolumeBox vb : boxgrps[grpIdx].boxes.values()) {
                            vb.getGeometry().setAppearance(boxgrps[0].getAppearance());
                        }
                    }
                    // Cell data is merged whether or not anything is drawn.
                    boxgrps[0].addAll(boxgrps[grpIdx]);
                }
                // remove all but bg[0]
                for (int grpIdx = boxgrps.length-1; grpIdx > 0; grpIdx--) {
                    // remove(Object) matches by identity here, since BoxGroup does not override
                    // equals.
                    boxGroups.remove(boxgrps[grpIdx]);
                }

            }
            return boxgrps[0];
        }

        /**
         * Sums cell volumes per group and prints each, the total, the empty-cell volume and the
         * root volume. Only the group total is returned: a 1000-unit root with one level-1 cell
         * kept returns 125.
         */
        double getVolume() {
            double volumes[] = new double[boxGroups.size()];
            int i = 0;
            for (BoxGroup boxGroup: boxGroups) {
                Collection<VolumeBox> boxes = boxGroup.getBoxes();
                volumes[i] = 0;
                for (VolumeBox box: boxes) {
                    volumes[i] += box.getVolume();
                }
                i++;
            }
            double volume = 0;
            for (i = 0; i < volumes.length; i++) {
                System.out.println("Volume of group["+i+"] is "+volumes[i]+".");
                volume += volumes[i];
            }
            System.out.println("Total Volume of all "+volumes.length+" groups is "+volume+".");
            // emptyBoxes is set when the tree is built, so this block runs every time.
            if (emptyBoxes != null) {
                double emptyVolume = 0;
                for (VolumeBox box : emptyBoxes.getBoxes()) {
                    emptyVolume += box.getVolume();
                }
                System.out.println("Total empty volume is "+emptyVolume+".");
                System.out.println("Total Volume of all enclosed space is "+(volume+emptyVolume)+".");
                System.out.println("Total Volume of root is "+getRoot().getVolume()+".");
            }
            return volume;         
        }
        /**
         * Builds a separate scene of all kept cells, reusing each cached Box, so it also
         * overwrites the appearance of cells already drawn.
         */
        BranchGroup getShape() {
            BranchGroup rootBG = new BranchGroup();
            for (BoxGroup bg: boxGroups) {
                Collection<VolumeBox> boxes = bg.getBoxes();
                for (VolumeBox box: boxes) {

                    Box bgeom = box.getGeometry();
                    bgeom.setAppearance(Java3DGeometryUtils.defaultAppearance());
                    TransformGroup tg = new TransformGroup();
                    Transform3D t = new Transform3D();
                    Vector3d translation = new Vector3d(box.getCenter());
                    t.setTranslation(translation);
                    tg.setTransform(t);
                    tg.addChild(bgeom);
                    rootBG.addChild(tg);
                    
                }
            }
            return rootBG;
        }
    }
    
    /**
     * Turns one cell face into a RAPID model and collides it, translated to the cell center as
     * showBox translates the Box, against the shapes the operator visits under root.
     */
    private static boolean hasCollision(Shape3D face, Point3d center, BranchGroup root, VolumeComputationCollideOp collider) {
        Geometry geom = face.getGeometry();
        if ( (geom instanceof IndexedTriangleArray) ) {
            RAPIDModel triangle = new RAPIDModel((IndexedTriangleArray)geom);
            
            // Both setters clear the hit flag, so the result reflects only this face.
            collider.setModel(triangle);
            Transform3D t = new Transform3D();
            t.setIdentity();
            t.setTranslation(new Vector3d(center));
            collider.setModelTransform(t);

            collider.executeOnSubtree(root, 2);
            return collider.hasCollisions();
        }
        return false;
    }

    /**
     * Scene-graph visitor that collides one query model against each DynamicShape3D it visits and
     * latches a single hit flag.
     */
    public static class VolumeComputationCollideOp extends Java3DSceneGraphOperator {
        
        Group subTreeRoot = null;
        int contactFlag = 2;
        ArrayList<DynamicShape3D> targets = null;
        /**
         * One-element flag list; index 0 holds the current result.
         */
        ArrayList<Boolean> collisionInfoList = null;

        RAPIDModel qTri = null;
        Transform3D qTriTransform = null;

        /**
         * targets holds one fresh DynamicShape3D; visited nodes equal to it are skipped.
         */
        VolumeComputationCollideOp() { 
            this.collisionInfoList = new ArrayList<Boolean>();
            this.collisionInfoList.add(false);
            this.targets = new ArrayList<DynamicShape3D>();
            this.targets.add( new DynamicShape3D());
        }
        VolumeComputationCollideOp(RAPIDModel qTri) { this(); this.qTri = qTri; }
        /**
         * Either setter starts a fresh test by resetting the flag to false.
         */
        public void setModel(RAPIDModel qTri) { this.qTri = qTri; collisionInfoList.clear(); collisionInfoList.add(false); }
        public void setModelTransform(Transform3D transform) { this.qTriTransform = transform; collisionInfoList.clear(); collisionInfoList.add(false); }
        
        @Override
        public Object execute(Node node) {
            // Skips nodes found in targets; an empty targets list skips every node.
            if (targets.size() == 0 || targets.contains(((DynamicShape3D)node))) {
                return null;
            }
            DynamicShape3D newshape = null;
            if ( node instanceof DynamicShape3D) {
                newshape = (DynamicShape3D) node;
                // The shape's collision model is built on first use and cached on the shape.
                RAPIDModel model2 = newshape.getCollisionModel();
                if (model2 == null) {
                    newshape.createCollisionModel();
                    model2 = newshape.getCollisionModel();
                }
                GeometryArray geom = (GeometryArray)newshape.getGeometry();
                if (geom instanceof IndexedTriangleArray) {
                    RAPID cEngine = new RAPID();

                    Transform3D tModel1 = this.qTriTransform;
                    Transform3D tModel2 = new Transform3D();
    
                    // With no transform set, the query model is placed with the identity.
                    if (tModel1 == null) {
                        tModel1 = new Transform3D();
                        tModel1.setIdentity();
                    }
    
                    newshape.getLocalToVworld(tModel2); // tModel2 converts model2 local coordinates to virtual world coordinates
                    RAPIDModel model1 = qTri;
    
                    // Query model placed by its own transform, tested against the shape placed by
                    // its local-to-world transform.
                    cEngine.RAPID_Collide(tModel1, model1, tModel2, model2);
                    Boolean ci = collisionInfoList.get(0);
                    ArrayList<RAPIDCollisionPair> collisions = new ArrayList<RAPIDCollisionPair>();
                    RAPIDCollisionPair[] collisionPairs = cEngine.getCollisions();

                    for (int collisionIdx = 0; collisionIdx < cEngine.getNumCollisions(); collisionIdx++) {
                        collisions.add(collisionPairs[collisionIdx]);
                    }
                    // A hit inserts true at the front, so get(0) stays true for the rest of the
                    // traversal; later misses never clear it.
                    if (cEngine.RAPID_num_contacts > 0) {
                        collisionInfoList.add(0, true);
                    }
    
                } else {
                    // Shapes without indexed triangles are reported and skipped.
                    System.out.print("Cannot collide with model having class "+geom.getClass()+".");
                }
            }

            return null; 
        }

        /**
         * Result since the last setModel or setModelTransform; false if no visited shape had
         * contacts.
         */
        public boolean hasCollisions() { 
        
            return collisionInfoList.get(0);
        }
    }

}
