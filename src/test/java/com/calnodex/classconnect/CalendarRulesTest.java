/*
 * Checks the calendar's rules without a server. `CC_Cal_CMV` is built straight from a create
 * Intent, its date and time pickers are driven, and the stored event is read back. Events are also
 * written directly into `DataStore`, and the cells `CalendarAdapter` renders for a month are
 * inspected. The pickers idle the main looper before reading the latest dialog and again after
 * confirming, so every click's work is done before anything is asserted.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the calendar jobs rest on: an event's dates and times, and which day shows which marker. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
	DataStore db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The same `DataStore` singleton is used by the screens, so events the test stores are the
		// ones they read.
		db = DataStore.getInstance(RuntimeEnvironment.getApplication());
	}

	CC_Cal_CMV createScreen() {
		// The extras carry a 1-based month: 3 is shown as "14/3/2027", while the pickers below
		// count months from 0.
		Intent create = new Intent().putExtra("mode", "create").putExtra("task", "gevt").putExtra("sid", "SCH1")
				.putExtra("gid", "SCH1G5").putExtra("ruid1", "").putExtra("ruid2", "").putExtra("tname", "Grade 5")
				.putExtra("day", 14).putExtra("month", 3).putExtra("year", 2027);
		// `setup()` runs the activity through create, start and resume, so its views are populated
		// before any click.
		return Robolectric.buildActivity(CC_Cal_CMV.class, create).setup().get();
	}

	static String text(CC_Cal_CMV cmv, int id) {
		return ((TextView) cmv.findViewById(id)).getText().toString();
	}

	static void pickDate(CC_Cal_CMV cmv, int button, int year, int month0, int day) {
		cmv.findViewById(button).performClick();
		// Idling lets the click's dialog show before `getLatestDialog` is read; without it the
		// cast could meet a stale dialog or null.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Takes a 0-based month, as `DatePickerDialog` does: (2027, 0, 31) is displayed as
		// 31/1/2027.
		d.updateDate(year, month0, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickTime(CC_Cal_CMV cmv, int button, int hour, int minute) {
		cmv.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedDatesAndTimesAreShownAndStoredAsTheCalendarReadsThem() {
		CC_Cal_CMV cmv = createScreen();
		assertEquals("14/3/2027", text(cmv, R.id.ccmv_sdt_btn));
		assertEquals("08:00 AM", text(cmv, R.id.ccmv_stm_btn));
		// a start date moves the end date along; the pickers count months from 0
		pickDate(cmv, R.id.ccmv_sdt_btn, 2027, 0, 31);
		assertEquals("31/1/2027", text(cmv, R.id.ccmv_edt_btn));
		pickDate(cmv, R.id.ccmv_edt_btn, 2027, 1, 2);
		// Times are displayed in 12-hour form and stored as hour×100+minute: 12:05 becomes "12:05
		// PM" and 1205, and 17:30 becomes "05:30 PM" and 1730.
		pickTime(cmv, R.id.ccmv_stm_btn, 12, 5);
		assertEquals("12:05 PM", text(cmv, R.id.ccmv_stm_btn));
		pickTime(cmv, R.id.ccmv_etm_btn, 17, 30);
		assertEquals("05:30 PM", text(cmv, R.id.ccmv_etm_btn));

		((EditText) cmv.findViewById(R.id.ccmv_etitle)).setText("Winter fair");
		cmv.findViewById(R.id.ccmv_done_btn).performClick();
		// The event is looked up by its start date. Its end, picked as (2027, 1, 2), is stored as
		// day 2 of month 2, and the location "School" and type 4 are kept without being chosen.
		CalendarEvent e = db.getEventsForDate(31, 1, 2027).get(0);
		assertEquals("Winter fair", e.getTitle());
		assertEquals("School", e.getLocation());
		assertEquals(1205, e.getStartTime());
		assertEquals(1730, e.getEndTime());
		assertEquals(2, e.getEndDay());
		assertEquals(2, e.getEndMonth());
		assertEquals(4, e.getEventType());
	}

	@Test
	public void anEventWithoutTitleIsRefused() {
		CC_Cal_CMV cmv = createScreen();
		// With an empty title, Done shows the toast and opens no dialog, stores nothing for the
		// default day, and leaves the screen open.
		cmv.findViewById(R.id.ccmv_done_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please enter all mandatory fields", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(db.getEventsForDate(14, 3, 2027).isEmpty());
		assertTrue(!cmv.isFinishing());
	}

	/**
	 * Writes a message with flags 8192 together with its event in one call. The message id serves
	 * as the event's id and title, times are 900–1000, both ends fall in the same month of 2026,
	 * and `flag` becomes the event's flag.
	 */
	void store(String msgid, int type, int startDay, int endDay, int month, int flag) {
		MessageRecord m = new MessageRecord(msgid, "", "", "", "U100", "SCH1G5", "", "", "", "SCH1", 0, 0,
				"Anita Rao", "Grade 5", 0, 1, 8192, 0);
		db.addMessageWithEvent(m, new CalendarEvent(0, msgid, "U100", msgid, "", "Hall", type,
				900, 1000, startDay, endDay, month, month, 2026, 2026, flag));
	}

	/** The day's cell of the month as the calendar grid shows it, once its events are loaded. */
	static View cell(CalendarAdapter adapter, int position, int events) {
		CalendarDay day = (CalendarDay) adapter.getItem(position);
		// Day counts load after the adapter is built, so this waits up to 3 s; the assert after it
		// fails the test when the count never arrives.
		TestSupport.idleUntil(() -> day.getEventCount() == events, 3000);
		assertEquals(events, day.getEventCount());
		// Passing null as the convertView makes the adapter build a new cell rather than reuse
		// one.
		return adapter.getView(position, null, null);
	}

	static String markers(View cell) {
		// One character per marker image 1–6, "x" when visible and "-" otherwise, followed by "N"
		// when `new_evt` shows; for example "x-x---N".
		StringBuilder s = new StringBuilder();
		int[] ids = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6};
		for (int id : ids) {
			s.append(cell.findViewById(id).getVisibility() == View.VISIBLE ? "x" : "-");
		}
		return s.append(cell.findViewById(R.id.new_evt).getVisibility() == View.VISIBLE ? "N" : "").toString();
	}

	@Test
	public void eachDayShowsOneMarkerPerEventTypeOnItsStartDay() {
		// Flag 4096 is the one event expected to make its day show the "N" mark.
		store("m1", 0, 3, 3, 2, 4096);   // received, not yet seen
		store("m2", 4, 3, 3, 2, 0);
		store("m3", 2, 10, 12, 2, 0);    // three days long
		store("m4", 1, 20, 20, 2, 0);
		store("m5", 5, 20, 20, 3, 4096); // another month
		Calendar feb = Calendar.getInstance();
		feb.set(2026, Calendar.FEBRUARY, 5);
		CalendarAdapter adapter = new CalendarAdapter(RuntimeEnvironment.getApplication(), feb);
		// February 2026 begins on a Sunday: after the week-day row, the 1st is the first cell and the 28th the last
		assertEquals(7 + 28, adapter.getCount());
		assertEquals(1, ((CalendarDay) adapter.getItem(7)).getDay());
		assertEquals(28, ((CalendarDay) adapter.getItem(34)).getDay());
		// Index 7+2 is the 3rd, with two events: type 0 and type 4 light the first and third
		// markers, and m1's flag adds "N".
		assertEquals("x-x---N", markers(cell(adapter, 7 + 2, 2)));
		// The 10th shows only the second marker for m3, the type-2 event.
		assertEquals("-x----", markers(cell(adapter, 7 + 9, 1)));
		// The 11th counts no event even though m3 runs to the 12th, so a long event is marked only
		// on its start day.
		assertEquals("------", markers(cell(adapter, 7 + 10, 0)));
		// The 20th shows m4, type 1, as the sixth marker; m5 is on the same day but in March, so
		// it is not counted.
		assertEquals("-----x", markers(cell(adapter, 7 + 19, 1)));

		Calendar aug = Calendar.getInstance();
		aug.set(2026, Calendar.AUGUST, 5);
		adapter = new CalendarAdapter(RuntimeEnvironment.getApplication(), aug);
		// August 2026 begins on a Saturday, the seventh column
		assertEquals(7 + 6 + 31, adapter.getCount());
		// Blank cells report day 0, so a real day is never matched by one.
		assertEquals(0, ((CalendarDay) adapter.getItem(12)).getDay());
		assertEquals(1, ((CalendarDay) adapter.getItem(13)).getDay());
	}
}
