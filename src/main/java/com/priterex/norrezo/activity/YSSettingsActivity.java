/*
 * Settings screen that links or unlinks Dropbox and lists the user's devices. A long click on a
 * device opens a one-item dialog, and choosing it runs DeleteDeviceAsyncTask: the REST delete runs
 * on a background thread, then the device is removed from the local database and the list.
 * Deleting a main device, or the last listed one, also clears the stored user data, reinitialises
 * the database and closes the screen. Between onResume and onPause the activity is the
 * application's update listener, so device updates reload and re-sort the list.
 */
package com.priterex.norrezo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.priterex.norrezo.adapters.DeviceAdapter;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSUser;
import com.norrezo.http.RestClientV1;
import com.norrezo.interfaces.UpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

public class YSSettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, UpdateListener {
	
	private Button mSubmit;
	private ListView listView;
	private DeviceAdapter mAdapter;
	private Comparator<YSUser> sortCompare;
	/**
	 * mLoggedIn matches the button text set by setLoggedIn and decides in onClick whether the
	 * button links or unlinks. mainDeviceDelete is set when the dialog item is picked and read in
	 * DeleteDeviceAsyncTask.onPostExecute.
	 */
	private boolean mLoggedIn, mainDeviceDelete;
	private Context mContext;
	private ProgressBar progBar;
	private AlertDialog dialog;
	private YSUser deleteDevice;
	/**
	 * Backs the current adapter. onCreate and onUpdateDevicesListener replace it with a new list,
	 * and a successful delete removes from it.
	 */
	private List<YSUser> deviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.settings);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_red));		
		setContentView(R.layout.activity_settings);
		
		mSubmit = (Button) findViewById(R.id.dropboxButton);
		listView = (ListView) findViewById(R.id.listView);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
				
		// The button label reflects whether the Dropbox session is already linked when the screen
		// opens.
		setLoggedIn(YSApplication.mApi.getSession().isLinked());
		mSubmit.setOnClickListener(this);		
		
		mContext = this;
		// Sorts main devices ahead of the rest. Pairs of the same kind compare equal, and
		// Collections.sort is stable, so they keep their database order.
		sortCompare = new Comparator<YSUser>() {			
			@Override
			public int compare(YSUser lhs, YSUser rhs) {
				if(lhs.isMain() && !rhs.isMain()){
					return -1;
				}else if(!lhs.isMain() && rhs.isMain()){
					return 1;
				}else{
					return 0;
				}
			}
		};
		mainDeviceDelete = false;		
		deleteDevice = null;
		listView.setOnItemLongClickListener(this);		
		deviceList = new ArrayList<YSUser>();
		
		// The dialog has a single "Delete" entry, so item 0 is the only choice its listener acts
		// on.
		final String[] deletes = {"Delete"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, deletes);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Device Action");
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				if(item == 0){
					// A delete counts as a main-device delete when the device is main or when it
					// is the only entry. For example, a non-main user sees just its own entry, so
					// the size is 1 and the flag becomes true. A main user deleting one non-main
					// device out of three sets the flag to false.
					if( deleteDevice.isMain()){
						mainDeviceDelete = true;
					}else{
						if(deviceList.size() == 1)
							mainDeviceDelete = true;
						else
							mainDeviceDelete = false;
					}
					
					DeleteDeviceAsyncTask deleteDeviceAsyncTask = new DeleteDeviceAsyncTask();
					deleteDeviceAsyncTask.execute();
				}
			};
		});
		
		// Built once and shown again on each long click.
		dialog = builder.create();
		
		YSApplication.initUserData();		
		
		// With no user data, no adapter is set and the list stays empty.
		if(YSApplication.userData != null){
		
			if( YSApplication.userData.isMain() ){
				
				if(YSApplication.db == null)
					YSApplication.db  = new DatabaseHandler(mContext);
				
				// A main user sees every device of type 0 from the local database, with main
				// devices sorted first. A non-main user sees only its own entry, and the adapter
				// gets false instead of true.
				deviceList = YSApplication.db.getDevicesForType(0);			
				Collections.sort(deviceList, sortCompare);
				
				mAdapter = new DeviceAdapter(mContext, deviceList, true);
				listView.setAdapter(mAdapter);
				
			}else{
				deviceList.add( YSApplication.userData );
				mAdapter = new DeviceAdapter(mContext, deviceList, false);
				listView.setAdapter(mAdapter);
			}			
		}	
	}
	
	@Override
    public void onResume() {
        super.onResume();
                
        AndroidAuthSession session;

        // Builds the Dropbox API here if the application has none yet.
        if( YSApplication.mApi == null) {
        	AndroidAuthSession session_ = YSApplication.buildDropboxSession();
            YSApplication.mApi = new DropboxAPI<AndroidAuthSession> (session_);
            session = YSApplication.mApi.getSession();
        } else {
        	session = YSApplication.mApi.getSession();
        }

        // This is true after returning from the authentication started in onClick. The token pair
        // is then stored and the button switches to unlink. An IllegalStateException is swallowed,
        // so the label stays unchanged.
        if (session.authenticationSuccessful()) {
            try {

                session.finishAuthentication();
                TokenPair tokens = session.getAccessTokenPair();
                YSApplication.storeKeys(tokens.key, tokens.secret);
                setLoggedIn(true);

            } catch (IllegalStateException e) {

            }
        }
        
        // Cleared again in onPause, so only a visible settings screen receives device updates.
        YSApplication.updateListener = this;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		YSApplication.updateListener = null;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.finish_anim_exit);
	}	
	
	private void setLoggedIn(boolean loggedIn){
        mLoggedIn = loggedIn;
        if (loggedIn) {
        	mSubmit.setText("Unlink from Dropbox");
        } else {
        	mSubmit.setText("Link with Dropbox");

        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dropboxButton:
			if (mLoggedIn) {
				YSApplication.unlinkDropbox();
				setLoggedIn(false);
			}else{
				// Leaves the app for Dropbox authentication. The outcome is read in onResume when
				// the user returns.
				YSApplication.mApi.getSession().startAuthentication( YSSettingsActivity.this );
			}
		break;
		}	
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {		 
		// Held in a field because the dialog and DeleteDeviceAsyncTask read it later, after the
		// long click has returned. The device itself is kept, since an update may reload the list.
		deleteDevice = deviceList.get( position );
		dialog.show();
		
		// The long click is not reported as consumed.
		return false;
	}
	
	private class DeleteDeviceAsyncTask extends AsyncTask<Void, Void, String> {
		private RestClientV1 mRestClient;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the UI thread with the application's version, before doInBackground uses
			// it.
			mRestClient = new RestClientV1(mContext, ((YSApplication) mContext.getApplicationContext()).getVersion());
			progBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {				
				// Any exception is printed and leaves result null. onPostExecute treats that as
				// failure.
				result = mRestClient.deleteDevices(deleteDevice.getDeviceId(), YSApplication.userData.getAccessToken() );
				
			} catch (Exception e) {
				// TODO: Manejar los posibles errores de la petición
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progBar.setVisibility(View.INVISIBLE);
			// On failure, only the progress bar is hidden. The database and list are left as they
			// were.
			if (result != null) {
				YSApplication.logmsg("DELETE_DEVICE", result);
				
				if(YSApplication.db == null)
					YSApplication.db  = new DatabaseHandler(mContext);
				
				YSApplication.db.deleteDevice( deleteDevice.getDeviceId() );
				deviceList.remove( deleteDevice );
				
				// Wipes the saved user data and sets the deactivate flag before resetting the
				// database, then leaves the screen.
				if( mainDeviceDelete ){
					YSApplication.SavePreferences("user_data", "");
        			YSApplication.deactivate = true;
        			if(YSApplication.db == null){
        				YSApplication.db  = new DatabaseHandler(getApplicationContext());
        			}
        			YSApplication.db .reinitDB();
					onBackPressed();
				}
				
				// The adapter is rebuilt with true whichever kind of user did the delete.
				mAdapter = new DeviceAdapter(mContext, deviceList, true);
				listView.setAdapter(mAdapter);
			}
		}
	}

	@Override
	public void onUpdateDevicesListener(int actionId) {
		// actionId is not read. Every call reloads the same device list.
		if(YSApplication.db == null)
			YSApplication.db  = new DatabaseHandler(mContext);
		// A non-main device keeps showing only its own entry, as onCreate set it up.
		if(YSApplication.userData == null || !YSApplication.userData.isMain())
			return;
		
		// Replaces deviceList with the database contents. A long click made earlier keeps the
		// device it chose in deleteDevice.
		deviceList = YSApplication.db.getDevicesForType(0);
		
		Collections.sort(deviceList, sortCompare);		
		
		mAdapter = new DeviceAdapter(mContext, deviceList, true);
		listView.setAdapter(mAdapter);
	}	
}
