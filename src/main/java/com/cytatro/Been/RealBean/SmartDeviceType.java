/*
 * Groups SmartDevice objects under one type label and icon id, starting with an empty list that
 * addDevice appends to.
 */
package com.cytatro.Been.RealBean;

import java.util.ArrayList;
import java.util.List;

public class SmartDeviceType
{
	String type;

	int typeIconId;

	List<SmartDevice> deviceList = new ArrayList<SmartDevice>();

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public List<SmartDevice> getDeviceList()
	{
		return deviceList;
	}

	public void setDeviceList(List<SmartDevice> deviceList)
	{
		this.deviceList = deviceList;
	}

	public int getTypeIconId()
	{
		return typeIconId;
	}

	public void setTypeIconId(int typeIconId)
	{
		this.typeIconId = typeIconId;
	}

	public void addDevice(SmartDevice device)
	{
		// After setDeviceList(null), addDevice drops the device without an error.
		if (deviceList != null)
		{
			deviceList.add(device);
		}
	}
}
