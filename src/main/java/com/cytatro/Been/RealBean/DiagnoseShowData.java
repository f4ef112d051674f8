/*
 * Display record for one diagnosis: a time string, the diagnostician, the diagnosis text and an
 * int control type. It is built either empty and filled by setters, or all at once by the
 * four-argument constructor.
 */
package com.cytatro.Been.RealBean;

public class DiagnoseShowData
{
	String time;
	String diagnostician;
	String diagnoseContent;
	/**
	 * A plain int; nothing here checks it against any range.
	 */
	int ctrlType;

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getDiagnostician()
	{
		return diagnostician;
	}

	public void setDiagnostician(String diagnostician)
	{
		this.diagnostician = diagnostician;
	}

	public String getDiagnoseContent()
	{
		return diagnoseContent;
	}

	public void setDiagnoseContent(String diagnoseContent)
	{
		this.diagnoseContent = diagnoseContent;
	}

	public int getCtrlType()
	{
		return ctrlType;
	}

	public void setCtrlType(int ctrlType)
	{
		this.ctrlType = ctrlType;
	}

	public DiagnoseShowData(String time, String diagnostician, String diagnoseContent, int ctrlType)
	{
		super();
		this.time = time;
		this.diagnostician = diagnostician;
		this.diagnoseContent = diagnoseContent;
		this.ctrlType = ctrlType;
	}

	public DiagnoseShowData()
	{
	}
}
