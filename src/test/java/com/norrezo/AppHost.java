/*
 * Gives tests and the start command one way to drive the app under Robolectric. A shared stub
 * server starts lazily; launch and signUp reset the app's static state, then start activities and
 * follow the intents those activities send. idle, waitFor and settle move the main looper forward,
 * while texts, screenshot and contacts read the screen and supply the address book.
 */
package com.norrezo;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import com.norrezo.R;
import com.priterex.norrezo.activity.YSRegisterActivity;

/**
 * The phone the tests and the start command run the app on: the stub server the app is pointed at,
 * activities started the way the system would start them, and the main looper driven forward.
 */
public final class AppHost {

	/**
	 * Lives for the whole JVM and is shared by every test; it is created on first use in server().
	 */
	private static StubServer server;
	private static HostContacts contacts;
	private static Application contactsOf;

	private AppHost() {
	}

	/** The stub server, started once per JVM on a free loopback port, with the app's settings pointed at it. */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; files go under target/host, and the dropbox
			// folder's path is published as a system property.
			File dir = new File("target/host");
			new File(dir, "dropbox").mkdirs();
			server = StubServer.start(0, new File(dir, "server"));
			server.setAppProperties();
			System.setProperty("norrezo.dropbox.dir", new File(dir, "dropbox").getAbsolutePath());
		}
		return server;
	}

	/** Starts the app from the launcher as the home screen would. */
	public static Activity launch() throws Exception {
		// Static state is reset before the server is touched, so nothing from an earlier run leaks
		// into this start.
		freshProcess();
		server();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Creates, starts and resumes the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume and makes it visible, as a
		// launched activity would be.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Follows the last activity the app asked the system to start, or returns null. */
	public static <T extends Activity> T follow() throws Exception {
		// Each call removes the intent it returns from Robolectric's record, so two calls never
		// follow the same start; an intent without a component gives null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : AppHost.<T>start(intent);
	}

	/** Lets the main looper run for that long of the app's time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, since worker threads run in real time while the looper
		// is driven by hand.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Short sleeps give background threads time to post their results before the next
			// check.
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees on the activity's window. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible view's whole subtree is skipped, so text under a gone parent is never
		// listed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file (needs the native graphics mode). */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window not yet laid out gets a 480 by 800 layout so the bitmap has a size; a laid-out
		// one keeps its own.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The phone's address book, registered once in each test's application. */
	public static HostContacts contacts() {
		// Robolectric makes a new application for each test, so the provider is registered again
		// whenever that object changes.
		if (contactsOf != RuntimeEnvironment.getApplication()) {
			contacts = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
			contactsOf = RuntimeEnvironment.getApplication();
		}
		return contacts;
	}

	/**
	 * Registers this phone's number (with a Romanian SIM, prefix 40) and activates it with the code the
	 * server sent by SMS, through the register and activation screens; returns the main screen.
	 */
	public static Activity signUp(String phone) throws Exception {
		freshProcess();
		server();
		contacts();
		Application app = RuntimeEnvironment.getApplication();
		// With the SIM set to "ro" the code is later fetched for "+40" plus the typed number, e.g.
		// "721000000" as "+40721000000".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ro");
		final Activity register = start(new android.content.Intent(app, YSRegisterActivity.class));
		((EditText) register.findViewById(R.id.phoneEdit)).setText(phone);
		// Submitting raises a confirm dialog whose positive button is pressed next, before the
		// screen can finish.
		register.findViewById(R.id.submitButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for finishing covers the server round trip, after which the activation screen it
		// started is followed.
		waitFor(register::isFinishing);
		final Activity activate = follow();
		((EditText) activate.findViewById(R.id.confirmRegEdit)).setText(server.lastSmsCode("+40" + phone));
		activate.findViewById(R.id.confirmButton).performClick();
		waitFor(activate::isFinishing);
		return follow();
	}

	/**
	 * Each test is a new start of the app's process, but the JVM keeps the app's static fields: sets back
	 * those that would start empty (the cached preference files, the session, flags and listeners), after
	 * letting the background work of an earlier test end.
	 */
	public static void freshProcess() throws InterruptedException {
		// Settling first keeps a task from an earlier test from writing into these fields after
		// they are reset.
		settle();
		com.norrezo.commons.SharedPrefs.mPrefs.clear();
		YSApplication.userData = null;
		YSApplication.db = null;
		YSApplication.mApi = null;
		YSApplication.isSyncRunning = false;
		YSApplication.deactivate = false;
		YSApplication.notifType = "";
		YSApplication.notifMsg = "";
		YSApplication.downloadSizeList = null;
		YSApplication.registrationId = "";
		YSApplication.mRetreiveContacts = null;
		YSApplication.actionBarListener = null;
		YSApplication.updateListener = null;
		YSApplication.progBarListener = null;
		YSApplication.topListener = null;
		YSApplication.transferRefreshListener = null;
		YSApplication.syncListener = null;
		YSApplication.notificationListener = null;
		YSApplication.updateTransferListener = null;
		YSApplication.uploadUpdateListener = null;
		YSApplication.intentUpdateListener = null;
		YSApplication.intentUploadUpdateListener = null;
		YSApplication.addTransferListener = null;
	}

	/**
	 * Lets the app's background tasks (AsyncTasks and what their results start on the main thread) run
	 * out, for 10 s at most, so that none of them ends in a later test.
	 */
	public static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		// Three quiet polls in a row, about 60 ms, are needed because a task may start or post new
		// work right after one quiet check; any busy poll resets the count. At 10 s the loop just
		// ends with no error, unlike waitFor.
		for (long end = System.currentTimeMillis() + 10000; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}
}
