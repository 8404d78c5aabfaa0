package com.norrezo.interfaces;

import com.norrezo.dao.TransferFiles;

/**
 * One callback carries every command, given a position and a transfer.
 */
public interface IntentUploadUpdateListener {
    public void commands(int position, TransferFiles transfers);
}
