/*
 * Shows a school's message lists for the signed-in user and runs group actions from a long-press
 * menu. loadGroups fills items, the list the adapter displays, with two fixed rows for broadcast
 * and individual messages, followed by one row per stored group of the intent's sid. openItem
 * resets the chosen list's unread count and opens a message screen. Leave, retire and passcode
 * regeneration each broadcast a request, poll a static AppSession ack flag on the reply looper,
 * and report success, failure or timeout in an alert posted to the UI thread.
 */
package com.calnodex.classconnect;

import static com.calnodex.classconnect.LogConfig.Module.MOD_GROUP;
import static com.calnodex.classconnect.LogConfig.Module.MOD_MGMT;
import static com.calnodex.classconnect.LogConfig.Module.MOD_MSG_LIST;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/*
 * Notes: <br>
 * a. AppSession is a singleton with global application data <br>
 * b. DataStore is also a singleton with application meta data <br>
 */

public class CC_Mgmt extends AppCompatActivity {

	ListView listView;
	/**
	 * Backing list for the adapter. Context-menu positions index straight into it, so rows must
	 * stay in the order loadGroups adds them.
	 */
	public ArrayList<GroupItem3> items = new ArrayList<GroupItem3>();	
	/**
	 * Holds the id loadGroups assigned last: the last stored group's id, or MyIndvMsgs when the
	 * school has no groups. The three buttons pass this value as gid.
	 */
	String groupId;
	/**
	 * Set only when the session user key passes the checks in loadGroups. Otherwise it stays null,
	 * and null is what the buttons and openItem put in the uid extra.
	 */
	String uid;
	String sid;
	/**
	 * connection, database and sid are package-visible because PasscodeClickListener and its
	 * runnables reach them through the activity.
	 */
	AppSession connection;
	GroupListAdapter2 adapter;
	DataStore database;
	String title;
	/**
	 * Set in onCreate and handed to the adapter as its owner.
	 */
	public CC_Mgmt self = null;
	/**
	 * Application context saved by loadGroups. sendRestartConnection sends through it, so
	 * loadGroups must have run first.
	 */
	public Context context;	
	
	/**
	 * Sends a leave request limited to this app's package. The Leave handler then polls
	 * AppSession.groupLeaveAcked and groupLeaveResult for the outcome.
	 */
	private void sendGroupLeave(String sid, String grp)
	{
		Intent intent = new Intent();
		intent.setAction("CC_GroupLeave");
		intent.setPackage(getPackageName());
		intent.putExtra("cc_sid", sid);
		intent.putExtra("cc_gid", grp);
		sendBroadcast(intent);
	}
	
	/**
	 * Package-visible so PasscodeClickListener can call it. prv_pin is the decrypted current
	 * passcode, or empty when none is stored or decryption failed.
	 */
	void sendGroupGenPin(String sid, String grp, String prv_pin)
	{
		Intent intent = new Intent();
		intent.setAction("CC_GroupGenPin");
		intent.setPackage(getPackageName());
		intent.putExtra("cc_sid", sid);
		intent.putExtra("cc_gid", grp);
		intent.putExtra("cc_pin", prv_pin);
		sendBroadcast(intent);
	}	
	
	/**
	 * Same shape as the pin request but with the retire action. old_pin carries the decrypted
	 * current passcode or an empty string.
	 */
	private void sendGroupRetire(String sid, String grp, String old_pin)
	{
		Intent intent = new Intent();
		intent.setAction("CC_GroupRetire");
		intent.setPackage(getPackageName());
		intent.putExtra("cc_sid", sid);
		intent.putExtra("cc_gid", grp);
		intent.putExtra("cc_pin", old_pin);
		sendBroadcast(intent);
	}	
	/**
	 * Goes through the application context that loadGroups stores, so calling it before loadGroups
	 * would fail on a null context.
	 */
	private void sendRestartConnection()
	{
		Intent intent = new Intent();
		intent.setAction("CC_RestartConn");
		context.sendBroadcast(intent);
	}	
	
