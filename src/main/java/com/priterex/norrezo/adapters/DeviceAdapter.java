/*
 * Drives a settings-style list in which each row's role comes from its position and the list size,
 * not from the item. One device_row layout carries every widget, and getView hides them all and
 * then shows the ones that role needs: section headers, the current device, attached devices with
 * a public/private switch, a quota line, an about button, a Dropbox button and a deactivate
 * button. Flipping a switch updates the row at once and runs ChangePublicAsyncTask, which keeps or
 * reverts the flag depending on the server reply. Delete and deactivate buttons confirm in a
 * dialog and then run DeleteDeviceAsyncTask. mData is shared by binding and both tasks, and the
 * greenDAO fields opened in the constructor are reopened and reused when a device is removed.
 */
package com.priterex.norrezo.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.priterex.norrezo.activity.YSAboutActivity;
import com.priterex.norrezo.activity.YSLoginActivity;
import com.priterex.norrezo.sql.DatabaseHandler;
import com.priterex.norrezo.utils.YooFilesUtils;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.classes.YSUser;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.DaoSession;
import com.norrezo.dao.MyDevice;
import com.norrezo.dao.MyDeviceDao;
import com.norrezo.http.RestClientV1;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The superclass is built with no item list, so the rows come only from mData through the
 * overridden getCount and getView.
 */
public class DeviceAdapter extends ArrayAdapter<YSUser> {

	/**
	 * Caches the row's widget lookups; it is stored as the inflated view's tag so a recycled row
	 * skips every findViewById call.
	 */
	class ListViewHolder {
		TextView text;
		TextView text2;
		TextView sectionTextView;
		TextView privateTextView;
		TextView quotaText;
		Button button;
		Button buttonDelete;
		Button buttonDB;
		Button buttonAbout;
		Switch switchStatus;
		RelativeLayout relLay;
		RelativeLayout relLaySecond;

	}

	private LayoutInflater inflater;
	private List<YSUser> mData;
	private Context mContext;
	/**
	 * Chooses between the two row schemes in getView and also decides, in DeleteDeviceAsyncTask,
	 * whether removing a listed device only drops its row or clears local data instead.
	 */
	private boolean isMain;
	private MyDeviceDao mydeviceDao;
	private DaoSession daoSession;
	private QueryBuilder<MyDevice> qb;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	/**
	 * Set in DeleteDeviceAsyncTask.onPostExecute when the signed-in device itself is deactivated,
	 * and reset to false before local data is cleared.
	 */
	private boolean mainDeviceDelete;

	/**
	 * The data list is kept by reference, so removals made by DeleteDeviceAsyncTask change the
	 * caller's list as well.
	 */
	public DeviceAdapter(Context context, List<YSUser> data, boolean main) {
		super(context, R.layout.device_row, android.R.id.text1);
		inflater = LayoutInflater.from(context);
		mContext = context;
		mData = data;
		isMain = main;
		// Opens the same named database that DeleteDeviceAsyncTask reopens before deleting device
		// records, so both work on one store.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), "transferfiles-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mydeviceDao = daoSession.getMyDeviceDao();
		qb = mydeviceDao.queryBuilder();
		// Called before any row is bound, since getView, the click listeners and both tasks read
		// YSApplication.userData.
		YSApplication.initUserData();
	}

