/*
 * Magnifier for YUV session images held in two textures, y_texture and uv_texture, each bound to
 * its own unit at construction. The shader converts each sampled pixel to RGB. Because the Y
 * plane's stride can exceed the session width, AdjustVertices rescales the horizontal texture
 * coordinates, and DrawFrame passes the stride as the width so the circle test still works in
 * session coordinates.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageYuv;

import geometry.CursorPosition;

public class GlTwProgramMagYuv extends GlTwProgramMag<IcaSessionImageYuv>
{
	@SuppressWarnings("SpellCheckingInspection") 
	GlTwProgramMagYuv(String strProgramName, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState, int iTextureUnitForYSessionImage, int iTextureUnitForUvSessionImage, CursorPosition cursorLocation)
	{
		super(strProgramName, glHook, openGlGlobalState, cursorLocation);

		glHook.glUseProgram(programId);

		int iYUniform = glHook.glGetUniformLocation(programId, "y_texture");
		glHook.glUniform1i(iYUniform, iTextureUnitForYSessionImage);

		int iUvUniform = glHook.glGetUniformLocation(programId, "uv_texture");
		glHook.glUniform1i(iUvUniform, iTextureUnitForUvSessionImage);
	}

	@Override
	protected String getFragmentShaderSource()
	{
		return super.getFragmentShaderSource() +
						"uniform sampler2D y_texture;\n" +
						"uniform sampler2D uv_texture;\n" +
						"void main() {\n" +
						"    if (! SetFragColor(v_TextureCoordinates))\n" +
						"        return;\n" +
						"    float y = texture2D(y_texture, v_TextureCoordinates).r;\n" +
						"    float u = texture2D(uv_texture, vec2(v_TextureCoordinates.x / 2.0, v_TextureCoordinates.y)).r;\n" +
						"    float v = texture2D(uv_texture, vec2(0.5 + v_TextureCoordinates.x / 2.0, v_TextureCoordinates.y)).r;\n" +
						"    y = 1.1643 * (y - 0.0625);\n" +
						"    u = u - 0.5;\n" +
						"    v = v - 0.5;\n" +
						"    float r = y + (1.5958 * v);\n" +
						"    float g = y - (0.39173 * u) - (0.81290 * v);\n" +
						"    float b = y + (2.017 * u);\n" +
						"    gl_FragColor = vec4(r,g,b,1.0);\n" +
						"}\n";
	}

	/**
	 * The decoded image's Y stride can be wider than the session.
	 * The previously placed vertices are correct for the session width;
	 * for the wider decoded image the texture positions are corrected:
	 *        fScale - scales (for stretching) in x axis
	 */
	@Override
	protected void AdjustVertices(IcaSessionImageYuv icaSessionImageYuv, ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
	{
		ViewportInfo.ImmutableRect rectSessionSizeInSessionCoordinates = viewportInfo.getSessionSize();
		// With session width 1000 and stride 1024 this is about 0.977, so a left coordinate of
		// 0.447 becomes about 0.436 of the stride.
		float fScale = (float) rectSessionSizeInSessionCoordinates.width() / icaSessionImageYuv.getiYStride();

		rectfTextureVertices.left *= fScale;
		rectfTextureVertices.right *= fScale;
	}

	@Override
	public void DrawFrame(IcaSessionImageYuv sessionImageYuv, ViewportInfo viewportInfo)
	{
		glHook.glUseProgram(programId);

		// Texture x is now a fraction of the stride, so multiplying by the stride in SetFragColor
		// gives the session x.
		glHook.glUniform2f(sessionSizeLocation, sessionImageYuv.getiYStride(), viewportInfo.getSessionSize().height());

		super.DrawFrame(sessionImageYuv, viewportInfo);
	}
}
