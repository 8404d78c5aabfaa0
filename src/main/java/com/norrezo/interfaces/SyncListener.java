package com.norrezo.interfaces;

/**
 * Two callbacks: one when sync finishes, one for progress at a position.
 */
public interface SyncListener {
    public void onSyncFinished(int value);
    public void onSyncList(int currentPos);
}
