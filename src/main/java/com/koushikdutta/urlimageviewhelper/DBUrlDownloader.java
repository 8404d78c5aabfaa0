/*
 * Serves thumbnails for image URLs starting with "db_file", fetching them through the Dropbox API
 * object held on YSApplication. download builds an AsyncTask that is run through
 * UrlImageViewHelper.executeTask. The background step passes the thumbnail stream to the callback,
 * and onPostExecute then runs completion.
 */
package com.koushikdutta.urlimageviewhelper;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.norrezo.YSApplication;

public class DBUrlDownloader implements UrlDownloader {
    public UrlImageViewHelper.RequestPropertiesCallback getRequestPropertiesCallback() {
        return mRequestPropertiesCallback;
    }

    public void setRequestPropertiesCallback(UrlImageViewHelper.RequestPropertiesCallback requestPropertiesCallback) {
        mRequestPropertiesCallback = requestPropertiesCallback;
    }

    private UrlImageViewHelper.RequestPropertiesCallback mRequestPropertiesCallback;

    @Override
    public boolean allowCache() {
        return true;
    }

    @Override
    public boolean canDownloadUrl(String url) {
        return url.startsWith("db_file");
    }

    @Override
    public void download(final Context context, final String url, final String filename, final UrlDownloaderCallback callback, final Runnable completion) {
        AsyncTask<Void, Void, Void> downloader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // The Dropbox path is the text after the first colon, so
                    // "db_file:/Photos/a.jpg" gives "/Photos/a.jpg". A URL with no colon throws
                    // here, and the catch below logs it.
                    String path = url.split("\\:")[1];

                    DropboxAPI.DropboxInputStream is = YSApplication.mApi.getThumbnailStream(path, DropboxAPI.ThumbSize.ICON_128x128, DropboxAPI.ThumbFormat.JPEG);
                    YSApplication.logmsg("DB_THUMB", is == null ? "null" :"not null " + path);

                    // The stream goes to the callback even when it is null.
                    callback.onDownloadComplete(DBUrlDownloader.this, is, null);
                } catch (Throwable e) {
                    // A failure is only logged and the callback is skipped. doInBackground still
                    // returns normally, so completion runs.
                    YSApplication.logmsg("DB_THUMB", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                completion.run();
            }
        };
        UrlImageViewHelper.executeTask(downloader);
    }
}
