/*
 * Implements the hook by forwarding each call straight to the matching android.opengl.GLES20
 * static method with unchanged arguments. Every boolean method returns true whatever GL did,
 * because no glGetError check is made, so a GL error has to be found through GL's own queries. All
 * calls act on the GL context that is current on the calling thread.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import java.nio.Buffer;

public class OpenGlNoDbg implements OpenGlHook
{
	@Override
	public boolean glActiveTexture(int texture)
	{
		// texture names a unit as GL_TEXTURE0 plus its index, so unit 2 is GL_TEXTURE0 + 2,
		// whereas glUniform1i for a sampler takes the bare index 2.
		GLES20.glActiveTexture(texture);
		return true;
	}

	@Override
	public boolean glAttachShader(int program, int shader)
	{
		GLES20.glAttachShader(program, shader);
		return true;
	}

	@Override
	public boolean glBindAttribLocation(int program, int index, String name)
	{
		GLES20.glBindAttribLocation(program, index, name);
		return true;
	}

	@Override
	public boolean glBindTexture(int target, int texture)
	{
		GLES20.glBindTexture(target, texture);
		return true;
	}

	@Override
	public boolean glBlendFunc(int sfactor, int dfactor)
	{
		GLES20.glBlendFunc(sfactor, dfactor);
		return true;
	}

	@Override
	public boolean glClear(int mask)
	{
		GLES20.glClear(mask);
		return true;
	}

	@Override
	public boolean glClearColor(float red, float green, float blue, float alpha)
	{
		GLES20.glClearColor(red, green, blue, alpha);
		return true;
	}

	@Override
	public boolean glCompileShader(int shader)
	{
		GLES20.glCompileShader(shader);
		return true;
	}

	@Override
	public int glCreateProgram()
	{
		// Returns 0 if GL could not create the program; a nonzero result is the handle later
		// passed to attach, link and use.
		return GLES20.glCreateProgram();
	}

	@Override
	public int glCreateShader(int type)
	{
		return GLES20.glCreateShader(type);
	}

	@Override
	public boolean glDeleteProgram(int processId)
	{
		// While the program is still in use, GL only flags it for deletion and frees it once it is
		// no longer current.
		GLES20.glDeleteProgram(processId);
		return true;
	}

	@Override
	public boolean glDeleteShader(int shader)
	{
		// A shader still attached to a program is only flagged here and is freed once it is
		// detached, so detach and delete work in either order.
		GLES20.glDeleteShader(shader);
		return true;
	}

	@Override
	public boolean glDepthFunc(int func)
	{
		GLES20.glDepthFunc(func);
		return true;
	}

	@Override
	public boolean glDepthMask(boolean mask)
	{
		GLES20.glDepthMask(mask);
		return true;
	}

	@Override
	public boolean glDetachShader(int program, int shader)
	{
		GLES20.glDetachShader(program, shader);
		return true;
	}

	@Override
	public boolean glDisableVertexAttribArray(int index)
	{
		GLES20.glDisableVertexAttribArray(index);
		return true;
	}

	@Override
	public boolean glDrawArrays(int mode, int first, int count)
	{
		// Draws count vertices starting at index first from the attribute arrays enabled at this
		// moment; for example, first 0 and count 6 with GL_TRIANGLES draw two triangles.
		GLES20.glDrawArrays(mode, first, count);
		return true;
	}

	@Override
	public boolean glEnable(int cap)
	{
		GLES20.glEnable(cap);
		return true;
	}

	@Override
	public boolean glEnableVertexAttribArray(int index)
	{
		GLES20.glEnableVertexAttribArray(index);
		return true;
	}

	@Override
	public boolean glFinish()
	{
		GLES20.glFinish();
		return true;
	}

	@Override
	public boolean glGenTextures(int n, int[] textures, int offset)
	{
		GLES20.glGenTextures(n, textures, offset);
		return true;
	}

	@Override
	public boolean glGenerateMipmap(int target)
	{
		GLES20.glGenerateMipmap(target);
		return true;
	}

	@Override
	public int glGetAttribLocation(int program, String name)
	{
		return GLES20.glGetAttribLocation(program, name);
	}

	@Override
	public boolean glGetBooleanv(int pname, boolean[] params, int offset)
	{
		GLES20.glGetBooleanv(pname, params, offset);
		return true;
	}

	@Override
	public boolean glGetIntegerv(int pname, int[] params, int offset)
	{
		GLES20.glGetIntegerv(pname, params, offset);
		return true;
	}
	
	@Override
	public String glGetProgramInfoLog(int program)
	{
		return GLES20.glGetProgramInfoLog(program);
	}

	@Override
	public boolean glGetProgramiv(int program, int pname, int[] params, int offset)
	{
		GLES20.glGetProgramiv(program, pname, params, offset);
		return true;
	}

	@Override
	public String glGetShaderInfoLog(int shader)
	{
		return GLES20.glGetShaderInfoLog(shader);
	}

	@Override
	public boolean glGetShaderiv(int shader, int pname, int[] params, int offset)
	{
		GLES20.glGetShaderiv(shader, pname, params, offset);
		return true;
	}

	@Override
	public int glGetUniformLocation(int program, String name)
	{
		return GLES20.glGetUniformLocation(program, name);
	}

	@Override
	public boolean glLinkProgram(int program)
	{
		// Link status must be read back through glGetProgramiv with GL_LINK_STATUS, because the
		// true returned here says nothing about success.
		GLES20.glLinkProgram(program);
		return true;
	}

	@Override
	public boolean glShaderSource(int shader, String shader_code)
	{
		// Replaces any earlier source of the shader, and the new code takes effect only at the
		// next glCompileShader.
		GLES20.glShaderSource(shader, shader_code);
		return true;
	}

	@Override
	public boolean glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
	{
		// pixels may be null to allocate the level's storage without data, which glTexSubImage2D
		// can then fill.
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
		return true;
	}

	@Override
	public boolean glTexParameterf(int target, int pname, float param)
	{
		GLES20.glTexParameterf(target, pname, param);
		return true;
	}

	@Override
	public boolean glTexParameteri(int target, int pname, int param)
	{
		GLES20.glTexParameteri(target, pname, param);
		return true;
	}

	@Override
	public boolean glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels)
	{
		// The region must fit inside the existing level: with a 256-wide level, an xoffset of 200
		// allows a width of at most 56.
		GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
		return true;
	}

	@Override
	public boolean glUniform1f(int location, float v0)
	{
		GLES20.glUniform1f(location, v0);
		return true;
	}

	@Override
	public boolean glUniform1i(int location, int v0)
	{
		// Uniform calls act on the program made current by glUseProgram, so that call must come
		// first.
		GLES20.glUniform1i(location, v0);
		return true;
	}

	@Override
	public boolean glUniform2f(int location, float v0, float v1)
	{
		GLES20.glUniform2f(location, v0, v1);
		return true;
	}

	@Override
	public boolean glUniform2i(int location, int v0, int v1)
	{
		GLES20.glUniform2i(location, v0, v1);
		return true;
	}

	@Override
	public boolean glUniform4f(int location, float v0, float v1, float v2, float v3)
	{
		GLES20.glUniform4f(location, v0, v1, v2, v3);
		return true;
	}

	@Override
	public boolean glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset)
	{
		GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
		return true;
	}

	@Override
	public boolean glUseProgram(int program)
	{
		GLES20.glUseProgram(program);
		return true;
	}

	@Override
	public boolean glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr)
	{
		// With a client Buffer, GL reads the vertex data when drawing rather than here, so the
		// buffer must stay alive and unchanged until the draws that use it are done.
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
		return true;
	}

	@Override
	public boolean glViewport(int x, int y, int width, int height)
	{
		GLES20.glViewport(x, y, width, height);
		return true;
	}
}
