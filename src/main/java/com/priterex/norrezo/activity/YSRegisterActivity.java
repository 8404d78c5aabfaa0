/*
 * Registers this device against a mobile phone number before moving on to activation. onCreate
 * fills the country prefix from the SIM country. GetCountryCode then asks the server for country
 * info, and YSSelectCountryActivity lets the user pick a country; both update the shared
 * restPrefix and the prefix field. Submitting is blocked for three minutes after the last
 * successful registration. Otherwise a number that passes the length check is confirmed, and
 * CreateDeviceAsyncTask sends the prefix, the number and a device description through
 * RestClientV1. A successful response stores the device id and the time, then opens
 * YSActivateActivity; back and home both return to YSLoginActivity.
 */
package com.priterex.norrezo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.priterex.commons.PersistentLongValue;
import com.priterex.norrezo.utils.Util;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSDevice;
import com.norrezo.http.RestClientV1;
import com.norrezo.widget.TypefaceSpan;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class YSRegisterActivity  extends Activity implements View.OnClickListener {
	
	public static final String EXTRA_MESSAGE = "message";
		
	private Context mContext;
	
	private EditText phoneEdit, prefix;
	private Button submitButton;
	
	private RestClientV1 mRestClient;
	
	private String restPrefix, country;
	
	/**
	 * Holds the time of the last successful registration; each submit measures against it to
	 * enforce the wait.
	 */
	private PersistentLongValue timeFrame;
	/**
	 * Maps each country's display name in the default locale to its ISO code, so a name returned
	 * by the country picker can be turned back into a code.
	 */
	Map<String,String> countries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		countries = new HashMap<String,String>();
		String[] isoCountryCodes = Locale.getISOCountries();
		// A Locale with an empty language and a country code gives that country's display name; if
		// two codes share a display name, only the later one is kept.
		for (String countryCode : isoCountryCodes) {
		    Locale locale = new Locale("", countryCode);
		    countries.put(locale.getDisplayCountry(), countryCode);
		}
		
		SpannableString title = new SpannableString(getString(R.string.register_device));
		title.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		timeFrame = new PersistentLongValue("timeframe");
		setTitle(title);
		setContentView(R.layout.activity_register);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		mContext = this;
		
		//typefaces
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		submitButton = (Button) findViewById(R.id.submitButton);
		prefix = (EditText) findViewById(R.id.prefix);
		
		TextView textView = (TextView) findViewById(R.id.textView);
		textView.setTypeface(YSApplication.fontHelveticaBold);
		
		TextView infoTextView = (TextView) findViewById(R.id.infoText);
		infoTextView.setTypeface(YSApplication.fontHelvetica);
		
		phoneEdit.setTypeface(YSApplication.fontHelvetica);
		prefix.setTypeface(YSApplication.fontHelvetica);
		submitButton.setTypeface(YSApplication.fontHelvetica);
		
		prefix.setOnClickListener(this);
		// Both start empty before any lookup fills them.
		country = "";
		restPrefix = "";
		
		TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country is upper-cased so it can be compared with the ISO codes in CountryCodes.
		String countryID = tel.getSimCountryIso().toUpperCase();
		
		String pre = "";
		String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
		
		// Each CountryCodes entry is read as "prefix,ISO", so an entry "44,GB" gives "44" for a GB
		// SIM. The prefix found here has no leading "+", unlike the ones set after a country pick
		// or the server lookup. If no entry matches, pre stays empty.
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(countryID.trim())) {
				pre = g[0];
				break;
			}
		}
		
		restPrefix = pre;
		prefix.setText(pre);
		
		// Register Button listener
		submitButton.setOnClickListener(this);
		
		// This runs after the SIM-based prefix is set, so a matching server answer replaces that
		// prefix.
		GetCountryCode getCountryCode = new GetCountryCode();
		getCountryCode.execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through onBackPressed, so both paths lead to the login screen.
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {
	            // 100 is the request code used when the prefix field opens
	            // YSSelectCountryActivity.
	            case 100:
	                if (resultCode == RESULT_OK) {
	                  country = data.getStringExtra("country");
	                  // The picker returns a display name. If that name is not in countries,
	                  // selectedIso is null and nothing matches, so restPrefix keeps its previous
	                  // value while the field still shows the new name.
	                  String selectedIso = countries.get(country);
	                  
	                  String restPreFx = restPrefix;
	          			String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
	          			for (int i = 0; i < rl.length; i++) {
	          				String[] g = rl[i].split(",");
	          				if (g[1].trim().equals(selectedIso)) {
	          					restPreFx = "+"+g[0];
	          					break;
	          				}
	          			}
	          			restPrefix = restPreFx;
	          			// For an entry "49,DE" and the name Germany, the field reads
	          			// "Germany(+49)".
	          			prefix.setText(country+"("+restPreFx+")");
	                }
	                break;
	        }
	    }
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prefix: {
			Intent selectCountryIntent = new Intent(mContext, YSSelectCountryActivity.class);
			startActivityForResult(selectCountryIntent, 100);
			break;
		}
		case R.id.submitButton: {
			long currentTime = Calendar.getInstance().getTimeInMillis();
		
			// Within 180*1000 ms of the stored registration time, the user may only reuse the old
			// code or wait. For example, 50,400 ms since then gives 50 whole seconds by long
			// division, so the message says 130 seconds.
			if (currentTime - timeFrame.getValue(mContext) < 180*1000) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				TextView msg = new TextView(mContext);
				msg.setText("You can generate a new code in " + (180- ((currentTime - timeFrame.getValue(mContext))/1000))+" seconds");
				msg.setPadding(10, 10, 10, 10);
				msg.setGravity(Gravity.CENTER);
				msg.setTextSize(16);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					msg.setTextColor(mContext.getResources().getColor(android.R.color.white));
				
				builder.setView(msg);
				builder.setTitle("Register");
				builder
				.setCancelable(true)
				.setPositiveButton("Use old code",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Type 0 is passed to the activation screen, the same value sent after a
						// successful registration.
						Intent activateIntent = new Intent(mContext, YSActivateActivity.class);
						activateIntent.putExtra("type", 0);
						startActivity(activateIntent);
						finish();
						dialog.dismiss();
					}
				})
				.setNegativeButton("Wait",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Only the length of the typed number is checked: fewer than six characters is
				// rejected, and the prefix does not count toward the length.
				if (phoneEdit.getText().toString().length() < 6) {
					Util.displayAlertWithTitle(mContext, "Invalid Mobile Phone Number", "Register", true);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					
					TextView msg = new TextView(mContext);
					msg.setText("This is your correct mobile phone number ? \n" +restPrefix+" "+phoneEdit.getText().toString());
					msg.setPadding(10, 10, 10, 10);
					msg.setGravity(Gravity.CENTER);
					msg.setTextSize(16);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						msg.setTextColor(mContext.getResources().getColor(android.R.color.white));
					
					builder.setView(msg);
					builder.setTitle("Register");
					builder
					.setCancelable(true)
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The network call starts only after the user confirms the number
							// shown together with its prefix.
							CreateDeviceAsyncTask createDeviceAsyncTask = new CreateDeviceAsyncTask();
							createDeviceAsyncTask.execute();
							dialog.dismiss();
						}
					})
					.setNegativeButton("Edit",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
			
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			break;
		}
		}
	}
	
	class CreateDeviceAsyncTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each task replaces the shared mRestClient on the UI thread before its background
			// work uses it.
			mRestClient = new RestClientV1(YSRegisterActivity.this, ((YSApplication)getApplicationContext()).getVersion());
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {	
				String response = null;
	        	        	  
	        	  String brand = android.os.Build.BRAND;
	        		// When Build.BRAND is empty, the manufacturer stands in, and the device name
	        		// becomes that value followed by the model.
	        		if(brand.equals("")) 
	        			brand = android.os.Build.MANUFACTURER;
	        		String name = brand+" "+android.os.Build.MODEL;
	        		
	        		// The id the splash obtained; the stored one only when there is none. It may
	        		// still be "", and the device is then registered with it.
	        		if (YSApplication.registrationId == null || YSApplication.registrationId.equals(""))
	        			YSApplication.registrationId = getRegistrationId(mContext);
	
	        		YSDevice device = new YSDevice(name, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, YSApplication.registrationId, "android");
	        	
	        		// restPrefix and the phone text are read when the task runs, not when the
	        		// confirmation dialog was built.
	        		response = mRestClient.createDevice(restPrefix, phoneEdit.getText().toString(), device, "register", true);
	        		return response;
	        	  
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure returns null, and onPostExecute then tells the user it failed.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONObject jsonResult = new JSONObject(result);
					// A response with error_code is reported through its message field. Otherwise
					// the response must hold an integer id; a missing id falls into the
					// JSONException branch and shows the generic failure alert.
					if (jsonResult.has("error_code")) {
						YSApplication.logmsg("ADD DEVICE", result);
						Util.displayAlertWithTitle(mContext, jsonResult.getString("message"), "Register", true);
					} else {
						YSApplication.logmsg("ADD DEVICE", result);
						YSApplication.deviceId = jsonResult.getInt("id");
						// Storing the time here starts the three-minute window checked on the next
						// submit.
						timeFrame.setValue(mContext, Calendar.getInstance().getTimeInMillis());
						Intent activateIntent = new Intent(mContext, YSActivateActivity.class);
						activateIntent.putExtra("type", 0);
						startActivity(activateIntent);
						// finish takes the registration screen off the back stack once activation
						// opens.
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Util.displayAlertWithTitle(mContext, "Registration failed. Please try again.", "Register", true);
				}
			} else {
				Util.displayAlertWithTitle(mContext, "Registration failed. Please try again.", "Register", true);
			}
		}
	}
	
	private class GetCountryCode extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(YSRegisterActivity.this, ((YSApplication)getApplicationContext()).getVersion());
		}
		@Override
		protected String doInBackground(Void... arg0) {
			String result = null;
			try {
				// Any exception leaves result null, and onPostExecute then changes nothing.
				result = mRestClient.listInfoCountry();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("COUNTRY_INFO", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The response needs geoplugin_countryCode and geoplugin_countryName. An
					// unmatched code or a JSONException keeps the earlier prefix.
					String selectedIso = jsonObject.getString("geoplugin_countryCode").toUpperCase();
					country = jsonObject.getString("geoplugin_countryName");
					
					String restPreFx = "";
        			String[] rl = getResources().getStringArray(R.array.CountryCodes);
        			for (int i = 0; i < rl.length; i++) {
        				String[] g = rl[i].split(",");
        				if (g[1].trim().equals(selectedIso)) {
        					restPreFx = g[0];
        					break;
        				}
        			}
        			// country has already been set from the response, but restPrefix and the field
        			// change only when a code matched.
        			if (!restPreFx.equals("")) {
        				restPrefix = "+"+restPreFx;
        				prefix.setText(country+"("+restPrefix+")");
        			}
				} catch (JSONException e) { }
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent loginIntent = new Intent(this, YSLoginActivity.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the login activity off the history stack once the user
		// leaves it, and finish drops this screen as well.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(loginIntent);
		finish();
	}
	
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String TAG = "GCM_INFO";
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		// The id is read from the "shareapp" preferences first and then from the "devicetoken"
		// preference; the literal string "null" counts as absent at both steps.
		SharedPreferences sharedPref  = getGcmPreferences(context);
		String registrationId = sharedPref.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("null") || registrationId.equals("")) {
			registrationId = YSApplication.LoadPreferences("devicetoken");
		}
		if (registrationId.isEmpty() || registrationId.equals("null")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the stored registration ID is discarded.
		int registeredVersion = sharedPref.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // A stored version that is absent reads as Integer.MIN_VALUE and is compared with the
	    // current version code; any mismatch returns "" even when an id was found.
	    int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGcmPreferences(Context context) {
	    // The cast requires an Activity context; the only caller passes this activity.
	    return ((Activity)context).getSharedPreferences("shareapp", Context.MODE_PRIVATE);
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package becomes an unchecked exception, so callers need no handler.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
