/*
 * Keeps the Dropbox access type as one shared constant for the app's Dropbox code.
 */
package com.priterex.norrezo.utils;

import com.dropbox.client2.session.Session.AccessType;

public class Constants {

	/**
	 * The app browses the whole Dropbox account from "/", so it asks for full access.
	 */
	public static final AccessType ACCESS_TYPE = AccessType.DROPBOX;
}
