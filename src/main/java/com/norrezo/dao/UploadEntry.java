/*
 * A plain holder for one UPLOAD_ENTRY row: a row id that stays null until the row is inserted, and
 * the uuid that ties the entry to its files and recipients.
 */
package com.norrezo.dao;

/**
 * One queued upload; its uuid is the upload id of its Device (recipient) and TransferFiles rows.
 */
public class UploadEntry {

	private Long id;
	private String uuid;

	public UploadEntry(Long id, String uuid) {
		this.id = id;
		this.uuid = uuid;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
