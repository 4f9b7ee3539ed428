package graph;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A map digraph whose nodes are TreeNodes linked by parent and child fields.
 */
public class TreeGraph extends MapDigraph {

	// indicate the root node of the tree
	TreeNode root = null;
	
	
	public TreeNode getRoot()
	{
		return root;
	}
	
	public void setRoot(TreeNode rootNode)
	{
		this.root = rootNode;
	}
	
	/**
	 * merge the other tree into this tree by joining them together by a new
	 * parent node
	 * 
	 * @param tree
	 */
	public void mergeTree(TreeGraph tree, TreeNode parentNode)
	{
		// add each node from the other tree to the merged tree		
		Iterator<GraphNode> treeNodeIter = tree.getNodes().iterator();
		while (treeNodeIter.hasNext())
		{
			GraphNode treeNode = treeNodeIter.next();
			addNode(treeNode);			
		}
		
		// add the other tree's root to the parent node's children
		parentNode.addChild(tree.getRoot());
		
		// set the parent of the other tree's root
		tree.getRoot().setParent(parentNode);
	}

	/**
	 * change the tree root and traverse the tree from new root to update each
	 * node's parent 
	 */
	public void changeRoot(int rootIndex)
	{
		TreeNode node = getNode(rootIndex); // new root
		TreeNode newParent = null; // parent of new root
		traverseTreeByParent(node, newParent);
		this.root = node; // set the new root
	}

	/**
	 * change the parent node of current node and recursively traverse the tree
	 */
	void traverseTreeByParent(TreeNode node,TreeNode newParent)
	{
		
		// Stops once the walk passes the old root, whose parent is null.
		if (node==null) return;
		
		// change the node's parent;
		TreeNode oldParent = node.getParent(); // old parent of the node
		node.setParent(newParent);
		
		// put old parent of the node into its children set and remove the
		// node from the children set of its old parent
		if (oldParent !=null)
		{
			// The old parent becomes a child, and this node is removed from its old children, so
			// no link is duplicated.
			node.addChild(oldParent);
			oldParent.getChildren().remove(node);
		}
				
		// recursively invoke this method at the level of old parent
		traverseTreeByParent(oldParent, node);

	}
	
	/**
	 * add node to node map
	 */
	@Override
	public void addNode(GraphNode node) 
	{
        // The node is stored even if it is not a TreeNode, which would make getNode throw
        // ClassCastException.
        this.nodeMap.put(new Integer(node.getIndex()), node);
        if (!(node instanceof TreeNode))
    		System.out.println("ERROR!");
	}
	
	/**
	 * get the tree node with the specified index
	 */
	@Override
	public TreeNode getNode( int index )
	{
		return (TreeNode) nodeMap.get(new Integer(index));
	}

	/**
	 * create a new tree node for each index in the node map
	 */
	public TreeNode[] getTreeNodes()
	{
		Set indices = nodeMap.keySet();
		TreeNode[] treeNodes = new TreeNode[indices.size()];
		
		int i = 0;
		Iterator nodeIndexIter = indices.iterator();
		while (nodeIndexIter.hasNext())
		{
			int nodeIndex = (Integer)nodeIndexIter.next();
			treeNodes[i] = new TreeNode(nodeIndex);
			i++;
		}
		
		return treeNodes;
	}
	
	public boolean containNode( GraphNode node )
	{
		int nodeIndex = node.getIndex();
		// The int is boxed to Integer, which matches the keys addNode stores.
		if (nodeMap.containsKey( nodeIndex ))
			return true;
		else
			return false;
	}
	
	/**
	 * get root of a tree
	 */
	public TreeNode getRoot(TreeGraph tree)
	{
		// get the nodes of this tree 
		TreeNode[] nodes = tree.getTreeNodes();
		 
		TreeNode root= null;
		
		for (int i=0;i<nodes.length;i++)
		{
			TreeNode node = tree.getNode(nodes[i].getIndex());
			
			if (node.getParent()==null)
			{
				root = node;
				break;
			}
		}
		
		return root;
	}
	
	/**
	 * traverse Tree by children starting from root with pre-order, and also
	 * print out the nodes
	 */
	String traverseTreeToPrint(TreeNode node)
	{
        Collection children = node.getChildren();
        String result = "";
        // getChildren never returns null here, so leaves print an empty brace pair.
        if (children == null)
        	result += "node[" +node.getIndex()+"] is leaf.";
        else
        	result += "node[" + node.getIndex() + "] --> {";
        	
        Iterator<TreeNode> childNodeIter = children.iterator();
		while (childNodeIter.hasNext())
		{
			TreeNode childNode = childNodeIter.next();
			result += childNode.getIndex()+" ";
		}
		result += "}";
		
		Iterator<TreeNode> childNodeIter1 = children.iterator();
		while (childNodeIter1.hasNext())
		{
			TreeNode childNode = childNodeIter1.next();
			result += traverseTreeToPrint(childNode);
		}
		
		return result;
	}

    public String toString() 
    {
    	return traverseTreeToPrint(this.root);
    }
    

	public static void main(String[] args) {
        TreeGraph tree = new TreeGraph();
        
        TreeNode node0 = new TreeNode(0);
        TreeNode node1 = new TreeNode(1);
        TreeNode node2 = new TreeNode(2);
        TreeNode node3 = new TreeNode(3);
        TreeNode node4 = new TreeNode(4);
        TreeNode node5 = new TreeNode(5);  
        TreeNode node6 = new TreeNode(6);

        node0.addChild(node1);
        node0.addChild(node2);      
        node1.setParent(node0);
        node2.setParent(node0);

        node2.addChild(node3);
        node2.addChild(node4);
        node3.setParent(node2);
        node4.setParent(node2);
        
        node5.setParent(node4);
        node6.setParent(node4);
        node4.addChild(node5);
        node4.addChild(node6);

        tree.setRoot(node0);
        tree.addNode(node0);       
        tree.addNode(node1);   
        tree.addNode(node2);
        tree.addNode(node3);
        tree.addNode(node4);
        tree.addNode(node5);
        tree.addNode(node6);
        
        tree.changeRoot(node2.getIndex());
        System.out.println(tree);
    }
	
	
	
}
