/*
 * Runs the app's send flow end to end under Robolectric against the stub server. Each test signs
 * up through AppHost and stores recipient devices and chosen files in the app database the way the
 * pickers do. It then opens the send screen from the main menu and runs UploadIntentService from
 * the start the app queued. Results are read back through fresh DaoSession and DatabaseHandler
 * instances and from the server's transfer records. The Gate listener lets a test hold an upload
 * at its first progress report, act on the detail screen, and then let the upload go on.
 */
package com.norrezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrezo.classes.SAFile;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSDevice;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.Device;
import com.norrezo.dao.TransferFiles;
import com.norrezo.http.RestClientV1;
import com.norrezo.interfaces.UploadUpdateListener;
import com.norrezo.service.DownloadIntentService;
import com.norrezo.service.UploadIntentService;
import com.priterex.norrezo.activity.FilesTest.Media;
import com.priterex.norrezo.activity.YSStatusActivity;
import com.priterex.norrezo.activity.YSTransferInfoActivity;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.YooFilesUtils;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Sending (issue 9): the send screen opened by the main menu's send, and the upload service it starts,
 * against the stub server. Phone numbers 9x000xx.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	@Before
	public void freshProcess() throws InterruptedException {
		AppHost.freshProcess();
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void sendsPhotoDocumentAndDropboxFileToContactAndOwnDevice() throws Exception {
		// This second phone is registered before sign-up, and an address-book entry with the same
		// number is added, so the sign-up's sync can store its device as a contact device of type
		// 1; the wait below covers that sync.
		int ann = account("9100002", "Ann phone");
		AppHost.contacts().add("Ann Lee", "+40 9100002", null);
		Activity main = AppHost.signUp("9100001");
		AppHost.waitFor(() -> db().getDevicesForType(1).size() > 0 && !YSApplication.isSyncRunning);
		// Registering a device under the number just signed up gives this account a second own
		// device, which only shows once the main screen is started again.
		int tablet = account("9100001", "My tablet");
		// Opened again, the main screen lists the account's new device.
		main = AppHost.start(new Intent(main, main.getClass()));
		AppHost.waitFor(() -> ownDevice(tablet) != null);

		// Picked as YSContactsActivity stores them: a contact's device and an own device as type-10 rows.
		for (YSContacts c : db().getAllContacts())
			for (YSUser d : db().getDevicesForInternalContactIdWithType(c.getInternalContactId(), 1))
				db().addDevice(d, 10, c.getInternalContactId());
		// Own devices are stored with contact id -10, while contact devices keep their internal
		// contact id.
		db().addDevice(ownDevice(tablet), 10, -10);
		// Files as YSFilesActivity and DBFilesAdapter store them; the Dropbox file carries its share link.
		File photo = localFile("DCIM/beach.jpg", 300000);
		File doc = localFile("notes.pdf", 5);
		File old = localFile("old.txt", 10);
		File plan = new File(System.getProperty("norrezo.dropbox.dir"), "plan.txt");
		Files.write(plan.toPath(), "the plan".getBytes());
		// Unlike localFile's rows, this one carries an icon name and a link under the configured
		// share URL. Its size string "8" matches the 8 bytes of "the plan" and is listed as "8 B".
		db().addSelectedFile(new SAFile("plan.txt", false, "/plan.txt", "8", 0, "page_white_text",
				System.getProperty("norrezo.dropbox.url") + "plan.txt", -1));

		Activity status = openSend(main);
		ExpandableListView list = (ExpandableListView) status.findViewById(R.id.list_one);
		list.expandGroup(0);
		AppHost.idle(100);
		List<String> texts = AppHost.texts(status);
		// Two recipients (the contact's phone and the tablet) and four files: three local ones
		// plus the linked one.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Recipients", "2", "Selected Files", "4",
				"BEACH.JPG", "293 KB", "NOTES.PDF", "5 B", "OLD.TXT", "10 B", "PLAN.TXT", "8 B", ": My tablet")));
		// A regex is used because the space between the contact name and the device part of the
		// row text is not fixed.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Ann Lee\\s*: Ann phone")));
		// Compares the resource the row's icon was created from with the one YooFilesUtils maps
		// "pdf" to.
		assertEquals(YooFilesUtils.getFileTypeResource("pdf"), shadowOf(((ImageView) row(list, "NOTES.PDF")
				.findViewById(R.id.fileTypeImage)).getDrawable()).getCreatedFromResId());

		// A file removed from the choice leaves the list, its count and the table.
		row(list, "OLD.TXT").findViewById(R.id.deleteButton).performClick();
		AppHost.idle(100);
		texts = AppHost.texts(status);
		// The count falls from 4 to 3, and the table must agree.
		assertTrue(texts.toString(), texts.contains("3") && !texts.contains("OLD.TXT"));
		assertEquals(3, db().getAllSelectedFiles().size());

		status.getWindow().getDecorView().findViewById(R.id.sendButton).performClick();
		AppHost.idle(100);
		// Queued under one upload id, the choice cleared.
		DaoSession dao = dao();
		List<TransferFiles> files = dao.getTransferFilesDao().loadAll();
		// Reading element 0 assumes the send made exactly one upload entry, and every file row
		// must carry its uuid.
		String upload = dao.getUploadEntryDao().loadAll().get(0).getUuid();
		assertEquals(3, files.size());
		for (TransferFiles f : files)
			assertTrue(f.getType() == 0 && f.getUploadId().equals(upload));
		HashSet<Integer> to = new HashSet<Integer>();
		// Each recipient becomes a Device row tagged with the same upload id; the set of their ids
		// must be exactly the two devices picked.
		for (Device d : dao.getDeviceDao().loadAll()) {
			assertEquals(upload, d.getUploadID());
			to.add(d.getDeviceId().intValue());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(ann, tablet)), to);
		assertTrue(db().getAllSelectedFiles().isEmpty() && db().getDevicesForType(10).isEmpty());
		// After the send, the screen's first four texts show both counts at zero.
		assertEquals(Arrays.asList("Recipients", "0", "Selected Files", "0"), AppHost.texts(status).subList(0, 4));

		finish(startUploads());
		for (int device : new int[] { ann, tablet }) {
			List<Map<String, Object>> got = transfersTo(device);
			assertEquals(1, got.size());
			List<?> sent = (List<?>) got.get(0).get("transfer_files");
			assertEquals(3, sent.size());
			for (Object o : sent) {
				Map<?, ?> f = (Map<?, ?>) o;
				// Metadata has the form "name;length", for example "notes.pdf;5". Any name other
				// than the photo or the pdf is taken to be the linked plan.txt.
				String name = ((String) f.get("metadata")).split(";")[0];
				File local = name.equals("beach.jpg") ? photo : name.equals("notes.pdf") ? doc : plan;
				assertEquals(name + ";" + local.length(), f.get("metadata"));
				// Fetches what the server stored at the file's URL and compares it byte for byte
				// with the local file.
				assertArrayEquals(Files.readAllBytes(local.toPath()), get((String) f.get("url")));
			}
		}
		// A finished upload leaves no file, device or upload-entry rows behind, and unregisters
		// its listener.
		assertTrue(dao.getTransferFilesDao().loadAll().isEmpty() && dao.getDeviceDao().loadAll().isEmpty()
				&& dao.getUploadEntryDao().loadAll().isEmpty());
		assertNull(YSApplication.intentUploadUpdateListener);
	}

	@Test
	public void sendWithoutRecipientOrFileShowsAlertAndRecipientsCanBeRemoved() throws Exception {
		Activity main = AppHost.signUp("9200001");
		Activity status = openSend(main);
		status.getWindow().getDecorView().findViewById(R.id.sendButton).performClick();
		// Recipients are checked first: with neither recipients nor files, the alert is about
		// contacts.
		assertEquals("You must select at least 1 contact.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		status.finish();

		// The type-0 list holds this phone's own device, so it can be picked with contact id -10
		// and no contact.
		YSUser me = db().getDevicesForType(0).get(0);
		db().addDevice(me, 10, -10);
		status = openSend(main);
		status.getWindow().getDecorView().findViewById(R.id.sendButton).performClick();
		assertEquals("You must select at least 1 file.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The file alert must stop the send before any upload entry is written.
		assertTrue(dao().getUploadEntryDao().loadAll().isEmpty());

		// The recipient's remove button drops it from the choice.
		ExpandableListView list = (ExpandableListView) status.findViewById(R.id.list_one);
		list.expandGroup(0);
		AppHost.idle(100);
		// A recipient row for an own device reads ": " followed by the device name.
		row(list, ": " + me.getName()).findViewById(R.id.deleteButton).performClick();
		assertTrue(db().getDevicesForType(10).isEmpty());
	}

	@Test
	public void pausedUploadWaitsAndResumesFromTheDetailScreen() throws Exception {
		Activity main = AppHost.signUp("9300001");
		YSUser me = db().getDevicesForType(0).get(0);
		db().addDevice(me, 10, -10);
		// 300000 bytes makes the upload report progress strictly between 0 and 100, which is what
		// Gate waits for.
		File big = localFile("big.bin", 300000);
		openSend(main).getWindow().getDecorView().findViewById(R.id.sendButton).performClick();
		TransferFiles row = dao().getTransferFilesDao().loadAll().get(0);

		// The Gate must exist before the service starts, or the first progress report would not
		// reach it.
		Gate gate = new Gate();
		ServiceController<UploadIntentService> service = startUploads();
		// From here the upload thread is blocked inside Gate.onUpdateListener, so the pause lands
		// while the file is mid-transfer.
		gate.awaitProgress();
		Activity detail = detail(row);
		// The pause as the detail screen sends it (its button is shown only for a failed file).
		detail.findViewById(R.id.actionButton).performClick();
		gate.open();
		finish(service);
		row = dao().getTransferFilesDao().load(row.getId());
		// Status 1 is how the paused file is stored: no link is recorded and nothing reaches the
		// server.
		assertEquals(1, row.getStatus().intValue());
		assertEquals("", row.getLink());
		assertTrue(transfersTo(me.getDeviceId()).isEmpty());
		assertNull(YSApplication.intentUploadUpdateListener);
		assertEquals(status(detail), "Paused");

		// Resume: with no service running the screen stores status 0 and starts the upload service.
		detail.findViewById(R.id.actionButton).performClick();
		// The resume queued a new service start, and startUploads picks that start up.
		finish(startUploads());
		List<?> sent = (List<?>) transfersTo(me.getDeviceId()).get(0).get("transfer_files");
		assertEquals(1, sent.size());
		assertArrayEquals(Files.readAllBytes(big.toPath()), get((String) ((Map<?, ?>) sent.get(0)).get("url")));
		assertTrue(dao().getTransferFilesDao().loadAll().isEmpty());
	}

	@Test
	public void cancelledFileIsDroppedTheRestSentThenWaitingDownloadsStart() throws Exception {
		Activity main = AppHost.signUp("9400001");
		YSUser me = db().getDevicesForType(0).get(0);
		db().addDevice(me, 10, -10);
		// Chosen first, so the first TransferFiles row is the big file, which the gate can hold
		// mid-transfer.
		localFile("big.bin", 300000);
		File small = localFile("small.txt", 4);
		openSend(main).getWindow().getDecorView().findViewById(R.id.sendButton).performClick();
		TransferFiles row = dao().getTransferFilesDao().loadAll().get(0);
		assertEquals("big.bin", row.getFilename());
		// A transfer accepted meanwhile: its file waits for download as the accept path stores it.
		dao().getTransferFilesDao().insert(new TransferFiles(null, "", "gift.txt", 1, "4", "",
				AppHost.server().url() + "files/gift.txt", 0, 0, "", 7));

		Gate gate = new Gate();
		ServiceController<UploadIntentService> service = startUploads();
		gate.awaitProgress();
		Activity detail = detail(row);
		// The cancel is pressed while the big file is held, and it closes the detail screen.
		detail.findViewById(R.id.cancelButton).performClick();
		assertTrue(detail.isFinishing());
		gate.open();
		finish(service);
		List<?> sent = (List<?>) transfersTo(me.getDeviceId()).get(0).get("transfer_files");
		assertEquals(1, sent.size());
		assertEquals("small.txt;4", ((Map<?, ?>) sent.get(0)).get("metadata"));
		assertArrayEquals(Files.readAllBytes(small.toPath()), get((String) ((Map<?, ?>) sent.get(0)).get("url")));
		// Only the waiting download row survives; the cancelled and the sent upload rows are gone.
		assertEquals(1, dao().getTransferFilesDao().loadAll().size());
		assertTrue(dao().getDeviceDao().loadAll().isEmpty());
		// Once the uploads end, the next service the app asked to start is the download service,
		// for the waiting row.
		assertEquals(DownloadIntentService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void photoRowsLeaveNoMediaStoreCursorOpen() throws Exception {
		Media.images.clear();
		Media.given.clear();
		// Media stands in for the MediaStore provider: images holds its rows as id, path and 0,
		// and given collects every cursor it hands out.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity main = AppHost.signUp("9500001");
		Media.images.add(new Object[] { 1, localFile("DCIM/cat.jpg", 100).getPath(), 0 });
		Activity status = openSend(main);
		((ExpandableListView) status.findViewById(R.id.list_one)).expandGroup(1);
		AppHost.idle(100);
		assertFalse(Media.given.isEmpty());
		for (Cursor c : Media.given)
			assertTrue(c.isClosed());
	}

	/**
	 * A transfers screen watching upload progress (YSApplication.uploadUpdateListener) that holds the
	 * upload at its first progress report until the test has given its command.
	 */
	private static class Gate implements UploadUpdateListener {
		/**
		 * Counted down once, at the first in-between progress report.
		 */
		private final CountDownLatch progress = new CountDownLatch(1);
		/**
		 * Released by the test through open().
		 */
		private final CountDownLatch open = new CountDownLatch(1);

		Gate() {
			// Registers at construction, so whichever Gate was built last receives the upload's
			// progress reports.
			YSApplication.uploadUpdateListener = this;
		}

		@Override
		public void onUpdateListener(int value, String path) {
			// Only the first report strictly between 0 and 100 blocks, so later reports, and the 0
			// and 100 reports, pass straight through.
			if (value > 0 && value < 100 && progress.getCount() > 0) {
				progress.countDown();
				try {
					// The wait is bounded, so a test that never calls open() holds the upload for
					// at most 10 seconds.
					open.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}

		@Override
		public void updateViews(String path) {
		}

		@Override
		public void updateButtons(int position, int number) {
		}

		void awaitProgress() throws InterruptedException {
			// Fails the test if no in-between progress arrives within 10 seconds.
			assertTrue(progress.await(10, TimeUnit.SECONDS));
		}

		void open() {
			open.countDown();
		}
	}

	/** Another phone registered and activated with the app's own client; returns its device id. */
	private static int account(String phone, String deviceName) throws Exception {
		AppHost.server();
		YSApplication app = (YSApplication) RuntimeEnvironment.getApplication();
		RestClientV1 client = new RestClientV1(app, app.getVersion());
		// The JSON reply's "id" is the new device's id on the server.
		JSONObject made = new JSONObject(client.createDevice("+40", phone,
				new YSDevice(deviceName, "Nexus 7", "4.4", "", "android"), "register", true));
		// Activation uses the code the stub server recorded for the full number, country prefix
		// included.
		client.activateDevice(made.getInt("id"), AppHost.server().lastSmsCode("+40" + phone));
		return made.getInt("id");
	}

	private static DatabaseHandler db() {
		return new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	/**
	 * IdentityScopeType.None caches no entities, so every load reads the current rows written by
	 * the app.
	 */
	private static DaoSession dao() {
		return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "transferfiles-db", null)
				.getWritableDatabase()).newSession(IdentityScopeType.None);
	}

	private static YSUser ownDevice(int id) {
		for (YSUser d : db().getDevicesForType(0))
			if (d.getDeviceId() == id)
				return d;
		// Null until the device appears among the type-0 rows, which makes this usable as a
		// waitFor condition.
		return null;
	}

	/** A file on the phone's storage, chosen as YSFilesActivity stores a choice. */
	private static File localFile(String path, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// Creates any parent folders, such as DCIM, that are missing.
		f.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) ('a' + i % 26);
		Files.write(f.toPath(), bytes);
		// The size string comes from the written file, so it always matches the byte count.
		db().addSelectedFile(new SAFile(f.getName(), false, f.getPath(), "" + f.length(), 1, "", "", -3));
		return f;
	}

	/** The main menu's send, as the main screen hands it to its page. */
	private static Activity openSend(Activity main) throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
		Intent intent;
		// Other activities the menu or the main screen started are skipped until the send screen's
		// start is found.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(YSStatusActivity.class.getName()));
		Activity status = AppHost.start(intent);
		AppHost.idle(100);
		return status;
	}

	/**
	 * Searches only the list's current child views, by the text of R.id.textView, and throws
	 * AssertionError if none matches.
	 */
	private static View row(ExpandableListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.textView);
			if (t != null && t.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	private static Activity detail(TransferFiles row) throws Exception {
		return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), YSTransferInfoActivity.class)
				.putExtra("transfer_id", row.getId()));
	}

	private static String status(Activity detail) {
		return ((TextView) detail.findViewById(R.id.statusTextView)).getText().toString();
	}

	/** Starts the upload service the app asked the system to start; it runs on its own thread. */
	private static ServiceController<UploadIntentService> startUploads() {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(UploadIntentService.class.getName()));
		// Builds the service from the app's own queued intent and delivers that intent as start id
		// 1.
		return Robolectric.buildService(UploadIntentService.class, intent).create().startCommand(0, 1);
	}

	private static void finish(ServiceController<UploadIntentService> service) throws Exception {
		// The service counts as done only once it has stopped itself; destroy then tears it down.
		AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> transfersTo(int device) throws Exception {
		List<Map<String, Object>> got = new ArrayList<Map<String, Object>>();
		for (Object t : AppHost.server().transfers())
			if (((Number) ((Map<String, Object>) t).get("receiver_device_id")).intValue() == device)
				got.add((Map<String, Object>) t);
		return got;
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole body that the server serves at that URL.
			return in.readAllBytes();
		}
	}
}
