/*
 * Lists pending incoming transfers, each with a line built from its date, sender, file count and
 * total size, plus accept and reject buttons. Accept checks free storage, marks the record
 * completed, drops it from the list and reports the status to the server through
 * UpdateTransferAsyncTask; reject deletes the record and reports in the same way. When the server
 * call succeeds for an accepted transfer, UpdateResultTask stores its files in the DatabaseHandler
 * and the greenDAO table and starts or pauses the download service. When the call fails, the
 * record returns to the list as pending. The data list, the static YSApplication.db and the DAO
 * fields are shared by all these steps, and the hosting activity must be a YSPendingActivity.
 */
package com.priterex.norrezo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priterex.norrezo.activity.YSPendingActivity;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.StorageUtils;
import com.priterex.norrezo.utils.Util;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.http.RestClientV1;
import com.norrezo.service.DownloadIntentService;
import com.norrezo.service.UploadIntentService;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSTransferPopupAdapter extends ArrayAdapter<YSTransferInfo> {

    int layoutResourceId;
    Context context;
    private Activity activity;
    List<YSTransferInfo> data = null;
    List<YSContacts> listContacts;
    /**
     * DAO objects for the transferfiles table; addTransferFile, hasDownloadFiles and
     * hasUploadFiles may replace all three with ones over a newly opened database, and later
     * inserts then go there.
     */
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private TransferFilesDao transferFilesDao;

    public YSTransferPopupAdapter(Activity activity, Context context, int layoutResourceId, List<YSTransferInfo> transfers,
                                  SQLiteDatabase db) {
        super(context, layoutResourceId, transfers);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = transfers;
        this.activity = activity;

        // The DAO chain starts on the caller's database and is used until a reopen replaces it.
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        transferFilesDao = daoSession.getTransferFilesDao();

        // YSApplication.db is static and may not exist yet, so it is created lazily here and in
        // the listeners.
        if (YSApplication.db == null) {
            YSApplication.db = new DatabaseHandler(context);
        }
        listContacts = YSApplication.db.getAllContacts();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TransferInfoHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TransferInfoHolder();
            holder.infoTextView = (TextView) row.findViewById(R.id.infoTextView);
            holder.acceptButton = (Button) row.findViewById(R.id.acceptButton);
            holder.rejectButton = (Button) row.findViewById(R.id.rejectButton);
            holder.lineView = row.findViewById(R.id.lineView);
            row.setTag(holder);
        } else {
            holder = (TransferInfoHolder) row.getTag();
        }

        YSTransferInfo info = data.get(position);

        // Only the last row shows the separator line.
        if (position == data.size() - 1)
            holder.lineView.setVisibility(View.VISIBLE);
        else
            holder.lineView.setVisibility(View.GONE);

        // Starting from an empty array means unparsable file info shows 0 files of size 0 instead
        // of failing the whole row.
        JSONArray rowArrayObject = new JSONArray();
        try {
            rowArrayObject = new JSONArray(info.getTransferFilesInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int userInternalId;
        YSContacts contact = null;
        String msg = "";
        YSApplication.db = new DatabaseHandler(context);
        // A user id of -10 takes the sender name only from type-0 devices matched on the real
        // sender id. Any other id uses a known contact's first and last name, then a matching
        // device, then the sender phone of a transfer stored for that user id. If nothing matches,
        // msg stays empty and the text reads "date: " followed directly by " wants to send you".
        if (info.getUserId() == -10) {
            List<YSUser> deviceList = YSApplication.db.getDevicesForType(0);
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getDeviceId() == info.getRealSenderId()) {
                    msg += deviceList.get(i).getName();
                    break;
                }
            }
        } else {
            userInternalId = YSApplication.db.getDeviceInternalContactId(info.getUserId());
            contact = YSApplication.db.getContactForInternalContactId(userInternalId);

            if (contact == null) {
                List<YSUser> deviceList = YSApplication.db.getDevicesForType(0);
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).getDeviceId() == info.getRealSenderId()) {
                        msg += deviceList.get(i).getName();
                        break;
                    }
                }

                if (msg.equals("")) {
                    YSTransferInfo transferInfo = YSApplication.db.getTransferForSenderId(info.getUserId());
                    if (transferInfo != null)
                        msg += transferInfo.getSenderPhone();
                }
            } else {
                msg += contact.getFirstName() + " " + contact.getLastName();
            }
        }

        long size = 0;
        // Entries without a readable size are skipped by the catch, so the total covers only the
        // readable ones: sizes 1000 and 2500 give 3500.
        for (int i = 0; i < rowArrayObject.length(); i++) {
            try {
                size = size + rowArrayObject.getJSONObject(i).getLong("size");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Date date = new Date(info.getDateLong());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm", Locale.ENGLISH);
        String dateText = dateFormat.format(date);

        holder.infoTextView.setText(dateText + ": " + msg + " wants to send you " + rowArrayObject.length()
                + " file(s)" + "(" + YooFilesUtils.readableFileSize(size) + ")");

        // New listeners are set on every bind, so the buttons of a recycled row act on the
        // transfer it now shows, not on the one it held before.
        holder.acceptButton.setOnClickListener(new CustomAcceptClickListener(info));
        holder.rejectButton.setOnClickListener(new CustomRejectClickListener(info));

        return row;
    }

    static class TransferInfoHolder {
        TextView infoTextView;
        Button acceptButton;
        Button rejectButton;
        View lineView;
    }

    // Clicking on this button accepts the transfer if there is enough free storage
    private class CustomAcceptClickListener implements View.OnClickListener {
        /**
         * This is the same instance held in data, so the status changes made on click also change
         * the listed object.
         */
        private YSTransferInfo mTransferInfo;

        public CustomAcceptClickListener(YSTransferInfo info) {
            this.mTransferInfo = info;
        }

        @Override
        public void onClick(View v) {
            // The total is computed again from the JSON at click time, the same way getView does
            // it.
            JSONArray rowArrayObject = new JSONArray();
            try {
                rowArrayObject = new JSONArray(mTransferInfo.getTransferFilesInfo());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            long size = 0;
            for (int i = 0; i < rowArrayObject.length(); i++) {
                try {
                    size = size + rowArrayObject.getJSONObject(i).getLong("size");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The transfer is accepted when free space plus a 10 MiB margin covers the total: with
            // 5 MiB free and 12 MiB of files, 5 + 10 = 15 MiB is at least 12, so it goes ahead.
            // The local status is saved as completed before the server knows, and onPostExecute
            // sets it back to pending on failure.
            if (StorageUtils.getAvailableSpaceInBytes() + 10 * 1024 * 1024 >= size) {
                if (YSApplication.db == null)
                    YSApplication.db = new DatabaseHandler(context.getApplicationContext());

                mTransferInfo.setStatus("completed");
                YSApplication.db.updateTransfer(mTransferInfo);

                // Only the first entry with a matching id is removed, so the row disappears at
                // once while the server call runs.
                for (int i = 0; i < data.size(); i++) {
                    if (mTransferInfo.getId() == data.get(i).getId()) {
                        data.remove(i);
                        break;
                    }
                }

                // The task's constructor has already switched the activity to its progress layout
                // before execute runs.
                new UpdateTransferAsyncTask(mTransferInfo).execute();

                notifyDataSetChanged();
            } else {
                Util.displayAlertWithTitle(context, "There is not enough storage space", "Download", true);
            }
        }
    }

    // Clicking on this button, removes the transfer information
    private class CustomRejectClickListener implements View.OnClickListener {
        private YSTransferInfo mTransferInfo;

        public CustomRejectClickListener(YSTransferInfo info) {
            this.mTransferInfo = info;
        }

        @Override
        public void onClick(View v) {
            if (YSApplication.db == null)
                YSApplication.db = new DatabaseHandler(context.getApplicationContext());

            // The local record is deleted before the server call; the status is set only so that
            // the task sends "rejected".
            mTransferInfo.setStatus("rejected");
            YSApplication.db.deleteTransfer(mTransferInfo.getId());

            // The row is removed by id, first match only, as on accept.
            for (int i = 0; i < data.size(); i++) {
                if (mTransferInfo.getId() == data.get(i).getId()) {
                    data.remove(i);
                    break;
                }
            }

            new UpdateTransferAsyncTask(mTransferInfo).execute();

            notifyDataSetChanged();
        }
    }

    /**
     * Update accept or reject of transfer
     * 
     */
    private class UpdateTransferAsyncTask extends AsyncTask<Void, Void, String> {
        private RestClientV1 mRestClient;
        private YSTransferInfo mTransferInfo;

        /**
         * Construction casts activity to YSPendingActivity and shows progress layout 0; each
         * outcome, here or in UpdateResultTask, sets layout 1 again.
         */
        public UpdateTransferAsyncTask(YSTransferInfo info) {
            this.mTransferInfo = info;

            ((YSPendingActivity) activity).setProgressLayout(0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The REST client is built on the UI thread in onPreExecute, before doInBackground
            // uses it.
            mRestClient = new RestClientV1(context, ((YSApplication) context.getApplicationContext()).getVersion());
        }

        @Override
        protected String doInBackground(Void... p) {
            String response = null;

            try {
                // Any failure gives a null response. onPostExecute then puts the transfer back as
                // pending, since the server was not told.
                response = mRestClient.updateTransfer(YSApplication.userData.getAccessToken(),
                        mTransferInfo.getId(), mTransferInfo.getStatus());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // For an accepted transfer the progress layout stays until UpdateResultTask ends; for
            // a rejected one it ends here, and the activity closes once the list is empty.
            if (response != null) {
                YSApplication.logmsg("UPDATE_TRANSFER", response);
                if (mTransferInfo.getStatus().equals("completed")) {
                    new UpdateResultTask(mTransferInfo).execute();
                } else {
                    ((YSPendingActivity) activity).setProgressLayout(1);

                    if (data.size() == 0) {
                        activity.finish();
                    }
                }
            } else {
                ((YSPendingActivity) activity).setProgressLayout(1);
                if (YSApplication.db == null)
                    YSApplication.db = new DatabaseHandler(context.getApplicationContext());

                // The record is stored as pending again (a rejected one was deleted) and listed.
                mTransferInfo.setStatus("pending");
                if (YSApplication.db.updateTransfer(mTransferInfo) == 0)
                    YSApplication.db.addTransfer(mTransferInfo);
                // The transfer is appended at the end of the list, not put back at its old
                // position.
                data.add(mTransferInfo);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the files of an accepted transfer and starts the download service
     * 
     */
    private class UpdateResultTask extends AsyncTask<Void, Void, String> {
        private YSTransferInfo mTransferInfo;

        public UpdateResultTask(YSTransferInfo transferInfo) {
            this.mTransferInfo = transferInfo;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                List<TransferFiles> listTransferFiles = new ArrayList<TransferFiles>();
                try {
                    // Each entry needs a url and metadata with at least two ';'-separated parts.
                    // With fewer parts, ArrayIndexOutOfBoundsException reaches the outer catch,
                    // result stays null and the failure toast shows. A JSONException instead ends
                    // parsing here, and the files read so far are still handled below.
                    JSONArray transferInfoArray = new JSONArray(mTransferInfo.getTransferFilesInfo());
                    for (int i = 0; i < transferInfoArray.length(); i++) {
                        JSONObject transferInfoObject = transferInfoArray.getJSONObject(i);
                        String[] split = transferInfoObject.getString("metadata").split("\\;");
                        SAFile file = new SAFile(split[0], false, "", split[1], 15, "",
                                transferInfoObject.getString("url"), 0);

                        int m = 0;
                        // Up to 5 attempts are made, on the shared DatabaseHandler, which the main
                        // thread may be querying, so it is not closed here. After 5 failures the
                        // file is still added to the greenDAO table below.
                        while (m < 5) {
                            try {

                                if (YSApplication.db == null)
                                    YSApplication.db = new DatabaseHandler(context.getApplicationContext());
                                YSApplication.db.addTransferFile(file);
                                break;
                            } catch (Exception e) {
                                m++;
                            }
                        }

                        // Each greenDAO row is collected so that the service step below can start
                        // the download or pause the row.
                        listTransferFiles.add(addTransferFile(file, mTransferInfo.getRealSenderId()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The listeners are checked again for each file. With no update listener at all,
                // DownloadIntentService is started once and the loop ends. With only the upload
                // listener and no type-0 rows, the upload service is stopped and the download one
                // started. With intentUpdateListener set and no type-1 rows, the download service
                // is stopped and started again. In every other case the file gets status 1 and is
                // passed to onUpdateIntentPause. With no files the loop does nothing.
                for (int j = 0; j < listTransferFiles.size(); j++) {
                    if (YSApplication.intentUpdateListener == null) {
                        if (YSApplication.intentUploadUpdateListener == null) {
                            Intent startIntent = new Intent(context, DownloadIntentService.class);
                            context.startService(startIntent);

                            break;
                        } else {
                            if (!hasUploadFiles()) {
                                Intent uploadIntent = new Intent(context, UploadIntentService.class);
                                context.getApplicationContext().stopService(uploadIntent);
                                Intent startIntent = new Intent(context, DownloadIntentService.class);
                                context.startService(startIntent);

                                break;
                            } else {
                                TransferFiles file = listTransferFiles.get(j);
                                file.setStatus(1);
                                YSApplication.onUpdateIntentPause(0, file);
                            }
                        }
                    } else {
                        // Returning "" instead of "ok" makes onPostExecute show the failure toast.
                        if (mTransferInfo == null)
                            return "";

                        if (!hasDownloadFiles()) {
                            Intent downloadIntent = new Intent(context, DownloadIntentService.class);
                            context.getApplicationContext().stopService(downloadIntent);
                            Intent startIntent = new Intent(context, DownloadIntentService.class);
                            context.startService(startIntent);

                            break;
                        } else {
                            TransferFiles file = listTransferFiles.get(j);
                            file.setStatus(1);

                            YSApplication.onUpdateIntentPause(0, file);
                        }
                    }
                }
                // This step is reached even when no file was read, so an empty array still gives
                // "ok".
                YSApplication.onRefreshTopLayout();
                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            ((YSPendingActivity) activity).setProgressLayout(1);

            // The screen is left only when processing succeeded and no pending transfers remain.
            // finish, unlike a back press, is allowed after the user has left it already.
            if ("ok".equals(response)) {
                if (data.size() == 0) {
                    activity.finish();
                }
            } else {
                YSApplication.showToast(context.getApplicationContext(), "The files could not be stored for download");
            }
        }
    }

    /**
     * Inserts a type-1 row, which hasDownloadFiles counts, and returns it. On IllegalStateException
     * (the screen's database closed) it reopens "transferfiles-db" and inserts once more; a second
     * failure is thrown to the caller.
     */
    private TransferFiles addTransferFile(SAFile transferFile, int deviceId) {
        TransferFiles mTransferFile = new TransferFiles(null, transferFile.getPath(), transferFile.getFileName(),
                1, transferFile.getSize(), transferFile.getImageResource(),
                transferFile.getLink(), 0, 0, "", deviceId);
        try {
            transferFilesDao.insert(mTransferFile);
            return mTransferFile;
        } catch (IllegalStateException e) {
            // The new DAO chain replaces the shared fields, so later inserts use this database
            // too.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(),
                    "transferfiles-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            transferFilesDao = daoSession.getTransferFilesDao();

            transferFilesDao.insert(mTransferFile);
            return mTransferFile;
        }
    }

    /**
     * Returns true when transferfiles-db holds at least one type-1 row. Each call opens the
     * database through a new DevOpenHelper and replaces the shared DAO fields, so later
     * addTransferFile inserts go to this database.
     */
    public boolean hasDownloadFiles() {
        boolean res = false;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "transferfiles-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        transferFilesDao = daoSession.getTransferFilesDao();

        QueryBuilder<TransferFiles> qb = transferFilesDao.queryBuilder();
        qb.where(TransferFilesDao.Properties.Type.eq(1));
        List<TransferFiles> listTransfer = qb.list();

        if (listTransfer != null && listTransfer.size() > 0)
            res = true;

        return res;
    }

    /**
     * Works as hasDownloadFiles does but counts type-0 rows, and it also replaces the shared DAO
     * fields.
     */
    public boolean hasUploadFiles() {
        boolean res = false;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "transferfiles-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        transferFilesDao = daoSession.getTransferFilesDao();

        QueryBuilder<TransferFiles> qb = transferFilesDao.queryBuilder();
        qb.where(TransferFilesDao.Properties.Type.eq(0));
        List<TransferFiles> listTransfer = qb.list();

        if (listTransfer != null && listTransfer.size() > 0)
            res = true;

        return res;
    }
}
