/*
 * Runs on IntentService's single worker thread, handling one intent at a time. onCreate opens the
 * database and a session. onHandleIntent then loops: it takes the oldest waiting upload row, sends
 * it through RestClientV1 with a FileEntity body, and checks whether any upload id now has URLs
 * for all its files, creating its transfer if so. The detail screen's commands reach the running
 * file through the volatile currentId and currentCommand, which FileEntity checks before each
 * chunk. When nothing is left, the service unregisters itself and starts the download service if
 * download rows are waiting.
 */
package com.norrezo.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.norrezo.YSApplication;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.Device;
import com.norrezo.dao.DeviceDao;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.dao.UploadEntryDao;
import com.norrezo.exceptions.UploadIterruptedException;
import com.norrezo.http.RestClientV1;
import com.norrezo.interfaces.IntentUploadUpdateListener;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONObject;

/**
 * Upload queue, the upload half of DownloadIntentService. It takes the waiting type-0 rows
 * (status 0) in order and sends each local file (empty link) to the server's file storage; a
 * Dropbox file already carries its share link. Once every file of an upload id has its URL, it
 * creates the transfer for the Device rows of that upload id and removes the sent rows. While it
 * runs it is YSApplication.intentUploadUpdateListener: commands 0, 1 and 3 resume, pause and
 * cancel a file.
 */
public class UploadIntentService extends IntentService implements IntentUploadUpdateListener {

	/**
	 * Opened in onCreate and closed in onDestroy, so the DAOs work only between those two calls.
	 */
	private SQLiteDatabase db;
	private TransferFilesDao transferFilesDao;
	private DeviceDao deviceDao;
	private UploadEntryDao uploadEntryDao;
	private RestClientV1 mRestClient;
	// Row being sent and the command given for it meanwhile (0 none, 1 pause, 3 cancel).
	private volatile long currentId = -1;
	/**
	 * Both fields are volatile because commands writes them on the screen's thread while the
	 * worker thread and writeTo read them; a currentId of -1 means no file is being sent.
	 */
	private volatile int currentCommand = 0;
	// Upload ids whose transfer was already tried in this run, so a failure is not repeated.
	private List<String> triedUploads;

