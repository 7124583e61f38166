/*
 * Tests first registration against the stub server. A known teacher number ends on the school
 * list, and the server later reports that user online. An unknown number leads to the
 * parent-details screen, and the outcome shows once the SMS screen behind it is resumed. When the
 * server is stopped before that resume, the main looper must stay free and a not-responding dialog
 * must appear.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new phone registers and lands on its school list; an unknown number registers as a parent. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void newPhoneRegistersAndOpensSchools() throws Exception {
		CC_School school = TestSupport.registerPhone("5550101");
		assertNotNull(school);
		// The session's user key is the uid the server assigned to this number.
		assertEquals("U101", AppSession.getInstance().getUserKey());
		ListView list = school.findViewById(R.id.school_list);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.school_name);
		assertEquals("Maple Grove Primary School", row.getText().toString());
		// CC_Service's connection has authenticated with the server
		assertTrue(TestSupport.idleUntil(() -> online("U101"), 30000));
	}

	/** An unknown number: CC_Parent opens, the parent's details are entered; CC_SMS paused behind it. */
	static ActivityController<CC_SMS> parentDetailsEntered() throws Exception {
		ActivityController<CC_SMS> sms = TestSupport.enterPhone("5559999");
		CC_Parent parent = TestSupport.waitForScreen(CC_Parent.class, 30000);
		assertNotNull(parent);
		// The SMS screen is paused while the parent screen is on top; the tests resume it to get
		// the registration outcome.
		sms.pause();
		int[] fields = {R.id.epfn, R.id.epln, R.id.ecfn, R.id.ecln, R.id.ecstid};
		String[] values = {"Priya", "Singh", "Noah", "Singh", "ST503"};
		for (int i = 0; i < fields.length; i++) {
			((EditText) parent.findViewById(fields[i])).setText(values[i]);
		}
		parent.findViewById(R.id.par_done_btn).performClick();
		// Done with all five fields filled must finish the parent screen.
		assertTrue(parent.isFinishing());
		return sms;
	}

	static boolean dialogShown(String message) {
		return TestSupport.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Only the start of the dialog's message is compared with the expected text.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
		}, 30000);
	}

	@Test
	public void unknownNumberRegistersAsParent() throws Exception {
		parentDetailsEntered().resume();
		assertTrue(dialogShown("Registration successful"));
	}

	@Test
	public void silentServerShowsNotRespondingToParentDetails() throws Exception {
		ActivityController<CC_SMS> sms = parentDetailsEntered();
		// The server stops after the parent details were entered but before the SMS screen
		// resumes.
		server.stop();
		sms.resume();
		assertTrue(TestSupport.mainLooperStaysFree());
		assertTrue(dialogShown("Server not responding"));
	}

	boolean online(String uid) {
		try {
			// Any failure reading the server's user record is rethrown unchecked, because this
			// check runs inside a lambda.
			return server.user(uid).getInt("online") > 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
