/*
 * Uses one button to link or unlink Dropbox. onViewCreated labels the button from the shared
 * session's link state, and onClick either unlinks or starts authentication. onResume finishes
 * authentication on return from Dropbox, stores the token pair and flips the label.
 * YSApplication.mApi must already exist when the view is created.
 */
package com.priterex.norrezo.fragments;

import android.os.Bundle;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.norrezo.R;
import com.norrezo.YSApplication;

import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;

public class SettingsFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Mirrors the button label and decides in onClick whether a tap unlinks or links.
	 */
	private boolean mLoggedIn;
	private Button mSubmit;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Load buttons from view
		
		mSubmit = (Button) view.findViewById(R.id.dropboxButton);
		
		// setLoggedIn sets the label, so mSubmit must be assigned before this call.
		setLoggedIn(YSApplication.mApi.getSession().isLinked());
		
		mSubmit.setOnClickListener(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		AndroidAuthSession sess;
		
		if (YSApplication.mApi == null) {
			
			sess = YSApplication.buildDropboxSession();
			
			YSApplication.mApi = new DropboxAPI<AndroidAuthSession>(sess);
			
			sess = YSApplication.mApi.getSession();
		}else{
            sess = YSApplication.mApi.getSession();
        }
		
		
		// True only on return from a started auth flow; finishAuthentication must precede reading
		// the token pair.
		if (sess.authenticationSuccessful()) {
			
            try {
                // Mandatory call to complete the auth
                sess.finishAuthentication();

                // Store it locally in our app for later use
                TokenPair tokens = sess.getAccessTokenPair();
                YSApplication.storeKeys(tokens.key, tokens.secret);
                setLoggedIn(true);
                
            } catch (IllegalStateException e) {
            }
        }
	}
	
	/**
	 * Convenience function to change UI state based on being logged in
	 */
	private void setLoggedIn(boolean loggedIn) {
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
					// Unlinking updates the label at once, while linking updates it only in
					// onResume after authentication returns.
					if(mLoggedIn){
						YSApplication.unlinkDropbox();	
						setLoggedIn(false);
					}else{
						YSApplication.mApi.getSession().startAuthentication(getSupportActivity());
					}
					
			break;

		default:
			break;
		}
		
	}
	
}
