package com.norrezo.interfaces;

/**
 * Gets a position with a transfer id, or a position alone on completion.
 */
public interface TransferRefreshListener {
    public void onReceiveTransfer(int position, String transferId);
    public void onUploadComplete(int position);
}
