package com.calnodex.classconnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Single-choice group list. The chosen group's id and name go into static fields of
 * CC_Tch_Group_Select, and are null when nothing is chosen.
 */
public class GroupSelectAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	ArrayList<GroupItem> groups;
	GroupItem selectedGroup = null;
	GroupItem currentGroup = null;
	/**
	 * -1 means no selection.
	 */
	Integer selectedPosition = -1;
	CheckBox selectedCheckBox = null;
	
	private static LayoutInflater inflater = null;

	/*************** Adapter Constructor *****************/
	public GroupSelectAdapter(Activity act, ArrayList data, Resources resLocal) {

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


	/****** Depends upon data size called for each row , Create each ListView
	 * row *****/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		
		if (convertView == null) {

			/****** Inflate cc_tch_group_select_item.xml file for each row *******/
			vi = inflater.inflate(R.layout.cc_tch_group_select_item, null);

		}

		TextView groupNameView = (TextView) vi
				.findViewById(R.id.ind_group_name);
		CheckBox checkBox = (CheckBox) vi
				.findViewById(R.id.ind_group_chkbox);
		
		// Cleared before setChecked so that rebinding a recycled row does not fire its old
		// listener and change the selection.
		checkBox.setOnCheckedChangeListener(null);

		if (groups.size() <= 0) {
			groupNameView.setText("No Groups to display");
			checkBox.setVisibility(View.GONE);
			// A recycled row may still carry an item's click listener.
			vi.setOnClickListener(null);
		} else {

			currentGroup = groups.get(position);

			DataStore.getInstance(activity);

			groupNameView.setText(currentGroup.getGroupName());

			// A recycled placeholder row had its check box hidden.
			checkBox.setVisibility(View.VISIBLE);
			// Check state comes from selectedPosition, not the recycled view, so only the chosen
			// row shows checked.
			checkBox.setChecked(position == selectedPosition);
			// Attach listeners on the check box


			vi.setOnClickListener(new GroupClickListener(position));

			checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// If the box is selected
							// unselect the currently selected checkbox, if any
							if (isChecked) {
								// Unchecking the old box fires its own listener, which clears
								// every selection field. They are assigned again below, so this
								// call must come first.
								if (selectedCheckBox != null && selectedCheckBox != checkBox) {
									selectedCheckBox.setChecked(false);
								}
								selectedCheckBox = checkBox;
								selectedPosition = position;
								selectedGroup = groups.get(selectedPosition);
								CC_Tch_Group_Select.groupId = selectedGroup.getGroupId();
								CC_Tch_Group_Select.groupName = selectedGroup.getGroupName();

								
							} else {
								// checkbox is unselected
								// so unselect
								selectedPosition = -1;
								selectedCheckBox = null;
								selectedGroup = null;
								CC_Tch_Group_Select.groupId = null;
								CC_Tch_Group_Select.groupName = null;
								
							}

						}
					});
		}

		return vi;
	}

	@Override
	public void onClick(View v) {

	}

	private class GroupClickListener implements View.OnClickListener {

		private int position;

		GroupClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			CheckBox checkBox = (CheckBox) v.findViewById(R.id.ind_group_chkbox);
			
			// The cast unboxes the Integer for a value comparison.
			if (position != (int) selectedPosition) {

				// As in the check listener, unchecking clears the fields through that listener.
				// setChecked(true) then sets them through this box's listener, before they are
				// also assigned here.
				if (selectedCheckBox != null) {
					selectedCheckBox.setChecked(false);
				}
				selectedCheckBox = checkBox;
				selectedCheckBox.setChecked(true);

				selectedPosition = position;
				selectedGroup = groups.get(selectedPosition);
				CC_Tch_Group_Select.groupId = selectedGroup.getGroupId();
				CC_Tch_Group_Select.groupName = selectedGroup.getGroupName();


			} else {
				// checkbox is unselected 
				// so unselect

				selectedPosition = -1;
				selectedCheckBox.setChecked(false);
				selectedCheckBox = null;
				selectedGroup = null;
				CC_Tch_Group_Select.groupId = null;
				CC_Tch_Group_Select.groupName = null;

			}

			// Redraws so every row re-reads selectedPosition.
			notifyDataSetChanged();
			CC_Tch_Group_Select groupSelect = ((CC_Tch_Group_Select) activity);
			// Called for both a selection and a deselection.
			groupSelect.onItemPicked(position);

		}
	}

}
