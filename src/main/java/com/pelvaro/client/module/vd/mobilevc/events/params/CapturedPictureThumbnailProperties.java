/*
 * Stores a picture thumbnail's type, width and height for CapturedPictureProperties. Its accessors
 * are package-private, so only classes in this package can call them.
 */
package com.pelvaro.client.module.vd.mobilevc.events.params;

/**
 * The class is responsible for set/get the Captured Picture Thumbnail Properties.
 */
class CapturedPictureThumbnailProperties  {
	/**
	 * The type starts at -1 and both sizes start at 0, the same defaults that
	 * CapturedPictureProperties uses for its own fields.
	 */
	private int thumbnailType = -1;
	private int thumbnailWidth = 0;
	private int thumbnailHeight = 0;

	public CapturedPictureThumbnailProperties() {}

	int getThumbnailHeight() {
		return thumbnailHeight;
	}
	int getThumbnailType() {
		return thumbnailType;
	}
	int getThumbnailWidth() {
		return thumbnailWidth;
	}
	void setThumbnailHeight(int thumbnailHeight) {
		this.thumbnailHeight = thumbnailHeight;
	}
	void setThumbnailType(int thumbnailType) {
		this.thumbnailType = thumbnailType;
	}
	void setThumbnailWidth(int thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
	}
	
}
