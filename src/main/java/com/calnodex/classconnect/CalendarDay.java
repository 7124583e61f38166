package com.calnodex.classconnect;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds all the data needed for a CalendarView day.
 */
public class CalendarDay {

    int day, month, year;

    // Day Property holders
    Context context;
    ArrayList<IntPair> events = new ArrayList<IntPair>();

    BaseAdapter adapter;
	DataStore messageDb;

    /**
     * Create an item for the CalendarView.
     *
     * @param c The context of the BroadcastCalendar.
     * @param d The day of the CalendarDay.
     * @param y The year of the calendar.
     * @param m The month of the calendar.
     */
    CalendarDay(Context c, int d, int y, int m){
        day = d;
        year = y;
        // Stored 1-based: m = 0 gives month 1. getMonth and the database calls use this value.
        month = m+1;

        context = c;
        messageDb = DataStore.getInstance(context);

		Calendar calendar = Calendar.getInstance();
		int adjustedMonth = month - 1;
		calendar.set(y, adjustedMonth-1, d);
		calendar.set(y, adjustedMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		long startMillis = calendar.getTimeInMillis();
		TimeZone tz = TimeZone.getDefault();
		Time.getJulianDay(
				startMillis, TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(calendar.getTimeInMillis())));
    }

    /**
     * @return The set of event types for this day.
     */
    public Set<Integer> getEventTypes(){
       Set<Integer> distinctTypes = new HashSet<Integer>();
        for(IntPair type: events)
            distinctTypes.add(type.getFirst());
        return distinctTypes;
    }

    /**
     * Loads off the UI thread and appends to events without clearing them, so a second call adds
     * the same events again.
     */
    public void loadEvents(int m){
        new LoadEventsTask().execute();
    }

    public void setAdapter(BaseAdapter a){
        adapter = a;
    }

    // Getters
    public int getDay(){ return day;}
    public int getMonth(){ return month;}
    public int getEventCount(){ return events.size();}
    public int getYear(){ return year;}

    /**
     * True only when the OR of all event flags is exactly 4096. An empty day, or any other bit set
     * on any event, gives false.
     */
    public boolean hasRecalledEvent(){
        int flags = 0;
        if(events.size()>0){
            for(IntPair type: events){
                flags |= type.getSecond();
            }
        }
        return flags == 4096;
    }

    /**
     * Marks all the day's events as seen.
     */
    public void markAllSeen(){
    	
    	// Clears the stored flags first, then zeroes the in-memory copies, so hasRecalledEvent
    	// turns false without a reload.
    	messageDb.clearEventFlags(day, month, year);
    	
        if(events.size()>0){
            for(IntPair type: events)
            	type.setSecond(0);
        }
    }
    
    private class LoadEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<CalendarEvent> eventsList = messageDb.getEventsForDate(day, month, year);
	    	// A null list adds no events.
	    	if(eventsList!=null) {
	    		for(int i=0; i<eventsList.size(); i++){
        			
	    			// Times are stored as hhmm
	    			long start = AppSession.toMillis(eventsList.get(i).getStartYear(), eventsList.get(i).getStartMonth(), eventsList.get(i).getStartDay(),
	    					eventsList.get(i).getStartTime()/100, eventsList.get(i).getStartTime()%100, 0);				

					long end = AppSession.toMillis(eventsList.get(i).getEndYear(), eventsList.get(i).getEndMonth(), eventsList.get(i).getEndDay(),
							 eventsList.get(i).getEndTime()/100, eventsList.get(i).getEndTime()%100, 0);
	    			
	    			IntPair event = new IntPair(eventsList.get(i).getId(), start, end);
	    			event.setTag(eventsList.get(i).getTag());
	    			event.setLabel(eventsList.get(i).getLabel());
	    			// Second holds the flags read by hasRecalledEvent; first holds the type
	    			// collected by getEventTypes.
	    			event.setSecond(eventsList.get(i).getFlags());
	    			event.setFirst(eventsList.get(i).getType());
	    			event.setNote(eventsList.get(i).getNote());
	    			events.add(event);
	    		}	    		
	    	}

            return null; // Nothing to return to onPostExecute()
        }

        /**
         * Tell the adapter that the data has changed.
         */
        @Override
        protected void onPostExecute(Void v){
            // Runs on the UI thread. setAdapter must have been called before the task finishes.
            adapter.notifyDataSetChanged();
        }
    }
}
