/*
 * Builds and sends requests for version 1 of the server's REST API. Each method puts together a
 * URL from the base address and a service path, adds a UTF-8 JSON body for writes, and passes the
 * request to one shared HttpApi instance, returning whatever text that call returns. The base
 * address comes from the "norrezo.api" system property, with a built-in host as the fallback.
 * Depending on the method, the access token goes either in the query string or in an
 * "access_token" JSON field. updateDevice reads a push registration id from the application's
 * preferences, and syncContacts reads the local contact database to attach server ids.
 */
package com.norrezo.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSDevice;
import com.norrezo.exceptions.HttpApiError;
import com.norrezo.exceptions.HttpApiException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API client for Norrezo API ver 1
 *
 */
public class RestClientV1 {

	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Preference key that getRegistrationId uses to read the stored push registration id.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Preference key for the version code saved next to the registration id; if it differs from
	 * the running version code, the id counts as absent.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Used for the preference lookup, the package version lookup, and creating the shared contact
	 * database when none exists yet.
	 */
	private Context mContext;
	private static final String TAG = "GCM_INFO";

	/**
	 * Path segments appended directly to the base URL; the quota path is nested under transfers.
	 */
	public static final String kServiceUsers = "users";
	public static final String kServiceDevices = "devices";
	public static final String kServiceRestaurants = "restaurants";
	public static final String kServiceProducts = "products";
	public static final String kServiceFilters = "filters";
	public static final String kServiceCategories = "categories";
	public static final String kServicePromotions = "promotions";
	public static final String kServiceContacts = "contacts";
	public static final String kServiceOrder = "orders";
	public static final String kServiceReservations = "reservations";
	public static final String kServiceRecommendations = "recommendations";
	public static final String kServiceTransfers = "transfers";
	public static final String kServiceQuota = "transfers/quota";
	public static final String kServiceFiles = "files";

	private HttpApi mHttpApi;
	private final String mApiBaseUrl = System.getProperty("norrezo.api", "https://"+BASE_URL);
	private static final String BASE_URL = "api.example/api/v1/";

	/**
	 * One HttpApi is built per client with the given user agent, and every request method sends
	 * through it.
	 */
	public RestClientV1(Context context, String userAgent) {
		mHttpApi = new HttpApi(userAgent);
		mContext = context;
	}

	/**
	 * Plain concatenation with no slash handling, so each path passed in must not start with "/".
	 */
	private String fullUrl(String path) {
		return mApiBaseUrl + path;
	}

	/**
	 * Posts {"phone": ..., "device": {...}} to the users service. Unlike createDevice, it sends no
	 * location, prefix, os_type or public flag.
	 */
	public String createUser(String phone, YSDevice device)
			throws HttpApiException, HttpApiError, IOException, JSONException {

		HttpPost request = new HttpPost(fullUrl(RestClientV1.kServiceUsers));
		JSONObject json = new JSONObject();
		json.put("phone", phone);

		JSONObject deviceParamJson = new JSONObject();
		deviceParamJson.put("name", device.getName());
		deviceParamJson.put("model", device.getModel());
		deviceParamJson.put("system_version", device.getSystemVersion());
		deviceParamJson.put("token", device.getToken());
		deviceParamJson.put("token_type", device.getTokenType());

		json.put("device", deviceParamJson);

		// getBytes with a charset name can throw UnsupportedEncodingException, an IOException
		// subtype, which is one reason IOException is declared.
		request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}
	/**
	 * Registers a device for a prefix and phone number. The lang argument is sent under "op_type",
	 * and "location" is fixed to "RO".
	 */
	public String createDevice(String prefix,String phone_number, YSDevice device, String lang, boolean isPublic)
			throws HttpApiException, HttpApiError, IOException, JSONException {

		HttpPost request = new HttpPost(fullUrl(RestClientV1.kServiceDevices));
		YSApplication.logmsg("URL_POST", fullUrl(RestClientV1.kServiceDevices));
		JSONObject json = new JSONObject();
		json.put("phone", phone_number);
		json.put("location", "RO");
		json.put("prefix", prefix);
		json.put("op_type",lang);
		
		JSONObject deviceParamJson = new JSONObject();
		deviceParamJson.put("name", device.getName());
		deviceParamJson.put("model", device.getModel());
		deviceParamJson.put("system_version", device.getSystemVersion());
		deviceParamJson.put("token", device.getToken());
		deviceParamJson.put("token_type", device.getTokenType());
		// The OS type is hard-coded, and isPublic is sent as a JSON boolean.
		deviceParamJson.put("os_type", "android");
		deviceParamJson.put("public", isPublic);

		json.put("device", deviceParamJson);

		request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");
		return mHttpApi.executeHttpRequest(request);
	}
	public String activateDevice(int deviceId, String activation_code)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// PUT to devices/{id}/activate, for example devices/42/activate, with only the activation
		// code in the body.
		HttpPut request = new HttpPut(fullUrl(RestClientV1.kServiceDevices)+"/"+deviceId+"/activate");
		JSONObject json = new JSONObject();
		json.put("activation_code",activation_code);
		
