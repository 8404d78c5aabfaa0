/*
 * Lists the transfer records stored in the greenDAO database "transferfiles-db" and shows two
 * progress bars. While resumed, the fragment is registered in YSApplication as both the transfer
 * listener and the upload listener. Their callbacks move the bars and remove finished entries from
 * the list. onPause clears both registrations, so callbacks stop reaching a paused fragment.
 */
package com.priterex.norrezo.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

public class YSTransfersFragment extends Fragment implements UploadUpdateListener, UpdateTransferListener{

	/**
	 * Set in onCreateView and used in onViewCreated to open the database and build the adapter, so
	 * it relies on that call order.
	 */
	private Context mContext;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private TransferFilesDao transferFilesDao;
	private List<TransferFiles> downloadFileList;
	private SQLiteDatabase db;
	private QueryBuilder<TransferFiles> qb;
	
	private ListView transferListView;
	private YSTransferAdapter mTransferAdapter;
	
	private ProgressBar progBar;
	private ProgressBar progBar2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		mContext = getSupportActivity();
		
		return inflater.inflate(R.layout.activity_transfers);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		progBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
		
		transferListView = (ListView) view.findViewById(R.id.transferListView);
		
		// greenDAO's DevOpenHelper drops and recreates its tables when the schema version changes.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, "transferfiles-db", null);
		db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        transferFilesDao = daoSession.getTransferFilesDao();
        qb = transferFilesDao.queryBuilder();
        
		// Loads every stored transfer once; this same list backs the adapter, so removals in
		// onAction show up after notifyDataSetChanged.
		downloadFileList = qb.list();
		
		// Creates the shared DatabaseHandler only if no other screen has done so.
		if(YSApplication.db == null){
			//Get db
			YSApplication.db = new DatabaseHandler(mContext);
		}
		
		mTransferAdapter = new YSTransferAdapter(mContext,R.layout.transfer_list_row, downloadFileList);
		
		transferListView.setAdapter(mTransferAdapter);
		
		Button button = (Button) view.findViewById(R.id.backButton);
		button.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getSupportActivity().onBackPressed();
				}
			}
		);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registration lasts only between onResume and onPause.
		YSApplication.updateTransferListener = this;
		YSApplication.uploadUpdateListener = this;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		YSApplication.updateTransferListener = null;
		YSApplication.uploadUpdateListener = null;
	}

	@Override
	public void updateViews(String fileName) {
	}

	@Override
	public void updateButtons(int buttonId, int conditionId) {
	}

	@Override
	public void onAction(int actionId, boolean refreshOrCancel, String name) {
		
		// A true refreshOrCancel removes the first entry whose filename equals name, for example
		// dropping "a.txt" from the list [a.txt, b.txt]; if no entry matches, the list and adapter
		// are left unchanged.
		if(refreshOrCancel){
			
			boolean found = false;
			for(int i = 0; i < downloadFileList.size(); i++){
				
				if(downloadFileList.get(i).getFilename().equals(name)){
					downloadFileList.remove(i);
					found = true;
					break;
				}
			}
			
			if(found){
				mTransferAdapter.notifyDataSetChanged();
			}
			
		}else{
			
			// Otherwise actionId is treated as a progress value: it moves progBar2 and is recorded
			// with the file name in YSApplication.dwInfo before the list redraws.
			if(progBar2 != null){
				progBar2.setProgress(actionId);
				YSApplication.dwInfo.name = name;
				YSApplication.dwInfo.progress = actionId;
				mTransferAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onUpdateListener(int progress, String text) {
		// Upload progress goes to the first bar only; the text argument is ignored.
		if(progBar != null){
			progBar.setProgress(progress);
		}
	}
	
	@Override
	public void onViewUpdate(String text) {
	}
}
