/*
 * Groups an id, an integer index, a name and a File. The -1 and null field initializers are always
 * overwritten by the single constructor, and there are no setters.
 */
package app.files;

import java.io.File;

public class IndexedFile
{
	private long id = -1;
	private int index = -1;
	private String name = null;
	private File file = null;
	
	public IndexedFile(long id, int index, String name, File file)
	{
		this.id = id;
		this.index = index;
		this.name = name;
		this.file = file;
	}

	public long getId()
	{
		return id;
	}

	public int getIndex()
	{
		return index;
	}

	public File getFile()
	{
		return file;
	}
	
	public String getName()
	{
		return name;
	}
}
