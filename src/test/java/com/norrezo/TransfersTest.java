/*
 * Tests the transfers list and detail screens while the upload and download services run. sendRow
 * and receiveRow write rows straight into the "transferfiles-db" tables. receiveRow first uploads
 * the content to the stub server, so its download URL is real. follow builds the next activity the
 * app started and pauses the one it came from, and back destroys it and resumes the one
 * underneath. Uploads run on their own thread, and holding the server object's lock keeps its
 * replies back, so the screens can be opened mid-transfer.
 */
package com.norrezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.Device;
import com.norrezo.dao.DeviceDao;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.http.RestClientV1;
import com.norrezo.service.DownloadIntentService;
import com.norrezo.service.UploadIntentService;
import com.priterex.norrezo.activity.YSTransferInfoActivity;
import com.priterex.norrezo.activity.YSTransfersActivity;
import com.priterex.norrezo.sql.DatabaseHandler;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Issue 11: the transfers list and the transfer detail, watching and steering the upload and
 * download services. Rows are written as the send screen and the accept path write them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

	private Application app;
	private TransferFilesDao files;
	private DeviceDao devices;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The app's statics outlive a test's application in this JVM (the preferences cache keeps the
		// last sign-up's time, which would refuse the next one).
		com.norrezo.commons.SharedPrefs.mPrefs.clear();
		// These YSApplication statics would otherwise keep the previous test's database handle and
		// listeners.
		YSApplication.db = null;
		YSApplication.intentUpdateListener = null;
		YSApplication.intentUploadUpdateListener = null;
		DaoMaster master = new DaoMaster(new DaoMaster.DevOpenHelper(app, "transferfiles-db", null).getWritableDatabase());
		// Both sessions use IdentityScopeType.None, so count and load always see the rows the app
		// wrote.
		files = master.newSession(IdentityScopeType.None).getTransferFilesDao();
		devices = master.newSession(IdentityScopeType.None).getDeviceDao();
	}

	@Test
	public void transfersLineOpensListWithLiveUploadProgressRowDetailAndClear() throws Exception {
		Activity main = AppHost.signUp("1100001");
		View line = main.findViewById(R.id.transferLayout);
		// With no transfers, the main screen's transfer line stays hidden.
		assertEquals(View.GONE, line.getVisibility());
		sendRow("beach-1101.jpg", 300000, "");
		sendRow("notes-1101.txt", 150000, "");
		receiveRow("report-1101.pdf", bytes(4000));

		Thread uploads;
		ActivityController<YSTransfersActivity> list;
		synchronized (AppHost.server()) {
			// The server holds back its reply to the first file while the list is opened.
			uploads = startUploads();
			// The line appears once the upload service is running, and the click opens the list.
			AppHost.waitFor(() -> line.getVisibility() == View.VISIBLE);
			line.performClick();
			list = follow(null);
			assertEquals(3, rows(list.get()).size());
			assertEquals("beach-1101.jpg", rowText(list.get(), 0, R.id.infoTextView));
			// 300000 bytes is listed as 293 KB, the same as on the send screen.
			assertEquals("293 KB", rowText(list.get(), 0, R.id.sizeTextView));
			assertEquals("notes-1101.txt", rowText(list.get(), 1, R.id.infoTextView));
			assertEquals("report-1101.pdf", rowText(list.get(), 2, R.id.infoTextView));
		}
		// Once the lock is released the server replies, and the upload thread is given up to 10
		// seconds to finish.
		uploads.join(10000);
		// The files' progress reached the open list: each sent file leaves it at 100.
		AppHost.waitFor(() -> rows(list.get()).size() == 1);
		assertEquals(100, ((ProgressBar) list.get().findViewById(R.id.progressBar)).getProgress());
		assertEquals("report-1101.pdf", rowText(list.get(), 0, R.id.infoTextView));

		tapRow(list.get(), 0);
		ActivityController<YSTransferInfoActivity> info = follow(list);
		assertTrue(AppHost.texts(info.get()).contains("report-1101.pdf"));
		// The title bar closes the detail screen, and back checks that it is finishing.
		info.get().findViewById(R.id.customTitleBar).performClick();
		back(info, list);

		list.get().findViewById(R.id.clearButton).performClick();
		AppHost.idle(100);
		assertEquals(0, rows(list.get()).size());
		// Clear empties both the list and the table.
		assertEquals(0, files.count());
	}

	@Test
	public void detailShowsTransferAndItsRetryRestartsTheUploadService() throws Exception {
		AppHost.signUp("1100002");
		String me = YSApplication.userData.getName();
		receiveRow("minutes-1102.pdf", bytes(1234567));
		TransferFiles slides = sendRow("slides-1102.ppt", 250000, "");
		// Stored status 2 is shown as "Error" in the list and offers "Retry" in the detail.
		slides.setStatus(2);
		files.update(slides);
		ActivityController<YSTransfersActivity> list = openList();
		assertEquals("slides-1102.ppt", rowText(list.get(), 0, R.id.infoTextView));
		assertEquals("Error", rowText(list.get(), 0, R.id.statusTextView));

		tapRow(list.get(), 1);
		ActivityController<YSTransferInfoActivity> info = follow(list);
		List<String> texts = AppHost.texts(info.get());
		assertTrue(texts.contains("minutes-1102.pdf"));
		// The detail shows 1234567 bytes as "1.23 MB" and, below, 250000 bytes as "0.25 MB".
		assertTrue(texts.contains("1.23 MB"));
		assertTrue(texts.contains("From: My device\n\n" + me));
		// A download's detail has no action button to show.
		assertEquals(View.INVISIBLE, info.get().findViewById(R.id.actionButton).getVisibility());
		info.get().findViewById(R.id.customTitleBar).performClick();
		back(info, list);

		tapRow(list.get(), 0);
		info = follow(list);
		texts = AppHost.texts(info.get());
		assertTrue(texts.contains("slides-1102.ppt"));
		assertTrue(texts.contains("0.25 MB"));
		assertTrue(texts.contains("To:\nMy device:\n" + me));
		assertTrue(texts.contains("Error"));
		TextView action = (TextView) info.get().findViewById(R.id.actionButton);
		assertEquals("Retry", action.getText().toString());
		action.performClick();
		assertEquals("Pause", action.getText().toString());
		assertFalse(AppHost.texts(info.get()).contains("Error"));
		// The retry queued an upload start, and runService runs it to completion on this thread.
		runService(UploadIntentService.class);
		AppHost.waitFor(info.get()::isFinishing);
		assertTrue(AppHost.server().transfers().toString().contains("slides-1102.ppt;250000"));
		back(info, list);
		// The sent upload leaves the list, and only the download row remains.
		assertEquals(1, rows(list.get()).size());
	}

	@Test
	public void listShowsFilesToSendAndDownloadsAndStaysInStepWithItsRows() throws Exception {
		String link = AppHost.server().url() + "files/0/x";
		files.insert(new TransferFiles(null, "", "song-1103.mp3", 1, "5000", "", link, 0, 0, "", 7));
		files.insert(new TransferFiles(null, "/x/photo-1103.jpg", "photo-1103.jpg", 0, "6000", "", "", 0, 0, "u1", -1));
		files.insert(new TransferFiles(null, "", "dropbox-1103.doc", 0, "7000", "", "https://db.tt/x", 0, 0, "u1", -1));
		files.insert(new TransferFiles(null, "", "movie-1103.mp4", 1, "20000000", "", link, 100, 5, "", 7));
		ActivityController<YSTransfersActivity> list = openList();
		// Of the four rows only the first upload and the first download are listed, in that order.
		assertEquals(2, rows(list.get()).size());
		assertEquals("photo-1103.jpg", rowText(list.get(), 0, R.id.infoTextView));
		assertEquals("song-1103.mp3", rowText(list.get(), 1, R.id.infoTextView));

		// The merged download, never listed, ends as the download service reports it.
		YSApplication.onAction(0, true, "movie-1103.mp4");
		assertEquals("photo-1103.jpg", rowText(list.get(), 0, R.id.infoTextView));
		tapRow(list.get(), 0);
		assertTrue(AppHost.texts(follow(list).get()).contains("photo-1103.jpg"));
	}

	@Test
	public void cancelInDetailStopsTheRunningDownload() throws Exception {
		AppHost.signUp("1100004");
		receiveRow("album-1104.zip", bytes(50000));
		final List<Runnable> held = new ArrayList<Runnable>();
		// The download's AsyncTask work is collected instead of run, so it is still pending when
		// the cancel is pressed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		runService(DownloadIntentService.class);
		assertEquals(1, held.size());
		ActivityController<YSTransfersActivity> list = openList();
		tapRow(list.get(), 0);
		ActivityController<YSTransferInfoActivity> info = follow(list);
		info.get().findViewById(R.id.cancelButton).performClick();
		back(info, list);
		assertEquals(0, rows(list.get()).size());
		assertEquals(0, files.count());
		// The held work runs only after the cancel, and it must not write the file.
		for (Runnable r : held)
			r.run();
		AppHost.idle(100);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "NorreZo/My Devices/album-1104.zip").exists());
	}

	@Test
	public void cancelInDetailStopsTheRunningUpload() throws Exception {
		AppHost.signUp("1100005");
		sendRow("video-1105.mp4", 400000, "");
		Thread uploads;
		ActivityController<YSTransfersActivity> list;
		synchronized (AppHost.server()) {
			uploads = startUploads();
			// Progress 99 is reached while the server's reply is held, so the cancel comes before
			// the upload has finished.
			AppHost.waitFor(() -> YSApplication.upInfo.progress == 99);
			list = openList();
			tapRow(list.get(), 0);
			ActivityController<YSTransferInfoActivity> info = follow(list);
			info.get().findViewById(R.id.cancelButton).performClick();
			back(info, list);
		}
		uploads.join(10000);
		AppHost.waitFor(() -> rows(list.get()).isEmpty());
		assertEquals(0, files.count());
		assertEquals(0, devices.count());
		// No Device rows are left and the server has no transfer for the file.
		assertFalse(AppHost.server().transfers().toString().contains("video-1105.mp4"));
	}

	@Test
	public void retryInDetailDownloadsAFileThatFailedOffline() throws Exception {
		AppHost.signUp("1100006");
		byte[] content = bytes(30000);
		receiveRow("thesis-1106.pdf", content);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the first download run fails, and the row shows "Error".
		shadowOf(cm).setActiveNetworkInfo(null);
		runService(DownloadIntentService.class);
		ActivityController<YSTransfersActivity> list = openList();
		assertEquals("Error", rowText(list.get(), 0, R.id.statusTextView));
		tapRow(list.get(), 0);
		ActivityController<YSTransferInfoActivity> info = follow(list);
		assertTrue(AppHost.texts(info.get()).contains("Error"));

		// The network is restored before the retry, which queues a second download start.
		shadowOf(cm).setActiveNetworkInfo(network);
		info.get().findViewById(R.id.actionButton).performClick();
		runService(DownloadIntentService.class);
		AppHost.waitFor(info.get()::isFinishing);
		File got = new File(Environment.getExternalStorageDirectory(), "NorreZo/My Devices/thesis-1106.pdf");
		assertArrayEquals(content, Files.readAllBytes(got.toPath()));
		assertEquals(0, files.count());
	}

	@Test
	public void detailNamesADeviceWhoseContactIsNotStoredAndATapAsUploadsEndOpensTheRowShown() throws Exception {
		AppHost.signUp("1100007");
		String me = YSApplication.userData.getName();
		TransferFiles card = sendRow("card-1107.png", 1000, "");
		// Also sent to a contact's device that the contacts sync stored before the contact itself.
		new DatabaseHandler(app).addDevice(new YSUser(9107, 9, "Ann phone", "Nexus", "4.4", "+40 1100008", "",
				true, true, true), 1, 77);
		// The upload id matches sendRow's "up-" + name, making this device a second recipient of
		// the same file.
		devices.insert(new Device(null, "Ann phone", "Nexus", 9107, "4.4", "", 10, 9, "+40 1100008", 1, 1, 77,
				"up-card-1107.png"));
		receiveRow("deck-1107.pdf", bytes(2000));
		ActivityController<YSTransfersActivity> list = openList();
		tapRow(list.get(), 0);
		ActivityController<YSTransferInfoActivity> info = follow(list);
		assertTrue(AppHost.texts(info.get()).contains("To:\nMy device:\n" + me + "\nAnn phone"));
		info.get().findViewById(R.id.customTitleBar).performClick();
		back(info, list);

		// The upload ends on its thread while the screen still shows its row above the download's.
		startUploads().join(10000);
		ListView view = (ListView) list.get().findViewById(R.id.transferListView);
		// The tap goes to position 1, where the download was shown, and must open the download
		// even though the sent row is gone.
		view.performItemClick(view.getChildAt(1), 1, 1);
		assertTrue(AppHost.texts(follow(list).get()).contains("deck-1107.pdf"));
		assertTrue(files.load(card.getId()) == null);
	}

	/** Runs the last start of that service the app asked for, as the system would. */
	private <T extends IntentService> void runService(Class<T> type) {
		// Earlier queued starts of other services are consumed and dropped. A null intent means no
		// start of this type is left, and the assertion then fails.
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		assertTrue(type.getSimpleName() + " started", intent != null);
		// Runs the intent synchronously on the test thread, then destroys the service.
		Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
	}

	private ActivityController<YSTransfersActivity> openList() {
		ActivityController<YSTransfersActivity> list = Robolectric.buildActivity(YSTransfersActivity.class,
				new Intent(app, YSTransfersActivity.class)).setup();
		AppHost.idle(100);
		return list;
	}

	private Thread startUploads() throws Exception {
		final Intent intent = new Intent(app, UploadIntentService.class);
		final UploadIntentService service = Robolectric.buildIntentService(UploadIntentService.class, intent).create().get();
		// onHandleIntent is protected, so reflection is used to call it on a separate thread while
		// the test thread drives the screens.
		final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Thread t = new Thread(() -> {
			try {
				handle.invoke(service, intent);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	// Rows as the send screen (type 0, to this device) and the accept path (type 1, from it, starting
	// the download service) write them.

	private TransferFiles sendRow(String name, int size, String link) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), bytes(size));
		// The same id goes on the file row and on the Device row, tying the recipient to this
		// upload.
		String uploadId = "up-" + name;
		TransferFiles row = new TransferFiles(null, file.getAbsolutePath(), name, 0, "" + size, "", link, 0, 0, uploadId, -1);
		files.insert(row);
		com.norrezo.classes.YSUser me = YSApplication.userData;
		// The recipient is this phone's own device, stored as type 10 with contact id -1.
		devices.insert(new Device(null, me.getName(), me.getModel(), me.getDeviceId(), me.getSystemVersion(),
				me.getAccessToken(), 10, me.getUserId(), me.getPhone(), 1, 1, -1, uploadId));
		return row;
	}

	private TransferFiles receiveRow(String name, byte[] content) throws Exception {
		// The reply's "url" becomes the row's download link, and the row is addressed to this
		// phone's own device.
		String reply = new RestClientV1(app, "test").uploadFile(YSApplication.userData.getAccessToken(), name,
				new ByteArrayEntity(content));
		TransferFiles row = new TransferFiles(null, "", name, 1, "" + content.length, "",
				new JSONObject(reply).getString("url"), 0, 0, "", YSApplication.userData.getDeviceId());
		files.insert(row);
		// Robolectric only records this start; runService delivers it when a test wants the
		// download run.
		app.startService(new Intent(app, DownloadIntentService.class));
		return row;
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeded with the length, so a given size always yields the same bytes.
		new Random(n).nextBytes(b);
		return b;
	}

	// Screens: the next activity the app started, with the one it came from paused, and back.

	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> follow(ActivityController<?> from) throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (from != null)
			from.pause();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private void back(ActivityController<?> top, ActivityController<?> under) {
		assertTrue(top.get().isFinishing());
		// The top screen must have finished itself; it is then destroyed and the screen underneath
		// is resumed.
		top.pause().stop().destroy();
		under.resume();
		AppHost.idle(100);
	}

	private static List<View> rows(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.transferListView);
		// Measuring and laying out at 480 × 2000 px makes the ListView create child views for the
		// rows that fit.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < view.getChildCount(); i++)
			rows.add(view.getChildAt(i));
		return rows;
	}

	private static String rowText(Activity list, int row, int id) {
		return ((TextView) rows(list).get(row).findViewById(id)).getText().toString();
	}

	private static void tapRow(Activity list, int row) {
		ListView view = (ListView) list.findViewById(R.id.transferListView);
		// Uses the adapter's id for that position, as a real tap would.
		view.performItemClick(rows(list).get(row), row, view.getItemIdAtPosition(row));
	}
}
