/*
 * Holds one row of a file list: name, folder flag, path, size text, kind code, image resource,
 * link and an integer progress value. The no-argument constructor leaves every string at a
 * non-null default (size "0", the rest empty), so such a row can be read without null checks. The
 * full constructor stores whatever it is given, nulls included. After construction only name,
 * path, link and progress can change.
 */
package com.norrezo.classes;

/**
 * A file offered for sending: a local file (type 1), a gallery item (3), a Dropbox entry (0), a file
 * of an incoming transfer (15) or the ".." row (-1). The size is the byte count as decimal text and
 * the link is "" for files that are not reached by URL.
 */
public class SAFile {

	private String fileName = "";
	private boolean folder;
	private String path = "";
	private String size = "0";
	private int type;
	private String imageResource = "";
	private String link = "";
	/**
	 * Changed only through setProgressValue; nothing here bounds its range.
	 */
	private int progressValue;

	public SAFile() {
	}

	public SAFile(String fileName, boolean folder, String path, String size, int type, String imageResource,
			String link, int progressValue) {
		this.fileName = fileName;
		this.folder = folder;
		this.path = path;
		this.size = size;
		this.type = type;
		this.imageResource = imageResource;
		this.link = link;
		this.progressValue = progressValue;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public int getType() {
		return type;
	}

	public String getImageResource() {
		return imageResource;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(int progressValue) {
		this.progressValue = progressValue;
	}
}
