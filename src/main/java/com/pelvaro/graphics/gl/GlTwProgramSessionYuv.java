/*
 * Draws a YUV session image by adding a fragment shader to the session program that samples a luma
 * texture and a chroma texture and converts them to RGB. The constructor binds the two sampler
 * uniforms to the caller's texture units once. AdjustVertices then scales the output rectangle
 * horizontally so that only the session width of each padded row is shown.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageYuv;

public class GlTwProgramSessionYuv extends GlTwProgramSession<IcaSessionImageYuv>
{
    GlTwProgramSessionYuv(String strTagCaller, OpenGlHook f, OpenGlGlobalState ogs, int yTexIndex, int uvTexIndex)
    {
        super(strTagCaller, f, ogs);
        // Sampler uniforms belong to the current program, so the program must be in use before
        // glUniform1i. The indices are texture unit numbers (0, 1, …), not GL_TEXTURE0-style
        // enums.
        f.glUseProgram(programId);
        int sampler1 = f.glGetUniformLocation(programId, "y_texture");
        f.glUniform1i(sampler1, yTexIndex);
        int sampler2 = f.glGetUniformLocation(programId, "uv_texture");
        f.glUniform1i(sampler2, uvTexIndex);
    }

    @Override
    protected String getFragmentShaderSource()
    {
        // U is read from the left half of each chroma row (x / 2) and V from the right half (0.5 +
        // x / 2). The constants are limited-range BT.601 terms, so a luma sample of 0.0625 maps to
        // black.
        return super.getFragmentShaderSource() + "uniform sampler2D y_texture;\n" +
                "uniform sampler2D uv_texture;\n" +
                "void main() {\n" +
                "    float y = texture2D(y_texture, v_TextureCoordinates).r;\n" +
                "    float u = texture2D(uv_texture, vec2(v_TextureCoordinates.x / 2.0, v_TextureCoordinates.y)).r;\n" +
                "    float v = texture2D(uv_texture, vec2(0.5 + (v_TextureCoordinates.x /2.0), v_TextureCoordinates.y)).r;\n" +
                "    y = 1.1643 * (y - 0.0625);\n" +
                "    u = u - 0.5;\n" +
                "    v = v - 0.5;\n" +
                "    float r = y + (1.5958 * v);\n" +
                "    float g = y - (0.39173 * u) - (0.81290 * v);\n" +
                "    float b = y + (2.017 * u);\n" +
                "    gl_FragColor = vec4(r, g, b, 1.0);\n" +
                "}\n";
    }

    @Override
    protected void AdjustVertices(IcaSessionImageYuv img, ViewportInfo viewportInfo, RectF spatialInput, RectF spatialOutput)
    {
        // The width is cast to float first, so the division is not integer division. For example,
        // width 1000 over stride 1024 gives about 0.977, which shrinks left and right by that
        // factor.
        float ratio = (float)viewportInfo.getSessionSize().width() / img.getiYStride();
        spatialOutput.left *= ratio;
        spatialOutput.right *= ratio;
    }
}
