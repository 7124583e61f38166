/*
 * Feeds a list of groups to a list view and lets the user pick at most one of them. Row click
 * listeners and check box listeners share the adapter's selection fields and copy the chosen
 * group's code and name into static fields of CC_Group_Select, clearing them on deselection. A row
 * click also refreshes the list and tells the activity which position was clicked. An empty list
 * still yields one placeholder row.
 */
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

public class GroupAdapter extends BaseAdapter implements View.OnClickListener{
    private Activity activity;
    ArrayList<GroupItem2> groups;
    GroupItem2 selectedGroup=null;
    GroupItem2 currentGroup = null;
    /**
     * -1 means nothing is selected; getView checks a row's box only when its position equals this.
     */
    Integer selectedPosition = -1;
    CheckBox selectedCheckBox=null;
    /**
     * Static, so every adapter shares one inflater and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;

    public GroupAdapter(Activity a, ArrayList g, Resources resLocal) {
        activity = a;
        groups = g;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // one row for the "no groups" placeholder when the list is empty
        if (groups.size()<=0)
            return 1;
        return groups.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public void onClick(View v) {

    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;

        ItemClickListener(int position) {
            this.position = position;
        }

        public void onClick(final View v) {


            CheckBox checkBox = (CheckBox) v.findViewById(R.id.group_chkbox);
            // A click on an unselected row moves the selection to it; a click on the selected row
            // clears it.
            if (position != selectedPosition) {
                if (selectedCheckBox != null) {
                    // Unchecking the old box fires its change listener, which clears the shared
                    // selection, so the new selection must be written after this.
                    selectedCheckBox.setChecked(false);
                }
                selectedCheckBox = checkBox;
                selectedCheckBox.setChecked(true);
                selectedPosition = position;
                selectedGroup = groups.get(selectedPosition);
                CC_Group_Select.selectedGroupId = selectedGroup.getCode();
                CC_Group_Select.selectedGroupName = selectedGroup.getName();

            } else {
                selectedPosition = -1;
                selectedCheckBox.setChecked(false);
                selectedCheckBox = null;
                selectedGroup = null;
                CC_Group_Select.selectedGroupId = null;
                CC_Group_Select.selectedGroupName = null;
            }
            // Redraws rows so every box is reset from selectedPosition, then the activity gets the
            // clicked position even when it was a deselection.
            notifyDataSetChanged();
            ((CC_Group_Select)activity).onSelectionChanged(position);

        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.cc_group_select_item, null);

        TextView name = (TextView)vi.findViewById(R.id.group_name); // title
        final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.group_chkbox);
        // Detached before setChecked below, so restoring a recycled row's state does not fire the
        // listener from the row it showed before and change the selection.
        checkBox.setOnCheckedChangeListener(null);

        if(groups.size()<=0)
        {
            name.setText("No Groups to display");
            checkBox.setVisibility(View.GONE);
            // A recycled row may still carry an item's click listener.
            vi.setOnClickListener(null);

        }
        else {
            currentGroup = groups.get(position);
            DataStore.getInstance(activity);
            name.setText(currentGroup.getName());
            // A recycled placeholder row had its check box hidden.
            checkBox.setVisibility(View.VISIBLE);
            // For example, with selectedPosition 2 only row 2 shows a check; with -1 none does.
            checkBox.setChecked(position == selectedPosition);
            vi.setOnClickListener(new ItemClickListener(position));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Skips its own box; unchecking any other fires that box's listener, which
                        // nulls the selection before the lines below set it to this row.
                        if (selectedCheckBox != null && selectedCheckBox != checkBox)
                            selectedCheckBox.setChecked(false);

                        selectedCheckBox = checkBox;
                        selectedPosition = position;
                        selectedGroup = groups.get(selectedPosition);
                        CC_Group_Select.selectedGroupId = selectedGroup.getCode();
                        CC_Group_Select.selectedGroupName = selectedGroup.getName();
                    } else {
                        selectedPosition = -1;
                        selectedCheckBox = null;
                        selectedGroup = null;
                        CC_Group_Select.selectedGroupId = null;
                        CC_Group_Select.selectedGroupName = null;
                    }
                }
            });
        }
        return vi;
    }
}
