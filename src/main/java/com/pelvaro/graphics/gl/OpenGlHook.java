/*
 * Declares an OpenGL ES 2.0 call surface in which each method takes the same arguments as the
 * GLES20 call of that name. Calls that return nothing in GL return a boolean here, and its meaning
 * is left to the implementing class. Creation, location and info-log calls return the GL value
 * itself.
 */
package com.pelvaro.graphics.gl;

import java.nio.Buffer;

public interface OpenGlHook
{
	public boolean glActiveTexture(int texture);
	public boolean glAttachShader(int program, int shader);
	public boolean glBindAttribLocation(int program, int index, String name);
	public boolean glBindTexture(int target, int texture);
	public boolean glBlendFunc(int sfactor, int dfactor);
	public boolean glClear(int mask);
	public boolean glClearColor(float red, float green, float blue, float alpha);
	public boolean glCompileShader(int shader);
	public int glCreateProgram();
	public int glCreateShader(int type);
	public boolean glDeleteProgram(int processId);
	public boolean glDeleteShader(int shader);
	public boolean glDepthFunc(int func);
	public boolean glDepthMask(boolean mask);
	public boolean glDetachShader(int program, int shader);
	public boolean glDisableVertexAttribArray(int index);
	public boolean glDrawArrays(int mode, int first, int count);
	public boolean glEnable(int cap);
	public boolean glEnableVertexAttribArray(int index);
	public boolean glFinish();
	/**
	 * The n generated names land in textures[offset] through textures[offset + n - 1], so the
	 * array needs at least offset + n entries.
	 */
	public boolean glGenTextures(int n, int[] textures, int offset);
	public boolean glGenerateMipmap(int target);
	/**
	 * By the GL rules this yields -1 when the name is not an active attribute of the linked
	 * program.
	 */
	public int glGetAttribLocation(int program, String name);
	public boolean glGetBooleanv(int pname, boolean[] params, int offset);
	public boolean glGetIntegerv(int pname, int[] params, int offset);
	public String glGetProgramInfoLog(int program);
	public boolean glGetProgramiv(int program, int pname, int[] params, int offset);
	public String glGetShaderInfoLog(int shader);
	public boolean glGetShaderiv(int shader, int pname, int[] params, int offset);
	/**
	 * Yields -1 for a name that is not an active uniform, and GL ignores uniform calls made with
	 * location -1.
	 */
	public int glGetUniformLocation(int program, String name);
	public boolean glLinkProgram(int program);
	public boolean glShaderSource(int shader, String string);
	public boolean glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
	public boolean glTexParameterf(int target, int pname, float param);
	public boolean glTexParameteri(int target, int pname, int param);
	public boolean glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);
	public boolean glUniform1f(int location, float v0);
	public boolean glUniform1i(int location, int v0);
	public boolean glUniform2f(int location, float v0, float v1);
	public boolean glUniform2i(int location, int v0, int v1);
	public boolean glUniform4f(int location, float v0, float v1, float v2, float v3);
	/**
	 * value must hold count * 16 floats starting at offset, and ES 2.0 requires transpose to be
	 * false.
	 */
	public boolean glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset);
	public boolean glUseProgram(int program);
	public boolean glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr);
	public boolean glViewport(int x, int y, int width, int height);
}
