/*
 * Activates this device with a code the user types, then runs a chain of background tasks that
 * pulls the account's data into local storage and, for a main device, uploads the phone's address
 * book. ActivateAsyncTask sends the code; on success it saves the reply as user data, sets the
 * shared sync flag in YSApplication and starts either the device listing (main device) or the
 * contact listing, then opens the manager screen and finishes. Each later task starts its
 * successor from onPostExecute, so they run one after another and share the currentPage counter.
 * The device listing can go on to read the address book, which leads to a paged upload. The sync
 * flag is cleared when a request returns nothing, when the contact listing finishes and when the
 * upload finishes.
 */
package com.priterex.norrezo.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.Util;
import com.crashlytics.android.Crashlytics;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSPhoneItem;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.MyDevice;
import com.norrezo.dao.MyDeviceDao;
import com.norrezo.http.RestClientV1;
import com.norrezo.interfaces.NotificationListener;
import com.norrezo.widget.TypefaceSpan;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * While in the foreground the activity is also the application-wide notification listener, so
 * pushed messages appear as alerts on this screen.
 */
public class YSActivateActivity extends Activity implements View.OnClickListener, NotificationListener {

	/************************************************************************************
	 * Constants 																		*
	 ************************************************************************************/
	private final int PER_PAGE = 15;
	
	/************************************************************************************
	 * Vars																				*
	 ************************************************************************************/
	private int type;
	/**
	 * Page counter shared by the chained tasks, sent with PER_PAGE (15) as the page size. Listing
	 * starts at 1 (set in onCreate), RetreiveContacts resets it to 0 for the upload, and each task
	 * advances it before starting its successor.
	 */
	private int currentPage = 0;
	
	/************************************************************************************
	 * Objects																			*
	 ************************************************************************************/
	private EditText activateEdit;
	private Button activateButton;
	private Context mContext;
	private RestClientV1 mRestClient;
	/**
	 * Set from the activation reply; it keeps its earlier value, false at first, when the reply
	 * cannot be parsed.
	 */
	private boolean main;
	/**
	 * Read only by the contact listing; the device listing and the upload take the token from
	 * YSApplication.userData instead.
	 */
	private String accessToken;
	/**
	 * Contacts to upload: filled while the address book is read, then replaced by getAllContacts
	 * with each contact's phone list attached as JSON.
	 */
	private List<YSContacts> contactList;
	private ProgressBar progBar;
	
	/************************************************************************************
	 * Database object																	*
	 ************************************************************************************/
	DaoMaster daoMaster;
	DaoSession daoSession;
	MyDeviceDao mydeviceDao;
	SQLiteDatabase db;
	/**
	 * Rebuilt before each lookup in ListDevicesAsyncTask, because where() adds to the conditions
	 * already on a builder.
	 */
	QueryBuilder<MyDevice> qb;
	
