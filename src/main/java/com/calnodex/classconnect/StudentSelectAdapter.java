/*
 * Binds a list of StudentInfo to check-box rows showing name and ID, and keeps a single selection
 * in selectedPosition, selectedCheckBox and selectedItem. The chosen student's id, name, email and
 * phone are copied into static fields of CC_Ind_Select, and all four are nulled when the selection
 * is cleared. getCount and getView show one placeholder row when the list is empty. A selection
 * change comes either from a row tap, handled by StudentItemClickListener, or from the check box,
 * handled by a listener attached in getView. Row taps then rebind the list and report the position
 * to the activity, which must be a CC_Ind_Select.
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

public class StudentSelectAdapter extends BaseAdapter implements OnClickListener
	{
		private Activity activity;
		ArrayList<StudentInfo> items;
		/**
		 * Static, so each new adapter replaces the inflater that every instance uses.
		 */
		private static LayoutInflater inflater = null;
		StudentInfo selectedItem = null;
		StudentInfo currentItem = null;
		/**
		 * -1 means no student is selected; otherwise it is the list index compared with each row's
		 * position when binding.
		 */
		Integer selectedPosition = -1;		
		CheckBox selectedCheckBox = null;
		
		@SuppressWarnings("deprecation")
		public StudentSelectAdapter(Activity a, ArrayList d1, Resources resLocal) 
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
		    // Zero students gives a count of 1, so position 0 is still bound and shows the
		    // placeholder; five students give 5.
		    if(items.size() <=0)
		        return 1;
		    return items.size();
	    }

	    public Object getItem(int position) 
	    {

		    // Returns the position itself rather than the StudentInfo at it.
		    return position;
		}

		public long getItemId(int position)
		{
		    return position;
		}
		
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {
	        View vi = convertView;
	        // Inflates only when there is no recycled row; a reused row keeps its old text,
	        // visibility and listeners.
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.cc_ind_select_item, null);
	
	        TextView name = (TextView)vi.findViewById(R.id.ind_name); 
	        TextView stid = (TextView)vi.findViewById(R.id.stid); 
	        final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.ind_chkbox); 
	        
	        // Detached so the setChecked call below, which only restores this row's state, does
	        // not rerun the selection logic.
	        checkBox.setOnCheckedChangeListener (null);
	        
			if(items.size()<=0)
	        {
	            name.setText("No students to display");    
	            // Cleared so a recycled row does not keep a previous student's ID.
	            stid.setText(""); 
	            checkBox.setVisibility(View.GONE);	          
	            // A recycled row may still carry an item's click listener.
	            vi.setOnClickListener(null);
	        }
	        else
	        {
	        	currentItem = null;
				currentItem = items.get( position );
	 			DataStore db = DataStore.getInstance(activity);
				currentItem.getId();
	 			name.setText( currentItem.getName() );
		        
		          // A student whose id is S12 shows as ID: S12.
		          stid.setText( "ID: "+currentItem.getId() );
		        // A recycled placeholder row had its check box hidden.
		        checkBox.setVisibility(View.VISIBLE);
		        // Only the row whose position equals selectedPosition binds checked; with -1 every
		        // row binds unchecked.
		        checkBox.setChecked(position == selectedPosition);
		        
		        // A fresh listener per bind carries this row's position, since a recycled view may
		        // now show a different student.
		        vi.setOnClickListener(new StudentItemClickListener(position));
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
                            CC_Ind_Select.selectedStudentId = selectedItem.getId();
                            CC_Ind_Select.studentName = selectedItem.getName();
                            CC_Ind_Select.studentEmail = selectedItem.getEmail();
                            CC_Ind_Select.studentPhone = selectedItem.getPhone();
	                    }
	                    else
	                    {
	                         // Reached when the user unchecks this box, or when another row's
	                         // selection unchecks it; in that case the other row's values are
	                         // written afterwards.
	                         selectedPosition = -1;
	                         selectedCheckBox = null;
	                         selectedItem = null;
                            CC_Ind_Select.selectedStudentId = null;
                            CC_Ind_Select.studentName = null;
                            CC_Ind_Select.studentEmail = null;
                            CC_Ind_Select.studentPhone = null;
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
		
	    // Tapping a row toggles its selection; only one student can be selected
	    private class StudentItemClickListener implements OnClickListener
	    {
	        private int position;
	        StudentItemClickListener(int position)
	        {
	            this.position = position;
	        }
	        @Override
	        public void onClick(View v) 
	        {
	            CheckBox cb = (CheckBox) v.findViewById(R.id.ind_chkbox);
	           
	            // Tapping the row that is already selected clears the selection and all four
	            // copied fields.
	            if( position == selectedPosition )
	            {
	            		selectedPosition = -1;
	            		selectedCheckBox.setChecked(false);
	            		selectedCheckBox = null;
	            		selectedItem = null;
	            		CC_Ind_Select.selectedStudentId = null;
	            		CC_Ind_Select.studentName = null;
	            		CC_Ind_Select.studentEmail = null;
	            		CC_Ind_Select.studentPhone = null;
	            }
	            else
	            {
	                if(selectedCheckBox != null)
	                {
	                    selectedCheckBox.setChecked(false);
	                }	                
	            	selectedCheckBox = cb;
	                // This fires the box's own listener, which records the same student; the lines
	                // below then set it again.
	                selectedCheckBox.setChecked(true);
	            	selectedPosition = position;
	            	selectedItem = items.get(selectedPosition);
	            	CC_Ind_Select.selectedStudentId = selectedItem.getId();
	            	CC_Ind_Select.studentName = selectedItem.getName();
	            	CC_Ind_Select.studentEmail = selectedItem.getEmail();
	            	CC_Ind_Select.studentPhone = selectedItem.getPhone();
	            }
	            
	            // Rebinding makes each visible box match selectedPosition; the activity is then
	            // told the tapped position on a deselect as well as a select.
	            notifyDataSetChanged();
	            ( (CC_Ind_Select)activity ).onStatusChanged(position);
	        }
	        
	    }
   

}
