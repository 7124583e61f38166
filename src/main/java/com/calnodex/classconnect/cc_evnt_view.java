/*
 * Shows a calendar for the sid and type passed in the launching intent, and opens CC_Cal_List for
 * a tapped day with the day, month, year, sid and type as extras. onCreate inflates the layout and
 * finds the calendar view before calling initialize, which reads the extras and resets the event
 * count for that sid through AppSession.
 */
package com.calnodex.classconnect;

import android.support.v7.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

public class cc_evnt_view extends AppCompatActivity {

	private ExtendedCalendarView calendarView;

	private String sid;
	public Context context;
	private AppSession controller;
	private String type;

	public cc_evnt_view() {
		// An intent without a "sid" extra replaces this with null, because getStringExtra returns
		// null for a missing key.
		sid = "";
	}

	public void initialize() {

		Intent intent = getIntent();
		if (intent != null) {
			sid = intent.getStringExtra("sid");
			type = intent.getStringExtra("type");
		}
		context = this.getApplicationContext();
		controller = AppSession.getInstance();
		controller.initData(this);

		DataStore.getInstance(context);
		setTitle("Calendar");
		controller.getUserKey();

		controller.resetEventCount(sid);
	}

	@Override
	public void onBackPressed() {

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc_event_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		calendarView = (ExtendedCalendarView) findViewById(R.id.cc_calendar);

		// This must run before any day tap, since the listener reads context, sid and type, which
		// initialize sets.
		initialize();
		calendarView.setGesture(1);
		
		calendarView.setOnDayClickListener(new ExtendedCalendarView.OnDayClickListener() {

			@Override
			public void onDayClicked(AdapterView<?> parent, View view,
					int position, long id, CalendarDay date) {
				// Open the event list for the chosen day
				Intent intent = new Intent(context, CC_Cal_List.class);
				intent.putExtra("day", date.getDay());
				intent.putExtra("month", date.getMonth());
				intent.putExtra("year", date.getYear());
				intent.putExtra("sid", sid);
				intent.putExtra("type", type);
				startActivity(intent);
			}

		});

	}

	@Override
	public void onResume() {

		super.onResume();

		// finish does not return early, so refreshCalendar still runs on a closing activity.
		if (AppSession.exitRequested)
			finish();

		// Runs on every resume, including the first one after onCreate.
		calendarView.refreshCalendar();
	}

}
