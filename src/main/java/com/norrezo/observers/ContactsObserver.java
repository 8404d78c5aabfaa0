package com.norrezo.observers;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.priterex.commons.PersistentLongValue;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSPhoneItem;
import com.norrezo.classes.YSUser;
import com.norrezo.http.RestClientV1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the contacts provider and treats a change as an insert, delete or update by comparing
 * the current contact count with YSApplication.sContactCount.
 */
public class ContactsObserver extends ContentObserver {

    private RestClientV1 mRestClient;
    private Context mContext;
    private final static int PER_PAGE = 15;
    private int currentPage;

    private List<YSContacts> contactList;
    private List<YSContacts> contactListDB;

    private Comparator<YSContacts> phoneCompare;
    private Comparator<YSContacts> sortCompare;

    public ContactsObserver(Context context) {
        // With a null Handler, ContentObserver runs onChange on a binder thread, so the count
        // query below runs off the main thread.
        super(null);
        mContext = context;
        // Orders by phone number as plain strings, so "12" sorts before "9" and "+" sorts before
        // any digit.
        phoneCompare = new Comparator<YSContacts>(){
            @Override
            public int compare(YSContacts lhs, YSContacts rhs) {
                return lhs.getPhoneNumber().compareTo(rhs.getPhoneNumber());
            }
        };
        // Case-insensitive name order using the default locale's toLowerCase.
        sortCompare = new Comparator<YSContacts>(){
            @Override
            public int compare(YSContacts lhs, YSContacts rhs) {
                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }
        };
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The default ContentObserver implementation forwards this call to onChange(boolean), so
        // the count check still runs on API 16+. Dropping this super call would skip it.
        super.onChange(selfChange, uri);
        Log.d("CONTACT_OBSERVER","-----"+uri.toString());
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d("CONTACT_OBSERVER","~~~~~~"+selfChange);
        final int currentCount = getContactCount();
        PersistentLongValue timeLastUpdate = new PersistentLongValue("contact_update");
        long timeNow = Calendar.getInstance().getTimeInMillis();
        if(timeNow-timeLastUpdate.getValue(mContext)>1500) {
            timeLastUpdate.setValue(mContext, timeNow);
            // A lower count means a delete and a higher count means an insert. The cached count
            // changes only in those two cases; an equal count is logged as an edit.
            if (currentCount < YSApplication.sContactCount) {
                Log.d("CONTACT_OBSERVER", "~~~~~~ delete");
                YSApplication.sContactCount = currentCount;
            } else if (currentCount == YSApplication.sContactCount) {
                Log.d("CONTACT_OBSERVER", "~~~~~~ update");
            } else {
                Log.d("CONTACT_OBSERVER", "~~~~~~ insert");
                YSApplication.sContactCount = currentCount;
            }
            new RetreiveContacts().execute();
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        Log.d("CONTACT_OBSERVER","~~~~~~ Change");
        // True means changes made by this app itself also reach onChange.
        return true;
    }

    /**
     * Returns 0 when the cursor is null or the query throws, so a failed query reads as zero
     * contacts.
     */
    private int getContactCount() {
        Cursor cursor = null;
        try {
            cursor =
                    mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                            null,
                            null,
                            null,
                            null);
            if (cursor != null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        } catch (Exception ignore) {
        } finally {
            // Runs on every path, including the early returns inside the try block.
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Reads every device contact and stores new (contact id, phone) pairs in the database.
     * onPostExecute then reloads the stored contacts and starts the paged server sync.
     */
    private class RetreiveContacts extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. It resets the working list and loads
            // the stored contacts that the background loop compares against.
            contactList = new ArrayList<YSContacts>();
            YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
            contactListDB = YSApplication.db.getAllContacts();
        }
        @Override
        protected String doInBackground(String... params) {
            String ret = null;
            ContentResolver cr = mContext.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            try {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        Cursor nameCur = null, emailCur = null, pCur = null;
                        try {
                            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            if (name == null) name = "";
                            String email = "";
                            String family = "";
                            String wholeMiddleName = "";
                            // The first space-separated token becomes the given name and the rest
                            // becomes the family name with a trailing space. "Ana Maria Lopez" gives
                            // "Ana" and "Maria Lopez ". A one-word name leaves family as "".
                            String[] nameParts = name.split("\\ ");
                            String given;
                            if (nameParts.length>1) {
                                given = nameParts[0];
                                for (int i = 1; i < nameParts.length; i++) {
                                    family += nameParts[i] + " ";
                                }
                            } else {
                                given = name;
                            }

                            String whereName = ContactsContract.Data.MIMETYPE + " = ? AND "
                                    + ContactsContract.Data.CONTACT_ID + " = ?";
                            String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
                            nameCur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                            // If there are several structured-name rows, the last middle name read
                            // wins.
                            while (nameCur.moveToNext()) {

                                String middlename = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));

                                wholeMiddleName = middlename;
                            }

                            nameCur.close();

                            emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                            // If there are several addresses, only the last email read is kept.
                            while (emailCur.moveToNext()) {
                                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));


                            }
                            emailCur.close();
                            // HAS_PHONE_NUMBER is read as a string and parsed. Phone rows are queried
                            // only when the value is positive.
                            if (Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                int phoneidx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                YSApplication.logmsg("PHONE_INFO","id: "+id+", email: "+email);
                                while (pCur.moveToNext()) {
                                    String phone = pCur.getString(phoneidx);
                                    // keep only digits and '+'
                                    StringBuilder sb = new StringBuilder();
                                    // For example, "+1 (555) 010-22" becomes "+155501022".
                                    for (int i=0;i<phone.length();i++) {
                                        if (Character.isDigit(phone.charAt(i))) {
                                            sb.append(phone.charAt(i));
                                        }else if(phone.charAt(i) == '+'){
                                            sb.append(phone.charAt(i));
                                        }
                                    }
                                    phone = sb.toString();
                                    YSContacts contact = new YSContacts(0,given,family.equals("null")?"":family,wholeMiddleName,"",email,phone,false,name, Integer.parseInt(id),"");
                                    if (!hasLetter(phone)) {
                                        if (contactList.size()>1) {
                                            Collections.sort(contactList,phoneCompare);
                                        }
                                        if (YSApplication.db==null) YSApplication.db = new DatabaseHandler(mContext);
                                        if (YSApplication.db.checkContactForPhoneId(contact)==0){
                                            YSApplication.db.addContact(contact);
                                            for (int i=0; i<contactListDB.size(); i++){
                                                if (contact.getInternalContactId()==contactListDB.get(i).getInternalContactId()){
                                                    YSContacts contactFromList = contactListDB.get(i);
                                                    if (!contactFromList.equals(contact)){
                                                        contactList.add(contact);
                                                    }
                                                }
                                            }

                                        }
                                        else contactList.add(contact);
                                        YSApplication.logmsg("CONTACT_INFO",contact.getFirstName()+" "+contact.getLastName()+" "+contact.getPhoneNumber());

                                        // A phone item is inserted only if this (internal id, phone)
                                        // pair is not already stored, so repeated runs do not
                                        // duplicate rows.
                                        if (YSApplication.db.checkPhoneItem(contact.getInternalContactId(), contact.getPhoneNumber())==0) {
                                            YSApplication.logmsg("CONTACT_INFO_AFTER", contact.getFirstName() + " " + contact.getLastName() + " " + contact.getPhoneNumber());
                                            YSApplication.db.addPhoneItem(contact.getFirstName() + " " + contact.getLastName(), contact.getPhoneNumber(), contact.getInternalContactId());
                                            contactList.add(contact);
                                        }
                                        // Fires each time the list size is a multiple of 20, such as
                                        // 20 or 40.
                                        if (contactList.size()%20 == 0) YSApplication.syncListUpdate(0);
                                    }
                                }

                                pCur.close();
                            }
                        } catch (Exception e) {
                            // A contact that cannot be read is skipped; the others are still read.
                            e.printStackTrace();
                            if (nameCur != null) nameCur.close();
                            if (emailCur != null) emailCur.close();
                            if (pCur != null) pCur.close();
                        }
                    }
                    // The returned value is ignored; onPostExecute reloads everything from the
                    // database.
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) cur.close();
            }
            return null;
        }

        public boolean hasLetter(String s){
            Character c;

            for (int n=0; n < s.length(); n++) {
                c = s.charAt(n);
                if (Character.isLetter(c)) return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Replaces the list with every stored contact, so the sync sends all contacts in the
            // database, not only those found on this run.
            contactList = YSApplication.db.getAllContacts();
            Collections.sort(contactList, sortCompare);
            for (int i=0; i<contactList.size(); i++){
                List<String> phoneList = new ArrayList<String>();
                JSONObject phoneListObject = new JSONObject();
                List<YSPhoneItem> phoneItemList = YSApplication.db.getPhoneItemListForInternalId(contactList.get(i).getInternalContactId());
                for (int j=0; j<phoneItemList.size(); j++){
                    try {
                        JSONObject objectPhone = new JSONObject();
                        objectPhone.put("phone",phoneItemList.get(j).getPhone());
                        // Phones are keyed by their index as a string, e.g.
                        // {"0":{"phone":"123"},"1":{"phone":"456"}}.
                        phoneListObject.put(j+"",objectPhone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                contactList.get(i).setPhoneNumberList(phoneListObject.toString());

            }

            // Pages start at 0. Each SyncContactsAsyncTask starts the next one until the server
            // step returns "done" or null. Only the main device of an account uploads.
            currentPage = 0;
            YSApplication.initUserData();
            if (YSApplication.userData != null && YSApplication.userData.isMain()) {
                SyncContactsAsyncTask mSyncContactsAsyncTask = new SyncContactsAsyncTask();
                mSyncContactsAsyncTask.execute();
            }
        }
    }

    private class SyncContactsAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new REST client and fresh user data are created for every page, on the UI thread.
            mRestClient = new RestClientV1(mContext, ((YSApplication) mContext.getApplicationContext()).getVersion());
            YSApplication.initUserData();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String resultSync = null;
            try {
                if (currentPage * PER_PAGE < contactList.size()) {
                    resultSync = mRestClient.syncContacts(YSApplication.userData.getAccessToken(), contactList, currentPage, PER_PAGE);
                } else if (contactList.size()-currentPage*PER_PAGE>0) {
                    resultSync = mRestClient.syncContacts(YSApplication.userData.getAccessToken(), contactList, currentPage, PER_PAGE);
                } else {
                    // "done" is the sentinel that stops the page chain. An exception leaves the
                    // result null instead.
                    resultSync = "done";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultSync;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Null ends the chain without the "done" handling, so isSyncRunning is not cleared on
            // that path.
            if (s!=null){
                if (s.equals("done")){
                    YSApplication.isSyncRunning = false;
                    YSApplication.syncUpdate(0);
                    Calendar cal = Calendar.getInstance();
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale. The
                    // pattern carries no zone, so the stored time is local.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                    Date nowDate = cal.getTime();
                    String date = sdf.format(nowDate);
                    YSApplication.SavePreferences("timestamp_yo",date);
                    YSApplication.logmsg("FORMAT_DATE",date);
                }
                else {
                    YSApplication.logmsg("RESULT_SYNC", s);
                    try {
                        // Each element needs internal_contact_id and a devices array. Each device
                        // needs id, user_id, name, model, system_version, main and confirmed. A
                        // missing key throws and drops the rest of this page.
                        JSONArray array = new JSONArray(s);
                        for (int i=0; i<array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            JSONArray arrayDevices = object.getJSONArray("devices");
                            if (arrayDevices.length()>0) {
                                YSApplication.logmsg("HAS_DEVICES",i+"");
                                YSContacts deviceContact = YSApplication.db.getContactForInternalContactId(object.getInt("internal_contact_id"));
                                deviceContact.setHasDevice(true);
                                YSApplication.db.updateContact(deviceContact);
                                for (int j = 0; j < arrayDevices.length(); j++) {
                                    JSONObject deviceObject = arrayDevices.getJSONObject(j);
                                    YSUser device = new YSUser(deviceObject.getInt("id"), deviceObject.getInt("user_id"), deviceObject.getString("name"),
                                            deviceObject.getString("model"), deviceObject.getString("system_version"), "", "",
                                            deviceObject.getBoolean("main"), deviceObject.getBoolean("confirmed"), true);
                                    YSApplication.db.deleteDeviceWithType(device.getDeviceId(), 1);
                                    YSApplication.db.addDevice(device, 1, deviceContact.getInternalContactId());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // request the next page
                    currentPage++;
                    SyncContactsAsyncTask mSyncContactsAsyncTask = new SyncContactsAsyncTask();
                    mSyncContactsAsyncTask.execute();
                }
            }
        }
    }
}
