/*
 * Shows each path of the shared photo list as a zoomable page, decoding a file only when the pager
 * asks for its page and removing the view when the pager lets it go. A missing list closes the
 * screen before any adapter is set, since the adapter reads that list for both its count and its
 * items.
 */
package com.priterex.norrezo.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.widget.HackyViewPager;

import org.holoeverywhere.app.Activity;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen pager over YSApplication.photoList (local paths), the local twin of
 * YSDbPreviewActivity, starting at the "load_position" extra.
 */
public class YSPreviewActivity extends Activity {

	// Larger images are decoded scaled down to about this many pixels a side.
	private static final int MAX_SIDE = 2048;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		getSupportActionBar().hide();
		if (YSApplication.photoList == null) {
			finish();
			return;
		}
		HackyViewPager viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new PreviewPagerAdapter());
		viewPager.setCurrentItem(getIntent().getIntExtra("load_position", 0));
	}

	/**
	 * The image scaled to fit MAX_SIDE; a video (the gallery's list holds those too) gives its
	 * thumbnail.
	 */
	private static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size until the longer side fits: a 5000x3000 image goes 1, 2, 4,
		// since 5000 and 2500 exceed 2048 and 1250 does not, so it decodes at about 1250x750. A
		// file the bounds pass cannot read has no positive size, so the sample stays 1.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		// Fresh options are needed because the first set still asks for bounds only and would
		// return no bitmap.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A null decode means the file could not be read as an image, so a video thumbnail is
		// tried; if that is null too, the page shows no image.
		if (bitmap == null)
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		return bitmap;
	}

	class PreviewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return YSApplication.photoList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setImageBitmap(decode(YSApplication.photoList.get(position)));
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
