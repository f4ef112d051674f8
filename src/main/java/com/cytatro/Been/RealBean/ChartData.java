package com.cytatro.Been.RealBean;

import java.util.ArrayList;

/**
 * One chat conversation: the user's own name, the peer's name, and the messages, oldest first.
 */
public class ChartData
{
	private String name;
	private String peerName;
	private ArrayList<ChartContent> chartContents = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPeerName(String peerName)
	{
		this.peerName = peerName;
	}

	/**
	 * The live list, not a copy: callers add to and remove from it directly.
	 */
	public ArrayList<ChartContent> getChartContents()
	{
		return chartContents;
	}
}
