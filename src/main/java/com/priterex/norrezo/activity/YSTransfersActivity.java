/*
 * Lists unfinished transfers from the greenDAO "transferfiles-db" database and keeps the list
 * current from upload and download progress callbacks. onResume reopens the database, loads the
 * rows, drops those at progress 100 or more, sorts them by type and sets a new adapter on that
 * list. The callbacks then edit the same list and notify the adapter. Tapping a row opens
 * YSTransferInfoActivity with the row's id. The clear button empties both the DAO table and
 * YSApplication.db's transfer records.
 */
package com.priterex.norrezo.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.priterex.norrezo.adapters.YSTransferAdapter;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.interfaces.UpdateTransferListener;
import com.norrezo.interfaces.UploadUpdateListener;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

public class YSTransfersActivity extends Activity implements UploadUpdateListener, UpdateTransferListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private Context mContext;
	private ProgressBar progBar;
	private ProgressBar progBar2;
	private YSTransferAdapter mTransferAdapter;
	private ListView transferListView;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;

	private TransferFilesDao transferFilesDao;

    private List<TransferFiles> downloadFileList;
	private QueryBuilder<TransferFiles> qb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.activity_transfers);

        mContext = this;
		
		progBar = (ProgressBar) findViewById(R.id.progressBar);

		progBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		transferListView = (ListView) findViewById(R.id.transferListView);
        Button closeButton = (Button) findViewById(R.id.closeTransferButton);
        closeButton.setOnClickListener(this);

		// The shared handler is created only if no other screen has set it, because the clear
		// button calls it.
		if(YSApplication.db == null)
            YSApplication.db=new DatabaseHandler(getApplicationContext());

        Button button = (Button) findViewById(R.id.backButton);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button clearButton = (Button) findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses transferFilesDao and downloadFileList, which only onResume assigns. A click
				// can only come after the activity is resumed, so both are set by then.
				transferFilesDao.deleteAll();
				YSApplication.db.deleteAllTransferFiles();
				downloadFileList.clear();
				mTransferAdapter.notifyDataSetChanged();
			}
		});

        transferListView.setOnItemClickListener(this);
 
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        YSApplication.updateTransferListener = this;
        YSApplication.uploadUpdateListener = this;

		// A fresh helper and DAO session are created on every resume, and the database opened by
		// the last one is closed. The most recently opened database is the one closed in onDestroy.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,"transferfiles-db",null);
		
		if (db != null) {
			db.close();
		}
		db = helper.getWritableDatabase();
		 
		daoMaster = new DaoMaster(db);
			
		daoSession = daoMaster.newSession();
		
		transferFilesDao = daoSession.getTransferFilesDao();
		qb = transferFilesDao.queryBuilder();
		// Rows with an empty link or of type 1 are loaded.
		qb.whereOr(TransferFilesDao.Properties.Link.eq(""),TransferFilesDao.Properties.Type.eq(1));
		
		downloadFileList = qb.list();

        // copyList refers to the same list object, so removals through it change downloadFileList.
        // The i-- step keeps the element that shifts into slot i from being skipped. For example,
        // progress values [100, 100, 40] lose index 0 twice and leave [40].
        List<TransferFiles> copyList = downloadFileList;

        try {
            for (int i = 0; i < downloadFileList.size(); i++) {

                if (downloadFileList.get(i).getProgress() >= 100) {

                    copyList.remove(i);
                    i--;
                }
            }
        }catch(Exception e){

        }

        downloadFileList = copyList;

        // Sorted in ascending order of type, so type 0 rows come before type 1 rows.
        Collections.sort(downloadFileList, new CustomComparator());

		mTransferAdapter = new YSTransferAdapter(mContext, R.layout.transfer_list_row, downloadFileList);
		transferListView.setAdapter(mTransferAdapter);
		
	}

    public class CustomComparator implements Comparator<TransferFiles> {
        @Override
        public int compare(TransferFiles o1, TransferFiles o2) {
            return o1.getType().compareTo(o2.getType());
        }
    }

	
	@Override
	protected void onPause() {
		super.onPause();

        YSApplication.updateTransferListener = null;
        YSApplication.uploadUpdateListener = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the database opened by the last onResume. Earlier ones were closed as each
		// onResume replaced them.
		db.close();
	}

	@Override
	public void onUpdateListener(final int progress, final String path) {
		
		YSApplication.upInfo.name=path;
        YSApplication.upInfo.progress = progress;

        // When an upload reaches 100, only the first row with a matching path is removed, on the
        // UI thread that the list reads it on, and upInfo is reset.
        if(progress==100) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < downloadFileList.size(); i++) {

						if (downloadFileList.get(i).getPath().equals(path)) {

							downloadFileList.remove(i);

							break;
						}
					}
				}
			});

            YSApplication.upInfo.name="";
            YSApplication.upInfo.progress = 0;

		}
		
		// On each upload callback, rows whose stored progress is 100 or more are dropped, with the
		// same i-- step. The adapter is then refreshed, and progBar takes the callback's value.
		if(progBar!=null){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for(int t =0;t<downloadFileList.size();t++){
						if(downloadFileList.get(t).getProgress()>=100){
							downloadFileList.remove(t);
							t--;
						}
					}
                    mTransferAdapter.notifyDataSetChanged();
					progBar.setProgress(progress);

				}
			});
		}
		
	}


    @Override
    public void updateViews(String urlToAdd) {

        // Rebuilds the list by running onResume again. This also re-registers the listeners and
        // replaces the adapter.
        onResume();
    }

    @Override
    public void updateButtons(int postion, int action) {

    }

	@Override
	public void onAction(final int progress, boolean isComplete, final String fileName) {

        YSApplication.logmsg("TRANSFER_PROGRESS",""+progress+" "+fileName);

		// A completed download updates only the first row with that file name. Progress 5 marks
		// the row as status 5, saves it and keeps it. Any other value removes the row.
		if(isComplete){
			boolean found = false;

			for(int t=0;t<downloadFileList.size();t++){
				if(downloadFileList.get(t).getFilename().equals(fileName)){

					if(progress==5){
						TransferFiles item=downloadFileList.get(t);
						item.setStatus(5);

						downloadFileList.set(t,item);

						transferFilesDao.update(item);
					}else{
						downloadFileList.remove(t);
					}

					found=true;
					break;
				}
			}

            YSApplication.logmsg("TRANSFER_PROGRESS",""+found);

			if(found) {
                // The cleanup keeps status 5 rows even at progress 100 or more, so rows marked as
                // merging stay in the list.
                for (int t = 0; t < downloadFileList.size(); t++) {
                    if (downloadFileList.get(t).getProgress() >= 100 && downloadFileList.get(t).getStatus()!=5) {
                        downloadFileList.remove(t);
                        t--;
                    }
                }
                mTransferAdapter.notifyDataSetChanged();
            }else{
                // No row matched the completed file name, so the list and its adapter are built
                // again as in onResume.
                onResume();
            }

		}else{
			// Download progress in flight goes to progBar2 and dwInfo. At 100, the first matching
			// row that is not already status 5 is saved as status 5, and dwInfo is reset.
			if(progBar2!=null){
				progBar2.setProgress(progress);
                YSApplication.dwInfo.name=fileName;
                YSApplication.dwInfo.progress = progress;
				
				if(progress==100){

                    // Mark the finished download as merging
                    for(int t=0;t<downloadFileList.size();t++){
                        if(downloadFileList.get(t).getFilename().equals(fileName) && downloadFileList.get(t).getStatus()!=5){
                            TransferFiles item=downloadFileList.get(t);
                            item.setStatus(5);

                            downloadFileList.set(t,item);

                            transferFilesDao.update(item);

                            break;
                        }
                    }



                    YSApplication.dwInfo.name="";
                    YSApplication.dwInfo.progress = 0;

				}

				// As in the completed branch, rows at 100 or more are dropped unless they are
				// status 5, and the adapter is then notified.
				for(int t =0;t<downloadFileList.size();t++){
					if(downloadFileList.get(t).getProgress()>=100 && downloadFileList.get(t).getStatus()!=5){
                        downloadFileList.remove(t);
                        t--;
                    }
				}
                mTransferAdapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	public void onViewUpdate(String message) {

	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Intent transferIntent = new Intent(mContext, YSTransferInfoActivity.class);
        // Position i indexes downloadFileList, which backs the adapter. Every edit to that list
        // must be followed by notifyDataSetChanged, or positions can point at the wrong row.
        transferIntent.putExtra("transfer_id",downloadFileList.get(i).getId());
        startActivity(transferIntent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.closeTransferButton:
                onBackPressed();
                break;
            default:
        break;
        }

    }



}
