/*
 * Splash screen that starts crash reporting, checks for Google Play Services and makes sure a GCM
 * registration id is known before routing the user. A cached id is taken from preferences only if
 * it was saved under the current app versionCode. Otherwise UpdateDeviceTask registers in the
 * background and, when a user is stored, saves the id and sends a device update to the server.
 * Separately, onResume schedules a three-second delay, after which the splash finishes and opens
 * login or the manager screen depending on stored user data. onPause cancels that delay.
 */
package com.priterex.norrezo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.http.RestClientV1;

import java.util.concurrent.atomic.AtomicInteger;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.SharedPreferences;

public class YSSplashActivity extends Activity{
	/**
	 * Milliseconds before leaving the splash, so 3000 means three seconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key holding the versionCode that the saved id was registered under.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    
    private Context context;
    
    /**
     * gcm and regid are shared by onCreate and UpdateDeviceTask. handler is created on the main
     * thread, so its posted runnable runs there.
     */
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    String regid;
    Handler handler = new Handler();
    
    private static final String TAG = "GCM_INFO";
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);				
		Crashlytics.start(this);
		BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
		// Window features must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_splash_screen);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);		
		context = getApplicationContext();		
		// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // An empty id means nothing usable is cached, so registration starts. Otherwise the
            // cached id is published to the application.
            if (regid.isEmpty()) {
                registerInBackground();
            }else{            	
            	YSApplication.registrationId = regid;	            	
            }
        } else {
        	Log.i(TAG, "No valid Google Play Services APK found.");
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-posted on each resume. The splash finishes first so that back does not return to it.
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
			
				/* Finish the splash screen to don't go back with back button */
				finish();
				
					YSApplication.initUserData();		
					if(YSApplication.userData == null){
						
						/* Create an Intent that will start the login screen */
						Intent mainIntent = new Intent(YSSplashActivity.this, YSLoginActivity.class);
						// With NO_HISTORY, the login screen is dropped from the back stack once
						// the user leaves it.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						YSSplashActivity.this.startActivity(mainIntent);
						
					}else{
						
						/* Create an Intent that will start the manager screen */
						Intent mainIntent = new Intent(YSSplashActivity.this, YSManagerActivity.class);
						YSSplashActivity.this.startActivity(mainIntent);					
					}				
			

			}			
			// Here we go from the splash screen to the app
		}, SPLASH_DISPLAY_LENGTH);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume posts the delay again.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Both failure branches return false. An unrecoverable error also finishes the splash.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Saves the id together with the current versionCode, so getRegistrationId can discard it
     * after an update. The id is also published to the application.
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
    
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        // An id saved as "" or "null" falls back to the "devicetoken" preference that
        // UpdateDeviceTask writes.
        if (registrationId.equals("null") || registrationId.equals("")) {
            registrationId = YSApplication.LoadPreferences("devicetoken");
        }
        
        if (registrationId.isEmpty() || registrationId.equals("null")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        
        // Integer.MIN_VALUE is used when no version was saved, so it never equals a versionCode.
        // For example, an id found only under "devicetoken" with no stored version yields "" and
        // triggers registration.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        
        return registrationId;
    }
    
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private SharedPreferences getGcmPreferences(Context context) {
        // Reads this activity's private "shareapp" preferences, which hold both the id and its
        // version.
        return getSharedPreferences("shareapp", Context.MODE_PRIVATE);
    }
    
    private void registerInBackground() {
        UpdateDeviceTask mUpdateDeviceTask = new UpdateDeviceTask();
        mUpdateDeviceTask.execute();
    }
    
    private class UpdateDeviceTask extends AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(context, ((YSApplication) context.getApplicationContext()).getVersion());
			// Logs the id the application already holds, which may be null before any
			// registration.
			YSApplication.logmsg("TOKEN", YSApplication.registrationId);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {			
				
				if(gcm == null)
					gcm = GoogleCloudMessaging.getInstance( context );
				
				try {
		        	// If Play Services registration throws, GCMRegistrar is tried instead.
		        	// Exceptions from its checks reach the outer catch.
		        	regid = gcm.register("YOUR_GCM_SENDER_ID");		        	
		        }catch(Exception exc){
		        	GCMRegistrar.checkDevice( getApplicationContext() );
		        	GCMRegistrar.checkManifest( getApplicationContext() );
		        	String regId = GCMRegistrar.getRegistrationId( getApplicationContext() );
		        	
		        	// When offline, regid keeps its earlier value and "devicetoken" is not
		        	// written.
		        	if (YSApplication.isOnline()) {
		        		if (regId.equals("")) {
		        			GCMRegistrar.register (getApplicationContext(), "YOUR_GCM_SENDER_ID");
		        			regid = GCMRegistrar.getRegistrationId( getApplicationContext() );
		        		}else {
		        			regid = regId;
		        		}
		        		
		        		// getRegistrationId reads this value as its fallback on a later launch.
		        		YSApplication.SavePreferences("devicetoken", regid);
		        		
		        	}
		        }
				
	            String msg = "Device registered, registration ID=" + regid;	            
	            YSApplication.logmsg("GCM_REG", msg);
	            YSApplication.registrationId = regid;
	            	            
	            if(YSApplication.userData == null)
	            	YSApplication.initUserData();
	            			
				// The id is stored and sent to the server only when a user is stored. Otherwise
				// result stays null.
				if( YSApplication.userData != null ){
					storeRegistrationId(context, regid);
					result = mRestClient.updateDevice( YSApplication.userData.getAccessToken(),
												 	   YSApplication.userData.getDeviceId() );			
				}
				
			} catch (Exception e) {
				// TODO: Manejar los posibles errores de la petición
				e.printStackTrace();
				String msg = "Error :" + e.getMessage();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result, from no user or any exception, logs nothing.
			if (result != null) {
				YSApplication.logmsg("RESULT", result);
			}
		}
	}
}
