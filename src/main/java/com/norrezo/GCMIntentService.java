/*
 * Turns incoming push-message intents into local data updates and status-bar notifications.
 * handleMessage opens a greenDAO session on "transferfiles-db", saves any registration id, and
 * reads the "op_type" extra to pick a sync chain. ListContactsAsyncTask fetches contacts one page
 * per run and starts itself again until a page is short; it then resets currentPage and hands over
 * to ListDevicesAsyncTask, which pages the same way before calling YSApplication.onUpdateDevice.
 * The tasks share currentPage, firstDeviceList, timeStamp and mydeviceDao with the service and
 * write to the static YSApplication.db, so handleMessage must run before any task starts.
 */
package com.norrezo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.priterex.norrezo.activity.YSManagerActivity;
import com.priterex.norrezo.activity.YSSplashActivity;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.MyDevice;
import com.norrezo.dao.MyDeviceDao;
import com.norrezo.http.RestClientV1;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every incoming intent reaches handleMessage through onHandleIntent. The AsyncTasks it starts are
 * merely scheduled there; they are not awaited.
 */
@SuppressWarnings("deprecation")
public class GCMIntentService extends IntentService {
	/**
	 * Extra whose text becomes YSApplication.notifMsg and the notification body.
	 */
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Preference key for the saved id; handleMessage also checks an incoming extra with this same
	 * literal name.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Stored next to the id so getRegistrationId can reject an id that was saved under another
	 * versionCode.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String TAG = "GCM_INFO";
	/**
	 * Reopened on every handled intent; the tasks use whichever session the latest intent opened.
	 */
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	/**
	 * Reassigned for each device lookup in ListDevicesAsyncTask; only the copy made in
	 * handleMessage is unused.
	 */
	private QueryBuilder<MyDevice> qb;
	/**
	 * Page size sent to listContacts and listDevices. Both chains stop paging when a page has
	 * fewer than 5 entries.
	 */
	int PER_PAGE = 30;
	/**
	 * One page counter for both chains. handleMessage sets it to 1, and it is set to 1 again
	 * before device paging follows contact paging.
	 */
	int currentPage;

	/**
	 * Set in handleMessage; ListDevicesAsyncTask dereferences it, so that task needs a prior
	 * handleMessage call.
	 */
	private MyDeviceDao mydeviceDao;