	/**
	 * IntentService needs this no-argument constructor; the name labels its worker thread.
	 */
	public UploadIntentService() {
		super("UploadIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		// No identity scope: the screens change rows through their own sessions, so every query
		// here reads what is stored.
		DaoSession daoSession = new DaoMaster(db).newSession(IdentityScopeType.None);
		transferFilesDao = daoSession.getTransferFilesDao();
		deviceDao = daoSession.getDeviceDao();
		uploadEntryDao = daoSession.getUploadEntryDao();
		mRestClient = new RestClientV1(this, ((YSApplication) getApplicationContext()).getVersion());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Registered for each intent so that commands from the detail screen reach this instance;
		// it is cleared again at the end.
		YSApplication.intentUploadUpdateListener = this;
		// userData holds the access token that every request below uses, so it is loaded first if
		// it is not set yet.
		if (YSApplication.userData == null)
			YSApplication.initUserData();
		// Created fresh for each intent, so an upload whose transfer failed is tried again on the
		// next start of the service.
		triedUploads = new ArrayList<String>();

		// Uploads whose files all have URLs already (Dropbox files, or a transfer that failed
		// before) go first.
		sendReadyTransfers();
		TransferFiles file;
		// The queue is re-read on every pass, so rows paused, cancelled or added meanwhile are
		// seen. A sent file gets a link, and a failed one gets status 1 or 2, so neither is picked
		// again and the loop ends.
		while ((file = nextWaitingFile()) != null) {
			uploadFile(file);
			// Checked after every file, so a finished upload is sent without waiting for the rest
			// of the queue.
			sendReadyTransfers();
		}

		YSApplication.intentUploadUpdateListener = null;
		// Undoes the onProgressBar(1) that uploadFile set, since no file is being sent any more.
		YSApplication.onProgressBar(0);
		// Downloads accepted while this ran wait for the download service.
		if (YSApplication.intentUpdateListener == null && transferFilesDao.queryBuilder()
				.where(TransferFilesDao.Properties.Type.eq(1), TransferFilesDao.Properties.Status.eq(0)).count() > 0) {
			// A null intentUpdateListener is taken to mean the download service is not running, so
			// the service is started only in that case.
			startService(new Intent(this, DownloadIntentService.class));
		}
	}

	private TransferFiles nextWaitingFile() {
		// Oldest first by id. Link.eq("") leaves out files that already have a URL, such as shared
		// links or files sent before a failed transfer. limit 1 is enough because the list is
		// re-read on every turn.
		List<TransferFiles> list = transferFilesDao.queryBuilder()
				.where(TransferFilesDao.Properties.Type.eq(0), TransferFilesDao.Properties.Status.eq(0),
						TransferFilesDao.Properties.Link.eq(""))
				.orderAsc(TransferFilesDao.Properties.Id).limit(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Sends one file. Success stores its URL as the link with progress 100; a pause keeps it
	 * with status 1, a cancel deletes it, any failure gives status 2 (Retry on the detail screen).
	 */
	private void uploadFile(TransferFiles file) {
		// Set before the request so that any command given from now on targets this file.
		// currentCommand is reset so that a command meant for an earlier file does not stop this
		// one.
		currentId = file.getId();
		currentCommand = 0;
		YSApplication.onProgressBar(1);
		// Reports 0 so the screen shows the file as started before the first chunk goes out.
		report(file, 0);
		String url = null;
		try {
			String reply = mRestClient.uploadFile(YSApplication.userData.getAccessToken(),
					file.getFilename(), new FileEntity(new File(file.getPath()), file));
			// The reply must be JSON with a "url". An error body such as {"message": ...} has
			// none, so getString throws and url stays null.
			url = new JSONObject(reply).getString("url");
		} catch (Exception e) {
			// Every failure ends here, including UploadIterruptedException from a pause or cancel;
			// the code below uses the command to decide what happens to the row.
			YSApplication.logmsg("UPLOAD", file.getPath() + ": " + e);
		}
		// Cleared before the command is acted on, so commands from now on change the stored row
		// rather than this transfer.
		currentId = -1;
		// A cancel wins even if the upload already succeeded: the row is removed, and so is the
		// upload if this was its last file.
		if (currentCommand == 3) {
			transferFilesDao.delete(file);
			removeIfEmpty(file.getUploadId());
			// 100 clears the shared progress info and tells listeners this file is finished.
			report(file, 100);
			return;
		}
		if (url != null) {
			// A non-empty link takes the row out of nextWaitingFile and lets isReady count it.
			file.setLink(url);
			file.setProgress(100);
			transferFilesDao.update(file);
			report(file, 100);
			return;
		}
		// A pause keeps status 1 so a later resume can set 0 again; anything else, including a
		// failed request, gets 2.
		file.setStatus(currentCommand == 1 ? 1 : 2);
		transferFilesDao.update(file);
		// Clears the shared progress the way report(…, 100) would, without telling listeners that
		// the file finished.
		YSApplication.upInfo.name = "";
		YSApplication.upInfo.progress = 0;
	}

	private void report(TransferFiles file, int progress) {
		// At 100 the name is cleared and progress reset to 0, so the shared info shows no file in
		// progress; listeners still receive 100.
		YSApplication.upInfo.name = progress == 100 ? "" : file.getPath();
		YSApplication.upInfo.progress = progress == 100 ? 0 : progress;
		YSApplication.onUploadUpdateListener(progress, file.getPath());
	}

	private void sendReadyTransfers() {
		// Includes paused and failed rows too, because any file of an upload that has no link yet
		// holds the whole upload back.
		List<TransferFiles> rows = transferFilesDao.queryBuilder()
				.where(TransferFilesDao.Properties.Type.eq(0)).list();
		for (TransferFiles row : rows) {
			String uploadId = row.getUploadId();
			// triedUploads also stops one upload id from being sent once per row. With three files
			// of one id, the first row sends it and the other two are skipped.
			if (!triedUploads.contains(uploadId) && isReady(rows, uploadId)) {
				triedUploads.add(uploadId);
				sendTransfer(uploadId, rows);
			}
		}
	}

	/**
	 * An upload is ready when no row with its id has an empty link; rows with other ids are
	 * ignored.
	 */
	private boolean isReady(List<TransferFiles> rows, String uploadId) {
		for (TransferFiles row : rows) {
			if (row.getUploadId().equals(uploadId) && row.getLink().equals(""))
				return false;
		}
		return true;
	}

	/**
	 * Creates the transfer: files_attributes {"0": {"metadata": "name;size", "size", "url"}, ...}
	 * as the receiver's accept path reads them, recipients {"0": {"device_id"}, ...}. A reply
	 * without an "id" keeps the rows for the next run.
	 */
	private void sendTransfer(String uploadId, List<TransferFiles> rows) {
		try {
			// Collects exactly the rows that went into the request, so only those are deleted on
			// success.
			List<TransferFiles> sent = new ArrayList<TransferFiles>();
			JSONObject files = new JSONObject();
			for (TransferFiles row : rows) {
				if (row.getUploadId().equals(uploadId)) {
					JSONObject file = new JSONObject();
					// For example, a file "a.jpg" with size "2048" gives metadata "a.jpg;2048",
					// size 2048 and its URL.
					file.put("metadata", row.getFilename() + ";" + row.getSize());
					// A size that is not a whole number throws here; the catch below then leaves
					// the rows in place.
					file.put("size", Long.parseLong(row.getSize()));
					file.put("url", row.getLink());
					// The keys "0", "1", … follow the order of the matching rows, counted by
					// sent.size().
					files.put("" + sent.size(), file);
					sent.add(row);
				}
			}
			// The recipients are the Device rows stored under this upload id; if there are none,
			// an empty recipients object is sent.
			List<Device> devices = deviceDao.queryBuilder()
					.where(DeviceDao.Properties.UploadID.eq(uploadId)).list();
			JSONObject recipients = new JSONObject();
			for (int i = 0; i < devices.size(); i++) {
				JSONObject recipient = new JSONObject();
				recipient.put("device_id", devices.get(i).getDeviceId());
				recipients.put("" + i, recipient);
			}
			String reply = mRestClient.createTransfer(YSApplication.userData.getAccessToken(), files, recipients);
			YSApplication.logmsg("UPLOAD_TRANSFER", reply);
			// Only a reply with an "id" counts as created. Any other body, such as an error
			// message, leaves the rows in place, and triedUploads stops a retry in this run.
			if (!new JSONObject(reply).has("id"))
				return;
			// Deleted in one transaction, so either all of the upload's files are removed or none
			// are.
			transferFilesDao.deleteInTx(sent);
			removeIfEmpty(uploadId);
			YSApplication.onCompleteTransfer(0);
		} catch (Exception e) {
			YSApplication.logmsg("UPLOAD_TRANSFER", uploadId + ": " + e);
		}
	}

	/**
	 * With no file of the upload left, its recipients and its entry go too.
	 */
	private void removeIfEmpty(String uploadId) {
		// Any upload row of this id that is still left, even a paused or failed one, keeps its
		// Device rows and entry.
		if (transferFilesDao.queryBuilder().where(TransferFilesDao.Properties.Type.eq(0),
				TransferFilesDao.Properties.UploadId.eq(uploadId)).count() > 0)
			return;
		// Deleting without detaching is enough because this session has no identity scope holding
		// entities.
		deviceDao.queryBuilder().where(DeviceDao.Properties.UploadID.eq(uploadId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		uploadEntryDao.queryBuilder().where(UploadEntryDao.Properties.Uuid.eq(uploadId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
	}

	/**
	 * 0 resumes, 1 pauses, 3 cancels a file; the file being sent stops at its next chunk.
	 * Called on the detail screen's thread.
	 */
	@Override
	public void commands(int command, TransferFiles transfer) {
		// For the file being sent, only the command is recorded: writeTo throws at its next chunk
		// and uploadFile applies it, and a 0 withdraws a pause that has not been seen yet. Other
		// files are changed in the database directly.
		if (transfer.getId() == currentId) {
			currentCommand = command;
			return;
		}
		// Reloaded by id so the stored row is changed, not the screen's copy; a row that was
		// deleted meanwhile is ignored.
		TransferFiles row = transferFilesDao.load(transfer.getId());
		if (row == null)
			return;
		if (command == 3) {
			transferFilesDao.delete(row);
			removeIfEmpty(row.getUploadId());
		} else {
			// The command number becomes the status: 0 puts the file back in the queue for
			// nextWaitingFile, and 1 keeps it paused.
			row.setStatus(command);
			transferFilesDao.update(row);
		}
	}

	/**
	 * The file as the raw request body, reporting progress per chunk (99 at most: 100 only once
	 * the server holds the file) and stopping when the file is paused or cancelled.
	 */
	private class FileEntity extends AbstractHttpEntity {
		private final File mSource;
		private final TransferFiles mFile;

		FileEntity(File source, TransferFiles file) {
			mSource = source;
			mFile = file;
		}

		@Override
		public boolean isRepeatable() {
			// The stream is read only once while sending; a file that is resumed is sent again
			// with a new entity from uploadFile.
			return false;
		}

		@Override
		public long getContentLength() {
			// A known length lets the client send a Content-Length header instead of using chunked
			// encoding.
			return mSource.length();
		}

		@Override
		public InputStream getContent() throws IOException {
			return new FileInputStream(mSource);
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			InputStream in = new FileInputStream(mSource);
			try {
				byte[] buffer = new byte[64 * 1024];
				// Taking the max with 1 avoids dividing by zero; an empty file never enters the
				// loop, so it reports no progress here.
				long total = Math.max(1, mSource.length());
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked before each write, so a command stops the upload within one 64 KiB
					// chunk; the exception ends up in uploadFile's catch.
					if (currentCommand != 0)
						throw new UploadIterruptedException(currentCommand == 3 ? "cancelled" : "paused");
					out.write(buffer, 0, n);
					sent += n;
					// For example, 3 MB sent of 10 MB gives 3·99/10 = 29. The last chunk gives 99,
					// never 100.
					int progress = (int) (sent * 99 / total);
					// Reports only when the whole percent changes, so even a large file sends at
					// most about 100 updates.
					if (progress != mFile.getProgress()) {
						mFile.setProgress(progress);
						report(mFile, progress);
					}
				}
				out.flush();
			} finally {
				in.close();
			}
		}
	}
}
