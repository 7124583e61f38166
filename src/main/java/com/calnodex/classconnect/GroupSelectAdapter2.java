/*
 * Binds a list of GroupInfo to check-box rows and keeps a single selection, recorded in
 * selectedPosition, selectedCheckBox and selectedItem, with the group's id and name copied into
 * static fields of CC_Ind_Group_Select. getCount and getView show one placeholder row when the
 * list is empty. A selection change comes either from a row tap, handled by
 * GroupItemClickListener, or from the check box itself, handled by a listener attached in getView.
 * Both paths uncheck the previous box before recording the new choice. Row taps also rebind the
 * list and report the tapped position to the activity, so the activity must be a
 * CC_Ind_Group_Select.
 */
package com.calnodex.classconnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.ArrayList;

public class GroupSelectAdapter2 extends BaseAdapter implements OnClickListener
	{
		private Activity activity;
		ArrayList<GroupInfo> items;
		/**
		 * Static, so each new adapter replaces the inflater that every instance uses.
		 */
		private static LayoutInflater inflater = null;
		GroupInfo selectedItem = null;
		GroupInfo currentItem = null;
		/**
		 * -1 means nothing is selected; otherwise it is the list index of the chosen group,
		 * compared with each row's position when binding.
		 */
		Integer selectedPosition = -1;		
		CheckBox selectedCheckBox = null;
		
		@SuppressWarnings("deprecation")
		public GroupSelectAdapter2(Activity a, ArrayList d1, Resources resLocal) 
		{
	        activity = a;
	        // The list reference is kept, not copied, so later changes to d1 show after
	        // notifyDataSetChanged.
	        items = d1;
	        inflater = (LayoutInflater)activity.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    // An empty list still shows one placeholder row
	    public int getCount()
	 	{
		    // Zero groups gives a count of 1, so getView is still called for position 0 and draws
		    // the placeholder; three groups give 3.
		    if(items.size() <=0)
		        return 1;
		    return items.size();
	    }

	    public Object getItem(int position) 
	    {

		    // Returns the position itself rather than the GroupInfo at it.
		    return position;
		}

		public long getItemId(int position)
		{
		    return position;
		}
		
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {
	        View vi = convertView;
	        // Inflates only when there is no recycled row; a reused row keeps whatever text,
	        // visibility and listeners it had last.
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.cc_ind_group_select_item, null);
	
	        TextView name = (TextView)vi.findViewById(R.id.ind_group_name); 
	        final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.ind_group_chkbox); 
	        
	        // Detached first so the setChecked call below, which restores this row's state, does
	        // not run the selection logic and overwrite the stored choice.
	        checkBox.setOnCheckedChangeListener (null);
	        
			if(items.size()<=0)
	        {
	            name.setText("No Groups to display");    
	            checkBox.setVisibility(View.GONE);	          
	            // A recycled row may still carry an item's click listener.
	            vi.setOnClickListener(null);
	        }
	        else
	        {
				currentItem = items.get( position );
	 			DataStore.getInstance(activity);
	 			name.setText( currentItem.getName() );
		        // A recycled placeholder row had its check box hidden.
		        checkBox.setVisibility(View.VISIBLE);
		        // With selectedPosition 2, rows 0 and 1 bind unchecked and row 2 checked; with -1
		        // every row binds unchecked.
		        checkBox.setChecked(position == selectedPosition);
		        
		        // A fresh listener per bind carries this row's position, since a recycled view may
		        // now show a different group.
		        vi.setOnClickListener(new GroupItemClickListener(position));
	            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() 
	        	{                
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	                {
	                    if (isChecked) 
	                    {
	                        // Unchecking the old box runs its own listener with isChecked false,
	                        // which clears the selection, so the new values must be written after
	                        // this call.
	                        if (selectedCheckBox != null && selectedCheckBox != checkBox)
	                        {
	                            selectedCheckBox.setChecked(false);
	                        }
	                        selectedCheckBox = checkBox;
	                        selectedPosition = position;
	                        selectedItem = items.get(selectedPosition);
                            CC_Ind_Group_Select.selectedGroupId = selectedItem.getId();
                            CC_Ind_Group_Select.selectedGroupName = selectedItem.getName();
	                    }
	                    else
	                    {
	                         // Reached when the user unchecks this box, or when another row's
	                         // selection unchecks it; in that case the other row's values are
	                         // written afterwards.
	                         selectedPosition = -1;
	                         selectedCheckBox = null;
	                         selectedItem = null;
                            CC_Ind_Group_Select.selectedGroupId = null;
                            CC_Ind_Group_Select.selectedGroupName = null;
	                    }
	                }
	
	            });
	        }
	        return vi;
	    }
		@Override
		public void onClick(View v) 
		{		
		}
		
	    // Tapping a row toggles its selection; only one group can be selected
	    private class GroupItemClickListener implements OnClickListener
	    {
	        private int position;
	        GroupItemClickListener(int position)
	        {
	            this.position = position;
	        }
	        @Override
	        public void onClick(View v) 
	        {
	            CheckBox cb = (CheckBox) v.findViewById(R.id.ind_group_chkbox);
	           
	            // Tapping the row that is already selected clears the selection.
	            if( position == selectedPosition )
	            {
	            		selectedPosition = -1;
	            		selectedCheckBox.setChecked(false);
	            		selectedCheckBox = null;
	            		selectedItem = null;
	            		CC_Ind_Group_Select.selectedGroupId = null;
	            		CC_Ind_Group_Select.selectedGroupName = null;
	            }
	            else
	            {
	                if(selectedCheckBox != null)
	                {
	                    selectedCheckBox.setChecked(false);
	                }	                
	            	selectedCheckBox = cb;
	                // This fires the box's own listener, which records the same selection; the
	                // lines below then set it again.
	                selectedCheckBox.setChecked(true);
	            	selectedPosition = position;
	            	selectedItem = items.get(selectedPosition);
	            	CC_Ind_Group_Select.selectedGroupId = selectedItem.getId();
	            	CC_Ind_Group_Select.selectedGroupName = selectedItem.getName();
	            }
	            
	            // Rebinding makes each visible box match selectedPosition; the activity is then
	            // told the tapped position on a deselect as well as a select.
	            notifyDataSetChanged();
	            ( (CC_Ind_Group_Select)activity ).onStatusChanged(position);
	        }
	        
	    }
   

}
