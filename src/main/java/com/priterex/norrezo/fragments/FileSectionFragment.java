/*
 * Shows an expandable list of file sections in which expanding a group opens that section's screen
 * rather than showing children. Groups 0 and 1 open YSFilesActivity, group 3 opens
 * YSGalleryActivity, and group 2 opens the Dropbox file list when linked or starts Dropbox
 * authentication otherwise. onResume makes sure the shared Dropbox API in YSApplication exists and
 * finishes any pending authentication. The hasClickedDB flag links the two paths, so a successful
 * return from authentication continues straight to the Dropbox files.
 */
package com.priterex.norrezo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.priterex.norrezo.activity.YSDbFilesActivity;
import com.priterex.norrezo.activity.YSFilesActivity;
import com.priterex.norrezo.activity.YSGalleryActivity;
import com.priterex.norrezo.adapters.FileSectionAdapter;
import com.bugsense.trace.BugSenseHandler;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.norrezo.R;
import com.norrezo.YSApplication;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ExpandableListView;

public class FileSectionFragment extends Fragment{
 
	private ExpandableListView mExpandableListView;
	private FileSectionAdapter mAdapter;
	/**
	 * Set when expanding the Dropbox group starts authentication, so the next onResume either
	 * opens the Dropbox list or shows a failure toast; it is cleared each time it is acted on.
	 */
	private boolean hasClickedDB;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Reset whenever the view is recreated, so a pending Dropbox click from an earlier view
		// does not carry over.
		hasClickedDB = false;
		
		return inflater.inflate(R.layout.activity_contacts);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getSupportActionBar().setSubtitle("Lists: Expandable list");
		
		//Dropbox session management
		
				AndroidAuthSession sess;
				
				// Builds the shared Dropbox API lazily the first time it is needed; both branches
				// end with sess taken from YSApplication.mApi, and the group 2 handler depends on
				// that API being set.
				if (YSApplication.mApi == null) {
					
					sess = YSApplication.buildDropboxSession();
					
					YSApplication.mApi = new DropboxAPI<AndroidAuthSession>(sess);
					
					sess = YSApplication.mApi.getSession();
				}else{
		            sess = YSApplication.mApi.getSession();
		        }
				
				if(YSApplication.dropboxIsLinked()){
					// Completing authentication is attempted only when YSApplication reports
					// Dropbox as linked and the session says the auth flow succeeded;
					// finishAuthentication must run before the token pair can be read.
					if (sess.authenticationSuccessful()) {
						
		            try {
		                // Mandatory call to complete the auth
		                sess.finishAuthentication();

		                // Store it locally in our app for later use
		                TokenPair tokens = sess.getAccessTokenPair();
		                YSApplication.storeKeys(tokens.key, tokens.secret);
		                
		                // Continues to the Dropbox list only if this resume follows a click on the
		                // Dropbox group, passing position 2 to match that group's index.
		                if(hasClickedDB){
		                	hasClickedDB = false;
		                	Intent intentDB = new Intent(getActivity(),YSDbFilesActivity.class);
							intentDB.putExtra("position", 2);
							
							getActivity().startActivity(intentDB);
		                }
		 
		            } catch (IllegalStateException e) {
		            	BugSenseHandler.sendException(e);
		            }
		            
		        } else {
		            // A failed return from a Dropbox click clears the flag before warning, so the
		            // toast appears once.
		            if(hasClickedDB){
		            	hasClickedDB = false;
		            	YSApplication.showToast(getActivity(), "Unsuccesful link.");
		            }
		        }
				}
				
				YSApplication.logmsg("TABS_MANAGER", "resume");
				
		        // dbUnlinked is a one-shot flag in YSApplication, cleared here so its toast is
		        // shown only once.
		        if(YSApplication.dbUnlinked){
		        	YSApplication.dbUnlinked = false;
		        	YSApplication.showToast(getActivity(), "Unsuccesful link.");
		        }
		        
	}


	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mExpandableListView = (ExpandableListView) view.findViewById(R.id.list_one);
		mAdapter = new FileSectionAdapter(getActivity());
		mExpandableListView.setAdapter(mAdapter);
		
		
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				
				// Only groups 0 to 3 act; any other group expands normally.
				if(groupPosition < 4){
					
					switch (groupPosition) {
					case 0:
						
						// Collapsing at once makes each group behave like a button, because the
						// next tap expands it again and fires this listener again.
						mExpandableListView.collapseGroup(groupPosition);
						
						Intent intentSD = new Intent(getActivity(),YSFilesActivity.class);
						// Groups 0 and 1 open the same activity and differ only in this "position"
						// extra.
						intentSD.putExtra("position", groupPosition);
						
						getActivity().startActivity(intentSD);
			           
						break;

					case 1:
						
						mExpandableListView.collapseGroup(groupPosition);
						
						Intent intentApp = new Intent(getActivity(),YSFilesActivity.class);
						intentApp.putExtra("position", groupPosition);
						
						getActivity().startActivity(intentApp);
						
						break;
						
					case 2:
						
						mExpandableListView.collapseGroup(groupPosition);

						if(YSApplication.dropboxIsLinked()){//Intent to actual linked Dropbox account
							
							YSApplication.logmsg("DB_LOG", "is linked");
							
							Intent intentDB = new Intent(getActivity(),YSDbFilesActivity.class);
							intentDB.putExtra("position", groupPosition);
							
							getActivity().startActivity(intentDB);
						}else{// Authentication is needed
							
							YSApplication.logmsg("DB_LOG", "is not linked... linking");
							
							// Leaves the app for Dropbox authentication; onResume completes it
							// and, with hasClickedDB set, opens the Dropbox list.
							YSApplication.mApi.getSession().startAuthentication(getActivity());
							
							hasClickedDB = true;
						}
											
						break;

					case 3:
						
						mExpandableListView.collapseGroup(groupPosition);
						
						Intent intentGallery = new Intent(getActivity(),YSGalleryActivity.class);
						intentGallery.putExtra("position", groupPosition);
						
						getActivity().startActivity(intentGallery);
						
						break;
						
					default:
						break;
					}
				}
			}


        });
		
	}
}
