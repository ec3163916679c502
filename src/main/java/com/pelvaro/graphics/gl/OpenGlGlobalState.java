/*
 * Hands out OpenGL texture units and vertex attribute slots for one surface's programs, with no
 * reuse. The constructor queries the device limits through the hook, so it needs a current GL
 * context. Each allocator takes the lowest free entry and marks it used.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import java.util.Arrays;

class OpenGlGlobalState
{
    private final boolean[] m_aiTextureUnitsAvailable;
    private final boolean[] m_aiVertexAttribSlotsAvailable;

    public OpenGlGlobalState(OpenGlHook openGl)
    {
        int[] aiMaxTextureUnitsAvailable = new int[1];
        openGl.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, aiMaxTextureUnitsAvailable, 0);
        // A zero limit is treated as fatal, so there is never an empty pool to allocate from.
        if (aiMaxTextureUnitsAvailable[0] == 0)
        {
            throw new RuntimeException();
        }
        m_aiTextureUnitsAvailable = new boolean[aiMaxTextureUnitsAvailable[0]];
        Arrays.fill(m_aiTextureUnitsAvailable, true);
        // Reuses the one-element array for the second query; the texture count has already been
        // copied into its array length.
        openGl.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, aiMaxTextureUnitsAvailable, 0);
        if (aiMaxTextureUnitsAvailable[0] == 0)
        {
            throw new RuntimeException();
        }
        m_aiVertexAttribSlotsAvailable = new boolean[aiMaxTextureUnitsAvailable[0]];
        Arrays.fill(m_aiVertexAttribSlotsAvailable, true);
    }

    /**
     * Returns the GL constant, not an index; e.g. the third call gives GL_TEXTURE0+2. Entries stay
     * taken, so on an N-unit device call N+1 throws.
     */
    public int AllocateTextureUnit()
    {
        for (int i = 0; i < m_aiTextureUnitsAvailable.length; ++i)
        {
            if (m_aiTextureUnitsAvailable[i])
            {
                m_aiTextureUnitsAvailable[i] = false;
                return GLES20.GL_TEXTURE0 + i;
            }
        }
        throw new RuntimeException("Failed to allocate Texture Unit");
    }

    /**
     * Unlike texture units, it returns the plain 0-based slot index.
     */
    public int AllocateVertexAttribSlot()
    {
        for (int i = 0; i < m_aiVertexAttribSlotsAvailable.length; ++i)
        {
            if (m_aiVertexAttribSlotsAvailable[i])
            {
                m_aiVertexAttribSlotsAvailable[i] = false;
                return i;
            }
        }
        throw new RuntimeException("Failed to allocate Vertex Atrib Slot");
    }
}
