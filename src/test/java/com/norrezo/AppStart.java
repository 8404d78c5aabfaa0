/*
 * Boots the app from the launcher inside the test host and waits 3.5 s so the splash can move on.
 * It then takes whatever screen followed, waits another half second and saves target/start.png.
 * Finally it prints that screen's class, title and visible texts.
 */
package com.norrezo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

/**
 * The start command (see README): runs the app in its host from the launcher, lets the splash's
 * delayed step run, prints the screen then showing with its texts and saves a screenshot.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("stub server: " + AppHost.server().url());
		Activity splash = AppHost.launch();
		System.out.println("started: " + splash.getClass().getSimpleName());
		AppHost.idle(3500);
		// When the splash started nothing, the splash itself is the screen that gets reported.
		Activity screen = AppHost.follow();
		if (screen == null) {
			screen = splash;
		}
		AppHost.idle(500);
		File png = new File("target/start.png");
		AppHost.screenshot(screen, png);
		System.out.println("screen: " + screen.getClass().getSimpleName());
		System.out.println("title: " + screen.getTitle());
		System.out.println("texts: " + AppHost.texts(screen));
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
