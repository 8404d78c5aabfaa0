/*
 * Robolectric tests of the recipients screen, contact invitations and address-book upload. Each
 * test creates other phones' accounts on the test server through RestClientV1 and seeds the fake
 * address book. It then signs this phone up and waits for the first sync to end before opening
 * YSContactsActivity. Results are read from three places: the visible rows of the
 * ExpandableListView, the type-10 device rows in DatabaseHandler, and the server's contact list.
 * The helpers share the application instance and take no state from one test to the next.
 */
package com.norrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.norrezo.classes.YSDevice;
import com.norrezo.classes.YSUser;
import com.norrezo.http.RestClientV1;
import com.norrezo.service.ContactsService;
import com.priterex.norrezo.activity.YSContactsActivity;
import com.priterex.norrezo.activity.YSInviteActivity;
import com.priterex.norrezo.sql.DatabaseHandler;

/** Issue 6: picking recipients, inviting contacts and re-syncing the address book. Phones 6xx. */
@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {

	/**
	 * The application of the current Robolectric run, used for intents, the database and the
	 * shadows that record started services and activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws InterruptedException {
		// Every test signs up its own phone number, so the process state is reset before each one.
		AppHost.freshProcess();
	}

	/** Another phone's account, registered and activated with the app's own client: one device per name. */
	private static void otherPhone(String phone, String... deviceNames) throws Exception {
		// The test server is fetched before the client is built, so it exists before the first
		// request.
		AppHost.server();
		RestClientV1 client = new RestClientV1(RuntimeEnvironment.getApplication(), "test");
		for (String name : deviceNames) {
			YSDevice device = new YSDevice(name, "Nexus", "4.4", "", "android");
			// The country code "40" and the national number are sent separately. The returned id
			// is paired with the SMS code the server recorded for the full number, e.g. 611000101
			// gives "+40611000101".
			int id = new JSONObject(client.createDevice("40", phone, device, "en", true)).getInt("id");
			client.activateDevice(id, AppHost.server().lastSmsCode("+40" + phone));
		}
	}

	/** Signs this phone up and waits for the first sync after activation to end. */
	private static void signUp(String phone) throws Exception {
		AppHost.signUp(phone);
		// Without this wait the screen could open while the post-activation sync is still storing
		// contacts.
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
	}

	private YSContactsActivity openContacts() throws Exception {
		YSContactsActivity screen = AppHost.start(new Intent(app, YSContactsActivity.class));
		// The adapter is only set once the list's load has run, and the short idle then lets the
		// rows be laid out.
		AppHost.waitFor(() -> list(screen).getExpandableListAdapter() != null);
		AppHost.idle(100);
		return screen;
	}

	private static ExpandableListView list(Activity screen) {
		return (ExpandableListView) screen.findViewById(R.id.list_one);
	}

	/** The rows as shown: groups as "Name", their devices as "  device". */
	private static List<String> rows(Activity screen) {
		AppHost.idle(100);
		List<String> rows = new ArrayList<String>();
		ExpandableListView list = list(screen);
		// Only attached child views are walked, so rows scrolled off screen are left out. The
		// first visible position plus i is turned into a packed position to tell device rows from
		// group rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			boolean child = ExpandableListView.getPackedPositionType(list.getExpandableListPosition(
					list.getFirstVisiblePosition() + i)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
			// Device rows get two leading spaces, which is how the expected lists mark them, e.g.
			// "  Ana tablet".
			rows.add((child ? "  " : "") + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().trim());
		}
		return rows;
	}

	/** Taps the view with that id in the row showing that text. */
	private static void tap(Activity screen, String row, int id) {
		ExpandableListView list = list(screen);
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			// Group and device rows both use text1, so the first row whose trimmed text matches is
			// the one tapped.
			if (((TextView) view.findViewById(android.R.id.text1)).getText().toString().trim().equals(row)) {
				view.findViewById(id).performClick();
				AppHost.idle(100);
				return;
			}
		}
		// The failure message lists the rows that were on screen.
		throw new AssertionError("no row " + row + " in " + rows(screen));
	}

	/** The names of the devices stored as recipients (type-10 rows), which the send screen reads. */
	private List<String> recipients() {
		List<String> names = new ArrayList<String>();
		for (YSUser device : new DatabaseHandler(app).getDevicesForType(10))
			names.add(device.getName());
		return names;
	}

	private void search(Activity screen, String query) throws Exception {
		// The current adapter is kept because a search installs a new adapter instance, and that
		// change is what the wait below detects. The query is submitted only when it is non-empty.
		Object before = list(screen).getExpandableListAdapter();
		SearchView view = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		view.setQuery(query, !query.isEmpty());
		AppHost.waitFor(() -> list(screen).getExpandableListAdapter() != before);
	}

	/** The first names of the account's contacts on the server. */
	private static String serverContacts() throws Exception {
		// Fetches the first page of up to 100 contacts with an empty filter. The raw response text
		// is returned, so tests look for a quoted first name such as "\"Eli\"".
		return new RestClientV1(RuntimeEnvironment.getApplication(), "test").listContacts(
				YSApplication.userData.getAccessToken(), "", 1, 100, false);
	}

	/** Whether the app asked for that service to start since the last look. */
	private boolean started(Class<?> service) {
		boolean found = false;
		// Each call drains the queue of recorded service starts, so a later call sees only starts
		// made after it.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			found |= intent.getComponent().getClassName().equals(service.getName());
		return found;
	}

	@Test
	public void recipientsArePickedAmongContactsWithDevicesAndOwnDevices() throws Exception {
		otherPhone("611000101", "Ana tablet");
		AppHost.contacts().add("Bob Ion", "+40611000102", "bob@example.com");
		AppHost.contacts().add("Ana Pop", "0611 000 101", "ana@example.com");
		signUp("611000100");
		YSContactsActivity screen = openContacts();
		// Own devices come first, then contacts with devices, then those without. Ana's local form
		// "0611 000 101" still matches the account registered as +40611000101.
		assertEquals(Arrays.asList("My devices", "  robolectric robolectric", "Ana Pop", "  Ana tablet", "Bob Ion"), rows(screen));

		tap(screen, "Ana tablet", R.id.selectButton);
		tap(screen, "robolectric robolectric", R.id.selectButton);
		assertEquals(Arrays.asList("Ana tablet", "robolectric robolectric"), recipients());
		// Tapping select on a device already chosen removes it from the stored recipients.
		tap(screen, "Ana tablet", R.id.selectButton);
		assertEquals(Arrays.asList("robolectric robolectric"), recipients());
	}

	@Test
	public void selectAllFlipsEveryDeviceOfTheGroup() throws Exception {
		otherPhone("611000201", "Cid phone", "Cid tablet");
		AppHost.contacts().add("Cid Moga", "+40611000201", null);
		signUp("611000200");
		YSContactsActivity screen = openContacts();
		tap(screen, "Cid Moga", R.id.selectAllButton);
		assertEquals(Arrays.asList("Cid phone", "Cid tablet"), recipients());
		// A second select-all on the same group clears both devices.
		tap(screen, "Cid Moga", R.id.selectAllButton);
		assertEquals(Arrays.asList(), recipients());
	}

	@Test
	public void searchNeedsThreeCharactersAndMatchesNamesEmailAndDeviceNames() throws Exception {
		otherPhone("611000301", "Galaxy S4");
		AppHost.contacts().add("Ana Pop", "+40611000301", "ana@example.com");
		AppHost.contacts().add("Bob Ion", "+40611000302", "ionescu@work.test");
		AppHost.contacts().add("Dora Pop", "+40611000303", null);
		signUp("611000300");
		YSContactsActivity screen = openContacts();
		List<String> all = rows(screen);

		// Two characters are below the search threshold, so the list stays whole.
		search(screen, "po");
		assertEquals(all, rows(screen));
		// "work" matches only Bob's email domain.
		search(screen, "work");
		assertEquals(Arrays.asList("Bob Ion"), rows(screen));
		// "pop" matches two surnames. A matching contact is shown with its devices.
		search(screen, "pop");
		assertEquals(Arrays.asList("Ana Pop", "  Galaxy S4", "Dora Pop"), rows(screen));
		search(screen, "ana pop");
		assertEquals(Arrays.asList("Ana Pop", "  Galaxy S4"), rows(screen));
		// A device-name match shows the owning group with that device.
		search(screen, "galaxy");
		assertEquals(Arrays.asList("Ana Pop", "  Galaxy S4"), rows(screen));
		search(screen, "");
		assertEquals(all, rows(screen));
	}

	@Test
	public void searchWhileTheListIsStillLoadingLeavesTheListWhole() throws Exception {
		AppHost.contacts().add("Ana Pop", "+40611000801", null);
		signUp("611000800");
		List<Runnable> loading = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the search below happens before any
		// adapter exists.
		ShadowPausedAsyncTask.overrideExecutor(loading::add); // the list's load has not run yet
		YSContactsActivity screen;
		try {
			screen = AppHost.start(new Intent(app, YSContactsActivity.class));
			SearchView view = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menu_search).getActionView();
			view.setQuery("ana", true);
			view.setQuery("", false);
		} finally {
			// The executor is restored even if starting the screen fails, so later tasks run
			// normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The held load runs only after the search was set and cleared, and the list must come out
		// unfiltered.
		loading.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		AppHost.waitFor(() -> list(screen).getExpandableListAdapter() != null);
		assertEquals(Arrays.asList("My devices", "  robolectric robolectric", "Ana Pop"), rows(screen));
	}

	@Test
	public void refreshThatCannotReachTheServerEnds() throws Exception {
		AppHost.contacts().add("Ana Pop", "+40611000901", null);
		signUp("611000900");
		YSContactsActivity screen = openContacts();
		// Port 1 on localhost has no listener, so every request of the refresh fails.
		System.setProperty("norrezo.api", "http://127.0.0.1:1/"); // nothing listens there
		try {
			// Refresh asks for confirmation first, and only the positive button starts the sync.
			shadowOf(screen).clickMenuItem(R.id.refresh);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle(100);
			AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		} finally {
			// The server properties are restored even if the menu or dialog steps throw.
			AppHost.server().setAppProperties();
		}
		// After the failed sync the progress bar is hidden and the rows are as before.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
		assertEquals(Arrays.asList("My devices", "  robolectric robolectric", "Ana Pop"), rows(screen));
	}

	@Test
	public void refreshOnTheMainDeviceReadsTheAddressBookAgainAndUploadsIt() throws Exception {
		otherPhone("611000402", "Eli phone");
		AppHost.contacts().add("Ana Pop", "+40611000401", null);
		signUp("611000400");
		YSContactsActivity screen = openContacts();
		// This contact is added after the screen loaded, so only the refresh can bring it in. It
		// is listed before Ana Pop because it has a device.
		AppHost.contacts().add("Eli Dan", "+40611000402", null);

		shadowOf(screen).clickMenuItem(R.id.refresh);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		assertEquals(Arrays.asList("My devices", "  robolectric robolectric", "Eli Dan", "  Eli phone", "Ana Pop"), rows(screen));
		assertTrue(serverContacts().contains("\"Eli\""));
	}

	@Test
	public void onlyTheMainDeviceRefreshesOrUploadsTheAddressBook() throws Exception {
		// The same number is registered first with another device, so this sign-up joins an
		// existing account and is not its main device. The refresh item is therefore hidden.
		otherPhone("611000500", "Fay phone");
		signUp("611000500");
		Menu menu = shadowOf(openContacts()).getOptionsMenu();
		assertFalse(menu.findItem(R.id.refresh).isVisible());

		Robolectric.buildService(ContactsService.class).create().startCommand(0, 1);
		AppHost.contacts().add("Hal Rus", "+40611000501", null);
		// The contact reaches the local database. The sleep leaves time for an upload, which must
		// not happen.
		AppHost.waitFor(() -> new DatabaseHandler(app).getAllContacts().size() == 1);
		Thread.sleep(500);
		AppHost.idle(100);
		assertFalse(serverContacts().contains("\"Hal\""));
	}

	@Test
	public void watcherStartedTwiceListensOnceAndANamelessOrUnreadableContactStopsNoUpload() throws Exception {
		otherPhone("611001002", "Ion phone");
		AppHost.contacts().add(null, "+40611001001", null);
		long unreadable = AppHost.contacts().add("Dan Pop", "+40611001003", null);
		signUp("611001000");
		// Set after sign-up, so only later reads of that contact fail.
		AppHost.contacts().unreadable = String.valueOf(unreadable);
		// started by the application and again by the boot receiver
		ServiceController<ContactsService> service = Robolectric.buildService(ContactsService.class).create().startCommand(0, 1).startCommand(0, 2);
		// Despite two starts, only one observer is registered on the contacts URI.
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
		int ion = (int) AppHost.contacts().add("Ion Vlad", "+40611001002", null);
		// Waits until the new contact is linked to a type-1 device row. The earlier nameless and
		// unreadable contacts must not block this upload.
		AppHost.waitFor(() -> new DatabaseHandler(app).getDevicesForInternalContactIdWithType(ion, 1).size() == 1);
		assertTrue(serverContacts().contains("\"Ion\""));
		// Destroying the service ends the observer it registered.
		service.destroy();
	}

	@Test
	public void inviteHandsAnEmailOrSmsToThePhonesApps() throws Exception {
		AppHost.contacts().add("Gia Rus", "+40611000601", "gia@example.com");
		signUp("611000600");
		AppHost.launch();
		AppHost.idle(3500);
		AppHost.follow();
		// The contacts screen is opened only after the launch flow's sync has finished.
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		tap(openContacts(), "Gia Rus", R.id.inviteButton);
		Activity invite = AppHost.follow();
		assertTrue(invite instanceof YSInviteActivity);

		invite.findViewById(R.id.smsButton).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to the contact's stored number, and the body is the app's invite text.
		assertEquals("smsto:+40611000601", sms.getDataString());
		assertEquals(app.getString(R.string.invite_sms_msg), sms.getStringExtra("sms_body"));

		invite.findViewById(R.id.emailButton).performClick();
		// Email is offered through a chooser, so the send intent is read from its EXTRA_INTENT.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("gia@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void addressBookChangeOnTheMainDeviceIsUploaded() throws Exception {
		otherPhone("611000701", "Ana phone");
		otherPhone("611000702", "Ion phone");
		AppHost.launch();
		// The watcher is started by launching the app even before sign-up. Ana is stored locally
		// before any account exists.
		assertTrue(started(ContactsService.class));
		ServiceController<ContactsService> service = Robolectric.buildService(ContactsService.class).create().startCommand(0, 1);
		AppHost.contacts().add("Ana Pop", "+40611000701", null);
		AppHost.waitFor(() -> new DatabaseHandler(app).getAllContacts().size() == 1);

		signUp("611000700");
		service.destroy();
		// A fresh process followed by a boot broadcast checks that the receiver starts the watcher
		// again.
		AppHost.freshProcess();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle(100);
		assertTrue(started(ContactsService.class));
		Robolectric.buildService(ContactsService.class).create().startCommand(0, 1);
		// Gives the restarted watcher time to register before the address book changes.
		Thread.sleep(1500);
		AppHost.contacts().add("Ion Vlad", "+40611000702", null);
		// The hard-coded 2 is taken to be Ion Vlad's internal contact id, as the second contact
		// added in this test.
		AppHost.waitFor(() -> new DatabaseHandler(app).getDevicesForInternalContactIdWithType(2, 1).size() == 1);
		assertTrue(serverContacts().contains("\"Ion\""));
		// Both contacts end up listed with their devices, Ana from before sign-up and Ion from
		// after the reboot.
		assertEquals(Arrays.asList("My devices", "  robolectric robolectric", "Ana Pop", "  Ana phone", "Ion Vlad", "  Ion phone"), rows(openContacts()));
	}
}
