package com.norrezo.interfaces;

/**
 * No-argument callback; implementers must re-read device state themselves.
 */
public interface DeviceUpdateListener {
    public void onDeviceUpdate();
}
