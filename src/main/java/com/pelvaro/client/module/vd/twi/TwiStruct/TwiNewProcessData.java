/*
 * Plain holder for a process id, its parent's id, flags and three strings, each with a matching
 * o-prefixed int field; it has no methods.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiNewProcessData {
	public int oModuleFileDesc;
	public int oModuleFilePath;
	public int oPublishedAppName;
	public long processID;
	public long parentProcessID;
	public int extraFlags;
	public String moduleFileDesc;
	public String moduleFilePath;
	public String publishedAppName;
}
