package com.norrezo.interfaces;

/**
 * Gets a path to redraw, or an action id with its result and message.
 */
public interface UpdateTransferListener {
	public void onViewUpdate(String path);
	public void onAction(int id, boolean result, String message);
}
