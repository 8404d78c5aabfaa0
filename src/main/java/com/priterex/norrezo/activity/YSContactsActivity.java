/*
 * Loads the user's contacts and their registered devices and shows them in an expandable list with
 * one group per contact, each contact's devices as children, and a "My devices" group pinned at
 * the top. The user can pick devices, filter by search text, open an invite screen for contacts
 * without devices, and ask for a contact resync. Three paths rebuild the same data:
 * LoadContactsAsyncTask, onSyncFinished and onSyncList. Each reads contacts from DatabaseHandler
 * and the user's own devices from greenDAO, sorts them, builds deviceArrayList in parallel with
 * contactsList, copies both into the all* snapshots and then builds a fresh Adapter. Selection is
 * held in three places that the listeners keep in step: the status flags, selectedDevicesList, and
 * database rows stored with type 10.
 */
package com.priterex.norrezo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.YSApplication.RetreiveContacts;
import com.norrezo.classes.YSContacts;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoMaster.DevOpenHelper;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.MyDevice;
import com.norrezo.dao.MyDeviceDao;
import com.norrezo.interfaces.SyncListener;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.BaseExpandableListAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * Registered as YSApplication.syncListener only between onResume and onPause, so sync callbacks
 * are delivered to it only while it is in the foreground.
 */
@SuppressLint("NewApi")
public class YSContactsActivity extends Activity implements SyncListener, OnClickListener {

	private Context mContext;
	private ExpandableListView mExpandableListView;
	private Adapter mAdapter;
	/**
	 * Rows currently shown; index i is contact i, and deviceArrayList and status must use the same
	 * index for that contact's devices and flags.
	 */
	private List<YSContacts> contactsList;
	/**
	 * Unfiltered snapshot taken after each load; the search filter always reads from here, never
	 * from contactsList, so clearing a search restores every row.
	 */
	private List<YSContacts> allContactsList;
	private Comparator<YSContacts> sortCompare;
	private Comparator<YSContacts> sortDevice;
	/**
	 * Devices of each shown contact, parallel to contactsList; element 0 is always the "My
	 * devices" list built from the greenDAO table.
	 */
	private List<List<YSUser>> deviceArrayList;
	private List<List<YSUser>> allDeviceArrayList;
	/**
	 * Matched by device id, never by reference, and loaded from the rows stored with type 10, so
	 * selections survive reloads and filtering.
	 */
	private List<YSUser> selectedDevicesList;
	private ArrayList<Integer> buttonStatusList;
	/**
	 * Per-group, per-child selection flags (0 or 1), reset to all zeros whenever an Adapter is
	 * constructed; child rows take their checked look from selectedDevicesList, and group rows
	 * take theirs from these flags.
	 */
	private ArrayList<ArrayList<Integer>> status;
	private ProgressBar progBar;
	private RelativeLayout relLay;
	private LoadContactsAsyncTask loadContacts;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private MyDeviceDao mydeviceDao;
	/**
	 * Rebuilt before each query, since each load path asks for the full MyDevice list again.
	 */
	private QueryBuilder<MyDevice> qb;
	/**
	 * Dialog built by onCreateDialog; the same field is reused for both dialog ids.
	 */
	ProgressDialog pd;
	private SearchView searchView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar shows only the custom view inflated below, which carries the title and
		// the tappable layout.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ys_contacts_color));

		View viewAb = getLayoutInflater().inflate(R.layout.ab_contacts);
		TextView titleText = (TextView) viewAb.findViewById(R.id.titleText);
		titleText.setTypeface(YSApplication.fontHelvetica);
		relLay = (RelativeLayout) viewAb.findViewById(R.id.mainLayout);
		// Tapping the title layout reaches onClick(View) below, which closes the screen.
		relLay.setOnClickListener(this);

		getSupportActionBar().setCustomView(viewAb);

		setContentView(R.layout.activity_contacts);
		mContext = this;
		mExpandableListView = (ExpandableListView) findViewById(R.id.list_one);
		progBar = (ProgressBar) findViewById(R.id.progressBar);

		// Starts empty so the list-based lookups in the adapter work before the background load
		// replaces it.
		selectedDevicesList = new ArrayList<YSUser>();

		// Case-insensitive ordering by first name; applied first so that the stable device sort
		// keeps names alphabetical within each half.
		sortCompare = new Comparator<YSContacts>() {

			@Override
			public int compare(YSContacts lhs, YSContacts rhs) {
				return lhs.getFirstName().toLowerCase().compareTo(rhs.getFirstName().toLowerCase());
			}
		};

		// Contacts with a device sort before those without, and equal pairs return 0. With
		// Collections.sort being stable, [Ann(no), Bob(yes), Cid(yes)] becomes [Bob, Cid, Ann].
		sortDevice = new Comparator<YSContacts>() {

			@Override
			public int compare(YSContacts lhs, YSContacts rhs) {
				int i = 0;

				if (lhs.hasDevice() == true && rhs.hasDevice() == false)
					i = -1;

				else if (lhs.hasDevice() == rhs.hasDevice()) {
					i = 0;
				} else if (lhs.hasDevice() == false && rhs.hasDevice() == true)
					i = 1;

				return i;
			}
		};

