/*
 * Holds four integer properties of a captured audio file: size, quality, encoding and duration.
 */
package com.pelvaro.client.module.vd.mobilevc.events.params;

/**
 * The class is responsible for set/get the Captured Audio Properties.
 */
public class CapturedAudioProperties {
	/**
	 * Each field starts at -1 until its setter runs, and no setter checks the value it stores.
	 */
	private int fileSize = -1;
	private int quality = -1;
	private int encoding = -1;
	private int duration = -1;
	
	public int getDuration() {
		return duration;
	}
	public int getEncoding() {
		return encoding;
	}
	public int getFileSize() {
		return fileSize;
	}
	public int getQuality() {
		return quality;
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
	public void setQuality(int quality) {
		this.quality = quality;
	}
}
