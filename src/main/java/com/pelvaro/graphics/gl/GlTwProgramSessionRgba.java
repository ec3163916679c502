/*
 * Draws the session view from a 2D texture, binding its sampler to the given unit once at
 * construction and reusing GlTwProgramSession's placement and change check.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.graphics.IcaSessionImageRgba;

public class GlTwProgramSessionRgba extends GlTwProgramSession<IcaSessionImageRgba>
{
	GlTwProgramSessionRgba(String strProgramNamePrefix, OpenGlHook glHook, OpenGlGlobalState openGlGlobalState, int iTextureUnitForSessionImage)
	{
		super(strProgramNamePrefix, glHook, openGlGlobalState);

		glHook.glUseProgram(programId);

		int iRgbaUniform = glHook.glGetUniformLocation(programId, "rgba_texture");
		glHook.glUniform1i(iRgbaUniform, iTextureUnitForSessionImage);
	}

	@Override
	protected String getFragmentShaderSource()
	{
		// The .bgra swizzle exchanges the red and blue channels of every sample.
		return super.getFragmentShaderSource() +
						"uniform sampler2D rgba_texture;\n" +
						"void main() {\n" +
						"    vec4 v4FragColorBgra = texture2D(rgba_texture, vec2(v_TextureCoordinates.x, v_TextureCoordinates.y));\n" +
						"    gl_FragColor = v4FragColorBgra.bgra;\n" +
						"}\n";
	}
}