		// Opens the greenDAO database that holds the MyDevice table; the DAO made here is reused
		// by every load path to build the "My devices" group.
		DevOpenHelper helper = new DaoMaster.DevOpenHelper(getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mydeviceDao = daoSession.getMyDeviceDao();
		qb = mydeviceDao.queryBuilder();

		// The first fill of the list happens off the UI thread; the progress bar stays visible
		// until onPostExecute or a sync callback hides it.
		loadContacts = new LoadContactsAsyncTask();
		// On Honeycomb and later, execute() runs tasks one after another, so the thread pool is
		// used to let this load run alongside other AsyncTasks such as the contact sync.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			loadContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			loadContacts.execute();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first because this runs on every menu invalidation, and inflating
		// again would duplicate the items.
		menu.clear();
		getMenuInflater().inflate(R.menu.search, menu);

		// The SearchView action view is only wired on Honeycomb and later; older versions hide the
		// search item.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

			searchView.setOnQueryTextListener(new OnQueryTextListener() {

				// Submitting a query runs the filter; ContactFilter reads the query from the
				// SearchView itself rather than from this argument.
				@Override
				public boolean onQueryTextSubmit(String query) {
					YSApplication.logmsg("SEARCH_CLICKED", "search_submit");
					if (mAdapter != null)
						mAdapter.getFilter().filter(query);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing alone does not filter; only clearing the box does, which re-runs the
					// filter with an empty query and brings back the full list.
					if (newText.equals("") && mAdapter != null) {
						mAdapter.getFilter().filter(newText);
					}
					return false;
				}
			});
		} else {
			menu.findItem(R.id.menu_search).setVisible(false);
		}

		final MenuItem item = menu.findItem(R.id.refresh);

		// Only the main user gets the refresh item, and for that user the progress bar mirrors
		// YSApplication.isSyncRunning each time the menu is prepared.
		if (YSApplication.userData.isMain()) {
			if (YSApplication.isSyncRunning)
				progBar.setVisibility(View.VISIBLE);
			else
				progBar.setVisibility(View.INVISIBLE);
		} else {
			item.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_search:
			YSApplication.logmsg("SEARCH_CLICKED", "search_item_click");
			break;

		// Refresh asks for confirmation in a dialog before starting a contact sync; the method
		// returns here and does not fall through to super.
		case R.id.refresh:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			TextView msg = new TextView(mContext);
			msg.setText(getString(R.string.resync));
			msg.setPadding(10, 10, 10, 10);
			msg.setGravity(Gravity.CENTER);
			msg.setTextSize(18);

			// Before Honeycomb the dialog background is dark, so the message text is forced to
			// white.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				msg.setTextColor(mContext.getResources().getColor(android.R.color.white));

			builder.setView(msg);
			builder.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// A new RetreiveContacts is started only for the main user and only if none is
					// currently RUNNING. isSyncRunning is set first, so the loading paths see a
					// sync in progress and the progress bar stays up until onSyncFinished sees it
					// cleared.
					if (YSApplication.userData.isMain()) {

						if (YSApplication.mRetreiveContacts != null) {
							if (YSApplication.mRetreiveContacts.getStatus() != AsyncTask.Status.RUNNING) {

								YSApplication.isSyncRunning = true;
								progBar.setVisibility(View.VISIBLE);
								YSApplication.mRetreiveContacts = new RetreiveContacts();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									YSApplication.mRetreiveContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									YSApplication.mRetreiveContacts.execute();
							}
						} else {
							YSApplication.isSyncRunning = true;
							progBar.setVisibility(View.VISIBLE);
							YSApplication.mRetreiveContacts = new RetreiveContacts();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								YSApplication.mRetreiveContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								YSApplication.mRetreiveContacts.execute();
						}
					}
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			return result;

		default:
			break;
		}

