/*
 * Shows the top-level message threads of one group, named by the "gid" extra, and lets the user
 * post text, camera pictures or file attachments to it. loadItems fills the shared items list from
 * DataStore ten threads at a time, decrypting each body with its message id. The scroll listener
 * inserts older pages above the current rows through loadMoreItems, and every change to items is
 * followed by notifyDataSetChanged on ThreadAdapter. Two broadcast receivers, registered in
 * onCreate and removed in onDestroy, append rows for new messages of this group. Sending stores a
 * MessageRecord, raises the group's thread count and broadcasts it onward; a picked attachment
 * waits in attachPath or driveUri, which survive recreation, until the next send.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import static com.calnodex.classconnect.LogConfig.Module.MOD_MSG_INDV_RESP;
import static com.calnodex.classconnect.LogConfig.Module.MOD_MSG_LIST;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity hands itself to ThreadAdapter and keeps every shown row in items, which onResume
 * clears and rebuilds from DataStore each time the screen comes back.
 */
public class CC_Msg_List extends AppCompatActivity {
	/**
	 * Set to this in onCreate before the adapter is built from it; null until then.
	 */
	public CC_Msg_List instance = null;
	/**
	 * Rows in display order, with older pages at the top: loadItems and the receivers append, and
	 * loadMoreItems inserts at the front. The list may hold one row whose message id is "ads",
	 * which has no MessageRecord behind it.
	 */
	public ArrayList<ListItem> items = new ArrayList<ListItem>();
	// 1 for manager groups, 0 otherwise
	int groupType = 0;
	ListView listView;
    ThreadAdapter adapter;
    /**
     * True while a page load runs; the scroll listener sets it and loadMoreItems clears it at its
     * end, so two loads cannot overlap.
     */
    boolean loadingMore = false;
    /**
     * The camera button is offered only when this is true and cameraCount is not zero; both are
     * set in onCreate's writable branch and read again after each send and in onResume.
     */
    boolean hasCamera = false;
    int     cameraCount = 0;
    /**
     * Group whose threads are listed, read from the "gid" extra by loadItems.
     */
    String  groupId;
    GroupRecord  group;
	DataStore database;
	public  Context appContext;
	ImageButton cameraButton, sendButton, attachButton;
	Spinner targetSpinner;
	CheckBox selectCheckBox;
	TextView checkMsgView;
	/**
	 * Request code for the document picker started by the attach button; onActivityResult acts
	 * only on this code.
	 */
	int attachRequestCode = 1365;
	/**
	 * Set when the first visible row reaches 2 and cleared once it leaves, so one page is fetched
	 * per arrival at that row instead of on every scroll callback.
	 */
	boolean fetchPending = false;
	/**
	 * Set in onCreate when posting is barred; onResume then leaves the compose buttons untouched.
	 */
	boolean readOnly = false;
	AppSession cryptoHelper;
	/**
	 * School type from AppSession.getSchoolType: only 30 allows composing, and 10 and 15 keep
	 * threads from opening their responses.
	 */
	int     threadType = 30;
	/**
	 * Title of the delete entry in the context menu; onContextItemSelected compares against this
	 * same field, so a change made in onCreate applies to both.
	 */
	String  deleteLabel = "Delete Message Thread";
	/**
	 * parentGid is null for groups whose id contains "MNT" and the group's parent otherwise;
	 * targetGid is where new posts go, fixed to groupId or chosen by the spinner.
	 */
	String  parentGid, targetGid, schoolId;
	/**
	 * Local file picked through the attach button, waiting for the next send; null when none is
	 * pending.
	 */
	private String attachPath = null;
	/**
	 * Document picked from Google Drive, waiting for the next send; null when none is pending.
	 * Both attachment fields are written to the saved state in onSaveInstanceState.
	 */
	private Uri    driveUri = null;

	/**
	 * Appends a row for a picture message of this group announced on "CC_FromPictureToActivity".
	 * Unlike messageReceiver, the row body is attachmentName as stored, with no decryption.
	 */
	private BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String bmsgid = i.getStringExtra("cc_msgid");
			String bgid = i.getStringExtra("cc_gid");
			
