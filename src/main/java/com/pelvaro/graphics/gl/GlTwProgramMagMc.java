/*
 * Magnifier for session frames in an external OES texture: the constructor binds the sampler to
 * the given texture unit, and each DrawFrame sets uf2SessionSize from the session size so
 * SetFragColor can convert texture coordinates to session coordinates.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

import geometry.CursorPosition;

public class GlTwProgramMagMc extends GlTwProgramMag<IcaSessionImage>
{
	GlTwProgramMagMc(String strLogAtomNamePrefix, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState, int iTextureUnitForSessionImage, CursorPosition cursorLocation)
	{
		super(strLogAtomNamePrefix, glHook, openGlGlobalState, cursorLocation);

		// glUniform1i applies to the current program, so the program is made current first.
		glHook.glUseProgram(programId);

		int iRgbaUniform = glHook.glGetUniformLocation(programId, "rgba_texture");
		glHook.glUniform1i(iRgbaUniform, iTextureUnitForSessionImage);
	}

	@Override
	protected String getFragmentShaderSource()
	{
		// The #extension directive goes first, ahead of the base's precision and varying lines;
		// pixels inside the circle sample the texture, all others keep what SetFragColor wrote.
		return "#extension GL_OES_EGL_image_external : require\n" + super.getFragmentShaderSource() +
						"uniform samplerExternalOES rgba_texture;\n" +
						"void main() {\n" +
						"\tif (SetFragColor(v_TextureCoordinates))\n" +
						"\t\tgl_FragColor = texture2D(rgba_texture, v_TextureCoordinates);\n" +
						"}\n";
	}
	
	@Override
	public void DrawFrame(IcaSessionImage sessionImage, ViewportInfo viewportInfo)
	{
		ViewportInfo.ImmutableRect rectSessionSizeInSessionCoordinates = viewportInfo.getSessionSize();

		glHook.glUseProgram(programId);

		glHook.glUniform2f(sessionSizeLocation, rectSessionSizeInSessionCoordinates.width(), rectSessionSizeInSessionCoordinates.height());

		super.DrawFrame(sessionImage, viewportInfo);
	}
}
