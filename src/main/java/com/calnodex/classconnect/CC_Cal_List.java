package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * One day's events, opened by a day click in cc_evnt_view (extras day, month 1-based, year, sid,
 * type). A row opens the event in CC_Cal_CMV; management users can create a group event or a
 * student event for the day.
 */
public class CC_Cal_List extends AppCompatActivity 
{
	AppSession appState;
	public Context context;
	private DataStore dataStore;

	private ListView eventListView;
	private EventListAdapter adapter;
	// Shared with the adapter, so it is cleared and refilled in place
	private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

	// The month is 1-based, as CalendarDay and the event table keep it
	private int day, month, year;
	private String sid, type;

	/**
	 * Reloads the day's events and marks them seen.
	 */
	private void loadEvents()
	{
		events.clear();
		ArrayList<CalendarEvent> list = dataStore.getEventsForDate(day, month, year);
		if (list != null)
			events.addAll(list);
		LogConfig.debug(LogConfig.Module.MOD_MAIN, "CC_Cal_List", events.size() + " events on " + day + "/" + month + "/" + year);
		// Clears the new/changed flag, so the day's marker in the month view goes away
		dataStore.clearEventFlags(day, month, year);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called by EventListAdapter's row click. The "No events found" row of an empty list also
	 * reports position 0, so positions without an event are ignored.
	 */
	public void openEventView(int position)
	{
		if (position < 0 || position >= events.size())
			return;
		CalendarEvent event = events.get(position);
		Intent intent = new Intent(context, CC_Cal_CMV.class);
		intent.putExtra("mode", "modview");
		intent.putExtra("msgid", event.getMessageId());
		intent.putExtra("sid", sid);
		startActivity(intent);
	}

	/**
	 * The pickers read the date only when getCallingActivity() is this class, so they are
	 * started for a result.
	 */
	private void createEvent(Class<?> picker, String task, int requestCode)
	{
		Intent intent = new Intent(context, picker);
		intent.putExtra("sid", sid);
		intent.putExtra("task", task);
		intent.putExtra("day", day);
		intent.putExtra("month", month);
		intent.putExtra("year", year);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cc__cal_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.context = this;

		Intent intent = getIntent();
		day = intent.getIntExtra("day", 0);
		month = intent.getIntExtra("month", 0);
		year = intent.getIntExtra("year", 0);
		sid = intent.getStringExtra("sid");
		type = intent.getStringExtra("type");

		setTitle("  Events on " + day + "/" + month + "/" + year);

		appState = AppSession.getInstance();
		appState.initData(this);
		dataStore = DataStore.getInstance(this);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setLogo(R.drawable.logo_gim_ab);

		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayShowHomeEnabled(true);

		eventListView = (ListView) findViewById(R.id.cal_list);
		adapter = new EventListAdapter(this, events, getResources());
		eventListView.setAdapter(adapter);

		final Button btnGroupEvent = (Button) findViewById(R.id.cal_gevt_btn);
		final Button btnStudentEvent = (Button) findViewById(R.id.cal_ievt_btn);

		// As in CC_Mgmt, only management users send to a group or to a student's parents
		if ((type != null) && (type.equals("management")))
		{
			btnGroupEvent.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					createEvent(CC_Group_Select.class, "gevt", 1);
				}
			});
			btnStudentEvent.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					createEvent(CC_Ind_Group_Select.class, "ievt", 2);
				}
			});
		}
		else
		{
			findViewById(R.id.cal_btn_row).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__cal_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_about:
				Intent intent = new Intent(this, CC_About.class);
				startActivity(intent);
				return true;
			case R.id.action_exit:
				// Sets the shared flag that makes every screen shown here finish on resume.
				AppSession.exitRequested = true;
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override 
	public void onResume() 
	{  
		super.onResume();
		if (AppSession.exitRequested == true)
		{
			finish();
			return;
		}
		// Events created or changed in CC_Cal_CMV show up on return
		loadEvents();
	}
}
