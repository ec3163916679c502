/*
 * Compiles and links a GL program from a fixed pass-through vertex shader and a fragment shader
 * that subclasses build by extending getFragmentShaderSource. It binds a_Position and
 * a_TextureCoordinates to attribute slots taken from the shared OpenGlGlobalState and wraps them
 * in a GlTwRect. Each DrawFrame makes the program current, asks the subclass for clip-space and
 * texture rectangles, lets AdjustVertices correct them, places them and draws.
 * getFragmentShaderSource is called from this constructor, so an override runs before its
 * subclass's fields are initialised and must not depend on them.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.LogHelper;

abstract class GlTwProgramBase<T extends IcaSessionImage> extends GlTwBase 
{
	/**
	 * Passes each vertex's texture coordinate through unchanged and uses a_Position directly as
	 * the clip-space position, so all placement math happens on the CPU in CalculateVerticesImpl.
	 */
	private static final String VERTEX_TEXTURE_SOURCE =
			"varying vec2 v_TextureCoordinates;\n" +
					"attribute vec2 a_TextureCoordinates;\n" +
					"attribute vec4 a_Position;\n" +
					"void main() {\n" +
					"\tv_TextureCoordinates = a_TextureCoordinates;\n" +
					"\tgl_Position = a_Position;\n" +
					"}\n";

	final int programId;
	final OpenGlHook glHook;

	private final GlTwRect m_surface;
	/**
	 * Reused on every frame; they hold the last computed rectangles, which stay untouched when
	 * CalculateVerticesImpl returns false.
	 */
	private RectF m_rectfSpatialScratch = new RectF();
	private RectF m_rectfTextureScratch = new RectF();

	GlTwProgramBase(String strProgramName, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState)
	{
		this.glHook = glHook;

		String strLogAtomName = getClass().getSimpleName() + ".CompileProgram(" + strProgramName + ") - ";

		programId = glHook.glCreateProgram();
		// GL returns 0 when a program object cannot be created.
		if (programId == 0)
			throw new RuntimeException();

		if (flagLevel4Enabled)
			LogHelper.logInfo(1024L, strLogAtomName + "Program id: " + programId);
		int vertexShaderId = CompileShader(glHook, GLES20.GL_VERTEX_SHADER, VERTEX_TEXTURE_SOURCE);

		glHook.glAttachShader(programId, vertexShaderId);

		int i_a_Position = openGlGlobalState.AllocateVertexAttribSlot();
		int i_a_TextureCoordinates = openGlGlobalState.AllocateVertexAttribSlot();
		
		// Attribute location bindings only take effect at link time, so they have to come before
		// glLinkProgram.
		glHook.glBindAttribLocation(programId, i_a_Position, "a_Position");
		glHook.glBindAttribLocation(programId, i_a_TextureCoordinates, "a_TextureCoordinates");
		
		m_surface = new GlTwRect(strProgramName, glHook, i_a_Position, i_a_TextureCoordinates);

		int iFragmentShaderId = CompileShader(glHook, GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource());
		glHook.glAttachShader(programId, iFragmentShaderId);

		// If linking fails and the driver gives a non-empty info log, that log is written out and
		// thrown as the exception message.
		if (!glHook.glLinkProgram(programId))
		{
			String strProgramErr = glHook.glGetProgramInfoLog(programId);
			if (null != strProgramErr && 0 < strProgramErr.length())
			{
				LogHelper.logError(1024L, strLogAtomName + "Error occurred linking program:\n" + strProgramErr);
				throw new RuntimeException(strProgramErr);
			}
		}
	}

	/**
	 * Creates and compiles a shader of the given type; throws if creation or compilation fails.
	 */
	private static int CompileShader(OpenGlHook glHook, int iShaderType, String strShaderSource)
	{
		int iShaderId = glHook.glCreateShader(iShaderType);
		if (iShaderId == 0)
			throw new RuntimeException("Failed to compile Shader: type=" + iShaderType + ", source=" + strShaderSource);

		glHook.glShaderSource(iShaderId, strShaderSource);
		glHook.glCompileShader(iShaderId);

		int[] compileStatus = new int[1];
		glHook.glGetShaderiv(iShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		if (compileStatus[0] != GLES20.GL_TRUE)
		{
			String strShaderErr = glHook.glGetShaderInfoLog(iShaderId);
			LogHelper.logError(1024L, "Failed to compile shader: " + strShaderErr);
			throw new RuntimeException("Failed to compile Shader: type = " + iShaderType + ", error=" + strShaderErr + ", source=" + strShaderSource);
		}
		return iShaderId;
	}

	/**
	 * Common prefix only: sets float precision when compiled as GLSL ES and declares the varying
	 * written by the vertex shader; overrides append their uniforms and main.
	 */
	String getFragmentShaderSource()
	{
		return "#ifdef GL_ES\n" +
				"precision highp float;\n" +
				"#endif\n" +
				"varying vec2 v_TextureCoordinates;\n";
	}

	private boolean CalculateVertices(ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
	{
		boolean bReturnValue = CalculateVerticesImpl(viewportInfo, rectfSpatialVertices, rectfTextureVertices);

		if (LogHelper.isLevelEnabled(Log.VERBOSE, 33792L))
		{
			LogHelper.logVerbose(33792L, "Rectangle of spatial vertices: " + Utils.RectToString(rectfSpatialVertices));
			LogHelper.logVerbose(33792L, "Rectangle of texture vertices: " + Utils.RectToString(rectfTextureVertices));
		}

		return bReturnValue;
	}

	/**
	 * Called only after CalculateVertices returned true and before Place, so subclasses can
	 * rescale texture coordinates when their texture is larger than the session.
	 */
	void AdjustVertices(T sessionImage, ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices){}

	/**
	 * Must either fill both rectangles and return true, or return false to report no change, in
	 * which case DrawFrame skips AdjustVertices and Place.
	 */
	protected abstract boolean CalculateVerticesImpl(ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices);

	public void DrawFrame(T sessionImage, ViewportInfo viewportInfo)
	{
		glHook.glUseProgram(programId);

		if (CalculateVertices(viewportInfo, m_rectfSpatialScratch, m_rectfTextureScratch))
		{
			AdjustVertices(sessionImage, viewportInfo, m_rectfSpatialScratch, m_rectfTextureScratch);
			if (LogHelper.isLevelEnabled(Log.VERBOSE, 33792L))
			{
				LogHelper.logVerbose(33792L, "Rectangle of spatial vertices: " + Utils.RectToString(m_rectfSpatialScratch));
				LogHelper.logVerbose(33792L, "Rectangle of texture vertices: " + Utils.RectToString(m_rectfTextureScratch));
			}
			m_surface.Place(m_rectfSpatialScratch, m_rectfTextureScratch, 0);
		}

		// Issued on every call, even when nothing was recalculated; six vertices in GL_TRIANGLES
		// mode form two triangles.
		glHook.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}
