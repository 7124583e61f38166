package com.calnodex.classconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: a fresh process state, waiting on the main looper, and following the screens and
 * services the app starts, as a phone would run them.
 */
public class TestSupport {

	/** Process-wide statics back to what a new process has (Robolectric keeps them across tests). */
	public static void reset() throws Exception {
		// The socket library's HTTP client reads the trust manager out of the TLS socket factory in
		// the way a phone's provider allows; on the JVM that is the JDK's own provider.
		java.security.Provider jsse = java.security.Security.getProvider("SunJSSE");
		java.security.Security.removeProvider("SunJSSE");
		java.security.Security.insertProviderAt(jsse, 1);
		setStatic(AppSession.class, "instance", null);
		setStatic(AppSession.class, "initialized", 0);
		setStatic(DataStore.class, "instance", null);
		CC_Main.initialized = 0;
		CC_SMS.phoneNumberSet = false;
		setStatic(CC_SMS.class, "restoreRequested", false);
		CC_Service.connectionsOpen = false;
		AppSession.exitRequested = false;
		AppSession.parentInfoPending = false;
		AppSession.parentInfoAcked = false;
		ClassConnection.phoneNumber = "0";
		ClassConnection.regnNumber = "0";
		ClassConnection.smsCode = "0";
		ClassConnection.userId = "0";
		// as on a phone, the public folders (Pictures, Documents) lie in the external storage
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// a phone on wifi
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds; socket and HTTP callbacks come on other threads. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public static void idleFor(long ms) {
		idleUntil(() -> false, ms);
	}

	/** While the app waits for a server's reply, 3.5 s of the main looper's clock pass in under 3 s. */
	public static boolean mainLooperStaysFree() {
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(3500, TimeUnit.MILLISECONDS);
		return System.currentTimeMillis() - start < 3000;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The next screen the app asked for, started and resumed, or null. */
	@SuppressWarnings("unchecked")
	public static Activity nextScreen() throws Exception {
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Waits for the app to open a screen of the given class (passing over others) and starts it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T waitForScreen(Class<T> cls, long timeoutMs) throws Exception {
		Activity[] found = new Activity[1];
		idleUntil(() -> {
			try {
				startServices();
				Intent next;
				while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
					if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
						found[0] = Robolectric.buildActivity(cls, next).setup().get();
						return true;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return false;
		}, timeoutMs);
		return (T) found[0];
	}

	/** Runs the services the app started (CC_Service). */
	@SuppressWarnings("unchecked")
	public static void startServices() throws Exception {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			if (next.getComponent() == null) {
				continue;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
			Robolectric.buildService(cls, next).create().startCommand(0, 1);
		}
	}

	/**
	 * First run of a phone with the given number: CC_Main, the licence accepted, CC_PhoneNum,
	 * CC_SMS and the server's handshake, until the app opens CC_School.
	 */
	public static CC_School registerPhone(String phone) throws Exception {
		enterPhone(phone);
		return waitForScreen(CC_School.class, 60000);
	}

	/**
	 * The first steps of registerPhone: CC_Main, the licence accepted, the number entered in
	 * CC_PhoneNum; returns CC_SMS started, with its controller for its later pause and resume.
	 */
	public static ActivityController<CC_SMS> enterPhone(String phone) throws Exception {
		Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CC_PhoneNum number = waitForScreen(CC_PhoneNum.class, 2000);
		EditText text = number.findViewById(R.id.phoneText);
		text.setText(phone);
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity(CC_SMS.class, next).setup();
	}

	/** Waits for a dialog other than the one given and returns its message (null if none came). */
	public static String nextDialogMessage(AlertDialog before, long timeoutMs) {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, timeoutMs);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == before ? null : shadowOf(d).getMessage().toString();
	}

	/** Long-presses a row of the list and picks the item of that title in the context menu shown. */
	public static void pickContextItem(ListView list, int row, String title) {
		shadowOf(list).populateItems();
		list.getChildAt(row).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}
}
