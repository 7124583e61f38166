/*
 * Composes and sends one group message as typed text, a local file, or a Google Drive document
 * picked through the system document picker. onCreate calls readIntentExtras, then sets up the
 * buttons; the attach button's result arrives in onActivityResult, which checks the file's size
 * and records it in attachedFilePath or driveUri. The send button copies the attachment into app
 * storage or encrypts the text, stores a MessageRecord, fires the upload and connection broadcasts
 * and finishes. The attachment fields survive recreation through the saved-state bundle. The
 * static skipResumeCheck flag, set before leaving for the camera screen or after a send, makes the
 * next onResume close this screen.
 */
package com.calnodex.classconnect;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import com.calnodex.classconnect.LogConfig.Module;

public class CC_Create_Bcast extends AppCompatActivity {

    /**
     * Starts as an empty string and is replaced by the session's user name in readIntentExtras.
     */
    String userName="";
    String threadName="";
    String groupId;
    String schoolId;
    String userId;
    AppSession dataManager;
    DataStore messageStore;
    ImageButton cameraButton;
    ImageButton sendButton;
    ImageButton attachButton;
    public Context appContext;
    /**
     * Set from the package manager's camera feature; together with numCameras it decides whether
     * the camera button or the send button is shown while no attachment is pending.
     */
    boolean hasCamera = false;
    int numCameras = 0;
    /**
     * Request code passed to startActivityForResult by the attach button and matched in
     * onActivityResult, so other results are ignored.
     */
    int attachRequestCode=1367;
    /**
     * Filesystem path of a picked local file. It stays null while no local attachment is pending;
     * if driveUri is also set, the send handler uses the Drive document.
     */
    private String attachedFilePath = null;
    private Uri driveUri = null;
    /**
     * Static, so its value outlives this instance: it is set before opening the camera screen and
     * after a send, and it is read and cleared in onResume.
     */
    private static boolean skipResumeCheck = false;


