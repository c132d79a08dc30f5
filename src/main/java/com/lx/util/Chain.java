package com.lx.util;

/**
 * Thread-safe doubly linked list of Nodes. Walk it with
 * for (node=c.getFirst(); node!=null; node=node.next).
 */
public class Chain
{
	Node first;
	Node end;
	int count;
	
	public synchronized void add(Node node,boolean atFirst)
	{
		if (node.chain!=null)
			node.chain.remove(node);
		node.chain=this;
		if (first==null)
		{
			node.prev=null;
			node.next=null;
			first=node;
			end=node;
		}
		else if (atFirst)
		{
			node.prev=null;
			node.next=first;
			first.prev=node;
			first=node;
		}
		else
		{
			node.next=null;
			node.prev=end;
			end.next=node;
			end=node;
		}
		count++;
	}
	
	public synchronized Node getFirst()
	{
		return first;
	}
	
	public synchronized Node getEnd()
	{
		return end;
	}
	
	public synchronized int getCount()
	{
		return count;
	}
	
	public synchronized void remove(Node node)
	{
		if (node==null||node.chain!=this)
			return;
		
		if (node.prev==null)
			first=node.next;
		else
			node.prev.next=node.next;
		
		if (node.next==null)
			end=node.prev;
		else
			node.next.prev=node.prev;
		
		node.chain=null;
		node.prev=null;
		node.next=null;
		count--;
	}
	
	/**
	 * Takes the first (first is true) or the last node off and returns it, or null when empty.
	 */
	public synchronized Node removeFrom(boolean first)
	{
		Node node=first?this.first:end;
		remove(node);
		return node;
	}
	
	public synchronized void removeAll()
	{
		while (first!=null)
			remove(first);
	}
}
