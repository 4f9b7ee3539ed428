package gui.j3d;

import app.Renderer;

import datastructures.SelectedPatchBranchGroup;
import datastructures.j3d.surface.DynamicShape3D;

import gui.GeometricIconGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Leaf;
import javax.media.j3d.Light;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.vecmath.Color3f;

import view.ViewBranchGroup;

public class SceneGraphTreePane extends JPanel implements TreeSelectionListener {

	public static final int LABELNODES_BYCLASS = 1;
	public static final int LABELNODES_BYUSERDATA = 2;
	public static final int LABELNODES_BYCLASS_AND_USERDATA = 4;

	public final static int VIEWTYPE_ALL = 1;
	public final static int VIEWTYPE_LEAFANDPARENT = 2;
	public final static int VIEWTYPE_ALLUSERDATA = 3;
	public final static int VIEWTYPE_CAMERA_LIGHT_OTHER = 4;

	protected JTree tree;

	private int labelType;
	/**
	 * The view type is read on every traversal, so a change takes effect only at the next
	 * updateTree.
	 */
	protected int viewType = VIEWTYPE_CAMERA_LIGHT_OTHER;
	// what nodes of the scenegraph do we wish to display
	private boolean showUnreachableNodes = true;

	// the root node of the scene
	protected SceneGraphTreeNode root;
	// the tree model.
	private DefaultTreeModel treeModel;

	public SceneGraphTreePane( int width, int height ) {

		super( new BorderLayout() );

		// create the root node and model
		labelType = LABELNODES_BYCLASS;
		root = new SharpSceneGraphTG( "Java3D SceneGraph Root" , null );
		treeModel = new DefaultTreeModel( root );

		// create tree with selection model
		tree = new JTree( treeModel );
		// Several separate paths can be selected at once; valueChanged walks all of them.
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );

