/*
 * Maps UploadEntry to the two-column UPLOAD_ENTRY table for greenDAO, in the same way as the
 * TRANSFER_FILES mapping. Properties fix the column indexes, bindValues writes each value at its
 * index plus one, and readKey and readEntity read them back from a cursor at an offset.
 * UploadIntentService deletes entries by UUID once no upload file with that value remains.
 */
package com.norrezo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table UPLOAD_ENTRY (entity UploadEntry).
 */
public class UploadEntryDao extends AbstractDao<UploadEntry, Long> {

	public static final String TABLENAME = "UPLOAD_ENTRY";

	/**
	 * Properties of entity UploadEntry.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * _id is index 0 and the primary key; UUID is index 1, and removeIfEmpty in the upload
		 * service matches it against an upload id.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
	};

	public UploadEntryDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Because _id is INTEGER PRIMARY KEY it is SQLite's rowid, so inserting an entry with a
		// null id assigns the next free one.
		db.execSQL("CREATE TABLE " + constraint + "'UPLOAD_ENTRY' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'UUID' TEXT);"); // 1: uuid
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'UPLOAD_ENTRY'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, UploadEntry entity) {
		// Earlier values are cleared first, because a null id or uuid is not bound and would
		// otherwise keep the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String uuid = entity.getUuid();
		if (uuid != null) {
			stmt.bindString(2, uuid);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public UploadEntry readEntity(Cursor cursor, int offset) {
		// The isNull checks keep a NULL id as null rather than reading it as 0.
		UploadEntry entity = new UploadEntry( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // uuid
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, UploadEntry entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(UploadEntry entity, long rowId) {
		// The inserted row id becomes the entity's id, so later updates and deletes can find the
		// row.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(UploadEntry entity) {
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
