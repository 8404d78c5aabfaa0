/*
 * Shows a swipeable gallery of the Dropbox images listed in YSApplication.photoList, opening at
 * the "load_position" extra. Each page the pager builds gets a new PhotoView and a GetShareLink
 * task that asks Dropbox for a share link to that image, turns a short link into a direct download
 * link, and loads the picture into the view through the app's ImageLoader. The one progress bar is
 * shown as each task is made and hidden when a task ends.
 */
package com.priterex.norrezo.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bugsense.trace.BugSenseHandler;
import com.dropbox.client2.DropboxAPI;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.norrezo.R;
import com.norrezo.YSApplication;
import com.norrezo.widget.HackyViewPager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;

import uk.co.senab.photoview.PhotoView;

public class YSDbPreviewActivity extends Activity {

	private Context mContext;
	private PreviewPagerAdapter mAdapter;
	private int loadPosition;
	private ImageLoader loader;
	private ProgressBar progBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dbpreview);
		mContext = this;
		loader = YSApplication.getLoader(mContext); //image loading library
		
		getSupportActionBar().hide();
		
		// Index into photoList set by the caller's scan; 0 when the extra is missing.
		loadPosition = getIntent().getIntExtra("load_position", 0);
		
		HackyViewPager viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		mAdapter = new PreviewPagerAdapter();
		viewPager.setAdapter(mAdapter);
		viewPager.setCurrentItem(loadPosition);
		// Keeps one page built on each side, so a neighbour's link request is already under way
		// when the user swipes.
		viewPager.setOffscreenPageLimit(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// photoList is static and lost when the process restarts; without it there is nothing to
		// show.
		if(YSApplication.photoList == null){
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	class GetShareLink extends AsyncTask<Void, Void, String> {

		private PhotoView mPhotoView;
		private int mPosition;

		public GetShareLink(int position, PhotoView photoView) {
			this.mPhotoView = photoView;
			this.mPosition = position;
			// The constructor runs on the UI thread while the pager builds a page, so the bar
			// appears before the request starts.
			progBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				DropboxAPI.DropboxLink dl = YSApplication.mApi.share(YSApplication.photoList.get(mPosition));
				String urlLink = dl.url;
				// short links redirect; take the target and request the raw file
				if(dl.url.contains("db.tt")){
					URL url = new URL(dl.url);
					HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
					ucon.setInstanceFollowRedirects(false);
					String location = ucon.getHeaderField("Location");
					// Only the redirect response is read; the connection is dropped once the
					// header is taken.
					ucon.disconnect();
					URL secondURL = new URL(location);
					YSApplication.logmsg("ASDFGHJ", secondURL.toString());
					urlLink = secondURL.toString()+"?dl=1";
				}		
				return urlLink;
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			}
			// Any failure yields null, which leaves the page empty.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progBar.setVisibility(View.GONE);
			if (result != null) {
				YSApplication.logmsg("SHARED_LINK", result);
				new ImageHelper(mContext, loader).load(mPhotoView, progBar, result);		
			}
		}

	}

	class PreviewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// None after a restart of the process, until onResume finishes the screen.
			return YSApplication.photoList == null ? 0 : YSApplication.photoList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each time a page is built it gets a new view and a new link request; links are not
			// kept between visits.
			PhotoView photoView = new PhotoView(container.getContext());
			GetShareLink getSharedLink = new GetShareLink(position, photoView);
			getSharedLink.execute();
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key.
			return view == object;
		}

	}
}
