/*
 * Lists the groups stored for one school and, once one is chosen, opens the next screen with it: a
 * calendar event form when the "task" extra is "gevt", or a broadcast composer otherwise.
 * loadGroups reads the intent extras, looks up the school title, and fills groups from DataStore
 * when the user key looks initialised. onCreate hands that list to a GroupAdapter behind the
 * ListView. The static fields selectedGroupId, selectedGroupName and selectionDone keep their
 * values across instances and drive both the Done button and onResume.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class CC_Group_Select extends AppCompatActivity 
{		
	/**
	 * Group Select Activity 
	 */
	AppSession appState;
	
	DataStore dataStore;
	/**
	 * Holds this instance so the inner click listeners and the adapter can refer to it.
	 */
	public CC_Group_Select activity=null;

	String uid;
	String sid;
	public ArrayList <GroupItem2> groups = new ArrayList<GroupItem2>();
	ListView groupListView;
	GroupAdapter groupAdapter; 
	/**
	 * Static, so a value stays across instances of this screen. Done moves on only when this is
	 * non-null.
	 */
	static String selectedGroupId;	
	static String selectedGroupName = "";
	public Context context;
	String groupTitle;
	
	/**
	 * Set when Done hands a group to the next screen. On the next onResume it is reset and this
	 * screen finishes instead of reloading.
	 */
	private static boolean selectionDone; 
	
	/**
	 * The date passed on to the event form. It stays 0 unless CC_Cal_List started this screen.
	 */
	int selectedDay = 0;
	int selectedMonth = 0;
	int selectedYear = 0;
	String task = "";
	
	public void onSelectionChanged(int groupIndex)
	{
	}	
	
	public void loadGroups()
	{		
		//Get school id as the input
		Intent intent = getIntent();
		
		// The date is only passed on when the calendar list started this screen
		ComponentName callerActivity = getCallingActivity();
				
		// getCallingActivity is non-null only when this screen was started for a result, so a
		// plain startActivity from CC_Cal_List leaves the date at 0.
		if ((callerActivity != null) && ((getCallingActivity().getClassName().equals("com.calnodex.classconnect.CC_Cal_List"))))
		{
			
			selectedDay = intent.getIntExtra("day", 0);
			selectedMonth = intent.getIntExtra("month", 0);
			selectedYear = intent.getIntExtra("year", 0);			
		}
		
		// Get all these general info from the intent
		sid = intent.getStringExtra("sid");
		task = intent.getStringExtra("task");

		context = this.getApplicationContext();		
		appState = AppSession.getInstance();
		appState.initData(this);
		appState.flushPending();
		
		dataStore = DataStore.getInstance(context);
						
		// Now get the school name
		School schoolRecord = dataStore.getSchool(sid);
		groupTitle = schoolRecord.getName();

		uid = appState.getUserKey();

		// A null key or either of these two values is treated as not yet initialised, as the log
		// message says. Nothing is added, so the list stays empty.
		if (uid == null || uid.equals("0")  || (uid.equals("CCTMPUID00")))
		{
			LogConfig.error (LogConfig.Module.MOD_GROUP_SEL, "CC_Group_Select", "UID is not yet initialized and is 0");
		}
		else
		{
			ArrayList<GroupRecord> records = dataStore.getGroupListForSchool(sid);
			if (records != null)
			{
				LogConfig.debug (LogConfig.Module.MOD_GROUP_SEL, "CC_Group_Select", "UID is " + uid +" and num groups is " + records.size());			
				// Each record becomes one GroupItem2, with its group id as the code and its title
				// as the name, kept in the order DataStore returns them.
				for (int i=0; i < records.size(); i++)
				{			
					String groupId = records.get(i).getGroupId();
					String title = records.get(i).getTitle();
	
					GroupItem2 group = new GroupItem2();
	
					/******** Firstly take data in model object ********/
					group.setCode(groupId);
					group.setName(title);
	
					/******** Take Model Object in ArrayList **********/
					groups.add(group);
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc__group__select);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);        
		activity = this;

		// selectionDone is cleared here so that the first onResume reloads the list instead of
		// finishing the screen.
		selectedGroupName = null;
		selectionDone = false;
		// This must run before setTitle below, because it sets groupTitle from the school record.
		loadGroups();		
		
		setTitle("  " + groupTitle);

        final ActionBar actionBar = getSupportActionBar();		
        
        actionBar.setLogo(R.drawable.logo_gim_ab);
         
        actionBar.setDisplayUseLogoEnabled(true);
         
        actionBar.setDisplayShowHomeEnabled(true);		                       

        Resources res = getResources();
		groupListView = (ListView) findViewById( R.id.group_sel_list );  // List defined in XML

		/******************* Create GroupAdapter ***************************/
		groupAdapter = new GroupAdapter( activity, groups, res );
		
		/******************* Set Adapter to link custom adapter with ListView ******************/
		groupListView.setAdapter( groupAdapter );
	 	        
        final Button btnDone = (Button) findViewById(R.id.grp_sel_done_btn);
        // setting onclick event listener for the buttons
        btnDone.setOnClickListener(new View.OnClickListener() 
        {         	
            @Override
            public void onClick(View v) 
            {            	
            	if (selectedGroupId != null)
            	{
	            	Intent intent;
	            	selectionDone = true;
	    			// For "gevt" the intent carries the full set of event extras: mode, task,
	    			// empty ruid1 and ruid2, and the date. Any other task sends only the uid, sid,
	    			// gid and group name.
	    			if (task.equals("gevt"))
	    			{
	    	            intent = new Intent(getBaseContext(), CC_Cal_CMV.class);
	    	            intent.putExtra("mode", "create");
		            	intent.putExtra("task", task);
		            	intent.putExtra("uid", uid);
		            	intent.putExtra("sid", sid);
		            	intent.putExtra("gid", selectedGroupId);
		            	intent.putExtra("ruid1", "");
		            	intent.putExtra("ruid2", "");
	    	            intent.putExtra("tname", selectedGroupName);		            	  	           	            
	    	            intent.putExtra("day", selectedDay);
	    	            intent.putExtra("month", selectedMonth);
	    	            intent.putExtra("year", selectedYear);
	    			}
	    			else
	    			{
	    	            intent = new Intent(getBaseContext(), CC_Create_Bcast.class);
		            	intent.putExtra("uid", uid);
		            	intent.putExtra("sid", sid);
		            	intent.putExtra("gid", selectedGroupId);
	    	            intent.putExtra("tname", selectedGroupName);
	    			}            	            
	            	// This screen stays open underneath. selectionDone makes it finish when it
	            	// comes back to the front.
	            	startActivity(intent);         
            	}
            	else
            	{
					Toast.makeText(activity, "Please select a group to send the broadcast message", Toast.LENGTH_LONG).show();            		
            	}
            }
        });               
        final Button btnCancel = (Button) findViewById(R.id.grp_sel_cancel_btn);
        // setting onclick event listener for the buttons
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {         	
            @Override
            public void onClick(View v) 
            {            	
            	finish();
            }
        });
	} 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__group__select, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
	    switch (item.getItemId()) 
	    {	        	           
	        case R.id.action_exit:
	        	AppSession.exitRequested = true;
	        	finish();
	        	return true;	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }	
	}	
	@Override 
	public void onResume() 
	{  
		super.onResume();
		if (AppSession.exitRequested == true)
		{
			// Exit takes priority over the other two branches, and the flag is cleared before
			// finishing.
			selectionDone = false;		// Reset the flag
			finish();
		}
		else if (!selectionDone)
		{
			// This also runs right after onCreate, which has already loaded the list. groups is
			// cleared first so each group is not listed twice, then the adapter is told the data
			// changed.
			groups.clear();
			groupListView.invalidate();
			loadGroups();
			groupAdapter.notifyDataSetChanged();			
		}
		else
		{
			// This is the return from the event form or broadcast composer after Done. This screen
			// closes instead of showing the list again.
			selectionDone = false;		// Reset the flag
			finish();			
		}
	}
}
