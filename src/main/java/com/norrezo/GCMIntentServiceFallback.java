/*
 * Receives GCM push messages and registration callbacks, keeps the registration id in the
 * application's shared preferences and in YSApplication.registrationId, and turns each message
 * into either a system notification or a chain of background syncs. handleMessage joins every
 * extra into YSApplication.notifMsg and picks a path from "op_type": contact updates start
 * ListContactsAsyncTask, which pages through contacts and then starts ListDevicesAsyncTask;
 * "update_devices" starts the device task directly; "new_transfer" starts ListTransferAsyncTask;
 * other cases post a notification at once. The tasks share the fields mContext, currentPage and
 * timeStamp, write into YSApplication.db, and start their next page from onPostExecute, so pages
 * run one after another. A response whose message is "Invalid token" clears the user data, resets
 * the database and opens the splash screen.
 */
package com.norrezo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.priterex.norrezo.activity.YSSplashActivity;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.google.android.gcm.GCMBaseIntentService;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.classes.YSUser;
import com.norrezo.http.RestClientV1;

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

public class GCMIntentServiceFallback extends GCMBaseIntentService {

    /**
     * Preference key for the stored registration id.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Preference key for the versionCode saved with the id; getRegistrationId returns "" when it
     * differs from the running versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "GCM_INFO";

    /**
     * Set by handleMessage before any task starts; every task builds its REST client and database
     * from it.
     */
    Context mContext;
    /**
     * Contacts timestamp read in ListContactsAsyncTask.onPreExecute and reused by the retry in its
     * error path.
     */
    String timeStamp;
    /**
     * Page counter shared by the contact and device tasks; handleMessage sets it to 1 and the
     * contact task sets it back to 1 before handing over to the device task.
     */
    int currentPage;
    /**
     * Page size sent with contact and device list requests.
     */
    int PER_PAGE = 30;
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Reassigned on each sendNotification call.
     */
    NotificationManager mNotificationManager;
   

    public GCMIntentServiceFallback() {
        // The base class receives the sender id through this constructor.
        super("YOUR_GCM_SENDER_ID");

    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        handleMessage(context, intent);
    }

    @Override
    protected void onRegistered(Context context, String reg_id) {

        YSApplication.logmsg("REG_ID", reg_id);
        // The id is saved to preferences before handleRegistration runs; both set
        // YSApplication.registrationId to the same value.
        storeRegistrationId(context, reg_id);

        handleRegistration(context, reg_id);
    }

    @Override
    protected void onUnregistered(Context context, String reg_id) {

        // Blanks only the "devicetoken" entry; the value under PROPERTY_REG_ID is not touched
        // here.
        SharedPreferences settings = getGcmPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("devicetoken", "");
        editor.commit();

        YSApplication.registrationId = "";
    }

