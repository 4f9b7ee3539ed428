/*
 * Builds a panel of undo and redo buttons that step the transform of a selected scene object
 * backward and forward. A click reads the current selection of the given SceneGraphTreePane. For
 * each selected BranchGroup whose parent is a ListenableTransformGroup, every registered
 * TransformHistoryListener whose listensTo accepts that group supplies a history deque and a
 * removed deque. Undo moves entries from the history tail onto the removed deque and applies one,
 * redo does the reverse, and each change is made between that listener's ignoreListener and
 * activeListener calls.
 */
package gui.j3d;

import datastructures.listenable.ListenableTransformGroup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

/**
 * The listener list is read by both inner action classes only at click time, so listeners added
 * after construction still take part.
 */
public class UndoRedoButtonPanel extends JPanel{

	JButton redo;
	JButton undo;
	/**
	 * Filled through addTransformListener with no duplicate check, so a listener added twice is
	 * consulted twice per click and moves two steps.
	 */
	ArrayList<TransformHistoryListener> listeners = new ArrayList<TransformHistoryListener>();
	/**
	 * Field initializers run before the constructor body, so this size is ready when initializeGUI
	 * sets each button's preferred size.
	 */
	private final Dimension iconButtonSize = new Dimension(36,32);


	/**
	 * Main constructor
	 *
	 * @param treePane the scene graph tree pane whose selection the undo and redo buttons act on
	 */
	public UndoRedoButtonPanel( SceneGraphTreePane treePane ){
		initializeGUI( treePane );
	}
	

	public void initializeGUI( final SceneGraphTreePane treePane ){
		
		// The leading slash makes getResource look the icon up from the classpath root rather than
		// from this class's package.
		URL redoUrl = this.getClass().getResource("/resources/icons/redo.png");
		ImageIcon redoIcon = new ImageIcon(redoUrl);
		
		URL undoUrl = this.getClass().getResource("/resources/icons/undo.png");
		ImageIcon undoIcon = new ImageIcon(undoUrl);
		
		this.undo = new JButton(undoIcon);
		this.undo.setPreferredSize(this.iconButtonSize);
		UndoAction undoAction = new UndoAction(treePane);
		this.undo.addActionListener(undoAction);
		this.undo.setToolTipText("Undo");

		this.redo = new JButton(redoIcon);
		this.redo.setPreferredSize(this.iconButtonSize);
		RedoAction redoAction = new RedoAction(treePane);
		this.redo.addActionListener(redoAction);
		this.redo.setToolTipText("Redo");
		
		this.add(undo);
		this.add(redo);
		
	}

	
	/**
	 * Reapplies transforms that undo moved to the removed deque and pushes them back onto the
	 * history deque.
	 */
	public class RedoAction implements ActionListener{
		SceneGraphTreePane mytreePane;
		
