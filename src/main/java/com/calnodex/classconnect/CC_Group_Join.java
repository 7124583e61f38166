/*
 * Sends a request to join an existing group by its passcode, for the school whose id comes in the
 * "sid" extra, and then polls AppSession for the answer. onCreate resets groupJoinAcked and
 * groupJoinResult first. The Done handler broadcasts the request and posts a delayed check on the
 * AppSession reply looper. That check waits for the ack flag, reads the result code, and shows a
 * dialog on the UI thread that finishes the screen when it is dismissed. A successful join also
 * broadcasts a connection restart.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CC_Group_Join extends AppCompatActivity 
{		
	/**
	 * Join Group Activity 
	 */	
	AppSession appState;
	/**
	 * Assigned to this activity in onCreate; restartConnection and the empty-passcode toast both
	 * use it.
	 */
	public Context context;
	
	// School id passed in by the caller
	String groupSid = "";	
	/**
	 * Broadcasts "CC_GroupJoin" with the school id as cc_sid and the entered passcode as cc_pin.
	 * The reply is read later from AppSession and is not returned here.
	 */
	private void sendJoinGroup(String sid, String passcode)
	{
		Intent intent = new Intent();
    	intent.setAction("CC_GroupJoin");
    	intent.putExtra("cc_sid", sid);
    	intent.putExtra("cc_pin", passcode);
        sendBroadcast(intent);
	}
	/**
	 * Sent only when groupJoinResult is 0, from the UI-thread runnable and before the success
	 * dialog appears.
	 */
	private void restartConnection()
	{
	        Intent intent = new Intent();
	        intent.setAction("CC_RestartConn");
	    	this.context.sendBroadcast(intent);
	}
	@Override
    public void onBackPressed() {
       finish();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cc__group_join);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setTitle("  Join Group");
		// Success needs an ack whose result drops to 0. Because the result
		// starts at 1, an acknowledgment that does not lower it is reported as a failed join.
		AppSession.groupJoinAcked = false;
		AppSession.groupJoinResult = 1;
		this.context = this;		

		DataStore.getInstance(this);
		//Get school id as the input
		Intent intent = getIntent();
		// This is null if the caller sent no "sid", and it is forwarded to the broadcast as it is.
		groupSid = intent.getStringExtra("sid");
		
		appState = AppSession.getInstance();
		appState.initData(this);
		
		final ActionBar actionBar = getSupportActionBar();

        actionBar.setLogo(R.drawable.logo_gim_ab);
        
		actionBar.setDisplayUseLogoEnabled(true);
         
        actionBar.setDisplayShowHomeEnabled(true);		
       
		// setting onclick event listener for the buttons
		
		final EditText pscField = (EditText)findViewById(R.id.egpsc);
		final Button btnDone = (Button) findViewById(R.id.gj_done_btn);
        btnDone.setOnClickListener(new View.OnClickListener() 
        {         	
            @Override
            public void onClick(View v) 
            {             	
            	String passcode = pscField.getText().toString();
				// matches("") is true only for an empty string, so any non-empty passcode is sent,
				// even one made only of spaces.
				if (passcode.matches("") || pscField.getText().toString().matches(""))
        		{
        			Toast.makeText(context, "Please enter the passcode", Toast.LENGTH_LONG).show();            			
        		}
				else
				{
					sendJoinGroup(groupSid, pscField.getText().toString());
					Toast.makeText(CC_Group_Join.this, "Please wait while we check with server", Toast.LENGTH_LONG).show();					
							
					// The wait runs on the AppSession reply looper. Dialogs must be built on the
					// UI thread, so every branch below posts its dialog through runOnUiThread.
					Handler h = new Handler(AppSession.replyLooper());						
					h.postDelayed(new Runnable() 
					{
					    public void run() 
					    {
					    	// Example: if the ack arrives 5 s after Done, the test at 3 s fails,
					    	// one 3 s sleep follows, and the test at 6 s passes. With no ack at
					    	// all, the loop stops after three sleeps, about 12 s after Done.
					    	int retryCount = 0;
					    	// Wait up to three times for the server to acknowledge the join request
					    	while ((AppSession.groupJoinAcked == false) && (retryCount < 3))
				    		{					    							    		
					    			retryCount++;
					    			try {
					    					LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Join", "Waiting for group join ack");
											Thread.sleep (3000); 
									} catch (InterruptedException e) 
									{
										e.printStackTrace();
									}
				    		}
			    		
					    	if (AppSession.groupJoinAcked == true)
					    	{
						    	// Only a result of 0 counts as joined. The 1 set in onCreate, or
						    	// any other value the reply leaves, leads to the failure dialog.
						    	if (AppSession.groupJoinResult == 0)
						    	{
							        runOnUiThread(new Runnable() {
							        	@Override
							        	public void run() 
							        	{
							    			restartConnection();
							    			LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Join", "Group Joined");
											AlertDialog.Builder build = new AlertDialog.Builder(CC_Group_Join.this);													
											build.setMessage("Your request has been registered. You should be able to view the group within few minutes.");
											build.setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
			
													finish();
												}
											});
											AlertDialog alert = build.create();
											alert.show();						        		
							        	}
							        });
						    	}
						    	else
						    	{
							        runOnUiThread(new Runnable() {
							        	@Override
							        	public void run() 
							        	{
							    			LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Join", "Group Join failed");
											AlertDialog.Builder build = new AlertDialog.Builder(CC_Group_Join.this);													
											build.setMessage("Group join failed.");
											build.setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
			
													finish();
												}
											});
											AlertDialog alert = build.create();
											alert.show();						        		
							        	}
							        });						    		
						    	}
					    	}
					    	else
					    	{
						        // This branch is reached when groupJoinAcked is still false after
						        // the last retry.
						        runOnUiThread(new Runnable() {
						        	@Override
						        	public void run() 
						        	{
						    			LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Join", "Server not responding");
										AlertDialog.Builder build = new AlertDialog.Builder(CC_Group_Join.this);													
										build.setMessage("Server not responding. Please retry after some time");
										build.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
		
												finish();
											}
										});
										AlertDialog alert = build.create();
										alert.show();						        		
						        	}
						        });
					    	}
					    }
					}, 3000);                  					
				}
            }
        }); 
        
        final Button btnCancel = (Button) findViewById(R.id.gj_cancel_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {         	
            @Override
            public void onClick(View v) 
            {
            	onBackPressed();
            }
        });        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__group_join, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.action_about:	            
	        	Intent intent = new Intent(this, CC_About.class);
	        	startActivity(intent);	            
	            return true;
	        case R.id.action_exit:
	        	// Sets the shared flag that onResume checks, then closes this screen.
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
		// This runs on every return to the front, including the first onResume after onCreate, so
		// a screen opened after Exit was chosen closes straight away.
		if (AppSession.exitRequested == true)
		{
			finish();
		}
	}
}
