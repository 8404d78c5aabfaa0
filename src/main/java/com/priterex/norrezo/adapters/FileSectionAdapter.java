/*
 * Feeds a fixed list of four titled groups to an expandable list, each row a string resource shown
 * in the custom typeface. Every group reports zero children, so the list never asks for a child
 * row and the child methods return nothing.
 */
package com.priterex.norrezo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norrezo.R;
import com.norrezo.YSApplication;

/**
 * The file sources of FileSectionFragment, one group each and in this order: local storage, the
 * app's NorreZo folder, Dropbox, the gallery. Groups have no children: expanding one opens its
 * browser.
 */
public class FileSectionAdapter extends BaseExpandableListAdapter {

	/**
	 * A group's index in this array is both its position and its id; reordering the array changes
	 * which source each row stands for.
	 */
	private static final int[] GROUPS = { R.string.local_files, R.string.shareapp_files,
			R.string.dropbox_files, R.string.gallery_files };

	private Context mContext;
	private LayoutInflater mInflater;

	public FileSectionAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return GROUPS.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mContext.getString(GROUPS[groupPosition]);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids can be stable because they equal the index into a fixed array.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			text.setTypeface(YSApplication.fontHelvetica);
		}
		// setText with an int resolves the string resource, the same text getGroup returns.
		text.setText(GROUPS[groupPosition]);
		return text;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
