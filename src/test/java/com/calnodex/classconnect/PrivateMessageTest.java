/*
 * Drives the app under Robolectric against a stub server started fresh for each test, with
 * PeerPhone instances acting as the recipients' phones. Each test first registers the teacher U101
 * and opens the management view through openMgmt. It then walks the selection screens by clicking
 * list rows found by their text, or builds the compose screen directly. After typing and sending,
 * it checks what a peer receives by decrypting the content under the message id. The reply and
 * recall tests take the thread id from the first private message the mother's phone receives, and
 * the replies point back to that id in pmsgid.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** A teacher writes privately to a student's parents and to a teacher, and follows the replies. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {
	/**
	 * Started in setUp and stopped in tearDown for every test; its url is what each PeerPhone
	 * connects to.
	 */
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

	/** Registers the teacher U101 and opens the management view of SCH1 once the school's group list is in. */
	static CC_Mgmt openMgmt() throws Exception {
		TestSupport.registerPhone("5550101");
		CC_MainScreen main = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		DataStore db = DataStore.getInstance(main);
		// Registration finishing does not mean the school's groups are stored, so the data store
		// is polled for up to 30 s until SCH1's group list is there before the management view is
		// opened.
		assertTrue(TestSupport.idleUntil(() -> db.getGroupListForSchool("SCH1") != null, 30000));
		main.findViewById(R.id.msrl1).performClick();
		return TestSupport.waitForScreen(CC_Mgmt.class, 5000);
	}

	/** Clicks the row of a list whose texts include the given one. */
	static void clickRow(Activity screen, int listId, String text) {
		ListView list = screen.findViewById(listId);
		// getView with a null convertView builds a fresh row for each position, so rows outside
		// the visible area are searched too; the row's own performClick is used, not the
		// ListView's item click.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (hasText(row, text)) {
				row.performClick();
				return;
			}
		}
		// Matching is by substring, so the first row containing the text wins; no match fails the
		// test at once.
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first search: true if this view, or any view below it, is a TextView whose text
	 * contains the given string.
	 */
	static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** No further screen of that class is asked for within the next four seconds. */
	static boolean noOtherScreen(Class<? extends Activity> cls) {
		// Idling first gives a late screen start, such as one caused by a second Done tap, time to
		// be recorded before the started intents are drained.
		TestSupport.idleFor(4000);
		Intent next;
		// Drains every started intent recorded on the application; only one for cls fails the
		// check, and intents for other screens are skipped and consumed.
		while ((next = shadowOf(TestSupport.app()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends without waiting, so callers wait on the receiving peer or the data store afterwards.
	 */
	static void type(Activity screen, int fieldId, int sendId, String text) {
		((EditText) screen.findViewById(fieldId)).setText(text);
		screen.findViewById(sendId).performClick();
	}

	/** The teacher's private message as sent from CC_Create_Ind to both parents of ST501. */
	static CC_Create_Ind writeToParents() throws Exception {
		// Builds the compose screen directly from an intent naming school SCH1, group SCH1G5A and
		// the two parent uids U201 and U202, so the reply and recall tests need not walk the
		// selection screens.
		Intent i = new Intent().putExtra("sid", "SCH1").putExtra("gid", "SCH1G5A").putExtra("ruid1", "U201")
				.putExtra("ruid2", "U202").putExtra("tname", "Emma  Stone");
		return org.robolectric.Robolectric.buildActivity(CC_Create_Ind.class, i).setup().get();
	}

	@Test
	public void teacherWritesToStudentsParents() throws Exception {
		CC_Mgmt mgmt = openMgmt();
		// The mother's phone is connected and authenticated before anything is sent, so the
		// message reaches it while it is online.
		PeerPhone mother = PeerPhone.connect(server.url, "5550201");
		mgmt.findViewById(R.id.mgmt_ind_btn).performClick();
		CC_Ind_Group_Select groups = TestSupport.waitForScreen(CC_Ind_Group_Select.class, 5000);
		clickRow(groups, R.id.ind_group_sel_list, "Grade 5A");
		View done = groups.findViewById(R.id.ind_grp_sel_done_btn);
		// Done is tapped twice on purpose; noOtherScreen below asserts that only one student list
		// opens.
		done.performClick();
		done.performClick();
		CC_Ind_Select students = TestSupport.waitForScreen(CC_Ind_Select.class, 20000);
		assertNotNull("the student table came", students);
		assertEquals("U101", students.getIntent().getStringExtra("uid"));
		assertTrue("a second tap opens no second list", noOtherScreen(CC_Ind_Select.class));
		clickRow(students, R.id.ind_sel_list, "Emma  Stone");
		students.findViewById(R.id.ind_sel_done_btn).performClick();
		CC_Create_Ind compose = TestSupport.waitForScreen(CC_Create_Ind.class, 5000);
		type(compose, R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, "Emma did well today");
		// The peer logs other cc_msg traffic too, so the filter on msgtype 1 picks the private
		// message, whose type is asserted again below.
		JSONObject got = mother.waitFor("cc_msg", m -> m.optInt("msgtype") == 1, 15000);
		assertNotNull(got);
		assertEquals("Emma did well today", PeerPhone.decrypt(got.getString("msgid"), got.getString("content")));
		// The copy received by the mother, U201, carries the other parent's uid U202 in m_gid.
		assertEquals("U202", got.getString("m_gid"));
		assertEquals(1, got.getInt("msgtype"));
	}

	@Test
	public void teacherWritesToAnotherTeacher() throws Exception {
		CC_Mgmt mgmt = openMgmt();
		PeerPhone colleague = PeerPhone.connect(server.url, "5550102");
		mgmt.findViewById(R.id.mgmt_tch_btn).performClick();
		// The staff group screen is built from the intent the management view started instead of
		// through waitForScreen, so its ActivityController can pause and resume it below.
		ActivityController<CC_Tch_Group_Select> screen = Robolectric.buildActivity(CC_Tch_Group_Select.class,
				shadowOf(mgmt).getNextStartedActivity()).setup();
		CC_Tch_Group_Select groups = screen.get();
		clickRow(groups, R.id.ind_group_sel_list, "Staff Room");
		View done = groups.findViewById(R.id.ind_grp_sel_done_btn);
		// with no network the user is told, turns it on and comes back to tap Done again
		ConnectivityManager cm = (ConnectivityManager) groups.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// The current network info is saved first so it can be restored after Done has shown the
		// no-network alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		done.performClick();
		assertEquals("Please ensure network connection is ON", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Pause and resume play the return from the network settings; the screen must still be
		// alive afterwards, not finishing.
		screen.pause().resume();
		assertFalse(groups.isFinishing());
		// Double tap again, with the network back; only one staff list may open.
		done.performClick();
		done.performClick();
		CC_Tch_Select staff = TestSupport.waitForScreen(CC_Tch_Select.class, 20000);
		assertNotNull("the staff table came", staff);
		assertEquals("U101", staff.getIntent().getStringExtra("uid"));
		assertTrue("a second tap opens no second list", noOtherScreen(CC_Tch_Select.class));
		clickRow(staff, R.id.ind_sel_list, "Carla  Mendes");
		staff.findViewById(R.id.ind_sel_done_btn).performClick();
		CC_Create_Tch compose = TestSupport.waitForScreen(CC_Create_Tch.class, 5000);
		// a Drive document that cannot be read is not attached; the text goes out
		AttachmentTest.pick(compose, R.id.bmsg_thr_att_button, AttachmentTest.UNREADABLE_DRIVE);
		type(compose, R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, "Can you cover 5A at ten?");
		JSONObject got = colleague.waitFor("cc_msg", m -> m.optInt("msgtype") == 1, 15000);
		assertNotNull(got);
		// The receiving teacher's uid U102 comes back in r_gid.
		assertEquals("U102", got.getString("r_gid"));
		assertEquals("Can you cover 5A at ten?", PeerPhone.decrypt(got.getString("msgid"), got.getString("content")));
	}

	@Test
	public void staffTableWaitLeftWithCancelShowsNothing() throws Exception {
		CC_Mgmt mgmt = openMgmt();
		// Stopping the server before Done leaves the staff table request unanswered, so the screen
		// keeps waiting.
		server.stop();
		mgmt.findViewById(R.id.mgmt_tch_btn).performClick();
		CC_Tch_Group_Select groups = TestSupport.waitForScreen(CC_Tch_Group_Select.class, 5000);
		clickRow(groups, R.id.ind_group_sel_list, "Staff Room");
		groups.findViewById(R.id.ind_grp_sel_done_btn).performClick();
		// The latest dialog before Cancel is the baseline; nextDialogMessage then looks for a
		// newer one for 20 s, which outlasts the five 3 s tries (15 s).
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		groups.findViewById(R.id.ind_grp_sel_cancel_btn).performClick();
		// the wait gives up after five tries of 3 s; the closed screen shows no dialog
		assertNull(TestSupport.nextDialogMessage(before, 20000));
	}

	@Test
	public void sentPrivateMessageShowsRepliesAndTakesOne() throws Exception {
		CC_Mgmt mgmt = openMgmt();
		PeerPhone mother = PeerPhone.connect(server.url, "5550201");
		PeerPhone father = PeerPhone.connect(server.url, "5550202");
		type(writeToParents(), R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, "Field trip form missing");
		// The msgid of the message the mother receives is the thread id; both parents' replies
		// point at it through pmsgid.
		String thread = mother.waitFor("cc_msg", m -> m.optInt("msgtype") == 1, 15000).getString("msgid");
		// Each reply id is the sender uid plus the current time; the mother's reply names the
		// teacher in gid, r_gid and r_uid and the father in m_gid.
		mother.send(new JSONObject().put("msgid", "U201" + System.currentTimeMillis()).put("pmsgid", thread).put("sid", "SCH1")
				.put("gid", "U101").put("r_gid", "U101").put("m_gid", "U202").put("r_uid", "U101").put("msgtype", 1), "Sent it today");
		DataStore db = DataStore.getInstance(mgmt);
		// Waits for the stored thread's bodyKind to become 1 after the mother's reply, so the
		// response screen opened next already has her reply.
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(thread).bodyKind == 1, 15000));
		clickRow(mgmt, R.id.mgmt_list, "Messages to Staff/Parents");
		CC_Msg_Indv_List sent = TestSupport.waitForScreen(CC_Msg_Indv_List.class, 5000);
		clickRow(sent, R.id.msg_indv_list, "Field trip form missing");
		CC_Indv_Msg_Response replies = TestSupport.waitForScreen(CC_Indv_Msg_Response.class, 5000);
		ListView list = replies.findViewById(R.id.msg_resp_list);
		// The first row of the response list holds the mother's reply.
		assertTrue(hasText(list.getAdapter().getView(0, null, list), "Sent it today"));
		father.send(new JSONObject().put("msgid", "U202" + System.currentTimeMillis()).put("pmsgid", thread).put("sid", "SCH1")
				.put("gid", "U101").put("r_gid", "U101").put("m_gid", "U201").put("r_uid", "U101").put("msgtype", 1), "Signed too");
		// The father's reply arrives while the response screen is open, so the screen's items are
		// polled until it shows up there.
		assertTrue("a reply shows on the open thread", TestSupport.idleUntil(
				() -> replies.items.stream().anyMatch(t -> "Signed too".equals(t.getSubject())), 15000));
		type(replies, R.id.msg_resp_new, R.id.msg_resp_send_button, "Thank you");
		// The father also logged the teacher's first msgtype 1 message, so the answer is picked by
		// thread id in pmsgid and sender uid U101.
		JSONObject got = father.waitFor("cc_msg", m -> thread.equals(m.optString("pmsgid")) && m.optString("uid").equals("U101"), 15000);
		assertNotNull(got);
		assertEquals("Thank you", PeerPhone.decrypt(got.getString("msgid"), got.getString("content")));
	}

	@Test
	public void sentPrivateMessageIsRecalledByItsId() throws Exception {
		CC_Mgmt mgmt = openMgmt();
		PeerPhone mother = PeerPhone.connect(server.url, "5550201");
		type(writeToParents(), R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, "Wrong date, sorry");
		String thread = mother.waitFor("cc_msg", m -> m.optInt("msgtype") == 1, 15000).getString("msgid");
		clickRow(mgmt, R.id.mgmt_list, "Messages to Staff/Parents");
		CC_Msg_Indv_List sent = TestSupport.waitForScreen(CC_Msg_Indv_List.class, 5000);
		ListView list = sent.findViewById(R.id.msg_indv_list);
		View row = list.getAdapter().getView(0, null, list);
		// Calls the context item handler directly with a menu item titled Recall Message, whose
		// menu info points at the row built for position 0.
		sent.onContextItemSelected(new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		}.setTitle("Recall Message"));
		// Confirms the recall in the dialog the handler shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The recall arrives as a cc_msg with flags "4096"; its content, decrypted under the
		// recall's own msgid, must be the recalled thread id.
		JSONObject got = mother.waitFor("cc_msg", m -> m.optString("flags").equals("4096"), 15000);
		assertNotNull(got);
		assertEquals(thread, PeerPhone.decrypt(got.getString("msgid"), got.getString("content")));
	}
}
