/*
 * Wraps a single File reference that is fixed at construction.
 */
package app.files;

import java.io.File;

public class FileHolder
{
	private File file;
	
	public FileHolder(File file)
	{
		this.file = file;
	}
	
	public File getFile()
	{
		return file;
	}
}
