/*
 * Lists local files under one sticky header in the files colour, with a select button on each file
 * row in edit mode. A file's selection is held in two places: YSApplication.db, where it may be
 * stored under its own type or type 3, and the static YSFilesActivity.pathSelectedFiles list. Each
 * click updates both. Rows for images try a MediaStore micro thumbnail. Every other file, and any
 * failed lookup, gets a per-extension icon.
 */
package com.priterex.norrezo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priterex.norrezo.activity.YSFilesActivity;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.vincestyling.android.ui.CustomTextView;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FilesAdapter extends ArrayAdapter<SAFile> implements StickyListHeadersAdapter {

	private LayoutInflater inflater;

	private Context mContext;
	private ArrayList<SAFile> mData;
	private boolean inEditMode;
	private String headerString;

	/**
	 * Adds ".." to the caller's list when it is empty, or when the header is not the external
	 * storage root and row 0 is not already "..". It also creates YSApplication.db if no other
	 * code has done so.
	 */
	public FilesAdapter(Context c, ArrayList<SAFile> data, boolean editMode, String headerString){
		super(c, R.layout.files_row, android.R.id.text1);
		inflater = LayoutInflater.from(c);
		mContext = c;
		mData = data;
		this.headerString = headerString;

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

		// Only the final row shows the extra view.
		if(position == mData.size() - 1){
			holder.view.setVisibility(View.VISIBLE);
		}
		else{
			holder.view.setVisibility(View.GONE);
		}
		if (inEditMode) {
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
			// A row counts as selected if the database has its path under the item's own type or
			// under type 3. The deselect click accordingly deletes both.
			if (YSApplication.db.checkSelectedFile(item.getPath(), item.getType()) != 0 
					|| YSApplication.db.checkSelectedFile(item.getPath(), 3) != 0) {
				holder.checkBox.setChecked(true);
				holder.selectButton.setBackgroundResource(R.drawable.btn_select_files_second);
				holder.checkButton.setBackgroundResource(R.drawable.btn_check_files);
			}
			else{
				holder.checkBox.setChecked(false);
				holder.selectButton.setBackgroundResource(R.drawable.btn_select_files_first);
				holder.checkButton.setBackgroundResource(R.drawable.btn_check_files_simple);
			}

		}
		else{
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.checkButton.setVisibility(View.INVISIBLE);
			holder.selectButton.setVisibility(View.GONE);
			holder.selectButton.setClickable(false);
		}

		holder.selectButton.setOnClickListener(new CustomOnClickCheckListener(position,holder));

		holder.text.setText(item.getFileName().toUpperCase());
		if(item.isFolder()){
			holder.typeImage.setImageResource(R.drawable.img_folder);
			holder.size.setVisibility(View.GONE);
		}
		else{
			holder.typeImage.setImageResource(R.drawable.test_file);
			holder.size.setVisibility(View.VISIBLE);

			// Formats the parsed byte count and upper-cases the result. A size string that is not
			// a number throws here.
			holder.size.setText(YooFilesUtils.readableFileSize(Long.parseLong(item.getSize())).toUpperCase());

			try {
				// The MIME major type decides the icon. For "image" the MediaStore row whose DATA
				// equals this path supplies the _ID for a micro thumbnail. If no row matches,
				// moveToFirst leaves the cursor unpositioned and getLong throws. The cursor is
				// still closed in finally, and the catch below shows the extension icon.
				if (YooFilesUtils.getFileMime(item.getPath()).split("/")[0].equals("image")) {
					String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
					Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "= ?", new String[]{item.getPath()}, null);
					try {
						cursor.moveToFirst();
						Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)), MediaStore.Images.Thumbnails.MICRO_KIND, null);
						holder.typeImage.setImageBitmap(b);
					} finally {
						cursor.close();
					}
				}
				else{
					holder.typeImage.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(item.getPath().toLowerCase())));
				}
			} catch (Exception e) {
				// Any failure in the thumbnail or MIME lookup ends with the icon for the
				// lower-cased path's extension.
				holder.typeImage.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(item.getPath().toLowerCase())));
			}

		}
		return view;
	}

	/**
	 * Swaps in a new list and redraws. Unlike the constructor, it adds no ".." entry.
	 */
	public void setData(ArrayList<SAFile> newData) {
		mData = newData;
		notifyDataSetChanged();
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
		view1.setBackgroundColor(mContext.getResources().getColor(R.color.ys_files_color));
		TextView text = (TextView) view.findViewById(R.id.text1);
		text.setTypeface(YSApplication.fontHelvetica);
		text.setTextColor(mContext.getResources().getColor(R.color.ys_files_color));
		text.setText(headerString);
		return view;
	}

	class HeaderViewHolder {
		TextView text1;
	}

	class ListViewHolder {
		CustomTextView text;
		TextView size;
		ImageView typeImage;
		CheckBox	checkBox;
		Button	selectButton;
		Button	checkButton;
		View	view;
	}

	@Override
	public long getHeaderId(int position) {
		// One header id for all rows.
		return 0;
	}

	private class CustomOnClickCheckListener implements View.OnClickListener {

		private int mPosition;
		private ListViewHolder mHolder;

		public CustomOnClickCheckListener(int position, ListViewHolder holder) {
			mPosition = position;
			mHolder = holder;
		}

		@Override
		public void onClick(View v) {
			// Deselecting clears the checkbox and deletes the path under both the item's type and
			// type 3. It then resets the drawables and drops the path from the shared activity
			// list.
			if (mHolder.checkBox.isChecked()) {
				mHolder.checkBox.setChecked(false);
				YSApplication.db.deleteSelectedFile(mData.get(mPosition).getPath(),mData.get(mPosition).getType());
				YSApplication.db.deleteSelectedFile(mData.get(mPosition).getPath(),3);
				mHolder.checkButton.setBackgroundResource(R.drawable.btn_check_files_simple);
				mHolder.selectButton.setBackgroundResource(R.drawable.btn_select_files_first);
				// Every entry with this path is removed. remove(i--) makes the loop check the same
				// index again. For example, with [a, b] and a matching, removing index 0 shifts b
				// to index 0, and i goes back to -1 and then to 0.
				for(int i = 0;i<YSFilesActivity.pathSelectedFiles.size();i++){
					if(YSFilesActivity.pathSelectedFiles.get(i).getPath().equals(mData.get(mPosition).getPath())){
						YSFilesActivity.pathSelectedFiles.remove(i--);
					}
				}
			}
			else{

				mHolder.checkBox.setChecked(true);
				SAFile data = mData.get(mPosition);
				// The item is marked with a progress value of -3 before it is stored. The same
				// object is also added to the activity's list.
				data.setProgressValue(-3);
				YSApplication.db.addSelectedFile(data);
				YSFilesActivity.pathSelectedFiles.add(data);
				mHolder.checkButton.setBackgroundResource(R.drawable.btn_check_files);
				mHolder.selectButton.setBackgroundResource(R.drawable.btn_select_files_second);
			}
		}
	}
}
