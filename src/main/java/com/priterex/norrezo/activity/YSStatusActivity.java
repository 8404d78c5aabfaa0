/*
 * Shows the files and recipient devices picked for a transfer and queues them for upload. A pair
 * of expandable groups, recipients at position 0 and files at position 1, are filled from the
 * shared DatabaseHandler in YSApplication.db, re-read on every onResume. Each row's delete button
 * removes its item from the in-memory list and the database, then refreshes the adapter. The send
 * button checks both lists are non-empty. It then writes an UploadEntry plus Device and
 * TransferFiles rows, all carrying one random UUID, into a separate greenDAO database, clears the
 * selections and starts UploadIntentService.
 */
package com.priterex.norrezo.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.Util;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.readystatesoftware.viewbadger.BadgeView;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.SAFile;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.Device;
import com.norrezo.dao.DeviceDao;
import com.norrezo.dao.TransferFiles;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.dao.UploadEntry;
import com.norrezo.dao.UploadEntryDao;
import com.norrezo.service.UploadIntentService;
import com.norrezo.widget.EllipsizingTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.BaseExpandableListAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.TextView;

public class YSStatusActivity extends Activity implements View.OnClickListener{
	
	private ExpandableListView mExpandableListView;
	/**
	 * Its length is the group count, and the adapter branches on positions 0 and 1, so reordering
	 * these labels swaps which list each header describes.
	 */
	private static final String[] GROUPS = {
		  "Recipients", "Selected Files"
	};

