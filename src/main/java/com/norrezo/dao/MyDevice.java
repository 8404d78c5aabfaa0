/*
 * Entity for one MY_DEVICE row, with the same thirteen boxed fields and the same constructor order
 * as Device, so MyDeviceDao reads and writes it the same way. Every field is nullable and has a
 * setter. Nothing here checks the meaning that the class comment gives token and type.
 */
package com.norrezo.dao;

/**
 * A confirmed device of the signed-in account, keyed by the server's device id. As the callers
 * fill it, token holds the device's os_type and type its public flag (1 public).
 */
public class MyDevice {

	/**
	 * Local row key, null until inserted. MyDeviceDao copies the SQLite row id here after an
	 * insert.
	 */
	private Long id;
	private String name;
	private String model;
	/**
	 * Kept apart from the local id. MY_DEVICE declares no unique index on DEVICE_ID, so the table
	 * itself does not stop two rows with the same device id.
	 */
	private Integer deviceId;
	private String systemVersion;
	private String token;
	/**
	 * Boxed like every numeric field here, so a row saved without this flag reads back as null,
	 * not 0. Test for null before comparing it with 1.
	 */
	private Integer type;
	private Integer userID;
	private String phone;
	private Integer main;
	private Integer confirmed;
	private Integer internalContactId;
	/**
	 * Stored and read like any other column, but nothing in this class fills it.
	 */
	private String uploadID;

	public MyDevice(Long id, String name, String model, Integer deviceId, String systemVersion,
			String token, Integer type, Integer userID, String phone, Integer main, Integer confirmed,
			Integer internalContactId, String uploadID) {
		this.id = id;
		this.name = name;
		this.model = model;
		this.deviceId = deviceId;
		this.systemVersion = systemVersion;
		this.token = token;
		this.type = type;
		this.userID = userID;
		this.phone = phone;
		this.main = main;
		this.confirmed = confirmed;
		this.internalContactId = internalContactId;
		this.uploadID = uploadID;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Integer getMain() {
		return main;
	}

	public void setMain(Integer main) {
		this.main = main;
	}

	public Integer getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Integer confirmed) {
		this.confirmed = confirmed;
	}

	public Integer getInternalContactId() {
		return internalContactId;
	}

	public void setInternalContactId(Integer internalContactId) {
		this.internalContactId = internalContactId;
	}

	public String getUploadID() {
		return uploadID;
	}

	public void setUploadID(String uploadID) {
		this.uploadID = uploadID;
	}
}
