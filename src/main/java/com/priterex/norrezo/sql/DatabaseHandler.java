/*
 * Stores the app's upload, download, selected-file, transfer-file, contact, device, phone-list and
 * transfer records in one SQLite database created through SQLiteOpenHelper. Each public method
 * gets the helper's database, writes rows from ContentValues or raw SQL, and rebuilds model
 * objects by reading cursor columns by position, so the column order in onCreate must match every
 * reader. onUpgrade and reinitDB drop and recreate all eight tables, which discards every row.
 * Apostrophes in contact and phone-list names become spaces, and selected-file paths and filenames
 * swap them for the sequence !@#$%, which getAllSelectedFiles turns back into apostrophes.
 */
package com.priterex.norrezo.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSPhoneItem;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.classes.YSUser;
import com.norrezo.classes.YooFileDownload;
import com.norrezo.classes.YooFileUpload;

import java.util.ArrayList;
import java.util.List;

/**
 * The only state is the database that the SQLiteOpenHelper base caches. getWritableDatabase and
 * getReadableDatabase return that same cached handle on repeat calls, so every method here shares
 * one connection.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "filesManager.db";
 
    // Files table name
    private static final String TABLE_FILES_UPLOAD = "files";
    // Downloads table
    private static final String TABLE_FILES_DOWNLOAD = "files_download";
    // Selected Files table
    private static final String TABLE_FILES_SELECTED = "files_selected";
    //Files transfer table
    private static final String TABLE_FILES_TRANSFER = "files_transfer";
    
    // Contacts table
    private static final String TABLE_CONTACTS = "contacts";
    // Devices table
    private static final String TABLE_DEVICES = "devices";
    // Phone List table
    private static final String TABLE_PHONELIST = "phone_list";
    // Transfers table
    private static final String TABLE_TRANSFERS = "transfers";
    
    // Files Table Columns names
    private static final String KEY_ID = "id";
    /**
     * The path column appears in three tables: upload files, selected files and transfer files.
     */
    private static final String KEY_PATH = "path";
    /**
     * The upload-file lookup getFileForUuid matches on this column.
     */
    private static final String KEY_UUID = "uuid";
    /**
     * getFileForUploadId matches on this column.
     */
    private static final String KEY_UPLOADID = "uploadid";
    
    /**
     * Declared INTEGER; addFile and updateFile write getLastModifiedDate here, and getAllFiles
     * reads it back with getLong at position 4.
     */
    private static final String KEY_LASTMODIFDATE = "lastmodifieddate";
    /**
     * The five status and intent columns are declared INTEGER and are read back with getInt at
     * positions 5 through 9.
     */
    private static final String KEY_INITSTATUS = "initstatus";
    private static final String KEY_COMPLETESTATUS = "completestatus";
    private static final String KEY_ABORTSTATUS = "abortstatus";
    private static final String KEY_WILLCOMPLETE = "willcomplete";
    private static final String KEY_WILLABORT = "willabort";
    
    //download total size
    private static final String KEY_TOTAL_SIZE = "totalsize";
    //download file uuid
    private static final String KEY_KEY = "key";
    //download rank
    private static final String KEY_RANK = "rank";
    
    //selected file filename
    private static final String KEY_FILENAME = "filename";
    //selected file image resource
    private static final String KEY_IMAGE_RESOURCE = "image_resource";
    //selected file type
    private static final String KEY_TYPE = "type";
    //selected file size
    private static final String KEY_SIZE = "size";
    //selected file link
    private static final String KEY_LINK = "link";
    //selected file location
    private static final String KEY_LOCATION = "location";
    
    // Contacts table columns names
    private static final String KEY_FIRST_NAME = "first_name";
    /**
     * Contact names are stored as TEXT. addContact writes them with apostrophes replaced by
     * spaces.
     */
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_MIDDLE_NAME = "middle_name";
    private static final String KEY_ORGANIZATION = "organization";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    /**
     * Holds 1 when the contact has a device and 0 otherwise. Readers turn it back into a boolean
     * by testing for 1.
     */
    private static final String KEY_HAS_DEVICE = "has_device";
    //contact's internal id to get devices
    private static final String KEY_INTERNAL_CONTACT_ID = "internal_contact_id";
    //list of phone numbers
    private static final String KEY_PHONE_NUMBER_LIST = "phone_number_list";
    //contact's record id
    private static final String KEY_RECORD_ID = "record_id";
    
    // Devices table columns names
    private static final String KEY_NAME = "name";
    /**
     * Device rows hold the user fields from YSUser together with a caller-supplied type and
     * internal contact id.
     */
    private static final String KEY_MODEL = "model";
    /**
     * device_id is declared INTEGER. updateDevice, deleteDevice, checkDevice and
     * getDeviceInternalContactId all match rows on it.
     */
    private static final String KEY_DEVICEID = "device_id";
    /**
     * Stores getSystemVersion as TEXT, and the device readers pass it on from position 4.
     */
    private static final String KEY_SYSTEMVERSION = "system_version";
    /**
     * The column holds the YSUser access token, which is read back from position 5.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERID = "user_id";
    /**
     * main, confirmed and public each hold 0 or 1, converted from the YSUser booleans by addDevice
     * and updateDevice.
     */
    private static final String KEY_MAIN = "main";
    private static final String KEY_CONFIRMED = "confirmed";
    private static final String KEY_PUBLIC = "public";
    
    //transfer info table columns
    private static final String KEY_TRANSFER_ID = "transfer_id";
    /**
     * Status is TEXT. getAllTransfersPending selects rows whose status matches 'pending'.
     */
    private static final String KEY_STATUS = "status";
    /**
     * Stores getTransferFilesInfo as plain text. No method here parses it.
     */
    private static final String KEY_TRANSFER_INFO = "transfer_info";
    //real sender id
    private static final String KEY_REAL_SENDER_ID = "real_sender_id";
    /**
     * Written from getDateLong and read back with getLong at position 7, so it keeps the full long
     * range.
     */
    private static final String KEY_DATE = "date";
    
    //transfer file progress
    private static final String KEY_PROGRESS = "progress";
    
 
    /**
     * Passes the fixed file name and version 1 with a null cursor factory, which selects the
     * default cursor. The file and tables are only created when getWritableDatabase or
     * getReadableDatabase is first called.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        //CREATE FILES TABLE query
        String CREATE_FILES_TABLE = "CREATE TABLE " + TABLE_FILES_UPLOAD + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_PATH+ " TEXT,"
        		+ KEY_UUID + " TEXT," + KEY_UPLOADID + " TEXT," + KEY_LASTMODIFDATE + " INTEGER," 
        		+ KEY_INITSTATUS + " INTEGER," + KEY_COMPLETESTATUS + " INTEGER," 
        		+ KEY_ABORTSTATUS + " INTEGER," + KEY_WILLCOMPLETE + " INTEGER," + KEY_WILLABORT + " INTEGER" +")";
        // Upload table positions are id 0, path 1, uuid 2, uploadid 3, lastmodifieddate 4,
        // initstatus 5, completestatus 6, abortstatus 7, willcomplete 8 and willabort 9.
        // getAllFiles and the getFileFor* readers rely on this order.
        db.execSQL(CREATE_FILES_TABLE);
        //FILES DOWNLOAD query
        String CREATE_DOWNLOAD_FILES_TABLE = "CREATE TABLE " + TABLE_FILES_DOWNLOAD + "("
                + KEY_ID + " INTEGER PRIMARY KEY," 
                + KEY_TOTAL_SIZE + " INTEGER,"+KEY_RANK+" INTEGER," + KEY_KEY+ " TEXT" + ")";
        // Download table positions are id 0, totalsize 1, rank 2 and key 3. getAllDownloadFiles
        // reads them in that non-declaration order when it builds each YooFileDownload.
        db.execSQL(CREATE_DOWNLOAD_FILES_TABLE);
        //Selected files query
        String CREATE_SELECTED_FILES_TABLE = "CREATE TABLE " + TABLE_FILES_SELECTED + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_PATH+" TEXT,"
        		+ KEY_FILENAME + " TEXT," + KEY_TYPE + " INTEGER," + KEY_SIZE + " TEXT,"
        		+ KEY_IMAGE_RESOURCE + " TEXT," + KEY_LINK + " TEXT," + KEY_LOCATION + " INTEGER" + ")";
        // Selected-file positions are id 0, path 1, filename 2, type 3, size 4, image_resource 5,
        // link 6 and location 7. Size is TEXT, so addSelectedFile turns the numeric size into a
        // string first.
        db.execSQL(CREATE_SELECTED_FILES_TABLE);
        //CONTACTS table query
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_FIRST_NAME+ " TEXT,"+KEY_LAST_NAME+ " TEXT,"
                + KEY_MIDDLE_NAME + " TEXT," + KEY_ORGANIZATION + " TEXT," + KEY_EMAIL + " TEXT,"
                + KEY_PHONE_NUMBER + " TEXT," + KEY_HAS_DEVICE + " INTEGER,"
                + KEY_INTERNAL_CONTACT_ID + " INTEGER," + KEY_PHONE_NUMBER_LIST + " TEXT,"
                + KEY_RECORD_ID + " INTEGER" + ")";
        // Contact positions run from id 0 to record_id 10. getAllContacts and the two
        // single-contact readers pass record_id at position 10 as the first YSContacts argument.
        db.execSQL(CREATE_CONTACTS_TABLE);
        //DEVICES table query
        String CREATE_DEVICES_TABLE = "CREATE TABLE " + TABLE_DEVICES + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_NAME+ " TEXT,"+KEY_MODEL+ " TEXT,"
                + KEY_DEVICEID + " INTEGER," + KEY_SYSTEMVERSION + " TEXT," + KEY_TOKEN + " TEXT,"
                + KEY_TYPE + " INTEGER," + KEY_PHONE_NUMBER + " TEXT,"
                + KEY_USERID + " INTEGER," + KEY_MAIN + " INTEGER," + KEY_CONFIRMED + " INTEGER,"
                + KEY_INTERNAL_CONTACT_ID + " INTEGER,"+KEY_PUBLIC+" INTEGER" + ")";
        // Device positions are id 0, name 1, model 2, device_id 3, system_version 4, token 5, type
        // 6, phone_number 7, user_id 8, main 9, confirmed 10, internal_contact_id 11 and public
        // 12. Every device reader indexes by these numbers.
        db.execSQL(CREATE_DEVICES_TABLE);
        //PHONE LIST table query
        String CREATE_PHONELIST_TABLE = "CREATE TABLE " + TABLE_PHONELIST + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_NAME+ " TEXT,"+KEY_PHONE_NUMBER+ " TEXT,"
                + KEY_INTERNAL_CONTACT_ID + " INTEGER" + ")";
        // Phone-list positions are id 0, name 1, phone_number 2 and internal_contact_id 3. Rows
        // link to a contact only through the shared internal contact id; no foreign key enforces
        // it.
        db.execSQL(CREATE_PHONELIST_TABLE);
        //TRANSFERS table query
        String CREATE_TABLE_TRANSFERS = "CREATE TABLE " + TABLE_TRANSFERS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_TRANSFER_ID+ " INTEGER,"+KEY_USERID+ " INTEGER,"
                + KEY_STATUS + " TEXT," + KEY_TRANSFER_INFO + " TEXT," + KEY_PHONE_NUMBER + " TEXT,"
                + KEY_REAL_SENDER_ID + " INTEGER," + KEY_DATE + " INTEGER" + ")";
        // Transfer positions are id 0, transfer_id 1, user_id 2, status 3, transfer_info 4,
        // phone_number 5, real_sender_id 6 and date 7. transfer_id is an ordinary column with no
        // uniqueness constraint.
        db.execSQL(CREATE_TABLE_TRANSFERS);
        //TRANSFER FILES query
        String CREATE_TRANSFER_FILES_TABLE = "CREATE TABLE " + TABLE_FILES_TRANSFER + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+KEY_PATH+" TEXT,"
        		+ KEY_FILENAME + " TEXT," + KEY_TYPE + " INTEGER," + KEY_SIZE + " TEXT,"
        		+ KEY_IMAGE_RESOURCE + " TEXT," + KEY_LINK + " TEXT," + KEY_PROGRESS + " INTEGER" + ")";
        // The transfer-file table has the same layout as the selected-file table, except that
        // position 7 holds progress instead of location.
        db.execSQL(CREATE_TRANSFER_FILES_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older tables if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_UPLOAD);
        // Android calls onUpgrade only when the stored version is lower than DATABASE_VERSION.
        // Raising the version therefore wipes every table and recreates it empty, with no data
        // carried over. Each DROP uses IF EXISTS so a table that is already missing does not stop
        // the sequence.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_DOWNLOAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_SELECTED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONELIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSFERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_TRANSFER);
        // Create tables again
        onCreate(db);
    }
    
    //drop all tables and create them again
    public void reinitDB(){
    	// Does the same drop-and-recreate as onUpgrade, but on demand and without changing the
    	// version. All stored rows are lost.
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_UPLOAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_DOWNLOAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_SELECTED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONELIST); 
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSFERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_TRANSFER);
        // onCreate must run after every drop. Its CREATE TABLE statements have no IF NOT EXISTS
        // and would fail against tables that still exist.
        onCreate(db);
    }
 
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
 
    // Adding new file
    public void addFile(YooFileUpload yooFile) {
        // Inserts one upload-file row. The id column is left out, so SQLite assigns the next rowid
        // as the primary key.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_PATH, yooFile.getPath()); 
        values.put(KEY_UUID, yooFile.getUUID());
        values.put(KEY_UPLOADID, yooFile.getUploadId());
        values.put(KEY_LASTMODIFDATE, yooFile.getLastModifiedDate());
        values.put(KEY_INITSTATUS, yooFile.getInitStatus());
        values.put(KEY_COMPLETESTATUS, yooFile.getCompleteStatus());
        values.put(KEY_ABORTSTATUS, yooFile.getAbortStatus());
        values.put(KEY_WILLCOMPLETE, yooFile.getWillComplete());
        values.put(KEY_WILLABORT, yooFile.getWillAbort());
 
        // Inserting Row
        if(!db.isOpen()){
        	// The helper is asked for the database again if the handle reports closed. This same
        	// guard is repeated before the database work in most methods below.
        	db = this.getWritableDatabase();
        }
        // The returned row id, or -1 on failure, is discarded, so callers get no sign of whether
        // the insert worked.
        db.insert(TABLE_FILES_UPLOAD, null, values);
    }
    
    //adding new transfer
    public void addTransfer(YSTransferInfo transferInfo) {
    	
        // Adds a transfer row. Nothing stops a second row with the same transfer_id; checkTransfer
        // is the method that reports how many already exist.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        // The transfer's getId goes into the transfer_id column, not the primary key.
        // updateTransfer and deleteTransfer match on that column.
        values.put(KEY_TRANSFER_ID, transferInfo.getId()); 
        values.put(KEY_USERID, transferInfo.getUserId());
        values.put(KEY_STATUS, transferInfo.getStatus());
        values.put(KEY_TRANSFER_INFO, transferInfo.getTransferFilesInfo());
        values.put(KEY_PHONE_NUMBER, transferInfo.getSenderPhone());
        values.put(KEY_REAL_SENDER_ID, transferInfo.getRealSenderId());
        // The date is stored as a long so getTransferForSenderId and the list readers can pass it
        // back with getLong.
        values.put(KEY_DATE, transferInfo.getDateLong());
        
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        db.insert(TABLE_TRANSFERS, null, values);
    }
    
    public int checkTransfer(YSTransferInfo transferInfo){
    	SQLiteDatabase db = this.getWritableDatabase();
        // The numeric id is concatenated straight into the SQL. A COUNT(*) query always returns
        // exactly one row, so the moveToFirst and getInt(0) below give 0 when nothing matches.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_TRANSFERS + " WHERE " + KEY_TRANSFER_ID + " = " + transferInfo.getId();
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    /**
     * Rewrites every transfer row whose transfer_id equals the object's getId. It returns the
     * number of rows changed, which is 0 if none exist.
     */
    public int updateTransfer(YSTransferInfo transferInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(KEY_TRANSFER_ID, transferInfo.getId()); 
        values.put(KEY_USERID, transferInfo.getUserId());
        values.put(KEY_STATUS, transferInfo.getStatus());
        values.put(KEY_TRANSFER_INFO, transferInfo.getTransferFilesInfo());
        values.put(KEY_PHONE_NUMBER, transferInfo.getSenderPhone());
        values.put(KEY_REAL_SENDER_ID, transferInfo.getRealSenderId());
        values.put(KEY_DATE, transferInfo.getDateLong());
 
        // updating row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The id is bound as a string against an INTEGER column. SQLite's type affinity converts
        // it, so "42" still matches a stored 42.
        int result = db.update(TABLE_TRANSFERS, values, KEY_TRANSFER_ID + " = ?",
                new String[] { String.valueOf(transferInfo.getId()) });
        return result;
    }
    
 // Adding new device
    public void addDevice(YSUser ysUser, int type, int internalContactId) {
        // type and internalContactId come from the parameters, not from ysUser. This lets the same
        // device be stored once per type.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // SQLite has no boolean type, so each YSUser flag is stored as 1 when true and 0 when
        // false.
        int isMain = 0;
        int isConfirmed = 0;
        int isPublic = 0;
        if(ysUser.isMain()){
        	isMain = 1;
        }
        if(ysUser.isConfirmed()){
        	isConfirmed = 1;
        }
        if(ysUser.isSpublic()){
        	isPublic = 1;
        }
        values.put(KEY_NAME, ysUser.getName()); 
        values.put(KEY_MODEL, ysUser.getModel());
        values.put(KEY_DEVICEID, ysUser.getDeviceId());
        values.put(KEY_SYSTEMVERSION, ysUser.getSystemVersion());
        values.put(KEY_TOKEN, ysUser.getAccessToken());
        // The type is later filtered by getDevicesForType, checkDeviceWithType and
        // deleteDeviceWithType.
        values.put(KEY_TYPE, type);
        values.put(KEY_PHONE_NUMBER, ysUser.getPhone());
        values.put(KEY_USERID, ysUser.getUserId());
        values.put(KEY_MAIN, isMain);
        values.put(KEY_CONFIRMED, isConfirmed);
        // internalContactId is stored as internal_contact_id. That column is what
        // getDevicesForInternalContactIdWithType and getDeviceInternalContactId search on.
        values.put(KEY_INTERNAL_CONTACT_ID, internalContactId);
        values.put(KEY_PUBLIC, isPublic);
 
        // Logs the phone number before the insert. The row id is logged after it, where -1 shows a
        // failed insert.
        YSApplication.logmsg("ADD_DEVICE", ysUser.getPhone());
        // Inserting Row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The device_id column has no unique constraint. Each call adds a new row even if that
        // device id is already stored under the same type.
        long rowId = db.insert(TABLE_DEVICES, null, values);
        YSApplication.logmsg("DEVICE_INSERT_ROW", String.valueOf(rowId));
    }
    
    /**
     * Updates device fields in place but never writes the type column. It matches on device_id
     * alone, so every row with that device id is rewritten whatever its type.
     */
    public int updateDevice(YSUser ysUser) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(KEY_NAME, ysUser.getName()); 
        values.put(KEY_MODEL, ysUser.getModel());
        values.put(KEY_DEVICEID, ysUser.getDeviceId());
        values.put(KEY_SYSTEMVERSION, ysUser.getSystemVersion());
        values.put(KEY_TOKEN, ysUser.getAccessToken());
        values.put(KEY_PHONE_NUMBER, ysUser.getPhone());
        values.put(KEY_USERID, ysUser.getUserId());
        int isMain = 0;
        int isConfirmed = 0;
        int isPublic = 0;
        if(ysUser.isMain()){
        	isMain = 1;
        }
        if(ysUser.isConfirmed()){
        	isConfirmed = 1;
        }
        if(ysUser.isSpublic()){
        	isPublic = 1;
        }
        values.put(KEY_MAIN, isMain);
        values.put(KEY_CONFIRMED, isConfirmed);
        // Unlike addDevice, the internal contact id here is taken from the public
        // internalContactId field of ysUser.
        values.put(KEY_INTERNAL_CONTACT_ID, ysUser.internalContactId);
        values.put(KEY_PUBLIC, isPublic);
 
        // updating row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // Returns the count of updated rows. A return of 0 means no stored device has that id.
        int result = db.update(TABLE_DEVICES, values, KEY_DEVICEID + " = ?",
                new String[] { String.valueOf(ysUser.getDeviceId()) });
        return result;
    }
 
    // Adding download file
    public void addFileDownload(YooFileDownload yooFile) {
        // Queues one download record and lets SQLite assign the row id.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_TOTAL_SIZE, yooFile.getTotalSize());
        // The file's UUID is stored in the key column. deleteFileDownloadForUUID removes rows by
        // that same value.
        values.put(KEY_KEY, yooFile.getUUID());
        values.put(KEY_RANK, yooFile.getRank()); 
 
        // Inserting Row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        db.insert(TABLE_FILES_DOWNLOAD, null, values);
    }
    
    //adding contact
    public void addContact(YSContacts ysContacts) {
        // Inserts a contact without checking for an existing row. checkContact and
        // checkContactForPhoneId count matches by internal contact id.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        //replace ' symbol in names before inserting to DB 
        String firstName = replaceGil(ysContacts.getFirstName());
        // replaceGil also turns a null name into an empty string. For example, "O'Neil" is stored
        // as "O Neil", and checkContactForName applies the same change so that its search matches.
        String lastName = replaceGil(ysContacts.getLastName());
        String middleName = replaceGil(ysContacts.getMiddleName());
        
        values.put(KEY_FIRST_NAME, firstName); 
        values.put(KEY_LAST_NAME, lastName);
        values.put(KEY_MIDDLE_NAME, middleName);
        // Organization, email and phone number are stored exactly as given, with no apostrophe
        // replacement.
        values.put(KEY_ORGANIZATION, ysContacts.getOrganization());
        values.put(KEY_EMAIL, ysContacts.getEmail());
        values.put(KEY_PHONE_NUMBER, ysContacts.getPhoneNumber());
        // hasDevice is stored as 1 or 0 and read back by comparing with 1.
        int n = 0;
        if(ysContacts.hasDevice()){
        	n = 1;
        }
        values.put(KEY_HAS_DEVICE, n);
        values.put(KEY_INTERNAL_CONTACT_ID, ysContacts.getInternalContactId());
        values.put(KEY_PHONE_NUMBER_LIST, ysContacts.getPhoneNumberList());
        // The contact's getId is stored as record_id. Readers pass it back as the first
        // constructor argument from position 10.
        values.put(KEY_RECORD_ID, ysContacts.getId());
        // Inserting Row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        db.insert(TABLE_CONTACTS, null, values);
    }
    
    //adding phone list item
    public void addPhoneItem(String name, String phone, int id) {
        // Adds a name and number pair linked to a contact through its internal contact id. The
        // name is stored as given, without replaceGil.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_PHONE_NUMBER, phone);
        values.put(KEY_INTERNAL_CONTACT_ID, id); 
 
        // Inserting Row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        db.insert(TABLE_PHONELIST, null, values);
    }
 
    //check phone list item for internal contact id and phone
    public int checkPhoneItem(int id, String phone){
    	// Counts phone-list rows for one contact and number. The id is concatenated into the SQL,
    	// while the phone is bound as an argument.
    	SQLiteDatabase db = this.getWritableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_PHONELIST + " WHERE " + KEY_INTERNAL_CONTACT_ID 
        		+ " = " + id + " AND " + KEY_PHONE_NUMBER + " LIKE ?";
        // The phone is compared with LIKE, so % and _ in it act as wildcards, and ASCII letters
        // match regardless of case. String.valueOf turns a null phone into the text "null".
        Cursor c = db.rawQuery(countQuery, new String[] { String.valueOf(phone) });
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    //check phone list item for name and phone
    public int checkPhoneItemForName(String name, String phone){
    	SQLiteDatabase db = this.getWritableDatabase();
    	// The name goes through replaceGil before it is bound, so apostrophes become spaces and
    	// null becomes an empty string. Both name and phone are compared with LIKE.
    	String name1 = replaceGil(name);
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_PHONELIST + " WHERE " + KEY_NAME 
        		+ " LIKE ? AND " + KEY_PHONE_NUMBER + " LIKE ?";
        Cursor c = db.rawQuery(countQuery, new String[] { name1, String.valueOf(phone) });
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    //getting phone list for internal contact id
    public List<YSPhoneItem> getPhoneItemListForInternalId(int id) {
        // Returns an empty list when the contact has no phone-list rows.
        List<YSPhoneItem> phoneItemList = new ArrayList<YSPhoneItem>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_PHONELIST + " WHERE "+KEY_INTERNAL_CONTACT_ID+" = "+id;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Builds each item from name (1), phone (2) and internal contact id (3). The row
            	// id at position 0 is not used.
            	YSPhoneItem phoneItem = new YSPhoneItem(cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                // Adding phone items to list
            	phoneItemList.add(phoneItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return phoneItemList;
    }
    
    //deleting phone list item
    public void deletePhoneItem(int id, String phone){
    	// Removes the phone-list rows for one contact whose number matches the phone as a LIKE
    	// pattern.
    	SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The result is the number of deleted rows, and it is only logged. A result of 0 means
        // nothing matched.
        int n = db.delete(TABLE_PHONELIST, KEY_INTERNAL_CONTACT_ID +" = "+id+" AND "+KEY_PHONE_NUMBER+" LIKE ?" , new String[] { String.valueOf(phone) });
        YSApplication.logmsg("DELETE_PHONE_ITEM", "delete result: " + n);
    }
    
    //delete transfer
    public void deleteTransfer(int id){
    	// Deletes by transfer_id, not by row id, so every row sharing that transfer id is removed.
    	SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        db.delete(TABLE_TRANSFERS, KEY_TRANSFER_ID + " = ?", new String[] { String.valueOf(id) });
    }
    
    //get transfer from sender id
    public YSTransferInfo getTransferForSenderId(int id){
    	// Looks up a transfer by the user_id column. It returns null when nothing matches and only
    	// the first row when several match.
    	YSTransferInfo transferInfo = null;
    	String select = "SELECT * FROM "+TABLE_TRANSFERS+" WHERE "+KEY_USERID+" = "+id;
    	SQLiteDatabase db = this.getWritableDatabase();
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        Cursor c = db.rawQuery(select, null);
        if (c.moveToFirst()) {
        	// The arguments are built from positions 1 to 7: transfer id, user id, status, info,
        	// phone, real sender id and the date as a long.
        	transferInfo = new YSTransferInfo(c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6), c.getLong(7));
        }
        c.close();
    	return transferInfo;
    }
    
    // Getting All PENDING Transfers
    public List<YSTransferInfo> getAllTransfersPending() {
        // Returns the transfers whose status matches 'pending', or an empty list when there are
        // none.
        List<YSTransferInfo> transfersList = new ArrayList<YSTransferInfo>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_TRANSFERS+" WHERE "+KEY_STATUS+" LIKE 'pending'";
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Uses the same position-to-argument order as getTransferForSenderId.
            	YSTransferInfo transferInfo = new YSTransferInfo(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getLong(7));
                // Adding transfers to list
            	transfersList.add(transferInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return transfer list
        return transfersList;
    }
    
    // Getting All Transfers
    public List<YSTransferInfo> getAllTransfers() {
        // Reads every transfer row in the order SQLite returns it. No ORDER BY is applied.
        List<YSTransferInfo> transfersList = new ArrayList<YSTransferInfo>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_TRANSFERS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	YSTransferInfo transferInfo = new YSTransferInfo(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getLong(7));
                // Adding transfers to list
            	transfersList.add(transferInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return transfer list
        return transfersList;
    }
    
    // Getting ALL Contacts
    public List<YSContacts> getAllContacts() {
        // Reads every contact, including any with empty names left by replaceGil turning null into
        // "".
        List<YSContacts> contactsList = new ArrayList<YSContacts>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// record_id (10) is passed first and the names from 1 to 3 follow. has_device
            	// becomes a boolean by comparing with 1. The ninth argument is always an empty
            	// string, and internal contact id (8) and the phone list (9) come last.
            	YSContacts contact = new YSContacts(cursor.getInt(10), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), 
            			cursor.getString(6), (cursor.getInt(7) == 1), "", cursor.getInt(8), cursor.getString(9));
                // Adding contacts to list
            	contactsList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return contact list
        return contactsList;
    }
    
    // Getting Devices for type
    public List<YSUser> getDevicesForType(int type) {
        // Returns the devices stored under one type. The type is concatenated into the SQL as a
        // number.
        List<YSUser> devicesList = new ArrayList<YSUser>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICES + " WHERE " + KEY_TYPE + " = " + type;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// The YSUser arguments come from device id (3), user id (8), name (1), model (2),
            	// system version (4), phone (7), token (5), then main (9), confirmed (10) and
            	// public (12) as 0/1 flags. This reader does not copy internal_contact_id.
            	YSUser device = new YSUser(cursor.getInt(3), cursor.getInt(8), cursor.getString(1), cursor.getString(2), 
            			cursor.getString(4), cursor.getString(7), cursor.getString(5), (cursor.getInt(9) == 1), (cursor.getInt(10) == 1), (cursor.getInt(12) == 1));
                // Adding devices to list
            	devicesList.add(device);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return device list
        return devicesList;
    }
    
    //getting internal contact id for device id, -1 if not found
    public int getDeviceInternalContactId(int id){
    	// Looks up the first device row with the given device id and returns its internal contact
    	// id from position 11. It returns -1 when no row matches.
    	String selectQuery = "SELECT * FROM " + TABLE_DEVICES + " WHERE " + KEY_DEVICEID + " = " + id;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        if (cursor.moveToFirst()) {
            	int n = cursor.getInt(11);
            	cursor.close();
            return n;
        }else{
        	cursor.close();
        	return -1;
        }
    }
    
    //Getting all devices for internal contact id with type
    public List<YSUser> getDevicesForInternalContactIdWithType(int id, int type) {
        // Filters on both internal contact id and type, with both numbers concatenated into the
        // SQL.
        List<YSUser> devicesList = new ArrayList<YSUser>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICES + " WHERE " + KEY_INTERNAL_CONTACT_ID + " = " + id + " AND " + KEY_TYPE + " = " + type;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	YSUser device = new YSUser(cursor.getInt(3), cursor.getInt(8), cursor.getString(1), cursor.getString(2), 
            			cursor.getString(4), cursor.getString(7), cursor.getString(5), (cursor.getInt(9) == 1), (cursor.getInt(10) == 1), (cursor.getInt(12) == 1));
            	// Unlike getDevicesForType, this reader also copies the internal contact id from
            	// position 11 into the returned user.
            	device.internalContactId = cursor.getInt(11);
                // Adding devices to list
            	devicesList.add(device);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return device list
        return devicesList;
    }
    
  //Getting all devices; the arguments are not used
    public List<YSUser> getAllDevices(int id, int type) {
        // Reads every device row of every type and also fills in internalContactId from position
        // 11.
        List<YSUser> devicesList = new ArrayList<YSUser>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICES;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	YSUser device = new YSUser(cursor.getInt(3), cursor.getInt(8), cursor.getString(1), cursor.getString(2), 
            			cursor.getString(4), cursor.getString(7), cursor.getString(5), (cursor.getInt(9) == 1), (cursor.getInt(10) == 1), (cursor.getInt(12) == 1));
            	device.internalContactId = cursor.getInt(11);
                // Adding devices to list
            	devicesList.add(device);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return device list
        return devicesList;
    }
    
    // Getting contact for P.N.
    public YSContacts getContactForPhone(String phone) {
    	// Builds the projection with every contact column in table order, so the positions match
    	// those of SELECT * and getAllContacts.
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTACTS, new String[] { KEY_ID,
        		KEY_FIRST_NAME, KEY_LAST_NAME, KEY_MIDDLE_NAME, KEY_ORGANIZATION, KEY_EMAIL,
        		KEY_PHONE_NUMBER, KEY_HAS_DEVICE, KEY_INTERNAL_CONTACT_ID, KEY_PHONE_NUMBER_LIST, KEY_RECORD_ID }, KEY_PHONE_NUMBER + "=?",
                new String[] { phone }, null, null, null, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The result of moveToFirst is not checked. If no contact has this exact phone, the getInt
        // below throws CursorIndexOutOfBoundsException, so a match must exist before the call.
        if (cursor != null)
            cursor.moveToFirst();
        YSContacts contact = new YSContacts(cursor.getInt(10), cursor.getString(1), cursor.getString(2), 
        		cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), (cursor.getInt(7) == 1), "", cursor.getInt(8), cursor.getString(9));
        cursor.close();
        return contact;
    }
    
    /**
     * Finds the first contact for an internal contact id and returns null when there is none,
     * unlike getContactForPhone.
     */
    public YSContacts getContactForInternalContactId(int id){
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTACTS, new String[] { KEY_ID,
        		KEY_FIRST_NAME, KEY_LAST_NAME, KEY_MIDDLE_NAME, KEY_ORGANIZATION, KEY_EMAIL,
        		KEY_PHONE_NUMBER, KEY_HAS_DEVICE, KEY_INTERNAL_CONTACT_ID, KEY_PHONE_NUMBER_LIST, KEY_RECORD_ID }, KEY_INTERNAL_CONTACT_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // moveToFirst returns false for an empty result, which sends control to the
        // close-and-return-null branch.
        if (cursor != null && cursor.moveToFirst()) {
        	YSContacts contact = new YSContacts(cursor.getInt(10), cursor.getString(1), cursor.getString(2), 
            		cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), (cursor.getInt(7) == 1), "", cursor.getInt(8), cursor.getString(9));
        	cursor.close();
            return contact;
        }
        cursor.close();
        return null;
    }
    
    //delete contact
    public void deleteContact(int id){
    	// Removes the contact rows with this internal contact id. Device and phone-list rows
    	// sharing the id are left in place.
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS, KEY_INTERNAL_CONTACT_ID + " = ?",
                new String[] { String.valueOf(id) });
    }
    
    //delete user device
    public void deleteDevice(int id){
    	// Removes every row with this device id, whatever its type.
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DEVICES, KEY_DEVICEID + " = ?",
                new String[] { String.valueOf(id) });
    }
    
    //delete user device with type
    public void deleteDeviceWithType(int id, int type){
    	// Removes only the rows with this device id under this type, so other types stored for the
    	// same device remain.
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DEVICES, KEY_DEVICEID + " = ? AND " + KEY_TYPE + " = ?",
                new String[] { String.valueOf(id), String.valueOf(type) });
    }
    
  //delete user device type
    public void deleteDeviceType(int type){
    	// Removes every device stored under the given type.
    	SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DEVICES, KEY_TYPE + " = ?",
                new String[] { String.valueOf(type) });
    }
    
    //update contact
    public int updateContact(YSContacts ysContacts) {
        // The names are written as given, without the apostrophe-to-space replacement that
        // addContact applies.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, ysContacts.getFirstName()); 
        values.put(KEY_LAST_NAME, ysContacts.getLastName());
        values.put(KEY_MIDDLE_NAME, ysContacts.getMiddleName());
        values.put(KEY_ORGANIZATION, ysContacts.getOrganization());
        values.put(KEY_EMAIL, ysContacts.getEmail());
        values.put(KEY_PHONE_NUMBER, ysContacts.getPhoneNumber());
        int n = 0;
        if(ysContacts.hasDevice()){
        	n = 1;
        }
        values.put(KEY_HAS_DEVICE, n);
        values.put(KEY_INTERNAL_CONTACT_ID, ysContacts.getInternalContactId());
        values.put(KEY_PHONE_NUMBER_LIST, ysContacts.getPhoneNumberList());
        values.put(KEY_RECORD_ID, ysContacts.getId());
        // updating row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The row is matched by the contact's own internal contact id, so that id can be matched
        // but not changed. Returns the number of rows updated.
        int result = db.update(TABLE_CONTACTS, values, KEY_INTERNAL_CONTACT_ID + " = ?",
                new String[] { String.valueOf(ysContacts.getInternalContactId()) });
        return result;
    }
    
    /**
     * Counts contacts whose first and last names both match.
     */
    public int checkContactForName(YSContacts user) {
        SQLiteDatabase db = this.getWritableDatabase();
        String firstName = replaceGil(user.getFirstName());
        String lastName = replaceGil(user.getLastName());
        // The names are embedded inside quoted SQL literals. replaceGil has already removed
        // apostrophes, so none can close the literal early. For example, "Anne" and "O'Brien" give
        // WHERE first_name LIKE 'Anne' AND last_name LIKE 'O Brien'.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_CONTACTS + " WHERE " + KEY_FIRST_NAME 
        		+ " LIKE '" + firstName + "' AND "+KEY_LAST_NAME + " LIKE '" + lastName + "'" ;
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    //checking for contact for id
    public int checkContactForPhoneId(YSContacts user) {
        // Counts contacts by the internal contact id of the given object. It returns the same
        // count checkContact gives for that id.
        SQLiteDatabase db = this.getWritableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_CONTACTS + " WHERE " + KEY_INTERNAL_CONTACT_ID 
        		+ " = " + user.getInternalContactId();
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    /**
     * Counts contact rows for one internal contact id. A result greater than 1 means duplicates
     * were inserted.
     */
    public int checkContact(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_CONTACTS + " WHERE "+KEY_INTERNAL_CONTACT_ID + " = " + id ;
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    //check if device is already in database
    public int checkDevice(int deviceId) {
        // Counts device rows with this device id across all types. checkDeviceWithType counts for
        // one type only.
        SQLiteDatabase db = this.getWritableDatabase();
 
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_DEVICES + " WHERE "+KEY_DEVICEID + " = " + deviceId ;
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    // Adding selected file; ' is stored as !@#$% in path and filename
    public void addSelectedFile(SAFile file) {
        // path and filename must not be null, because contains is called on them directly.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        String path = file.getPath();
        // Each apostrophe becomes !@#$% before storage. checkSelectedFile and deleteSelectedFile
        // apply the same change so that their searches line up with the stored text.
        if(path.contains("'")){
        	path = path.replace("'", "!@#$%");
        }
        String filename = file.getFileName();
        if(filename.contains("'")){
        	filename = filename.replace("'", "!@#$%");
        }
        values.put(KEY_PATH, path); 
        values.put(KEY_FILENAME, filename);
        values.put(KEY_IMAGE_RESOURCE, file.getImageResource());
        values.put(KEY_TYPE, file.getType());
        // Appending "" turns the numeric size into text for the TEXT column. For example, 2048 is
        // stored as "2048" and read back as that string.
        values.put(KEY_SIZE, file.getSize()+"");
        values.put(KEY_LINK, file.getLink());
        // The file's progress value is stored in the location column. getAllSelectedFiles passes
        // it back as the last constructor argument.
        values.put(KEY_LOCATION, file.getProgressValue());
 
        // Inserting Row
        db.insert(TABLE_FILES_SELECTED, null, values);
    }
    
    // Adding transfer file
    public void addTransferFile(SAFile file) {
        // Unlike addSelectedFile, path and filename are stored with their apostrophes unchanged.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PATH, file.getPath()); 
        values.put(KEY_FILENAME, file.getFileName());
        values.put(KEY_IMAGE_RESOURCE, file.getImageResource());
        values.put(KEY_TYPE, file.getType());
        values.put(KEY_SIZE, file.getSize()+"");
        values.put(KEY_LINK, file.getLink());
        // The progress column holds getProgressValue as an integer, and it is read back from
        // position 7.
        values.put(KEY_PROGRESS, file.getProgressValue());
        // Inserting Row
        db.insert(TABLE_FILES_TRANSFER, null, values);
    }
    
    //update transfer file
    public int updateTransferFile(SAFile file) {
        // Overwrites every column of the transfer-file rows that have this file's filename.
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_PATH, file.getPath()); 
        values.put(KEY_FILENAME, file.getFileName());
        values.put(KEY_IMAGE_RESOURCE, file.getImageResource());
        values.put(KEY_TYPE, file.getType());
        values.put(KEY_SIZE, file.getSize()+"");
        values.put(KEY_LINK, file.getLink());
        values.put(KEY_PROGRESS, file.getProgressValue());
        
        // updating row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // Matching uses LIKE on the filename, so every row with a case-insensitively equal name is
        // updated, and % or _ in the name act as wildcards.
        int result = db.update(TABLE_FILES_TRANSFER, values, KEY_FILENAME + " LIKE ?",
                new String[] { String.valueOf(file.getFileName()) });
        return result;
    }
 
    // Getting All files
    public List<YooFileUpload> getAllFiles() {
        // Returns every upload row in stored order, or an empty list if the table is empty.
        List<YooFileUpload> filesList = new ArrayList<YooFileUpload>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILES_UPLOAD;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to file list
        if (cursor.moveToFirst()) {
            do {
            	// The constructor arguments follow the upload table positions 0 to 9, with
            	// lastmodifieddate read as a long.
            	YooFileUpload yooFile = new YooFileUpload(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
            			cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getInt(8), cursor.getInt(9));
                // Adding files to list
            	filesList.add(yooFile);
            } while (cursor.moveToNext());
        }
        cursor.close();
 
        // return file list
        return filesList;
    }
    
    // Getting All download files
    public List<YooFileDownload> getAllDownloadFiles() {
        // Returns every queued download, or an empty list if there are none.
        List<YooFileDownload> filesList = new ArrayList<YooFileDownload>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILES_DOWNLOAD;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to file list
        if (cursor.moveToFirst()) {
            do {
            	// Builds each download from id (0), key (3), total size (1) as a long and rank
            	// (2).
            	YooFileDownload yooFile = new YooFileDownload(cursor.getInt(0), cursor.getString(3), cursor.getLong(1), cursor.getInt(2));
                // Adding files to list
            	filesList.add(yooFile);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return file list
        return filesList;
    }
    
    // Getting All selected files
    public List<SAFile> getAllSelectedFiles() {
        // Restores stored selected files, turning each !@#$% back into an apostrophe.
        List<SAFile> filesList = new ArrayList<SAFile>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILES_SELECTED;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to file list
        if (cursor.moveToFirst()) {
            do {
            	// The filename (2) and path (1) have the marker turned back into an apostrophe.
            	// Size (4) stays a string, the second argument is always false, and location (7)
            	// becomes the final argument.
            	SAFile file = new SAFile(cursor.getString(2).replace("!@#$%", "'"), false, cursor.getString(1).replace("!@#$%", "'"), cursor.getString(4), cursor.getInt(3), cursor.getString(5), cursor.getString(6), cursor.getInt(7));
                // Adding files to list
            	filesList.add(file);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return file list
        return filesList;
    }
    
    // Getting All transfer files
    public List<SAFile> getAllTransferFiles() {
        // Reads transfer files with no marker reversal, since addTransferFile stores names
        // unchanged.
        List<SAFile> filesList = new ArrayList<SAFile>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILES_TRANSFER;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // looping through all rows and adding to file list
        if (cursor.moveToFirst()) {
            do {
            	// The order matches getAllSelectedFiles, except that position 7 here holds
            	// progress.
            	SAFile file = new SAFile(cursor.getString(2), false, cursor.getString(1), cursor.getString(4), cursor.getInt(3), 
            			cursor.getString(5), cursor.getString(6), cursor.getInt(7));
                // Adding files to list
            	filesList.add(file);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return file list
        return filesList;
    }
    
    //check selected file
    public int checkSelectedFile(String path, int type) {
        // Counts selected files with this path and type.
        SQLiteDatabase db = this.getWritableDatabase();
        
        String path1 = path;
        // The same apostrophe-to-marker change as addSelectedFile is applied, so "/a/Bob's.pdf" is
        // searched as "/a/Bob!@#$%s.pdf".
        if(path1.contains("'")){
        	path1 = path1.replace("'", "!@#$%");
        }
        // The path sits inside a quoted literal and the type is concatenated as a number. Under
        // LIKE, the % inside the marker acts as a wildcard as well.
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_FILES_SELECTED + " WHERE "+KEY_PATH+ " LIKE '"+path1+ "' AND " + KEY_TYPE + " = "+type;
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    // Deleting single file
    public void deleteFile(int uid) {
        // Deletes one upload row by its primary key id, the value getUID returns.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FILES_UPLOAD, KEY_ID + " = ?",
                new String[] { String.valueOf(uid) });
    }
    
    // Deleting single download file
    public void deleteFileDownloadForUUID(String key) {
        // Deletes every download row whose key equals the given UUID exactly.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FILES_DOWNLOAD, KEY_KEY + " = ?", new String[] { key });
    }
    
    // Deleting single selected file
    public void deleteSelectedFile(String path, int type) {
        // Uses = rather than LIKE, so the path must equal the stored text exactly once the
        // apostrophe is turned into the marker.
        SQLiteDatabase db = this.getWritableDatabase();
        // The raw path and type are logged before the delete, and the affected row count is logged
        // after it.
        YSApplication.logmsg("delete_info", path+" "+type);
        int affected = db.delete(TABLE_FILES_SELECTED, KEY_PATH + " = ? AND " + KEY_TYPE + " = ?",
                new String[] { path.replace("'", "!@#$%"), String.valueOf(type) });
        YSApplication.logmsg("affected", String.valueOf(affected));
    }
    
    // Deleting single transfer file
    public void deleteTransferFile(String filename) {
        // Deletes every transfer-file row whose filename matches as a LIKE pattern.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FILES_TRANSFER, KEY_FILENAME + " LIKE ?",
               new String[] { String.valueOf(filename) });
    }
    
    //delete all transfer files
    public void deleteAllTransferFiles() {
    	// Passing null for the where clause deletes all rows but keeps the table.
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.delete(TABLE_FILES_TRANSFER, null, null);
    }
 
    // Updating single file
    public int updateFile(YooFileUpload yooFile) {
        // Rewrites all upload columns for the row whose id equals getUID. Returns the number of
        // rows changed.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PATH, yooFile.getPath());
        values.put(KEY_UUID, yooFile.getUUID());
        values.put(KEY_UPLOADID, yooFile.getUploadId());
        values.put(KEY_LASTMODIFDATE, yooFile.getLastModifiedDate());
        values.put(KEY_INITSTATUS, yooFile.getInitStatus());
        values.put(KEY_COMPLETESTATUS, yooFile.getCompleteStatus());
        values.put(KEY_ABORTSTATUS, yooFile.getAbortStatus());
        values.put(KEY_WILLCOMPLETE, yooFile.getWillComplete());
        values.put(KEY_WILLABORT, yooFile.getWillAbort());
 
        // updating row
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The id itself is not in values, so the primary key is never changed by an update.
        int result = db.update(TABLE_FILES_UPLOAD, values, KEY_ID + " = ?",
                new String[] { String.valueOf(yooFile.getUID()) });
        return result;
    }
    
    // Getting single file for its path
    public YooFileUpload getFileForPath(String path) {
    	// Returns the first upload row with exactly this path. The result's path comes from the
    	// argument, not the column.
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FILES_UPLOAD, new String[] { KEY_ID,
        		KEY_PATH, KEY_UUID, KEY_UPLOADID, KEY_LASTMODIFDATE, KEY_INITSTATUS,
        		KEY_COMPLETESTATUS, KEY_ABORTSTATUS, KEY_WILLCOMPLETE, KEY_WILLABORT }, KEY_PATH + "=?",
                new String[] { path }, null, null, null, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // The result of moveToFirst is not checked, so an unknown path makes the getInt below
        // throw CursorIndexOutOfBoundsException.
        if (cursor != null)
            cursor.moveToFirst();
        YooFileUpload yooFile = new YooFileUpload(cursor.getInt(0),path,cursor.getString(2),cursor.getString(3),
    			cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getInt(8), cursor.getInt(9));
        cursor.close();
        return yooFile;
    }
    
    // Getting single file for its uuid
    public YooFileUpload getFileForUuid(String uuid) {
    	// Same lookup by uuid. If the uuid is absent, it throws the same way as getFileForPath.
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FILES_UPLOAD, new String[] { KEY_ID,
        		KEY_PATH, KEY_UUID, KEY_UPLOADID, KEY_LASTMODIFDATE, KEY_INITSTATUS,
        		KEY_COMPLETESTATUS, KEY_ABORTSTATUS, KEY_WILLCOMPLETE, KEY_WILLABORT }, KEY_UUID + "=?",
                new String[] { uuid }, null, null, null, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        if (cursor != null)
            cursor.moveToFirst();
        YooFileUpload yooFile = new YooFileUpload(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
    			cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getInt(8), cursor.getInt(9));
        cursor.close();
        return yooFile;
    }
    
    // Getting single file for its uploadid
    public YooFileUpload getFileForUploadId(String uploadId) {
    	// Same lookup by uploadid. If the uploadid is absent, it throws the same way as
    	// getFileForPath.
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FILES_UPLOAD, new String[] { KEY_ID,
        		KEY_PATH, KEY_UUID, KEY_UPLOADID, KEY_LASTMODIFDATE, KEY_INITSTATUS,
        		KEY_COMPLETESTATUS, KEY_ABORTSTATUS, KEY_WILLCOMPLETE, KEY_WILLABORT }, KEY_UPLOADID + "=?",
                new String[] { uploadId }, null, null, null, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        if (cursor != null)
            cursor.moveToFirst();
        YooFileUpload yooFile = new YooFileUpload(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
    			cursor.getLong(4),cursor.getInt(5),cursor.getInt(6),cursor.getInt(7),cursor.getInt(8), cursor.getInt(9));
        cursor.close();
        return yooFile;
    }
 
    // Getting files Count
    public int getFilesCount() {
        // Counts upload rows by selecting them all and asking the cursor for its row count, rather
        // than using COUNT(*).
        String countQuery = "SELECT  * FROM " + TABLE_FILES_UPLOAD;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        // getCount returns 0 for an empty table, so no moveToFirst is needed before it.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    //delete all upload files
    public void deleteFilesTable() {
    	// Empties the upload table and keeps its structure.
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.delete(TABLE_FILES_UPLOAD, null, null);
    }
    
    //checking for DEVICE ID && TYPE
    public int checkDeviceWithType(int deviceId, int type) {
        // Counts rows with both this device id and this type. addDevice can be guarded with it to
        // avoid a duplicate per type.
        SQLiteDatabase db = this.getWritableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_DEVICES + " WHERE "+KEY_DEVICEID + " = " + deviceId + " AND "+KEY_TYPE + " = "+type ;
        Cursor c = db.rawQuery(countQuery, null);
        if(!db.isOpen()){
        	db = this.getWritableDatabase();
        }
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }
    
    //method to replace ' symbol with a space; null becomes an empty string
    private String replaceGil(String string){
    	// A null input gives an empty string, so the callers never store or query a null name.
    	if(string == null){
    		return "";
    	}else{
    		// replaceAll treats its pattern as a regex, but an apostrophe has no special meaning
    		// there. For example, "D'Arcy O'Hara" becomes "D Arcy O Hara".
    		return string.replaceAll("'", " ");
    	}
    	
    }
}
