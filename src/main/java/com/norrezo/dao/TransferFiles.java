/*
 * Mutable entity for one transfer-file row: path, name, kind, size text, image resource, link,
 * progress, status, upload id and sender id. Every field is boxed, so absent values are null. The
 * no-argument constructor leaves all fields null. The full constructor takes them in the listed
 * order with id first.
 */
package com.norrezo.dao;

/**
 * A file of an upload (type 0, one row per file of an upload id) or of an accepted incoming
 * transfer (type 1), with its progress (0-100) and status (0 waiting or running, 1 paused,
 * 2 failed, 3 cancelled, 5 joining parts).
 */
public class TransferFiles {

	/**
	 * Null until the row is inserted.
	 */
	private Long id;
	private String path;
	private String filename;
	/** 0 upload, 1 download. */
	private Integer type;
	/** Byte count as decimal text. */
	private String size;
	private String imageResource;
	/** URL the file is fetched from. */
	private String link;
	/**
	 * Boxed, so a row with no progress stored gives null rather than 0. Unboxing it directly would
	 * throw a NullPointerException.
	 */
	private Integer progress;
	private Integer status;
	/** Upload id shared with the UploadEntry and Device rows. */
	private String uploadId;
	/** Sender's device id (-1 for uploads). */
	private Integer senderId;

	/**
	 * Fields start null; callers set each one through the setters.
	 */
	public TransferFiles() {
	}

	/**
	 * Eleven positional arguments include runs of adjacent Strings (path, filename, then size,
	 * imageResource, link) and Integers (progress, status). A swapped pair compiles without error.
	 */
	public TransferFiles(Long id, String path, String filename, Integer type, String size,
			String imageResource, String link, Integer progress, Integer status, String uploadId,
			Integer senderId) {
		this.id = id;
		this.path = path;
		this.filename = filename;
		this.type = type;
		this.size = size;
		this.imageResource = imageResource;
		this.link = link;
		this.progress = progress;
		this.status = status;
		this.uploadId = uploadId;
		this.senderId = senderId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getImageResource() {
		return imageResource;
	}

	public void setImageResource(String imageResource) {
		this.imageResource = imageResource;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}
}
