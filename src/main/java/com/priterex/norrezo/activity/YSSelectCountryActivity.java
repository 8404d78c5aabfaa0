/*
 * Lets the user pick a country from a list with sticky headers and returns the choice to the
 * caller. CountryAdapter supplies the rows. A tap puts the row position and the adapter's country
 * name into the result with RESULT_OK, then closes the screen; YSRegisterActivity looks that name
 * up by display name. Home closes without setting a result, so the caller sees no RESULT_OK and
 * keeps its prefix.
 */
package com.priterex.norrezo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.priterex.norrezo.adapters.CountryAdapter;
import com.norrezo.R;
import com.norrezo.widget.TypefaceSpan;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ArrayAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("NewApi")
public class YSSelectCountryActivity extends Activity implements AdapterView.OnItemClickListener {

	private StickyListHeadersListView mList;
	private CountryAdapter mAdapter;
	
	protected ListAdapter onObtainData() {
        return ArrayAdapter.createFromResource(
                this, R.array.countries, R.layout.simple_list_item_1);
    }

	/**
	 * Any exception from the fast-scroll or scrollbar calls is swallowed, so list setup goes on
	 * with the defaults.
	 */
	protected void onPrepareList(StickyListHeadersListView list) {
        try {
            list.setFastScrollAlwaysVisible(true);
            list.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        } catch (Exception e) {
            // ignored
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title reuses the register_device string, drawn with the Helvetica typeface span.
		SpannableString title = new SpannableString(getString(R.string.register_device));
		title.setSpan(new TypefaceSpan(this, "Helvetica.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		setTitle(title);
		setContentView(R.layout.fragment_files);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
	    mList = (StickyListHeadersListView) findViewById(R.id.list);
	    mList.setFastScrollEnabled(true);
        mAdapter = new CountryAdapter(this);

        // The list is prepared before the adapter is attached.
        onPrepareList(mList);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent intent = new Intent();
	    intent.putExtra("position", position);
	    // The caller maps this country name back to an ISO code; the position goes along as well.
	    intent.putExtra("country", mAdapter.getCountry(position));
	    setResult(RESULT_OK, intent);
	    finish();
	}
	
}
