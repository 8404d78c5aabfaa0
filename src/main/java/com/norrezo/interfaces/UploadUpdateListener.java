package com.norrezo.interfaces;

/**
 * Callbacks take a path, a code with a path, or a position with a count.
 */
public interface UploadUpdateListener {
    public void onUpdateListener(int value, String path);
    public void updateViews(String path);
    public void updateButtons(int position, int number);
}
