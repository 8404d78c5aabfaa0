/*
 * Serves the contacts provider's tables from an in-memory SQLite database, so the app's
 * address-book reads, inserts and batches run in the test host. Tests add contacts with add. The
 * app queries contacts or data, with the phone and e-mail paths narrowed by MIME type, and inserts
 * raw contacts and data rows. Observers of the contacts URI are told of changes once per add, per
 * single insert, or per batch.
 */
package com.norrezo;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's address book, the host's part: the contacts provider's tables the app reads and writes
 * (contacts, raw contacts, data with its phone and e-mail views), in an in-memory database.
 */
public class HostContacts extends ContentProvider {

	private SQLiteDatabase db;
	/**
	 * True while applyBatch runs, so the inserts inside it skip their own notifications.
	 */
	private boolean inBatch;
	/** A contact whose rows can't be read: a query naming its id gets no cursor, as when the provider fails. */
	public String unreadable;

	@Override
	public boolean onCreate() {
		// A null path gives a database in memory, empty again on every create.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
		// has_phone_number counts the contact's phone rows, so one phone row gives 1 and none
		// gives 0.
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, (SELECT count(*) FROM data WHERE raw_contact_id = r._id"
				+ " AND mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') > 0 AS has_phone_number FROM raw_contacts r");
		// Each raw contact stands for one contact here, so contact_id is simply raw_contact_id.
		db.execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id FROM data");
		return true;
	}

	/** Adds a contact as the phone's own contacts app would; returns its id. */
	public long add(String name, String phone, String email) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		long id = db.insert("raw_contacts", null, values);
		// The name is also stored as a structured-name data row, next to the optional phone and
		// e-mail rows.
		data(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
		if (phone != null) {
			data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
		}
		if (email != null) {
			data(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
		}
		// Observers of the contacts URI learn that the address book changed.
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return id;
	}

	private void data(long rawId, String mimeType, String value) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", mimeType);
		values.put("data1", value);
		db.insert("data", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any selection argument equal to unreadable yields null instead of a cursor.
		if (selectionArgs != null && Arrays.asList(selectionArgs).contains(unreadable)) {
			return null;
		}
		String path = uri.getPath();
		// Paths under /contacts read the contacts view; every other path reads data_view.
		String table = path.startsWith("/contacts") ? "contacts" : "data_view";
		String mimeType = path.endsWith("/phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				: path.endsWith("/emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
		if (mimeType != null) {
			// The caller's selection is wrapped in parentheses so an OR inside it stays inside,
			// giving for example mimetype = '<phone type>' AND (contact_id = ?).
			selection = "mimetype = '" + mimeType + "'" + (selection == null ? "" : " AND (" + selection + ")");
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (uri.getPath().startsWith("/raw_contacts")) {
			id = db.insert("raw_contacts", null, values);
		} else {
			id = db.insert("data", null, values);
			// A structured-name row also renames its raw contact, which is where the contacts
			// view's display_name comes from.
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
						new Object[] { values.getAsString("data1"), values.getAsLong("raw_contact_id") });
			}
		}
		if (!inBatch) {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
		// The returned URI is the request URI with the new row id appended.
		return ContentUris.withAppendedId(uri, id);
	}

	/** Applies the operations, then notifies the observers once, as the phone's contacts provider does. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		inBatch = true;
		try {
			// The base implementation applies each operation through this provider's own insert.
			return super.applyBatch(operations);
		} finally {
			inBatch = false;
			// The single notification is sent in finally, so it goes out even when an operation
			// throws.
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
