/*
 * Binds a list of TeacherInfo to check-box rows and keeps a single selection in selectedPosition,
 * selectedCheckBox and selectedItem. The chosen teacher's id is copied into both selectedTeacherId
 * and relatedUid1 of CC_Tch_Select along with the name, and every selection change also nulls
 * relatedUid2. getCount and getView show one placeholder row when the list is empty. A change
 * comes either from a row tap, handled by TeacherItemClickListener, or from the check box, handled
 * by a listener attached in getView. Row taps then rebind the list and pass the position to the
 * activity's onItemPicked, so the activity must be a CC_Tch_Select.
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

public class TeacherSelectAdapter extends BaseAdapter implements OnClickListener
	{
		private Activity activity;
		ArrayList<TeacherInfo> items;
		/**
		 * Static, so each new adapter replaces the inflater that every instance uses.
		 */
		private static LayoutInflater inflater = null;
		TeacherInfo selectedItem = null;
		TeacherInfo currentItem = null;
		/**
		 * -1 means no teacher is selected; otherwise it is the list index compared with each row's
		 * position when binding.
		 */
		Integer selectedPosition = -1;		
		CheckBox selectedCheckBox = null;
		
		@SuppressWarnings("deprecation")
		public TeacherSelectAdapter(Activity a, ArrayList d1, Resources resLocal) 
		{
	        activity = a;
	        items = d1;
	        inflater = (LayoutInflater)activity.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    // An empty list still shows one placeholder row
	    public int getCount()
	 	{
		    // Zero teachers gives a count of 1, so position 0 is still bound and shows the
		    // placeholder; four teachers give 4.
		    if(items.size() <=0)
		        return 1;
		    return items.size();
	    }

	    public Object getItem(int position) 
	    {

		    // Returns the position itself rather than the TeacherInfo at it.
		    return position;
		}

		public long getItemId(int position)
		{
		    return position;
		}
		
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {
	        View vi = convertView;
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.cc_tch_select_item, null);
	
	        TextView name = (TextView)vi.findViewById(R.id.ind_name); 
	        final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.ind_chkbox); 
	        
	        // Detached so restoring this row's checked state below does not rerun the selection
	        // logic and overwrite the stored teacher.
	        checkBox.setOnCheckedChangeListener (null);
	        
			if(items.size()<=0)
	        {
	            name.setText("No teachers to display");    
	            // INVISIBLE keeps the box's space in the row layout, unlike GONE.
	            checkBox.setVisibility(View.INVISIBLE);	          
	            // A recycled row may still carry an item's click listener.
	            vi.setOnClickListener(null);
	        }
	        else
	        {
	        	currentItem = null;
				currentItem = items.get( position );
	 			DataStore db = DataStore.getInstance(activity);
	 			name.setText( currentItem.getName() );
		        // A recycled placeholder row had its check box hidden.
		        checkBox.setVisibility(View.VISIBLE);
		        // Only the row whose position equals selectedPosition binds checked; with -1 every
		        // row binds unchecked.
		        checkBox.setChecked(position == selectedPosition);
		        
		        // A fresh listener per bind carries this row's position, since a recycled view may
		        // now show a different teacher.
		        vi.setOnClickListener(new TeacherItemClickListener(position));
	            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() 
	        	{                
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	                {
	                    if (isChecked) 
	                    {
	                        // Unchecking the old box runs its own listener with isChecked false,
	                        // which nulls the selection, so the new values must be written after
	                        // this call.
	                        if (selectedCheckBox != null && selectedCheckBox != checkBox)
	                        {
	                            selectedCheckBox.setChecked(false);
	                        }
	                        selectedCheckBox = checkBox;
	                        selectedPosition = position;
	                        selectedItem = items.get(selectedPosition);
                            CC_Tch_Select.selectedTeacherId = selectedItem.getId();
                            CC_Tch_Select.teacherName = selectedItem.getName();
                            // relatedUid1 receives the same id as selectedTeacherId.
                            CC_Tch_Select.relatedUid1 = selectedItem.getId();
	                    }
	                    else
	                    {
	                         // Reached when the user unchecks this box, or when another row's
	                         // selection unchecks it; in that case the other row's values are
	                         // written afterwards.
	                         selectedPosition = -1;
	                         selectedCheckBox = null;
	                         selectedItem = null;
                            CC_Tch_Select.selectedTeacherId = null;
                            CC_Tch_Select.teacherName = null;
                            CC_Tch_Select.relatedUid1 = null;
	                    }
	                    // Cleared whether the box was checked or unchecked.
	                    CC_Tch_Select.relatedUid2 = null;
	                }
	
	            });
	        }
	        return vi;
	    }
		@Override
		public void onClick(View v) 
		{		
		}
		
	    // Tapping a row toggles its selection; only one teacher can be selected
	    private class TeacherItemClickListener implements OnClickListener
	    {
	        private int position;
	        TeacherItemClickListener(int position)
	        {
	            this.position = position;
	        }
	        @Override
	        public void onClick(View v) 
	        {
	            CheckBox cb = (CheckBox) v.findViewById(R.id.ind_chkbox);
	           
	            // Tapping the row that is already selected clears the selection, the id, the name
	            // and relatedUid1.
	            if( position == selectedPosition )
	            {
	            		selectedPosition = -1;
	            		selectedCheckBox.setChecked(false);
	            		selectedCheckBox = null;
	            		selectedItem = null;
	            		CC_Tch_Select.selectedTeacherId = null;
	            		CC_Tch_Select.teacherName = null;
	            		CC_Tch_Select.relatedUid1 = null;
	            }
	            else
	            {
	                if(selectedCheckBox != null)
	                {
	                    selectedCheckBox.setChecked(false);
	                }	                
	            	selectedCheckBox = cb;
	                // This fires the box's own listener, which records the same teacher and nulls
	                // relatedUid2; the lines below then set the values again.
	                selectedCheckBox.setChecked(true);
	            	selectedPosition = position;
	            	selectedItem = items.get(selectedPosition);
	            	CC_Tch_Select.selectedTeacherId = selectedItem.getId();
	            	CC_Tch_Select.teacherName = selectedItem.getName();
	            	CC_Tch_Select.relatedUid1 = selectedItem.getId();
	            }
	            // Cleared on every tap, whether it selects or deselects.
	            CC_Tch_Select.relatedUid2 = null;

	            // Rebinding makes each visible box match selectedPosition; onItemPicked then
	            // receives the tapped position even when the tap cleared the selection.
	            notifyDataSetChanged();
	            ( (CC_Tch_Select)activity ).onItemPicked(position);
	        }
	        
	    }
   

}
