/*
 * Forwards straight to YSRegisterActivity and finishes at once, so it never shows a layout and
 * Back from registration does not come back here.
 */
package com.priterex.norrezo.activity;

import android.content.Intent;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;

/**
 * Attaching this phone to an existing account: registering a number that already has an account
 * attaches the phone to it, so this leads straight to the registration screen.
 */
public class YSAttachActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, YSRegisterActivity.class));
		finish();
	}
}
