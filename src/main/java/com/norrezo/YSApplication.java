package com.norrezo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.priterex.norrezo.interfaces.ActionBarListener;
import com.priterex.norrezo.interfaces.ProgressBarListener;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.Constants;
import com.crashlytics.android.Crashlytics;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.koushikdutta.urlimageviewhelper.DBUrlDownloader;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.webimageloader.ImageLoader;
import com.webimageloader.loader.MemoryCache;
import com.webimageloader.util.IOUtil;
import com.norrezo.classes.SAFile;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSDownloadInfo;
import com.norrezo.classes.YSPhoneItem;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.TransferFiles;
import com.norrezo.http.RestClientV1;
import com.norrezo.interfaces.AddTransferListener;
import com.norrezo.interfaces.IntentUpdateListener;
import com.norrezo.interfaces.IntentUploadUpdateListener;
import com.norrezo.interfaces.NotificationListener;
import com.norrezo.interfaces.SyncListener;
import com.norrezo.interfaces.TopListener;
import com.norrezo.interfaces.TransferRefreshListener;
import com.norrezo.interfaces.UpdateListener;
import com.norrezo.interfaces.UpdateTransferListener;
import com.norrezo.interfaces.UploadUpdateListener;
import com.norrezo.service.ContactsService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.HoloEverywhere;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSApplication extends Application {
	
	//SERVICES
	public static final String IMAGE_LOADER_SERVICE = "image_loader";
	public static final boolean DEBUG = true;
	private static Comparator<YSContacts> sortCompare;
	public static Typeface fontHelvetica;
	public static Typeface fontHelveticaT;
	public static Typeface fontHelveticaBold;
	
	private static final String PACKAGE = 
			YSApplication.class.getPackage().getName();
	
	//ACTION BAR CALLBACK LISTENER
	public static String notifMsg = "";
	public static String notifType = "";
	public static String registrationId = "";
	public static boolean hasNotification = false;
	public static int deviceId = -1;
	
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor editor;
	public static DatabaseHandler db = null;
	public static long timestamp = 0L;
	public static boolean deactivate = false;
	
	//INTERFACES
	public static ActionBarListener actionBarListener;
	public static UpdateListener updateListener;
	public static ProgressBarListener progBarListener;
	public static UpdateTransferListener updateTransferListener;
	public static IntentUpdateListener intentUpdateListener = null;
	public static SyncListener syncListener;
	public static UploadUpdateListener uploadUpdateListener = null;
	public static IntentUploadUpdateListener intentUploadUpdateListener = null;
	public static int uploadStarted = 0;
	public static AddTransferListener addTransferListener;
	public static TransferRefreshListener transferRefreshListener = null;
	public static NotificationListener notificationListener = null;
	public static TopListener topListener = null;
	
	//IMAGE LOADER
    private ImageLoader imageLoader;
    //CONV
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; //10mb
    private static final int MEMORY_DIVIDER = 8;
    private static final String CACHE_FOLDER_NAME = "images";

    
    //DOWNLOAD INFO
    public static YSDownloadInfo dwInfo = null;
    public static YSDownloadInfo upInfo = null;
    
    //URLConnection
    private static ConnectivityManager mCm;
    
    //RESTCLIENT
    private static RestClientV1 mRestClient;
    
    //VERSION
    private String mVersion;
    
    //DROPBOX
    public static DropboxAPI<AndroidAuthSession> mApi;
    
    //SYNCHRONIZING
    private static SyncContactsAsyncTask mSyncContacts;
    public static List<YSUser> myDevicesList;
    public static boolean isSyncRunning = false;
    public static boolean mRefreshDatabase = false;
    
    //SYNC HTTP
    private static final int PER_PAGE = 15;
    private static int currentPage = 0;
    
    //CONTACT LIST
    private static List<YSContacts> contactList;
    public static YSUser userData;

    //FEEDBACK
    public static RetreiveContacts mRetreiveContacts;
    
    //DROPBOX
    public static boolean dbUnlinked;
    
    //SYNC_CONTACTS
    public static int sContactCount = 0;
    private static Comparator<YSContacts> phoneCompare;
    
	private static Context sContext = null;

	//TIME
	public static long timeFrame = 0L;
	
	//FILES
	public static int filesCount = 0;
	public static int imagesCount = 0;
    public static int dropboxCount = 0;
    public static List<SAFile> markedPasteList;
    
    public static List<String> photoList;
    
    public static List<SAFile> markedRenameList;

    public static List<Long> downloadSizeList;
    
    static {
    	// Runs once, before any activity is created, so the HoloEverywhere preference backend,
    	// widget package and theme mappings are in place before the first theme lookup.
    	HoloEverywhere.DEBUG = DEBUG;
    	HoloEverywhere.PREFERENCE_IMPL = HoloEverywhere.PreferenceImpl.JSON;

    	LayoutInflater.registerPackage(PACKAGE + ".widget");
    	
    	ThemeManager.setDefaultTheme(ThemeManager.MIXED);
    	
    	// The FULLSCREEN flag is added to the default theme only on API 11 and later.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	    ThemeManager.modify(ThemeManager.FULLSCREEN);
    	}
    	
    	ThemeManager.map(ThemeManager.DARK, R.style.Holo_ShareApp_Theme);
    	ThemeManager.map(ThemeManager.LIGHT, R.style.Holo_ShareApp_Theme_Light);
    	ThemeManager.map(ThemeManager.MIXED, R.style.Holo_ShareApp_Theme_Light_DarkActionBar);
    	
    	// Each base theme combined with the FULLSCREEN flag maps to its own fullscreen style, so
    	// every flag combination that can be requested has a style.
    	ThemeManager.map(ThemeManager.DARK | ThemeManager.FULLSCREEN,
    	    R.style.Holo_ShareApp_Theme_Fullscreen);
    	ThemeManager.map(ThemeManager.LIGHT | ThemeManager.FULLSCREEN,
    	    R.style.Holo_ShareApp_Theme_Light_Fullscreen);
    	ThemeManager.map(ThemeManager.MIXED | ThemeManager.FULLSCREEN,
    	    R.style.Holo_ShareApp_Theme_Light_DarkActionBar_Fullscreen);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();

        mVersion = getVersionString(this);
        myDevicesList = new ArrayList<YSUser>();
        mCm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        sharedPreferences = getSharedPreferences("shareapp", 
        		Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        
        // Both transfer records start with an empty name and zero progress.
        dwInfo = new YSDownloadInfo();
        upInfo = new YSDownloadInfo();
        dwInfo.name = "";
        dwInfo.progress = 0;
        upInfo = new YSDownloadInfo();
        upInfo.name = "";
        upInfo.progress = 0;
        
        imageLoader = getBuilder()
    		   .build();
        UrlImageViewHelper.getDownloaders().add(new DBUrlDownloader());
        
        phoneCompare = new Comparator<YSContacts>() {
    		public int compare(YSContacts arg0, YSContacts arg1) {
    			// Orders contacts by raw phone string. sortCompare below orders them by
    			// lower-cased name.
    			return arg0.getPhoneNumber().compareTo(arg1.getPhoneNumber());
    		}
        };
        
        sortCompare = new Comparator<YSContacts>() {
        	public int compare(YSContacts arg0, YSContacts arg1) {
        		return arg0.getName().toLowerCase().compareTo(
        				arg1.getName().toLowerCase());
        	}
        };
        currentPage=1;
        
        //FONTS
        
        fontHelvetica = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "Helvetica.ttf");
        fontHelveticaT = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "HelveticaLt.ttf");
        fontHelveticaBold = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "Helvetica_bold.ttf");
        
        Intent intent = new Intent(this.getApplicationContext(), ContactsService.class);
        this.startService(intent);
        
        // Static helpers and the background tasks read sContext. They need onCreate to have run
        // first.
        sContext = this;
    }
    
    /**
     * mCm is set in onCreate, so this works only after the application has been created. A
     * connecting network also counts as online.
     */
    public static boolean isOnline() {
        NetworkInfo netInfo = mCm.getActiveNetworkInfo();                     
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    public static void showToast(Context context, String mesg){
    	int duration = Toast.LENGTH_SHORT;
    	Toast toast = Toast.makeText(context, mesg, duration);
    	toast.show();
    }
    public static void logmsg(String tag, String msg){
    	// Debug logging goes out only while DEBUG is true.
    	if (DEBUG == true){
    		Log.d(tag,msg);
    	}
    }
    
	public static void SavePreferences(String key, String value){
	    YSApplication.editor.putString(key,value);
	    // commit writes synchronously and blocks the caller until the write finishes.
	    YSApplication.editor.commit();
	}

	/**
	 * Absent keys yield the four-letter string "null", not a Java null.
	 */
	public static String LoadPreferences(String key){
		return YSApplication.sharedPreferences.getString(key, "null");
	}
	
	public static void onAction(int id){
		if(actionBarListener != null){
			actionBarListener.onAction(id);
		}
	}
	
	public static void onUpdateDevice(int id){
		if(updateListener != null){
			updateListener.onUpdateDevicesListener(id);
		}
	}
	
	public static void onRefreshTopLayout(){
		if(topListener != null){
			topListener.refreshTopLayout();
		}
	}
	
	public static void onProgressBar(int actionId){
		if(progBarListener != null){
			progBarListener.onProgressAction(actionId);
		}
	}
	
	public static void onAddTransfer(int actionId){
		if(addTransferListener != null){
			addTransferListener.onAcceptTransfer(0);
		}
	}
	
	/**
	 * Returns both values or null. One stored without the other counts as none.
	 */
	public static String[] getKeys() {
        String key = sharedPreferences.getString("ACCESS_KEY", null);
        String secret = sharedPreferences.getString("ACCESS_SECRET", null);
        String[] ret = null;
        if (key != null && secret != null) {
        	ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        } else {
        	ret = null;
        }
        return ret;
    }
    
    public static void storeKeys(String key, String secret) {
        // Save the access key for later
        editor.putString("ACCESS_KEY", key);
        editor.putString("ACCESS_SECRET", secret);
        editor.commit();
    }
    
    public static void clearKeys() {
        editor.remove("ACCESS_KEY");
        editor.remove("ACCESS_SECRET");
        editor.commit();
    }
    
    /**
     * With stored keys the session is already authenticated. Without them an unlinked session is
     * returned for the auth flow.
     */
    public static AndroidAuthSession buildDropboxSession() {
    	AppKeyPair appKeyPair;
    	AccessTokenPair accessToken;
    	AndroidAuthSession session;
        appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        String[] stored = getKeys();
        
        if (stored != null) {
            accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, Constants.ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, Constants.ACCESS_TYPE);
        }
        return session;
    }
    
    /**
     * Requires mApi to be set. The stored key pair is removed after the session is unlinked.
     */
    public static void unlinkDropbox(){
    	mApi.getSession().unlink();
    	clearKeys();
    }
    
    public static boolean dropboxIsLinked(){
    	return mApi.getSession().isLinked();
    }
    
    
    
    /**
     * @return package name, version name and version code read at startup
     */
    public String getVersion() {
    	return mVersion;
    }
    
    /**
     * Format is "<package>/<versionName> (<versionCode>) (gzip)", e.g. "com.norrezo/2.0 (20)
     * (gzip)". The app's own package is always installed, so the lookup failing is treated as
     * fatal.
     */
    private static String getVersionString(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.packageName + "/" + pi.versionName + " ("
					+ pi.versionCode + ") (gzip)";
		} catch (PackageManager.NameNotFoundException e) {
		    throw new RuntimeException(e);
		}
	}
    
 // PREPARATION FOR THREADS //
    public static void initUserData(){
    	YSUser user = new YSUser();
    	// LoadPreferences returns the text "null" when the key is absent. new JSONObject("null")
    	// then throws, and userData ends up null.
    	String userdata = LoadPreferences("user_data");
    	
		try {
			JSONObject userObject = new JSONObject(userdata);
			user.setDeviceId(userObject.getInt("id"));
			user.setName(userObject.getString("name"));
			user.setModel(userObject.getString("model"));
			user.setSystemVersion(userObject.getString("system_version"));
			user.setMain(userObject.getBoolean("main"));
			user.setConfirmed(userObject.getBoolean("confirmed"));
			user.setAccessToken(userObject.getString("access_token"));
			boolean isPublic = false;
			try{
				// Not stored yet ("null") counts as public, as the device was registered.
				isPublic = !LoadPreferences("isPublic").equals("false");
				user.setSpublic(isPublic);
			}catch(Exception e){
				//DEFAULT
				user.setSpublic(true);
			}
			// The nested "user" object holds the account id and phone, while the outer "id" is the
			// device id.
			JSONObject accountObject = userObject.getJSONObject("user");
			user.setUserId(accountObject.getInt("id"));
			user.setPhone(accountObject.getString("phone"));
			
			YSApplication.userData = user;
		} catch (JSONException e) {
			YSApplication.userData = null;
		}
		
    }
    
    /**
     * Reads every phone contact, stores it and its phone numbers in the local database, then
     * starts the server sync. An "error" result makes onPostExecute start a fresh run of this
     * task.
     */
    public static class RetreiveContacts extends AsyncTask<String, Void, String> {
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        // Resets the shared state used by both tasks. The sync chain starts at page 0, and
	        // isSyncRunning stays true until SyncContactsAsyncTask gets "done" or no reply.
	        contactList = new ArrayList<YSContacts>();
	        currentPage = 0;
	        isSyncRunning=true;
	        db = new DatabaseHandler(sContext.getApplicationContext());
	    }
	    
	    @Override
	    protected String doInBackground(String... param) {
	    	
	    	String s = "ok";   	
	    
	    	ContentResolver cr = sContext.getContentResolver();
	    	final Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, null);
	    	Cursor nameCur = null, emailCur = null, pCur = null;
	    	try {
	    		if(cur.getCount() > 0){
	    			while (cur.moveToNext()) {
	    				String id = cur.getString(
	    						cur.getColumnIndex(ContactsContract.Contacts._ID));
	    				String name = cur.getString(cur.getColumnIndex(
	    						ContactsContract.Contacts.DISPLAY_NAME));
	    				//NAME
	    				String firstName = "";
	    				String middleName = "";
	    				String lastName = "";
	    				String email = "";
	    				//split
	    				if(name != null){
	    					// Splits on single spaces. "Ana Maria Lopez" gives first name "Ana"
	    					// and last name "Maria Lopez " with a trailing space. A one-word name
	    					// becomes the first name only.
	    					String[] split = name.split("\\ ");
	    					if(split.length > 1){
	    						firstName = split[0];
	    						for (int i = 1;i<split.length;i++){
	    							lastName = lastName+split[i] +" ";
	    						}
	    					}else{
	    						firstName = name;
	    					}
	    				} else {
	    					name="No name - just for test";
	    					firstName = "No name - just for test";
	    				}
	    				//MIDDLE NAME//
	    				final String where1 = ContactsContract.Data.MIMETYPE
	    						+ " = ? AND "
	    						+ ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
	    						+ " = " + id;

	    				final String[] whereParams1 = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

	    				nameCur = sContext.getContentResolver()
	    						.query(ContactsContract.Data.CONTENT_URI, null,
	    								where1, whereParams1,
	    								ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
	    				
	    				// With several matching rows, only the last row's value is kept. The same
	    				// holds for the email loop below.
	    				while (nameCur.moveToNext()) {
	    					middleName = "";					
	    					middleName = nameCur.getString(nameCur
	    							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
	    				}
	    				nameCur.close();
	    				//EMAIL//	
	    				emailCur = cr
	    						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	    								null,
	    								ContactsContract.CommonDataKinds.Email.CONTACT_ID
	    										+ " = ?", new String[] { id }, null);
	    				while (emailCur.moveToNext()) {
	    					email = "";
	    					email = emailCur
	    							.getString(emailCur
	    									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	    				}
	    				emailCur.close();
	    					
	    				//PHONES//
	    				if (Integer
	    						.parseInt(cur.getString(cur
	    								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
	    					pCur = cr
	    							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	    									null,
	    									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	    											+ " = ?",
	    									new String[] { id }, null);
	    					int phoneidx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	    					while (pCur.moveToNext()) {
	    						String phone = pCur.getString(phoneidx);
	    						StringBuilder builder = new StringBuilder();
	    						// Keeps only digits and '+', so "+1 (555) 010-2030" becomes
	    						// "+15550102030". Numbers shorter than five chars after this are
	    						// skipped.
	    						for (int i = 0; i < phone.length(); i++) {
	    							if (Character.isDigit(phone.charAt(i))) {
	    								builder.append(phone.charAt(i));
	    							} else if (phone.charAt(i) == '+') {
	    								builder.append(phone.charAt(i));
	    							}
	    						}
	    						phone = builder.toString();
	    						
	    						YSContacts contact = new YSContacts(0, firstName, (lastName.equals("null") ? "" : lastName), 
	    								middleName, "", email, phone, false, name, Integer.parseInt(id),"");
	    						
	    						if(!hasLetter(phone)){
	    							if(phone.length()>=5 ){
	    								//ADD TO DB
	    								if(contactList.size() > 1){
	    									Collections.sort(contactList, phoneCompare);
	    								}
	    								
	    								//check if contact exists
	    								YSContacts localContact = null;
	    								// Up to five attempts, each reopening the handler if it is
	    								// null. The loop exits after the first attempt that does
	    								// not throw, and failures only go to Crashlytics.
	    								for(int m=0;m<5;m++){
	    									try{
	    										if(db == null){
	    											db = new DatabaseHandler(sContext.getApplicationContext());
	    										}
	    										localContact = db.getContactForInternalContactId(contact.getInternalContactId());
	    										if(localContact == null){
	    											db.addContact(contact);
	    											contactList.add(contact);
	    										}else{
	    											contact.setId(localContact.getId());
	    											contactList.add(contact);
	    											db.updateContact(contact);
	    										}
	    										break;
	    									}catch(Exception e){	
	    										Crashlytics.logException(e);
	    									}
	    								}
	    								logmsg("CONTACT_INFO", contact.getFirstName() + " " + contact.getLastName() + " " + contact.getPhoneNumber());
	    								
	    								//CHECK IF CONTACT ALREADY EXISTS IN PHONELIST TABLE
	    								for(int m=0;m<5;m++){
	    									try{
	    										if(db == null){
	    											db = new DatabaseHandler(sContext.getApplicationContext());
	    										}
	    										int exists = db.checkPhoneItem(contact.getInternalContactId(), contact.getPhoneNumber());
	    										// A phone row is added only if neither the internal
	    										// id plus number nor the full name plus number is
	    										// already stored.
	    										if(exists==0 && db.checkPhoneItemForName((contact.getFirstName() + " " + contact.getLastName()), phone)==0) {
	    											db.addPhoneItem((contact.getFirstName() + " " + contact.getLastName()), contact.getPhoneNumber(), contact.getInternalContactId());
	    											contactList.add(contact);
	    										}
	    										break;
	    									}catch(Exception e){
	    										Crashlytics.logException(e);	
	    									}
	    								}
	    							}	
	    						}
	    					}
	    					pCur.close();
	    				}
	    			}
	    		}
	    	} catch (Exception e){
	    		e.printStackTrace();
	    		Crashlytics.logException(e);
	    		s = "error";
	    		// Closes what the failing contact left open; a closed cursor is left as it is.
	    		if (nameCur != null) nameCur.close();
	    		if (emailCur != null) emailCur.close();
	    		if (pCur != null) pCur.close();
	    	}
	    	if (cur != null) cur.close();
	    	return s;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if(!result.equals("error")){
	        	
	        	// The list built in doInBackground is replaced here by the full table from the
	        	// database, sorted by lower-cased name.
	        	contactList = db.getAllContacts();
				Collections.sort(contactList, sortCompare);
				if(db != null){
					db.close();
					db = null;
					db = new DatabaseHandler(sContext.getApplicationContext());
				}
				//GET PHONELIST FOR LOCAL CONTACTS AND SYNC TO SERVER
				JSONObject phoneListObject;
				// Each contact gets its numbers as a JSON object keyed by index, e.g.
				// {"0":{"phone":"+15550102030"},"1":{…}}. If all five reads fail, the list stays
				// empty and "{}" is stored.
				for(int i=0;i<contactList.size();i++){
					List<YSPhoneItem> phoneList = new ArrayList<YSPhoneItem>();
					 phoneListObject = new JSONObject();
					for(int h=0;h<5;h++){
						try{
							if(db != null){
								db.close();
								db = null;
								db = new DatabaseHandler(sContext.getApplicationContext());
							}
							phoneList = db.getPhoneItemListForInternalId(contactList.get(i).getInternalContactId());
							break;
						}catch(Exception e){
							// retry with a fresh handler
						}
					}
					for(int j = 0; j<phoneList.size();j++){
						try {
							JSONObject objectPhone = new JSONObject();
							objectPhone.put("phone", phoneList.get(j).getPhone());
							phoneListObject.put(j+"", objectPhone);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					contactList.get(i).setPhoneNumberList(phoneListObject.toString());
					
				}
	        	// Only the device marked as main uploads contacts to the server.
	        	if(YSApplication.userData.isMain()){
	        		//SYNC THE CONTACTS WITH THE SERVER
	    			mSyncContacts = new SyncContactsAsyncTask();
	    			mSyncContacts.execute();
	        	}
	        }else{ // IF ERROR
	        	mRetreiveContacts = new RetreiveContacts();
	        	mRetreiveContacts.execute();
	        }
	    }
	    
	    public boolean hasLetter(String value){
			boolean flag = false;
			
			for(int n=0;n<value.length();n++){
				Character c = value.charAt(n);
				if(Character.isLetter(c)){
					flag = true;
					break;
				}
			}
			return flag;
		}
	    
	}
    
    // END THREADS //
    public static class SyncContactsAsyncTask extends AsyncTask<Void, Void, String> {

    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The client is built with the version string from getVersion, and userData is
            // reloaded from preferences before each page.
            mRestClient = new RestClientV1(sContext.getApplicationContext(), ((YSApplication)sContext.getApplicationContext()).getVersion());
            initUserData();
        }
        
    	@Override
        protected String doInBackground(Void... params) {
    		String result = null;
       		try{ 
       			// Pages run from currentPage 0 with PER_PAGE 15. With 40 contacts, page 2 starts
       			// at 30 < 40 and syncs. Page 3 fails this test (45), and 40 - 3*15 = -5 also fails
       			// the next one, so "done" is returned. Any exception leaves result null.
       			if((currentPage*PER_PAGE) < contactList.size()){
       				result = mRestClient.syncContacts(YSApplication.userData.getAccessToken(), contactList, currentPage, PER_PAGE);
       			}else if(contactList.size()-(currentPage*PER_PAGE) > 0){
       				result = mRestClient.syncContacts(YSApplication.userData.getAccessToken(), contactList, currentPage, PER_PAGE);
       			}else{
       				result = "done";
       			}
       		}catch(Exception e){
       			e.printStackTrace();
       			Crashlytics.logException(e);
       		}
            return result;
        }

        
        /**
         * Drives the paging chain. "done" ends it. Any other text is taken as one page's JSON
         * result, after which currentPage advances and a new task is started. A null result (no
         * reply) ends the chain as well, without saving the timestamp.
         */
        protected void onPostExecute(String result) {
       	    super.onPostExecute(result);
       	 if(result != null){
       		 if(result.equals("done")){
       			 	isSyncRunning = false;
       			 	syncUpdate(0);
       			 	// The saved stamp is local time shifted to UTC by the whole-hour offset, then
       			 	// moved back two more minutes. At 14:30 local with "+0200" the value is
       			 	// "…T12:28:00".
       			 	Calendar cal = Calendar.getInstance();
       				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
       				cal.add(Calendar.HOUR,getTimeZoneDifferenceValue()*-1);
       				cal.add(Calendar.MINUTE, -2);
       				Date d = cal.getTime();
       				String dateString = df.format(d);
       				SavePreferences("timestamp_yo", dateString);
       				logmsg("TIMESTAMP", dateString);
       		 }else{
       			logmsg("RESULT_SYNC", result);
       			 	//parse
       			 	try{
       			 		// Each element carries "id", "internal_contact_id" and "devices". The
       			 		// server id replaces the local id of the contact found by its internal id.
       			 		JSONArray resultArray = new JSONArray(result);
       			 		for(int k=0; k<resultArray.length();k++){
       			 			JSONObject resultObject = resultArray.getJSONObject(k);
       			 			JSONArray deviceArray = resultObject.getJSONArray("devices");
       			 			final YSContacts contact = db.getContactForInternalContactId(
       			 					resultObject.getInt("internal_contact_id"));
       			 			contact.setId(resultObject.getInt("id"));
       			 			if(deviceArray.length() > 0){
       			 				logmsg("HAS_DEVICES", k+"");
       			 				contact.setHasDevice(true);
       			 				for(int y=0; y<deviceArray.length();y++){
       			 					final JSONObject deviceObject = deviceArray.getJSONObject(y);
       			 					final YSUser device = new YSUser(deviceObject.getInt("id"), deviceObject.getInt("user_id"), deviceObject.getString("name"), deviceObject.getString("model"), deviceObject.getString("system_version"), deviceObject.getString("os_type"), "", deviceObject.getBoolean("main"), deviceObject.getBoolean("confirmed"), true);

       			 					// Deleting before adding keeps one row per device id when the
       			 					// same device comes back on a later page or sync.
       			 					db.deleteDevice(device.getDeviceId());
       			 					db.addDevice(device, 1, contact.getInternalContactId());
       			 				}
       			 			}  
       			 			//UPDATE
       			 			db.updateContact(contact);
       			 		}
       			 		
       			 	}catch(JSONException e){
       			 		e.printStackTrace();
       			 		Crashlytics.logException(e);
       			 	}
       			 	syncListUpdate(0);
       			 	currentPage = currentPage +1;
       			 	mSyncContacts = new SyncContactsAsyncTask();
       				mSyncContacts.execute();
       		 }
       	 }else{
       		 	isSyncRunning = false;
       		 	syncUpdate(0);
       	 }
        }
    }
  	
  	public static void syncUpdate(int actionId){
  		if(syncListener != null){
  			syncListener.onSyncFinished(actionId);
  		}
  	}
  	
  	public static void syncListUpdate(int actionId){
  		if(syncListener != null){
  			syncListener.onSyncList(0);
  		}
  	}
  	
  	public static void onAction(int actionId, boolean refresh, String error){
  		if(updateTransferListener != null){
  			updateTransferListener.onAction(actionId, refresh, error);
  		}
  	}
  	
  	public static void onViewUpdate(String fileId){
  		if(updateTransferListener != null){
  			updateTransferListener.onViewUpdate(fileId);
  		}
  	}
  	
  	public static void onUpdateIntentCancel(int action, TransferFiles transferFile){
  		logmsg("CANCEL_BUTTON", transferFile.getFilename() + " " + transferFile.getSize() + " " + intentUpdateListener);
  		if(intentUpdateListener != null){
  			intentUpdateListener.onCancel(action, transferFile);
  		}
  	}
  	
  	public static void onUpdateIntentPause(int action, TransferFiles transferFile){
  		if(intentUpdateListener != null){
  			intentUpdateListener.onPause(action, transferFile);
  		}
  	}
  	
  	public static void onIntentUploadUpdate(int action, TransferFiles item){
  		if(intentUploadUpdateListener != null){
  			intentUploadUpdateListener.commands(action, item);
  		}
  	}
  	
  	public static void onUploadUpdateListener(int action, String id){
  		if(uploadUpdateListener != null){
  			uploadUpdateListener.onUpdateListener(action, id);
  		}
  	}
  	
  	public static void uploadUpdateViews(String err){
  		if(uploadUpdateListener != null){
  			uploadUpdateListener.updateViews(err);
  		}
  	}
  	
  	public static void uploadButtons(int key, int actionTag){
  		if(uploadUpdateListener != null){
  			uploadUpdateListener.updateButtons(key, actionTag);
  		}
  	}
  	
  	public static void intentNetworkChanged(int action){
  		if(intentUpdateListener != null){
  			intentUpdateListener.onNetworkChanged(action);
  		}	
  	}
  	
  	public static void onCompleteTransfer(int action){
  		if(transferRefreshListener != null){
  			transferRefreshListener.onUploadComplete(action);
  		}
  	}
  	
  	public static void onReceiveTransfer(int action, String filename){
  		if(transferRefreshListener != null){
  			transferRefreshListener.onReceiveTransfer(action, filename);
  		}
  	}
  	
  	public static void onNotification(int action, String msg){
  		if(notificationListener != null){
  			notificationListener.onNotification(action, msg);
  		}
  	}
  	
    @SuppressLint("SimpleDateFormat") 
    public static String getTimeZoneDifference(){
    	Date date = Calendar.getInstance().getTime();
    	SimpleDateFormat dateFormat = new SimpleDateFormat("Z");
    	return dateFormat.format(date);
    }
    
    /**
     * Converts the RFC 822 offset from getTimeZoneDifference into whole hours. For "+0530" the
     * second char is '0', so "530" is parsed and 530/100 gives 5. For "+1000" "1000" gives 10, and
     * for "-0800" "800" gives -8. Minutes are dropped by integer division, and any string shorter
     * than five chars returns 0.
     */
    public static int getTimeZoneDifferenceValue(){
    	String timeZone = getTimeZoneDifference();
    	String firstChar = new StringBuilder().append(timeZone.charAt(0)).toString();
    	String finalString = "";
    	int intValue = 0;
    	if(firstChar.equals("+")){
    		if(timeZone.length()>=5){
    			String secondChar = new StringBuilder().append(timeZone.charAt(1)).toString();
    			if(secondChar.equals("0")){
    				for(int i=2;i<5;i++){
        				finalString = finalString + timeZone.charAt(i);
        			}
    				return (Integer.parseInt(finalString)/100);
    			}else{
    				for(int i=1;i<5;i++){
        				finalString = finalString + timeZone.charAt(i);
        			}
    				return (Integer.parseInt(finalString)/100);	
    			}	
    		}
    	}else{
    		if(timeZone.length()>=5){
    			String secondChar = new StringBuilder().append(timeZone.charAt(1)).toString();
    			if(secondChar.equals("0")){
    				for(int i=2;i<5;i++){
        				finalString = finalString + timeZone.charAt(i);
        			}
    				return ((Integer.parseInt(finalString)*-1)/100);
    			}else{
    				for(int i=1;i<5;i++){
        				finalString = finalString + timeZone.charAt(i);
        			}
    				return ((Integer.parseInt(finalString)*-1)/100);
    			}
    		}
    	}
		return intValue;
    }
    
    public static SharedPreferences getSharedPref(){
    	return sharedPreferences;
    }
    
    @Override
    public Object getSystemService(String name) {
        if (IMAGE_LOADER_SERVICE.equals(name)) {
            return imageLoader;
        }
        return super.getSystemService(name);
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        imageLoader.destroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MemoryCache cache = imageLoader.getMemoryCache();
        if (cache != null) {
            cache.evictAll();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MemoryCache cache = imageLoader.getMemoryCache();
        if (cache != null) {
            // MODERATE and higher clear the cache. BACKGROUND up to MODERATE halves it. Lower
            // levels leave it alone.
            if (level >= TRIM_MEMORY_MODERATE) {
                cache.evictAll();
            } else if (level >= TRIM_MEMORY_BACKGROUND) {
                cache.trimToSize(cache.size() / 2);
            }
        }
    }

    /**
     * Throws IllegalStateException if the application class does not answer the image loader
     * service name.
     */
    public static ImageLoader getLoader(Context context) {
        ImageLoader loader = (ImageLoader) context.getApplicationContext()
                .getSystemService(IMAGE_LOADER_SERVICE);
        if (loader == null) {
            throw new IllegalStateException("ImageLoaderApplication not set as application class in" +
                    "AndroidManifest.xml");
        }
        return loader;    }

    protected String getCacheFolderName() {
        return CACHE_FOLDER_NAME;
    }

    protected int getDiskCacheSize() {
        return DISK_CACHE_SIZE;
    }

    protected int getMemoryDivider() {
        return MEMORY_DIVIDER;
    }

    /**
     * Memory cache is memClass MB divided by MEMORY_DIVIDER. A 64 MB class gives 8 MB (8388608
     * bytes). The disk cache is 10 MB in the "images" folder.
     */
    protected ImageLoader.Builder getBuilder() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        int memoryCacheSize = 1024 * 1024 * memClass / getMemoryDivider();
        int diskCache = getDiskCacheSize();
        File cacheDir = IOUtil.getDiskCacheDir(this, getCacheFolderName());
        return new ImageLoader.Builder(this)
                .enableDiskCache(cacheDir, diskCache)
                .enableMemoryCache(memoryCacheSize);
    }
    
}
