/*
 * Exercises the main screen against the stub server. Each test signs a phone up through the app
 * and often registers more phones with the app's own REST client. It then drives menus, pushes and
 * lifecycle calls, and checks visible texts, started screens, the app's database and the server's
 * answers. AppHost.freshProcess runs before each test and settle after it, so no work of one test
 * runs into the next. The helpers find views by text in visible trees, replay pushes through the
 * GCM receiver and its service, and relaunch through the splash.
 */
package com.norrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.norrezo.classes.YSDevice;
import com.norrezo.classes.YSUser;
import com.norrezo.http.RestClientV1;
import com.norrezo.service.ContactsService;
import com.priterex.norrezo.activity.AddContactActivity;
import com.priterex.norrezo.activity.YSAboutActivity;
import com.priterex.norrezo.activity.YSContactsActivity;
import com.priterex.norrezo.activity.YSLoginActivity;
import com.priterex.norrezo.activity.YSManagerActivity;
import com.priterex.norrezo.activity.YSPendingActivity;
import com.priterex.norrezo.activity.YSSplashActivity;
import com.priterex.norrezo.activity.YSStatusActivity;
import com.priterex.norrezo.activity.YSTransfersActivity;
import com.priterex.norrezo.sql.DatabaseHandler;

/** The main screen, its "Transfers" page, its device menu and the add-contact screen (issue 5; phones 505…). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class MainScreenTest {

	/**
	 * The application the screens run in, used for system services, started-activity checks and
	 * the database.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws InterruptedException {
		AppHost.freshProcess();
	}

	@After
	public void settle() throws InterruptedException {
		AppHost.settle();
	}

	@Test
	public void openingSyncsContactsThenDevices() throws Exception {
		AppHost.contacts().add("Bob Stone", "0505000112", null);
		AppHost.signUp("505000111");
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		otherPhone("505000112", "Bob phone"); // Bob joins after the first upload
		// A second phone on this user's own number becomes an attached device in the menu.
		otherPhone("505000111", "Tablet");
		// The relaunch's opening sync must pick up both new phones.
		Activity main = relaunch();
		openMenu(main);
		waitForText(main, "Tablet");
		List<String> menu = AppHost.texts(main);
		// Attached devices are listed under their heading.
		assertTrue(menu.indexOf("Attached devices") < menu.indexOf("Tablet"));
		// Type 1 holds the devices found through contacts.
		List<YSUser> contactDevices = new DatabaseHandler(app).getDevicesForType(1);
		assertEquals(1, contactDevices.size());
		assertEquals("Bob phone", contactDevices.get(0).getName());
	}

	@Test
	public void openingThatCouldNotSyncOrGotAnErrorLetsTheNextOpeningSync() throws Exception {
		AppHost.contacts().add("Dan Pop", "0505000222", null);
		AppHost.signUp("505000221");
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		otherPhone("505000222", "Dan phone"); // Dan joins after the first upload
		// Two openings fail in different ways: first with no network, then with an API that
		// answers with an error.
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		AppHost.start(new Intent(app, YSManagerActivity.class)); // opened offline
		shadowOf(network).setActiveNetworkInfo(online);
		System.setProperty("norrezo.api", AppHost.server().url() + "down/"); // answers {"error_code":404,"message":"Not found"}
		try {
			AppHost.start(new Intent(app, YSManagerActivity.class));
			AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		} finally {
			// setAppProperties puts the API address back even when the wait fails.
			AppHost.server().setAppProperties();
		}
		AppHost.start(new Intent(app, YSManagerActivity.class));
		// The third, normal opening must still sync; the device found through the contact shows
		// that it did.
		AppHost.waitFor(() -> !new DatabaseHandler(app).getDevicesForType(1).isEmpty());
		assertEquals("Dan phone", new DatabaseHandler(app).getDevicesForType(1).get(0).getName());
	}

	@Test
	public void menusHoldEachItemOnceWhenOpenedAgain() throws Exception {
		Activity main = AppHost.signUp("505000231");
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		main.findViewById(R.id.recipientsButton).performClick();
		// The same check runs on the main screen and on the recipients screen that its button
		// opens.
		for (Activity screen : new Activity[] { main, AppHost.follow() }) {
			// Opening the menu again must not add its items a second time, so two items are
			// expected each time.
			screen.openOptionsMenu();
			screen.closeOptionsMenu();
			screen.openOptionsMenu();
			AppHost.idle(100);
			assertEquals(2, shadowOf(screen).getOptionsMenu().size());
		}
	}

	@Test
	public void quotaIsFetchedOnEveryResume() throws Exception {
		Activity main = AppHost.signUp("505000121");
		openMenu(main);
		waitForText(main, "Transfer quota left for this month: 2 GB");
		JSONObject tablet = otherPhone("505000121", "Tablet");
		// Metadata is "name;size". 1L << 30 is 1,073,741,824 bytes, one GB, so "2 GB" left becomes
		// "1 GB".
		JSONObject files = new JSONObject().put("0", new JSONObject().put("metadata", "film.mkv;" + (1L << 30))
				.put("url", AppHost.server().url() + "files/1/film.mkv"));
		JSONObject to = new JSONObject().put("0", new JSONObject().put("device_id", myDeviceId()));
		rest().createTransfer(tablet.getString("access_token"), files, to);
		// Pause then resume, as on returning to the screen, triggers the new quota fetch.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		waitForText(main, "Transfer quota left for this month: 1 GB");
	}

	@Test
	public void notificationOpensMainScreenWithThePushMessage() throws Exception {
		AppHost.signUp("505000131");
		// The push must leave exactly one notification carrying the message.
		push(new Intent().putExtra("message", "Welcome to NorreZo"));
		List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, notes.size());
		// The reset means the latest dialog can only come from the screen the notification opens.
		ShadowDialog.reset();
		Activity opened = AppHost.start(shadowOf(notes.get(0).contentIntent).getSavedIntent());
		assertTrue(opened instanceof YSManagerActivity);
		AppHost.idle(100);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Welcome to NorreZo", shadowOf(alert).getMessage().toString());
		ShadowDialog.reset();
		// A fresh launch after that must not show the message again.
		relaunch();
		AppHost.idle(100);
		assertNull("shown once", ShadowDialog.getLatestDialog());
	}

	@Test
	public void invalidTokenOnOpenSignsOutToLogin() throws Exception {
		AppHost.signUp("505000141");
		JSONObject tablet = otherPhone("505000141", "Tablet");
		// Deleting this phone's device with the tablet's token leaves this phone holding an
		// invalid token.
		rest().deleteDevices(myDeviceId(), tablet.getString("access_token"));
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		AppHost.launch();
		AppHost.idle(3500);
		Activity main = AppHost.follow();
		// The main screen opens, finds its token refused and starts another screen; by then
		// user_data is cleared to "".
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("", YSApplication.LoadPreferences("user_data"));
		Activity splash = AppHost.follow();
		assertTrue(splash instanceof YSSplashActivity);
		AppHost.idle(3500);
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
		// Coming back to the main screen that is still open also leaves it for the login screen.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertTrue(main.isFinishing());
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
	}

	@Test
	public void deactivationPushSignsOutWhenTheMainScreenResumes() throws Exception {
		Activity main = AppHost.signUp("505000151");
		JSONObject tablet = otherPhone("505000151", "Tablet");
		rest().deleteDevices(myDeviceId(), tablet.getString("access_token"));
		// The screen is paused before the push, so the sign-out has to wait for the resume.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		push(new Intent().putExtra("op_type", "deactivate").putExtra("message", "robolectric was deactivated"));
		// The push only sets YSApplication.deactivate; nothing leaves the screen yet.
		AppHost.waitFor(() -> YSApplication.deactivate);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertTrue(main.isFinishing());
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
	}

	@Test
	public void optionsMenuSendsAndAddsAContactTheWatcherUploads() throws Exception {
		Activity main = AppHost.signUp("505000161");
		otherPhone("505000162", "Carol phone");
		// The address-book watcher, started by the application as it starts.
		org.robolectric.Robolectric.buildService(ContactsService.class).create().startCommand(0, 1);
		shadowOf(main).clickMenuItem(R.id.menu_send);
		assertTrue(AppHost.follow() instanceof YSStatusActivity);
		shadowOf(main).clickMenuItem(R.id.menu_addcontact);
		Activity add = AppHost.follow();
		assertTrue(add instanceof AddContactActivity);
		((EditText) add.findViewById(R.id.nameEdit)).setText("Carol Pike");
		((EditText) add.findViewById(R.id.phoneEdit)).setText("0505000162");
		((EditText) add.findViewById(R.id.emailEdit)).setText("carol@example.org");
		add.findViewById(R.id.saveButton).performClick();
		// Saving closes the screen at once, but the upload comes later, hence the polling.
		assertTrue(add.isFinishing());
		String token = YSApplication.userData.getAccessToken();
		AppHost.waitFor(() -> {
			try {
				// The server's contact list is read with this phone's token until it holds the new
				// e-mail.
				return rest().listContacts(token, "", 1, 15, true).contains("carol@example.org");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The new contact's number matches the other phone, so that phone turns up as a contact
		// device.
		AppHost.waitFor(() -> !new DatabaseHandler(app).getDevicesForType(1).isEmpty());
		assertEquals("Carol phone", new DatabaseHandler(app).getDevicesForType(1).get(0).getName());
	}

	@Test
	public void mainPageShowsPendingTransfersProgressRecipientsAndFileSources() throws Exception {
		Activity main = AppHost.signUp("505000171");
		List<String> texts = AppHost.texts(main);
		for (String source : new String[] { "Local files", "NorreZo files", "Dropbox files", "Images & videos" })
			assertTrue(source, texts.contains(source));
		// With no pending transfer, the top banner is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.topLayout).getVisibility());

		JSONObject tablet = otherPhone("505000171", "Tablet");
		JSONObject files = new JSONObject().put("0", new JSONObject().put("metadata", "a.txt;5")
				.put("url", AppHost.server().url() + "files/1/a.txt"));
		rest().createTransfer(tablet.getString("access_token"), files,
				new JSONObject().put("0", new JSONObject().put("device_id", myDeviceId())));
		// The push makes the screen refresh, and the banner then counts the pending transfer.
		push(new Intent().putExtra("op_type", "new_transfer").putExtra("message", "Your device Tablet wants to send you 1 file(s)"));
		waitForText(main, "1 pending transfer(s): tap to accept or reject");
		main.findViewById(R.id.topLayout).performClick();
		assertTrue(AppHost.follow() instanceof YSPendingActivity);

		// The progress update comes from a plain thread; join and then idle let the UI change it
		// posts run.
		Thread service = new Thread(() -> YSApplication.onProgressBar(1));
		service.start();
		service.join();
		AppHost.idle(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.transferProgress).getVisibility());
		main.findViewById(R.id.transferLayout).performClick();
		assertTrue(AppHost.follow() instanceof YSTransfersActivity);
		main.findViewById(R.id.recipientsButton).performClick();
		assertTrue(AppHost.follow() instanceof YSContactsActivity);
	}

	@Test
	public void deviceMenuSwitchesPublicAndShowsAboutAndLinksDropbox() throws Exception {
		AppHost.signUp("505000181");
		JSONObject tablet = otherPhone("505000181", "Tablet");
		Activity main = relaunch();
		openMenu(main);
		waitForText(main, "Tablet");
		List<String> menu = AppHost.texts(main);
		for (String row : new String[] { "Current device", "Attached devices", "Public", "Settings",
				"Transfer quota left for this month: 2 GB", "About", "Link Dropbox", "Deactivate this device" })
			assertTrue(row, menu.contains(row));

		// Flipping the Tablet's switch makes that device private.
		switchOf(main, "Tablet").performClick();
		waitForText(main, "Private");
		AppHost.settle(); // the label follows the switch at once; the request is still on its way
		assertTrue(rest().listDevices(tablet.getString("access_token"), 1, 15).contains("\"public\":false")); // the Tablet's

		view(main, "About").performClick();
		Activity about = AppHost.follow();
		assertTrue(about instanceof YSAboutActivity);
		assertTrue(AppHost.texts(about).contains("Version 1.0"));

		view(main, "Link Dropbox").performClick(); // the Dropbox sign-in, then back to this screen
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// The keys exist right after the resume, before the label is checked.
		assertNotNull(YSApplication.getKeys());
		waitForText(main, "Unlink Dropbox");
	}

	@Test
	public void attachedPhoneMenuSwitchesAndDeactivatesItsOwnDevice() throws Exception {
		JSONObject desk = otherPhone("505000211", "Desk"); // the account's main device
		// This phone signs up on the same number after the desk, and its menu is expected to have
		// no "Attached devices" section.
		Activity main = AppHost.signUp("505000211");
		openMenu(main);
		waitForText(main, "Public");
		List<String> menu = AppHost.texts(main);
		for (String row : new String[] { "Current device", "robolectric robolectric", "Settings",
				"Transfer quota left for this month: 2 GB", "About", "Link Dropbox" })
			assertTrue(row, menu.contains(row));
		assertFalse(menu.contains("Attached devices"));

		switchOf(main, "robolectric robolectric").performClick();
		waitForText(main, "Private");
		// The switch's state is also kept in the isPublic preference, as the string "false".
		AppHost.waitFor(() -> "false".equals(YSApplication.LoadPreferences("isPublic")));
		// The desk sees this device as confirmed and now private.
		assertTrue(rest().listDevices(desk.getString("access_token"), 1, 15).contains("\"confirmed\":true,\"public\":false"));

		// The only "Deactivate" label in this menu is this device's own.
		view(main, "Deactivate").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(main::isFinishing);
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
		// The desk's device list no longer holds this phone.
		assertFalse(rest().listDevices(desk.getString("access_token"), 1, 15).contains("robolectric"));
	}

	@Test
	public void refusedSwitchFlipsBack() throws Exception {
		AppHost.signUp("505000191");
		JSONObject tablet = otherPhone("505000191", "Tablet");
		Activity main = relaunch();
		openMenu(main);
		waitForText(main, "Tablet");
		// The Tablet is removed behind the menu's back, so the switch's request is refused.
		rest().deleteDevices(tablet.getInt("id"), tablet.getString("access_token")); // gone meanwhile
		switchOf(main, "Tablet").performClick();
		// On the refusal, the switch flips back to public.
		AppHost.waitFor(() -> switchOf(main, "Tablet").isChecked());
		AppHost.idle(100);
		assertTrue(AppHost.texts(main).contains("Public"));
		assertFalse(AppHost.texts(main).contains("Private"));
	}

	@Test
	public void deactivatingTheLastAttachedDeviceThenThisOne() throws Exception {
		AppHost.signUp("505000201");
		JSONObject tablet = otherPhone("505000201", "Tablet");
		Activity main = relaunch();
		openMenu(main);
		waitForText(main, "Tablet");
		// The exact text "Deactivate" is the Tablet row's button, not "Deactivate this device".
		view(main, "Deactivate").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> !AppHost.texts(main).contains("Tablet"));
		AppHost.idle(100);
		assertFalse(AppHost.texts(main).contains("Attached devices"));
		// The tablet's token stops working once its device is deactivated.
		assertTrue(rest().listDevices(tablet.getString("access_token"), 1, 15).contains("Invalid token"));

		view(main, "Deactivate this device").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(main::isFinishing);
		// Signing out clears user_data to "".
		assertEquals("", YSApplication.LoadPreferences("user_data"));
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
	}

	// helpers

	private RestClientV1 rest() {
		// A client of the app's own REST API, used to act as other phones and to read the server's
		// state.
		return new RestClientV1(app, "test");
	}

	/** Another phone of a number, registered and activated by the app's own client; returns the activated device. */
	private JSONObject otherPhone(String phone, String name) throws Exception {
		// createDevice's answer carries the new device's id. Activation then uses the SMS code the
		// stub server recorded for "+40" plus the phone.
		int id = new JSONObject(rest().createDevice("40", phone, new YSDevice(name, "Tab", "4.4", "", "android"), "en", true)).getInt("id");
		// The activation answer holds the device's access_token and id, which the tests use.
		return new JSONObject(rest().activateDevice(id, AppHost.server().lastSmsCode("+40" + phone)));
	}

	private int myDeviceId() {
		// Reloads the user data before reading the device id.
		YSApplication.initUserData();
		return YSApplication.userData.getDeviceId();
	}

	/** Starts the app from the launcher again; the splash opens the main screen. */
	private Activity relaunch() throws Exception {
		AppHost.waitFor(() -> !YSApplication.isSyncRunning); // the first sync after activation is done
		AppHost.launch();
		// 3.5 s lets the splash's delayed step open the next screen.
		AppHost.idle(3500);
		Activity main = AppHost.follow();
		assertTrue(main instanceof YSManagerActivity);
		return main;
	}

	/** A push as the phone's push service hands it to the app: the GCM receiver, then the service it starts. */
	private void push(Intent message) throws Exception {
		message.setAction("com.google.android.c2dm.intent.RECEIVE");
		new GCMBroadcastReceiver().onReceive(app, message);
		Intent intent;
		// Started services are drained until the GCM intent service's, skipping any others that
		// were started.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		GCMIntentService service = org.robolectric.Robolectric.buildService(GCMIntentService.class, intent).create().get();
		// Calling onHandleIntent directly runs the push synchronously on the test thread.
		service.onHandleIntent(intent);
	}

	private void openMenu(Activity main) {
		// The home button toggles the device menu.
		shadowOf(main).clickMenuItem(android.R.id.home);
		AppHost.idle(100);
	}

	private void waitForText(Activity a, String text) throws InterruptedException {
		AppHost.waitFor(() -> {
			// Idling in each poll lets posted UI updates run between checks.
			AppHost.idle(20);
			return AppHost.texts(a).contains(text);
		});
	}

	/** The visible text view showing that text. */
	private static TextView view(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	/**
	 * Invisible subtrees are skipped; the search returns the first match depth-first, or null.
	 */
	private static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	/** The public/private switch in a device's menu row. */
	private static Switch switchOf(Activity a, String device) {
		// The switch is looked up under the label's parent, that is, in the same row.
		return (Switch) ((View) view(a, device).getParent()).findViewById(R.id.switchWidget);
	}
}
