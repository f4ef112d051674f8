/*
 * Plain chat message record: text content, a Long time, whether this side sent it, an upload
 * status code, a message id and a doctor name string. Fields are filled either by the six-argument
 * constructor or one setter at a time; the no-argument constructor leaves the object fields null,
 * the numbers zero and isSender false.
 */
package com.cytatro.Been.RealBean;

public class ChartContent
{
	private String content;
	/**
	 * A boxed Long, so getTime returns null until a time is set.
	 */
	private Long time;
	private boolean isSender;
	private int uploadStatus;
	private int msgId;
	private String doctorNamechange;

	public String getDoctorNamechange()
	{
		return doctorNamechange;
	}

	public void setDoctorNamechange(String doctorNamechange)
	{
		this.doctorNamechange = doctorNamechange;
	}

	public ChartContent()
	{
		super();
	}

	public ChartContent(String content, Long time, boolean isSender, int uploadStatus, int msgId, String doctorNamechange)
	{
		this.content = content;
		this.time = time;
		this.isSender = isSender;
		this.uploadStatus = uploadStatus;
		this.msgId = msgId;
		this.doctorNamechange = doctorNamechange;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setTime(Long time)
	{
		this.time = time;
	}

	public void setIsSender(boolean isSender)
	{
		this.isSender = isSender;
	}

	public void setUploadStatus(int uploadStatus)
	{
		this.uploadStatus = uploadStatus;
	}

	public void setMsgId(int msgId)
	{
		this.msgId = msgId;
	}

	public String getContent()
	{
		return content;
	}

	public Long getTime()
	{
		return time;
	}

	public boolean getIsSender()
	{
		return isSender;
	}

	public int getUploadStatus()
	{
		return uploadStatus;
	}

	public int getMsgId()
	{
		return msgId;
	}
}
