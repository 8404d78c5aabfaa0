/*
 * Lists pending transfers through a custom adapter under a custom action bar, with a progress
 * overlay that other code holding the activity can toggle. onCreate builds the action bar and
 * opens a writable database named "transferfiles-db", which stays open until onDestroy closes it.
 * onResume reloads the pending list from the shared YSApplication.db handler and builds a new
 * adapter each time the activity comes back to the front. Tapping the action bar layout or the
 * home button closes the screen.
 */
package com.priterex.norrezo.activity;

import android.app.ActionBar;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.priterex.norrezo.adapters.YSTransferPopupAdapter;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSTransferInfo;
import com.norrezo.dao.DaoMaster;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class YSPendingActivity extends Activity implements View.OnClickListener {
	
	//---Attributes---//
	private YSTransferPopupAdapter transferAdapter;
	private ListView transferPopupListView;
	private RelativeLayout progressLayout, relLay;
	private Context mContext;
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending);
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// setDisplayOptions with DISPLAY_SHOW_CUSTOM replaces the earlier display options; the
		// calls after it switch home and up back on alongside the custom view.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_activity_color));
		
		View viewAb = getLayoutInflater().inflate(R.layout.ab_pending);
		TextView titleText = (TextView)viewAb.findViewById(R.id.titleText);
		titleText.setTypeface(YSApplication.fontHelvetica);
		
		relLay = (RelativeLayout)viewAb.findViewById(R.id.mainLayout);
		// progressLayout comes from the activity content, while relLay comes from the inflated
		// action bar view.
		this.progressLayout = (RelativeLayout)this.findViewById(R.id.progressLayout);
		
		//OnClick Listeners
		relLay.setOnClickListener(this);
		
		getSupportActionBar().setCustomView(viewAb);
		
		mContext = this;
		transferPopupListView = (ListView) findViewById(R.id.listViewPopUp);
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext.getApplicationContext(), "transferfiles-db", null);
		// This database is handed to every adapter built in onResume, so it must stay open until
		// onDestroy.
		db = helper.getWritableDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		List<YSTransferInfo> transferList = new ArrayList<YSTransferInfo>();
		// The shared handler is created here only if nothing has set it yet.
		if(YSApplication.db == null) {
			YSApplication.db = new DatabaseHandler(mContext);
		}
		
		transferList = YSApplication.db.getAllTransfersPending();
		
		transferAdapter = new YSTransferPopupAdapter(this, mContext, R.layout.transfer_popup_row, transferList, db);
    	transferPopupListView.setAdapter(transferAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	//---Click Listener---//
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainLayout: {
			finish();	
			break;
		}
		}
	}   
	
	/**
	 * A value of 0 shows the overlay and 1 hides it; any other value leaves it unchanged.
	 */
	public void setProgressLayout(int visibility) {
		switch (visibility) {
		case 0:
			progressLayout.setVisibility(View.VISIBLE);
			break;
		case 1:
			progressLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
