/*
 * Robolectric tests that drive the file screens through their UI and then check the disk, the
 * shared selection table and the intents the screens start. Before each test, storage() clears the
 * app-wide database and Dropbox handles and rebuilds a known app folder. The helpers find list
 * rows by their upper-cased shown names, tap those rows, and turn on edit mode with the action
 * bar's select button. They also confirm each menu action in its latest alert dialog and then call
 * AppHost.idle. The selection is read back through a new DatabaseHandler, so each check sees what
 * the activities wrote. The nested Media provider answers for the media store: it serves fixed
 * image and video rows, records every cursor it hands out and can hold row reads behind a latch.
 */
package com.priterex.norrezo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrezo.AppHost;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.widget.HackyViewPager;

import uk.co.senab.photoview.PhotoView;

/** Issue 7: file sources, the local file browser, the local preview and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * storage() sets both fields before every test: the external storage root and the app folder
	 * under it.
	 */
	private File root, app;

	/**
	 * Every test starts from this app folder: Docs/a.txt, a.txt, b.jpg (300 zero bytes), a
	 * one-byte .hidden file and an empty temp folder. The browser test expects only A.TXT, B.JPG
	 * and DOCS besides the parent row, so .hidden and temp must not be listed.
	 */
	@Before
	public void storage() throws Exception {
		// A fresh process: no selection table and no Dropbox session left by other tests.
		YSApplication.db = null;
		YSApplication.mApi = null;
		root = Environment.getExternalStorageDirectory();
		app = new File(root, "NorreZo");
		file(app, "Docs/a.txt", 10);
		file(app, "a.txt", 10);
		file(app, "b.jpg", 300);
		file(app, ".hidden", 1);
		new File(app, "temp").mkdirs();
	}

	// --- file sources ---

	@Test
	public void fileSourcesOpenTheirBrowsers() throws Exception {
		Activity host = AppHost.signUp("700100");
		AppHost.idle(100);
		assertTrue(AppHost.texts(host).containsAll(List.of(host.getString(R.string.local_files),
				host.getString(R.string.shareapp_files), host.getString(R.string.dropbox_files),
				host.getString(R.string.gallery_files))));
		ExpandableListView list = (ExpandableListView) host.findViewById(R.id.list_one);
		// Groups 0 and 1 open the file browser and group 3 opens the gallery, each with its group
		// passed as the position extra. Group 2 is Dropbox, which needs a sign-in first, so it is
		// checked after the loop.
		int[] groups = { 0, 1, 3 };
		Class<?>[] screens = { YSFilesActivity.class, YSFilesActivity.class, YSGalleryActivity.class };
		for (int i = 0; i < groups.length; i++) {
			list.expandGroup(groups[i]);
			Intent intent = shadowOf(host).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(groups[i], intent.getIntExtra("position", -1));
			// Expanding a group only starts a screen; the host collapses the group again, so it
			// can be tapped again later.
			assertFalse(list.isGroupExpanded(groups[i]));
		}
		// Dropbox, unlinked: the sign-in starts; linked: its browser opens.
		list.expandGroup(2);
		// While Dropbox is unlinked, no screen starts. The host has made mApi, and its session
		// must report a successful sign-in; finishAuthentication then links it, so the second
		// expand opens the Dropbox browser.
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(YSApplication.mApi.getSession().authenticationSuccessful());
		YSApplication.mApi.getSession().finishAuthentication();
		list.expandGroup(2);
		assertEquals(YSDbFilesActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	// --- local file browser ---

	@Test
	// (no "NorreZo" in a test's name: Robolectric puts it in the storage path, which the app's date sort looks for)
	public void browserListsAppFolderAndWalksFoldersWithFoldersFirstOrder() throws Exception {
		// These mixed-case root entries pin down the root's order. Folders come first in plain
		// String order, so NorreZo, Zeta, alpha ('N' < 'Z' < 'a'). Files follow, A.txt before
		// b.txt.
		file(root, "b.txt", 1);
		file(root, "A.txt", 1);
		new File(root, "Zeta").mkdirs();
		new File(root, "alpha").mkdirs();
		YSFilesActivity a = browse(0);
		// browse(0) starts in the app folder, and the screen shows that folder's path.
		assertTrue(AppHost.texts(a).contains(app.getPath()));
		assertEquals("..", names(a).get(0));
		// The rows after ".." are compared after sorting, so this check does not depend on their
		// order inside the app folder.
		assertEquals(List.of("..", "A.TXT", "B.JPG", "DOCS"), sorted(names(a)));
		tap(a, "Docs");
		assertEquals(List.of("..", "A.TXT"), names(a));
		// While there is history, back returns to the previous folder instead of closing the
		// screen.
		a.onBackPressed();
		assertTrue(names(a).contains("B.JPG"));
		// From the app folder, ".." goes up to the storage root.
		tap(a, "..");
		// The storage root: no "..", folders first, each kind in name order.
		List<String> rootNames = names(a);
		rootNames.remove("COM.NORREZO-CACHE"); // the image helper's cache, when an earlier test showed a thumbnail
		assertEquals(List.of("NORREZO", "ZETA", "ALPHA", "A.TXT", "B.TXT"), rootNames);
		// At the root with no history left, back finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void storageSwitchOpensTheOtherCardAndLeavesEditMode() throws Exception {
		// SECONDARY_STORAGE names the second card; a file placed there shows which card is being
		// listed.
		file(new File(System.getenv("SECONDARY_STORAGE")), "card.txt", 1);
		YSFilesActivity a = browse(0);
		edit(a);
		Spinner cards = (Spinner) a.getActionBar().getCustomView().findViewById(R.id.cardSpinner);
		// Two entries: the primary storage and the card.
		assertEquals(2, cards.getCount());
		cards.setSelection(1);
		AppHost.idle(300);
		assertTrue(names(a).contains("CARD.TXT"));
		// Switching cards leaves edit mode, so the card's file rows show no select button.
		assertEquals(View.GONE, row(a, "card.txt").findViewById(R.id.selectButton).getVisibility());
		// Selecting entry 0 again brings back the app folder's listing.
		cards.setSelection(0);
		AppHost.idle(300);
		assertTrue(names(a).contains("B.JPG"));
	}

	@Test
	public void parentRowWithNoHistoryLeftActsAsBackAtTheCardRoot() throws Exception {
		file(new File(System.getenv("SECONDARY_STORAGE")), "card.txt", 1);
		YSFilesActivity a = browse(0);
		((Spinner) a.getActionBar().getCustomView().findViewById(R.id.cardSpinner)).setSelection(1);
		AppHost.idle(300);
		// At the card root, the first ".." keeps the same rows and the screen stays open. The
		// second ".." has no history left, so it finishes the screen.
		tap(a, "..");
		assertEquals(List.of("..", "CARD.TXT"), names(a));
		assertFalse(a.isFinishing());
		tap(a, "..");
		assertTrue(a.isFinishing());
	}

	@Test
	public void viewModeIsKeptInPrefs() throws Exception {
		YSFilesActivity a = browse(0);
		// item_icons shows secondLayout and hides firstLayout. A new browser at position 1 also
		// opens with secondLayout, so the choice outlives the activity.
		shadowOf(a).clickMenuItem(R.id.item_icons);
		assertEquals(View.VISIBLE, a.findViewById(R.id.secondLayout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.firstLayout).getVisibility());
		a = browse(1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.secondLayout).getVisibility());
		shadowOf(a).clickMenuItem(R.id.item_list);
		assertEquals(View.VISIBLE, browse(0).findViewById(R.id.firstLayout).getVisibility());
	}

	@Test
	public void otherFilesOpenInThePhonesViewer() throws Exception {
		YSFilesActivity a = browse(0);
		// A non-image file goes to another app through ACTION_VIEW, with its MIME type taken from
		// the extension (txt gives text/plain) and its path as the data.
		tap(a, "a.txt");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(new File(app, "a.txt").getPath(), view.getData().getPath());
	}

	@Test
	public void editModeSelectsFilesButNotFolders() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		// In edit mode, folders get no select button.
		assertEquals(View.GONE, row(a, "Docs").findViewById(R.id.selectButton).getVisibility());
		select(a, "a.txt");
		// Selecting a file writes one row to the table with its path. The local browser's type is
		// 1; the gallery's is 3, as checked further down.
		List<SAFile> chosen = selected();
		assertEquals(1, chosen.size());
		assertEquals(new File(app, "a.txt").getPath(), chosen.get(0).getPath());
		assertEquals(1, chosen.get(0).getType());
		// Tapping select again on the same file removes its row.
		select(a, "a.txt");
		assertTrue(selected().isEmpty());
	}

	@Test
	public void cutAndPasteMovesFilesAndAvoidsNameClash() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		select(a, "a.txt");
		menu(a, R.id.menu_cut);
		tap(a, "Docs");
		menu(a, R.id.menu_paste);
		assertFalse(new File(app, "a.txt").exists());
		assertTrue(new File(app, "Docs/a.txt").exists());
		File moved = new File(app, "Docs/a.txt(1)");
		assertTrue(moved.exists());
		assertEquals(moved.getPath(), selected().get(0).getPath());
		assertTrue(names(a).contains("A.TXT(1)"));
	}

	@Test
	public void pasteIntoTheAppFolderItselfKeepsTheName() throws Exception {
		// browse(1) also lists the app folder. Pasting a file back into the folder it came from
		// keeps the name a.txt with no (1) and leaves the selection's path unchanged.
		YSFilesActivity a = browse(1);
		edit(a);
		select(a, "a.txt");
		menu(a, R.id.menu_cut);
		menu(a, R.id.menu_paste);
		assertTrue(new File(app, "a.txt").exists());
		assertFalse(new File(app, "a.txt(1)").exists());
		assertEquals(new File(app, "a.txt").getPath(), selected().get(0).getPath());
	}

	@Test
	public void renameChecksNameExtensionAndClash() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		select(a, "a.txt");
		// The checks run in order: an empty name, then an empty extension, each giving only a
		// toast. A clash with b.jpg leaves a.txt in place. Finally c.md renames both the file and
		// its selection row.
		rename(a, "", "txt");
		assertEquals("Enter file name", ShadowToast.getTextOfLatestToast());
		rename(a, "a", "");
		assertEquals("Enter file extension", ShadowToast.getTextOfLatestToast());
		rename(a, "b", "jpg");
		assertEquals("File exists", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(app, "a.txt").exists());
		rename(a, "c", "md");
		File renamed = new File(app, "c.md");
		assertTrue(renamed.exists());
		assertFalse(new File(app, "a.txt").exists());
		assertEquals(renamed.getPath(), selected().get(0).getPath());
	}

	@Test
	public void selectionInParentFolderIsNotRenamedFromSubfolder() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		select(a, "b.jpg");
		// The selection was made in the app folder, so a rename done from Docs must touch neither
		// b.jpg nor any file in Docs.
		tap(a, "Docs");
		rename(a, "moved", "jpg");
		assertTrue(new File(app, "b.jpg").exists());
		assertFalse(new File(app, "Docs/moved.jpg").exists());
	}

	@Test
	public void deleteRemovesFilesAndLeavesNothingToPaste() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		select(a, "a.txt");
		menu(a, R.id.menu_delete);
		// Delete runs in the background behind progressLayout, so the test waits for that view to
		// hide before checking.
		AppHost.waitFor(() -> a.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertFalse(new File(app, "a.txt").exists());
		assertFalse(names(a).contains("A.TXT"));
		assertTrue(selected().isEmpty());
		// Cut was never chosen, so paste must not bring the deleted file back into the selection.
		tap(a, "Docs");
		menu(a, R.id.menu_paste);
		assertTrue(selected().isEmpty());
	}

	@Test
	public void editActionsStayOnWhenTheMenuIsMadeAgain() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		// The system makes the action bar's menu again; rename is then tapped in it.
		a.invalidateOptionsMenu();
		AppHost.idle(10);
		// true means the rebuilt menu still holds the rename item and handled it.
		assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_rename, 0));
	}

	@Test
	public void imageRowsNotInTheMediaStoreLeaveNoCursorOpen() throws Exception {
		// given is static and keeps cursors from earlier tests, so both lists are emptied first.
		// With no image rows, every media store lookup for b.jpg finds nothing.
		Media.images.clear();
		Media.given.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		YSFilesActivity a = browse(0);
		assertTrue(names(a).contains("B.JPG"));
		shadowOf(a).clickMenuItem(R.id.item_icons);
		AppHost.idle(10);
		// Switching to icons makes at least two queries, and each cursor handed out must have been
		// closed.
		assertTrue(Media.given.size() >= 2);
		for (Cursor cursor : Media.given)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void pasteAndRenameOfAFileGoneMeanwhileKeepItsSelection() throws Exception {
		YSFilesActivity a = browse(0);
		edit(a);
		select(a, "b.jpg");
		menu(a, R.id.menu_cut);
		tap(a, "Docs");
		select(a, "a.txt");
		// Another app removes both files; the moves fail.
		new File(app, "b.jpg").delete();
		new File(app, "Docs/a.txt").delete();
		menu(a, R.id.menu_paste);
		rename(a, "c", "md");
		List<String> paths = new ArrayList<String>();
		for (SAFile file : selected())
			paths.add(file.getPath());
		assertEquals(sorted(List.of(new File(app, "b.jpg").getPath(), new File(app, "Docs/a.txt").getPath())), sorted(paths));
	}

	// --- local preview ---

	@Test
	public void previewPagesThroughTheFolderImagesFromTheTappedOne() throws Exception {
		// An 8x8 PNG next to b.jpg gives the folder two images.
		FileOutputStream png = new FileOutputStream(new File(app, "c.png"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		YSFilesActivity a = browse(0);
		tap(a, "c.png");
		YSPreviewActivity preview = AppHost.follow();
		HackyViewPager pager = (HackyViewPager) preview.findViewById(R.id.view_pager);
		// The folder's two images, not its text file or folder.
		assertEquals(2, pager.getAdapter().getCount());
		// photoList is the shared list the preview pages through; the pager must start at the
		// tapped image's index in it.
		int shown = YSApplication.photoList.indexOf(new File(app, "c.png").getPath());
		assertEquals(shown, pager.getCurrentItem());
		AppHost.idle(100);
		// The page on screen is the child whose left edge equals the pager's scroll. Its drawable
		// must be c.png's 8 pixels wide; if no child matches, page stays null and the test fails.
		PhotoView page = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				page = (PhotoView) pager.getChildAt(i);
		assertEquals(8, page.getDrawable().getIntrinsicWidth());
	}

	// --- gallery ---

	public static class Media extends ContentProvider {
		/**
		 * Each test fills these rows before registering the provider. A row is {id, path, date
		 * taken}, and query serves videos when the URI path contains "video", otherwise images.
		 */
		public static final List<Object[]> images = new ArrayList<Object[]>(), videos = new ArrayList<Object[]>();
		/**
		 * Records every cursor handed out, so a test can check that all were closed. The list is
		 * synchronized because the gallery queries from its background tasks.
		 */
		public static final List<Cursor> given = java.util.Collections.synchronizedList(new ArrayList<Cursor>());
		/** While closed, reading a row waits, as on a phone whose media store is slow. */
		static CountDownLatch gate = new CountDownLatch(0);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DATA, MediaStore.Images.Media.DATE_TAKEN }) {
				@Override
				public boolean onMove(int oldPosition, int newPosition) {
					try {
						gate.await();
					} catch (InterruptedException e) {
					}
					return true;
				}
			};
			given.add(cursor);
			for (Object[] row : uri.getPath().contains("video") ? videos : images)
				if (args == null || args[0].equals(row[1]))
					cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryShowsImagesThenVideosAndPicksThem() throws Exception {
		File camera = new File(root, "DCIM");
		Media.images.clear();
		Media.videos.clear();
		// Dates 1000, 2000 and 3000 go to one.jpg, two.jpg and clip.mp4, so the grid should show
		// two.jpg, one.jpg, clip.mp4.
		Media.images.add(new Object[] { 1, file(camera, "one.jpg", 500).getPath(), 1000 });
		Media.images.add(new Object[] { 2, file(camera, "two.jpg", 500).getPath(), 2000 });
		Media.videos.add(new Object[] { 3, file(camera, "clip.mp4", 500).getPath(), 3000 });
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		YSGalleryActivity g = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), YSGalleryActivity.class)
				.putExtra("position", 3));
		// The grid is complete only once the video task has finished, so the test waits for it.
		AppHost.waitFor(() -> g.videoTask != null && g.videoTask.getStatus() == AsyncTask.Status.FINISHED);
		AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// The media store's rows last first, the video after the images.
		grid.performItemClick(null, 0, 0);
		Intent preview = shadowOf(g).getNextStartedActivity();
		assertEquals(YSPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(0, preview.getIntExtra("load_position", -1));
		assertTrue(YSApplication.photoList.get(0).endsWith("two.jpg"));
		grid.performItemClick(null, 2, 0);
		Intent play = shadowOf(g).getNextStartedActivity();
		assertEquals("video/*", play.getType());
		assertEquals("file", play.getData().getScheme());
		assertTrue(play.getData().getPath().endsWith("clip.mp4"));
		shadowOf(g).clickMenuItem(R.id.menu_edit);
		AppHost.idle(100);
		// Child 1 is one.jpg; selecting it in edit mode stores type 3.
		grid.getChildAt(1).findViewById(R.id.selectButton).performClick();
		List<SAFile> chosen = selected();
		assertEquals(1, chosen.size());
		assertTrue(chosen.get(0).getPath().endsWith("one.jpg"));
		assertEquals(3, chosen.get(0).getType());
	}

	@Test
	public void editTappedWhileTheGalleryLoadsShowsTheGridInEditMode() throws Exception {
		Media.images.clear();
		Media.videos.clear();
		Media.images.add(new Object[] { 1, file(new File(root, "DCIM"), "one.jpg", 500).getPath(), 1000 });
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The gate is closed before the gallery starts, so edit is tapped while the loader is
		// stuck reading rows. The finally block reopens it, so a failure here cannot leave later
		// tests waiting.
		Media.gate = new CountDownLatch(1);
		// An array, so the lambda below can read the activity that is assigned inside try.
		YSGalleryActivity[] g = new YSGalleryActivity[1];
		try {
			g[0] = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), YSGalleryActivity.class)
					.putExtra("position", 3));
			shadowOf(g[0]).clickMenuItem(R.id.menu_edit);
		} finally {
			Media.gate.countDown();
		}
		AppHost.waitFor(() -> g[0].videoTask != null && g[0].videoTask.getStatus() == AsyncTask.Status.FINISHED);
		AdapterView<?> grid = (AdapterView<?>) g[0].findViewById(R.id.gridview);
		// Once loading finishes, the first cell must already show its select button.
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.selectButton).getVisibility());
	}

	// --- helpers ---

	private static File file(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		// Makes any missing parent folders, then writes size zero bytes, replacing any existing
		// file.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	private static YSFilesActivity browse(int position) throws Exception {
		return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), YSFilesActivity.class)
				.putExtra("position", position));
	}

	private static ListView list(YSFilesActivity a) {
		// The UI is settled through AppHost.idle first, and the sticky-header wrapper is unwrapped
		// to reach the plain ListView rows.
		AppHost.idle(10);
		return ((StickyListHeadersListView) a.findViewById(R.id.list)).getWrappedList();
	}

	/** The rows' names as shown (upper-cased), top to bottom. */
	private static List<String> names(YSFilesActivity a) {
		List<String> names = new ArrayList<String>();
		ListView list = list(a);
		// Only rows that have a child view are read, so rows scrolled off screen are missed.
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return names;
	}

	private static List<String> sorted(List<String> names) {
		List<String> copy = new ArrayList<String>(names);
		java.util.Collections.sort(copy);
		return copy;
	}

	private static int index(YSFilesActivity a, String name) {
		// Shown names are upper-cased, so the name is upper-cased to match. A missing name fails
		// with the name as the message.
		int i = names(a).indexOf(name.toUpperCase());
		assertTrue(name, i >= 0);
		return i;
	}

	private static void tap(YSFilesActivity a, String name) {
		int i = index(a, name);
		// Both the position and the id are i.
		list(a).performItemClick(null, i, i);
	}

	private static View row(YSFilesActivity a, String name) {
		int i = index(a, name);
		ListView list = list(a);
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by it.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static void edit(YSFilesActivity a) {
		// This action bar button turns edit mode on and off.
		a.getActionBar().getCustomView().findViewById(R.id.selectButton).performClick();
	}

	private static void select(YSFilesActivity a, String name) {
		row(a, name).findViewById(R.id.selectButton).performClick();
	}

	private static void menu(YSFilesActivity a, int id) {
		shadowOf(a).clickMenuItem(id);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
	}

	private static void rename(YSFilesActivity a, String name, String extension) {
		shadowOf(a).clickMenuItem(R.id.menu_rename);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Rename may show a dialog without the name fields; in that case only its positive button
		// is pressed.
		if (dialog.findViewById(R.id.nameEdit) != null) {
			((EditText) dialog.findViewById(R.id.nameEdit)).setText(name);
			((EditText) dialog.findViewById(R.id.extensionEdit)).setText(extension);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
	}

	private static List<SAFile> selected() {
		// A new handler reads the table that the activities wrote to.
		return new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllSelectedFiles();
	}
}
