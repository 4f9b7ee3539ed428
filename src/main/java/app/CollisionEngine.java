package app;

import collision.rapid.RAPID;
import collision.rapid.RAPIDCollisionInfo;
import collision.rapid.RAPIDCollisionPair;
import collision.rapid.RAPIDModel;

import datastructures.j3d.surface.DynamicShape3D;
import datastructures.listenable.ListenableTransformGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.Java3DSceneGraphOperator;

/**
 * Collision detection engine.
 * TODO Exploit scenegraph changes to only update changed collision structures.
 */
public class CollisionEngine {

    Group sgRoot; // Scene graph where collision engine is in

    //class variable used for the operator class that updates the collision structures
    CollidableObjectOp collider;

    /**
     * Gives every DynamicShape3D under bgs a collision model. It also subscribes to each shape's
     * nearest ListenableTransformGroup, so moving that group reruns collide().
     */
    CollisionEngine(Group objRoot, Group []bgs) {
	sgRoot = objRoot;

	//assign collider op
	collider = new CollidableObjectOp(true);
	collider.executeOnSubtrees(bgs, 5);
    }

    /**
     * Used for assigning static/dynamic shape3Ds collision structures.
     */
    public class CollidableObjectOp extends Java3DSceneGraphOperator implements ChangeListener {

	/**
	 * When true, execute() builds models and subscribes. When false, it clears models and
	 * unsubscribes.
	 */
	boolean collidable_onoff;

	CollidableObjectOp(boolean state) {
	    setState(state);

	}

	final void setState(boolean state) {
	    collidable_onoff = state;
	}

	/**
	 * A shape whose geometry is not an IndexedTriangleArray gets no model. It is still subscribed
	 * or unsubscribed through its transform group.
	 */
	public Object execute(Node node) {
	    if (node instanceof DynamicShape3D) {
		DynamicShape3D newshape = (DynamicShape3D) node;
		GeometryArray geom = (GeometryArray) newshape.getGeometry();

		if (geom instanceof IndexedTriangleArray) {
		    if (collidable_onoff) {
			newshape.setCollisionModel(new RAPIDModel((IndexedTriangleArray) geom));
		    } else {
			newshape.setCollisionModel(null);
		    }
		} else {
		    System.out.println("Generating a collidable model for " + geom.getClass() + " not supported.");
		}
		// add an invisible listener to each shapes parent transformgroup.

		ListenableTransformGroup ltg = getListenableTransformGroupParent(node);
		if (ltg != null) {
		    if (collidable_onoff) {
			ltg.addListener(this);
		    } else {
			ltg.removeListener(this);
		    }
		}
	    }
	    return null;
	}

	/**
	 * The search starts at the parent, so the node itself is never returned. The result is null
	 * when no ancestor is a ListenableTransformGroup.
	 */
	private ListenableTransformGroup getListenableTransformGroupParent(Node node) {
	    Node np = node;
	    do {
		np = np.getParent();
	    } while (np != null && !(np instanceof ListenableTransformGroup));

	    return (ListenableTransformGroup) np;
	}

        //collider ops as listener to transformgroups
	public void stateChanged(ChangeEvent e) {
	    ListenableTransformGroup ltg = (ListenableTransformGroup) e.getSource();
            CollideOp c = new CollideOp(ltg, false);
            c.executeOnSubtree(sgRoot, Java3DSceneGraphOperator.OP_SHAPE3D);
            c.reportStatistics(1);
	}
    } // end of CollidableObjectOp class

    public void collide(Group[] groupArr) {
        collide(groupArr,false);
    }

    //disable collision updates on groups in groupArr
    public void disable(Group[] groupArr) {
        // The state stays false afterwards, and the constructor is the only place that sets it to
        // true.
        collider.setState(false);
        collider.executeOnSubtrees(groupArr, 5);
    }

