/*
 * Drives the app's Dropbox screens end to end. Each test fills an account folder of its own, signs
 * a phone up through the app and links Dropbox. It then browses, downloads, selects, sends or
 * deletes through the file browser, checking rows, started intents, the app's selection table and
 * the folder itself. setUp points the system property norrezo.dropbox.dir at that folder and
 * tearDown puts the earlier value back, so the account is only valid between the two. The helpers
 * read the browser's wrapped ListView and poll with AppHost.waitFor, because listings, downloads
 * and selections finish off the main thread.
 */
package com.norrezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrezo.classes.SAFile;
import com.priterex.norrezo.activity.YSDbFilesActivity;
import com.priterex.norrezo.activity.YSDbPreviewActivity;
import com.priterex.norrezo.sql.DatabaseHandler;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Dropbox jobs on the SDK stand-in: the account is the folder norrezo.dropbox.dir, which each test
 * fills under a folder of its own; share links are served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

	@Rule
	public TestName test = new TestName();
	/**
	 * The account folder of the running test, under target/host/dropbox8 and named after the test
	 * method.
	 */
	private File box;
	/**
	 * The property's value before this test, restored in tearDown.
	 */
	private String shared;

	/** The Dropbox account of this test: an empty folder of its own. */
	@Before
	public void setUp() throws Exception {
		// Touches the stub server first so it is up before the app asks it for share links.
		AppHost.server();
		shared = System.getProperty("norrezo.dropbox.dir");
		box = new File("target/host/dropbox8/" + test.getMethodName()).getAbsoluteFile();
		// Leftovers from an earlier run of the same test are removed, so the account holds only
		// what the test itself adds.
		deleteAll(box);
		box.mkdirs();
		System.setProperty("norrezo.dropbox.dir", box.getPath());
	}

	/** No work of this test's phone is left to run into the next test's. */
	@After
	public void tearDown() throws InterruptedException {
		AppHost.settle();
		// Restoring keeps later tests and other classes from reading this test's folder as the
		// account.
		System.setProperty("norrezo.dropbox.dir", shared);
	}

	@Test
	public void linkFromFileSourcesOpensTheBrowser() throws Exception {
		account("b.txt", "a.png", "sub/");
		Activity main = main("8000001");
		// No keys exist before linking through the file sources entry.
		assertFalse(YSApplication.dropboxIsLinked());
		YSDbFilesActivity browser = linkFromFileSources(main);
		assertTrue(YSApplication.dropboxIsLinked());
		assertNotNull(YSApplication.getKeys());
		// folders first, then names
		assertEquals(Arrays.asList("SUB", "A.PNG", "B.TXT"), names(browser));
	}

	@Test
	public void linkAndUnlinkFromDeviceMenu() throws Exception {
		Activity main = main("8000002");
		dropboxButton(main).performClick();
		back(main);
		assertTrue(YSApplication.dropboxIsLinked());
		String[] keys = YSApplication.getKeys();
		assertNotNull(keys);
		// The first stored key is the live session's access-token key, so the saved keys and the
		// session agree.
		assertEquals(keys[0], YSApplication.mApi.getSession().getAccessTokenPair().key);
		assertEquals("Unlink Dropbox", dropboxButton(main).getText().toString());

		dropboxButton(main).performClick();
		// Unlinking asks first; the positive button confirms it.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertFalse(YSApplication.dropboxIsLinked());
		assertNull(YSApplication.getKeys());
		assertEquals("Link Dropbox", dropboxButton(main).getText().toString());
	}

	@Test
	public void browseFoldersWithDotDotAndBack() throws Exception {
		account("x.txt", "in/deep.txt", "in/more/");
		YSDbFilesActivity browser = browser("8000003");
		assertEquals(Arrays.asList("IN", "X.TXT"), names(browser));
		// The sticky header shows the current folder's path, "/" at the root.
		assertEquals("/", header(browser));
		tap(browser, "IN");
		// Inside a folder the list starts with "..", then subfolders, then files.
		assertEquals(Arrays.asList("..", "MORE", "DEEP.TXT"), names(browser));
		assertEquals("/in", header(browser));
		tap(browser, "MORE");
		// An empty folder still shows "..", which is also the row that lets waitList finish there.
		assertEquals(Arrays.asList(".."), names(browser));
		tap(browser, "..");
		assertEquals("/in", header(browser));
		// Back goes from "/in" to the root listing; at the root, back finishes the browser.
		browser.onBackPressed();
		waitList(browser);
		assertEquals("/", header(browser));
		assertEquals(Arrays.asList("IN", "X.TXT"), names(browser));
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void fileTapDownloadsAndOpensViewerImageTapOpensPager() throws Exception {
		account("notes.txt", "p1.png", "p2.jpg", "zz/");
		YSDbFilesActivity browser = browser("8000004");
		tap(browser, "NOTES.TXT");
		File local = new File(Environment.getExternalStorageDirectory(), "ShareApp/notes.txt");
		// The download runs off the main thread and the view intent starts only once the file is
		// local, so the test polls for it.
		AppHost.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(local.getAbsolutePath(), view.getData().getPath());
		// The copy under ShareApp on external storage must match the account's bytes exactly.
		assertArrayEquals(Files.readAllBytes(new File(box, "notes.txt").toPath()), Files.readAllBytes(local.toPath()));

		tap(browser, "P2.JPG");
		// The pager gets the tapped image's index among the folder's images only, so P2.JPG is 1
		// after P1.PNG, with NOTES.TXT and zz left out.
		Intent pager = shadowOf(browser).getNextStartedActivity();
		assertEquals(YSDbPreviewActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(1, pager.getIntExtra("load_position", -1));
		assertEquals(Arrays.asList("/p1.png", "/p2.jpg"), YSApplication.photoList);
	}

	@Test
	public void cancelledDownloadIsFetchedWholeOnTheNextTapAndANameWithNoExtensionOpens() throws Exception {
		account("in/");
		// 32 << 20 is 33,554,432 bytes, large enough that the download is still running when back
		// is pressed; the fixed seed 23 gives the same content on every run.
		byte[] data = new byte[32 << 20];
		new Random(23).nextBytes(data);
		Files.write(new File(box, "in/backup").toPath(), data);
		YSDbFilesActivity browser = browser("8002301");
		tap(browser, "IN");
		File local = new File(Environment.getExternalStorageDirectory(), "ShareApp/backup");
		// press does not wait for the listing, so the test can act while the file is still
		// arriving.
		press(browser, "BACKUP");
		// Spins for up to 10 seconds until the first bytes appear locally, so back is pressed
		// during the transfer rather than before it.
		for (long end = System.currentTimeMillis() + 10000; local.length() == 0 && System.currentTimeMillis() < end;)
			Thread.onSpinWait();
		// Back while the file is coming stops the download.
		browser.onBackPressed();
		waitList(browser);
		AppHost.settle();
		// A shorter local file shows that the download stopped part-way.
		assertTrue(local.length() < data.length);
		tap(browser, "IN");
		tap(browser, "BACKUP");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals("application/*", view.getType());
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void selectModeStaysOnInAFolderSoTappingAFileOpensNothing() throws Exception {
		account("in/deep.txt");
		YSDbFilesActivity browser = browser("8002302");
		// Select mode is turned on at the root, before the folder is entered.
		edit(browser);
		tap(browser, "IN");
		// The file's select button is still shown inside the folder, so select mode survived the
		// move.
		assertEquals(View.VISIBLE, row(browser, "DEEP.TXT").findViewById(R.id.selectButton).getVisibility());
		tap(browser, "DEEP.TXT");
		AppHost.settle();
		// Tapping a file in select mode starts no activity.
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void pagerOpenedAgainAfterTheProcessDiedClosesItself() throws Exception {
		// The system brings the pager back in a new process, where the browser's photo list is gone.
		YSApplication.photoList = null;
		// load_position 1 points into a photo list that is no longer there, so the pager must
		// finish itself.
		YSDbPreviewActivity pager = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), YSDbPreviewActivity.class)
				.putExtra("load_position", 1));
		assertTrue(pager.isFinishing());
	}

	@Test
	public void pagerShowsEachImageFromItsShareLinkStartingAtTheTappedOne() throws Exception {
		account("a.png", "b.png", "c.png", "d.txt");
		YSDbFilesActivity browser = browser("8000005");
		tap(browser, "B.PNG");
		YSDbPreviewActivity pager = AppHost.follow();
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) pager.findViewById(R.id.view_pager);
		// Three of the four entries are images, so there are three pages, and B.PNG is the second,
		// at index 1.
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		// Waits until every attached page holds a drawable, that is, until each image has come in
		// from its share link.
		AppHost.waitFor(() -> pages.getChildCount() > 0 && loaded(pages) == pages.getChildCount());
		assertEquals(3, pages.getChildCount());
	}

	@Test
	public void thumbnailsInTheBrowserAndTheSendScreen() throws Exception {
		account("big.png", "doc.txt");
		Activity main = main("8000006");
		YSDbFilesActivity browser = linkFromFileSources(main);
		// BIG.PNG's type icon is replaced by a thumbnail once it loads; thumbnail checks the
		// expected size.
		AppHost.waitFor(() -> thumbnail(row(browser, "BIG.PNG")));
		// not an image: the type icon stays
		assertEquals(R.drawable.ic_file_document, shadowOf(icon(row(browser, "DOC.TXT"))).getCreatedFromResId());

		edit(browser);
		row(browser, "BIG.PNG").findViewById(R.id.selectButton).performClick();
		AppHost.waitFor(() -> selected().size() == 1);
		// Finishing the browser returns to the main screen, whose send item opens a screen listing
		// the selected files.
		browser.finish();
		shadowOf(main).clickMenuItem(R.id.menu_send);
		Activity send = AppHost.follow();
		// The two getParent steps climb from the name label to the row that holds the icon.
		AppHost.waitFor(() -> thumbnail((View) find(send.findViewById(android.R.id.content), "BIG.PNG").getParent().getParent()));
	}

	@Test
	public void editModePicksFileForSendingByItsShareLink() throws Exception {
		account("song.mp3", "sub/");
		YSDbFilesActivity browser = browser("8000007");
		edit(browser);
		// Folders can't be selected: their select button is gone.
		assertEquals(View.GONE, row(browser, "SUB").findViewById(R.id.selectButton).getVisibility());
		row(browser, "SONG.MP3").findViewById(R.id.selectButton).performClick();
		AppHost.waitFor(() -> selected().size() == 1);
		SAFile pick = selected().get(0);
		assertEquals("/song.mp3", pick.getPath());
		// A plain file gets type 0 in the selection, and its link, fetched directly, must give the
		// file's bytes.
		assertEquals(0, pick.getType());
		InputStream in = new URL(pick.getLink()).openStream();
		assertArrayEquals(Files.readAllBytes(new File(box, "song.mp3").toPath()), in.readAllBytes());
		in.close();

		// A second click on the same button deselects the file.
		row(browser, "SONG.MP3").findViewById(R.id.selectButton).performClick();
		assertTrue(selected().isEmpty());
	}

	@Test
	public void deleteRemovesTheSelectedFiles() throws Exception {
		account("keep.txt", "one.txt", "two.txt");
		YSDbFilesActivity browser = browser("8000008");
		edit(browser);
		row(browser, "ONE.TXT").findViewById(R.id.selectButton).performClick();
		row(browser, "TWO.TXT").findViewById(R.id.selectButton).performClick();
		AppHost.waitFor(() -> selected().size() == 2);
		browser.findViewById(R.id.deleteButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation counts the selected files.
		assertEquals("Are you sure you want to delete 2 files?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for both the success toast and the refreshed listing, since the delete and the
		// relisting finish off the main thread.
		AppHost.waitFor(() -> "Success!".equals(ShadowToast.getTextOfLatestToast()) && names(browser).size() == 1);
		assertEquals(Arrays.asList("KEEP.TXT"), names(browser));
		// The account folder itself holds only keep.txt afterwards.
		assertEquals(Arrays.asList("keep.txt"), Arrays.asList(box.list()));
		assertTrue(selected().isEmpty());
	}

	@Test
	public void revokedKeysMakeTheBrowserSignInAgain() throws Exception {
		account("f.txt");
		// the phone kept the keys of a link that the account has revoked since
		RuntimeEnvironment.getApplication().getSharedPreferences("shareapp", Context.MODE_PRIVATE).edit()
				.putString("ACCESS_KEY", "revoked").putString("ACCESS_SECRET", "revoked").commit();
		// Stored keys alone make the app count as linked, before any request has checked them.
		Activity main = main("8000009");
		assertTrue(YSApplication.dropboxIsLinked());
		expandDropbox(main);
		YSDbFilesActivity browser = AppHost.follow();
		// With revoked keys the browser's listing fails and the app sets dbUnlinked.
		AppHost.waitFor(() -> YSApplication.dbUnlinked);
		// back plays the return from the sign-in; new keys replace the revoked ones and the
		// listing loads.
		back(browser);
		waitList(browser);
		assertFalse(YSApplication.dbUnlinked);
		assertFalse("revoked".equals(YSApplication.getKeys()[0]));
		assertEquals(Arrays.asList("F.TXT"), names(browser));
	}

	// the app's entries

	/** Signs up through the app's screens and returns the main screen once its first syncs are done. */
	private static Activity main(String phone) throws Exception {
		Activity main = AppHost.signUp(phone);
		AppHost.settle();
		return main;
	}

	/** Signs up, links Dropbox from the file sources and returns the browser it opens, at "/". */
	private static YSDbFilesActivity browser(String phone) throws Exception {
		return linkFromFileSources(main(phone));
	}

	/**
	 * Expanding the Dropbox group starts the sign-in, back plays the return from it, and the
	 * browser is then the next started screen.
	 */
	private static YSDbFilesActivity linkFromFileSources(Activity main) throws Exception {
		expandDropbox(main);
		back(main);
		YSDbFilesActivity browser = AppHost.follow();
		waitList(browser);
		return browser;
	}

	/**
	 * Group 2 of the sources list is the one these tests treat as Dropbox.
	 */
	private static void expandDropbox(Activity main) {
		((ExpandableListView) main.findViewById(R.id.list_one)).expandGroup(2);
	}

	/** The screen comes back to the front, as on return from the Dropbox sign-in. */
	private static void back(Activity activity) throws InterruptedException {
		// Pause then resume, as when a screen in front closes; settle lets the work started on
		// resume finish.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		AppHost.settle();
	}

	/** The device menu's Dropbox button, the menu opened by the home button as the user does. */
	private static TextView dropboxButton(Activity main) {
		// Opens the menu only if it is hidden, so repeated calls never press home while it is
		// already shown.
		if (main.findViewById(R.id.menuLayout).getVisibility() != View.VISIBLE) {
			shadowOf(main).clickMenuItem(android.R.id.home);
			AppHost.idle(50);
		}
		// Either label matches, so the button is found whether or not Dropbox is linked.
		return (TextView) find(main.findViewById(R.id.menuLayout), "Link Dropbox", "Unlink Dropbox");
	}

	private static void edit(YSDbFilesActivity browser) {
		// The short idle lets the rows show their select buttons.
		shadowOf(browser).clickMenuItem(R.id.menu_edit);
		AppHost.idle(50);
	}

	private static List<SAFile> selected() {
		// The selection lives in the app's database, so a click's effect is read from there,
		// usually after waitFor.
		return new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllSelectedFiles();
	}

	// the browser's list

	private static void waitList(YSDbFilesActivity browser) throws InterruptedException {
		// Ready means an adapter, at least one row and no progress bar. A listing with no rows
		// never passes, so this is used only where a row is expected.
		ListView list = list(browser);
		AppHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0
				&& browser.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// The extra idle runs layout work posted after the listing appeared.
		AppHost.idle(50);
	}

	private static ListView list(YSDbFilesActivity browser) {
		// The rows live in the ListView wrapped by the sticky-header list.
		return ((StickyListHeadersListView) browser.findViewById(R.id.list)).getWrappedList();
	}

	private static List<String> names(YSDbFilesActivity browser) {
		List<String> names = new ArrayList<String>();
		ListView list = list(browser);
		// Only laid-out child rows are read, which for the short listings here is the whole
		// folder.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return names;
	}

	private static String header(YSDbFilesActivity browser) {
		StickyListHeadersListView list = (StickyListHeadersListView) browser.findViewById(R.id.list);
		// The header for position 0 is built from the adapter, and its text is the current folder
		// path.
		return ((TextView) list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.text1)).getText().toString();
	}

	private static View row(YSDbFilesActivity browser, String name) {
		ListView list = list(browser);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
			if (text.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		// The failure lists every row, to show what was there instead.
		throw new AssertionError("no row " + name + " in " + names(browser));
	}

	private static void tap(YSDbFilesActivity browser, String name) throws InterruptedException {
		press(browser, name);
		waitList(browser);
	}

	private static void press(YSDbFilesActivity browser, String name) {
		ListView list = list(browser);
		View row = row(browser, name);
		// The adapter position is the first visible position plus the child index, for example 0 +
		// 2 for the third row on screen; it is passed as the id too.
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, position, position);
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.fileTypeImage)).getDrawable();
	}

	/** The row shows the image scaled to 128 wide, as the stand-in's thumbnails of 300x200 images are. */
	private static boolean thumbnail(View row) {
		// A 300x200 image scaled to 128 wide is 128 * 200 / 300 = 85.33 high, which is 85 once the
		// fraction is dropped.
		return icon(row) instanceof BitmapDrawable && ((BitmapDrawable) icon(row)).getBitmap().getWidth() == 128
				&& ((BitmapDrawable) icon(row)).getBitmap().getHeight() == 85;
	}

	private static int loaded(ViewGroup pages) {
		int n = 0;
		for (int i = 0; i < pages.getChildCount(); i++) {
			// A page counts as loaded once its ImageView has a drawable.
			if (((ImageView) pages.getChildAt(i)).getDrawable() != null)
				n++;
		}
		return n;
	}

	private static View find(View view, String... texts) {
		// Hidden views and everything under them are skipped; the search is depth-first and
		// returns the first match.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && Arrays.asList(texts).contains(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), texts);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// the Dropbox account

	/** Fills the account: "x/" a folder, *.png / *.jpg a 300x200 image, others a few bytes. */
	private void account(String... entries) throws Exception {
		for (String entry : entries) {
			File file = new File(box, entry);
			// Parents are created first, so nested entries such as in/deep.txt work.
			file.getParentFile().mkdirs();
			if (entry.endsWith("/")) {
				file.mkdirs();
			} else if (entry.endsWith(".png") || entry.endsWith(".jpg")) {
				FileOutputStream out = new FileOutputStream(file);
				// A blank 300x200 bitmap is PNG-encoded, even under a .jpg name.
				Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} else {
				// A plain file holds "content of " plus the entry, for example "content of
				// notes.txt".
				Files.write(file.toPath(), ("content of " + entry).getBytes("UTF-8"));
			}
		}
	}

	private static void deleteAll(File file) {
		// listFiles gives null for a plain file or a missing path, so the loop is skipped and only
		// the file itself is deleted.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteAll(children[i]);
		file.delete();
	}
}
