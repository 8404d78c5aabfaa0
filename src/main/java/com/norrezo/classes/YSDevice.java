/*
 * Carries five strings fixed at construction and exposed through getters. There are no setters, so
 * a changed token or OS version needs a new instance.
 */
package com.norrezo.classes;

/**
 * The phone as it registers with the server: name, model, OS version and its push token with the
 * token's type (e.g. "android"). RestClientV1 puts each value into the "device" object it sends.
 */
public class YSDevice {

	private String name;
	private String model;
	private String systemVersion;
	private String token;
	private String tokenType;

	/**
	 * Values are stored exactly as passed, nulls included.
	 */
	public YSDevice(String name, String model, String systemVersion, String token, String tokenType) {
		this.name = name;
		this.model = model;
		this.systemVersion = systemVersion;
		this.token = token;
		this.tokenType = tokenType;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public String getToken() {
		return token;
	}

	public String getTokenType() {
		return tokenType;
	}
}
