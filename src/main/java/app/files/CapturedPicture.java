/*
 * Holds a capture-picture request together with the name and File that go with it. All three
 * values are set once in the constructor and, with no setters, are only read back afterwards.
 */
package app.files;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;

import java.io.File;

public class CapturedPicture
{
	private MRVCCmdCapturePictureRequest request = null;
	private String name = null;
	private File file = null;
	
	public CapturedPicture(MRVCCmdCapturePictureRequest request, String name, File file)
	{
		this.request = request;
		this.name = name;
		this.file = file;
	}
	
	public MRVCCmdCapturePictureRequest getRequest()
	{
		return request;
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
