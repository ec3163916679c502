/*
 * Wraps each GL call it overrides with tracing and error checking around the plain call in
 * OpenGlNoDbg. before logs the call when callTrace asks for it, the superclass makes the call, and
 * after reads glGetError when checkErrors is on and logs any error. Calls returning a success flag
 * return false when either the call or the check failed; calls returning a handle, location or
 * string hand back the superclass result unchanged and only log. Calls are logged at debug level
 * and errors at error level, all through LogHelper with LOG_OPENGL.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.hdx.client.LogHelper;

import java.nio.Buffer;

/**
 * Debugging hook: each call goes to GLES20 as in OpenGlNoDbg, is logged when its trace config says
 * so (with its arguments when that is asked too), and with error checking on, glGetError is read
 * after it; a GL error is logged and the boolean calls then report false.
 */
public class OpenGlDbg extends OpenGlNoDbg
{
	/** What the hook logs: whether calls are traced, and whether their arguments are. */
	public static class ApiTraceConfig
	{
		/**
		 * Gates the debug line written before each call; only callTrace's copy is read.
		 */
		private boolean traceEnabled;
		/**
		 * When true, describe appends the call's arguments in parentheses; when false, only the
		 * name is logged.
		 */
		private boolean traceParams;

		public void setTraceEnabled(boolean traceEnabled)
		{
			this.traceEnabled = traceEnabled;
		}

		public void setTraceParams(boolean traceParams)
		{
			this.traceParams = traceParams;
		}
	}

	/**
	 * Passed as the first argument of every LogHelper call this class makes.
	 */
	private static final long LOG_OPENGL = 16384L;

	/**
	 * Fixed at construction; when false, after never reads glGetError and always reports success.
	 */
	private final boolean checkErrors;
	private final ApiTraceConfig callTrace;
	/**
	 * Only its traceParams is read: an error is logged whenever one is found, with arguments when
	 * that flag is set.
	 */
	private final ApiTraceConfig errorTrace;

	/**
	 * @param checkErrors whether glGetError is read after each call
	 * @param callTrace   what is logged before each call
	 * @param errorTrace  what is logged with a GL error
	 */
	public OpenGlDbg(boolean checkErrors, ApiTraceConfig callTrace, ApiTraceConfig errorTrace)
	{
		this.checkErrors = checkErrors;
		this.callTrace = callTrace;
		this.errorTrace = errorTrace;
	}