	/**
	 * Constructor naming the worker thread of the service.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		handleMessage(intent);
	}

	/**
	 * Handles logic depending on what type of message was received.
	 * 
	 * @param intent
	 */
	private void handleMessage(Intent intent) {
		// Tasks and sendNotification build their Intents, clients and DatabaseHandlers from
		// mContext, so it must be assigned before they run.
		mContext = this;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GCMIntentService.this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		gcm.getMessageType(intent);
		// Helper, database, session and DAO are created again for each message, before any task
		// can touch mydeviceDao.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "transferfiles-db",
				null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mydeviceDao = daoSession.getMyDeviceDao();

		qb = mydeviceDao.queryBuilder();
		// Kept in a static field so transfer handling and notifications finishing later still see
		// this message.
		YSApplication.notifMsg = intent.getStringExtra(EXTRA_MESSAGE);
		Bundle extras = intent.getExtras();
		// res records the outcome. 0 means no sync op was recognised, so a plain notification is
		// shown. 1 means a sync op was recognised, so no immediate notification appears. 3 means
		// new_transfer, which fetches transfers first. Example: op_type "update" while
		// isSyncRunning is true leaves res at 0.
		int res = 0;
		currentPage = 1;
		if (YSApplication.notifMsg != null) {
			YSApplication.logmsg("NOTIF_MSG", "Msg: " + YSApplication.notifMsg);
		}
		// When a notification carries a registration_id, we save it.
		if (extras.containsKey("registration_id")) {
			// A message carrying a registration id skips every op_type handling below.
			YSApplication.registrationId = extras.getString("registration_id");
			storeRegistrationId(mContext, YSApplication.registrationId);
		}
		else if (!extras.isEmpty()) {
			// The loop acts only on the "op_type" key, so at most one op is processed per message.
			for (String key : extras.keySet()) {
				if (key.equals("op_type")) {
					YSApplication.logmsg("KEY", key+" "+ extras.getString(key));
					// Loads the user data before the null check below, because the tasks need its
					// access token.
					YSApplication.initUserData();
					// While a sync is flagged as running, no task starts and res stays 0, so the
					// message only becomes a notification.
					if (!YSApplication.isSyncRunning) {
						if (YSApplication.userData != null) {
							//get the update
							if (extras.getString(key).equals("update")) {
								res = 1;
								ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
								mListContactsAsyncTask.execute();
							}
							//update the devices from managed devices
							if (extras.getString(key).equals("update_devices")) {
								res = 1;
								// Makes ListDevicesAsyncTask empty the MyDevice table before
								// storing page 1.
								firstDeviceList = true;
								ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
								mListDevicesAsyncTask.execute();
							}
							// "deactivate" runs the same contacts sync as "update".
							if (extras.getString(key).equals("deactivate")) {
								res = 1;
								ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
								mListContactsAsyncTask.execute();
							}
							//receive the transfer
							if (extras.getString(key).equals("new_transfer")) {
								// The transfer fetch waits until after the loop, where res is 3.
								res = 3;
							}
						}
						else {
							if (extras.getString(key).equals("update")) {
								res = 1;
							}
							if (extras.getString(key).equals("update_devices")) {
								res = 1;
							}
							if (extras.getString(key).equals("deactivate")) {
								res = 1;
							}
						}
					}
				}
			}
			if (intent.hasExtra("op_type")){
				// sendNotification later replaces this with "0" or "".
				YSApplication.notifType = intent.getStringExtra("op_type");
			}
			if (res==0)
			{
				YSApplication.onNotification(0, YSApplication.notifMsg);
				sendNotification(YSApplication.notifMsg,0);
			}
			// The tasks run in order: ListTransferAsyncTask posts the nt 3 notification only once
			// the fetch has returned transfers.
			if (res==3)
			{
				ListTransferAsyncTask mListTransferAsyncTask = new ListTransferAsyncTask();
				mListTransferAsyncTask.execute();
			}
			// If notifMsg is null, contains throws and the catch ends handling without a
			// notification.
			try {
				// notification when a contact joins
				if (res!=0 && YSApplication.notifMsg.contains("joined")) {
					sendNotification(YSApplication.notifMsg,0);
				}
				return;
			}
			catch (Exception e) {
				return;
			}
		}
	}

	Context mContext;
	NotificationManager mNotificationManager;
	/**
	 * Set before a device chain starts; ListDevicesAsyncTask reads it once and clears it.
	 */
	public boolean firstDeviceList;
	/**
	 * The contacts timestamp sent with the current request; the JSON-error retry compares it with
	 * "".
	 */
	String timeStamp;

