package com.norrezo.classes;

/**
 * One row of the phone-number index: a phone number of an address-book contact, with the
 * contact's name and its internal (address-book) id.
 */
public class YSPhoneItem {

	private String name;
	private String phone;
	private int internalContactId;

	public YSPhoneItem(String name, String phone, int internalContactId) {
		this.name = name;
		this.phone = phone;
		this.internalContactId = internalContactId;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public int getInternalContactId() {
		return internalContactId;
	}
}
