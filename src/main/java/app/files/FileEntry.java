/*
 * Bundles a numeric id, a name and a File; the -1 and null initial values are always replaced by
 * the constructor's arguments.
 */
package app.files;

import java.io.File;

public class FileEntry
{
	private long id = -1;
	private String name = null;
	private File file = null;
	
	public FileEntry(long id, String name, File file)
	{
		this.id = id;
		this.name = name;
		this.file = file;
	}
	
	public String getName()
	{
		return name;
	}
	
	public long getId()
	{
		return id;
	}
	
	public File getFile()
	{
		return file;
	}
}
