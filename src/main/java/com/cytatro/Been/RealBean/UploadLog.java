package com.cytatro.Been.RealBean;

/**
 * One pending row of the logs table: its local id, the server's dataId (netId) and the log text.
 */
public class UploadLog
{
    private int id;
    private int netId;
    private String logContent;

    public UploadLog(int id, int netId, String logContent)
    {
        this.id = id;
        this.netId = netId;
        this.logContent = logContent;
    }

    public int getId()
    {
        return id;
    }

    public int getNetId()
    {
        return netId;
    }

    public String getLogContent()
    {
        return logContent;
    }
}
