package com.calnodex.classconnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for groups. The background marks stale groups, and the name is bold while the group
 * has unread messages.
 */
public class GroupListAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private ArrayList groups;
	Group selectedGroup = null;
	DataStore database;

	private static LayoutInflater inflater = null;

	/*************** Adapter Constructor *****************/
	public GroupListAdapter(Activity act, ArrayList data, Resources resLocal) {

		/********** Take passed values **********/

		activity = act;
		groups = data;

		/*********** Layout inflator to call external xml layout () ***********/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/******** Size of the passed list; one row for the empty message ************/
	public int getCount() {

		if (groups.size() <= 0)
			return 1;
		return groups.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/********* Create a holder Class to contain inflated xml file elements *********/
	public static class ViewHolder {

		public TextView nameView;
		public TextView totalView;
		public TextView unreadView;

	}

	/****** Depends upon data size called for each row , Create each ListView
	 * row *****/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			/****** Inflate cc_group_item.xml file for each row *******/
			vi = inflater.inflate(R.layout.cc_group_item, null);

			/****** View Holder Object to contain cc_group_item.xml file elements ******/

			holder = new ViewHolder();
			holder.nameView = (TextView) vi.findViewById(R.id.group_name);
			holder.totalView = (TextView) vi.findViewById(R.id.total_threads);
			holder.unreadView = (TextView) vi.findViewById(R.id.unread_threads);

			/************ Store the holder in the row view ************/
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		if (groups.size() <= 0) {
			holder.nameView.setText("No Groups to display");

		}

		else {

			/**** Get each Model object from Arraylist ********/

      selectedGroup = (Group) groups.get(position);
      
      database = DataStore.getInstance(activity);

      String groupId = selectedGroup.getId();
      // Flags and the unread count come from the database record, while the shown counts come from
      // the Group item.
      GroupRecord group = database.getGroup(groupId);

      // the 0x4000 property bit marks a stale group
      if ((group.flags & 0x4000) == 0x4000) {
        vi.setBackgroundResource (R.drawable.stale_row_selector);
      }
      else {
        vi.setBackgroundResource (R.drawable.grlist_row_selector);
      }
      
			// Both branches set the typeface, so a recycled bold row does not stay bold.
			if(group.unreadCount > 0) { // number of unread messages is more than 0
				holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else {
	      holder.nameView.setTypeface(Typeface.DEFAULT);        			  
			}

			holder.nameView.setText(selectedGroup.getName());
			// These counts are Strings, so setText shows them as text rather than reading an int
			// as a resource id.
			holder.totalView.setText(selectedGroup.getTotalThreads());
			holder.unreadView.setText(selectedGroup.getUnreadThreads());

			/******** Set Item Click Listner for each row *******/
			vi.setOnClickListener(new RowClickListener(position));
	        vi.setLongClickable (true);      
      
		}

		return vi;
	}

	@Override
	public void onClick(View v) {

	}

	private class RowClickListener implements View.OnClickListener {

		private int position;

		RowClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			// The adapter must be built with a CC_Group activity, or this cast throws
			// ClassCastException.
			CC_Group groupActivity = ((CC_Group) activity);
			groupActivity.openGroupMessages(position);

		}
	}

}