	/**
	 * Consulted only for group positions above 1, in getChildrenCount's fallback branch and
	 * getGroupView's cases 2 and 3.
	 */
	private static final String[][] CHILDRENS = {
		 {"Arnold", "Barry", "Chuck", "David"},
		 {"Ace", "Bandit", "Cha-Cha", "Deuce"},
		 {"Fluffy", "Snuggles"},
		 { "Fluffy", "Snuggles" },
	};
	private Adapter mAdapter;
	/**
	 * Shared by the activity, the adapter and both delete listeners; onResume and onAction replace
	 * the list object, and the listeners always read the current field.
	 */
	private List<SAFile>selectedFilesList;
	private List<YSUser>selectedDevicesList;
	/**
	 * Loaded once in onCreate and used by getChildView to turn a device's internal contact id into
	 * a person's name; stays null if all five load attempts throw.
	 */
	private List<YSContacts>contactsList; 
	private Context mContext;
	private Button sendButton;
	private RelativeLayout relLay;
	/**
	 * These DAO handles are only assigned inside onAction, so addTransferFile and
	 * addSelectedDevice may only be called after that setup.
	 */
	private TransferFilesDao transferFilesDao;
	private UploadEntryDao uploadEntryDao;
	private DeviceDao deviceDao;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
	    // Custom display mode lets the inflated ab_activity layout replace the standard title.
	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_activity_color));
	    View inflatedView = this.getLayoutInflater().inflate(R.layout.ab_activity); 
	    TextView titleText=(TextView)inflatedView.findViewById(R.id.titleText);
	    titleText.setTypeface(YSApplication.fontHelvetica);
	    // Both the send button and the bar's main layout route taps to this activity's onClick,
	    // which tells them apart by view id.
	    sendButton = (Button)inflatedView.findViewById(R.id.sendButton);
	    sendButton.setOnClickListener(this);
	    relLay = (RelativeLayout)inflatedView.findViewById(R.id.mainLayout);
	    relLay.setOnClickListener(this);
	    getSupportActionBar().setCustomView(inflatedView); 
		setContentView(R.layout.activity_status);
		
		mContext = this;
		mExpandableListView = (ExpandableListView) findViewById(R.id.list_one);
		// A handler is created here before the retry loop, so YSApplication.db is set for onResume
		// even if every getAllContacts call throws.
		YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
		selectedFilesList=new ArrayList<SAFile>();
		selectedDevicesList=new ArrayList<YSUser>();

		// Retry loading the contacts up to 5 times
		for(int i=0;i<5;i++)
		{
			try{
				YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
				contactsList = YSApplication.db.getAllContacts();
				break;
			}
			catch(Exception ex)
			{
			}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Re-reading on each resume picks up selections made on other screens; a fresh Adapter is
		// attached so both groups reflect the new lists.
		selectedFilesList= YSApplication.db.getAllSelectedFiles();
		// Selected recipients are the devices stored with type 10, the same type the delete
		// listener and onAction clear.
		selectedDevicesList=YSApplication.db.getDevicesForType(10);
		mAdapter = new Adapter();
		mExpandableListView.setAdapter(mAdapter);
		
		//Second group starts expanded by default
		mExpandableListView.expandGroup(1);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home finishes the activity, and the event is still passed to the superclass.
	    switch (item.getItemId()) {
	    	case android.R.id.home:
		    	finish();
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}
    @Override
    public void onBackPressed() {
		finish();
		// Runs after finish() so the closing uses fade_in and finish_anim_exit instead of the
		// default transition.
		overridePendingTransition(android.R.anim.fade_in,R.anim.finish_anim_exit);
    }

	public class Adapter extends BaseExpandableListAdapter {
		/**
		 * Background color for the count badges drawn on each group header.
		 */
		private final int droidGreen = Color.parseColor("#A4C639");

		/**
		 * Removes the first selected file whose path equals the clicked row's path, deletes it
		 * from the database by path and type, and refreshes; if no path matches, nothing changes.
		 */
		private class CustomDeleteButton implements View.OnClickListener{
			private ChildHolder mHolder;
			private SAFile mInfo;
			public CustomDeleteButton(ChildHolder holder, SAFile info) {
				mHolder=holder;
				mInfo=info;
			}

			@Override
			public void onClick(View v) {
				for(int i=0;i<selectedFilesList.size();i++)
				{
					if(selectedFilesList.get(i).getPath().equals(mInfo.getPath()))
					{
						selectedFilesList.remove(i);
						// Recreates the shared handler if it was cleared, so the delete never runs
						// against null.
						if(YSApplication.db == null)
							YSApplication.db = new DatabaseHandler(mContext);
						YSApplication.db.deleteSelectedFile(mInfo.getPath(), mInfo.getType());
						
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
				
			}
		}
		/**
		 * Recipient counterpart: matches by device id and deletes the device stored with type 10.
		 */
		private class CustomDeleteButtonContacts implements View.OnClickListener{
			private YSUser mInfo;
			public CustomDeleteButtonContacts(ChildHolder holder, YSUser info) {
				mInfo=info;
			}

			@Override
			public void onClick(View v) {
				for(int i=0;i<selectedDevicesList.size();i++)
				{
					if(selectedDevicesList.get(i).getDeviceId()==mInfo.getDeviceId())
					{
						selectedDevicesList.remove(i);
						if(YSApplication.db == null)
							YSApplication.db = new DatabaseHandler(mContext);
						YSApplication.db.deleteDeviceWithType(mInfo.getDeviceId(),10);
						
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
				
			}
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Group 1 returns files and group 0 returns devices; an empty list yields a blank
			// object instead of indexing, and any other group yields a blank SAFile.
			if(groupPosition==1)
				if(selectedFilesList.size()==0)
				{
					return new SAFile();
				}
				else
				{
					return selectedFilesList.get(childPosition);				
				}
			else
				if(groupPosition==0)
					if(selectedDevicesList.size()==0)
					{
						return new YSUser();
					}
					else
					{
						return selectedDevicesList.get(childPosition);
					}
				else
					return new SAFile();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Child counts come straight from the live lists, so a delete followed by
			// notifyDataSetChanged shrinks the group at once.
			if(groupPosition==1)
				return selectedFilesList.size();
			else{
				if(groupPosition==0)
					return selectedDevicesList.size();
				else
					return CHILDRENS[groupPosition].length;
			}
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final ChildHolder holder;
			View child;
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// a new holder and a new delete listener bound to its own item.
			child =LayoutInflater.inflate(mContext, R.layout.transfer_expandablelist_child_row);					
			holder = new ChildHolder();

			holder.size = (TextView)child.findViewById(R.id.sizeTextView);
			holder.typeImage = (ImageView)child.findViewById(R.id.fileTypeImage);
			holder.childTextView = (EllipsizingTextView) child.findViewById(R.id.textView);
			holder.deleteButton = (Button) child.findViewById(R.id.deleteButton);
			holder.childTextView.setTypeface(YSApplication.fontHelvetica);
			holder.size.setTypeface(YSApplication.fontHelvetica);
			
			if(groupPosition==1)
			{
				SAFile info = (SAFile) getChild(groupPosition, childPosition);					
				holder.deleteButton.setOnClickListener(new CustomDeleteButton(holder,info)); 
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.size.setVisibility(View.VISIBLE);
				
				// Size is stored as a string and parsed to long; "2048" becomes
				// readableFileSize(2048). A non-numeric size throws here.
				holder.size.setText(YooFilesUtils.readableFileSize(Long.parseLong(info.getSize())));
				holder.childTextView.setText(info.getFileName().toUpperCase());
				holder.typeImage.setVisibility(View.VISIBLE);
				// An empty link marks a local file, shown with a MediaStore thumbnail or an icon;
				// a non-empty link marks a downloaded file, loaded through UrlImageViewHelper.
				if(info.getLink().equals(""))
				{
					//Local file
					try
					{
						String mime= YooFilesUtils.getFileMime(info.getPath());

						// Keeps the top-level MIME type, so "image/jpeg" gives "image" and only
						// images try the thumbnail path.
						String type = mime.split("/")[0];
						if(type.equals("image"))
						{
							Bitmap b;
							String[] proj = { MediaStore.Images.Media._ID,
									MediaStore.Images.Media.DATA };
							// The thumbnail needs the MediaStore _ID, so the row is found by its
							// DATA path. If no row matches, getLong on the empty cursor throws and
							// the catch below shows the extension icon instead. The cursor is
							// closed either way.
							Cursor cursor = mContext.getContentResolver().query(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									proj,
									MediaStore.Images.Media.DATA+"= ?", new String[] { info.getPath() }, null);
							try {
								cursor.moveToFirst();
								int column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
								b=MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), cursor.getLong(column_index),MediaStore.Images.Thumbnails.MICRO_KIND, null);
							} finally {
								cursor.close();
							}
							holder.typeImage.setImageBitmap(b);
						}
						else
						{
							// Non-image local files get the icon for their lowercase path
							// extension.
							holder.typeImage.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(info.getPath().toLowerCase())));
						}

					}
					catch(Exception ex)
					{
						// Any failure in the MIME lookup, cursor or thumbnail falls back to the
						// extension icon, so a row always gets an image.
						holder.typeImage.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(info.getPath().toLowerCase())));
					}
				}
				else
				{
					//Downloaded file
					try {
						
						// The extension icon is passed as the placeholder for the "db_file:" URL;
						// the extension comes from the file name here, not the path.
						UrlImageViewHelper.setUrlDrawable(holder.typeImage, "db_file:"+info.getPath(), YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(info.getFileName()).toLowerCase()));
					} catch (Exception e) {
						e.printStackTrace();
						holder.typeImage.setImageResource(YooFilesUtils.getFileTypeResource(YooFilesUtils.getFileExtension(info.getFileName()).toLowerCase()));
					}
				}
			}
			// Recipient rows hide the size field and label the row with the contact's name plus
			// the device name.
			if(groupPosition==0)
				{
				YSUser info = (YSUser) getChild(groupPosition, childPosition);
				holder.deleteButton.setOnClickListener(new CustomDeleteButtonContacts(holder,info)); 
				
				
				holder.size.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.VISIBLE);
				String childText = "";
				YSApplication.db = new DatabaseHandler(mContext);
				// The first contact whose internal id matches supplies "First Last", giving "First
				// Last: DeviceName"; with no match the row reads ": DeviceName".
				int internalContactId = YSApplication.db.getDeviceInternalContactId(info.getDeviceId());
				for(int i=0;i<contactsList.size();i++)
				{
					if(internalContactId == contactsList.get(i).getInternalContactId())
					{
						childText += contactsList.get(i).getFirstName() + " " +contactsList.get(i).getLastName();
						break;
					}
				}
				childText += ": " + info.getName();
				holder.childTextView.setText(childText);
				holder.typeImage.setVisibility(View.VISIBLE);
				// The device icon is picked from the device's phone field.
				holder.typeImage.setImageResource(YooFilesUtils.getDeviceTypeResource(info.getPhone()));
			}

			return child;
		}

		@Override
		public String getGroup(int groupPosition) {
			return GROUPS[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return GROUPS.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String text = getGroup(groupPosition);
			// Headers are also inflated on every call, and the badge is attached to the title text
			// view.
			View v = LayoutInflater.inflate(mContext, R.layout.activity_expandablelist_group_row);
			GroupHolder holder = new GroupHolder();
			
			holder.groupTextView = (TextView) v.findViewById(R.id.textView);
			holder.sizeTextView = (TextView) v.findViewById(R.id.sizeTextView);
			
			holder.groupTextView.setText(text);
			holder.groupTextView.setTypeface(YSApplication.fontHelvetica);
			holder.badge = new BadgeView(mContext, holder.groupTextView);
			holder.badge.setBadgeBackgroundColor(droidGreen);
			holder.badge.setTextColor(Color.BLACK);

			switch (groupPosition) {
			case 0:{
				holder.badge.setText(selectedDevicesList.size()+"");
				holder.badge.show();
				holder.sizeTextView.setText("");
				}
				break;
			case 1:{
				holder.badge.setText(selectedFilesList.size()+"");
				holder.badge.show();
				// Total size is the sum of the parsed string sizes; files of "1000" and "24" give
				// 1024. A zero total leaves the size text blank.
				long size=0;
				for(int i=0;i<selectedFilesList.size();i++)
				{
					size+=Long.parseLong(selectedFilesList.get(i).getSize());
				}
				if(size > 0)
					holder.sizeTextView.setText(YooFilesUtils.readableFileSize(size));
				else
					holder.sizeTextView.setText("");
				}
				break;
			case 2:
				holder.badge.setText(CHILDRENS[groupPosition].length+"");
				holder.badge.show();
				break;
			case 3:
				holder.badge.setText(CHILDRENS[groupPosition].length+"");
				holder.badge.show();
				break;
			default:
				break;
			}
			
			return v;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain group and child positions.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class GroupHolder{
			TextView groupTextView;
			TextView sizeTextView;
			BadgeView badge;
		}

		private class ChildHolder{
			TextView size;
			ImageView typeImage;
			EllipsizingTextView childTextView;
			Button deleteButton;
		} 

	}
	
	@Override
    public void onClick(View v) {
        // Tapping the bar's main layout closes the screen; the send button starts the send flow.
        switch (v.getId()) 
        {
        	case R.id.mainLayout:
		    	finish();
				break;
        	case R.id.sendButton:
        		onAction(0);
				break;
		}
	}
	
	public void onAction(int id)
	{
		// Recipients are checked before files, so with both lists empty only the contact alert
		// appears.
		if(selectedDevicesList.size()==0)
		{
			Util.displayAlertNoTitle(mContext, "You must select at least 1 contact.",true);
		}
		else
		{
        	if(selectedFilesList.size()>0)
        	{
				YSApplication.logmsg("send","send");
				// Transfers go to a separate greenDAO database named "transferfiles-db", opened on
				// each send; the helper creates the schema when needed.
				DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, "transferfiles-db", null);
        		db = helper.getWritableDatabase();
        		daoMaster = new DaoMaster(db);
        		daoSession = daoMaster.newSession();
        		transferFilesDao = daoSession.getTransferFilesDao();
        		deviceDao = daoSession.getDeviceDao();
        		uploadEntryDao = daoSession.getUploadEntryDao();
        		
        		//Create a new UUID for this upload task
        		String uUID = UUID.randomUUID().toString();
        		// A null id lets the DAO assign the key; the UUID is what the device and file rows
        		// share with this entry.
        		UploadEntry upl = new UploadEntry(null, uUID);
        		uploadEntryDao.insert(upl);
        		//Add selected devices to database with new UUID set
        		for(int idx=0;idx<selectedDevicesList.size();idx++)
        		{
        			// Every recipient and every file row is written with the same UUID, tying the
        			// whole batch to one UploadEntry.
        			addSelectedDevice(selectedDevicesList.get(idx),uUID);
        		}
        		//Add selected files to database with new UUID set
        		for(int idx=0;idx<selectedFilesList.size();idx++)
        		{
        			addTransferFile(selectedFilesList.get(idx), uUID);
        		}
        		// Clears each sent file from the selection table; deleteDeviceType(10) runs once
        		// per file with the same argument, removing all selected recipients.
        		for(int idx=0;idx<selectedFilesList.size();idx++)
        		{
        			YSApplication.db.deleteSelectedFile(selectedFilesList.get(idx).getPath(), selectedFilesList.get(idx).getType());
        			YSApplication.db.deleteDeviceType(10);
        		}
        		// Re-reading after the deletes leaves both lists showing the cleared state; the
        		// rebuilt adapter is attached on the UI thread.
        		selectedFilesList=YSApplication.db.getAllSelectedFiles();
        		selectedDevicesList = YSApplication.db.getDevicesForType(10);

        		mAdapter = new Adapter();
        		runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mExpandableListView.setAdapter(mAdapter);
						
					}
				});
				// The service starts only after every upload row has been inserted.
				Intent service = new Intent(mContext, UploadIntentService.class);
		        mContext.startService(service);
        	}
        	else
        	{
        		Util.displayAlertNoTitle(mContext, "You must select at least 1 file.",true);
        	}
		}
	}
	
	private void addTransferFile(SAFile tran, String uUID)
	{
		// Copies path, name, size, image resource, link and progress from the SAFile; the other
		// fields get fixed values, plus the batch UUID.
		TransferFiles transFiles = new TransferFiles(null,tran.getPath(), tran.getFileName(), 0, tran.getSize(), tran.getImageResource(),tran.getLink(),tran.getProgressValue(), 0, uUID, -1);
		transferFilesDao.insert(transFiles);
	}
	
	private void addSelectedDevice(YSUser usr, String uUID)
	{
		// Booleans are stored as 1 or 0, and each device is saved with type 10 and the batch UUID.
		Device user = new Device(null,usr.getName(), usr.getModel(),usr.getDeviceId(), usr.getSystemVersion(), usr.getAccessToken(), 10, usr.getUserId(), usr.getPhone(),usr.isMain()==true ? 1 : 0, usr.isConfirmed() ? 1 : 0, -1, uUID);
		deviceDao.insert(user);
	}
}
