package com.norrezo.interfaces;

/**
 * Single-method callback that receives only a position, with no transfer object.
 */
public interface AddTransferListener{
	public void onAcceptTransfer(int position);
}
