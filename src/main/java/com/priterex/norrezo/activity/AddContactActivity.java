/*
 * Shows a form with name, phone and e-mail fields in the app's Helvetica fonts. The save button
 * checks that name and phone are filled in, then inserts one new raw contact and its data rows in
 * a single ContactsContract batch and closes the screen. The Up button also just closes it.
 * Writing to the address book requires the contacts write permission.
 */
package com.priterex.norrezo.activity;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;

import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.widget.TypefaceSpan;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

/**
 * Adds a contact (name, phone, optional e-mail) to the phone's address book, from the main
 * screen's menu. The address-book watcher then sees the change and syncs it.
 */
public class AddContactActivity extends Activity implements View.OnClickListener {

	private EditText nameEdit, phoneEdit, emailEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set as a span so the action bar shows it in Helvetica; TypefaceSpan's cache
		// loads the font only once.
		SpannableString title = new SpannableString(getString(R.string.add_contact_title));
		title.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(title);
		setContentView(R.layout.activity_add_contact);
		// Shows the Up arrow, which onOptionsItemSelected handles by finishing.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		nameEdit.setTypeface(YSApplication.fontHelvetica);
		phoneEdit.setTypeface(YSApplication.fontHelvetica);
		emailEdit.setTypeface(YSApplication.fontHelvetica);
		Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setTypeface(YSApplication.fontHelveticaBold);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimmed first, so a field holding only spaces counts as empty.
		String name = nameEdit.getText().toString().trim();
		String phone = phoneEdit.getText().toString().trim();
		String email = emailEdit.getText().toString().trim();
		// Name and phone are required; the e-mail may be left out.
		if (name.length() == 0 || phone.length() == 0) {
			YSApplication.showToast(this, getString(R.string.add_contact_missing));
			return;
		}
		// A raw contact of no account, then its name, phone and e-mail rows, in one batch, so the
		// address book changes once, with the whole contact.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A null account type and name make a contact that lives only on the device, not tied to
		// any sync account.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		// The name is stored only as a display name, with no type column, hence the null and 0.
		ops.add(insertData(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, null, 0));
		ops.add(insertData(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, Phone.TYPE_MOBILE));
		if (email.length() > 0)
			ops.add(insertData(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE, Email.TYPE_HOME));
		try {
			// applyBatch's checked exceptions are rethrown unchecked, so a failed save never
			// reaches the toast and finish() below.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		YSApplication.showToast(this, getString(R.string.add_contact_done));
		finish();
	}

	private ContentProviderOperation insertData(String mimeType, String column, String value, String typeColumn, int type) {
		// Back reference 0 fills RAW_CONTACT_ID with the id created by the first operation in the
		// batch, the raw contact insert.
		ContentProviderOperation.Builder data = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType)
				.withValue(column, value);
		// A null typeColumn leaves the type out, as for the name row.
		if (typeColumn != null)
			data.withValue(typeColumn, type);
		return data.build();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the Up arrow enabled in onCreate; finishing returns to the previous
		// screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
