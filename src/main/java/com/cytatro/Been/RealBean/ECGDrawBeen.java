/*
 * Shared drawing parameters for the live ECG view, kept in one lazily created instance that views
 * read and write through getters and setters. SFDrow starts at 256, and every other field starts
 * at -1 and keeps that value until its setter runs, so a reader can tell an unset margin, grid or
 * size apart from a real one only by comparing with -1.
 */
package com.cytatro.Been.RealBean;

public class ECGDrawBeen
{
    /**
     * Separate from DeviceInfo's SF, which connectSuccess sets to 128 or 256; this value changes
     * only through setSFDrow.
     */
    private int SFDrow = 256;// 画实时心电的时候的频率
    private int gridTime = -1;// 实时心电一格的时间
    /**
     * The grid and usable sizes are ints, while the margins and interval below are floats.
     */
    private int gridNumHeight = -1;
    private float topMargin = -1;
    private float leftMargin = -1;
    private float interval = -1;//与px相关的间隙
    private int widthUseful = -1;
    private int heightUseful = -1;

    private static ECGDrawBeen instance = null;

    public static ECGDrawBeen getInstance()
    {
        // The outer check skips locking once the object exists; the inner one stops a second
        // construction when two threads pass the outer check together.
        if(instance == null)
            synchronized (ECGDrawBeen.class)
            {
                if(instance == null)
                {
                    instance = new ECGDrawBeen();
                }
            }
        return instance;
    }

    private ECGDrawBeen()
    {
    }

    public int getSFDrow()
    {
        return SFDrow;
    }

    public void setSFDrow(int SFDrow)
    {
        this.SFDrow = SFDrow;
    }

    public int getGridTime()
    {
        return gridTime;
    }

    public void setGridTime(int gridTime)
    {
        this.gridTime = gridTime;
    }

    public int getGridNumHeight()
    {
        return gridNumHeight;
    }

    public void setGridNumHeight(int gridNumHeight)
    {
        this.gridNumHeight = gridNumHeight;
    }

    public float getTopMargin()
    {
        return topMargin;
    }

    public void setTopMargin(float topMargin)
    {
        this.topMargin = topMargin;
    }

    public float getLeftMargin()
    {
        return leftMargin;
    }

    public void setLeftMargin(float leftMargin)
    {
        this.leftMargin = leftMargin;
    }

    public float getInterval()
    {
        return interval;
    }

    public void setInterval(float interval)
    {
        this.interval = interval;
    }

    public int getWidthUseful()
    {
        return widthUseful;
    }

    public void setWidthUseful(int widthUseful)
    {
        this.widthUseful = widthUseful;
    }

    public int getHeightUseful()
    {
        return heightUseful;
    }

    public void setHeightUseful(int heightUseful)
    {
        this.heightUseful = heightUseful;
    }
}
