/*
 * Holds the properties of a captured picture. The thumbnail's type, width and height live in a
 * separate CapturedPictureThumbnailProperties object, which this class creates and reaches only
 * through its own forwarding getters and setters.
 */
package com.pelvaro.client.module.vd.mobilevc.events.params;

/**
 * The class is responsible for set/get the Captured Picture Properties.
 */
public class CapturedPictureProperties {
	/**
	 * fileSize, quality, cameraSelection and encoding start at -1 until set, while width and
	 * height start at 0. No setter checks its value.
	 */
	private int fileSize = -1;
	private int quality = -1;
	private int cameraSelection = -1;
	private int encoding = -1;
	private int width = 0;
	private int height = 0;
	private CapturedPictureThumbnailProperties thumbnailProperties = null; 
	
	/**
	 * The thumbnail object is created here and never replaced, so the thumbnail getters and
	 * setters below cannot hit a null reference.
	 */
	public CapturedPictureProperties() {
		thumbnailProperties = new CapturedPictureThumbnailProperties();
	}
	
	public int getCameraSelection() {
		return cameraSelection;
	}
	public int getEncoding() {
		return encoding;
	}
	public int getFileSize() {
		return fileSize;
	}
	public int getHeight() {
		return height;
	}
	public int getQuality() {
		return quality;
	}
	/**
	 * The thumbnail getters return the thumbnail object's defaults until set: -1 for the type and
	 * 0 for width and height.
	 */
	public int getThumbnailHeight() {
		return thumbnailProperties.getThumbnailHeight();
	}
	public int getThumbnailType() {
		return thumbnailProperties.getThumbnailType();
	}
	public int getThumbnailWidth() {
		return thumbnailProperties.getThumbnailWidth();
	}
	public int getWidth() {
		return width;
	}
	public void setCameraSelection(int cameraSelection) {
		this.cameraSelection = cameraSelection;
	}
	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}
	/**
	 * The thumbnail setters write straight into the shared thumbnail object, so a value set here
	 * is what the matching getter returns later.
	 */
	public void setThumbnailHeight(int thumbnailHeight) {
		thumbnailProperties.setThumbnailHeight(thumbnailHeight);
	}
	public void setThumbnailType(int thumbnailType) {
		thumbnailProperties.setThumbnailType(thumbnailType);
	}
	public void setThumbnailWidth(int thumbnailWidth) {
		thumbnailProperties.setThumbnailWidth(thumbnailWidth);
	}
	public void setWidth(int width) {
		this.width = width;
	}
}