	// Function to handle the item select
	public void openItem(int grp) {
		Intent itemWindow;
		// grp is a position in items. When the user key was valid, positions 0 and 1 are the fixed
		// broadcast and individual rows.
		GroupItem3 item = items.get(grp);
		String gid = item.getGroupId();
		
		// Each branch first resets the unread counter for the chosen list and then picks the
		// screen. Ids containing MNT open the teacher message list, and other groups open the
		// plain list.
		if (gid == "MyBcastMsgs")
		{
			database.setCounter(sid, "bcast_unrd", 0);
			itemWindow = new Intent(getBaseContext(), CC_Msg_Bcast_List.class);
		}
		else if (gid == "MyIndvMsgs")
		{
			database.setCounter(sid, "ind_unrd", 0);
			itemWindow = new Intent(getBaseContext(), CC_Msg_Indv_List.class);
		}
		else if(gid.contains("MNT"))
		{
			database.updateGroupNewCount(gid, 0);
			itemWindow = new Intent(getBaseContext(), CC_Tch_Msg_List.class);
		}
		else
		{
			database.updateGroupNewCount(gid, 0);			
			itemWindow = new Intent(getBaseContext(), CC_Msg_List.class);
		}
		// Every target screen receives gid, uid and sid under the same keys.
		itemWindow.putExtra("gid", item.getGroupId());
		itemWindow.putExtra("uid", uid);
		itemWindow.putExtra("sid", sid);
		startActivity(itemWindow);
	}

	public void loadGroups()
	{
		String userKey;
		String threadsLabel;

		// Re-reads sid and re-initialises the session on every call, then appends to items without
		// clearing it, so callers must clear items first or rows double.
		sid = getIntent().getStringExtra("sid");
		context = getApplicationContext();
		connection = AppSession.getInstance();
		connection.initData(this);		
		connection.flushPending();
		database = DataStore.getInstance(context);
		// title is set here and read by onCreate, so setTitle must come after this call.
		title = database.getSchool(sid).getSchoolName(); 
		userKey = connection.getUserKey();
		// A null key, "0" or "CCTMPUID00" leaves items empty of new rows and uid unchanged. Only a
		// warning is logged.
		if ((userKey != null) && (!userKey.equals("0")) && (!userKey.equals("CCTMPUID00"))) {
			uid = userKey;
			
			groupId = "MyBcastMsgs";
			GroupItem3 ma = new GroupItem3();
			ma.setName("Broadcast Messages");
			ma.setGroupId(groupId);
			// The fixed rows get an empty unread label and no total label; only stored groups get
			// both counts.
			ma.setUnreadCount("");
			ma.tag = sid;
			items.add(ma);
			groupId = "MyIndvMsgs";
			GroupItem3 mi = new GroupItem3();
			mi.setName("Messages to Staff/Parents");
			mi.setGroupId(groupId);
			mi.setUnreadCount("");
			mi.tag = sid;
			items.add(mi);
			ArrayList<GroupRecord> rgroups = database.getAllGroups(sid);
			int numGroups = rgroups.size();
			
			LogConfig.info(MOD_MGMT, "CC_Mgmt",
					"UID is " + userKey + " and num groups is " + numGroups);			
			
			for (int i = 0; i < rgroups.size(); i++) {
				String name = rgroups.get(i).getTitle();
				groupId = rgroups.get(i).getId();
				int tcnt = rgroups.get(i).threadCount;
				int ucnt = rgroups.get(i).unreadCount;
				// Counts become display strings here. For example, threadCount 4 and unreadCount 2
				// give "Threads: 4" and "Unread: 2".
				threadsLabel = "Threads: " + Integer.toString(tcnt);
				String unreadLabel = "Unread: " + Integer.toString(ucnt);
				GroupItem3 m = new GroupItem3();
				
				m.setName(name);
				m.setGroupId(groupId);
				m.setTotalCount(threadsLabel);
				m.setUnreadCount(unreadLabel);
				// Every row's tag is the school id.
				m.tag = sid;
				items.add(m);
			}
		} else {
			LogConfig.warning(MOD_MGMT, "CC_Mgmt",
					"UID is not yet initialized and is 0");
		}
	}

