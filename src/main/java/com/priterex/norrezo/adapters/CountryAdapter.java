/*
 * Builds a sorted, duplicate-free list of country names once in the constructor and serves it to a
 * sticky-header list, where rows show the name and headers show its first letter. Rows sharing a
 * header id fall under one header, so the header id has to agree with the sort order.
 */
package com.priterex.norrezo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrezo.R;
import com.norrezo.YSApplication;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The countries of R.array.CountryCodes ("callingcode,ISO"), by their display names in the default
 * locale, sorted, with a sticky header per first letter. The names are those YSRegisterActivity
 * maps back to ISO codes.
 */
public class CountryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private LayoutInflater mInflater;
	private List<String> mCountries;

	public CountryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mCountries = new ArrayList<String>();
		for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
			// Only the ISO part after the comma is used; several entries that give the same
			// country name add it once.
			String name = new Locale("", entry.split(",")[1].trim()).getDisplayCountry();
			if (!mCountries.contains(name)) {
				mCountries.add(name);
			}
		}
		// Collator order follows the default locale's rules, so accented names sit beside their
		// base letters rather than after Z as plain String order would put them.
		Collections.sort(mCountries, Collator.getInstance());
	}

	public String getCountry(int position) {
		return mCountries.get(position);
	}

	@Override
	public int getCount() {
		return mCountries.size();
	}

	@Override
	public Object getItem(int position) {
		return mCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the typeface it got when it was first inflated, so only new rows
		// need it set.
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			text.setTypeface(YSApplication.fontHelvetica);
		}
		text.setText(mCountries.get(position));
		return text;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			text.setTypeface(YSApplication.fontHelveticaBold, Typeface.BOLD);
			text.setBackgroundColor(Color.LTGRAY);
		}
		// The header id is the letter's char code, so casting it back gives the letter, e.g. 65
		// gives "A".
		text.setText(String.valueOf((char) getHeaderId(position)));
		return text;
	}

	/**
	 * The first letter without accents, so "Åland Islands" stays under "A" where it sorts.
	 */
	@Override
	public long getHeaderId(int position) {
		String first = Normalizer.normalize(mCountries.get(position).substring(0, 1), Normalizer.Form.NFD);
		return Character.toUpperCase(first.charAt(0));
	}
}
