/*
 * Drives the group administration screen, reached from the dashboard, under Robolectric against a
 * StubServer that is started for each test and stopped after it. adm registers a phone, waits
 * until the server reports that user online, and then opens the screen. create, join and addChild
 * each go through submit, which taps one button, fills the form it opens, taps Done and returns
 * the next dialog message. Tests check the messages for accepted, refused and unanswered requests,
 * then poll the DataStore until the server's update arrives. db is only set inside adm, so tests
 * read it after calling adm.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Create a group, join one, add another child; the answers refused and none at all. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {
	/**
	 * Started in setUp after TestSupport.reset and stopped in tearDown, so each test gets a newly
	 * started server.
	 */
	StubServer server;
	/**
	 * Assigned in adm from the main screen's context; it is null until adm has run.
	 */
	DataStore db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** CC_Adm, the fourth tile of the dashboard of the parent 5550201 (or the staff member 5550101). */
	CC_Adm adm(String phone) throws Exception {
		TestSupport.registerPhone(phone);
		CC_MainScreen main = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		db = DataStore.getInstance(main);
		String uid = AppSession.getInstance().getUserKey();
		// Polls the server's record of this user for up to 20 s, so the requests below go out over
		// an authenticated connection; a false result fails the test here.
		assertTrue(TestSupport.idleUntil(() -> online(uid), 20000));
		// msrl4 is the fourth tile; the admin screen comes up through waitForScreen after the
		// click.
		main.findViewById(R.id.msrl4).performClick();
		return TestSupport.waitForScreen(CC_Adm.class, 5000);
	}

	/** The app's service connection has authenticated with the server. */
	boolean online(String uid) {
		try {
			// A missing user or a non-numeric field throws, which counts as not online yet, so
			// idleUntil keeps polling.
			return server.user(uid).getInt("online") > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Taps an Adm button, fills the fields of the screen it opens, taps Done; returns the message shown. */
	static String submit(CC_Adm adm, int button, Class<? extends android.app.Activity> screen, int done, Object... fields) throws Exception {
		adm.findViewById(button).performClick();
		android.app.Activity form = TestSupport.waitForScreen(screen, 5000);
		// fields alternate a view id and its text. For example, join passes R.id.egpsc, "628301",
		// which gives a single pass with i = 0; callers must always pass whole pairs.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		// The latest dialog is captured before Done, so nextDialogMessage waits for a newer dialog
		// instead of returning this older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(done).performClick();
		assertTrue(TestSupport.mainLooperStaysFree());
		return TestSupport.nextDialogMessage(before, 20000);
	}

	static String create(CC_Adm adm, String name) throws Exception {
		// Only the name varies; every created group gets the same fixed description.
		return submit(adm, R.id.adm_create_btn, CC_Group_Create.class, R.id.gc_done_btn, R.id.egn, name, R.id.egdesc, "Fridays after class");
	}

	static String join(CC_Adm adm, String pin) throws Exception {
		return submit(adm, R.id.adm_join_btn, CC_Group_Join.class, R.id.gj_done_btn, R.id.egpsc, pin);
	}

	static String addChild(CC_Adm adm, String first, String last, String id) throws Exception {
		return submit(adm, R.id.adm_child_btn, CC_ParentMenu.class, R.id.par_done_btn, R.id.ecfn, first, R.id.ecln, last, R.id.ecstid, id);
	}

	@Test
	public void createdGroupShowsItsPasscodeAndAppears() throws Exception {
		String shown = create(adm("5550201"), "Chess club");
		// the first group the stand-in makes is SCH1G001
		String pin = GroupTest.serverGroup(server, "SCH1G001").getString("grouppass");
		// The message is checked by prefix, with the passcode read back from the server's state,
		// so any text after the final period is accepted.
		assertTrue(shown, shown.startsWith("Group creation successful. You should be able to see the change within the next few minutes. "
				+ "The passcode for the group is " + pin + "."));
		assertTrue(TestSupport.idleUntil(() -> db.getGroup("SCH1G001") != null, 20000));
		assertEquals("Chess club", db.getGroup("SCH1G001").getName());
		// The owner is expected to be U201, the user key of the parent who created the group.
		assertEquals("U201", db.getGroup("SCH1G001").owner);
	}

	@Test
	public void groupJoinedByPasscodeAppears() throws Exception {
		assertEquals("Your request has been registered. You should be able to view the group within few minutes.",
				join(adm("5550201"), "628301"));
		// A successful join only registers the request, so the group appears in the DataStore
		// later; hence the 20 s poll for SCH1G5B.
		assertTrue(TestSupport.idleUntil(() -> db.getGroup("SCH1G5B") != null, 20000));
	}

	@Test
	public void anotherChildIsAddedAndItsSchoolListed() throws Exception {
		assertEquals("Registration successful. You should be able to view the new group within the next few minutes.",
				addChild(adm("5550201"), "Ava", "Brown", "ST901"));
		// Ava's school comes with the next update; the school list then shows both schools
		assertTrue(TestSupport.idleUntil(() -> db.getGroup("SCH2G9") != null, 20000));
		// Built directly rather than reached by navigation, so its list is read after the update
		// has brought the second school.
		CC_School schools = Robolectric.buildActivity(CC_School.class, new Intent()).setup().get();
		ListView list = schools.findViewById(R.id.school_list);
		assertEquals(2, list.getAdapter().getCount());
		// The test does not fix the adapter order, so the Riverside High School row is found from
		// the first entry: 0 if that entry matches, otherwise 1.
		int riverside = schools.schools.get(0).getName().equals("Riverside High School") ? 0 : 1;
		// populateItems lays out the rows, so getChildAt returns a view that can be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(riverside).performClick();
		// That row must start an activity with sid SCH2, the school of the group SCH2G9 added for
		// the new child.
		assertEquals("SCH2", shadowOf(schools).getNextStartedActivity().getStringExtra("sid"));
	}

	@Test
	public void refusedRequestsShowTheirMessage() throws Exception {
		CC_Adm adm = adm("5550201");
		// The server refuses passcode 000000, and the same student id with a different last name
		// is refused as wrong student information.
		assertEquals("Group join failed.", join(adm, "000000"));
		assertEquals("Incorrect Student Information entered", addChild(adm, "Ava", "Stone", "ST901"));
	}

	@Test
	public void silentServerShowsNotResponding() throws Exception {
		CC_Adm adm = adm("5550101");
		String none = "Server not responding. Please retry after some time";
		// The server is stopped after the admin screen is open, so each request below gets no
		// answer.
		server.stop();
		assertEquals(none, create(adm, "Chess club"));
		assertEquals(none, join(adm, "628301"));
		assertEquals(none, addChild(adm, "Ava", "Brown", "ST901"));
		// a new passcode asked for from the management view
		Robolectric.buildActivity(CC_School.class, new Intent()).setup();
		TestSupport.waitForScreen(CC_MainScreen.class, 5000).findViewById(R.id.msrl1).performClick();
		CC_Mgmt mgmt = TestSupport.waitForScreen(CC_Mgmt.class, 5000);
		ListView list = mgmt.findViewById(R.id.mgmt_list);
		TestSupport.pickContextItem(list, GroupTest.row(mgmt, "SCH1G5A"), "Regenerate Passcode");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.mainLooperStaysFree());
		// The question dialog is the reference point, so the message returned is the one shown
		// after Yes was tapped.
		assertEquals(none, TestSupport.nextDialogMessage(question, 20000));
	}
}