	private static String describe(String name, ApiTraceConfig trace, Object... args)
	{
		// Example: glViewport with 0, 0, 1280, 720 gives glViewport(0, 0, 1280, 720) with
		// traceParams on and just glViewport with it off; a call without arguments gives
		// glFinish().
		if (!trace.traceParams)
		{
			return name;
		}
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
		{
			// Each argument goes in through its string form, so arrays show their type and hash
			// and buffers their own toString, never their contents.
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		return sb.append(')').toString();
	}

	private void before(String name, Object... args)
	{
		if (callTrace.traceEnabled)
		{
			// describe runs only when tracing is on, so no message text is built otherwise.
			LogHelper.logDebug(LOG_OPENGL, "OpenGlDbg: " + describe(name, callTrace, args));
		}
	}

	/** True when the call left no GL error (or errors are not checked). */
	private boolean after(String name, Object... args)
	{
		if (!checkErrors)
		{
			return true;
		}
		// glGetError reports one recorded error flag and clears it, so checking right after each
		// call ties an error to that call rather than a later one.
		int error = GLES20.glGetError();
		if (error == GLES20.GL_NO_ERROR)
		{
			return true;
		}
		// Example: GL_INVALID_ENUM, 0x500, after glEnable is logged as GL error 0x500 after
		// glEnable, with the cap in parentheses when errorTrace asks for arguments.
		LogHelper.logError(LOG_OPENGL, "OpenGlDbg: GL error 0x" + Integer.toHexString(error) + " after " + describe(name, errorTrace, args));
		return false;
	}

	@Override
	public boolean glActiveTexture(int texture)
	{
		before("glActiveTexture", texture);
		boolean ok = super.glActiveTexture(texture);
		// after sits left of && so glGetError is read even when the superclass call reported
		// failure; the result is true only if both succeeded.
		return after("glActiveTexture", texture) && ok;
	}

	@Override
	public boolean glAttachShader(int program, int shader)
	{
		before("glAttachShader", program, shader);
		boolean ok = super.glAttachShader(program, shader);
		return after("glAttachShader", program, shader) && ok;
	}

	@Override
	public boolean glBindAttribLocation(int program, int index, String name)
	{
		before("glBindAttribLocation", program, index, name);
		boolean ok = super.glBindAttribLocation(program, index, name);
		return after("glBindAttribLocation", program, index, name) && ok;
	}

	@Override
	public boolean glBindTexture(int target, int texture)
	{
		before("glBindTexture", target, texture);
		boolean ok = super.glBindTexture(target, texture);
		return after("glBindTexture", target, texture) && ok;
	}

	@Override
	public boolean glBlendFunc(int sfactor, int dfactor)
	{
		before("glBlendFunc", sfactor, dfactor);
		boolean ok = super.glBlendFunc(sfactor, dfactor);
		return after("glBlendFunc", sfactor, dfactor) && ok;
	}

	@Override
	public boolean glClear(int mask)
	{
		before("glClear", mask);
		boolean ok = super.glClear(mask);
		return after("glClear", mask) && ok;
	}

	@Override
	public boolean glClearColor(float red, float green, float blue, float alpha)
	{
		before("glClearColor", red, green, blue, alpha);
		boolean ok = super.glClearColor(red, green, blue, alpha);
		return after("glClearColor", red, green, blue, alpha) && ok;
	}

	@Override
	public boolean glCompileShader(int shader)
	{
		before("glCompileShader", shader);
		boolean ok = super.glCompileShader(shader);
		return after("glCompileShader", shader) && ok;
	}

	@Override
	public int glCreateProgram()
	{
		before("glCreateProgram");
		int result = super.glCreateProgram();
		// A handle cannot carry the check's result, so after's answer is dropped; a failed create
		// still returns what GL gave, which is 0 on failure.
		after("glCreateProgram");
		return result;
	}

	@Override
	public int glCreateShader(int type)
	{
		before("glCreateShader", type);
		int result = super.glCreateShader(type);
		// An invalid type is logged by after as a GL error, but the returned value is still passed
		// through for the caller to test.
		after("glCreateShader", type);
		return result;
	}

	@Override
	public boolean glDeleteProgram(int processId)
	{
		before("glDeleteProgram", processId);
		boolean ok = super.glDeleteProgram(processId);
		return after("glDeleteProgram", processId) && ok;
	}

	@Override
	public boolean glDeleteShader(int shader)
	{
		before("glDeleteShader", shader);
		boolean ok = super.glDeleteShader(shader);
		return after("glDeleteShader", shader) && ok;
	}

	@Override
	public boolean glDepthFunc(int func)
	{
		before("glDepthFunc", func);
		boolean ok = super.glDepthFunc(func);
		return after("glDepthFunc", func) && ok;
	}

	@Override
	public boolean glDepthMask(boolean mask)
	{
		before("glDepthMask", mask);
		boolean ok = super.glDepthMask(mask);
		return after("glDepthMask", mask) && ok;
	}

	@Override
	public boolean glDetachShader(int program, int shader)
	{
		before("glDetachShader", program, shader);
		boolean ok = super.glDetachShader(program, shader);
		return after("glDetachShader", program, shader) && ok;
	}

	@Override
	public boolean glDisableVertexAttribArray(int index)
	{
		before("glDisableVertexAttribArray", index);
		boolean ok = super.glDisableVertexAttribArray(index);
		return after("glDisableVertexAttribArray", index) && ok;
	}

	@Override
	public boolean glDrawArrays(int mode, int first, int count)
	{
		before("glDrawArrays", mode, first, count);
		boolean ok = super.glDrawArrays(mode, first, count);
		return after("glDrawArrays", mode, first, count) && ok;
	}

	@Override
	public boolean glEnable(int cap)
	{
		before("glEnable", cap);
		boolean ok = super.glEnable(cap);
		return after("glEnable", cap) && ok;
	}

	@Override
	public boolean glEnableVertexAttribArray(int index)
	{
		before("glEnableVertexAttribArray", index);
		boolean ok = super.glEnableVertexAttribArray(index);
		return after("glEnableVertexAttribArray", index) && ok;
	}

	@Override
	public boolean glFinish()
	{
		before("glFinish");
		boolean ok = super.glFinish();
		return after("glFinish") && ok;
	}

	@Override
	public boolean glGenTextures(int n, int[] textures, int offset)
	{
		// The textures array is logged by identity before GL fills it, so the generated names
		// never appear in the log.
		before("glGenTextures", n, textures, offset);
		boolean ok = super.glGenTextures(n, textures, offset);
		return after("glGenTextures", n, textures, offset) && ok;
	}

	@Override
	public boolean glGenerateMipmap(int target)
	{
		before("glGenerateMipmap", target);
		boolean ok = super.glGenerateMipmap(target);
		return after("glGenerateMipmap", target) && ok;
	}

	@Override
	public int glGetAttribLocation(int program, String name)
	{
		before("glGetAttribLocation", program, name);
		int result = super.glGetAttribLocation(program, name);
		// The location comes back unchanged even if after found an error; -1 from GL means no
		// active attribute has that name.
		after("glGetAttribLocation", program, name);
		return result;
	}

	@Override
	public boolean glGetBooleanv(int pname, boolean[] params, int offset)
	{
		before("glGetBooleanv", pname, params, offset);
		boolean ok = super.glGetBooleanv(pname, params, offset);
		return after("glGetBooleanv", pname, params, offset) && ok;
	}

	@Override
	public boolean glGetIntegerv(int pname, int[] params, int offset)
	{
		before("glGetIntegerv", pname, params, offset);
		boolean ok = super.glGetIntegerv(pname, params, offset);
		return after("glGetIntegerv", pname, params, offset) && ok;
	}

	@Override
	public String glGetProgramInfoLog(int program)
	{
		before("glGetProgramInfoLog", program);
		String result = super.glGetProgramInfoLog(program);
		// The log string is returned even when after reports an error, so callers see no failure
		// from this call.
		after("glGetProgramInfoLog", program);
		return result;
	}

	@Override
	public boolean glGetProgramiv(int program, int pname, int[] params, int offset)
	{
		before("glGetProgramiv", program, pname, params, offset);
		boolean ok = super.glGetProgramiv(program, pname, params, offset);
		return after("glGetProgramiv", program, pname, params, offset) && ok;
	}

	@Override
	public String glGetShaderInfoLog(int shader)
	{
		before("glGetShaderInfoLog", shader);
		String result = super.glGetShaderInfoLog(shader);
		after("glGetShaderInfoLog", shader);
		return result;
	}

	@Override
	public boolean glGetShaderiv(int shader, int pname, int[] params, int offset)
	{
		before("glGetShaderiv", shader, pname, params, offset);
		boolean ok = super.glGetShaderiv(shader, pname, params, offset);
		return after("glGetShaderiv", shader, pname, params, offset) && ok;
	}

	@Override
	public int glGetUniformLocation(int program, String name)
	{
		before("glGetUniformLocation", program, name);
		int result = super.glGetUniformLocation(program, name);
		after("glGetUniformLocation", program, name);
		return result;
	}

	@Override
	public boolean glLinkProgram(int program)
	{
		before("glLinkProgram", program);
		boolean ok = super.glLinkProgram(program);
		return after("glLinkProgram", program) && ok;
	}

	@Override
	public boolean glShaderSource(int shader, String string)
	{
		// With traceParams on, the whole shader source text is put into the log line.
		before("glShaderSource", shader, string);
		boolean ok = super.glShaderSource(shader, string);
		return after("glShaderSource", shader, string) && ok;
	}

	@Override
	public boolean glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
	{
		// pixels is logged through Buffer's toString, which gives its position, limit and capacity
		// rather than the image data.
		before("glTexImage2D", target, level, internalformat, width, height, border, format, type, pixels);
		boolean ok = super.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
		return after("glTexImage2D", target, level, internalformat, width, height, border, format, type, pixels) && ok;
	}

	@Override
	public boolean glTexParameterf(int target, int pname, float param)
	{
		before("glTexParameterf", target, pname, param);
		boolean ok = super.glTexParameterf(target, pname, param);
		return after("glTexParameterf", target, pname, param) && ok;
	}

	@Override
	public boolean glTexParameteri(int target, int pname, int param)
	{
		before("glTexParameteri", target, pname, param);
		boolean ok = super.glTexParameteri(target, pname, param);
		return after("glTexParameteri", target, pname, param) && ok;
	}

	@Override
	public boolean glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels)
	{
		before("glTexSubImage2D", target, level, xoffset, yoffset, width, height, format, type, pixels);
		boolean ok = super.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
		return after("glTexSubImage2D", target, level, xoffset, yoffset, width, height, format, type, pixels) && ok;
	}

