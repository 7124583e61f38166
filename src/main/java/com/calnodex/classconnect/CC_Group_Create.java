/*
 * Lets the user name and describe a new group for the school whose id arrives in the "sid" extra,
 * broadcasts the request, and then polls shared AppSession flags for the reply. onCreate clears
 * groupCreateAcked and groupCreatePasscode before anything can be sent, so a reply left over from
 * an earlier attempt is not read as this one's. The Done handler sends the request and schedules a
 * check on the AppSession reply looper. That check waits for the acknowledgment, then goes back to
 * the UI thread to show one of three dialogs, and each dialog finishes the screen when dismissed.
 * Choosing Exit from the menu sets AppSession.exitRequested, which onResume acts on.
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
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CC_Group_Create extends AppCompatActivity 
{		
	/**
	 * Create Group Activity 
	 */	
	AppSession appState;
	/**
	 * Set to this activity in onCreate; restartConnection and the empty-field toast both use it,
	 * so neither may run before onCreate has assigned it.
	 */
	public Context context;
	
	// School id passed in by the caller
	String groupSid = "";	
	/**
	 * The request goes out as a broadcast with action "CC_GroupCreate" and extras cc_sid, cc_gname
	 * and cc_gdesc. This screen reads the outcome from AppSession.groupCreateAcked and
	 * AppSession.groupCreatePasscode.
	 */
	private void sendCreateGroup(String sid, String title, String desc)
	{
		Intent intent = new Intent();
    	intent.setAction("CC_GroupCreate");
    	intent.putExtra("cc_sid", sid);
    	intent.putExtra("cc_gname", title);
    	intent.putExtra("cc_gdesc", desc);
        sendBroadcast(intent);
	}
	/**
	 * Broadcasts the "CC_RestartConn" action. It is sent only after a successful create, from the
	 * UI-thread runnable, before the success dialog appears.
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

		setContentView(R.layout.activity_cc__group_create);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setTitle("  Create Group");
		// Cleared before any request goes out, because the poll below takes groupCreateAcked true
		// as a reply; a stale true from an earlier create would end the wait at once.
		AppSession.groupCreateAcked = false;
		AppSession.groupCreatePasscode = "";
		this.context = this;		

		DataStore.getInstance(this);

		//Get school id as the input
		Intent intent = getIntent();
		// getStringExtra returns null when the caller sent no "sid"; the value is passed to the
		// broadcast unchanged.
		groupSid = intent.getStringExtra("sid");
		
		appState = AppSession.getInstance();
		appState.initData(this);
		
		final ActionBar actionBar = getSupportActionBar();

        actionBar.setLogo(R.drawable.logo_gim_ab);
        
		actionBar.setDisplayUseLogoEnabled(true);
         
        actionBar.setDisplayShowHomeEnabled(true);
		
       
		// setting onclick event listener for the buttons
		
        final EditText groupNameField = (EditText)findViewById(R.id.egn);
		final EditText descField = (EditText)findViewById(R.id.egdesc);
		
		// The description takes multi-line text with sentence capitalisation, and the scrolling
		// movement method lets long text scroll inside the field.
		descField.setInputType(android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_CLASS_TEXT);
		descField.setMovementMethod(new ScrollingMovementMethod());
		
		final Button btnDone = (Button) findViewById(R.id.gc_done_btn);
        btnDone.setOnClickListener(new View.OnClickListener() 
        {         	
            @Override
            public void onClick(View v) 
            {             	
            	String description = descField.getText().toString();
				// matches("") is true only for an empty string, so a field holding only spaces
				// passes this check. Both the name and the description must be non-empty before
				// anything is sent.
				if (description.matches("") || groupNameField.getText().toString().matches(""))
        		{
        			Toast.makeText(context, "Please enter all the information", Toast.LENGTH_LONG).show();            			
        		}
				else
				{
					
					sendCreateGroup(groupSid, groupNameField.getText().toString(), descField.getText().toString());
					Toast.makeText(CC_Group_Create.this, "Please wait while we check with server", Toast.LENGTH_LONG).show();					
							
					// The check runs on the looper from AppSession.replyLooper() rather than in
					// this click handler, and every dialog below is handed back to the UI thread
					// through runOnUiThread.
					Handler h = new Handler(AppSession.replyLooper());						
					h.postDelayed(new Runnable() 
					{
					    public void run() 
					    {
					    	// Timing: the first test of the flag comes 3000 ms after the post, and
					    	// each pass of the loop sleeps another 3000 ms, at most three passes.
					    	// The last test therefore happens about 12 seconds after Done is
					    	// pressed. An interrupted sleep is only printed and still counts as
					    	// one try.
					    	int retryCount = 0;
					    	// Wait up to three times for the server to acknowledge the group creation
					    	while ((AppSession.groupCreateAcked == false) && (retryCount < 3))
				    		{					    							    		
					    			retryCount++;
					    			try {
					    					LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Create", "Waiting for group create ack");
											Thread.sleep (3000); 
									} catch (InterruptedException e) 
									{
										e.printStackTrace();
									}
				    		}
			    		
					    	// There are three outcomes. An ack with a non-empty passcode is a
					    	// success, an ack with an empty passcode is a failed create, and no
					    	// ack within the wait is reported as the server not responding.
					    	if (AppSession.groupCreateAcked == true)
					    	{
						    	if (AppSession.groupCreatePasscode.isEmpty() == false)
						    	{
							        runOnUiThread(new Runnable() {
							        	@Override
							        	public void run() 
							        	{
							    			LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Create", "Group Created");
							    			// The passcode is read on the UI thread just before
							    			// the dialog is built, and it is placed in the message
							    			// so the user can share it.
							    			String passcode = AppSession.groupCreatePasscode;
											restartConnection();
											AlertDialog.Builder build = new AlertDialog.Builder(CC_Group_Create.this);													
											build.setMessage("Group creation successful. You should be able to see the change within the next few minutes. The passcode for the group is " +
													passcode + ". Please share this with anyone whom you want to be part of this group. The passcode can also be viewed by long-pressing on the group and selecting the About menu item.");
											build.setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
			
													// Dismissing the dialog finishes this screen. The
													// same applies in the failure and no-response
													// branches.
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
							    			LogConfig.debug (LogConfig.Module.MOD_GROUP, "CC_Group_Create", "Group Creation failed");
											AlertDialog.Builder build = new AlertDialog.Builder(CC_Group_Create.this);													
											build.setMessage("Group creation failed.");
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
						        runOnUiThread(new Runnable() {
						        	@Override
						        	public void run() 
						        	{
						    			LogConfig.debug (LogConfig.Module.MOD_SMS, "CC_Group_Create", "Server not responding");
										AlertDialog.Builder build = new AlertDialog.Builder(CC_Group_Create.this);													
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
        
        final Button btnCancel = (Button) findViewById(R.id.gc_cancel_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {         	
            @Override
            public void onClick(View v) 
            {
            	// Cancel uses the same path as Back, which finishes the screen without sending
            	// anything.
            	onBackPressed();
            }
        });        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__group_create, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        // About opens CC_About on top of this screen, and this screen stays on the stack
	        // underneath it.
	        case R.id.action_about:	            
	        	Intent intent = new Intent(this, CC_About.class);
	        	startActivity(intent);	            
	            return true;
	        case R.id.action_exit:
	        	// Every screen shown here finishes in onResume while exitRequested is true, so Exit
	        	// closes each of them as it comes back to the front.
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
		// exitRequested is never reset here, so this screen cannot stay open once Exit has been
		// chosen.
		if (AppSession.exitRequested == true)
		{
			finish();
		}
	}
}
