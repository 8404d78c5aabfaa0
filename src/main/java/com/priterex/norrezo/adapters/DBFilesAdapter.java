/*
 * Lists Dropbox entries under one sticky header in the Dropbox colour, and lets the user select
 * files in edit mode. Selection state lives in YSApplication.db and is read back on every bind.
 * Selecting a file first fetches a share link through YSApplication.mApi on a background
 * AsyncTask. Only after the link arrives is the file stored as selected, and the list is then
 * redrawn. Deselecting deletes the stored entry at once. File icons come from UrlImageViewHelper
 * with a "db_file:" key, with a per-extension resource as the default.
 */
package com.priterex.norrezo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priterex.norrezo.utils.YooFilesUtils;
import com.bugsense.trace.BugSenseHandler;
import com.dropbox.client2.DropboxAPI;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.vincestyling.android.ui.CustomTextView;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DBFilesAdapter extends ArrayAdapter<SAFile> implements StickyListHeadersAdapter {

	private LayoutInflater inflater;

	private Context mContext;
	private ArrayList<SAFile> mData;
	private boolean	isEditMode;
	private String headerString;
	private ArrayList<Integer>checkboxPressList;

	/**
	 * Works like the local adapter, but here the root is "/". When the header is not "/" and row 0
	 * is not already "..", a ".." entry is added to the caller's list. An empty list always gets
	 * one. Any exception is caught and reported to BugSense.
	 */
	public DBFilesAdapter(Context c, ArrayList<SAFile> data, boolean editMode, String headerString){
		super(c, R.layout.files_row, android.R.id.text1);
		try {
		inflater = LayoutInflater.from(c);
		mContext = c;
		mData = data;
		isEditMode = editMode;
		this.headerString = headerString;

		if (mData.size() > 0) {
			if(!headerString.equals("/") && !mData.get(0).getFileName().equals("..")){
				mData.add(0,new SAFile("..",true,"","",-1,"","",0));
			}
		}
		else{
			mData.add(0,new SAFile("..",true,"","",-1,"","",0));
		}
		
		// Holds one 0 for each row, including the ".." entry just added.
		checkboxPressList = new ArrayList<Integer>();
		for(int i = 0; i < mData.size();i++){
			checkboxPressList.add(0);
		}
		isEditMode = editMode;
		}catch(Exception e){
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}

	@SuppressLint("DefaultLocale") @Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// Failures while binding are caught, printed and sent to BugSense. The view is then
		// returned in whatever state binding reached.
		try{
		ListViewHolder holder = null;

		if (view == null) {
			holder = new ListViewHolder();
			// Loading a row from a xml
			view = inflater.inflate(R.layout.db_files_row);
			holder.text = (CustomTextView) view.findViewById(android.R.id.text1);
			holder.size = (TextView) view.findViewById(R.id.sizeTextView);
			holder.typeImage = (ImageView) view.findViewById(R.id.fileTypeImage);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
			holder.selectButton = (Button)view.findViewById(R.id.selectButton);
			holder.checkButton = (Button)view.findViewById(R.id.checkButton);
			holder.text.setTypeface(YSApplication.fontHelvetica);
			holder.view = view.findViewById(R.id.view);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		SAFile item = mData.get(position);
		
		// Only the last row shows the extra view; every other row hides it.
		if(position == mData.size() - 1){
			holder.view.setVisibility(View.VISIBLE);
		}
		else{
			holder.view.setVisibility(View.GONE);
		}
		// In edit mode the checkbox itself stays invisible but still holds the selection state.
		// Files show both buttons and a clickable select button. Folders hide the select button
		// and cannot be selected.
		if (isEditMode) {
			if(!item.isFolder()){
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.selectButton.setVisibility(View.VISIBLE);
				holder.checkButton.setVisibility(View.VISIBLE);
				holder.selectButton.setClickable(true);
			}
			else{
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.selectButton.setVisibility(View.GONE);
				holder.checkButton.setVisibility(View.INVISIBLE);
				holder.selectButton.setClickable(false);
			}
			// The button drawables follow the stored selection on each bind, so a recycled row
			// always matches this item.
			if (YSApplication.db.checkSelectedFile(item.getPath(), item.getType()) != 0) {
				holder.checkBox.setChecked(true);
				holder.selectButton.setBackgroundResource(R.drawable.btn_select_dbfiles_second);
				holder.checkButton.setBackgroundResource(R.drawable.btn_check_dbfiles_selected);
			}
			else{
				holder.checkBox.setChecked(false);
				holder.selectButton.setBackgroundResource(R.drawable.btn_select_dbfiles_first);
				holder.checkButton.setBackgroundResource(R.drawable.btn_check_files_simple);
			}
		}
		else{
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.checkButton.setVisibility(View.INVISIBLE);
			holder.selectButton.setVisibility(View.GONE);
			holder.selectButton.setClickable(false);
		}

		// Rebound on every call so that the click uses this row's position and holder.
		holder.selectButton.setOnClickListener(new CustomOnClickCheckbox(position,holder));

		holder.text.setText(item.getFileName().toUpperCase());
		
		

		if(item.isFolder()){
			holder.typeImage.setImageResource(R.drawable.img_folder);
			holder.size.setVisibility(View.GONE);
		}
		else{
			holder.size.setVisibility(View.VISIBLE);
			// The size string must parse as a long. If it does not, the exception skips the rest
			// of this row's binding through the outer catch.
			holder.size.setText(YooFilesUtils.readableFileSize(Long.parseLong(item.getSize())));
			
				try{
					// The "db_file:" prefix plus the path acts as the key for UrlImageViewHelper.
					// The icon resource for the lower-cased extension is shown as the default.
					UrlImageViewHelper.setUrlDrawable(holder.typeImage, "db_file:" + item.getPath(), YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(item.getFileName()).toLowerCase()));
					
				}
			
				catch(Exception e){
					e.printStackTrace();
					// If the image helper throws, the row falls back to the plain per-extension
					// icon.
					holder.typeImage.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(item.getFileName()).toLowerCase()));
				}
				
			
		}
		

		}catch(Exception e){
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		
		return view;
	}

	class ListViewHolder {
		CustomTextView text;
		TextView size;
		ImageView typeImage;
		CheckBox	checkBox;
		Button selectButton;
		Button checkButton;
		View view;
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
		View view1 = view.findViewById(R.id.view);
		view1.setBackgroundColor(mContext.getResources().getColor(R.color.ys_dropbox_color));
		TextView text = (TextView) view.findViewById(R.id.text1);
		text.setTypeface(YSApplication.fontHelvetica);
		text.setTextColor(mContext.getResources().getColor(R.color.ys_dropbox_color));
		text.setText(headerString);

		return view;
	}

	class HeaderViewHolder {
		TextView text1;
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}



	/**
	 * Handles taps on the select button. The hidden checkbox in the holder decides whether the tap
	 * deselects or selects.
	 */
	class CustomOnClickCheckbox implements View.OnClickListener {
		private int mPosition;
		private ListViewHolder mHolder;


		public CustomOnClickCheckbox(int position,ListViewHolder holder) {
			mPosition = position;
			mHolder = holder;
		}

		@Override
		public void onClick(View arg0) {
				// Deselecting happens synchronously: the checkbox is cleared, the database row is
				// deleted and both buttons go back to their unselected drawables. Selecting is
				// deferred until the share link has been fetched.
				if(mHolder.checkBox.isChecked()){
					mHolder.checkBox.setChecked(false);
					//Delete
					YSApplication.db.deleteSelectedFile(mData.get(mPosition).getPath(),mData.get(mPosition).getType());
					mHolder.checkButton.setBackgroundResource(R.drawable.btn_check_files_simple);
					mHolder.selectButton.setBackgroundResource(R.drawable.btn_select_dbfiles_first);

				}
				else{
					GetShareLink mShareGetShareLink = new GetShareLink(mData.get(mPosition).getPath(), mHolder, mPosition);
					mShareGetShareLink.execute();
				}
		}
	}
	
	
	/**
	 * Fetches a share link for mPath off the UI thread. Only on success does it mark the row's
	 * file selected with that link and a progress value of -1. mPosition indexes mData, so it
	 * assumes the list has not changed since the tap.
	 */
	class GetShareLink extends AsyncTask<Void, Void, String> {
		private ListViewHolder mHolder;
		private int mPosition;
		private String mPath;

		public GetShareLink(String path,ListViewHolder holder, int position) {
			mPath = path;
			mHolder = holder;
			mPosition = position;
		}

		@Override
		protected String doInBackground(Void... params) {
				DropboxAPI.DropboxLink link;
				String url = null;
				try {
					link = YSApplication.mApi.share(mPath);
					url = link.url;
				} catch (Exception e) {
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				}
				
				// Returns null when the share call throws, and onPostExecute then leaves the row
				// and the database unchanged.
				return url;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null){
				YSApplication.logmsg("SHARED_LINK", result);
				mHolder.checkBox.setChecked(true);
				// The link and progress value are set on the SAFile in mData before it is stored,
				// so the list item and the stored copy agree.
				SAFile file = mData.get(mPosition);
				file.setLink(result);
				file.setProgressValue(-1);
				YSApplication.db.addSelectedFile(file);
				mHolder.checkButton.setBackgroundResource(R.drawable.btn_check_dbfiles_selected);
				mHolder.selectButton.setBackgroundResource(R.drawable.btn_select_dbfiles_second);
				// The holder may show another row by now; the rows are drawn again from the stored
				// selection.
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reads a static int field named variableName from class c by reflection, for example an id
	 * field of a generated resource class. It returns -1 when the field is missing or cannot be
	 * read.
	 */
	public static int getResId(String variableName, Context context, Class<?> c) {

	    int resId = -1;
	    try {
	        Field idField = c.getDeclaredField(variableName);
	        resId = idField.getInt(idField);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	    return resId;
	}
	
	public static Drawable getAndroidDrawable(String pDrawableName){
	    // getIdentifier returns 0 for an unknown name. That case yields null instead of a drawable
	    // looked up from the system resources.
	    int resourceId = Resources.getSystem().getIdentifier(pDrawableName, "drawable", "android");
	    return (resourceId == 0) ? null : Resources.getSystem().getDrawable(resourceId);
	}  
	
	

}
