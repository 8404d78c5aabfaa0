/*
 * Lists one Dropbox folder at a time in a sticky-header list, lets the user walk into and back out
 * of folders, open images in a pager gallery, download and open other files, and delete the files
 * picked in edit mode. Each listing runs through GetDBFilesAsync, which clears shareappList, fills
 * it from getDBFiles on a background thread, sorts it folders-first and binds a new
 * DBFilesAdapter. currentPath holds the folder shown and lastPath the parents walked through, so
 * taps, the ".." row and Back all change these two before starting a reload. A lost Dropbox link
 * sets YSApplication.dbUnlinked, which starts a new login that onResume completes when the user
 * returns.
 */
package com.priterex.norrezo.activity;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.priterex.norrezo.adapters.DBFilesAdapter;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.bugsense.trace.BugSenseHandler;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.TokenPair;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;
import com.norrezo.exceptions.UploadIterruptedException;
import com.norrezo.widget.TypefaceSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class YSDbFilesActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Log tag handed to the crash reporter and to YSApplication.logmsg.
	 */
	private final String TAG = "DB";
	/**
	 * Item ids of the three popup menu entries built in onCreate.
	 */
	private static final int ONE = 1, TWO = 2, THREE = 3;
	private StickyListHeadersListView mList;
	private PopupMenu popupMenu;
	/**
	 * State of the edit toggle in the options menu, passed to each new DBFilesAdapter as its edit
	 * flag.
	 */
	private boolean isEditMode;
	private DBFilesAdapter mAdapter;
	/**
	 * Stack of parent folder paths: a folder tap pushes currentPath before replacing it, and going
	 * up restores the newest entry.
	 */
	private ArrayList<String> lastPath;
	/**
	 * Section chosen in the main menu, read from the "position" extra; only 2, the Dropbox
	 * section, loads a listing in onResume.
	 */
	private int position;
	/**
	 * progBar shows while a listing or download runs; progBar2 carries the download percentage.
	 */
	private ProgressBar progBar, progBar2;
	/**
	 * Gates tap-to-open in onItemClick; it follows isEditMode when the menu toggles it and again
	 * after each listing loads.
	 */
	private boolean editMode;
	/**
	 * Rows of the folder on screen; replaced by an empty list at the start of each load and filled
	 * on the background thread.
	 */
	private ArrayList<SAFile> shareappList;
	private RelativeLayout relLay;
	/**
	 * Static so DeleteDBFiles reads the same list the delete button builds; it is rebuilt on each
	 * press.
	 */
	public static ArrayList<SAFile> selectedFiles;
	private MenuItem menuItemSelect;
	/**
	 * Running download, kept so onDestroy and Back can cancel it.
	 */
	private DownloadFile downloadFile;
	/**
	 * Dropbox path of the folder shown, "/" for the root; Back at the root closes the screen.
	 */
	private String currentPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
		BugSenseHandler.setLogging(TAG);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); // show custom view
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_dropbox_color));
		View viewAb = getLayoutInflater().inflate(R.layout.ab_dropbox);
		TextView titleText = (TextView) viewAb.findViewById(R.id.titleText);
		titleText.setTypeface(YSApplication.fontHelvetica);
		relLay = (RelativeLayout) viewAb.findViewById(R.id.mainLayout);
		relLay.setOnClickListener(this);
		getSupportActionBar().setCustomView(viewAb);

		// Clears any unlink flag left from before, so onResume lists files instead of trying to
		// finish a login.
		YSApplication.dbUnlinked = false;

		setContentView(R.layout.activity_dbfiles);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		progBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		editMode = false;
		position = getIntent().getIntExtra("position", 0);// position of
															// selected menu
		currentPath = "/";
		lastPath = new ArrayList<String>();
		selectedFiles = new ArrayList<SAFile>();
		SpannableString s;
		// Sets the action bar title for the section in a Helvetica span; any other position keeps
		// the default title.
		switch (position) {// main menu activities
		case 0:// local files
			s = new SpannableString(getString(R.string.local_files));
			s.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setTitle(s);
			break;
		case 1:// shareapp files
			s = new SpannableString(getString(R.string.shareapp_files));
			s.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setTitle(s);
			break;
		case 2:// dropbox files
			s = new SpannableString(getString(R.string.dropbox_files));
			s.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setTitle(s);
			break;
		default:
			break;
		}
		popupMenu = new PopupMenu(this, findViewById(R.id.anchor));
		popupMenu.getMenu().add(Menu.NONE, ONE, 0, "Item 1");
		popupMenu.getMenu().add(Menu.NONE, TWO, 0, "Item 2");
		popupMenu.getMenu().add(Menu.NONE, THREE, 0, "Item 3");
		mList = (StickyListHeadersListView) findViewById(R.id.list);
		mList.setFastScrollEnabled(true);
		mList.setOnItemClickListener(this);
		mList.setClickable(false);
		isEditMode = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the link intact, the Dropbox section is reloaded each time the screen returns; with
		// no linked account the screen closes.
		if (!YSApplication.dbUnlinked) {
			if (YSApplication.dropboxIsLinked()) {
				GetDBFilesAsync getDBAsync;
				switch (position) {// last position selected
				case 2:
					getDBAsync = new GetDBFilesAsync();
					getDBAsync.execute();
					break;

				default:
					break;
				}
			} else {
				finish();
			}
		} else {
			if (YSApplication.mApi.getSession().authenticationSuccessful()) {
				try {
					YSApplication.mApi.getSession().finishAuthentication();
					YSApplication.dbUnlinked = false;
					TokenPair tokens = YSApplication.mApi.getSession().getAccessTokenPair();
					YSApplication.storeKeys(tokens.key, tokens.secret);
					GetDBFilesAsync getDBAsync;
					switch (position) {// last position selected
					case 2:
						getDBAsync = new GetDBFilesAsync();
						getDBAsync.execute();
						break;

					default:
						break;
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else {
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling makes the progress listener throw on its next callback, which stops the
		// transfer and deletes the partial file.
		if (downloadFile != null)
			downloadFile.cancel(true);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		try {
			// A folder row navigates: the current path is pushed onto lastPath and the tapped
			// folder's path becomes current before a reload.
			if (shareappList.get(position).isFolder()) {
				if (position == 0) {
					// A ".." first row goes up one level instead of down.
					if (shareappList.get(0).getFileName().equals("..")) {
						try {
							// With an empty history, get(-1) throws and the catch falls back to a
							// fresh listing of the root.
							currentPath = lastPath.get(lastPath.size() - 1);
							lastPath.remove(currentPath);
							GetDBFilesAsync getDBAsync = new GetDBFilesAsync();
							getDBAsync.execute();
						} catch (Exception e) {
							currentPath = "/";
							lastPath = new ArrayList<String>();
							GetDBFilesAsync getDBAsync = new GetDBFilesAsync();
							getDBAsync.execute();
						}
					} else {
						lastPath.add(currentPath);
						currentPath = shareappList.get(position).getPath();
						GetDBFilesAsync getDBAsync = new GetDBFilesAsync();
						getDBAsync.execute();
					}
				} else {
					lastPath.add(currentPath);
					currentPath = shareappList.get(position).getPath();
					GetDBFilesAsync getDBAsync = new GetDBFilesAsync();
					getDBAsync.execute();
				}
			} else {
				// In edit mode, taps on files open nothing.
				if (!editMode) {
					// Tapping an image opens a gallery of every image in this folder, in list
					// order. For example, with rows [dir, a.jpg, b.txt, c.png], tapping c.png
					// gives photoList [a.jpg, c.png] and loadPosition 1.
					// A name of no known type has no mime, and is downloaded like any other file.
					String mime = YooFilesUtils.getFileMime(shareappList.get(position).getPath().toLowerCase());
					if (mime != null && mime.contains("image")) {
						Intent intent = null;
						int loadPosition = 0;
						YSApplication.photoList = new ArrayList<String>();
						for (int i = 0; i < shareappList.size(); i++) {
							// Folders are skipped, and a file whose type lookup throws is left out
							// of the gallery.
							if (!shareappList.get(i).isFolder()) {
								try {
									if (YooFilesUtils.getFileMime(shareappList.get(i).getPath().toLowerCase())
											.contains("image")) {
										YSApplication.photoList.add(shareappList.get(i).getPath());
										if (shareappList.get(i).getPath().equals(shareappList.get(position).getPath())) {
											// The gallery index counts images only, not every row
											// of the list.
											loadPosition = YSApplication.photoList.size() - 1;
										}
									}
								} catch (Exception e) {
								}
							}
						}
						intent = new Intent(this, YSDbPreviewActivity.class);
						intent.putExtra("load_position", loadPosition);
						startActivity(intent);
					} else {
						// Any other file is saved to external storage and then handed to a viewer
						// app.
						downloadFile = new DownloadFile(shareappList.get(position));
						downloadFile.execute();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// downloadFile is null until the first download; the empty catch absorbs that.
			downloadFile.cancel(true);
		} catch (Exception e) {
		}
		if (currentPath.equals("/")) {
			finish();
		} else {
			// Going up restores the newest parent path, as the ".." row does.
			currentPath = lastPath.get(lastPath.size() - 1);
			lastPath.remove(currentPath);
			GetDBFilesAsync getDBAsync = new GetDBFilesAsync();
			getDBAsync.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.db_files, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:// select menu item
			// Toggling swaps the menu icon, rebinds a new adapter over the same rows with the new
			// flag, then scrolls back to the first row that was visible so the list keeps its
			// place.
			if (isEditMode) {
				item.setIcon(R.drawable.btn_select_dbfiles_normal);
				isEditMode = false;
				editMode = false;
				int pos = mList.getFirstVisiblePosition();
				mAdapter = new DBFilesAdapter(this, shareappList, false, currentPath);
				mList.setAdapter(mAdapter);
				mList.setSelection(pos);
			} else {
				item.setIcon(R.drawable.btn_select_dbfiles_edit);
				isEditMode = true;
				editMode = true;
				int pos = mList.getFirstVisiblePosition();
				mAdapter = new DBFilesAdapter(this, shareappList, true, currentPath);
				mList.setAdapter(mAdapter);
				mList.setSelection(pos);
			}
			menuItemSelect = item;
			return true;
		// The Up button closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs one folder listing; start it only after currentPath names the folder to show.
	 */
	class GetDBFilesAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh list per load keeps rows of the previous folder out; getDBFiles appends to
			// it from the background thread.
			shareappList = new ArrayList<SAFile>();
			progBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// getDBFiles catches Dropbox errors itself, so true can still mean an empty list;
				// false comes only from other exceptions.
				getDBFiles(currentPath);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progBar.setVisibility(View.INVISIBLE);
			// Attaches the load result, and on success the row count and path, to later crash
			// reports.
			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put("getFiles", "" + result);
			BugSenseHandler.addCrashExtraMap(extras);
			if (!YSApplication.dbUnlinked) {
				if (result) {
					// Collections.sort is stable, so the name sort survives inside each group of
					// the folders-first sort. Example: docs/, a.txt, B/ sort by name to B/, a.txt,
					// docs/ (uppercase before lowercase), then to B/, docs/, a.txt.
					Collections.sort(shareappList, new CustomComparatorOne());
					Collections.sort(shareappList, new CustomComparatorTwo());
					// Restores tap gating to the toggle state after each reload.
					editMode = isEditMode;

					extras = new HashMap<String, String>();
					extras.put("size", "" + shareappList.size());
					extras.put("currentPath", currentPath);
					BugSenseHandler.addCrashExtraMap(extras);

					mAdapter = new DBFilesAdapter(YSDbFilesActivity.this, shareappList, isEditMode, currentPath);
					mList.setAdapter(mAdapter);
					BugSenseHandler.flush(YSDbFilesActivity.this);
				}
			} else {
				// The listing found the link lost, so Dropbox is unlinked and a new login started;
				// onResume completes it when the user comes back.
				YSApplication.unlinkDropbox();
				YSApplication.mApi.getSession().startAuthentication(YSDbFilesActivity.this);
			}
		}
	}

	/**
	 * Appends one SAFile per live entry of path to shareappList, so it must run after onPreExecute
	 * has made a fresh list. Up to 1000 entries are asked for, deleted ones are skipped, and the
	 * size is stored as the byte count in text.
	 */
	public void getDBFiles(String path) {
		try {
			DropboxAPI.Entry dirent = YSApplication.mApi.metadata(path, 1000, null, true, null);
			for (DropboxAPI.Entry ent : dirent.contents) {
				if (ent.isDeleted) {
				} else {
					if (ent.isDir) {
						shareappList.add(new SAFile(ent.fileName(), true, ent.path, ent.bytes + "", 0, ent.icon, "", 0));
					} else {
						YSApplication.logmsg("", ent.bytes + " " + ent.size);
						shareappList.add(new SAFile(ent.fileName(), false, ent.path, ent.bytes + "", 0, ent.icon, "", 0));
					}
				}
			}
		} catch (DropboxUnlinkedException e) {
			e.printStackTrace();
			// Read by onPostExecute to start a new login, and by onResume to complete it.
			YSApplication.dbUnlinked = true;
		} catch (DropboxException e) {
			// Other Dropbox errors leave the list empty.
			e.printStackTrace();
		}
	}

	public class CustomComparatorOne implements Comparator<SAFile> {
		@Override
		public int compare(SAFile o1, SAFile o2) {
			// String.compareTo compares char values, so the order is case-sensitive.
			return o1.getFileName().compareTo(o2.getFileName());
		}
	}

	/**
	 * Puts folders before files and calls any two of the same kind equal, so names stay ordered
	 * only when this runs as a stable sort after a name sort.
	 */
	public class CustomComparatorTwo implements Comparator<SAFile> {
		@Override
		public int compare(SAFile o1, SAFile o2) {
			int result = 0;
			if (o1.isFolder() && o2.isFolder()) {
				result = 0;
			} else if (o1.isFolder() && !o2.isFolder()) {
				result = -1;
			} else if (o2.isFolder() && !o1.isFolder()) {
				result = 1;
			} else {
				if (!o1.isFolder() && !o2.isFolder()) {
				}
			}
			return result;
		}
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder aDia;
		switch (v.getId()) {
		// The custom action bar layout acts as a close button.
		case R.id.mainLayout:
			finish();
			break;
		case R.id.deleteButton:
			// The edit-mode selection: the Dropbox (type 0) rows of the selected-files table.
			selectedFiles = new ArrayList<SAFile>();
			for (SAFile file : YSApplication.db.getAllSelectedFiles())
				if (file.getType() == 0)
					selectedFiles.add(file);
			for (int i = 0; i < selectedFiles.size(); i++) {
				YSApplication.logmsg(TAG, selectedFiles.get(i).getPath());
			}
			// OK runs DeleteDBFiles on the list just built; Cancel only dismisses.
			aDia = new AlertDialog.Builder(this);
			aDia.setTitle("Delete").setMessage("Are you sure you want to delete " + selectedFiles.size() + " files?")
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeleteDBFiles deleteDBFiles = new DeleteDBFiles();
							deleteDBFiles.execute();
						}
					}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	class DeleteDBFiles extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Each file is deleted on Dropbox, then its type-0 row removed from the
				// selected-files table; the first failure ends the loop with earlier deletions
				// done and later files untouched, and returns false with no toast or reload.
				for (int i = 0; i < selectedFiles.size(); i++) {
					YSApplication.mApi.delete(selectedFiles.get(i).getPath());
					YSApplication.db.deleteSelectedFile(selectedFiles.get(i).getPath(), 0);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success reloads the current folder so deleted rows disappear.
			if (result) {
				YSApplication.showToast(YSDbFilesActivity.this, "Success!");
				GetDBFilesAsync getDBAsync = new GetDBFilesAsync();
				getDBAsync.execute();
			}
		}

	}

	class DownloadFile extends AsyncTask<Void, Void, Boolean> {

		private SAFile item;
		private String filePath;

		public DownloadFile(SAFile clickedFile) {
			this.item = clickedFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progBar.setVisibility(View.VISIBLE);
			progBar2.setVisibility(View.GONE);
			progBar2.setProgress(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Saves into a ShareApp folder on external storage under the Dropbox file's name;
				// mkdirs does nothing when the folder exists.
				File root = new File(Environment.getExternalStorageDirectory() + File.separator + "ShareApp"
						+ File.separator);
				root.mkdirs();
				filePath = Environment.getExternalStorageDirectory() + File.separator + "ShareApp" + File.separator
						+ item.getFileName();
				File fileLocal = new File(filePath);
				// A local file already named so is opened as it is, with no new download.
				if (!fileLocal.exists()) {
					fileLocal.createNewFile();
					FileOutputStream out = new FileOutputStream(fileLocal);
					YSApplication.mApi.getFile(item.getPath(), null, out,
							new ProgressListener() {
								@Override
								public void onProgress(long bytes, long total) {
									if (isCancelled()) {
										throw new UploadIterruptedException("stopped");
									}
									// Long arithmetic before the division: 512 of 2048 bytes gives
									// 51200 / 2048 = 25.
									int progress = (int) (bytes * 100 / total);
									progBar2.setProgress(progress);
								}
							});
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
				// Only the download throws here; its partial file would be reused by the next tap.
				new File(filePath).delete();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progBar.setVisibility(View.INVISIBLE);
			progBar2.setVisibility(View.INVISIBLE);
			if (result) {
				// A name with no dot passes the whole path, which has no extension.
				String url = filePath.substring(Math.max(filePath.lastIndexOf("."), 0));
				// Example: ".../ShareApp/report.pdf" gives url ".pdf", extension "pdf" and, from
				// the map, "application/pdf".
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				File file = new File(filePath);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				if (mimeType == null) {
					intent.setDataAndType(Uri.fromFile(file), "application/*");
				} else {
					intent.setDataAndType(Uri.fromFile(file), mimeType);
				}
				try {
					// With no app for the intent, startActivityForResult throws and a toast is
					// shown instead.
					startActivityForResult(intent, 10);
				} catch (Exception e) {
					Toast.makeText(YSDbFilesActivity.this, "No application found to open this file.", Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
}
