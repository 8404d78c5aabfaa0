package com.norrezo.interfaces;

/**
 * Callback that passes a single integer code and no other data.
 */
public interface UpdateListener {
    public void onUpdateDevicesListener(int value);
}
