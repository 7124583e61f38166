/*
 * Supplies cells for a month grid: seven weekday headings, blank cells before day 1, then one cell
 * per day of the month. The constructor moves the given Calendar to day 1 and calls buildMonth,
 * which fills dayLabels and the days list, giving each real day this adapter and a Julian day
 * number to load events for. getView draws positions below 7 as headings and the rest from the
 * item at that position, inflating a new view each time without reusing convertView.
 */
package com.calnodex.classconnect;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter extends BaseAdapter {
	public String[] dayLabels;
	ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();
	Calendar calendar;
	Context context;

	public CalendarAdapter(Context context, Calendar cal) {
		calendar = cal;
		this.context = context;
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		buildMonth();
	}

	public void buildMonth() {
		days.clear();
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int daysRequired = days + 7;
		// The weekday of the calendar's current day, which is day 1 as set by the constructor;
		// Calendar counts Sunday as 1 and Saturday as 7.
		int dow = calendar.get(Calendar.DAY_OF_WEEK);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		TimeZone tz = TimeZone.getDefault();

		// Label count is days + 7 + (dow - 1): seven headings, dow - 1 leading blanks and the
		// month's days, e.g. a 30-day month starting Wednesday (dow 4) gives 30 + 7 + 3 = 40.
		if (dow == Calendar.SUNDAY) {
			dayLabels = new String[daysRequired + (dow - 1)];
		} else
			dayLabels = new String[daysRequired + (dow - 1)];

		int index = 0;

		if (dow > Calendar.SUNDAY) {
			// Adds dow + 7 blank items; for dow 4 that is 11, and the removal below takes the last
			// one off, leaving 10 (7 headings plus 3 blanks), so position 10 is the first day
			// cell.
			for (index = 0; index < (dow + 7); ++index) {
				dayLabels[index] = "";
				CalendarDay cdRow = new CalendarDay(context, 0, 0, 0);
				this.days.add(cdRow);
			}
		} else {
			for (index = 0; index < 7; ++index) {
				dayLabels[index] = "";
				CalendarDay cdRow = new CalendarDay(context, 0, 0, 0);
				this.days.add(cdRow);
			}
			// For a month starting on Sunday, index set to 1 skips the removal below and makes the
			// day loop start at position 0.
			index = 1;
		}
		if (index > 0) {
			if ((this.days.size() > 0) && (index != 1))
				this.days.remove(index - 1);
		}

		int day = 1;
		// Runs from index - 1 to the end of dayLabels with day counting up from 1; in the
		// Wednesday example positions 10 to 39 get days 1 to 30, giving 40 items to match
		// getCount.
		for (index = index - 1; index < dayLabels.length; ++index, ++day) {
			CalendarDay cdRow = new CalendarDay(context, day, year, month);
			Calendar temp = Calendar.getInstance();
			temp.set(year, month, day);
			// temp keeps the current time of day with the new date; its zone offset at that
			// instant, in seconds, is what Time.getJulianDay uses to place it on the local day.
			int Julian = Time.getJulianDay(temp.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(temp.getTimeInMillis())));
			cdRow.setAdapter(this);
			cdRow.loadEvents(Julian);
			dayLabels[index] = "" + day;
			this.days.add(cdRow);
		}

	}

	public int getCount() {		
		return dayLabels.length;
	}

	public Object getItem(int position) {
		return days.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View vi = null;
		if (position >= 0 && position < 7) {
			vi = inflater.inflate(R.layout.day_of_week, null);
			TextView tv = (TextView) vi.findViewById(R.id.textView1);
			if (position == Calendar.SUNDAY - 1){
				tv.setText(R.string.sunday);
			}
			else if (position == Calendar.MONDAY - 1){
				tv.setText(R.string.monday);
			}
			else if (position == Calendar.TUESDAY - 1){
				tv.setText(R.string.tuesday);
			}
			else if (position == Calendar.WEDNESDAY - 1){
				tv.setText(R.string.wednesday);
			}
			else if (position == Calendar.THURSDAY - 1){
				tv.setText(R.string.thursday);
			}
			else if (position == Calendar.FRIDAY - 1){
				tv.setText(R.string.friday);
			}
			else if (position == Calendar.SATURDAY - 1){
				tv.setText(R.string.saturday);
			}
		} else {
			vi = inflater.inflate(R.layout.day_view, null);
			FrameLayout fl = (FrameLayout) vi.findViewById(R.id.today_frame);
			FrameLayout newEvt = (FrameLayout) vi.findViewById(R.id.new_evt);
			newEvt.setVisibility(View.GONE);
			java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
			CalendarDay cal = days.get(position);
			// The stored month is lowered by one, with 0 turned into 12, before the comparison
			// with Calendar.MONTH, which counts January as 0; today_frame shows only when year,
			// month and day all match the current date.
			int month = cal.getMonth();
			if (month == 0){
				month = 12;
			}
			else {
				--month;
			}
			if (cal.getYear() == c.get(java.util.Calendar.YEAR) && month == c.get(java.util.Calendar.MONTH)
					&& cal.getDay() == c.get(java.util.Calendar.DAY_OF_MONTH)) {
				fl.setVisibility(View.VISIBLE);
			} else {
				fl.setVisibility(View.GONE);
			}

			// Populate each day cell
			TextView tv = (TextView) vi.findViewById(R.id.textView1);
			RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.rl);
			ImageView iv1 = (ImageView) vi.findViewById(R.id.imageView1);
			ImageView iv2 = (ImageView) vi.findViewById(R.id.imageView2);
			ImageView iv3 = (ImageView) vi.findViewById(R.id.imageView3);
			ImageView iv4 = (ImageView) vi.findViewById(R.id.imageView4);
			ImageView iv5 = (ImageView) vi.findViewById(R.id.imageView5);
			ImageView iv6 = (ImageView) vi.findViewById(R.id.imageView6);
			iv2.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.VISIBLE);
			iv4.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.VISIBLE);
			iv5.setVisibility(View.VISIBLE);
			iv6.setVisibility(View.VISIBLE);
			iv1.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);
			CalendarDay cd = days.get(position);
			// With events, all six markers are first hidden and then each is shown only if its
			// category is in the set: categories 0, 2, 4, 5, 3 and 1 map to imageView1 through
			// imageView6 in that order.
			if (cd.getEventCount() > 0) {
				if (cd.hasRecalledEvent()){
					tv.setTypeface(null, Typeface.BOLD);
					newEvt.setVisibility(View.VISIBLE);
				}
				else{
					newEvt.setVisibility(View.GONE);
				}
				Set<Integer> categories = cd.getEventTypes();
				iv1.setVisibility(View.INVISIBLE);
				iv2.setVisibility(View.INVISIBLE);
				iv3.setVisibility(View.INVISIBLE);
				iv4.setVisibility(View.INVISIBLE);
				iv3.setVisibility(View.INVISIBLE);
				iv5.setVisibility(View.INVISIBLE);
				iv6.setVisibility(View.INVISIBLE);
				// one marker per event category
				if (categories.contains(0)) {
					iv1.setVisibility(View.VISIBLE);
				}
				if (categories.contains(2)) {
					iv2.setVisibility(View.VISIBLE);
				}
				if (categories.contains(4)) {
					iv3.setVisibility(View.VISIBLE);
				}
				if (categories.contains(5)) {
					iv4.setVisibility(View.VISIBLE);
				}
				if (categories.contains(3)) {
					iv5.setVisibility(View.VISIBLE);
				}
				if (categories.contains(1)) {
					iv6.setVisibility(View.VISIBLE);
				}
			} else {
				iv1.setVisibility(View.INVISIBLE);
				iv2.setVisibility(View.INVISIBLE);
				iv3.setVisibility(View.INVISIBLE);
				iv4.setVisibility(View.INVISIBLE);
				iv3.setVisibility(View.INVISIBLE);
				iv5.setVisibility(View.INVISIBLE);
				iv6.setVisibility(View.INVISIBLE);
			}
			// Day 0 marks the blank items made in buildMonth, so their whole cell body is hidden.
			if (cd.getDay() == 0) {
				rl.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(String.valueOf(cd.getDay()));
			}
		}

		return vi;
	}
}
