/*
 * Keeps only the phone string passed to the constructor; getPhone returns it unchanged, null
 * included.
 */
package com.norrezo.classes;

/**
 * One row of the phone-number index: a phone number of an address-book contact. The contact's
 * name and internal (address-book) id come with the row but are not kept, since callers read only
 * the number.
 */
public class YSPhoneItem {

	private String phone;

	public YSPhoneItem(String name, String phone, int internalContactId) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}
}