    private void handleMessage(Context context, Intent intent) {

        mContext = context;

        // Cleared so text from an earlier push is not carried into this message's notification.
        YSApplication.notifMsg = "";

        YSApplication.logmsg("DEVICES", "from gcm ?");

        Bundle extras = intent.getExtras();
        // 0: show notification, 1: sync started or skipped, 3: fetch new transfers
        int non_sync_notif = 0;
        // Each push starts paging from the first page.
        currentPage = 1;

        // Appends every extra's string value plus a space, in keySet order; Bundle.getString
        // yields null for a non-string value, which appends "null ". For example, extras
        // message="Hi" and op_type="update" give "Hi update " or "update Hi ".
        for (String key : extras.keySet()) {
            YSApplication.notifMsg += extras.getString(key) + " ";
            if (key.equals("op_type")) {
                YSApplication.logmsg("KEY", key + " " + extras.get(key));

                // Reloads userData so the null check below reflects the current saved login.
                YSApplication.initUserData();

                // While a sync is running the op_type is ignored, non_sync_notif stays 0, and a
                // notification is posted instead.
                if (!YSApplication.isSyncRunning) {
                    if (YSApplication.userData != null) {
                        // "update" and "deactivate" both run the contacts sync, which ends by
                        // running the device sync as well.
                        if (extras.getString(key).equals("update")) {
                            non_sync_notif = 1;
                            ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
                            mListContactsAsyncTask.execute();
                        }
                        if (extras.getString(key).equals("update_devices")) {
                            non_sync_notif = 1;
                            ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
                            mListDevicesAsyncTask.execute();
                        }
                        if (extras.getString(key).equals("deactivate")) {
                            non_sync_notif = 1;
                            ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
                            mListContactsAsyncTask.execute();
                        }
                        // The transfer task starts after the loop, once notifType has been set.
                        if (extras.getString(key).equals("new_transfer")) {
                            non_sync_notif = 3;
                        }
                    } else {
                        // Without user data these types only suppress the notification; no sync
                        // runs, and "new_transfer" leaves the value at 0, so it is shown as a
                        // notification.
                        if (extras.getString(key).equals("update")) {
                            non_sync_notif = 1;
                        }
                        if (extras.getString(key).equals("update_devices")) {
                            non_sync_notif = 1;
                        }
                        if (extras.getString(key).equals("deactivate")) {
                            non_sync_notif = 1;
                        }

                    }
                }
            }
        }

        if (intent.hasExtra("op_type")) {
            // Set after the loop and before the notification or transfer step below.
            YSApplication.notifType = intent.getStringExtra("op_type");
        }

        // Value 0 tells the application's listeners and posts a system notification; value 1 does
        // nothing more here because the started task reports on its own.
        if (non_sync_notif == 0) {
            YSApplication.onNotification(0, YSApplication.notifMsg);
            sendNotification(YSApplication.notifMsg);
        }
        // The notification for a transfer is posted by the task's onPostExecute once the list has
        // been fetched and stored.
        if (non_sync_notif == 3) {
            ListTransferAsyncTask mListTransferAsyncTask = new ListTransferAsyncTask();
            mListTransferAsyncTask.execute();
        }

    }

    private void handleRegistration(final Context context, String reg_id) {
        YSApplication.registrationId = reg_id;

    }

    private void sendNotification(String msg) {

        // Android reads this as alternating off and on times in milliseconds: wait 0, vibrate 1,
        // wait 0, vibrate 1.
        long[] pattern = {0, 1, 0, 1};

        Intent newsIntent = new Intent();

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and flags 0 wrap the bare Intent built above.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                newsIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setWhen(System.currentTimeMillis())
                .setVibrate(pattern).setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.BLUE, 1000, 1000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);

