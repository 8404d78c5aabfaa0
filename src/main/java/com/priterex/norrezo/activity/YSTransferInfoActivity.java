/*
 * Shows one stored transfer row, picked by the "transfer_id" extra, and lets the user cancel,
 * pause, resume or retry it. onCreate opens the greenDAO "transferfiles-db" database, loads the
 * row, and fills in the size, file name, progress, a sender or recipient summary and the status
 * text. While resumed, the activity registers itself as YSApplication's transfer and upload
 * listener, so progress callbacks reach onUpdateListener and onAction; onPause removes it. Button
 * handlers either pass the row to a running service listener through YSApplication, or change the
 * row in the database and start DownloadIntentService or UploadIntentService themselves.
 */
package com.priterex.norrezo.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.Device;
import com.norrezo.dao.DeviceDao;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.interfaces.UpdateTransferListener;
import com.norrezo.interfaces.UploadUpdateListener;
import com.norrezo.service.DownloadIntentService;
import com.norrezo.service.UploadIntentService;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class YSTransferInfoActivity extends Activity implements View.OnClickListener, UploadUpdateListener, UpdateTransferListener{

    /**
     * Id of the row to show; it is -1 when the extra is missing, which leaves mTransferFile null.
     */
    private long transferId;
    /**
     * The row this screen shows and edits. onCreate finishes the activity when it stays null.
     */
    private TransferFiles mTransferFile;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private TransferFilesDao transferFilesDao;
    private QueryBuilder<TransferFiles> qb;

    private Button actionButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private TextView statusTextView;
    private TextView sizeTextView;
    private TextView infoTextView;
    private DeviceDao deviceDao;

    private RelativeLayout titleBarLayout;

    private TextView transferTextInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_transfers_info);

        transferId = getIntent().getLongExtra("transfer_id", -1);

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,"transferfiles-db",null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        transferFilesDao = daoSession.getTransferFilesDao();
        qb = transferFilesDao.queryBuilder();


        qb.where(TransferFilesDao.Properties.Id.eq(transferId));
        // With no matching row, get(0) throws IndexOutOfBoundsException. The empty catch keeps
        // mTransferFile null, so the else branch below calls finish().
        try {
            mTransferFile = qb.list().get(0);
        }catch(Exception e){

        }

        cancelButton = (Button) findViewById(R.id.cancelButton);
        actionButton = (Button) findViewById(R.id.actionButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        sizeTextView = (TextView) findViewById(R.id.sizeTextView);
        infoTextView = (TextView) findViewById(R.id.infoTextView);

        titleBarLayout = (RelativeLayout) findViewById(R.id.customTitleBar);

        transferTextInfo = (TextView) findViewById(R.id.transferTextInfo);

        cancelButton.setTypeface(YSApplication.fontHelvetica);
        actionButton.setTypeface(YSApplication.fontHelvetica);
        sizeTextView.setTypeface(YSApplication.fontHelvetica);
        infoTextView.setTypeface(YSApplication.fontHelvetica);
        statusTextView.setTypeface(YSApplication.fontHelvetica);

        cancelButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        titleBarLayout.setOnClickListener(this);

        if(mTransferFile!=null){

            // The size is stored as a string of bytes and divided by 1,000,000. For example
            // "2500000" becomes 2.5 and is shown as "2.5 MB", and "1234567" gives 1.234567, shown
            // as "1.23 MB" by the pattern below.
            double size = Double.parseDouble(mTransferFile.getSize());
            size = size/1000000;

            DecimalFormat df = new DecimalFormat("#.##");

            sizeTextView.setText(df.format(size)+" MB");

            infoTextView.setText(mTransferFile.getFilename());

            progressBar.setProgress(mTransferFile.getProgress());
            YSApplication.logmsg("FILE_STATUS",mTransferFile.getFilename()+" "+mTransferFile.getStatus()+" "+Environment.getExternalStorageDirectory().getAbsolutePath());
            // Type 1 (the type hasDownloadFiles looks for) gets a green bar. Every other type,
            // including type 0 uploads, gets a red one.
            if(mTransferFile.getType()==1){
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_holo_light_green));
            }else{
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_horizontal_holo_light_red));
            }

            // For a non-upload row the summary names the sender. Both contact lookups use the
            // shared handler before it is replaced below.
            if(mTransferFile.getType() != 0){
                int userInternalId = YSApplication.db.getDeviceInternalContactId(mTransferFile.getSenderId());
                YSContacts contact = YSApplication.db.getContactForInternalContactId(userInternalId);

                // The shared YSApplication.db handler is closed and replaced with a new
                // DatabaseHandler. The device list and transfer-info lookups below run on the new
                // instance.
                if (YSApplication.db!=null){
                    YSApplication.db.close();
                    YSApplication.db=null;
                }
                YSApplication.db=new DatabaseHandler(getApplicationContext());

                boolean isMyDevice=false;

                // Only devices of type 0 are checked against the sender id. The first match gives
                // "From:" with the contact's name, or "My device" when no contact was found,
                // followed by the device name.
                List<YSUser> deviceList = YSApplication.db.getDevicesForType(0);

                for(int i=0; i< deviceList.size(); i++){
                    if(deviceList.get(i).getDeviceId()==mTransferFile.getSenderId()){
                        if(contact!=null){
                            transferTextInfo.setText("From: "+contact.getFirstName()+" "+contact.getLastName()+"\n\n"+deviceList.get(i).getName());
                        }else{

                            transferTextInfo.setText("From: My device\n\n"+deviceList.get(i).getName());
                        }
                        isMyDevice=true;
                        break;
                    }
                }

                // When the sender is not in that list, the contact's name is shown. Failing that,
                // the sender phone from the stored transfer info is shown. If neither exists, the
                // text is left as the layout sets it.
                if(!isMyDevice) {
                    if (contact != null) {
                        transferTextInfo.setText("From: \n\n"+contact.getFirstName() + " " + contact.getLastName());
                    }else{
                        YSTransferInfo transferInfo = YSApplication.db.getTransferForSenderId(mTransferFile.getSenderId());
                        if(transferInfo!=null){
                            transferTextInfo.setText("From: \n\n"+transferInfo.getSenderPhone());
                        }
                    }
                }
            }else{

                // For an upload row (type 0) the recipients are the Device rows that share this
                // row's upload id. Each recipient adds a label line and a device-name line to msg.
                deviceDao = daoSession.getDeviceDao();
                QueryBuilder<Device> qbDevice = deviceDao.queryBuilder();

                List<Device>devices = new ArrayList<Device>();

                qbDevice.where(DeviceDao.Properties.UploadID.eq(mTransferFile.getUploadId()));

                List<Device> deviceList = qbDevice.list();

                String msg = "To:";

                for(int h = 0; h < deviceList.size(); h++){

                    int userInternalId = YSApplication.db.getDeviceInternalContactId(deviceList.get(h).getDeviceId());
                    // An internal contact id of 0 or below is treated as the user's own device. A
                    // contact that is not stored leaves only the device name.
                    if(userInternalId<=0){
                        // Example: two devices, the first with internal id 0 named "Tab", the
                        // second a contact with first name F and device "Phone", give "To:\nMy
                        // device:\nTab\nF:\nPhone".
                        msg += "\nMy device:";
                    }else{
                        YSContacts contact = YSApplication.db.getContactForInternalContactId(userInternalId);
                        if(contact!=null){
                            msg += "\n"+contact.getFirstName()+":";
                        }
                    }

                    msg += "\n" + deviceList.get(h).getName();
                }

                transferTextInfo.setText(msg);

            }
        }else{
            finish();
        }

        if(mTransferFile!=null) {
            // Status 1 shows paused with the label "resume", and status 2 shows error with the
            // label "retry". Any other status clears the text and sets the label "pause". Only
            // status 2 makes the action button visible; onClick repeats this same mapping after
            // each change.
            switch(mTransferFile.getStatus()){
                case 1:
                    statusTextView.setText(getString(R.string.paused));
                    actionButton.setText(getString(R.string.resume));
                    actionButton.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    statusTextView.setText(getString(R.string.error));
                    actionButton.setText(getString(R.string.retry));
                    actionButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    statusTextView.setText("");
                    actionButton.setText(getString(R.string.pause));
                    actionButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and clearing in onPause means service callbacks only reach this screen
        // while it is in the foreground.
        YSApplication.updateTransferListener = this;
        YSApplication.uploadUpdateListener = this;

        YSApplication.logmsg("TRANSFER_INFO",mTransferFile.getSenderId()+" "+mTransferFile.getFilename());
    }

    @Override
    protected void onPause() {
        super.onPause();

        YSApplication.updateTransferListener = null;
        YSApplication.uploadUpdateListener = null;
    }

    @Override
    public void updateViews(String urlToAdd) {

    }

    @Override
    public void updateButtons(int postion, int action) {

    }

    public void onViewUpdate (String message){

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelButton:

                // Cancelling a download is handed to the running download listener if one exists.
                // Otherwise the row is deleted here, along with the temp directory
                // NorreZo/temp/<filename> on external storage. A failed directory delete is only
                // printed.
                if(mTransferFile!=null) {
                    if(mTransferFile.getType()!=0) {
                        if (YSApplication.intentUpdateListener != null) {
                            YSApplication.onUpdateIntentCancel(0,mTransferFile);
                        } else {

                            transferFilesDao.delete(mTransferFile);

                            try {
                                FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/NorreZo/temp/" + mTransferFile.getFilename()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        finish();
                    } else {
                        // Upload cancel: a running upload service gets the row with status 3
                        // through onIntentUploadUpdate. Without one, the row is simply deleted.
                        // Both paths close the screen.
                        if(YSApplication.intentUploadUpdateListener!=null){
                            mTransferFile.setStatus(3);
                            YSApplication.onIntentUploadUpdate(3,mTransferFile);
                        }else{
                            transferFilesDao.delete(mTransferFile);
                        }

                        finish();
                    }
                }
                break;
            case R.id.customTitleBar:
                finish();
                break;
            case R.id.actionButton:
                if(mTransferFile!=null) {

                    // Download side. A non-zero status means the click resumes the transfer;
                    // status 0 means it pauses.
                    if(mTransferFile.getType()!=0){

                        if(mTransferFile.getStatus()!=0){

                            // With no upload service listener, a running download listener is told
                            // to resume through onUpdateIntentPause(0, ...). Otherwise the row is
                            // saved with status 0 and DownloadIntentService is started so that it
                            // picks the row up.
                            if(YSApplication.intentUploadUpdateListener==null) {

                                if (YSApplication.intentUpdateListener != null) {
                                    YSApplication.onUpdateIntentPause(0,mTransferFile);
                                } else {
                                    mTransferFile.setStatus(0);

                                    transferFilesDao.update(mTransferFile);

                                    Intent iService = new Intent(this, DownloadIntentService.class);
                                    startService(iService);
                                }
                            } else {
                                // While an upload service is registered, the download row is only
                                // saved as status 0, and no service is started.
                                mTransferFile.setStatus(0);

                                transferFilesDao.update(mTransferFile);
                            }

                        }else{
                            YSApplication.logmsg("FILE","pause");
                            // Pause goes to the download listener first. Status 1 is then set only
                            // on this in-memory row, not saved here, and the status block below
                            // uses it.
                            YSApplication.onUpdateIntentPause(1,mTransferFile);
                            mTransferFile.setStatus(1);
                        }

                    }else{
                        // Upload side, with three resume cases. If neither service listener is
                        // set, the row is saved and UploadIntentService is started. If only the
                        // upload listener is set, it receives the row at status 0. Otherwise the
                        // row is only saved as status 0.
                        if(mTransferFile.getStatus()!=0){

                            if(YSApplication.intentUpdateListener==null && YSApplication.intentUploadUpdateListener==null) {
                                mTransferFile.setStatus(0);
                                transferFilesDao.update(mTransferFile);
                                Intent iUploadService = new Intent(this, UploadIntentService.class);
                                startService(iUploadService);
                            }else if(YSApplication.intentUpdateListener==null && YSApplication.intentUploadUpdateListener!=null){

                                mTransferFile.setStatus(0);
                                YSApplication.onIntentUploadUpdate(0,mTransferFile);

                            }else{
                                mTransferFile.setStatus(0);
                                transferFilesDao.update(mTransferFile);
                            }

                        }else{
                            YSApplication.logmsg("FILE","pause");
                            // Status 1 is set before the call, so the upload listener receives the
                            // row already marked as paused.
                            mTransferFile.setStatus(1);
                            YSApplication.onIntentUploadUpdate(1,mTransferFile);
                        }
                    }

                    switch(mTransferFile.getStatus()){
                        case 1:
                            statusTextView.setText(getString(R.string.paused));
                            actionButton.setText(getString(R.string.resume));
                            actionButton.setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            statusTextView.setText(getString(R.string.error));
                            actionButton.setText(getString(R.string.retry));
                            actionButton.setVisibility(View.VISIBLE);
                            break;
                        default:
                            statusTextView.setText("");
                            actionButton.setText(getString(R.string.pause));
                            actionButton.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Upload progress callback. upInfo records every path's progress, but this screen only reacts
     * to its own row's path. At 100 it calls finish(); the bar update below is still posted.
     */
    @Override
    public void onUpdateListener(final int progress, final String path) {

        YSApplication.upInfo.name=path;
        YSApplication.upInfo.progress = progress;

        if(progress==100 && mTransferFile.getPath().equals(path)){
            finish();
        }

        if(progressBar!=null){
            // The bar is changed through runOnUiThread, so the callback may arrive on any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if(mTransferFile.getPath().equals(path)) {
                    progressBar.setProgress(progress);
                }
                }
            }) ;


        }

    }

    /**
     * Download progress callback, matched to this row by file name.
     */
    @Override
    public void onAction(int progress, boolean isComplete, String fileName) {

        YSApplication.logmsg("PROGRESS", fileName+": "+progress);

        // Progress that is not complete moves the bar and records the name and value in dwInfo,
        // but only for this row's file.
        if(!isComplete){
            if(progressBar!=null){
                if(mTransferFile.getFilename().equals(fileName)) {
                    progressBar.setProgress(progress);
                    YSApplication.dwInfo.name=fileName;
                    YSApplication.dwInfo.progress = progress;

                }
            }
        }else{
            if(mTransferFile.getFilename().equals(fileName)) {
                // A completion reported with progress 5 saves status 5 and shows "Merging file"
                // while the screen stays open. A completion with any other progress value closes
                // the screen.
                if(progress==5){
                    mTransferFile.setStatus(5);
                    transferFilesDao.update(mTransferFile);
                    infoTextView.setText("Merging file");
                }else{
                    finish();
                }
            }
        }
    }

    /**
     * Opens a new helper and session and overwrites the db, daoMaster, daoSession,
     * transferFilesDao and qb fields set in onCreate. Later DAO calls from this screen then use
     * the new session. Returns true when at least one row has type 0.
     */
    public boolean hasUploadFiles() {

        boolean hasUpload = false;

        DaoMaster.DevOpenHelper masterHelper = new DaoMaster.DevOpenHelper(getApplicationContext(),"transferfiles-db",null);
        db = masterHelper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        transferFilesDao = daoSession.getTransferFilesDao();
        qb = transferFilesDao.queryBuilder();
        qb.where(TransferFilesDao.Properties.Type.eq(0));
        List<TransferFiles> listTransfer = qb.list();

        if(listTransfer!=null && listTransfer.size()>0){
            hasUpload = true;
        }

        return hasUpload;

    }

    /**
     * Same reopening and field replacement as hasUploadFiles, but true when any row has type 1.
     */
    public boolean hasDownloadFiles() {

        boolean hasDownload = false;

        DaoMaster.DevOpenHelper masterHelper = new DaoMaster.DevOpenHelper(getApplicationContext(),"transferfiles-db",null);
        db = masterHelper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        transferFilesDao = daoSession.getTransferFilesDao();
        qb = transferFilesDao.queryBuilder();
        qb.where(TransferFilesDao.Properties.Type.eq(1));
        List<TransferFiles> listTransfer = qb.list();

        if(listTransfer!=null && listTransfer.size()>0){
            hasDownload = true;
        }

        return hasDownload;

    }

}
