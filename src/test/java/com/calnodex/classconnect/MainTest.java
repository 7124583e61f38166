package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the first run shows the licence; Accept goes on to registration. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void firstRunShowsEulaAndAcceptOpensRegistration() {
		CC_Main main = Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(eula);
		assertEquals("Accept", eula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Decline", eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CC_PhoneNum.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
