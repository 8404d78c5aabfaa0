/*
 * Mutable record of one device: server device and user ids, name, model, OS version, a phone slot,
 * access token and the main, confirmed and public flags. Every field has a getter and setter
 * except internalContactId, which is a public field read and written directly. Both constructors
 * leave internalContactId at -1, so a caller that knows the owning contact must assign it after
 * construction.
 */
package com.norrezo.classes;

/**
 * A device of an account: this phone (YSApplication.userData), the account's other devices or a
 * contact's devices. For devices that come from the server the "phone" slot holds the server's
 * os_type, as the callers fill it.
 */
public class YSUser {

	private int deviceId;
	private int userId;
	private String name;
	private String model;
	private String systemVersion;
	private String phone;
	private String accessToken;
	private boolean main;
	private boolean confirmed;
	private boolean spublic;
	/**
	 * Address-book id of the contact owning the device; -1 means none, as the devices table uses it.
	 */
	public int internalContactId = -1;

	/**
	 * Leaves ids at 0, strings null and flags false; callers fill the fields through setters.
	 */
	public YSUser() {
	}

	/**
	 * phone comes before accessToken, and the flags follow in main, confirmed, spublic order.
	 * Adjacent String and boolean parameters accept each other's values, so a swapped argument
	 * compiles without notice.
	 */
	public YSUser(int deviceId, int userId, String name, String model, String systemVersion, String phone,
			String accessToken, boolean main, boolean confirmed, boolean spublic) {
		this.deviceId = deviceId;
		this.userId = userId;
		this.name = name;
		this.model = model;
		this.systemVersion = systemVersion;
		this.phone = phone;
		this.accessToken = accessToken;
		this.main = main;
		this.confirmed = confirmed;
		this.spublic = spublic;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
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

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public boolean isSpublic() {
		return spublic;
	}

	public void setSpublic(boolean spublic) {
		this.spublic = spublic;
	}
}
