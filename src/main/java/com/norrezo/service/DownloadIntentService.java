/*
 * Downloads the incoming transfers stored in transferfiles-db (rows with Type 1 and status 0) one
 * file at a time, splitting files above 10 MiB into ranged HTTP requests. onHandleIntent loads the
 * rows into a queue; initDownload computes byte ranges for the head file and starts up to three
 * DownloadFile tasks, and each finished task starts the next pending range and counts itself done.
 * When the count reaches the part total, ConcatFiles joins the part files into the folder chosen
 * by findPath, or a single-part file is finalised in place. Every ending removes the head and
 * calls initDownload(0) again; on an empty queue the listeners are cleared and UploadIntentService
 * is started if upload rows with status 0 exist. onPause, onCancel and onAcceptTransfer, reached
 * through the listeners set in onCreate, edit the same queue, parallel lists and DAO fields.
 */
package com.norrezo.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.crashlytics.android.Crashlytics;
import com.norrezo.YSApplication;
import com.norrezo.classes.DownloadInfo;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.classes.YSUser;
import com.norrezo.classes.YooFileDownload;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.interfaces.AddTransferListener;
import com.norrezo.interfaces.IntentUpdateListener;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint({"SdCardPath", "NewApi"})
@SuppressWarnings("deprecation")
public class DownloadIntentService extends IntentService implements
IntentUpdateListener, AddTransferListener {

	
	private static final int SECOND_IN_MILLIS = 1000;
	// Two minutes: 2 × 60 × 1000 = 120,000 ms.
	public static final int CONNECTION_TIMEOUT = 2 * 60 * SECOND_IN_MILLIS;
	
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private SQLiteDatabase db;
	// Reassigned each time onHandleIntent, onAcceptTransfer or hasUploadFiles reopens
	// transferfiles-db, so later updates and deletes go through the most recent session.
	private TransferFilesDao transferFilesDao;
	
	// Shared by the service methods and the tasks; each use rebuilds it with queryBuilder() before
	// adding conditions, because where() adds to the conditions already set on a builder.
	private QueryBuilder<TransferFiles> qb;
	// Incoming rows (Type 1) from the last load; the tasks look up a file's link and row here by
	// matching getFilename() to the queue entry's UUID.
	private List<TransferFiles> listTransfer;
	
	// The download queue. Index 0 is the file being fetched; a finish, failure, pause or cancel
	// removes its entry, and the next file is always started from index 0.
	private List<YooFileDownload> downloadList;
	private int downloadStarted;
	
	// Total byte size per queue entry; removed together with downloadList so index 0 stays the
	// head file's size, which is the divisor for progress.
	private List<Long> totalSizeList; 
	// Number of parts initDownload chose for each entry; 0 means none is set. A value above 1
	// sends DownloadFile output to temp part files, and onPostExecute compares it with
	// counterList.
	private List<Integer> partNumberList;
	// Finished parts per entry, raised by one in each successful onPostExecute; when it equals the
	// part count the file is complete.
	private List<Integer> counterList;
	// Ranges of the head file not yet handed to a task; initDownload replaces it for each file,
	// and each start takes and removes its first element, so parts start in ascending order.
	private List<DownloadInfo> partsInfoList;
	private List<List<DownloadInfo>> stackDownloadList;
	private List<Boolean> pauseList;
	
	private List<Boolean> cancelList;
	
	// Every task started since onHandleIntent; pause and cancel of the head call cancel(true) on
	// all of them, which has no effect on tasks that have already ended.
	private List<DownloadFile> downloadTaskList;
	
	private List<Integer> stackList;
	// Time in ms of the last progress write to the database and UI, shared by all part tasks so
	// the 650 ms spacing applies to the file as a whole.
	private long lastUpdate = 0L;
	// At most three part tasks are started at once; each later part starts only when a running one
	// finishes.
	private final int NR_PARTS_PARALEL = 3;
	
	// The "(k)" suffix last chosen to avoid overwriting an existing file, e.g. "(2)".
	private String fileNumberString = "";
	// Keeps UploadIntentService from being started more than once within one onHandleIntent run;
	// reset at the start of that run.
	private boolean uploadStarted = false;
	private final String TAG = "INTENT_SERVICE";
	
	
	public DownloadIntentService() {
		super("DownloadIntentService");
	}

	// Registers the service in YSApplication's static listener fields, so pause, cancel, accept
	// and network events raised elsewhere arrive here; the fields are set to null again when the
	// queue runs empty.
	@Override
	public void onCreate() {
		super.onCreate();
		YSApplication.logmsg("INTENT_UPDATE", "not null");
		YSApplication.intentUpdateListener = this;
		
		YSApplication.addTransferListener = this;
		
	}
	

	// Runs on the IntentService worker thread and returns as soon as the first parts are started;
	// the rest of the work continues in the tasks' callbacks. It opens the database, loads every
	// Type 1 row and queues those with status 0 in the order the query returns them.
	@Override
	protected void onHandleIntent(Intent intent) {
		uploadStarted = false;
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		transferFilesDao = daoSession.getTransferFilesDao();
		qb = transferFilesDao.queryBuilder();
		// Type 1 rows are the incoming transfers; hasUploadFiles looks at Type 0 rows instead.
		qb.where(TransferFilesDao.Properties.Type.eq(1));
		
		listTransfer = qb.list();
		
		downloadList = new ArrayList<YooFileDownload>();
		totalSizeList = new ArrayList<Long>();
		counterList = new ArrayList<Integer>();
		stackDownloadList = new ArrayList<List<DownloadInfo>>();
		pauseList = new ArrayList<Boolean>();
		partNumberList = new ArrayList<Integer>();
		stackList = new ArrayList<Integer>();
		cancelList = new ArrayList<Boolean>();
		
		if(YSApplication.db == null) {
			YSApplication.db = new DatabaseHandler(getApplicationContext());
		}
		
		downloadList = new ArrayList<YooFileDownload>();

		// Long.parseLong throws NumberFormatException when a row's size text is not a whole
		// number, which ends onHandleIntent.
		for (int i = 0; i < listTransfer.size(); i++) {
			if (listTransfer.get(i).getStatus() == 0) {
				YooFileDownload fileDownload = new YooFileDownload(0,
						listTransfer.get(i).getFilename(), Long
						.parseLong(listTransfer.get(i).getSize()), 0);

				downloadList.add(fileDownload);
			}

		}
		

		// One entry per queued file in every parallel list, so index i in each list refers to
		// downloadList.get(i).
		for (int i = 0; i < downloadList.size(); i++) {
			totalSizeList.add(downloadList.get(i).getTotalSize());
			counterList.add(0);
			pauseList.add(false);
			partNumberList.add(0);
			cancelList.add(false);
		}

		for (int i = 0; i < downloadList.size(); i++) {
			Log.d("DWN", downloadList.get(i).getUUID());
		}
		
		
		// With nothing to download the method ends without starting any task or the upload
		// service.
		if (downloadList.size() > 0) {
			downloadTaskList = new ArrayList<DownloadFile>();
			initDownload(0);
		}
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		YSApplication.logmsg("SERVICE", "intent download destroy");
	}

	
	
	// Plans and starts the download of the queue entry at position, which every call site passes
	// as 0. Online, it chooses the part count, builds inclusive byte ranges, credits bytes already
	// stored in part files and launches up to NR_PARTS_PARALEL tasks. Offline, it pauses the file
	// with status 2, deletes its temp parts and moves on.
	private void initDownload(int position) {
		if (YSApplication.isOnline()) {
			// 5242880 bytes is 5 MiB per part. The first part holds one byte more, so a remainder
			// above that byte adds one more part, but only in the split branch below.
			int parts = (int) (downloadList.get(position).getTotalSize() / 5242880L);
			int subPart = 0;
			if (downloadList.get(position).getTotalSize() % 5242880L > 1) {
				subPart = 1;
			}
			// The link is looked up by the UUID of the position-0 entry, which is the entry being
			// planned in every call.
			String urlString = "";

			for (int i = 0; i < listTransfer.size(); i++) {
				if (listTransfer.get(i).getFilename()
						.equals(downloadList.get(0).getUUID())) {
					urlString = listTransfer.get(i).getLink();
					break;
				}
			}
			
			YSApplication.logmsg("URL", urlString);
			
			// Only files above 10,485,760 bytes (10 MiB) whose link has no "db.tt" are split;
			// 12,000,000 bytes gives 3 parts, while 8,000,000 bytes or any "db.tt" link gives one
			// range over the whole file.
			if (downloadList.get(position).getTotalSize() > 10485760 && !urlString.contains("db.tt")) {
				YSApplication.onViewUpdate(downloadList.get(0).getUUID());
				YSApplication.SavePreferences("file", downloadList.get(0)
						.getUUID());
				parts += subPart;
			} else {
				parts = 1;
				if (parts == 0 && subPart == 0) {
					parts = 0;
				}
			}
			Log.d("PARTS", "TOTAL PARTS: " + parts);
			fileNumberString = "";

			
			
			// Both branches leave a new list of zeros, one per queued file, so progress counted
			// for earlier files is dropped before the head's stored bytes are added below.
			if (YSApplication.downloadSizeList == null) {
				YSApplication.downloadSizeList = new ArrayList<Long>();
				for (int i = 0; i < downloadList.size(); i++) {
					YSApplication.downloadSizeList.add((long) 0);
				}
			}
			else {
				YSApplication.downloadSizeList = new ArrayList<Long>();
				for (int i = 0; i < downloadList.size(); i++) {
					YSApplication.downloadSizeList.add((long) 0);
				}
			}

			if (parts == 0) {
				
				downloadList.remove(0);
				totalSizeList.remove(0);
				YSApplication.downloadSizeList.set(0, (long) 0);
				
				if (downloadList.size() > 0) {
					initDownload(0);
				}

				else {
					YSApplication.logmsg("INTENT_UPDATE", "null");
					YSApplication.intentUpdateListener = null;
					YSApplication.addTransferListener = null;
					
					YSApplication.onProgressBar(0);
					
					
					if(hasUploadFiles()) {
						if(uploadStarted == false) {
							uploadStarted = true;
							Intent intentUpload = new Intent(this, UploadIntentService.class);
							startService(intentUpload);
						}
						
						
					}
					
					
				}

				return;
			} else { //PARTS >0
				YSApplication.SavePreferences("download", "0");
			}

			for (int i = 0; i < totalSizeList.size(); i++) {
				YSApplication.logmsg("TOTAL_SIZE", "" + totalSizeList.get(i));
			}

			// Stored before any task starts, because DownloadFile reads it to choose between a
			// part file and the final destination.
			partNumberList.set(position, parts);
			partsInfoList = new ArrayList<DownloadInfo>();

			// Builds inclusive byte ranges for the Range header. For a 12,000,000-byte file, parts
			// = 2 + 1 = 3, giving 0–5242880, 5242881–10485760 and 10485761–11999999. With a single
			// part, the range runs from 0 to the last byte.
			for (int i = 0; i < parts; i++) {
				DownloadInfo info = new DownloadInfo();

				info.setKey(downloadList.get(position).getUUID());
				if (parts != 1) {
					if (i == 0) {
						info.setStartRange(0);
						info.setStopRange(5242880L);
					} else if (i == parts - 1) {
						info.setStartRange(i * 5242880L + 1);
						info.setStopRange(downloadList.get(position)
								.getTotalSize() - 1);
					} else {
						info.setStartRange(i * 5242880L + 1);
						info.setStopRange((i + 1) * 5242880L);
					}

				} else {
					info.setStartRange(0);
					info.setStopRange(downloadList.get(position).getTotalSize() - 1);
				}

				info.setPartNumber(i);
				partsInfoList.add(info);

			}
			
			// Adds up the lengths of the part files already on disk so progress resumes where an
			// earlier run stopped; File.length() gives 0 for a file that does not exist. For the
			// 12,000,000-byte example with part0 complete and part1 holding 1,000,000 bytes,
			// downloaded is 5,242,881 + 1,000,000 = 6,242,881.
			long downloaded = 0;
			
			for(int i=0; i<partsInfoList.size();i++)
			{
				File test = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"+partsInfoList.get(i).getKey()+"/"+partsInfoList.get(i).getKey()+"."+"part"+partsInfoList.get(i).getPartNumber());
					if(test.length()!=(partsInfoList.get(i).getStopRange() - partsInfoList.get(i).getStartRange() +1)) {
						downloaded += test.length();		
					}
					else {
						downloaded+= test.length();	
					}
			}
			
			YSApplication.downloadSizeList.set(0, downloaded);
			stackDownloadList.add(partsInfoList);

			// STACK
			int initialSize = partsInfoList.size();
			// Starts min(3, parts) tasks, so a one-part file starts a single task.
			for (int i = 0; i < NR_PARTS_PARALEL; i++) {
				if (i < initialSize) {

					try {

						Log.d("PART", "" + i + " - "
								+ partsInfoList.get(0).getStartRange() + ":"
								+ partsInfoList.get(0).getStopRange());

						DownloadFile dwnFile = new DownloadFile(position);

						downloadTaskList.add(dwnFile);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							dwnFile.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									partsInfoList.get(0));
						} else {
							dwnFile.execute(partsInfoList.get(0));
						}
						
						// Removed only after the task has been started with it, so the next
						// onPostExecute picks up the following range.
						partsInfoList.remove(0);

					} catch (Exception e) {
						return;
					}

				}

			}

		}
		else {
			
			
			// A fresh TransferFiles is used when no row matches the head UUID.
			TransferFiles transferFile = new TransferFiles();
			
			for(int i =0; i < listTransfer.size();i++)
			{
				if (listTransfer.get(i).getFilename()
						.equals(downloadList.get(position).getUUID())) {
					transferFile = listTransfer.get(i);
					break;
				}
			}
			

			
			// onPause with status 2 records the pause in the database and removes the entry from
			// the queue and its lists when the row's status was 0.
			onPause(2, transferFile);
			
			
			this.stopSelf();
			YSApplication.intentUpdateListener = null;
			
			
			
			
			try {

				File tempDir = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/NorreZo/temp/");
				File deleteMatchingFile = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/NorreZo/temp/"
						+ transferFile.getFilename());
				// The directory is deleted only when the name resolves inside the temp directory;
				// a name containing ".." that leads outside is left alone.
				if (isInside(tempDir, deleteMatchingFile)) {
					FileUtils.deleteDirectory(deleteMatchingFile);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		
			if (downloadList.size() > 0) {

				initDownload(0);
				
			} else {	
				stopSelf();
				YSApplication.logmsg("INTENT_UPDATE", "null");
				
				YSApplication.intentUpdateListener = null;
				YSApplication.addTransferListener = null;
				
				YSApplication.onProgressBar(0);
				
				
				
				if(hasUploadFiles()) {
					if(uploadStarted == false) {
						uploadStarted = true;
						Intent intentUpload = new Intent(this, UploadIntentService.class);
						startService(intentUpload);
					}
					
					
				}
				
				
			}
			
		}

	}

	// Chooses and creates the destination folder for the head entry, whose row is found by
	// filename and size. The sender id picks the folder: "My Devices/" for -10 or for a type-0
	// device with that id, otherwise "First Last/" from the contacts, or the sender's phone
	// number. The returned path ends in "/".
	public String  findPath(final Context context) {
		
		qb = transferFilesDao.queryBuilder();
		qb.where(TransferFilesDao.Properties.Filename.eq(
				downloadList.get(0).getUUID()),
				TransferFilesDao.Properties.Size.eq(
						downloadList.get(0).getTotalSize()));
		
		
		List<TransferFiles> resultList = qb.list();
		
		// -1 stays when no row matches, and is then looked up like any other sender id.
		int senderId = -1;
		if (resultList.size() > 0) {
			senderId = resultList.get(0).getSenderId();
		}
		
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/NorreZo/";

		path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/NorreZo/";
		File f;
		if (senderId == -10) {
			path+="My Devices/";
			f = new File(path);
			f.mkdirs();
			return path;

		} else {
			if (YSApplication.db == null) {
				YSApplication.db = new DatabaseHandler(context.getApplicationContext());
			}

			boolean isMyDevice = false;

			// A type-0 device whose id equals senderId sends the file to "My Devices/".
			List<YSUser> deviceList = YSApplication.db.getDevicesForType(0);

			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).getDeviceId() == senderId) {
					path += "My Devices/";
					isMyDevice = true;
					break;
				}
			}

			if(!isMyDevice) {

				// Otherwise the sender id is mapped to an internal contact id; with no contact,
				// the transfer's sender phone names the folder, and with neither the path stays at
				// the base folder.
				int userInternalId = YSApplication.db.getDeviceInternalContactId(senderId);

				YSContacts contact = YSApplication.db
						.getContactForInternalContactId(userInternalId);
				if (contact != null) {
					path += contact.getFirstName() + " "
							+ contact.getLastName();
				} else {
					YSTransferInfo transferInfo = YSApplication.db
							.getTransferForSenderId(senderId);
					if(transferInfo!= null) {
						path += transferInfo.getSenderPhone();	
					}
				}
				// Drops one trailing space, e.g. first name "Ann" and an empty last name give "Ann
				// " and then "Ann/".
				if(path.charAt(path.length()-1) == ' ')
				{
					path = path.substring(0,path.length()-1);
				}
				path+="/";
				
				
			}
			// mkdirs creates every missing parent folder; its false result for an existing folder
			// is ignored.
			f = new File(path);
			f.mkdirs();
			return path;
		}


	}

	// True only when file's canonical path starts with baseDir's canonical path plus a separator.
	// Canonical paths resolve ".", ".." and symbolic links, so ".../temp/../x" fails; the
	// separator keeps ".../temp2" from matching ".../temp", and baseDir itself also fails.
	private static boolean isInside(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	// Appends the whole of sourceFile to out in 8 KiB chunks, then closes both streams and deletes
	// sourceFile. Since out is closed here, each call needs its own stream. If a read or write
	// throws, the source part stays on disk.
	public static void concatFile(final File sourceFile, OutputStream out, int i, int pos) throws IOException {
		byte[] buf = new byte[8192];
		Log.d("PART LENGHT", sourceFile.length()+"");
		InputStream in = new FileInputStream(sourceFile);
		while (true) {
			final int count = in.read(buf);
			if (count < 0)
				break;
			out.write(buf, 0, count);
			out.flush();
		}
		in.close();
		out.close();

		sourceFile.delete();
	}
	
	// Called with actionId 2 from initDownload and from failed tasks, and as a listener callback.
	// A row with status 0 is paused: the status is saved, the entry leaves the queue (the head's
	// tasks are cancelled first) and the next file starts or the queue's end is handled. Any other
	// status resumes: the row is saved with actionId and appended to listTransfer and the queue's
	// lists. Exceptions are swallowed.
	@Override
	public void onPause(int actionId, TransferFiles transferFile) {
		
		Log.d("IntentDownload", "pause");
		
		try{
			if (transferFile.getStatus() == 0) {
				YSApplication.logmsg("FILE_STATUS", ""+transferFile.getStatus());
				transferFile.setStatus(actionId);
				transferFilesDao.update(transferFile);
	
				
				
				for (int i = 0; i < downloadList.size(); i++) {
					
					if (downloadList.get(i).getUUID().equals(transferFile.getFilename())) {
						
						
						// Only the head has running tasks, so only its removal cancels them.
						if(i == 0)
						{
							for(int t=0;t<downloadTaskList.size();t++)
							{
								downloadTaskList.get(t).cancel(true);
							}
						}
						
						downloadList.remove(i);
						cancelList.set(i, true);
						partNumberList.set(i, 0);
						totalSizeList.remove(i);
						counterList.set(0, 0);
						YSApplication.downloadSizeList.set(i, (long) 0);
						break;
					}
				}
				
				// Runs for the new head whenever entries remain, whether or not the removed entry
				// was the head.
				if (downloadList.size() > 0) {
					
						initDownload(0);
					
				} else {
					
					
					YSApplication.intentUpdateListener = null;
					YSApplication.addTransferListener = null;
					
					YSApplication.onProgressBar(0);
					
					
					if(hasUploadFiles()) {
						if(uploadStarted == false) {
							uploadStarted = true;
							Intent intentUpload = new Intent(this, UploadIntentService.class);
							startService(intentUpload);
						}
						
						
					}

				}

			} else {
				// Resuming: the row gets the new status and goes to the end of the queue; no
				// download is started here.
				YSApplication.logmsg("FILE_STATUS", ""+transferFile.getStatus());
				transferFile.setStatus(actionId);
				transferFilesDao.update(transferFile);

				listTransfer.add(transferFile);
				YooFileDownload fileDownload = new YooFileDownload(0,
						transferFile.getFilename(), Long
								.parseLong(transferFile.getSize()), 0);
				
				downloadList.add(fileDownload);
				totalSizeList.add(Long.parseLong(transferFile.getSize()));
				counterList.add(0);
				pauseList.add(false);
				partNumberList.add(0);
				cancelList.add(false);

				
			}
		
		// Logs each row's filename and status after the change.
		qb = transferFilesDao.queryBuilder();
		List<TransferFiles> list = qb.list();
		
		for(int i=0; i< list.size(); i++)
		{
			YSApplication.logmsg("FILE_STATUS", list.get(i).getFilename() + " - " + list.get(i).getStatus() );
		}
		}catch(Exception e){}
		
		
		
	}



	// Removes a file's transfer for good: cancels the head's tasks when it is the head, deletes
	// its temp directory and its database row, and drops it from the queue. Only cancelling the
	// head starts the next download or ends the queue; cancelling a waiting file leaves the
	// current download running.
	@Override
	public void onCancel(int actionId, TransferFiles transferFile) {
		boolean currentDownload = false;
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getUUID()
					.equals(transferFile.getFilename())) {

				YSApplication.logmsg(
						"CANCEL_BUTTON",
						transferFile.getFilename() + " "
								+ transferFile.getSize() + " " + i);
				
				if (i == 0) {
					
					for(int t=0;t<downloadTaskList.size();t++)
					{
						downloadTaskList.get(t).cancel(true);
					}
					currentDownload = true;

				}

				try{
					
					// A name resolving outside the temp directory raises an IOException that is
					// logged like a failed delete, and the row is still deleted.
					File tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"+downloadList.get(i).getUUID());
					if (!isInside(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"), tempFile)) {
						throw new IOException("Invalid file name: " + downloadList.get(i).getUUID());
					}
					FileUtils.deleteDirectory(tempFile);	
				}
				catch(Exception e)
				{
					Crashlytics.logException(e);
					e.printStackTrace();
				}
				
				
				downloadList.remove(i);
				cancelList.set(i, true);
				partNumberList.set(i, 0);
				totalSizeList.remove(i);
				counterList.set(i, 0);

				YSApplication.downloadSizeList.set(i, (long) 0);

				transferFilesDao.delete(transferFile);

				break;
			}
		}

		if(currentDownload)
		{
			if (downloadList.size() > 0) {
				
					initDownload(0);
				

			} else {
				YSApplication.intentUpdateListener = null;
				YSApplication.addTransferListener = null;
				
				YSApplication.onProgressBar(0);
							
				if(hasUploadFiles()) {
					if(uploadStarted == false) {
						uploadStarted = true;
						Intent intentUpload = new Intent(this, UploadIntentService.class);
						startService(intentUpload);
					}
					
					
				}


				
			}	
		}
		

	}

	// Only logs: 1 is logged as connected, any other value as disconnected.
	@Override
	public void onNetworkChanged(int actionId) {
		if (actionId == 1) {
			Log.d("network", "connected");
		} else {
			Log.d("network", "disconnected");
		}
	}
	// Reopens the database and reloads the Type 1 rows, appending each status-0 file whose
	// filename is not already queued, so a second accept does not queue a file twice. It starts no
	// download.
	@Override
	public void onAcceptTransfer(int actionId) {

		List<TransferFiles> list = new ArrayList<TransferFiles>();
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		transferFilesDao = daoSession.getTransferFilesDao();
		qb = transferFilesDao.queryBuilder();
		qb.where(TransferFilesDao.Properties.Type.eq(1));
		list = qb.list();
		listTransfer = list;

		for (int i = 0; i < listTransfer.size(); i++) {
			if (listTransfer.get(i).getStatus() == 0) {
				YooFileDownload fileDownload = new YooFileDownload(0,
						listTransfer.get(i).getFilename(), Long
								.parseLong(listTransfer.get(i).getSize()), 0);

				boolean alreadyInList = false;
				for (int k = 0; k < downloadList.size(); k++) {

					if(fileDownload.getUUID().equals(downloadList.get(k).getUUID()))
					{
						alreadyInList = true;
						break;
					}		
				}

				if (!alreadyInList) {
					downloadList.add(fileDownload);
					totalSizeList.add(fileDownload.getTotalSize());
					counterList.add(0);
					pauseList.add(false);
					partNumberList.add(0);
					cancelList.add(false);

				}

			}

		}


		for (int i = 0; i < downloadList.size(); i++) {
			totalSizeList.add(downloadList.get(i).getTotalSize());
			counterList.add(0);
			pauseList.add(false);
			partNumberList.add(0);
			cancelList.add(false);

		}
		
		
		
	}
	
	
	// Returns true when any upload row (Type 0) has status 0. It reopens the database and
	// reassigns the shared db, daoSession, transferFilesDao and qb fields, which later queries and
	// updates then use.
	public boolean hasUploadFiles() {
		
		boolean hasUpload = false;
		
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
				getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		transferFilesDao = daoSession.getTransferFilesDao();
		qb = transferFilesDao.queryBuilder();
		qb.where(TransferFilesDao.Properties.Type.eq(0));
		
		List<TransferFiles> listTransfer = qb.list();
		
		if(listTransfer !=null && listTransfer.size()>0) {
			for (int i = 0; i < listTransfer.size(); i++) {
				if (listTransfer.get(i).getStatus() == 0) {
					return true;
				}
			}
		}
		return hasUpload;
	}
	
	
	// Downloads one byte range, given as its single DownloadInfo parameter, and returns "" on
	// success or null on failure. Progress is published per chunk; onPostExecute starts the next
	// range and tracks when the file is complete.
	private class DownloadFile extends AsyncTask<DownloadInfo, Long, String> {

		/**
		 * Queue index of the file; every task is created with 0.
		 */
		private int position;
		private boolean noCounterIncrease;
		private DownloadInfo dwnInfo;
		private String urlString = "";
		/**
		 * Final path of a single-part download, passed to the media scanner once the file
		 * completes.
		 */
		private String fileToSync;
		private String localPath;
		

		public DownloadFile(int position) {
			this.position = position;
		}

		// The queue is changed on the main thread, as its other changes are. A part cancelled
		// meanwhile, because its file already failed or was cancelled, leaves it as it is.
		private void pauseOnMainThread(final TransferFiles failedFile) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (!isCancelled()) {
						onPause(2, failedFile);
					}
				}
			});
		}

		/**
		 * Resumable fetch of one range: a part file already as long as its range is skipped,
		 * otherwise the request starts after the bytes already stored. A short link is resolved
		 * first, and the response is appended to the part file or the final file. Any exception
		 * asks the main thread to pause the file, deletes its temp directory and returns null.
		 */
		@Override
		protected String doInBackground(DownloadInfo... params) {
			int i;
			try {
				Log.i("", "In doin bggggggggggggg");
				dwnInfo = params[0];
				noCounterIncrease = false;

				for (i = 0; i < listTransfer.size(); i++) {
					if (listTransfer.get(i).getFilename()
							.equals(dwnInfo.getKey())) {

						urlString = listTransfer.get(i).getLink();
						
						
						break;
					}
				}
				

				File test = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"+dwnInfo.getKey()+"/"+dwnInfo.getKey()+"."+"part"+dwnInfo.getPartNumber());
					// A part file whose length equals stop − start + 1 is complete; the task
					// returns "" without a request, so it still counts as finished.
					if(test.length()!=(dwnInfo.getStopRange() - dwnInfo.getStartRange() +1)) {

				
				// Resolve the short link to its redirect target, retrying on failure
				for(int tt = 0; tt < 4; tt ++) {
					try {
						if (urlString.contains("db.tt")) {
							URL shortUrl = new URL(urlString);
							HttpURLConnection ucon = (HttpURLConnection) shortUrl
									.openConnection();
							ucon.setInstanceFollowRedirects(false);
							URL secondURL = new URL(ucon
									.getHeaderField("Location").toString());
							YSApplication.logmsg("ASDFGHJ",
									secondURL.toString());
							urlString = secondURL.toString().replace("dl=0",
									"dl=1");
						}
					}
					catch( Exception e) {
						Crashlytics.logException(e);
						continue;
					}
					
					// A pass without exception, including any pass for a link without "db.tt",
					// ends the loop; after four failed passes urlString keeps the short link.
					break;
				}
					
				// Resume offset: for part 1 (5242881–10485760) with 1,000,000 bytes stored,
				// startPos is 6,242,881 and the request asks for bytes=6242881-10485760.
				long fileStart = (test.length() > 0) ? test.length() : 0;
				long startPos = dwnInfo.getStartRange() + fileStart;

				YSApplication.logmsg("URL", urlString);
				YSApplication.logmsg("FILE_PART_RANGE", startPos + " -- "
						+ dwnInfo.getStopRange());

				// Creates the temp folder for any head file above 10 MiB, including a single-part
				// one with a "db.tt" link.
				if (downloadList.get(0).getTotalSize() > 10485760) {
					File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"+dwnInfo.getKey()+"/");
					if (!isInside(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"), dir)) {
						throw new IOException("Invalid file name: " + dwnInfo.getKey());
					}
					dir.mkdirs();
				}

				
				URL url = new URL(urlString);
				HttpGet httpRequest = new HttpGet(url.toURI());
				httpRequest.addHeader("Range", "bytes=" + startPos + "-"
						+ dwnInfo.getStopRange());
				// An empty Accept-Encoding accepts only the identity encoding, so the bytes
				// received match the requested range length.
				httpRequest.addHeader("Accept-Encoding", "");

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);


				OutputStream output;

				// The parts of a file that initDownload split (above 10 MiB, link without "db.tt")
				// go to per-part files under the temp directory. All others are written straight
				// to the folder chosen by findPath.
				if (partNumberList.get(position) > 1) {
					File partFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"+dwnInfo.getKey()+"/"+dwnInfo.getKey()+"."+"part"+dwnInfo.getPartNumber());
					if (!isInside(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"), partFile)) {
						throw new IOException("Invalid file name: " + dwnInfo.getKey());
					}
					output = new FileOutputStream(partFile, true);
				} else {
					// Finds a free name: with "song.mp3" taken it tries "song (1).mp3", then "song
					// (2).mp3". The stem is the text before the first dot, so "a.b.mp3" tries "a
					// (1)." followed by the extension.
					String path = findPath(getApplicationContext());
					File dest = new File(path
							+ dwnInfo.getKey());
					int k = 0;
					String filename = dwnInfo
							.getKey().split("\\.")[0];
					String extension = YooFilesUtils
							.getFileExtension(dwnInfo.getKey());
					fileToSync = path
							+ dwnInfo.getKey();

					YSApplication.logmsg("FILES", filename);
					while (dest.exists()) {
						k++;
						fileNumberString = "(" + k + ")";
						dest = new File(path + filename + " "
								+ fileNumberString + "."
								+ extension);
						fileToSync = path + filename
								+ " " + fileNumberString + "."
								+ extension;
					}
					
					if (!isInside(new File(path), dest)) {
						throw new IOException("Invalid file name: " + dwnInfo.getKey());
					}
					output = new FileOutputStream(dest, true);
				}

				InputStream input = response.getEntity().getContent();

				byte[] data = new byte[8192];
				long total = 0;
				int count;

				//ATTEMPTS TO DOWNLOAD
				for(int t=0;t<4;t++) {
					// Makes up to four read passes over the same response stream; an exception is
					// logged and reading resumes. A stream that ends before the part's last byte
					// counts as a failed pass (unless the part was cancelled), and after the fourth
					// failed pass the part is not complete: the failure goes to the catch below.
					try {
						while ((count = input.read(data)) != -1) {

							if (!isCancelled()) {
								total += count;
								publishProgress((long) count);
								output.write(data, 0, count);
							}
						}

						output.flush();
						output.close();
						input.close();
						// Expected length is stop − startPos + 1; for the resumed part above,
						// 10485760 − 6242881 + 1 = 4,242,880 bytes.
						if (!isCancelled() && total < dwnInfo.getStopRange() - startPos + 1) {
							throw new IOException("The part ended early: " + dwnInfo.getKey());
						}
						return "";

					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}
				throw new IOException("Reading the part failed: " + dwnInfo.getKey());
			}
			else {
				
				noCounterIncrease = true;
				return "";
			}
				
			} catch (SSLException e) {
				// A TLS failure pauses the file on the main thread and deletes its temp parts, so
				// a later resume starts from zero.
				Log.i("SSL_EXCEPTION", "SSL EXCEPTION");
				TransferFiles transferFile = new TransferFiles();
				for (i = 0; i < listTransfer.size(); i++) {
					if (listTransfer.get(i).getFilename()
							.equals(dwnInfo.getKey())) {
						transferFile = listTransfer.get(i);
						break;
					}
				}

				pauseOnMainThread(transferFile);
				e.printStackTrace();
				
				
				
				
				try {
					File tempDir = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/NorreZo/temp/");
					File deleteMatchingFile = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/NorreZo/temp/"
							+ transferFile.getFilename());
					if (isInside(tempDir, deleteMatchingFile)) {
						FileUtils.deleteDirectory(deleteMatchingFile);
					}
				} catch (Exception ee) {
					
					ee.printStackTrace();
				}

				Crashlytics.logException(e);
			}
			catch (Exception e) {
				// Any other failure, including the final IOException from the read passes, is
				// handled like the TLS case.
				Crashlytics.logException(e);
				e.printStackTrace();
				
				
				
				TransferFiles transferFile = new TransferFiles();
				for (i = 0; i < listTransfer.size(); i++) {
					if (listTransfer.get(i).getFilename()
							.equals(dwnInfo.getKey())) {
						transferFile = listTransfer.get(i);
						break;
					}
				}

				pauseOnMainThread(transferFile);
				
				try {
					File tempDir = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/NorreZo/temp/");
					File deleteMatchingFile = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/NorreZo/temp/"
							+ transferFile.getFilename());
					if (isInside(tempDir, deleteMatchingFile)) {
						FileUtils.deleteDirectory(deleteMatchingFile);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			}

			// null tells onPostExecute that the part failed.
			return null;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		/**
		 * Runs on the main thread for each chunk: adds the chunk to the head's downloaded total,
		 * turns it into a percentage and writes that to the database row and
		 * YSApplication.onAction. Writes are spaced at least 650 ms apart, except that a completed
		 * file always writes. Exceptions, including division by a zero total, are logged and
		 * skipped.
		 */
		@Override
		protected void onProgressUpdate(Long... progress) {

			super.onProgressUpdate(progress);
			
			
			if (!isCancelled()) {
				try{
					long total = totalSizeList.get(position);
					
					long downloaded = YSApplication.downloadSizeList.get(position);
					downloaded = downloaded + progress[0];
					
					YSApplication.downloadSizeList.set(position, downloaded);
					
					
					
					// FIRE THE PROGRESS BAR
					
					int prog = (int) (100L * downloaded / total);
					
					// prog uses long math, e.g. 3,000,000 of 12,000,000 bytes gives 100 ×
					// 3,000,000 / 12,000,000 = 25; realTotalDownload reaches 1 only when all bytes
					// are counted.
					double realTotalDownload = ((double) downloaded / total);

					
					
					if (YSApplication.db == null) {
						YSApplication.db = new DatabaseHandler(
								getApplicationContext());
					}

					
					Calendar cal = Calendar.getInstance();
					long time = cal.getTimeInMillis();
					// lastUpdate starts at 0, so the first chunk always writes; a chunk 400 ms
					// after a write is skipped unless the file is complete.
					if((time-lastUpdate) >650){
						lastUpdate = time;
						
						
							qb = transferFilesDao.queryBuilder();
							qb.where(TransferFilesDao.Properties.Filename.eq(dwnInfo.getKey()));
							List<TransferFiles> list = qb.list();
						
						YSApplication.onAction(prog, false , dwnInfo.getKey());
						if (list.size() > 0) {
							// The row is taken at index position, which is 0, from the rows
							// matching this filename.
							TransferFiles file = list.get(position);
							file.setProgress(prog);
							
							transferFilesDao.update(file);
						}
						
						

					}
					else {
						if (realTotalDownload >= 1) {
							
								qb = transferFilesDao.queryBuilder();
								qb.where(TransferFilesDao.Properties.Filename.eq(dwnInfo.getKey()));
								List<TransferFiles> list = qb.list();
							
							if (list.size() > 0) {
								TransferFiles file = list.get(position);
								file.setProgress(prog);
								
								transferFilesDao.update(file);
								
								lastUpdate = time;
								
							}
							YSApplication.onAction(prog, false, dwnInfo.getKey());

						}
					}
					
					
				}catch(Exception e)
				{
					Crashlytics.logException(e);
				}
			}

			
		}


			
		/**
		 * Runs on the main thread once a range task ends. On success it starts the next unstarted
		 * range, counts the part and, once every part is in, either joins the part files through
		 * ConcatFiles or finalises a single-part file. On failure it deletes the head's temp
		 * directory, drops the head and starts the next file or ends the queue.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);

			if (result != null) {

				// Keeps up to three ranges in flight: each finished one hands its slot to the
				// next.
				if (partsInfoList.size() > 0) {
					Log.d("PART", "0" + " - "
							+ partsInfoList.get(0).getStartRange() + ":"
							+ partsInfoList.get(0).getStopRange());
					DownloadFile dwnFile = new DownloadFile(position);
					
					downloadTaskList.add(dwnFile);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						dwnFile.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								partsInfoList.get(0));
					} else {
						dwnFile.execute(partsInfoList.get(0));
					}
					partsInfoList.remove(0);
				}

				// Counted also for a part skipped because it was already complete.
				counterList.set(position, counterList.get(position) + 1);

				// INPUT OUTPUT STREAM

				for (int i = 0; i < partNumberList.size(); i++) {
					if (partNumberList.get(i) != 0) {
						
						// With 3 parts, the third successful onPostExecute makes the counter 3 and
						// triggers the finish.
						if (counterList.get(i).intValue() == partNumberList.get(i).intValue()) {
							
							try{
									
								String urlString = "";
								for(int o=0;o<listTransfer.size();o++)
								{
									if(listTransfer.get(o).getFilename().equals(downloadList.get(0).getUUID()))
									{
										urlString = listTransfer.get(o).getLink();
										break;
									}
								}
								YSApplication.logmsg("URL", urlString);
								
								// The same test as in initDownload, so it repeats the split
								// decision for the head file.
								if(downloadList.get(0).getTotalSize() > 10485760 && !urlString.contains("db.tt")) {
									
									YSApplication.onAction(5, true,
											dwnInfo.getKey());

									for (int k = 0; k < listTransfer.size(); k++) {
										if (listTransfer.get(k).getFilename()
												.equals(dwnInfo.getKey())) {

											TransferFiles file = listTransfer.get(k);
											file.setStatus(5);
											
											transferFilesDao.update(file);
										}
									}

									// Status 5 is saved and reported before the join starts;
									// ConcatFiles moves the queue on from here.
									ConcatFiles concatFiles = new ConcatFiles(position);
									concatFiles.execute();

									

								}
								
								else {
									
									// A single-part file was written straight to its final path,
									// so it only needs scanning and bookkeeping.
									YSApplication.logmsg("FILE_SYNC", fileToSync);
									MediaScannerConnection.scanFile(DownloadIntentService.this,
											new String[] { fileToSync },
											null,
											new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
											YSApplication.logmsg("ExternalStorage" ,"Scanned " + path + ":");
											YSApplication.logmsg("ExternalStorage" ,"-> uri=" + uri);
											
											
										}
									});
									
									if (YSApplication.db == null) {
										YSApplication.db = new DatabaseHandler(getApplicationContext());
									}
									
									qb = transferFilesDao.queryBuilder();
									qb.where(TransferFilesDao.Properties.Filename.eq(
											downloadList.get(0).getUUID()));
									
									
									YSApplication.logmsg("CONCAT", "concat");
									
									List<TransferFiles> listTransfer = qb.list();


									if (listTransfer.size() > 0) {
										YSApplication.onAction(
												0,
												true,
												listTransfer.get(0).getFilename());
										
										// The finished transfer's row is deleted after onAction
										// reports status 0 for it.
										transferFilesDao.delete(listTransfer.get(0));
									}
									YSApplication.db.deleteFileDownloadForUUID(downloadList.get(0).getUUID());

									counterList.set(0, 0);
									YSApplication.downloadSizeList.set(0,
											(long) 0);

									downloadList.remove(0);
									totalSizeList.remove(0);

									// The head is dropped first, so initDownload(0) plans the next
									// file.
									if (downloadList.size() > 0) {

										initDownload(0);
									} else {
										
										YSApplication.logmsg("INTENT_UPDATE", "null");
										
										if(hasUploadFiles()) {
											if(uploadStarted == false) {
												uploadStarted = true;
												Intent intentUpload = new Intent(DownloadIntentService.this, UploadIntentService.class);
												startService(intentUpload);
											}
											
											
										}
										
										YSApplication.onProgressBar(0);
										
										YSApplication.intentUpdateListener = null;
										YSApplication.addTransferListener = null;
										
									}
									
									
								}
							}catch(Exception e)
							{
								
							}
							

						}
					}

				}
				Log.d("PARTS", "Finished: " + dwnInfo.getPartNumber() + " " + "counter:"+counterList.get(0)+" partNumberList:"+partNumberList.get(0));
				if (YSApplication.db == null) {
					YSApplication.db = new DatabaseHandler(
							getApplicationContext());
				}

			} else {
				
				// A failed part: the head's temp directory is deleted, the head is dropped and the
				// next file starts or the queue ends.
				try{
					
				
					File tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"+downloadList.get(0).getUUID());
					if (isInside(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/NorreZo/temp/"), tempFile)) {
						FileUtils.deleteDirectory(tempFile);
					}
					downloadList.remove(0);
					totalSizeList.remove(0);
					
					YSApplication.downloadSizeList.set(0, (long) 0);
				}
				catch(Exception e)
				{
					Crashlytics.logException(e);
					e.printStackTrace();
				}

					if (downloadList.size() > 0) {
						
							initDownload(0);
						
						
					} else {	
						
						YSApplication.logmsg("INTENT_UPDATE", "null");
						
						YSApplication.intentUpdateListener = null;
						YSApplication.addTransferListener = null;
						
						YSApplication.onProgressBar(0);
						
						if(hasUploadFiles()) {
							if(uploadStarted == false) {
								uploadStarted = true;
								Intent intentUpload = new Intent(DownloadIntentService.this, UploadIntentService.class);
								startService(intentUpload);
							}
							
							
						}

						
					}	

			}
		}
	}

	// Holds the views of one list row: a key label, two buttons and a progress bar.
	public class RowItemHolder {

		TextView keyText;
		Button downloadButton;
		Button cancelButton;
		ProgressBar progBar;
	}
	
	
	// Joins the part files of the head entry, in part order, into a new file in the findPath
	// folder, then scans it, deletes the temp directory and the row and moves the queue on. A
	// failed join keeps the row as paused.
	private class ConcatFiles extends AsyncTask<DownloadInfo, Integer, String> {


		private int mPosition;
		String path;
		String pathInitial;
		
		/**
		 * Clears the shared progress bar as soon as the join is created.
		 */
		public ConcatFiles(int position) {
			this.mPosition = position;
			YSApplication.onProgressBar(0);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(DownloadInfo... params) {
			
			try {
				path = findPath(getApplicationContext());
				File dest = new File(path
						+ downloadList.get(0).getUUID());
				int k = 0;
				String filename = downloadList.get(0).getUUID()
						.split("\\.")[0];
				String extension = YooFilesUtils
						.getFileExtension(downloadList.get(0).getUUID());
				
				
				YSApplication.logmsg("FILES", filename);
				// The same free-name search as in DownloadFile, e.g. "video (1).mp4" when
				// "video.mp4" exists.
				while (dest.exists()) {
					k++;
					fileNumberString = "(" + k + ")";
					dest = new File(path + filename + " "
							+ fileNumberString + "." + extension);
				}
				if (!isInside(new File(path), dest)) {
					throw new IOException("Invalid file name: " + downloadList.get(0).getUUID());
				}
				pathInitial =  Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/NorreZo/";
				// Parts are appended from part0 upward, so the byte ranges follow one another in
				// the joined file.
				for (int i = 0; i < partNumberList.get(0); i++) {
					
					
					File src = new File (pathInitial+"temp/"+downloadList.get(0).getUUID()+"/"+downloadList.get(0).getUUID()+".part"+i);
					if (!isInside(new File(pathInitial+"temp/"), src)) {
						throw new IOException("Invalid file name: " + downloadList.get(0).getUUID());
					}
					// A new stream per part, opened in append mode, because concatFile closes the
					// stream it is given.
					OutputStream out = new FileOutputStream(dest,true);
					concatFile(src, out, i,partNumberList.get(0)-1);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
				return null;
			}

			
			return "";
		}


		
		/**
		 * On success ("") it resets the part count, scans the file, deletes the temp directory,
		 * the row and the download record, drops the head and starts the next file or ends the
		 * queue. On failure (null) it marks the row instead.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result !=null )
			{
				partNumberList.set(mPosition, 0);
				
				
				
				MediaScannerConnection.scanFile(DownloadIntentService.this,
						new String[] {path + downloadList.get(0).getUUID()},
						null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						YSApplication.logmsg("ExternalStorage" ,"Scanned " + path + ":");
						YSApplication.logmsg("ExternalStorage" ,"-> uri=" + uri);
					}
				});
				
				
				try {
					
					// concatFile has deleted the part files one by one; this removes the folder
					// that held them.
					File deleteMatchingFile = new File(pathInitial+"temp/"+downloadList.get(0).getUUID());
					if (isInside(new File(pathInitial+"temp/"), deleteMatchingFile)) {
						FileUtils.deleteDirectory(deleteMatchingFile);
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
				
				if (YSApplication.db == null) {
					YSApplication.db = new DatabaseHandler(getApplicationContext());
				}
				
				qb = transferFilesDao.queryBuilder();
				qb.where(TransferFilesDao.Properties.Filename.eq(
						downloadList.get(0).getUUID()));
				

				YSApplication.logmsg("CONCAT", "concat");
				
				List<TransferFiles> listTransfer = qb.list();


				if (listTransfer.size() > 0) {
					YSApplication.onAction(
							0,
							true,
							listTransfer.get(0).getFilename());
					
					transferFilesDao.delete(listTransfer.get(0));
				}
				// Also removes the file's download record kept by DatabaseHandler.
				YSApplication.db.deleteFileDownloadForUUID(downloadList.get(0).getUUID());

				counterList.set(0, 0);
				YSApplication.downloadSizeList.set(0,
						(long) 0);

				downloadList.remove(0);
				totalSizeList.remove(0);

				if (downloadList.size() > 0) {

					initDownload(0);
				} else {
					
					YSApplication.logmsg("INTENT_UPDATE", "null");
					
					if(hasUploadFiles()) {
						if(uploadStarted == false) {
							uploadStarted = true;
							Intent intentUpload = new Intent(DownloadIntentService.this, UploadIntentService.class);
							startService(intentUpload);
						}
						
						
					}
					
					
					YSApplication.onProgressBar(0);
					
					YSApplication.intentUpdateListener = null;
					YSApplication.addTransferListener = null;
					
					
					
				}

			}
			else {
				
				// After a failed join, the file's row is kept with progress 99 and status 2. Part
				// files not yet appended stay in the temp directory, because it is deleted only on
				// success.
				int k = 0;
				// k stays 0 when no row matches, so the first row is marked.
				for (int o = 0; o < listTransfer.size(); o++) {
					if (listTransfer.get(o).getFilename().equals(downloadList.get(0).getUUID())) {
						k = o;
						break;
					}
				}
				TransferFiles file = listTransfer.get(k);
				file.setProgress(99);
				file.setStatus(2);
				listTransfer.set(k, file);
				transferFilesDao.update(file);
				
				YSApplication.onAction(2, true, file.getFilename());
				
				counterList.set(0, 0);
				YSApplication.downloadSizeList.set(0,
						(long) 0);

				downloadList.remove(0);
				totalSizeList.remove(0);
				
				if (downloadList.size() > 0) {

					initDownload(0);
				} else {
					
					YSApplication.logmsg("INTENT_UPDATE", "null");
					
					if(hasUploadFiles()) {
						if(uploadStarted == false) {
							uploadStarted = true;
							Intent intentUpload = new Intent(DownloadIntentService.this, UploadIntentService.class);
							startService(intentUpload);
						}
						
						
					}
					
					
					YSApplication.onProgressBar(0);
					
					YSApplication.intentUpdateListener = null;
					YSApplication.addTransferListener = null;
					
					
					
				}

				
			}
			
			
		}
		
		

	}

	
}
