/*
 * Runs calendar flows between the registered app phone and a `PeerPhone` on a `StubServer`. Events
 * from the peer arrive as `cc_msg` messages with flags "8192" and an event JSON as content. Tests
 * wait for `DataStore` to hold these events, then walk from the main screen through the month grid
 * and day list to the event screen. Events made on the phone are checked both in the store and in
 * the peer's decrypted copy, and changes to them arrive with flags "16384". Dates use the current
 * month and year, read once when the test instance is created.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calendar, its days' events, creating and changing events between phones. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	StubServer server;
	PeerPhone peer;
	final Calendar now = Calendar.getInstance();
	/**
	 * `Calendar.MONTH` is 0-based, so one is added to match the event JSON's `startMonth` and the
	 * "day/month/year" text on screen.
	 */
	final int month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		server.stop();
	}

	/** The registered app phone on its school screen (a staff member of SCH1, management). */
	CC_MainScreen mainScreen() throws Exception {
		TestSupport.registerPhone("5550101");
		return TestSupport.waitForScreen(CC_MainScreen.class, 10000);
	}

	/** The other phone (U100) sends an event of Grade 5 on the given day of this month. */
	void peerSendsEvent(String msgid, int day, String title) throws Exception {
		// Times are written as hhmm numbers, so 930 and 1045 are shown in the day list as "09:30 -
		// 10:45".
		JSONObject evt = new JSONObject().put("id", 0).put("msgId", msgid).put("uid", "U100").put("name", title)
				.put("desc", "Bring shoes").put("location", "Field").put("color", 4).put("start", 930).put("end", 1045)
				.put("startDay", day).put("endDay", day).put("startMonth", month).put("endMonth", month)
				.put("startYear", year).put("endYear", year).put("flag", 0);
		// The event JSON is sent as the message body, while the envelope's flags "8192" mark the
		// message as an event.
		peer.send(new JSONObject().put("msgid", msgid).put("gid", "SCH1G5").put("sid", "SCH1").put("flags", "8192")
				.put("from_name", "Anita Rao").put("to_name", "Grade 5"), evt.toString());
	}

	static GridView grid(cc_evnt_view screen) {
		// The views are found by child index inside `cc_calendar`: 1 is the grid and 0 the header.
		// Reordering that layout breaks both helpers.
		return (GridView) ((ViewGroup) screen.findViewById(R.id.cc_calendar)).getChildAt(1);
	}

	static ViewGroup header(cc_evnt_view screen) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.cc_calendar)).getChildAt(0);
	}

	static int position(GridView grid, int day) {
		// Starting at 7 skips the week-day row, and blank cells hold day 0, so only real days can
		// match. The method returns -1 when the day is absent, and callers then fail inside
		// `getItem`.
		for (int p = 7; p < grid.getAdapter().getCount(); p++) {
			if (((CalendarDay) grid.getAdapter().getItem(p)).getDay() == day) {
				return p;
			}
		}
		return -1;
	}

	/** The day's cell as the grid shows it, once its events are loaded. */
	static View cell(GridView grid, int day, boolean withEvents) {
		int p = position(grid, day);
		// With `withEvents` false the condition holds at once. The wait's result is not asserted,
		// so after a timeout the cell is still rendered and the caller's assert reports the
		// failure.
		TestSupport.idleUntil(() -> !withEvents || ((CalendarDay) grid.getAdapter().getItem(p)).getEventCount() > 0, 5000);
		return grid.getAdapter().getView(p, null, grid);
	}

	/** Clicks the list row that shows the text. */
	static void clickRow(ListView list, String text) {
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// Rows are built with `getView` rather than taken from laid-out children, so the
			// search works without a layout pass. Clicking the built view fires only a click
			// listener the adapter sets on the row.
			View row = list.getAdapter().getView(p, null, list);
			if (shows(row, text)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static boolean shows(View v, String text) {
		// Searches depth-first and matches on a substring, so the first text view containing the
		// text wins.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString().contains(text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Starts the screen the caller started for a result, with the caller as its calling activity. */
	static <T extends Activity> T forResult(Activity caller, Class<T> cls) {
		// Takes the next start-for-result the caller recorded, then checks its target class and
		// that its request code is not negative.
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		assertTrue(next.requestCode >= 0);
		ActivityController<T> c = Robolectric.buildActivity(cls, next.intent);
		// Sets the caller on the new screen as a real start-for-result would, so the screen knows
		// who called it.
		shadowOf(c.get()).setCallingActivity(caller.getComponentName());
		return c.setup().get();
	}

	/** CC_MainScreen → calendar → the day's event list. */
	CC_Cal_List dayList(CC_MainScreen main, int day) throws Exception {
		main.findViewById(R.id.msrl2).performClick();
		cc_evnt_view cal = TestSupport.waitForScreen(cc_evnt_view.class, 5000);
		GridView grid = grid(cal);
		int p = position(grid, day);
		// `performItemClick` goes to the grid's item click listener, which opens the day list for
		// position p.
		grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, 0);
		return TestSupport.waitForScreen(CC_Cal_List.class, 5000);
	}

	/** Types the title on the event screen, presses Done and confirms the dialog. */
	static void save(CC_Cal_CMV cmv, String title) {
		((EditText) cmv.findViewById(R.id.ccmv_etitle)).setText(title);
		cmv.findViewById(R.id.ccmv_done_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Done on a changeable event opens a confirmation dialog, and the positive button saves.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The event of a message the peer received, as its content reads. */
	static JSONObject eventOf(JSONObject msg) throws Exception {
		// The peer decrypts content with the message id, just as in the broadcast tests.
		return new JSONObject(PeerPhone.decrypt(msg.getString("msgid"), msg.getString("content")));
	}

	@Test
	public void j31_monthShowsEventDaysAndMoves() throws Exception {
		CC_MainScreen main = mainScreen();
		peer = PeerPhone.connect(server.url, "5550100");
		peerSendsEvent("U100evt0001", 15, "Sports day");
		DataStore db = DataStore.getInstance(main);
		// Waits up to 20 s until the received event is stored, so the grid has something to show.
		assertTrue(TestSupport.idleUntil(() -> db.getEventsForMessage("U100evt0001").size() == 1, 20000));

		main.findViewById(R.id.msrl2).performClick();
		cc_evnt_view cal = TestSupport.waitForScreen(cc_evnt_view.class, 5000);
		GridView grid = grid(cal);
		View day15 = cell(grid, 15, true);
		// The event's colour 4 shows as the third marker, and `new_evt` shows because the event
		// was received and not yet seen.
		assertEquals(View.VISIBLE, day15.findViewById(R.id.imageView3).getVisibility());
		assertEquals(View.VISIBLE, day15.findViewById(R.id.new_evt).getVisibility());
		assertEquals(View.INVISIBLE, cell(grid, 16, false).findViewById(R.id.imageView3).getVisibility());

		TextView name = (TextView) header(cal).getChildAt(1);
		String shown = name.getText().toString();
		// Header child 2 switches to another month: the name changes and day 15 loses its marker.
		// Child 0 switches back, and the marker returns once the events reload.
		header(cal).getChildAt(2).performClick();
		TestSupport.idleFor(500);
		assertTrue(!name.getText().toString().equals(shown));
		assertEquals(View.INVISIBLE, cell(grid, 15, false).findViewById(R.id.imageView3).getVisibility());
		header(cal).getChildAt(0).performClick();
		assertEquals(shown, name.getText().toString());
		assertEquals(View.VISIBLE, cell(grid, 15, true).findViewById(R.id.imageView3).getVisibility());
	}

	@Test
	public void j32_dayListsItsEventsAndMarksThemSeen() throws Exception {
		CC_MainScreen main = mainScreen();
		peer = PeerPhone.connect(server.url, "5550100");
		peerSendsEvent("U100evt0002", 9, "Parents evening");
		DataStore db = DataStore.getInstance(main);
		assertTrue(TestSupport.idleUntil(() -> db.getEventsForMessage("U100evt0002").size() == 1, 20000));

		CC_Cal_List list = dayList(main, 9);
		ListView rows = list.findViewById(R.id.cal_list);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Parents evening", ((TextView) row.findViewById(R.id.evnt_title)).getText().toString());
		assertEquals("09:30 - 10:45", ((TextView) row.findViewById(R.id.evnt_slot)).getText().toString());
		assertEquals("From: Anita Rao", ((TextView) row.findViewById(R.id.evnt_from)).getText().toString());
		// After the list shows the event, its stored flags read 0.
		assertEquals(0, db.getEventsForMessage("U100evt0002").get(0).getFlags());
	}

	@Test
	public void j33_groupEventIsStoredAndSentToTheGroup() throws Exception {
		CC_MainScreen main = mainScreen();
		peer = PeerPhone.connect(server.url, "5550100");
		CC_Cal_List list = dayList(main, 20);
		list.findViewById(R.id.cal_gevt_btn).performClick();
		// The group button starts `CC_Group_Select` for a result, and `forResult` opens it with
		// the list as caller.
		CC_Group_Select groups = forResult(list, CC_Group_Select.class);
		clickRow(groups.findViewById(R.id.group_sel_list), "Grade 5");
		groups.findViewById(R.id.grp_sel_done_btn).performClick();
		CC_Cal_CMV cmv = TestSupport.waitForScreen(CC_Cal_CMV.class, 5000);
		// The event screen opens on the chosen day, with month and day not zero-padded.
		assertEquals("20/" + month + "/" + year, ((TextView) cmv.findViewById(R.id.ccmv_sdt_btn)).getText().toString());
		save(cmv, "Class trip");

		DataStore db = DataStore.getInstance(main);
		assertEquals("Class trip", db.getEventsForDate(20, month, year).get(0).getTitle());
		JSONObject msg = peer.waitFor("cc_msg", m -> m.optString("flags").equals("8192"), 20000);
		assertNotNull(msg);
		assertEquals("SCH1G5", msg.getString("gid"));
		JSONObject evt = eventOf(msg);
		assertEquals("Class trip", evt.getString("name"));
		// The event's `msgId` equals the envelope's `msgid`, which ties the event to the message
		// carrying it.
		assertEquals(msg.getString("msgid"), evt.getString("msgId"));
		assertEquals(20, evt.getInt("startDay"));
		assertEquals(month, evt.getInt("startMonth"));
	}

	@Test
	public void j33_studentEventGoesToTheStudentsParents() throws Exception {
		CC_MainScreen main = mainScreen();
		// This peer is a parent's phone (5550201), because a student event goes to the student's
		// parents.
		peer = PeerPhone.connect(server.url, "5550201");
		CC_Cal_List list = dayList(main, 21);
		list.findViewById(R.id.cal_ievt_btn).performClick();
		CC_Ind_Group_Select groups = forResult(list, CC_Ind_Group_Select.class);
		clickRow(groups.findViewById(R.id.ind_group_sel_list), "Grade 5A");
		groups.findViewById(R.id.ind_grp_sel_done_btn).performClick();
		// Loading the students can take longer, so this wait allows up to 30 s.
		CC_Ind_Select students = TestSupport.waitForScreen(CC_Ind_Select.class, 30000);
		clickRow(students.findViewById(R.id.ind_sel_list), "Emma");
		students.findViewById(R.id.ind_sel_done_btn).performClick();
		CC_Cal_CMV cmv = TestSupport.waitForScreen(CC_Cal_CMV.class, 5000);
		save(cmv, "Reading help");

		JSONObject msg = peer.waitFor("cc_msg", m -> m.optString("flags").equals("8192"), 20000);
		assertNotNull(msg);
		// The message is addressed to U201 through `r_gid` instead of a group id.
		assertEquals("U201", msg.getString("r_gid"));
		JSONObject evt = eventOf(msg);
		assertEquals("Reading help", evt.getString("name"));
		assertEquals(21, evt.getInt("startDay"));
	}

	@Test
	public void j34_ownerChangesAnEventOthersOnlyView() throws Exception {
		CC_MainScreen main = mainScreen();
		peer = PeerPhone.connect(server.url, "5550100");
		peerSendsEvent("U100evt0003", 5, "Their event");
		DataStore db = DataStore.getInstance(main);
		assertTrue(TestSupport.idleUntil(() -> db.getEventsForMessage("U100evt0003").size() == 1, 20000));
		// an own event of the 5th, made as the group screen makes it
		Intent create = new Intent().putExtra("mode", "create").putExtra("task", "gevt").putExtra("sid", "SCH1")
				.putExtra("gid", "SCH1G5").putExtra("ruid1", "").putExtra("ruid2", "").putExtra("tname", "Grade 5")
				.putExtra("day", 5).putExtra("month", month).putExtra("year", year);
		// Waiting until the peer receives the own event ensures it was sent before the day list is
		// opened.
		save(Robolectric.buildActivity(CC_Cal_CMV.class, create).setup().get(), "Our event");
		assertNotNull(peer.waitFor("cc_msg", m -> m.optString("flags").equals("8192"), 20000));

		CC_Cal_List list = dayList(main, 5);
		ListView rows = list.findViewById(R.id.cal_list);
		clickRow(rows, "Their event");
		CC_Cal_CMV theirs = TestSupport.waitForScreen(CC_Cal_CMV.class, 5000);
		// An event from another phone opens with its title disabled, and Done just closes the
		// screen without a dialog.
		assertTrue(!theirs.findViewById(R.id.ccmv_etitle).isEnabled());
		theirs.findViewById(R.id.ccmv_done_btn).performClick();
		assertTrue(theirs.isFinishing());

		clickRow(rows, "Our event");
		CC_Cal_CMV ours = TestSupport.waitForScreen(CC_Cal_CMV.class, 5000);
		assertTrue(ours.findViewById(R.id.ccmv_etitle).isEnabled());
		save(ours, "Our changed event");
		// The change reaches the group as a message with flags "16384".
		JSONObject msg = peer.waitFor("cc_msg", m -> m.optString("flags").equals("16384"), 20000);
		assertNotNull(msg);
		assertEquals("SCH1G5", msg.getString("gid"));
		assertEquals("Our changed event", eventOf(msg).getString("name"));
		// Exactly one event on the 5th holds the new title.
		assertEquals(1, db.getEventsForDate(5, month, year).stream().filter(e -> e.getTitle().equals("Our changed event")).count());

		// an event changed while it is still pending (0x10): the change is pending too, with no other bit
		server.stop();
		// `putExtra` changes the same Intent, so it now creates an event on the 6th.
		save(Robolectric.buildActivity(CC_Cal_CMV.class, create.putExtra("day", 6)).setup().get(), "Offline event");
		clickRow(dayList(main, 6).findViewById(R.id.cal_list), "Offline event");
		save(TestSupport.waitForScreen(CC_Cal_CMV.class, 5000), "Offline event moved");
		// 48 covers bits 16 and 32. Every changed message must have 16 set and 32 clear: for
		// example, 16384|16 = 16400, and 16400 & 48 = 16. Requiring at least one row ensures the
		// check cannot pass on an empty result.
		try (Cursor c = db.getReadableDatabase().rawQuery("SELECT msg_flag & 48 FROM tbl_message WHERE msg_flag & 16384", null)) {
			assertTrue(c.getCount() > 0);
			while (c.moveToNext()) {
				assertEquals(16, c.getInt(0));
			}
		}
	}
}