    /**
     * Find collisions between dynamic shapes and the SHARED scenegraph.
     */
    public ArrayList<Map<DynamicShape3D, RAPIDCollisionInfo>> collide(Group[] groupArr, boolean findAllIntersections) {
        ArrayList<Map<DynamicShape3D, RAPIDCollisionInfo>>collisionInfoMap =
                new ArrayList<Map<DynamicShape3D,RAPIDCollisionInfo>>();

        for (int i=0; i<groupArr.length; i++) {
            CollideOp c = new CollideOp(groupArr[i], findAllIntersections);
            c.executeOnSubtree(sgRoot, Java3DSceneGraphOperator.OP_SHAPE3D);
            collisionInfoMap.add(c.collisionInfoMap);
        }

        return collisionInfoMap;
    }

    class CollideOp extends Java3DSceneGraphOperator {

	Group subTreeRoot = null;
	/**
	 * 1 records every contact, 2 stops at the first. The mode also changes what the maps hold, as
	 * described in execute().
	 */
	int contactFlag = 2;
	ArrayList<DynamicShape3D> targets = null;
	Map<DynamicShape3D, RAPIDCollisionInfo>collisionInfoMap = null;

	CollideOp() {
	}

	/**
	 * The targets are collected once, here. Models added or removed later are not seen by this
	 * operator.
	 */
	CollideOp(Group targetRoot, boolean findAllIntersections) {
	    subTreeRoot = targetRoot;

	    // 1: all contacts, 2: first contact only
	    contactFlag = (findAllIntersections) ? 1 : 2;

	    //Get intersectable objects list.
	    FindCollidableShape3DOp gnl = new FindCollidableShape3DOp();
	    gnl.executeOnSubtree(subTreeRoot, Java3DSceneGraphOperator.OP_SHAPE3D);
	    targets = gnl.getList();

	    //Setup RAPID's return information data structures.
	    collisionInfoMap = new HashMap<DynamicShape3D, RAPIDCollisionInfo>();

	    System.out.println("Intersecting " + targets.size() + " shapes with the scene.");
	}

	@Override
	public Object execute(Node node) {
	    // Abort if no collidables in this scene graph
	    if (targets.size() <= 0) {
		return null;
	    }

	    DynamicShape3D newshape = null;
	    if (node instanceof DynamicShape3D) {
		newshape = (DynamicShape3D) node;

		RAPIDModel model2 = newshape.getCollisionModel();
		// Only shapes with a model are tested. Every target has one, because
		// FindCollidableShape3DOp filters on it.
		if (model2 == null) {
		    return null;
		}

		GeometryArray geom = (GeometryArray) newshape.getGeometry();
		if (geom instanceof IndexedTriangleArray) {
		    Transform3D tModel1 = new Transform3D();
		    Transform3D tModel2 = new Transform3D();
		    newshape.getLocalToVworld(tModel2);

		    //check collisions between this shape and all scene grpah shapes.
		    for (DynamicShape3D target : targets) {
			// This happens when a shape lies both under sgRoot and under the target group.
			if (target == newshape) {
			    System.out.println("Possible error -- will not intersect an object with itself.");
			    continue;
			}

			RAPID cEngine = new RAPID();
			// tModel1 is reused, so it is overwritten for each target.
			target.getLocalToVworld(tModel1);

                        RAPIDModel model1 = target.getCollisionModel();
			cEngine.RAPID_Collide(tModel1, model1, tModel2, model2, contactFlag);

			//Generate collision information map
			RAPIDCollisionInfo ci = collisionInfoMap.get(newshape);
			if (ci == null) {
			    ci = new RAPIDCollisionInfo();
			    collisionInfoMap.put(newshape, ci);
			}

                        // find all intersecting tris in each target
			if (contactFlag == 1) {
			    ArrayList<RAPIDCollisionPair> collisions = new ArrayList<RAPIDCollisionPair>();
				RAPIDCollisionPair[] collisionPairs = cEngine.getCollisions();
				// Copies getNumCollisions() entries from the returned array.
				for (int collisionIdx = 0; collisionIdx < cEngine.getNumCollisions(); collisionIdx++) {
				    collisions.add(collisionPairs[collisionIdx]);
				}
				// put replaces any list stored earlier for the same target.
				ci.collisionMap.put(target, collisions);
                                ci.numCollisionTests += cEngine.RAPID_num_box_tests;
				ci.numCollisions += cEngine.RAPID_num_contacts;

            // find first intersecting tri in each target only
			} else {
				// In this mode a hit maps the target to null and adds one per intersecting target,
				// not per contact. Box tests are counted only when there is a hit.
				if (cEngine.getNumCollisions() > 0) {
					ci.collisionMap.put(target, null);
					ci.numCollisionTests += cEngine.RAPID_num_box_tests;
					ci.numCollisions++;
				}
			}
		    }
		} else {
		    System.out.print("Cannot collide with model having class " + geom.getClass() + ".");
		}
	    }
	    return null;
	}

