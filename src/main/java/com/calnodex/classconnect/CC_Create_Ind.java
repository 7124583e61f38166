/*
 * Lets a user write one message or attach one file to a recipient and store it locally, then
 * signals other components by broadcast. onCreate reads the intent extras and wires the camera,
 * attach and send buttons. The file picker result arrives in onActivityResult, which checks the
 * file and keeps either a local path or a Drive Uri. The send handler turns that state or the
 * typed text into a MessageRecord and closes the screen. The static resume flag and
 * AppSession.exitRequested make onResume close the screen after sending, after opening the camera
 * screen, or after an exit request.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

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

public class CC_Create_Ind extends AppCompatActivity  {
    // set when this screen should close on its next resume
    private static boolean resume;
    /**
     * The camera and send buttons share one slot, and only one is shown at a time; attb is hidden
     * while an attachment or text entry is pending.
     */
    ImageButton camb, sendb, attb;
    AppSession apps;
    /**
     * The ids come from intent extras and are copied unchanged into every outgoing MessageRecord
     * and camera-screen intent.
     */
    String userId, recipientUid1="", recipientUid2="",gid,sid,fname="",tname="";
    public Context Cc;
    DataStore messageRecords;
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results carrying any
     * other code.
     */
    int CHOOSE_FILE_REQUESTCODE = 1368;
    /**
     * Local path of a chosen non-Drive file, or null; it is kept across recreation under the key
     * "attFilePath".
     */
    private String fileDownloadString;
    boolean hasCam = false;
    int numcams = 0;
    /**
     * Set only for Drive documents; when it is non-null, the send handler uses it ahead of
     * fileDownloadString.
     */
    private Uri DriveFileUri = null;

    /**
     * Broadcast with action "CC_ToConnection", sent once a message is stored so a receiver can act
     * on the message id for this sid and gid.
     */
    private void sendAckBroadCast(String msgid, String sid, String gid) {
        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.putExtra("cc_msgid", msgid);
        intent.putExtra("cc_sid", sid);
        intent.putExtra("cc_gid", gid);
        this.sendBroadcast(intent);
    }
    /**
     * Broadcast with action "CC_FileUploadToConnection", giving the stored attachment path so a
     * receiver can upload it under the message id.
     */
    private void sendFileUploadBroadCast(String sid, String mid, String fname) {
        Intent intent = new Intent();
        intent.setAction("CC_FileUploadToConnection");
        intent.putExtra("cc_sid", sid);
        intent.putExtra("cc_mid", mid);
        intent.putExtra("cc_fn", fname);
        this.sendBroadcast(intent);
    }
    /**
     * Must run before the title is set and before any button handler runs, because those read
     * tname, gid, sid and the recipient ids set here.
     */
    public void loadIntentData() {
        String presence;
        Cc = getApplicationContext();
        apps = AppSession.getInstance();
        apps.initData(this);
        messageRecords = DataStore.getInstance(Cc);
        userId=apps.getUserKey();
        // Clears the static close-on-resume flag, which may be left set by an earlier instance of
        // this screen.
        resume = false;
        Intent i = getIntent();
        if (i != null ) {
            sid = i.getStringExtra("sid");
            gid = i.getStringExtra("gid");
            recipientUid1 = i.getStringExtra("ruid1");
            recipientUid2 = i.getStringExtra("ruid2");
            presence= i.getStringExtra("tname");
        } else {
            gid="";
            sid = "";
            recipientUid1="";
            recipientUid2="";
            presence="";
        }
        tname = presence;
        fname = apps.getUserName();
    }
    // Handles the file picker result and records the chosen attachment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String dispStr="";
        // Nothing changes unless the code matches, the result is RESULT_OK and both data and its
        // Uri are non-null; a cancelled picker leaves any earlier attachment in place.
        if (requestCode == CHOOSE_FILE_REQUESTCODE)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            long filesize;
                            EditText msgVw = findViewById(R.id.bmsg_thr_new);
                            // Drive documents are not resolved to a path; their name and size are
                            // read through getFileInfo, with count as the size and label as the
                            // name.
                            if (apps.isGoogleDriveDocument(uri)) {
                                DriveFileUri=uri;
                                CountLabel dfi = apps.getFileInfo(Cc,DriveFileUri);
                                if (dfi != null) {
                                    filesize = dfi.count;
                                    // A zero-byte file is refused and the Uri is cleared, so the
                                    // send handler sends typed text instead.
                                    if (filesize < 1) {
                                        Toast.makeText(Cc, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                        DriveFileUri=null;
                                        return;
                                    }
                                    // Only non-image files are capped at 716900 bytes; images pass
                                    // at any size.
                                    if (!AppSession.isImageFile(dfi.label)) {
                                        if (filesize > 716900) {
                                            LogConfig.info(LogConfig.Module.MOD_CR_BCAST,"CC_Create_Tch","Drive File Attachment size:"+filesize+" beyond limit");
                                            Toast.makeText(Cc, "Can't attach, size exceeds allowable limit: " + 700 + " kb", Toast.LENGTH_SHORT).show();
                                            DriveFileUri=null;
                                            return;
                                        }
                                    }
                                    dispStr = "Attached " + dfi.label;
                                    msgVw.setText(dispStr);

                                } else {
                                    // A Drive file whose name and size cannot be read is not
                                    // attached.
                                    DriveFileUri=null;
                                    return;
                                }
                            } else {
                                // A path that names no existing file gives a length of 0 from
                                // File.length and is refused below as zero bytes.
                                fileDownloadString = AppSession.getPathFromUri(Cc, uri);
                                File newf = new File(fileDownloadString);
                                filesize = newf.length();
                                // Keeps the text after the last slash; for "/sdcard/Docs/a.pdf"
                                // this gives "a.pdf", and with no slash lastIndexOf gives -1, so
                                // the whole string is kept.
                                String shortname = fileDownloadString.substring(fileDownloadString.lastIndexOf("/") + 1); // capture for later display
                                if (filesize < 1) {
                                    Toast.makeText(Cc, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                    fileDownloadString=null;
                                    return;
                                }
                                if (!AppSession.isImageFile(shortname)) {
                                    if (filesize > 716900L) {
                                        LogConfig.info(LogConfig.Module.MOD_CR_BCAST, "CC_Create_Ind", "Attachment size:" + filesize + " beyond limit");
                                        Toast.makeText(Cc, "Can't attach, size exceeds allowable limit: " + "700 kb", Toast.LENGTH_SHORT).show();
                                        fileDownloadString = null;
                                        return;
                                    }
                                }
                                LogConfig.info(LogConfig.Module.MOD_CR_BCAST, "CC_Create_Ind", "FILE ATTACH FUNCTON Uri: " + fileDownloadString);
                                dispStr = "Attached " + shortname;
                                msgVw.setText(dispStr);
                            }
                            // set view back to uneditable
                            msgVw.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                            msgVw.setTextColor(Color.BLUE);
                            // TYPE_NULL stops typing over the "Attached ..." text, which the send
                            // handler needs to be non-empty.
                            msgVw.setInputType(InputType.TYPE_NULL);
                            // toggle buttons to SEND
                            attb.setVisibility(View.GONE);
                            camb.setVisibility(View.GONE);
                            sendb.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            // Any failure is logged only; because the button toggling below is
                            // skipped, the screen stays in its earlier state.
                            LogConfig.error(LogConfig.Module.MOD_CR_BCAST,"CC_Create_Ind","Exception in File Attachment"+e.toString());
                        }
                    }
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__create__bcast);
        // The attachment state is also restored in onRestoreInstanceState with the same keys; both
        // read what onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            fileDownloadString = savedInstanceState.getString("attFilePath");
            DriveFileUri = (Uri) savedInstanceState.getParcelable("driveURL");
        }
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setLogo(R.drawable.logo_gim_ab);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        loadIntentData();
        setTitle("  Send to " + tname);
        final EditText msgfld = findViewById(R.id.bmsg_thr_new);
        camb = (ImageButton) findViewById(R.id.bmsg_thr_cam_button);
        sendb = (ImageButton) findViewById(R.id.bmsg_thr_send_button);
        attb = (ImageButton) findViewById(R.id.bmsg_thr_att_button);
        // Touching the text field swaps to the send button; returning false lets the field still
        // take focus and open the keyboard.
        msgfld.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event) {
                camb.setVisibility(View.GONE);
                sendb.setVisibility(View.VISIBLE);
                attb.setVisibility(View.GONE);
                return false;
            }
        });
        // The camera button is offered only when the camera feature is present and at least one
        // camera is counted; otherwise the send button takes its slot.
        numcams = Camera.getNumberOfCameras();
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            hasCam = true;
        LogConfig.info(LogConfig.Module.MOD_CR_BCAST,"CC_Create_Ind","Hascam is "+hasCam+" and numcams is "+numcams);
        if (!hasCam || numcams == 0) {
            camb.setVisibility(View.GONE);
            sendb.setVisibility(View.VISIBLE);
        } else {
            camb.setVisibility(View.VISIBLE);
            sendb.setVisibility(View.GONE);
        }
        attb.setVisibility(View.VISIBLE);

        final ImageButton cambutton = (ImageButton) findViewById(R.id.bmsg_thr_cam_button);
        cambutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), CC_Picture.class);
                // Set before leaving, so when the user comes back from the camera screen, onResume
                // closes this screen instead of redrawing it.
                resume = true;
                myIntent.putExtra("mygid", gid);
                myIntent.putExtra("fname", fname);
                myIntent.putExtra("tname", tname);
                myIntent.putExtra("gid", gid);
                myIntent.putExtra("sid", sid);
                myIntent.putExtra("pmsgid", "");
                myIntent.putExtra("r_gid", recipientUid1);
                myIntent.putExtra("m_gid", recipientUid2);
                myIntent.putExtra("r_uid", userId);
                // 0x90 is the same flag value the send handler gives a plain text record.
                myIntent.putExtra("msgflag", 0x90);
                myIntent.putExtra("mtype", 1);
                startActivity(myIntent);
            }
        });
        final ImageButton attbutton = (ImageButton) findViewById(R.id.bmsg_thr_att_button);
        attbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any openable document type may be picked; the result comes back in
                // onActivityResult under CHOOSE_FILE_REQUESTCODE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, CHOOSE_FILE_REQUESTCODE); // opens the file picker
            }
        });
        final ImageButton sndbutton = (ImageButton) findViewById(R.id.bmsg_thr_send_button);
        sndbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText messagefield = (EditText) findViewById(R.id.bmsg_thr_new);
                String message = messagefield.getText().toString();
                // An attachment passes this check because onActivityResult fills the field with
                // "Attached ...".
                if ((message == null || message.trim().isEmpty())) {
                    return;
                }
                MessageRecord m_rec = null;
                // The id is built from the user key plus a timestamp; it names the record and is
                // used in both broadcasts and as the encryption input.
                String messageId = apps.appendTimestamp(userId);
                long now = apps.now();

                // The Drive file is copied into local storage before sending. An image goes
                // through saveImageFromUri with 90 and its bare name; other files get a path from
                // buildAttachmentPath and are copied byte for byte.
                if (DriveFileUri != null) {
                    Boolean isImage=false, fileSaved = false;
                    CountLabel dfi = apps.getFileInfo(Cc,DriveFileUri);
                    // getFileInfo is called again here; it was checked for null in
                    // onActivityResult but not here.
                    isImage = AppSession.isImageFile(dfi.label);
                    Toast.makeText(Cc,"Downloading file from Google Drive..this may take second(s)",Toast.LENGTH_SHORT).show();
                    try {
                        if (isImage) {
                            int t1=dfi.label.lastIndexOf("/");
                            String fn_chop = dfi.label.substring(t1+1);
                            fileSaved = apps.saveImageFromUri(Cc, DriveFileUri, 90, fn_chop);
                        } else {
                            // Replaces the label with the local path, so the upload broadcast and
                            // the stored file name both use the copy, not the Drive name.
                            dfi.label = AppSession.buildAttachmentPath(isImage, dfi.label, apps.shortTimestampId(now));
                            fileSaved = apps.copyUriToFile(Cc, DriveFileUri, dfi.label);
                        }
                        // A failed save ends sending with the attachment kept, so the user can
                        // press send again.
                        if (!fileSaved) {
                            LogConfig.error(LogConfig.Module.MOD_CR_TCH, "CC_Create_Ind", "Drive file Attachment did not go through, either compress or file copy failed");
                            return;
                        }
                        sendFileUploadBroadCast(sid, messageId, dfi.label);
                        int t1 = dfi.label.lastIndexOf("/");
                        String fn_chop = dfi.label.substring(t1 + 1);
                        m_rec = new MessageRecord(messageId, "", "", fn_chop, userId, gid, recipientUid1, recipientUid2, userId, sid, 0, 0, fname, tname, now, 1, isImage ? 0xD0 : 0x2D0, 1);
                    }
                    catch (IOException e) {
                        Toast.makeText(Cc, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Cleared only on success; failing paths return early and keep the Uri.
                    DriveFileUri = null;
                } else
                if (fileDownloadString != null) {
                    // A local file is first given a path by buildAttachmentPath; then an image is
                    // saved under that path's bare name, and any other file is copied there.
                    Boolean fileSaved=false, imgFile = AppSession.isImageFile(fileDownloadString);
                    String attachPath;
                    try {
                        attachPath = AppSession.buildAttachmentPath(imgFile, fileDownloadString, apps.shortTimestampId(now));
                        if (imgFile) {
                            Uri fileuri = Uri.fromFile(new File(fileDownloadString));
                            int t1 = attachPath.lastIndexOf("/");
                            String fn_chop = attachPath.substring(t1 + 1);
                            fileSaved = apps.saveImageFromUri(Cc, fileuri, 90, fn_chop);
                        } else {
                            // The copy counts as done only when copyFile reports more than 0
                            // bytes.
                            long filesize = AppSession.copyFile(fileDownloadString, attachPath);
                            if (filesize > 0)
                                fileSaved = true;
                        }
                    } catch (IOException e) {
                        Toast.makeText(Cc, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!fileSaved) {
                        LogConfig.error(LogConfig.Module.MOD_CR_TCH, "CC_Create_Ind", "Local File Attachment did not go through, either compress or file copy failed");
                        return;
                    }
                    sendFileUploadBroadCast(sid, messageId, attachPath);
                    int t1 = attachPath.lastIndexOf("/");
                    String fn_chop = attachPath.substring(t1+1);
                    m_rec = new MessageRecord(messageId, "", "", fn_chop, userId, gid, recipientUid1, recipientUid2, userId, sid, 0, 0, fname, tname, now, 1, imgFile?0xD0:0x2D0, 1);
                } else {
                    // Plain text is encrypted with the message id as the other input and stored in
                    // the text slot; attachments leave that slot empty and fill the file-name
                    // slot.
                    String encrypted = null;
                    try {
                        encrypted = AppSession.encryptString(messageId, message);
                    }
                    catch (Exception ex) {
                        LogConfig.error(LogConfig.Module.MOD_CR_BCAST,"CC_Create_Ind","Encrypt Exception");
                        return;
                    }
                    m_rec = new MessageRecord(messageId, "", encrypted, "", userId, gid, recipientUid1, recipientUid2, userId, sid, 0, 0, fname, tname, now, 1, 0x90, 1);
                }
                // Reached only with a record built, since each branch that fails returns before
                // this.
                if (m_rec != null)
                    messageRecords.addMessage(m_rec);
                attb.setVisibility(View.VISIBLE);
                fileDownloadString = null;
                messagefield.setText("");
                // Restores the same camera-or-send choice that onCreate made.
                if (!hasCam || numcams == 0) {
                    camb.setVisibility(View.GONE);
                    sendb.setVisibility(View.VISIBLE);
                } else {
                    camb.setVisibility(View.VISIBLE);
                    sendb.setVisibility(View.GONE);
                }
                // ensure keyboard is closed
                messagefield.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly.
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                overridePendingTransition(0, 0);
                // Sent after the record is added, so a receiver can act on a message that is
                // already stored.
                sendAckBroadCast(messageId, sid, gid);
                // The flag is static and is not read again by this instance once it finishes;
                // loadIntentData clears it when the screen is next created.
                resume = true;
                finish();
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit)
        {
            // The static flag outlives this screen; onResume here also closes the screen whenever
            // it is set.
            AppSession.exitRequested=true;
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs only when there is a saved Bundle, after onCreate and before onResume, so onResume
        // sees the restored attachment.
        fileDownloadString = savedInstanceState.getString("attFilePath");
        DriveFileUri = (Uri) savedInstanceState.getParcelable("driveURL");
    }

    @Override
    public void onResume() { // occurs after instance restoration on rotation
        super.onResume();
        // The exitRequested flag, which the exit menu item sets, closes the screen on resume in the
        // same way.
        if (!AppSession.exitRequested && !resume) {
            final EditText msgVw = findViewById(R.id.bmsg_thr_new);
            // onActivityResult runs before onResume, so a file just picked is already set here.
            // Only a Drive file has its label rewritten; for a local file only the locked, blue
            // styling and the send button are applied again.
            if ((fileDownloadString != null) || (DriveFileUri != null)) {
                if (DriveFileUri != null)
                {
                    CountLabel dfi = apps.getFileInfo(Cc,DriveFileUri);
                    msgVw.setText("Attached " + dfi.label);
                }

                msgVw.setInputType(InputType.TYPE_NULL);
                msgVw.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                msgVw.setTextColor(Color.BLUE);
                sendb.setVisibility(View.VISIBLE);
                camb.setVisibility(View.GONE);
                attb.setVisibility(View.GONE);
            } else
            {
                // With no attachment, the field is made editable as multi-line text that
                // capitalises sentences and scrolls.
                msgVw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                msgVw.setMovementMethod(new ScrollingMovementMethod());
            }
        }
        else {
            // Clears the flag before closing, so it does not close the next instance that reads
            // it.
            resume=false;
            finish();
        }
    }
    @Override
    protected void onSaveInstanceState (Bundle savedInstanceState) {
        // These keys must match those read in onCreate and onRestoreInstanceState; a null value
        // stores "no attachment".
        savedInstanceState.putString("attFilePath", fileDownloadString);
        savedInstanceState.putParcelable("driveURL",DriveFileUri);
        super.onSaveInstanceState (savedInstanceState);
    }
}
