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

public class GroupListAdapter2 extends BaseAdapter implements View.OnClickListener {
	// handle to the parent activity   
	private Activity activity;
	
	private static LayoutInflater inflater = null;
	
	// list of group items of type GroupItem3
	private ArrayList groups; 
	
	GroupItem3 selectedGroup = null;
	DataStore database;
		
	// adapter constructor 
    public GroupListAdapter2(Activity a, ArrayList d,  Resources resources) { 
        activity = a;
        groups = d; 
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

    // get count of list items
    @Override
	public int getCount(){
		if (groups.size() <= 0){
			return 1;
		}
		return groups.size();		
	}
    
    // get item  
    @Override
	public Object getItem(int position){ 
    	return position;
	}  
    
    @Override
	public long getItemId(int position){
		return position;
	}
    
    // list item view
    @Override
	public View getView(int position, View convertView, ViewGroup parent){
    	ViewHolder vh;
    	View vi = convertView;
    	if (vi == null){ 
            vi = inflater.inflate(R.layout.cc_mgmt_item, null);
            vh = new ViewHolder();
            vh.groupName = (TextView)vi.findViewById(R.id.group_name);		
            vh.totalThreads = (TextView)vi.findViewById(R.id.total_threads);
            vh.unreadThreads = (TextView)vi.findViewById(R.id.unread_threads);
            vi.setTag(vh); 
    	}
    	else{
    		vh = (ViewHolder)vi.getTag();
    	}

        if (groups.size() <= 0){
            vh.groupName.setText("No Groups to display");             
        }
    	else{
        	selectedGroup = (GroupItem3)groups.get( position );
        	
    		// get DataStore instance
    		database = DataStore.getInstance(activity);
        	String group = selectedGroup.getGroupId();
        	String tag = selectedGroup.tag;
        	// if this is the bcast message summary 
        	if (group.contains("MyBcastMsgs")){
				vh.groupName.setTypeface(Typeface.DEFAULT);
				if (database.getCounter(tag, "bcast_unrd") > 0){
					vh.groupName.setTypeface(Typeface.DEFAULT_BOLD);
				}
				vi.setBackgroundResource(R.drawable.blist_row_selector);
        	}
        	else{	// bcast summary processing for a group is over
                	// if this is the indv message summary 
                	if (group.contains("MyIndvMsgs")){
        				// set group heading color based on whether it has unread or not
        				vh.groupName.setTypeface(Typeface.DEFAULT);
        				if (database.getCounter(tag, "ind_unrd") > 0){
        					vh.groupName.setTypeface(Typeface.DEFAULT_BOLD);
        				}
        				vi.setBackgroundResource(R.drawable.blist_row_selector);
                	}
                	else { // if none of the above - it is a normal group listing
                		// first see if this is a stale group or not 
                		GroupRecord rec = database.getGroup(group);
                		if ((rec.flags & 0x4000) == 0x4000){
            				vi.setBackgroundResource(R.drawable.stale_row_selector);
                		}
                		else{
                			vi.setBackgroundResource(R.drawable.grlist_row_selector);
                		}
                		// bold if there are unread messages
        				if (rec.unreadCount > 0){
        					vh.groupName.setTypeface(Typeface.DEFAULT_BOLD);
        				}
        				else{
        					vh.groupName.setTypeface(Typeface.DEFAULT);
        				}
                		vi.setLongClickable(true);
                	}
                }
			vh.groupName.setText(selectedGroup.getName()); 
			vh.totalThreads.setText(selectedGroup.getTotalCount());
			vh.unreadThreads.setText(selectedGroup.getUnreadCount());
			vi.setOnClickListener(new ItemClickListener(position));
        }
		return vi;
    }
    
    // click listener method  
	@Override
	public void onClick(View v) {	}

    // item click listener 
    private class ItemClickListener implements View.OnClickListener {   
	    private int position;   
	    ItemClickListener(int pos) { 
	    	position = pos;
	    }
	    
		@Override
		public void onClick(View v) {		 
			// signal activity to open the item 
			((CC_Mgmt)activity).openItem(position);
		} 
    }     
    
	// the items in the row .. a group Id on the left and the total number of threads and unread
	// threads for that group 
    public static class ViewHolder {  
        public TextView groupName;
        public TextView totalThreads;
        public TextView unreadThreads;
    }
}