	/**
	 * Fills the row at this position by resetting every optional widget and then branching on
	 * isMain, on the list size and on the position. In the non-main list and in the main list
	 * above seven rows, each branch falls through to the end, where the item's name is written to
	 * the first text view. In the main list of at most seven rows, each case returns early and
	 * skips that step.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ListViewHolder holder;
		// A layout is inflated and its holder built only when the list supplies no recycled view;
		// otherwise the holder comes back from the tag.
		if (convertView == null) {
			holder = new ListViewHolder();
			convertView = inflater.inflate(R.layout.device_row);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			holder.sectionTextView = (TextView) convertView.findViewById(R.id.currentDeviceTextView);
			holder.button = (Button) convertView.findViewById(R.id.buttonView);
			holder.buttonDelete = (Button) convertView.findViewById(R.id.deleteButton);
			holder.relLay = (RelativeLayout) convertView.findViewById(R.id.deviceRow);
			holder.relLaySecond = (RelativeLayout) convertView.findViewById(R.id.deviceSecondRow);
			holder.switchStatus = (Switch) convertView.findViewById(R.id.switchWidget);
			holder.privateTextView = (TextView) convertView.findViewById(R.id.privateText);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.buttonDB = (Button) convertView.findViewById(R.id.buttonDB);
			holder.quotaText = (TextView) convertView.findViewById(R.id.quotaText);
			holder.buttonAbout = (Button) convertView.findViewById(R.id.buttonAbout);
			holder.text.setTypeface(YSApplication.fontHelvetica);
			holder.text2.setTypeface(YSApplication.fontHelvetica);
			holder.privateTextView.setTypeface(YSApplication.fontHelvetica);
			convertView.setTag(holder);
		} else
			holder = (ListViewHolder) convertView.getTag();

		YSUser user = mData.get(position);
		// Each optional part starts hidden because a recycled view keeps the visibility it had for
		// whatever row it last showed.
		holder.relLaySecond.setVisibility(View.GONE);
		holder.relLay.setVisibility(View.GONE);
		holder.button.setVisibility(View.GONE);
		holder.buttonDB.setVisibility(View.GONE);
		holder.sectionTextView.setVisibility(View.GONE);
		holder.quotaText.setVisibility(View.GONE);
		holder.buttonAbout.setVisibility(View.GONE);
		// New listeners carry the current position, so a recycled view never acts on the row it
		// showed before; type 0 targets the listed device at this position and type 1 the
		// signed-in device.
		holder.buttonAbout.setOnClickListener(new AboutOnClickListener());
		holder.button.setOnClickListener(new CustomOnClickListener(position, 1));
		holder.buttonDelete.setOnClickListener(new CustomOnClickListener(position, 0));
		holder.buttonDB.setOnClickListener(new CustomLinkDBClickListener());
		// Removing the old listener first keeps the setChecked calls further down, in both
		// branches, from firing a listener bound to an earlier row.
		holder.switchStatus.setOnCheckedChangeListener(null);

		// Non-main scheme with six fixed rows: 0 current-device header, 1 this device with its
		// switch, 2 settings header, 3 quota, 4 about, 5 Dropbox; any higher position shows
		// nothing but the name text.
		if (!isMain) {
			// The switch follows the signed-in user's flag and is skipped when userData is null.
			// It is set before row 1 attaches its listener, so binding sends no update.
			if (YSApplication.userData != null) {
				holder.switchStatus.setChecked(YSApplication.userData.isSpublic());
			}
			switch (position) {
				case 0:
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.VISIBLE);
					holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
					holder.sectionTextView.setText(mContext.getString(R.string.current_device));
					holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_current, 0, 0, 0);
					break;

				case 1:
					holder.relLay.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.VISIBLE);
					holder.button.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.text2.setText(user.getName());
					// Track and label are read back from the switch, which has just been set from
					// the signed-in user's flag.
					holder.switchStatus.setTrackResource(holder.switchStatus.isChecked() ? R.drawable.switch_on_track : R.drawable.switch_off_track);
					holder.privateTextView.setText(mContext.getString(holder.switchStatus.isChecked() ? R.string.public_ys : R.string.private_ys));
					holder.switchStatus.setOnCheckedChangeListener(new CustomOnCheckedChangedListener(holder.switchStatus, holder.privateTextView, position, user));
					break;

				case 2:
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.VISIBLE);
					holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
					holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_settings, 0, 0, 0);
					holder.sectionTextView.setText(mContext.getString(R.string.settings));
					break;

				case 3:
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonDB.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.VISIBLE);
					// A missing or non-numeric "quota" preference makes parseLong throw; the
					// exception is swallowed, so the quota shown is the size for 0.
					long quota = 0l;
					try {
						quota = Long.parseLong(YSApplication.LoadPreferences("quota"));
					} catch (Exception ex) {

					}
					holder.quotaText.setText("Transfer quota left for this month: " + YooFilesUtils.readableFileSize(quota));
					break;

				case 4:
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonDB.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.VISIBLE);
					try {
						PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
						String version = pInfo.versionName;
						holder.quotaText.setText("v " + version);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					break;

				case 5:
					holder.relLay.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.buttonDB.setVisibility(View.VISIBLE);
					holder.buttonDB.setTypeface(YSApplication.fontHelvetica);
					holder.button.setTypeface(YSApplication.fontHelvetica);
					holder.sectionTextView.setVisibility(View.GONE);
					// The label is read from the live Dropbox session on every bind, so the
					// notifyDataSetChanged after unlinking flips it from unlink to link.
					if (YSApplication.mApi.getSession().isLinked()) {
						holder.buttonDB.setText(mContext.getString(R.string.unlink_db));
					} else {
						holder.buttonDB.setText(mContext.getString(R.string.link_db));
					}
					break;
			}
		} else {
			// Main list with no attached devices: rows 0 to 6 are fixed, with row 6 holding the
			// deactivate button, and a position past 6 returns the view with only the resets
			// applied.
			if (mData.size() <= 7) {
				holder.relLaySecond.setVisibility(View.GONE);
				switch (position) {
					case 0:
						holder.relLay.setVisibility(View.GONE);
						holder.button.setVisibility(View.GONE);
						holder.buttonDB.setVisibility(View.GONE);
						holder.buttonAbout.setVisibility(View.GONE);
						holder.sectionTextView.setVisibility(View.VISIBLE);
						holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
						holder.sectionTextView.setText(mContext.getString(R.string.current_device));
						holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_current, 0, 0, 0);
						holder.quotaText.setVisibility(View.GONE);
						// Returning here skips the final name assignment, so only row 1 sets its
						// own name text.
						return convertView;

					case 1:
						holder.relLay.setVisibility(View.VISIBLE);
						holder.relLaySecond.setVisibility(View.GONE);
						holder.buttonDB.setVisibility(View.GONE);
						holder.buttonAbout.setVisibility(View.GONE);
						holder.text.setTypeface(YSApplication.fontHelvetica);
						holder.button.setVisibility(View.GONE);
						holder.sectionTextView.setVisibility(View.GONE);
						holder.text.setText(user.getName());
						holder.quotaText.setVisibility(View.GONE);
						return convertView;

					case 2:
						holder.relLay.setVisibility(View.GONE);
						holder.button.setVisibility(View.GONE);
						holder.buttonDB.setVisibility(View.GONE);
						holder.buttonAbout.setVisibility(View.GONE);
						holder.sectionTextView.setVisibility(View.VISIBLE);
						holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
						holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_settings, 0, 0, 0);
						holder.sectionTextView.setText(mContext.getString(R.string.settings));
						holder.quotaText.setVisibility(View.GONE);
						return convertView;

					case 3:
						holder.relLay.setVisibility(View.GONE);
						holder.button.setVisibility(View.GONE);
						holder.buttonDB.setVisibility(View.GONE);
						holder.sectionTextView.setVisibility(View.GONE);
						holder.quotaText.setVisibility(View.VISIBLE);
						long quota = 0l;
						try {
							quota = Long.parseLong(YSApplication.LoadPreferences("quota"));
						} catch (Exception ex) {

						}
						holder.quotaText.setText("Transfer quota left for this month: " + YooFilesUtils.readableFileSize(quota));
						return convertView;

					case 4:
						holder.relLay.setVisibility(View.GONE);
						holder.button.setVisibility(View.GONE);
						holder.buttonDB.setVisibility(View.GONE);
						holder.buttonAbout.setVisibility(View.VISIBLE);
						holder.sectionTextView.setVisibility(View.GONE);
						holder.quotaText.setVisibility(View.GONE);
						try {
							PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
							String version = pInfo.versionName;
							holder.quotaText.setText("v " + version);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						return convertView;

					case 5:
						holder.relLay.setVisibility(View.GONE);
						holder.button.setVisibility(View.GONE);
						holder.buttonDB.setVisibility(View.VISIBLE);
						holder.buttonAbout.setVisibility(View.GONE);
						holder.buttonDB.setTypeface(YSApplication.fontHelvetica);
						holder.sectionTextView.setVisibility(View.GONE);
						holder.quotaText.setVisibility(View.GONE);
						if (YSApplication.mApi.getSession().isLinked()) {
							holder.buttonDB.setText(mContext.getString(R.string.unlink_db));
						} else {
							holder.buttonDB.setText(mContext.getString(R.string.link_db));
						}
						return convertView;

					case 6:
						holder.relLay.setVisibility(View.GONE);
						holder.button.setVisibility(View.VISIBLE);
						holder.buttonDB.setVisibility(View.GONE);
						holder.buttonAbout.setVisibility(View.GONE);
						holder.button.setTypeface(YSApplication.fontHelvetica);
						holder.sectionTextView.setVisibility(View.GONE);
						holder.quotaText.setVisibility(View.GONE);
						return convertView;

					default:
						return convertView;
				}
			} else {
				// Rows 0-2 are the header part, the last five rows the settings part,
				// everything in between is an attached device.
				if (position == 0) {
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.VISIBLE);
					holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
					holder.sectionTextView.setText(mContext.getString(R.string.current_device));
					holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_current, 0, 0, 0);
					holder.quotaText.setVisibility(View.GONE);
				} else if (position == 1) {
					holder.relLay.setVisibility(View.VISIBLE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.text.setTypeface(YSApplication.fontHelvetica);
					holder.button.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.text.setText(user.getName());
					holder.quotaText.setVisibility(View.GONE);
				} else if (position == 2) {
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.VISIBLE);
					holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
					holder.sectionTextView.setText(mContext.getString(R.string.attached_devices));
					holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_devices, 0, 0, 0);
					holder.quotaText.setVisibility(View.GONE);
				} else if (position == mData.size() - 5) {
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.VISIBLE);
					holder.sectionTextView.setTypeface(YSApplication.fontHelveticaBold);
					holder.sectionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_settings, 0, 0, 0);
					holder.sectionTextView.setText(mContext.getString(R.string.settings));
					holder.quotaText.setVisibility(View.GONE);
				} else if (position == mData.size() - 1) {
					holder.relLay.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.button.setVisibility(View.VISIBLE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.button.setTypeface(YSApplication.fontHelvetica);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
				} else if (position == mData.size() - 2) {
					holder.relLay.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.buttonDB.setVisibility(View.VISIBLE);
					holder.buttonDB.setTypeface(YSApplication.fontHelvetica);
					holder.button.setTypeface(YSApplication.fontHelvetica);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					if (YSApplication.mApi.getSession().isLinked()) {
						holder.buttonDB.setText(mContext.getString(R.string.unlink_db));
					} else {
						holder.buttonDB.setText(mContext.getString(R.string.link_db));
					}
				} else if (position == mData.size() - 4) {
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonDB.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.VISIBLE);
					long quota = 0l;
					try {
						quota = Long.parseLong(YSApplication.LoadPreferences("quota"));
					} catch (Exception ex) {

					}
					holder.quotaText.setText("Transfer quota left for this month: " + YooFilesUtils.readableFileSize(quota));
				} else if (position == mData.size() - 3) {
					holder.relLay.setVisibility(View.GONE);
					holder.button.setVisibility(View.GONE);
					holder.buttonDB.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.VISIBLE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					try {
						PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
						String version = pInfo.versionName;
						holder.quotaText.setText("v " + version);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					holder.relLay.setVisibility(View.GONE);
					holder.relLaySecond.setVisibility(View.VISIBLE);
					holder.button.setVisibility(View.GONE);
					holder.buttonAbout.setVisibility(View.GONE);
					holder.sectionTextView.setVisibility(View.GONE);
					holder.quotaText.setVisibility(View.GONE);
					holder.text2.setText(user.getName());
					holder.switchStatus.setChecked(user.isSpublic());
					if (user.isSpublic()) {
						holder.switchStatus.setTrackResource(R.drawable.switch_on_track);
						holder.privateTextView.setText(mContext.getString(R.string.public_ys));
					} else {
						holder.switchStatus.setTrackResource(R.drawable.switch_off_track);
						holder.privateTextView.setText(mContext.getString(R.string.private_ys));
					}
					holder.switchStatus.setOnCheckedChangeListener(new CustomOnCheckedChangedListener(holder.switchStatus, holder.privateTextView, position, user));
				}
			}
		}

		// Reached only by the non-main list and the main list above seven rows, and writes the
		// name even on header rows where that text view is hidden.
		YSUser item = mData.get(position);
		holder.text.setText(item.getName());
		return convertView;
	}

	/**
	 * Counts mData because no list was passed to the superclass constructor.
	 */
	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * Updates the switch track and label immediately, writes the new flag into the row's YSUser
	 * and starts ChangePublicAsyncTask; the two branches differ only in drawable and label, and
	 * the server reply later decides whether the flag stands.
	 */
	private class CustomOnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

