/*
 * Tests the receiving side of file transfers. A second phone, driven with RestClientV1, registers
 * on the same or a contact's number, uploads files and creates transfers addressed to this phone's
 * device id. deliver() replays the pushes the server queued for this phone's token as broadcasts.
 * runServices then runs each IntentService the app started, while the main looper is idled, so
 * downloads actually take place. Tests check notifications, the pending screen, the space check,
 * the files written under NorreZo on external storage, the rows left in the transfer-files DAO,
 * and the server's own transfer status.
 */
package com.norrezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrezo.classes.YSDevice;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.TransferFiles;
import com.norrezo.http.RestClientV1;
import com.priterex.norrezo.activity.YSActivateActivity;
import com.priterex.norrezo.activity.YSManagerActivity;
import com.priterex.norrezo.activity.YSPendingActivity;
import com.priterex.norrezo.activity.YSSplashActivity;
import com.priterex.norrezo.activity.YSTransferInfoActivity;
import com.priterex.norrezo.sql.DatabaseHandler;

/**
 * Receiving files: pushes from the server handed to the app as the phone's push service would, the
 * pending transfers screen opened from the main page, and the download service. The sending phone
 * is driven with the app's own REST client.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	/**
	 * Action of a push message, as against the REGISTRATION action that carries the token.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Uncaught throwables from any thread, gathered by the handler installed in freshProcess and
	 * checked in noCrash.
	 */
	private final List<Throwable> crashes = new ArrayList<Throwable>();
	private Thread.UncaughtExceptionHandler handler;
	private Application app;
	/**
	 * Token the server addresses this phone's pushes to, set by signUp and read by deliver.
	 */
	private String pushToken;
	/**
	 * The server's id for this phone, taken after the first sync; send() makes it the receiver of
	 * every transfer.
	 */
	private int myDeviceId;

	/** A fresh process of the app (static state is kept between tests in one JVM) on a phone with free space. */
	@Before
	public void freshProcess() throws Exception {
		AppHost.freshProcess();
		app = RuntimeEnvironment.getApplication();
		// Reports 1 << 20 total, free and available blocks on external storage, so downloads pass
		// the space check unless a test lowers them.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		handler = Thread.getDefaultUncaughtExceptionHandler();
		// Background crashes are collected rather than lost, so noCrash can report them after the
		// test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	/** An exception no code catches ends the app's process on a phone. */
	@After
	public void noCrash() {
		// Restored first, so the JVM's handler is back even when the assertion below fails.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertTrue("the app crashed: " + crashes, crashes.isEmpty());
	}

	@Test
	public void pushesStoreTheTokenSyncDevicesAndSignOutOnInvalidToken() throws Exception {
		signUp("100000101");
		// signUp delivered the token before the account existed; it must be the one kept under
		// registration_id.
		assertEquals(pushToken, YSApplication.getSharedPref().getString("registration_id", ""));
		// A tablet joining the same number queues a push that, once delivered, should make the app
		// list two own devices, the new one second.
		String tab = phone("100000101", "Tab");
		deliver();
		AppHost.waitFor(() -> db().getDevicesForType(0).size() == 2);
		assertEquals("Tab", db().getDevicesForType(0).get(1).getName());

		// With the tablet's token this phone's device is deleted; the resulting push must clear
		// user_data, empty own devices and return to the splash screen.
		rest().deleteDevices(myDeviceId, tab);
		deliver();
		AppHost.waitFor(() -> "".equals(YSApplication.LoadPreferences("user_data")));
		assertTrue(AppHost.follow() instanceof YSSplashActivity);
		assertTrue(db().getDevicesForType(0).isEmpty());
	}

	@Test
	public void plainMessageNotifiesOnceAndReachesTheActivationScreen() throws Exception {
		// Starts the test server, though no account exists and only the activation screen is up.
		AppHost.server();
		AppHost.start(new Intent(app, YSActivateActivity.class));
		Map<String, String> message = new HashMap<String, String>();
		message.put("message", "Ana Pop joined NorreZo");
		push(RECEIVE, message);
		AppHost.idle(100);
		// Exactly one notification, and the same text also shows as the screen's alert.
		assertEquals(1, notifications().size());
		assertEquals("Ana Pop joined NorreZo", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void fileFromAnOwnDeviceArrivesInMyDevicesWithTheSameBytes() throws Exception {
		signUp("100000201");
		String tab = phone("100000201", "Tab");
		deliver();
		// Thirteen bytes, which the pending row shows as 13 B.
		byte[] note = bytes(13);
		send(tab, "note.txt", note);
		deliver();
		AppHost.waitFor(() -> !notifications().isEmpty());
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		// Opens the notification's content intent as a tap would.
		Activity main = AppHost.start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
		assertTrue(main instanceof YSManagerActivity);
		// The pending count is read only once the first sync has ended.
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);

		Activity pending = openPending(main);
		assertTrue(AppHost.texts(pending).toString().contains("Tab wants to send you 1 file(s)(13 B)"));
		accept(pending, 0);
		runServices(true);
		// intentUpdateListener going back to null is taken as the end of the download service's
		// run.
		AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
		assertEquals("completed", status(0));
		assertTrue(pending.isFinishing());
		assertArrayEquals(note, Files.readAllBytes(received("My Devices/note.txt").toPath()));
		// No transfer-file row is left once every file has arrived.
		assertTrue(transferFiles().isEmpty());
	}

	@Test
	public void contactsFilesLandUnderTheirNameAndLargeOnesAreJoinedFromRanges() throws Exception {
		// The sender's number is in the address book, so its files go to a folder named after that
		// entry.
		AppHost.contacts().add("Ana Pop", "+40 100000302", null);
		Activity main = signUp("100000301");
		String ana = phone("100000302", "Ana phone");
		deliver();
		assertEquals(1, notifications().size());
		// The sender is listed as a contact's device before its files are sent.
		AppHost.waitFor(() -> db().getDevicesForType(1).size() == 1);

		// 2 * 5242880 + 1 bytes is one byte past two 5242880-byte chunks, so the file is fetched
		// in ranges and joined, and its temp copy must be gone afterwards.
		byte[] note = bytes(13), big = bytes(2 * 5242880 + 1);
		send(ana, "note.txt", note, "big.bin", big);
		deliver();
		Activity pending = openPending(main);
		accept(pending, 0);
		runServices(true);
		AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
		assertArrayEquals(note, Files.readAllBytes(received("Ana Pop/note.txt").toPath()));
		assertArrayEquals(big, Files.readAllBytes(received("Ana Pop/big.bin").toPath()));
		assertFalse(received("temp/big.bin").exists());
	}

	@Test
	public void tooLittleSpaceKeepsTheTransferAndRejectClosesTheScreen() throws Exception {
		Activity main = signUp("100000401");
		String tab = phone("100000401", "Tab");
		deliver();
		// 10 * 1024 * 1024 + 1 bytes, one past 10 MiB.
		send(tab, "big.bin", bytes(10 * 1024 * 1024 + 1));
		deliver();
		// Free and available blocks drop to 0 after the transfer arrived, so accepting fails the
		// space check.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		Activity pending = openPending(main);
		row(pending, 0).findViewById(R.id.acceptButton).performClick();
		AppHost.idle(100);
		assertEquals("There is not enough storage space", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The transfer stays pending, both locally and on the server.
		assertEquals(1, db().getAllTransfersPending().size());
		assertEquals("pending", status(0));

		// Rejecting marks it rejected on the server, closes the screen and starts no download
		// service.
		row(pending, 0).findViewById(R.id.rejectButton).performClick();
		AppHost.waitFor(pending::isFinishing);
		assertEquals("rejected", status(0));
		assertTrue(db().getAllTransfersPending().isEmpty());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void failedAndCancelledDownloadsLeaveLaterDownloadsAbleToStart() throws Exception {
		Activity main = signUp("100000501");
		String tab = phone("100000501", "Tab");
		deliver();

		send(tab, "a.txt", bytes(10));
		deliver();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network the download fails at once; the file row stays with status 2 and
		// the listener is cleared, so it cannot block the next download.
		shadowOf(network).setActiveNetworkInfo(null);
		accept(openPending(main), 0);
		runServices(true);
		assertEquals(2, (int) transferFiles().get(0).getStatus());
		assertNull(YSApplication.intentUpdateListener);

		shadowOf(network).setActiveNetworkInfo(online);
		send(tab, "b.txt", bytes(20));
		deliver();
		accept(openPending(main), 0);
		// The detail screen of the second file row, the one about to download.
		Activity detail = AppHost.start(new Intent(app, YSTransferInfoActivity.class)
				.putExtra("transfer_id", transferFiles().get(1).getId()));
		// The download runs; its end waits for the main thread, where the cancel comes first.
		runServices(false);
		// The cancel runs before the main looper has handled the download's end.
		detail.findViewById(R.id.cancelButton).performClick();
		AppHost.idle(100);

		// A third transfer must still download after both the failure and the cancel.
		byte[] c = bytes(30);
		send(tab, "c.txt", c);
		deliver();
		accept(openPending(main), 0);
		runServices(true);
		AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
		assertArrayEquals(c, Files.readAllBytes(received("My Devices/c.txt").toPath()));
	}

	@Test
	public void aFileThatCannotBeFetchedShowsErrorAndTheFilesAfterItArrive() throws Exception {
		Activity main = signUp("100000601");
		String tab = phone("100000601", "Tab");
		deliver();
		int closed;
		// A port that was free and is closed again, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		byte[] b = bytes(20), c = bytes(30);
		// a.txt is sent as a bare link, so nothing is uploaded and its fetch fails; b.txt and
		// c.txt must still arrive.
		send(tab, "a.txt", "http://localhost:" + closed + "/a.txt", "b.txt", b, "c.txt", c);
		deliver();
		accept(openPending(main), 0);
		runServices(true);
		AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
		assertArrayEquals(b, Files.readAllBytes(received("My Devices/b.txt").toPath()));
		assertArrayEquals(c, Files.readAllBytes(received("My Devices/c.txt").toPath()));
		// Only the failed file keeps its row.
		assertEquals(1, transferFiles().size());
		// The transfers screen opened from the main page shows that row as Error.
		main.findViewById(R.id.transferLayout).performClick();
		ListView list = (ListView) AppHost.follow().findViewById(R.id.transferListView);
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		assertEquals("Error", ((TextView) list.getChildAt(0).findViewById(R.id.statusTextView)).getText().toString());
	}

	@Test
	public void acceptOrRejectThatCannotReachTheServerLeavesTheTransferPending() throws Exception {
		Activity main = signUp("100000901");
		String tab = phone("100000901", "Tab");
		deliver();
		send(tab, "a.txt", bytes(10));
		deliver();
		Activity pending = openPending(main);
		// The app's server cannot be reached for a while.
		String api = System.getProperty("norrezo.api");
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("norrezo.api", "http://localhost:" + closed + "/api/v1/");
		try {
			// Each button fails to reach the server: the progress view hides again, and the row
			// and the local pending transfer both stay.
			for (int button : new int[] { R.id.acceptButton, R.id.rejectButton }) {
				row(pending, 0).findViewById(button).performClick();
				AppHost.waitFor(() -> pending.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
				assertEquals(1, ((ListView) pending.findViewById(R.id.listViewPopUp)).getCount());
				assertEquals(1, db().getAllTransfersPending().size());
			}
		} finally {
			// Restored in finally so an assertion failure above cannot leave the app pointed at
			// the closed port.
			System.setProperty("norrezo.api", api);
		}
		assertEquals("pending", status(0));
		// With the server back, the same row is accepted normally.
		accept(pending, 0);
		assertEquals("completed", status(0));
	}

	@Test
	public void filesAcceptedWhileADownloadRunsQueueEvenWhenThePendingScreenIsLeftAtOnce() throws Exception {
		Activity main = signUp("100001001");
		String tab = phone("100001001", "Tab");
		deliver();
		byte[] slow = bytes(40), b = bytes(20);
		// Holds the slow server's reply, so the first download is still running while the second
		// transfer is accepted.
		CountDownLatch reply = new CountDownLatch(1);
		try (ServerSocket held = new ServerSocket(0)) {
			// A server that answers once the test lets it.
			new Thread(() -> {
				// Reads the request once, waits up to 20 s for the latch, then sends a 40-byte
				// body that matches the declared size.
				try (Socket s = held.accept()) {
					s.getInputStream().read(new byte[4096]);
					reply.await(20, TimeUnit.SECONDS);
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 40\r\n\r\n").getBytes());
					s.getOutputStream().write(slow);
				} catch (Exception e) {
					return;
				}
			}).start();
			// A link and its size are given, so nothing is uploaded for this file.
			send(tab, "slow.bin", new Object[] { "http://localhost:" + held.getLocalPort() + "/slow.bin", 40 });
			deliver();
			accept(openPending(main), 0);
			runServices(true);
			// A listener still set shows the download service is busy with the slow file.
			assertTrue(YSApplication.intentUpdateListener != null);

			send(tab, "b.txt", b);
			deliver();
			AppHost.waitFor(() -> db().getAllTransfersPending().size() == 1);
			// The pending screen is built by hand so it can be paused, stopped and destroyed right
			// after the tap.
			ActivityController<YSPendingActivity> pending = Robolectric.buildActivity(YSPendingActivity.class).setup();
			// Back at once, before the accept's work has ended.
			row(pending.get(), 0).findViewById(R.id.acceptButton).performClick();
			pending.get().onBackPressed();
			pending.pause().stop().destroy();
			// The accept must still add its file row although its screen is gone; only then is the
			// slow reply released.
			AppHost.waitFor(() -> transferFiles().size() == 2);
			reply.countDown();
			AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
		}
		assertArrayEquals(slow, Files.readAllBytes(received("My Devices/slow.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(received("My Devices/b.txt").toPath()));
	}

	@Test
	public void largeFilesArriveWholeFromDropboxAndAfterARestartKeepsAFetchedPart() throws Exception {
		Activity main = signUp("100000701");
		String tab = phone("100000701", "Tab");
		deliver();
		// Above 10 MiB a file is fetched in three ranges; a Dropbox share link is not a short link.
		byte[] shared = bytes(2 * 5242880 + 1000), big = bytes(2 * 5242880 + 2000);
		// A file placed in the directory behind the norrezo.dropbox.url links that send() builds
		// for a File.
		File inDropbox = new File(System.getProperty("norrezo.dropbox.dir"), "shared.bin");
		Files.write(inDropbox.toPath(), shared);
		send(tab, "shared.bin", inDropbox, "big.bin", big);
		deliver();
		accept(openPending(main), 0);
		// The last range of big.bin was fetched whole before the phone was switched off.
		File part = received("temp/big.bin/big.bin.part2");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), Arrays.copyOfRange(big, 2 * 5242880 + 1, big.length));
		runServices(true);
		AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
		assertArrayEquals(shared, Files.readAllBytes(received("My Devices/shared.bin").toPath()));
		assertArrayEquals(big, Files.readAllBytes(received("My Devices/big.bin").toPath()));
		// No row is left for either file, so both passed.
		assertTrue(transferFiles().isEmpty());
	}

	@Test
	public void filesWhoseFetchFailsShowErrorAndTheFilesAfterThemArrive() throws Exception {
		Activity main = signUp("100000801");
		String tab = phone("100000801", "Tab");
		deliver();
		try (ServerSocket cut = new ServerSocket(0)) {
			// A server whose connection drops halfway through the body.
			new Thread(() -> {
				// Answers four connections, each declaring 100 bytes but sending 10 and closing.
				for (int n = 0; n < 4; n++) {
					try (Socket s = cut.accept()) {
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
					} catch (Exception e) {
						return;
					}
				}
			}).start();
			// big.bin, fetched in ranges, from a server that is gone.
			int closed;
			// A port that was free and is closed again, so big.bin cannot be fetched.
			try (ServerSocket socket = new ServerSocket(0)) {
				closed = socket.getLocalPort();
			}
			byte[] c = bytes(30);
			// big.bin's declared size is above 10 MiB, so its fetch goes by ranges; cut.bin comes
			// from the server that drops halfway.
			send(tab, "big.bin", new Object[] { "http://localhost:" + closed + "/big.bin", 2 * 5242880 + 1 },
					"cut.bin", new Object[] { "http://localhost:" + cut.getLocalPort() + "/cut.bin", 100 }, "c.txt", c);
			deliver();
			accept(openPending(main), 0);
			runServices(true);
			AppHost.waitFor(() -> YSApplication.intentUpdateListener == null);
			assertArrayEquals(c, Files.readAllBytes(received("My Devices/c.txt").toPath()));
		}
		List<TransferFiles> failed = transferFiles();
		// Both failed files keep a row with status 2; c.txt, sent after them, still arrives.
		assertEquals(2, failed.size());
		for (TransferFiles f : failed) {
			assertEquals(f.getFilename(), 2, (int) f.getStatus());
		}
	}

	// The receiving phone

	/** Gets its push token, signs up through the app's screens and waits for the first sync; returns the main screen. */
	private Activity signUp(String number) throws Exception {
		// The REGISTRATION broadcast comes first, so the app holds the token before it signs up.
		pushToken = "gcm-r" + number;
		Map<String, String> registration = new HashMap<String, String>();
		registration.put("registration_id", pushToken);
		push("com.google.android.c2dm.intent.REGISTRATION", registration);
		Activity main = AppHost.signUp(number);
		// The device id is read after the first sync ends.
		AppHost.waitFor(() -> !YSApplication.isSyncRunning);
		myDeviceId = YSApplication.userData.getDeviceId();
		return main;
	}

	/** Hands the server's pushes for this phone to the app as the push service does. */
	private void deliver() throws Exception {
		// Each push queued for this phone's token becomes one RECEIVE broadcast.
		for (Map<String, String> message : AppHost.server().outbox(pushToken)) {
			push(RECEIVE, message);
		}
	}

	private void push(String action, Map<String, String> extras) throws Exception {
		// The category is the app's package, which addresses the broadcast to it.
		Intent intent = new Intent(action).addCategory(app.getPackageName());
		for (Map.Entry<String, String> e : extras.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		app.sendBroadcast(intent);
		// The main looper runs the receiver's work first, then any service it started is run.
		AppHost.idle(0);
		runServices(true);
	}

	/** Runs the intent services the app started, as the system would; waits until each has handled its intent. */
	@SuppressWarnings("unchecked")
	private void runServices(boolean idleMain) throws Exception {
		Intent intent;
		// getNextStartedService removes each intent it returns, so services started while another
		// runs are picked up in a later pass.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				// Created and started on this thread; isStoppedBySelf becomes true when the
				// service stops itself, and the wait gives up after 10 s without failing.
				IntentService service = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
				service.onStartCommand(intent, 0, 1);
				long end = System.currentTimeMillis() + 10000;
				while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
					// idleMain lets the main looper run what the service posts; without it those
					// posts wait, which the cancel test relies on.
					if (idleMain) {
						AppHost.idle(0);
					}
					Thread.sleep(20);
				}
			}
		}
		// Without the main thread, the background work ends with its results waiting for it.
		while (!idleMain && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			Thread.sleep(20);
		}
	}

	/** Waits for the main page's count of pending transfers and taps it. */
	private Activity openPending(Activity main) throws Exception {
		// topLayout shows only once there is a pending transfer.
		AppHost.waitFor(() -> main.findViewById(R.id.topLayout).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.topLayout).performClick();
		Activity pending = AppHost.follow();
		assertTrue(pending instanceof YSPendingActivity);
		return pending;
	}

	private View row(Activity pending, int i) {
		ListView list = (ListView) pending.findViewById(R.id.listViewPopUp);
		// Robolectric creates the ListView's child rows only after populateItems.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	/** Accepts a row and waits until the app has asked for the download service. */
	private void accept(Activity pending, int i) throws Exception {
		row(pending, i).findViewById(R.id.acceptButton).performClick();
		// peek leaves the intent queued so runServices can still run it.
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
	}

	/** The app's database as it is now. */
	private DatabaseHandler db() {
		return new DatabaseHandler(app);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<TransferFiles> transferFiles() {
		// Opens the transfer-files database on each call, so every read sees its current rows.
		return new DaoMaster(new DaoMaster.DevOpenHelper(app, "transferfiles-db", null).getWritableDatabase())
				.newSession().getTransferFilesDao().loadAll();
	}

	private static File received(String path) {
		return new File(Environment.getExternalStorageDirectory(), "NorreZo/" + path);
	}

	// The sending phone

	private static RestClientV1 rest() {
		// A separate client that acts as the sending phone.
		return new RestClientV1(RuntimeEnvironment.getApplication(), "NorreZo test sender");
	}

	/** Registers and activates a number on another phone with the SMS code; returns its access token. */
	private static String phone(String number, String name) throws Exception {
		// The prefix goes without a plus, but the SMS code is looked up under +40 and the number.
		JSONObject device = new JSONObject(rest().createDevice("40", number, new YSDevice(name, "Nexus", "4.4", "", "android"), "register", true));
		return new JSONObject(rest().activateDevice(device.getInt("id"), AppHost.server().lastSmsCode("+40" + number)))
				.getString("access_token");
	}

	/**
	 * Uploads the files (name, then bytes, a link, a link and its size, or a file of the Dropbox account
	 * with its share link, ...) and sends them to this phone in one transfer, as the upload service does.
	 */
	private void send(String token, Object... files) throws Exception {
		JSONObject attributes = new JSONObject();
		for (int k = 0; k < files.length; k += 2) {
			Object f = files[k + 1];
			// A byte array's size is its length, a File's is its file length, an Object[] gives
			// link and size, and a bare String link counts as 1.
			long size = f instanceof byte[] ? ((byte[]) f).length : f instanceof File ? ((File) f).length()
					: f instanceof Object[] ? (Integer) ((Object[]) f)[1] : 1;
			// Only byte arrays are uploaded to get a url; a File's url is the Dropbox url plus its
			// name.
			String url = f instanceof String ? (String) f : f instanceof Object[] ? (String) ((Object[]) f)[0]
					: f instanceof File ? System.getProperty("norrezo.dropbox.url") + files[k]
					: new JSONObject(rest().uploadFile(token, (String) files[k], new ByteArrayEntity((byte[]) f))).getString("url");
			// Attributes are keyed 0, 1, 2 in pair order, e.g. a.txt, b.txt, c.txt, each with
			// metadata of the form name;size.
			attributes.put(String.valueOf(k / 2), new JSONObject().put("metadata", files[k] + ";" + size)
					.put("size", size).put("url", url));
		}
		// One receiver only: this phone's device id.
		rest().createTransfer(token, attributes, new JSONObject().put("0", new JSONObject().put("device_id", myDeviceId)));
	}

	/** The server's status of this phone's k-th received transfer. */
	private String status(int k) throws Exception {
		// Walks the server's transfers in order, counting only those received by this device; n++
		// == k compares before the increment, so k = 0 is the first match.
		int n = 0;
		for (Object t : AppHost.server().transfers()) {
			Map<?, ?> transfer = (Map<?, ?>) t;
			if (((Number) transfer.get("receiver_device_id")).intValue() == myDeviceId && n++ == k) {
				return (String) transfer.get("status");
			}
		}
		// Null when the device has received fewer than k + 1 transfers.
		return null;
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeded with n, so a given size always yields the same bytes, and files of different
		// sizes in one test differ.
		new Random(n).nextBytes(b);
		return b;
	}
}
