/*
 * Declares the single callback that carries a progress action code to its listener.
 */
package com.priterex.norrezo.interfaces;

/**
 * Told when a transfer's progress changes, so the listener can refresh its progress display
 * (YSApplication.onProgressBar).
 */
public interface ProgressBarListener {
	public void onProgressAction(int actionId);
}
