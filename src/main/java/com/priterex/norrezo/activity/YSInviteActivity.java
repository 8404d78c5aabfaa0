/*
 * Shows an invite dialog in a transparent, title-less window, offering an email or SMS invite to
 * contacts passed in by the launching intent. onCreate reads the "email" string and the
 * "phone_list" JSON string into fields. onClick hands them to the mail chooser or the SMS app. The
 * finish and cancel buttons both just close the activity.
 */
package com.priterex.norrezo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.norrezo.R;
import com.norrezo.YSApplication;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.widget.Button;
import org.json.JSONArray;
import org.json.JSONException;

public class YSInviteActivity extends Activity implements View.OnClickListener {

	private Button cancelButton, smsButton, emailButton, finishButton;
	private String phoneNumberListString, email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; the platform throws if a window
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.activity_invite);
	
		cancelButton = (Button)findViewById(R.id.cancelButton);
		emailButton = (Button)findViewById(R.id.emailButton);
		smsButton = (Button)findViewById(R.id.smsButton);
		finishButton = (Button)findViewById(R.id.finishButton);
		
		//typefaces
		cancelButton.setTypeface(YSApplication.fontHelveticaBold);
		emailButton.setTypeface(YSApplication.fontHelvetica);
		smsButton.setTypeface(YSApplication.fontHelvetica);
		
		//click listener
		cancelButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		smsButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		
		// Either extra may be null when the launcher leaves it out; the fields are only read when
		// a button is pressed.
		Intent inviteIntent = getIntent();
		phoneNumberListString = inviteIntent.getStringExtra("phone_list");
		email = inviteIntent.getStringExtra("email");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishButton:
			finish();
			break;
		case R.id.cancelButton:
			finish();
			break;
		case R.id.emailButton:
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			// EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			intent.putExtra(Intent.EXTRA_SUBJECT, "NorreZo invite");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_email_msg));
			// A null title lets the platform show its default chooser heading.
			Intent mailer = Intent.createChooser(intent, null);
			startActivity(mailer);
			break;
		case R.id.smsButton:
			String phone = "";
			try {
				JSONArray phoneArray = new JSONArray(phoneNumberListString);
				for (int i = 0; i < phoneArray.length(); i++) {
					// The separator goes after every entry except the last, so
					// [{"phone":"111"},{"phone":"222"}] becomes "111; 222". On a JSONException,
					// the numbers joined so far are still sent.
					if(i != phoneArray.length()-1)
						phone += phoneArray.getJSONObject(i).getString("phone")+"; ";
					else
						phone += phoneArray.getJSONObject(i).getString("phone");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The smsto: URI addresses the SMS app with the joined recipients, and sms_body
			// prefills the message text.
			Uri smsUri = Uri.parse("smsto:"+phone);
			Intent sms_intent = new Intent(Intent.ACTION_SENDTO, smsUri);
			sms_intent.putExtra("sms_body", getString(R.string.invite_sms_msg));
			startActivity(sms_intent);
			break;
		default:
			break;
		}
	}
}
