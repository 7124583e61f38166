/*
 * Turns a list of CalendarEvent objects into rows built from cc_cal_list_item, and shows a single
 * "No events found" row when the list is empty. The constructor sets up the shared inflater and
 * the AppSession singleton, and getView relies on both. For each event, getView fills a cached
 * ViewHolder, formats the hhmm start and end times and looks up the sender and recipient names
 * through controller.store. Each row gets its own RowClickListener, which passes the row position
 * to the hosting CC_Cal_List's openEventView.
 */
package com.calnodex.classconnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter's own onClick only logs; getView never registers it, so row taps go through
 * RowClickListener.
 */
public class EventListAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private ArrayList events;
	AppSession controller;
	/**
	 * Holds the event most recently bound by getView, which is the last row drawn rather than a
	 * row the user picked.
	 */
	public CalendarEvent selectedEvent;

	/**
	 * Static, so every adapter of this class shares one inflater, and each constructor call
	 * overwrites it.
	 */
	private static LayoutInflater inflater = null;

	/*************** Adapter Constructor *****************/
	public EventListAdapter(Activity act, ArrayList data, Resources resLocal) {

		/********** Take passed values **********/

		activity = act;
		events = data;
		controller = AppSession.getInstance();
		// initData must run before getView, because getView reads controller.store.
		controller.initData(activity);

		/*********** Layout inflator to call external xml layout () ***********/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/******** Size of the passed list; one row for the empty message ************/
	public int getCount() {

		// An empty list still reports one row so the placeholder message can show; getView then
		// sees position 0 with no data behind it.
		if (events.size() <= 0)
			return 1;
		return events.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the event, so callers must index their own list.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	

	/********* Create a holder Class to contain inflated xml file elements *********/
	public static class ViewHolder {

		public TextView placeText;
		public TextView slotText;
		public TextView titleText;
		public TextView descriptionText;
		public TextView fromText;
		public TextView toText;

	}

	/****** Depends upon data size called for each row , Create each ListView
	 * row *****/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		// Only fresh rows are inflated; a recycled row reuses the holder stored in its tag, so
		// every field must be reset on each call.
		if (convertView == null) {

			/****** Inflate cc_cal_list_item.xml file for each row *******/
			vi = inflater.inflate(R.layout.cc_cal_list_item, null);

			/****** View Holder Object to contain cc_cal_list_item.xml file elements ******/

			holder = new ViewHolder();
			holder.placeText = (TextView) vi.findViewById(R.id.evnt_place);
			holder.slotText = (TextView) vi.findViewById(R.id.evnt_slot);
			holder.titleText = (TextView) vi.findViewById(R.id.evnt_title);
			holder.descriptionText = (TextView) vi.findViewById(R.id.evnt_desc);
			holder.fromText = (TextView) vi.findViewById(R.id.evnt_from);
			holder.toText = (TextView) vi.findViewById(R.id.evnt_to);

			/************ Store the holder in the row view ************/
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		// Every text is cleared and both icons are hidden because a recycled row may still show an
		// event's data.
		if (events.size() <= 0) {
			ImageView pinImage = (ImageView) vi.findViewById(R.id.evnt_pin);
			ImageView clockImage = (ImageView) vi.findViewById(R.id.evnt_clock);
			holder.placeText.setText(null);
			holder.slotText.setText(null);
			pinImage.setVisibility(View.INVISIBLE);
			clockImage.setVisibility(View.INVISIBLE);
			holder.titleText.setText("No events found");
			holder.fromText.setText(null);
			holder.toText.setText(null);
			holder.descriptionText.setText(null);

		}

		else {

			/**** Get each Model object from Arraylist ********/

			selectedEvent = (CalendarEvent) events.get(position);
			// A recycled placeholder row had its icons hidden.
			vi.findViewById(R.id.evnt_pin).setVisibility(View.VISIBLE);
			vi.findViewById(R.id.evnt_clock).setVisibility(View.VISIBLE);
			holder.placeText.setText(selectedEvent.getPlace());
			// times are stored as hhmm
			int hrs = selectedEvent.getStartTime() / 100;
			int min = selectedEvent.getStartTime() % 100;
			int endhrs = selectedEvent.getEndTime() / 100;
			int endmin = selectedEvent.getEndTime() % 100;

			// %02d pads single digits, so a start of 930 and an end of 1045 give "09:30 - 10:45".
			String stTime = String.format("%02d", hrs) + ":"
					+ String.format("%02d", min) + " - "
					+ String.format("%02d", endhrs) + ":"
					+ String.format("%02d", endmin);
			holder.slotText.setText(stTime);
			holder.titleText.setText(selectedEvent.getTitle());
			holder.descriptionText.setText(selectedEvent.getDescription());
			// The From and To lines come from the message record named by the event's message id,
			// not from the event itself.
			MessageRecord msg = controller.store.getMessage(selectedEvent.getMessageId());
			holder.fromText.setText("From: " + msg.getFromName());
			holder.toText.setText("To: " + msg.getToName());

		}

		// A listener is attached on both branches, so tapping the placeholder row also calls
		// openEventView with position 0.
		vi.setOnClickListener(new RowClickListener(position)); 
		vi.setLongClickable (true);
		
		return vi;
	}

	
	@Override
	public void onClick(View v) {
		Log.v("CC_Cal_List_Adapter", "=====Row button clicked=====");

	}

	private class RowClickListener implements View.OnClickListener {

		private int position;

		RowClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			// The cast works only when the adapter was built with a CC_Cal_List activity; any
			// other activity throws ClassCastException on tap.
			CC_Cal_List calList = ((CC_Cal_List) activity);
			calList.openEventView(position);

		}
	}

}