		private Switch mSwitch;
		private TextView mTextView;
		private YSUser mUser;
		private int pos;

		public CustomOnCheckedChangedListener(Switch switchStatus, TextView privateTextView, int pos, YSUser user) {
			mSwitch = switchStatus;
			mTextView = privateTextView;
			mUser = user;
			this.pos = pos;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mSwitch.setTrackResource(R.drawable.switch_on_track);
				mTextView.setText(mContext.getString(R.string.public_ys));
				mUser.setSpublic(isChecked);
				ChangePublicAsyncTask changeAsyncTask = new ChangePublicAsyncTask(mUser, pos);
				changeAsyncTask.execute();
			} else {
				mSwitch.setTrackResource(R.drawable.switch_off_track);
				mTextView.setText(mContext.getString(R.string.private_ys));
				mUser.setSpublic(isChecked);
				ChangePublicAsyncTask changeAsyncTask = new ChangePublicAsyncTask(mUser, pos);
				changeAsyncTask.execute();
			}
		}

	}

	/**
	 * Builds the REST client on the UI thread in onPreExecute, sends the access token, device id
	 * and flag in doInBackground, and applies the reply in onPostExecute.
	 */
	private class ChangePublicAsyncTask extends AsyncTask<Void, Void, String> {

		private YSUser mUser;
		private RestClientV1 mRestClient;
		private int pos;

		public ChangePublicAsyncTask(YSUser user, int pos) {
			mUser = user;
			this.pos = pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(mContext, ((YSApplication) mContext.getApplicationContext()).getVersion());
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return mRestClient.updateDevicePublic(YSApplication.userData.getAccessToken(), mUser.getDeviceId(), mUser.isSpublic());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception during the request yields null, and onPostExecute then does nothing
			// further.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("SWITCH", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A reply carrying "error_code" flips mUser's flag back and rebinds the list,
					// so a main-list device row redraws its switch from the restored flag.
					if (jsonObject.has("error_code")) {
						mUser.setSpublic(!mUser.isSpublic());
						notifyDataSetChanged();
					} else {
						// On success the user object goes back into mData at its position; if the
						// signed-in device is not main, its flag and the "isPublic" preference,
						// stored as "true" or "false", are mirrored as well.
						mData.set(pos, mUser);
						if (!YSApplication.userData.isMain()) {
							YSApplication.userData.setSpublic(mUser.isSpublic());
							YSApplication.SavePreferences("isPublic", "" + mUser.isSpublic());
						}
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Builds a confirmation dialog naming the listed device for type 0, or the signed-in user's
	 * device for any other type; YES starts DeleteDeviceAsyncTask with the same type and position.
	 */
	private class CustomOnClickListener implements View.OnClickListener {

		private int pos;
		private int mType;

		public CustomOnClickListener(int position, int type) {
			pos = position;
			mType = type;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String textMsg = "Do you want to deactivate device ";
			if (mType == 0) {
				textMsg += mData.get(pos).getName() + " ?";
			} else {
				textMsg += YSApplication.userData.getName() + " ?";
			}
			TextView msg = new TextView(mContext);
			msg.setText(textMsg);
			msg.setPadding(10, 10, 10, 10);
			msg.setGravity(Gravity.CENTER);
			msg.setTextSize(18f);
			// Only below API level 11 is the message colour set explicitly to white; newer levels
			// keep the TextView's default colour.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				msg.setTextColor(mContext.getResources().getColor(android.R.color.white));
			}
			builder.setView(msg);
			builder.setTitle("Deactivate");
			builder.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DeleteDeviceAsyncTask deleteDeviceAsyncTask = new DeleteDeviceAsyncTask(mType, pos);
					deleteDeviceAsyncTask.execute();
					dialog.dismiss();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Type 0 asks the server to delete the listed device's id, and any other type the signed-in
	 * device's id; onPostExecute acts on any non-null reply without parsing it.
	 */
	private class DeleteDeviceAsyncTask extends AsyncTask<Void, Void, String> {

		private RestClientV1 mRestClient;
		private int mType;
		private int pos;

		public DeleteDeviceAsyncTask(int type, int position) {
			mType = type;
			pos = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRestClient = new RestClientV1(mContext, ((YSApplication) mContext.getApplicationContext()).getVersion());
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				if (mType == 0) {
					return mRestClient.deleteDevices(mData.get(pos).getDeviceId(), YSApplication.userData.getAccessToken());
				} else {
					return mRestClient.deleteDevices(YSApplication.userData.getDeviceId(), YSApplication.userData.getAccessToken());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				YSApplication.logmsg("DELETE_DEVICE", result);
				// The shared DatabaseHandler is created here on demand, since both the row removal
				// and the clearing path below use it.
				if (YSApplication.db == null)
					YSApplication.db = new DatabaseHandler(mContext);
				// A listed device removed from the main list only drops its row and local records;
				// removing a listed device from the non-main list, or deactivating the signed-in
				// device, clears local account data instead.
				if (mType == 0) {
					if (isMain) {
						// Reopens the database and replaces the adapter's DAO fields, which the
						// clearing path below also uses through mydeviceDao.
						DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext.getApplicationContext(), "transferfiles-db", null);
						db = helper.getWritableDatabase();
						daoMaster = new DaoMaster(db);
						daoSession = daoMaster.newSession();
						mydeviceDao = daoSession.getMyDeviceDao();
						qb = mydeviceDao.queryBuilder();
						List<MyDevice> listD = qb.list();
						for (int i = 0; i < listD.size(); i++) {
							// Compares the stored id as an int with the row's device id; only the
							// first matching record is deleted.
							if (listD.get(i).getDeviceId().intValue() == mData.get(pos).getDeviceId()) {
								mydeviceDao.delete(listD.get(i));
								break;
							}
						}
						YSApplication.db.deleteDevice(mData.get(pos).getDeviceId());
						// pos is an int, so this removes by index, shifting every later row up by
						// one.
						mData.remove(pos);
						// With the last attached device gone (8 rows), its header at index 2 goes too.
						if (mData.size() == 8) {
							mData.remove(2);
						}
						notifyDataSetChanged();
					} else {
						mainDeviceDelete = true;
					}
				} else {
					mainDeviceDelete = true;
				}

				if (mainDeviceDelete) {
					mainDeviceDelete = false;
					// Clears the stored "user_data" preference and the deactivate flag before the
					// local databases are reset.
					YSApplication.SavePreferences("user_data", "");
					YSApplication.deactivate = false;
					// Up to five attempts, stopping at the first that succeeds; exceptions are
					// ignored, so after five failures the flow still goes on to the login screen.
					for (int i = 0; i < 5; i++) {
						try {
							if (YSApplication.db == null)
								YSApplication.db = new DatabaseHandler(mContext.getApplicationContext());
							YSApplication.db.reinitDB();
							mydeviceDao.deleteAll();
							break;
						} catch (Exception ex) {

						}
					}
					((Activity) mContext).finish();
					// The host activity is finished just above, which requires mContext to be an
					// org.holoeverywhere Activity, and the login screen is started from it.
					Intent loginIntent = new Intent(mContext, YSLoginActivity.class);
					mContext.startActivity(loginIntent);
				}
			}

		}

	}

	/**
	 * When a Dropbox session is linked, asks for confirmation and on YES unlinks it and rebinds so
	 * the button shows the link label; otherwise starts Dropbox authentication from mContext.
	 */
	private class CustomLinkDBClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (YSApplication.mApi.getSession().isLinked()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				TextView msg = new TextView(mContext);
				msg.setText("Do you want to unlink your Dropbox Account ?");
				msg.setPadding(10, 10, 10, 10);
				msg.setGravity(Gravity.CENTER);
				msg.setTextSize(18f);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					msg.setTextColor(mContext.getResources().getColor(android.R.color.white));
				}
				builder.setView(msg);
				builder.setTitle("Dropbox");
				builder.setCancelable(true).setPositiveButton("YES", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						YSApplication.unlinkDropbox();
						notifyDataSetChanged();
						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				YSApplication.mApi.getSession().startAuthentication(mContext);
			}
		}

	}

	/**
	 * Opens YSAboutActivity from the about button on the about row.
	 */
	private class AboutOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, YSAboutActivity.class);
			mContext.startActivity(intent);
		}

	}
}
