/*
 * Declares the callback that receives a chosen action-bar item id.
 */
package com.priterex.norrezo.interfaces;

/**
 * Receives the id of the main screen's action-bar item that was chosen (YSApplication.onAction).
 */
public interface ActionBarListener {
	public void onAction(int id);
}
