/*
 * Shows the landing screen: the app name as title in the custom typeface, an info text, and a
 * register button whose clicks this activity handles itself.
 */
package com.priterex.norrezo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.widget.TypefaceSpan;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

/**
 * Where a phone without an activated account lands (splash, sign-out, Back from registration).
 * Its one button leads to registration; it is started with NO_HISTORY or finished on leaving, so
 * registration's Back opens a fresh one.
 */
public class YSLoginActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpannableString title = new SpannableString(getString(R.string.app_name));
		title.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(title);
		setContentView(R.layout.activity_login);

		TextView infoText = (TextView) findViewById(R.id.infoText);
		infoText.setTypeface(YSApplication.fontHelvetica);
		Button registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setTypeface(YSApplication.fontHelveticaBold);
		// The activity listens to this button only, so onClick needs no check of which view was
		// clicked.
		registerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, YSRegisterActivity.class));
		// Finishing as registration starts means this screen never stays beneath the registration
		// screen.
		finish();
	}
}
