/*
 * Hosts the main screen with a slide-out menu and keeps local contact and device records in step
 * with a REST server. onCreate starts ListContactsAsyncTask, which fetches contacts page by page
 * and writes them through DatabaseHandler. After the last contact page it stores a new sync
 * timestamp and hands off to ListDevicesAsyncTask, which pages through the account's devices into
 * both DatabaseHandler and the greenDAO MyDevice table. Both tasks share the currentPage field, so
 * contact paging must finish before device paging starts, and both turn an "Invalid token" error
 * into a wipe of local data and a move to the splash screen. onResume completes a pending Dropbox
 * login, fetches the storage quota and registers the activity as the update listener, which
 * onPause removes. State shared with the rest of the app lives in static fields of YSApplication,
 * such as isSyncRunning, deactivate and the database handler.
 */
package com.priterex.norrezo.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.priterex.norrezo.fragments.YSMainFragment;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.Util;
import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSUser;
import com.norrezo.commons.PersistentBooleanValue;
import com.norrezo.commons.PersistentIntegerValue;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.MyDevice;
import com.norrezo.dao.MyDeviceDao;
import com.norrezo.http.RestClientV1;
import com.norrezo.interfaces.UpdateListener;
import com.norrezo.widget.MenuWidgetLayout;

import de.greenrobot.dao.query.QueryBuilder;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.addon.AddonSlider;
import org.holoeverywhere.addon.Addons;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.slider.SliderMenu;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Addons(AddonSlider.class)
public class YSManagerActivity extends Activity
		implements UpdateListener {
	/**
	 * Page number sent with both contact and device requests. It starts at 1, grows by one after
	 * each full page and is reset to 1 when contact paging ends, so device paging starts again
	 * from the first page.
	 */
	private int currentPage;
	/**
	 * Page size sent to the server. A contact page shorter than this ends contact paging: 15 items
	 * asks for the next page, while 7 items stops.
	 */
	private final int PER_PAGE = 15;
	/**
	 * Static so the fragment created in onCreate can be reached without a reference to this
	 * activity. Each new instance of the activity replaces it.
	 */
	public static Fragment mContent;
	/**
	 * Holds the menu last inflated by onPrepareOptionsMenu, static so its items can be reached
	 * without a reference to the activity.
	 */
	public static Menu sMenu;
	/**
	 * Set just before the first device page is requested, so only that task's onPreExecute clears
	 * the MyDevice table. Later pages add to what earlier pages wrote.
	 */
	private boolean firstDeviceList;

	private DaoMaster daoMaster;
	private DaoSession daoSession;
	/**
	 * Rebuilt before every query in the device task, because a greenDAO QueryBuilder keeps the
	 * conditions already added to it.
	 */
	private QueryBuilder<MyDevice> qb;
	private SQLiteDatabase db;

	private MyDeviceDao mydeviceDao;
	/**
	 * Last sync time, read from the timestamp_yo preference and sent with each contact request.
	 * The retry path clears it to force a full sync.
	 */
	private String timeStamp;
	/**
	 * Rating prompt counters: countOpen is created and incremented only while seenAlert reads 0.
	 */
	PersistentBooleanValue seenAlert;
	PersistentIntegerValue countOpen;
	private MenuWidgetLayout menuWidget;
	private Context mContext;

	/**
	 * Returns the slider addon attached through the class annotation. onCreate uses it to build
	 * the drawer menu.
	 */
	public AddonSlider.AddonSliderA addonSlider() {
		return (AddonSlider.AddonSliderA) addon(AddonSlider.class);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		seenAlert = new PersistentBooleanValue("alert_rate");

		if (seenAlert.getValue(this) == 0) {
			countOpen = new PersistentIntegerValue("rate_count");

			// Counts one more opening of this screen, so a stored 3 becomes 4.
			countOpen.setValue(this, countOpen.getValue(this) + 1);
		}

		YSApplication.initUserData();
		mContext = this;
		currentPage = 1;
		YSApplication.logmsg("CONTACTS_LOAD", "MANAGER CREATED");
		BugSenseHandler.initAndStartSession(getApplicationContext(),
				"YOUR_BUGSENSE_API_KEY");

		timeStamp = "";
		timeStamp = YSApplication.LoadPreferences("timestamp_yo");
		// A stored literal text null is treated like no timestamp, giving the same empty value
		// that the retry path writes.
		if (timeStamp.equals("null"))
			timeStamp = "";
		// isSyncRunning stops a second contact sync from starting while one is still paging. It is
		// cleared when the last contact page is handled or the request fails.
		if (!YSApplication.isSyncRunning) {
			if (YSApplication.isOnline()) {
				YSApplication.isSyncRunning = true;
				// From Honeycomb on, execute() runs tasks one at a time. The thread pool executor
				// lets the sync run alongside the quota task; older versions already run tasks in
				// parallel with execute().
				ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mListContactsAsyncTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				else
					mListContactsAsyncTask.execute((Void[]) null);
			}
		}
		setContentView(R.layout.content_frame);

		mContent = new YSMainFragment();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.btn_menu);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.app_black));

		/* DROPBOX initialization */
		if (YSApplication.mApi == null) {
			// The Dropbox API object is shared through YSApplication and is built only when none
			// exists yet. Later code reuses its session.
			AndroidAuthSession session = YSApplication.buildDropboxSession();
			YSApplication.mApi = new DropboxAPI<AndroidAuthSession>(session);
		}
		expand();
		// A launch with any action other than plain MAIN, such as a share, only shows toasts for
		// the data URI, the stream extra and the text extra; nothing is stored. When there are no
		// extras, the first containsKey call throws and the empty catch ends the block.
		if (!Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			try {
				Uri fileUri = getIntent().getData();
				if (fileUri != null) {
					YSApplication.showToast(YSManagerActivity.this,
							getIntent().getData().toString());
				}

				Intent input = getIntent();
				String extraText = "";
				Bundle extra = input.getExtras();
				if (extra.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = extra.getParcelable(Intent.EXTRA_STREAM);
					YSApplication.showToast(YSManagerActivity.this,
							uri.toString());
				} else if (input.hasExtra(Intent.EXTRA_STREAM)) {
					Uri uri = input.getParcelableExtra(Intent.EXTRA_STREAM);
					YSApplication.showToast(YSManagerActivity.this,
							uri.toString());
				}

				if (extra.containsKey(Intent.EXTRA_TEXT)) {
					String text = extra.getString(Intent.EXTRA_TEXT);
					YSApplication.showToast(YSManagerActivity.this, text);
				} else if (input.hasExtra(Intent.EXTRA_TEXT)) {
					extraText = input.getStringExtra(Intent.EXTRA_TEXT);
					YSApplication.showToast(YSManagerActivity.this, extraText);
				}

			} catch (Exception e) {
			}
		}
		getSupportActionBar().show();

		// Stays true for the life of this activity and is cleared in onDestroy.
		YSApplication.mRefreshDatabase = true;
		try {
			// Builds a drawer menu with a single transfers entry and locks the drawer closed, so
			// the user cannot swipe it open. A failure is logged to Crashlytics and the screen
			// continues without the menu.
			SliderMenu slidermenu = addonSlider().obtainDefaultSliderMenu(
					R.layout.menu);

			slidermenu.add(R.string.transfers, YSMainFragment.class,
					SliderMenu.BLUE);
			addonSlider().getDrawerLayout().setDrawerLockMode(
					DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} catch (Exception e) {
			Crashlytics.log(e.getMessage());
		}

		if (YSApplication.mApi == null) {
			AndroidAuthSession session = YSApplication.buildDropboxSession();
			YSApplication.mApi = new DropboxAPI<AndroidAuthSession>(session);
			session = YSApplication.mApi.getSession();

		} else {
			AndroidAuthSession session = YSApplication.mApi.getSession();

		}

		// menuWidget must be set here because the device and quota tasks call updateList on it.
		// Their onPostExecute runs on the main thread only after onCreate returns, so the field is
		// set by then.
		menuWidget = (MenuWidgetLayout) findViewById(R.id.menuLayout);
		menuWidget.setActivity(this);

		// Opens the transferfiles-db database through greenDAO. On a schema version change,
		// DevOpenHelper drops and recreates all tables. The DAO set up here is used by the device
		// task and by the invalid-token path, whose callbacks run only after onCreate returns.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mydeviceDao = daoSession.getMyDeviceDao();
		qb = mydeviceDao.queryBuilder();

		// notifType "0" means a pending message is shown once, when the screen opens.
		if (YSApplication.notifType.equals("0")) {
			YSApplication.notifType = "";
			Util.displayAlertNoTitle(mContext,
					YSApplication.notifMsg, true);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Registered here and cleared in onPause, so update callbacks reach the menu widget only
		// while this screen is in the foreground.
		YSApplication.updateListener = this;

		// Set by the invalid-token path of either sync task. The flag is reset first so it acts
		// only once. The activity then closes and opens login with NO_HISTORY, so login is not
		// kept in the back stack once the user leaves it.
		if (YSApplication.deactivate == true) {
			YSApplication.deactivate = false;
			finish();
			Intent intent = new Intent(mContext, YSLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			// Starting Login Activity
			startActivity(intent);

		}

		// Only runs with loaded user data. If a Dropbox login has just returned successfully,
		// finishAuthentication completes it and the token pair is saved through storeKeys. An
		// IllegalStateException from that step is ignored, so the screen still resumes.
		if (YSApplication.userData != null) {
			AndroidAuthSession session;
			if (YSApplication.mApi == null) {
				session = YSApplication.buildDropboxSession();
				YSApplication.mApi = new DropboxAPI<AndroidAuthSession>(session);
				session = YSApplication.mApi.getSession();
			} else {
				session = YSApplication.mApi.getSession();
			}
			if (session.authenticationSuccessful()) {
				try {
					// Mandatory call to complete the auth
					session.finishAuthentication();

					// Store it locally in our app for later use
					TokenPair tokens = session.getAccessTokenPair();
					YSApplication.storeKeys(tokens.key, tokens.secret);
				} catch (IllegalStateException e) {
				}
			}

			YSApplication.logmsg("TABS_MANAGER", "resume");
		}
		// The quota is fetched again on every resume while online.
		if (YSApplication.isOnline()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new GetQuotaAsyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else
				new GetQuotaAsyncTask().execute((Void[]) null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		YSApplication.updateListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		YSApplication.mRefreshDatabase = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing and inflating again on each prepare keeps sMenu pointing at the current menu
		// object.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		sMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_send:
			YSApplication.onAction(R.id.menu_send);
			return true;

		case R.id.menu_addcontact:
			Intent intent = new Intent(YSManagerActivity.this,
					AddContactActivity.class);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Each instance fetches one contact page. onPostExecute stores that page and then requests the
	 * next page, starts the device sync or ends the sync, so the tasks in the chain run strictly
	 * one after another.
	 */
	private class ListContactsAsyncTask extends
			AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The client is built on the main thread in onPreExecute, before doInBackground uses
			// it.
			mRestClient = new RestClientV1(mContext, ((YSApplication) getApplicationContext()).getVersion());

			YSApplication.logmsg("TIMESTAMP_SENT", timeStamp);

		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;

			try {

				// Any exception leaves the response null, which onPostExecute treats as the end of
				// the sync.
				response = mRestClient.listContacts(
						YSApplication.userData.getAccessToken(), timeStamp,
						currentPage, PER_PAGE, true);

			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}

			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("CONTACTS_LOAD", result);
				try {
					// An empty body is read as an empty page, which ends contact paging the same
					// way a short page does.
					if (result.equals(""))
						result = "[]";
					JSONArray jsonResult = new JSONArray(result);

					for (int i = 0; i < jsonResult.length(); i++) {
						// Each contact needs the keys devices, id, the name fields, organization,
						// email, internal_contact_id and phone_numbers. A missing key throws
						// JSONException and leads to the error path below, while contacts earlier
						// in the page stay written.
						JSONArray jsonDevices = jsonResult.getJSONObject(i)
								.getJSONArray("devices");
						YSContacts mContact = new YSContacts(
								jsonResult.getJSONObject(i).getInt("id"),
								jsonResult.getJSONObject(i).getString(
										"first_name"),
								jsonResult.getJSONObject(i).getString(
										"last_name"),
								jsonResult.getJSONObject(i).getString(
										"middle_name"),
								jsonResult.getJSONObject(i).getString(
										"organization"),
								jsonResult.getJSONObject(i).getString("email"),
								"", false, "",
								jsonResult.getJSONObject(i).getInt(
										"internal_contact_id"),
								jsonResult.getJSONObject(i).getString(
										"phone_numbers"));

						mContact.setHasDevice(jsonDevices.length() > 0);
						YSApplication.logmsg("CONTACT_HAS_DEVICE",
								"" + mContact.hasDevice());
						YSApplication.db = new DatabaseHandler(
								mContext.getApplicationContext());
						// For a contact that is already stored, all its type-1 devices are removed
						// first. Devices dropped on the server then disappear, and the confirmed
						// ones below are written again.
						if (YSApplication.db.checkContact(mContact
								.getInternalContactId()) > 0) {// if contact
																											// already
																											// exists
							List<YSUser> devicesForContact = YSApplication.db
									.getDevicesForInternalContactIdWithType(mContact
											.getInternalContactId(), 1);

							for (int t = 0; t < devicesForContact.size(); t++) {
								YSApplication.db.deleteDeviceWithType(
										devicesForContact.get(t).getDeviceId(),
										1);
							}

						}
						JSONArray jsonPhones = jsonResult.getJSONObject(i)
								.getJSONArray("phone_numbers");
						// Phones are only added here, never removed. A number already stored for
						// this internal contact id is skipped, so repeated syncs do not add
						// duplicate rows.
						for (int j = 0; j < jsonPhones.length(); j++) {
							if (YSApplication.db.checkPhoneItem(mContact
									.getInternalContactId(), jsonPhones
									.getJSONObject(j).getString("phone")) == 0)
								YSApplication.db.addPhoneItem(mContact
										.getFirstName()
										+ " "
										+ mContact.getLastName(), jsonPhones
										.getJSONObject(j).getString("phone"),
										mContact.getInternalContactId());
						}

						// Only confirmed devices are written, as type 1 tied to this contact. Each
						// one is deleted by device id and then added again.
						if (jsonDevices.length() > 0) {
							for (int j = 0; j < jsonDevices.length(); j++) {
								JSONObject item = jsonDevices.getJSONObject(j);
								YSUser mUser = new YSUser(
										item.getInt("id"),
										item.getInt("user_id"),
										item.getString("name"),
										item.getString("model"),
										item.getString("system_version"),
										item.getString("os_type"), "",
										item.getBoolean("main"),
										item.getBoolean("confirmed"), true);

								mUser.internalContactId = mContact
										.getInternalContactId();

								if (mUser.isConfirmed()) {
									
									if (YSApplication.db.checkPhoneItem(mUser.internalContactId, mUser.getPhone()) > 0){ // check if number already exists in db
										//update
										YSApplication.db.deleteDevice(mUser
												.getDeviceId());
										YSApplication.db.addDevice(mUser, 1,
												mContact
														.getInternalContactId());
									} else {
										//add - add current internal contact
										YSApplication.db.deleteDevice(mUser
												.getDeviceId());
										YSApplication.db.addDevice(mUser, 1,
												mContact
														.getInternalContactId());
									}
								}
							}
						}

						// The contact row is written last: it is updated when its internal id is
						// already stored and inserted otherwise.
						if (YSApplication.db.checkContact(mContact
								.getInternalContactId()) > 0)// if contact
																								// already
																								// exists
							YSApplication.db.updateContact(mContact);
						else
							YSApplication.db.addContact(mContact);

					}

					// Called once for every page handled, not only the last one.
					YSApplication.syncListUpdate(0);
					if (jsonResult.length() < PER_PAGE) {
						YSApplication.isSyncRunning = false;

						YSApplication.syncUpdate(0);
						Calendar date = Calendar.getInstance();
						SimpleDateFormat sdfGMT = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

						// Shifts the current time back by the hour offset the app reports, then by
						// two more minutes. With an offset of 2 and a local time of 12:00:00, the
						// saved text is 09:58:00 on the same date.
						date.add(Calendar.HOUR,
								(YSApplication.getTimeZoneDifferenceValue() * -1));
						// subtract 2 mins
						date.add(Calendar.MINUTE, -2);

						Date time = date.getTime();
						String output = sdfGMT.format(time);
						// The timestamp moves forward only when the last page had entries or
						// earlier pages did. On a sync whose first page is empty nothing is saved,
						// while an empty page 3 still saves.
						if (jsonResult.length() != 0){
							YSApplication.logmsg("TIMESTAMP", output);
							YSApplication
									.SavePreferences("timestamp_yo", output);
						}
						else {
							if (currentPage != 1) {
								YSApplication.logmsg("TIMESTAMP", output);
								YSApplication.SavePreferences("timestamp_yo",
										output);
							}
						}
						// Reset before the device chain starts, because ListDevicesAsyncTask pages
						// with the same field.
						currentPage = 1;

						YSApplication.logmsg("CONTACTS_LOAD", "listDevice startet");
						
						firstDeviceList = true;
						ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							mListDevicesAsyncTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									(Void[]) null);
						else
							mListDevicesAsyncTask.execute((Void[]) null);

					} else {
						currentPage += 1;
						ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							mListContactsAsyncTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									(Void[]) null);
						else
							mListContactsAsyncTask.execute((Void[]) null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					// reload
					try {
						// A body that is not an array is read as an error object, which ends the
						// sync. "Invalid token" clears stored user data and local tables, sets
						// deactivate so onResume sends the user to login, and opens the splash
						// screen. Other messages are only logged.
						JSONObject errorObject = new JSONObject(result);
						String ms = errorObject.getString("message");
						YSApplication.isSyncRunning = false;

						YSApplication.logmsg("ASDF", "reinit");
						if (ms.equals("Invalid token")) {
							YSApplication.SavePreferences("user_data", "");

							YSApplication.deactivate = true;

							YSApplication.db = new DatabaseHandler(
									getApplicationContext());
							YSApplication.db.reinitDB();
							mydeviceDao.deleteAll();

							YSApplication.logmsg("ASDF", "reinit");
							Intent intent = new Intent(mContext,
									YSSplashActivity.class);
							startActivity(intent);
						}
					} catch (JSONException e1) {
						Crashlytics.logException(e);

						// A body that is neither an array nor an object with a message clears the
						// timestamp and retries as a full sync from the current page; when that
						// already was a full sync, the sync ends.
						if (timeStamp.equals("")) {
							YSApplication.isSyncRunning = false;
							return;
						}
						YSApplication.SavePreferences("timestamp_yo", "");

						timeStamp = "";

						YSApplication.logmsg("CONTACTS_LOAD", "CATCH_RELOAD");
						ListContactsAsyncTask mListContactsAsyncTask2 = new ListContactsAsyncTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							mListContactsAsyncTask2.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									(Void[]) null);
						else
							mListContactsAsyncTask2.execute((Void[]) null);

					}

				}
			} else
				YSApplication.isSyncRunning = false;
		}

	}

	/**
	 * Pages through the account's own devices using the shared currentPage. Each page writes
	 * confirmed devices into both stores, then either requests the next page or finishes by
	 * refreshing the UI.
	 */
	private class ListDevicesAsyncTask extends
			AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mRestClient = new RestClientV1(mContext, ((YSApplication) getApplicationContext()).getVersion());
			YSApplication.initUserData();
			// Replaces the shared handler; the invalid-token path below relies on it being set
			// here.
			YSApplication.db = new DatabaseHandler(
					mContext);
			if (firstDeviceList) {
				mydeviceDao.deleteAll();
				firstDeviceList = false;
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;

			try {

				// Errors are only printed. A null response ends the device chain without notifying
				// listeners.
				response = mRestClient.listDevices(
						YSApplication.userData.getAccessToken(), currentPage,
						PER_PAGE);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("DEVICES", result);
				YSApplication.logmsg("counter", currentPage + " ");

				try {
					JSONArray jsonResult = new JSONArray(result);
					for (int i = 0; i < jsonResult.length(); i++) {
						YSUser mUser = new YSUser(jsonResult.getJSONObject(i)
								.getInt("id"), jsonResult.getJSONObject(i)
								.getInt("user_id"),
								jsonResult.getJSONObject(i).getString("name"),
								jsonResult.getJSONObject(i).getString("model"),
								jsonResult.getJSONObject(i).getString(
										"system_version"), jsonResult
										.getJSONObject(i).getString("os_type"),
								"", jsonResult.getJSONObject(i).getBoolean(
										"main"), jsonResult.getJSONObject(i)
										.getBoolean("confirmed"),
								jsonResult.getJSONObject(i).getBoolean("public"));

						// The same entry is also mapped to a MyDevice row, with its booleans
						// stored as 1 or 0.
						MyDevice mDevice = new MyDevice(jsonResult
								.getJSONObject(i).getLong("id"), jsonResult
								.getJSONObject(i).getString("name"),
								jsonResult.getJSONObject(i).getString("model"),
								(jsonResult.getJSONObject(i).getInt("id")),
								jsonResult.getJSONObject(i).getString(
										"system_version"), jsonResult
										.getJSONObject(i).getString("os_type"),
								(jsonResult.getJSONObject(i).getBoolean(
										"public") == true ? 1 : 0),
								jsonResult.getJSONObject(i).getInt("user_id"),
								"", (jsonResult.getJSONObject(i).getBoolean(
										"main") == true ? 1 : 0), (jsonResult
										.getJSONObject(i)
										.getBoolean("confirmed") ? 1 : 0), -1,
								"");

						// For the entry that matches this install's device id, the public flag is
						// saved as text under isPublic and the user data is loaded again.
						if (mUser.getDeviceId() == YSApplication.userData
								.getDeviceId()) {
							YSApplication.SavePreferences(
									"isPublic", mUser.isSpublic()
											+ "");
							YSApplication.logmsg("IS_PUBLIC", mUser
									+ "");
							YSApplication.initUserData();

						}

						// The DeviceId query decides between update and insert, so each confirmed
						// device keeps one row. Unconfirmed devices are skipped in both stores.
						if (mDevice.getConfirmed() == 1) {
							qb = mydeviceDao.queryBuilder();
							qb.where(MyDeviceDao.Properties.DeviceId.eq(mDevice
									.getDeviceId()));
							List<MyDevice> mList = qb.list();
							if (mList != null && mList.size() > 0)
								mydeviceDao.update(mDevice);
							else
								mydeviceDao.insert(mDevice);
						}
						if (mUser.isConfirmed()){
							if (YSApplication.db == null)
								YSApplication.db = new DatabaseHandler(
										mContext);
							// Confirmed devices go to DatabaseHandler as type 0 with contact id
							// -1, unlike the type-1 rows the contact sync writes.
							if (YSApplication.db.checkDevice(mUser
									.getDeviceId()) == 1)
								YSApplication.db.updateDevice(mUser);
							else
								YSApplication.db.addDevice(mUser, 0, -1);
						}
					}

					// Device paging ends on a page with fewer than 5 entries. With 15 requested, a
					// page of 12 leads to the next page and a page of 3 ends the chain.
					if (jsonResult.length() < 5) {
						// update UI
						YSApplication.logmsg("RETREIVE", "retreive");
						YSApplication.onUpdateDevice(0);
						// List menu
						menuWidget.updateList();

						qb = mydeviceDao.queryBuilder();
						List<MyDevice> myDeviceList = qb.list();
						if (myDeviceList != null)
							YSApplication.logmsg("DEVICES",
									"My devices: " + myDeviceList.size());

					} else {
						YSApplication.logmsg("DEVICES", "page increment");
						currentPage += 1;
						ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							mListDevicesAsyncTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									(Void[]) null);
						else
							mListDevicesAsyncTask.execute((Void[]) null);
					}

				} catch (JSONException e) {
					e.printStackTrace();

					try {
						// Handles an "Invalid token" message the same way as the contact task,
						// using the handler created in onPreExecute. Other messages and unreadable
						// bodies are only printed.
						JSONObject errorObject = new JSONObject(result);
						String ms = errorObject.getString("message");

						YSApplication.logmsg("ASDF", "reinit");
						if (ms.equals("Invalid token")) {
							YSApplication.SavePreferences("user_data", "");

							YSApplication.deactivate = true;

							YSApplication.db.reinitDB();
							mydeviceDao.deleteAll();
							YSApplication.logmsg("ASDF", "reinit");
							Intent intent = new Intent(mContext,
									YSSplashActivity.class);
							startActivity(intent);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();

					}

				}
			}
		}

	}

	/**
	 * Fetches the storage quota, saves its quota value as a preference string and then refreshes
	 * the menu widget.
	 */
	private class GetQuotaAsyncTask extends AsyncTask<Void, Void, String> {

		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(mContext, ((YSApplication) getApplicationContext()).getVersion());
			YSApplication.initUserData();

		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;

			try {

				response = mRestClient.getQuota(YSApplication.userData
						.getAccessToken());

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("QUOTA", result);
				JSONObject jResp;
				try {
					jResp = new JSONObject(result);
					YSApplication.SavePreferences(
							"quota",
							jResp.getString("quota"));

					menuWidget.updateList();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// A null response starts a new quota task while the device is still online and
				// user data is loaded. This repeats until a response arrives or one of those
				// conditions fails, and the retry uses plain execute().
				if (YSApplication.isOnline()
						&& YSApplication.userData != null) {

					new GetQuotaAsyncTask().execute((Void[]) null);

				}
			}
		}

	}

	/**
	 * Sends this install's device id with the access token to the server and only logs the
	 * response.
	 */
	private class UpdateDeviceTask extends AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(mContext, ((YSApplication) getApplicationContext()).getVersion());
			YSApplication.logmsg("TOKEN", YSApplication.registrationId);

		}

		@Override
		protected String doInBackground(Void... params) {
			String response = null;

			try {

				response = mRestClient.updateDevice(
						YSApplication.userData.getAccessToken(),
						YSApplication.userData.getDeviceId());

			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}

			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("RESULT", result);

			}
		}
	}

	/**
	 * Calls StatusBarManager.expand, which is not public API, through reflection to open the
	 * status bar. On versions without that method the lookup throws, and the empty catch lets
	 * onCreate continue.
	 */
	private void expand() {
		try {
			Object statusBarService = getSystemService("statusbar");
			Class<?> statusbarManager = Class
					.forName("android.app.StatusBarManager");
			Method expand = statusbarManager.getMethod("expand");
			expand.invoke(statusBarService);
		} catch (Exception e) {

		}
	}

	@Override
	public void onUpdateDevicesListener(int position) {
		menuWidget.updateList();

	}

}
