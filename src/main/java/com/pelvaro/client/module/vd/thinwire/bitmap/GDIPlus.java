package com.pelvaro.client.module.vd.thinwire.bitmap;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import geometry.CursorPosition;
import geometry.Rect2;

/**
 * Implements GDI-style gradient fills (rectangles and triangles).
 *
 */
public class GDIPlus
{
    private static final int ZERO_ALPHA_COLOR = 0x00ffffff;

    /**
     * Mark an invalid index in cases of ambiguous start/stop points
     */
    private static final int INVAL_INDEX = -1;

    /**
     * Size of the vertex coordinate arrays (x and y for each triangle vertex).
     */
    private static final int VERT_COUNT = GraphTrivertexData.TRIANGLE_MESH_SIZE*2;

    /**
     * Holds the vertex coordinates of a triangle
     */
    private float mVerts[] = new float[VERT_COUNT];

    /**
     * To hold vertex coordinates for texture maps (where applied)
     */
    private float mTexs[] = new float[VERT_COUNT];

    /**
     * Simple pair of locations (pointers) at start and stop points. Used to create the ramp (gradient fill)
     * that will colour the current shape
     */
    private float mLocns[] = new float[2];

    /**
     * Simple utility paint for the bitmap.
     */
    private Paint mPaint;

    /**
     * The current gradient fill rect which is sized to the current bounding box of a shape.
     */
    private Rect mGradientRect;

    /**
     * The color list that will be loaded with actual color values to start and stop
     * the gradient fill. An opaque color mask is applied to ensure that the output bitmap
     * as a whole will not get transparent as a side-effect of any transparency in the
     * underlying vertexdata
     */
    private int[] mColorList;

    /**
     * Context rect only used as part of the final act of copying the calculated bounding box
     * as a set of pixels to the real context
     */
    private Rect2 mCtxRect;

    /**
     * Bitmap that the canvas draws into; recreated when the context grows.
     */
    private android.graphics.Bitmap mGDIBitmap;

    /**
     * Common canvas upon which actual drawing takes place.
     */
    private Canvas mCanvas;

    /**
     * Reusable cursor position
     */
    private CursorPosition mStartP;
    private CursorPosition mStopP;

    /**
     * Instance reference for single object
     */
    private static GDIPlus mGDISingleton = null;

    /**
     * Create all the utility objects and members used during the draw phase
     */
    private GDIPlus()
    {
        mGDIBitmap = null;
        mColorList = new int[2];
        mStartP = new CursorPosition();
        mStopP = new CursorPosition();
        mPaint = new Paint();
        mGradientRect = new Rect();
        mCtxRect = new Rect2();
        mVerts = new float[VERT_COUNT];
        mTexs =  new float[VERT_COUNT];
        mLocns = new float[] {0f , 1f}; // fixed since these are in the same order as the colour list
        mCanvas = new Canvas();
    }

    public static GDIPlus getSingletonObject()
    {
        if (mGDISingleton == null)
            mGDISingleton = new GDIPlus();
        return mGDISingleton;
    }

    private static void setXY(float[] array, int index, float x, float y) 
    {
        array[index << 1] = x;
        array[(index << 1) + 1] = y;
    }

    /**
     * Perform direction-sensitive rectangle-based gradient fill on the bitmap embedded within the context
     * and copy the region of the context needed to cover the filled rect back to that context.
     * A colour mode of 1 fills vertically, any other mode horizontally.
     */
    private void FillRect(final GraphicsContext aGraphics, final int aColorMode,
                          final GraphTrivertexData[] aVertices, final int[] aTriangleIndices, final int aMeshIndex)
    {
        final int meshStop = aMeshIndex + GraphTrivertexData.RECT_MESH_SIZE - 1;
        final GraphTrivertexData vert0 = aVertices[aTriangleIndices[aMeshIndex]];
        final GraphTrivertexData vert1 = aVertices[aTriangleIndices[meshStop]];

        // Pack the vertex colour components into an opaque ARGB colour
        mColorList[0] = (aVertices[aTriangleIndices[aMeshIndex]].getRed() << 8)
                | (aVertices[aTriangleIndices[aMeshIndex]].getBlue() >>> 8)
                | aVertices[aTriangleIndices[aMeshIndex]].getGreen() | 0xff000000;
        mColorList[1] = (aVertices[aTriangleIndices[meshStop]].getRed() << 8)
                | (aVertices[aTriangleIndices[meshStop]].getBlue() >>> 8)
                | aVertices[aTriangleIndices[meshStop]].getGreen() | 0xff000000;

        mStartP.set(vert0.getP().getX(), vert0.getP().getY());
        if (aColorMode == 1)
        {
            // vertical
            mStopP.set(vert0.getP().getX(), vert1.getP().getY());
        }
        else
        {
            // horizontal
            mStopP.set(vert1.getP().getX(), vert0.getP().getY());
        }

        Shader aGradient = new LinearGradient(mStartP.getX(), mStartP.getY(),
                                              mStopP.getX(), mStopP.getY(), mColorList, mLocns, Shader.TileMode.MIRROR);
        mPaint.setShader(aGradient);

        mGradientRect.set(mStartP.getX(), mStartP.getY(), vert1.getP().getX(), vert1.getP().getY());
        mCanvas.save();
        mCanvas.clipRect(mGradientRect); 
        mCanvas.drawPaint(mPaint);

        Rect aSaveRect = mCanvas.getClipBounds();
        mCanvas.restore();

        mCtxRect.setBounds(aSaveRect.left, aSaveRect.top, aSaveRect.right-aSaveRect.left, aSaveRect.bottom-aSaveRect.top);
        aGraphics.copyPixels(mGDIBitmap, mCtxRect);
    }

