/*
 * Holds the paths of a captured file, its metadata file and its thumbnail. Any of them may be
 * null.
 */
package com.pelvaro.client.module.vd.mobilevc.events.params;

/** 
 * The class is responsible for set/get the Captured Files.
 */
public class CapturedFiles {

	private String captureFilePath = null;
	private String metadataFilePath = null;
	private String thumbnailFilePath = null;
	
	/**
	 * The constructor stores nulls as given. MRVCEventVideoCaptured throws
	 * IllegalArgumentException if the capture or metadata path is null, and writes both as UTF-8
	 * bytes after its fixed fields. It never reads the thumbnail path.
	 */
	public CapturedFiles(String captureFilePath, String metadataFilePath, String thumbnailFilePath) {
		this.captureFilePath = captureFilePath;
		this.metadataFilePath = metadataFilePath;
		this.thumbnailFilePath = thumbnailFilePath;
	}
	public String getCaptureFilePath() {
		return captureFilePath;
	}
	public String getMetadataFilePath() {
		return metadataFilePath;
	}
	public String getThumbnailFilePath () {
		return thumbnailFilePath;
	}
	public void setCaptureFilePath(String captureFilePath) {
		this.captureFilePath = captureFilePath;
	}
	public void setMetadataFilePath(String metadataFilePath) {
		this.metadataFilePath = metadataFilePath;
	}
	public void setThumbnailFilePath (String thumbnailFilePath) {
		this.thumbnailFilePath = thumbnailFilePath;
	}
}
