package com.lx.util;

/**
 * A link of a Chain. The node knows the chain it is bound to, so it can take itself out.
 */
public class Node
{
	public Object data;
	public Node next;
	public Node prev;
	Chain chain;
	
	public Node(Object data)
	{
		this.data=data;
	}
	
	/**
	 * Takes the node out of the chain it is in; does nothing when it is in none.
	 */
	public void removeFromBindChain()
	{
		Chain c=chain;
		if (c!=null)
			c.remove(this);
	}
}
