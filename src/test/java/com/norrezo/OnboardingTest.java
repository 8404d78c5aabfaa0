/*
 * Drives the app's first run under Robolectric against the local server reached through AppHost.
 * It covers starting with an activated phone, the login, register, country picker and activation
 * screens, and the first contacts-and-devices sync of main and attached phones. Each test builds
 * state through the app's own screens, or through RestClientV1 acting as another phone. It then
 * checks screens, dialogs, shared preferences, the database and the pushes the server queued. Work
 * the app hands to AsyncTask is flushed with background(), and main-thread posts with
 * AppHost.idle, so most steps must wait before they read a result.
 */
package com.norrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSDevice;
import com.norrezo.classes.YSUser;
import com.norrezo.http.RestClientV1;
import com.priterex.norrezo.activity.YSActivateActivity;
import com.priterex.norrezo.activity.YSLoginActivity;
import com.priterex.norrezo.activity.YSManagerActivity;
import com.priterex.norrezo.activity.YSRegisterActivity;
import com.priterex.norrezo.activity.YSSelectCountryActivity;
import com.priterex.norrezo.adapters.CountryAdapter;
import com.priterex.norrezo.sql.DatabaseHandler;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Issue 4: start, push registration, login, register, country picker and activation (numbers 40xxxx). */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	/**
	 * The Robolectric application that the helpers use to build intents, reach system-service
	 * shadows and create the REST client.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs both before and after every test, so each test starts from the server properties set
	 * here whatever the previous one changed.
	 */
	@Before
	@After
	public void phone() throws Exception {
		AppHost.server().setAppProperties();
		AppHost.contacts();
	}

	@Test
	public void startSendsThePushIdOfAnActivatedPhoneAndOpensTheMainScreen() throws Exception {
		// The number is activated before launch, so start should skip login; background() lets the
		// push registration finish before the main screen is followed.
		AppHost.signUp("400101");
		AppHost.launch();
		background();
		AppHost.idle(3500);
		assertTrue(AppHost.follow() instanceof YSManagerActivity);
		// The push id the app holds in memory must also be the one kept under registration_id in
		// shared preferences.
		String id = YSApplication.registrationId;
		assertEquals(id, YSApplication.getSharedPref().getString("registration_id", ""));
		// Another phone joining the same number should make the server queue an update_devices
		// push addressed to this phone's push id.
		otherPhone("40", "400101", "");
		assertTrue(ops(id).contains("update_devices"));
	}

	@Test
	public void newPhoneRegistersFromTheLoginScreenWithTheLookedUpPrefixAndActivates() throws Exception {
		// A French SIM, yet the prefix below reads Romania(+40): when the lookup answers, its
		// country wins over the SIM's.
		sim("fr");
		AppHost.launch();
		AppHost.idle(3500);
		Activity login = AppHost.follow();
		assertTrue(login instanceof YSLoginActivity);
		login.findViewById(R.id.registerButton).performClick();
		Activity register = AppHost.follow();
		background();
		assertEquals("Romania(+40)", text(register, R.id.prefix));
		Activity activate = register(register, "400201");
		// confirmed is what the confirm dialog showed, with the prefix and the local number split
		// by a space.
		assertEquals("+40 400201", confirmed);
		// The SMS code is read back from the test server under the full international number, and
		// activating with it must open the main screen.
		assertTrue(activate(activate, AppHost.server().lastSmsCode("+40400201")) instanceof YSManagerActivity);
		assertEquals("+40400201", YSApplication.userData.getPhone());
		// the push id went with the registration: the account's next phone is announced to this one
		otherPhone("40", "400201", "");
		assertTrue(ops(YSApplication.registrationId).contains("update_devices"));
	}

	@Test
	public void registerKeepsTheSimPrefixWhenTheCountryLookupFails() throws Exception {
		// Pointing the geo lookup at port 1 on the loopback makes it fail, so only the SIM's
		// country is left to fill the prefix.
		System.setProperty("norrezo.geo", "http://127.0.0.1:1/json.gp");
		sim("fr");
		Activity register = AppHost.start(new Intent(app, YSRegisterActivity.class));
		background();
		// With no lookup result, the prefix is the bare calling code of the fr SIM, with no
		// country name.
		assertEquals("33", text(register, R.id.prefix));
		assertTrue(register(register, "400301") instanceof YSActivateActivity);
		assertNotNull(AppHost.server().lastSmsCode("+33400301"));
	}

	@Test
	public void countryPickerReturnsTheTappedCountryWhosePrefixIsRegistered() throws Exception {
		Activity register = AppHost.start(new Intent(app, YSRegisterActivity.class));
		background();
		// Tapping the prefix asks for a result; the shadow returns that intent, and the test
		// starts the picker by hand.
		register.findViewById(R.id.prefix).performClick();
		Intent asked = shadowOf(register).getNextStartedActivityForResult().intent;
		Activity picker = AppHost.start(asked);
		assertTrue(picker instanceof YSSelectCountryActivity);
		StickyListHeadersListView list = (StickyListHeadersListView) picker.findViewById(R.id.list);
		CountryAdapter countries = (CountryAdapter) list.getAdapter();
		// Linear scan for the row; the adapter must list Germany, or the loop would run past its
		// end.
		int germany = 0;
		while (!countries.getCountry(germany).equals("Germany")) {
			germany++;
		}
		// Rows are grouped under headers whose id is the code of the country's first letter, so
		// Germany sits under 'G'.
		assertEquals('G', countries.getHeaderId(germany));
		// The click goes to the wrapped ListView, which fires the picker's item listener; position
		// and id are both the row index.
		list.getWrappedList().performItemClick(null, germany, germany);
		assertTrue(picker.isFinishing());
		// Feeds the picker's result code and intent back to the register screen, as the system
		// would on return.
		shadowOf(register).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Germany(+49)", text(register, R.id.prefix));
		register(register, "400401");
		// The SMS code exists under +49, so the picked prefix is the one used for registration.
		assertNotNull(AppHost.server().lastSmsCode("+49400401"));
	}

	@Test
	public void registerShowsShortNumbersAndServerErrorsWithoutGoingOn() throws Exception {
		Activity register = AppHost.start(new Intent(app, YSRegisterActivity.class));
		background();
		((EditText) register.findViewById(R.id.phoneEdit)).setText("40051");
		// Five digits fail the length check before any request is made.
		register.findViewById(R.id.submitButton).performClick();
		assertAlert("Register", "Invalid Mobile Phone Number");
		// six characters pass the length check; the server finds no number in them
		((EditText) register.findViewById(R.id.phoneEdit)).setText("(---)-");
		register.findViewById(R.id.submitButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0); // the button's click runs on the main looper, which starts the request
		background();
		assertAlert("Register", "Phone number can't be blank");
		// An error must leave the user on the register screen, with no next activity started.
		assertFalse(register.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Back from register leads to the login screen.
		register.onBackPressed();
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
	}

	@Test
	public void secondTryWithin180SecondsOffersTheOldCode() throws Exception {
		sim("ro");
		// The first registration sends a code; backing out and submitting the same number again
		// inside the wait shows a countdown instead of a new request.
		Activity activate = register(AppHost.start(new Intent(app, YSRegisterActivity.class)), "400601");
		activate.onBackPressed();
		Activity register = AppHost.follow();
		((EditText) register.findViewById(R.id.phoneEdit)).setText("400601");
		register.findViewById(R.id.submitButton).performClick();
		AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(message(wait).startsWith("You can generate a new code in "));
		assertEquals("Use old code", wait.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Use old code goes straight to activation, where the first SMS code must still be
		// accepted.
		wait.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertTrue(activate(AppHost.follow(), AppHost.server().lastSmsCode("+40400601")) instanceof YSManagerActivity);
	}

	@Test
	public void wrongCodeShowsTheServerErrorAndStaysOnActivation() throws Exception {
		sim("ro");
		Activity activate = register(AppHost.start(new Intent(app, YSRegisterActivity.class)), "400701");
		((EditText) activate.findViewById(R.id.confirmRegEdit)).setText("00000");
		// The five zeros are not the code the server sent, so it answers with 401.
		activate.findViewById(R.id.confirmButton).performClick();
		background();
		assertAlert("Error 401", "Invalid activation code");
		assertFalse(activate.isFinishing());
		// user_data reads as the text null, so no activated user was stored.
		assertEquals("null", YSApplication.LoadPreferences("user_data"));
	}

	@Test
	public void mainDeviceFirstSyncStoresOwnDevicesAndUploadsTheAddressBook() throws Exception {
		// Another phone on 400802 is registered first, so only the contact with that number should
		// be marked as having a device.
		otherPhone("40", "400802", "");
		AppHost.contacts().add("Ana Pop", "+40 400 802", "ana@example.com");
		// A second contact, in a local format, whose number has no device.
		AppHost.contacts().add("Ion Ene", "0400 803", null);
		AppHost.signUp("400801");
		assertTrue(YSApplication.userData.isMain());
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		DatabaseHandler db = new DatabaseHandler(app);
		// getDevicesForType(0) holds the account's own devices, and this phone must come first in
		// it.
		assertEquals(YSApplication.userData.getDeviceId(), db.getDevicesForType(0).get(0).getDeviceId());
		List<String> withDevices = new ArrayList<String>();
		for (YSContacts c : db.getAllContacts()) {
			if (c.hasDevice()) {
				withDevices.add(c.getFirstName());
			}
		}
		assertEquals("[Ana]", withDevices.toString());
		// Type 1 holds the contacts' devices: only the other phone's.
		assertEquals(1, db.getDevicesForType(1).size());
		// Reads back with the new user's token what the sync uploaded; both address book entries
		// must be there.
		JSONArray uploaded = new JSONArray(client().listContacts(YSApplication.userData.getAccessToken(), "", 1, 15, false));
		assertEquals(2, uploaded.length());
	}

	@Test
	public void mainDeviceFirstSyncEndsWhenTheAddressBookCannotBeRead() throws Exception {
		// this phone's address book answers no query (as without the contacts permission)
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
		// Signing up with no other phone on the number makes this the main device.
		AppHost.signUp("401101");
		assertTrue(YSApplication.userData.isMain());
		syncEnds();
	}

	@Test
	public void mainDeviceFirstSyncEndsWhenThePhoneGoesOfflineBeforeTheUpload() throws Exception {
		AppHost.contacts().add("Ana Pop", "+40 401 202", null);
		sim("ro");
		Activity activate = register(AppHost.start(new Intent(app, YSRegisterActivity.class)), "401201");
		((EditText) activate.findViewById(R.id.confirmRegEdit)).setText(AppHost.server().lastSmsCode("+40401201"));
		// The activation request is sent with the real code while the server is still reachable.
		activate.findViewById(R.id.confirmButton).performClick();
		// offline once activated: the own devices are already being listed, the upload comes later
		AppHost.waitFor(() -> {
			if (activate.isFinishing()) {
				// The API is switched the moment activation finishes, not before, so the
				// activation itself still succeeds.
				System.setProperty("norrezo.api", "http://127.0.0.1:1/");
			}
			return activate.isFinishing();
		});
		assertTrue(YSApplication.userData.isMain());
		syncEnds();
		// the address book was read; its upload failed
		assertEquals("Ana", new DatabaseHandler(app).getAllContacts().get(0).getFirstName());
	}

	@Test
	public void mainDeviceFirstSyncEndsWhenThePhoneIsOfflineOnceActivated() throws Exception {
		sim("ro");
		Activity activate = register(AppHost.start(new Intent(app, YSRegisterActivity.class)), "401301");
		((EditText) activate.findViewById(R.id.confirmRegEdit)).setText(AppHost.server().lastSmsCode("+40401301"));
		activate.findViewById(R.id.confirmButton).performClick();
		// the activation is already on its way; the listing of own devices that follows it is not
		System.setProperty("norrezo.api", "http://127.0.0.1:1/");
		// The activation succeeds, then the listing that follows fails against the dead address.
		AppHost.waitFor(activate::isFinishing);
		assertTrue(YSApplication.userData.isMain());
		syncEnds();
	}

	/** The first sync ends (so later syncs may start) and no background work goes on. */
	private static void syncEnds() throws Exception {
		// isSyncRunning turning false is not enough: after settle, no AsyncTask work may be active
		// or queued, or something outlived the sync.
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		AppHost.settle();
		// THREAD_POOL_EXECUTOR is declared only as an Executor; the cast exposes its active count
		// and queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		assertEquals(0, pool.getActiveCount() + pool.getQueue().size());
	}

	@Test
	public void attachedDeviceFirstSyncTakesTheAccountsContactsThenDevices() throws Exception {
		// The main phone registers first and uploads one contact, so signing up the same number
		// here makes this an attached device.
		JSONObject main = otherPhone("40", "400901", "");
		List<YSContacts> book = new ArrayList<YSContacts>();
		book.add(new YSContacts(0, "Dan", "Dima", "", "", "", "+40400902", false, "Dan Dima", 7,
				"{\"0\":{\"phone\":\"+40400902\"}}"));
		client().syncContacts(main.getString("access_token"), book, 0, 15);
		AppHost.signUp("400901");
		assertFalse(YSApplication.userData.isMain());
		DatabaseHandler db = new DatabaseHandler(app);
		// Waits for both own devices, the main phone and this one; the contact is checked after
		// that.
		AppHost.waitFor(() -> db.getDevicesForType(0).size() == 2);
		assertEquals("Dan", db.getAllContacts().get(0).getFirstName());
		List<Integer> ids = new ArrayList<Integer>();
		for (YSUser device : db.getDevicesForType(0)) {
			ids.add(device.getDeviceId());
		}
		// The main phone's id from its activation reply must be among the own devices.
		assertTrue(ids.contains(main.getInt("id")));
	}

	@Test
	public void pushMessageWhileActivatingShowsInAnAlert() throws Exception {
		sim("ro");
		register(AppHost.start(new Intent(app, YSRegisterActivity.class)), "401001");
		// Kept so the wait below ends only when a newer dialog appears.
		Dialog confirm = ShadowDialog.getLatestDialog();
		// A push broadcast in the form the push service sends, addressed by category to the app's
		// package.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.norrezo")
				.putExtra("message", "Welcome to NorreZo"));
		AppHost.idle(0);
		Intent push;
		// Services started earlier are skipped until the push service's intent comes up.
		do {
			push = shadowOf(app).getNextStartedService();
		} while (!push.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		// Robolectric does not run the service from the broadcast, so it is created and started by
		// hand.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
		// A plain push message shows with an empty title.
		assertAlert("", "Welcome to NorreZo");
	}

	/** Registers a number as another phone would, with the app's own client; returns the activation reply. */
	private JSONObject otherPhone(String prefix, String number, String pushId) throws Exception {
		YSDevice device = new YSDevice("Other phone", "X1", "4.4", pushId, "android");
		// createDevice answers with the new device's id, and the SMS code the server recorded for
		// the full number activates it.
		int id = new JSONObject(client().createDevice("+" + prefix, number, device, "register", true)).getInt("id");
		return new JSONObject(client().activateDevice(id, AppHost.server().lastSmsCode("+" + prefix + number)));
	}

	private RestClientV1 client() throws Exception {
		// Called first for its effect, so the test server is up before the client is built.
		AppHost.server();
		return new RestClientV1(app, "test");
	}

	/** The op_types of the pushes the server queued for a push id. */
	private static List<String> ops(String pushId) throws Exception {
		List<String> ops = new ArrayList<String>();
		// outbox gives each push queued for the id as a map of its fields.
		for (Map<String, String> push : AppHost.server().outbox(pushId)) {
			ops.add(push.get("op_type"));
		}
		return ops;
	}

	/**
	 * The message of the last confirm dialog register() saw, without its question line.
	 */
	private String confirmed;

	/** Types the number on the register screen and says YES to the confirm dialog; returns the screen then opened. */
	private Activity register(Activity register, String phone) throws Exception {
		// Lets the register screen's startup work, such as the prefix lookup, end before the
		// number is typed.
		background();
		((EditText) register.findViewById(R.id.phoneEdit)).setText(phone);
		register.findViewById(R.id.submitButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Strips the question and its line break, leaving only the number as shown.
		confirmed = message(confirm).replace("This is your correct mobile phone number ? \n", "");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The YES click sends the device request; the screen finishes once the server has
		// answered, and the next started activity is followed.
		AppHost.waitFor(register::isFinishing);
		return AppHost.follow();
	}

	private Activity activate(Activity activate, String code) throws Exception {
		((EditText) activate.findViewById(R.id.confirmRegEdit)).setText(code);
		activate.findViewById(R.id.confirmButton).performClick();
		AppHost.waitFor(activate::isFinishing);
		return AppHost.follow();
	}

	/** Waits until the background work the app queued so far is done, then runs what it posted back. */
	private static void background() throws Exception {
		// The serial executor runs tasks in order, so this countdown marks everything queued
		// earlier as done; after 10 s the test fails instead of hanging.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Then results the background work posted to the main looper are run.
		AppHost.idle(0);
	}

	private void sim(String iso) {
		// Sets the SIM country ISO that the register screen reads for its prefix.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of a dialog's own view (below its title, above its buttons). */
	private static String message(AlertDialog dialog) {
		// The last text found is the one below the title, because the decor view is walked top to
		// bottom; this throws if the dialog shows no text at all.
		List<String> texts = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts.get(texts.size() - 1);
	}

	private static void collect(View view, List<String> texts) {
		// Button extends TextView, so buttons are excluded explicitly; empty texts are skipped.
		if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void assertAlert(String title, String message) {
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		// String.valueOf turns a missing title into the text null instead of throwing.
		assertEquals(title, String.valueOf(shadowOf(alert).getTitle()));
		assertEquals(message, shadowOf(alert).getMessage().toString());
	}
}