			// Broadcasts for other groups are dropped; a missing "cc_gid" extra gives null, for
			// which equals returns false.
			if(groupId.equals(bgid) == true) {
				MessageRecord msg = database.getMessage(bmsgid);
				
				if(msg != null) {
					// bodyKind and status supply the reply and unread counts shown on the row.
					int rcount = msg.bodyKind;
					int ucount = msg.status;
					String responses =  "Responses: " + Integer.toString(rcount);
					String unread =     "Unread: "    + Integer.toString(ucount);
		        
					long ts = msg.getTimestamp();
					Date d = new Date(ts);
					// The pattern gives two-digit day, month and year, then 24-hour hour and
					// minute, the same format used for every row in this class.
					CharSequence s  = new SimpleDateFormat("dd/MM/yy HH:mm").format(d);
							
					ListItem item = new ListItem();
					item.setMessageId(bmsgid);
					item.setBody(msg.attachmentName);
					item.setResponseText(responses);
					item.setUnreadText(unread);
					item.setTime(s.toString());
					// New rows go at the bottom, and refreshList scrolls to the last row so the
					// arrival is in view.
					items.add(item);
					refreshList();
				} else {
					LogConfig.logWarning(MOD_MSG_LIST, "CC_Msg_List", "For some reason, image msg is still not in DB");
				}
			}         	
		}
	};
	
	/**
	 * Appends a row for a message of this group announced on "CC_ThrToActivity"; the record has to
	 * be in DataStore already, or only a warning is logged.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String bmsgid = i.getStringExtra("bmsgid");
			i.getStringExtra("bruid");
			String bgid = i.getStringExtra("bgid");
			
			if(groupId.equals(bgid) == true) {
				MessageRecord msg = database.getMessage(bmsgid);
				
				if(msg != null) {
					int rcount = msg.bodyKind;
					int ucount = msg.status;
					String responses =  "Responses: " + Integer.toString(rcount);
					String unread =     "Unread: "    + Integer.toString(ucount);
		        
					long ts = msg.getTimestamp();
					Date d = new Date(ts);
					CharSequence s  = new SimpleDateFormat("dd/MM/yy HH:mm").format(d);
							
					ListItem item = new ListItem();
					item.setMessageId(bmsgid);
					// Default body, kept when the record's size is above 1 or its attachmentName
					// is blank, the same rule loadItems applies.
					String contents = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";

					// Only records of size 1 or less with a non-blank attachmentName are
					// decrypted, with the message id passed as the first argument.
					if(msg.getSize() <= 1 && (msg.attachmentName != null) && (!msg.attachmentName.trim().isEmpty())) {
						 try {
						       contents = AppSession.decryptString(bmsgid, msg.attachmentName);
						    } catch(Exception e) {
						       LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Decrypt Exception");
						       // A body that fails to decrypt adds no row here, whereas loadItems
						       // would show the update prompt for it.
						       return;
						    }
					  }  
					item.setBody(contents);
					item.setResponseText(responses);
					item.setUnreadText(unread);
					item.setTime(s.toString());
					items.add(item);
					refreshList();
				} else {
					LogConfig.logWarning(MOD_MSG_LIST, "CC_Msg_List", "For some reason, msg is still not in DB");
				}
			}         	
		}
	};
	
     @Override
      protected void onCreate(Bundle savedInstanceState) {
           // Steps run in a fixed order: restore the attachment fields, register the receivers,
           // build the adapter, load the first page, then set up the compose controls.
           super.onCreate(savedInstanceState);
           setContentView(R.layout.activity_cc__msg__list);
           // Brings back an attachment picked before the activity was recreated;
           // onRestoreInstanceState reads the same two keys again later.
           if(savedInstanceState != null) {
        	   attachPath = savedInstanceState.getString("attFilePath");
        	   driveUri   = savedInstanceState.getParcelable("driveURL");
           }
                     
           ActionBar actionBar = getSupportActionBar();
           actionBar.setDisplayHomeAsUpEnabled(false);
                                         
          instance = this;
          // Permits every operation on the main thread, so the DataStore, file and decryption work
          // done in these UI handlers is not reported by StrictMode.
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);                 
      
          // Both receivers are registered here and unregistered in onDestroy, so they live as long
          // as the activity does.
          if(messageReceiver != null) {
	          IntentFilter intentFilter = new IntentFilter("CC_ThrToActivity");
	          registerReceiver(messageReceiver, intentFilter);
          }   
          if(pictureReceiver != null) {
	          IntentFilter intentFilter = new IntentFilter("CC_FromPictureToActivity");
	          registerReceiver(pictureReceiver, intentFilter);
          }
          appContext = getApplicationContext();
          // database has to be set before loadItems and before any broadcast can arrive, since
          // both receivers and loadItems read it.
          database = DataStore.getInstance(appContext);
           
          Resources res = getResources();

          listView = (ListView) findViewById(R.id.msg_thr_list);      
          // The adapter is built over the items list this class edits; each edit below is followed
          // by notifyDataSetChanged.
          adapter = new ThreadAdapter(instance, items, res);
          listView.setAdapter(adapter);
          // loadItems has to run before the code below, because it assigns cryptoHelper, groupId,
          // group and schoolId, which the rest of onCreate reads.
          loadItems();
          
        // Trigger for loading older threads when the user scrolls toward the top.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    	                        	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Leaving row 2 re-arms the trigger, so scrolling away and back fetches the next
				// page.
				if(fetchPending == true && firstVisibleItem != 2) {
					fetchPending = false;
				}
				// Reaching row 2 loads the next page of ten threads, using the current row count
				// less the ad row, which is no stored thread, as the offset. loadingMore blocks
				// overlapping loads until loadMoreItems returns.
				if(firstVisibleItem == 2 && totalItemCount != 0) {
					if(fetchPending == false) {
						fetchPending = true;
						if(!loadingMore) {
							loadingMore = true;
							// For example, 11 rows of which one is the ad row give offset 10, so
							// the next query starts after the ten threads already shown.
							int offset = totalItemCount;
							for (ListItem item : items)
								if ("ads".equals(item.getMessageId())) offset--;
							loadMoreItems(offset);
						}
					}
				}	
			}
		});
       
          Intent intent = getIntent();        
          // iid is the same "gid" extra that loadItems read into groupId.
          String iid = intent.getStringExtra("gid");
          // This local group hides the field that loadItems set. The read-only test and the
          // parentGid test below read this local, while the spinner listener reads the field.
          GroupRecord group = database.getGroup(iid);
          
          // threadType decides posting rights just below and in onResume, and whether rows open
          // their responses.
          threadType = cryptoHelper.getSchoolType(schoolId);
          
          // Type 10 names the delete entry "Delete Message"; every other type keeps the thread
          // wording.
          if(threadType == 10) {
        	  deleteLabel = "Delete Message";
          }
          
         // Posting is blocked when bit 0x4000 of the group flags is set or the school type is not
         // 30; a type-15 school with group flags 0 is still read-only.
         if(((group.getFlags() & 0x4000) == 0x4000) ||
            (threadType != 30)) {
         	 // The read-only layout hides every compose control and attaches no listeners, so none
         	 // of the send paths below can run.
         	 readOnly = true;
              final EditText msgField = (EditText) findViewById(R.id.msg_thr_new);
              cameraButton = (ImageButton) findViewById(R.id.msg_thr_cam_button);
              sendButton = (ImageButton) findViewById(R.id.msg_thr_send_button);
              attachButton = (ImageButton) findViewById(R.id.msg_thr_att_button);
              targetSpinner = (Spinner) findViewById(R.id.msg_thr_target);
              selectCheckBox =(CheckBox)findViewById(R.id.chkbox_sel);
              checkMsgView =(TextView)findViewById(R.id.chkbox_msg);
              targetSpinner.setVisibility(View.GONE);
              msgField.setVisibility(View.GONE);
              cameraButton.setVisibility(View.GONE);
              sendButton.setVisibility(View.GONE);
              attachButton.setVisibility(View.GONE);
              selectCheckBox.setVisibility(View.GONE);
              checkMsgView.setVisibility(View.GONE);
          } else {
             // Writable layout: wire up the target spinner, the text field and the camera, attach
             // and send buttons.
             final EditText msgField = (EditText) findViewById(R.id.msg_thr_new);
             cameraButton = (ImageButton) findViewById(R.id.msg_thr_cam_button);
             sendButton = (ImageButton) findViewById(R.id.msg_thr_send_button);
             attachButton = (ImageButton) findViewById(R.id.msg_thr_att_button);
             selectCheckBox =(CheckBox)findViewById(R.id.chkbox_sel);
             // Clears any listener on the checkbox; its state is only read at send time, where a
             // tick adds 256 to the message flag.
             selectCheckBox.setOnCheckedChangeListener(null);
             
            	 targetSpinner = (Spinner) findViewById(R.id.msg_thr_target);
            	 // Type-1 groups and groups without a parent always post to groupId, and the
            	 // target choice is hidden.
            	 if(groupType == 1 || group.parentGid == null || group.parentGid.trim().equals("")) {
            		 targetGid = groupId;
            		 targetSpinner.setVisibility(View.GONE);
            	 } else {
            		 targetSpinner.setOnItemSelectedListener
            		                               (new AdapterView.OnItemSelectedListener(){
            			@Override
            			public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId)
            			{
            				// Position 0 posts to this group and any other position to the parent
            				// group.
            				if(0 == targetSpinner.getSelectedItemPosition())
            				        targetGid = groupId;
            				else
            				    targetGid = CC_Msg_List.this.group.parentGid;
            			}

            			@Override
            			public void onNothingSelected(AdapterView<?> pAdapterView)
            			{
            			}
            		});
            	 }
            	 
            	 // Touching the field switches to text mode with only the send button shown;
            	 // returning false lets the EditText still handle the touch, so it takes focus.
            	 msgField.setOnTouchListener(new View.OnTouchListener() {
                     @Override
                     public boolean onTouch(View v, MotionEvent event) {
                         cameraButton.setVisibility(View.GONE);
                         sendButton.setVisibility(View.VISIBLE);
                         attachButton.setVisibility(View.GONE);
                         return false;
                     }
              });
            	                                
            	 // Both the reported camera count and the system camera feature are needed before
            	 // the camera button replaces the send button.
            	 cameraCount = Camera.getNumberOfCameras();
            	 PackageManager pm = getPackageManager();
                 if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                  	hasCamera = true;
                 }
                 LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "Hascam is " + hasCamera + " and numcams is " + cameraCount);
                 if(hasCamera == true && cameraCount != 0) {
                  	sendButton.setVisibility(View.GONE);
                  	cameraButton.setVisibility(View.VISIBLE); 
                  } else {
                  	cameraButton.setVisibility(View.GONE); 
                  	sendButton.setVisibility(View.VISIBLE); 
                  }
                 attachButton.setVisibility(View.VISIBLE);
                 
                 // findViewById returns the same views stored in the fields above, so these locals
                 // and the fields name the same buttons; the listeners below use the locals.
                 ImageButton attachButton = (ImageButton) findViewById(R.id.msg_thr_att_button);
                                  
            	 attachButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v)
                     {
                     	// Opens the system document picker for any openable file; the chosen Uri
                     	// comes back to onActivityResult under attachRequestCode.
                     	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                     	intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                     	intent.setType("*/*");
                     	startActivityForResult(intent, attachRequestCode);
                     }
                });
                
            	 ImageButton cameraButton = (ImageButton) findViewById(R.id.msg_thr_cam_button);
                 cameraButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                                // Hands picture taking to CC_Picture, passing the target group,
                                // the school and the sender's name.
                                Intent i = new Intent(getBaseContext(), CC_Picture.class);
                                // The flag starts at 16 and becomes 272 (16 | 256) when the
                                // checkbox is ticked; the send button builds it the same way.
                                int bvalue = 16;
                                if(selectCheckBox.isChecked())
                                	bvalue = bvalue | 256;
                              
                                i.putExtra("mygid", groupId);
                                i.putExtra("gid", targetGid);
                                i.putExtra("sid", schoolId);
                                i.putExtra("pmsgid", "");
                                i.putExtra("r_gid", targetGid);
                                i.putExtra("m_gid", "");
                                i.putExtra("r_uid", "");
                                i.putExtra("msgflag", bvalue);
                                i.putExtra("fname", cryptoHelper.getUserName());
                                i.putExtra("mtype", 0);
                                startActivity(i);
                         }
                 });
              
                 ImageButton sendButton = (ImageButton) findViewById(R.id.msg_thr_send_button);
                 sendButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                        	    // Sends what is pending: a Drive file first, else a local file,
                        	    // else the typed text. A picked attachment passes the blank-text
                        	    // test because onActivityResult put "Attached" and the file name
                        	    // into the field.
                        	    final EditText msgField = (EditText) findViewById(R.id.msg_thr_new);
             					String msgText = msgField.getText().toString();	
             					if(msgText != null && !msgText.trim().isEmpty()) {
             						MessageRecord msg = null;
             						int bvalue = 16;
             		                if(selectCheckBox.isChecked())
             		                	bvalue = bvalue | 256;
             						String c_uid  = cryptoHelper.getUserKey();
             						String mid = cryptoHelper.appendTimestamp(c_uid);
             						long   ts  = cryptoHelper.now();
             						// Drive branch: copy the document into local storage, announce
             						// the upload, and store the file's short name as the message's
             						// attachment name.
             						if(driveUri != null) {
             							// getFileInfo gives the display name in label and the byte
             							// count in count, the same fields onActivityResult checks.
             							CountLabel cl = cryptoHelper.getFileInfo(appContext, driveUri);
             							boolean isImage = AppSession.isImageFile(cl.label);
             							Toast.makeText(appContext, "Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show(); 
             							try {
                         					// label is replaced by the full local path, built from
                         					// the original name and a short id derived from the
                         					// timestamp; its last segment becomes the stored name.
                         					cl.label   = AppSession.buildAttachmentPath(isImage, 
                         							                                  cl.label, 
                         						  					                          cryptoHelper.shortTimestampId(ts));
             							Boolean stat = false;
             							// Every attachment adds 0x40 and non-image files also add
             							// 0x200; a ticked checkbox plus a non-image file gives 16
             							// | 256 | 0x40 | 0x200 = 848.
             							bvalue	= bvalue | 0x40;
             							// Images and other files are written by different
             							// AppSession helpers, and only the non-image path adds
             							// 0x200.
             							if(isImage) {
             								stat = cryptoHelper.saveImageFromUri(appContext, driveUri, 90, cl.label.substring(cl.label.lastIndexOf("/") + 1));
             							} else {
             								stat = cryptoHelper.copyUriToFile(appContext, driveUri, cl.label);
             								bvalue	= bvalue | 0x200;
             							}
             							// A failed write stops the send before anything is stored
             							// or broadcast; driveUri stays set and the field still
             							// shows the attachment, so send can be tapped again.
             							if(stat == true) {
             								broadcastFileUpload(schoolId, mid, cl.label);
             								String aname = cl.label.substring(cl.label.lastIndexOf("/") + 1);
             								msg = new MessageRecord(
             	 	                  		    								mid,
             	                      										"",
             	                      										"",
             	                      										aname,
             	                      										c_uid,
             	                      										targetGid,
             	                		 		            					targetGid,
             	                      										"", 
             	                      										"", 
             	                      										schoolId,
             	                      										0,
             	                      										0,
             	                      										cryptoHelper.getUserName(), 
             	                      										null,
             	                      										ts,
             	                      										1,
             	                      										bvalue,
             	                								0
             	                   									   );      
             							} else {
             								LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Drive file Attachment did not go through");
             								return;
             							}
             						} catch(IOException e) {
             							Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show(); 
             							return;
             						}
             							
             						} else if(attachPath != null) {   // LOCAL HARDDISK FILE ATTACHMENT                         								
             							// Local branch: the same steps as the Drive branch,
             							// reading from attachPath; copyFile counts as success only
             							// when it returns more than 0.
             							bvalue	= bvalue | 0x40;
         								boolean isImage = AppSession.isImageFile(attachPath);
         								Boolean stat = false;
         								try {
         									String     nfile   = AppSession.buildAttachmentPath(isImage, attachPath, cryptoHelper.shortTimestampId(ts));
                 							if(isImage) {
                 									stat = cryptoHelper.saveImageFromUri(appContext, Uri.fromFile(new File(attachPath)), 90, nfile.substring(nfile.lastIndexOf("/") + 1));
                 							} else {
                 								int cstat = AppSession.copyFile(attachPath, nfile);
                 								if(cstat > 0) {
                 									stat = true;
                 									bvalue	= bvalue | 0x200;
                 								}
                 							}
                 							
                 							if(stat == true) {
                 								String aname = nfile.substring(nfile.lastIndexOf("/") + 1);
                 								msg = new MessageRecord(
                 	                  		    						mid,
                                                         					"",
                                                         					"",
                                                         					aname,
                                                         					c_uid,
                                                         					targetGid,
            		 		            								targetGid,
                                                         					"", 
                                                         					"", 
                                                         					schoolId,
                                                         					0,
                                                         					0,
                                                         					cryptoHelper.getUserName(), 
                                                         					null,
                                                         					ts,
                                                         					1,
                                                         					bvalue,
            		                								0
                           									   );   
                 								// Here the upload is announced after the record is
                 								// built, in the Drive branch before it; neither
                 								// branch announces anything on failure.
                 								broadcastFileUpload(schoolId, mid, nfile);
                 							} else {
                 								LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Local File Attachment did not go through, either compression or copy file failed");
                 								return;
                 							}
         								} catch(IOException e) {
         									Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show(); 
                 							return;
             								
            							}
             					} else {   // TEXT MSG
                 						try {
                 							// The text is encrypted with the new message id, which
                 							// every reader later passes back to decryptString.
                 							String contents = AppSession.encryptString(mid, msgText);
                 							msg = new MessageRecord(
                 	                  		    					mid,
                                         					   "",
                                         					   contents,
                                         					   "",
                                         					   c_uid,          
                                         					   targetGid,
        		        		        					   targetGid,
                                         					   "", 
                                         					   "", 
                                         					   schoolId,
                                         					   0,
                                         					   0,
                                         					   cryptoHelper.getUserName(), 
                                         					   null,
                                         					   ts,
                                         					   1,
                                         					   bvalue,
            		                     					   0
                           								 );    
                 						} catch(Exception e) {
                 						    // An encryption failure drops the send and leaves the
                 						    // typed text in the field.
                 						    LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Encrypt Exception");
                 						    return;
                 						}         							
             					}
             					// Every branch that fails returns before this point, so msg is
             					// never null when it is stored.
             					database.addMessage(msg);
            						            						
             					// Returns the compose area to its idle state: empty field,
             					// unticked box, attach button shown, and camera or send by the
             					// same rule as onCreate.
             					msgField.setText("");  
             					selectCheckBox.setChecked(false);
             					attachButton.setVisibility(View.VISIBLE);
             					if(hasCamera == true && cameraCount != 0) {
             						sendButton.setVisibility(View.GONE);
             						cameraButton.setVisibility(View.VISIBLE);
             					} else {
             						cameraButton.setVisibility(View.GONE);
             						sendButton.setVisibility(View.VISIBLE);
             					}
             					msgField.clearFocus();
             					InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);                 						
             					// A text send toggles the keyboard; an attachment send instead
             					// clears both attachment fields and restores the text input type
             					// that onActivityResult had set to TYPE_NULL.
             					if((attachPath == null) && (driveUri == null))
             						inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
             					else {
             						attachPath = null;
             						driveUri   = null;
             						msgField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT |
             			                	   InputType.TYPE_TEXT_FLAG_MULTI_LINE);
             						msgField.setMovementMethod(new ScrollingMovementMethod());
             					}
             					overridePendingTransition(0, 0);
             					// Re-reads the group so the stored count goes up by one, for
             					// example 7 becomes 8.
             					GroupRecord pgroup = database.getGroup(groupId);
             					pgroup.threadCount++;
             					database.updateGroupThreads(groupId, pgroup.threadCount);
             					// The broadcast carries schoolId as "cc_sid" and groupId, not
             					// targetGid, as "cc_gid".
             					sendToConnection(mid, schoolId, groupId);
             					// Appends the new thread's row, read back from DataStore.
             					updateDisplay(mid, 1);
             				}
            		}
            	 });
           }

           registerForContextMenu(listView);
      }
      
      /**
       * Appends one row for a stored message and scrolls to it. The body is attachmentName
       * decrypted with the message id, or empty when there is none, and a decrypt failure adds no
       * row.
       */
      public void updateDisplay(String msgid, int index) {
			MessageRecord msg = database.getMessage(msgid);
			
			if(msg != null) {
				int rcount = msg.bodyKind;
				int ucount = msg.status;
				String responses =  "Responses: " + Integer.toString(rcount);
				String unread =     "Unread: "    + Integer.toString(ucount);
        
				long ts = msg.getTimestamp();
				Date d = new Date(ts);
				CharSequence s  = new SimpleDateFormat("dd/MM/yy HH:mm").format(d);
						
				ListItem item = new ListItem();
				item.setMessageId(msgid);
				String contents = "";
				if((msg.attachmentName != null) && (!msg.attachmentName.trim().isEmpty())) {
					 try {
					       contents = AppSession.decryptString(msgid, msg.attachmentName);
					    } catch(Exception e) {
					       LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Decrypt Exception");
					       return;
					    }
				  }  
				item.setBody(contents);
				item.setResponseText(responses);
				item.setUnreadText(unread);
				item.setTime(s.toString());
				items.add(item);
				refreshList();
			} else {
				LogConfig.logWarning(MOD_MSG_LIST, "CC_Msg_List", "updateDisplay, For some reason, message is still not in DB");
			}
      }

      @Override
      public void onResume() {
      	// Rebuilds the whole list from DataStore on every resume, then restores the compose
      	// controls, including a pending attachment.
      	super.onResume();
      	// The exit menu sets exitRequested, so any later resume of this screen finishes at once
      	// instead of reloading.
      	if(AppSession.exitRequested == true) 
      	    finish();
      	else {
      		// items has to be emptied first because loadItems only appends; without this, the page
      		// loaded in onCreate would show twice.
      		items.clear();
      		listView.invalidate();
      		loadItems();
      		final EditText msgField = (EditText) findViewById(R.id.msg_thr_new);
      		msgField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT |
          	  	   InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      		msgField.setMovementMethod(new ScrollingMovementMethod());
      		
      		// threadType is read again here, but readOnly keeps the value onCreate computed.
      		threadType = cryptoHelper.getSchoolType(schoolId);
      		if((readOnly == false) &&
      		   (threadType == 30)) {
      			// With no pending attachment the idle buttons show; with one, the field becomes a
      			// blue, non-editable label and only send is offered, as onActivityResult arranges.
      			if((attachPath == null) && (driveUri == null)) {
      				if(hasCamera == true && cameraCount != 0) {
      					sendButton.setVisibility(View.GONE);
      					cameraButton.setVisibility(View.VISIBLE);
      					attachButton.setVisibility(View.VISIBLE);
      				} else {
      					cameraButton.setVisibility(View.GONE);
      					sendButton.setVisibility(View.VISIBLE);
      				} 
      			} else {
      					// Only a Drive attachment has its label rebuilt here; for a local file the
      					// field keeps its current text.
      					if(driveUri != null) {
      					    CountLabel cl = cryptoHelper.getFileInfo(appContext, driveUri);
      					    msgField.setText("Attached " + cl.label);
      					}
      					msgField.setInputType(InputType.TYPE_NULL);
      					msgField.setTextColor(Color.BLUE);
      					msgField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
      					sendButton.setVisibility(View.VISIBLE);
      			        cameraButton.setVisibility(View.GONE);
      			        attachButton.setVisibility(View.GONE);
      			}
      		}
      		adapter.notifyDataSetChanged();
      	}
      }

     @Override
     protected void onSaveInstanceState(Bundle outState) {
    	 // Saves the pending attachment so a recreated activity can still send it; onCreate and
    	 // onRestoreInstanceState read these keys back.
    	 outState.putString("attFilePath", attachPath);
    	 outState.putParcelable("driveURL", driveUri);
    	 // Always call the superclass so it can save the view hierarchy state
    	 super.onSaveInstanceState(outState);
     }
     
     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState) {
      	  super.onRestoreInstanceState(savedInstanceState); // Always call the superclass so it can restore the view hierarchy
        	  // Reads the same two keys onCreate already read, so both routes leave the same
        	  // attachment pending.
        	  attachPath = savedInstanceState.getString("attFilePath");
        	  driveUri   = savedInstanceState.getParcelable("driveURL");
     }

	/**
	 * Asks for confirmation, then removes the thread's file, its attachments, its replies and the
	 * message, lowers the group's counters and drops the row at position. msg has to be the record
	 * behind itemd.
	 */
	private void deleteThread(final MessageRecord msg, final ListItem itemd, final int position) {
		   AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		   alertDialog.setMessage("Are you sure you want to delete the message thread including all associated responses?")
		   	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   		@Override
		   		public void onClick(DialogInterface dialog, int id) {   			  
		   			// Images are removed through deleteImage; other files are located with
		   			// buildAttachmentPath and deleted if present. Any exception here is logged and
		   			// the rest of the delete still runs.
		   			String filename = msg.getFileName();
		   			if(filename != null && !filename.isEmpty()) {
		   				try {
		   					if(AppSession.isImageFile(filename))
		   						cryptoHelper.deleteImage(filename);
		   					else {
		   						String path = AppSession.buildAttachmentPath(false, filename, null);
		   						if(path != null) {
		   							File file = new File(path);
		   							if(file.exists()) file.delete();
		   							LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "Deleted  " + path);
		   						}
		   					}
		   				} catch(Exception e) {
		   					LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Delete could not find file" + e.toString());
		   				}
		   			}
		   			String mid = itemd.getMessageId();
		   			cryptoHelper.deleteAttachments(mid);
      		    			
		   			// msg.kind is the group id whose counters change.
		   			GroupRecord group = database.getGroup(msg.kind);
		   			if(group != null) {
		   				// Each counter becomes its stored value less one, so 5 threads become 4;
		   				// the unread count is written only when bit 1 of the message flags is set.
		   				int threadCount = group.threadCount - 1;
		   				int unreadCount = group.unreadCount - 1;
		   				database.updateGroupThreads(msg.kind, threadCount);
		   				if((msg.getFlags() & 1) > 0) 
		   					database.updateGroupUnreadCount(msg.kind, unreadCount);
		   			}
      		    	
      		    	// Replies are removed before their parent, then the row at the position the
      		    	// menu was opened on.
      		    	database.deleteMessageReplies(itemd.getMessageId());
      		    	database.deleteMessage(itemd.getMessageId());
      		    	items.remove(position);
      		    	adapter.notifyDataSetChanged();
      		   }
      	 })
      	 .setNegativeButton("No", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
               }
         })
         .show();
     }
	 
	 /**
	  * After confirmation, marks the original with flag 2048, which stops onCreateContextMenu
	  * offering Recall for it, then stores and broadcasts a new message that names the original.
	  */
	 private void recallMessage(final ListItem itemd) {
		   AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		   alertDialog.setMessage("Are you sure you want to recall the message?")
		   	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   		@Override
		   		public void onClick(DialogInterface dialog, int id) {   			  
		   			database.setMessageFlag(itemd.getMessageId(), 2048);
		   			adapter.notifyDataSetChanged();
		   			MessageRecord msg = database.getMessage(itemd.getMessageId());
		   			String c_uid  = cryptoHelper.getUserKey();
		   			// The recall notice gets a fresh id, and its attachmentName holds the original
		   			// id encrypted with that new id.
		   			String mid = cryptoHelper.appendTimestamp(c_uid);
		   			String encv = "";
		   			try {
						encv  = AppSession.encryptString(mid, msg.getMessageId());
			    	 } catch(Exception e) {
						LogConfig.logError(MOD_MSG_INDV_RESP, "CC_Indv_Msg_Response", "Encrypt Exception");
						return;
					}
		   			// The record read above is reused as the notice: id, sender, flags (4112),
		   			// time, file name and both counts are overwritten before it is stored as a new
		   			// message.
		   			msg.setAttachmentName(encv);
		   			msg.setMessageId(mid);
		   			msg.setSender("");
		   			msg.setFlags(4112);
		   			msg.timestamp = cryptoHelper.now();
		   			msg.setFileName("");
		   			msg.bodyKind = 0;   // Reset number of replies
		   			msg.status   = 0;
		   			database.addMessage(msg);
		   			// Broadcast with msg.key as "cc_sid" and msg.category as "cc_gid".
		   			sendToConnection(mid, msg.key, msg.category); 
      		    }
      		 })
      		 .setNegativeButton("No", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
             }
             })
             .show();
	 }
      
      /**
       * Announces a stored message on "CC_ToConnection"; setPackage restricts delivery to
       * receivers in this app's package.
       */
      private void sendToConnection(String mid, String uid, String gid) {
        	Intent i = new Intent();
    		i.setAction("CC_ToConnection");
    		i.setPackage(getPackageName());
    		i.putExtra("cc_msgid", mid);					 
    		i.putExtra("cc_sid",  uid);
    		i.putExtra("cc_gid",  gid);
    		sendBroadcast(i);
      }
      
      /**
       * Announces a file to upload for message mid on "CC_FileUploadToConnection", again
       * restricted to this package.
       */
      private void broadcastFileUpload(String uid, String mid, String filename) {
       	Intent i = new Intent();
   		i.setAction("CC_FileUploadToConnection");
   		i.setPackage(getPackageName());
   		i.putExtra("cc_sid",  uid);
   		i.putExtra("cc_mid",  mid);
   		i.putExtra("cc_fn",   filename);
   		sendBroadcast(i);
     }
      
      /**
       * Fetches up to 10 more top-level threads from startOffset and inserts them above the
       * current rows.
       */
      private void loadMoreItems(int startOffset) {
          	String c_uid  = cryptoHelper.getUserKey();
              
          	// Nothing loads unless the user key is set and differs from both literals tested;
          	// loadingMore is cleared at the end either way.
          	if(c_uid != null && !c_uid.equals("0") && !c_uid.equals("CCTMPUID00")) {
                   ArrayList<MessageRecord> msgs = database.getTopLevelMessages(groupId, 10, startOffset,
                		                                                        parentGid, 
                		                                                        61572);
                   if(msgs != null) {
                	   LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "additems: UID is " + c_uid + " and num msgs is " + msgs.size());
                       for(int i = 0; i < msgs.size(); i++) {
                    	  // Records are taken from last to first and inserted at i, so the new
                    	  // block sits on top in reversed order: records [D, E] over rows [X] give
                    	  // E at 0, then D at 1, so [E, D, X].
                    	  int index = (msgs.size() - 1) - i;
                    	  String contents = msgs.get(index).getAttachmentName();
                    	  String mid      = msgs.get(index).getMessageId();
                	      int rcount      = msgs.get(index).bodyKind;
                          int ucount      = msgs.get(index).status;
                          String responses = "Responses: " + Integer.toString(rcount);
                          String unread =    "Unread: "    + Integer.toString(ucount);
              
                          long ts = msgs.get(index).getTimestamp();
                          Date d = new Date(ts);
                          CharSequence s  = new SimpleDateFormat("dd/MM/yy HH:mm").format(d);
                               
                          ListItem item = new ListItem();
                      
                	      // Records of size above 1 or with a blank body show the update prompt
                	      // instead of being decrypted.
                	      if(msgs.get(index).getSize() > 1 ||  (contents == null) || contents.trim().isEmpty()) 
              		             contents = "This message was generated using a newer version of the app. " +
              		                        "Please update your app to the latest version to be able to read this message";
              		      else {
              		          try {
              		              contents = AppSession.decryptString(mid, contents);
              		          } catch(Exception e) {
              		             LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Decrypt Exception");
              		             // A message that cannot be decrypted shows the update prompt;
              		             // the page goes on.
              		             contents = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
              		          }
              		      }  
                	      item.setBody(contents);  	      
                          item.setMessageId(mid);
                          item.setResponseText(responses);
                          item.setUnreadText(unread);
                          item.setTime(s.toString());
                          items.add(i, item);
                       }
                       
                       // Keeps the user near where they were: the row that was at position 2 moves
                       // down by the number inserted, so 10 new rows put it at 12.
                       final int target = msgs.size() + 2;
                       runOnUiThread(new Runnable() {
                          @Override
                             public void run() {
                               adapter.notifyDataSetChanged();
                               listView.setSelection(target);
                          }
                      });
                   }
                 }
            
          	loadingMore = false;
          }
      
      /**
       * Tells the adapter that items changed and scrolls to the last row; every path that appends
       * a row calls this.
       */
      private void refreshList() {
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
            	   adapter.notifyDataSetChanged();
            	   listView.setSelection(adapter.getCount() - 1);
              }
          });
      }
      
      /**
       * Opens CC_Msg_Response for parent message pmid; school types 10 and 15 return at once.
       */
      public void openResponses(String pmid) {
    	 if(threadType == 10 || threadType == 15) 
    		 return;
    	      	  
    	  Intent intent = new Intent(getBaseContext(), CC_Msg_Response.class);
    	  intent.putExtra("pmsg_id", pmid);
    	  intent.putExtra("sid", schoolId);
    	  intent.putExtra("gid", groupId);
    	  startActivity(intent); 
    	      	  
      }
      
      /**
       * An ad row opens the ad's link in a browser or its file through openAttachment; any other
       * row opens its responses unless the school type is 10 or 15.
       */
      public void openItem(int position) {
    	  ListItem item = items.get(position);
    	  Intent intent = null;
    	  String iid = item.getMessageId();
    	  
    	  if(iid.equals("ads")) {
    		    AdItem ad = database.getAd(item.getAdId());  
    		    String url = ad.getUrl();
    		    String path = ad.getFilePath();
    		    // An ad without a link opens its file if it has one; with neither, the tap does
    		    // nothing.
    		    if(url.equals("")) {
    		    	  if(!path.equals("")) {
    		    		  cryptoHelper.openAttachment(appContext, path);
    		    		  Log.v("CCLog", "In CC_Msg_List: Trying to show ad pdf file");
    		    	  }
    		    	  return;
    		    } else {
    		    	Log.v("CCLog", "In CC_Msg_List: Opening link in browser");
    		    	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		    }
    	  } else if(threadType == 10 || threadType == 15) 
    		 return;
    	  else {  
    		  	    	      	  
    	      intent = new Intent(getBaseContext(), CC_Msg_Response.class);
    	      intent.putExtra("pmsg_id", iid);
    	      intent.putExtra("sid", schoolId);
    	      intent.putExtra("gid", groupId);
    	  }
    	  startActivity(intent); 
    	  
      }
      
      /**
       * Fills items with the group's first page of up to 10 top-level threads and adds an ad row
       * when the school allows ads. It also sets cryptoHelper, groupId, group, schoolId, groupType
       * and parentGid, which onCreate, the send paths and loadMoreItems read.
       */
      public void loadItems() {
      	Intent ii = getIntent();       	
      	
      	cryptoHelper = AppSession.getInstance();
        // AppSession is set up with this activity before any of its other calls in this class.
        cryptoHelper.initData(this);
        cryptoHelper.flushPending();
      	groupId = ii.getStringExtra("gid");
      	group = database.getGroup(groupId);
      	
         setTitle("  " + group.getName() + " - Topics");
                      
         ActionBar actionBar = getSupportActionBar();
         actionBar.setLogo(R.drawable.logo_gim_ab);
         actionBar.setDisplayUseLogoEnabled(true);
         actionBar.setDisplayShowHomeEnabled(true);
          
      	// The school id used for queries and broadcasts is the group's sender id.
      	schoolId = group.getSenderId();
      	String c_uid  = cryptoHelper.getUserKey();
      	
        // An id containing "MNT" makes the group type 1 and passes a null parentGid to the query;
        // other groups pass their parent id.
        if(groupId.contains("MNT")) {
      	   groupType  = 1;
      	   parentGid = null;
        } else {
      	   groupType  = 0;
      	   parentGid = group.parentGid;
        }
      
          // Same user-key guard as loadMoreItems.
          if(c_uid != null && !c_uid.equals("0") && !c_uid.equals("CCTMPUID00")) {
                 ArrayList<MessageRecord> msgs = database.getTopLevelMessages(groupId,
                		                                                      10, 
                		                                                      0, 
                		                                                      parentGid, 
                		                                                      61572);
                 if(msgs != null) {
                	 LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "UID is " + c_uid 
                			 			+ " and GID, PGID is: " + groupId + "  , " + parentGid + " and num pmsgs is " + msgs.size());
                     for(int i = 0; i < msgs.size(); i++) {
                    	// Rows are added from the last record to the first, so records [A, B, C]
                    	// become rows C, B, A.
                    	int index = (msgs.size() - 1) - i;
                    	String contents = msgs.get(index).getAttachmentName();
                    	String mid      = msgs.get(index).getMessageId();
                	    int rcount      = msgs.get(index).bodyKind;
                        int ucount      = msgs.get(index).status;
                        String responses = "Responses: " + Integer.toString(rcount);
                        String unread =    "Unread: "    + Integer.toString(ucount);
            
                        long ts = msgs.get(index).getTimestamp();
                        Date d = new Date(ts);
                        CharSequence s  = new SimpleDateFormat("dd/MM/yy HH:mm").format(d);    
                        ListItem item = new ListItem();
                    
                	      // Same body rule as loadMoreItems: size above 1 or a blank body gives
                	      // the update prompt.
                	      if(msgs.get(index).getSize() > 1 ||  (contents == null) || contents.trim().isEmpty()) 
              		             contents = "This message was generated using a newer version of the app. " +
              		                        "Please update your app to the latest version to be able to read this message";
              		      else {
              		          try {
              		              contents = AppSession.decryptString(mid, contents);
              		          } catch(Exception e) {
              		             LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Decrypt Exception");
              		             // A message that cannot be decrypted shows the update prompt;
              		             // the load goes on.
              		             contents = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
              		          }
              		      }  
                	      item.setBody(contents);  	      
                          item.setMessageId(mid);
                          item.setResponseText(responses);
                          item.setUnreadText(unread);
                          item.setTime(s.toString());
                          items.add(item);
                     }
                     
                     School school = database.getSchool(schoolId);
                     // No ad row when bit 0x100 of the school flags is set or DataStore has no ads
                     // for the school; otherwise a row with id "ads" is appended, which openItem
                     // and the scroll offset handle separately.
                     if((school.getFlags() & 0x100) != 0 || database.hasNoAdsForSchool(schoolId)) 
                    	   listView.setSelection(msgs.size() - 1);
                     else {
                    	  ListItem item = new ListItem();     
                    	  item.setMessageId("ads");                          
                    	  item.setResponseText("");
                    	  item.setUnreadText("");
                    	  item.setTime("");
                    	  items.add(item);
                    	  // The selection is one lower when the ad row follows, so 10 threads
                    	  // select row 9 without it and row 8 with it.
                    	  listView.setSelection(msgs.size() - 2);
                     }
                }
              } else { 
            	  LogConfig.logWarning(MOD_MSG_LIST, "CC_Msg_List", "UID is not yet initialized and is 0");
              }
      }
       
      /**
       * The menu holds the exit action handled in onOptionsItemSelected.
       */
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
           // Inflate the menu; this adds items to the action bar if it is present.
           getMenuInflater().inflate(R.menu.menu_cc__msg__list, menu);
           return true;
      }
      
      @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	            super.onCreateContextMenu(menu, v, menuInfo);
	            menu.setHeaderTitle("Select The Action");  
	            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	            int position = info.position;
  	            // The placeholder row of an empty list stands for no message and has no menu.
  	            if (position >= items.size())
  	                return;
  	            ListItem citem = items.get(position);
  	            String mid = citem.getMessageId();
  	            MessageRecord rec = database.getMessage(mid);
  	            // The ad row has no message record and no menu.
  	            if (rec == null)
  	                return;
  	            String sender     = rec.getFromUid();
  	            int nflag         = rec.getFlags();
  	            // Keeps only bit 0x800, which equals 2048 once recallMessage has marked the
  	            // message.
  	            int flag          = nflag & 0x800;
  	          
  	            String filename   = rec.getFileName();
  	            if(filename != null && citem.getImageCount() != 0) menu.add(0, v.getId(), 0, "View Image");
  	            if(filename != null &&  citem.hasDocument()) menu.add(0, v.getId(), 0, "Open Document");
  	            menu.add(0, v.getId(), 0, deleteLabel);
  	            if(sender.equals(cryptoHelper.getUserKey()) && flag != 2048)
  	                menu.add(0, v.getId(), 0, "Recall Message");
              
     }
     
     @Override
     public boolean onContextItemSelected(MenuItem item) {
           if(item.getTitle()=="View Image"){
        	   AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        	   int position = info.position;
        	   String mid = items.get(position).getMessageId();
        	   MessageRecord rec = database.getMessage(mid);
        	   String fname = rec.getFileName();
        	   // Images are found by file name in the public Pictures directory and shared through
        	   // a content Uri with read permission granted.
        	   String pathStr = Environment.getExternalStoragePublicDirectory(
        			    Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + fname;	  
        	   Intent intent = new Intent();
        	   intent.setAction(Intent.ACTION_VIEW);
        	   intent.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(pathStr)), "image/*");
        	   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	   startActivity(intent);
        	   
           }
           else if (item.getTitle()=="Open Document") {
        	   AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        	   int position = info.position;
        	   String mid   = items.get(position).getMessageId();
        	   MessageRecord rec = database.getMessage(mid);
        	   try { 
        		   // Documents use the same path builder as deleteThread; an IOException from it
        		   // shows a toast, and a missing viewer app is caught separately.
        		   File file = new File(AppSession.buildAttachmentPath(false, rec.getFileName(), null));
        		   Intent intent = new Intent(Intent.ACTION_VIEW);
        		   intent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
        		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		   try { 
        			    startActivity(intent); 
        		   } catch(ActivityNotFoundException e) {
        			    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show(); 
                        LogConfig.logError(MOD_MSG_LIST, "CC_Msg_Resp",  "File Viewer Exception"+ e.toString());
        		   }
               } catch(IOException e) {
        			Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show(); 
        	   } 
           } else if (item.getTitle().equals(deleteLabel)) {           
   	            AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
   	            int position = info.position;
   	            ListItem itemd = items.get(position);
   	            String mid = itemd.getMessageId();
   	            // The record is read here so deleteThread can remove its file and adjust the
   	            // group's counters after confirmation.
   	            MessageRecord msg = database.getMessage(mid);
   	            deleteThread(msg, itemd, position);
   	       } else if (item.getTitle()=="Recall Message") {
   	    	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
   	    	    int position = info.position;
   	    	    ListItem itemd = items.get(position);
   	    	    recallMessage(itemd);
   	       } else 
        	   return false;
    	   
           return true;
        }

		@Override
  	   public boolean onOptionsItemSelected(MenuItem item) {
           int id = item.getItemId();

           if (id == R.id.action_exit) {
        	   // The flag lives on AppSession rather than on this activity, so it outlasts this
        	   // instance.
        	   AppSession.exitRequested = true;
        	   this.finish();
        	   return true;
           }
           return super.onOptionsItemSelected(item);
     }
			  
     @Override
      public void onDestroy() {
           super.onDestroy();
           // Matches the two registerReceiver calls in onCreate.
           unregisterReceiver(messageReceiver);  
           unregisterReceiver(pictureReceiver);  
      }
      
      @Override
      public void onStart() {
      	super.onStart();

      }

      @Override
      protected void onStop() {
          super.onStop();

      }
    

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent cIntent) {
            if (requestCode == attachRequestCode && resultCode == Activity.RESULT_OK) {
             	if(cIntent != null ) {
                    Uri returnUri = cIntent.getData();
                    if(returnUri != null) {
                        try {  
                        	EditText msgTxt = (EditText) findViewById(R.id.msg_thr_new);
                        	// Drive documents are kept as a Uri and copied only at send time;
                        	// other Uris are resolved to a local path now.
                        	if(cryptoHelper.isGoogleDriveDocument(returnUri)) {
                        		driveUri = returnUri; 
                        		CountLabel cl = cryptoHelper.getFileInfo(appContext, driveUri);
                		        if(cl != null) {
                		        	// Empty files are refused, as are non-image files above 716900
                		        	// bytes; the toast shows the limit as 716900 / 1024 = 700 kb
                		        	// by integer division.
                		        	if(cl.count < 1) {
                		        		Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                		        		driveUri = null;
         							 	return;
         						    }
                		        	
                		        	// A non-image file of 716901 bytes is refused and one of
                		        	// 716900 bytes accepted; images have no size check here.
                		        	if(!AppSession.isImageFile(cl.label) && (cl.count > 716900)) {
                                        LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "Drive File Attachment size:" + cl.count + " beyond limit");
         						        Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: " + (716900 / 1024) + " kb", 
         						        		                                                         Toast.LENGTH_SHORT).show();
         						        driveUri = null;
         						        return;
         						    } else 
                		               msgTxt.setText("Attached " + cl.label);
                		            
                		        } else {
                		        	// A Drive file whose name and size cannot be read is not
                		        	// attached.
                		        	driveUri = null;
                		        	return;
                		        }
                		             
                        	} else {
	 							// The size and the name come from the resolved path; the name is
	 							// everything after the last slash.
	 							attachPath = AppSession.getPathFromUri(appContext, returnUri); 
	 							File file = new File(attachPath);
	 							long nums = file.length();
	 							String label = attachPath.substring(attachPath.lastIndexOf("/") + 1);
	 							if(nums < 1) {
	 								Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
	 								attachPath = null;
	 								return;
	 							}
	 							if(!AppSession.isImageFile(label) && (nums > 716900)) {
	 								LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "Attachment size:" + nums + " beyond limit");
	 								Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: " + (716900 / 1024) + " kb", 
	 						        		                                                         Toast.LENGTH_SHORT).show();
	 								attachPath = null;
	 								return;
	 							}
	 							LogConfig.logDebug(MOD_MSG_LIST, "CC_Msg_List", "FILE ATTACH FUNCTON Uri: " + attachPath);	 							
	 							msgTxt.setText("Attached " + label);	 				
	 						} 
	 						msgTxt.setTextColor(Color.BLUE);
	 						msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
	 						// TYPE_NULL stops typing into the label; the send path restores the
	 						// text input type once the attachment is sent.
	 						msgTxt.setInputType(InputType.TYPE_NULL);
	 				        attachButton.setVisibility(View.GONE);
	 				        cameraButton.setVisibility(View.GONE);
	 				        sendButton.setVisibility(View.VISIBLE);
	 				    } catch(Exception e) {
	 				    	// Any exception is only logged, and the screen stays as it was at that
	 				    	// point.
	 				    	LogConfig.logError(MOD_MSG_LIST, "CC_Msg_List", "Exception in File Attachment" + e.toString());
	 				    }
             	     }
                }
            }
        }
		
	}