    /**
     * Bounding-box based triangle gradient fill: blends along the horizontal axis and then, where
     * possible, along the vertical axis, and copies the result back to the context.
     */
    private void FillTriangle(final GraphicsContext aGraphics, final int aColorMode, final GraphTrivertexData[] aVertices,
        final int[] aMeshIndexes, final int aMeshStart, int aMeshCount)
    {
        int[] aTriangleIndices = new int[]{aMeshIndexes[aMeshStart], aMeshIndexes[aMeshStart + 1], aMeshIndexes[aMeshStart + 2]};
        GraphTrivertexData[] aTriangleVertices = new GraphTrivertexData[]{aVertices[aTriangleIndices[0]], aVertices[aTriangleIndices[1]],
            aVertices[aTriangleIndices[2]]};

        int aLeftMax = aTriangleVertices[0].getP().getX();
        int aTopMax  = aTriangleVertices[0].getP().getY();
        int aTopMin  = aTopMax;

        int aLeftIndex   = 0;
        int aRightIndex  = 0;
        int aTopIndex    = 0;
        int aBottomIndex = 0;
        int aLeftMin = aLeftMax;

        for(int aSubIndex=1;aSubIndex<aMeshCount;aSubIndex++)
        {
            int aNewLeft = aTriangleVertices[aSubIndex].getP().getX();
            int aNewTop  = aTriangleVertices[aSubIndex].getP().getY();

            if (aNewLeft < aLeftMin)
            {
                aLeftIndex = aSubIndex;
                aLeftMin = aNewLeft;
            }
            else
            if (aNewLeft > aLeftMax)
            {
                aRightIndex = aSubIndex;
                aLeftMax = aNewLeft;
            }

            if (aNewTop < aTopMin)
            {
                aTopIndex = aSubIndex;
                aTopMin = aNewTop;
            }
            else
            if (aNewTop > aTopMax)
            {
                aBottomIndex = aSubIndex;
                aTopMax = aNewTop;
            }
        }

        // Don't fill if we're up in the top left corner.
        if ((aLeftMax >= 0) && (aTopMax >= 0))
        {
            // Only fill if we have a size on the fill mesh. If we're out in a corner or
            // on a line, there's no fill to do.
            if ((aLeftMax != aLeftMin) && (aTopMax != aTopMin))
            {
                int aTriHeight = aTopMax - aTopMin;

                // Fill the LHS-RHS axis.
                mColorList[0] = (aTriangleVertices[aLeftIndex].getBlue() >>> 8)
                        | aTriangleVertices[aLeftIndex].getGreen()
                        | (aTriangleVertices[aLeftIndex].getRed() << 8) | 0xff000000;
                mColorList[1] = (aTriangleVertices[aRightIndex].getBlue() >>> 8)
                        | aTriangleVertices[aRightIndex].getGreen()
                        | (aTriangleVertices[aRightIndex].getRed() << 8) | 0xff000000;

                float aXStart = aTriangleVertices[aLeftIndex].getP().getX();
                float aYStart = aTriangleVertices[aLeftIndex].getP().getY();
                float aXStop = aTriangleVertices[aLeftIndex].getP().getX()+(aLeftMax-aLeftMin);
                float aYStop = aTriangleVertices[aLeftIndex].getP().getY();

                Shader aGradient = new LinearGradient(aXStart,aYStart, aXStop, aYStop, mColorList,
                                                      null, Shader.TileMode.MIRROR);
                mPaint.setShader(aGradient);

                if (aMeshCount*2>mVerts.length) aMeshCount = 3;
                for(int aVertIndex=0;aVertIndex<aMeshCount;aVertIndex++)
                {
                    setXY(mVerts, aVertIndex, aTriangleVertices[aVertIndex].getP().getX(),aTriangleVertices[aVertIndex].getP().getY());
                    setXY(mTexs, aVertIndex, aTriangleVertices[aVertIndex].getP().getX(),aTriangleVertices[aVertIndex].getP().getY());
                }

                mCanvas.save();
                mCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, mVerts.length, mVerts, 0, mTexs, 0, null, 0, null, 0, 0, mPaint);

                int aTopAxis=INVAL_INDEX;
                // Check to see where we need to start the top-down axis fill from. Start either from the right or left of
                // the winning horizontal axis's startpoint/stoppoint, but always use the axis that runs
                // from the top down to complete the picture. 
                if ((aTopIndex != aLeftIndex) && (aTopIndex != aRightIndex))
                {
                    // Top out.
                    aTopAxis = aTopIndex;
                    mStartP.set(aLeftMin,aTopMin);
                    mStopP.set(aLeftMin,aTopMin+aTriHeight);
                }
                else
                if ((aBottomIndex != aLeftIndex) && (aBottomIndex != aRightIndex))
                {
                    // Bottom out.
                    aTopAxis = aBottomIndex;
                    mStartP.set(aLeftMin,aTopMin+aTriHeight);
                    mStopP.set(aLeftMin,aTopMin);
                }

                // Fill the Top-bottom axis, fading from the vertex colour to transparent.
                if (aTopAxis>INVAL_INDEX)
                {
                    mColorList[0] = (aTriangleVertices[aTopAxis].getBlue() >>> 8)
                            | aTriangleVertices[aTopAxis].getGreen()
                            | (aTriangleVertices[aTopAxis].getRed() << 8) | 0xff000000;
                    mColorList[1] = mColorList[0]&ZERO_ALPHA_COLOR;

                    aXStart = mStartP.getX();
                    aYStart = mStartP.getY();
                    aXStop = mStopP.getX();
                    aYStop = mStopP.getY();

                    aGradient = new LinearGradient(aXStart,aYStart, aXStop, aYStop, mColorList, null,
                                                      Shader.TileMode.MIRROR);
                    mPaint.setShader(aGradient);
                    mCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, mVerts.length, mVerts, 0, mTexs, 0, null, 0, null, 0, 0, mPaint);
                } // top index clause

                Rect aSaveRect = mCanvas.getClipBounds();
                mCanvas.restore();
                mCtxRect.setBounds(aSaveRect.left, aSaveRect.top, aSaveRect.right-aSaveRect.left, aSaveRect.bottom-aSaveRect.top);
                aGraphics.copyPixels(mGDIBitmap, mCtxRect);

            } // not a line
        }// not in corner clause
    }

    /**
     * Perform the vertex-colorized graphics blend that will colour in any shape, since
     * we are supplied with a set of covering or boundary points as a mesh
     *
     * Some TriVertex should be set up to completely cover all the area of the bitmap otherwise you run the risk that
     * colours formed by the vertices will be bodged and overlapped with other original colours and become garbled
     * aesthetically. Do in two halves - use of MIRROR on the gradient creation should prevent artifacts.
     *
     */
    public void GradientFill(final GraphicsContext aGraphics,  final int aColorMode, final int aDataSize,
        final GraphTrivertexData[] aVertices, final int[] aMeshIndexes, final int aFillMode, final int aMeshSize)
    {
        int aLeftMax = aVertices[0].getP().getX();
        int aTopMax  = aVertices[0].getP().getY();
        for(int aSubIndex=1;aSubIndex<aDataSize;aSubIndex++)
        {
            if (aLeftMax<aVertices[aSubIndex].getP().getX())
                aLeftMax = aVertices[aSubIndex].getP().getX();

            if (aTopMax<aVertices[aSubIndex].getP().getY())
                aTopMax = aVertices[aSubIndex].getP().getY();
        }

        // Don't fill if we're up in the top left corner.
        if ((aLeftMax>=0) && (aTopMax>=0))
        {
            int aWidth = aGraphics.getSize().getWidth();
            int aHeight = aGraphics.getSize().getHeight();

            if (mGDIBitmap==null)
            {
                mGDIBitmap = android.graphics.Bitmap.createBitmap(aWidth, aHeight, android.graphics.Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mGDIBitmap);
            }
            else
            if ((aWidth>mGDIBitmap.getWidth()) ||
                   (aHeight>mGDIBitmap.getHeight()))
            {
                mGDIBitmap.recycle();
                mGDIBitmap = android.graphics.Bitmap.createBitmap(aWidth, aHeight, android.graphics.Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mGDIBitmap);
            }
            if (aColorMode == GraphTrivertexData.TW2_GRADIENT_FILL_TRIANGLE)
            {
                mGDIBitmap.eraseColor(ZERO_ALPHA_COLOR);
                // Triangle-shaded
                for(int aMeshFinder = 0; aMeshFinder < aFillMode; aMeshFinder++)
                {
                    FillTriangle(aGraphics, aColorMode, aVertices, aMeshIndexes, aMeshSize*aMeshFinder, aMeshSize);
                }
            }
            else
            // Rect-based, fast version
            for(int aMeshFinder = 0; aMeshFinder < aFillMode; aMeshFinder++)
            {
                FillRect(aGraphics, aColorMode, aVertices, aMeshIndexes, aMeshSize*aMeshFinder);
            }
        }
    }
}
