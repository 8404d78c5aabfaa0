/*
 * Drives the transfers page: onResume puts this fragment into YSApplication's listener fields and
 * recomputes both status lines, and onPause clears those fields, so relayed events reach it only
 * while it is resumed. Events may arrive off the main thread, so each one is posted through the
 * activity to the UI thread. There the lines are rebuilt from stored state, not from the event's
 * data. Clicks on the two lines and on the recipients button open the matching screens.
 */
package com.priterex.norrezo.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.dao.DaoMaster;
import com.norrezo.dao.TransferFilesDao;
import com.norrezo.interfaces.TopListener;
import com.norrezo.interfaces.TransferRefreshListener;
import com.priterex.norrezo.activity.YSContactsActivity;
import com.priterex.norrezo.activity.YSPendingActivity;
import com.priterex.norrezo.activity.YSStatusActivity;
import com.priterex.norrezo.activity.YSTransfersActivity;
import com.priterex.norrezo.interfaces.ActionBarListener;
import com.priterex.norrezo.interfaces.ProgressBarListener;
import com.priterex.norrezo.sql.DatabaseHandler;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * The main screen's "Transfers" page. While shown it is the listener hub's screen side: the menu's
 * send opens the send screen, a top line counts the pending incoming transfers (opening
 * YSPendingActivity), a transfers line shows while transfers run or wait (opening
 * YSTransfersActivity). It leads to the recipients screen and holds FileSectionFragment's list of
 * file sources.
 */
public class YSMainFragment extends Fragment implements ActionBarListener, TopListener,
		TransferRefreshListener, ProgressBarListener, View.OnClickListener {

	/**
	 * These are set in onViewCreated and null before it, which both update methods check before
	 * touching the views.
	 */
	private View topLayout, transferLayout;
	private TextView pendingText;
	private ProgressBar transferProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		topLayout = view.findViewById(R.id.topLayout);
		transferLayout = view.findViewById(R.id.transferLayout);
		pendingText = (TextView) view.findViewById(R.id.pendingText);
		pendingText.setTypeface(YSApplication.fontHelvetica);
		TextView transferText = (TextView) view.findViewById(R.id.transferText);
		transferText.setTypeface(YSApplication.fontHelvetica);
		transferProgress = (ProgressBar) view.findViewById(R.id.transferProgress);
		Button recipientsButton = (Button) view.findViewById(R.id.recipientsButton);
		recipientsButton.setTypeface(YSApplication.fontHelvetica);

		topLayout.setOnClickListener(this);
		transferLayout.setOnClickListener(this);
		recipientsButton.setOnClickListener(this);

		// Replace rather than add, so a recreated view holds one file source list instead of a
		// second one stacked over the old.
		getFragmentManager().beginTransaction()
				.replace(R.id.fileSectionContainer, new FileSectionFragment()).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		YSApplication.actionBarListener = this;
		YSApplication.topListener = this;
		YSApplication.transferRefreshListener = this;
		YSApplication.progBarListener = this;
		// Recomputing here covers any event dropped while no listener was set or while the
		// fragment was detached.
		updateTopLayout();
		updateTransferLayout(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		YSApplication.actionBarListener = null;
		YSApplication.topListener = null;
		YSApplication.transferRefreshListener = null;
		YSApplication.progBarListener = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topLayout:
			startActivity(new Intent(getActivity(), YSPendingActivity.class));
			break;
		case R.id.transferLayout:
			startActivity(new Intent(getActivity(), YSTransfersActivity.class));
			break;
		case R.id.recipientsButton:
			startActivity(new Intent(getActivity(), YSContactsActivity.class));
			break;
		}
	}

	@Override
	public void onAction(int id) {
		if (id == R.id.menu_send)
			startActivity(new Intent(getActivity(), YSStatusActivity.class));
	}

	// The relays below may come from worker threads (accept task, services, push handling).

	@Override
	public void refreshTopLayout() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				updateTopLayout();
			}
		});
	}

	@Override
	public void onReceiveTransfer(int position, String transferId) {
		// The position and transfer id are not needed; the pending count is read again from the
		// database.
		refreshTopLayout();
	}

	@Override
	public void onUploadComplete(int position) {
		onProgressAction(0);
	}

	/**
	 * 0: the services' queues ended, so the line stays only for transfers left waiting; anything
	 * else: a transfer runs.
	 */
	@Override
	public void onProgressAction(final int actionId) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				updateTransferLayout(actionId != 0);
			}
		});
	}

	private void runOnUi(Runnable r) {
		android.app.Activity activity = getActivity();
		// getActivity is null once the fragment is detached; the update is then dropped, and
		// onResume recomputes it later.
		if (activity != null)
			activity.runOnUiThread(r);
	}

	private void updateTopLayout() {
		if (topLayout == null)
			return;
		int count = 0;
		// Any failure while reading the pending list is logged and counted as zero, which hides
		// the top line.
		try {
			// The handler may not exist yet in this process, so it is created from the application
			// context and kept in the shared field.
			if (YSApplication.db == null)
				YSApplication.db = new DatabaseHandler(getActivity().getApplicationContext());
			count = YSApplication.db.getAllTransfersPending().size();
		} catch (Exception e) {
			YSApplication.logmsg("MAIN_PAGE", "pending count: " + e);
		}
		pendingText.setText(getString(R.string.main_pending, count));
		// For example three pending transfers give the main_pending text with 3 and a visible
		// line; zero hides it.
		topLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private void updateTransferLayout(boolean running) {
		if (transferLayout == null)
			return;
		// A set intent listener on either upload or download counts as running even when the
		// caller passed false.
		running = running || YSApplication.intentUpdateListener != null
				|| YSApplication.intentUploadUpdateListener != null;
		boolean waiting = false;
		if (!running) {
			// The rows the transfers list shows: files still to upload, and downloads.
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
					getActivity().getApplicationContext(), "transferfiles-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			TransferFilesDao transferFilesDao = new DaoMaster(db).newSession().getTransferFilesDao();
			// Waiting means at least one row has an empty Link or Type 1.
			waiting = transferFilesDao.queryBuilder().whereOr(TransferFilesDao.Properties.Link.eq(""),
					TransferFilesDao.Properties.Type.eq(1)).count() > 0;
			// The database is opened on each call and closed here, so no handle outlives the
			// check.
			db.close();
		}
		transferProgress.setVisibility(running ? View.VISIBLE : View.GONE);
		// Example: actionId 0, no intent listeners and one row with an empty Link give no spinner
		// but a visible line.
		transferLayout.setVisibility(running || waiting ? View.VISIBLE : View.GONE);
	}
}
