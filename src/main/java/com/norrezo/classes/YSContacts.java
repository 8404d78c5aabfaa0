/*
 * Holds one contact's address-book fields together with its server id, device flag and JSON number
 * list. Everything is set through the constructor. Afterwards only the server id, device flag and
 * number list can change, while names, e-mail, phone and address-book id stay as given. getName
 * supplies a display name when none was stored, and equals compares the address-book fields
 * through the null-tolerant helper same.
 */
package com.norrezo.classes;

/**
 * An address-book contact as stored locally and synced with the server. id is the server's record
 * id (0 until the server has one), internalContactId the address-book id. phoneNumberList holds
 * the contact's numbers as JSON text.
 */
public class YSContacts {

	private int id;
	private String firstName;
	private String lastName;
	private String middleName;
	private String organization;
	private String email;
	private String phoneNumber;
	private boolean hasDevice;
	private String name;
	private int internalContactId;
	private String phoneNumberList;

	public YSContacts(int id, String firstName, String lastName, String middleName, String organization,
			String email, String phoneNumber, boolean hasDevice, String name, int internalContactId,
			String phoneNumberList) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.middleName = middleName;
		this.organization = organization;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.hasDevice = hasDevice;
		this.name = name;
		this.internalContactId = internalContactId;
		this.phoneNumberList = phoneNumberList;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getOrganization() {
		return organization;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean hasDevice() {
		return hasDevice;
	}

	public void setHasDevice(boolean hasDevice) {
		this.hasDevice = hasDevice;
	}

	/**
	 * The display name; contacts read back from the database carry none, so theirs is made of the
	 * first and last name.
	 */
	public String getName() {
		// The fallback joins the two parts with one space and then trims the result. For example,
		// firstName "Ann" with lastName "" gives "Ann", not "Ann ".
		if (name == null || name.length() == 0) {
			return (firstName + " " + lastName).trim();
		}
		return name;
	}

	public int getInternalContactId() {
		return internalContactId;
	}

	public String getPhoneNumberList() {
		return phoneNumberList;
	}

	public void setPhoneNumberList(String phoneNumberList) {
		this.phoneNumberList = phoneNumberList;
	}

	/**
	 * No contact is marked for deletion on the server, so the sync never sends "_destroy".
	 */
	public boolean isWillDelete() {
		return false;
	}

	/**
	 * Two contacts are equal when their address-book data is: names, organisation, e-mail, phone
	 * number and address-book id. Server id, device flag and number list are left out, so a stored
	 * contact equals the same unchanged contact read again from the address book.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(o instanceof YSContacts)) {
			return false;
		}
		YSContacts other = (YSContacts) o;
		// The int id is compared first, so the check ends cheaply when address-book ids differ.
		// Each string then goes through same, so a null field only ever equals a null field.
		return internalContactId == other.internalContactId && same(firstName, other.firstName)
				&& same(lastName, other.lastName) && same(middleName, other.middleName)
				&& same(organization, other.organization) && same(email, other.email)
				&& same(phoneNumber, other.phoneNumber);
	}

	private static boolean same(String a, String b) {
		// Two nulls count as equal, and a null never equals a non-null string. Non-null values
		// compare with String.equals, so case and whitespace matter.
		return a == null ? b == null : a.equals(b);
	}
}
