/*
 * Tree node for a list of ECG entries, with an id, level, name, long size, device type, parent
 * link, child list and expand, show and choose flags. The full constructor makes a node with no
 * parent, an empty child list and all flags false; the empty constructor leaves children null.
 * setParent does not add the node to the parent's children, so both links have to be set
 * separately.
 */
package com.cytatro.Been.RealBean;

import java.util.ArrayList;
import java.util.List;

public class EcgNode
{
	/**
	 * Stays null after either constructor until setType runs.
	 */
	DeviceInfo.DeviceType type;

	int id, level;

	String name;

	long size;

	EcgNode parent;
	List<EcgNode> children;

	boolean isExpand, show, choose;

	public EcgNode(int id, int level, String name, long size)
	{
		this.id = id;
		this.level = level;
		this.name = name;
		this.size = size;
		this.parent = null;
		children = new ArrayList<EcgNode>();
		this.isExpand = false;
		show = false;
		this.choose = false;
	}

	public EcgNode()
	{
	}

	public int getId()
	{
		return id;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public EcgNode getParent()
	{
		return parent;
	}

	public void setParent(EcgNode parent)
	{
		this.parent = parent;
	}

	public List<EcgNode> getChildren()
	{
		return children;
	}

	public void setChildren(List<EcgNode> children)
	{
		this.children = children;
	}

	public boolean isExpand()
	{
		return isExpand;
	}

	public void setExpand(boolean isExpand)
	{
		this.isExpand = isExpand;
	}

	public boolean isShow()
	{
		return show;
	}

	public void setShow(boolean show)
	{
		this.show = show;
	}

	public boolean isChoose()
	{
		return choose;
	}

	public void setChoose(boolean choose)
	{
		this.choose = choose;
	}

	public DeviceInfo.DeviceType getType()
	{
		return type;
	}

	public void setType(DeviceInfo.DeviceType type)
	{
		this.type = type;
	}

	/**
	 * Adds to the stored size instead of replacing it: size 100 after addSize(50) becomes 150, and
	 * a negative argument shrinks it.
	 */
	public void addSize(long size)
	{
		this.size += size;
	}
}
