/*
 * Pairs a long timestamp with a File; both are fixed in the constructor and only read afterwards.
 */
package app.files;

import java.io.File;

public class TimedFile
{
	private long timestamp = 0;
	private File file = null;
	
	public TimedFile(long timestamp, File file)
	{
		this.timestamp = timestamp;
		this.file = file;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public File getFile()
	{
		return file;
	}
}
