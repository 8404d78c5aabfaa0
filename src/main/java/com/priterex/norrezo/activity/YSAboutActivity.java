/*
 * Shows the about screen: a title in the custom typeface, a name line, and a version line filled
 * from the installed package's versionName through the about_version format string. Choosing the
 * action bar's home item closes the screen.
 */
package com.priterex.norrezo.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.widget.TypefaceSpan;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

/**
 * About screen from the device menu: the app's name and version.
 */
public class YSAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The span runs from index 0 to the title's length, so every character of the title takes
		// the loaded typeface.
		SpannableString title = new SpannableString(getString(R.string.about_title));
		title.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(title);
		setContentView(R.layout.activity_about);
		// Up is shown and enabled here and handled in onOptionsItemSelected by finishing, which
		// returns to whichever screen opened this one.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		TextView nameText = (TextView) findViewById(R.id.nameText);
		nameText.setTypeface(YSApplication.fontHelveticaBold);
		TextView versionText = (TextView) findViewById(R.id.versionText);
		versionText.setTypeface(YSApplication.fontHelvetica);
		try {
			versionText.setText(getString(R.string.about_version,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always installed
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
