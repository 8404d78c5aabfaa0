/*
 * Shows the device's MediaStore images and videos in a grid, loading them through four chained
 * background passes. A first image pass fills paths, ids, types and dates. When it finishes, it
 * grows the shared parallel arrays by the video count and starts a first video pass that fills the
 * video slots. Each pass's onPostExecute starts the next one: a second image pass rebuilds
 * fileList and loads micro thumbnails from the stored paths, then a second video pass appends the
 * videos and makes frame thumbnails. MyAdapter reads the arrays in place, and in edit mode a tap
 * on a cell toggles that file's selection row in the DatabaseHandler.
 */
package com.priterex.norrezo.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.Util;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.priterex.norrezo.widget.SquareImageView;
import com.crashlytics.android.Crashlytics;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Serves as the click listener for the custom action bar view and as the item click listener for
 * the grid.
 */
public class YSGalleryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * filePath, dateArray, idList, thumbnails and type are parallel arrays indexed by grid position.
	 * Images take slots 0 to imageCount-1 and videos take the slots after them.
	 */
	String[] filePath;
	String[] dateArray;
	long[] idList;
	Bitmap[] thumbnails;
	int[] type;
	/**
	 * The resolver is kept so that later passes can query the video and image tables again.
	 */
	ContentResolver cr;
	GridView gv;
	
	private ProgressBar progBar;
	
	/**
	 * Set true when an image pass starts and false when the video pass that follows it finishes.
	 */
	private boolean isLoading;
	
	/*
	 * For Edit Mode Launch
	 */
	private boolean isEditMode;
	/**
	 * Holds one SAFile per grid slot, in slot order, and only the second image and video passes
	 * add to it; the tap and selection handlers index it by grid position.
	 */
	private List<SAFile> fileList;
	private MyAdapter mAdapter;
	private RelativeLayout bottomLayout;
	
	// VIEW INITIALIZATIONS
	private RelativeLayout relLay;
	/**
	 * A vertical layout built in onCreate, whose drawables onDestroy unbinds.
	 */
	LinearLayout layout;
	
	/**
	 * The four loader tasks are kept in fields so that onDestroy can cancel whichever of them
	 * exist.
	 */
	MyAsyncTaskFile myAsyncTaskFile;
	MyAsyncVideoTaskFile myAsyncVideoTaskFile;
	MyAsyncTask myAsyncTask;
	MyAsyncVideoTask videoTask;
	
	// running item count shared by the loading tasks
	private int itemCount;
	
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		/*
		 * ACTION BAR
		 */
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_imagesvideos_color));

		// The custom action bar view; a click on its mainLayout goes to onClick, which finishes
		// the activity.
		View viewAb = getLayoutInflater().inflate(R.layout.ab_gallery);
		TextView titleText = (TextView)viewAb.findViewById(R.id.titleText);
		titleText.setTypeface(YSApplication.fontHelvetica);
	
		relLay = (RelativeLayout)viewAb.findViewById(R.id.mainLayout);
		relLay.setOnClickListener(this);
		getSupportActionBar().setCustomView(viewAb);

		cr = getContentResolver();
		
		// The image cursor's row count sets the first size of every parallel array, and the first
		// image pass's onPostExecute adds the video slots later. The cursor itself is handed to
		// the task, which walks it on a background thread.
		@SuppressWarnings("deprecation")
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int cursorCount = cursor.getCount();

		thumbnails = new Bitmap[cursorCount];	
		filePath = new String[cursorCount];
		dateArray = new String[cursorCount];
		type = new int[cursorCount];
		idList = new long[cursorCount];
		
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		gv = (GridView)findViewById(R.id.gridview);
		gv.setOnItemClickListener(this);
		progBar = (ProgressBar)findViewById(R.id.progressBar);
		bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
		
		// On Honeycomb and later, execute would queue the task on a serial executor, so the thread
		// pool executor is named explicitly.
		myAsyncTaskFile = new MyAsyncTaskFile();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			myAsyncTaskFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cursor);
		else
			myAsyncTaskFile.execute(cursor);
		
		isEditMode = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption sets isCancelled, which the loaders' row loops check; the
		// cancels run before makeBitmapNull recycles the thumbnails.
		if(myAsyncTask != null)
			myAsyncTask.cancel(true);
		if(videoTask != null)
			videoTask.cancel(true);
		if(myAsyncTaskFile != null)
			myAsyncTaskFile.cancel(true);
		if(myAsyncVideoTaskFile != null)
			myAsyncVideoTaskFile.cancel(true);
		unbindDrawables(layout);
		
		makeBitmapNull();
		
		System.gc();
	}
	
	/**
	 * Recycles each non-null thumbnail to release its pixel memory; a recycled bitmap can no
	 * longer be drawn, so this call belongs only in teardown.
	 */
	private void makeBitmapNull(){
		for (int i=0; i<thumbnails.length; i++) {
			if(thumbnails[i] != null)
				thumbnails[i].recycle();
		}
	}
	
	/**
	 * Walks the view tree depth first and clears each background drawable's callback so it keeps
	 * no reference to its view, then empties each group once its children are done.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {     

			Log.v("DEST", view.getClass()+"");
			for (int i = 0; i <((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if(!(view instanceof GridView)){
				((ViewGroup) view).removeAllViews();
			}
			else{
				gv.removeAllViewsInLayout();
			}
		}
	}
	
	/**
	 * The loaders call this from doInBackground, so the adapter work is posted to the UI thread.
	 * The first call creates the adapter in the current edit mode and hides the progress bar, and
	 * later calls only notify it. Because the adapter reads the arrays directly, each notify shows
	 * whatever slots have been filled so far.
	 */
	private void refreshAdapter(){
		
		runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
			  if(mAdapter == null){
					progBar.setVisibility(View.INVISIBLE);
				mAdapter = new MyAdapter(isEditMode);
				gv.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
		  }
		});
	}
	
	/**
	 * Builds a MINI_KIND frame thumbnail from the video file path through ThumbnailUtils, which
	 * returns null when it cannot decode a frame; getView then shows the file-type icon for that
	 * slot.
	 */
	public Bitmap getVideoThumbnail(ContentResolver cr, String path, long id) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		
		Bitmap curThumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		
		return curThumb;
	}


	/**
	 * Finds the MediaStore image id whose DATA column equals path, then fetches that image's
	 * MICRO_KIND thumbnail. Returns null when no row matches, and the cursor is closed on both
	 * branches before the method returns.
	 */
	public static Bitmap getThumbnail(ContentResolver cont,String path) throws Exception {
		
            Cursor ca = cont.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
            		new String[] { MediaStore.Images.Media._ID },
            		MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[] {path}, null);
            
            Bitmap bitmap = null;
            if (ca != null && ca.moveToFirst()) {
                int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                ca.close();
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cont, id,
                		MediaStore.Images.Thumbnails.MICRO_KIND, null);
            	
            }else{
            	ca.close();
            }
            
            return bitmap;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.img_files, menu);        
        return true;
    }
	
	
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        case R.id.menu_edit:
	        	// Toggles edit mode; the adapter's isInEdit flag decides whether getView shows the
	        	// select button and the selection overlay.
	        	if(isEditMode){
	        		bottomLayout.setVisibility(View.GONE);
	        		item.setIcon(R.drawable.btn_select_img_normal);
	        		isEditMode = false;
	        		if(mAdapter != null){
	        			mAdapter.isInEdit = false;
	        			mAdapter.notifyDataSetChanged();
	        		}
	        	}else{
	        		bottomLayout.setVisibility(View.GONE);
	        		item.setIcon(R.drawable.btn_select_img_edit);
	        		isEditMode = true;
	        		// Before the first pass has shown the grid there is no adapter yet; it is made
	        		// in the mode chosen here.
	        		if(mAdapter != null){
	        			mAdapter.isInEdit = true;
	        			mAdapter.notifyDataSetChanged();
	        		}
	        	}
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
        }
        return true;
        
    }
    
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mainLayout:
			finish();
			break;
		default:
			break;
		}
	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// Copies every fileList path into YSApplication.photoList in slot order, so photoList
    	// indexes match grid positions and load_position carries that index. Any exception from
    	// building the list or starting an activity is swallowed, so a failed tap does nothing.
    	try {
			YSApplication.photoList = new ArrayList<String>();
			for (int i = 0; i < fileList.size(); i++) {
				YSApplication.photoList.add(fileList.get(i).getPath());
			}
			
			// Type 0 marks an image slot, which opens the preview at this position; any other
			// value means a video, which goes to an external viewer with a video MIME type, and an
			// alert appears if no app can open it.
			if(type[position] == 0){
				Intent i = new Intent(YSGalleryActivity.this,
						YSPreviewActivity.class);
				i.putExtra("load_position", position);
				startActivity(i);
	
			}else{
				try{
					Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
					intentToPlayVideo.setDataAndType(Uri.fromFile(new File(YSApplication.photoList.get(position))), "video/*");
					startActivity(intentToPlayVideo);
				}catch(Exception e){
					Util.displayAlertNoTitle(YSGalleryActivity.this, "No application found to open the file.", true);
				}
			}
		} catch (Exception e) {
		}
    }
   
    /**
     * Reads the activity's parallel arrays in place instead of keeping a copy, so after the arrays
     * are replaced by larger ones the next notify shows the added slots.
     */
    class MyAdapter extends BaseAdapter{
    	
    	private Animation fadeIn;
    	private int fadeInDuration = 500;
    	
    	class GalleryHolder{
        	SquareImageView image;
        	CheckBox checkBox;
        	View transparentView;
    		ImageView selectImage;
    		Button selectButton;
    		RelativeLayout playView;
        }
    	
    	public boolean isInEdit;
    	
    	public MyAdapter(boolean isEdit) {
			isInEdit = isEdit;
			
			fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(fadeInDuration);
		}

		@Override
		public int getCount() {
			// Counts every allocated slot, including slots a pass has not filled yet; those cells
			// show an icon in place of a thumbnail until their data arrives.
			return filePath.length;
		}

		@Override
		public Object getItem(int position) {
			return thumbnails[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled row views through the GalleryHolder stored as each view's tag, then
		 * binds this position's thumbnail, overlay and selection state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			YSApplication.logmsg("GALLERY", isInEdit+"");

			View v = convertView;  

	        GalleryHolder holder;  
	        
	        if(v == null){  

	            v = getLayoutInflater().inflate(R.layout.gridview_layout, null);  

	            holder = new GalleryHolder();  

	            holder.image = (SquareImageView) v.findViewById(R.id.icon_image);  
	            holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
	            holder.transparentView = v.findViewById(R.id.transparentView);
	            holder.selectImage = (ImageView) v.findViewById(R.id.selectImageView);
	            holder.selectButton = (Button) v.findViewById(R.id.selectButton);
	            holder.playView = (RelativeLayout)v.findViewById(R.id.play);

	            v.setTag(holder);  
	        }else{
	            holder = (GalleryHolder) v.getTag();
	        }  
			
	        // Images never get the play overlay. A video gets a black backdrop and the overlay
	        // only once its thumbnail exists, so videos still waiting for the second video pass
	        // look like plain cells.
	        if(type[position] == 0){
	        	holder.image.setBackgroundColor(Color.TRANSPARENT);
	        	holder.playView.setVisibility(View.INVISIBLE);
	        }else{
	        	if(thumbnails[position] == null){
	        		holder.image.setBackgroundColor(Color.TRANSPARENT);
		        	holder.playView.setVisibility(View.INVISIBLE);
	        	}else{
	        		holder.image.setBackgroundColor(Color.BLACK);
		        	holder.playView.setVisibility(View.VISIBLE);
	        	}
	        }
	        	        
	        // With no thumbnail, the cell shows an icon chosen from the lower-cased file
	        // extension, and if that lookup throws, the unknown-file icon is used.
	        if(thumbnails[position] != null){
	        	holder.image.setImageBitmap(thumbnails[position]);
	        }else{
	        	try{
					holder.image.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(filePath[position]).toLowerCase()));
				}catch(Exception e){
					holder.image.setImageResource(R.drawable.ic_file_unknown);
				}
	        }
	        
			
			// A new listener is bound on every call because recycled views move between positions;
			// it captures this position and this holder.
			holder.selectButton.setOnClickListener(new CustomOnClickCheckBoxListener(position, holder));
			
			// The checkbox stays GONE even in edit mode: its checked state only records the
			// selection for the click listener, while transparentView and selectImage show it.
			if(isInEdit){
				holder.checkBox.setVisibility(View.GONE);
				holder.selectButton.setVisibility(View.VISIBLE);
				holder.selectButton.setClickable(true);
				
				// The shared database handler is created lazily the first time it is needed.
				if(YSApplication.db == null)
					YSApplication.db = new DatabaseHandler(getApplicationContext());
				
				// A file counts as selected if the database holds its path under code 3 or code 1.
				// If fileList has no entry for this position yet, get throws and the cell is drawn
				// unselected.
				try {
					if(YSApplication.db.checkSelectedFile(fileList.get(position).getPath(), 3) > 0 ||
							YSApplication.db.checkSelectedFile(fileList.get(position).getPath(), 1) > 0){
						holder.checkBox.setChecked(true);
						holder.transparentView.setVisibility(View.VISIBLE);
						holder.selectImage.setVisibility(View.VISIBLE);
					}
					else{
						holder.checkBox.setChecked(false);
						holder.transparentView.setVisibility(View.GONE);
						holder.selectImage.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					holder.checkBox.setChecked(false);
					holder.transparentView.setVisibility(View.GONE);
					holder.selectImage.setVisibility(View.GONE);
				}
			}
			else{
				holder.checkBox.setVisibility(View.GONE);
				holder.transparentView.setVisibility(View.GONE);
				holder.selectImage.setVisibility(View.GONE);
				holder.selectButton.setVisibility(View.GONE);
				holder.selectButton.setClickable(false);
			}
						
			return v;  

			
		}
		
		/**
		 * Toggles the selection for one grid position, using the holder's hidden checkbox as the
		 * current state.
		 */
		private class CustomOnClickCheckBoxListener implements View.OnClickListener{

			private int mPosition;

	        private GalleryHolder mHolder;

	        private CustomOnClickCheckBoxListener(int position, GalleryHolder holder){
	            mPosition = position;
	            mHolder = holder;
	        }

	        @Override
	        public void onClick(View v) {
	        	
	        	if(YSApplication.db == null)
					YSApplication.db = new DatabaseHandler(getApplicationContext());
	        	
	        	// fileList fills only during the second passes, so taps on positions it does not
	        	// cover yet are ignored.
	        	if(mPosition < fileList.size()){
	        		// Unselecting deletes the path under both codes, matching the check that
	        		// getView makes.
	        		if(mHolder.checkBox.isChecked()){
		            	mHolder.checkBox.setChecked(false);
		            	YSApplication.db.deleteSelectedFile(fileList.get(mPosition).getPath(), 3);
		            	YSApplication.db.deleteSelectedFile(fileList.get(mPosition).getPath(), 1);
		            	mHolder.transparentView.setVisibility(View.GONE);
		            	mHolder.selectImage.setVisibility(View.GONE);
		            }
		            else{
		            	mHolder.checkBox.setChecked(true);
		            	// data is the same object held in fileList, so the progress value set here
		            	// stays on the list entry as well.
		            	SAFile data = fileList.get(mPosition);
						data.setProgressValue(-2);
						YSApplication.db.addSelectedFile(data);
		            	mHolder.transparentView.setVisibility(View.VISIBLE);
		            	mHolder.selectImage.setVisibility(View.VISIBLE);
		            }
	        	}
	        }
		}
	}
    
    /**
     * First image pass: records the id, path, type and formatted date of each image but no
     * thumbnail, so the grid first shows icons.
     */
    @SuppressLint("NewApi")
	class MyAsyncTaskFile extends AsyncTask<Cursor, Void, String>{
		
		@Override
		protected void onPreExecute() {
			// fileList starts empty here, and this pass adds nothing to it.
			fileList = new ArrayList<SAFile>();
			progBar.setVisibility(View.VISIBLE);
			
			isLoading = true;
		}

		@Override
		protected String doInBackground(Cursor... params) {
			
			Cursor cursor = params[0];
			
			itemCount = 0;
			
			// Counting walks the cursor past its last row, so the loop below reaches each row by
			// index with moveToPosition.
			while (cursor.moveToNext()) { 
				itemCount++;
			}	
			for (int k = itemCount-1; k >= 0; k--) {
				cursor.moveToPosition(k);
				// Once the task is cancelled, the remaining rows are skipped without touching the
				// arrays.
				if(isCancelled())
					continue;
				
				String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				
				long idC = Long.parseLong(id);
				// Rows are read from last to first, and slot itemCount-k-1 reverses them. With 5 rows, k
				// runs 4..0 and fills slots 0..4, so cursor row 4 lands in slot 0.
				idList[(itemCount - k - 1)] = idC;
				
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	
				File file = new File(path);
	
				// Files of 100 bytes or less, including paths that do not exist, for which
				// File.length reports 0, leave their slot's path and date null and their type 0.
				if(file.length() > 100){
	
					try{
						filePath[(itemCount - k - 1)] = path;
						type[(itemCount - k - 1)] = 0;
	
					}catch(Exception e){
						Crashlytics.logException(e);
						e.printStackTrace();
					}
					
					// DATE_TAKEN is read as milliseconds since the epoch; if it is missing or not
					// a number, the parse throws and the current time is kept. The date is then
					// formatted in the default locale's long date style.
					String date = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					Date d = Calendar.getInstance().getTime();
					
					try{
						Long l = Long.parseLong(date);
						d = new Date(l);
					}catch(Exception e){
						Crashlytics.logException(e);
					}
					
					DateFormat dataformat = DateFormat.getDateInstance(DateFormat.LONG);
					String str_date = dataformat.format(d);
					dateArray[(itemCount - k - 1)] = str_date;
				
				}
			}
			return "COMPLETE";
		}
		
		
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String result) {
			progBar.setVisibility(View.INVISIBLE);
			// The adapter is created here at the latest, so the image slots appear before any
			// video is counted.
			if(mAdapter == null){
				progBar.setVisibility(View.INVISIBLE);
				mAdapter = new MyAdapter(isEditMode);
				gv.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
			
			@SuppressWarnings("deprecation")
			Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,null, null, null);
			int count  = videoCursor.getCount();
			
			// grow the arrays so the videos can follow the images
			thumbnails = Arrays.copyOf(thumbnails, thumbnails.length + count);
			filePath = Arrays.copyOf(filePath, filePath.length + count);
			dateArray = Arrays.copyOf(dateArray, dateArray.length + count);
			// copyOf pads the new slots with null and 0, so an unfilled video slot reads as a type
			// 0 image until the video pass marks it.
			type = Arrays.copyOf(type, type.length + count);
			idList = Arrays.copyOf(idList, idList.length + count);
			
			myAsyncVideoTaskFile = new MyAsyncVideoTaskFile();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				myAsyncVideoTaskFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoCursor);
			else
				myAsyncVideoTaskFile.execute(videoCursor);
			
		}
	}

    /**
     * First video pass: fills the id, path and type 1 for each video slot and leaves the
     * thumbnails to the second video pass.
     */
    class MyAsyncVideoTaskFile extends AsyncTask<Cursor, Void, String>{
		
		@Override
		protected void onPreExecute() {
			progBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Cursor... params) {
			
			Cursor cursor = params[0];
			int j = 0;
			while (cursor.moveToNext()) { 
				// itemCount still holds the image count from the previous pass, so videos continue after
				// the images. With 5 images and 3 videos, itemCount becomes 8, k runs 2..0 and slot itemCount-1-k
				// fills 5..7.
				itemCount++;
				j++;
			}	
			
			for (int k = j-1; k >= 0; k--) {
				cursor.moveToPosition(k);
				// Unlike the image loops, a cancelled run still reaches the refresh below for each
				// remaining row.
				if(!isCancelled()){
				
					String id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)); 
					long idC = Long.parseLong(id);
					idList[(itemCount - 1 - k)] = idC;
					
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)); 
					File file = new File(path);
					
					YSApplication.logmsg("PATH_VIDEO", file.getPath()+" "+file.getTotalSpace()+" "+file.getName()+" id: "+idC);
					try{
						type[(itemCount - 1 - k)] = 1;
						filePath[(itemCount - 1 - k)] = path;
					}catch(Exception e){
						Crashlytics.logException(e);
						e.printStackTrace();
					}
					
					String date = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)); 
					Date d = Calendar.getInstance().getTime();
					
					try{
						Long l = Long.parseLong(date);
						d = new Date(l);
					}catch(Exception e){
						Crashlytics.logException(e);
					}
				}
				
				// Refreshes at every k divisible by 3, which always includes the last row, k = 0.
				// With 7 videos, k runs 6..0 and the refreshes happen at 6, 3 and 0.
				if(k%3 == 0)
					refreshAdapter();
			}
			return "COMPLETE";
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) { 
			// Ends the first image-and-video round, then queries the images again and starts the
			// second image pass, which loads the thumbnails.
			progBar.setVisibility(View.INVISIBLE);

			isLoading = false;
			
			if(mAdapter == null){
				progBar.setVisibility(View.INVISIBLE);
				mAdapter = new MyAdapter(isEditMode);
				gv.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
			
			cr = getContentResolver();
			
			@SuppressWarnings("deprecation")
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			cursor.getCount();
			
			myAsyncTask = new MyAsyncTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cursor);
			else
				myAsyncTask.execute(cursor);
		}
		
	}
    
    /**
     * Second image pass: rebuilds fileList and loads the thumbnails for the image slots, looking
     * them up by the paths the first pass stored.
     */
    @SuppressLint("NewApi")
	class MyAsyncTask extends AsyncTask<Cursor, Void, String>{
		
		@Override
		protected void onPreExecute() {
			// fileList is replaced, so entries from any earlier run are dropped before this pass
			// adds one per row.
			fileList = new ArrayList<SAFile>();
			
			isLoading = true;
		}

		@Override
		protected String doInBackground(Cursor... params) {
			
			Cursor cursor = params[0];
			
			// Resetting to the image count undoes the first video pass's additions, so the next
			// video pass writes into the same slots again.
			itemCount = 0;
			
			while (cursor.moveToNext()) { 
				itemCount++;
			}	
			
			for (int k = itemCount-1; k >= 0; k--) {
				cursor.moveToPosition(k);
				if(isCancelled())
					continue;
				
				String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)); 
				long idC = Long.parseLong(id);
				idList[(itemCount - k - 1)] = idC;
				
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); 
				File file = new File(path);
				// Every row gets an SAFile, even rows under the size cut, and rows are added in
				// slot order, so a fileList position equals its grid slot.
				SAFile ysFile = new SAFile(file.getName(), false, file.getPath(), file.length() + "", 3, "", "", 0);
				
				fileList.add(ysFile);
				
				if(file.length() > 100){
					
					try{
						// The thumbnail is looked up by the path the first pass stored for this
						// slot; rows whose path that pass left null fail the same size check here
						// and never reach this line.
						thumbnails[(itemCount - k - 1)] = getThumbnail(getContentResolver(), filePath[(itemCount - k - 1)]);
						type[(itemCount - k - 1)] = 0;
						
					}catch(Exception e){
						Crashlytics.logException(e);
						e.printStackTrace();
					}
					
					String date = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)); 
					Date d = Calendar.getInstance().getTime();
					
					try{
						Long l = Long.parseLong(date);
						d = new Date(l);
					}catch(Exception e){
						Crashlytics.logException(e);
					}
					
					DateFormat dataformat = DateFormat.getDateInstance(DateFormat.LONG);
					String str_date = dataformat.format(d);
					dateArray[(itemCount - k - 1)] = str_date;

								
					// The refresh sits inside the size check, so a row that fails the check on a
					// multiple of 3 also skips its refresh.
					if(k%3 == 0)
						refreshAdapter();
				}
			}
			return "COMPLETE";
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String result) {
			progBar.setVisibility(View.INVISIBLE);
			if(mAdapter == null){
				progBar.setVisibility(View.INVISIBLE);
				mAdapter = new MyAdapter(isEditMode);
				gv.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
					
			// Videos are queried again, but the arrays are not grown, because they already carry
			// the slots added after the first image pass.
			@SuppressWarnings("deprecation")
			Cursor videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,null, null, null);
			videoCursor.getCount();
			
			videoTask = new MyAsyncVideoTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				videoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoCursor);
			else
				videoTask.execute(videoCursor);
					
		}

    }
    
    
    /**
     * Second video pass: appends each video's SAFile to fileList after the images, loads a frame
     * thumbnail for its slot and marks the slot type 1.
     */
    class MyAsyncVideoTask extends AsyncTask<Cursor, Void, String>{
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Cursor... params) {
			
			Cursor cursor = params[0];
			int j = 0;
			while (cursor.moveToNext()) { 
				// As in the first video pass, itemCount continues from the image count set by MyAsyncTask,
				// so video slots follow the image slots.
				itemCount++;
				j++;
			}	

			for (int k = j-1; k >= 0; k--) {
				cursor.moveToPosition(k);
				if(!isCancelled()){
				
					String id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID)); 
					long idC = Long.parseLong(id);
					idList[(itemCount - 1 - k)] = idC;
					
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)); 
					File file = new File(path);
					
					YSApplication.logmsg("PATH_VIDEO", file.getPath()+" "+file.getTotalSpace()+" "+file.getName()+" id: "+idC);
					SAFile ysFile = new SAFile(file.getName(), false, file.getPath(), file.length() + "", 3, "", "", 0);
					
					fileList.add(ysFile);
					
					try{
							// A null frame leaves the slot without a thumbnail, so getView keeps
							// the icon and shows no play overlay.
							thumbnails[(itemCount - 1 - k)] = getVideoThumbnail(getApplicationContext().getContentResolver(), path, idC);
							type[(itemCount - 1 - k)] = 1;
					}catch(Exception e){
						Crashlytics.logException(e);
						e.printStackTrace();
					}
					
					String date = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)); 
					Date d = Calendar.getInstance().getTime();
					
					try{
						Long l = Long.parseLong(date);
						d = new Date(l);
					}catch(Exception e){
						Crashlytics.logException(e);
					}
				}
				
				// Uses the same batching as the first video pass: one refresh at every k divisible
				// by 3, including the last row.
				if(k%3 == 0)
					refreshAdapter();
			}
			return "COMPLETE";
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(String result) { 
			// End of the loading chain: clears isLoading and pushes the final state of the arrays
			// to the grid.
			progBar.setVisibility(View.INVISIBLE);
			isLoading = false;
			
			if(mAdapter == null){
				progBar.setVisibility(View.INVISIBLE);
				mAdapter = new MyAdapter(isEditMode);
				gv.setAdapter(mAdapter);
			}else{
				mAdapter.notifyDataSetChanged();
			}
		}
		
    }
}