	/**
	 * Shows detailed collision report for each intersecting shape pair.
	 * Only call this AFTER collisions have been determined by collide().
	 * @param verbosity Level of detail in collision report.
	 */
	public void reportStatistics(int verbosity) {
	    // summarize collision statistics per collidable shape
	    Iterator<DynamicShape3D> sourceIter = collisionInfoMap.keySet().iterator();
	    while (sourceIter.hasNext()) {
		DynamicShape3D source = sourceIter.next();
		RAPIDCollisionInfo ci = collisionInfoMap.get(source);

		System.out.println("Collision statistics for shape " + source.hashCode() + ":");
                    if ( verbosity > 0 ) {
                System.out.print("Collision detection required a total of " + ci.numCollisionTests + " collision tests.");

                for (DynamicShape3D shape : ci.collisionMap.keySet()) {
                    ArrayList<RAPIDCollisionPair> collisions = ci.collisionMap.get(shape);
                    System.out.println("Shapes (" + source.hashCode() + "," + shape.hashCode() + ") intersect.\n");

                    int collisionIdx = 0; //formatting
                    if (collisions == null) {
                        continue;
                    }

                    for (RAPIDCollisionPair collision : collisions) {
                        int[] collisionIdxs = collision.getCollisionIds();
                        System.out.print("(" + collisionIdxs[0] + "," + collisionIdxs[1] + ") ");

                        // formatting
                        collisionIdx++;
                        // No break follows the last pair, so the final println does not leave an
                        // empty line.
                        if (collisionIdx % 10 == 0 && collisionIdx < collisions.size()) {
                            System.out.println("");
                        }
                    }
                    System.out.println("");
                    }
                    }
		    System.out.print("Num box tests: " + ci.numCollisionTests + "\n");
		    System.out.print("Num contact pairs: " + ci.numCollisions + "\n");
		}

	}
    }

    // helper functions to gather shapes / shapes that can be intersected
    // override the satisfiesCriterion function for whatever Nodes you want to collect
    class FindShape3DOp extends Java3DSceneGraphOperator {

	ArrayList<DynamicShape3D> shapeList = new ArrayList<DynamicShape3D>();

	@Override
	public Object execute(Node node) {
	    if (satisfiesCriterion(node)) {
		// The cast requires satisfiesCriterion to accept only DynamicShape3D nodes. The default,
		// which accepts every node, throws on any other node type.
		shapeList.add((DynamicShape3D) node);
	    }
	    return null;
	}

	boolean satisfiesCriterion(Node node) {
	    return true;
	}

	ArrayList<DynamicShape3D> getList() {
	    return shapeList;
	}
    }

    /**
     * Helper function to gather collidable shape3Ds.
     */
    class FindCollidableShape3DOp extends FindShape3DOp {

	@Override
	boolean satisfiesCriterion(Node node) {
	    // Accepts only shapes that collide() can use as targets.
	    if (node instanceof DynamicShape3D) {
		DynamicShape3D newshape = (DynamicShape3D) node;
		if (newshape.getCollisionModel() != null) {
		    return true;
		}
	    }
	    return false;
	}
    }
}