	/**
	 * nt 0 and nt 3 both open YSManagerActivity with CLEAR_TOP. nt 0 sets notifType to "0", while
	 * every other nt sets it to "". Any nt other than 0 or 3 keeps the empty Intent.
	 */
	private void sendNotification(String msg, int nt) {
		Notification note;
		// Android reads this as milliseconds: wait 0, vibrate 1, wait 0, vibrate 1.
		long[] vibrationPattern = {0, 1, 0, 1};
		Intent mainIntent = new Intent();
		try {
			// An empty message posts nothing. A null message throws on equals, and the catch also
			// returns.
			if (msg.equals("") || msg == null) {
				return;
			}
		}
		catch (Exception e) {
			return;
		}
		if (nt==3)
		{
			mainIntent = new Intent(mContext, YSManagerActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}			

		if (nt==0)
		{
			mainIntent = new Intent(mContext, YSManagerActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			YSApplication.notifType="0";
		}
		else
		{
			YSApplication.notifType = "";
		}

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(GCMIntentService.this, 0, mainIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).setWhen(System.currentTimeMillis())
				.setVibrate(vibrationPattern).setAutoCancel(true).setSound(Uri.parse("android.resource://" + getPackageName() + "/" +
						R.raw.norrezo)).setLights(Color.BLUE, 1000, 1000)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
						.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		note = mBuilder.build();
		// The flags are OR-ed into the built notification, which adds the system default vibration
		// and lights.
		note.defaults |= Notification.DEFAULT_VIBRATE;
		note.defaults |= Notification.DEFAULT_LIGHTS;
		YSApplication.logmsg("NOTIF",nt+"");


		// A random id means each notification is posted separately and does not replace earlier
		// ones.
		mNotificationManager.notify(new Random().nextInt(), note);
	}

	/**
	 * Saves the id together with the current versionCode; commit writes synchronously.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		YSApplication.registrationId = regId;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Falls back to the "devicetoken" preference when no id is stored. It returns "" when neither
	 * source holds a value, or when the saved versionCode differs. Example: saved under 5 with the
	 * app now at 6 gives "". The MIN_VALUE default means a missing version never matches.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("null") || registrationId.equals("")) {
			registrationId = YSApplication.LoadPreferences("devicetoken");
		}
		if (registrationId.isEmpty() || registrationId.equals("null")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * A NameNotFoundException for the app's own package is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The context argument is ignored; the app-wide preferences from YSApplication are returned.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return YSApplication.getSharedPref();
	}

	/**
	 * Fetches one page of contacts since the saved timestamp and stores it. It then starts the
	 * next page, or the device chain after the last page.
	 */
	private class ListContactsAsyncTask extends AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(mContext, ((YSApplication) mContext.getApplicationContext()).getVersion());
			timeStamp = "";
			// The string "null" is treated like empty, which asks the server for every contact.
			timeStamp = YSApplication.LoadPreferences("timestamp_yo");
			if (timeStamp.equals("null")) {
				timeStamp = "";
			}
			YSApplication.logmsg("TIMESTAMP_SENT", timeStamp);
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseJSON = null;
			try {
				// Any exception leaves the result null, so onPostExecute does nothing and the
				// chain ends there.
				responseJSON = mRestClient.listContacts(YSApplication.userData.getAccessToken(), timeStamp, currentPage,
						PER_PAGE, false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return responseJSON;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("CONCTATS", result);
				try {
					JSONArray jArr = new JSONArray(result);
					for (int i = 0; i < jArr.length(); i++) {
						// A missing key throws JSONException, which sends the page into the
						// error-object handling below.
						JSONArray devicesList = jArr.getJSONObject(i).getJSONArray("devices");
						JSONObject curContact = jArr.getJSONObject(i);
						YSContacts contact = new YSContacts(curContact.getInt("id"), curContact.getString("first_name"),
								curContact.getString("last_name"), curContact.getString("middle_name"),
								curContact.getString("organization"), curContact.getString("email"), "", false, "",
								curContact.getInt("internal_contact_id"), curContact.getString("phone_numbers"));

						contact.setHasDevice(devicesList.length() > 0 ? true : false);
						YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
						JSONArray phoneNumbers = jArr.getJSONObject(i).getJSONArray("phone_numbers");
						// A phone number is added only if the contact's internal id does not
						// already have it.
						for (int k = 0; k < phoneNumbers.length(); k++) {
							if (YSApplication.db.checkPhoneItem(contact.getInternalContactId(), phoneNumbers
									.getJSONObject(k).getString("phone")) == 0) { 
								YSApplication.db.addPhoneItem(contact.getFirstName() + " " + contact.getLastName(), phoneNumbers
										.getJSONObject(k).getString("phone"), contact.getInternalContactId());
							}
						}
						// The contact's stored type-1 devices are deleted first, so the server's
						// device list replaces them.
						List<YSUser> localList = YSApplication.db.getDevicesForInternalContactIdWithType(contact.getInternalContactId(), 1);
						for (int k = 0; k < localList.size(); k++) {
							YSApplication.db.deleteDevice(localList.get(k).getDeviceId());
						}							
						// add Devices Here 
						if (devicesList.length() > 0) {
							for (int k = 0; k < devicesList.length(); k++) {
								JSONObject curDevice = devicesList.getJSONObject(k);
								YSUser newDevice = new YSUser(curDevice.getInt("id"), curDevice.getInt("user_id"),
										curDevice.getString("name"), curDevice.getString("model"), curDevice
												.getString("system_version"), curDevice.getString("os_type"), "",
										curDevice.getBoolean("main"), curDevice.getBoolean("confirmed"), true);
								newDevice.internalContactId = contact.getInternalContactId();
								// Only confirmed devices are kept. Both branches delete any row
								// with this device id and re-add it as type 1 under the contact.
								if (newDevice.isConfirmed()) {
									// check if the device phone number
									// exists on phone contact
									if (YSApplication.db.checkPhoneItem(newDevice.internalContactId,
											newDevice.getPhone()) > 0) {
										YSApplication.db.deleteDevice(newDevice.getDeviceId());						
										YSApplication.db.addDevice(newDevice, 1,
												contact.getInternalContactId());
									}
									else {
										YSApplication.db.deleteDevice(newDevice.getDeviceId());
										YSApplication.db.addDevice(newDevice, 1,
												contact.getInternalContactId());
									}
								}
							}
						}
						// add the contact
						if (YSApplication.db.checkContact(contact.getInternalContactId()) > 0) {
							YSApplication.db.updateContact(contact);
						}
						else {
							YSApplication.db.addContact(contact);
						}
					}

					YSApplication.syncListUpdate(0);

					// A page with fewer than 5 entries ends paging. The saved timestamp is the
					// current time shifted back by the time-zone difference in hours and then 2
					// more minutes. Example: 12:00:00 with a difference of 3 is saved as
					// "…T08:58:00". The next delta request therefore repeats the last two minutes.
					if (jArr.length() < 5) {
						java.util.Calendar cal = Calendar.getInstance();
						SimpleDateFormat showFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						cal.add(Calendar.HOUR, YSApplication.getTimeZoneDifferenceValue() * (-1));
						cal.add(Calendar.MINUTE, -2);
						Date date = cal.getTime();
						String formatedDate = showFormat.format(date);
						YSApplication.logmsg("TIMESTAMP", formatedDate);
						YSApplication.SavePreferences("timestamp_yo", formatedDate);
						YSApplication.isSyncRunning = false;
						YSApplication.syncUpdate(0);
						// The device chain starts at page 1, with a cleared MyDevice table.
						currentPage = 1;
						firstDeviceList = true;
						ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
						mListDevicesAsyncTask.execute();
					}
					else {
						currentPage++;
						ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
						mListContactsAsyncTask.execute();
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					try {
						JSONObject errorObject = new JSONObject(result);
						String message = errorObject.getString("message");
						// "Invalid token" clears the saved user data, flags deactivation,
						// reinitialises the database and opens the splash screen. NEW_TASK is
						// required because a service is starting the activity.
						if (message.equals("Invalid token")) {
							YSApplication.SavePreferences("user_data", "");
							YSApplication.deactivate = true;
							if (YSApplication.db == null) {
								YSApplication.db = new DatabaseHandler(mContext);
							}
							YSApplication.db.reinitDB();
							Intent intent = new Intent(mContext, YSSplashActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
					catch (JSONException e2) {
						// unreadable response: restart the sync from scratch, unless this one already was
						Crashlytics.logException(e);
						// A failed full fetch stops here. A failed delta fetch clears the
						// timestamp and retries once as a full fetch.
						if (timeStamp.equals("")) return;
						YSApplication.SavePreferences("timestamp_yo", "");
						timeStamp = "";
						ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
						mListContactsAsyncTask.execute();
					}
				}
			}
		}
	}

	/**
	 * Fetches one page of the user's devices and writes each confirmed device to both stores. It
	 * then pages on until a short page arrives.
	 */
	private class ListDevicesAsyncTask extends AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(mContext, ((YSApplication) mContext.getApplicationContext()).getVersion());
			YSApplication.initUserData();
			// onPostExecute closes and clears this handler, and it is recreated lazily where
			// needed.
			YSApplication.db = new DatabaseHandler(mContext);
			// The table is emptied once per chain, so devices removed on the server disappear
			// locally.
			if (firstDeviceList) {
				mydeviceDao.deleteAll();
				firstDeviceList = false;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseJSON = null;
			try {
				responseJSON = mRestClient.listDevices(YSApplication.userData.getAccessToken(), currentPage, PER_PAGE);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return responseJSON;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("DEVICES", result);
				YSApplication.logmsg("counter", currentPage + " ");
				try {
					if (YSApplication.db != null) {
						YSApplication.db.close();
						YSApplication.db = null;
					}

					// Each entry becomes a YSUser for DatabaseHandler and a MyDevice for greenDAO.
					// Both objects take their id from the server's "id".
					JSONArray arrayResult = new JSONArray(result);
					for (int i = 0; i < arrayResult.length(); i++) {

						YSUser newDevice = new YSUser(arrayResult.getJSONObject(i).getInt("id"), arrayResult
								.getJSONObject(i).getInt("user_id"), arrayResult.getJSONObject(i).getString("name"),
								arrayResult.getJSONObject(i).getString("model"), arrayResult.getJSONObject(i)
										.getString("system_version"), arrayResult.getJSONObject(i).getString("os_type"),
								"", arrayResult.getJSONObject(i).getBoolean("main"), arrayResult.getJSONObject(i).getBoolean(
										"confirmed"), arrayResult.getJSONObject(i).getBoolean("public"));
						MyDevice curDevice = new MyDevice(arrayResult.getJSONObject(i).getLong("id"), 
								arrayResult.getJSONObject(i).getString("name"), 
								arrayResult.getJSONObject(i).getString("model"), 
								arrayResult.getJSONObject(i).getInt("id"), 
								arrayResult.getJSONObject(i).getString("system_version"), 
								arrayResult.getJSONObject(i).getString("os_type"), 
								arrayResult.getJSONObject(i).getBoolean("public") ? 1 : 0, 
								arrayResult.getJSONObject(i).getInt("user_id"), 
								"", 
								arrayResult.getJSONObject(i).getBoolean("main") ? 1 : 0, 
								arrayResult.getJSONObject(i).getBoolean("confirmed") ? 1 : 0, 
								-1, 
								"");
						
						// Upsert in greenDAO, looked up by DeviceId.
						if (curDevice.getConfirmed() == 1) {
							qb = mydeviceDao.queryBuilder();
							qb.where(MyDeviceDao.Properties.DeviceId.eq(curDevice.getDeviceId()));
							List<MyDevice> list = qb.list();
							if (list != null && list.size() > 0) {
								mydeviceDao.update(curDevice);								
							}
							else {
								mydeviceDao.insert(curDevice);								
							}
						}
						if (newDevice.isConfirmed()) {							
							// Up to five attempts: the first success breaks, and an exception
							// retries with a fresh handler if db is null. After five failures the
							// device is skipped without notice.
							for (int k = 0; k < 5; k++) {
								try {
									if (YSApplication.db == null) {
										YSApplication.db = new DatabaseHandler(mContext);
									}
									if (YSApplication.db.checkDevice(newDevice.getDeviceId()) == 1) {
										YSApplication.db.updateDevice(newDevice);
										break;
									}
									else {
										// Stored as type 0 with contact id -1, unlike contact
										// devices, which are type 1.
										YSApplication.db.addDevice(newDevice, 0, -1);
										break;
									}
								}
								catch (Exception e) {
									// retry up to five times
								}
							}
						}
					}
					// A short page ends paging and notifies listeners through onUpdateDevice.
					if (arrayResult.length() < 5) {
						YSApplication.logmsg("RETREIVE", "retreive");
						YSApplication.onUpdateDevice(0);
					}
					else {
						currentPage++;
						ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
						mListDevicesAsyncTask.execute();
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					try {
						JSONObject errorObject = new JSONObject(result);
						String message = errorObject.getString("message");
						if (message.equals("Invalid token")) {
							YSApplication.SavePreferences("user_data", "");
							YSApplication.deactivate = true;
							if (YSApplication.db == null) {
								YSApplication.db = new DatabaseHandler(mContext);
							}
							YSApplication.db.reinitDB();
							Intent intent = new Intent(mContext, YSSplashActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
					catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Fetches transfers newer than the saved "timestamp_transfer" in a single request, stores new
	 * ones and notifies.
	 */
	private class ListTransferAsyncTask extends AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;
			
			private String timestampTr;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mRestClient = new RestClientV1(getApplicationContext(), 
						((YSApplication)getApplicationContext()).getVersion());
				timestampTr = "";
				timestampTr = YSApplication.LoadPreferences("timestamp_transfer");
				YSApplication.logmsg("TIMESTAMP_SENT", timestampTr);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String responseJSON = null;
				try {
					responseJSON = mRestClient.listTransfers(YSApplication.userData.getAccessToken(),
							timestampTr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return responseJSON;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					YSApplication.logmsg("LIST_TRANSFER", result);
					JSONArray jArr;
					YSTransferInfo transferInfo;
					// The time-zone-shifted time minus 15 seconds is computed before parsing. It
					// becomes the next request's timestamp and every stored transfer's time value.
					java.util.Calendar cal = Calendar.getInstance();
	            	SimpleDateFormat showFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
					cal.add(Calendar.HOUR, YSApplication.getTimeZoneDifferenceValue() * (-1));
	            	cal.add(Calendar.SECOND, -15);
	            	Date date = cal.getTime();
	            	String formatedDate = showFormat.format(date);
					try {
						jArr = new JSONArray(result);
						for (int i = 0; i < jArr.length(); i++) {
							JSONObject jsonObj = jArr.getJSONObject(i);
							
							// The sender id becomes -10 when sender and receiver devices match.
							// Example: both 42 gives -10.
							transferInfo = new YSTransferInfo(jsonObj.getInt("id"), 
									jsonObj.getInt("receiver_device_id") == jsonObj.getInt("sender_device_id") ? 
									-10 : jsonObj.getInt("sender_device_id"), 
									jsonObj.getString("status"), 
									jsonObj.getString("transfer_files"), 
									jsonObj.getString("sender_phone_number"), jsonObj.getInt("sender_device_id"), 
									cal.getTimeInMillis());							
													

							if (YSApplication.db == null) {
								YSApplication.db = new DatabaseHandler(mContext);
							}
							// A transfer is added only if checkTransfer returns 0; a thrown
							// exception retries, for up to five attempts.
							for (int k = 0; k < 5; k++) {
								try {
									if ((YSApplication.db.checkTransfer(transferInfo) == 0))
									{                                                        
										YSApplication.db.addTransfer(transferInfo);
									}
									break;
								}
								catch (Exception e) {
									// retry up to five times
								}
							}

						}
						// Any non-empty reply advances the timestamp and notifies, even if every
						// transfer was already stored.
						if (jArr.length() > 0) {
							YSApplication.SavePreferences("timestamp_transfer", formatedDate);
							sendNotification(YSApplication.notifMsg, 3);
							YSApplication.onReceiveTransfer(0, YSApplication.notifMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}						
			}
		}
}
