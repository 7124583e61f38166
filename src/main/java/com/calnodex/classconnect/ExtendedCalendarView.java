package com.calnodex.classconnect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Month view of cc_evnt_view (@id/cc_calendar): a header with the month's name between a
 * previous and a next button, over a 7-column grid that CalendarAdapter fills with the week-day
 * labels and the days (CalendarDay items, day 0 for the labels and the blank cells).
 * With gesture 1 a left or right swipe over the grid also moves to the next or previous month.
 */
public class ExtendedCalendarView extends LinearLayout {

	/**
	 * Reports a click on a day of the shown month.
	 */
	public interface OnDayClickListener {
		void onDayClicked(AdapterView<?> adapter, View view, int position, long id, CalendarDay day);
	}

	// First day of the shown month; CalendarAdapter reads the same object
	private Calendar month;
	private CalendarAdapter adapter;
	private GridView grid;
	private TextView monthText;
	private OnDayClickListener dayClickListener;
	// 0 = no gesture, 1 = left/right swipe changes the month
	private int gesture = 0;
	private GestureDetector swipeDetector;

	public ExtendedCalendarView(Context context) {
		super(context);
		init(context);
	}

	public ExtendedCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExtendedCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		Button prevButton = new Button(context);
		prevButton.setText("<");
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousMonth();
			}
		});

		monthText = new TextView(context);
		monthText.setGravity(Gravity.CENTER);
		monthText.setTextSize(18);

		Button nextButton = new Button(context);
		nextButton.setText(">");
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextMonth();
			}
		});

		header.addView(prevButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		header.addView(monthText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setVerticalSpacing((int) density);
		grid.setHorizontalSpacing((int) density);
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		month = Calendar.getInstance();
		// The adapter moves the calendar to the 1st and builds the month
		adapter = new CalendarAdapter(context, month);
		grid.setAdapter(adapter);
		showMonthName();

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CalendarDay day = (CalendarDay) adapter.getItem(position);
				// Week-day labels and blank cells carry day 0
				if (day.getDay() == 0 || dayClickListener == null)
					return;
				dayClickListener.onDayClicked(parent, view, position, id, day);
			}
		});

		final float minSwipe = 60 * density;
		swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (gesture != 1 || e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (Math.abs(dx) < minSwipe || Math.abs(dx) < Math.abs(dy))
					return false;
				if (dx < 0)
					showNextMonth();
				else
					showPreviousMonth();
				return true;
			}
		});
		grid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// true only for a handled swipe, so taps still reach the grid
				return swipeDetector.onTouchEvent(event);
			}
		});
	}

	private void showMonthName() {
		monthText.setText(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
				+ " " + month.get(Calendar.YEAR));
	}

	private void showPreviousMonth() {
		month.add(Calendar.MONTH, -1);
		refreshCalendar();
	}

	private void showNextMonth() {
		month.add(Calendar.MONTH, 1);
		refreshCalendar();
	}

	/**
	 * 0 turns swiping off; 1 lets a left or right swipe change the month.
	 */
	public void setGesture(int gesture) {
		this.gesture = gesture;
	}

	public void setOnDayClickListener(OnDayClickListener listener) {
		dayClickListener = listener;
	}

	/**
	 * Rebuilds the shown month, reloading each day's events.
	 */
	public void refreshCalendar() {
		adapter.buildMonth();
		adapter.notifyDataSetChanged();
		showMonthName();
	}
}
