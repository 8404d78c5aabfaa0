/*
 * Puts the app's static fields back to their first-recorded values before each test's application
 * is set up. The first call loads each listed class, running its static initializers, and records
 * every non-final static field in declaration order. Every call, the first included, then writes
 * those recorded values back.
 */
package com.norrezo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part: each test runs the app in a fresh process. Robolectric keeps one class loader for
 * many tests, so the app's static state (the session, the cached preference files, the open database
 * handle, listeners of screens long gone) would carry over from one test's phone to the next. Before
 * each test's application is created, the non-final static fields of the classes below get back the
 * values they had when first loaded (a map as a fresh copy). Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

	private static final String[] CLASSES = { "com.norrezo.YSApplication", "com.norrezo.commons.SharedPrefs",
			"com.priterex.norrezo.activity.YSManagerActivity", "com.priterex.norrezo.activity.YSFilesActivity",
			"com.priterex.norrezo.activity.YSDbFilesActivity" };

	private static Map<Field, Object> initial;

	@Override
	public void onSetupApplicationState() {
		try {
			// The record is made on the first call only; later calls just restore from it.
			if (initial == null) {
				initial = new LinkedHashMap<Field, Object>();
				for (String name : CLASSES) {
					for (Field f : Class.forName(name, true, getClass().getClassLoader()).getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							// Needed so private fields can be read and written.
							f.setAccessible(true);
							initial.put(f, f.get(null));
						}
					}
				}
			}
			for (Map.Entry<Field, Object> e : initial.entrySet()) {
				Object v = e.getValue();
				// Each map gets a new copy every time, so one test's entries never reach the
				// recorded original.
				e.getKey().set(null, v instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) v) : v);
			}
		} catch (Exception e) {
			// Any reflection failure stops setup instead of letting a test run on stale state.
			throw new IllegalStateException(e);
		}
	}
}