	@Override
	public boolean glUniform1f(int location, float v0)
	{
		before("glUniform1f", location, v0);
		boolean ok = super.glUniform1f(location, v0);
		return after("glUniform1f", location, v0) && ok;
	}

	@Override
	public boolean glUniform1i(int location, int v0)
	{
		before("glUniform1i", location, v0);
		boolean ok = super.glUniform1i(location, v0);
		return after("glUniform1i", location, v0) && ok;
	}

	@Override
	public boolean glUniform2f(int location, float v0, float v1)
	{
		before("glUniform2f", location, v0, v1);
		boolean ok = super.glUniform2f(location, v0, v1);
		return after("glUniform2f", location, v0, v1) && ok;
	}

	@Override
	public boolean glUniform2i(int location, int v0, int v1)
	{
		before("glUniform2i", location, v0, v1);
		boolean ok = super.glUniform2i(location, v0, v1);
		return after("glUniform2i", location, v0, v1) && ok;
	}

	@Override
	public boolean glUniform4f(int location, float v0, float v1, float v2, float v3)
	{
		before("glUniform4f", location, v0, v1, v2, v3);
		boolean ok = super.glUniform4f(location, v0, v1, v2, v3);
		return after("glUniform4f", location, v0, v1, v2, v3) && ok;
	}

	@Override
	public boolean glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset)
	{
		// value is an array, so only its identity reaches the log, not the matrix floats starting
		// at offset.
		before("glUniformMatrix4fv", location, count, transpose, value, offset);
		boolean ok = super.glUniformMatrix4fv(location, count, transpose, value, offset);
		return after("glUniformMatrix4fv", location, count, transpose, value, offset) && ok;
	}

	@Override
	public boolean glUseProgram(int program)
	{
		before("glUseProgram", program);
		boolean ok = super.glUseProgram(program);
		return after("glUseProgram", program) && ok;
	}

	@Override
	public boolean glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr)
	{
		before("glVertexAttribPointer", indx, size, type, normalized, stride, ptr);
		boolean ok = super.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
		return after("glVertexAttribPointer", indx, size, type, normalized, stride, ptr) && ok;
	}

	@Override
	public boolean glViewport(int x, int y, int width, int height)
	{
		// As with the other boolean calls, false means the superclass call failed or glGetError
		// reported an error right after it.
		before("glViewport", x, y, width, height);
		boolean ok = super.glViewport(x, y, width, height);
		return after("glViewport", x, y, width, height) && ok;
	}

}
