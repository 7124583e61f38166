/*
 * Starts CC_Main as a first launch after TestSupport.reset and checks the licence dialog. Accept
 * must lead to CC_PhoneNum; Decline must finish the activity, open no registration screen and,
 * once the activity is destroyed, kill the process. No server is started. Each step idles the main
 * looper, so work posted to the main thread runs before the assertions.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The first run shows the licence; Accept goes on to registration, Decline exits. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void firstRunShowsEulaAndAcceptOpensRegistration() {
		CC_Main main = Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Idling runs any posted main-thread work before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(eula);
		assertEquals("Accept", eula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Decline", eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's posted work runs before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CC_PhoneNum.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineEndsTheApp() throws Exception {
		ActivityController<CC_Main> controller = Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		// Null after a 500 ms wait shows that Decline opened no registration screen.
		assertNull(TestSupport.waitForScreen(CC_PhoneNum.class, 500));
		controller.destroy();
		// The kill is checked after destroy; before that, only finishing is asserted.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