		result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and clearing in onPause limits sync callbacks to the window in which
		// this activity's views are on screen.
		YSApplication.syncListener = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		YSApplication.syncListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the background load; a cancelled AsyncTask does not run
		// onPostExecute, so no adapter is built for a destroyed activity.
		loadContacts.cancel(true);
	}

	@Override
	public void onBackPressed() {
		// Cancels the load before leaving, matching onDestroy, so finishing from back never waits
		// on it.
		loadContacts.cancel(true);
		finish();
	}

	/**
	 * Its two fields carry the result from performFiltering, which runs on a worker thread, to
	 * publishResults on the UI thread, where they become the shown lists.
	 */
	private class ContactFilter extends Filter {
		List<YSContacts> filterContactList;
		List<List<YSUser>> filterdeviceArrayList;

		/**
		 * A contact is kept when the query appears as a lowercase substring of its email, first,
		 * last, middle or organization name, of "first last", or of any device name. Each contact
		 * is added at most once and in snapshot order.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint passed in is replaced by the SearchView's current text, so both the
			// submit path and the clear path filter on what the box shows now.
			constraint = searchView.getQuery();
			FilterResults result = new FilterResults();
			// Queries of fewer than three characters do not filter: "an" shows every contact,
			// while "ann" is matched.
			if (constraint != null && constraint.length() > 2) {
				constraint = constraint.toString().toLowerCase();
				filterContactList = new ArrayList<YSContacts>();
				filterdeviceArrayList = new ArrayList<List<YSUser>>();
				boolean added;
				
				// The contact and its device list are always added as a pair, so the filtered
				// lists stay parallel, just like the snapshots they come from.
				for (int i = 0; i < allContactsList.size(); i++) {
					added = false;
					if (allContactsList.get(i).getEmail().toLowerCase().contains(constraint)) {
						filterContactList.add(allContactsList.get(i));
						filterdeviceArrayList.add(allDeviceArrayList.get(i));
						added = true;
					}
					if(!added && allContactsList.get(i).getFirstName().toLowerCase().contains(constraint)) {
						filterContactList.add(allContactsList.get(i));
						filterdeviceArrayList.add(allDeviceArrayList.get(i));
						added = true;
					}
					if(!added && allContactsList.get(i).getLastName().toLowerCase().contains(constraint)) {
						filterContactList.add(allContactsList.get(i));
						filterdeviceArrayList.add(allDeviceArrayList.get(i));
						added = true;
					}
					if(!added && allContactsList.get(i).getMiddleName().toLowerCase().contains(constraint)) {
						filterContactList.add(allContactsList.get(i));
						filterdeviceArrayList.add(allDeviceArrayList.get(i));
						added = true;
					}
					if(!added && allContactsList.get(i).getOrganization().toLowerCase().contains(constraint)) {
						filterContactList.add(allContactsList.get(i));
						filterdeviceArrayList.add(allDeviceArrayList.get(i));
						added = true;
					}
					// The combined name lets a query span first and last name: "ann s" matches
					// "Ann Smith" although neither field alone contains it.
					if(!added) {
						String name = allContactsList.get(i).getFirstName().toLowerCase() + " " + allContactsList.get(i).getLastName().toLowerCase();
						
						if(name.contains(constraint)) {
							filterContactList.add(allContactsList.get(i));
							filterdeviceArrayList.add(allDeviceArrayList.get(i));
							added = true;
						}					
					}

					// As a last resort, a contact is kept if any of its devices' names contains
					// the query; the break stops after the first such device so the contact is not
					// added twice.
					if(!added) {
						List<YSUser> list = allDeviceArrayList.get(i);
						for(int k = 0; k < list.size(); k++){
							if(list.get(k).getName().toLowerCase().contains(constraint)){
								filterContactList.add(allContactsList.get(i));
								filterdeviceArrayList.add(allDeviceArrayList.get(i));
								break;
							}
						}
					}
				}
			} else {
				// A short or empty query uses the snapshot lists themselves, so the shown lists
				// and the snapshots are the same objects until the next load.
				filterContactList = allContactsList;
				filterdeviceArrayList = allDeviceArrayList;
			}
			result.count = filterContactList.size();
			result.values = filterContactList;
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A new Adapter is built instead of notifying the old one, because its constructor
			// sizes status to the new deviceArrayList; this also clears the status flags.
			contactsList = filterContactList;
			deviceArrayList = filterdeviceArrayList;
			mAdapter = new Adapter();
			mExpandableListView.setAdapter(mAdapter);
			// Expansion stops at the first contact without a device. Since filtering keeps the
			// device-first order, only the leading groups with devices are opened.
			for (int i = 0; i < contactsList.size(); i++)
				if (contactsList.get(i).hasDevice() == true)
					mExpandableListView.expandGroup(i);
				else
					break;
		}

	}

	/**
	 * Reads the outer contactsList and deviceArrayList at every call, so those fields must be
	 * assigned before construction and kept parallel while the adapter is attached.
	 */
	public class Adapter extends BaseExpandableListAdapter implements Filterable {
		private ContactFilter filter;

		/**
		 * Builds one zero flag per device per contact, so status.get(g).get(c) exists for every
		 * child the list can show.
		 */
		public Adapter() {
			status = new ArrayList<ArrayList<Integer>>();

			for (int i = 0; i < deviceArrayList.size(); i++) {
				ArrayList<Integer> list = new ArrayList<Integer>();

				for (int j = 0; j < deviceArrayList.get(i).size(); j++)
					list.add(0);
				status.add(list);
			}
			
			buttonStatusList = new ArrayList<Integer>();

			for (int i = 0; i < contactsList.size(); i++)
				buttonStatusList.add(0);
		}

		@Override
		public YSUser getChild(int groupPosition, int childPosition) {
			return deviceArrayList.get(groupPosition).get(childPosition);
		}

		/**
		 * Child and group ids are their positions within the current lists.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Builds a new row on every call; the hidden checkbox holds this row's selected state,
		 * which the select button's listener reads and flips.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			final YSUser device = getChild(groupPosition, childPosition);
			// convertView is not reused; every call inflates a fresh row and attaches fresh
			// listeners.
			View view = LayoutInflater.inflate(mContext, R.layout.expandable_list_row_child);

			final ChildHolder holder = new ChildHolder();

			holder.childTextView = (TextView) view.findViewById(android.R.id.text1);
			holder.typeImage = (ImageView) view.findViewById(R.id.fileTypeImage);
			holder.childTextView.setText(getChild(groupPosition, childPosition).toString());
			holder.childCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.selectImage = (ImageView) view.findViewById(R.id.selectImage);
			holder.selectButton = (Button) view.findViewById(R.id.selectButton);

			YSApplication.logmsg("DEVICE_TYPE", device.getPhone());
			holder.typeImage.setImageResource(YooFilesUtils.getDeviceTypeResource(device.getPhone()));
			holder.childTextView.setText(device.getName());

			// The checkbox is kept invisible; the select image and button background show the
			// state instead, while setChecked still records it.
			holder.childCheckBox.setVisibility(View.INVISIBLE);
			holder.selectImage.setImageResource(R.drawable.btn_check_files_simple);
			holder.selectButton.setBackgroundResource(R.drawable.btn_select_contacts_first);

			// The checked-change listener does nothing, so the setChecked calls below only change
			// the checkbox state and do not touch the database.
			holder.childCheckBox.setOnCheckedChangeListener(new CustomOnCheckedChangeListener(groupPosition,
					childPosition, device));
			holder.selectButton.setOnClickListener(new CustomSelectOnClickListener(groupPosition, childPosition,
					device, holder));

			holder.childTextView.setTypeface(YSApplication.fontHelvetica);
			holder.childCheckBox.setChecked(false);

			// A child shows as selected when its device id matches any entry of
			// selectedDevicesList, so the look survives a rebuilt adapter even though status is
			// reset.
			for (int i = 0; i < selectedDevicesList.size(); ++i) {
				if (device.getDeviceId() == selectedDevicesList.get(i).getDeviceId()) {
					holder.childCheckBox.setChecked(true);
					holder.selectImage.setImageResource(R.drawable.btn_check_contacts_selected);
					holder.selectButton.setBackgroundResource(R.drawable.btn_select_contacts_second);
					break;
				}
			}

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return deviceArrayList.get(groupPosition).size();
		}

		@Override
		public YSContacts getGroup(int groupPosition) {
			return contactsList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return contactsList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Like the child rows, each group row is inflated new, and every listener is bound to this
		 * groupPosition.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = LayoutInflater.inflate(mContext, R.layout.expandable_list_row_group);

			GroupHolder holder = new GroupHolder();

			YSContacts contact = getGroup(groupPosition);

			holder.groupTextView = (TextView) view.findViewById(android.R.id.text1);
			holder.inviteButton = (Button) view.findViewById(R.id.inviteButton);
			holder.selectImage = (ImageView) view.findViewById(R.id.selectImage);
			holder.selectButton = (Button) view.findViewById(R.id.selectAllButton);
			holder.groupTextView.setTypeface(YSApplication.fontHelveticaBold);
			holder.groupTextView.setText(contact.getFirstName() + " " + contact.getLastName());

			// The view with id selectButton is the group checkbox, and it is made invisible in
			// both branches below; the select-all button is the view with id selectAllButton.
			holder.groupCheckBox = (CheckBox) view.findViewById(R.id.selectButton);
			holder.groupCheckBox.setOnCheckedChangeListener(new CustomOnCheckChangedGroupListener(groupPosition,
					holder.groupCheckBox));
			holder.groupCheckBox.setOnClickListener(new CustomCheckOnClickListener(groupPosition));

			holder.groupExpandButton = (Button) view.findViewById(R.id.expandButton);
			holder.groupExpandButton.setOnClickListener(new CustomExpandButtonListener(groupPosition));

			holder.selectButton.setOnClickListener(new CustomSelectButtonListener(groupPosition));

			holder.groupCheckBox.setChecked(false);

			holder.inviteButton.setOnClickListener(new CustomInviteOnClickListener(groupPosition));

			// Contacts with devices get the select-all button and an expand button that can be
			// clicked; those without devices get only the invite button.
			if (contact.hasDevice()) {
				holder.groupCheckBox.setVisibility(View.INVISIBLE);
				holder.inviteButton.setVisibility(View.INVISIBLE);
				holder.inviteButton.setClickable(false);
				holder.selectButton.setVisibility(View.VISIBLE);
				holder.selectButton.setClickable(true);
				holder.selectImage.setVisibility(View.VISIBLE);
				holder.groupExpandButton.setClickable(true);
			} else {
				holder.groupCheckBox.setVisibility(View.INVISIBLE);
				holder.inviteButton.setVisibility(View.VISIBLE);
				holder.inviteButton.setClickable(true);
				holder.selectButton.setVisibility(View.INVISIBLE);
				holder.selectButton.setClickable(false);
				holder.selectImage.setVisibility(View.INVISIBLE);
				holder.groupExpandButton.setClickable(false);
			}

			holder.selectImage.setImageResource(R.drawable.btn_check_files_simple);
			holder.groupExpandButton.setBackgroundColor(Color.TRANSPARENT);
			holder.selectButton.setBackgroundColor(Color.TRANSPARENT);

			// The group is highlighted if any of its children's flags is 1, so selecting one
			// device marks its whole group row.
			for (int i = 0; i < status.get(groupPosition).size(); i++)
				if (status.get(groupPosition).get(i) == 1) {
					holder.selectImage.setImageResource(R.drawable.btn_check_contacts_selected);
					holder.groupExpandButton.setBackgroundColor(mContext.getResources().getColor(
							R.color.ys_contacts_color_semitransparent));
					holder.selectButton.setBackgroundColor(mContext.getResources().getColor(
							R.color.ys_contacts_color_semitransparent));
				}

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * One filter per adapter, created on first use; since each filtering pass builds a new
		 * adapter, the next search gets a new ContactFilter.
		 */
		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new ContactFilter();
			return filter;
		}

		private class ChildHolder {
			TextView childTextView;
			CheckBox childCheckBox;
			ImageView typeImage;
			ImageView selectImage;
			Button selectButton;
		}

		private class GroupHolder {
			TextView groupTextView;
			CheckBox groupCheckBox;
			Button inviteButton;
			ImageView selectImage;
			Button selectButton;
			Button groupExpandButton;
		}

		/**
		 * Despite acting for the whole group, it flips each child on its own instead of setting
		 * all children the same: flags [1, 0] become [0, 1].
		 */
		private class CustomSelectButtonListener implements OnClickListener {
			private int mGroupPosition;

			public CustomSelectButtonListener(int position) {
				mGroupPosition = position;
			}

			/**
			 * A selected child is removed from selectedDevicesList by id and its type-10 row is
			 * deleted. An unselected child gets flag 1, plus a type-10 row and a list entry when
			 * no such row exists yet.
			 */
			@Override
			public void onClick(View v) {
				for (int i = 0; i < status.get(mGroupPosition).size(); ++i) {
					if (status.get(mGroupPosition).get(i) != 0) {
						status.get(mGroupPosition).set(i, 0);
						
						for(int j = 0; j < selectedDevicesList.size(); j++) {
							if(deviceArrayList.get(mGroupPosition).get(i).getDeviceId() == selectedDevicesList.get(j).getDeviceId()) {
								selectedDevicesList.remove(j);
								break;
							}
						}
						
						YSApplication.db.deleteDeviceWithType(deviceArrayList.get(mGroupPosition).get(i).getDeviceId(), 10);
					} else {
						status.get(mGroupPosition).set(i, 1);
						// The count check keeps a device from being stored twice; when a type-10
						// row already exists, only the flag changes and selectedDevicesList is
						// left alone.
						if (YSApplication.db.checkDeviceWithType(deviceArrayList.get(mGroupPosition).get(i).getDeviceId(),
								10) == 0) {
							YSApplication.db.addDevice(deviceArrayList.get(mGroupPosition).get(i),
									10, contactsList.get(mGroupPosition).getInternalContactId());
							
							selectedDevicesList.add(deviceArrayList.get(mGroupPosition).get(i));
						}
					}
				}

				// Redraws so the group highlight and child images pick up the new flags and list.
				mAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Only expands; clicking on an expanded group leaves it open.
		 */
		private class CustomCheckOnClickListener implements OnClickListener {
			private int mGroupPosition;

			public CustomCheckOnClickListener(int groupPosition) {
				mGroupPosition = groupPosition;
			}

			@Override
			public void onClick(View v) {
				if (!mExpandableListView.isGroupExpanded(mGroupPosition))
					mExpandableListView.expandGroup(mGroupPosition);
			}
		}

		private class CustomOnCheckedChangeListener implements OnCheckedChangeListener {
			private int mGroupPosition;
			private int mChildPosition;
			private YSUser mDevice;

			public CustomOnCheckedChangeListener(int groupPosition, int childPosition, YSUser device) {
				mGroupPosition = groupPosition;
				mChildPosition = childPosition;
				mDevice = device;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			}
		}

		/**
		 * Sets every child flag of the group to the new checked state and redraws; it does not
		 * change selectedDevicesList or the database.
		 */
		private class CustomOnCheckChangedGroupListener implements OnCheckedChangeListener {
			private int mGroupPosition;

			public CustomOnCheckChangedGroupListener(int groupPosition, CheckBox checkBox) {
				mGroupPosition = groupPosition;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (int i = 0; i < status.get(mGroupPosition).size(); i++)
						status.get(mGroupPosition).set(i, 1);
				} else {
					for (int i = 0; i < status.get(mGroupPosition).size(); i++)
						status.get(mGroupPosition).set(i, 0);
				}
				mAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Toggles one device, using the row's hidden checkbox as the current state, and updates in
		 * one step the row image, selectedDevicesList, the type-10 row and the status flag.
		 */
		private class CustomSelectOnClickListener implements OnClickListener {
			private int mGroupPosition;
			private int mChildPosition;
			private YSUser mDevice;
			private ChildHolder mHolder;

			public CustomSelectOnClickListener(int groupPosition, int childPosition, YSUser device, ChildHolder holder) {
				mGroupPosition = groupPosition;
				mChildPosition = childPosition;
				mDevice = device;
				mHolder = holder;
			}

			@Override
			public void onClick(View v) {
				// The load paths close the shared handler and leave it null while reopening, so a
				// click between those steps gets a fresh handler here.
				if (YSApplication.db == null)
					YSApplication.db = new DatabaseHandler(getApplicationContext());

				// Deselect: the device is removed from selectedDevicesList by id, not by
				// reference, because the list was loaded from the database and holds different
				// objects.
				if (mHolder.childCheckBox.isChecked()) {
					mHolder.childCheckBox.setChecked(false);
					mHolder.selectImage.setImageResource(R.drawable.btn_check_files_simple);
					mHolder.selectButton.setBackgroundResource(R.drawable.btn_select_contacts_first);

					for (int i = 0; i < selectedDevicesList.size(); ++i) {
						if (mDevice.getDeviceId() == selectedDevicesList.get(i).getDeviceId()) {
							selectedDevicesList.remove(i);
							break;
						}
					}

					YSApplication.db.deleteDeviceWithType(mDevice.getDeviceId(), 10);
					status.get(mGroupPosition).set(mChildPosition, 0);
					mAdapter.notifyDataSetChanged();
				} else {
					mHolder.childCheckBox.setChecked(true);
					mHolder.selectImage.setImageResource(R.drawable.btn_check_contacts_selected);
					mHolder.selectButton.setBackgroundResource(R.drawable.btn_select_contacts_second);
					if (YSApplication.db.checkDeviceWithType(mDevice.getDeviceId(), 10) == 0) {
						YSApplication.db.addDevice(mDevice,
								10, contactsList.get(mGroupPosition).getInternalContactId());

						selectedDevicesList.add(mDevice);
					}
					status.get(mGroupPosition).set(mChildPosition, 1);
					mAdapter.notifyDataSetChanged();
				}

			}
		}

		/**
		 * Toggles the group open or closed; it is clickable only for contacts with devices.
		 */
		private class CustomExpandButtonListener implements OnClickListener {
			private int mGroupPosition;

			public CustomExpandButtonListener(int groupPos) {
				mGroupPosition = groupPos;
			}

			@Override
			public void onClick(View v) {
				if (mExpandableListView.isGroupExpanded(mGroupPosition)) {
					mExpandableListView.collapseGroup(mGroupPosition);
				} else {
					mExpandableListView.expandGroup(mGroupPosition);
				}
			}
		}

		private class CustomInviteOnClickListener implements OnClickListener {
			private int position;

			public CustomInviteOnClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Hands the contact's email and phone number list to the invite screen as extras
				// named "email" and "phone_list".
				Intent intent = new Intent(mContext, YSInviteActivity.class);
				intent.putExtra("email", contactsList.get(position).getEmail());
				intent.putExtra("phone_list", contactsList.get(position).getPhoneNumberList());

				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Does the first load of contacts and devices; it is skipped while a sync is running and the
	 * device is online, in which case onSyncFinished fills the list when the sync ends.
	 */
	private class LoadContactsAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns false when it skips loading, and onPostExecute then leaves the list and the
		 * progress bar as they are.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;

			if (!YSApplication.isSyncRunning || !YSApplication.isOnline()) {

				// The shared handler is closed and set to null before being reopened, so the reads
				// below use a new connection.
				if (YSApplication.db != null) {
					YSApplication.db.close();
					YSApplication.db = null;
				}

				// Up to five attempts to open the handler and read all contacts; the first success
				// breaks out, and exceptions in between are ignored.
				for (int i = 0; i < 5; i++) {
					try {
						YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
						contactsList = YSApplication.db.getAllContacts();
						break;
					} catch (Exception e) {
					}
				}

				// Two passes: alphabetical by first name, then a stable device-first sort, giving
				// device owners A to Z followed by the rest A to Z.
				Collections.sort(contactsList, sortCompare);
				Collections.sort(contactsList, sortDevice);

				// The "My devices" row is inserted after sorting so it always stays at index 0,
				// whatever its name.
				contactsList.add(0, new YSContacts(0, "My devices", "", "", "", "", "", true, "", -10, ""));

				// One empty list per contact is made first so that the set(k, ...) calls below
				// have a slot for every index.
				deviceArrayList = new ArrayList<List<YSUser>>();

				for (int i = 0; i < contactsList.size(); i++)
					deviceArrayList.add(new ArrayList<YSUser>());

				// Up to three passes over all contacts; an exception anywhere skips the break
				// through continue and restarts the whole pass with a reopened handler.
				for (int i = 0; i < 3; i++) {
					try {
						if (YSApplication.db != null) {
							YSApplication.db.close();
							YSApplication.db = new DatabaseHandler(mContext);
						}

						for (int k = 0; k < contactsList.size(); ++k) {

							// Row 0 is filled from the greenDAO MyDevice table instead of the
							// contacts database.
							if (k == 0) {
								List<YSUser> deviceList = new ArrayList<YSUser>();
								YSUser ysUser;

								qb = mydeviceDao.queryBuilder();
								List<MyDevice> listD = qb.list();

								if (listD != null)
									for (int j = 0; j < listD.size(); j++) {
										// Integer flags stored in MyDevice become booleans by
										// comparing with 1, so any other value reads as false.
										ysUser = new YSUser(listD.get(j).getDeviceId().intValue(), listD.get(j)
												.getUserID().intValue(), listD.get(j).getName(), listD.get(j).getModel(),
												listD.get(j).getSystemVersion(), listD.get(j).getToken(), "",
												listD.get(j).getMain().intValue() == 1 ? true : false, listD.get(j)
														.getConfirmed().intValue() == 1 ? true : false, listD.get(j)
														.getType().intValue() == 1 ? true : false);
										deviceList.add(ysUser);
									}
								if (deviceList.size() >= 0) {
									// The same devices are also published as a fresh list in
									// YSApplication.myDevicesList.
									YSApplication.myDevicesList = new ArrayList<YSUser>();
									YSApplication.myDevicesList.addAll(deviceList);
									deviceArrayList.set(0, deviceList);
								}
							} else {
								// Every other row gets the devices stored for that contact's
								// internal id with type 1.
								List<YSUser> list = YSApplication.db.getDevicesForInternalContactIdWithType(
										contactsList.get(k).getInternalContactId(), 1);
								deviceArrayList.set(k, list);
							}
						}

						// devices stored with type 10 are the selected ones
						selectedDevicesList = YSApplication.db.getDevicesForType(10);
					} catch (Exception e) {
						continue;
					}
					break;
				}
				result = true;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The snapshots are new lists holding the same elements, so a later filter can
				// replace contactsList without losing the full set.
				allContactsList = new ArrayList<YSContacts>();
				allDeviceArrayList = new ArrayList<List<YSUser>>();
				allContactsList.addAll(contactsList);
				allDeviceArrayList.addAll(deviceArrayList);

				mAdapter = new Adapter();
				mExpandableListView.setAdapter(mAdapter);
				progBar.setVisibility(View.INVISIBLE);
				// Opens the leading run of groups with devices, starting with "My devices".
				for (int i = 0; i < contactsList.size(); i++)
					if (contactsList.get(i).hasDevice() == true)
						mExpandableListView.expandGroup(i);
					else
						break;
			}
		}
	}

	/**
	 * Id 1 gives a "Loading contacts" spinner and id 2 a "Syncing contacts" spinner; any other id
	 * returns whatever pd already holds.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Loading contacts");
		}

		if (id == 2) {
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Syncing contacts");
		}

		return pd;
	}

	/**
	 * Repeats the background task's rebuild directly on the calling thread and touches views
	 * without posting, so it must be called on the UI thread.
	 */
	@Override
	public void onSyncFinished(int actionId) {
		// While a sync is still running it only shows the progress bar; the rebuild happens on the
		// call made after isSyncRunning is cleared.
		if (YSApplication.isSyncRunning == false) {

			if (YSApplication.db != null) {
				YSApplication.db.close();
				YSApplication.db = null;
			}

			for (int i = 0; i < 5; i++) {
				try {
					YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
					contactsList = YSApplication.db.getAllContacts();
					break;
				} catch (Exception e) {
				}
			}

			Collections.sort(contactsList, sortCompare);
			Collections.sort(contactsList, sortDevice);

			contactsList.add(0, new YSContacts(0, "My devices", "", "", "", "", "", true, "", -10, ""));

			deviceArrayList = new ArrayList<List<YSUser>>();

			for (int i = 0; i < contactsList.size(); i++)
				deviceArrayList.add(new ArrayList<YSUser>());

			for (int i = 0; i < 3; i++) {

				try {
					if (YSApplication.db != null) {
						YSApplication.db.close();
						YSApplication.db = new DatabaseHandler(mContext);
					}

					for (int k = 0; k < contactsList.size(); ++k) {

						if (k == 0) {
							List<YSUser> deviceList = new ArrayList<YSUser>();
							YSUser ysUser;

							qb = mydeviceDao.queryBuilder();
							List<MyDevice> listD = qb.list();

							if (listD != null)
								for (int j = 0; j < listD.size(); j++) {
									ysUser = new YSUser(listD.get(j).getDeviceId().intValue(), listD.get(j)
											.getUserID().intValue(), listD.get(j).getName(), listD.get(j).getModel(),
											listD.get(j).getSystemVersion(), listD.get(j).getToken(), "", listD.get(j)
													.getMain().intValue() == 1 ? true : false, listD.get(j)
													.getConfirmed().intValue() == 1 ? true : false, listD.get(j)
													.getType().intValue() == 1 ? true : false);
									deviceList.add(ysUser);
								}

							if (deviceList.size() >= 0) {
								YSApplication.myDevicesList = new ArrayList<YSUser>();
								YSApplication.myDevicesList.addAll(deviceList);
								deviceArrayList.set(0, deviceList);
							}
						} else {
							List<YSUser> list = YSApplication.db.getDevicesForInternalContactIdWithType(contactsList
									.get(k).getInternalContactId(), 1);
							deviceArrayList.set(k, list);
						}
					}

					selectedDevicesList = YSApplication.db.getDevicesForType(10);

				} catch (Exception e) {
					continue;
				}
				break;
			}

			allContactsList = new ArrayList<YSContacts>();
			allDeviceArrayList = new ArrayList<List<YSUser>>();
			allContactsList.addAll(contactsList);
			allDeviceArrayList.addAll(deviceArrayList);

			mAdapter = new Adapter();
			mExpandableListView.setAdapter(mAdapter);

			progBar.setVisibility(View.INVISIBLE);

			for (int i = 0; i < contactsList.size(); i++)
				if (contactsList.get(i).hasDevice() == true)
					mExpandableListView.expandGroup(i);
				else
					break;
		} else {
			// A sync still in progress keeps the spinner visible so the user sees that the list is
			// not final.
			progBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike onSyncFinished, it posts every view change with runOnUiThread, so it can be called
	 * off the UI thread. The data work is retried up to five times, and a failed try skips the
	 * break.
	 */
	@Override
	public void onSyncList(int actionId) {
		for (int i = 0; i < 5; i++) {
			try {

				// The progress bar is hidden before loading, because this callback already
				// delivers synced data.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progBar.setVisibility(View.INVISIBLE);
					}
				});

				// Reads contacts through the current shared handler; the handler is reopened only
				// afterwards, for the device queries.
				contactsList = YSApplication.db.getAllContacts();

				Collections.sort(contactsList, sortCompare);
				Collections.sort(contactsList, sortDevice);

				contactsList.add(0, new YSContacts(0, "My devices", "", "", "", "", "", true, "", -10, ""));

				// All lists and the adapter are built again here, since the lists must stay parallel
				// to the new contactsList.
				deviceArrayList = new ArrayList<List<YSUser>>();

				for (int k = 0; k < contactsList.size(); k++)
					deviceArrayList.add(new ArrayList<YSUser>());

				if (YSApplication.db != null) {
					YSApplication.db.close();
					YSApplication.db = null;
				}

				YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());

				List<YSUser> deviceList = new ArrayList<YSUser>();
				YSUser ysUser;

				qb = mydeviceDao.queryBuilder();
				List<MyDevice> listD = qb.list();

				if (listD != null)
					for (int j = 0; j < listD.size(); j++) {
						ysUser = new YSUser(listD.get(j).getDeviceId().intValue(), listD.get(j).getUserID()
								.intValue(), listD.get(j).getName(), listD.get(j).getModel(), listD.get(j)
								.getSystemVersion(), listD.get(j).getToken(), "", listD.get(j).getMain().intValue() == 1 ? true : false, listD
								.get(j).getConfirmed().intValue() == 1 ? true : false,
								listD.get(j).getType().intValue() == 1 ? true : false);
						deviceList.add(ysUser);
					}
				if (deviceList.size() >= 0) {
					YSApplication.myDevicesList = new ArrayList<YSUser>();
					YSApplication.myDevicesList.addAll(deviceList);
					deviceArrayList.set(0, deviceList);
				}

				for (int k = 1; k < contactsList.size(); ++k) {
					List<YSUser> list = YSApplication.db.getDevicesForInternalContactIdWithType(contactsList.get(k)
							.getInternalContactId(), 1);
					deviceArrayList.set(k, list);
				}

				selectedDevicesList = YSApplication.db.getDevicesForType(10);

				// The adapter is built here, where the fields it reads were just set, but it is
				// attached only in the posted runnable on the UI thread.
				mAdapter = new Adapter();

				allContactsList = new ArrayList<YSContacts>();
				allDeviceArrayList = new ArrayList<List<YSUser>>();
				allContactsList.addAll(contactsList);
				allDeviceArrayList.addAll(deviceArrayList);

				// Attaching and expanding run on the UI thread, after the snapshots have been
				// refreshed above.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mExpandableListView.setAdapter(mAdapter);
						for (int i = 0; i < contactsList.size(); i++)
							if (contactsList.get(i).hasDevice() == true)
								mExpandableListView.expandGroup(i);
							else
								break;

					}
				});

			} catch (Exception e) {
				continue;
			}

			break;
		}

	}

	/**
	 * Only the title layout is handled; tapping it closes the screen like the home button does.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.mainLayout:
			finish();
			break;
		}
	}
}
