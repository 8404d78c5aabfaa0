/*
 * Maps MyDevice objects to and from the MY_DEVICE table for greenDAO. DaoMaster creates and drops
 * the table. The AbstractDao base drives the instance methods: bindValues fills a statement for
 * insert or update, readKey and readEntity build objects from cursor rows, and
 * updateKeyAfterInsert stores the generated key. Property ordinal n, DDL column n, bind index n+1
 * and cursor position offset+n must all name the same field. Reordering any one of them silently
 * moves values into the wrong column.
 */
package com.norrezo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MY_DEVICE (entity MyDevice).
 */
public class MyDeviceDao extends AbstractDao<MyDevice, Long> {

	public static final String TABLENAME = "MY_DEVICE";

	/**
	 * Properties of entity MyDevice.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Id is the only primary-key property and maps to the _id column. Ordinals 0 to 12 follow
		 * the column order of createTable.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Name = new Property(1, String.class, "name", false, "NAME");
		public final static Property Model = new Property(2, String.class, "model", false, "MODEL");
		public final static Property DeviceId = new Property(3, Integer.class, "deviceId", false, "DEVICE_ID");
		public final static Property SystemVersion = new Property(4, String.class, "systemVersion", false, "SYSTEM_VERSION");
		public final static Property Token = new Property(5, String.class, "token", false, "TOKEN");
		public final static Property Type = new Property(6, Integer.class, "type", false, "TYPE");
		public final static Property UserID = new Property(7, Integer.class, "userID", false, "USER_ID");
		public final static Property Phone = new Property(8, String.class, "phone", false, "PHONE");
		public final static Property Main = new Property(9, Integer.class, "main", false, "MAIN");
		public final static Property Confirmed = new Property(10, Integer.class, "confirmed", false, "CONFIRMED");
		public final static Property InternalContactId = new Property(11, Integer.class, "internalContactId", false, "INTERNAL_CONTACT_ID");
		public final static Property UploadID = new Property(12, String.class, "uploadID", false, "UPLOAD_ID");
	};

	public MyDeviceDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// Without IF NOT EXISTS, a second createTable on the same database makes execSQL throw,
		// because the table already exists.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Because '_id' is declared INTEGER PRIMARY KEY, it is the rowid, so inserts without an id
		// are numbered by SQLite. The twelve other columns are nullable with no defaults.
		db.execSQL("CREATE TABLE " + constraint + "'MY_DEVICE' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'NAME' TEXT," + // 1: name
				"'MODEL' TEXT," + // 2: model
				"'DEVICE_ID' INTEGER," + // 3: deviceId
				"'SYSTEM_VERSION' TEXT," + // 4: systemVersion
				"'TOKEN' TEXT," + // 5: token
				"'TYPE' INTEGER," + // 6: type
				"'USER_ID' INTEGER," + // 7: userID
				"'PHONE' TEXT," + // 8: phone
				"'MAIN' INTEGER," + // 9: main
				"'CONFIRMED' INTEGER," + // 10: confirmed
				"'INTERNAL_CONTACT_ID' INTEGER," + // 11: internalContactId
				"'UPLOAD_ID' TEXT);"); // 12: uploadID
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping a table that is absent makes execSQL throw.
		// DaoMaster.dropAllTables passes the caller's choice straight through.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MY_DEVICE'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, MyDevice entity) {
		// A field that is null skips its bind. Clearing first makes that slot NULL rather than the
		// value left by the last entity bound to this reused statement.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// SQLite parameter indexes are 1-based, so ordinal 0 binds at 1. Leaving it unbound
			// for a new entity lets SQLite pick the rowid.
			stmt.bindLong(1, id);
		}

		String name = entity.getName();
		if (name != null) {
			stmt.bindString(2, name);
		}

		String model = entity.getModel();
		if (model != null) {
			stmt.bindString(3, model);
		}

		Integer deviceId = entity.getDeviceId();
		if (deviceId != null) {
			// bindLong takes a long, and the Integer is unboxed and widened without loss.
			stmt.bindLong(4, deviceId);
		}

		String systemVersion = entity.getSystemVersion();
		if (systemVersion != null) {
			stmt.bindString(5, systemVersion);
		}

		String token = entity.getToken();
		if (token != null) {
			stmt.bindString(6, token);
		}

		Integer type = entity.getType();
		if (type != null) {
			stmt.bindLong(7, type);
		}

		Integer userID = entity.getUserID();
		if (userID != null) {
			stmt.bindLong(8, userID);
		}

		String phone = entity.getPhone();
		if (phone != null) {
			stmt.bindString(9, phone);
		}

		Integer main = entity.getMain();
		if (main != null) {
			stmt.bindLong(10, main);
		}

		Integer confirmed = entity.getConfirmed();
		if (confirmed != null) {
			stmt.bindLong(11, confirmed);
		}

		Integer internalContactId = entity.getInternalContactId();
		if (internalContactId != null) {
			stmt.bindLong(12, internalContactId);
		}

		String uploadID = entity.getUploadID();
		if (uploadID != null) {
			// uploadID is the last parameter, index 13, matching ordinal 12.
			stmt.bindString(13, uploadID);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// A NULL key column gives null instead of 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public MyDevice readEntity(Cursor cursor, int offset) {
		// Columns are read relative to offset, so the entity may sit anywhere in a wider row. The
		// isNull checks keep NULL integers as null, because getInt and getLong would give 0.
		MyDevice entity = new MyDevice( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // model
			cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // deviceId
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // systemVersion
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // token
			cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // type
			cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // userID
			cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // phone
			cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // main
			cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // confirmed
			cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // internalContactId
			cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // uploadID
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, MyDevice entity, int offset) {
		// Overwrites every field of the given object from the row, including fields that are now
		// NULL. The object's identity is kept, so references to it see the new values.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setModel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setDeviceId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
		entity.setSystemVersion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setToken(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
		entity.setUserID(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
		entity.setPhone(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setMain(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
		entity.setConfirmed(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
		entity.setInternalContactId(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
		entity.setUploadID(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(MyDevice entity, long rowId) {
		// The returned rowId becomes the entity's key. For example, an insert after rows 1 to 4
		// usually gets 5.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(MyDevice entity) {
		// null in, null out: there is no exception for a missing entity, and an unsaved entity
		// also gives null.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
