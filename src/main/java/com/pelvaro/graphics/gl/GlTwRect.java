/*
 * Supplies vertex data for one textured rectangle drawn as two triangles. The constructor enables
 * two vertex attributes and points both at one shared direct buffer, where each vertex holds four
 * position floats and then two texture-coordinate floats. Place overwrites that buffer in place,
 * so it runs after construction and before the caller draws the six vertices.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class GlTwRect extends GlTwBase
{
    private static final int POSITION_COMPONENT_COUNT = 4;
    private static final int TEXTURECOORDS_COMPONENT_COUNT = 2;
    private static final int BYTES_PER_FLOAT = 4;
    private static final int VERTEX_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + TEXTURECOORDS_COMPONENT_COUNT;
    /**
     * Each vertex is six floats (x, y, z, w, then s, t), so consecutive vertices sit 6 * 4 = 24
     * bytes apart in both attribute streams.
     */
    private static final int VERTEX_STRIDE = (POSITION_COMPONENT_COUNT + TEXTURECOORDS_COMPONENT_COUNT) * BYTES_PER_FLOAT;
    public static final int VERTICES_COUNT = 2 * 3;
    private static final int VERTICES_COMPONENT_COUNT = VERTICES_COUNT * (POSITION_COMPONENT_COUNT + TEXTURECOORDS_COMPONENT_COUNT);

    private final String m_strTagPlace;
    /**
     * Holds 6 vertices of 6 floats each, which is 36 floats or 144 bytes; native byte order lets
     * GL read the direct memory as floats.
     */
    private final FloatBuffer bfVertices = ByteBuffer.allocateDirect(VERTICES_COUNT * VERTEX_COMPONENT_COUNT * BYTES_PER_FLOAT) // Flawfinder: ignore
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    public GlTwRect(String tag, OpenGlHook gl, int aPosition, int aTextureCoordinates)
    {
        this.m_strTagPlace = this.getClass().getSimpleName() + ".Place(" + tag + ") - ";

        gl.glEnableVertexAttribArray(aPosition);
        gl.glVertexAttribPointer(aPosition, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_STRIDE, bfVertices);
        // Moving the position to float 4 before the second pointer call makes the texture
        // coordinates start right after the first vertex's four position floats.
        bfVertices.position(POSITION_COMPONENT_COUNT);

        gl.glEnableVertexAttribArray(aTextureCoordinates);
        gl.glVertexAttribPointer(aTextureCoordinates, TEXTURECOORDS_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_STRIDE, bfVertices);
    }

    /**
     * Writes two triangles covering the rectangle at depth z; w is always 1.
     */
    public void Place(RectF spatialSource, RectF spatialTexture, float z)
    {
        if (flagLevel3Enabled)
        {
            LogHelper.logDebug(1024L, m_strTagPlace + "rect(s) have changed.");
            LogHelper.logDebug(1024L, "  Spatial " + Utils.RectToString(spatialSource));
            LogHelper.logDebug(1024L, "  Textire " + Utils.RectToString(spatialTexture));
        }

        // Rewinding restarts the writes at float 0, so the 36 floats below exactly refill the
        // buffer.
        bfVertices.rewind();
        // The first triangle is (left, bottom), (right, top), (left, top); the second reuses the
        // (left, bottom) to (right, top) diagonal with (right, bottom), and each texture corner
        // mirrors its spatial corner.
        bfVertices.put(spatialSource.left).put(spatialSource.bottom).put(z).put(1.0f); // TL
        bfVertices.put(spatialTexture.left).put(spatialTexture.bottom); // TL
        bfVertices.put(spatialSource.right).put(spatialSource.top).put(z).put(1.0f); // BR
        bfVertices.put(spatialTexture.right).put(spatialTexture.top); // BR
        bfVertices.put(spatialSource.left).put(spatialSource.top).put(z).put(1.0f); // BL
        bfVertices.put(spatialTexture.left).put(spatialTexture.top); // BL
        bfVertices.put(spatialSource.left).put(spatialSource.bottom).put(z).put(1.0f); // TL
        bfVertices.put(spatialTexture.left).put(spatialTexture.bottom); // TL
        bfVertices.put(spatialSource.right).put(spatialSource.bottom).put(z).put(1.0f); // TR
        bfVertices.put(spatialTexture.right).put(spatialTexture.bottom); // TR
        bfVertices.put(spatialSource.right).put(spatialSource.top).put(z).put(1.0f);
        bfVertices.put(spatialTexture.right).put(spatialTexture.top); // BR
    }
}
