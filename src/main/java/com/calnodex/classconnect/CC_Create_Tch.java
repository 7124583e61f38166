/*
 * Provides a compose screen for sending a text message, a photo or one attached file to the thread
 * named by the extras it was started with. onCreate reads those extras through initState and wires
 * the camera, attach and send buttons. A picked document comes back through onActivityResult,
 * which checks its size and keeps either a local path or a Drive Uri; both survive recreation
 * through the saved-instance bundle. Sending copies any attachment, stores a MessageRecord in the
 * DataStore, broadcasts the message id and closes the screen.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calnodex.classconnect.LogConfig.Module;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi") public class CC_Create_Tch extends AppCompatActivity {
 public Context context;
 
 String schoolId; 
 String groupId;  
 String recipientId1=""; 
 String recipientId2=""; 
 String userName=""; 
 String threadName=""; 
 
 AppSession session;
 String userKey;
 DataStore dataStore;
 
 boolean hasCamera=false;
 int cameraCount=0;
 ImageButton cameraButton;
 ImageButton sendButton;
 ImageButton attachButton; 
 
 /**
  * Passed to startActivityForResult by the attach button and matched in onActivityResult to
  * recognise the document picker's result.
  */
 int attachRequestCode=1369;

 /**
  * A pending attachment is held either as a local file path here or as a Drive Uri below; the send
  * handler checks driveUri first.
  */
 private String attachPath=null;
 private Uri driveUri=null;
 /**
  * Static, so it outlives this instance: it is set before the picture screen starts and after a
  * send, makes onResume finish the screen, and is cleared again only in initState.
  */
 private static boolean fromCamera;

 /* Overidden call back methods */
 
 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
   // Inflate the menu; this adds items to the action bar if it is present.
   getMenuInflater().inflate(R.menu.menu_cc__create__tch, menu);     
   return true;
 }   
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
   // Handle item selection
   int id = item.getItemId();
   if (id == R.id.action_exit) { 
    // Static flag that onResume also checks, so this screen closes when it is resumed while the
    // flag is set.
    AppSession.exitRequested=true; 
    finish();
    return true;
   } 
   return super.onOptionsItemSelected(item);
 }
 
 @Override
 protected void onSaveInstanceState(Bundle savedInstanceState) {
   // These keys must match the ones read back in onRestoreInstanceState and onCreate, or a pending
   // attachment is lost on rotation.
   savedInstanceState.putString("attFilePath", attachPath);
   savedInstanceState.putParcelable("driveURL", driveUri); 
   super.onSaveInstanceState(savedInstanceState);
 }

 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState) {
   super.onRestoreInstanceState(savedInstanceState);
   attachPath = savedInstanceState.getString("attFilePath");
   driveUri = savedInstanceState.getParcelable("driveURL");
 }

 
 @Override
 public void onResume() {
   super.onResume();
   // Close this screen when the app is exiting or after returning from the picture screen
   if( AppSession.exitRequested || fromCamera ) {
    fromCamera=false; finish();
   } else {
    EditText eyet = (EditText) findViewById(R.id.bmsg_thr_new); 
    // A pending attachment, for example after recreation, turns the text field into a read-only
    // blue label and leaves only the send button visible. For a local path the label text is not
    // rewritten here.
    if ( attachPath != null || driveUri != null ) {
   	 if( driveUri != null ) eyet.setText("Attached " + session.getFileInfo(context, driveUri).label);
   	 eyet.setInputType(InputType.TYPE_NULL); eyet.setTextColor(Color.BLUE); 
   	 eyet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
   	 sendButton.setVisibility(View.VISIBLE); cameraButton.setVisibility(View.GONE); attachButton.setVisibility(View.GONE);
    } else {
     // With no attachment the field is restored to editable, capitalised, multi-line input that
     // scrolls.
     eyet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);	
     eyet.setMovementMethod(new ScrollingMovementMethod());   	 
    } 
   }
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) { 
  
  // Other request codes, cancelled picks and empty results are ignored, and any earlier attachment
  // state is left as it was.
  if(requestCode == attachRequestCode) {
     if(resultCode == Activity.RESULT_OK) {  
    	 long sz=0; Uri uri;
    	 if(returnedIntent != null && (uri = returnedIntent.getData()) != null) {
    		 try{
    		 EditText eyet = (EditText) findViewById(R.id.bmsg_thr_new);    		 
        // For a Drive document only the Uri is kept; its content is copied when Send is pressed.
        if (session.isGoogleDriveDocument(uri)){ 
         driveUri=uri; 
         
         CountLabel dfinfo=session.getFileInfo(context, driveUri);         
         if( dfinfo != null ) {
          // A zero count means an empty file, so the Uri is cleared and nothing is attached.
          if( dfinfo.count < 1 ) {
           Toast.makeText(context,"Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show(); 
           driveUri=null; return;
          }
          // Images skip the size limit. A 800000-byte PDF is rejected because it exceeds 716900
          // bytes, while a 800000-byte JPEG is accepted.
          if(!AppSession.isImageFile(dfinfo.label) && dfinfo.count > 716900 ) {
           LogConfig.logInfo(Module.MOD_CR_TCH, "CC_Create_Tch", "Drive File Attachment size:" + dfinfo.count + " beyond limit"); 
           Toast.makeText(context,"Can't attach, size exceeds allowable limit: " + 700 + " kb", Toast.LENGTH_SHORT).show(); 
           driveUri=null;  
           return; 
          }
          eyet.setText("Attached " + dfinfo.label); 
         } else {
          // A Drive file whose name and size cannot be read is not attached.
          driveUri=null; return;
         }
        } else {
      	  // The file name is the text after the last "/". For "/sdcard/Download/notes.pdf" it is
      	  // "notes.pdf"; with no "/" at all, lastIndexOf gives -1 and the whole path is used.
      	  attachPath = AppSession.getPathFromUri(context, uri); File fObj = new File(attachPath);
      	  sz=fObj.length(); String fnm=attachPath.substring(attachPath.lastIndexOf("/")+1);        	     
      	  // File.length returns 0 for a path that does not exist, so an unreadable path is
      	  // rejected here as well.
      	  if( sz < 1 )  {
      		 Toast.makeText(context,"Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show(); 
             attachPath=null;
             return;
      	  }
     	  if(!AppSession.isImageFile(fnm) && sz > 716900L ) {
     		 LogConfig.logInfo(Module.MOD_CR_TCH, "CC_Create_Tch", "Attachment size:" + sz + " beyond limit"); 
     		 Toast.makeText(context,"Can't attach, size exceeds allowable limit: " + "700 kb", Toast.LENGTH_SHORT).show(); 
     		 attachPath=null; 
     		 return;
     	  }     		
      	  LogConfig.logInfo(Module.MOD_CR_TCH, "CC_Create_Tch", "FILE ATTACH FUNCTON Uri: " + attachPath); 
     	  eyet.setText("Attached " + fnm);        	 
        }
     	  // Once attached, the field becomes a read-only label and the attach and camera buttons
     	  // are hidden. A message can therefore carry only one attachment, sent with the send
     	  // button.
     	  eyet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
     	  eyet.setTextColor(Color.BLUE);
     	  eyet.setInputType(InputType.TYPE_NULL);
     	  attachButton.setVisibility(View.GONE);
     	  cameraButton.setVisibility(View.GONE);
     	  sendButton.setVisibility(View.VISIBLE);  
         } catch (Exception e) {
          // The exception is only logged, and the button layout is left unchanged.
          LogConfig.logError(Module.MOD_CR_TCH, "CC_Create_Tch", "Exception in File Attachment" + e.toString());  
         }
     }
      }
  }
 }  
 
 @SuppressWarnings("deprecation") @Override
 protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);    
	    setContentView(R.layout.activity_cc__create__tch);

	    // Both fields are restored here, before onResume runs, so that onResume shows the attached
	    // state.
	    if(savedInstanceState != null){ 
		    attachPath = savedInstanceState.getString("attFilePath");
		    driveUri = savedInstanceState.getParcelable("driveURL");
	    }
	    ActionBar ab = getSupportActionBar(); ab.setDisplayHomeAsUpEnabled(false); 
	    ab.setLogo(R.drawable.logo_gim_ab); ab.setDisplayUseLogoEnabled(true);
	    ab.setDisplayShowHomeEnabled(true);       
	    // Must run before setTitle, because threadName is filled in by initState.
	    initState();
		setTitle("  Send to " + threadName);
		EditText eyet = (EditText) findViewById(R.id.bmsg_thr_new);
		
		cameraButton = (ImageButton) findViewById(R.id.bmsg_thr_cam_button);
		sendButton = (ImageButton) findViewById(R.id.bmsg_thr_send_button);
		attachButton = (ImageButton) findViewById(R.id.bmsg_thr_att_button);
  	  
		// Touching the field swaps the camera button for the send button. Returning false lets the
		// EditText still take focus and place the cursor.
		eyet.setOnTouchListener(new OnTouchListener() {
		        @Override  
		        public boolean onTouch(View v, MotionEvent event) { 
		              cameraButton.setVisibility(View.GONE);
		              sendButton.setVisibility(View.VISIBLE);
		              attachButton.setVisibility(View.GONE);
		              return false;
		       }
		});
		
        cameraCount = Camera.getNumberOfCameras();
        PackageManager mPackageManager = getPackageManager();
        if(mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
          hasCamera = true;
        } 
        LogConfig.logInfo(Module.MOD_CR_BCAST, 
          "CC_Create_Tch", "Hascam is "+hasCamera + " and numcams is "+cameraCount);
        // The camera button is shown only when the camera feature is reported and at least one
        // camera is counted; otherwise the send button is shown.
        if(hasCamera && cameraCount !=0) {
          sendButton.setVisibility(View.GONE);
          cameraButton.setVisibility(View.VISIBLE);
  	 } else {	 
  		 cameraButton.setVisibility(View.GONE);
          sendButton.setVisibility(View.VISIBLE);
  	 }
        attachButton.setVisibility(View.VISIBLE); 
  	
	 View cam_Button = findViewById(R.id.bmsg_thr_cam_button);
	 cam_Button.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {  
	      Intent intent = new Intent(getBaseContext(), CC_Picture.class);
	      // Set before the picture screen starts, so that returning to this screen finishes it in
	      // onResume.
	      fromCamera = true; 
	      intent.putExtra("mygid", groupId);	
	      intent.putExtra("fname", userName);
	      intent.putExtra("tname", threadName);
	      intent.putExtra("gid", groupId);
	      intent.putExtra("sid", schoolId); 
	      intent.putExtra("pmsgid", ""); 
	      intent.putExtra("r_gid", recipientId1); 
	      intent.putExtra("m_gid", recipientId2);
	      intent.putExtra("r_uid", userKey);
	      // Flag 144 and type 1 are the same values the send handler uses for a plain text record.
	      intent.putExtra("msgflag", 144);
	      intent.putExtra("mtype", 1);
	      startActivity(intent); 
	    }
	
	 }); 
	 
	 View attach_Button = findViewById(R.id.bmsg_thr_att_button);
	 attach_Button.setOnClickListener(new OnClickListener() {
         @SuppressLint("NewApi") @Override
         public void onClick(View v) {	 
           // Lets the user pick any openable document of any MIME type; the result arrives in
           // onActivityResult.
           Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
           intent.addCategory(Intent.CATEGORY_OPENABLE);
           intent.setType("*/*");
           startActivityForResult(intent,attachRequestCode);
         } 
	 });
	 
	 View send_Button = findViewById(R.id.bmsg_thr_send_button); 
	 send_Button.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {	
		  EditText eyet = (EditText) findViewById(R.id.bmsg_thr_new);
		  String msgText = eyet.getText().toString();
		  // Blank text aborts the send. With an attachment the field holds its "Attached ..."
		  // label, so this check passes.
		  if (msgText==null || msgText.trim().isEmpty()) return ; 

		  MessageRecord newMessage;
		  // The id made from the user key is the record id, the broadcast payload, and the value
		  // passed to encryptString for text messages.
		  String messageId = session.appendTimestamp(userKey);
     long now = session.now(); 
          
		  // A Drive attachment takes precedence over a local path if both are set.
		  if(driveUri != null) {
		   Boolean copy_status = false;
     CountLabel dfinfo=session.getFileInfo(context, driveUri);
     boolean isImg=AppSession.isImageFile(dfinfo.label);
     
     Toast.makeText(context,"Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show(); 
 	 try { 
 	  if(isImg){
 	  	  // The image is saved under the label's text after its last "/", and the record stores
 	  	  // that same name with flag 208.
 	  	  copy_status = session.saveImageFromUri(context, driveUri,90,dfinfo.label.substring(dfinfo.label.lastIndexOf("/")+1));
 	      newMessage = new MessageRecord(messageId,"",
 	        "", dfinfo.label.substring(dfinfo.label.lastIndexOf("/") + 1),
 	        userKey, groupId, recipientId1, recipientId2, userKey,schoolId, 0, 0, userName, 
 	        threadName, now, 1, 208, 1);
 	  } else {         	  
 	  	  // For non-images the label is replaced by a destination path built from a short
 	  	  // timestamp id. The copy and the upload broadcast then use that local copy instead of
 	  	  // the Drive name.
 	  	  String dsfile = AppSession.buildAttachmentPath(false, 
 	  	    dfinfo.label, session.shortTimestampId(now));
 	  	  dfinfo.label=dsfile;
 	      copy_status = session.copyUriToFile(context, driveUri, dfinfo.label);
 	      newMessage = new MessageRecord(messageId,"",
 	        "", dsfile.substring(dsfile.lastIndexOf("/") + 1 ),
 	        userKey, groupId, recipientId1, recipientId2, userKey,schoolId, 0, 0, userName, 
 	        threadName, now, 1, 720, 1);
 	  }         	
       // A failed copy returns without storing a record, so the screen stays open with the
       // attachment still pending.
       if(copy_status == false) { 
        LogConfig.logError(Module.MOD_CR_TCH, "CC_Create_Tch", "Drive file Attachment did not go through, either compress or file copy failed"); 
        return ;
       } else {
 			broadcastFileUpload(schoolId,messageId,dfinfo.label);
       }         	
 	 	  } catch (IOException ex) {
 	  	   Toast.makeText(context,"Not enough space to attach the file", Toast.LENGTH_SHORT).show(); 
 	  	   return ; 
 	  	  } 
        } else if(attachPath != null) {
   	   Boolean copy_status = false; 
     	 boolean isImg=AppSession.isImageFile(attachPath);
     	 String dsfile;
     	 try { 
     		 // The destination path for a local attachment depends on whether it is an image.
     		 // Images go through saveImageFromUri; other files go through copyFile, where a result
     		 // above 0 counts as success.
     		 dsfile = AppSession.buildAttachmentPath(isImg, 
     				  attachPath, session.shortTimestampId(now));
     	   if(isImg){
     		 int slen=dsfile.lastIndexOf("/");
     		 File imageFileToUpload = new File(attachPath); 
     		 copy_status = session.saveImageFromUri(context, Uri.fromFile(imageFileToUpload),90,dsfile.substring(slen + 1));
     	   } else {         	      		 
     		 if(AppSession.copyFile(attachPath, dsfile)>0) copy_status = true;
     	   }
     	 } catch (Exception ex) {
     		 Toast.makeText(context,"Not enough space to attach the file", Toast.LENGTH_SHORT).show(); 
     	 return ; 
       } 
       if(copy_status == false) { 
        LogConfig.logError(Module.MOD_CR_TCH, "CC_Create_Tch", "Local File Attachment did not go through, either compress or file copy failed"); 
        return ;
       } else {
    		 // The upload broadcast goes out before the MessageRecord is stored below.
    		 broadcastFileUpload(schoolId,messageId,dsfile);
       }
	   int slen=dsfile.lastIndexOf("/"),msgFlag; 
	      
	   // Same mapping as the Drive branch: 208 for images, 720 for other files.
	   if(isImg) msgFlag = 208;
	   else msgFlag = 720;
		   
       newMessage = new MessageRecord(messageId,"",
         "", dsfile.substring(slen + 1),
         userKey, groupId, recipientId1, recipientId2, userKey,schoolId, 0, 0, userName, 
         threadName, now, 1, msgFlag, 1);
       } else { 
  		 // Only plain text is encrypted, keyed with the message id. If encryption fails nothing is
  		 // stored and the screen stays open.
  		 try { msgText=AppSession.encryptString(messageId, msgText);
  			 } catch (Exception enc) { LogConfig.logError(Module.MOD_CR_TCH, "CC_Create_Tch", "Encrypt Exception"); return ; } 
         newMessage = new MessageRecord(messageId,"",msgText,"",userKey,
          groupId,recipientId1,recipientId2,userKey,schoolId, 0, 0, userName, 
          threadName,now,1, 144, 1);  
       }  
		  // After storing, the attachment state and the button layout are reset to what onCreate
		  // sets up.
		  dataStore.addMessage(newMessage);
		  attachButton.setVisibility(View.VISIBLE); 
		  eyet.setText("");
		attachPath=null; driveUri=null;
       if(hasCamera && cameraCount !=0) {
    	  sendButton.setVisibility(View.GONE);
    	   cameraButton.setVisibility(View.VISIBLE);
       } else {
    	  cameraButton.setVisibility(View.GONE);
    	   sendButton.setVisibility(View.VISIBLE);
       }
		  eyet.clearFocus(); InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		  // Toggles the soft keyboard and turns off the closing transition animation.
		  imm.toggleSoftInput(1, 0); CC_Create_Tch.this.overridePendingTransition(0, 0);
		  // Sent only after the record has been added to the DataStore.
		  broadcastMessage(messageId,schoolId,groupId);	 
		  // Left true after finishing; the next instance clears it in initState.
		  fromCamera = true;
		  finish(); 
		 }
	 });	
 } 	
 
 /**
  * Loads the session singleton and the DataStore, then the thread identifiers from the starting
  * Intent. A missing extra yields null from getStringExtra, while a null Intent gives empty
  * strings.
  */
 public void initState(){
	 Intent intent = getIntent(); 
	 context = getApplicationContext();
	 session = AppSession.getInstance();session.initData(this);
	  
     dataStore = DataStore.getInstance(context);
     userKey = session.getUserKey();
     // Clearing the static flag here keeps a new screen from closing immediately in onResume after
     // an earlier send or photo.
     fromCamera = false;
       
  	if(intent!=null) {
   	 schoolId = intent.getStringExtra("sid");	
   	 groupId = intent.getStringExtra("gid");
   	 recipientId1=intent.getStringExtra("ruid1");
   	 recipientId2=intent.getStringExtra("ruid2");
   	 threadName=intent.getStringExtra("tname");
  	} else {
  	 schoolId = "";	
  	 groupId = "";
   	 recipientId1="";
   	 recipientId2="";	
   	 threadName="";
  	}
	   
     userName = session.getUserName();
     
 }	
  
 private void broadcastMessage(String data,String sd, String grp){ 
     Intent broadcastIntent = new Intent();
	 broadcastIntent.setAction("CC_ToConnection");
	 // setPackage limits delivery to receivers inside this app's own package.
	 broadcastIntent.setPackage(getPackageName());
	 broadcastIntent.putExtra("cc_msgid",data);
	 broadcastIntent.putExtra("cc_sid",sd);
	 broadcastIntent.putExtra("cc_gid",grp);
	 sendBroadcast(broadcastIntent);
 }	
 
 /**
  * Tells in-package receivers which stored file path belongs to which school and message id.
  */
 private void broadcastFileUpload(String sd,String messageId,String filepth){ 
     Intent broadcastIntent = new Intent();
	 broadcastIntent.setAction("CC_FileUploadToConnection");
	 broadcastIntent.setPackage(getPackageName());
	 broadcastIntent.putExtra("cc_sid",sd);
	 broadcastIntent.putExtra("cc_mid",messageId);
	 broadcastIntent.putExtra("cc_fn",filepth);
	 sendBroadcast(broadcastIntent);
 }	
}
