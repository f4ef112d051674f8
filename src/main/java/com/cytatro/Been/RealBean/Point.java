package com.cytatro.Been.RealBean;

/**
 * A point in view pixels.
 */
public class Point
{
    private float x;
    private float y;

    public Point(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }
}
