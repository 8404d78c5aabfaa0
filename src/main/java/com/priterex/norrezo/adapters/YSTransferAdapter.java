/*
 * Binds each TransferFiles record to a list row that shows its file name, a progress bar, a
 * readable size, a status text and an arrow. Rows are recycled through a TransferInfoHolder kept
 * in the view tag, so findViewById runs only when a row is first inflated. For a type-1 record
 * whose filename matches YSApplication.dwInfo, or a type-0 record whose path matches
 * YSApplication.upInfo, the progress is read from that shared object instead of from the record.
 */
package com.priterex.norrezo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.priterex.norrezo.utils.YooFilesUtils;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.dao.TransferFiles;

import java.util.List;

import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class YSTransferAdapter extends ArrayAdapter<TransferFiles> {

	int layoutResourceId;
	Context context;
	List<TransferFiles> data = null;

	public YSTransferAdapter(Context context, int layoutResourceId, List<TransferFiles> transferFiles) {
		super(context, layoutResourceId, transferFiles);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = transferFiles;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		TransferInfoHolder holder = null;

		if (row == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new TransferInfoHolder();
			holder.infoTextView = (TextView) row.findViewById(R.id.infoTextView);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
			holder.sizeTextView = (TextView) row.findViewById(R.id.sizeTextView);
			holder.statusTextView = (TextView) row.findViewById(R.id.statusTextView);
			holder.arrow = (ImageView) row.findViewById(R.id.arrowView);
			row.setTag(holder);
		} else {
			holder = (TransferInfoHolder) row.getTag();
		}

		// A position at or beyond the current list size gets no row.
		if (position >= data.size())
			return null;

		TransferFiles info = data.get(position);
		holder.infoTextView.setText(info.getFilename());

		// A type-1 row whose filename matches dwInfo shows that live progress instead of the
		// stored one.
		if (info.getType() == 1) {
			if (info.getFilename().equals(YSApplication.dwInfo.name)) {
				holder.progressBar.setProgress(YSApplication.dwInfo.progress);
			} else {
				holder.progressBar.setProgress(info.getProgress());
			}
		}

		// Type 1 gets the green drawable and every other type, 0 included, gets the red one;
		// setting it on every bind replaces whatever a recycled row showed before.
		if (info.getType() == 1) {
			holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.progress_horizontal_holo_light_green));
		} else {
			holder.progressBar.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.progress_horizontal_holo_light_red));
		}

		// Type 0 is matched against upInfo on the full path, not on the file name as type 1 is.
		if (info.getType() == 0) {
			if (info.getPath().equals(YSApplication.upInfo.name)) {
				holder.progressBar.setProgress(YSApplication.upInfo.progress);
			} else {
				holder.progressBar.setProgress(info.getProgress());
			}
		}

		if (info.getType() == 0)
			holder.arrow.setImageResource(R.drawable.uparrow);
		else
			holder.arrow.setImageResource(R.drawable.downarrow);

		// The size is stored as text, and a non-numeric value makes parseLong throw
		// NumberFormatException; "2048", for example, reaches readableFileSize as 2048.
		long size = Long.parseLong(info.getSize());
		holder.sizeTextView.setText(YooFilesUtils.readableFileSize(size));

		// Any other status shows no text, as status 0 does.
		switch (info.getStatus()) {
		case 0:
			holder.statusTextView.setText("");
			break;
		case 1:
			holder.statusTextView.setText(context.getString(R.string.paused));
			break;
		case 2:
			holder.statusTextView.setText(context.getString(R.string.error));
			break;
		case 5:
			holder.statusTextView.setText("Merging file");
			break;
		default:
			holder.statusTextView.setText("");
			break;
		}

		return row;
	}

	/**
	 * Caches the five child views of one row; it is stored with setTag so that recycled rows skip
	 * the lookups.
	 */
	static class TransferInfoHolder {
		TextView infoTextView;
		ProgressBar progressBar;
		TextView sizeTextView;
		TextView statusTextView;
		ImageView arrow;
	}
}
