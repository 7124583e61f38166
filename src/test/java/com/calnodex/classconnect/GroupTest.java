/*
 * Covers the group lists a parent and a staff member see, and the context-menu actions Leave,
 * Retire, Regenerate Passcode, About and Delete, against a StubServer started for each test.
 * parentGroups and staffGroups register a phone, wait for school data in the DataStore, open the
 * first dashboard tile and keep the DataStore in db. The row helpers map a group id to a list
 * position, confirm accepts a menu item's question and returns the next message, and stale reads a
 * flag bit of the stored group. Results arrive asynchronously, so tests poll with idleUntil for up
 * to 20 s.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The group lists, leave, retire, new passcode, about, delete a stale group. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	/**
	 * The message expected after server.stop() for any request that gets no answer.
	 */
	static final String NONE = "Server not responding. Please retry after some time";
	StubServer server;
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

	/** A parent's (5550201) group list: its first tile on the dashboard of the one school. */
	CC_Group parentGroups() throws Exception {
		TestSupport.registerPhone("5550201");
		CC_MainScreen main = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		db = DataStore.getInstance(main);
		// Waits until the SCH1 counter num_nthread is above zero, so the Threads and Unread texts
		// checked later have their data.
		assertTrue(TestSupport.idleUntil(() -> db.getCounter("SCH1", "num_nthread") > 0, 20000));
		main.findViewById(R.id.msrl1).performClick();
		return TestSupport.waitForScreen(CC_Group.class, 5000);
	}

	/** The management view of the staff member U101 once the school's group list has come. */
	CC_Mgmt staffGroups() throws Exception {
		CC_School first = TestSupport.registerPhone("5550101");
		db = DataStore.getInstance(first);
		// The staff path waits instead for the school's group list, which the management view
		// shows.
		assertTrue(TestSupport.idleUntil(() -> db.getGroupListForSchool("SCH1") != null, 20000));
		TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		// A second CC_School is built once the first run has reached the main screen. The main
		// screen it leads to must be of type management before its first tile is tapped.
		Robolectric.buildActivity(CC_School.class, new Intent()).setup();
		CC_MainScreen main = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		assertEquals("management", main.screenType);
		main.findViewById(R.id.msrl1).performClick();
		return TestSupport.waitForScreen(CC_Mgmt.class, 5000);
	}

	static int row(CC_Mgmt mgmt, String gid) {
		// Positions in mgmt.items are used directly as list positions, including the two fixed
		// rows at the top.
		for (int i = 0; i < mgmt.items.size(); i++) {
			if (mgmt.items.get(i).getGroupId().equals(gid)) {
				return i;
			}
		}
		// A missing id fails the test, with the id as the message, instead of returning -1.
		throw new AssertionError(gid);
	}

	static int row(CC_Group groups, String gid) {
		for (int i = 0; i < groups.groupItems.size(); i++) {
			if (groups.groupItems.get(i).getId().equals(gid)) {
				return i;
			}
		}
		throw new AssertionError(gid);
	}

	static JSONObject serverGroup(StubServer server, String gid) throws Exception {
		// Reads the server's current state, so values a request changed, such as grouppass after a
		// regenerate, are visible.
		JSONArray groups = server.state().getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("groupid").equals(gid)) {
				return groups.getJSONObject(i);
			}
		}
		throw new AssertionError(gid);
	}

	static String rowText(ListView list, int row, int id) {
		// Robolectric does not lay out list rows by itself; without populateItems, getChildAt(row)
		// would be null.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Picks a context menu item, says Yes to its question and returns the next message shown. */
	static String confirm(ListView list, int row, String title) {
		TestSupport.pickContextItem(list, row, title);
		// The question is the latest dialog right after the pick, and it is also the one
		// nextDialogMessage must wait past.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.mainLooperStaysFree());
		return TestSupport.nextDialogMessage(question, 20000);
	}

	boolean stale(String gid) {
		GroupRecord g = db.getGroup(gid);
		// A group counts as stale only if its record still exists and bit 0x4000 of its flags is
		// set; a deleted group is not stale.
		return g != null && (g.flags & 0x4000) != 0;
	}

	@Test
	public void parentListsGroupsWithCountsAndOpensTopics() throws Exception {
		CC_Group groups = parentGroups();
		ListView list = groups.findViewById(R.id.group_list);
		int g5a = row(groups, "SCH1G5A");
		assertEquals("Grade 5A", rowText(list, g5a, R.id.group_name));
		// Grade 5A holds one thread, and it is still unread.
		assertEquals("Threads: 1", rowText(list, g5a, R.id.total_threads));
		assertEquals("Unread: 1", rowText(list, g5a, R.id.unread_threads));
		list.getChildAt(g5a).performClick();
		Intent topics = shadowOf(groups).getNextStartedActivity();
		assertEquals(CC_Msg_List.class.getName(), topics.getComponent().getClassName());
		assertEquals("SCH1G5A", topics.getStringExtra("gid"));
	}

	@Test
	public void managementListsBroadcastsPrivateMessagesAndGroups() throws Exception {
		CC_Mgmt mgmt = staffGroups();
		ListView list = mgmt.findViewById(R.id.mgmt_list);
		// Rows 0 and 1 are fixed entries ahead of the groups. Tapping row 0 opens the broadcast
		// list, SCH1MNT01 opens the staff message list, and any other group opens its topic list.
		assertEquals("Broadcast Messages", rowText(list, 0, R.id.group_name));
		assertEquals("Messages to Staff/Parents", rowText(list, 1, R.id.group_name));
		assertEquals("Grade 5A", rowText(list, row(mgmt, "SCH1G5A"), R.id.group_name));
		list.getChildAt(0).performClick();
		assertEquals(CC_Msg_Bcast_List.class.getName(), shadowOf(mgmt).getNextStartedActivity().getComponent().getClassName());
		list.getChildAt(row(mgmt, "SCH1MNT01")).performClick();
		assertEquals(CC_Tch_Msg_List.class.getName(), shadowOf(mgmt).getNextStartedActivity().getComponent().getClassName());
		list.getChildAt(row(mgmt, "SCH1G5A")).performClick();
		Intent topics = shadowOf(mgmt).getNextStartedActivity();
		assertEquals(CC_Msg_List.class.getName(), topics.getComponent().getClassName());
		assertEquals("SCH1G5A", topics.getStringExtra("gid"));
	}

	@Test
	public void parentLeavesGroup() throws Exception {
		CC_Group groups = parentGroups();
		ListView list = groups.findViewById(R.id.group_list);
		assertEquals("You request has been registered. The change will take effect within the next few minutes.",
				confirm(list, row(groups, "SCH1G5"), "Leave Group"));
		// the server lists the group no more: after the reconnect it is stale here
		assertTrue(TestSupport.idleUntil(() -> stale("SCH1G5"), 20000));
	}

	@Test
	public void silentServerShowsNotRespondingToParentsLeave() throws Exception {
		CC_Group groups = parentGroups();
		// Stopped once the list is shown, so only the leave request goes unanswered.
		server.stop();
		assertEquals(NONE, confirm(groups.findViewById(R.id.group_list), row(groups, "SCH1G5"), "Leave Group"));
	}

	@Test
	public void silentServerShowsNotRespondingToStaffsLeaveAndRetire() throws Exception {
		CC_Mgmt mgmt = staffGroups();
		ListView list = mgmt.findViewById(R.id.mgmt_list);
		server.stop();
		// Both actions use one list; each confirm waits past its own question dialog.
		assertEquals(NONE, confirm(list, row(mgmt, "SCH1G5"), "Leave Group"));
		assertEquals(NONE, confirm(list, row(mgmt, "SCH1G5A"), "Retire Group"));
	}

	@Test
	public void ownerRetiresGroup() throws Exception {
		CC_Mgmt mgmt = staffGroups();
		ListView list = mgmt.findViewById(R.id.mgmt_list);
		assertEquals("You request has been registered. The group will be retired/closed within the next few minutes.",
				confirm(list, row(mgmt, "SCH1G5A"), "Retire Group"));
		// Retiring also shows up as the stale flag once the server's change reaches the app.
		assertTrue(TestSupport.idleUntil(() -> stale("SCH1G5A"), 20000));
	}

	@Test
	public void ownerRegeneratesPasscode() throws Exception {
		CC_Mgmt mgmt = staffGroups();
		ListView list = mgmt.findViewById(R.id.mgmt_list);
		String shown = confirm(list, row(mgmt, "SCH1G5A"), "Regenerate Passcode");
		String pin = serverGroup(server, "SCH1G5A").getString("grouppass");
		// 517740 is the passcode shown before any change, so the server must now hold a different
		// one.
		assertFalse("517740".equals(pin));
		assertTrue(shown, shown.startsWith("The new passcode for this group is " + pin + "."));
		// About Group must show the new passcode too, so the app's stored copy was updated along
		// with the server's.
		TestSupport.pickContextItem(list, row(mgmt, "SCH1G5A"), "About Group");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Passcode: " + pin));
	}

	@Test
	public void aboutGroupShowsOwnerAndToTheOwnerThePasscode() throws Exception {
		CC_Mgmt mgmt = staffGroups();
		ListView list = mgmt.findViewById(R.id.mgmt_list);
		TestSupport.pickContextItem(list, row(mgmt, "SCH1G5A"), "About Group");
		// The owned group's text ends with a passcode line.
		assertEquals("Grade 5A\nOwner: Brian Okafor\nPasscode: 517740",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestSupport.pickContextItem(list, row(mgmt, "SCH1G5"), "About Group");
		// For a group owned by someone else, the text stops after the owner line.
		assertEquals("Grade 5\nOwner: Anita Rao", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void staleGroupIsDeletedWithItsMessages() throws Exception {
		CC_Group before = parentGroups();
		// A disable_user push for U201 must leave the stored SCH1G5A with its stale flag; the test
		// waits for the flag before rebuilding the list.
		server.push("disable_user", "U201", new JSONObject());
		assertTrue(TestSupport.idleUntil(() -> stale("SCH1G5A"), 20000));
		before.finish();
		// The list is rebuilt from the same intent, so its rows are read after the flag is set.
		CC_Group groups = Robolectric.buildActivity(CC_Group.class, before.getIntent()).setup().get();
		ListView list = groups.findViewById(R.id.group_list);
		int g5a = row(groups, "SCH1G5A");
		TestSupport.pickContextItem(list, g5a, "Delete Group and Messages");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only a short idle follows the Yes, with no wait for a server reply, so the delete must
		// complete on the device.
		TestSupport.idleFor(100);
		assertNull(db.getGroup("SCH1G5A"));
		// The group's message goes along with it, and one group row is left.
		assertNull(db.getMessage("seedmsg0001"));
		assertEquals(1, groups.groupItems.size());
	}
}
