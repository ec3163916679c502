package com.pelvaro.client.module.vd.mobilevc.events.params;

/**
 * Properties of a captured video, as the video-captured event sends them. Like the picture
 * properties, numeric values are -1 until set, width and height 0; duration is in seconds.
 */
public class CapturedVideoProperties {
	private int fileSize = -1;
	private int quality = -1;
	private int cameraSelection = -1;
	private int encoding = -1;
	private int duration = -1;
	private int width = 0;
	private int height = 0;

	public int getCameraSelection() {
		return cameraSelection;
	}
	public int getDuration() {
		return duration;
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
	public int getWidth() {
		return width;
	}
	public void setCameraSelection(int cameraSelection) {
		this.cameraSelection = cameraSelection;
	}
	public void setDuration(int duration) {
		this.duration = duration;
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
	public void setWidth(int width) {
		this.width = width;
	}
}
