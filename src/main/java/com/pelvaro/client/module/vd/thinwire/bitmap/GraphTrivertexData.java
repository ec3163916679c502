package com.pelvaro.client.module.vd.thinwire.bitmap;

import geometry.CursorPosition;

/**
 * Vertex data (position and colour components) for GDI triangle/rectangle gradient fills
 *
 */
public class GraphTrivertexData
{
    /** A rectangular gradient fill where the gradient goes strictly from left to right */
    public static final int TW2_GRADIENT_FILL_RECT_H = 0;

    /**
     * Triangle-based gradient
     */
    public static final int TW2_GRADIENT_FILL_TRIANGLE = 2;

    /** Number of vertex descriptors in a triangle gradient fill */
    public static final int TRIANGLE_MESH_SIZE = 3;

    /** Rectangular gradient fill. This takes the form of 2 vertex descriptors */ 
    public static final int RECT_MESH_SIZE = 2;

    private CursorPosition position;
    private int Green;
    private int Blue;
    private int Red;

    public GraphTrivertexData()
    {
        position = new CursorPosition();
    }

    public int getBlue()
    {
        return Blue;
    }

    public int getGreen()
    {
        return Green;
    }

    public CursorPosition getP()
    {
        return position;
    }

    public int getRed()
    {
        return Red;
    }

    public void setBlue(final int aBlue)
    {
        Blue = aBlue;
    }

    public void setGreen(final int aGreen)
    {
        Green = aGreen;
    }

    public void setRed(final int aRed)
    {
        Red = aRed;
    }

}