    /**
     * Fired only at the end of a successful send, after the MessageRecord has been added to the
     * store, carrying the same message id.
     */
    private void broadcastToConnection(String msgId,String schoolId, String groupId) {

        Intent msgIntent = new Intent();
        msgIntent.setAction("CC_ToConnection");
        msgIntent.putExtra("cc_msgid", msgId);
        msgIntent.putExtra("cc_sid", schoolId);
        msgIntent.putExtra("cc_gid", groupId);
        sendBroadcast(msgIntent);
    }
    /**
     * Fired during a send, before the MessageRecord is stored, with the storage path of the copied
     * attachment.
     */
    private void broadcastFileUpload(String schoolId, String msgId, String fileName) {

        Intent msgIntent = new Intent();
        msgIntent.setAction("CC_FileUploadToConnection");
        msgIntent.putExtra("cc_sid", schoolId);
        msgIntent.putExtra("cc_mid", msgId);
        msgIntent.putExtra("cc_fn", fileName);
        sendBroadcast(msgIntent);
    }
    /* sets up the session objects and reads the sid, gid and tname extras */
    public void readIntentExtras() {

        // The session is initialised through initData before the user key and the user name are
        // read from it.
        appContext = this.getApplicationContext();
        dataManager = AppSession.getInstance();
        dataManager.initData(this);
        messageStore = DataStore.getInstance(appContext);
        userId = dataManager.getUserKey();
        // Clears a true value left behind by an earlier instance that sent and finished; otherwise
        // this new instance would close itself on its first onResume.
        skipResumeCheck = false;

        Intent intent = getIntent();

        // getStringExtra returns null for a missing key, so these fields can still be null even
        // when an intent is present.
        if (intent != null) {
            schoolId = intent.getStringExtra("sid");
            groupId = intent.getStringExtra("gid");
            threadName = intent.getStringExtra("tname");
        } else {
            schoolId = "";
            groupId = "";
            threadName = "";
        }
        userName = dataManager.getUserName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results of this screen's own picker request that carry data are handled;
        // anything else leaves the attachment state unchanged.
        if (requestCode == attachRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Uri filepath = data.getData();
            EditText editText = (EditText) findViewById(R.id.bmsg_thr_new);
            String localFile;

            try {
                String curFile;
                if (filepath != null) {
                    // For a Drive document, size and name come from getFileInfo (count and label).
                    // Images pass at any size, but other files over 716900 bytes are refused: an
                    // 800000-byte PDF is rejected and an 800000-byte JPEG is accepted.
                    if (dataManager.isGoogleDriveDocument(filepath) == true) {
                        driveUri = filepath;
                        CountLabel dfInfo = dataManager.getFileInfo(appContext, driveUri);
                        if (dfInfo != null) {
                            if (dfInfo.count < 1) { /* has to be zero or error */
                                Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                driveUri = null;
                                return;
                            } else {
                                if (AppSession.isImageFile(dfInfo.label) == false && dfInfo.count > 716900) {
                                    LogConfig.logDebug(Module.MOD_CR_BCAST, "CC_Create_Tch", "Drive File Attachment size:" + dfInfo.count + " beyond limit");
                                    Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: " + "700 kb", Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }
                            }
                            curFile = "Attached " + dfInfo.label;
                            editText.setText(curFile);
                        } else {
                            // A Drive file whose name and size cannot be read is not attached.
                            driveUri = null;
                            return;
                        }
                    } else {
                        // If getPathFromUri returns null, new File(null) throws
                        // NullPointerException, which the catch below logs, and nothing is marked
                        // as attached.
                        attachedFilePath = AppSession.getPathFromUri(appContext, filepath);
                        File file = new File(attachedFilePath);
                        // File.length returns 0 for a missing file, so an unreadable path takes
                        // the zero-byte branch.
                        long fileSize = file.length();
                        // Takes the text after the last '/'; with no slash, lastIndexOf gives -1,
                        // so the whole path is kept.
                        localFile = attachedFilePath.substring(attachedFilePath.lastIndexOf("/") + 1);
                        if (fileSize < 1) { /* has to be zero might be error */
                            Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                            attachedFilePath = null;
                            return;
                        }
                        if (AppSession.isImageFile(localFile) == false && fileSize > 716900L) {
                            LogConfig.logDebug(Module.MOD_MSG_LIST, "CC_Msg_List", "Attachment size:" + fileSize + " beyond limit");
                            Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: " + "700 kb", Toast.LENGTH_SHORT).show();
                            attachedFilePath = null;
                            return;
                        }
                        LogConfig.logDebug(Module.MOD_CR_BCAST, "CC_Create_Bcast", "FILE ATTACH FUNCTON Uri: " + attachedFilePath);
                        curFile = "Attached " + localFile;
                        editText.setText(curFile);
                    }
                    // Both branches end here. The text field turns into a small blue label that
                    // cannot be edited, and only the send button stays visible, so the user can
                    // either send the attachment or leave.
                    editText.setTextColor(Color.BLUE);
                    editText = (EditText) findViewById(R.id.bmsg_thr_new);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.abc_text_size_small_material));
                    editText.setInputType(InputType.TYPE_NULL);

                    attachButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LogConfig.logError(Module.MOD_CR_BCAST, "CC_Create_Bcast", "Exception in File Attachment" + e.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__create__bcast);

        // Brings back a pending attachment after recreation; onRestoreInstanceState reads the same
        // keys again before onResume.
        if (savedInstanceState != null) {
            attachedFilePath = savedInstanceState.getString("attFilePath");
            driveUri = savedInstanceState.getParcelable("driveURL");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        readIntentExtras();
        // String concatenation turns a null threadName into the text "null" in the title.
        setTitle("  Send to " + threadName);

        final EditText editText = (EditText) findViewById(R.id.bmsg_thr_new);

        cameraButton = (ImageButton) findViewById(R.id.bmsg_thr_cam_button);
        sendButton = (ImageButton) findViewById(R.id.bmsg_thr_send_button);
        attachButton = (ImageButton) findViewById(R.id.bmsg_thr_att_button);

        // Touching the field swaps the camera and attach buttons for the send button. Returning
        // false lets the EditText still handle the touch for focus and cursor.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                cameraButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
                return false;
            }
        });
        /* Check for camera availability */
        numCameras = Camera.getNumberOfCameras();
        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            hasCamera = true;
        }
        LogConfig.logDebug(Module.MOD_CR_BCAST, "CC_Create_Bcast", "Hascam is " + hasCamera + " and numcams is " + numCameras);
        // The camera button takes the send button's place only if the feature flag is set and at
        // least one camera is counted; otherwise send is shown directly.
        if (hasCamera == true && numCameras != 0) {
            sendButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
        attachButton.setVisibility(View.VISIBLE);

        // Uses the same view id as cameraButton, so this listener belongs to the camera button. It
        // opens CC_Picture with the group, school and thread extras and sets skipResumeCheck, so
        // returning here finishes this screen.
        ImageButton viewFile = (ImageButton) findViewById(R.id.bmsg_thr_cam_button);
        viewFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), CC_Picture.class);
                skipResumeCheck = true;
                intent.putExtra("mygid", groupId);
                intent.putExtra("fname", userName);
                intent.putExtra("tname", threadName);
                intent.putExtra("gid", groupId);
                intent.putExtra("sid", schoolId);
                intent.putExtra("pmsgid", "");
                intent.putExtra("r_gid", "");
                intent.putExtra("m_gid", "");
                intent.putExtra("r_uid", userId);
                intent.putExtra("msgflag", 20);
                intent.putExtra("mtype", 0);
                startActivity(intent);
            }
        });

        ImageButton attachFile = (ImageButton) findViewById(R.id.bmsg_thr_att_button);
        attachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for any openable document of any MIME type; the choice
                // comes back to onActivityResult under attachRequestCode.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, attachRequestCode);
            }
        });

        ImageButton sendMsg = (ImageButton) findViewById(R.id.bmsg_thr_send_button);
        sendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String encryptedBody;
                String msgId;
                String shortName;
                MessageRecord msg;


                EditText editText = (EditText) findViewById(R.id.bmsg_thr_new);
                String newMsg = editText.getText().toString();
                // A blank or whitespace-only field does nothing. A pending attachment always
                // passes this check, because the field then holds the "Attached …" label.
                if (newMsg != null && newMsg.trim().isEmpty() != true) {
                    // One id, made from the user key, is used for the record, the upload broadcast
                    // and the connection broadcast.
                    msgId = dataManager.appendTimestamp(userId);
                    long epochTime = dataManager.now();

                    // A Drive document takes priority over a local path, and text is sent only
                    // when neither is set.
                    if (driveUri != null) { /* new attached file from Google drive */
                        // File info is read again here; unlike onActivityResult, this call is not
                        // checked for null.
                        CountLabel dfi = dataManager.getFileInfo(appContext, driveUri);
                        boolean isImage = AppSession.isImageFile(dfi.label);
                        Toast.makeText(appContext, "Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show();
                        try {
                            boolean attachOk;
                            int fileType;
                            // Images are saved by saveImageFromUri, with 90 as an argument, under
                            // their bare name, and dfi.label keeps the original name. Other files
                            // are copied to a path from buildAttachmentPath, which replaces
                            // dfi.label. The fileType passed to the record differs between the two
                            // branches.
                            if(isImage == true) {
                                attachOk = dataManager.saveImageFromUri(appContext, driveUri, 90, dfi.label.substring(dfi.label.lastIndexOf("/") + 1));
                                fileType = 84;
                            } else {
                                dfi.label  = AppSession.buildAttachmentPath(isImage, dfi.label, dataManager.shortTimestampId(epochTime));
                                attachOk = dataManager.copyUriToFile(appContext, driveUri, dfi.label);
                                fileType = 596;
                            }
                            // On failure nothing is stored, and the attachment and the label stay
                            // in place, so pressing send again retries.
                            if(attachOk == false) {
                                LogConfig.logError(Module.MOD_CR_BCAST, "CC_Create_Bcast", "Drive file Attachment did not go through, either compress or file copy failed");
                                return;
                            }

                            broadcastFileUpload(schoolId, msgId, dfi.label);
                            shortName = dfi.label.substring(dfi.label.lastIndexOf("/")+1);
                            // Attachment records leave the body empty and put the file's short
                            // name in the fourth argument; text records do the reverse.
                            msg = new MessageRecord(msgId, "", "",
                                    shortName,
                                    userId, groupId, "", "", userId, schoolId, 0, 0, userName, threadName, epochTime, 1, fileType, 0);
                        } catch (IOException e) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else if (attachedFilePath != null) { /* new attachment -local file selected */
                        boolean isImage = AppSession.isImageFile(attachedFilePath);
                        boolean attachOk;
                        int fileType;
                        String attachmentURL;
                        try {
                            // The destination path is built before the branch. Images are saved
                            // from the original file under the destination's last segment, and
                            // other files are copied byte for byte to the destination.
                            attachmentURL  = AppSession.buildAttachmentPath(isImage, attachedFilePath, dataManager.shortTimestampId(epochTime));
                            if(isImage == true) {
                                Uri fileUrl = Uri.fromFile(new File(attachedFilePath));
                                shortName = attachmentURL.substring(attachmentURL.lastIndexOf("/") + 1);
                                attachOk = dataManager.saveImageFromUri(appContext, fileUrl, 90, shortName);
                                fileType = 84;
                            } else {
                                // copyFile returning zero or less counts as failure, so an empty
                                // copy is not sent.
                                attachOk = AppSession.copyFile(attachedFilePath, attachmentURL) > 0;
                                fileType = 596;
                            }
                        } catch (IOException e) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(attachOk == false) {
                            LogConfig.logError(Module.MOD_CR_BCAST, "CC_Create_Bcast", "Local File Attachment did not go through");
                            return;
                        }

                        broadcastFileUpload(schoolId, msgId, attachmentURL);
                        shortName = attachmentURL.substring(attachmentURL.lastIndexOf("/")+1);
                        msg = new MessageRecord(msgId, "", "",
                                shortName,
                                userId, groupId, "", "", userId, schoolId, 0, 0, userName, threadName, epochTime, 1, fileType, 0);
                    } else { /* new text messages, accounted and sent out */
                        try {
                            // The message id is passed along with the text to encryptString; if it
                            // throws, the send is dropped without storing anything.
                            encryptedBody = AppSession.encryptString(msgId, newMsg);
                        } catch (Exception e) {
                            LogConfig.logError(Module.MOD_CR_BCAST, "CC_Create_Bcast", "Encrypt Exception");
                            return;
                        }
                        msg = new MessageRecord(  msgId, "", encryptedBody, "",
                                userId, groupId, "", "", userId, schoolId, 0, 0, userName, threadName, epochTime, 1, 20, 0);
                    }
                    // After the record is stored, both attachment fields and the field text are
                    // cleared and the buttons are put back to their idle layout.
                    messageStore.addMessage(msg);
                    driveUri = null;
                    attachedFilePath = null;
                    editText.setText("");
                    attachButton.setVisibility(View.VISIBLE);
                    if (hasCamera == true && numCameras != 0) {
                        sendButton.setVisibility(View.GONE);
                        cameraButton.setVisibility(View.VISIBLE);
                    } else {
                        cameraButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard's state, hiding it if it is currently
                    // shown.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    // Requests no animation for the transition caused by the finish below.
                    overridePendingTransition(0,0);
                    broadcastToConnection(msgId, schoolId, groupId);
                    /* skip repainting; finish and go back */
                    skipResumeCheck = true;
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__create__bcast, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_exit:
                // Sets the shared exit flag, which this screen's onResume also checks and finishes
                // on.
                AppSession.exitRequested = true;
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The framework calls this after onCreate and before onResume, so the restored values are
        // in place when onResume redraws the label.
        attachedFilePath = savedInstanceState.getString("attFilePath");
        driveUri = savedInstanceState.getParcelable("driveURL");
    }

    @Override
    public void onResume() {
        EditText editText;
        String curFile;
        CountLabel dfi;

        super.onResume();
        // The flag is cleared before finishing, so it affects only one resume.
        if (AppSession.exitRequested == true || CC_Create_Bcast.skipResumeCheck == true) {
            CC_Create_Bcast.skipResumeCheck = false;
            finish();
        } else {
            editText = (EditText) findViewById(R.id.bmsg_thr_new);

            // Only a Drive attachment has its label rebuilt here; a local attachment keeps
            // whatever text the field already holds. Either way, the field is locked and only send
            // is offered.
            if (attachedFilePath != null || driveUri != null) {
                if (driveUri != null) {
                    dfi = dataManager.getFileInfo(appContext, driveUri);
                    curFile = "Attached " + dfi.label;
                    editText.setText(curFile);
                }
                editText.setInputType(InputType.TYPE_NULL);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.abc_text_size_small_material));
                editText.setTextColor(Color.BLUE);
                sendButton.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.GONE);
                attachButton.setVisibility(View.GONE);
            } else {
                // Restores multi-line, sentence-capitalised text input with scrolling for the case
                // where no attachment is pending.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editText.setMovementMethod(new ScrollingMovementMethod());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {


        // These keys must match the ones read in onCreate and onRestoreInstanceState; null values
        // are saved as null and come back as null.
        savedInstanceState.putString("attFilePath", attachedFilePath);
        savedInstanceState.putParcelable("driveURL", driveUri);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
