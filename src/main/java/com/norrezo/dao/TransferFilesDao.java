/*
 * Maps TransferFiles entities to the TRANSFER_FILES table for the greenDAO base class. The static
 * Properties give each column its index, and the create and drop methods build the schema.
 * bindValues and the readKey and readEntity methods convert an entity to an insert statement or
 * back from a cursor row. All of them depend on the same column order, from id at index 0 to
 * senderId at index 10, with bind positions one higher, so adding or moving a column means
 * changing every one together. Null fields are stored as SQL NULL and read back as null.
 */
package com.norrezo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TRANSFER_FILES (entity TransferFiles).
 */
public class TransferFilesDao extends AbstractDao<TransferFiles, Long> {

	/**
	 * The same name is also written literally into the createTable and dropTable SQL, so a rename
	 * has to change all three places.
	 */
	public static final String TABLENAME = "TRANSFER_FILES";

	/**
	 * Properties of entity TransferFiles.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The ordinal is the column's cursor position as read by readEntity, and that number plus
		 * one is its bind index; the true flag marks _id as the primary key that getKey and
		 * updateKeyAfterInsert work with.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Path = new Property(1, String.class, "path", false, "PATH");
		public final static Property Filename = new Property(2, String.class, "filename", false, "FILENAME");
		/**
		 * UploadIntentService treats type 0 as an upload row and type 1 as a download row.
		 */
		public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
		/**
		 * Kept as text; UploadIntentService.sendTransfer parses it with Long.parseLong.
		 */
		public final static Property Size = new Property(4, String.class, "size", false, "SIZE");
		public final static Property ImageResource = new Property(5, String.class, "imageResource", false, "IMAGE_RESOURCE");
		/**
		 * An empty link means the file is not sent yet; after a successful upload it holds the
		 * server URL.
		 */
		public final static Property Link = new Property(6, String.class, "link", false, "LINK");
		public final static Property Progress = new Property(7, Integer.class, "progress", false, "PROGRESS");
		/**
		 * The upload service uses 0 for waiting, 1 for paused and 2 for failed.
		 */
		public final static Property Status = new Property(8, Integer.class, "status", false, "STATUS");
		/**
		 * Groups the files of one upload; the same value is the UploadEntry uuid and the Device
		 * upload id.
		 */
		public final static Property UploadId = new Property(9, String.class, "uploadId", false, "UPLOAD_ID");
		public final static Property SenderId = new Property(10, Integer.class, "senderId", false, "SENDER_ID");
	};

	public TransferFilesDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, the call also works on a database that already has the table.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// An INTEGER PRIMARY KEY column is SQLite's rowid, so inserting with a null id gets a
		// fresh key, which updateKeyAfterInsert then copies back.
		db.execSQL("CREATE TABLE " + constraint + "'TRANSFER_FILES' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'PATH' TEXT," + // 1: path
				"'FILENAME' TEXT," + // 2: filename
				"'TYPE' INTEGER," + // 3: type
				"'SIZE' TEXT," + // 4: size
				"'IMAGE_RESOURCE' TEXT," + // 5: imageResource
				"'LINK' TEXT," + // 6: link
				"'PROGRESS' INTEGER," + // 7: progress
				"'STATUS' INTEGER," + // 8: status
				"'UPLOAD_ID' TEXT," + // 9: uploadId
				"'SENDER_ID' INTEGER);"); // 10: senderId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRANSFER_FILES'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, TransferFiles entity) {
		// The statement is reused for many entities, and null fields are skipped rather than
		// bound. Without clearing, a null field would keep the previous entity's value instead of
		// becoming NULL.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// If id is null, _id stays NULL and SQLite assigns the next rowid.
			stmt.bindLong(1, id);
		}

		String path = entity.getPath();
		if (path != null) {
			stmt.bindString(2, path);
		}

		String filename = entity.getFilename();
		if (filename != null) {
			stmt.bindString(3, filename);
		}

		Integer type = entity.getType();
		if (type != null) {
			stmt.bindLong(4, type);
		}

		String size = entity.getSize();
		if (size != null) {
			stmt.bindString(5, size);
		}

		String imageResource = entity.getImageResource();
		if (imageResource != null) {
			stmt.bindString(6, imageResource);
		}

		String link = entity.getLink();
		if (link != null) {
			stmt.bindString(7, link);
		}

		Integer progress = entity.getProgress();
		if (progress != null) {
			stmt.bindLong(8, progress);
		}

		Integer status = entity.getStatus();
		if (status != null) {
			stmt.bindLong(9, status);
		}

		String uploadId = entity.getUploadId();
		if (uploadId != null) {
			stmt.bindString(10, uploadId);
		}

		Integer senderId = entity.getSenderId();
		if (senderId != null) {
			stmt.bindLong(11, senderId);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset lets this entity's columns start partway into a wider row; the key is always the
		// first of them.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public TransferFiles readEntity(Cursor cursor, int offset) {
		// The isNull checks matter because getLong and getInt return 0 for NULL, which would turn
		// a missing value into 0.
		TransferFiles entity = new TransferFiles( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // filename
			cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // type
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // size
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imageResource
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // link
			cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // progress
			cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // status
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // uploadId
			cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // senderId
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, TransferFiles entity, int offset) {
		// Fills an existing entity in place, reading the columns in the same order as the
		// constructor form.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setFilename(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
		entity.setSize(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setImageResource(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setLink(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setProgress(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
		entity.setStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
		entity.setUploadId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setSenderId(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(TransferFiles entity, long rowId) {
		// rowId equals the new _id because _id is the rowid alias, so the entity now carries its
		// key.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(TransferFiles entity) {
		// A null entity yields a null key.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// true allows the base class to update and refresh rows of this entity by key.
		return true;
	}

}