		request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}

	/**
	 * Sends the phone (passed in as authCode) together with the current push token. It returns ""
	 * without sending any request when no usable token is stored.
	 */
	public String updateDevice(String authCode, int deviceId)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		String result = "";

		HttpPut request = new HttpPut(fullUrl(RestClientV1.kServiceDevices)+"/"+deviceId);
		JSONObject json = new JSONObject();
		json.put("phone", authCode);
		JSONObject property_token = new JSONObject();
		String id = getRegistrationId(mContext);
		// getRegistrationId gives "" for a missing or stale id; the literal text "null" is
		// rejected here as well.
		if (id.equals("") || id.equals("null"))
		{
			return "";
		}
		property_token.put("token", id);
		json.put("device", property_token);
		request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");
		result = mHttpApi.executeHttpRequest(request);
		return result;
	}
	
	/**
	 * Same URL and phone field as updateDevice, but the nested device object carries only the
	 * public flag, so the token is not needed.
	 */
	public String updateDevicePublic(String authCode, int deviceId, boolean public_param)
			throws HttpApiException, HttpApiError, IOException, JSONException {

		HttpPut request = new HttpPut(fullUrl(RestClientV1.kServiceDevices)+"/"+deviceId);
		YSApplication.logmsg("UPDATE_PUBLIC", deviceId+" "+public_param);
		JSONObject json = new JSONObject();
		json.put("phone", authCode);
		JSONObject property_public = new JSONObject();
	
		property_public.put("public", public_param);
	
		json.put("device", property_public);
		request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");
		return mHttpApi.executeHttpRequest(request);
	}
	/**
	 * The token goes in the JSON body, not the query, under a shape of {"access_token",
	 * "transfer": {"files_attributes", "recipients"}}.
	 */
	public String createTransfer(String accessToken, JSONObject fileAttributes, JSONObject recipients)
			throws HttpApiException, HttpApiError, IOException, JSONException {

		HttpPost request = new HttpPost(fullUrl(RestClientV1.kServiceTransfers));
		JSONObject nested = new JSONObject();
		nested.put("access_token", accessToken);

		JSONObject attributes = new JSONObject();
		attributes.put("files_attributes", fileAttributes);
		attributes.put("recipients", recipients);
		nested.put("transfer", attributes);
		YSApplication.logmsg("ASDF", attributes.toString());

		request.setEntity(new ByteArrayEntity(nested.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}
	
	/**
	 * Sends one file's bytes as the raw body (no multipart) to the server's file storage. The reply
	 * is {"url": ...}, the address the file can then be fetched from.
	 */
	public String uploadFile(String accessToken, String name, HttpEntity entity)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// Only the file name is URL-encoded; for example, "my photo.jpg" becomes "my+photo.jpg".
		// The token is put into the query as given.
		HttpPost request = new HttpPost(fullUrl(RestClientV1.kServiceFiles)+"?access_token="+accessToken
				+"&name="+URLEncoder.encode(name, "UTF-8"));
		request.setEntity(entity);
		// Marks the raw body as untyped binary, unlike the JSON bodies of the other writes.
		request.setHeader("Content-Type", "application/octet-stream");
		return mHttpApi.executeHttpRequest(request);
	}

	public String getQuota(String accessToken)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// GET transfers/quota with the token in the query string.
		HttpGet request = new HttpGet(fullUrl(RestClientV1.kServiceQuota)+"?access_token="+accessToken);
		return mHttpApi.executeHttpRequest(request);
	}

	/**
	 * A timestamp of "" or "null" requests the full list; any other value adds a timestamp filter.
	 * A null timestamp throws NullPointerException at the equals call.
	 */
	public String listTransfers(String accessToken, String timestamp)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		String response = "";
		if (timestamp.equals("") || timestamp.equals("null"))
		{
			HttpGet request = new HttpGet(fullUrl(RestClientV1.kServiceTransfers)+"?access_token="+accessToken);
			response = mHttpApi.executeHttpRequest(request);
		}
		else
		{
			HttpGet request = new HttpGet(fullUrl(RestClientV1.kServiceTransfers)+"?access_token="+accessToken+"&timestamp="+timestamp);
			response = mHttpApi.executeHttpRequest(request);
		}
		return response;
	}
	public String updateTransfer(String accessToken, int transferId, String status)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// PUT transfers/{id}; the new status travels inside the "transfer" object, with the token
		// beside it.
		HttpPut request = new HttpPut(fullUrl(RestClientV1.kServiceTransfers)+"/"+transferId);

		JSONObject nested = new JSONObject();
		nested.put("access_token", accessToken);
		JSONObject attributes = new JSONObject();
		attributes.put("status", status);
		nested.put("transfer", attributes);

		request.setEntity(new ByteArrayEntity(nested.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}

	public String deleteDevices(int deviceId,String accessToken)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// DELETE carries no body, so the token goes in the query string.
		HttpDelete request = new HttpDelete(fullUrl(RestClientV1.kServiceDevices)
				+ "/" + deviceId+"?access_token="+accessToken);
		return mHttpApi.executeHttpRequest(request);
	}

	public String listDevices(String accessToken,int page,int limit)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// The limit argument is sent as "per_page"; page is passed through without any check.
		HttpGet request = new HttpGet(fullUrl(RestClientV1.kServiceDevices)+
				"?access_token="+accessToken+"&page="+page+"&per_page="+limit);
		return mHttpApi.executeHttpRequest(request);
	}

	public String listContacts(String accessToken,String timestamp, int page,int limit,boolean withDev)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		HttpGet request = null;
		YSApplication.logmsg("LIST_CONTACTS", "timestamp:"+timestamp);
		// Only an empty timestamp leaves out the filter. Unlike listTransfers, the string "null"
		// is sent as a timestamp value.
		if (timestamp.equals(""))
		{
			// The URL has "contacts/" before the query, for example
			// .../contacts/?access_token=T&page=1&per_page=50&with_devices=true.
			request = new HttpGet(fullUrl(RestClientV1.kServiceContacts) + "/" +
					"?access_token="+accessToken+"&page="+page+"&per_page="+limit+"&with_devices="+withDev);
		}
		else
		{
			request = new HttpGet(fullUrl(RestClientV1.kServiceContacts) + "/" +
					"?access_token="+accessToken+"&page="+page+"&per_page="+limit+"&with_devices="+withDev+"&timestamp="+timestamp);
		}
		
		return mHttpApi.executeHttpRequest(request);
	}

	public String listInfoCountry()
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// Calls an external IP geolocation service (by default the geoPlugin JSON endpoint,
		// overridable through "norrezo.geo") instead of the API base URL.
		HttpGet request = new HttpGet(System.getProperty("norrezo.geo", "http://www.geoplugin.net/json.gp"));
		return mHttpApi.executeHttpRequest(request);
	}

	public String listContactDevices(int contactId,String accessToken)
			throws HttpApiException, HttpApiError, IOException, JSONException {
		// Builds contacts/{contactId}/devices, for example contacts/7/devices?access_token=T.
		HttpGet request = new HttpGet(fullUrl(RestClientV1.kServiceContacts) + "/"
				+ contactId + "/" + RestClientV1.kServiceDevices
				+ "?access_token=" + accessToken);
		return mHttpApi.executeHttpRequest(request);
	}

	/**
	 * Sends one batch of contacts, with startIndex as the batch number and range as the batch
	 * size. Each entry gets the contact's fields and, when the local database knows it, its server
	 * id.
	 */
	public String syncContacts(String accessToken, List<YSContacts> list,
			int startIndex, int range) throws HttpApiException, HttpApiError,
			IOException, JSONException {
		HttpPost request = new HttpPost(fullUrl(RestClientV1.kServiceContacts)
				+ "/sync");

		JSONObject nested = new JSONObject();

		nested.put("access_token", accessToken);

		JSONObject contactsObject = new JSONObject();

		JSONObject phoneNumber;

		// Covers list positions startIndex*range up to (startIndex+1)*range-1 and stops at the end
		// of the list. For example, startIndex 2 and range 50 with 120 contacts sends positions
		// 100 to 119. A batch past the end sends an empty "contacts" object.
		for (int x = startIndex * range; x < (startIndex + 1) * range; x++) {
			if (x >= list.size())
				break;
			JSONObject property = new JSONObject();
			{
				// Creates the shared database handler on first use, so other code that reads
				// YSApplication.db sees the same instance.
				if (YSApplication.db == null) YSApplication.db = new DatabaseHandler(mContext);
				// up to 5 attempts to look up the server id of the contact
				for (int j = 0; j < 5; j++)
				{
					// Any exception retries the lookup at once. After five failures, or when the
					// lookup finds no contact or an id of 0, the entry goes out with no "id".
					try {
						YSContacts yscontact = YSApplication.db.getContactForInternalContactId(list.get(x).getInternalContactId());
						if (yscontact != null) {
							if(yscontact.getId() != 0) {
								property.put("id", yscontact.getId());
							}
						}
						// Exits the retry loop after the first lookup that does not throw, whether
						// or not an id was found.
						break;
					} catch (Exception ex) {
						continue;
					}
				}
			}
			property.put("first_name", list.get(x).getFirstName());
			property.put("last_name", list.get(x).getLastName());
			property.put("middle_name", list.get(x).getMiddleName());
			property.put("organization", list.get(x).getOrganization());
			property.put("internal_contact_id", list.get(x).getInternalContactId());
			// The contact's phone-number collection is wrapped in a JSONObject and sent under
			// "phone_numbers_attributes".
			phoneNumber = new JSONObject(list.get(x).getPhoneNumberList());
			property.put("phone_numbers_attributes", phoneNumber);
			property.put("email", list.get(x).getEmail());

			 // "_destroy" is added only when the contact is marked for deletion; otherwise the key
			 // is left out entirely.
			 if (list.get(x).isWillDelete())
			 {
				 property.put("_destroy",list.get(x).isWillDelete());
			 }
			
			// Keys are absolute list positions as strings, for example "100", so different batches
			// never reuse a key.
			contactsObject.put("" + x, property);

			YSApplication.logmsg("SYNC_INFO", list.get(x)
					.getInternalContactId()
					+ " " + list.get(x).getPhoneNumberList());
		}

		nested.put("contacts", contactsObject);

		request.setEntity(new ByteArrayEntity(nested.toString().getBytes("UTF8")));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}
	
	/**
	 * Returns the stored id only when it was saved under the running version code; otherwise it
	 * returns "".
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Defaults to Integer.MIN_VALUE when no version was saved, so such an id only matches an
		// app whose version code is that value.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	/**
	 * The application's preferences, whether mContext is an activity or the application. The
	 * "shareapp" file name must match where the id is written.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The application context must be holoeverywhere's Application, or the cast throws
		// ClassCastException.
		return ((Application) context.getApplicationContext()).getSharedPreferences("shareapp",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the running package's versionCode, and rethrows the lookup's checked exception as
	 * unchecked so callers need no try block.
	 */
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

	
}