		// place tree in pane
		JScrollPane treeView = new JScrollPane( tree );
		// Example: height 300 gives a minimum of 100 and a preferred height of 150 pixels.
		Dimension minimumSize = new Dimension( width, height / 3 );
		Dimension preferredSize = new Dimension( width, height / 2 );
		treeView.setPreferredSize( preferredSize );
		treeView.setMinimumSize( minimumSize );
		add( treeView );

	}

	/**
	 * Constructor that must be called when there is an underlying J3D
	 * VirtualUniverse
	 * 
	 * @param universe3D
	 */
	public SceneGraphTreePane( VirtualUniverse universe3D, int width, int height ) {
		this( width, height );
		// The renderer must be installed before updateTree fills the tree, so the first display
		// already shows colour icons.
		addMaterialRenderer();
		updateTree( universe3D );
	}

	/**
	 * Constructor that can display a branchgroup directly e.g. without a
	 * virtual universe
	 * 
	 * @param subGraph
	 * @param width
	 * @param height
	 */
	SceneGraphTreePane( BranchGroup subGraph, int width, int height ) {
		this( width, height );
		// Unlike the universe constructor, this one neither installs the colour renderer nor
		// expands the rows.
		SceneGraphTreeNode subGraphNode = createGraphNode( subGraph );
		root.add( subGraphNode );
		traverseTree( subGraphNode, subGraph );

	}

	public Image makeIcon( int width, int height ) {
		Image image = (Image) null;
		return ( image );
	}

	/**
	 * Renders tree nodes, showing the colour of surface geometry as the node
	 * icon where available
	 */
	class SceneGraphTreeRenderer extends JLabel implements TreeCellRenderer {

		public SceneGraphTreeRenderer() {
			// Without opacity a JLabel paints no background, so the selection colours set below
			// would not show.
			setOpaque( true );
		}

		/*
		 * This method finds the image and text corresponding to the selected
		 * value and returns the label, set up to display the text and image.
		 */
		public Component getTreeCellRendererComponent( JTree t, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus ) {

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

			// default icon depending on the node state
			if ( leaf )
				setIcon( UIManager.getIcon( "Tree.leafIcon" ) );
			else if ( expanded )
				setIcon( UIManager.getIcon( "Tree.openIcon" ) );
			else
				setIcon( UIManager.getIcon( "Tree.closedIcon" ) );

			// get the associated data from the tree node
			Object obj = node.getUserObject();

			String textStr = new String();
			// The label starts from the tree node's toString, and the checks below add to or
			// replace it.
			textStr = textStr + value.toString();

			if ( obj != null ) {

				if ( obj instanceof String ) {
					String name = (String) obj;
					textStr = textStr + obj.toString();

				}

				// if this is our branch group patch selection holder it will
				// have a selected index value and be holding a reference to the
				// real shape
				if ( obj instanceof BranchGroup ) {
					BranchGroup shapeBG = (BranchGroup) obj;
					// Every Shape3D found is checked in turn, so when several carry colours the
					// last one decides the icon.
					Vector shapeVector = Renderer.saveGroup( shapeBG );
					for ( int i = 0; i < shapeVector.size(); i++ ) {
						Object objNode = shapeVector.elementAt( i );
						if ( objNode instanceof Shape3D ) {
							Geometry geo = ( (Shape3D) shapeVector.elementAt( i ) ).getGeometry();
							if ( geo instanceof GeometryArray ) {
								GeometryArray geom = (GeometryArray) geo;
								boolean hasColor = ( geom.getVertexFormat() & GeometryArray.COLOR_3 ) == GeometryArray.COLOR_3;

								// this is hard..only flat shaded appearances
								// will have the icon colour.
								if ( hasColor ) {
									// By-reference geometry exposes its colours as a flat float
									// array, so elements 0 to 2 are the first vertex's RGB.
									// Otherwise vertex 0 is copied out; this assumes at least one
									// vertex.
									if ( ( geom.getVertexFormat() & GeometryArray.BY_REFERENCE ) == GeometryArray.BY_REFERENCE ) {
										float colors[] = geom.getColorRefFloat();
										setIcon( GeometricIconGenerator.makeSquareImageIcon( new Color( colors[0],
												colors[1], colors[2] ) ) );
									} else {
										Color3f color3f = new Color3f();
										geom.getColor( 0, color3f );
										setIcon( GeometricIconGenerator.makeSquareImageIcon( new Color( color3f.x,
												color3f.y, color3f.z ) ) );
									}
								}
							}
						}
					}
					if ( obj instanceof SelectedPatchBranchGroup ) {
						int patchIndex = ( (SelectedPatchBranchGroup) obj ).getPatchIndex();
						// A selected patch replaces the whole label rather than adding to it.
						textStr = "Selected Patch " + patchIndex;

					}
				}

				if ( obj instanceof DynamicShape3D ) {
					DynamicShape3D dynShape3D = (DynamicShape3D) obj;
					textStr = textStr + obj.toString();
					setIcon( dynShape3D.getImageIcon() );
				}

			}

			if ( sel ) {
				setForeground( UIManager.getColor( "Tree.selectionForeground" ) );
				setBackground( UIManager.getColor( "Tree.selectionBackground" ) );
			} else {
				setForeground( UIManager.getColor( "Tree.textForeground" ) );
				setBackground( UIManager.getColor( "Tree.textBackground" ) );
			}

			// set the text once all the extra info has been collected
			setText( textStr );
			return this;
		}

	}

	/**
	 * Installs the renderer that shows tree-node icons with the colors of
	 * surface nodes.
	 */
	public void addMaterialRenderer() {

		ImageIcon leafIcon = GeometricIconGenerator.makeImageIcon();
		// The colour renderer is used only when the icon generator returns an icon; otherwise the
		// JTree default renderer stays.
		if ( leafIcon != null ) {
			SceneGraphTreeRenderer renderer = new SceneGraphTreeRenderer();
			tree.setCellRenderer( renderer );
		} else {
			System.err.println( "Leaf icon missing; using default." );
		}

	}

	/**
	 * used to enable those interested to track mouse button presses on the
	 * tree.....
	 * 
	 * @param mlistener
	 */
	public void addTreeMouseListener( MouseListener mlistener ) {

		tree.addMouseListener( mlistener );

	}

	/**
	 * Add an interested party as a listener, so they can be told when a node is
	 * selected.
	 * 
	 * @param tsl
	 */
	public void addTreeSelectionListener( TreeSelectionListener tsl ) {

		tree.addTreeSelectionListener( tsl );

	}

	/**
	 * Expand all the rows of the tree starting at the root node
	 * 
	 * @param tree
	 */
	public void expandAll( JTree tree ) {

		// getRowCount grows as rows expand, so newly revealed rows are expanded in the same pass
		// and the whole tree ends up open.
		for ( int row = 0; row < tree.getRowCount(); row++ ) {
			tree.expandRow( row );

		}
	}

	/**
	 * Called when the scene graph is updated, since we do not know when we have
	 * to dynamically update our CAD trees we will have to keep delete and re
	 * add rather than test for existence of node. This is not too bad for a 50
	 * node tree, but could generate 100's of garbage objects if the tree is
	 * large and fans out a lot.
	 */
	public void updateTree( VirtualUniverse universe3D ) {

		// delete all nodes
		clearTree();

		// rebuild the tree
		Enumeration localeEnum = universe3D.getAllLocales();
		while ( localeEnum.hasMoreElements() ) {
			Locale thisLocale = (Locale) localeEnum.nextElement();
			// Every BranchGroup attached to every Locale becomes a direct child of the fixed root.
			int bgCount = thisLocale.numBranchGraphs();

			Enumeration e = thisLocale.getAllBranchGraphs();
			while ( e.hasMoreElements() ) {
				BranchGroup curGroup = (BranchGroup) e.nextElement();

				SceneGraphTreeNode treeNode = createGraphNode( curGroup );
				root.add( treeNode );
				// now expand the branches at the next level
				traverseTree( treeNode, curGroup );
			}
		}

		expandAll( tree );

	}

	/**
	 * Force a clear on all the nodes currently in the tree
	 */
	public void clearTree() {
		// get all the nodes that are objects in the tree...
		Enumeration e = root.depthFirstEnumeration();
		while ( e.hasMoreElements() ) {
			SceneGraphTreeNode node = (SceneGraphTreeNode) e.nextElement();
			node.removeAllChildren();
			node.removeFromParent();
		}

		// Nodes were removed directly rather than through the model, so reload is what makes the
		// JTree drop its stale rows.
		treeModel.reload();

	}

	/**
	 * Return true if the group has a leaf child, false otherwise
	 */
	public boolean hasLeafChild( Group groupNode ) {

		// Returns false when the children cannot be read, so such groups count as having no leaf.
		if ( groupNode.getCapability( Group.ALLOW_CHILDREN_READ ) == true ) {
			Enumeration e = groupNode.getAllChildren();
			while ( e.hasMoreElements() ) {
				Node childNode = (Node) e.nextElement();
				if ( childNode instanceof Leaf )
					return true;
			}
		}

		return false;
	}

	public SceneGraphTreeNode createGraphNode( SceneGraphObject obj ) {

		String nodeStr = null;
		Object objData = obj.getUserData();
		String userdataStr = null;
		if ( objData != null )
			userdataStr = new String( objData.toString() );

		// Turns "class javax.media.j3d.BranchGroup" into "BranchGroup". Application classes keep
		// their full package name.
		String classStr = new String( obj.getClass().toString() );
		classStr = classStr.replaceAll( "class ", "" );
		classStr = classStr.replaceAll( "javax.media.j3d.", "" );

		// The label constants are compared as exact values, not combined as bit flags; any value
		// other than 2 or 4 labels by class. Missing user data always falls back to the class
		// name.
		switch ( labelType ) {
			case LABELNODES_BYCLASS_AND_USERDATA :
				if ( userdataStr == null )
					nodeStr = classStr;
				else
					nodeStr = classStr + " " + userdataStr;
				break;
			case LABELNODES_BYUSERDATA :
				if ( userdataStr == null )
					nodeStr = classStr;
				else
					nodeStr = userdataStr;
				break;
			default :
				nodeStr = classStr;
		}

		SceneGraphTreeNode objNode;
		// is this node a camera user data object?
		if ( objData instanceof ViewBranchGroup ) {
			objNode = new SharpSceneGraphCamera( nodeStr, (ViewBranchGroup) objData );
			objNode.setUserObject( obj );
		} else {
			objNode = new SharpSceneGraphBG( nodeStr, (Node) obj );
			objNode.setUserObject( obj );
		}

		return objNode;
	}

	/**
	 * Sets whether to display all scene graph nodes, or just those reachable
	 * from the surface view graph
	 */
	public void setShowUnreachableNodes( boolean value ) {
		showUnreachableNodes = value;
	}

	/**
	 * Returns whether we display all scene graph nodes, or just those reachable
	 * from the surface view graph
	 */
	public boolean getShowUnreachableNodes() {
		return showUnreachableNodes;
	}

	public void setViewType( int value ) {
		viewType = value;
	}

	public int getViewType() {
		return viewType;
	}

	public void setLabelType( int value ) {
		labelType = value;
	}

	public int getLabelType() {
		return labelType;
	}

	/**
	 * Called when selection has been made, note how they can be multiple tree
	 * paths and embedded child nodes inside them
	 */
	public void valueChanged( TreeSelectionEvent e ) {
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if ( selectedPaths != null ) {
			for ( int i = 0; i < selectedPaths.length; i++ ) {
				System.out.println( "selectedPath[" + i + "] = " + selectedPaths[i] );
				Object[] pathNodes = selectedPaths[i].getPath();
				// j starts at the last index, so only the selected node itself is visited, not its
				// ancestors.
				for ( int j = pathNodes.length - 1; j < pathNodes.length; j++ ) {
					SceneGraphTreeNode node = (SceneGraphTreeNode) pathNodes[j];

					Object nodeInfo = node.getUserObject();
					if ( nodeInfo != null ) {
						System.out.println( "Path[" + i + "],element[" + j + "] = " + new String( nodeInfo.getClass().toString() ) );
					}
					// now get all the children
					 selectAllChildren( node );
				}
			}
		}
	}

	public void selectAllChildren( SceneGraphTreeNode node ) {

		Enumeration e = node.children();
		while ( e.hasMoreElements() ) {

			SceneGraphTreeNode newNode = (SceneGraphTreeNode) e.nextElement();

			if ( newNode != null ) {
				Object nodeInfo = newNode.getUserObject();
				// Assumes every child holds a user object; a null one would throw here.
				System.out.println( "Selected child in subgraph = " + new String( nodeInfo.getClass().toString() ) );
			}

			// recurse down the tree
			if ( newNode.isLeaf() == false )
				selectAllChildren( newNode );

		}
	}

	public void clearSelection() {
		tree.clearSelection();
	}

	public void selectTreePaneNode( Group node ) {
		traverseTreeForSelection( node, root );
	}

	private void traverseTreeForSelection( Group queryNode, SceneGraphTreeNode currentTreeNode ) {

		// now expand the children of the group nodes
		Enumeration e = currentTreeNode.children();
		while ( e.hasMoreElements() ) {
			// get the next child in the tree
			SceneGraphTreeNode childNode = (SceneGraphTreeNode) e.nextElement();

			// Matches by identity, not equals. The search continues after a hit, and
			// setSelectionPath replaces any earlier selection, so the last match found is the one
			// selected.
			if ( childNode.getNode() == queryNode ) {
				TreePath pathToNode = new TreePath( childNode.getPath() );
				tree.setSelectionPath( pathToNode );
			} else {
				// recurse into groups
				traverseTreeForSelection( queryNode, childNode );
			}
		}
	}

	/**
	 * Take a scenegraph tree represented by usually a TransformGroup ( where
	 * the scene object is held) and build up the equivalent panel. Design: Add
	 * the given TG to the tree, then recurse into the children....only if you
	 * can !!
	 * 
	 * @param top
	 *            - the node under which the tree is built
	 * @param rootNode
	 *            -the scenegraph data
	 */
	public void traverseTree( SceneGraphTreeNode top, Group rootNode ) {

		// can we read the children of this group ?
		if ( rootNode.getCapability( Group.ALLOW_CHILDREN_READ ) == true ) {

			// now expand the children of the group nodes
			Enumeration e = rootNode.getAllChildren();
			while ( e.hasMoreElements() ) {
				// get the next child in the tree
				Node childNode = (Node) e.nextElement();
				String childClassStr = new String( childNode.getClass().toString() );
				
				SceneGraphTreeNode newTop = null;
				switch ( viewType ) {
					case VIEWTYPE_CAMERA_LIGHT_OTHER :
						if ( childNode instanceof ViewBranchGroup ) {
							// label cameras that carry no user data
							Object userData = childNode.getUserData();
							// This writes into the live scene graph, so the "camera" label
							// persists and is seen by later calls to createGraphNode.
							if ( userData == null )
								childNode.setUserData( new String( "camera" ) );
							newTop = new SharpSceneGraphTG( childNode.getClass().toString(), childNode );
							newTop.setNode( childNode );
							top.add( newTop );
						} else if ( childNode instanceof Light ) {
							System.out.println( childNode.getClass().toString() );
						} else if ( childNode instanceof TransformGroup ) {
							newTop = createGraphNode( childNode );
							newTop = new SharpSceneGraphTG( childNode.getClass().toString(), childNode );
							newTop.setNode( childNode );
							Group group = (Group) childNode;
							top.add( newTop );
						} else if ( childNode instanceof BranchGroup ) {
							newTop = createGraphNode( childNode );
							Group group = (Group) childNode;
							if ( hasLeafChild( (Group) childNode ) ) {
								newTop = new SharpSceneGraphTG( childNode.getClass().toString(), childNode );
								newTop.setNode( childNode );
								top.add( newTop );
							} else {
								newTop = top; // reuse the same branch
							}
						}

						break;
					case VIEWTYPE_ALLUSERDATA :
					// Group nodes with no leaf child get no entry of their own unless they are a
					// SelectedPatchBranchGroup or, in VIEWTYPE_ALLUSERDATA only, carry user data.
					// Otherwise newTop stays as top, so their children attach to the nearest shown
					// ancestor.
					case VIEWTYPE_LEAFANDPARENT : // non-terminal group nodes
												// with no leaf children are
												// ignored
						newTop = createGraphNode( childNode );
						if ( childNode instanceof Group ) {
							// if the group has a leaf, then hijack it as the
							// parent node
							if ( hasLeafChild( (Group) childNode ) ) {
								top.add( newTop );
							} else {
								Object nodeContents = childNode.getUserData();
								if ( childNode instanceof SelectedPatchBranchGroup ) {
									top.add( newTop );
								} else if ( nodeContents != null && ( viewType == VIEWTYPE_ALLUSERDATA ) ) {

									top.add( newTop );
								} else {
									newTop = top; // reuse the same branch
								}
							}
						}

						break;
					case VIEWTYPE_ALL :
						if ( childNode instanceof ViewBranchGroup ) {
							newTop = new SharpSceneGraphCamera( "CAMERA", childNode );
							newTop.setNode( childNode );
							top.add( newTop );
						}
						// falls through to add the node itself
					default : // all scenegraph nodes from the root
						newTop = createGraphNode( childNode );
						top.add( newTop );
				}

				// recurse on groups
				if ( childNode instanceof Group && newTop != null ) {
					Group group = (Group) childNode;
					traverseTree( newTop, group );
				}
			}
		}
	}

	public SceneGraphTreeNode getRootNode()
	{
		return root;
	}

	public JTree getTree()
	{
		return tree;
	}

}
