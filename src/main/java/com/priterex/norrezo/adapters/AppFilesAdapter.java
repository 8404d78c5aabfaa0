/*
 * Binds a list of SAFile rows to a file-row layout under a single sticky header that shows
 * headerString. The constructor prepares the list by adding a ".." entry, and getView draws each
 * row. In edit mode a checkbox on each non-folder row mirrors whether the shared YSApplication.db
 * holds that file as selected. Ticking or clearing a checkbox writes the change straight back to
 * that database, so the stored selection, not the adapter, keeps the state.
 */
package com.priterex.norrezo.adapters;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AppFilesAdapter extends ArrayAdapter<SAFile> implements StickyListHeadersAdapter {

	private LayoutInflater inflater;

	private Context mContext;
	private ArrayList<SAFile> mData;
	private boolean				inEditMode;
	private String 					headerString;

	/**
	 * The ".." entry is inserted into the caller's own list, because mData is the same ArrayList.
	 * It is added when the list is empty, even at the storage root. Otherwise it is added only
	 * when headerString is not the external storage root and row 0 is not already "..". This keeps
	 * a reused list from gaining a second "..".
	 */
	public AppFilesAdapter(Context c, ArrayList<SAFile> data, boolean editMode, String headerString){
		super(c, R.layout.files_row, android.R.id.text1);
		inflater = LayoutInflater.from(c);
		mContext = c;
		mData = data;
		this.headerString = headerString;

		// getView and the click listener both use YSApplication.db, so it is created here if no
		// other code has created it yet.
		if (YSApplication.db == null) {
			YSApplication.db = new DatabaseHandler(c.getApplicationContext());
		}
		if (mData.size() > 0) {
			if(!headerString.equals(Environment.getExternalStorageDirectory().getPath()) && !mData.get(0).getFileName().equals("..")){
				mData.add(0, new SAFile("..",true,"","",-1,"","",0));
			}
		} else {
			mData.add(0, new SAFile("..",true,"","",-1,"","",0));
		}

		inEditMode = editMode; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ListViewHolder holder = null;

		if (view == null) {
			holder = new ListViewHolder();
			view = inflater.inflate(R.layout.files_row);
			holder.text = (TextView) view.findViewById(android.R.id.text1);
			holder.typeImage = (ImageView) view.findViewById(R.id.fileTypeImage);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		SAFile item = mData.get(position);

		if (!item.isFolder()) {
			if(inEditMode){
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			else{
				holder.checkBox.setVisibility(View.INVISIBLE);
			}		
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		YSApplication.logmsg("PATH", item.getPath());
		if (inEditMode) {
			if (!item.isFolder()) {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			// A nonzero result from checkSelectedFile for this path and type counts as selected. A
			// recycled checkbox is therefore set both ways and never keeps a previous row's tick.
			if (YSApplication.db.checkSelectedFile(item.getPath(), item.getType()) != 0) {
				holder.checkBox.setChecked(true);
			}
			else{
				holder.checkBox.setChecked(false);
			}

		}
		else{
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		// A fresh listener is attached on every bind, so a recycled row view always acts on the
		// position it currently shows.
		holder.checkBox.setOnClickListener(new CustomOnClickCheckListener(position, holder.checkBox));

		holder.text.setText(item.getFileName());
		if(item.isFolder()){
			holder.typeImage.setImageResource(R.drawable.test_folder);
		}
		else{
			holder.typeImage.setImageResource(R.drawable.test_file);
		}
		return view;
	}

	class ListViewHolder {
		TextView text;
		ImageView typeImage;
		CheckBox checkBox;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.header);
		}
		TextView text = (TextView) view.findViewById(R.id.text1);
		text.setText(headerString);

		return view;
	}

	class HeaderViewHolder {
		TextView text1;
	}

	@Override
	public long getHeaderId(int position) {
		// Every position returns the same id, so all rows fall under one header.
		return 0;
	}

	private class CustomOnClickCheckListener implements View.OnClickListener {

		private int mPosition;
		private CheckBox mCheckBox;

		public CustomOnClickCheckListener(int position, CheckBox checkBox) {
			mPosition = position;
			mCheckBox = checkBox;
		}

		@Override
		public void onClick(View arg0) {
			// By the time this runs, the CheckBox has already toggled itself. isChecked therefore
			// gives the new state, and that state decides whether the file is added to or removed
			// from the database.
			if (mCheckBox.isChecked()) {
				YSApplication.db.addSelectedFile(mData.get(mPosition));
			}
			else{
				YSApplication.db.deleteSelectedFile(mData.get(mPosition).getPath(),mData.get(mPosition).getType());
			}
		}

	}

}
