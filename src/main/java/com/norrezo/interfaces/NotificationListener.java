package com.norrezo.interfaces;

/**
 * Callback that passes an integer code together with a message string.
 */
public interface NotificationListener{
	public void onNotification(int value, String message);
}