		public RedoAction(SceneGraphTreePane treePane){
			this.mytreePane = treePane;
		}
		public void actionPerformed(ActionEvent e) {
			TreePath[] selectedPaths = this.mytreePane.tree.getSelectionPaths();
			
			// JTree returns null rather than an empty array when nothing is selected, so a click
			// with no selection does nothing.
			if( selectedPaths != null ){
		        for (int i=0; i<selectedPaths.length; i++)
		        {
		            Object pathNode = selectedPaths[i].getLastPathComponent();
		            // Assumes every selected path ends in a SceneGraphTreeNode; any other node
		            // type makes this cast throw ClassCastException.
		            SceneGraphTreeNode node = (SceneGraphTreeNode) pathNode;
		            Object nodeInfo = node.getUserObject();
		            
		            if (nodeInfo instanceof Node )
		            {
		            
		            	Node j3DNode = (Node) nodeInfo;
		            	// Other Node types only print a hint; non-Node user objects, and
		            	// BranchGroups without a ListenableTransformGroup parent, are skipped
		            	// silently.
		            	if(j3DNode instanceof BranchGroup){
		            		Object tg= j3DNode.getParent();
		            		if(tg instanceof ListenableTransformGroup){
		            			ListenableTransformGroup ltg = (ListenableTransformGroup)j3DNode.getParent();
		            			
		            			Transform3D curTransform = new Transform3D();
		            			ltg.getTransform(curTransform);
		            			Iterator it= listeners.iterator();
		            			while(it.hasNext()){
		            				TransformHistoryListener cl = (TransformHistoryListener)it.next();
		            				// All matching listeners are handled in the same click, each
		            				// moving one step on its own deques.
		            				if(cl.listensTo(ltg)){
		            					// transforms taken off by undo, available for redo
		            					ArrayDeque<Transform3D> revList = cl.getRemovedTransformList();
		            					ArrayDeque<Transform3D> hisList = cl.getTransformList();
		            					if(revList.size()>0){
		            						Transform3D lastTransform = revList.pollLast();
		            						cl.ignoreListener();
		            						// The tail of the removed deque can equal the
		            						// transform already shown, because undo always pushes
		            						// the transform it applied last; then the entry
		            						// beneath it is applied instead. Example: history
		            						// [A,B,C] showing C; undo pops C, applies B and leaves
		            						// removed [C,B]; redo pops B, finds it equal to the
		            						// shown B, pops C, applies C and restores history
		            						// [A,B,C].
		            						if(curTransform.equals(lastTransform)){
		            							if(revList.size()>0){
		            								Transform3D lastSecTransform = revList.pollLast();
		            								ltg.setTransform(lastSecTransform);
		            								hisList.add(lastTransform);
		            								hisList.add(lastSecTransform);
		            							}
		            						}else{
		            							ltg.setTransform(lastTransform);
		            							hisList.add(lastTransform);
		            						}
		            						cl.activeListener();

		            					}
		            				}
		            			}
		            		}
		            	}else{
		            		System.out.println("Select Object BranchGroup for Redo");
		            	}
		            }
		        }
			}
		}
	}
	
	/**
	 * Mirror of RedoAction with the two deques swapped: it pops from the history deque and pushes
	 * onto the removed deque.
	 */
	public class UndoAction implements ActionListener{

		SceneGraphTreePane mytreePane;
		
		public UndoAction(SceneGraphTreePane treePane){
			this.mytreePane = treePane;
		}
		public void actionPerformed(ActionEvent e) {
			TreePath[] selectedPaths = this.mytreePane.tree.getSelectionPaths();
			
			if( selectedPaths != null ){
		        for (int i=0; i<selectedPaths.length; i++)
		        {
		            Object pathNode = selectedPaths[i].getLastPathComponent();
		            SceneGraphTreeNode node = (SceneGraphTreeNode) pathNode;
		            Object nodeInfo = node.getUserObject();
		            
		            if (nodeInfo instanceof Node )
		            {
		            
		            	Node j3DNode = (Node) nodeInfo;
		            	if(j3DNode instanceof BranchGroup){
		            		Object tg= j3DNode.getParent();
		            		if(tg instanceof ListenableTransformGroup){
		            			ListenableTransformGroup ltg = (ListenableTransformGroup)j3DNode.getParent();
		            			
		            			Transform3D curTransform = new Transform3D();
		            			ltg.getTransform(curTransform);
		            			Iterator it= listeners.iterator();
		            			while(it.hasNext()){
		            				TransformHistoryListener cl = (TransformHistoryListener)it.next();
		            				if(cl.listensTo(ltg)){
		            					ArrayDeque<Transform3D> hisList = cl.getTransformList();
		            					ArrayDeque<Transform3D> revList = cl.getRemovedTransformList();
		            					if(hisList.size()>0){
		            						Transform3D lastTransform = hisList.pollLast();
		            						cl.ignoreListener();
		            						// When the history tail equals what is shown,
		            						// restoring it would change nothing, so the entry
		            						// below it is applied and both are pushed for redo.
		            						if(curTransform.equals(lastTransform)){

		            							if(hisList.size()>0){
		            								Transform3D lastSecTransform = hisList.pollLast();
		            								ltg.setTransform(lastSecTransform);
		            								revList.add(lastTransform);
		            								revList.add(lastSecTransform);
		            							}
		            						}else{
		            							// When the tail differs from what is shown, the tail
		            							// itself is applied and recorded as redoable.
		            							ltg.setTransform(lastTransform);
		            							revList.add(lastTransform);
		            						}
		            						cl.activeListener();

		            					}
		            				}
		            			}
		            		}
		            	}else{
		            		System.out.println("Select Object BranchGroup for Undo");
		            	}
		            }
		        }
			}
		}
			
	}
	public void addTransformListener(TransformHistoryListener tlistner){
		this.listeners.add(tlistner);
	}
	
	
}
