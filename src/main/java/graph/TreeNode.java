/*
 * Tree vertex holding a parent link and an ordered list of children. setParent and addChild change
 * only this node, so callers must update both sides of a link themselves. setChildren appends to
 * the existing list rather than replacing it.
 */
package graph;

import java.util.ArrayList;
import java.util.Collection;

public class TreeNode extends DefaultGraphNode {

	TreeNode parent = null; 
	Collection<TreeNode> children = new ArrayList<TreeNode>();
	public boolean isAdded = false;
		
	public TreeNode( int index )
	{
		super(index);
	}

	public void setParent(TreeNode parentNode)
	{
		this.parent = parentNode;
	}
	
	public TreeNode getParent()
	{
		return parent;
	}
	
	public void setChildren(Collection<TreeNode> children)
	{
		for (TreeNode node: children)
			this.children.add(node);
	}
	
	public void addChild(TreeNode child)
	{
		this.children.add(child);
	}
	
	public Collection<TreeNode> getChildren()
	{
		return children;
	}
}
