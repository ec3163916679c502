/*
 * Magnifier for a session image in an ordinary 2D texture: the sampler is bound to the given unit
 * once at construction, and each DrawFrame sets uf2SessionSize from the session size before the
 * shared magnifier drawing runs.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageRgba;

import geometry.CursorPosition;

public class GlTwProgramMagRgba extends GlTwProgramMag<IcaSessionImageRgba>
{
	GlTwProgramMagRgba(String strProgramName, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState, int iTextureUnit, CursorPosition cursorLocation)
	{
		super(strProgramName, glHook, openGlGlobalState, cursorLocation);

		// glUniform1i applies to the current program, so the program is made current first.
		glHook.glUseProgram(programId);

		int iRgbaUniform = glHook.glGetUniformLocation(programId, "rgba_texture");
		glHook.glUniform1i(iRgbaUniform, iTextureUnit);
	}

	@Override
	protected String getFragmentShaderSource()
	{
		// Outside the circle main returns early, keeping the border or alpha-0 colour from
		// SetFragColor; inside, the .bgra swizzle exchanges red and blue.
		return super.getFragmentShaderSource() +
						"uniform sampler2D rgba_texture;" +
						"void main() {" +
						"    if (! SetFragColor(v_TextureCoordinates))" +
						"        return;" +
						"    vec4 v4FragColorBgra = texture2D(rgba_texture, v_TextureCoordinates);" +
						"    gl_FragColor = v4FragColorBgra.bgra;" +
						"}";
	}

	@Override
	public void DrawFrame(IcaSessionImageRgba sessionImageRgba, ViewportInfo viewportInfo)
	{
		ViewportInfo.ImmutableRect rectSessionSizeInSessionCoordinates = viewportInfo.getSessionSize();

		glHook.glUseProgram(programId);

		glHook.glUniform2f(sessionSizeLocation, rectSessionSizeInSessionCoordinates.width(), rectSessionSizeInSessionCoordinates.height());

		super.DrawFrame(sessionImageRgba, viewportInfo);
	}
}