	/**
	 * Dispatches on the menu item's title text, so these strings must match the ones added in
	 * onCreateContextMenu. Regenerate returns true early, the other handled titles reach the final
	 * return true, and any other title returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		final AlertDialog alertDialog;
		AlertDialog.Builder builder;
		if (item.getTitle() == "Delete Group and Messages") {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			// index and objModel are captured now because the Yes handler runs only after the user
			// answers the dialog.
			final int index = info.position; 
			final GroupItem3 objModel = items.get(index);
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure, You want to delete the group and all associated messages ?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// delete group
					String g_id = objModel.getGroupId();
					// The stored group and its messages are deleted first, then the local row, and
					// then the adapter is told, so the list redraws without a full reload.
					database.deleteGroupAndMessages(g_id);
					items.remove(index);
					adapter.notifyDataSetChanged();				
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {                    
				public void onClick(DialogInterface dialog,
						int which) {
					return;
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		} else if (item.getTitle() == "About Group") {
			// group specific activity - get owner first name and last name
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			int index = info.position; 
			
			String g_id = items.get(index).getGroupId();			
			// The text is built from the stored record: the name, then the owner's name when an
			// owner is set, then the passcode only when the current user is the owner.
			GroupRecord rec = database.getGroup(g_id);
			String owner = rec.owner;			
			String txt = rec.getName();
			
			if (!owner.isEmpty()) {
				txt = txt + "\n" + "Owner: " + rec.getOwnerFirstName() + " " + rec.getOwnerLastName();
			}
			
			if (owner.equals(connection.getUserKey()))
			{
				String enc_pin = rec.getPasscode();
				String rpin = "";
				
				// With no stored passcode or a decrypt failure, rpin stays empty and the dialog
				// shows a blank Passcode line.
				if ((enc_pin != null) && (!enc_pin.trim().isEmpty())) {
					
					try {
						rpin = connection.decryptString(connection.getUserKey(), enc_pin);
					} catch (Exception e) {
						LogConfig.error(MOD_MSG_LIST, "CC_Mgmt",
								"Decrypt Exception");				
					}	            	
				}		
				// So owner can see existing PIN
				txt = txt + "\n" + "Passcode: " + rpin;
			}
			
			AlertDialog.Builder pin_builder = new AlertDialog.Builder(this);
			pin_builder.setMessage(txt);
			pin_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					return;
				}
			});
			alertDialog = pin_builder.create();
			alertDialog.show();			
		} else if (item.getTitle() == "Leave Group") {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			int index = info.position; 
			String g_id = items.get(index).getGroupId();			
			final String grp = g_id;			
			GroupRecord rec = database.getGroup(g_id);	
			
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure, You want to leave the group ?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// leave group
					AppSession.groupLeaveAcked = false;
					AppSession.groupLeaveResult = 1;
					// Send message to server
		    		sendGroupLeave(sid, grp);
		    		
		    		// The toast is shown here on the UI thread, before the wait starts on the
		    		// reply looper.
		    		Toast.makeText(CC_Mgmt.this, "Please wait while we check with server",
		    				Toast.LENGTH_LONG).show();
		    		
		    		// Check for the ACK after a delay
		    		Handler handle = new Handler(AppSession.replyLooper());
		    		handle.postDelayed(new Runnable() {
		    			public void run() {
		    				int w = 0;
		    				// Timing: the first check comes 3 s after the tap, then up to three
		    				// 3-second sleeps while no ack arrives. The request counts as
		    				// unanswered about 12 s after the tap, and an ack that lands during
		    				// the last sleep is still seen by the check below.
		    				while ((AppSession.groupLeaveAcked != true) && (w < 3)) {
		    					w++;
		    					try {
			                		LogConfig.info(MOD_GROUP, "CC_Mgmt", "Waiting for group leave ack");
		    						Thread.sleep(3000);
		    					} catch (InterruptedException e) {
		    						e.printStackTrace();
		    					}
		    				}

		    				// An ack with a non-zero result means the server
		    				// replied but the leave did not succeed.
		    				if (AppSession.groupLeaveAcked)
		    				{
		    					if (AppSession.groupLeaveResult == 0)
		    					{
		    						CC_Mgmt.this.runOnUiThread(new Runnable() {
		    							public void run() {		
		        	        				// A successful leave sends the connection restart
		        	        				// broadcast before the confirmation appears.
		        	        				sendRestartConnection();
			                				LogConfig.info(MOD_GROUP, "CC_Mgmt", "Group Left");

			                			    AlertDialog.Builder builder = new AlertDialog.Builder(CC_Mgmt.this);
			                			    builder.setMessage("You request has been registered. The change will take effect within the next few minutes.");
			                			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                			        public void onClick(DialogInterface dialog,
			                			                int which) {
			                			            return;
			                			        }
			                			    });
			                			    AlertDialog alertDialog = builder.create();
			                			    alertDialog.show();
		    							}
		    						});	
		    					}
		    					else
		    					{
		    						CC_Mgmt.this.runOnUiThread(new Runnable() 
		    						{
		    							public void run() {
		        	        				LogConfig.info(MOD_GROUP, "CC_Mgmt", "Group Leave failed");
			                			    AlertDialog.Builder builder = new AlertDialog.Builder(CC_Mgmt.this);
			                			    builder.setMessage("Failed to leave group.");
			                			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                			        public void onClick(DialogInterface dialog,
			                			                int which) {
			                			            return;
			                			        }
			                			    });
			                			    AlertDialog alertDialog = builder.create();
			                			    alertDialog.show();
		    							};
		    						});
		    						
		    					}
		    				}
		    				else
		    				{
		    					CC_Mgmt.this.runOnUiThread(new Runnable() {
		    						public void run() {	    						
		    							LogConfig.info(MOD_GROUP, "CC_Mgmt", "Server not responding");			                			    
		    							AlertDialog.Builder builder = new AlertDialog.Builder(CC_Mgmt.this);
		    							builder.setMessage("Server not responding. Please retry after some time");
		    							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    								public void onClick(DialogInterface dialog,
		    										int which) {
		    									return;
		    								}
		    							});
		    							AlertDialog alertDialog = builder.create();
		    							alertDialog.show();
		    						}
		    					});	
		    				}		    		    				
		    			}
		    		}, 3000);		    		    					    					    		    	    										
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {                    
				public void onClick(DialogInterface dialog,
						int which) {
					return;
				}
			});
			alertDialog = builder.create();
			alertDialog.show();					
			
		} else if (item.getTitle() == "Retire Group") {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			int index = info.position; 
			String g_id = items.get(index).getGroupId();			
			final String grp = g_id;
			GroupRecord rec = database.getGroup(g_id);
			// enc_pin is read when the menu item is chosen and decrypted only after the user taps
			// Yes.
			final String enc_pin = rec.getPasscode();

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure, You want to close/retire the group ?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// retire group
					String cur_pin = "";
					
					// Reset before sending, so only this request's reply is seen; a result of 0 marks
					// success.
					AppSession.groupRetireAcked = false;
					AppSession.groupRetireResult = 1;

	            	// If no passcode is stored or decryption throws, cur_pin stays empty and the
	            	// retire request is still sent.
	            	if ((enc_pin != null) && (!enc_pin.trim().isEmpty())) {
	            	    // decrypt the pin  
		            	try {
		            		cur_pin = connection.decryptString(connection.getUserKey(), enc_pin);
		            	} catch (Exception e) {
			                LogConfig.error(MOD_MSG_LIST, "CC_Mgmt",
			                		"Decrypt Exception");				
		            	}	            	            			
	            	}

					// Send message to server
		    		sendGroupRetire(sid, grp, cur_pin);
		    		
		    		Toast.makeText(CC_Mgmt.this, "Please wait while we check with server",
		    				Toast.LENGTH_LONG).show();
		    		
		    		// Check for the ACK after a delay
		    		Handler handle = new Handler(AppSession.replyLooper());
		    		// Same wait as for leave: the first check comes after 3 s, then up to three
		    		// more 3-second polls of groupRetireAcked, and then success, failure or
		    		// timeout is shown on the UI thread.
		    		handle.postDelayed(new Runnable() {
		    			public void run() {
		    				int w = 0;
		    				while ((AppSession.groupRetireAcked != true) && (w < 3)) {
		    					w++;
		    					try {
			                		LogConfig.info(MOD_GROUP, "CC_Mgmt", "Waiting for group retire ack");
		    						Thread.sleep(3000);
		    					} catch (InterruptedException e) {
		    						e.printStackTrace();
		    					}
		    				}

		    				if (AppSession.groupRetireAcked)
		    				{
		    					if (AppSession.groupRetireResult == 0)
		    					{
		    						CC_Mgmt.this.runOnUiThread(new Runnable() {
		    							public void run() {		
		        	        				sendRestartConnection();
			                				LogConfig.info(MOD_GROUP, "CC_Mgmt", "Group retired/closed");

			                			    AlertDialog.Builder builder = new AlertDialog.Builder(CC_Mgmt.this);
			                			    builder.setMessage("You request has been registered. The group will be retired/closed within the next few minutes.");
			                			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                			        public void onClick(DialogInterface dialog,
			                			                int which) {
			                			            return;
			                			        }
			                			    });
			                			    AlertDialog alertDialog = builder.create();
			                			    alertDialog.show();
		    							}});
		    					}
		    					else
		    					{
		    						CC_Mgmt.this.runOnUiThread(new Runnable() 
		    						{
		    							public void run() {
		        	        				LogConfig.info(MOD_GROUP, "CC_Mgmt", "Group retire failed");
			                			    AlertDialog.Builder builder = new AlertDialog.Builder(CC_Mgmt.this);
			                			    builder.setMessage("Failed to retire/close group.");
			                			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                			        public void onClick(DialogInterface dialog,
			                			                int which) {
			                			            return;
			                			        }
			                			    });
			                			    AlertDialog alertDialog = builder.create();
			                			    alertDialog.show();
		    							}
		    						});		    						
		    					}
		    				}
		    				else
		    				{
		    					CC_Mgmt.this.runOnUiThread(new Runnable() {
		    						public void run() {	    						
		    							LogConfig.info(MOD_GROUP, "CC_Mgmt", "Server not responding");			                			    
		    							AlertDialog.Builder builder = new AlertDialog.Builder(CC_Mgmt.this);
		    							builder.setMessage("Server not responding. Please retry after some time");
		    							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    								public void onClick(DialogInterface dialog,
		    										int which) {
		    									return;
		    								}
		    							});
		    							AlertDialog alertDialog = builder.create();
		    							alertDialog.show();
		    						}
		    					});	
		    				}		    		    				
		    			}
		    		}, 3000);
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {                    
				public void onClick(DialogInterface dialog,
						int which) {
					return;
				}
			});
			alertDialog = builder.create();
			alertDialog.show();										
		}
		else if (item.getTitle() == "Regenerate Passcode") {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
			int index = info.position; 
			final String g_id = items.get(index).getGroupId();			
            
            // The stored, still encrypted passcode and the group id go to PasscodeClickListener,
            // which decrypts, sends and waits for the reply after this method has returned.
            final GroupRecord rec = database.getGroup(g_id);
            final String enc_pin = rec.getPasscode();
            
            builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure, You want to generate a new passcode for this group ?");
            builder.setPositiveButton("Yes",  new PasscodeClickListener(this, enc_pin, g_id));
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {                    
            	public void onClick(DialogInterface dialog,
            			int which) {
            		return;
            	}
            });
            alertDialog = builder.create();
            alertDialog.show();           
            
			return true;
        } else {
			return false;
		}
		
		return true;		
	}	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc__mgmt);
		// self must be set before the adapter is built below.
		self = this;
		
		ActionBar ab = this.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);		

		// Must run before setTitle and before the adapter is created, since it supplies title,
		// connection, database and the rows.
		loadGroups();				

		setTitle("  " + title);
        
		//Setting icon to app title
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_gim_ab);
		actionBar.setDisplayUseLogoEnabled(true);		
		actionBar.setDisplayShowHomeEnabled(true);
	
		Resources res =getResources();
		
		listView = (ListView) findViewById(R.id.mgmt_list);
		adapter = new GroupListAdapter2(self, items, res);
		listView.setAdapter(adapter);

		// Action for broadcasting to groups
		Button bbutton = (Button) findViewById(R.id.mgmt_bcast_btn);
		// All three buttons pass uid, sid and the groupId field. Only the first two also pass task
		// "msg".
		bbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sync = new Intent(getBaseContext(), CC_Group_Select.class);
				sync.putExtra("uid", uid);			
				sync.putExtra("sid", sid);
				sync.putExtra("gid", groupId);
				sync.putExtra("task", "msg");
				startActivity(sync);
			}
		});
		
		// Action for sending messages to staff and parents
		Button ibutton = (Button) findViewById(R.id.mgmt_ind_btn);
		ibutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sync = new Intent(getBaseContext(), CC_Ind_Group_Select.class);
				sync.putExtra("uid", uid);			
				sync.putExtra("sid", sid);
				sync.putExtra("gid", groupId);
				sync.putExtra("task", "msg");
				startActivity(sync);
			}
		});		
		
		Button tbutton = (Button) findViewById(R.id.mgmt_tch_btn);
		tbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sync = new Intent(getBaseContext(), CC_Tch_Group_Select.class);
				sync.putExtra("uid", uid);			
				sync.putExtra("sid", sid);
				sync.putExtra("gid", groupId);
				startActivity(sync);
			}
		});		
		
		// Long-pressing a row opens the menu built by onCreateContextMenu.
		registerForContextMenu(listView);
        // onResume calls this again right after onCreate, so counters are reset twice on first
        // launch.
        connection.resetCounters(sid);
	}
	
	/**
	 * Builds the long-press menu from the row's GroupRecord. When bit 0x4000 of flags is set, only
	 * deletion is offered. Otherwise owners get Retire Group and Regenerate Passcode and other
	 * users get Leave Group. About Group is added for every row that reaches the record lookup.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");	
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        int index = info.position; 

		String gid = items.get(index).getGroupId();
		if ((gid != "MyBcastMsgs") && (gid != "MyIndvMsgs") ) {
			String owner;
			GroupRecord rec = database.getGroup(gid);

			int flags = rec.flags;
		
			owner = rec.getOwner();

			if ((flags & 0x4000) == 0x4000) {

				menu.add(0, v.getId(), 0, "Delete Group and Messages");
			} else {	
				// Ownership is decided by comparing the record's owner with the current session
				// user key.
				if (owner.equals(connection.getUserKey()))
				{
					menu.add(0, v.getId(), 0, "Retire Group");
					menu.add(0, v.getId(), 0, "Regenerate Passcode");					
				}
				else
				{
					menu.add(0, v.getId(), 0, "Leave Group");					
				}
			}
			
            menu.add(0, v.getId(), 0, "About Group");
		}        
    }	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__mgmt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {

		case R.id.action_about:
			Intent show_about = new Intent(this, CC_About.class);
			startActivity(show_about);

			return true;

		case R.id.action_exit:

			// The static flag outlives this activity. This screen's onResume finishes when it
			// finds the flag set.
			AppSession.exitRequested = true;
			finish();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * onResume also runs right after onCreate, so groups load twice on first launch. Clearing
	 * items first keeps rows from doubling, and the same list object is refilled so the adapter
	 * stays bound to it.
	 */
	@Override
	public void onResume() {
		super.onResume();
        connection.resetCounters(sid);
		// Once exit was requested the screen closes instead of reloading.
		if (AppSession.exitRequested == true) {
			finish();
		} else {		
            items.clear();
			listView.invalidate();
			loadGroups();  
            adapter.notifyDataSetChanged();			
		}
	}	
}
