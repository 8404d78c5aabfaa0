package com.norrezo.interfaces;

import com.norrezo.dao.TransferFiles;

/**
 * Pause and cancel pass the position and the transfer; network changes pass a code.
 */
public interface IntentUpdateListener{
    public void onPause(int position, TransferFiles transfer);
    public void onCancel(int position, TransferFiles transfer);
    public void onNetworkChanged(int value);
}