        // A random id makes each push its own notification instead of replacing the last one; two
        // equal random values would replace.
        mNotificationManager.notify(new Random().nextInt(), mBuilder.build());

    }

    /**
     * Saves the id together with the current versionCode so getRegistrationId can detect an app
     * upgrade; commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        YSApplication.registrationId = regId;

        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" when the stored id is empty or the text "null", when the "devicetoken" fallback
     * is also empty or "null", or when the saved app version differs. Example: id "abc" saved with
     * version 3, running version 4, gives "".
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("null") || registrationId.equals("")) {
            registrationId = YSApplication.LoadPreferences("devicetoken");
        }
        if (registrationId.isEmpty() || registrationId.equals("null")) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Integer.MIN_VALUE as the default makes a missing version fail the comparison against
            // any ordinary versionCode.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                    Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Reads this package's versionCode; a NameNotFoundException is rethrown unchecked, so callers
     * get no error value to test.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGcmPreferences(Context context) {

        // The context is this service, not an Activity; the application holds the "shareapp" file.
        return YSApplication.getSharedPref();
    }

    /**
     * Fetches one page of contacts changed since timeStamp, stores the contacts, their phone
     * numbers and their confirmed devices as type 1, then either requests the next page or saves a
     * new timestamp and starts the device sync.
     */
    private class ListContactsAsyncTask extends AsyncTask<Void, Void, String> {
        private RestClientV1 mRestClient;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRestClient = new RestClientV1(mContext,
                    ((YSApplication) mContext.getApplicationContext()).getVersion());
            timeStamp = "";
            // The literal "null" read from preferences is treated as an empty timestamp.
            timeStamp = YSApplication.LoadPreferences("timestamp_yo");
            if (timeStamp.equals("null")) {
                timeStamp = "";
            }
            YSApplication.logmsg("TIMESTAMP_SENT", timeStamp);
        }

        protected String doInBackground(Void... params) {
            // Any exception leaves the result null; onPostExecute then does nothing, so the page
            // chain stops and no device sync follows.
            String mResponse = null;
            try {
                mResponse = mRestClient.listContacts(YSApplication.userData.getAccessToken(), timeStamp, currentPage, PER_PAGE, true);
                return mResponse;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                YSApplication.logmsg("CONCTATS", result);

                try {
                    YSContacts contact;
                    YSUser user;
                    // A body that is not a JSON array throws here and is handled in the catch
                    // below; contacts already written from this page stay written.
                    JSONArray jsArray = new JSONArray(result);
                    for (int i = 0; i < jsArray.length(); i++) {
                        boolean hasDevice = false;
                        // A contact without a "devices" array throws, which ends processing of the
                        // whole page at that contact.
                        JSONArray jsDevices = jsArray.getJSONObject(i).getJSONArray("devices");
                        JSONObject object = jsArray.getJSONObject(i);
                        contact = new YSContacts(
                                object.getInt("id"),
                                object.getString("first_name"),
                                object.getString("last_name"),
                                object.getString("middle_name"),
                                object.getString("organization"),
                                object.getString("email"),
                                "",
                                false,
                                "",
                                object.getInt("internal_contact_id"),
                                object.getString("phone_numbers"));

                        if (jsDevices.length() > 0) {
                            hasDevice = true;
                        }

                        contact.setHasDevice(hasDevice);

                        // Replaces YSApplication.db with a new handler for every contact.
                        YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
                        // For a known contact, its type-1 device rows are deleted first so the
                        // rows added below match this response only.
                        if(YSApplication.db.checkContact(contact.getInternalContactId()) > 0){
                            List<YSUser> userList = YSApplication.db.getDevicesForInternalContactIdWithType(contact.getInternalContactId(), 1);
                            for (int t = 0; t < userList.size(); t++) {
                                YSApplication.db.deleteDeviceWithType(userList.get(t).getDeviceId(), 1);
                            }                            
                        }

                        // Phone numbers are added only when missing for this contact; numbers
                        // absent from the response are never removed here.
                        JSONArray phoneItems = jsArray.getJSONObject(i).getJSONArray("phone_numbers");

                        for (int k = 0; k < phoneItems.length(); k++) {

                            if (YSApplication.db.checkPhoneItem(contact.getInternalContactId(), phoneItems.getJSONObject(k).getString("phone")) == 0) {
                                YSApplication.db.addPhoneItem(
                                        contact.getFirstName() + " " + contact.getLastName(),
                                        phoneItems.getJSONObject(k).getString("phone"),
                                        contact.getInternalContactId());
                            }

                        }

                        // Only confirmed devices are stored; update or add is chosen by
                        // checkPhoneItem on the contact and the device's phone value, not by
                        // device id.
                        if (jsDevices.length() > 0) {
                            for (int k = 0; k < jsDevices.length(); k++) {

                                JSONObject jsDeviceItem = jsDevices.getJSONObject(k);

                                user = new YSUser(
                                        jsDeviceItem.getInt("id"),
                                        jsDeviceItem.getInt("user_id"),
                                        jsDeviceItem.getString("name"),
                                        jsDeviceItem.getString("model"),
                                        jsDeviceItem.getString("system_version"),
                                        "",
                                        "",
                                        jsDeviceItem.getBoolean("main"),
                                        jsDeviceItem.getBoolean("confirmed"),
                                        true);

                                // Ties the device row to the contact it came from.
                                user.internalContactId = contact.getInternalContactId();

                                if (user.isConfirmed()) {

                                    if (YSApplication.db.checkPhoneItem(user.internalContactId, user.getPhone()) > 0) {
                                        YSApplication.db.updateDevice(user);
                                    } else {
                                        YSApplication.db.addDevice(user, 1, contact.getInternalContactId());
                                    }
                                }
                            }
                        }

                        // The contact row is inserted or updated after its phone numbers and
                        // devices.
                        if (YSApplication.db.checkContact(contact.getInternalContactId()) > 0) {
                            YSApplication.db.updateContact(contact);
                        } else {
                            YSApplication.db.addContact(contact);
                        }

                    }

                    // Reported after every page, including the last.
                    YSApplication.syncListUpdate(0);

                    // Paging ends when a page holds fewer than 5 items. Example: 30 items request
                    // page 2; 3 items end the sync.
                    if (jsArray.length() < 5) {

                        YSApplication.isSyncRunning = false;
                        YSApplication.syncUpdate(0);
                        
                        // The saved time is now minus getTimeZoneDifferenceValue hours and minus 2
                        // minutes, formatted without a zone. Example: 14:30 with a difference of 2
                        // gives 12:28.
                        Calendar tempCal = Calendar.getInstance();

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        tempCal.add(Calendar.HOUR, YSApplication.getTimeZoneDifferenceValue() * (-1));

                        tempCal.add(Calendar.MINUTE, -2);

                        Date todaysDate = tempCal.getTime();
                        String todaystring = df.format(todaysDate);

                        // The timestamp is saved if the last page had items or more than one page
                        // ran; a single empty first page keeps the old timestamp.
                        if (jsArray.length() != 0) {
                            YSApplication.logmsg("TIMESTAMP", todaystring);
                            YSApplication.SavePreferences("timestamp_yo", todaystring);
                        } else if (currentPage != 1) {
                            YSApplication.logmsg("TIMESTAMP", todaystring);
                            YSApplication.SavePreferences("timestamp_yo", todaystring);
                        }
                        // Reset before the device task starts so its onPreExecute sees page 1 and
                        // clears the type-0 device rows.
                        currentPage = 1;

                        ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
                        mListDevicesAsyncTask.execute();

                    } else {
                        currentPage++;
                        ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
                        mListContactsAsyncTask.execute();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // A non-array body is tried as an object carrying a "message" field.
                    JSONObject j;

                    try {
                        j = new JSONObject(result);
                        String error = j.getString("message");
                        if (error.equals("Invalid token")) {

                            // An invalid token logs the user out: saved user data is cleared, the
                            // deactivate flag set and the database reinitialised.
                            YSApplication.SavePreferences("user_data", "");
                            YSApplication.deactivate = true;
                            // The database may still be null here when the array parse failed
                            // before any contact was processed.
                            if (YSApplication.db == null) {
                                YSApplication.db = new DatabaseHandler(mContext);
                            }
                            YSApplication.db.reinitDB();

                            Intent intent = new Intent(mContext, YSSplashActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        }
                    } catch (JSONException e1) {
                        // A body that is neither an array nor an object with a message discards the
                        // timestamp and retries the same page once with an empty timestamp.
                        if (!timeStamp.equals("")) {
                            YSApplication.SavePreferences("timestamp_yo", "");
                            timeStamp = "";
                            ListContactsAsyncTask mListContactsAsyncTask = new ListContactsAsyncTask();
                            mListContactsAsyncTask.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches pages of devices, stores confirmed ones as type 0 with contact id -1, and calls
     * YSApplication.onUpdateDevice when a page holds fewer than 5 items.
     */
    private class ListDevicesAsyncTask extends AsyncTask<Void, Void, String> {

        private RestClientV1 mRestClient;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRestClient = new RestClientV1(mContext,
                    ((YSApplication) mContext.getApplicationContext()).getVersion());

            // Reloads userData because this task can start straight from handleMessage as well as
            // after the contacts sync.
            YSApplication.initUserData();

            YSApplication.db = new DatabaseHandler(mContext);
            // Clears type-0 device rows before the first page's request is sent; later pages add
            // to them.
            if (currentPage == 1) {
                YSApplication.db.deleteDeviceType(0);
            }
        }

        protected String doInBackground(Void... params) {

            // Any exception leaves the result null, so nothing further runs and onUpdateDevice is
            // not called.
            String mResponse = null;
            try {
                mResponse = mRestClient.listDevices(YSApplication.userData.getAccessToken(), currentPage, PER_PAGE);

                return mResponse;
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {

                YSApplication.logmsg("DEVICES", result);
                YSApplication.logmsg("counter", currentPage + " ");
                YSUser user;
                try {
                    JSONArray jsArray = new JSONArray(result);
                    for (int i = 0; i < jsArray.length(); i++) {
                        // Unlike the contacts path, this reads "os_type" and "public" from the
                        // response.
                        user = new YSUser(
                                jsArray.getJSONObject(i).getInt("id"),
                                jsArray.getJSONObject(i).getInt("user_id"),
                                jsArray.getJSONObject(i).getString("name"),
                                jsArray.getJSONObject(i).getString("model"),
                                jsArray.getJSONObject(i).getString("system_version"),
                                jsArray.getJSONObject(i).getString("os_type"),
                                "",
                                jsArray.getJSONObject(i).getBoolean("main"),
                                jsArray.getJSONObject(i).getBoolean("confirmed"),
                                jsArray.getJSONObject(i).getBoolean("public"));

                        if (user.isConfirmed()) {

                            if (YSApplication.db == null) {
                                YSApplication.db = new DatabaseHandler(mContext);
                            }
                            // Only a count of exactly 1 updates; 0 or any other count adds a new
                            // row.
                            if (YSApplication.db.checkDevice(user.getDeviceId()) == 1) {
                                YSApplication.db.updateDevice(user);
                            } else {
                                YSApplication.db.addDevice(user, 0, -1);
                            }

                        }
                    }

                    // Same stop rule as the contacts task: fewer than 5 items ends paging and
                    // triggers the update callback once.
                    if (jsArray.length() < 5) {
                        YSApplication.logmsg("RETREIVE", "retreive");
                        YSApplication.onUpdateDevice(0);
                    } else {
                        currentPage++;
                        ListDevicesAsyncTask mListDevicesAsyncTask = new ListDevicesAsyncTask();
                        mListDevicesAsyncTask.execute();
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                    JSONObject j;

                    try {
                        j = new JSONObject(result);
                        String error = j.getString("message");
                        if (error.equals("Invalid token")) {

                            YSApplication.SavePreferences("user_data", "");
                            YSApplication.deactivate = true;
                            // YSApplication.db was assigned in onPreExecute, so it is set here.
                            YSApplication.db.reinitDB();

                            Intent intent = new Intent(mContext, YSSplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        }
                    } catch (JSONException e1) {
                        // Other unparsable bodies are only logged; unlike the contacts task there
                        // is no retry.
                        e1.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Fetches transfers since the saved "timestamp_transfer", stores each one, advances the
     * timestamp when any arrived, and then notifies listeners and posts a notification.
     */
    private class ListTransferAsyncTask extends AsyncTask<Void, Void, String> {
        private RestClientV1 mRestClient;
        private String timestampTr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the service's application context instead of mContext for the REST client.
            mRestClient = new RestClientV1(getApplicationContext(),
                    ((YSApplication) getApplicationContext()).getVersion());
            timestampTr = "";
            // Unlike the contacts task, a literal "null" here is sent as is.
            timestampTr = YSApplication.LoadPreferences("timestamp_transfer");
            YSApplication.logmsg("TIMESTAMP_SENT", timestampTr);
        }

        protected String doInBackground(Void... params) {
            // An exception leaves the result null, and then no notification is posted for this
            // transfer push.
            String mResponse = null;
            try {
                mResponse = mRestClient.listTransfers(YSApplication.userData.getAccessToken(), timestampTr);
                return mResponse;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                YSApplication.logmsg("LIST_TRANSFER", result);
                YSTransferInfo transferInfo;
                // Computed once before parsing, so the saved timestamp and every stored transfer
                // use the same shifted instant, one that is two minutes earlier than the
                // zone-adjusted current time.
                Calendar tempCal = Calendar.getInstance();

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                tempCal.add(Calendar.HOUR, YSApplication.getTimeZoneDifferenceValue() * (-1));
                tempCal.add(Calendar.MINUTE, -2);
                Date todaysDate = tempCal.getTime();
                String todaystring = df.format(todaysDate);
                try {
                    JSONArray jsArray = new JSONArray(result);
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject object = jsArray.getJSONObject(i);
                        transferInfo = new YSTransferInfo(object.getInt("id"),
                                object.getInt("sender_device_id"),
                                object.getString("status"),
                                object.getString("transfer_files"),
                                object.getString("sender_phone_number"),
                                object.getInt("sender_device_id"),
                                tempCal.getTimeInMillis());
                        // The database may be null when the service process has not yet run a
                        // contact or device sync.
                        if (YSApplication.db == null) {
                            YSApplication.db = new DatabaseHandler(mContext);
                        }
                        YSApplication.db.addTransfer(transferInfo);

                    }

                    // The timestamp advances only when the response held at least one transfer.
                    if (jsArray.length() > 0) {
                        YSApplication.SavePreferences("timestamp_transfer", todaystring);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even when the list was empty or could not be parsed, as long as the
                // request returned a body.
                YSApplication.onReceiveTransfer(0, YSApplication.notifMsg);
                sendNotification(YSApplication.notifMsg);

            }
        }
    }

}