	/**
	 * Orders contacts by their phone number string; sortCompare orders them by lowercased name.
	 */
	Comparator<YSContacts> phoneComparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmreg);
		
		SpannableString s = new SpannableString(getString(R.string.activate_account));
		s.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);
		
		// 0 when the extra is missing; onBackPressed uses it to choose the screen to return to.
		type = getIntent().getIntExtra("type", 0);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
				
		activateEdit = (EditText)findViewById(R.id.confirmRegEdit);
		activateButton = (Button)findViewById(R.id.confirmButton);
		progBar = (ProgressBar)findViewById(R.id.progressBar);
		
		activateButton.setOnClickListener(this);
		
		TextView txt1 = (TextView)findViewById(R.id.textView);
		txt1.setTypeface(YSApplication.fontHelveticaBold);
		
		TextView txt2 = (TextView)findViewById(R.id.infoText);
		txt2.setTypeface(YSApplication.fontHelvetica);
		
		activateEdit.setTypeface(YSApplication.fontHelvetica);
		activateButton.setTypeface(YSApplication.fontHelvetica);
		
		mContext = this;
		
		//create comparator
		phoneComparator = new Comparator<YSContacts>() {
			
			@Override
			public int compare(YSContacts o1, YSContacts o2) {
				return o1.getPhoneNumber().compareTo(o2.getPhoneNumber());
			}
		};
		
		sortCompare = new Comparator<YSContacts>() {
			
			@Override
			public int compare(YSContacts lhs, YSContacts rhs) {
				
				// Lowercasing makes the order case-insensitive, e.g. "alice" sorts before "Bob".
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		};
		
		// Server listing pages are requested from 1.
		currentPage = 1;
		
		//Get database
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "transferfiles-db", null);
		// Opens the greenDAO store named transferfiles-db, which ListDevicesAsyncTask fills with
		// confirmed devices; it is separate from the DatabaseHandler kept in YSApplication.db.
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mydeviceDao = daoSession.getMyDeviceDao();
		qb = mydeviceDao.queryBuilder();
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Registered only between onResume and onPause, so messages arriving while the screen is
		// hidden do not reach it.
		YSApplication.notificationListener = this;
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		YSApplication.notificationListener = null;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.confirmButton:
			InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(activateEdit.getApplicationWindowToken(), 0);
			// The typed code is read from the text field inside doInBackground; every tap starts
			// another request.
			ActivateAsyncTask activateAsyncTask = new ActivateAsyncTask();
			activateAsyncTask.execute();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		
		// super is not called, so back does not simply close this screen: type 0 opens the
		// register screen, any other type the attach screen.
		if(type == 0){
			Intent registerIntent = new Intent(this, YSRegisterActivity.class);
			startActivity(registerIntent);
		}else{
			Intent attachIntent = new Intent(this, YSAttachActivity.class);
			startActivity(attachIntent);
		}
	}

	/**
	 * Sends the code with the device id and turns a successful reply into stored user data and the
	 * first sync step.
	 */
	private class ActivateAsyncTask extends AsyncTask<Void, Void, String>{
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Writes the activity-wide client, which SyncContactsAsyncTask later replaces; the two
			// listing tasks use their own.
			mRestClient = new RestClientV1(mContext, ((YSApplication)mContext.getApplicationContext()).getVersion());
			progBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String result = null;
			
			try {
	
				// Any exception leaves result null, and onPostExecute then only hides the progress
				// bar without showing a message.
				result = mRestClient.activateDevice(YSApplication.deviceId, activateEdit.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);

			progBar.setVisibility(View.INVISIBLE);
			
			if (result != null) {
				
				// the response carries the access token, so its content is not logged
				YSApplication.logmsg("ACTIVATE_RESULT", "received");
				
				accessToken = "";
				
				try {
					
					JSONObject jsonObject = new JSONObject(result);
					
					// An error reply shows its message and code in an alert and returns here, so
					// nothing is saved and the screen stays open for another try.
					if(jsonObject.has("error_code")){
						
						Util.displayAlertWithTitle(mContext, jsonObject.getString("message"), "Error "+jsonObject.getString("error_code"), true);
						return;
					}
					
					main = jsonObject.getBoolean("main");
					accessToken = jsonObject.getString("access_token");
				
				} catch (JSONException e) {
					// After a parse failure the raw reply is still saved below, accessToken stays
					// empty and main keeps its earlier value.
					e.printStackTrace();
				}
				
				// The whole reply is saved as user_data before initUserData runs; the later tasks
				// read their token through YSApplication.userData.
				YSApplication.SavePreferences("user_data", result);
				YSApplication.initUserData();
				// Marks the first sync as running; ListDevicesAsyncTask checks this flag to decide
				// whether to go on to the address book.
				YSApplication.isSyncRunning = true;
				
				// A main device lists devices, then reads and uploads contacts; any other device
				// lists the server's contacts and then its devices.
				if(main){
					
					ListDevicesAsyncTask listDevicesAsyncTask = new ListDevicesAsyncTask();
					listDevicesAsyncTask.execute();
				}else{
					
					ListContactsAsyncTask listContactsAsyncTask = new ListContactsAsyncTask();
					listContactsAsyncTask.execute();
				}
				
				Intent launchIntent = new Intent(mContext, YSManagerActivity.class);
				startActivity(launchIntent);
				
				// The started task keeps running after finish(), using this activity as its outer
				// instance for context, fields and the progress bar.
				finish();
			}
		}
	}
	
	
	/**
	 * The id is not used; each message is shown in an alert with no title.
	 */
	@Override
	public void onNotification(int id, String msg) {
		
		Util.displayAlertNoTitle(mContext, msg, true);
	}
	
	/**
	 * Pages through the server's contact list, storing each contact, its phone numbers and its
	 * confirmed devices through the DatabaseHandler, then hands over to the device listing.
	 */
	private class ListContactsAsyncTask extends AsyncTask<Void, Void, String>{
		
		/**
		 * Shadows the activity-wide client, so these requests use a client created in this task's
		 * onPreExecute.
		 */
		private RestClientV1 mRestClient;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			mRestClient = new RestClientV1(mContext, ((YSApplication)mContext.getApplicationContext()).getVersion());
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String result = null;
			
			try {
	
				// Requests page currentPage of PER_PAGE entries with the token taken from the
				// activation reply.
				result = mRestClient.listContacts(accessToken, "", currentPage, PER_PAGE, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			if(result != null){
				
				YSApplication.logmsg("CONCTATS", result);
				
				try {
					
					JSONArray jsonArray = new JSONArray(result);
					
					for(int i = 0; i < jsonArray.length(); i++){
						
						// An entry without a devices array throws here, which stops the whole
						// listing through the catch below and clears the sync flag.
						JSONArray jsonArrayDevices = jsonArray.getJSONObject(i).getJSONArray("devices");
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						YSContacts contact = new YSContacts(jsonObject.getInt("id"), jsonObject.getString("first_name"), jsonObject.getString("last_name"),
								jsonObject.getString("middle_name"), jsonObject.getString("organization"), jsonObject.getString("email"),
								"", false, "", jsonObject.getInt("internal_contact_id"), jsonObject.getString("phone_numbers"));
						
						// True when the server lists any device for the contact, confirmed or not.
						contact.setHasDevice( jsonArrayDevices.length() > 0 ? true : false );
						
						YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
						
						JSONArray phoneJSONArray = jsonArray.getJSONObject(i).getJSONArray("phone_numbers");
						
						for(int l = 0; l < phoneJSONArray.length(); l++){
							
							// A phone number is stored once per internal contact id, so the same
							// number seen again on a later page is skipped.
							if (YSApplication.db.checkPhoneItem(contact.getInternalContactId(), phoneJSONArray.getJSONObject(l).getString("phone")) == 0) {

								YSApplication.db.addPhoneItem(contact.getFirstName() + " " + contact.getLastName(),
										phoneJSONArray.getJSONObject(l).getString("phone"), contact.getInternalContactId());
							}
						}
						
						if(jsonArrayDevices.length() > 0){
							
							for(int j = 0; j < jsonArrayDevices.length(); j++){
								
								JSONObject jsonObjectDevices = jsonArrayDevices.getJSONObject(j);
								// The last argument is true for every device listed under a
								// contact, while the device listing reads it from the public
								// field.
								YSUser user = new YSUser(jsonObjectDevices.getInt("id"), jsonObjectDevices.getInt("user_id"), jsonObjectDevices.getString("name"),
										jsonObjectDevices.getString("model"), jsonObjectDevices.getString("system_version"), jsonObjectDevices.getString("os_type"),
										"", jsonObjectDevices.getBoolean("main"), jsonObjectDevices.getBoolean("confirmed"),
										true);
								
								user.internalContactId = contact.getInternalContactId();
								
								// Only confirmed devices are stored; the row for the device id is
								// deleted first, so the add acts as a replace.
								if( user.isConfirmed() ){
									
									if( YSApplication.db.checkPhoneItem(user.internalContactId, user.getPhone()) > 0 ){
										
										YSApplication.db.deleteDevice(user.getDeviceId());
										YSApplication.db.addDevice(user, 1, contact.getInternalContactId());
									}else{
										
										YSApplication.db.deleteDevice(user.getDeviceId());
										YSApplication.db.addDevice(user, 1, contact.getInternalContactId());
									}
								}
							}
						}
						
						// Updates the contact when its internal id is already stored, otherwise
						// inserts it.
						if( YSApplication.db.checkContact(contact.getInternalContactId()) > 0 ){
							
							YSApplication.db.updateContact(contact);
						}else{
							
							YSApplication.db.addContact(contact);
						}
					}
					
					YSApplication.syncListUpdate(0);
					
					// A page with fewer than 5 entries ends the listing: 15 entries fetch the next
					// page, 3 entries stop. With 15 per page, a last page of 7 entries still asks
					// for one more page, which comes back empty and stops.
					if(jsonArray.length() < 5){
						
						Calendar cal = Calendar.getInstance();  
						SimpleDateFormat sdf1;
						sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						
						// The saved timestamp is moved back by getTimeZoneDifferenceValue hours
						// plus two minutes, e.g. a value of 3 turns 12:00:00 into 08:58:00, then
						// formatted as yyyy-MM-dd'T'HH:mm:ss.
						cal.add( Calendar.HOUR,  YSApplication.getTimeZoneDifferenceValue() * -1 );
						cal.add( Calendar.MINUTE, -2 );
						
						Date date = cal.getTime();
						String date2 = sdf1.format(date);
						YSApplication.logmsg("TIMESTAMP", date2);
						
						YSApplication.SavePreferences("timestamp_yo", date2);
						
						// Clearing the flag before the device listing makes that listing end with
						// syncUpdate instead of reading the address book.
						YSApplication.isSyncRunning = false;
						YSApplication.syncUpdate(0);
						
						// The device listing starts again from page 1.
						currentPage = 1;
						
						ListDevicesAsyncTask listDevices = new ListDevicesAsyncTask();
						listDevices.execute();
					}else{
						
						currentPage++;
						
						ListContactsAsyncTask listContactsAsyncTask = new ListContactsAsyncTask();
						listContactsAsyncTask.execute();
					}
					
				} catch (JSONException e) {
					// A parse failure stops paging at this page and ends the sync.
					e.printStackTrace();
					YSApplication.isSyncRunning = false;
				}
			}else{
				
				// A failed request ends the first sync, so a later one may start.
				YSApplication.isSyncRunning = false;
			}
		}
	}
	
	/**
	 * Pages through the account's devices, keeping confirmed ones both in the greenDAO store and
	 * through the DatabaseHandler, then either reads the address book or ends the sync.
	 */
	private class ListDevicesAsyncTask extends AsyncTask<Void, Void, String>{
		
		private RestClientV1 mRestClient;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mRestClient = new RestClientV1(mContext, ((YSApplication)mContext.getApplicationContext()).getVersion());
			// Called before doInBackground so the request reads the access token from the current
			// YSApplication.userData.
			YSApplication.initUserData();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String result = null;
			
			try {
				
				result = mRestClient.listDevices(YSApplication.userData.getAccessToken(), currentPage, PER_PAGE);
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result != null){
				
				YSApplication.logmsg("DEVICES", result);
				YSApplication.logmsg("counter", String.valueOf(currentPage + " "));
				
				try {
					
					JSONArray jsonArray = new JSONArray(result);
					
					for( int i = 0; i < jsonArray.length(); i++ ){
						
						YSUser user = new YSUser(jsonArray.getJSONObject(i).getInt("id"), jsonArray.getJSONObject(i).getInt("user_id"), jsonArray.getJSONObject(i).getString("name"),
								jsonArray.getJSONObject(i).getString("model"), jsonArray.getJSONObject(i).getString("system_version"), jsonArray.getJSONObject(i).getString("os_type"),
								"", jsonArray.getJSONObject(i).getBoolean("main"), jsonArray.getJSONObject(i).getBoolean("confirmed"), 
								jsonArray.getJSONObject(i).getBoolean("public"));
						
						// The same JSON entry also feeds a MyDevice, with booleans mapped to 1 or
						// 0 and the server id passed in two positions.
						MyDevice device = new MyDevice(jsonArray.getJSONObject(i).getLong("id"), jsonArray.getJSONObject(i).getString("name"), jsonArray.getJSONObject(i).getString("model"), 
								jsonArray.getJSONObject(i).getInt("id"), jsonArray.getJSONObject(i).getString("system_version"), jsonArray.getJSONObject(i).getString("os_type"),
								jsonArray.getJSONObject(i).getBoolean("public") ? 1 : 0, jsonArray.getJSONObject(i).getInt("user_id"), "", jsonArray.getJSONObject(i).getBoolean("main") ? 1 : 0,
								jsonArray.getJSONObject(i).getBoolean("confirmed") ? 1 : 0, -1, "");
						
						if(device.getConfirmed() == 1){
							
							// A fresh builder per device; reusing one would AND this device id
							// with the previous device's condition.
							qb = mydeviceDao.queryBuilder();
							qb.where(MyDeviceDao.Properties.DeviceId.eq(device.getDeviceId()));
							List<MyDevice> l = qb.list();
							// Inserts when no row has this device id, otherwise updates the
							// existing one.
							if(l == null || l.size() <= 0){
								
								mydeviceDao.insert(device);
							}else{
								
								mydeviceDao.update(device);
							}
						}
						
						if(user.isConfirmed()){
							
							if(YSApplication.db == null){
								
								YSApplication.db = new DatabaseHandler(mContext);
							}
							
							// Only a checkDevice count of exactly 1 leads to an update; any other
							// count adds the device with 0 and -1, unlike the 1 and the contact id
							// used for contact devices.
							if (YSApplication.db.checkDevice(user.getDeviceId()) == 1) {

								YSApplication.db.updateDevice(user);
							} else {

								YSApplication.db.addDevice(user, 0, -1);
							}
						}
					}
					
					// Same end rule as the contact listing: a page with fewer than 5 entries is
					// taken as the last.
					if(jsonArray.length() < 5){
						
						YSApplication.logmsg("RETREIVE", "retreive");
						YSApplication.onUpdateDevice(0);
						
						// True only on the main-device path, because the contact listing clears
						// the flag before starting this task.
						if(YSApplication.isSyncRunning){
							
							RetreiveContacts retreiveTask = new RetreiveContacts();
							retreiveTask.execute();
						}else{
							
							YSApplication.syncUpdate(0);
						}
					}else{
						
						currentPage++;
						
						ListDevicesAsyncTask listDevicesAsyncTask = new ListDevicesAsyncTask();
						listDevicesAsyncTask.execute();
					}
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					YSApplication.isSyncRunning = false;
				}
			}else{
				
				// A failed request ends the first sync, so a later one may start.
				YSApplication.isSyncRunning = false;
			}
		}
	}
	
	/**
	 * Reads the phone's address book into the DatabaseHandler, then builds the upload list from
	 * getAllContacts with each contact's numbers as JSON, and starts the upload for a main
	 * account.
	 */
	private class RetreiveContacts extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			contactList = new ArrayList<YSContacts>();
			// The upload counts pages from 0.
			currentPage = 0;
			YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
		}
		
		@Override
		protected String doInBackground(String... params) {
			ContentResolver cr = getContentResolver();
			final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			Cursor nameCur = null, emailCur = null, pCur = null;

			String result = "ok";

			try {

				// A null cursor throws here and is handled as an error by the catch below.
				if (cur.getCount() > 0) {

					while (cur.moveToNext()) {

						String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
						String mName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String email = "";
						String mFirstName = "";
						String mMiddleName = "";
						String mLastName = "";

						if (mName != null) {

							// The first space-separated word becomes the first name and the rest
							// the last name, each word followed by a space, e.g. "Ann Marie Lee"
							// gives "Ann" and "Marie Lee ".
							String[] arr = mName.split("\\ ");

							if(arr.length > 1){
								
								mFirstName = arr[0];
								mLastName = "";
								for(int i = 1; i < arr.length; i++){
									
									mLastName += arr[i] + " ";
								}
							}else{
								mFirstName = mName;
							}
						} else {

							mName = "No name - just for test";
							mFirstName = "No name - just for test";
						}

						// Only structured-name rows of this contact match, so MIDDLE_NAME is read
						// from the right kind of data row.
						String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = " + contactId;
						String[] params1 = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

						nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params1, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

						// When several rows match, the last middle name wins; the email loop below
						// keeps the last address the same way.
						while (nameCur.moveToNext()) {

							mMiddleName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
						}

						nameCur.close();

						emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
						while (emailCur.moveToNext()) {

							
							email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						}
						emailCur.close();

						int hasPhoneNumbers = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

						if (hasPhoneNumbers > 0) {

							pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
							int idx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							String mPhone = "";
							
							while ( pCur.moveToNext() ) {

								mPhone = pCur.getString( idx );
								
								// Keeps only digits and '+', e.g. "+1 (555) 010-2030" becomes
								// "+15550102030".
								StringBuilder strBuilder = new StringBuilder();
								
								for(int i = 0; i < mPhone.length(); i++){
									
									if(Character.isDigit(mPhone.charAt(i))){
										
										strBuilder.append(mPhone.charAt(i));
									}else if(mPhone.charAt(i) == '+'){
										
										strBuilder.append(mPhone.charAt(i));
									}
								}
								
								mPhone = strBuilder.toString();
								
								// The provider's contact id becomes the internal contact id; the
								// server id stays 0 until the upload reply sets it.
								YSContacts contact = new YSContacts(0, mFirstName, mLastName.equals("null") ? "" : mLastName, mMiddleName, "", email, mPhone, false, mName, Integer.parseInt(contactId), "");
								
								// Numbers with fewer than 5 kept characters are skipped, e.g.
								// "112", and the next number of the contact is read.
								if( hasLetter(mPhone) || mPhone.length() < 5 ){
									continue;
								}
								
								if (contactList.size() > 1) {
									
									Collections.sort(contactList, phoneComparator);
								}
								
								// Up to five tries: the first try that does not throw adds the
								// contact only when checkContactForPhoneId and checkContactForName
								// both return 0, then leaves the loop; exceptions are logged and
								// the try repeats.
								for(int i = 0; i < 5; i++){
									
									try {
										
										if( (YSApplication.db == null) ){
											
											YSApplication.db = new DatabaseHandler(mContext);
										}
										
										if( YSApplication.db.checkContactForPhoneId(contact) == 0 && YSApplication.db.checkContactForName(contact) == 0 ){
											
											YSApplication.db.addContact(contact);
											break;
										}else{
											
											break;
										}
										
									} catch (Exception e) {
										
										Crashlytics.logException(e);
									}
								}
								
								String phone = mPhone;

								YSApplication.logmsg("CONTACT_INFO", contact.getFirstName() + " " + contact.getLastName() + " "
										+ contact.getPhoneNumber());
								
								// Same five-try pattern for the phone item; the contact joins
								// contactList only when its number is new both for its internal id
								// and for its full name.
								for(int i = 0; i < 5; i++){
									
									try {
										
										if(YSApplication.db == null){
											
											YSApplication.db = new DatabaseHandler(mContext);
										}
										
										if (YSApplication.db.checkPhoneItem(contact.getInternalContactId(), contact.getPhoneNumber()) == 0
												&& YSApplication.db.checkPhoneItemForName(contact.getFirstName() + " " + contact.getLastName(),
														phone) == 0) {

											YSApplication.db.addPhoneItem(contact.getFirstName() + " " + contact.getLastName(),
													contact.getPhoneNumber(), contact.getInternalContactId());

											contactList.add(contact);
										}
										
										break;
									
									} catch (Exception e) {
										
										Crashlytics.logException(e);
									}
								}
							}
							pCur.close();
						}

					}
				}

			} catch (Exception e) {

				// Any failure in reading the address book yields "error". onPostExecute then
				// ends the sync without an upload.
				result = "error";
				e.printStackTrace();
				Crashlytics.logException(e);
				// Closes what the failing contact left open; a closed cursor is left as it is.
				if (nameCur != null) nameCur.close();
				if (emailCur != null) emailCur.close();
				if (pCur != null) pCur.close();
			}
			// The main cursor is closed after both the normal and the error path.
			if (cur != null) cur.close();

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// result is never null here, since doInBackground returns either ok or error.
			if(!result.equals("error")){
				
				// Replaces the list gathered above with getAllContacts, sorted by lowercased name,
				// so the upload takes what the handler returns rather than only this read.
				contactList = YSApplication.db.getAllContacts();
				
				//sort list by name
				Collections.sort(contactList, sortCompare);
				
				if(YSApplication.db != null){
					
					YSApplication.db.close();
					YSApplication.db = null;
					YSApplication.db = new DatabaseHandler(mContext);
				}
				
				for(int i = 0; i < contactList.size(); i++){

					List<YSPhoneItem> phoneList = new ArrayList<YSPhoneItem>();
					JSONObject jsonObject = new JSONObject();
					// Up to five tries per contact, each reopening the handler first; if every try
					// throws, the contact keeps an empty phone list and gets "{}".
					for(int a = 0; a < 5; a++){
						
						try {
							
							if(YSApplication.db != null){
								
								YSApplication.db.close();
								
								YSApplication.db = null;
								
								YSApplication.db = new DatabaseHandler(mContext);
							}
							phoneList = YSApplication.db.getPhoneItemListForInternalId( contactList.get(i).getInternalContactId());
							break;
						} catch (Exception e) {
							
							continue;
						}
					}
					
					for(int l = 0; l < phoneList.size(); l++){
						
						try {
							
							JSONObject jsonObjectPhoneNumbers = new JSONObject();
							
							jsonObjectPhoneNumbers.put("phone", phoneList.get(l).getPhone());
							
							// Numbers are keyed by their position as strings, e.g. two numbers
							// give {"0":{"phone":"+111"},"1":{"phone":"+222"}}.
							jsonObject.put(l +"", jsonObjectPhoneNumbers);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					contactList.get(i).setPhoneNumberList(jsonObject.toString());
				}
				
				// Only a main account starts the upload; otherwise the task ends here and leaves
				// the sync flag as it is.
				if(YSApplication.userData.isMain()){

					SyncContactsAsyncTask syncContactsAsyncTask = new SyncContactsAsyncTask();
					syncContactsAsyncTask.execute();
				}
				
			}else{

				YSApplication.isSyncRunning = false;
				YSApplication.syncUpdate(0);
			}
		}

		/**
		 * Returns true at the first character Character.isLetter accepts; an empty string gives
		 * false.
		 */
		public boolean hasLetter(String s) {
			Character ch;
			for (int n = 0; n < s.length(); n++) {
				ch = s.charAt(n);
				if (Character.isLetter(ch)) {

					return true;
				}
			}

			return false;
		}
	}
	
	/**
	 * Name comparator assigned in onCreate and used once the address book has been read.
	 */
	Comparator<YSContacts> sortCompare;
	
	/**
	 * Uploads contactList page by page, writes the returned server ids and devices into the stored
	 * contacts, and saves a new sync timestamp once no page is left.
	 */
	private class SyncContactsAsyncTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();

			// Replaces the activity-wide client that ActivateAsyncTask also used.
			mRestClient = new RestClientV1(mContext, ((YSApplication)mContext.getApplicationContext()).getVersion());
			
			YSApplication.initUserData();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String result = null;
			
			try {
				
				// A page is sent while its first index lies inside the list, e.g. 40 contacts with
				// 15 per page go out as pages 0, 1 and 2, and page 3 (45 is not below 40) yields
				// done.
				if(currentPage * PER_PAGE < contactList.size()){
					
					result = mRestClient.syncContacts(YSApplication.userData.getAccessToken(), contactList, currentPage, PER_PAGE);
				}else if((contactList.size() - (currentPage * PER_PAGE)) > 0){
					
					result = mRestClient.syncContacts(YSApplication.userData.getAccessToken(), 
							contactList, currentPage, PER_PAGE);
				}else{
					
					result = "done";
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
				Crashlytics.logException(e);
			}
			
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			if(result != null){
				
				if(result.equals("done")){
					
					progBar.setVisibility(View.INVISIBLE);
					// Ends the sync and saves a timestamp shifted the same way as in the contact
					// listing.
					YSApplication.isSyncRunning = false;
					YSApplication.syncUpdate(0);
					
					Calendar cal = Calendar.getInstance();  
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
					
					cal.add( Calendar.HOUR,  YSApplication.getTimeZoneDifferenceValue() * -1 );
					cal.add( Calendar.MINUTE, -2 );
					
					Date date = cal.getTime();
					String date2 = sdf1.format(date);
					

					YSApplication.SavePreferences("timestamp_yo", date2);
					YSApplication.logmsg("TIMESTAMP", date2);
				}else{
					
					YSApplication.logmsg("RESULT_SYNC", result);
					
					try {
						
						JSONArray jsonArr = new JSONArray(result);
						
						for(int i = 0; i < jsonArr.length(); i++){
							
							JSONObject object = jsonArr.getJSONObject(i);
							JSONArray jsonArray = object.getJSONArray("devices");
							// Each reply entry is matched to a stored contact by
							// internal_contact_id, and the server's id is written into that
							// contact.
							YSContacts contact = YSApplication.db.getContactForInternalContactId(object.getInt("internal_contact_id"));
							contact.setId(object.getInt("id"));
							
							if(jsonArray.length() > 0){
								
								YSApplication.logmsg("HAS_DEVICES", i+"");
								
								contact.setHasDevice(true);
								
								for(int j = 0; j < jsonArray.length(); j++){
									
									JSONObject deviceObject = jsonArray.getJSONObject(j);
									
									YSUser user = new YSUser(deviceObject.getInt("id"), deviceObject.getInt("user_id"), deviceObject.getString("name"), deviceObject.getString("model"), deviceObject.getString("system_version"), 
											deviceObject.getString("os_type"), "", deviceObject.getBoolean("main"), deviceObject.getBoolean("confirmed"), true);
									
									// Every listed device is added with 1 and the contact's
									// internal id, without the confirmed check the contact listing
									// applies.
									YSApplication.db.addDevice(user, 1, contact.getInternalContactId());
								}
							}
							
							YSApplication.db.updateContact(contact);
						}
						
						
					} catch (JSONException e) {
						// A parse failure is logged and the upload still moves on to the next
						// page.
						e.printStackTrace();
						Crashlytics.logException(e);
					}
					
					YSApplication.syncListUpdate(0);
					
					// The next task returns done once its page starts at or past the end of
					// contactList.
					currentPage++;
					
					SyncContactsAsyncTask syncContactsAsyncTask = new SyncContactsAsyncTask();
					syncContactsAsyncTask.execute();
				}
				
			}else{
				
				// A null result means the request threw. The upload stops there and the sync ends,
				// without a new timestamp.
				YSApplication.isSyncRunning = false;
				YSApplication.syncUpdate(0);
			}
		}
	}

}
